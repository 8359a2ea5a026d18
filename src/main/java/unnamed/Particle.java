package unnamed;

/**
 * A moving circle. integrate() advances it by its velocity, and the scene's solver then moves it
 * back to its earliest contact.
 */
public final class Particle {
    /**
     * The fastest a particle moves, per step: a flipper's push would otherwise carry it far past
     * the table in one step.
     */
    public static int MAX_SPEED = FixedMath.fromInt(20);

    public final int id;
    /** The box swept this step, padded by the radius. */
    public Rect bounds = new Rect();
    public Vec2 velocity = new Vec2();
    public Vec2 previousPosition = new Vec2();
    /** Unit direction of the last move, zero when still. */
    public Vec2 motion = new Vec2();
    /**
     * Solver hands every particle the same instance, so editing its fields changes the default for
     * all of them.
     */
    public Material material = Solver.defaultMaterial();
    public boolean pinned;
    public int radius;
    private Vec2 position = new Vec2();
    private Vec2 force = new Vec2();

    public Particle(int id) {
        this.id = id;
    }

    public Vec2 getPosition() {
        return position;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        // Refreshes bounds with the new radius as padding.
        moveTo(position);
    }

    /** Puts the particle at rest there: position and previous position both. */
    public void placeAt(Vec2 target) {
        // Previous position is set first, so moveTo sees no movement: motion goes to zero and
        // bounds shrink to the padded point.
        previousPosition.set(target);
        moveTo(target);
    }

    /** Sets the position only; motion and bounds follow from the previous position. */
    public void moveTo(Vec2 target) {
        position.set(target);
        motion.set(position);
        motion.sub(previousPosition);
        motion.normalize();
        // The box covers the whole move from the previous to the current position, so a fast
        // particle's path is covered.
        bounds.set(previousPosition.x, previousPosition.y, position.x, position.y, radius);
    }

    /** Counts at the next integrate. */
    public void applyForce(Vec2 value) {
        force.add(value);
    }

    public void applyImpulse(Vec2 value) {
        velocity.add(value);
    }

    public void integrate() {
        // Saved before the move; moveTo takes the step's start from it.
        previousPosition.set(position);
        if (pinned) {
            // A pinned particle stays where it is, and any force on it is discarded.
            velocity.setComponents(0, 0);
        } else {
            velocity.add(PhysicsScene.GRAVITY);
            velocity.add(force);
            // Clamped after gravity and force are added, so together they cannot exceed MAX_SPEED.
            if (velocity.length() > MAX_SPEED) {
                velocity.setLength(MAX_SPEED);
            }
            position.add(velocity);
        }
        // A force lasts for one step only.
        force.setComponents(0, 0);
        moveTo(position);
    }

    /** Reflects the velocity about the unit normal, by the material. */
    public void bounce(Material by, Vec2 normal) {
        // Negative into means moving against the normal; only then is that part reflected.
        // Example: velocity (3, -4), normal (0, 1), slide 1, rebound 0.5 gives (3, 2).
        int into = Vec2.dot(velocity, normal);
        Vec2 along = new Vec2(normal);
        along.scale(into);
        velocity.sub(along);
        // slide scales only the part along the surface, before the normal part is added back.
        velocity.scale(by.slide);
        if (into < 0) {
            along.scale(-by.rebound);
        }
        velocity.add(along);
    }
}
