package com.galrarel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2377;
import net.minecraft.class_2480;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_3708;

/**
 * Scans loaded chunks for shop signs and submits detected shops to the
 * GalraRel API, or to the active submission if one is running.
 */
@Environment(EnvType.CLIENT)
public class ShopDiscoveryManager {

    // Sign positions already recorded this session; scans of several chunks run at once
    private static final Set<String> scannedThisSession = ConcurrentHashMap.newKeySet();
    /**
     * When false, scanChunk returns before any work, so signs reach neither the API nor an active
     * submission.
     */
    public static boolean personalScanEnabled = true;

    // Sign format: line1=SellerName, line2=Selling 64, line3=Redstone, line4=$150.00 each
    private static final Pattern BUY_SELL  = Pattern.compile("(?i)^(Selling|Buying)\\s+(\\d+)$");
    /**
     * Accepts "$150.00 each" or "$1,250 each" in any letter case. Commas stay in group 1 and are
     * stripped before parsing, so 1,250 becomes 1250.0. The pattern is anchored, so any text after
     * "each" fails the match.
     */
    private static final Pattern PRICE_LINE = Pattern.compile("(?i)^\\$([\\d,]+(?:\\.\\d+)?)\\s+each$");

    // ---- Chunk scan entry point ----

    // Scan radius in chunks from player position; 0 disables the limit
    public static int scanRadiusChunks = 0;

    /**
     * Returns at once and scans in a background task, so results arrive later. Chunk coordinates
     * times 16 give the block origin, e.g. chunk -2 starts at block -32.
     */
    public static void scanChunk(class_1937 world, int chunkX, int chunkZ) {
        if (!GalraRelClient.config.hasApiUrl()) return;
        if (!personalScanEnabled) return;

        int startX = chunkX * 16;
        int startZ = chunkZ * 16;
        class_310 mc = class_310.method_1551();

        // Nothing is scheduled while mc.field_1687 is null.
        if (mc.field_1687 == null) return;

        CompletableFuture.runAsync(() -> {
            // Skip if outside scan radius of player
            if (scanRadiusChunks > 0 && mc.field_1724 != null) {
                // Floor comes before the cast so that negative positions land in the right chunk.
                // For example, -0.5 / 16 floors to chunk -1, where a plain cast would give 0.
                int playerChunkX = (int) Math.floor(mc.field_1724.method_23317() / 16);
                int playerChunkZ = (int) Math.floor(mc.field_1724.method_23321() / 16);
                int dx = Math.abs(chunkX - playerChunkX);
                int dz = Math.abs(chunkZ - playerChunkZ);
                // The limit is a square in chunk units, not a circle. With radius 4, a chunk 4
                // away on both axes is still scanned.
                if (dx > scanRadiusChunks || dz > scanRadiusChunks) return;
            }
            List<DetectedShop> found = new ArrayList<>();

            for (int bx = startX; bx < startX + 16; bx++) {
                for (int bz = startZ; bz < startZ + 16; bz++) {
                    // Visits all 256 columns, with y from method_31607() up to method_31607() +
                    // method_31605() - 1. The chunk's own world is read, which stays set after a
                    // disconnect clears mc.field_1687.
                    for (int by = world.method_31607(); by < world.method_31607() + world.method_31605(); by++) {
                        class_2338 pos = new class_2338(bx, by, bz);
                        class_2586 be;
                        // A failing lookup skips only that position; the rest of the chunk is
                        // still scanned.
                        try { be = world.method_8321(pos); } catch (Exception e) { continue; }
                        if (!(be instanceof class_2625 sign)) continue;

                        String key = posKey(pos);
                        // Recorded keys are skipped, so a sign is submitted at most once until
                        // clearSession. Only parsed shops are recorded, so signs that fail parsing
                        // are read again on every scan.
                        if (scannedThisSession.contains(key)) continue;

                        // Log any sign to help diagnose parsing
                        try {
                            String s0 = sign.method_49853().method_49859(0, false).getString().trim();
                            String s1 = sign.method_49853().method_49859(1, false).getString().trim();
                            String s3 = sign.method_49853().method_49859(3, false).getString().trim();
                            if (!s0.isEmpty() || !s1.isEmpty())
                                System.out.println("[ShopDiscovery] Found sign at " + pos.method_23854()
                                    + " L0=[" + s0 + "] L1=[" + s1 + "] L3=[" + s3 + "]");
                        } catch (Exception ignored) {}

                        DetectedShop shop = tryParseShopSign(sign, pos, world);
                        // add is false when another scan recorded the key meanwhile.
                        if (shop != null && scannedThisSession.add(key)) {
                            found.add(shop);
                        }
                    }
                }
            }

            for (DetectedShop shop : found) {
                // Each shop goes to the submission when one is active, and otherwise straight to
                // the API. The realm value is taken at that moment.
                if (SubmissionManager.isActive()) {
                    SubmissionManager.addShopFromSign(shop.item, shop.price, shop.quantity, shop.type, shop.seller, shop.x, shop.y, shop.z, detectedRealm);
                } else {
                    submitShop(shop);
                }
            }
        });
    }

    // ---- Shop sign parsing ----

    private static DetectedShop tryParseShopSign(class_2625 sign, class_2338 pos, class_1937 world) {
        // Sign format (0-indexed):
        // Line 0 (idx 0): SellerName
        // Line 1 (idx 1): Selling 64  /  Buying 10
        // Line 2 (idx 2): Cobblestone  (item name only, no quantity)
        // Line 3 (idx 3): $150.00 each
        String[] lines = new String[4];
        try {
            for (int i = 0; i < 4; i++) {
                class_2561 t = sign.method_49853().method_49859(i, false);
                // A null line becomes empty, so a sign without a second line fails BUY_SELL rather
                // than throwing.
                lines[i] = t != null ? t.getString().trim() : "";
            }
        } catch (Exception e) { return null; }

        Matcher buySell = BUY_SELL.matcher(lines[1]);
        Matcher price   = PRICE_LINE.matcher(lines[3]);

        // Only the quantity line and the price line must match. The seller and item lines are not
        // checked, so an empty item still passes.
        if (!buySell.matches() || !price.matches()) {
            // Log failures to help diagnose
            if (lines[3].contains("each") || lines[1].toLowerCase().contains("selling") || lines[1].toLowerCase().contains("buying")) {
                System.out.println("[ShopDiscovery] Sign parse failed at " + pos.method_23854());
                for (int i = 0; i < 4; i++) {
                    StringBuilder hex = new StringBuilder();
                    for (char c : lines[i].toCharArray()) {
                        hex.append(String.format("U+%04X ", (int)c));
                    }
                    System.out.println("[ShopDiscovery]   Line " + i + ": [" + lines[i] + "] | " + hex.toString().trim());
                }
            }
            return null;
        }

        // Verify a storage block is adjacent — filters out decorative signs
        if (!hasStorageAdjacent(pos, world)) return null;

        // Strips section-sign formatting codes, e.g. "§aBob" becomes "Bob".
        String seller   = lines[0].replaceAll("§[0-9a-fk-or]", "").trim();
        String type     = buySell.group(1).toLowerCase();  // "selling" or "buying"
        int    quantity = Integer.parseInt(buySell.group(2));
        // Removes colour codes and characters in U+2600–U+27FF and U+FE00–U+FE0F, so a decorated
        // item name reduces to its plain text.
        String item     = lines[2].replaceAll("§[0-9a-fk-or]", "").replaceAll("[\\u2600-\\u27FF\\uFE00-\\uFE0F]", "").trim();
        double priceVal = Double.parseDouble(price.group(1).replace(",", ""));
        // This is the detected realm name, not a network address. It stays "unknown" until a realm
        // appears in chat.
        String server   = getServerAddress();

        return new DetectedShop(server, pos.method_10263(), pos.method_10264(), pos.method_10260(), seller, type, item, quantity, priceVal);
    }

    // Checks if any of the 6 neighbors is a storage block
    private static boolean hasStorageAdjacent(class_2338 pos, class_1937 world) {
        // Checks all six faces, including above and below.
        for (class_2350 dir : class_2350.values()) {
            class_2338 neighbor = pos.method_10093(dir);
            class_2248 block = world.method_8320(neighbor).method_26204();
            if (block instanceof class_2281 ||
                block instanceof class_3708 ||
                block instanceof class_2377 ||
                block instanceof class_2480) return true;
        }
        return false;
    }

    // ---- Realm detection from chat ----
    private static String detectedRealm = "unknown";

    // Pending popup fields
    private static String popupOwner = null;
    /**
     * Popup state spans several chat messages. An Owner line starts a new record, and the other
     * lines are ignored until one has been seen.
     */
    private static String popupItem  = null;
    private static int popupStock = 0;
    private static double popupPrice = 0;
    private static String popupType = null;

    /**
     * Called for every chat message — detects realm and parses shop popups.
     * Shop popup format:
     *   | Owner: SellerName  | SELLING ITEMS
     *   | Item: Redstone 64
     *   | Stock: 1,234
     *   | Price per Redstone ($150.00 each)
     */
    public static void onChatMessage(String message) {
        String trimmed = message.trim();

        // ---- Shop popup parsing (only when submission active) ----
        if (SubmissionManager.isActive()) {
            System.out.println("[SubmitParser] chat: " + trimmed);
            // Strip leading "| " if present
            String line = trimmed.startsWith("| ") ? trimmed.substring(2).trim() : trimmed;

            if (line.startsWith("Owner: ")) {
                // "Owner: " is 7 characters; the name ends at the "|" before the type on the same
                // line. The other fields are cleared so an unfinished popup never mixes with the next one.
                popupOwner = line.substring(7).split("\\|")[0].trim();
                popupItem = null; popupStock = 0; popupPrice = 0;
                popupType = line.contains("SELLING") ? "selling" : line.contains("BUYING") ? "buying" : null;
            }
            else if (line.startsWith("Item: ") && popupOwner != null) {
                // Bracketed parts are removed, e.g. "Redstone [x64]" becomes "Redstone".
                popupItem = line.substring(6).replaceAll("\\[.*?\\]", "").trim();
            }
            else if (line.startsWith("Stock: ") && popupOwner != null) {
                try {
                    // "1,234" becomes 1234. An unparsable value leaves the stock unchanged, which
                    // after an Owner line is 0 and blocks submission.
                    popupStock = Integer.parseInt(line.substring(7).trim().replace(",", ""));
                } catch (Exception ignored) {}
            }
            else if (line.startsWith("Price per ") && popupOwner != null) {
                // "Price per Redstone ($150.00 each)"
                try {
                    // The greedy leading .* keeps the digits, dots and commas after the last "$",
                    // then the commas go: "Price per Redstone ($1,150.00 each)" gives "1150.00". With no "$" the
                    // whole line is left, parseDouble throws, and the price stays unchanged.
                    String priceStr = line.replaceAll(".*\\$([\\d.,]+).*", "$1").replace(",", "");
                    popupPrice = Double.parseDouble(priceStr);
                } catch (Exception ignored) {}
            }
            else if (line.contains("SELLING") && popupOwner != null) {
                popupType = "selling";
            }
            else if (line.contains("BUYING") && popupOwner != null) {
                popupType = "buying";
            }

            // If we have all fields, submit
            if (popupOwner != null && popupItem != null && popupStock > 0 && popupPrice > 0 && popupType != null) {
                final String fItem = popupItem;
                final double fPrice = popupPrice;
                final int fStock = popupStock;
                final String fType = popupType;
                final String fOwner = popupOwner;
                final String fRealm = detectedRealm;
                // Fields are cleared before the game-thread task runs, so the next popup starts
                // fresh while the task uses the copies.
                popupOwner = null; popupItem = null; popupStock = 0; popupPrice = 0; popupType = null;

                // Submit on game thread for position
                class_310 mc = class_310.method_1551();
                // If mc.field_1724 is null, the shop is submitted at 0,0,0.
                mc.execute(() -> {
                    int sx = 0, sy = 0, sz = 0;
                    if (mc.field_1724 != null) {
                        // Position one block east of the player
                        sx = (int) Math.floor(mc.field_1724.method_23317()) + 1;
                        sy = (int) Math.floor(mc.field_1724.method_23318());
                        sz = (int) Math.floor(mc.field_1724.method_23321());
                    }
                    SubmissionManager.addShopFromSign(fItem, fPrice, fStock, fType, fOwner, sx, sy, sz, fRealm);
                });
            }
        }

        // ---- Realm detection ----
        // Realm names appear in chat in small-caps Unicode.
        // Detected: ᴇʟʏsɪᴜᴍ = Elysium, ᴄᴏsᴍɪᴄ = Cosmic, ᴀʀᴄᴀɴᴇ = Arcane
        if (trimmed.contains("ᴇʟʏsɪᴜᴍ")) {
            // Realm detection runs on every message, whether or not a submission is active. The
            // first matching name wins, and it persists until clearRealm.
            detectedRealm = "Elysium";
            System.out.println("[ShopDiscovery] Detected realm: Elysium");
        } else if (trimmed.contains("ᴄᴏsᴍɪᴄ")) {
            detectedRealm = "Cosmic";
            System.out.println("[ShopDiscovery] Detected realm: Cosmic");
        } else if (trimmed.contains("ᴀʀᴄᴀɴᴇ")) {
            detectedRealm = "Arcane";
            System.out.println("[ShopDiscovery] Detected realm: Arcane");
        }
    }

    public static String getServerAddress() {
        return detectedRealm;
    }

    public static void clearRealm() {
        detectedRealm = "unknown";
    }

    /** Posts a detected shop to the API's /shop endpoint in the background */
    private static void submitShop(DetectedShop shop) {
        CompletableFuture.runAsync(() -> {
            try {
                HttpURLConnection conn = postShop(GalraRelClient.config, shop.server, shop.x, shop.y, shop.z,
                        shop.seller, shop.type, shop.item, shop.quantity, shop.price, "");

                int code = conn.getResponseCode();
                // Only a 200 response is read and logged; other codes produce no output.
                if (code == 200) {
                    String resp = RoleManager.readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(resp).getAsJsonObject();
                    String status = json.has("status") ? json.get("status").getAsString() : "";
                    System.out.println("[ShopDiscovery] Shop at " + shop.x + "," + shop.y + "," + shop.z + " → " + status);
                }
                conn.disconnect();
            } catch (Exception e) {
                System.err.println("[ShopDiscovery] Failed to submit shop: " + e.getMessage());
            }
        });
    }

    /** POSTs a shop to the API's /shop endpoint; extra adds JSON members after the price (SubmissionManager's pw and section). */
    static HttpURLConnection postShop(GalraRelConfig config, String server, int x, int y, int z, String seller,
            String type, String item, int quantity, double price, String extra) throws java.io.IOException {
        // One trailing slash is dropped, so a base ending in "/" gives "/shop" rather than
        // "//shop".
        String url = config.apiUrl.replaceAll("/$", "") + "/shop";
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
        conn.setDoOutput(true);
        // Allows 15 s each for connect and read.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);

        // type is not escaped because tryParseShopSign only produces "selling" or
        // "buying". Price is formatted to two decimals, so 12.5 is sent as 12.50.
        String body = String.format(java.util.Locale.ROOT,
            "{\"server\":\"%s\",\"x\":%d,\"y\":%d,\"z\":%d," +
            "\"seller\":\"%s\",\"type\":\"%s\",\"item\":\"%s\",\"quantity\":%d,\"price\":%.2f%s}",
            escape(server), x, y, z,
            escape(seller), type, escape(item), quantity, price, extra
        );
        try (java.io.OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        return conn;
    }

    /**
     * Backslashes are escaped first, so the backslash added before a quote is not doubled again:
     * a"b becomes a\"b. Only these two characters are escaped.
     */
    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String posKey(class_2338 pos) {
        return pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
    }

    /**
     * Empties the set so that every sign can be submitted again.
     */
    public static void clearSession() {
        scannedThisSession.clear();
    }

    // ---- Data class ----

    @Environment(EnvType.CLIENT)
    public static class DetectedShop {
        public final String server, seller, type, item;
        public final int x, y, z, quantity;
        public final double price;

        public DetectedShop(String server, int x, int y, int z, String seller, String type, String item, int quantity, double price) {
            this.server = server; this.x = x; this.y = y; this.z = z;
            this.seller = seller; this.type = type; this.item = item;
            this.quantity = quantity; this.price = price;
        }
    }
}
