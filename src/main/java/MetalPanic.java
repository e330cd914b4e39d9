import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. It shows the one GameCanvas, which runs the whole game.
 */
public final class MetalPanic extends MIDlet {
    /**
     * The running MIDlet; GameCanvas reads the stage maps through its class and ends the game
     * through it.
     */
    public static MetalPanic instance;
    private GameCanvas canvas;

    public MetalPanic() {
        MetalPanic.instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /**
     * The canvas pauses itself in hideNotify when the host hides it.
     */
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
