/*
 * A rod between two points. setEnds recomputes direction and length along with the ends, so change
 * the ends only through it.
 */
package unnamed;

public final class Segment {
    public Vec2 start = new Vec2();
    public Vec2 end = new Vec2();
    /** Unit vector from start to end. */
    public Vec2 direction = new Vec2();
    public int length;

    public void setEnds(Vec2 from, Vec2 to) {
        start.set(from);
        end.set(to);
        direction.set(to);
        direction.sub(from);
        length = direction.normalize();
    }
}
