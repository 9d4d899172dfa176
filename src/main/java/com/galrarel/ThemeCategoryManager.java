/*
 * Reads and changes theme categories and their styles through the HTTP API. fetchAll and
 * fetchForPw run a GET on the common pool via CompletableFuture.supplyAsync and turn the returned
 * JSON object into a map of categories. The create, update, delete and assign methods go through
 * send, which blocks and returns true only for HTTP 200. Both paths build their connection with
 * open, which joins the configured API URL with a path whose ids have been percent-encoded by
 * encode. Category creation and deletion always use the admin key; the other calls pick their
 * header and key through header and key.
 */
package com.galrarel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Theme categories: named groups of styles assigned to PWs.
 * Fetches, creates and edits them through the API.
 */
@Environment(EnvType.CLIENT)
public class ThemeCategoryManager {

    /**
     * A single Gson instance serves both parsing in the async fetch and serialising request
     * bodies. Gson is thread-safe, so sharing it is fine.
     */
    private static final Gson GSON = new Gson();

    /**
     * Gson fills these public fields by matching the JSON names, which is why assigned_pws uses
     * snake_case. A JSON null overrides the empty-list defaults, which fetch then repairs.
     */
    @Environment(EnvType.CLIENT)
    public static class Category {
        public String id;
        public String name;
        public List<String> assigned_pws = new ArrayList<>();
        public List<Style> styles = new ArrayList<>();
    }

    /**
     * theme is deserialised straight into ThemeManager.Theme, and updateStyle and addStyle
     * serialise it back the same way.
     */
    @Environment(EnvType.CLIENT)
    public static class Style {
        public String id;
        public String name;
        public ThemeManager.Theme theme;
        public List<String> locked_to = new ArrayList<>();
    }

    // ── Fetch ────────────────────────────────────────────────────────────────

    /** All categories (admin key), keyed by id in the server's order. */
    public static CompletableFuture<Map<String, Category>> fetchAll(GalraRelConfig config) {
        // Always sends the admin key, whatever the current role is.
        return fetch("/theme-categories", "X-Admin-Key", config.adminApiKey, config);
    }

    /** The categories assigned to one PW, keyed by id in the server's order. */
    public static CompletableFuture<Map<String, Category>> fetchForPw(String pw, GalraRelConfig config) {
        // The pw goes into the path through encode, so "My PW" becomes My%20PW.
        return fetch("/pw/" + encode(pw) + "/theme-categories", header(), key(config), config);
    }

    /**
     * Always completes normally; a failed request gives an empty map.
     */
    private static CompletableFuture<Map<String, Category>> fetch(String path, String header, String key,
                                                                 GalraRelConfig config) {
        return CompletableFuture.supplyAsync(() -> {
            // Without an API URL the future completes at once with an empty map, and no connection
            // is made.
            if (!config.hasApiUrl()) return new LinkedHashMap<>();
            try {
                // Unlike send, no key check is made here: a missing key just means open adds no
                // auth header, and the server's status decides the result.
                HttpURLConnection conn = open("GET", path, header, key, config);
                int status = conn.getResponseCode();
                if (status != 200) {
                    System.err.println("[GalraRel] Theme categories API returned HTTP " + status);
                    return new LinkedHashMap<>();
                }
                // The body must be a JSON object keyed by category id. An array or malformed text
                // throws, which the catch below turns into an empty map.
                JsonObject json = JsonParser.parseString(RoleManager.readStream(conn.getInputStream())).getAsJsonObject();
                Map<String, Category> result = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    Category cat = GSON.fromJson(e.getValue(), Category.class);
                    // The map key fills a missing id. For {"cat1":{"name":"Winter"}} the category
                    // gets the id cat1.
                    if (cat.id == null) cat.id = e.getKey();
                    // The screens copy and stream these lists unchecked, so a JSON null becomes empty.
                    if (cat.assigned_pws == null) cat.assigned_pws = new ArrayList<>();
                    if (cat.styles == null) cat.styles = new ArrayList<>();
                    for (Style s : cat.styles)
                        if (s.locked_to == null) s.locked_to = new ArrayList<>();
                    // The entry is stored under the JSON key, even if the body carried a different
                    // id, and LinkedHashMap keeps the server's order.
                    result.put(e.getKey(), cat);
                }
                return result;
            } catch (Exception e) {
                System.err.println("[GalraRel] Failed to fetch theme categories: " + e.getMessage());
                return new LinkedHashMap<>();
            }
        });
    }

    // ── Categories (admin) ───────────────────────────────────────────────────

    public static boolean createCategory(String name, List<String> assignedPws, GalraRelConfig config) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.add("assigned_pws", GSON.toJsonTree(assignedPws));
        // Only the admin key can create categories, whatever RoleManager reports.
        return send("POST", "/theme-categories", body, "X-Admin-Key", config.adminApiKey, config);
    }

    public static boolean deleteCategory(String catId, GalraRelConfig config) {
        return send("DELETE", "/theme-categories/" + encode(catId), null,
                "X-Admin-Key", config.adminApiKey, config);
    }

    // ── Styles (admin|manager) ───────────────────────────────────────────────

    public static boolean addStyle(String catId, String name, ThemeManager.Theme theme,
                                   List<String> lockedTo, GalraRelConfig config) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // The whole theme object is serialised, so every Theme field is sent, not only the changed
        // ones.
        body.add("theme", GSON.toJsonTree(theme));
        body.add("locked_to", GSON.toJsonTree(lockedTo));
        return send("POST", "/theme-categories/" + encode(catId) + "/styles", body,
                header(), key(config), config);
    }

    /**
     * A null lockedTo leaves locked_to out of the body, so the server keeps the current locks.
     */
    public static boolean updateStyle(String catId, String styleId, String name, ThemeManager.Theme theme,
                                      List<String> lockedTo, GalraRelConfig config) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.add("theme", GSON.toJsonTree(theme));
        if (lockedTo != null) body.add("locked_to", GSON.toJsonTree(lockedTo));
        return send("PUT", "/theme-categories/" + encode(catId) + "/styles/" + encode(styleId), body,
                header(), key(config), config);
    }

    public static boolean deleteStyle(String catId, String styleId, GalraRelConfig config) {
        return send("DELETE", "/theme-categories/" + encode(catId) + "/styles/" + encode(styleId), null,
                header(), key(config), config);
    }

    /**
     * Sets the category in use for the PW. addProperty turns a null catId into a JSON null.
     */
    public static boolean setActiveCategory(String pw, String catId, GalraRelConfig config) {
        JsonObject body = new JsonObject();
        body.addProperty("category_id", catId);
        return send("POST", "/pw/" + encode(pw) + "/theme-category", body, header(), key(config), config);
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    /**
     * Blocks the calling thread. No request is made without an API URL or a key; only HTTP 200
     * counts as success.
     */
    private static boolean send(String method, String path, JsonObject body, String header, String key,
                                GalraRelConfig config) {
        // Returns false without a request when the URL or key is missing, so callers cannot tell
        // this apart from a server refusal.
        if (!config.hasApiUrl() || key == null || key.isBlank()) return false;
        try {
            HttpURLConnection conn = open(method, path, header, key, config);
            // Only requests with a body get Content-Type and output; the DELETE calls pass null
            // and send none.
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // Writing the body before getResponseCode is required: the connection sends the
                // request when the response is first read.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status != 200)
                System.err.println("[GalraRel] Theme category " + method + " " + path + " returned HTTP " + status);
            return status == 200;
        } catch (Exception e) {
            System.err.println("[GalraRel] Theme category request failed: " + e.getMessage());
            return false;
        }
    }

    private static HttpURLConnection open(String method, String path, String header, String key,
                                          GalraRelConfig config) throws IOException {
        // Only one trailing slash is removed, so an apiUrl ending in "/api/" joined with "/pws"
        // gives ".../api/pws".
        String url = config.apiUrl.replaceAll("/$", "") + path;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("User-Agent", "GalraRel-Mod/1.0");
        // With a blank key, no auth header is sent at all rather than an empty one.
        if (key != null && !key.isBlank()) conn.setRequestProperty(header, key);
        // Each of connect and read is capped at 5 seconds, so a stalled server fails a call within
        // about 10 seconds.
        conn.setConnectTimeout(5_000);
        conn.setReadTimeout(5_000);
        return conn;
    }

    /** Admins send the admin key, others the key from RoleManager, as ThemeManager.pushThemeToPw. */
    private static String header() {
        return RoleManager.isAdmin() ? "X-Admin-Key" : "X-Manager-Key";
    }

    private static String key(GalraRelConfig config) {
        // This must stay paired with header(): admins send adminApiKey under X-Admin-Key, and
        // everyone else sends RoleManager's key under X-Manager-Key.
        return RoleManager.isAdmin() ? config.adminApiKey : RoleManager.getApiKey();
    }

    private static String encode(String s) {
        // URLEncoder produces form encoding, where a space becomes '+', and a path does not decode
        // that. The replace turns "A B" into A%20B. A literal '+' is already %2B, so it is
        // unaffected.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
