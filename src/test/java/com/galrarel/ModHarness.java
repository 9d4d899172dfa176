package com.galrarel;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import stubapi.ApiServer;
import stubhost.ConsoleHost;

/**
 * Starts the API stand-in and the mod in the console host (through fabric.mod.json), once per test JVM:
 * surefire runs every test class in a fork of its own.
 */
final class ModHarness {
    static final String ADMIN = "a0a0a0a0-0000-4000-8000-000000000001 AdminAda";
    static final String MANAGER = "b0b0b0b0-0000-4000-8000-000000000002 ManagerMax";
    static final String RESTOCKER = "c0c0c0c0-0000-4000-8000-000000000003 RestockerRae";
    static final String ADMIN_KEY = "admin-key";

    static ApiServer api;
    static ConsoleHost host;
    static Path configDir;

    private ModHarness() {}

    static ConsoleHost start() throws Exception {
        return start("");
    }

    /** extraConfig: JSON members added to the config file the mod loads, e.g. "\"watchedOwner\":\"Bob\"". */
    static synchronized ConsoleHost start(String extraConfig) throws Exception {
        if (host != null) return host;
        api = ApiServer.start(0, ADMIN_KEY);
        String base = api.baseUrl();
        configDir = Files.createTempDirectory("galrarel-config");
        Files.writeString(configDir.resolve("galrarel.json"), "{\"apiUrl\":\"" + base + "\",\"adminApiKey\":\"" + ADMIN_KEY
                + "\",\"webhookUrl\":\"" + base + "/webhook/alerts\",\"githubToken\":\"token\",\"setupComplete\":true"
                + (extraConfig.isEmpty() ? "" : "," + extraConfig) + "}");
        System.setProperty("fabric.configDir", configDir.toString());
        System.setProperty("galrarel.githubApi", base);
        System.setProperty("galrarel.modrinthApi", base);
        System.setProperty("galrarel.mojangApi", base);
        host = ConsoleHost.start();
        return host;
    }

    static void run(String... lines) {
        for (String line : lines) host.run(line);
    }

    static List<String> output() {
        return host.output();
    }

    /** Runs the host's queued tasks until some output line contains the text; fails after 10 s. */
    static String await(String text) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String line : host.output()) if (line.contains(text)) return line;
            host.run("wait 50");
        }
        throw new AssertionError("No output containing \"" + text + "\" in " + host.output());
    }

    /** Runs the host's queued tasks until the condition holds; fails after 10 s. */
    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return;
            host.run("wait 50");
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** One text the open screen draws, with its top-left corner. */
    record Drawn(String text, int x, int y) {}

    /** Closes whatever screen is open (as the game does when setScreen(null) is called). */
    static void closeScreen() {
        class_310.method_1551().method_1507(null);
    }

    static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    /** Every text the open screen draws in one frame, in drawing order (later ones lie on top). */
    static List<Drawn> drawn() {
        List<Drawn> out = new ArrayList<>();
        class_332 ctx = new class_332(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB)) {
            @Override
            public int method_27535(class_327 tr, class_2561 text, int x, int y, int argb) {
                out.add(new Drawn(class_327.strip(text.getString()), x, y));
                return super.method_27535(tr, text, x, y, argb);
            }
        };
        class_437 screen = screen();
        try {
            if (screen != null) screen.method_25394(ctx, 0, 0, 1.0f);
        } catch (java.util.ConcurrentModificationException e) {
            return drawn(); // a list was being refilled by the screen's background load: draw again
        }
        return out;
    }

    static String screenText() {
        StringBuilder sb = new StringBuilder();
        for (Drawn d : drawn()) sb.append(d.text()).append('\n');
        return sb.toString();
    }

    /** Runs the host's queued tasks until the open screen draws the text; fails after 10 s. */
    static void awaitText(String text) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            if (screenText().contains(text)) return;
            host.run("wait 50");
        }
        throw new AssertionError("Timed out waiting for screen text \"" + text + "\" in:\n" + screenText());
    }

    /** Runs the host's queued tasks until the open screen draws exactly this text (e.g. a list row); fails after 10 s. */
    static void awaitDrawn(String text) {
        await(() -> drawn().stream().anyMatch(d -> d.text().equals(text)), "drawn text \"" + text + "\"");
    }

    /** Left-clicks near the start of the first drawn text containing the text. */
    static void clickText(String text) {
        clickText(text, 0, 0);
    }

    /** Clicks with the button on the index-th drawn text containing the text (-1: the last one, drawn on top). */
    static void clickText(String text, int index, int button) {
        List<Drawn> hits = new ArrayList<>();
        for (Drawn d : drawn()) if (d.text().contains(text)) hits.add(d);
        if (hits.isEmpty() || index >= hits.size()) throw new AssertionError("No drawn text \"" + text + "\" in:\n" + screenText());
        Drawn d = hits.get(index < 0 ? hits.size() + index : index);
        host.run("click " + (d.x() + d.text().indexOf(text) * 6 + 3) + " " + (d.y() + 4) + " " + button);
    }

    /** The labels of the open screen's visible buttons. */
    static List<String> buttonLabels() {
        List<String> out = new ArrayList<>();
        for (Object w : screen().method_25396())
            if (w instanceof net.minecraft.class_4185 b && b.field_22764) out.add(class_327.strip(b.method_25369().getString()));
        return out;
    }

    /** A request to the API stand-in with the admin key and any extra headers (name, value, …); returns the answer's code and body. */
    static String http(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(api.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("X-Admin-Key", ADMIN_KEY);
        for (int i = 0; i < headers.length; i += 2) req.header(headers[i], headers[i + 1]);
        HttpResponse<String> resp = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
        return resp.statusCode() + " " + resp.body();
    }

    /** The shop the API stand-in holds with that x (GET /shops when confirmed, else /shops/unconfirmed), or null. */
    static com.google.gson.JsonObject shopAt(boolean confirmed, int x) {
        try {
            String resp = http("GET", confirmed ? "/shops" : "/shops/unconfirmed", null);
            com.google.gson.JsonObject all = com.google.gson.JsonParser.parseString(resp.substring(4)).getAsJsonObject();
            for (String id : all.keySet())
                if (all.getAsJsonObject(id).get("x").getAsInt() == x) return all.getAsJsonObject(id);
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
