import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

/** Waits for the game loop to end and the MIDlet to be destroyed. */
final class Exits {
    private Exits() {
    }

    static void awaitDestroyed() throws Exception {
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Phone.waitUntil("the MIDlet is destroyed", 5000, () -> {
            try {
                return destroyed.getBoolean(MetalPanic.instance);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
