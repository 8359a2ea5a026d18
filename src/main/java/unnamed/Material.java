package unnamed;

/**
 * How a surface answers a bounce: rebound is the share of the speed into the surface given back,
 * and slide the share of the speed along it that is kept (both FixedMath, ONE for all of it).
 */
public final class Material {
    /**
     * Above ONE, a surface gives back more speed than came in; Table's bumpers use 1.1.
     */
    public int rebound;
    public int slide;

    public Material(int rebound, int slide) {
        this.rebound = rebound;
        this.slide = slide;
    }
}
