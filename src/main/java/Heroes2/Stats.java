/*
 * Ten signed short bonuses, one per stat; reset() sets each of them to zero, the same values a new
 * instance starts with.
 */
package Heroes2;

final class Stats
{

    Stats()
    {
    }

    final void reset()
    {
        speedBonus = 0;
        luckBonus = 0;
        rangeBonus = 0;
        shieldBonus = 0;
        healthBonus = 0;
        tacticBonus = 0;
        magicBonus = 0;
        attackBonus = 0;
        defenseBonus = 0;
        moraleBonus = 0;
    }

    short attackBonus;
    short defenseBonus;
    short speedBonus;
    short moraleBonus;
    short luckBonus;
    short magicBonus;
    short rangeBonus;
    short shieldBonus;
    short healthBonus;
    short tacticBonus;
}
