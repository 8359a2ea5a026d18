/*
 * A circle's center and radius; Constraint pads its bounds by that radius.
 */
package unnamed;

public final class Ball {
    public Vec2 center = new Vec2();
    public int radius;

    public void setCenter(Vec2 value) {
        center.set(value);
    }
}
