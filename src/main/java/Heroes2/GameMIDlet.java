package Heroes2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Shows the game's canvas and runs its loop in a thread of its own. */
public final class GameMIDlet extends MIDlet
{
    GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.running = true;
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.running = false;
    }
}
