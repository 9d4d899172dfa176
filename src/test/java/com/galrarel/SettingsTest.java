/*
 * Drives SettingsScreen with clicks at fixed pixel positions on an 854x480 screen and checks what
 * lands in galrarel.json. open reaches the screen through the /galrarel settings command. retype
 * replaces a field's text. savedConfig rereads the file on each call, so asserts always see the
 * latest save.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 29: the Settings screen. */
class SettingsTest {

    // Layout on the 854x480 screen: panel at (87,20) 680x440; General fields at x 297 from y 86 on a 32 px pitch;
    // PWs rows from y 100 (Edit at x 639..693, Enable/Disable at x 697..755); the PW form at y 342 (display
    // name x 95, owner x 249) and 364 (webhook x 95, Save x 639); bottom row at y 432: Setup Wizard x 95,
    // Theme x 219, Save x 679.
    static final String SAVE = "719 443";

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
    }

    static void open() {
        class_310.method_1551().method_1507(null);
        ModHarness.run("/galrarel settings", "wait 20");
        ModHarness.await(() -> ModHarness.screen() instanceof SettingsScreen, "the Settings screen");
    }

    /**
     * Clicks a field, deletes a given number of characters and types the new text. The backspace
     * count must cover the field's current text, or old characters remain alongside the new ones.
     */
    static void retype(String at, int backspaces, String text) {
        ModHarness.run("click " + at);
        for (int i = 0; i < backspaces; i++) ModHarness.run("key BACKSPACE");
        ModHarness.run("type " + text);
    }

    static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(ModHarness.configDir.resolve("galrarel.json"))).getAsJsonObject();
    }

    @Test
    void generalFieldsAreSavedToConfig() throws Exception {
        open();
        // Each click lands 9 px below a General field's top (86, 118, 150), following the 32 px
        // pitch.
        retype("337 95", 2, "25");
        retype("337 127", 2, "5");
        retype("500 159", 5, "ghp_new");
        ModHarness.run("click " + SAVE);
        ModHarness.awaitText("Settings saved!");
        JsonObject cfg = savedConfig();
        assertEquals(25, cfg.get("defaultThreshold").getAsInt());
        assertEquals(5, cfg.get("alertCooldownMinutes").getAsInt());
        assertEquals("ghp_new", cfg.get("githubToken").getAsString());
        assertEquals(ModHarness.api.baseUrl(), cfg.get("apiUrl").getAsString());

        // A negative or non-numeric number keeps the saved value
        retype("337 95", 2, "-3");
        retype("337 127", 1, "x");
        ModHarness.run("click " + SAVE);
        cfg = savedConfig();
        assertEquals(25, cfg.get("defaultThreshold").getAsInt());
        assertEquals(5, cfg.get("alertCooldownMinutes").getAsInt());
    }

    @Test
    void pwEntriesAreAddedEditedAndDisabled() throws Exception {
        open();
        ModHarness.run("click 209 38", "click 135 391");       // PWs tab, + Add PW
        retype("170 351", 0, "Main");
        // Saving the PW form without an owner is refused with a message. The form keeps the
        // display name, so the second attempt only adds owner and webhook.
        ModHarness.run("click 669 374");
        ModHarness.awaitText("Owner name is required.");
        retype("324 351", 0, "Bob");
        retype("362 373", 0, "http://h/webhook/x");
        ModHarness.run("click 669 374");
        // The file's PW list has exactly one entry, holding the typed name and webhook.
        JsonArray pws = savedConfig().getAsJsonArray("pws");
        assertEquals(1, pws.size());
        assertEquals("Main", pws.get(0).getAsJsonObject().get("displayName").getAsString());
        assertEquals("http://h/webhook/x", pws.get(0).getAsJsonObject().get("webhookUrl").getAsString());

        ModHarness.run("click 666 112");                         // Edit
        // Three backspaces remove Bob before Rob is typed. The form's Save updates the same entry,
        // so the list still holds one PW.
        retype("324 351", 3, "Rob");
        ModHarness.run("click 669 374");
        // The Disable button on the first row is written to the file as enabled false.
        ModHarness.run("click 726 112");                         // Disable
        pws = savedConfig().getAsJsonArray("pws");
        assertEquals(1, pws.size());
        assertEquals("Rob", pws.get(0).getAsJsonObject().get("ownerName").getAsString());
        assertFalse(pws.get(0).getAsJsonObject().get("enabled").getAsBoolean());
    }

    @Test
    void opensTheThemePickerAndTheSetupWizard() {
        open();
        // Theme sits at x 264 on the bottom row. Esc from the picker returns to Settings rather
        // than closing it, and Setup Wizard sits at x 155.
        ModHarness.run("click 264 443");
        assertTrue(ModHarness.screen() instanceof ThemePickerScreen);
        ModHarness.run("key ESC");
        assertTrue(ModHarness.screen() instanceof SettingsScreen, "the Theme picker returns to Settings");
        ModHarness.run("click 155 443");
        assertTrue(ModHarness.screen() instanceof SetupWizardScreen);
    }

    @Test
    void aConfigFileThatFailsToParseIsNotOverwritten() throws Exception {
        Path file = ModHarness.configDir.resolve("galrarel.json");
        // The broken text has a double comma, so it fails to parse.
        String saved = Files.readString(file), broken = "{\"watchedOwner\": \"Bob\", \"githubToken\": \"ghp_mine\",,}";
        Files.writeString(file, broken);
        try {
            // load falls back to defaults (watchedOwner YourNameHere) and leaves the broken file
            // as it was. The finally block puts the saved file back for later tests.
            assertEquals("YourNameHere", GalraRelConfig.load().watchedOwner);
            assertEquals(broken, Files.readString(file));
        } finally {
            Files.writeString(file, saved);
        }
    }
}
