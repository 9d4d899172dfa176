// Stand-in for Minecraft's ClickableWidget (class_339): a visible box with a label.
package net.minecraft;

public abstract class class_339 implements class_364 {
    protected int x, y, width, height;
    public boolean field_22764 = true;
    protected class_2561 message;
    protected boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (field_22764) method_48579(ctx, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 ctx, int mouseX, int mouseY, float delta);

    /**
     * The game's hit test also requires the widget to be active; widgets here have only
     * visibility.
     */
    protected boolean isOver(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override public void method_25365(boolean focused) { this.focused = focused; }

    public void method_25355(class_2561 message) { this.message = message; }

    public class_2561 method_25369() { return message; }

    public void method_46419(int y) { this.y = y; }
}
