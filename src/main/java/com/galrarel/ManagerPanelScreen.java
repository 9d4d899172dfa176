/*
 * Shows a two-tab panel for managing the restockers and theme categories of the player's PW.
 * Everything is drawn by hand each frame, and clicks are hit-tested against the same coordinates.
 * Init computes the panel and list rectangles, registers the buttons and the hidden add form, then
 * starts the restocker load and the theme-lock check. Background CompletableFuture tasks do the
 * HTTP calls and report back through shared fields (restockers, loading, themeLocked, categories,
 * statusMsg), which the draw method reads on the next frame. Permission toggles collect in
 * editedPerms until Save passes them to RoleManager.setPermissions; each draw method has a click
 * method that repeats its layout arithmetic.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Manager Panel
 * Managers can view and edit the permissions of all restockers under their PW.
 * They can also add new restockers by linking their Minecraft username to UUID.
 */
@Environment(EnvType.CLIENT)
public class ManagerPanelScreen extends class_437 {

    /// Themes tab state
    @Environment(EnvType.CLIENT)
    private enum Tab { RESTOCKERS, THEMES }
    /**
     * Chooses which branch the draw and click methods take; the Refresh button also reads it to
     * decide between reloading categories and reloading restockers.
     */
    private Tab currentTab = Tab.RESTOCKERS;

    /**
     * The order here fixes both the chip order in list rows and the grid position in the editor,
     * where index i goes to column i % 3 and row i / 3, so the seven entries fill rows of 3, 3 and
     * 1.
     */
    private static final List<String> ALL_PERMS = List.of(
        "scan", "scan_zone", "create_zone", "rename_zone", "delete_zone", "set_threshold", "set_owner"
    );

    /**
     * Display names for the keys above; every lookup uses getOrDefault, so a key missing here is
     * shown as the raw key.
     */
    private static final Map<String, String> PERM_LABELS = Map.of(
        "scan",          "Scan All",
        "scan_zone",     "Scan Zone",
        "create_zone",   "Create Zones",
        "rename_zone",   "Rename Zones",
        "delete_zone",   "Delete Zones",
        "set_threshold", "Set Threshold",
        "set_owner",     "Set Owner"
    );

    /**
     * Panel rectangle, computed once in init; all drawing and hit-testing coordinates are offsets
     * from these values.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Inner list rectangle, starting 50 px below the panel top so the title lines and tab buttons
     * sit above it.
     */
    private int listX, listY, listW, listH;

    /**
     * Used both to draw restocker rows and to map a click's y position back to a row, so the two
     * stay aligned only while both use this value.
     */
    private static final int ROW_H      = 24;

    private static final int PW_SEL_H   = 20;   // height of active PW selector strip
    /**
     * Height of the column-header band; restocker rows start directly below it in both drawing and
     * click handling.
     */
    private static final int HEADER_H   = 28;
    private static final int PAD        = 8;
    private static final int PERM_W     = 88;

    /**
     * Keyed by UUID string; each value map holds "username" as a String and "permissions" as a
     * List<String>. loadData replaces the whole map rather than editing it, and LinkedHashMap
     * keeps the order in which the server returned the entries, which is the row order.
     */
    private Map<String, Map<String, Object>> restockers = new LinkedHashMap<>();
    /**
     * Working copies of toggled permissions, keyed by UUID and used only for the player in
     * editingUuid. Back, Escape and loadData clear it, which throws away unsaved toggles.
     */
    private final Map<String, List<String>> editedPerms = new HashMap<>();

    /**
     * Written by the background task in loadData's finally block and read by the draw method,
     * hence volatile; while true, the restocker tab shows only a loading line.
     */
    private volatile boolean loading = false;
    /**
     * Shown for 3000 ms after setStatus stamps statusTime; setStatus is called from both the UI
     * thread and background tasks.
     */
    private String  statusMsg = null;
    private long    statusTime = 0;

    // Editing state
    private String editingUuid = null; // UUID of player being edited, null = list view

    // Add form state
    private boolean showAddForm = false;
    /**
     * Add-form widgets are created hidden in init; openAddForm and closeAddForm switch them on and
     * off together.
     */
    private class_342 usernameField;
    private class_4185 addConfirmBtn;
    private class_4185 addCancelBtn;
    /**
     * Set to true once the background check in checkThemeLock ends, whether the request succeeded,
     * failed or threw.
     */
    private boolean lockChecked = false;

    /// Themes tab fields
    private boolean themeLocked = false; // true if Theme Editor is locked for this user
    /**
     * Replaced wholesale by the result of ThemeCategoryManager.fetchForPw; drawing and click
     * handling walk its values in insertion order.
     */
    private Map<String, ThemeCategoryManager.Category> categories = new LinkedHashMap<>();
    /**
     * Ids of categories whose style rows are shown; clicking a category row outside its Activate
     * area adds or removes its id.
     */
    private Set<String> expandedCategories = new HashSet<>();
    /**
     * Set before a category fetch and cleared when the result arrives; while true, the Themes tab
     * draws only a loading line.
     */
    private boolean themesLoading = false;
    /**
     * Starts null, so no category is marked active until activateCategory succeeds in this screen.
     */
    private String activeCategoryId = null;

    public ManagerPanelScreen() {
        super(class_2561.method_43470("Manager Panel"));
    }

    /**
     * Lays out the panel from the two screen dimensions, registers every button and the hidden
     * add-form widgets, then starts the asynchronous restocker load and theme-lock check.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // Keeps a 20 px margin on each side and caps the panel at 860x560. For example, a width of
        // 1000 gives panelW 860 and panelX 70, while a width of 600 gives panelW 560 and panelX
        // 20.
        panelW = Math.min(field_22789 - 40, 860);
        panelH = Math.min(field_22790 - 40, 560);
        panelX = (field_22789  - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        listX = panelX + PAD;
        listY = panelY + 50;
        listW = panelW - PAD * 2;
        // With listY at 50 below the panel top, the list ends 50 above the panel bottom; for
        // panelH 560 it spans panelY+50 to panelY+510.
        listH = panelH - 100; // reserve space for buttons at bottom

        // Tab buttons — only show Themes tab if not locked
        method_37063(class_4185.method_46430(class_2561.method_43470("Restockers"), b -> currentTab = Tab.RESTOCKERS)
            .method_46434(panelX + PAD, panelY + 8, 90, 20).method_46431());
        // Each press of Themes switches the tab and starts a new category fetch, so the tab always
        // shows freshly requested data.
        if (!themeLocked) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Themes"), b -> {
                currentTab = Tab.THEMES;
                loadThemeCategories();
            }).method_46434(panelX + PAD + 94, panelY + 8, 80, 20).method_46431());
        }

        // Refresh
        method_37063(class_4185.method_46430(class_2561.method_43470("⟳ Refresh"), b -> {
            // Refresh reloads only the data of the visible tab.
            if (currentTab == Tab.THEMES) loadThemeCategories();
            else loadData();
        })
            .method_46434(panelX + panelW - 94 - PAD, panelY + 8, 94, 20).method_46431());

        // Close
        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Close"), b -> this.method_25419())
            .method_46434(panelX + panelW - PAD - 70, panelY + panelH - PAD - 20, 70, 20).method_46431());

        // Back
        method_37063(class_4185.method_46430(class_2561.method_43470("← Back"), b -> {
            // Leaving the editor returns the restocker tab to list view and drops any unsaved
            // permission toggles.
            editingUuid = null; editedPerms.clear();
        }).method_46434(panelX + PAD, panelY + panelH - PAD - 20, 70, 20).method_46431());

        // Add Restocker button
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Add Restocker"), b -> openAddForm())
            .method_46434(panelX + PAD + 74, panelY + panelH - PAD - 20, 120, 20).method_46431());

        // Username text field (hidden by default, shown when add form is open)
        usernameField = new class_342(field_22793, panelX + PAD, panelY + panelH - PAD - 20 - 24, 180, 18, class_2561.method_43470("Username"));
        usernameField.method_47404(class_2561.method_43470("§8Minecraft username"));
        usernameField.method_1880(32);
        // Starts hidden; openAddForm and closeAddForm make this same call with true and false.
        usernameField.method_1862(false);
        method_37063(usernameField);

        // Confirm button
        addConfirmBtn = class_4185.method_46430(class_2561.method_43470("§aAdd"), b -> confirmAdd())
            .method_46434(panelX + PAD + 184, panelY + panelH - PAD - 20 - 26, 50, 20).method_46431();
        // Starts hidden, like the Cancel button below; both are shown only while the add form is
        // open.
        addConfirmBtn.field_22764 = false;
        method_37063(addConfirmBtn);

        // Cancel button
        addCancelBtn = class_4185.method_46430(class_2561.method_43470("§cCancel"), b -> closeAddForm())
            .method_46434(panelX + PAD + 238, panelY + panelH - PAD - 20 - 26, 60, 20).method_46431();
        addCancelBtn.field_22764 = false;
        method_37063(addCancelBtn);

        // Both calls return immediately and do their work in the background, so the first frames
        // show the loading line.
        loadData();
        checkThemeLock();
    }

    /** Silently checks if Theme Editor is locked for this user by admin */
    private void checkThemeLock() {
        // With no PW there is nothing to query, and admins skip the request entirely; in both
        // cases themeLocked keeps its current value.
        String pw = RoleManager.getPw();
        if (pw == null || RoleManager.isAdmin()) return; // admins never locked

        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig cfg = GalraRelClient.config;
                // URLEncoder produces form encoding, which turns spaces into '+'; replacing '+'
                // with %20 makes the value usable as a path segment, so "Main PW" becomes
                // "Main%20PW".
                String encodedPw = URLEncoder.encode(pw, "UTF-8").replace("+", "%20");
                // Removes one trailing slash from the configured base URL so the joined path does
                // not contain "//".
                URL url = new URL(cfg.apiUrl.replaceAll("/$","") + "/pw/" + encodedPw + "/theme-lock");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Sent without an auth header
                conn.setConnectTimeout(3000); conn.setReadTimeout(3000);
                // Only a 200 response changes themeLocked; any other status, or an exception,
                // leaves the previous value in place.
                if (conn.getResponseCode() == 200) {
                    String body;
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        // Joining the lines without separators removes line breaks, which does not
                        // change how the JSON parses.
                        body = r.lines().reduce("", String::concat);
                    }
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A missing or false "locked" key means unlocked.
                    themeLocked = json.has("locked") && json.get("locked").getAsBoolean();
                }
                conn.disconnect();
            } catch (Exception ignored) {}
            // Runs after the try block, so it is reached on success, on a non-200 status and after
            // a caught exception.
            lockChecked = true;
        });
    }

    /**
     * Draws in layers: the dimmed backdrop, the panel frame, the title lines, the tab highlight
     * and the list background, then exactly one tab body, then the add-form box and the status
     * line. The registered widgets are drawn last, on top.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        /// Dim background
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);

        // edStyle() chooses between the UIRenderer helpers and flat fills with outlines; every
        // drawing block in this class repeats this two-way choice.
        if (ThemeManager.edStyle()) {
            UIRenderer.drawPanel(ctx, panelX, panelY, panelW, panelH);
            UIRenderer.drawHeader(ctx, panelX, panelY, panelW, 36);
        } else {
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, ThemeManager.bg());
            ctx.method_49601(panelX, panelY, panelW, panelH, ThemeManager.border());
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + 36, ThemeManager.header());
            ctx.method_49601(panelX, panelY, panelW, 36, ThemeManager.border());
        }

        // Falls back to a placeholder title when no PW is assigned.
        String pw = RoleManager.getPw() != null ? RoleManager.getPw() : "Unknown PW";
        ctx.method_27534(field_22793, class_2561.method_43470("§d§l⬡ Manager Panel §7— §f" + pw),
            panelX + panelW / 2, panelY + 5, ThemeManager.text());
        ctx.method_27534(field_22793, class_2561.method_43470(themeLocked
            ? "§7Managing restockers for your PW §8· §c🔒 Theme locked by admin"
            : "§7Managing restockers for your PW"), panelX + panelW / 2, panelY + 20, ThemeManager.textDim());

        // Highlight active tab
        int activeTabX = currentTab == Tab.RESTOCKERS ? panelX + PAD : panelX + PAD + 94;
        // These positions and widths must match the tab buttons registered in init (PAD with width
        // 90, and PAD+94 with width 80), or the highlight drifts off its button.
        int activeTabW = currentTab == Tab.RESTOCKERS ? 90 : 80;
        if (ThemeManager.edStyle()) {
            ctx.method_25294(activeTabX, panelY + 8, activeTabX + activeTabW, panelY + 8 + 20, UIRenderer.opacity((ThemeManager.accent() & 0x00FFFFFF) | 0x44000000));
            UIRenderer.drawBorderStyled(ctx, activeTabX, panelY + 8, activeTabW, 20, ThemeManager.accent());
        } else {
            ctx.method_25294(activeTabX, panelY + 8, activeTabX + activeTabW, panelY + 8 + 20, ThemeManager.accent());
        }

        /// List area background
        if (ThemeManager.edStyle()) {
            ctx.method_25294(listX, listY, listX + listW, listY + listH, UIRenderer.opacity(ThemeManager.panel()));
            UIRenderer.drawBorderStyled(ctx, listX, listY, listW, listH, ThemeManager.border());
        } else {
            ctx.method_25294(listX, listY, listX + listW, listY + listH, ThemeManager.panel());
            ctx.method_49601(listX, listY, listW, listH, ThemeManager.border());
        }

        /// If theme is locked and Themes tab is selected, force back to Restockers
        if (themeLocked && currentTab == Tab.THEMES) currentTab = Tab.RESTOCKERS;

        /// Themes tab
        if (currentTab == Tab.THEMES && themeLocked) currentTab = Tab.RESTOCKERS;
        // Order matters: the Themes tab is checked first, then loading, which hides the editor and
        // the list while a reload runs, then the editor, and finally the plain list.
        if (currentTab == Tab.THEMES) {
            drawThemesTab(ctx, mouseX, mouseY);
        /// Restockers tab
        } else if (loading) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Loading..."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        } else if (editingUuid != null) {
            drawPermEditor(ctx, mouseX, mouseY);
        } else {
            drawRestockerList(ctx, mouseX, mouseY);
        }

        // Add form panel
        if (showAddForm) {
            // The form box is 44 px tall and starts 46 px above the bottom button row, so it ends
            // 2 px above that row; the username field (24 px up) and the Add/Cancel buttons (26 px
            // up) sit inside it.
            int fy = panelY + panelH - PAD - 20 - 46;
            if (ThemeManager.edStyle()) {
                ctx.method_25294(listX, fy, listX + listW, fy + 44, UIRenderer.opacity(0xFF1A1A2E));
                UIRenderer.drawBorderStyled(ctx, listX, fy, listW, 44, ThemeManager.accent());
            } else {
                ctx.method_25294(listX, fy, listX + listW, fy + 44, 0xFF1A1A2E);
                ctx.method_49601(listX, fy, listW, 44, ThemeManager.accent());
            }
            ctx.method_27535(field_22793, class_2561.method_43470("§dAdd Restocker §7— enter their Minecraft username and click Add"),
                listX + 6, fy + 6, ThemeManager.text());
        }

        // Status message
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000) {
            // Drawn only within 3000 ms of the last setStatus call; after that the message stays
            // stored but is no longer shown.
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg), panelX + panelW / 2, panelY + panelH - 42, ThemeManager.text());
        }

        // Called last so the registered buttons and text field are painted over the custom
        // graphics.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    // ── PW Selector ──────────────────────────────────────────────────

    private void drawPwSelector(class_332 ctx, int mouseX, int mouseY) {
        // Draws a label and then one pill per PW, from left to right. handlePwSelectorClick
        // repeats the same width arithmetic, so the two must change together.
        Map<String, RoleManager.Role> pwRoles = RoleManager.getPwRoles();
        String activePw = RoleManager.getActivePw();

        // "Active PW:" label then pill for each PW
        int x = listX + 4, y = listY + 4;
        ctx.method_27535(field_22793, class_2561.method_43470("§7Active PW:"), x, y + 3, ThemeManager.textDim());
        // Pills start 65 px after the label, at listX+69. With names 30 and 40 px wide, the first
        // pill covers 69..115 and the second 121..177 relative to listX.
        x += 65;

        // With no PWs the loop below draws nothing, so this note fills the space.
        if (pwRoles.isEmpty()) {
            ctx.method_27535(field_22793, class_2561.method_43470("§8No PWs assigned"), x, y + 3, ThemeManager.textDim());
        }

        for (Map.Entry<String, RoleManager.Role> e : pwRoles.entrySet()) {
            String p = e.getKey();
            boolean active = p.equals(activePw);
            // Each pill is the measured text width plus 16 px of padding, and the pills are 6 px
            // apart.
            int btnW = field_22793.method_1727(p) + 16;
            int btnCol = active ? ThemeManager.btnSuccess() : ThemeManager.btnPrimary();
            int borderCol = active ? 0xFF44AA44 : ThemeManager.border();
            if (ThemeManager.edStyle()) {
                ctx.method_25294(x, y, x + btnW, y + 16, UIRenderer.opacity(btnCol));
                UIRenderer.drawBorderStyled(ctx, x, y, btnW, 16, borderCol);
            } else {
                ctx.method_25294(x, y, x + btnW, y + 16, btnCol);
                ctx.method_49601(x, y, btnW, 16, borderCol);
            }
            ctx.method_27535(field_22793, class_2561.method_43470((active ? "§a✔ " : "§f") + p), x + 4, y + 3, ThemeManager.text());
            x += btnW + 6;
        }
    }

    /**
     * Recomputes each pill's span in the same order as drawPwSelector and checks the click against
     * it. A hit makes that PW active and reloads the restockers; a miss anywhere returns false so
     * other handlers can run.
     */
    private boolean handlePwSelectorClick(double mx, double my) {
        Map<String, RoleManager.Role> pwRoles = RoleManager.getPwRoles();
        int x = listX + 4 + 65, y = listY + 4;
        for (String p : pwRoles.keySet()) {
            int btnW = field_22793.method_1727(p) + 16;
            if (mx >= x && mx <= x + btnW && my >= y && my <= y + 16) {
                RoleManager.setActivePw(p);
                loadData();
                return true;
            }
            x += btnW + 6;
        }
        return false;
    }

    // ── Restocker List ────────────────────────────────────────────────

    private void drawRestockerList(class_332 ctx, int mouseX, int mouseY) {
        // ── PW selector ──
        drawPwSelector(ctx, mouseX, mouseY);

        // Column headers
        int headerY = listY + PW_SEL_H + 4; // offset by selector height
        // Draws the PW selector, a header band below it, then one row per restocker with name,
        // permission chips and Edit/Remove boxes. The header starts at listY + PW_SEL_H + 4, the
        // same offset the mouse handler uses.
        if (ThemeManager.edStyle()) {
            UIRenderer.drawHeader(ctx, listX, headerY, listW, HEADER_H);
        } else {
            ctx.method_25294(listX, headerY, listX + listW, headerY + HEADER_H, ThemeManager.header());
            ctx.method_25294(listX, headerY + HEADER_H - 1, listX + listW, headerY + HEADER_H, ThemeManager.border());
        }

        ctx.method_27535(field_22793, class_2561.method_43470("§7Username"), listX + 6, headerY + PAD, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Permissions"), listX + 180, headerY + PAD, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Actions"), listX + listW - 160, headerY + PAD, ThemeManager.textDim());

        // Rows begin directly under the header band.
        int y = headerY + HEADER_H;
        int i = 0;
        for (Map.Entry<String, Map<String, Object>> entry : restockers.entrySet()) {
            String uuid   = entry.getKey();
            Map<String, Object> p = entry.getValue();
            String name   = p.getOrDefault("username", "Unknown").toString();
            List<String> perms = getPerms(p);

            // Rows alternate between two theme colours by index, and a hovered row uses a fixed
            // highlight colour instead.
            int rowCol = (i % 2 == 0) ? ThemeManager.rowA() : ThemeManager.rowB();
            boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY <= y + ROW_H;
            ctx.method_25294(listX, y, listX + listW, y + ROW_H, hovered ? 0xFF2A2A3A : rowCol);

            ctx.method_27535(field_22793, class_2561.method_43470("§e◆ §f" + name), listX + 6, y + 7, ThemeManager.text());

            // Permission chips
            int px = listX + 180;
            // Chips are drawn in ALL_PERMS order: green for permissions the player has, red for
            // those they lack.
            for (String perm : ALL_PERMS) {
                boolean has = perms.contains(perm);
                String label = PERM_LABELS.getOrDefault(perm, perm);
                int chipW = field_22793.method_1727(label) + 6;
                ctx.method_25294(px, y + 5, px + chipW, y + ROW_H - 5, has ? ThemeManager.btnSuccess() : ThemeManager.btnDanger());
                ctx.method_27535(field_22793, class_2561.method_43470(has ? "§a" + label : "§8" + label), px + 3, y + 7, ThemeManager.text());
                px += chipW + 3;
                // The limit is checked after each chip is drawn, so chips stop once the next start
                // position passes 180 px before the right edge, leaving room for the action boxes.
                if (px > listX + listW - 180) break;
            }

            // Action buttons
            if (ThemeManager.edStyle()) {
                // Edit Perms covers listW-158 to listW-84 and Remove covers listW-80 to listW-4;
                // the mouse handler tests exactly these ranges.
                ctx.method_25294(listX + listW - 158, y + 3, listX + listW - 84, y + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnPrimary()));
                UIRenderer.drawBorderStyled(ctx, listX + listW - 158, y + 3, 74, 18, ThemeManager.btnPrimary());
                ctx.method_25294(listX + listW - 80, y + 3, listX + listW - 4, y + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnDanger()));
                UIRenderer.drawBorderStyled(ctx, listX + listW - 80, y + 3, 76, 18, ThemeManager.btnDanger());
            } else {
                ctx.method_25294(listX + listW - 158, y + 3, listX + listW - 84, y + ROW_H - 3, ThemeManager.btnPrimary());
                ctx.method_25294(listX + listW - 80, y + 3, listX + listW - 4, y + ROW_H - 3, ThemeManager.btnDanger());
            }
            ctx.method_27535(field_22793, class_2561.method_43470("§bEdit Perms"), listX + listW - 154, y + 7, ThemeManager.text());
            ctx.method_27535(field_22793, class_2561.method_43470("§cRemove"), listX + listW - 76, y + 7, ThemeManager.text());

            y += ROW_H;
            i++;
            // The loop stops once a row's bottom passes the list bottom. With listH 460, rows
            // start at listY+52 and 18 rows are drawn before y exceeds the limit; the mouse
            // handler uses the same cut-off.
            if (y > listY + listH) break;
        }

        // Drawn after the loop, so an empty map shows only the header and this hint.
        if (restockers.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7No restockers yet. Click §f+ Add Restocker§7 to add one."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        }
    }

    // ── Permission Editor ─────────────────────────────────────────────

    private void drawPermEditor(class_332 ctx, int mouseX, int mouseY) {
        // If the player is no longer in the map (for example, after a reload replaced it), the
        // screen drops back to list view.
        Map<String, Object> player = restockers.get(editingUuid);
        if (player == null) { editingUuid = null; return; }

        String name = player.getOrDefault("username", "Unknown").toString();
        // Until the first toggle creates a working copy, the saved permissions are shown.
        List<String> perms = editedPerms.getOrDefault(editingUuid, getPerms(player));

        // Title
        ctx.method_27534(field_22793, class_2561.method_43470("§dEditing permissions for: §f" + name),
            panelX + panelW / 2, listY + 10, ThemeManager.text());
        ctx.method_27534(field_22793, class_2561.method_43470("§7Click a permission to toggle it on or off"),
            panelX + panelW / 2, listY + 22, ThemeManager.textDim());

        // Permission toggles in a grid
        int gridX = listX + PAD;
        int gridY = listY + 42;
        int cols = 3;
        // Three equal columns; with listW 844 each cell is (844-16)/3 = 276 px wide, drawn 4 px
        // narrower as a gap. Rows are cellH+6 = 58 px apart, so set_owner (index 6) lands in
        // column 0 at gridY+116.
        int cellW = (listW - PAD * 2) / cols;
        int cellH = 52;

        for (int i = 0; i < ALL_PERMS.size(); i++) {
            String perm  = ALL_PERMS.get(i);
            boolean has  = perms.contains(perm);
            String label = PERM_LABELS.getOrDefault(perm, perm);
            String desc  = permDesc(perm);
            int cx = gridX + (i % cols) * cellW;
            int cy = gridY + (i / cols) * (cellH + 6);
            boolean hov = mouseX >= cx && mouseX <= cx + cellW - 4 && mouseY >= cy && mouseY <= cy + cellH;

            // The fill tells ON from OFF and darkens differently when hovered; the border always
            // follows the ON/OFF state.
            int cellCol = has ? (hov ? 0xFF2A5A2A : ThemeManager.btnSuccess()) : (hov ? 0xFF5A2A2A : ThemeManager.btnDanger());
            int borderCol = has ? 0xFF44AA44 : 0xFF882222;
            if (ThemeManager.edStyle()) {
                ctx.method_25294(cx, cy, cx + cellW - 4, cy + cellH, UIRenderer.opacity(cellCol));
                UIRenderer.drawBorderStyled(ctx, cx, cy, cellW - 4, cellH, borderCol);
            } else {
                ctx.method_25294(cx, cy, cx + cellW - 4, cy + cellH, cellCol);
                ctx.method_49601(cx, cy, cellW - 4, cellH, borderCol);
            }

            ctx.method_27535(field_22793, class_2561.method_43470(has ? "§a● ON" : "§c○ OFF"), cx + 6, cy + 6, ThemeManager.text());
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + label), cx + 6, cy + 18, ThemeManager.text());
            ctx.method_27535(field_22793, class_2561.method_43470("§8" + desc), cx + 6, cy + 30, ThemeManager.textDim());
        }

        // Save button
        int saveX = panelX + panelW / 2 - 55;
        // Save is centred, 110x22 px, placed 28 px above the list bottom; the mouse handler tests
        // the same rectangle.
        int saveY = listY + listH - 28;
        if (ThemeManager.edStyle()) {
            ctx.method_25294(saveX, saveY, saveX + 110, saveY + 22, UIRenderer.opacity(ThemeManager.btnSuccess()));
            UIRenderer.drawBorderStyled(ctx, saveX, saveY, 110, 22, 0xFF44AA44);
        } else {
            ctx.method_25294(saveX, saveY, saveX + 110, saveY + 22, ThemeManager.btnSuccess());
            ctx.method_49601(saveX, saveY, 110, 22, 0xFF44AA44);
        }
        ctx.method_27534(field_22793, class_2561.method_43470("§aSave Permissions"),
            panelX + panelW / 2, saveY + 6, ThemeManager.text());
    }

    // ── Themes Tab ────────────────────────────────────────────────────

    private void drawThemesTab(class_332 ctx, int mouseX, int mouseY) {
        // Category rows advance y by 22 (20 px row plus a 2 px gap), style rows by 20, and the Add
        // Style button by 22. handleThemeTabClick repeats these steps to map a click back to a
        // row.
        int y = listY + 4;

        if (themesLoading) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Loading..."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
            return;
        }

        if (categories.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7No theme categories assigned to your PW."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
            return;
        }

        for (ThemeCategoryManager.Category cat : categories.values()) {
            // Stops before a row would come within 20 px of the list bottom.
            if (y > listY + listH - 20) break;
            boolean expanded = expandedCategories.contains(cat.id);
            boolean isActive = cat.id.equals(activeCategoryId);
            int catFill = isActive ? ThemeManager.btnSuccess() : ThemeManager.header();
            if (ThemeManager.edStyle()) {
                ctx.method_25294(listX, y, listX + listW, y + 20, UIRenderer.opacity(catFill));
                UIRenderer.drawBorderStyled(ctx, listX, y, listW, 20, isActive ? 0xFF44AA44 : ThemeManager.border());
            } else {
                ctx.method_25294(listX, y, listX + listW, y + 20, catFill);
                ctx.method_49601(listX, y, listW, 20, ThemeManager.border());
            }
            ctx.method_27535(field_22793, class_2561.method_43470(expanded ? "§7▼" : "§7▶"), listX + 4, y + 6, ThemeManager.textDim());
            ctx.method_27535(field_22793, class_2561.method_43470((isActive ? "§a✔ " : "§f") + cat.name), listX + 18, y + 6, ThemeManager.text());
            if (isActive) {
                ctx.method_27535(field_22793, class_2561.method_43470("§a● Active"), listX + 200, y + 6, ThemeManager.text());
            }

            // Activate button
            if (!isActive) {
                if (ThemeManager.edStyle()) {
                    ctx.method_25294(listX + listW - 90, y + 3, listX + listW - 4, y + 17, UIRenderer.opacity(ThemeManager.btnPrimary()));
                    UIRenderer.drawBorderStyled(ctx, listX + listW - 90, y + 3, 86, 14, ThemeManager.btnPrimary());
                } else {
                    ctx.method_25294(listX + listW - 90, y + 3, listX + listW - 4, y + 17, ThemeManager.btnPrimary());
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§bActivate"), listX + listW - 86, y + 6, ThemeManager.text());
            }

            // Moves past the 20 px category row and its 2 px gap.
            y += 22;

            // Styles
            if (expanded && cat.styles != null) {
                // Style rows are indented 14 px and drawn only for expanded categories whose
                // styles list is not null.
                for (ThemeCategoryManager.Style style : cat.styles) {
                    if (y > listY + listH - 20) break;
                    if (ThemeManager.edStyle()) {
                        ctx.method_25294(listX + 14, y, listX + listW, y + 18, UIRenderer.opacity(ThemeManager.rowA()));
                        UIRenderer.drawBorderStyled(ctx, listX + 14, y, listW - 14, 18, ThemeManager.border());
                    } else {
                        ctx.method_25294(listX + 14, y, listX + listW, y + 18, ThemeManager.rowA());
                        ctx.method_49601(listX + 14, y, listW - 14, 18, ThemeManager.border());
                    }

                    // Accent swatch
                    if (style.theme != null) {
                        // The swatch is filled with the style's own accent colour and is skipped
                        // when the style has no theme.
                        ctx.method_25294(listX + 18, y + 3, listX + 30, y + 15, style.theme.accent);
                    }

                    ctx.method_27535(field_22793, class_2561.method_43470("§f" + style.name), listX + 34, y + 5, ThemeManager.text());

                    // Lock indicator
                    if (style.locked_to != null && !style.locked_to.isEmpty()) {
                        // Shows how many entries the style's locked_to list holds.
                        ctx.method_27535(field_22793, class_2561.method_43470("§6🔒 " + style.locked_to.size()),
                            listX + listW - 180, y + 5, ThemeManager.textDim());
                    }

                    // Edit & Delete buttons

                    if (ThemeManager.edStyle()) {
                        // Edit covers listW-110 to listW-60 and Del covers listW-56 to listW-4,
                        // the same ranges handleThemeTabClick tests.
                        ctx.method_25294(listX + listW - 110, y + 2, listX + listW - 60, y + 16, UIRenderer.opacity(ThemeManager.btnPrimary()));
                        UIRenderer.drawBorderStyled(ctx, listX + listW - 110, y + 2, 50, 14, ThemeManager.btnPrimary());
                        ctx.method_25294(listX + listW - 56, y + 2, listX + listW - 4, y + 16, UIRenderer.opacity(ThemeManager.btnDanger()));
                        UIRenderer.drawBorderStyled(ctx, listX + listW - 56, y + 2, 52, 14, ThemeManager.btnDanger());
                    } else {
                        ctx.method_25294(listX + listW - 110, y + 2, listX + listW - 60, y + 16, ThemeManager.btnPrimary());
                        ctx.method_25294(listX + listW - 56, y + 2, listX + listW - 4, y + 16, ThemeManager.btnDanger());
                    }
                    ctx.method_27535(field_22793, class_2561.method_43470("§bEdit"), listX + listW - 106, y + 5, ThemeManager.text());
                    ctx.method_27535(field_22793, class_2561.method_43470("§cDel"), listX + listW - 52, y + 5, ThemeManager.text());

                    y += 20;
                }

                // Create style button
                if (ThemeManager.edStyle()) {
                    // Add Style follows the last style row of each expanded category, at x 14..114
                    // relative to listX.
                    ctx.method_25294(listX + 14, y, listX + 114, y + 16, UIRenderer.opacity(ThemeManager.btnSuccess()));
                    UIRenderer.drawBorderStyled(ctx, listX + 14, y, 100, 16, ThemeManager.btnSuccess());
                } else {
                    ctx.method_25294(listX + 14, y, listX + 114, y + 16, ThemeManager.btnSuccess());
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§a+ Add Style"), listX + 18, y + 4, ThemeManager.text());
                y += 22;
            }
        }
    }


    private boolean handleThemeTabClick(double mx, double my) {
        int y = listY + 4;
        // Walks copies of the category and style collections with the same y steps as
        // drawThemesTab. Inside a category row, the Activate area counts only when the category is
        // not active; any other click in that row toggles expansion.
        for (ThemeCategoryManager.Category cat : new ArrayList<>(categories.values())) {
            boolean expanded = expandedCategories.contains(cat.id);
            boolean isActive = cat.id.equals(activeCategoryId);

            // Category row
            if (my >= y && my <= y + 20) {
                // Activate button
                if (!isActive && mx >= listX + listW - 90 && mx <= listX + listW - 4) {
                    // The Activate check comes first, so clicking there does not also toggle
                    // expansion.
                    activateCategory(cat);
                    return true;
                }
                // Expand/collapse
                if (expanded) expandedCategories.remove(cat.id);
                else          expandedCategories.add(cat.id);
                // Any click within the category row's height is consumed here, even beyond the
                // drawn area horizontally.
                return true;
            }
            // Same 22 px step as drawing, so the next row's range lines up.
            y += 22;

            if (expanded && cat.styles != null) {
                // Style rows exist only when the category is expanded, matching what was drawn.
                for (ThemeCategoryManager.Style style : new ArrayList<>(cat.styles)) {
                    if (my >= y && my <= y + 18) {
                        if (mx >= listX + listW - 110 && mx <= listX + listW - 60) {
                            // Edit style
                            class_310.method_1551().method_1507(new StyleEditorScreen(this, cat, style));
                            // Edit opens StyleEditorScreen with this screen, the category and the
                            // chosen style.
                            return true;
                        }
                        if (mx >= listX + listW - 56 && mx <= listX + listW - 4) {
                            // Delete style
                            deleteStyle(cat, style);
                            return true;
                        }
                    }
                    y += 20;
                }
                // Create style button
                if (my >= y && my <= y + 16 && mx >= listX + 14 && mx <= listX + 114) {
                    // Passing null as the style opens the same editor for a new style in this
                    // category.
                    class_310.method_1551().method_1507(new StyleEditorScreen(this, cat, null));
                    return true;
                }
                // Skips past the Add Style button to the next category.
                y += 22;
            }
        }
        return false;
    }

    private void loadThemeCategories() {
        String pw = RoleManager.getPw();
        // With no PW, no fetch starts and themesLoading is not set.
        if (pw == null) return;
        themesLoading = true;
        // The result replaces the category map and clears the loading flag when the fetch
        // completes.
        ThemeCategoryManager.fetchForPw(pw, GalraRelClient.config).thenAccept(result -> {
            categories = result;
            themesLoading = false;
        });
    }

    private void activateCategory(ThemeCategoryManager.Category cat) {
        String pw = RoleManager.getPw();
        if (pw == null) return;
        setStatus("§7Activating §f" + cat.name + "§7...");
        CompletableFuture.runAsync(() -> {
            // The request runs in the background; activeCategoryId changes only when it reports
            // success, so a failure leaves the previous highlight.
            boolean ok = ThemeCategoryManager.setActiveCategory(pw, cat.id, GalraRelClient.config);
            if (ok) {
                activeCategoryId = cat.id;
                setStatus("§a" + cat.name + " §aactivated!");
            } else {
                setStatus("§cFailed to activate.");
            }
        });
    }

    private void deleteStyle(ThemeCategoryManager.Category cat, ThemeCategoryManager.Style style) {
        setStatus("§7Deleting style...");
        CompletableFuture.runAsync(() -> {
            // A successful delete triggers a full category reload so the removed style disappears
            // from the list.
            boolean ok = ThemeCategoryManager.deleteStyle(cat.id, style.id, GalraRelClient.config);
            setStatus(ok ? "§aDeleted." : "§cFailed.");
            if (ok) loadThemeCategories();
        });
    }

    // ── Input Handling ────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Registered widgets get the click first, so a real button over a painted area always
        // wins; only button 0 reaches the painted hit areas below.
        if (super.method_25402(mx, my, btn)) return true;
        if (btn != 0) return false;


        // Themes tab clicks
        if (currentTab == Tab.THEMES) return handleThemeTabClick(mx, my);

        // In the editor, clicks go to the permission grid or the Save button; the Themes tab was
        // already routed to handleThemeTabClick.
        if (editingUuid != null) {
            // Permission grid clicks
            Map<String, Object> player = restockers.get(editingUuid);
            if (player == null) return false;
            // The working copy is created on the first toggle from a copy of the saved list, so
            // toggles never touch restockers until Save succeeds.
            List<String> perms = editedPerms.computeIfAbsent(editingUuid, k -> new ArrayList<>(getPerms(player)));
            int gridX = listX + PAD, gridY = listY + 42;
            // Same grid constants as drawPermEditor; changing one without the other misaligns
            // clicks with the cells.
            int cols = 3, cellW = (listW - PAD * 2) / cols, cellH = 52;

            for (int i = 0; i < ALL_PERMS.size(); i++) {
                int cx = gridX + (i % cols) * cellW;
                int cy = gridY + (i / cols) * (cellH + 6);
                if (mx >= cx && mx <= cx + cellW - 4 && my >= cy && my <= cy + cellH) {
                    String perm = ALL_PERMS.get(i);
                    // Toggles membership; remove(Object) removes the first match, and since
                    // toggling never adds a duplicate, one removal turns the permission off.
                    if (perms.contains(perm)) perms.remove(perm); else perms.add(perm);
                    return true;
                }
            }

            // Save button
            int saveX = panelX + panelW / 2 - 55;
            int saveY = listY + listH - 28;
            if (mx >= saveX && mx <= saveX + 110 && my >= saveY && my <= saveY + 22) {
                // Sends the working copy; on success savePermissions also leaves the editor.
                savePermissions(editingUuid, perms);
                return true;
            }
        } else {
            // PW selector click
            if (handlePwSelectorClick(mx, my)) return true;

            // Row action buttons
            int headerY = listY + PW_SEL_H + 4; // offset by selector
            // The row start repeats drawRestockerList's header offset so clicks map to the drawn
            // rows.
            int y = headerY + HEADER_H;
            // Walks a copy of the entries with the same stop rule as drawing, so rows cut off on
            // screen are not clickable.
            for (Map.Entry<String, Map<String, Object>> entry : new ArrayList<>(restockers.entrySet())) {
                if (my >= y && my <= y + ROW_H) {
                    if (mx >= listX + listW - 158 && mx <= listX + listW - 84) {
                        editingUuid = entry.getKey();
                        // Entering the editor seeds a fresh working copy from the saved
                        // permissions and replaces any older copy for that UUID.
                        editedPerms.put(editingUuid, new ArrayList<>(getPerms(entry.getValue())));
                        return true;
                    }
                    if (mx >= listX + listW - 80 && mx <= listX + listW - 4) {
                        // Removal starts at once, without a confirmation step.
                        removeRestocker(entry.getKey());
                        return true;
                    }
                }
                y += ROW_H;
                if (y > listY + listH) break;
            }
        }
        return false;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // The first Escape leaves the editor; the next one closes the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Clears the working copies too, so Escape discards unsaved toggles just as Back does.
            if (editingUuid != null) { editingUuid = null; editedPerms.clear(); return true; }
            this.method_25419(); return true;
        }
        // Enter submits only while the add form is open.
        if (key == GLFW.GLFW_KEY_ENTER && showAddForm) { confirmAdd(); return true; }
        // Other keys go to the superclass handling.
        return super.method_25404(key, scan, mods);
    }

    // ── Data operations ───────────────────────────────────────────────

    private void openAddForm() {
        showAddForm = true;
        // Shows the field, clears any earlier text and focuses it, so typing starts in a fresh
        // box.
        usernameField.method_1862(true);
        usernameField.method_1852("");
        usernameField.method_25365(true);
        addConfirmBtn.field_22764 = true;
        addCancelBtn.field_22764  = true;
        // Also makes the field this screen's focused element.
        this.method_25395(usernameField);
    }

    private void closeAddForm() {
        // Clearing the focused element returns keyboard input to the screen; the typed text stays
        // until the next openAddForm clears it.
        showAddForm = false;
        usernameField.method_1862(false);
        addConfirmBtn.field_22764 = false;
        addCancelBtn.field_22764  = false;
        this.method_25395(null);
    }

    private void confirmAdd() {
        // Surrounding whitespace is trimmed; an empty result only sets a status message.
        String username = usernameField.method_1882().trim();
        if (username.isEmpty()) { setStatus("§cEnter a username."); return; }
        String pw = RoleManager.getPw();
        // A missing PW is reported before any network call.
        if (pw == null) { setStatus("§cNo PW assigned to your account."); return; }

        setStatus("§7Looking up §f" + username + "§7...");
        // The form closes before the lookup starts; since Enter submits only while the form is
        // open, a second Enter cannot send the request again.
        closeAddForm();

        CompletableFuture.runAsync(() -> {
            try {
                // Fetch UUID from Mojang
                URL mojang = new URL(System.getProperty("galrarel.mojangApi", "https://api.mojang.com") + "/users/profiles/minecraft/" + username);
                // The Mojang base comes from the galrarel.mojangApi system property, or the
                // default Mojang API host if unset; the username is appended to the profile path.
                HttpURLConnection mConn = (HttpURLConnection) mojang.openConnection();
                mConn.setConnectTimeout(5000); mConn.setReadTimeout(5000);
                // Any status other than 200 is reported as an unknown player, and the add stops
                // there.
                if (mConn.getResponseCode() != 200) { mConn.disconnect(); setStatus("§cPlayer not found: §f" + username); return; }
                String mBody = RoleManager.readStream(mConn.getInputStream());
                mConn.disconnect();
                JsonObject mJson = JsonParser.parseString(mBody).getAsJsonObject();
                // A response without "id" or "name" throws and ends in the catch block below with
                // an error status.
                String rawUuid = mJson.get("id").getAsString();
                // Turns the undashed id into the dashed form used as the restocker key.
                String uuid = formatUuid(rawUuid);
                // The name from the response replaces what was typed, so the stored username uses
                // the player's canonical spelling.
                String name = mJson.get("name").getAsString(); // canonical name

                // Register with backend
                GalraRelConfig cfg = GalraRelClient.config;
                // The new restocker is POSTed as JSON with uuid, username, pw and a permissions
                // array.
                HttpURLConnection conn = (HttpURLConnection) new URL(cfg.apiUrl.replaceAll("/$", "") + "/restocker").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // Chooses between the admin and manager keys; see setAuthHeader.
                setAuthHeader(conn);
                conn.setDoOutput(true); conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                JsonObject body = new JsonObject();
                body.addProperty("uuid", uuid);
                body.addProperty("username", name);
                body.addProperty("pw", pw);
                JsonArray perms = new JsonArray();
                // New restockers start with scan and scan_zone; managers can change this later in
                // the editor.
                perms.add("scan"); perms.add("scan_zone"); // default permissions
                body.add("permissions", perms);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                // The response body is not read; only the status code decides the outcome.
                int code = conn.getResponseCode();
                conn.disconnect();
                // Only 200 counts as success, and then the list is reloaded so the new row
                // appears.
                if (code == 200) {
                    setStatus("§aAdded restocker: §f" + name);
                    loadData();
                } else {
                    setStatus("§cFailed to add restocker.");
                }
            } catch (Exception e) {
                // Every failure in the lookup or the POST ends here as a status line with the
                // exception message.
                setStatus("§cError: " + e.getMessage());
            }
        });
    }

    private void removeRestocker(String uuid) {
        // The display name is taken before the map can be replaced by a reload, falling back to
        // the UUID itself.
        String name = restockers.containsKey(uuid) ? restockers.get(uuid).getOrDefault("username", uuid).toString() : uuid;
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig cfg = GalraRelClient.config;
                // Removal sends DELETE to the role endpoint for that UUID.
                URL url = new URL(cfg.apiUrl.replaceAll("/$", "") + "/role/" + uuid);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("DELETE");
                setAuthHeader(conn);
                conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code == 200) {
                    setStatus("§cRemoved: §f" + name);
                    // If this player was open in the editor, the editor closes so it does not show
                    // a removed entry.
                    if (editingUuid != null && editingUuid.equals(uuid)) { editingUuid = null; editedPerms.clear(); }
                    loadData();
                } else {
                    setStatus("§cFailed to remove.");
                }
            } catch (Exception e) {
                setStatus("§cError: " + e.getMessage());
            }
        });
    }

    private void savePermissions(String uuid, List<String> perms) {
        // Called on the thread that handled the click; the screen waits for
        // RoleManager.setPermissions to return before updating.
        boolean ok = RoleManager.setPermissions(uuid, perms, GalraRelClient.config);
        if (ok) {
            setStatus("§aPermissions saved!");
            // Updates the local entry with a copy so the list shows the new chips without a
            // reload, and later toggles cannot change it.
            if (restockers.containsKey(uuid)) restockers.get(uuid).put("permissions", new ArrayList<>(perms));
            // Dropping the working copy and editingUuid returns to the list view.
            editedPerms.remove(uuid);
            editingUuid = null;
        } else {
            setStatus("§cFailed to save permissions.");
        }
    }

    /**
     * Reads the same theme-lock endpoint as checkThemeLock, but sends the auth header, uses 4 s
     * timeouts, also runs for admins and does not set lockChecked.
     */
    private void fetchLockState() {
        String pw = RoleManager.getPw();
        if (pw == null) return;
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig cfg = GalraRelClient.config;
                // Same form-encoding adjustment as above: '+' becomes %20 for the path segment.
                String encodedPw = URLEncoder.encode(pw, StandardCharsets.UTF_8).replace("+", "%20");
                URL url = new URL(cfg.apiUrl.replaceAll("/$", "") + "/pw/" + encodedPw + "/theme-lock");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                setAuthHeader(conn);
                conn.setConnectTimeout(4000); conn.setReadTimeout(4000);
                if (conn.getResponseCode() == 200) {
                    String body;
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        body = r.lines().reduce("", String::concat);
                    }
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // Missing or false "locked" leaves the editor unlocked, as in checkThemeLock.
                    themeLocked = json.has("locked") && json.get("locked").getAsBoolean();
                }
                conn.disconnect();
            } catch (Exception ignored) {}
        });
    }

    private void loadData() {
        // Set before the map is cleared so the draw method shows the loading line and not the
        // empty-list hint.
        loading = true;
        // Replaced with an empty map immediately so stale rows are neither drawn nor clickable
        // while the fetch runs. Pending edits are dropped.
        restockers = new LinkedHashMap<>(); editedPerms.clear();
        String pw = RoleManager.getPw();
        // Without a PW, the loading flag is cleared again and the list stays empty, with a status
        // message.
        if (pw == null) { loading = false; setStatus("§cNo PW assigned."); return; }
        CompletableFuture.runAsync(() -> {
            // Filled here and then swapped in whole, so a list being drawn is never changed under
            // it.
            Map<String, Map<String, Object>> loaded = new LinkedHashMap<>();
            // The restockers are fetched from the PW's restockers endpoint with the same slash
            // trimming and %20 encoding used elsewhere.
            try {
                GalraRelConfig cfg = GalraRelClient.config;
                // URL-encode the PW to safely handle spaces and special characters
                String encodedPw = URLEncoder.encode(pw, StandardCharsets.UTF_8).replace("+", "%20");
                String urlStr = cfg.apiUrl.replaceAll("/$", "") + "/pw/" + encodedPw + "/restockers";
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                setAuthHeader(conn);
                conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                // The body is a JSON object keyed by UUID.
                // {"abc":{"username":"Steve","permissions":["scan"]}} becomes the entry abc →
                // {username=Steve, permissions=[scan]}.
                if (code == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    for (String uuid : json.keySet()) {
                        JsonObject p = json.getAsJsonObject(uuid);
                        Map<String, Object> map = new LinkedHashMap<>();
                        // A missing username is stored as "?", and permissions that are absent or
                        // not an array become an empty list.
                        map.put("username", p.has("username") ? p.get("username").getAsString() : "?");
                        List<String> perms = new ArrayList<>();
                        if (p.has("permissions") && p.get("permissions").isJsonArray()) {
                            p.get("permissions").getAsJsonArray().forEach(el -> perms.add(el.getAsString()));
                        }
                        map.put("permissions", perms);
                        loaded.put(uuid, map);
                    }
                } else {
                    setStatus("§cFailed to load restockers (HTTP " + code + ")");
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("§cLoad error: " + e.getMessage());
            } finally {
                // Runs on every path, so a failed load still swaps in the map (possibly empty) and
                // clears the loading flag.
                restockers = loaded;
                loading = false;
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private List<String> getPerms(Map<String, Object> player) {
        Object p = player.get("permissions");
        // Returns the stored list itself, not a copy; callers that toggle entries copy it first,
        // as the mouse handler does.
        if (p instanceof List) return (List<String>) p;
        return new ArrayList<>();
    }

    private String permDesc(String perm) {
        return switch (perm) {
            case "scan"          -> "Scan all signs";
            case "scan_zone"     -> "Scan a specific zone";
            case "create_zone"   -> "Draw new zones";
            case "rename_zone"   -> "Rename existing zones";
            case "delete_zone"   -> "Delete zones";
            case "set_threshold" -> "Change stock thresholds";
            case "set_owner"     -> "Change zone owner name";
            // Keys outside the known set describe themselves by their key.
            default -> perm;
        };
    }

    private String formatUuid(String raw) {
        // Ids that already contain a dash pass through unchanged.
        if (raw.contains("-")) return raw;
        // Splits the 32-character form into groups of 8, 4, 4, 4 and 12, so
        // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef". A
        // shorter string throws, which confirmAdd reports as an error.
        return raw.substring(0,8)+"-"+raw.substring(8,12)+"-"+raw.substring(12,16)+"-"+raw.substring(16,20)+"-"+raw.substring(20);
    }

    /**
     * Stamping the time restarts the 3000 ms display window in the draw method.
     */
    private void setStatus(String msg) { statusMsg = msg; statusTime = System.currentTimeMillis(); }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Sets the auth header for a manager panel API call.
     *
     * Admins and impersonating players send X-Admin-Key when an admin key is
     * configured; everyone else sends X-Manager-Key.
     */
    private static void setAuthHeader(HttpURLConnection conn) {
        if (RoleManager.isImpersonating() || RoleManager.isAdmin()) {
            String key = GalraRelClient.config.adminApiKey;
            if (key != null && !key.isBlank()) {
                conn.setRequestProperty("X-Admin-Key", key);
                return;
            }
        }
        // This is also the path for admins or impersonators whose admin key is null or blank.
        conn.setRequestProperty("X-Manager-Key", RoleManager.getApiKey());
    }
}
