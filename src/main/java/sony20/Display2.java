package sony20;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on the Graphics of the paint in progress; the canvas sets <code>graphics</code> before it
 * paints.
 */
public final class Display2
{
    public static int screenWidth;
    public static int screenHeight;
    /** The screen position of the map view's origin. */
    public static int offsetX;
    public static int offsetY;

    public Graphics graphics;
    public int fontHeight;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Display2(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        fontHeight = font.getHeight();
    }

    /** A null image draws nothing: a pack may have no image for an id. */
    public void drawImage(Image image, int x, int y)
    {
        if (image != null)
        {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws tile n of a grid of width x height cells laid out left to right, top to bottom. */
    public void drawTile(Image image, int tile, int width, int height, int x, int y, int transform)
    {
        int columns = image.getWidth() / width;
        graphics.drawRegion(image, tile % columns * width, tile / columns * height, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawClip(Image image, int sourceX, int sourceY, int width, int height, int x, int y)
    {
        graphics.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Image image, int frame, int width, int height, int x, int y)
    {
        drawTile(image, frame, width, height, x, y, 0);
    }

    public void fillRect(int x, int y, int width, int height, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /** Fills the box between the corners (x1, y1) and (x2, y2). */
    public void fillBox(int x1, int y1, int x2, int y2, int color)
    {
        fillRect(x1, y1, x2 - x1, y2 - y1, color);
    }

    public void drawLine(int x1, int y1, int x2, int y2, int color)
    {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void beginText()
    {
        graphics.setFont(font);
    }

    /** A non-zero state draws the shadow colour one pixel down and right, under the character. */
    public void drawChar(char c, int x, int y, int color, int shadow, int state)
    {
        if (state != 0)
        {
            graphics.setColor(shadow);
            graphics.drawChar(c, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(color);
        graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int charWidth(char c)
    {
        return font.charWidth(c);
    }
}
