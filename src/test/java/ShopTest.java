/*
 * Plays a new game into the weapon shop, checks the cursor and the not-enough-gold message, then
 * buys healing, each weapon and ammo while tracking exact gold, and leaves for stage 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J13: the weapon shop's grid, prices and not-enough-gold message, entered from a new game. */
public class ShopTest {
    private static void buy(int selection) {
        // Moves sideways until the column (index mod 3) matches; for example, index 4 from index 0
        // takes one RIGHT press.
        while (Phone.num("shopSelection") % 3 != selection % 3) {
            Phone.press(Phone.num("shopSelection") % 3 < selection % 3 ? Phone.RIGHT : Phone.LEFT);
        }
        // One vertical press picks the row, since the cursor stops at the grid's top and bottom
        // edges.
        Phone.press(selection < 3 ? Phone.UP : Phone.DOWN);
        assertEquals(selection, Phone.num("shopSelection"));
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void shopSellsAtItsPricesAndRefusesWithoutGold() {
        Phone.bootToMenu();
        Phone.newGame(false);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the shop", 3000, () -> Phone.num("subState") == 2);
        assertEquals(0, Phone.num("gold"));
        buy(1);
        assertTrue("too little gold", (Boolean) Phone.get("notEnoughGold"));
        assertEquals(0, Phone.num("weaponType"));
        Phone.press(Phone.LEFT);
        assertFalse("a cursor move clears the message", (Boolean) Phone.get("notEnoughGold"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals("the cursor stops at the grid's edges", 0, Phone.num("shopSelection"));

        // Gives the gold that a few stages would earn.
        Phone.set("gold", 480);
        buy(0);
        assertEquals("no heal at full health", 480, Phone.num("gold"));
        Phone.set("health", (short) 30);
        // The heal costs 50 gold, so gold goes from 480 to 430.
        buy(0);
        assertEquals(100, Phone.num("health"));
        assertEquals(430, Phone.num("gold"));
        // The four weapons cost 380 in all, leaving 50 gold, which the ammo at index 5 uses up.
        int[] prices = {0, 20, 60, 120, 180};
        int gold = 430;
        for (int weapon = 0; weapon < 4; weapon++) {
            buy(weapon + 1);
            gold -= prices[weapon + 1];
            assertEquals(weapon, Phone.num("weaponType"));
            assertEquals(gold, Phone.num("gold"));
        }
        buy(5);
        assertEquals(20, Phone.num("ammo"));
        assertEquals(0, Phone.num("gold"));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitLoadingThenPlay();
        assertEquals(0, Phone.num("stage"));
    }
}
