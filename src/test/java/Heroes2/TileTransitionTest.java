/*
 * Drives TileTransition against the shared canvas's display and the canvas's images, drawing into
 * a fresh 240 x 290 image. ticksUntilDone repeats the canvas's own order, calling update and then
 * draw until update reports done. The tests check two things for each mode: that it finishes in a
 * bounded number of ticks and lands in its expected end mode. They also check that mode 4 ends
 * with every sampled pixel black.
 */
package Heroes2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileTransitionTest
{
    private final GameCanvas canvas = Phone.canvas();

    /** Runs the transition as the canvas does, update then draw, and returns the ticks until done. */
    private int ticksUntilDone(TileTransition transition)
    {
        // The shared display's graphics are redirected to a throwaway image, so drawing never
        // touches the canvas's real screen.
        canvas.display.graphics = Image.createImage(240, 290).getGraphics();
        // After 300 ticks without finishing, -1 is returned, which fails the range check in the
        // caller.
        for (int tick = 1; tick <= 300; tick++)
        {
            // A tick that reports done skips its draw, as the canvas does.
            if (transition.update())
                return tick;
            transition.draw();
        }
        return -1;
    }

    @Test
    public void everyKindReportsDone()
    {
        int[] modes = { 1, 2, 3, 4, 5, 6, 7, 8, 12, 13 };
        // These are paired by index with modes: 1 ends in 10 and 2 ends in 11, while 5 to 8 stay
        // as they are.
        int[] endModes = { 10, 11, 10, 11, 5, 6, 7, 8, 10, 11 };
        for (int i = 0; i < modes.length; i++)
        {
            TileTransition transition = new TileTransition();
            transition.bind(canvas.display, GameCanvas.images);
            transition.setMode(modes[i]);
            int ticks = ticksUntilDone(transition);
            // More than one tick proves the transition does not finish on its first update.
            assertTrue("mode " + modes[i], ticks > 1 && ticks < 100);
            assertEquals("mode " + modes[i], endModes[i], transition.mode);
        }
    }

    @Test
    public void closingSquaresLeaveTheScreenBlack()
    {
        TileTransition transition = new TileTransition();
        transition.bind(canvas.display, GameCanvas.images);
        transition.setMode(4);
        ticksUntilDone(transition);
        Image image = Image.createImage(240, 290);
        canvas.display.graphics = image.getGraphics();
        // The screen is filled white first, so any pixel the final draw leaves uncovered stays
        // white and fails.
        canvas.display.fillRect(0, 0, 240, 290, 0xffffff);
        transition.draw();
        int[] pixels = new int[240 * 290];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 290);
        // Stepping by 97 through 69,600 pixels samples 718 of them, and the mask drops alpha
        // before comparing with black.
        for (int i = 0; i < pixels.length; i += 97)
            assertEquals(0, pixels[i] & 0xffffff);
    }
}
