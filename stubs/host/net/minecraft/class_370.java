// Stand-in for Minecraft's SystemToast (class_370): a title and a description.
package net.minecraft;

public class class_370 implements class_368 {
    public final class_2561 title;
    public final class_2561 description;

    private class_370(class_2561 title, class_2561 description) { this.title = title; this.description = description; }

    /**
     * Ignores client and type, keeping only title and description.
     */
    public static class_370 method_29047(class_310 client, class_9037 type, class_2561 title, class_2561 description) {
        return new class_370(title, description);
    }

    public static class class_9037 {
        public static final class_9037 field_47583 = new class_9037();
    }
}
