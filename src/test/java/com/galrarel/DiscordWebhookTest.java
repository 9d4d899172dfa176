/*
 * Tests the mod's low-stock alert sending against a local ApiServer that records every webhook and
 * bot-alert post it receives. The shared setup starts the mod once with Bob as the watched owner
 * and logs in as the admin. Each test then either drives a scan through console commands or calls
 * DiscordWebhook.sendLowStockAlert directly with a fresh config. Sending is asynchronous, so each
 * check first polls the recorded post lists through awaitPosts before parsing the JSON body. Posts
 * from all tests land in the same lists, so each test sends to a URL path of its own and filters
 * on it.
 */
package com.galrarel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubapi.ApiServer;

class DiscordWebhookTest {

    @BeforeAll
    static void start() throws Exception {
        // ModHarness.start does its work only on its first call in the JVM, so this watchedOwner
        // setting holds for every test here; the first test relies on it to leave Alice's sign
        // out.
        ModHarness.start("\"watchedOwner\":\"Bob\"");
        ModHarness.run("join " + ModHarness.ADMIN);
        // Blocks until the mod reports the login, so later commands run as the logged-in admin.
        ModHarness.await("Logged in as");
    }

    /**
     * Polls until at least n recorded posts have a path containing pathPart, then returns only
     * those, in list order. The path filter keeps out posts from other tests sharing the list, and
     * the harness's 10 s timeout fails the test if they never come.
     */
    private static List<ApiServer.Received> awaitPosts(List<ApiServer.Received> list, String pathPart, int n) {
        ModHarness.await(() -> list.stream().filter(p -> p.path.contains(pathPart)).count() >= n, n + " posts to " + pathPart);
        return list.stream().filter(p -> p.path.contains(pathPart)).toList();
    }

    /**
     * Takes only the first entry of the post's embeds array.
     */
    private static JsonObject embed(ApiServer.Received post) {
        return post.json().getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    // Job 31 (through job 11): a scan batches the low-stock signs of the PW into one webhook embed, worst first
    @Test
    void scanSendsLowStockSignsAsOneSortedEmbed() {
        // Five signs at x 2 to 6 give three alerts: Iron (5) and Diamond (2) are low and Gold is
        // out of stock. Dirt at 64 is not low. Alice's empty Sand sign is left out because she is
        // not the watched owner. The load brings the chunk in before the scan reads it.
        ModHarness.run("sign 2 64 2 Bob|Selling 5|Iron|$10 each",
                "sign 3 64 2 Bob|Out of Stock|Gold|$50 each",
                "sign 4 64 2 Bob|Selling 2|Diamond|$90 each",
                "sign 5 64 2 Bob|Selling 64|Dirt|$1 each",
                "sign 6 64 2 Alice|Selling 0|Sand|$1 each",
                "load 0 0", "/galrarel scan");
        ModHarness.await("§c3 low-stock alert(s) sent to Discord!");

        ApiServer.Received post = awaitPosts(ModHarness.api.webhookPosts, "/webhook/alerts", 1).get(0);
        JsonObject embed = embed(post);
        assertEquals("📦 Scan Alert — Bob", embed.get("title").getAsString());
        // Out-of-stock and low-stock entries are counted apart: Gold makes the 1, while Diamond
        // and Iron make the 2.
        assertTrue(embed.get("description").getAsString().startsWith("🚨 **1** out of stock  ·  ⚠️ **2** low stock"));
        assertEquals(0xDD2222, embed.get("color").getAsInt());
        JsonArray fields = embed.getAsJsonArray("fields");
        // Out-of-stock entries get a field of their own, with no quantity, and the backticked
        // coordinates are the sign's block position.
        assertEquals("🚨 **Gold** · $50 each · `3, 64, 2`", fields.get(0).getAsJsonObject().get("value").getAsString());
        // Low-stock lines run worst first by share short of the threshold. Diamond at 2/10 is (10
        // − 2)/10 = 80.0% short and Iron at 5/10 is 50.0% short.
        assertEquals("⚠️ **Diamond** — 2/10 (80.0%) · $90 each · `4, 64, 2`\n"
                + "⚠️ **Iron** — 5/10 (50.0%) · $10 each · `2, 64, 2`",
                fields.get(1).getAsJsonObject().get("value").getAsString());
        assertEquals("GalraRel · 3 alert(s)", embed.getAsJsonObject("footer").get("text").getAsString());
        // A batch that fits one page carries no content line; the paged batch in the next test has
        // one.
        assertFalse(post.json().has("content"));
    }

    // Job 31: 23 alerts become pages of 10, 10 and 3; a page answered 429 is requeued behind the others
    @Test
    void pagesByTenAndRequeuesARateLimitedPage() {
        // A fresh config has no bot settings, so alerts go straight to the webhook URL. The test
        // expects the first page posted to this path to be answered with 429.
        GalraRelConfig config = new GalraRelConfig();
        config.webhookUrl = ModHarness.api.baseUrl() + "/webhook/ratelimited/pages";
        config.watchedOwner = "Bob";
        // Quantities 1 to 23 against a threshold of 100 give 23 alerts, and ten lines per page
        // makes pages of 10, 10 and 3.
        for (int i = 1; i <= 23; i++)
            DiscordWebhook.sendLowStockAlert(config, "Bob", "Item" + i, null, i, 100, null, null);

        List<ApiServer.Received> posts = awaitPosts(ModHarness.api.webhookPosts, "/webhook/ratelimited/pages", 3);
        // Page 1 met the 429, so it arrives last
        int[] pageOrder = {2, 3, 1};
        // Page 1 is requeued after the 429, so posts arrive as pages 2, 3 and 1, with 10, 3 and 10
        // lines.
        int[] lines = {10, 3, 10};
        for (int i = 0; i < 3; i++) {
            JsonObject post = posts.get(i).json();
            assertEquals("**Scan Results — Page " + pageOrder[i] + " of 3**", post.get("content").getAsString());
            JsonObject embed = embed(posts.get(i));
            assertEquals("GalraRel · 23 alert(s) · Page " + pageOrder[i] + "/3",
                    embed.getAsJsonObject("footer").get("text").getAsString());
            String value = embed.getAsJsonArray("fields").get(0).getAsJsonObject().get("value").getAsString();
            assertEquals(lines[i], value.split("\n").length);
            // The request body must not carry the URL it was sent to.
            assertFalse(post.has("webhook_url"));
        }
        // Sorted by share below threshold: qty 1 of 100 opens page 1, qty 23 closes page 3
        assertTrue(embed(posts.get(2)).toString().contains("**Item1** — 1/100"));
        // Index 1 is page 3, whose last line is Item23: at 23/100 it is 77% short, the smallest
        // share of the 23.
        assertTrue(embed(posts.get(1)).toString().contains("**Item23** — 23/100"));
    }

    // Job 31: with a channel and secret set, the batch goes to the bot endpoint instead of the webhook
    @Test
    void botModePostsToAlertEndpointWithSecret() {
        // The apiUrl, channel id and secret select the bot endpoint. The webhook URL is set as
        // well, so the last check can show it is left unused.
        GalraRelConfig config = new GalraRelConfig();
        config.apiUrl = ModHarness.api.baseUrl() + "/";
        config.webhookUrl = ModHarness.api.baseUrl() + "/webhook/unused";
        config.alertChannelId = "123456";
        config.botApiSecret = "s3cret";
        config.watchedOwner = "MyPW";
        // Two alerts sent back to back are expected to arrive together as one batch of two.
        DiscordWebhook.sendLowStockAlert(config, "MyPW", "Iron", "$5 each", 3, 8, "1, 2, 3", "Hall");
        DiscordWebhook.sendLowStockAlert(config, "MyPW", "Gold", "$9 each", 0, 8, "4, 5, 6", "Hall");

        ApiServer.Received alert = awaitPosts(ModHarness.api.botAlerts, "/galrarel/alert", 1).get(0);
        // The secret is read from the received request apart from its body. The body check below
        // makes sure no underscored secret or webhook key ends up in the JSON.
        assertEquals("s3cret", alert.secret);
        JsonObject body = JsonParser.parseString(alert.body).getAsJsonObject();
        assertEquals("123456", body.get("channel_id").getAsString());
        assertEquals("MyPW", body.get("pw_name").getAsString());
        JsonArray alerts = body.getAsJsonArray("alerts");
        assertEquals(2, alerts.size());
        // Gold, at 0 of 8, comes before Iron at 3 of 8, so bot batches are also sorted worst
        // first.
        assertEquals("Gold", alerts.get(0).getAsJsonObject().get("item").getAsString());
        assertEquals("Hall", alerts.get(1).getAsJsonObject().get("zone").getAsString());
        assertFalse(alert.body.contains("_secret") || alert.body.contains("_webhook"));
        assertTrue(ModHarness.api.webhookPosts.stream().noneMatch(p -> p.path.contains("unused")));
    }

    // Job 31: an endpoint that accepts the post and never answers holds the sender only until it times out
    @Test
    void stalledEndpointDoesNotStopLaterAlerts() throws Exception {
        // A loopback socket with a backlog of 1 that the test accepts but never reads or answers,
        // so the first send connects and then waits for a reply that never comes.
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Caps accept() at 10 s so the test fails instead of hanging if the mod never
            // connects.
            stall.setSoTimeout(10_000);
            GalraRelConfig config = new GalraRelConfig();
            config.webhookUrl = "http://127.0.0.1:" + stall.getLocalPort() + "/webhook/stall";
            DiscordWebhook.sendLowStockAlert(config, "Bob", "Iron", null, 1, 10, null, null);
            // The stalled connection is accepted before the second send, so the first alert is
            // already stuck waiting when the second one is queued.
            try (Socket held = stall.accept()) {
                config.webhookUrl = ModHarness.api.baseUrl() + "/webhook/afterstall";
                DiscordWebhook.sendLowStockAlert(config, "Bob", "Gold", null, 1, 10, null, null);
                // The second alert must arrive while the first connection is still held open.
                // Closing both sockets at the end releases the stalled sender.
                assertTrue(embed(awaitPosts(ModHarness.api.webhookPosts, "/webhook/afterstall", 1).get(0)).toString().contains("Gold"));
            }
        }
    }
}
