/*
 * Lets a player pick, tweak and preview the client's colour theme in a centred panel, then keep it
 * locally, push it to their PW, save it as a named per-PW preset, or write it back into a category
 * style. All edits go to workingTheme, a copy, and are passed to ThemeManager.apply as they
 * happen, so the live preview and the rest of the UI follow along; openingTheme holds the theme to
 * fall back to. rebuildButtons recreates every widget from the current flags after each state
 * change, while method_25394 draws everything else from the layout fields computed in
 * method_25426. The mouse and key overrides drive the three sliders, the hand-drawn preset panel
 * (hit-tested by raw coordinates) and the hex and preset-name text fields. Category, theme-lock,
 * push and style-save requests run on pool threads, and widget changes are handed back through
 * class_310.method_1551().execute.
 */
package com.galrarel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * ThemePickerScreen — UI for choosing and customising themes.
 *
 * Shows preset buttons, a custom colour editor, background/border sliders
 * and a live preview of the working theme.
 *
 * Permissions:
 *   - Manager:    saved preset slots, push theme to entire PW
 *   - Restocker:  picks from the styles their PW's categories allow
 *   - Others:     apply presets locally
 *   - Non-admins are blocked when the PW's theme is locked
 */
@Environment(EnvType.CLIENT)
public class ThemePickerScreen extends class_437 {

    /**
     * Screen shown again when this one closes; method_25419 passes it to method_1507.
     */
    private final class_437 parent;

    // ── Layout constants ──────────────────────────────────────────
    private int panelX, panelY, panelW, panelH;
    /**
     * Pixel margin used for panel insets and the gaps between row buttons, e.g. the panel keeps at
     * least 4 * PAD = 40 px less than the window in each direction.
     */
    private static final int PAD = 10;

    // ── Colour slot editing ───────────────────────────────────────
    private static final String[] SLOT_KEYS = {
            "bg", "panel", "header", "border", "accent",
            "text", "textDim", "mapBg",
            "zoneEmpty", "zoneLow", "zoneDefault", "zoneGood", "zoneMax",
            "rowA", "rowB", "btnPrimary", "btnDanger", "btnSuccess"
    };
    /**
     * Parallel to SLOT_KEYS by index, 18 entries each: the editor draws SLOT_LABELS[i] next to
     * getSlotColour(i), so both arrays must keep the same order and length. Each key must also
     * appear in the switches of getSlotColour and setSlotColour, and any key starting with "zone"
     * gets an Alpha button.
     */
    private static final String[] SLOT_LABELS = {
            "Background", "Panel", "Header", "Border", "Accent",
            "Text", "Dim Text", "Map Background",
            "Zone Empty (red)", "Zone Low (orange)", "Zone OK (teal)",
            "Zone Good (green)", "Zone Max (blue)",
            "Row A", "Row B", "Btn Primary", "Btn Danger", "Btn Success"
    };

    // ── State ─────────────────────────────────────────────────────
    private boolean showCustomEditor = false;
    /**
     * Only managers get a toggle for this; while true, the panel is drawn by drawPresetPanel and
     * clicks are routed to handlePresetPanelClick.
     */
    private boolean showPresetPanel  = false;
    /**
     * Typed preset name, capped at 32 characters by method_25400 and trimmed before saving.
     */
    private String  savePresetName   = "";
    /**
     * While true, typed characters go to savePresetName and not to hexInput. A click in the name
     * box sets it; a save or a click anywhere else clears it.
     */
    private boolean editingPresetName = false;
    /**
     * Index into SLOT_KEYS of the colour whose hex is being typed, or -1 when none. It gates hex
     * typing, Enter and Backspace handling, and the per-row Apply and ✕ buttons.
     */
    private int     editingSlot    = -1;
    /**
     * Theme under edit. Preset, style and saved-preset clicks replace it with a copy of their
     * source, so later edits never touch the source themes.
     */
    private ThemeManager.Theme workingTheme;
    // Previews save themselves through ThemeManager.apply, so Cancel, Close and Esc re-apply this.
    private ThemeManager.Theme openingTheme = ThemeManager.getActive().copy();

    // Saved presets (per-PW)
    private List<ThemePresetManager.SavedPreset> savedPresets = new ArrayList<>();

    // Hex input for the slot being edited
    private String   hexInput    = "";
    /**
     * Only drives the blinking caret in the hex box; the Edit button sets it.
     */
    private boolean  hexFocused  = false;

    // Status message
    private String   statusMsg   = null;
    /**
     * Time statusMsg was set; method_25394 shows the message only during the following 3000 ms.
     */
    private long     statusTime  = 0;

    // Set when editing a category style
    private final String  editCatId;
    /**
     * Style id passed to ThemeCategoryManager.updateStyle on Save Style; null on a normal open.
     */
    private final String  editStyleId;
    /**
     * True only from the category constructor; it replaces the manager and local save buttons with
     * Save Style.
     */
    private final boolean isCategoryEdit;

    /**
     * Clamped in rebuildButtons to the current maximum, so it stays valid when fewer rows fit.
     */
    private int     slotScrollOffset = 0; // how many slots are scrolled past
    /**
     * Written from the lock-check pool thread, and only for non-admins with a PW; once true, that
     * thread also closes the screen.
     */
    private boolean themeLocked      = false; // true if /theme-lock returns locked:true

    // Category styles — Restockers fetch their PW's categories on open
    private Map<String, ThemeCategoryManager.Category> pwCategories = new LinkedHashMap<>();
    private boolean categoriesLoaded = false;

    private int opacityBarX;
    private int sliderBarW;

    // ── Constructor (normal open) ────────────────────────────────
    public ThemePickerScreen(class_437 parent) {
        super(class_2561.method_43470("GalraRel — Theme Picker"));
        this.parent       = parent;
        // A copy of the active theme is edited, so previews can be discarded by re-applying
        // openingTheme.
        this.workingTheme = ThemeManager.getActive().copy();
        // Null category ids mark a normal open; isCategoryEdit stays false, so the manager or
        // local save buttons appear.
        this.editCatId    = null;
        this.editStyleId  = null;
        this.isCategoryEdit = false;
    }

    // ── Constructor (editing a category style) ───────────────────
    public ThemePickerScreen(class_437 parent, String catId, ThemeCategoryManager.Style style) {
        super(class_2561.method_43470("GalraRel — Edit Style: " + style.name));
        this.parent        = parent;
        // A style without a theme starts from a default Theme. It is copied, so nothing reaches
        // the style until Save Style. openingTheme was already set by its field initialiser to the
        // active theme, so Cancel still restores the player's own theme and not the style.
        this.workingTheme  = style.theme != null ? style.theme.copy() : new ThemeManager.Theme();
        // The name travels with the theme because Save Style sends workingTheme.name as the
        // style's name.
        this.workingTheme.name = style.name;
        this.editCatId     = catId;
        this.editStyleId   = style.id;
        this.isCategoryEdit = true;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Width is the window width minus 40, capped at 820. A 640 px wide window gives 600; a
        // 1000 px window gives 820 and panelX = (1000 - 820) / 2 = 90.
        panelW = Math.min(this.field_22789 - PAD * 4, 820);
        // Height works the same way with a 620 cap. A 480 px tall window gives 440 and panelY =
        // (480 - 440) / 2 = 20.
        panelH = Math.min(this.field_22790 - PAD * 4, 620);
        panelX = (this.field_22789  - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;
        opacityBarX = panelX + PAD;
        sliderBarW = 200;

        // Must come after the layout fields above, since every widget position is derived from
        // panelX, panelY, panelW and panelH.
        rebuildButtons();
        // Fills savedPresets from ThemePresetManager for the player's PW, or an empty list when no
        // PW is assigned.
        reloadSavedPresets();

        // Restocker style buttons are rebuilt on the client thread once the categories arrive.
        if (RoleManager.isRestocker() && RoleManager.getPw() != null) {
            // The future completes on whatever thread finishes the fetch, which is why the fields
            // are set there but the widget rebuild is posted to the client.
            ThemeCategoryManager.fetchForPw(RoleManager.getPw(), GalraRelClient.config)
                    .thenAccept(cats -> {
                        // The map is swapped whole. The restocker preset row iterates it in its
                        // own order (LinkedHashMap insertion order for the initial one).
                        this.pwCategories      = cats;
                        this.categoriesLoaded  = true;
                        class_310.method_1551().execute(this::rebuildButtons);
                    });
        }

        // Check theme lock — applies to everyone except admins
        String pw = RoleManager.getPw();
        // Admins and players without a PW skip the lock check entirely, so themeLocked stays false
        // for them.
        if (pw != null && !RoleManager.isAdmin()) {
            // Runs on the common pool, so the blocking HTTP call never stalls the render loop.
            CompletableFuture.runAsync(() -> {
                try {
                    GalraRelConfig config = GalraRelClient.config;
                    // URLEncoder encodes a space as "+", which is only valid in query strings, so
                    // it is turned into %20 for the path segment, e.g. "North Base" becomes
                    // "North%20Base".
                    String encoded = URLEncoder.encode(pw, "UTF-8").replace("+", "%20");
                    // Removes one trailing slash from apiUrl, so an apiUrl ending in "/" does not
                    // produce "//pw/" in the path.
                    HttpURLConnection conn = (HttpURLConnection)
                            new URL(config.apiUrl.replaceAll("/$", "")
                                    + "/pw/" + encoded + "/theme-lock").openConnection();
                    // Each phase is capped at 3 seconds, so an unreachable server ends the attempt
                    // quickly and leaves the screen unlocked.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    // Any status other than 200 leaves themeLocked false and the editor usable.
                    if (conn.getResponseCode() == 200) {
                        String body = RoleManager.readStream(conn.getInputStream());
                        JsonObject json =
                                JsonParser.parseString(body).getAsJsonObject();
                        // A body without a "locked" key counts as unlocked.
                        themeLocked = json.has("locked") && json.get("locked").getAsBoolean();
                        if (themeLocked) {
                            // The close is posted to the client thread instead of being called
                            // from this pool thread.
                            class_310.method_1551()
                                    .execute(this::method_25419);
                        }
                    }
                    conn.disconnect();
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Recreates the screen's widgets from the current flags. Every button lambda that changes a
     * flag, a label or workingTheme calls it again, because a button's label, position and
     * presence are fixed when it is built.
     */
    private void rebuildButtons() {
        method_37067();

        // ── Theme locked — non-admin players only get a Close button ──
        if (themeLocked && !RoleManager.isAdmin()) {
            // In the locked state, the only widget re-applies openingTheme and closes.
            method_37063(class_4185.method_46430(class_2561.method_43470("✕ Close"), b -> {
                        // Throws away any theme applied while previewing.
                        ThemeManager.apply(openingTheme);
                        method_25419();
                    }).method_46434(panelX + panelW - 140 - PAD, panelY + panelH - 32, 140, 24)
                    .method_46431());
            // Returning here keeps every other preset, editor and save control off the screen.
            return;
        }

        // cx and cy are the panel's top-left corner, and every widget below is offset from it.
        int cx = panelX; // content left edge
        int cy = panelY;

        // ── Preset row ────────────────────────────────────────────
        int presetY = cy + 56;
        // Restockers get their PW's category styles in place of the built-in presets.
        if (RoleManager.isRestocker()) {
            // Restockers see their PW's styles as preset buttons
            String myUuid = class_310.method_1551().field_1724 != null
                    ? class_310.method_1551().field_1724.method_5667().toString()
                    : "";
            // Flattens the styles of all fetched categories in map order, keeping those whose
            // locked_to is null or empty, or lists this player's UUID. Before the fetch completes,
            // pwCategories is empty and no style buttons are built.
            List<ThemeCategoryManager.Style> styles = pwCategories.values().stream()
                    .flatMap(c -> c.styles.stream())
                    .filter(s -> s.locked_to == null || s.locked_to.isEmpty()
                            || s.locked_to.contains(myUuid))
                    .toList();
            // Splits the panel width among the styles with a 60 px floor. With panelW 820 and 3
            // styles: (820 - 10 * 4) / 3 = 260 px each.
            int sw = styles.isEmpty() ? 80 : Math.max(60, (panelW - PAD * (styles.size() + 1)) / styles.size());
            for (int si = 0; si < styles.size(); si++) {
                ThemeCategoryManager.Style style = styles.get(si);
                // Picking a style copies its theme (or a default Theme when it has none), keeps
                // the style's name and applies it at once. The rebuild refreshes the Bold and
                // Italic labels.
                method_37063(class_4185.method_46430(class_2561.method_43470(style.name), b -> {
                    workingTheme = style.theme != null ? style.theme.copy() : new ThemeManager.Theme();
                    workingTheme.name = style.name;
                    ThemeManager.apply(workingTheme);
                    rebuildButtons();
                }).method_46434(cx + PAD + si * (sw + PAD), presetY, sw, 24).method_46431());
            }
        } else {
            // Everyone else sees the normal presets
            ThemeManager.Preset[] visiblePresets = ThemeManager.Preset.managerPresets();
            // Same formula as the swatch row in method_25394, so swatches sit under their buttons.
            // With panelW 820 and 5 presets: (820 - 60) / 5 = 152 px each.
            int presetW = (panelW - PAD * (visiblePresets.length + 1)) / visiblePresets.length;
            for (int presetIndex = 0; presetIndex < visiblePresets.length; presetIndex++) {
                ThemeManager.Preset preset = visiblePresets[presetIndex];
                // Picking a preset also collapses the custom editor, so the live preview of the
                // new theme is visible.
                method_37063(class_4185.method_46430(class_2561.method_43470(preset.label), b -> {
                    workingTheme = preset.theme.copy();
                    ThemeManager.apply(workingTheme);
                    showCustomEditor = false;
                    rebuildButtons();
                }).method_46434(cx + PAD + presetIndex * (presetW + PAD), presetY, presetW, 24).method_46431());
            }
        }

        // ── Custom editor toggle ──────────────────────────────────
        method_37063(class_4185.method_46430(
                class_2561.method_43470(showCustomEditor ? "▲ Hide Custom Editor" : "▼ Custom Editor"), b -> {
                    // Toggling drops any half-typed hex edit, so the editor never reopens with a
                    // stale editingSlot.
                    showCustomEditor = !showCustomEditor;
                    editingSlot      = -1;
                    hexInput         = "";
                    rebuildButtons();
                }).method_46434(cx + PAD, presetY + 44, 160, 20).method_46431());

        // ── Style toggles ─────────────────────────────────────────
        method_37063(class_4185.method_46430(
                class_2561.method_43470(workingTheme.boldText ? "§lBold: ON" : "Bold: OFF"), b -> {
                    // Flips bold in the working theme and applies it. The rebuild swaps the label
                    // between ON and OFF.
                    workingTheme.boldText = !workingTheme.boldText;
                    ThemeManager.apply(workingTheme);
                    rebuildButtons();
                }).method_46434(cx + PAD + 164, presetY + 44, 80, 20).method_46431());

        method_37063(class_4185.method_46430(
                class_2561.method_43470(workingTheme.italicText ? "§oItalic: ON" : "Italic: OFF"), b -> {
                    workingTheme.italicText = !workingTheme.italicText;
                    ThemeManager.apply(workingTheme);
                    rebuildButtons();
                }).method_46434(cx + PAD + 248, presetY + 44, 80, 20).method_46431());

        // ── Background & sliders toggle ───────────────────────────
        method_37063(class_4185.method_46430(
                class_2561.method_43470(showBgEditor ? "▲ Hide Background" : "▼ Background & Borders"), b -> {
                    // Rebuilding matters here because the slot rows move down by 36 px (slotY 178
                    // to 214) and fewer of them fit while the slider section is shown.
                    showBgEditor = !showBgEditor;
                    rebuildButtons();
                }).method_46434(cx + PAD + 332, presetY + 44, 170, 20).method_46431());

        // ── Save / Apply buttons ──────────────────────────────────
        if (isCategoryEdit) {
            // Saves off the client thread. On success the screen closes through a task posted to
            // the client; on failure it stays open with the status line.
            method_37063(class_4185.method_46430(class_2561.method_43470("§aSave Style"), b ->
                    CompletableFuture.runAsync(() -> {
                        boolean ok = ThemeCategoryManager.updateStyle(
                                editCatId, editStyleId, workingTheme.name, workingTheme, null, GalraRelClient.config);
                        statusMsg = ok ? "§aStyle saved!" : "§cFailed to save style.";
                        statusTime = System.currentTimeMillis();
                        if (ok) class_310.method_1551().execute(this::method_25419);
                    })
            ).method_46434(cx + panelW - 140 - PAD, cy + panelH - 32, 140, 24).method_46431());
        } else if (RoleManager.isManager()) {
            // Managers apply locally first, then send the theme to every player of their PW.
            method_37063(class_4185.method_46430(class_2561.method_43470("§aSave & Push to PW"), b -> {
                String pw = RoleManager.getPw();
                // Without a PW there is nothing to push to, so only a status message is set.
                if (pw == null) { statusMsg = "§cNo PW assigned."; statusTime = System.currentTimeMillis(); return; }
                ThemeManager.apply(workingTheme);
                // Becomes the new baseline, so a later Cancel or Esc keeps the pushed theme and
                // does not revert to the one active on open.
                openingTheme = workingTheme.copy();
                // The push sends this copy, so edits made to workingTheme while the request is in
                // flight are not included.
                ThemeManager.Theme pushed = openingTheme;
                // The push runs on a pool thread, so a slow server never freezes the game, and the
                // status line reports the result for 3 seconds.
                CompletableFuture.runAsync(() -> {
                    boolean ok = ThemeManager.pushThemeToPw(pushed, pw, GalraRelClient.config);
                    statusMsg  = ok ? "§aTheme pushed to §f" + pw + "§a!" : "§cFailed to push theme.";
                    statusTime = System.currentTimeMillis();
                });
            }).method_46434(cx + panelW - 140 - PAD, cy + panelH - 32, 140, 24).method_46431());

            // The label shows the panel's state; the panel itself is drawn and clicked by hand,
            // not as widgets.
            method_37063(class_4185.method_46430(
                    class_2561.method_43470(showPresetPanel ? "▲ Presets" : "▼ Saved Presets"), b -> {
                        showPresetPanel = !showPresetPanel;
                        rebuildButtons();
                    }).method_46434(cx + PAD, cy + panelH - 32, 130, 24).method_46431());

        } else {
            // Non-managers: apply locally only
            method_37063(class_4185.method_46430(class_2561.method_43470("§7Apply Locally"), b -> {
                // workingTheme is already applied by every edit. This call confirms it before
                // closing without restoring openingTheme.
                ThemeManager.apply(workingTheme);
                method_25419();
            }).method_46434(cx + panelW - 140 - PAD, cy + panelH - 32, 140, 24).method_46431());
        }

        // ── Cancel ────────────────────────────────────────────────
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> {
            ThemeManager.apply(openingTheme); // revert to the theme active on open
            method_25419();
        }).method_46434(cx + panelW - 290 - PAD, cy + panelH - 32, 140, 24).method_46431());

        // ── Custom slot editors ───────────────────────────────────
        if (!showCustomEditor) return;

        // Must match drawCustomEditor: rows start 178 px below the panel top, or 214 px when the
        // slider section is open.
        int slotY   = panelY + (showBgEditor ? 214 : 178);
        int slotH   = 22;
        // Rows are 24 px including a 2 px gap. With panelH 620: (620 - 220) / 24 = 16 rows, or
        // (620 - 260) / 24 = 15 with sliders. With panelH 440: 220 / 24 = 9 rows.
        int visibleSlots = (panelH - (showBgEditor ? 260 : 220)) / (slotH + 2);
        // With 16 visible rows of 18, maxScroll is 2; when all rows fit, it is 0 and no scroll
        // buttons appear.
        int maxScroll = Math.max(0, SLOT_KEYS.length - visibleSlots);
        // Pulls the offset back when more rows now fit, e.g. after closing the slider section or
        // resizing.
        slotScrollOffset = Math.min(slotScrollOffset, maxScroll);

        // Scroll up button
        if (slotScrollOffset > 0) {
            // Each arrow moves one row and rebuilds, since the row buttons are tied to slot
            // indices.
            method_37063(class_4185.method_46430(class_2561.method_43470("▲"), b -> {
                slotScrollOffset--;
                rebuildButtons();
            }).method_46434(panelX + panelW - PAD - 24, slotY - 22, 24, 20).method_46431());
        }
        // Scroll down button
        if (slotScrollOffset < maxScroll) {
            // Sits just below the last visible row at slotY + visibleSlots * 24.
            method_37063(class_4185.method_46430(class_2561.method_43470("▼"), b -> {
                slotScrollOffset++;
                rebuildButtons();
            }).method_46434(panelX + panelW - PAD - 24, slotY + visibleSlots * (slotH + 2), 24, 20).method_46431());
        }

        // Builds buttons only for the visible window from slotScrollOffset, matching the rows
        // drawCustomEditor paints.
        for (int i = slotScrollOffset; i < Math.min(SLOT_KEYS.length, slotScrollOffset + visibleSlots); i++) {
            // A final copy of the loop index for the lambdas to capture.
            final int slotIdx = i;
            int ry = slotY + (i - slotScrollOffset) * (slotH + 2);

            method_37063(class_4185.method_46430(class_2561.method_43470("Edit"), b -> {
                editingSlot = slotIdx;
                // Preloads the field with the slot's full ARGB as 8 uppercase hex digits. Masking
                // to an unsigned long keeps high-alpha colours from formatting as negatives, e.g.
                // 0xFF112233 gives "FF112233".
                hexInput    = String.format("%08X", getSlotColour(slotIdx) & 0xFFFFFFFFL);
                hexFocused  = true;
                rebuildButtons();
            }).method_46434(panelX + PAD + 220, ry, 50, slotH).method_46431());

            // Only the five zone slots get an Alpha toggle, placed right of Edit.
            if (SLOT_KEYS[slotIdx].startsWith("zone")) {
                // Toggles zone alpha between 0xAA and 0x66
                method_37063(class_4185.method_46430(class_2561.method_43470("Alpha"), b -> {
                    int c = getSlotColour(slotIdx);
                    int a = (c >> 24) & 0xFF;
                    // Any alpha below 128 becomes 170 (0xAA); 128 or above becomes 102 (0x66). So
                    // 0xAA goes to 0x66 and back, and an alpha of 0 jumps to 0xAA.
                    int newA = a < 128 ? 170 : 102;
                    // Keeps the RGB bits and replaces only the top byte. setSlotColour then
                    // renames the theme to Custom and applies it.
                    setSlotColour(slotIdx, (c & 0x00FFFFFF) | (newA << 24));
                    rebuildButtons();
                }).method_46434(panelX + PAD + 274, ry, 50, slotH).method_46431());
            }

            // Only the row being edited gets Apply and ✕. Apply routes through applyHex, like
            // Enter.
            if (editingSlot == slotIdx) {
                method_37063(class_4185.method_46430(class_2561.method_43470("✓ Apply"), b -> applyHex())
                        .method_46434(panelX + PAD + 328, ry, 70, slotH).method_46431());
                method_37063(class_4185.method_46430(class_2561.method_43470("✕"), b -> {
                    editingSlot = -1;
                    rebuildButtons();
                }).method_46434(panelX + PAD + 402, ry, 24, slotH).method_46431());
            }
        }
    }

    // ── Rendering ─────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Full-screen backdrop
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        // Main panel
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH,
                ThemeManager.withOpacity(ThemeManager.bg()));
        UIRenderer.drawBorderStyled(ctx, panelX, panelY, panelW, panelH, ThemeManager.border());

        // Header bar
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + 38,
                ThemeManager.withOpacity(ThemeManager.header()));
        UIRenderer.drawBorderStyled(ctx, panelX, panelY, panelW, 38, ThemeManager.border());
        // Title is centred on the panel's midpoint, 6 px below its top.
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("§b🎨 Theme Picker"), panelX + panelW / 2, panelY + 6, ThemeManager.text());

        String pw = RoleManager.getPw();
        // The note depends on role. For managers it names the PW that a push would reach.
        String roleNote = RoleManager.isManager()
                ? "§7Changes will sync to all players in §f" + pw
                : RoleManager.isRestocker()
                ? "§7Your manager controls this theme"
                : "§7Choose a preset or customise individual colours";
        ctx.method_27534(this.field_22793,
                class_2561.method_43470(roleNote), panelX + panelW / 2, panelY + 20, ThemeManager.textDim());

        // Must equal presetY in rebuildButtons (panel top + 56), so the swatches line up under the
        // preset buttons.
        final int presetY = panelY + 56;
        // Restockers get style buttons without swatches, so the label and swatches are only drawn
        // for other roles.
        if (!RoleManager.isRestocker()) {
            ctx.method_27535(this.field_22793, class_2561.method_43470("§fPresets"),
                    panelX + PAD, presetY - 10, ThemeManager.textDim());
            ThemeManager.Preset[] swatchPresets = ThemeManager.Preset.managerPresets();
            int presetW = (panelW - PAD * (swatchPresets.length + 1)) / swatchPresets.length;
            for (int presetIndex = 0; presetIndex < swatchPresets.length; presetIndex++) {
                ThemeManager.Preset p = swatchPresets[presetIndex];
                int sx = panelX + PAD + presetIndex * (presetW + PAD);
                // The swatch starts 24 px below the button top, i.e. right under the 24 px button:
                // an 8 px accent strip, then three 6 px zone strips split in thirds. With presetW
                // 152, the splits fall at 50 and 101.
                int sy = presetY + 24;
                ctx.method_25294(sx, sy, sx + presetW, sy + 8, p.theme.accent);
                ctx.method_25294(sx, sy + 8, sx + presetW / 3, sy + 14, p.theme.zoneEmpty);
                ctx.method_25294(sx + presetW / 3, sy + 8, sx + presetW * 2 / 3, sy + 14, p.theme.zoneDefault);
                ctx.method_25294(sx + presetW * 2 / 3, sy + 8, sx + presetW, sy + 14, p.theme.zoneMax);
                // Outlines the button and its swatch (42 px tall) when the working theme's name
                // matches the preset. Any slot edit renames it to Custom, which removes the
                // outline.
                if (workingTheme.name.equals(p.theme.name))
                    ctx.method_49601(sx - 1, presetY - 2, presetW + 2, 42, ThemeManager.accent());
            }
        }

        // Draw sliders
        if (showBgEditor) {
            // This offset and barX below must stay equal to those in method_25402 and
            // method_25403, which hit-test the same bars.
            int bgSectionY = panelY + 124;
            int labelX = panelX + PAD + 4;
            int barX   = labelX + 140;
            int barW   = 200;
            int accent = ThemeManager.accent();

            // Background for slider section
            int sectionW = 140 + barW + 50 + 8;
            ctx.method_25294(panelX + PAD, bgSectionY - 4, panelX + PAD + sectionW, bgSectionY + 64, 0x44000000);
            ctx.method_49601(panelX + PAD, bgSectionY - 4, sectionW, 68, ThemeManager.border());

            // Opacity slider
            ctx.method_27535(this.field_22793, class_2561.method_43470("§7UI Opacity"),
                    labelX, bgSectionY + 2, ThemeManager.textDim());
            ctx.method_25294(barX, bgSectionY, barX + barW, bgSectionY + 10, 0xFF222222);
            ctx.method_49601(barX, bgSectionY, barW, 10, ThemeManager.border());
            // Fill is proportional to 0–255. A uiOpacity of 128 fills 128 / 255 * 200 = 100 px and
            // reads 50%.
            int opacityFillW = (int)(workingTheme.uiOpacity / 255.0f * barW);
            ctx.method_25294(barX, bgSectionY, barX + opacityFillW, bgSectionY + 10, accent);
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§f" + (int)(workingTheme.uiOpacity / 255.0f * 100) + "%"),
                    barX + barW + 6, bgSectionY + 1, ThemeManager.text());

            // Border thickness slider
            ctx.method_27535(this.field_22793, class_2561.method_43470("§7Border Thickness"),
                    labelX, bgSectionY + 22, ThemeManager.textDim());
            ctx.method_25294(barX, bgSectionY + 20, barX + barW, bgSectionY + 30, 0xFF222222);
            ctx.method_49601(barX, bgSectionY + 20, barW, 10, ThemeManager.border());
            // Thickness 1–4 maps onto the bar from empty to full. A thickness of 3 fills (3 - 1) /
            // 3 * 200 = 133 px.
            int thicknessFillW = (int)((workingTheme.borderThickness - 1) / 3.0f * barW);
            ctx.method_25294(barX, bgSectionY + 20, barX + thicknessFillW, bgSectionY + 30, accent);
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§f" + workingTheme.borderThickness + "px"),
                    barX + barW + 6, bgSectionY + 21, ThemeManager.text());

            // Glow intensity slider
            ctx.method_27535(this.field_22793, class_2561.method_43470("§7Glow Intensity"),
                    labelX, bgSectionY + 42, ThemeManager.textDim());
            ctx.method_25294(barX, bgSectionY + 40, barX + barW, bgSectionY + 50, 0xFF222222);
            ctx.method_49601(barX, bgSectionY + 40, barW, 10, ThemeManager.border());
            // Same 0–255 scale as opacity. A glow of 255 fills the full 200 px and reads 100%.
            int glowFillW = (int)(workingTheme.glowIntensity / 255.0f * barW);
            ctx.method_25294(barX, bgSectionY + 40, barX + glowFillW, bgSectionY + 50, accent);
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§f" + (int)(workingTheme.glowIntensity / 255.0f * 100) + "%"),
                    barX + barW + 6, bgSectionY + 41, ThemeManager.text());
        }

        // The custom editor and the live preview share the same area, so only one is drawn.
        if (showCustomEditor) {
            drawCustomEditor(ctx, mouseX, mouseY);
        } else {
            drawLivePreview(ctx);
        }

        // Preset manager panel (managers only, bottom overlay)
        if (showPresetPanel && RoleManager.isManager()) {
            drawPresetPanel(ctx, mouseX, mouseY);
        }

        // Theme lock notice for non-admin players
        if (themeLocked && !RoleManager.isAdmin()) {
            int lx = panelX + panelW / 2 - 150;
            int ly = panelY + panelH / 2 - 30;
            ctx.method_25294(lx, ly, lx + 300, ly + 60, 0xFF1A0505);
            ctx.method_49601(lx, ly, 300, 60, 0xFFCC2222);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§c🔒 Theme Locked"), panelX + panelW / 2, ly + 10, 0xFFFF4444);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§7Your admin has locked the theme for this PW."), panelX + panelW / 2, ly + 26, ThemeManager.textDim());
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§8Contact your admin to make theme changes."), panelX + panelW / 2, ly + 40, ThemeManager.textDim());
        }

        // Theme lock overlay for non-admins
        if (themeLocked && !RoleManager.isAdmin()) {
            ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xBB000000);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§c🔒 Theme Locked"),
                    panelX + panelW / 2, panelY + panelH / 2 - 14, 0xFFFF4444);
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470("§7Your admin has locked the theme for this PW."),
                    panelX + panelW / 2, panelY + panelH / 2 + 2, ThemeManager.textDim());
        }

        // Status message
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000) {
            ctx.method_27534(this.field_22793,
                    class_2561.method_43470(statusMsg), panelX + panelW / 2, panelY + panelH - 40, ThemeManager.text());
        }

        // Called last, so whatever the superclass draws lands on top of the hand-drawn panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawSliderBar(class_332 ctx, int x, int y, int w,
                               int value, int maxVal, String label, int colour) {
        // Track
        ctx.method_25294(x, y, x + w, y + 8, 0xFF333333);
        ctx.method_49601(x, y, w, 8, ThemeManager.border());
        // Fill
        int fillW = (int)((float)value / maxVal * w);
        if (fillW > 0) ctx.method_25294(x, y, x + fillW, y + 8, colour);
    }

    /**
     * Paints the slot rows whose Edit, Alpha, Apply and ✕ buttons rebuildButtons places at x
     * offsets 220, 274, 328 and 402 of the same rows.
     */
    private void drawCustomEditor(class_332 ctx, int mouseX, int mouseY) {
        // Same geometry as rebuildButtons; if one changes without the other, painted rows and
        // their buttons drift apart.
        int slotY  = panelY + (showBgEditor ? 214 : 178);
        int slotH  = 22;
        int visibleSlots = (panelH - (showBgEditor ? 260 : 220)) / (slotH + 2);

        ctx.method_27535(this.field_22793,
                class_2561.method_43470("§fCustom Colours §7— edit hex values (AARRGGBB)"),
                panelX + PAD, panelY + (showBgEditor ? 198 : 162), ThemeManager.textDim());

        // Iterates the same scrolled window as the button loop.
        for (int i = slotScrollOffset; i < Math.min(SLOT_KEYS.length, slotScrollOffset + visibleSlots); i++) {
            int ry = slotY + (i - slotScrollOffset) * (slotH + 2);
            boolean editing = editingSlot == i;
            int colour = getSlotColour(i);

            // Row background
            ctx.method_25294(panelX + PAD, ry, panelX + panelW - PAD - 30, ry + slotH,
                    ThemeManager.withOpacity(editing ? 0xFF2A2A3A : ThemeManager.rowA()));

            // Colour swatch
            ctx.method_25294(panelX + PAD + 2, ry + 3, panelX + PAD + 18, ry + slotH - 3,
                    colour | 0xFF000000);
            ctx.method_49601(panelX + PAD + 2, ry + 3, 16, slotH - 6, 0xFF666666);

            // Label
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§f" + SLOT_LABELS[i]), panelX + PAD + 22, ry + 7, ThemeManager.text());

            // Hex value
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§8#" + String.format("%08X", colour & 0xFFFFFFFFL)),
                    panelX + PAD + 160, ry + 7, ThemeManager.textDim());

            // Hex input field (only when editing this slot)
            if (editing) {
                // The input box starts 440 px right of the panel inset and is 150 px wide.
                int inputX = panelX + PAD + 220 + 220;
                ctx.method_25294(inputX, ry + 2, inputX + 150, ry + slotH - 2, 0xFF333355);
                ctx.method_49601(inputX, ry + 2, 150, slotH - 4, ThemeManager.accent());
                // The caret is shown for 500 ms, then hidden for 500 ms, while hexFocused is set.
                String display = "#" + hexInput + (hexFocused && System.currentTimeMillis() / 500 % 2 == 0 ? "│" : "");
                ctx.method_27535(this.field_22793,
                        class_2561.method_43470("§f" + display), inputX + 4, ry + 7, ThemeManager.text());
            }
        }
    }

    /**
     * Draws a mock map and sidebar from workingTheme's fields directly, so the preview shows the
     * theme being edited rather than going through the ThemeManager getters.
     */
    private void drawLivePreview(class_332 ctx) {
        int px = panelX + PAD;
        // Starts 172 px below the panel top. With panelH 620, the height is 620 - 170 = 450 px.
        int py = panelY + 172;
        int pw = panelW - PAD * 2;
        int ph = panelH - 170;

        int sw = 140; // sidebar width
        // A fixed 140 px sidebar sits at the right. With panelW 820, pw is 800 and the map is 660
        // px wide.
        int mw = pw - sw; // map width

        // Map area
        ctx.method_25294(px, py, px + mw, py + ph, ThemeManager.withOpacity(workingTheme.mapBg));
        UIRenderer.drawBorderStyled(ctx, px, py, mw, ph, workingTheme.border);

        // Fake grid
        for (int gx = px + 20; gx < px + mw; gx += 20)
            ctx.method_25294(gx, py, gx + 1, py + ph, 0x11FFFFFF);
        for (int gy = py + 20; gy < py + ph; gy += 20)
            ctx.method_25294(px, gy, px + mw, gy + 1, 0x11FFFFFF);

        // Fake zones
        drawPreviewZone(ctx, px + 15,  py + 15,  80, 55, workingTheme.zoneEmpty,   "Empty");
        drawPreviewZone(ctx, px + 110, py + 30,  90, 65, workingTheme.zoneLow,     "Low");
        drawPreviewZone(ctx, px + 40,  py + 90, 100, 55, workingTheme.zoneDefault, "OK");
        drawPreviewZone(ctx, px + 155, py + 110,  85, 50, workingTheme.zoneGood,   "Good");
        drawPreviewZoneWithBar(ctx, px + 250, py + 20,  90, 55, workingTheme.zoneMax, "Max");

        // Border style indicator
        String styleLabel = workingTheme.glowIntensity > 0
                ? "§b⬡ Glow active — border " + workingTheme.borderThickness + "px · glow " + (int)(workingTheme.glowIntensity/255f*100) + "%"
                : "§7▣ No glow — border " + workingTheme.borderThickness + "px";
        ctx.method_27535(this.field_22793, class_2561.method_43470(styleLabel),
                px, py + ph - 22, workingTheme.textDim);

        // Player marker
        ctx.method_25294(px + mw / 2 - 2, py + ph / 2 - 2, px + mw / 2 + 2, py + ph / 2 + 2, 0xFFFFFFFF);

        // Sidebar (right side of map preview)
        ctx.method_25294(px + mw, py, px + pw, py + ph, ThemeManager.withOpacity(workingTheme.panel));
        UIRenderer.drawBorderStyled(ctx, px + mw, py, sw, ph, workingTheme.border);

        // Sidebar header
        ctx.method_25294(px + mw, py, px + pw, py + 20, ThemeManager.withOpacity(workingTheme.header));
        ctx.method_27535(this.field_22793, class_2561.method_43470("§6★ Admin"),
                px + mw + 4, py + 6, workingTheme.accent);

        // Legend fake rows
        int[] zoneColours = {
                workingTheme.zoneEmpty, workingTheme.zoneLow,
                workingTheme.zoneDefault, workingTheme.zoneGood, workingTheme.zoneMax
        };
        String[] zoneNames = {"Empty", "Low", "OK", "Good", "Max"};
        for (int i = 0; i < zoneColours.length; i++) {
            int zy = py + 26 + i * 16;
            // Legend squares are drawn opaque, as in the editor swatches, so translucent zone
            // colours stay visible.
            ctx.method_25294(px + mw + 4, zy + 2, px + mw + 12, zy + 10, zoneColours[i] | 0xFF000000);
            ctx.method_27535(this.field_22793, class_2561.method_43470("§7" + zoneNames[i]),
                    px + mw + 16, zy + 2, workingTheme.text);
        }

        // Button preview
        ctx.method_25294(px + mw + 4, py + ph - 48, px + pw - 4, py + ph - 32, workingTheme.btnPrimary);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Scan Now"),
                px + mw + 8, py + ph - 44, workingTheme.accent);
        ctx.method_25294(px + mw + 4, py + ph - 28, px + pw - 4, py + ph - 12, workingTheme.btnDanger);
        ctx.method_27535(this.field_22793, class_2561.method_43470("Delete"),
                px + mw + 8, py + ph - 24, workingTheme.text);

        // Label
        ctx.method_27534(this.field_22793,
                class_2561.method_43470("§7← Live preview →"), px + mw / 2, py + ph - 10, workingTheme.textDim);
    }

    /**
     * Fills with the zone's own translucent colour and outlines it with the same colour made
     * opaque. The label goes through ThemeManager.fmt before drawing.
     */
    private void drawPreviewZone(class_332 ctx, int x, int y, int w, int h,
                                  int colour, String label) {
        ctx.method_25294(x, y, x + w, y + h, colour);
        UIRenderer.drawBorderStyled(ctx, x, y, w, h, colour | 0xFF000000);
        ctx.method_27535(this.field_22793,
                class_2561.method_43470(ThemeManager.fmt(label)), x + 3, y + 3, 0xFFFFFFFF);
    }

    private void drawPreviewZoneWithBar(class_332 ctx, int x, int y, int w, int h,
                                         int colour, String label) {
        // Draws the plain zone first, then overlays the bar on its bottom 6 px.
        drawPreviewZone(ctx, x, y, w, h, colour, label);
        // Segmented color bar at bottom
        int barY = y + h - 6;
        int segments = 5;
        // Five segments share the width minus 4 px, with a 1 px gap. For w = 90, segW is 17 and
        // the segments start at x + 2, x + 20, x + 38, and so on.
        int segW = (w - 4) / segments;
        for (int s = 0; s < segments; s++) {
            ctx.method_25294(x + 2 + s * (segW + 1), barY, x + 2 + s * (segW + 1) + segW, barY + 4,
                    colour | 0xFF000000);
        }
    }

    // ── Slot colour helpers ───────────────────────────────────────

    private int getSlotColour(int slot) {
        // Maps a slot index to its workingTheme field through SLOT_KEYS. An out-of-range index
        // throws on the array access.
        return switch (SLOT_KEYS[slot]) {
            case "bg"          -> workingTheme.bg;
            case "panel"       -> workingTheme.panel;
            case "header"      -> workingTheme.header;
            case "border"      -> workingTheme.border;
            case "accent"      -> workingTheme.accent;
            case "text"        -> workingTheme.text;
            case "textDim"     -> workingTheme.textDim;
            case "mapBg"       -> workingTheme.mapBg;
            case "zoneEmpty"   -> workingTheme.zoneEmpty;
            case "zoneLow"     -> workingTheme.zoneLow;
            case "zoneDefault" -> workingTheme.zoneDefault;
            case "zoneGood"    -> workingTheme.zoneGood;
            case "zoneMax"     -> workingTheme.zoneMax;
            case "rowA"        -> workingTheme.rowA;
            case "rowB"        -> workingTheme.rowB;
            case "btnPrimary"  -> workingTheme.btnPrimary;
            case "btnDanger"   -> workingTheme.btnDanger;
            case "btnSuccess"  -> workingTheme.btnSuccess;
            // A key not listed here yields this fixed fallback colour rather than failing.
            default            -> 0xFFFF00FF;
        };
    }

    private void setSlotColour(int slot, int colour) {
        // A key with no matching case assigns nothing, but the rename and apply below still run.
        switch (SLOT_KEYS[slot]) {
            case "bg"          -> workingTheme.bg          = colour;
            case "panel"       -> workingTheme.panel       = colour;
            case "header"      -> workingTheme.header      = colour;
            case "border"      -> workingTheme.border      = colour;
            case "accent"      -> workingTheme.accent      = colour;
            case "text"        -> workingTheme.text        = colour;
            case "textDim"     -> workingTheme.textDim     = colour;
            case "mapBg"       -> workingTheme.mapBg       = colour;
            case "zoneEmpty"   -> workingTheme.zoneEmpty   = colour;
            case "zoneLow"     -> workingTheme.zoneLow     = colour;
            case "zoneDefault" -> workingTheme.zoneDefault = colour;
            case "zoneGood"    -> workingTheme.zoneGood    = colour;
            case "zoneMax"     -> workingTheme.zoneMax     = colour;
            case "rowA"        -> workingTheme.rowA        = colour;
            case "rowB"        -> workingTheme.rowB        = colour;
            case "btnPrimary"  -> workingTheme.btnPrimary  = colour;
            case "btnDanger"   -> workingTheme.btnDanger   = colour;
            case "btnSuccess"  -> workingTheme.btnSuccess  = colour;
        }
        // Any direct slot edit renames the theme, so no preset swatch stays outlined as matching.
        workingTheme.name = "Custom";
        // Applied at once, so the whole UI and the preview show the new colour.
        ThemeManager.apply(workingTheme);
    }

    // ── Preset panel rendering ────────────────────────────────────

    private void reloadSavedPresets() {
        // Without a PW, the list is empty and the preset panel is not drawn at all.
        String pw = RoleManager.getPw();
        savedPresets = pw != null ? ThemePresetManager.load(pw) : new ArrayList<>();
    }

    /**
     * Draws the manager preset box just above the bottom button row. Every rectangle here has a
     * matching hit range in handlePresetPanelClick, so the two must change together.
     */
    private void drawPresetPanel(class_332 ctx, int mouseX, int mouseY) {
        String pw = RoleManager.getPw();
        if (pw == null) return;

        // The box is 86 px tall, starting 120 px above the panel bottom.
        int px = panelX + PAD, py = panelY + panelH - 120;
        int boxW = panelW - PAD * 2, ph = 86;

        // Background
        ctx.method_25294(px, py, px + boxW, py + ph, 0xFF1A1A2E);
        ctx.method_49601(px, py, boxW, ph, ThemeManager.accent());

        ctx.method_27535(this.field_22793,
                class_2561.method_43470("§b📁 Saved Presets §7— " + pw), px + 6, py + 5, ThemeManager.text());

        // Save name input
        ctx.method_25294(px + 6, py + 18, px + 200, py + 30, 0xFF222233);
        ctx.method_49601(px + 6, py + 18, 194, 12,
                editingPresetName ? ThemeManager.accent() : ThemeManager.border());
        // The placeholder shows only when the name is empty and the field is not focused;
        // otherwise the caret blinks at 500 ms.
        String nameDisplay = savePresetName.isEmpty() && !editingPresetName
                ? "§8Click to name preset..."
                : "§f" + savePresetName + (editingPresetName && System.currentTimeMillis()/500%2==0 ? "│" : "");
        ctx.method_27535(this.field_22793, class_2561.method_43470(nameDisplay),
                px + 8, py + 20, ThemeManager.text());

        // Save button
        ctx.method_25294(px + 204, py + 18, px + 260, py + 30, ThemeManager.btnSuccess());
        ctx.method_27535(this.field_22793, class_2561.method_43470("§aSave"),
                px + 208, py + 20, ThemeManager.text());

        // Saved presets list
        int ry = py + 36;
        if (savedPresets.isEmpty()) {
            ctx.method_27535(this.field_22793,
                    class_2561.method_43470("§7No saved presets yet."), px + 6, ry, ThemeManager.textDim());
        } else {
            // Rows are 14 px apart and stop once a row would reach the last 14 px of the box: rows
            // at offsets 36, 50 and 64 pass the check against 72, so at most 3 presets show.
            for (int i = 0; i < savedPresets.size() && ry < py + ph - 14; i++, ry += 14) {
                ThemePresetManager.SavedPreset sp = savedPresets.get(i);
                ctx.method_25294(px + 6, ry, px + boxW - 6, ry + 12, ThemeManager.rowA());
                // Colour swatch
                ctx.method_25294(px + 8, ry + 2, px + 20, ry + 10, sp.theme.accent);
                ctx.method_27535(this.field_22793,
                        class_2561.method_43470("§f" + sp.name), px + 24, ry + 2, ThemeManager.text());
                // Apply + delete buttons drawn as widget-style rectangles (clickable in click handler)
                ctx.method_25294(px + boxW - 80, ry + 1, px + boxW - 42, ry + 11, ThemeManager.btnPrimary());
                ctx.method_27535(this.field_22793, class_2561.method_43470("§bApply"),
                        px + boxW - 78, ry + 2, ThemeManager.text());
                ctx.method_25294(px + boxW - 38, ry + 1, px + boxW - 8, ry + 11, ThemeManager.btnDanger());
                ctx.method_27535(this.field_22793, class_2561.method_43470("§cDel"),
                        px + boxW - 36, ry + 2, ThemeManager.text());
            }
        }
    }

    /**
     * Returns true when the click hit something in the preset box, so method_25402 stops there;
     * false lets the superclass handle it.
     */
    private boolean handlePresetPanelClick(double mx, double my) {
        String pw = RoleManager.getPw();
        if (pw == null || !showPresetPanel) return false;

        int px = panelX + PAD, py = panelY + panelH - 120;
        int boxW = panelW - PAD * 2;

        // Name input focus
        if (mx >= px + 6 && mx <= px + 200 && my >= py + 18 && my <= py + 30) {
            editingPresetName = true;
            return true;
        }
        // Save button
        if (mx >= px + 204 && mx <= px + 260 && my >= py + 18 && my <= py + 30) {
            // A blank or whitespace-only name saves nothing, but the click is still consumed.
            String name = savePresetName.trim();
            if (!name.isEmpty()) {
                ThemePresetManager.savePreset(pw, name, workingTheme);
                savePresetName    = "";
                editingPresetName = false;
                // Reloads from ThemePresetManager, so the list shows the newly saved entry.
                reloadSavedPresets();
                statusMsg  = "§aPreset §f" + name + " §asaved!";
                statusTime = System.currentTimeMillis();
            }
            return true;
        }
        // Per-preset rows
        int ry = py + 36;
        // Same 3-row limit as the drawing loop, so hidden presets cannot be clicked.
        for (int i = 0; i < savedPresets.size() && ry < py + 86 - 14; i++, ry += 14) {
            ThemePresetManager.SavedPreset sp = savedPresets.get(i);
            // Skips rows whose 12 px band does not contain the cursor.
            if (my < ry || my > ry + 12) continue;
            // Apply button
            if (mx >= px + boxW - 80 && mx <= px + boxW - 42) {
                // Loads a copy of the saved theme, so later edits do not change the stored preset.
                workingTheme = sp.theme.copy();
                ThemeManager.apply(workingTheme);
                rebuildButtons();
                return true;
            }
            // Delete button
            if (mx >= px + boxW - 38 && mx <= px + boxW - 8) {
                // Deletion goes by preset name, then the list is reloaded.
                ThemePresetManager.deletePreset(pw, sp.name);
                reloadSavedPresets();
                return true;
            }
        }
        // Any click that reaches here, even outside the box, drops name focus and passes on to the
        // superclass.
        editingPresetName = false;
        return false;
    }

    // ── Hex input ─────────────────────────────────────────────────

    private void applyHex() {
        // Does nothing when no slot is being edited or nothing has been typed.
        if (editingSlot < 0 || hexInput.isEmpty()) return;
        try {
            // Strips everything but hex digits, e.g. "#12ab34" becomes "12ab34".
            String hex = hexInput.replaceAll("[^0-9A-Fa-f]", "");
            // Six digits are taken as RGB and made opaque, e.g. "12AB34" becomes "FF12AB34".
            if (hex.length() == 6) hex = "FF" + hex;
            // Any other length clears the field but keeps the slot open for another try.
            if (hex.length() != 8) { hexInput = ""; return; }
            // Parsed as a long because values from 80000000 upward do not fit Integer.parseInt.
            // The cast keeps the low 32 bits, so "FF12AB34" becomes the int with those exact bits.
            int colour = (int) Long.parseLong(hex, 16);
            setSlotColour(editingSlot, colour);
            // Ends the edit; the rebuild removes the row's Apply and ✕ buttons.
            editingSlot = -1;
            hexInput    = "";
            rebuildButtons();
        } catch (NumberFormatException ignored) {
            hexInput = "";
        }
    }

    // ── Input handling ────────────────────────────────────────────

    private boolean showBgEditor = false;

    /**
     * Drag flags are set when button 0 is pressed on a bar, read by method_25403 while it moves,
     * and cleared on release, so a drag keeps tracking even when the cursor leaves the bar.
     */
    private boolean draggingOpacity   = false;
    private boolean draggingThickness = false;
    private boolean draggingGlow      = false;

    /**
     * Slider hit tests come first, then the preset panel, then the superclass, so a press on a bar
     * never reaches a widget beneath it.
     */
    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Slider click detection when BG editor is open
        if (btn == 0 && showBgEditor) {
            int bgSectionY = panelY + 124;
            int barX  = panelX + PAD + 4 + 140;
            int barW  = 200;
            // The bars are 10 px tall at offsets 0, 20 and 40 from bgSectionY. A press at barX +
            // 100 sets its slider to ratio 0.5 straight away.
            if (mx >= barX && mx <= barX + barW) {
                if (my >= bgSectionY && my <= bgSectionY + 10) {
                    draggingOpacity = true;
                    updateSlider((int)mx, barX, barW, 0);
                    return true;
                }
                if (my >= bgSectionY + 20 && my <= bgSectionY + 30) {
                    draggingThickness = true;
                    updateSlider((int)mx, barX, barW, 1);
                    return true;
                }
                if (my >= bgSectionY + 40 && my <= bgSectionY + 50) {
                    draggingGlow = true;
                    updateSlider((int)mx, barX, barW, 2);
                    return true;
                }
            }
        }
        // Only consulted while the panel is open; false falls through to the superclass.
        if (showPresetPanel && handlePresetPanelClick(mx, my)) return true;
        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25403(double mx, double my, int btn, double dx, double dy) {
        // Drags are honoured only while the slider section is open.
        if (btn == 0 && showBgEditor) {
            // Same bar geometry as drawn and clicked
            int barX = panelX + PAD + 4 + 140;
            final int barW = 200;
            if (draggingOpacity)   { updateSlider((int)mx, barX, barW, 0); return true; }
            if (draggingThickness) { updateSlider((int)mx, barX, barW, 1); return true; }
            if (draggingGlow)      { updateSlider((int)mx, barX, barW, 2); return true; }
        }
        return super.method_25403(mx, my, btn, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int btn) {
        // Releasing button 0 ends every drag, whichever bar started it.
        if (btn == 0) {
            draggingOpacity = false;
            draggingThickness = false;
            draggingGlow = false;
        }
        return super.method_25406(mx, my, btn);
    }

    private void updateSlider(int mx, int barX, int barW, int sliderIndex) {
        // The ratio is clamped to 0–1, so dragging past either end pins the value. At mx = barX +
        // 150 with barW 200, the ratio is 0.75, giving 191 for opacity or glow.
        float ratio = Math.max(0f, Math.min(1f, (float)(mx - barX) / barW));
        switch (sliderIndex) {
            case 0 -> workingTheme.uiOpacity      = (int)(ratio * 255);
            // Scaling by 3.99 splits the bar into four near-equal bands: ratio below 0.2506 gives
            // 1, then 2 up to 0.5013, 3 up to 0.7519, and 4 above. The outer clamp keeps the value
            // within 1–4.
            case 1 -> workingTheme.borderThickness = Math.max(1, Math.min(4, 1 + (int)(ratio * 3.99f)));
            case 2 -> workingTheme.glowIntensity   = (int)(ratio * 255);
        }
        // Applied on every press and drag step, so the UI updates live while sliding.
        ThemeManager.apply(workingTheme);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape first leaves hex editing. Only a second press reverts the theme and closes.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // The first Escape only ends the hex edit and rebuilds.
            if (editingSlot >= 0) { editingSlot = -1; hexInput = ""; rebuildButtons(); return true; }
            ThemeManager.apply(openingTheme);
            method_25419();
            return true;
        }
        // Enter saves the preset name when that field has focus; otherwise it commits the hex
        // edit.
        if (key == GLFW.GLFW_KEY_ENTER) {
            if (editingPresetName) {
                String pw = RoleManager.getPw();
                String name = savePresetName.trim();
                // With no PW or a blank name, Enter is swallowed without saving.
                if (pw != null && !name.isEmpty()) {
                    ThemePresetManager.savePreset(pw, name, workingTheme);
                    savePresetName = ""; editingPresetName = false;
                    reloadSavedPresets();
                    statusMsg = "§aPreset §f" + name + " §asaved!"; statusTime = System.currentTimeMillis();
                }
                return true;
            }
            if (editingSlot >= 0) { applyHex(); return true; }
        }
        // Backspace trims the name field first, if it has focus and text, then the hex field;
        // otherwise it falls through.
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (editingPresetName && !savePresetName.isEmpty()) {
                savePresetName = savePresetName.substring(0, savePresetName.length() - 1);
                return true;
            }
            if (editingSlot >= 0 && !hexInput.isEmpty()) {
                hexInput = hexInput.substring(0, hexInput.length() - 1);
                return true;
            }
        }
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char chr, int mods) {
        if (editingPresetName) {
            // Any character is accepted into the name up to 32 characters, beyond which input is
            // dropped but still consumed.
            if (savePresetName.length() < 32) savePresetName += chr;
            return true;
        }
        if (editingSlot >= 0 && hexInput.length() < 8) {
            String c = String.valueOf(chr).toUpperCase();
            // Lowercase hex is uppercased, so typing 'a' adds "A". Non-hex characters and a full
            // 8-digit field fall through to the superclass.
            if (c.matches("[0-9A-F]")) { hexInput += c; return true; }
        }
        return super.method_25400(chr, mods);
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Only switches back to parent via method_1507. It does not restore openingTheme itself, so
     * paths that discard previews re-apply it first.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
}
