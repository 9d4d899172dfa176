/*
 * Tests ShopBrowserScreen and AdminShopBrowserScreen against shops posted to the local API. Three
 * shops are seeded once, and the admin joins on Elysium. openBrowser reopens the browser with H
 * and waits for the shop count. rows reads the item labels in draw order. assertHoverTint renders
 * the screen with the mouse over a row and samples the row's background. The admin test adds a
 * fourth shop.
 */
package com.galrarel;

import static com.galrarel.ModHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import net.minecraft.class_332;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShopBrowserTest {

    @BeforeAll
    static void startAndSeedShops() throws Exception {
        start();
        // Seed shops: Diamond sells at 10 (MyPW A, Elysium), Emerald sells at 50 (MyPW B, Cosmic)
        // and Iron Ingot buys at 2 (North Shop, no section, Elysium). Distinct x values keep them
        // apart.
        shop("MyPW", "A", "Elysium", "Diamond", "selling", 10, 100);
        shop("MyPW", "B", "Cosmic", "Emerald", "selling", 50, 110);
        shop("North Shop", "", "Elysium", "Iron Ingot", "buying", 2, 120);
        run("join " + ADMIN);
        await("Logged in as");
        // This realm chat sets the player's realm to Elysium, which the refusal message in
        // navigateRefusesAShopOnAnotherRealm relies on.
        run("chat Welcome to ᴇʟʏsɪᴜᴍ");
    }

    static void shop(String pw, String section, String server, String item, String type, double price, int x) throws Exception {
        // Every shop has quantity 3, which is why rows picks labels containing ×3.
        String r = http("POST", "/shop", "{\"pw\":\"" + pw + "\",\"section\":\"" + section + "\",\"server\":\"" + server
                + "\",\"x\":" + x + ",\"y\":64,\"z\":5,\"seller\":\"Sam\",\"type\":\"" + type + "\",\"item\":\"" + item
                + "\",\"quantity\":3,\"price\":" + price + "}");
        assertTrue(r.startsWith("200"), r);
    }

    static void openBrowser() {
        closeScreen();
        run("key H", "tick");
        assertTrue(screen() instanceof ShopBrowserScreen);
        awaitText("3 shops");
    }

    /** The shop names the list draws, top to bottom. */
    static String rows() {
        StringBuilder sb = new StringBuilder();
        // Keeps each drawn label containing ×3 and strips that suffix, so Diamond ×3 becomes
        // Diamond;.
        for (Drawn d : drawn()) if (d.text().contains(" ×3")) sb.append(d.text().replace(" ×3", "")).append(';');
        return sb.toString();
    }

    /** With the mouse on the item's row, its background is a light tint over rowA, not white. */
    static void assertHoverTint(String item) {
        Drawn d = drawn().stream().filter(t -> t.text().equals(item + " ×3")).findFirst().orElseThrow();
        BufferedImage img = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        screen().method_25394(new class_332(img), d.x(), d.y(), 1.0f);
        // Samples 5 px left of and 3 px above the label, inside its row. A hovered row must differ
        // from both white and the plain rowA colour.
        int colour = img.getRGB(d.x() - 5, d.y() - 3);
        assertNotEquals(0xFFFFFFFF, colour);
        assertNotEquals(ThemeManager.rowA(), colour);
    }

    @Test
    void listsFiltersSortsAndNavigates() {
        openBrowser();
        assertEquals("Diamond;Emerald;Iron Ingot;", rows());
        assertHoverTint("Diamond");
        // Price ↓ orders the prices 50, 10, 2; Price ↑ orders them 2, 10, 50.
        clickText("Price ↓");
        assertEquals("Emerald;Diamond;Iron Ingot;", rows());
        clickText("Price ↑");
        assertEquals("Iron Ingot;Diamond;Emerald;", rows());
        // Sell keeps the two selling shops and Buy keeps the one buying shop. The Cosmic server
        // filter then leaves only Emerald.
        clickText("Sell");
        assertEquals("Diamond;Emerald;", rows());
        clickText("Buy");
        assertEquals("Iron Ingot;", rows());
        clickText("All", -1, 0);
        clickText("Cosmic");
        assertEquals("Emerald;", rows());
        clickText("All");
        run("click 100 62", "type dia");
        assertEquals("Diamond;", rows());
        // Three backspaces clear dia. A $20 price filter drops Emerald at 50, still sorted by
        // Price ↑ (2 then 10), until Sort: Default restores the seed order.
        run("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "click 300 62", "type $20");
        assertEquals("Iron Ingot;Diamond;", rows());
        clickText("Sort: Default");
        assertEquals("Diamond;Iron Ingot;", rows());

        // Navigate on the first row starts navigation to Diamond in MyPW. Clicking the Navigating
        // label then stops it.
        clickText("Navigate");
        await("§b[Navigate] §fHead to §eDiamond §fin §aMyPW");
        assertTrue(NavigationManager.isActive());
        assertEquals("MyPW", NavigationManager.getTargetPw());
        awaitText("Navigating");
        clickText("Navigating");
        await("Navigation stopped");
        assertFalse(NavigationManager.isActive());
    }

    @Test
    void navigateRefusesAShopOnAnotherRealm() {
        // Issue 6.4: the row's own server goes to NavigationManager.
        openBrowser();
        clickText("Cosmic");
        // Emerald is on Cosmic while the player is on Elysium, so navigation is refused and the
        // message names the row's own server.
        clickText("Navigate");
        await("§c[Navigate] §fThis shop is on §eCosmic§f but you are on §eElysium§f.");
        assertFalse(NavigationManager.isActive());
    }

    @Test
    void refreshTwiceListsEachShopOnce() {
        openBrowser();
        run("click 793 38", "click 793 38"); // ⟳ twice, the second before the first load ends
        // After both loads finish, each shop appears once, not twice.
        run("wait 1000");
        assertEquals("Diamond;Emerald;Iron Ingot;", rows());
    }

    @Test
    void disabledBrowserSaysSo() throws Exception {
        // With the browser switched off on the server, H shows the disabled message. The finally
        // block switches it back on for the other tests.
        http("POST", "/shop/settings", "{\"browser_enabled\":false}");
        try {
            closeScreen();
            run("key H", "tick");
            awaitText("Shop Browser has been temporarily disabled.");
        } finally {
            http("POST", "/shop/settings", "{\"browser_enabled\":true}");
        }
    }

    @Test
    void adminBrowserFiltersBySectionAndServerAndDeletes() throws Exception {
        // Adds a fourth shop: Sponge, in North Shop's Cellar section on Cosmic.
        shop("North Shop", "Cellar", "Cosmic", "Sponge", "selling", 4, 130);
        closeScreen();
        run("key N", "tick");
        clickText("Shop Browser");
        assertTrue(screen() instanceof AdminShopBrowserScreen);
        awaitText("4 shops");
        assertHoverTint("Sponge");
        run("click 793 38", "click 793 38"); // ⟳ twice, the second before the first load ends
        run("wait 1000");
        awaitText("4 shops");
        // Cosmic matches Emerald and Sponge (2 shops). The search field at x 400 then matches cell
        // against the Cellar section, leaving only Sponge, which Delete removes.
        clickText("Cosmic");
        awaitText("2 shops");
        clickText("All");
        awaitText("4 shops");
        run("click 400 62", "type cell");
        awaitText("1 shops");
        clickText("Delete");
        // Polls the API until Sponge is gone; a failed request counts as not deleted yet.
        await(() -> { try { return !http("GET", "/shops", null).contains("Sponge"); } catch (Exception e) { return false; } }, "shop deleted");
        awaitText("deleted.");
    }
}
