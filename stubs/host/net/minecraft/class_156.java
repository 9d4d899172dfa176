// Stand-in for Minecraft's Util (class_156): the OS opens a URL by printing it.
package net.minecraft;

public class class_156 {
    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    public static class class_158 {
        public void method_670(String url) { class_310.method_1551().hostOutput.accept("[open] " + url); }
    }
}
