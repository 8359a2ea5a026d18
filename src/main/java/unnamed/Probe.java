/*
 * Holds one hinged probe arm's geometry, which PhysicsScene.addProbe fills and the probe updates
 * read; both static active flags are shared by every probe in every scene.
 */
package unnamed;

public final class Probe {
    public static boolean forwardActive = false;
    public static boolean backwardActive = false;
    public int constraintIndex;
    public Rect bounds = new Rect();
    public Vec2 anchor = new Vec2();
    public int radius;
    public int reach;
    public int startAngle;
    public Vec2 startOffset = new Vec2();
    public Vec2 endOffset = new Vec2();
    public Vec2 endDir = new Vec2();
    public Vec2 startSpan = new Vec2();
    public int endAngle;
    public Vec2 startCorner = new Vec2();
    public Vec2 endCorner = new Vec2();
    public int friction = FixedMath.fromInt(30);

    Probe() {
    }

}
