/*
 * Builds one animation sequence by hand, then drives a slot owned by sprite 5 through reflective
 * calls. It checks the first frame, the footprint swap for the direction, the frames a looping
 * slot gives over four updates, a non-looping slot that stops on its last frame, and a zero delay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Animation slots under the walking player: frames, footprint, looping and stopping. */
public class AnimSlotTest {

    /**
     * Index 5 matches the owner passed to allocSlot, so this reads the frame written for that
     * sprite.
     */
    static int frame() throws Exception {
        return ((byte[]) Phone.get("spriteSegment"))[5];
    }

    @Test
    public void aLoopingSlotWrapsAndAStoppingOneEndsOnItsLastFrame() throws Exception {
        Phone.call("initSprites");
        Phone.call("allocateSlots", 4);
        // one sequence: footprint 24 x 16, direction bit 2, frames 7 8 9
        Phone.set("animData", MapRulesTest.bytes(24, 16, 0x04, 0, 5, 3, 7, 8, 9));
        int slot = (Integer) Phone.call("allocSlot", 5);
        // The third argument is the direction (2, the bit set in the sequence), the fourth the
        // delay that a later call sets to 0, and the last whether the slot loops.
        Phone.call("initSlot", slot, 0, 2, 1, true);
        assertEquals(7, frame());
        assertEquals("direction 2 swaps the footprint", 16, ((short[]) Phone.get("spriteWidth"))[5]);
        int[] looped = new int[4];
        for (int i = 0; i < 4; i++) {
            Phone.call("updateSlot", slot);
            looped[i] = frame();
        }
        // Starting on frame 7 with frames 7, 8, 9, four updates give 8, 9, then wrap to 7 and 8.
        org.junit.Assert.assertArrayEquals(new int[] {8, 9, 7, 8}, looped);

        // Re-initialising restarts on frame 7 without looping: two updates reach 9 while still
        // running, and a third keeps 9 and stops the slot.
        Phone.call("initSlot", slot, 0, 2, 1, false);
        Phone.call("updateSlot", slot);
        Phone.call("updateSlot", slot);
        assertTrue((Boolean) Phone.call("isSlotRunning", slot));
        Phone.call("updateSlot", slot);
        assertEquals(9, frame());
        assertFalse((Boolean) Phone.call("isSlotRunning", slot));
        assertEquals("still owned", 5, Phone.call("getSlotOwner", slot));

        Phone.call("initSlot", slot, 0, 2, 0, true);
        Phone.call("updateSlot", slot);
        assertEquals("delay 0 holds the frame", 7, frame());
    }
}
