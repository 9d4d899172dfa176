/*
 * Drives NavigationManager through the harness's text commands and checks the chat lines, beam
 * lines and rendered pixels that result. Three waypoints are posted once to the local API. Before
 * each test the admin rejoins, the test waits until WaypointManager lists all three, and then the
 * output is cleared, so count only sees that test's own lines. Tests move the player with move,
 * sneak, jump and tick. The frame command renders a PNG into the frames directory, and the beam
 * checks read the [beam] lines it adds to the output.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: waypoint activation on proximity, crouch and jump; the beam; the HUD box. */
class NavigationTest {

    /**
     * Temporary directory that receives every PNG the frame command writes.
     */
    static Path frames;

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        frames = Files.createTempDirectory("t1-nav");
        // Shared JSON prefix for the three waypoints, all at y 64, z 0 in section Hall. Each call
        // appends x, label, activation and range, so they sit on the x axis at 10, 20 and 30.
        String wp = "{\"pw\":\"MyPW\",\"section\":\"Hall\",\"server\":\"Elysium\",\"y\":64,\"z\":0,";
        ModHarness.http("POST", "/waypoint", wp + "\"x\":10,\"label\":\"Gate\",\"activation\":\"proximity\",\"range\":3}");
        ModHarness.http("POST", "/waypoint", wp + "\"x\":20,\"label\":\"Pad\",\"activation\":\"crouchteleport\",\"range\":2}");
        ModHarness.http("POST", "/waypoint", wp + "\"x\":30,\"label\":\"Lift\",\"activation\":\"jumpteleport\",\"range\":0}");
    }

    @BeforeEach
    void join() {
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await(() -> WaypointManager.getWaypoints("Elysium", "MyPW", "Hall").size() == 3, "waypoints");
        ModHarness.output().clear();
    }

    /**
     * Counts output lines that contain the text anywhere, so a short fragment such as Checkpoint
     * matches every checkpoint message.
     */
    static long count(String text) {
        return ModHarness.output().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void waypointsAdvanceOnlyByTheirOwnActivationInRange() {
        ModHarness.run("chat ᴇʟʏsɪᴜᴍ");
        NavigationManager.startNavigation("MyPW", "Hall", "Elysium", 50, 64, 0, "Redstone");
        assertEquals(1, count("§b[Navigate] §fType §e/pw MyPW §fthen follow the waypoints to §eRedstone§f."));
        // Gate is at x 10 with range 3. At 6.5 the player is 3.5 away and nothing fires. At 8 the
        // gap is 2, and proximity alone advances to Pad.
        ModHarness.run("move 6.5 64 0", "tick");
        assertEquals(0, count("Checkpoint"));
        ModHarness.run("move 8 64 0", "tick");
        assertEquals(1, count("§a[Navigate] §fCheckpoint reached! Next: §ePad §7(sneak to activate)"));

        // Pad is at x 20 with range 2. A sneak at x 25 (5 away) is ignored. A jump at 21.5 is
        // inside range but is the wrong action, so the count stays at 1 until the sneak.
        ModHarness.run("move 25 64 0", "sneak on", "tick", "sneak off", "tick");
        ModHarness.run("move 21.5 64 0", "jump", "tick", "tick");
        assertEquals(1, count("Checkpoint"));
        ModHarness.run("sneak on", "tick", "sneak off", "tick");
        assertEquals(1, count("§a[Navigate] §fCheckpoint reached! Next: §eLift §7(jump to activate)"));

        // Lift is a jump waypoint with range 0, yet here a jump at x 34, 4 blocks away, activates
        // it while a sneak at the same spot does not.
        ModHarness.run("move 34 64 0", "sneak on", "tick", "sneak off", "tick");
        assertEquals(0, count("Now head to"));
        ModHarness.run("jump", "tick");
        assertEquals(1, count("§a[Navigate] §fNow head to §eRedstone§f!"));

        // The final target is x 50. At x 44 (6 away) navigation is still running; at x 46 (4 away)
        // it reports arrival and stops.
        ModHarness.run("move 44 64 0", "tick");
        assertTrue(NavigationManager.isActive());
        ModHarness.run("move 46 64 0", "tick");
        assertEquals(1, count("§a[Navigate] §fYou've arrived at §eRedstone§f!"));
        assertFalse(NavigationManager.isActive());
    }

    @Test
    void startIsRefusedOnlyWhenBothRealmsAreKnownAndDiffer() {
        NavigationManager.startNavigation("MyPW", "Hall", "Elysium", 50, 64, 0, "Redstone");
        assertTrue(NavigationManager.isActive(), ModHarness.output().toString());
        ModHarness.run("/galrarel stopnav", "chat ᴄᴏsᴍɪᴄ");
        // After the Cosmic chat the player's realm is known. A lowercase elysium target is refused
        // with a message, while COSMIC is accepted, so the realm comparison ignores case.
        NavigationManager.startNavigation("MyPW", "Hall", "elysium", 50, 64, 0, "Redstone");
        assertFalse(NavigationManager.isActive());
        assertEquals(1, count("§c[Navigate] §fThis shop is on §eelysium§f but you are on §eCosmic§f."));
        NavigationManager.startNavigation("MyPW", "Hall", "COSMIC", 50, 64, 0, "Redstone");
        assertTrue(NavigationManager.isActive());
        ModHarness.run("/galrarel stopnav");
    }

    /**
     * Starts navigation to an "x y z" string with empty section and server, clears the output,
     * renders one frame and returns only the beam lines from that frame.
     */
    static List<String> beams(String target) {
        String[] xyz = target.split(" ");
        NavigationManager.startNavigation("MyPW", "", "", Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                Double.parseDouble(xyz[2]), "Iron");
        ModHarness.output().clear();
        ModHarness.run("frame " + frames.resolve("beam.png"));
        return ModHarness.output().stream().filter(l -> l.startsWith("[beam]")).toList();
    }

    @Test
    void beamIsDrawnOnlyBetweenTwoAndFiveHundredBlocks() {
        // Target distances: 1 block gives no beam, about 3.6 blocks (square root of 4 + 9) gives
        // one, 499 gives one and 501 gives none. So the beam is drawn only between 2 and 500
        // blocks.
        assertEquals(List.of(), beams("1 64 0"));
        // The beam's far end sits at the target's x and z offsets (-2, 3), and its alpha fades
        // from 200 to 0 along the line.
        assertEquals(List.of("[beam] 0.00 -0.81 0.00 rgba(0,170,255,200) -> -2.00 -1.12 3.00 rgba(0,170,255,0)"),
                beams("-2 64 3"));
        assertEquals(1, beams("499 64 0").size());
        assertEquals(List.of(), beams("501 64 0"));
        // Once navigation stops, a new frame draws no beam at all.
        ModHarness.run("/galrarel stopnav");
        ModHarness.run("frame " + frames.resolve("beam.png"));
        assertEquals(0, count("[beam]"));
    }

    @Test
    void hudBoxIsDrawnTopRightOnlyWhileNavigating() throws Exception {
        Path png = frames.resolve("hud.png");
        // The box is 160 px wide and 8 px in from the right edge of the 854 px frame: 854 - 160 -
        // 8 = 686. The two sampled pixels, (686, 8) and (686 + 159, 79), both lie inside it.
        int boxX = 854 - 160 - 8;
        NavigationManager.startNavigation("MyPW", "", "", 20, 64, 0, "Iron");
        ModHarness.run("frame " + png);
        assertEquals(0xFF00AAFF, ImageIO.read(png.toFile()).getRGB(boxX, 8));
        assertEquals(0xFF00AAFF, ImageIO.read(png.toFile()).getRGB(boxX + 159, 79));

        ModHarness.run("/galrarel stopnav", "frame " + png);
        // Without navigation the same pixel shows 0xFF87CEEB instead, so the box is no longer
        // drawn there.
        assertEquals(0xFF87CEEB, ImageIO.read(png.toFile()).getRGB(boxX, 8));
    }
}
