/*
 * Finds signs around the player that belong to one PW, records their stock levels, and sends
 * low-stock alerts. Both scan and scanZone pick a PW through getActivePwEntry and then call
 * doScan, which walks every chunk within render distance and keeps only signs whose first line
 * matches the expected owner. It reads the stock count from each matching sign, keeps the lowest
 * count seen for each item, assigns new items to the sign's zone, and alerts when stock is at or
 * below the item's threshold. Two static maps carry state between scans: per-sign alert times and
 * the stock snapshot, which is cleared at the start of each scan.
 */
package com.galrarel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Scans loaded chunks for shop signs belonging to a PW and sends
 * low-stock alerts.
 */
@Environment(EnvType.CLIENT)
public class ShopScanner {

    /**
     * Keys are "owner:x, y, z" and values are the time of the last alert in milliseconds; entries
     * stay until clearCooldowns runs, so cooldowns carry over from one scan to the next.
     */
    private static final Map<String, Long> lastAlertTime = new ConcurrentHashMap<>();
    // Matches "Selling 64" or "Buying 10"
    private static final Pattern STOCK_PATTERN = Pattern.compile("(?i)(?:selling|buying)\\s+(\\d+)");

    // Cache of stock levels seen during last scan: item name -> stock count
    private static final Map<String, Integer> lastStockSnapshot = new ConcurrentHashMap<>();

    /**
     * The returned map is a read-only view, not a copy, so a reader sees doScan clearing and
     * refilling the map while a scan is running.
     */
    public static Map<String, Integer> getLastStockSnapshot() {
        return Collections.unmodifiableMap(lastStockSnapshot);
    }

    public static void clearCooldowns() {
        lastAlertTime.clear();
    }

    /**
     * Scan using the active PW.
     */
    public static int scan(GalraRelConfig config) {
        GalraRelConfig.PwEntry pw = getActivePwEntry(config);
        if (pw == null) {
            System.out.println("[GalraRel] No active PW configured — open Settings to add one.");
            return 0;
        }
        return doScan(config, pw, null);
    }

    /**
     * Scan a specific zone.
     */
    public static int scanZone(GalraRelConfig config, ZoneManager.ShopZone zone) {
        GalraRelConfig.PwEntry pw = getActivePwEntry(config);
        if (pw == null) return 0;
        return doScan(config, pw, zone);
    }

    /**
     * Returns the PW to scan for: the configured PW matching RoleManager's active PW,
     * else the first configured PW, else a synthetic entry from the role PW or watchedOwner.
     */
    public static GalraRelConfig.PwEntry getActivePwEntry(GalraRelConfig config) {
        // Active PW from RoleManager
        String activePw = RoleManager.getActivePw();

        // Try to match against configured PWs
        if (activePw != null) {
            // Owner name and display name are both compared without regard to case; the first
            // configured PW that matches wins.
            for (GalraRelConfig.PwEntry pw : config.getActivePws()) {
                if (pw.ownerName.equalsIgnoreCase(activePw)
                        || pw.displayName.equalsIgnoreCase(activePw)) {
                    return pw;
                }
            }
        }

        // Not in configured PW list — just use the first active PW
        List<GalraRelConfig.PwEntry> allPws = config.getActivePws();
        if (!allPws.isEmpty()) {
            return allPws.get(0);
        }

        // RoleManager has the PW but it's not in the config PW list —
        // create a synthetic PwEntry so scanning can proceed.
        String rolePw = RoleManager.getPw();
        if (rolePw != null && !rolePw.isBlank()) {
            // Passes the role PW for both name arguments and the default webhook URL, or an empty
            // string when that URL is null.
            GalraRelConfig.PwEntry synthetic = new GalraRelConfig.PwEntry(
                rolePw, rolePw,
                config.webhookUrl != null ? config.webhookUrl : ""
            );
            System.out.println("[GalraRel] Using synthetic PwEntry for role PW: " + rolePw);
            return synthetic;
        }

        // Last resort fallback — watchedOwner config field
        if (config.watchedOwner != null && !config.watchedOwner.isBlank()
                && !config.watchedOwner.equals("YourNameHere")) {
            // Used only when watchedOwner is non-blank and is not the "YourNameHere" placeholder.
            GalraRelConfig.PwEntry fallback = new GalraRelConfig.PwEntry(
                config.watchedOwner, config.watchedOwner,
                config.webhookUrl != null ? config.webhookUrl : ""
            );
            System.out.println("[GalraRel] Using watchedOwner as fallback PwEntry: " + config.watchedOwner);
            return fallback;
        }

        // A null result makes scan log a hint and return 0, and makes scanZone return 0 silently.
        return null;
    }

    private static int doScan(GalraRelConfig config, GalraRelConfig.PwEntry pwEntry,
                               ZoneManager.ShopZone filterZone) {
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null || client.field_1724 == null) return 0;

        int alertsFired = 0;
        long now = System.currentTimeMillis();
        // The long literal keeps the product in long arithmetic; 30 minutes gives 1,800,000 ms.
        long cooldownMs = config.alertCooldownMinutes * 60000L;

        // An arithmetic shift right by 4 rounds down when dividing block coordinates by 16, so
        // block x = -17 maps to chunk -2, not -1.
        int centerX = client.field_1724.method_24515().method_10263() >> 4;
        int centerZ = client.field_1724.method_24515().method_10260() >> 4;
        int renderDist = client.field_1690.method_42503().method_41753();

        System.out.println("[GalraRel] Scanning PW \"" + pwEntry.ownerName + "\"" +
            " | render dist: " + renderDist +
            (filterZone != null ? " | zone: " + filterZone.name : ""));

        // Collect all block entities in range first
        List<class_2586> blockEntities = new ArrayList<>();
        // Covers a square of (2r+1)² chunk positions, for example 17 × 17 = 289 at render distance
        // 8. Positions with no chunk return null and are skipped.
        for (int cx = centerX - renderDist; cx <= centerX + renderDist; cx++) {
            for (int cz = centerZ - renderDist; cz <= centerZ + renderDist; cz++) {
                class_2818 chunk =
                    (class_2818) world.method_8402(cx, cz, class_2806.field_12803, false);
                if (chunk != null) blockEntities.addAll(chunk.method_12214().values());
            }
        }

        // Build stock snapshot fresh each scan
        lastStockSnapshot.clear();

        ZoneManager zm = ZoneManager.get();
        for (class_2586 be : blockEntities) {
            if (!(be instanceof class_2625 sign)) continue;

            if (filterZone != null) {
                // The zone test uses only x and z, so a sign at any height inside the zone's area
                // counts.
                if (!filterZone.containsPoint(sign.method_11016().method_10263(), sign.method_11016().method_10260())) continue;
            }

            // Check ownership via zone effectiveOwner if applicable
            String line1 = getSignLine(sign, 0);
            // A null line here means reading the sign failed.
            if (line1 == null || line1.isBlank()) continue;
            ZoneManager.ShopZone signZone = zm.getZoneAt(sign.method_11016().method_10263(), sign.method_11016().method_10260());
            // A zone can override the owner name to look for. Both sides are trimmed and compared
            // without regard to case.
            String expectedOwner = signZone != null
                ? signZone.getEffectiveOwner(pwEntry.ownerName)
                : pwEntry.ownerName;
            if (!line1.trim().equalsIgnoreCase(expectedOwner.trim())) continue;

            String line2 = getSignLine(sign, 1); // stock
            String line3 = getSignLine(sign, 2); // item
            String line4 = getSignLine(sign, 3); // price

            // These placeholders go into the snapshot and into alert text, so every unnamed item
            // shares the "Unknown Item" entry.
            String itemName = (line3 != null && !line3.isBlank()) ? line3.trim() : "Unknown Item";
            String priceStr  = (line4 != null && !line4.isBlank()) ? line4.trim() : "Unknown Price";

            String coords = sign.method_11016().method_10263() + ", " + sign.method_11016().method_10264() + ", " + sign.method_11016().method_10260();

            // A sign with no stock line is skipped even though it matched the owner.
            if (line2 == null || line2.isBlank()) continue;

            int stock;
            // "Out of Stock" counts as 0, so it meets any threshold of 0 or more.
            if (line2.trim().equalsIgnoreCase("Out of Stock")) {
                stock = 0;
            } else {
                Matcher matcher = STOCK_PATTERN.matcher(line2.trim());
                // find accepts a match anywhere in the line, so "Buying 10" gives 10 and "Selling
                // 64 left" gives 64. A line with no match skips the sign.
                if (!matcher.find()) continue;
                stock = Integer.parseInt(matcher.group(1));
            }

            // Add to scan snapshot (keeps the minimum across signs for the same item)
            lastStockSnapshot.merge(itemName, stock, Math::min);

            // Auto-assign this item to the zone's assignedItems if not already there
            if (signZone != null && !signZone.assignedItems.contains(itemName)) {
                // The chat notice appears only while a player exists. The item is assigned whether
                // or not that notice is shown.
                zm.assignItem(signZone.name, itemName);
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(
                        class_2561.method_43470(ServerConfig.format(ServerConfig.get().msgAutoAssigned,
                            "item", itemName, "zone", signZone.name)), false);
                }
            }

            int threshold = config.getThresholdFor(itemName);
            System.out.println("[GalraRel] " + pwEntry.ownerName + " | " + itemName + " | Stock: " + stock + " | Threshold: " + threshold);

            // Stock equal to the threshold also alerts; with stock 5 and threshold 5 an alert
            // fires.
            if (stock <= threshold) {
                String cooldownKey = pwEntry.ownerName + ":" + coords;
                Long lastAlert = lastAlertTime.get(cooldownKey);
                // With a 30-minute cooldown and a previous alert 10 minutes ago, this sign is
                // skipped. The time is stored before the webhook call, so the cooldown starts even
                // if sending fails.
                if (lastAlert != null && (now - lastAlert) < cooldownMs) {
                    System.out.println("[GalraRel] Skipping (cooldown) — " + cooldownKey);
                    continue;
                }
                lastAlertTime.put(cooldownKey, now);

                // Build a temp config with this PW's values for the webhook
                GalraRelConfig pwConfig = new GalraRelConfig();
                // The per-PW config takes the PW's own webhook when set; the other fields are
                // copied from the main config. itemThresholds is assigned by reference, so both
                // configs share the same map.
                pwConfig.watchedOwner = pwEntry.ownerName;
                // Use PW-specific webhook if set, otherwise fall back to default
                pwConfig.webhookUrl = (pwEntry.webhookUrl != null && !pwEntry.webhookUrl.isBlank())
                    ? pwEntry.webhookUrl : config.webhookUrl;
                pwConfig.alertChannelId  = config.alertChannelId;
                pwConfig.botApiSecret    = config.botApiSecret;
                pwConfig.apiUrl          = config.apiUrl;
                pwConfig.adminApiKey     = config.adminApiKey;

                pwConfig.defaultThreshold = config.defaultThreshold;
                pwConfig.itemThresholds   = config.itemThresholds;
                pwConfig.alertCooldownMinutes = config.alertCooldownMinutes;

                String zoneName = signZone != null ? signZone.name : null;
                // The alert shows the display name when it is not blank and otherwise falls back
                // to the owner name.
                DiscordWebhook.sendLowStockAlert(pwConfig, pwEntry.displayName != null && !pwEntry.displayName.isBlank() ? pwEntry.displayName : pwEntry.ownerName, itemName, priceStr, stock, threshold, coords, zoneName);

                alertsFired++;
            }
        }

        System.out.println("[GalraRel] Scan complete for \"" + pwEntry.ownerName + "\": " + alertsFired + " alerts");
        // Counts alerts sent, not signs examined; signs skipped by cooldown are not counted.
        return alertsFired;
    }


    /**
     * Returns null when reading the line throws, including when the text is null and getString
     * fails. Callers treat null like a blank line.
     */
    private static String getSignLine(class_2625 sign, int line) {
        try {
            class_2561 text = sign.method_49853().method_49859(line, false);
            return text.getString();
        } catch (Exception e) { return null; }
    }
}
