package Heroes2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map 1 as the canvas loads it, with the hero, unit and marker the start puts on it. */
public class GameMapTest
{
    private final GameCanvas canvas = Phone.canvas();

    private static int rgb(int[] pixels, int x, int y)
    {
        return pixels[y * 240 + x] & 0xffffff;
    }

    @Test
    public void loadMapReadsSizeLayersAndStacks()
    {
        assertEquals(1, GameMap.mapId);
        assertEquals(16, GameMap.mapWidth);
        assertEquals(16, GameMap.mapHeight);
        assertEquals(32, GameMap.tileWidth);
        assertEquals(16, GameMap.tileHeight);
        assertEquals(1, GameMap.tilePakId);
        // A plain tile, a stack of two, and a tile under a tree, whose object is not counted.
        assertEquals(1, GameMap.getFrameCount(0, 1));
        assertEquals(2, GameMap.getFrameCount(3, 3));
        assertEquals(1, GameMap.getFrameCount(0, 0));
        assertEquals(16, GameMap.getTileHeight(3, 3));
        assertEquals(8, GameMap.getTileHeight(0, 1));
        assertEquals(1, GameMap.getLayer1(7, 8));
        assertEquals(8, GameMap.getLayer2(8, 10));
        assertEquals(0, GameMap.getLayer1(-1, 8));
    }

    @Test
    public void mapThatFailsToLoadIsNotDrawn()
    {
        GameMap.loadMap(99);
        try
        {
            Phone.paint();
        }
        finally
        {
            // Map 1 back as the canvas sets it up.
            GameMap.loadMap(1);
            GameMap.setLayer1(7, 8, 1);
            GameMap.setLayer3(9, 7, 1);
            GameMap.setLayer2(8, 10, 8);
        }
    }

    @Test
    public void drawMapDrawsTilesTheHeroAndTheMarker()
    {
        // The opening transition has uncovered the map by then.
        int[] pixels = Phone.run(40);
        assertEquals(10, canvas.transition.mode);
        EntityState hero = canvas.heroes[0];
        // The hero (image 50) hangs left of its right-edge anchor, 12 px right of its cell's centre.
        int heroX = hero.screenX + hero.shape.offsetX - 12;
        int heroY = hero.screenY + hero.shape.offsetY + 16;
        assertEquals(0xdc1e1e, rgb(pixels, heroX, heroY));
        assertEquals(0xff8000, rgb(pixels, GameCanvas.markerX, GameCanvas.markerY));
        // The unit (image 52) stands on its cell.
        Unit unit = canvas.units[0];
        assertEquals(0x1e1edc, rgb(pixels, unit.screenX, unit.screenY - 8));
        int tiles = 0;
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xffffff) == 0x288c28 || (pixels[i] & 0xffffff) == 0x3caa3c)
                tiles++;
        assertTrue(tiles > 10000);
    }
}
