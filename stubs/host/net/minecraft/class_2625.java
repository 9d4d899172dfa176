// Stand-in for Minecraft's SignBlockEntity (class_2625): a sign with four front lines.
package net.minecraft;

public class class_2625 extends class_2586 {
    private final class_8242 front;

    public class_2625(class_2338 pos, String... lines) {
        super(pos);
        front = new class_8242(lines);
    }

    public class_8242 method_49853() { return front; }
}
