import com.hellomoto.fullscreen.game.GAMECANVAS;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IsoCanvas extends GAMECANVAS implements Runnable {

	public static final String[] resourceNames = {"pack", "personajes", "f", "fa", "carap", "carta"};
	public static int gameState;
	private static boolean paused = false;
	private static int tickCount;
	public static final int[] directionOrder = {0, 5, 3, 6, 2, 4, 1, 7};
	private static int[] intBuffer;
	private static final String[] textLines;
	private static boolean redraw;
	public static final int[] lookupTable;
	public static final int[] valueTable;
	public static int cameraX;
	public static int cameraY;
	private static int spriteScreenX;
	private static int spriteScreenY;
	private static boolean dirty;

	/** Map size in cells along x, y and height. */
	public static int mapWidth2;
	public static int hoverIndex2;
	public static int depth2;

	public static int cursorIndex;

	/** Distance in the cell array between two neighbouring y rows. */
	public static int rowStride;

	public static byte[] cellData;
	public static int level;
	public static int dealIndex;
	public static int coinCount;
	public static int scrollOffset;
	public static int bonusPoints;
	public static int cameraRoll;
	public static int timer;
	private static int visibleRows;

	public static byte[] tileData;
	public static byte[] itemFlags;
	public static byte[] cardFlags;
	public static byte[] cellTypes;
	public static byte[] cardRanks;

	public static byte[] cardSuits;
	public static byte[] spriteFrame;
	public static byte[] pieceKinds;
	public static byte[] spriteFlags2;
	public static short[] posX;
	public static short[] posY;
	public static short[] posZ;
	public static boolean[] activeFlags;
	public static short[] spriteWidth;
	public static short[] heightTable;
	public static byte[] spriteHeight;
	public static byte[] spriteIds;
	public static byte[] dataBuffer;
	public static byte[] auxBuffer;
	private static byte[] scratchBytes;

	private static short[] drawOrder;
	private static short[] drawDepth;
	private static short[] drawY;
	private static int totalDepth;

	private static Image cachedImage;

	public static int cursorX3;
	public static int cursorY3;
	public static int cursorX;
	public static int animTick;
	public static int animFrame;

	public static int[] frameBounds;

	public static final String[] labels;

	private static SmsShareController items;

	/** Animation table loaded from data block 12. */
	private static byte[] dataTable;

	/** Sprite that owns each animation slot, or -1 when the slot is free. */
	private static byte[] charWidths;
	private static short[] anchorXs;
	private static byte[] charHeights;
	private static short[] anchorYs;
	private static byte[] animTable;

	/** Frame delay of each slot. */
	private static byte[] frameTable;

	/** Countdown to the next frame of each slot. */
	private static byte[] fontData2;

	/** Whether each slot's animation loops instead of stopping at its end. */
	private static boolean[] visited;

	private static final byte[] keyMap;

	private static Object[] objects;

	private static CanvasCallback callback;

	private static void buildDrawList() {
		totalDepth = 0;
		for (int sprite = 0; sprite < 64 && totalDepth < 64; sprite++) {
			// Bit 8 marks a sprite as in use (see findFreeSprite), a suit of -1 means it has no
			// sheet, and sprites with bit 4 set are left out; at most 64 entries fit the draw
			// arrays.
			if ((spriteFlags2[sprite] & 8) != 0 && cardSuits[sprite] != -1 && (spriteFlags2[sprite] & 4) <= 0) {
				// Bit 32 sprites are ordered by their cell's screen position instead of their
				// exact position; the loop after the sort puts the exact position back for
				// drawing.
				if ((spriteFlags2[sprite] & 32) > 0) {
					setCellFromSprite(sprite);
					pixelFromCell(cursorX3, cursorY3);
					drawOrder[totalDepth] = (short) sprite;
					drawDepth[totalDepth] = (short) animTick;
					drawY[totalDepth] = (short) animFrame;
					totalDepth++;
				} else {
					computeScreenPos(posX[sprite], posY[sprite]);
					drawOrder[totalDepth] = (short) sprite;
					drawDepth[totalDepth] = (short) animTick;
					drawY[totalDepth] = (short) animFrame;
					totalDepth++;
				}
			}
		}

		// Selection sort by layer, then by height overlap and screen depth.
		for (int i = 0; i < totalDepth; i++) {
			int best = i;
			for (int j = i + 1; j < totalDepth; j++) {
				byte layer = auxBuffer[drawOrder[j]];
				byte bestLayer = auxBuffer[drawOrder[best]];
				if (layer < bestLayer) {
					best = j;
				} else if (layer == bestLayer) {
					int dy = drawY[j] - drawY[best];
					int absDy = dy < 0 ? -dy : dy;
					// bonusPoints is the screen-y step of one cell (see pixelFromCell), so this
					// branch handles sprites less than a cell apart on screen; if their heights
					// overlap, the lower one is drawn first.
					if (absDy < bonusPoints) {
						int dz = posZ[drawOrder[j]] - posZ[drawOrder[best]];
						if (dz > 0) {
							if (posZ[drawOrder[best]] + spriteHeight[drawOrder[best]] * 64 > posZ[drawOrder[j]]) {
								best = j;
							}
							continue;
						}
						if (dz < 0) {
							if (posZ[drawOrder[j]] + spriteHeight[drawOrder[j]] * 64 > posZ[drawOrder[best]]) {
								continue;
							}
							best = j;
							continue;
						}
					}
					if (dy < 0) {
						best = j;
					} else if (dy == 0) {
						if (drawY[j] + posZ[drawOrder[j]] < drawY[best] + posZ[drawOrder[best]]) {
							best = j;
						} else if (drawY[j] + posZ[drawOrder[j]] == drawY[best] + posZ[drawOrder[best]] && drawOrder[j] < drawOrder[best]) {
							best = j;
						}
					}
				}
			}

			if (best != i) {
				short order = drawOrder[i];
				drawOrder[i] = drawOrder[best];
				drawOrder[best] = order;
				short depth = drawDepth[i];
				drawDepth[i] = drawDepth[best];
				drawDepth[best] = depth;
				short y = drawY[i];
				drawY[i] = drawY[best];
				drawY[best] = y;
			}
		}

		for (int i = 0; i < totalDepth; i++) {
			short sprite = drawOrder[i];
			if ((spriteFlags2[sprite] & 32) > 0) {
				computeScreenPos(posX[sprite], posY[sprite]);
				drawDepth[i] = (short) animTick;
				drawY[i] = (short) animFrame;
			}
		}
	}

	private static void drawSprites(Graphics g, int width, int height) {
		for (int i = 0; i < totalDepth; i++) {
			short sprite = drawOrder[i];
			int sheet = cardSuits[sprite] & 255;
			setFrame(sheet, spriteFrame[sprite]);
			int x = drawDepth[i] + spriteIds[sprite] + cameraX;
			// Height lifts the sprite on screen; posZ 64 with cameraRoll 24 raises it 24 pixels.
			int y = drawY[i] + dataBuffer[sprite] + cameraY - isoScaleY(posZ[sprite]);
			byte flags = spriteFlags2[sprite];
			int transform = 0;
			if ((flags & 1) > 0) {
				transform = 8192;
				x += 2;
			}
			if ((flags & 2) > 0) {
				transform |= 16384;
				y++;
			}

			int frame = pieceKinds[sprite] & 255;
			computeBounds(sheet, frame, transform, frameBounds);
			int left = x + frameBounds[0];
			int top = y + frameBounds[1];
			int boundsWidth = frameBounds[2];
			int boundsHeight = frameBounds[3];
			if (left < width && top < height && left + boundsWidth > 0 && top + boundsHeight > 0) {
				// Resets the full-screen clip each time, because drawTile narrows it to the
				// previous sprite's bounds.
				g.setClip(0, 0, width, height);
				resetDrawState();
				drawSprite(x, y, frame, transform);
				if ((spriteFlags2[sprite] & 16) <= 0) {
					drawOccludingTiles(g, width, height, left, top, boundsWidth, boundsHeight, sprite);
				}
			}
		}
	}

	/**
	 * Redraws the map tiles in front of a sprite, clipped to the sprite's screen bounds.
	 */
	private static void drawOccludingTiles(Graphics g, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight, int sprite) {
		int lastSheet = 255;
		int minX = posX[sprite] - (spriteWidth[sprite] >> 1);
		int minY = posY[sprite] - (heightTable[sprite] >> 1);
		short minZ = posZ[sprite];
		short sizeX = spriteWidth[sprite];
		short sizeY = heightTable[sprite];
		int sizeZ = spriteHeight[sprite] * 64;
		// Starts one cell left of and one cell below the sprite's minimum corner, so the walk
		// begins just outside the sprite's own footprint.
		int startCellX = toCell(minX) - 1;
		int startCellY = toCell(minY) + 1;
		int rows = visibleRows;
		pixelFromCell(startCellX, startCellY);
		int startScreenX = animTick + cameraX;
		int screenY = animFrame + bonusPoints + cameraY;
		int clipRight = clipX + clipWidth;
		int clipBottom = clipY + clipHeight;
		int maxX = minX + sizeX;
		int maxY = minY + sizeY;
		int maxZ = minZ + sizeZ;
		boolean shifted = false;
		int cellX = startCellX;
		int cellY = startCellY;
		int screenX = startScreenX;
		int index = cellY * rowStride + cellX * depth2;
		// One diagonal step moves x up and y down by one, so the flat index changes by depth2 -
		// rowStride and stays in step with cellX and cellY without recomputing cellIndex.
		int diagonalStep = depth2 - rowStride;
		for (int row = 0; row < rows; row++) {
			int rowCellX = cellX;
			int rowCellY = cellY;
			int rowIndex = index;
			// Each row visits up to three cells along a diagonal (x + 1, y - 1), which share one
			// screen row spaced dealIndex pixels apart; the walk stops early once it leaves the
			// map on the low-y or high-x side.
			for (int step = 0; step < 3 && cellY >= 0 && cellX < mapWidth2; step++) {
				if (cellX >= 0 && cellY < hoverIndex2) {
					for (int z = 0; z < depth2; z++) {
						int tile = cellData[index + z] & 255;
						// Values 253 to 255 never index the tile tables; getTile uses 253 for
						// outside the map, fillTiles writes 254, and isBlocked treats 255 as open.
						if (tile < 253) {
							lastSheet = drawTile(g, tile, itemFlags[tile] & 255, lastSheet, z, minX, minY, minZ, maxX, maxY, maxZ, screenX, screenY, width,
									height, cellX, cellY, clipX, clipY, clipRight, clipBottom, clipWidth, clipHeight);
						}
					}
				}
				cellX++;
				cellY--;
				screenX += dealIndex;
				index += diagonalStep;
			}
			// Rows alternate between starting one cell further in x (shifted half a tile right by
			// coinCount) and one cell further in y, so consecutive rows interlock like a diamond
			// grid, each bonusPoints pixels lower.
			shifted = !shifted;
			screenY += bonusPoints;
			if (shifted) {
				cellX = rowCellX + 1;
				cellY = rowCellY;
				screenX = startScreenX + coinCount;
				index = rowIndex + depth2;
			} else {
				cellX = rowCellX;
				cellY = rowCellY + 1;
				screenX = startScreenX;
				index = rowIndex + rowStride;
			}
		}
	}

	private static int drawTile(Graphics g, int tile, int frame, int lastSheet, int z, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
			int screenX, int screenY, int width, int height, int cellX, int cellY, int clipX, int clipY, int clipRight, int clipBottom,
			int clipWidth, int clipHeight) {
		int sheet = tileData[tile] & 255;
		if (sheet == 255) {
			return lastSheet;
		}
		if ((cardFlags[tile] & 8) > 0) {
			return lastSheet;
		}

		int tileX = cellX * 64;
		int tileY = cellY * 64;
		int tileZ = z * 64;
		// A tile is redrawn over the sprite only if the boxes overlap below the tile's top and its
		// near edges, and the tile also lies wholly in front on at least one axis; tiles behind on
		// every axis stay under the sprite.
		if (minZ < tileZ + (cardFlags[tile] & 7) * 64 && minX < tileX + 64 && minY < tileY + 64 && (tileX >= maxX || tileY >= maxY || tileZ >= maxZ)) {
			int x = screenX + cellTypes[tile];
			int y = screenY + cardRanks[tile] - isoScaleY(tileZ);
			byte flags = cardFlags[tile];
			int transform = 0;
			if ((flags & 64) > 0) {
				transform = 8192;
				x += 2;
			}
			if ((flags & 128) > 0) {
				transform |= 16384;
				y++;
			}

			// The sheet is switched only when it changes; the caller passes the returned value
			// back in, so a column of tiles from one sheet costs a single setFrame.
			if (lastSheet != sheet) {
				lastSheet = sheet;
				setFrame(sheet, 0);
			}

			computeBounds(sheet, frame, transform, frameBounds);
			int left = x + frameBounds[0];
			int top = y + frameBounds[1];
			if (left < width && top < height) {
				int right = left + frameBounds[2];
				if (right <= 0) {
					return lastSheet;
				}
				int bottom = top + frameBounds[3];
				if (bottom <= 0) {
					return lastSheet;
				}
				if (clipX < right && left < clipRight && clipY < bottom && top < clipBottom) {
					// Clipping to the sprite's bounds repaints only the part of the tile that
					// covers the sprite.
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					resetDrawState();
					drawSprite(x, y, frame, transform);
				}
			}
		}

		return lastSheet;
	}

	public static void computeScreenPos(int worldX, int worldY) {
		int fracX = worldX & 63;
		int fracY = worldY & 63;
		int baseX = worldX - fracX;
		int baseY = worldY - fracY;
		// Cells are 64 units wide. For world (96, 32) with bonusPoints 16, this gives animTick 32
		// and animFrame 32.
		animTick = isoScaleX((fracX << 1) - (fracY << 1) + (baseX << 1) - (baseY << 1));
		animFrame = isoScaleX(fracX + fracY + baseX + baseY);
	}

	private static int isoScaleX(int value) {
		return (value * bonusPoints) >> 6;
	}

	public static int isoScaleY(int value) {
		return (value * cameraRoll) >> 6;
	}

	public static void cellFromScreen(int screenX, int screenY) {
		int doubledY = screenY << 1;
		cursorX3 = (screenX + doubledY) / dealIndex;
		cursorY3 = (screenX - doubledY) / (-dealIndex);
		// Java division truncates toward zero, so a negative sum is moved one cell lower.
		if (cursorX3 <= 0 && screenX + doubledY < 0) {
			cursorX3--;
		}
		if (cursorY3 <= 0 && doubledY - screenX < 0) {
			cursorY3--;
		}
	}

	public static void pixelFromCell(int cellX, int cellY) {
		// Results go in animTick and animFrame, shared with computeScreenPos. For cell (2, 1) with
		// coinCount 32 and bonusPoints 16, this gives (32, 48).
		animTick = cellX * coinCount - cellY * coinCount;
		animFrame = cellX * bonusPoints + cellY * bonusPoints;
	}

	public static void setCellFromSprite(int sprite) {
		cursorX3 = toCell(posX[sprite]);
		cursorY3 = toCell(posY[sprite]);
		cursorX = toCell(posZ[sprite]);
	}

	/**
	 * 64 world units per cell; 130 gives cell 2.
	 */
	public static int toCell(int value) {
		int cell = value >> 6;
		if (value < 0) cell--;
		return cell;
	}

	public static int toPixel(int cell) {
		return cell << 6;
	}

	public static void setTileAt(int tile, int cellX, int cellY, int cellZ) {
		int index = cellIndex(cellX, cellY, cellZ);
		cellData[index] = (byte) tile;
		if ((cardFlags[tile] & 16) != 0) {
			// A solid tile of height h marks the h - 1 cells above it with 254, stopping at the
			// first real tile and at the top of the column.
			fillTilesIfEmpty(cellX, cellY, cellZ + 1, (cardFlags[tile] & 7) - 1, 254);
		}
	}

	public static void fillTiles(int cellX, int cellY, int cellZ, int count, int value) {
		int start = cellIndex(cellX, cellY, cellZ);
		int limit = depth2 - cellZ;
		if (count <= limit) limit = count;
		for (int i = start; i < start + limit; i++) {
			cellData[i] = (byte) value;
		}
	}

	private static void fillTilesIfEmpty(int cellX, int cellY, int cellZ, int count, int value) {
		int start = cellIndex(cellX, cellY, cellZ);
		int limit = depth2 - cellZ;
		if (count <= limit) limit = count;
		for (int i = start; i < start + limit; i++) {
			if ((cellData[i] & 255) < 253) {
				break;
			}
			cellData[i] = (byte) value;
		}
	}

	private static boolean inBounds(int cellX, int cellY, int cellZ) {
		return cellX >= 0 && cellX < mapWidth2 && cellY >= 0 && cellY < hoverIndex2 && cellZ >= 0 && cellZ < depth2;
	}

	public static int createSprite(int tile, int cellX, int cellY, int cellZ) {
		// There is no check for a -1 result, so a free sprite must exist.
		int sprite = findFreeSprite();
		cardSuits[sprite] = tileData[tile];
		spriteFrame[sprite] = 0;
		pieceKinds[sprite] = itemFlags[tile];
		spriteIds[sprite] = cellTypes[tile];
		dataBuffer[sprite] = cardRanks[tile];
		auxBuffer[sprite] = 0;
		setSpritePos(sprite, cellX, cellY, cellZ);
		spriteWidth[sprite] = 1;
		heightTable[sprite] = 1;
		activeFlags[sprite] = false;
		// Tile flag bits 64 and 128 become sprite bits 1 and 2, the same mirror bits that drawTile
		// and drawSprites test.
		spriteFlags2[sprite] = (byte) (8 | ((cardFlags[tile] >> 6) & 3));
		spriteHeight[sprite] = (byte) (cardFlags[tile] & 7);
		if ((cardFlags[tile] & 16) > 0) {
			// A solid tile's sprite marks its whole column height with 254, so isBlocked treats
			// those cells as occupied.
			fillTiles(cellX, cellY, cellZ, spriteHeight[sprite], 254);
		}
		return sprite;
	}

	public static void setSpritePos(int sprite, int cellX, int cellY, int cellZ) {
		// Sprites sit at the centre of their cell in x and y and on the cell floor in z.
		posX[sprite] = (short) (cellX * 64 + 32);
		posY[sprite] = (short) (cellY * 64 + 32);
		posZ[sprite] = (short) (cellZ * 64);
	}

	public static int findFreeSprite() {
		for (int i = 0; i < 64; i++) {
			if ((spriteFlags2[i] & 8) == 0) {
				return i;
			}
		}
		return -1;
	}

	public static void clearSprite(int sprite) {
		spriteFlags2[sprite] = 0;
	}

	public static void moveSprite(int sprite, int dx, int dy, int dz) {
		posX[sprite] += dx;
		posY[sprite] += dy;
		posZ[sprite] += dz;
	}

	public static int cellIndex(int cellX, int cellY, int cellZ) {
		// z is the innermost axis. There is no range check, so callers must pass in-map
		// coordinates.
		return cellY * rowStride + cellX * depth2 + cellZ;
	}

	public static void setCellFromIndex(int index) {
		// Inverts cellIndex only when rowStride equals mapWidth2 * depth2.
		cursorX = index % depth2;
		int column = index / depth2;
		cursorX3 = column % mapWidth2;
		cursorY3 = column / mapWidth2;
	}

	public static boolean spriteOverlaps(int x, int y, int z, int sizeX, int sizeY, int sizeZ, int sprite) {
		// The footprint is centred on the position, and the height rises from posZ; touching boxes
		// do not count as overlapping.
		if (x < posX[sprite] + (spriteWidth[sprite] >> 1) && x + sizeX > posX[sprite] - (spriteWidth[sprite] >> 1)
			&& y < posY[sprite] + (heightTable[sprite] >> 1) && y + sizeY > posY[sprite] - (heightTable[sprite] >> 1)
			&& z + sizeZ > posZ[sprite] && z < posZ[sprite] + spriteHeight[sprite] * 64) {
			return true;
		}
		return false;
	}

	public static boolean isBlocked(int cellX, int cellY, int cellZ) {
		if (cellX < 0 || cellY < 0 || cellZ < 0 || cellX >= mapWidth2 || cellY >= hoverIndex2) {
			return true;
		}

		// Heights above the map read the top layer, so a column stays blocked upward; anything
		// outside in x, y or below zero is blocked.
		if (cellZ >= depth2) cellZ = depth2 - 1;
		int tile = cellData[cellIndex(cellX, cellY, cellZ)] & 255;
		if (tile == 254 || tile == 253) {
			return true;
		} else if (tile != 255 && (cardFlags[tile] & 16) > 0) {
			return true;
		}

		return false;
	}

	public static int getTile(int cellX, int cellY, int cellZ) {
		if (cellX < 0 || cellY < 0 || cellZ < 0 || cellX >= mapWidth2 || cellY >= hoverIndex2 || cellZ >= depth2) {
			// 253 is the same value isBlocked treats as blocking.
			return 253;
		}
		return cellData[cellIndex(cellX, cellY, cellZ)] & 255;
	}

	public static void computeSpriteScreenPos(int sprite) {
		computeScreenPos(posX[sprite], posY[sprite]);
		spriteScreenX = animTick + spriteIds[sprite];
		spriteScreenY = animFrame + dataBuffer[sprite] - isoScaleY(posZ[sprite]);
	}

	/**
	 * Allocate the animation slot tables and load the animation table.
	 * @param totalSlots maximum number of simultaneous animation slots
	 */
	public static final void allocateSlots(int totalSlots) {
		dataTable = loadBlock(12);
		charWidths = new byte[totalSlots];
		anchorXs = new short[totalSlots];
		charHeights = new byte[totalSlots];
		anchorYs = new short[totalSlots];
		animTable = new byte[totalSlots];
		frameTable = new byte[totalSlots];
		fontData2 = new byte[totalSlots];
		visited = new boolean[totalSlots];
		for (int i = 0; i < totalSlots; i++) {
			// Every slot starts free.
			charWidths[i] = -1;
		}
	}

	/**
	 * Reset all animation slots so every entry is inactive again.
	 */
	public static final void resetSlots() {
		for (int i = 0; i < charWidths.length; i++) {
			charWidths[i] = -1;
		}
	}

	/**
	 * Reserve a free animation slot for a sprite id.
	 * @return slot index, or -1 if none are free
	 */
	public static final int allocSlot(int charId) {
		for (int i = 0; i < charWidths.length; i++) {
			if (charWidths[i] == -1) {
				charWidths[i] = (byte) charId;
				anchorXs[i] = -1;
				animTable[i] = 0;
				charHeights[i] = 0;
				frameTable[i] = 0;
				fontData2[i] = 0;
				visited[i] = false;
				return i;
			}
		}
		return -1;
	}

	/**
	 * Mark a slot as free for reuse.
	 * @param slot animation slot to free
	 */
	public static final void freeSlot(int slot) {
		charWidths[slot] = -1;
	}

	/**
	 * Start an animation in a slot.
	 * @param slot animation slot
	 * @param sequenceId sequence offset in the loaded animation table
	 * @param locationCode code used to pick the sequence and the sprite size
	 * @param delay ticks per frame; 0 keeps the current frame
	 * @param loop whether the animation starts over after its last frame
	 */
	public static final void initSlot(int slot, int sequenceId, int locationCode, int delay, boolean loop) {
		anchorXs[slot] = (short) sequenceId;
		animTable[slot] = 0;
		charHeights[slot] = (byte) locationCode;
		frameTable[slot] = (byte) delay;
		fontData2[slot] = (byte) delay;
		visited[slot] = loop;
		// The sequence and location code must be stored before resolveSlot, which reads them back.
		resolveSlot(slot);
	}

	/**
	 * Advance one slot animation frame and handle delay and loop rules.
	 * @param slot animation slot to advance
	 */
	public static final void updateSlot(int slot) {
		if (anchorXs[slot] == -1) {
			return;
		}
		int curFrame = getSlotIndex(slot);
		byte delay = frameTable[slot];
		int countdown = fontData2[slot];
		if (countdown > 0) {
			countdown--;
		}
		// A delay of 0 holds the current frame. Otherwise the countdown starts at the delay, so a
		// delay of 3 advances the frame on every third call.
		if (countdown <= 0 && delay > 0) {
			int nextFrame = (curFrame + 1) % getSlotImage(slot);
			if (nextFrame == 0 && !visited[slot]) {
				// A non-looping animation stops on wrapping to frame 0, keeping its last frame;
				// the slot stays owned until freeSlot.
				anchorXs[slot] = -1;
				return;
			}
			fontData2[slot] = frameTable[slot];
			animTable[slot] = (byte) nextFrame;
			applySlotFrame(slot);
		} else {
			fontData2[slot] = (byte) countdown;
			animTable[slot] = (byte) curFrame;
			applySlotFrame(slot);
		}
	}

	/**
	 * Return whether a slot is active and has a nonzero frame delay.
	 * @param slot animation slot to test
	 * @return true if the slot is running
	 */
	public static final boolean isSlotRunning(int slot) {
		return anchorXs[slot] != -1 && frameTable[slot] != 0;
	}

	/**
	 * Get the stored location code for a slot.
	 * @param slot animation slot
	 * @return location code
	 */
	public static final int getSlotPriority(int slot) {
		return charHeights[slot];
	}

	/**
	 * Change a slot location code and re-resolve its sequence if active.
	 * @param slot animation slot
	 * @param locationCode new location code
	 */
	public static final void setSlotPriority(int slot, int locationCode) {
		charHeights[slot] = (byte) locationCode;
		// Inactive slots keep the new code but are resolved only when initSlot runs again.
		if (anchorXs[slot] >= 0) {
			resolveSlot(slot);
		}
	}

	/**
	 * Get the frame delay of a slot.
	 * @param slot animation slot
	 * @return frame delay
	 */
	public static final int getSlotRepeat(int slot) {
		return frameTable[slot];
	}

	/**
	 * Get the animation table offset of the slot's current sequence.
	 * @param slot animation slot
	 * @return sequence offset, or -1 if inactive
	 */
	public static final int getSlotSequence(int slot) {
		if (anchorXs[slot] == -1) {
			return -1;
		}
		return anchorYs[slot] & 0xFFFF;
	}

	/**
	 * Get the frame count of the slot's current sequence.
	 * @param slot animation slot
	 * @return frame count, or -1 if inactive
	 */
	public static final int getSlotImage(int slot) {
		if (anchorXs[slot] == -1) {
			return -1;
		}
		return dataTable[anchorYs[slot]] & 0xFF;
	}

	/**
	 * Get the current animation frame index for a slot.
	 * @param slot animation slot
	 * @return current frame index, or -1 if inactive
	 */
	public static final int getSlotIndex(int slot) {
		if (anchorXs[slot] == -1) {
			return -1;
		}
		return animTable[slot] & 0xFF;
	}

	/**
	 * Get the animation table offset the slot was started with.
	 * @return offset, or -1 if inactive
	 */
	public static final int getSlotTarget(int slot) {
		return anchorXs[slot];
	}

	/**
	 * Get the sprite id that owns a slot.
	 * @param slot animation slot
	 * @return owning sprite id
	 */
	public static final int getSlotOwner(int slot) {
		// Owners are stored as bytes and read back masked, so an owner of 255 would look like the
		// free marker -1.
		return charWidths[slot] & 0xFF;
	}

	/**
	 * Resolve a slot through the mapping table, choose a sequence, and set sprite size.
	 * @param slot animation slot to resolve
	 */
	public static final void resolveSlot(int slot) {
		int slotTarget = getSlotTarget(slot);
		int charId = getSlotOwner(slot);
		int bitCond = getSlotPriority(slot);

		int width = dataTable[slotTarget++] & 0xFF;
		int height = dataTable[slotTarget++] & 0xFF;
		int locationCode = bitCond;
		boolean loopFlag = false;
		boolean matched = false;
		byte bitFlags = dataTable[slotTarget++];

		int idx;
		// keyMap is read in groups that end in -2, with -1 ending the whole table; the group
		// starting with the location code is then read as (bit, loop) pairs, and the first bit set
		// in the sequence's flag byte wins.
		for (idx = 0; keyMap[idx] != -1 && keyMap[idx] != bitCond; idx++) {
			while (keyMap[idx] >= 0) idx++;
		}
		if (keyMap[idx] >= 0) {
			for (; keyMap[idx] != -2; idx += 2) {
				bitCond = keyMap[idx];
				if (((1 << bitCond) & bitFlags) > 0) {
					matched = true;
					loopFlag = keyMap[idx + 1] == 1;
					break;
				}
			}
		}

		if (matched) {
			// Sequence data starts with width, height and a flag byte, followed by two-byte
			// sequence offsets; countSetBits picks which offset belongs to the matched bit.
			int sequenceOffset = slotTarget + countSetBits(bitFlags, bitCond) * 2;
			anchorYs[slot] = (short) readU16(dataTable, sequenceOffset);
			applySlotFrame(slot);
			setSlotSize(charId, locationCode, width, height);
			setLoopFlag(charId, loopFlag);
			return;
		}
		// No matching bit deactivates the slot but leaves it owned.
		anchorXs[slot] = -1;
	}

	/**
	 * Copy the slot's current frame to its owning sprite.
	 * @param slot animation slot
	 */
	private static void applySlotFrame(int slot) {
		pieceKinds[getSlotOwner(slot)] = dataTable[getSlotSequence(slot) + 1 + getSlotIndex(slot) % getSlotImage(slot)];
	}

	/**
	 * Update every slot that is currently bound to a sprite.
	 */
	public static final void updateAllSlots() {
		for (int i = 0; i < charWidths.length; i++) {
			if (charWidths[i] != -1) {
				updateSlot(i);
			}
		}
	}

	/**
	 * Set a sprite size from an animation location code, swapping width and height for selected values.
	 * @param charId sprite id to update
	 * @param locationCode animation location code
	 * @param width first stored size value
	 * @param height second stored size value
	 */
	private static void setSlotSize(int charId, int locationCode, int width, int height) {
		// Codes 6 and 2 swap the footprint's x and y sizes.
		if (locationCode == 6 || locationCode == 2) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		spriteWidth[charId] = (short) width;
		heightTable[charId] = (short) height;
	}

}
