import static org.junit.Assert.*;

import org.junit.Test;

/** J8: a new game resets the run and starts stage 0 from the intro carousel. */
public class NewGameTest {
    @Test
    public void newGameResetsTheRunAndStartsStageZero() throws Exception {
        Phone.bootToMenu();
        Phone.storeSave(250, 90, 1, 1);
        Phone.newGame(true);
        Phone.awaitPlay();
        // Lowers health to spare the wait for a wound.
        Phone.set("health", (short) 40);
        Phone.quitToMenu();

        Phone.newGame(false);
        Phone.waitUntil("the intro carousel", 3000, () -> Phone.get("introLines") != null);
        assertEquals(5, Phone.num("screenState"));
        assertEquals(0, Phone.num("stage"));
        assertEquals(0, Phone.num("score"));
        assertEquals(2, Phone.num("lives"));
        assertEquals(100, Phone.num("health"));
        assertEquals(0, Phone.num("gold"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitLoadingThenPlay();
        assertEquals(0, Phone.num("scrollX"));
        assertNotNull("stage 0 shows boss 21's images", ((Object[]) Phone.get("bossImages"))[2]);
    }
}
