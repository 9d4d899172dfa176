/*
 * Holds one shared instance of server-supplied settings: thresholds, multipliers, labels and chat
 * templates. When the class loads, that instance comes from a JSON cache in the config directory,
 * or from field defaults. fetch replaces it from the /mod_config endpoint on a background thread,
 * rewrites the cache and posts the motd to chat on the game thread. format fills {key}
 * placeholders in the templates.
 */
package com.galrarel;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Server-controlled configuration fetched from the API and cached locally.
 * Contains the Modrinth project ID, alert message templates, and float
 * multiplier defaults. All fields have fallback defaults so the mod
 * still works if the API is unreachable.
 */
@Environment(EnvType.CLIENT)
public class ServerConfig {

    private static final Gson GSON = new Gson();
    private static final Path CACHE_PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("galrarel_server_config.json");

    /**
     * Runs when the class is first used, so the cache file is read before any get() returns.
     */
    private static ServerConfig instance = loadCache();

    /**
     * fetch swaps in a new object, so a reference kept from an earlier call keeps the old values.
     */
    public static ServerConfig get() { return instance; }

    // --- Fields (all have fallback defaults) ---
    public String modrinthProjectId = "YOUR_MODRINTH_PROJECT_ID";
    /**
     * The class has a no-arg constructor, so Gson runs these initializers and keys missing from
     * the JSON keep these values.
     */
    public int defaultThreshold = 10;
    public int defaultCooldownMinutes = 60;
    public boolean autoAssignItems = true;
    public float lowMultiplier = 1.0f;
    public float okMultiplier = 2.0f;
    public float goodMultiplier = 4.0f;
    /**
     * Templates are filled by format with keys such as item, zone, stock, threshold, price and
     * coords.
     */
    public String alertMessageLowStock = "⚠ **{item}** is running low in **{zone}**\nStock: `{stock}` / Threshold: `{threshold}`\nPrice: `{price}`\nLocation: `{coords}`";
    public String alertMessageOutOfStock = "❌ **{item}** is OUT OF STOCK in **{zone}**\nPrice: `{price}`\nLocation: `{coords}`";

    // --- Player-facing labels and chat messages ---
    public String labelAdmin     = "§6★ Admin";
    /**
     * Section-sign codes set chat colour and style.
     */
    public String labelManager   = "§b⬡ Manager";
    public String labelRestocker = "§e◆ Restocker";
    public String labelNoRole    = "§7No role";
    public String labelZonesHeader = "§6§lZones";
    public String labelNoZones   = "§7None defined";
    public String labelNoItems   = "§8No items";
    public String labelPwPrefix  = "§7PW: §f";

    public String msgScanComplete   = "§6[GalraRel] §7Scanned {target}. {alerts} alert(s).";
    public String msgNoPermissionScan   = "§c[GalraRel] You don't have permission to scan.";
    public String msgNoPermissionZone   = "§c[GalraRel] You don't have permission to create zones.";
    public String msgNoPermissionDelete = "§c[GalraRel] You don't have permission to delete zones.";
    public String msgNoPermissionThresh = "§c[GalraRel] You don't have permission to set thresholds.";
    public String msgNoPermissionOwner  = "§c[GalraRel] You don't have permission to set zone owner.";
    public String msgZoneSaved          = "§a[GalraRel] Zone saved: §f{name}";
    public String msgAutoAssigned       = "§a[GalraRel] Auto-assigned §f{item} §ato zone §f{zone}";

    /** Message of the day, shown in chat when the config is fetched. Null or blank = nothing shown. */
    public String motd = null;

    /**
     * Fetch mod config from the API.
     * On failure, uses cached config or built-in defaults.
     */
    public static void fetch(GalraRelConfig config) {
        // Without an API URL nothing is fetched and the cached or default instance stays.
        if (!config.hasApiUrl()) return;

        // Each call starts its own named thread, so the caller never waits on the network.
        new Thread(() -> {
            try {
                String url = config.apiUrl.replaceAll("/$", "") + "/mod_config";
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                if (conn.getResponseCode() == 200) {
                    // Uses the platform default charset and joins lines without separators.
                    String body = new BufferedReader(new InputStreamReader(conn.getInputStream()))
                            .lines().reduce("", String::concat);
                    // Gson returns null for an empty body, which leaves the current instance in
                    // place.
                    ServerConfig fetched = GSON.fromJson(body, ServerConfig.class);
                    if (fetched != null) {
                        instance = fetched;
                        saveCache(fetched);
                        System.out.println("[GalraRel] Server config loaded.");
                        // Show MOTD in-game if set
                        if (fetched.motd != null && !fetched.motd.isBlank()) {
                            class_310 client = class_310.method_1551();
                            // Skips scheduling when field_1724 is null; the check is repeated
                            // inside because the task runs later on the client thread.
                            if (client.field_1724 != null) {
                                client.execute(() -> {
                                    // The player may have left before this runs.
                                    if (client.field_1724 != null)
                                        client.field_1724.method_7353(class_2561.method_43470(fetched.motd), false);
                                });
                            }
                        }
                    }
                } else {
                    // Calls getResponseCode again, which returns the status already read rather
                    // than sending a second request.
                    System.out.println("[GalraRel] Server config not available (HTTP " +
                            conn.getResponseCode() + ") — using cached/defaults.");
                }
            } catch (Exception e) {
                System.out.println("[GalraRel] Server config fetch failed: " +
                        e.getMessage() + " — using cached/defaults.");
            }
        }, "GalraRel-ConfigFetch").start();
    }

    /**
     * Format a message template by replacing {key} placeholders.
     * e.g. format("Hello {name}", "name", "World") → "Hello World"
     */
    public static String format(String template, String... kvPairs) {
        // Pairs are applied in order and a trailing unpaired key is ignored. Later pairs also hit
        // text inserted by earlier ones: format("{a}", "a", "{b}", "b", "x") gives "x".
        String result = template;
        for (int i = 0; i + 1 < kvPairs.length; i += 2) {
            result = result.replace("{" + kvPairs[i] + "}", kvPairs[i + 1]);
        }
        return result;
    }

    // --- Cache ---

    private static void saveCache(ServerConfig cfg) {
        // Overwrites the cache file whole; a write failure is only logged, and the in-memory
        // instance is already updated.
        try (Writer w = new FileWriter(CACHE_PATH.toFile())) {
            GSON.toJson(cfg, w);
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to cache server config: " + e.getMessage());
        }
    }

    /**
     * Any read or parse error falls through to a fresh default instance.
     */
    private static ServerConfig loadCache() {
        try {
            if (CACHE_PATH.toFile().exists()) {
                try (Reader r = new FileReader(CACHE_PATH.toFile())) {
                    ServerConfig cached = GSON.fromJson(r, ServerConfig.class);
                    if (cached != null) {
                        System.out.println("[GalraRel] Loaded cached server config.");
                        return cached;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to load cached server config: " + e.getMessage());
        }
        return new ServerConfig(); // Pure defaults
    }
}
