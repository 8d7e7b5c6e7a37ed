import com.hellomoto.fullscreen.game.GAMECANVAS;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen extends GAMECANVAS implements Runnable{

	public static final String[] resourceNames = {"pack", "personajes", "f", "fa", "carap", "carta"};
	private static String[] textLines;
	public static int gameState;
	private static int frameCount;
	private static int startTime;
	private static int lastTime;
	private static int[] counters;
	public static boolean running;
	private static final String[] menuLabels;
	private static final String[] optionLabels;
	private static boolean initialized;
	private static int keyCode;
	private static int lastKeyCode;
	private static boolean loaded;
	private static Player player;
	public static byte[] resourceData;
	public static final int[] colorTable;

	// camera position
	public static int cameraX;
	public static int cameraY;

	// point the camera is centered on
	private static int cursorX;
	private static int cursorY;

	// keep the camera within the map limits
	private static boolean dirty2;

	private static int stackHeight;

	// map size in cells and layers
	public static int mapWidth2;
	public static int hoverIndex2;
	public static int depth2;
	public static int cellCount;
	public static int boardHeight;
	public static byte[] cellData;
	public static int mapId;

	// tile metrics in pixels
	public static int tileWidth;
	public static int halfTileWidth;
	public static int tileHeight;
	public static int halfTileHeight;
	public static int layerHeight;

	// map limits in pixels
	public static int livesLeft;
	public static int cursorY2;
	public static int stepCount;
	public static int minBound;
	public static int topLimit;

	private static int gridMargin;

	// tile definitions
	public static byte[] tileSheet;
	public static byte[] itemFlags;
	public static byte[] cardFlags;
	public static byte[] tileOffsetX;
	public static byte[] tileOffsetY;

	public static byte[] spriteFlags2;
	public static short[] spriteValues;
	public static short[] spriteExtra;
	public static boolean[] activeFlags;
	private static byte[] scratch;

	// areas of the back buffer to repaint
	private static int pageY;
	private static int dragX;
	private static int dragY;
	private static int dragDir;
	private static int anchorX;
	private static boolean wrapEnabled;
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
	private static boolean wordWrapped;
	private static boolean needsRedraw;

	// wrap offsets of the back buffer
	private static int jumpHeight;
	private static int landTimer;

	// previous camera position
	private static int dashCounter;
	private static int gravityStep;

	private static boolean needsRebuild;
	
	private static Image cursorImage;
	
	private static Graphics backBuffer;

	private static boolean redrawRequested;

	public static int cursorX2, cursorY3, cameraZ;
	public static int animTick, animFrame;
	public static int[] frameBounds;

	private static int animPhase;
	private static int animStep2;
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int keyState;
	private static SmsShareController items; 	
	private static Graphics canvasGraphics;
	
	/**
	 * Intersects the current clip with the caller's clip size at the translated origin. In
	 * drawScene every setClip is followed by this call.
	 */
	private static void clipToView() {
		canvasGraphics.clipRect(0, 0, clipH, keyState);
	}
	
	/**
	 * scrollView computes offsets against cursorImage's size, while the copy below splits at viewW
	 * and viewH. The image must therefore be the size of the view.
	 */
	public static void drawScene(Graphics g) {
		if (cursorImage == null) {
			return;
		}

		int clipX_ = g.getClipX();
		int clipY_ = g.getClipY();
		int clipW_ = g.getClipWidth();
		int clipH_ = g.getClipHeight();
		
		clipH = clipW_;
		keyState = clipH_;

		int viewW = clipY, viewH = clipW;
		
		// centerOn must run first, because it moves the camera and sets the strip fields and
		// offsets used below.
		centerOn(viewW, viewH);

		// A pending redraw request replaces the strip plan from centerOn with a full repaint.
		if (redrawRequested) {
			resetScroll();
		}

		pushGraphics(backBuffer);

		// remove sprites from the map cells before redrawing the background
		swapCellSprites();
                
		// These are the offsets after this frame's scroll. Strips that cross the wrap are painted
		// in two parts, split at them.
		int cam_x1 = jumpHeight, cam_y1 = landTimer;
		
		if (wrapEnabled) {
			if (landTimer == 0) {
				drawTileGrid(backBuffer, pageY, dragX, anchorX, 0, dragY, dragDir);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, pageY, cam_y1, anchorX, 0, dragY, viewH - cam_y1);

				// second gfx area
				drawTileGrid(backBuffer, pageY, 0, anchorX, viewH - cam_y1, dragY, cam_y1);
			}
		}
		
		if (soundOn) {
			if (landTimer == 0) {
				drawTileGrid(backBuffer, anchorY, animFrame2, anchorZ, 0, animSpeed, animTarget);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, anchorY, cam_y1, anchorZ, 0, animSpeed, viewH - cam_y1);

				// second gfx area
				drawTileGrid(backBuffer, anchorY, 0, anchorZ, viewH - cam_y1, animSpeed, cam_y1);
			}
		}

		if (wordWrapped) {
			if (jumpHeight == 0) {
				drawTileGrid(backBuffer, animFrame3, menuTarget, 0, hitCount, accumulator, fadeStep3);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, cam_x1, menuTarget, 0, hitCount, viewW - cam_x1, fadeStep3);

				// second gfx area
				drawTileGrid(backBuffer, 0, menuTarget, viewW - cam_x1, hitCount, cam_x1, fadeStep3);
			}
		}
		
		if (needsRedraw) {
			if (jumpHeight == 0) {
				drawTileGrid(backBuffer, comboCount, enemyCount, 0, pauseTimer, bulletCount, itemCount);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, cam_x1, enemyCount, 0, pauseTimer, viewW - cam_x1, itemCount);

				// second gfx area
				drawTileGrid(backBuffer, 0, enemyCount, viewW - cam_x1, pauseTimer, cam_x1, itemCount);
			}
		}
		
		if (redrawRequested) {
			redrawRequested = false;
		}

        popGraphics();

		g.translate(animStep2, clipX);
		g.setClip(0, 0, viewW, viewH);
		clipToView();

		// copy the wrapped back buffer to the screen
		if (jumpHeight == 0) {
			if (landTimer == 0) {
				g.drawImage(cursorImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(cursorImage, 0, 0 - cam_y1, Graphics.TOP | Graphics.LEFT);

				g.drawImage(cursorImage, 0, viewH - cam_y1, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (landTimer == 0) {
				g.drawImage(cursorImage, 0 - cam_x1, 0, Graphics.TOP | Graphics.LEFT);
				
				g.drawImage(cursorImage, viewW - cam_x1, 0, Graphics.TOP | Graphics.LEFT);
			} else {
                g.drawImage(cursorImage, 0 - cam_x1, 0 - cam_y1, Graphics.TOP | Graphics.LEFT);
                g.setClip(viewW - cam_x1, 0, cam_x1, viewH - cam_y1);
                clipToView();
                
                g.drawImage(cursorImage, viewW - cam_x1, 0 - cam_y1, Graphics.TOP | Graphics.LEFT);
					// third gfx area
                g.setClip(0, viewH - cam_y1, viewW - cam_x1, cam_y1);
                clipToView();
                
                g.drawImage(cursorImage, 0 - cam_x1, viewH - cam_y1, Graphics.TOP | Graphics.LEFT);
					// fourth gfx area
                g.setClip(viewW - cam_x1, viewH - cam_y1, cam_x1, cam_y1);
                clipToView();
				
				g.drawImage(cursorImage, viewW - cam_x1, viewH - cam_y1, Graphics.TOP | Graphics.LEFT);
			}
		}

		// draw sprites
		g.setClip(0, 0, viewW, viewH);
		buildDrawList();
		drawSprites(g, viewW, viewH);
		// put sprites back into the map cells
		swapCellSprites();
		
		// This undoes the translate above. The clip is restored afterwards because setClip uses
		// translated coordinates.
		g.translate(-animStep2, -clipX);
		g.setClip(clipX_, clipY_, clipW_, clipH_);
	}


	/**
	 * The back buffer is a ring: jumpHeight and landTimer are its x and y start offsets, always
	 * kept in 0 to page size minus 1. A scroll moves the offsets by the delta and repaints only
	 * the strips that came into view. wrapEnabled and soundOn mark column strips, and wordWrapped
	 * and needsRedraw mark row strips.
	 */
	private static void scrollView(int newScrollX, int newScrollY) {
// scroll the offscreen GFX according to the camera's position. this
// implementation is general and can handle arbitrary scrolling directions

		final int w = Math.abs(newScrollX), h = Math.abs(newScrollY),
		pageW = cursorImage.getWidth(), pageH = cursorImage.getHeight(),
		startX = jumpHeight, startY = landTimer;

		wrapEnabled = false;
		soundOn = false;
		wordWrapped = false;
		needsRedraw = false;

		// check transition type
		if (w >= pageW || h >= pageH) {
			// A move of a full page or more leaves no reusable pixels, so both offsets reset and
			// the whole page is repainted.
			jumpHeight = 0;
			landTimer = 0;

			// full redraw
			dragX = 0;
			pageY = 0;
			dragY = pageW;
			dragDir = pageH;
			anchorX = 0;
			wrapEnabled = true;
			return;
		}

		// scroll horizontal axis (left or right)
		if (newScrollX > 0) {
			// right
			if (startX + newScrollX >= pageW) {
				// With pageW 100, startX 90 and a scroll of 20: buffer 90..99 is painted from view
				// x 80 and the wrapped 10 pixels at 0..9 from view x 90. The new offset is 10,
				// which is (90 + 20) mod 100.
				pageY = startX;
				// total wrap
				dragX = 0;
				dragY = pageW - startX;
				dragDir = pageH;
				anchorX = pageW - newScrollX;
				wrapEnabled = true;

				// Exactly reaching the page edge wraps the offset to 0 with nothing further to
				// paint.
				if (startX + newScrollX > pageW) {
					// new area will be painted
					anchorY = 0;
					animFrame2 = 0;
					animSpeed = newScrollX - dragY;
					animTarget = pageH;
					soundOn = true;
					anchorZ = anchorX + dragY;

					jumpHeight = animSpeed;
				} else {
                                jumpHeight = 0;
				}
			}
			else {
				pageY = startX;
				// draw gfx area
				dragX = 0;
				dragY = newScrollX;
				dragDir = pageH;
				wrapEnabled = true;
				jumpHeight = startX + newScrollX;
				anchorX = pageW - newScrollX;
			}
		}
		else if (newScrollX < 0) {
			// left
			if (startX + newScrollX < 0) {
				// new area will be painted
                            animSpeed = w - startX;
                            // With pageW 100, startX 10 and a scroll of -30: buffer 80..99 is
                            // painted from view x 0 and buffer 0..9 from view x 20. The new offset
                            // is 80, which is (10 - 30) mod 100.
                            anchorY = pageW - animSpeed;
                            animFrame2 = 0;
                            animTarget = pageH;
                            anchorZ = 0;
                            soundOn = true;

				// At startX 0 the wrapped part would be zero wide, so it is skipped.
				if (startX != 0) {
					// total wrap
					pageY = 0;
                                    dragX = 0;
                                    dragY = startX;
                                    dragDir = pageH;
                                    anchorX = animSpeed;
                                    wrapEnabled = true;
				}
                            jumpHeight = anchorY;
			}
			else {
				pageY = startX + newScrollX;
				// draw gfx area
				dragX = 0;
                            dragY = w;
                            dragDir = pageH;
                            wrapEnabled = true;
                            anchorX = 0;

				jumpHeight = pageY;
			}
		}


		// scroll vertical axis (up or down)
		if (newScrollY > 0) {
			// down
			if (startY + newScrollY >= pageH) {
				animFrame3 = 0;
				menuTarget = startY;
				// total wrap
				accumulator = pageW;
				fadeStep3 = pageH - startY;
				hitCount = pageH - newScrollY;
				wordWrapped = true;

				if (startY + newScrollY > pageH) {
					// new area will be painted
					comboCount = 0;
					enemyCount = 0;
					bulletCount = pageW;
					itemCount = newScrollY - fadeStep3;
					pauseTimer = hitCount + fadeStep3;
					needsRedraw = true;

					landTimer = itemCount;
				} else {
                                landTimer = 0;
				}
			}
 else {
				animFrame3 = 0;
				menuTarget = startY;
				// draw gfx area
				accumulator = pageW;
				fadeStep3 = newScrollY;
				wordWrapped = true;
				hitCount = pageH - newScrollY;

				landTimer = startY + newScrollY;
			}
		}
		else if (newScrollY < 0) {
			// up
			if (startY + newScrollY < 0) {
				// new area will be painted
				comboCount = 0;
				itemCount = h - startY;
				enemyCount = pageH - itemCount;
				bulletCount = pageW;
				pauseTimer = 0;
				needsRedraw = true;

				if (startY != 0) {
					// total wrap
					animFrame3 = 0;
					menuTarget = 0;
					accumulator = pageW;
					fadeStep3 = startY;
					hitCount = itemCount;
					wordWrapped = true;
				}
				landTimer = enemyCount;
			}
			else {
				animFrame3 = 0;
				menuTarget = startY + newScrollY;
				// draw gfx area
				accumulator = pageW;
				fadeStep3 = h;
				wordWrapped = true;
				hitCount = 0;

				landTimer = menuTarget;
			}
		}
	}
	
        
	/**
	 * This also saves the camera position, so the next centerOn measures its scroll from here.
	 */
	public static void resetScroll() {
		// force a full redraw of the back buffer
		pageY = 0;
		dragY = cursorImage.getWidth();
		dragX = 0;
		dragDir = cursorImage.getHeight();
		anchorX = 0;
		wrapEnabled = true;
		jumpHeight = 0;
		landTimer = 0;
		soundOn = false;
		wordWrapped = false;
		needsRedraw = false;
		dashCounter = cameraX;
		gravityStep = cameraY;
	}
        
        public static void requestRedraw() {
		redrawRequested = true;
        }

	
// sprite methods ----------------------------------------------------------

	// exchanges the bytes of flagged sprites with the map cells they occupy
	private static void swapCellSprites()
	{
		// Only entries with both 0x08 and 0x40 set take part.
		for ( int i = 0 ; i < 64 ; i++ )
			if ( (spriteFlags2[i] & 8) != 0 && (spriteFlags2[i] & 64) != 0 ) {
				// The sprite's cell is then read from cursorX2, cursorY3 and cameraZ. Cells
				// outside the map are skipped.
				setCellFromSprite( i );
				if ( inBounds(cursorX2, cursorY3, cameraZ) ) {
					final int index = cellIndex(cursorX2, cursorY3, cameraZ);
					final byte n = scratch[i];
					scratch[i] = cellData[index];
					cellData[index] = (byte) n;
				}
			}
	}


// auxiliary methods

	private static void centerOn(int screenW, int screenH)
	{
		// center around given point
		cameraX = -cursorX + ( screenW >> 1 );
		cameraY = -cursorY + ( screenH >> 1 );

		// make sure camera is within map limits
		if ( dirty2 )
		{
			// horizontal axis
			if ( screenW >= livesLeft - cursorY2 )
			{
				// A map narrower than the screen is centred. With screenW 240, left limit -80 and
				// right limit 80, cameraX = ((240 - 160) >> 1) + 80 = 120, which puts the map at
				// screen x 40..200.
				cameraX = ( ( screenW - (livesLeft - cursorY2) ) >> 1 ) - cursorY2;
			}
			else
			{
				int n;

				// Otherwise the camera is shifted so the right limit is not left of the screen's
				// right edge and the left limit is not right of x 0.
				if ( ( n = screenW - ( cameraX + livesLeft ) ) > 0 )
					cameraX += n;
				if ( ( n = cameraX + cursorY2 ) > 0 )
					cameraX -= n;
			}

			// vertical axis
			if ( screenH >=  stepCount - minBound )
			{
				cameraY = ( ( screenH -  ( stepCount - minBound ) ) >> 1 ) - minBound;
			}
			else
			{
				int n;

				if ( ( n = screenH - ( cameraY +  stepCount ) ) > 0 )
					cameraY += n;
				if ( ( n = cameraY + minBound ) > 0 )
					cameraY -= n;
			}
		}

		// The scroll delta is the negated camera change, so a camera move of -10 scrolls the
		// buffer by +10. needsRebuild, set by loadMapFrom, forces a full repaint instead.
		if (!needsRebuild) {
			scrollView(-(cameraX - dashCounter), -(cameraY - gravityStep));

			// save camera's previous position
			dashCounter = cameraX;
			gravityStep = cameraY;
		} else {
			resetScroll();
			needsRebuild = false;
		}
	}

// map methods -------------------------------------------------------------

	/**
	 * Returns the given tile's type.
	 */
	public static int getTileType(int tile) {
		// The low three bits give 0..7.
		return cardFlags[tile] & 7;
	}

	/**
	 * Returns the given tile's frame.
	 */
	public static int getTileFrame(int tile) {
		// The mask keeps frames 128..255 from turning negative.
		return itemFlags[tile] & 0x00FF;
	}

	/**
	 * Returns whether the given tile has the 0x20 flag set.
	 */
	public static boolean isTileRaised(int tile) {
		if ((cardFlags[tile] & 0x20) > 0)
			return true;

		return false;
	}

	public static void setCellSelected(int sprite, boolean active)
	{
		if ( active )
			spriteFlags2[sprite] |= 0x01;
		else
			spriteFlags2[sprite] &= 0xfe;
	}

	public static boolean isCellFree(int cell)
	{
		if ( (spriteFlags2[cell] & 0x04) == 0 )
			return true;

		return false;
	}

	/**
	 * true clears bit 0x04, which isCellFree then reports as free.
	 */
	public static void setCellLocked(int cell, boolean move)
	{
		if( move )
			spriteFlags2[cell] &= 0xfb;
		else
			spriteFlags2[cell] |= 0x04;
	}

	public static DataInputStream openDataStream() {
		return new DataInputStream(openResource(7));
	}

	// reads tile metrics and tile definitions
	private static void loadTileDefinitions() {
		try {
			DataInputStream stream = openDataStream();
			// These two bytes are the offset that loadMap reads as a short.
			skipBytes(2, (InputStream) stream);
			tileWidth = stream.readUnsignedByte();
			halfTileWidth = tileWidth / 2;
			// Tiles are twice as wide as high. A width of 32 gives halfTileWidth 16, tileHeight 16
			// and halfTileHeight 8.
			tileHeight = halfTileWidth;
			halfTileHeight = tileHeight / 2;
			layerHeight = stream.readUnsignedByte();
			stackHeight = layerHeight * 8;
			int count;
			cardFlags = new byte[count = stream.readUnsignedByte()];
			tileOffsetX = new byte[count];
			tileOffsetY = new byte[count];
			tileSheet = new byte[count];
			itemFlags = new byte[count];
			for (int i = 0; i < count; i++) {
				cardFlags[i] = stream.readByte();
				tileOffsetX[i] = stream.readByte();
				tileOffsetY[i] = stream.readByte();
				tileSheet[i] = stream.readByte();
				// Records vary in length. The frame byte is present only when the sheet byte is
				// not -1; otherwise itemFlags stays 0.
				if (tileSheet[i] != -1) {
					itemFlags[i] = stream.readByte();
				}
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static void clearMap() {
		cellData = null;
		mapId = -1;
	}

	// estimates the map limits in pixels from the map size
	public static void estimateMapLimits(boolean inner) {
		int inset = 0;
		if (inner) {
			inset = halfTileWidth;
		}
		// Columns extend to the right and rows to the left. With mapWidth2 16 and tileWidth 32,
		// livesLeft = 9 * 32 = 288.
		livesLeft = ((mapWidth2 >> 1) + 1) * tileWidth - inset;
		cursorY2 = -(((hoverIndex2 >> 1) + 1) * tileWidth - inset);
		// The shift applies to the whole sum, (W + H - 1) >> 1. For a 16 by 16 map with tileHeight
		// 16 this gives 16 * 16 = 256.
		stepCount = ((mapWidth2 + hoverIndex2 - 1 >> 1) + 1) * tileHeight;
		topLimit = -layerHeight * depth2;
		minBound = topLimit - stackHeight;
	}

	// measures the map limits in pixels from the tiles actually placed
	public static void measureMapLimits(boolean inner) {
		// If no drawable tile exists these sentinel values remain, and the left limit ends up
		// greater than the right.
		int minX = 32767;
		int maxX = -32767;
		int minY = 32767;
		int maxY = -32767;
		for (int row = 0; row < hoverIndex2; row++) {
			int rowBase = row * boardHeight;
			for (int col = 0; col < mapWidth2; col++) {
				int cellBase = rowBase + col * depth2;
				for (int layer = 0; layer < depth2; layer++) {
					int tile;
					if ((tile = cellData[cellBase + layer] & 0xff) < 253 && tileSheet[tile] != -1) {
						cellToScreen(col, row);
						if (animTick < minX) {
							minX = animTick;
						}
						if (animTick > maxX) {
							maxX = animTick;
						}
						// animFrame becomes the tile's bottom edge. The top subtracts the layer
						// plus the tile type, both counted in layer heights.
						animFrame += halfTileHeight + layerHeight;
						int top;
						if ((top = animFrame - (layer + getTileType(tile)) * layerHeight) < minY) {
							minY = top;
						}
						if (animFrame > maxY) {
							maxY = animFrame;
						}
					}
				}
			}
		}
		// Without inner, each side gets half a tile more, matching the inset in estimateMapLimits.
		if (!inner) {
			maxX += halfTileWidth;
			minX -= halfTileWidth;
		}
		livesLeft = maxX;
		cursorY2 = minX;
		stepCount = maxY;
		topLimit = minY;
		minBound = minY - stackHeight;
	}

	public static boolean loadMap(int id) {
		try {
			DataInputStream stream;
			// The leading short gives the number of bytes between it and the map records.
			skipBytes((int) (stream = openDataStream()).readShort(), (InputStream) stream);
			boolean result = loadMapFrom(id, stream);
			stream.close();
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean loadMapFrom(int mapNumber, DataInputStream stream) {
		try {
			// skip map records until the wanted one is found
			while (true) {
				short size;
				// A size of 0 ends the list, so an absent id returns false.
				if ((size = stream.readShort()) == 0) {
					return false;
				}
				if (stream.readUnsignedByte() == mapNumber) {
					break;
				}
				// size includes the id byte already read.
				skipBytes(size - 1, (InputStream) stream);
			}
			mapId = mapNumber;
			byte packed;
			// The low nibble gives blocks across and the high nibble blocks down, at 8 cells per
			// block.
			int blocksX = (packed = stream.readByte()) & 0xf;
			int blocksY = packed >> 4 & 0xf;
			// Layer blocks of 4 are rounded up, so 6 layers read 2 blocks.
			int layers = stream.readByte() >> 1;
			createMap(blocksX, blocksY, layers);
			int layerBlocks;
			if ((layers & 3) != 0) {
				layerBlocks = (layers >> 2) + 1;
			} else {
				layerBlocks = layers >> 2;
			}
			for (int by = 0; by < blocksY; by++) {
				for (int bx = 0; bx < blocksX; bx++) {
					for (int bz = 0; bz < layerBlocks; bz++) {
						readBlock(stream, bx, by, bz);
					}
				}
			}
			markEmptyColumns();
			needsRebuild = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// reads the tiles of one 8x8x4 block of the map
	private static void readBlock(DataInput input, int blockX, int blockY, int blockZ) throws IOException {
		int baseX = blockX << 3;
		int baseY = blockY << 3;
		int baseZ = blockZ << 2;
		for (int groups = input.readUnsignedByte(); groups > 0; groups--) {
			int tile = input.readUnsignedByte();
			for (int count = input.readUnsignedByte(); count > 0; count--) {
				byte packed;
				// Bits 0-2 hold x, bits 3-5 y and bits 6-7 z within the block. For example, 0x5A
				// gives x 2, y 3, z 1.
				int x = ((packed = input.readByte()) & 7) + baseX;
				int y = (packed >> 3 & 7) + baseY;
				int z = (packed >> 6 & 3) + baseZ;
				if ((cardFlags[tile] & 0x20) > 0) {
					setRaisedTileAt(tile, x, y, z);
				} else {
					setTileAt(tile, x, y, z);
				}
			}
		}
	}

	public static void createMap(int blocksX, int blocksY, int layers) {
		mapWidth2 = blocksX << 3;
		hoverIndex2 = blocksY << 3;
		depth2 = layers;
		// Cells are stored row by row, each with depth2 layer bytes: index = row * boardHeight +
		// col * depth2 + layer.
		cellCount = mapWidth2 * hoverIndex2;
		boardHeight = mapWidth2 * depth2;
		cellData = new byte[cellCount * depth2];
		clearCells();
		estimateMapLimits(false);
	}

	private static void clearCells() {
		for (int i = 0; i < cellData.length; i++) {
			// -1 is 255 unsigned. Tile values of 253 and above are never drawn or measured.
			cellData[i] = -1;
		}
	}

	// marks the cells whose layers are all empty with -3
	private static void markEmptyColumns() {
		int index = 0;
		int cell = 0;
		while (cell < cellCount) {
			boolean empty = true;
			for (int layer = 0; layer < depth2; layer++) {
				if (cellData[index + layer] != -1) {
					empty = false;
					break;
				}
			}
			if (empty) {
				for (int layer = 0; layer < depth2; layer++) {
					// -3 is 253 unsigned, which is still outside the drawn range.
					cellData[index + layer] = -3;
				}
			}
			cell++;
			index += depth2;
		}
	}

	// draws the map tiles covering the given area of the back buffer
	private static void drawTileGrid(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
		// 255 means no sheet is loaded yet. drawTile returns the sheet now in use so a sheet is
		// loaded again only when it changes.
		int sheet = 255;
		g.setClip(x, y, w, h);
		g.setColor(animPhase);
		// The area is filled with the background colour first, since empty cells draw nothing.
		g.fillRect(x, y, w, h);
		screenToCell(srcX - cameraX, srcY - cameraY);
		int startCol = cursorX2 - gridMargin - 2;
		int startRow = cursorY3 - gridMargin;
		int cols = w / tileWidth + 2 + 2;
		// Extra rows below the area catch tiles lifted by up to depth2 layers plus a stack height.
		int rows = (h + layerHeight * depth2 + stackHeight) / halfTileHeight + 3 + gridMargin;
		cellToScreen(startCol, startRow);
		int rowX = animTick + cameraX - (srcX - x);
		int rowY = animFrame + halfTileHeight + cameraY - (srcY - y);
		int oddRow = 1;
		int right = x + w;
		int bottom = y + h;
		int col = startCol;
		int row = startRow;
		int drawX = rowX;
		int drawY = rowY;
		// One tile to the right on screen is col + 1 and row - 1, so the index changes by depth2 -
		// boardHeight.
		int columnStep = depth2 - boardHeight;
		int index = row * boardHeight + col * depth2;
		for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
			int firstCol = col;
			int firstRow = row;
			int firstIndex = index;
			// Past row < 0 or col >= mapWidth2 the diagonal only moves further out of the map, so
			// the row stops there. Cells with col < 0 or a row too large are walked over without
			// drawing, since the diagonal may still enter the map.
			for (int colIndex = 0; colIndex < cols && row >= 0 && col < mapWidth2; colIndex++) {
				if (col >= 0 && row < hoverIndex2) {
					// Layers are drawn bottom up, so higher layers cover lower ones.
					for (int layer = 0; layer < depth2; layer++) {
						int tile;
						if ((tile = cellData[index + layer] & 0xff) < 253) {
							sheet = drawTile(g, tile, itemFlags[tile] & 0xff, sheet, layer, drawX, drawY, right, bottom, x, y, w, h);
						}
					}
				}
				col++;
				row--;
				drawX += tileWidth;
				index += columnStep;
			}
			// Screen rows are half a tile apart and alternate. Odd rows start one column further
			// right; even rows start one map row down and half a tile to the left.
			oddRow = oddRow == 0 ? 1 : 0;
			drawY += halfTileHeight;
			drawX = rowX;
			if (oddRow != 0) {
				col = firstCol + 1;
				row = firstRow;
				index = firstIndex + depth2;
			} else {
				col = firstCol;
				row = firstRow + 1;
				index = firstIndex + boardHeight;
				drawX -= halfTileWidth;
			}
		}
	}

	// draws one tile if it is visible and returns the sheet that is currently loaded
	private static int drawTile(Graphics g, int tile, int frame, int currentSheet, int layer, int baseX, int baseY, int right,
			int bottom, int areaX, int areaY, int areaW, int areaH) {
		int sheet;
		if ((sheet = tileSheet[tile] & 0xff) == 255) {
			return currentSheet;
		}
		int lift = layer * layerHeight;
		int x = baseX + tileOffsetX[tile];
		int y = baseY + tileOffsetY[tile] - lift;
		byte flags = cardFlags[tile];
		int transform = 0;
		// Flags 0x40 and 0x80 add transform bits 0x2000 and 0x4000, with a nudge of 2 and 1
		// pixels.
		if ((flags & 0x40) > 0) {
			transform = 8192;
			x += 2;
		}
		if ((flags & 0x80) > 0) {
			transform |= 0x4000;
			y++;
		}
		if (currentSheet != sheet) {
			currentSheet = sheet;
			loadSheet(sheet, 0);
		}
		// frameBounds holds x, y, width and height relative to the tile position. A frame wholly
		// outside the area is not drawn.
		getFrameBounds(sheet, frame, transform, frameBounds);
		int left;
		if ((left = x + frameBounds[0]) >= right) {
			return currentSheet;
		}
		int top;
		if ((top = y + frameBounds[1]) >= bottom) {
			return currentSheet;
		}
		if (left + frameBounds[2] <= areaX) {
			return currentSheet;
		}
		if (top + frameBounds[3] <= areaY) {
			return currentSheet;
		}
		g.setClip(areaX, areaY, areaW, areaH);
		drawFrame(x, y, frame, transform);
		return currentSheet;
	}
}
