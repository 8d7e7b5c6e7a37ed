import java.io.File;
import javax.microedition.lcdui.Canvas;

/** Leads a fresh MIDlet (own record store) from the intro to the main menu and into the game. */
final class Game {

    /** Starts the MIDlet with an empty record store and walks it to the main menu (state 5). */
    static void toMainMenu() throws Exception {
        // A new user.home per call gives the MIDlet an empty record store.
        File home = new File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start();
        Phone.awaitState(3);
        Phone.press(Canvas.FIRE);
        Phone.awaitState(4);
        Phone.await("titleStep", 4);
        Phone.press(Canvas.FIRE);
        Phone.await("titleStep", 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5);
        // dialogState 0: no dialog is open, so keys go to the menu.
        Phone.await("dialogState", 0);
    }

    /** Waits for the loader to end in state 2 and for the game to build the room (var 0 back to 0). */
    static void awaitRoom() throws Exception {
        // Up to 10 s (200 x 50 ms). A timeout is not reported here; the next wait and the callers'
        // checks catch it.
        for (int i = 0; i < 200 && Phone.state() != 2; i++) {
            Thread.sleep(50);
        }
        await(() -> (Integer) Phone.call("getVar", 0) == 0);
        // Extra settle time after var 0 returns to 0.
        Thread.sleep(200);
    }

    /** Calls the canvas's hideNotify or showNotify, as the phone does when the MIDlet is hidden or shown. */
    static void notify(String name) throws Exception {
        java.lang.reflect.Method m = MainScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(Phone.canvas);
        Thread.sleep(200);
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Waits up to ten seconds for a condition. */
    static void await(Cond cond) throws Exception {
        // 2000 x 5 ms = 10 s. A timeout returns quietly, so callers must assert the condition
        // themselves.
        for (int i = 0; i < 2000 && !cond.ok(); i++) {
            Thread.sleep(5);
        }
    }

    static int posX() throws Exception {
        return ((short[]) Phone.get("posX"))[(Integer) Phone.get("playerSprite")];
    }

    static int posY() throws Exception {
        return ((short[]) Phone.get("posY"))[(Integer) Phone.get("playerSprite")];
    }
}
