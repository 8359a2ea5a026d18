/*
 * Tests PhysicsScene on its own, with positions, radii and speeds in FixedMath units made from
 * whole pixels by at. Each test builds a scene, adds particles and rods, bumpers, ropes or probes,
 * and steps it a set number of times before checking positions and velocities. GRAVITY is a shared
 * static field, and several tests set it to zero, so restoreGravity puts the saved vector back
 * after each test and no later test runs without gravity.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PhysicsSceneTest {
    private static final Vec2 GRAVITY = PhysicsScene.GRAVITY;
    /**
     * A ball radius of 5 pixels.
     */
    private static final int R = FixedMath.fromInt(5);

    /**
     * Converts whole pixel coordinates to a FixedMath vector.
     */
    static Vec2 at(int x, int y) {
        return new Vec2(FixedMath.fromInt(x), FixedMath.fromInt(y));
    }

    @After
    public void restoreGravity() {
        PhysicsScene.GRAVITY = GRAVITY;
    }

    @Test
    public void fallingBallStopsOnRodAndRebounds() {
        PhysicsScene scene = new PhysicsScene(1, 1, 0, 0, 0, null);
        scene.addParticle(at(100, 50), R, null);
        scene.addRod(at(20, 200), at(220, 200));
        boolean rebounded = false;
        for (int i = 0; i < 200; i++) {
            scene.step();
            // The rod lies at y 200, so with radius 5 the ball's centre must never pass y 195.
            assertTrue(scene.getPosition(0).y <= at(0, 195).y);
            // A rebound counts only if the ball moves upward faster than 3 pixels per step.
            rebounded |= scene.getParticle(0).velocity.y < -FixedMath.fromInt(3);
        }
        assertTrue(rebounded);
        // The ball finally comes to rest touching the rod, within one unit of y 195.
        assertEquals(at(0, 195).y, scene.getPosition(0).y, FixedMath.ONE);
    }

    @Test
    public void touchAtTheVeryEndOfTheStepWaitsForTheNextStep() {
        PhysicsScene scene = new PhysicsScene(1, 1, 0, 0, 0, null);
        scene.addParticle(at(100, 60), R, null);
        scene.addRod(at(20, 100), at(220, 100));
        for (int i = 0; i < 100; i++) {
            scene.step();
        }
        // After 100 steps the ball rests at y 95 on the rod at 100. With gravity off, starting at
        // 85 with speed 10 makes it touch exactly at the end of the step.
        PhysicsScene.GRAVITY = new Vec2();
        scene.getParticle(0).placeAt(at(100, 85));
        scene.getParticle(0).velocity.set(at(0, 10));
        scene.step();
        // During that step the velocity stays at 10 and the ball ends touching at 95. The bounce
        // comes only in the next step.
        assertEquals(at(0, 10).y, scene.getParticle(0).velocity.y);
        assertEquals(at(0, 95).y, scene.getPosition(0).y);
        scene.step();
        assertTrue(scene.getParticle(0).velocity.y < 0);
    }

    @Test
    public void ballReboundsOffRoundBumper() {
        PhysicsScene scene = new PhysicsScene(1, 1, 0, 0, 0, null);
        scene.addParticle(at(100, 50), R, null);
        // The contact distance is 14 + 5 = 19 pixels. The check allows one pixel less, for
        // rounding.
        scene.addBall(at(100, 150), FixedMath.fromInt(14));
        int highest = Integer.MIN_VALUE;
        for (int i = 0; i < 40; i++) {
            scene.step();
            Vec2 apart = new Vec2(scene.getPosition(0));
            apart.sub(at(100, 150));
            assertTrue(apart.length() >= FixedMath.fromInt(18));
            highest = Math.max(highest, -scene.getParticle(0).velocity.y);
        }
        assertTrue(highest > FixedMath.fromInt(3));
    }

    @Test
    public void sensorRodReportsHitToItsEnvironmentAndLetsBallPass() {
        final int[] hits = new int[3];
        // Counts hits for each channel. Binding the rod to channel 2 means only hits[2] may grow.
        Environment env = (channel, particleId) -> hits[channel]++;
        PhysicsScene scene = new PhysicsScene(1, 1, 0, 0, 0, env);
        scene.addParticle(at(100, 50), R, null);
        int rod = scene.addRod(at(20, 200), at(220, 200));
        // As a sensor the rod reports the ball but does not stop it, so after 30 steps the ball
        // has fallen below y 250.
        scene.setConstraintSensor(rod, true);
        scene.bindConstraint(rod, (byte) 2, env);
        for (int i = 0; i < 30; i++) {
            scene.step();
        }
        assertTrue(hits[2] > 0);
        assertEquals(0, hits[0] + hits[1]);
        assertTrue(scene.getPosition(0).y > at(0, 250).y);
    }

    @Test
    public void particlesThatMeetBothChangeCourse() {
        PhysicsScene.GRAVITY = new Vec2();
        // With gravity off, the particles close at 3 + 3 = 6 per step across a gap of 100 - 10 =
        // 90, so they touch around step 15. The one-pixel offset in y makes the contact slightly
        // off centre.
        PhysicsScene scene = new PhysicsScene(2, 0, 0, 0, 0, null);
        scene.addParticle(at(50, 100), R, at(3, 0));
        scene.addParticle(at(150, 101), R, at(-3, 0));
        for (int i = 0; i < 30; i++) {
            scene.step();
        }
        assertTrue(scene.getParticle(0).velocity.x < 0);
        assertTrue(scene.getParticle(1).velocity.x > 0);
        // After the collision both have turned back and are at least 2R apart.
        assertTrue(scene.getPosition(1).x - scene.getPosition(0).x >= 2 * R);
    }

    @Test
    public void ropeKeepsItsLinksAndPinnedNodeStays() {
        // Three nodes of radius 2, 20 pixels apart in a row, joined by two links of 20 pixels.
        PhysicsScene scene = new PhysicsScene(3, 0, 0, 0, 1, null);
        int[] nodes = new int[3];
        for (int i = 0; i < 3; i++) {
            nodes[i] = scene.addParticle(at(100 + 20 * i, 60), FixedMath.fromInt(2), null);
        }
        int link = FixedMath.fromInt(20);
        int rope = scene.addRope(nodes, new int[] { link, link });
        // Only node 0 is pinned. After gravity acts it must stay at (100, 60), each link must stay
        // within one unit of 20, and the free end must hang below y 90.
        scene.setRopePinned(rope, 0, true);
        for (int i = 0; i < 100; i++) {
            scene.step();
        }
        assertEquals(at(100, 60).x, scene.getPosition(0).x);
        assertEquals(at(100, 60).y, scene.getPosition(0).y);
        for (int i = 0; i < 2; i++) {
            Vec2 between = new Vec2(scene.getPosition(i + 1));
            between.sub(scene.getPosition(i));
            assertEquals(link, between.length(), FixedMath.ONE);
        }
        assertTrue(scene.getPosition(2).y > at(0, 90).y);
    }

    @Test
    public void sceneWithRoomToSpareStepsDrawsAndSwingsOnlyWhatWasAdded() throws Exception {
        // Sets up the emulator before a Phone.Screen is made for render.
        Phone.start();
        PhysicsScene scene = new PhysicsScene(5, 3, 2, 0, 0, null);
        int bumper = scene.addBall(at(200, 100), R);
        for (int i = 0; i < 4; i++) {
            scene.addParticle(at(40 + 30 * i, 50), R, null);
        }
        // The forward probe is switched on and then off before any step is taken.
        scene.addForwardProbe(at(60, 272), FixedMath.fromInt(40), FixedMath.fromInt(-30), FixedMath.fromInt(30));
        scene.setForwardActive(true);
        scene.setForwardActive(false);
        for (int i = 0; i < 5; i++) {
            scene.step();
        }
        // Turns on both debug flags so render also runs its velocity and helper drawing.
        PhysicsScene.showVelocity = true;
        PhysicsScene.showHelpers = true;
        scene.render(new Phone.Screen(), 0, 0);
        // addBall returns a constraint index whose shape is a Ball. Particle 3 has fallen below y
        // 55 after five steps.
        assertTrue(scene.getConstraint(bumper).shape instanceof Ball);
        assertTrue(scene.getPosition(3).y > at(0, 55).y);
    }

    @Test
    public void particlesMeetingAcrossEachOthersPathDoNotOverlap() {
        PhysicsScene.GRAVITY = new Vec2();
        PhysicsScene scene = new PhysicsScene(2, 0, 0, 0, 0, null);
        // In one step, particle 0 moves right by 6 from (100, 100) and particle 1 moves up by 6
        // from (112, 112), so their paths cross. Their centres must end no closer than 2R minus
        // half a unit.
        scene.addParticle(at(100, 100), R, at(6, 0));
        scene.addParticle(at(112, 112), R, at(0, -6));
        scene.step();
        Vec2 apart = new Vec2(scene.getPosition(1));
        apart.sub(scene.getPosition(0));
        assertTrue(apart.length() >= 2 * R - FixedMath.ONE / 2);
    }

    @Test
    public void ballStoppedByFloorIsStillStoppedByWallWhenALaterBallMovesFreely() {
        PhysicsScene.GRAVITY = new Vec2();
        PhysicsScene scene = new PhysicsScene(2, 2, 0, 0, 0, null);
        // Left alone, particle 0 would pass both the floor at y 110 and the wall at x 113 in this
        // step. Particle 1 hits nothing.
        scene.addParticle(at(100, 100), R, at(12, 12));
        scene.addParticle(at(20, 20), R, at(1, 0));
        scene.addRod(at(0, 110), at(200, 110));
        scene.addRod(at(113, 0), at(113, 200));
        scene.step();
        // Both limits still hold after the step: x no more than 113 - 5 = 108 and y no more than
        // 110 - 5 = 105. This shows the stop is not lost when a later particle moves freely.
        assertTrue(scene.getPosition(0).x <= at(108, 0).x);
        assertTrue(scene.getPosition(0).y <= at(0, 105).y);
    }

    @Test
    public void loweringArmsSkipsOnlyTheSecondArmsBall() {
        PhysicsScene.GRAVITY = new Vec2();
        PhysicsScene scene = new PhysicsScene(3, 0, 0, 3, 0, null);
        for (int i = 0; i < 3; i++) {
            // The particles are parked at (500, 500), clear of the arms, while the arms are
            // raised.
            scene.addParticle(at(500, 500), R, null);
        }
        for (int i = 0; i < 3; i++) {
            scene.addBackwardProbe(at(100 + 100 * i, 100), FixedMath.fromInt(40), FixedMath.fromInt(210), FixedMath.fromInt(150));
        }
        scene.setBackwardActive(true);
        for (int i = 0; i < 3; i++) {
            // Each particle is then placed 20 pixels to the left of its own probe, at x 80, 180
            // and 280.
            scene.getParticle(i).placeAt(at(80 + 100 * i, 100));
        }
        // Lowering the arms sets particles 0 and 2 moving and leaves particle 1 still.
        scene.setBackwardActive(false);
        assertTrue(scene.getParticle(0).velocity.length() > 0);
        assertEquals(0, scene.getParticle(1).velocity.length());
        assertTrue(scene.getParticle(2).velocity.length() > 0);
    }
}
