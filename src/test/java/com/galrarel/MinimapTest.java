/*
 * Drives the minimap screen, opened with M, checking rendering through pixels of frames saved as
 * PNG. Actions are checked through drawn text, button labels and mod output. The first test takes
 * one zone from start to end: zoom and drag change which pixels show terrain, and D with two right
 * clicks draws a zone that is then named and saved. A scan then tints the zone by stock, and the
 * sidebar sets its threshold and owner before deleting it. Zones live in ZoneManager for the whole
 * JVM, so each test deletes those it creates.
 */
package com.galrarel;

import static com.galrarel.ModHarness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MinimapTest {

    @BeforeAll
    static void startAsAdmin() throws Exception {
        // Bob is the watched owner, so the empty Diamond sign in the first test becomes an alert.
        start("\"watchedOwner\":\"Bob\"");
    }

    /**
     * Saves one rendered frame to a temporary PNG through the host's frame command and reads it
     * back, so pixels can be compared by RGB.
     */
    static BufferedImage frame() throws Exception {
        File f = File.createTempFile("map", ".png");
        run("frame " + f);
        return ImageIO.read(f);
    }

    static void openMap() {
        closeScreen();
        run("key M", "tick");
        assertTrue(screen() instanceof MinimapScreen);
    }

    @Test
    void terrainZoomZoneDrawingStockColoursAndZoneEdits() throws Exception {
        // The player stands at 0.5, 0.5: the map centre pixel (347, 240) is that block, one block per pixel.
        run("join " + ADMIN);
        await(RoleManager::isAdmin, "the admin role");
        run("load 0 0", "sign 5 65 5 Bob|Selling 0|Diamond|$10");
        // Waits for chunk 0, 0's colours so the first frame already shows its terrain.
        await(() -> ChunkColourCache.hasChunk(0, 0), "chunk colours");
        openMap();
        BufferedImage img = frame();
        // With the centre at 347, 240, x 380 is block 33, outside chunk 0's blocks 0 to 15, so it
        // gives the empty colour. 354 is block 7, inside the chunk, and 365 is block 18, just
        // outside it.
        int empty = img.getRGB(380, 247);
        assertNotEquals(empty, img.getRGB(354, 247));
        assertEquals(empty, img.getRGB(365, 245));
        // Zooming in with + spreads the chunk over more pixels, so block 18's pixel gets painted;
        // − restores the scale.
        clickText("+");
        assertNotEquals(empty, frame().getRGB(365, 245));
        clickText("−");
        assertEquals(empty, frame().getRGB(365, 245));
        // After a 30-pixel drag to the right, pixel 384 shows block 384 − 347 − 30 = 7, inside the
        // chunk; dragging back empties it again.
        run("drag 200 100 230 100");
        assertNotEquals(empty, frame().getRGB(384, 247));
        run("drag 230 100 200 100");
        assertEquals(empty, frame().getRGB(384, 247));

        // D turns drawing on, and two right clicks mark corners at blocks −30, −30 and 50, 50.
        run("key D", "click 317 210 1", "click 397 290 1");
        assertTrue(buttonLabels().contains("Draw: ON"), buttonLabels().toString()); // issue 11.7: D relabels the button
        clickText("Finish Zone", -1, 0);
        run("click 400 258");
        // The six backspaces clear the default name, six characters long like Zone 1 in the
        // refusals test, before Shelf is typed.
        for (int i = 0; i < 6; i++) run("key BACKSPACE");
        run("type Shelf", "key ENTER");
        await("§a[GalraRel] Zone saved: §fShelf");
        assertTrue(buttonLabels().contains("Draw: OFF"), buttonLabels().toString()); // and so does saving the zone
        ZoneManager.ShopZone zone = ZoneManager.get().getZone("Shelf");
        assertEquals(2, zone.corners.size());
        // Pixel 322, 215 is block −25, −25, inside the zone, so this is the zone's colour before
        // any scan.
        int plain = frame().getRGB(322, 215);

        clickText("Scan Now");
        await("Auto-assigned §fDiamond §ato zone §fShelf");
        await("Scanned all. 1 alert(s).");
        int stocked = frame().getRGB(322, 215);
        // Before the scan the zone pixel is more blue than red; after the scan finds the empty
        // Diamond sign it is more red than blue.
        assertTrue((plain & 0xFF) > (plain >> 16 & 0xFF), Integer.toHexString(plain));
        assertTrue((stocked >> 16 & 0xFF) > (stocked & 0xFF), Integer.toHexString(stocked));

        // Clicking inside the zone selects it for the sidebar actions.
        run("click 322 215");
        awaitText("Selected: Shelf");
        clickText("Set Threshold");
        run("click 420 258");
        for (int i = 0; i < 3; i++) run("key BACKSPACE");
        run("type 5", "key ENTER");
        await("Threshold set to §f5 §afor zone §fShelf §7(1 items)");
        // The threshold is set for every item of the zone, here Diamond alone, and written to
        // galrarel.json at once.
        assertEquals(5, GalraRelClient.config.itemThresholds.get("Diamond"));
        assertTrue(Files.readString(configDir.resolve("galrarel.json")).contains("\"Diamond\": 5"));

        clickText("Set Owner");
        run("click 400 258", "type Carl", "key ENTER");
        await("Zone §fShelf §aowner set to: §fCarl");
        assertEquals("Carl", ZoneManager.get().getZone("Shelf").ownerName);

        clickText("Delete Zone");
        await("Deleted zone: §fShelf");
        assertNull(ZoneManager.get().getZone("Shelf"));

        // Settings and Theme replace the map with their own screens, so the map is opened again
        // between them.
        clickText("Reduce Lag");
        assertTrue(buttonLabels().contains("⚡ Lag: ON"), buttonLabels().toString());
        clickText("Settings");
        assertTrue(screen() instanceof SettingsScreen);
        openMap();
        clickText("Theme");
        assertTrue(screen() instanceof ThemePickerScreen);
    }

    // Many zones: scrolled to the end, the sidebar shows the last entry above the scroll hint
    @Test
    void sidebarScrollsToTheLastEntry() {
        run("join " + ADMIN);
        await(RoleManager::isAdmin, "the admin role");
        // Six two-corner zones are built by commands at x 1010 to 1061, far from the map around
        // the origin.
        for (int i = 1; i <= 6; i++)
            run("/galrarel zone start List" + i, "move " + (1000 + 10 * i) + " 64 1000", "/galrarel zone corner",
                    "move " + (1001 + 10 * i) + " 64 1001", "/galrarel zone corner", "/galrarel zone finish");
        run("move 0.5 64 0.5");                                  // the zones off the map: their names only in the sidebar
        openMap();
        // Twenty scroll steps over the sidebar at x 780 go past its end, so the list rests at its
        // last position.
        for (int i = 0; i < 20; i++) run("scroll 780 240 -1");
        List<Drawn> rows = drawn();
        Drawn last = rows.stream().filter(d -> d.text().equals("List6")).findFirst().orElseThrow(() -> new AssertionError(screenText()));
        Drawn hint = rows.stream().filter(d -> d.text().startsWith("↑↓")).findFirst().orElseThrow();
        // The last zone's No items line must lie below the List6 name and at least 10 pixels above
        // the hint, so the hint does not cover it.
        assertTrue(rows.stream().anyMatch(d -> d.text().contains("No items") && d.y() > last.y() && d.y() + 10 <= hint.y()), screenText());
        for (int i = 1; i <= 6; i++) run("/galrarel zone delete List" + i);
    }

    @Test
    void refusals() {
        run("join " + ADMIN);
        await(RoleManager::isAdmin, "the admin role");
        openMap();
        // Finishing with no corners is refused.
        clickText("Finish Zone", -1, 0);
        await("Need at least 2 corners first.");
        run("key D", "click 300 300 1", "click 320 320 1");
        clickText("Finish Zone", -1, 0);
        // ENTER accepts the default name, Zone 1.
        run("key ENTER");
        await("Zone saved: §fZone 1");
        run("click 310 310");
        clickText("Set Threshold");
        // A threshold that is not a number is refused.
        run("click 420 258", "type x", "key ENTER");
        await("§c[GalraRel] Invalid number.");
        clickText("Delete Zone");
        await("Deleted zone: §fZone 1");

        // As the restocker, turning drawing on is refused for lack of permission.
        run("join " + RESTOCKER);
        await("Logged in as §eRestocker");
        openMap();
        clickText("Draw: OFF");
        await("§c[GalraRel] You don't have permission to create zones.");
    }
}
