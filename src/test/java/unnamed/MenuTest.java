/*
 * Drives the whole GameCanvas through menus by key presses, using Phone to run one update and one
 * paint per frame and to capture the text each paint drew. Each test starts from a fresh
 * Phone.start, which leaves the game on the cover, so every test first leaves the cover before
 * reaching a menu. The checks read the canvas's screen, menu fields and score arrays as well as
 * the drawn text, so they depend on those fields staying reachable from this package.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.frame;
import static unnamed.Phone.load;
import static unnamed.Phone.press;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private GameCanvas game;

    @Before
    public void start() throws Exception {
        // Phone.start resets the destroyed flag and the key state, then loads a new canvas, so no
        // test sees input or exit state from another.
        game = Phone.start();
    }

    /** From the cover to the main menu with its cursor on item. */
    private void openMenuAt(int item) {
        // The first press leaves the cover. The loop then steps RIGHT until the cursor reaches
        // item, so it never ends if item can't be reached.
        press(game, KeyInput.DOWN);
        while (game.menu.selectedIndex != item) {
            press(game, KeyInput.RIGHT);
        }
    }

    @Test
    public void startShowsCoverThenAnyKeyTheMainMenu() {
        assertEquals(2, game.screen);
        assertEquals(6, game.menuMode);
        assertTrue(frame(game).contains("Press any key"));
        // Any key leaves the cover. This mask sets only bit 30.
        assertTrue(press(game, 1 << 30).contains("Play"));
        assertEquals(2, game.menuMode);
    }

    @Test
    public void mainMenuStepsBothWaysAndOpensEachItem() {
        openMenuAt(0);
        // LEFT from the first item wraps to the last one, which shows Exit.
        press(game, KeyInput.LEFT);
        assertTrue(frame(game).contains("Exit"));
        // These are the screens that FIRE opens from items 1 to 4, in order. RIGHT_SOFT brings
        // each of them back to screen 2.
        int[] screens = { 5, 4, 7, 8 };
        for (int i = 0; i < screens.length; i++) {
            openMenuAt(i + 1);
            press(game, KeyInput.FIRE);
            frame(game);
            assertEquals(screens[i], game.screen);
            press(game, KeyInput.RIGHT_SOFT);
            assertEquals(2, game.screen);
        }
        openMenuAt(0);
        press(game, KeyInput.FIRE);
        // Play starts a load, and load keeps running frames until it finishes. The table's display
        // then shows three balls.
        load(game);
        assertEquals(0, game.screen);
        assertTrue(frame(game).contains("Balls 3"));
    }

    @Test
    public void optionsSwitchVibrationOrMusicAndGoBackOnlyAfterAFrame() {
        openMenuAt(1);
        press(game, KeyInput.FIRE);
        assertTrue(frame(game).contains("Vibration: On"));
        // On the first row, both LEFT and FIRE flip vibration.
        assertTrue(press(game, KeyInput.LEFT).contains("Vibration: Off"));
        assertTrue(press(game, KeyInput.FIRE).contains("Vibration: On"));
        press(game, KeyInput.DOWN);
        // FIRE on the second row leaves vibration as it was, and musicOn reads true afterwards.
        assertTrue(press(game, KeyInput.FIRE).contains("Vibration: On"));
        assertTrue(game.musicOn);
        press(game, KeyInput.UP);
        assertTrue(press(game, KeyInput.FIRE).contains("Vibration: Off"));
        // With needsRedraw cleared, the back key's update alone keeps screen 5. Only after a frame
        // has painted does the next update return to screen 2.
        game.menu.needsRedraw = false;
        // KeyInput is called directly instead of press, so that no frame runs between the key and
        // the update.
        KeyInput.press(KeyInput.RIGHT_SOFT);
        KeyInput.release(KeyInput.RIGHT_SOFT);
        game.update();
        assertEquals(5, game.screen);
        frame(game);
        game.update();
        assertEquals(2, game.screen);
    }

    @Test
    public void highScoresGroupThousandsAndScrollWhileRowsAreHidden() {
        // Both scores rank above the default rows, whose values such as 800 and 300 appear as rows
        // 3 and 8. Thousands are grouped with commas.
        game.addScore(1234567);
        game.addScore(4500);
        openMenuAt(2);
        press(game, KeyInput.FIRE);
        String shown = frame(game);
        assertTrue(shown.contains("1.Player \n1,234,567\n2.Player \n4,500\n3.--- \n800\n"));
        // Seven rows are visible, so row 8 stays hidden until the list scrolls.
        assertEquals(7, game.visibleRows);
        assertFalse(shown.contains("8.---"));
        press(game, KeyInput.DOWN);
        assertEquals(1, game.listOffset);
        // A second DOWN leaves listOffset at 1, which is as far as this list scrolls. Row 8 is now
        // drawn.
        assertTrue(press(game, KeyInput.DOWN).contains("8.--- \n300\n"));
        assertEquals(1, game.listOffset);
        press(game, KeyInput.UP);
        assertEquals(0, game.listOffset);
    }

    @Test
    public void helpScrollsToItsEndAndAboutShowsTheVersion() {
        openMenuAt(3);
        press(game, KeyInput.FIRE);
        frame(game);
        TextBlock help = game.helpBlock;
        assertTrue(help.lineCount > 1);
        // This presses DOWN two more times than there are scroll positions. TextBlock.scroll
        // clamps at lineCount - 1, and one UP then steps back one.
        for (int i = 0; i < help.lineCount + 2; i++) {
            press(game, KeyInput.DOWN);
        }
        assertEquals(help.lineCount - 1, help.scrollPos);
        press(game, KeyInput.UP);
        assertEquals(help.lineCount - 2, help.scrollPos);
        press(game, KeyInput.RIGHT_SOFT);
        openMenuAt(4);
        press(game, KeyInput.FIRE);
        String about = frame(game);
        // The About text shows the version from Phone's bridge directly, followed by a line
        // starting with Unnamed, and with no Version label.
        assertTrue(about.contains(Phone.VERSION + "\nUnnamed"));
        assertFalse(about.contains("Version"));
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() {
        openMenuAt(5);
        press(game, KeyInput.FIRE);
        // Exit first asks a question on screen 3. RIGHT_SOFT declines and returns to the menu with
        // the cursor still on Exit, so the next FIRE asks again and LEFT_SOFT confirms.
        assertTrue(frame(game).contains("Exit the game?"));
        assertEquals(3, game.screen);
        press(game, KeyInput.RIGHT_SOFT);
        assertEquals(2, game.screen);
        assertFalse(Phone.destroyed);
        press(game, KeyInput.FIRE);
        press(game, KeyInput.LEFT_SOFT);
        // destroyed is set by Phone's bridge when the MIDlet calls notifyDestroyed.
        assertTrue(Phone.destroyed);
    }

    @Test
    public void pauseMenuStepsOverRowTwoSwitchesVibrationAndEndsTheGame() {
        // transition((byte) 0) starts a game without going through the menu. A score of 550 is set
        // so that it ranks when the game ends.
        game.transition((byte) 0);
        load(game);
        game.table.score = 550;
        press(game, KeyInput.RIGHT_SOFT);
        assertEquals(1, game.screen);
        assertTrue(frame(game).contains("Vibration:On"));
        press(game, KeyInput.DOWN);
        press(game, KeyInput.DOWN);
        // From row 0, two presses of DOWN reach row 3 and one UP returns to row 1, so row 2 is
        // skipped in both directions.
        assertEquals(3, game.menu.cursor);
        press(game, KeyInput.UP);
        assertEquals(1, game.menu.cursor);
        assertTrue(press(game, KeyInput.FIRE).contains("Vibration:Off"));
        press(game, KeyInput.UP);
        // FIRE on row 0 resumes play.
        press(game, KeyInput.FIRE);
        assertEquals(0, game.screen);
        press(game, KeyInput.RIGHT_SOFT);
        press(game, KeyInput.DOWN);
        press(game, KeyInput.DOWN);
        press(game, KeyInput.FIRE);
        // Row 3 asks whether to end the game, with backdrop 1 behind the question. Declining goes
        // back to pause screen 1, where FIRE asks again and a second FIRE confirms.
        assertTrue(frame(game).contains("End this game?"));
        assertEquals(1, game.backdrop);
        press(game, KeyInput.RIGHT_SOFT);
        assertEquals(1, game.screen);
        press(game, KeyInput.FIRE);
        press(game, KeyInput.FIRE);
        load(game);
        assertEquals(4, game.screen);
        // 550 is inserted at index 3, and the lower entries move down one place. The 500 that was
        // above ends at index 4 and 200 at index 7.
        assertEquals(550, game.scoreValues[3]);
        assertEquals(500, game.scoreValues[4]);
        assertEquals(200, game.scoreValues[7]);
    }
}
