package Heroes2;

/**
 * Plain field holder; fields start at zero or null until set.
 */
final class SpriteFrame
{
  short clipX;
  short clipY;
  short clipHeight;
  short imageId;
  short width;
  short height;
  short sourceWidth;
  short sourceHeight;
  short drawFlags;
  byte mirror;
  byte rotation;
  byte scaleX;
  byte scaleY;
  short offsetX;
  short offsetY;
  byte alpha;
  byte alphaByte;
  byte priority;
  int delay;
  int frameData;
  int bitmapX;
  int bitmapY;
  int duration;
  SpriteFrame nextFrame;
  int counter;
  int sequence;
}
