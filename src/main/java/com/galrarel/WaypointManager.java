/*
 * Keeps a client-side copy of waypoints from the remote API, grouped by server, then pw, then
 * section, and lets admin commands add, clear and list them. fetchAll downloads the full set and
 * swaps in a freshly built map. The getters and listWaypoints read whichever map is current and
 * never wait on the network. addWaypoint and clearWaypoints each send one request in the
 * background and, on HTTP 200, call fetchAll so the cache catches up. Until the first successful
 * fetch the cache is an empty map and isCacheLoaded returns false.
 */
package com.galrarel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * Fetches and manages waypoints from the API.
 *
 * All waypoint read/write/delete requests send the admin API key
 * via the X-Admin-Key header.
 *
 * Endpoints:
 *   GET    /waypoints                          (X-Admin-Key) — full cache
 *   POST   /waypoint                           (X-Admin-Key) — add one
 *   DELETE /waypoints/:pw/:section?server=...  (X-Admin-Key) — delete section
 */
@Environment(EnvType.CLIENT)
public class WaypointManager {

    @Environment(EnvType.CLIENT)
    public static class Waypoint {
        /**
         * Taken from the top-level key of the GET response, not from a field inside the record;
         * listWaypoints shows it as id.
         */
        public final String id;
        public final String pw;
        public final String section;
        public final String server;
        public final int x, y, z;
        public final String label;
        /**
         * Sort key within a section; fetchAll sorts each section's list ascending by it.
         */
        public final int order;
        public final String activation;
        public final int range;

        public Waypoint(String id, String pw, String section, String server,
                        int x, int y, int z, String label, int order,
                        String activation, int range) {
            this.id = id; this.pw = pw; this.section = section;
            this.server = server; this.x = x; this.y = y; this.z = z;
            this.label = label; this.order = order;
            this.activation = activation; this.range = range;
        }

        public double distanceTo(double px, double py, double pz) {
            double dx = x - px, dy = y - py, dz = z - pz;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    // server → pw → section → list of waypoints (sorted by order)
    // Replaced whole by fetchAll and never changed in place, so the client thread reads one full load.
    private static volatile Map<String, Map<String, Map<String, List<Waypoint>>>> cache = new HashMap<>();
    /**
     * Set to true by the first successful fetchAll and never reset, so it stays true when a later
     * fetch fails and the old cache is kept.
     */
    private static volatile boolean cacheLoaded = false;
    // One thread: posts reach the API in the order they were added, and refreshes never interleave.
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GalraRel-Waypoints");
        t.setDaemon(true);
        return t;
    });

    // ── Fetch all waypoints (admin only) ─────────────────────────────────────

    public static CompletableFuture<Void> fetchAll(GalraRelConfig config) {
        return CompletableFuture.runAsync(() -> {
            try {
                // A trailing slash on apiUrl is stripped, so an apiUrl ending in '/' and one
                // without it both give a single slash before 'waypoints'.
                URL url = new URL(config.apiUrl.replaceAll("/$", "") + "/waypoints");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // Any non-200 status ends the task quietly: the old cache and cacheLoaded stay as
                // they were, and nothing is logged.
                if (conn.getResponseCode() != 200) { conn.disconnect(); return; }

                String body = RoleManager.readStream(conn.getInputStream());
                conn.disconnect();

                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // The new cache is built aside and takes the old one's place only once every
                // record has been read, so any failure keeps the old cache. Each top-level key is
                // a waypoint id.
                Map<String, Map<String, Map<String, List<Waypoint>>>> loaded = new HashMap<>();

                for (String id : json.keySet()) {
                    JsonObject w = json.getAsJsonObject(id);
                    // Missing fields fall back to defaults: server 'unknown', an empty pw, section
                    // and label, coordinates and order 0, activation 'proximity' and range 5. A
                    // record with none of them still lands under server 'unknown', pw '' and
                    // section ''.
                    String server = w.has("server") ? w.get("server").getAsString() : "unknown";
                    String pw = w.has("pw") ? w.get("pw").getAsString() : "";
                    String section = w.has("section") ? w.get("section").getAsString() : "";
                    int x = w.has("x") ? w.get("x").getAsInt() : 0;
                    int y = w.has("y") ? w.get("y").getAsInt() : 0;
                    int z = w.has("z") ? w.get("z").getAsInt() : 0;
                    String label = w.has("label") ? w.get("label").getAsString() : "";
                    int order = w.has("order") ? w.get("order").getAsInt() : 0;
                    String act = w.has("activation") ? w.get("activation").getAsString() : "proximity";
                    int range = w.has("range") ? w.get("range").getAsInt() : 5;

                    Waypoint wp = new Waypoint(id, pw, section, server, x, y, z, label, order, act, range);
                    loaded.computeIfAbsent(server, k -> new HashMap<>())
                         .computeIfAbsent(pw, k -> new HashMap<>())
                         .computeIfAbsent(section, k -> new ArrayList<>())
                         .add(wp);
                }

                // Sort each section's waypoints by order
                for (var serverMap : loaded.values())
                    for (var pwMap : serverMap.values())
                        for (var list : pwMap.values())
                            list.sort(Comparator.comparingInt(w -> w.order));

                // Assigning the finished map to the volatile field publishes it, with all its
                // contents, to reader threads. It is set before cacheLoaded, so a reader that sees
                // the flag also sees the map.
                cache = loaded;
                cacheLoaded = true;
                // The logged count is the number of top-level ids in the response, which equals
                // the number of waypoints put into the map.
                System.out.println("[WaypointManager] Loaded " + json.size() + " waypoint(s)");
            } catch (Exception e) {
                System.err.println("[WaypointManager] Failed to fetch: " + e.getMessage());
            }
        }, worker);
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    public static List<Waypoint> getWaypoints(String server, String pw, String section) {
        // Each level falls back to an empty immutable map or list, so unknown keys give an empty
        // result rather than null. Otherwise the list returned is the one held in the cache,
        // already sorted by order.
        return cache.getOrDefault(server, Map.of())
                    .getOrDefault(pw, Map.of())
                    .getOrDefault(section, List.of());
    }

    public static Set<String> getSections(String server, String pw) {
        // Returns the key set of the cached section map itself, or of an empty map when server or
        // pw is unknown. Its order follows HashMap and is not sorted.
        return cache.getOrDefault(server, Map.of())
                    .getOrDefault(pw, Map.of())
                    .keySet();
    }

    public static boolean isCacheLoaded() { return cacheLoaded; }

    // ── Add waypoint ─────────────────────────────────────────────────────────

    public static void addWaypoint(GalraRelConfig config, String pw, String section,
                                   String label, String server,
                                   int x, int y, int z,
                                   String activation, int range) {
        // The caller gets no future back, so the outcome shows only in the log or in the cache
        // after the follow-up refresh.
        CompletableFuture.runAsync(() -> {
            try {
                URL url = new URL(config.apiUrl.replaceAll("/$", "") + "/waypoint");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // The JSON is built by hand, and escape handles only backslashes and double
                // quotes, so a label of say "hi" is sent as say \"hi\". String.valueOf turns a
                // null activation into the text null, while a null pw, section, label or server
                // throws inside escape and ends up in the catch.
                String body = String.format(
                        "{\"pw\":\"%s\",\"section\":\"%s\",\"label\":\"%s\","
                        + "\"server\":\"%s\",\"x\":%d,\"y\":%d,\"z\":%d,"
                        + "\"activation\":\"%s\",\"range\":%d}",
                        escape(pw), escape(section), escape(label), escape(server),
                        x, y, z, escape(String.valueOf(activation)), range);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }

                int status = conn.getResponseCode();
                conn.disconnect();
                if (status == 200) {
                    // This call runs on worker itself, so fetchAll only queues its task behind the
                    // current one. The refresh starts once this post finishes, and posts queued
                    // after it run after it.
                    fetchAll(config); // Refresh cache
                } else {
                    System.err.println("[WaypointManager] Add failed: HTTP " + status);
                }
            } catch (Exception e) {
                System.err.println("[WaypointManager] Add error: " + e.getMessage());
            }
        }, worker);
    }

    // ── Clear waypoints ──────────────────────────────────────────────────────

    public static void clearWaypoints(GalraRelConfig config, String pw, String section, String server) {
        // Unlike the add, this task is given no executor, so it runs on the default async pool
        // rather than on worker; the refresh it triggers still goes through worker.
        CompletableFuture.runAsync(() -> {
            try {
                // URLEncoder produces form encoding, where a space becomes '+'. Replacing '+' with
                // '%20' makes the result valid in a path, and a literal plus was already encoded
                // as %2B, so it is untouched. For example, pw 'My PW' and section 'a b' give
                // 'My%20PW/a%20b'.
                String encoded = URLEncoder.encode(pw, StandardCharsets.UTF_8).replace("+", "%20")
                        + "/" + URLEncoder.encode(section, StandardCharsets.UTF_8).replace("+", "%20");
                String url = config.apiUrl.replaceAll("/$", "") + "/waypoints/" + encoded
                        + "?server=" + URLEncoder.encode(server, StandardCharsets.UTF_8).replace("+", "%20");

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // A non-200 reply is ignored without logging and leaves the cache as it was.
                if (conn.getResponseCode() == 200) {
                    fetchAll(config); // Refresh cache
                }
            } catch (Exception e) {
                System.err.println("[WaypointManager] Clear error: " + e.getMessage());
            }
        });
    }

    // ── List waypoints in chat ───────────────────────────────────────────────

    public static void listWaypoints(GalraRelConfig config, String pw, String server,
                                     FabricClientCommandSource source) {
        // Reads the current cache once, so a refresh that lands mid-listing does not change the
        // output.
        Map<String, List<Waypoint>> sections = cache
                .getOrDefault(server, Map.of())
                .getOrDefault(pw, Map.of());

        if (sections.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(
                    "§7[GalraRel] No waypoints for §f" + pw + " §7on §f" + server));
            return;
        }

        source.sendFeedback(class_2561.method_43470(
                "§b[GalraRel] Waypoints for §f" + pw + " §b(" + server + "):"));

        // Sections come out in HashMap order, not sorted; the waypoints inside each section are
        // already in ascending order from fetchAll.
        for (var entry : sections.entrySet()) {
            source.sendFeedback(class_2561.method_43470(
                    "§7  Section: §f" + entry.getKey()));
            for (var wp : entry.getValue()) {
                source.sendFeedback(class_2561.method_43470(
                        "§7    #" + wp.order + " §f" + wp.label + " §8[" + wp.x + ", " + wp.y + ", " + wp.z + "] (id:" + wp.id + ")"));
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped. Doing it the other way round would double
     * the backslash just added for each quote, turning a"b into a\\"b instead of a\"b.
     */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
