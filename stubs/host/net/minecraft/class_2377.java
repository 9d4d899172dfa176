// Stand-in for Minecraft's HopperBlock (class_2377), a storage block.
package net.minecraft;

public class class_2377 extends class_2248 {
    public class_2377(String name, class_3620 mapColour) { super(name, mapColour); }
}
