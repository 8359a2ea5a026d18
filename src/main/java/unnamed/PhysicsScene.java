/*
 * Runs a fixed-point 2D simulation of circular particles colliding with rods, balls and each
 * other, and draws it with MIDP Graphics. step integrates every particle and logs its trail. It
 * then keeps finding each free particle's earliest contact within the step and lets applySolution
 * bounce the particle and spend the rest of the step; ropes update last. solvePair, solveSegment
 * and solveBall all write that contact into one static SolverState. Probes are rods hinged at an
 * anchor; setForwardActive and setBackwardActive swing them between two angles, first pushing
 * particles in the swept wedge. The solver state and scratch vectors are static, so all scenes
 * share them, and render draws whatever the last solve left in them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PhysicsScene {
   
    /**
     * Peak push length a probe gives a particle at its anchor, before friction scaling; it falls
     * linearly to zero at the probe's reach.
     */
    public static final int MAX_PUSH = FixedMath.fromInt(30);
    
    /**
     * Subtracted from the y of a probe's placement point, so a pushed particle sits that much
     * higher on screen than radius clearance alone would put it.
     */
    public static final int LINE_WIDTH = FixedMath.fromInt(2);
    
    public static final int GRAB_RADIUS = FixedMath.fromInt(8);
    
    public static final int HANDLE_SIZE = FixedMath.fromInt(10);
    
    public static final int SPACING = FixedMath.fromInt(4);
    
    /**
     * Half-width of the tolerance band in isOnSegment, and extra clearance added to a particle's
     * radius when a probe places it beside the arm.
     */
    public static final int EPSILON = FixedMath.parse("0.5");
    
    public static Vec2 GRAVITY = new Vec2(FixedMath.parse("0"), FixedMath.parse("0.7"));

    /**
     * applySolution moves the contact centre back along particle.motion scaled by this value;
     * public and mutable, so a change alters contact resolution in every scene.
     */
    public static int BACKOFF = FixedMath.parse("0.1");
    
    public static int SPAWN_RANGE = FixedMath.fromInt(25);
    
    public static int GRID_SIZE = FixedMath.fromInt(16);
    
    public static int DEFAULT_HANDLE = HANDLE_SIZE;
    
    /**
     * Chooses whether solveSegment reads the Segment's stored direction and length or recomputes
     * them from its endpoints; the two agree only while the stored values match the endpoints.
     */
    public static boolean useCachedDirection = true;

    /**
     * Slots 0..particleCount-1 are filled in insertion order; a particle's slot is the index every
     * scene method takes.
     */
    private Particle[] particles;
    /**
     * Rods and balls share this array, filled from slot 0; each probe arm is also stored here as a
     * rod added by addProbe.
     */
    private Constraint[] constraints;
    private Rope[] ropes;

    private int particleCount;
    private int constraintCount;
    private int ropeCount;
    public static boolean flag = false;
    /**
     * One earliest-contact record for every scene; step resets it per particle and the solve
     * methods overwrite it only with earlier hits.
     */
    private static SolverState solverState = new SolverState();
    /**
     * Receives the impact centre solveBall computes, before that vector is turned into a normal.
     */
    private static Vec2 scratchA = new Vec2();
    /**
     * Scratch point: solveSegment stores the particle's touching surface point here for the
     * on-segment test, and applySolution the touching point of the applied contact; render draws
     * the helpers from it.
     */
    public static Vec2 cursor = new Vec2();
    public static boolean showBoxes = true;
    public static boolean showLabels = false;
    public static boolean showVelocity = true;
    public static boolean showHelpers = true;
    /**
     * Position trails for each particle, 20 samples each, with the newest sample in column 0.
     */
    public int[][] historyX;
    public int[][] historyY;

    /**
     * applySolution uses this as a position: first the backed-off contact centre, then the
     * end-of-step centre.
     */
    public static Vec2 impulse = new Vec2();
    /**
     * Velocity just before the last applied bounce; render draws it reversed from cursor, four
     * times longer.
     */
    public static Vec2 lastVelocity = new Vec2();
    /**
     * Velocity just after the last applied bounce, drawn forward from cursor.
     */
    public static Vec2 lastImpulse = new Vec2();
    /**
     * Normal of the last recorded or applied contact, drawn 40 units long from cursor; solvePair
     * stores its path perpendicular here instead.
     */
    public static Vec2 contactNormal = new Vec2();
    public static Vec2 segmentAxis = new Vec2();
    public static Vec2 segmentNormal = new Vec2();
    public static Vec2 segmentDirection = new Vec2();
    public static Vec2 tmpDelta = new Vec2();
    public static Vec2 tmpRel1 = new Vec2();
    public static Vec2 tmpRel2 = new Vec2();
    public static Vec2 tmpRel3 = new Vec2();
    public static Vec2 tmpPoint = new Vec2();

    /**
     * Screen position of the scene origin, set by each render call and read by toScreenX and
     * toScreenY.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Set by applySolution when the applied contact leaves a meaningful part of the step, and read
     * by step to decide whether another resolution sweep runs.
     */
    public static boolean settling = false;
    public static Vec2 tmpLocal = new Vec2();

    /**
     * Pools of Probe objects made up front; forwardCount and backwardCount say how many addProbe
     * has set up.
     */
    public Probe[] forwardProbes;
    public Probe[] backwardProbes;
    public int forwardCount;
    public int backwardCount;
    /**
     * Last rotated anchor-to-particle direction and placement point from the probe updates, kept
     * for the helper drawing.
     */
    public Vec2 backwardTangent = new Vec2();
    public Vec2 backwardImpulse = new Vec2();
    public Vec2 forwardTangent = new Vec2();
    public Vec2 forwardImpulse = new Vec2();

    public PhysicsScene(int maxParticles,
                        int maxConstraints,
                        int maxForwardProbes,
                        int maxBackwardProbes,
                        int maxRopes,
                        Environment env) {
        particles = new Particle[maxParticles];
        historyX = new int[maxParticles][20];
        historyY = new int[maxParticles][20];
        // Room for the caller's rods and balls, plus one arm rod per probe (addProbe adds it with
        // addRod), plus two slots per rope.
        constraints = new Constraint[maxConstraints + maxForwardProbes + maxBackwardProbes + maxRopes * 2];
        forwardProbes = new Probe[maxForwardProbes];
        for (int i = 0; i < forwardProbes.length; i++) {
            forwardProbes[i] = new Probe();
        }
        backwardProbes = new Probe[maxBackwardProbes];
        for (int i = 0; i < backwardProbes.length; i++) {
            backwardProbes[i] = new Probe();
        }

        ropes = new Rope[maxRopes];
        for (int i = 0; i < ropes.length; i++) {
            // Every rope slot gets a Rope up front; addRope only initialises the next one, so
            // ropes.length is the maximum, not the number in use.
            ropes[i] = new Rope(this, i);
        }

        Solver.attach(this, env);
    }

    /**
     * Precondition: fewer than maxParticles particles exist already, as the next slot is taken
     * with no capacity check.
     */
    public final int addParticle(Vec2 position, int radius, Vec2 velocity) {
        int index = particleCount++;
        Particle p = new Particle(index);
        p.placeAt(position);
        p.setRadius(radius);
        // A null velocity leaves whatever velocity the new Particle starts with.
        if (velocity != null) {
            p.velocity.set(velocity);
        }
        particles[index] = p;
        return index;
    }

    public final int addRod(Vec2 start, Vec2 end) {
        // Rods, balls and probe rods share one index space. The returned index is what
        // setConstraintKind and setConstraintSensor take.
        int index = constraintCount++;
        Segment seg = new Segment();
        seg.setEnds(start, end);
        constraints[index] = new Constraint(index, seg, Solver.defaultMaterial());
        return index;
    }

    /**
     * Shares the constraint index space with rods, so the returned index works with the same
     * setters.
     */
    public final int addBall(Vec2 center, int radius) {
        int index = constraintCount++;
        Ball b = new Ball();
        b.setCenter(center);
        b.radius = radius;
        constraints[index] = new Constraint(index, b, Solver.defaultMaterial());
        return index;
    }

    /**
     * Initialises the next prebuilt Rope with the given particle indices and rest lengths; the
     * returned index is what setRopePinned takes.
     */
    public final int addRope(int[] particleIndices, int[] restLengths) {
        int index = ropeCount++;
        ropes[index].init(particleIndices, restLengths);
        return index;
    }

    public final void setRopePinned(int rope, int node, boolean pinned) {
        ropes[rope].setPinned(node, pinned);
    }

    public final void addForce(int index, Vec2 force) {
        particles[index].applyForce(force);
    }

    public final void addImpulse(int index, Vec2 impulseValue) {
        particles[index].applyImpulse(impulseValue);
    }

    public final Particle getParticle(int index) {
        return particles[index];
    }

    public final Vec2 getPosition(int index) {
        return particles[index].getPosition();
    }

    public final int getRadius(int index) {
        return particles[index].radius;
    }

    public final Constraint getConstraint(int index) {
        return constraints[index];
    }

    /**
     * Returns the static record shared by all scenes, so callers see the last contact from
     * whichever scene stepped most recently.
     */
    public static SolverState getSolverState() {
        return solverState;
    }

    public final void step() {
        // First pass: move every particle, pinned or not, then shift its trail one column right,
        // dropping the oldest sample, and write the new position into column 0. After three steps,
        // columns 0 to 2 hold positions from newest to oldest.
        for (int i = 0; i < particleCount; i++) {
            particles[i].integrate();
            for (int j = historyX[i].length - 1; j >= 1; j--) {
                historyX[i][j] = historyX[i][j - 1];
                historyY[i][j] = historyY[i][j - 1];
            }
            historyX[i][0] = particles[i].getPosition().x;
            historyY[i][0] = particles[i].getPosition().y;
        }

        // Resolve the earliest contact per particle until no particle needs another pass
        settling = true;
        // The pass repeats while any particle's contact asked for another one.
        while (settling) {
            // Collects, over one sweep of all particles, whether any applied contact left enough
            // of the step unspent to want another sweep.
            boolean again = false;
            for (int i = 0; i < particleCount; i++) {
                Particle p = particles[i];
                // Pinned particles are never resolved themselves, though other particles still
                // test against them in the pair loop.
                if (!p.pinned) {
                    boolean resolved = false;
                    // Reset for each particle. A contact must fall within this step (a fraction of
                    // at most ONE), and each solve method records only hits earlier than the one
                    // already held. A solve method also returns true for a hit at exactly ONE,
                    // which it does not record, so the particle is cleared too.
                    solverState.limit = FixedMath.ONE;
                    solverState.particle = null;

                    for (int j = 0; j < particleCount; j++) {
                        // Broad phase: only pairs whose bounding rectangles overlap reach the
                        // swept test. Each pair is tested from both sides over a sweep, and only
                        // the particle being processed is moved.
                        if (j != i && p.bounds.intersects(particles[j].bounds)) {
                            resolved |= solvePair(p, particles[j]);
                        }
                    }

                    for (int k = 0; k < constraintCount; k++) {
                        Constraint c = constraints[k];
                        if (p.bounds.intersects(c.bounds)) {
                            // Constraints whose shape is neither Segment nor Ball are skipped
                            // here.
                            if (c.shape instanceof Segment) {
                                resolved |= solveSegment(p, c);
                            } else if (c.shape instanceof Ball) {
                                resolved |= solveBall(p, c);
                            }
                        }
                    }

                    // Only the contact held in solverState is applied, and only if one was
                    // recorded for this particle. applySolution sets settling when the contact
                    // asks for another pass.
                    if (resolved && solverState.particle == p) {
                        applySolution();
                        again |= settling;
                    }
                }
            }
            // The loop ends only after a whole sweep in which no applied contact set settling.
            settling = again;
        }

        // Ropes update after collisions have settled, over all ropes.length slots rather than
        // ropeCount.
        for (int i = 0; i < ropes.length; i++) {
            ropes[i].update();
        }
    }

    /**
     * flag is static, so toggling it affects every scene.
     */
    public static void toggleFlag() {
        flag = !flag;
    }

    public static boolean isFlag() {
        return flag;
    }

    /**
     * Draws in a fixed order: particles, constraints, solver helpers, probe helpers, ropes.
     * Positions map to pixels by truncating to whole units and adding the offset, with no scaling.
     */
    public final void render(Graphics graphics, int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        for (int i = 0; i < particleCount; i++) {
            int radius = toScreenLength(particles[i].getRadius());
            int x = toScreenX(particles[i].getPosition().x);
            int y = toScreenY(particles[i].getPosition().y);
            graphics.setColor(0xFFFFFF);
            // drawArc takes the bounding box's top-left corner, hence centre minus radius and a
            // box twice the radius wide.
            graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
            graphics.drawRect(x - 1, y - 1, 2, 2);
            // The radius label hangs below the centre point.
            graphics.drawString("" + FixedMath.toInt(particles[i].getRadius()), x, y, Graphics.HCENTER | Graphics.TOP);
            if (showBoxes) {
                Rect b = particles[i].bounds;
                int left = toScreenX(b.left), top = toScreenY(b.top);
                int right = toScreenX(b.right), bottom = toScreenY(b.bottom);
                graphics.setColor(0xFF0000);
                graphics.drawRect(left, top, right - left, bottom - top);
            }
            if (showVelocity) {
                // The ghost circle sits where the particle would be after one more step at its
                // current velocity.
                int nx = toScreenX(particles[i].getPosition().x + particles[i].velocity.x);
                int ny = toScreenY(particles[i].getPosition().y + particles[i].velocity.y);
                graphics.setColor(0xAAAA);
                graphics.drawArc(nx - radius, ny - radius, radius * 2, radius * 2, 0, 360);

                graphics.setColor(0xFF);
                // 20 samples give 19 joined segments. Columns never written are still 0, so a new
                // particle's trail runs back to the scene origin until 20 steps have passed.
                for (int k = 0; k < historyX[i].length - 1; k++) {
                    graphics.drawLine(toScreenX(historyX[i][k]),
                                      toScreenY(historyY[i][k]),
                                      toScreenX(historyX[i][k + 1]),
                                      toScreenY(historyY[i][k + 1]));
                }
            }
        }
        for (int i = 0; i < constraintCount; i++) {
            if (constraints[i].shape instanceof Segment) {
                int ax = toScreenX(((Segment) constraints[i].shape).start.x);
                int ay = toScreenY(((Segment) constraints[i].shape).start.y);
                int bx = toScreenX(((Segment) constraints[i].shape).end.x);
                int by = toScreenY(((Segment) constraints[i].shape).end.y);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(ax, ay, bx, by);
                if (showLabels) {
                    // The label sits on the segment's midpoint.
                    graphics.drawString("" + constraints[i].label, ax + (bx - ax) / 2, ay + (by - ay) / 2, Graphics.HCENTER | Graphics.BASELINE);
                }
            } else if (constraints[i].shape instanceof Ball) {
                int cx = toScreenX(((Ball) constraints[i].shape).center.x);
                int cy = toScreenY(((Ball) constraints[i].shape).center.y);
                int r = toScreenLength(((Ball) constraints[i].shape).radius);
                graphics.setColor(0xFFFFFF);
                graphics.drawArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
                if (showLabels) {
                    graphics.drawString("" + constraints[i].label, cx, cy, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
            if (showBoxes) {
                Rect b = constraints[i].bounds;
                int left = toScreenX(b.left), top = toScreenY(b.top);
                int right = toScreenX(b.right), bottom = toScreenY(b.bottom);
                graphics.setColor(0xFF0000);
                graphics.drawRect(left, top, right - left, bottom - top);
            }
        }

        if (showHelpers) {
            graphics.setColor(0xFF00FF);
            graphics.drawRect(toScreenX(cursor.x), toScreenY(cursor.y), 1, 1);
            graphics.setColor(0x00FF00);
            // A fixed-point vector times the int 4 is four times as long in scene units;
            // lastVelocity is drawn backwards from cursor, lastImpulse forwards.
            graphics.drawLine(toScreenX(cursor.x),
                              toScreenY(cursor.y),
                              toScreenX(cursor.x - lastVelocity.x * 4),
                              toScreenY(cursor.y - lastVelocity.y * 4));
            graphics.setColor(0x00FFFF);
            graphics.drawLine(toScreenX(cursor.x),
                              toScreenY(cursor.y),
                              toScreenX(cursor.x + lastImpulse.x * 4),
                              toScreenY(cursor.y + lastImpulse.y * 4));
            graphics.setColor(0xFFFF00);
            // contactNormal is unit length after a contact is recorded, so this line is 40 scene
            // units long.
            graphics.drawLine(toScreenX(cursor.x),
                              toScreenY(cursor.y),
                              toScreenX(cursor.x + contactNormal.x * 40),
                              toScreenY(cursor.y + contactNormal.y * 40));
        }

        if (showHelpers) {
            // Each loop draws the last push its own probes' update left.
            for (int i = 0; i < backwardCount; i++) {
                Probe probe;
                if ((probe = backwardProbes[i]) != null) {
                    int left = toScreenX(probe.bounds.left);
                    int top = toScreenY(probe.bounds.top);
                    int right = toScreenX(probe.bounds.right);
                    int bottom = toScreenY(probe.bounds.bottom);
                    graphics.setColor(0x666666);
                    graphics.drawRect(left, top, right - left, bottom - top);

                    int centerX = toScreenX(probe.anchor.x);
                    int centerY = toScreenY(probe.anchor.y);
                    int radiusPx = toScreenLength(probe.radius);
                    graphics.setColor(0x00FFFF);
                    int startDeg = FixedMath.toInt(probe.startAngle);
                    int endDeg = FixedMath.toInt(probe.endAngle);

                    graphics.fillRect(centerX - 1, centerY - 1, 2, 2);
                    // MIDP drawArc sweeps counter-clockwise from its start angle by the arc angle;
                    // backward arms start the arc at endDeg, forward arms at startDeg.
                    graphics.drawArc(centerX - radiusPx,
                                     centerY - radiusPx,
                                     radiusPx * 2,
                                     radiusPx * 2,
                                     endDeg,
                                     Math.abs(startDeg - endDeg));

                    int lineStartX = toScreenX(probe.anchor.x);
                    int lineStartY = toScreenY(probe.anchor.y);
                    // Copies the shared tangent so scaling to 40 units leaves the stored value
                    // alone; every backward probe draws the same last tangent from its own anchor.
                    Vec2 tangentScaled = new Vec2(backwardTangent);
                    tangentScaled.scale(FixedMath.fromInt(40));
                    int lineEndX = toScreenX(probe.anchor.x + tangentScaled.x);
                    int lineEndY = toScreenY(probe.anchor.y + tangentScaled.y);
                    graphics.setColor(0xFFFF00);
                    graphics.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);

                    // backwardImpulse already holds an absolute position (anchor plus offsets), so
                    // it is mapped directly.
                    int dotX = toScreenX(backwardImpulse.x);
                    int dotY = toScreenY(backwardImpulse.y);
                    graphics.setColor(0x00FF00);
                    graphics.fillRect(dotX - 1, dotY - 1, 2, 2);
                }
            }

            for (int i = 0; i < forwardCount; i++) {
                Probe probe;
                if ((probe = forwardProbes[i]) != null) {
                    int left = toScreenX(probe.bounds.left);
                    int top = toScreenY(probe.bounds.top);
                    int right = toScreenX(probe.bounds.right);
                    int bottom = toScreenY(probe.bounds.bottom);
                    graphics.setColor(0x666666);
                    graphics.drawRect(left, top, right - left, bottom - top);

                    int centerX = toScreenX(probe.anchor.x);
                    int centerY = toScreenY(probe.anchor.y);
                    int radiusPx = toScreenLength(probe.radius);
                    graphics.setColor(0x00FFFF);
                    int startDeg = FixedMath.toInt(probe.startAngle);
                    int endDeg = FixedMath.toInt(probe.endAngle);

                    graphics.fillRect(centerX - 1, centerY - 1, 2, 2);
                    graphics.drawArc(centerX - radiusPx,
                                     centerY - radiusPx,
                                     radiusPx * 2,
                                     radiusPx * 2,
                                     startDeg,
                                     Math.abs(startDeg - endDeg));

                    graphics.setColor(0xFF00FF);
                    // The cast holds because addProbe created this constraint with addRod, so its
                    // shape is a Segment.
                    graphics.drawLine(toScreenX(((Segment) constraints[probe.constraintIndex].shape).start.x),
                                      toScreenY(((Segment) constraints[probe.constraintIndex].shape).start.y),
                                      toScreenX(((Segment) constraints[probe.constraintIndex].shape).end.x),
                                      toScreenY(((Segment) constraints[probe.constraintIndex].shape).end.y));

                    int lineStartX = toScreenX(probe.anchor.x);
                    int lineStartY = toScreenY(probe.anchor.y);
                    Vec2 tangentScaled = new Vec2(forwardTangent);
                    tangentScaled.scale(FixedMath.fromInt(40));
                    int lineEndX = toScreenX(probe.anchor.x + tangentScaled.x);
                    int lineEndY = toScreenY(probe.anchor.y + tangentScaled.y);
                    graphics.setColor(0xFFFF00);
                    graphics.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);

                    int dotX = toScreenX(forwardImpulse.x);
                    int dotY = toScreenY(forwardImpulse.y);
                    graphics.setColor(0x00FF00);
                    graphics.fillRect(dotX - 1, dotY - 1, 2, 2);
                }
            }
        }

        for (int i = 0; i < ropes.length; i++) {
            graphics.setColor(0xFF00FF);
            // Each point is an {x, y} pair in fixed point. Every rope must have at least one
            // point, since the final square indexes points.length - 1.
            int[][] points = ropes[i].points;
            for (int j = 0; j < points.length - 1; j++) {
                int ax = toScreenX(points[j][0]);
                int ay = toScreenY(points[j][1]);
                graphics.drawLine(ax, ay, toScreenX(points[j + 1][0]), toScreenY(points[j + 1][1]));
                graphics.drawRect(ax - 1, ay - 1, 2, 2);
            }
            // The loop marks every point but the last; this marks the last one.
            graphics.drawRect(toScreenX(points[points.length - 1][0]) - 1,
                              toScreenY(points[points.length - 1][1]) - 1,
                              2,
                              2);
        }
    }

    /**
     * Truncates fixed point to whole pixels and adds the scene offset; toScreenY does the same for
     * y.
     */
    private int toScreenX(int x) {
        return offsetX + FixedMath.toInt(x);
    }

    private int toScreenY(int y) {
        return offsetY + FixedMath.toInt(y);
    }

    /**
     * Lengths ignore the offset, so radii keep their size wherever the scene is drawn.
     */
    private static int toScreenLength(int value) {
        return FixedMath.toInt(value);
    }

    /**
     * Swept test of a moving circle against a rod over this step. Returns true when the hit is
     * recorded or when an earlier contact is already held, and false for a miss or a sensor hit.
     */
    private static boolean solveSegment(Particle particle, Constraint constraint) {
        int segmentLength = 0;
        int segmentDistance = 0;
        segmentDirection.set(((Segment) constraint.shape).end);
        segmentDirection.sub(((Segment) constraint.shape).start);
        int projected = 0;
        if (useCachedDirection) {
            segmentAxis.set(((Segment) constraint.shape).direction);
            segmentLength = ((Segment) constraint.shape).length;
        } else {
            segmentAxis.set(segmentDirection);
            segmentLength = segmentAxis.normalize();
        }

        segmentNormal.set(segmentAxis);
        // The segment's axis turned a quarter turn.
        segmentNormal.perp();

        // tmpDelta is this step's motion; measureClearance reads it, so it must be set before any
        // call to that method.
        tmpDelta.set(particle.getPosition());
        tmpDelta.sub(particle.previousPosition);
        tmpRel3.set(particle.previousPosition);
        tmpRel3.sub(((Segment) constraint.shape).start);

        // signedDistance is how far the centre moves across the segment's line in one step,
        // segmentDistance how far the previous centre sits from it; both use the unflipped normal,
        // so the entry and exit times below stay in one frame.
        int signedDistance = Vec2.dot(tmpDelta, segmentNormal);
        segmentDistance = Vec2.dot(tmpRel3, segmentNormal);
        // Flipping afterwards makes the normal point toward the particle's side, which the face
        // contact normal needs.
        if (segmentDistance < 0) {
            segmentNormal.negate();
        }

        // Moving parallel to the segment: only its nearer endpoint can be hit
        if (signedDistance == 0) {
            // With no motion across the line, a line farther away than the radius can never be
            // touched.
            if (Math.abs(segmentDistance) > particle.getRadius()) {
                return false;
            }

            tmpPoint.set(particle.previousPosition);
            int dx = tmpPoint.x - ((Segment) constraint.shape).start.x;
            int dy = tmpPoint.y - ((Segment) constraint.shape).start.y;
            int distStartSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);
            dx = tmpPoint.x - ((Segment) constraint.shape).end.x;
            dy = tmpPoint.y - ((Segment) constraint.shape).end.y;
            int distEndSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);

            Vec2 endpoint = null;
            // On a tie the end point is chosen.
            if (distStartSq < distEndSq) {
                endpoint = ((Segment) constraint.shape).start;
            } else {
                endpoint = ((Segment) constraint.shape).end;
            }

            projected = measureClearance(particle, endpoint, 0);
            // A -1 from measureClearance (no hit) and a hit later than the held one both reject.
            if (projected < 0 || projected > solverState.limit) {
                return false;
            }

            // The sensor check comes after the timing checks, so a sensor is notified only for a
            // hit inside this step and earlier than the held one.
            if (constraint.sensor) {
                constraint.notifyHit(particle.id);
                return false;
            }

            solverState.kind = 1;
            // Endpoint normal: the unit vector from the endpoint to the previous centre.
            solverState.contact.set(tmpPoint);
            solverState.contact.sub(endpoint);
            solverState.contact.normalize();
            solverState.limit = projected;
            solverState.particle = particle;
            solverState.constraint = constraint;
            return true;
        }

        // Times at which the centre is exactly one radius from the line on either side. Example:
        // distance 10, radius 4, motion -8 across the line give enter (4 - 10) / -8 = 0.75 and
        // exit (-4 - 10) / -8 = 1.75.
        int enter = FixedMath.div(particle.getRadius() - segmentDistance, signedDistance);
        int exit = FixedMath.div(-particle.getRadius() - segmentDistance, signedDistance);
        // Moving the other way swaps which side is reached first, so sort to keep enter the
        // earlier time.
        if (enter > exit) {
            int temp = enter;
            enter = exit;
            exit = temp;
        }

        // The band crossing must overlap the step's range from 0 to ONE.
        if (enter > FixedMath.ONE || exit < 0) {
            return false;
        }

        // Already overlapping the line at the start of the step counts as a hit at time 0.
        if (enter < 0) {
            enter = 0;
        }

        // An earlier contact is already held, so report true without recording this one.
        if (enter >= solverState.limit) {
            return true;
        }

        // contact is the centre at the entry time; cursor moves one radius from it toward the
        // line, to the point that would touch it.
        Vec2 contact = new Vec2(tmpDelta);
        contact.scale(enter);
        contact.add(particle.previousPosition);
        cursor.set(segmentNormal);
        cursor.negate();
        cursor.scale(particle.getRadius());
        cursor.add(contact);

        // If that touching point lies on the rod itself it is a face hit; otherwise the circle
        // passes beyond the rod's end, and the nearest endpoint is tested instead.
        if (isOnSegment(cursor, ((Segment) constraint.shape).start, segmentLength, segmentAxis)) {
            if (constraint.sensor) {
                constraint.notifyHit(particle.id);
                return false;
            }

            solverState.kind = 0;
            solverState.contact.set(segmentNormal);
            contactNormal.set(segmentNormal);
        } else {
            // Picks the endpoint nearer to the entry-time centre.
            int dx = contact.x - ((Segment) constraint.shape).start.x;
            int dy = contact.y - ((Segment) constraint.shape).start.y;
            int distStartSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);
            dx = contact.x - ((Segment) constraint.shape).end.x;
            dy = contact.y - ((Segment) constraint.shape).end.y;
            int distEndSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);

            Vec2 vertex = null;
            if (distStartSq < distEndSq) {
                vertex = ((Segment) constraint.shape).start;
            } else {
                vertex = ((Segment) constraint.shape).end;
            }

            int vertexHit = measureClearance(particle, vertex, 0);
            if (vertexHit < 0 || vertexHit > solverState.limit) {
                return false;
            }

            // The endpoint time replaces the face time as the limit recorded below.
            enter = vertexHit;
            if (constraint.sensor) {
                constraint.notifyHit(particle.id);
                return false;
            }

            solverState.kind = 1;
            // This normal runs from the vertex to the entry-time centre, not to the centre at
            // vertexHit.
            solverState.contact.set(contact);
            solverState.contact.sub(vertex);
            solverState.contact.normalize();
        }

        // Shared tail for face and endpoint hits.
        solverState.limit = enter;
        solverState.particle = particle;
        solverState.constraint = constraint;
        return true;
    }

    /**
     * Swept test of the particle's centre path against a static ball grown by the particle's
     * radius, using particle.motion as the path direction. Return values mean the same as in
     * solveSegment.
     */
    private static boolean solveBall(Particle particle, Constraint constraint) {
        tmpDelta.set(particle.getPosition());
        tmpDelta.sub(particle.previousPosition);

        Vec2 particleDir = particle.motion;
        if (particleDir.isZero()) {
            return false;
        }

        tmpRel1.set(particleDir);
        tmpRel1.perp();

        tmpRel2.set(((Ball) constraint.shape).center);
        tmpRel2.sub(particle.previousPosition);

        // separation is the ball centre's perpendicular offset from the path line; beyond the
        // combined radius the path misses.
        int separation = Vec2.dot(tmpRel2, tmpRel1);
        int combinedRadius = particle.getRadius() + ((Ball) constraint.shape).radius;
        if (Math.abs(separation) > combinedRadius) {
            return false;
        }

        // halfChord is half the chord the path cuts through the grown circle, so entry lies that
        // far before closest approach. Example: combined radius 10 and separation 6 give halfChord
        // 8; with toContact 20 and travel 16 per step, the time is (20 - 8) / 16 = 0.75.
        int halfChord = FixedMath.sqrt(FixedMath.mul(combinedRadius, combinedRadius) - FixedMath.mul(separation, separation));
        int toContact = Vec2.dot(tmpRel2, particleDir);
        int travelPerStep = Vec2.dot(tmpDelta, particleDir);
        // No travel along the path direction means no entry this step, and the division below
        // would divide by zero.
        if (travelPerStep == 0) {
            return false;
        }

        int timeOfImpact = FixedMath.div(toContact - halfChord, travelPerStep);
        if (timeOfImpact < 0 || timeOfImpact > FixedMath.ONE) {
            return false;
        }

        if (timeOfImpact < 0) {
            timeOfImpact = 0;
        }

        // An earlier contact is already held, so report true without recording.
        if (timeOfImpact >= solverState.limit) {
            return true;
        }

        // As in solveSegment, sensors are notified only after the timing tests pass.
        if (constraint.sensor) {
            constraint.notifyHit(particle.id);
            return false;
        }

        Vec2 contact = new Vec2(tmpDelta);
        contact.scale(timeOfImpact);
        contact.add(particle.previousPosition);
        scratchA.set(contact);

        // Turns the impact centre into the unit normal from the ball centre to the particle.
        contact.sub(((Ball) constraint.shape).center);
        contact.normalize();

        solverState.limit = timeOfImpact;
        solverState.contact.set(contact);
        solverState.particle = particle;
        solverState.constraint = constraint;
        contactNormal.set(contact);
        return true;
    }

    /**
     * Fraction of the step at which the particle's circle, grown by padding, first reaches target,
     * or -1 for no motion, a miss, or a time outside 0 to ONE. It reads the motion from tmpDelta,
     * which the caller must have set for this particle, and overwrites tmpRel1 and tmpRel2.
     */
    private static int measureClearance(Particle particle, Vec2 target, int padding) {
        Vec2 dir = particle.motion;
        if (dir.isZero()) {
            return -1;
        }
        tmpRel1.set(dir);
        tmpRel1.perp();

        tmpRel2.set(target);
        tmpRel2.sub(particle.previousPosition);

        int separation = Vec2.dot(tmpRel2, tmpRel1);
        int sum = particle.getRadius() + padding;
        if (Math.abs(separation) > sum) {
            return -1;
        }

        int term = FixedMath.sqrt(FixedMath.mul(sum, sum) - FixedMath.mul(separation, separation));
        int toContact = Vec2.dot(tmpRel2, dir);
        int travel = Vec2.dot(tmpDelta, dir);
        // Entry time: distance to closest approach minus the half chord, divided by the travel per
        // step along dir.
        int result = FixedMath.div(toContact - term, travel);
        if (result < 0 || result > FixedMath.ONE) {
            return -1;
        }

        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Swept test of two moving circles done in B's frame: A moves by the difference of the two
     * motions, so the static-circle ray test applies. Only A is recorded; B is handled on its own
     * turn in step.
     */
    private static boolean solvePair(Particle particleA, Particle particleB) {
        tmpDelta.set(particleA.getPosition());
        tmpDelta.sub(particleA.previousPosition);

        Vec2 travelDiff = new Vec2(particleB.getPosition());
        travelDiff.sub(particleB.previousPosition);

        // tmpDelta now holds the relative motion, A minus B; applySolution later recomputes A's
        // own motion.
        tmpDelta.sub(travelDiff);

        Vec2 relativeDir = new Vec2(tmpDelta);
        relativeDir.normalize();
        // Equal motions leave nothing to sweep, so there is no contact.
        if (relativeDir.isZero()) {
            return false;
        }
        tmpRel1.set(relativeDir);
        tmpRel1.perp();

        tmpRel2.set(particleB.previousPosition);
        tmpRel2.sub(particleA.previousPosition);

        int separation = Vec2.dot(tmpRel2, tmpRel1);
        int combinedRadius = particleA.getRadius() + particleB.getRadius();
        // tmpRel1 is turned toward B's side of the path; after this it only feeds contactNormal.
        if (separation < 0) {
            tmpRel1.negate();
        }

        if (Math.abs(separation) > combinedRadius) {
            return false;
        }

        int halfChord = FixedMath.sqrt(FixedMath.mul(combinedRadius, combinedRadius) - FixedMath.mul(separation, separation));
        int toContact = Vec2.dot(tmpRel2, relativeDir);
        int travelAlong = Vec2.dot(tmpDelta, relativeDir);

        if (travelAlong == 0) {
            return false;
        }

        // Same entry-time formula as solveBall, with the radii of both particles combined.
        int time = FixedMath.div(toContact - halfChord, travelAlong);
        if (time < 0 || time > FixedMath.ONE) {
            return false;
        }

        if (time < 0) {
            time = 0;
        }

        if (time >= solverState.limit) {
            return true;
        }

        // Contact normal: from B's previous centre to A's centre at impact in B's frame.
        solverState.contact.set(tmpDelta);
        solverState.contact.scale(time);
        solverState.contact.add(particleA.previousPosition);
        solverState.contact.sub(particleB.previousPosition);
        solverState.contact.normalize();

        solverState.kind = 2;
        solverState.limit = time;
        solverState.particle = particleA;
        // No constraint here: applySolution's case 2 bounces off the particle's own material
        // instead.
        solverState.constraint = null;
        contactNormal.set(tmpRel1);
        return true;
    }

    /**
     * Applies the held contact to the held particle: places it at the contact centre backed off
     * along its motion, bounces its velocity off the contact normal, then moves it on by the new
     * velocity for the unspent part of the step. Kinds 0 and 1 use the constraint's material and
     * notify it; kind 2 uses the particle's own material and notifies nothing.
     */
    private static void applySolution() {
        switch (solverState.kind) {
            case 0:
            case 1: {
                tmpDelta.set(solverState.particle.getPosition());
                tmpDelta.sub(solverState.particle.previousPosition);

                // Contact centre equals previous position plus motion times limit.
                impulse.set(tmpDelta);
                impulse.scale(solverState.limit);
                impulse.add(solverState.particle.previousPosition);

                // cursor becomes the touching point on the particle's surface, kept for the helper
                // drawing.
                cursor.set(solverState.contact);
                cursor.negate();
                cursor.scale(solverState.particle.getRadius());
                cursor.add(impulse);

                // Same contact centre, moved back along the motion by BACKOFF so the particle
                // rests just short of the obstacle.
                impulse.set(tmpDelta);
                impulse.scale(solverState.limit);
                Vec2 scaledVel = new Vec2(solverState.particle.motion);
                scaledVel.negate();
                scaledVel.scale(BACKOFF);
                impulse.add(scaledVel);
                impulse.add(solverState.particle.previousPosition);

                // Read before bounce so the helper shows the velocity that arrived.
                lastVelocity.set(solverState.particle.velocity);

                contactNormal.set(solverState.contact);
                // bounce must come before the velocity is read below, so the rest of the step uses
                // the rebounded velocity.
                solverState.particle.bounce(solverState.constraint.material, solverState.contact);
                solverState.particle.placeAt(impulse);

                // Spend the rest of the step moving with the new velocity
                Vec2 extra = new Vec2(solverState.particle.velocity);
                // Example: a hit at limit 0.75 moves the particle on by 0.25 of its new velocity.
                extra.scale(FixedMath.ONE - solverState.limit);
                impulse.add(extra);
                solverState.particle.moveTo(impulse);

                // Another sweep is wanted only when at least 200 raw fixed-point units of the step
                // remain; a hit that close to ONE asks for no more passes.
                if (Math.abs(FixedMath.ONE - solverState.limit) < 200) {
                    settling = false;
                } else {
                    settling = true;
                }

                lastImpulse.set(solverState.particle.velocity);
                solverState.constraint.notifyHit(solverState.particle.id);
                break;
            }
            case 2: {
                tmpDelta.set(solverState.particle.getPosition());
                tmpDelta.sub(solverState.particle.previousPosition);

                impulse.set(tmpDelta);
                impulse.scale(solverState.limit);
                impulse.add(solverState.particle.previousPosition);

                cursor.set(solverState.contact);
                cursor.negate();
                cursor.scale(solverState.particle.getRadius());
                cursor.add(impulse);

                impulse.set(tmpDelta);
                impulse.scale(solverState.limit);
                Vec2 scaledVel = new Vec2(solverState.particle.motion);
                scaledVel.negate();
                scaledVel.scale(BACKOFF);
                impulse.add(scaledVel);
                impulse.add(solverState.particle.previousPosition);

                lastVelocity.set(solverState.particle.velocity);

                contactNormal.set(solverState.contact);
                // The other particle has no constraint, so this particle's own material is used
                // and nothing is notified.
                solverState.particle.bounce(solverState.particle.material, solverState.contact);
                solverState.particle.placeAt(impulse);

                Vec2 extra = new Vec2(solverState.particle.velocity);
                extra.scale(FixedMath.ONE - solverState.limit);
                impulse.add(extra);
                solverState.particle.moveTo(impulse);

                if (Math.abs(FixedMath.ONE - solverState.limit) < 200) {
                    settling = false;
                } else {
                    settling = true;
                }

                lastImpulse.set(solverState.particle.velocity);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Tests a point against the segment's extent in the segment's own frame: x along axis from
     * origin must lie from -EPSILON to length + EPSILON, and y across it within EPSILON either
     * way. Example: length 20 and EPSILON 0.5 accept x from -0.5 to 20.5.
     */
    private static boolean isOnSegment(Vec2 point, Vec2 origin, int length, Vec2 axis) {
        tmpLocal.set(point);
        tmpLocal.sub(origin);
        tmpLocal.toLocal(axis);

        int minU = -EPSILON;
        int maxU = length + EPSILON;
        int minV = -EPSILON;
        int maxV = EPSILON;
        return tmpLocal.x >= minU && tmpLocal.x <= maxU && tmpLocal.y >= minV && tmpLocal.y <= maxV;
    }

    /**
     * Returns the slot addProbe fills; when the pool is full nothing is added and the returned
     * value equals the pool size.
     */
    public final int addForwardProbe(Vec2 anchor, int radius, int startAngle, int endAngle) {
        int index = forwardCount;
        addProbe(true, anchor, radius, startAngle, endAngle);
        return index;
    }

    public final int addBackwardProbe(Vec2 anchor, int radius, int startAngle, int endAngle) {
        int index = backwardCount;
        addProbe(false, anchor, radius, startAngle, endAngle);
        return index;
    }

    /**
     * Sets up the next pooled probe and its arm rod. The arm rests at startAngle, and
     * setForwardActive or setBackwardActive swing it to endAngle. Angles are in degrees and y is
     * negated, so positive angles turn upward on screen. Precondition: particle 0 exists, since
     * reach uses its radius.
     */
    private void addProbe(boolean forward, Vec2 anchor, int radius, int startAngle, int endAngle) {
        if (forward && forwardCount >= forwardProbes.length || !forward && backwardCount >= backwardProbes.length) {
            return;
        }

        Probe probe = null;
        if (forward) {
            probe = forwardProbes[forwardCount];
        } else {
            probe = backwardProbes[backwardCount];
        }

        probe.anchor.set(anchor);
        probe.radius = radius;
        // reach is the arm length plus particle 0's radius; the probe updates push only particles
        // whose centre lies within it.
        probe.reach = radius + particles[0].getRadius();
        probe.startAngle = startAngle;
        probe.endAngle = endAngle;

        if (forward) {
            // Example: radius 20 and endAngle 90 give startSpan (0, -20), straight up on screen.
            probe.startSpan.setComponents(FixedMath.mul(radius, FixedMath.cos(FixedMath.mul(FixedMath.DEG_TO_RAD, endAngle))),
                              -FixedMath.mul(radius, FixedMath.sin(FixedMath.mul(FixedMath.DEG_TO_RAD, endAngle))));
            probe.startCorner.set(probe.startSpan);
            probe.startCorner.normalize();

            // Forward and backward probes use opposite quarter turns for endCorner and endDir, so
            // their placement offsets fall on opposite sides of the arm.
            probe.endCorner.set(probe.startCorner);
            probe.endCorner.perp();

            probe.startOffset.setComponents(FixedMath.mul(radius, FixedMath.cos(FixedMath.mul(FixedMath.DEG_TO_RAD, startAngle))),
                                -FixedMath.mul(radius, FixedMath.sin(FixedMath.mul(FixedMath.DEG_TO_RAD, startAngle))));

            probe.endOffset.set(probe.startOffset);
            probe.endOffset.normalize();

            probe.endDir.set(probe.endOffset);
            probe.endDir.perpReverse();

            // Bounds are the square around the arm's full circle, whatever the two angles are.
            probe.bounds.left = probe.anchor.x - probe.radius;
            probe.bounds.right = probe.anchor.x + probe.radius;
            probe.bounds.top = probe.anchor.y - probe.radius;
            probe.bounds.bottom = probe.anchor.y + probe.radius;

            Vec2 handle = new Vec2(anchor);
            handle.add(probe.startOffset);
            // The count is bumped after addRod, so the index addForwardProbe returns matches this
            // probe.
            probe.constraintIndex = addRod(anchor, handle);
            forwardCount++;
            return;
        }

        probe.startSpan.setComponents(FixedMath.mul(radius, FixedMath.cos(FixedMath.mul(FixedMath.DEG_TO_RAD, endAngle))),
                          -FixedMath.mul(radius, FixedMath.sin(FixedMath.mul(FixedMath.DEG_TO_RAD, endAngle))));
        probe.startCorner.set(probe.startSpan);
        probe.startCorner.normalize();

        probe.endCorner.set(probe.startCorner);
        probe.endCorner.perpReverse();

        probe.startOffset.setComponents(FixedMath.mul(radius, FixedMath.cos(FixedMath.mul(FixedMath.DEG_TO_RAD, startAngle))),
                            -FixedMath.mul(radius, FixedMath.sin(FixedMath.mul(FixedMath.DEG_TO_RAD, startAngle))));

        probe.endOffset.set(probe.startOffset);
        probe.endOffset.normalize();

        probe.endDir.set(probe.endOffset);
        probe.endDir.perp();

        probe.bounds.left = probe.anchor.x - probe.radius;
        probe.bounds.right = probe.anchor.x + probe.radius;
        probe.bounds.top = probe.anchor.y - probe.radius;
        probe.bounds.bottom = probe.anchor.y + probe.radius;

        Vec2 handle = new Vec2(anchor);
        handle.add(probe.startOffset);
        probe.constraintIndex = addRod(anchor, handle);
        backwardCount++;
    }

    /**
     * Swings every backward arm to endAngle (startSpan) when enabled, or back to startAngle
     * (startOffset) when not. Repeating the current state does nothing. That state is the static
     * Probe.backwardActive, shared by all scenes.
     */
    public final void setBackwardActive(boolean enabled) {
        // Particles are pushed while the rod still lies at its old angle; the rod's endpoints move
        // only afterwards.
        if (enabled) {
            if (Probe.backwardActive) {
                return;
            }
            updateBackwardProbes(true);
            for (int i = 0; i < backwardCount; i++) {
                Probe probe;
                if ((probe = backwardProbes[i]) == null) {
                    continue;
                }
                Vec2 end = new Vec2(probe.anchor);
                end.add(probe.startSpan);
                constraints[probe.constraintIndex].setEndpoints(probe.anchor, end);
            }
            Probe.backwardActive = true;
            return;
        }

        if (!Probe.backwardActive) {
            return;
        }

        updateBackwardProbes(false);
        for (int i = 0; i < backwardCount; i++) {
            Probe probe;
            if ((probe = backwardProbes[i]) == null) {
                continue;
            }
            Vec2 end = new Vec2(probe.anchor);
            end.add(probe.startOffset);
            constraints[probe.constraintIndex].setEndpoints(probe.anchor, end);
        }
        Probe.backwardActive = false;
    }

    /**
     * For each backward probe, find particles within reach that lie inside the arm's swept wedge.
     * Give each one an impulse and place it just off the arm. The last push is left in
     * backwardTangent and backwardImpulse.
     */
    private void updateBackwardProbes(boolean enabled) {
        for (int i = 0; i < backwardCount; i++) {
            if (backwardProbes[i] == null) {
                continue;
            }

            Probe probe = backwardProbes[i];
            Vec2 tmp = new Vec2();

            for (int j = 0; j < particleCount; j++) {
                Particle particle;
                // Broad phase against the probe's square bounds.
                if (!(particle = particles[j]).bounds.intersects(probe.bounds)) {
                    continue;
                }

                tmp.set(particle.getPosition());
                tmp.sub(probe.anchor);

                int dist = tmp.length();
                // Skips particles beyond reach plus their radius, and one centred on the anchor,
                // whose zero distance would be divided by below; particles between reach and that
                // limit pass but get no push.
                if (dist > particle.getRadius() + probe.reach || dist <= 0) {
                    continue;
                }

                int contact = 0;
                if (dist <= probe.reach) {
                    // contact is the sine of the angle the particle's radius subtends from the
                    // anchor, negated for this turn direction and clamped when the particle
                    // overlaps the anchor. Example: radius 5 at distance 10 gives -0.5, a 30
                    // degree turn.
                    contact = -FixedMath.div(particle.getRadius(), dist);
                    if (Math.abs(contact) > FixedMath.ONE) {
                        contact = contact > 0 ? FixedMath.ONE : -FixedMath.ONE;
                    }

                    // falloff is the matching cosine.
                    int falloff = FixedMath.sqrt(FixedMath.ONE - FixedMath.mul(contact, contact));
                    // Swinging back turns the other way.
                    if (!enabled) {
                        contact = -contact;
                    }

                    // Rotates the anchor-to-particle offset by that angle, onto the direction that
                    // grazes the particle's edge.
                    int normalX = FixedMath.mul(tmp.x, falloff) - FixedMath.mul(tmp.y, contact);
                    int normalY = FixedMath.mul(tmp.x, contact) + FixedMath.mul(tmp.y, falloff);

                    backwardTangent.setComponents(normalX, normalY);

                    // Rotation keeps length, so normalLength is about dist. The tangent is stored
                    // before the wedge test, so the helper shows it even when no push follows.
                    int normalLength = backwardTangent.normalize();
                    int slope = FixedMath.div(normalY, normalX);
                    int refStart = FixedMath.div(probe.startOffset.y, probe.startOffset.x);
                    int refEnd = FixedMath.div(probe.startCorner.y, probe.startCorner.x);

                    // Wedge test: the rotated direction must point into the x <= 0 half and its
                    // slope must lie between the slopes of the rest arm and the swung arm.
                    if (normalX <= 0 && slope <= refEnd && slope >= refStart) {
                        // The push direction is a quarter turn off the tangent, its sense chosen
                        // by the swing direction.
                        Vec2 normalScaled = new Vec2(backwardTangent);
                        if (enabled) {
                            normalScaled.perpReverse();
                        } else {
                            normalScaled.perp();
                        }

                        if (i == 1 && !enabled) {
                            continue;
                        }

                        // Push strength falls linearly from MAX_PUSH at the anchor to 0 at reach.
                        // For example, reach 20 and normalLength 5 give 30 × 15 / 20 = 22.5,
                        // which is then scaled by friction.
                        normalScaled.setLength(FixedMath.div(FixedMath.mul(MAX_PUSH, probe.reach - normalLength), probe.reach));

                        if (enabled) {
                            backwardImpulse.set(probe.startCorner);
                        } else {
                            backwardImpulse.set(probe.endOffset);
                        }

                        // along is the particle's distance along the grazing direction; the new
                        // centre lies that far out along the arm's final direction.
                        int along = Vec2.dot(tmp, backwardTangent);
                        backwardImpulse.scale(along);

                        Vec2 push = new Vec2();
                        if (enabled) {
                            push.set(probe.endCorner);
                        } else {
                            push.set(probe.endDir);
                        }

                        // Offsets the centre sideways from the arm by radius plus EPSILON, then
                        // LINE_WIDTH higher on screen.
                        push.scale(particle.getRadius() + EPSILON);
                        push.y -= LINE_WIDTH;

                        backwardImpulse.add(probe.anchor);
                        backwardImpulse.add(push);

                        // Friction multiplies the push length before the impulse is applied; the
                        // particle is then moved onto the placement point.
                        normalScaled.scale(probe.friction);
                        particle.applyImpulse(normalScaled);
                        particle.moveTo(backwardImpulse);
                    }
                }
            }
        }
    }

    /**
     * Same as setBackwardActive, but for forward probes and the shared flag
     * Probe.forwardActive.
     */
    public final void setForwardActive(boolean enabled) {
        if (enabled) {
            if (Probe.forwardActive) {
                return;
            }
            updateForwardProbes(true);
            for (int i = 0; i < forwardCount; i++) {
                Probe probe;
                if ((probe = forwardProbes[i]) == null) {
                    continue;
                }
                Vec2 end = new Vec2(probe.anchor);
                end.add(probe.startSpan);
                constraints[probe.constraintIndex].setEndpoints(probe.anchor, end);
            }
            Probe.forwardActive = true;
            return;
        }

        if (!Probe.forwardActive) {
            return;
        }

        updateForwardProbes(false);
        for (int i = 0; i < forwardCount; i++) {
            Probe probe;
            if ((probe = forwardProbes[i]) == null) {
                continue;
            }
            Vec2 end = new Vec2(probe.anchor);
            end.add(probe.startOffset);
            constraints[probe.constraintIndex].setEndpoints(probe.anchor, end);
        }
        Probe.forwardActive = false;
    }

    /**
     * Mirror of updateBackwardProbes: a positive turn and the x >= 0 half. The last push is left
     * in forwardTangent and forwardImpulse.
     */
    private void updateForwardProbes(boolean enabled) {
        for (int i = 0; i < forwardCount; i++) {
            if (forwardProbes[i] == null) {
                continue;
            }

            Probe probe = forwardProbes[i];
            Vec2 tmp = new Vec2();

            for (int j = 0; j < particleCount; j++) {
                Particle particle;
                if (!(particle = particles[j]).bounds.intersects(probe.bounds)) {
                    continue;
                }

                tmp.set(particle.getPosition());
                tmp.sub(probe.anchor);

                int dist = tmp.length();
                if (dist > particle.getRadius() + probe.reach || dist <= 0) {
                    continue;
                }

                int contact = 0;
                if (dist <= probe.reach) {
                    // Positive sine here, so the forward turn runs opposite to the backward one.
                    contact = FixedMath.div(particle.getRadius(), dist);
                    if (Math.abs(contact) > FixedMath.ONE) {
                        contact = contact > 0 ? FixedMath.ONE : -FixedMath.ONE;
                    }

                    int falloff = FixedMath.sqrt(FixedMath.ONE - FixedMath.mul(contact, contact));
                    if (!enabled) {
                        contact = -contact;
                    }

                    int sideX = FixedMath.mul(tmp.x, falloff) - FixedMath.mul(tmp.y, contact);
                    int sideY = FixedMath.mul(tmp.x, contact) + FixedMath.mul(tmp.y, falloff);

                    forwardTangent.setComponents(sideX, sideY);

                    int side = forwardTangent.normalize();
                    int slope = FixedMath.div(sideY, sideX);
                    int refStart = FixedMath.div(probe.startOffset.y, probe.startOffset.x);
                    int refEnd = FixedMath.div(probe.startCorner.y, probe.startCorner.x);

                    // Forward wedge: x >= 0 and slope between refEnd and refStart, bounds in the
                    // reverse order from the backward test.
                    if (sideX < 0 || slope > refStart || slope < refEnd) {
                        continue;
                    }

                    Vec2 normalScaled = new Vec2(forwardTangent);
                    if (enabled) {
                        // perp and perpReverse swap roles relative to the backward update.
                        normalScaled.perp();
                    } else {
                        normalScaled.perpReverse();
                    }

                    // Same linear falloff from MAX_PUSH at the anchor to zero at reach as the
                    // backward push.
                    normalScaled.setLength(FixedMath.div(FixedMath.mul(MAX_PUSH, probe.reach - side), probe.reach));

                    if (enabled) {
                        forwardImpulse.set(probe.startCorner);
                    } else {
                        forwardImpulse.set(probe.endOffset);
                    }

                    int along = Vec2.dot(tmp, forwardTangent);
                    forwardImpulse.scale(along);

                    Vec2 push = new Vec2();
                    if (enabled) {
                        push.set(probe.endCorner);
                    } else {
                        push.set(probe.endDir);
                    }

                    push.scale(particle.getRadius() + EPSILON);
                    push.y -= LINE_WIDTH;

                    forwardImpulse.add(probe.anchor);
                    forwardImpulse.add(push);

                    normalScaled.scale(probe.friction);
                    particle.applyImpulse(normalScaled);
                    particle.moveTo(forwardImpulse);
                }
            }
        }
    }

    /**
     * Passes a channel and environment to the constraint; id is an index returned by addRod or
     * addBall.
     */
    public final void bindConstraint(int id, byte channel, Environment env) {
        constraints[id].bind(channel, env);
    }

    public final void setConstraintKind(int id, byte kind) {
        constraints[id].kind = kind;
    }

    /**
     * The solve methods report a sensor's hits through notifyHit but never stop or bounce a
     * particle on it.
     */
    public final void setConstraintSensor(int id, boolean sensor) {
        constraints[id].sensor = sensor;
    }

}
