// Stand-in for Minecraft's ChestBlock (class_2281), a storage block.
package net.minecraft;

public class class_2281 extends class_2248 {
    public class_2281(String name, class_3620 mapColour) { super(name, mapColour); }
}
