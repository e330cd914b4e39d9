import static org.junit.Assert.*;

import org.junit.Test;

/** J15: each stage's boss ends it; stages 0 and 1 lead through the shop to the next, stage 2 to the menu. */
public class StageClearTest {
    /** Walks to the boss and, to spare a long fight, leaves it one hit point. */
    private static void beatBoss(int code, int stage) {
        assertEquals(stage, Phone.num("stage"));
        Phone.walkRight("boss " + code, 60000, () -> Phone.find("enemies", code) != null);
        // The view scrolls on until scrollX passes 1152; the boss must still be there then.
        Phone.walkRight("the view stops", 10000, () -> Phone.num("scrollX") > 1152);
        short[] boss = Phone.find("enemies", code);
        assertNotNull("boss " + code + " stays once the view stops", boss);
        boss[4] = 1;
        int score = Phone.num("score");
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.waitUntil("the win screen", 30000, () -> Phone.num("screenState") == 6);
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals(0, boss[0]);
        assertTrue(Phone.num("score") >= score + 300);
    }

    private static void shopToNextStage() {
        Phone.awaitScreen(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitLoadingThenPlay();
        assertEquals(0, Phone.num("scrollX"));
    }

    @Test
    public void bossesLeadThroughTheShopToTheNextStageAndLastlyToTheMenu() {
        Phone.bootToMenu();
        Phone.playStage0();
        beatBoss(21, 0);
        assertTrue("boss 21 pays 100 gold", Phone.num("gold") >= 100);
        shopToNextStage();
        beatBoss(22, 1);
        shopToNextStage();
        beatBoss(23, 2);
        Phone.awaitScreen(1);
        assertEquals(0, Phone.num("subState"));
    }
}
