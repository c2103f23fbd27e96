/*
 * A plain data holder of numeric fields with no methods or initializers, so every field reads zero
 * until other code sets it.
 */
package Heroes2;

final class UnitStats {
   short attack;
   short defense;
   byte tier;
   short speed;
   int experience;
   short maxMana;
   byte faction;
   byte spellPoints;
   short maxHealth,
         minDamage,
         maxDamage,
         shotRange,
         initiative,
         moraleBase,
         goldCost,
         hitChance;
   byte baseHealth;
   short dodgeChance;
   /**
    * Byte fields such as these hold only −128 to 127, and short fields −32768 to 32767; a larger
    * value cast into them wraps around.
    */
   byte moveRange,
         visionRange,
         sightRadius,
         attackRange,
         reviveTime,
         armorClass;
   short maxLevel,
         castChance,
         lifeTime;
   byte tierFlags,
         skillLevel,
         wisdom;
   short summonCount,
         spellMask;
   int abilityFlags;
   byte alignment;
   byte resistance;
   short manaCost,
         knowledge;
   short bonusAttack,
         bonusDefense,
         cost,
         bonusMana;
   int flags;
   short bonusLuck,
         upgradeCost;
   int bonusSpeed;
}
