package unnamed;

import game.Pinball;

import javax.microedition.lcdui.Graphics;

/**
 * The pinball table, in screen pixels: walls and guides as rods, a launch lane on the right,
 * three bumpers, a left and a right flipper and a sensor rod across the drain. Three balls a game.
 */
public final class Table implements Environment {
    public static final byte BUMPER = 1;
    public static final byte DRAIN = 2;
    public static final int BALLS = 3;
    public static final int BUMPER_SCORE = 100;
    /**
     * The top rods start at y 30, below this strip.
     */
    public static final int STRIP_HEIGHT = 20;

    /** {x0, y0, x1, y1} of each wall and guide. */
    private static final int[][] RODS = {
        { 10, 70, 50, 30 }, { 50, 30, 190, 30 }, { 190, 30, 230, 70 }, { 10, 70, 10, 240 },
        { 230, 70, 230, 300 }, { 208, 100, 208, 300 }, { 208, 300, 230, 300 },
        { 10, 240, 60, 272 }, { 208, 240, 158, 272 },
    };
    /** {x, y, radius} of each bumper. */
    private static final int[][] BUMPERS = { { 70, 110, 14 }, { 150, 110, 14 }, { 110, 170, 14 } };
    /**
     * Centred in the 22 px lane between x 208 and x 230; a 5 px ball here reaches y 299, just
     * above the floor rod at 300.
     */
    private static final Vec2 START = point(219, 294);
    /**
     * Negative y is up. integrate caps the speed at MAX_SPEED, 20 px a step.
     */
    private static final Vec2 LAUNCH = new Vec2(0, -FixedMath.fromInt(30));

    public final PhysicsScene scene;
    public int score;
    public int balls = BALLS;
    private final GameCanvas game;
    private boolean drained;

    public Table(GameCanvas game) {
        this.game = game;
        // The debug drawing flags are static on PhysicsScene, so each new table turns them off.
        PhysicsScene.showBoxes = false;
        PhysicsScene.showVelocity = false;
        PhysicsScene.showHelpers = false;
        // RODS.length + BUMPERS.length + 1 is 13: every rod, every bumper and the drain added
        // below.
        scene = new PhysicsScene(1, RODS.length + BUMPERS.length + 1, 1, 1, 0, this);
        // Added first, so the ball is particle 0, the index used throughout this class.
        scene.addParticle(START, FixedMath.fromInt(5), null);
        for (int i = 0; i < RODS.length; i++) {
            scene.addRod(point(RODS[i][0], RODS[i][1]), point(RODS[i][2], RODS[i][3]));
        }
        // A rebound of 1.1 sends the ball away faster than it came in; a slide of ONE keeps all
        // speed along the surface.
        Material kick = new Material(FixedMath.parse("1.1"), FixedMath.ONE);
        for (int i = 0; i < BUMPERS.length; i++) {
            int bumper = scene.addBall(point(BUMPERS[i][0], BUMPERS[i][1]), FixedMath.fromInt(BUMPERS[i][2]));
            scene.getConstraint(bumper).material = kick;
            scene.bindConstraint(bumper, BUMPER, this);
        }
        // A sensor the ball falls through near the foot of the 320 px screen, below the gap
        // between the guides.
        int drain = scene.addRod(point(10, 316), point(208, 316));
        scene.setConstraintSensor(drain, true);
        scene.bindConstraint(drain, DRAIN, this);
        // Placed at the inner ends of the two guide rods, (60, 272) and (158, 272).
        scene.addForwardProbe(point(60, 272), FixedMath.fromInt(40), FixedMath.fromInt(-30), FixedMath.fromInt(30));
        scene.addBackwardProbe(point(158, 272), FixedMath.fromInt(40), FixedMath.fromInt(210), FixedMath.fromInt(150));
    }

    private static Vec2 point(int x, int y) {
        return new Vec2(FixedMath.fromInt(x), FixedMath.fromInt(y));
    }

    public void onHit(byte channel, int particleId) {
        // Any channel other than DRAIN counts as a bumper hit.
        if (channel == DRAIN) {
            drained = true;
        } else {
            score += BUMPER_SCORE;
            if (game.vibrationOn) {
                Pinball.pinball.vibrate(30);
            }
        }
    }

    /** The ball waits at the foot of the launch lane. */
    public boolean isWaiting() {
        Vec2 ball = scene.getPosition(0);
        // Right of the lane's inner wall at x 208 and below y 280, which only a ball in the lane
        // can be.
        return ball.x > FixedMath.fromInt(208) && ball.y > FixedMath.fromInt(280);
    }

    /**
     * One frame: held keys raise the flippers, fire launches a waiting ball, then one step. A
     * drained ball is taken and the next waits at the start; after the last, the game is over.
     */
    public void update() {
        // isPressed is checked too, so a tap pressed and released between frames still raises the
        // flipper for one frame.
        scene.setForwardActive(KeyInput.isHeld(KeyInput.LEFT) || KeyInput.isPressed(KeyInput.LEFT));
        scene.setBackwardActive(KeyInput.isHeld(KeyInput.RIGHT) || KeyInput.isPressed(KeyInput.RIGHT));
        // Fire launches only a ball waiting in the lane, never one elsewhere on the table.
        if (KeyInput.isPressed(KeyInput.FIRE) && isWaiting()) {
            scene.addImpulse(0, LAUNCH);
        }
        scene.step();
        if (drained) {
            // Cleared first, so one drain costs exactly one ball.
            drained = false;
            // After the last ball the ball is not put back; the message request ends the game.
            if (--balls == 0) {
                game.menu.requestMessage();
            } else {
                scene.getParticle(0).placeAt(START);
                // placeAt leaves velocity as it was, so it is zeroed here to make the ball rest.
                scene.getParticle(0).velocity.setComponents(0, 0);
            }
        }
    }

    public void draw(Graphics graphics) {
        // The full 240 by 320 clip is set again before the screen is cleared.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        scene.render(graphics, 0, 0);
        graphics.setColor(0x303030);
        // Drawn after the scene, so the strip covers anything the scene renders there.
        graphics.fillRect(0, 0, 240, STRIP_HEIGHT);
        GameCanvas.fontRenderer.draw(graphics, GameCanvas.strings[TextIds.SCORE] + " " + score, 8, 2, 0xFFFFFF);
        String left = GameCanvas.strings[TextIds.BALLS] + " " + balls;
        // Right-aligned to x 232, the same 8 px margin the score has on the left.
        GameCanvas.fontRenderer.draw(graphics, left, 232 - GameCanvas.fontRenderer.measure(left.toCharArray()), 2, 0xFFFFFF);
    }
}
