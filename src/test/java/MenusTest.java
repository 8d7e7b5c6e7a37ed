/*
 * Runs one MIDlet with a fresh record store from the main menu through help pages, sound and
 * language options, and exit. The methods share state and run in name order. Each step starts
 * where the last left the menus, so an earlier failure can break the later steps. Menus are
 * identified by their action lists, and the last step reads the saved record back from the record
 * store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu, help pages, sound options and language, exit: one run of the MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    /**
     * Action lists of the main, help and sound menus. Action 8 ends both the help and sound lists
     * and leads back to the main menu.
     */
    static final int[] MAIN = {0, 3, 6, 14, 7}, HELP = {4, 5, 8}, SOUND = {9, 17, 8};

    static int[] actions() throws Exception {
        return Arrays.copyOf((int[]) Phone.get("menuItemActions"), (Integer) Phone.get("menuItemCount"));
    }

    static int selected() throws Exception {
        return (Integer) Phone.get("selectedMenuItem");
    }

    @Test
    public void step1MainMenuWrapsAndBackRestoresTheItem() throws Exception {
        Game.toMainMenu();
        // Play, Help, Sound, Extras (the JAD's Play2Me is 11), Exit
        assertArrayEquals(MAIN, actions());
        // UP from item 0 wraps to the last item, 4.
        Phone.press(Canvas.UP);
        assertEquals(4, selected());
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        // Two DOWNs go 4, 0, 1, and FIRE on Help opens the help list.
        Phone.press(Canvas.FIRE);
        assertArrayEquals(HELP, actions());
        // UP from item 0 wraps to action 8, which returns to the main menu with Help still
        // selected.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertArrayEquals(MAIN, actions());
        assertEquals(1, selected());
    }

    @Test
    public void step2HelpPagesScrollWhileHeldAndCloseOnTheSameItem() throws Exception {
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        Phone.awaitState(6);
        assertEquals(30, Phone.get("textStart"));
        assertEquals(48, Phone.get("textEnd"));
        int down = Phone.canvas.getKeyCode(Canvas.DOWN);
        // Holding DOWN for 400 ms scrolls by more than one line, so scrolling repeats while the
        // key is held.
        Phone.canvas.keyPressed(down);
        Thread.sleep(400);
        Phone.canvas.keyReleased(down);
        assertTrue((Integer) Phone.get("textScroll") > 1);
        // The right soft key closes the page and returns to the help list on the item it came
        // from.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(5);
        assertArrayEquals(HELP, actions());
        assertEquals(0, selected());
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.awaitState(6);
        assertEquals(48, Phone.get("textStart"));
        assertEquals(55, Phone.get("textEnd"));
        Phone.press(Canvas.FIRE);
        Phone.awaitState(5);
        assertEquals(1, selected());
        // DOWN to action 8 returns to the main menu with Help (1) selected, so the next step's
        // DOWN lands on Sound.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertArrayEquals(MAIN, actions());
    }

    @Test
    public void step3VolumeStepsOnThePlayingTrackAndLanguageReloadsTheTexts() throws Exception {
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // this device has a VolumeControl, so the first item cycles the volume; 66 is stored
        assertTrue((Boolean) Phone.get("hasVolumeLevels"));
        assertArrayEquals(SOUND, actions());
        assertEquals(Phone.get("volumeMediumLabel"), ((int[]) Phone.get("menuItemLabels"))[0]);
        Phone.press(Canvas.FIRE);
        assertEquals(100, ((byte[]) Phone.get("saveData"))[3]);
        assertEquals(Phone.get("volumeHighLabel"), ((int[]) Phone.get("menuItemLabels"))[0]);
        // the level goes to the playing track (the emulator's VolumeControl is a stub that reads back 0)
        assertEquals(0, Phone.get("playingTrack"));
        assertEquals(100, Phone.get("musicVolume"));
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // Item 1 (action 17) opens the language list, with actions 32 and 33.
        assertArrayEquals(new int[] {32, 33}, actions());
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // The second language is stored at saveData[1], and the texts are reloaded from /es_b.tx,
        // checked by length. The sound list comes back on item 1.
        assertEquals(1, Phone.get("languageIndex"));
        assertEquals(1, ((byte[]) Phone.get("saveData"))[1]);
        assertEquals(((byte[]) Phone.get("textFile")).length, Phone.midlet.getClass().getResourceAsStream("/es_b.tx").available());
        assertArrayEquals(SOUND, actions());
        assertEquals(1, selected());
        // DOWN to action 8 returns to the main menu with Sound (2) selected.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertArrayEquals(MAIN, actions());
        assertEquals(2, selected());
    }

    @Test
    public void step4ExitNoReturnsYesEndsTheMidletAndWritesTheRecord() throws Exception {
        // Three UPs from Sound go 2, 1, 0, then wrap to Exit (4).
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals(1, Phone.get("dialogState"));
        // The right soft key answers no, which closes the dialog and keeps Exit selected.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get("dialogState"));
        assertEquals(4, selected());
        Phone.press(Canvas.FIRE);
        // FIRE and the left soft key confirm. The loop waits for saveData to be cleared once the
        // MIDlet has shut down.
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < 100 && Phone.get("saveData") != null; i++) {
            Thread.sleep(50);
        }
        assertFalse((Boolean) Phone.get("running"));
        assertNull(Phone.get("saveData"));
        // Record 1 of House keeps the language (1) at byte 1 and the volume (100) at byte 3.
        byte[] record = RecordStore.openRecordStore("House", false).getRecord(1);
        assertEquals(1, record[1]);
        assertEquals(100, record[3]);
    }
}
