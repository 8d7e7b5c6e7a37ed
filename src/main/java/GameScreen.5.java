import com.hellomoto.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GAMECANVAS
    implements Runnable
{
    public static final String[] resourceNames = {"pack", "personajes", "f", "fa", "carap", "carta"};
    private static int loadStep;
    public static int selection;
    public static boolean inputEnabled = true;
    private static int tickCount = 0;
    private static boolean paused = false;
    public static int[] cardIds;
    private static Graphics cachedGraphics = null;
    private static int[] rowOffsets;
    public static Sprite[] sprites;
    public static int currentSprite;
    public static int currentFrame;
    private static String[] fileNames;
    private static boolean buffsAvailable;
    public static RecordStore recordStore;
    public static byte[] byteBuffer;
    public static int mapWidth;
    private static boolean dirty;
    private static int depth;
    public static int mapHeight;
    public static int layerCount;
    public static int spawnX;
    public static int spawnY;
    public static int currentLevel;
    public static int boardWidth;
    public static int boardHeight;
    public static int currentSuit;
    public static int dealIndex;
    public static int coinCount;
    public static int ammo;
    public static int bonusPoints;
    public static int cameraRoll;
    public static int livesLeft;
    public static int stepCount;
    public static byte cardFlags[];
    public static byte cardRanks[];
    public static byte cardSuits[];
    public static short spriteIds[];
    public static short spriteSlots[];
    private static short cardRotations[];
    private static int pageX;
    private static int pageY;
    private static int dragX;
    private static int dragY;
    private static int anchorX;
    private static int anchorY;
    private static int frameIndex;
    private static int animSpeed;
    private static int animTarget;
    private static int itemCount;
    private static int landTimer;
    private static int minBound;
    private static Graphics backBuffer;
    public static int cameraX;
    public static int cameraY;
    public static int screenDepth;
    private static int animPhase;
    private static int animDelay;
    private static int clipY;
    private static byte dataTable[];
    private static short anchorXs[];
    private static short anchorYs[];
    private static int menuX;
    private static byte bitmapData[];
    private static int entryCount;
    private static int entityLevels[];
    private static byte cardStates[];
    private static int entryLinks[];
    private static int entryTargetB[];
    private static int entryCells[];
    private static int entryParamA[];
    private static int entryParamB[];
    private static int byteIds[];
    private static byte entryBytes[];
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int arcOffsetY;
    private static int fadeStep2;
    private static int fadeTimer;
    private static Graphics canvasGraphics;
    private static boolean advancedUi;
    private static int pendingSound;
    private static int blinkTimer;
    private static int animCounter;
    private static Image backgroundImage;
    private static Image buttonImage;
    private static int animStep;
    private static int hoverIndex;
    private static int dialogX;
    private static int dialogY;
    private static int dialogTop;
    private static int battleStep;
    private static int entryTotal;
    private static int colWidth;
    private static int commandPos;
    private static int soundTick;
    private static int infoX;
    private static int infoY;
    private static int defaultValue;
    private static int firstVisible;
    private static int lastVisible;
    private static int hoverX;
    private static int downArrowY;
    private static int hitCount;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int flipX;
    private static int charDelay;
    private static int delayFrames;
    private static int bounceHeight;
    private static int animFrame;
    private static int cursorDelay;
    private static int blinkCount;
    private static int bannerX;
    private static int cardCount;
    private static int highlightX;
    private static int highlightY;
    private static int cardSelected;
    private static int dropCount;
    private static int dragDir;
    private static int cellZ;
    private static int flipCount;
    private static int bonusCount;
    private static int pushDir;
    private static int nextX;
    private static int nextY;
    private static int nextDir;
    /**
     * -1 when no card move is in progress.
     */
    private static int selectedSlot2;
    private static int swingSpeed;
    /**
     * Above 0 an arc is drawn, 1..359 counts as swinging, and -1 is cleared.
     */
    private static int swingAngle;
    private static int labelX;
    private static int labelY;
    private static int labelX2;
    private static int scriptS003;
    private static int scriptS004;
    private static int scriptS011;
    private static int scriptS010;
    private static int scriptS007;
    private static int scriptS005;
    private static int newIndex;
    private static int loadIndex;
    private static int saveX;
    private static int saveY;
    private static boolean gameStarted;
    private static int gameState;
    private static int saveLevel;
    private static int goldAmount;
    private static int saveMoves;
    private static int lastCard;
    private static int charX;
    private static int busyAnim;
    private static int hintPile;
    private static int entId;
    private static int exitObjId;
    private static int activeEntry;
    private static int activeKind;
    private static int winMoves[];
    private static boolean autoPlay;
    private static int clickState;
    private static int animState;
    private static int boardOffsetY;
    private static Image panelImage;
    private static boolean dealing;
    private static boolean collecting;
    private static int dragSource;
    private static int hitY;
    private static boolean inputLocked;
    private static boolean canStart;
    private static boolean flagX;
    private static Sprite callback;

    private static void tickGame() {
        if (gameStarted) {
            handleStateMachine();
            return;
        }
        // Falls through to startGame2 when key 131072 was just pressed, or when key 262144 was
        // just pressed unless a text is up (clickState >= 0) with animState 4. Otherwise the
        // normal tick below runs.
        if (!isJustPressed(131072) && (clickState >= 0 && (clickState < 0 || animState == 4) || !isJustPressed(262144))) {
            // A running swing freezes all other game logic until it ends.
            if (isSwinging()) {
                advanceSwing();
                return;
            }
            if (inputLocked) {
                inputLocked = false;
                if (hitY < 0) {
                    if (exitObjId >= 0) {
                        resetText(exitObjId);
                        return;
                    }
                } else if (entId >= 0) {
                    resetText(entId);
                    return;
                }
            }
            if (canStart) {
                tickCooldown();
            }
            updateAllSlots();
            updateTargets();
            advanceTiles();
            if (selectedSlot2 >= 0) {
                stepCardMove();
                return;
            }
            if (autoPlay) {
                stopAutoPlay();
                return;
            }
            // Falls through only when the text closed during this tick and canStart is false.
            // Otherwise the rest of the tick is skipped.
            if (clickState >= 0) {
                updateText();
                if (canStart) {
                    return;
                }
                if (clickState >= 0) {
                    return;
                }
            }
            if (!dealing && !collecting) {
                if (canStart) {
                    updateTitle();
                    return;
                }
                if (flagX) {
                    updateLayout();
                    return;
                }
                if (bonusCount > 0) {
                    collectTokens();
                    return;
                }
                if (isRunning()) {
                    runCardSequence();
                    return;
                }
                if (isDealMode() && spriteCount() != 1) {
                    setPlayerTurn(1, true);
                }
                if (getVar(0) > 0) {
                    setVar(0, 0);
                    updateScene();
                    if (getVar(3) > 0) {
                        startSwingCcw();
                        updateEntities(false);
                    }
                    return;
                }
                if (isFinished(activeEntry)) {
                    autoHintMove();
                }
                return;
            }
            scrollList();
            return;
        }
        startGame2();
    }

    private static void updateOverlay() {
        if (gameStarted) {
            advanceMenuDelay();
            return;
        }
        if (clickState >= 0) {
            startFlash();
            return;
        }
        if (dealing || collecting) {
            updateList();
        }
    }

    private static void paintScreen() {
        if (gameStarted) {
            // The board is drawn behind the panel in states 0, 1 and 3, but not in 2 and 4.
            if (gameState != 4 && gameState != 2) {
                if (canStart) {
                    drawPanel2();
                } else if (flagX) {
                    drawLayout();
                } else {
                    paintBoard(canvasGraphics);
                }
                fillSwingArc();
            }
            drawFrameByState();
            return;
        }
        if (clickState >= 0) {
            // Keeps board drawing out of the bottom boardOffsetY + 20 pixels, where drawTextPanel
            // draws.
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight - boardOffsetY - 20);
        }
        if (canStart) {
            drawPanel2();
        } else if (flagX) {
            drawLayout();
        } else if ((dealing || collecting) && dragSource == 0 || !dealing && !collecting) {
            paintBoard(canvasGraphics);
        }
        if (clickState >= 0) {
            drawTextPanel();
        }
        if (dealing || collecting) {
            drawList();
        }
        fillSwingArc();
    }

    /**
     * Odd directions move 4 px per tick and even ones 8, with no step larger than bonusCount.
     * Example: bonusCount 10 going direction 2 takes 8, then 2. The animation restarts only when
     * its target differs from lastCard; otherwise only the facing changes.
     */
    private static void collectTokens() {
        int step = 8;
        if ((pushDir & 1) > 0) {
            step = 4;
        }
        if (getSlotTarget(activeKind) != lastCard) {
            initSlot(activeKind, lastCard, pushDir, 2, true);
        } else {
            setSlotPriority(activeKind, pushDir);
        }
        slideSlot(activeEntry, pushDir, Math.min(bonusCount, step));
        bonusCount -= Math.min(bonusCount, step);
        // The last step refreshes the sprite's screen state. Earlier steps only redraw.
        if (bonusCount == 0) {
            updateSpriteScreen(activeEntry);
        } else {
            redrawPile(activeEntry);
        }
        scanNeighbors();
    }

    /**
     * Picks a pixel waypoint at the edge of the card's cell next to the target cell. nextDir is
     * only ever 1 or 5. The old cell is saved from cameraX/cameraY before setCellFromSprite,
     * because both calls write those same fields.
     */
    private static void moveCardToSlot(int slot) {
        int entity;
        entity = entryCells[slot];
        setCellFromIndex(entity);
        int oldX = cameraX;
        int oldY = cameraY;
        setCellFromSprite(activeEntry);
        // Same cell: the low 6 bits are the offsets inside a 64-pixel cell. If the x offset is at
        // least the y offset, the waypoint is 2 px inside the top-right corner; otherwise it is 2
        // px inside the bottom-left corner.
        if (cameraX == oldX && cameraY == oldY) {
            if ((spriteIds[activeEntry] & 0x3f) >= (spriteSlots[activeEntry] & 0x3f)) {
                // toPixel(c) + 64 - 2 is 2 px inside the far edge of cell c, and toPixel(c) + 2 is
                // 2 px inside its near edge.
                nextX = toPixel(oldX) + 64 - 2;
                nextY = toPixel(oldY) + 2;
                nextDir = 5;
            } else {
                nextX = toPixel(oldX) + 2;
                nextY = toPixel(oldY) + 64 - 2;
                nextDir = 1;
            }
        } else if (cameraX == oldX - 1 && cameraY == oldY - 1) {
            if (isBlocked(oldX - 1, oldY, 1) && isBlocked(oldX, oldY - 1, 1)) {
                nextX = toPixel(oldX - 1) + 64 - 2;
                nextY = toPixel(oldY - 1) + 64 - 2;
                nextDir = 1;
            } else if (isBlocked(oldX, oldY - 1, 1)) {
                setDropLeftUp(oldX, oldY);
            } else if (isBlocked(oldX - 1, oldY, 1)) {
                setDropRightDown(oldX, oldY);
            } else if (isBlocked(oldX + 1, oldY - 1, 1)) {
                setDropLeftUp(oldX, oldY);
            } else {
                setDropRightDown(oldX, oldY);
            }
        } else if (cameraX == oldX - 1 && cameraY == oldY) {
            setDropLeftUp(oldX, oldY);
        } else if (cameraX == oldX && cameraY == oldY - 1) {
            setDropRightDown(oldX, oldY);
        } else if (cameraX == oldX - 1 && cameraY == oldY + 1) {
            nextX = toPixel(oldX - 1) + 64 - 2;
            nextY = toPixel(oldY + 1) + 2;
            nextDir = 1;
        } else if (cameraX == oldX + 1 && cameraY == oldY - 1) {
            nextX = toPixel(oldX + 1) + 2;
            nextY = toPixel(oldY - 1) + 64 - 2;
            nextDir = 5;
        } else if (cameraX == oldX + 1 && cameraY == oldY + 1) {
            if (isBlocked(oldX, oldY + 1, 1) && isBlocked(oldX + 1, oldY, 1)) {
                nextX = toPixel(oldX + 1) + 2;
                nextY = toPixel(oldY + 1) + 2;
                nextDir = 5;
            } else if (isBlocked(oldX + 1, oldY, 1)) {
                setDropLeftDown(oldX, oldY);
            } else if (!isBlocked(oldX, oldY + 1, 1)) {
                if (isBlocked(oldX + 1, oldY - 1, 1)) {
                    setDropLeftDown(oldX, oldY);
                } else {
                    setDropRightUp(oldX, oldY);
                }
            } else {
                setDropRightUp(oldX, oldY);
            }
        } else if (cameraX == oldX && cameraY == oldY + 1) {
            setDropLeftDown(oldX, oldY);
        } else {
            setDropRightUp(oldX, oldY);
        }
        drawCardSprite(slot, sideFrame(nextDir));
        initSlot(activeKind, lastCard, getSlotPriority(activeKind), 2, true);
        // A non-negative selectedSlot2 makes tickGame call stepCardMove each tick until the
        // waypoint is reached.
        selectedSlot2 = slot;
    }

    private static void setDropLeftUp(int cellX, int cellY) {
        if (isBlocked(cellX - 1, cellY + 1, 1)) {
            nextX = toPixel(cellX - 1) + 64 - 2;
            nextY = toPixel(cellY) + 64 - 2;
            nextDir = 1;
        } else {
            nextX = toPixel(cellX - 1) + 64 - 2;
            nextY = toPixel(cellY + 1) + 2;
            nextDir = 1;
        }
    }

    private static void setDropRightDown(int cellX, int cellY) {
        if (isBlocked(cellX + 1, cellY - 1, 1)) {
            nextX = toPixel(cellX) + 64 - 2;
            nextY = toPixel(cellY - 1) + 64 - 2;
            nextDir = 5;
        } else {
            nextX = toPixel(cellX + 1) + 2;
            nextY = toPixel(cellY - 1) + 64 - 2;
            nextDir = 5;
        }
    }

    private static void setDropLeftDown(int cellX, int cellY) {
        if (isBlocked(cellX - 1, cellY + 1, 1)) {
            nextX = toPixel(cellX) + 2;
            nextY = toPixel(cellY + 1) + 2;
            nextDir = 1;
        } else {
            nextX = toPixel(cellX - 1) + 64 - 2;
            nextY = toPixel(cellY + 1) + 2;
            nextDir = 1;
        }
    }

    private static void setDropRightUp(int cellX, int cellY) {
        if (isBlocked(cellX + 1, cellY - 1, 1)) {
            nextX = toPixel(cellX + 1) + 2;
            nextY = toPixel(cellY) + 2;
            nextDir = 5;
        } else {
            nextX = toPixel(cellX + 1) + 2;
            nextY = toPixel(cellY - 1) + 64 - 2;
            nextDir = 5;
        }
    }

    /**
     * Skipped when entryParamB is negative, the card state is 3, or there is no link. The target
     * slot is allocated only when first needed.
     */
    private static void drawCardSprite(int slot, int offset) {
        if (entryParamB[slot] >= 0 && cardStates[slot] != 3 && entryLinks[slot] >= 0) {
            if (entryTargetB[slot] < 0) {
                entryTargetB[slot] = allocSlot(entryLinks[slot]);
            }
            initSlot(entryTargetB[slot], entryParamB[slot], offset, 16, true);
        }
    }

    private static void showHintPile() {
        initSlot(activeKind, busyAnim, getSlotPriority(activeKind), 2, true);
    }

    private static void drawCursorAt(int priority) {
        setSlotPriority(activeKind, priority);
    }

    private static void showLastPile() {
        initSlot(activeKind, charX, getSlotPriority(activeKind), 0, false);
    }

    /**
     * Faces the active entry toward the linked one by comparing their screenDepth: 1 if the active
     * one's depth is greater or equal, else 5. entryTargetB is allocated lazily on first use.
     */
    private static void drawSlotStack(int slot) {
        int dir = 0;
        if (entryLinks[slot] >= 0) {
            computeScreenPos(spriteIds[activeEntry], spriteSlots[activeEntry]);
            int zBefore = screenDepth;
            computeScreenPos(spriteIds[entryLinks[slot]], spriteSlots[entryLinks[slot]]);
            dir = zBefore >= screenDepth ? 1 : 5;
            drawCursorAt(sideFrame(dir));
        }
        if (entryParamA[slot] >= 0 && entryLinks[slot] >= 0) {
            if (entryTargetB[slot] < 0) {
                entryTargetB[slot] = allocSlot(entryLinks[slot]);
            }
            initSlot(entryTargetB[slot], entryParamA[slot], dir, 2, true);
        }
    }

    /**
     * Does nothing for entries on another level. An unlinked entry uses its cell's toPixel + 32 as
     * the depth to compare against.
     */
    private static void drawSlotAlt(int slot) {
        if (entityLevels[slot] != currentLevel) return;
        computeScreenPos(spriteIds[activeEntry], spriteSlots[activeEntry]);
        int zBefore = screenDepth;
        if (entryLinks[slot] >= 0) {
            computeScreenPos(spriteIds[entryLinks[slot]], spriteSlots[entryLinks[slot]]);
        } else {
            setCellFromIndex(entryCells[slot]);
            screenDepth = toPixel(cameraX) + 32;
        }
        int dir = zBefore >= screenDepth ? 5 : 1;
        drawCursorAt(dir);
    }

    private static void drawSlotSprite(int slot) {
        if (entryTargetB[slot] >= 0) {
            drawCardSprite(slot, getSlotPriority(entryTargetB[slot]));
        }
    }

    /**
     * A negative id does nothing, and 0 means the active pile itself. Otherwise only the first
     * entry whose byteIds matches is used, and an id with no match does nothing.
     */
    private static void applyPileAction(int id) {
        if (id < 0) {
            return;
        }
        if (id == 0) {
            showHintPile();
            return;
        }
        for (int index = 0; index < entryCount; index++) {
            if (byteIds[index] != id) continue;
            drawSlotStack(index);
            return;
        }
    }

    /**
     * Same id rules as applyPileAction.
     */
    private static void applyFlipAction(int id) {
        if (id < 0) {
            return;
        }
        if (id == 0) {
            showLastPile();
            return;
        }
        for (int index = 0; index < entryCount; index++) {
            if (byteIds[index] != id) continue;
            drawSlotSprite(index);
            return;
        }
    }

    /**
     * Moves at most 8 px per tick, finishing the x axis before starting y. Directions are 6 for
     * left, 2 for right, 0 for up and 4 for down. Example: 20 px to the right takes steps of 8, 8
     * and 4.
     */
    private static void stepCardMove() {
        scanNeighbors();
        short curX = spriteIds[activeEntry];
        short curY = spriteSlots[activeEntry];
        if (nextX != curX) {
            int step = Math.min(8, Math.abs(nextX - curX));
            if (nextX < curX) {
                slideSlot(activeEntry, 6, step);
                setSlotPriority(activeKind, 6);
            } else {
                slideSlot(activeEntry, 2, step);
                setSlotPriority(activeKind, 2);
            }
            redrawPile(activeEntry);
            return;
        }
        if (nextY != curY) {
            int step = Math.min(8, Math.abs(nextY - curY));
            if (nextY < curY) {
                slideSlot(activeEntry, 0, step);
                setSlotPriority(activeKind, 0);
            } else {
                slideSlot(activeEntry, 4, step);
                setSlotPriority(activeKind, 4);
            }
            redrawPile(activeEntry);
            return;
        }
        // On arrival this restores the idle animation and resets the card state, unless that state
        // is 3.
        initSlot(activeKind, charX, nextDir, 0, false);
        if (cardStates[selectedSlot2] != 3) {
            cardStates[selectedSlot2] = 0;
        }
        updateEntities(false);
        // selectedSlot2 is cleared before activateEntry, so any new move that activateEntry starts
        // is not wiped out afterwards.
        int prev = selectedSlot2;
        selectedSlot2 = -1;
        activateEntry(prev);
    }

    private static void clearSwing() {
        swingAngle = -1;
    }

    private static void startSwingCcw() {
        swingSpeed = -22;
        swingAngle = 359;
    }

    private static void startSwingCw() {
        swingSpeed = 22;
        swingAngle = 1;
    }

    /**
     * True only for 1..359. So 0 and 360 (both ends of a finished swing) and the -1 from
     * clearSwing all count as idle.
     */
    private static boolean isSwinging() {
        if (swingAngle <= 0 || swingAngle >= 360) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clamps to exactly 0 or 360, which ends isSwinging. With the 22 step, a counter-clockwise
     * swing from 359 reaches 0 on its 17th tick, and a clockwise one from 1 reaches 360 on its
     * 17th tick.
     */
    private static void advanceSwing() {
        swingAngle += swingSpeed;
        if (swingSpeed < 0 && swingAngle < 0) {
            swingAngle = 0;
        } else if (swingSpeed > 0 && swingAngle > 360) {
            swingAngle = 360;
        }
    }

    /**
     * Nothing is drawn at 0 or below, and 360 fills the whole oval. The oval is twice the screen
     * in each axis, centred at (screenWidth - centerX, screenHeight - arcOffsetY). The angle runs
     * counter-clockwise from three o'clock, as fillArc defines it.
     */
    private static void fillSwingArc() {
        if (swingAngle <= 0) {
            return;
        } else {
            canvasGraphics.setColor(0);
            canvasGraphics.fillArc(0 - centerX, 0 - arcOffsetY, screenWidth + screenWidth, screenHeight + screenHeight, 0, swingAngle);
            return;
        }
    }

    /**
     * Only the first call builds the menu. Later calls do nothing until gameStarted is cleared.
     */
    private static void startGame2() {
        if (!gameStarted) {
            gameStarted = true;
            buildMainMenu(0);
            gameState = 0;
        }
    }

    /**
     * Sends the input states back to their panel states, with a 15-frame delay.
     */
    private static void advanceMenuDelay() {
        if (gameState == 4) {
            gameState = 3;
            delayFrames = 15;
        } else if (gameState == 2) {
            gameState = 1;
            delayFrames = 15;
        }
    }

    private static void buildMainMenu(int layer) {
        resetEntries();
        resetLayout();
        addLayoutItem(readEntry(labelX), 10);
        addLayoutItem(readEntry(labelX2), 11);
        addLayoutItem(readEntry(labelY), 12);
        layoutEntries(screenWidth >> 1, 0, screenHeight, layer);
    }

    private static void drawTitle() {
        if (advancedUi) {
            drawMenuBoxAlt();
            return;
        } else {
            drawMenuBox();
            return;
        }
    }

    private static void drawMenuBox() {
        drawCardRowPair(scriptS003, scriptS004, scriptS005, 13, false);
        layoutEntries(screenWidth >> 1, 0, screenHeight, 0);
    }

    private static void drawMenuBoxAlt() {
        drawCardRowSet(scriptS004, scriptS007, scriptS010, scriptS011, scriptS005, 13, false);
        layoutEntries(screenWidth >> 1, 0, screenHeight, 0);
    }

    /**
     * Exactly one of the row-9 entries is kept and the rest are cleared. In deal mode,
     * byteBuffer[3] of 33 picks leftId, 66 picks rightId, and any other value picks centerId.
     * Outside deal mode, topId is used.
     */
    private static void drawCardRowSet(int topId, int leftId, int rightId, int centerId, int buttonId, int buttonRow, boolean showHint) {
        resetEntries();
        highlightY = readEntry(topId);
        cardSelected = readEntry(centerId);
        dropCount = readEntry(rightId);
        dragDir = readEntry(leftId);
        resetLayout();
        if (isDealMode()) {
            if (byteBuffer[3] == 33) {
                addLayoutItem(dragDir, 9);
                clearEntry(cardSelected);
                clearEntry(dropCount);
            } else if (byteBuffer[3] == 66) {
                addLayoutItem(dropCount, 9);
                clearEntry(cardSelected);
                clearEntry(dragDir);
            } else {
                addLayoutItem(cardSelected, 9);
                clearEntry(dropCount);
                clearEntry(dragDir);
            }
            clearEntry(highlightY);
        } else {
            addLayoutItem(highlightY, 9);
            clearEntry(cardSelected);
            clearEntry(dropCount);
            clearEntry(dragDir);
        }
        if (showHint) {
            addLayoutItem(readEntry(12), 17);
        }
        addLayoutItem(readEntry(buttonId), buttonRow);
    }

    private static void drawCardRowPair(int firstId, int secondId, int buttonId, int buttonRow, boolean showHint) {
        resetEntries();
        highlightX = readEntry(firstId);
        highlightY = readEntry(secondId);
        resetLayout();
        if (isDealMode()) {
            addLayoutItem(highlightX, 9);
            clearEntry(highlightY);
        } else {
            addLayoutItem(highlightY, 9);
            clearEntry(highlightX);
        }
        if (showHint) {
            addLayoutItem(readEntry(12), 17);
        }
        addLayoutItem(readEntry(buttonId), buttonRow);
    }

    /**
     * State 0 is menu selection. State 1 becomes 2 and state 3 becomes 4 one tick after their
     * panel opens. In 2, answer 0 opens the buildSaveMenu panel and answer 1 returns to 0. In 4,
     * answer 0 saves and resumes, and answer 1 resumes without saving. Any other answer keeps
     * waiting.
     */
    private static void handleStateMachine() {
        switch (gameState) {
            case 0: // '\0'
                updateSelection();
                break;

            case 3: // '\003'
                gameState = 4;
                break;

            case 1: // '\001'
                gameState = 2;
                break;

            case 2: // '\002'
                int result;
                if ((result = pollPanelInput()) == 0) {
                    buildSaveMenu();
                } else if (result == 1) {
                    gameState = 0;
                }
                break;

            case 4: // '\004'
                if ((result = pollPanelInput()) == 0) {
                    writeSaveData();
                    resumeGame();
                } else if (result == 1) {
                    resumeGame();
                }
                break;

            default:
                break;
        }
    }

    private static void drawFrameByState() {
        switch (gameState) {
            case 0: // '\0'
                refreshCommands();
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 1: // '\001'
            case 2: // '\002'
                drawPanel();
                break;

            default:
                break;
        }
    }

    private static void initNewGame() {
        releaseLayout();
        releaseImages();
        panelImage = null;
        loadAssets();
        clearAssets();
        setupAssets();
        unloadSprite(1);
        unloadSprite(0);
        backgroundImage = loadImage(21);
        buttonImage = loadImage(22);
        initPanels();
        loadCardSet("b");
        hoverIndex = 0;
    }

    private static void resumeGame() {
        initNewGame();
        showMainMenu();
        setPlayerTurn(0, true);
        cardCount = 0;
    }

    private static void startFreshGame() {
        initNewGame();
        resetPanels();
        hoverIndex = 0;
        startSwingCcw();
        resetEntries();
        setPanelOffset(22, 23);
        int height = buttonImage.getHeight();
        // The panel starts 20 px below the button image and leaves 20 px under it: its height is
        // screenHeight minus the button height minus 40.
        openPanel(0, height + 20, screenHeight - height - 40, 1);
        cardCount = 8;
        fadeStep2 = 5;
    }

    private static void buildLoadMenu() {
        setPanelOffset(loadIndex, loadIndex + 1);
        setLabels(saveX, saveY);
        openPanel(1, 20, screenHeight - 40, 1);
        gameState = 1;
    }

    private static void buildSaveMenu() {
        setPanelOffset(newIndex, newIndex + 1);
        setLabels(saveX, saveY);
        openPanel(1, 20, screenHeight - 40, 1);
        gameState = 3;
    }

    /**
     * Save layout: byte 4 = 1 marks a save (isSaveValid checks it), byte 5 is the level, bytes 6-7
     * and 8-9 hold goldAmount and saveMoves high byte first, and writeState continues from byte
     * 10. Example: goldAmount 300 gives byte 6 = 1 and byte 7 = 44.
     */
    private static void writeSaveData() {
        byteBuffer[4] = 1;
        byteBuffer[5] = (byte)saveLevel;
        byteBuffer[6] = (byte)(goldAmount >> 8);
        byteBuffer[7] = (byte)(goldAmount & 255);
        byteBuffer[8] = (byte)(saveMoves >> 8);
        byteBuffer[9] = (byte)(saveMoves & 255);
        writeState(10);
        flushSave();
    }

    /**
     * Reverses writeSaveData. The & 255 masks undo Java's signed bytes, so the level reads back as
     * 0..255 and each 16-bit pair as 0..65535.
     */
    private static void readSaveData() {
        saveLevel = byteBuffer[5] & 255;
        goldAmount = (byteBuffer[6] & 255) << 8 | byteBuffer[7] & 255;
        saveMoves = (byteBuffer[8] & 255) << 8 | byteBuffer[9] & 255;
        readState(10);
    }

    /**
     * goldAmount and saveMoves take the active entry's spriteIds and spriteSlots values, so a save
     * stores the level plus that pair.
     */
    private static void snapshotState() {
        saveLevel = currentLevel;
        goldAmount = spriteIds[activeEntry];
        saveMoves = spriteSlots[activeEntry];
    }

    private static boolean isSaveValid() {
        if (byteBuffer[4] != 1) {
            return false;
        } else {
            return true;
        }
    }

    public static void fillRegion(int x, int y, int w, int h) {
        setTileAt(x, y, w, h);
    }

    /**
     * Restarts the animation only on a change of direction or once its repeat count is used up, so
     * holding a direction does not restart the cycle every tick. Odd directions step 4 and even
     * ones 8, as in collectTokens.
     */
    private static void playCardMove(int rank) {
        if (getSlotPriority(activeKind) != rank || getSlotRepeat(activeKind) == 0) {
            initSlot(activeKind, lastCard, rank, 2, true);
        }
        if ((rank & 1) > 0) {
            tryMoveEntry(rank, 4, 4);
        } else {
            tryMoveEntry(rank, 8, 8);
        }
        scanNeighbors();
    }

    private static void autoHintMove() {
        snapshotState();
        boolean found = false;
        // winMoves holds triples: two keys that must both be held, then the direction they give
        for (int index = 0; index < winMoves.length; index += 3) {
            if (isPressed(winMoves[index]) && isPressed(winMoves[index + 1])) {
                found = true;
                playCardMove(winMoves[index + 2]);
                break;
            }
        }
        if (!found) {
            initSlot(activeKind, charX, getSlotPriority(activeKind), 0, true);
            int nearest;
            // The nearest-entry move starts only when no direction pair matched and key 16 was
            // just pressed. A negative result from findNearestEntry means nothing in range.
            if (isJustPressed(16) && (nearest = findNearestEntry(activeEntry)) >= 0) {
                moveCardToSlot(nearest);
            }
        }
        redrawPile(activeEntry);
    }

    private static void redrawPile(int slot) {
        updateSpriteScreen(slot);
    }

    private static void startDealAnim() {
        autoPlay = true;
        initSlot(activeKind, hintPile, getSlotPriority(activeKind), 2, false);
    }

    /**
     * Waits for the deal animation to finish before returning to the idle animation.
     */
    private static void stopAutoPlay() {
        if (!isSlotRunning(activeKind)) {
            autoPlay = false;
            initSlot(activeKind, charX, getSlotPriority(activeKind), 0, true);
        }
    }
}
