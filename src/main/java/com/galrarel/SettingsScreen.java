/*
 * Client-side settings screen that edits the shared GalraRelClient.config across two tabs: general
 * values, and a list of PW entries. Setup computes a centered panel and a list area, adds the
 * fixed tab and bottom buttons, then calls rebuildFields. rebuildFields removes every per-tab
 * widget it built before and creates the ones for the current tab and form state. Rendering and
 * mouse handling each recompute the same row geometry from the list area and the form flag, so the
 * drawn Edit and Enable buttons line up with their click areas. General values reach the config
 * only through save(), while PW edits, additions and toggles change and save the config straight
 * away.
 */
package com.galrarel;

import java.util.List;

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
 * Settings UI — two tabs:
 *   General  — API URL, tokens, cooldown, default threshold
 *   PWs      — list, select to edit, add, enable/disable
 */
@Environment(EnvType.CLIENT)
public class SettingsScreen extends class_437 {

    /**
     * The active tab decides which widgets rebuildFields creates, which tab button gets the accent
     * highlight, which draw method runs and whether list clicks are handled.
     */
    @Environment(EnvType.CLIENT) private enum Tab { GENERAL, PWS }

    /**
     * Opaque ARGB colour used for the white-prefixed label line in drawLabel, while the hint line
     * below it takes its colour from the theme.
     */
    private static final int COL_LABEL  = 0xFFAAAACC;

    /**
     * Panel and list rectangles are set only in the setup override, so every layout offset
     * elsewhere is relative to them and follows any change in screen size.
     */
    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;

    private static final int PAD = 8;
    private static final int ROW_H = 22;

    // ── Tab state ─────────────────────────────────────────────────────────────
    private Tab currentTab = Tab.GENERAL;

    // ── General tab fields ────────────────────────────────────────────────────
    private class_342 thresholdField;
    private class_342 cooldownField;
    private class_342 githubField;
    private class_342 apiUrlField;
    private class_342 adminKeyField;

    // ── PW tab state ──────────────────────────────────────────────────────────
    private int selectedPwIndex = -1;    // -1 = none selected / add mode
    private boolean showAddPwForm = false;
    private class_342 pwDisplayNameField;
    private class_342 pwOwnerField;
    private class_342 pwWebhookField;
    private class_4185 pwSaveBtn;
    private class_4185 pwCancelBtn;
    private class_4185 pwAddBtn;

    /**
     * setStatus sets the message and its timestamp together, and render shows the message only
     * during the 3000 ms after that time.
     */
    private String statusMsg = null;
    private long   statusTime = 0;

    private final class_437 parent;

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43470("GalraRel Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // On an 854x480 screen this gives panelW = min(814, 680) = 680 and panelH = min(440, 540)
        // = 440, so panelX = 87 and panelY = 20.
        panelW = Math.min(field_22789 - 40, 680);
        panelH = Math.min(field_22790 - 40, 540);
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        // The list area starts 58 px below the panel top, leaving room for the header and tab
        // buttons, and ends 52 px above the bottom. With panelH 440, listH is 330.
        listX = panelX + PAD;
        listY = panelY + 58;
        listW = panelW - PAD * 2;
        listH = panelH - 110;

        // Tab buttons
        method_37063(class_4185.method_46430(class_2561.method_43470("General"), b -> {
            currentTab = Tab.GENERAL;
            rebuildFields();
        }).method_46434(panelX + PAD, panelY + PAD, 80, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("PWs"), b -> {
            currentTab = Tab.PWS;
            rebuildFields();
        }).method_46434(panelX + PAD + 84, panelY + PAD, 60, 20).method_46431());

        // Bottom buttons (always present)
        method_37063(class_4185.method_46430(class_2561.method_43470("§aSave"), b -> save())
                .method_46434(panelX + panelW - 80 - PAD, panelY + panelH - 28, 80, 22).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> method_25419())
                .method_46434(panelX + panelW - 166, panelY + panelH - 28, 80, 22).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("⟳ Setup Wizard"),
                b -> class_310.method_1551().method_1507(new SetupWizardScreen()))
                .method_46434(panelX + PAD, panelY + panelH - 28, 120, 22).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("🎨 Theme"),
                b -> class_310.method_1551().method_1507(new ThemePickerScreen(this)))
                .method_46434(panelX + PAD + 124, panelY + panelH - 28, 90, 22).method_46431());

        // Must run after the panel and list coordinates above are set, because every tab widget is
        // placed from them.
        rebuildFields();
    }

    private void rebuildFields() {
        // Every stored widget is removed first, whatever tab was shown, so switching tabs or
        // reopening the form never leaves old widgets behind or doubles them.
        if (thresholdField      != null) method_37066(thresholdField);
        if (cooldownField       != null) method_37066(cooldownField);
        if (githubField         != null) method_37066(githubField);
        if (apiUrlField         != null) method_37066(apiUrlField);
        if (adminKeyField       != null) method_37066(adminKeyField);
        if (pwDisplayNameField  != null) method_37066(pwDisplayNameField);
        if (pwOwnerField        != null) method_37066(pwOwnerField);
        if (pwWebhookField      != null) method_37066(pwWebhookField);
        if (pwSaveBtn           != null) method_37066(pwSaveBtn);
        if (pwCancelBtn         != null) method_37066(pwCancelBtn);
        if (pwAddBtn            != null) method_37066(pwAddBtn);

        if (currentTab == Tab.GENERAL) {
            // Fields sit 210 px right of the panel edge, next to labels drawn by drawGeneralTab.
            // Both use the start listY + PAD and a 32 px gap, so changing one needs the same
            // change in the other to keep each label beside its field.
            int fx = panelX + 210;
            int fw = panelW - 220;
            int sy = listY + PAD;
            int gap = 32;

            thresholdField = field(fx, sy, 80, String.valueOf(GalraRelClient.config.defaultThreshold));
            method_37063(thresholdField); sy += gap;

            cooldownField = field(fx, sy, 80, String.valueOf(GalraRelClient.config.alertCooldownMinutes));
            method_37063(cooldownField); sy += gap;

            githubField = field(fx, sy, fw, GalraRelClient.config.githubToken);
            method_37063(githubField); sy += gap;

            apiUrlField = field(fx, sy, fw, nvl(GalraRelClient.config.apiUrl));
            method_37063(apiUrlField); sy += gap;

            adminKeyField = field(fx, sy, fw, nvl(GalraRelClient.config.adminApiKey));
            method_37063(adminKeyField);

        } else {
            // PW tab: if add/edit form active, show its fields at the bottom
            boolean formOpen = showAddPwForm || selectedPwIndex >= 0;
            if (formOpen) {
                // Form inputs go in the lower band of the list: names at listY + listH - 66 and
                // the webhook row 22 px lower. This sits inside the framed form area that
                // drawPwsTab starts at listY + listH - 96.
                int fy = listY + listH - 66;
                pwDisplayNameField = field(listX,       fy, 150, "");
                pwDisplayNameField.method_47404(class_2561.method_43470("§8Display name"));
                method_37063(pwDisplayNameField);

                pwOwnerField = field(listX + 154, fy, 150, "");
                pwOwnerField.method_47404(class_2561.method_43470("§8Owner (sign line 1)"));
                method_37063(pwOwnerField);

                pwWebhookField = field(listX, fy + 22, listW - 130, "");
                pwWebhookField.method_47404(class_2561.method_43470("§8Webhook URL"));
                method_37063(pwWebhookField);

                pwSaveBtn = class_4185.method_46430(class_2561.method_43470("§aSave"), b -> savePwEntry())
                        .method_46434(listX + listW - 126, fy + 22, 60, 20).method_46431();
                method_37063(pwSaveBtn);

                pwCancelBtn = class_4185.method_46430(class_2561.method_43470("§cCancel"), b -> cancelPwForm())
                        .method_46434(listX + listW - 62, fy + 22, 60, 20).method_46431();
                method_37063(pwCancelBtn);

                // Pre-fill if editing existing
                if (selectedPwIndex >= 0 && selectedPwIndex < GalraRelClient.config.pws.size()) {
                    GalraRelConfig.PwEntry e = GalraRelClient.config.pws.get(selectedPwIndex);
                    pwDisplayNameField.method_1852(nvl(e.displayName));
                    pwOwnerField.method_1852(nvl(e.ownerName));
                    pwWebhookField.method_1852(nvl(e.webhookUrl));
                }
            }

            // "+ Add PW" button
            pwAddBtn = class_4185.method_46430(class_2561.method_43470("+ Add PW"), b -> {
                        selectedPwIndex = -1;
                        showAddPwForm = true;
                        rebuildFields();
                    })
                    .method_46434(listX, listY + listH - (formOpen ? 90 : 28), 80, formOpen ? 18 : 22)
                    .method_46431();
            method_37063(pwAddBtn);
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // A translucent full-screen fill (alpha 0xAA) is drawn first, then the panel, header, tab
        // highlight and list, in back-to-front order.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, ThemeManager.bg());
        ctx.method_49601(panelX, panelY, panelW, panelH, ThemeManager.border());

        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + 34, ThemeManager.header());
        ctx.method_49601(panelX, panelY, panelW, 34, ThemeManager.border());
        ctx.method_27534(field_22793, class_2561.method_43470("§b⚙ GalraRel Settings"),
                panelX + panelW / 2, panelY + 6, ThemeManager.text());
        ctx.method_27534(field_22793, class_2561.method_43470("§7Ctrl+S to save"),
                panelX + panelW / 2, panelY + 20, ThemeManager.textDim());

        // Tab bar
        if (currentTab == Tab.GENERAL) {
            // The highlight rectangles match the tab buttons' bounds from setup: General spans 80
            // px, and PWs spans 60 px starting 84 px in.
            ctx.method_25294(panelX + PAD,          panelY + PAD, panelX + PAD + 80, panelY + PAD + 20, ThemeManager.accent());
        } else {
            ctx.method_25294(panelX + PAD + 84,     panelY + PAD, panelX + PAD + 144, panelY + PAD + 20, ThemeManager.accent());
        }

        ctx.method_25294(listX, listY, listX + listW, listY + listH, ThemeManager.panel());
        ctx.method_49601(listX, listY, listW, listH, ThemeManager.border());
        // One-pixel divider 36 px above the panel bottom, just over the bottom button row, which
        // starts 28 px above it.
        ctx.method_25294(listX, panelY + panelH - 36, listX + listW, panelY + panelH - 35, ThemeManager.border());

        if (currentTab == Tab.GENERAL) {
            drawGeneralTab(ctx);
        } else {
            drawPwsTab(ctx, mouseX, mouseY);
        }

        // An expired message is not cleared. It simply stops drawing once 3000 ms have passed
        // since setStatus.
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000) {
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg),
                    panelX + panelW / 2, panelY + panelH - 46, ThemeManager.text());
        }

        // The parent render is called last so that registered widgets are painted over the panels
        // and text drawn above.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    private void drawGeneralTab(class_332 ctx) {
        int sy = listY + PAD;
        int lx = listX + PAD;
        int gap = 32;

        drawLabel(ctx, lx, sy, "Default Threshold", "§7Alert when stock ≤ this value"); sy += gap;
        drawLabel(ctx, lx, sy, "Alert Cooldown (min)", "§70 = alert on every scan"); sy += gap;
        drawLabel(ctx, lx, sy, "GitHub Token", "§7For zone export/import"); sy += gap;
        drawLabel(ctx, lx, sy, "Role API URL", "§7For multi-user role system"); sy += gap;
        drawLabel(ctx, lx, sy, "Admin API Key", "§7Admins only — keep private"); sy += gap;
    }

    private void drawPwsTab(class_332 ctx, int mouseX, int mouseY) {
        List<GalraRelConfig.PwEntry> pws = GalraRelClient.config.pws;
        int rowH = 24;
        boolean formOpen = showAddPwForm || selectedPwIndex >= 0;
        // Rows may start at or above listBottom. With listH 330 and the form closed, listBottom is
        // listY + 298, and rows start at listY + 22 + 24k, so k runs 0..11 for 12 rows. With the
        // form open listBottom is listY + 234, which leaves 9 rows.
        int listBottom = formOpen ? (listY + listH - 96) : (listY + listH - 32);

        // Column headers
        ctx.method_25294(listX, listY, listX + listW, listY + 20, ThemeManager.header());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Display Name"), listX + 6,   listY + 6, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Owner (sign line 1)"), listX + 180, listY + 6, ThemeManager.textDim());
        ctx.method_27535(field_22793, class_2561.method_43470("§7Webhook"), listX + 380, listY + 6, ThemeManager.textDim());

        if (pws.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("§7No PWs configured. Click §f+ Add PW§7 to add one."),
                    panelX + panelW / 2, listY + 50, ThemeManager.textDim());
        }

        int y = listY + 22;
        for (int i = 0; i < pws.size(); i++) {
            if (y > listBottom) break;
            GalraRelConfig.PwEntry pw = pws.get(i);
            boolean sel  = (i == selectedPwIndex);
            boolean hov  = mouseX >= listX && mouseX <= listX + listW
                        && mouseY >= y && mouseY <= y + rowH;

            // Background priority is selected, then hovered, then alternating theme colours by
            // index parity.
            int bg = sel ? ThemeManager.accent() : (hov ? 0xFF2A2A3A : (i % 2 == 0 ? ThemeManager.rowA() : ThemeManager.rowB()));
            ctx.method_25294(listX, y, listX + listW, y + rowH, bg);

            // Enabled status dot
            ctx.method_25294(listX + 3, y + 6, listX + 9, y + 12,
                    pw.enabled ? ThemeManager.btnSuccess() : ThemeManager.btnDanger());

            // A blank display name falls back to the owner name, the same rule used in the status
            // messages of savePwEntry.
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + (pw.displayName.isBlank() ? pw.ownerName : pw.displayName)),
                    listX + 14, y + 6, ThemeManager.text());
            ctx.method_27535(field_22793, class_2561.method_43470("§7" + pw.ownerName), listX + 180, y + 6, ThemeManager.textDim());
            // Only the last 18 characters of a non-blank URL are shown. A 40-character URL, for
            // example, appears as ".../" followed by characters 22 to 39.
            String wh = pw.webhookUrl.isBlank() ? "§8none"
                       : "§7.../" + pw.webhookUrl.substring(Math.max(0, pw.webhookUrl.length() - 18));
            ctx.method_27535(field_22793, class_2561.method_43470(wh), listX + 380, y + 6, ThemeManager.textDim());

            // Edit button
            ctx.method_25294(listX + listW - 120, y + 2, listX + listW - 66, y + rowH - 2, ThemeManager.btnPrimary());
            ctx.method_27535(field_22793, class_2561.method_43470("§bEdit"), listX + listW - 116, y + 6, ThemeManager.text());

            // Enable/disable button
            ctx.method_25294(listX + listW - 62, y + 2, listX + listW - 4, y + rowH - 2, pw.enabled ? ThemeManager.btnDanger() : ThemeManager.btnSuccess());
            ctx.method_27535(field_22793, class_2561.method_43470(pw.enabled ? "§cDisable" : "§aEnable"),
                    listX + listW - 58, y + 6, ThemeManager.text());

            y += rowH;
        }

        // Divider above form
        if (formOpen) {
            int fy = listY + listH - 96;
            ctx.method_25294(listX, fy - 2, listX + listW, listY + listH, 0xFF1A1A2E);
            // Height listH - (fy - 2 - listY) works out to 98, so the outline runs from fy - 2
            // down to exactly the list bottom.
            ctx.method_49601(listX, fy - 2, listW, listH - (fy - 2 - listY), ThemeManager.accent());
            ctx.method_27535(field_22793,
                    class_2561.method_43470(selectedPwIndex >= 0 ? "§bEditing PW" : "§aNew PW"),
                    listX + 6, fy + 2, ThemeManager.text());
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // Let super handle buttons first
        if (super.method_25402(mx, my, btn)) return true;

        // Only button 0 on the PWs tab reaches the row hit test.
        if (btn != 0 || currentTab != Tab.PWS) return false;

        List<GalraRelConfig.PwEntry> pws = GalraRelClient.config.pws;
        boolean formOpen = showAddPwForm || selectedPwIndex >= 0;
        int listBottom = formOpen ? (listY + listH - 96) : (listY + listH - 32);
        int rowH = 24;
        int y = listY + 22;

        for (int i = 0; i < pws.size(); i++) {
            if (y > listBottom) break;
            // The test uses the same start, 24 px height and listBottom cutoff as drawPwsTab, so
            // each click maps to the row drawn at that spot.
            if (my >= y && my <= y + rowH) {
                // Edit button
                if (mx >= listX + listW - 120 && mx <= listX + listW - 66) {
                    // Choosing Edit clears the add flag and rebuilds, so the form opens pre-filled
                    // from entry i.
                    selectedPwIndex = i;
                    showAddPwForm = false;
                    rebuildFields();
                    return true;
                }
                // Enable/disable toggle
                if (mx >= listX + listW - 62 && mx <= listX + listW - 4) {
                    // The toggle flips the flag and saves the config at once, without going
                    // through save() or the form.
                    pws.get(i).enabled = !pws.get(i).enabled;
                    GalraRelClient.config.save();
                    return true;
                }
            }
            y += rowH;
        }
        return false;
    }

    private void savePwEntry() {
        String displayName = pwDisplayNameField.method_1882().trim();
        String ownerName   = pwOwnerField.method_1882().trim();
        String webhookUrl  = pwWebhookField.method_1882().trim();

        // Owner is the only required field. On failure the form stays open with its text, and
        // nothing is saved.
        if (ownerName.isEmpty()) {
            setStatus("§cOwner name is required.");
            return;
        }

        List<GalraRelConfig.PwEntry> pws = GalraRelClient.config.pws;

        // The bounds check guards against the list having changed since selection. An out-of-range
        // index falls through to adding a new entry.
        if (selectedPwIndex >= 0 && selectedPwIndex < pws.size()) {
            // Edit existing
            GalraRelConfig.PwEntry e = pws.get(selectedPwIndex);
            e.displayName = displayName;
            e.ownerName   = ownerName;
            e.webhookUrl  = webhookUrl;
            setStatus("§aUpdated PW: §f" + (displayName.isBlank() ? ownerName : displayName));
        } else {
            // Add new
            pws.add(new GalraRelConfig.PwEntry(displayName, ownerName, webhookUrl));
            setStatus("§aAdded PW: §f" + (displayName.isBlank() ? ownerName : displayName));
        }

        // The config is saved before the form closes. cancelPwForm then resets the mode and
        // rebuilds, which drops the typed text.
        GalraRelClient.config.save();
        cancelPwForm();
    }

    private void cancelPwForm() {
        selectedPwIndex = -1;
        showAddPwForm   = false;
        rebuildFields();
    }

    private void save() {
        if (currentTab == Tab.GENERAL) {
            GalraRelConfig config = GalraRelClient.config;
            // A value is changed only when it parses and is 0 or more. For example, "-3" or "abc"
            // leaves the old threshold as it is, with no error shown.
            try { int t = Integer.parseInt(thresholdField.method_1882().trim()); if (t >= 0) config.defaultThreshold = t; } catch (NumberFormatException ignored) {}
            try { int c = Integer.parseInt(cooldownField.method_1882().trim());  if (c >= 0) config.alertCooldownMinutes = c; } catch (NumberFormatException ignored) {}
            // Text values are stored trimmed and without checks, so an empty field stores an empty
            // string.
            config.githubToken = githubField.method_1882().trim();
            config.apiUrl      = apiUrlField.method_1882().trim();
            config.adminApiKey = adminKeyField.method_1882().trim();
            config.save();
            setStatus("§aSettings saved!");
        } else {
            // PWs save is per-entry; just save config
            GalraRelClient.config.save();
            setStatus("§aPWs saved!");
        }
    }

    private void drawLabel(class_332 ctx, int x, int y, String label, String hint) {
        ctx.method_27535(field_22793, class_2561.method_43470("§f" + label), x, y + 2, COL_LABEL);
        ctx.method_27535(field_22793, class_2561.method_43470(hint), x, y + 12, ThemeManager.textDim());
    }

    private class_342 field(int x, int y, int w, String value) {
        // Every field built here has height 18 and gets method_1880(512). A null starting value
        // becomes empty text, which is why callers may pass config strings directly.
        class_342 f = new class_342(this.field_22793, x, y, w, 18, class_2561.method_43473());
        f.method_1880(512);
        f.method_1852(value != null ? value : "");
        return f;
    }

    private void setStatus(String msg) { statusMsg = msg; statusTime = System.currentTimeMillis(); }
    /**
     * Turns a null config string into empty text for fields and pre-fill.
     */
    private String nvl(String s) { return s != null ? s : ""; }

    /**
     * Cancel and Escape both come here and return to the screen given to the constructor.
     */
    @Override public void method_25419() { class_310.method_1551().method_1507(parent); }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape is handled before the parent key handler, so it always goes through the same
        // close path as Cancel.
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        // Ctrl+S is the shortcut advertised in the header. It runs the same save as the Save
        // button for the current tab.
        if (key == GLFW.GLFW_KEY_S && (mods & GLFW.GLFW_MOD_CONTROL) != 0) { save(); return true; }
        return super.method_25404(key, scan, mods);
    }

    @Override public boolean method_25421() { return false; }
}
