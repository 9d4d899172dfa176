/*
 * Draws a client-side administration screen with tabs for PWs, players, theme categories and
 * per-player colours, and sends admin changes to a configured HTTP API. Each list is drawn by one
 * method and hit-tested by a click handler that walks the same rows with the same offsets and
 * scroll value, so the two must be changed together. Background CompletableFuture tasks fill the
 * data maps: loadData replaces players and pws, loadThemeCategories replaces categories, and
 * loadClientRestockers fills clientRestockers and clientColours for the chosen PW. Add, remove and
 * delete actions run off the render thread, report through setStatus and then reload the data they
 * changed. method_25426 must run before any drawing or clicking, because it sets the layout fields
 * and creates the form widgets that the other methods use.
 */
package com.galrarel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
 * In-game Admin Panel.
 * Tabs: PWs | Players | Themes | Client Setup
 */
@Environment(EnvType.CLIENT)
public class AdminPanelScreen extends class_437 {

    /**
     * SHOPS is declared, but switchTab is never passed it. The Shops button opens
     * ShopConsoleScreen instead, so currentTab only ever holds the other four values.
     */
    @Environment(EnvType.CLIENT)
    private enum Tab { PWS, PLAYERS, THEMES, CLIENT_SETUP, SHOPS }
    /**
     * Starts on PWs and changes only through switchTab, which also resets every scroll offset.
     */
    private Tab currentTab = Tab.PWS;

    // ── Layout ────────────────────────────────────────────────────────────────
    private int panelX, panelY, panelW, panelH;
    /**
     * The list area inside the panel is set in method_25426 from the panel size. Every draw and
     * click method measures rows from listX and listY, so these values mean nothing until that
     * call has run.
     */
    private int listX, listY, listW, listH;
    /**
     * Height of one list row, and also the scroll step, so one wheel notch moves 22 pixels. Player
     * group header rows use ROW_H - 4, which is 18.
     */
    private static final int ROW_H      = 22;
    /**
     * Height of the column header strip. PW and player rows start this far below listY, and a row
     * that ends above listY + HEADER_H counts as scrolled off.
     */
    private static final int HEADER_H   = 28;
    private static final int PAD        = 8;

    // ── Data ──────────────────────────────────────────────────────────────────
    private Map<String, Map<String, Object>> players = new LinkedHashMap<>();
    /**
     * players maps a UUID to username, role, pw, optional colour ints and an optional
     * additional_roles list. pws maps a PW name to a map holding only "manager", which is a UUID
     * string or null. Both keep the server's order, and the pws order also sets the group order on
     * the Players tab.
     */
    private Map<String, Map<String, Object>> pws     = new LinkedHashMap<>();
    /**
     * Written by the loadData background task and read while drawing. While it is true, the PWs
     * and Players tabs show a loading line instead of their lists.
     */
    private volatile boolean loading = false;
    /**
     * Set from any thread through setStatus. method_25394 draws it for 3000 ms after statusTime
     * and ignores it after that, but the text stays until the next setStatus.
     */
    private String  statusMsg = null;
    private long    statusTime = 0;

    // ── Add player ────────────────────────────────────────────────────────────
    private boolean showAddForm    = false;
    /**
     * Inputs of the Add Player form, created in method_25426 with method_1862(false). openAddForm
     * switches that flag on and closeAddForm switches it off.
     */
    private class_342 usernameField;
    private class_342 pwField;
    /**
     * The role sent when a player is added. toggleRole cycles it through restocker, manager and
     * admin, and closing the form does not reset it.
     */
    private String  selectedRole   = "restocker";
    private class_4185  roleToggleBtn, addConfirmBtn, addCancelBtn;

    // ── Add PW ────────────────────────────────────────────────────────────────
    private boolean showAddPwForm  = false;
    /**
     * The single input of the Create PW form. It shares the form bar's position with
     * usernameField, which is why opening either form first closes the other.
     */
    private class_342 pwNameField;
    private class_4185  pwConfirmBtn, pwCancelBtn;

    // ── Player row expand ─────────────────────────────────────────────────────
    private String  selectedPlayerUuid = null;
    /**
     * UUIDs whose full role list is open on the Players tab. Only clicks change this set, so it
     * survives reloads and tab switches.
     */
    private final Set<String> expandedPlayers = new HashSet<>();
    /**
     * PW names toggled by clicking a PW row. drawPwList uses it only to pick the arrow glyph, so
     * PW rows keep a fixed height whether or not they are expanded.
     */
    private final Set<String> expandedPws     = new HashSet<>();

    // ── Themes ────────────────────────────────────────────────────────────────
    private Map<String, ThemeCategoryManager.Category> categories = new LinkedHashMap<>();
    /**
     * Category ids whose style rows are shown. Both drawThemeCategories and
     * handleThemeCategoryClick read it, so it decides where every later category sits.
     */
    private Set<String> expandedCategories = new HashSet<>();
    /**
     * True from loadThemeCategories until its fetch result is stored. While it is set,
     * drawThemeCategories shows only a loading line.
     */
    private boolean themesLoading = false;

    // ── Tab buttons ───────────────────────────────────────────────────────────
    private class_4185 pwsTabBtn, playersTabBtn;

    // ── Scroll state per tab ──────────────────────────────────────────────────
    private int scrollPws     = 0;
    /**
     * Pixel scroll offset for each tab. method_25401 never lets it go below zero, and each list
     * subtracts it from its starting y.
     */
    private int scrollPlayers = 0;
    private int scrollThemes  = 0;
    private int scrollClientSetup = 0;

    /**
     * A null value shows the PW picker and a name shows that PW's colour editor. switchTab does
     * not clear it, so coming back to the tab reopens the same editor.
     */
    private String clientSetupPw = null; // selected PW name

    // Per-player colours for client setup (loaded independently from pws cache)
    private final Map<String, Map<String, Object>> clientRestockers = new LinkedHashMap<>();
    /**
     * True while loadClientRestockers runs. While it is set, the editor shows a loading line and
     * clicks below the Back button are ignored.
     */
    private boolean clientLoading = false;

    // Colour overrides — uuid -> [zone, text, border], living for the session
    private final Map<String, int[]> clientColours = new LinkedHashMap<>();
    /**
     * These three fields change together. An edit is open only when editingColourUuid is non-null
     * and editingColourSlot is 0, 1 or 2, and every reset clears all three at once.
     */
    private String editingColourUuid = null;   // which player's swatch is open inline
    private int    editingColourSlot = -1;     // 0=zone, 1=text, 2=border
    /**
     * The uppercase hex digits typed so far, at most six. method_25400 appends to it and applies
     * the colour as soon as the sixth digit arrives.
     */
    private String colourHexInput    = "";

    // Theme tab list layout
    private static final int THEME_ROW_H   = 24;
    private static final int THEME_BTN_X_START = 110;
    private static final int THEME_BTN_Y_OFFSET = 3;

    /**
     * Passes the fixed panel title to the superclass constructor.
     */
    public AdminPanelScreen() {
        super(class_2561.method_43470("GalraRel Admin Panel"));
    }

    /**
     * Recomputes the layout and creates every widget, then calls loadData, so each run also
     * refetches players and PWs. Example with a 1000x700 window: panelW = min(960, 900) = 900,
     * panelH = min(660, 600) = 600, panelX = panelY = 50, listX = 58, listY = 110, listW = 884 and
     * listH = 600 - 52 - 16 - 62 = 470.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        panelW = Math.min(field_22789 - 40, 900);
        panelH = Math.min(field_22790 - 40, 600);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        listX  = panelX + PAD;
        listY  = panelY + 52 + PAD;
        listW  = panelW - PAD * 2;
        // The 52 pixels above the list hold the title and tab row. The 62 pixels below it leave
        // room for the form bar and the bottom button row.
        listH  = panelH - 52 - PAD * 2 - 62;

        // ── Tab buttons + action buttons (same row) ───────────────────────────
        pwsTabBtn = class_4185.method_46430(class_2561.method_43470("PWs"), b -> switchTab(Tab.PWS))
            .method_46434(panelX + PAD, panelY + PAD, 80, 22).method_46431();
        // Tab buttons step 84 pixels apart: 80 wide plus a 4 pixel gap. method_25394 repeats these
        // x offsets and widths to draw the active-tab highlight, so both places must change
        // together.
        playersTabBtn = class_4185.method_46430(class_2561.method_43470("Players"), b -> switchTab(Tab.PLAYERS))
            .method_46434(panelX + PAD + 84, panelY + PAD, 80, 22).method_46431();

        // Every click on Themes refetches the categories as well as switching the tab.
        class_4185 themesTabBtn = class_4185.method_46430(class_2561.method_43470("Themes"), b -> {
            switchTab(Tab.THEMES);
            loadThemeCategories();
        }).method_46434(panelX + PAD + 168, panelY + PAD, 80, 22).method_46431();

        class_4185 clientSetupTabBtn = class_4185.method_46430(class_2561.method_43470("Client Setup"), b -> switchTab(Tab.CLIENT_SETUP))
            .method_46434(panelX + PAD + 252, panelY + PAD, 90, 22).method_46431();

        // Shops and Shop Browser do not switch tabs. They open other screens, passing this one in,
        // and leave currentTab as it was.
        class_4185 shopsTabBtn = class_4185.method_46430(class_2561.method_43470("Shops"), b -> {
            class_310.method_1551().method_1507(new ShopConsoleScreen(this));
        }).method_46434(panelX + PAD + 346, panelY + PAD, 70, 22).method_46431();

        class_4185 shopBrowserAdminBtn = class_4185.method_46430(class_2561.method_43470("Shop Browser"), b -> {
            class_310.method_1551().method_1507(new AdminShopBrowserScreen(this));
        }).method_46434(panelX + PAD + 420, panelY + PAD, 100, 22).method_46431();

        method_37063(pwsTabBtn);
        method_37063(playersTabBtn);
        method_37063(themesTabBtn);
        method_37063(clientSetupTabBtn);
        method_37063(shopsTabBtn);
        method_37063(shopBrowserAdminBtn);

        // ── Refresh + Close ───────────────────────────────────────────────────
        method_37063(class_4185.method_46430(class_2561.method_43470("⟳ Refresh"), b -> {
            if (currentTab == Tab.THEMES) loadThemeCategories();
            else loadData();
        }).method_46434(panelX + panelW - 90 - PAD, panelY + PAD, 90, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("✕ Close"), b -> method_25419())
            .method_46434(panelX + panelW - PAD - 70, panelY + panelH - PAD - 22, 70, 20).method_46431());

        // ── Add PW ────────────────────────────────────────────────────────────
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Add PW"), b -> openAddPwForm())
            .method_46434(panelX + PAD, panelY + panelH - PAD - 22, 90, 20).method_46431());

        // ── Add Player ────────────────────────────────────────────────────────
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Add Player"), b -> openAddForm())
            .method_46434(panelX + PAD + 94, panelY + panelH - PAD - 22, 100, 20).method_46431());

        // ── Add Category (theme tab) ──────────────────────────────────────────
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Add Category"), b -> {
            // Passing null for both category and style opens the style editor for creating a new
            // category.
            class_310.method_1551().method_1507(new StyleEditorScreen(this, null, null));
        }).method_46434(panelX + PAD + 198, panelY + panelH - PAD - 22, 120, 20).method_46431());

        // ── Add player form widgets ────────────────────────────────────────────
        usernameField = new class_342(field_22793, panelX + PAD, panelY + panelH - PAD - 22 - 24, 160, 18, class_2561.method_43470("Username"));
        usernameField.method_47404(class_2561.method_43470("§8Player username"));
        usernameField.method_1880(32);
        usernameField.method_1862(false);
        method_37063(usernameField);

        pwField = new class_342(field_22793, panelX + PAD + 164, panelY + panelH - PAD - 22 - 24, 140, 18, class_2561.method_43470("PW Name"));
        pwField.method_47404(class_2561.method_43470("§8PW name (optional)"));
        pwField.method_1880(32);
        pwField.method_1862(false);
        method_37063(pwField);

        // field_22764 starts false on each form button. openAddForm sets it true and closeAddForm
        // sets it false again, in step with the method_1862 flag on the text fields.
        roleToggleBtn = class_4185.method_46430(class_2561.method_43470("Role: Restocker"), b -> toggleRole())
            .method_46434(panelX + PAD + 308, panelY + panelH - PAD - 22 - 26, 110, 20).method_46431();
        roleToggleBtn.field_22764 = false;
        method_37063(roleToggleBtn);

        addConfirmBtn = class_4185.method_46430(class_2561.method_43470("§aAdd"), b -> confirmAddPlayer())
            .method_46434(panelX + PAD + 422, panelY + panelH - PAD - 22 - 26, 50, 20).method_46431();
        addConfirmBtn.field_22764 = false;
        method_37063(addConfirmBtn);

        addCancelBtn = class_4185.method_46430(class_2561.method_43470("§cCancel"), b -> closeAddForm())
            .method_46434(panelX + PAD + 476, panelY + panelH - PAD - 22 - 26, 60, 20).method_46431();
        addCancelBtn.field_22764 = false;
        method_37063(addCancelBtn);

        // ── Add PW form widgets ───────────────────────────────────────────────
        pwNameField = new class_342(field_22793, panelX + PAD, panelY + panelH - PAD - 22 - 24, 200, 18, class_2561.method_43470("PW Name"));
        pwNameField.method_47404(class_2561.method_43470("§8New PW name"));
        pwNameField.method_1880(32);
        pwNameField.method_1862(false);
        method_37063(pwNameField);

        // The Create PW buttons follow the same pattern. openAddPwForm sets field_22764 true and
        // closeAddPwForm sets it false.
        pwConfirmBtn = class_4185.method_46430(class_2561.method_43470("§aCreate"), b -> confirmAddPw())
            .method_46434(panelX + PAD + 204, panelY + panelH - PAD - 22 - 26, 60, 20).method_46431();
        pwConfirmBtn.field_22764 = false;
        method_37063(pwConfirmBtn);

        pwCancelBtn = class_4185.method_46430(class_2561.method_43470("§cCancel"), b -> closeAddPwForm())
            .method_46434(panelX + PAD + 268, panelY + panelH - PAD - 22 - 26, 60, 20).method_46431();
        pwCancelBtn.field_22764 = false;
        method_37063(pwCancelBtn);

        // Runs last, after every widget exists, so a status message from a failed load has a
        // screen to appear on.
        loadData();
    }

    /**
     * Resets all four scroll offsets so the new tab starts at its top. The expand sets and the
     * chosen client-setup PW are kept.
     */
    private void switchTab(Tab tab) {
        currentTab = tab;
        selectedPlayerUuid = null;
        scrollClientSetup = 0;
        scrollThemes  = 0;
        scrollPlayers = 0;
        scrollPws     = 0;
    }

    /**
     * Draws one frame. The custom drawing comes first, then the superclass call, so the list is
     * painted under anything that call draws.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Dims the whole window with a translucent fill before drawing the panel.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);

        // Panel body
        if (ThemeManager.edStyle()) {
            // When edStyle is on, UIRenderer draws the panel and header. Otherwise plain fills use
            // theme colours. The same split repeats for every surface in this class.
            UIRenderer.drawPanel(ctx, panelX, panelY, panelW, panelH);
            UIRenderer.drawHeader(ctx, panelX, panelY, panelW, 38);
        } else {
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, ThemeManager.bg());
            ctx.method_49601(panelX, panelY, panelW, panelH, ThemeManager.border());
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + 38, ThemeManager.header());
            ctx.method_49601(panelX, panelY, panelW, 38, ThemeManager.border());
        }

        // The title is centred using the width of the same words without the § codes, since those
        // codes take no space when drawn.
        ctx.method_27535(field_22793, class_2561.method_43470("§b§lGalraRel §7— §fAdmin Panel"),
            panelX + panelW / 2 - field_22793.method_1727("GalraRel — Admin Panel") / 2, panelY + 4, ThemeManager.text());

        // Active tab highlight
        int tabY = panelY + PAD;
        // Maps the current tab to its button's x. Any value that is not PWs, Players or Themes
        // falls to the Client Setup position.
        int activeTabX = currentTab == Tab.PWS ? panelX + PAD
            : currentTab == Tab.PLAYERS ? panelX + PAD + 84
            : currentTab == Tab.THEMES  ? panelX + PAD + 168
            : panelX + PAD + 252;
        // Matches the button widths: Client Setup is 90 wide, the others 80.
        int activeTabW = currentTab == Tab.CLIENT_SETUP ? 90 : 80;
        if (ThemeManager.edStyle()) {
            // The accent's low 24 bits are kept and its top byte is set to 0x44, giving a
            // translucent fill of the accent colour.
            ctx.method_25294(activeTabX, tabY, activeTabX + activeTabW, tabY + 22,
                UIRenderer.opacity((ThemeManager.accent() & 0xFFFFFF) | 0x44000000));
            UIRenderer.drawBorderStyled(ctx, activeTabX, tabY, activeTabW, 22, ThemeManager.accent());
        } else {
            ctx.method_25294(activeTabX, tabY, activeTabX + activeTabW, tabY + 22, ThemeManager.accent());
        }

        // List background
        if (ThemeManager.edStyle()) {
            ctx.method_25294(listX, listY, listX + listW, listY + listH, UIRenderer.opacity(ThemeManager.panel()));
            UIRenderer.drawBorderStyled(ctx, listX, listY, listW, listH, ThemeManager.border());
        } else {
            ctx.method_25294(listX, listY, listX + listW, listY + listH, ThemeManager.panel());
            ctx.method_49601(listX, listY, listW, listH, ThemeManager.border());
        }

        // Themes and Client Setup have their own loading flags and draw even while loadData runs.
        // PWs and Players show the loading line until the swap in loadData clears loading.
        if (currentTab == Tab.THEMES) {
            drawThemeCategories(ctx, mouseX, mouseY);
        } else if (currentTab == Tab.CLIENT_SETUP) {
            drawClientSetupTab(ctx, mouseX, mouseY);
        } else if (loading) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Loading..."), panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        } else if (currentTab == Tab.PWS) {
            drawColumnHeaders(ctx);
            drawPwList(ctx, mouseX, mouseY);
        } else {
            drawColumnHeaders(ctx);
            drawPlayerList(ctx, mouseX, mouseY);
        }

        // Add player form bar
        if (showAddForm) drawAddPlayerForm(ctx);
        // Both form bars are drawn after the list so they cover its bottom rows. At most one is
        // open, because each opener closes the other.
        if (showAddPwForm) drawAddPwForm(ctx);

        // Status
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000) {
            // Centred 45 pixels above the panel bottom. It disappears 3000 ms after the last
            // setStatus.
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg),
                panelX + panelW / 2, panelY + panelH - 45, ThemeManager.text());
        }

        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    // ── Column Headers ────────────────────────────────────────────────────────
    private void drawColumnHeaders(class_332 ctx) {
        // Header text sits 10 pixels below listY. The x offsets (6, 200, 380 and listW - 150 for
        // PWs; 6, 260 and listW - 100 for players) line up with the row text drawn by drawPwList
        // and drawPlayerList.
        int hy = listY + 2;
        if (ThemeManager.edStyle()) {
            UIRenderer.drawHeader(ctx, listX, listY, listW, HEADER_H);
        } else {
            ctx.method_25294(listX, listY, listX + listW, listY + HEADER_H, ThemeManager.header());
            ctx.method_25294(listX, listY + HEADER_H - 1, listX + listW, listY + HEADER_H, ThemeManager.border());
        }

        if (currentTab == Tab.PWS) {
            // PWs tab columns: NAME | MANAGER | RESTOCKERS | ACTIONS
            ctx.method_27535(field_22793, class_2561.method_43470("§7PW Name"),     listX + 6,   hy + 8, ThemeManager.textDim());
            ctx.method_27535(field_22793, class_2561.method_43470("§7Manager"),     listX + 200, hy + 8, ThemeManager.textDim());
            ctx.method_27535(field_22793, class_2561.method_43470("§7Restockers"),  listX + 380, hy + 8, ThemeManager.textDim());
            ctx.method_27535(field_22793, class_2561.method_43470("§7Actions"),     listX + listW - 150, hy + 8, ThemeManager.textDim());
        } else {
            // Players tab columns: PW/PLAYER | ROLE | ACTIONS
            ctx.method_27535(field_22793, class_2561.method_43470("§7PW / Player"), listX + 6,   hy + 8, ThemeManager.textDim());
            ctx.method_27535(field_22793, class_2561.method_43470("§7Role"),        listX + 260, hy + 8, ThemeManager.textDim());
            ctx.method_27535(field_22793, class_2561.method_43470("§7Actions"),     listX + listW - 100, hy + 8, ThemeManager.textDim());
        }
    }

    /**
     * Draws one fixed-height row per PW, in pws order, with a manager name, a restocker count and
     * Theme and Delete buttons. The button x ranges must match the click branch for the PWs tab in
     * method_25402.
     */
    private void drawPwList(class_332 ctx, int mouseX, int mouseY) {
        // Rows start just under the header, shifted up by the scroll. For example, scrollPws 44
        // puts the first row two rows above the header, where it is skipped.
        int y = listY + HEADER_H - scrollPws;
        int i = 0;

        for (Map.Entry<String, Map<String, Object>> entry : pws.entrySet()) {
            String pwName = entry.getKey();
            Map<String, Object> pw = entry.getValue();
            boolean expanded = expandedPws.contains(pwName);

            // Stripes alternate by the row's index in the map, not by its position on screen.
            // Skipped rows still increment i, so scrolling does not swap the colours.
            int rowCol = (i % 2 == 0) ? ThemeManager.rowA() : ThemeManager.rowB();
            boolean hovered = mouseX >= listX && mouseX <= listX + listW
                           && mouseY >= y && mouseY <= y + ROW_H;

            // A row that ends above the header is skipped, but y and i still advance so later rows
            // keep their positions.
            if (y + ROW_H < listY + HEADER_H) { y += ROW_H; i++; continue; }
            if (ThemeManager.edStyle()) {
                // Hovered rows use a fixed fill instead of the stripe colour.
                int rowFill = hovered ? 0xFF2A2A3A : rowCol;
                ctx.method_25294(listX, y, listX + listW, y + ROW_H, UIRenderer.opacity(rowFill));
                if (hovered) UIRenderer.drawBorderStyled(ctx, listX, y, listW, ROW_H, ThemeManager.border());
            } else {
                ctx.method_25294(listX, y, listX + listW, y + ROW_H, hovered ? 0xFF2A2A3A : rowCol);
            }

            // Expand arrow
            ctx.method_27535(field_22793, class_2561.method_43470(expanded ? "§7▼" : "§7▶"), listX + 4, y + 7, ThemeManager.textDim());

            // PW name
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + pwName), listX + 18, y + 7, ThemeManager.text());

            // Manager
            String managerUuid = pw.get("manager") != null ? pw.get("manager").toString() : null;
            // getUsername returns null only for a null UUID. A manager missing from players shows
            // as the raw UUID, and "None" appears only when the PW has no manager.
            String managerName = getUsername(managerUuid);
            if (managerName != null)
                ctx.method_27535(field_22793, class_2561.method_43470("§b" + managerName), listX + 200, y + 7, ThemeManager.text());
            else
                ctx.method_27535(field_22793, class_2561.method_43470("§8None"), listX + 200, y + 7, ThemeManager.text());

            // Restocker count
            long restockerCount = players.values().stream()
                .filter(p -> "restocker".equals(p.get("role")) && pwName.equals(p.get("pw")))
                .count();
            // Counts only players whose primary role is restocker on this PW. Additional roles
            // stored under additional_roles are not counted.
            ctx.method_27535(field_22793, class_2561.method_43470("§e" + restockerCount), listX + 380, y + 7, ThemeManager.text());

            // Theme button
            if (ThemeManager.edStyle()) {
                // The Theme button spans listX + listW - 140 to - 68. The click handler opens
                // PwThemeScreen for the same range.
                ctx.method_25294(listX + listW - 140, y + 3, listX + listW - 68, y + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnPrimary()));
                UIRenderer.drawBorderStyled(ctx, listX + listW - 140, y + 3, 72, 16, ThemeManager.btnPrimary());
            } else {
                ctx.method_25294(listX + listW - 140, y + 3, listX + listW - 68, y + ROW_H - 3, ThemeManager.btnPrimary());
            }
            ctx.method_27535(field_22793, class_2561.method_43470("§bTheme"), listX + listW - 132, y + 7, ThemeManager.text());

            // Delete button
            if (ThemeManager.edStyle()) {
                // The Delete button spans listX + listW - 64 to - 4. The click handler calls
                // deletePw for the same range.
                ctx.method_25294(listX + listW - 64, y + 3, listX + listW - 4, y + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnDanger()));
                UIRenderer.drawBorderStyled(ctx, listX + listW - 64, y + 3, 60, 16, ThemeManager.btnDanger());
            } else {
                ctx.method_25294(listX + listW - 64, y + 3, listX + listW - 4, y + ROW_H - 3, ThemeManager.btnDanger());
            }
            ctx.method_27535(field_22793, class_2561.method_43470("§cDelete"), listX + listW - 58, y + 7, ThemeManager.text());

            y += ROW_H;
            i++;
            // Stops after the first row that reaches past the list bottom, so that row may draw
            // partly over the bottom edge.
            if (y > listY + listH) break;
        }

        // Scroll indicator
        int totalPwH = pws.size() * ROW_H;
        // The maximum scroll is the total row height minus the visible height. Example: 30 PWs
        // give 660 pixels, and with listH 470 the visible height is 442, so the maximum scroll is
        // 218. No indicator is drawn when everything fits.
        if (totalPwH > listH - HEADER_H) drawScrollIndicator(ctx, scrollPws, totalPwH - (listH - HEADER_H));

        // Drawn after the loop, in the centre of the list, only when the map has no entries.
        if (pws.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7No PWs registered yet."), panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
        }
    }

    /**
     * Draws players grouped by their primary PW under group header rows, sorted within each group
     * by role. The same grouping and row heights are rebuilt in the Players branch of
     * method_25402, so any change here needs the same change there.
     */
    private void drawPlayerList(class_332 ctx, int mouseX, int mouseY) {
        if (players.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7No players registered."), panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
            return;
        }

        // Rows start under the column header, shifted up by scrollPlayers. Unlike the PW list,
        // this list draws no scroll indicator.
        int y = listY + HEADER_H - scrollPlayers;

        // Group players by PW
        Map<String, List<Map.Entry<String, Map<String, Object>>>> byPw = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : players.entrySet()) {
            // Players with no pw are grouped under the "—" key.
            String pw = entry.getValue().get("pw") != null ? entry.getValue().get("pw").toString() : "—";
            byPw.computeIfAbsent(pw, k -> new ArrayList<>()).add(entry);
        }
        // Sort each group: admin > manager > restocker
        for (List<Map.Entry<String, Map<String, Object>>> group : byPw.values()) {
            // A stable sort by rolePriority, so admins come first, then managers, then restockers,
            // then any other role, and ties keep the server's order.
            group.sort((a, b) -> rolePriority(a.getValue().getOrDefault("role","none").toString())
                               - rolePriority(b.getValue().getOrDefault("role","none").toString()));
        }

        // Ordered PW header list — include pws map order first, then any extras
        List<String> pwOrder = new ArrayList<>(pws.keySet());
        // Groups follow the pws order first. Group names absent from pws, including "—", follow in
        // the order they first appeared among players.
        for (String pw : byPw.keySet()) if (!pwOrder.contains(pw)) pwOrder.add(pw);

        int rowIndex = 0;
        for (String pwGroup : pwOrder) {
            List<Map.Entry<String, Map<String, Object>>> group = byPw.get(pwGroup);
            // A PW with no players gets no header row, so empty PWs are not shown on this tab.
            if (group == null || group.isEmpty()) continue;

            // PW group header row
            if (y > listY + listH) break;
            // The group header is drawn only if part of it lies below the column header, but y
            // advances either way to keep later rows aligned.
            if (y + ROW_H - 4 >= listY + HEADER_H) {
                if (ThemeManager.edStyle()) {
                    ctx.method_25294(listX, y, listX + listW, y + ROW_H - 4, UIRenderer.opacity(0xFF14142A));
                    UIRenderer.drawBorderStyled(ctx, listX, y, listW, ROW_H - 4, ThemeManager.accent());
                } else {
                    ctx.method_25294(listX, y, listX + listW, y + ROW_H - 4, 0xFF14142A);
                    ctx.method_49601(listX, y, listW, ROW_H - 4, ThemeManager.border());
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§b§l" + pwGroup), listX + 6, y + 5, ThemeManager.accent());
            }
            // Group headers are 18 pixels tall, 4 less than a player row.
            y += ROW_H - 4;

            for (Map.Entry<String, Map<String, Object>> entry : group) {
                if (y > listY + listH) break;

                // Missing fields fall back to "Unknown" for the username and "none" for the role.
                String uuid     = entry.getKey();
                Map<String, Object> player = entry.getValue();
                String username = player.getOrDefault("username", "Unknown").toString();
                String role     = player.getOrDefault("role", "none").toString();
                String pw       = player.get("pw") != null ? player.get("pw").toString() : null;

                // Build full role list
                List<String[]> allRoles = new ArrayList<>(); // [role, pw]
                // The primary role is listed first when it is not "none", paired with its pw or
                // with an empty string when there is no pw.
                if (!role.equals("none") && pw != null) allRoles.add(new String[]{role, pw});
                else if (!role.equals("none")) allRoles.add(new String[]{role, ""});
                // Additional roles are read from the list of maps built in loadData. An entry
                // lacking role or pw gets an empty string for it.
                Object addRolesObj = player.get("additional_roles");
                if (addRolesObj instanceof List<?> ar)
                    for (Object r : ar) if (r instanceof Map<?,?> rm) {
                        String arRole = rm.containsKey("role") ? rm.get("role").toString() : "";
                        String arPw   = rm.containsKey("pw")   ? rm.get("pw").toString()   : "";
                        allRoles.add(new String[]{arRole, arPw});
                    }
                // After sorting, the first entry is the highest-ranked role, which can be an
                // additional role rather than the primary one. Example: a restocker primary with
                // an extra manager role shows the Manager pill.
                allRoles.sort((a,b) -> rolePriority(a[0]) - rolePriority(b[0])); // admin first

                // A row can be expanded even when it has only one role. The click handler toggles
                // expansion for any row, and the expanded block then lists that single role.
                boolean expanded = expandedPlayers.contains(uuid);
                // The arrow and the "+N" count appear only when more than one role is known. For
                // example, three roles show "+2" next to the first pill.
                boolean multiRole = allRoles.size() > 1;

                boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY <= y + ROW_H;
                // Stripes follow rowIndex, which counts player rows across all groups and skips
                // headers.
                int rowCol = (rowIndex % 2 == 0) ? ThemeManager.rowA() : ThemeManager.rowB();
                if (ThemeManager.edStyle()) {
                    ctx.method_25294(listX, y, listX + listW, y + ROW_H, UIRenderer.opacity(hovered ? 0xFF2A2A3A : rowCol));
                    if (hovered) UIRenderer.drawBorderStyled(ctx, listX, y, listW, ROW_H, ThemeManager.border());
                } else {
                    ctx.method_25294(listX, y, listX + listW, y + ROW_H, hovered ? 0xFF2A2A3A : rowCol);
                }

                // Expand arrow if multiple roles
                if (multiRole)
                    ctx.method_27535(field_22793, class_2561.method_43470(expanded ? "§7▼" : "§7▶"), listX + 18, y + 7, ThemeManager.textDim());

                // Username
                ctx.method_27535(field_22793, class_2561.method_43470("§f" + username), listX + 30, y + 7, ThemeManager.text());

                // Primary role pill
                if (!allRoles.isEmpty()) {
                    String[] primary = allRoles.get(0);
                    String rl = roleLabel(primary[0]);
                    int rc = roleColour(primary[0]);
                    // The pill is the label width plus 10 pixels, so its background fits the text
                    // with 5 pixels on each side.
                    int pillW = field_22793.method_1727(rl) + 10;
                    ctx.method_25294(listX + 260, y + 4, listX + 260 + pillW, y + ROW_H - 4, 0xFF333333);
                    ctx.method_27535(field_22793, class_2561.method_43470(rl), listX + 265, y + 7, rc);
                    if (multiRole)
                        ctx.method_27535(field_22793, class_2561.method_43470("§8+" + (allRoles.size()-1)), listX + 260 + pillW + 6, y + 7, ThemeManager.textDim());
                }

                // Action buttons
                if (ThemeManager.edStyle()) {
                    // Preview spans listX + listW - 140 to - 68 and Remove spans - 64 to - 4. The
                    // click handler uses the same ranges for previewAs and removePlayer.
                    ctx.method_25294(listX + listW - 140, y + 3, listX + listW - 68, y + ROW_H - 3, UIRenderer.opacity(0xFF224466));
                    UIRenderer.drawBorderStyled(ctx, listX + listW - 140, y + 3, 72, 16, ThemeManager.btnPrimary());
                    ctx.method_25294(listX + listW - 64, y + 3, listX + listW - 4, y + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnDanger()));
                    UIRenderer.drawBorderStyled(ctx, listX + listW - 64, y + 3, 60, 16, ThemeManager.btnDanger());
                } else {
                    ctx.method_25294(listX + listW - 140, y + 3, listX + listW - 68, y + ROW_H - 3, 0xFF224466);
                    ctx.method_25294(listX + listW - 64, y + 3, listX + listW - 4, y + ROW_H - 3, ThemeManager.btnDanger());
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§bPreview"), listX + listW - 136, y + 7, ThemeManager.text());
                ctx.method_27535(field_22793, class_2561.method_43470("§cRemove"), listX + listW - 60, y + 7, ThemeManager.text());

                // A player row is 22 pixels tall. The expanded block below it adds 18 for its
                // caption, then 22 per role, then 2.
                y += ROW_H;

                // Expanded: show all roles
                if (expanded) {
                    // The expanded block is indented 14 pixels, and each role row carries its own
                    // Remove button.
                    ctx.method_25294(listX + 14, y, listX + listW, y + 16, 0xFF1A1A2E);
                    ctx.method_27535(field_22793, class_2561.method_43470("§8All roles for §7" + username + ":"), listX + 20, y + 4, ThemeManager.textDim());
                    y += 18;
                    for (String[] r : allRoles) {
                        // Stops listing roles past the list bottom. The outer loop then also stops
                        // at its next player.
                        if (y > listY + listH) break;
                        String rRole = r[0]; String rPw = r[1];
                        ctx.method_25294(listX + 14, y, listX + listW, y + ROW_H, rowCol);
                        // Role pill
                        String arLabel = roleLabel(rRole); int arCol = roleColour(rRole);
                        int arPillW = field_22793.method_1727(arLabel) + 10;
                        ctx.method_25294(listX + 20, y + 4, listX + 20 + arPillW, y + ROW_H - 4, 0xFF333333);
                        ctx.method_27535(field_22793, class_2561.method_43470(arLabel), listX + 24, y + 7, arCol);
                        // A role whose pw is blank shows "—" instead of an empty string.
                        ctx.method_27535(field_22793, class_2561.method_43470("§7" + (rPw.isBlank() ? "—" : rPw)), listX + 20 + arPillW + 8, y + 7, ThemeManager.text());
                        // Remove button per role
                        if (ThemeManager.edStyle()) {
                            ctx.method_25294(listX + listW - 64, y + 3, listX + listW - 4, y + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnDanger()));
                            UIRenderer.drawBorderStyled(ctx, listX + listW - 64, y + 3, 60, 16, ThemeManager.btnDanger());
                        } else {
                            ctx.method_25294(listX + listW - 64, y + 3, listX + listW - 4, y + ROW_H - 3, ThemeManager.btnDanger());
                        }
                        ctx.method_27535(field_22793, class_2561.method_43470("§cRemove"), listX + listW - 60, y + 7, ThemeManager.text());
                        y += ROW_H;
                    }
                    y += 2;
                }
                // Counts only player rows, so expanded sub-rows do not affect the striping of the
                // next player.
                rowIndex++;
            }
        }
    }

    /**
     * Sort key for roles: admin 0, manager 1, restocker 2, and anything else, including "none" and
     * "", 3.
     */
    private int rolePriority(String role) {
        return switch (role) { case "admin" -> 0; case "manager" -> 1; case "restocker" -> 2; default -> 3; };
    }

    /**
     * Display label for a role. Unknown roles show as None.
     */
    private String roleLabel(String role) {
        return switch (role) { case "admin" -> "★ Admin"; case "manager" -> "⬡ Manager"; case "restocker" -> "◆ Restocker"; default -> "— None"; };
    }

    /**
     * Colour for a role's label. Admin follows the theme accent, while manager and restocker use
     * fixed colours.
     */
    private int roleColour(String role) {
        return switch (role) { case "admin" -> ThemeManager.accent(); case "manager" -> 0xFFAA44CC; case "restocker" -> 0xFFCCAA22; default -> ThemeManager.textDim(); };
    }

    /**
     * Scrolls the current tab by whole rows when the pointer is over the list. Outside the list,
     * the event goes to the superclass.
     */
    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        if (mx < listX || mx > listX + listW || my < listY || my > listY + listH)
            return super.method_25401(mx, my, hAmount, vAmount);
        // One notch is one row, and the sign is flipped so that scrolling up reduces the offset.
        // Example: vAmount 1.0 gives delta -22, so scrollPws 30 becomes max(0, 8) = 8.
        int delta = (int)(-vAmount * ROW_H);
        // Only the lower bound is clamped. The draw methods stop at the list bottom on their own.
        switch (currentTab) {
            case PWS:          scrollPws         = Math.max(0, scrollPws + delta);         break;
            case PLAYERS:      scrollPlayers     = Math.max(0, scrollPlayers + delta);     break;
            case THEMES:       scrollThemes      = Math.max(0, scrollThemes + delta);      break;
            case CLIENT_SETUP: scrollClientSetup = Math.max(0, scrollClientSetup + delta); break;
            default: break;
        }
        return true;
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Widgets get the click first. Only a click none of them used reaches the list hit-testing
        // below.
        if (super.method_25402(mx, my, btn)) return true;
        // Only the left button (button 0) acts on list rows.
        if (btn != 0) return false;

        if (currentTab == Tab.THEMES) {
            return handleThemeCategoryClick(mx, my);
        }
        if (currentTab == Tab.CLIENT_SETUP) {
            return handleClientSetupClick(mx, my);
        }

        // Walks PW rows with the same start, step and bottom break as drawPwList, so the clicked
        // row matches the one drawn under the pointer.
        if (currentTab == Tab.PWS) {
            int y = listY + HEADER_H - scrollPws;
            // Iterates over a copy of the keys so that an expand toggle or a reload during the
            // loop cannot disturb the iteration.
            for (String pwName : new ArrayList<>(pws.keySet())) {
                if (my >= y && my <= y + ROW_H) {
                    // Theme button
                    if (mx >= listX + listW - 140 && mx <= listX + listW - 68) {
                        class_310.method_1551().method_1507(new PwThemeScreen(this, pwName));
                        return true;
                    }
                    // Delete button
                    if (mx >= listX + listW - 64 && mx <= listX + listW - 4) {
                        // Deletion runs at once, without asking for confirmation. deletePw reloads
                        // the data if the server accepts it.
                        deletePw(pwName); return true;
                    }
                    // Toggle expand
                    if (expandedPws.contains(pwName)) expandedPws.remove(pwName);
                    else                              expandedPws.add(pwName);
                    // A click anywhere else on the row toggles its expand state and is consumed.
                    return true;
                }
                y += ROW_H;
                if (y > listY + listH) break;
            }
        }

        // Rebuilds the exact grouping, sorting and group order of drawPlayerList so that the y
        // positions line up with the drawn rows.
        if (currentTab == Tab.PLAYERS) {
            Map<String, List<Map.Entry<String, Map<String, Object>>>> byPw = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : players.entrySet()) {
                String pw = entry.getValue().get("pw") != null ? entry.getValue().get("pw").toString() : "—";
                byPw.computeIfAbsent(pw, k -> new ArrayList<>()).add(entry);
            }
            for (List<Map.Entry<String, Map<String, Object>>> group : byPw.values())
                group.sort((a, b) -> rolePriority(a.getValue().getOrDefault("role","none").toString())
                                    - rolePriority(b.getValue().getOrDefault("role","none").toString()));
            List<String> pwOrder = new ArrayList<>(pws.keySet());
            for (String pw : byPw.keySet()) if (!pwOrder.contains(pw)) pwOrder.add(pw);

            // Starts at the same y as the drawn list, including the scroll offset.
            int y = listY + HEADER_H - scrollPlayers;
            for (String pwGroup : pwOrder) {
                List<Map.Entry<String, Map<String, Object>>> group = byPw.get(pwGroup);
                if (group == null || group.isEmpty()) continue;
                // Once a group header would start below the list, no later row can be hit, so the
                // click is reported as unused.
                if (y > listY + listH) return false;
                // Skips the 18-pixel group header. Clicking a header therefore does nothing.
                y += ROW_H - 4;
                for (Map.Entry<String, Map<String, Object>> entry : group) {
                    if (y > listY + listH) break;
                    String uuid = entry.getKey();
                    Map<String, Object> player = entry.getValue();
                    boolean expanded = expandedPlayers.contains(uuid);
                    // Checks the player row's own 22 pixels. Preview and Remove have priority, and
                    // anything else on the row toggles expansion.
                    if (my >= y && my <= y + ROW_H) {
                        if (mx >= listX + listW - 140 && mx <= listX + listW - 68) { previewAs(uuid, player); return true; }
                        if (mx >= listX + listW - 64  && mx <= listX + listW - 4)  { removePlayer(uuid);      return true; }
                        if (expanded) expandedPlayers.remove(uuid);
                        else          expandedPlayers.add(uuid);
                        return true;
                    }
                    y += ROW_H;
                    // The expanded block must be skipped with the same 18 + 22 per role + 2 as in
                    // drawing, or every row below it would be hit at the wrong height.
                    if (expanded) {
                        y += 18;
                        // Build allRoles for hit detection
                        String role = player.getOrDefault("role", "none").toString();
                        // Rebuilds the role list exactly as drawPlayerList does, so the role rows
                        // are hit in the same sorted order.
                        String pw   = player.get("pw") != null ? player.get("pw").toString() : null;
                        List<String[]> allRoles = new ArrayList<>();
                        if (!role.equals("none") && pw != null) allRoles.add(new String[]{role, pw});
                        else if (!role.equals("none")) allRoles.add(new String[]{role, ""});
                        Object addRolesObj = player.get("additional_roles");
                        if (addRolesObj instanceof List<?> ar)
                            for (Object r : ar) if (r instanceof Map<?,?> rm) {
                                String arRole = rm.containsKey("role") ? rm.get("role").toString() : "";
                                String arPw   = rm.containsKey("pw")   ? rm.get("pw").toString()   : "";
                                allRoles.add(new String[]{arRole, arPw});
                            }
                        allRoles.sort((a,b) -> rolePriority(a[0]) - rolePriority(b[0]));
                        for (String[] r : allRoles) {
                            if (y > listY + listH) break;
                            // Role rows answer only on their Remove button. Clicks elsewhere fall
                            // through to the following rows.
                            if (my >= y && my <= y + ROW_H) {
                                if (mx >= listX + listW - 64  && mx <= listX + listW - 4) {
                                    String rRole = r[0]; String rPw = r[1];
                                    // The primary role is recognised by matching both role and pw,
                                    // with a null pw matching a blank one. It is removed with
                                    // removePlayer, and any other row with removeAdditionalRole.
                                    // Example: a manager on "North" with an extra restocker on
                                    // "South" sends South to removeAdditionalRole and North to
                                    // removePlayer.
                                    if (rRole.equals(role) && (pw == null ? rPw.isBlank() : rPw.equals(pw)))
                                        removePlayer(uuid);
                                    else
                                        removeAdditionalRole(uuid, rPw);
                                    return true;
                                }
                            }
                            y += ROW_H;
                        }
                        y += 2;
                    }
                }
            }
        }
        // Reached when no row or button matched. It also covers the PWs and Players branches when
        // their loops run out.
        return false;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Client Setup key handling runs first, so Escape cancels an open hex edit instead of
        // closing the panel. Outside that tab it returns false and Escape closes as usual.
        if (handleClientSetupKey(key)) return true;
        // After the Client Setup check, Escape closes the panel with the same call as the Close
        // button.
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        // Enter submits whichever form is open. At most one is open at a time, so the order of
        // these checks does not matter.
        if (key == GLFW.GLFW_KEY_ENTER) {
            if (showAddForm)   { confirmAddPlayer(); return true; }
            if (showAddPwForm) { confirmAddPw();      return true; }
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char chr, int mods) {
        // Intercept hex digit input when editing a colour swatch in Client Setup
        if (currentTab == Tab.CLIENT_SETUP && editingColourUuid != null && editingColourSlot >= 0) {
            // Receives typed characters. While a colour swatch is being edited, the character is
            // uppercased so that "a" and "A" both become "A".
            String c = String.valueOf(chr).toUpperCase();
            // Accepts only hex digits and only while fewer than six are held. Other characters,
            // and any extra ones, go to the superclass.
            if (c.matches("[0-9A-F]") && colourHexInput.length() < 6) {
                colourHexInput += c;
                // The sixth digit applies the colour at once, with no Enter needed, and closes the
                // edit.
                if (colourHexInput.length() == 6) applyClientColourHex();
                return true;
            }
        }
        return super.method_25400(chr, mods);
    }

    // ── Add player ────────────────────────────────────────────────────────────

    private void openAddForm() {
        // Closes the PW form first because both forms occupy the same bar below the list.
        showAddPwForm = false; closeAddPwForm();
        showAddForm = true;
        // Clears any previous entry and gives the username field focus so typing can start
        // straight away.
        usernameField.method_1862(true); usernameField.method_1852(""); usernameField.method_25365(true);
        pwField.method_1862(true); pwField.method_1852("");
        roleToggleBtn.field_22764 = true;
        addConfirmBtn.field_22764 = true;
        addCancelBtn.field_22764  = true;
        method_25395(usernameField);
    }

    /**
     * Clears focus through method_25395(null) so that the fields, now switched off, no longer take
     * keys.
     */
    private void closeAddForm() {
        showAddForm = false;
        usernameField.method_1862(false);
        pwField.method_1862(false);
        roleToggleBtn.field_22764 = false;
        addConfirmBtn.field_22764 = false;
        addCancelBtn.field_22764  = false;
        method_25395(null);
    }

    /**
     * Cycles restocker to manager to admin and back. Any other value restarts at restocker.
     */
    private void toggleRole() {
        selectedRole = switch (selectedRole) {
            case "restocker" -> "manager";
            case "manager"   -> "admin";
            default          -> "restocker";
        };
        roleToggleBtn.method_25355(class_2561.method_43470("Role: " + capitalize(selectedRole)));
    }

    /**
     * Looks up the username's UUID from the profile service, then either sets the player's role
     * or, for a known player with a PW given, adds an extra role. All network work happens in one
     * background task.
     */
    private void confirmAddPlayer() {
        // Reads both fields before closeAddForm switches them off. A PW name left empty means no
        // PW.
        String username = usernameField.method_1882().trim();
        String pw       = pwField.method_1882().trim();
        if (username.isEmpty()) { setStatus("§cEnter a username."); return; }

        setStatus("§7Looking up §f" + username + "§7...");
        // The form closes right away, so a failed lookup is reported only through the status line
        // and the form must be reopened to retry.
        closeAddForm();

        // Runs off the render thread. Every exit path reports through setStatus, and only
        // successful paths call loadData.
        CompletableFuture.runAsync(() -> {
            try {
                // Resolve Mojang UUID
                String url = System.getProperty("galrarel.mojangApi", "https://api.mojang.com") + "/users/profiles/minecraft/"
                    + URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20");
                // The base URL can be overridden with the galrarel.mojangApi system property. The
                // username is form-encoded, and "+" is turned back into "%20" so that a space
                // stays a space in the path segment.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Any status other than 200 counts as an unknown player, and nothing is sent to
                // the admin API.
                if (conn.getResponseCode() != 200) { conn.disconnect(); setStatus("§cPlayer not found: §f" + username); return; }

                String body = RoleManager.readStream(conn.getInputStream());
                conn.disconnect();
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // The profile id may come without dashes, so formatUuid puts them in before the
                // UUID is used as a key.
                String uuid = formatUuid(json.get("id").getAsString());
                String name = json.get("name").getAsString();

                // Check if we're adding a second role (player already exists); their primary role stays
                boolean alreadyExists = players.values().stream()
                    .anyMatch(p -> p.getOrDefault("username","").toString().equalsIgnoreCase(name));
                // Set role
                boolean ok = (alreadyExists && !pw.isEmpty()) || RoleManager.setRole(uuid, name, selectedRole, pw.isEmpty() ? null : pw, GalraRelClient.config);
                // A player counts as existing when a loaded username matches case-insensitively.
                // With an existing player and a PW given, setRole is skipped through
                // short-circuiting and the extra-role request is made instead. Otherwise setRole
                // decides the result, with an empty PW sent as null.
                if (ok) {
                    // An existing player with no PW given falls through to setRole, which replaces
                    // their primary role.
                    if (alreadyExists && !pw.isEmpty()) {
                        // Find their existing UUID and add as additional role
                        String existingUuid = players.entrySet().stream()
                            .filter(e -> e.getValue().getOrDefault("username","").toString().equalsIgnoreCase(name))
                            .map(Map.Entry::getKey).findFirst().orElse(null);
                        // The extra role is posted to the UUID already stored for that player, not
                        // to the one just looked up.
                        if (existingUuid != null) {
                            // selectedRole is copied for the nested task, so the role sent is the
                            // one selected when this point ran.
                            String role = selectedRole;
                            // A second background task posts the role and PW as JSON to the
                            // player's additional_role endpoint, authenticated with the
                            // X-Admin-Key header.
                            CompletableFuture.runAsync(() -> {
                                try {
                                    GalraRelConfig config = GalraRelClient.config;
                                    HttpURLConnection c2 = (HttpURLConnection) new URL(
                                        config.apiUrl.replaceAll("/$","") + "/player/" + existingUuid + "/additional_role"
                                    ).openConnection();
                                    c2.setRequestMethod("POST");
                                    c2.setRequestProperty("Content-Type", "application/json");
                                    c2.setRequestProperty("X-Admin-Key", config.adminApiKey);
                                    c2.setDoOutput(true);
                                    c2.setConnectTimeout(15000); c2.setReadTimeout(15000);
                                    JsonObject bodyJson = new JsonObject();
                                    bodyJson.addProperty("pw", pw);
                                    bodyJson.addProperty("role", role);
                                    c2.getOutputStream().write(bodyJson.toString().getBytes(StandardCharsets.UTF_8));
                                    // Only HTTP 200 counts as success. Any other status, or an
                                    // exception, leaves a failure message and skips the reload.
                                    if (c2.getResponseCode() == 200) {
                                        setStatus("§aAdded " + role + " role on §f" + pw + " §afor §f" + name);
                                        loadData();
                                    } else setStatus("§cFailed to add additional role.");
                                } catch (Exception ex) { setStatus("§cError: " + ex.getMessage()); }
                            });
                            // Returns so that the generic "added" message below does not overwrite
                            // the nested task's own result.
                            return;
                        }
                    }
                    // The message reads selectedRole again at this point, so it shows the role
                    // chosen when this line runs.
                    setStatus("§a" + capitalize(selectedRole) + " §f" + name + " §aadded!");
                    loadData();
                } else {
                    // Reached when setRole returned false.
                    setStatus("§cFailed to add player.");
                }
            } catch (Exception e) {
                // Covers network errors and unexpected profile JSON, for example a missing id
                // field.
                setStatus("§cError: " + e.getMessage());
            }
        });
    }

    // ── Add PW ────────────────────────────────────────────────────────────────

    private void openAddPwForm() {
        // Closes the player form first because both forms share the same bar position.
        closeAddForm();
        showAddPwForm = true;
        pwNameField.method_1862(true); pwNameField.method_1852(""); pwNameField.method_25365(true);
        pwConfirmBtn.field_22764 = true;
        pwCancelBtn.field_22764  = true;
        method_25395(pwNameField);
    }

    /**
     * Turns off the Create PW widgets and clears focus so that keys go back to the screen.
     */
    private void closeAddPwForm() {
        showAddPwForm = false;
        pwNameField.method_1862(false);
        pwConfirmBtn.field_22764 = false;
        pwCancelBtn.field_22764  = false;
        method_25395(null);
    }

    /**
     * Creates a PW by POSTing {"name": ...} to the API's /pw endpoint. An empty name is rejected
     * before any request.
     */
    private void confirmAddPw() {
        String name = pwNameField.method_1882().trim();
        if (name.isEmpty()) { setStatus("§cEnter a PW name."); return; }
        // The form closes before the request, so errors appear only in the status line.
        closeAddPwForm();
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                // replaceAll strips one trailing slash from the base URL so that the path joins
                // with exactly one slash.
                String url = config.apiUrl.replaceAll("/$","") + "/pw";
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                JsonObject bodyJson = new JsonObject();
                bodyJson.addProperty("name", name);
                conn.getOutputStream().write(bodyJson.toString().getBytes(StandardCharsets.UTF_8));
                // Only HTTP 200 reloads players and PWs. Any other status reports failure without
                // a code.
                if (conn.getResponseCode() == 200) {
                    setStatus("§aPW §f" + name + " §acreated!");
                    loadData();
                } else setStatus("§cFailed to create PW.");
            } catch (Exception e) { setStatus("§cError: " + e.getMessage()); }
        });
    }

    // ── Remove ────────────────────────────────────────────────────────────────

    private void removeAdditionalRole(String uuid, String pw) {
        // Sends a DELETE with a JSON body naming the PW whose extra role should go. The role
        // itself is not sent, so the server identifies the entry by pw alone.
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                HttpURLConnection conn = (HttpURLConnection) new URL(
                    config.apiUrl.replaceAll("/$","") + "/player/" + uuid + "/additional_role"
                ).openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                // setDoOutput is needed to write a request body, here on a DELETE.
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                JsonObject bodyJson = new JsonObject();
                bodyJson.addProperty("pw", pw);
                conn.getOutputStream().write(bodyJson.toString().getBytes(StandardCharsets.UTF_8));
                // On 200 the lists reload, so the removed row disappears only after the refetch.
                if (conn.getResponseCode() == 200) { setStatus("§aRemoved role for §f" + pw); loadData(); }
                else setStatus("§cFailed to remove role.");
            } catch (Exception e) { setStatus("§cError: " + e.getMessage()); }
        });
    }

    /**
     * Deletes the player's role record through DELETE /role/{uuid}. This removes the primary role,
     * as the Players tab uses it.
     */
    private void removePlayer(String uuid) {
        // The username is captured before the request for the status message. It falls back to the
        // UUID when the player is not loaded.
        String username = players.containsKey(uuid) ? players.get(uuid).getOrDefault("username", uuid).toString() : uuid;
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                HttpURLConnection conn = (HttpURLConnection) new URL(
                    config.apiUrl.replaceAll("/$","") + "/role/" + uuid
                ).openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                if (conn.getResponseCode() == 200) { setStatus("§cRemoved §f" + username); loadData(); }
                else setStatus("§cFailed to remove player.");
            } catch (Exception e) { setStatus("§cError: " + e.getMessage()); }
        });
    }

    /**
     * Deletes a PW through DELETE /pw/{name}, with the name encoded for a path segment.
     */
    private void deletePw(String pwName) {
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                // Form encoding turns spaces into "+", so the replace makes "North Hub" become
                // "North%20Hub".
                String encoded = URLEncoder.encode(pwName, StandardCharsets.UTF_8).replace("+", "%20");
                HttpURLConnection conn = (HttpURLConnection) new URL(
                    config.apiUrl.replaceAll("/$","") + "/pw/" + encoded
                ).openConnection();
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                // The status code is kept so that a failure message can show it.
                int code = conn.getResponseCode();
                if (code == 200) { setStatus("§aDeleted PW: §f" + pwName); loadData(); }
                else setStatus("§cFailed to delete PW (HTTP " + code + ")");
            } catch (Exception e) { setStatus("§cError: " + e.getMessage()); }
        });
    }

    // ── Preview as player ─────────────────────────────────────────────────────

    private void previewAs(String uuid, Map<String, Object> player) {
        // A missing role defaults to restocker for the preview. A missing pw previews with none.
        String role = player.getOrDefault("role", "restocker").toString();
        String pw   = player.get("pw") != null ? player.get("pw").toString() : null;
        String name = player.getOrDefault("username", uuid).toString();
        // Only the restocker preview gets permissions, namely scan and scan_zone. Other roles are
        // previewed with an empty list.
        List<String> perms = new ArrayList<>();
        if ("restocker".equals(role)) { perms.add("scan"); perms.add("scan_zone"); }
        // RoleManager.Role.from converts the role string before impersonation starts. The status
        // text tells the admin how to leave the preview.
        RoleManager.impersonate(RoleManager.Role.from(role), pw, perms);
        setStatus("§bPreviewing as §f" + name + " §7— /galrarel stopreview to exit");
        // Load their colours as preview theme
        ThemeManager.savePrePreviewTheme();
        // The active theme is saved for later restore before a copy of it is changed, so the copy
        // can be edited without touching the saved one.
        ThemeManager.Theme preview = ThemeManager.getActive().copy();
        // Colours are present only when loadData found them non-null in the player JSON, and they
        // are stored as Integer.
        Object zc = player.get("zoneColour"), tc = player.get("textColour"), bc = player.get("borderColour");
        // One zone colour fills all five zone fields of the preview theme.
        if (zc instanceof Integer) { preview.zoneEmpty = (int)zc; preview.zoneLow = (int)zc; preview.zoneDefault = (int)zc; preview.zoneGood = (int)zc; preview.zoneMax = (int)zc; }
        if (tc instanceof Integer) preview.text   = (int)tc;
        // The border colour replaces both border and accent.
        if (bc instanceof Integer) { preview.border = (int)bc; preview.accent = (int)bc; }
        // The preview theme is applied only if the player has at least one colour. Otherwise the
        // active theme is left unchanged.
        if (zc instanceof Integer || tc instanceof Integer || bc instanceof Integer)
            ThemeManager.apply(preview);
        // Closes the panel with the same call as the Close button, so the preview can be seen in
        // game.
        method_25419();
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private void loadData() {
        // The maps are replaced with empty ones on the calling thread, so the list shows
        // "Loading..." straight away. The background task fills new maps and then swaps them in
        // whole, so a list being drawn is never changed under it.
        loading = true; players = new LinkedHashMap<>(); pws = new LinkedHashMap<>();
        // The config is read once on the calling thread, and the task uses that same object for
        // both requests.
        GalraRelConfig config = GalraRelClient.config;
        CompletableFuture.runAsync(() -> {
            // Results go into fresh local maps, and only the finally block publishes them.
            Map<String, Map<String, Object>> newPlayers = new LinkedHashMap<>(), newPws = new LinkedHashMap<>();
            try {
                // Load players
                String pUrl = config.apiUrl.replaceAll("/$","") + "/players?key=" + config.adminApiKey;
                // The players request sends the admin key as a query parameter rather than in the
                // X-Admin-Key header used elsewhere.
                HttpURLConnection c = (HttpURLConnection) new URL(pUrl).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(15000);
                // A status other than 200 leaves newPlayers empty, but the PW request below still
                // runs.
                if (c.getResponseCode() == 200) {
                    String body = RoleManager.readStream(c.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    for (String uuid : json.keySet()) {
                        JsonObject p = json.getAsJsonObject(uuid);
                        Map<String, Object> map = new LinkedHashMap<>();
                        // Fields that are missing get fixed fallbacks: "?" for username and "none"
                        // for role. A pw that is missing or JSON null becomes Java null, which the
                        // Players tab groups under "—".
                        map.put("username", p.has("username") ? p.get("username").getAsString() : "?");
                        map.put("role",     p.has("role")     ? p.get("role").getAsString() : "none");
                        map.put("pw",       p.has("pw") && !p.get("pw").isJsonNull() ? p.get("pw").getAsString() : null);
                        if (p.has("zoneColour") && !p.get("zoneColour").isJsonNull())
                            map.put("zoneColour", p.get("zoneColour").getAsInt());
                        if (p.has("textColour") && !p.get("textColour").isJsonNull())
                            map.put("textColour", p.get("textColour").getAsInt());
                        if (p.has("borderColour") && !p.get("borderColour").isJsonNull())
                            map.put("borderColour", p.get("borderColour").getAsInt());
                        // Extra roles are kept only when the field is an array. Entries that are
                        // not objects are dropped, and missing role or pw become empty strings.
                        if (p.has("additional_roles") && p.get("additional_roles").isJsonArray()) {
                            List<Map<String,String>> addRoles = new ArrayList<>();
                            for (JsonElement el : p.getAsJsonArray("additional_roles")) {
                                if (el.isJsonObject()) {
                                    JsonObject ar = el.getAsJsonObject();
                                    Map<String,String> arMap = new LinkedHashMap<>();
                                    arMap.put("role", ar.has("role") ? ar.get("role").getAsString() : "");
                                    arMap.put("pw",   ar.has("pw")   ? ar.get("pw").getAsString()   : "");
                                    addRoles.add(arMap);
                                }
                            }
                            map.put("additional_roles", addRoles);
                        }
                        // Keys keep the server's order because the map is a LinkedHashMap.
                        newPlayers.put(uuid, map);
                    }
                }
                c.disconnect();

                // Load PWs
                String pwUrl = config.apiUrl.replaceAll("/$","") + "/pws";
                // The PW list is fetched without any admin key.
                HttpURLConnection c2 = (HttpURLConnection) new URL(pwUrl).openConnection();
                c2.setConnectTimeout(15000); c2.setReadTimeout(15000);
                if (c2.getResponseCode() == 200) {
                    String body = RoleManager.readStream(c2.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    for (String name : json.keySet()) {
                        JsonObject pw = json.getAsJsonObject(name);
                        Map<String, Object> map = new LinkedHashMap<>();
                        // A missing or JSON-null manager is stored as null, which drawPwList shows
                        // as "None".
                        map.put("manager", pw.has("manager") && !pw.get("manager").isJsonNull()
                            ? pw.get("manager").getAsString() : null);
                        newPws.put(name, map);
                    }
                }
                c2.disconnect();
            } catch (Exception e) {
                // An exception ends both requests early. The finally block still publishes
                // whatever was loaded, for example players without PWs.
                setStatus("§cFailed to load: " + e.getMessage());
            } finally {
                // Swapping whole maps means a draw in progress keeps iterating the maps it already
                // holds.
                players = newPlayers; pws = newPws;
                loading = false;
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void drawScrollIndicator(class_332 ctx, int scroll, int maxScroll) {
        // Nothing is drawn when the content fits.
        if (maxScroll <= 0) return;
        // The track is the list height below the column header, for example 470 - 28 = 442.
        int trackH = listH - HEADER_H;
        // The thumb's share of the track is the visible part over the total, with at least 16
        // pixels. Example: trackH 442 and maxScroll 200 give 442*442/642 = 304.
        int thumbH = Math.max(16, trackH * trackH / (trackH + maxScroll));
        // The thumb moves along the track in proportion to the scroll. Example: scroll 100 of 200
        // with a 304 thumb gives an offset of 0.5 * 138 = 69 pixels.
        int thumbY = listY + HEADER_H + (int)((float)scroll / maxScroll * (trackH - thumbH));
        // A 4-pixel strip on the right edge of the list. The faint track is drawn first, then the
        // brighter thumb over it.
        ctx.method_25294(listX + listW - 4, listY + HEADER_H, listX + listW, listY + listH, 0x33FFFFFF);
        ctx.method_25294(listX + listW - 4, thumbY, listX + listW, thumbY + thumbH, 0xAAFFFFFF);
    }

    /**
     * Resolves a UUID to a username through the loaded players map. An unknown UUID returns
     * itself, and only a null UUID returns null.
     */
    private String getUsername(String uuid) {
        if (uuid == null) return null;
        Map<String, Object> p = players.get(uuid);
        return p != null ? p.getOrDefault("username", uuid).toString() : uuid;
    }

    /**
     * Called from background tasks as well as from the render thread. method_25394 reads both
     * fields to show the message for 3 seconds.
     */
    private void setStatus(String msg) { statusMsg = msg; statusTime = System.currentTimeMillis(); }

    /**
     * Uppercases only the first character, so "restocker" becomes "Restocker". Null and empty
     * input are returned as they are.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * A dashless id is split into groups of 8, 4, 4, 4 and 12 characters. Any id already
     * containing a dash is returned unchanged.
     */
    private String formatUuid(String id) {
        if (id.contains("-")) return id;
        return id.substring(0,8)+"-"+id.substring(8,12)+"-"+id.substring(12,16)+"-"+id.substring(16,20)+"-"+id.substring(20);
    }

    @Override
    public boolean method_25421() { return false; }

    // ═════════════════════════════════════════════════════════════════════════
    // THEMES TAB
    // ═════════════════════════════════════════════════════════════════════════

    private void drawThemeCategories(class_332 ctx, int mouseX, int mouseY) {
        // The theme list has no column header, so rows start 4 pixels below listY, minus the
        // scroll.
        int y = listY + 4 - scrollThemes;
        // The loading check comes before the empty check, so an empty map during a fetch still
        // shows Loading.
        if (themesLoading) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Loading..."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
            return;
        }
        if (categories.isEmpty()) {
            ctx.method_27534(field_22793,
                class_2561.method_43470("§7No theme categories yet. Click §f+ Add Category§7 below."),
                panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
            return;
        }
        // Each category is a 20-pixel header on a 22-pixel step. When expanded, its 18-pixel style
        // rows on a 20-pixel step follow, then the Add Style button on a 22-pixel step.
        // handleThemeCategoryClick repeats these steps.
        for (ThemeCategoryManager.Category cat : categories.values()) {
            // Drawing stops once a header would start in the last 20 pixels of the list. The click
            // handler uses the same bound.
            if (y > listY + listH - 20) break;
            boolean expanded = expandedCategories.contains(cat.id);

            // Category header
            if (ThemeManager.edStyle()) {
                UIRenderer.drawHeader(ctx, listX, y, listW, 20);
            } else {
                ctx.method_25294(listX, y, listX + listW, y + 20, ThemeManager.header());
                ctx.method_49601(listX, y, listW, 20, ThemeManager.border());
            }
            ctx.method_27535(field_22793, class_2561.method_43470(expanded ? "§7▼" : "§7▶"),
                listX + 4, y + 6, ThemeManager.textDim());
            ctx.method_27535(field_22793, class_2561.method_43470("§f§l" + cat.name),
                listX + 18, y + 6, ThemeManager.text());
            // Assigned PWs
            String pwStr = cat.assigned_pws != null && !cat.assigned_pws.isEmpty()
                ? "§7" + String.join(", ", cat.assigned_pws)
                : "§8No PWs";
            // Assigned PWs are joined with commas at x + 200, or "No PWs" when the list is null or
            // empty.
            ctx.method_27535(field_22793, class_2561.method_43470(pwStr), listX + 200, y + 6, ThemeManager.textDim());
            // Style count
            int styleCount = cat.styles == null ? 0 : cat.styles.size();
            // A null style list counts as zero styles.
            ctx.method_27535(field_22793, class_2561.method_43470("§8" + styleCount + " style(s)"),
                listX + listW - 180, y + 6, ThemeManager.textDim());
            // Delete category button
            if (ThemeManager.edStyle()) {
                // The category Delete button spans listX + listW - 60 to - 4, the same range as
                // the click handler's deleteCategory check.
                ctx.method_25294(listX + listW - 60, y + 3, listX + listW - 4, y + 17, UIRenderer.opacity(ThemeManager.btnDanger()));
                UIRenderer.drawBorderStyled(ctx, listX + listW - 60, y + 3, 56, 14, ThemeManager.btnDanger());
            } else {
                ctx.method_25294(listX + listW - 60, y + 3, listX + listW - 4, y + 17, ThemeManager.btnDanger());
            }
            ctx.method_27535(field_22793, class_2561.method_43470("§cDelete"), listX + listW - 56, y + 6, ThemeManager.text());
            y += 22;

            // Nothing, not even the Add Style button, is drawn for an expanded category whose
            // style list is null.
            if (expanded && cat.styles != null) {
                for (ThemeCategoryManager.Style style : cat.styles) {
                    if (y > listY + listH - 20) break;
                    // Style row
                    if (ThemeManager.edStyle()) {
                        ctx.method_25294(listX + 14, y, listX + listW, y + 18, UIRenderer.opacity(ThemeManager.rowA()));
                        UIRenderer.drawBorderStyled(ctx, listX + 14, y, listW - 14, 18, ThemeManager.border());
                    } else {
                        ctx.method_25294(listX + 14, y, listX + listW, y + 18, ThemeManager.rowA());
                        ctx.method_49601(listX + 14, y, listW - 14, 18, ThemeManager.border());
                    }
                    // Accent swatch
                    if (style.theme != null)
                        ctx.method_25294(listX + 18, y + 3, listX + 30, y + 15, style.theme.accent);
                    // The accent swatch is drawn only when the style has a theme, but the name is
                    // always drawn at the same x.
                    ctx.method_27535(field_22793, class_2561.method_43470("§f" + style.name), listX + 34, y + 5, ThemeManager.text());
                    // Locked count
                    if (style.locked_to != null && !style.locked_to.isEmpty())
                        ctx.method_27535(field_22793, class_2561.method_43470("§6🔒 " + style.locked_to.size()),
                            listX + listW - 200, y + 5, ThemeManager.textDim());
                    // Edit + delete buttons
                    if (ThemeManager.edStyle()) {
                        // Edit spans listW - 120 to - 64 and Del spans - 60 to - 4. These ranges
                        // match the edit and delete checks in handleThemeCategoryClick.
                        ctx.method_25294(listX + listW - 120, y + 2, listX + listW - 64, y + 16, UIRenderer.opacity(ThemeManager.btnPrimary()));
                        UIRenderer.drawBorderStyled(ctx, listX + listW - 120, y + 2, 56, 14, ThemeManager.btnPrimary());
                        ctx.method_25294(listX + listW - 60, y + 2, listX + listW - 4, y + 16, UIRenderer.opacity(ThemeManager.btnDanger()));
                        UIRenderer.drawBorderStyled(ctx, listX + listW - 60, y + 2, 56, 14, ThemeManager.btnDanger());
                    } else {
                        ctx.method_25294(listX + listW - 120, y + 2, listX + listW - 64, y + 16, ThemeManager.btnPrimary());
                        ctx.method_25294(listX + listW - 60, y + 2, listX + listW - 4, y + 16, ThemeManager.btnDanger());
                    }
                    ctx.method_27535(field_22793, class_2561.method_43470("§bEdit"), listX + listW - 116, y + 5, ThemeManager.text());
                    ctx.method_27535(field_22793, class_2561.method_43470("§cDel"), listX + listW - 56, y + 5, ThemeManager.text());
                    // A style row is 18 pixels tall and the step is 20, leaving a 2-pixel gap.
                    y += 20;
                }
                // Add style button
                if (ThemeManager.edStyle()) {
                    // The Add Style button spans x + 14 to x + 114 and is 16 pixels tall. It is
                    // drawn even when the style loop broke at the bottom.
                    ctx.method_25294(listX + 14, y, listX + 114, y + 16, UIRenderer.opacity(ThemeManager.btnSuccess()));
                    UIRenderer.drawBorderStyled(ctx, listX + 14, y, 100, 16, ThemeManager.btnSuccess());
                } else {
                    ctx.method_25294(listX + 14, y, listX + 114, y + 16, ThemeManager.btnSuccess());
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§a+ Add Style"), listX + 18, y + 4, ThemeManager.text());
                // The step after Add Style is 22, so the next category header starts 6 pixels
                // below the button.
                y += 22;
            }
        }
    }

    /**
     * Hit-tests the theme list by walking categories with the same steps and bottom bound as
     * drawThemeCategories.
     */
    private boolean handleThemeCategoryClick(double mx, double my) {
        int y = listY + 4 - scrollThemes;
        // Iterates copies of the category and style lists so that a delete or a reload during the
        // walk does not break the loop.
        for (ThemeCategoryManager.Category cat : new ArrayList<>(categories.values())) {
            if (y > listY + listH - 20) break;
            boolean expanded = expandedCategories.contains(cat.id);
            // Category header row
            if (my >= y && my <= y + 20) {
                // Delete category
                if (mx >= listX + listW - 60 && mx <= listX + listW - 4) {
                    // Deleting a category starts at once, without confirmation. A successful
                    // delete reloads the list.
                    deleteCategory(cat); return true;
                }
                // Toggle expand
                if (expanded) expandedCategories.remove(cat.id);
                else          expandedCategories.add(cat.id);
                // A click anywhere else on the header row toggles expansion.
                return true;
            }
            y += 22;
            if (expanded && cat.styles != null) {
                for (ThemeCategoryManager.Style style : new ArrayList<>(cat.styles)) {
                    if (y > listY + listH - 20) break;
                    // Style rows answer only on their Edit and Del buttons. Other clicks on the
                    // row pass on.
                    if (my >= y && my <= y + 18) {
                        // Edit
                        if (mx >= listX + listW - 120 && mx <= listX + listW - 64) {
                            // Edit opens the style editor with the category and the chosen style.
                            class_310.method_1551().method_1507(new StyleEditorScreen(this, cat, style));
                            return true;
                        }
                        // Delete
                        if (mx >= listX + listW - 60 && mx <= listX + listW - 4) {
                            deleteStyle(cat, style); return true;
                        }
                    }
                    y += 20;
                }
                // Add style
                if (my >= y && my <= y + 16 && mx >= listX + 14 && mx <= listX + 114) {
                    // Opens the style editor with the category and a null style, for adding a
                    // style to it.
                    class_310.method_1551().method_1507(new StyleEditorScreen(this, cat, null));
                    return true;
                }
                // Skips the Add Style step so that the next category's header is hit where it is
                // drawn.
                y += 22;
            }
        }
        // Returned when no header or button was hit, including a click below the last drawn row.
        return false;
    }

    private void loadThemeCategories() {
        // Set before the fetch so the Themes tab shows Loading at once.
        themesLoading = true;
        ThemeCategoryManager.fetchAll(GalraRelClient.config).thenAccept(result -> {
            // The fetched map replaces the old one whole and the flag clears once the result
            // arrives.
            categories = result;
            themesLoading = false;
        });
    }

    private void deleteCategory(ThemeCategoryManager.Category cat) {
        setStatus("§7Deleting §f" + cat.name + "§7...");
        // The delete runs in the background, and the status changes from "Deleting" to the result.
        CompletableFuture.runAsync(() -> {
            boolean ok = ThemeCategoryManager.deleteCategory(cat.id, GalraRelClient.config);
            setStatus(ok ? "§aDeleted §f" + cat.name : "§cFailed to delete.");
            // Only a successful delete refetches the categories.
            if (ok) loadThemeCategories();
        });
    }

    /**
     * Deletes one style by category and style id, then refetches the categories on success.
     */
    private void deleteStyle(ThemeCategoryManager.Category cat, ThemeCategoryManager.Style style) {
        setStatus("§7Deleting style §f" + style.name + "§7...");
        CompletableFuture.runAsync(() -> {
            boolean ok = ThemeCategoryManager.deleteStyle(cat.id, style.id, GalraRelClient.config);
            setStatus(ok ? "§aDeleted." : "§cFailed.");
            if (ok) loadThemeCategories();
        });
    }

    // ═════════════════════════════════════════════════════════════════════════
    // ADD FORMS
    // ═════════════════════════════════════════════════════════════════════════

    private void drawAddPlayerForm(class_332 ctx) {
        // The bar sits 46 pixels above the bottom button row and is 44 pixels tall, so it holds
        // the form inputs placed 24–26 pixels above that row.
        int fy = panelY + panelH - PAD - 22 - 46;
        if (ThemeManager.edStyle()) {
            ctx.method_25294(listX, fy, listX + listW, fy + 44, UIRenderer.opacity(0xFF1A1A2E));
            UIRenderer.drawBorderStyled(ctx, listX, fy, listW, 44, ThemeManager.accent());
        } else {
            ctx.method_25294(listX, fy, listX + listW, fy + 44, 0xFF1A1A2E);
            ctx.method_49601(listX, fy, listW, 44, ThemeManager.accent());
        }
        ctx.method_27535(field_22793, class_2561.method_43470("§bAdd Player — §7enter username, PW and role, then click Add"),
            listX + 6, fy + 6, ThemeManager.text());
    }

    /**
     * Uses the same bar geometry as drawAddPlayerForm, with the success colour for its border and
     * a different hint.
     */
    private void drawAddPwForm(class_332 ctx) {
        int fy = panelY + panelH - PAD - 22 - 46;
        if (ThemeManager.edStyle()) {
            ctx.method_25294(listX, fy, listX + listW, fy + 44, UIRenderer.opacity(0xFF1A1A2E));
            UIRenderer.drawBorderStyled(ctx, listX, fy, listW, 44, ThemeManager.btnSuccess());
        } else {
            ctx.method_25294(listX, fy, listX + listW, fy + 44, 0xFF1A1A2E);
            ctx.method_49601(listX, fy, listW, 44, ThemeManager.btnSuccess());
        }
        ctx.method_27535(field_22793, class_2561.method_43470("§aCreate PW — §7enter the name below and click Create"),
            listX + 6, fy + 6, ThemeManager.text());
    }

    // ═════════════════════════════════════════════════════════════════════════
    // CLIENT SETUP TAB
    // ═════════════════════════════════════════════════════════════════════════

    private void drawClientSetupTab(class_332 ctx, int mouseX, int mouseY) {
        // Both views start 4 pixels below listY. handleClientSetupClick measures from the same y.
        int y = listY + 4;

        // With no PW chosen, this draws the PW picker and returns. Otherwise it draws the colour
        // editor for clientSetupPw.
        if (clientSetupPw == null) {
            // ── PW picker ────────────────────────────────────────────────────
            ctx.method_27535(field_22793, class_2561.method_43470("§7Select a PW to configure per-player colours:"),
                listX + 6, y + 6, ThemeManager.textDim());
            // The 22-pixel caption line comes before the first picker row.
            y += 22;

            int pwIdx = 0;
            for (String pwName : pws.keySet()) {
                // Picker rows step 24 pixels for a 22-pixel row, so there is a 2-pixel gap. The
                // same formula is used in handleClientSetupClick.
                int rowY = y + pwIdx * 24 - scrollClientSetup;
                // A row that ends above listY + HEADER_H is skipped, but pwIdx still counts it so
                // that positions and stripes stay fixed.
                if (rowY + ROW_H < listY + HEADER_H) { pwIdx++; continue; }
                if (rowY > listY + listH) break;
                boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= rowY && mouseY <= rowY + ROW_H;
                int rowCol = (pwIdx % 2 == 0) ? ThemeManager.rowA() : ThemeManager.rowB();
                if (ThemeManager.edStyle()) {
                    ctx.method_25294(listX, rowY, listX + listW, rowY + ROW_H, UIRenderer.opacity(hovered ? 0xFF2A2A3A : rowCol));
                    if (hovered) UIRenderer.drawBorderStyled(ctx, listX, rowY, listW, ROW_H, ThemeManager.border());
                } else {
                    ctx.method_25294(listX, rowY, listX + listW, rowY + ROW_H, hovered ? 0xFF2A2A3A : rowCol);
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§f" + pwName), listX + 10, rowY + 7, ThemeManager.text());
                // Show restocker count
                long rc = players.values().stream().filter(p -> "restocker".equals(p.get("role")) && pwName.equals(p.get("pw"))).count();
                // Counts only players whose primary role is restocker on this PW.
                ctx.method_27535(field_22793, class_2561.method_43470("§7" + rc + " restocker(s)"), listX + 200, rowY + 7, ThemeManager.textDim());
                // Configure button
                if (ThemeManager.edStyle()) {
                    // The Configure button spans listX + listW - 100 to - 4. That range is the
                    // only part of a picker row that reacts to clicks.
                    ctx.method_25294(listX + listW - 100, rowY + 3, listX + listW - 4, rowY + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnPrimary()));
                    UIRenderer.drawBorderStyled(ctx, listX + listW - 100, rowY + 3, 96, 16, ThemeManager.accent());
                } else {
                    ctx.method_25294(listX + listW - 100, rowY + 3, listX + listW - 4, rowY + ROW_H - 3, ThemeManager.btnPrimary());
                    ctx.method_49601(listX + listW - 100, rowY + 3, 96, 16, ThemeManager.border());
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§b⚙ Configure"), listX + listW - 96, rowY + 7, ThemeManager.text());
                pwIdx++;
            }
            // Drawn after the loop, only when no PWs are loaded.
            if (pws.isEmpty())
                ctx.method_27534(field_22793, class_2561.method_43470("§7No PWs registered yet."), panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
            return;
        }

        // ── Per-player colour editor ──────────────────────────────────────────
        // Back button
        if (ThemeManager.edStyle()) {
            // The Back button occupies listX to listX + 60 and y to y + 16, the area the click
            // handler checks first.
            ctx.method_25294(listX, y, listX + 60, y + 16, UIRenderer.opacity(ThemeManager.btnPrimary()));
            UIRenderer.drawBorderStyled(ctx, listX, y, 60, 16, ThemeManager.border());
        } else {
            ctx.method_25294(listX, y, listX + 60, y + 16, ThemeManager.btnPrimary());
            ctx.method_49601(listX, y, 60, 16, ThemeManager.border());
        }
        ctx.method_27535(field_22793, class_2561.method_43470("§7◀ Back"), listX + 4, y + 4, ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470("§b§l" + clientSetupPw + " §7— Per-Player Colours"), listX + 68, y + 4, ThemeManager.text());
        // The editor's column header starts 22 pixels below the Back row.
        y += 22;

        // While loading, only the Back row and title are shown.
        if (clientLoading) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7Loading restockers..."), panelX + panelW / 2, listY + listH / 2, ThemeManager.textDim());
            return;
        }

        // Column headers
        int headerY = y;
        // The header strip is drawn at a fixed position and does not scroll, but the rows under it
        // do.
        if (ThemeManager.edStyle()) {
            UIRenderer.drawHeader(ctx, listX, headerY, listW, HEADER_H);
        } else {
            ctx.method_25294(listX, headerY, listX + listW, headerY + HEADER_H, ThemeManager.header());
            ctx.method_25294(listX, headerY + HEADER_H - 1, listX + listW, headerY + HEADER_H, ThemeManager.border());
        }
        // The swatch columns start at x + 180, + 280 and + 380, 100 pixels apart. drawColourSwatch
        // and the click handler use the same spacing.
        ctx.method_27535(field_22793, class_2561.method_43470("§7Player"),        listX + 6,   headerY + 8, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Zone Col"),      listX + 180, headerY + 8, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Text Col"),      listX + 280, headerY + 8, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Border Col"),    listX + 380, headerY + 8, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Actions"),       listX + listW - 120, headerY + 8, ThemeManager.textDim());
        // Rows begin under the header, shifted up by scrollClientSetup.
        y = headerY + HEADER_H - scrollClientSetup;

        if (clientRestockers.isEmpty()) {
            // The empty message is placed 40 pixels below the first row position, so it moves with
            // the scroll.
            ctx.method_27534(field_22793, class_2561.method_43470("§7No players in §f" + clientSetupPw + "§7. Add a manager and restockers first."), panelX + panelW / 2, y + 40, ThemeManager.textDim());
        } else {
            int rowIdx = 0;
            // The manager, when one is known, comes first because loadClientRestockers puts it
            // into the map before the restockers.
            for (Map.Entry<String, Map<String, Object>> entry : clientRestockers.entrySet()) {
                // Drawing stops once a full row would no longer fit above the list bottom. The
                // click handler uses the same bound.
                if (y > listY + listH - ROW_H) break;
                String uuid     = entry.getKey();
                String username = entry.getValue().getOrDefault("username", "?").toString();
                // A player without a stored entry shows the default three colours. The entry is
                // only created by a click, a hex apply or the loader.
                int[]  cols     = clientColours.getOrDefault(uuid, new int[]{0xFF4400AA, 0xFFFFFFFF, 0xFF00AAFF});

                int rowCol = (rowIdx % 2 == 0) ? ThemeManager.rowA() : ThemeManager.rowB();
                boolean hovered = mouseX >= listX && mouseX <= listX + listW && mouseY >= y && mouseY <= y + ROW_H;
                // These rows use plain fills in both styles, with no edStyle branch.
                ctx.method_25294(listX, y, listX + listW, y + ROW_H, hovered ? 0xFF2A2A3A : rowCol);

                // Role tag + username
                String roleTag = "manager".equals(entry.getValue().get("role")) ? "§b⬡ §f" : "§e◆ §f";
                // Managers get one tag and everyone else the restocker tag, based on the role set
                // by loadClientRestockers.
                ctx.method_27535(field_22793, class_2561.method_43470(roleTag + username), listX + 6, y + 7, ThemeManager.text());

                // 3 colour swatches (inline editable)
                drawColourSwatch(ctx, listX + 180, y, cols[0], "Zone",   uuid.equals(editingColourUuid) && editingColourSlot == 0);
                // Only the swatch whose player and slot match the open edit is marked active.
                drawColourSwatch(ctx, listX + 280, y, cols[1], "Text",   uuid.equals(editingColourUuid) && editingColourSlot == 1);
                drawColourSwatch(ctx, listX + 380, y, cols[2], "Border", uuid.equals(editingColourUuid) && editingColourSlot == 2);

                // "Apply to all" button
                if (ThemeManager.edStyle()) {
                    // Apply to All spans listX + listW - 116 to - 4, the same range the click
                    // handler checks.
                    ctx.method_25294(listX + listW - 116, y + 3, listX + listW - 4, y + ROW_H - 3, UIRenderer.opacity(ThemeManager.btnPrimary()));
                    UIRenderer.drawBorderStyled(ctx, listX + listW - 116, y + 3, 112, 16, ThemeManager.btnPrimary());
                } else {
                    ctx.method_25294(listX + listW - 116, y + 3, listX + listW - 4, y + ROW_H - 3, ThemeManager.btnPrimary());
                }
                ctx.method_27535(field_22793, class_2561.method_43470("§b⇩ Apply to All"), listX + listW - 112, y + 7, ThemeManager.text());

                // Hex input box (drawn below row when active)
                if (uuid.equals(editingColourUuid) && editingColourSlot >= 0) {
                    // The hex box sits under the edited swatch's column. For example, slot 2
                    // places it at listX + 380.
                    int edX = listX + 180 + editingColourSlot * 100;
                    int edY = y + ROW_H + 2;
                    // The box is drawn only if it fits above the list bottom, but the row below
                    // still moves down 22 pixels.
                    if (edY + 20 < listY + listH) {
                        ctx.method_25294(edX, edY, edX + 160, edY + 18, 0xFF222244);
                        ctx.method_49601(edX, edY, 160, 18, ThemeManager.accent());
                        String slotName = editingColourSlot == 0 ? "Zone" : editingColourSlot == 1 ? "Text" : "Border";
                        // The trailing bar shows during every other 500 ms interval, making a
                        // blinking cursor.
                        String display  = "§7" + slotName + ": §f#" + colourHexInput
                            + (System.currentTimeMillis() / 500 % 2 == 0 ? "§7│" : "");
                        ctx.method_27535(field_22793, class_2561.method_43470(display), edX + 4, edY + 5, ThemeManager.text());
                    }
                }

                y += ROW_H;
                // The open edit adds 22 pixels under its row. The click handler's rowH adds the
                // same amount.
                if (uuid.equals(editingColourUuid) && editingColourSlot >= 0) y += 22;
                rowIdx++;
            }
        }

        // "Push All" button at bottom
        int barY = listY + listH - 26;
        // The bottom 26 pixels of the list hold the Push All bar, drawn over any row that runs
        // into it.
        ctx.method_25294(listX, barY, listX + listW, listY + listH, 0x44000000);
        if (ThemeManager.edStyle()) {
            ctx.method_25294(listX + listW - 200, barY + 3, listX + listW - 4, barY + 20, UIRenderer.opacity(ThemeManager.btnSuccess()));
            UIRenderer.drawBorderStyled(ctx, listX + listW - 200, barY + 3, 196, 17, ThemeManager.btnSuccess());
        } else {
            ctx.method_25294(listX + listW - 200, barY + 3, listX + listW - 4, barY + 20, ThemeManager.btnSuccess());
        }
        // The Push All button spans listX + listW - 200 to - 4 and barY + 3 to barY + 20, the same
        // area the click handler checks.
        ctx.method_27535(field_22793, class_2561.method_43470("§a▶ Push All Colours to " + clientSetupPw), listX + listW - 196, barY + 7, ThemeManager.text());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Click a colour swatch to edit · §fApply to All §7copies that row to every player"),
            listX + 6, barY + 7, ThemeManager.textDim());
    }

    /**
     * Draws a 14-pixel colour square, its hex value and, while editing, a pencil mark at x + 70.
     */
    private void drawColourSwatch(class_332 ctx, int x, int y, int colour, String label, boolean active) {
        // The top byte is forced to all ones so that the square is opaque whatever the stored
        // value holds.
        int sqCol = colour | 0xFF000000;
        ctx.method_25294(x, y + 4, x + 14, y + ROW_H - 4, sqCol);
        ctx.method_49601(x, y + 4, 14, 14, active ? ThemeManager.accent() : 0xFF555555);
        // Only the low 24 bits are printed, so a stored value of 0x0012AB34 shows as "#12AB34".
        String hex = String.format("#%06X", colour & 0xFFFFFF);
        ctx.method_27535(field_22793, class_2561.method_43470("§8" + hex), x + 17, y + 7, ThemeManager.text());
        if (active)
            ctx.method_27535(field_22793, class_2561.method_43470("§e✎"), x + 70, y + 7, ThemeManager.accent());
    }

    /**
     * Handles clicks on the Client Setup tab: the picker's Configure buttons, or the editor's Back
     * button, swatches, Apply to All and Push All.
     */
    private boolean handleClientSetupClick(double mx, double my) {
        // Starts from the same y as drawClientSetupTab.
        int y = listY + 4;

        if (clientSetupPw == null) {
            // PW picker row clicks
            int pwIdx = 0;
            // Skips the caption line, matching the drawing code.
            y += 22;
            for (String pwName : new ArrayList<>(pws.keySet())) {
                // This is the same row formula as in drawing, but rows skipped above the header
                // are not excluded here.
                int rowY = y + pwIdx * 24 - scrollClientSetup;
                if (my >= rowY && my <= rowY + ROW_H) {
                    // Configure button
                    if (mx >= listX + listW - 100 && mx <= listX + listW - 4) {
                        // Choosing a PW resets the edit state, the scroll and every stored colour
                        // before starting the restocker load for that PW.
                        clientSetupPw = pwName;
                        editingColourUuid = null; editingColourSlot = -1; colourHexInput = "";
                        scrollClientSetup = 0;
                        // Colours are cleared so that Push All only sends colours belonging to the
                        // newly chosen PW.
                        clientColours.clear();
                        loadClientRestockers();
                        return true;
                    }
                }
                pwIdx++;
            }
            // With the picker showing, nothing besides a Configure button reacts.
            return false;
        }

        // Back button
        if (mx >= listX && mx <= listX + 60 && my >= y && my <= y + 16) {
            // Back returns to the picker and clears the edit state and restocker list.
            // clientColours is kept until the next Configure.
            clientSetupPw = null; editingColourUuid = null; editingColourSlot = -1; colourHexInput = "";
            scrollClientSetup = 0; clientRestockers.clear();
            return true;
        }
        // Moves past the Back row to the column header, matching the drawing code.
        y += 22;

        // While loading, or with no players, even the Push All bar is not hit-tested.
        if (clientLoading || clientRestockers.isEmpty()) return false;

        // Skip column headers
        y += HEADER_H - scrollClientSetup;

        // Walks rows in the same order and with the same bottom bound as drawClientSetupTab.
        int rowIdx = 0;
        // Iterates a copy so that the background loader adding entries cannot disturb the loop.
        for (Map.Entry<String, Map<String, Object>> entry : new ArrayList<>(clientRestockers.entrySet())) {
            if (y > listY + listH - ROW_H) break;
            String uuid = entry.getKey();
            // Creates a default colour array for a row that has none. Every row the loop reaches
            // gets an array, which Apply to All and Push All then include.
            int[] cols  = clientColours.computeIfAbsent(uuid, k -> new int[]{0xFF4400AA, 0xFFFFFFFF, 0xFF00AAFF});

            int rowH = ROW_H;
            // A row with an open hex box takes 44 pixels instead of 22, in step with the drawing
            // code.
            if (uuid.equals(editingColourUuid) && editingColourSlot >= 0) rowH += 22;

            // Only the row's top 22 pixels respond. Clicks on the hex box area do nothing.
            if (my >= y && my <= y + ROW_H) {
                // Swatch clicks (start editing)
                for (int slot = 0; slot < 3; slot++) {
                    int swX = listX + 180 + slot * 100;
                    // Each swatch's hit area is 90 pixels wide from its column start, covering the
                    // square and its hex text.
                    if (mx >= swX && mx <= swX + 90) {
                        // Clicking the swatch already being edited closes the edit without
                        // applying it.
                        if (uuid.equals(editingColourUuid) && editingColourSlot == slot) {
                            editingColourUuid = null; editingColourSlot = -1; colourHexInput = "";
                        } else {
                            editingColourUuid = uuid; editingColourSlot = slot;
                            // Starts editing with the current colour's six hex digits, so Enter
                            // alone keeps it and Backspace removes digits from the end.
                            colourHexInput = String.format("%06X", cols[slot] & 0xFFFFFF);
                        }
                        return true;
                    }
                }
                // "Apply to All" — copies this player's colours to every PW player
                if (mx >= listX + listW - 116 && mx <= listX + listW - 4) {
                    // Copies the source colours first so that the loop can overwrite the source
                    // row's own array safely.
                    int[] src = cols.clone();
                    // Copies into every array held in clientColours, which can include players
                    // whose rows are not visible. Nothing is sent until Push All.
                    clientColours.values().forEach(c -> { c[0]=src[0]; c[1]=src[1]; c[2]=src[2]; });
                    setStatus("§aCopied colours from §f" + entry.getValue().getOrDefault("username","?") + " §ato all");
                    return true;
                }
            }
            y += rowH;
            rowIdx++;
        }

        // "Push All" button
        int barY = listY + listH - 26;
        // Push All is checked after the rows, so a row overlapping the bar takes the click first.
        if (mx >= listX + listW - 200 && mx <= listX + listW - 4 && my >= barY + 3 && my <= barY + 20) {
            pushAllClientColours();
            return true;
        }
        return false;
    }

    /**
     * Loads the chosen PW's manager and restockers with their stored colours into clientRestockers
     * and clientColours, in one background task.
     */
    private void loadClientRestockers() {
        // Without a chosen PW there is nothing to load.
        if (clientSetupPw == null) return;
        clientLoading = true;
        // Cleared on the calling thread so that the editor shows no stale players while loading.
        clientRestockers.clear();
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;

                // Fetch manager first from pws map
                Map<String, Object> pwData = pws.get(clientSetupPw);
                // The manager is taken from the loaded pws map, so a refresh that has not finished
                // leaves the manager out.
                if (pwData != null && pwData.get("manager") != null) {
                    String managerUuid = pwData.get("manager").toString();
                    // getUsername is non-null for any non-null UUID, so a manager missing from
                    // players appears under its raw UUID.
                    String managerName = getUsername(managerUuid);
                    if (managerName != null) {
                        Map<String, Object> managerMap = new LinkedHashMap<>();
                        managerMap.put("username", managerName);
                        managerMap.put("role", "manager");
                        clientRestockers.put(managerUuid, managerMap);
                        // Load manager's existing colours
                        int[] managerCols = new int[]{0xFF4400AA, 0xFFFFFFFF, 0xFF00AAFF};
                        // Failures of the manager colour request are caught on their own, and the
                        // manager keeps the default colours.
                        try {
                            // The dashes are stripped from the manager's UUID for the /role/ path.
                            String normUuid = managerUuid.replace("-", "");
                            // GET /role/{uuid} with the admin header returns the manager's record.
                            // Each colour is read only if present and not JSON null.
                            HttpURLConnection managerConn = (HttpURLConnection) new URL(
                                config.apiUrl.replaceAll("/$", "") + "/role/" + normUuid
                            ).openConnection();
                            managerConn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                            managerConn.setConnectTimeout(15000); managerConn.setReadTimeout(15000);
                            if (managerConn.getResponseCode() == 200) {
                                String managerBody = RoleManager.readStream(managerConn.getInputStream());
                                JsonObject managerJson = JsonParser.parseString(managerBody).getAsJsonObject();
                                if (managerJson.has("zoneColour")   && !managerJson.get("zoneColour").isJsonNull())   managerCols[0] = managerJson.get("zoneColour").getAsInt();
                                if (managerJson.has("textColour")   && !managerJson.get("textColour").isJsonNull())   managerCols[1] = managerJson.get("textColour").getAsInt();
                                if (managerJson.has("borderColour") && !managerJson.get("borderColour").isJsonNull()) managerCols[2] = managerJson.get("borderColour").getAsInt();
                            }
                            managerConn.disconnect();
                        } catch (Exception ignored) {}
                        // Stored even when the request failed, so the manager always takes part in
                        // Push All.
                        clientColours.put(managerUuid, managerCols);
                    }
                }

                // The PW name is encoded as a path segment, with spaces sent as "%20".
                String encoded = URLEncoder.encode(clientSetupPw, StandardCharsets.UTF_8).replace("+", "%20");
                // GET /pw/{name}/restockers returns an object keyed by UUID. Each entry supplies a
                // username and optional colours.
                String url = config.apiUrl.replaceAll("/$", "") + "/pw/" + encoded + "/restockers";
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                // A status other than 200 shows the status code and leaves only the manager, if
                // one was found.
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    for (String uuid : json.keySet()) {
                        JsonObject p = json.getAsJsonObject(uuid);
                        Map<String, Object> map = new LinkedHashMap<>();
                        map.put("username", p.has("username") ? p.get("username").getAsString() : "?");
                        // Every entry from this endpoint is tagged restocker, which decides its
                        // tag in the editor.
                        map.put("role", "restocker");
                        clientRestockers.put(uuid, map);
                        // Load existing colours; a missing or JSON-null colour keeps its default
                        int[] cols = new int[]{0xFF4400AA, 0xFFFFFFFF, 0xFF00AAFF};
                        // Each colour slot is replaced only when present and not JSON null.
                        if (p.has("zoneColour")   && !p.get("zoneColour").isJsonNull())   cols[0] = p.get("zoneColour").getAsInt();
                        if (p.has("textColour")   && !p.get("textColour").isJsonNull())   cols[1] = p.get("textColour").getAsInt();
                        if (p.has("borderColour") && !p.get("borderColour").isJsonNull()) cols[2] = p.get("borderColour").getAsInt();
                        // Colours are put in under the same UUID key as the player, which the draw
                        // and click code look up.
                        clientColours.put(uuid, cols);
                    }
                } else {
                    setStatus("§cFailed to load restockers (HTTP " + conn.getResponseCode() + ")");
                }
                conn.disconnect();
            } catch (Exception e) {
                setStatus("§cLoad error: " + e.getMessage());
            } finally {
                // Cleared in finally so the editor stops showing Loading even after an error.
                clientLoading = false;
            }
        });
    }

    /**
     * POSTs each stored colour set to /player/{uuid}/colours, counting successes and failures.
     */
    private void pushAllClientColours() {
        // Does nothing unless a PW is chosen and at least one player is loaded.
        if (clientSetupPw == null || clientRestockers.isEmpty()) return;
        setStatus("§7Pushing colours to all restockers...");
        CompletableFuture.runAsync(() -> {
            // Counts are per player. One failure does not stop the rest.
            int ok = 0, fail = 0;
            GalraRelConfig config = GalraRelClient.config;
            // Iterates clientColours, not clientRestockers, so every UUID with a stored array is
            // sent.
            for (Map.Entry<String, int[]> entry : clientColours.entrySet()) {
                String uuid = entry.getKey();
                int[]  cols = entry.getValue();
                try {
                    String url = config.apiUrl.replaceAll("/$", "") + "/player/" + uuid + "/colours";
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
                    // Colours are written as signed decimal ints. A value with the top byte set,
                    // as applyClientColourHex produces, prints as a negative number.
                    String body = String.format("{\"zoneColour\":%d,\"textColour\":%d,\"borderColour\":%d}",
                        cols[0], cols[1], cols[2]);
                    conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                    // Only HTTP 200 counts as pushed. Any other status or exception counts as
                    // failed.
                    if (conn.getResponseCode() == 200) ok++;
                    else fail++;
                } catch (Exception e) { fail++; }
            }
            // The summary is green only when nothing failed. Otherwise it shows both counts.
            setStatus(fail == 0
                ? "§a✔ Pushed colours to §f" + ok + " §aplayers!"
                : "§e⚠ " + ok + " pushed, §c" + fail + " failed");
        });
    }

    /**
     * Returns true when it used the key, so method_25404 stops there. Outside this tab, or with no
     * edit open, every key passes through.
     */
    private boolean handleClientSetupKey(int key) {
        if (currentTab != Tab.CLIENT_SETUP) return false;
        // Escape cancels the edit, Enter applies it, and Backspace deletes the last digit.
        // Backspace on empty input returns false and passes through.
        if (editingColourUuid != null && editingColourSlot >= 0) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { editingColourUuid = null; editingColourSlot = -1; colourHexInput = ""; return true; }
            // Enter with fewer than six digits changes nothing and leaves the edit open.
            if (key == GLFW.GLFW_KEY_ENTER) { applyClientColourHex(); return true; }
            if (key == GLFW.GLFW_KEY_BACKSPACE && !colourHexInput.isEmpty()) {
                colourHexInput = colourHexInput.substring(0, colourHexInput.length() - 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies colourHexInput to the edited slot when it holds exactly six hex digits, then closes
     * the edit.
     */
    private void applyClientColourHex() {
        // Returns silently without an open edit or with empty input.
        if (editingColourUuid == null || editingColourSlot < 0 || colourHexInput.isEmpty()) return;
        try {
            // Strips anything that is not a hex digit before the length check.
            String hex = colourHexInput.replaceAll("[^0-9A-Fa-f]", "");
            // Only a full six digits is applied. Shorter input is left in place so typing can
            // continue.
            if (hex.length() == 6) {
                // Parses the value as a long, then makes it opaque by setting the top byte.
                // Example: "00FF00" parses to 0x0000FF00 and is stored as 0xFF00FF00.
                int colour = (int)(Long.parseLong(hex, 16)) | 0xFF000000;
                // Creates the player's colour array if needed, starting from the defaults used
                // when drawing.
                int[] cols = clientColours.computeIfAbsent(editingColourUuid, k -> new int[]{0xFF4400AA, 0xFFFFFFFF, 0xFF00AAFF});
                // The change stays local in clientColours until Push All sends it.
                cols[editingColourSlot] = colour;
                // Clears all three editing fields together, which hides the hex box and removes
                // the row's extra 22 pixels.
                editingColourUuid = null; editingColourSlot = -1; colourHexInput = "";
            }
        } catch (NumberFormatException ignored) { colourHexInput = ""; }
    }
}
