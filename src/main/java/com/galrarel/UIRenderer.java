/*
 * Draws the themed pieces of a client screen: panel and header backgrounds, bordered boxes, zone
 * outlines and markers on a map, zone label badges, text, and striped row colours. Most methods
 * read the active ThemeManager theme on every call. When edStyle is on, bodies get chamfered
 * corners, scanlines and corner brackets. Otherwise they are flat rectangles with outlines. Glow
 * intensity decides whether glow bands, dots and accents appear, and pulse() animates glow alpha
 * from wall-clock time, so no animation state is stored. Zone lines are plotted pixel by pixel
 * with Bresenham and clipped to the map rectangle.
 */
package com.galrarel;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public class UIRenderer
{
    // -----------------------------------------------------------------------
    // Animation phase — single source of truth
    // Returns 0.0 – 1.0 based on wall-clock time.
    // Used by any element that needs a slow pulse.
    // -----------------------------------------------------------------------

    private static float pulse()
    {
        // Slow sine wave — period ~3.8 seconds
        return (float)((Math.sin(System.currentTimeMillis() / 600.0) + 1.0) / 2.0);
    }

    /** Returns a colour whose alpha pulses between 40 % and 100 % of the original. */
    private static int pulsed(int argb)
    {
        int a = (argb >> 24) & 0xFF;
        // The factor runs from 0.4 to 1.0 with the pulse, so an alpha of 255 swings between 102
        // and 255. The RGB bits pass through unchanged.
        int newA = (int)(a * (0.4f + 0.6f * pulse()));
        return (argb & 0x00FFFFFF) | (newA << 24);
    }

    // -----------------------------------------------------------------------
    // Opacity helper
    // -----------------------------------------------------------------------

    public static int opacity(int argb)
    {
        // A uiOpacity of 255 or more returns the colour untouched. Below that, alpha is scaled
        // linearly: op 128 turns alpha 255 into 128 and alpha 0x44 (68) into 34.
        int op = ThemeManager.getActive().uiOpacity;
        if(op >= 255) return argb;
        int a = (argb >> 24) & 0xFF;
        // Multiplication and division bind tighter than the shift, so the scaled alpha (at most
        // 255) is computed first and then moved into the top byte. RGB is kept.
        return (argb & 0x00FFFFFF) | (a * op / 255 << 24);
    }

    // -----------------------------------------------------------------------
    // Format helper
    // -----------------------------------------------------------------------

    public static String fmt(String s) { return ThemeManager.fmt(s); }

    // -----------------------------------------------------------------------
    // Scanline overlay — E:D style
    // A very low-alpha horizontal rule every 3 pixels.
    // -----------------------------------------------------------------------

    private static void drawScanlines(class_332 ctx, int x, int y, int w, int h)
    {
        int gi = ThemeManager.glowIntensity();
        // With glow off, no scanlines are drawn at all.
        if(gi <= 0) return;
        // Very subtle — alpha scales gently with glow intensity
        int alpha = Math.max(8, (int)((gi / 255f) * 18));
        // Alpha is glow/255*18 with a floor of 8. Glow 255 gives 18, and glow 100 gives 7, which
        // is raised to 8. The RGB bits are zero, so the rules are faint black.
        int col = alpha << 24;
        // Rows start one pixel below the top and repeat every 3 px. A 10 px tall box gets 1 px
        // rules at y+1, y+4 and y+7, each spanning the full width.
        for(int sy = y + 1; sy < y + h; sy += 3)
            ctx.method_25294(x, sy, x + w, sy + 1, col);
    }

    // -----------------------------------------------------------------------
    // E:D diagonal cut panel
    // Chamfers all four corners by ~5px via scanline rows.
    // -----------------------------------------------------------------------

    private static void drawEdDiagonalCut(class_332 ctx, int x, int y,
                                          int w, int h, int colour)
    {
        int cut = 5; // pixels to drop
        // The body colour goes through opacity once here, so every strip and corner row uses the
        // same alpha.
        int col = opacity(colour);
        // main body
        ctx.method_25294(x + cut, y, x + w - cut, y + cut, col);   // top strip (between cuts)
        // The three strips leave a cut-by-cut square empty at each corner, and the loop below
        // fills those squares with triangles.
        ctx.method_25294(x,       y + cut, x + w, y + h - cut, col); // middle full width
        ctx.method_25294(x + cut, y + h - cut, x + w - cut, y + h, col); // bottom strip
        // Corner triangle fills (scanline rows)
        for(int i = 0; i < cut; i++)
        {
            // Corner row i fills i+1 pixels. The first row nearest the outer edge fills one pixel
            // and the fifth fills all five, giving a 45-degree chamfer.
            int rowW = i + 1;
            // x + cut - rowW + rowW is just x + cut, so each top-left row ends at the inner edge
            // of the cut. Row 0 covers x+4..x+5 and row 4 covers x..x+5. The right-hand rows start
            // at x + w - cut and grow outward.
            ctx.method_25294(x + cut - rowW, y + i, x + cut - rowW + rowW, y + i + 1, col);
            ctx.method_25294(x + w - cut,    y + i, x + w - cut + rowW,    y + i + 1, col);
            // The bottom corners mirror the top ones by counting rows up from y + h - 1.
            ctx.method_25294(x + cut - rowW, y + h - 1 - i, x + cut - rowW + rowW, y + h - i, col);
            ctx.method_25294(x + w - cut,    y + h - 1 - i, x + w - cut + rowW,    y + h - i, col);
        }
    }

    // -----------------------------------------------------------------------
    // Corner brackets (E:D)
    // -----------------------------------------------------------------------

    private static void drawEdCornerBrackets(class_332 ctx, int x, int y, int w, int h, int colour)
    {
        int bt  = ThemeManager.borderThickness();
        // Arm length grows with border thickness but is capped at a quarter of the width. With bt
        // 2 it is min(16, w/4), so a 40 px box gets 10 px arms.
        int arm = Math.min(12 + bt * 2, w / 4);
        // Each corner gets one horizontal and one vertical bar, bt thick and arm long, meeting at
        // the box corner.
        int col = opacity(colour);

        // Primary brackets (full)
        ctx.method_25294(x,         y,         x + arm,     y + bt,      col);
        ctx.method_25294(x,         y,         x + bt,      y + arm,     col);
        ctx.method_25294(x + w-arm, y,         x + w,       y + bt,      col);
        ctx.method_25294(x + w-bt,  y,         x + w,       y + arm,     col);
        ctx.method_25294(x,         y + h-bt,  x + arm,     y + h,       col);
        ctx.method_25294(x,         y + h-arm, x + bt,      y + h,       col);
        ctx.method_25294(x+w-arm,   y + h-bt,  x + w,       y + h,       col);
        ctx.method_25294(x+w-bt,    y + h-arm, x + w,       y + h,       col);

        // Inner dim second arm pair — low-alpha version
        int dimCol = opacity((colour & 0x00FFFFFF) | 0x44000000);
        // The dim pair sits one pixel inside the primary bracket and is 1 px thick. With bt 2 and
        // arm 10, inset is 3 and shortArm is 7.
        int inset  = bt + 1;
        int shortArm = arm - 3;
        ctx.method_25294(x + inset,       y + inset,     x + inset + shortArm, y + inset + 1,      dimCol);
        ctx.method_25294(x + inset,       y + inset,     x + inset + 1,        y + inset + shortArm, dimCol);
        ctx.method_25294(x + w-inset-shortArm, y + inset, x + w-inset,         y + inset + 1,      dimCol);
        ctx.method_25294(x + w-inset-1,    y + inset,    x + w-inset,          y + inset + shortArm, dimCol);
        ctx.method_25294(x + inset,       y+h-inset-1,   x + inset + shortArm, y+h-inset,           dimCol);
        ctx.method_25294(x + inset,       y+h-inset-shortArm, x+inset+1,        y+h-inset,           dimCol);
        ctx.method_25294(x+w-inset-shortArm, y+h-inset-1, x+w-inset,           y+h-inset,           dimCol);
        ctx.method_25294(x+w-inset-1,     y+h-inset-shortArm, x+w-inset,       y+h-inset,           dimCol);

        // Apex dots — fully opaque colour
        int dot = opacity((colour & 0x00FFFFFF) | 0xFF000000);
        // The dots are drawn last, as 2 px squares, so they overwrite the bracket corners at full
        // alpha before opacity scaling.
        ctx.method_25294(x,         y,         x + 2,   y + 2,   dot);
        ctx.method_25294(x + w - 2, y,         x + w,   y + 2,   dot);
        ctx.method_25294(x,         y + h - 2, x + 2,   y + h,   dot);
        ctx.method_25294(x + w - 2, y + h - 2, x + w,   y + h,   dot);
    }

    // -----------------------------------------------------------------------
    // Glow border helper
    // -----------------------------------------------------------------------

    private static int glowColour(int baseArgb)
    {
        int gi = ThemeManager.glowIntensity();
        // A glow of zero or less yields 0, which is fully transparent black.
        if(gi <= 0) return 0;
        // Animate glow alpha with pulse
        int scaledA = (int)((gi / 255f) * 80 * (0.4f + 0.6f * pulse()));
        // At glow 255 the alpha swings between 32 and 80 with the pulse; at glow 128 it swings
        // between about 16 and 40. The min only guards the byte range.
        return (baseArgb & 0x00FFFFFF) | (Math.min(scaledA, 255) << 24);
    }

    private static boolean hasGlow()
    {
        return ThemeManager.glowIntensity() > 0;
    }

    private static boolean isED()
    {
        return ThemeManager.edStyle();
    }

    /**
     * The outline call takes x, y, width and height. Each pass widens the rectangle by 1 px on
     * every side, so thickness 3 draws rings at offsets 0, 1 and 2 outside the box.
     */
    private static void drawBorderThick(class_332 ctx, int x, int y, int w, int h, int colour, int thickness)
    {
        for(int i = 0; i < thickness; i++)
            ctx.method_49601(x - i, y - i, w + i * 2, h + i * 2, colour);
    }

    // -----------------------------------------------------------------------
    // Panel background
    // -----------------------------------------------------------------------

    public static void drawPanel(class_332 ctx, int x, int y, int w, int h)
    {
        // The theme is fetched on every call, so a theme switch shows on the next frame without
        // any caching.
        ThemeManager.Theme t  = ThemeManager.getActive();
        int bt = ThemeManager.borderThickness();

        // In ED mode the order matters: body first, then scanlines over it, glow bands outside the
        // box, and brackets last so they sit on top.
        if(isED())
        {
            // Diagonal cut body
            drawEdDiagonalCut(ctx, x, y, w, h, t.bg);
            // Scanlines
            drawScanlines(ctx, x, y, w, h);
            // Subtle outer glow (not heavy)
            if(hasGlow())
            {
                int glow = glowColour(t.accent);
                // The glow bands are g px wide outside the box. The top and bottom bands include
                // the corners, and the side bands span only y..y+h, so no pixel is painted twice
                // and translucent alpha never doubles up.
                int g    = bt + 2;
                ctx.method_25294(x-g,   y-g,   x+w+g, y,     glow);
                ctx.method_25294(x-g,   y+h,   x+w+g, y+h+g, glow);
                ctx.method_25294(x-g,   y,     x,     y+h,   glow);
                ctx.method_25294(x+w,   y,     x+w+g, y+h,   glow);
            }
            // Corner brackets
            drawEdCornerBrackets(ctx, x, y, w, h, t.border);
        }
        else
        {
            // Non-ED panels are a plain filled rectangle. The glow here is 1 px narrower than the
            // ED glow (bt+1 instead of bt+2).
            ctx.method_25294(x, y, x + w, y + h, opacity(t.bg));
            if(hasGlow())
            {
                int glow = glowColour(t.accent);
                int g    = bt + 1;
                ctx.method_25294(x-g,   y-g,   x+w+g, y,     glow);
                ctx.method_25294(x-g,   y+h,   x+w+g, y+h+g, glow);
                ctx.method_25294(x-g,   y,     x,     y+h,   glow);
                ctx.method_25294(x+w,   y,     x+w+g, y+h,   glow);
            }
            // The border is drawn after the glow, so it covers the glow's inner edge.
            drawBorderThick(ctx, x, y, w, h, opacity(t.border), bt);
            if(hasGlow())
            {
                // The accent dots are 2 px squares placed just inside the border thickness, and
                // they appear only when glow is on.
                int dot = opacity((t.accent & 0x00FFFFFF) | 0xFF000000);
                ctx.method_25294(x+bt,    y+bt,    x+bt+2,   y+bt+2,   dot);
                ctx.method_25294(x+w-bt-2, y+bt,   x+w-bt,   y+bt+2,   dot);
                ctx.method_25294(x+bt,    y+h-bt-2, x+bt+2,  y+h-bt,   dot);
                ctx.method_25294(x+w-bt-2, y+h-bt-2, x+w-bt, y+h-bt,   dot);
            }
        }
    }

    // -----------------------------------------------------------------------
    // Header bar
    // -----------------------------------------------------------------------

    public static void drawHeader(class_332 ctx, int x, int y, int w, int h)
    {
        ThemeManager.Theme t  = ThemeManager.getActive();
        int bt = ThemeManager.borderThickness();

        if(isED())
        {
            // The ED header reuses the chamfered body and scanlines with the header colour instead
            // of the panel background.
            drawEdDiagonalCut(ctx, x, y, w, h, t.header);
            drawScanlines(ctx, x, y, w, h);
            // Accent underline
            ctx.method_25294(x, y + h - bt, x + w, y + h, opacity(t.accent));
            // Accent left+right edges (E:D sharp tech feel)
            ctx.method_25294(x,         y, x + bt + 1,  y + h, opacity((t.accent & 0x00FFFFFF) | 0x88000000));
            // Both side edges are bt+1 wide with accent alpha forced to 0x88 before opacity
            // scaling. The underline uses the accent's own alpha and is bt tall.
            ctx.method_25294(x+w-bt-1,  y, x + w,       y + h, opacity((t.accent & 0x00FFFFFF) | 0x88000000));
        }
        else
        {
            // Non-ED headers always get a full outline. The accent underline and side edges are
            // added only with glow, and here the underline is 1 px tall rather than bt.
            ctx.method_25294(x, y, x + w, y + h, opacity(t.header));
            drawBorderThick(ctx, x, y, w, h, opacity(t.border), bt);
            if(hasGlow())
            {
                ctx.method_25294(x, y + h - 1, x + w, y + h, opacity(t.accent));
                ctx.method_25294(x,      y, x + bt + 1, y + h, opacity(t.accent));
                ctx.method_25294(x+w-bt-1, y, x + w,    y + h, opacity(t.accent));
            }
        }
    }

    // -----------------------------------------------------------------------
    // Generic bordered box
    // -----------------------------------------------------------------------

    public static void drawBorderStyled(class_332 ctx, int x, int y, int w, int h, int colour)
    {
        // No body is filled here, only border and glow around an area the caller has already
        // drawn. ED mode replaces the full outline with corner brackets.
        int bt = ThemeManager.borderThickness();
        if(isED())
        {
            if(hasGlow())
            {
                int glow = glowColour(colour);
                int g    = bt + 2;
                ctx.method_25294(x-g,  y-g,  x+w+g, y,     glow);
                ctx.method_25294(x-g,  y+h,  x+w+g, y+h+g, glow);
                ctx.method_25294(x-g,  y,    x,     y+h,   glow);
                ctx.method_25294(x+w,  y,    x+w+g, y+h,   glow);
            }
            drawEdCornerBrackets(ctx, x, y, w, h, colour);
        }
        else
        {
            if(hasGlow())
            {
                int glow = glowColour(colour);
                int g    = bt + 1;
                ctx.method_25294(x-g,  y-g,  x+w+g, y,     glow);
                ctx.method_25294(x-g,  y+h,  x+w+g, y+h+g, glow);
                ctx.method_25294(x-g,  y,    x,     y+h,   glow);
                ctx.method_25294(x+w,  y,    x+w+g, y+h,   glow);
            }
            drawBorderThick(ctx, x, y, w, h, opacity(colour), bt);
        }
    }

    // -----------------------------------------------------------------------
    // Zone polygon drawing helpers
    // -----------------------------------------------------------------------

    public static void drawZoneEdge(class_332 ctx, List<int[]> screenCorners,
                                    int fillColour, boolean selected,
                                    int mapX, int mapY, int mapW, int mapH)
    {
        // The modulo wraps the last corner back to the first, so the list is drawn as a closed
        // polygon. An empty list draws nothing. A single corner draws one zero-length edge, which
        // plots one pixel.
        for(int i = 0; i < screenCorners.size(); i++)
        {
            int[] a = screenCorners.get(i);
            int[] b = screenCorners.get((i + 1) % screenCorners.size());
            drawZoneEdgeLine(ctx, a[0], a[1], b[0], b[1], fillColour, selected, mapX, mapY, mapW, mapH);
        }
        // Corner markers are drawn after all edges so they sit on top of the lines.
        for(int[] sc : screenCorners)
            drawZoneCornerDot(ctx, sc[0], sc[1], fillColour, mapX, mapY, mapW, mapH);
    }

    /**
     * Single-segment variant: it draws just the line and no corner markers.
     */
    public static void drawZoneEdge(class_332 ctx, int x1, int y1, int x2, int y2,
                                    int colour, boolean selected,
                                    int mapX, int mapY, int mapW, int mapH)
    {
        drawZoneEdgeLine(ctx, x1, y1, x2, y2, colour, selected, mapX, mapY, mapW, mapH);
    }

    private static void drawZoneEdgeLine(class_332 ctx, int x1, int y1, int x2, int y2,
                                         int fillColour, boolean selected,
                                         int mapX, int mapY, int mapW, int mapH)
    {
        // A selected zone is drawn opaque yellow. Otherwise the fill colour's alpha is forced to
        // 0xFF. These colours bypass opacity(), so uiOpacity does not fade zone lines.
        int solidCol = selected ? 0xFFFFFF00 : (fillColour | 0xFF000000);
        // The offset shadow is drawn only when ED style and glow are both on. Otherwise the result
        // is one plain 1 px line.
        if(isED() && hasGlow())
        {
            // Primary bright line (1px - not thick)
            drawBresLine(ctx, x1, y1, x2, y2, solidCol, mapX, mapY, mapW, mapH);
            // Faint inner shadow (1px offset)
            int dimCol = (solidCol & 0x00FFFFFF) | 0x44000000;
            // The shadow is shifted one pixel right and down at alpha 0x44, drawn after the bright
            // line, with the same clipping.
            drawBresLine(ctx, x1+1, y1+1, x2+1, y2+1, dimCol, mapX, mapY, mapW, mapH);
        }
        else
        {
            drawBresLine(ctx, x1, y1, x2, y2, solidCol, mapX, mapY, mapW, mapH);
        }
    }

    public static void drawZoneCornerDot(class_332 ctx, int sx, int sz, int colour,
                                         int mapX, int mapY, int mapW, int mapH)
    {
        // Markers whose centre lies outside the map are skipped entirely. The bounds are
        // inclusive, so a centre exactly on mapX + mapW still draws, and its arms may cross the
        // edge.
        if(sx < mapX || sx > mapX + mapW || sz < mapY || sz > mapY + mapH) return;
        int c    = colour | 0xFF000000;
        // Marker size follows border thickness: bt 1 gives size 2.
        int size = ThemeManager.borderThickness() + 1;
        // The ED cross is 1 px thick with arms spanning sx-size-1 to sx+size+2. With size 2 that
        // is 7 px across, and the centre pixel is painted white last.
        if(isED())
        {
            // E:D: cross marker with a white centre pixel
            ctx.method_25294(sx - size - 1, sz,          sx + size + 2, sz + 1,    c);
            ctx.method_25294(sx,            sz - size -1, sx + 1,        sz + size+2, c);
            ctx.method_25294(sx,            sz,           sx + 1,        sz + 1,    0xFFFFFFFF);
        }
        else if(hasGlow())
        {
            // The glow marker is a 3 px wide vertical stack (small top bar, 3 px tall horizontal
            // bar, small bottom bar) with a white 1x3 core.
            ctx.method_25294(sx-1, sz-size-1, sx+2, sz-size+1, c);
            ctx.method_25294(sx-size, sz-1,   sx+size+1, sz+2, c);
            ctx.method_25294(sx-1, sz+size-1, sx+2, sz+size+1, c);
            ctx.method_25294(sx,   sz-1,      sx+1, sz+2,      0xFFFFFFFF);
        }
        else
        {
            // Without ED or glow the marker is a plain square 2*size px on a side, centred on the
            // point.
            ctx.method_25294(sx - size, sz - size, sx + size, sz + size, c);
        }
    }

    // -----------------------------------------------------------------------
    // Zone label badge
    // -----------------------------------------------------------------------

    public static void drawZoneLabel(class_332 ctx, class_327 tr,
                                     String name, int cx, int cz, int colour,
                                     int mapX, int mapY, int mapW, int mapH)
    {
        // Only the centre point is clipped, so a badge near the map edge can extend past it.
        if(cx < mapX || cx > mapX + mapW || cz < mapY || cz > mapY + mapH) return;
        String display = fmt(name);
        // dlw measures the formatted string and sizes the ED and glow badges. lw measures the raw
        // name and sizes the plain badge.
        int    dlw     = tr.method_1727(display);
        int    lw      = tr.method_1727(name);
        if(isED())
        {
            // E:D label: sharp bar style with accent left edge
            int bgCol  = (colour & 0x00FFFFFF) | 0xCC000000;
            // The badge is 11 px tall (cz-5 to cz+6) and 6 px wider than half the text on each
            // side. With dlw 30 it spans cx-21 to cx+21. Its background keeps the zone RGB at
            // alpha 0xCC, not passed through opacity().
            ctx.method_25294(cx - dlw/2 - 6, cz - 5, cx + dlw/2 + 6, cz + 6, bgCol);
            // Left accent bar on label
            ctx.method_25294(cx - dlw/2 - 6, cz - 5, cx - dlw/2 - 4, cz + 6, colour | 0xFF000000);
            // Right accent bar
            ctx.method_25294(cx + dlw/2 + 4, cz - 5, cx + dlw/2 + 6, cz + 6, colour | 0xFF000000);
            // Top+bottom accent caps
            ctx.method_25294(cx - 2, cz - 5, cx + 2, cz - 3, colour | 0xFF000000);
            ctx.method_25294(cx - 2, cz + 4, cx + 2, cz + 6, colour | 0xFF000000);
            // The text is drawn last so it stays above the bars, left-aligned at cx - dlw/2 to
            // centre it in the badge.
            ctx.method_27535(tr, class_2561.method_43470("\u00a7f" + display), cx - dlw/2, cz - 4, colour | 0xFF000000);
        }
        else if(hasGlow())
        {
            int bgCol = (colour & 0x00FFFFFF) | 0xCC000000;
            ctx.method_25294(cx - dlw/2-6, cz-5, cx + dlw/2+6, cz+6, bgCol);
            ctx.method_25294(cx - dlw/2-6, cz-5, cx - dlw/2-4, cz+6, colour | 0xFF000000);
            ctx.method_25294(cx + dlw/2+4, cz-5, cx + dlw/2+6, cz+6, colour | 0xFF000000);
            ctx.method_27535(tr, class_2561.method_43470("\u00a7f" + display), cx - dlw/2, cz-4, colour | 0xFF000000);
        }
        else
        {
            // The plain badge is a translucent black box with 2 px padding, and the text colour is
            // fixed to opaque white.
            ctx.method_25294(cx - lw/2 - 2, cz - 5, cx + lw/2 + 2, cz + 6, 0xAA000000);
            ctx.method_27535(tr, class_2561.method_43470("\u00a7f" + display), cx - lw/2, cz - 4, 0xFFFFFFFF);
        }
    }

    // -----------------------------------------------------------------------
    // Text helpers
    // -----------------------------------------------------------------------

    public static void drawText(class_332 ctx, class_327 tr,
                                String text, int x, int y, int colour)
    {
        // fmt runs before the text component is built, then opacity scales the colour's alpha.
        ctx.method_27535(tr, class_2561.method_43470(fmt(text)), x, y, opacity(colour));
    }

    public static void drawTextCentered(class_332 ctx, class_327 tr,
                                        String text, int cx, int y, int colour)
    {
        ctx.method_27534(tr, class_2561.method_43470(fmt(text)), cx, y, opacity(colour));
    }

    /**
     * The raw variants skip fmt, so the string is drawn exactly as given; only the colour is
     * opacity-scaled.
     */
    public static void drawTextRaw(class_332 ctx, class_327 tr,
                                   String text, int x, int y, int colour)
    {
        ctx.method_27535(tr, class_2561.method_43470(text), x, y, opacity(colour));
    }

    public static void drawTextRawCentered(class_332 ctx, class_327 tr,
                                           String text, int cx, int y, int colour)
    {
        ctx.method_27534(tr, class_2561.method_43470(text), cx, y, opacity(colour));
    }

    // -----------------------------------------------------------------------
    // Row background
    // -----------------------------------------------------------------------

    public static int rowColour(int index)
    {
        ThemeManager.Theme t = ThemeManager.getActive();
        // Even indices use rowA and odd use rowB. A negative odd index gives -1 from %, which is
        // not 0, so it also maps to rowB.
        return opacity(index % 2 == 0 ? t.rowA : t.rowB);
    }

    // -----------------------------------------------------------------------
    // Bresenham line
    // -----------------------------------------------------------------------

    public static void drawBresLine(class_332 ctx, int x1, int y1, int x2, int y2,
                                    int col, int clipX, int clipY, int clipW, int clipH)
    {
        // This is Bresenham with one error term. dy is kept negative so that err = dx + dy handles
        // every octant with the same two tests.
        int dx  =  Math.abs(x2 - x1);
        int sx  =  x1 < x2 ? 1 : -1;
        int dy  = -Math.abs(y2 - y1);
        int sy  =  y1 < y2 ? 1 : -1;
        int err =  dx + dy;

        while(true)
        {
            // Pixels outside the inclusive clip rectangle are skipped but still stepped through,
            // so the cost follows the full line length, not the visible part.
            if(x1 >= clipX && x1 <= clipX + clipW
                    && y1 >= clipY && y1 <= clipY + clipH)
                ctx.method_25294(x1, y1, x1 + 1, y1 + 1, col);

            // Both endpoints are plotted, and a zero-length line plots exactly one pixel. From
            // (0,0) to (3,1) with err starting at 2, the pixels are (0,0), (1,0), (2,1), (3,1).
            if(x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            // e2 >= dy advances x and e2 <= dx advances y, and both can fire in one step for a
            // diagonal move. The inner checks stop at an endpoint axis so the loop cannot
            // overshoot.
            if(e2 >= dy) { if(x1 == x2) break; err += dy; x1 += sx; }
            if(e2 <= dx) { if(y1 == y2) break; err += dx; y1 += sy; }
        }
    }

    private static void drawThickLine(class_332 ctx, int x1, int y1, int x2, int y2,
                                      int col, int thickness,
                                      int clipX, int clipY, int clipW, int clipH)
    {
        // Offsets inside a disc of radius squared thickness²+1 each get a shifted copy of the
        // line. Thickness 1 admits all 9 offsets of a 3x3 block, thickness 2 admits 21 of the 25
        // (the four (±2,±2) corners fail), and thickness 0 draws one line.
        for(int ox = -thickness; ox <= thickness; ox++)
            for(int oy = -thickness; oy <= thickness; oy++)
                if(ox*ox + oy*oy <= thickness*thickness + 1)
                    drawBresLine(ctx, x1+ox, y1+oy, x2+ox, y2+oy, col, clipX, clipY, clipW, clipH);
    }
}
