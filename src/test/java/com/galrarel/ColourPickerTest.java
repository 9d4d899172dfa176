/*
 * Tests the colour picker overlay that opens from the Style editor's swatches, by clicking fixed
 * screen coordinates. The overlay's layout is listed at @BeforeAll. Login happens once, and each
 * test reopens a fresh editor through openStyleEditor. One test picks a colour by mouse and reads
 * the saved theme back through the API. The other types a hex value and checks that Cancel and Esc
 * both keep the previous colour.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 35: ColourPickerOverlay, hosted by the Style editor's colour swatches (issue 7.4: Apply off the alpha strip). */
class ColourPickerTest {

    // The Style editor for a new category: Accent swatch at (94,256), Text swatch at (264,256).
    // The picker is centred: square (305..455, 136..286), hue strip y 292..306, alpha strip y 310..324,
    // Apply (305..385, 332..352), Cancel (469..549, 332..352).
    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("Logged in as");
    }

    static void openStyleEditor() {
        net.minecraft.class_310.method_1551().method_1507(null);
        ModHarness.run("/galrarel admin");
        ModHarness.await(() -> ModHarness.screen() instanceof AdminPanelScreen, "the Admin panel");
        // Clicks the panel button at (286, 440); the assertion after it checks that this opened
        // the Style editor.
        ModHarness.run("click 286 440");
        assertTrue(ModHarness.screen() instanceof StyleEditorScreen);
    }

    static boolean pickerOpen() {
        // The picker has no screen of its own, so whether it is open is judged by its title in the
        // screen text.
        return ModHarness.screenText().contains("Colour Picker");
    }

    @Test
    void squareHueAndAlphaClicksThenApply() throws Exception {
        openStyleEditor();
        // A category name and a style name are filled in, so the save button later has a valid
        // style to store.
        ModHarness.run("click 200 77", "type Picked", "click 200 165", "type Red");
        ModHarness.run("click 94 256");
        assertTrue(pickerOpen());
        ModHarness.run("click 305 299", "click 455 136", "click 380 317"); // hue 0 (red), full sat/bri, alpha 128
        ModHarness.run("click 345 342");                                    // Apply
        assertFalse(pickerOpen());
        ModHarness.run("click 722 439");
        ModHarness.await(() -> ModHarness.screen() instanceof AdminPanelScreen, "the editor to save");

        // substring(4) strips the "200 " status prefix from http's reply before parsing the JSON.
        JsonObject all = JsonParser.parseString(ModHarness.http("GET", "/theme-categories", null).substring(4)).getAsJsonObject();
        JsonObject theme = all.entrySet().stream().map(e -> e.getValue().getAsJsonObject())
                .filter(c -> c.get("name").getAsString().equals("Picked")).findFirst().orElseThrow()
                .getAsJsonArray("styles").get(0).getAsJsonObject().getAsJsonObject("theme");
        // 0x80 alpha over full red FF0000, matching the clicks above: hue 0, full saturation and
        // brightness, alpha 128.
        assertEquals(0x80FF0000, theme.get("accent").getAsInt());
    }

    @Test
    void hexTypingAppliesWhileCancelAndEscapeKeepTheColour() {
        openStyleEditor();
        // The alpha byte is masked off, so an accent of 0xFF4400AA is recorded as "#4400AA", which
        // is how the editor shows it.
        String accent = String.format("#%06X", ThemeManager.getActive().accent & 0xFFFFFF);
        ModHarness.run("click 264 256");
        // Eight backspaces clear a full eight-digit ARGB value from the Text hex field.
        for (int i = 0; i < 8; i++) ModHarness.run("key BACKSPACE");
        ModHarness.run("type FF336699", "key ENTER");
        assertFalse(pickerOpen());
        assertTrue(ModHarness.screenText().contains("#336699"), ModHarness.screenText());

        ModHarness.run("click 94 256", "click 380 299", "click 509 342"); // open, new hue, Cancel
        assertFalse(pickerOpen());
        ModHarness.run("click 94 256", "click 380 299", "key ESC");
        assertFalse(pickerOpen());
        assertTrue(ModHarness.screen() instanceof StyleEditorScreen, "Esc closes only the picker");
        assertTrue(ModHarness.screenText().contains(accent));
    }
}
