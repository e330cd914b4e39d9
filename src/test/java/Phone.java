import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts MetalPanic in MicroEmulator's headless host, as the phone would, and drives the one
 * GameCanvas with key presses. Screen and game values are read from the canvas by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;
    /** What the host told the user, such as a request to open a site. */
    static final Vector messages = new Vector();

    private Phone() {
    }

    static GameCanvas boot() {
        Message.addListener((level, title, text, error) -> messages.addElement(text));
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

    /** Main menu item 0, then the new-game option or, one step down, the continue option. */
    static void newGame(boolean continueSaved) {
        awaitScreen(1);
        while (num("selectedMenu") != 0) {
            press(UP);
        }
        press(53);
        waitUntil("the game options show", 5000, () -> num("subState") == 7);
        while (num("optionIndex") != (continueSaved ? 1 : 0)) {
            press(DOWN);
        }
        press(53);
        waitUntil("the menu is left", 5000, () -> num("screenState") != 1);
    }

    /** New game straight to stage 0: the intro carousel's left soft key, then loading. */
    static void playStage0() {
        newGame(false);
        press(LEFT_SOFT);
        awaitPlay();
    }

    /** From play, through the in-game menu's quit prompt, back to the main menu. */
    static void quitToMenu() {
        if (num("screenState") == 1) {
            return;
        }
        awaitScreen(2);
        press(RIGHT_SOFT);
        awaitScreen(8);
        press(RIGHT_SOFT);
        awaitScreen(-6);
        press(LEFT_SOFT);
        awaitScreen(1);
    }

    /** Stores a saved game as the in-game menu writes it: score, gold, stage, lives. */
    static void storeSave(int score, int gold, int stage, int lives) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(score);
        data.writeInt(gold);
        data.writeShort(stage);
        data.writeShort(lives);
        RecordStore store = RecordStore.openRecordStore("csfksmzh", true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes.toByteArray(), 0, 12);
        } else {
            store.addRecord(bytes.toByteArray(), 0, 12);
        }
        store.closeRecordStore();
    }

    /** Continues a saved game at the given stage, to start there without playing the ones before. */
    static void continueAt(int stage) throws Exception {
        storeSave(0, 0, stage, 2);
        newGame(true);
        awaitPlay();
    }

    /** The loading screen, then play. */
    static void awaitLoadingThenPlay() {
        waitUntil("stage loading", 3000, () -> num("screenState") == -2);
        awaitPlay();
    }

    static void awaitPlay() {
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

    /** Holds Right until the condition holds; where the hero stops moving, jumps to the right. */
    static void walkRight(String what, long millis, Condition until) {
        long end = System.currentTimeMillis() + millis;
        long moved = System.currentTimeMillis();
        int place = -1;
        canvas.keyPressed(RIGHT);
        try {
            while (!until.holds()) {
                long now = System.currentTimeMillis();
                if (now > end) {
                    throw new AssertionError("timed out walking until " + what + "; screen " + num("screenState"));
                }
                if (num("scrollX") * 256 + num("playerX") != place) {
                    place = num("scrollX") * 256 + num("playerX");
                    moved = now;
                } else if (now - moved > 1500 && num("screenState") == 2) {
                    hold(51, 150);
                    moved = now;
                }
                if (num("pendingKey") == 8888 && num("screenState") == 2) {
                    canvas.keyPressed(RIGHT);
                }
                sleep(20);
            }
        } finally {
            canvas.keyReleased(RIGHT);
        }
    }

    /** The live row of the first enemy or pickup with this code, or null. */
    static short[] find(String pool, int code) {
        short[][] rows = table(pool);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == 1 && rows[i][1] == code) {
                return rows[i];
            }
        }
        return null;
    }

    static void awaitScreen(int screen) {
        waitUntil("screen " + screen, 15000, () -> num("screenState") == screen);
    }

    static void awaitDestroyed() throws Exception {
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        waitUntil("the MIDlet is destroyed", 5000, () -> {
            try {
                return destroyed.getBoolean(MetalPanic.instance);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    static void awaitSiteRequest() {
        waitUntil("the site request", 3000, () -> messages.toString().contains("http://games.example/go"));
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

    /** Sets a value to shorten a wait, never to skip the code that a test plays through. */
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
