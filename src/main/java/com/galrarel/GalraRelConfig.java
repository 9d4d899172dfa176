/*
 * Holds the client's settings and keeps them as indented JSON in galrarel.json in the loader's
 * config directory: watched owners with their webhooks, item alert thresholds, and bot and API
 * values. load() reads the file with Gson, fills in a missing list, moves a legacy single
 * watchedOwner into pws and writes the result back, while a missing file yields defaults that are
 * saved at once. getActivePws() filters the entries and falls back to the legacy fields when none
 * qualify. Callers change the public fields and then call save(), which rewrites the whole file.
 */
package com.galrarel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public class GalraRelConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("galrarel.json");

    @Environment(EnvType.CLIENT)
    public static class PwEntry {
        public String displayName   = "";
        public String ownerName     = "";
        public String webhookUrl    = "";
        public boolean enabled      = true;

        /**
         * Gson builds entries through this no-arg constructor, so it starts from the field
         * defaults and an entry whose JSON omits enabled stays enabled.
         */
        public PwEntry() {}
        public PwEntry(String displayName, String ownerName, String webhookUrl) {
            this.displayName = displayName;
            this.ownerName   = ownerName;
            this.webhookUrl  = webhookUrl;
        }
    }

    /** Returns enabled PW entries, falling back to the legacy single-owner fields if none are active. */
    public List<PwEntry> getActivePws() {
        List<PwEntry> result = new ArrayList<>();
        for (PwEntry pw : pws) {
            // An enabled entry with a blank ownerName is skipped as well.
            if (pw.enabled && !pw.ownerName.isBlank()) result.add(pw);
        }
        // The fallback runs only when no entry qualifies; with one disabled entry and watchedOwner
        // "OwnerA", the result is a single entry whose display and owner names are both OwnerA.
        if (result.isEmpty() && watchedOwner != null && !watchedOwner.isBlank() && !watchedOwner.equals("YourNameHere")) {
            // Fall back to legacy single-owner fields
            PwEntry legacy = new PwEntry(watchedOwner, watchedOwner, webhookUrl);
            // The legacy entry is not stored in pws, so each call builds a new object.
            result.add(legacy);
        }
        return result;
    }

    // ── Global ──────────────────────────────────────────────────────────────
    public String watchedOwner  = "YourNameHere";
    public String webhookUrl    = "";
    public String channelId     = "";

    // ── Multiple PW entries ──────────────────────────────────────────────────
    public List<PwEntry> pws = new ArrayList<>();

    // ── Alerts ───────────────────────────────────────────────────────────────
    public int defaultThreshold       = 10;
    public Map<String, Integer> itemThresholds = new HashMap<>();
    public int alertCooldownMinutes   = 60;

    // ── Bot / API ────────────────────────────────────────────────────────────
    /** GitHub token */
    public String githubToken    = "";
    /** Channel ID for alerts */
    public String alertChannelId = "";
    /** Shared secret for the bot API */
    public String botApiSecret   = "";
    /** API base URL */
    public String apiUrl         = "https://api.example";
    /** Admin API key */
    public String adminApiKey    = "";
    /** Whether first-run setup has been completed. */
    public boolean setupComplete = false;
    /** Whether patch update notifications are enabled. */
    public boolean patchUpdateNotifications = true;
    /** Map mode setting. */
    public String mapMode = "builtin";

    // ── Load / Save ──────────────────────────────────────────────────────────

    public static GalraRelConfig load() {
        if (CONFIG_PATH.toFile().exists()) {
            try (Reader r = new FileReader(CONFIG_PATH.toFile())) {
                GalraRelConfig cfg = GSON.fromJson(r, GalraRelConfig.class);
                // Gson returns null for an empty file, so defaults are used in that case, though
                // they are not saved here.
                if (cfg == null) cfg = new GalraRelConfig();
                if (cfg.pws == null) cfg.pws = new ArrayList<>();
                // Migrate legacy single-owner config into pws list
                if (cfg.pws.isEmpty() && cfg.watchedOwner != null
                        && !cfg.watchedOwner.isBlank() && !cfg.watchedOwner.equals("YourNameHere")) {
                    // watchedOwner fills both name fields, and a null webhookUrl becomes an empty
                    // string.
                    cfg.pws.add(new PwEntry(cfg.watchedOwner, cfg.watchedOwner, cfg.webhookUrl != null ? cfg.webhookUrl : ""));
                    System.out.println("[GalraRel] Migrated legacy config to multi-PW format.");
                    // Saving at once means the next load finds a non-empty pws list and skips this
                    // migration; watchedOwner itself stays in the file.
                    cfg.save();
                }
                return cfg;
            } catch (Exception e) {
                System.err.println("[GalraRel] Failed to load config: " + e.getMessage());
                // The user's file is left as it is, so a typo costs no settings or secrets.
                return new GalraRelConfig();
            }
        }
        // With no file present, the defaults are written so there is a file to edit.
        GalraRelConfig defaults = new GalraRelConfig();
        defaults.save();
        return defaults;
    }

    public void save() {
        // FileWriter replaces the whole file, and a failure is only logged, so a caller cannot
        // tell whether the save succeeded.
        try (Writer w = new FileWriter(CONFIG_PATH.toFile())) {
            GSON.toJson(this, w);
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to save config: " + e.getMessage());
        }
    }

    public int getThresholdFor(String itemName) {
        // For the map {"Diamond": 5}, "Diamond" gives 5, while any other name gives
        // defaultThreshold, 10 unless it was changed.
        return itemThresholds.getOrDefault(itemName, defaultThreshold);
    }

    public boolean hasGithubToken() {
        // A token that is null, for example from a JSON null, or is only whitespace counts as
        // absent.
        return githubToken != null && !githubToken.isBlank();
    }

    public boolean hasApiUrl() {
        // A null or whitespace-only apiUrl from the file counts as absent.
        return apiUrl != null && !apiUrl.isBlank();
    }
}
