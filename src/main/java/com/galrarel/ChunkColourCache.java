package com.galrarel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_638;

/**
 * Holds per-chunk 16x16 colour grids. Block data is snapshotted on the calling thread and shaded
 * on one background thread.
 */
@Environment(EnvType.CLIENT)
public class ChunkColourCache {

    // Key: (long)chunkZ << 32 | (chunkX & 0xFFFFFFFF)
    // Value: int[256] where index = localZ * 16 + localX
    // Each value is a 0xFFRRGGBB colour
    private static final Map<Long, int[]> cache = new ConcurrentHashMap<>();

    private static volatile boolean paused = false;

    /**
     * While paused, queueChunk drops requests instead of deferring them, so chunks must be queued
     * again after resuming.
     */
    public static void setPaused(boolean p) {
        paused = p;
    }

    // Single background thread for actual colour calculation
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GalraRel-ColourCalc");
        // The thread is a daemon, so a pending colour task cannot keep the JVM alive at exit.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY); // Lower priority than game thread
        return t;
    });

    /**
     * Queue a chunk for colour computation.
     * Must be called from the main thread (game tick) because block access
     * is not thread-safe. Only the colour math is done off-thread.
     */
    public static void queueChunk(int chunkX, int chunkZ) {
        if (paused) return;

        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) return;

        // Snapshot block data on the main thread (safe)
        int[] surfaceYs = new int[256];
        int[] northYs   = new int[256];
        int[] mapColours = new int[256]; // raw map colour RGB

        int bottomY = world.method_31607();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int worldX = chunkX * 16 + lx;
                int worldZ = chunkZ * 16 + lz;
                int idx = lz * 16 + lx;

                // This is one below the field_13202 heightmap value. It is clamped to bottomY so
                // the descent loop can start.
                surfaceYs[idx] = world.method_8624(
                    class_2902.class_2903.field_13202, worldX, worldZ) - 1;
                surfaceYs[idx] = Math.max(surfaceYs[idx], bottomY);
                northYs[idx] = world.method_8624(
                    class_2902.class_2903.field_13202, worldX, worldZ - 1) - 1;

                class_2338.class_2339 pos = new class_2338.class_2339(worldX, surfaceYs[idx], worldZ);
                int rawColour = 0;
                // Steps down at most 4 blocks past blocks whose colour is class_3620.field_16008.
                // If all four match, rawColour stays 0.
                for (int attempt = 0; attempt < 4 && pos.method_10264() >= bottomY; attempt++) {
                    class_2680 state = world.method_8320(pos);
                    class_3620 mapColour = state.method_26205(world, pos);
                    if (mapColour != class_3620.field_16008) {
                        rawColour = mapColour.field_16011;
                        // The Y of the block actually coloured replaces the heightmap Y, so
                        // shading uses it.
                        surfaceYs[idx] = pos.method_10264();
                        break;
                    }
                    pos.method_33098(pos.method_10264() - 1);
                }
                mapColours[idx] = rawColour;
            }
        }

        // Submit colour baking to background thread
        // The snapshot arrays are never touched after this point. With one worker, tasks finish in
        // submission order, so re-queuing a chunk overwrites its earlier result.
        executor.submit(() -> {
            int[] result = new int[256];

            for (int i = 0; i < 256; i++) {
                int raw = mapColours[i];
                // Raw 0 becomes opaque grey, which differs from the 0 that getColour returns for
                // uncached chunks.
                if (raw == 0) {
                    result[i] = 0xFF333333; // void/air fallback
                    continue;
                }
                int r = (raw >> 16) & 0xFF;
                int g = (raw >> 8)  & 0xFF;
                int b =  raw        & 0xFF;

                // Height shading: compare surface Y to north neighbour Y
                int sy = surfaceYs[i];
                int ny = northYs[i];
                float factor;
                // Higher than the north neighbour keeps full brightness, lower halves it, and
                // level uses 0.71. For example, r = 201 lower than north gives (int)100.5 = 100.
                if (sy > ny)       factor = 1.0f;
                else if (sy < ny)  factor = 0.5f;
                else               factor = 0.71f;

                r = Math.min(255, (int)(r * factor));
                g = Math.min(255, (int)(g * factor));
                b = Math.min(255, (int)(b * factor));

                result[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }

            cache.put(chunkKey(chunkX, chunkZ), result);
        });
    }

    // Each removal runs again on the background thread, after any colour task still queued, so
    // that task cannot put the chunk back.
    public static void removeChunk(int chunkX, int chunkZ) {
        cache.remove(chunkKey(chunkX, chunkZ));
        executor.submit(() -> cache.remove(chunkKey(chunkX, chunkZ)));
    }

    public static void clear() {
        cache.clear();
        executor.submit(cache::clear);
    }

    /**
     * Get the cached colour for a world coordinate.
     * Returns 0 (transparent) if not yet computed.
     */
    public static int getColour(int worldX, int worldZ) {
        // >> 4 and & 15 floor toward negative infinity: worldX = -1 gives chunk -1, local 15.
        int[] colours = cache.get(chunkKey(worldX >> 4, worldZ >> 4));
        if (colours == null) return 0;
        return colours[(worldZ & 15) * 16 + (worldX & 15)];
    }

    /**
     * Check if a chunk has been cached.
     */
    public static boolean hasChunk(int chunkX, int chunkZ) {
        return cache.containsKey(chunkKey(chunkX, chunkZ));
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // The mask stops a negative chunkX from sign-extending into the high half. For example,
        // chunkX = -1 contributes 0xFFFFFFFFL, not -1L, leaving chunkZ intact.
        return ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ) << 32);
    }
}
