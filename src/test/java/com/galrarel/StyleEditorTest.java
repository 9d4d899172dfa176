/*
 * Drives the Style editor by clicking fixed screen coordinates taken from the layout described
 * below. It then reads /theme-categories over HTTP to check what was saved. The harness starts
 * once as the admin, and each test opens the Admin panel again before working. A click at a
 * field's stated y plus 9 lands inside that field. For example, the name field at y 68 is clicked
 * at y 77.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 28: the Style editor, with issue 7.1 (drawing, widgets and clicks agree). */
class StyleEditorTest {

    // Layout on the 854x480 screen: panel at (77,20) 700x440. New category: name field y 68, PW field y 124
    // (+ Add PW at x 391), style name y 156, lock field y 190 (+ Lock at x 331), colour grid from y 224.
    // Existing category: style name y 68, lock field y 102, lock chips at (397,90), grid from y 136.
    // Grid cells 170x20 on a 22 px row pitch from x 87; Save at (677..767, 428..450).
    static final String NIA = "d0d0d0d0-0000-4000-8000-000000000004";

    /**
     * Joins as the admin and waits for the login message before any test opens the Admin panel.
     */
    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("Logged in as");
    }

    /**
     * Runs the admin command and waits until the Admin panel is the current screen.
     */
    static void openAdminPanel() {
        net.minecraft.class_310.method_1551().method_1507(null);
        ModHarness.run("/galrarel admin");
        ModHarness.await(() -> ModHarness.screen() instanceof AdminPanelScreen, "the Admin panel");
    }

    static void openNewCategory() {
        openAdminPanel();
        // Clicks the panel's button at (286, 440). The editor is expected to be open as soon as
        // the click is handled, with no wait.
        ModHarness.run("click 286 440");
        assertTrue(ModHarness.screen() instanceof StyleEditorScreen);
    }

    static void typeInto(String at, String text) {
        ModHarness.run("click " + at, "type " + text);
    }

    /**
     * Six backspaces clear a six-digit RGB value already in the field. Enter commits the new
     * value.
     */
    static void hex(String at, String rgb) {
        ModHarness.run("click " + at);
        for (int i = 0; i < 6; i++) ModHarness.run("key BACKSPACE");
        ModHarness.run("type " + rgb, "key ENTER");
    }

    static void saveAndAwaitPanel() {
        // (722, 439) is the centre of Save, since 677..767 gives 722 and 428..450 gives 439.
        ModHarness.run("click 722 439");
        ModHarness.await(() -> ModHarness.screen() instanceof AdminPanelScreen, "the editor to save and close");
    }

    static JsonObject category(String name) throws Exception {
        // substring(4) skips the status code and the character after it at the start of the
        // harness's response. The first category whose name matches is returned.
        JsonObject all = JsonParser.parseString(ModHarness.http("GET", "/theme-categories", null).substring(4)).getAsJsonObject();
        for (String id : all.keySet())
            if (all.getAsJsonObject(id).get("name").getAsString().equals(name)) return all.getAsJsonObject(id);
        throw new AssertionError("No category " + name + " in " + all);
    }

    static List<String> strings(JsonElement e) {
        // Gson reads the JSON array into a raw List, which is compared with lists of strings.
        return new Gson().fromJson(e, List.class);
    }

    @Test
    void newCategoryForACheckedPwWithAFirstStyle() throws Exception {
        // The current text colour is kept so the test can check that a slot left untouched saves
        // the colour already in use.
        int text = ThemeManager.getActive().text;
        openNewCategory();
        typeInto("200 77", "Glass");
        typeInto("200 133", "MyPW");
        ModHarness.run("click 426 133");
        ModHarness.awaitText("MyPW added.");
        typeInto("200 165", "Night");
        typeInto("200 199", NIA);
        // The Lock button at x 331 is clicked at 361, and Add PW at x 391 is clicked at 426.
        ModHarness.run("click 361 199");
        // The grid starts at y 224 with a 22 px pitch, so the second row spans 246 to 266. x 150
        // lies in the first column, which starts at 87.
        hex("150 256", "123456");                      // Accent: 2nd row, 1st column
        saveAndAwaitPanel();

        JsonObject cat = category("Glass");
        assertEquals(List.of("MyPW"), strings(cat.get("assigned_pws")));
        JsonObject style = cat.getAsJsonArray("styles").get(0).getAsJsonObject();
        assertEquals("Night", style.get("name").getAsString());
        assertEquals(List.of(NIA), strings(style.get("locked_to")));
        // The six hex digits typed are saved with the alpha byte set to FF.
        assertEquals(0xFF123456, style.getAsJsonObject("theme").get("accent").getAsInt());
        assertEquals(text, style.getAsJsonObject("theme").get("text").getAsInt());
    }

    @Test
    void editStyleRemovesALockAndRecoloursASlot() throws Exception {
        // The category and its Day style are made through the API, with a default theme and a lock
        // to NIA, so the editor opens on an existing style.
        String id = JsonParser.parseString(ModHarness.http("POST", "/theme-categories",
                "{\"name\":\"Autumn\",\"assigned_pws\":[\"MyPW\"]}").substring(4)).getAsJsonObject().get("id").getAsString();
        ModHarness.http("POST", "/theme-categories/" + id + "/styles", "{\"name\":\"Day\",\"theme\":"
                + new Gson().toJson(new ThemeManager.Theme()) + ",\"locked_to\":[\"" + NIA + "\"]}");
        openAdminPanel();
        ModHarness.run("click 236 38");                // Themes tab
        ModHarness.awaitText("Autumn");
        ModHarness.clickText("Autumn");
        ModHarness.clickText("Edit");
        assertTrue(ModHarness.screen() instanceof StyleEditorScreen);

        // In an existing category the lock chips start at (397, 90), so this click lands on the
        // first chip and removes NIA's lock.
        ModHarness.run("click 420 98");                // the lock chip
        // The click lands in the style name field at y 68, and typing adds to the name already
        // there, giving Day2.
        typeInto("200 77", "2");
        // The grid starts at y 136 here, so the second row spans 158 to 178. x 320 lies in the
        // second column.
        hex("320 168", "ABCDEF");                      // Text: 2nd row, 2nd column
        saveAndAwaitPanel();

        JsonObject style = category("Autumn").getAsJsonArray("styles").get(0).getAsJsonObject();
        assertEquals("Day2", style.get("name").getAsString());
        assertEquals(List.of(), strings(style.get("locked_to")));
        assertEquals(0xFFABCDEF, style.getAsJsonObject("theme").get("text").getAsInt());
        assertEquals(new ThemeManager.Theme().accent, style.getAsJsonObject("theme").get("accent").getAsInt());
    }

    @Test
    void namesAndPwsAreChecked() throws Exception {
        openNewCategory();
        // Saving an empty editor is expected to complain about the style name first, and about the
        // category name only once a style name is given.
        ModHarness.run("click 722 439");
        ModHarness.awaitText("Enter a style name.");
        typeInto("200 165", "Checked");
        ModHarness.run("click 722 439");
        ModHarness.awaitText("Enter a category name.");
        assertTrue(ModHarness.screen() instanceof StyleEditorScreen);

        typeInto("200 133", "NoSuchPW");
        ModHarness.run("click 426 133");
        ModHarness.awaitText("NoSuchPW is not a registered PW.");
        ModHarness.run("click 200 133");
        // Eight backspaces clear the eight characters of NoSuchPW.
        for (int i = 0; i < 8; i++) ModHarness.run("key BACKSPACE");
        ModHarness.run("type North Shop", "click 426 133");
        ModHarness.awaitText("North Shop added.");
        typeInto("200 133", "North Shop");
        ModHarness.run("click 426 133");
        ModHarness.awaitText("North Shop is already added.");
        ModHarness.run("click 200 133");               // the field keeps the refused duplicate
        // Ten backspaces clear the ten characters of "North Shop".
        for (int i = 0; i < 10; i++) ModHarness.run("key BACKSPACE");
        ModHarness.run("type MyPW", "click 426 133");
        ModHarness.awaitText("MyPW added.");
        // Removing the North Shop chip leaves MyPW as the only PW assigned, which is what the
        // final check expects.
        ModHarness.run("click 420 110");               // the North Shop chip
        typeInto("200 77", "Checks");
        saveAndAwaitPanel();

        assertEquals(List.of("MyPW"), strings(category("Checks").get("assigned_pws")));
    }

    @Test
    void aStyleLeftUnsavedInANewCategoryIsReported() throws Exception {
        openNewCategory();
        typeInto("200 77", "Lost");
        typeInto("200 165", "Kept");
        // failOnce makes the next GET /theme-categories fail. The category is created, but the
        // style cannot be added to it, so the editor stays open and reports this.
        ModHarness.api.failOnce.add("GET /theme-categories"); // finding the new category's id fails
        ModHarness.run("click 722 439");
        ModHarness.awaitText("Category created, but failed to add style.");
        assertTrue(ModHarness.screen() instanceof StyleEditorScreen);
    }
}
