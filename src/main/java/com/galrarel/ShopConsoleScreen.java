/*
 * Shows an admin review screen for shops the backend lists as unconfirmed, with actions to
 * confirm, reject or reprice each one and to change the discovery settings. Init lays out a
 * centered panel, adds the buttons and two hidden text fields, then starts loadShops and
 * loadSettings. Each backend call runs on a CompletableFuture worker, sends the configured
 * X-Admin-Key header and reports its result through setStatus. Results that change the drawn list
 * or labels are handed back through the client's execute. Rendering reads the shops list and the
 * setting flags, and mouse clicks are matched against the same row geometry drawShopList uses, so
 * the two must change together.
 */
package com.galrarel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Stays open until Close or Escape makes parent the current screen again. Its state lives in this
 * instance, except the personal scan flag and scan radius, which are static fields of
 * ShopDiscoveryManager.
 */
@Environment(EnvType.CLIENT)
public class ShopConsoleScreen extends class_437 {

    /**
     * Screen that Close and Escape return to.
     */
    private final class_437 parent;

    /**
     * Panel bounds are recomputed from the window size on every init and used by both render and
     * button placement.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * List viewport: rows that lie wholly outside listY..listY+listH are skipped both when drawing
     * and when hit-testing clicks.
     */
    private int listX, listY, listW, listH;
    /**
     * Each row is ROW_H tall and followed by a 4 px gap, so the row stride and one scroll-wheel
     * step are both 52 px.
     */
    private static final int ROW_H = 48;
    private static final int PAD = 8;
    /**
     * Render fills HDR_H + PAD = 36 px at the top of the panel as the header background.
     */
    private static final int HDR_H = 28;

    /**
     * Pending rows, each a map with keys id, server, x, y, z, seller, type, item, quantity and
     * price. The boxed value types stored by loadShops (String, Integer, Double) are what
     * drawShopList casts back, so those types must not change.
     */
    private final List<Map<String, Object>> shops = new ArrayList<>();
    /**
     * Set by loadShops and cleared on the client thread when its worker ends; while set, render
     * shows Loading instead of rows.
     */
    private boolean loading = true;
    /**
     * Last status text. Render shows it until 3000 ms after statusTime.
     */
    private String  statusMsg = null;
    private long    statusTime = 0;
    /**
     * Pixels scrolled from the top of the list, held between 0 and the overflow height by the
     * scroll handler.
     */
    private int     scrollOffset = 0;

    // Inline edit state
    private String editingShopId = null;
    /**
     * Price editor. Each frame it is moved onto the row whose id equals editingShopId.
     */
    private class_342 priceField;
    /**
     * PW name input. confirmShop reads its text, so it must be filled before Confirm sends a
     * request.
     */
    private class_342 pwField;

    /**
     * Keeps parent so the screen can hand control back when closed.
     */
    public ShopConsoleScreen(class_437 parent) {
        super(class_2561.method_43470("Shop Discovery Console"));
        this.parent = parent;
    }

    /**
     * Rebuilds the whole layout and restarts both loads, so everything derived from the window
     * size is computed here rather than in the constructor.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // The panel is the window minus a 20 px margin on each side, capped at 900x600. For
        // example, a 1280x720 window gives a 900x600 panel at (190, 60).
        panelW = Math.min(this.field_22789 - 40, 900);
        panelH = Math.min(this.field_22790 - 40, 600);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;

        listX = panelX + PAD;
        // The list top sits 36 px below the panel top, just under the header strip.
        listY = panelY + HDR_H + PAD;
        listW = panelW - PAD * 2;
        // The list ends PAD above the info bar and the two rows of buttons (panelH - 86). With a
        // 600 px panel this leaves a 470 px list height.
        listH = panelY + panelH - 86 - PAD - listY;

        // Refresh
        method_37063(class_4185.method_46430(class_2561.method_43470("⟳ Refresh"), b -> { loadShops(); loadSettings(); })
                .method_46434(panelX + panelW - 100 - PAD, panelY + PAD, 100, 20).method_46431());

        // Close
        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Close"), b -> class_310.method_1551().method_1507(parent))
                .method_46434(panelX + panelW - 78, panelY + panelH - 30, 70, 20).method_46431());

        // ── Row 1: scan toggles + queue + force rescan ────────────────────
        int btnY = panelY + panelH - 30 - 52;
        // Label is chosen from the client-side flag when the button is built, and
        // togglePersonalScan rewrites it on each click.
        method_37063(class_4185.method_46430(class_2561.method_43470(ShopDiscoveryManager.personalScanEnabled
                ? "\u00a7aMy Scanner: ON" : "\u00a7cMy Scanner: OFF"), b -> togglePersonalScan(b))
                .method_46434(panelX + PAD, btnY, 130, 20).method_46431());

        // The assignment keeps a handle so labelToggles can relabel this button. Its initial text
        // is replaced by labelToggles before the first frame.
        method_37063(othersBtn = class_4185.method_46430(class_2561.method_43470("Others Scan: ON"), b -> toggleSetting("others_submit", b))
                .method_46434(panelX + PAD + 134, btnY, 130, 20).method_46431());

        method_37063(discoveryBtn = class_4185.method_46430(class_2561.method_43470("All Discovery: ON"), b -> toggleSetting("discovery_enabled", b))
                .method_46434(panelX + PAD + 268, btnY, 140, 20).method_46431());

        // Asks the server to drop its unconfirmed queue, then reloads the list if that succeeds.
        method_37063(class_4185.method_46430(class_2561.method_43470("🗑 Clear Queue"), b -> clearQueue())
                .method_46434(panelX + PAD + 412, btnY, 110, 20).method_46431());

        // Asks the server to reset scan cooldowns; nothing in the list changes here.
        method_37063(class_4185.method_46430(class_2561.method_43470("⟳ Force Rescan"), b -> forceRescan())
                .method_46434(panelX + PAD + 526, btnY, 120, 20).method_46431());

        // ── Row 2: browser toggle + scan range ────────────────────────────
        int btnY2 = btnY + 24;
        // Kept in browserBtn for the same relabeling as the two toggles above.
        method_37063(browserBtn = class_4185.method_46430(class_2561.method_43470("Browser: ON"), b -> toggleSetting("browser_enabled", b))
                .method_46434(panelX + PAD, btnY2, 110, 20).method_46431());
        // Must come after all three toggle buttons exist, since updateButtonLabel sets each
        // button's text. The defaults are all true, so the buttons read ON until loadSettings
        // answers.
        labelToggles();

        // Steps the radius down by one chunk; adjustScanRadius clamps it to 0..16.
        method_37063(class_4185.method_46430(class_2561.method_43470("◀"), b -> adjustScanRadius(-1))
                .method_46434(panelX + PAD + 134, btnY2, 20, 20).method_46431());

        // Steps the radius up by one chunk, with the same clamp.
        method_37063(class_4185.method_46430(class_2561.method_43470("▶"), b -> adjustScanRadius(+1))
                .method_46434(panelX + PAD + 254, btnY2, 20, 20).method_46431());

        // Inline edit fields (hidden until needed)
        priceField = new class_342(this.field_22793, listX + 320, listY, 80, 18, class_2561.method_43470("Price"));
        // The field starts hidden and is shown only when a row enters edit mode.
        priceField.method_1862(false);
        // Price text is limited to 12 characters.
        priceField.method_1880(12);
        method_37063(priceField);

        // Sits right of the price field at listX + 420; only its y is changed later.
        pwField = new class_342(this.field_22793, listX + 420, listY, 120, 18, class_2561.method_43470("PW"));
        pwField.method_47404(class_2561.method_43470("§8PW name"));
        // PW names are limited to 32 characters.
        pwField.method_1880(32);
        pwField.method_1862(false);
        method_37063(pwField);

        // The loads run after the fields exist, because loadShops hides both fields before it
        // fetches.
        loadShops();
        loadSettings();
    }

    // ── Settings load/toggle ──────────────────────────────────────────────

    private boolean settingBrowserEnabled  = true;
    /**
     * Mirrors of the server settings. They start true and are flipped locally by toggleSetting
     * before the server answers.
     */
    private boolean settingOthersSubmit    = true;
    private boolean settingDiscoveryEnabled = true;
    /**
     * Set at the start of loadSettings and cleared in its finally block.
     */
    private boolean settingsLoading = true;
    /**
     * Assigned in init and relabeled by labelToggles and toggleSetting.
     */
    private class_4185 othersBtn, discoveryBtn, browserBtn;

    /**
     * Rewrites the three server-setting buttons from the current flags. It runs once in init and
     * again on the client thread after each successful settings fetch.
     */
    private void labelToggles() {
        updateButtonLabel(othersBtn, "others_submit", settingOthersSubmit);
        updateButtonLabel(discoveryBtn, "discovery_enabled", settingDiscoveryEnabled);
        updateButtonLabel(browserBtn, "browser_enabled", settingBrowserEnabled);
    }

    /**
     * Fetches the settings with a GET to /shop/settings. The trailing-slash strip means an apiUrl
     * that ends in / still gives a single slash before the path.
     */
    private void loadSettings() {
        settingsLoading = true;
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(config.apiUrl.replaceAll("/$", "") + "/shop/settings").openConnection();
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15_000); conn.setReadTimeout(15_000);
                // Only a 200 reply is parsed. The body must be a JSON object, or parsing throws
                // into the catch below.
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A key missing from the response counts as enabled. A non-200 reply leaves
                    // all three values as they were and says so in the status.
                    settingBrowserEnabled   = !json.has("browser_enabled")   || json.get("browser_enabled").getAsBoolean();
                    settingOthersSubmit     = !json.has("others_submit")     || json.get("others_submit").getAsBoolean();
                    settingDiscoveryEnabled = !json.has("discovery_enabled") || json.get("discovery_enabled").getAsBoolean();
                    // Labels are rewritten on the client thread, because the flags were just set
                    // on this worker.
                    class_310.method_1551().execute(this::labelToggles);
                } else {
                    setStatus("\u00a7cFailed to load settings: HTTP " + conn.getResponseCode());
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("\u00a7cFailed to load settings: " + e.getMessage());
            } finally {
                // Cleared whether the fetch succeeded, failed or threw.
                settingsLoading = false;
            }
        });
    }

    /**
     * Optimistic toggle: the local flag and the button label flip first, then a worker POSTs the
     * new value. A failed POST only sets a status message, and the flag stays flipped until the
     * next loadSettings.
     */
    private void toggleSetting(String key, class_4185 btn) {
        boolean newVal;
        switch (key) {
            case "browser_enabled":   settingBrowserEnabled   = !settingBrowserEnabled;   newVal = settingBrowserEnabled;   break;
            case "others_submit":     settingOthersSubmit     = !settingOthersSubmit;     newVal = settingOthersSubmit;     break;
            case "discovery_enabled": settingDiscoveryEnabled = !settingDiscoveryEnabled; newVal = settingDiscoveryEnabled; break;
            // An unknown key changes nothing and sends nothing.
            default: return;
        }
        updateButtonLabel(btn, key, newVal);
        boolean finalVal = newVal;
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(config.apiUrl.replaceAll("/$", "") + "/shop/settings").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15_000); conn.setReadTimeout(15_000);
                // The JSON is built by hand from one of the three fixed key names and a printed
                // boolean, for example {"others_submit":false}.
                String body = "{\"" + key + "\":" + finalVal + "}";
                // The try-with-resources closes the output stream before the response code is
                // read.
                try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
                if (conn.getResponseCode() == 200) {
                    // Success shows the key and its new value, joined by an arrow.
                    setStatus("\u00a7a" + key + " \u2192 " + finalVal);
                } else {
                    setStatus("\u00a7cFailed to update setting.");
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("\u00a7cError: " + e.getMessage());
            }
        });
    }

    /**
     * Maps a setting key and its value to a colored ON or OFF label. An unknown key keeps the
     * button's current text.
     */
    private void updateButtonLabel(class_4185 btn, String key, boolean val) {
        String label = switch (key) {
            case "browser_enabled"   -> val ? "\u00a7aBrowser: ON"     : "\u00a7cBrowser: OFF";
            case "others_submit"     -> val ? "\u00a7aOthers Submit: ON" : "\u00a7cOthers Submit: OFF";
            case "discovery_enabled" -> val ? "\u00a7aDiscovery: ON"   : "\u00a7cDiscovery: OFF";
            default -> btn.method_25369().getString();
        };
        btn.method_25355(class_2561.method_43470(label));
    }

    /** Client-only toggle: switches personal scan without touching the server */
    private void togglePersonalScan(class_4185 btn) {
        // Client-side flag only; no request is sent.
        ShopDiscoveryManager.personalScanEnabled = !ShopDiscoveryManager.personalScanEnabled;
        boolean val = ShopDiscoveryManager.personalScanEnabled;
        btn.method_25355(class_2561.method_43470(val ? "\u00a7aMy Scanner: ON" : "\u00a7cMy Scanner: OFF"));
        // When the warning below applies, its later setStatus call replaces this message.
        setStatus(val ? "\u00a7aMy scanner enabled." : "\u00a7cMy scanner disabled.");
        // If personal scan is now off and global discovery is off too,
        // warn that no scanning is left.
        if (!val && !settingDiscoveryEnabled) {
            setStatus("\u00a7eAll scanning is now disabled.");
        }
    }

    /** Adjust scan radius by delta chunks (negative = smaller, positive = bigger) */
    private void adjustScanRadius(int delta) {
        // The radius is clamped to 0..16 chunks, where 0 means the full render distance. At 16,
        // pressing ▶ leaves 16; at 1, pressing ◀ gives 0.
        int current = ShopDiscoveryManager.scanRadiusChunks;
        int next = Math.max(0, Math.min(16, current + delta));
        ShopDiscoveryManager.scanRadiusChunks = next;
        // clearSession runs after every press, even when the clamp leaves the radius unchanged.
        ShopDiscoveryManager.clearSession();
        if (next == 0) {
            setStatus("\u00a7aScan radius: \u00a7ffull render distance");
        } else {
            // Shown in blocks at 16 per chunk, so a radius of 3 reads 48 blocks (3 chunks).
            setStatus("\u00a7aScan radius: \u00a7f" + (next * 16) + " blocks \u00a77(" + next + " chunk" + (next == 1 ? "" : "s") + ")");
        }
    }

    /**
     * POSTs an empty JSON object to /shop/resetscan and reports how many shops the server reset.
     */
    private void forceRescan() {
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                URL url = new URL(config.apiUrl.replaceAll("/$", "") + "/shop/resetscan");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);
                try (OutputStream os = conn.getOutputStream()) { os.write("{}".getBytes(StandardCharsets.UTF_8)); }
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A reply without a reset field is reported as 0.
                    int reset = json.has("reset") ? json.get("reset").getAsInt() : 0;
                    setStatus("\u00a7a\u27f3 Rescan armed \u2014 \u00a7f" + reset + " \u00a7ashop(s) will update on next player pass.");
                    // The local session is cleared only after the server accepts the reset.
                    ShopDiscoveryManager.clearSession();
                } else {
                    setStatus("\u00a7cFailed to reset scan cooldown.");
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("\u00a7cError: " + e.getMessage());
            }
        });
    }

    /**
     * POSTs with no body to /shop/clear and reports the server's removed count.
     */
    private void clearQueue() {
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                URL url = new URL(config.apiUrl.replaceAll("/$", "") + "/shop/clear");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A reply without a removed field is reported as 0.
                    int removed = json.has("removed") ? json.get("removed").getAsInt() : 0;
                    // The list is reloaded on the client thread only after a successful clear, so
                    // removed rows disappear.
                    setStatus("\u00a7a\u2714 Cleared \u00a7f" + removed + " \u00a7aunconfirmed shop(s).");
                    class_310.method_1551().execute(this::loadShops);
                } else {
                    setStatus("\u00a7cFailed to clear queue.");
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("\u00a7cError: " + e.getMessage());
            }
        });
    }

    /**
     * Must run on the client thread, because it clears the list and hides the fields directly; the
     * worker callers reach it through execute.
     */
    private void loadShops() {
        loading = true;
        // Emptied at once, so the header count reads 0 while the request is in flight.
        shops.clear();
        // Any open edit is dropped, and its unsent text is lost.
        editingShopId = null;
        priceField.method_1862(false);
        pwField.method_1862(false);
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                // The reply is expected to be a JSON object keyed by shop id.
                String urlStr = config.apiUrl.replaceAll("/$", "") + "/shops/unconfirmed";
                HttpURLConnection conn =
                        (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);

                // On any status other than 200 the list stays empty and only a status message is
                // set.
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());

                    // Rows are gathered here and handed to the client thread in one go, so two
                    // overlapping loads never both append to the list the screen draws.
                    List<Map<String, Object>> loaded = new ArrayList<>();
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // Each value must be an object. A missing field gets a default, ? for text and
                    // 0 for numbers, so the casts in drawShopList always find a value.
                    for (String id : json.keySet()) {
                        JsonObject s = json.getAsJsonObject(id);
                        Map<String, Object> shop = new LinkedHashMap<>();
                        shop.put("id",       id);
                        shop.put("server",   s.has("server")   ? s.get("server").getAsString()   : "?");
                        shop.put("x",        s.has("x")        ? s.get("x").getAsInt()           : 0);
                        shop.put("y",        s.has("y")        ? s.get("y").getAsInt()           : 0);
                        shop.put("z",        s.has("z")        ? s.get("z").getAsInt()           : 0);
                        shop.put("seller",   s.has("seller")   ? s.get("seller").getAsString()   : "?");
                        shop.put("type",     s.has("type")     ? s.get("type").getAsString()     : "?");
                        shop.put("item",     s.has("item")     ? s.get("item").getAsString()     : "?");
                        shop.put("quantity", s.has("quantity") ? s.get("quantity").getAsInt()    : 0);
                        // The 0.0 literal keeps the stored value a Double in both branches, which
                        // the (double) casts rely on.
                        shop.put("price",    s.has("price")    ? s.get("price").getAsDouble()    : 0.0);
                        loaded.add(shop);
                    }
                    // Sort by numeric id, highest first
                    loaded.sort((a, b) -> {
                        // Ids must parse as int. A non-numeric id throws here, and the outer catch
                        // reports "Failed to load" with no rows handed over.
                        int ai = Integer.parseInt(a.get("id").toString());
                        int bi = Integer.parseInt(b.get("id").toString());
                        // Comparing b before a gives descending order. Ids 3, 12 and 7 become 12,
                        // 7, 3; a plain string sort would put 7 before 3 before 12.
                        return Integer.compare(bi, ai);
                    });
                    // The list is replaced on the client thread, clearing it again first so only
                    // this load's rows remain.
                    class_310.method_1551().execute(() -> { shops.clear(); shops.addAll(loaded); });
                } else {
                    setStatus("§cFailed to load: HTTP " + conn.getResponseCode());
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("§cFailed to load: " + e.getMessage());
            } finally {
                // Queued after the rows, so no frame shows the empty list as loaded.
                class_310.method_1551().execute(() -> loading = false);
            }
        });
    }

    // ── Rendering ─────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Full-screen translucent black over whatever lies behind the screen.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        // Themed panel and header drawing when edStyle is on; otherwise plain fills and a border.
        if (ThemeManager.edStyle()) {
            UIRenderer.drawPanel(ctx, panelX, panelY, panelW, panelH);
            UIRenderer.drawHeader(ctx, panelX, panelY, panelW, HDR_H + PAD);
        } else {
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, ThemeManager.bg());
            ctx.method_49601(panelX, panelY, panelW, panelH, ThemeManager.border());
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + HDR_H + PAD, ThemeManager.header());
        }
        // Title shows the current row count, which is 0 during a load.
        ctx.method_27534(field_22793,
                class_2561.method_43470("§b§lShop Discovery §7— §fPending Review (" + shops.size() + ")"),
                panelX + panelW / 2, panelY + PAD, ThemeManager.text());

        // List background
        ctx.method_25294(listX, listY, listX + listW, listY + listH, ThemeManager.panel());
        // The list outline is drawn even when the list holds no rows.
        ctx.method_49601(listX, listY, listW, listH, ThemeManager.border());

        // Loading is checked before emptiness, so an in-flight load never shows the all-clear
        // text.
        if (loading) {
            ctx.method_27534(field_22793,
                class_2561.method_43470("§7Loading..."), panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        } else if (shops.isEmpty()) {
            ctx.method_27534(field_22793,
                class_2561.method_43470("§a✔ No pending shops — all clear!"),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        } else {
            // Rows are drawn only when loading has ended and at least one row exists.
            drawShopList(ctx, mouseX, mouseY);
        }

        // Settings bar
        int settingsBarY = panelY + panelH - 30 - 30;
        // Settings bar: 24 px tall, starting 60 px above the panel bottom.
        ctx.method_25294(listX, settingsBarY, listX + listW, settingsBarY + 24, ThemeManager.header());
        ctx.method_49601(listX, settingsBarY, listW, 24, ThemeManager.border());
        // Draw setting labels
        String browserStr = settingBrowserEnabled ? "\u00a7aBrowser: ON" : "\u00a7cBrowser: OFF";
        // These labels follow the flags every frame, independent of the button texts.
        String othersStr  = settingOthersSubmit   ? "\u00a7aOthers Submit: ON" : "\u00a7cOthers Submit: OFF";
        String discoveryStr = settingDiscoveryEnabled ? "\u00a7aDiscovery: ON" : "\u00a7cDiscovery: OFF";
        ctx.method_27535(field_22793, class_2561.method_43470(browserStr),   listX + 6,   settingsBarY + 8, ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470(othersStr),    listX + 126, settingsBarY + 8, ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470(discoveryStr), listX + 276, settingsBarY + 8, ThemeManager.text());

        // Info bar
        int infoBarY = panelY + panelH - 30 - 56;
        // Info bar: 48 px tall, starting 86 px above the panel bottom, the same 86 that bounds
        // listH in init.
        ctx.method_25294(listX, infoBarY, listX + listW, infoBarY + 48, ThemeManager.header());
        ctx.method_49601(listX, infoBarY, listW, 48, ThemeManager.border());
        // Row 1: scan toggles
        String myScanLabel       = ShopDiscoveryManager.personalScanEnabled ? "\u00a7aMy Scanner: ON"  : "\u00a7cMy Scanner: OFF";
        String othersScanLabel   = settingOthersSubmit     ? "\u00a7aOthers Scan: ON"    : "\u00a7cOthers Scan: OFF";
        String allDiscoveryLabel = settingDiscoveryEnabled ? "\u00a7aAll Discovery: ON" : "\u00a7cAll Discovery: OFF";
        // Row 2: browser + radius
        String browserLabel = settingBrowserEnabled ? "\u00a7aBrowser: ON" : "\u00a7cBrowser: OFF";
        // Radius 0 reads Full; any other value is shown in blocks, so 4 chunks reads 64b.
        int r = ShopDiscoveryManager.scanRadiusChunks;
        String radiusLabel = "\u00a77Scan Range: \u00a7f" + (r == 0 ? "Full" : (r * 16) + "b");
        // The first info row is at +6 and the second at +24, with columns starting at listX + 6, +
        // 146 and + 286.
        ctx.method_27535(field_22793, class_2561.method_43470(myScanLabel),       listX + 6,   infoBarY + 6,  ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470(othersScanLabel),   listX + 146, infoBarY + 6,  ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470(allDiscoveryLabel), listX + 286, infoBarY + 6,  ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470(browserLabel),      listX + 6,   infoBarY + 24, ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470(radiusLabel),       listX + 146, infoBarY + 24, ThemeManager.text());

        // Status
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000) {
            // Nothing clears statusMsg; it just stops being drawn 3000 ms after the last setStatus
            // call.
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg),
                panelX + panelW / 2, panelY + panelH - 40, ThemeManager.text());
        }

        // Widgets are drawn last, so the buttons and text fields sit on top of the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Walks the rows with a 52 px stride starting at listY - scrollOffset. It skips rows wholly
     * above the viewport and stops at the first row that starts below it, so a partly visible row
     * is drawn in full.
     */
    private void drawShopList(class_332 ctx, int mouseX, int mouseY) {
        int y = listY - scrollOffset;
        // Hidden here and shown again below only if the edited row is drawn this frame.
        priceField.method_1862(false);
        // Both fields are hidden here and shown again only if the edited row is drawn this frame,
        // so scrolling that row out of view also hides its fields.
        pwField.method_1862(false);
        for (int i = 0; i < shops.size(); i++) {
            // With listY 100 and scrollOffset 60, row 0 starts at 40 and ends at 88, so it is
            // skipped. Row 1 starts at 92 and is drawn.
            if (y + ROW_H < listY) { y += ROW_H + 4; continue; }
            // The first row that starts below the viewport ends the loop; no later row can be
            // visible.
            if (y > listY + listH) break;

            Map<String, Object> shop = shops.get(i);
            String id      = shop.get("id").toString();
            String server  = shop.get("server").toString();
            String item    = shop.get("item").toString();
            String seller  = shop.get("seller").toString();
            String type    = shop.get("type").toString();
            // These casts rely on the Integer and Double values that loadShops stores.
            int    qty     = (int) shop.get("quantity");
            double price   = (double) shop.get("price");
            int    x       = (int) shop.get("x");
            int    yc      = (int) shop.get("y");
            int    z       = (int) shop.get("z");

            // With no edit open, editingShopId is null and equals returns false for every row.
            boolean isEditing = id.equals(editingShopId);

            // Row background
            int rowCol = i % 2 == 0 ? ThemeManager.rowA() : ThemeManager.rowB();
            // Even and odd rows alternate between the two theme row colors.
            ctx.method_25294(listX, y, listX + listW, y + ROW_H, rowCol);
            ctx.method_49601(listX, y, listW, ROW_H, ThemeManager.border());

            // Type badge
            int typeCol = "selling".equals(type) ? 0xFF22AA22 : 0xFFAA2222;
            // Any type other than selling, including ?, gets the red badge.
            ctx.method_25294(listX + 4, y + 4, listX + 60, y + 16, typeCol);
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + type.toUpperCase()),
                listX + 8, y + 6, ThemeManager.text());

            // Item + quantity
            ctx.method_27535(field_22793,
                class_2561.method_43470("§f" + item + " §8×" + qty),
                listX + 68, y + 6, ThemeManager.text());

            // Price, or the price field while editing
            if (isEditing) {
                // Moves the price field onto this row. Its x stays where init placed it, listX +
                // 320.
                priceField.method_46419(y + 4);
                priceField.method_1862(true);
            } else {
                // The price is shown with two decimals when the row is not being edited.
                ctx.method_27535(field_22793,
                    class_2561.method_43470("§e$" + String.format("%.2f", price)),
                    listX + 68, y + 18, ThemeManager.text());
            }

            // Seller + location
            ctx.method_27535(field_22793,
                class_2561.method_43470("§7" + seller + "  §8" + x + "," + yc + "," + z + "  §8" + shortenServer(server)),
                listX + 68, y + 30, ThemeManager.textDim());

            // PW field when editing
            if (isEditing) {
                // The PW field goes 26 px below the row top, below the price field.
                pwField.method_46419(y + 26);
                pwField.method_1862(true);
            }

            // Action buttons — right side, drawn as clickable rects
            int bx = listX + listW - 4;

            // Reject
            bx -= 64;
            // Buttons are laid out right to left from 4 px inside the list's right edge. With
            // listX 198 and listW 884 the edge is 1078, giving Reject 1014..1074, Confirm
            // 940..1010 and Edit 886..936. The click handler repeats these offsets.
            ctx.method_25294(bx, y + 4, bx + 60, y + ROW_H - 4, ThemeManager.btnDanger());
            ctx.method_27535(field_22793, class_2561.method_43470("§cReject"), bx + 6, y + 18, ThemeManager.text());

            // Confirm
            bx -= 74;
            // Confirm is 70 px wide, starting 74 px left of Reject.
            ctx.method_25294(bx, y + 4, bx + 70, y + ROW_H - 4, ThemeManager.btnSuccess());
            ctx.method_27535(field_22793, class_2561.method_43470("§aConfirm"), bx + 6, y + 18, ThemeManager.text());

            // Edit
            bx -= 54;
            // The edit box uses the theme accent and reads Done while its row is being edited.
            int editCol = isEditing ? ThemeManager.accent() : 0xFF333355;
            ctx.method_25294(bx, y + 4, bx + 50, y + ROW_H - 4, editCol);
            ctx.method_27535(field_22793,
                class_2561.method_43470(isEditing ? "§bDone" : "§7Edit"), bx + 6, y + 18, ThemeManager.text());

            // Advances by the row height plus the 4 px gap, the same stride the click handler
            // uses.
            y += ROW_H + 4;
        }

        // Scrollbar
        int totalH = shops.size() * (ROW_H + 4);
        // The scrollbar is drawn only when the rows overflow the viewport.
        if (totalH > listH) {
            // Thumb height is the visible share of the list, at least 16 px. For listH 470 and 20
            // rows (totalH 1040) that gives 470*470/1040 = 212.
            int thumbH = Math.max(16, listH * listH / totalH);
            // The thumb moves linearly from listY at offset 0 to listY + listH - thumbH at the
            // largest offset, totalH - listH. That divisor is positive inside this branch.
            int thumbY = listY + (int)((float)scrollOffset / (totalH - listH) * (listH - thumbH));
            ctx.method_25294(listX + listW - 4, listY, listX + listW, listY + listH, 0x33FFFFFF);
            ctx.method_25294(listX + listW - 4, thumbY, listX + listW, thumbY + thumbH, 0xAAFFFFFF);
        }
    }

    /**
     * Names over 20 characters keep their first 18 plus .., so the result is never longer than 20.
     */
    private String shortenServer(String server) {
        if (server.length() > 20) return server.substring(0, 18) + "..";
        return server;
    }

    // ── Input ─────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Let widgets handle first
        if (super.method_25402(mx, my, btn)) return true;
        // Only the left button acts on rows.
        if (btn != 0) return false;

        // Same row walk as drawShopList, so the hit areas match the rows that were drawn.
        int y = listY - scrollOffset;
        for (int i = 0; i < shops.size(); i++) {
            if (y + ROW_H < listY) { y += ROW_H + 4; continue; }
            if (y > listY + listH) break;

            Map<String, Object> shop = shops.get(i);
            String id = shop.get("id").toString();

            // The vertical test spans the whole row, including the 4 px margins around the drawn
            // boxes; the gap between rows matches nothing.
            if (my >= y && my <= y + ROW_H) {
                int bx = listX + listW - 4;
                int rejectX   = bx - 64;
                int confirmX  = rejectX - 74;
                int editX     = confirmX - 54;

                // Both ends of each range are inclusive, and the ranges are checked from right to
                // left.
                if (mx >= rejectX  && mx <= rejectX  + 60) { rejectShop(id);  return true; }
                if (mx >= confirmX && mx <= confirmX + 70) { confirmShop(id, shop); return true; }
                // Edit on the row already being edited applies it; on any other row it opens that
                // row.
                if (mx >= editX    && mx <= editX    + 50) { toggleEdit(id, shop); return true; }
            }
            y += ROW_H + 4;
        }
        return false;
    }

    /**
     * Scrolls only when the pointer is over the list; otherwise the event goes to the superclass.
     */
    @Override
    public boolean method_25401(double mx, double my, double hx, double vy) {
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            int totalH = shops.size() * (ROW_H + 4);
            // One wheel step moves one row stride opposite to vy. The min caps the offset at the
            // overflow height, and the outer max holds it at 0 when the list is short: totalH 300
            // with listH 470 gives min(..., -170) and then 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int)(vy * (ROW_H + 4)), totalH - listH));
            return true;
        }
        return super.method_25401(mx, my, hx, vy);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape returns to parent directly.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            class_310.method_1551().method_1507(parent);
            return true;
        }
        // Enter confirms inline price edit
        if (key == GLFW.GLFW_KEY_ENTER && editingShopId != null) {
            // Enter applies whatever is in the price field for the open row.
            applyEdit();
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    @Override public boolean method_25421() { return false; }

    // ── Edit / confirm / reject ───────────────────────────────────────────

    private void toggleEdit(String id, Map<String, Object> shop) {
        // Edit on a different row switches to it, dropping the earlier row's unsaved text.
        if (id.equals(editingShopId)) {
            // Already editing — apply and close
            applyEdit();
        } else {
            editingShopId = id;
            // Prefilled with two decimals in the ROOT locale, so the decimal separator is a dot
            // that Double.parseDouble accepts; a price of 5.0 shows as 5.00.
            priceField.method_1852(String.format(java.util.Locale.ROOT, "%.2f", (double) shop.get("price")));
            // The PW field is emptied each time a row enters edit mode.
            pwField.method_1852("");
            priceField.method_1862(true);
            pwField.method_1862(true);
            // Focus goes to the price field so typing edits it at once.
            this.method_25395(priceField);
        }
    }

    private void applyEdit() {
        // Does nothing when no row is open, so a second Enter or Done is harmless.
        if (editingShopId == null) return;
        // Strips spaces, dollar signs and thousands commas, so " $1,250.5 " parses as 1250.5.
        String newPriceStr = priceField.method_1882().trim().replace("$", "").replace(",", "");
        try {
            double newPrice = Double.parseDouble(newPriceStr);
            // Copied for the worker, because editingShopId is reset below before the request runs.
            String sid = editingShopId;

            // Update local list immediately
            for (Map<String, Object> s : shops) {
                // The local row changes before the server answers. A failed PATCH only sets a
                // status message, and the new price stays shown until the next load.
                if (s.get("id").equals(sid)) { s.put("price", newPrice); break; }
            }

            // Push to server
            CompletableFuture.runAsync(() -> {
                try {
                    GalraRelConfig config = GalraRelClient.config;
                    // Double's text form is used as the JSON number, so 12 is sent as
                    // {"price":12.0}.
                    String body = "{\"price\":" + newPrice + "}";
                    // HttpURLConnection refuses PATCH, so this one goes through java.net.http.
                    HttpRequest req = HttpRequest.newBuilder(URI.create(config.apiUrl.replaceAll("/$", "") + "/shop/" + sid))
                            .method("PATCH", HttpRequest.BodyPublishers.ofString(body))
                            .header("Content-Type", "application/json")
                            .header("X-Admin-Key", config.adminApiKey)
                            .timeout(Duration.ofSeconds(15)).build();
                    // A new HttpClient is built for each request, pinned to HTTP/1.1. Only status
                    // 200 counts as success, and the reply body is discarded.
                    if (HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                            .connectTimeout(Duration.ofSeconds(15)).build()
                            .send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
                        setStatus("§aPrice updated.");
                    } else {
                        setStatus("§cFailed to update price.");
                    }
                } catch (Exception ex) {
                    setStatus("§cError: " + ex.getMessage());
                }
            });
        } catch (NumberFormatException ex) {
            // An unparsable price sends nothing and leaves the row unchanged.
            setStatus("§cInvalid price.");
        }
        // Runs after both a valid and an invalid price, so Enter or Done always closes the editor.
        editingShopId = null;
        priceField.method_1862(false);
        pwField.method_1862(false);
    }

    /**
     * Sends the PW name from the shared pwField with the confirm request for this row. If the
     * field is empty, it instead opens the editor on this row and focuses the PW field, so a
     * second Confirm click sends the request.
     */
    private void confirmShop(String id, Map<String, Object> shop) {
        // Trimmed first, so a name of only spaces counts as empty.
        String pw = pwField.method_1882().trim();
        if (pw.isEmpty()) {
            setStatus("§cEnter the PW name in the field first.");
            // Open PW field for this row, with this row's own price in the price field
            editingShopId = id;
            // The price field is refilled with this row's own price, since the row may differ from
            // any earlier edit.
            priceField.method_1852(String.format(java.util.Locale.ROOT, "%.2f", (double) shop.get("price")));
            pwField.method_1862(true);
            priceField.method_1862(true);
            // Focus goes to the PW field, the one the user must fill.
            this.method_25395(pwField);
            return;
        }
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                // The id from the list goes straight into the path, e.g. /shop/12/confirm.
                URL url = new URL(config.apiUrl.replaceAll("/$", "") + "/shop/" + id + "/confirm");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);
                // Backslashes are escaped before quotes, so the escapes added for quotes are not
                // doubled. The name a"b is sent as {"pw":"a\"b"}.
                String body = "{\"pw\":\"" + pw.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
                if (conn.getResponseCode() == 200) {
                    setStatus("§aShop confirmed for §f" + pw);
                    // Reloads on the client thread on success, which also closes any open edit.
                    class_310.method_1551().execute(this::loadShops);
                } else {
                    // Any status other than 200 is reported as a PW name mismatch.
                    setStatus("§cFailed — check PW name is exact.");
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("§cError: " + e.getMessage());
            }
        });
    }

    /**
     * Sends a DELETE to /shop/{id} and reloads the list on the client thread if the reply is 200.
     */
    private void rejectShop(String id) {
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                URL url = new URL(config.apiUrl.replaceAll("/$", "") + "/shop/" + id);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(15_000);
                if (conn.getResponseCode() == 200) {
                    setStatus("§cShop rejected and removed.");
                    class_310.method_1551().execute(this::loadShops);
                } else {
                    setStatus("§cFailed to reject.");
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("§cError: " + e.getMessage());
            }
        });
    }

    /**
     * Called from both workers and the client thread. The newest message wins and restarts the
     * 3-second display window.
     */
    private void setStatus(String msg) { statusMsg = msg; statusTime = System.currentTimeMillis(); }
}
