package com.galrarel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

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
}
