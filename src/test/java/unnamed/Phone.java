/*
 * Runs the game under MicroEmulator without a window, for tests. On its first use it builds an
 * emulator context, a device read from a 240x320 description and a bridge proxy, and these then
 * stay for the rest of the JVM. Each start resets the exit flag and the key state, makes the
 * MIDlet and then the canvas, and loads the canvas. The tests then advance the canvas with frame,
 * press and load, each of which returns the text that was drawn.
 */
package unnamed;

import game.Pinball;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: MicroEmulator's 240x320 device set up without a window, the MIDlet made, and its
 * GameCanvas driven a frame at a time. The emulator's bridge answers the JAD's MIDlet-Version
 * with VERSION and records when the MIDlet ends.
 */
final class Phone {
    /**
     * The bridge returns this for MIDlet-Version, which MenuTest expects to find on the About
     * screen.
     */
    static final String VERSION = "7.3.1";
    /**
     * Set by the bridge when the MIDlet calls notifyDestroyed, and cleared by each start.
     */
    static boolean destroyed;
    /**
     * The context reads this field lazily, because the display can only be built after the context
     * exists.
     */
    private static DeviceDisplay display;

    /** What paint drew as text, a line each call. */
    static final class Screen extends J2SEDisplayGraphics {
        /**
         * Each drawString call adds its string here followed by a newline, so the tests can search
         * the frame's text.
         */
        final StringBuffer text = new StringBuffer();

        Screen() {
            this(new J2SEMutableImage(240, 320));
        }

        private Screen(J2SEMutableImage image) {
            super(clipped((Graphics2D) image.getImage().getGraphics()), image);
        }

        private static Graphics2D clipped(Graphics2D graphics) {
            // Clips to the full 240x320 image, so drawing is limited to the screen area.
            graphics.setClip(0, 0, 240, 320);
            return graphics;
        }

        public void drawString(String value, int x, int y, int anchor) {
            super.drawString(value, x, y, anchor);
            text.append(value).append('\n');
        }
    }

    static GameCanvas start() throws Exception {
        // The device and bridge are built only once. Later starts reuse them and reset only the
        // per-test state below.
        if (DeviceFactory.getDevice() == null) {
            final FontManager fonts = new J2SEFontManager();
            final InputMethod input = new J2SEInputMethod();
            EmulatorContext context = new EmulatorContext() {
                public DisplayComponent getDisplayComponent() {
                    return null;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return display;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                // Refuses every platform request.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            display = new J2SEDeviceDisplay(context);
            DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), "device240/device.xml", J2SEDevice.class));
            // Every bridge call returns null except getAppProperty for MIDlet-Version, which gets
            // VERSION. A call to notifyDestroyed is recorded as well.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                if (method.getName().equals("notifyDestroyed")) {
                    destroyed = true;
                }
                return method.getName().equals("getAppProperty") && "MIDlet-Version".equals(args[0]) ? VERSION : null;
            }));
        }
        destroyed = false;
        // A mask of -1 releases every key bit, and polling then clears whatever input a previous
        // test left behind.
        KeyInput.release(-1);
        KeyInput.poll();
        new Pinball();
        GameCanvas game = new GameCanvas();
        load(game);
        return game;
    }

    /** One frame: the keys and requests, then the paint. Returns the text it drew. */
    static String frame(GameCanvas game) {
        // Runs update first and then paints into a fresh Screen, so the returned text holds only
        // this frame's drawing.
        game.update();
        Screen screen = new Screen();
        game.paint(screen);
        return screen.text.toString();
    }

    /** Presses and releases the keys of mask, then runs a frame. */
    static String press(GameCanvas game, int mask) {
        // The key is released before the frame runs, so the frame's update sees it only because
        // KeyInput has recorded the press. The tests rely on this.
        KeyInput.press(mask);
        KeyInput.release(mask);
        return frame(game);
    }

    /** Runs frames until the loading bar is done. */
    static String load(GameCanvas game) {
        String text = frame(game);
        // Runs up to 60 more frames while state is not 0 or pendingLoading is non-zero, so a load
        // that never finishes can't hang a test. It returns the last frame's text.
        for (int i = 0; i < 60 && (game.state != 0 || game.pendingLoading != 0); i++) {
            text = frame(game);
        }
        return text;
    }
}
