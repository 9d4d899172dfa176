// Stand-in for Minecraft's DrawContext (class_332): paints fills, borders and text into an image.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_332 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 9);
    private final Graphics2D g;

    public class_332(BufferedImage image) {
        g = image.createGraphics();
        g.setFont(FONT);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_49601(int x, int y, int width, int height, int argb) {
        method_25294(x, y, x + width, y + 1, argb);
        method_25294(x, y + height - 1, x + width, y + height, argb);
        method_25294(x, y + 1, x + 1, y + height - 1, argb);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /**
     * Unlike the game, § formatting codes are stripped rather than applied, the text renderer is
     * ignored, and each character gets a 6 px cell.
     */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int argb) {
        String s = class_327.strip(text.getString());
        // As in the game, a colour with no alpha bits is drawn opaque.
        g.setColor(new Color((argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb, true));
        for (int i = 0; i < s.length(); i++) g.drawString(s.substring(i, i + 1), x + i * 6, y + 7);
        return x + s.length() * 6;
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centreX, int y, int argb) {
        method_27535(textRenderer, text, centreX - class_327.strip(text.getString()).length() * 3, y, argb);
    }
}
