/*
 * Fetches a shop list over HTTP, then shows it in a scrolling panel where shops can be filtered by
 * item text, maximum price, buy/sell type and server, sorted, and used to start or stop
 * navigation. loadShops runs the request as a background task and parses the JSON into ShopEntry
 * rows. It then queues a task that fills allShops and knownServers and calls applyFilters.
 * applyFilters rebuilds filtered, which the drawing code, the click hit-testing and the scroll
 * clamp all walk. Layout fields are set in method_25426 and read everywhere else. Drawing,
 * computeTotalHeight and the click handler must keep the same row geometry: a 14 px header
 * whenever pw changes, then ROW_H + 2 per row.
 */
package com.galrarel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
 * Keeps two lists: allShops holds everything from the last successful load, and filtered holds the
 * subset shown, in its current order. Each filter control writes its own field and then calls
 * applyFilters, so filtered follows the latest choice.
 */
@Environment(EnvType.CLIENT)
public class ShopBrowserScreen extends class_437 {
    /**
     * Screen shown again by the Close button and by Escape.
     */
    private final class_437 parent;

    // Layout
    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;
    /**
     * Each row advances the layout by ROW_H + 2 = 38 px, and each new pw group adds a 14 px header
     * above its first row.
     */
    private static final int ROW_H  = 36;
    private static final int PAD    = 8;
    private static final int HDR_H  = 28;
    private static final int FILTER_H = 26;

    // Data
    private final List<ShopEntry> allShops  = new ArrayList<>();
    private final List<ShopEntry> filtered  = new ArrayList<>();
    private boolean loading      = true;
    private boolean browserDisabled = false;
    private int     scrollOffset  = 0;
    private int     sortMode      = 0; // 0=default,1=price asc,2=price desc
    private class_342 searchField;
    private class_342 maxPriceField;
    private int typeFilter  = 0; // 0=all,1=selling,2=buying
    /**
     * "all" means no server filter; any other value is compared exactly against an entry's server
     * string, taken from knownServers when a chip is clicked.
     */
    private String serverFilter = "all";
    /**
     * Distinct server values from the last response, in first-seen order; both the chip drawing
     * and the chip hit-testing walk it in this order.
     */
    private final List<String> knownServers = new ArrayList<>();
    /**
     * Shown for 3000 ms after statusTime, then hidden without being cleared.
     */
    private String statusMsg = null;
    private long statusTime  = 0;

    public ShopBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Shop Browser"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The panel is capped at 900 x 600 and keeps a 20 px margin per side; e.g. a width of 1280
        // gives panelW 900 and panelX 190, while 640 gives panelW 600 and panelX 20.
        panelW = Math.min(field_22789 - 40, 900);
        panelH = Math.min(field_22790 - 40, 600);
        panelX = (field_22789  - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        // With HDR_H 28 and PAD 8 the filter row sits 36 px below the panel top, and listY lands
        // 70 px below it.
        int filterY = panelY + HDR_H + PAD;
        listX = panelX + PAD;
        listY = filterY + FILTER_H + PAD;
        listW = panelW - PAD * 2;
        // Works out to panelH - 108; e.g. panelH 600 gives a 492 px list ending 38 px above the
        // panel bottom, just above the close button at panelH - 30.
        listH = panelH - HDR_H - FILTER_H - 32 - 22; // footer

        // Search field
        searchField = new class_342(field_22793, listX, filterY, 200, 20, class_2561.method_43470("Search"));
        searchField.method_47404(class_2561.method_43470("§8Search item..."));
        // Every text change reruns applyFilters, so the list updates on each edit.
        searchField.method_1863(s -> applyFilters());
        method_37063(searchField);

        // Max price
        maxPriceField = new class_342(field_22793, listX + 210, filterY, 100, 20, class_2561.method_43470("Max $"));
        maxPriceField.method_47404(class_2561.method_43470("§8Max price"));
        maxPriceField.method_1863(s -> applyFilters());
        method_37063(maxPriceField);

        // Sort buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("Sort: Default"), b -> { sortMode = 0; applyFilters(); })
            .method_46434(panelX + PAD, panelY + PAD + 48, 90, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Price ↑"),   b -> { sortMode = 1; applyFilters(); })
            .method_46434(panelX + PAD + 94, panelY + PAD + 48, 60, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Price ↓"),   b -> { sortMode = 2; applyFilters(); })
            .method_46434(panelX + PAD + 158, panelY + PAD + 48, 60, 16).method_46431());

        // Type toggle buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("All"),  b -> { typeFilter = 0; applyFilters(); })
            .method_46434(listX + 320, filterY, 40, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("§aSell"),  b -> { typeFilter = 1; applyFilters(); })
            .method_46434(listX + 364, filterY, 44, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("§cBuy"),   b -> { typeFilter = 2; applyFilters(); })
            .method_46434(listX + 412, filterY, 44, 20).method_46431());

        // Refresh
        method_37063(class_4185.method_46430(class_2561.method_43470("⟳"), b -> loadShops())
            .method_46434(panelX + panelW - PAD - 44, panelY + PAD, 22, 20).method_46431());

        // Close
        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Close"), b ->
            class_310.method_1551().method_1507(parent))
            .method_46434(panelX + panelW - PAD - 70, panelY + panelH - PAD - 22, 70, 20).method_46431());

        // Runs on each call to this method, so a layout recomputation also starts a fresh request.
        loadShops();
    }

    /**
     * Resets state on the calling thread, then does the GET inside CompletableFuture.runAsync. The
     * URL is apiUrl with one trailing slash removed plus "/shops", so a base ending in "/api/"
     * becomes ".../api/shops".
     */
    private void loadShops() {
        loading = true;
        allShops.clear();
        filtered.clear();
        knownServers.clear();
        scrollOffset = 0;

        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                String url = config.apiUrl.replaceAll("/$", "") + "/shops";
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // A connect or read taking over 15 s throws, which lands in the catch and shows
                // the exception message as the status.
                conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                int code = conn.getResponseCode();
                // 403 marks the browser disabled and leaves the list empty. Any other non-200 code
                // ends with no rows and a failure status message. The finally block still clears
                // loading in every case.
                if (code == 403) { browserDisabled = true; conn.disconnect(); return; }
                if (code == 200) {
                    // Cleared only on a 200, so after a 403 a later failing request keeps showing
                    // the disabled notice.
                    browserDisabled = false;
                    String body = RoleManager.readStream(conn.getInputStream());
                    // Built here and handed to the client thread, which draws from these lists.
                    List<ShopEntry> loaded = new ArrayList<>();
                    List<String> servers = new ArrayList<>();
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // The body must be a JSON object mapping shop id to an object. A value that is
                    // not an object makes getAsJsonObject throw, which sends the whole load to the
                    // catch with no rows.
                    for (String id : json.keySet()) {
                        JsonObject s = json.getAsJsonObject(id);
                        ShopEntry e = new ShopEntry();
                        e.id       = id;
                        // Absent keys fall back to placeholders ("Unknown", "?", 0); only section
                        // also accepts an explicit JSON null, turning it into an empty string.
                        e.pw       = s.has("pw")       ? s.get("pw").getAsString()            : "Unknown";
                        e.server   = s.has("server")   ? s.get("server").getAsString()        : "?";
                        e.item     = s.has("item")     ? s.get("item").getAsString()          : "?";
                        e.seller   = s.has("seller")   ? s.get("seller").getAsString()        : "?";
                        e.section  = (s.has("section") && !s.get("section").isJsonNull()) ? s.get("section").getAsString() : "";
                        e.type     = s.has("type")     ? s.get("type").getAsString()          : "?";
                        e.quantity = s.has("quantity") ? s.get("quantity").getAsInt()         : 0;
                        e.price    = s.has("price")    ? s.get("price").getAsDouble()         : 0;
                        e.x        = s.has("x") ? s.get("x").getAsInt() : 0;
                        e.y        = s.has("y") ? s.get("y").getAsInt() : 0;
                        e.z        = s.has("z") ? s.get("z").getAsInt() : 0;
                        loaded.add(e);
                        // Keeps first-seen order with no duplicates, which fixes the left-to-right
                        // order of the server chips.
                        if (!servers.contains(e.server)) servers.add(e.server);
                    }
                    // Sorting by pw first keeps entries with the same pw adjacent, which the
                    // one-header-per-pw-change drawing relies on.
                    loaded.sort(Comparator.comparing((ShopEntry e)->e.pw).thenComparing(e->e.item));
                    // Only this queued task touches the shared lists; the background code writes
                    // only its local loaded and servers lists.
                    class_310.method_1551().execute(() -> {
                        allShops.clear(); allShops.addAll(loaded);
                        knownServers.clear(); knownServers.addAll(servers);
                        applyFilters();
                    });
                } else {
                    // Called from the background task, so the message appears on the next drawing
                    // pass without being queued.
                    setStatus("§cFailed to load: HTTP " + code);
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

    /**
     * The null checks let this run before the text fields exist, treating both as empty. A row
     * must pass every test: item substring (case-insensitive), type, price limit and server.
     */
    private void applyFilters() {
        String search   = searchField != null ? searchField.method_1882().toLowerCase().trim() : "";
        // "$" and "," are stripped, so "$1,250" parses as 1250.0; text that still fails to parse,
        // like "abc", is ignored and no price limit applies.
        String maxPrStr = maxPriceField != null ? maxPriceField.method_1882().trim().replace("$","").replace(",","") : "";
        double maxPrice = Double.MAX_VALUE;
        try { if (!maxPrStr.isEmpty()) maxPrice = Double.parseDouble(maxPrStr); } catch (NumberFormatException ignored) {}

        filtered.clear();
        for (ShopEntry e : allShops) {
            if (!search.isEmpty() && !e.item.toLowerCase().contains(search)) continue;
            if (typeFilter == 1 && !"selling".equals(e.type)) continue;
            if (typeFilter == 2 && !"buying".equals(e.type))  continue;
            // Prices equal to the limit are kept; only strictly higher ones are dropped.
            if (e.price > maxPrice) continue;
            if (!"all".equals(serverFilter) && !e.server.equals(serverFilter)) continue;
            filtered.add(e);
        }
        switch (sortMode) {
            // Price sorting can split a pw group: pw order A, B, A draws three headers, with A
            // appearing twice.
            case 1 -> filtered.sort(Comparator.comparingDouble(e -> e.price));
            case 2 -> filtered.sort((a, b) -> Double.compare(b.price, a.price));
            default -> filtered.sort(Comparator.comparing((ShopEntry e)->e.pw).thenComparing(e->e.item));
        }
        // Any filter or sort change jumps back to the top, so the offset can never point past the
        // shorter list.
        scrollOffset = 0;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Dims the whole screen with a translucent black (alpha 0xAA) before the panel is drawn.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);

        if (ThemeManager.edStyle()) {
            UIRenderer.drawPanel(ctx, panelX, panelY, panelW, panelH);
            UIRenderer.drawHeader(ctx, panelX, panelY, panelW, 36);
        } else {
            // classic
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, ThemeManager.bg());
            ctx.method_49601(panelX, panelY, panelW, panelH, ThemeManager.border());
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + HDR_H + PAD, ThemeManager.header());
        }

        // Title
        ctx.method_27534(field_22793,
            class_2561.method_43470("§b§lShop Browser §7— §f" + filtered.size() + " shops"),
            panelX + panelW / 2, panelY + PAD, ThemeManager.text());

        // Filter row background
        int filterY = panelY + HDR_H + PAD;
        ctx.method_25294(listX, filterY - 2, listX + listW, filterY + FILTER_H, ThemeManager.panel());

        // Type highlight — use accent colour
        int typeHlX = listX + 320 + typeFilter * 44 + (typeFilter == 2 ? 4 : 0);
        // All's button is 40 wide and the others 44, each 4 px apart, so Sell sits at 364 and Buy
        // at 412; hence the special cases for position and width.
        if (typeFilter == 0) typeHlX = listX + 320;
        ctx.method_25294(typeHlX, filterY - 2, typeHlX + (typeFilter == 0 ? 40 : 44), filterY + FILTER_H,
            ThemeManager.accent());

        // Server filter
        int sx = listX + 320 + 144;
        drawServerFilter(ctx, sx, filterY, mouseX, mouseY);

        // List area
        ctx.method_25294(listX, listY, listX + listW, listY + listH, ThemeManager.panel());
        ctx.method_49601(listX, listY, listW, listH, ThemeManager.border());

        // Loading takes priority over every other state, then the disabled notice, then the empty
        // message. Rows are drawn only when none of these apply.
        if (loading) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Loading shops..."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        } else if (browserDisabled) {
            ctx.method_27534(field_22793,
                class_2561.method_43470("§cShop Browser has been temporarily disabled."),
                panelX + panelW / 2, listY + listH / 2 - 8, ThemeManager.text());
            ctx.method_27534(field_22793,
                class_2561.method_43470("§7It will be back soon!"),
                panelX + panelW / 2, listY + listH / 2 + 8, ThemeManager.textDim());
        } else if (filtered.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7No shops match your filters."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        } else {
            drawShopList(ctx, mouseX, mouseY);
        }

        // Status msg
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000)
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg),
                panelX + panelW / 2, panelY + panelH - PAD - 32, ThemeManager.text());

        // The inherited drawing runs after everything above, so whatever it draws lands on top of
        // the panel and list.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    /**
     * Draws an "All" chip 30 px wide, then one chip per known server sized to its shortened label
     * plus 10 px, with 4 px gaps. For example, a 40 px label gives a 50 px chip, and the next chip
     * starts 54 px later.
     */
    private void drawServerFilter(class_332 ctx, int startX, int filterY, int mouseX, int mouseY) {
        int x = startX;
        boolean allSel = "all".equals(serverFilter);
        ctx.method_25294(x, filterY, x + 30, filterY + 20, allSel ? ThemeManager.accent() : ThemeManager.btnPrimary());
        ctx.method_27535(field_22793, class_2561.method_43470("§fAll"), x + 4, filterY + 6, ThemeManager.text());
        x += 34;
        for (String srv : knownServers) {
            String label = shortenServer(srv);
            int w = field_22793.method_1727(label) + 10;
            boolean sel = srv.equals(serverFilter);
            ctx.method_25294(x, filterY, x + w, filterY + 20, sel ? ThemeManager.accent() : ThemeManager.btnPrimary());
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + label), x + 4, filterY + 6, ThemeManager.text());
            x += w + 4;
        }
    }

    /**
     * y starts at listY - scrollOffset and advances through every entry, so scrolled-off rows
     * still count. Headers are drawn only when they overlap the list area, and the loop stops once
     * a row starts below the list bottom.
     */
    private void drawShopList(class_332 ctx, int mouseX, int mouseY) {
        int y = listY - scrollOffset;
        String lastPw = null;
        for (ShopEntry e : filtered) {
            // Group header per pw
            if (!e.pw.equals(lastPw)) {
                if (y + 14 >= listY && y < listY + listH) {
                    ctx.method_25294(listX, y, listX + listW, y + 14, ThemeManager.header());
                    ctx.method_27535(field_22793, class_2561.method_43470("§b§l" + e.pw),
                        listX + 6, y + 2, ThemeManager.accent());
                }
                y += 14;
                lastPw = e.pw;
            }

            // Rows wholly above the list are skipped but still advance y by a full row so later
            // rows keep their positions.
            if (y + ROW_H < listY) { y += ROW_H + 2; continue; }
            if (y > listY + listH)  break;

            boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY <= y + ROW_H;
            // Hovered rows get a low-alpha white tint over rowA. Other rows alternate by index in the
            // filtered list.
            int rowCol = hovered
                ? ThemeManager.rowA()
                : (filtered.indexOf(e) % 2 == 0 ? ThemeManager.rowA() : ThemeManager.rowB());
            ctx.method_25294(listX, y, listX + listW, y + ROW_H, rowCol);
            if (hovered) ctx.method_25294(listX, y, listX + listW, y + ROW_H, 0x22FFFFFF);
            ctx.method_49601(listX, y, listW, ROW_H, ThemeManager.border());

            // Type badge
            int typeCol = "selling".equals(e.type) ? 0xFF22AA22 : 0xFFAA2222;
            ctx.method_25294(listX + 4, y + 8, listX + 54, y + 28, typeCol);
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + e.type.toUpperCase()), listX + 6, y + 14, ThemeManager.text());

            // Item + qty
            ctx.method_27535(field_22793,
                class_2561.method_43470("§f" + e.item + " §8×" + e.quantity),
                listX + 62, y + 6, ThemeManager.text());
            ctx.method_27535(field_22793,
                class_2561.method_43470("§e$" + String.format("%.2f", e.price) + " each"),
                listX + 62, y + 18, ThemeManager.text());

            // Seller
            ctx.method_27535(field_22793, class_2561.method_43470("§7" + e.seller),
                listX + 200, y + 18, ThemeManager.textDim());

            // Navigate button (right side)
            int navX = listX + listW - 70;
            // Matching is by pw only, so while navigating, every row with the target pw shows
            // "Navigating".
            boolean isNavActive = NavigationManager.isActive() && e.pw.equals(NavigationManager.getTargetPw());
            int navColour = isNavActive ? ThemeManager.accent() : ThemeManager.btnPrimary();
            ctx.method_25294(navX, y + 6, navX + 62, y + ROW_H - 6, navColour);
            ctx.method_49601(navX, y + 6, 62, ROW_H - 12, ThemeManager.border());
            ctx.method_27535(field_22793,
                class_2561.method_43470(isNavActive ? "§aNavigating" : "§fNavigate"),
                navX + 5, y + 14, ThemeManager.text());

            // Coords
            if (navX - (listX + listW - 280) > 60)
                ctx.method_27535(field_22793,
                    class_2561.method_43470("§8" + e.x + ", " + e.y + ", " + e.z + "  §7" + shortenServer(e.server)),
                    listX + listW - 280, y + 18, ThemeManager.textDim());

            y += ROW_H + 2;
        }

        // Scrollbar
        int totalH = computeTotalHeight();
        if (totalH > listH) {
            int thumbH = Math.max(16, listH * listH / totalH);
            int thumbY = listY + (int)((float)scrollOffset / Math.max(1, totalH - listH) * (listH - thumbH));
            ctx.method_25294(listX + listW - 4, listY, listX + listW, listY + listH, 0x33FFFFFF);
            ctx.method_25294(listX + listW - 4, thumbY, listX + listW, thumbY + thumbH, 0xAAFFFFFF);
        }
    }

    /**
     * Repeats the drawing loop's geometry without drawing; e.g. three rows in two pw groups give 2
     * * 14 + 3 * 38 = 142.
     */
    private int computeTotalHeight() {
        int h = 0;
        String lastPw = null;
        for (ShopEntry e : filtered) {
            if (!e.pw.equals(lastPw)) { h += 14; lastPw = e.pw; }
            h += ROW_H + 2;
        }
        return h;
    }

    /**
     * A name with a dot is cut at the first dot. Otherwise a name longer than 12 characters keeps
     * its first 10 plus "..", so "abcdefghijklmno" becomes "abcdefghij.." and a 12-character name
     * is left unchanged.
     */
    private String shortenServer(String s) {
        if (s.contains(".")) {
            String[] parts = s.split("\\.");
            return parts[0];
        }
        return s.length() > 12 ? s.substring(0, 10) + ".." : s;
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Registered widgets get the click first; only left clicks (btn 0) that none of them took
        // reach the chip and row hit-testing below.
        if (super.method_25402(mx, my, btn)) return true;
        if (btn != 0) return false;
        int filterY = panelY + HDR_H + PAD;

        // Server filter clicks
        int sx = listX + 464;
        // Chip hit-testing reuses the drawing widths from shortenServer and the font, so a click
        // maps to the chip drawn under it.
        if (my >= filterY && my <= filterY + 20) {
            if (mx >= sx && mx <= sx + 30) { serverFilter = "all"; applyFilters(); return true; }
            sx += 34;
            for (String srv : knownServers) {
                int w = field_22793.method_1727(shortenServer(srv)) + 10;
                if (mx >= sx && mx <= sx + w) { serverFilter = srv; applyFilters(); return true; }
                sx += w + 4;
            }
        }

        // Navigate button clicks in list
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            int y = listY - scrollOffset;
            String lastPw = null;
            for (ShopEntry e : filtered) {
                // The header advance comes before the visibility test, matching the order in
                // drawShopList so row positions agree.
                if (!e.pw.equals(lastPw)) { y += 14; lastPw = e.pw; }
                if (y + ROW_H < listY) { y += ROW_H + 2; continue; }
                if (y > listY + listH) break;
                int navX = listX + listW - 70;
                // The hit box is the drawn button: 62 px wide, from y + 6 to y + ROW_H - 6.
                if (mx >= navX && mx <= navX + 62 && my >= y + 6 && my <= y + ROW_H - 6) {
                    // Clicking the button on any row with the active target pw stops navigation
                    // instead of restarting it.
                    if (NavigationManager.isActive() && e.pw.equals(NavigationManager.getTargetPw())) {
                        NavigationManager.stopNavigation();
                    } else {
                        // Navigation uses the entry's own server, so a shop on another realm is
                        // refused. Empty section is passed instead of null.
                        String section = e.section != null ? e.section : "";
                        NavigationManager.startNavigation(e.pw, section, e.server, e.x, e.y, e.z, e.item);
                    }
                    // The click counts as handled whether navigation started or stopped.
                    return true;
                }
                y += ROW_H + 2;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double hx, double vy) {
        // Wheel input only scrolls while the pointer is over the list. Each unit of vy moves ROW_H
        // (36) px, so vy = 1 scrolls up by 36.
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            int totalH = computeTotalHeight();
            // Clamped to [0, totalH - listH]; when the content is shorter than the list the upper
            // bound is negative and Math.max pins the offset at 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int)(vy * ROW_H), totalH - listH));
            return true;
        }
        return super.method_25401(mx, my, hx, vy);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape returns to the parent screen rather than closing outright.
        if (key == GLFW.GLFW_KEY_ESCAPE) { class_310.method_1551().method_1507(parent); return true; }
        return super.method_25404(key, scan, mods);
    }

    /**
     * Also called from the background load task; the stamp starts the 3000 ms display window
     * checked during drawing.
     */
    private void setStatus(String msg) { statusMsg = msg; statusTime = System.currentTimeMillis(); }

    @Override public boolean method_25421() { return false; }

    /**
     * Plain value holder, filled once per load in loadShops and then only read by filtering,
     * drawing and clicks.
     */
    @Environment(EnvType.CLIENT)
    private static class ShopEntry {
        String id, pw, server, item, seller, type, section;
        int quantity, x, y, z;
        double price;
    }
}
