package com.galrarel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Renders a beam from the player to the target sign location.
 *
 * Draws a single line segment (2 vertices) that fades out towards the target.
 */
@Environment(EnvType.CLIENT)
public class NavigationBeamRenderer {

    private static final float MAX_DISTANCE = 500.0f;

    // ── Frame counter for debug logging ──────────────────────────────────────
    private static int frameCount = 0;
    // ─────────────────────────────────────────────────────────────────────────

    public static void render(WorldRenderContext context) {
        if (!NavigationManager.isActive()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        double dist = NavigationManager.getDistanceToTarget();
        // No beam is drawn closer than 2 or farther than MAX_DISTANCE (500) from the target.
        if (dist < 2.0 || dist > MAX_DISTANCE) return;
        class_4597 consumers = context.consumers();
        if (consumers == null) return;

        frameCount++;
        // While navigation is active, this logs once every 100 rendered frames.
        if (frameCount % 100 == 0) {
            System.out.println("[NavBeam] render called, consumers=" + consumers + " dist=" + dist);
        }

        class_243 camPos = context.camera().method_19326();
        float tickDelta = context.tickCounter().method_60637(false);
        class_243 lerped = mc.field_1724.method_30950(tickDelta);
        double px = lerped.field_1352;
        double py = lerped.field_1351 + mc.field_1724.method_18381(
                mc.field_1724.method_18376()) * 0.5;
        double pz = lerped.field_1350;

        // Aims at the centre of the target block.
        double tx = NavigationManager.getTargetX() + 0.5;
        double ty = NavigationManager.getTargetY() + 0.5;
        double tz = NavigationManager.getTargetZ() + 0.5;

        // Compute direction vector (player → target, camera-relative)
        float ox = (float)(px - camPos.field_1352);
        float oy = (float)(py - camPos.field_1351);
        float oz = (float)(pz - camPos.field_1350);
        float ex = (float)(tx - camPos.field_1352);
        float ey = (float)(ty - camPos.field_1351);
        float ez = (float)(tz - camPos.field_1350);

        float ddx = ex - ox, ddy = ey - oy, ddz = ez - oz;
        float dlen = (float) Math.sqrt(ddx*ddx + ddy*ddy + ddz*ddz);
        // Prevents division by zero when the start and end points coincide.
        if (dlen < 0.001f) return;
        float nx = ddx / dlen, ny = ddy / dlen, nz = ddz / dlen;

        // ── LINES: 2 vertices per line ───────────────────────────────────────
        class_4588 lines = consumers.getBuffer(
                class_1921.method_23594());

        // Vertices are already camera-relative, so no further transform is applied.
        Matrix4f identity = new Matrix4f();
        // One vertex for start, one for end — LINES connects them
        // Start: light blue, alpha 200
        // End: light blue, zero alpha (fades)
        // Dummy entry with identity pose supplies the normal transform
        class_4587.class_4665 entry = new class_4587().method_23760();
        lines.method_22918(identity, ox, oy, oz)
                .method_1336(0, 170, 255, 200)
                .method_60831(entry, nx, ny, nz);
        // Alpha goes from 200 at the start to 0 at the target, so the line fades toward the sign.
        lines.method_22918(identity, ex, ey, ez)
                .method_1336(0, 170, 255, 0)
                .method_60831(entry, nx, ny, nz);
    }
}
