/*
 * A plain data holder with no methods: one image, an origin, a frame count, and several
 * short-array tables that stay null until other code fills them.
 */
package Heroes2;

import javax.microedition.lcdui.Image;

final class SpriteData {
   Image image;
   int originX;
   int originY;
   int frameCount;
   short[][] frameYs;
   short[][] frameXs;
   short[][] frameSizes;
   short[] order;
   int stride;
   int frameLeft;
   int frameTop;
}
