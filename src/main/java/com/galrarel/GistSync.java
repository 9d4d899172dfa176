/*
 * Uploads a zones JSON string to a new private GitHub Gist and downloads it back by gist ID
 * through the GitHub REST gists endpoint. Both calls use openConnection for headers, an optional
 * bearer token and 10 s timeouts, and readResponse to read bodies. Every failure is logged and
 * reported to the caller as null rather than thrown.
 */
package com.galrarel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Exports and imports galrarel_zones.json to/from a private GitHub Gist.
 */
@Environment(EnvType.CLIENT)
public class GistSync {

    /**
     * The base URL can be overridden with the galrarel.githubApi system property, and defaults to
     * the public API.
     */
    private static final String API_BASE  = System.getProperty("galrarel.githubApi", "https://api.github.com") + "/gists";
    /**
     * The one file name used both when creating a gist and when looking it up on import.
     */
    private static final String FILENAME  = "galrarel_zones.json";
    private static final Gson GSON        = new Gson();

    // ── Export ─────────────────────────────────────────────────────────────────

    /**
     * Create a new private gist with the current zones JSON content.
     * Returns the gist ID on success, null on failure.
     */
    public static String exportZones(String githubToken, String zonesJson) {
        try {
            // The request body holds a description, public=false and a files map with one entry
            // keyed by FILENAME whose content is the zones JSON.
            JsonObject file = new JsonObject();
            file.addProperty("content", zonesJson);

            JsonObject files = new JsonObject();
            files.add(FILENAME, file);

            JsonObject payload = new JsonObject();
            payload.addProperty("description", "GalraRel zone preset");
            payload.addProperty("public", false);
            payload.add("files", files);

            String body = GSON.toJson(payload);

            HttpURLConnection conn = openConnection(API_BASE, "POST", githubToken);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int status = conn.getResponseCode();
            // Only 201 Created counts as success; the new gist's id is read from the response
            // body.
            if (status == 201) {
                String response = readResponse(conn.getInputStream());
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                String gistId = json.get("id").getAsString();
                System.out.println("[GalraRel] Zones exported. Gist ID: " + gistId);
                return gistId;
            } else {
                System.err.println("[GalraRel] Gist export failed. HTTP " + status);
                // readResponse turns a null error stream into an empty string, so this log line
                // itself does not throw.
                System.err.println("[GalraRel] Response: " + readResponse(conn.getErrorStream()));
            }
        } catch (Exception e) {
            System.err.println("[GalraRel] Gist export error: " + e.getMessage());
        }
        return null;
    }

    // ── Import ─────────────────────────────────────────────────────────────────

    /**
     * Fetch zones JSON from an existing gist by its ID.
     * Returns the raw JSON string on success, null on failure.
     */
    public static String importZones(String githubToken, String gistId) {
        try {
            // Trimming lets an ID pasted with surrounding spaces still resolve.
            String url = API_BASE + "/" + gistId.trim();
            HttpURLConnection conn = openConnection(url, "GET", githubToken);

            int status = conn.getResponseCode();
            if (status == 200) {
                String response = readResponse(conn.getInputStream());
                JsonObject json = JsonParser.parseString(response).getAsJsonObject();
                JsonObject files = json.getAsJsonObject("files");
                // A gist without the expected file is logged and yields null, as does any non-200
                // status.
                if (files != null && files.has(FILENAME)) {
                    String zonesJson = files.getAsJsonObject(FILENAME)
                            .get("content").getAsString();
                    System.out.println("[GalraRel] Zones downloaded from Gist " + gistId);
                    return zonesJson;
                } else {
                    System.err.println("[GalraRel] Gist does not contain " + FILENAME);
                }
            } else if (status == 404) {
                System.err.println("[GalraRel] Gist not found: " + gistId);
            } else {
                System.err.println("[GalraRel] Gist import failed. HTTP " + status);
            }
        } catch (Exception e) {
            System.err.println("[GalraRel] Gist import error: " + e.getMessage());
        }
        return null;
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static HttpURLConnection openConnection(String urlStr, String method, String token)
            throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
        conn.setRequestProperty("User-Agent", "GalraRel-Mod");
        // The token is optional; without it, no Authorization header is sent.
        if (token != null && !token.isBlank())
            conn.setRequestProperty("Authorization", "Bearer " + token);
        // Output is enabled only for methods that carry a body, so GET requests send none.
        if ("POST".equals(method) || "PATCH".equals(method))
            conn.setDoOutput(true);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        return conn;
    }

    private static String readResponse(InputStream is) throws IOException {
        if (is == null) return "";  // no stream available
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Lines are appended without separators; for JSON responses this removes only
            // formatting newlines.
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }
}
