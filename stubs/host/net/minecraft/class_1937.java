// Stand-in for Minecraft's World (class_1937): flat ground plus placed blocks, signs and loaded chunks.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import stubhost.Blocks;

public abstract class class_1937 implements class_1922 {
    public static final int GROUND_Y = 63;

    private final Map<class_2338, class_2680> placed = new HashMap<>();
    private final Map<Long, class_2818> chunks = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();

    /**
     * Bottom and height are fixed here, while in Minecraft they come from the dimension type.
     */
    public int method_31607() { return -64; }

    public int method_31605() { return 384; }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        if (!isLoaded(pos.method_10263() >> 4, pos.method_10260() >> 4)) return Blocks.AIR.method_9564();
        class_2680 state = placed.get(pos);
        if (state != null) return state;
        int y = pos.method_10264();
        if (y > GROUND_Y || y < method_31607()) return Blocks.AIR.method_9564();
        return (y == GROUND_Y ? Blocks.GRASS : Blocks.STONE).method_9564();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        int cx = pos.method_10263() >> 4, cz = pos.method_10260() >> 4;
        return isLoaded(cx, cz) ? chunk(cx, cz).blockEntities.get(pos) : null;
    }

    /**
     * The heightmap type is ignored and the column is scanned from the top down, giving one above
     * the highest non-air block, so 64 on plain ground whose grass sits at 63, while Minecraft
     * reads the chunk's stored heightmap.
     */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        class_2338.class_2339 pos = new class_2338.class_2339(x, 0, z);
        for (int y = method_31607() + method_31605() - 1; y >= method_31607(); y--) {
            if (method_8320(pos.method_33098(y)).method_26204() != Blocks.AIR) return y + 1;
        }
        return method_31607();
    }

    public class_2818 method_8402(int cx, int cz, class_2806 status, boolean create) {
        return isLoaded(cx, cz) ? chunk(cx, cz) : null;
    }

    // Host side: place blocks and signs, load and unload chunks.
    public void setBlock(int x, int y, int z, class_2248 block) {
        class_2338 pos = new class_2338(x, y, z);
        placed.put(pos, block.method_9564());
        chunk(x >> 4, z >> 4).blockEntities.remove(pos);
    }

    public void setSign(int x, int y, int z, String... lines) {
        setBlock(x, y, z, Blocks.SIGN);
        class_2338 pos = new class_2338(x, y, z);
        chunk(x >> 4, z >> 4).blockEntities.put(pos, new class_2625(pos, lines));
    }

    public class_2818 loadChunk(int cx, int cz) {
        loaded.add(key(cx, cz));
        return chunk(cx, cz);
    }

    public class_2818 unloadChunk(int cx, int cz) {
        return loaded.remove(key(cx, cz)) ? chunk(cx, cz) : null;
    }

    private boolean isLoaded(int cx, int cz) { return loaded.contains(key(cx, cz)); }

    private class_2818 chunk(int cx, int cz) {
        return chunks.computeIfAbsent(key(cx, cz), k -> new class_2818(cx, cz));
    }

    private static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }
}
