package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text in the MIDP system font of one size.
 */
public final class FontRenderer {
    private final Font font;

    public FontRenderer(int size) {
        // size is a Font size constant, such as Metrics.fontSize, not a pixel height.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    /** The width in pixels. */
    public int measure(char[] text) {
        // Measures the whole array; an empty one gives 0.
        return font.charsWidth(text, 0, text.length);
    }

    public void draw(Graphics graphics, String text, int x, int y, int color) {
        graphics.setFont(font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
