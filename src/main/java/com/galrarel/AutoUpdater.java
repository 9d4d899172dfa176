package com.galrarel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * Checks Modrinth for new versions.
 * <ul>
 *   <li>Major/minor update: always shows an in-game toast + chat message.</li>
 *   <li>Patch update: shows a chat message only if patchUpdateNotifications is enabled in settings.</li>
 *   <li>No update: invisible unless the player runs "/galrarel update".</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class AutoUpdater {

    private static final String MODRINTH_PROJECT_ID = "5p54M5Ob";
    private static final String MODRINTH_URL = "https://modrinth.com/mod/" + MODRINTH_PROJECT_ID;

    // Modrinth API v2 — returns all versions; the first entry is taken as the latest
    private static final String API_URL =
        System.getProperty("galrarel.modrinthApi", "https://api.modrinth.com") + "/v2/project/" + MODRINTH_PROJECT_ID + "/version";

    // Current version from Fabric mod container
    private static final String CURRENT_VERSION = readCurrentVersion();

    /**
     * These flags are written by check() on a pool thread and read on the client thread, so they
     * are volatile.
     */
    private static volatile boolean updateAvailable = false;
    private static volatile boolean isMajorUpdate = false; // true = major/minor bump
    private static volatile String latestVersion = null;
    private static volatile boolean notified = false;

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Kicks off the async version check.
     */
    public static void check() {
        // The HTTP request and parsing run on the common fork-join pool, so the caller never
        // waits. Any failure is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                System.out.println("[GalraRel] Checking for updates (current: v" + CURRENT_VERSION + ")...");

                HttpURLConnection conn = (HttpURLConnection) new URL(API_URL).openConnection();
                conn.setRequestProperty("User-Agent", "GalraRel-Mod/" + CURRENT_VERSION);
                conn.setRequestProperty("Accept", "application/json");
                // Both timeouts are 5 s, so a stalled server ends the task through the catch
                // below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                if (conn.getResponseCode() != 200) {
                    System.out.println("[GalraRel] Update check failed: HTTP " + conn.getResponseCode());
                    conn.disconnect();
                    return;
                }

                // Lines are joined without separators. JSON parsing does not depend on newlines.
                String body;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    body = r.lines().reduce("", String::concat);
                }
                conn.disconnect();

                JsonArray versions = JsonParser.parseString(body).getAsJsonArray();
                // An empty array leaves updateAvailable false.
                if (versions.isEmpty()) return;

                JsonObject latest = versions.get(0).getAsJsonObject();
                String versionNumber = latest.get("version_number").getAsString();

                // If CURRENT_VERSION fell back to "0.0.0", any published version with a nonzero
                // part counts as newer.
                if (isNewer(versionNumber, CURRENT_VERSION)) {
                    latestVersion = versionNumber;
                    isMajorUpdate = isMajor(versionNumber, CURRENT_VERSION);
                    // This is written last. A reader that sees updateAvailable as true also sees
                    // latestVersion and isMajorUpdate already set.
                    updateAvailable = true;

                    System.out.println("[GalraRel] " + (isMajorUpdate ? "Major" : "Patch")
                        + " update available: v" + latestVersion);

                    scheduleNotification();
                } else {
                    System.out.println("[GalraRel] Up to date (v" + CURRENT_VERSION + ")");
                }
            } catch (Exception e) {
                System.out.println("[GalraRel] Update check error: " + e.getMessage());
            }
        });
    }

    /**
     * Schedules the notification on the main thread once the player has loaded into a world.
     */
    private static void scheduleNotification() {
        // Poll every 500ms for a spawned player
        CompletableFuture.runAsync(() -> {
            // 120 tries at 500 ms is 60 s. If field_1724 stays null that long, the notice is
            // dropped and notified stays false.
            for (int i = 0; i < 120; i++) { // try for up to 60 seconds
                try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                class_310 client = class_310.method_1551();
                // notified is set before handing off, so a second check() cannot queue a second
                // notice.
                if (client != null && client.field_1724 != null && !notified) {
                    notified = true;
                    client.execute(() -> sendNotification(client));
                    return;
                }
            }
        });
    }

    private static void sendNotification(class_310 client) {
        // Rechecked because field_1724 can become null between scheduling and running.
        if (client.field_1724 == null) return;

        boolean patchNotifs = GalraRelClient.config.patchUpdateNotifications;

        // Major/minor notices ignore patchUpdateNotifications. The setting only gates patch
        // notices.
        if (isMajorUpdate) {
            // ── Toast notification ────────────────────────────────────────────
            client.method_1566().method_1999(class_370.method_29047(
                client,
                class_370.class_9037.field_47583,
                class_2561.method_43470("§6GalraRel Update"),
                class_2561.method_43470("§fMajor update available: §av" + latestVersion)
            ));

            // ── Chat message (tell player the command to open the page) ───────
            client.field_1724.method_7353(
                class_2561.method_43470("§6[GalraRel] §aMajor update available: §fv"
                    + latestVersion + " §7(v" + CURRENT_VERSION + " → v" + latestVersion + ")"),
                false
            );
            client.field_1724.method_7353(
                class_2561.method_43470("§7Run §f/galrarel update §7to open the download page."),
                false
            );

        } else if (patchNotifs) {
            client.field_1724.method_7353(
                class_2561.method_43470("§6[GalraRel] §7Patch update available: §fv"
                    + latestVersion + " §8(v" + CURRENT_VERSION + " → v" + latestVersion + ")"),
                false
            );
            client.field_1724.method_7353(
                class_2561.method_43470("§7Run §f/galrarel update §7to open the download page."),
                false
            );
        }
    }

    /**
     * Reports the update state in chat and, if an update exists,
     * opens the Modrinth page in the default browser.
     */
    public static void showUpdateMessage() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;

        // This branch is also taken while check() is still running or after it failed.
        if (!updateAvailable) {
            client.field_1724.method_7353(
                class_2561.method_43470("§a[GalraRel] You're up to date! §7(v" + CURRENT_VERSION + ")"),
                false
            );
        } else {
            // ── Chat feedback ─────────────────────────────────────────────────
            client.field_1724.method_7353(
                class_2561.method_43470("§6[GalraRel] §7Opening Modrinth page for v" + latestVersion + "..."),
                false
            );
            // ── Open in default browser ───────────────────────────────────────
            class_156.method_668().method_670(MODRINTH_URL);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Returns true if `candidate` is a higher semver version than `current`.
     */
    private static boolean isNewer(String candidate, String current) {
        try {
            int[] c = parseSemver(candidate);
            int[] r = parseSemver(current);
            for (int i = 0; i < 3; i++) {
                // The first differing part decides, and equal versions return false. Suffixes are
                // dropped, so "1.2.3-beta" is not newer than "1.2.3".
                if (c[i] > r[i]) return true;
                if (c[i] < r[i]) return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the major or minor number of `candidate` is higher than
     * that of `current`. Patch-only bumps return false.
     */
    private static boolean isMajor(String candidate, String current) {
        try {
            int[] c = parseSemver(candidate);
            int[] r = parseSemver(current);
            // Only called after isNewer returned true, so c[0] >= r[0]. Then c[1] > r[1] is a
            // minor bump, e.g. 1.3.0 over 1.2.9.
            return c[0] > r[0] || c[1] > r[1];
        } catch (Exception e) {
            return true; // assume major if we can't tell
        }
    }

    private static int[] parseSemver(String v) {
        // Strip a leading "v", split on '.' or '-'
        String[] parts = v.replaceFirst("^v", "").split("[.\\-]");
        int[] nums = new int[3];
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            // A part that is not a plain integer stays 0, and so does a missing part: "2.1" gives
            // [2, 1, 0].
            try { nums[i] = Integer.parseInt(parts[i]); } catch (Exception ignored) {}
        }
        return nums;
    }

    private static String readCurrentVersion() {
        try {
            // This id must match the mod metadata, or the version falls back to "0.0.0".
            return FabricLoader.getInstance()
                .getModContainer("galrarel")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("0.0.0");
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    public static boolean isUpdateAvailable() { return updateAvailable; }
    public static boolean isMajorUpdate() { return isMajorUpdate; }
    public static String getLatestVersion() { return latestVersion; }
    public static String getCurrentVersion() { return CURRENT_VERSION; }
}
