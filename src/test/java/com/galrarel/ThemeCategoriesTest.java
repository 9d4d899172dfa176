package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Issue 3's "Done when": a theme category from the Admin panel to a restocker's Theme picker. */
class ThemeCategoriesTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
    }

    static void joinAndOpen(String player, String command, Class<? extends class_437> screen) {
        ModHarness.output().clear();
        ModHarness.run("join " + player);
        ModHarness.await("Logged in as");
        ModHarness.run(command, "wait 20");
        ModHarness.await(() -> screen.isInstance(ModHarness.screen()), screen.getSimpleName());
    }

    static void saveStyle() {
        ModHarness.run("click 722 439");
        ModHarness.await(() -> ModHarness.screen() instanceof AdminPanelScreen, "the Style editor to save");
    }

    static JsonObject categories() throws Exception {
        return JsonParser.parseString(ModHarness.http("GET", "/theme-categories", null).substring(4)).getAsJsonObject();
    }

    static String styleNames() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (var c : categories().entrySet())
            for (var s : c.getValue().getAsJsonObject().getAsJsonArray("styles"))
                sb.append(s.getAsJsonObject().get("name").getAsString()).append(' ');
        return sb.toString().trim();
    }

    @Test
    void categoryFromAdminToRestocker() throws Exception {
        // Admin: a category for MyPW with a first style, made in the Style editor
        joinAndOpen(ModHarness.ADMIN, "/galrarel admin", AdminPanelScreen.class);
        ModHarness.run("click 286 440", "click 200 77", "type Glass", "click 200 133", "type MyPW", "click 426 133");
        ModHarness.awaitText("MyPW added.");
        ModHarness.run("click 200 165", "type Open");
        saveStyle();
        // ... seen in the Themes tab, a second style locked to another player, the first one renamed
        ModHarness.run("click 236 38");
        ModHarness.awaitText("Glass");
        ModHarness.clickText("Glass");
        ModHarness.clickText("+ Add Style");
        ModHarness.run("click 200 77", "type Locked", "click 200 111", "type e0e0e0e0-0000-4000-8000-000000000005",
                "click 361 111");
        saveStyle();
        ModHarness.run("click 781 38");
        ModHarness.awaitText("Locked");
        ModHarness.clickText("Edit");
        ModHarness.run("click 200 77", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type Sunny");
        saveStyle();
        assertEquals("Sunny Locked", styleNames());

        // Restocker of MyPW: offered the open style, not the one locked to another UUID
        joinAndOpen(ModHarness.RESTOCKER, "/galrarel theme", ThemePickerScreen.class);
        ModHarness.awaitText("Sunny");
        assertFalse(ModHarness.screenText().contains("Locked"));
        ModHarness.clickText("Sunny");
        assertEquals("Sunny", ThemeManager.getActive().name);
    }
}
