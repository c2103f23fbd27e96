package Heroes2;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sony20.Display2;

/**
 * Loads images by id from /img/&lt;id&gt;.png and sprites from /spr/&lt;id&gt;.png, a strip of
 * square frames, keeps them once loaded and draws them on the display. A missing image is null
 * and draws nothing.
 */
final class ImageBank
{
    private final Display2 screen;
    private final Hashtable images = new Hashtable();
    private final Hashtable sprites = new Hashtable();

    ImageBank(Display2 display)
    {
        screen = display;
    }

    final Image getImage(int id)
    {
        Integer key = new Integer(id);
        Object image = images.get(key);
        if (image == null)
        {
            image = load("/img/" + id + ".png");
            images.put(key, image);
        }
        return image instanceof Image ? (Image)image : null;
    }

    private static Object load(String name)
    {
        try
        {
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            // Kept in the cache as a marker, so a missing file is looked for once.
            return name;
        }
    }

    private SpriteData getSprite(int id)
    {
        Integer key = new Integer(id);
        SpriteData sprite = (SpriteData)sprites.get(key);
        if (sprite == null)
        {
            sprite = new SpriteData();
            Object image = load("/spr/" + id + ".png");
            if (image instanceof Image)
            {
                sprite.image = (Image)image;
                sprite.stride = sprite.image.getHeight();
            }
            sprites.put(key, sprite);
        }
        return sprite;
    }

    /** Draws frame <code>frame</code> of sprite <code>id</code> with its top left at (x, y). */
    final void drawSprite(int id, int frame, int x, int y, int transform)
    {
        SpriteData sprite = getSprite(id);
        if (sprite.image != null)
        {
            screen.graphics.drawRegion(sprite.image, frame * sprite.stride, 0, sprite.stride, sprite.stride, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawRegion(int id, int sourceX, int sourceY, int width, int height, int x, int y, int anchor, int transform)
    {
        Image image = getImage(id);
        if (image != null)
        {
            screen.graphics.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, anchor);
        }
    }

    /** Draws cell <code>frame</code> of the image's grid of width x height cells. */
    final void drawFrame(int id, int frame, int width, int height, int x, int y, int anchor, int transform)
    {
        Image image = getImage(id);
        if (image != null)
        {
            int columns = image.getWidth() / width;
            screen.graphics.drawRegion(image, frame % columns * width, frame / columns * height, width, height, transform, x, y, anchor);
        }
    }
}
