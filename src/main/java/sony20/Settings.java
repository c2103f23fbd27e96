package sony20;

/** The game's running settings; <code>ticks</code> counts the frames since the start. */
public final class Settings
{
    public static int ticks;
}
