/**
 * Settings the game starts with. GameCanvas copies soundEnabled into its sound switch when the
 * intro begins.
 */
public final class Settings {
    public static boolean soundEnabled = true;
}
