import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that owns the game. Each frame, a dedicated thread reads input, runs updateState and
 * paints synchronously. Nearly all state is static, so the loader thread's runTask writes the same
 * fields the game thread reads.
 */
public class MainScreen extends GameCanvas implements Runnable
{
    /**
     * Base names of the sheets; sheet i loads "/" + name + ".png", and its palette variants use
     * ".pal".
     */
    public static final String[] resourceNames = { /* 00 */ "pack", /* 01 */ "personajes", /* 02 */ "f", /* 03 */ "fa", 
    /* 04 */ "carap", /* 05 */ "carta" 
    };
    /**
     * Number of palette variants per sprite beyond the base image.
     */
    public static final byte[] frameCounts = { /* 00 */ 0, /* 01 */ 0, /* 02 */ 2, /* 03 */ 0, 
    /* 04 */ 0, /* 05 */ 0
    };
    /**
     * Index into languageCodes; selects the prefix of the text files.
     */
    private static int languageIndex;
    private static String[] languageCodes;
    private static String[] languageNames;
    public static Mapp app;
    private static Thread gameThread;
    /**
     * The run loop continues while this is true. Once it is cleared, run ends after the current
     * frame and calls app.quit.
     */
    public static boolean running = false;
    public static int canvasWidth;
    public static int canvasHeight;
    public static boolean inputEnabled = true;
    private static int tickCount = 0;
    private static long startTime = 0L;
    /**
     * Milliseconds the last frame's update and paint took.
     */
    public static long elapsedTime = 0L;
    private static long frameStartTime = 0L;
    private static Random random;
    public static Graphics screenGraphics;
    private static Graphics savedGraphics;
    /**
     * True while screenGraphics is redirected by pushGraphics.
     */
    private static boolean graphicsPushed = false;
    /**
     * Sheet index and variant used for glyphs by drawGlyph and the width helpers.
     */
    private static int fontSprite;
    private static int fontFrame = 0;
    /**
     * Text the layout helpers read. It is normally textFile and is swapped briefly for encoded
     * strings.
     */
    public static byte[] textBytes;
    public static byte[] textFile;
	/**
	 * Byte offset in textBytes where each text line starts.
	 */
    public static int[] textOffsets;
	private static Vector eventQueue = new Vector(1, 1);
	private static Graphics cachedGraphics = null;
    /**
     * Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, and 131072 and 262144 for the two raw
     * codes in keyBit.
     */
    private static int keysJustPressed;
    /**
     * Bits of keys down now, cleared on release.
     */
    private static int keysHeld;
    /**
     * Presses since the last frame, moved into keysJustPressed under the canvas lock at frame
     * start.
     */
    private static int keysLatched;
    // Rotation (0 or 90) in the low 9 bits, 0x2000 and 0x4000 are the flip flags
    public static final int[] transformCodes = { /* 00 */ 0x0000, /* 01 */ 0x005a, /* 02 */ 0x6000, /* 03 */ 0x605a, 
    /* 04 */ 0x2000, /* 05 */ 0x205a, /* 06 */ 0x4000, /* 07 */ 0x405a
    };
    /**
     * Same index as transformCodes; the value is the transform passed to drawRegion.
     */
    public static final int[] midpTransforms = { /* 00 */ 0, /* 01 */ 5, /* 02 */ 3, /* 03 */ 6, 
    /* 04 */ 2, /* 05 */ 4, /* 06 */ 1, /* 07 */ 7
    };
    /**
     * Working slots for one draw: 0 and 1 screen position, 2 and 3 source x and y, 4 and 5 width
     * and height, 6 and 7 offsets, 8 the transform code.
     */
    private static int[] drawArgs;
    private static Image currentImage;
    /**
     * One Sprite per resourceNames entry, created empty at construction.
     */
    public static Sprite[] sprites;
    /**
     * Sheet selected by setFrame for the next draw, or -1 when none.
     */
    public static int currentSprite;
    public static int currentFrame;
    public static boolean indented;
	/**
	 * Parallel arrays: musicTypes[i] is the content type passed to Manager.createPlayer for
	 * resource musicPaths[i].
	 */
    private static final String[] musicPaths;
    private static final String[] musicTypes;
    private static boolean soundEnabled;
    private static int musicVolume;
    /**
     * Index of the playing track, or -1.
     */
    private static int playingTrack;
    private static boolean trackLoops;
    private static Player musicPlayer;
    public static RecordStore recordStore;
    /**
     * 512-byte record. Byte 0 marks first run, 1 holds the language, 3 the volume and 4 the save
     * mark; bytes 5 to 9 hold the room and position, and entry state follows from byte 10.
     */
    public static byte[] saveData;
	// Per-direction x, y and z step deltas
    public static final int[] stepDx;
    public static final int[] stepDy;
    public static final int[] stepDz;
	// camera position
    public static int cameraX;
    public static int cameraY;
	// point the camera is centered on
    private static int cameraFocusX;
    private static int cameraFocusY;
	// keep the camera within the map limits
    private static boolean clampCameraToMap;
    /**
     * Extra pixels allowed above the top layer when the camera is clamped.
     */
    private static int topHeadroom;
	// map size in cells and layers
	/** Map size in cells along x, y and height. */
    public static int mapCols;
    public static int mapRows;
    public static int layerCount;
    /**
     * mapCols * mapRows, the number of cell columns.
     */
    public static int cellCount;
	/** Distance in the cell array between two neighbouring y rows. */
    public static int rowStride;
    /**
     * One tile byte per column, row and layer. Values 253 and above are markers, not tile ids.
     */
    public static byte[] cellData;
    /**
     * Id of the loaded map, or -1 after clearMap.
     */
    public static int mapId;
	// tile metrics in pixels
    public static int tileWidth;
    public static int halfTileWidth;
    public static int tileHeight;
    public static int halfTileHeight;
    public static int layerHeight;
	// map limits in pixels
    public static int boundRight;
    public static int leftLimit;
    public static int bottomLimit;
    public static int scrollTopLimit;
    public static int topLimit;
    /**
     * Extra rows and columns the tile walks cover, so tiles rising from outside an area still get
     * drawn.
     */
    private static int gridMargin;
	// tile definitions
    public static byte[] tileSheet;
    public static byte[] tileFrameIndex;
    public static byte[] tileFlags;
    public static byte[] tileOffsetX;
    public static byte[] tileOffsetY;
    public static byte[] spriteSheetIds;
    public static byte[] spriteFrame;
    public static byte[] spriteSegment;
    /**
     * Sprite flags: 1 mirror x, 2 mirror y, 4 hidden, 8 in use, 16 no tile redraw over it, 32
     * sorted by cell, 64 swapped into its map cell.
     */
    public static byte[] spriteFlags;
    public static short[] posX;
    public static short[] posY;
    public static short[] posZ;
    public static boolean[] spriteCollides;
    public static short[] spriteWidth;
    public static short[] spriteDepth;
    public static byte[] spriteHeight;
    public static byte[] spriteOffsetX;
    public static byte[] spriteOffsetY;
    public static byte[] spriteLayer;
    /**
     * Byte that swapCellSprites exchanges with the map cell of each sprite flagged 8 and 64.
     * drawScene swaps once before repainting strips and once after drawing sprites, so the map
     * reads its own tiles again between frames.
     */
    private static byte[] swappedCellBytes;
    /**
     * Sorted sprite indices and their screen positions for this frame; drawCount entries are used.
     */
    private static short[] drawOrder;
    private static short[] drawScreenX;
    private static short[] drawScreenY;
    private static int drawCount;
	// areas of the back buffer to repaint
    private static int colStripX;
    private static int colStripY;
    private static int colStripW;
    private static int colStripH;
    /**
     * View x that the strip shows, passed as srcX to drawTileGrid.
     */
    private static int colStripViewX;
    private static boolean colStripPending;
    private static int colWrapX;
    private static int colWrapY;
    private static int colWrapW;
    private static int colWrapH;
    private static int colWrapViewX;
    private static int rowStripX;
    private static int rowStripY;
    private static int rowStripW;
    private static int rowStripH;
    private static int rowStripViewY;
    private static int rowWrapX;
    private static int rowWrapY;
    private static int rowWrapW;
    private static int rowWrapH;
    private static int rowWrapViewY;
    private static boolean colWrapPending;
    private static boolean rowStripPending;
    private static boolean rowWrapPending;
	// wrap offsets of the back buffer
    private static int ringOffsetX;
    private static int ringOffsetY;
	// previous camera position
    private static int prevCameraX;
    private static int prevCameraY;
    private static boolean needsRebuild;
    private static Image cachedImage;
    /**
     * Graphics of cachedImage, the view-sized ring buffer the map is painted into.
     */
    private static Graphics backBuffer;
    private static boolean redrawRequested;
    /**
     * Shared result fields. Many helpers write curCell* or projected*, so a caller has to read
     * them before the next such call.
     */
    public static int curCellX;
    public static int curCellY;
    public static int curCellZ;
    public static int projectedX;
    public static int projectedY;
    /**
     * Scratch output of computeBounds: x, y, width and height.
     */
    public static int[] frameBounds;
    private static int mapBackgroundColor;
    /**
     * Screen offset of the map view; drawScene translates by it.
     */
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Clip size of the Graphics passed to drawScene, kept so clipToView can intersect every later
     * clip with it.
     */
    private static int callerClipWidth;
    private static int callerClipHeight;
    public static final String[] resourceFiles;
    public static final int[] resourceIds;
    private static SmsShareController extras;
	/** Animation table loaded from data block 12. */
    private static byte[] animData;
	/** Sprite that owns each animation slot, or -1 when the slot is free. */
    private static byte[] slotOwners;
    /**
     * Offset of the animation record in animData, or -1 when the slot is stopped.
     */
    private static short[] slotAnimOffsets;
    private static byte[] slotDirections;
    /**
     * Offset in animData of the chosen sequence: a frame-count byte, then one segment byte per
     * frame.
     */
    private static short[] slotSequenceOffsets;
    /**
     * Current frame within the sequence.
     */
    private static byte[] slotFrames;
	/** Frame delay of each slot. */
    private static byte[] slotDelays;
	/** Countdown to the next frame of each slot. */
    private static byte[] slotCountdowns;
	/** Whether each slot's animation loops instead of stopping at its end. */
    private static boolean[] slotLoops;
    private static final byte[] directionVariants;
    /**
     * Offsets into vmCode, read from its header by loadHeader.
     */
    private static int entryTableOffset;
    private static int subTableBase;
    private static int eventTableBase;
    private static int codeBase;
    private static int labelOffset;
    private static int doorTableOffset;
    private static int startStateOffset;
    private static byte[] vmCode;
    /**
     * Offset in vmCode of the next opcode, or -1 when no script runs.
     */
    private static int programCounter;
    /**
     * The VM call stack, 16 return addresses deep.
     */
    private static int[] returnStack;
    private static int stackPointer;
    /**
     * Arguments decoded by the last parseOpArgs.
     */
    private static int argCount;
    /**
     * Holds the current opcode's decoded arguments, up to 16.
     */
    private static int[] vmArgs;
    /**
     * Choices gathered for the list. listItems holds text line ids and matchKeys the key each one
     * resumes with.
     */
    private static int listSize;
    private static int[] listItems;
    private static int[] matchKeys;
    /**
     * Entry, state and sub at collection time, used when the player picks.
     */
    private static int choiceEntry;
    private static int choiceEntryState;
    private static int choiceSub;
    /**
     * Entry, state and sub of the running script; -1 for scripts started by runScriptAt.
     */
    private static int curEntry;
    private static int curEntryState;
    private static int curSub;
    /**
     * Script flags, eight per byte.
     */
    private static byte[] flagBits;
    /**
     * 16 script variables. 0 requests room entry, 1 is the current room, 2 the entrance used, 3 a
     * swing after entry, and 4 starts at 1.
     */
    private static int[] varValues;
    private static int entryCount;
    /**
     * Per-entry tables indexed by entry number, sized by the header's entry count.
     */
    private static int[] entryStates;
    /**
     * Tile id that stands for the entry in the map, or -1.
     */
    private static int[] entryTileIds;
    /**
     * Map id where the entry is now, or -1.
     */
    private static int[] entryRooms;
    /**
     * Entry type: 1 gets a marker, 2 can be the selected target, 3 is kept at random by
     * resolveEntries.
     */
    private static byte[] entryTypes;
    /**
     * Sprite linked to the entry, or -1.
     */
    private static int[] entrySprites;
    private static int[] entryAnimSlots;
    /**
     * cellData index where the entry's tile was found, or -1.
     */
    private static int[] entryCells;
    private static int[] entryTalkAnims;
    private static int[] entryIdleAnims;
    private static int[] entrySpeakerIds;
    /**
     * Copy made by copyToSaved when a script ends; writeState saves this copy, not the live
     * values.
     */
    private static byte[] savedEntryStates;
    private static short[] savedTalkAnims;
    private static short[] savedIdleAnims;
    private static byte[] savedSpeakerIds;
    private static byte[] savedFlags;
    private static int initialRoom;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfScreenWidth;
    private static int halfScreenHeight;
    /**
     * 0 init, 1 suspended, 2 in game, 3 intro, 4 title, 5 menus and dialogs, 6 text page, 7 slide
     * out, 8 start loader, 9 loading.
     */
    private static int appState;
    private static int suspendedState;
    private static Graphics canvasGraphics;
    /**
     * True when a player for track 3 offers VolumeControl; chooses the volume menus over on and
     * off.
     */
    private static boolean hasVolumeLevels;
    /**
     * Looping track to restart on resume, or -1.
     */
    private static int resumeTrack;
    private static int[] introFrames;
    private static int[] introColors;
    private static int introIndex;
    private static int introCountdown;
    private static Image backgroundImage;
    private static Image headerImage;
    /**
     * Title step: 0 wait, 1 language or sound prompt, 2 sound prompt, 3 background slide, 4 menu.
     */
    private static int titleStep;
    private static int backgroundX;
    private static int titleDelay;
    private static int backgroundY;
    private static int headerY;
    private static Object[] encodedLanguageNames;
    private static boolean languageNamesEncoded;
    private static int slideOutSpeed;
    /**
     * These entries are menu text bars, not script entries. Up to 16 are used.
     */
    private static int entryTotal;
    private static Object[] entryTexts;
    private static int[] entryPosX;
    private static int[] entryPosY;
    /**
     * Text width measured with font sheet 2 (highlighted) and sheet 3 (plain).
     */
    private static int[] entryWidthSelected;
    private static int[] entryWidthPlain;
    private static int[] entryCurrentW;
    private static int[] entryTargetX;
    private static int[] entryTargetW;
    private static byte[] entryHighlighted;
    /**
     * Each menu item pairs an entry label with an action code for handleMenuAction.
     */
    private static int menuItemCount;
    private static int[] menuItemLabels;
    private static int[] menuItemActions;
    private static int menuCenterX;
    private static int menuRowsTop;
    private static int menuRowsHeight;
    private static int selectedMenuItem;
    private static int menuBarWidth;
    /**
     * Rows shown, as set by computeWindow.
     */
    private static int firstVisible;
    private static int lastVisible;
    private static int upArrowY;
    private static int downArrowY;
    private static boolean rowsSettled;
    /**
     * Selections saved while submenus are open, 8 deep.
     */
    private static int menuStackSize;
    private static int[] menuStack;
    /**
     * Text box lines from textStart up to the start of line textEnd.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * 1 has two buttons, 0 none.
     */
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
    private static Image uiImage;
    private static int textOffsetY;
    private static int menuRowHeight;
    /**
     * Sub-state of appState 5: 0 menu, 1 quit box, 2 new-game box, 3 and 7 one-frame openers, 5
     * link box, 6 share box, 8 swing, 9 end box.
     */
    private static int dialogState;
    private static int soundOnLabel;
    private static int soundOffLabel;
    private static int volumeHighLabel;
    private static int volumeMediumLabel;
    private static int volumeLowLabel;
    /**
     * Mode passed to LoaderThread.
     */
    private static int loadTask;
    /**
     * appState entered once the loader thread ends.
     */
    private static int stateAfterLoad;
    private static Thread loaderThread;
    private static int activeCutscene;
    /**
     * Pixels still to walk in scriptedWalkDir, set by opcode 12.
     */
    private static int scriptedWalkLeft;
    private static int scriptedWalkDir;
    /**
     * Waypoint in world units for stepWalkToEntry, and the facing on arrival.
     */
    private static int nextX;
    private static int nextY;
    private static int nextDir;
    /**
     * -1 when no entry is being walked to.
     */
    private static int walkTargetEntry;
    private static int swingSpeed;
    /**
     * Above 0 an arc is drawn, 1..359 counts as swinging, and -1 is cleared.
     */
    private static int swingAngle;
    /**
     * Text line ids looked up by label in loadGameTask, used for pause menu strings.
     */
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
    private static int pauseMenuState;
    /**
     * Room and position written by writeSaveData, refreshed by snapshotState on every frame of
     * player control.
     */
    private static int savedRoom;
    private static int savedPlayerX;
    private static int savedPlayerY;
    /**
     * Values looked up by label, -1 when missing: tile ids (poid, eoid, excl, flec), animation
     * offsets (pwal, pidl, ptal, ptak), script offsets (esal, eent, eobj) and the start room
     * (sroo).
     */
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
    /**
     * Sprite and animation slot of the player, created again on each room entry.
     */
    private static int playerSprite;
    private static int playerAnimSlot;
    private static int[] keyPairDirections;
    private static boolean takeAnimPlaying;
    /**
     * Icon whose panel image slides in from the left.
     */
    private static int leftSlideIcon;
    private static final int[] portraitImageIds;
    /**
     * Speaker name lines, indexed by icon.
     */
    private static int snCount;
    private static int[] snIndices;
    private static int currentIcon;
    private static int pendingEvent;
    private static int selectedObject;
    private static boolean sequenceRunning;
    private static boolean sequenceQueued;
    /**
     * Text line shown in the speech panel, or -1.
     */
    private static int shownText;
    private static int textPanelState;
    private static int pageStart;
    private static int textPos;
    private static int lineWidth;
    private static int lineY;
    private static int textLeft;
    private static int textTop;
    private static int lineLimit;
    private static int lineBottom;
    private static int panelTop;
    private static int textPanelHeight;
    private static int slideX;
    private static int slideTarget;
    private static int iconWidth;
    private static int lastFinishedIcon;
    private static Image panelImage;
    private static int[] markerBobOffsets;
    private static int[] arrowBobOffsets;
    private static int[] breakChars;
    /**
     * Which collection opened the list decides how pickChoice resumes.
     */
    private static boolean flagChoiceListOpen;
    private static boolean keyChoiceListOpen;
    private static int selectedChoice;
    private static int listTextX;
    private static int listTextWidth;
    private static int listY;
    private static int listHeight;
    private static int listState;
    private static int visibleRows;
    private static int listFirstVisible;
    /**
     * Room loaded by the next enterRoom.
     */
    private static int currentRoom;
    /**
     * Facing for the spawned player and entrance to arrive at, or -1.
     */
    private static int arrivalFacing;
    private static int arrivalEntrance;
    private static boolean roomEntryPending;
    private static int[] directionDeltas;
    private static int entranceCount;
    private static int[] entranceCells;
    private static int keptItemCount;
    private static int[] markerBaseY;
    private static int markerBobIndex;
    private static int arrowBobIndex;
    /**
     * Entries found from labels m000 onward and turned into entry indices; they turn to face the
     * player.
     */
    private static int mCount;
    private static int[] mIndices;
    private static boolean gameOver;
    /**
     * Combo mini-game state; comboStep counts correct inputs in a row.
     */
    private static boolean comboActive;
    private static int comboStep;
    private static int cooldown;
    private static int lastInput;
    private static Image comboBoardImage;
    private static Image comboCursorImage;
    private static Image comboArrowsImage;
    private static int pulseIndex;
    private static int comboStage;
    private static int comboIntroSlideId;
    private static int comboDoneSlideId;
    private static int comboMissSlideId;
    private static final int[] cursorNudgeOffsets;
    private static final int[] pulseTable;
    private static final int[] inputMap;
    /**
     * Inputs shown in the combo history row; values 4..7 mark misses.
     */
    private static int[] inputHistory;
    private static int historyLength;
    private static boolean gameWon;
    /**
     * Jigsaw mini-game state.
     */
    private static boolean layoutActive;
    private static int puzzleSpriteId;
    private static Sprite puzzleSprite;
    private static int pieceCount;
    /**
     * Piece positions and targets as x,y pairs in board coordinates.
     */
    private static int[] pieceXY;
    private static int[] pieceTargetXY;
    private static byte[] pieceDone;
    private static int[] puzzleTargets;
    private static final int[] firstPuzzleTargets;
    private static final int[] secondPuzzleTargets;
    private static final int[] slotPositions;
    private static int layoutStage;
    /**
     * Piece carried by the cursor, or -1.
     */
    private static int dragIndex;
    private static int puzzleCursorX;
    private static int puzzleCursorY;
    private static Image puzzleCursorImage;
    private static Image tileImage;
    private static int layoutIntroSlideId;
    private static int layoutDoneSlideId;
    /**
     * Board origin on screen; it moves to keep the cursor visible.
     */
    private static int puzzleBoardX;
    private static int puzzleBoardY;

    static
    {
        // ---- resource tables and constants
        // resource files by index, opened as "/" + resourceFiles[i]; null = index never opened
        resourceFiles = new String[] {"pack.spr", "pack.seg", "personajes.spr", "personajes.seg", "font.spr", null, "intro.png", "map.dat", "mg_board.png", "mg_cursor.png", "mg_arrows.png", "script.dat", "anim.dat", "puzzle.spr", null, null, null, null, null, null, null, "menu.png", "title.png", "mg_tile1.png", "mg_tile2.png", "mg_tile3.png", "mg_pcursor.png", "ui.png"};
        // resourceFiles index of each sheet table (parallel to resourceNames); +1 = segment file (sheets 0, 1 only)
        resourceIds = new int[] {0, 2, 4, 4, 13, 13};
        // music tracks 0 title, 1 game, 2 spare, 3 hit, 4 miss: resource paths (used as-is) and MIME types
        musicPaths = new String[] {"/m0.mid", "/m1.mid", "/m2.mid", "/m3.mid", "/m4.mid"};
        musicTypes = new String[] {"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
        // per-direction dx, dy, dz for directions 0..9 (0 = -y, 2 = +x, 4 = +y, 6 = -x, odd = diagonals, 8/9 = +z/-z)
        stepDx = new int[] {0, 1, 1, 1, 0, -1, -1, -1, 0, 0};
        stepDy = new int[] {-1, -1, 0, 1, 1, 1, 0, -1, 0, 0};
        stepDz = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 1, -1};
        // animation lookup: groups {direction, (bit, mirror)..., -2}, table ends with -1
        directionVariants = new byte[] {0, 0, -2, 1, 0, -2, 2, 0, -2, 3, 0, -2, 4, 0, -2, 5, 0, -2, 6, 0, -2, 7, 0, -2, -1};
        // portrait image (resourceFiles index) per dialogue icon: none
        portraitImageIds = new int[] {};
        // combo mini-game: cursor nudge (dx,dy) per input, arrow pulse offsets, (key bit, input) pairs
        cursorNudgeOffsets = new int[] {0, -2, 0, 2, -2, 0, 2, 0};
        pulseTable = new int[] {0, 1, 2, 3, 4, 3, 2, 1};
        inputMap = new int[] {1, 0, 2, 1, 4, 2, 8, 3};
        // jigsaw: target (x,y) of each of the 9 pieces (3x3 grid of 30x37) and 8 scatter slots
        firstPuzzleTargets = new int[] {0, 0, 30, 0, 60, 0, 0, 37, 30, 37, 60, 37, 0, 74, 30, 74, 60, 74};
        secondPuzzleTargets = new int[] {0, 0, 30, 0, 60, 0, 0, 37, 30, 37, 60, 37, 0, 74, 30, 74, 60, 74};
        slotPositions = new int[] {0, 60, 0, 100, 0, 140, 133, 60, 133, 100, 133, 140, 60, 0, 90, 160};
        // ---- constant tables
        // languages: codes (text file prefixes "<code>_a.tx"/"<code>_b.tx") and display names
        languageCodes = new String[] {"en", "es"};
        languageNames = new String[] {"English", "Espa\u00f1ol"};
        // intro: resourceFiles indices of the intro images and the background colour of each
        introFrames = new int[] {6};
        introColors = new int[] {0x000000};
        // loading wave: (slope, length) pairs, total length 24
        waveSegments = new int[] {-1, 6, 1, 12, -1, 6};
        // walking: (key, key, direction) triples, both keys held; UP 1, DOWN 2, LEFT 4, RIGHT 8; diagonals first
        keyPairDirections = new int[] {1, 8, 0, 8, 2, 2, 2, 4, 4, 4, 1, 6, 1, 1, 7, 8, 8, 1, 2, 2, 3, 4, 4, 5};
        // dialogue page breaks after glyph codes . ! ?
        breakChars = new int[] {8, 0, 23};
        // door probe: (dx,dy) for directions 0, 2, 4, 6 (minus the step, so cell - delta = cell ahead)
        directionDeltas = new int[] {0, 1, -1, 0, 0, -1, 1, 0};
        // marker bob offsets per tick: matching ("!") markers and the others
        markerBobOffsets = new int[] {0, -1, -2, -3, -2, -1};
        arrowBobOffsets = new int[] {0, -1, -2, -1};

    }

    

    /**
     * currentSprite must name a sheet with frames loaded; -1 indexes outside sprites.
     */
    private static final void selectFrameImage()
    {
        Sprite sprite = sprites[currentSprite];
        currentImage = sprite.frames[sprite.frame];
    }

    /**
     * Applies a transformCodes entry to drawArgs. The final width and height in slots 4 and 5 must
     * be the unrotated source size, because drawRegion takes source dimensions. For 90 degrees
     * they are swapped while the flips run, so each flip mirrors against the rotated size, and
     * then swapped back.
     */
    private static final void applyTransform( int index ) //Aplicar Transformación
    {
        int transformCode = transformCodes[index];
        int baseAngle = transformCode & 511;
        int tmp = 0;

        if ( baseAngle == 90 )
        {
            tmp = drawArgs[6];
            drawArgs[6] = drawArgs[5] - drawArgs[7];
            drawArgs[7] = tmp;
            tmp = drawArgs[4];
            drawArgs[4] = drawArgs[5];
            drawArgs[5] = tmp;
        }

        if ( ( transformCode & 0x4000 ) == 0x4000 )
        {
            drawArgs[7] = drawArgs[5] - drawArgs[7];
        }

        if ( ( transformCode & 0x2000 ) == 0x2000 )
        {
            drawArgs[6] = drawArgs[4] - drawArgs[6];
        }

        if ( baseAngle == 90 )
        {
            tmp = drawArgs[4];
            drawArgs[4] = drawArgs[5];
            drawArgs[5] = tmp;
        }
    }

    /**
     * Folds any angle above 90 back into range. A turn of 180 equals flipping both axes, so 180
     * becomes 0 and 270 becomes 90, each with both flip bits toggled. A code that still matches no
     * entry gives index 0, the identity.
     */
    private static final int findTransformIndex( int value )
    {
        int baseAngle = value & 0x1FF;

        if ( baseAngle > 90 )
        {
            value = value ^ 0x4000;
            value = value ^ 0x2000;
            value = ( value & 0x6000 ) | ( baseAngle - 180 );
        }

        for ( int i = 0; i < transformCodes.length; i++ )
        {
            if ( value == transformCodes[i] )
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Only the first of nested pushes saves the canvas target, so a single popGraphics always
     * restores it.
     */
    public static final void pushGraphics( Graphics g )
    {
        if ( !graphicsPushed )
        {
            savedGraphics = screenGraphics;
            graphicsPushed = true;
        }
        screenGraphics = g;
    }

    public static final void popGraphics()
    {
        if ( graphicsPushed )
        {
            screenGraphics = savedGraphics;
            savedGraphics = null;
            graphicsPushed = false;
        }
    }

    private void createSheets()
    {
        sprites = new Sprite[resourceNames.length];
        for ( int i = 0; i < resourceNames.length; i++ )
        {
            sprites[i] = new Sprite();
        }
    }

    /**
     * Reads the base PNG and then the part and glyph tables of a sheet. The PNG is kept even if
     * the tables fail, but loaded is set only once every table has been read.
     */
    public static final void loadSprite( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        if ( sprite.loaded )
        {
            return;
        }

        if ( sprite.frames == null )
        {
            // Slot 0 holds the plain PNG; slots 1 to frameCounts hold palette variants.
            sprite.frames = new Image[frameCounts[spriteIndex] + 1];
            sprite.loadedFrames = 0;
        }

        sprite.frames[0] = createFrameImage( spriteIndex, 0 );
        sprite.loadedFrames++;

        if ( sprite.loaded )
        {
            return;
        }

        // Each table is present only when its flag bit is set, and they sit in this fixed order.
        // Tables that are read and dropped must still be consumed so that later tables line up. If
        // anything fails, the sprite stays not loaded.
        try
        {
            // resourceIds maps the sheet to its table file in resourceFiles.
            DataInputStream dis = new DataInputStream( openResourceStream( resourceIds[spriteIndex] ) );

            short partCount = dis.readShort();
            short charCount = dis.readShort();
            short frameCount = dis.readShort();
            sprite.flags = dis.readShort();

            int extraSize = 0;
            if ( ( sprite.flags & 0x8000 ) > 0 )
            {
                // This count is doubled before its table is skipped.
                extraSize = dis.readShort() << 1;
            }

            if ( ( sprite.flags & 1 ) > 0 )
            {
                sprite.xs = readShorts( partCount, dis );
            }
            if ( ( sprite.flags & 2 ) > 0 )
            {
                sprite.ys = readShorts( partCount, dis );
            }
            if ( ( sprite.flags & 4 ) > 0 )
            {
                sprite.widths = readShorts( partCount, dis );
            }
            if ( ( sprite.flags & 8 ) > 0 )
            {
                sprite.heights = readShorts( partCount, dis );
            }
            if ( ( sprite.flags & 0x10 ) > 0 )
            {
                sprite.offsXs = readShorts( partCount, dis );
            }
            if ( ( sprite.flags & 0x20 ) > 0 )
            {
                sprite.offsYs = readShorts( partCount, dis );
            }
            if ( ( sprite.flags & 0x8000 ) > 0 )
            {
                readShorts( partCount, dis );
            }
            if ( ( sprite.flags & 0x40 ) > 0 )
            {
                sprite.glyphParts = readShorts( charCount, dis );
            }
            if ( ( sprite.flags & 0x80 ) > 0 )
            {
                sprite.glyphStart = readShorts( charCount, dis );
            }
            if ( ( sprite.flags & 0x100 ) > 0 )
            {
                sprite.glyphEnd = readShorts( charCount, dis );
            }
            if ( ( sprite.flags & 0x200 ) > 0 )
            {
                readShorts( charCount, dis );
            }

            if ( frameCount > 0 )
            {
                readShorts( frameCount, dis );
            }
            if ( extraSize > 0 )
            {
                readShorts( extraSize, dis );
            }

            dis.close();
            sprite.loaded = true;
        }
        catch ( Exception e )
        {
            return;
        }
    }

    /**
     * Frees the frame images, the part tables and, through clearSpriteData, the segment data of a
     * loaded sheet.
     */
    public static final void unloadSprite( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        if ( !sprite.loaded )
        {
            return;
        }

        for ( int i = 0; i < sprite.frames.length; i++ )
        {
            sprite.frames[i] = null;
        }
        sprite.loadedFrames = 0;
        sprite.frames = null;

        // Clears the selection so that later draws do not index a freed sprite.
        if ( currentSprite == spriteIndex )
        {
            currentSprite = -1;
            currentFrame = 0;
        }

        sprite.xs = null;
        sprite.ys = null;
        sprite.widths = null;
        sprite.heights = null;
        sprite.offsXs = null;
        sprite.offsYs = null;
        sprite.glyphParts = null;

        clearSpriteData( spriteIndex );

        sprite.loaded = false;
    }

    /**
     * Selects a sheet and palette variant for the next draw, building the variant on first use.
     */
    public static final void setFrame( int spriteIndex, int frame )
    {
        Sprite sprite = sprites[spriteIndex];

        // Drawing needs currentSprite; -1 marks that nothing is selected.
        if ( !sprite.loaded )
        {
            currentSprite = -1;
            return;
        }

        if ( sprite.frames != null && sprite.frames[frame] == null )
        {
            loadFrameImage( frame, spriteIndex );
            // A variant that cannot be built falls back to the base image. The fallback is stored,
            // so it is never retried.
            if ( sprite.frames[frame] == null )
            {
                sprite.frames[frame] = sprite.frames[0];
            }
        }

        currentSprite = spriteIndex;
        currentFrame = frame;
        sprite.frame = (byte) frame;
    }

    /**
     * Returns null for a missing or unreadable image instead of throwing.
     */
    private static Image loadImage( String path )
    {
        try
        {
            return Image.createImage( path );
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Frame 0 is the PNG as stored. Frame n reads the PNG bytes and overwrites its palette with
     * variant n - 1 from the matching .pal file, then decodes the patched bytes.
     */
    private static final Image createFrameImage( int spriteIndex, int frame )
    {
        Image img = null;

        if ( frame == 0 )
        {
            img = loadImage( "/" + resourceNames[spriteIndex] + ".png" );
            collectGarbage();
        }
        else
        {
            frame--;
            byte[] pngData = loadResource( "/" + resourceNames[spriteIndex] + ".png" );
            byte[] palData = loadResource( "/" + resourceNames[spriteIndex] + ".pal" );

            // palData[0] is the number of variants in the .pal file.
            if ( frame >= palData[0] )
            {
                return null;
            }

            // .pal layout: bytes 1-2 give the palette length and bytes 5-6 its offset inside the
            // PNG; from byte 9, each variant has a 4-byte record that starts with its offset in
            // the .pal file.
            int palSize = readU16( palData, 1 );
            int dataOffset = readU16( palData, 5 );
            int palOffset = readU16( palData, 9 + frame * 4 );

            // Patch the palette of the PNG with the selected one
            for ( int i = 0; i < palSize; i++ )
            {
                pngData[dataOffset + i] = palData[palOffset + i];
            }

            try
            {
                img = Image.createImage( pngData, 0, pngData.length );
            }
            catch ( Exception e )
            {
            }

            collectGarbage();
        }
        return img;
    }

    /**
     * sprite.frames must already exist, so loadSprite has to run first.
     */
    public static final void loadFrameImage( int frame, int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        if ( sprite == null )
        {
            return;
        }

        if ( sprite.frames[frame] != null )
        {
            return;
        }

        sprite.frames[frame] = createFrameImage( spriteIndex, frame );
        sprite.loadedFrames++;
    }

    /**
     * Reads the segment file, one id after the table file: a palette, the segment boundaries, then
     * the draw commands as shorts.
     */
    public static final boolean loadSpriteData( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];
        // Returns false when the data is already present as well as when loading fails.
        if ( sprite.segmentData != null )
        {
            return false;
        }

        try
        {
            Class.forName( "MainScreen" );
            DataInputStream dis = new DataInputStream( openResourceStream( resourceIds[spriteIndex] + 1 ) );

            // The leading short is read past and not used.
            dis.readShort();

            sprite.paletteSize = dis.readShort();
            sprite.palette = new int[sprite.paletteSize];

            for ( int i = 0; i < sprite.paletteSize; i++ )
            {
                // Each colour is three bytes r, g, b; alpha is forced to opaque.
                int r = ( dis.readByte() << 16 ) & 0x00FF0000;
                int g = ( dis.readByte() << 8 ) & 0x0000FF00;
                int b = dis.readByte() & 0x000000FF;
                sprite.palette[i] = r + g + b | 0xFF000000;
            }

            sprite.segmentCount = dis.readShort();
            // One more entry than segments. Segment i spans segmentStarts[i] up to
            // segmentStarts[i+1], and the last entry is the total length.
            sprite.segmentStarts = new short[sprite.segmentCount + 1];
            sprite.segmentStarts[0] = 0;

            for ( int i = 1; i <= sprite.segmentCount; i++ )
            {
                sprite.segmentStarts[i] = dis.readShort();
            }

            short totalSegments = sprite.segmentStarts[sprite.segmentCount];
            sprite.segmentData = new short[totalSegments];

            for ( int i = 0; i < totalSegments; i++ )
            {
                sprite.segmentData[i] = dis.readShort();
            }

            sprite.loaded = true;
            dis.close();

            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }


    public static final void clearSpriteData( int spriteIndex )
    {
        Sprite sprite = sprites[spriteIndex];

        sprite.paletteSize = 0;
        sprite.palette = null;
        sprite.segmentCount = 0;
        sprite.segmentStarts = null;
        sprite.segmentData = null;
    }

    /**
     * Draws segment segmentIndex of currentSprite anchored at (x, y). transformCode is a raw code
     * such as 0x2000, not an index.
     */
    public static final void drawSprite( int x, int y, int segmentIndex, int transformCode )
    {
        Sprite sprite = sprites[currentSprite];

        // Indices past the last segment draw nothing.
        if ( segmentIndex >= sprite.segmentCount )
        {
            return;
        }

        drawCommands( x, y, transformCode, sprite.segmentData, sprite.segmentStarts[segmentIndex], sprite.segmentStarts[segmentIndex + 1] );
    }

    /**
     * Each command takes two shorts, so start advances by 2 per command.
     */
    public static final void drawCommands( int x, int y, int transformCode, short[] commands, int start, int end )
    {
        while ( start < end )
        {
            start += executeCommand( x, y, commands, start, transformCode );
        }
    }

    private static final int executeCommand( int x, int y, short[] commands, int offset, int transformCode )
    {
        Sprite sprite = sprites[currentSprite];
        int transformIndex = 0;

        int part = commands[offset] & 0x1FFF;
        // A part index of 4096 or more is not drawn, but it still uses both shorts, so the reader
        // stays in step.
        if ( part >= 4096 )
        {
            return 2;
        }

        // Each command is two shorts. The first holds a part index in its low 13 bits and an index
        // into transformCodes in its top 3 bits. The second holds the signed x offset in its high
        // byte and the y offset in its low byte. Because the short sign-extends, the shift already
        // gives a signed x; y is made signed below, so 0xFF80 gives x = -1, y = -128.
        int partTransform = ( commands[offset++] & 0xE000 ) >> 13;
        drawArgs[0] = commands[offset] >> 8;
        drawArgs[1] = commands[offset] & 0x000000FF;
        if ( drawArgs[1] > 127 )
        {
            drawArgs[1] -= 256;
        }
        // The part tables xs to heights must have been read by loadSprite.
        drawArgs[2] = sprite.xs[part];
        drawArgs[3] = sprite.ys[part];
        drawArgs[4] = sprite.widths[part];
        drawArgs[5] = sprite.heights[part];
        drawArgs[6] = 0;
        drawArgs[7] = 0;
        drawArgs[8] = transformCode;
        selectFrameImage();

        // The order matters. The sprite's own transform first moves the part's offset, then it is
        // combined with the part's flip bits, and only then is the combined result applied to the
        // source rectangle.
        if ( transformCode != 0 || partTransform != 0 )
        {
            transformIndex = findTransformIndex( transformCode );
            transformPartOffset( transformCodes[transformIndex] );
            transformIndex = combineTransforms( transformIndex, partTransform );
            applyTransform( transformIndex );
            drawArgs[8] = midpTransforms[transformIndex];
        }

        drawArgs[0] += x;
        drawArgs[1] += y;
        drawImageRegion();

        return 2;
    }

    /**
     * Moves the part offset in drawArgs 0 and 1 as the whole sprite turns: rotation first, then
     * the y flip and the x flip.
     */
    private static final void transformPartOffset( int transformCode )
    {
        if ( ( transformCode & 511 ) == 90 )
        {
            int tmp = drawArgs[1];
            drawArgs[1] = drawArgs[0];
            drawArgs[0] = -tmp;
        }

        if ( ( transformCode & 16384 ) > 0 )
        {
            drawArgs[1] = -drawArgs[1];
        }

        if ( ( transformCode & 8192 ) > 0 )
        {
            drawArgs[0] = -drawArgs[0];
        }
    }

    /**
     * Computes the box of a segment relative to its anchor, as x, y, width and height, after the
     * sprite transform. bounds needs four slots.
     */
    private static void computeBounds( int spriteIndex, int segmentIndex, int transformCode, int[] bounds )
    {
        for ( int i = 0; i < bounds.length; i++ )
        {
            bounds[i] = 0;
        }

        Sprite sprite = sprites[spriteIndex];
        short[] commands = sprite.segmentData;
        int offset = sprite.segmentStarts[segmentIndex];
        short end = sprite.segmentStarts[segmentIndex + 1];

        while ( offset < end )
        {
            int cmd = commands[offset++];
            int part = cmd & 0x1FFF;

            if ( part > 4095 )
            {
                offset++;
                continue;
            }

            // Only the parity and quadrant of the part transform matter here; the sprite transform
            // is applied to the whole box at the end by applyTransformBounds.
            int partTransform = ( cmd >> 13 ) & 0x07;
            int x = commands[offset] >> 8;
            int y = commands[offset++] & 0x000000FF;
            if ( y > 127 )
            {
                y -= 256;
            }

            short w = sprite.widths[part];
            short h = sprite.heights[part];

            // Odd ids are the 90-degree entries of transformCodes, so width and height trade places.
            if ( ( partTransform & 1 ) > 0 )
            {
                short tmp = h;
                h = w;
                w = tmp;
            }

            // For these ids the part extends left of, or above, its anchor, so the box starts a
            // full width or height before it.
            if ( ( partTransform == 1 ) || ( partTransform == 2 ) || ( partTransform == 4 ) || ( partTransform == 7 ) )
            {
                x -= w;
            }

            if ( ( partTransform == 2 ) || ( partTransform == 3 ) || ( partTransform == 6 ) || ( partTransform == 7 ) )
            {
                y -= h;
            }

            expandBounds( bounds, x, y, x + w, y + h );
        }

        // From here on, bounds holds x, y, width and height instead of two corners.
        bounds[2] -= bounds[0];
        bounds[3] -= bounds[1];
        applyTransformBounds( bounds, transformCode );
    }

    private static void expandBounds( int[] bounds, int x1, int y1, int x2, int y2 )
    {
        // A box of zero width or zero height counts as empty, so the first part replaces it
        // instead of being merged with the origin. That is why bounds is zeroed first.
        if ( ( bounds[0] == bounds[2] ) || ( bounds[1] == bounds[3] ) )
        {
            bounds[0] = x1;
            bounds[1] = y1;
            bounds[2] = x2;
            bounds[3] = y2;
            return;
        }

        if ( x1 < bounds[0] )
        {
            bounds[0] = x1;
        }
        if ( y1 < bounds[1] )
        {
            bounds[1] = y1;
        }
        if ( x2 > bounds[2] )
        {
            bounds[2] = x2;
        }
        if ( y2 > bounds[3] )
        {
            bounds[3] = y2;
        }
    }

    /**
     * Maps a box through a transform code; code 0 leaves it as is.
     */
    private static void applyTransformBounds( int[] bounds, int transformCode )
    {
        if ( transformCode == 0 )
        {
            return;
        }

        int transform = transformCodes[findTransformIndex( transformCode )];

        if ( ( transform & 511 ) == 90 )
        {
            int tmp = bounds[1];
            bounds[1] = bounds[0];
            bounds[0] = -tmp;
            tmp = bounds[2];
            bounds[2] = bounds[3];
            bounds[3] = tmp;
        }

        // Mirroring a box keeps its size. For example, x = -3 with width 10 covers -3..7 and
        // becomes -7..3.
        if ( ( transform & 8192 ) == 8192 )
        {
            bounds[0] = -( bounds[0] ) - ( bounds[2] );
        }

        if ( ( transform & 16384 ) == 16384 )
        {
            bounds[1] = -( bounds[1] ) - ( bounds[3] );
        }
    }

    /**
     * Composes two transformCodes indices. The rotations add, and a sum of 180 is folded into both
     * flips as in findTransformIndex. Then the flips of B are toggled onto A's. Index 0 for B
     * returns A unchanged.
     */
    private static final int combineTransforms( int indexA, int indexB )
    {
        if ( indexB == 0 )
        {
            return indexA;
        }

        int confA = transformCodes[indexA];
        int confB = transformCodes[indexB];

        int rotationA = confA & 0x1FF;
        int rotationB = confB & 0x1FF;
        int rotation = rotationA + rotationB;

        if ( rotation > 90 )
        {
            confA = confA ^ 0x4000;
            confA = confA ^ 0x2000;
            rotation -= 180;
        }

        int combined = ( confA & 0x6000 ) | rotation;

        if ( ( confB & 0x4000 ) > 0 )
        {
            combined = combined ^ 0x4000;
        }

        if ( ( confB & 0x2000 ) > 0 )
        {
            combined = combined ^ 0x2000;
        }

        return findTransformIndex( combined );
    }

    /**
     * Stores the sprite index and frame used to draw glyphs.
     */
    public static final void setFontSprite( int spriteIndex, int frame )
    {
        fontFrame = frame;
        fontSprite = spriteIndex;
    }

    /**
     * Draws one glyph and returns its advance. Code -2 draws nothing and advances 0; -1 advances 5
     * as a space.
     */
    private static final int drawGlyph( int charCode, int x, int y )
    {
        if ( charCode == -2 )
        {
            return 0;
        }
        else if ( charCode == -1 )
        {
            return 5;
        }

        Sprite sprite = sprites[fontSprite];
        // Maps a character code to a part index.
        int idx = sprite.glyphParts[charCode];

        drawArgs[0] = x;
        drawArgs[1] = y;
        drawArgs[2] = sprite.xs[idx];
        drawArgs[3] = sprite.ys[idx];
        drawArgs[4] = sprite.widths[idx];
        drawArgs[5] = sprite.heights[idx];
        drawArgs[6] = sprite.offsXs[idx];
        drawArgs[7] = sprite.offsYs[idx];
        drawArgs[8] = 0;

        int saveSprite = currentSprite;
        int saveFrame = currentFrame;

        // Glyphs come from the sprite and frame stored by setFontSprite; the previously
        // selected sprite is reselected afterwards when there was one.
        setFrame( fontSprite, fontFrame );
        selectFrameImage();
        drawImageRegion();

        if ( saveSprite != -1 )
        {
            setFrame( saveSprite, saveFrame );
        }

        // Returns the glyph's advance, its width less its x offset.
        return drawArgs[4] - drawArgs[6];
    }

    /**
     * Copies one text, from start up to its -2 terminator, into a new array.
     */
    public static final byte[] copyText( int start )
    {
        int end = start;
        while ( textBytes[end] != -2 ) end++; // -2 ends a text

        // The terminator is copied back as the last byte. For example, a start of 10 with -2 at 14
        // gives 4 copied bytes plus -2.
        byte[] textCopy = new byte[end - start + 1];
        System.arraycopy( textBytes, start, textCopy, 0, end - start );
        textCopy[textCopy.length - 1] = (-2);

        return textCopy;
    }

    public static final byte[] copyTextLine( int index )
    {
        return copyText( textOffsets[index] );
    }

    /**
     * Draws bytes start..end inclusive, stopping early at -2 or -3.
     */
    public static final void drawTextClipped( int x, int y, int maxWidth, int start, int end )
    {
        int i = start;

        if ( maxWidth != -1 )
        {
            maxWidth += x;
        }

        // With indented set, y gets the same 14-pixel baseline shift that wrapLines applies.
        if ( indented )
        {
            y += 14;
        }

        // An end of -1 reads up to the next -2 or -3. A maxWidth of -1 means no width limit.
        while ( i <= end || end == -1 )
        {
            if ( textBytes[i] == -1 )
            {
                // A code of -1 is a 5-pixel space; encodeText gives this code to characters it
                // cannot map.
                x += 5;
            }

            else if ( textBytes[i] == -2 )
            {
                return;
            }

            else if ( textBytes[i] == -3 )
            {
                return;
            }

            else
            {
                int glyphAdvance = drawGlyph( textBytes[i] & 255, x, y );
                // Leaves 1 pixel between glyphs.
                x += ( glyphAdvance + 1 );

                // Past the limit, code 8 is drawn at the cut and the line stops.
                if ( ( maxWidth != -1 ) && ( x > maxWidth ) )
                {
                    drawGlyph( 8, x, y );
                    return;
                }
            }

            i++;
        }
    }

    /**
     * end is inclusive; -1 draws up to the terminator.
     */
    public static final void drawTextRange( int x, int y, int start, int end )
    {
        drawTextClipped( x, y, -1, start, end );
    }

    public static final void drawTextLine( int x, int y, int textLine )
    {
        drawTextRange( x, y, textOffsets[textLine], -1 );
    }

    public static final int encodedTextWidth( byte[] encodedText )
    {
        // textBytes is reset to textFile afterwards, not to its earlier value, and it stays on the
        // encoded text if lineWidth throws.
        textBytes = encodedText;
        int result = lineWidth( 0 );
        textBytes = textFile;
        return result;
    }

    /**
     * Draws an encodeText result. Like encodedTextWidth, it leaves textBytes on textFile
     * afterwards.
     */
    public static final void drawEncodedText( byte[] encodedText, int x, int y )
    {
        textBytes = encodedText;
        drawTextRange( x, y, 0, encodedText.length - 1 );
        textBytes = textFile;
    }

    /**
     * Maps a String to font glyph codes. Unmapped characters become -1, drawn as a 5-pixel gap,
     * and a -2 terminator is appended.
     */
    public static byte[] encodeText( String text ) //METODO ENCODE
    {
        char[] chars = text.toCharArray();
        char[] extraChars = new char[] {
            193, 201, 205, 211, 218, 225, 233, 237, 243, 250, 252, 209, 241, '*', '#', 191, 161, '\"', '$', '&', ';', '=', '@',
            '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~', 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 174, 176,
            177, 178, 179, 180, 181, 183, 184, 185, 186, 187, 192, 194, 195, 196, 197, 198, 199, 200, 202, 203, 204, 206, 207,
            208, 210, 212, 213, 214, 215, 216, 217, 219, 220, 221, 223, 224, 226, 227, 228, 229, 230, 231, 232, 234,
            235, 236, 238, 239, 240, 242, 244, 245, 246, 247, 248, 249, 251, 253, 222, 254, 255
        };

        byte[] mapped = new byte[chars.length + 1];

        for ( int i = 0; i < chars.length; i++ )
        {
            mapped[i] = (-1);

            // Digits match the later '+' to ':' range too; both use the same formula, so digits
            // get 10 to 19.
            if ( chars[i] >= '0' && chars[i] <= '9' )
            {
                mapped[i] = (byte) ( ( chars[i] - '0' ) + 10 );
            }
            else if ( chars[i] >= 'A' && chars[i] <= 'Z' )
            {
                mapped[i] = (byte) ( ( chars[i] - 'A' ) + 24 );
            }
            else if ( chars[i] >= 'a' && chars[i] <= 'z' )
            {
                mapped[i] = (byte) ( ( chars[i] - 'a' ) + 50 );
            }
            else if ( chars[i] >= '+' && chars[i] <= ':' )
            {
                // This gives '+' 5, ',' 6, '-' 7, '.' 8, '/' 9 and ':' 20.
                mapped[i] = (byte) ( ( chars[i] - '0' ) + 10 );
            }
            else
            {
                switch ( chars[i] )
                {
                // '!' is 0 and '%' is 1; the quote and the two parentheses get 2, 3 and 4.
                case '!':
                    mapped[i] = 0;
                    break;
                case '\'':
                case '(':
                case ')':
                    mapped[i] = (byte) ( ( chars[i] - '\'' ) + 2 );
                    break;
                case '%':
                    mapped[i] = 1;
                    break;
                case '<':
                    mapped[i] = 21;
                    break;
                case '>':
                    mapped[i] = 22;
                    break;
                case '?':
                    mapped[i] = 23;
                    break;
                default:
                    for ( int j = 0; j < extraChars.length; j++ )
                    {
                        if ( chars[i] == extraChars[j] )
                        {
                            // Codes start at 76, just after 'z' (75). Codes above 127 store as
                            // negative bytes and are masked back with 255 when read. The highest
                            // code stays below 253, so none collide with the -1, -2 and -3
                            // markers.
                            mapped[i] = (byte) ( 76 + j );
                        }
                    }
                    break;
                }
            }
        }
        mapped[mapped.length - 1] = (-2); // -2 ends a text

        return mapped;
    }

    /* -- Inicio Clase Interna -- */

    public static class Sprite
    {

        /**
         * frames[0] is the base image; the other slots are palette variants built on demand.
         */
        public Image[] frames;
        /**
         * Variant last chosen by setFrame for this sheet.
         */
        public byte frame;
        public byte loadedFrames;
        /**
         * Set after loadSprite reads the part tables or loadSpriteData reads the segments.
         */
        public boolean loaded;
        /**
         * Bit mask of the tables present in the table file.
         */
        public short flags;
        /**
         * Source rectangle and draw offset of each part, indexed by part.
         */
        public short[] xs;
        public short[] ys;
        public short[] widths;
        public short[] heights;
        public short[] offsXs;
        public short[] offsYs;
        /**
         * Part index for each character code.
         */
        public short[] glyphParts;
        /**
         * First and last glyph columns; a glyph's measured width is glyphEnd - glyphStart + 1.
         */
        public short[] glyphStart;
        public short[] glyphEnd;
        public short paletteSize;
        public int[] palette;
        /**
         * Segment i spans segmentData from segmentStarts[i] up to segmentStarts[i + 1].
         */
        public short segmentCount;
        public short[] segmentStarts;
        public short[] segmentData;
    }

    /* -- Final Clase Interna -- */


    public MainScreen( Mapp midlet )
    {
        // false keeps key events coming to keyPressed and keyReleased, which are the only source
        // of input here.
        super( false );
        setFullScreenMode( true );
        app = midlet;
        canvasWidth = getWidth();
        // Read once here; initGame copies them to screenWidth and screenHeight.
        canvasHeight = getHeight();
        random = new Random();
        drawArgs = new int[9];
        frameBounds = new int[4];
        entryTexts = new Object[16];
        entryPosX = new int[16];
        entryPosY = new int[16];
        entryWidthSelected = new int[16];
        entryWidthPlain = new int[16];
        entryCurrentW = new int[16];
        entryTargetX = new int[16];
        entryTargetW = new int[16];
        entryHighlighted = new byte[16];
        menuItemLabels = new int[16];
        menuItemActions = new int[16];
        menuStack = new int[8];
        snIndices = new int[16];
        mIndices = new int[16];
        entranceCells = new int[32];
        markerBaseY = new int[4];
        inputHistory = new int[16];
        createSheets();
        openRecords();
        resetTrack();
        // appState 0 makes the first update run initGame.
        resetAppState();
        suspendedState = 1;
        running = true;
        // The game loop runs on its own thread from here on. Updates and paints both happen on it
        // through serviceRepaints.
        gameThread = new Thread( this );
        gameThread.start();
    }

    /**
     * Frame loop targeting 66 ms. After update and paint it sleeps for the remainder, never less
     * than 10 ms, so a 50 ms frame sleeps 16 and an 80 ms frame sleeps 10.
     */
    public void run()
    {
        while ( running )
        {
            frameStartTime = System.currentTimeMillis();
            // Presses gathered since the last frame become this frame's edges.
            synchronized ( this )
            {
                keysJustPressed = keysLatched;
                keysLatched = 0;
            }
            updateState();
            repaint();
            serviceRepaints();
            tickCount++;
            elapsedTime = System.currentTimeMillis() - frameStartTime;
            try
            {
                Thread.sleep( Math.max( 10, 66 - elapsedTime ) );
            }
            catch ( InterruptedException e )
            {
            }
        }
        // Reached only after running is cleared, by release or by confirming quit.
        app.quit();
    }

    public void paint( Graphics g )
    {
        screenGraphics = g;
        paintState( g );
    }

    /**
     * Raw codes -6 and -7 are checked before game actions and map to bits 131072 and 262144;
     * unmapped keys give 0.
     */
    private int keyBit( int keyCode )
    {
        if ( keyCode == -6 )
        {
            return 131072;
        }
        if ( keyCode == -7 )
        {
            return 262144;
        }
        switch ( getGameAction( keyCode ) )
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    /**
     * Runs on the event thread. The latched bit keeps a press shorter than a frame from being
     * lost, and the held bit serves isPressed.
     */
    protected synchronized void keyPressed( int keyCode )
    {
        int bit = keyBit( keyCode );
        keysLatched |= bit;
        keysHeld |= bit;
    }

    /**
     * Only the held bit is cleared, so a press latched before the release still counts in the next
     * frame.
     */
    protected void keyReleased( int keyCode )
    {
        keysHeld &= ~keyBit( keyCode );
    }

    /**
     * Losing the display suspends the app; see suspendOrResumeApp.
     */
    protected void hideNotify()
    {
        suspendOrResumeApp( 0 );
    }

    protected void showNotify()
    {
        suspendOrResumeApp( 1 );
    }

    /**
     * Ends the loop, stops music, then saves the record before the store is closed.
     */
    public static void release()
    {
        running = false;
        stopCurrent();
        closeRecords();
    }

    /** True when a key of the mask went down since the last frame. */
    public static boolean isJustPressed( int mask )
    {
        return ( keysJustPressed & mask ) != 0;
    }

    /** True while a key of the mask is held, or was tapped during the last frame. */
    public static boolean isPressed( int mask )
    {
        return ( ( keysHeld | keysJustPressed ) & mask ) != 0;
    }

    public static boolean anyJustPressed()
    {
        return keysJustPressed != 0;
    }

    /**
     * Drops latched, edge and held keys alike, so a key already down when a mode starts does not
     * act in it.
     */
    public static void flushInput()
    {
        keysLatched = 0;
        keysJustPressed = 0;
        keysHeld = 0;
    }

    /** Blits the region of currentImage set up in drawArgs onto screenGraphics. */
    private static final void drawImageRegion()
    {
        screenGraphics.drawRegion( currentImage, drawArgs[2], drawArgs[3], drawArgs[4], drawArgs[5],
            drawArgs[8], drawArgs[0] - drawArgs[6], drawArgs[1] - drawArgs[7], Graphics.TOP | Graphics.LEFT );
    }

    /** Selects the language whose text packs loadTextData reads. */
    public static void setLanguage( int index )
    {
        languageIndex = index;
    }

    public static boolean isInGame()
    {
        return appState == 2;
    }

    /** True while the sprite is in use (flag 8), so its player input may run. */
    private static boolean isSpriteInUse( int sprite )
    {
        return ( spriteFlags[sprite] & 8 ) != 0;
    }

    public static void setCamera( int x, int y )
    {
        cameraX = x;
        cameraY = y;
    }

    public static void setRoomEntryPending( boolean pending )
    {
        roomEntryPending = pending;
    }

	// In the text data -1 marks a space and -2 a line break
	private static int wrapLines(int x, int y, int maxWidth, int maxHeight, int pos, int end, int startLine, int flags) {

		// end is clamped to the last byte. The word scan has no bounds check, so the text must end
		// with a -1 or -2 byte.
		if (end >= textBytes.length)
			end = textBytes.length - 1;

		int lineIndex = 0;
		int lineStart = pos;
		int currentLineWidth = 0;
		// y moves to the first baseline. Each later line is 16 pixels lower, and layout stops once
		// another line would pass maxHeight.
		y += 14;
		int top = y;

		while (pos <= end && y - top + 16 <= maxHeight) {
			if (textBytes[pos] == -1) {
				currentLineWidth += 5;
				while (textBytes[pos] == -1)
					pos++;
			} else if (textBytes[pos] == -2) {
				// Lines before startLine are laid out and counted but not drawn, so callers can
				// start partway into the text.
				if (lineIndex >= startLine) {
					alignLine(x, y, maxWidth, currentLineWidth, lineStart, pos, flags);
					y += 16;
				}
				++lineIndex;
				pos++;
				lineStart = pos;
				currentLineWidth = 0;
			} else {
				int wordEnd = pos;
				while (textBytes[wordEnd] != -1 && textBytes[wordEnd] != -2)
					wordEnd++;
				int wordWidth = textWidth(pos, wordEnd);
				int totalWidth = currentLineWidth + wordWidth;
				// A word that would overflow maxWidth starts a new line and is then placed whole.
				if (totalWidth > maxWidth) {
					if (lineIndex >= startLine) {
						alignLine(x, y, maxWidth, currentLineWidth, lineStart, pos, flags);
						y += 16;
					}
					++lineIndex;
					lineStart = pos;
					currentLineWidth = 0;
				}
				currentLineWidth += wordWidth;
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
			drawTextRun(start, end, x + (maxWidth - lineWidth >> 1), y);
		} else if ((alignment & 4) > 0) {
			drawTextRun(start, end, x, y);
		} else if ((alignment & 8) > 0) {
			drawTextRun(start, end, x + maxWidth - lineWidth, y);
		}
	}

	/**
	 * Draws the glyphs in [pos, end), advancing x by each glyph width plus a 1-pixel gap, and a
	 * run of space bytes adds 5 pixels. The range must hold no -2 byte, since that byte never
	 * advances pos here.
	 */
	private static void drawTextRun(int pos, int end, int xPos, int yPos) {
		while (pos < end)
			if (textBytes[pos] == -1) {
				xPos += 5;
				pos++;
				while (textBytes[pos] == -1)
					pos++;
			} else {
				while (textBytes[pos] != -1 && textBytes[pos] != -2) {
					xPos += drawGlyph(textBytes[pos] & 255, xPos, yPos);
					xPos++;
					pos++;
				}
			}
	}

	/**
	 * Line numbers map to byte offsets through textOffsets. Flags 0 and height 1000 make this count
	 * lines without drawing.
	 */
	public static int countWrappedLines(int maxWidth, int start, int end, int firstLine) {
		return wrapLines(0, 0, maxWidth, 1000, textOffsets[start], textOffsets[end], firstLine, 0);
	}

	public static int drawWrappedText(int x, int y, int maxWidth, int maxHeight, int start, int end, int startLine,
			int flags) {
		return wrapLines(x, y, maxWidth, maxHeight, textOffsets[start], textOffsets[end], startLine, flags);
	}

	public static final void loadTextData(String prefix) {
		// A missing resource leaves textFile null, and the counting loop then throws.
		textFile = loadResource("/" + languageCodes[languageIndex] + "_" + prefix + ".tx");
		int lineCount = 0;
		for (int i = 0; i < textFile.length; i++)
			if (textFile[i] == -2)
				lineCount++;

		// textOffsets[k] is the offset where line k starts, so bytes A B -2 C -2 give {0, 3, 5}. The
		// last entry can equal the text length.
		textOffsets = new int[lineCount + 1];
		textOffsets[0] = 0;
		int line = 1;

		for (int i = 0; i < textFile.length; i++) {
			if (textFile[i] == -2)
				textOffsets[line++] = i + 1;
		}
		textBytes = textFile;
	}

	public static final void unloadText() {
		textBytes = null;
		textFile = null;
		textOffsets = null;
	}

	public static final int textWidth(int start, int end) {
		Sprite font = sprites[fontSprite];
		int width = 0;
		for (int i = start; i < end; i++) {
			// Each glyph width spans the inclusive columns glyphStart..glyphEnd of the font chosen
			// by fontSprite.
			width += font.glyphEnd[textBytes[i] & 255] - font.glyphStart[textBytes[i] & 255] + 1;
		}
		return width;
	}

	public static final int lineWidth(int start) {
		Sprite font = sprites[fontSprite];
		int width = 0;
		// Requires a -2 byte somewhere after start. Spaces count 5 pixels, as in layout.
		for (int i = start; textBytes[i] != -2; i++) {
			if (textBytes[i] == -1)
				width += 5;
			else
				width += font.glyphEnd[textBytes[i] & 255] - font.glyphStart[textBytes[i] & 255] + 1;
		}
		return width;
	}

	public static int lineWidthAt(int line) {
		return lineWidth(textOffsets[line]);
	}

	/**
	 * Builds a player from the track's resource stream. The caller realizes, prefetches and starts
	 * it.
	 */
	private static void openPlayer(int index) {
		// playingTrack is -1 when no track plays. Any playing track is stopped before a new player is
		// made.
		if (playingTrack >= 0)
			stopMusic();

		try {
			musicPlayer = Manager.createPlayer(Class.forName("MainScreen").getResourceAsStream(musicPaths[index]),
					musicTypes[index]);
		} catch (Exception e) {
			return;
		}
	}

	public static void playTrack(int index, boolean loop) {
		// Does nothing while soundEnabled is false, the value isSoundEnabled reports.
		if (index < 0 || index >= musicPaths.length || !soundEnabled)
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
			VolumeControl volControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
			if (volControl != null)
				volControl.setLevel(musicVolume);
		} catch (Exception e) {
		}

		// Set only after start succeeded, so stopMusic never acts on a player that failed to
		// start.
		playingTrack = index;
		trackLoops = loop;
		System.currentTimeMillis();
	}

	/**
	 * Does nothing unless a track is marked playing, so playTrack closes a player that failed to
	 * start itself.
	 */
	public static void stopMusic() {
		if (playingTrack < 0)
			return;

		closePlayer(musicPlayer);
		playingTrack = -1;
	}

	private static void closePlayer(Player player) {
		if (player == null)
			return;

		player.close();
	}

	public static int currentTrack() {
		return playingTrack;
	}

	public static boolean isLooping() {
		if (playingTrack < 0)
			return false;
		return trackLoops;
	}

	/**
	 * Hit only at start-up, before any music plays.
	 */
	public static boolean hasVolumeControl(int index) {
		if (index < 0 || index >= musicPaths.length)
			return false;

		// Probing opens and closes a player, so any playing track is stopped as a side effect.
		openPlayer(index);
		if (musicPlayer == null)
			return false;

		try {
			musicPlayer.realize();
			VolumeControl volControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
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
			musicVolume = Math.max(0, Math.min(level, 100));
			if (playingTrack >= 0) {
				VolumeControl volControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
				if (volControl != null)
					volControl.setLevel(musicVolume);
			}
		} catch (Exception e) {
		}
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Turning sound off stops a playing track at once.
	 */
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled && playingTrack >= 0)
			stopMusic();
	}

	private static void resetTrack() {
		playingTrack = -1;
	}

	private static void stopCurrent() {
		stopMusic();
	}

	private static final void openRecords() {
		saveData = new byte[512];
		saveData[0] = -1;
		try {
			// On first run a 512-byte record with first byte -1 is stored. As the first record it
			// gets ID 1, the ID readRecord and writeRecord use.
			recordStore = RecordStore.openRecordStore("House", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveData, 0, saveData.length);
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
		saveData = null;
	}

	/**
	 * Replaces saveData with record 1; if the read fails, the current array stays.
	 */
	public static final void readRecord() {
		try {
			saveData = recordStore.getRecord(1);
		} catch (Exception e) {
		}
	}

	public static final boolean writeRecord() {
		try {
			recordStore.setRecord(1, saveData, 0, saveData.length);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the whole resource into memory one byte at a time.
	 */
	public static final byte[] loadResource(String path) {
		byte[] data = null;

		try {
			InputStream in = Class.forName("MainScreen").getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int read;
			// A missing resource gives a null stream. The exception is swallowed and null is
			// returned.
			while ((read = in.read()) >= 0) {
				out.write(read);
			}
			in.close();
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
			long step;
			// skip may pass fewer bytes than asked, so it is repeated until length bytes are
			// passed or it passes none, as at the end of the stream.
			while ((step = is.skip(length - skipped)) > 0 && (skipped += step) < length) {
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Returns null when the lookup fails. Callers that wrap it in a DataInputStream then throw on
	 * the first read and fall into their own catch.
	 */
	public static final InputStream openResourceStream(int index) {
		try {
			return Class.forName("MainScreen").getResourceAsStream("/" + resourceFiles[index]);
		} catch (Exception e) {
			return null;
		}
	}

	public static final byte[] loadResourceBytes(int index) {
		return loadResource("/" + resourceFiles[index]);
	}

	/**
	 * Returns null when the image cannot be read.
	 */
	public static final Image loadResourceImage(int index) {
		try {
			return Image.createImage("/" + resourceFiles[index]);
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

	public static void setNeighbourCell(int x, int y, int z, int direction) {
		// Results go to the shared fields curCellX, curCellY and curCellZ.
		curCellX = x + stepDx[direction];
		curCellY = y + stepDy[direction];
		curCellZ = z + stepDz[direction];
	}

	/**
	 * Moves with no collision checks; callers use probeMove to decide the distance.
	 */
	public static void moveByDirection(int spriteIndex, int direction, int distance) {
		moveSprite(spriteIndex, distance * stepDx[direction], distance * stepDy[direction],
				distance * stepDz[direction]);
	}

	public static final int oppositeDirection(int direction) {
		// Directions 0-7 reverse by adding 4 modulo 8, so 6 becomes 2. 8 and 9 reverse into each
		// other.
		if (direction == 8)
			return 9;

		if (direction == 9)
			return 8;

		return direction + 4 & 7;
	}

	/**
	 * Returns how many units the sprite may move in direction, up to maxSteps, before a blocked
	 * cell or, with checkCollision, another collidable sprite stops it. The sprite itself is not
	 * moved.
	 */
	public static final int probeMove(int spriteIndex, int direction, int maxSteps, boolean checkCollision) {
		if (maxSteps == 0)
			return 0;

		int actualSteps = maxSteps;
		// A negative step count probes the opposite direction with the same magnitude.
		if (maxSteps < 0) {
			actualSteps = -maxSteps;
			direction = oppositeDirection(direction);
		}

		int dx = stepDx[direction];
		int dy = stepDy[direction];
		int dz = stepDz[direction];

		// Box edges are in world units. Right and back edges are exclusive (+1), and the height
		// spans spriteHeight * 64 units up from posZ.
		int boxLeft = posX[spriteIndex] - (spriteWidth[spriteIndex] >> 1);
		int boxRight = posX[spriteIndex] + (spriteWidth[spriteIndex] >> 1) + 1;
		int boxFront = posY[spriteIndex] - (spriteDepth[spriteIndex] >> 1);
		int boxBack = posY[spriteIndex] + (spriteDepth[spriteIndex] >> 1) + 1;
		int boxBottom = posZ[spriteIndex];
		int boxTop = posZ[spriteIndex] + spriteHeight[spriteIndex] * 64 - 1;

		int stepX = dx;
		int stepY = dy;
		int stepZ = dz;

		int stepsLeft = 0;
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

		// stepsLeft counts the steps still left, so after a break it holds the untaken remainder.
		// With maxSteps 5 and a wall met on the third step it is 3, and the method returns 2.
		for (stepsLeft = actualSteps; stepsLeft > 0; --stepsLeft) {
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
				for (int i = 0; i < spriteFlags.length && !collided; ++i) {
					// Only other in-use sprites (flag 8) that are marked in spriteCollides stop the move.
					if (i != spriteIndex && (spriteFlags[i] & 8) != 0 && spriteCollides[i]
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
		return (maxSteps > 0) ? (maxSteps - stepsLeft) : (maxSteps + stepsLeft);
	}

	public static void slideMove(int spriteIndex, int direction, int maxSteps, int stepSize) {
		// setNeighbourCell and the side walks overwrite these shared fields, so they are
		// restored on every exit.
		int savedX = curCellX;
		int savedY = curCellY;
		int savedZ = curCellZ;

		int distance = probeMove(spriteIndex, direction, maxSteps, true);
		if (distance > 0) {
			moveByDirection(spriteIndex, direction, distance);
			curCellX = savedX;
			curCellY = savedY;
			curCellZ = savedZ;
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
				startYLeft = posY[spriteIndex] + (spriteDepth[spriteIndex] >> 1) + 1;
				leftOffset = startYLeft & 63;

				startXRight = posX[spriteIndex];
				startYRight = posY[spriteIndex] - (spriteDepth[spriteIndex] >> 1);
				rightOffset = 64 - (startYRight & 63);
			} else if (direction == 6) {
				startXLeft = posX[spriteIndex];
				startYLeft = posY[spriteIndex] - (spriteDepth[spriteIndex] >> 1);
				leftOffset = 64 - (startYLeft & 63);

				startXRight = posX[spriteIndex];
				startYRight = posY[spriteIndex] + (spriteDepth[spriteIndex] >> 1) + 1;
				rightOffset = startYRight & 63;
			}

			int leftSteps = 0;
			curCellX = toCell(startXLeft);
			curCellY = toCell(startYLeft);
			curCellZ = toCell(posZ[spriteIndex]);

			// Walk sideways cell by cell while the side cell is open and the cell ahead stays
			// blocked. The count is the distance to a gap ahead, and -1 means the side path is
			// blocked first.
			setNeighbourCell(curCellX, curCellY, curCellZ, leftCandidate);
			while (!isBlocked(curCellX, curCellY, 1)
					&& isBlocked(curCellX + stepDx[direction], curCellY + stepDy[direction], 1)) {
				setNeighbourCell(curCellX, curCellY, curCellZ, leftCandidate);
				leftSteps++;
			}
			if (isBlocked(curCellX, curCellY, 1)) {
				leftSteps = -1;
			}

			int rightSteps = 0;
			curCellX = toCell(startXRight);
			curCellY = toCell(startYRight);
			curCellZ = toCell(posZ[spriteIndex]);

			setNeighbourCell(curCellX, curCellY, curCellZ, rightCandidate);
			while (!isBlocked(curCellX, curCellY, 1)
					&& isBlocked(curCellX + stepDx[direction], curCellY + stepDy[direction], 1)) {
				setNeighbourCell(curCellX, curCellY, curCellZ, rightCandidate);
				rightSteps++;
			}
			if (isBlocked(curCellX, curCellY, 1)) {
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

			// Moves up to stepSize in the chosen direction; when both sides are blocked that is
			// still the original direction.
			moveByDirection(spriteIndex, direction, probeMove(spriteIndex, direction, stepSize, true));
		} else {
			int leftDistance = probeMove(spriteIndex, leftCandidate, stepSize, true);
			int rightDistance = probeMove(spriteIndex, rightCandidate, stepSize, true);
			// Ties go to the right candidate.
			if (Math.abs(leftDistance) > Math.abs(rightDistance)) {
				moveByDirection(spriteIndex, leftCandidate, leftDistance);
			} else {
				moveByDirection(spriteIndex, rightCandidate, rightDistance);
			}
		}

		curCellX = savedX;
		curCellY = savedY;
		curCellZ = savedZ;
	}

	public static void initSprites() {
		// All per-sprite arrays share one index and hold 64 slots.
		spriteSheetIds = new byte[64];
		spriteFrame = new byte[64];
		spriteSegment = new byte[64];
		spriteFlags = new byte[64];
		posX = new short[64];
		posY = new short[64];
		posZ = new short[64];
		spriteCollides = new boolean[64];
		spriteWidth = new short[64];
		spriteDepth = new short[64];
		spriteHeight = new byte[64];
		spriteOffsetX = new byte[64];
		spriteOffsetY = new byte[64];
		spriteLayer = new byte[64];
		swappedCellBytes = new byte[64];
		drawOrder = new short[64];
		drawScreenX = new short[64];
		drawScreenY = new short[64];
		loadTileDefinitions();
		// The view size is 10 by 10 until setViewSize.
		viewWidth = 10;
		viewHeight = 10;
		clampCameraToMap = true;
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		clearSpriteFlags();
	}

	public static void clearSpriteFlags() {
		for (int i = 0; i < 64; ++i) {
			spriteFlags[i] = 0;
		}
	}

	/**
	 * Takes effect at the next initView that creates a buffer.
	 */
	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public static void initView() {
		cameraX = 0;
		cameraY = 0;
		cameraFocusX = 0;
		cameraFocusY = 0;
		prevCameraX = cameraX;
		prevCameraY = cameraY;

		// The back buffer is made once, so a later setViewSize takes effect only after
		// releaseView.
		if (cachedImage == null) {
			cachedImage = Image.createImage(viewWidth, viewHeight);
			backBuffer = cachedImage.getGraphics();
			backBuffer.setColor(0, 0, 0);
		}
	}

	/**
	 * The next initView creates a new back buffer at the current view size.
	 */
	public static void releaseView() {
		cachedImage = null;
		backBuffer = null;
	}

	public static void setTopHeadroom(int value) {
		topHeadroom = value;
	}

	public static void setGridMargin(int value) {
		gridMargin = value;
	}

	
	



	
	/**
	 * Intersects the current clip with the caller's clip size at the translated origin. In
	 * drawScene every setClip is followed by this call.
	 */
	private static void clipToView() {
		canvasGraphics.clipRect(0, 0, callerClipWidth, callerClipHeight);
	}
	
	/**
	 * scrollView computes offsets against cachedImage's size, while the copy below splits at viewW
	 * and viewH. The image must therefore be the size of the view.
	 */
	public static void drawScene(Graphics g) {
		if (cachedImage == null) {
			return;
		}

		int clipX_ = g.getClipX();
		int clipY_ = g.getClipY();
		int clipW_ = g.getClipWidth();
		int clipH_ = g.getClipHeight();
		
		callerClipWidth = clipW_;
		callerClipHeight = clipH_;

		int viewW = viewWidth, viewH = viewHeight;
		
		// centerOn must run first, because it moves the camera and sets the strip fields and
		// offsets used below.
		centerOn(viewW, viewH);

		// A pending redraw request replaces the strip plan from centerOn with a full repaint.
		if (redrawRequested) {
			resetScroll();
		}

		// drawSprite draws through screenGraphics, so screenGraphics points at the back buffer
		// while the strips are repainted. popGraphics below points it back at the canvas.
		pushGraphics(backBuffer);

		// remove sprites from the map cells before redrawing the background
		swapCellSprites();
                
		// These are the offsets after this frame's scroll. Strips that cross the wrap are painted
		// in two parts, split at them.
		int ringX = ringOffsetX, ringY = ringOffsetY;
		
		if (colStripPending) {
			if (ringOffsetY == 0) {
				drawTileGrid(backBuffer, colStripX, colStripY, colStripViewX, 0, colStripW, colStripH);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, colStripX, ringY, colStripViewX, 0, colStripW, viewH - ringY);

				// second gfx area
				drawTileGrid(backBuffer, colStripX, 0, colStripViewX, viewH - ringY, colStripW, ringY);
			}
		}
		
		if (colWrapPending) {
			if (ringOffsetY == 0) {
				drawTileGrid(backBuffer, colWrapX, colWrapY, colWrapViewX, 0, colWrapW, colWrapH);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, colWrapX, ringY, colWrapViewX, 0, colWrapW, viewH - ringY);

				// second gfx area
				drawTileGrid(backBuffer, colWrapX, 0, colWrapViewX, viewH - ringY, colWrapW, ringY);
			}
		}

		if (rowStripPending) {
			if (ringOffsetX == 0) {
				drawTileGrid(backBuffer, rowStripX, rowStripY, 0, rowStripViewY, rowStripW, rowStripH);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, ringX, rowStripY, 0, rowStripViewY, viewW - ringX, rowStripH);

				// second gfx area
				drawTileGrid(backBuffer, 0, rowStripY, viewW - ringX, rowStripViewY, ringX, rowStripH);
			}
		}
		
		if (rowWrapPending) {
			if (ringOffsetX == 0) {
				drawTileGrid(backBuffer, rowWrapX, rowWrapY, 0, rowWrapViewY, rowWrapW, rowWrapH);
			} else {
				// first gfx area
				drawTileGrid(backBuffer, ringX, rowWrapY, 0, rowWrapViewY, viewW - ringX, rowWrapH);

				// second gfx area
				drawTileGrid(backBuffer, 0, rowWrapY, viewW - ringX, rowWrapViewY, ringX, rowWrapH);
			}
		}
		
		if (redrawRequested) {
			redrawRequested = false;
		}

        popGraphics();

		g.translate(viewOffsetX, viewOffsetY);
		g.setClip(0, 0, viewW, viewH);
		clipToView();

		// copy the wrapped back buffer to the screen
		if (ringOffsetX == 0) {
			if (ringOffsetY == 0) {
				g.drawImage(cachedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(cachedImage, 0, 0 - ringY, Graphics.TOP | Graphics.LEFT);

				g.drawImage(cachedImage, 0, viewH - ringY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (ringOffsetY == 0) {
				g.drawImage(cachedImage, 0 - ringX, 0, Graphics.TOP | Graphics.LEFT);
				
				g.drawImage(cachedImage, viewW - ringX, 0, Graphics.TOP | Graphics.LEFT);
			} else {
                // With both offsets non-zero the wrapped buffer is shown in four quadrants. The
                // first copy uses the full view clip, and each later copy is clipped to its own
                // quadrant so it does not overdraw the others.
                g.drawImage(cachedImage, 0 - ringX, 0 - ringY, Graphics.TOP | Graphics.LEFT);
                g.setClip(viewW - ringX, 0, ringX, viewH - ringY);
                clipToView();
                
                g.drawImage(cachedImage, viewW - ringX, 0 - ringY, Graphics.TOP | Graphics.LEFT);
					// third gfx area
                g.setClip(0, viewH - ringY, viewW - ringX, ringY);
                clipToView();
                
                g.drawImage(cachedImage, 0 - ringX, viewH - ringY, Graphics.TOP | Graphics.LEFT);
					// fourth gfx area
                g.setClip(viewW - ringX, viewH - ringY, ringX, ringY);
                clipToView();
				
				g.drawImage(cachedImage, viewW - ringX, viewH - ringY, Graphics.TOP | Graphics.LEFT);
			}
		}

		// draw sprites
		g.setClip(0, 0, viewW, viewH);
		// Sprites are drawn straight onto the canvas, not into the back buffer, so they are
		// redrawn every frame and leave no trace in the ring.
		buildDrawList();
		drawSprites(g, viewW, viewH);
		// put sprites back into the map cells
		swapCellSprites();
		
		// This undoes the translate above. The clip is restored afterwards because setClip uses
		// translated coordinates.
		g.translate(-viewOffsetX, -viewOffsetY);
		g.setClip(clipX_, clipY_, clipW_, clipH_);
	}


	/**
	 * The back buffer is a ring: ringOffsetX and ringOffsetY are its x and y start offsets, always
	 * kept in 0 to page size minus 1. A scroll moves the offsets by the delta and repaints only
	 * the strips that came into view. colStripPending and colWrapPending mark column strips, and rowStripPending
	 * and rowWrapPending mark row strips.
	 */
	private static void scrollView(int scrollDx, int scrollDy) {
// scroll the offscreen GFX according to the camera's position. this
// implementation is general and can handle arbitrary scrolling directions

		final int w = Math.abs(scrollDx), h = Math.abs(scrollDy),
		pageW = cachedImage.getWidth(), pageH = cachedImage.getHeight(),
		startX = ringOffsetX, startY = ringOffsetY;

		colStripPending = false;
		colWrapPending = false;
		rowStripPending = false;
		rowWrapPending = false;

		// check transition type
		if (w >= pageW || h >= pageH) {
			// A move of a full page or more leaves no reusable pixels, so both offsets reset and
			// the whole page is repainted.
			ringOffsetX = 0;
			ringOffsetY = 0;

			// full redraw
			colStripY = 0;
			colStripX = 0;
			colStripW = pageW;
			colStripH = pageH;
			colStripViewX = 0;
			colStripPending = true;
			return;
		}

		// scroll horizontal axis (left or right)
		if (scrollDx > 0) {
			// right
			if (startX + scrollDx >= pageW) {
				// With pageW 100, startX 90 and a scroll of 20: buffer 90..99 is painted from view
				// x 80 and the wrapped 10 pixels at 0..9 from view x 90. The new offset is 10,
				// which is (90 + 20) mod 100.
				colStripX = startX;
				// total wrap
				colStripY = 0;
				colStripW = pageW - startX;
				colStripH = pageH;
				colStripViewX = pageW - scrollDx;
				colStripPending = true;

				// Exactly reaching the page edge wraps the offset to 0 with nothing further to
				// paint.
				if (startX + scrollDx > pageW) {
					// new area will be painted
					colWrapX = 0;
					colWrapY = 0;
					colWrapW = scrollDx - colStripW;
					colWrapH = pageH;
					colWrapPending = true;
					colWrapViewX = colStripViewX + colStripW;

					ringOffsetX = colWrapW;
				} else {
                                ringOffsetX = 0;
				}
			}
			else {
				colStripX = startX;
				// draw gfx area
				colStripY = 0;
				colStripW = scrollDx;
				colStripH = pageH;
				colStripPending = true;
				ringOffsetX = startX + scrollDx;
				colStripViewX = pageW - scrollDx;
			}
		}
		else if (scrollDx < 0) {
			// left
			if (startX + scrollDx < 0) {
				// new area will be painted
                            colWrapW = w - startX;
                            // With pageW 100, startX 10 and a scroll of -30: buffer 80..99 is
                            // painted from view x 0 and buffer 0..9 from view x 20. The new offset
                            // is 80, which is (10 - 30) mod 100.
                            colWrapX = pageW - colWrapW;
                            colWrapY = 0;
                            colWrapH = pageH;
                            colWrapViewX = 0;
                            colWrapPending = true;

				// At startX 0 the wrapped part would be zero wide, so it is skipped.
				if (startX != 0) {
					// total wrap
					colStripX = 0;
                                    colStripY = 0;
                                    colStripW = startX;
                                    colStripH = pageH;
                                    colStripViewX = colWrapW;
                                    colStripPending = true;
				}
                            ringOffsetX = colWrapX;
			}
			else {
				colStripX = startX + scrollDx;
				// draw gfx area
				colStripY = 0;
                            colStripW = w;
                            colStripH = pageH;
                            colStripPending = true;
                            colStripViewX = 0;

				ringOffsetX = colStripX;
			}
		}


		// scroll vertical axis (up or down)
		if (scrollDy > 0) {
			// down
			if (startY + scrollDy >= pageH) {
				rowStripX = 0;
				rowStripY = startY;
				// total wrap
				rowStripW = pageW;
				rowStripH = pageH - startY;
				rowStripViewY = pageH - scrollDy;
				rowStripPending = true;

				if (startY + scrollDy > pageH) {
					// new area will be painted
					rowWrapX = 0;
					rowWrapY = 0;
					rowWrapW = pageW;
					rowWrapH = scrollDy - rowStripH;
					rowWrapViewY = rowStripViewY + rowStripH;
					rowWrapPending = true;

					ringOffsetY = rowWrapH;
				} else {
                                ringOffsetY = 0;
				}
			}
 else {
				rowStripX = 0;
				rowStripY = startY;
				// draw gfx area
				rowStripW = pageW;
				rowStripH = scrollDy;
				rowStripPending = true;
				rowStripViewY = pageH - scrollDy;

				ringOffsetY = startY + scrollDy;
			}
		}
		else if (scrollDy < 0) {
			// up
			if (startY + scrollDy < 0) {
				// new area will be painted
				rowWrapX = 0;
				rowWrapH = h - startY;
				rowWrapY = pageH - rowWrapH;
				rowWrapW = pageW;
				rowWrapViewY = 0;
				rowWrapPending = true;

				if (startY != 0) {
					// total wrap
					rowStripX = 0;
					rowStripY = 0;
					rowStripW = pageW;
					rowStripH = startY;
					rowStripViewY = rowWrapH;
					rowStripPending = true;
				}
				ringOffsetY = rowWrapY;
			}
			else {
				rowStripX = 0;
				rowStripY = startY + scrollDy;
				// draw gfx area
				rowStripW = pageW;
				rowStripH = h;
				rowStripPending = true;
				rowStripViewY = 0;

				ringOffsetY = rowStripY;
			}
		}
	}
	
        
	/**
	 * This also saves the camera position, so the next centerOn measures its scroll from here.
	 */
	public static void resetScroll() {
		// force a full redraw of the back buffer
		colStripX = 0;
		colStripW = cachedImage.getWidth();
		colStripY = 0;
		colStripH = cachedImage.getHeight();
		colStripViewX = 0;
		colStripPending = true;
		ringOffsetX = 0;
		ringOffsetY = 0;
		colWrapPending = false;
		rowStripPending = false;
		rowWrapPending = false;
		prevCameraX = cameraX;
		prevCameraY = cameraY;
	}
        
        /**
         * Takes effect at the next drawScene, which then repaints the whole buffer.
         */
        public static void requestRedraw() {
		redrawRequested = true;
        }

	
// sprite methods ----------------------------------------------------------

	// exchanges the bytes of flagged sprites with the map cells they occupy
	private static void swapCellSprites()
	{
		// Only entries with both 0x08 and 0x40 set take part.
		for ( int i = 0 ; i < 64 ; i++ )
			if ( (spriteFlags[i] & 8) != 0 && (spriteFlags[i] & 64) != 0 ) {
				// The sprite's cell is then read from curCellX, curCellY and curCellZ. Cells
				// outside the map are skipped.
				setCellFromSprite( i );
				if ( inBounds(curCellX, curCellY, curCellZ) ) {
					final int index = cellIndex(curCellX, curCellY, curCellZ);
					final byte n = swappedCellBytes[i];
					swappedCellBytes[i] = cellData[index];
					cellData[index] = n;
				}
			}
	}


// auxiliary methods

	private static void centerOn(int screenW, int screenH)
	{
		// center around given point
		cameraX = -cameraFocusX + ( screenW >> 1 );
		cameraY = -cameraFocusY + ( screenH >> 1 );

		// make sure camera is within map limits
		if ( clampCameraToMap )
		{
			// horizontal axis
			if ( screenW >= boundRight - leftLimit )
			{
				// A map narrower than the screen is centred. With screenW 240, left limit -80 and
				// right limit 80, cameraX = ((240 - 160) >> 1) + 80 = 120, which puts the map at
				// screen x 40..200.
				cameraX = ( ( screenW - (boundRight - leftLimit) ) >> 1 ) - leftLimit;
			}
			else
			{
				int n;

				// Otherwise the camera is shifted so the right limit is not left of the screen's
				// right edge and the left limit is not right of x 0.
				if ( ( n = screenW - ( cameraX + boundRight ) ) > 0 )
					cameraX += n;
				if ( ( n = cameraX + leftLimit ) > 0 )
					cameraX -= n;
			}

			// vertical axis
			if ( screenH >=  bottomLimit - scrollTopLimit )
			{
				cameraY = ( ( screenH -  ( bottomLimit - scrollTopLimit ) ) >> 1 ) - scrollTopLimit;
			}
			else
			{
				int n;

				if ( ( n = screenH - ( cameraY +  bottomLimit ) ) > 0 )
					cameraY += n;
				if ( ( n = cameraY + scrollTopLimit ) > 0 )
					cameraY -= n;
			}
		}

		// The scroll delta is the negated camera change, so a camera move of -10 scrolls the
		// buffer by +10. needsRebuild, set by loadMapFrom, forces a full repaint instead.
		if (!needsRebuild) {
			scrollView(-(cameraX - prevCameraX), -(cameraY - prevCameraY));

			// save camera's previous position
			prevCameraX = cameraX;
			prevCameraY = cameraY;
		} else {
			resetScroll();
			needsRebuild = false;
		}
	}

// map methods -------------------------------------------------------------

	/**
	 * Returns the given tile's height in layers.
	 */
	public static int getTileHeight(int tile) {
		// The low three bits give 0..7.
		return tileFlags[tile] & 7;
	}

	/**
	 * Returns the given tile's frame.
	 */
	public static int getTileFrame(int tile) {
		// The mask keeps frames 128..255 from turning negative.
		return tileFrameIndex[tile] & 0x00FF;
	}

	/**
	 * Returns whether the given tile has the 0x20 flag set.
	 */
	public static boolean isSpriteTile(int tile) {
		if ((tileFlags[tile] & 0x20) > 0)
			return true;

		return false;
	}

	/**
	 * Flag 1 mirrors the sprite in x; 0xfe clears only that bit.
	 */
	public static void setSpriteMirrored(int sprite, boolean mirrored)
	{
		if ( mirrored )
			spriteFlags[sprite] |= 0x01;
		else
			spriteFlags[sprite] &= 0xfe;
	}

	/**
	 * Flag 4 set means hidden.
	 */
	public static boolean isSpriteVisible(int sprite)
	{
		if ( (spriteFlags[sprite] & 0x04) == 0 )
			return true;

		return false;
	}

	/**
	 * true clears bit 0x04, which isSpriteVisible then reports as visible.
	 */
	public static void setSpriteVisible(int sprite, boolean visible)
	{
		if( visible )
			spriteFlags[sprite] &= 0xfb;
		else
			spriteFlags[sprite] |= 0x04;
	}

	/**
	 * Opens map.dat. It holds a leading offset short, tile metrics and definitions, then the map
	 * records.
	 */
	public static DataInputStream openDataStream() {
		return new DataInputStream(openResourceStream(7));
	}

	// reads tile metrics and tile definitions
	private static void loadTileDefinitions() {
		try {
			DataInputStream stream = openDataStream();
			// These two bytes are the offset that loadMap reads as a short.
			skipBytes(2, stream);
			tileWidth = stream.readUnsignedByte();
			halfTileWidth = tileWidth / 2;
			// Tiles are twice as wide as high. A width of 32 gives halfTileWidth 16, tileHeight 16
			// and halfTileHeight 8.
			tileHeight = halfTileWidth;
			halfTileHeight = tileHeight / 2;
			layerHeight = stream.readUnsignedByte();
			topHeadroom = layerHeight * 8;
			int count;
			tileFlags = new byte[count = stream.readUnsignedByte()];
			tileOffsetX = new byte[count];
			tileOffsetY = new byte[count];
			tileSheet = new byte[count];
			tileFrameIndex = new byte[count];
			for (int i = 0; i < count; i++) {
				tileFlags[i] = stream.readByte();
				tileOffsetX[i] = stream.readByte();
				tileOffsetY[i] = stream.readByte();
				tileSheet[i] = stream.readByte();
				// Records vary in length. The frame byte is present only when the sheet byte is
				// not -1; otherwise tileFrameIndex stays 0.
				if (tileSheet[i] != -1) {
					tileFrameIndex[i] = stream.readByte();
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
		// Columns extend to the right and rows to the left. With mapCols 16 and tileWidth 32,
		// boundRight = 9 * 32 = 288.
		boundRight = ((mapCols >> 1) + 1) * tileWidth - inset;
		leftLimit = -(((mapRows >> 1) + 1) * tileWidth - inset);
		// The shift applies to the whole sum, (W + H - 1) >> 1. For a 16 by 16 map with tileHeight
		// 16 this gives 16 * 16 = 256.
		bottomLimit = ((mapCols + mapRows - 1 >> 1) + 1) * tileHeight;
		topLimit = -layerHeight * layerCount;
		scrollTopLimit = topLimit - topHeadroom;
	}

	// measures the map limits in pixels from the tiles actually placed
	public static void measureMapLimits(boolean inner) {
		// If no drawable tile exists these sentinel values remain, and the left limit ends up
		// greater than the right.
		int minX = 32767;
		int maxX = -32767;
		int minY = 32767;
		int maxY = -32767;
		for (int row = 0; row < mapRows; row++) {
			int rowBase = row * rowStride;
			for (int col = 0; col < mapCols; col++) {
				int cellBase = rowBase + col * layerCount;
				for (int layer = 0; layer < layerCount; layer++) {
					int tile;
					if ((tile = cellData[cellBase + layer] & 0xff) < 253 && tileSheet[tile] != -1) {
						pixelFromCell(col, row);
						if (projectedX < minX) {
							minX = projectedX;
						}
						if (projectedX > maxX) {
							maxX = projectedX;
						}
						// projectedY becomes the tile's bottom edge. The top subtracts the layer
						// plus the tile height, both counted in layer heights.
						projectedY += halfTileHeight + layerHeight;
						int top;
						if ((top = projectedY - (layer + getTileHeight(tile)) * layerHeight) < minY) {
							minY = top;
						}
						if (projectedY > maxY) {
							maxY = projectedY;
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
		boundRight = maxX;
		leftLimit = minX;
		bottomLimit = maxY;
		topLimit = minY;
		scrollTopLimit = minY - topHeadroom;
	}

	public static boolean loadMap(int id) {
		try {
			DataInputStream stream;
			// The leading short gives the number of bytes between it and the map records.
			skipBytes((stream = openDataStream()).readShort(), stream);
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
				skipBytes(size - 1, stream);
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
		// A block is a list of groups, each holding a tile id, a count, and that many packed
		// positions.
		for (int groups = input.readUnsignedByte(); groups > 0; groups--) {
			int tile = input.readUnsignedByte();
			for (int count = input.readUnsignedByte(); count > 0; count--) {
				byte packed;
				// Bits 0-2 hold x, bits 3-5 y and bits 6-7 z within the block. For example, 0x5A
				// gives x 2, y 3, z 1.
				int x = ((packed = input.readByte()) & 7) + baseX;
				int y = (packed >> 3 & 7) + baseY;
				int z = (packed >> 6 & 3) + baseZ;
				if ((tileFlags[tile] & 0x20) > 0) {
					placeSpriteTile(tile, x, y, z);
				} else {
					setTileAt(tile, x, y, z);
				}
			}
		}
	}

	public static void createMap(int blocksX, int blocksY, int layers) {
		mapCols = blocksX << 3;
		mapRows = blocksY << 3;
		layerCount = layers;
		// Cells are stored row by row, each with layerCount layer bytes: index = row * rowStride +
		// col * layerCount + layer.
		cellCount = mapCols * mapRows;
		rowStride = mapCols * layerCount;
		cellData = new byte[cellCount * layerCount];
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
			for (int layer = 0; layer < layerCount; layer++) {
				if (cellData[index + layer] != -1) {
					empty = false;
					break;
				}
			}
			if (empty) {
				for (int layer = 0; layer < layerCount; layer++) {
					// -3 is 253 unsigned, which is still outside the drawn range.
					cellData[index + layer] = -3;
				}
			}
			cell++;
			index += layerCount;
		}
	}

	// draws the map tiles covering the given area of the back buffer
	private static void drawTileGrid(Graphics g, int x, int y, int srcX, int srcY, int w, int h) {
		// 255 means no sheet is loaded yet. drawTile returns the sheet now in use so a sheet is
		// loaded again only when it changes.
		int sheet = 255;
		g.setClip(x, y, w, h);
		g.setColor(mapBackgroundColor);
		// The area is filled with the background colour first, since empty cells draw nothing.
		g.fillRect(x, y, w, h);
		// Finds the cell under the area's top-left corner. The walk starts a margin up and to the
		// left of it, so tall tiles rising from outside the area are still drawn.
		cellFromScreen(srcX - cameraX, srcY - cameraY);
		int startCol = curCellX - gridMargin - 2;
		int startRow = curCellY - gridMargin;
		// Columns per screen row: the area width in tiles plus four spare.
		int cols = w / tileWidth + 2 + 2;
		// Extra rows below the area catch tiles lifted by up to layerCount layers plus topHeadroom.
		int rows = (h + layerHeight * layerCount + topHeadroom) / halfTileHeight + 3 + gridMargin;
		pixelFromCell(startCol, startRow);
		int rowX = projectedX + cameraX - (srcX - x);
		int rowY = projectedY + halfTileHeight + cameraY - (srcY - y);
		int oddRow = 1;
		int right = x + w;
		int bottom = y + h;
		int col = startCol;
		int row = startRow;
		int drawX = rowX;
		int drawY = rowY;
		// One tile to the right on screen is col + 1 and row - 1, so the index changes by layerCount -
		// rowStride.
		int columnStep = layerCount - rowStride;
		int index = row * rowStride + col * layerCount;
		for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
			int firstCol = col;
			int firstRow = row;
			int firstIndex = index;
			// Past row < 0 or col >= mapCols the diagonal only moves further out of the map, so
			// the row stops there. Cells with col < 0 or a row too large are walked over without
			// drawing, since the diagonal may still enter the map.
			for (int colIndex = 0; colIndex < cols && row >= 0 && col < mapCols; colIndex++) {
				if (col >= 0 && row < mapRows) {
					// Layers are drawn bottom up, so higher layers cover lower ones.
					for (int layer = 0; layer < layerCount; layer++) {
						int tile;
						if ((tile = cellData[index + layer] & 0xff) < 253) {
							sheet = drawTile(g, tile, tileFrameIndex[tile] & 0xff, sheet, layer, drawX, drawY, right, bottom, x, y, w, h);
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
				index = firstIndex + layerCount;
			} else {
				col = firstCol;
				row = firstRow + 1;
				index = firstIndex + rowStride;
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
		// Each layer lifts the tile by layerHeight pixels.
		int lift = layer * layerHeight;
		int x = baseX + tileOffsetX[tile];
		int y = baseY + tileOffsetY[tile] - lift;
		byte flags = tileFlags[tile];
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
			setFrame(sheet, 0);
		}
		// frameBounds holds x, y, width and height relative to the tile position. A frame wholly
		// outside the area is not drawn.
		computeBounds(sheet, frame, transform, frameBounds);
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
		drawSprite(x, y, frame, transform);
		return currentSheet;
	}

	private static void buildDrawList() {
		drawCount = 0;
		for (int sprite = 0; sprite < 64 && drawCount < 64; sprite++) {
			// Bit 8 marks a sprite as in use (see findFreeSprite), a sheet id of -1 means it has no
			// sheet, and sprites with bit 4 set are left out; at most 64 entries fit the draw
			// arrays.
			if ((spriteFlags[sprite] & 8) != 0 && spriteSheetIds[sprite] != -1 && (spriteFlags[sprite] & 4) <= 0) {
				// Bit 32 sprites are ordered by their cell's screen position instead of their
				// exact position; the loop after the sort puts the exact position back for
				// drawing.
				if ((spriteFlags[sprite] & 32) > 0) {
					setCellFromSprite(sprite);
					pixelFromCell(curCellX, curCellY);
					drawOrder[drawCount] = (short) sprite;
					drawScreenX[drawCount] = (short) projectedX;
					drawScreenY[drawCount] = (short) projectedY;
					drawCount++;
				} else {
					computeScreenPos(posX[sprite], posY[sprite]);
					drawOrder[drawCount] = (short) sprite;
					drawScreenX[drawCount] = (short) projectedX;
					drawScreenY[drawCount] = (short) projectedY;
					drawCount++;
				}
			}
		}

		// Selection sort by layer, then by height overlap and screen depth.
		for (int i = 0; i < drawCount; i++) {
			int best = i;
			for (int j = i + 1; j < drawCount; j++) {
				byte layer = spriteLayer[drawOrder[j]];
				byte bestLayer = spriteLayer[drawOrder[best]];
				if (layer < bestLayer) {
					best = j;
				} else if (layer == bestLayer) {
					int dy = drawScreenY[j] - drawScreenY[best];
					int absDy = dy < 0 ? -dy : dy;
					// halfTileHeight is the screen-y step of one cell (see pixelFromCell), so this
					// branch handles sprites less than a cell apart on screen; if their heights
					// overlap, the higher one is drawn first, else the lower one.
					if (absDy < halfTileHeight) {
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
						if (drawScreenY[j] + posZ[drawOrder[j]] < drawScreenY[best] + posZ[drawOrder[best]]) {
							best = j;
						} else if (drawScreenY[j] + posZ[drawOrder[j]] == drawScreenY[best] + posZ[drawOrder[best]] && drawOrder[j] < drawOrder[best]) {
							best = j;
						}
					}
				}
			}

			if (best != i) {
				short order = drawOrder[i];
				drawOrder[i] = drawOrder[best];
				drawOrder[best] = order;
				short swapX = drawScreenX[i];
				drawScreenX[i] = drawScreenX[best];
				drawScreenX[best] = swapX;
				short y = drawScreenY[i];
				drawScreenY[i] = drawScreenY[best];
				drawScreenY[best] = y;
			}
		}

		for (int i = 0; i < drawCount; i++) {
			short sprite = drawOrder[i];
			if ((spriteFlags[sprite] & 32) > 0) {
				computeScreenPos(posX[sprite], posY[sprite]);
				drawScreenX[i] = (short) projectedX;
				drawScreenY[i] = (short) projectedY;
			}
		}
	}

	private static void drawSprites(Graphics g, int width, int height) {
		for (int i = 0; i < drawCount; i++) {
			short sprite = drawOrder[i];
			int sheet = spriteSheetIds[sprite] & 255;
			// spriteFrame picks the palette variant; spriteSegment below is the segment drawn.
			setFrame(sheet, spriteFrame[sprite]);
			int x = drawScreenX[i] + spriteOffsetX[sprite] + cameraX;
			// Height lifts the sprite on screen; posZ 64 with layerHeight 24 raises it 24 pixels.
			int y = drawScreenY[i] + spriteOffsetY[sprite] + cameraY - isoScaleY(posZ[sprite]);
			byte flags = spriteFlags[sprite];
			int transform = 0;
			if ((flags & 1) > 0) {
				transform = 8192;
				x += 2;
			}
			if ((flags & 2) > 0) {
				transform |= 16384;
				y++;
			}

			int frame = spriteSegment[sprite] & 255;
			computeBounds(sheet, frame, transform, frameBounds);
			int left = x + frameBounds[0];
			int top = y + frameBounds[1];
			int boundsWidth = frameBounds[2];
			int boundsHeight = frameBounds[3];
			if (left < width && top < height && left + boundsWidth > 0 && top + boundsHeight > 0) {
				// Resets the full-screen clip each time, because drawTile narrows it to the
				// previous sprite's bounds.
				g.setClip(0, 0, width, height);
				clipToView();
				drawSprite(x, y, frame, transform);
				if ((spriteFlags[sprite] & 16) <= 0) {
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
		int minY = posY[sprite] - (spriteDepth[sprite] >> 1);
		short minZ = posZ[sprite];
		short sizeX = spriteWidth[sprite];
		short sizeY = spriteDepth[sprite];
		int sizeZ = spriteHeight[sprite] * 64;
		// Starts one cell left of and one cell below the sprite's minimum corner, so the walk
		// begins just outside the sprite's own footprint.
		int startCellX = toCell(minX) - 1;
		int startCellY = toCell(minY) + 1;
		int rows = gridMargin;
		pixelFromCell(startCellX, startCellY);
		int startScreenX = projectedX + cameraX;
		int screenY = projectedY + halfTileHeight + cameraY;
		int clipRight = clipX + clipWidth;
		int clipBottom = clipY + clipHeight;
		int maxX = minX + sizeX;
		int maxY = minY + sizeY;
		int maxZ = minZ + sizeZ;
		boolean shifted = false;
		int cellX = startCellX;
		int cellY = startCellY;
		int screenX = startScreenX;
		int index = cellY * rowStride + cellX * layerCount;
		// One diagonal step moves x up and y down by one, so the flat index changes by layerCount -
		// rowStride and stays in step with cellX and cellY without recomputing cellIndex.
		int diagonalStep = layerCount - rowStride;
		for (int row = 0; row < rows; row++) {
			int rowCellX = cellX;
			int rowCellY = cellY;
			int rowIndex = index;
			// Each row visits up to three cells along a diagonal (x + 1, y - 1), which share one
			// screen row spaced tileWidth pixels apart; the walk stops early once it leaves the
			// map on the low-y or high-x side.
			for (int step = 0; step < 3 && cellY >= 0 && cellX < mapCols; step++) {
				if (cellX >= 0 && cellY < mapRows) {
					for (int z = 0; z < layerCount; z++) {
						int tile = cellData[index + z] & 255;
						// Values 253 to 255 never index the tile tables; getTile uses 253 for
						// outside the map, fillTiles writes 254, and isBlocked treats 255 as open.
						if (tile < 253) {
							lastSheet = drawTile(g, tile, tileFrameIndex[tile] & 255, lastSheet, z, minX, minY, minZ, maxX, maxY, maxZ, screenX, screenY, width,
									height, cellX, cellY, clipX, clipY, clipRight, clipBottom, clipWidth, clipHeight);
						}
					}
				}
				cellX++;
				cellY--;
				screenX += tileWidth;
				index += diagonalStep;
			}
			// Rows alternate between starting one cell further in x (shifted half a tile right by
			// halfTileWidth) and one cell further in y, so consecutive rows interlock like a diamond
			// grid, each halfTileHeight pixels lower.
			shifted = !shifted;
			screenY += halfTileHeight;
			if (shifted) {
				cellX = rowCellX + 1;
				cellY = rowCellY;
				screenX = startScreenX + halfTileWidth;
				index = rowIndex + layerCount;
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
		int sheet = tileSheet[tile] & 255;
		if (sheet == 255) {
			return lastSheet;
		}
		if ((tileFlags[tile] & 8) > 0) {
			return lastSheet;
		}

		int tileX = cellX * 64;
		int tileY = cellY * 64;
		int tileZ = z * 64;
		// A tile is redrawn over the sprite only if the boxes overlap below the tile's top and its
		// near edges, and the tile also lies wholly in front on at least one axis; tiles behind on
		// every axis stay under the sprite.
		if (minZ < tileZ + (tileFlags[tile] & 7) * 64 && minX < tileX + 64 && minY < tileY + 64 && (tileX >= maxX || tileY >= maxY || tileZ >= maxZ)) {
			int x = screenX + tileOffsetX[tile];
			int y = screenY + tileOffsetY[tile] - isoScaleY(tileZ);
			byte flags = tileFlags[tile];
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
					clipToView();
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
		// Cells are 64 units wide. For world (96, 32) with halfTileHeight 16, this gives projectedX 32
		// and projectedY 32.
		projectedX = worldToScreen((fracX << 1) - (fracY << 1) + (baseX << 1) - (baseY << 1));
		projectedY = worldToScreen(fracX + fracY + baseX + baseY);
	}

	/**
	 * 64 world units map to halfTileHeight pixels, so 64 with halfTileHeight 16 gives 16.
	 */
	private static int worldToScreen(int value) {
		return (value * halfTileHeight) >> 6;
	}

	/**
	 * 64 units of height map to one layerHeight on screen.
	 */
	public static int isoScaleY(int value) {
		return (value * layerHeight) >> 6;
	}

	/**
	 * Inverse of pixelFromCell: finds the cell under a screen point and writes it to curCellX and
	 * curCellY.
	 */
	public static void cellFromScreen(int screenX, int screenY) {
		int doubledY = screenY << 1;
		curCellX = (screenX + doubledY) / tileWidth;
		curCellY = (screenX - doubledY) / (-tileWidth);
		// Java division truncates toward zero, so a negative sum is moved one cell lower.
		if (curCellX <= 0 && screenX + doubledY < 0) {
			curCellX--;
		}
		if (curCellY <= 0 && doubledY - screenX < 0) {
			curCellY--;
		}
	}

	public static void pixelFromCell(int cellX, int cellY) {
		// Results go in projectedX and projectedY, shared with computeScreenPos. For cell (2, 1) with
		// halfTileWidth 32 and halfTileHeight 16, this gives (32, 48).
		projectedX = cellX * halfTileWidth - cellY * halfTileWidth;
		projectedY = cellX * halfTileHeight + cellY * halfTileHeight;
	}

	public static void setCellFromSprite(int sprite) {
		curCellX = toCell(posX[sprite]);
		curCellY = toCell(posY[sprite]);
		curCellZ = toCell(posZ[sprite]);
	}

	/**
	 * 64 world units per cell; 130 gives cell 2.
	 */
	public static int toCell(int value) {
		// The arithmetic shift rounds down, so -1 to -64 give cell -1.
		return value >> 6;
	}

	public static int toPixel(int cell) {
		return cell << 6;
	}

	public static void setTileAt(int tile, int cellX, int cellY, int cellZ) {
		int index = cellIndex(cellX, cellY, cellZ);
		cellData[index] = (byte) tile;
		if ((tileFlags[tile] & 16) != 0) {
			// A solid tile of height h marks the h - 1 cells above it with 254, stopping at the
			// first real tile and at the top of the column.
			fillTilesIfEmpty(cellX, cellY, cellZ + 1, (tileFlags[tile] & 7) - 1, 254);
		}
	}

	/**
	 * Writes value into count layers from cellZ upward, stopping at the top layer. A count of 0 or
	 * less writes nothing.
	 */
	public static void fillTiles(int cellX, int cellY, int cellZ, int count, int value) {
		int start = cellIndex(cellX, cellY, cellZ);
		int limit = layerCount - cellZ;
		if (count <= limit) limit = count;
		for (int i = start; i < start + limit; i++) {
			cellData[i] = (byte) value;
		}
	}

	/**
	 * Like fillTiles, but it stops at the first cell that already holds a tile below 253.
	 */
	private static void fillTilesIfEmpty(int cellX, int cellY, int cellZ, int count, int value) {
		int start = cellIndex(cellX, cellY, cellZ);
		int limit = layerCount - cellZ;
		if (count <= limit) limit = count;
		for (int i = start; i < start + limit; i++) {
			if ((cellData[i] & 255) < 253) {
				break;
			}
			cellData[i] = (byte) value;
		}
	}

	private static boolean inBounds(int cellX, int cellY, int cellZ) {
		return cellX >= 0 && cellX < mapCols && cellY >= 0 && cellY < mapRows && cellZ >= 0 && cellZ < layerCount;
	}

	public static int createSprite(int tile, int cellX, int cellY, int cellZ) {
		// There is no check for a -1 result, so a free sprite must exist.
		int sprite = findFreeSprite();
		spriteSheetIds[sprite] = tileSheet[tile];
		spriteFrame[sprite] = 0;
		spriteSegment[sprite] = tileFrameIndex[tile];
		spriteOffsetX[sprite] = tileOffsetX[tile];
		spriteOffsetY[sprite] = tileOffsetY[tile];
		spriteLayer[sprite] = 0;
		setSpritePos(sprite, cellX, cellY, cellZ);
		spriteWidth[sprite] = 1;
		spriteDepth[sprite] = 1;
		spriteCollides[sprite] = false;
		// Tile flag bits 64 and 128 become sprite bits 1 and 2, the same mirror bits that drawTile
		// and drawSprites test.
		spriteFlags[sprite] = (byte) (8 | ((tileFlags[tile] >> 6) & 3));
		spriteHeight[sprite] = (byte) (tileFlags[tile] & 7);
		if ((tileFlags[tile] & 16) > 0) {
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

	/**
	 * Returns the first slot without flag 8, or -1 when all 64 are in use.
	 */
	public static int findFreeSprite() {
		for (int i = 0; i < 64; i++) {
			if ((spriteFlags[i] & 8) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clearing every flag frees the slot for findFreeSprite and removes the sprite from drawing.
	 */
	public static void clearSprite(int sprite) {
		spriteFlags[sprite] = 0;
	}

	/**
	 * Positions are shorts and are not clamped.
	 */
	public static void moveSprite(int sprite, int dx, int dy, int dz) {
		posX[sprite] += dx;
		posY[sprite] += dy;
		posZ[sprite] += dz;
	}

	public static int cellIndex(int cellX, int cellY, int cellZ) {
		// z is the innermost axis. There is no range check, so callers must pass in-map
		// coordinates.
		return cellY * rowStride + cellX * layerCount + cellZ;
	}

	public static void setCellFromIndex(int index) {
		// Inverts cellIndex only when rowStride equals mapCols * layerCount.
		curCellZ = index % layerCount;
		int column = index / layerCount;
		curCellX = column % mapCols;
		curCellY = column / mapCols;
	}

	public static boolean spriteOverlaps(int x, int y, int z, int sizeX, int sizeY, int sizeZ, int sprite) {
		// The footprint is centred on the position, and the height rises from posZ; touching boxes
		// do not count as overlapping.
		if (x < posX[sprite] + (spriteWidth[sprite] >> 1) && x + sizeX > posX[sprite] - (spriteWidth[sprite] >> 1)
			&& y < posY[sprite] + (spriteDepth[sprite] >> 1) && y + sizeY > posY[sprite] - (spriteDepth[sprite] >> 1)
			&& z + sizeZ > posZ[sprite] && z < posZ[sprite] + spriteHeight[sprite] * 64) {
			return true;
		}
		return false;
	}

	public static boolean isBlocked(int cellX, int cellY, int cellZ) {
		if (cellX < 0 || cellY < 0 || cellZ < 0 || cellX >= mapCols || cellY >= mapRows) {
			return true;
		}

		// Heights above the map read the top layer, so a column stays blocked upward; anything
		// outside in x, y or below zero is blocked.
		if (cellZ >= layerCount) cellZ = layerCount - 1;
		int tile = cellData[cellIndex(cellX, cellY, cellZ)] & 255;
		if (tile == 254 || tile == 253) {
			return true;
		} else if (tile != 255 && (tileFlags[tile] & 16) > 0) {
			return true;
		}

		return false;
	}

	public static int getTile(int cellX, int cellY, int cellZ) {
		if (cellX < 0 || cellY < 0 || cellZ < 0 || cellX >= mapCols || cellY >= mapRows || cellZ >= layerCount) {
			// 253 is the same value isBlocked treats as blocking.
			return 253;
		}
		return cellData[cellIndex(cellX, cellY, cellZ)] & 255;
	}

	/**
	 * Sets the point that centerOn centres on at the next drawScene: the sprite's drawn position,
	 * lifted by its height.
	 */
	public static void focusCameraOnSprite(int sprite) {
		computeScreenPos(posX[sprite], posY[sprite]);
		cameraFocusX = projectedX + spriteOffsetX[sprite];
		cameraFocusY = projectedY + spriteOffsetY[sprite] - isoScaleY(posZ[sprite]);
	}

	/**
	 * Allocate the animation slot tables and load the animation table.
	 * @param totalSlots maximum number of simultaneous animation slots
	 */
	public static final void allocateSlots(int totalSlots) {
		animData = loadResourceBytes(12);
		slotOwners = new byte[totalSlots];
		slotAnimOffsets = new short[totalSlots];
		slotDirections = new byte[totalSlots];
		slotSequenceOffsets = new short[totalSlots];
		slotFrames = new byte[totalSlots];
		slotDelays = new byte[totalSlots];
		slotCountdowns = new byte[totalSlots];
		slotLoops = new boolean[totalSlots];
		for (int i = 0; i < totalSlots; i++) {
			// Every slot starts free.
			slotOwners[i] = -1;
		}
	}

	/**
	 * Reset all animation slots so every entry is inactive again.
	 */
	public static final void resetSlots() {
		for (int i = 0; i < slotOwners.length; i++) {
			slotOwners[i] = -1;
		}
	}

	/**
	 * Reserve a free animation slot for a sprite id.
	 * @return slot index, or -1 if none are free
	 */
	public static final int allocSlot(int ownerSprite) {
		for (int i = 0; i < slotOwners.length; i++) {
			if (slotOwners[i] == -1) {
				slotOwners[i] = (byte) ownerSprite;
				slotAnimOffsets[i] = -1;
				slotFrames[i] = 0;
				slotDirections[i] = 0;
				slotDelays[i] = 0;
				slotCountdowns[i] = 0;
				slotLoops[i] = false;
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
		slotOwners[slot] = -1;
	}

	/**
	 * Start an animation in a slot.
	 * @param slot animation slot
	 * @param animOffset offset of the animation record in the loaded animation table
	 * @param direction facing direction, used to pick the sequence and the sprite size
	 * @param delay ticks per frame; 0 keeps the current frame
	 * @param loop whether the animation starts over after its last frame
	 */
	public static final void initSlot(int slot, int animOffset, int direction, int delay, boolean loop) {
		slotAnimOffsets[slot] = (short) animOffset;
		slotFrames[slot] = 0;
		slotDirections[slot] = (byte) direction;
		slotDelays[slot] = (byte) delay;
		slotCountdowns[slot] = (byte) delay;
		slotLoops[slot] = loop;
		// The animation offset and direction must be stored before resolveSlot, which reads them back.
		resolveSlot(slot);
	}

	/**
	 * Advance one slot animation frame and handle delay and loop rules.
	 * @param slot animation slot to advance
	 */
	public static final void updateSlot(int slot) {
		if (slotAnimOffsets[slot] == -1) {
			return;
		}
		int curFrame = getSlotFrame(slot);
		byte delay = slotDelays[slot];
		int countdown = slotCountdowns[slot];
		if (countdown > 0) {
			countdown--;
		}
		// A delay of 0 holds the current frame. Otherwise the countdown starts at the delay, so a
		// delay of 3 advances the frame on every third call.
		if (countdown <= 0 && delay > 0) {
			int nextFrame = (curFrame + 1) % getSlotFrameCount(slot);
			if (nextFrame == 0 && !slotLoops[slot]) {
				// A non-looping animation stops on wrapping to frame 0, keeping its last frame;
				// the slot stays owned until freeSlot.
				slotAnimOffsets[slot] = -1;
				return;
			}
			slotCountdowns[slot] = slotDelays[slot];
			slotFrames[slot] = (byte) nextFrame;
			applySlotFrame(slot);
		} else {
			slotCountdowns[slot] = (byte) countdown;
			slotFrames[slot] = (byte) curFrame;
			applySlotFrame(slot);
		}
	}

	/**
	 * Return whether a slot is active and has a nonzero frame delay.
	 * @param slot animation slot to test
	 * @return true if the slot is running
	 */
	public static final boolean isSlotRunning(int slot) {
		return slotAnimOffsets[slot] != -1 && slotDelays[slot] != 0;
	}

	/**
	 * Get the stored facing direction for a slot.
	 * @param slot animation slot
	 * @return facing direction 0..7
	 */
	public static final int getSlotDirection(int slot) {
		return slotDirections[slot];
	}

	/**
	 * Change a slot's facing direction and re-resolve its sequence if active.
	 * @param slot animation slot
	 * @param direction new facing direction
	 */
	public static final void setSlotDirection(int slot, int direction) {
		slotDirections[slot] = (byte) direction;
		// Inactive slots keep the new code but are resolved only when initSlot runs again.
		if (slotAnimOffsets[slot] >= 0) {
			resolveSlot(slot);
		}
	}

	/**
	 * Get the frame delay of a slot.
	 * @param slot animation slot
	 * @return frame delay
	 */
	public static final int getSlotDelay(int slot) {
		return slotDelays[slot];
	}

	/**
	 * Get the animation table offset of the slot's current sequence.
	 * @param slot animation slot
	 * @return sequence offset, or -1 if inactive
	 */
	public static final int getSlotSequence(int slot) {
		if (slotAnimOffsets[slot] == -1) {
			return -1;
		}
		return slotSequenceOffsets[slot] & 0xFFFF;
	}

	/**
	 * Get the frame count of the slot's current sequence.
	 * @param slot animation slot
	 * @return frame count, or -1 if inactive
	 */
	public static final int getSlotFrameCount(int slot) {
		if (slotAnimOffsets[slot] == -1) {
			return -1;
		}
		return animData[slotSequenceOffsets[slot]] & 0xFF;
	}

	/**
	 * Get the current animation frame index for a slot.
	 * @param slot animation slot
	 * @return current frame index, or -1 if inactive
	 */
	public static final int getSlotFrame(int slot) {
		if (slotAnimOffsets[slot] == -1) {
			return -1;
		}
		return slotFrames[slot] & 0xFF;
	}

	/**
	 * Get the animation table offset the slot was started with.
	 * @return offset, or -1 if inactive
	 */
	public static final int getSlotAnimOffset(int slot) {
		return slotAnimOffsets[slot];
	}

	/**
	 * Get the sprite id that owns a slot.
	 * @param slot animation slot
	 * @return owning sprite id
	 */
	public static final int getSlotOwner(int slot) {
		// Owners are stored as bytes and read back masked, so an owner of 255 would look like the
		// free marker -1.
		return slotOwners[slot] & 0xFF;
	}

	/**
	 * Resolve a slot through the mapping table, choose a sequence, and set sprite size.
	 * @param slot animation slot to resolve
	 */
	public static final void resolveSlot(int slot) {
		int recordPos = getSlotAnimOffset(slot);
		int ownerSprite = getSlotOwner(slot);
		int bitCond = getSlotDirection(slot);

		int width = animData[recordPos++] & 0xFF;
		int height = animData[recordPos++] & 0xFF;
		int direction = bitCond;
		boolean mirrored = false;
		boolean matched = false;
		byte bitFlags = animData[recordPos++];

		int idx;
		// directionVariants is read in groups that end in -2, with -1 ending the whole table; the group
		// starting with the direction is then read as (bit, mirror) pairs, and the first bit set
		// in the sequence's flag byte wins.
		for (idx = 0; directionVariants[idx] != -1 && directionVariants[idx] != bitCond; idx++) {
			while (directionVariants[idx] >= 0) idx++;
		}
		if (directionVariants[idx] >= 0) {
			for (; directionVariants[idx] != -2; idx += 2) {
				bitCond = directionVariants[idx];
				if (((1 << bitCond) & bitFlags) > 0) {
					matched = true;
					mirrored = directionVariants[idx + 1] == 1;
					break;
				}
			}
		}

		if (matched) {
			// Sequence data starts with width, height and a flag byte, followed by two-byte
			// sequence offsets; countSetBits picks which offset belongs to the matched bit.
			int sequenceOffset = recordPos + countSetBits(bitFlags, bitCond) * 2;
			slotSequenceOffsets[slot] = (short) readU16(animData, sequenceOffset);
			applySlotFrame(slot);
			setSlotSize(ownerSprite, direction, width, height);
			setSpriteMirrored(ownerSprite, mirrored);
			return;
		}
		// No matching bit deactivates the slot but leaves it owned.
		slotAnimOffsets[slot] = -1;
	}

	/**
	 * Copy the slot's current frame to its owning sprite.
	 * @param slot animation slot
	 */
	private static void applySlotFrame(int slot) {
		// Sequence layout: a frame-count byte, then one segment index per frame.
		spriteSegment[getSlotOwner(slot)] = animData[getSlotSequence(slot) + 1 + getSlotFrame(slot) % getSlotFrameCount(slot)];
	}

	/**
	 * Update every slot that is currently bound to a sprite.
	 */
	public static final void updateAllSlots() {
		for (int i = 0; i < slotOwners.length; i++) {
			if (slotOwners[i] != -1) {
				updateSlot(i);
			}
		}
	}

	/**
	 * Set a sprite size from an animation's facing direction, swapping width and height for selected values.
	 * @param ownerSprite sprite id to update
	 * @param direction facing direction
	 * @param width first stored size value
	 * @param height second stored size value
	 */
	private static void setSlotSize(int ownerSprite, int direction, int width, int height) {
		// Codes 6 and 2 swap the footprint's x and y sizes.
		if (direction == 6 || direction == 2) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		spriteWidth[ownerSprite] = (short) width;
		spriteDepth[ownerSprite] = (short) height;
	}

    /** Conta bits ativos em {@code value} considerando os primeiros {@code bits} bits. */
    private static int countSetBits(int value, int bits) {
        // Only the low bits positions count. For example, value 11 (binary 1011) gives 2 with bits
        // 2 and 3 with bits 4.
        int count = 0;

        for (int i = 0; i < bits; i++) {
            if ((value & 1) > 0) {
                count++;
            }

            value >>= 1;
        }

        return count;
    }

    /** Lê um inteiro sem sinal de 16 bits em formato big-endian. */
    private static int readU16(byte[] bytes, int offset) {
        // For example, bytes 0x12 and 0x34 give 0x1234 = 4660. The masks stop bytes above 127 from
        // sign-extending.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /** Carrega o bytecode do jogo se ainda não estiver em memória. */
    private static void ensureVmCode() {
        // Resource 11 is loaded once. clearVmCode drops it so the next call loads it again.
        if (vmCode == null) {
            vmCode = loadResourceBytes(11);
        }
    }

    /** Remove o bytecode carregado da memória. */
    private static void clearVmCode() {
        vmCode = null;
    }

    /** Lê o cabeçalho do bytecode e inicializa as entradas, as flags e as variáveis do VM. */
    private static void loadHeader() {
        // The header has seven 2-byte offsets at bytes 0-13, the entry count at 14, the flag count
        // at 15 and the tile pair count at 16. pos only tracks this layout and reaches 17 for the
        // pairs.
        int pos = 0;

        entryTableOffset = readUnsignedShort(0); // 0-1
        pos += 2;
        subTableBase = readUnsignedShort(2); // 2-3
        pos += 2;
        eventTableBase = readUnsignedShort(4); // 4-5
        pos += 2;
        codeBase = readUnsignedShort(6); // 6-7
        pos += 2;
        labelOffset = readUnsignedShort(8); // 8-9
        pos += 2;
        doorTableOffset = readUnsignedShort(10); // 10-11
        pos += 2;
        startStateOffset = readUnsignedShort(12); // 12-13
        pos += 2;
        pos++;
        entryCount = readUnsignedByte(14); // 14

        // With entryCount 0, no per-entry arrays are allocated.
        if (entryCount > 0) {
            entryStates = new int[entryCount];
            entryTileIds = new int[entryCount];
            entryRooms = new int[entryCount];
            entryTypes = new byte[entryCount];
            entrySprites = new int[entryCount];
            entryAnimSlots = new int[entryCount];
            entryCells = new int[entryCount];
            entryTalkAnims = new int[entryCount];
            entryIdleAnims = new int[entryCount];
            entrySpeakerIds = new int[entryCount];
            savedEntryStates = new byte[entryCount];
            savedTalkAnims = new short[entryCount];
            savedIdleAnims = new short[entryCount];
            savedSpeakerIds = new byte[entryCount];
        }

        for (int entry = 0; entry < entryCount; entry++) {

            entryStates[entry] = 0;
            entryRooms[entry] = findEntryRoom(entry, 0);
            entryTypes[entry] = (byte) findEntryType(entry, 0);
            // The -1 tile default must be set before the pairs below, which overwrite it for the
            // listed entries.
            entryTileIds[entry] = -1;
            entrySprites[entry] = -1;
            entryAnimSlots[entry] = -1;
            entryIdleAnims[entry] = -1;
            entryTalkAnims[entry] = -1;
            entrySpeakerIds[entry] = -1;
        }

        pos++;
        int flagCount;

        if ((flagCount = readUnsignedByte(15)) > 0) { // 15
            // Flags are packed eight per byte, rounded up. For example, 10 flags take 2 bytes.
            flagBits = new byte[(flagCount >> 3) + (((flagCount & 7) > 0) ? 1 : 0)];
            savedFlags = new byte[flagBits.length];
        }

        pos++;
        int tileCount = readUnsignedByte(16); // 16

        // Pares {entrada, tile} a partir do byte 17.
        for (int i = 0; i < tileCount; i++) {
            entryTileIds[readUnsignedByte(pos)] = readUnsignedByte(pos + 1);
            pos += 2;
        }

        programCounter = -1;
        vmArgs = new int[16];
        returnStack = new int[16];
        varValues = new int[16];
        matchKeys = new int[16];
        listItems = new int[16];
        stackPointer = 0;

        int statePos;

        // A zero first byte means there is no start-state table: initialRoom is -1 and no
        // state or flag is preset.
        if (readUnsignedByte(statePos = startStateOffset) != 0) {
            initialRoom = readUnsignedByte(statePos + 1);

            statePos += 2;

            // Records run until 255. Type 0 is {0, entry, state} and sets the entry's state,
            // recomputing its room and type. Any other type byte is {type, flag} and sets that
            // flag.
            while (readUnsignedByte(statePos) != 255) { // FF, fim.
                if (readUnsignedByte(statePos) == 0) {
                    int entry = readUnsignedByte(statePos + 1);
                    entryStates[entry] = readUnsignedByte(statePos + 2);
                    entryRooms[entry] = findEntryRoom(entry, entryStates[entry]);
                    entryTypes[entry] = (byte) findEntryType(entry, entryStates[entry]);
                    statePos += 3;
                    continue;
                }
                setFlag(readUnsignedByte(statePos + 1), true);
                statePos += 2;
            }
        } else {
            initialRoom = -1;
        }

        // Var 4 starts at 1, and copyToSaved runs after every initial value is in place.
        setVar(4, 1);
        copyToSaved();
    }

    /** Restaura do save o estado das entradas e das flags. */
    private static void readState(int offset) {
        int pos = offset;

        // Each entry takes 6 bytes: state, entrySpeakerIds, entryIdleAnims with the high byte first, then entryTalkAnims
        // with the high byte first. The flag bytes follow. For example, 10 entries with 2 flag
        // bytes use 62 bytes.
        for (int entry = 0; entry < entryCount; entry++) {

            entryStates[entry] = saveData[pos++] & 0xFF;
            // entrySpeakerIds is read as a signed byte, so -1 survives a save and load. The state byte is
            // masked to 0-255.
            entrySpeakerIds[entry] = saveData[pos++];
            entryIdleAnims[entry] = combineShort(saveData[pos], saveData[pos + 1]);
            pos += 2;
            entryTalkAnims[entry] = combineShort(saveData[pos], saveData[pos + 1]);
            pos += 2;
            entryRooms[entry] = findEntryRoom(entry, entryStates[entry]);
            entryTypes[entry] = (byte) findEntryType(entry, entryStates[entry]);
        }

        for (int i = 0; i < flagBits.length; i++) {

            flagBits[i] = saveData[pos++];
        }

        copyToSaved();
    }

    /** Serializa no save a cópia do estado das entradas e das flags. */
    private static void writeState(int offset) {
        // This writes the saved* arrays and savedFlags, not the live ones, in the layout readState
        // expects.
        for (int entry = 0; entry < entryCount; entry++) {
            saveData[offset++] = savedEntryStates[entry];
            saveData[offset++] = savedSpeakerIds[entry];
            saveData[offset++] = (byte) (savedIdleAnims[entry] >> 8);
            saveData[offset++] = (byte) (savedIdleAnims[entry] & 0xFF);
            saveData[offset++] = (byte) (savedTalkAnims[entry] >> 8);
            saveData[offset++] = (byte) (savedTalkAnims[entry] & 0xFF);
        }

        for (int i = 0; i < flagBits.length; i++) {

            saveData[offset++] = savedFlags[i];
        }
    }

    /** Associa as entradas às células do mapa e sorteia quais entradas aleatórias (tipo 3) permanecem. */
    private static void resolveEntries() {
        int tile;
        int remaining;
        int kept;
        int limit;

        for (int i = 0; i < entryCount; i++) {

            entrySprites[i] = -1;
            entryAnimSlots[i] = -1;

            // Only type-3 entries lose their cell here. Other entries keep entryCells until their
            // tile is found again.
            if (entryTypes[i] == 3) {

                entryCells[i] = -1;
            }
        }

        int placedCount = 0;

        for (int i = 0; i < cellData.length; i++) {

            tile = cellData[i] & 0xFF;

            for (int j = 0; j < entryCount; j++) {

                if (tile == entryTileIds[j]) {
                    if (entryTypes[j] == 3) {

                        // A type-3 entry whose tile appears in several cells keeps only one. Each
                        // later match either replaces the kept cell, which is then rewritten, or
                        // is rewritten itself, depending on randomRange(0, 1).
                        if (entryCells[j] < 0) {

                            entryCells[j] = i;
                            // placedCount counts type-3 entries that received a cell, not
                            // matching cells.
                            placedCount++;
                        } else if (randomRange(0, 1) == 0) {

                            setCellFromIndex(entryCells[j]);
                            fillTiles(curCellX, curCellY, curCellZ, getTileHeight(tile), 255);
                            entryCells[j] = i;
                        } else {

                            setCellFromIndex(i);
                            fillTiles(curCellX, curCellY, curCellZ, getTileHeight(tile), 255);
                        }

                    } else if (entryRooms[j] == mapId) {

                        // For entries of the current room, the cell is recorded and an entity is
                        // linked only when isSpriteTile accepts the tile.
                        entryCells[j] = i;

                        if (isSpriteTile(tile)) {

                            entrySprites[j] = spawnEntity(tile, i);
                        }
                    } else {

                        // Entries of another room still record the cell, which is then rewritten
                        // through fillTiles.
                        entryCells[j] = i;
                        setCellFromIndex(i);
                        fillTiles(curCellX, curCellY, curCellZ, getTileHeight(entryTileIds[j]), 255);
                    }
                }
            }
        }

        // At most 8 type-3 entries are kept, and kept is drawn from limit >> 1 up to limit. For
        // example, 5 placed entries give limit 5 and a draw of randomRange(2, 5).
        limit = Math.min(8, placedCount);

        kept = randomRange(limit >> 1, limit);

        // With one placed entry, limit >> 1 is 0, so a draw of 0 is raised to 1 so that at least
        // one survives.
        if (kept == 0 && placedCount > 0) {

            kept = 1;
        }

        remaining = placedCount - kept;

        while (remaining > 0) {

            // pick counts down over type-3 entries that still have a cell. A removed entry gets
            // cell -1 and is skipped from then on.
            int pick = randomRange(0, placedCount - 1);

            for (int i = 0; i < entryCount; i++) {

                if (entryTypes[i] == 3 && entryCells[i] >= 0 && --pick < 0) {

                    // Decrementing placedCount keeps the next draw within the entries still
                    // holding a cell.
                    placedCount--;
                    remaining--;
                    setCellFromIndex(entryCells[i]);
                    fillTiles(curCellX, curCellY, curCellZ, getTileHeight(entryTileIds[i]), 255);

                    entryRooms[i] = -1;
                    entryCells[i] = -1;
                    break;
                }
            }
        }

        keptItemCount = 0;

        // Survivors move into the current room and get an entity and their tile. keptItemCount
        // ends as the number of survivors.
        for (int i = 0; i < entryCount; i++) {

            if (entryTypes[i] == 3) {

                if (entryCells[i] >= 0) {

                    entryRooms[i] = mapId;
                    entrySprites[i] = spawnEntity(entryTileIds[i], entryCells[i]);
                    setSpriteVisible(entrySprites[i], false);
                    setCellFromIndex(entryCells[i]);
                    fillTiles(curCellX, curCellY, curCellZ, 1, entryTileIds[i]);

                    keptItemCount++;
                }
            }
        }

        // Var 1 holds the current room id for scripts.
        setVar(1, mapId);

        lastFinishedIcon = -1;
    }

    /** Ativa a entrada informada executando o script do seu estado atual. */
    private static void activateEntry(int entryId) {
        // Runs event 0 of sub 0 for the entry's current state.
        jumpTo(entryId, entryStates[entryId], 0, 0);
    }

    /** Executa o script do intervalo indicado procurando um evento específico. */
    private static void jumpTo(int entry, int state, int sub, int event) {
        int tableAddress;

        // The lookup goes entry table by entry and state, then sub, then event. Any miss returns
        // without touching programCounter or the stack.
        if ((tableAddress = findEntry(entry, state)) < 0) { // Entrada não prevista.

            return;
        }
        if ((tableAddress = findSubEntry(tableAddress, sub)) < 0) {

            return;
        }
        if ((tableAddress = findEventEntry(tableAddress, event)) < 0) {

            return;
        }

        curEntry = entry;
        curEntryState = state;
        curSub = sub;
        programCounter = tableAddress;
        // Resetting the stack discards return addresses left by an earlier script.
        stackPointer = 0;

        runVm();
    }

    /** Interpreta opcodes do script até encerrar, aguardar input ou trocar de fluxo. */
    private static void runVm() {
        if (programCounter < 0) {
            return;
        }

        while (true) {
            switch (readByte(programCounter++)) {
            case -10:
                // Shows text vmArgs[1] with icon vmArgs[0]. programCounter stays valid, so
                // tickGame resumes the script by calling runVm once the text has closed.
                parseOpArgs("bW");
                openSpeech(vmArgs[0], vmArgs[1]);
                return;

            case -9:
                // Retorno de sub-rotina; com a pilha vazia o script termina.
                if (isStackEmpty()) {
                    // When the stack is empty, programCounter -1 ends the script and makes
                    // isRunning false.
                    lastFinishedIcon = -1;
                    programCounter = -1;
                    copyToSaved();
                    return;
                }
                programCounter = popValue();
                break;

            // Unconditional jump to a code offset.
            case -3:
                parseOpArgs("W");
                programCounter = codeAddress(vmArgs[0]);
                break;

            case -2:
                // Desvio condicional: pula o endereço se a condição for verdadeira.
                if (evalCondition()) {
                    programCounter += 2;
                    break;
                }
                // A false condition takes the jump to the stored code offset.
                programCounter = codeAddress(readUnsignedShort(programCounter));
                break;

            case -1:
                parseOpArgs("W");
                // The pushed return address is the byte after the call's operand, so opcode -9
                // resumes right after the call.
                pushValue(programCounter);
                programCounter = codeAddress(vmArgs[0]);
                break;

            case 0: {
                parseOpArgs("BB");
                int entry = vmArgs[0];
                // Membership in the current room is read before the state changes, so the two
                // checks below can tell leaving the room from entering it.
                int wasInRoom = (entryRooms[entry] == mapId) ? 1 : 0;
                entryStates[entry] = vmArgs[1];
                entryRooms[entry] = findEntryRoom(entry, vmArgs[1]);
                entryTypes[entry] = (byte) findEntryType(entry, vmArgs[1]);
                // On leaving the current block, a linked entity is released; otherwise the placed
                // tile is rewritten through fillTiles.
                if (wasInRoom != 0 && entryRooms[entry] != mapId) {
                    if (entrySprites[entry] >= 0) {
                        releaseEntrySprite(entry);
                    } else if (entryTileIds[entry] >= 0) {
                        setCellFromIndex(entryCells[entry]);
                        fillTiles(curCellX, curCellY, curCellZ, getTileHeight(entryTileIds[entry]), 255);
                        requestRedraw();
                    }
                    updateMarkers(false);
                    break;
                }
                // On entering the current block, the tile is placed, and an entity is spawned only
                // when isSpriteTile accepts the tile.
                if (wasInRoom == 0 && entryRooms[entry] == mapId) {
                    setCellFromIndex(entryCells[entry]);
                    setTileAt(entryTileIds[entry], curCellX, curCellY, curCellZ);
                    if (isSpriteTile(entryTileIds[entry])) {
                        entrySprites[entry] = spawnEntity(entryTileIds[entry], entryCells[entry]);
                    }
                    requestRedraw();
                    updateMarkers(false);
                }
                break;
            }

            case 1:
                parseOpArgs("B");
                setFlag(vmArgs[0], true);
                break;

            case 2:
                parseOpArgs("B");
                setFlag(vmArgs[0], false);
                break;

            case 3:
                // Opcodes 3 and 4 end the script with programCounter -1. The picked item later
                // resumes through enterMatch or enterMatchWith, which use the choice* values saved
                // while collecting.
                collectMatches();
                openFlagChoiceList();
                lastFinishedIcon = -1;
                programCounter = -1;
                return;

            case 4:
                parseOpArgs("B.B");
                collectMatchesByKeys();
                openKeyChoiceList();
                lastFinishedIcon = -1;
                programCounter = -1;
                return;

            case 5:
                parseOpArgs("Bw");
                setVar(vmArgs[0], vmArgs[1]);
                break;

            case 7:
                // Opcodes that return without clearing programCounter leave isRunning true, and
                // execution continues only when runVm is called again.
                startSwingCw();
                return;

            case 8:
                startSwingCcw();
                return;

            // Returns the player to the idle animation facing direction 3.
            case 9:
                initSlot(playerAnimSlot, pidlIndex, 3, 0, false);
                break;

            // Sets an entry's talk animation and speaker id.
            case 10:
                parseOpArgs("BWb");
                entryTalkAnims[vmArgs[0]] = vmArgs[1];
                entrySpeakerIds[vmArgs[0]] = vmArgs[2];
                break;

            case 11:
                parseOpArgs("BW");
                entryIdleAnims[vmArgs[0]] = vmArgs[1];
                break;

            case 12:
                parseOpArgs("BW");
                scriptedWalkDir = vmArgs[0];
                scriptedWalkLeft = vmArgs[1];
                return;

            case 13:
                parseOpArgs("B");
                facePlayerToEntry(vmArgs[0]);
                break;

            // Ends the game. The game data is unloaded and the end swing and text are shown.
            case 14:
                showGameEnd();
                return;

            case 15: {
                // With "W.W", argCount is 1 plus the count byte, and the random pick includes the
                // first word. For example, a count of 2 picks among three words.
                parseOpArgs("W.W");
                int choice = randomRange(0, argCount - 1);
                openSpeech(0, vmArgs[choice]);
                return;
            }

            // Combo arguments: vmArgs[0] picks the background tile, and vmArgs[1] onward are the
            // expected inputs 0..3, which registerInput compares in order.
            case 16:
                parseOpArgs("BB.B");
                startCombo();
                return;

            case 17:
                parseOpArgs("B");
                if (vmArgs[0] == 1) {
                    setFlag(1, true);
                    break;
                }
                if (vmArgs[0] == 2) {
                    setFlag(2, true);
                }
                break;

            case 18:
                parseOpArgs("B");
                startLayout(vmArgs[0]);
                return;

            // Loads room vmArgs[0] and places the player at the centre of cell (vmArgs[1],
            // vmArgs[2]). With no arrival entrance, enterRoom chooses a spawn first, and these
            // lines then override the position.
            case 19:
                parseOpArgs("BBB");
                arrivalEntrance = -1;
                arrivalFacing = -1;
                currentRoom = vmArgs[0];
                enterRoom();
                posX[playerSprite] = (short) (toPixel(vmArgs[1]) + 32);
                posY[playerSprite] = (short) (toPixel(vmArgs[2]) + 32);
                focusCameraOnSprite(playerSprite);
                faceMEntriesToPlayer();
                roomEntryPending = false;
                break;

            case 20:
                setSpriteVisible(playerSprite, false);
                break;

            case 21:
                setSpriteVisible(playerSprite, true);
                break;

            case 22:
                startPlayerTakeAnim();
                return;

            // An unknown opcode is skipped as a single byte with no operands.
            default:
                break;
            }
        }
    }

    /** Informa se o VM está executando um script. */
    private static boolean isRunning() {
        if (programCounter >= 0) {
            return true;
        }
        return false;
    }

    /** Avalia uma condição booleana do roteiro para decidir o próximo desvio de execução. */
    private static boolean evalCondition() {
        boolean left;
        boolean right;

        switch (readByte(programCounter++)) {

        // Conditions are prefix trees. -8 is OR and -7 is AND of the two conditions that follow,
        // and -6 negates the next one.
        case -8:
            // Both operands are always evaluated, with no short-circuit, because each call moves
            // programCounter past its operand. Skipping one would make the next read start in the
            // middle of an expression.
            left = evalCondition();
            right = evalCondition();

            if (!left && !right) {
                return false;
            }

            return true;

        case -7:
            left = evalCondition();
            right = evalCondition();

            if (left && right) {
                return true;
            }

            return false;

        case -6:
            left = evalCondition();

            if (!left) {
                return true;
            }

            return false;

        case -5:
            parseOpArgs("B");
            return isFlagSet(vmArgs[0]);

        case -4:
            parseOpArgs("BB");

            if (entryStates[vmArgs[0]] == vmArgs[1]) {
                return true;
            }

            return false;

        // True when the variable equals the signed word.
        case 6:
            parseOpArgs("Bw");

            if (getVar(vmArgs[0]) == vmArgs[1]) {
                return true;
            }

            return false;

        // An unknown condition byte reads no operands and yields false.
        default:
            System.out.println("vmEvalExpr fatal error");
        }

        return false;
    }

    /** Lê uma variável numérica usada pelo interpretador VM. */
    private static int getVar(int index) {
        return varValues[index];
    }

    /** Define uma variável numérica usada pelo interpretador VM. */
    private static void setVar(int index, int value) {
        varValues[index] = value;
    }

    /** Lê um bit lógico do estado do jogo. */
    private static boolean isFlagSet(int index) {
        // Flag n lives in byte n >> 3 at bit n & 7. For example, flag 13 is bit 5 of byte 1, mask
        // 32. Bit 7 also tests correctly because the byte is widened to int before masking.
        if ((flagBits[index >> 3] & 1 << (index & 7)) > 0) {
            return true;
        }

        return false;
    }

    /** Altera um bit lógico do estado do jogo. */
    private static void setFlag(int index, boolean value) {
        int flagByte = index >> 3;
        int flagMask = 1 << (index & 7);

        if (value == true) {
            flagBits[flagByte] |= flagMask;
        } else {
            flagBits[flagByte] &= ~flagMask;
        }
    }

    /** Procura o começo de uma entrada lógica do interpretador VM na tabela de entradas. */
    private static int findEntry(int entry, int state) {
        // The table at entryTableOffset holds 6-byte records {entry, state, room, type, 2-byte offset} and
        // ends with 255. findEntryRoom and findEntryType scan the same records.
        int pos = entryTableOffset;

        while (readUnsignedByte(pos) != 255) /* FF, fim. */
        {
            if (readUnsignedByte(pos) == entry && readUnsignedByte(pos + 1) == state) {
                return subTableAddress(readUnsignedShort(pos + 4));
            }

            pos += 6;
        }

        return -1;
    }

    /** Procura uma sub-entrada lógica do interpretador VM. */
    private static int findSubEntry(int tableAddress, int key) {
        // Sub-entry and event tables use 5-byte records: a key, a 2-byte value and a 2-byte offset,
        // ending with 255.
        while (readUnsignedByte(tableAddress) != 255) {

            if (readUnsignedByte(tableAddress) == key) {
                return eventTableAddress(readUnsignedShort(tableAddress + 3));
            }

            tableAddress += 5;
        }

        return -1;
    }

    /** Procura o início do script ligado ao evento informado. */
    private static int findEventEntry(int tableAddress, int key) {
        while (readUnsignedByte(tableAddress) != 255) {

            if (readUnsignedByte(tableAddress) == key) {
                return codeAddress(readUnsignedShort(tableAddress + 3));
            }

            tableAddress += 5;
        }

        return -1;
    }

    /** Procura o valor associado a um rótulo de quatro caracteres. */
    private static int findLabelOffset(String label) {
        int pos = labelOffset;
        char c0 = label.charAt(0);
        char c1 = label.charAt(1);
        char c2 = label.charAt(2);
        char c3 = label.charAt(3);

        // Label records are 6 bytes: four characters and a signed 2-byte value. The scan returns
        // -1 at a record starting with a space. The label needs at least four characters.
        while (readUnsignedByte(pos) != c0 || readUnsignedByte(pos + 1) != c1 || readUnsignedByte(pos + 2) != c2 || readUnsignedByte(pos + 3) != c3) {
            if (readUnsignedByte(pos) == 32) {
                return -1;
            }

            pos += 6;
        }

        return readShort(pos + 4);
    }

    /** Empilha um valor no topo da pilha lógica do VM. */
    private static void pushValue(int returnAddress) {
        // The stack holds 16 return addresses. After the overflow message, the store below indexes
        // past the array and throws ArrayIndexOutOfBoundsException.
        if (stackPointer == returnStack.length) {
            System.out.println("* vm stack overflow");
        }

        returnStack[stackPointer++] = returnAddress;
    }

    /** Remove e retorna o valor do topo da pilha lógica do VM. */
    private static int popValue() {
        // After the underflow message, the read below uses index -1 and throws
        // ArrayIndexOutOfBoundsException.
        if (stackPointer == 0) {
            System.out.println("* vm stack underflow");
        }

        return returnStack[--stackPointer];
    }

    /** Informa se a pilha lógica do VM está vazia. */
    private static boolean isStackEmpty() {
        if (stackPointer == 0) {
            return true;
        }

        return false;
    }

    /**
     * Decodifica a lista de argumentos do opcode atual a partir do bytecode.
     * Um '.' indica que um byte de contagem repete o último tipo de argumento.
     */
    private static void parseOpArgs(String argFormat) {
        int repeat = 0;
        int index;

        for (index = 0; index < argFormat.length(); index++) {
            char kind;

            if ((kind = argFormat.charAt(index)) == '.') {
                repeat = readUnsignedByte(programCounter++);
                break;
            }

            readOpArg(kind, index);
        }

        // Only the last character of the spec is repeated, so anything between '.' and the end is
        // ignored. For example, "B.B" with a count of 3 fills indices 0 to 3 and sets argCount to
        // 4.
        if (repeat > 0) {
            char kind = argFormat.charAt(argFormat.length() - 1);

            while (repeat-- > 0) {
                readOpArg(kind, index++);
            }
        }

        // vmArgs has 16 slots, so an opcode can carry at most 16 arguments.
        argCount = index;
    }

    /** Lê um argumento fixo do script VM. */
    private static void readOpArg(char kind, int index) {
        // Uppercase kinds use the unsigned readers and lowercase kinds the signed ones. W and w
        // consume two bytes, B and b one.
        switch (kind) {
        case 'B':
            vmArgs[index] = readUnsignedByte(programCounter++);
            break;

        case 'W':
            vmArgs[index] = readUnsignedShort(programCounter);
            programCounter += 2;
            break;

        case 'b':
            vmArgs[index] = readByte(programCounter++);
            break;

        case 'w':
            vmArgs[index] = readShort(programCounter);
            programCounter += 2;
            break;

        default:
            System.out.println(new StringBuffer().append("error fatal vmArg(").append(kind).append(")").toString());
            break;
        }
    }

    /** Coleta as opções da entrada atual cujas flags estão ativas. */
    private static void collectMatches() {
        choiceEntry = curEntry;
        choiceEntryState = curEntryState;
        listSize = 0;
        int offset;

        if ((offset = findEntry(curEntry, curEntryState)) < 0) { // Entrada não prevista.

            return;
        }

        while (readUnsignedByte(offset) != 255) {
            // Key 0 is never listed. A record also needs its flag set and a non-negative signed
            // value at +1. At most 16 records may qualify, since matchKeys and listItems hold 16.
            if (readUnsignedByte(offset) != 0 && isFlagSet(readUnsignedByte(offset)) && readShort((offset + 1)) >= 0) {
                matchKeys[listSize] = readUnsignedByte(offset);
                listItems[listSize] = readUnsignedShort((offset + 1));
                listSize++;
            }

            offset += 5;
        }
    }

    /** Coleta as opções da sub-entrada atual indicadas pelos argumentos do opcode. */
    private static void collectMatchesByKeys() {
        choiceEntry = curEntry;
        choiceEntryState = curEntryState;
        choiceSub = curSub;
        listSize = 0;
        int offset;

        if ((offset = findEntry(curEntry, curEntryState)) < 0) { // Entrada não prevista.
            return;
        }

        if ((offset = findSubEntry(offset, curSub)) < 0) {
            return;
        }

        // Items follow the argument order. Only the first record with a key counts, and a missing
        // key or a value of -1 is skipped.
        for (int i = 0; i < argCount; i++) {
            int choiceKey = vmArgs[i];
            int pos = offset;

            while (readUnsignedByte(pos) != 255 && readUnsignedByte(pos) != choiceKey) {
                pos += 5;
            }

            if (readUnsignedByte(pos) == 255) {
                continue;
            }

            if (readShort(pos + 1) == -1) {
                continue;
            }

            matchKeys[listSize] = readUnsignedByte(pos);
            listItems[listSize] = readUnsignedShort(pos + 1);
            listSize++;
        }
    }

    /** Seleciona uma opção previamente coletada em uma lista VM. */
    private static void enterMatch(int index) {
        // The chosen key becomes the sub and the event is 0, matching collectMatches.
        // enterMatchWith keeps the stored sub and uses the key as the event, matching
        // collectMatchesByKeys.
        jumpTo(choiceEntry, choiceEntryState, matchKeys[index], 0);
    }

    /** Seleciona uma opção previamente coletada usando a sub-entrada guardada. */
    private static void enterMatchWith(int index) {
        jumpTo(choiceEntry, choiceEntryState, choiceSub, matchKeys[index]);
    }

    /** Retorna o bloco associado ao estado da entrada, ou -1. */
    private static int findEntryRoom(int entry, int state) {
        int pos = entryTableOffset;

        while (readUnsignedByte(pos) != 255) { // FF, fim.
            if (readUnsignedByte(pos) == entry && readUnsignedByte(pos + 1) == state) {

                // A state of 255 maps to no room even when it is listed.
                if (readUnsignedByte(pos + 1) == 255) {
                    return -1;
                }

                return readUnsignedByte(pos + 2);
            }

            pos += 6;
        }

        return -1;
    }

    /** Retorna o tipo associado ao estado da entrada, ou 0. */
    private static int findEntryType(int entry, int state) {
        int pos = entryTableOffset;

        while (readUnsignedByte(pos) != 255) { // FF, fim.
            if (readUnsignedByte(pos) == entry && readUnsignedByte(pos + 1) == state) {
                return readUnsignedByte(pos + 3);
            }

            pos += 6;
        }

        return 0;
    }

    /** Remove vínculos de entidade associados à entrada lógica do VM. */
    private static void releaseEntrySprite(int entry) {
        // Both links are reset to -1, so a repeated call releases nothing twice.
        if (entryAnimSlots[entry] >= 0) {
            freeSlot(entryAnimSlots[entry]);
            entryAnimSlots[entry] = -1;
        }

        if (entrySprites[entry] >= 0) {
            clearSprite(entrySprites[entry]);
            entrySprites[entry] = -1;
        }
    }

   private static int findEntryAtCell(int cellX0, int cellY0, int cellZ0) {
      int tile = getTile(cellX0, cellY0, cellZ0);

      // Unlinked entries are matched by tile value first; linked entries are only checked by
      // position when no tile match exists. Returns -1 when neither matches.
      for(int index = 0; index < entryCount; ++index) {
         if(entrySprites[index] < 0 && entryTileIds[index] == tile) {
            return index;
         }
      }

      // setCellFromSprite writes curCellX, curCellY and curCellZ. They are saved here and restored
      // after every probe, so callers see them unchanged whether or not a match is found.
      int savedX = curCellX;
      int savedY = curCellY;
      int savedZ = curCellZ;

      for(int index = 0; index < entryCount; ++index) {
         if(entrySprites[index] >= 0) {
            setCellFromSprite(entrySprites[index]);
            if(curCellX == cellX0 && curCellY == cellY0 && curCellZ == cellZ0) {
               curCellX = savedX;
               curCellY = savedY;
               curCellZ = savedZ;
               return index;
            }

            curCellX = savedX;
            curCellY = savedY;
            curCellZ = savedZ;
         }
      }

      return -1;
   }

   private static void runScriptAt(int offset) {
      // The three -1 values and the empty stack are set before runVm, which starts reading at
      // codeBase plus offset.
      curEntry = -1;
      curEntryState = -1;
      curSub = -1;
      programCounter = codeAddress(offset);
      stackPointer = 0;
      runVm();
   }

   // Entries are 6 bytes (two 3-byte triples); the table ends with 255.
   private static int findDoorLink(int room, int door, int facingA, int facingB) {
      for(int pos = doorTableOffset; readUnsignedByte(pos) != 255; pos += 6) {
         // Either triple can be the key. When one matches room, door and facingA or facingB, the
         // other triple is returned packed high byte first, so bytes 1, 2, 3 give 66051. A table
         // byte of 255 at an entry start ends the search.
         if(readUnsignedByte(pos + 1) == room && readUnsignedByte(pos + 2) == door && (readUnsignedByte(pos) == facingA || readUnsignedByte(pos) == facingB)) {
            return (readUnsignedByte(pos + 3) << 16) + (readUnsignedByte(pos + 4) << 8) + readUnsignedByte(pos + 5);
         }

         if(readUnsignedByte(pos + 4) == room && readUnsignedByte(pos + 5) == door && (readUnsignedByte(pos + 3) == facingA || readUnsignedByte(pos + 3) == facingB)) {
            return (readUnsignedByte(pos) << 16) + (readUnsignedByte(pos + 1) << 8) + readUnsignedByte(pos + 2);
         }
      }

      return -1;
   }

   private static void copyToSaved() {
      // Each cast narrows the value, so 200 stored as a byte reads back as -56. Every target array
      // must be at least as long as its source.
      for(int index = 0; index < entryStates.length; ++index) {
         savedEntryStates[index] = (byte)entryStates[index];
      }

      for(int index = 0; index < entryTalkAnims.length; ++index) {
         savedTalkAnims[index] = (short)entryTalkAnims[index];
      }

      for(int index = 0; index < entryIdleAnims.length; ++index) {
         savedIdleAnims[index] = (short)entryIdleAnims[index];
      }

      for(int index = 0; index < entrySpeakerIds.length; ++index) {
         savedSpeakerIds[index] = (byte)entrySpeakerIds[index];
      }

      for(int index = 0; index < flagBits.length; ++index) {
         savedFlags[index] = flagBits[index];
      }

   }

   /**
    * Offsets stored in the tables are relative to the bases read from the header.
    */
   private static int subTableAddress(int offset) {
      return subTableBase + offset;
   }

   private static int eventTableAddress(int offset) {
      return eventTableBase + offset;
   }

   private static int codeAddress(int offset) {
      return codeBase + offset;
   }

   /**
    * Signed read from vmCode; readUnsignedByte gives 0..255.
    */
   private static int readByte(int pos) {
      return vmCode[pos];
   }

   private static int readUnsignedByte(int pos) {
      return vmCode[pos] & 255;
   }

   private static int readShort(int pos) {
      return combineShort(vmCode[pos], vmCode[pos + 1]);
   }

   private static int readUnsignedShort(int pos) {
      return (vmCode[pos] & 255) << 8 | vmCode[pos + 1] & 255;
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

   public static final void resetAppState() {
      appState = 0;
   }

   /**
    * Only a looping track is kept for resume; one-shot sounds are dropped.
    */
   private static void suspendOrResumeMusic(boolean resume) {
      if(isSoundEnabled()) {
         if(resume) {
            if(resumeTrack >= 0) {
               playTrack(resumeTrack, true);
               return;
            }
         } else {
            if(currentTrack() >= 0 && isLooping()) {
               resumeTrack = currentTrack();
            } else {
               resumeTrack = -1;
            }

            stopMusic();
         }

      }
   }

   private static void cycleSoundSetting() {
      // The volume cycle is used only when hasVolumeControl(3) held at start-up; otherwise sound is
      // simply toggled.
      if(hasVolumeLevels) {
         cycleVolume();
      } else {
         toggleSound();
      }

   }

   private static void toggleSound() {
      if(isSoundEnabled()) {
         setSoundEnabled(false);
         stopMusic();
      } else {
         setSoundEnabled(true);
         // Turning sound on restarts playTrack with track 0 in states 5 and 6, or track 1 in state 2
         // while comboActive is false.
         if(appState == 5 || appState == 6) {
            playTrack(0, true);
         } else if(appState == 2 && !comboActive) {
            playTrack(1, true);
         }

      }
   }

   // Cycles the volume 33 -> 66 -> 100 -> off.
   private static void cycleVolume() {
      if(isSoundEnabled()) {
         // Volume lives in saveData[3], with 0 meaning off. A stored value other than 33, 66 or
         // 100 leaves everything unchanged while sound is on.
         if(saveData[3] == 33) {
            saveData[3] = 66;
            setVolume(saveData[3]);
         } else if(saveData[3] == 66) {
            saveData[3] = 100;
            setVolume(saveData[3]);
         } else if(saveData[3] == 100) {
            setSoundEnabled(false);
            saveData[3] = 0;
            stopMusic();
         }
      } else {
         setSoundEnabled(true);
         saveData[3] = 33;
         setVolume(saveData[3]);
         if(appState == 5 || appState == 6) {
            playTrack(0, true);
         } else if(appState == 2 && !comboActive) {
            playTrack(1, true);
         }

      }
   }

   public static void suspendOrResumeApp(int mode) {
      if(mode == 0) {
         if(appState == 2) {
            openPauseMenu();
         }

         suspendOrResumeMusic(false);
         // Pausing keeps the running state in suspendedState and parks in state 1, where updateState
         // does nothing. suspendedState equal to 1 marks that no state is kept, so a repeated resume is
         // ignored.
         suspendedState = appState;
         appState = 1;
      } else {
         if(suspendedState == 1) {
            return;
         }

         appState = suspendedState;
         suspendedState = 1;
         suspendOrResumeMusic(true);
         if(appState == 2) {
            refreshAfterResume();
         }
      }

   }

   /**
    * Runs on the game thread once per frame. State 1 is parked and does nothing.
    */
   public static final void updateState() {
      if(appState != 1) {
         switch(appState) {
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
            updateTitleScreen();
            break;
         case 5:
            updateDialog();
            break;
         case 6:
            updateTextPage();
            break;
         case 7:
            updateSlideOut();
            break;
         case 8:
            launchLoader();
            break;
         case 9:
            updateLoading();
         }

      }
   }

   public static final void paintState(Graphics graphics) {
      // canvasGraphics is non-null only while this method runs. The draw helpers below may only be
      // called from here.
      canvasGraphics = graphics;
      switch(appState) {
      case 2:
         paintScreen();
         break;
      case 3:
         drawIntro();
         break;
      case 4:
         paintTitleScreen();
         break;
      case 5:
         drawDialog();
         break;
      case 6:
         drawTextPage();
         break;
      case 7:
         drawTitleBackground();
         break;
      case 8:
         drawLoading();
         break;
      case 9:
         drawLoading();
      }

      canvasGraphics = null;
   }

   private static void initGame() {
      screenWidth = canvasWidth;
      screenHeight = canvasHeight;
      halfScreenWidth = screenWidth >> 1;
      halfScreenHeight = screenHeight >> 1;
      // A first byte of -1 marks settings never written; defaults are volume 66 and -1 in slot 1
      // for no stored language.
      if(saveData[0] == -1) {
         saveData[0] = 1;
         saveData[1] = -1;
         saveData[2] = 1;
         saveData[3] = 66;
         saveData[4] = 0;
      }

      if(saveData[1] != -1) {
         setLanguage(saveData[1]);
      }

      extras = new SmsShareController(app);
      initSprites();
      // One animation slot per sprite slot.
      allocateSlots(64);
      setViewSize(screenWidth, screenHeight);
      setGridMargin(7);
      setTopHeadroom(3 * layerHeight);
      // The probe opens and closes a player for track 3 before any music plays.
      hasVolumeLevels = hasVolumeControl(3);
      startIntro();
   }

   private static void startIntro() {
      introIndex = 0;
      backgroundImage = loadResourceImage(introFrames[0]);
      introCountdown = 32;
      appState = 3;
   }

   private static void updateIntro() {
      // Each intro image stays for 32 updates, or until any key is pressed.
      if(!anyJustPressed() && --introCountdown > 0) {
         return;
      }

      ++introIndex;
      if(introIndex == introFrames.length) {
         backgroundImage = null;
         startTitleScreen();
      } else {
         // The old image is dropped before the next load, so both need not be referenced at once.
         backgroundImage = null;
         backgroundImage = loadResourceImage(introFrames[introIndex]);
         introCountdown = 32;
      }

   }

   private static void drawIntro() {
      canvasGraphics.setColor(introColors[introIndex]);
      canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
      canvasGraphics.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Loads the font sheets 2 and 3, the title images and the layout values used by the menus.
    */
   private static void startTitleScreen() {
      uiImage = loadResourceImage(27);
      menuRowHeight = 28;
      loadSprite(2);
      // Palette variant 1 of sheet 2 is the font drawn on the selected list row.
      loadFrameImage(1, 2);
      setFontSprite(2, 0);
      textOffsetY = 8;
      loadSprite(3);
      backgroundImage = loadResourceImage(21);
      headerImage = loadResourceImage(22);
      int gap;
      // Free height is split into three equal gaps, clamped to 0 when the images overflow. A
      // 320-high screen with images of 60 and 200 puts the header at 20 and the background at 100.
      if((gap = (screenHeight - (headerImage.getHeight() + backgroundImage.getHeight())) / 3) < 0) {
         gap = 0;
      }

      headerY = gap;
      titleDelay = 16;
      backgroundY = gap * 2 + headerImage.getHeight();
      backgroundX = screenWidth >> 1;
      titleStep = 0;
      appState = 4;
   }

   private static void updateTitleScreen() {
      switch(titleStep) {
      case 0:
         if(!anyJustPressed() && --titleDelay > 0) {
            return;
         }

         ++titleStep;
         break;
      case 1:
         // The language list appears only with more than one language and no stored language;
         // otherwise the sound prompt is opened.
         if(!hasSingleLanguage() && saveData[1] == -1) {
            buildLanguageMenu();
         } else {
            loadTextData("b");
            openSoundPrompt();
         }
         break;
      case 2:
         int choice;
         if((choice = updateTextBox()) == 0) {
            setSoundEnabled(true);
            // Choosing sound on restores volume 66 if it was stored as off. Any choice other than
            // 0 or 1 keeps waiting.
            if(saveData[3] == 0) {
               saveData[3] = 66;
            }

            if(hasVolumeLevels) {
               setVolume(saveData[3]);
            }

            playTrack(0, true);
            ++titleStep;
         } else if(choice == 1) {
            setSoundEnabled(false);
            saveData[3] = 0;
            ++titleStep;
         }
         break;
      case 3:
         if(backgroundX <= 0) {
            enterMainMenu();
         } else if(anyJustPressed()) {
            backgroundX = 0;
         } else if(backgroundX >> 2 == 0) {
            --backgroundX;
         } else {
            backgroundX -= backgroundX >> 2;
         }
         break;
      case 4:
         updateSelection();
      }

   }

   /**
    * True for a null array as well as for zero or one item.
    */
   private static boolean hasSingleLanguage() {
      if(languageCodes != null && languageCodes.length > 1) {
         return false;
      } else {
         return true;
      }
   }

   private static void openSoundPrompt() {
      setTextRange(25, 26);
      setButtonLabels(20, 21);
      int height = headerImage.getHeight();
      openTextBox(1, height + 20, screenHeight - height - 40, 1);
      titleStep = 2;
   }

   private static void buildLanguageMenu() {
      resetEntries();
      resetMenuItems();
      // Item names are encoded once and cached; later calls reuse the cache. Each item's command
      // is 32 plus its index.
      if(!languageNamesEncoded) {
         encodedLanguageNames = new Object[languageNames.length];

         for(int index = 0; index < languageNames.length; ++index) {
            encodedLanguageNames[index] = encodeText(languageNames[index]);
         }

         languageNamesEncoded = true;
      }

      for(int index = 0; index < encodedLanguageNames.length; ++index) {
         addMenuItem(addEntry((byte[])encodedLanguageNames[index]), 32 + index);
      }

      if(appState == 4) {
         layoutEntries(screenWidth >> 1, headerImage.getHeight(), screenHeight - headerImage.getHeight(), 0);
         titleStep = 4;
      } else {
         layoutCurrentMenu(0);
      }

   }

   private static void paintTitleScreen() {
      if(titleStep == 2) {
         drawTextBox();
      } else {
         drawTitleBackground();
      }

      if(titleStep == 4) {
         drawMenu();
      }

   }

   private static void startSlideOut() {
      slideOutSpeed = 0;

      for(int index = 0; index < entryTotal; ++index) {
         // Sends every entry to 1.5 screen widths, fully off the right edge.
         entryTargetX[index] = screenWidth + (screenWidth >> 1);
      }

      appState = 7;
   }

   private static void updateSlideOut() {
      stepAllEntries();
      boolean allArrived = true;

      for(int index = 0; index < entryTotal; ++index) {
         allArrived &= entryPosX[index] == entryTargetX[index];
      }

      // The centred background moves left faster by one pixel each update. State 0 is queued only
      // after it has left the screen and every entry has arrived.
      if(backgroundX + (backgroundImage.getWidth() >> 1) >= 0) {
         ++slideOutSpeed;
         backgroundX -= slideOutSpeed;
      } else if(allArrived) {
         startLoading(0);
      }

   }

   private static void drawTitleBackground() {
      canvasGraphics.setColor(65793);
      canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
      canvasGraphics.drawImage(backgroundImage, backgroundX, backgroundY, Graphics.TOP | Graphics.HCENTER);
      canvasGraphics.drawImage(headerImage, screenWidth >> 1, headerY, Graphics.TOP | Graphics.HCENTER);
   }

   private static void resetEntries() {
      entryTotal = 0;
   }

   private static int addTextLineEntry(int textLineId) {
      return addEntry(copyTextLine(textLineId));
   }

   /**
    * y -38 places the 19-pixel bar, which is centred on y, wholly above the screen. drawEntry
    * tests only x.
    */
   private static void hideEntry(int entry) {
      entryPosY[entry] = -38;
   }

   private static int addEntry(byte[] text) {
      // There is no capacity check, so entryTotal must stay below the length of the entry arrays.
      entryTexts[entryTotal] = text;
      entryPosX[entryTotal] = 0;
      entryPosY[entryTotal] = 0;
      setFontSprite(2, 0);
      // Widths are measured in both sprite contexts, since selected and plain text use different
      // ones. The bar takes the wider so its size stays put when the selection changes.
      entryWidthSelected[entryTotal] = encodedTextWidth(text);
      setFontSprite(3, 0);
      entryWidthPlain[entryTotal] = encodedTextWidth(text);
      entryCurrentW[entryTotal] = maxEntryWidth(entryTotal);
      entryTargetW[entryTotal] = entryCurrentW[entryTotal];
      entryTargetX[entryTotal] = 0;
      entryHighlighted[entryTotal] = 0;
      ++entryTotal;
      return entryTotal - 1;
   }

   private static int maxEntryWidth(int entry) {
      return Math.max(entryWidthSelected[entry], entryWidthPlain[entry]);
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

      drawBar(entryPosX[entry], entryPosY[entry], entryCurrentW[entry], entryHighlighted[entry] != 0);
      int textWidth;
      if(entryHighlighted[entry] != 0) {
         setFontSprite(2, 0);
         textWidth = entryWidthSelected[entry];
      } else {
         setFontSprite(3, 0);
         textWidth = entryWidthPlain[entry];
      }

      drawEncodedText((byte[])entryTexts[entry], entryPosX[entry] - (textWidth >> 1), entryPosY[entry] - textOffsetY);
   }

   // Draws a bar from the left cap, 16-pixel middle tiles and the right cap.
   private static void drawBar(int centreX, int y, int width, boolean highlighted) {
      // uiImage holds a plain bar in rows 0 to 18 and a highlighted one in rows 19 to 37. The
      // caps are 3 pixels wide, taken from source x 0 and 19, and the middle from x 3.
      int frameOffset = highlighted?-19:0;
      int x = centreX - (width >> 1) - 3;
      y -= 9;
      canvasGraphics.setClip(x, y, 3, 19);
      canvasGraphics.drawImage(uiImage, x, y + frameOffset, Graphics.TOP | Graphics.LEFT);
      x += 3;

      // The middle is tiled in 16-pixel pieces, the last clipped to the remainder, so width 40
      // draws 16, 16 and 8.
      for(int offset = 0; offset < width; offset += 16) {
         canvasGraphics.setClip(x + offset, y, Math.min(16, width - offset), 19);
         canvasGraphics.drawImage(uiImage, x + offset - 3, y + frameOffset, Graphics.TOP | Graphics.LEFT);
      }

      int rightX = x + width;
      canvasGraphics.setClip(rightX, y, 3, 19);
      canvasGraphics.drawImage(uiImage, rightX - 19, y + frameOffset, Graphics.TOP | Graphics.LEFT);
      // The full-screen clip is restored so later drawing is not cut to the last tile.
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawUpArrow(int x, int y) {
      x -= 5;
      y -= 3;
      canvasGraphics.setClip(x, y, 11, 7);
      // Both arrows are 11 by 7 pixels at source row 38, at x 0 and 11.
      canvasGraphics.drawImage(uiImage, x, y - 38, Graphics.TOP | Graphics.LEFT);
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void drawDownArrow(int x, int y) {
      x -= 5;
      y -= 3;
      canvasGraphics.setClip(x, y, 11, 7);
      canvasGraphics.drawImage(uiImage, x - 11, y - 38, Graphics.TOP | Graphics.LEFT);
      canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
   }

   private static void resetMenuItems() {
      menuItemCount = 0;
   }

   private static void addMenuItem(int entry, int command) {
      menuItemLabels[menuItemCount] = entry;
      menuItemActions[menuItemCount] = command;
      ++menuItemCount;
   }

   private static int getMenuItemCount() {
      return menuItemCount;
   }

   private static void layoutEntries(int targetX, int top, int height, int selected) {
      menuCenterX = targetX;
      // Keeps room for at least three rows, even when the given height is smaller.
      int areaHeight = Math.max(height, menuRowHeight * 3);
      // The shift binds after the subtraction, so half of the unused height goes above the rows.
      // With height 200, menuRowHeight 28 and 5 entries, 140 is used and the first row starts 30 below
      // top.
      menuRowsTop = top + (areaHeight - Math.min(getMenuItemCount(), areaHeight / menuRowHeight) * menuRowHeight >> 1);
      // This is the height left below the first row; computeWindow uses it to decide how many rows
      // fit.
      menuRowsHeight = areaHeight - (menuRowsTop - top);
      selectedMenuItem = selected;
      upArrowY = -1;
      downArrowY = -1;
      rowsSettled = false;
      menuBarWidth = 0;

      // All rows share the widest entry plus 16 pixels; the selected row gets another 16.
      for(int index = 0; index < menuItemCount; ++index) {
         menuBarWidth = Math.max(maxEntryWidth(menuItemLabels[index]), menuBarWidth);
      }

      menuBarWidth += 16;

      for(int index = 0; index < menuItemCount; ++index) {
         int entry;
         // Every entry is first moved above the screen, so rows outside the window stay hidden.
         hideEntry(entry = menuItemLabels[index]);
         entryCurrentW[entry] = menuBarWidth;
         entryTargetW[entry] = menuBarWidth;
      }

      computeWindow();
      int rowY = menuRowsTop + (menuRowHeight >> 1);
      if(firstVisible > 0) {
         rowY += menuRowHeight;
      }

      for(int row = firstVisible; row <= lastVisible; ++row) {
         int entry = menuItemLabels[row];
         // Rows start further right the lower they are, so they arrive one after another.
         entryPosX[entry] = screenWidth + row * halfScreenWidth;
         entryPosY[entry] = rowY;
         entryTargetX[entry] = menuCenterX;
         rowY += menuRowHeight;
         if(row == selectedMenuItem) {
            entryTargetW[entry] = menuBarWidth + 16;
            entryHighlighted[entry] = 1;
         } else {
            entryTargetW[entry] = menuBarWidth;
            entryHighlighted[entry] = 0;
         }
      }

   }

   /**
    * Places the visible rows at once, without the opening slide, and sets or clears both scroll
    * arrows.
    */
   private static void relayout() {
      rowsSettled = true;

      for(int index = 0; index < menuItemCount; ++index) {
         int entry;
         hideEntry(entry = menuItemLabels[index]);
         entryTargetW[entry] = menuBarWidth;
      }

      computeWindow();
      int rowY = menuRowsTop + (menuRowHeight >> 1);
      if(firstVisible > 0) {
         // When rows are hidden above, upArrowY marks the up arrow and the rows move down 32 pixels.
         // downArrowY is -1 when no rows are hidden below.
         upArrowY = rowY;
         rowY += 32;
      } else {
         upArrowY = -1;
      }

      for(int row = firstVisible; row <= lastVisible; ++row) {
         int entry = menuItemLabels[row];
         // Rows are placed at their target at once instead of sliding in.
         entryPosX[entry] = entryTargetX[entry] = menuCenterX;
         entryPosY[entry] = rowY;
         rowY += menuRowHeight;
         if(row == selectedMenuItem) {
            entryHighlighted[entry] = 1;
            entryTargetW[entry] = menuBarWidth + 16;
         } else {
            entryHighlighted[entry] = 0;
            entryTargetW[entry] = menuBarWidth;
         }
      }

      if(lastVisible < getMenuItemCount() - 1) {
         downArrowY = rowY;
      } else {
         downArrowY = -1;
      }

   }

   // Picks the visible rows around the selection, leaving room for scroll arrows.
   private static void computeWindow() {
      int count;
      int visible = Math.min(count = getMenuItemCount(), menuRowsHeight / menuRowHeight);
      firstVisible = 0;
      if(visible < count) {
         firstVisible = selectedMenuItem - (visible >> 1);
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

      for(int index = 0; index < menuItemCount; ++index) {
         int entry;
         stepEntry(entry = menuItemLabels[index]);
         allArrived = allArrived && entryPosX[entry] == entryTargetX[entry];
      }

      // The rowsSettled flag makes the first relayout happen only once the opening slide ends.
      if(allArrived && !rowsSettled) {
         rowsSettled = true;
         relayout();
      }

      if(isJustPressed(1)) {
         if(selectedMenuItem == 0) {
            // The selection wraps past either end of the list.
            selectedMenuItem = getMenuItemCount() - 1;
         } else {
            --selectedMenuItem;
         }

         relayout();
      } else if(isJustPressed(2)) {
         if(selectedMenuItem == getMenuItemCount() - 1) {
            selectedMenuItem = 0;
         } else {
            ++selectedMenuItem;
         }

         relayout();
      } else if(isJustPressed(393232)) {
         // Confirming during the slide snaps rows into place before the command runs.
         if(!allArrived) {
            relayout();
         }

         handleMenuAction(selectedMenuItem);
      }

   }

    private static void drawMenu() {
        if (upArrowY >= 0) {
            drawUpArrow(menuCenterX, upArrowY);
        }
        drawAllEntries();
        if (downArrowY >= 0) {
            drawDownArrow(menuCenterX, downArrowY);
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
        setFontSprite(2, 0);
        textLineCount = countWrappedLines(screenWidth - 16, textStart, textEnd, 0);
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
        if (isPressed(1) && textScroll > 0) {
            textScroll--;
            // Reaching the first line swaps the up arrow back to the top border.
            if (textScroll == 0) {
                textBoxDirty |= 1;
            } else if (textScroll + visibleLineCount < textLineCount) {
                textBoxDirty |= 4;
            }
            textBoxDirty |= 2;
        } else if (isPressed(2) && textScroll + visibleLineCount < textLineCount) {
            textScroll++;
            // Leaving the first line replaces the top border with the up arrow.
            if (textScroll == 1) {
                textBoxDirty |= 1;
            } else if (textScroll + visibleLineCount >= textLineCount) {
                textBoxDirty |= 4;
            }
            textBoxDirty |= 2;
        } else if (textBoxType == 1 && selectedButton == 1 && isJustPressed(4)) {
            selectButton(0);
        } else if (textBoxType == 1 && selectedButton == 0 && isJustPressed(8)) {
            selectButton(1);
        } else {
            // Either of these two keys picks a button directly and returns at once, so the
            // highlighted button does not matter.
            if (textBoxType == 1 && isJustPressed(131072)) {
                selectedButton = 0;
                return selectedButton;
            }
            if (textBoxType == 1 && isJustPressed(262144)) {
                selectedButton = 1;
                return selectedButton;
            }
            // 393232 equals 131072 | 262144 | 16. For boxes without buttons, the two keys tested
            // above also close the box here.
            if (isJustPressed(393232)) {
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
            canvasGraphics.setColor(2442057);
            canvasGraphics.fillRect(0, textBoxY, screenWidth, textBoxHeight);
            setFontSprite(2, 0);
            drawWrappedText(8, textBoxY, screenWidth - 16, textBoxHeight, textStart, textEnd, textScroll, textBoxFormat);
        }
        if ((textBoxDirty & 8) > 0) {
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            // This is the vertical center of the button row: 20 px below the bottom border, plus 9
            // px and a 2 px gap. drawButton moves up 8 px from it to place the text.
            int buttonY = textBoxY + textBoxHeight + 20 + 9 + 2;
            setFontSprite(2, 0);
            // Both buttons use the wider label's width, so the two frames are the same size.
            int max = Math.max(lineWidthAt(leftButtonLabel), lineWidthAt(rightButtonLabel));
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
            drawBar(centerX, y, width + 38, true);
            setFontSprite(2, 0);
        } else {
            drawBar(centerX, y, width + 38, false);
            setFontSprite(3, 0);
        }
        y -= 8;
        drawTextLine(centerX - (width >> 1), y, label);
    }

    private static void drawTopBorder(int y) {
        for (int x = 0; x < screenWidth; x += 3) {
            canvasGraphics.setClip(x, y, 3, 20);
            // Each 3 px wide strip shows columns 22..24 of uiImage, tiled across the screen.
            // The clip is restored afterwards because later drawing assumes the full screen.
            canvasGraphics.drawImage(uiImage, x - 22, y, Graphics.TOP | Graphics.LEFT);
        }
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawBottomBorder(int y) {
        for (int x = 0; x < screenWidth; x += 3) {
            canvasGraphics.setClip(x, y, 3, 20);
            // The bottom border tiles columns 25..27 of the same image.
            canvasGraphics.drawImage(uiImage, x - 25, y, Graphics.TOP | Graphics.LEFT);
        }
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * loadingPaintCount 0 makes the next draw paint the borders and the title once.
     */
    private static void startLoadingAnimation(int top) {
        loadingFrame = 0;
        loadingTop = top;
        loadingPaintCount = 0;
    }

    /**
     * Frames run 0..24, matching the 24-pixel period of the wave.
     */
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
            setFontSprite(2, 0);
            drawTextLine(screenWidth - lineWidthAt(16) >> 1, top - 10 - textOffsetY, 16);
            drawBottomBorder(top + 32);
            loadingPaintCount++;
        }
        int quarter = screenWidth >> 2;
        canvasGraphics.setColor(2442057);
        canvasGraphics.fillRect(0, top, screenWidth, 32);
        canvasGraphics.setClip(quarter, top, halfScreenWidth, 32);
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
                // edgeDistance is quarter at the screen center and 0 at the clip edges. With screenWidth
                // 240 (quarter 60, halfScreenWidth 120), x = 120 gives edgeDistance 60 and color
                // (255,255,255), and x = 60 gives edgeDistance 0 and color (37,67,73). That edge color is
                // 2442057 (0x254349), the fill color, so the wave fades into the background.
                int edgeDistance = Math.abs(quarter - Math.abs(x - halfScreenWidth));
                int red = 37 + edgeDistance * 218 / quarter;
                int green = 67 + edgeDistance * 188 / quarter;
                int blue = 73 + edgeDistance * 182 / quarter;
                // Segments that run past the clip make edgeDistance negative, which can push a channel out
                // of range, so every channel is clamped to 0..255.
                int clampedRed = Math.max(0, Math.min(red, 255));
                int clampedGreen = Math.max(0, Math.min(green, 255));
                int clampedBlue = Math.max(0, Math.min(blue, 255));
                canvasGraphics.setColor(clampedRed, clampedGreen, clampedBlue);
                canvasGraphics.drawLine(x, y, x + length, y + slope * length);
                x += length;
                y += slope * length;
            }
        } while ((x = startX - 24) + 24 > quarter);
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void enterMainMenu() {
        showMainMenu();
    }

    private static void showMainMenu() {
        buildMainMenu(0);
        appState = 5;
    }

    private static void updateDialog() {
        switch (dialogState) {
            case 0:
                updateSelection();
                return;
            case 1:
                {
                    int choice;
                    if ((choice = updateTextBox()) == 0) {
                        stopMusic();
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
                        startSlideOut();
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
                        stopMusic();
                        extras.openLink();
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
                        extras.shareIfEnabled();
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
            // State 8 keeps calling advanceSwing while isSwinging holds, then shows the result
            // box in state 9.
            case 8:
                if (isSwinging()) {
                    advanceSwing();
                    return;
                }
                dialogState = 9;
                return;
            case 9:
                {
                    // Any button on the final box returns to the main menu.
                    if (updateTextBox() >= 0) {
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
                drawTitleBackground();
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
                drawTitleBackground();
            case 5:
                drawTextBox();
                break;
            case 6:
                drawTextBox();
                return;
            case 8:
                // The header is redrawn every frame while the swing runs,
                // so the full box is flagged dirty to be repainted on top of it.
                canvasGraphics.drawImage(headerImage, screenWidth >> 1, headerY, Graphics.TOP | Graphics.HCENTER);
                textBoxDirty = 7;
                drawTextBox();
                fillSwingArc();
                return;
            default:
                break;
        }
    }

    /**
     * The box is set up now but first drawn one frame later, through state 7, over a freshly
     * painted background.
     */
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
        resetEntries();
        resetMenuItems();
        addMenuItem(addTextLineEntry(0), 0);
        addMenuItem(addTextLineEntry(3), 3);
        addMenuItem(addTextLineEntry(6), 6);
        // The non-short-circuit | calls both checks. The extras entry appears if either option
        // exists.
        if (extras.isLinkEnabled() | extras.isShareEnabled()) {
            addMenuItem(addTextLineEntry(19), 14);
        }
        addMenuItem(addTextLineEntry(14), 7);
        layoutCurrentMenu(selection);
    }

    /**
     * Shown only when a save exists. Action 1 starts the game, 2 asks to confirm a new game, and 8
     * goes back.
     */
    private static void buildPlayMenu(int selection) {
        resetEntries();
        resetMenuItems();
        addMenuItem(addTextLineEntry(1), 1);
        addMenuItem(addTextLineEntry(2), 2);
        addMenuItem(addTextLineEntry(13), 8);
        layoutCurrentMenu(selection);
    }

    private static void buildHelpMenu() {
        resetEntries();
        resetMenuItems();
        addMenuItem(addTextLineEntry(4), 4);
        addMenuItem(addTextLineEntry(5), 5);
        addMenuItem(addTextLineEntry(13), 8);
        layoutCurrentMenu(0);
    }

    private static void buildExtrasMenu() {
        resetEntries();
        resetMenuItems();
        if (extras.isLinkEnabled()) {
            addMenuItem(addTextLineEntry(19), 16);
        }
        if (extras.isShareEnabled()) {
            addMenuItem(addTextLineEntry(18), 15);
        }
        addMenuItem(addTextLineEntry(13), 8);
        layoutCurrentMenu(0);
    }

    private static void openShareConfirm() {
        setTextRange(28, 29);
        setButtonLabels(20, 21);
        int height = headerImage.getHeight();
        openTextBox(1, height + 20, screenHeight - height - 40, 1);
        dialogState = 6;
    }

    private static void openLinkConfirm() {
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
        addSoundMenuItems(7, 8, 13, 8, !isInGame());
        layoutCurrentMenu(selection);
    }

    private static void buildVolumeMenu(int selection) {
        addVolumeMenuItems(8, 11, 10, 9, 13, 8, !isInGame());
        layoutCurrentMenu(selection);
    }

    private static void layoutCurrentMenu(int selection) {
        int halfImageWidth;
        // x is the image's half width plus half of the space left beside it. With screenWidth 240
        // and an image 100 px wide: 50 + (190 >> 1) = 145.
        int x = (halfImageWidth = backgroundImage.getWidth() >> 1) + (screenWidth - halfImageWidth >> 1);
        int widest = 0;
        for (int i = 0; i < menuItemCount; i++) {
            widest = Math.max(maxEntryWidth(menuItemLabels[i]), widest);
        }
        // This adds 70 px of margin around the widest label.
        widest += 70;
        // center on screen when the items do not fit next to the image
        if (x + (widest >> 1) > screenWidth) {
            x = halfScreenWidth;
        }
        layoutEntries(x, headerImage.getHeight(), screenHeight - headerImage.getHeight(), selection);
    }

    private static void handleMenuAction(int item) {
        int action;
        switch (action = menuItemActions[item]) {
            case 0:
                // The play submenu appears only when a saved game exists. Otherwise the game
                // starts directly without pushing a selection.
                if (isSaveValid()) {
                    pushMenuSelection();
                    buildPlayMenu(0);
                    break;
                }
                startSlideOut();
                break;
            case 1:
                {
                    // This pops the entry pushed by action 0, so the stack stays balanced when the
                    // game starts from the play menu.
                    popMenuSelection();
                    startSlideOut();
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
                    // Going back restores the main-menu item that was selected before the submenu
                    // opened.
                    buildMainMenu(popMenuSelection());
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
                    redrawTextPanel();
                    break;
                }
                if (!sequenceRunning && !sequenceQueued) {
                    if (!isRunning() && !isSwinging() && activeCutscene <= 0 && getVar(0) <= 0 && isSpriteInUse(currentScene) && eobjIndex >= 0) {
                        runScriptAt(eobjIndex);
                    }
                    break;
                }
                repaintChoiceList();
                break;
            case 11:
                pushMenuSelection();
                buildPauseSoundOptions();
                break;
            case 12:
                openQuitToMenuConfirm();
                break;
            case 13:
                {
                    buildPauseMenu(popMenuSelection());
                    break;
                }
            case 14:
                pushMenuSelection();
                buildExtrasMenu();
                break;
            case 15:
                openShareConfirm();
                break;
            case 16:
                openLinkConfirm();
                break;
            case 17:
                pushMenuSelection();
                buildLanguageMenu();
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
            loadTextData("b");
            // At the title, this goes on to the sound prompt. Otherwise it rebuilds the sound
            // options at the selection that was popped.
            if (appState == 4) {
                openSoundPrompt();
                return;
            }
            buildSoundOptions(popMenuSelection());
        }
    }

    /**
     * Changes the setting, then swaps the label shown as item 0 in place.
     */
    private static void toggleOption() {
        cycleSoundSetting();
        if (hasVolumeLevels) {
            refreshVolumeMenu();
            return;
        }
        refreshSoundMenu();
    }

    /**
     * Only item 0's label changes; the other items keep their places.
     */
    private static void refreshSoundMenu() {
        if (isSoundEnabled()) {
            menuItemLabels[0] = soundOnLabel;
            entryCurrentW[soundOnLabel] = menuBarWidth;
            hideEntry(soundOffLabel);
            relayout();
            return;
        }
        menuItemLabels[0] = soundOffLabel;
        entryCurrentW[soundOffLabel] = menuBarWidth;
        hideEntry(soundOnLabel);
        relayout();
    }

    private static void refreshVolumeMenu() {
        if (isSoundEnabled()) {
            // A saveData[3] value of 33 shows the low label and 66 the medium label; any other
            // value shows the high label. Only the label shown gets the selected style.
            if (saveData[3] == 33) {
                menuItemLabels[0] = volumeLowLabel;
                entryCurrentW[volumeLowLabel] = menuBarWidth;
                hideEntry(volumeHighLabel);
                hideEntry(volumeMediumLabel);
            } else if (saveData[3] == 66) {
                menuItemLabels[0] = volumeMediumLabel;
                entryCurrentW[volumeMediumLabel] = menuBarWidth;
                hideEntry(volumeHighLabel);
                hideEntry(volumeLowLabel);
            } else {
                menuItemLabels[0] = volumeHighLabel;
                entryCurrentW[volumeHighLabel] = menuBarWidth;
                hideEntry(volumeMediumLabel);
                hideEntry(volumeLowLabel);
            }
            hideEntry(soundOffLabel);
            relayout();
            return;
        }
        menuItemLabels[0] = soundOffLabel;
        entryCurrentW[soundOffLabel] = menuBarWidth;
        hideEntry(volumeHighLabel);
        hideEntry(volumeMediumLabel);
        hideEntry(volumeLowLabel);
        relayout();
    }

    private static void showTextPage(int start, int end) {
        resetEntries();
        setTextRange(start, end);
        int height = headerImage.getHeight();
        // Text pages use type 0, which has no buttons, so any confirm key closes them.
        openTextBox(0, height + 20, screenHeight - height - 40, 4);
        appState = 6;
    }

    private static void updateTextPage() {
        if (updateTextBox() >= 0) {
            // This pops the selection pushed when the page was opened and restores it in the help
            // menu.
            int previous = popMenuSelection();
            buildHelpMenu();
            selectedMenuItem = previous;
            relayout();
            appState = 5;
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

    /**
     * Music stops before the loader runs, and track 1 starts in updateLoading once it ends.
     */
    private static void startLoading(int task) {
        stopMusic();
        loadTask = task;
        startLoadingAnimation(headerImage.getHeight());
        appState = 8;
    }

    private static void launchLoader() {
        advanceLoadingAnimation();
        appState = 9;
        loaderThread = new LoaderThread(loadTask);
        // Priority 1 (Thread.MIN_PRIORITY) keeps the loading animation drawing while the loader
        // runs.
        loaderThread.setPriority(1);
        loaderThread.start();
    }

    private static void updateLoading() {
        // The loader is polled every frame. Once it has ended, track 1 starts looping and the
        // state moves to stateAfterLoad.
        if (!loaderThread.isAlive()) {
            loaderThread = null;
            playTrack(1, true);
            appState = stateAfterLoad;
            return;
        }
        advanceLoadingAnimation();
    }

    private static void drawLoading() {
        drawLoadingAnimation();
    }

    /**
     * Runs on the loader thread. The title images are dropped before the game sheets, text and
     * script load, and each yield gives the game thread a turn to animate.
     */
    private static void loadGameTask() {
        headerImage = null;
        backgroundImage = null;
        paused = false;
        resetEntries();
        setFontSprite(2, 0);
        collectGarbage();
        yieldToLoader();
        loadSprite(0);
        yieldToLoader();
        loadSprite(1);
        yieldToLoader();
        loadSpriteData(0);
        yieldToLoader();
        loadSpriteData(1);
        yieldToLoader();
        loadTextData("a");
        yieldToLoader();
        ensureVmCode();
        yieldToLoader();
        // loadHeader and the label lookups below read vmCode, so ensureVmCode has to run first.
        loadHeader();
        poidIndex = findLabelOffset("poid");
        pwalIndex = findLabelOffset("pwal");
        pidlIndex = findLabelOffset("pidl");
        ptalIndex = findLabelOffset("ptal");
        ptakIndex = findLabelOffset("ptak");
        srooIndex = findLabelOffset("sroo");
        eoidIndex = findLabelOffset("eoid");
        esalIndex = findLabelOffset("esal");
        eentIndex = findLabelOffset("eent");
        eobjIndex = findLabelOffset("eobj");
        exclIndex = findLabelOffset("excl");
        flecIndex = findLabelOffset("flec");
        s000Index = findLabelOffset("s000");
        s001Index = findLabelOffset("s001");
        s002Index = findLabelOffset("s002");
        s003Index = findLabelOffset("s003");
        s004Index = findLabelOffset("s004");
        s005Index = findLabelOffset("s005");
        s006Index = findLabelOffset("s006");
        s007Index = findLabelOffset("s007");
        s008Index = findLabelOffset("s008");
        s009Index = findLabelOffset("s009");
        s010Index = findLabelOffset("s010");
        s011Index = findLabelOffset("s011");
        s012Index = findLabelOffset("s012");
        s013Index = findLabelOffset("s013");
        snCount = 0;
        // collect the numbered "sn" entries, then the numbered "m" entries
        while (true) {
            int index;
            // Names are two-digit padded ("sn00".."sn09", then "sn10"). Numbering stops at the
            // first missing name, so a gap hides every later entry. snIndices must have room for
            // all of them.
            if (snCount <= 9) {
                index = findLabelOffset(new StringBuffer().append("sn0").append(snCount).toString());
            } else {
                index = findLabelOffset(new StringBuffer().append("sn").append(snCount).toString());
            }
            if (index == -1) {
                mCount = 0;
                while (true) {
                    int mIndex;
                    // "m" entries are three-digit padded ("m000", "m010", "m100"), also stopping
                    // at the first gap.
                    if (mCount <= 9) {
                        mIndex = findLabelOffset(new StringBuffer().append("m00").append(mCount).toString());
                    } else if (mCount <= 99) {
                        mIndex = findLabelOffset(new StringBuffer().append("m0").append(mCount).toString());
                    } else {
                        mIndex = findLabelOffset(new StringBuffer().append("m").append(mCount).toString());
                    }
                    if (mIndex == -1) {
                        // turn the resource ids into positions in entryTileIds
                        for (int i = 0; i < mCount; i++) {
                            for (int j = 0; j < entryCount; j++) {
                                // An id with no match in entryTileIds is left unchanged. Only
                                // mIndices is remapped, and snIndices keeps the raw values.
                                if (mIndices[i] == entryTileIds[j]) {
                                    mIndices[i] = j;
                                    break;
                                }
                            }
                        }
                        comboIntroSlideId = findLabelOffset("j000");
                        comboDoneSlideId = findLabelOffset("j001");
                        comboMissSlideId = findLabelOffset("j002");
                        layoutIntroSlideId = findLabelOffset("j100");
                        layoutDoneSlideId = findLabelOffset("j101");
                        // The starting room is chosen in order: the saved room, then initialRoom
                        // when it is non-negative, then the "sroo" resource.
                        if (isSaveValid()) {
                            readSaveData();
                            currentRoom = savedRoom;
                        } else if (initialRoom >= 0) {
                            currentRoom = initialRoom;
                        } else {
                            currentRoom = srooIndex;
                        }
                        arrivalFacing = 3;
                        arrivalEntrance = -1;
                        pendingEvent = -1;
                        sequenceQueued = false;
                        sequenceRunning = false;
                        setVar(0, 1);
                        walkTargetEntry = -1;
                        shownText = -1;
                        selectedObject = -1;
                        activeCutscene = -1;
                        cutsceneActive = false;
                        setCamera(0, 0);
                        gameOver = false;
                        gameWon = false;
                        repaintChoiceList();
                        clearSwing();
                        setRoomEntryPending(false);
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

    private static void tickGame() {
        if (paused) {
            updatePauseMenu();
            return;
        }
        // Falls through to openPauseMenu when key 131072 was just pressed, or when key 262144 was
        // just pressed unless a text is up (shownText >= 0) with textPanelState 4. Otherwise the
        // normal tick below runs.
        if (!isJustPressed(131072) && (shownText >= 0 && (shownText < 0 || textPanelState == 4) || !isJustPressed(262144))) {
            // A running swing freezes all other game logic until it ends.
            if (isSwinging()) {
                advanceSwing();
                return;
            }
            if (roomEntryPending) {
                roomEntryPending = false;
                if (arrivalEntrance < 0) {
                    if (eobjIndex >= 0) {
                        runScriptAt(eobjIndex);
                        return;
                    }
                } else if (eentIndex >= 0) {
                    runScriptAt(eentIndex);
                    return;
                }
            }
            if (comboActive) {
                tickCooldown();
            }
            updateAllSlots();
            updateTargets();
            bobMarkers();
            if (walkTargetEntry >= 0) {
                stepWalkToEntry();
                return;
            }
            if (takeAnimPlaying) {
                updateTakeAnim();
                return;
            }
            // Falls through only when the text closed during this tick and comboActive is false.
            // Otherwise the rest of the tick is skipped.
            if (shownText >= 0) {
                updateText();
                if (comboActive) {
                    return;
                }
                if (shownText >= 0) {
                    return;
                }
            }
            if (!flagChoiceListOpen && !keyChoiceListOpen) {
                if (comboActive) {
                    updateCombo();
                    return;
                }
                if (layoutActive) {
                    updateLayout();
                    return;
                }
                if (scriptedWalkLeft > 0) {
                    stepScriptedWalk();
                    return;
                }
                if (isRunning()) {
                    runVm();
                    return;
                }
                if (isSoundEnabled() && currentTrack() != 1) {
                    playTrack(1, true);
                }
                if (getVar(0) > 0) {
                    setVar(0, 0);
                    enterRoom();
                    if (getVar(3) > 0) {
                        startSwingCcw();
                        updateMarkers(false);
                    }
                    return;
                }
                if (isSpriteInUse(playerSprite)) {
                    updatePlayerControl();
                }
                return;
            }
            updateChoiceList();
            return;
        }
        openPauseMenu();
    }

    /**
     * After a resume, the parts painted only on state changes are flagged to be painted again.
     */
    private static void refreshAfterResume() {
        if (paused) {
            repaintPauseDialog();
            return;
        }
        if (shownText >= 0) {
            redrawTextPanel();
            return;
        }
        if (flagChoiceListOpen || keyChoiceListOpen) {
            repaintChoiceList();
        }
    }

    private static void paintScreen() {
        if (paused) {
            // The board is drawn behind the panel in states 0, 1 and 3, but not in 2 and 4.
            if (pauseMenuState != 4 && pauseMenuState != 2) {
                if (comboActive) {
                    drawCombo();
                } else if (layoutActive) {
                    drawLayout();
                } else {
                    drawScene(canvasGraphics);
                }
                fillSwingArc();
            }
            drawPauseMenu();
            return;
        }
        if (shownText >= 0) {
            // Keeps board drawing out of the bottom textPanelHeight + 20 pixels, where drawTextPanel
            // draws.
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight - textPanelHeight - 20);
        }
        if (comboActive) {
            drawCombo();
        } else if (layoutActive) {
            drawLayout();
        } else if ((flagChoiceListOpen || keyChoiceListOpen) && listState == 0 || !flagChoiceListOpen && !keyChoiceListOpen) {
            drawScene(canvasGraphics);
        }
        if (shownText >= 0) {
            drawTextPanel();
        }
        if (flagChoiceListOpen || keyChoiceListOpen) {
            drawList();
        }
        fillSwingArc();
    }

    /**
     * Odd directions move 4 px per tick and even ones 8, with no step larger than scriptedWalkLeft.
     * Example: scriptedWalkLeft 10 going direction 2 takes 8, then 2. The animation restarts only when
     * the player's slot is not already playing pwalIndex; otherwise only the facing changes.
     */
    private static void stepScriptedWalk() {
        int step = 8;
        if ((scriptedWalkDir & 1) > 0) {
            step = 4;
        }
        if (getSlotAnimOffset(playerAnimSlot) != pwalIndex) {
            initSlot(playerAnimSlot, pwalIndex, scriptedWalkDir, 2, true);
        } else {
            setSlotDirection(playerAnimSlot, scriptedWalkDir);
        }
        moveByDirection(playerSprite, scriptedWalkDir, Math.min(scriptedWalkLeft, step));
        scriptedWalkLeft -= Math.min(scriptedWalkLeft, step);
        if (scriptedWalkLeft == 0) {
            focusCameraOnSprite(playerSprite);
        } else {
            trackCameraOnSprite(playerSprite);
        }
        faceMEntriesToPlayer();
    }

    /**
     * Picks a pixel waypoint at the edge of the target entry's cell, on the player's side. nextDir is
     * only ever 1 or 5. The entry's cell is saved from curCellX/curCellY before setCellFromSprite,
     * because both calls write those same fields.
     */
    private static void startWalkToEntry(int entry) {
        setCellFromIndex(entryCells[entry]);
        int entryCellX = curCellX;
        int entryCellY = curCellY;
        setCellFromSprite(playerSprite);
        // Same cell: the low 6 bits are the offsets inside a 64-pixel cell. If the x offset is at
        // least the y offset, the waypoint is 2 px inside the top-right corner; otherwise it is 2
        // px inside the bottom-left corner.
        if (curCellX == entryCellX && curCellY == entryCellY) {
            if ((posX[playerSprite] & 0x3f) >= (posY[playerSprite] & 0x3f)) {
                // toPixel(c) + 64 - 2 is 2 px inside the far edge of cell c, and toPixel(c) + 2 is
                // 2 px inside its near edge.
                nextX = toPixel(entryCellX) + 64 - 2;
                nextY = toPixel(entryCellY) + 2;
                nextDir = 5;
            } else {
                nextX = toPixel(entryCellX) + 2;
                nextY = toPixel(entryCellY) + 64 - 2;
                nextDir = 1;
            }
        } else if (curCellX == entryCellX - 1 && curCellY == entryCellY - 1) {
            if (isBlocked(entryCellX - 1, entryCellY, 1) && isBlocked(entryCellX, entryCellY - 1, 1)) {
                nextX = toPixel(entryCellX - 1) + 64 - 2;
                nextY = toPixel(entryCellY - 1) + 64 - 2;
                nextDir = 1;
            } else if (isBlocked(entryCellX, entryCellY - 1, 1)) {
                setWaypointLeftUp(entryCellX, entryCellY);
            } else if (isBlocked(entryCellX - 1, entryCellY, 1)) {
                setWaypointRightDown(entryCellX, entryCellY);
            } else if (isBlocked(entryCellX + 1, entryCellY - 1, 1)) {
                setWaypointLeftUp(entryCellX, entryCellY);
            } else {
                setWaypointRightDown(entryCellX, entryCellY);
            }
        } else if (curCellX == entryCellX - 1 && curCellY == entryCellY) {
            setWaypointLeftUp(entryCellX, entryCellY);
        } else if (curCellX == entryCellX && curCellY == entryCellY - 1) {
            setWaypointRightDown(entryCellX, entryCellY);
        } else if (curCellX == entryCellX - 1 && curCellY == entryCellY + 1) {
            nextX = toPixel(entryCellX - 1) + 64 - 2;
            nextY = toPixel(entryCellY + 1) + 2;
            nextDir = 1;
        } else if (curCellX == entryCellX + 1 && curCellY == entryCellY - 1) {
            nextX = toPixel(entryCellX + 1) + 2;
            nextY = toPixel(entryCellY - 1) + 64 - 2;
            nextDir = 5;
        } else if (curCellX == entryCellX + 1 && curCellY == entryCellY + 1) {
            if (isBlocked(entryCellX, entryCellY + 1, 1) && isBlocked(entryCellX + 1, entryCellY, 1)) {
                nextX = toPixel(entryCellX + 1) + 2;
                nextY = toPixel(entryCellY + 1) + 2;
                nextDir = 5;
            } else if (isBlocked(entryCellX + 1, entryCellY, 1)) {
                setWaypointLeftDown(entryCellX, entryCellY);
            } else if (!isBlocked(entryCellX, entryCellY + 1, 1)) {
                if (isBlocked(entryCellX + 1, entryCellY - 1, 1)) {
                    setWaypointLeftDown(entryCellX, entryCellY);
                } else {
                    setWaypointRightUp(entryCellX, entryCellY);
                }
            } else {
                setWaypointRightUp(entryCellX, entryCellY);
            }
        } else if (curCellX == entryCellX && curCellY == entryCellY + 1) {
            setWaypointLeftDown(entryCellX, entryCellY);
        } else {
            setWaypointRightUp(entryCellX, entryCellY);
        }
        // The entry faces opposite the player's arrival facing, so the two face each other.
        playEntryIdleAnim(entry, oppositeDirection(nextDir));
        initSlot(playerAnimSlot, pwalIndex, getSlotDirection(playerAnimSlot), 2, true);
        // A non-negative walkTargetEntry makes tickGame call stepWalkToEntry each tick until the
        // waypoint is reached.
        walkTargetEntry = entry;
    }

    /**
     * The waypoint is at the far edge of the cellX - 1 column, in the entry's row when the cell
     * below-left is blocked, otherwise in the next row. The player arrives facing 1.
     */
    private static void setWaypointLeftUp(int cellX, int cellY) {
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

    private static void setWaypointRightDown(int cellX, int cellY) {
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

    private static void setWaypointLeftDown(int cellX, int cellY) {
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

    private static void setWaypointRightUp(int cellX, int cellY) {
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
     * Skipped when entryIdleAnims is negative, entryTypes is 3, or there is no sprite. The target
     * slot is allocated only when first needed.
     */
    private static void playEntryIdleAnim(int entry, int direction) {
        if (entryIdleAnims[entry] >= 0 && entryTypes[entry] != 3 && entrySprites[entry] >= 0) {
            if (entryAnimSlots[entry] < 0) {
                entryAnimSlots[entry] = allocSlot(entrySprites[entry]);
            }
            initSlot(entryAnimSlots[entry], entryIdleAnims[entry], direction, 16, true);
        }
    }

    private static void startPlayerTalkAnim() {
        initSlot(playerAnimSlot, ptalIndex, getSlotDirection(playerAnimSlot), 2, true);
    }

    private static void setPlayerFacing(int direction) {
        setSlotDirection(playerAnimSlot, direction);
    }

    private static void stopPlayerTalkAnim() {
        initSlot(playerAnimSlot, pidlIndex, getSlotDirection(playerAnimSlot), 0, false);
    }

    /**
     * Turns the entry's sprite and the player toward each other by comparing their projectedX: the
     * entry faces 1 if the player's projectedX is greater or equal, else 5. entryAnimSlots is
     * allocated lazily on first use.
     */
    private static void startEntryTalkAnim(int entry) {
        int dir = 0;
        if (entrySprites[entry] >= 0) {
            computeScreenPos(posX[playerSprite], posY[playerSprite]);
            int playerScreenX = projectedX;
            computeScreenPos(posX[entrySprites[entry]], posY[entrySprites[entry]]);
            dir = playerScreenX >= projectedX ? 1 : 5;
            setPlayerFacing(oppositeDirection(dir));
        }
        if (entryTalkAnims[entry] >= 0 && entrySprites[entry] >= 0) {
            if (entryAnimSlots[entry] < 0) {
                entryAnimSlots[entry] = allocSlot(entrySprites[entry]);
            }
            initSlot(entryAnimSlots[entry], entryTalkAnims[entry], dir, 2, true);
        }
    }

    /**
     * Does nothing for entries in another room. An entry without a sprite uses its cell's
     * toPixel + 32 as the x to compare with the player's projectedX.
     */
    private static void facePlayerToEntry(int entry) {
        if (entryRooms[entry] != mapId) return;
        computeScreenPos(posX[playerSprite], posY[playerSprite]);
        int playerScreenX = projectedX;
        if (entrySprites[entry] >= 0) {
            computeScreenPos(posX[entrySprites[entry]], posY[entrySprites[entry]]);
        } else {
            setCellFromIndex(entryCells[entry]);
            projectedX = toPixel(curCellX) + 32;
        }
        int dir = playerScreenX >= projectedX ? 5 : 1;
        setPlayerFacing(dir);
    }

    /**
     * Returns the entry to idle, keeping the facing its talk animation used.
     */
    private static void stopEntryTalkAnim(int entry) {
        if (entryAnimSlots[entry] >= 0) {
            playEntryIdleAnim(entry, getSlotDirection(entryAnimSlots[entry]));
        }
    }

    /**
     * A negative id does nothing, and 0 means the player. Otherwise only the first
     * entry whose entrySpeakerIds matches is used, and an id with no match does nothing.
     */
    private static void startSpeakerAnim(int id) {
        if (id < 0) {
            return;
        }
        if (id == 0) {
            startPlayerTalkAnim();
            return;
        }
        for (int index = 0; index < entryCount; index++) {
            if (entrySpeakerIds[index] != id) continue;
            startEntryTalkAnim(index);
            return;
        }
    }

    /**
     * Same id rules as startSpeakerAnim.
     */
    private static void stopSpeakerAnim(int id) {
        if (id < 0) {
            return;
        }
        if (id == 0) {
            stopPlayerTalkAnim();
            return;
        }
        for (int index = 0; index < entryCount; index++) {
            if (entrySpeakerIds[index] != id) continue;
            stopEntryTalkAnim(index);
            return;
        }
    }

    /**
     * Moves at most 8 px per tick, finishing the x axis before starting y. Directions are 6 for
     * left, 2 for right, 0 for up and 4 for down. Example: 20 px to the right takes steps of 8, 8
     * and 4.
     */
    private static void stepWalkToEntry() {
        faceMEntriesToPlayer();
        short curX = posX[playerSprite];
        short curY = posY[playerSprite];
        if (nextX != curX) {
            int step = Math.min(8, Math.abs(nextX - curX));
            if (nextX < curX) {
                moveByDirection(playerSprite, 6, step);
                setSlotDirection(playerAnimSlot, 6);
            } else {
                moveByDirection(playerSprite, 2, step);
                setSlotDirection(playerAnimSlot, 2);
            }
            trackCameraOnSprite(playerSprite);
            return;
        }
        if (nextY != curY) {
            int step = Math.min(8, Math.abs(nextY - curY));
            if (nextY < curY) {
                moveByDirection(playerSprite, 0, step);
                setSlotDirection(playerAnimSlot, 0);
            } else {
                moveByDirection(playerSprite, 4, step);
                setSlotDirection(playerAnimSlot, 4);
            }
            trackCameraOnSprite(playerSprite);
            return;
        }
        // On arrival this restores the idle animation and resets the entry's type to 0, unless that type
        // is 3.
        initSlot(playerAnimSlot, pidlIndex, nextDir, 0, false);
        if (entryTypes[walkTargetEntry] != 3) {
            entryTypes[walkTargetEntry] = 0;
        }
        updateMarkers(false);
        // walkTargetEntry is cleared before activateEntry, so any new move that activateEntry starts
        // is not wiped out afterwards.
        int prev = walkTargetEntry;
        walkTargetEntry = -1;
        activateEntry(prev);
    }

    private static void clearSwing() {
        swingAngle = -1;
    }

    /**
     * The black arc starts at 359 degrees and shrinks each tick, uncovering the screen.
     */
    private static void startSwingCcw() {
        swingSpeed = -22;
        swingAngle = 359;
    }

    /**
     * The arc grows from 1 degree to a full circle, covering the screen.
     */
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
     * in each axis, centred at (screenWidth - halfScreenWidth, screenHeight - halfScreenHeight). The angle runs
     * counter-clockwise from three o'clock, as fillArc defines it.
     */
    private static void fillSwingArc() {
        if (swingAngle <= 0) {
            return;
        } else {
            canvasGraphics.setColor(0);
            canvasGraphics.fillArc(0 - halfScreenWidth, 0 - halfScreenHeight, screenWidth + screenWidth, screenHeight + screenHeight, 0, swingAngle);
            return;
        }
    }

    /**
     * Only the first call builds the menu. Later calls do nothing until paused is cleared.
     */
    private static void openPauseMenu() {
        if (!paused) {
            paused = true;
            buildPauseMenu(0);
            pauseMenuState = 0;
        }
    }

    /**
     * Sends the input states back to their panel states and flags the whole text box for repaint.
     */
    private static void repaintPauseDialog() {
        if (pauseMenuState == 4) {
            pauseMenuState = 3;
            textBoxDirty = 15;
        } else if (pauseMenuState == 2) {
            pauseMenuState = 1;
            textBoxDirty = 15;
        }
    }

    private static void buildPauseMenu(int selection) {
        resetEntries();
        resetMenuItems();
        addMenuItem(addTextLineEntry(s000Index), 10);
        addMenuItem(addTextLineEntry(s001Index), 11);
        addMenuItem(addTextLineEntry(s002Index), 12);
        layoutEntries(screenWidth >> 1, 0, screenHeight, selection);
    }

    private static void buildPauseSoundOptions() {
        if (hasVolumeLevels) {
            buildPauseVolumeMenu();
            return;
        } else {
            buildPauseSoundMenu();
            return;
        }
    }

    private static void buildPauseSoundMenu() {
        addSoundMenuItems(s003Index, s004Index, s005Index, 13, false);
        layoutEntries(screenWidth >> 1, 0, screenHeight, 0);
    }

    private static void buildPauseVolumeMenu() {
        addVolumeMenuItems(s004Index, s012Index, s011Index, s010Index, s005Index, 13, false);
        layoutEntries(screenWidth >> 1, 0, screenHeight, 0);
    }

    /**
     * Exactly one of the command-9 entries is kept and the rest are cleared. With sound on,
     * saveData[3] of 33 picks lowTextId, 66 picks mediumTextId, and any other value picks highTextId.
     * With sound off, offTextId is used.
     */
    private static void addVolumeMenuItems(int offTextId, int lowTextId, int mediumTextId, int highTextId, int backTextId, int backCommand, boolean withLanguageItem) {
        resetEntries();
        soundOffLabel = addTextLineEntry(offTextId);
        volumeHighLabel = addTextLineEntry(highTextId);
        volumeMediumLabel = addTextLineEntry(mediumTextId);
        volumeLowLabel = addTextLineEntry(lowTextId);
        resetMenuItems();
        if (isSoundEnabled()) {
            if (saveData[3] == 33) {
                addMenuItem(volumeLowLabel, 9);
                hideEntry(volumeHighLabel);
                hideEntry(volumeMediumLabel);
            } else if (saveData[3] == 66) {
                addMenuItem(volumeMediumLabel, 9);
                hideEntry(volumeHighLabel);
                hideEntry(volumeLowLabel);
            } else {
                addMenuItem(volumeHighLabel, 9);
                hideEntry(volumeMediumLabel);
                hideEntry(volumeLowLabel);
            }
            hideEntry(soundOffLabel);
        } else {
            addMenuItem(soundOffLabel, 9);
            hideEntry(volumeHighLabel);
            hideEntry(volumeMediumLabel);
            hideEntry(volumeLowLabel);
        }
        if (withLanguageItem) {
            addMenuItem(addTextLineEntry(12), 17);
        }
        addMenuItem(addTextLineEntry(backTextId), backCommand);
    }

    /**
     * Both labels are created, but only the one matching the setting becomes item 0. toggleOption
     * swaps it later.
     */
    private static void addSoundMenuItems(int onTextId, int offTextId, int backTextId, int backCommand, boolean withLanguageItem) {
        resetEntries();
        soundOnLabel = addTextLineEntry(onTextId);
        soundOffLabel = addTextLineEntry(offTextId);
        resetMenuItems();
        if (isSoundEnabled()) {
            addMenuItem(soundOnLabel, 9);
            hideEntry(soundOffLabel);
        } else {
            addMenuItem(soundOffLabel, 9);
            hideEntry(soundOnLabel);
        }
        if (withLanguageItem) {
            addMenuItem(addTextLineEntry(12), 17);
        }
        addMenuItem(addTextLineEntry(backTextId), backCommand);
    }

    /**
     * State 0 is menu selection. State 1 becomes 2 and state 3 becomes 4 one tick after their
     * panel opens. In 2, answer 0 opens the openSaveBeforeQuit panel and answer 1 returns to 0. In 4,
     * answer 0 saves and resumes, and answer 1 resumes without saving. Any other answer keeps
     * waiting.
     */
    private static void updatePauseMenu() {
        switch (pauseMenuState) {
            case 0:
                updateSelection();
                break;

            case 3:
                pauseMenuState = 4;
                break;

            case 1:
                pauseMenuState = 2;
                break;

            case 2:
                int result;
                if ((result = updateTextBox()) == 0) {
                    openSaveBeforeQuit();
                } else if (result == 1) {
                    pauseMenuState = 0;
                }
                break;

            case 4:
                if ((result = updateTextBox()) == 0) {
                    writeSaveData();
                    quitToMainMenu();
                } else if (result == 1) {
                    quitToMainMenu();
                }
                break;

            default:
                break;
        }
    }

    private static void drawPauseMenu() {
        switch (pauseMenuState) {
            case 0:
                drawMenu();
                break;

            case 3:
            case 4:
            case 1:
            case 2:
                drawTextBox();
                break;

            default:
                break;
        }
    }

    /**
     * Drops the game sheets, map, script and view, then reloads the title images and text set "b"
     * for the menus.
     */
    private static void unloadGame() {
        releaseLayout();
        releaseMinigameImages();
        panelImage = null;
        clearVmCode();
        clearMap();
        releaseView();
        unloadSprite(1);
        unloadSprite(0);
        backgroundImage = loadResourceImage(21);
        headerImage = loadResourceImage(22);
        unloadText();
        loadTextData("b");
        backgroundX = 0;
    }

    private static void quitToMainMenu() {
        unloadGame();
        showMainMenu();
        playTrack(0, true);
        dialogState = 0;
    }

    private static void showGameEnd() {
        unloadGame();
        collectGarbage();
        backgroundX = 0;
        startSwingCcw();
        resetEntries();
        setTextRange(22, 23);
        int height = headerImage.getHeight();
        // The panel starts 20 px below the header image and leaves 20 px under it: its height is
        // screenHeight minus the button height minus 40.
        openTextBox(0, height + 20, screenHeight - height - 40, 1);
        dialogState = 8;
        appState = 5;
    }

    private static void openQuitToMenuConfirm() {
        setTextRange(s007Index, s007Index + 1);
        setButtonLabels(s008Index, s009Index);
        openTextBox(1, 20, screenHeight - 40, 1);
        pauseMenuState = 1;
    }

    private static void openSaveBeforeQuit() {
        setTextRange(s006Index, s006Index + 1);
        setButtonLabels(s008Index, s009Index);
        openTextBox(1, 20, screenHeight - 40, 1);
        pauseMenuState = 3;
    }

    /**
     * Save layout: byte 4 = 1 marks a save (isSaveValid checks it), byte 5 is the room, bytes 6-7
     * and 8-9 hold savedPlayerX and savedPlayerY high byte first, and writeState continues from byte
     * 10. Example: savedPlayerX 300 gives byte 6 = 1 and byte 7 = 44.
     */
    private static void writeSaveData() {
        saveData[4] = 1;
        saveData[5] = (byte)savedRoom;
        saveData[6] = (byte)(savedPlayerX >> 8);
        saveData[7] = (byte)(savedPlayerX & 255);
        saveData[8] = (byte)(savedPlayerY >> 8);
        saveData[9] = (byte)(savedPlayerY & 255);
        writeState(10);
        writeRecord();
    }

    /**
     * Reverses writeSaveData. The & 255 masks undo Java's signed bytes, so the room reads back as
     * 0..255 and each 16-bit pair as 0..65535.
     */
    private static void readSaveData() {
        savedRoom = saveData[5] & 255;
        savedPlayerX = (saveData[6] & 255) << 8 | saveData[7] & 255;
        savedPlayerY = (saveData[8] & 255) << 8 | saveData[9] & 255;
        readState(10);
    }

    /**
     * savedPlayerX and savedPlayerY take the player's posX and posY values, so a save
     * stores the room plus that pair.
     */
    private static void snapshotState() {
        savedRoom = mapId;
        savedPlayerX = posX[playerSprite];
        savedPlayerY = posY[playerSprite];
    }

    private static boolean isSaveValid() {
        if (saveData[4] != 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sprite tiles from the map data are placed like any other tile.
     */
    public static void placeSpriteTile(int tile, int cellX, int cellY, int cellZ) {
        setTileAt(tile, cellX, cellY, cellZ);
    }

    /**
     * Restarts the animation only on a change of direction or when the slot holds a zero-delay (idle) animation, so
     * holding a direction does not restart the cycle every tick. Odd directions step 4 and even
     * ones 8, as in stepScriptedWalk.
     */
    private static void walkPlayer(int direction) {
        if (getSlotDirection(playerAnimSlot) != direction || getSlotDelay(playerAnimSlot) == 0) {
            initSlot(playerAnimSlot, pwalIndex, direction, 2, true);
        }
        if ((direction & 1) > 0) {
            tryMovePlayer(direction, 4, 4);
        } else {
            tryMovePlayer(direction, 8, 8);
        }
        faceMEntriesToPlayer();
    }

    private static void updatePlayerControl() {
        snapshotState();
        boolean found = false;
        // keyPairDirections holds triples: two keys that must both be held, then the direction they give
        for (int index = 0; index < keyPairDirections.length; index += 3) {
            // Two keys held together give an even direction, and a single key, listed twice, gives
            // an odd one. The pairs come first in the table, so a held pair wins over either
            // single key.
            if (isPressed(keyPairDirections[index]) && isPressed(keyPairDirections[index + 1])) {
                found = true;
                walkPlayer(keyPairDirections[index + 2]);
                break;
            }
        }
        if (!found) {
            initSlot(playerAnimSlot, pidlIndex, getSlotDirection(playerAnimSlot), 0, true);
            int nearest;
            // The nearest-entry move starts only when no direction pair matched and key 16 was
            // just pressed. A negative result from findNearestEntry means nothing in range.
            if (isJustPressed(16) && (nearest = findNearestEntry(playerSprite)) >= 0) {
                startWalkToEntry(nearest);
            }
        }
        trackCameraOnSprite(playerSprite);
    }

    private static void trackCameraOnSprite(int slot) {
        focusCameraOnSprite(slot);
    }

    private static void startPlayerTakeAnim() {
        takeAnimPlaying = true;
        initSlot(playerAnimSlot, ptakIndex, getSlotDirection(playerAnimSlot), 2, false);
    }

    /**
     * Waits for the take animation to finish before returning to the idle animation.
     */
    private static void updateTakeAnim() {
        if (!isSlotRunning(playerAnimSlot)) {
            takeAnimPlaying = false;
            initSlot(playerAnimSlot, pidlIndex, getSlotDirection(playerAnimSlot), 0, true);
        }
    }

	

	/**
	 * Resets the panel to three 16-pixel lines at the bottom of the screen and starts at the first
	 * byte of line textId.
	 */
	private static void openSpeech(int iconIndex, int textId) {
		shownText = textId;
		currentIcon = iconIndex;
		startSpeakerAnim(iconIndex);
		textPos = textOffsets[shownText];
		pageStart = textPos;
		lineWidth = 0;
		lineY = 14;
		textPanelHeight = 48;
		panelTop = screenHeight - textPanelHeight;
		textTop = panelTop - 16;
		textTop += 3;
		lineBottom = 14 + textPanelHeight;
		textPanelState = 0;
		textLeft = 4;
		lineLimit = screenWidth - 4;
		if (currentIcon >= 0 && currentIcon < snCount) {
			setFontSprite(2, 0);
			iconWidth = lineWidthAt(snIndices[currentIcon]);
		}
		if (currentIcon >= 0 && currentIcon < portraitImageIds.length) {
			panelImage = loadResourceImage(portraitImageIds[currentIcon]);
		} else {
			panelImage = null;
		}
		// The image slides in from the left when this icon is leftSlideIcon. Otherwise it slides in
		// from the right to end flush with the right edge.
		if (panelImage != null) {
			if (currentIcon == leftSlideIcon) {
				slideX = -panelImage.getWidth();
				slideTarget = 0;
			} else if (currentIcon >= 0 && currentIcon < portraitImageIds.length) {
				slideX = screenWidth;
				slideTarget = screenWidth - panelImage.getWidth();
			}
		}
		if (lastFinishedIcon >= 0 && lastFinishedIcon == currentIcon) slideX = slideTarget;
	}
	
	private static void redrawTextPanel() {
		textPanelState = 7;
	}

	private static void slideStep() {
		if (panelImage != null) {
			int step;
			// Covers half of the remaining distance each frame and snaps once the half rounds to
			// 0. From -40, slideX goes -20, -10, -5, -3, -2, -1, then snaps to 0.
			if ((step = slideTarget - slideX >> 1) == 0) slideX = slideTarget;
			else slideX += step;
		}
	}

	private static void drawSlideImage() {
		if (panelImage == null) return;
		// The image's bottom edge sits at panelTop - 20.
		canvasGraphics.drawImage(panelImage, slideX, panelTop - 20, Graphics.BOTTOM | Graphics.LEFT);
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
		switch (textPanelState) {
		case 0:
			textPanelState = 1;
			break;
		case 1:
			if (isJustPressed(18)) {
				textPanelState = 6;
				break;
			}
			if (textBytes[textPos] == -1) {
				// The 5-pixel word gap is left out at the start of a page, and a run of separators
				// counts as one gap.
				if (pageStart != textPos) lineWidth += 5;
				while (textBytes[textPos] == -1) textPos++;
			}
			if (textBytes[textPos] == -2) {
				textPanelState = 5;
				break;
			}
			for (end = textPos; textBytes[end] != -1 && textBytes[end] != -2; end++);
			width = textWidth(textPos, end);
			if (lineWidth + width > lineLimit) {
				lineWidth = 0;
				lineY += 16;
				// Lines sit at lineY 14, 30 and 46. With lineBottom 62, a fourth line gives 62 +
				// 16 > 62, so a page holds three lines.
				if (lineY + 16 > lineBottom) {
					textPanelState = 3;
					break;
				}
			}
			// A word starting with a break character, not first on the page, is begun only if
			// sentenceFitsOnPage says the words up to the next break still fit the page. Otherwise the
			// page ends before it.
			if (pageStart == textPos) textPanelState = 2;
			else if (!isBreakChar(textBytes[textPos] & 0xff)) textPanelState = 2;
			else if (sentenceFitsOnPage()) textPanelState = 2;
			else textPanelState = 3;
			break;
		case 2:
			if (isJustPressed(18)) {
				textPanelState = 6;
				break;
			}
			// Advancing after the draw means the first character of each word is drawn while
			// textPos still points at it.
			textPos++;
			if (textBytes[textPos] == -2 || textBytes[textPos] == -1) { 
				if (!isBreakChar(textBytes[textPos - 1] & 0xff)) textPanelState = 1;
				else if (sentenceFitsOnPage()) textPanelState = 1;
				else textPanelState = 3;
				break;
			}
			break;
		case 3:
			textPanelState = 4;
			break;
		case 4:
			if (isJustPressed(262162)) {
				// The next page starts at the word that did not fit.
				pageStart = textPos;
				lineWidth = 0;
				lineY = 14;
				textPanelState = 0;
				break;
			}
			break;
		case 5:
			if (isJustPressed(18)) {
				panelImage = null;
				stopSpeakerAnim(currentIcon);
				// Remembering the finished icon lets openSpeech place its image without sliding
				// when it is opened again.
				lastFinishedIcon = currentIcon;
				shownText = -1;
			}
			break;
		}
	}

	/**
	 * Draws the rest of the current page at once, with the same spacing, wrapping and break rules
	 * as updateText. It leaves textPanelState at 3 for a full page or 5 at the end of the text.
	 */
	private static void drawWholePage() {
		textPos = pageStart;
		lineWidth = 0;
		lineY = 14;
		int width;
		int end;
		while (true) {
			if (textBytes[textPos] == -1) {
				if (pageStart != textPos) {
					lineWidth += 5;
				}
				while (textBytes[textPos] == -1) {
					textPos++;
				}
				continue;
			}
			if (textBytes[textPos] == -2) { 
				textPanelState = 5;
				return;
			}
			for (end = textPos; textBytes[end] != -1 && textBytes[end] != -2; end++)
				;
			width = textWidth(textPos, end);
			if (lineWidth + width > lineLimit) {
				lineWidth = 0;
				lineY += 16;
				if (lineY + 16 > lineBottom) { 
					textPanelState = 3;
					return;
				}
			}
			if (textPos != pageStart && isBreakChar(textBytes[textPos] & 0xff) && !sentenceFitsOnPage()) {
				textPanelState = 3;
				return;
			}
			while (textBytes[textPos] != -2 && textBytes[textPos] != -1) {
				lineWidth += drawGlyph(textBytes[textPos] & 0xff, textLeft
						+ lineWidth, textTop + lineY);
				// One pixel of spacing after each glyph, matching drawTextPanel.
				lineWidth++;
				textPos++;
			}
			if (isBreakChar(textBytes[textPos - 1] & 0xff) && !sentenceFitsOnPage()) {
				textPanelState = 3;
				return;
			}
		}
	}

	/**
	 * Draws what the state left by updateText asks for; in state 2, one glyph at textPos is added
	 * to the current line.
	 */
	private static void drawTextPanel() {
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		setFontSprite(2, 0);
		switch (textPanelState) {
		case 0:
			canvasGraphics.setColor(2442057);
			drawTopBorder(panelTop - 20);
			canvasGraphics.fillRect(0, panelTop, screenWidth, textPanelHeight);
			break;
		case 1:
		case 4:
		case 5:
		default:
			break;
		case 2:
			lineWidth += drawGlyph(textBytes[textPos] & 0xff, textLeft
					+ lineWidth, textTop + lineY);
			lineWidth++;
			break;
		case 3:
			drawDownArrow(textLeft + lineLimit - 11, screenHeight - 6);
			break;
		case 6:
			drawWholePage();
			if (textPanelState == 3) {
				drawDownArrow(textLeft + lineLimit - 11, screenHeight - 6);
			}
			break;
		case 7:
			canvasGraphics.setColor(2442057);
			drawTopBorder(panelTop - 20);
			canvasGraphics.fillRect(0, panelTop, screenWidth, textPanelHeight);
			drawWholePage();
			if (textPanelState == 3) {
				drawDownArrow(textLeft + lineLimit - 11, screenHeight - 6);
			}
			break;
		}
		drawSlideImage();
		drawIconLabel();
	}

	/**
	 * Draws the speaker's name bar on the panel's top border.
	 */
	private static void drawIconLabel() {
		if (currentIcon < 0 || currentIcon >= snCount) {
			return;
		}
		int lineSpacing = 5;
		int padding = 9;
		int y = panelTop - 20 + lineSpacing - padding;
		drawBar(screenWidth >> 1, y, iconWidth
				+ menuRowHeight, false);
		drawTextLine(screenWidth - iconWidth >> 1, y
				- textOffsetY, snIndices[currentIcon]);
	}

	/**
	 * Scans ahead on copies of the text position without drawing. Returns true when the text ends
	 * or a word ending in a break character is reached within the page, and false when the words
	 * before it would overflow the last line.
	 */
	private static boolean sentenceFitsOnPage() {
		int scanPos = textPos;
		int scanX = lineWidth;
		int scanY = lineY;
		int width;
		int end;
		while (true) {
			if (textBytes[scanPos] == -1) {
				scanX += 5;
				for (; textBytes[scanPos] == -1; scanPos++);
			}
			if (textBytes[scanPos] == -2) return true;
			for (end = scanPos; textBytes[end] != -1 && textBytes[end] != -2; end++);
			width = textWidth(scanPos, end);
			if (scanX + width > lineLimit) {
				scanX = 0;
				scanY += 16;
				if (scanY + 16 > lineBottom) return false;
			}
			if (isBreakChar(textBytes[end - 1] & 0xff)) return true;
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

	/**
	 * An empty list opens nothing, and the script has already ended.
	 */
	private static void openKeyChoiceList() {
		if (listSize == 0) return;
		keyChoiceListOpen = true;
		layoutList();
	}

	private static void openFlagChoiceList() {
		if (listSize == 0) return;
		flagChoiceListOpen = true;
		layoutList();
	}

	private static void layoutList() {
		selectedChoice = 0;
		listFirstVisible = 0;
		listTextX = 13;
		listTextWidth = screenWidth - listTextX;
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
					sum += (countWrappedLines(listTextWidth, listItems[j + k], 
							listItems[j + k] + 1, 0) * 16) 
							+ textOffsetY;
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
		listState = 0;
	}

	private static void repaintChoiceList() {
		listState = 0;
	}

	private static void updateChoiceList() {
		// State 0 draws the frame, 1 the rows, and 2 waits for input. A move sets 1 again so the
		// rows are redrawn next frame. Case 2 falls through to 3 when isJustPressed(16) holds.
		switch (listState) {
		case 0:
			listState = 1;
			return;
		case 1:
			listState = 2;
			return;
		case 2:
			if (isJustPressed(1)) {
				if (selectedChoice > 0) {
					selectedChoice--;
					if (selectedChoice < listFirstVisible) {
						listFirstVisible = selectedChoice;
					}
					listState = 1;
				}
				return;
			}
			if (isJustPressed(2)) {
				if (selectedChoice < (listSize - 1)) {
					selectedChoice++;
					// Keeps selectedChoice inside the window of visibleRows starting at listFirstVisible.
					if ((selectedChoice - listFirstVisible) + 1 > visibleRows) {
						listFirstVisible++;
					}
					listState = 1;
				}
				return;
			}
			if (!isJustPressed(16)) return;
		case 3:
			pickChoice(selectedChoice);
		}
	}

	/**
	 * The list is closed before jumpTo, so the resumed script may open a new list.
	 */
	private static void pickChoice(int index) {
		if (flagChoiceListOpen) {
			flagChoiceListOpen = false;
			enterMatch(index);
		} else {
			keyChoiceListOpen = false;
			enterMatchWith(index);
		}
	}

	private static void drawList() {
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		setFontSprite(2, 0);
		switch (listState) {
		case 0:
			canvasGraphics.setColor(2442057);
			drawTopBorder(listY - 20);
			drawBottomBorder(listY + listHeight); 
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
		// The 7×7 clip shows one cell of uiImage centred on x, y.
		canvasGraphics.setClip(x, y, 7, 7);
		canvasGraphics.drawImage(uiImage, x - 22, y - 20, Graphics.TOP | Graphics.LEFT);
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawListRows() {
		canvasGraphics.setColor(2442057);
		canvasGraphics.fillRect(0, listY, screenWidth, listHeight);
		int rowY = listY;
		for (int row = listFirstVisible; row < listFirstVisible + visibleRows; row++) {
			if (selectedChoice == row) {
				// The selected row uses palette variant 1 of the font.
				setFontSprite(2, 1);
				drawCursor(6, rowY + textOffsetY);
			} else {
				setFontSprite(2, 0);
			}
			rowY += (drawWrappedText(listTextX, rowY, listTextWidth, 1000,
					listItems[row], listItems[row] + 1, 0, 4) * 16) + textOffsetY;
		}
		if (listFirstVisible > 0) {
			drawUpArrow(halfScreenWidth, listY - 10);
		} else {
			drawTopBorder(listY - 20);
		}
		if (listFirstVisible + visibleRows < listSize) {
			drawDownArrow(halfScreenWidth, listY + listHeight + 10);
		} else {
			drawBottomBorder(listY + listHeight);
		}
	}

	/**
	 * Layer 0 is never searched; the loop runs from the top layer down to 1.
	 */
	private static int findNearestEntry(int sprite) {
		int best = -1;
		setCellFromSprite(sprite);
		int baseX = curCellX;
		int baseY = curCellY;
		for (int dx = baseX - 1; dx <= baseX + 1; ++dx) {
			for (int dy = baseY - 1; dy <= baseY + 1; ++dy) {
				// Checks the 3×3 cells around the sprite on every layer from the top down to 1. On
				// equal distance the later candidate wins. Returns -1 when nothing is found.
				for (int k = layerCount - 1; k >= 1; --k) {
					int candidate;
					if ((candidate = findEntryAtCell(dx, dy, k)) >= 0) {
						if (best < 0)
							best = candidate;
						else {
							best = nearerEntry(sprite, best, candidate);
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

	private static int distanceSquared(int sprite, int entry) {
		int result = 0;
		// A linked entry is measured to its sprite's position, otherwise to its cell's centre at
		// toPixel + 32.
		if (entrySprites[entry] >= 0) {
			int other = entrySprites[entry];
			result = square(Math.abs(posX[sprite] - posX[other]))
					+ square(Math.abs(posY[sprite] - posY[other]));
		} else {
			setCellFromIndex(entryCells[entry]);
			int otherX = toPixel(curCellX) + 32;
			int otherY = toPixel(curCellY) + 32;
			result = square(Math.abs(posX[sprite] - otherX))
					+ square(Math.abs(posY[sprite] - otherY));
		}

		return result;
	}

	/**
	 * Ties go to second.
	 */
	private static int nearerEntry(int sprite, int first, int second) {
		if (distanceSquared(sprite, first) < distanceSquared(sprite, second)) return first;
		return second;
	}

	/**
	 * The order matters. The old map and view are dropped before the new map loads, to free
	 * memory. The limits are measured before initView. The four marker sprites are created right
	 * after clearSpriteFlags, so they take slots 0 to 3, the slots updateMarkers uses.
	 */
	private static void enterRoom() {
		clearSpriteFlags();
		resetSlots();
		clearMap();
		releaseView();
		collectGarbage();
		yieldToLoader();
		loadMap(currentRoom);
		yieldToLoader();
		measureMapLimits(true);
		// The top limit is fixed at three layers, replacing the measured one.
		topLimit = -layerHeight * 3;
		scrollTopLimit = topLimit - topHeadroom;
		initView();
		yieldToLoader();
		for (int i = 0; i < 4; i++) {
			createSprite(exclIndex, 0, 0, 0);
			setSpriteVisible(i, false);
		}
		resolveEntries();
		collectEntrances();
		int index;
		// arrivalEntrance below 0 means no target entrance. The player is then restored from a valid save, else
		// placed at the poid tile's cell, else at the first entrance cell, else at the origin.
		if (arrivalEntrance < 0) { 
			if (isSaveValid()) {
				if ((index = findCellWithTile(poidIndex)) >= 0) {
					setCellFromIndex(index);
					fillTiles(curCellX, curCellY, curCellZ, 1, 255);
				}
				spawnPlayer(0, 0, 1, 3);
				posX[playerSprite] = (short) savedPlayerX;
				posY[playerSprite] = (short) savedPlayerY;
			} else if ((index = findCellWithTile(poidIndex)) >= 0) {
				setCellFromIndex(index);
				fillTiles(curCellX, curCellY, curCellZ, 1, 255);
				spawnPlayer(curCellX, curCellY, curCellZ, arrivalFacing);
				snapshotState();
			} else if (entranceCount > 0) {
				setCellFromIndex(entranceCells[0]);
				spawnPlayer(curCellX, curCellY, curCellZ, arrivalFacing);
			} else
				spawnPlayer(0, 0, 1, 3);
		} else {
			if ((index = findCellWithTile(poidIndex)) >= 0) {
				setCellFromIndex(index);
				fillTiles(curCellX, curCellY, curCellZ, 1, 255);
			}
			if (entranceCount > 0) {
				setCellFromIndex(entranceCells[arrivalEntrance]);
				spawnPlayer(curCellX, curCellY, curCellZ, arrivalFacing);
				// Facings 0 and 4 move the player 32 px in direction 2, and 2 and 6 in direction 4. Other facings
				// do not move.
				if (arrivalFacing == 0) {
					moveByDirection(playerSprite, 2, 32);
				} else if (arrivalFacing == 2) {
					moveByDirection(playerSprite, 4, 32);
				} else if (arrivalFacing == 4) {
					moveByDirection(playerSprite, 2, 32);
				} else if (arrivalFacing == 6) {
					moveByDirection(playerSprite, 4, 32);
				}
			} else
				spawnPlayer(0, 0, 1, 3);
		}
		setCellFromSprite(playerSprite);
		int playerCellX = curCellX;
		int playerCellY = curCellY;
		// Removes only the first type-3 entry standing on the player's cell, along with its
		// linked sprite.
		for (int i = 0; i < entryCount; i++)
			if ((entryTypes[i] == 3)) {
				if (entryCells[i] >= 0) {
					setCellFromIndex(entryCells[i]);
					if ((playerCellX == curCellX) && (playerCellY == curCellY)) {
						fillTiles(curCellX, curCellY, curCellZ, 1, 255);
						entryCells[i] = -1;
						if (entrySprites[i] >= 0) {
							clearSprite(entrySprites[i]);
							entrySprites[i] = -1;
						}
						break;
					}
				}
		}
		roomEntryPending = true;
		scriptedWalkLeft = 0;
		focusCameraOnSprite(playerSprite);
		updateAllSlots();
		updateMarkers(true);
		requestRedraw();
	}

	private static int findCellWithTile(int tile) {
		for (int i = 0; i < cellData.length; i++) {
			// & 0xff makes stored bytes 128–255 compare as unsigned.
			if ((cellData[i] & 0xff) == tile)
				return i;
		}
		return -1;
	}

	private static void spawnPlayer(int x, int y, int z, int rotation) {
		playerSprite = createSprite(poidIndex, x, y, z);
		playerAnimSlot = allocSlot(playerSprite);
		initSlot(playerAnimSlot, pidlIndex, rotation, 0, true);
	}

	private static boolean isEntranceTile(int tile) {
		if (tile == eoidIndex)
			return true;
		return false;
	}

	private static void tryMovePlayer(int direction, int maxSteps, int stepSize) {
		if (probeMove(playerSprite, direction, maxSteps, false) == 0)
			tryUseExit(playerSprite, direction);
		// Only a probe result of 0 tries an exit. If that exit set var 0, or something is running,
		// the player is not moved.
		if (isRunning() || getVar(0) > 0) return;
		slideMove(playerSprite, direction, maxSteps, stepSize);
		updateMarkers(true);
	}

	private static void tryUseExit(int sprite, int dir) {
		setCellFromSprite(sprite);
		int px = curCellX;
		int py = curCellY;
		int pz = curCellZ;
		int odd = (dir & 1) > 0 ? 1 : 0;
		// Diagonal directions (odd) are split into their two neighbouring even directions,
		// wrapping with & 7. For example, dir 3 gives 2 and 4, and dir 7 gives 6 and 0. An even
		// dir gives itself twice. Both results are even, so each one indexes an x,y pair in
		// directionDeltas, and >> 1 turns it into 0–3.
		int dirA = dir - odd & 7;
		int dirB = dir + odd & 7;
		int hitKind = 0;
		// hitKind records which cell is used: 0 for the current one, 1 for one step back along
		// dirA, 2 for the dirB neighbour. A straight move whose step back is also blocked gives
		// up.
		if (!(isEntranceTile(getTile(px, py, pz)))) {
			px -= directionDeltas[dirA];
			py -= directionDeltas[dirA + 1];
			if (!isEntranceTile(getTile(px, py, pz))) {
				if (dirA == dirB)
					return;
				int nx = px + directionDeltas[dirA];
				int ny = py + directionDeltas[dirA + 1];
				// Undo the dirA step, then step back along dirB from the original cell.
				px = nx - directionDeltas[dirB];
				py = ny - directionDeltas[dirB + 1];
				if (!isEntranceTile(getTile(px, py, pz)))
					return;
				hitKind = 2;
			} else
				hitKind = 1;
		}
		int entranceIndex = findEntranceIndex(px, py, pz);
		int exit;
		// A negative result means no target. Otherwise targetSide, targetRoom and targetDoor are packed in bits 16–23,
		// 8–15 and 0–7.
		if ((exit = findDoorLink(mapId, entranceIndex, dirA >> 1, dirB >> 1)) < 0)
			return;
		int targetRoom = exit >> 8 & 0xFF;
		int targetDoor = exit & 0xFF;
		int targetSide = exit >> 16 & 0xFF;
		int doorSide = findDoorLink(targetRoom, targetDoor, targetSide, targetSide) >> 16 & 0xFF;
		if ((hitKind == 1) && (dirA >> 1 != doorSide))
			return;
		if ((hitKind == 2) && (dirB >> 1 != doorSide))
			return;
		// The player must sit at the matching edge of its cell (low six bits of the position 0 or
		// 62) before the target is taken. Other kinds add no condition.
		switch (doorSide << 1) {
		case 0:
			if ((posY[playerSprite] & 0x3F) > 0) return;
			break;
		case 2:
			if ((posX[playerSprite] & 0x3F) != 62) return;
			break;
		case 4:
			if ((posY[playerSprite] & 0x3F) != 62) return;
			break;
		case 6:
			if ((posX[playerSprite] & 0x3F) > 0) return;
		}
		arrivalFacing = oppositeDirection(targetSide << 1);
		currentRoom = targetRoom;
		arrivalEntrance = targetDoor;
		// Setting var 0 to 1 makes tryMovePlayer skip the ordinary move in the same call.
		setVar(0, 1);
		setVar(2, entranceIndex);
		setVar(3, 0);
		if (esalIndex >= 0) runScriptAt(esalIndex);
	}

	private static void collectEntrances() {
		entranceCount = 0;
		// Checks layer 1 of each cell. Stored values are cellData indices, the same form
		// findEntranceIndex compares with cellIndex.
		for (int i = 1; i < cellData.length; i += layerCount)
			if ((cellData[i] & 0xFF) == eoidIndex)
				entranceCells[entranceCount++] = i;
	}

	private static int findEntranceIndex(int x, int y, int z) {
		int cell = cellIndex(x, y, z);
		for (int i = 0; i < entranceCount; i++)
			if (cell == entranceCells[i])
				return i;
		return -1;
	}

	/**
	 * Uses the cell last set in curCellX, curCellY and curCellZ, so a setCellFromIndex or setCellFromSprite call must come first.
	 * tile gives the offsets and the height, and lift is added to posZ.
	 */
	private static void placeMarkerSprite(int slot, int tile, int lift) {
		posX[slot] = (short) (toPixel(curCellX) + 32);
		posY[slot] = (short) (toPixel(curCellY) + 32);
		posZ[slot] = (short) (toPixel(curCellZ) + lift + getTileHeight(tile) * 64);
		spriteOffsetX[slot] = tileOffsetX[tile];
		markerBaseY[slot] = tileOffsetY[tile];
		applyMarkerBob(slot);
		setSpriteVisible(slot, true);
	}
	

    /**
     * Hides sprite slots 0..3, then fills them in order. Every type-1 entry of the current room
     * gets a slot; the winner from selectNearest takes the next one.
     */
    private static void updateMarkers(boolean selectNearest) {
        for (int i = 0; i < 4; i++) {
            setSpriteVisible(i, false);
        }
        int best = -1;
        int out = 0;
        int cx = toCell(posX[playerSprite]);
        int cy = toCell(posY[playerSprite]);
        for (int i = 0; i < entryCount; i++) {
            if (entryRooms[i] == mapId) {
                if (entryTypes[i] == 1) {
                    setCellFromIndex(entryCells[i]);
                    spriteSegment[out] = (byte) getTileFrame(exclIndex);
                    placeMarkerSprite(out++, entryTileIds[i], 32);
                } else if (entryTypes[i] == 2 && selectNearest) {
                    setCellFromIndex(entryCells[i]);
                    // The test reads curCellX and curCellY right after setCellFromIndex, so that
                    // call must stay before it. The entry counts only if its cell lies within one
                    // cell of the player's cell.
                    if (Math.abs(curCellX - cx) <= 1 && Math.abs(curCellY - cy) <= 1) {
                        if (best < 0) {
                            best = i;
                        } else {
                            best = nearerEntry(playerSprite, best, i);
                        }
                    }
                } else if (selectNearest) {
                    if (best < 0) {
                        best = i;
                    } else {
                        best = nearerEntry(playerSprite, best, i);
                    }
                }
            }
        }
        // A winner is shown only when it is of type 2; winners of other types are chosen but not
        // drawn.
        if (best >= 0 && entryTypes[best] == 2) {
            setCellFromIndex(entryCells[best]);
            spriteSegment[out] = (byte) getTileFrame(flecIndex);
            placeMarkerSprite(out, entryTileIds[best], 0);
        }
    }

    private static void bobMarkers() {
        // The two orders wrap on their own, so they may differ in length.
        if (++markerBobIndex >= markerBobOffsets.length) {
            markerBobIndex = 0;
        }
        if (++arrowBobIndex >= arrowBobOffsets.length) {
            arrowBobIndex = 0;
        }
        for (int i = 0; i < 4; i++) {
            applyMarkerBob(i);
        }
    }

    private static void applyMarkerBob(int i) {
        if (spriteSegment[i] == getTileFrame(exclIndex)) {
            // Sprites whose kind matches exclIndex step through markerBobOffsets, all others through
            // arrowBobOffsets. The sum is cut to a byte.
            spriteOffsetY[i] = (byte) (markerBaseY[i] + markerBobOffsets[markerBobIndex]);
        } else {
            spriteOffsetY[i] = (byte) (markerBaseY[i] + arrowBobOffsets[arrowBobIndex]);
        }
    }

    /**
     * Clearing flag 16 keeps createSprite and setTileAt from marking the column as solid. The
     * change is made in the shared tile definition, so it holds for every later use of this tile
     * id.
     */
    private static int spawnEntity(int tile, int cell) {
        // Clears only bit 0x10 of the flags; the other bits are kept.
        tileFlags[tile] &= ~0x10;
        setCellFromIndex(cell);
        fillTiles(curCellX, curCellY, curCellZ, getTileHeight(tile), 255);
        int spriteIndex = createSprite(tile, curCellX, curCellY, curCellZ);
        // Entity sprites get a 32 by 32 footprint and block the player's probeMove.
        spriteWidth[spriteIndex] = 32;
        spriteDepth[spriteIndex] = 32;
        spriteCollides[spriteIndex] = true;
        return spriteIndex;
    }

    // Shows linked sprites near the player and hides the ones that moved away.
    private static void updateTargets() {
        for (int i = 0; i < entryCount; i++) {
            if (entryTypes[i] == 3 && entryCells[i] >= 0) {
                int dx = Math.abs(posX[playerSprite] - posX[entrySprites[i]]);
                int dy = Math.abs(posY[playerSprite] - posY[entrySprites[i]]);
                // The range is 64 on each axis, a square, not a circle. fillTiles runs only when
                // visibility changes, so repeated calls redraw nothing.
                if (dx <= 64 && dy <= 64) {
                    if (!isSpriteVisible(entrySprites[i])) {
                        setCellFromIndex(entryCells[i]);
                        fillTiles(curCellX, curCellY, curCellZ, getTileHeight(entryTileIds[i]), 255);
                        setSpriteVisible(entrySprites[i], true);
                    }
                } else if (isSpriteVisible(entrySprites[i])) {
                    setCellFromIndex(entryCells[i]);
                    fillTiles(curCellX, curCellY, curCellZ, 1, entryTileIds[i]);
                    setSpriteVisible(entrySprites[i], false);
                }
            }
        }
    }

    private static void faceMEntriesToPlayer() {
        computeScreenPos(posX[playerSprite], posY[playerSprite]);
        int playerScreenX = projectedX;
        for (int i = 0; i < mCount; i++) {
            int link;
            if ((link = entrySprites[mIndices[i]]) < 0) {
                continue;
            }
            computeScreenPos(posX[link], posY[link]);
            // Faces direction 5 when the entry's sprite is right of the player on screen, else 1.
            // Entries without a link are skipped.
            if (projectedX > playerScreenX) {
                playEntryIdleAnim(mIndices[i], 5);
            } else {
                playEntryIdleAnim(mIndices[i], 1);
            }
        }
    }

    /**
     * releaseView frees the back buffer while the mini-game owns the screen. Stage 1 of
     * updateCombo builds a new one with initView when the combo ends.
     */
    private static void startCombo() {
        releaseView();
        comboActive = true;
        comboStep = 0;
        cooldown = 0;
        // The background tile depends on the first combo value: 23 when it is 1, 25 otherwise.
        if (vmArgs[0] == 1) {
            tileImage = loadResourceImage(23);
        } else {
            tileImage = loadResourceImage(25);
        }
        comboBoardImage = loadResourceImage(8);
        comboCursorImage = loadResourceImage(9);
        comboArrowsImage = loadResourceImage(10);
        startSwingCcw();
        // false shows only the type-1 entries; no nearest entry is picked.
        updateMarkers(false);
        historyLength = 0;
        comboStage = 0;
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
     * Runs comboStage 0 (wait for the swing, then show the intro slide) -> 2 (take input) -> 3 (start
     * the clockwise swing) -> 1 (wait for it, then return to the map).
     */
    private static void updateCombo() {
        if (comboStage == 0) {
            if (!isSwinging()) {
                if (comboIntroSlideId >= 0) {
                    openSpeech(0, comboIntroSlideId);
                }
                comboStage = 2;
            }
            return;
        }
        if (comboStage == 1) {
            if (!isSwinging()) {
                releaseMinigameImages();
                initView();
                focusCameraOnSprite(playerSprite);
                requestRedraw();
                comboActive = false;
                playTrack(1, true);
            }
            return;
        }
        if (comboStage == 3) {
            startSwingCw();
            comboStage = 1;
            return;
        }
        // Checked before the cooldown so the final hit ends the combo without waiting for the
        // cooldown to run out.
        if (comboStep == argCount - 1) {
            if (comboDoneSlideId >= 0) {
                openSpeech(0, comboDoneSlideId);
            }
            comboStage = 3;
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
        // Blocks further input for five updates; drawCombo also nudges the cursor by cursorNudgeOffsets
        // while this is above zero.
        cooldown = 5;
        // a new attempt starts after a missed input
        if (historyLength > 0 && inputHistory[historyLength - 1] >= 4) {
            historyLength = 0;
        }
        // comboStep + 1 stays in range because updateCombo stops taking input once comboStep
        // reaches argCount - 1, so inputHistory never holds more than argCount - 1 entries.
        if (vmArgs[comboStep + 1] == lastInput) {
            comboStep++;
            inputHistory[historyLength++] = lastInput;
            playTrack(3, false);
        } else {
            comboStep = 0;
            // Misses are stored as input + 4, so history values 0..3 are hits and 4..7 are misses;
            // drawCombo draws the two kinds from sprite rows 1 and 2.
            inputHistory[historyLength++] = lastInput + 4;
            playTrack(4, false);
            if (comboMissSlideId >= 0) {
                openSpeech(0, comboMissSlideId);
            }
        }
    }

    private static void releaseMinigameImages() {
        tileImage = null;
        comboBoardImage = null;
        comboCursorImage = null;
        comboArrowsImage = null;
    }

    private static void drawCombo() {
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
                canvasGraphics.drawImage(tileImage, x, y + top, Graphics.TOP | Graphics.LEFT);
            }
        }
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Black bars above and below when the screen is taller than the 128-pixel panel.
        if (top > 0) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, screenWidth, top);
            canvasGraphics.fillRect(0, top + 128, screenWidth, screenHeight - top - 128);
        }
        canvasGraphics.drawImage(comboBoardImage, left + 27, top + 26, Graphics.TOP | Graphics.LEFT);
        // comboArrowsImage is a grid of 4 columns by 3 rows: row 0 arrows, row 1 hits, row 2 misses.
        int cellW = comboArrowsImage.getWidth() >> 2,
                cellH = comboArrowsImage.getHeight() / 3;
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
            drawSheetCell(icon, row, historyX + h * (cellW + 2), historyY);
        }
        // The four arrows move towards and away from the panel centre as pulseIndex steps through
        // pulseTable.
        if (comboStage == 2 && shownText < 0) {
            canvasGraphics.translate(left + 64, top + 62);
            int pulse = pulseTable[pulseIndex];
            drawSheetCell(0, 0, 0, -32 + pulse);
            drawSheetCell(1, 0, 0, 32 - pulse);
            drawSheetCell(2, 0, -32 + pulse, 0);
            drawSheetCell(3, 0, 32 - pulse, 0);
            canvasGraphics.translate(-(left + 64), -(top + 62));
        }
        left += 63;
        top += 18;
        if (cooldown > 0) {
            // lastInput must be 0..3 so that it indexes a pair in cursorNudgeOffsets.
            left += cursorNudgeOffsets[lastInput * 2];
            top += cursorNudgeOffsets[lastInput * 2 + 1];
        }
        canvasGraphics.drawImage(comboCursorImage, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws cell (column, row) of comboArrowsImage centred on (x, y), clipped to one cell; the clip in
     * force before the call is restored.
     */
    private static void drawSheetCell(int column, int row, int x, int y) {
        int clipX = canvasGraphics.getClipX(),
                clipY = canvasGraphics.getClipY(),
                clipWidth = canvasGraphics.getClipWidth(),
                clipHeight = canvasGraphics.getClipHeight(),
                cellW = comboArrowsImage.getWidth() >> 2,
                cellH = comboArrowsImage.getHeight() / 3,
                cx = x - (cellW >> 1),
                cy = y - (cellH >> 1);
        canvasGraphics.clipRect(cx, cy, cellW, cellH);
        // The sheet is shifted until the wanted cell lies under the clip.
        canvasGraphics.drawImage(comboArrowsImage, cx - cellW * column, cy - cellH * row, Graphics.TOP | Graphics.LEFT);
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void startLayout(int mode) {
        if (mode == 1) {
            puzzleTargets = firstPuzzleTargets;
            puzzleSpriteId = 4;
        } else if (mode == 2) {
            puzzleTargets = secondPuzzleTargets;
            puzzleSpriteId = 5;
        } else {
            // Any other mode returns before the scene or any image is touched.
            return;
        }
        releaseView();
        loadSprite(puzzleSpriteId);
        puzzleSprite = sprites[puzzleSpriteId];
        setFrame(puzzleSpriteId, 0);
        puzzleCursorImage = loadResourceImage(26);
        if (mode == 1) {
            tileImage = loadResourceImage(23);
        } else {
            tileImage = loadResourceImage(24);
        }
        comboArrowsImage = loadResourceImage(10);
        // puzzleTargets holds one x,y pair per piece, relative to the board's inner corner at (42,
        // 48).
        pieceCount = puzzleTargets.length >> 1;
        pieceXY = new int[pieceCount * 2];
        pieceTargetXY = new int[pieceCount * 2];
        pieceDone = new byte[pieceCount];
        // scatter every piece but the fixed one over distinct free slots
        int used = 0;
        for (int i = 0; i < pieceCount; i++) {
            if (i != 8) {
                // Probes forward from a random slot to the next free one. There are 8 slots, so
                // with nine pieces the eight loose ones fill them all.
                int slot = randomRange(0, (slotPositions.length >> 1) - 1);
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
                    pieceXY[i * 2] = 42 - puzzleSprite.widths[i] - 1;
                } else if (slotPositions[slot * 2] == 133) {
                    pieceXY[i * 2] = slotPositions[slot * 2] + 1;
                } else {
                    pieceXY[i * 2] = slotPositions[slot * 2] - (puzzleSprite.widths[i] >> 1);
                }
                // Slot y 0 puts the piece just above the board edge at 48, and 160 just below it.
                // Other values centre the piece vertically.
                if (slotPositions[slot * 2 + 1] == 0) {
                    pieceXY[i * 2 + 1] = 48 - puzzleSprite.heights[i] - 1;
                } else if (slotPositions[slot * 2 + 1] == 160) {
                    pieceXY[i * 2 + 1] = slotPositions[slot * 2 + 1] + 1;
                } else {
                    pieceXY[i * 2 + 1] = slotPositions[slot * 2 + 1] - (puzzleSprite.heights[i] >> 1);
                }
                pieceDone[i] = 0;
            }
        }
        for (int i = 0; i < pieceCount; i++) {
            pieceTargetXY[i * 2] = puzzleTargets[i * 2] + 42;
            pieceTargetXY[i * 2 + 1] = puzzleTargets[i * 2 + 1] + 48;
        }
        // Piece 8 starts on its target and counts as placed, so puzzleTargets must hold more than 8
        // pairs.
        pieceXY[16] = pieceTargetXY[16];
        pieceXY[17] = pieceTargetXY[17];
        pieceDone[8] = 1;
        // Centres the 176x208 board; with a screen width of 240 this gives puzzleBoardX 32. The cursor
        // starts at the board centre (88, 104).
        puzzleBoardX = screenWidth - 176 >> 1;
        puzzleBoardY = screenHeight - 208 >> 1;
        puzzleCursorX = 88;
        puzzleCursorY = 104;
        dragIndex = -1;
        startSwingCcw();
        updateMarkers(false);
        layoutStage = 0;
        layoutActive = true;
    }

    /**
     * Runs layoutStage 0 (intro slide) -> 1 (play) -> 4 (recentre) -> 2 (start the swing) -> 3 (wait,
     * then release and return to the map).
     */
    private static void updateLayout() {
        if (layoutStage == 0) {
            if (!isSwinging()) {
                if (layoutIntroSlideId >= 0) {
                    openSpeech(0, layoutIntroSlideId);
                }
                layoutStage = 1;
            }
            return;
        }
        if (layoutStage == 3) {
            if (!isSwinging()) {
                releaseLayout();
                initView();
                focusCameraOnSprite(playerSprite);
                requestRedraw();
                layoutActive = false;
            }
            return;
        }
        if (layoutStage == 2) {
            startSwingCw();
            layoutStage = 3;
            return;
        }
        if (layoutStage == 4) {
            // slide the board back to the centre before finishing
            int targetX = screenWidth - 176 >> 1;
            // Moves one pixel per axis per update until the board is centred again.
            if (puzzleBoardX > targetX) {
                --puzzleBoardX;
            } else if (puzzleBoardX < targetX) {
                ++puzzleBoardX;
            }
            int targetY = screenHeight - 208 >> 1;
            if (puzzleBoardY > targetY) {
                --puzzleBoardY;
            } else if (puzzleBoardY < targetY) {
                ++puzzleBoardY;
            }
            if (puzzleBoardX == targetX && puzzleBoardY == targetY) {
                if (layoutDoneSlideId >= 0) {
                    openSpeech(0, layoutDoneSlideId);
                }
                layoutStage = 2;
            }
            return;
        }
        if (allPlaced()) {
            layoutStage = 4;
            return;
        }
        if (isPressed(1)) {
            // The cursor moves 4 pixels per update and stays within the board, 0..176 by 0..208.
            puzzleCursorY = Math.max(0, puzzleCursorY - 4);
        } else if (isPressed(2)) {
            puzzleCursorY = Math.min(208, puzzleCursorY + 4);
        }
        if (isPressed(4)) {
            puzzleCursorX = Math.max(0, puzzleCursorX - 4);
        } else if (isPressed(8)) {
            puzzleCursorX = Math.min(176, puzzleCursorX + 4);
        }
        // Scrolls the board when the cursor passes a screen edge, so the part under the cursor
        // comes into view.
        if (puzzleCursorX + puzzleBoardX < 0) {
            puzzleBoardX = -puzzleCursorX;
        } else if (puzzleCursorX + puzzleBoardX >= screenWidth) {
            puzzleBoardX = screenWidth - puzzleCursorX;
        }
        if (puzzleCursorY + puzzleBoardY < 0) {
            puzzleBoardY = -puzzleCursorY;
        } else if (puzzleCursorY + puzzleBoardY >= screenHeight) {
            puzzleBoardY = screenHeight - puzzleCursorY;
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
                if ((nearest = findPieceUnderCursor()) >= 0) {
                    dragIndex = nearest;
                }
            }
        }
        if (dragIndex >= 0) {
            // The carried piece is kept centred on the cursor.
            pieceXY[dragIndex * 2] = puzzleCursorX - (puzzleSprite.widths[dragIndex] >> 1);
            pieceXY[dragIndex * 2 + 1] = puzzleCursorY - (puzzleSprite.heights[dragIndex] >> 1);
        }
    }

    private static void releaseLayout() {
        puzzleSprite = null;
        pieceXY = null;
        pieceTargetXY = null;
        pieceDone = null;
        // puzzleSpriteId must still hold the sprite id set by startLayout, so this runs before another
        // startLayout.
        unloadSprite(puzzleSpriteId);
        puzzleCursorImage = null;
        tileImage = null;
        comboArrowsImage = null;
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
    private static int findPieceUnderCursor() {
        int best = -1, bestDist = -1;
        for (int i = 0; i < pieceCount; i++) {
            if (pieceDone[i] <= 0) {
                int x = pieceXY[i * 2];
                short w = puzzleSprite.widths[i];
                // Edges count as inside on both axes. Placed pieces are skipped, and on equal
                // distance the lower index wins.
                if (puzzleCursorX >= x && puzzleCursorX <= x + w) {
                    int y = pieceXY[i * 2 + 1];
                    short h = puzzleSprite.heights[i];
                    if (puzzleCursorY >= y && puzzleCursorY <= y + h) {
                        int distX = x + (w >> 1) - puzzleCursorX;
                        int distY = y + (h >> 1) - puzzleCursorY;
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
     * drawArgs slots 2..5 take the frame rectangle, 6..8 are cleared, and 0..1 take the screen
     * position read by drawImageRegion.
     */
    private static void drawPiece(int index, int x, int y) {
        drawArgs[2] = puzzleSprite.xs[index];
        drawArgs[3] = puzzleSprite.ys[index];
        drawArgs[4] = puzzleSprite.widths[index];
        drawArgs[5] = puzzleSprite.heights[index];
        drawArgs[6] = 0;
        drawArgs[7] = 0;
        drawArgs[8] = 0;
        selectFrameImage();
        drawArgs[0] = x;
        drawArgs[1] = y;
        drawImageRegion();
    }

    private static void drawLayout() {
        int clipX = canvasGraphics.getClipX(), clipY = canvasGraphics.getClipY(), clipWidth = canvasGraphics.getClipWidth(), clipHeight = canvasGraphics.getClipHeight();
        if (puzzleBoardX > 0 || puzzleBoardY > 0) {
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        }
        canvasGraphics.clipRect(0, puzzleBoardY, screenWidth, 208);
        // A screen wider than the board gets the tile over its whole width in screen coordinates;
        // otherwise only the board area is tiled, after the translate.
        if (176 < screenWidth) {
            for (int y = puzzleBoardY; y < puzzleBoardY + 208; y += tileImage.getHeight()) {
                for (int x = 0; x < screenWidth; x += tileImage.getWidth()) {
                    canvasGraphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        canvasGraphics.translate(puzzleBoardX, puzzleBoardY);
        if (176 >= screenWidth) {
            for (int y = 0; y < 208; y += tileImage.getHeight()) {
                for (int x = 0; x < 176; x += tileImage.getWidth()) {
                    canvasGraphics.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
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
        if (layoutStage == 1) {
            if (dragIndex < 0) {
                canvasGraphics.clipRect(puzzleCursorX - 8, puzzleCursorY - 8, 16, 16);
                canvasGraphics.drawImage(puzzleCursorImage, puzzleCursorX - 8, puzzleCursorY - 8, Graphics.TOP | Graphics.LEFT);
            } else {
                // While carrying a piece, the second 16-pixel row of puzzleCursorImage is shown,
                // clipped to 13x11.
                canvasGraphics.clipRect(puzzleCursorX - 6, puzzleCursorY - 5, 13, 11);
                canvasGraphics.drawImage(puzzleCursorImage, puzzleCursorX - 6, puzzleCursorY - 5 - 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        canvasGraphics.translate(-puzzleBoardX, -puzzleBoardY);
        // Restores the clip saved on entry, which also undoes the clipRect calls made above.
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // arrows towards the parts of the board that are off screen
        if (layoutStage == 1) {
            int cellW = comboArrowsImage.getWidth() >> 2,
                    cellH = comboArrowsImage.getHeight() / 3;
            if (puzzleBoardY < 0) {
                drawSheetCell(0, 0, halfScreenWidth, cellH >> 1);
            }
            if (puzzleBoardY + 208 > screenHeight) {
                drawSheetCell(1, 0, halfScreenWidth, screenHeight - (cellH >> 1));
            }
            if (puzzleBoardX < 0) {
                drawSheetCell(2, 0, cellW >> 1, halfScreenHeight);
            }
            if (puzzleBoardX + 176 > screenWidth) {
                drawSheetCell(3, 0, screenWidth - (cellW >> 1), halfScreenHeight);
            }
        }
    }

    /**
     * Called by LoaderThread mode 0, on the loader thread.
     */
    public static void runTask() {
        loadGameTask();
    }
}
