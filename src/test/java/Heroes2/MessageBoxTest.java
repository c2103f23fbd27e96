package Heroes2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import sony20.ByteReader;

/** The message box as the canvas runs it: update each tick, draw each paint. */
public class MessageBoxTest
{
    private final GameCanvas canvas = Phone.canvas();
    private final MessageBox box = canvas.messageBox;

    private void press(int keyCode) throws Exception
    {
        Method pressed = ByteReader.class.getDeclaredMethod("keyPressed", int.class);
        Method released = ByteReader.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        Phone.run(1);
        released.invoke(canvas, keyCode);
    }

    /** Ticks until the flag is set, at most limit ticks; returns the ticks taken. */
    private int runUntil(int flag, int limit)
    {
        int ticks = 0;
        while ((box.flags & flag) == 0 && ticks < limit)
        {
            Phone.run(1);
            ticks++;
        }
        return ticks;
    }

    @Test
    public void startMessageTypesOutBreaksAtPageAndClosesOnKey5() throws Exception
    {
        box.openMessage(1, 0, 210, 0, 0, 0, 216, 72, 0L, 0x0a);
        String text = box.text;
        assertTrue(text.startsWith("%I31Welcome"));
        // The portrait slides out, swaps to 31 and back before the text goes on.
        Phone.run(12);
        assertEquals(31, box.portrait.animationId);
        assertEquals(41, box.portrait.imageId);
        int typed = box.lineStart;
        Phone.run(9);
        assertTrue(box.lineStart > typed && box.lineStart < text.indexOf("%P"));
        // A key held shows the rest of the page at once; the page ends after %P.
        press(53);
        runUntil(0x4000000, 5);
        assertTrue((box.flags & 0x4000000) != 0);
        assertEquals(text.indexOf("%P") + 2, box.lineStart);
        assertEquals(0, box.iconIndex);
        // Key 5 turns the page; the next page types out from after %P.
        press(53);
        Phone.run(1);
        assertEquals(text.indexOf("%P") + 2, box.charIndex);
        assertEquals(0, box.flags & 0x4000000);
        assertTrue(runUntil(0x10000000, 400) < 400);
        assertEquals(-1, box.iconIndex);
        assertFalse(box.isClosed());
        // At the end of the text, key 5 closes the box.
        press(53);
        Phone.run(1);
        assertTrue(box.isClosed());
    }

    @Test(timeout = 10000)
    public void unknownCodeAndColorNineAreReadPast()
    {
        box.openText("%C9A%XB", 10, 10, 0, 0, 0, 100, 40, 0L, 0);
        assertTrue(runUntil(0x10000000, 100) < 100);
        box.close();
    }

    @Test
    public void verticallyCenteredBoxKeepsItsYOrigin()
    {
        // 48 high, 20 below the centre of the 290-high screen: rows 141 to 188.
        box.openText("Hi", 0, 20, 0, 0, 0, 96, 48, 0L, 4);
        int[] pixels = Phone.run(1);
        box.close();
        assertEquals(0x282878, pixels[188 * 240 + 20] & 0xffffff);
    }

    @Test
    public void boxThatIgnoresKeysClosesByItsTimeout() throws Exception
    {
        box.openText("Hi", 10, 10, 0, 0, 0, 100, 40, 20L, 0x400);
        assertEquals(108, box.width);
        press(53);
        Phone.run(2);
        assertFalse(box.isClosed());
        Phone.run(20);
        assertTrue(box.isClosed());
    }
}
