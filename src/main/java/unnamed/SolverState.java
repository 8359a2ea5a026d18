package unnamed;

/**
 * Earliest contact found for one particle; limit is its fraction of the step.
 */
public final class SolverState {
    // 0: segment face, 1: segment endpoint, 2: other particle
    public byte kind;
    public int limit;
    public Vec2 contact = new Vec2();
    public Particle particle;
    /**
     * Null for kind 2.
     */
    public Constraint constraint;

    public SolverState() {
    }
}
