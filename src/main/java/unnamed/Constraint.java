package unnamed;

/**
 * A fixed obstacle: a Segment (a rod) or a Ball. A sensor lets particles pass and only reports
 * them; a bound constraint reports its hits to its environment on its channel.
 */
public final class Constraint {
    public Object shape;
    public Material material;
    public Rect bounds = new Rect();
    public int label;
    public byte kind;
    public boolean sensor;
    private byte channel;
    private Environment environment;

    /**
     * A shape that is not a Segment must be a Ball, or the cast throws ClassCastException.
     */
    public Constraint(int index, Object shape, Material material) {
        this.label = index;
        this.shape = shape;
        this.material = material;
        if (shape instanceof Segment) {
            Segment segment = (Segment) shape;
            // A rod's box spans its two ends, unpadded.
            bounds.set(segment.start.x, segment.start.y, segment.end.x, segment.end.y, 0);
        } else {
            Ball ball = (Ball) shape;
            // A ball's box is its center, padded by the radius.
            bounds.set(ball.center.x, ball.center.y, ball.center.x, ball.center.y, ball.radius);
        }
    }

    /**
     * For Segment shapes only; bounds are reset so they match the moved ends.
     */
    public void setEndpoints(Vec2 start, Vec2 end) {
        ((Segment) shape).setEnds(start, end);
        bounds.set(start.x, start.y, end.x, end.y, 0);
    }

    public void bind(byte channel, Environment environment) {
        this.channel = channel;
        this.environment = environment;
    }

    /**
     * An unbound constraint drops its hits.
     */
    public void notifyHit(int particleId) {
        if (environment != null) {
            environment.onHit(channel, particleId);
        }
    }
}
