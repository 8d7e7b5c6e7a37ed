/*
 * Tests the menu and text box rules by setting statics by name and calling the methods directly. A
 * class setup runs the MIDlet past the title screen, then stops its frame loop, so the loop does
 * not change the fields the tests set. The tests cover the menu stack and pause-menu back, text
 * box scroll and buttons, the volume cycle and the toggle without levels, the visible row window,
 * and the frame the font sprite is left on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the menus: menu stack, text box, volume cycle, visible rows. */
public class MenuRulesTest {

    /** Starts the MIDlet up to the loaded texts, then ends its frame loop so the tests drive the statics alone. */
    @BeforeClass
    public static void textsLoadedAndFrameLoopEnded() throws Exception {
        Phone.start();
        Phone.awaitState(3);
        Phone.press(Canvas.FIRE);
        Phone.await("titleStep", 4);
        Phone.press(Canvas.FIRE);
        Phone.await("titleStep", 2);
        // The loop is stopped only after the texts load, so the labels and text offsets read later
        // exist. The sleep gives the loop time to see the flag.
        Phone.set("running", false);
        Thread.sleep(300);
    }

    static int[] actions() throws Exception {
        // Trims menuItemActions to menuItemCount, so only the live items are compared.
        return Arrays.copyOf((int[]) Phone.get("menuItemActions"), (Integer) Phone.get("menuItemCount"));
    }

    @Test
    public void menuStackGivesZeroWhenEmptyAndInGameBackPopsIntoThePauseMenu() throws Exception {
        Phone.set("menuStackSize", 0);
        // Popping an empty stack gives 0 instead of failing.
        assertEquals(0, Phone.call("popMenuSelection"));
        // pause menu (continue 10, options 11, leave 12) on Options, which pushes 1 and opens the sound options
        Phone.call("buildPauseMenu", 1);
        Phone.call("handleMenuAction", 1);
        assertEquals(13, actions()[actions().length - 1]);
        // Choosing the sound options' last item pops the pushed 1 and rebuilds the pause menu on
        // Options, which empties the stack.
        Phone.call("handleMenuAction", actions().length - 1);
        assertArrayEquals(new int[] {10, 11, 12}, actions());
        assertEquals(1, Phone.get("selectedMenuItem"));
        assertEquals(0, Phone.get("menuStackSize"));
    }

    /**
     * Sets the held and just-pressed key bits, then runs one text box update. The result is -1
     * while the box stays open; otherwise it is the value the box closes with.
     */
    static int box(int held, int pressed) throws Exception {
        Phone.set("keysHeld", held);
        Phone.set("keysJustPressed", pressed);
        return (Integer) Phone.call("updateTextBox");
    }

    @Test
    public void textBoxScrollsWithinItsLinesAndChoosesButtons() throws Exception {
        Phone.set("textLineCount", 5);
        Phone.set("visibleLineCount", 3);
        Phone.set("textScroll", 0);
        Phone.set("textBoxType", 1);
        Phone.set("selectedButton", 0);
        // Holding bit 1 at scroll 0 leaves the scroll at 0 and the box open.
        assertEquals(-1, box(1, 0));
        assertEquals(0, Phone.get("textScroll"));
        // Five lines with three visible give a top scroll of 5 - 3 = 2, so three updates holding
        // bit 2 stop at 2.
        box(2, 0);
        box(2, 0);
        box(2, 0);
        assertEquals(2, Phone.get("textScroll"));
        // Pressing 8 moves the choice to button 1 without closing the box. Then 16 returns the
        // chosen button, 131072 returns 0 and 262144 returns 1.
        assertEquals(-1, box(0, 8));
        assertEquals(1, Phone.get("selectedButton"));
        assertEquals(1, box(0, 16));
        assertEquals(0, box(0, 131072));
        assertEquals(1, box(0, 262144));
        // a box without buttons closes with 0 on fire or either soft key
        Phone.set("textBoxType", 0);
        assertEquals(0, box(0, 262144));
    }

    @Test
    public void soundOptionCyclesTheVolumeOrTogglesWithoutLevels() throws Exception {
        Phone.set("saveData", new byte[8]);
        Phone.set("appState", 0);
        Phone.set("hasVolumeLevels", true);
        // Starting from sound off, each cycle steps the level kept at saveData[3] through 33, 66,
        // 100 and 0, then back to 33. Sound is on only while the level is not 0.
        Phone.call("setSoundEnabled", false);
        int[] cycle = {33, 66, 100, 0, 33};
        for (int level : cycle) {
            Phone.call("cycleSoundSetting");
            assertEquals(level, ((byte[]) Phone.get("saveData"))[3]);
            assertEquals(level != 0, Phone.call("isSoundEnabled"));
        }
        // musicVolume follows the last level set.
        assertEquals(33, Phone.get("musicVolume"));
        // without levels the first item of the sound options toggles sound and swaps its label
        Phone.set("hasVolumeLevels", false);
        // Built with hasVolumeLevels false, item 0 toggles sound and swaps its label, and the
        // stored level 33 is left alone.
        Phone.call("buildSoundOptions", 0);
        assertEquals(Phone.get("soundOnLabel"), ((int[]) Phone.get("menuItemLabels"))[0]);
        Phone.call("handleMenuAction", 0);
        assertFalse((Boolean) Phone.call("isSoundEnabled"));
        assertEquals(Phone.get("soundOffLabel"), ((int[]) Phone.get("menuItemLabels"))[0]);
        assertEquals(33, ((byte[]) Phone.get("saveData"))[3]);
    }

    /**
     * Sets the item count and the selection, runs computeWindow, and returns the first and last
     * visible rows as "first..last".
     */
    static String window(int count, int selected) throws Exception {
        Phone.set("menuItemCount", count);
        Phone.set("selectedMenuItem", selected);
        Phone.call("computeWindow");
        return Phone.get("firstVisible") + ".." + Phone.get("lastVisible");
    }

    @Test
    public void windowShowsAllRowsThatFitElseLeavesARowForEachArrow() throws Exception {
        // Rows of 28 in a 140 height leave room for five rows.
        Phone.set("menuRowHeight", 28);
        Phone.set("menuRowsHeight", 5 * 28);
        assertEquals("0..2", window(3, 2));
        // Ten items don't fit. At the top, one row goes to an arrow, so rows 0..3 show. In the
        // middle both arrows take a row, so three show around item 5. At the end, rows 6..9 show.
        assertEquals("0..3", window(10, 0));
        assertEquals("4..6", window(10, 5));
        assertEquals("6..9", window(10, 9));
    }

    @Test
    public void glyphsLeaveTheSelectedSpriteOnItsFrame() throws Exception {
        // the highlight font (sprite 2, frame 1) stays selected while the plain one draws a line
        Phone.call("setFrame", 2, 1);
        Phone.call("setFontSprite", 3, 0);
        Phone.call("drawTextClipped", 0, 0, -1, ((int[]) Phone.get("textOffsets"))[0], -1);
        Object font = ((Object[]) Phone.get("sprites"))[2];
        // frame is read reflectively from the public field on the sprite object.
        assertEquals((byte) 1, font.getClass().getField("frame").get(font));
    }
}
