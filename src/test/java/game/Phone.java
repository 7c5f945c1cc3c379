package game;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.GloftDNCZ the way MicroEmulator does (headless, its MIDlet class loader, the real
 * resources, an in-memory record store), stops the game's own loop and then plays it frame by
 * frame: each frame does what one pass of GameCanvas.run does before it paints.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;
    final Class<?> canvasClass;
    final Object canvas;
    final Image screen;
    final Graphics graphics;

    Phone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "dncz.jad",
                "--appclasspath", "target/classes", "game.GloftDNCZ"});
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
        canvasClass = midlet.getClass().getClassLoader().loadClass("game.GameCanvas");
        Object shown = null;
        // showNotify clears hidden when it has set the canvas going
        for (int i = 0; i < 100 && (shown == null || field("hidden").getBoolean(shown)); i++) {
            Thread.sleep(50);
            shown = midlet.getClass().getField("canvas").get(null);
        }
        canvas = shown;
        set("musicOff", true);
        // lets a frame that the game's loop had begun end
        Thread.sleep(100);
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private Field field(String name) throws Exception {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : canvasClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    void frame() throws Exception {
        if (num("lockCount") > 0) {
            set("lockCount", num("lockCount") - 1);
        }
        canvasClass.getMethod("paint", Graphics.class).invoke(canvas, graphics);
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    // Waits out the key lock, presses the key and plays the frame that handles it.
    void press(int keyCode) throws Exception {
        while (num("lockCount") > 0) {
            frame();
        }
        canvasClass.getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        frame();
    }

    int scene() throws Exception {
        return num("currentScreen");
    }

    int mode() throws Exception {
        return num("gameMode");
    }

    // Plays frames, moving the timed scenes' clock on, until the scene is reached.
    void playUntilScene(int scene) throws Exception {
        for (int i = 0; i < 2000 && scene() != scene; i++) {
            frame();
            set("lastTick", 0L);
        }
        if (scene() != scene) {
            throw new AssertionError("scene " + scene() + " instead of " + scene);
        }
    }

    // Boots into the main menu and waits for its box to slide in.
    Phone toMenu() throws Exception {
        playUntilScene(7);
        press(SELECT);
        waitForMenu();
        return this;
    }

    // The main menu takes keys once its box has slid in.
    void waitForMenu() throws Exception {
        while (num("panelHalfHeight") != 104) {
            frame();
        }
    }

    // Moves the main menu's cursor to the item with that string index and selects it.
    void choose(int item) throws Exception {
        waitForMenu();
        int[] items = (int[]) get("menuTextIds");
        while (items[num("menuIndex")] != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    // Presses a key that ends the MIDlet. The game's loop then lets go of the fonts, maybe while
    // this frame still paints with them.
    boolean pressToEnd(int keyCode) throws Exception {
        try {
            press(keyCode);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof NullPointerException)) {
                throw e;
            }
        }
        return ended();
    }

    // Waits up to two seconds for the MIDlet to end; MicroEmulator then shows its launcher.
    boolean ended() throws Exception {
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }
}
