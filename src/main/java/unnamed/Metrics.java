package unnamed;

import javax.microedition.lcdui.Font;

public final class Metrics {
    public static final int fontSize = Font.SIZE_MEDIUM;
    public static final int lineHeight = 20;
    /** The pause panel: a title line, then four rows two line heights apart. */
    public static final int panelHeight = lineHeight * 21 / 2;

    private Metrics() {
    }
}
