/*
 * Plays one game through the canvas in a fixed order: NAME_ASCENDING runs step1 to step8 in turn,
 * and each step starts from the room, menu or text the step before left, so no step can run alone
 * or be reordered. Keys go in through Phone.press and the canvas, and results come back by
 * reflection from MainScreen's static fields and methods. Step4 also reads the "House" record
 * store directly to check the save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play, room and walking, pause, in-game menu save and Continue, interaction, game end: one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /** In-game menu, Leave, yes to "Leave the game?", then the given soft key answers "Save the game?". */
    static void leaveTheGame(int saveAnswer) throws Exception {
        // Phone.await gives up silently after five seconds, so a menu state never reached shows
        // only as a later failing assertion.
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("pauseMenuState", 0);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.await("pauseMenuState", 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("pauseMenuState", 4);
        // The soft keys are negative raw codes, which Phone.press passes on unmapped: step4
        // answers with LEFT_SOFT (-6), step5 with RIGHT_SOFT (-7).
        Phone.press(saveAnswer);
    }

    /**
     * Slot 0 of entrySprites is the chest; step7 expects -1 there once the chest has opened.
     */
    static int chestSprite() throws Exception {
        return ((int[]) Phone.get("entrySprites"))[0];
    }

    @Test
    public void step1PlayWithoutSaveLoadsAndStartsTheFirstRoom() throws Exception {
        Game.toMainMenu();
        Phone.press(Canvas.FIRE);
        assertNotEquals("no Continue/New game submenu without a save", 5, Phone.state());
        Game.awaitRoom();
        assertEquals(1, Phone.get("mapId"));
        // the player stands on the map's "poid" cell (2, 3)
        assertEquals(2 * 64 + 32, Game.posX());
        // With 64-pixel cells and the position at a cell's centre, cell (2, 3) gives (160, 224);
        // step2 measures along row 224.
        assertEquals(3 * 64 + 32, Game.posY());
        // closeText presses fire while shownText is 0 or more, so -1 is the closed panel.
        assertEquals("no text panel up", -1, Phone.get("shownText"));
    }

    @Test
    public void step2WalkingIsStoppedByTheChest() throws Exception {
        // Packs both ring offsets into one int, so a single comparison at the end catches
        // scrolling on either axis.
        int ring = (Integer) Phone.get("ringOffsetX") << 16 | (Integer) Phone.get("ringOffsetY");
        int right = Phone.canvas.getKeyCode(Canvas.RIGHT), down = Phone.canvas.getKeyCode(Canvas.DOWN);
        Phone.canvas.keyPressed(right);
        Phone.canvas.keyPressed(down);
        int furthest = 0;
        // About two seconds with both keys held, sampled every 50 ms.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            // Only samples on row 224 count, so furthest is the x where the chest stopped the
            // player on that row.
            if (Game.posY() == 224) {
                furthest = Math.max(furthest, Game.posX());
            }
        }
        Phone.canvas.keyReleased(right);
        Phone.canvas.keyReleased(down);
        Thread.sleep(200);
        // the chest is a 32-wide sprite at the centre of cell (4, 3), from x 272: the 24-wide footprint stops short of it
        assertEquals(259, furthest);
        assertNotEquals("the back buffer ring scrolled", ring, (Integer) Phone.get("ringOffsetX") << 16 | (Integer) Phone.get("ringOffsetY"));
    }

    @Test
    public void step3HideParksTheGameAndShowBringsItBackWithTheMenuUp() throws Exception {
        Game.notify("hideNotify");
        assertEquals(1, Phone.state());
        assertEquals(2, Phone.get("suspendedState"));
        Game.notify("showNotify");
        assertEquals(2, Phone.state());
        assertTrue("in-game menu up", (Boolean) Phone.get("paused"));
        Phone.press(Canvas.FIRE);
        Game.await(() -> !(Boolean) Phone.get("paused"));
        // Game.await waits for fire to resume, rather than relying on the 300 ms pause after the
        // press.
        assertFalse((Boolean) Phone.get("paused"));
    }

    @Test
    public void step4LeavingWithSaveThenContinueRestoresTheGame() throws Exception {
        int x = Game.posX(), y = Game.posY();
        leaveTheGame(Phone.LEFT_SOFT);
        Phone.awaitState(5);
        // Record 1 is read straight from the store, so the asserted bytes are what the save wrote,
        // not the in-memory copy.
        byte[] record = RecordStore.openRecordStore("House", false).getRecord(1);
        assertEquals(1, record[4]);
        assertEquals(1, record[5]);
        Phone.await("dialogState", 0);
        Phone.press(Canvas.FIRE);
        // The first fire on Play opens the Continue/New game submenu, still state 5; the second
        // picks Continue.
        assertEquals("Play offers Continue", 5, Phone.state());
        Phone.press(Canvas.FIRE);
        Game.awaitRoom();
        assertEquals(x, Game.posX());
        assertEquals(y, Game.posY());
        assertTrue("the chest is still shut, its sprite in the room", chestSprite() >= 0);
    }

    @Test
    public void step5NewGameAfterConfirmationClearsTheSaveAndStartsAfresh() throws Exception {
        leaveTheGame(Phone.RIGHT_SOFT);
        Phone.awaitState(5);
        Phone.await("dialogState", 0);
        Phone.press(Canvas.FIRE);
        // DOWN moves to New game, and dialogState 2 is awaited before left soft confirms it.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.await("dialogState", 2);
        assertEquals(5, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        // Byte 4, which step4 found set to 1 in the record, reads 0 right after confirming, before
        // the room has loaded.
        assertEquals(0, ((byte[]) Phone.get("saveData"))[4]);
        Game.awaitRoom();
        assertEquals(2 * 64 + 32, Game.posX());
        assertTrue(chestSprite() >= 0);
    }

    @Test
    public void step6AfterLeaveFromTheChestsListThePlayerWalksAgain() throws Exception {
        MiniGames.openChestList();
        // One DOWN picks the list's second entry, Leave; MiniGames.startFromChest counts DOWN
        // presses the same way for items 2 and 3.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        MiniGames.closeText();
        int x = Game.posX(), y = Game.posY();
        int left = Phone.canvas.getKeyCode(Canvas.LEFT);
        Phone.canvas.keyPressed(left);
        Thread.sleep(500);
        Phone.canvas.keyReleased(left);
        // the chest is still within a cell, for the next step
        assertTrue("moved from (" + x + "," + y + ")", Game.posX() != x || Game.posY() != y);
    }

    @Test
    public void step7FireAtTheChestShowsItsTextThenOpenRunsOn() throws Exception {
        // Fire with no DOWN takes the list's first of four entries, Open; the flag 3, var 5 = 7
        // and entry 0 in state 1 it sets are the values VmRulesTest's condition test uses.
        MiniGames.fireAtChest();
        assertEquals(4, Phone.get("listSize"));
        Phone.press(Canvas.FIRE);
        Phone.await("shownText", 18);
        assertEquals(18, Phone.get("shownText"));
        assertTrue((Boolean) Phone.call("isFlagSet", 3));
        assertEquals(7, Phone.call("getVar", 5));
        assertEquals(1, ((int[]) Phone.get("entryStates"))[0]);
        assertEquals("the opened chest left the room", -1, chestSprite());
    }

    @Test
    public void step8ClosingTheOpenTextEndsTheGameAndFireGoesBackToTheMainMenu() throws Exception {
        // Waits for panel state 5, as fireAtChest does, so the fire below closes the text instead
        // of landing mid-page.
        Phone.await("textPanelState", 5);
        Phone.press(Canvas.FIRE);
        Phone.await("dialogState", 9);
        assertEquals(9, Phone.get("dialogState"));
        assertEquals(22, Phone.get("textStart"));
        int[] lines = (int[]) Phone.get("textOffsets");
        assertArrayEquals("text 22 of the b pack", (byte[]) Phone.call("encodeText", "Well done! You have finished the game."),
                Arrays.copyOfRange((byte[]) Phone.get("textFile"), lines[22], lines[23]));
        Phone.press(Canvas.FIRE);
        assertEquals(5, Phone.state());
        assertEquals(0, Phone.get("dialogState"));
    }
}
