// Stand-in for Minecraft's TextFieldWidget (class_342): one line of editable text.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int cursor;
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> listener;
    private final class_327 textRenderer;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) changed(text.substring(0, maxLength), maxLength);
    }

    public void method_1862(boolean visible) { field_22764 = visible; }

    public void method_1852(String text) {
        String t = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed(t, t.length());
    }

    public String method_1882() { return text; }

    public void method_1863(Consumer<String> listener) { this.listener = listener; }

    private void changed(String newText, int newCursor) {
        text = newText;
        cursor = newCursor;
        if (listener != null) listener.accept(text);
    }

    private boolean active() { return field_22764 && focused; }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Unlike the game, a click puts the cursor at the end of the text, not under the mouse.
        if (button != 0 || !isOver(mouseX, mouseY)) return false;
        cursor = text.length();
        return true;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!active() || chr == '§' || chr < ' ' || chr == 127) return false;
        if (text.length() < maxLength) changed(text.substring(0, cursor) + chr + text.substring(cursor), cursor + 1);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // There is no selection, and modifiers are ignored, so none of the game's Ctrl or Shift
        // shortcuts work.
        if (!active()) return false;
        switch (keyCode) {
            case 259 -> { if (cursor > 0) changed(text.substring(0, cursor - 1) + text.substring(cursor), cursor - 1); }
            case 261 -> { if (cursor < text.length()) changed(text.substring(0, cursor) + text.substring(cursor + 1), cursor); }
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(x, y, x + width, y + height, 0xFF000000);
        ctx.method_49601(x, y, width, height, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
        int ty = y + (height - 8) / 2;
        if (text.isEmpty() && placeholder != null && !focused) {
            ctx.method_27535(textRenderer, placeholder, x + 4, ty, 0xFF707070);
        } else {
            // The underscore is always drawn at the end, wherever the cursor is.
            ctx.method_27535(textRenderer, class_2561.method_43470(text + (focused ? "_" : "")), x + 4, ty, 0xFFE0E0E0);
        }
    }
}
