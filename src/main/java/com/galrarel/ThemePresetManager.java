package com.galrarel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Saves and loads per-PW custom theme presets locally.
 *
 * Presets are stored in the Fabric config directory as one JSON file per PW:
 *   config/galrarel_presets/{sanitized pwName}.json
 *
 * Each file is a JSON object whose "presets" array holds entries of name + ThemeManager.Theme data.
 */
@Environment(EnvType.CLIENT)
public class ThemePresetManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ─── Preset data ─────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public static class SavedPreset {
        public final String name;
        public final ThemeManager.Theme theme;

        public SavedPreset(String name, ThemeManager.Theme theme) {
            this.name  = name;
            this.theme = theme;
        }
    }

    // ─── Storage path ─────────────────────────────────────────────────────────

    private static java.nio.file.Path presetsDir() {
        // Created on every call. A failure here is ignored and shows up later as a logged read or
        // write error.
        java.nio.file.Path dir = FabricLoader.getInstance().getConfigDir().resolve("galrarel_presets");
        try { java.nio.file.Files.createDirectories(dir); } catch (Exception ignored) {}
        return dir;
    }

    private static java.nio.file.Path fileFor(String pwName) {
        // Every character other than letters, digits, "_" and "-" becomes "_", so "My PW!" maps to
        // "My_PW_", and "a b" and "a.b" share one file. A null pwName throws here.
        String safe = pwName.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        return presetsDir().resolve(safe + ".json");
    }

    // ─── Load / Save ──────────────────────────────────────────────────────────

    /** Load all presets for a PW. Returns an empty list if none exist. */
    public static List<SavedPreset> load(String pwName) {
        java.nio.file.Path file = fileFor(pwName);
        // A missing file, a file without a "presets" array, and any single malformed entry all
        // yield an empty list for the whole PW. An unreadable file is first moved aside to
        // "{name}.json.{time}.bak", so the next save or delete cannot overwrite the presets in it.
        if (!file.toFile().exists()) return new ArrayList<>();
        try (Reader r = new FileReader(file.toFile())) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            JsonArray arr = root.getAsJsonArray("presets");
            List<SavedPreset> list = new ArrayList<>();
            for (JsonElement el : arr) {
                JsonObject obj = el.getAsJsonObject();
                String name = obj.get("name").getAsString();
                ThemeManager.Theme theme = GSON.fromJson(obj.get("theme"), ThemeManager.Theme.class);
                if (theme != null) list.add(new SavedPreset(name, theme));
            }
            return list;
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to load presets for " + pwName + ": " + e.getMessage());
            try { java.nio.file.Files.move(file, file.resolveSibling(file.getFileName() + "." + System.currentTimeMillis() + ".bak")); }
            catch (Exception ignored) {}
            return new ArrayList<>();
        }
    }

    /**
     * Overwrites the whole file with the given list.
     */
    private static void save(String pwName, List<SavedPreset> presets) {
        java.nio.file.Path file = fileFor(pwName);
        try (Writer w = new FileWriter(file.toFile())) {
            JsonObject root = new JsonObject();
            JsonArray arr = new JsonArray();
            for (SavedPreset p : presets) {
                JsonObject obj = new JsonObject();
                obj.addProperty("name", p.name);
                obj.add("theme", GSON.toJsonTree(p.theme));
                arr.add(obj);
            }
            root.add("presets", arr);
            GSON.toJson(root, w);
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to save presets for " + pwName + ": " + e.getMessage());
        }
    }

    // ─── CRUD ─────────────────────────────────────────────────────────────────

    /** Add (or replace by name) a preset and persist to disk. */
    public static void savePreset(String pwName, String presetName, ThemeManager.Theme theme) {
        // load() gives an empty list for an unreadable file and moves it aside, so saving here then
        // starts a new file with this single preset.
        List<SavedPreset> list = load(pwName);
        // Replace if same name exists
        list.removeIf(p -> p.name.equalsIgnoreCase(presetName));
        // Stores a copy so later edits to the caller's theme don't change the saved preset.
        list.add(new SavedPreset(presetName, theme.copy()));
        save(pwName, list);
    }

    /** Delete a preset by name. No-op if not found. */
    public static void deletePreset(String pwName, String presetName) {
        List<SavedPreset> list = load(pwName);
        list.removeIf(p -> p.name.equalsIgnoreCase(presetName));
        // Writes the file even when nothing matched, creating it if it was missing.
        save(pwName, list);
    }

    /** Returns the most recently saved/downloaded preset for a PW, or null if none. */
    public static ThemeManager.Theme loadLatest(String pwName) {
        // Reads the file fresh, so each call returns a new Theme instance.
        List<SavedPreset> list = load(pwName);
        if (list.isEmpty()) return null;
        // Presets list is in insertion order — last entry is most recent
        return list.get(list.size() - 1).theme;
    }
}
