import com.hellomoto.fullscreen.game.GAMECANVAS;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GAMECANVAS implements Runnable {
   public static final String[] resourceNames =
      new String[]{"pack", "personajes", "f", "fa", "carap", "carta"};
   private static int loadStep;
   private static String[] menuItems;
   private static String[] itemNames;
   public static Mapp map;
   private static Thread gameThread;
   public static int screenWidth2;
   public static int screenHeight2;
   private static boolean running = true;
   private static int tickCount = 0;
   private static long startTime = 0L;
   private static Random random;
   private static boolean paused = false;
   private static int fadeLevel;
   private static int fadeStep = 0;
   public static byte[] rawData;
   public static byte[] fontData;
   public static int[] cardIds;
   private static Graphics cachedGraphics = null;
   private static int[] cardSlots;
   public static Sprite[] sprites;
   private static final String[] fileNames;
   public static RecordStore recordStore;
   public static byte[] byteTable3;
   private static int pendingState;
   public static int depth;
   public static int mapWidth2;
   public static int boardHeight;
   public static int currentSuit;
   public static int dealIndex;
   public static int coinCount;
   public static int ammo;
   public static int cameraRoll;
   public static int livesLeft;
   public static int cursorY2;
   private static int cursorRow;
   private static int cursorCol;
   public static short[] spriteWidth;
   public static byte[] spriteHeight;
   private static short[] cardRotations;
   private static int spare;
   private static int dragY;
   private static int dragDir;
   private static int anchorX;
   private static int anchorY;
   private static int animFrame2;
   private static int animSpeed;
   private static int animTarget;
   private static int anchorZ;
   private static int animFrame3;
   private static int menuTarget;
   private static int accumulator;
   private static int fadeStep3;
   private static int hitCount;
   private static int comboCount;
   private static int enemyCount;
   private static int bulletCount;
   private static int itemCount;
   private static int pauseTimer;
   private static boolean soundOn;
   private static int jumpHeight;
   private static int landTimer;
   private static int dashCounter;
   private static int gravityStep;
   public static int cursorX2;
   public static int cursorY3;
   public static int cameraZ;
   private static int animPhase;
   private static int animStep2;
   private static int clipY;
   private static int keyState;
   private static SmsShareController items;
   private static byte[] charWidths;
   private static byte[] charHeights;
   private static byte[] animTable;
   private static byte[] frameTable;
   private static byte[] fontData2;
   private static boolean[] visited;
   private static final byte[] keyMap;
   private static int menuBaseX;
   private static int menuBaseY;
   private static int animOffset;
   private static int cursorRow2;
   private static byte[] textData;
   private static int programCounter;
   private static int stackPointer;
   private static int cellX;
   private static int cellY;
   private static int curRoom;
   private static int curArea;
   private static int curSub;
   private static byte[] bitmapData;
   private static int entryCount;
   private static int[] entryIds;
   private static int[] entityValues;
   private static byte[] cardStates;
   private static int[] entryLinks;
   private static int[] entryParamA;
   private static int[] entryParamB;
   private static int[] byteIds;
   private static byte[] byteBuffer;
   private static short[] colorTable;
   private static short[] entryY;
   private static byte[] byteTable;
   private static byte[] byteTable2;
   private static int screenWidth;
   private static int screenHeight;
   private static int centerX;
   private static int arcOffsetY;
   private static int fadeStep2;
   private static int fadeTimer;
   private static Graphics canvasGraphics;
   private static boolean advancedUi;
   private static int pendingSound;
   private static int[] introFrames;
   private static int[] introColors;
   private static int blinkTimer;
   private static int animCounter;
   private static Image backgroundImage;
   private static Image buttonImage;
   private static int animStep;
   private static int dialogX;
   private static int dialogY;
   private static int hoverIndex;
   private static int dialogTop;
   private static Object[] cachedObjects;
   private static boolean entriesLoaded;
   private static int battleStep;
   private static int entryTotal;
   private static Object[] entryData;
   private static int[] entryPosX;
   private static int[] entryPosY;
   private static int[] entryWidthA;
   private static int[] entryWidthB;
   private static int[] entryCurrentW;
   private static int[] entryTargetX;
   private static int[] entryTargetW;
   private static byte[] entryFlag;
   private static int colWidth;
   private static int[] layoutIds;
   private static int[] commandList;
   private static int commandPos;
   private static int soundTick;
   private static int infoX;
   private static int infoY;
   private static int defaultValue;
   private static int firstVisible;
   private static int lastVisible;
   private static int hoverX;
   private static int downArrowY;
   private static boolean scrolling;
   private static Image arrowImage;
   private static int arrowSize;
   private static int bannerX;
   private static boolean canStart;
   private static Image cursorImage2;

   private static int findCell(int cellX0, int cellY0, int cellZ0) {
      int tile = getTile(cellX0, cellY0, cellZ0);

      // Unlinked entries are matched by tile value first; linked entries are only checked by
      // position when no tile match exists. Returns -1 when neither matches.
      for(int index = 0; index < entryCount; ++index) {
         if(entryLinks[index] < 0 && entityValues[index] == tile) {
            return index;
         }
      }

      // setCellFromSprite writes cursorX2, cursorY3 and cameraZ. They are saved here and restored
      // after every probe, so callers see them unchanged whether or not a match is found.
      int savedX = cursorX2;
      int savedY = cursorY3;
      int savedZ = cameraZ;

      for(int index = 0; index < entryCount; ++index) {
         if(entryLinks[index] >= 0) {
            setCellFromSprite(entryLinks[index]);
            if(cursorX2 == cellX0 && cursorY3 == cellY0 && cameraZ == cellZ0) {
               cursorX2 = savedX;
               cursorY3 = savedY;
               cameraZ = savedZ;
               return index;
            }

            cursorX2 = savedX;
            cursorY3 = savedY;
            cameraZ = savedZ;
         }
      }

      return -1;
   }

   private static void resetText(int offset) {
      // The three -1 values and the empty stack are set before runScript, which starts reading at
      // animOffset plus offset.
      curRoom = -1;
      curArea = -1;
      curSub = -1;
      programCounter = textOffset(offset);
      stackPointer = 0;
      runScript();
   }

   // Entries are 6 bytes (two 3-byte triples); the table ends with 255.
   private static int findColor(int first, int second, int keyA, int keyB) {
      for(int pos = cursorRow2; readUnsignedByte(pos) != 255; pos += 6) {
         // Either triple can be the key. When one matches first, second and keyA or keyB, the
         // other triple is returned packed high byte first, so bytes 1, 2, 3 give 66051. A table
         // byte of 255 at an entry start ends the search.
         if(readUnsignedByte(pos + 1) == first && readUnsignedByte(pos + 2) == second && (readUnsignedByte(pos) == keyA || readUnsignedByte(pos) == keyB)) {
            return (readUnsignedByte(pos + 3) << 16) + (readUnsignedByte(pos + 4) << 8) + readUnsignedByte(pos + 5);
         }

         if(readUnsignedByte(pos + 4) == first && readUnsignedByte(pos + 5) == second && (readUnsignedByte(pos + 3) == keyA || readUnsignedByte(pos + 3) == keyB)) {
            return (readUnsignedByte(pos) << 16) + (readUnsignedByte(pos + 1) << 8) + readUnsignedByte(pos + 2);
         }
      }

      return -1;
   }

   private static void copyTables() {
      // Each cast narrows the value, so 200 stored as a byte reads back as -56. Every target array
      // must be at least as long as its source.
      for(int index = 0; index < entryIds.length; ++index) {
         byteBuffer[index] = (byte)entryIds[index];
      }

      for(int index = 0; index < entryParamA.length; ++index) {
         colorTable[index] = (short)entryParamA[index];
      }

      for(int index = 0; index < entryParamB.length; ++index) {
         entryY[index] = (short)entryParamB[index];
      }

      for(int index = 0; index < byteIds.length; ++index) {
         byteTable[index] = (byte)byteIds[index];
      }

      for(int index = 0; index < bitmapData.length; ++index) {
         byteTable2[index] = bitmapData[index];
      }

   }

   private static int offsetX(int offset) {
      return menuBaseX + offset;
   }

   private static int offsetY(int offset) {
      return menuBaseY + offset;
   }

   private static int textOffset(int offset) {
      return animOffset + offset;
   }

   private static int readByte(int pos) {
      return textData[pos];
   }

   private static int readUnsignedByte(int pos) {
      return textData[pos] & 255;
   }

   private static int readShort(int pos) {
      return combineShort(textData[pos], textData[pos + 1]);
   }

   private static int readUnsignedShort(int pos) {
      return (textData[pos] & 255) << 8 | textData[pos + 1] & 255;
   }

   // Joins two bytes big-endian and sign-extends the 16-bit result.
   private static int combineShort(int high, int low) {
      int value;
      // Masking low keeps a negative byte from filling the high bits. Bytes -1 and -2 give -2
      // here, while readUnsignedShort gives 65534 for the same pair.
      if(((value = high << 8 | low & 255) & 0x8000) != 0) {
         value |= -65536;
      }

      return value;
   }

   public static final void resetFrame() {
      fadeStep2 = 0;
   }

   private static void updateCursor(boolean resume) {
      if(isSoundOn()) {
         if(resume) {
            if(pendingSound >= 0) {
               a(pendingSound, true);
               return;
            }
         } else {
            if(getCurrentSound() >= 0 && isSoundLooping()) {
               pendingSound = getCurrentSound();
            } else {
               pendingSound = -1;
            }

            stopSound();
         }

      }
   }

   private static void handleInput() {
      // The volume cycle is used only when hasFeature(3) held at start-up; otherwise sound is
      // simply toggled.
      if(advancedUi) {
         handleSoundToggle();
      } else {
         handleToggle();
      }

   }

   private static void handleToggle() {
      if(isSoundOn()) {
         a(false);
         stopSound();
      } else {
         a(true);
         // Turning sound on re-issues the a call with 0 in states 5 and 6, or with 1 in state 2
         // while canStart is false.
         if(fadeStep2 == 5 || fadeStep2 == 6) {
            a(0, true);
         } else if(fadeStep2 == 2 && !canStart) {
            a(1, true);
         }

      }
   }

   // Cycles the volume 33 -> 66 -> 100 -> off.
   private static void handleSoundToggle() {
      if(isSoundOn()) {
         // Volume lives in byteTable3[3], with 0 meaning off. A stored value other than 33, 66 or
         // 100 leaves everything unchanged while sound is on.
         if(byteTable3[3] == 33) {
            byteTable3[3] = 66;
            setVolume(byteTable3[3]);
         } else if(byteTable3[3] == 66) {
            byteTable3[3] = 100;
            setVolume(byteTable3[3]);
         } else if(byteTable3[3] == 100) {
            a(false);
            byteTable3[3] = 0;
            stopSound();
         }
      } else {
         a(true);
         byteTable3[3] = 33;
         setVolume(byteTable3[3]);
         if(fadeStep2 == 5 || fadeStep2 == 6) {
            a(0, true);
         } else if(fadeStep2 == 2 && !canStart) {
            a(1, true);
         }

      }
   }

   public static void switchState(int mode) {
      if(mode == 0) {
         if(fadeStep2 == 2) {
            startGame2();
         }

         updateCursor(false);
         // Pausing keeps the running state in fadeTimer and parks in state 1, where updateState2
         // does nothing. fadeTimer equal to 1 marks that no state is kept, so a repeated resume is
         // ignored.
         fadeTimer = fadeStep2;
         fadeStep2 = 1;
      } else {
         if(fadeTimer == 1) {
            return;
         }

         fadeStep2 = fadeTimer;
         fadeTimer = 1;
         updateCursor(true);
         if(fadeStep2 == 2) {
            updateOverlay();
         }
      }

   }

   public static final void updateState2() {
      if(fadeStep2 != 1) {
         switch(fadeStep2) {
         case 0:
            initGame();
            break;
         case 2:
            tickGame();
            break;
         case 3:
            updateIntro();
            break;
         case 4:
            updateMenu();
            break;
         case 5:
            updateState();
            break;
         case 6:
            finishPurchase();
            break;
         case 7:
            updateBattle();
            break;
         case 8:
            startWorker();
            break;
         case 9:
            pollWorker();
         }

      }
   }

   public static final void paintState(Graphics graphics) {
      // canvasGraphics is non-null only while this method runs. The draw helpers below may only be
      // called from here.
      canvasGraphics = graphics;
      switch(fadeStep2) {
      case 2:
         paintScreen();
         break;
      case 3:
         drawIntro();
         break;
      case 4:
         paintMenu();
         break;
      case 5:
         renderState();
         break;
      case 6:
         tickPanel();
         break;
      case 7:
         drawBattle();
         break;
      case 8:
         drawIntroFrame();
         break;
      case 9:
         drawIntroFrame();
      }

      canvasGraphics = null;
   }

   private static void initGame() {
      screenWidth = screenWidth2;
      screenHeight = screenHeight2;
      centerX = screenWidth >> 1;
      arcOffsetY = screenHeight >> 1;
      // A first byte of -1 marks settings never written; defaults are volume 66 and -1 in slot 1
      // for no stored state.
      if(byteTable3[0] == -1) {
         byteTable3[0] = 1;
         byteTable3[1] = -1;
         byteTable3[2] = 1;
         byteTable3[3] = 66;
         byteTable3[4] = 0;
      }

      if(byteTable3[1] != -1) {
         setState(byteTable3[1]);
      }

      items = new SmsShareController(map);
      initialize();
      allocateSlots(64);
      setScreenSize(screenWidth, screenHeight);
      setRefreshRate(7);
      setRepeatDelay(3 * cameraRoll);
      advancedUi = hasFeature(3);
      startIntro();
   }

   private static void startIntro() {
      blinkTimer = 0;
      backgroundImage = loadImage(introFrames[0]);
      animCounter = 32;
      fadeStep2 = 3;
   }

   private static void updateIntro() {
      // Each intro image stays for 32 updates, or until any key is pressed.
      if(!anyJustPressed() && --animCounter > 0) {
         return;
      }

      ++blinkTimer;
      if(blinkTimer == introFrames.length) {
         backgroundImage = null;
         initMenu();
      } else {
         // The old image is dropped before the next load, so both need not be referenced at once.
         backgroundImage = null;
         backgroundImage = loadImage(introFrames[blinkTimer]);
         animCounter = 32;
      }

   }

   private static void drawIntro() {
      canvasGraphics.setColor(introColors[blinkTimer]);
      canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
      // Anchor 3 is HCENTER | VCENTER; 17 below is HCENTER | TOP and 20 is TOP | LEFT.
      canvasGraphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
   }

   private static void initMenu() {
      arrowImage = loadImage(27);
      bannerX = 28;
      loadSprite(2);
      loadFrameImage(1, 2);
      setSpriteContext(2, 0);
      arrowSize = 8;
      loadSprite(3);
      backgroundImage = loadImage(21);
      buttonImage = loadImage(22);
      int gap;
      // Free height is split into three equal gaps, clamped to 0 when the images overflow. A
      // 320-high screen with images of 60 and 200 puts the button at 20 and the background at 100.
      if((gap = (screenHeight - (buttonImage.getHeight() + backgroundImage.getHeight())) / 3) < 0) {
         gap = 0;
      }

      dialogTop = gap;
      dialogY = 16;
      hoverIndex = gap * 2 + buttonImage.getHeight();
      dialogX = screenWidth >> 1;
      animStep = 0;
      fadeStep2 = 4;
   }

   private static void updateMenu() {
      switch(animStep) {
      case 0:
         if(!anyJustPressed() && --dialogY > 0) {
            return;
         }

         ++animStep;
         break;
      case 1:
         // The level list appears only with more than one menu item and no stored state; otherwise
         // the HUD panel is opened.
         if(!isSingleEntry() && byteTable3[1] == -1) {
            setupLevelList();
         } else {
            loadStrings("b");
            setupHud();
         }
         break;
      case 2:
         int choice;
         if((choice = pollPanelInput()) == 0) {
            a(true);
            // Choosing sound on restores volume 66 if it was stored as off. Any choice other than
            // 0 or 1 keeps waiting.
            if(byteTable3[3] == 0) {
               byteTable3[3] = 66;
            }

            if(advancedUi) {
               setVolume(byteTable3[3]);
            }

            a(0, true);
            ++animStep;
         } else if(choice == 1) {
            a(false);
            byteTable3[3] = 0;
            ++animStep;
         }
         break;
      case 3:
         if(dialogX <= 0) {
            restartGame();
         } else if(anyJustPressed()) {
            dialogX = 0;
         } else if(dialogX >> 2 == 0) {
            --dialogX;
         } else {
            dialogX -= dialogX >> 2;
         }
         break;
      case 4:
         updateSelection();
      }

   }

   /**
    * True for a null array as well as for zero or one item.
    */
   private static boolean isSingleEntry() {
      if(menuItems != null && menuItems.length > 1) {
         return false;
      } else {
         return true;
      }
   }

   private static void setupHud() {
      setPanelOffset(25, 26);
      setLabels(20, 21);
      int height = buttonImage.getHeight();
      openPanel(1, height + 20, screenHeight - height - 40, 1);
      animStep = 2;
   }

   private static void setupLevelList() {
      resetEntries();
      resetLayout();
      // Item names are encoded once and cached; later calls reuse the cache. Each item's command
      // is 32 plus its index.
      if(!entriesLoaded) {
         cachedObjects = new Object[itemNames.length];

         for(int index = 0; index < itemNames.length; ++index) {
            cachedObjects[index] = encodeText(itemNames[index]);
         }

         entriesLoaded = true;
      }

      for(int index = 0; index < cachedObjects.length; ++index) {
         addLayoutItem(addEntry((byte[])cachedObjects[index]), 32 + index);
      }

      if(fadeStep2 == 4) {
         layoutEntries(screenWidth >> 1, buttonImage.getHeight(), screenHeight - buttonImage.getHeight(), 0);
         animStep = 4;
      } else {
         drawMenuFrame(0);
      }

   }

   private static void paintMenu() {
      if(animStep == 2) {
         drawPanel();
      } else {
         drawBattle();
      }

      if(animStep == 4) {
         refreshCommands();
      }

   }

   private static void startBattle() {
      battleStep = 0;

      for(int index = 0; index < entryTotal; ++index) {
         // Sends every entry to 1.5 screen widths, fully off the right edge.
         entryTargetX[index] = screenWidth + (screenWidth >> 1);
      }

      fadeStep2 = 7;
   }

   private static void updateBattle() {
      stepAllEntries();
      boolean allArrived = true;

      for(int index = 0; index < entryTotal; ++index) {
         allArrived &= entryPosX[index] == entryTargetX[index];
      }

      // The centred background moves left faster by one pixel each update. State 0 is queued only
      // after it has left the screen and every entry has arrived.
      if(dialogX + (backgroundImage.getWidth() >> 1) >= 0) {
         ++battleStep;
         dialogX -= battleStep;
      } else if(allArrived) {
         queueState(0);
      }

   }

   private static void drawBattle() {
      canvasGraphics.setColor(65793);
      canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
      canvasGraphics.drawImage(backgroundImage, dialogX, hoverIndex, 17);
      canvasGraphics.drawImage(buttonImage, screenWidth >> 1, dialogTop, 17);
   }

   private static void resetEntries() {
      entryTotal = 0;
   }

   private static int addScriptEntry(int scriptId) {
      return addEntry(getScript(scriptId));
   }

   private static void clearEntry(int entry) {
      entryPosY[entry] = -38;
   }

   private static int addEntry(byte[] entry) {
      // There is no capacity check, so entryTotal must stay below the length of the entry arrays.
      entryData[entryTotal] = entry;
      entryPosX[entryTotal] = 0;
      entryPosY[entryTotal] = 0;
      setSpriteContext(2, 0);
      // Widths are measured in both sprite contexts, since selected and plain text use different
      // ones. The bar takes the wider so its size stays put when the selection changes.
      entryWidthA[entryTotal] = a(entry);
      setSpriteContext(3, 0);
      entryWidthB[entryTotal] = a(entry);
      entryCurrentW[entryTotal] = maxEntryWidth(entryTotal);
      entryTargetW[entryTotal] = entryCurrentW[entryTotal];
      entryTargetX[entryTotal] = 0;
      entryFlag[entryTotal] = 0;
      ++entryTotal;
      return entryTotal - 1;
   }

   private static int maxEntryWidth(int entry) {
      return Math.max(entryWidthA[entry], entryWidthB[entry]);
   }

   // Moves position and width halfway towards their targets.
   private static void stepEntry(int entry) {
      int delta;
      // Converges in steps like 0, 50, 75, 87, 93, 96, 98, 99, 100. It snaps to the target once
      // the gap is 1, since 1 >> 1 is 0.
      if((delta = entryTargetX[entry] - entryPosX[entry]) >> 1 != 0) {
         entryPosX[entry] += delta >> 1;
      } else {
         entryPosX[entry] = entryTargetX[entry];
      }

      if((delta = entryTargetW[entry] - entryCurrentW[entry]) >> 1 != 0) {
         entryCurrentW[entry] += delta >> 1;
      } else {
         entryCurrentW[entry] = entryTargetW[entry];
      }

   }

   private static void stepAllEntries() {
      for(int index = 0; index < entryTotal; ++index) {
         stepEntry(index);
      }

   }

   private static void drawAllEntries() {
      for(int index = 0; index < entryTotal; ++index) {
         drawEntry(index);
      }

   }

   private static void drawEntry(int entry) {
      // Entries whose centre is left of -19 are not drawn.
      if(entryPosX[entry] < -19) {
         return;
      }

      drawBar(entryPosX[entry], entryPosY[entry], entryCurrentW[entry], entryFlag[entry] != 0);
      int textWidth;
      if(entryFlag[entry] != 0) {
         setSpriteContext(2, 0);
         textWidth = entryWidthA[entry];
      } else {
         setSpriteContext(3, 0);
         textWidth = entryWidthB[entry];
      }

      a((byte[])entryData[entry], entryPosX[entry] - (textWidth >> 1), entryPosY[entry] - arrowSize);
   }

   // Draws a bar from the left cap, 16-pixel middle tiles and the right cap.
   private static void drawBar(int centreX, int y, int width, boolean highlighted) {
      // arrowImage holds a plain bar in rows 0 to 18 and a highlighted one in rows 19 to 37. The
      // caps are 3 pixels wide, taken from source x 0 and 19, and the middle from x 3.
      int frameOffset = highlighted?-19:0;
      int x = centreX - (width >> 1) - 3;
      y -= 9;
      canvasGraphics.setClip(x, y, 3, 19);
      canvasGraphics.drawImage(arrowImage, x, y + frameOffset, 20);
      x += 3;

      // The middle is tiled in 16-pixel pieces, the last clipped to the remainder, so width 40
      // draws 16, 16 and 8.
      for(int offset = 0; offset < width; offset += 16) {
         canvasGraphics.setClip(x + offset, y, Math.min(16, width - offset), 19);
         canvasGraphics.drawImage(arrowImage, x + offset - 3, y + frameOffset, 20);
      }

      int rightX = x + width;
      canvasGraphics.setClip(rightX, y, 3, 19);
      canvasGraphics.drawImage(arrowImage, rightX - 19, y + frameOffset, 20);
      // The full-screen clip is restored so later drawing is not cut to the last tile.
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawCursorA(int x, int y) {
      x -= 5;
      y -= 3;
      canvasGraphics.setClip(x, y, 11, 7);
      // Both cursors are 11 by 7 cells at source row 38, at x 0 and 11.
      canvasGraphics.drawImage(arrowImage, x, y - 38, 20);
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawCursorB(int x, int y) {
      x -= 5;
      y -= 3;
      canvasGraphics.setClip(x, y, 11, 7);
      canvasGraphics.drawImage(arrowImage, x - 11, y - 38, 20);
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void resetLayout() {
      colWidth = 0;
   }

   private static void addLayoutItem(int entry, int command) {
      layoutIds[colWidth] = entry;
      commandList[colWidth] = command;
      ++colWidth;
   }

   private static int getEntryCount() {
      return colWidth;
   }

   private static void layoutEntries(int targetX, int top, int height, int selected) {
      commandPos = targetX;
      // Keeps room for at least three rows, even when the given height is smaller.
      int areaHeight = Math.max(height, bannerX * 3);
      // The shift binds after the subtraction, so half of the unused height goes above the rows.
      // With height 200, bannerX 28 and 5 entries, 140 is used and the first row starts 30 below
      // top.
      soundTick = top + (areaHeight - Math.min(getEntryCount(), areaHeight / bannerX) * bannerX >> 1);
      // This is the height left below the first row; computeWindow uses it to decide how many rows
      // fit.
      infoX = areaHeight - (soundTick - top);
      infoY = selected;
      hoverX = -1;
      downArrowY = -1;
      scrolling = false;
      defaultValue = 0;

      // All rows share the widest entry plus 16 pixels; the selected row gets another 16.
      for(int index = 0; index < colWidth; ++index) {
         int entry;
         defaultValue = Math.max(maxEntryWidth(entry = layoutIds[index]), defaultValue);
      }

      defaultValue += 16;

      for(int index = 0; index < colWidth; ++index) {
         int entry;
         // Every entry is first moved above the screen, so rows outside the window stay hidden.
         clearEntry(entry = layoutIds[index]);
         entryCurrentW[entry] = defaultValue;
         entryTargetW[entry] = defaultValue;
      }

      computeWindow();
      int rowY = soundTick + (bannerX >> 1);
      if(firstVisible > 0) {
         rowY += bannerX;
      }

      for(int row = firstVisible; row <= lastVisible; ++row) {
         int entry = layoutIds[row];
         // Rows start further right the lower they are, so they arrive one after another.
         entryPosX[entry] = screenWidth + row * centerX;
         entryPosY[entry] = rowY;
         entryTargetX[entry] = commandPos;
         rowY += bannerX;
         if(row == infoY) {
            entryTargetW[entry] = defaultValue + 16;
            entryFlag[entry] = 1;
         } else {
            entryTargetW[entry] = defaultValue;
            entryFlag[entry] = 0;
         }
      }

   }

   private static void relayout() {
      scrolling = true;

      for(int index = 0; index < colWidth; ++index) {
         int entry;
         clearEntry(entry = layoutIds[index]);
         entryTargetW[entry] = defaultValue;
      }

      computeWindow();
      int rowY = soundTick + (bannerX >> 1);
      if(firstVisible > 0) {
         // When rows are hidden above, hoverX marks the up arrow and the rows move down 32 pixels.
         // downArrowY is -1 when no rows are hidden below.
         hoverX = rowY;
         rowY += 32;
      } else {
         hoverX = -1;
      }

      for(int row = firstVisible; row <= lastVisible; ++row) {
         int entry = layoutIds[row];
         // Rows are placed at their target at once instead of sliding in.
         entryPosX[entry] = entryTargetX[entry] = commandPos;
         entryPosY[entry] = rowY;
         rowY += bannerX;
         if(row == infoY) {
            entryFlag[entry] = 1;
            entryTargetW[entry] = defaultValue + 16;
         } else {
            entryFlag[entry] = 0;
            entryTargetW[entry] = defaultValue;
         }
      }

      if(lastVisible < getEntryCount() - 1) {
         downArrowY = rowY;
      } else {
         downArrowY = -1;
      }

   }

   // Picks the visible rows around the selection, leaving room for scroll arrows.
   private static void computeWindow() {
      int count;
      int visible = Math.min(count = getEntryCount(), infoX / bannerX);
      firstVisible = 0;
      if(visible < count) {
         firstVisible = infoY - (visible >> 1);
         if(firstVisible < 0) {
            firstVisible = 0;
         }

         if(firstVisible + visible > count) {
            firstVisible = count - visible;
         }
      }

      lastVisible = firstVisible + visible - 1;
      if(lastVisible >= count) {
         --firstVisible;
         --lastVisible;
      }

      if(firstVisible > 0) {
         ++firstVisible;
      }

      if(lastVisible < count - 1) {
         --lastVisible;
      }

   }

   private static void updateSelection() {
      boolean allArrived = true;

      for(int index = 0; index < colWidth; ++index) {
         int entry;
         stepEntry(entry = layoutIds[index]);
         allArrived = allArrived && entryPosX[entry] == entryTargetX[entry];
      }

      // The scrolling flag makes the first relayout happen only once the opening slide ends.
      if(allArrived && !scrolling) {
         scrolling = true;
         relayout();
      }

      if(isJustPressed(1)) {
         if(infoY == 0) {
            // The selection wraps past either end of the list.
            infoY = getEntryCount() - 1;
         } else {
            --infoY;
         }

         relayout();
      } else if(isJustPressed(2)) {
         if(infoY == getEntryCount() - 1) {
            infoY = 0;
         } else {
            ++infoY;
         }

         relayout();
      } else if(isJustPressed(393232)) {
         // Confirming during the slide snaps rows into place before the command runs.
         if(!allArrived) {
            relayout();
         }

         handleCommand(infoY);
      }

   }
}
