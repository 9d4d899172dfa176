/*
 * Checks ThemePresetManager's per-PW preset files and how the refresh command uses them. A fetched
 * PW theme becomes a preset, and when the API is stopped the most recently saved preset is
 * applied. The harness starts once with the manager logged in, and the tests share its config
 * directory.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThemePresetTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        ModHarness.run("join " + ModHarness.MANAGER);
        ModHarness.await("Logged in as");
    }

    /**
     * Only name and accent are set; the tests compare nothing else.
     */
    private static ThemeManager.Theme theme(String name, int accent) {
        ThemeManager.Theme t = new ThemeManager.Theme();
        t.name = name;
        t.accent = accent;
        return t;
    }

    private static List<String> names(String pw) {
        return ThemePresetManager.load(pw).stream().map(p -> p.name).toList();
    }

    // Job 34: a fetched PW theme is kept as a local preset; when the API can't be reached the latest preset is used
    @Test
    void fetchedThemeIsKeptAndLatestPresetIsTheFallback() {
        assertTrue(ThemeManager.pushThemeToPw(theme("Ocean", 0xFF0088CC), "MyPW", GalraRelClient.config));
        ModHarness.run("/galrarel refreshtheme");
        ModHarness.await("§a[GalraRel] Theme refreshed: §fOcean");
        // The refresh kept the fetched Ocean theme as the PW's only preset.
        assertEquals(List.of("Ocean"), names("MyPW"));

        ThemePresetManager.savePreset("MyPW", "Night", theme("Night", 0xFF112233));
        // With the stub API stopped, the refresh falls back to Night, which was saved after Ocean
        // and so is the latest.
        ModHarness.api.stop();
        ModHarness.run("/galrarel refreshtheme");
        ModHarness.await("§a[GalraRel] Theme refreshed: §fNight");
        assertEquals(0xFF112233, ThemeManager.getActive().accent);
    }

    // Job 34: save copies, a same name (any case) replaces and becomes latest, delete by name, unreadable or missing files
    @Test
    void savesReplacesAndDeletesPresets() throws Exception {
        String pw = "My PW!";
        ThemeManager.Theme alpha = theme("A", 1);
        ThemePresetManager.savePreset(pw, "Alpha", alpha);
        // Changing alpha after saving leaves the stored accent at 1, so the preset holds its own
        // copy.
        alpha.accent = 99;
        ThemePresetManager.savePreset(pw, "Beta", theme("B", 2));
        assertEquals(1, ThemePresetManager.load(pw).get(0).theme.accent);
        assertEquals(2, ThemePresetManager.loadLatest(pw).accent);

        // alpha matches Alpha when case is ignored, so it replaces Alpha and moves to the end:
        // [Beta, alpha], with a latest accent of 3.
        ThemePresetManager.savePreset(pw, "alpha", theme("C", 3));
        assertEquals(List.of("Beta", "alpha"), names(pw));
        assertEquals(3, ThemePresetManager.loadLatest(pw).accent);

        ThemePresetManager.deletePreset(pw, "BETA");
        // Beta is removed even though BETA was asked for; Gamma does not exist, and deleting it
        // changes nothing.
        ThemePresetManager.deletePreset(pw, "Gamma");
        assertEquals(List.of("alpha"), names(pw));
        // The PW name My PW! gives the file My_PW_.json, with its space and ! each turned into _.
        assertTrue(Files.exists(ModHarness.configDir.resolve("galrarel_presets/My_PW_.json")));

        assertNull(ThemePresetManager.loadLatest("Nobody"));
        Path broken = ModHarness.configDir.resolve("galrarel_presets/Broken.json");
        Files.writeString(broken, "{\"presets\": 5}");
        // A presets value that is a number instead of a list loads as an empty list.
        assertTrue(ThemePresetManager.load("Broken").isEmpty());
    }

    // A file with one malformed entry is kept aside, not overwritten, when a preset is saved
    @Test
    void unreadablePresetFileIsNotOverwritten() throws Exception {
        Path dir = ModHarness.configDir.resolve("galrarel_presets");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("Kept.json"), "{\"presets\":[{\"name\":\"Old\",\"theme\":{}},5]}");
        ThemePresetManager.savePreset("Kept", "New", theme("New", 4));
        // Old is not carried into the new file; only New is listed.
        assertEquals(List.of("New"), names("Kept"));
        try (var files = Files.list(dir)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("Kept.json.")));
        }
    }
}
