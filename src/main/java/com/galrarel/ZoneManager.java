/*
 * Holds the named shop zones of the active PW, each a rectangle or polygon on the X-Z plane, along
 * with a step-by-step wizard for drawing a new one. A single static instance serves the active PW.
 * reloadForPw saves that instance to its own config-dir JSON file, switches the PW name and builds
 * a new instance from the new PW's file. Every edit saves the file, then pushes the full zone map
 * to the API when an API URL is set, the PW is not 'default' and the player is a manager;
 * fetchFromApi may later replace the map with the server's copy. getZoneAt answers which zone a
 * block column falls in.
 */
package com.galrarel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Manages shop zones for the current PW.
 *
 * Zone storage (per PW):
 *   - Local JSON file, synced with the API
 *   - One ZoneManager instance per active PW, reloaded on PW switch
 */
@Environment(EnvType.CLIENT)
public class ZoneManager {

    /**
     * Pretty-printed output is used for the local files, the export string and the push body
     * alike.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final FabricLoader LOADER = FabricLoader.getInstance();
    /**
     * Created lazily by get() or replaced by reloadForPw.
     */
    private static ZoneManager instance;
    /**
     * Names both the local file and the API path; 'default' stands for no PW and turns off all API
     * sync.
     */
    private static String activePwName = "default";

    /**
     * Keyed by zone name. LinkedHashMap keeps insertion order, which decides which zone getZoneAt
     * returns when zones overlap.
     */
    private Map<String, ShopZone> zones = new LinkedHashMap<>();

    // Active zone being defined (mid-drawing)
    private String pendingZoneName = null;
    /**
     * Each entry is {x, y, z}; the geometry uses only x and z, at indexes 0 and 2.
     */
    private List<int[]> pendingCorners = new ArrayList<>();

    /**
     * Lazy creation loads the active PW's file but, unlike reloadForPw, does not fetch from the
     * API.
     */
    public static ZoneManager get() {
        if (instance == null) {
            instance = new ZoneManager();
            instance.load();
        }
        return instance;
    }

    /** Called on PW switch — saves old, loads new PW's zones. */
    public static void reloadForPw(String pwName) {
        // Must save before activePwName changes, because save writes to the path derived from the
        // current name. The other order would overwrite the new PW's file with the old zones.
        if (instance != null) instance.save(); // Save old PW zones first
        // A null or blank name maps to 'default'.
        activePwName = (pwName != null && !pwName.isBlank()) ? pwName : "default";
        instance = new ZoneManager();
        instance.load();
        // Runs after load, so the local file is shown at once and the server copy replaces it
        // later if one arrives.
        instance.fetchFromApi(); // Replace local zones with API zones when available
        System.out.println("[GalraRel] Zones reloaded for PW: " + activePwName);
    }

    private static Path getZonesPath() {
        // Every character other than letters, digits, '_' and '-' becomes '_', and the result is
        // lower-cased. So 'My PW' gives galrarel_zones_my_pw.json, and names that differ only in
        // such characters or in case share one file.
        String safe = activePwName.replaceAll("[^a-zA-Z0-9_-]", "_").toLowerCase();
        return LOADER.getConfigDir().resolve("galrarel_zones_" + safe + ".json");
    }

    // ── Zone data ────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public static class ShopZone {
        public String name;
        public List<int[]> corners;
        public List<String> assignedItems;
        public int colour;

        // Per-zone player name override. null/blank = use global owner name.
        public String ownerName = null;

        public ShopZone() {
            this.corners        = new ArrayList<>();
            this.assignedItems  = new ArrayList<>();
            this.colour         = 0x8000AAFF;
        }

        public ShopZone(String name, List<int[]> corners) {
            this.name          = name;
            this.corners       = corners;
            this.assignedItems = new ArrayList<>();
            this.colour        = 0x8000AAFF;
        }

        /** Returns the effective owner name for this zone. */
        public String getEffectiveOwner(String globalOwner) {
            // A null or blank override falls back to the caller's global name.
            return (ownerName != null && !ownerName.isBlank()) ? ownerName : globalOwner;
        }

        /** True if this zone has a custom owner name set. */
        public boolean hasCustomOwner() {
            return ownerName != null && !ownerName.isBlank();
        }

        public boolean containsPoint(int x, int z) {
            // A zone with no corners never contains a point. One corner falls through to the
            // polygon test, which finds no crossing and returns false.
            if (corners == null || corners.isEmpty()) return false;

            // Two corners are read as opposite corners of an axis-aligned rectangle with inclusive
            // edges: corners (0, _, 0) and (10, _, 5) contain (10, 5) but not (11, 5).
            if (corners.size() == 2) {
                int minX = Math.min(corners.get(0)[0], corners.get(1)[0]);
                int maxX = Math.max(corners.get(0)[0], corners.get(1)[0]);
                int minZ = Math.min(corners.get(0)[2], corners.get(1)[2]);
                int maxZ = Math.max(corners.get(0)[2], corners.get(1)[2]);
                return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
            }

            // Ray-casting polygon test (XZ plane only)
            boolean inside = false;
            int n = corners.size();
            // j trails i by one and starts at the last corner, so every edge, including the
            // closing one from last to first, is tested once.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int xi = corners.get(i)[0], zi = corners.get(i)[2];
                int xj = corners.get(j)[0], zj = corners.get(j)[2];
                // An edge counts when it straddles the point's z and its crossing x lies right of
                // the point; an odd count means inside. For the square (0,0), (10,0), (10,10),
                // (0,10) and the point (5,5), only the edge at x 10 qualifies, so the result is
                // true. The straddle test runs first, so zj - zi is never zero when divided, and
                // the crossing x is computed in int arithmetic and truncated.
                if (((zi > z) != (zj > z))
                        && (x < (xj - xi) * (z - zi) / (zj - zi) + xi)) {
                    inside = !inside;
                }
            }
            return inside;
        }

        /**
         * Returns {minX, minZ, maxX, maxZ}, in that order, over all corners, or four zeros when
         * there are none.
         */
        public int[] getBounds() {
            if (corners == null || corners.isEmpty()) return new int[]{0, 0, 0, 0};
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (int[] c : corners) {
                minX = Math.min(minX, c[0]);
                maxX = Math.max(maxX, c[0]);
                minZ = Math.min(minZ, c[2]);
                maxZ = Math.max(maxZ, c[2]);
            }
            return new int[]{minX, minZ, maxX, maxZ};
        }
    }

    // ── Zone definition wizard ───────────────────────────────────────────────

    public void startZone(String name) {
        // Starting a new zone drops any corners gathered for an earlier unfinished one.
        pendingZoneName = name;
        pendingCorners = new ArrayList<>();
    }

    public void addCorner(int x, int y, int z) {
        // Corners are ignored until startZone has been called.
        if (pendingZoneName == null) return;
        pendingCorners.add(new int[]{x, y, z});
    }

    public boolean finaliseZone() {
        // At least two corners are needed: two give a rectangle, three or more a polygon.
        if (pendingZoneName == null || pendingCorners.size() < 2) return false;
        // The corner list is copied, so the zone keeps its own list after the wizard resets. An
        // existing zone of the same name is replaced but keeps its place in the map order.
        ShopZone zone = new ShopZone(pendingZoneName, new ArrayList<>(pendingCorners));
        zones.put(pendingZoneName, zone);
        save();
        pushToApi();
        System.out.println("[GalraRel] Zone '" + pendingZoneName + "' saved.");
        pendingZoneName = null;
        pendingCorners = new ArrayList<>();
        return true;
    }

    public void cancelZone() {
        pendingZoneName = null;
        pendingCorners = new ArrayList<>();
    }

    public boolean deleteZone(String name) {
        // Only a removal that found a zone is saved and pushed.
        if (zones.remove(name) != null) { save(); pushToApi(); return true; }
        return false;
    }

    public boolean renameZone(String oldName, String newName) {
        // Removing and re-putting moves the zone to the end of the map order, and a zone already
        // named newName is overwritten.
        ShopZone zone = zones.remove(oldName);
        if (zone == null) return false;
        zone.name = newName;
        zones.put(newName, zone);
        save();
        pushToApi();
        return true;
    }

    public void assignItem(String zoneName, String itemName) {
        ShopZone zone = zones.get(zoneName);
        if (zone == null) return;
        // Duplicates are skipped, and in that case nothing is saved or pushed.
        if (!zone.assignedItems.contains(itemName)) {
            zone.assignedItems.add(itemName);
            save();
            pushToApi();
        }
    }

    public void unassignItem(String zoneName, String itemName) {
        ShopZone zone = zones.get(zoneName);
        if (zone == null) return;
        // Saves and pushes even when the item was not assigned.
        zone.assignedItems.remove(itemName);
        save();
        pushToApi();
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    public Map<String, ShopZone> getZones() { return Collections.unmodifiableMap(zones); }
    public ShopZone getZone(String name) { return zones.get(name); }
    public boolean hasZone(String name) { return zones.containsKey(name); }
    public boolean isDefiningZone() { return pendingZoneName != null; }
    public String getPendingZoneName() { return pendingZoneName; }
    public int getPendingCornerCount() { return pendingCorners.size(); }

    public ShopZone getZoneAt(int x, int z) {
        // Checks zones in map order and returns the first match, or null when no zone contains the
        // point.
        for (ShopZone zone : zones.values()) {
            if (zone.containsPoint(x, z)) return zone;
        }
        return null;
    }

    // ── API sync ─────────────────────────────────────────────────────────────

    /**
     * Fetch zones from the API for the active PW.
     * Keeps the local JSON cache if the API is unreachable.
     */
    private void fetchFromApi() {
        GalraRelConfig config = GalraRelClient.config;
        // With no API URL, or on the 'default' PW, the local file is used alone.
        if (!config.hasApiUrl() || activePwName.equals("default")) return;
        // Captured so the log names the PW this request was for, even after a later switch.
        String pwName = activePwName;

        new Thread(() -> {
            try {
                String encodedPw = URLEncoder.encode(pwName, StandardCharsets.UTF_8).replace("+", "%20");
                String url = config.apiUrl.replaceAll("/$", "") + "/pw/" + encodedPw + "/zones";
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() == 200) {
                    String body;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        // Lines are joined without separators; JSON needs no line breaks between
                        // tokens.
                        body = reader.lines().reduce("", String::concat);
                    }
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A missing or null zones field, a non-200 status or an empty map all leave
                    // the local zones in place.
                    if (json.has("zones") && !json.get("zones").isJsonNull()) {
                        Type type = new TypeToken<Map<String, ShopZone>>() {}.getType();
                        Map<String, ShopZone> fetched = GSON.fromJson(json.get("zones"), type);
                        if (fetched != null && !fetched.isEmpty()) {
                            // Replaces the whole map rather than merging, so local-only zones are
                            // dropped. Handed over on the client thread, and only while this PW's
                            // instance is still the active one.
                            class_310.method_1551().execute(() -> {
                                // A reply that arrives after another PW's instance has taken over
                                // is dropped, so it cannot overwrite the new PW's zones or file.
                                if (instance != this) return;
                                this.zones = new LinkedHashMap<>(fetched);
                                save(); // persist to local cache
                                System.out.println("[GalraRel] Fetched " + zones.size()
                                    + " zone(s) from API for PW: " + pwName);
                            });
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                System.out.println("[GalraRel] Zone fetch failed: " + e.getMessage()
                    + " — using local cache.");
            }
        }, "GalraRel-ZoneFetch").start();
    }

    /**
     * Push the current zone map to the API for the active PW.
     * Only managers and admins push. Failures are logged and never
     * interrupt gameplay.
     */
    public void pushToApi() {
        GalraRelConfig config = GalraRelClient.config;
        if (!config.hasApiUrl() || activePwName.equals("default")) return;
        if (!RoleManager.isManager()) return; // Only admins / managers may push zones
        String pwName = activePwName;
        // Serialised here, on the caller's thread, so later edits cannot change the map mid-push.
        String zonesJson = GSON.toJson(zones);

        new Thread(() -> {
            try {
                String encodedPw = URLEncoder.encode(pwName, StandardCharsets.UTF_8).replace("+", "%20");
                String url = config.apiUrl.replaceAll("/$", "") + "/pw/" + encodedPw + "/zones";

                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // Authenticate with the right key for the player's role
                if (RoleManager.isAdmin()) {
                    // Admins send the admin key; everyone else who passed the manager check sends
                    // their own key from RoleManager.
                    conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                } else {
                    conn.setRequestProperty("X-Manager-Key", RoleManager.getApiKey());
                }

                JsonObject body = new JsonObject();
                // The serialised map is parsed back into a tree and wrapped as {"zones": {...}},
                // the same field fetchFromApi reads.
                body.add("zones", JsonParser.parseString(zonesJson));

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                int status = conn.getResponseCode();
                conn.disconnect();
                // The status is only logged; a failed push leaves the local zones and file
                // unchanged and is not retried.
                System.out.println("[GalraRel] Zone push " + (status == 200 ? "OK" : "failed: HTTP " + status));
            } catch (Exception e) {
                // Only log push failures — never block the player
                System.out.println("[GalraRel] Zone push failed: " + e.getMessage());
            }
        }, "GalraRel-ZonePush").start();
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    public String exportToJson() { return GSON.toJson(zones); }

    /**
     * Merges into the current map rather than replacing it: imported names overwrite zones of the
     * same name, and others stay. Returns the number of zones in the input, 0 when parsing yields
     * null, and -1 on a parse error, in which case nothing is changed.
     */
    public int importFromJson(String json) {
        try {
            Type type = new TypeToken<Map<String, ShopZone>>(){}.getType();
            Map<String, ShopZone> imported = GSON.fromJson(json, type);
            if (imported == null) return 0;
            zones.putAll(imported);
            save();
            pushToApi();
            return imported.size();
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to import zones: " + e.getMessage());
            return -1;
        }
    }

    public void save() {
        // Rewrites the whole file for the active PW each time; errors are logged, and the
        // in-memory zones stay as they are.
        try (Writer writer = new FileWriter(getZonesPath().toFile())) {
            GSON.toJson(zones, writer);
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to save zones: " + e.getMessage());
        }
    }

    public void load() {
        File file = getZonesPath().toFile();
        // A missing file leaves the current map, which is empty on a fresh instance.
        if (!file.exists()) return;
        try (Reader reader = new FileReader(file)) {
            Type type = new TypeToken<Map<String, ShopZone>>(){}.getType();
            Map<String, ShopZone> loaded = GSON.fromJson(reader, type);
            // A file that parses to null keeps the existing map; otherwise the map is replaced by
            // a copy in the file's order.
            if (loaded != null) this.zones = new LinkedHashMap<>(loaded);
            System.out.println("[GalraRel] Loaded " + zones.size() + " zone(s) from cache.");
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to load zones: " + e.getMessage());
        }
    }
}
