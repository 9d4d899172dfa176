/*
 * Presents a client-side form with three modes, chosen by which of category and existingStyle are
 * null: create a theme category with its first style, add a style to an existing category, or edit
 * an existing style. The constructor prepares a working theme and the lock and PW lists.
 * method_25426 builds the text fields and buttons. The render method draws labels, chips and a
 * four-column colour grid, and the mouse handler repeats the same layout arithmetic to hit-test
 * chips and grid cells. A colour slot changes through the picker overlay, which takes all input
 * while open, or through inline hex typing committed with Enter, and saving runs the
 * ThemeCategoryManager calls off the client thread.
 */
package com.galrarel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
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
 * Full theme style editor — create or edit a theme category + style.
 *
 * Features per style:
 *  - Name the theme
 *  - Colour pickers for every theme slot (hex input)
 *  - Lock to specific restocker UUIDs (optional)
 */
@Environment(EnvType.CLIENT)
public class StyleEditorScreen extends class_437 {

    /**
     * Shown again by method_25419, which Cancel, Escape and each successful save reach.
     */
    private final class_437 parent;
    /**
     * When null, the category name and PW rows are added, and both rendering and hit-testing shift
     * everything below them down by 88 pixels.
     */
    private final ThemeCategoryManager.Category   category; // null = new category
    private final ThemeCategoryManager.Style       existingStyle; // null = new style

    // Fields
    private class_342 categoryNameField;
    /**
     * Its trimmed text becomes both the style name and the working theme's name on save; an empty
     * value blocks saving.
     */
    private class_342 styleNameField;
    /**
     * Created only when category is null; read by the "+ Add PW" button and cleared once the PW is
     * confirmed.
     */
    private class_342 pwAssignField;

    // Working theme being edited
    private ThemeManager.Theme workingTheme;

    // Colour slot being edited
    private int editingSlot = -1;
    /**
     * Hex digits typed for editingSlot, without '#'. It is prefilled with the slot's six RGB
     * digits when a cell is selected, and method_25400 caps it at 8 characters.
     */
    private String hexInput = "";
    /**
     * While non-null, key, char, click, drag and release events go to it instead of this screen,
     * and it is drawn last, over everything.
     */
    private ColourPickerOverlay picker; // open while a swatch's colour is picked

    // Lock
    private List<String> lockedTo    = new ArrayList<>();
    /**
     * Its trimmed text is appended to lockedTo by "+ Lock" unless it is empty or already present.
     */
    private class_342 lockUuidField;

    // Admin: assigned PWs
    private List<String> assignedPws = new ArrayList<>();
    private Map<String, Map<String, Object>> allPlayers = new LinkedHashMap<>();

    /**
     * Drawn near the panel bottom until 3000 ms after statusTime; it is set both on the client
     * thread and from background tasks.
     */
    private String statusMsg  = null;
    private long   statusTime = 0;
    /**
     * Computed in method_25426 and reused by render and the click handler, so init must run before
     * either.
     */
    private int panelX, panelY, panelW, panelH;
    private static final int PAD = 10;

    /**
     * Parallel to SLOT_LABELS: index i names both the theme field that getSlotColour and
     * setSlotColour use and the label of grid cell i. The 16 entries fill four rows of four.
     */
    private static final String[] SLOT_KEYS = {
        "bg", "panel", "header", "border", "accent",
        "text", "textDim", "mapBg",
        "zoneDefault", "zoneLow", "zoneEmpty",
        "rowA", "rowB",
        "btnPrimary", "btnDanger", "btnSuccess"
    };
    private static final String[] SLOT_LABELS = {
        "Background", "Panel", "Header", "Border", "Accent",
        "Text", "Dim Text", "Map BG",
        "Zone OK", "Zone Low", "Zone Empty",
        "Row A", "Row B",
        "Btn Primary", "Btn Danger", "Btn Success"
    };

    /**
     * Only the theme and lists are prepared here; widgets wait for method_25426 because their
     * positions depend on the screen size.
     */
    public StyleEditorScreen(class_437 parent,
                              ThemeCategoryManager.Category category,
                              ThemeCategoryManager.Style existingStyle) {
        super(class_2561.method_43470("Style Editor"));
        this.parent        = parent;
        this.category      = category;
        this.existingStyle = existingStyle;
        // Starts from copy() of the existing style's theme when there is one, otherwise of the
        // active theme, so a new style begins from the look currently in use.
        this.workingTheme  = existingStyle != null && existingStyle.theme != null
                ? existingStyle.theme.copy()
                : ThemeManager.getActive().copy();

        // Each list is copied into a new ArrayList, so adding or removing chips here leaves the
        // stored lists untouched until a save succeeds.
        if (existingStyle != null)
            this.lockedTo = new ArrayList<>(existingStyle.locked_to);
        if (category != null)
            this.assignedPws = new ArrayList<>(category.assigned_pws);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The panel is the screen size less a 40-pixel margin, capped at 700 by 540 and centred.
        // For example, a width of 854 gives panelW = min(814, 700) = 700 and panelX = (854 - 700)
        // / 2 = 77.
        panelW = Math.min(field_22789 - 40, 700);
        panelH = Math.min(field_22790 - 40, 540);
        panelX = (field_22789  - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        int fx = panelX + PAD;
        // Widgets start 48 below the panel top, 12 under the first label, which render draws at
        // 36.
        int fy = panelY + 48;

        // Category name (only for new categories)
        if (category == null) {
            categoryNameField = new class_342(field_22793, fx, fy, 300, 18,
                    class_2561.method_43470("Category Name"));
            categoryNameField.method_47404(class_2561.method_43470("§8e.g. Glass PW Themes"));
            categoryNameField.method_1880(50);
            method_37063(categoryNameField);
            fy += 56;

            // PWs to assign
            pwAssignField = new class_342(field_22793, fx, fy, 300, 18,
                    class_2561.method_43470("Assign to PW"));
            pwAssignField.method_47404(class_2561.method_43470("§8PW name to assign (add one at a time)"));
            pwAssignField.method_1880(50);
            method_37063(pwAssignField);

            method_37063(class_4185.method_46430(class_2561.method_43470("+ Add PW"), button -> {
                // Empty input and names already in assignedPws are rejected before any request is
                // made.
                String pw = pwAssignField.method_1882().trim();
                if (pw.isEmpty()) return;
                if (assignedPws.contains(pw)) { setStatus("§e" + pw + " §7is already added."); return; }
                // Verify PW exists by checking /pws
                setStatus("§7Checking §f" + pw + "§7...");
                // The lookup runs on a background pool so the HTTP call doesn't block the client.
                // It requests /pws under config.apiUrl with one trailing slash removed, so the
                // path is not doubled.
                CompletableFuture.runAsync(() -> {
                    try {
                        GalraRelConfig config = GalraRelClient.config;
                        HttpURLConnection conn = (HttpURLConnection)
                                new URL(config.apiUrl.replaceAll("/$", "") + "/pws")
                                .openConnection();
                        // Connecting and reading may each take up to 5 seconds; a timeout throws
                        // and ends in the catch as an error status.
                        conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                        if (conn.getResponseCode() == 200) {
                            String body = RoleManager.readStream(conn.getInputStream());
                            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                            // The body must be a JSON object keyed by PW name, and the typed name
                            // must match a key exactly, case included.
                            if (json.has(pw)) {
                                // The chip list and field are drawn on the client thread, so they
                                // change there.
                                class_310.method_1551().execute(() -> {
                                    assignedPws.add(pw);
                                    pwAssignField.method_1852("");
                                    setStatus("§a" + pw + " §aadded.");
                                });
                            } else {
                                // On rejection the field keeps its text so it can be corrected.
                                setStatus("§c§f" + pw + "§c is not a registered PW.");
                            }
                        } else {
                            setStatus("§cCouldn't reach API to validate PW.");
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        // Any failure, including a body that isn't a JSON object, shows the
                        // exception message.
                        setStatus("§cError: " + e.getMessage());
                    }
                });
            }).method_46434(fx + 304, fy, 70, 18).method_46431());

            fy += 32;
        }

        // Style name
        styleNameField = new class_342(field_22793, fx, fy, 300, 18,
                class_2561.method_43470("Style Name"));
        styleNameField.method_47404(class_2561.method_43470("§8e.g. Dark Mode"));
        styleNameField.method_1880(50);
        // In edit mode the field starts with the stored style name.
        if (existingStyle != null) styleNameField.method_1852(existingStyle.name);
        method_37063(styleNameField);
        fy += 34;

        // Lock to UUID
        lockUuidField = new class_342(field_22793, fx, fy, 240, 18,
                class_2561.method_43470("Lock to UUID"));
        lockUuidField.method_47404(class_2561.method_43470("§8Restocker UUID to lock to (optional)"));
        // Capped at 36 characters, the length of a hyphenated UUID string.
        lockUuidField.method_1880(36);
        method_37063(lockUuidField);

        method_37063(class_4185.method_46430(class_2561.method_43470("+ Lock"), button -> {
            String uuid = lockUuidField.method_1882().trim();
            // No format check is made, so any non-empty text not already locked is accepted.
            if (!uuid.isEmpty() && !lockedTo.contains(uuid)) {
                lockedTo.add(uuid);
                lockUuidField.method_1852("");
            }
        }).method_46434(fx + 244, fy, 60, 18).method_46431());

        // Save / Cancel
        method_37063(class_4185.method_46430(class_2561.method_43470("§aSave"), button -> save())
                .method_46434(panelX + panelW - PAD - 90, panelY + panelH - PAD - 22, 90, 22).method_46431());
        // Cancel drops the working theme and lock changes and returns to the parent without
        // saving; it sits 96 pixels left of Save.
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(panelX + panelW - PAD - 186, panelY + panelH - PAD - 22, 90, 22).method_46431());

        if (RoleManager.isAdmin()) {
            CompletableFuture.runAsync(() -> {});
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Dims the whole screen with translucent black, then draws the panel and a 30-pixel
        // header. These use ThemeManager's colours, not workingTheme's, so edits don't restyle the
        // editor itself.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, ThemeManager.bg());
        ctx.method_49601(panelX, panelY, panelW, panelH, ThemeManager.border());
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + 30, ThemeManager.header());
        ctx.method_49601(panelX, panelY, panelW, 30, ThemeManager.border());

        // No category means a new category; a category without a style means adding a style; both
        // means editing.
        String title = category == null ? "§b+ New Theme Category"
                : (existingStyle == null ? "§b+ Add Style to §f" + category.name
                        : "§b✏ Edit Style: §f" + existingStyle.name);
        ctx.method_27534(field_22793, class_2561.method_43470(title),
                panelX + panelW / 2, panelY + 10, ThemeManager.text());

        // fy steps down the panel by the same amounts that method_25402 adds up as constants, so
        // changing a step here needs the same change there.
        int fy = panelY + 36;

        // Category name label
        if (category == null) {
            ctx.method_27535(field_22793, class_2561.method_43470("§7Category Name:"),
                    panelX + PAD, fy, ThemeManager.textDim());
            // 12 for the label plus 22 for the field row.
            fy += 12 + 22; // field

            // Assigned PWs label
            ctx.method_27535(field_22793, class_2561.method_43470("§7Assign to PWs:"),
                    panelX + PAD, fy, ThemeManager.textDim());
            fy += 12;

            // Fields (drawn by widgets), draw assigned PW chips
            int px = panelX + PAD + 310;
            for (String pw : assignedPws) {
                int chipW = field_22793.method_1727(pw) + 14;
                ctx.method_25294(px, fy, px+chipW, fy+16, ThemeManager.btnPrimary());
                ctx.method_27535(field_22793, class_2561.method_43470("§f" + pw + " §8✕"),
                        px+3, fy+4, ThemeManager.text());
                px += chipW + 4;
            }
            fy += 42; // pw assign field row
        }

        // Style name label
        ctx.method_27535(field_22793, class_2561.method_43470("§7Style Name:"),
                panelX + PAD, fy, ThemeManager.textDim());
        fy += 34; // field + spacing

        // Locked to
        ctx.method_27535(field_22793, class_2561.method_43470("§7Lock to specific restockers (optional):"),
                panelX + PAD, fy, ThemeManager.textDim());
        int lx = panelX + PAD + 310;
        for (String uuid : lockedTo) {
            // Only the first 8 characters are shown, plus "…". For example, "123e4567-e89b-…"
            // shows as "123e4567…", while a shorter entry keeps its full text and still gets the
            // ellipsis.
            String label = (uuid.length() > 8 ? uuid.substring(0, 8) : uuid) + "…";
            int lw = field_22793.method_1727(label) + 14;
            ctx.method_25294(lx, fy, lx+lw, fy+16, 0xFF334433);
            ctx.method_27535(field_22793, class_2561.method_43470("§a" + label + " §8✕"),
                    lx+3, fy+4, ThemeManager.text());
            lx += lw + 4;
        }
        fy += 32;

        // Colour grid
        ctx.method_27535(field_22793, class_2561.method_43470("§7Theme Colours:"),
                panelX + PAD, fy, ThemeManager.textDim());
        fy += 14;

        int cols    = 4;
        // With panelW 700, cellW = (700 - 20) / 4 = 170, and slot i sits at column i % 4, row i /
        // 4. For example, slot 5 ("text") lands at column 1, row 1, which is 22 pixels below the
        // first row.
        int cellW   = (panelW - PAD * 2) / cols;
        int cellH   = 20;

        for (int i = 0; i < SLOT_KEYS.length; i++) {
            int col = i % cols;
            int row = i / cols;
            int cx  = panelX + PAD + col * cellW;
            int cy  = fy + row * (cellH + 2);

            int colour = getSlotColour(i);
            boolean editing = editingSlot == i;

            ctx.method_25294(cx, cy, cx + cellW - 2, cy + cellH,
                    editing ? 0xFF2A2A3A : ThemeManager.rowA());
            // Swatch
            ctx.method_25294(cx + 2, cy + 3, cx + 14, cy + cellH - 3, 0xFF000000 | colour);
            ctx.method_49601(cx + 2, cy + 3, 12, cellH - 6, 0xFF555555);
            // Label
            ctx.method_27535(field_22793,
                    class_2561.method_43470("§f" + SLOT_LABELS[i]), cx + 18, cy + 6, ThemeManager.text());
            // Hex value when editing
            if (editing) {
                // The bar cursor blinks by showing only during even 500 ms intervals of the clock.
                String display = "#" + hexInput
                        + (((System.currentTimeMillis() / 500) % 2 == 0) ? "│" : "");
                ctx.method_25294(cx + cellW - 62, cy + 2, cx + cellW - 4, cy + cellH - 2, 0xFF333355);
                ctx.method_49601(cx + cellW - 62, cy + 2, 58, cellH - 4, ThemeManager.accent());
                ctx.method_27535(field_22793, class_2561.method_43470("§f" + display),
                        cx + cellW - 58, cy + 6, ThemeManager.text());
            } else {
                // Cells not being edited show only the RGB part as six hex digits, dropping alpha.
                ctx.method_27535(field_22793,
                        class_2561.method_43470("§8" + String.format("#%06X", colour & 0xFFFFFF)),
                        cx + cellW - 52, cy + 6, ThemeManager.textDim());
            }
        }

        // Status
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000) {
            // Later frames just skip the message after 3 seconds; statusMsg itself is not cleared.
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg),
                    panelX + panelW / 2, panelY + panelH - 40, ThemeManager.text());
        }

        // Widgets are drawn after the panel so they sit on top of it, and the picker after the
        // widgets so it covers them.
        super.method_25394(ctx, mouseX, mouseY, delta);
        if (picker != null) picker.render(ctx, mouseX, mouseY, field_22793);
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // An open picker takes every click, even one outside it, so nothing beneath reacts.
        if (picker != null) { picker.mouseClicked(mx, my, btn); return true; }
        // Widgets get the first chance; only left clicks they don't use go on to the chips and the
        // grid.
        if (super.method_25402(mx, my, btn)) return true;
        if (btn != 0) return false;

        // Remove assigned PW
        if (category == null) {
            // 36 + 34 + 12 reproduces the y of render's chip row.
            int chipY = panelY + 36 + 34 + 12;
            int px = panelX + PAD + 310;
            // Loops over a copy and returns right after removing, so the list is changed only once
            // per click.
            for (String pw : new ArrayList<>(assignedPws)) {
                // The hit width is text plus 18, the chip's 14 plus its 4-pixel gap, matching
                // render's step. As a result, a click in the gap removes the chip to its left.
                int chipW = field_22793.method_1727(pw) + 18;
                if (mx >= px && mx <= px+chipW && my >= chipY && my <= chipY+16) {
                    assignedPws.remove(pw); return true;
                }
                px += chipW;
            }
        }

        // Remove locked UUID
        int lyBase = panelY + 36 + (category==null ? 88 : 0) + 34;
        int lx = panelX + PAD + 310;
        for (String uuid : new ArrayList<>(lockedTo)) {
            String label = (uuid.length() > 8 ? uuid.substring(0,8) : uuid)+"…";
            int lw = field_22793.method_1727(label)+18;
            if (mx>=lx && mx<=lx+lw && my>=lyBase && my<=lyBase+16) {
                lockedTo.remove(uuid); return true;
            }
            lx += lw;
        }

        // Colour grid clicks
        int fyBase = panelY + 36 + (category==null ? 88 : 0) + 34 + 32 + 14;
        int cols  = 4;
        int cellW = (panelW - PAD*2) / cols;
        int cellH = 20;
        for (int i = 0; i < SLOT_KEYS.length; i++) {
            int col = i%cols; int row = i/cols;
            int cx  = panelX + PAD + col*cellW;
            int cy  = fyBase + row*(cellH+2);
            if (mx>=cx && mx<=cx+cellW-2 && my>=cy && my<=cy+cellH) {
                // A click on the swatch opens the colour picker for that slot.
                if (mx <= cx + 14) {
                    final int slot = i;
                    picker = new ColourPickerOverlay(getSlotColour(i), field_22789, field_22790, new ColourPickerOverlay.Callback() {
                        @Override public void onApply(int argb) { setSlotColour(slot, argb); picker = null; }
                        @Override public void onCancel() { picker = null; }
                    });
                    return true;
                }
                // Clicking the cell already being edited stops editing; clicking another cell
                // moves editing there. Either way hexInput is reset to the slot's current six RGB
                // digits, so typing appends to them until Backspace removes them.
                editingSlot = editingSlot==i ? -1 : i;
                hexInput = String.format("%06X", getSlotColour(i) & 0xFFFFFF);
                return true;
            }
        }

        return false;
    }

    /**
     * Maps a grid index to a workingTheme field through SLOT_KEYS; a key with no case returns
     * opaque magenta.
     */
    private int getSlotColour(int slot) {
        return switch (SLOT_KEYS[slot]) {
            case "bg"           -> workingTheme.bg;
            case "panel"        -> workingTheme.panel;
            case "header"       -> workingTheme.header;
            case "border"       -> workingTheme.border;
            case "accent"       -> workingTheme.accent;
            case "text"         -> workingTheme.text;
            case "textDim"      -> workingTheme.textDim;
            case "mapBg"        -> workingTheme.mapBg;
            case "zoneDefault"  -> workingTheme.zoneDefault;
            case "zoneLow"      -> workingTheme.zoneLow;
            case "zoneEmpty"    -> workingTheme.zoneEmpty;
            case "rowA"         -> workingTheme.rowA;
            case "rowB"         -> workingTheme.rowB;
            case "btnPrimary"   -> workingTheme.btnPrimary;
            case "btnDanger"    -> workingTheme.btnDanger;
            case "btnSuccess"   -> workingTheme.btnSuccess;
            default             -> 0xFFFF00FF;
        };
    }

    /**
     * Writes the field matching SLOT_KEYS[slot], then renames the theme "Custom", which save later
     * replaces with the style name. A key with no case writes nothing but still renames.
     */
    private void setSlotColour(int slot, int colour) {
        switch (SLOT_KEYS[slot]) {
            case "bg"          -> workingTheme.bg         = colour;
            case "panel"       -> workingTheme.panel      = colour;
            case "header"      -> workingTheme.header     = colour;
            case "border"      -> workingTheme.border     = colour;
            case "accent"      -> workingTheme.accent     = colour;
            case "text"        -> workingTheme.text       = colour;
            case "textDim"     -> workingTheme.textDim    = colour;
            case "mapBg"       -> workingTheme.mapBg      = colour;
            case "zoneDefault" -> workingTheme.zoneDefault= colour;
            case "zoneLow"     -> workingTheme.zoneLow    = colour;
            case "zoneEmpty"   -> workingTheme.zoneEmpty  = colour;
            case "rowA"        -> workingTheme.rowA       = colour;
            case "rowB"        -> workingTheme.rowB       = colour;
            case "btnPrimary"  -> workingTheme.btnPrimary = colour;
            case "btnDanger"   -> workingTheme.btnDanger  = colour;
            case "btnSuccess"  -> workingTheme.btnSuccess = colour;
        }
        workingTheme.name = "Custom"; // rename when edited
    }

    /**
     * Commits hexInput to editingSlot. Non-hex characters are dropped; six digits get an FF alpha
     * prefix and eight are taken as ARGB. Any other length clears the input but keeps the slot
     * selected. For example, "1E90FF" becomes "FF1E90FF".
     */
    private void applyHex() {
        if (editingSlot < 0 || hexInput.isEmpty()) return;
        try {
            String hex = hexInput.replaceAll("[^0-9A-Fa-f]", "");
            if (hex.length() == 6) hex = "FF" + hex; // add alpha
            if (hex.length() != 8) { hexInput = ""; return; }
            // Parsing as a long avoids the NumberFormatException Integer.parseInt gives above
            // 7FFFFFFF. The cast keeps the low 32 bits, so "FF1E90FF" becomes a negative int with
            // those exact bits.
            int colour = (int) Long.parseLong(hex, 16);
            setSlotColour(editingSlot, colour);
            editingSlot = -1;
            hexInput = "";
        } catch (NumberFormatException ignored) {
            hexInput = "";
        }
    }

    /**
     * Checks the names before any request, then picks one of three flows by mode. Each flow's
     * request runs off the client thread, and the screen closes only on success.
     */
    private void save() {
        String styleName = styleNameField.method_1882().trim();
        if (styleName.isEmpty()) { setStatus("§cEnter a style name."); return; }
        // Set before branching so every flow saves the theme under the style name rather than
        // "Custom".
        workingTheme.name = styleName;

        if (category == null) {
            // New category
            String catName = categoryNameField.method_1882().trim();
            if (catName.isEmpty()) { setStatus("§cEnter a category name."); return; }
            setStatus("§7Creating...");
            // The category is created with the assignedPws collected as chips; on failure nothing
            // else is attempted and the screen stays open.
            CompletableFuture.runAsync(() -> {
                boolean ok = ThemeCategoryManager.createCategory(catName, assignedPws, GalraRelClient.config);
                if (!ok) { setStatus("§cFailed to create category."); return; }
                // Add the style
                // Need the new category ID — fetch all and find by name
                ThemeCategoryManager.fetchAll(GalraRelClient.config).thenAccept(cats -> {
                    // If several categories share catName, the first in the map's iteration order
                    // is used; if none match, the result is null.
                    String newCid = cats.entrySet().stream()
                            .filter(e -> e.getValue().name.equals(catName))
                            .map(Map.Entry::getKey).findFirst().orElse(null);
                    // The style is added only when a category with that name was found; else, or
                    // when the add fails, the screen stays open with the failure.
                    boolean added = newCid != null && !styleName.isEmpty()
                            && ThemeCategoryManager.addStyle(newCid, styleName, workingTheme,
                                    lockedTo, GalraRelClient.config);
                    if (!added) { setStatus("§cCategory created, but failed to add style."); return; }
                    setStatus("§aCategory created!");
                    // The close goes through the client's execute so the screen switch happens on
                    // the client thread.
                    class_310.method_1551().execute(this::method_25419);
                });
            });
        } else if (existingStyle == null) {
            // Add new style to existing category
            setStatus("§7Saving...");
            CompletableFuture.runAsync(() -> {
                boolean ok = ThemeCategoryManager.addStyle(category.id, styleName,
                        workingTheme, lockedTo, GalraRelClient.config);
                // The status is set either way; on failure the screen stays open with its edits
                // intact.
                setStatus(ok ? "§aStyle added!" : "§cFailed to add style.");
                if (ok) class_310.method_1551().execute(this::method_25419);
            });
        } else {
            // Update existing style
            setStatus("§7Saving...");
            CompletableFuture.runAsync(() -> {
                // Targets the style by category and style ids, so the name may differ from
                // existingStyle.name.
                boolean ok = ThemeCategoryManager.updateStyle(category.id, existingStyle.id,
                        styleName, workingTheme, lockedTo, GalraRelClient.config);
                setStatus(ok ? "§aStyle updated!" : "§cFailed to update.");
                if (ok) class_310.method_1551().execute(this::method_25419);
            });
        }
    }

    /**
     * Stamps the time so render can expire the message after 3 seconds; a new message replaces the
     * old one and restarts the timer.
     */
    private void setStatus(String msg) { statusMsg = msg; statusTime = System.currentTimeMillis(); }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // The picker's result is returned directly, so Escape and Enter reach it rather than
        // closing this screen.
        if (picker != null) return picker.keyPressed(key, scan, mods);
        // Enter commits only while a cell is being hex-edited; otherwise it falls through to the
        // base handling.
        if (key == GLFW.GLFW_KEY_ENTER && editingSlot >= 0) { applyHex(); return true; }
        // With an empty hexInput, Backspace falls through to the base handling instead.
        if (key == GLFW.GLFW_KEY_BACKSPACE && editingSlot >= 0 && !hexInput.isEmpty()) {
            hexInput = hexInput.substring(0, hexInput.length()-1);
            return true;
        }
        // Escape returns to the parent screen.
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        // Any other key goes to the base handling.
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char chr, int mods) {
        if (picker != null) return picker.charTyped(chr, mods);
        // While a cell is being hex-edited, hex digits are upper-cased and appended up to 8
        // characters. Returning true keeps them from also reaching a focused text field.
        if (editingSlot >= 0 && hexInput.length() < 8) {
            String c = String.valueOf(chr).toUpperCase();
            if (c.matches("[0-9A-F]")) { hexInput += c; return true; }
        }
        return super.method_25400(chr, mods);
    }

    @Override
    public boolean method_25403(double mx, double my, int btn, double dx, double dy) {
        // Drag and release go to the picker while it is open, so dragging inside it doesn't reach
        // the widgets below.
        return picker != null ? picker.mouseDragged(mx, my, btn, dx, dy) : super.method_25403(mx, my, btn, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int btn) {
        return picker != null ? picker.mouseReleased(mx, my, btn) : super.method_25406(mx, my, btn);
    }

    /**
     * Returns by making parent the current screen; any unsaved edits are dropped.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
