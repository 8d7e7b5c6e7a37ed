import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class c extends GAMECANVAS implements Runnable {

	private static boolean running2 = true;
	private static Random random;
	public static Graphics screenGraphics;
	private static Graphics bufferGraphics;
	private static boolean paused = false;

	private static int fadeLevel, fadeStep = 0;
	public static byte[] rawData;
	public static byte[] fontData;
	/**
	 * Byte offset in rawData where each text line starts.
	 */
	public static int[] cardIds;

	private static Vector eventQueue = new Vector(1, 1);
	private static Graphics cachedGraphics = null;
	private static int keysPrevLatched, keysPrevPressed, keysLatched;

	public static final int[] bitPatterns = { 0, 90, 24576, 24666, 8192, 8282, 16384, 16474 };
	public static final int[] bitOrder = { 0, 5, 3, 6, 2, 4, 1, 7 };

	private static int[] cardSlots;
	private static Image currentImage;

	public static BitmapFont[] sprites;
	public static int currentSprite;
	public static int currentFrame;

	public static final String[] resourceNames = new String[] { "pack", "personajes", "f", "fa", "carap", "carta" };

	private static int packIndex;
	private static String[] menuItems;

	private static String[] itemNames;
	public static int screenHeight2;

	/**
	 * Parallel arrays: fileNames[i] is the content type passed to Manager.createPlayer for
	 * resource resourceNames2[i].
	 */
	private static final String[] resourceNames2;
	private static final String[] fileNames;

	private static boolean dragging;
	private static int selectedSlot;
	private static int slotCount;
	private static boolean dirty;

	private static Player musicPlayer;
	public static RecordStore recordStore;
	public static byte[] byteTable3;
	// Per-direction x, y and z step deltas
	public static final int[] bitMasks;
	public static final int[] flagTable;
	public static final int[] scaleTable;

	public static int cameraX;
	public static int cameraY;

	private static int cursorX;
	private static int cursorY;
	private static boolean dirty2;
	private static int depth;

	public static int boardWidth, boardHeight, currentSuit, cursorY2;
	private static int cursorCol;

	public static byte[] itemFlags;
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
	private static byte[] scratch;
	private static short[] cardRotations;
	private static short[] drawScreenX;
	private static short[] drawScreenY;

	private static int dashCounter;
	private static int gravityStep;
	private static Image cursorImage;
	private static Graphics backBuffer;
	public static int cursorX2;
	public static int cursorY3;
	public static int cameraZ;
	private static int clipY;
	private static int clipW;

	public static final String[] spriteNames;

	private static Object[] cachedObjects;

	private static BitmapFont callback;

	// In the text data -1 marks a space and -2 a line break
	private static int wrapLines(int x, int y, int maxWidth, int maxHeight, int pos, int end, int startLine, int flags) {

		// end is clamped to the last byte. The word scan has no bounds check, so the text must end
		// with a -1 or -2 byte.
		if (end >= rawData.length)
			end = rawData.length - 1;

		int lineIndex = 0;
		int lineStart = pos;
		int localWidth = 0;
		// y moves to the first baseline. Each later line is 16 pixels lower, and layout stops once
		// another line would pass maxHeight.
		y += 14;
		int top = y;

		while (pos <= end && y - top + 16 <= maxHeight) {
			if (rawData[pos] == -1) {
				localWidth += 5;
				while (rawData[pos] == -1)
					pos++;
			} else if (rawData[pos] == -2) {
				// Lines before startLine are laid out and counted but not drawn, so callers can
				// start partway into the text.
				if (lineIndex >= startLine) {
					alignLine(x, y, maxWidth, localWidth, lineStart, pos, flags);
					y += 16;
				}
				++lineIndex;
				pos++;
				lineStart = pos;
				localWidth = 0;
			} else {
				int wordEnd = pos;
				while (rawData[wordEnd] != -1 && rawData[wordEnd] != -2)
					wordEnd++;
				int calcWidth = textWidth(pos, wordEnd);
				int totalWidth = localWidth + calcWidth;
				// A word that would overflow maxWidth starts a new line and is then placed whole.
				if (totalWidth > maxWidth) {
					if (lineIndex >= startLine) {
						alignLine(x, y, maxWidth, localWidth, lineStart, pos, flags);
						y += 16;
					}
					++lineIndex;
					lineStart = pos;
					localWidth = 0;
				}
				localWidth += calcWidth;
				pos = wordEnd;
			}
		}
		// Returns the number of lines completed from startLine on. It is negative if the text ends
		// before startLine.
		return lineIndex - startLine;
	}

	private static void alignLine(int x, int y, int maxWidth, int lineWidth, int start, int end, int alignment) {
		// Bit 1 centres, bit 4 left-aligns and bit 8 right-aligns, in that priority. With none set
		// the line is not drawn. Centring 60 pixels in 100 starts at x + 20.
		if ((alignment & 1) > 0) {
			accumulateWidth(start, end, x + (maxWidth - lineWidth >> 1), y);
		} else if ((alignment & 4) > 0) {
			accumulateWidth(start, end, x, y);
		} else if ((alignment & 8) > 0) {
			accumulateWidth(start, end, x + maxWidth - lineWidth, y);
		}
	}

	/**
	 * Draws the glyphs in [pos, end), advancing x by each glyph width plus a 1-pixel gap, and a
	 * run of space bytes adds 5 pixels. The range must hold no -2 byte, since that byte never
	 * advances pos here.
	 */
	private static void accumulateWidth(int pos, int end, int xPos, int yPos) {
		while (pos < end)
			if (rawData[pos] == -1) {
				xPos += 5;
				pos++;
				while (rawData[pos] == -1)
					pos++;
			} else {
				while (rawData[pos] != -1 && rawData[pos] != -2) {
					xPos += executeSpriteCode(rawData[pos] & 255, xPos, yPos);
					xPos++;
					pos++;
				}
			}
	}

	/**
	 * Line numbers map to byte offsets through cardIds. Flags 0 and height 1000 make this count
	 * lines without drawing.
	 */
	public static int measureLine(int maxWidth, int start, int end, int maxHeight) {
		return wrapLines(0, 0, maxWidth, 1000, cardIds[start], cardIds[end], maxHeight, 0);
	}

	public static int countLines(int x, int y, int maxWidth, int maxHeight, int start, int end, int startLine,
			int flags) {
		return wrapLines(x, y, maxWidth, maxHeight, cardIds[start], cardIds[end], startLine, flags);
	}

	public static final void loadTextData(String prefix) {
		// A missing resource leaves fontData null, and the counting loop then throws.
		fontData = loadResource("/" + menuItems[packIndex] + "_" + prefix + ".tx");
		int lineCount = 0;
		for (int i = 0; i < fontData.length; i++)
			if (fontData[i] == -2)
				lineCount++;

		// cardIds[k] is the offset where line k starts, so bytes A B -2 C -2 give {0, 3, 5}. The
		// last entry can equal the text length.
		cardIds = new int[lineCount + 1];
		cardIds[0] = 0;
		int line = 1;

		for (int i = 0; i < fontData.length; i++) {
			if (fontData[i] == -2)
				cardIds[line++] = i + 1;
		}
		rawData = fontData;
	}

	public static final void unloadText() {
		rawData = null;
		fontData = null;
		cardIds = null;
	}

	public static final int textWidth(int start, int end) {
		BitmapFont font = sprites[fadeLevel];
		int width = 0;
		for (int i = start; i < end; i++) {
			// Each glyph width spans the inclusive columns glyphStart..glyphEnd of the font chosen
			// by fadeLevel.
			width += font.glyphEnd[rawData[i] & 255] - font.glyphStart[rawData[i] & 255] + 1;
		}
		return width;
	}

	public static final int lineWidth(int start) {
		BitmapFont font = sprites[fadeLevel];
		int width = 0;
		// Requires a -2 byte somewhere after start. Spaces count 5 pixels, as in layout.
		for (int i = start; rawData[i] != -2; i++) {
			if (rawData[i] == -1)
				width += 5;
			else
				width += font.glyphEnd[rawData[i] & 255] - font.glyphStart[rawData[i] & 255] + 1;
		}
		return width;
	}

	public static int lineWidthAt(int line) {
		return lineWidth(cardIds[line]);
	}

	private static void openPlayer(int index) {
		// slotCount is -1 when no track plays. Any playing track is stopped before a new player is
		// made.
		if (slotCount >= 0)
			stopMusic();

		try {
			musicPlayer = Manager.createPlayer(Class.forName("c").getResourceAsStream(resourceNames2[index]),
					fileNames[index]);
		} catch (Exception e) {
			return;
		}
	}

	public static void playTrack(int index, boolean loop) {
		// Does nothing while dragging is false, the value isSoundEnabled reports.
		if (index < 0 || index >= resourceNames2.length || !dragging)
			return;

		openPlayer(index);
		if (musicPlayer == null)
			return;

		try {
			musicPlayer.realize();
		} catch (Exception e) {
		}

		try {
			// A loop count of -1 repeats without end.
			musicPlayer.setLoopCount(loop ? -1 : 1);
		} catch (Exception e) {
		}

		try {
			// Only prefetch and start failures abandon the track. Failures in the other steps are
			// ignored.
			musicPlayer.prefetch();
		} catch (Exception e) {
			closePlayer(musicPlayer);
			return;
		}

		try {
			musicPlayer.setMediaTime(-1L);
		} catch (Exception e) {
		}

		try {
			musicPlayer.start();
		} catch (Exception e) {
			closePlayer(musicPlayer);
			return;
		}

		// Set volume if control is available
		try {
			VolumeControl volControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
			if (volControl != null)
				volControl.setLevel(selectedSlot);
		} catch (Exception e) {
		}

		// Set only after start succeeded, so stopMusic never acts on a player that failed to
		// start.
		slotCount = index;
		dirty = loop;
		System.currentTimeMillis();
	}

	public static void stopMusic() {
		if (slotCount < 0)
			return;

		closePlayer(musicPlayer);
		slotCount = -1;
	}

	private static void closePlayer(Player player) {
		if (player == null)
			return;

		player.close();
	}

	public static int currentTrack() {
		return slotCount;
	}

	public static boolean isLooping() {
		if (slotCount < 0)
			return false;
		return dirty;
	}

	public static boolean hasVolumeControl(int index) {
		if (index < 0 || index >= resourceNames2.length)
			return false;

		// Probing opens and closes a player, so any playing track is stopped as a side effect.
		openPlayer(index);
		if (musicPlayer == null)
			return false;

		try {
			musicPlayer.realize();
			VolumeControl volControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
			closePlayer(musicPlayer);
			return volControl != null;
		} catch (Exception e) {
			closePlayer(musicPlayer);
			return false;
		}
	}

	public static void setVolume(int level) {
		try {
			// Clamped to 0..100, the range VolumeControl.setLevel takes. The value is kept for
			// tracks started later.
			selectedSlot = Math.max(0, Math.min(level, 100));
			if (slotCount >= 0) {
				VolumeControl volControl = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
				if (volControl != null)
					volControl.setLevel(selectedSlot);
			}
		} catch (Exception e) {
		}
	}

	public static boolean isSoundEnabled() {
		return dragging;
	}

	public static void setSoundEnabled(boolean enabled) {
		dragging = enabled;
		if (!enabled && slotCount >= 0)
			stopMusic();
	}

	private static void resetTrack() {
		slotCount = -1;
	}

	private static void stopCurrent() {
		stopMusic();
	}

	private static final void openRecords() {
		byteTable3 = new byte[512];
		byteTable3[0] = -1;
		try {
			// On first run a 512-byte record with first byte -1 is stored. As the first record it
			// gets ID 1, the ID readRecord and writeRecord use.
			recordStore = RecordStore.openRecordStore("House", true);
			int numRecords;
			if ((numRecords = recordStore.getNumRecords()) == 0) {
				recordStore.addRecord(byteTable3, 0, byteTable3.length);
				return;
			}
			readRecord();
		} catch (Exception e) {
			// Without a store, later writeRecord calls return false.
			recordStore = null;
		}
	}

	private static void closeRecords() {
		try {
			// The table is saved before the store is closed.
			writeRecord();
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		byteTable3 = null;
	}

	public static final void readRecord() {
		try {
			byteTable3 = recordStore.getRecord(1);
		} catch (Exception e) {
		}
	}

	public static final boolean writeRecord() {
		try {
			recordStore.setRecord(1, byteTable3, 0, byteTable3.length);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final byte[] loadResource(String path) {
		byte[] data = null;

		try {
			InputStream in = Class.forName("c").getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			// A missing resource gives a null stream. The exception is swallowed and null is
			// returned.
			while ((read = in.read()) >= 0) {
				out.write(read);
			}
			data = out.toByteArray();
		} catch (Exception e) {
		}

		return data;
	}

	public static final short[] readShorts(int count, DataInputStream dis) {

		short[] values = null;
		try {
			// The array exists before reading, so a short stream yields it partly filled, with
			// zeros after the failure point.
			values = new short[count];
			for (int i = 0; i < count; i++) {
				values[i] = dis.readShort();
			}
		} catch (Exception e) {
		}

		return values;
	}

	public static final int readInt(byte[] buf, int offset) {

		// Big-endian, needing four bytes from offset, else 0, which callers cannot tell from a
		// stored zero. Bytes 00 00 01 02 give 258.
		if (offset < 0 || offset + 3 >= buf.length) {
			return 0;
		} else {
			return (buf[offset] & 255) << 24 | (buf[offset + 1] & 255) << 16 | (buf[offset + 2] & 255) << 8
					| (buf[offset + 3] & 255);
		}
	}

	public static final void skipBytes(int length, InputStream is) {
		try {
			long skipped = 0L;
			// skip may pass fewer bytes than asked, so it is repeated until length bytes are
			// passed.
			while ((skipped += is.skip(length - skipped)) < length) {
			}
		} catch (Exception e) {
			return;
		}
	}

	public static final InputStream openResourceStream(int index) {
		InputStream stream = null;
		try {
			stream = Class.forName("c").getResourceAsStream("/" + spriteNames[index]);
			return stream;
		} catch (Exception e) {
			return null;
		}
	}

	public static final byte[] loadResourceBytes(int index) {
		return loadResource("/" + spriteNames[index]);
	}

	public static final Image loadResourceImage(int index) {
		try {
			return Image.createImage("/" + spriteNames[index]);
		} catch (IOException e) {
			return null;
		}
	}

	public static final void collectGarbage() {
		System.gc();
		Runtime.getRuntime().gc();
	}

	public static final int randomRange(int min, int max) {
		// The result lies in min..max inclusive and needs max >= min. >>> 1 clears the sign bit so
		// % is never negative. For example, min 2 and max 5 give 2 to 5.
		return (random.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	public static void setDirectionOffset(int x, int y, int z, int direction) {
		// Results go to the shared fields cursorX2, cursorY3 and cameraZ.
		cursorX2 = x + bitMasks[direction];
		cursorY3 = y + flagTable[direction];
		cameraZ = z + scaleTable[direction];
	}

	public static void moveByDirection(int spriteIndex, int direction, int distance) {
		moveSprite(spriteIndex, distance * bitMasks[direction], distance * flagTable[direction],
				distance * scaleTable[direction]);
	}

	public static final int rotateDirection(int direction) {
		// Directions 0-7 reverse by adding 4 modulo 8, so 6 becomes 2. 8 and 9 reverse into each
		// other.
		if (direction == 8)
			return 9;

		if (direction == 9)
			return 8;

		return direction + 4 & 7;
	}

	public static final int probeMove(int spriteIndex, int direction, int maxSteps, boolean checkCollision) {
		if (maxSteps == 0)
			return 0;

		int actualSteps = maxSteps;
		// A negative step count probes the opposite direction with the same magnitude.
		if (maxSteps < 0) {
			actualSteps = -maxSteps;
			direction = rotateDirection(direction);
		}

		int dx = bitMasks[direction];
		int dy = flagTable[direction];
		int dz = scaleTable[direction];

		// Box edges are in world units. Right and back edges are exclusive (+1), and the height
		// spans spriteHeight * 64 units up from posZ.
		int boxLeft = posX[spriteIndex] - (spriteWidth[spriteIndex] >> 1);
		int boxRight = posX[spriteIndex] + (spriteWidth[spriteIndex] >> 1) + 1;
		int boxFront = posY[spriteIndex] - (heightTable[spriteIndex] >> 1);
		int boxBack = posY[spriteIndex] + (heightTable[spriteIndex] >> 1) + 1;
		int boxBottom = posZ[spriteIndex];
		int boxTop = posZ[spriteIndex] + spriteHeight[spriteIndex] * 64 - 1;

		int stepX = dx;
		int stepY = dy;
		int stepZ = dz;

		int stepsMoved = 0;
		int prevLeft = 0, prevRight = 0;
		int prevFront = 0, prevBack = 0;
		int prevBottom = 0, prevTop = 0;
		boolean cellChanged = false;

		// Seeding each axis one cell short of its first target makes the first step always count
		// as a cell change and run the wall scan.
		if (stepX != 0) {
			prevLeft = toCell(boxLeft + stepX) - 1;
			prevRight = toCell(boxRight + stepX) - 1;
		}
		if (stepY != 0) {
			prevFront = toCell(boxFront + stepY) - 1;
			prevBack = toCell(boxBack + stepY) - 1;
		}
		if (stepZ != 0) {
			prevBottom = toCell(boxBottom + stepZ) - 1;
			prevTop = toCell(boxTop + stepZ) - 1;
		}

		// stepsMoved counts the steps still left, so after a break it holds the untaken remainder.
		// With maxSteps 5 and a wall met on the third step it is 3, and the method returns 2.
		for (stepsMoved = actualSteps; stepsMoved > 0; --stepsMoved) {
			int left = toCell(boxLeft + stepX);
			int right = toCell(boxRight + stepX);
			int front = toCell(boxFront + stepY);
			int back = toCell(boxBack + stepY);
			int bottom = toCell(boxBottom + stepZ);
			int top = toCell(boxTop + stepZ);

			cellChanged = false;

			// The wall scan runs only when the box enters a new cell span. In any one step only
			// the first changed axis updates its remembered span.
			if (stepX != 0 && (prevLeft != left || prevRight != right)) {
				cellChanged = true;
				prevLeft = left;
				prevRight = right;
			}
			if (stepY != 0 && !cellChanged && (prevFront != front || prevBack != back)) {
				cellChanged = true;
				prevFront = front;
				prevBack = back;
			}
			if (stepZ != 0 && !cellChanged && (prevBottom != bottom || prevTop != top)) {
				cellChanged = true;
				prevBottom = bottom;
				prevTop = top;
			}

			if (cellChanged) {
				boolean blocked = false;
				for (int z = bottom; z <= top && !blocked; ++z) {
					for (int y = front; y <= back && !blocked; ++y) {
						for (int x = left; x <= right && !blocked; ++x) {
							if (isBlocked(x, y, z))
								blocked = true;
						}
					}
				}
				if (blocked)
					break;
			}

			if (checkCollision) {
				boolean collided = false;
				for (int i = 0; i < spriteFlags2.length && !collided; ++i) {
					// Only other sprites that are active and have flag bit 8 set stop the move.
					if (i != spriteIndex && (spriteFlags2[i] & 8) != 0 && activeFlags[i]
							&& spriteOverlaps(boxLeft + stepX, boxFront + stepY, boxBottom + stepZ,
									boxRight - boxLeft, boxBack - boxFront, boxTop - boxBottom, i)) {
						collided = true;
					}
				}
				if (collided)
					break;
			}

			stepX += dx;
			stepY += dy;
			stepZ += dz;
		}

		// The result keeps the sign of the request, so a negative maxSteps gives a count of zero
		// or less.
		return (maxSteps > 0) ? (maxSteps - stepsMoved) : (maxSteps + stepsMoved);
	}

	public static void slideMove(int spriteIndex, int direction, int maxSteps, int stepSize) {
		// setDirectionOffset and the side walks overwrite these shared fields, so they are
		// restored on every exit.
		int savedX = cursorX2;
		int savedY = cursorY3;
		int savedZ = cameraZ;

		int distance = probeMove(spriteIndex, direction, maxSteps, true);
		if (distance > 0) {
			moveByDirection(spriteIndex, direction, distance);
			cursorX2 = savedX;
			cursorY3 = savedY;
			cameraZ = savedZ;
			return;
		}

		// When the straight move is blocked, an axis direction slides sideways around the
		// obstacle, and a diagonal falls back to whichever neighbouring direction gets further.
		boolean isDiagonal = (direction & 1) > 0;
		// For an axis direction the candidates are the two perpendicular directions (±2). For a
		// diagonal they are the two adjacent directions (±1).
		int leftCandidate = direction - (isDiagonal ? 1 : 2) & 7;
		int rightCandidate = direction + (isDiagonal ? 1 : 2) & 7;

		if ((direction & 1) == 0) {
			int leftOffset = 0;
			int rightOffset = 0;

			int startXLeft = 0, startYLeft = 0;
			int startXRight = 0, startYRight = 0;

			if (direction == 0) {
				startXLeft = posX[spriteIndex] + (spriteWidth[spriteIndex] >> 1) + 1;
				startYLeft = posY[spriteIndex];
				leftOffset = startXLeft & 63;

				startXRight = posX[spriteIndex] - (spriteWidth[spriteIndex] >> 1);
				startYRight = posY[spriteIndex];
				rightOffset = 64 - (startXRight & 63);
			} else if (direction == 4) {
				startXLeft = posX[spriteIndex] - (spriteWidth[spriteIndex] >> 1);
				startYLeft = posY[spriteIndex];
				leftOffset = 64 - (startXLeft & 63);

				startXRight = posX[spriteIndex] + (spriteWidth[spriteIndex] >> 1) + 1;
				startYRight = posY[spriteIndex];
				rightOffset = startXRight & 63;
			} else if (direction == 2) {
				startXLeft = posX[spriteIndex];
				startYLeft = posY[spriteIndex] + (heightTable[spriteIndex] >> 1) + 1;
				leftOffset = startYLeft & 63;

				startXRight = posX[spriteIndex];
				startYRight = posY[spriteIndex] - (heightTable[spriteIndex] >> 1);
				rightOffset = 64 - (startYRight & 63);
			} else if (direction == 6) {
				startXLeft = posX[spriteIndex];
				startYLeft = posY[spriteIndex] - (heightTable[spriteIndex] >> 1);
				leftOffset = 64 - (startYLeft & 63);

				startXRight = posX[spriteIndex];
				startYRight = posY[spriteIndex] + (heightTable[spriteIndex] >> 1) + 1;
				rightOffset = startYRight & 63;
			}

			int leftSteps = 0;
			cursorX2 = toCell(startXLeft);
			cursorY3 = toCell(startYLeft);
			cameraZ = toCell(posZ[spriteIndex]);

			// Walk sideways cell by cell while the side cell is open and the cell ahead stays
			// blocked. The count is the distance to a gap ahead, and -1 means the side path is
			// blocked first.
			setDirectionOffset(cursorX2, cursorY3, cameraZ, leftCandidate);
			while (!isBlocked(cursorX2, cursorY3, 1)
					&& isBlocked(cursorX2 + bitMasks[direction], cursorY3 + flagTable[direction], 1)) {
				setDirectionOffset(cursorX2, cursorY3, cameraZ, leftCandidate);
				leftSteps++;
			}
			if (isBlocked(cursorX2, cursorY3, 1)) {
				leftSteps = -1;
			}

			int rightSteps = 0;
			cursorX2 = toCell(startXRight);
			cursorY3 = toCell(startYRight);
			cameraZ = toCell(posZ[spriteIndex]);

			setDirectionOffset(cursorX2, cursorY3, cameraZ, rightCandidate);
			while (!isBlocked(cursorX2, cursorY3, 1)
					&& isBlocked(cursorX2 + bitMasks[direction], cursorY3 + flagTable[direction], 1)) {
				setDirectionOffset(cursorX2, cursorY3, cameraZ, rightCandidate);
				rightSteps++;
			}
			if (isBlocked(cursorX2, cursorY3, 1)) {
				rightSteps = -1;
			}

			// Take the side with the shorter walk. On a tie take the side with the smaller offset
			// into its cell. If both sides are -1, direction stays unchanged.
			if (leftSteps != -1 || rightSteps != -1) {
				if (leftSteps == -1) {
					direction = rightCandidate;
				} else if (rightSteps == -1) {
					direction = leftCandidate;
				} else if (leftSteps < rightSteps) {
					direction = leftCandidate;
				} else if (leftSteps > rightSteps) {
					direction = rightCandidate;
				} else if (leftOffset < rightOffset) {
					direction = leftCandidate;
				} else {
					direction = rightCandidate;
				}
			}

			moveByDirection(spriteIndex, direction, probeMove(spriteIndex, direction, stepSize, true));
		} else {
			int stepsLeft = probeMove(spriteIndex, leftCandidate, stepSize, true);
			int stepsRight = probeMove(spriteIndex, rightCandidate, stepSize, true);
			// Ties go to the right candidate.
			if (Math.abs(stepsLeft) > Math.abs(stepsRight)) {
				moveByDirection(spriteIndex, leftCandidate, stepsLeft);
			} else {
				moveByDirection(spriteIndex, rightCandidate, stepsRight);
			}
		}

		cursorX2 = savedX;
		cursorY3 = savedY;
		cameraZ = savedZ;
	}

	public static void initSprites() {
		// All per-sprite arrays share one index and hold 64 slots.
		cardSuits = new byte[64];
		spriteFrame = new byte[64];
		pieceKinds = new byte[64];
		spriteFlags2 = new byte[64];
		posX = new short[64];
		posY = new short[64];
		posZ = new short[64];
		activeFlags = new boolean[64];
		spriteWidth = new short[64];
		heightTable = new short[64];
		spriteHeight = new byte[64];
		spriteIds = new byte[64];
		dataBuffer = new byte[64];
		auxBuffer = new byte[64];
		scratch = new byte[64];
		cardRotations = new short[64];
		drawScreenX = new short[64];
		drawScreenY = new short[64];
		resetSpriteState();
		// The view size is 10 by 10 until setViewSize.
		clipY = 10;
		clipW = 10;
		dirty2 = true;
		dashCounter = cameraX;
		gravityStep = cameraY;
		clearSpriteFlags();
	}

	public static void clearSpriteFlags() {
		for (int i = 0; i < 64; ++i) {
			spriteFlags2[i] = 0;
		}
	}

	public static void setViewSize(int width, int height) {
		clipY = width;
		clipW = height;
	}

	public static void initView() {
		cameraX = 0;
		cameraY = 0;
		cursorX = 0;
		cursorY = 0;
		dashCounter = cameraX;
		gravityStep = cameraY;

		// The back buffer is made once, so a later setViewSize takes effect only after
		// releaseView.
		if (cursorImage == null) {
			cursorImage = Image.createImage(clipY, clipW);
			backBuffer = cursorImage.getGraphics();
			backBuffer.setColor(0, 0, 0);
		}
	}

	public static void releaseView() {
		cursorImage = null;
		backBuffer = null;
	}

	public static void setDepth(int value) {
		depth = value;
	}

	public static void setCursorCol(int value) {
		cursorCol = value;
	}
}
