/*
 * Each test drives ActScript through the renderer that the shared phone canvas built, then checks
 * the SpriteFrame fields each call leaves: image, cell size, offsets, frame index, animation id
 * and drawFlags. Act ids follow the canvas's layout of bank << 7 plus action. ActScript.actBanks
 * is static and shared, so the last test swaps bank 7 and restores it in finally.
 */
package Heroes2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs the acts of ACT5.bin through the canvas's renderer, as the game does each tick. */
public class ActScriptTest
{
    /**
     * The GameCanvas constructor is what sets GameCanvas.renderer, so the field is read only once
     * Phone.canvas() has returned a canvas; with no canvas, renderer stays null and every test
     * throws NullPointerException at its first call.
     */
    private final ActScript renderer = Phone.canvas() == null ? null : GameCanvas.renderer;

    @Test
    public void heroActHoldsLoopsAndJumpsToItsWalk()
    {
        SpriteFrame frame = new SpriteFrame();
        // 0x201 is 4 << 7 = 0x200 plus 1: action 1 of bank 4.
        frame.actId = GameCanvas.HERO_ACT;
        EntityState actor = new EntityState();
        // Animation 0: image 50, each frame held 2 more calls, frames 0 and 1, then a jump to 1.
        assertTrue(renderer.runAct(frame, actor));
        assertEquals(50, frame.imageId);
        assertEquals(24, frame.height);
        assertEquals(32, frame.clipHeight);
        assertEquals(12, frame.offsetX);
        // width holds the frame index, while height and clipHeight hold the 24 by 32 cell, which
        // is the order drawSprite passes them to drawFrame.
        assertEquals(0, frame.width);
        renderer.runAct(frame, actor);
        renderer.runAct(frame, actor);
        assertEquals(0, frame.width);
        renderer.runAct(frame, actor);
        // Frame 0 fills three calls, 1 plus the 2 held, so the fourth call shows frame 1.
        assertEquals(1, frame.width);
        renderer.runAct(frame, actor);
        renderer.runAct(frame, actor);
        renderer.runAct(frame, actor);
        // After frame 1's three calls, the end of the animation sets bit 0 of drawFlags and the
        // jump sets animationId to 1.
        assertEquals(1, frame.animationId);
        assertEquals(1, frame.drawFlags & 1);
        // Animation 1 starts over at frame 0, holds 4 more calls a frame and loops back.
        renderer.runAct(frame, actor);
        assertEquals(0, frame.width);
        assertEquals(0, frame.drawFlags);
        for (int call = 0; call < 5; call++)
            renderer.runAct(frame, actor);
        assertEquals(1, frame.width);
        for (int call = 0; call < 5; call++)
            renderer.runAct(frame, actor);
        for (int call = 0; call < 5; call++)
            renderer.runAct(frame, actor);
        assertEquals(0, frame.width);
        // Sixteen calls into animation 1, the frame is back at 0 and animationId is still 1, so
        // the loop stays inside animation 1.
        assertEquals(1, frame.animationId);
    }

    @Test
    public void portraitHoldsItsLastFrameAndMarksTheEnd()
    {
        SpriteFrame portrait = new SpriteFrame();
        // 592 is 0x200 plus 80: action 80 of bank 4.
        portrait.actId = 592;
        portrait.animationId = 31;
        renderer.runActNoActor(portrait);
        renderer.runActNoActor(portrait);
        assertEquals(41, portrait.imageId);
        assertEquals(1, portrait.drawFlags & 1);
        portrait.animationId = 30;
        renderer.runActNoActor(portrait);
        // animationId is read again on each call, so changing it to 30 shows that animation's
        // image on the very next call.
        assertEquals(40, portrait.imageId);
    }

    @Test
    public void effectBuildsAndRunsItsChildFrame()
    {
        SpriteFrame effect = new SpriteFrame();
        // 618 is action 106 and 615 is action 103 of bank 4.
        effect.actId = 618;
        effect.animationId = 8;
        renderer.runActWithDefault(effect);
        assertNotNull(effect.nextFrame);
        assertEquals(615, effect.nextFrame.actId);
        assertEquals(6, effect.nextFrame.animationId);
        assertEquals(61, effect.nextFrame.imageId);
        assertEquals(60, effect.imageId);
        SpriteFrame child = effect.nextFrame;
        renderer.runActWithDefault(effect);
        // The second call reuses the child it already built instead of making a new one.
        assertTrue(child == effect.nextFrame);
    }

    @Test
    public void actionZeroPlaysNothing()
    {
        SpriteFrame frame = new SpriteFrame();
        // 0x200 is action 0 of bank 4.
        frame.actId = 0x200;
        assertFalse(renderer.runActNoActor(frame));
        assertFalse(renderer.runActNoActor(null));
        // An animation whose offset in its action's table is 0 is empty too.
        byte[] bank = ActScript.actBanks[7];
        ActScript.actBanks[7] = new byte[] { 2, 0, 0, 0, 0, 0, 0, 0 };
        try
        {
            // 0x381 is 7 << 7 plus 1: action 1 of the swapped bank 7.
            frame.actId = 0x381;
            assertFalse(renderer.runActNoActor(frame));
        }
        finally
        {
            ActScript.actBanks[7] = bank;
        }
    }
}
