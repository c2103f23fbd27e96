/*
 * Each test checks GameData against the resources loaded by the shared canvas, or against small
 * tables swapped in for one case. The tests cover the unpack checksum, the misc and colour
 * sections, item properties with a level jump, drop rolls and shop lists. GameData's tables are
 * static and shared by every test that uses the canvas. Any test that replaces itemData, levelData
 * or shopData restores it in finally, so later tests see the real data.
 */
package Heroes2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import sony20.ByteReader;

public class GameDataTest
{
    /**
     * The canvas constructor has already run gameData.load, so the static tables hold the loaded
     * resources before any test starts.
     */
    private final GameCanvas canvas = Phone.canvas();

    /** Tag-prefixed records of item.dat, shops.dat or lv.dat: one offset at 0, the record at 2. */
    private static byte[] record(int... values)
    {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            data[i] = (byte)values[i];
        return data;
    }

    @Test
    public void loadUnpacksBothTablesWithGoodChecksums()
    {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is captured so the test can look for the checksum message. It is restored in
        // finally, because System.out is global.
        System.setOut(new PrintStream(console));
        GameData data = new GameData();
        try
        {
            data.load(canvas, canvas.messageBox);
        }
        finally
        {
            System.setOut(out);
        }
        assertFalse(console.toString().contains("checksum error!"));
        // Both packed tables unpack to 360 bytes each.
        assertEquals(360, data.verifiedY.length);
        assertEquals(360, data.verifiedData.length);
        // The first runs: four 0s then four 1s; one 16, twenty 15s, then eight 14s.
        assertEquals(0, data.verifiedY[3]);
        assertEquals(1, data.verifiedY[4]);
        assertEquals(15, data.verifiedData[20]);
        assertEquals(14, data.verifiedData[21]);
    }

    @Test
    public void unpackRefusesACorruptedTable()
    {
        // The table is cloned so the shared static copy stays intact for the other tests.
        byte[] corrupted = GameData.checkedTable.clone();
        // Byte 20 lies 8 bytes into the run pairs that start at 12, so it is a count byte. Raising
        // it changes the signed sum by 1, which makes the checksum fail. It also writes one byte
        // past 360, which is why the output array here has room for 400.
        corrupted[20]++;
        assertFalse(ByteReader.unpack(corrupted, new byte[400]));
        assertTrue(ByteReader.unpack(GameData.checkedTable, new byte[360]));
    }

    @Test
    public void loadReadsEverySectionOfMiscAndColor()
    {
        // The fields are static, so the checks below read what this second load leaves.
        canvas.gameData.load(canvas, canvas.messageBox);
        assertEquals(2, GameData.miscCount);
        assertArrayEquals(new short[] { 1, 2, 3, 4, 500, 600, 7, 8, 9, 10, 11 }, GameData.miscRecords[0]);
        assertEquals(28, GameData.values28[27]);
        // Each tag-60 field is its own short; column 0 picks the drop table row.
        assertArrayEquals(new short[] { 3, 10, 20, 30, 40 }, GameData.entries5[0]);
        assertArrayEquals(new short[] { 5, 1, 2, 3, 4 }, GameData.entries5[1]);
        assertArrayEquals(new int[] { 10, 20, 30, 40 }, GameData.dropTable[3]);
        assertEquals(10, GameData.dropTable[4][0]);
        assertEquals(50000, GameData.nineFields[0][1]);
        assertArrayEquals(new int[] { 2, 0 }, GameData.pairs65[1]);
        assertArrayEquals(new int[] { 7, 8 }, GameData.pairs40[0]);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, GameData.sevenFields[0]);
        assertEquals(0xf00000, GameData.colorTables[0][1][0]);
        assertEquals(0x101010, GameData.colorTables[0][1][1]);
        assertNull(GameData.colorTables[1]);
        assertEquals("Heroes2", GameData.label);
    }

    @Test
    public void applyItemPropsReadsEachTagAndTheLevelJump()
    {
        UnitStats stats = new UnitStats();
        assertTrue(canvas.gameData.applyItemProps(0, stats));
        assertEquals(3, stats.attack);
        assertEquals(2, stats.defense);
        assertEquals(40, stats.baseHealth);
        assertEquals(0, stats.lifeTime);

        // Item 1 jumps to its bonus once level + 1 reaches the threshold 3.
        assertTrue(canvas.gameData.applyItemProps(1, stats, 1));
        assertEquals(30, stats.maxHealth);
        assertEquals(0, stats.attack);
        assertTrue(canvas.gameData.applyItemProps(1, stats, 2));
        assertEquals(30, stats.maxHealth);
        assertEquals(5, stats.attack);

        assertTrue(canvas.gameData.applyItemProps(2, stats));
        assertEquals(10, stats.resistance);
        assertEquals(4, stats.manaCost);
        assertEquals(3, stats.knowledge);
        // The same stats object is reused, yet attack reads 0 again and lifeTime reads 2, so what
        // item 1 left does not carry into item 2's result.
        assertEquals(0, stats.attack);
        assertEquals(2, stats.lifeTime);
    }

    @Test
    public void applyItemPropsWrapsBaseHealthAndStopsAtAnUnknownTag()
    {
        byte[] items = GameData.itemData;
        try
        {
            // baseHealth 300 wraps to 44 in its byte; tag 99 is unknown.
            GameData.itemData = record(2, 0, 25, 0, 0x2c, 1, 99, 0, 27, 7, 0xff, 0x7f);
            UnitStats stats = new UnitStats();
            assertFalse(canvas.gameData.applyItemProps(0, stats));
            assertEquals(44, stats.baseHealth);
            // attack stays 0 because reading stops at the unknown tag, before the fields that
            // follow it.
            assertEquals(0, stats.attack);
        }
        finally
        {
            GameData.itemData = items;
        }
    }

    @Test
    public void rollDropsAlwaysPassesAChanceOf99()
    {
        // The ten results are written into the same array on each of the 200 rolls. Every slot
        // must fall from 100 to 109.
        int[] results = new int[10];
        for (int roll = 0; roll < 200; roll++)
        {
            assertTrue(canvas.gameData.rollDrops(1, results));
            for (int slot = 0; slot < 10; slot++)
                assertTrue(results[slot] >= 100 && results[slot] < 110);
        }
    }

    @Test
    public void rollDropsStopsAtAnUnknownTag()
    {
        byte[] levels = GameData.levelData;
        try
        {
            // Level 0's record starts with tag 11, which rollDrops does not handle, so the call
            // returns false.
            GameData.levelData = record(2, 0, 11, 0);
            assertFalse(canvas.gameData.rollDrops(0, new int[10]));
        }
        finally
        {
            GameData.levelData = levels;
        }
    }

    @Test
    public void loadShopItemsCopiesTheShopsItems()
    {
        int[][] items = new int[4][2];
        assertEquals(2, GameData.loadShopItems(0, items));
        assertArrayEquals(new int[] { 0, 1 }, items[0]);
        assertArrayEquals(new int[] { 1, 1 }, items[1]);
        // The count returned says how many rows are valid: shop 1 fills only row 0 and leaves the
        // rows from shop 0 after it.
        assertEquals(1, GameData.loadShopItems(1, items));
        assertArrayEquals(new int[] { 2, 1 }, items[0]);

        byte[] shops = GameData.shopData;
        try
        {
            // With this shop table swapped in, shop 0 yields no items.
            GameData.shopData = record(2, 0, 1, 0, 9, 0, 0, 0, 5, 0);
            assertEquals(0, GameData.loadShopItems(0, items));
        }
        finally
        {
            GameData.shopData = shops;
        }
    }
}
