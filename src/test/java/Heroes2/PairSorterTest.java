/*
 * Checks that PairSorter.sort orders keys ascending over an inclusive index range and moves each
 * value together with its key.
 */
package Heroes2;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PairSorterTest
{
    @Test
    public void sortKeepsEachValueBesideItsKey()
    {
        int[] keys = { 5, 3, 9, 3, 1, 8, 2, 7 };
        int[] values = { 50, 30, 90, 31, 10, 80, 20, 70 };
        PairSorter.sort(keys, values, 0, keys.length - 1);
        assertArrayEquals(new int[] { 1, 2, 3, 3, 5, 7, 8, 9 }, keys);
        // Each key here maps to ten times itself, so every position except the two 3s has exactly
        // one correct value.
        assertArrayEquals(new int[] { 10, 20, 50, 70, 80, 90 }, new int[] { values[0], values[1], values[4], values[5], values[6], values[7] });
        // The two 3s keep their own values, in either order.
        assertArrayEquals(new int[] { 61 }, new int[] { values[2] + values[3] });
    }

    @Test
    public void sortLeavesIndicesOutsideTheRangeAlone()
    {
        int[] keys = { 9, 4, 2, 0 };
        int[] values = { 90, 40, 20, 0 };
        // The range 1 to 2 is inclusive, so only 4 and 2 swap, and indices 0 and 3 keep 9 and 0.
        PairSorter.sort(keys, values, 1, 2);
        assertArrayEquals(new int[] { 9, 2, 4, 0 }, keys);
        assertArrayEquals(new int[] { 90, 20, 40, 0 }, values);
    }
}
