/*
 * Mutable drawing state for one animated sprite; MessageBox sets actId and animationId, runs it
 * through ActScript, and draws it from its clip, size, offset and flag fields.
 */
package Heroes2;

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
  byte holdCalls;
  byte holdLeft;
  byte scaleX;
  byte scaleY;
  short offsetX;
  short offsetY;
  byte alpha;
  byte alphaByte;
  byte priority;
  int scriptOffset;
  int transform;
  int actId;
  int animationId;
  int animationStart;
  SpriteFrame nextFrame;
  int lastAnimationId;
  int lastActId;
}
