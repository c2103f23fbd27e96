/*
 * Builds one MicroEmulator device with no user interface, starts the game's MIDlet on it and hands
 * its GameCanvas to every test class that asks. The canvas is created lazily and cached in a
 * static field, so all tests in the JVM share one canvas and whatever state earlier tests left in
 * it. run and paint both go through canvas(), so either can be the first call. They drive the game
 * by calling tick and paint directly and read the result back as pixels of a 240 x 290 image.
 */
package Heroes2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up the game's MicroEmulator device as org.microemu.app.Headless does, and starts the game's MIDlet on it. */
final class Phone
{
    /**
     * Shared by every caller in the JVM; it is set only inside the synchronized canvas(), so two
     * threads cannot both start a MIDlet.
     */
    private static GameCanvas canvas;

    static synchronized GameCanvas canvas()
    {
        // Only the first call builds the device and MIDlet, and later calls return the cached
        // canvas untouched.
        if (canvas == null)
        {
            EmulatorContext context = new EmulatorContext()
            {
                final DisplayComponent displayComponent = new NoUiDisplayComponent();
                final InputMethod inputMethod = new J2SEInputMethod();
                // The display is handed the context itself, so it reaches the other three device
                // objects through these getters.
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                // A name without a leading slash resolves relative to Phone's package, and one
                // with a leading slash resolves from the class path root.
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                // Any platform request is refused.
                public boolean platformRequest(String url) { return false; }
            };
            // The device is described by device/phone240x320.xml, and the argument list carries
            // the two options "--rms" and "memory".
            new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                    new DeviceEntry("Phone 240 x 320", null, "device/phone240x320.xml", true, false), J2SEDevice.class);
            // The MIDlet starts as the phone starts it; the tests then tick its canvas themselves.
            GameMIDlet midlet = new GameMIDlet();
            MIDletBridge.setCurrentMIDlet(midlet);
            midlet.startApp();
            canvas = midlet.canvas;
            // This is cleared right after startApp and before the canvas is returned, so callers
            // never see it set.
            canvas.running = false;
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                // canvas() declares no checked exceptions, so an interrupt during the wait is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        return canvas;
    }

    /** Runs ticks of the canvas, each painted as the phone paints it, and returns the last frame's pixels. */
    static int[] run(int ticks)
    {
        int[] pixels = null;
        // With zero ticks the loop never runs and null is returned.
        for (int tick = 0; tick < ticks; tick++)
        {
            // Every tick is followed by a paint, so each frame is drawn as the phone would draw
            // it, but only the last frame's pixels are kept.
            canvas().tick();
            pixels = paint();
        }
        return pixels;
    }

    /** Paints the canvas once into an image and returns its pixels. */
    static int[] paint()
    {
        Image image = Image.createImage(240, 290);
        Graphics g = image.getGraphics();
        canvas().paint(g);
        int[] pixels = new int[240 * 290];
        // The scan length of 240 stores the pixels row by row, so pixel (x, y) is at index y * 240
        // + x.
        image.getRGB(pixels, 0, 240, 0, 0, 240, 290);
        return pixels;
    }
}
