/*
 * Shows an admin panel that fetches the shop list from the configured API, lets the user filter
 * and sort it, and deletes a chosen shop using an admin key. loadShops fetches the data off the
 * client thread and posts the parsed rows back through the client executor into allShops.
 * applyFilters then rebuilds filtered from the search, price, type, server and section settings
 * and the chosen sort. Drawing, total height, scrolling and delete hit-testing all walk filtered
 * with the same row and separator geometry, so a layout change in one must be copied to the
 * others. A successful delete triggers a full reload.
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
 * Admin Shop Browser — lists all shops across all servers,
 * grouped by PW. Allows deletion of any shop via the admin API.
 */
@Environment(EnvType.CLIENT)
public class AdminShopBrowserScreen extends class_437 {

    private final class_437 parent;

    // Layout
    private int panelX, panelY, panelW, panelH;
    /**
     * The list area rectangle is set in method_25426; drawShopList, the scroll handler and click
     * hit-testing all bound their work to it.
     */
    private int listX, listY, listW, listH;
    /**
     * Each row advances y by ROW_H + 2 and each group header by 14, in drawing, height and
     * hit-testing alike.
     */
    private static final int ROW_H   = 36;
    private static final int PAD     = 8;
    private static final int HDR_H   = 28;
    private static final int FILTER_H = 26;

    // Data
    private final List<ShopEntry> allShops = new ArrayList<>();
    /**
     * Holds the shops from allShops that pass the current filters, in display order; drawing,
     * scrolling and delete hit-testing all index into it.
     */
    private final List<ShopEntry> filtered  = new ArrayList<>();
    /**
     * Starts true so the first frame shows the loading message; loadShops sets it again and its
     * finally block clears it.
     */
    private boolean loading     = true;
    /**
     * Counts the pixels scrolled down from the top. The scroll handler clamps it to
     * 0..totalHeight-listH, and every filter change or reload resets it to 0.
     */
    private int     scrollOffset = 0;
    private int     sortMode    = 0; // 0=PW+Item, 1=PriceAsc, 2=PriceDesc, 3=Section

    private class_342 searchField;
    private class_342 maxPriceField;
    private class_342 sectionField;  // filter by section keyword
    private int         typeFilter   = 0; // 0=All, 1=Selling, 2=Buying
    /**
     * Holds either "all" or an exact server string from the data; loadShops does not reset it, so
     * a server picked earlier keeps filtering after a reload.
     */
    private String      serverFilter = "all";
    /**
     * Holds a lowercased, trimmed copy of the section field's text, kept in step by that field's
     * responder.
     */
    private String      sectionFilter = "";

    /**
     * Lists the distinct server names in the order first seen in the response; both chip drawing
     * and chip hit-testing iterate it.
     */
    private final List<String> knownServers = new ArrayList<>();

    // Status overlay
    private String statusMsg  = null;
    /**
     * Stores the millis when statusMsg was set; the message is drawn only while less than 3000 ms
     * have passed.
     */
    private long   statusTime = 0;

    /**
     * parent is the screen reopened by Close and by Escape.
     */
    public AdminShopBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Admin Shop Browser"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The panel is capped at 900x600 and centred, keeping a 20-pixel margin on smaller
        // windows. listH subtracts the header, filter bar, four paddings and 22 pixels for the
        // Close row; with panelH 600 that gives 600-28-26-32-22 = 492.
        panelW = Math.min(field_22789  - 40, 900);
        panelH = Math.min(field_22790 - 40, 600);
        panelX = (field_22789  - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        int filterY = panelY + HDR_H + PAD;
        listX  = panelX + PAD;
        listY  = filterY + FILTER_H + PAD;
        listW  = panelW - PAD * 2;
        listH  = panelH - HDR_H - FILTER_H - PAD * 4 - 22;

        // Search
        searchField = new class_342(field_22793,
            listX, filterY, 200, 20,
            class_2561.method_43470("Search"));
        searchField.method_47404(class_2561.method_43470("§8Search item..."));
        // Every keystroke in the search or max-price input reruns applyFilters, which also resets
        // scrolling.
        searchField.method_1863(s -> applyFilters());
        method_37063(searchField);

        // Max price
        maxPriceField = new class_342(field_22793,
            listX + 210, filterY, 100, 20,
            class_2561.method_43470("Max $"));
        maxPriceField.method_47404(class_2561.method_43470("§8Max price"));
        maxPriceField.method_1863(s -> applyFilters());
        method_37063(maxPriceField);

        // Section filter
        sectionField = new class_342(field_22793,
            listX + 318, filterY, 120, 20,
            class_2561.method_43470("Section"));
        sectionField.method_47404(class_2561.method_43470("§8Filter by section"));
        // The section text is normalised here rather than in applyFilters, so sectionFilter
        // already holds the lowercased form that applyFilters compares against.
        sectionField.method_1863(s -> {
            sectionFilter = s.trim().toLowerCase();
            applyFilters();
        });
        method_37063(sectionField);

        // Sort buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("Sort: Default"), b -> { sortMode = 0; applyFilters(); })
            .method_46434(panelX + PAD, panelY + PAD + HDR_H + 20, 90, 16).method_46431());
        // Each sort button sets sortMode to a value that applyFilters switches on, then reruns
        // applyFilters so the new order applies at once.
        method_37063(class_4185.method_46430(class_2561.method_43470("Price ↑"), b -> { sortMode = 1; applyFilters(); })
            .method_46434(panelX + PAD + 94, panelY + PAD + HDR_H + 20, 60, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Price ↓"), b -> { sortMode = 2; applyFilters(); })
            .method_46434(panelX + PAD + 158, panelY + PAD + HDR_H + 20, 60, 16).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Section"), b -> { sortMode = 3; applyFilters(); })
            .method_46434(panelX + PAD + 222, panelY + PAD + HDR_H + 20, 65, 16).method_46431());

        // Type filter
        method_37063(class_4185.method_46430(class_2561.method_43470("All"), b -> { typeFilter = 0; applyFilters(); })
            .method_46434(listX + 450, filterY, 40, 20).method_46431());
        // The type buttons sit at listX+450, +494 and +542 with widths 40, 44 and 44. The
        // highlight in method_25394 recomputes these offsets from typeFilter, so moving a button
        // means updating that formula too.
        method_37063(class_4185.method_46430(class_2561.method_43470("§aSell"), b -> { typeFilter = 1; applyFilters(); })
            .method_46434(listX + 494, filterY, 44, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("§cBuy"), b -> { typeFilter = 2; applyFilters(); })
            .method_46434(listX + 542, filterY, 44, 20).method_46431());

        // Refresh / Close
        method_37063(class_4185.method_46430(class_2561.method_43470("⟳"), b -> loadShops())
            .method_46434(panelX + panelW - PAD - 44, panelY + PAD, 22, 20).method_46431());
        // Close reopens parent, the same action Escape takes in method_25404.
        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Close"), b ->
            class_310.method_1551().method_1507(parent))
            .method_46434(panelX + panelW - PAD - 70, panelY + panelH - PAD - 22, 70, 20).method_46431());

        // Each run of method_25426 starts a fresh fetch.
        loadShops();
    }

    private void loadShops() {
        // These resets run on the calling thread, so the lists empty and scrolling resets before
        // the request starts. The loading message then shows until the posted callbacks finish.
        loading = true;
        allShops.clear();
        filtered.clear();
        knownServers.clear();
        scrollOffset = 0;

        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                // Fetch every shop from the /shops endpoint
                String url = config.apiUrl.replaceAll("/$", "") + "/shops";
                // replaceAll strips one trailing slash from apiUrl, so a URL ending in a slash
                // does not produce a double slash before shops.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading each give up after 15 seconds, which lands in the catch
                // block with a failure status.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // Only a 200 response is parsed. Any other status leaves the lists empty and shows
                // a failure status over the no-match message.
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    // Built here and handed to the client thread, which draws from these lists.
                    List<ShopEntry> loaded = new ArrayList<>();
                    List<String> servers = new ArrayList<>();
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();

                    // Each top-level key of the response object is taken as a shop id and its
                    // value as that shop's fields. A missing field falls back to a placeholder or
                    // zero instead of failing the whole load.
                    for (String id : json.keySet()) {
                        JsonObject s = json.getAsJsonObject(id);
                        ShopEntry e = new ShopEntry();
                        e.id       = id;
                        e.pw       = s.has("pw")       ? s.get("pw").getAsString()       : "Unknown";
                        e.server   = s.has("server")   ? s.get("server").getAsString()   : "?";
                        e.item     = s.has("item")     ? s.get("item").getAsString()     : "?";
                        e.seller   = s.has("seller")   ? s.get("seller").getAsString()   : "?";
                        // Only section also accepts an explicit JSON null, storing an empty string
                        // that filters and sorts as no section.
                        e.section  = s.has("section")  && !s.get("section").isJsonNull() ? s.get("section").getAsString()  : "";
                        e.type     = s.has("type")     ? s.get("type").getAsString()     : "?";
                        e.quantity = s.has("quantity") ? s.get("quantity").getAsInt()    : 0;
                        e.price    = s.has("price")    ? s.get("price").getAsDouble()    : 0;
                        e.x        = s.has("x")        ? s.get("x").getAsInt()           : 0;
                        e.y        = s.has("y")        ? s.get("y").getAsInt()           : 0;
                        e.z        = s.has("z")        ? s.get("z").getAsInt()           : 0;
                        loaded.add(e);
                        // List.contains keeps servers free of duplicates while preserving
                        // first-seen order, at a linear cost per entry.
                        if (!servers.contains(e.server)) servers.add(e.server);
                    }
                    // Pre-sorts by PW then item, the same order sortMode 0 uses.
                    loaded.sort(Comparator.comparing((ShopEntry e) -> e.pw).thenComparing(e -> e.item));
                    // The swap into the shared lists is posted to the client executor, so drawing
                    // and clicking never see a half-filled list; applyFilters then rebuilds
                    // filtered.
                    class_310.method_1551().execute(() -> {
                        allShops.clear(); allShops.addAll(loaded);
                        knownServers.clear(); knownServers.addAll(servers);
                        applyFilters();
                    });
                } else {
                    setStatus("§cFailed to load: HTTP " + conn.getResponseCode());
                }
                conn.disconnect();
            } catch (Exception e) {
                // Connection, parsing and cast errors all end up here; the text shown is whatever
                // message the exception carries.
                setStatus("§cFailed to load: " + e.getMessage());
            } finally {
                // Cleared on success and failure alike, on the client thread after the rows.
                class_310.method_1551().execute(() -> loading = false);
            }
        });
    }

    private void applyFilters() {
        // The null checks give empty text when applyFilters runs before the input fields exist.
        String search  = searchField   != null ? searchField.method_1882().toLowerCase().trim()   : "";
        // Dollar signs and commas are stripped, so "$1,500" parses as 1500.0. Text that still
        // fails to parse, like "abc", leaves maxPrice at Double.MAX_VALUE, which turns off the
        // price limit.
        String maxPrStr = maxPriceField != null ? maxPriceField.method_1882().trim().replace("$","").replace(",","") : "";
        double maxPrice = Double.MAX_VALUE;
        try { if (!maxPrStr.isEmpty()) maxPrice = Double.parseDouble(maxPrStr); } catch (NumberFormatException ignored) {}

        filtered.clear();

        for (ShopEntry e : allShops) {
            // An entry is kept only if every test passes. Search must be a case-insensitive
            // substring of item, type must equal "selling" or "buying" exactly, and a price equal
            // to the limit passes. Server must match exactly unless it is "all", and section must
            // contain sectionFilter ignoring case.
            if (!search.isEmpty() && !e.item.toLowerCase().contains(search)) continue;
            if (typeFilter == 1 && !"selling".equals(e.type)) continue;
            if (typeFilter == 2 && !"buying".equals(e.type))  continue;
            if (e.price > maxPrice) continue;
            if (!"all".equals(serverFilter) && !e.server.equals(serverFilter)) continue;
            if (!sectionFilter.isEmpty() && !(e.section != null ? e.section.toLowerCase() : "").contains(sectionFilter)) continue;
            filtered.add(e);
        }

        // Modes 1 and 2 order by price only, and mode 3 orders by section (empty first) then item.
        // Any other value falls back to PW then item. List.sort is stable, so price ties keep the
        // PW-then-item order they had in allShops.
        switch (sortMode) {
            case 1 -> filtered.sort(Comparator.comparingDouble(e -> e.price));
            case 2 -> filtered.sort((a, b) -> Double.compare(b.price, a.price));
            case 3 -> filtered.sort(Comparator.comparing((ShopEntry e) -> e.section != null ? e.section : "").thenComparing(e -> e.item));
            default -> filtered.sort(Comparator.comparing((ShopEntry e) -> e.pw).thenComparing(e -> e.item));
        }
        // Any filter or sort change returns to the top, since every row position may shift.
        scrollOffset = 0;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Drawing goes in layers: backdrop, panel, filter bar, list, status, and super last after
        // all custom drawing.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);

        if (ThemeManager.edStyle()) {
            UIRenderer.drawPanel(ctx, panelX, panelY, panelW, panelH);
            UIRenderer.drawHeader(ctx, panelX, panelY, panelW, HDR_H + PAD);
        } else {
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, ThemeManager.bg());
            ctx.method_49601(panelX, panelY, panelW, panelH, ThemeManager.border());
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + HDR_H + PAD, ThemeManager.header());
        }
        // The title counts filtered shops, not every loaded one.
        ctx.method_27534(field_22793,
            class_2561.method_43470("§b§lAdmin Shop Browser §7— §f" + filtered.size() + " shops"),
            panelX + panelW / 2, panelY + PAD, ThemeManager.text());

        // Filter bar bg
        int filterY = panelY + HDR_H + PAD;
        ctx.method_25294(listX, filterY - 2, listX + listW, filterY + FILTER_H, ThemeManager.panel());

        // Type filter highlight
        int typeHlX = listX + 450 + typeFilter * 44 + (typeFilter == 2 ? 4 : 0);
        // The Sell highlight lands at 450+44 = 494 and the Buy highlight at 450+88+4 = 542,
        // matching the buttons. All is forced back to 450 with width 40.
        if (typeFilter == 0) typeHlX = listX + 450;
        ctx.method_25294(typeHlX, filterY - 2, typeHlX + (typeFilter == 0 ? 40 : 44), filterY + FILTER_H,
            ThemeManager.accent());

        // Server filter buttons
        int sx = listX + 590;
        // The chips start at listX+590, right of the type buttons; method_25402 repeats this
        // origin and spacing.
        drawServerFilter(ctx, sx, filterY, mouseX, mouseY);

        // List background
        ctx.method_25294(listX, listY, listX + listW, listY + listH, ThemeManager.panel());
        ctx.method_49601(listX, listY, listW, listH, ThemeManager.border());

        // Loading takes priority, so the no-match message shows only after a finished load leaves
        // nothing, a failed load included.
        if (loading) {
            ctx.method_27534(field_22793,
                class_2561.method_43470("§7Loading shops..."), panelX + panelW / 2, listY + listH / 2,
                ThemeManager.textDim());
        } else if (filtered.isEmpty()) {
            ctx.method_27534(field_22793,
                class_2561.method_43470("§7No shops match your filters."), panelX + panelW / 2, listY + listH / 2,
                ThemeManager.textDim());
        } else {
            drawShopList(ctx, mouseX, mouseY);
        }

        // Status overlay
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000) {
            // The status is drawn for three seconds after setStatus and then stops showing, though
            // statusMsg keeps its value.
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg),
                panelX + panelW / 2, panelY + panelH - 40, ThemeManager.text());
        }

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawServerFilter(class_332 ctx, int startX, int filterY, int mouseX, int mouseY) {
        // The All chip is drawn 30 wide, then each server chip as its label width plus 10, with a
        // 4-pixel gap. For example, a 40-pixel label takes 50 pixels plus 4 before the next chip.
        // The selected chip uses the accent colour.
        int x = startX;
        // "All" first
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

    private void drawShopList(class_332 ctx, int mouseX, int mouseY) {
        // y starts above listY by scrollOffset, so content scrolled past is laid out but not
        // drawn.
        int y = listY - scrollOffset;
        String lastPw = null;
        String lastSection = null;

        for (ShopEntry e : filtered) {
            // Section separator (shown when sorted by section and section changes)
            String eSection = (e.section != null && !e.section.isEmpty()) ? e.section : "§8(no section)";
            // Section headers appear only under section sort. Entries without a section share one
            // label group.
            if (sortMode == 3 && !eSection.equals(lastSection)) {
                // A header is drawn only when its 14-pixel strip overlaps the list, but y advances
                // either way so later rows keep their positions.
                if (y + 14 >= listY && y < listY + listH) {
                    ctx.method_25294(listX, y, listX + listW, y + 14, 0xFF1A3A1A);
                    ctx.method_27535(field_22793,
                        class_2561.method_43470("§a§l" + eSection),
                        listX + 6, y + 2, ThemeManager.accent());
                }
                y += 14;
                lastSection = eSection;
            }
            // PW separator
            if (!e.pw.equals(lastPw)) {
                // A PW header comes before each change of PW from the previous row, so under
                // section sort one PW can get a header in several sections.
                if (y + 14 >= listY && y < listY + listH) {
                    ctx.method_25294(listX, y, listX + listW, y + 14, ThemeManager.header());
                    ctx.method_27535(field_22793,
                        class_2561.method_43470("§b§l" + e.pw),
                        listX + 6, y + 2, ThemeManager.accent());
                }
                y += 14;
                lastPw = e.pw;
            }
            // Rows wholly above the list are skipped but still advance y, and the first row
            // starting below the bottom ends the loop.
            if (y + ROW_H < listY) { y += ROW_H + 2; continue; }
            if (y > listY + listH) break;

            boolean hovered = mouseX >= listX && mouseX <= listX + listW
                           && mouseY >= y && mouseY <= y + ROW_H;
            // A hovered row uses rowA plus a light overlay; other rows alternate colour by their
            // index in filtered.
            int rowCol = hovered ? ThemeManager.rowA()
                       : (filtered.indexOf(e) % 2 == 0 ? ThemeManager.rowA() : ThemeManager.rowB());
            ctx.method_25294(listX, y, listX + listW, y + ROW_H, rowCol);
            if (hovered) ctx.method_25294(listX, y, listX + listW, y + ROW_H, 0x22FFFFFF);
            ctx.method_49601(listX, y, listW, ROW_H, ThemeManager.border());

            // Type badge
            int typeCol = "selling".equals(e.type) ? 0xFF22AA22 : 0xFFAA2222;
            // Any type other than "selling" gets the red badge, including "buying" and the "?"
            // placeholder.
            ctx.method_25294(listX + 4, y + 8, listX + 54, y + ROW_H - 8, typeCol);
            ctx.method_27535(field_22793,
                class_2561.method_43470("§f" + e.type.toUpperCase()),
                listX + 6, y + 14, ThemeManager.text());

            // Item + qty
            ctx.method_27535(field_22793,
                class_2561.method_43470("§f" + e.item + " §8×" + e.quantity),
                listX + 62, y + 6, ThemeManager.text());

            // Shop id
            ctx.method_27535(field_22793,
                class_2561.method_43470("§8#" + e.id),
                listX + 62, y + 18, ThemeManager.textDim());

            // Price + seller
            ctx.method_27535(field_22793,
                class_2561.method_43470("§e$" + String.format("%.2f", e.price) + " each"),
                listX + 200, y + 6, ThemeManager.text());
            ctx.method_27535(field_22793,
                class_2561.method_43470("§7" + e.seller),
                listX + 200, y + 18, ThemeManager.textDim());

            // Coords + server
            ctx.method_27535(field_22793,
                class_2561.method_43470("§8" + e.x + ", " + e.y + ", " + e.z + "  §7" + shortenServer(e.server)),
                listX + listW - 280, y + 18, ThemeManager.textDim());

            // Delete button
            int delX = listX + listW - 66;
            // The delete area is 60 pixels wide, starts 66 from the right edge and is inset 6
            // pixels top and bottom; method_25402 tests clicks against exactly this rectangle.
            ctx.method_25294(delX, y + 6, delX + 60, y + ROW_H - 6, ThemeManager.btnDanger());
            ctx.method_49601(delX, y + 6, 60, ROW_H - 12, ThemeManager.btnDanger());
            ctx.method_27535(field_22793, class_2561.method_43470("§cDelete"),
                delX + 8, y + 14, ThemeManager.text());

            y += ROW_H + 2;
        }

        // Scrollbar
        int totalH = computeTotalHeight();
        // The scrollbar appears only when content is taller than the list. With listH 400 and
        // totalH 1000, thumbH is max(16, 160) = 160, and at scrollOffset 300 the thumb sits
        // 300/600*240 = 120 pixels down.
        if (totalH > listH) {
            int thumbH = Math.max(16, listH * listH / totalH);
            int thumbY = listY + (int)((float)scrollOffset / Math.max(1, totalH - listH) * (listH - thumbH));
            ctx.method_25294(listX + listW - 4, listY, listX + listW, listY + listH, 0x33FFFFFF);
            ctx.method_25294(listX + listW - 4, thumbY, listX + listW, thumbY + thumbH, 0xAAFFFFFF);
        }
    }

    /**
     * Adds 14 for each header drawShopList would emit and 38 per row; two PWs with three rows in
     * default sort give 2*14 + 3*38 = 142.
     */
    private int computeTotalHeight() {
        int h = 0;
        String lastPw = null;
        String lastSection = null;
        for (ShopEntry e : filtered) {
            String eSection = (e.section != null && !e.section.isEmpty()) ? e.section : "§8(no section)";
            if (sortMode == 3 && !eSection.equals(lastSection)) { h += 14; lastSection = eSection; }
            if (!e.pw.equals(lastPw)) { h += 14; lastPw = e.pw; }
            h += ROW_H + 2;
        }
        return h;
    }

    private String shortenServer(String s) {
        // Keep only the first dot-separated part, otherwise truncate long names
        if (s.contains(".")) {
            String[] parts = s.split("\\.");
            return parts[0];
        }
        // A dotted name keeps only its first part, so "eu.main" becomes "eu". An undotted name
        // longer than 12 characters keeps 10 plus "..", so a 15-character name shrinks to 12.
        return s.length() > 12 ? s.substring(0, 10) + ".." : s;
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Widgets get the click first, and only the left button reaches the custom hit-tests.
        if (super.method_25402(mx, my, btn)) return true;
        if (btn != 0) return false;

        int filterY = panelY + HDR_H + PAD;

        // Server filter buttons
        int sx = listX + 590;
        // The server chips are hit-tested with the same widths and gaps drawServerFilter uses,
        // across the 20-pixel chip height.
        if (my >= filterY && my <= filterY + 20) {
            if (mx >= sx && mx <= sx + 30) { serverFilter = "all"; applyFilters(); return true; }
            sx += 34;
            for (String srv : knownServers) {
                int w = field_22793.method_1727(shortenServer(srv)) + 10;
                if (mx >= sx && mx <= sx + w) { serverFilter = srv; applyFilters(); return true; }
                sx += w + 4;
            }
        }

        // List click to find delete button
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            int y = listY - scrollOffset;
            String lastPw = null;
            String lastSection = null;
            for (ShopEntry e : filtered) {
                // Must mirror the separator layout used by drawShopList
                String eSection = (e.section != null && !e.section.isEmpty()) ? e.section : "§8(no section)";
                if (sortMode == 3 && !eSection.equals(lastSection)) { y += 14; lastSection = eSection; }
                if (!e.pw.equals(lastPw)) { y += 14; lastPw = e.pw; }
                // Uses the same skip and stop rule as drawing, so only rows that could be on
                // screen respond.
                if (y + ROW_H < listY) { y += ROW_H + 2; continue; }
                if (y > listY + listH) break;

                int delX = listX + listW - 66;
                // A click elsewhere in a row does nothing, and the first matching row deletes at
                // once with no confirmation.
                if (mx >= delX && mx <= delX + 60 && my >= y + 6 && my <= y + ROW_H - 6) {
                    deleteShop(e.id);
                    return true;
                }
                y += ROW_H + 2;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double hx, double vy) {
        if (mx >= listX && mx <= listX + listW && my >= listY && my <= listY + listH) {
            int totalH = computeTotalHeight();
            // One wheel notch up (vy 1) scrolls 36 pixels toward the top. The inner min caps the
            // offset at totalH - listH and the outer max keeps 0 as the floor. So when content
            // fits, for example totalH 142 under listH 492, the offset stays 0.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int)(vy * ROW_H), totalH - listH));
            return true;
        }
        return super.method_25401(mx, my, hx, vy);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape returns straight to the parent screen instead of reaching the default
        // handler.
        if (key == GLFW.GLFW_KEY_ESCAPE) { class_310.method_1551().method_1507(parent); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Sends an HTTP DELETE for the id to the shop path with the admin key header, off the client
     * thread.
     */
    private void deleteShop(String id) {
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                URL url = new URL(config.apiUrl.replaceAll("/$", "") + "/shop/" + id);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Only a 200 counts as success; any other code reports failure without reloading,
                // so the list still shows the shop.
                int code = conn.getResponseCode();
                if (code == 200) {
                    setStatus("§aShop §f" + id + " §adeleted.");
                    // Reloading after a delete refetches everything and resets scrolling to the
                    // top. It runs on the client thread, which owns the lists.
                    class_310.method_1551().execute(this::loadShops); // refresh
                } else {
                    setStatus("§cFailed to delete shop §f" + id);
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("§cError: " + e.getMessage());
            }
        });
    }

    private void setStatus(String msg) {
        // Overwrites any earlier message and restarts its three-second display window; both the
        // client thread and the request threads call it.
        statusMsg  = msg;
        statusTime = System.currentTimeMillis();
    }

    // ── Data class ────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    private static class ShopEntry {
        /**
         * A plain holder filled by loadShops: section is "" when absent, type is compared to
         * "selling" and "buying", and numeric fields default to 0.
         */
        String id, pw, server, item, seller, type, section;
        int    quantity, x, y, z;
        double price;
    }
}
