import static org.junit.Assert.*;

import org.junit.Test;

/** J6: the other-games prompt returns with the right soft key and opens the site with the left. */
public class OtherGamesTest {
    @Test
    public void leftSoftAsksForTheSiteAndEndsTheMidlet() throws Exception {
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
        Phone.awaitDestroyed();
        assertFalse("the game loop ended", (Boolean) Phone.get("running"));
        Phone.awaitSiteRequest();
    }
}
