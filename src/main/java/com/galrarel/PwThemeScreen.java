/*
 * Lets a user pick a colour preset, toggle an ED rendering style and set a per-PW theme lock, then
 * pushes the result to a remote API for the named PW. Opening the screen lays out the panel and
 * starts an async GET of the lock state. Rendering and mouse clicks each recompute the same grid
 * and row geometry from the panel fields, so the two must stay in step. Edits change only a
 * working copy of the active theme and local lock flags; nothing leaves the client until Apply.
 * Apply runs on a background thread: it pushes the theme, then the lock if its state is known, and
 * returns to the parent screen on success.
 */
package com.galrarel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
 * Per-PW theme screen.
 *
 * Layout:
 *  ┌─────────────────────────────────────────────────┐
 *  │  🎨 Theme for [pwName]                          │
 *  │  [colour preset grid — 4 cols]                  │
 *  │  [ED style toggle]                              │
 *  │  [Lock toggle]                                  │
 *  │                           [✕ Cancel] [✔ Apply]  │
 *  └─────────────────────────────────────────────────┘
 *
 * On Apply: pushes the theme, then POST /pw/{name}/theme-lock when the lock state is known.
 * Emits GET /pw/{name}/theme-lock on open to populate the lock checkbox.
 */
@Environment(EnvType.CLIENT)
public class PwThemeScreen extends class_437 {

    /**
     * Screen shown again when this one closes, whether by Cancel, Escape or a successful Apply.
     */
    private final class_437 parent;
    /**
     * PW name used in the title, the labels and, URL-encoded, in the theme-lock request path.
     */
    private final String pwName;

    // ── Layout ────────────────────────────────────────────────────────────────
    private int panelX, panelY, panelW, panelH;
    /**
     * Padding in pixels between the panel edge, swatches and rows; render and click code both use
     * it, so their geometry matches.
     */
    private static final int PAD = 12;

    // ── State ─────────────────────────────────────────────────────────────────
    private ThemeManager.Theme workingTheme;
    /**
     * Local lock flag shown by the checkbox; filled by the GET on open and flipped by clicks, and
     * sent only if lockKnown is true at Apply.
     */
    private boolean themeLocked = false;
    /**
     * Volatile because the background load writes it and the render thread reads it; it becomes
     * true once the request ends, whether it succeeded or not, and gates lock clicks.
     */
    private volatile boolean lockLoaded  = false;
    // Set when the server's lock state was read or the user ticked the lock; only then does Apply send it.
    private boolean lockKnown   = false;
    /**
     * Text drawn near the bottom of the panel for 3000 ms after setStatus stamps statusTime.
     */
    private String statusMsg = null;
    private long   statusTime = 0;
    /**
     * Index of the swatch under the mouse in the last frame, or -1 when none; render resets it at
     * the start of every frame.
     */
    private int    hoveredPreset = -1;

    public PwThemeScreen(class_437 parent, String pwName) {
        // The title handed to the superclass joins a fixed prefix with the PW name.
        super(class_2561.method_43470("Theme — " + pwName));
        this.parent   = parent;
        this.pwName   = pwName;
        // Start from the current active theme
        // Edit a copy so preset and ED-style changes leave the active theme untouched until Apply
        // pushes them.
        this.workingTheme = ThemeManager.getActive().copy();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The panel fits the screen with a 20-pixel margin on each side, capped at 780 by 560; a
        // 1000-wide screen gives panelW 780 and panelX (1000 - 780) / 2 = 110.
        panelW = Math.min(field_22789 - 40, 780);
        panelH = Math.min(field_22790 - 40, 560);
        panelX = (field_22789  - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;

        // Load lock state
        loadLockState();

        // Apply button
        method_37063(class_4185.method_46430(
            class_2561.method_43470("§a✔ Apply to " + pwName),
            b -> applyAndPush()
        ).method_46434(panelX + panelW - PAD - 180, panelY + panelH - PAD - 22, 180, 22).method_46431());

        // Cancel
        method_37063(class_4185.method_46430(
            class_2561.method_43470("✕ Cancel"),
            b -> method_25419()
        ).method_46434(panelX + panelW - PAD - 180 - 90 - 6, panelY + panelH - PAD - 22, 86, 22).method_46431());
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Dims everything behind the panel with a semi-transparent black fill before the panel
        // itself is drawn.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xBB000000);

        // Main panel
        UIRenderer.drawPanel(ctx, panelX, panelY, panelW, panelH);

        // Header bar
        ctx.method_25294(panelX, panelY, panelX + panelW, panelY + 36, ThemeManager.withOpacity(ThemeManager.header()));
        UIRenderer.drawBorderStyled(ctx, panelX, panelY, panelW, 36, ThemeManager.border());
        ctx.method_27534(field_22793, class_2561.method_43470("§b🎨 §fTheme for §b" + pwName),
            panelX + panelW / 2, panelY + 6, ThemeManager.text());
        ctx.method_27534(field_22793, class_2561.method_43470("§7Choose a colour preset, then configure ED style and lock settings"),
            panelX + panelW / 2, panelY + 20, ThemeManager.textDim());

        // Content starts 44 pixels down, below the 36-pixel header plus a gap; the click handler
        // repeats this offset.
        int contentTop = panelY + 44;
        // Space left for the grid above the toggles and buttons
        int contentH = panelH - 44 - 120;

        // ── Colour preset grid ────────────────────────────────────────────────
        ctx.method_27535(field_22793, class_2561.method_43470("§7Colour Preset:"), panelX + PAD, contentTop + 4, ThemeManager.textDim());
        ThemeManager.Preset[] presets = ThemeManager.Preset.values();
        int cols = 4;
        // Rows round up, so a partial last row still gets space; nine presets in four columns give
        // three rows.
        int rows = (int) Math.ceil((double) presets.length / cols);
        // Four swatches and five PAD gaps fill the panel width; with panelW 780 that is (780 - 60)
        // / 4 = 180 pixels each.
        int swatchW = (panelW - PAD * (cols + 1)) / cols;
        // Splits the space above the toggles among the rows, capped at 80; with panelH 560 and two
        // rows, (396 - 36) / 2 = 180, so the cap of 80 applies.
        int swatchH = Math.min(80, (contentH - PAD * (rows + 1)) / rows);
        int gridY = contentTop + 18;

        hoveredPreset = -1;
        for (int i = 0; i < presets.length; i++) {
            int col = i % cols, row = i / cols;
            int sx = panelX + PAD + col * (swatchW + PAD);
            int sy = gridY + row * (swatchH + PAD);
            // Bounds are inclusive on both sides, so a point on a swatch edge counts as hovering
            // it.
            boolean hovered = mouseX >= sx && mouseX <= sx + swatchW
                           && mouseY >= sy && mouseY <= sy + swatchH;
            // A preset counts as selected when its theme name equals the working theme's name, so
            // the active theme highlights its preset as soon as the screen opens.
            boolean selected = workingTheme.name.equals(presets[i].theme.name);
            if (hovered) hoveredPreset = i;

            // Background priority is selected first, then hovered, then the plain fill.
            ctx.method_25294(sx, sy, sx + swatchW, sy + swatchH, selected ? 0xFF1A2A1A : hovered ? 0xFF1A1A2E : 0xFF111118);

            // Admin-only presets keep an orange border whatever their selection or hover state; on
            // hover, OR-ing 0xFF000000 into the border colour forces it fully opaque.
            int swatchBorder = presets[i].adminOnly ? 0xFFFF6600
                : selected ? ThemeManager.accent()
                : hovered  ? ThemeManager.border() | 0xFF000000
                : ThemeManager.border();
            ctx.method_49601(sx, sy, swatchW, swatchH, swatchBorder);

            // Colour bar at top of swatch
            ctx.method_25294(sx + 1, sy + 1, sx + swatchW - 1, sy + 7, presets[i].theme.accent);

            // Mini zone colour dots in middle
            int[] zoneColours = {
                presets[i].theme.zoneEmpty,
                presets[i].theme.zoneLow,
                presets[i].theme.zoneDefault,
                presets[i].theme.zoneGood,
                presets[i].theme.zoneMax
            };
            // Five 8-pixel dots with 3-pixel gaps span 5 * 11 - 3 = 52 pixels, centred by starting
            // half that width left of the swatch midpoint.
            int dotSize = 8, dotGap = dotSize + 3;
            int dotsW = zoneColours.length * dotGap - 3;
            int dotsStartX = sx + (swatchW / 2) - dotsW / 2;
            for (int d = 0; d < zoneColours.length; d++) {
                // Full alpha is forced onto each zone colour, so every dot is opaque whatever
                // alpha the theme stores.
                ctx.method_25294(dotsStartX + d * dotGap, sy + 10,
                         dotsStartX + d * dotGap + dotSize, sy + 10 + dotSize,
                         zoneColours[d] | 0xFF000000);
            }

            // Name
            ctx.method_27534(field_22793,
                class_2561.method_43470((presets[i].adminOnly ? "§6" : selected ? "§a" : "§f") + presets[i].label),
                sx + swatchW / 2, sy + swatchH - 16, ThemeManager.text());

            // The tick in the top-right corner marks the selected swatch.
            if (selected)
                ctx.method_27535(field_22793, class_2561.method_43470("§a✔"), sx + swatchW - 10, sy + 2, 0xFF44FF44);
            // The star in the top-left corner marks admin-only presets.
            if (presets[i].adminOnly)
                ctx.method_27535(field_22793, class_2561.method_43470("§6★"), sx + 3, sy + 2, 0xFFFF8C00);
        }

        // ── ED Style toggle ───────────────────────────────────────────────────
        int edY = panelY + panelH - 110;
        // The ED row sits 110 pixels above the panel bottom and is 30 high; its border turns
        // orange while ED style is on.
        ctx.method_25294(panelX + PAD, edY, panelX + panelW - PAD, edY + 30, 0xFF111128);
        ctx.method_49601(panelX + PAD, edY, panelW - PAD * 2, 30,
            workingTheme.edStyle ? 0xFFFF6600 : ThemeManager.border());

        // Toggle checkbox
        int cbX = panelX + PAD + 8, cbY = edY + 7;
        // Fill, border and tick all follow workingTheme.edStyle, so a click only has to flip that
        // one flag.
        ctx.method_25294(cbX, cbY, cbX + 14, cbY + 14, workingTheme.edStyle ? 0xFFFF6600 : 0xFF222233);
        ctx.method_49601(cbX, cbY, 14, 14, workingTheme.edStyle ? 0xFFFFAA33 : ThemeManager.border());
        if (workingTheme.edStyle)
            ctx.method_27534(field_22793, class_2561.method_43470("§6✔"), cbX + 7, cbY + 3, 0xFFFF8C00);

        ctx.method_27535(field_22793,
            class_2561.method_43470("§6Elite Dangerous UI Style §8— §7angular corners, scanlines, layered borders"),
            cbX + 20, edY + 10, ThemeManager.text());
        if (workingTheme.edStyle)
            ctx.method_27535(field_22793, class_2561.method_43470("§8Active — all panels will use ED-style rendering"),
                panelX + PAD + 8, edY + 22, ThemeManager.textDim());

        // ── Lock toggle ───────────────────────────────────────────────────────
        int lockY = edY + 36;
        // The lock row starts 36 pixels below the ED row and is 26 high; the click handler tests
        // the same rectangle.
        ctx.method_25294(panelX + PAD, lockY, panelX + panelW - PAD, lockY + 26, 0xFF110011);
        int lockBorder = themeLocked ? 0xFFAA0000 : ThemeManager.border();
        ctx.method_49601(panelX + PAD, lockY, panelW - PAD * 2, 26, lockBorder);
        int lCbX = panelX + PAD + 8, lCbY = lockY + 6;
        ctx.method_25294(lCbX, lCbY, lCbX + 14, lCbY + 14, themeLocked ? 0xFFAA0000 : 0xFF222233);
        ctx.method_49601(lCbX, lCbY, 14, 14, themeLocked ? 0xFFFF4444 : ThemeManager.border());
        if (themeLocked) ctx.method_27534(field_22793, class_2561.method_43470("§c✔"), lCbX + 7, lCbY + 3, 0xFFFF4444);
        ctx.method_27535(field_22793,
            class_2561.method_43470("§c🔒 Lock Theme §8— §7hides all theme controls from managers & restockers in this PW"),
            lCbX + 20, lockY + 8, ThemeManager.text());
        // Hint priority is the locked text first, then a pending notice until the GET ends, then a
        // failure notice when the GET ended without yielding a state.
        if (themeLocked)
            ctx.method_27535(field_22793,
                class_2561.method_43470("§8Theme UI is hidden from all non-admin players in this PW"),
                panelX + PAD + 8, lockY + 18, ThemeManager.textDim());
        else if (!lockLoaded)
            ctx.method_27535(field_22793, class_2561.method_43470("§8Checking lock state..."),
                panelX + PAD + 8, lockY + 18, ThemeManager.textDim());
        else if (!lockKnown)
            ctx.method_27535(field_22793, class_2561.method_43470("§cCouldn't load lock state §8— Apply leaves the lock as it is"),
                panelX + PAD + 8, lockY + 18, ThemeManager.textDim());

        // Status message
        if (statusMsg != null && System.currentTimeMillis() - statusTime < 3000)
            ctx.method_27534(field_22793, class_2561.method_43470(statusMsg),
                panelX + panelW / 2, panelY + panelH - 32, ThemeManager.text());

        // Called after the panel is drawn, so anything it draws lands on top of the panel.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The superclass gets the click first, and if it reports the click handled, the hit tests
        // below are skipped; of the rest, only button 0 reaches them.
        if (super.method_25402(mx, my, button)) return true;
        if (button != 0) return false;

        // Colour preset clicks
        int contentTop = panelY + 44;
        int gridY = contentTop + 18;
        ThemeManager.Preset[] presets = ThemeManager.Preset.values();
        int cols = 4;
        int rows = (int) Math.ceil((double) presets.length / cols);
        int swatchW = (panelW - PAD * (cols + 1)) / cols;
        // Repeats the render geometry with contentH written inline; if one copy changes without
        // the other, clicks land on the wrong swatch.
        int swatchH = Math.min(80, (panelH - 44 - 120 - PAD * (rows + 1)) / rows);
        for (int i = 0; i < presets.length; i++) {
            int col = i % cols, row = i / cols;
            int sx = panelX + PAD + col * (swatchW + PAD);
            int sy = gridY + row * (swatchH + PAD);
            if (mx >= sx && mx <= sx + swatchW && my >= sy && my <= sy + swatchH) {
                // Retain edStyle state from before
                boolean prevEd = workingTheme.edStyle;
                // Replaces the working theme with a copy so later edits never touch the preset
                // itself, then puts back the earlier ED flag, which the copy would otherwise
                // overwrite with the preset's own.
                workingTheme = presets[i].theme.copy();
                workingTheme.edStyle = prevEd;
                return true;
            }
        }

        // ED style toggle
        int edY = panelY + panelH - 110;
        // The whole ED row is clickable, not only its checkbox.
        if (mx >= panelX + PAD && mx <= panelX + panelW - PAD && my >= edY && my <= edY + 30) {
            workingTheme.edStyle = !workingTheme.edStyle;
            return true;
        }

        // Lock toggle
        int lockY = edY + 36;
        // Only the local flag changes here, once the lock state request has ended. The server sees
        // it only when Apply succeeds.
        if (lockLoaded && mx >= panelX + PAD && mx <= panelX + panelW - PAD && my >= lockY && my <= lockY + 26) {
            themeLocked = !themeLocked;
            // Setting lockKnown here makes Apply send the chosen state even when the GET failed.
            lockKnown = true;
            return true;
        }

        // Clicks outside every region fall through unhandled.
        return false;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape takes the same path as the Cancel button.
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        // Any key other than Escape goes to the default handling.
        return super.method_25404(key, scan, mods);
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Returns to the parent by making the client show it; Cancel, Escape and a successful Apply
     * all end here.
     */
    @Override
    public void method_25419() { class_310.method_1551().method_1507(parent); }

    // ── Apply ─────────────────────────────────────────────────────────────────

    private void applyAndPush() {
        setStatus("§7Pushing theme to §f" + pwName + "§7...");
        // The theme and both lock flags are captured before the task starts, so clicks made while
        // the push is in flight don't change what gets sent.
        ThemeManager.Theme t = workingTheme.copy();
        boolean locked = themeLocked, sendLock = lockKnown;
        CompletableFuture.runAsync(() -> {
            boolean ok = ThemeManager.pushThemeToPw(t, pwName, GalraRelClient.config);
            // The lock is sent only after the theme push succeeds, and only when its state is known.
            // A failure in either step shows the same failure message.
            if (ok && sendLock) ok = pushLockState(locked);
            // On failure the screen stays open with the edits intact, so Apply can be pressed
            // again.
            setStatus(ok ? "§a✔ Theme applied to §f" + pwName + (locked ? " §c🔒" : "") : "§cFailed to push theme.");
            // The close goes through the client's execute instead of being called straight from
            // this background thread.
            if (ok) class_310.method_1551().execute(this::method_25419);
        });
    }

    // ── Lock state ────────────────────────────────────────────────────────────

    private void loadLockState() {
        lockLoaded = false;
        CompletableFuture.runAsync(() -> {
            try {
                GalraRelConfig config = GalraRelClient.config;
                // URLEncoder uses form encoding, which turns spaces into '+', so those become %20
                // for a path segment; "My PW" becomes "My%20PW".
                String encoded = URLEncoder.encode(pwName, StandardCharsets.UTF_8).replace("+", "%20");
                // The regex strips one trailing slash from apiUrl, so a base ending in '/' doesn't
                // yield a double slash before "/pw/".
                HttpURLConnection conn = (HttpURLConnection) new URL(
                    config.apiUrl.replaceAll("/$", "") + "/pw/" + encoded + "/theme-lock"
                ).openConnection();
                // Both the GET and the POST carry the configured admin key in this header.
                conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
                // Four-second connect and read timeouts bound how long "Checking lock state..."
                // can stay on screen.
                conn.setConnectTimeout(4000); conn.setReadTimeout(4000);
                // A non-200 reply or any exception leaves themeLocked as it was and the lock
                // state unknown.
                if (conn.getResponseCode() == 200) {
                    String body = RoleManager.readStream(conn.getInputStream());
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    // A reply without a "locked" field reads as unlocked.
                    themeLocked = json.has("locked") && json.get("locked").getAsBoolean();
                    lockKnown = true;
                }
                conn.disconnect();
            } catch (Exception ignored) {}
            // Runs after the try in every case, so the pending notice always clears and lock
            // clicks become possible.
            lockLoaded = true;
        });
    }

    /**
     * POSTs the lock flag as JSON to the same path the GET reads; Apply calls it on its background
     * thread only after the theme push succeeded.
     */
    private boolean pushLockState(boolean locked) {
        try {
            GalraRelConfig config = GalraRelClient.config;
            String encoded = URLEncoder.encode(pwName, StandardCharsets.UTF_8).replace("+", "%20");
            HttpURLConnection conn = (HttpURLConnection) new URL(
                config.apiUrl.replaceAll("/$", "") + "/pw/" + encoded + "/theme-lock"
            ).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Admin-Key", config.adminApiKey);
            conn.setDoOutput(true);
            conn.setConnectTimeout(4000); conn.setReadTimeout(4000);
            try (java.io.OutputStream os = conn.getOutputStream()) {
                // The body is the literal boolean, {"locked":true} or {"locked":false};
                // try-with-resources closes the stream, finishing the body before the status is
                // read.
                os.write(("{\"locked\":" + locked + "}").getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            conn.disconnect();
            // Only 200 counts as success; any other code, or any exception above, returns false,
            // and Apply shows its failure message.
            return status == 200;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Stores the message and the current time; render shows it until 3000 ms have passed.
     */
    private void setStatus(String msg) {
        statusMsg = msg; statusTime = System.currentTimeMillis();
    }
}
