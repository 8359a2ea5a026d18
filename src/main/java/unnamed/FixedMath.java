package unnamed;

/**
 * Fixed-point numbers in an int with 13 fraction bits: a squared on-screen distance of up to
 * about 400 px still fits. Products and quotients go through long and saturate at the int range.
 */
public final class FixedMath {
    public static final int SHIFT = 13;
    public static final int ONE = 1 << SHIFT;
    /**
     * Rounds to 143: pi / 180 * 8192 is about 142.98.
     */
    public static final int DEG_TO_RAD = (int) (Math.PI / 180 * ONE + 0.5);

    private FixedMath() {
    }

    public static int fromInt(int value) {
        // Only values within plus or minus 262143 fit; larger ones wrap, unlike mul and div, which
        // saturate.
        return value << SHIFT;
    }

    /** Rounds toward negative infinity, so -0.5 gives -1. */
    public static int toInt(int value) {
        return value >> SHIFT;
    }

    public static int parse(String text) {
        // Rounds half up: "0.5" gives 4096 and "0.98" gives 8028.
        return (int) Math.floor(Double.parseDouble(text) * ONE + 0.5);
    }

    public static int mul(int a, int b) {
        // Example: 2.0 times 3.0 is (16384 * 24576) >> 13 = 49152, which is 6.0.
        return clamp(((long) a * b) >> SHIFT);
    }

    /** A zero divisor gives the largest value of the dividend's sign. */
    public static int div(int a, int b) {
        if (b == 0) {
            return a >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }
        return clamp(((long) a << SHIFT) / b);
    }

    public static int sqrt(int value) {
        // The shift before the root keeps 13 fraction bits: 4.0 (32768) gives sqrt(32768 << 13) =
        // 16384, which is 2.0. Zero and negative values give 0.
        return value <= 0 ? 0 : (int) Math.sqrt((long) value << SHIFT);
    }

    public static int sin(int radians) {
        return (int) Math.floor(Math.sin((double) radians / ONE) * ONE + 0.5);
    }

    public static int cos(int radians) {
        return (int) Math.floor(Math.cos((double) radians / ONE) * ONE + 0.5);
    }

    private static int clamp(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : value < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) value;
    }
}
