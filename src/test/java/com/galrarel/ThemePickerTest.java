/*
 * Drives the Theme picker with simulated clicks, key presses and typing at fixed points on an
 * 854x480 screen. It then checks the result in four places: the PW theme the API holds,
 * ThemeManager's active theme, the galrarel_theme.json config file and ThemePresetManager's
 * presets. The tests run in @Order sequence against one harness started in start(), where the
 * manager logs in. Test 4 logs in a player without a role, and test 5 logs the manager back in.
 * Each test opens the picker through open() before clicking.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Job 27: the Theme picker (the restocker's category styles, issue 6.5, are in ThemeCategoriesTest). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThemePickerTest {

    // Layout on the 854x480 screen: panel at (20,20) 814x440, presets 104 wide from x 30 on a 114 pitch at y 76.
    // CANCEL is the right end of Cancel, which Save & Push overlapped (issue 11.9).
    static final String GREEN = "196 88", BLUE = "310 88", PURPLE = "424 88", MINTY = "538 88", TEAL = "652 88";
    /**
     * Preset points are button centres: the second preset starts at 30 + 114 = 144, so GREEN is
     * 144 + 52 = 196, and each later preset is 114 further right. The bottom-row points all share
     * y 440.
     */
    static final String CANCEL = "669 440", SAVE_PUSH = "744 440", APPLY_LOCALLY = "754 440";

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        ModHarness.run("join " + ModHarness.MANAGER);
        ModHarness.await("Logged in as");
    }

    /**
     * Blocks until the picker is the current screen, so the clicks that follow land on its buttons
     * and not on whatever was showing before.
     */
    static void open() {
        ModHarness.run("/galrarel theme");
        ModHarness.await(() -> ModHarness.screen() instanceof ThemePickerScreen, "the Theme picker");
    }

    /**
     * Callers pass 8, enough to erase up to eight characters already in the field before the new
     * text is typed.
     */
    static void clearAndType(int backspaces, String text) {
        for (int i = 0; i < backspaces; i++) ModHarness.run("key BACKSPACE");
        ModHarness.run("type " + text);
    }

    @Test
    @Order(1)
    void managerCustomisesAndPushesThemeToPw() throws Exception {
        open();
        ModHarness.run("click " + GREEN, "click 234 130");   // Green preset, Bold
        ModHarness.run("click 110 130", "click 275 305");    // Custom editor, Edit on Accent (5th row)
        clearAndType(8, "FF8800");
        ModHarness.run("key ENTER");
        ModHarness.run("click 447 130");                     // Background & Borders
        ModHarness.run("click 274 149", "click 374 169", "click 174 189"); // opacity 50%, border 4px, glow 0
        ModHarness.run("click " + SAVE_PUSH);
        ModHarness.awaitText("Theme pushed to MyPW!");

        JsonObject theme = JsonParser.parseString(ModHarness.http("GET", "/pw/MyPW/theme", null).substring(4))
                .getAsJsonObject().getAsJsonObject("theme");
        // Six digits get full alpha: FF8800 is stored as 0xFFFF8800.
        assertEquals(0xFFFF8800, theme.get("accent").getAsInt());
        // The preset clicked at GREEN is checked against Preset.MATRIX on zoneLow, a field the
        // custom editor did not touch.
        assertEquals(ThemeManager.Preset.MATRIX.theme.zoneLow, theme.get("zoneLow").getAsInt());
        assertTrue(theme.get("boldText").getAsBoolean());
        // The 50% opacity click stores 127, which is 255 / 2 in integer division.
        assertEquals(127, theme.get("uiOpacity").getAsInt());
        assertEquals(4, theme.get("borderThickness").getAsInt());
        assertEquals(0, theme.get("glowIntensity").getAsInt());
        assertEquals(0xFFFF8800, ThemeManager.getActive().accent);
        ModHarness.run("click " + CANCEL);
        assertEquals(0xFFFF8800, ThemeManager.getActive().accent, "Cancel after a push keeps the pushed theme");
    }

    @Test
    @Order(2)
    void cancelCloseAndEscapeRevertToTheThemeActiveOnOpen() throws Exception {
        // Coral is applied directly through ThemeManager, so it is the theme active when the
        // picker opens and the one each revert below must restore.
        ThemeManager.apply(ThemeManager.Preset.CORAL.theme);
        open();
        ModHarness.run("click " + BLUE, "click " + CANCEL);
        assertNull(ModHarness.screen());
        assertEquals("Coral", ThemeManager.getActive().name);
        // The saved config still names Coral, so the preset previewed by the BLUE click was not
        // left in the file.
        assertTrue(Files.readString(ModHarness.configDir.resolve("galrarel_theme.json")).contains("\"Coral\""));

        open();
        ModHarness.run("click " + PURPLE, "click 110 130", "click 275 209"); // Purple, Custom editor, Edit on Background
        ModHarness.run("key ESC");
        assertTrue(ModHarness.screen() instanceof ThemePickerScreen, "the first Esc only leaves the hex field");
        ModHarness.run("key ESC");
        assertNull(ModHarness.screen());
        assertEquals("Coral", ThemeManager.getActive().name);
    }

    @Test
    @Order(3)
    void hexAndSavedPresetRules() throws Exception {
        ThemeManager.apply(ThemeManager.Preset.DEFAULT.theme);
        open();
        // A hex value of other than 6 or 8 digits is refused; 8 digits are AARRGGBB
        ModHarness.run("click 110 130", "click 275 305");
        clearAndType(8, "12345");
        ModHarness.run("key ENTER");
        // The five-digit value is refused, so the accent is still DEFAULT's.
        assertEquals(ThemeManager.Preset.DEFAULT.theme.accent, ThemeManager.getActive().accent);
        ModHarness.run("type 80123456", "key ENTER");
        // Eight digits keep their own alpha byte, 0x80 here.
        assertEquals(0x80123456, ThemeManager.getActive().accent);
        ModHarness.run("click 110 130");

        // Saved presets: an empty name saves nothing; a named one is saved, applied and deleted
        ModHarness.run("click 95 440", "click 262 364");
        assertTrue(ThemePresetManager.load("MyPW").isEmpty());
        ModHarness.run("click 100 364", "type Mine", "key ENTER");
        assertEquals("Mine", ThemePresetManager.load("MyPW").get(0).name);
        ModHarness.run("click " + TEAL);
        assertEquals("Teal", ThemeManager.getActive().name);
        ModHarness.awaitText("Mine");
        ModHarness.clickText("Apply", -1, 0);
        // Applying Mine after Teal brings back 0x80123456, the accent that was active when Mine
        // was saved.
        assertEquals(0x80123456, ThemeManager.getActive().accent);
        ModHarness.clickText("Del", -1, 0);
        assertTrue(ThemePresetManager.load("MyPW").isEmpty());
        ModHarness.run("click " + CANCEL);
    }

    @Test
    @Order(4)
    void playerWithoutRoleAppliesLocally() throws Exception {
        ModHarness.http("POST", "/pw/MyPW/theme", "{\"theme\":null}"); // no PW theme to fetch on join
        ModHarness.run("join d0d0d0d0-0000-4000-8000-000000000004 NewNia");
        // Waits on RoleManager rather than on a chat line, because the isManager check below needs
        // the role to be loaded.
        ModHarness.await(RoleManager::isLoaded, "the role");
        assertFalse(RoleManager.isManager());
        open();
        ModHarness.run("click " + MINTY, "click " + APPLY_LOCALLY);
        assertNull(ModHarness.screen());
        assertEquals("Minty", ThemeManager.getActive().name);
        assertTrue(Files.readString(ModHarness.configDir.resolve("galrarel_theme.json")).contains("\"Minty\""));
    }

    @Test
    @Order(5)
    void saveAndPushToASlowServerLeavesTheGameRunning() throws Exception {
        // Test 4 left a player without a role logged in, so the manager joins again and the wait
        // is for the manager role itself.
        ModHarness.run("join " + ModHarness.MANAGER);
        ModHarness.await(RoleManager::isManager, "the manager role");
        open();
        // The real URL is kept and put back in finally, because GalraRelClient.config is static
        // and outlives this test.
        String apiUrl = GalraRelClient.config.apiUrl;
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // takes the request, never answers
            GalraRelClient.config.apiUrl = "http://127.0.0.1:" + silent.getLocalPort();
            long start = System.currentTimeMillis();
            ModHarness.run("click " + SAVE_PUSH);
            // The click must return within 2000 ms while the server never answers, so Save & Push
            // is not waiting for the response on the thread that handles the click.
            assertTrue(System.currentTimeMillis() - start < 2000, "the click waited for the server");
        } finally {
            GalraRelClient.config.apiUrl = apiUrl;
        }
        ModHarness.run("click " + CANCEL);
    }
}
