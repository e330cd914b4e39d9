/*
 * Checks the continue option twice: after a short stage 0 run, continuing with no stored record
 * keeps that run's score and gold and plays stage 0. After Phone.storeSave writes a record, the
 * same steps load score, gold, stage and lives from it, and stage 2's boss images.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J9: continue takes score, gold, stage and lives from the saved game, and plays that stage. */
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedStage() throws Exception {
        Phone.bootToMenu();
        Phone.playStage0();
        Phone.walkRight("a reward", 20000, () -> Phone.num("score") > 0);
        int score = Phone.num("score");
        int gold = Phone.num("gold");
        Phone.quitToMenu();
        Phone.newGame(true);
        Phone.awaitPlay();
        assertEquals("an empty store leaves the values", score, Phone.num("score"));
        assertEquals(gold, Phone.num("gold"));
        assertEquals(0, Phone.num("stage"));
        Phone.quitToMenu();

        // Score 250, gold 90, stage 2, lives 1, each unlike the run before, so every value checked
        // below must come from the record.
        Phone.storeSave(250, 90, 2, 1);
        Phone.newGame(true);
        Phone.awaitPlay();
        assertEquals(250, Phone.num("score"));
        assertEquals(90, Phone.num("gold"));
        assertEquals(2, Phone.num("stage"));
        assertEquals(1, Phone.num("lives"));
        assertNotNull("stage 2 shows boss 23's images", ((Object[]) Phone.get("bossImages"))[0]);
    }
}
