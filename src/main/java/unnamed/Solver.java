package unnamed;

/**
 * What the scenes share: the material their constraints start with, and the probes' state.
 */
public final class Solver {
    /**
     * One instance shared by every particle that keeps the default: rebound 4096 (0.5) and slide
     * 8028 (0.98).
     */
    private static final Material DEFAULT_MATERIAL = new Material(FixedMath.parse("0.5"), FixedMath.parse("0.98"));

    private Solver() {
    }

    /**
     * Readies the solver for a new scene. The probes' on/off state is static, so the new scene
     * starts with every probe at rest.
     */
    public static void attach(PhysicsScene scene, Environment environment) {
        Probe.forwardActive = false;
        Probe.backwardActive = false;
    }

    public static Material defaultMaterial() {
        return DEFAULT_MATERIAL;
    }
}
