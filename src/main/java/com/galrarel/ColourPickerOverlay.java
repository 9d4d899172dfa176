/*
 * Draws a modal colour picker as a panel centred on the screen, and edits one colour held as hue,
 * saturation and brightness floats plus an integer alpha. The colour is packed into ARGB only when
 * drawing, when rewriting the hex text, or when reporting a result. The host screen must call
 * render each frame and forward clicks, drags, releases, key presses and typed characters. A left
 * click on the square, hue strip or alpha strip sets a drag flag that later drag events follow
 * until release. Pointer edits rewrite the hex text, and typed hex text is re-parsed into the
 * colour.
 */
package com.galrarel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import org.lwjgl.glfw.GLFW;

/**
 * A small colour picker rendered inside a screen.
 * Layout: Sat/Bri square | Hue strip | Alpha strip, with preview, hex field and RGBA readout on the right
 *
 * Usage inside a screen:
 *   ColourPickerOverlay picker = new ColourPickerOverlay(initialARGB, screenW, screenH, callback);
 *   // in render(): picker.render(ctx, mouseX, mouseY, textRenderer)
 *   // forward all input events
 */
@Environment(EnvType.CLIENT)
public class ColourPickerOverlay {

    /**
     * onApply receives the packed ARGB from the Apply button or Enter, and onCancel fires from the
     * Cancel button or Escape; the overlay holds no open or closed state of its own.
     */
    @Environment(EnvType.CLIENT)
    public interface Callback { void onApply(int argbColour); void onCancel(); }

    // Layout
    private final int px, py;          // top-left of the panel
    /**
     * The panel size fixes the centring in the constructor; on a 640x480 screen px=190 and py=120.
     */
    private final int pw = 260, ph = 240;
    /**
     * Pointer positions map over sqSize-1 = 149 steps, so the first and last pixel columns reach
     * exactly 0 and 1.
     */
    private final int sqSize = 150;    // HSV square
    private final int hueBarH = 14;
    private final int alphaBarH = 14;
    private final int PAD = 8;

    // State
    private float hue = 0, sat = 1f, bri = 1f;
    private int   alpha = 255;
    /**
     * Holds up to eight uppercase hex digits without the leading '#'.
     */
    private String hexInput = "";
    /**
     * Set by mouseClicked and cleared together in mouseReleased; a click sets at most one of them
     * because each hit test returns at once.
     */
    private boolean draggingSq    = false;
    private boolean draggingHue   = false;
    private boolean draggingAlpha = false;

    private final Callback callback;
    /**
     * Kept only for the Old swatch.
     */
    private final int       originalColour;

    public ColourPickerOverlay(int argbColour, int screenW, int screenH, Callback callback) {
        this.originalColour = argbColour;
        this.callback = callback;
        this.px = screenW / 2 - pw / 2;
        this.py = screenH / 2 - ph / 2;
        fromArgb(argbColour);
        // Masking to a long keeps colours with alpha of 0x80 or more from formatting as negative,
        // so 0xFF00FF00 becomes "FF00FF00".
        hexInput = String.format("%08X", argbColour & 0xFFFFFFFFL);
    }

    // ── Colour helpers ────────────────────────────────────────────────────

    private void fromArgb(int argb) {
        // Converts RGB to HSV; for 0xFF00FF00, max=gf=1 and d=1, giving bri=1, sat=1 and
        // hue=(0+2)/6=1/3.
        alpha = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        float rf = r/255f, gf = g/255f, bf = b/255f;
        float max = Math.max(rf,Math.max(gf,bf)), min = Math.min(rf,Math.min(gf,bf));
        float d = max - min;
        bri = max;
        sat = max == 0 ? 0 : d/max;
        // Greys (d=0) get hue 0, and black gets sat 0, so neither divides by zero.
        if (d == 0) hue = 0;
        else if (max == rf) hue = ((gf-bf)/d % 6f) / 6f;
        else if (max == gf) hue = ((bf-rf)/d + 2f) / 6f;
        else                hue = ((rf-gf)/d + 4f) / 6f;
        // The red branch can go negative: r=1, g=0, b=0.5 gives -0.5/6 = -0.083, which wraps to
        // 0.917.
        if (hue < 0) hue += 1f;
    }

    private int toArgb() {
        int rgb = hsvToRgb(hue, sat, bri);
        // Alpha takes the top byte, and the mask keeps the 24 RGB bits.
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Uses chroma c, the middle component x and the offset m, and returns 24-bit RGB with no alpha
     * byte.
     */
    private static int hsvToRgb(float h, float s, float v) {
        float r, g, b;
        float c = v * s;
        float x = c * (1 - Math.abs(((h * 6) % 2) - 1));
        float m = v - c;
        // Picks the sixth of the hue circle; h=1 gives 6%6=0, so the far end wraps to red. For
        // h=1/3, hi=2 and x=0, so the result is pure green.
        int   hi = (int)(h*6) % 6;
        switch (hi) {
            case 0 -> { r=c; g=x; b=0; } case 1 -> { r=x; g=c; b=0; }
            case 2 -> { r=0; g=c; b=x; } case 3 -> { r=0; g=x; b=c; }
            case 4 -> { r=x; g=0; b=c; } default -> { r=c; g=0; b=x; }
        }
        return (Math.round((r+m)*255) << 16) | (Math.round((g+m)*255) << 8) | Math.round((b+m)*255);
    }

    private static int hueToRgb(float h) {
        // Fully saturated, full-brightness hue with opaque alpha, for the strip.
        return 0xFF000000 | hsvToRgb(h, 1f, 1f);
    }

    // ── Render ────────────────────────────────────────────────────────────

    public void render(class_332 ctx, int mouseX, int mouseY, class_327 tr) {
        // Dim background
        ctx.method_25294(0, 0, 10000, 10000, 0x88000000);

        // Panel
        ctx.method_25294(px, py, px+pw, py+ph, 0xFF1A1A2A);
        ctx.method_49601(px, py, pw, ph, ThemeManager.accent());
        ctx.method_27534(tr, class_2561.method_43470("§bColour Picker"), px+pw/2, py+4, ThemeManager.text());

        // These offsets are recomputed in mouseClicked and mouseDragged and must stay in step with
        // them.
        int sqX = px + PAD, sqY = py + 16;

        // HSV square
        for (int col = 0; col < sqSize; col++) {
            // Fills one 1x1 rectangle per pixel, 22,500 per frame; the column sets saturation and
            // the row sets brightness, with the top row at 1.
            float s = col / (float)(sqSize-1);
            for (int row = 0; row < sqSize; row++) {
                float v = 1f - row / (float)(sqSize-1);
                int argb = 0xFF000000 | hsvToRgb(hue, s, v);
                ctx.method_25294(sqX+col, sqY+row, sqX+col+1, sqY+row+1, argb);
            }
        }
        ctx.method_49601(sqX, sqY, sqSize, sqSize, 0xFF666666);
        // Crosshair
        int cx = sqX + (int)(sat * (sqSize-1));
        // Inverts the click mapping; white 9-pixel arms are drawn first, then shorter black arms
        // over them.
        int cy = sqY + (int)((1f-bri) * (sqSize-1));
        ctx.method_25294(cx-4, cy,   cx+5, cy+1, 0xFFFFFFFF);
        ctx.method_25294(cx,   cy-4, cx+1, cy+5, 0xFFFFFFFF);
        ctx.method_25294(cx-3, cy,   cx+4, cy+1, 0xFF000000);
        ctx.method_25294(cx,   cy-3, cx+1, cy+4, 0xFF000000);

        // Hue strip (horizontal, below the square)
        int hueY = sqY + sqSize + 6;
        // Hue runs 0 to 1 left to right, so both ends show red.
        for (int col = 0; col < sqSize; col++) {
            float h = col / (float)(sqSize-1);
            ctx.method_25294(sqX+col, hueY, sqX+col+1, hueY+hueBarH, hueToRgb(h));
        }
        ctx.method_49601(sqX, hueY, sqSize, hueBarH, 0xFF666666);
        // Hue strip marker
        int hueMarkerX = sqX + (int)(hue * (sqSize-1));
        ctx.method_25294(hueMarkerX-1, hueY-2, hueMarkerX+2, hueY+hueBarH+2, 0xFFFFFFFF);
        ctx.method_25294(hueMarkerX, hueY-1, hueMarkerX+1, hueY+hueBarH+1, 0xFF000000);

        // Alpha strip (below the hue strip)
        int alphaBarY = hueY + hueBarH + 4;
        // Checker background
        for (int col = 0; col < sqSize; col += 6) {
            // Two rows of 7 pixels fill the 14-pixel strip; Math.min clips the last 6-pixel cell
            // only when sqSize is not a multiple of 6.
            for (int row = 0; row < 2; row++) {
                int checker = ((col / 6 + row) % 2 == 0) ? 0xFFAAAAAA : 0xFF666666;
                ctx.method_25294(sqX+col, alphaBarY+row*7, sqX+Math.min(col+6, sqSize), alphaBarY+(row+1)*7, checker);
            }
        }
        // Computed once and reused for the alpha gradient, the New swatch and the readout.
        int previewArgb = toArgb();
        for (int col = 0; col < sqSize; col++) {
            float a = col / (float)(sqSize-1);
            // The alpha rises from 0 at column 0 to 255 at column 149 over the current RGB.
            int argb = ((int)(a*255) << 24) | (previewArgb & 0x00FFFFFF);
            ctx.method_25294(sqX+col, alphaBarY, sqX+col+1, alphaBarY+alphaBarH, argb);
        }
        ctx.method_49601(sqX, alphaBarY, sqSize, alphaBarH, 0xFF666666);
        // Inverse of the alpha click mapping, so alpha 255 sits at the right edge.
        int alphaMarkerX = sqX + (int)((alpha/255f) * (sqSize-1));
        ctx.method_25294(alphaMarkerX-1, alphaBarY-2, alphaMarkerX+2, alphaBarY+alphaBarH+2, 0xFFFFFFFF);
        ctx.method_25294(alphaMarkerX, alphaBarY-1, alphaMarkerX+1, alphaBarY+alphaBarH+1, 0xFF000000);

        // Right column: before/after preview + hex
        int rcX = sqX + sqSize + PAD;
        // The Old swatch forces alpha to 0xFF so a transparent original still shows its RGB; the
        // New swatch keeps the edited alpha.
        int rcY = sqY;
        // Before
        ctx.method_25294(rcX, rcY, rcX+50, rcY+20, originalColour | 0xFF000000);
        ctx.method_49601(rcX, rcY, 50, 20, 0xFF888888);
        ctx.method_27535(tr, class_2561.method_43470("§8Old"), rcX+2, rcY+6, 0xFFFFFFFF);
        // After
        ctx.method_25294(rcX, rcY+22, rcX+50, rcY+42, previewArgb);
        ctx.method_49601(rcX, rcY+22, 50, 20, ThemeManager.accent());
        ctx.method_27535(tr, class_2561.method_43470("§fNew"),  rcX+2, rcY+28, 0xFFFFFFFF);

        // Hex input
        ctx.method_27535(tr, class_2561.method_43470("§7Hex:"), rcX, rcY+50, ThemeManager.textDim());
        ctx.method_25294(rcX, rcY+60, rcX+80, rcY+74, 0xFF333355);
        ctx.method_49601(rcX, rcY+60, 80, 14, ThemeManager.accent());
        // The cursor glyph toggles every 500 ms of wall-clock time.
        String blinkHex = "#" + hexInput + (System.currentTimeMillis()/500%2==0 ? "│" : "");
        ctx.method_27535(tr, class_2561.method_43470("§f"+blinkHex), rcX+2, rcY+63, ThemeManager.text());

        // RGB readout
        int[] rgba = argbToRgba(previewArgb);
        // The readout shows the packed colour, so HSV rounding appears here.
        ctx.method_27535(tr, class_2561.method_43470("§8R:"+rgba[0]), rcX, rcY+80,  ThemeManager.textDim());
        ctx.method_27535(tr, class_2561.method_43470("§8G:"+rgba[1]), rcX, rcY+90,  ThemeManager.textDim());
        ctx.method_27535(tr, class_2561.method_43470("§8B:"+rgba[2]), rcX, rcY+100, ThemeManager.textDim());
        ctx.method_27535(tr, class_2561.method_43470("§8A:"+rgba[3]), rcX, rcY+110, ThemeManager.textDim());

        // OK / Cancel
        int btnY = py + ph - 28;
        // These button rectangles must match the hit tests in mouseClicked.
        ctx.method_25294(px+PAD, btnY, px+PAD+80, btnY+20, ThemeManager.btnSuccess());
        ctx.method_27534(tr, class_2561.method_43470("§aApply"),  px+PAD+40, btnY+6, ThemeManager.text());
        ctx.method_25294(px+pw-PAD-80, btnY, px+pw-PAD, btnY+20, ThemeManager.btnDanger());
        ctx.method_27534(tr, class_2561.method_43470("§cCancel"), px+pw-PAD-40, btnY+6, ThemeManager.text());
    }

    // ── Input ─────────────────────────────────────────────────────────────

    public boolean mouseClicked(double mx, double my, int btn) {
        // Non-left buttons change nothing, and they are consumed only over the panel.
        if (btn != 0) return isOver((int)mx, (int)my);
        int sqX = px+PAD, sqY = py+16;
        int hueY = sqY+sqSize+6;
        int alphaBarY = hueY+hueBarH+4;
        int btnY = py+ph-28;

        // Hit boxes include both edges, so sqX+150 counts; clamp caps the result at 1.
        if (mx>=sqX && mx<=sqX+sqSize && my>=sqY && my<=sqY+sqSize) {
            draggingSq = true; sat = clamp((float)(mx-sqX)/(sqSize-1)); bri = 1f - clamp((float)(my-sqY)/(sqSize-1));
            syncHex(); return true;
        }
        if (mx>=sqX && mx<=sqX+sqSize && my>=hueY && my<=hueY+hueBarH) {
            draggingHue = true; hue = clamp((float)(mx-sqX)/(sqSize-1)); syncHex(); return true;
        }
        if (mx>=sqX && mx<=sqX+sqSize && my>=alphaBarY && my<=alphaBarY+alphaBarH) {
            // The cast truncates, so a pointer at 0.5 gives alpha 127.
            draggingAlpha = true; alpha = (int)(clamp((float)(mx-sqX)/(sqSize-1))*255); syncHex(); return true;
        }
        if (mx>=px+PAD && mx<=px+PAD+80 && my>=btnY && my<=btnY+20) {
            callback.onApply(toArgb()); return true;
        }
        if (mx>=px+pw-PAD-80 && mx<=px+pw-PAD && my>=btnY && my<=btnY+20) {
            callback.onCancel(); return true;
        }
        // Clicks elsewhere on the panel are consumed, and clicks outside it return false.
        return isOver((int)mx,(int)my);
    }

    /**
     * Ignores btn, dx and dy, and recomputes each value from the absolute pointer; clamp holds
     * values in range when the pointer leaves the control.
     */
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        int sqX = px+PAD, sqY = py+16;
        if (draggingSq)    { sat = clamp((float)(mx-sqX)/(sqSize-1)); bri = 1f-clamp((float)(my-sqY)/(sqSize-1)); syncHex(); return true; }
        if (draggingHue)   { hue = clamp((float)(mx-sqX)/(sqSize-1)); syncHex(); return true; }
        if (draggingAlpha) { alpha = (int)(clamp((float)(mx-sqX)/(sqSize-1))*255); syncHex(); return true; }
        return false;
    }

    /**
     * Returns false so the host still sees the release.
     */
    public boolean mouseReleased(double mx, double my, int btn) {
        draggingSq = draggingHue = draggingAlpha = false; return false;
    }

    /**
     * Every key is consumed, including those with no action.
     */
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_ESCAPE)  { callback.onCancel(); return true; }
        if (key == GLFW.GLFW_KEY_ENTER)   { callback.onApply(toArgb()); return true; }
        if (key == GLFW.GLFW_KEY_BACKSPACE && !hexInput.isEmpty()) {
            hexInput = hexInput.substring(0, hexInput.length()-1);
            // Trimming to six or eight digits applies the remaining text, so going from 7 to 6
            // digits sets an opaque RRGGBB.
            if (hexInput.length()==6 || hexInput.length()==8) tryParseHex();
            return true;
        }
        return true;
    }

    public boolean charTyped(char chr, int mods) {
        String c = String.valueOf(chr).toUpperCase();
        // Other characters and a ninth digit are dropped but still consumed.
        if (c.matches("[0-9A-F]") && hexInput.length() < 8) {
            hexInput += c;
            if (hexInput.length()==6 || hexInput.length()==8) tryParseHex();
        }
        return true;
    }

    /**
     * Overwrites any partly typed text with the current colour.
     */
    private void syncHex() { hexInput = String.format("%08X", toArgb() & 0xFFFFFFFFL); }
    private void tryParseHex() {
        try {
            String h = hexInput.replaceAll("[^0-9A-Fa-f]","");
            // Six digits are read as opaque RGB, and any other length leaves the colour unchanged.
            if (h.length()==6) h = "FF" + h;
            if (h.length()!=8) return;
            // Eight digits with the top bit set exceed the int range, so the value is parsed as a
            // long; the cast keeps the low 32 bits.
            int argb = (int) Long.parseLong(h, 16);
            fromArgb(argb);
        } catch (NumberFormatException ignored) {}
    }
    /**
     * Bounds are inclusive on all four sides.
     */
    private boolean isOver(int mx, int my) { return mx>=px && mx<=px+pw && my>=py && my<=py+ph; }
    private static float clamp(float v) { return Math.max(0, Math.min(1, v)); }
    /**
     * Reorders the bytes to R, G, B, A for the readout.
     */
    private static int[] argbToRgba(int argb) {
        return new int[]{(argb>>16)&0xFF, (argb>>8)&0xFF, argb&0xFF, (argb>>24)&0xFF};
    }
}
