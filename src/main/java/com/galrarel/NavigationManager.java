/*
 * Holds the client's navigation state in static fields and moves the player through it from a
 * target /pw plot, along any saved waypoints, to a final shop position. startNavigation checks
 * that the server matches, then loads the waypoints from WaypointManager and sets the route
 * active. tick is meant to run every game tick: it advances proximity waypoints directly, or arms
 * a pending flag that onCrouch or onJump later consumes through advanceWaypoint. The target
 * getters return the current waypoint until the index runs past the list and the final shop after
 * that; the distance and angle methods built on them feed NavigationHud.
 */
package com.galrarel;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class NavigationManager {

    // ── Crouch/jump tracking for waypoint activation ─────────────────────
    private static boolean pendingCrouchAdvance = false;
    /**
     * At most one pending flag is set at a time, matching the activation type of the waypoint the
     * player is standing in.
     */
    private static boolean pendingJumpAdvance   = false;

    private static boolean active = false;

    // The pw pot we need to type /pw <name> to open
    private static String  targetPw      = null;
    private static String  targetSection = null;
    private static String  targetServer  = null;

    // Current waypoint index
    private static int waypointIndex = 0;

    // All active waypoints for this pw/server
    private static List<WaypointManager.Waypoint> waypoints = List.of();

    // Final destination (shop coords)
    private static double  finalX;
    /**
     * Kept after navigation stops or arrives; only replaced by the next startNavigation.
     */
    private static double  finalY;
    private static double  finalZ;
    private static String  finalLabel;

    // ── Start navigation ────────────────────────────────────────────────────

    public static void startNavigation(String pw, String section, String server,
                                        double shopX, double shopY, double shopZ,
                                        String itemLabel) {
        // Same-server check
        String currentServer = ShopDiscoveryManager.getServerAddress();
        // Navigation is refused only when both server names are known and differ ignoring case. An
        // empty, null or "unknown" current server, or a blank target server, lets it start.
        if (currentServer != null && !currentServer.isEmpty() && !currentServer.equals("unknown")
                && server != null && !server.isEmpty()
                && !currentServer.equalsIgnoreCase(server)) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§c[Navigate] §fThis shop is on §e" + server +
                        "§f but you are on §e" + currentServer + "§f."), false);
            }
            return;
        }

        targetPw      = pw;
        targetSection = section;
        targetServer  = server;
        finalX        = shopX;
        finalY        = shopY;
        finalZ        = shopZ;
        finalLabel    = itemLabel;
        // Built here before the announcement below so the message can include it.
        pwCommand     = "/pw " + pw;
        waypointIndex = 0;
        // The list comes back for this server, plot and section; an empty list means the route
        // goes straight to the shop.
        waypoints     = WaypointManager.getWaypoints(server, pw, section);
        active        = true;

        // Announce in chat
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            if (waypoints.isEmpty()) {
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§b[Navigate] §fHead to §e" + itemLabel +
                        " §fin §a" + pw + "§f. Type §e" + pwCommand + " §fto get there."), false);
            } else {
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§b[Navigate] §fType §e" + pwCommand + " §fthen follow the waypoints to §e" + itemLabel + "§f."), false);
            }
        }
    }

    public static void stopNavigation() {
        active        = false;
        targetPw      = null;
        targetSection = null;
        waypoints     = List.of();
        waypointIndex = 0;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§7[Navigate] Navigation stopped."), false);
        }
    }

    /** Call this every tick to check if player reached current waypoint */
    public static void tick() {
        // Does nothing until startNavigation has run, and again once arrival or stopNavigation
        // clears the active flag.
        if (!active) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        double px = mc.field_1724.method_23317();
        double py = mc.field_1724.method_23318();
        double pz = mc.field_1724.method_23321();

        if (!waypoints.isEmpty() && waypointIndex < waypoints.size()) {
            WaypointManager.Waypoint wp = waypoints.get(waypointIndex);
            double dist = wp.distanceTo(px, py, pz);
            // A missing activation is treated as proximity, and a range of zero or less falls back
            // to 5 blocks.
            String activation = wp.activation != null ? wp.activation : "proximity";
            double range = wp.range > 0 ? wp.range : 5.0;
            if (dist <= range) {
                // An activation string matching none of these cases leaves the waypoint in place
                // indefinitely.
                switch (activation) {
                    case "proximity" -> advanceWaypoint(mc);
                    case "crouchteleport" -> {
                        pendingCrouchAdvance = true;
                        pendingJumpAdvance   = false;
                        // Remind in chat roughly every three seconds while in range
                        if (System.currentTimeMillis() % 3000 < 50) {
                            // The check passes only while the wall clock is in the first 50 ms of
                            // each 3-second period. Whether a given period prints the reminder
                            // depends on when ticks land in that window.
                            mc.field_1724.method_7353(class_2561.method_43470("§e[Navigate] §fSneak to activate!"), false);
                        }
                    }
                    case "jumpteleport" -> {
                        pendingJumpAdvance   = true;
                        pendingCrouchAdvance = false;
                        if (System.currentTimeMillis() % 3000 < 50) {
                            mc.field_1724.method_7353(class_2561.method_43470("§e[Navigate] §fJump to activate!"), false);
                        }
                    }
                }
            } else {
                // Walking out of range disarms the pending action, so a sneak or jump elsewhere
                // cannot skip the waypoint.
                pendingCrouchAdvance = false;
                pendingJumpAdvance   = false;
            }
        } else {
            // No waypoints left — navigating directly to final shop (5 block arrival)
            double dist = Math.sqrt(
                    Math.pow(finalX - px, 2) +
                    Math.pow(finalY - py, 2) +
                    Math.pow(finalZ - pz, 2));
            // The arrival radius is fixed at 5 blocks, independent of any waypoint range.
            if (dist <= 5.0) {
                // Arrived
                mc.field_1724.method_7353(class_2561.method_43470(
                        "§a[Navigate] §fYou've arrived at §e" + finalLabel + "§f!"), false);
                // Clearing only the active flag stops tick and hides the HUD, while the target
                // fields keep their values.
                active = false;
            }
        }
    }

    private static void advanceWaypoint(class_310 mc) {
        // Both flags are cleared so the action that triggered this step cannot immediately advance
        // the next waypoint.
        pendingCrouchAdvance = false;
        pendingJumpAdvance   = false;
        waypointIndex++;
        // Once the index reaches the list size, the target getters switch to the final shop
        // coordinates.
        if (waypointIndex >= waypoints.size()) {
            // Final waypoint reached
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§a[Navigate] §fNow head to §e" + finalLabel + "§f!"), false);
        } else {
            WaypointManager.Waypoint next = waypoints.get(waypointIndex);
            String hint = switch (next.activation != null ? next.activation : "proximity") {
                case "crouchteleport" -> " §7(sneak to activate)";
                case "jumpteleport"   -> " §7(jump to activate)";
                default               -> "";
            };
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§a[Navigate] §fCheckpoint reached! Next: §e" + next.label + hint), false);
        }
    }

    /** Called when the player sneaks while a crouchteleport waypoint is pending */
    public static void onCrouch() {
        // Ignored unless tick has armed the flag because the player is in range of a
        // crouchteleport waypoint.
        if (!active || !pendingCrouchAdvance) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) advanceWaypoint(mc);
    }

    /** Called when player jumps while a jumpteleport waypoint is pending */
    public static void onJump() {
        // Same gating as onCrouch, driven by the jump flag.
        if (!active || !pendingJumpAdvance) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) advanceWaypoint(mc);
    }

    // ── Getters ─────────────────────────────────────────────────────────────

    public static boolean isActive()   { return active; }

    /** The /pw command string to type to get to the shopping plot */
    private static String pwCommand = null;
    /**
     * Null until the first startNavigation; it is not cleared by stopNavigation.
     */
    public static String getPwCommand() { return pwCommand; }

    /** Current target label — waypoint if available, else final shop label */
    public static String getTargetLabel() {
        // Returns null when inactive; after the last waypoint it returns the shop label, which may
        // itself be null.
        if (!active) return null;
        if (!waypoints.isEmpty() && waypointIndex < waypoints.size()) {
            return waypoints.get(waypointIndex).label;
        }
        return finalLabel;
    }

    public static double getTargetX() {
        // Waypoint coordinates are used while the index is within the list; otherwise the shop's.
        if (!waypoints.isEmpty() && waypointIndex < waypoints.size()) return waypoints.get(waypointIndex).x;
        return finalX;
    }
    public static double getTargetY() {
        if (!waypoints.isEmpty() && waypointIndex < waypoints.size()) return waypoints.get(waypointIndex).y;
        return finalY;
    }
    public static double getTargetZ() {
        if (!waypoints.isEmpty() && waypointIndex < waypoints.size()) return waypoints.get(waypointIndex).z;
        return finalZ;
    }

    public static double getDistanceToTarget() {
        class_310 mc = class_310.method_1551();
        // Returns 0 when no player exists, so callers cannot tell this apart from standing on the
        // target.
        if (mc.field_1724 == null) return 0;
        double px = mc.field_1724.method_23317(), py = mc.field_1724.method_23318(), pz = mc.field_1724.method_23321();
        return Math.sqrt(
                Math.pow(getTargetX() - px, 2) +
                Math.pow(getTargetY() - py, 2) +
                Math.pow(getTargetZ() - pz, 2));
    }

    /** Yaw angle to target in degrees (same coord system as Minecraft yaw) */
    public static float getBearingToTarget() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        double dx = getTargetX() - mc.field_1724.method_23317();
        double dz = getTargetZ() - mc.field_1724.method_23321();
        // Minecraft: yaw 0 = south (+Z), yaw 90 = west (-X)
        // atan2(dz, dx) gives angle where 0 = east (+X), 90 = south (+Z)
        // Convert: minecraft_yaw = atan2(dz, dx) - 90
        float bearing = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        // atan2 minus 90 ranges from -270 to 90, and adding 360 before the modulo maps it into
        // 0..360. A target at +Z gives 0; a target at +X (dx 10, dz 0) gives -90, which becomes
        // 270.
        return (bearing + 360f) % 360f;
    }

    /** Angle from the player's facing to the target, in -180..180 degrees */
    public static float getRelativeAngle() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        float playerYaw = mc.field_1724.method_36454();
        float bearing   = getBearingToTarget();
        // Example: a bearing of 10 and a yaw of 350 give -340, which the loop below turns into
        // +20, meaning slightly to the right.
        float relative  = bearing - playerYaw;
        // Normalise to -180..180
        while (relative >  180f) relative -= 360f;
        while (relative < -180f) relative += 360f;
        // Looping rather than a single correction handles a player yaw of any magnitude, not just
        // one wrap.
        return relative;
    }

    public static int    getWaypointIndex() { return waypointIndex; }
    /**
     * Becomes 0 after stopNavigation, which resets the list to empty.
     */
    public static int    getWaypointCount() { return waypoints.size(); }
    public static String getTargetPw()      { return targetPw; }
}
