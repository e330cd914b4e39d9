import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** J17: when the host hides the canvas, the game pauses until a key brings the screen back. */
public class PauseTest {
    @Test
    public void hidingTheCanvasPausesPlayUntilAKey() throws Exception {
        Phone.bootToMenu();
        Phone.playStage0();
        // The host pauses and resumes the MIDlet as when its window is minimised and restored;
        // showing the canvas again hides it first.
        MIDletAccess host = MIDletBridge.getMIDletAccess(MetalPanic.instance);
        host.pauseApp();
        host.startApp();
        Phone.awaitScreen(-1);
        assertEquals(2, Phone.num("pausedState"));
        int x = Phone.num("playerX");
        Phone.hold(Phone.RIGHT, 100);
        Phone.awaitScreen(2);
        assertEquals("the key only resumed", x, Phone.num("playerX"));
        assertEquals(-5, Phone.num("pausedState"));
    }
}
