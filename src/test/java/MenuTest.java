/*
 * Boots once for the class and checks the main menu's screens. Before each test it waits for
 * screen 1 with subState 0, so every test starts at the item list whatever ran before. An item
 * opens with the 5 key (key code 53) or Fire and sets subState to its number plus one. The right
 * soft key brings subState back to 0.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J1 to J5: the intro and the main menu's screens, each left with the right soft key. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMenu();
    }

    @Before
    public void atTheMenu() {
        Phone.awaitScreen(1);
        assertEquals(0, Phone.num("subState"));
    }

    /**
     * Presses Down, which wraps, until the cursor is on the item.
     */
    private static void open(int item) {
        while (Phone.num("selectedMenu") != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(53);
        Phone.waitUntil("item " + item, 3000, () -> Phone.num("subState") == item + 1);
    }

    private static void back() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the menu", 3000, () -> Phone.num("subState") == 0);
    }

    @Test
    public void startShowsTheIntroThenTheMenuWithPlayImages() {
        assertSame(Phone.canvas, Phone.current());
        assertNotNull(Phone.get("heroImage"));
        assertNotNull(Phone.get("shopIcon"));
    }

    @Test
    public void menuCursorWrapsAtBothEnds() {
        while (Phone.num("selectedMenu") != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.UP);
        // Up from item 0 wraps to item 5, the last of six.
        assertEquals(5, Phone.num("selectedMenu"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.num("selectedMenu"));
        // The 8 key (56) and 2 key (50) move the cursor like Down and Up: from 0 down twice to 2,
        // then up once to 1.
        Phone.press(56);
        Phone.press(56);
        Phone.press(50);
        assertEquals(1, Phone.num("selectedMenu"));
        // Fire opens the item like the 5 key; item 1 is help, subState 2.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("help", 3000, () -> Phone.num("subState") == 2);
        back();
    }

    @Test
    public void helpPagesAndReturns() {
        open(1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        // Down then Up brings the help text's scroll back to 0 without leaving the page.
        assertEquals(0, Phone.num("textScroll"));
        assertEquals(2, Phone.num("subState"));
        back();
    }

    @Test
    public void soundSettingToggles() {
        open(2);
        assertTrue((Boolean) Phone.get("soundOn"));
        Phone.press(Phone.UP);
        assertFalse((Boolean) Phone.get("soundOn"));
        Phone.press(Phone.DOWN);
        assertTrue((Boolean) Phone.get("soundOn"));
        back();
    }

    @Test
    public void creditsShowAndReturn() {
        open(3);
        // Down on the credits screen moves within it; subState stays 4.
        Phone.press(Phone.DOWN);
        assertEquals(4, Phone.num("subState"));
        back();
    }
}
