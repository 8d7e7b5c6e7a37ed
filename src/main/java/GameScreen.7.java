import com.hellomoto.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GAMECANVAS implements Runnable {
    private static int loadStep;
    private static Thread gameThread;
    public static final String[] resourceNames = { "pack", "personajes", "f", "fa", "carap", "carta" };
    public static int screenHeight2;
    public static boolean inputEnabled = true;
    private static boolean paused = false;
    public static final int[] bitPatterns = {
        0, 90, 24576, 24666, 8192, 8282, 16384, 16474
    };
    private static int[] rowOffsets;
    public static FrameSet[] sprites;
    private static final String[] resourceNames2;
    private static final String[] fileNames;
    private static boolean dragging;
    public static RecordStore recordStore;
    public static byte[] tileData;
    public static int boardWidth;
    public static int boardHeight;
    public static int currentSuit;
    public static int coinCount;
    public static int bonusPoints;
    public static int stepCount;
    public static int choiceIndex;
    public static byte[] itemFlags;
    public static byte[] cardFlags;
    public static byte[] pieceKinds;
    public static short[] posX;
    public static short[] posY;
    public static boolean[] activeFlags;
    public static short[] spriteWidth;
    public static short[] heightTable;
    public static byte[] dataBuffer;
    private static int animFrame3;
    private static int menuTarget;
    private static int accumulator;
    private static boolean needsRedraw;
    private static Image cursorImage;
    public static int cursorX2;
    public static int cursorY3;
    public static int cameraZ;
    public static int animTick;
    public static int animFrame;
    private static short[] anchorXs;
    private static int argCount;
    private static int[] comboSequence;
    private static int[] listItems;
    private static int entryCount;
    private static int[] entityValues;
    private static int[] entityLevels;
    private static byte[] cardStates;
    private static int[] entryLinks;
    private static int[] entitySprites;
    private static int initialScene;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int arcOffsetY;
    private static Graphics canvasGraphics;
    private static int animCounter;
    private static int animStep;
    private static int highlightX;
    private static int highlightY;
    private static int cardSelected;
    private static int cellZ;
    private static int dropCount;
    private static int flipCount;
    private static int frameW;
    private static int bonusCount;
    private static int scrollY;
    private static int nextX;
    private static int nextY;
    private static int dialogIndex;
    private static int dialogTarget;
    private static int activeEntry;
    private static int clickState;
    private static Image panelImage;
    private static int[] tileOrderA;
    private static int[] tileOrderB;
    private static int[] spriteFlags;
    private static int tileIndexA;
    private static int tileIndexB;
    private static int mIndex;
    private static int[] mIds;
    private static boolean canStart;
    private static int comboStep;
    private static int cooldown;
    private static int lastInput;
    private static Image backgroundImage2;
    private static Image cursorImage2;
    private static Image spriteSheet;
    private static int pulseIndex;
    private static int stateA;
    private static int comboIntroSlideId;
    private static int comboDoneSlideId;
    private static int comboMissSlideId;
    private static final int[] pulseOffsets;
    private static final int[] pulseTable;
    private static final int[] inputMap;
    private static int[] inputHistory;
    private static int historyLength;
    private static boolean flagX;
    private static int modeIndex;
    private static FrameSet callback;
    private static int pieceCount;
    private static int[] pieceXY;
    private static int[] pieceTargetXY;
    private static byte[] pieceDone;
    private static int[] layoutTable;
    private static final int[] layoutA;
    private static final int[] layoutB;
    private static final int[] slotPositions;
    private static int stageA;
    private static int dragIndex;
    private static int dragX2;
    private static int dragY2;
    private static Image cursorSprite;
    private static Image tileImage;
    private static int layoutIntroSlideId;
    private static int layoutDoneSlideId;
    private static int offsetX;
    private static int offsetY;

    /**
     * Hides sprite slots 0..3, then fills them in order. Every state-1 entry of the current suit
     * gets a slot; the winner from selectNearest takes the next one.
     */
    private static void updateEntities(boolean selectNearest) {
        for (int i = 0; i < 4; i++) {
            setSpriteVisible(i, false);
        }
        int best = -1;
        int out = 0;
        int cx = toCell(posX[activeEntry]);
        int cy = toCell(posY[activeEntry]);
        for (int i = 0; i < entryCount; i++) {
            if (entityLevels[i] == currentSuit) {
                if (cardStates[i] == 1) {
                    setCellFromIndex(entitySprites[i]);
                    pieceKinds[out] = (byte) spriteKindOf(dialogIndex);
                    initSprite(out++, entityValues[i], 32);
                } else if (cardStates[i] == 2 && selectNearest) {
                    setCellFromIndex(entitySprites[i]);
                    // The test reads cursorX2 and cursorY3 right after setCellFromIndex, so that
                    // call must stay before it. The entry counts only if its cell lies within one
                    // cell of the active entry's cell.
                    if (Math.abs(cursorX2 - cx) <= 1 && Math.abs(cursorY3 - cy) <= 1) {
                        if (best < 0) {
                            best = i;
                        } else {
                            best = nearerEntry(activeEntry, best, i);
                        }
                    }
                } else if (selectNearest) {
                    if (best < 0) {
                        best = i;
                    } else {
                        best = nearerEntry(activeEntry, best, i);
                    }
                }
            }
        }
        // A winner is shown only when it is in state 2; winners in other states are chosen but not
        // drawn.
        if (best >= 0 && cardStates[best] == 2) {
            setCellFromIndex(entitySprites[best]);
            pieceKinds[out] = (byte) spriteKindOf(dialogTarget);
            initSprite(out, entityValues[best], 0);
        }
    }

    private static void advanceTiles() {
        // The two orders wrap on their own, so they may differ in length.
        if (++tileIndexA >= tileOrderA.length) {
            tileIndexA = 0;
        }
        if (++tileIndexB >= tileOrderB.length) {
            tileIndexB = 0;
        }
        for (int i = 0; i < 4; i++) {
            updateTile(i);
        }
    }

    private static void updateTile(int i) {
        if (pieceKinds[i] == spriteKindOf(dialogIndex)) {
            // Sprites whose kind matches dialogIndex step through tileOrderA, all others through
            // tileOrderB. The sum is cut to a byte.
            dataBuffer[i] = (byte) (spriteFlags[i] + tileOrderA[tileIndexA]);
        } else {
            dataBuffer[i] = (byte) (spriteFlags[i] + tileOrderB[tileIndexB]);
        }
    }

    private static int spawnEntity(int i, int sprite) {
        // Clears only bit 0x10 of the flags; the other bits are kept.
        cardFlags[i] &= ~0x10;
        setCellFromIndex(sprite);
        fillTiles(cursorX2, cursorY3, cameraZ, tileFor(i), 255);
        int spriteIndex = createSprite(i, cursorX2, cursorY3, cameraZ);
        spriteWidth[spriteIndex] = 32;
        heightTable[spriteIndex] = 32;
        activeFlags[spriteIndex] = true;
        return spriteIndex;
    }

    // Shows linked sprites near the active entry and hides the ones that moved away.
    private static void updateTargets() {
        for (int i = 0; i < entryCount; i++) {
            if (cardStates[i] == 3 && entitySprites[i] >= 0) {
                int dx = Math.abs(posX[activeEntry] - posX[entryLinks[i]]);
                int dy = Math.abs(posY[activeEntry] - posY[entryLinks[i]]);
                // The range is 64 on each axis, a square, not a circle. fillTiles runs only when
                // visibility changes, so repeated calls redraw nothing.
                if (dx <= 64 && dy <= 64) {
                    if (!isSpriteVisible(entryLinks[i])) {
                        setCellFromIndex(entitySprites[i]);
                        fillTiles(cursorX2, cursorY3, cameraZ, tileFor(entityValues[i]), 255);
                        setSpriteVisible(entryLinks[i], true);
                    }
                } else if (isSpriteVisible(entryLinks[i])) {
                    setCellFromIndex(entitySprites[i]);
                    fillTiles(cursorX2, cursorY3, cameraZ, 1, entityValues[i]);
                    setSpriteVisible(entryLinks[i], false);
                }
            }
        }
    }

    private static void scanNeighbors() {
        computeScreenPos(posX[activeEntry], posY[activeEntry]);
        int startTick = animTick;
        for (int i = 0; i < mIndex; i++) {
            int link;
            if ((link = entryLinks[mIds[i]]) < 0) {
                continue;
            }
            computeScreenPos(posX[link], posY[link]);
            // Uses frame 5 once animTick has moved past its value on entry, frame 1 before that.
            // Entries without a link are skipped.
            if (animTick > startTick) {
                drawCardSprite(mIds[i], 5);
            } else {
                drawCardSprite(mIds[i], 1);
            }
        }
    }

    private static void startGame() {
        resetScene();
        canStart = true;
        comboStep = 0;
        cooldown = 0;
        // The background tile depends on the first combo value: 23 when it is 1, 25 otherwise.
        if (comboSequence[0] == 1) {
            tileImage = loadImage(23);
        } else {
            tileImage = loadImage(25);
        }
        backgroundImage2 = loadImage(8);
        cursorImage2 = loadImage(9);
        spriteSheet = loadImage(10);
        startSwingCcw();
        // false shows only the state-1 entries; no nearest entry is picked.
        updateEntities(false);
        historyLength = 0;
        stateA = 0;
        flushInput();
    }

    private static void tickCooldown() {
        if (cooldown > 0) {
            --cooldown;
        }
        // Advances every update, cooldown or not, and wraps at the end of pulseTable.
        pulseIndex = (pulseIndex + 1) % pulseTable.length;
    }

    /**
     * Runs stateA 0 (wait for the swing, then show the intro slide) -> 2 (take input) -> 3 (start
     * the clockwise swing) -> 1 (wait for it, then return to the map).
     */
    private static void updateTitle() {
        if (stateA == 0) {
            if (!isSwinging()) {
                if (comboIntroSlideId >= 0) {
                    openIconSlide(0, comboIntroSlideId);
                }
                stateA = 2;
            }
            return;
        }
        if (stateA == 1) {
            if (!isSwinging()) {
                releaseImages();
                restoreMap();
                updateSpriteScreen(activeEntry);
                resumeMap();
                canStart = false;
                playSound(1, true);
            }
            return;
        }
        if (stateA == 3) {
            startSwingCw();
            stateA = 1;
            return;
        }
        // Checked before the cooldown so the final hit ends the combo without waiting for the
        // cooldown to run out.
        if (comboStep == argCount - 1) {
            if (comboDoneSlideId >= 0) {
                openIconSlide(0, comboDoneSlideId);
            }
            stateA = 3;
            return;
        }
        if (cooldown > 0) {
            return;
        }
        // inputMap holds pairs: the even entry is the key tested, the odd one is the input value
        // 0..3. Only the first pressed key counts in each update.
        for (int i = 0; i < 4; i++) {
            if (isJustPressed(inputMap[i * 2])) {
                registerInput(inputMap[i * 2 + 1]);
                return;
            }
        }
    }

    private static void registerInput(int input) {
        lastInput = input;
        // Blocks further input for five updates; drawPanel2 also nudges the cursor by pulseOffsets
        // while this is above zero.
        cooldown = 5;
        // a new attempt starts after a missed input
        if (historyLength > 0 && inputHistory[historyLength - 1] >= 4) {
            historyLength = 0;
        }
        // comboStep + 1 stays in range because updateTitle stops taking input once comboStep
        // reaches argCount - 1, so inputHistory never holds more than argCount - 1 entries.
        if (comboSequence[comboStep + 1] == lastInput) {
            comboStep++;
            inputHistory[historyLength++] = lastInput;
            playSound(3, false);
        } else {
            comboStep = 0;
            // Misses are stored as input + 4, so history values 0..3 are hits and 4..7 are misses;
            // drawPanel2 draws the two kinds from sprite rows 1 and 2.
            inputHistory[historyLength++] = lastInput + 4;
            playSound(4, false);
            if (comboMissSlideId >= 0) {
                openIconSlide(0, comboMissSlideId);
            }
        }
    }

    private static void releaseImages() {
        tileImage = null;
        backgroundImage2 = null;
        cursorImage2 = null;
        spriteSheet = null;
    }

    private static void drawPanel2() {
        // Subtraction binds tighter than the shift, so left is (screenWidth - 176) / 2; a screen
        // width of 240 gives 32.
        int clipX = canvasGraphics.getClipX(),
                clipY = canvasGraphics.getClipY(),
                clipWidth = canvasGraphics.getClipWidth(),
                clipHeight = canvasGraphics.getClipHeight(),
                left = screenWidth - 176 >> 1,
                top = screenHeight - 128 >> 1;
        canvasGraphics.clipRect(0, top, screenWidth, 128);
        for (int y = 0; y < 128; y += tileImage.getHeight()) {
            for (int x = 0; x < screenWidth; x += tileImage.getWidth()) {
                canvasGraphics.drawImage(tileImage, x, y + top, 20);
            }
        }
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Black bars above and below when the screen is taller than the 128-pixel panel.
        if (top > 0) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, top);
            canvasGraphics.fillRect(0, top + 128, screenWidth, screenHeight - top - 128);
        }
        canvasGraphics.drawImage(backgroundImage2, left + 27, top + 26, 20);
        // spriteSheet is a grid of 4 columns by 3 rows: row 0 arrows, row 1 hits, row 2 misses.
        int cellW = spriteSheet.getWidth() >> 2,
                cellH = spriteSheet.getHeight() / 3;
        int spare = 0;
        int historyX = Math.max(cellW, left + cellW);
        int halfCell;
        // Keeps the history row at least half a cell from the top edge and one cell from the left.
        int historyY = Math.max(halfCell = (cellH >> 1) + 1, top + halfCell);
        for (int h = 0; h < historyLength; h++) {
            int icon = inputHistory[h];
            int row = 1;
            if (inputHistory[h] >= 4) {
                icon -= 4;
                row = 2;
            }
            drawSprite2(icon, row, historyX + h * (cellW + 2), historyY);
        }
        // The four arrows move towards and away from the panel centre as pulseIndex steps through
        // pulseTable.
        if (stateA == 2 && clickState < 0) {
            canvasGraphics.translate(left + 64, top + 62);
            int pulse = pulseTable[pulseIndex];
            drawSprite2(0, 0, 0, -32 + pulse);
            drawSprite2(1, 0, 0, 32 - pulse);
            drawSprite2(2, 0, -32 + pulse, 0);
            drawSprite2(3, 0, 32 - pulse, 0);
            canvasGraphics.translate(-(left + 64), -(top + 62));
        }
        left += 63;
        top += 18;
        if (cooldown > 0) {
            // lastInput must be 0..3 so that it indexes a pair in pulseOffsets.
            left += pulseOffsets[lastInput * 2];
            top += pulseOffsets[lastInput * 2 + 1];
        }
        canvasGraphics.drawImage(cursorImage2, left, top, 20);
    }

    /**
     * Draws cell (index, frame) of spriteSheet centred on (x, y), clipped to one cell; the clip in
     * force before the call is restored.
     */
    private static void drawSprite2(int index, int frame, int x, int y) {
        int clipX = canvasGraphics.getClipX(),
                clipY = canvasGraphics.getClipY(),
                clipWidth = canvasGraphics.getClipWidth(),
                clipHeight = canvasGraphics.getClipHeight(),
                cellW = spriteSheet.getWidth() >> 2,
                cellH = spriteSheet.getHeight() / 3,
                cx = x - (cellW >> 1),
                cy = y - (cellH >> 1);
        canvasGraphics.clipRect(cx, cy, cellW, cellH);
        // Anchor 20 is TOP | LEFT, so the sheet is shifted until the wanted cell lies under the
        // clip.
        canvasGraphics.drawImage(spriteSheet, cx - cellW * index, cy - cellH * frame, 20);
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void startLayout(int mode) {
        if (mode == 1) {
            layoutTable = layoutA;
            modeIndex = 4;
        } else if (mode == 2) {
            layoutTable = layoutB;
            modeIndex = 5;
        } else {
            // Any other mode returns before the scene or any image is touched.
            return;
        }
        resetScene();
        loadSprite(modeIndex);
        callback = sprites[modeIndex];
        selectSprite(modeIndex, 0);
        cursorSprite = loadImage(26);
        if (mode == 1) {
            tileImage = loadImage(23);
        } else {
            tileImage = loadImage(24);
        }
        spriteSheet = loadImage(10);
        // layoutTable holds one x,y pair per piece, relative to the board's inner corner at (42,
        // 48).
        pieceCount = layoutTable.length >> 1;
        pieceXY = new int[pieceCount * 2];
        pieceTargetXY = new int[pieceCount * 2];
        pieceDone = new byte[pieceCount];
        // scatter every piece but the fixed one over distinct free slots
        int used = 0;
        for (int i = 0; i < pieceCount; i++) {
            if (i != 8) {
                int slot = randomInt(0, (slotPositions.length >> 1) - 1);
                while ((used & 1 << slot) > 0) {
                    slot++;
                    if (slot >= slotPositions.length >> 1) {
                        slot = 0;
                    }
                }
                used |= 1 << slot;
                // Slot x 0 puts the piece just left of the board edge at 42, and 133 just right of
                // it. Any other value centres the piece on the slot, e.g. slot x 100 with width 20
                // gives x 90.
                if (slotPositions[slot * 2] == 0) {
                    pieceXY[i * 2] = 42 - callback.frameWidth[i] - 1;
                } else if (slotPositions[slot * 2] == 133) {
                    pieceXY[i * 2] = slotPositions[slot * 2] + 1;
                } else {
                    pieceXY[i * 2] = slotPositions[slot * 2] - (callback.frameWidth[i] >> 1);
                }
                // Slot y 0 puts the piece just above the board edge at 48, and 160 just below it.
                // Other values centre the piece vertically.
                if (slotPositions[slot * 2 + 1] == 0) {
                    pieceXY[i * 2 + 1] = 48 - callback.frameHeight[i] - 1;
                } else if (slotPositions[slot * 2 + 1] == 160) {
                    pieceXY[i * 2 + 1] = slotPositions[slot * 2 + 1] + 1;
                } else {
                    pieceXY[i * 2 + 1] = slotPositions[slot * 2 + 1] - (callback.frameHeight[i] >> 1);
                }
                pieceDone[i] = 0;
            }
        }
        for (int i = 0; i < pieceCount; i++) {
            pieceTargetXY[i * 2] = layoutTable[i * 2] + 42;
            pieceTargetXY[i * 2 + 1] = layoutTable[i * 2 + 1] + 48;
        }
        // Piece 8 starts on its target and counts as placed, so layoutTable must hold more than 8
        // pairs.
        pieceXY[16] = pieceTargetXY[16];
        pieceXY[17] = pieceTargetXY[17];
        pieceDone[8] = 1;
        // Centres the 176x208 board; with a screen width of 240 this gives offsetX 32. The cursor
        // starts at the board centre (88, 104).
        offsetX = screenWidth - 176 >> 1;
        offsetY = screenHeight - 208 >> 1;
        dragX2 = 88;
        dragY2 = 104;
        dragIndex = -1;
        startSwingCcw();
        updateEntities(false);
        stageA = 0;
        flagX = true;
    }

    /**
     * Runs stageA 0 (intro slide) -> 1 (play) -> 4 (recentre) -> 2 (start the swing) -> 3 (wait,
     * then release and return to the map).
     */
    private static void updateLayout() {
        if (stageA == 0) {
            if (!isSwinging()) {
                if (layoutIntroSlideId >= 0) {
                    openIconSlide(0, layoutIntroSlideId);
                }
                stageA = 1;
            }
            return;
        }
        if (stageA == 3) {
            if (!isSwinging()) {
                releaseLayout();
                restoreMap();
                updateSpriteScreen(activeEntry);
                resumeMap();
                flagX = false;
            }
            return;
        }
        if (stageA == 2) {
            startSwingCw();
            stageA = 3;
            return;
        }
        if (stageA == 4) {
            // slide the board back to the centre before finishing
            int targetX = screenWidth - 176 >> 1;
            // Moves one pixel per axis per update until the board is centred again.
            if (offsetX > targetX) {
                --offsetX;
            } else if (offsetX < targetX) {
                ++offsetX;
            }
            int targetY = screenHeight - 208 >> 1;
            if (offsetY > targetY) {
                --offsetY;
            } else if (offsetY < targetY) {
                ++offsetY;
            }
            if (offsetX == targetX && offsetY == targetY) {
                if (layoutDoneSlideId >= 0) {
                    openIconSlide(0, layoutDoneSlideId);
                }
                stageA = 2;
            }
            return;
        }
        if (allPlaced()) {
            stageA = 4;
            return;
        }
        if (isPressed(1)) {
            // The cursor moves 4 pixels per update and stays within the board, 0..176 by 0..208.
            dragY2 = Math.max(0, dragY2 - 4);
        } else if (isPressed(2)) {
            dragY2 = Math.min(208, dragY2 + 4);
        }
        if (isPressed(4)) {
            dragX2 = Math.max(0, dragX2 - 4);
        } else if (isPressed(8)) {
            dragX2 = Math.min(176, dragX2 + 4);
        }
        // Scrolls the board when the cursor passes a screen edge, so the part under the cursor
        // comes into view.
        if (dragX2 + offsetX < 0) {
            offsetX = -dragX2;
        } else if (dragX2 + offsetX >= screenWidth) {
            offsetX = screenWidth - dragX2;
        }
        if (dragY2 + offsetY < 0) {
            offsetY = -dragY2;
        } else if (dragY2 + offsetY >= screenHeight) {
            offsetY = screenHeight - dragY2;
        }
        if (isJustPressed(16)) {
            if (dragIndex >= 0) {
                int diffX = pieceXY[dragIndex * 2] - pieceTargetXY[dragIndex * 2];
                int diffY = pieceXY[dragIndex * 2 + 1] - pieceTargetXY[dragIndex * 2 + 1];
                // A drop within 8 pixels of the target on both axes snaps the piece home and locks
                // it; any other drop leaves it where it is.
                if (Math.abs(diffX) <= 8 && Math.abs(diffY) <= 8) {
                    pieceXY[dragIndex * 2] = pieceTargetXY[dragIndex * 2];
                    pieceXY[dragIndex * 2 + 1] = pieceTargetXY[dragIndex * 2 + 1];
                    pieceDone[dragIndex] = 1;
                    dragIndex = -1;
                } else {
                    dragIndex = -1;
                }
            } else {
                int nearest;
                if ((nearest = findNearest()) >= 0) {
                    dragIndex = nearest;
                }
            }
        }
        if (dragIndex >= 0) {
            // The carried piece is kept centred on the cursor.
            pieceXY[dragIndex * 2] = dragX2 - (callback.frameWidth[dragIndex] >> 1);
            pieceXY[dragIndex * 2 + 1] = dragY2 - (callback.frameHeight[dragIndex] >> 1);
        }
    }

    private static void releaseLayout() {
        callback = null;
        pieceXY = null;
        pieceTargetXY = null;
        pieceDone = null;
        // modeIndex must still hold the mode set by startLayout, so this runs before another
        // startLayout.
        unloadSprite(modeIndex);
        cursorSprite = null;
        tileImage = null;
        spriteSheet = null;
    }

    private static boolean allPlaced() {
        for (int i = 0; i < pieceCount; i++) {
            if (pieceDone[i] <= 0) {
                return false;
            }
        }
        return true;
    }

    // Loose piece under the cursor whose centre is closest to it, or -1.
    private static int findNearest() {
        int best = -1, bestDist = -1;
        for (int i = 0; i < pieceCount; i++) {
            if (pieceDone[i] <= 0) {
                int x = pieceXY[i * 2];
                short w = callback.frameWidth[i];
                // Edges count as inside on both axes. Placed pieces are skipped, and on equal
                // distance the lower index wins.
                if (dragX2 >= x && dragX2 <= x + w) {
                    int y = pieceXY[i * 2 + 1];
                    short h = callback.frameHeight[i];
                    if (dragY2 >= y && dragY2 <= y + h) {
                        int distX = x + (w >> 1) - dragX2;
                        int distY = y + (h >> 1) - dragY2;
                        if (best < 0) {
                            best = i;
                            bestDist = distX * distX + distY * distY;
                        } else if (distX * distX + distY * distY < bestDist) {
                            best = i;
                            bestDist = distX * distX + distY * distY;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * rowOffsets slots 2..5 take the frame rectangle, 6..8 are cleared, and 0..1 take the screen
     * position read by drawLogo.
     */
    private static void drawPiece(int index, int x, int y) {
        rowOffsets[2] = callback.frameX[index];
        rowOffsets[3] = callback.frameY[index];
        rowOffsets[4] = callback.frameWidth[index];
        rowOffsets[5] = callback.frameHeight[index];
        rowOffsets[6] = 0;
        rowOffsets[7] = 0;
        rowOffsets[8] = 0;
        selectFrameImage();
        rowOffsets[0] = x;
        rowOffsets[1] = y;
        drawLogo();
    }

    private static void drawLayout() {
        int clipX = canvasGraphics.getClipX(), clipY = canvasGraphics.getClipY(), clipWidth = canvasGraphics.getClipWidth(), clipHeight = canvasGraphics.getClipHeight();
        if (offsetX > 0 || offsetY > 0) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        }
        canvasGraphics.clipRect(0, offsetY, screenWidth, 208);
        // A screen wider than the board gets the tile over its whole width in screen coordinates;
        // otherwise only the board area is tiled, after the translate.
        if (176 < screenWidth) {
            for (int y = offsetY; y < offsetY + 208; y += tileImage.getHeight()) {
                for (int x = 0; x < screenWidth; x += tileImage.getWidth()) {
                    canvasGraphics.drawImage(tileImage, x, y, 20);
                }
            }
        }
        canvasGraphics.translate(offsetX, offsetY);
        if (176 >= screenWidth) {
            for (int y = 0; y < 208; y += tileImage.getHeight()) {
                for (int x = 0; x < 176; x += tileImage.getWidth()) {
                    canvasGraphics.drawImage(tileImage, x, y, 20);
                }
            }
        }
        // Placed pieces are drawn under the frame line, loose ones over it, and the carried piece
        // last so it is on top.
        for (int i = 0; i < pieceCount; i++) {
            if (pieceDone[i] > 0) {
                drawPiece(i, pieceXY[i * 2], pieceXY[i * 2 + 1]);
            }
        }
        canvasGraphics.setColor(248, 248, 248);
        canvasGraphics.setStrokeStyle(1);
        // The frame spans x 41..132 and y 47..159, one pixel outside the board area that starts at
        // (42, 48).
        canvasGraphics.drawRect(41, 47, 91, 112);
        canvasGraphics.setStrokeStyle(0);
        for (int i = 0; i < pieceCount; i++) {
            if (dragIndex == i || pieceDone[i] > 0) {
                continue;
            }
            drawPiece(i, pieceXY[i * 2], pieceXY[i * 2 + 1]);
        }
        if (dragIndex >= 0) {
            drawPiece(dragIndex, pieceXY[dragIndex * 2], pieceXY[dragIndex * 2 + 1]);
        }
        if (stageA == 1) {
            if (dragIndex < 0) {
                canvasGraphics.clipRect(dragX2 - 8, dragY2 - 8, 16, 16);
                canvasGraphics.drawImage(cursorSprite, dragX2 - 8, dragY2 - 8, 20);
            } else {
                // While carrying a piece, the second 16-pixel row of cursorSprite is shown,
                // clipped to 13x11.
                canvasGraphics.clipRect(dragX2 - 6, dragY2 - 5, 13, 11);
                canvasGraphics.drawImage(cursorSprite, dragX2 - 6, dragY2 - 5 - 16, 20);
            }
        }
        canvasGraphics.translate(-offsetX, -offsetY);
        // Restores the clip saved on entry, which also undoes the clipRect calls made above.
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // arrows towards the parts of the board that are off screen
        if (stageA == 1) {
            int cellW = spriteSheet.getWidth() >> 2,
                    cellH = spriteSheet.getHeight() / 3;
            if (offsetY < 0) {
                drawSprite2(0, 0, centerX, cellH >> 1);
            }
            if (offsetY + 208 > screenHeight) {
                drawSprite2(1, 0, centerX, screenHeight - (cellH >> 1));
            }
            if (offsetX < 0) {
                drawSprite2(2, 0, cellW >> 1, arcOffsetY);
            }
            if (offsetX + 176 > screenWidth) {
                drawSprite2(3, 0, screenWidth - (cellW >> 1), arcOffsetY);
            }
        }
    }

    public static void prepareResources() {
        loadResources();
    }

}
