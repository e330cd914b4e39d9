import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** J6: the other-games prompt returns with the right soft key and opens the site with the left. */
public class OtherGamesTest {
    @Test
    public void leftSoftAsksForTheSiteAndEndsTheMidlet() throws Exception {
        final Vector messages = new Vector();
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        Phone.bootToMenu();
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(53);
        Phone.awaitScreen(-4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(1);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(-4);
        Phone.press(Phone.LEFT_SOFT);
        Exits.awaitDestroyed();
        Phone.waitUntil("the site request", 3000, () -> messages.toString().contains("http://games.example/go"));
    }
}
