/*
 * Sorts two parallel int arrays by the first one, keeping each value beside its key, using a
 * recursive quicksort over an inclusive range.
 */
package Heroes2;

final class PairSorter {
// Quicksorts keys between low and high inclusive, moving values along with them.
static void sort(int keys[], int values[], int low, int high) {
    if (low < high) {
        // Two elements only need one compare and swap.
        if (high - low == 1) {
            if (keys[low] > keys[high]) {
                int swap = keys[low];
                keys[low] = keys[high];
                keys[high] = swap;
                swap = values[low];
                values[low] = values[high];
                values[high] = swap;
            }
            return;
        }
        int left = low;
        int right = high;
        int pivot = keys[(low + high) / 2];
        // The middle key is moved to low as the pivot, so the scans start at low + 1.
        keys[(low + high) / 2] = keys[low];
        keys[low] = pivot;
        int pivotValue = values[(low + high) / 2];
        values[(low + high) / 2] = values[low];
        values[low] = pivotValue;
        do {
            for (left++; left <= right && keys[left] <= pivot; left++)
                ;
            // This scan needs no bound, because keys[low] holds the pivot and stops it.
            for (; keys[right] > pivot; right--)
                ;
            if (left < right) {
                int swap = keys[left];
                keys[left] = keys[right];
                keys[right] = swap;
                swap = values[left];
                values[left] = values[right];
                values[right] = swap;
            }
        } while (left < right);
        // right ends on the last key not above the pivot, and that key trades places with the
        // pivot: for keys 3, 1, 2 the pivot 1 stays at index 0, and the halves are empty and (2,
        // 3).
        keys[low] = keys[right];
        keys[right] = pivot;
        values[low] = values[right];
        values[right] = pivotValue;
        sort(keys, values, low, right - 1);
        sort(keys, values, right + 1, high);
    }
}
}
