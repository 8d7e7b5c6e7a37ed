import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The SMS share and 'more' link from the Extras menu (jad Play2Me: 11), then the flag rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {

    /** platformRequest and notifyDestroyed calls the MIDlet made (kept from the emulator). */
    static final List<String> requests = new Vector<String>();
    /** Play2Me value the MIDlet reads once ownFlags is set, else the jad's. */
    static boolean ownFlags;
    /**
     * Value handed out for Play2Me while ownFlags is set; null stands for no property.
     */
    static String flags;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /** Thread that printed the last line on standard output. */
    static Thread printer;

    /** Starts the MIDlet, reaches the main menu, opens Extras and watches the emulator and standard output. */
    static void toExtrasMenu() throws Exception {
        Phone.start();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy records platformRequest and notifyDestroyed instead of acting on them.
        // Returning false tells the MIDlet it need not exit before the request is served.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "platformRequest": requests.add("platformRequest " + args[0]); return false;
                        case "notifyDestroyed": requests.add("notifyDestroyed"); return null;
                        // Swallowed so the MIDlet context outlives the notifyDestroyed in step 3
                        // and step 4 can still use Phone.midlet.
                        case "destroyMIDletContext": return null;
                        // Falls through to the real emulator for every other property, and for
                        // Play2Me while ownFlags is off.
                        case "getAppProperty": if (ownFlags && args[0].equals("Play2Me")) return flags;
                        default: return m.invoke(emulator, args);
                    }
                }));
        // Records which thread printed each line, so step 1 can tell where the SMS was sent from.
        System.setOut(new PrintStream(out, true) {
            public void println(String line) {
                printer = Thread.currentThread();
                super.println(line);
            }
        });
        Phone.awaitState(3);
        Phone.press(Canvas.FIRE);
        Phone.await("titleStep", 4);
        Phone.press(Canvas.FIRE);
        Phone.await("titleStep", 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5);
        // Play, Help, Options, Extras, Quit
        for (int i = 0; i < 3; i++) {
            // Three DOWNs move from Play (item 0) to Extras (item 3).
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.FIRE);
    }

    /** From the Extras menu, picks the SMS item, says yes and returns the form shown. */
    static Form openSmsForm() throws Exception {
        // dialogState 6 is the yes/no dialog for the SMS item; LEFT_SOFT answers yes.
        Phone.press(Canvas.FIRE);
        Phone.await("dialogState", 6);
        Phone.press(Phone.LEFT_SOFT);
        return awaitCurrent(Form.class);
    }

    static <T> T awaitCurrent(Class<T> type) throws Exception {
        Displayable d = null;
        // Polls for up to 5 s (100 x 50 ms). If another screen is still current, the cast throws
        // ClassCastException; null passes through as null.
        for (int i = 0; i < 100 && !type.isInstance(d = Display.getDisplay(Phone.midlet).getCurrent()); i++) {
            Thread.sleep(50);
        }
        return type.cast(d);
    }

    /** Runs the screen's command of the given type as the phone would. */
    static void command(Displayable form, int type) throws Exception {
        // Both are reached through reflection with setAccessible, not called directly.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object o : (List<?>) commands.invoke(form)) {
            // Every command of the type runs, not only the first one.
            if (((Command) o).getCommandType() == type) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(form)).commandAction((Command) o, form);
            }
        }
    }

    static void assertGameGoesOn() throws Exception {
        for (int i = 0; i < 100 && Display.getDisplay(Phone.midlet).getCurrent() != Phone.canvas; i++) {
            Thread.sleep(50);
        }
        assertSame(Phone.canvas, Display.getDisplay(Phone.midlet).getCurrent());
        // State 5 and a tick counter that keeps growing show that the game loop runs again, not
        // only that the canvas is shown.
        Phone.awaitState(5);
        assertEquals(5, Phone.state());
        int ticks = (Integer) Phone.get("tickCount");
        Thread.sleep(300);
        assertTrue((Integer) Phone.get("tickCount") > ticks);
    }

    @Test
    public void step1SendTextsCommentTextAndUrlToTheNumber() throws Exception {
        toExtrasMenu();
        // Extras lists the link first and the SMS item second.
        Phone.press(Canvas.DOWN);
        Form form = openSmsForm();
        ((TextField) form.get(0)).setString("5551234");
        ((TextField) form.get(1)).setString("Try it");
        command(form, Command.OK);
        // The line holds the number, the comment text with a full stop, and the 'more' URL.
        String sent = "SMS to 5551234: Try it. More games http://localhost/more\n";
        Game.await(() -> out.toString().contains(sent));
        assertTrue(out.toString().contains(sent));
        // sent off the thread that ran the command, which the phone's UI needs back at once
        assertNotSame(Thread.currentThread(), printer);
        assertGameGoesOn();
    }

    @Test
    public void step2CancelAndAnEmptyNumberSendNothing() throws Exception {
        // Clears output so the final check sees only this step's sends.
        out.reset();
        command(openSmsForm(), Command.CANCEL);
        assertGameGoesOn();
        // OK with the number field left empty.
        command(openSmsForm(), Command.OK);
        // the failed send shows an error over the game until it is dismissed
        command(awaitCurrent(Alert.class), Command.OK);
        assertGameGoesOn();
        assertFalse(out.toString().contains("SMS to"));
    }

    @Test
    public void step3LinkAsksThePlatformForTheUrlThenEndsTheMidlet() throws Exception {
        // UP moves from the SMS item back to the link item; dialogState 5 is its yes/no dialog.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.await("dialogState", 5);
        Phone.press(Phone.LEFT_SOFT);
        // Waits up to 5 s for both recorded calls.
        for (int i = 0; i < 100 && requests.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals("[platformRequest http://localhost/more, notifyDestroyed]", requests.toString());
        // flag off: nothing is asked
        requests.clear();
        ownFlags = true;
        // The first character turns the link off and the second turns sharing on; see step 4.
        flags = "01";
        new SmsShareController(Phone.midlet).openLink();
        // Gives a request time to arrive before checking that none did.
        Thread.sleep(300);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void step4OnlyACharacter1EnablesAFlag() throws Exception {
        ownFlags = true;
        // Character 0 is the link flag and character 1 the share flag. "20" has '2', which is not
        // '1', so both are off. null and "" leave both off.
        String[] values = {null, "", "1", "01", "20", "11"};
        String[] expected = {"ff", "ff", "tf", "ft", "ff", "tt"};
        for (int i = 0; i < values.length; i++) {
            flags = values[i];
            SmsShareController extras = new SmsShareController(Phone.midlet);
            assertEquals(values[i], expected[i], (extras.isLinkEnabled() ? "t" : "f") + (extras.isShareEnabled() ? "t" : "f"));
        }
    }
}
