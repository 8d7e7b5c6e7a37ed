import com.hellomoto.fullscreen.game.GAMECANVAS;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GAMECANVAS implements Runnable {
	public static final String[] resourceNames = {
		"pack", "personajes", "f", "fa", "carap", "carta"
	};
	private static int loadStep;
	private static String[] itemNames;
	public static int screenHeight2;
	public static Graphics screenGraphics;
	private static Graphics bufferGraphics;
	private static boolean paused = false;
	public static byte[] rawData;
	public static byte[] fontData;
	public static int[] cardIds;
	private static Vector eventQueue = new Vector(1, 1);
	private static int keysPrevPressed;
	private static int frameCounter;
	private static int[] rowOffsets;
	public static int currentSprite;
	private static final String[] fileNames;
	private static boolean mapLoaded;
	public static RecordStore recordStore;
	public static byte[] tileData;
	public static int viewX;
	private static boolean wrapEnabled;
	private static int depth;
	public static int mapCols;
	public static int mapRows;
	public static int layerCount;
	public static int cellCount;
	public static int rowStride;
	public static byte[] cellData;
	public static int currentBlockId;
	public static int tileWidth;
	public static int tileHalfW;
	public static int tileStrideY;
	public static int tileHalfH;
	public static int tileDepth;
	public static int boundUnderBottom;
	public static int boundTop;
	private static int cursorCol;
	public static byte[] tileOffsetX;
	public static byte[] tileOffsetY;
	public static short[] posX;
	public static short[] posY;
	public static short[] posZ;
	public static byte[] spriteIds;
	private static int anchorX;
	private static int anchorY;
	private static int anchorZ;
	private static int animFrame3;
	private static boolean wordWrapped;
	private static Image cursorImage;
	private static Graphics backBuffer;
	public static int cursorX2;
	public static int cursorY3;
	public static int cameraZ;
	public static int animTick;
	private static SmsShareController items;
	private static byte[] dataTable;
	private static short[] anchorYs;
	private static boolean[] visited;
	private static int[] pathLengths;
	private static int[] comboSequence;
	private static int listSize;
	private static int[] listItems;
	private static int curRoom;
	private static int entryCount;
	private static byte[] cardStates;
	private static int[] entryLinks;
	private static int[] entitySprites;
	private static byte[] byteBuffer;
	private static short[] colorTable;
	private static byte[] byteTable;
	private static byte[] byteTable2;
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private static Graphics canvasGraphics;
	private static Image backgroundImage;
	private static int hitCount2;
	private static int charDelay;
	private static int panelBodyHeight;
	private static int flashTimer;
	private static int delayFrames;
	private static int panelSelection;
	private static int bounceHeight;
	private static int rightLabel;
	private static int mapWidth;
	private static int blinkRate;
	private static int panelStyle;
	private static int animFrame4;
	private static int cursorDelay;
	private static int blinkTimer2;
	private static Image arrowImage;
	private static int arrowSize;
	private static int bannerX;
	private static int cardCount;
	private static int cardSelected;
	private static int bonusCount;
	private static int goldAmount;
	private static int saveMoves;
	private static int objPoidId;
	private static int charX;
	private static int emptyCell;
	private static int pendingTarget;
	private static int dialogIndex;
	private static int activeEntry;
	private static int activeKind;
	private static int targetLevel;
	private static final int[] levelImageIds;
	private static int iconCount;
	private static int[] iconIds;
	private static int currentIcon;
	private static int clickState;
	private static int animState;
	private static int textStart;
	private static int textPos;
	private static int lineWidth;
	private static int lineY;
	private static int textLeft;
	private static int textTop;
	private static int lineLimit;
	private static int lineBottom;
	private static int panelTop;
	private static int boardOffsetY;
	private static int slideX;
	private static int slideTarget;
	private static int iconWidth;
	private static int hoverCmd;
	private static Image panelImage;
	private static int[] breakChars;
	private static boolean dealing;
	private static boolean collecting;
	private static int listTop;
	private static int listRight;
	private static int listLeft;
	private static int listY;
	private static int listHeight;
	private static int dragSource;
	private static int visibleRows;
	private static int firstVisible2;
	private static int hitX;
	private static int hitRotation;
	private static int hitY;
	private static boolean inputLocked;
	private static int[] directionDeltas;
	private static int matchCount;
	private static int[] matchIndices;
	private static int[] spriteFlags;
	

	private static void openIconSlide(int iconIndex, int state) {
		clickState = state;
		currentIcon = iconIndex;
		applyPileAction(iconIndex);
		textPos = cardIds[clickState];
		textStart = textPos;
		lineWidth = 0;
		lineY = 14;
		boardOffsetY = 48;
		panelTop = screenHeight - boardOffsetY;
		textTop = panelTop - 16;
		textTop += 3;
		lineBottom = 14 + boardOffsetY;
		animState = 0;
		textLeft = 4;
		lineLimit = screenWidth - 4;
		if (currentIcon >= 0 && currentIcon < iconCount) {
			setSpriteContext(2, 0);
			iconWidth = iconWidthOf(iconIds[currentIcon]);
		}
		if (currentIcon >= 0 && currentIcon < levelImageIds.length) {
			panelImage = loadIconImage(levelImageIds[currentIcon]);
		} else {
			panelImage = null;
		}
		// The image slides in from the left when this icon is targetLevel. Otherwise it slides in
		// from the right to end flush with the right edge.
		if (panelImage != null) {
			if (currentIcon == targetLevel) {
				slideX = -panelImage.getWidth();
				slideTarget = 0;
			} else if (currentIcon >= 0 && currentIcon < levelImageIds.length) {
				slideX = screenWidth;
				slideTarget = screenWidth - panelImage.getWidth();
			}
		}
		if (hoverCmd >= 0 && hoverCmd == currentIcon) slideX = slideTarget;
	}
	
	private static void startFlash() {
		animState = 7;
	}

	private static void slideStep() {
		if (panelImage != null) {
			int step;
			// Covers half of the remaining distance each frame and snaps once the half rounds to
			// 0. From -40 to 0 the steps are -20, -10, -5, -3, -2, -1, 0.
			if ((step = slideTarget - slideX >> 1) == 0) slideX = slideTarget;
			else slideX += step;
		}
	}

	private static void drawSlideImage() {
		if (panelImage == null) return;
		// Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at panelTop - 20.
		canvasGraphics.drawImage(panelImage, slideX, panelTop - 20, 36);
	}

	// In the text data -1 separates words and -2 ends the text
	private static void updateText() {
		int width;
		int end;
		slideStep();
		// States: 0 starts a page, 1 measures the next word, 2 draws one character per frame, 3
		// means the page is full, 4 waits for a key before the next page, 5 is the end of the text
		// waiting for a key, 6 skips to a full page, 7 redraws the panel and page. drawTextPanel
		// acts on the state this method leaves.
		switch (animState) {
		case 0:
			animState = 1;
			break;
		case 1:
			if (isJustPressed(18)) {
				animState = 6;
				break;
			}
			if (rawData[textPos] == -1) {
				// The 5-pixel word gap is left out at the start of a page, and a run of separators
				// counts as one gap.
				if (textStart != textPos) lineWidth += 5;
				while (rawData[textPos] == -1) textPos++;
			}
			if (rawData[textPos] == -2) {
				animState = 5;
				break;
			}
			for (end = textPos; rawData[end] != -1 && rawData[end] != -2; end++);
			width = textWidth(textPos, end);
			if (lineWidth + width > lineLimit) {
				lineWidth = 0;
				lineY += 16;
				// Lines sit at lineY 14, 30 and 46. With lineBottom 62, a fourth line gives 62 +
				// 16 > 62, so a page holds three lines.
				if (lineY + 16 > lineBottom) {
					animState = 3;
					break;
				}
			}
			// A word starting with a break character, not first on the page, is begun only if
			// fitsOnLine says the words up to the next break still fit the page. Otherwise the
			// page ends before it.
			if (textStart == textPos) animState = 2;
			else if (!isBreakChar(rawData[textPos] & 0xff)) animState = 2;
			else if (fitsOnLine()) animState = 2;
			else animState = 3;
			break;
		case 2:
			if (isJustPressed(18)) {
				animState = 6;
				break;
			}
			// Advancing after the draw means the first character of each word is drawn while
			// textPos still points at it.
			textPos++;
			if (rawData[textPos] == -2 || rawData[textPos] == -1) { 
				if (!isBreakChar(rawData[textPos - 1] & 0xff)) animState = 1;
				else if (fitsOnLine()) animState = 1;
				else animState = 3;
				break;
			}
			break;
		case 3:
			animState = 4;
			break;
		case 4:
			if (isJustPressed(262162)) {
				// The next page starts at the word that did not fit.
				textStart = textPos;
				lineWidth = 0;
				lineY = 14;
				animState = 0;
				break;
			}
			break;
		case 5:
			if (isJustPressed(18)) {
				panelImage = null;
				finishIconText(currentIcon);
				// Remembering the finished icon lets openIconSlide place its image without sliding
				// when it is opened again.
				hoverCmd = currentIcon;
				clickState = -1;
			}
			break;
		}
	}

	/**
	 * Draws the rest of the current page at once, with the same spacing, wrapping and break rules
	 * as updateText. It leaves animState at 3 for a full page or 5 at the end of the text.
	 */
	private static void layoutText() {
		textPos = textStart;
		lineWidth = 0;
		lineY = 14;
		int width;
		int end;
		while (true) {
			if (rawData[textPos] == -1) {
				if (textStart != textPos) {
					lineWidth += 5;
				}
				while (rawData[textPos] == -1) {
					textPos++;
				}
				continue;
			}
			if (rawData[textPos] == -2) { 
				animState = 5;
				return;
			}
			for (end = textPos; rawData[end] != -1 && rawData[end] != -2; end++)
				;
			width = textWidth(textPos, end);
			if (lineWidth + width > lineLimit) {
				lineWidth = 0;
				lineY += 16;
				if (lineY + 16 > lineBottom) { 
					animState = 3;
					return;
				}
			}
			if (textPos != textStart && isBreakChar(rawData[textPos] & 0xff) && !fitsOnLine()) {
				animState = 3;
				return;
			}
			while (rawData[textPos] != -2 && rawData[textPos] != -1) {
				lineWidth += executeSpriteCode(rawData[textPos] & 0xff, textLeft
						+ lineWidth, textTop + lineY);
				// One pixel of spacing after each glyph, matching drawTextPanel.
				lineWidth++;
				textPos++;
			}
			if (isBreakChar(rawData[textPos - 1] & 0xff) && !fitsOnLine()) {
				animState = 3;
				return;
			}
		}
	}

	private static void drawTextPanel() {
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		setSpriteContext(2, 0);
		switch (animState) {
		case 0:
			canvasGraphics.setColor(2442057);
			drawTopBar(panelTop - 20);
			canvasGraphics.fillRect(0, panelTop, screenWidth, boardOffsetY);
			break;
		case 1:
		case 4:
		case 5:
		default:
			break;
		case 2:
			lineWidth += executeSpriteCode(rawData[textPos] & 0xff, textLeft
					+ lineWidth, textTop + lineY);
			lineWidth++;
			break;
		case 3:
			drawCursorB(textLeft + lineLimit - 11, screenHeight - 6);
			break;
		case 6:
			layoutText();
			if (animState == 3) {
				drawCursorB(textLeft + lineLimit - 11, screenHeight - 6);
			}
			break;
		case 7:
			canvasGraphics.setColor(2442057);
			drawTopBar(panelTop - 20);
			canvasGraphics.fillRect(0, panelTop, screenWidth, boardOffsetY);
			layoutText();
			if (animState == 3) {
				drawCursorB(textLeft + lineLimit - 11, screenHeight - 6);
			}
			break;
		}
		drawSlideImage();
		drawIconLabel();
	}

	private static void drawIconLabel() {
		if (currentIcon < 0 || currentIcon >= iconCount) {
			return;
		}
		int lineSpacing = 5;
		int padding = 9;
		int y = panelTop - 20 + lineSpacing - padding;
		drawBar(screenWidth >> 1, y, iconWidth
				+ bannerX, false);
		drawScriptIndex(screenWidth - iconWidth >> 1, y
				- arrowSize, iconIds[currentIcon]);
	}

	/**
	 * Scans ahead on copies of the text position without drawing. Returns true when the text ends
	 * or a word ending in a break character is reached within the page, and false when the words
	 * before it would overflow the last line.
	 */
	private static boolean fitsOnLine() {
		int scanPos = textPos;
		int scanX = lineWidth;
		int scanY = lineY;
		int width;
		int end;;
		while (true) {
			if (rawData[scanPos] == -1) {
				scanX += 5;
				for (; rawData[scanPos] == -1; scanPos++);
			}
			if (rawData[scanPos] == -2) return true;
			for (end = scanPos; rawData[end] != -1 && rawData[end] != -2; end++);
			width = textWidth(scanPos, end);
			if (scanX + width > lineLimit) {
				scanX = 0;
				scanY += 16;
				if (scanY + 16 > lineBottom) return false;
			}
			if (isBreakChar(rawData[end - 1] & 0xff)) return true;
			scanX += width;
			scanPos = end;
		}
	}

	private static boolean isBreakChar(int ch) {
		for (int i = 0; i < breakChars.length; i++) {
			if (breakChars[i] == ch) 
				return true;
		}
		return false;
	}

	private static void startScrollUp() {
		if (listSize == 0) return;
		collecting = true;
		layoutList();
	}

	private static void startScrollDown() {
		if (listSize == 0) return;
		dealing = true;
		layoutList();
	}

	private static void layoutList() {
		listTop = 0;
		firstVisible2 = 0;
		listRight = 13;
		listLeft = screenWidth - listRight;
		listHeight = 0;
		visibleRows = 0;
		// For k+1 rows, the height needed is the largest sum over any k+1 consecutive items, so
		// every scroll position fits. Rows are added while 40 pixels remain around the list. At
		// least one row is kept even if it is taller. Cost grows with the cube of listSize.
		for (int row = 0; row < listSize; row++) {
			int maxHeight = 0;
			int j = 0;
			for (; j < listSize - row; j++) {
				int sum = 0;
				for (int k = 0; k <= row; k++) {
					sum += (measureRow(listLeft, listItems[j + k], 
							listItems[j + k] + 1, 0) * 16) 
							+ arrowSize;
				}
				maxHeight = Math.max(maxHeight, sum);
			}
			if (screenHeight >= maxHeight + 40) {
				listHeight = maxHeight;
				visibleRows++;
			} else {
				if (visibleRows == 0) {
					visibleRows = 1;
					listHeight = maxHeight;
				}
				break;
			}
		}
		// Centres the list as (screenHeight - listHeight) >> 1, since subtraction binds tighter
		// than the shift.
		listY = screenHeight - listHeight >> 1;
		dragSource = 0;
	}

	private static void resetListScroll() {
		dragSource = 0;
	}

	private static void scrollList() {
		// State 0 draws the frame, 1 the rows, and 2 waits for input. A move sets 1 again so the
		// rows are redrawn next frame. Case 2 falls through to 3 when isJustPressed(16) holds.
		switch (dragSource) {
		case 0:
			dragSource = 1;
			return;
		case 1:
			dragSource = 2;
			return;
		case 2:
			if (isJustPressed(1)) {
				if (listTop > 0) {
					listTop--;
					if (listTop < firstVisible2) {
						firstVisible2 = listTop;
					}
					dragSource = 1;
				}
				return;
			}
			if (isJustPressed(2)) {
				if (listTop < (listSize - 1)) {
					listTop++;
					// Keeps listTop inside the window of visibleRows starting at firstVisible2.
					if ((listTop - firstVisible2) + 1 > visibleRows) {
						firstVisible2++;
					}
					dragSource = 1;
				}
				return;
			}
			if (!isJustPressed(16)) return;
		case 3:
			applyListScroll(listTop);
		}
	}

	private static void applyListScroll(int index) {
		if (dealing) {
			dealing = false;
			enterMatch(index);
		} else {
			collecting = false;
			enterMatchWith(index);
		}
	}

	private static void drawList() {
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		setSpriteContext(2, 0);
		switch (dragSource) {
		case 0:
			canvasGraphics.setColor(2442057);
			drawTopBar(listY - 20);
			drawBottomBar(listY + listHeight); 
			canvasGraphics.fillRect(0, listY, screenWidth, listHeight);
			return;
		case 1:
		case 3:
			drawListRows();
		case 2:
		default:
			return;
		}
	}

	private static void drawCursor(int x, int y) {
		x -= 3;
		y -= 3;
		// The 7×7 clip shows one cell of arrowImage centred on x, y. Anchor 20 is TOP|LEFT.
		canvasGraphics.setClip(x, y, 7, 7);
		canvasGraphics.drawImage(arrowImage, x - 22, y - 20, 20);
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawListRows() {
		canvasGraphics.setColor(2442057);
		canvasGraphics.fillRect(0, listY, screenWidth, listHeight);
		int rowY = listY;
		for (int row = firstVisible2; row < firstVisible2 + visibleRows; row++) {
			if (listTop == row) {
				setSpriteContext(2, 1);
				drawCursor(6, rowY + arrowSize);
			} else {
				setSpriteContext(2, 0);
			}
			rowY += (layoutCardRow(listRight, rowY, listLeft, 1000,
					listItems[row], listItems[row] + 1, 0, 4) * 16) + arrowSize;
		}
		if (firstVisible2 > 0) {
			drawCursorA(centerX, listY - 10);
		} else {
			drawTopBar(listY - 20);
		}
		if (firstVisible2 + visibleRows < listSize) {
			drawCursorB(centerX, listY + listHeight + 10);
		} else {
			drawBottomBar(listY + listHeight);
		}
	}

	private static int findNearestEntry(int slot) {
		int best = -1;
		setCellFromSprite(slot);
		int baseX = cursorX2;
		int baseY = cursorY3;
		for (int dx = baseX - 1; dx <= baseX + 1; ++dx) {
			for (int dy = baseY - 1; dy <= baseY + 1; ++dy) {
				// Checks the 3×3 cells around the slot on every layer from the top down to 1. On
				// equal distance the later candidate wins. Returns -1 when nothing is found.
				for (int k = layerCount - 1; k >= 1; --k) {
					int candidate;
					if ((candidate = findEntryAt(dx, dy, k)) >= 0) {
						if (best < 0)
							best = candidate;
						else {
							best = nearerEntry(slot, best, candidate);
						}
					}
				}
			}
		}

		return best;
	}

	private static int square(int value) {
		return value * value;
	}

	private static int distanceSquared(int a, int b) {
		int result = 0;
		// A linked entry is measured to its sprite's position, otherwise to its cell's centre at
		// toPixel + 32.
		if (entryLinks[b] >= 0) {
			int other = entryLinks[b];
			result = square(Math.abs(posX[a] - posX[other]))
					+ square(Math.abs(posY[a] - posY[other]));
		} else {
			setCellFromIndex(entitySprites[b]);
			int otherX = toPixel(cursorX2) + 32;
			int otherY = toPixel(cursorY3) + 32;
			result = square(Math.abs(posX[a] - otherX))
					+ square(Math.abs(posY[a] - otherY));
		}

		return result;
	}

	private static int nearerEntry(int a, int b, int c) {
		if (distanceSquared(a, b) < distanceSquared(a, c)) return b;
		return c;
	}

	private static void updateScene() {
		resolveEntries();
		initPlayer();
		clearBoard();
		resetCells();
		initBoard();
		waitForWorker();
		setHoverSprite(hitX);
		waitForWorker();
		updateCursorState(true);
		boundTop = -tileDepth * 3;
		boundUnderBottom = boundTop - depth;
		loadBoard();
		waitForWorker();
		for (int i = 0; i < 4; i++) {
			createSprite(dialogIndex, 0, 0, 0);
			setCardVisible(i, false);
		}
		placeEntries();
		collectMatches2();
		int index;
		// hitY below 0 means no push target. The entry is then restored from a valid save, else
		// placed at the owner's cell, else at the first empty match, else at the origin.
		if (hitY < 0) { 
			if (isSaveValid()) {
				if ((index = findOwnerEntry(objPoidId)) >= 0) {
					setCellFromIndex(index);
					fillTiles(cursorX2, cursorY3, cameraZ, 1, 255);
				}
				selectEntry(0, 0, 1, 3);
				posX[activeEntry] = (short) goldAmount;
				posY[activeEntry] = (short) saveMoves;
			} else if ((index = findOwnerEntry(objPoidId)) >= 0) {
				setCellFromIndex(index);
				fillTiles(cursorX2, cursorY3, cameraZ, 1, 255);
				selectEntry(cursorX2, cursorY3, cameraZ, hitRotation);
				snapshotState();;
			} else if (matchCount > 0) {
				setCellFromIndex(matchIndices[index = 0]);
				selectEntry(cursorX2, cursorY3, cameraZ, hitRotation);
			} else
				selectEntry(0, 0, 1, 3);
		} else {
			if ((index = findOwnerEntry(objPoidId)) >= 0) {
				setCellFromIndex(index);
				fillTiles(cursorX2, cursorY3, cameraZ, 1, 255);
			}
			if (matchCount > 0) {
				setCellFromIndex(matchIndices[index = hitY]);
				selectEntry(cursorX2, cursorY3, cameraZ, hitRotation);
				// Rotations 0 and 4 use slot 2, and 2 and 6 use slot 4. Other rotations set none.
				if (hitRotation == 0) {
					applySpriteSlot(activeEntry, 2, 32);
				} else if (hitRotation == 2) {
					applySpriteSlot(activeEntry, 4, 32);
				} else if (hitRotation == 4) {
					applySpriteSlot(activeEntry, 2, 32);
				} else if (hitRotation == 6) {
					applySpriteSlot(activeEntry, 4, 32);
				}
			} else
				selectEntry(0, 0, 1, 3);
		}
		setCellFromSprite(activeEntry);
		int cursorX = cursorX2;
		int cursorY = cursorY3;
		// Removes only the first state-3 entry standing on the player's cell, along with its
		// linked sprite.
		for (int i = 0; i < entryCount; i++)
			if ((cardStates[i] == 3)) {
				if (entitySprites[i] >= 0) {
					setCellFromIndex(entitySprites[i]);
					if ((cursorX == cursorX2) && (cursorY == cursorY3)) {
						fillTiles(cursorX2, cursorY3, cameraZ, 1, 255);
						entitySprites[i] = -1;
						if (entryLinks[i] >= 0) {
							clearSprite(entryLinks[i]);
							entryLinks[i] = -1;
						}
						break;
					}
				}
		}
		inputLocked = true;
		bonusCount = 0;
		updateSpriteScreen(activeEntry);
		updateAnimation();
		updateEntities(true);
		refreshAll();
	}

	private static int findOwnerEntry(int owner) {
		for (int i = 0; i < cellData.length; i++) {
			// & 0xff makes stored bytes 128–255 compare as unsigned.
			if ((cellData[i] & 0xff) == owner)
				return i;
		}
		return -1;
	}

	private static void selectEntry(int x, int y, int z, int rotation) {
		activeEntry = createSprite(objPoidId, x, y, z);
		activeKind = allocSlot(activeEntry);
		placeEntry(activeKind, charX, rotation, 0, true);
	}

	private static boolean isEmptyCell(int cell) {
		if (cell == emptyCell)
			return true;
		return false;
	}

	private static void tryMoveEntry(int x, int y, int rotation) {
		int entry;
		if (probeMove(entry = activeEntry, x, y, false) == 0)
			tryPushEntry(entry, x);
		// Only a probe result of 0 tries a push. If that push set var 0, or something is running,
		// the entry is not moved.
		if (isRunning() || getVar(0) > 0) return;
		moveEntry(entry, x, y, rotation);
		updateEntities(true);
	}

	private static void tryPushEntry(int entry, int dir) {
		setCellFromSprite(entry);
		int px = cursorX2;
		int py = cursorY3;
		int pz = cameraZ;
		int odd = (dir & 1) > 0 ? 1 : 0;
		// Diagonal directions (odd) are split into their two neighbouring even directions,
		// wrapping with & 7. For example, dir 3 gives 2 and 4, and dir 7 gives 6 and 0. An even
		// dir gives itself twice. Both results are even, so each one indexes an x,y pair in
		// directionDeltas, and >> 1 turns it into 0–3.
		int dirA = dir - odd & 7;
		int dirB = dir + odd & 7;
		int hitKind = 0;
		int cellA;
		// hitKind records which cell is used: 0 for the current one, 1 for one step back along
		// dirA, 2 for the dirB neighbour. A straight move whose step back is also blocked gives
		// up.
		if (!(isEmptyCell(cellA = getTile(px, py, pz)))) {
			px -= directionDeltas[dirA];
			py -= directionDeltas[dirA + 1];
			int cellB;
			if (!isEmptyCell(cellB = getTile(px, py, pz))) {
				if (dirA == dirB)
					return;
				int nx = px + directionDeltas[dirA];
				int ny = py + directionDeltas[dirA + 1];
				// Undo the dirA step, then step back along dirB from the original cell.
				px = nx - directionDeltas[dirB];
				py = ny - directionDeltas[dirB + 1];
				int cellC;
				if (!isEmptyCell(cellC = getTile(px, py, pz)))
					return;
				hitKind = 2;
			} else
				hitKind = 1;
		}
		int found = findMatchIndex(px, py, pz);
		int colorValue;
		// A negative result means no target. Otherwise hz, hx and hy are packed in bits 16–23,
		// 8–15 and 0–7.
		if ((colorValue = findColor(currentBlockId, found, dirA >> 1, dirB >> 1)) < 0)
			return;
		int hx = colorValue >> 8 & 0xFF;
		int hy = colorValue & 0xFF;
		int hz = colorValue >> 16 & 0xFF;
		int packed;
		int kind = (packed = findColor(hx, hy, hz, hz)) >> 16 & 0xFF;
		if ((hitKind == 1) && (dirA >> 1 != kind))
			return;
		if ((hitKind == 2) && (dirB >> 1 != kind))
			return;
		// The entry must sit at the matching edge of its cell (low six bits of the position 0 or
		// 62) before the target is taken. Other kinds add no condition.
		switch (kind << 1) {
		case 0:
			if ((posY[activeEntry] & 0x3F) > 0) return;
			break;
		case 2:
			if ((posX[activeEntry] & 0x3F) != 62) return;
			break;
		case 4:
			if ((posY[activeEntry] & 0x3F) != 62) return;
			break;
		case 6:
			if ((posX[activeEntry] & 0x3F) > 0) return;
		}
		hitRotation = rotationFor(hz << 1);
		hitX = hx;
		hitY = hy;
		// Setting var 0 to 1 makes tryMoveEntry skip the ordinary move in the same call.
		setVar(0, 1);
		setVar(2, found);
		setVar(3, 0);
		if (pendingTarget >= 0) resetText(pendingTarget);
	}

	private static void collectMatches2() {
		matchCount = 0;
		// Checks layer 1 of each cell. Stored values are cellData indices, the same form
		// findMatchIndex compares with cellIndex.
		for (int i = 1; i < cellData.length; i += layerCount)
			if ((cellData[i] & 0xFF) == emptyCell)
				matchIndices[matchCount++] = i;
	}

	private static int findMatchIndex(int x, int y, int z) {
		int cell = cellIndex(x, y, z);
		for (int i = 0; i < matchCount; i++)
			if (cell == matchIndices[i])
				return i;
		return -1;
	}

	/**
	 * Uses the cell last set in cursorX2, cursorY3 and cameraZ, so a setCell call must come first.
	 * x selects the tile offsets and palette, and y is added to the height.
	 */
	private static void initSprite(int slot, int x, int y) {
		posX[slot] = (short) (toPixel(cursorX2) + 32);
		posY[slot] = (short) (toPixel(cursorY3) + 32);
		posZ[slot] = (short) (toPixel(cameraZ) + y + paletteOf(x) * 64);
		spriteIds[slot] = tileOffsetX[x];
		spriteFlags[slot] = tileOffsetY[x];
		updateTile(slot);
		setCardVisible(slot, true);
	}
	

}
