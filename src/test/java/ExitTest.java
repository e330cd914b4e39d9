import org.junit.Test;

/** J7: the exit prompt goes back with the left soft key; its about screen quits with the right. */
public class ExitTest {
    @Test
    public void aboutScreenQuits() throws Exception {
        Phone.bootToMenu();
        Phone.press(Phone.UP);
        Phone.press(53);
        Phone.awaitScreen(-4);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitScreen(1);
        Phone.press(53);
        Phone.awaitScreen(-4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitScreen(-3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitDestroyed();
    }
}
