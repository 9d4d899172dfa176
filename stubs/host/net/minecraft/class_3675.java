// Stand-in for Minecraft's InputUtil (class_3675): no physical keys are held in the console.
package net.minecraft;

public class class_3675 {
    public static boolean method_15987(long window, int keyCode) { return false; }

    public enum class_307 { field_1668 }
}
