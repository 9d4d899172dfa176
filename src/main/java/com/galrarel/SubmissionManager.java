/*
 * Collects shops for one PW while a submission runs and sends them when it ends. startSubmit opens
 * the submission and clears earlier data. setSection and addSection pick the section that
 * addShopFromSign stamps onto each shop recorded afterwards; addSection also queues a waypoint.
 * submitDone or cancelSubmit close the submission. submitDone copies the shops and waypoints,
 * clears the shared state and posts the copies from a new thread, so a new submission can start at
 * once. All state is static and every public method is synchronized on the class, because shop
 * records also arrive from the chunk-scan worker.
 */
package com.galrarel;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * A shop submission for one PW: shops read from signs and shop pop-ups are recorded under the
 * current section, then sent to the API together with the sections' waypoints.
 */
@Environment(EnvType.CLIENT)
public class SubmissionManager {

    /**
     * One recorded shop. section holds the current section at the moment of recording and is null
     * when none had been set.
     */
    @Environment(EnvType.CLIENT)
    private static class Shop {
        final String item, type, seller, server, section;
        final double price;
        final int quantity, x, y, z;

        Shop(String item, double price, int quantity, String type, String seller,
             int x, int y, int z, String server, String section) {
            this.item = item; this.price = price; this.quantity = quantity;
            this.type = type; this.seller = seller;
            this.x = x; this.y = y; this.z = z;
            this.server = server; this.section = section;
        }
    }

    /**
     * One waypoint per addSection call. They are kept in a list rather than a map, so adding the
     * same section twice sends both entries.
     */
    @Environment(EnvType.CLIENT)
    private static class SectionWaypoint {
        final String section, label, activation, server;
        final int range, x, y, z;

        SectionWaypoint(String section, String label, String activation, int range,
                        int x, int y, int z, String server) {
            this.section = section; this.label = label; this.activation = activation;
            this.range = range; this.x = x; this.y = y; this.z = z; this.server = server;
        }
    }

    // Null when no submission is running
    private static String pw = null;
    /**
     * Section stamped on shops recorded from now on. It stays null until setSection or addSection
     * runs, and shops recorded before that are sent with a JSON null section.
     */
    private static String section = null;
    // Keyed by "x,y,z", so a shop recorded again at the same position replaces the earlier one
    private static final Map<String, Shop> shops = new LinkedHashMap<>();
    /**
     * Waypoints in the order they were added; submitDone hands them to WaypointManager in this
     * order.
     */
    private static final List<SectionWaypoint> waypoints = new ArrayList<>();

    public static synchronized boolean isActive() { return pw != null; }

    /**
     * Runs even if a submission is already active, so that submission's shops and waypoints are
     * dropped without being sent.
     */
    public static synchronized void startSubmit(String newPw) {
        pw = newPw;
        section = null;
        shops.clear();
        waypoints.clear();
        send("§6[GalraRel] §aSubmission started for §f" + newPw
                + "§a. Use §f/galrarel setsection <section>§a, then load shops or open their pop-ups.");
    }

    public static synchronized void setSection(String newSection) {
        if (pw == null) { send("§c[GalraRel] No submission running. Use /galrarel startsubmit <pw>."); return; }
        section = newSection;
        send("§6[GalraRel] §aSection set to §f" + newSection);
    }

    /**
     * Besides queuing the waypoint, this makes newSection current, so shops recorded after it are
     * filed under it just as with setSection.
     */
    public static synchronized void addSection(String newSection, String label, String activation, int range,
                                               int x, int y, int z, String server) {
        if (pw == null) { send("§c[GalraRel] No submission running. Use /galrarel startsubmit <pw>."); return; }
        waypoints.add(new SectionWaypoint(newSection, label, activation, range, x, y, z, server));
        section = newSection;
        send("§6[GalraRel] §aSection §f" + newSection + " §awaypoint §f" + label
                + " §7(" + activation + ", range=" + range + ") §aat §f" + x + ", " + y + ", " + z);
    }

    /**
     * Called from the chunk-scan worker as well as the client thread.
     */
    public static synchronized void addShopFromSign(String item, double price, int stock, String type, String seller,
                                                    int x, int y, int z, String realm) {
        // Returns silently, unlike the command methods, because this is also reached from the scan
        // worker.
        if (pw == null) return;
        // A shop at 10, 64, -3 gets the key "10,64,-3". A later read at that spot replaces the
        // value, but the LinkedHashMap keeps the entry in its first position.
        shops.put(x + "," + y + "," + z, new Shop(item, price, stock, type, seller, x, y, z, realm, section));
        System.out.println("[GalraRel] Submission: recorded " + type + " " + item + " by " + seller
                + " at " + x + "," + y + "," + z);
        // sendLater is used because this may run off the client thread. shops.size() is read
        // inside the lock, so the count matches this put. Locale.ROOT keeps a dot as the
        // separator: 2.5 prints as "2.50".
        sendLater("§6[GalraRel] §aRecorded §f" + item + " §7(" + type + ", $" + String.format(Locale.ROOT, "%.2f", price)
                + ") §aby §f" + seller + " §7[" + shops.size() + " shop(s)]");
    }

    public static synchronized void cancelSubmit() {
        if (pw == null) { send("§c[GalraRel] No submission running."); return; }
        // Counted before the clear, otherwise the message would always report 0.
        int dropped = shops.size();
        String oldPw = pw;
        pw = null;
        section = null;
        shops.clear();
        waypoints.clear();
        send("§6[GalraRel] §7Submission for §f" + oldPw + " §7cancelled (" + dropped + " shop(s) dropped).");
    }

    /**
     * Ends the submission at once and sends its copies from a worker thread: each shop to POST
     * /shop, each section waypoint through WaypointManager.
     */
    public static synchronized void submitDone(GalraRelConfig config) {
        if (pw == null) { send("§c[GalraRel] No submission running."); return; }
        String subPw = pw;
        // The copies are taken before the clears below, because the worker thread reads them after
        // the lock is released and a new submission may already be filling the shared collections.
        List<Shop> toSend = new ArrayList<>(shops.values());
        List<SectionWaypoint> toWaypoint = new ArrayList<>(waypoints);
        pw = null;
        section = null;
        shops.clear();
        waypoints.clear();
        send("§6[GalraRel] §7Submitting §f" + toSend.size() + " §7shop(s) and §f" + toWaypoint.size()
                + " §7waypoint(s) for §f" + subPw + "§7...");

        // Runs outside the lock, so the slow HTTP calls never block recording or commands. Shops
        // are posted one after another.
        new Thread(() -> {
            int ok = 0, failed = 0;
            for (Shop shop : toSend) {
                if (postShop(shop, subPw, config)) ok++; else failed++;
            }
            // Waypoints go out after all shops. The final message reports how many were handed
            // over, not how many the server accepted.
            for (SectionWaypoint wp : toWaypoint) {
                WaypointManager.addWaypoint(config, subPw, wp.section, wp.label, wp.server,
                        wp.x, wp.y, wp.z, wp.activation, wp.range);
            }
            sendLater("§6[GalraRel] §aSubmission for §f" + subPw + " §asent: §f" + ok + " §ashop(s) ok, "
                    + (failed == 0 ? "§7" : "§c") + failed + " failed§a, §f" + toWaypoint.size() + " §awaypoint(s).");
        }, "GalraRel-Submit").start();
    }

    /**
     * The last argument is a JSON fragment that begins with a comma and adds pw and section. For
     * pw MyPW and section Hall it reads ,"pw":"MyPW","section":"Hall", and section becomes null
     * when it is unset.
     */
    private static boolean postShop(Shop shop, String subPw, GalraRelConfig config) {
        try {
            HttpURLConnection conn = ShopDiscoveryManager.postShop(config, shop.server, shop.x, shop.y, shop.z,
                    shop.seller, shop.type, shop.item, shop.quantity, shop.price,
                    ",\"pw\":\"" + ShopDiscoveryManager.escape(subPw) + "\",\"section\":"
                    + (shop.section == null ? "null" : "\"" + ShopDiscoveryManager.escape(shop.section) + "\""));

            // Only status 200 counts as a success; any other code is logged with the shop's
            // position.
            int code = conn.getResponseCode();
            if (code != 200)
                System.err.println("[GalraRel] Submission: shop at " + shop.x + "," + shop.y + "," + shop.z
                        + " returned HTTP " + code);
            return code == 200;
        } catch (Exception e) {
            // Any exception, including a refused connection or a timeout, counts that shop as
            // failed, and the loop moves on to the next shop.
            System.err.println("[GalraRel] Submission: failed to send shop: " + e.getMessage());
            return false;
        }
    }

    /** For the commands, which already run on the client thread. */
    private static void send(String msg) {
        // Must run on the client thread. When field_1724 is null the message is dropped.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false);
    }

    /** From any thread: the message is passed to the client thread. */
    private static void sendLater(String msg) {
        // execute queues the send onto the client thread, which is how addShopFromSign and the
        // submit worker can report safely.
        class_310 mc = class_310.method_1551();
        mc.execute(() -> send(msg));
    }
}
