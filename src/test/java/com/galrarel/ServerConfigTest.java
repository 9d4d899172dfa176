package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerConfigTest {

    static Path cache;

    @BeforeAll
    static void start() throws Exception {
        // The API stand-in's /mod_config carries a server-set refusal text
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, Files.readString(Path.of("stubs/api/seed.json")).replace("\"mod_config\": {",
                "\"mod_config\": {\"msgNoPermissionScan\": \"§cScanning is for staff only\", "));
        System.setProperty("api.seed", seed.toString());
        ModHarness.start();
        // ServerConfig reads its cache when the class loads, which is at its first use (the map below)
        cache = ModHarness.configDir.resolve("galrarel_server_config.json");
        Files.writeString(cache, "{\"labelNoRole\":\"§7Cached guest\",\"defaultThreshold\":7}");
    }

    // Job 32: the cache file is loaded at start, before any fetch: the map's sidebar shows its role label
    @Test
    @Order(1)
    void loadsTheCacheFileAtStart() {
        ModHarness.run("key M", "tick");
        ModHarness.awaitText("Cached guest");
        ModHarness.closeScreen();
    }

    // Job 32 (through job 2): joining fetches /mod_config, shows the MOTD in chat, caches it to disk and its
    // messages reach the player (a player with no role presses V)
    @Test
    @Order(2)
    void joinFetchesModConfigShowsMotdAndCachesIt() throws Exception {
        ModHarness.run("join d0d0d0d0-0000-4000-8000-000000000004 NewNia");
        ModHarness.await("§6[GalraRel] §fWelcome to the test server!");
        ModHarness.await(() -> {
            try { return Files.readString(cache).contains("Welcome to the test server!"); }
            catch (Exception e) { return false; }
        }, "the fetched config in the cache file");
        assertEquals(10, ServerConfig.get().defaultThreshold);
        assertEquals("YOUR_MODRINTH_PROJECT_ID", ServerConfig.get().modrinthProjectId);
        ModHarness.run("key V", "tick");
        ModHarness.await("[overlay] §cScanning is for staff only");
    }

    // Job 32: format fills {key} placeholders from key/value pairs
    @Test
    void formatFillsPlaceholders() {
        assertEquals("§6[GalraRel] §7Scanned Hall. 3 alert(s).",
                ServerConfig.format(new ServerConfig().msgScanComplete, "target", "Hall", "alerts", "3"));
        assertEquals("a a", ServerConfig.format("{x} {x}", "x", "a"));
        assertEquals("{y} b", ServerConfig.format("{y} {x}", "x", "b", "y"));
        assertEquals("{item}", ServerConfig.format("{item}"));
    }
}
