// Stand-in for Minecraft's Window (class_1041): a fixed 854x480 scaled window with no native handle.
package net.minecraft;

public class class_1041 {
    public long method_4490() { return 0L; }

    public int method_4486() { return 854; }

    public int method_4502() { return 480; }
}
