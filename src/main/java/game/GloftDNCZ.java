package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas, shows it and runs its game loop in a thread of its
 * own. The loop ends by calling destroyApp.
 */
public final class GloftDNCZ extends MIDlet {
    public static GloftDNCZ instance;
    public static GameCanvas canvas;

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
