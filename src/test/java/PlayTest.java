/*
 * Plays stage 0 once for the class and steps the hero through its moves with held keys. It reads
 * position, facing, action state, ammunition and the bullets table from the canvas. A bullet row
 * holds a live flag, an owner (0 for the hero) and a type.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J10: the hero's moves in play, and the rules for landing and firing. */
public class PlayTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMenu();
        Phone.playStage0();
    }

    /**
     * Counts live bullets with this owner and type.
     */
    private static int shots(int owner, int type) {
        int count = 0;
        for (short[] bullet : Phone.table("bullets")) {
            if (bullet[0] == 1 && bullet[1] == owner && bullet[2] == type) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void heroWalksScrollsJumpsCrouchesAimsAndThrowsGrenades() {
        // The hero dropped from (20, 20) onto the floor row, snapped so that y % 16 == 1.
        assertEquals(161, Phone.num("playerY"));
        Phone.hold(Phone.LEFT, 300);
        // facing 1 is left and 0 is right.
        assertEquals(1, Phone.num("facing"));
        assertTrue(Phone.num("playerX") < 20);
        // The 1 key (49) jumps to the left and the 3 key (51) to the right.
        Phone.press(49);
        Phone.awaitPlay();
        assertEquals("a jump to the left stops at the screen's edge", 0, Phone.num("playerX"));
        // Holding the 6 key (54) walks right; the hero settles at x 60 while scrollX grows.
        Phone.hold(54, 1200);
        assertEquals(0, Phone.num("facing"));
        assertTrue("the world scrolls once the hero passes x 56", Phone.num("scrollX") > 0);
        assertEquals(60, Phone.num("playerX"));

        Phone.canvas.keyPressed(Phone.UP);
        Phone.waitUntil("a jump", 2000, () -> Phone.num("playerY") < 161);
        Phone.canvas.keyReleased(Phone.UP);
        Phone.awaitPlay();
        int scroll = Phone.num("scrollX");
        Phone.press(51);
        Phone.awaitPlay();
        assertTrue("a jump to the right carries the hero on", Phone.num("scrollX") > scroll);

        // The 8 key (56) crouches (actionState 4); Fire from there gives actionState 3 with
        // poseDirection 3.
        Phone.canvas.keyPressed(56);
        Phone.waitUntil("a crouch", 2000, () -> Phone.num("actionState") == 4);
        Phone.canvas.keyReleased(56);
        Phone.canvas.keyPressed(Phone.FIRE);
        Phone.waitUntil("aiming up", 2000, () -> Phone.num("actionState") == 3 && Phone.num("poseDirection") == 3);
        Phone.canvas.keyReleased(Phone.FIRE);
        Phone.awaitPlay();

        assertEquals(10, Phone.num("ammo"));
        // The 0 key (48) throws a grenade, a hero bullet of type 9, and takes one from the
        // ammunition.
        Phone.hold(48, 500);
        assertEquals("one grenade a press, however long it is held", 9, Phone.num("ammo"));
        Phone.waitUntil("the grenade flies", 1000, () -> shots(0, 9) == 1);
    }

    @Test
    public void autoFireShootsTheWeaponsRounds() {
        Phone.awaitPlay();
        Phone.waitUntil("a shot of weapon 0", 2000, () -> shots(0, 0) > 0);
        // Arms the spread weapon, to spare earning its 180 gold for the shop.
        Phone.set("weaponType", (byte) 3);
        // Weapon 3 fires rounds of types 3 to 7, where weapon 0 fires type 0.
        Phone.waitUntil("the spread weapon's five rounds", 2000,
                () -> shots(0, 3) > 0 && shots(0, 4) > 0 && shots(0, 5) > 0 && shots(0, 6) > 0 && shots(0, 7) > 0);
    }
}
