/*
 * Places shop signs in the test world, runs /galrarel scan as a restocker and checks which items
 * reach the webhook as low-stock alerts. It also checks how the alert cooldown holds back repeat
 * alerts for the same items.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScanRulesTest {

    @BeforeAll
    static void start() throws Exception {
        // Only Bob's signs are watched. Emerald and Lapis get their own thresholds, and the other
        // items fall back to the default threshold.
        ModHarness.start("\"watchedOwner\":\"Bob\",\"itemThresholds\":{\"Emerald\":20,\"Lapis\":2}");
        ModHarness.run("join " + ModHarness.RESTOCKER);
        ModHarness.await("Logged in as");
    }

    @Test
    void stockAtOrBelowThresholdAlertsOnceWithinTheCooldown() {
        // Expected alerts: Coal (10) and Emerald (15, at or below 20) are low, and Gold is out of
        // stock. Iron at 11 passes, Lapis at 5 is above its 2, Dirt belongs to Carl and Sand has
        // no stock line.
        ModHarness.run("sign 1 64 1 Bob|Selling 10|Coal|$1.00 each",
                "sign 2 64 1 Bob|Selling 11|Iron|$1.00 each",
                "sign 3 64 1 Bob|Out of Stock|Gold|$1.00 each",
                "sign 4 64 1 Bob|Selling 15|Emerald|$1.00 each",
                "sign 5 64 1 Bob|Selling 5|Lapis|$1.00 each",
                "sign 6 64 1 Carl|Selling 1|Dirt|$1.00 each",
                "sign 7 64 1 Bob||Sand|$1.00 each",
                "load 0 0");
        ModHarness.output().clear();
        ModHarness.run("/galrarel scan");
        ModHarness.await("§c3 low-stock alert(s) sent to Discord!");
        ModHarness.await(() -> ModHarness.api.webhookPosts.size() == 1, "the alert batch");
        String body = ModHarness.api.webhookPosts.get(0).body;
        for (String item : new String[]{"Coal", "Gold", "Emerald"}) assertTrue(body.contains("**" + item + "**"), body);
        for (String item : new String[]{"Iron", "Lapis", "Dirt", "Sand"}) assertTrue(!body.contains(item), body);
        assertTrue(body.indexOf("Gold") < body.indexOf("Coal"), "out of stock first");

        ModHarness.output().clear();
        // Within the cooldown, the same three items do not alert again.
        ModHarness.run("/galrarel scan");
        ModHarness.await("§6[GalraRel] §aAll shops OK (no low stock found)");

        // A zero cooldown lets the same three items alert a second time. The output was cleared
        // before the quiet scan, so exactly one alert line remains.
        ModHarness.run("/galrarel cooldown 0", "/galrarel scan");
        ModHarness.await("§c3 low-stock alert(s) sent to Discord!");
        ModHarness.await(() -> ModHarness.api.webhookPosts.size() == 2, "the second alert batch");
        assertEquals(1, ModHarness.output().stream().filter(l -> l.contains("alert(s) sent")).count());
    }
}
