// Stand-in for Minecraft's BarrelBlock (class_3708), a storage block.
package net.minecraft;

public class class_3708 extends class_2248 {
    public class_3708(String name, class_3620 mapColour) { super(name, mapColour); }
}
