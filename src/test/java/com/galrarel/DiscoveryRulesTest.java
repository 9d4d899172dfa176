/*
 * Checks how the mod discovers shops and the current realm from world and chat events fed through
 * the console host. Signs are placed with block and sign commands and loaded with load. Each test
 * then checks what the ApiServer holds by looking up a shop by its x coordinate with
 * ModHarness.shopAt. Chat pop-ups are fed line by line and judged by the output lines saying
 * Recorded. The mod starts once for the class, and before each test the admin rejoins with the
 * output cleared.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules under jobs 6 and 7: shop signs next to storage, shop pop-ups in chat, realm detection. */
class DiscoveryRulesTest {

    @BeforeAll
    static void start() throws Exception {
        ModHarness.start();
    }

    @BeforeEach
    void join() {
        // Rejoining and clearing the output keeps count and await from matching lines left by an
        // earlier test.
        ModHarness.run("join " + ModHarness.ADMIN);
        ModHarness.output().clear();
    }

    /**
     * Counts output lines containing the text; a line is counted once however often the text
     * appears in it.
     */
    static long count(String text) {
        return ModHarness.output().stream().filter(l -> l.contains(text)).count();
    }

    @Test
    void signsNeedBothPatternsAndAdjacentStorage() {
        // The German locale writes decimals with a comma, so this catches price text that would
        // follow the default locale.
        Locale.setDefault(Locale.GERMANY); // issue 11.3: the price in the JSON body must not follow the locale
        // Storage sits one block off each sign: beside it for x 64 and 75, below for 66, above for
        // 68, and one block along z for 70. Only x 64, 66, 68 and 70 should become shops. x 72 has
        // no storage, x 74 has text after each, and x 76 says Sell rather than Selling. The first
        // chat line sets the realm to Cosmic.
        ModHarness.run("chat ᴄᴏsᴍɪᴄ",
                "block 65 64 64 chest", "sign 64 64 64 §aBob|selling 64|★ Redstone|$1,250 each",
                "block 66 63 66 hopper", "sign 66 64 66 Ann|Buying 5|Sand|$3 each",
                "block 68 65 68 shulker_box", "sign 68 64 68 Ann|Selling 1|Glass|$0.5 each",
                "block 70 64 71 barrel", "sign 70 64 70 Ann|Selling 2|Coal|$7 EACH",
                "sign 72 64 72 Ann|Selling 3|Clay|$4 each",
                "block 75 64 74 chest", "sign 74 64 74 Ann|Selling 3|Dirt|$5 each please",
                "block 77 64 76 chest", "sign 76 64 76 Ann|Sell 3|Dirt|$5 each",
                "load 4 4");
        // Posting is asynchronous, so each expected shop is polled for before its fields are
        // checked.
        for (int x : new int[] {64, 66, 68, 70})
            ModHarness.await(() -> ModHarness.shopAt(false, x) != null, "shop at x " + x);

        JsonObject a = ModHarness.shopAt(false, 64);
        assertEquals("Bob", a.get("seller").getAsString());
        assertEquals("Redstone", a.get("item").getAsString());
        assertEquals("selling", a.get("type").getAsString());
        // $1,250 gives 1250.0: the thousands comma is dropped even under the German locale. The
        // colour code before Bob and the star before Redstone are stripped as well.
        assertEquals(1250.0, a.get("price").getAsDouble());
        assertEquals("Cosmic", a.get("server").getAsString());
        assertEquals(64, a.get("y").getAsInt());
        assertEquals(5, ModHarness.shopAt(false, 66).get("quantity").getAsInt());
        assertEquals("buying", ModHarness.shopAt(false, 66).get("type").getAsString());
        assertEquals(0.5, ModHarness.shopAt(false, 68).get("price").getAsDouble());
        assertNull(ModHarness.shopAt(false, 72), "no storage next to it");
        assertNull(ModHarness.shopAt(false, 74), "text after each");
        assertNull(ModHarness.shopAt(false, 76), "no Selling/Buying quantity");
    }

    @Test
    void runningSubmissionTakesSignsInsteadOfTheApi() {
        // While a submission runs, the sign is recorded locally, as the Recorded message shows,
        // instead of being posted.
        ModHarness.run("/galrarel startsubmit MyPW", "block 97 64 96 chest",
                "sign 96 64 96 Ann|Selling 4|Coal|$2 each", "load 6 6");
        ModHarness.await("§aRecorded §fCoal §7(selling, $2.00) §aby §fAnn");
        ModHarness.run("/galrarel cancelsubmit", "block 113 64 96 chest", "sign 112 64 96 Ann|Selling 4|Coal|$2 each", "load 7 6");
        // Waiting for the sign placed after cancelsubmit shows posting has resumed, so the null
        // check on x 96 is not just early.
        ModHarness.await(() -> ModHarness.shopAt(false, 112) != null, "a later sign posted");
        assertNull(ModHarness.shopAt(false, 96));
    }

    @Test
    void popupNeedsOwnerFirstAndAllFieldsAndARunningSubmission() {
        // Zed's pop-up comes before startsubmit and is not recorded. The lines right after
        // startsubmit have no Owner line and are not recorded either. Bea's Owner line comes after
        // Iron's Item line, and that pop-up is still unrecorded when its SELLING line arrives. It
        // is recorded only once a later Item line follows.
        ModHarness.run("chat ᴀʀᴄᴀɴᴇ", "move 120.5 64 0.5",
                "chat | Owner: Zed  | BUYING ITEMS", "chat | Item: Coal", "chat | Stock: 5",
                "chat | Price per Coal ($1.00 each)",
                "/galrarel startsubmit MyPW",
                "chat | Item: Coal", "chat | Stock: 5", "chat | Price per Coal ($1.00 each)", "chat | SELLING ITEMS",
                "chat | Owner: Amy  | SELLING ITEMS", "chat | Item: Iron [x8]", "chat | Owner: Bea",
                "chat | Stock: 3", "chat | Price per Iron ($4.00 each)", "chat | SELLING ITEMS");
        // Nothing is recorded yet: the pop-up before startsubmit does not count, and Bea's still
        // lacks an item.
        assertEquals(0, count("Recorded"));
        ModHarness.run("chat | Item: Gold [x8]");
        ModHarness.await("§aRecorded §fGold §7(selling, $4.00) §aby §fBea");

        // Stock: lots is not a number, so Zed's pop-up stays unrecorded until the numeric 1,234
        // arrives. The $1,000.00 price is read as 1000.00.
        ModHarness.run("move 130.5 64 0.5", "chat | Owner: Zed  | BUYING ITEMS", "chat | Item: Coal", "chat | Stock: lots",
                "chat | Price per Coal ($1,000.00 each)");
        assertEquals(1, count("Recorded"));
        ModHarness.run("chat | Stock: 1,234");
        ModHarness.await("§aRecorded §fCoal §7(buying, $1000.00) §aby §fZed");
        // submitdone sends the recorded shops, which then show up under /shops, read by
        // shopAt(true, …).
        ModHarness.run("/galrarel submitdone");
        ModHarness.await(() -> ModHarness.shopAt(true, 131) != null, "submitted shop");
        assertEquals(1234, ModHarness.shopAt(true, 131).get("quantity").getAsInt());
        assertEquals("Arcane", ModHarness.shopAt(true, 131).get("server").getAsString());
    }

    @Test
    void realmIsTheFirstKnownNameAndStaysUntilDisconnect() {
        // Right after the join in join(), no realm is known.
        assertEquals("unknown", ShopDiscoveryManager.getServerAddress());
        ModHarness.run("chat You are on ᴀʀᴄᴀɴᴇ");
        assertEquals("Arcane", ShopDiscoveryManager.getServerAddress());
        // A chat line naming no realm leaves the realm unchanged.
        ModHarness.run("chat hello");
        assertEquals("Arcane", ShopDiscoveryManager.getServerAddress());
        ModHarness.run("chat ᴀʀᴄᴀɴᴇ → ᴄᴏsᴍɪᴄ → ᴇʟʏsɪᴜᴍ");
        // When a line names several realms, the last one is taken: Elysium here, and Cosmic on the
        // next line.
        assertEquals("Elysium", ShopDiscoveryManager.getServerAddress());
        ModHarness.run("chat ᴀʀᴄᴀɴᴇ or ᴄᴏsᴍɪᴄ");
        assertEquals("Cosmic", ShopDiscoveryManager.getServerAddress());
    }
}
