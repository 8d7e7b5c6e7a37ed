/*
 * Plays the combo mini-game through one MIDlet run, with the test methods sharing state and
 * running in name order. It starts the game from a chest, scores a hit and a miss, sends a key
 * after the miss and a key that lands in the cooldown, then finishes the sequence and sees the
 * room return. The player's position is saved in the first step and compared in the last, so the
 * game must put the player back where it was.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The combo game (script opcode 16, keys up, right, down) and the rules it rests on, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComboGameTest {

    /**
     * Player position read before the game starts and checked after it ends.
     */
    static short playerX, playerY;

    /**
     * Trims inputHistory to historyLength, so only the recorded entries are compared.
     */
    static int[] history() throws Exception {
        return Arrays.copyOf((int[]) Phone.get("inputHistory"), MiniGames.getInt("historyLength"));
    }

    @Test
    public void step1OpcodeSixteenSwingsToThePanelAndShowsTheIntroSlide() throws Exception {
        MiniGames.startFromChest(2);
        int player = MiniGames.getInt("playerSprite");
        playerX = ((short[]) Phone.get("posX"))[player];
        playerY = ((short[]) Phone.get("posY"))[player];
        // Game.await gives up after about ten seconds, so a stage that is never reached shows up
        // as the failed asserts below.
        Game.await(() -> MiniGames.getInt("comboStage") == 2);
        assertTrue((Boolean) Phone.get("comboActive"));
        assertEquals(Phone.get("comboIntroSlideId"), Phone.get("shownText"));
        assertNull("the room's view is released", Phone.get("cachedImage"));
    }

    @Test
    public void step2AHitAdvancesAndAWrongKeyResetsTheStepAndShowsTheMissSlide() throws Exception {
        MiniGames.closeText();
        Phone.press(Canvas.UP);
        assertEquals(1, MiniGames.getInt("comboStep"));
        Phone.press(Canvas.LEFT);
        assertEquals(0, MiniGames.getInt("comboStep"));
        // UP is input 0 and a hit. LEFT is input 2 and a miss, stored as 2 + 4 = 6.
        assertArrayEquals("a hit is kept as its input, a miss as input + 4", new int[] {0, 6}, history());
        assertEquals(Phone.get("comboMissSlideId"), Phone.get("shownText"));
    }

    @Test
    public void step3AKeyAfterAMissStartsANewHistoryAndKeysInTheCooldownAreDropped() throws Exception {
        MiniGames.closeText();
        // The step must reach 1 before RIGHT is tapped, so that RIGHT falls inside the cooldown
        // and is dropped. The history holds only the new UP, and the step stays 1.
        MiniGames.tap(Canvas.UP);
        Game.await(() -> MiniGames.getInt("comboStep") == 1);
        MiniGames.tap(Canvas.RIGHT);
        Game.await(() -> MiniGames.getInt("cooldown") == 0);
        // The extra wait after the cooldown ends would let a queued RIGHT be handled, so the step
        // still being 1 shows it was dropped.
        Thread.sleep(200);
        assertEquals(1, MiniGames.getInt("comboStep"));
        assertArrayEquals(new int[] {0}, history());
    }

    @Test
    public void step4TheFullSequenceShowsTheDoneSlideAndTheRoomComesBack() throws Exception {
        // RIGHT (input 3) and DOWN (input 1) complete up, right, down. Waiting out the cooldown
        // between them keeps DOWN from being dropped.
        Phone.press(Canvas.RIGHT);
        Game.await(() -> MiniGames.getInt("cooldown") == 0);
        Phone.press(Canvas.DOWN);
        Game.await(() -> MiniGames.getInt("comboStage") == 3 || MiniGames.getInt("comboStage") == 1);
        assertArrayEquals(new int[] {0, 3, 1}, history());
        assertEquals(Phone.get("comboDoneSlideId"), Phone.get("shownText"));
        MiniGames.closeText();
        // The panel, swing and cached view are checked only after isRunning turns false.
        Game.await(() -> !(Boolean) Phone.call("isRunning"));
        assertFalse((Boolean) Phone.get("comboActive"));
        assertEquals("the swing is open again", 0, MiniGames.getInt("swingAngle"));
        assertNotNull("the room's view is made again", Phone.get("cachedImage"));
        int player = MiniGames.getInt("playerSprite");
        assertEquals(playerX, ((short[]) Phone.get("posX"))[player]);
        assertEquals(playerY, ((short[]) Phone.get("posY"))[player]);
    }
}
