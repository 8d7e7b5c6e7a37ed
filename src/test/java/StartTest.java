import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Intro to title, language list, sound prompt, then the next start: one run of the MIDlet, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void step1IntroShowsThenAKeyLeadsToTheTitle() throws Exception {
        Phone.start();
        // State 3 is the intro. Any key leads to state 4, the title.
        Phone.awaitState(3);
        assertEquals(3, Phone.state());
        Phone.press(Canvas.FIRE);
        Phone.awaitState(4);
        assertEquals(4, Phone.state());
    }

    @Test
    public void step2LanguageListPicksAndStoresTheLanguage() throws Exception {
        Phone.await("titleStep", 4);
        // Down selects the second language, index 1.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.await("titleStep", 2);
        assertEquals(1, Phone.get("languageIndex"));
        assertEquals(1, ((byte[]) Phone.get("saveData"))[1]);
        // the texts of the chosen language (es) are loaded: line 0 of es_b.tx
        assertEquals(((byte[]) Phone.get("textFile")).length, Phone.midlet.getClass().getResourceAsStream("/es_b.tx").available());
    }

    @Test
    public void step3SoundPromptYesEnablesSoundAndReachesTheMainMenu() throws Exception {
        // The left soft key answers yes to the sound prompt.
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5);
        assertEquals(5, Phone.state());
        assertTrue((Boolean) Phone.call("isSoundEnabled"));
        // Yes stores level 66.
        assertEquals(66, ((byte[]) Phone.get("saveData"))[3]);
    }

    @Test
    public void step4NextStartSkipsTheListAndUsesTheStoredLanguage() throws Exception {
        // the record as the exit writes it and the next start reads it, then the boot state again
        Phone.call("writeRecord");
        Phone.call("openRecords");
        // languageIndex is reset to 0, so 1 afterwards can only come from the record read back.
        Phone.set("languageIndex", 0);
        // State 0 runs the boot again as a fresh start would.
        Phone.set("appState", 0);
        Phone.awaitState(3);
        Phone.press(Canvas.FIRE);
        // without waiting on the list, the title goes on to the sound prompt
        Phone.await("titleStep", 2);
        assertEquals(2, Phone.get("titleStep"));
        assertEquals(1, Phone.get("languageIndex"));
    }
}
