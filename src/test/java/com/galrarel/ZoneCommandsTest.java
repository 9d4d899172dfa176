/*
 * Runs the zone, exportzones and importzones commands as a restocker and as the manager, in @Order
 * sequence. It checks chat lines, the local galrarel_zones_mypw.json file and the zones the stub
 * API holds for MyPW. All three tests share one harness and one zones file, so a zone made earlier
 * is still there later. The restocker's zone is checked only locally. The manager's changes are
 * polled for on the API until they appear.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZoneCommandsTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
    }

    /**
     * Output is cleared only after the login line, so later line counts in a test start from this
     * join.
     */
    static void join(String who) {
        ModHarness.run("join " + who);
        ModHarness.await("Logged in as");
        ModHarness.output().clear();
    }

    static JsonObject apiZones() throws Exception {
        return JsonParser.parseString(ModHarness.http("GET", "/pw/MyPW/zones", null).substring(4)).getAsJsonObject().getAsJsonObject("zones");
    }

    static JsonObject localZones() throws Exception {
        return JsonParser.parseString(Files.readString(ModHarness.configDir.resolve("galrarel_zones_mypw.json"))).getAsJsonObject();
    }

    /**
     * Each corner is a move to that position followed by a corner command, so the corner is taken
     * where the player stands.
     */
    static void defineZone(String name, String... corners) {
        ModHarness.run("/galrarel zone start " + name);
        for (String c : corners) ModHarness.run("move " + c, "/galrarel zone corner");
        ModHarness.run("/galrarel zone finish");
    }

    @Test
    @Order(1)
    void restockerZonesStayLocal() throws Exception {
        join(ModHarness.RESTOCKER);
        defineZone("Local", "0 64 0", "5 64 5");
        ModHarness.await("§a[GalraRel] Zone saved!");
        assertTrue(localZones().has("Local"));
    }

    @Test
    @Order(2)
    void managerDefinesAndManagesZonesSavedLocallyAndPushed() throws Exception {
        join(ModHarness.MANAGER);
        ModHarness.run("/galrarel zone corner");
        ModHarness.await("§c[GalraRel] No zone being defined.");
        defineZone("Front", "-3.7 64 2");
        // One corner is refused at finish, yet the definition stays open: the next corner is
        // numbered 2, and the following finish saves the zone.
        ModHarness.await("§c[GalraRel] Need at least 2 corners.");
        ModHarness.run("move 10 64 12", "/galrarel zone corner", "/galrarel zone finish");
        ModHarness.await("§a[GalraRel] Corner 2 added at §f10, 64, 12");
        ModHarness.await("§a[GalraRel] Zone saved!");
        // The push is polled; a failed request or parse counts as not there yet.
        ModHarness.await(() -> { try { return apiZones().has("Front"); } catch (Exception e) { return false; } }, "the zone push");
        // -3.7 is stored as -4, rounded down as floor does rather than toward zero to -3.
        assertEquals(-4, localZones().getAsJsonObject("Front").getAsJsonArray("corners").get(0).getAsJsonArray().get(0).getAsInt());

        ModHarness.run("/galrarel zone start Gone", "move 1 64 1", "/galrarel zone corner", "/galrarel zone cancel",
                "/galrarel zone finish");
        ModHarness.await("§7[GalraRel] Zone definition cancelled.");
        // There are two such lines: one from the single-corner finish above and one from the
        // finish after cancel left nothing being defined.
        assertEquals(2, ModHarness.output().stream().filter(l -> l.contains("Need at least 2 corners")).count());

        // Diamond Block spans two words and is kept as one item; Coal is assigned and then
        // removed, leaving only Diamond Block.
        ModHarness.run("/galrarel zone assign Front Diamond Block", "/galrarel zone assign Nope Coal",
                "/galrarel zone assign Front Coal", "/galrarel zone unassign Front Coal");
        ModHarness.await("§c[GalraRel] Zone not found: §fNope");
        ModHarness.await(() -> { try { return apiZones().getAsJsonObject("Front").toString().contains("Diamond Block"); }
                catch (Exception e) { return false; } }, "the assignment push");
        assertEquals("[\"Diamond Block\"]", localZones().getAsJsonObject("Front").get("assignedItems").toString());
        ModHarness.run("/galrarel zone list");
        ModHarness.await("§f  Front §7(2 corners, 1 items)");

        ModHarness.run("/galrarel zone owner Front Carl", "/galrarel zone owner Nope Carl", "/galrarel zone resetowner Nope");
        // There are three: one each from assign, owner and resetowner, all naming Nope.
        assertEquals(3, ModHarness.output().stream().filter(l -> l.equals("§c[GalraRel] Zone not found: §fNope")).count());
        // The owner reaches the local file at once; the API copy is checked only after the sync.
        assertEquals("Carl", localZones().getAsJsonObject("Front").get("ownerName").getAsString());
        ModHarness.run("/galrarel zone sync");
        ModHarness.await("§a[GalraRel] Zones synced.");
        ModHarness.await(() -> { try { return apiZones().getAsJsonObject("Front").has("ownerName"); }
                catch (Exception e) { return false; } }, "the sync");
        ModHarness.run("/galrarel zone resetowner Front");
        ModHarness.await("§anow uses global owner: §fYourNameHere");
        assertNull(ZoneManager.get().getZone("Front").ownerName);
        // After the reset, the ownerName key is absent from the file.
        assertFalse(localZones().getAsJsonObject("Front").has("ownerName"));

        // The second delete of Front reports it as not found.
        ModHarness.run("/galrarel zone delete Front", "/galrarel zone delete Front");
        ModHarness.await("§a[GalraRel] Deleted zone: §fFront");
        ModHarness.await("§c[GalraRel] Zone not found: §fFront");
        assertFalse(localZones().has("Front"));
        ModHarness.await(() -> { try { return !apiZones().has("Front"); } catch (Exception e) { return false; } }, "the delete push");
    }

    @Test
    @Order(3)
    void zonesGoToAGistAndComeBack() throws Exception {
        join(ModHarness.MANAGER);
        defineZone("Back", "20 64 20", "30 64 30");
        ModHarness.run("/galrarel exportzones");
        String line = ModHarness.await("Zones exported! Share this code:\n§f");
        // The code follows the last §f; the 2 skips that marker itself.
        String code = line.substring(line.lastIndexOf("§f") + 2);
        ModHarness.run("/galrarel zone delete Back", "/galrarel importzones " + code);
        // Two zones come back: Back and Local, the restocker's zone from the first test, which
        // shares this file; Front was deleted earlier.
        ModHarness.await("§a[GalraRel] Imported §f2 §azone(s)!");
        assertEquals(20, ZoneManager.get().getZone("Back").corners.get(0)[0]);
        assertTrue(localZones().has("Back"));

        ModHarness.run("/galrarel importzones nosuchgist");
        ModHarness.await("§c[GalraRel] Import failed. Check the code is correct.");
        JsonObject gist = JsonParser.parseString(ModHarness.http("POST", "/gists",
                "{\"files\":{\"galrarel_zones.json\":{\"content\":\"[1,2]\"}}}", "Authorization", "Bearer token").substring(4)).getAsJsonObject();
        // The gist exists, but its galrarel_zones.json holds [1,2], so the import fails on the
        // data and not on the fetch.
        ModHarness.run("/galrarel importzones " + gist.get("id").getAsString());
        ModHarness.await("§c[GalraRel] Import failed — invalid zone data.");

        // An empty token stops the export; the token is set back to token afterwards.
        GalraRelClient.config.githubToken = "";
        ModHarness.run("/galrarel exportzones");
        ModHarness.await("§c[GalraRel] No GitHub token set.");
        GalraRelClient.config.githubToken = "token";
    }
}
