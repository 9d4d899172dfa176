// Stand-in for Minecraft's MatrixStack (class_4587) and its entry (class_4665).
package net.minecraft;

public class class_4587 {
    private final class_4665 entry = new class_4665();

    public class_4665 method_23760() { return entry; }

    public static class class_4665 {
    }
}
