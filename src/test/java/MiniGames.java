import javax.microedition.lcdui.Canvas;

/** Brings the MIDlet into the first room and runs script code there, for the mini-game tests. */
final class MiniGames {

    /** Combo game: opcode 16 "BB.B" with background 1 and keys up, right, down; closed by swings 7 and 8. */
    static final byte[] COMBO = {7, 16, 1, 0, 2, 3, 1, 8, (byte) 0xF7};
    /** Layout game: opcode 18 "B" with mode 1; closed by swings 7 and 8. */
    static final byte[] LAYOUT = {7, 18, 1, 8, (byte) 0xF7};

    /** Intro, language, sound, main menu, Play: waits until the room is up and no script runs. */
    static void enterRoom() throws Exception {
        Phone.start();
        Phone.awaitState(3);
        Phone.press(Canvas.FIRE);
        Phone.awaitState(4);
        Phone.await("animStep", 4);
        Phone.press(Canvas.FIRE);
        Phone.await("animStep", 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5);
        Thread.sleep(1500);
        Phone.press(Canvas.FIRE);
        // the loader does not yet set these two (the play branch adds them to loadGameTask)
        Phone.set("selectedSlot2", -1);
        Phone.set("clickState", -1);
        Phone.awaitState(2);
        // var 0 set by the loader makes the first game tick load the room (var 0 is cleared
        // before the load), which locks input for one more tick, which runs the eobj script
        Condition idle = () -> (Integer) Phone.call("getVar", 0) == 0 && !(Boolean) Phone.get("inputLocked")
                && !(Boolean) Phone.call("isRunning") && !(Boolean) Phone.call("isSwinging");
        await(idle);
        Thread.sleep(500);
        await(idle);
    }

    /**
     * Appends code to the loaded script file and lets the game's VM run it from its first byte
     * (the minimal script.dat has no entry yet that starts a mini-game).
     */
    static void runScript(byte[] code) throws Exception {
        byte[] old = (byte[]) Phone.get("textData");
        byte[] all = new byte[old.length + code.length];
        System.arraycopy(old, 0, all, 0, old.length);
        System.arraycopy(code, 0, all, old.length, code.length);
        Phone.set("textData", all);
        Phone.set("programCounter", old.length);
    }

    /** Closes the text panel with fire (the first press may only finish the page). */
    static void closeText() throws Exception {
        for (int i = 0; i < 10 && (Integer) Phone.get("clickState") >= 0; i++) {
            Phone.press(Canvas.FIRE);
        }
    }

    /** Taps a key without the harness's pause, so the test can watch what follows at once. */
    static void tap(int action) {
        int code = Phone.canvas.getKeyCode(action);
        Phone.canvas.keyPressed(code);
        Phone.canvas.keyReleased(code);
    }

    /** Holds the arrow keys until the layout game's cursor is within 4 pixels of (x, y) on both axes. */
    static void moveCursor(int x, int y) throws Exception {
        int keyX = 0, keyY = 0;
        for (int i = 0; i < 2000; i++) {
            int dx = x - getInt("dragX2"), dy = y - getInt("dragY2");
            int needX = Math.abs(dx) < 4 ? 0 : Phone.canvas.getKeyCode(dx > 0 ? Canvas.RIGHT : Canvas.LEFT);
            int needY = Math.abs(dy) < 4 ? 0 : Phone.canvas.getKeyCode(dy > 0 ? Canvas.DOWN : Canvas.UP);
            if (keyX != needX) {
                if (keyX != 0) Phone.canvas.keyReleased(keyX);
                if (needX != 0) Phone.canvas.keyPressed(needX);
                keyX = needX;
            }
            if (keyY != needY) {
                if (keyY != 0) Phone.canvas.keyReleased(keyY);
                if (needY != 0) Phone.canvas.keyPressed(needY);
                keyY = needY;
            }
            if (keyX == 0 && keyY == 0) {
                break;
            }
            Thread.sleep(5);
        }
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for a condition. */
    static void await(Condition condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.holds(); i++) {
            Thread.sleep(5);
        }
    }

    static int getInt(String field) throws Exception {
        return (Integer) Phone.get(field);
    }
}
