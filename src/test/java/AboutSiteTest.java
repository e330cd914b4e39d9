import static org.junit.Assert.*;

import org.junit.Test;

/** J7: on the about screen behind the exit prompt, the left soft key opens the site and quits. */
public class AboutSiteTest {
    @Test
    public void aboutLeftSoftOpensTheSiteAndQuits() throws Exception {
        Phone.bootToMenu();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.awaitScreen(-4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(-3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitDestroyed();
        assertFalse((Boolean) Phone.get("running"));
        Phone.awaitSiteRequest();
    }
}
