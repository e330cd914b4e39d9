/*
 * Each test starts from the main menu, since the step before it quits whatever run the last test
 * left. Stage 0 is played fresh, and stages 1 and 2 are reached by continuing a saved game there.
 * Pickups are found by code in the canvas's pickups table. The test rereads their rows as the game
 * changes them: index 0 is the live flag, 2 the x and 4 the points. Each code is checked for what
 * it does when the hero walks into it or presses Up under it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** J12: pickups, blocks and the shop and restart signs in the three stage maps. */
public class PickupTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMenu();
    }

    @Before
    public void atTheMenu() {
        // Returns at once before the first test, when boot has left the main menu showing.
        Phone.quitToMenu();
    }

    @Test
    public void healGrenadesAndABreakableBlockInStageZero() {
        Phone.playStage0();
        short[] heal = Phone.find("pickups", 11);
        assertNotNull("column 12 is in view from the start", heal);
        // Lowers health to spare the wait for a wound.
        Phone.set("health", (short) 60);
        Phone.walkRight("the heal", 10000, () -> heal[0] == 0);
        // From 60, a heal of 50 stops at 100 rather than reaching 110.
        assertEquals("50 more, up to 100", 100, Phone.num("health"));

        Phone.walkRight("the block", 20000, () -> Phone.find("pickups", 9) != null);
        short[] block = Phone.find("pickups", 9);
        Phone.walkRight("the block breaks", 20000, () -> {
            // Checked on every poll while the block stands: the hero stays at least 20 pixels left
            // of its x.
            assertTrue("the block stops the hero", block[0] == 0 || block[2] >= Phone.num("playerX") + 20);
            return block[0] == 0;
        });
        // Index 4 held the block's 40 points, and shots brought them to 0 or below.
        assertTrue("shots wore its 40 points down", block[4] <= 0);

        Phone.walkRight("the grenades", 20000, () -> Phone.num("ammo") > 10);
        // A grenade pickup adds 10 to the 10 a run starts with.
        assertEquals(20, Phone.num("ammo"));
    }

    @Test
    public void weaponsAndTheShopSignInStageOne() throws Exception {
        Phone.continueAt(1);
        // In stage 1, pickup 14 sets weaponType 2 and pickup 13 sets weaponType 3.
        Phone.walkRight("weapon 14", 10000, () -> Phone.num("weaponType") == 2);
        Phone.walkRight("the fixed block", 20000, () -> Phone.find("pickups", 10) != null);
        short[] block = Phone.find("pickups", 10);
        Phone.canvas.keyPressed(Phone.RIGHT);
        // Holding Right for 1.5 seconds more shows the hero held 20 pixels short of the block's x,
        // within 4. The block's points stay 0 under fire.
        Phone.waitUntil("the hero stands against it", 10000, () -> block[2] < Phone.num("playerX") + 24);
        Phone.sleep(1500);
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals("it stops the hero", Phone.num("playerX") + 20, block[2], 4);
        assertEquals("and shots do not wear it", 0, block[4]);
        // Walks past and turns back, to check the block from its right side too.
        Phone.walkRight("past the block", 20000, () -> block[2] + 16 < Phone.num("playerX"));
        Phone.awaitPlay();
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.waitUntil("the hero walks back to it", 5000, () -> Phone.num("playerX") < block[2] + 14);
        int stop = Phone.num("playerX");
        long end = System.currentTimeMillis() + 1000;
        // For one second the hero's x must not change while Left stays held.
        Phone.waitUntil("a second against it", 2000, () -> {
            assertEquals("it stops the hero walking left, who stays put", stop, Phone.num("playerX"));
            return System.currentTimeMillis() > end;
        });
        Phone.canvas.keyReleased(Phone.LEFT);
        Phone.walkRight("weapon 13", 20000, () -> Phone.num("weaponType") == 3);

        Phone.walkRight("the shop sign", 20000, () -> Phone.find("pickups", 18) != null);
        short[] sign = Phone.find("pickups", 18);
        Phone.walkRight("standing under the sign", 20000, () -> Math.abs(sign[2] - Phone.num("playerX")) < 8);
        // The sign acts only on Up; walking under it leaves play (2) showing.
        assertEquals("walking under it does nothing", 2, Phone.num("screenState"));
        Phone.press(Phone.UP);
        Phone.awaitScreen(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitPlay();
        // The shop (7) closes with the right soft key and play goes on in stage 2.
        assertEquals("leaving the shop goes on to the next stage", 2, Phone.num("stage"));
    }

    @Test
    public void stageTwoSignRestartsTheStage() throws Exception {
        Phone.continueAt(2);
        // Code 17 is in view from the start of stage 2; passing it leaves its live flag at 1.
        short[] flag = Phone.find("pickups", 17);
        Phone.walkRight("passing the flag", 10000, () -> flag[2] + 16 < Phone.num("playerX"));
        assertEquals(1, flag[0]);
        Phone.walkRight("the restart sign", 20000, () -> Phone.find("pickups", 19) != null);
        short[] sign = Phone.find("pickups", 19);
        Phone.walkRight("standing under the sign", 20000, () -> Math.abs(sign[2] - Phone.num("playerX")) < 8);
        Phone.press(Phone.UP);
        // The restart shows loading (-2) at scroll 0, in the same stage.
        Phone.waitUntil("the stage restarts", 3000, () -> Phone.num("screenState") == -2);
        assertEquals(0, Phone.num("scrollX"));
        assertEquals(2, Phone.num("stage"));
        Phone.awaitPlay();
    }
}
