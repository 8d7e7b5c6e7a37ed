import com.hellomoto.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GAMECANVAS implements Runnable {
    public static final String[] resourceNames = {"pack", "personajes", "f", "fa", "carap", "carta"};
    private static int screenMode;
    private static String[] languageNames;
    private static Thread gameThread;
    public static boolean running = false;
    public static int frameCount;
    private static int tickCount = 0;
    public static Graphics screenGraphics;
    private static Graphics bufferGraphics;
    private static boolean initialized = false;
    public static byte[] textData;
    public static int[] textOffsets;
    private static Graphics offscreenGraphics = null;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int backgroundColor;
    private static final String[] fileNames;
    private static boolean redrawNeeded;
    private static int keyState;
    private static int previousKeyState;
    public static byte[] saveData;
    public static int soundIndex;
    private static int musicIndex;
    private static int soundVolume;
    private static boolean soundPlaying;
    private static int loopCount;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    private static int layerCount;
    private static int tileCount;
    public static short[] tileMap;
    private static short[] collisionMap;
    private static int objectCount;
    private static int activeObjectCount;
    private static int playerX;
    private static int playerY;
    private static int playerDirection;
    private static int playerFrame;
    private static int playerState;
    private static int playerSpeed;
    private static int eventTimer;
    private static int eventStep;
    private static int scriptPosition;
    private static int scriptLength;
    private static int waitTimer;
    private static int fadeColor;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int shakeTimer;
    private static ExtraOptions extras;
    private static byte[] eventData;
    private static short[] objectXs;
    private static short[] objectYs;
    private static int spriteX;
    private static int spriteY;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int spriteFrame;
    private static int animationTimer;
    private static int animationStep;
    private static int textAreaX;
    private static int textAreaY;
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static int textColor;
    private static int textLine;
    private static int dialogSpeaker;
    private static int dialogTimer;
    private static int dialogLength;
    private static int dialogPosition;
    private static byte[] menuLabelData;
    private static int resourceCount;
    private static int[] resourceIds;
    private static byte[] fontWidths;
    private static int initialRoom;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfScreenWidth;
    private static int gameState;
    private static Graphics graphics;
    private static boolean hasVolumeLevels;
    private static int transitionStep;
    private static int transitionTimer;
    private static Image menuImage;
    private static Image headerImage;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static int headerY;
    private static int footerY;
    private static int[] labelStyles;
    private static int menuItemCount;
    private static int[] menuItemLabels;
    private static int[] menuItemActions;
    private static int menuX;
    private static int selectedMenuItem;
    private static int selectedStyle;
    private static int firstVisibleItem;
    private static int upArrowY;
    private static int downArrowY;
    private static int menuStackSize;
    private static int[] menuStack;
    private static int textStart;
    private static int textEnd;
    private static int textBoxType;
    private static int textScroll;
    private static int textBoxHeight;
    private static int textBoxY;
    private static int textBoxDirty;
    private static int selectedButton;
    private static int leftButtonLabel;
    private static int rightButtonLabel;
    private static int textLineCount;
    private static int visibleLineCount;
    private static int textBoxFormat;
    private static int loadingFrame;
    private static int loadingTop;
    private static int loadingPaintCount;
    private static int[] waveSegments;
    private static Image borderImage;
    private static int loadingTitleOffset;
    private static int menuTitle;
    private static int dialogState;
    private static int soundOnLabel;
    private static int soundOffLabel;
    private static int volumeHighLabel;
    private static int volumeMediumLabel;
    private static int volumeLowLabel;
    private static int loadTask;
    private static int stateAfterLoad;
    private static Thread loaderThread;
    private static int activeCutscene;
    private static int s000Index;
    private static int s002Index;
    private static int s001Index;
    private static int s003Index;
    private static int s004Index;
    private static int s010Index;
    private static int s011Index;
    private static int s012Index;
    private static int s005Index;
    private static int s006Index;
    private static int s007Index;
    private static int s008Index;
    private static int s009Index;
    private static int s013Index;
    private static boolean paused;
    private static int savedRoom;
    private static int poidIndex;
    private static int pwalIndex;
    private static int pidlIndex;
    private static int ptalIndex;
    private static int ptakIndex;
    private static int srooIndex;
    private static int eoidIndex;
    private static int esalIndex;
    private static int eentIndex;
    private static int eobjIndex;
    private static int exclIndex;
    private static int flecIndex;
    private static int currentScene;
    private static boolean cutsceneActive;
    private static int snCount;
    private static int[] snIndices;
    private static int pendingEvent;
    private static int selectedObject;
    private static boolean sequenceRunning;
    private static boolean sequenceQueued;
    private static int currentRoom;
    private static int lives;
    private static int previousRoom;
    private static int mCount;
    private static int[] mIndices;
    private static boolean gameOver;
    private static Image overlayImage;
    private static int j000Index;
    private static int j001Index;
    private static int j002Index;
    private static boolean gameWon;
    private static int j100Index;
    private static int j101Index;

    private static void drawMenu() {
        if (upArrowY >= 0) {
            drawUpArrow(menuX, upArrowY);
        }
        drawMenuItems();
        if (downArrowY >= 0) {
            drawDownArrow(menuX, downArrowY);
        }
    }

    private static void pushMenuSelection() {
        // There is no bounds check, so menuStack must be as deep as the deepest menu nesting.
        menuStack[menuStackSize++] = selectedMenuItem;
    }

    /**
     * On an empty stack this returns 0, which selects the first item.
     */
    private static int popMenuSelection() {
        int selection = 0;
        if (menuStackSize != 0) {
            selection = menuStack[--menuStackSize];
        }
        return selection;
    }

    private static void setTextRange(int start, int end) {
        textStart = start;
        textEnd = end;
    }

    private static void setButtonLabels(int left, int right) {
        leftButtonLabel = left;
        rightButtonLabel = right;
    }

    private static void openTextBox(int type, int top, int maxHeight, int format) {
        textBoxType = type;
        setFont(2, 0);
        textLineCount = countTextLines(screenWidth - 16, textStart, textEnd, 0);
        // Lines are 16 px tall, and the box never grows past maxHeight. When it is clipped, the
        // remaining lines are reached by scrolling.
        textBoxHeight = Math.min(maxHeight, textLineCount * 16);
        // The box is centered between top and screenHeight minus the 20 px bottom border. With
        // screenHeight 320, top 60 and height 96, that is 60 + ((320 - 60 - 20 - 96) >> 1) = 132.
        textBoxY = top + (screenHeight - top - 20 - textBoxHeight >> 1);
        textScroll = 0;
        visibleLineCount = textBoxHeight / 16;
        selectedButton = 0;
        textBoxFormat = format;
        // Dirty bits: 1 is the top edge (border or up arrow), 2 is the text body, 4 is the bottom
        // edge (border or down arrow), and 8 is the button row. 7 repaints everything except the
        // buttons.
        textBoxDirty = 7;
        if (type == 1) {
            textBoxDirty |= 8;
        }
        int bottom;
        // keep the buttons below the text on screen
        if (type == 1 && (bottom = textBoxY + textBoxHeight + 20 + 19 + 2) > screenHeight) {
            textBoxY -= bottom - screenHeight;
        }
    }

    private static void selectButton(int button) {
        selectedButton = button;
        textBoxDirty |= 8;
    }

    // Returns the chosen button, or -1 while no choice has been made.
    private static int updateTextBox() {
        if (isKeyHeld(1) && textScroll > 0) {
            textScroll--;
            // Reaching the first line swaps the up arrow back to the top border.
            if (textScroll == 0) {
                textBoxDirty |= 1;
            } else if (textScroll + visibleLineCount < textLineCount) {
                textBoxDirty |= 4;
            }
            textBoxDirty |= 2;
        } else if (isKeyHeld(2) && textScroll + visibleLineCount < textLineCount) {
            textScroll++;
            // Leaving the first line replaces the top border with the up arrow.
            if (textScroll == 1) {
                textBoxDirty |= 1;
            } else if (textScroll + visibleLineCount >= textLineCount) {
                textBoxDirty |= 4;
            }
            textBoxDirty |= 2;
        } else if (textBoxType == 1 && selectedButton == 1 && isKeyPressed(4)) {
            selectButton(0);
        } else if (textBoxType == 1 && selectedButton == 0 && isKeyPressed(8)) {
            selectButton(1);
        } else {
            // Either of these two keys picks a button directly and returns at once, so the
            // highlighted button does not matter.
            if (textBoxType == 1 && isKeyPressed(131072)) {
                selectedButton = 0;
                return selectedButton;
            }
            if (textBoxType == 1 && isKeyPressed(262144)) {
                selectedButton = 1;
                return selectedButton;
            }
            // 393232 equals 131072 | 262144 | 16. For boxes without buttons, the two keys tested
            // above also close the box here.
            if (isKeyPressed(393232)) {
                if (textBoxType == 1) {
                    return selectedButton;
                }
                return 0;
            }
        }
        return -1;
    }

    private static void drawTextBox() {
        if ((textBoxDirty & 1) > 0) {
            if (textScroll > 0) {
                drawUpArrow(halfScreenWidth, textBoxY - 10);
            } else {
                drawTopBorder(textBoxY - 20);
            }
        }
        if ((textBoxDirty & 4) > 0) {
            drawBottomBorder(textBoxY + textBoxHeight);
            if (textScroll + visibleLineCount < textLineCount) {
                drawDownArrow(halfScreenWidth, textBoxY + textBoxHeight + 10);
            }
        }
        if ((textBoxDirty & 2) > 0) {
            graphics.setColor(2442057);
            graphics.fillRect(0, textBoxY, screenWidth, textBoxHeight);
            setFont(2, 0);
            drawTextLines(8, textBoxY, screenWidth - 16, textBoxHeight, textStart, textEnd, textScroll, textBoxFormat);
        }
        if ((textBoxDirty & 8) > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // This is the vertical center of the button row: 20 px below the bottom border, plus 9
            // px and a 2 px gap. drawButton moves up 8 px from it to place the text.
            int buttonY = textBoxY + textBoxHeight + 20 + 9 + 2;
            setFont(2, 0);
            // Both buttons use the wider label's width, so the two frames are the same size.
            int max = Math.max(textWidth(leftButtonLabel), textWidth(rightButtonLabel));
            drawButton(leftButtonLabel, buttonY, max, true, selectedButton == 0);
            drawButton(rightButtonLabel, buttonY, max, false, selectedButton == 1);
        }
        // All parts are repainted only when flagged, and the flags are cleared after each draw.
        // Callers must set bits again for anything that has to be repainted.
        textBoxDirty = 0;
    }

    private static void drawButton(int label, int y, int width, boolean left, boolean selected) {
        // The left button is centered at one quarter of the screen width and the right one at
        // three quarters.
        int centerX = left ? screenWidth >> 2 : screenWidth - (screenWidth >> 2);
        if (selected) {
            drawButtonFrame(centerX, y, width + 38, true);
            setFont(2, 0);
        } else {
            drawButtonFrame(centerX, y, width + 38, false);
            setFont(3, 0);
        }
        y -= 8;
        drawTextAt(centerX - (width >> 1), y, label);
    }

    private static void drawTopBorder(int y) {
        for (int x = 0; x < screenWidth; x += 3) {
            graphics.setClip(x, y, 3, 20);
            // Each 3 px wide strip shows columns 22..24 of borderImage, tiled across the screen.
            // Anchor 20 is TOP | LEFT. The clip is restored afterwards because later drawing
            // assumes the full screen.
            graphics.drawImage(borderImage, x - 22, y, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawBottomBorder(int y) {
        for (int x = 0; x < screenWidth; x += 3) {
            graphics.setClip(x, y, 3, 20);
            // The bottom border tiles columns 25..27 of the same image.
            graphics.drawImage(borderImage, x - 25, y, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void startLoadingAnimation(int top) {
        loadingFrame = 0;
        loadingTop = top;
        loadingPaintCount = 0;
    }

    private static void advanceLoadingAnimation() {
        loadingFrame++;
        if (loadingFrame > 24) {
            loadingFrame = 0;
        }
    }

    private static void drawLoadingAnimation() {
        // The band is centered the same way as a text box: (screenHeight - loadingTop - 20 - 32)
        // >> 1 leaves room for the 20 px bottom border below the 32 px band. Since >> binds looser
        // than -, the whole difference is halved.
        int top = loadingTop + (screenHeight - loadingTop - 20 - 32 >> 1);
        // Borders and title are painted only on the first call after startLoadingAnimation. Later
        // calls repaint only the 32 px band.
        if (loadingPaintCount == 0) {
            drawTopBorder(top - 20);
            setFont(2, 0);
            drawTextAt(screenWidth - textWidth(16) >> 1, top - 10 - loadingTitleOffset, 16);
            drawBottomBorder(top + 32);
            loadingPaintCount++;
        }
        int quarter = screenWidth >> 2;
        graphics.setColor(2442057);
        graphics.fillRect(0, top, screenWidth, 32);
        graphics.setClip(quarter, top, halfScreenWidth, 32);
        // loadingFrame runs 0..24, so each step shifts the wave 1 px left before it wraps.
        int x = quarter * 3 - loadingFrame;
        int startX;
        // draw the wave repeatedly from right to left, brighter towards the center
        do {
            startX = x;
            int y = top + 16;
            for (int i = 0; i < waveSegments.length; i += 2) {
                int slope = waveSegments[i];
                int length = waveSegments[i + 1];
                // abs is quarter at the screen center and 0 at the clip edges. With screenWidth
                // 240 (quarter 60, halfScreenWidth 120), x = 120 gives abs 60 and color
                // (255,255,255), and x = 60 gives abs 0 and color (37,67,73). That edge color is
                // 2442057 (0x254349), the fill color, so the wave fades into the background.
                int abs = Math.abs(quarter - Math.abs(x - halfScreenWidth));
                int red = 37 + abs * 218 / quarter;
                int green = 67 + abs * 188 / quarter;
                int blue = 73 + abs * 182 / quarter;
                // Segments that run past the clip make abs negative, which can push a channel out
                // of range, so every channel is clamped to 0..255.
                int clampedRed = Math.max(0, Math.min(red, 255));
                int clampedGreen = Math.max(0, Math.min(green, 255));
                int clampedBlue = Math.max(0, Math.min(blue, 255));
                graphics.setColor(clampedRed, clampedGreen, clampedBlue);
                graphics.drawLine(x, y, x + length, y + slope * length);
                x += length;
                y += slope * length;
            }
        } while ((x = startX - 24) + 24 > quarter);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void enterMainMenu() {
        showMainMenu();
    }

    private static void showMainMenu() {
        buildMainMenu(0);
        gameState = 5;
    }

    private static void updateDialog() {
        switch (dialogState) {
            case 0:
                updateMenu();
                return;
            case 1:
                {
                    int choice;
                    if ((choice = updateTextBox()) == 0) {
                        stopSound();
                        // Confirming quit stops the sound and clears running, which ends the run
                        // loop.
                        running = false;
                        return;
                    }
                    if (choice == 1) {
                        dialogState = 0;
                        return;
                    }
                    break;
                }
            case 2:
                {
                    int choice;
                    if ((choice = updateTextBox()) == 0) {
                        // saveData[4] is cleared before the game starts when a new game is
                        // confirmed.
                        saveData[4] = 0;
                        startGame();
                        return;
                    }
                    if (choice == 1) {
                        dialogState = 0;
                        return;
                    }
                    break;
                }
            // This is a one-frame state that lets drawDialog paint the background under the
            // new-game confirmation.
            case 3:
                dialogState = 2;
                return;
            case 5:
                {
                    int choice;
                    if ((choice = updateTextBox()) == 0) {
                        stopSound();
                        extras.runFirstOption();
                        return;
                    }
                    if (choice == 1) {
                        dialogState = 0;
                    }
                    break;
                }
            case 6:
                {
                    int choice;
                    if ((choice = updateTextBox()) == 0) {
                        dialogState = 0;
                        extras.runSecondOption();
                        return;
                    }
                    if (choice == 1) {
                        dialogState = 0;
                        return;
                    }
                    break;
                }
            // This is a one-frame state that lets drawDialog paint the background under the quit
            // confirmation.
            case 7:
                dialogState = 1;
                return;
            // State 8 keeps calling continueProcessing until it finishes, then shows the result
            // box in state 9.
            case 8:
                if (isProcessing()) {
                    continueProcessing();
                    return;
                }
                dialogState = 9;
                return;
            case 9:
                {
                    int choice;
                    // Any button on the final box returns to the main menu.
                    if ((choice = updateTextBox()) >= 0) {
                        showMainMenu();
                        dialogState = 0;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void drawDialog() {
        switch (dialogState) {
            case 0:
                drawBackground();
                drawMenu();
                return;
            case 1:
            case 2:
            case 9:
                drawTextBox();
                return;
            // States 3 and 7 last one frame: the background is drawn once and execution falls
            // through to draw the box. updateDialog then moves on to states 2 and 1, which draw
            // only the box.
            case 3:
            case 7:
                drawBackground();
            case 5:
                drawTextBox();
                break;
            case 6:
                drawTextBox();
                return;
            case 8:
                // Anchor 17 is TOP | HCENTER. The header is redrawn every frame while processing,
                // so the full box is flagged dirty to be repainted on top of it.
                graphics.drawImage(headerImage, screenWidth >> 1, headerY, 17);
                textBoxDirty = 7;
                drawTextBox();
                drawProcessing();
                return;
            default:
                break;
        }
    }

    private static void openQuitConfirm() {
        setTextRange(26, 27);
        setButtonLabels(20, 21);
        int height = headerImage.getHeight();
        openTextBox(1, height + 20, screenHeight - height - 40, 1);
        dialogState = 7;
    }

    private static void openNewGameConfirm() {
        setTextRange(27, 28);
        setButtonLabels(20, 21);
        int height = headerImage.getHeight();
        openTextBox(1, height + 20, screenHeight - height - 40, 1);
        dialogState = 3;
    }

    private static void buildMainMenu(int selection) {
        clearMenu();
        resetMenuLayout();
        addMenuItem(menuLabel(0), 0);
        addMenuItem(menuLabel(3), 3);
        addMenuItem(menuLabel(6), 6);
        // The non-short-circuit | calls both checks. The extras entry appears if either option
        // exists.
        if (extras.hasFirstOption() | extras.hasSecondOption()) {
            addMenuItem(menuLabel(19), 14);
        }
        addMenuItem(menuLabel(14), 7);
        layoutCurrentMenu(selection);
    }

    private static void buildPlayMenu(int selection) {
        clearMenu();
        resetMenuLayout();
        addMenuItem(menuLabel(1), 1);
        addMenuItem(menuLabel(2), 2);
        addMenuItem(menuLabel(13), 8);
        layoutCurrentMenu(selection);
    }

    private static void buildHelpMenu() {
        clearMenu();
        resetMenuLayout();
        addMenuItem(menuLabel(4), 4);
        addMenuItem(menuLabel(5), 5);
        addMenuItem(menuLabel(13), 8);
        layoutCurrentMenu(0);
    }

    private static void buildExtrasMenu() {
        clearMenu();
        resetMenuLayout();
        if (extras.hasFirstOption()) {
            addMenuItem(menuLabel(19), 16);
        }
        if (extras.hasSecondOption()) {
            addMenuItem(menuLabel(18), 15);
        }
        addMenuItem(menuLabel(13), 8);
        layoutCurrentMenu(0);
    }

    private static void openSecondExtraConfirm() {
        setTextRange(28, 29);
        setButtonLabels(20, 21);
        int height = headerImage.getHeight();
        openTextBox(1, height + 20, screenHeight - height - 40, 1);
        dialogState = 6;
    }

    private static void openFirstExtraConfirm() {
        setTextRange(29, 30);
        setButtonLabels(20, 21);
        int height = headerImage.getHeight();
        openTextBox(1, height + 20, screenHeight - height - 40, 1);
        dialogState = 5;
    }

    private static void buildSoundOptions(int selection) {
        if (hasVolumeLevels) {
            buildVolumeMenu(selection);
            return;
        }
        buildSoundMenu(selection);
    }

    private static void buildSoundMenu(int selection) {
        boolean outsideGame = false;
        if (!isInGame()) {
            outsideGame = true;
        }
        buildToggleMenu(7, 8, 13, 8, outsideGame);
        layoutCurrentMenu(selection);
    }

    private static void buildVolumeMenu(int selection) {
        boolean outsideGame = false;
        if (!isInGame()) {
            outsideGame = true;
        }
        buildChoiceMenu(8, 11, 10, 9, 13, 8, outsideGame);
        layoutCurrentMenu(selection);
    }

    private static void layoutCurrentMenu(int selection) {
        int halfImageWidth;
        // x is the image's half width plus half of the space left beside it. With screenWidth 240
        // and an image 100 px wide: 50 + (190 >> 1) = 145.
        int x = (halfImageWidth = menuImage.getWidth() >> 1) + (screenWidth - halfImageWidth >> 1);
        int widest = 0;
        for (int i = 0; i < menuItemCount; i++) {
            int label;
            widest = Math.max(labelWidth(label = menuItemLabels[i]), widest);
        }
        // This adds 70 px of margin around the widest label.
        widest += 70;
        // center on screen when the items do not fit next to the image
        if (x + (widest >> 1) > screenWidth) {
            x = halfScreenWidth;
        }
        layoutMenu(x, headerImage.getHeight(), screenHeight - headerImage.getHeight(), selection);
    }

    private static void handleMenuAction(int item) {
        int action;
        switch (action = menuItemActions[item]) {
            case 0:
                // The play submenu appears only when a saved game exists. Otherwise the game
                // starts directly without pushing a selection.
                if (hasSavedGame()) {
                    pushMenuSelection();
                    buildPlayMenu(0);
                    break;
                }
                startGame();
                break;
            case 1:
                {
                    // This pops the entry pushed by action 0, so the stack stays balanced when the
                    // game starts from the play menu.
                    popMenuSelection();
                    startGame();
                    break;
                }
            case 2:
                {
                    popMenuSelection();
                    openNewGameConfirm();
                    break;
                }
            case 3:
                pushMenuSelection();
                buildHelpMenu();
                break;
            case 4:
                pushMenuSelection();
                showTextPage(30, 48);
                break;
            case 5:
                pushMenuSelection();
                showTextPage(48, 55);
                break;
            case 6:
                pushMenuSelection();
                buildSoundOptions(0);
                break;
            case 7:
                openQuitConfirm();
                break;
            case 8:
                {
                    int previous;
                    // Going back restores the main-menu item that was selected before the submenu
                    // opened.
                    buildMainMenu(previous = popMenuSelection());
                    break;
                }
            case 9:
                toggleOption();
                break;
            case 10:
                paused = false;
                // Resuming finishes a pending event first, then a running or queued sequence. Only
                // when none of these exist, and the scene is idle and ready, is the "eobj" event
                // triggered.
                if (pendingEvent >= 0) {
                    resumePendingEvent();
                    break;
                }
                if (!sequenceRunning && !sequenceQueued) {
                    if (!hasActiveDialog() && !isProcessing() && activeCutscene <= 0 && countPendingEvents(0) <= 0 && isSceneReady(currentScene) && eobjIndex >= 0) {
                        triggerEvent(eobjIndex);
                    }
                    break;
                }
                resumeSequence();
                break;
            case 11:
                pushMenuSelection();
                buildGameMenu();
                break;
            case 12:
                leaveGame();
                break;
            case 13:
                {
                    int previous;
                    buildPauseMenu(previous = popMenuSelection());
                    break;
                }
            case 14:
                pushMenuSelection();
                buildExtrasMenu();
                break;
            case 15:
                openSecondExtraConfirm();
                break;
            case 16:
                openFirstExtraConfirm();
                break;
            case 17:
                pushMenuSelection();
                buildSettingsMenu();
                break;
            default:
                break;
        }
        // actions from 32 on select a language
        if (action >= 32 && action < 32 + languageNames.length) {
            // The menu position, not the action number, is stored in saveData[1] and passed to
            // setLanguage.
            saveData[1] = (byte) item;
            setLanguage(item);
            loadTextFile("b");
            // In game, this returns to the pause menu. Otherwise it rebuilds the sound options at
            // the selection that was popped.
            if (gameState == 4) {
                reopenPauseMenu();
                return;
            }
            int previous;
            buildSoundOptions(previous = popMenuSelection());
        }
    }

    private static void toggleOption() {
        toggleSound();
        if (hasVolumeLevels) {
            refreshVolumeMenu();
            return;
        }
        refreshSoundMenu();
    }

    private static void refreshSoundMenu() {
        if (isSoundEnabled()) {
            menuItemLabels[0] = soundOnLabel;
            labelStyles[soundOnLabel] = selectedStyle;
            resetLabelStyle(soundOffLabel);
            refreshMenu();
            return;
        }
        menuItemLabels[0] = soundOffLabel;
        labelStyles[soundOffLabel] = selectedStyle;
        resetLabelStyle(soundOnLabel);
        refreshMenu();
    }

    private static void refreshVolumeMenu() {
        if (isSoundEnabled()) {
            // A saveData[3] value of 33 shows the low label and 66 the medium label; any other
            // value shows the high label. Only the label shown gets the selected style.
            if (saveData[3] == 33) {
                menuItemLabels[0] = volumeLowLabel;
                labelStyles[volumeLowLabel] = selectedStyle;
                resetLabelStyle(volumeHighLabel);
                resetLabelStyle(volumeMediumLabel);
            } else if (saveData[3] == 66) {
                menuItemLabels[0] = volumeMediumLabel;
                labelStyles[volumeMediumLabel] = selectedStyle;
                resetLabelStyle(volumeHighLabel);
                resetLabelStyle(volumeLowLabel);
            } else {
                menuItemLabels[0] = volumeHighLabel;
                labelStyles[volumeHighLabel] = selectedStyle;
                resetLabelStyle(volumeMediumLabel);
                resetLabelStyle(volumeLowLabel);
            }
            resetLabelStyle(soundOffLabel);
            refreshMenu();
            return;
        }
        menuItemLabels[0] = soundOffLabel;
        labelStyles[soundOffLabel] = selectedStyle;
        resetLabelStyle(volumeHighLabel);
        resetLabelStyle(volumeMediumLabel);
        resetLabelStyle(volumeLowLabel);
        refreshMenu();
    }

    private static void showTextPage(int start, int end) {
        clearMenu();
        setTextRange(start, end);
        int height = headerImage.getHeight();
        // Text pages use type 0, which has no buttons, so any confirm key closes them.
        openTextBox(0, height + 20, screenHeight - height - 40, 4);
        gameState = 6;
    }

    private static void updateTextPage() {
        int choice;
        if ((choice = updateTextBox()) >= 0) {
            // This pops the selection pushed when the page was opened and restores it in the help
            // menu.
            int previous = popMenuSelection();
            buildHelpMenu();
            selectedMenuItem = previous;
            refreshMenu();
            gameState = 5;
        }
    }

    private static void drawTextPage() {
        drawTextBox();
    }

    /**
     * This yields only while a loader thread is alive, giving other threads a turn between loading
     * steps.
     */
    private static void yieldToLoader() {
        if (loaderThread != null && loaderThread.isAlive()) {
            Thread.yield();
        }
    }

    private static void startLoading(int task) {
        stopSound();
        loadTask = task;
        startLoadingAnimation(headerImage.getHeight());
        gameState = 8;
    }

    private static void launchLoader() {
        advanceLoadingAnimation();
        gameState = 9;
        loaderThread = new LoaderThread(loadTask);
        // Priority 1 (Thread.MIN_PRIORITY) keeps the loading animation drawing while the loader
        // runs.
        loaderThread.setPriority(1);
        loaderThread.start();
    }

    private static void updateLoading() {
        // The loader is polled every frame. Once it has ended, the screen is flagged for a full
        // redraw and the state moves to stateAfterLoad.
        if (!loaderThread.isAlive()) {
            loaderThread = null;
            markDirty(1, true);
            gameState = stateAfterLoad;
            return;
        }
        advanceLoadingAnimation();
    }

    private static void drawLoading() {
        drawLoadingAnimation();
    }

    private static void initGame() {
        headerImage = null;
        menuImage = null;
        paused = false;
        clearScreen();
        setFont(2, 0);
        drawLoadingScreen();
        yieldToLoader();
        loadCharacterSet(0);
        yieldToLoader();
        loadCharacterSet(1);
        yieldToLoader();
        loadPack(0);
        yieldToLoader();
        loadPack(1);
        yieldToLoader();
        loadTextFile("a");
        yieldToLoader();
        loadScripts();
        yieldToLoader();
        loadObjects();
        poidIndex = findResource("poid");
        pwalIndex = findResource("pwal");
        pidlIndex = findResource("pidl");
        ptalIndex = findResource("ptal");
        ptakIndex = findResource("ptak");
        srooIndex = findResource("sroo");
        eoidIndex = findResource("eoid");
        esalIndex = findResource("esal");
        eentIndex = findResource("eent");
        eobjIndex = findResource("eobj");
        exclIndex = findResource("excl");
        flecIndex = findResource("flec");
        s000Index = findResource("s000");
        s001Index = findResource("s001");
        s002Index = findResource("s002");
        s003Index = findResource("s003");
        s004Index = findResource("s004");
        s005Index = findResource("s005");
        s006Index = findResource("s006");
        s007Index = findResource("s007");
        s008Index = findResource("s008");
        s009Index = findResource("s009");
        s010Index = findResource("s010");
        s011Index = findResource("s011");
        s012Index = findResource("s012");
        s013Index = findResource("s013");
        snCount = 0;
        // collect the numbered "sn" entries, then the numbered "m" entries
        while (true) {
            int unusedCounter = 0;
            int index;
            // Names are two-digit padded ("sn00".."sn09", then "sn10"). Numbering stops at the
            // first missing name, so a gap hides every later entry. snIndices must have room for
            // all of them.
            if (snCount <= 9) {
                index = findResource(new StringBuffer().append("sn0").append(snCount).toString());
            } else {
                index = findResource(new StringBuffer().append("sn").append(snCount).toString());
            }
            if (index == -1) {
                mCount = 0;
                while (true) {
                    int mIndex;
                    // "m" entries are three-digit padded ("m000", "m010", "m100"), also stopping
                    // at the first gap.
                    if (mCount <= 9) {
                        mIndex = findResource(new StringBuffer().append("m00").append(mCount).toString());
                    } else if (mCount <= 99) {
                        mIndex = findResource(new StringBuffer().append("m0").append(mCount).toString());
                    } else {
                        mIndex = findResource(new StringBuffer().append("m").append(mCount).toString());
                    }
                    if (mIndex == -1) {
                        // turn the resource ids into positions in resourceIds
                        for (int i = 0; i < mCount; i++) {
                            for (int j = 0; j < resourceCount; j++) {
                                // An id with no match in resourceIds is left unchanged. Only
                                // mIndices is remapped, and snIndices keeps the raw values.
                                if (mIndices[i] == resourceIds[j]) {
                                    mIndices[i] = j;
                                    break;
                                }
                            }
                        }
                        j000Index = findResource("j000");
                        j001Index = findResource("j001");
                        j002Index = findResource("j002");
                        j100Index = findResource("j100");
                        j101Index = findResource("j101");
                        // The starting room is chosen in order: the saved room, then initialRoom
                        // when it is non-negative, then the "sroo" resource.
                        if (hasSavedGame()) {
                            loadSavedGame();
                            currentRoom = savedRoom;
                        } else if (initialRoom >= 0) {
                            currentRoom = initialRoom;
                        } else {
                            currentRoom = srooIndex;
                        }
                        lives = 3;
                        previousRoom = -1;
                        pendingEvent = -1;
                        sequenceQueued = false;
                        sequenceRunning = false;
                        resetEvents();
                        selectedObject = -1;
                        activeCutscene = -1;
                        cutsceneActive = false;
                        setCamera(0, 0);
                        gameOver = false;
                        gameWon = false;
                        resetEffects();
                        resetTransition();
                        setInputLocked(false);
                        // After loading, the game continues in state 2.
                        stateAfterLoad = 2;
                        return;
                    }
                    mIndices[mCount++] = mIndex;
                }
            }
            snIndices[snCount++] = index;
        }
    }
}
