/*
 * Gives each entry of the text resource an index equal to its line, from 0 to 14, so screens fetch
 * strings by constant rather than by bare number.
 */
package unnamed;

/**
 * Line numbers of the entries in /res/text.txt.
 */
public final class TextIds {
    public static final int OPTION_LABELS = 0;
    public static final int HINT_LINES = 1;
    public static final int EXIT_QUESTION = 2;
    public static final int END_GAME_QUESTION = 3;
    public static final int ON = 4;
    public static final int OFF = 5;
    public static final int SCROLL_TEXT = 6;
    public static final int CENTER_MESSAGE = 7;
    public static final int VIBRATION_LABEL = 8;
    public static final int HELP_TEXT = 9;
    public static final int ABOUT_LINES = 10;
    public static final int COVER_LINES = 11;
    public static final int SCORE = 12;
    public static final int BALLS = 13;
    public static final int PLAYER = 14;

    /**
     * A private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private TextIds() {
    }
}
