package unnamed;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 1048576 fire, 65536 left soft key,
 * 131072 right soft key. A press counts for the one frame after it; a key counts as held until
 * it is released.
 */
public final class KeyInput {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int FIRE = 1048576;
    public static final int LEFT_SOFT = 65536;
    public static final int RIGHT_SOFT = 131072;

    private static int pressed;
    private static int held;
    private static int arrived;

    private KeyInput() {
    }

    public static synchronized void press(int mask) {
        // arrived collects presses until the next poll; held follows the key until it is released.
        arrived |= mask;
        held |= mask;
    }

    public static synchronized void release(int mask) {
        // Release leaves arrived alone, so a key pressed and released between two frames still
        // counts as pressed in the next one.
        held &= ~mask;
    }

    /** Starts a frame: the presses since the last frame become this frame's. */
    public static synchronized void poll() {
        // Presses that arrive during a frame wait for the following poll.
        pressed = arrived;
        arrived = 0;
    }

    /** Mask 0 asks whether any key was pressed. */
    public static boolean isPressed(int mask) {
        return mask == 0 ? pressed != 0 : (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }
}
