/*
 * Plays on the loaded table through the GameCanvas. Each test starts a game with transition((byte)
 * 0) and load, then moves the first particle directly and runs frames with keys held or pressed.
 * The checks read the table's score, balls and scene and the drawn text, so they follow the whole
 * route from keys through update to the physics and the display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.frame;
import static unnamed.Phone.load;
import static unnamed.Phone.press;
import static unnamed.PhysicsSceneTest.at;

import org.junit.Before;
import org.junit.Test;

public class TableTest {
    private GameCanvas game;
    private Table table;

    @Before
    public void play() throws Exception {
        game = Phone.start();
        game.transition((byte) 0);
        load(game);
        table = game.table;
    }

    @Test
    public void ballRestingOnEitherFlipperRisesWhenItIsRaised() {
        // Each row holds a resting position and the key that raises that flipper: LEFT for the
        // ball at (84, 279) and RIGHT for the ball at (134, 279).
        int[][] rests = { { 84, 279, KeyInput.LEFT }, { 134, 279, KeyInput.RIGHT } };
        for (int i = 0; i < rests.length; i++) {
            table.scene.getParticle(0).placeAt(at(rests[i][0], rests[i][1]));
            frame(game);
            int highest = table.scene.getPosition(0).y;
            KeyInput.press(rests[i][2]);
            // While the key is held, the ball rises in each of three frames, and its speed never
            // goes more than one unit past MAX_SPEED.
            for (int j = 0; j < 3; j++) {
                frame(game);
                assertTrue(table.scene.getPosition(0).y < highest);
                assertTrue(table.scene.getParticle(0).velocity.length() <= Particle.MAX_SPEED + FixedMath.ONE);
                highest = table.scene.getPosition(0).y;
            }
            KeyInput.release(rests[i][2]);
            // By then the ball is above y 220. Balls staying at 3 shows it did not drain.
            assertTrue(highest < at(0, 220).y);
            assertEquals(3, table.balls);
        }
    }

    @Test
    public void fireLaunchesWaitingBallAndBumperHitScores() {
        assertTrue(table.isWaiting());
        press(game, KeyInput.FIRE);
        // FIRE launches the waiting ball upward faster than 15 pixels per step.
        assertTrue(table.scene.getParticle(0).velocity.y < -FixedMath.fromInt(15));
        // Placing the ball at (70, 60) lets it reach a bumper within 10 frames. The score then
        // equals BUMPER_SCORE and is shown as Score 100.
        table.scene.getParticle(0).placeAt(at(70, 60));
        for (int i = 0; i < 10 && table.score == 0; i++) {
            frame(game);
        }
        assertEquals(Table.BUMPER_SCORE, table.score);
        assertTrue(frame(game).contains("Score 100"));
    }

    @Test
    public void drainTakesABallAndTheLastEndsTheGame() {
        // 4200 is set beforehand so the high score screen can show it grouped as 4,200.
        table.score = 4200;
        for (int ball = 3; ball > 0; ball--) {
            assertTrue(frame(game).contains("Balls " + ball));
            // A ball placed at (110, 300) drains within 20 frames, which takes one ball each time.
            table.scene.getParticle(0).placeAt(at(110, 300));
            for (int i = 0; i < 20 && table.balls == ball; i++) {
                frame(game);
            }
            assertEquals(ball - 1, table.balls);
        }
        assertTrue(frame(game).contains("Game over"));
        // After the last ball the game shows Game over with state 2, and DOWN leads to the high
        // score screen 4.
        assertEquals(2, game.state);
        press(game, KeyInput.DOWN);
        assertTrue(load(game).contains("4,200"));
        assertEquals(4, game.screen);
    }
}
