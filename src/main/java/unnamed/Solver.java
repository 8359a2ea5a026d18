package unnamed;

/**
 * What a scene shares with the solver: the environment it reports to and the material its
 * constraints start with.
 */
public final class Solver {
    private static final Material DEFAULT_MATERIAL = new Material(FixedMath.parse("0.5"), FixedMath.parse("0.98"));

    public static PhysicsScene scene;
    public static Environment environment;

    private Solver() {
    }

    /**
     * Makes the scene the current one. The probes' on/off state is static, so a new scene starts
     * with every probe at rest.
     */
    public static void attach(PhysicsScene newScene, Environment newEnvironment) {
        scene = newScene;
        environment = newEnvironment;
        Probe.horizontalActive = false;
        Probe.verticalActive = false;
    }

    public static Material defaultMaterial() {
        return DEFAULT_MATERIAL;
    }
}
