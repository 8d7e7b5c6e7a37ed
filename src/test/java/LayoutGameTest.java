/*
 * Plays the layout mini-game through one MIDlet run, with the methods sharing state and running in
 * name order. It starts from a chest with pieces 0 to 7 loose, drops a piece off its slot and then
 * on it, and finally places the rest and sees the room return. pieceXY and pieceTargetXY hold an
 * x, y pair for each piece, and pieceDone holds one flag per piece. carry picks up and drops
 * through the cursor, just as the keys would.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The layout game (script opcode 18, mode 1: nine pieces, piece 8 fixed) and its rules, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LayoutGameTest {

    static int[] pieces() throws Exception {
        return (int[]) Phone.get("pieceXY");
    }

    static int[] targets() throws Exception {
        return (int[]) Phone.get("pieceTargetXY");
    }

    /** Carries piece i by its centre to (x, y) and drops it there. */
    static void carry(int i, int x, int y) throws Exception {
        // The offset 15, 18 reaches the piece's centre from its stored point. Adding the same
        // offset to the drop point leaves the stored point at (x, y).
        MiniGames.moveCursor(pieces()[i * 2] + 15, pieces()[i * 2 + 1] + 18);
        Phone.press(Canvas.FIRE);
        // The first FIRE must have grabbed piece i. A failure here means the cursor missed the
        // piece.
        assertEquals(i, MiniGames.getInt("dragIndex"));
        MiniGames.moveCursor(x + 15, y + 18);
        Phone.press(Canvas.FIRE);
    }

    static byte[] done() throws Exception {
        return (byte[]) Phone.get("pieceDone");
    }

    @Test
    public void step1OpcodeEighteenStartsWithThePiecesOutOfPlace() throws Exception {
        MiniGames.startFromChest(3);
        Game.await(() -> MiniGames.getInt("layoutStage") == 1);
        assertTrue((Boolean) Phone.get("layoutActive"));
        assertEquals(Phone.get("layoutIntroSlideId"), Phone.get("shownText"));
        // Pieces 0 to 7 each start off their target pair. Piece 8 is the fixed one and is left
        // out.
        for (int i = 0; i < 8; i++) {
            assertNotEquals(Arrays.copyOfRange(targets(), i * 2, i * 2 + 2), Arrays.copyOfRange(pieces(), i * 2, i * 2 + 2));
        }
        assertArrayEquals("only piece 8 starts placed", new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1}, done());
        assertFalse((Boolean) Phone.call("allPlaced"));
    }

    @Test
    public void step2APieceDroppedOffItsSlotStaysLooseAndOneDroppedOnItStaysPlaced() throws Exception {
        MiniGames.closeText();
        // Dropped 12 to the right of its target, the piece is let go (dragIndex -1) but not marked
        // done.
        carry(0, targets()[0] + 12, targets()[1]);
        assertEquals(-1, MiniGames.getInt("dragIndex"));
        assertEquals(0, done()[0]);
        // Dropped 4 right of and 4 above its target, the piece snaps exactly onto the target pair
        // and is marked done.
        carry(0, targets()[0] + 4, targets()[1] - 4);
        assertEquals(1, done()[0]);
        assertEquals(targets()[0], pieces()[0]);
        assertEquals(targets()[1], pieces()[1]);
        // The cursor still sits on piece 0, so this FIRE would pick it up if placed pieces could
        // be taken.
        Phone.press(Canvas.FIRE);
        assertEquals("a placed piece cannot be picked up again", -1, MiniGames.getInt("dragIndex"));
    }

    @Test
    public void step3AllPiecesPlacedShowTheDoneSlideAndTheRoomComesBack() throws Exception {
        for (int i = 1; i < 8; i++) {
            // Each remaining loose piece is dropped exactly on its target. With piece 8 placed
            // from the start, this completes all nine.
            carry(i, targets()[i * 2], targets()[i * 2 + 1]);
        }
        Game.await(() -> MiniGames.getInt("layoutStage") == 2);
        assertEquals(Phone.get("layoutDoneSlideId"), Phone.get("shownText"));
        MiniGames.closeText();
        Game.await(() -> !(Boolean) Phone.call("isRunning"));
        assertFalse((Boolean) Phone.get("layoutActive"));
        assertEquals("the swing is open again", 0, MiniGames.getInt("swingAngle"));
        assertNotNull("the room's view is made again", Phone.get("cachedImage"));
    }
}
