import static org.junit.Assert.*;

import org.junit.Test;

/** J10 and J12: the ladder in stage 0 leads up to a platform with a weapon, and back down. */
public class LadderTest {
    private static void climbUp() {
        Phone.canvas.keyPressed(Phone.UP);
        Phone.waitUntil("the ladder's top", 3000, () -> Phone.num("playerY") <= 97);
        Phone.canvas.keyReleased(Phone.UP);
        Phone.awaitPlay();
        assertEquals("on the platform in row 8", 97, Phone.num("playerY"));
    }

    @Test
    public void ladderLeadsUpToThePlatformAndDown() {
        Phone.bootToMenu();
        Phone.playStage0();
        // The ladder's cells are in column 38 and draw one column on, from x 16 past the cell.
        Phone.walkRight("the ladder", 40000, () -> {
            short[] ladder = Phone.find("pickups", 16);
            return ladder != null && ladder[2] + 16 < Phone.num("playerX") + 5;
        });
        climbUp();
        Phone.hold(Phone.DOWN, 400);
        assertEquals(7, Phone.num("actionState"));
        assertTrue("climbing down", Phone.num("playerY") > 97);
        climbUp();
        Phone.walkRight("the weapon on the platform", 5000, () -> Phone.num("weaponType") == 1);
        assertEquals(97, Phone.num("playerY"));
    }
}
