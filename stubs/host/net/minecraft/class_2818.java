// Stand-in for Minecraft's WorldChunk (class_2818): a 16x16 column and its block entities.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 {
    private final class_1923 pos;
    final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_2818(int cx, int cz) { pos = new class_1923(cx, cz); }

    public class_1923 method_12004() { return pos; }

    public Map<class_2338, class_2586> method_12214() { return blockEntities; }
}
