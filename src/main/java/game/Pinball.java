package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: shows the GameCanvas and runs its frame loop while the application is active.
 */
public final class Pinball extends MIDlet {
    public static Pinball pinball;
    private GameCanvas canvas;

    public Pinball() {
        // Other classes reach the MIDlet through this static, so it is set in the constructor,
        // before startApp can run.
        pinball = this;
    }

    protected void startApp() {
        // startApp runs again after each pause; the canvas and its state are kept and only the
        // frame loop restarts.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before any startApp, while canvas is still null.
        if (canvas != null) {
            canvas.stop();
        }
    }

    /** Ends the application. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** A short buzz, where the phone has a vibrator. */
    public void vibrate(int millis) {
        Display.getDisplay(this).vibrate(millis);
    }
}
