/*
 * Shows a client-side full-screen map: averaged terrain tiles from ChunkColourCache, shop zones
 * from ZoneManager as filled polygons coloured by their lowest known stock, and a sidebar listing
 * each zone with its item stocks. Each frame draws its layers in a fixed order: terrain, grid,
 * zones, the zone being drawn, the player, the sidebar, the dialog overlays, and the widgets last.
 * Mouse and key handlers change shared fields (map centre, zoom, pending corners, the selection
 * set and three dialog flags), and the next frame reads them back. While any dialog flag is set,
 * clicks, scrolls and keys reach only the widgets and that dialog's Enter/Escape handling. Stock
 * counts come from ShopScanner snapshots, copied into a local map when the screen opens and after
 * each scan.
 */
package com.galrarel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Full-screen minimap with:
 *   • Cached terrain colours
 *   • Lag-reduction mode (larger terrain tiles)
 *   • Shaped-zone polygon fills coloured by stock level
 *   • Sidebar list of zones and their item stocks
 *   • Drawing, selecting and editing zones
 */
@Environment(EnvType.CLIENT)
public class MinimapScreen extends class_437 {

    /**
     * World X/Z shown at the centre of the map area. Dragging and the Centre button move it, and
     * all four coordinate helpers measure from it.
     */
    private double mapCenterX, mapCenterZ;
    /**
     * Blocks per screen pixel, not a magnification: screenToWorld multiplies by it, so 2.0 shows
     * twice as many blocks as 1.0. zoom() steps it by a factor of 1.25 and clamps it to
     * ZOOM_MIN..ZOOM_MAX.
     */
    private double zoom = 1.0;
    private static final double ZOOM_MIN = 0.25, ZOOM_MAX = 8.0;

    private boolean dragging = false;
    /**
     * Set on left press: the press position in pixels and the map centre at that moment. The drag
     * handler derives the new centre from these fixed values instead of adding per-event deltas,
     * so the map stays pinned under the cursor.
     */
    private double  dragStartX, dragStartY, dragOriginX, dragOriginZ;
    private boolean drawMode     = false;
    private class_4185 drawButton;
    /**
     * Selects 6-block instead of 4-block terrain tiles in drawTerrain, which cuts the number of
     * filled rectangles per frame. Init also reads it to label its button.
     */
    private boolean lagReduction = false;

    /**
     * Corners placed by right-click in draw mode, each stored as {x, 64, z} in world blocks; only
     * indexes 0 and 2 are projected. The list is cleared on cancel, when draw mode is switched
     * off, and after a zone is saved.
     */
    private final List<int[]> drawCorners = new ArrayList<>();
    /**
     * While true, render draws the naming box and the key handler routes Enter and Escape to
     * confirmZoneName and cancelNaming.
     */
    private boolean namingZone = false;
    private class_342 zoneNameField;

    // Multi-select — empty = nothing selected
    private final Set<String> selectedZones = new LinkedHashSet<>();
    /**
     * Holds the first name in selectedZones' insertion order, or null when the set is empty. Every
     * place that changes the set updates it as well. Single-zone dialogs and messages read it.
     */
    private String selectedZone = null;

    /**
     * Created in init but only shown while a selection exists; render recomputes their visibility
     * at the start of every frame.
     */
    private class_4185 deleteButton, deselectButton, setThresholdButton;
    private class_342 thresholdField;
    /**
     * While true, render draws the threshold box, Enter and Escape go to confirmThreshold and
     * cancelThreshold, and clicks and scrolls bypass the map.
     */
    private boolean settingThreshold = false;

    private class_4185 setOwnerButton;
    private class_342 ownerField;
    private boolean settingOwner = false;
    /**
     * Item name to last known stock count. putAll only adds or overwrites, so an item missing from
     * a later snapshot keeps its older count. Items absent from the map count as unknown: they
     * show as "?" and zone colouring ignores them.
     */
    private final Map<String, Integer> stockByItem = new HashMap<>();

    /**
     * Index of the first entry of drawSidebar's flat zone/item list to draw. Each wheel notch over
     * the sidebar moves it by one entry.
     */
    private int itemListScrollOffset = 0;

    // ── Colours ──────────────────────────────────────────────────────────────
    private static final int COL_PLAYER    = 0xFFFFFFFF;
    /**
     * Alpha byte 0x44 keeps the fill translucent, so terrain shows through zones without stock
     * data.
     */
    private static final int COL_ZONE_FILL = 0x4400AAFF;
    private static final int COL_ZONE_EDGE = 0xFF00AAFF;
    private static final int COL_ZONE_SEL  = 0xFFFFFF00;
    /**
     * Colour of pending corner markers and edges. The closing edge uses the same RGB at partial
     * alpha.
     */
    private static final int COL_DRAW      = 0xFF00FF88;

    // ── Layout ────────────────────────────────────────────────────────────────
    private int mapX, mapY, mapW, mapH, sidebarW, btnW, sx;

    /**
     * Theme colours are fetched on every call instead of being stored in fields.
     */
    private int COL_BG()           { return ThemeManager.bg(); }
    private int COL_GRID()         { return 0x33FFFFFF; }
    private int COL_TEXT()         { return ThemeManager.text(); }

    /**
     * Centres the map on the player when one exists; otherwise the centre stays at 0,0. Copying
     * the stock snapshot lets the first frame colour zones without a scan.
     */
    public MinimapScreen() {
        super(class_2561.method_43470("GalraRel — Zone Map"));
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            mapCenterX = client.field_1724.method_23317();
            mapCenterZ = client.field_1724.method_23321();
        }
        stockByItem.putAll(ShopScanner.getLastStockSnapshot());
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Pausing here is undone in method_25432 when the screen is left, so both must stay
        // paired; init runs again on returning from Settings or Theme.
        ChunkColourCache.setPaused(true);
        // The sidebar is a fifth of the screen width, clamped to 120..160 px: a 1000 px screen
        // gets 160 and a 500 px screen gets 120. sx is its left edge.
        sidebarW = Math.max(120, Math.min(160, this.field_22789 / 5));
        btnW = sidebarW - 10;   // buttons always leave 5px margin each side
        sx   = this.field_22789 - sidebarW - 5;
        // The map spans from x=10 to 10 px left of the sidebar's left edge, with 10 px margins
        // above and below.
        mapX=10; mapY=10; mapW=this.field_22789-sidebarW-20; mapH=this.field_22790-20;

        // Zoom buttons
        int sy=10;
        // "+" calls zoom(false), which divides blocks-per-pixel and so magnifies; "−" multiplies
        // it and shows more area.
        method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> zoom(false))
                .method_46434(sx, sy, 20, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("−"), b -> zoom(true))
                .method_46434(sx+22, sy, 20, 20).method_46431());
        sy+=26;

        // Draw mode button
        drawButton = method_37063(class_4185.method_46430(class_2561.method_43470(drawMode ? "§aDraw: ON" : "§7Draw: OFF"),
                b -> toggleDrawMode(b)).method_46434(sx, sy, btnW, 20).method_46431());
        sy+=24;
        // Top column: zoom pair at y=10, then Draw, Finish, Cancel and Centre. The last ends at
        // y=130, below which the sidebar text starts at 160.
        method_37063(class_4185.method_46430(class_2561.method_43470("Finish Zone"), b -> promptZoneName())
                .method_46434(sx, sy, btnW, 20).method_46431());
        sy+=24;
        method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> cancelDraw())
                .method_46434(sx, sy, btnW, 20).method_46431());
        sy+=26;
        method_37063(class_4185.method_46430(class_2561.method_43470("Centre"), b -> centreOnPlayer())
                .method_46434(sx, sy, btnW, 20).method_46431());

        // Bottom buttons — bottom panel always visible
        int bsy = this.field_22790 - 104;
        int zbsy = this.field_22790 - 192;   // zone edit buttons: 88px above bottom panel
        // Four 20 px buttons 24 px apart, starting 104 px above the bottom, so the last one ends
        // 12 px above the screen edge.
        method_37063(class_4185.method_46430(class_2561.method_43470("Scan Now"), b -> runScan())
                .method_46434(sx, bsy, btnW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("⚙ Settings"), b -> openSettings())
                .method_46434(sx, bsy+24, btnW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("🎨 Theme"), b -> openTheme())
                .method_46434(sx, bsy+48, btnW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(lagReduction ? "§a⚡ Lag: ON" : "§7⚡ Reduce Lag"),
                b -> toggleLagReduction()).method_46434(sx, bsy+72, btnW, 20).method_46431());

        // Zone edit buttons — hidden unless a zone is selected
        deleteButton = class_4185.method_46430(class_2561.method_43470("§cDelete Zone"), b -> deleteSelected())
                .method_46434(sx, zbsy, btnW, 18).method_46431();
        // Clears the set and selectedZone together, so the rule kept on selectedZone still holds.
        deselectButton = class_4185.method_46430(class_2561.method_43470("§7Deselect"), b -> {
            selectedZones.clear(); selectedZone = null;
        }).method_46434(sx, zbsy+22, btnW, 18).method_46431();
        setThresholdButton = class_4185.method_46430(class_2561.method_43470("§bSet Threshold"), b -> promptThreshold())
                .method_46434(sx, zbsy+44, btnW, 18).method_46431();
        setOwnerButton = class_4185.method_46430(class_2561.method_43470("§dSet Owner"), b -> promptOwner())
                .method_46434(sx, zbsy+66, btnW, 18).method_46431();

        // Added like the others, but render hides them again each frame unless a zone is selected.
        // Set Owner also needs exactly one zone.
        method_37063(deleteButton); method_37063(deselectButton);
        method_37063(setThresholdButton); method_37063(setOwnerButton);

        // Setting threshold for zone
        thresholdField = new class_342(field_22793, this.field_22789/2-60, this.field_22790/2+10,
                120, 20, class_2561.method_43470("Threshold"));
        // Threshold input allows 6 characters. Each dialog field starts hidden and unfocused, and
        // the matching prompt method shows and focuses it.
        thresholdField.method_1880(6); thresholdField.method_1862(false); thresholdField.method_25365(false);
        method_37063(thresholdField);

        // Setting zone owner
        ownerField = new class_342(field_22793, this.field_22789/2-100, this.field_22790/2+10,
                200, 20, class_2561.method_43470("Owner name"));
        ownerField.method_1880(32); ownerField.method_1862(false); ownerField.method_25365(false);
        method_37063(ownerField);

        // Name field for draw mode
        zoneNameField = new class_342(field_22793, this.field_22789/2-100, this.field_22790/2+10,
                200, 20, class_2561.method_43470("Zone name"));
        // Each dialog field sits 10 px below the screen middle, inside the box that render centres
        // on the screen (for naming, from height/2-35 to height/2+35).
        zoneNameField.method_1880(32); zoneNameField.method_1862(false); zoneNameField.method_25365(false);
        method_37063(zoneNameField);
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Visibility is decided before anything is drawn, so hover and clicks on the edit buttons
        // match the current selection.
        boolean zoneSelected = !selectedZones.isEmpty();
        deleteButton.field_22764 = zoneSelected;
        deselectButton.field_22764 = zoneSelected;
        setThresholdButton.field_22764 = zoneSelected;
        setOwnerButton.field_22764 = zoneSelected && selectedZones.size()==1;

        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0D0D1A);

        // Map background and terrain
        ctx.method_25294(mapX, mapY, mapX+mapW, mapY+mapH,
                UIRenderer.opacity(ThemeManager.mapBg()));
        // Each layer paints over the one before it: zones cover terrain and grid, pending corners
        // cover zones, and the player marker sits on top.
        drawTerrain(ctx);
        drawGrid(ctx);
        drawZones(ctx, mouseX, mouseY);
        drawPendingZone(ctx);
        drawPlayer(ctx);
        UIRenderer.drawBorderStyled(ctx, mapX, mapY, mapW, mapH, ThemeManager.border());

        // The sidebar and coordinate readout are drawn after the map border so nothing on the map
        // covers them.
        drawSidebar(ctx, mouseX, mouseY);
        drawCoordTooltip(ctx, mouseX, mouseY);

        // This hint and the selection text both use the map's top-left corner. The selection text
        // is drawn only outside draw mode, so the two never overlap.
        if (drawMode && !namingZone) {
            String msg = drawCorners.isEmpty()
                    ? "§aDraw Mode — Right-click to place corners"
                    : "§aDrawing §7(" + drawCorners.size() + " corners) — Press §aFinish Zone §7when done";
            ctx.method_27535(field_22793, class_2561.method_43470(msg), mapX+4, mapY+4, COL_TEXT());
        }

        // Impersonation banner
        if (RoleManager.isImpersonating()) {
            String roleStr = RoleManager.getRole().name().toLowerCase();
            String banner = "§c⚠ Previewing as " + roleStr +
                    (RoleManager.getPw() != null ? " of " + RoleManager.getPw() : "") +
                    " §7— §f/galrarel stopreview §7to exit";
            // The banner box is the text width plus 10 px, centred horizontally on the map and
            // spanning from 22 to 4 px above its bottom edge.
            int bw = field_22793.method_1727(banner) + 10;
            ctx.method_25294(mapX+mapW/2 - bw/2 - 2, mapY+mapH-22,
                    mapX+mapW/2 + bw/2 + 2, mapY+mapH-4, 0xCC660000);
            ctx.method_27534(field_22793, class_2561.method_43470(banner),
                    mapX+mapW/2, mapY+mapH-18, 0xFFFF4444);
        }

        // Selected zones info
        if (!selectedZones.isEmpty() && !drawMode) {
            String selText = selectedZones.size() == 1
                    ? "§eSelected: §f" + selectedZone + " §7(Ctrl+click to add more)"
                    : "§eSelected §f" + selectedZones.size() + " zones §7(Ctrl+click to toggle · click to clear)";
            ctx.method_27535(field_22793, class_2561.method_43470(selText), mapX+4, mapY+4, COL_TEXT());
        }

        // Zone name input overlay
        if (namingZone) {
            // The dim layer covers the whole screen. The text field is drawn later by the super
            // render call, so it appears on top of this box.
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
            int bw=240, bh=70, bx=this.field_22789/2-bw/2, by=this.field_22790/2-bh/2;
            if (ThemeManager.edStyle()) {
                ctx.method_25294(bx, by, bx+bw, by+bh, UIRenderer.opacity(0xFF1A1A2E));
                UIRenderer.drawBorderStyled(ctx, bx, by, bw, bh, 0xFF00AAFF);
            } else {
                ctx.method_25294(bx, by, bx+bw, by+bh, 0xFF1A1A2E);
                ctx.method_49601(bx, by, bw, bh, 0xFF00AAFF);
            }
            ctx.method_27534(field_22793, class_2561.method_43470("§fName this zone:"), this.field_22789/2, by+10, COL_TEXT());
            ctx.method_27534(field_22793, class_2561.method_43470("§7Enter to confirm · Esc to cancel"), this.field_22789/2, by+bh-14, 0xFFAAAAAA);
        }

        // Requires selectedZone as well as the flag. The title switches to a zone count when more
        // than one zone is selected.
        if (settingThreshold && selectedZone != null) {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
            int bw=260, bh=80, bx=this.field_22789/2-bw/2, by=this.field_22790/2-bh/2;
            if (ThemeManager.edStyle()) {
                ctx.method_25294(bx, by, bx+bw, by+bh, UIRenderer.opacity(0xFF1A1A2E));
                UIRenderer.drawBorderStyled(ctx, bx, by, bw, bh, 0xFF00AAFF);
            } else {
                ctx.method_25294(bx, by, bx+bw, by+bh, 0xFF1A1A2E);
                ctx.method_49601(bx, by, bw, bh, 0xFF00AAFF);
            }
            String threshTitle = selectedZones.size()==1
                    ? "§bZone threshold for: §f" + selectedZone
                    : "§bZone threshold for §f" + selectedZones.size() + " §bzones";
            ctx.method_27534(field_22793, class_2561.method_43470(threshTitle),
                    this.field_22789/2, by+8, COL_TEXT());
            ctx.method_27534(field_22793, class_2561.method_43470("§7Sets threshold for all items in this zone"), this.field_22789/2, by+20, 0xFFAAAAAA);
            ctx.method_27534(field_22793, class_2561.method_43470("§7Enter to confirm · Esc to cancel"), this.field_22789/2, by+bh-12, 0xFFAAAAAA);
        }

        // Shows the global owner from config as the value a blank entry falls back to, matching
        // confirmOwner storing null for blank input.
        if (settingOwner && selectedZone != null) {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
            int bw=280, bh=90, bx=this.field_22789/2-bw/2, by=this.field_22790/2-bh/2;
            if (ThemeManager.edStyle()) {
                ctx.method_25294(bx, by, bx+bw, by+bh, UIRenderer.opacity(0xFF1A1A2E));
                UIRenderer.drawBorderStyled(ctx, bx, by, bw, bh, 0xFFDD44DD);
            } else {
                ctx.method_25294(bx, by, bx+bw, by+bh, 0xFF1A1A2E);
                ctx.method_49601(bx, by, bw, bh, 0xFFDD44DD);
            }
            ctx.method_27534(field_22793, class_2561.method_43470("§dZone owner for: §f" + selectedZone),
                    this.field_22789/2, by+8, COL_TEXT());
            ctx.method_27534(field_22793,
                    class_2561.method_43470("§7Leave blank to use global owner (§f" + GalraRelClient.config.watchedOwner + "§7)"),
                    this.field_22789/2, by+20, 0xFFAAAAAA);
            ctx.method_27534(field_22793, class_2561.method_43470("§7Enter to confirm · Esc to cancel"),
                    this.field_22789/2, by+bh-12, 0xFFAAAAAA);
        }

        // Called last so buttons and text fields paint over the map and the dim overlays.
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    // ── Terrain rendering ─────────────────────────────────────────────────────

    private void drawTerrain(class_332 ctx) {
        // Tiles are aligned to world multiples of tileSize so they don't shimmer while panning.
        // With tileSize 4, a left edge at world -5.5 floors to -6, and floorDiv(-6,4)*4 gives -8.
        int tileSize = lagReduction ? 6 : 4;
        int worldLeft   = Math.floorDiv((int) Math.floor(screenToWorldX(mapX)), tileSize) * tileSize;
        int worldRight  = (int) Math.ceil(screenToWorldX(mapX+mapW));
        int worldTop    = Math.floorDiv((int) Math.floor(screenToWorldZ(mapY)), tileSize) * tileSize;
        int worldBot    = (int) Math.ceil(screenToWorldZ(mapY+mapH));

        for (int wx = worldLeft; wx < worldRight; wx += tileSize) {
            for (int wz = worldTop; wz < worldBot; wz += tileSize) {
                // Sample four points of the tile
                int c00 = ChunkColourCache.getColour(wx, wz);
                int c10 = ChunkColourCache.getColour(wx+3, wz);
                int c01 = ChunkColourCache.getColour(wx, wz+3);
                int c11 = ChunkColourCache.getColour(wx+3, wz+3);

                // Skip tiles with no known colour
                int filled = (c00!=0?1:0)+(c10!=0?1:0)+(c01!=0?1:0)+(c11!=0?1:0);
                if (filled == 0) continue;

                // Average of the known samples
                int r=0,g=0,b=0,cnt=0;
                for (int c : new int[]{c00,c10,c01,c11}) {
                    if (c!=0) { r+=(c>>16)&0xFF; g+=(c>>8)&0xFF; b+=c&0xFF; cnt++; }
                }
                // Channels are averaged separately and alpha is forced opaque. Known samples
                // 0xFF100000 and 0xFF300000 with two unknowns give red (0x10+0x30)/2 = 0x20, so
                // the tile is 0xFF200000.
                int avg = 0xFF000000|(r/cnt)<<16|(g/cnt)<<8|(b/cnt);

                // Tiles that cross the map border are clipped to it, and fully clipped tiles are
                // skipped by the next check.
                int sx1 = Math.max(worldToScreenX(wx), mapX);
                int sz1 = Math.max(worldToScreenZ(wz), mapY);
                int sx2 = Math.min(worldToScreenX(wx+tileSize), mapX+mapW);
                int sz2 = Math.min(worldToScreenZ(wz+tileSize), mapY+mapH);
                if (sx2<=sx1||sz2<=sz1) continue;
                ctx.method_25294(sx1, sz1, sx2, sz2, avg);
            }
        }
    }

    private void drawGrid(class_332 ctx) {
        // Grid lines fall on world multiples of 16. Their spacing in pixels is 16/zoom, and the
        // grid is dropped once lines would be under 4 px apart, which happens when zoom exceeds 4.
        double gridPixels = 16.0/zoom;
        if (gridPixels < 4) return;
        double startWorldX = screenToWorldX(mapX);
        // Snaps down to the multiple of 16 at or left of the map edge; for example, -20 becomes
        // -32.
        double firstGridX  = Math.floor(startWorldX/16)*16;
        for (double wx = firstGridX; wx < screenToWorldX(mapX+mapW); wx += 16) {
            int x = worldToScreenX(wx);
            if (x<mapX||x>mapX+mapW) continue;
            ctx.method_25294(x, mapY, x+1, mapY+mapH, COL_GRID());
        }
        double startWorldZ = screenToWorldZ(mapY);
        double firstGridZ  = Math.floor(startWorldZ/16)*16;
        for (double wz = firstGridZ; wz < screenToWorldZ(mapY+mapH); wz += 16) {
            int y = worldToScreenZ(wz);
            if (y<mapY||y>mapY+mapH) continue;
            ctx.method_25294(mapX, y, mapX+mapW, y+1, COL_GRID());
        }
    }

    // ── Shaped zone fills ─────────────────────────────────────────────────────

    private void drawZones(class_332 ctx, int mouseX, int mouseY) {
        for (ZoneManager.ShopZone zone : ZoneManager.get().getZones().values()) {
            // Zones with fewer than 2 corners are not drawn. Two-corner zones reach fillPolygon's
            // bounding-box branch.
            if (zone.corners == null || zone.corners.size() < 2) continue;
            boolean isSelected = selectedZones.contains(zone.name);
            int fillColour = getZoneStockColour(zone);
            int edgeColour = isSelected ? COL_ZONE_SEL : (fillColour | 0xFF000000);

            // Build screen polygon
            List<int[]> screenCorners = new ArrayList<>();
            for (int[] c : zone.corners) {
                // Only x and z are projected; the stored y plays no part in drawing.
                screenCorners.add(new int[]{ worldToScreenX(c[0]), worldToScreenZ(c[2]) });
            }

            // Fill using scanline polygon fill
            fillPolygon(ctx, screenCorners, fillColour);

            // Edge
            UIRenderer.drawZoneEdge(ctx, screenCorners, fillColour, isSelected, mapX, mapY, mapW, mapH);

            // Label
            int cx = screenCorners.stream().mapToInt(c->c[0]).sum() / screenCorners.size();
            // The label sits at the mean of the projected corners: (100,50), (200,50) and
            // (150,150) give (150,83). It is drawn only when that point is on the map.
            int cz = screenCorners.stream().mapToInt(c->c[1]).sum() / screenCorners.size();
            if (inMapBounds(cx, cz)) {
                int lw = field_22793.method_1727(zone.name);
                ctx.method_25294(cx-lw/2-2, cz-5, cx+lw/2+2, cz+6, 0xAA000000);
                UIRenderer.drawText(ctx, field_22793, zone.name, cx-lw/2, cz-4, COL_TEXT());
            }

            // Stock bar
            if (!zone.assignedItems.isEmpty()) {
                // Fullness of the bar, from 0 to 1, based on the zone's highest item stock; see
                // getZoneStockRatio.
                float ratio = getZoneStockRatio(zone);
                drawZoneStockBar(ctx, screenCorners, ratio, fillColour | 0xFF000000);
            }

            // Hover tooltip with item stocks
            if (!namingZone && mouseX>=mapX && mouseX<=mapX+mapW && mouseY>=mapY && mouseY<=mapY+mapH) {
                // Each zone that contains the hovered world point draws its own tooltip, so
                // overlapping zones stack tooltips in map iteration order.
                int wmx=(int)screenToWorldX(mouseX), wmz=(int)screenToWorldZ(mouseY);
                if (zone.containsPoint(wmx, wmz)) drawZoneTooltip(ctx, zone, mouseX, mouseY);
            }
        }
    }

    /**
     * With two corners, the points are treated as opposite corners of a rectangle and its bounding
     * box is filled, clipped to the map.
     */
    private void fillPolygon(class_332 ctx, List<int[]> pts, int colour) {
        if (pts.size()<3) {
            // Fallback to bounding box
            int[] b=polygonBounds(pts);
            int sx1=Math.max(b[0],mapX), sz1=Math.max(b[1],mapY);
            int sx2=Math.min(b[2],mapX+mapW), sz2=Math.min(b[3],mapY+mapH);
            if (sx2>sx1&&sz2>sz1) ctx.method_25294(sx1,sz1,sx2,sz2,colour);
            return;
        }
        // Scanline fill
        int[] bounds=polygonBounds(pts);
        // Only rows inside both the polygon's bounds and the map are scanned.
        int minY=Math.max(bounds[1],mapY), maxY=Math.min(bounds[3],mapY+mapH);
        int n=pts.size();
        for (int y=minY;y<=maxY;y++) {
            List<Integer> intersections=new ArrayList<>();
            for (int i=0;i<n;i++) {
                int[] a=pts.get(i), b=pts.get((i+1)%n);
                int y1=a[1],y2=b[1];
                // Counts an edge only when y lies in the half-open range [lower end, upper end). A
                // vertex between an upward and a downward edge yields one crossing, a peak yields
                // none or two, and horizontal edges (y1==y2) never match, which keeps the division
                // below from dividing by zero.
                if ((y1<=y&&y2>y)||(y2<=y&&y1>y)) {
                    // Integer interpolation truncates: edge (0,0)-(10,20) at y=5 gives 0 + 5*10/20
                    // = 2.
                    int x=a[0]+(y-y1)*(b[0]-a[0])/(y2-y1);
                    intersections.add(x);
                }
            }
            // Sorted crossings are filled in pairs (1st to 2nd, 3rd to 4th), which is even-odd
            // filling, so an odd leftover crossing is ignored.
            Collections.sort(intersections);
            for (int i=0;i+1<intersections.size();i+=2) {
                int x1=Math.max(intersections.get(i),mapX);
                int x2=Math.min(intersections.get(i+1),mapX+mapW);
                if (x2>x1) ctx.method_25294(x1, y, x2, y+1, colour);
            }
        }
    }

    /**
     * Returns {minX, minY, maxX, maxY} over all points. Every caller passes at least 2 points, so
     * the MAX/MIN starting values are always replaced.
     */
    private int[] polygonBounds(List<int[]> pts) {
        int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxY=Integer.MIN_VALUE;
        for(int[] p:pts){if(p[0]<minX)minX=p[0];if(p[0]>maxX)maxX=p[0];
            if(p[1]<minY)minY=p[1];if(p[1]>maxY)maxY=p[1];}
        return new int[]{minX,minY,maxX,maxY};
    }

    // ── Draw-mode pending zone ────────────────────────────────────────────────

    private void drawPendingZone(class_332 ctx) {
        // Each corner gets a 6x6 marker, drawn only when its centre lies on the map.
        for (int[] c : drawCorners) {
            int sx2=worldToScreenX(c[0]), sz2=worldToScreenZ(c[2]);
            if (inMapBounds(sx2,sz2)) ctx.method_25294(sx2-3,sz2-3,sx2+3,sz2+3,COL_DRAW);
        }
        for (int i=1;i<drawCorners.size();i++) {
            drawLine(ctx, worldToScreenX(drawCorners.get(i-1)[0]), worldToScreenZ(drawCorners.get(i-1)[2]),
                    worldToScreenX(drawCorners.get(i)[0]),   worldToScreenZ(drawCorners.get(i)[2]),   COL_DRAW);
        }
        // The closing edge back to the first corner appears only from 3 corners on, previewing the
        // polygon that will be filled.
        if (drawCorners.size() >= 3)
            drawLine(ctx, worldToScreenX(drawCorners.get(drawCorners.size()-1)[0]),
                    worldToScreenZ(drawCorners.get(drawCorners.size()-1)[2]),
                    worldToScreenX(drawCorners.get(0)[0]), worldToScreenZ(drawCorners.get(0)[2]), 0x8800FF88);
    }

    // ── Player marker ─────────────────────────────────────────────────────────

    private void drawPlayer(class_332 ctx) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        // The marker is a 3 px wide cross, 9 px long each way, with a yellow centre pixel at the
        // player's projected position. It is hidden when that position is off the map.
        int sx=worldToScreenX(client.field_1724.method_23317()), sz=worldToScreenZ(client.field_1724.method_23321());
        if (!inMapBounds(sx,sz)) return;
        ctx.method_25294(sx-1,sz-4,sx+2,sz+5,COL_PLAYER);
        ctx.method_25294(sx-4,sz-1,sx+5,sz+2,COL_PLAYER);
        ctx.method_25294(sx,sz,sx+1,sz+1,0xFFFFFF00);
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────

    private void drawSidebar(class_332 ctx, int mouseX, int mouseY) {
        int lh=10, sxPos=sx;
        // Sidebar background
        if (ThemeManager.edStyle()) {
            // The sidebar background is drawn for the styled theme or when glow is above 0;
            // otherwise the sidebar has no backing.
            ctx.method_25294(sxPos-4, 0, sxPos+sidebarW+5, mapH+20, UIRenderer.opacity(0xCC000008));
            UIRenderer.drawBorderStyled(ctx, sxPos-4, 0, sidebarW+9, mapH+20, ThemeManager.border());
        } else if (ThemeManager.glowIntensity()>0) {
            ctx.method_25294(sxPos-4, 0, sxPos+sidebarW+5, mapH+20, 0xCC000008);
            ctx.method_49601(sxPos-4, 0, sidebarW+9, mapH+20, ThemeManager.border());
        }
        // Sidebar text starts at y=160, 30 px below the last top button.
        int sy=160;
        // Picks the role label text from ServerConfig; any role not listed uses the no-role label.
        String roleText = switch(RoleManager.getRole()) { case ADMIN -> ServerConfig.get().labelAdmin; case MANAGER -> ServerConfig.get().labelManager; case RESTOCKER -> ServerConfig.get().labelRestocker; default -> ServerConfig.get().labelNoRole; };
        UIRenderer.drawTextRaw(ctx, field_22793, roleText, sxPos, sy, COL_TEXT()); sy+=lh+2;
        if (RoleManager.getPw()!=null) UIRenderer.drawTextRaw(ctx, field_22793, ServerConfig.get().labelPwPrefix+RoleManager.getPw(), sxPos, sy, COL_TEXT());
        sy+=lh+4;
        UIRenderer.drawTextRaw(ctx, field_22793, ServerConfig.get().labelZonesHeader, sxPos, sy, COL_TEXT()); sy+=lh+4;

        // 4 px above the zone edit buttons at height-192, so the list never runs under them.
        int listBottom=this.field_22790-196;
        var zones=ZoneManager.get().getZones();
        if (zones.isEmpty() && sy<listBottom) { ctx.method_27535(field_22793,class_2561.method_43470(ServerConfig.get().labelNoZones),sxPos,sy,COL_TEXT()); sy+=lh+2; }

        // Build flat list of all zones + items
        record ItemEntry(String zoneName, String item, int stock, int threshold, boolean isZoneName, String customOwner) {}
        // One flat list lets a single offset scroll across zones. Each zone adds a header entry
        // (its -999 stock is never shown), then either its items or one "No items" line.
        List<ItemEntry> entries = new ArrayList<>();
        for (var zone : zones.values()) {
            entries.add(new ItemEntry(zone.name, zone.name, -999, 0, true, zone.hasCustomOwner() ? zone.ownerName : null));
            List<String> sortedItems = new ArrayList<>(zone.assignedItems);
            // Example: an item with stock 5 and threshold 10 (ratio 0.5) sorts before one with
            // stock 30 and threshold 20 (ratio 1.5). A threshold of 0 or less compares raw stock
            // instead.
            sortedItems.sort((a, b) -> {
                int sa = stockByItem.getOrDefault(a, Integer.MAX_VALUE);
                int sb = stockByItem.getOrDefault(b, Integer.MAX_VALUE);
                int ta = GalraRelClient.config.getThresholdFor(a);
                int tb = GalraRelClient.config.getThresholdFor(b);
                // Sort by stock/threshold ratio — lowest % first, unknown stock last
                if (sa == Integer.MAX_VALUE && sb == Integer.MAX_VALUE) return 0;
                if (sa == Integer.MAX_VALUE) return 1;
                if (sb == Integer.MAX_VALUE) return -1;
                double ra = ta > 0 ? (double) sa / ta : sa;
                double rb = tb > 0 ? (double) sb / tb : sb;
                return Double.compare(ra, rb);
            });
            if (sortedItems.isEmpty()) entries.add(new ItemEntry(zone.name, "  "+ServerConfig.get().labelNoItems, 0, 0, false, null));
            else for (String item : sortedItems) {
                // -1 marks unknown stock, which the draw loop prints as "?".
                int stock = stockByItem.getOrDefault(item, -1);
                int thr   = GalraRelClient.config.getThresholdFor(item);
                entries.add(new ItemEntry(zone.name, item, stock, thr, false, null));
            }
        }

        // Apply scroll
        int totalEntries = entries.size();
        // maxScroll is the first entry from which the rest fit above the scroll hint, counting
        // zone headers as lh+2 and their owner rows as lh more, as drawn below.
        int maxScroll    = totalEntries;
        for (int h = 0; maxScroll > 0; maxScroll--) {
            ItemEntry e = entries.get(maxScroll - 1);
            h += e.isZoneName() ? lh + 2 + (e.customOwner() != null ? lh : 0) : lh;
            if (h > listBottom - lh - sy) break;
        }
        // This is the only place the sidebar scroll offset gets an upper bound, because the scroll
        // wheel clamps it only at 0.
        itemListScrollOffset = Math.max(0, Math.min(itemListScrollOffset, maxScroll));

        int drawn = 0;
        // Drawing stops at listBottom even when entries remain, and a header's owner row is
        // skipped if it would not fit.
        for (int idx = itemListScrollOffset; idx < totalEntries && sy + lh <= listBottom; idx++) {
            ItemEntry e = entries.get(idx);
            if (e.isZoneName()) {
                boolean sel = selectedZones.contains(e.zoneName());
                // Headers come from the same zones map, so the lookup finds the zone that produced
                // the entry.
                int dotCol = getZoneStockColour(zones.get(e.zoneName())) | 0xFF000000;
                ctx.method_25294(sxPos, sy+1, sxPos+8, sy+9, dotCol);
                // A selected name is cut to 11 characters to leave room for its marker; other
                // names get 12.
                String nameText = sel ? "§e" + abbrev(e.zoneName(), 11) + " ◀" : "§f" + abbrev(e.zoneName(), 12);
                ctx.method_27535(field_22793, class_2561.method_43470(nameText), sxPos+10, sy, COL_TEXT()); sy+=lh+2;
                if (e.customOwner() != null && sy + lh <= listBottom) {
                    ctx.method_27535(field_22793, class_2561.method_43470("  §d👤 " + abbrev(e.customOwner(), 12)), sxPos, sy, COL_TEXT());
                    sy += lh;
                }
            } else {
                String itemText;
                // The "No items" placeholder is recognised by its text and printed as-is,
                // without a stock suffix.
                if (e.item().equals("  "+ServerConfig.get().labelNoItems)) {
                    itemText = e.item();
                } else {
                    int s = e.stock();
                    // Example: stock 0 uses the empty colour code, stock 40 with a threshold of 16
                    // takes the code of its band from stockColStr, and -1 shows "?".
                    String sc = s < 0 ? "§7?" : stockColStr(s, e.threshold()) + s;
                    itemText = "  §7" + abbrev(e.item(), 13) + " " + sc;
                }
                ctx.method_27535(field_22793, class_2561.method_43470(itemText), sxPos, sy, COL_TEXT());
                sy += lh;
            }
            drawn++;
        }

        // Scroll indicator
        if (maxScroll > 0) {
            // Shows the first visible entry as a 1-based number: an offset of 4 in a 30-entry list
            // reads "5/30".
            String scrollHint = "§8↑↓ " + (itemListScrollOffset+1) + "/" + totalEntries;
            ctx.method_27535(field_22793, class_2561.method_43470(scrollHint), sxPos, listBottom - lh, COL_TEXT());
        }

        // Three fixed help lines in a shaded box that starts 56 px above the bottom.
        int hintY=this.field_22790-56;
        ctx.method_25294(sxPos-2,hintY-2,sxPos+sidebarW+3,this.field_22790-2,0x55000000);
        ctx.method_27535(field_22793,class_2561.method_43470("§7Scroll:zoom  Drag:pan"),sxPos,hintY,COL_TEXT()); hintY+=lh;
        ctx.method_27535(field_22793,class_2561.method_43470("§7R-click: corner (draw mode)"),sxPos,hintY,COL_TEXT()); hintY+=lh;
        ctx.method_27535(field_22793,class_2561.method_43470("§7D: draw  Click zone: select"),sxPos,hintY,COL_TEXT());
    }

    /**
     * Lists every assigned item, each coloured against its own threshold, unlike the zone fill,
     * which uses the default threshold.
     */
    private void drawZoneTooltip(class_332 ctx, ZoneManager.ShopZone zone, int mx, int my) {
        List<String> lines=new ArrayList<>();
        lines.add("§6§l"+zone.name);
        if (zone.assignedItems.isEmpty()) lines.add("§7No items — scan to auto-assign");
        else for (String item: zone.assignedItems) {
            int s=stockByItem.getOrDefault(item,-1);
            String sc=s<0?"§7?":stockColStr(s,GalraRelClient.config.getThresholdFor(item))+s;
            lines.add("§f"+abbrev(item,18)+"§7: "+sc);
        }
        lines.add("§7Click to select zone");
        // Width is the widest line plus 10 px; height is 11 px per line plus 8.
        int tw=lines.stream().mapToInt(l->field_22793.method_1727(l)).max().orElse(80)+10;
        int th=lines.size()*11+8;
        // Opens 12 px right of and below the cursor, shifting left or up so it stays 5 px inside
        // the screen.
        int tx=Math.min(mx+12,this.field_22789-tw-5), ty=Math.min(my+12,this.field_22790-th-5);
        if (ThemeManager.edStyle()) {
            ctx.method_25294(tx,ty,tx+tw,ty+th, UIRenderer.opacity(0xEE0D0D1A));
            UIRenderer.drawBorderStyled(ctx, tx, ty, tw, th, 0xFF00AAFF);
        } else {
            ctx.method_25294(tx,ty,tx+tw,ty+th,0xEE0D0D1A);
            ctx.method_49601(tx,ty,tw,th,0xFF00AAFF);
        }
        for (int i=0;i<lines.size();i++) ctx.method_27535(field_22793,class_2561.method_43470(lines.get(i)),tx+5,ty+4+i*11,COL_TEXT());
    }

    private void drawCoordTooltip(class_332 ctx, int mx, int my) {
        if (!inMapBounds(mx,my)) return;
        // Casting truncates toward zero, so world -0.5 shows as 0.
        String s="§7"+(int)screenToWorldX(mx)+", "+(int)screenToWorldZ(my);
        ctx.method_27535(field_22793,class_2561.method_43470(s),mapX+mapW-field_22793.method_1727(s)-4,mapY+mapH-10,COL_TEXT());
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        // While a dialog is open, only widgets receive the click; the map and selection stay
        // unchanged.
        if (namingZone||settingThreshold||settingOwner) return super.method_25402(mx,my,btn);
        // Widgets get the click first, so pressing a button neither selects a zone nor starts a
        // drag.
        if (super.method_25402(mx,my,btn)) return true;
        if (!inMapBounds((int)mx,(int)my)) return false;
        if (btn == 0) {
            if (!drawMode) {
                int wmx=(int)screenToWorldX((int)mx), wmz=(int)screenToWorldZ((int)my);
                ZoneManager.ShopZone hit=ZoneManager.get().getZoneAt(wmx,wmz);
                // Reads the raw state of the left Control key only.
                boolean ctrl=class_3675.method_15987(class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_CONTROL);
                if (hit!=null) {
                    if (ctrl) {
                        if (selectedZones.contains(hit.name)) selectedZones.remove(hit.name);
                        else selectedZones.add(hit.name);
                    } else {
                        selectedZones.clear(); selectedZones.add(hit.name);
                    }
                    // After a Ctrl-click removes the first zone, the next remaining one becomes
                    // selectedZone.
                    selectedZone = selectedZones.isEmpty() ? null : selectedZones.iterator().next();
                    return true;
                } else if (!ctrl) {
                    selectedZones.clear(); selectedZone=null;
                }
            }
            dragging=true; dragStartX=mx; dragStartY=my; dragOriginX=mapCenterX; dragOriginZ=mapCenterZ; return true;
        }
        if (btn==1&&drawMode) {
            // World X and Z come from the click, truncated toward zero, and the height is fixed at
            // 64.
            drawCorners.add(new int[]{(int)screenToWorldX((int)mx),64,(int)screenToWorldZ((int)my)}); return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mx, double my, int btn, double dx, double dy) {
        if (dragging && btn==0 && !namingZone) {
            // The centre moves opposite to the mouse, scaled by zoom: dragging 50 px right at zoom
            // 2 moves it 100 blocks toward negative X, so the terrain follows the cursor.
            mapCenterX = dragOriginX - (mx-dragStartX)*zoom;
            mapCenterZ = dragOriginZ - (my-dragStartY)*zoom;
            return true;
        }
        return super.method_25403(mx,my,btn,dx,dy);
    }

    /**
     * Releasing the left button ends any drag.
     */
    @Override public boolean method_25406(double mx,double my,int b){if(b==0)dragging=false;return super.method_25406(mx,my,b);}
    /**
     * Returning false keeps the game running while the map is open.
     */
    public boolean method_25421(){return false;}

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        if (namingZone || settingThreshold || settingOwner) return super.method_25401(mx, my, h, v);
        // Scroll the item list if mouse is over the sidebar
        if ((int)mx >= sx && (int)mx <= sx + sidebarW) {
            // Wheel down (v < 0) moves one entry further through the list. The lower bound is 0
            // here, and drawSidebar applies the upper bound.
            itemListScrollOffset = Math.max(0, itemListScrollOffset + (v < 0 ? 1 : -1));
            return true;
        }
        // Wheel down calls zoom(true), which raises blocks-per-pixel and shows more area.
        if (inMapBounds((int) mx, (int) my)) { zoom(v < 0); return true; }
        return super.method_25401(mx, my, h, v);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        if (namingZone) {
            // Enter and keypad Enter confirm, and Escape cancels. Each open dialog consumes them
            // before the keys below apply.
            if (key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_KP_ENTER){confirmZoneName();return true;}
            if (key==GLFW.GLFW_KEY_ESCAPE){cancelNaming();return true;}
            return super.method_25404(key,scan,mods);
        }
        if (settingThreshold) {
            if (key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_KP_ENTER){confirmThreshold();return true;}
            if (key==GLFW.GLFW_KEY_ESCAPE){cancelThreshold();return true;}
            return super.method_25404(key,scan,mods);
        }
        if (settingOwner) {
            if (key==GLFW.GLFW_KEY_ENTER||key==GLFW.GLFW_KEY_KP_ENTER){confirmOwner();return true;}
            if (key==GLFW.GLFW_KEY_ESCAPE){cancelOwner();return true;}
            return super.method_25404(key,scan,mods);
        }
        // D flips draw mode and relabels the button directly; switching off clears the pending
        // corners just as the button does.
        if (key==GLFW.GLFW_KEY_D){drawMode=!drawMode;drawButton.method_25355(class_2561.method_43470(drawMode?"§aDraw: ON":"§7Draw: OFF"));if(!drawMode)cancelDraw();return true;}
        // Escape closes the screen only when no dialog is open, because each dialog branch above
        // returns first.
        if (key==GLFW.GLFW_KEY_ESCAPE){method_25419();return true;}
        return super.method_25404(key,scan,mods);
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void toggleDrawMode(class_4185 btn) {
        // Permission is checked only when switching on, so draw mode can always be turned off.
        if (!drawMode && !RoleManager.canCreateZone()) { sendMsg(ServerConfig.get().msgNoPermissionZone); return; }
        drawMode=!drawMode;
        btn.method_25355(class_2561.method_43470(drawMode?"§aDraw: ON":"§7Draw: OFF"));
        if(!drawMode)cancelDraw();
    }

    /**
     * Each step scales by 1.25: 1.0 goes to 1.25 then 1.5625 when zooming out, and to 0.8 then
     * 0.64 when zooming in, clamped to 0.25..8.
     */
    private void zoom(boolean out){zoom=out?Math.min(zoom*1.25,ZOOM_MAX):Math.max(zoom/1.25,ZOOM_MIN);}
    private void centreOnPlayer(){class_310 c=class_310.method_1551();if(c.field_1724!=null){mapCenterX=c.field_1724.method_23317();mapCenterZ=c.field_1724.method_23321();}}
    /**
     * Also closes the naming dialog, so cancelling mid-naming drops both the name and the corners.
     */
    private void cancelDraw(){drawCorners.clear();cancelNaming();}

    private void promptZoneName(){
        if(!RoleManager.canCreateZone()){sendMsg(ServerConfig.get().msgNoPermissionZone);return;}
        // The 2-corner minimum matches drawZones, which skips zones with fewer corners.
        if(drawCorners.size()<2){sendMsg("§c[GalraRel] Need at least 2 corners first.");return;}
        // Prefills a name from the zone count: with 3 zones, the field shows "Zone 4".
        namingZone=true;zoneNameField.method_1852("Zone "+(ZoneManager.get().getZones().size()+1));
        // The field is shown and focused, and the screen's focus is moved to it so typed keys
        // reach it.
        zoneNameField.method_1862(true);zoneNameField.method_25365(true);method_25395(zoneNameField);
    }
    private void confirmZoneName(){
        // A blank entry falls back to the same count-based name the prompt suggested.
        String name=zoneNameField.method_1882().trim(); if(name.isEmpty())name="Zone "+(ZoneManager.get().getZones().size()+1);
        // Zones are built through ZoneManager in order: start with the name, add every corner,
        // then finalise.
        ZoneManager zm=ZoneManager.get();zm.startZone(name);
        for(int[]c:drawCorners)zm.addCorner(c[0],c[1],c[2]);zm.finaliseZone();
        // After saving, draw mode is left and the button relabelled, the same as toggling it off.
        sendMsg(ServerConfig.format(ServerConfig.get().msgZoneSaved,"name",name));drawCorners.clear();drawMode=false;drawButton.method_25355(class_2561.method_43470("§7Draw: OFF"));cancelNaming();
    }
    /**
     * The field is null-guarded because cancelDraw can call this before init has created it.
     */
    private void cancelNaming(){namingZone=false;if(zoneNameField!=null){zoneNameField.method_1862(false);zoneNameField.method_25365(false);}method_25395(null);}

    private void promptThreshold(){
        if(!RoleManager.canSetThreshold()){sendMsg(ServerConfig.get().msgNoPermissionThresh);return;}
        if(selectedZones.isEmpty())return;
        settingThreshold=true;
        // Prefills from the first item of the first selected zone, or from the default threshold
        // when there is no such item.
        ZoneManager.ShopZone zone=ZoneManager.get().getZone(selectedZones.iterator().next());
        int current=GalraRelClient.config.defaultThreshold;
        if(zone!=null&&!zone.assignedItems.isEmpty())current=GalraRelClient.config.getThresholdFor(zone.assignedItems.get(0));
        thresholdField.method_1852(String.valueOf(current));
        thresholdField.method_1862(true);thresholdField.method_25365(true);method_25395(thresholdField);
    }
    private void confirmThreshold(){
        if(selectedZones.isEmpty()){cancelThreshold();return;}
        try{
            // Negative numbers become 0. Non-numeric text such as "abc" only sends an error, and
            // the dialog closes either way.
            int value=Math.max(0,Integer.parseInt(thresholdField.method_1882().trim()));
            int totalItems=0;
            for(String zoneName:selectedZones){
                ZoneManager.ShopZone zone=ZoneManager.get().getZone(zoneName);if(zone==null)continue;
                // Writes the per-item threshold for every item in every selected zone. An item in
                // two selected zones is counted twice in the total.
                for(String item:zone.assignedItems){GalraRelClient.config.itemThresholds.put(item,value);totalItems++;}
            }
            // Saved once after all items are written.
            GalraRelClient.config.save();
            String zoneDesc=selectedZones.size()==1?"zone §f"+selectedZone:"§f"+selectedZones.size()+" §azones";
            sendMsg("§a[GalraRel] Threshold set to §f"+value+" §afor "+zoneDesc+" §7("+totalItems+" items)");
        }catch(NumberFormatException e){sendMsg("§c[GalraRel] Invalid number.");}
        cancelThreshold();
    }
    private void cancelThreshold(){settingThreshold=false;if(thresholdField!=null){thresholdField.method_1862(false);thresholdField.method_25365(false);}method_25395(null);}

    private void promptOwner(){
        if(!RoleManager.canSetOwner()){sendMsg(ServerConfig.get().msgNoPermissionOwner);return;}
        // Owner editing applies to exactly one zone, matching the Set Owner button's visibility
        // rule.
        if(selectedZone==null||selectedZones.size()!=1)return;
        settingOwner=true;
        ZoneManager.ShopZone zone = ZoneManager.get().getZone(selectedZone);
        ownerField.method_1852(zone!=null&&zone.hasCustomOwner()?zone.ownerName:"");
        ownerField.method_1862(true); ownerField.method_25365(true); method_25395(ownerField);
    }
    private void confirmOwner(){
        if(selectedZone==null){cancelOwner();return;}
        ZoneManager.ShopZone zone=ZoneManager.get().getZone(selectedZone);
        if(zone!=null){
            String name=ownerField.method_1882().trim();
            // Blank input is stored as null, which the prompt text presents as falling back to the
            // global owner.
            zone.ownerName=name.isEmpty()?null:name;
            ZoneManager.get().save();
            if(name.isEmpty()) sendMsg("§a[GalraRel] Zone §f"+selectedZone+" §anow uses global owner: §f"+GalraRelClient.config.watchedOwner);
            else sendMsg("§a[GalraRel] Zone §f"+selectedZone+" §aowner set to: §f"+name);
        }
        cancelOwner();
    }
    private void cancelOwner(){settingOwner=false;if(ownerField!=null){ownerField.method_1862(false);ownerField.method_25365(false);}method_25395(null);}

    private void deleteSelected(){
        if(!RoleManager.canDeleteZone()){sendMsg(ServerConfig.get().msgNoPermissionDelete);return;}
        if(selectedZones.isEmpty())return;
        // The names are copied first because the selection is cleared before the zones are
        // removed.
        List<String> toDelete=new ArrayList<>(selectedZones);
        selectedZones.clear();selectedZone=null;
        ZoneManager zm=ZoneManager.get();
        for(String name:toDelete)zm.deleteZone(name);
        if(toDelete.size()==1)sendMsg("§c[GalraRel] Deleted zone: §f"+toDelete.get(0));
        else sendMsg("§c[GalraRel] Deleted §f"+toDelete.size()+" §czones.");
    }
    private void runScan(){
        int alerts=0;
        // With a selection, only those zones are scanned and their alert counts summed; without
        // one, everything is scanned.
        if(!selectedZones.isEmpty()){
            for(String zoneName:selectedZones){
                ZoneManager.ShopZone z=ZoneManager.get().getZone(zoneName);
                if(z!=null)alerts+=ShopScanner.scanZone(GalraRelClient.config,z);
            }
            String names=selectedZones.size()==1?selectedZone:selectedZones.size()+" zones";
            sendMsg(ServerConfig.format(ServerConfig.get().msgScanComplete,"target","§f"+names+"§7","alerts",String.valueOf(alerts)));
        } else {alerts=ShopScanner.scan(GalraRelClient.config);sendMsg(ServerConfig.format(ServerConfig.get().msgScanComplete,"target","all","alerts",String.valueOf(alerts)));}
        // Merges the new snapshot so zone colours and sidebar counts update on the next frame.
        stockByItem.putAll(ShopScanner.getLastStockSnapshot());
    }
    private void openSettings(){class_310.method_1551().method_1507(new SettingsScreen(this));}
    private void openTheme(){class_310.method_1551().method_1507(new ThemePickerScreen(this));}
    /**
     * Clears and rebuilds all widgets so the lag button's label reflects the new state; init also
     * pauses the colour cache again.
     */
    private void toggleLagReduction(){lagReduction=!lagReduction;method_37067();method_25426();}
    /**
     * Chat feedback is sent only when a player exists; otherwise the message is dropped.
     */
    private void sendMsg(String msg){class_310 c=class_310.method_1551();if(c.field_1724!=null)c.field_1724.method_7353(class_2561.method_43470(msg),false);}

    // ── Coord helpers ─────────────────────────────────────────────────────────

    private int worldToScreenX(double wx){return mapX+mapW/2+(int)((wx-mapCenterX)/zoom);}
    private int worldToScreenZ(double wz){return mapY+mapH/2+(int)((wz-mapCenterZ)/zoom);}
    private double screenToWorldX(int sx){return mapCenterX+(sx-(mapX+mapW/2))*zoom;}
    private double screenToWorldZ(int sz){return mapCenterZ+(sz-(mapY+mapH/2))*zoom;}
    /**
     * Edges are inclusive, matching the checks used for clicks and hover.
     */
    private boolean inMapBounds(int sx,int sz){return sx>=mapX&&sx<=mapX+mapW&&sz>=mapY&&sz<=mapY+mapH;}

    /**
     * The band is chosen from the lowest known stock among the zone's items, using the global
     * default threshold times ServerConfig's multipliers (1, 2, 4 by default). With t=16: 0 → empty,
     * 10 → low, 30 → default, 60 → good, 65 → max. Items with unknown stock are ignored, and if every
     * item is unknown the plain zone fill is used.
     */
    private int getZoneStockColour(ZoneManager.ShopZone zone){
        if(zone.assignedItems.isEmpty())return COL_ZONE_FILL;
        int lowest=Integer.MAX_VALUE;
        // Items with no snapshot entry read as MAX_VALUE here, so they never become the lowest.
        for(String item:zone.assignedItems){int s=stockByItem.getOrDefault(item,Integer.MAX_VALUE);if(s<lowest)lowest=s;}
        if(lowest==Integer.MAX_VALUE)return COL_ZONE_FILL;
        int t=GalraRelClient.config.defaultThreshold;
        if(lowest<=0)return ThemeManager.zoneEmpty();
        if(lowest<=t*ServerConfig.get().lowMultiplier)return ThemeManager.zoneLow();
        if(lowest<=t*ServerConfig.get().okMultiplier)return ThemeManager.zoneDefault();
        if(lowest<=t*ServerConfig.get().goodMultiplier)return ThemeManager.zoneGood();
        return ThemeManager.zoneMax();
    }

    /**
     * Uses the highest stock against four times the default threshold, capped at 1. With t=16 and
     * a highest stock of 32, the ratio is 32/64 = 0.5.
     */
    private float getZoneStockRatio(ZoneManager.ShopZone zone){
        if(zone.assignedItems.isEmpty())return 0;
        int highest=0,t=GalraRelClient.config.defaultThreshold;
        // Unknown stock counts as 0 here, unlike in the fill colour.
        for(String item:zone.assignedItems){int s=stockByItem.getOrDefault(item,0);if(s>highest)highest=s;}
        if(t<=0)return 0;
        return Math.min((float)highest/(t*4),1f);
    }

    private void drawZoneStockBar(class_332 ctx, List<int[]> screenCorners, float ratio, int colour){
        if(screenCorners.size()<2)return;
        int minX=screenCorners.stream().mapToInt(c->c[0]).min().orElse(0);
        int maxX=screenCorners.stream().mapToInt(c->c[0]).max().orElse(0);
        int maxY=screenCorners.stream().mapToInt(c->c[1]).max().orElse(0);
        // The bar runs along the zone's lowest screen edge, inset 3 px on each side. Zone x from
        // 100 to 170 gives barW 64, 9 segments of 7 px, and at ratio 0.5 the first 4 are filled.
        int barW=maxX-minX-6,barH=4,barY=maxY-barH-3,barX=minX+3;
        if(barW<8)return;
        int segments=Math.max(1,barW/7), segW=barW/segments;
        int filled=(int)(ratio*segments);
        for(int s=0;s<segments;s++){
            int sx=barX+s*(segW+1);
            int col=s<filled?colour:0x33FFFFFF;
            // Each segment is clipped to the map separately, so a bar partly off-screen draws only
            // its visible part.
            int by1=Math.max(barY,mapY), by2=Math.min(barY+barH,mapY+mapH);
            int bx1=Math.max(sx,mapX),   bx2=Math.min(sx+segW,mapX+mapW);
            if(bx2>bx1&&by2>by1)ctx.method_25294(bx1,by1,bx2,by2,col);
        }
    }

    /**
     * Uses the same bands as getZoneStockColour, with the item's own threshold in place of the
     * default.
     */
    private String stockColStr(int s,int t){
        if(s<=0)return"§c";if(s<=t*ServerConfig.get().lowMultiplier)return"§6";if(s<=t*ServerConfig.get().okMultiplier)return"§b";if(s<=t*ServerConfig.get().goodMultiplier)return"§a";return"§9";
    }
    /**
     * Keeps max characters including the ellipsis: "Diamond Pickaxe" with max 12 becomes "Diamond
     * Pic…".
     */
    private String abbrev(String s,int max){return s.length()<=max?s:s.substring(0,max-1)+"…";}

    private void drawLine(class_332 ctx,int x1,int y1,int x2,int y2,int col){
        // The line is clipped to the map rectangle by the helper it calls.
        UIRenderer.drawBresLine(ctx,x1,y1,x2,y2,col,mapX,mapY,mapW,mapH);
    }

    /**
     * Unpauses the colour cache before the super call, completing the pause made in init.
     */
    @Override public void method_25432(){ChunkColourCache.setPaused(false);super.method_25432();}
}
