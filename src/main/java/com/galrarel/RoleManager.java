/*
 * Holds the client's role state in static fields and fills it from an HTTP role endpoint.
 * fetchRole runs a GET off the calling thread and parses the JSON into a primary role and PW, a
 * PW-to-role map, an API key and a permission list. It then picks an active PW, has ZoneManager
 * reload for it and asks ThemeManager for that PW's theme. The query methods (isManager, can and
 * the canX wrappers) only read these fields, while setRole and setPermissions send changes back
 * with an admin or manager key. impersonate swaps in a chosen role and saves the real one until
 * stopImpersonating restores it, and reset clears most fields but leaves pwRoles and activePw.
 */
package com.galrarel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Stores the current player's role and allowed permissions.
 * Fetches role from the API.
 */
@Environment(EnvType.CLIENT)
public class RoleManager {

    @Environment(EnvType.CLIENT)
    public enum Role {
        ADMIN, MANAGER, RESTOCKER, NONE;

        /**
         * Matching ignores case, so "Admin" and "ADMIN" both give ADMIN; null and any unknown
         * string give NONE rather than throwing.
         */
        public static Role from(String s) {
            if (s == null) return NONE;
            return switch (s.toLowerCase(Locale.ROOT)) {
                case "admin"     -> ADMIN;
                case "manager"   -> MANAGER;
                case "restocker" -> RESTOCKER;
                default          -> NONE;
            };
        }
    }

    private static Role currentRole = Role.NONE;
    /**
     * Volatile and only ever replaced whole, so a reader on another thread sees either the old map
     * or the new one. LinkedHashMap keeps insertion order, which decides which PW counts as first.
     */
    private static volatile Map<String, Role> pwRoles = new LinkedHashMap<>();
    /**
     * activePw is the PW chosen on the client; currentPw is the primary PW the server reported.
     */
    private static String activePw = null;
    private static String currentPw = null;
    /**
     * Only consulted by can() when the role is RESTOCKER.
     */
    private static List<String> permissions = List.of();
    private static String apiKey = null;
    /**
     * Set when fetchRole finishes, whether it succeeded or failed.
     */
    private static boolean loaded = false;

    // Getters
    public static Role getRole() { return currentRole; }
    /**
     * Fallback order: chosen PW, then the server's primary PW, then the first key of pwRoles, else
     * null.
     */
    public static String getPw() {
        if (activePw != null) return activePw;
        if (currentPw != null) return currentPw;
        if (!pwRoles.isEmpty()) return pwRoles.keySet().iterator().next();
        return null;
    }
    public static String getActivePw() { return activePw; }
    public static Map<String, Role> getPwRoles() { return Collections.unmodifiableMap(pwRoles); }
    public static void setActivePw(String pw) {
        activePw = pw;
        // ZoneManager reloads for pw even when it is null or not in pwRoles; an unknown pw leaves
        // currentRole unchanged.
        ZoneManager.reloadForPw(pw);
        // Update currentRole to match the selected PW's role
        if (pw != null && pwRoles.containsKey(pw)) {
            currentRole = pwRoles.get(pw);
        }
        System.out.println("[GalraRel] Active PW set to: " + pw + " (role: " + currentRole + ")");
    }
    public static String getApiKey() { return apiKey; }
    public static boolean isLoaded() { return loaded; }
    public static boolean isAdmin() { return currentRole == Role.ADMIN; }
    /**
     * Also true when any PW in the map grants manager or admin, even if it is not the active one.
     * For example, a restocker active on PW "a" who manages PW "b" passes.
     */
    public static boolean isManager() {
        if (currentRole == Role.ADMIN || currentRole == Role.MANAGER) return true;
        // Check if manager of any PW
        return pwRoles.values().stream().anyMatch(r -> r == Role.MANAGER || r == Role.ADMIN);
    }
    /**
     * Same pattern as isManager: any PW granting RESTOCKER is enough.
     */
    public static boolean isRestocker() {
        if (currentRole == Role.RESTOCKER) return true;
        return pwRoles.values().stream().anyMatch(r -> r == Role.RESTOCKER);
    }

    /** Is the player a manager for the currently active PW? */
    public static boolean isManagerOfActivePw() {
        if (currentRole == Role.ADMIN) return true;
        // With no active PW, only the primary role decides.
        if (activePw == null) return currentRole == Role.MANAGER;
        // A PW missing from the map gives null, which fails both comparisons.
        Role r = pwRoles.get(activePw);
        return r == Role.MANAGER || r == Role.ADMIN;
    }
    /** Is the player a restocker for the active PW? */
    public static boolean isRestockerOfActivePw() {
        // Unlike isManagerOfActivePw, an ADMIN role does not count here.
        if (activePw == null) return currentRole == Role.RESTOCKER;
        return pwRoles.get(activePw) == Role.RESTOCKER;
    }

    /** Whether the player can perform a given action. Admins/managers always true. */
    public static boolean can(String permission) {
        // Looks only at currentRole, not pwRoles; NONE always yields false.
        if (currentRole == Role.ADMIN || currentRole == Role.MANAGER) return true;
        if (currentRole == Role.RESTOCKER) return permissions.contains(permission);
        return false;
    }

    /**
     * For a restocker, the string must appear exactly in the server's permission list, so "scan"
     * does not imply "scan_zone".
     */
    public static boolean canScan()         { return can("scan"); }
    public static boolean canScanZone()     { return can("scan_zone"); }
    public static boolean canCreateZone()   { return can("create_zone"); }
    public static boolean canRenameZone()   { return can("rename_zone"); }
    public static boolean canDeleteZone()   { return can("delete_zone"); }
    public static boolean canSetThreshold() { return can("set_threshold"); }
    public static boolean canSetOwner()     { return can("set_owner"); }

    /**
     * Fetch the role for this player from the API.
     * Runs async so it doesn't block the client thread.
     */
    public static CompletableFuture<Void> fetchRole(String uuid, GalraRelConfig config) {
        // With no API URL, the role is settled at once as NONE and an already completed future is
        // returned, so callers can chain on it either way.
        if (config.apiUrl == null || config.apiUrl.isBlank()) {
            // No API configured - default locked behaviour
            loaded = true;
            currentRole = Role.NONE;
            return CompletableFuture.completedFuture(null);
        }
        // No executor is passed, so this runs on the common ForkJoinPool.
        return CompletableFuture.runAsync(() -> {
            try {
                // Dropping one trailing slash lets a base URL given with or without "/" produce
                // the same path.
                String url = config.apiUrl.replaceAll("/$", "") + "/role/" + uuid;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "GalraRel-Mod/1.0");
                conn.setConnectTimeout(5_000);
                conn.setReadTimeout(5_000);

                // A non-200 status sets only currentRole to NONE; pwRoles, currentPw, apiKey and
                // permissions keep their earlier values.
                int status = conn.getResponseCode();
                if (status == 200) {
                    String body = readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A missing "role" key makes get return null and getAsString throw; the catch
                    // below turns that into NONE.
                    currentRole = Role.from(json.get("role").getAsString());
                    currentPw = json.has("pw") && !json.get("pw").isJsonNull()
                            ? json.get("pw").getAsString() : null;
                    // Built anew on every successful fetch so PWs from an earlier response do not
                    // survive, and put in place whole so no reader sees it half filled.
                    Map<String, Role> roles = new LinkedHashMap<>();
                    // The primary PW goes in first so it becomes the map's first key, but it is
                    // left out when its role is NONE.
                    if (currentPw != null && currentRole != Role.NONE) {
                        roles.put(currentPw, currentRole);
                    }
                    // Multi-PW support: additional_roles array
                    if (json.has("additional_roles") && json.get("additional_roles").isJsonArray()) {
                        for (JsonElement el : json.getAsJsonArray("additional_roles")) {
                            if (el.isJsonObject()) {
                                JsonObject ar = el.getAsJsonObject();
                                String arPw = ar.has("pw") && !ar.get("pw").isJsonNull()
                                        ? ar.get("pw").getAsString() : null;
                                String arRole = ar.has("role") && !ar.get("role").isJsonNull()
                                        ? ar.get("role").getAsString() : null;
                                if (arPw != null && arRole != null) {
                                    // A later entry with the same PW overwrites an earlier one,
                                    // including the primary entry; an unrecognised role string is
                                    // stored as NONE.
                                    roles.put(arPw, Role.from(arRole));
                                }
                            }
                        }
                    }
                    pwRoles = roles;
                    System.out.println("[GalraRel] PW roles: " + pwRoles);
                    // Auto-set active PW if not set
                    if (activePw == null && !pwRoles.isEmpty()) {
                        activePw = pwRoles.keySet().iterator().next();
                        ZoneManager.reloadForPw(activePw);
                    } else if (activePw == null && currentPw != null) {
                        activePw = currentPw;
                        ZoneManager.reloadForPw(activePw);
                    }
                    // Absent or null leaves apiKey null, and setPermissions then refuses for a
                    // non-admin manager.
                    apiKey = (json.has("api_key") && !json.get("api_key").isJsonNull())
                            ? json.get("api_key").getAsString() : null;
                    if (json.has("permissions") && json.get("permissions").isJsonArray()) {
                        // Gson turns the JSON array into a List<String>.
                        permissions = new Gson()
                                .fromJson(json.get("permissions"),
                                        new TypeToken<List<String>>(){}.getType());
                    } else {
                        permissions = List.of();
                    }
                    System.out.println("[GalraRel] Role loaded: " + currentRole
                            + (currentPw != null ? " | PW: " + currentPw : "")
                            + " | Permissions: " + permissions);
                    // Fetch theme for the player's PW (prefer activePw)
                    String effectivePw = activePw != null ? activePw : currentPw;
                    // Prefers activePw, then currentPw, then the first map key, so the theme
                    // follows the selected PW.
                    if (effectivePw == null && !pwRoles.isEmpty()) effectivePw = pwRoles.keySet().iterator().next();
                    if (effectivePw != null) {
                        ThemeManager.fetchThemeForPw(effectivePw, config);
                    }
                } else {
                    System.err.println("[GalraRel] Role API returned HTTP " + status + " \u2014 defaulting to NONE");
                    currentRole = Role.NONE;
                }
            } catch (Exception e) {
                System.err.println("[GalraRel] Failed to fetch role: " + e.getMessage() + " \u2014 defaulting to NONE");
                currentRole = Role.NONE;
            } finally {
                // Runs on success, HTTP error and exception alike, so isLoaded never stays false
                // after a fetch.
                loaded = true;
            }
        });
    }

    /** Set another player's role via API. Admin only. */
    public static boolean setRole(String uuid, String username, String role, String pw, GalraRelConfig config) {
        // Needs both a local ADMIN role and a non-blank admin key. It sends a blocking POST and
        // returns true only on HTTP 200.
        if (!isAdmin() || config.adminApiKey == null || config.adminApiKey.isBlank()) return false;
        try {
            String url = config.apiUrl.replaceAll("/$", "") + "/role";
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
            conn.setRequestProperty("User-Agent", "GalraRel-Mod/1.0");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5_000);
            conn.setReadTimeout(5_000);

            JsonObject body = new JsonObject();
            body.addProperty("uuid", uuid);
            body.addProperty("username", username);
            body.addProperty("role", role);
            // The pw field is left out of the body when pw is null.
            if (pw != null) body.addProperty("pw", pw);

            // The body must be written and the stream closed before getResponseCode, which sends
            // the request and reads the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to set role: " + e.getMessage());
            return false;
        }
    }

    /** Set permissions for a restocker. Manager+ only. */
    public static boolean setPermissions(String uuid, List<String> perms, GalraRelConfig config) {
        // isManager passes a manager of any PW, not only the active one.
        if (!isManager()) return false;
        // Admins use the configured admin key under X-Admin-Key; managers use the apiKey from
        // fetchRole under X-Manager-Key.
        String key = isAdmin() ? config.adminApiKey : apiKey;
        if (key == null || key.isBlank()) return false;
        try {
            String url = config.apiUrl.replaceAll("/$", "") + "/restocker/" + uuid + "/permissions";
            JsonObject body = new JsonObject();
            body.add("permissions", new Gson().toJsonTree(perms));

            // HttpURLConnection refuses PATCH, so this one goes through java.net.http.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(body.toString()))
                    .header("Content-Type", "application/json")
                    .header(isAdmin() ? "X-Admin-Key" : "X-Manager-Key", key)
                    .header("User-Agent", "GalraRel-Mod/1.0")
                    .timeout(Duration.ofSeconds(5)).build();
            // Builds a fresh HTTP/1.1 client for each call and blocks until the reply arrives. The
            // body is discarded and only status 200 counts as success.
            return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(5)).build()
                    .send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception e) {
            System.err.println("[GalraRel] Failed to set permissions: " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Impersonation — admin-only role spoofing
    // ------------------------------------------------------------------
    private static Role realRole = null;
    /**
     * realRole, realPw and realPerms hold the state saved by impersonate; realRole is null when
     * not impersonating.
     */
    private static String realPw = null;
    private static List<String> realPerms = null;
    private static boolean impersonating = false;

    public static boolean isImpersonating() { return impersonating; }
    public static Role getRealRole() { return realRole; }

    public static void impersonate(Role role, String pw, List<String> perms) {
        // realRole is null before the first impersonation, so the first call passes this check.
        // Later calls return early when the saved role is not ADMIN.
        if (realRole != null && realRole != Role.ADMIN) return; // saved real role must be admin
        // The real state is saved only on the first call, so switching between impersonated roles
        // never overwrites it with impersonated values.
        if (!impersonating) {
            realRole = currentRole;
            realPw = currentPw;
            realPerms = permissions;
        }
        currentRole = role;
        currentPw = pw;
        activePw = pw;
        // Without an explicit list, the impersonated role gets only the two scan permissions.
        permissions = perms != null ? perms : List.of("scan", "scan_zone");
        impersonating = true;
        ZoneManager.reloadForPw(pw);
        System.out.println("[GalraRel] Impersonating: " + role + " | PW: " + pw);
    }

    public static void stopImpersonating() {
        if (!impersonating) return;
        // activePw is reset to the saved primary PW, not to any PW chosen before impersonating;
        // pwRoles was never touched.
        currentRole = realRole;
        currentPw = realPw;
        activePw = realPw;
        permissions = realPerms != null ? realPerms : List.of();
        realRole = null;
        realPw = null;
        realPerms = null;
        impersonating = false;
        ZoneManager.reloadForPw(activePw);
        System.out.println("[GalraRel] Stopped impersonating \u2014 restored admin role.");
    }

    /** Reset role state. */
    public static void reset() {
        // pwRoles and activePw are left as they are. The next successful fetchRole replaces pwRoles.
        currentRole = Role.NONE;
        // loaded becomes false, so isLoaded reports pending until the next fetchRole completes.
        currentPw = null;
        permissions = List.of();
        apiKey = null;
        loaded = false;
        realRole = null;
        realPw = null;
        realPerms = null;
        impersonating = false;
    }

    static String readStream(InputStream is) throws IOException {
        // readLine drops line breaks, so lines are joined without them, which JSON parsing
        // tolerates; the stream is closed on return.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }
}
