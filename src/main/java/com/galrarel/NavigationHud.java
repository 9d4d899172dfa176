/*
 * Draws a navigation panel in the top-right corner of the screen while NavigationManager reports
 * an active route, showing the /pw command, waypoint progress, the current target label, the
 * distance and a direction arrow. render pulls every value from NavigationManager's static getters
 * on each call and keeps no state of its own, so the panel always reflects the manager's latest
 * values. The arrow is built by drawArrow, which computes a rotated triangle, fills it row by row
 * through drawFilledTriangle and intersections, and then rings it with a dotted circle.
 */
package com.galrarel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public class NavigationHud {

    /**
     * Gap in pixels from the screen edge and inner margin for text; also used to inset the arrow
     * from the box's right edge.
     */
    private static final int PAD    = 8;
    private static final int BOX_W  = 160;
    private static final int BOX_H  = 72;
    private static final int ARROW_SIZE = 20;

    public static void render(class_332 ctx, class_9779 tickCounter) {
        if (!NavigationManager.isActive()) return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.method_22683() == null) return;

        // Only the width is needed because the box is anchored to the top edge.
        int screenW = mc.method_22683().method_4486();

        // Top-right anchor
        int x = screenW - BOX_W - PAD;
        // With a scaled width of 480 the box spans x 312..472 and y 8..80.
        int y = PAD;

        // ── Background ──────────────────────────────────────────────
        ctx.method_25294(x, y, x + BOX_W, y + BOX_H, 0xCC000000);
        ctx.method_49601(x, y, BOX_W, BOX_H, 0xFF00AAFF);

        // ── Title: PW pot ────────────────────────────────────────────
        ctx.method_27535(mc.field_1772,
                class_2561.method_43470("§b" + NavigationManager.getPwCommand()),
                x + PAD, y + 6, 0xFFFFFF);

        // ── Waypoint progress ────────────────────────────────────────
        int wpi = NavigationManager.getWaypointIndex();
        int wpc = NavigationManager.getWaypointCount();
        // An index equal to the count means every waypoint is passed; with no waypoints the count
        // is 0, so the panel shows "Final destination" straight away. For index 2 of 3 it shows
        // "Waypoint 3 / 3".
        String progress = wpi < wpc
                ? "§7Waypoint §f" + (wpi + 1) + " §7/ §f" + wpc
                : "§7Final destination";
        ctx.method_27535(mc.field_1772,
                class_2561.method_43470(progress),
                x + PAD, y + 18, 0xFFFFFF);

        // ── Target item label ────────────────────────────────────────
        String label = NavigationManager.getTargetLabel();
        // The label can be null when navigation was started without an item label, and then the
        // line is left blank.
        if (label != null) {
            // Labels over 18 characters are cut to 16 plus an ellipsis, so a 19-character label
            // becomes 17 characters and fits beside the arrow.
            String display = label.length() > 18 ? label.substring(0, 16) + "…" : label;
            ctx.method_27535(mc.field_1772,
                    class_2561.method_43470("§f" + display),
                    x + PAD, y + 28, 0xFFFFFF);
        }

        // ── Distance ─────────────────────────────────────────────────
        double dist = NavigationManager.getDistanceToTarget();
        // Exactly 1000 still shows as "1000m"; 1500 shows as "1.5km".
        String distStr = dist > 1000
                ? String.format("§e%.1fkm", dist / 1000)
                : String.format("§e%.0fm", dist);
        ctx.method_27535(mc.field_1772,
                class_2561.method_43470(distStr),
                x + PAD, y + 40, 0xFFFFFF);

        // ── Arrow ────────────────────────────────────────────────────
        int arrowX = x + BOX_W - ARROW_SIZE - PAD;
        // The arrow sits centred vertically at the right of the box: x + 132, y + 26 for the
        // 20-pixel size.
        int arrowY = y + BOX_H / 2 - ARROW_SIZE / 2;
        float relAngle = NavigationManager.getRelativeAngle();
        drawArrow(ctx, arrowX, arrowY, ARROW_SIZE, relAngle);
    }

    /**
     * Draws a simple filled triangle arrow pointing in the given degrees
     * (0 = up/forward, positive = right, negative = left)
     */
    private static void drawArrow(class_332 ctx, int ax, int ay, int size, float angle) {
        // The sine gives the screen x offset and the negated cosine gives the y offset, because
        // screen y grows downward; angle 0 therefore points to the top of the box.
        double rad = Math.toRadians(angle);
        // Tip of arrow
        int cx = ax + size / 2;
        int cy = ay + size / 2;
        // For size 20 the centre is offset 10 and the tip radius is 8, leaving room for the ring
        // at radius 10.
        int r  = size / 2 - 2;
        int tipX = cx + (int)(Math.sin(rad) * r);
        int tipY = cy - (int)(Math.cos(rad) * r);

        // Two base corners
        double leftRad  = rad - Math.PI * 0.7;
        // The base corners sit 126 degrees either side of the tip at 0.6 of the radius. At angle 0
        // and r = 8 this gives the tip at (cx, cy-8) and corners at (cx-3, cy+2) and (cx+3, cy+2)
        // after truncation, forming a narrow arrowhead.
        double rightRad = rad + Math.PI * 0.7;
        int blX = cx + (int)(Math.sin(leftRad)  * r * 0.6);
        int blY = cy - (int)(Math.cos(leftRad)  * r * 0.6);
        int brX = cx + (int)(Math.sin(rightRad) * r * 0.6);
        int brY = cy - (int)(Math.cos(rightRad) * r * 0.6);

        // Fill the triangle with horizontal scanlines
        drawFilledTriangle(ctx, tipX, tipY, blX, blY, brX, brY, 0xFF00AAFF);

        // Circle outline
        drawCircleOutline(ctx, cx, cy, r + 2, 0xFF005599);
    }

    private static void drawFilledTriangle(class_332 ctx,
                                           int x1, int y1,
                                           int x2, int y2,
                                           int x3, int y3,
                                           int colour) {
        int minY = Math.min(y1, Math.min(y2, y3));
        int maxY = Math.max(y1, Math.max(y2, y3));
        // Each row from the highest to the lowest vertex is filled between the two edge crossings;
        // rows with no pair of crossings are skipped.
        for (int scanY = minY; scanY <= maxY; scanY++) {
            int[] intersections = intersections(scanY, x1, y1, x2, y2, x3, y3);
            if (intersections != null && intersections[0] != intersections[1]) {
                int left  = Math.min(intersections[0], intersections[1]);
                int right = Math.max(intersections[0], intersections[1]);
                // The right edge is passed as right + 1 so the pixel at the right crossing is
                // included in the span.
                ctx.method_25294(left, scanY, right + 1, scanY + 1, colour);
            }
        }
    }

    /**
     * Returns the x positions where the row crosses two triangle edges, or null when fewer than
     * two edges cross it.
     */
    private static int[] intersections(int scanY,
                                       int x1, int y1,
                                       int x2, int y2,
                                       int x3, int y3) {
        int count = 0;
        int[] result = new int[2];
        int[][] edges = {{x1, y1, x2, y2}, {x2, y2, x3, y3}, {x3, y3, x1, y1}};
        for (int[] e : edges) {
            int ex1 = e[0], ey1 = e[1], ex2 = e[2], ey2 = e[3];
            // Half-open test: an edge counts when one end is at or above the row and the other is
            // strictly below. A vertex shared by two edges is counted only once, and horizontal
            // edges never pass, so the division below never has a zero denominator. The bottom row
            // therefore finds no crossings.
            if ((ey1 <= scanY && ey2 > scanY) || (ey2 <= scanY && ey1 > scanY)) {
                // Integer division truncates toward zero. For the edge (13,12)-(10,2) at row 7: 13
                // + (-5)(-3)/(-10) = 13 - 1 = 12.
                int x = ex1 + (scanY - ey1) * (ex2 - ex1) / (ey2 - ey1);
                if (count < 2) result[count++] = x;
            }
        }
        return count == 2 ? result : null;
    }

    private static void drawCircleOutline(class_332 ctx, int cx, int cy, int r, int colour) {
        // Plots 72 single-pixel dots at 5-degree steps rather than a continuous line.
        for (int deg = 0; deg < 360; deg += 5) {
            double rad = Math.toRadians(deg);
            int px = cx + (int)(Math.cos(rad) * r);
            int py = cy + (int)(Math.sin(rad) * r);
            ctx.method_25294(px, py, px + 1, py + 1, colour);
        }
    }
}
