// Stand-in for Minecraft's TextRenderer (class_327): 6 px per character, § codes take no room.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) { return strip(text).length() * 6; }

    public static String strip(String text) { return text.replaceAll("§.?", ""); }
}
