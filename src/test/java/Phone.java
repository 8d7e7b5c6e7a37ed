import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless mode and drives its canvas. */
final class Phone {

    static Mapp midlet;
    static MainScreen canvas;

    static synchronized MainScreen start() throws Exception {
        // Only the first call boots the emulator. Later calls reuse the same MIDlet and canvas.
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Mapp", "--propertiesjad", "target/house.jad"});
            midlet = (Mapp) MIDletBridge.getCurrentMIDlet();
            Displayable d = null;
            // This waits up to 5 s for the MIDlet to set its canvas current.
            for (int i = 0; i < 100 && (d = Display.getDisplay(midlet).getCurrent()) == null; i++) {
                Thread.sleep(50);
            }
            canvas = (MainScreen) d;
        }
        return canvas;
    }

    /** Presses and releases the key of a game action (or a raw key code when negative), then lets frames run. */
    static void press(int action) throws Exception {
        // Soft keys have no game action, so their raw negative codes pass through unchanged.
        int code = action < 0 ? action : canvas.getKeyCode(action);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // The pause lets several frames see the press before the next step.
        Thread.sleep(300);
    }

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Object get(String name) throws Exception {
        Field f = MainScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Only static fields of MainScreen can be read, hence the null receiver.
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = MainScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : MainScreen.class.getDeclaredMethods()) {
            // The first method with a matching name and argument count wins. Overloads of equal
            // arity cannot be told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return (Integer) get("appState");
    }

    /** Waits up to five seconds for the top state to become the given one. */
    static void awaitState(int state) throws Exception {
        await("appState", state);
    }

    /** Waits up to five seconds for an int field to take the given value. */
    static void await(String field, int value) throws Exception {
        // After 100 polls of 50 ms this returns without failing. The caller's own assert reports a
        // value that never came.
        for (int i = 0; i < 100 && (Integer) get(field) != value; i++) {
            Thread.sleep(50);
        }
    }
}
