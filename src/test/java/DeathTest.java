import static org.junit.Assert.*;

import org.junit.Test;

/** J14: the hero respawns while a spare life is left; the third death ends the game. */
public class DeathTest {
    @Test
    public void spareLivesRespawnAndTheThirdDeathEndsTheGame() {
        Phone.bootToMenu();
        Phone.playStage0();
        Phone.walkRight("the gun", 40000, () -> Phone.find("enemies", 4) != null);
        Phone.press(48);
        int scroll = Phone.num("scrollX");
        // Leaves the hero one point of health, to spare the wait for the gun's fire to wear it down.
        Phone.set("health", (short) 1);
        Phone.waitUntil("the gun kills the hero", 10000, () -> Phone.num("lives") == 1);
        assertEquals(20, Phone.num("playerX"));
        assertEquals(100, Phone.num("health"));
        assertEquals(10, Phone.num("ammo"));
        assertEquals("the map stays where it was", scroll, Phone.num("scrollX"));
        Phone.awaitPlay();

        Phone.set("health", (short) 0);
        Phone.waitUntil("the second death", 2000, () -> Phone.num("lives") == 0);
        assertEquals(2, Phone.num("screenState"));
        Phone.set("health", (short) 0);
        Phone.awaitScreen(4);
        Phone.waitUntil("the game-over picture", 2000, () -> Phone.get("overImage") != null);
        Phone.awaitScreen(1);
        assertEquals(0, Phone.num("gold"));
        assertEquals(100, Phone.num("health"));
    }
}
