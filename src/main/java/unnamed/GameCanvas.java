/*
 * Runs the game on its own thread: run calls update, then repaint and serviceRepaints, about once
 * each FRAME_MILLIS. Key events arrive on the UI thread as KeyInput masks, and update polls them
 * once at the start of each frame. transition files the score of any table being left and starts a
 * new Table when play comes next. It then calls the menu's requestLoading, and the loading bar
 * hands over to nextScreen. The flags pendingLoading, pendingMessage and the four page requests
 * are read and cleared by update, at most one per frame.
 */
package unnamed;

import game.Pinball;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one screen and its frame loop. state 1 is the loading bar and 2 the message page;
 * while state is 0, screen picks the page: 0 play, 1 pause menu, 2 main menu, 3 confirm box,
 * 4 high scores, 5 options, 7 help, 8 about. Each frame reads the keys, acts on MenuScreen's
 * requests and the key handlers of the page, then paints.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Ids of the two confirm questions: findDialog matches dialogs by them, and handleConfirm
     * picks one by confirmChoice.
     */
    public static final int END_GAME_DIALOG = -1754547419;
    public static final int EXIT_DIALOG = 1;
    /**
     * run sleeps whatever is left of this after update and paint, at least 1 ms. A slow frame is
     * not made up later.
     */
    public static final int FRAME_MILLIS = 40;

    /** The lines of /res/text.txt, one entry a line. */
    public static String[] strings = readLines("/res/text.txt");
    /**
     * Also used by Table for its score strip.
     */
    public static FontRenderer fontRenderer = new FontRenderer(Metrics.fontSize);

    public final MenuScreen menu;
    public int state;
    public byte screen = 2;
    public int margin = 8;
    /**
     * Each takes a whole frame when set: update clears it and returns before any page handles
     * keys.
     */
    public int pendingLoading;
    public int pendingMessage;
    /**
     * 6 makes the main menu wait for any key; after that it is 2 and the arrows move the
     * selection.
     */
    public int menuMode = 6;
    public int menuIndex;
    /**
     * Page requests, taken by takeRequests after the current page has handled its keys.
     */
    public int helpPageRequested;
    public int versionRequested;
    public int creditsRequested;
    public int cursorRequested;
    public int listActive;
    public TextBlock helpBlock;
    public TextBlock versionBlock;
    public boolean vibrationOn = true;
    public boolean musicOn;
    public int listOffset;
    /**
     * Limits high-score scrolling so that listOffset + visibleRows never passes 8.
     */
    public int visibleRows;
    /**
     * Row 0 is the best score; addScore keeps the values sorted high to low.
     */
    public String[] scoreNames = new String[8];
    public int[] scoreValues = new int[8];
    /** What the confirm box is drawn over and returns to: 1 the pause menu, 2 the main menu. */
    public int backdrop;
    public int headerColor;
    public int headerStyle;
    /** The game in play, drawn behind the pause menu and the confirm box. */
    public Table table;
    public Dialog activeDialog;
    public Dialog dialogHandler;
    public boolean exitRequested;
    public boolean pendingSelect;
    /** 1 asks to end the game, 0 to exit. */
    public int confirmChoice;
    /**
     * Index 0 is the end-game question, which transition clears when a game starts.
     */
    private final Dialog[] dialogs = { new Dialog(END_GAME_DIALOG), new Dialog(EXIT_DIALOG) };
    /**
     * The page that the loading bar gives way to once loading reaches 100.
     */
    private byte nextScreen;
    /**
     * run loops while this is set; stop clears it, and the loop ends after its current frame.
     */
    private boolean running;

    public GameCanvas() {
        setFullScreenMode(true);
        for (int i = 0; i < 8; i++) {
            scoreNames[i] = "---";
            // The defaults run 800, 700, and so on down to 100, so the table starts sorted as
            // addScore expects.
            scoreValues[i] = (8 - i) * 100;
        }
        menu = new MenuScreen(this);
        // With no table yet, this reloads the menu images only if they are missing, then shows the
        // loading bar.
        transition((byte) 2);
    }

    /** Splits entry id of the text into its parts, separated by '|'. */
    public static String[] loadStrings(int id) {
        // For example, an entry "a|b" gives {"a", "b"}.
        return split(strings[id], '|');
    }

    public static void drawWrapped(Graphics graphics, String text, int x, int y, int color, int width, int maxLines, int fontSize, byte align, boolean wrap, FontRenderer renderer) {
        TextBlock block = new TextBlock(text, width, Metrics.lineHeight, maxLines, fontSize, wrap, renderer);
        // No outline: drawText passes the outline colour and flag in these slots.
        block.setStyle(align, 0, color, 0);
        block.draw(graphics, x, y);
    }

    /** How many digits the first group of a number has when commas split it in threes. */
    public static int firstGroupLength(String digits) {
        // Examples: "1234567" gives 6 % 3 + 1 = 1, and "123456" gives 5 % 3 + 1 = 3.
        return (digits.length() - 1) % 3 + 1;
    }

    /**
     * Centred in width. colors is {outline, text}; a non-zero style outlines the text.
     */
    public void drawText(Graphics graphics, String text, int x, int y, byte style, int[] colors, int width, int maxLines, boolean wrap) {
        TextBlock block = new TextBlock(text, width, Metrics.lineHeight, maxLines, Metrics.fontSize, wrap, fontRenderer);
        block.setStyle((byte) 3, colors[0], colors[1], style == 0 ? 0 : 1);
        block.draw(graphics, x, y);
    }

    /** Draws text in white at MenuScreen's scrollX, clipped to the box from x to x + width. */
    public void drawLabel(Graphics graphics, int x, int y, int width, String text) {
        graphics.setClip(x, y, width, Metrics.lineHeight);
        // Drawn from scrollX rather than x, so text that scrolls is cut off at the box edges.
        fontRenderer.draw(graphics, text, menu.scrollX, y, 0xFFFFFF);
        // Restores the clip to the full 240 by 320 screen.
        graphics.setClip(0, 0, 240, 320);
    }

    public void setScreen(byte next) {
        // Only these two pages can lie under the confirm box, so only they are remembered.
        if (next == 1 || next == 2) {
            backdrop = next;
        }
        screen = next;
    }

    /**
     * Shows the loading bar, then screen next. A game that is left goes into the high scores; a
     * new one starts behind the bar.
     */
    public void transition(byte next) {
        nextScreen = next;
        // A table that is being left, finished or not, has its score filed before it is dropped.
        if (table != null) {
            addScore(table.score);
            table = null;
        }
        // Play frees the menu images; any other page loads them only if a game released them.
        if (next == 0) {
            menu.releaseImages();
            dialogs[0].confirmed = false;
            table = new Table(this);
        } else if (menu.menuBackImage == null) {
            menu.loadImages();
        }
        menu.requestLoading();
    }

    public Dialog findDialog(int id) {
        // Returns null for an unknown id; handleConfirm only asks for the two ids held here.
        for (int i = 0; i < dialogs.length; i++) {
            if (dialogs[i].id == id) {
                return dialogs[i];
            }
        }
        return null;
    }

    /** Switches vibration: both vibration rows, in the options and the pause menu, call it. */
    public void toggleVibration() {
        vibrationOn = !vibrationOn;
    }

    /** Puts score into the eight-row table at its rank; the last row drops out. */
    public void addScore(int score) {
        int rank = 0;
        // Ties rank below existing rows. Example: score 450 against the defaults passes 800, 700,
        // 600 and 500, so rank is 4.
        while (rank < 8 && scoreValues[rank] >= score) {
            rank++;
        }
        // Rows from rank to 6 move down one place; row 7 is overwritten and lost.
        for (int i = 7; i > rank; i--) {
            scoreNames[i] = scoreNames[i - 1];
            scoreValues[i] = scoreValues[i - 1];
        }
        // A score below all eight rows gives rank 8 and changes nothing.
        if (rank < 8) {
            scoreNames[rank] = strings[TextIds.PLAYER];
            scoreValues[rank] = score;
        }
    }

    public void start() {
        running = true;
        // Each call starts a new thread that runs the loop.
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Example: a 15 ms frame sleeps 25 ms; a 60 ms frame gives -20, so it sleeps 1 ms.
            long left = FRAME_MILLIS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(Math.max(1, left));
            } catch (InterruptedException ex) {
                // An interrupt ends the loop at once.
                return;
            }
        }
    }

    /** One frame's input and requests. */
    public void update() {
        // Must come first, so that the presses since the last frame count in this frame.
        KeyInput.poll();
        if (pendingLoading != 0) {
            pendingLoading = 0;
            menu.initParticles();
            return;
        }
        if (pendingMessage != 0) {
            pendingMessage = 0;
            state = 2;
            return;
        }
        if (state == 1) {
            // When loading is done, the high-score page also has its list scroll reset.
            if (menu.loadProgress >= 100) {
                state = 0;
                setScreen(nextScreen);
                if (nextScreen == 4) {
                    menu.resetListScroll();
                }
            }
            return;
        }
        if (state == 2) {
            if (KeyInput.isPressed(0)) {
                // On the message page the finished game is still in table, so transition files its
                // score.
                transition((byte) 4);
            }
            return;
        }
        switch (screen) {
            case 0:
                // The right soft key calls resetCursor, and the game does not step on that frame.
                if (KeyInput.isPressed(KeyInput.RIGHT_SOFT)) {
                    menu.resetCursor();
                } else {
                    table.update();
                }
                break;
            case 1:
                menu.handleMenuKeys();
                break;
            case 2:
                handleMainMenu();
                break;
            case 3:
                handleConfirm();
                break;
            case 4:
                // Keeps listOffset within 0 to 8 - visibleRows; with 5 visible rows, that is 0 to
                // 3.
                if (KeyInput.isPressed(KeyInput.UP) && listOffset > 0) {
                    listOffset--;
                } else if (KeyInput.isPressed(KeyInput.DOWN) && listOffset + visibleRows < 8) {
                    listOffset++;
                }
                goBack();
                break;
            case 5:
                menu.handleOptionsKeys();
                break;
            default:
                // Screen 7 scrolls the help text; every other value here scrolls the version text.
                // Up wins over down.
                TextBlock block = screen == 7 ? helpBlock : versionBlock;
                block.scroll(KeyInput.isPressed(KeyInput.UP) ? -1 : KeyInput.isPressed(KeyInput.DOWN) ? 1 : 0);
                goBack();
                break;
        }
        takeRequests();
    }

    /** MenuScreen asks for a page by setting its flag. */
    private void takeRequests() {
        // Only one request is taken per frame, in this order; any others stay set for later
        // frames.
        if (helpPageRequested != 0) {
            helpPageRequested = 0;
            setScreen((byte) 7);
        } else if (versionRequested != 0) {
            versionRequested = 0;
            setScreen((byte) 8);
        } else if (listActive != 0) {
            listActive = 0;
            setScreen((byte) 4);
        } else if (cursorRequested != 0) {
            cursorRequested = 0;
            setScreen((byte) 1);
        }
    }

    private void goBack() {
        if (KeyInput.isPressed(KeyInput.RIGHT_SOFT)) {
            setScreen((byte) 2);
        }
    }

    private void handleMainMenu() {
        // Adding items - 1 instead of subtracting 1 keeps the index non-negative: with 6 items, 0
        // goes to 5.
        int items = menu.hintLines.length;
        if (menuMode == 6) {
            if (KeyInput.isPressed(0)) {
                menuMode = 2;
            }
        } else if (KeyInput.isPressed(KeyInput.LEFT)) {
            menu.selectedIndex = (byte) ((menu.selectedIndex + items - 1) % items);
        } else if (KeyInput.isPressed(KeyInput.RIGHT)) {
            menu.selectedIndex = (byte) ((menu.selectedIndex + 1) % items);
        } else if (KeyInput.isPressed(KeyInput.FIRE)) {
            // 0 starts a game behind the loading bar, 1 opens options directly, 2 resets the score
            // list, 3 and 4 open help and version, and anything else asks whether to exit.
            switch (menu.selectedIndex) {
                case 0:
                    transition((byte) 0);
                    break;
                case 1:
                    setScreen((byte) 5);
                    break;
                case 2:
                    menu.resetListScroll();
                    break;
                case 3:
                    menu.openHelpPage();
                    break;
                case 4:
                    menu.openVersionInfo();
                    break;
                default:
                    confirmChoice = 0;
                    setScreen((byte) 3);
                    break;
            }
        }
    }

    /** Left soft key or fire says yes, the right soft key no; yes to exit ends the MIDlet. */
    private void handleConfirm() {
        // Yes wins over no if both are pressed in the same frame.
        int answer = KeyInput.isPressed(KeyInput.LEFT_SOFT) || KeyInput.isPressed(KeyInput.FIRE) ? 1
                : KeyInput.isPressed(KeyInput.RIGHT_SOFT) ? -1 : 0;
        if (answer == 0) {
            return;
        }
        activeDialog = findDialog(confirmChoice == 1 ? END_GAME_DIALOG : EXIT_DIALOG);
        activeDialog.handleResult(answer);
        // Only a yes to exit acts here. Every other answer is recorded in the dialog and goes back
        // to the page beneath.
        if (activeDialog.id == EXIT_DIALOG && activeDialog.confirmed) {
            Pinball.pinball.exit();
        } else {
            setScreen((byte) backdrop);
        }
    }

    protected void paint(Graphics graphics) {
        if (state != 0) {
            menu.drawLoadingScreen(graphics);
            // Particles are squares: element 0 is the side length, and elements 1 and 2 are x and
            // y. They are drawn only while loading.
            for (int i = 0; state == 1 && i < menu.particleCount; i++) {
                int[] particle = menu.particles[i];
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(particle[1], particle[2], particle[0], particle[0]);
            }
            return;
        }
        switch (screen) {
            case 0:
                table.draw(graphics);
                break;
            case 1:
                table.draw(graphics);
                menu.drawMenuItems(graphics);
                break;
            case 2:
                menu.paintFooterHints(graphics);
                break;
            case 3:
                menu.drawTitledBox(graphics, confirmChoice);
                break;
            case 4:
                menu.drawHighScores(graphics);
                break;
            case 5:
                menu.drawOptionsPage(graphics);
                break;
            case 7:
                menu.drawHelpPage(graphics);
                break;
            // Screen 8, and any value not listed, shows the version page.
            default:
                menu.drawVersionPage(graphics);
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        KeyInput.press(toMask(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KeyInput.release(toMask(keyCode));
    }

    /** Keys with no game action of their own still count as a key. */
    private int toMask(int keyCode) {
        // Raw codes -6 and -7 are read as the soft keys before any game action is looked up.
        if (keyCode == -6) {
            return KeyInput.LEFT_SOFT;
        }
        if (keyCode == -7) {
            return KeyInput.RIGHT_SOFT;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KeyInput.UP;
            case DOWN:
                return KeyInput.DOWN;
            case LEFT:
                return KeyInput.LEFT;
            case RIGHT:
                return KeyInput.RIGHT;
            case FIRE:
                return KeyInput.FIRE;
            default:
                // This bit lies outside every named mask, so isPressed(0) still sees the press
                // while named tests do not.
                return 1 << 30;
        }
    }

    private static String[] readLines(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Stops when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // If an IOException is thrown, whatever was read so far is dropped, because the append
            // is skipped.
            text.append(new String(bytes.toByteArray(), "UTF-8"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Lines split on '\n' only, so a '\r' before a newline stays at the end of its line.
        return split(text.toString(), '\n');
    }

    /**
     * Always returns at least one part, and empty parts are kept: "a||b" gives {"a", "", "b"}.
     */
    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
