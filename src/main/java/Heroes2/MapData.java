/*
 * Holds a 99-by-4 int table, a four-byte buffer, several int counters and one EntityState
 * reference.
 */
package Heroes2;

final class MapData {

    MapData() {
        entries = new int[99][4];
        bytes = new byte[4];
    }

    int[][] entries;
    int count;
    int index;
    int total;
    int layer;
    int tileCount;
    EntityState tile;
    byte[] bytes;
}
