/*
 * Runs the /galrarel chat commands through ModHarness, in an order fixed by @Order, because every
 * test shares one harness with its config file, server data and client. The harness starts with a
 * watched owner set in the config, and test 2's signs name that owner. Each test logs in first
 * through join, which clears the output so that said only sees lines from that test. Results are
 * checked in chat output, on the current screen, in the config and zone files on disk, and through
 * the API.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {

    static final class_310 MC = class_310.method_1551();

    @BeforeAll
    static void start() throws Exception {
        // The extra JSON fragment seeds the watched owner into the config before the mod starts.
        ModHarness.start("\"watchedOwner\":\"Bob\"");
    }

    static void join(String who) {
        ModHarness.run("join " + who);
        ModHarness.await("Logged in as");
        ModHarness.output().clear();
    }

    /**
     * Unlike await, this only looks at lines already output and does not wait.
     */
    static boolean said(String text) {
        return ModHarness.output().stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Reads the saved config file itself, so a command only passes if it wrote its change to disk.
     */
    static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(ModHarness.configDir.resolve("galrarel.json"))).getAsJsonObject();
    }

    @Test
    @Order(1)
    void refreshthemeWithoutAPwIsRefused() {
        join(ModHarness.ADMIN);
        ModHarness.run("/galrarel refreshtheme");
        ModHarness.await("§c[GalraRel] No PW or API URL configured.");
    }

    @Test
    @Order(2)
    void scanAlertsLowStockToDiscordAndAssignsItemsToZones() throws Exception {
        join(ModHarness.ADMIN);
        // The zone runs from 0.5 to 15.5 on both axes, so it contains both signs. A stock of 3
        // counts as low and 500 does not, which is why the webhook body may mention only Diamond
        // while the zone file lists both items.
        ModHarness.run("/galrarel zone start Front", "move 0.5 64 0.5", "/galrarel zone corner",
                "move 15.5 64 15.5", "/galrarel zone corner", "/galrarel zone finish",
                "block 4 64 4 chest", "sign 5 64 4 Bob|Selling 3|Diamond|$10.00 each",
                "sign 3 64 4 Bob|Selling 500|Iron Ingot|$2.00 each", "load 0 0", "/galrarel scan");
        ModHarness.await("[overlay] §6[GalraRel] §c1 low-stock alert(s) sent to Discord!");
        ModHarness.await("Auto-assigned §fDiamond §ato zone §fFront");
        ModHarness.await(() -> !ModHarness.api.webhookPosts.isEmpty(), "the webhook post");
        String body = ModHarness.api.webhookPosts.get(0).body;
        assertTrue(body.contains("Scan Alert — Bob") && body.contains("Diamond") && !body.contains("Iron Ingot"), body);
        String zones = Files.readString(ModHarness.configDir.resolve("galrarel_zones_default.json"));
        assertTrue(zones.contains("Diamond") && zones.contains("Iron Ingot"), zones);
    }

    @Test
    @Order(3)
    void screensOpenAndManagerAdminRefuseWithoutTheRole() {
        join(ModHarness.RESTOCKER);
        ModHarness.run("/galrarel manager", "/galrarel admin");
        assertTrue(said("§c[GalraRel] Manager access required.") && said("§c[GalraRel] Admin access required."));
        // A null field_1755 shows neither command opened a screen; the admin checks below read the
        // same field to get the open screen.
        assertNull(MC.field_1755);

        join(ModHarness.ADMIN);
        ModHarness.run("/galrarel admin");
        assertInstanceOf(AdminPanelScreen.class, MC.field_1755);
        MC.method_1507(null);
        ModHarness.run("/galrarel manager");
        assertInstanceOf(ManagerPanelScreen.class, MC.field_1755);
        MC.method_1507(null);
        ModHarness.run("/galrarel map");
        assertInstanceOf(MinimapScreen.class, MC.field_1755);
        MC.method_1507(null);
        // These two commands get a tick before the check, unlike the three screens above.
        ModHarness.run("/galrarel theme", "tick");
        assertInstanceOf(ThemePickerScreen.class, MC.field_1755);
        MC.method_1507(null);
        ModHarness.run("/galrarel settings", "tick");
        assertInstanceOf(SettingsScreen.class, MC.field_1755);
        MC.method_1507(null);
    }

    @Test
    @Order(4)
    void stopreviewRestoresAdminRoleAndTheme() {
        join(ModHarness.ADMIN);
        ModHarness.run("/galrarel stopreview");
        ModHarness.await("§7[GalraRel] Not currently previewing any role.");
        int text = ThemeManager.getActive().text;
        // The pre-preview theme is saved before the altered theme is applied, so stopreview has
        // the original text colour to bring back.
        RoleManager.impersonate(RoleManager.Role.RESTOCKER, "MyPW", null);
        ThemeManager.savePrePreviewTheme();
        ThemeManager.Theme preview = ThemeManager.getActive().copy();
        preview.text = 0xFF123456;
        ThemeManager.apply(preview);
        ModHarness.run("/galrarel stopreview");
        ModHarness.await("§a[GalraRel] Restored admin role and theme.");
        assertTrue(RoleManager.isAdmin());
        assertFalse(RoleManager.isImpersonating());
        assertEquals(text, ThemeManager.getActive().text);
    }

    @Test
    @Order(5)
    void configCommandsSaveAndOutOfRangeIsRefused() throws Exception {
        join(ModHarness.ADMIN);
        ModHarness.run("/galrarel owner Alice Smith", "/galrarel threshold 5",
                "/galrarel itemthreshold Diamond 20", "/galrarel itemthreshold \"Iron Ingot\" 40",
                "/galrarel cooldown 30");
        JsonObject cfg = config();
        assertEquals("Alice Smith", cfg.get("watchedOwner").getAsString());
        assertEquals(5, cfg.get("defaultThreshold").getAsInt());
        assertEquals(20, cfg.getAsJsonObject("itemThresholds").get("Diamond").getAsInt());
        assertEquals(40, cfg.getAsJsonObject("itemThresholds").get("Iron Ingot").getAsInt());
        assertEquals(30, cfg.get("alertCooldownMinutes").getAsInt());

        ModHarness.output().clear();
        // Each command is refused: threshold above the allowed range or negative, a cooldown of
        // 1441 minutes, a missing count and a non-number count. status still shows the earlier
        // values, no line starts with the green §a, and the file is unchanged.
        ModHarness.run("/galrarel threshold 100000", "/galrarel threshold -1", "/galrarel cooldown 1441",
                "/galrarel itemthreshold Diamond", "/galrarel itemthreshold Diamond many", "/galrarel status");
        ModHarness.await("§7Owner: §fAlice Smith\n§7Threshold: §f5\n§7Cooldown: §f30m");
        assertTrue(ModHarness.output().stream().noneMatch(l -> l.startsWith("§a")), ModHarness.output().toString());
        assertEquals(cfg, config());
        // The scan watches the new owner.
        ModHarness.run("sign 4 64 5 Alice Smith|Selling 1|Coal|$1.00 each", "load 0 0", "/galrarel scan");
        ModHarness.await(() -> ModHarness.api.webhookPosts.stream().anyMatch(p -> p.body.contains("Scan Alert — Alice Smith")),
                "Alice Smith's alert");
    }

    @Test
    @Order(6)
    void updateOpensTheDownloadPageAndStatusNamesTheVersion() {
        join(ModHarness.ADMIN);
        // The update check runs asynchronously after joining, so the test waits for it before
        // /galrarel update.
        ModHarness.await(AutoUpdater::isUpdateAvailable, "the update check");
        ModHarness.run("/galrarel update");
        ModHarness.await("Opening Modrinth page for v1.1.0");
        ModHarness.await("[open] https://modrinth.com/");
        ModHarness.run("/galrarel status");
        ModHarness.await("§eUpdate available: §fv1.1.0");
    }

    @Test
    @Order(7)
    void waypointCommandsAreForAdminsOnly() throws Exception {
        join(ModHarness.RESTOCKER);
        ModHarness.run("/galrarel addwaypoint MyPW Hall Door proximity 4", "/galrarel clearwaypoints MyPW Hall",
                "/galrarel listwaypoints MyPW");
        // All three commands are refused for a restocker, and the API shows nothing was stored.
        assertEquals(3, ModHarness.output().stream().filter(l -> l.equals("§c[GalraRel] Admin access required.")).count());
        assertEquals("200 {}", ModHarness.http("GET", "/waypoints", null));

        join(ModHarness.ADMIN);
        ModHarness.run("/galrarel addwaypoint MyPW");
        ModHarness.await("§c[GalraRel] Usage: /galrarel addwaypoint <pw>");
        // The player stands at 20.5, 64, -3.5, and the waypoint message reports whole-block
        // coordinates 21, 64, -4.
        ModHarness.run("move 20.5 64 -3.5", "/galrarel addwaypoint MyPW Hall Door proximity 4");
        ModHarness.await("Waypoint added: §fDoor §7(proximity, range=4) §7for §fMyPW/Hall §7at §f21, 64, -4");
        // Adding a waypoint triggers a refetch. The test waits for WaypointManager's copy for
        // server "unknown" before listing.
        ModHarness.await(() -> !WaypointManager.getSections("unknown", "MyPW").isEmpty(), "the waypoint refetch");
        ModHarness.run("/galrarel listwaypoints MyPW");
        ModHarness.await("§7  Section: §fHall");
        ModHarness.await("§7    #0 §fDoor §8[21, 64, -4]");

        ModHarness.run("/galrarel clearwaypoints MyPW Hall");
        ModHarness.await("Cleared waypoints for §fMyPW/Hall");
        ModHarness.await(() -> WaypointManager.getSections("unknown", "MyPW").isEmpty(), "the refetch after clearing");
        assertEquals("200 {}", ModHarness.http("GET", "/waypoints", null));
        ModHarness.run("/galrarel listwaypoints MyPW");
        ModHarness.await("§7[GalraRel] No waypoints for §fMyPW §7on §funknown");
    }

    @Test
    @Order(8)
    void stopnavEndsNavigation() {
        join(ModHarness.ADMIN);
        // Navigation is started directly, so only stopnav itself is under test.
        NavigationManager.startNavigation("MyPW", "Hall", "unknown", 40, 64, 40, "Diamond");
        assertTrue(NavigationManager.isActive());
        ModHarness.run("/galrarel stopnav");
        ModHarness.await("§7[Navigate] Navigation stopped.");
        assertFalse(NavigationManager.isActive());
    }

    @Test
    @Order(9)
    void refreshthemeRefetchesThePwTheme() throws Exception {
        join(ModHarness.MANAGER);
        // The theme is set through the API first, so refreshtheme has to fetch it and report its
        // name.
        ModHarness.http("POST", "/pw/MyPW/theme", "{\"theme\":{\"name\":\"Ocean\"}}");
        ModHarness.run("/galrarel refreshtheme");
        ModHarness.await("§7[GalraRel] Refreshing theme for §fMyPW");
        ModHarness.await("§a[GalraRel] Theme refreshed: §fOcean");
    }
}
