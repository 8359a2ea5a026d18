package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width and shown visibleLines at a time from scrollPos. lineCount is the
 * number of scroll positions, so there is more below while scrollPos < lineCount - 1.
 */
public final class TextBlock {
    /** The scroll bar beside the text; offset is its thumb's distance from the top in pixels. */
    public static final class Scrollbar {
        public int offset;
    }

    public String[] lines;
    public int lineCount;
    public int scrollPos;
    public Scrollbar scrollbar = new Scrollbar();
    private final int width;
    private final int lineHeight;
    private final int visibleLines;
    private final FontRenderer fontRenderer;
    private byte align;
    private int outlineColor;
    private int color;
    private int outline;

    public TextBlock(String text, int width, int lineHeight, int visibleLines, int fontSize, boolean wrap, FontRenderer fontRenderer) {
        this(new String[] { text }, width, lineHeight, visibleLines, fontSize, wrap, fontRenderer);
    }

    /** Each paragraph starts a new line. fontSize is the size fontRenderer was made for. */
    public TextBlock(String[] paragraphs, int width, int lineHeight, int visibleLines, int fontSize, boolean wrap, FontRenderer fontRenderer) {
        this.width = width;
        this.lineHeight = lineHeight;
        this.visibleLines = visibleLines;
        this.fontRenderer = fontRenderer;
        Vector out = new Vector();
        for (int p = 0; p < paragraphs.length; p++) {
            String text = paragraphs[p];
            String line = "";
            // With wrap false this loop never runs. The <= makes a text that ends in a space take
            // one more, empty word, which keeps a trailing space on the last line.
            for (int i = 0; wrap && i <= text.length(); ) {
                int space = text.indexOf(' ', i);
                if (space < 0) {
                    space = text.length();
                }
                String word = text.substring(i, space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word only moves down when the line already holds something, so a single word
                // wider than width stays on a line of its own and overflows.
                if (line.length() > 0 && fontRenderer.measure(joined.toCharArray()) > width) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                i = space + 1;
            }
            out.addElement(wrap ? line : text);
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        // Example: 10 lines with 4 visible give 7 positions, 0 to 6. Text no taller than the view
        // gives 1, so it cannot scroll.
        lineCount = Math.max(1, lines.length - visibleLines + 1);
    }

    /**
     * align: 0 left, 1 right, 2 or 3 centred. A non-zero outline draws the text first at that
     * distance around in outlineColor.
     */
    public void setStyle(byte align, int outlineColor, int color, int outline) {
        this.align = align;
        this.outlineColor = outlineColor;
        this.color = color;
        this.outline = outline;
    }

    /** Moves by delta lines, within the scroll positions, and the scroll bar's thumb with it. */
    public void scroll(int delta) {
        // Clamped to 0 .. lineCount - 1 whatever the size or sign of delta.
        scrollPos = Math.max(0, Math.min(lineCount - 1, scrollPos + delta));
        // Track height is visibleLines * lineHeight. Example: 10 lines, 4 visible, lineHeight 12,
        // scrollPos 6 gives 6 * 48 / 10 = 28. With the thumb's 19 that ends at 47, inside the 48
        // track.
        scrollbar.offset = scrollPos * visibleLines * lineHeight / lines.length;
    }

    public void draw(Graphics graphics, int x, int y) {
        // Capped so text shorter than the view draws only the lines it has.
        int end = Math.min(lines.length, scrollPos + visibleLines);
        for (int i = scrollPos; i < end; i++) {
            int lineWidth = fontRenderer.measure(lines[i].toCharArray());
            // A line wider than width gets a lineX left of x when right-aligned or centred.
            int lineX = align == 0 ? x : align == 1 ? x + width - lineWidth : x + (width - lineWidth) / 2;
            int lineY = y + (i - scrollPos) * lineHeight;
            // The four outline copies go down first, so the main colour is drawn over them.
            if (outline != 0) {
                fontRenderer.draw(graphics, lines[i], lineX - outline, lineY, outlineColor);
                fontRenderer.draw(graphics, lines[i], lineX + outline, lineY, outlineColor);
                fontRenderer.draw(graphics, lines[i], lineX, lineY - outline, outlineColor);
                fontRenderer.draw(graphics, lines[i], lineX, lineY + outline, outlineColor);
            }
            fontRenderer.draw(graphics, lines[i], lineX, lineY, color);
        }
        // The bar shows only when there is something to scroll, 2 pixels right of the text width.
        if (lineCount > 1) {
            graphics.setColor(color);
            // Thumb length is the visible share of the track. Example: 4 visible of 10 lines at 12
            // pixels gives 4 * 4 * 12 / 10 = 19.
            graphics.fillRect(x + width + 2, y + scrollbar.offset, 2, visibleLines * visibleLines * lineHeight / lines.length);
        }
    }
}
