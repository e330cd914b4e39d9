/*
 * Drives the in-game menu from play through its four items in turn: resume, help, sound and save.
 * It then takes the quit prompt with both soft keys. The save is checked by opening the record
 * store directly and reading the record as two ints then two shorts, the layout Phone.storeSave
 * also writes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J16 and J4: the in-game menu resumes, shows help, sets sound, saves, and quits to the menu. */
public class InGameMenuTest {
    /**
     * Presses Down, which wraps past the last item, until the cursor rests on the item, then
     * selects it with Fire.
     */
    private static void choose(int item) {
        while (Phone.num("gameMenuIndex") != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void inGameMenuResumesHelpsSetsSoundSavesAndQuits() throws Exception {
        Phone.bootToMenu();
        Phone.playStage0();
        Phone.walkRight("a reward", 20000, () -> Phone.num("score") > 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(8);
        Phone.press(Phone.UP);
        // Up from item 0 wraps to item 3, the last of four.
        assertEquals("the cursor wraps", 3, Phone.num("gameMenuIndex"));
        choose(0);
        Phone.awaitScreen(2);

        Phone.press(Phone.RIGHT_SOFT);
        choose(1);
        // gameMenuState 2 is the help page, 3 the sound page and 0 the item list.
        assertEquals(2, Phone.num("gameMenuState"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.num("gameMenuState"));
        choose(2);
        assertEquals(3, Phone.num("gameMenuState"));
        // Up switches sound off, then the right soft key returns to the item list, not to play.
        Phone.press(Phone.UP);
        assertFalse((Boolean) Phone.get("soundOn"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back to the in-game menu", 8, Phone.num("screenState"));
        assertEquals(0, Phone.num("gameMenuState"));

        choose(3);
        Phone.waitUntil("the saved picture", 2000, () -> Phone.get("recordImage") != null);
        Phone.waitUntil("back to the menu", 4000, () -> Phone.num("gameMenuState") == 0);
        RecordStore store = RecordStore.openRecordStore("csfksmzh", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Score and gold as ints, then stage 0 and 2 lives as shorts: 4 + 4 + 2 + 2 = 12 bytes.
        assertEquals(12, record.length);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(Phone.num("score"), data.readInt());
        assertEquals(Phone.num("gold"), data.readInt());
        assertEquals(0, data.readShort());
        assertEquals(2, data.readShort());

        // From play the right soft key opens the menu (8), and from the menu the quit prompt (-6).
        // The prompt's right soft key returns to the menu, and its left goes to the main menu (1).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(-6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(-6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitScreen(1);
    }
}
