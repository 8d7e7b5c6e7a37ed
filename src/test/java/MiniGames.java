import javax.microedition.lcdui.Canvas;

/** Brings the MIDlet into the first room and runs script code there, for the mini-game tests. */
final class MiniGames {

    /**
     * Plays into the first room, walks up to the chest, opens its list with fire and picks the given item: 2 starts
     * the combo game (script opcode 16), 3 the layout game (opcode 18).
     */
    static void startFromChest(int item) throws Exception {
        Game.toMainMenu();
        Phone.press(Canvas.FIRE);
        Game.awaitRoom();
        openChestList();
        // The list starts on item 0, so item downs select the given item.
        for (int i = 0; i < item; i++) {
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.FIRE);
    }

    /** Walks right from the start cell for 1.5 s, next to the chest, then opens its text and list as fireAtChest does. */
    static void openChestList() throws Exception {
        int right = Phone.canvas.getKeyCode(Canvas.RIGHT);
        Phone.canvas.keyPressed(right);
        // The walk is measured in time, so the distance covered depends on the frame rate.
        Thread.sleep(1500);
        Phone.canvas.keyReleased(right);
        fireAtChest();
    }

    /** From within a cell of the chest, fire walks up to it and opens its text, and fire again its list. */
    static void fireAtChest() throws Exception {
        Phone.press(Canvas.FIRE);
        // Text 14 is the chest's text. State 5 must be reached before a fire press moves the panel
        // on to the list.
        Phone.await("shownText", 14);
        Phone.await("textPanelState", 5);
        Phone.press(Canvas.FIRE);
        Game.await(() -> (Boolean) Phone.get("keyChoiceListOpen"));
    }

    /** Closes the text panel with fire (the first press may only finish the page). */
    static void closeText() throws Exception {
        // The loop is capped at 10 presses so a panel that never closes cannot hang the test.
        for (int i = 0; i < 10 && (Integer) Phone.get("shownText") >= 0; i++) {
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
        // The loop is capped at 2000 polls of 5 ms, about 10 s.
        for (int i = 0; i < 2000; i++) {
            // A key for an axis is held until that axis is within 4 pixels, then released. Keys
            // are only pressed or released when the need changes, so a held key stays down across
            // polls.
            int dx = x - getInt("puzzleCursorX"), dy = y - getInt("puzzleCursorY");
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
        // This lets the frames after the last release run before the caller reads the cursor.
        Thread.sleep(100);
    }

    static int getInt(String field) throws Exception {
        return (Integer) Phone.get(field);
    }
}
