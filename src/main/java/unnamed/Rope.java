package unnamed;

/**
 * A chain of the scene's particles held at fixed link lengths. Its two constraint slots are rods
 * along its first and last links, sensors that report what crosses them.
 */
public final class Rope {
    /** {x, y} of each node, for render. */
    public int[][] points = new int[1][2];
    private final PhysicsScene scene;
    private final int firstLink;
    private final int lastLink;
    private int[] nodes = new int[0];
    private int[] restLengths;

    public Rope(PhysicsScene scene, int index) {
        this.scene = scene;
        Vec2 origin = new Vec2();
        // Both slots start as zero-length rods at the origin; update moves them onto the end links
        // once there are two nodes.
        firstLink = scene.addRod(origin, origin);
        lastLink = scene.addRod(origin, origin);
        scene.setConstraintSensor(firstLink, true);
        scene.setConstraintSensor(lastLink, true);
    }

    /** restLengths[i] is the length of the link from node i to node i + 1. */
    public void init(int[] particleIndices, int[] restLengths) {
        // The arrays are kept by reference; restLengths needs at least nodes.length - 1 entries.
        this.nodes = particleIndices;
        this.restLengths = restLengths;
        this.points = new int[particleIndices.length][2];
        update();
    }

    public void setPinned(int node, boolean pinned) {
        scene.getParticle(nodes[node]).pinned = pinned;
    }

    /**
     * Moves each pair of linked nodes back to its rest length, a pinned node staying put, then
     * records the points and the end links.
     */
    public void update() {
        Vec2 delta = new Vec2();
        // Fixing one link disturbs its neighbours, so four passes bring the whole chain closer to
        // its rest lengths.
        for (int pass = 0; pass < 4; pass++) {
            for (int i = 0; i + 1 < nodes.length; i++) {
                Particle a = scene.getParticle(nodes[i]);
                Particle b = scene.getParticle(nodes[i + 1]);
                // A link with both ends pinned is left as it is.
                if (a.pinned && b.pinned) {
                    continue;
                }
                delta.set(b.getPosition());
                delta.sub(a.getPosition());
                // delta becomes the unit direction from a to b, and length is their current
                // distance.
                int length = delta.normalize();
                // With one free end, that end takes the whole correction; with two free ends, each
                // takes half.
                int share = a.pinned || b.pinned ? FixedMath.ONE : FixedMath.ONE / 2;
                // Example: length 12, rest 10, both free: a and b each move 1 toward the other; a
                // short link pushes them apart.
                delta.scale(FixedMath.mul(length - restLengths[i], share));
                if (!a.pinned) {
                    Vec2 moved = new Vec2(a.getPosition());
                    moved.add(delta);
                    a.moveTo(moved);
                    // The shift also goes into velocity, so the next integrate carries the
                    // correction on.
                    a.velocity.add(delta);
                }
                if (!b.pinned) {
                    Vec2 moved = new Vec2(b.getPosition());
                    moved.sub(delta);
                    b.moveTo(moved);
                    b.velocity.sub(delta);
                }
            }
        }
        // Points are read after all passes, so render sees the settled positions.
        for (int i = 0; i < nodes.length; i++) {
            points[i][0] = scene.getPosition(nodes[i]).x;
            points[i][1] = scene.getPosition(nodes[i]).y;
        }
        // A single node has no link, so the end rods stay where they were.
        if (nodes.length > 1) {
            scene.getConstraint(firstLink).setEndpoints(scene.getPosition(nodes[0]), scene.getPosition(nodes[1]));
            scene.getConstraint(lastLink).setEndpoints(scene.getPosition(nodes[nodes.length - 2]), scene.getPosition(nodes[nodes.length - 1]));
        }
    }
}
