/*
 * Collects low-stock alerts into batches and sends them either to a bot endpoint or straight to a
 * Discord webhook, with at most one HTTP call per 1.5 s tick. sendLowStockAlert adds an alert to
 * pendingAlerts under lock and restarts a 2 s timer. When the timer fires, flushPending sorts the
 * batch, reads routing from its first alert, and turns the batch into one bot entry or several
 * webhook pages on sendQueue. A fixed-rate task on the same single daemon thread polls one entry
 * per tick and posts it, putting it back at the tail on HTTP 429.
 */
package com.galrarel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class DiscordWebhook {

    // ── Alert state ───────────────────────────────────────────────────────────

    private static final List<JsonObject> pendingAlerts = new ArrayList<>();
    /**
     * Guards pendingAlerts and flushTask, which are touched both by calling threads and by the
     * scheduler thread.
     */
    private static final Object lock = new Object();
    /**
     * The pending batch timer; it is replaced on each new alert, so a flush fires only after 2 s
     * with no further alerts.
     */
    private static ScheduledFuture<?> flushTask = null;

    // ── Send queue (batched strings — one per HTTP call) ─────────────────────

    private static final Queue<String> sendQueue = new ConcurrentLinkedQueue<>();

    // ── Rate-limit scheduler — drains one entry every 1.5 seconds ────────────

    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // A daemon thread, so the scheduler does not keep the JVM running; its one thread
                // runs both flushPending and flushQueue, so those two never overlap.
                Thread t = new Thread(r, "GalraRel-Webhook");
                t.setDaemon(true);
                return t;
            });

    // ── Constants ─────────────────────────────────────────────────────────────

    private static final int BATCH_WINDOW_MS = 2000;

    static {
        // Starts draining at once and then every 1500 ms; with one thread, a slow post delays
        // later ticks instead of running them in parallel.
        scheduler.scheduleAtFixedRate(
                DiscordWebhook::flushQueue, 0, 1500, TimeUnit.MILLISECONDS);
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public static void sendLowStockAlert(GalraRelConfig config, String ownerName,
                                          String itemName, String price,
                                          int qty, int threshold,
                                          String coords, String zoneName) {
        // Null price, coords and zone become empty strings, so flushPending and sendViaWebhook can
        // call getAsString on every field without a null check.
        JsonObject alert = new JsonObject();
        alert.addProperty("item",      itemName);
        alert.addProperty("owner",     ownerName);
        alert.addProperty("price",     price != null ? price : "");
        alert.addProperty("qty",       qty);
        alert.addProperty("threshold", threshold);
        alert.addProperty("coords",    coords != null ? coords : "");
        alert.addProperty("zone",      zoneName != null ? zoneName : "");
        // Store routing info per-alert so flush always has it
        alert.addProperty("_webhook",  config.webhookUrl    != null ? config.webhookUrl    : "");
        // Routing values also default to empty strings; flushPending treats a blank channel or API
        // URL as no bot and a blank webhook URL as no webhook.
        alert.addProperty("_channel",  config.alertChannelId != null ? config.alertChannelId : "");
        alert.addProperty("_api_url",  config.apiUrl        != null ? config.apiUrl        : "");
        alert.addProperty("_pw_name",  config.watchedOwner  != null ? config.watchedOwner  : "");
        alert.addProperty("_secret",   config.botApiSecret  != null ? config.botApiSecret  : "");

        synchronized (lock) {
            pendingAlerts.add(alert);
            // cancel(false) drops a timer that has not fired yet without interrupting one already
            // running; for example, alerts at 0 ms and 1500 ms flush together at 3500 ms.
            if (flushTask != null) flushTask.cancel(false);
            flushTask = scheduler.schedule(
                    DiscordWebhook::flushPending, BATCH_WINDOW_MS, TimeUnit.MILLISECONDS);
        }
    }

    // ── Flush ─────────────────────────────────────────────────────────────────

    private static void flushPending() {
        List<JsonObject> toSend;
        synchronized (lock) {
            // Returns when a later timer fires after an earlier flush has already emptied the
            // list.
            if (pendingAlerts.isEmpty()) return;
            // Copies and clears under the lock so the work below runs unlocked, and alerts added
            // meanwhile start a new batch.
            toSend = new ArrayList<>(pendingAlerts);
            pendingAlerts.clear();
            flushTask = null;
        }

        // Puts out-of-stock alerts (qty <= 0) first, then orders the rest by fraction below
        // threshold, largest first. With threshold 10, qty 2 gives 0.8 and sorts before qty 5 at
        // 0.5; a threshold of 0 or less counts as 0.
        toSend.sort((a, b) -> {
            int qtyA = a.get("qty").getAsInt();
            int qtyB = b.get("qty").getAsInt();
            int thrA = a.get("threshold").getAsInt();
            int thrB = b.get("threshold").getAsInt();
            if (qtyA <= 0 && qtyB > 0) return -1;
            if (qtyB <= 0 && qtyA > 0) return 1;
            if (qtyA <= 0 && qtyB <= 0) return 0;
            double pctA = thrA > 0 ? (double)(thrA - qtyA) / thrA : 0;
            double pctB = thrB > 0 ? (double)(thrB - qtyB) / thrB : 0;
            return Double.compare(pctB, pctA);
        });

        // Extract routing from first alert
        String channelId = toSend.get(0).get("_channel").getAsString();
        // If the config changed within one batch, only the settings stored on the first alert
        // after sorting are used for the whole batch.
        String apiUrl    = toSend.get(0).get("_api_url").getAsString();
        String webhookUrl = toSend.get(0).get("_webhook").getAsString();
        String pwName    = toSend.get(0).get("_pw_name").getAsString();
        String secret    = toSend.get(0).get("_secret").getAsString();

        // Strip internal routing fields before sending
        toSend.forEach(a -> {
            // Removed before serialization so the routing values and secret are not sent inside
            // each alert; the objects are changed in place.
            a.remove("_webhook");
            a.remove("_channel");
            a.remove("_api_url");
            a.remove("_pw_name");
            a.remove("_secret");
        });

        // The bot path needs both a channel ID and an API URL; if no route is configured, the
        // batch is dropped, since pendingAlerts was already cleared.
        if (!channelId.isBlank() && !apiUrl.isBlank()) {
            sendViaBot(toSend, channelId, pwName, apiUrl, secret);
        } else if (!webhookUrl.isBlank()) {
            // Fallback — direct webhook if no bot configured
            sendViaWebhook(toSend, webhookUrl, pwName);
        }
    }

    // ── Bot endpoint send ─────────────────────────────────────────────────────

    private static void sendViaBot(List<JsonObject> alerts, String channelId,
                                    String pwName, String apiUrl, String secret) {
        // Builds one entry for the whole batch whatever its size; the payload is stored as a
        // string so flushQueue posts it unchanged as the request body.
        JsonObject payload = new JsonObject();
        payload.addProperty("channel_id", channelId);
        payload.addProperty("pw_name",    pwName);
        JsonArray arr = new JsonArray();
        for (JsonObject a : alerts) arr.add(a);
        payload.add("alerts", arr);

        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("payload",  payload.toString());
        wrapper.addProperty("secret",   secret);
        wrapper.addProperty("endpoint",
                apiUrl.replaceAll("/$", "") + "/galrarel/alert");

        // No "mode" property is set, so flushQueue sends this entry down its bot branch by
        // default.
        sendQueue.add(wrapper.toString());
    }

    // ── Direct webhook fallback (no bot needed) ───────────────────────────────

    private static void sendViaWebhook(List<JsonObject> alerts, String webhookUrl, String pwName) {
        // Splits the batch into pages of 10 as subList views of the sorted list; 23 alerts give
        // pages of 10, 10 and 3, each queued as its own HTTP call.
        int ALERTS_PER_PAGE = 10;
        List<List<JsonObject>> pages = new ArrayList<>();
        for (int i = 0; i < alerts.size(); i += ALERTS_PER_PAGE)
            pages.add(alerts.subList(i, Math.min(i + ALERTS_PER_PAGE, alerts.size())));

        int totalAlerts = alerts.size();
        // These totals cover the whole batch, so every page shows the same summary line, while the
        // colour and field lines depend only on that page.
        int outOfStock  = (int) alerts.stream().filter(a -> a.get("qty").getAsInt() <= 0).count();
        int lowStock    = totalAlerts - outOfStock;
        int totalPages  = pages.size();

        for (int p = 0; p < totalPages; p++) {
            List<JsonObject> page = pages.get(p);

            JsonObject embed = new JsonObject();
            embed.addProperty("title", "📦 Scan Alert — " + pwName);

            // Color: red if any out-of-stock on this page, orange otherwise
            embed.addProperty("color",
                    page.stream().anyMatch(a -> a.get("qty").getAsInt() <= 0)
                            ? 0xDD2222 : 0xFF8800);

            List<String> summaryParts = new ArrayList<>();
            if (outOfStock > 0) summaryParts.add("🚨 **" + outOfStock + "** out of stock");
            if (lowStock   > 0) summaryParts.add("⚠️ **" + lowStock   + "** low stock");
            // The newline plus zero-width space leaves a visible blank line below the summary.
            embed.addProperty("description",
                    String.join("  ·  ", summaryParts) + "\n\u200B");

            JsonArray fields = new JsonArray();
            List<String> oosLines = new ArrayList<>();
            List<String> lowLines = new ArrayList<>();

            for (JsonObject a : page) {
                int qty   = a.get("qty").getAsInt();
                int thr   = a.get("threshold").getAsInt();
                String item   = a.get("item").getAsString();
                String zone   = a.get("zone").getAsString();
                String coords = a.get("coords").getAsString();
                String price  = a.get("price").getAsString();
                String zoneStr  = !zone.isBlank()   ? " · " + zone : "";
                String priceStr = !price.isBlank()  ? " · " + price : "";
                // Coordinates are cut to their first 20 characters.
                String shortCoord = !coords.isBlank()
                        ? " · `" + coords.substring(0, Math.min(coords.length(), 20)) + "`" : "";
                if (qty <= 0) {
                    oosLines.add("🚨 **" + item + "**" + zoneStr + priceStr + shortCoord);
                } else {
                    // Percent below threshold: threshold 20 and qty 5 give (20 - 5) / 20 * 100 =
                    // 75.0%.
                    double pct = thr > 0 ? ((double)(thr - qty) / thr) * 100.0 : 0;
                    lowLines.add("⚠️ **" + item + "** — " + qty + "/" + thr
                            + " (" + String.format("%.1f", pct) + "%)"
                            + zoneStr + priceStr + shortCoord);
                }
            }

            if (!oosLines.isEmpty())
                fields.add(makeField("Out of Stock", String.join("\n", oosLines), false));
            if (!lowLines.isEmpty())
                fields.add(makeField("Low Stock", String.join("\n", lowLines), false));
            embed.add("fields", fields);

            String footerText = "GalraRel · " + totalAlerts + " alert(s)";
            // The page suffix appears only when the batch spans more than one page; the alert
            // count is always the batch total.
            if (totalPages > 1) footerText += " · Page " + (p + 1) + "/" + totalPages;
            JsonObject footer = new JsonObject();
            footer.addProperty("text", footerText);
            embed.add("footer", footer);
            embed.addProperty("timestamp", Instant.now().toString());

            JsonObject payload = new JsonObject();
            // Store the webhook URL in the queue entry so flushQueue can route it
            payload.addProperty("webhook_url", webhookUrl);
            // The page header text is likewise added only for multi-page batches.
            if (totalPages > 1)
                payload.addProperty("content",
                        "**Scan Results — Page " + (p + 1) + " of " + totalPages + "**");
            JsonArray embeds = new JsonArray();
            embeds.add(embed);
            payload.add("embeds", embeds);

            JsonObject wrapper = new JsonObject();
            wrapper.addProperty("mode",    "webhook");
            wrapper.addProperty("payload", payload.toString());
            // Marked "webhook" so flushQueue takes the direct-post branch; the payload travels as
            // a string inside the wrapper.
            sendQueue.add(wrapper.toString());
        }
    }

    // ── Queue drain (called by scheduler thread) ──────────────────────────────

    private static void flushQueue() {
        // Takes one entry per tick, which is what spaces HTTP calls 1.5 s apart; an empty queue
        // makes the tick do nothing.
        String raw = sendQueue.poll();
        if (raw == null) return;
        try {
            JsonObject wrapper = JsonParser.parseString(raw).getAsJsonObject();
            String mode = wrapper.has("mode") ? wrapper.get("mode").getAsString() : "bot";

            if ("webhook".equals(mode)) {
                // Direct Discord webhook post
                JsonObject payload = JsonParser.parseString(
                        wrapper.get("payload").getAsString()).getAsJsonObject();
                String webhookUrl = payload.get("webhook_url").getAsString();
                // Remove our internal routing field before posting to Discord
                payload.remove("webhook_url");
                // Passes raw so that a 429 can put the identical entry back on the queue.
                post(webhookUrl, payload.toString(), null, null, raw);
            } else {
                // Bot endpoint post
                String endpoint = wrapper.get("endpoint").getAsString();
                String secret   = wrapper.get("secret").getAsString();
                String payload  = wrapper.get("payload").getAsString();
                // Bot entries carry the secret in the X-ST-Secret header; webhook posts send no
                // extra header.
                post(endpoint, payload, "X-ST-Secret", secret, raw);
            }
        } catch (Exception e) {
            // A parse error or missing field drops the entry after logging; it is not requeued.
            System.err.println("[GalraRel] Failed to send: " + e.getMessage());
        }
    }

    // ── HTTP POST ─────────────────────────────────────────────────────────────

    private static void post(String urlStr, String body, String authHeader, String authValue,
                              String original) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "GalraRel/1.0");
            // The scheduler has one thread, so a stalled endpoint must not hold it past 5 s.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (authHeader != null) conn.setRequestProperty(authHeader, authValue);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }

            int status = conn.getResponseCode();
            // On 429 the original entry goes to the tail, so it is retried after any entries
            // already queued, with no retry limit.
            if (status == 429) {
                System.err.println("[GalraRel] Rate limited — requeueing");
                sendQueue.add(original);
            } else if (status < 200 || status >= 300) {
                try {
                    // getErrorStream can return null, which throws here and falls back to logging
                    // just the status; the lines that are read are joined without separators.
                    String err = new BufferedReader(
                            new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))
                            .lines().reduce("", (a, b) -> a + b);
                    System.err.println("[GalraRel] Alert failed (HTTP " + status + "): " + err);
                } catch (Exception ignored) {
                    System.err.println("[GalraRel] Alert failed (HTTP " + status + ")");
                }
            } else {
                System.out.println("[GalraRel] Alert sent (HTTP " + status + ")");
            }
            conn.disconnect();
        } catch (Exception e) {
            System.err.println("[GalraRel] Post failed: " + e.getMessage());
        }
    }

    private static JsonObject makeField(String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name",   name);
        // Replaces an empty value with a dash.
        f.addProperty("value",  value.isEmpty() ? "—" : value);
        f.addProperty("inline", inline);
        return f;
    }
}
