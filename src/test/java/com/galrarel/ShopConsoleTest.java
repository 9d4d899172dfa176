/*
 * Tests the admin shop console from end to end. Each test posts pending shops to the API over
 * HTTP, opens the console with the N key and the Shops entry, then clicks, types and scrolls like
 * a player. It then checks the console's drawn text and button labels, and what the API has
 * stored. All tests share one harness, started once and logged in as the admin, so shops and
 * settings left by one test are still there for the next. Tests that need an exact count post to
 * /shop/clear first. Tests that provoke refusals swap in a wrong admin API key and put the real
 * one back in a finally block.
 */
package com.galrarel;

import static com.galrarel.ModHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters because tests build on what earlier ones leave. For example, the third test
 * expects Wool to be the only pending shop because the first test ran Clear Queue.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopConsoleTest {

    /**
     * Joins as the admin and waits for the login message, so every test starts logged in with that
     * role.
     */
    @BeforeAll
    static void startAsAdmin() throws Exception {
        start();
        run("join " + ADMIN);
        await("Logged in as");
    }

    /**
     * Each call passes a different x, so the shops sit at separate positions. The check on "200"
     * reads the status code at the start of the harness's response text.
     */
    static void pending(String item, int x) throws Exception {
        String r = http("POST", "/shop", "{\"server\":\"Elysium\",\"x\":" + x + ",\"y\":64,\"z\":5,\"seller\":\"Sam\","
                + "\"type\":\"selling\",\"item\":\"" + item + "\",\"quantity\":3,\"price\":5}");
        assertTrue(r.startsWith("200"), r);
    }

    static void openConsole() {
        // Closes any open screen first, so the N key opens the menu rather than acting on a screen
        // left over from a previous test. The tick lets the key press be handled before Shops is
        // clicked.
        closeScreen();
        run("key N", "tick");
        clickText("Shops");
        assertTrue(screen() instanceof ShopConsoleScreen);
    }

    @Test
    @Order(1)
    void reviewsPendingShopsAndRunsTheScanControls() throws Exception {
        // The console lists shops newest first, so the rows read Sand, Coal, Gold. The first
        // Confirm, Reject and Edit buttons act on the top row.
        pending("Gold", 200);
        pending("Coal", 210);
        pending("Sand", 220);
        openConsole();
        awaitText("Pending Review (3)");

        // Newest first: Sand. Confirm without a PW opens the PW field instead.
        clickText("Confirm");
        awaitText("Enter the PW name in the field first.");
        run("type MyPW");
        clickText("Confirm");
        awaitText("Pending Review (2)");
        assertTrue(http("GET", "/shops", null).contains("\"pw\":\"MyPW\",\"server\":\"Elysium\",\"item\":\"Sand\""));

        // With Sand confirmed, Coal is now the top row, so this Reject removes Coal and leaves
        // only Gold.
        clickText("Reject");
        awaitText("Pending Review (1)");
        assertFalse(http("GET", "/shops/unconfirmed", null).contains("Coal"));

        // Issue 6.1: the price edit is a real PATCH.
        clickText("Edit");
        // The four backspaces empty the price field before 7.5 is typed, so the PATCH carries
        // exactly 7.5 for Gold.
        run("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type 7.5");
        clickText("Done");
        awaitText("Price updated.");
        assertTrue(http("GET", "/shops/unconfirmed", null).contains("\"price\":7.5"));

        clickText("Others Submit: ON", -1, 0);
        awaitText("others_submit → false");
        assertTrue(http("GET", "/shop/settings", null).contains("\"others_submit\":false"));
        clickText("Discovery: ON", -1, 0);
        awaitText("discovery_enabled → false");
        clickText("Browser: ON", -1, 0);
        awaitText("browser_enabled → false");
        // This is a plain substring match, so it depends on the API writing the three keys in this
        // order.
        assertTrue(http("GET", "/shop/settings", null).contains("\"browser_enabled\":false,\"others_submit\":false,\"discovery_enabled\":false"));

        // The three server toggles are already off, so turning off the personal scanner leaves no
        // scanning at all. The client flag changes at once, but the chat message has to be
        // awaited.
        clickText("My Scanner: ON", -1, 0);
        assertFalse(ShopDiscoveryManager.personalScanEnabled);
        awaitText("All scanning is now disabled.");

        // Starting from 0, each ▶ adds one chunk, so two clicks give 2 chunks, shown as 32 blocks.
        // Three ◀ from 2 end at 0, so the radius stops at 0, which means the full render distance.
        clickText("▶");
        clickText("▶");
        assertEquals(2, ShopDiscoveryManager.scanRadiusChunks);
        awaitText("Scan Range: 32b");
        clickText("◀");
        clickText("◀");
        clickText("◀");
        assertEquals(0, ShopDiscoveryManager.scanRadiusChunks);
        awaitText("Scan radius: full render distance");

        clickText("Force Rescan");
        awaitText("Rescan armed — 2 shop(s)");
        // Gold is the one unconfirmed shop left, so the queue is cleared of 1 shop and the list
        // becomes empty.
        clickText("Clear Queue");
        awaitText("Cleared 1 unconfirmed shop(s).");
        awaitText("No pending shops");
    }

    @Test
    @Order(2)
    void togglesShowTheLoadedState() throws Exception {
        // Issue 7.5: the three server toggles from GET /shop/settings, My Scanner from the client flag.
        http("POST", "/shop/settings", "{\"browser_enabled\":true,\"others_submit\":false,\"discovery_enabled\":false}");
        ShopDiscoveryManager.personalScanEnabled = false;
        openConsole();
        // The labels change only after the settings load finishes, so the test waits for one
        // loaded label before checking the rest.
        await(() -> buttonLabels().contains("Others Submit: OFF"), "loaded toggle labels in " + buttonLabels());
        assertTrue(buttonLabels().containsAll(java.util.List.of("My Scanner: OFF", "Discovery: OFF", "Browser: ON")), buttonLabels().toString());
        ShopDiscoveryManager.personalScanEnabled = true;
    }

    @Test
    @Order(3)
    void refusals() throws Exception {
        // Clear Queue in the first test left the queue empty, so Wool becomes the only pending
        // shop.
        pending("Wool", 230);
        openConsole();
        awaitText("Pending Review (1)");
        clickText("Edit");
        // Typing x leaves text in the price field that does not parse as a price, so Done refuses
        // it.
        run("type x");
        clickText("Done");
        awaitText("Invalid price.");
        clickText("Confirm");
        run("type NoSuchPW");
        clickText("Confirm");
        awaitText("Failed — check PW name is exact.");

        // Every admin call made while the wrong key is set is refused. The saved key is restored
        // in the finally block even if an await fails.
        String key = GalraRelClient.config.adminApiKey;
        GalraRelClient.config.adminApiKey = "wrong-key";
        try {
            clickText("Reject");
            awaitText("Failed to reject.");
            clickText("Force Rescan");
            awaitText("Failed to reset scan cooldown.");
            clickText("Clear Queue");
            awaitText("Failed to clear queue.");
            clickText("⟳ Refresh");
            // A refused load leaves the list showing no pending shops. The API still holds Wool,
            // as the check after the finally block shows.
            awaitText("No pending shops");
        } finally {
            GalraRelClient.config.adminApiKey = key;
        }
        assertTrue(http("GET", "/shops/unconfirmed", null).contains("Wool"));
    }

    @Test
    @Order(4)
    void listEndsAboveTheControls() throws Exception {
        // Scrolled to the end, the last of 8 pending shops lies wholly above the info bar and buttons.
        http("POST", "/shop/clear", null);
        // This posts Item1 to Item8 at x 301 to 308. With newest first, Item8 is the top row and
        // Item1 the bottom one.
        for (int i = 1; i <= 8; i++) pending("Item" + i, 300 + i);
        openConsole();
        awaitText("Pending Review (8)");
        // Scrolling 10 steps down is more than needed to reach the end of an 8-row list.
        run("scroll 400 200 -10");
        List<Drawn> d = drawn();
        // Texts sit 6 px into the info bar and into the 48 px rows.
        int barTop = d.stream().filter(t -> t.text().startsWith("My Scanner")).mapToInt(Drawn::y).min().getAsInt() - 6;
        // Each row's label ends with " ×3" because every pending shop has quantity 3, so the last
        // match is the bottom row.
        Drawn last = d.stream().filter(t -> t.text().endsWith(" ×3")).reduce((a, b) -> b).orElseThrow();
        assertEquals("Item1 ×3", last.text());
        // The row's top is its label's y minus 6, and a row is 48 px tall. So a label at y 340
        // gives a row ending at 382, which must not pass the bar's top.
        assertTrue(last.y() - 6 + 48 <= barTop, last + " ends below the info bar's top " + barTop);
    }

    @Test
    @Order(5)
    void refreshTwiceListsEachShopOnce() throws Exception {
        http("POST", "/shop/clear", null);
        pending("Lead", 400);
        pending("Zinc", 410);
        openConsole();
        awaitText("Pending Review (2)");
        // If both loads added their rows to the list, the console would show 4 shops. The wait
        // lets both loads finish before the count of 2 is checked.
        run("click 776 38", "click 776 38"); // ⟳ Refresh twice, the second before the first load ends
        run("wait 1000");
        awaitText("Pending Review (2)");
    }

    @Test
    @Order(6)
    void enterAfterConfirmWithoutPwKeepsThatShopsPrice() throws Exception {
        http("POST", "/shop/clear", null);
        pending("Lead", 400);
        // Zinc is posted at price 9, unlike the helper's 5, so a price carried over from Lead's
        // edit would show up in Zinc's stored price.
        http("POST", "/shop", "{\"server\":\"Elysium\",\"x\":410,\"y\":64,\"z\":5,\"seller\":\"Sam\","
                + "\"type\":\"selling\",\"item\":\"Zinc\",\"quantity\":3,\"price\":9}");
        openConsole();
        awaitText("Pending Review (2)");
        // Rows newest first: edit Lead ($5), then Confirm Zinc ($9) with no PW, then Enter.
        clickText("Edit", 1, 0);
        clickText("Confirm", 0, 0);
        run("key ENTER");
        awaitText("Price updated.");
        // The Enter commits Lead's edit, as "Price updated." shows. Zinc, the row whose Confirm
        // opened the PW field, must keep its 9.0.
        assertEquals(9.0, shopAt(false, 410).get("price").getAsDouble());
    }

    @Test
    @Order(7)
    void failedReloadSaysSo() throws Exception {
        pending("Tin", 420);
        openConsole();
        awaitText("Tin ×3");
        clickText("Confirm");
        run("type MyPW");
        clickText("Confirm");
        // The reload after the confirm runs on the client thread, here only once the key is refused.
        for (int i = 0; i < 500 && shopAt(true, 420) == null; i++) Thread.sleep(20);
        String key = GalraRelClient.config.adminApiKey;
        GalraRelClient.config.adminApiKey = "wrong-key";
        try {
            awaitText("Failed to load: HTTP 403");
        } finally {
            GalraRelClient.config.adminApiKey = key;
        }
    }
}
