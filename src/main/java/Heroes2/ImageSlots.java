/*
 * Holds three parallel slots, each an image with an x, a y, a width and an offset, plus a byte
 * itemCount.
 */
package Heroes2;

import javax.microedition.lcdui.Image;

final class ImageSlots {
    ImageSlots() {
        ys = new int[3];
        xs = new int[3];
        widths = new int[3];
        images = new Image[3];
        offsets = new int[3];
    }

    int[] ys;
    int[] xs;
    int[] widths;
    Image[] images;
    byte itemCount;
    int[] offsets;
}
