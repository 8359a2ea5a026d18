/*
 * set sorts two corners into left, top, right and bottom, then widens each side by padding, so a
 * swept circle fits inside.
 */
package unnamed;

/**
 * An axis-aligned box; edges that touch count as intersecting.
 */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public boolean intersects(Rect other) {
        return left <= other.right && other.left <= right && top <= other.bottom && other.top <= bottom;
    }

    /**
     * Example: (5, 9) to (2, 3) with padding 1 gives left 1, right 6, top 2 and bottom 10.
     */
    void set(int x0, int y0, int x1, int y1, int padding) {
        left = Math.min(x0, x1) - padding;
        right = Math.max(x0, x1) + padding;
        top = Math.min(y0, y1) - padding;
        bottom = Math.max(y0, y1) + padding;
    }
}
