package unnamed;

/**
 * A mutable 2D vector of FixedMath values. The methods change this vector in place.
 */
public final class Vec2 {
    public int x;
    public int y;

    public Vec2() {
    }

    public Vec2(Vec2 other) {
        set(other);
    }

    public Vec2(int x, int y) {
        setComponents(x, y);
    }

    public void set(Vec2 other) {
        x = other.x;
        y = other.y;
    }

    public void setComponents(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void add(Vec2 other) {
        x += other.x;
        y += other.y;
    }

    public void sub(Vec2 other) {
        x -= other.x;
        y -= other.y;
    }

    /** Multiplies both components by a FixedMath factor. */
    public void scale(int factor) {
        x = FixedMath.mul(x, factor);
        y = FixedMath.mul(y, factor);
    }

    public void negate() {
        x = -x;
        y = -y;
    }

    /** (x, y) becomes (y, -x). */
    public void perp() {
        setComponents(y, -x);
    }

    /** (x, y) becomes (-y, x). */
    public void perpReverse() {
        setComponents(-y, x);
    }

    public int length() {
        // Squared in double so large raw values do not overflow int. The root of squared raw
        // values keeps the FixedMath scale, and the result is truncated.
        return (int) Math.sqrt((double) x * x + (double) y * y);
    }

    /** Makes this a unit vector and returns the length it had; a zero vector stays zero. */
    public int normalize() {
        int length = length();
        if (length != 0) {
            x = FixedMath.div(x, length);
            y = FixedMath.div(y, length);
        }
        return length;
    }

    /** A negative length points the vector the other way. */
    public void setLength(int length) {
        // A zero vector stays zero, so its length cannot be set.
        normalize();
        scale(length);
    }

    public boolean isZero() {
        return x == 0 && y == 0;
    }

    public static int dot(Vec2 a, Vec2 b) {
        return FixedMath.mul(a.x, b.x) + FixedMath.mul(a.y, b.y);
    }

    /** Re-expresses this vector on a unit axis: x along it, y across it. */
    public void toLocal(Vec2 axis) {
        // Both arguments are worked out before setComponents runs, so the cross term still uses
        // the old x and y.
        setComponents(dot(this, axis), FixedMath.mul(x, axis.y) - FixedMath.mul(y, axis.x));
    }
}
