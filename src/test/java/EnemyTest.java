/*
 * Plays stage 0 once for the whole class, so the methods run in name order and each picks up where
 * the last left the hero. The first meets a soldier and the gun, the second a later soldier, and
 * the third quits and continues at stage 1 for its tank and helicopter. Enemies are found by code
 * in the canvas's enemies table. The test keeps a row and rereads it while the game changes it:
 * index 0 is the live flag, 2 the x and 4 the hit points.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J11: enemies spawn as their column scrolls into view, move, fire, hurt and die for a reward. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    @BeforeClass
    public static void start() {
        Phone.bootToMenu();
        Phone.playStage0();
    }

    @Test
    public void enemiesSpawnFightAndDieForTheirReward() {
        // Code 3 stands in column 18: it spawns once column 18 is among the 16 drawn, at its own x.
        Phone.walkRight("the first enemy", 20000, () -> Phone.find("enemies", 3) != null);
        short[] soldier = Phone.find("enemies", 3);
        // The leftmost drawn column is scrollX / 16 and 16 are drawn, so column 18 shows once
        // scrollX reaches 48: 48 / 16 + 16 = 19 > 18.
        assertTrue(Phone.num("scrollX") / 16 + 16 > 18);
        // The spawn x is the column's world x less the scroll, with 4 pixels of slack for frames
        // passed before the check; at scrollX 48 it is 288 - 48 = 240.
        assertEquals(18 * 16 - Phone.num("scrollX"), soldier[2], 4);
        // A soldier starts with 5 hit points.
        assertEquals(5, soldier[4]);
        int x = soldier[2];
        Phone.sleep(300);
        assertTrue("it walks toward the hero", soldier[2] < x);
        // The live flag drops to 0 when the soldier dies; no fire key is pressed.
        Phone.waitUntil("it dies", 5000, () -> soldier[0] == 0);
        // Counted from a fresh run, so the soldier alone is worth 5 points and 10 gold.
        assertEquals(5, Phone.num("score"));
        assertEquals(10, Phone.num("gold"));

        // The gun at column 34 fires bursts that hurt the hero, and dies for 15 points.
        Phone.walkRight("the gun", 30000, () -> Phone.find("enemies", 4) != null);
        short[] gun = Phone.find("enemies", 4);
        Phone.waitUntil("its fire hurts the hero", 8000, () -> Phone.num("health") < 100);
        Phone.waitUntil("it dies", 10000, () -> gun[0] == 0);
        // 5 from the soldier plus 15 from the gun.
        assertEquals(20, Phone.num("score"));
    }

    @Test
    public void soldierContactHurtsBothSidesOncePerHurtSpell() {
        // Starts past the gun, where the previous method left the hero.
        Phone.walkRight("the next soldier", 40000, () -> Phone.find("enemies", 3) != null);
        short[] soldier = Phone.find("enemies", 3);
        int health = Phone.num("health");
        int hitPoints = soldier[4];
        // Puts the hero on the soldier, to spare the walk into it.
        Phone.set("playerX", (int) soldier[2]);
        // A nonzero hurtTimer marks the start of the hero's blinking spell.
        Phone.waitUntil("contact", 2000, () -> Phone.num("hurtTimer") > 0);
        assertEquals(health - 2, Phone.num("health"));
        // Contact costs the hero 2 and the soldier at least 5, more if shots also hit it.
        assertTrue(soldier[4] <= hitPoints - 5);
        Phone.waitUntil("the blinking ends", 2000, () -> Phone.num("hurtTimer") == 0);
        assertEquals("no more contact damage while the hero blinks", health - 2, Phone.num("health"));
    }

    /**
     * True when any live bullet owned by an enemy (owner 1) has this type.
     */
    private static boolean enemyShot(int type) {
        for (short[] bullet : Phone.table("bullets")) {
            if (bullet[0] == 1 && bullet[1] == 1 && bullet[2] == type) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void vehiclesInStageOneCloseInAndShoot() throws Exception {
        // Continues a saved stage 1 game, to reach its vehicles without playing stage 0 to its
        // end.
        Phone.quitToMenu();
        Phone.continueAt(1);
        Phone.walkRight("the tank", 40000, () -> Phone.find("enemies", 7) != null);
        short[] tank = Phone.find("enemies", 7);
        int x = tank[2];
        int health = Phone.num("health");
        int score = Phone.num("score");
        Phone.awaitPlay();
        // The 8 key (56) crouches, so the tank's type 2 rounds must pass overhead; health is
        // compared only after the tank dies.
        Phone.press(56);
        assertEquals(4, Phone.num("actionState"));
        Phone.waitUntil("its rounds", 3000, () -> enemyShot(2));
        assertTrue("it closes in on the hero", tank[2] < x);
        Phone.waitUntil("it dies", 20000, () -> tank[0] == 0);
        assertEquals("its rounds pass over the crouching hero", health, Phone.num("health"));
        // The tank is worth 25 points.
        assertEquals(score + 25, Phone.num("score"));

        Phone.walkRight("the helicopter", 40000, () -> Phone.find("enemies", 8) != null);
        short[] helicopter = Phone.find("enemies", 8);
        Phone.awaitPlay();
        // Within 4 pixels of the hero's x counts as overhead; its bombs are enemy bullets of type
        // 8.
        Phone.waitUntil("it flies over the hero", 5000, () -> Math.abs(helicopter[2] - Phone.num("playerX")) < 4);
        Phone.waitUntil("its bombs", 3000, () -> enemyShot(8));
    }
}
