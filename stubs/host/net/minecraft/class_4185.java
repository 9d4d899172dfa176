// Stand-in for Minecraft's ButtonWidget (class_4185): a left click on it runs its action.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Unlike the game, no click sound plays, and with no key handler Enter or Space never
        // presses the button.
        if (button != 0 || !isOver(mouseX, mouseY)) return false;
        onPress.onPress(this);
        return true;
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Flat grey fills replace the game's textures.
        ctx.method_25294(x, y, x + width, y + height, isOver(mouseX, mouseY) ? 0xFF777777 : 0xFF555555);
        ctx.method_49601(x, y, width, height, 0xFF000000);
        ctx.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); }
    }
}
