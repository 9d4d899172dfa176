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
        ModHarness.start();
        // ServerConfig reads its cache when the class loads, which is at the first join
        cache = ModHarness.configDir.resolve("galrarel_server_config.json");
        Files.writeString(cache, "{\"motd\":\"§eCached MOTD\",\"modrinthProjectId\":\"cachedId\",\"defaultThreshold\":7}");
    }

    // Job 32: the cache file is loaded at start, before any fetch
    @Test
    @Order(1)
    void loadsTheCacheFileAtStart() {
        ServerConfig cfg = ServerConfig.get();
        assertEquals("§eCached MOTD", cfg.motd);
        assertEquals("cachedId", cfg.modrinthProjectId);
        assertEquals(7, cfg.defaultThreshold);
        assertEquals(60, cfg.defaultCooldownMinutes);
    }

    // Job 32 (through job 2): joining fetches /mod_config, shows the MOTD in chat and caches it to disk
    @Test
    @Order(2)
    void joinFetchesModConfigShowsMotdAndCachesIt() throws Exception {
        ModHarness.run("join " + ModHarness.RESTOCKER);
        ModHarness.await("§6[GalraRel] §fWelcome to the test server!");
        ModHarness.await(() -> {
            try { return Files.readString(cache).contains("Welcome to the test server!"); }
            catch (Exception e) { return false; }
        }, "the fetched config in the cache file");
        assertEquals(10, ServerConfig.get().defaultThreshold);
        assertEquals("YOUR_MODRINTH_PROJECT_ID", ServerConfig.get().modrinthProjectId);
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
