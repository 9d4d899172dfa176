// Stand-in for Minecraft's block registry: the blocks the console host can place, by name.
package stubhost;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2377;
import net.minecraft.class_2480;
import net.minecraft.class_3620;
import net.minecraft.class_3708;

public final class Blocks {
    /**
     * Keys are these short names, not the game's namespaced identifiers, and insertion order is
     * kept, so the unknown-block error lists them as added.
     */
    public static final Map<String, class_2248> BY_NAME = new LinkedHashMap<>();

    public static final class_2248 AIR = add(new class_2248("air", class_3620.field_16008));
    public static final class_2248 STONE = add(new class_2248("stone", new class_3620(0x707070)));
    public static final class_2248 GRASS = add(new class_2248("grass", new class_3620(0x7FB238)));
    public static final class_2248 SIGN = add(new class_2248("sign", new class_3620(0x8F7748)));

    static {
        add(new class_2248("dirt", new class_3620(0x976D4D)));
        add(new class_2248("sand", new class_3620(0xF7E9A3)));
        add(new class_2248("water", new class_3620(0x4040FF)));
        add(new class_2248("planks", new class_3620(0x8F7748)));
        add(new class_2248("glass", class_3620.field_16008));
        add(new class_2281("chest", new class_3620(0x8F7748)));
        add(new class_3708("barrel", new class_3620(0x8F7748)));
        add(new class_2377("hopper", new class_3620(0x707070)));
        add(new class_2480("shulker_box", new class_3620(0x7F3FB2)));
    }

    private Blocks() {}

    private static class_2248 add(class_2248 block) {
        BY_NAME.put(block.name, block);
        return block;
    }
}
