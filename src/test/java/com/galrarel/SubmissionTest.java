/*
 * Exercises the admin submission commands. A submission is started for a PW, sections are set,
 * shop signs beside storage and chat shop popups are recorded, section waypoints are added at the
 * player's position, and the submission is finished or cancelled. The tests check the chat replies
 * and what the API then holds under /shops and /waypoints. Ordered tests share one harness started
 * as the admin, so later checks see shops and waypoints posted earlier. The last tests exercise
 * WaypointManager.fetchAll directly: one refresh must wait for the one before it, and readers must
 * never see a partly rebuilt list.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters. The first test needs no submission to be running yet, and the second expects
 * exactly three shops and one waypoint on the API.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SubmissionTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("Logged in as");
    }

    static JsonObject get(String path) throws Exception {
        // Drops the status code and the character after it from the response, then parses the body
        // as a JSON object.
        return JsonParser.parseString(ModHarness.http("GET", path, null).substring(4)).getAsJsonObject();
    }

    @Test
    @Order(1)
    void commandsWithoutARunningSubmissionAreRefused() {
        ModHarness.output().clear();
        // Five commands go in, exactly four refusals are expected, and none of them may set a
        // section or start submitting.
        ModHarness.run("/galrarel addsection A Door proximity 101", "/galrarel setsection A",
                "/galrarel addsection A Door proximity 5", "/galrarel submitdone", "/galrarel cancelsubmit");
        long refusals = ModHarness.output().stream().filter(l -> l.startsWith("§c[GalraRel] No submission running")).count();
        assertEquals(4, refusals, ModHarness.output().toString());
        assertTrue(ModHarness.output().stream().noneMatch(l -> l.contains("Section set") || l.contains("Submitting")));
    }

    @Test
    @Order(2)
    void signsAndPopupAreRecordedAndSubmittedWithTheirSectionsAndWaypoint() throws Exception {
        ModHarness.run("/galrarel startsubmit MyPW");
        ModHarness.await("Submission started for §fMyPW");
        ModHarness.run("/galrarel setsection Aisle1");
        ModHarness.await("Section set to §fAisle1");

        // The Diamond and Iron Ingot signs at x 5 and x 3 sit beside the chest at x 4. The Stick
        // sign at (8, 64, 8) has no storage beside it, so it must not be recorded. Chunk 0, 0
        // holds all of these positions.
        ModHarness.run("block 4 64 4 chest",
                "sign 5 64 4 Bob|Selling 32|Diamond|$10.00 each",
                "sign 3 64 4 Bob|Buying 16|Iron Ingot|$2.50 each",
                "sign 8 64 8 Bob|Selling 5|Stick|$1.00 each",
                "load 0 0");
        ModHarness.await("Recorded §fDiamond");
        ModHarness.await("Recorded §fIron Ingot");

        // The player stands at x 10.5 when adding the section, and both the waypoint and the popup
        // shop recorded after it are expected at x 11.
        ModHarness.run("move 10.5 64 3.5", "/galrarel addsection Aisle2 Entrance proximity 5");
        ModHarness.await("Section §fAisle2 §awaypoint §fEntrance");
        // The stock "1,234" is expected to be read as 1234 with the comma dropped, and the price
        // as 4.0 from "$4.00 each".
        ModHarness.run("chat | Owner: Carl", "chat | SELLING ITEMS", "chat | Item: Gold Ingot [x64]",
                "chat | Stock: 1,234", "chat | Price per Gold Ingot ($4.00 each)");
        ModHarness.await("Recorded §fGold Ingot");

        ModHarness.run("/galrarel submitdone");
        ModHarness.await("§asent: §f3 §ashop(s) ok, §70 failed");
        assertTrue(ModHarness.output().stream().noneMatch(l -> l.contains("Stick")), "a sign without storage beside it");

        JsonObject shops = get("/shops");
        Map<String, JsonObject> byItem = new HashMap<>();
        // Keying by item name means a duplicate item would overwrite an entry. So the size of 3
        // also shows that the items are distinct.
        shops.entrySet().forEach(e -> byItem.put(e.getValue().getAsJsonObject().get("item").getAsString(),
                e.getValue().getAsJsonObject()));
        assertEquals(3, byItem.size(), shops.toString());
        assertEquals("Aisle1", byItem.get("Diamond").get("section").getAsString());
        assertEquals("buying", byItem.get("Iron Ingot").get("type").getAsString());
        assertEquals("Aisle1", byItem.get("Iron Ingot").get("section").getAsString());
        JsonObject gold = byItem.get("Gold Ingot");
        assertEquals("Aisle2", gold.get("section").getAsString());
        assertEquals("Carl", gold.get("seller").getAsString());
        assertEquals(1234, gold.get("quantity").getAsInt());
        assertEquals(4.0, gold.get("price").getAsDouble());
        assertEquals(11, gold.get("x").getAsInt());
        byItem.values().forEach(s -> assertEquals("MyPW", s.get("pw").getAsString()));

        // The waypoint may reach the API after the summary message appears, so this retries. A
        // failed request counts as not there yet.
        ModHarness.await(() -> {
            try { return get("/waypoints").size() == 1; } catch (Exception e) { return false; }
        }, "the section waypoint");
        JsonObject wp = get("/waypoints").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("MyPW", wp.get("pw").getAsString());
        assertEquals("Aisle2", wp.get("section").getAsString());
        assertEquals("Entrance", wp.get("label").getAsString());
        assertEquals(11, wp.get("x").getAsInt());
        assertEquals(5, wp.get("range").getAsInt());
    }

    @Test
    @Order(3)
    void aSectionsWaypointsArePostedInOrder() {
        // Posted one after another in the order they were added.
        ModHarness.run("/galrarel startsubmit MyPW");
        // The player moves to x 21.5 through 25.5, adding waypoints T1 to T5 to section Hall. The
        // local list must end up holding them in that order.
        for (int i = 1; i <= 5; i++)
            ModHarness.run("move " + (20 + i) + ".5 64 0.5", "/galrarel addsection Hall T" + i + " proximity 3");
        ModHarness.run("/galrarel submitdone");
        ModHarness.await(() -> List.of("T1", "T2", "T3", "T4", "T5").equals(WaypointManager.getWaypoints("unknown", "MyPW", "Hall")
                .stream().map(w -> w.label).toList()), "the section's waypoints in order");
    }

    @Test
    @Order(4)
    void aWaypointRefreshWaitsForTheOneBefore() throws Exception {
        // Refreshes do not interleave. The first one is held by a server that has not answered yet.
        String apiUrl = GalraRelClient.config.apiUrl;
        // The callbacks run on other threads, so the list records finishing order from several
        // threads at once.
        List<Integer> finished = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port. The first refresh connects and is accepted but never answered,
        // which holds it.
        try (ServerSocket held = new ServerSocket(0)) {
            GalraRelClient.config.apiUrl = "http://127.0.0.1:" + held.getLocalPort();
            WaypointManager.fetchAll(GalraRelClient.config).thenRun(() -> finished.add(1));
            try (Socket first = held.accept()) {
                // The real URL is restored before the second refresh, so it could finish at once
                // if it did not wait. The 500 ms wait gives it time to do so. Closing the sockets
                // then ends the held refresh.
                GalraRelClient.config.apiUrl = apiUrl;
                WaypointManager.fetchAll(GalraRelClient.config).thenRun(() -> finished.add(2));
                ModHarness.run("wait 500");
            }
        }
        ModHarness.await(() -> finished.size() == 2, "both refreshes");
        assertEquals(List.of(1, 2), finished);
    }

    @Test
    @Order(5)
    void cancelledSubmissionSendsNothing() throws Exception {
        ModHarness.output().clear();
        // The Coal popup is recorded under section Back, then the cancel drops it. A submitdone
        // after that is refused because nothing is running.
        ModHarness.run("/galrarel startsubmit MyPW", "/galrarel setsection Back",
                "chat | Owner: Dora", "chat | BUYING ITEMS", "chat | Item: Coal",
                "chat | Stock: 8", "chat | Price per Coal ($0.50 each)");
        ModHarness.await("Recorded §fCoal");
        ModHarness.run("/galrarel cancelsubmit");
        ModHarness.await("cancelled (1 shop(s) dropped)");
        ModHarness.run("/galrarel submitdone");
        ModHarness.await("§c[GalraRel] No submission running");
        // A new submission for Sand then goes through, and Coal never reaches /shops.
        ModHarness.run("move 30.5 64 3.5", "/galrarel startsubmit MyPW", "chat | Owner: Eve", "chat | SELLING ITEMS",
                "chat | Item: Sand", "chat | Stock: 2", "chat | Price per Sand ($1.00 each)");
        ModHarness.await("Recorded §fSand");
        ModHarness.run("/galrarel submitdone");
        ModHarness.await("§asent: §f1 §ashop(s) ok");   // a later submission is through
        assertFalse(get("/shops").toString().contains("Coal"));
    }

    // A shop the API refuses is counted as failed in the submission's report to the player
    @Test
    @Order(6)
    void aRefusedShopIsReportedAsFailed() {
        // With a wrong key, the API refuses the shop post. The sign at (40, 64, 2) sits beside the
        // chest at (40, 64, 3) in chunk 2, 0.
        String key = GalraRelClient.config.adminApiKey;
        GalraRelClient.config.adminApiKey = "wrong-key";
        try {
            ModHarness.run("/galrarel startsubmit MyPW", "block 40 64 3 chest",
                    "sign 40 64 2 SellerSue|Selling 64|Redstone|$150.00 each", "load 2 0");
            ModHarness.await("Recorded §fRedstone");
            ModHarness.run("/galrarel submitdone");
            ModHarness.await("§6[GalraRel] §aSubmission for §fMyPW §asent: §f0 §ashop(s) ok, §c1 failed");
        } finally {
            GalraRelClient.config.adminApiKey = key;
        }
    }

    @Test
    @Order(7)
    void theClientNeverSeesARefreshHalfBuilt() throws Exception {
        // Read on the client thread while one refresh after another rebuilds the waypoints.
        String wp = "{\"pw\":\"Big\",\"section\":\"S\",\"server\":\"unknown\",\"label\":\"W\",\"activation\":\"proximity\",";
        // This posts 300 waypoints for PW Big, section S, at x 0 to 299. The join after it waits
        // until all 300 are loaded before the refreshes start.
        for (int i = 0; i < 300; i++) ModHarness.http("POST", "/waypoint", wp + "\"x\":" + i + ",\"y\":64,\"z\":0}");
        WaypointManager.fetchAll(GalraRelClient.config).join();
        CompletableFuture<Void> last = null;
        // Thirty refreshes are started without waiting, and only the last future is kept. Since
        // refreshes run one after another, the last being done means every earlier one is done
        // too.
        for (int i = 0; i < 30; i++) last = WaypointManager.fetchAll(GalraRelClient.config);
        int fewest = 300;
        while (!last.isDone()) fewest = Math.min(fewest, WaypointManager.getWaypoints("unknown", "Big", "S").size());
        assertEquals(300, fewest);
    }
}
