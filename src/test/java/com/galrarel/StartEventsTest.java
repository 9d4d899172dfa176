package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1-4 and 6-9: start, join, disconnect, stopping, chunks, chat, ticks, render. */
class StartEventsTest {

    static String startLog, updateNotice;

    @BeforeAll
    static void start() throws Exception {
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
        ModHarness.run("join " + ModHarness.ADMIN);
        updateNotice = ModHarness.await("Major update available");
    }

    @BeforeEach
    void clearOutput() {
        ModHarness.output().clear();
    }

    static String count(String text) {
        return String.valueOf(ModHarness.output().stream().filter(l -> l.contains(text)).count());
    }

    @Test
    void job1StartLogsWatchedPwsAndChecksForUpdates() {
        assertTrue(startLog.contains("[GalraRel] Loaded. Watching 1 PW(s): Bob"), startLog);
        assertTrue(updateNotice.contains("v1.1.0"), updateNotice);
    }

    @Test
    void configMigratesLegacyOwnerOnceAndOnlyWhenSet() throws Exception {
        Path file = ModHarness.configDir.resolve("galrarel.json");
        String saved = Files.readString(file);
        try {
            assertTrue(saved.contains("\"ownerName\": \"Bob\""), saved);
            assertEquals(1, GalraRelConfig.load().pws.size());

            Files.writeString(file, "{\"watchedOwner\":\"YourNameHere\"}");
            GalraRelConfig placeholder = GalraRelConfig.load();
            assertTrue(placeholder.pws.isEmpty());
            assertTrue(placeholder.getActivePws().isEmpty());

            Files.writeString(file, "{\"watchedOwner\":\"Carl\",\"webhookUrl\":null,\"pws\":null}");
            GalraRelConfig legacy = GalraRelConfig.load();
            assertEquals("Carl", legacy.pws.get(0).ownerName);
            assertEquals("", legacy.pws.get(0).webhookUrl);
            assertTrue(Files.readString(file).contains("\"ownerName\": \"Carl\""));

            Files.writeString(file, "{\"watchedOwner\":\"Eve\",\"pws\":[{\"ownerName\":\"Dan\",\"enabled\":false}]}");
            GalraRelConfig disabled = GalraRelConfig.load();
            assertEquals(1, disabled.pws.size());
            assertEquals("Eve", disabled.getActivePws().get(0).ownerName);
        } finally {
            Files.writeString(file, saved);
        }
    }

    @Test
    void job2JoinGreetsByRoleShowsMotdAppliesColoursAndFetchesWaypoints() throws Exception {
        ModHarness.http("POST", "/player/c0c0c0c0-0000-4000-8000-000000000003/colours",
                "{\"zoneColour\":1122867,\"textColour\":4482696,\"borderColour\":7833753}");
        ModHarness.http("POST", "/player/a0a0a0a0-0000-4000-8000-000000000001/colours",
                "{\"zoneColour\":1,\"textColour\":2,\"borderColour\":3}");
        ModHarness.http("POST", "/waypoint", "{\"pw\":\"MyPW\",\"section\":\"Join\",\"server\":\"unknown\","
                + "\"x\":1,\"y\":64,\"z\":1,\"label\":\"Door\",\"activation\":\"proximity\",\"range\":3}");

        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("§6[GalraRel] §aLogged in as §6Admin");
        ModHarness.await("Welcome to the test server!");
        ModHarness.await(() -> !WaypointManager.getWaypoints("unknown", "MyPW", "Join").isEmpty(), "waypoints");
        ModHarness.run("wait 300");
        assertFalse(ThemeManager.getActive().border == 3, "admins keep their theme");

        ModHarness.run("join " + ModHarness.RESTOCKER);
        ModHarness.await("§6[GalraRel] §aLogged in as §eRestocker §7of §fMyPW");
        ModHarness.await(() -> ThemeManager.getActive().border == 7833753, "personal colours");
        assertEquals(1122867, ThemeManager.getActive().zoneEmpty);
        assertEquals(4482696, ThemeManager.getActive().text);
    }

    @Test
    void job3DisconnectResetsRoleColoursDiscoveryRealmAndNavigation() {
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("Logged in as");
        ModHarness.run("chat ᴄᴏsᴍɪᴄ", "block 41 64 8 chest", "sign 40 64 8 Sam|Selling 8|Diamond|$9 each", "load 2 0");
        ModHarness.await(() -> ModHarness.shopAt(false, 40) != null, "shop posted");
        assertEquals("Cosmic", ModHarness.shopAt(false, 40).get("server").getAsString());
        ModHarness.await(() -> ChunkColourCache.hasChunk(2, 0), "chunk colours");
        NavigationManager.startNavigation("MyPW", "", "Cosmic", 100, 64, 0, "Iron");

        ModHarness.run("leave");
        ModHarness.await("§7[Navigate] Navigation stopped.");
        assertFalse(NavigationManager.isActive());
        assertEquals(RoleManager.Role.NONE, RoleManager.getRole());
        assertFalse(ChunkColourCache.hasChunk(2, 0));
        assertEquals("unknown", ShopDiscoveryManager.getServerAddress());

        ModHarness.run("join " + ModHarness.ADMIN, "/galrarel startsubmit MyPW",
                "block 41 64 8 chest", "sign 40 64 8 Sam|Selling 8|Diamond|$9 each", "load 2 0");
        ModHarness.await("§aRecorded §fDiamond");
        ModHarness.run("/galrarel cancelsubmit");
    }

    @Test
    void job4StoppingClearsAlertCooldownsAndColourCache() {
        ModHarness.run("join " + ModHarness.ADMIN, "sign 3 64 3 Bob|Selling 2|Redstone|$5 each", "load 0 0");
        ModHarness.await("Logged in as");
        ModHarness.run("/galrarel scan");
        ModHarness.await("§c1 low-stock alert(s) sent to Discord!");
        ModHarness.run("/galrarel scan");
        ModHarness.await("§aAll shops OK");
        ModHarness.await(() -> ChunkColourCache.hasChunk(0, 0), "chunk colours");

        ModHarness.run("stop");
        assertFalse(ChunkColourCache.hasChunk(0, 0));
        ModHarness.run("/galrarel scan");
        assertEquals("2", count("§c1 low-stock alert(s) sent to Discord!"));
    }

    @Test
    void job6ChunkLoadPostsShopsAndQueuesColoursUnloadRemovesThem() {
        ModHarness.run("join " + ModHarness.ADMIN, "block -20 63 -20 barrel",
                "sign -20 64 -20 Sam|Buying 10|Oak Log|$2.50 each", "load -2 -2");
        ModHarness.await(() -> ModHarness.shopAt(false, -20) != null, "shop posted");
        JsonObject shop = ModHarness.shopAt(false, -20);
        assertEquals("Sam", shop.get("seller").getAsString());
        assertEquals("buying", shop.get("type").getAsString());
        assertEquals("Oak Log", shop.get("item").getAsString());
        assertEquals(10, shop.get("quantity").getAsInt());
        assertEquals(2.5, shop.get("price").getAsDouble());
        assertEquals(64, shop.get("y").getAsInt());
        ModHarness.await(() -> ChunkColourCache.hasChunk(-2, -2), "chunk colours");

        ModHarness.run("unload -2 -2");
        assertFalse(ChunkColourCache.hasChunk(-2, -2));
    }

    @Test
    void job7ChatDetectsRealmAndParsesShopPopupIntoSubmission() {
        ModHarness.run("join " + ModHarness.ADMIN, "move 60.5 64 0.5", "/galrarel startsubmit MyPW",
                "/galrarel setsection Hall", "chat Welcome to ᴀʀᴄᴀɴᴇ",
                "chat | Owner: SellerName  | SELLING ITEMS", "chat | Item: Redstone [x64]",
                "chat | Stock: 1,234", "chat | Price per Redstone ($150.00 each)");
        ModHarness.await("§aRecorded §fRedstone §7(selling, $150.00) §aby §fSellerName");
        ModHarness.run("/galrarel submitdone");
        ModHarness.await(() -> ModHarness.shopAt(true, 61) != null, "submitted shop");
        JsonObject shop = ModHarness.shopAt(true, 61);
        assertEquals("Arcane", shop.get("server").getAsString());
        assertEquals("MyPW", shop.get("pw").getAsString());
        assertEquals("Hall", shop.get("section").getAsString());
        assertEquals(1234, shop.get("quantity").getAsInt());
    }

    @Test
    void job8TicksActivateProximityWaypointThenArrive() throws Exception {
        ModHarness.http("POST", "/waypoint", "{\"pw\":\"North Shop\",\"section\":\"Gate\",\"server\":\"Elysium\","
                + "\"x\":10,\"y\":64,\"z\":0,\"label\":\"Arch\",\"activation\":\"proximity\",\"range\":3}");
        ModHarness.run("join " + ModHarness.ADMIN, "chat ᴇʟʏsɪᴜᴍ");
        ModHarness.await(() -> !WaypointManager.getWaypoints("Elysium", "North Shop", "Gate").isEmpty(), "waypoints");
        NavigationManager.startNavigation("North Shop", "Gate", "Elysium", 30, 64, 0, "Gold");
        ModHarness.await("§b[Navigate] §fType §e/pw North Shop §fthen follow the waypoints to §eGold");

        ModHarness.run("move 6 64 0", "tick");
        assertEquals("0", count("Now head to"));
        ModHarness.run("move 8 64 0", "tick");
        ModHarness.await("§a[Navigate] §fNow head to §eGold§f!");
        ModHarness.run("move 29 64 0", "tick");
        ModHarness.await("§a[Navigate] §fYou've arrived at §eGold§f!");
        assertFalse(NavigationManager.isActive());
    }

    @Test
    void job9WorldRenderDrawsBeamAndHudDrawsNavigationBox() throws Exception {
        ModHarness.run("join " + ModHarness.ADMIN);
        NavigationManager.startNavigation("MyPW", "", "", 20, 64, 0, "Iron");
        File png = Files.createTempDirectory("t1-frame").resolve("nav.png").toFile();
        ModHarness.run("frame " + png);
        List<String> out = ModHarness.output();
        assertTrue(out.contains("[beam] 0.00 -0.81 0.00 rgba(0,170,255,200) -> 20.00 -1.12 0.00 rgba(0,170,255,0)"),
                out.toString());
        assertEquals(0xFF00AAFF, ImageIO.read(png).getRGB(854 - 160 - 8, 8));
        ModHarness.run("/galrarel stopnav");
    }
}
