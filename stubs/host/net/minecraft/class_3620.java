// Stand-in for Minecraft's MapColor (class_3620): an RGB colour a block shows on maps.
package net.minecraft;

public class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0);

    public final int field_16011;

    public class_3620(int rgb) { field_16011 = rgb; }
}
