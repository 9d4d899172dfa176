/*
 * Checks what the mod does on start, join, leave, stop and chunk load and unload. It drives the
 * harness with scripted commands and reads its chat output, captured standard output and the
 * static state of its managers. The harness starts once with a legacy config that watches Bob.
 * Standard output is captured during that start so the load message can be checked later. The
 * output list is cleared before each test, so counts only see that test's lines. The tests declare
 * no order, so each one joins as the role it needs.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-4 and 6: start, join, disconnect, stopping, chunk colours (the rules of 6-9: DiscoveryRulesTest, NavigationTest). */
class StartEventsTest {

    /**
     * This holds everything printed to standard output while the harness started. The start-log
     * test reads it after the start has finished.
     */
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        // System.out is swapped for an autoflushing buffer. It is restored in the finally block
        // even if the start throws, and the captured text is then echoed to the real output so it
        // still shows in the test log.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            ModHarness.start("\"watchedOwner\":\"Bob\"");
        } finally {
            System.setOut(out);
        }
        startLog = log.toString();
        out.print(startLog);
    }

    @BeforeEach
    void clearOutput() {
        ModHarness.output().clear();
    }

    static String count(String text) {
        // Returns the count as a string to compare with a string in assertEquals. A line
        // containing the text twice still counts once.
        return String.valueOf(ModHarness.output().stream().filter(l -> l.contains(text)).count());
    }

    @Test
    void job1StartLogsWatchedPws() {
        assertTrue(startLog.contains("[GalraRel] Loaded. Watching 1 PW(s): Bob"), startLog);
    }

    @Test
    void configMigratesLegacyOwnerOnceAndOnlyWhenSet() throws Exception {
        Path file = ModHarness.configDir.resolve("galrarel.json");
        String saved = Files.readString(file);
        try {
            // After the start, the legacy watchedOwner Bob should already be saved as the
            // ownerName of a PW entry.
            assertTrue(saved.contains("\"ownerName\": \"Bob\""), saved);
            assertEquals(1, GalraRelConfig.load().pws.size());

            // Each case overwrites the config file and loads it again. The finally block writes
            // back the saved file, so other tests keep Bob's config. The placeholder owner name is
            // expected to produce no PWs at all.
            Files.writeString(file, "{\"watchedOwner\":\"YourNameHere\"}");
            GalraRelConfig placeholder = GalraRelConfig.load();
            assertTrue(placeholder.pws.isEmpty());
            assertTrue(placeholder.getActivePws().isEmpty());

            // Null webhookUrl and pws still migrate Carl: the webhook becomes an empty string and
            // the file is rewritten with the new entry.
            Files.writeString(file, "{\"watchedOwner\":\"Carl\",\"webhookUrl\":null,\"pws\":null}");
            GalraRelConfig legacy = GalraRelConfig.load();
            assertEquals("Carl", legacy.pws.get(0).ownerName);
            assertEquals("", legacy.pws.get(0).webhookUrl);
            assertTrue(Files.readString(file).contains("\"ownerName\": \"Carl\""));

            // With one disabled entry present, the list is expected to keep a single entry, and
            // Eve is expected first among the active PWs.
            Files.writeString(file, "{\"watchedOwner\":\"Eve\",\"pws\":[{\"ownerName\":\"Dan\",\"enabled\":false}]}");
            GalraRelConfig disabled = GalraRelConfig.load();
            assertEquals(1, disabled.pws.size());
            assertEquals("Eve", disabled.getActivePws().get(0).ownerName);
        } finally {
            Files.writeString(file, saved);
        }
    }

    @Test
    void job2JoinGreetsByRoleAppliesColoursAndFetchesWaypoints() throws Exception {
        // This stores colours for two player ids. The restocker's colours are waited for by their
        // border value, and the admin's must never be applied. The waypoint is on server "unknown"
        // for MyPW and section Join, so the join's waypoint fetch can be seen to arrive.
        ModHarness.http("POST", "/player/c0c0c0c0-0000-4000-8000-000000000003/colours",
                "{\"zoneColour\":1122867,\"textColour\":4482696,\"borderColour\":7833753}");
        ModHarness.http("POST", "/player/a0a0a0a0-0000-4000-8000-000000000001/colours",
                "{\"zoneColour\":1,\"textColour\":2,\"borderColour\":3}");
        ModHarness.http("POST", "/waypoint", "{\"pw\":\"MyPW\",\"section\":\"Join\",\"server\":\"unknown\","
                + "\"x\":1,\"y\":64,\"z\":1,\"label\":\"Door\",\"activation\":\"proximity\",\"range\":3}");

        // Standard output is captured across both joins so the log can be searched for which
        // player's colours were applied.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            ModHarness.run("join " + ModHarness.ADMIN);
            ModHarness.await("§6[GalraRel] §aLogged in as §6Admin");
            ModHarness.await(() -> !WaypointManager.getWaypoints("unknown", "MyPW", "Join").isEmpty(), "waypoints");

            ModHarness.run("join " + ModHarness.RESTOCKER);
            ModHarness.await("§6[GalraRel] §aLogged in as §eRestocker §7of §fMyPW");
            ModHarness.await(() -> ThemeManager.getActive().border == 7833753, "personal colours");
        } finally {
            System.setOut(out);
        }
        out.print(log);
        assertEquals(1122867, ThemeManager.getActive().zoneEmpty);
        assertEquals(4482696, ThemeManager.getActive().text);
        // the restocker's colours, fetched after the admin's join, are in: the admin's were never applied
        assertFalse(log.toString().contains("Applied personal colours for player a0a0"), "admins keep their theme");
    }

    @Test
    void job3DisconnectResetsRoleColoursDiscoveryRealmAndNavigation() {
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("Logged in as");
        // The chat line sets the realm name, and the shop is expected under Cosmic. The chest at x
        // 41 sits beside the sign at x 40, and both lie in chunk 2 (40 / 16 = 2), which the load
        // command then scans.
        ModHarness.run("chat ᴄᴏsᴍɪᴄ", "block 41 64 8 chest", "sign 40 64 8 Sam|Selling 8|Diamond|$9 each", "load 2 0");
        ModHarness.await(() -> ModHarness.shopAt(false, 40) != null, "shop posted");
        assertEquals("Cosmic", ModHarness.shopAt(false, 40).get("server").getAsString());
        ModHarness.await(() -> ChunkColourCache.hasChunk(2, 0), "chunk colours");
        NavigationManager.startNavigation("MyPW", "", "Cosmic", 100, 64, 0, "Iron");

        // Leaving is expected to stop navigation, reset the role to NONE, drop the chunk's colours
        // and set the server name back to "unknown".
        ModHarness.run("leave");
        ModHarness.await("§7[Navigate] Navigation stopped.");
        assertFalse(NavigationManager.isActive());
        assertEquals(RoleManager.Role.NONE, RoleManager.getRole());
        assertFalse(ChunkColourCache.hasChunk(2, 0));
        assertEquals("unknown", ShopDiscoveryManager.getServerAddress());

        // After joining again, the same sign is recorded into a new submission, so discovery works
        // once more. The cancel keeps that submission from lasting into other tests.
        ModHarness.run("join " + ModHarness.ADMIN, "/galrarel startsubmit MyPW",
                "block 41 64 8 chest", "sign 40 64 8 Sam|Selling 8|Diamond|$9 each", "load 2 0");
        ModHarness.await("§aRecorded §fDiamond");
        ModHarness.run("/galrarel cancelsubmit");
    }

    @Test
    void job4StoppingClearsAlertCooldownsAndColourCache() {
        // Bob is the watched owner and the sign shows only 2 Redstone, so the scan reports one
        // low-stock alert.
        ModHarness.run("join " + ModHarness.ADMIN, "sign 3 64 3 Bob|Selling 2|Redstone|$5 each", "load 0 0");
        ModHarness.await("Logged in as");
        ModHarness.run("/galrarel scan");
        ModHarness.await("§c1 low-stock alert(s) sent to Discord!");
        ModHarness.await(() -> ChunkColourCache.hasChunk(0, 0), "chunk colours");

        ModHarness.run("stop");
        assertFalse(ChunkColourCache.hasChunk(0, 0));
        // The output is not cleared between the two scans. A count of 2 means the second scan sent
        // the alert again, because stopping cleared the cooldown.
        ModHarness.run("/galrarel scan");
        assertEquals("2", count("§c1 low-stock alert(s) sent to Discord!"));
    }

    @Test
    void job6ChunkLoadQueuesColoursUnloadRemovesThem() {
        // Negative chunk coordinates are loaded and unloaded like any others.
        ModHarness.run("join " + ModHarness.ADMIN, "load -2 -2");
        ModHarness.await(() -> ChunkColourCache.hasChunk(-2, -2), "chunk colours");

        ModHarness.run("unload -2 -2");
        assertFalse(ChunkColourCache.hasChunk(-2, -2));
    }
}
