/*
 * Defines four zones once as the admin and checks which zone ZoneManager reports at points on,
 * inside and just outside their edges. Where Big overlaps another zone, as at 5,10, the other zone
 * is reported rather than Big.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZoneRulesTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.await("Logged in as");
        // Corners given with the far corner first still make the rectangle 0..10 by 0..20, with
        // both edges included.
        define("Rect", "10 64 20", "0 64 0");
        // This zone is an L shape: x 30..40 for z 0..10 and x 30..35 for z 10..20, so 38,15 falls
        // in the notch.
        define("Ell", "30 64 0", "40 64 0", "40 64 10", "35 64 10", "35 64 20", "30 64 20");
        // This zone is a triangle where x - 50 + z stays at most 10: 52,2 gives 4, which is
        // inside, and 59,9 gives 18, which is outside.
        define("Tri", "50 64 0", "60 64 0", "50 64 10");
        define("Big", "0 64 0", "100 64 100");
    }

    static void define(String name, String... corners) {
        ModHarness.run("/galrarel zone start " + name);
        for (String c : corners) ModHarness.run("move " + c, "/galrarel zone corner");
        ModHarness.run("/galrarel zone finish");
    }

    static String zoneAt(int x, int z) {
        ZoneManager.ShopZone zone = ZoneManager.get().getZoneAt(x, z);
        return zone == null ? null : zone.name;
    }

    @Test
    void twoCornersMakeAnInclusiveRectangleAndMoreMakeAPolygon() {
        assertEquals(4, ZoneManager.get().getZones().size());
        String[][] cases = {
            {"0", "0", "Rect"}, {"10", "20", "Rect"}, {"5", "10", "Rect"}, {"11", "5", "Big"}, {"5", "21", "Big"},
            {"32", "15", "Ell"}, {"38", "5", "Ell"}, {"38", "15", "Big"}, {"29", "5", "Big"},
            {"52", "2", "Tri"}, {"59", "9", "Big"}, {"90", "90", "Big"},
        };
        for (String[] c : cases)
            assertEquals(c[2], zoneAt(Integer.parseInt(c[0]), Integer.parseInt(c[1])), c[0] + "," + c[1]);
        assertNull(zoneAt(-1, 5));
        assertNull(zoneAt(101, 50));
        assertEquals(false, ZoneManager.get().getZone("Rect").containsPoint(5, -1));
        assertEquals(false, ZoneManager.get().getZone("Tri").containsPoint(45, 5));
    }
}
