// Stand-in for Minecraft's SignText (class_8242): four lines of a sign side.
package net.minecraft;

public class class_8242 {
    private final class_2561[] lines = new class_2561[4];

    class_8242(String... text) {
        for (int i = 0; i < 4; i++) lines[i] = class_2561.method_43470(i < text.length ? text[i] : "");
    }

    public class_2561 method_49859(int line, boolean filtered) { return lines[line]; }
}
