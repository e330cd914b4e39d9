import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts MetalPanic in MicroEmulator's headless host, as the phone would, and drives the one
 * GameCanvas with key presses. Screen and game values are read from the canvas by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;

    private Phone() {
    }

    static GameCanvas boot() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "MetalPanic"});
        waitUntil("the canvas is shown", 20000, () -> MetalPanic.instance != null
                && Display.getDisplay(MetalPanic.instance).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) current();
        return canvas;
    }

    static Displayable current() {
        return Display.getDisplay(MetalPanic.instance).getCurrent();
    }

    /** Boots and passes the intro: title, any key, story panels skipped with the right soft key. */
    static GameCanvas bootToMenu() {
        boot();
        waitUntil("the title waits for a key", 20000, () -> num("subState") == 2);
        press(53);
        while (num("screenState") == 0) {
            press(RIGHT_SOFT);
        }
        awaitScreen(1);
        return canvas;
    }

    /** Main menu: chooses an item by its index, then the new-game or continue option. */
    static void newGame(boolean continueSaved) {
        awaitScreen(1);
        press(53);
        waitUntil("the game options show", 5000, () -> num("subState") == 7);
        if (continueSaved) {
            press(DOWN);
        }
        press(53);
        waitUntil("the menu is left", 5000, () -> num("screenState") != 1);
    }

    /** New game straight to stage 0: the intro carousel's left soft key, then loading. */
    static void playStage0() {
        newGame(false);
        press(LEFT_SOFT);
        awaitScreen(2);
        waitUntil("the hero lands", 5000, () -> num("actionState") == 0);
    }

    /** Holds the key across frames, then releases it. */
    static void press(int key) {
        hold(key, 200);
    }

    static void hold(int key, long millis) {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        sleep(120);
    }

    static void awaitScreen(int screen) {
        waitUntil("screen " + screen, 15000, () -> num("screenState") == screen);
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + num("screenState"));
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        return canvas == null ? -99 : ((Number) get(name)).intValue();
    }

    static short[][] table(String name) {
        return (short[][]) get(name);
    }

    /** Sets a value to shorten a wait, never to skip the code that a job runs. */
    static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
