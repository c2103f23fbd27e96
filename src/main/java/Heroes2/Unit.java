/*
 * Plain record of a unit's screen position, movement target, speed, sprite frame and health, with
 * no methods.
 */
package Heroes2;

final class Unit
{
  int spriteMode;
  int posY;
  int targetX;
  int targetY;
  int speed;
  SpriteFrame frame;
  EntityState health;
  int animation;
  int screenX;
  int waitTime;
  int screenY;
  int moveSteps;
  byte direction;
  short spriteWidth;
  short spriteHeight;
  short spriteFrame;
  int flags;
  int maxHealth;
}
