/*
 * Runs a whole stacking game on a 128 by 128 canvas, drawn in 2D with MIDP graphics and in 3D with
 * the MascotCapsule v3 library. A background thread first loads fonts, strings, sprite tables,
 * sounds, textures and models while it shows a splash and a progress bar. It then loops forever
 * asking for repaints, and each paint call runs frame(), which applies a pending screen change or
 * deferred menu action, or else draws the loading, menu, name entry, quit or game screen. Key
 * callbacks set bits in keyMask that expire 450 ms after the last press and handle menu keys at
 * once, while the game reads keyMask every frame. Almost all state is static and shared by the
 * boot thread, paint and key callbacks; the game keeps a ring of lanes holding stacks of stones
 * that resolveMatches scans for runs, and settings, high scores and a small save go to record
 * stores.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static state is read and written both by the boot thread and by the paint and key callbacks;
 * only the repaint calls in the run loop sit in a synchronized block.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{
    /**
     * Frame ids drawn beside help text; entry i goes with the i-th picture mark that wrapText
     * finds, so its length must cover the marks in any help text.
     */
    public static final int[] helpIllustrations = { 11 };
    /**
     * drawGraphics is the target of every drawing helper below; useScreen and useBackBuffer swap
     * it between the canvas graphics handed to paint and the back buffer, so a helper draws
     * wherever the last switch pointed.
     */
    public static Graphics screenGraphics, drawGraphics;
    /**
     * Menus render their fixed parts into this buffer once per construction and drawMenu blits it
     * each frame, which is what lets a list scroll as a ring of row slots.
     */
    public static Image backBuffer = Image.createImage(128, 128);
    public static Graphics backBufferGraphics = backBuffer.getGraphics();
    /**
     * Sprite part table, one entry per index s: a source rectangle spriteX, spriteY, spriteW,
     * spriteH with transform spriteTransform inside the image sprites[spriteImage[s]].
     */
    public static byte   spriteImage[];
    public static byte   spriteX[];
    public static byte   spriteY[];
    public static byte   spriteW[];
    public static byte   spriteH[];
    public static short  spriteTransform[];
    /**
     * frameStart[i] is where frame i begins in the part lists below; partSprites holds sprite
     * indexes and partX and partY the offsets, and each frame's list ends with a negative sprite
     * index.
     */
    public static short  frameStart[];
    public static byte   partX[];
    public static byte   partY[];
    public static short  partSprites[];
    /**
     * Image slots addressed by resource id; loadSprite fills them and clearSprite frees them.
     */
    public static final Image[] sprites = new Image[15];
    // right shift per alignment: 31 keeps the left edge, 1 centers, 0 aligns right
    private static final int[] alignShifts = { 31, 1, 0 };
    /**
     * String table: string i runs from textData[textOffsets[i]] up to, not including,
     * textOffsets[i + 1], so there is one more offset than strings. Bytes are glyph indexes, and
     * small negative bytes act as layout codes for wrapText.
     */
    public static short  textOffsets[];
    public static byte   textData[];
    /**
     * Per-font glyph tables for fonts 0 and 1, filled by loadFont: source position and width per
     * glyph, one height per font, a fixed advance used for negative codes, and extra spacing added
     * after each glyph.
     */
    private static final byte[][] glyphSrcX = new byte[2][];
    private static final byte[][] glyphSrcY = new byte[2][];
    private static final byte[][] glyphWidths = new byte[2][];
    private static final byte[] glyphHeights = new byte[2];
    private static final byte[] glyphAdvance = new byte[2];
    private static final byte[] glyphSpacing = new byte[2];
    private static final Image[] fontImages = new Image[2];
    public static final char[][] cubeClips = {};
    /**
     * Number of high score rows that fit the list: rowCountFor(14, 114, 15) is (114 - 14 - 6) / 15
     * = 6, below the cap of 10, so the score tables have 6 entries and lastRank is 5.
     */
    public static final int rankCount = Math.min(10, rowCountFor(14, 114, 15));
    public static final int lastRank = rankCount - 1;
    /**
     * Menu style tables, indexed by the style number in a menu's first short. menuDataSources
     * picks how rows are filled: 0 text ids, 1 the same with a movable cursor, 2 wrapped help
     * text, 3 the high score table.
     */
    public static final byte[] menuDataSources = { 1, 1, 2, 2, 3, 2 };
    public static final byte[] menuAlignments = {};
    public static final byte[] menuFonts = { 0, 0, 0, 0, 0, 0 };
    /**
     * Row height in pixels per style; menuTextOffsets is how far the text sits below the top of
     * its row.
     */
    public static final byte[] menuItemHeights = { 15, 15, 15, 15, 15, 9 };
    public static final byte[] menuTextOffsets = { 2, 2, 2, 2, 2, -1 };
    /**
     * The splash stays up until splashDeadline, which is set splashDelay ms after the splash is
     * first drawn.
     */
    public static long splashDeadline;
    public static long splashDelay = 3000L;
    /**
     * Loading screen phase: 0 draw the splash, 1 splash shown and waiting, 2 draw the loading
     * picture, 3 extend the progress bar. It starts at 4 so updateLoading draws nothing until
     * showSplash sets 0.
     */
    private static int    loadPhase = 4;
    /**
     * frameCounter counts loading steps taken by tick; loadStartFrame is the step at which the bar
     * appeared, so the bar fills from there toward step 10.
     */
    public static int frameCounter = 0;
    public static int loadStartFrame = 0;
    /**
     * Layout of the menu on screen, set by constructMenu and read by drawMenu, drawItem and
     * drawValue. On the main menu visibleCount and rowIndent are reused for the previous cursor
     * and the slide offset.
     */
    public static boolean scrollable;
    public static boolean scrollingRow;
    public static int rowKind;
    public static int itemHeight;
    public static int itemGapY;
    public static int originX;
    public static int rowWidth;
    public static int markWidth;
    public static int rowIndent;
    public static int textAlign;
    public static int listY;
    public static int fontId;
    /**
     * Active menu record: [0] style, [1] title text, [2] left and [3] right softkey texts, [4]
     * cursor, [5] action for action 21, item text ids from [6], then for cursor menus one action
     * code per item. The cursor is written back into this shared array, so it survives leaving and
     * re-entering the menu.
     */
    public static short[] currentMenu;
    /**
     * Bit i hides item i and makes the cursor skip it.
     */
    public static int lockedMask;
    public static int itemCount;
    public static int scrollOffset;
    public static int visibleCount;
    /**
     * Cursor to force on the next menu construction; -1 keeps the stored one.
     */
    public static int pendingCursor = -1;
    /**
     * Auto-repeat schedule for list scrolling, and the time the main menu slide began.
     */
    private static long nextRepeatTime;
    private static long pressStartTime;
    /**
     * Name typed on the entry screen as glyph indexes, at most 31 bytes; its length is saved with
     * the settings, so the next entry starts from the last name.
     */
    public static byte[] enteredName = new byte[31];
    public static int enteredLength;
    /**
     * Rank just written by name entry, marked once on the next score list and then set back to -1.
     */
    public static int highlightIndex = -1;
    /**
     * High score table, best first; names are fixed 31-byte buffers with a separate length.
     */
    public static final byte[][] hiscoreNames = new byte[rankCount][31];
    public static final byte[] hiscoreLengths = new byte[rankCount];
    public static final int[] hiscoreScores = new int[rankCount];
    /**
     * Source bytes and the range that wrapText splits into lines.
     */
    public static byte[] rowSource;
    public static int rowStartOffset;
    public static int rowEndOffset;
    /**
     * lineStarts[i] is the source offset of wrapped line i, which ends one byte before
     * lineStarts[i + 1], dropping the break byte. pictureLines holds the line index where each
     * picture mark falls.
     */
    private static final int[] lineStarts = new int[100];
    private static final int[] pictureLines = new int[10];
    private static int pictureCount;
    /**
     * Current screen: 100 loading, 101 game, 102 name entry, 103 quit prompt, 120 and above a menu
     * from menuData[screenState - 120].
     */
    public static int screenState = 100;
    /**
     * Requested change, 0 for none. Values 100 to 199 switch screens in changeState; 200 and above
     * become pendingAction and run one frame later through runMenuAction.
     */
    public static int nextState = 0;
    public static int pendingAction = 0;
    private static final short[] emptyShorts = {};
    public static short[][] menuData = {};
    /**
     * Menu setting 0 to 2 that is copied into speedTier when a game starts; the drop interval is
     * 1000 - speedTier * 250 ms, so 1000, 750 or 500.
     */
    public static int difficulty = 1;
    public static boolean showNextFigure = true;
    private static boolean settingsDirty;
    private static boolean introShown;
    /**
     * hasSave means a save record exists; firstRun makes the first continue show the level banner
     * instead of opening paused.
     */
    public static boolean hasSave;
    public static boolean firstRun = true;
    /**
     * Bit n is set while action n is held; see mapKey for the action numbers.
     */
    public static int keyMask;
    /**
     * Progress needed to finish a level, indexed by stoneTypeCount - 3; stoneTypeCount stays
     * within 3 to 9, so all 7 entries are reachable.
     */
    private static final int[] scoreThresholds = { 20, 35, 40, 45, 50, 55, 65 };
    /**
     * HUD sprite placement, computed in initLevels from the size of sprite 7; hudOffset also lifts
     * the 3D scene center.
     */
    public static int hudY;
    public static int hudWidth;
    public static int hudHalfHeight;
    public static int hudX;
    public static int hudOffset;
    public static int speedTier;
    public static boolean gameShowNextFigure;
    public static boolean paused;
    public static boolean resumeAvailable;
    public static long gameTime;
    public static long lastTick;
    /**
     * Screen point the 3D figures are projected around.
     */
    public static int centerX;
    public static int centerY;
    /**
     * The board is a ring of laneCount lanes, each a column of laneLength cells; initLevels sets
     * 10 and 12.
     */
    public static int laneLength;
    public static int laneCount;
    /**
     * Light parameters and the camera's distance from the tower axis.
     */
    private static int lightA = 3730;
    private static int lightB = 1626;
    private static int orbitRadius = 400;
    /**
     * Angle of one lane in units where 4096 is a full turn; loadBoards sets it to 4096 /
     * laneCount, 409 for 10 lanes.
     */
    public static int laneStep = 100;
    /**
     * Orbit speed per frame while paused and a left or right key is held.
     */
    public static int turnSpeed = 80;
    /**
     * angle is where the view should face; viewAngle is the smoothed value that updateCamera
     * actually uses.
     */
    public static int angle;
    /**
     * Clear animation counter: 0 idle, grows each step; flagged stones flash below 10, fly off as
     * shards from 10, and are removed at 31.
     */
    public static int pendingRows;
    /**
     * Remaining travel of the spin figure; -15 means no spin is running.
     */
    public static int spinTimer;
    public static int frameParity;
    /**
     * Level number, progress toward the next level, position 0 to 2 in the three-level cycle, and
     * how many stone types random pieces draw from.
     */
    public static int level = 1;
    public static int progress;
    public static int levelCycle;
    public static int stoneTypeCount = 3;
    /**
     * scoreTotal is the real score; scoreShown counts up toward it in steps of 10 while
     * pendingScore holds the rest.
     */
    public static int scoreTotal;
    public static int scoreShown;
    /**
     * Set to 1 while resetFlags rolls the first pieces, so they skip the special first-stone
     * chances in randomRow.
     */
    public static int firstRoll;
    /**
     * Camera tilt away from the tower axis; resetFlags restores 910.
     */
    public static int tiltAngle = 910;
    /**
     * Lane and bottom row of the falling three-stone piece.
     */
    public static int cursorLane;
    public static int cursorRow;
    /**
     * moveTime is the rotate animation position and spinFrame the spin figure's frame, both in
     * action table frame units.
     */
    public static int moveTime;
    public static int spinFrame;
    private static int prevAngle;
    public static int viewAngle;
    /**
     * Number of clears in the current chain; scoreRows multiplies points by this plus one.
     */
    public static int clearStreak;
    public static int lastScore;
    public static int pendingScore;
    public static int bonusTimer;
    public static int bonusLevel;
    /**
     * Measured frames per second, never below 1; animation steps divide by it.
     */
    public static int fps = 30;
    /**
     * Rotation animation: 0 none, 1 runs activeActionB, 2 runs activeActionA; the piece's stones
     * shift when it ends.
     */
    public static int moveState = 0;
    private static int bestRun;
    public static int frameCount;
    private static int animTick;
    private static int skipCounter;
    private static int colorPhase;
    /**
     * Frame countdowns for the level banner, the level end text, the win banner and the game over
     * text, each 0 when off.
     */
    public static int introTimer = 0;
    public static int tutorialEndTimer;
    public static int clearTimer;
    /**
     * Tutorial state: 0 off, positive while scripted steps run, -1 while a clear animates inside
     * the tutorial, set back to 30 after it.
     */
    public static int demoState;
    public static int comboCount;
    /**
     * Height lanes are filled to during the level end rise, lowered by one as each bottom row is
     * cleared.
     */
    public static int riseRows;
    public static int endTimer = 0;
    public static int warnTimer = 0;
    public static int overTimer = 0;
    /**
     * 0 idle, 1 and up while a spin runs and raised by fire presses, 200 after the spin flagged a
     * row for clearing.
     */
    public static int specialState = 0;
    /**
     * Tallest column, recomputed on each drawn frame.
     */
    public static int maxColumnCount = 0;
    /**
     * Row the spin clears and the bomb figure is drawn at.
     */
    public static int bombRow;
    public static int spareA;
    public static int mascotFrame;
    public static int specialFrame;
    /**
     * Horizontal positions of the two drifting background sprites; stoneSlotA and stoneSlotB are
     * their vertical positions, -1 until first placed.
     */
    public static int stonesX;
    public static int stonesY;
    public static int stoneSlotA = -1;
    public static int stoneSlotB = -1;
    /**
     * Background scroll bookkeeping: x of the sprite 3 tiles this frame and last, so turning the
     * view also moves the drifting sprites.
     */
    public static int scrollDir;
    public static int lastCanvasPos;
    public static int canvasPos;
    /**
     * Bombs left; -1 after the last one is used, which keeps the bomb key off until a level up
     * gives one.
     */
    public static int bombCount;
    private static int shiftDelta;
    /**
     * Tutorial script positions into stagePatterns, stageBounds and stageEvents.
     */
    private static int stageIndex;
    private static int boundIndex;
    private static int eventIndex;
    /**
     * Set by randomRow and cleared by playSound(1); scoreRows plays sound 2 for a new piece only
     * while it is set.
     */
    public static boolean rolled;
    /**
     * Game times of the last lane move and last rotation, used for key repeat and the camera
     * tween.
     */
    private static long lastMoveTime;
    private static long lastRotateTime;
    /**
     * Game time of the next drop step; dropOffset is how long is left until it, kept so the piece
     * can be drawn between rows.
     */
    public static long nextEventTime;
    public static long lastFpsTime = System.currentTimeMillis();
    public static long dropOffset;
    private static boolean blinkOn;
    private static boolean warnedOnce;
    private static boolean comboStarted;
    /**
     * Level cycle variants: patternA lets random pieces start with a wildcard stone, patternB with
     * a stone that never matches.
     */
    public static boolean patternA;
    public static boolean patternB;
    public static boolean gameOver = false;
    /**
     * fastFall makes the next drop steps 1 ms apart; keyHeld is true while a key auto-repeats and
     * shortens the move and rotate delays.
     */
    public static boolean fastFall = false;
    public static boolean keyHeld = false;
    /**
     * lockedDrop marks the current piece as the bomb piece that digs out its lane instead of
     * stacking; prevLocked keeps it aside during a spin.
     */
    public static boolean lockedDrop = false;
    public static boolean prevLocked = false;
    /**
     * Sounds queued by tutorial scoring, played on the next update.
     */
    public static boolean sfxPending;
    public static boolean clearPending;
    /**
     * Floating score popups: [0] points, [1] y; a slot is in use while y is at least 20, and it
     * rises 3 px per unpaused frame.
     */
    public static int rowMeta[][] = new int[10][2];
    /**
     * board[lane][row], row 0 at the bottom. The low byte is the stone: 255 empty, 9 never
     * matches, 10 wildcard, 14 and 15 special fills. The high byte holds match flags, so a cell
     * with any bit of 0xFF00 set is being cleared.
     */
    public static short board[][];
    public static short boardCopy[][];
    /**
     * Filled cells per lane; cells at or above this index are free.
     */
    public static byte  columnHeights[];
    /**
     * Falling piece as three stone values with index 0 lowest; nextRow is the preview. Special
     * pieces hold 28.
     */
    public static byte pendingRow[];
    public static byte[] nextRow;
    /**
     * Piece model bytes, kept after loadBoards so loadFigures can build the shard figure from the
     * same data.
     */
    public static byte figureBytes[];
    public static final byte[] emptyRow = {};
    public static final byte[] emptyBytes = {};
    public static final byte[][] stagePatterns = {};
    public static final byte[][] stageEvents = {};
    public static final byte[][] stageBounds = {};
    public static final byte[][] stageTriggers = {};
    /**
     * effectMain draws most figures with semi-transparency; effectSpecial has its own light.
     */
    public static Effect3D effectMain = new Effect3D();
    public static Effect3D effectSecondary = new Effect3D();
    private static Effect3D effectSpecial = new Effect3D();
    public static Light mainLight = new Light(new Vector3D(-146, 293, 439), lightA, lightB);
    public static Figure towerFigure, stackFigure, pieceFigure, shardFigure,
                         spinFigure, bombFigure, mascotFigure, specialFigure;
    /**
     * Textures from the stones resource: a stone value v uses texture v >> 1, the wildcard 10 uses
     * 5, 6 is the clearing flash and 0 fills empty slots. columnTextures is the per-slot list of
     * the column model, rewritten for each lane before it is drawn.
     */
    public static Texture[] stoneTextures = new Texture[8];
    public static Texture[] columnTextures;
    public static Texture[] pieceTextures = new Texture[3];
    public static Texture towerTexture;
    public static Texture mascotTexture;
    public static FigureLayout towerLayout  = new FigureLayout();
    public static FigureLayout pieceLayout, spinLayout;
    /**
     * tmpTrans is scratch space shared by every layout builder, so none of them may call another
     * while building.
     */
    public static AffineTrans pieceTrans;
    private static AffineTrans mascotTrans = new AffineTrans();
    public static AffineTrans tmpTrans = new AffineTrans();
    public static AffineTrans spinTrans;
    private static AffineTrans towerTrans = new AffineTrans();
    public static ActionTable activeActionA, activeActionB, spinActions,
                              mascotActions, specialActions;
    /**
     * Camera vectors shared by every layout, set in updateCamera.
     */
    private static Vector3D eyePos = new Vector3D(), targetPos = new Vector3D(),
                            upVec   = new Vector3D();
    private static Graphics3D renderer = new Graphics3D();
    /**
     * Extra view rotation from left and right while paused.
     */
    public static int spinInput = 0;
    private static final Random rng = new Random(System.currentTimeMillis());
    public static boolean modelsLoaded = false;
    /**
     * In-memory copy of the running game made when leaving to the menu, so the tutorial can run on
     * the same fields and the game be restored afterwards. Arrays and the spin layout are kept by
     * reference.
     */
    public static long savedGameTime;
    public static long savedNextEvent;
    public static long savedLastTick;
    public static long savedDropOffset;
    public static long savedLastMove;
    public static long savedLastRotate;
    public static int savedLevel, savedAngle, savedCursorLane, savedCursorRow, savedIntroTimer,
                     savedEndTimer, savedWarnTimer, savedOverTimer, savedPendingRows, savedSpinTimer,
                     savedBonusTimer, savedBombCount, savedProgress, savedStoneTypeCount, savedLastScore,
                     savedScoreTotal, savedScoreShown, savedPendingScore, savedViewAngle,
                     savedFrameParity, savedMoveTime, savedSpinFrame, savedPrevAngle,
                     savedClearStreak, savedBonusLevel, savedMoveState, savedBestRun,
                     savedSpecialState, savedMaxColumn, savedBombRow, savedSpare,
                     savedMascotFrame, savedSkipCounter, savedLevelCycle, savedClearTimer,
                     savedRiseRows;
    public static boolean savedPatternA, savedPatternB, savedLockedDrop, savedComboStarted,
                          savedKeyHeld, savedPrevLocked, savedResume, savedHasSave, savedRolled;
    public static short savedBoard[][];
    public static byte  savedColumns[], savedPendingRow[], savedNextRow[];
    public static int savedRowMeta[][] = new int[10][2];
    public static FigureLayout savedSpinLayout;
    public static boolean savedGameShowNextFigure;
    public static int savedSpeedTier;
    /**
     * Settings stored in the settings record.
     */
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    private static final int[] vibrateMs = {};
    /**
     * One realized player per sound; null where loading failed.
     */
    private static final Player[] sounds = new Player[5];
    private static int currentSound = -1;
    /**
     * painted is set at the end of paint so repaintAndWait sees that the frame was drawn;
     * pendingTask passes the task number to run.
     */
    public static GameCanvas instance;
    public static boolean painted;
    public static int pendingTask = 0;
    /**
     * Time after which each action's bit is cleared from keyMask, 450 ms after its last press or
     * repeat.
     */
    private static long[] keyExpiry = new long[32];
    /**
     * Actions released since the last frame; they leave keyMask only after the frame, so a short
     * tap is still seen once.
     */
    public static int releasedMask;
    
    /**
     * Stores the instance for the static code, goes full screen and starts the boot thread as task
     * 1.
     */
    public GameCanvas()
    {
        instance = this;
        setFullScreenMode(true);
        startThread(1);
    }
    
    /**
     * Switches drawing to the canvas graphics of the current paint call and resets the clip, since
     * helpers leave their clips behind.
     */
    private static void useScreen() {
        drawGraphics = screenGraphics;
        setClip(0, 0, 128, 128);
    }
    
    /**
     * Switches drawing into the back buffer with a full clip.
     */
    private static void useBackBuffer() {
        drawGraphics = backBufferGraphics;
        setClip(0, 0, 128, 128);
    }
    
    /**
     * Anchor 20 is TOP | LEFT, so x and y are the buffer's top-left corner; a negative y shifts it
     * up, as the ring scrolling in drawMenu uses.
     */
    private static void drawBackBuffer(final int x, final int y) {
        drawGraphics.drawImage(backBuffer, x, y, 20);
    }
    
    /**
     * Reads the sprite part table: a count, five byte arrays and one short array of that length,
     * then frame starts with their own count, then a part count with part sprites, x and y. A read
     * error stops loading and leaves the later arrays null.
     */
    private static void loadData(final DataInputStream in) {
        try {
            final short count = in.readShort();
            spriteImage = readBytes(in, count);
            spriteX     = readBytes(in, count);
            spriteY     = readBytes(in, count);
            spriteW     = readBytes(in, count);
            spriteH     = readBytes(in, count);
            spriteTransform  = readShorts(in, count);
            frameStart    = readShorts(in, in.readShort());
            final short count2 = in.readShort();
            partSprites       = readShorts(in, count2);
            partX       = readBytes(in, count2);
            partY       = readBytes(in, count2);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Builds sprite id from the resource named by its decimal number; a missing or bad resource
     * leaves the slot as it was.
     */
    private static void loadSprite(final int id) {
        try {
            final DataInputStream in = openStream("" + id);
            sprites[id] = buildImage(in);
            in.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Copies one PNG chunk: the stream gives a 16-bit data length, or -1 when the chunk is absent,
     * then the data and its 4-byte CRC, which pass through unchanged after the length and type the
     * output needs.
     */
    private static final void copyChunk(final DataInputStream in, final DataOutputStream out, final int tag) throws Exception {
        final int length;
        if ((length = in.readShort()) == -1) {
            return;
        }
        final byte[] data = new byte[length + 4];
        in.readFully(data);
        out.writeInt(length);
        out.writeInt(tag);
        out.write(data);
    }
    
    // Rebuilds a PNG file: signature, then IHDR, PLTE, tRNS and IDAT from the stream, then IEND.
    private static final Image buildImage(final DataInputStream in) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x89504E47);
        out.writeInt(0x0D0A1A0A);
        copyChunk(in, out, 0x49484452);
        copyChunk(in, out, 0x504C5445);
        copyChunk(in, out, 0x74524E53);
        copyChunk(in, out, 0x49444154);
        // IEND carries no data, so its length is zero, followed by its type and fixed CRC.
        out.writeInt(0);
        out.writeInt(0x49454E44);
        out.writeInt(0xAE426082);
        return Image.createImage(bytes.toByteArray(), 0, bytes.size());
    }
    
    /**
     * Drops the reference and asks for garbage collection so the image can be freed before the
     * next one loads.
     */
    private static void clearSprite(final int id) {
        sprites[id] = null;
        System.gc();
    }
    
    private static void drawSprite(final int id, final int x, final int y, final int anchor) {
        drawGraphics.drawImage(sprites[id], x, y, anchor);
    }
    
    private static void drawSpriteAt0(final int id) {
        drawGraphics.drawImage(sprites[id], 0, 0, 20);
    }
    
    /**
     * Alignment offset: index 0 shifts by value >>> 31, which is 0 for non-negative sizes, index 1
     * by half, index 2 by the full value. For a width of 40 that gives 0, -20 and -40.
     */
    private static int shiftValue(final int i, final int value) {
        return -(value >>> alignShifts[i]);
    }
    
    /**
     * Draws the parts of frame i, each at its offset from x, y, until a negative sprite index ends
     * the list.
     */
    private static void drawFrame(final int i, final int x, final int y) {
        short s1;
        for (int k = frameStart[i]; (s1 = partSprites[k]) >= 0; ++k) {
            drawGraphics.drawRegion(sprites[spriteImage[s1]], spriteX[s1], spriteY[s1], spriteW[s1], spriteH[s1], spriteTransform[s1], x + partX[k], y + partY[k], 20);
        }
    }
    
    private static void setClip(final int x, final int y, final int width, final int height) {
        drawGraphics.setClip(x, y, width, height);
    }
    
    private static void setColor(final int color) {
        drawGraphics.setColor(color);
    }
    
    private static void setColorRgb(final int r, final int g, final int b) {
        drawGraphics.setColor(r, g, b);
    }
    
    private static void fillRect(final int x, final int y, final int width, final int height) {
        drawGraphics.fillRect(x, y, width, height);
    }
    
    /**
     * Offsets come first, each block preceded by its unsigned 16-bit count, then all string bytes.
     */
    private static void loadTexts(final DataInputStream in) throws Exception {
        textOffsets = readShorts(in, in.readUnsignedShort());
        textData = readBytes(in, in.readUnsignedShort());
    }
    
    private static int textLength(final int i) {
        return textOffsets[i + 1] - textOffsets[i];
    }
    
    /**
     * Copies string i into dest from index 0 and returns its length; dest must be long enough.
     */
    private static int copyText(final int i, final byte[] dest) {
        final int length = textLength(i);
        System.arraycopy(textData, textOffsets[i], dest, 0, length);
        return length;
    }
    
    /**
     * Writes the decimal digits of value as glyph indexes 0 to 9, most significant first, and
     * returns their count. A first pass counts digits so the second can fill from the end: 305
     * gives {3, 0, 5} and 3, and 0 gives one digit.
     */
    private static int digitsOf(final byte[] dest, final int value) {
        int count = 0;
        int rest = value;
        do {
            ++count;
        } while ((rest /= 10) != 0);
        int pos = count;
        int cur = value;
        do {
            dest[--pos] = (byte)(cur % 10);
            cur /= 10;
        } while (pos > 0);
        return count;
    }
    
    /**
     * Loads font id once: glyph count, per-glyph x, y and width, then height, fixed advance, a
     * byte turned into extra spacing as 1 minus its value, and the glyph sheet as a rebuilt PNG.
     */
    private static void loadFont(final DataInputStream in, final int id) throws Exception {
        if (fontImages[id] == null) {
            final int count = in.readUnsignedByte();
            glyphSrcX[id] = readBytes(in, count);
            glyphSrcY[id] = readBytes(in, count);
            glyphWidths[id]    = readBytes(in, count);
            glyphHeights[id]  = in.readByte();
            glyphAdvance[id]     = in.readByte();
            glyphSpacing[id]    = (byte)(1 - in.readByte());
            fontImages[id] = buildImage(in);
        }
    }
    
    /**
     * Width a code takes. Bytes -128 to -13 are read as glyphs 128 to 243, while -12 to -1 stay
     * negative and take the fixed advance. Every code then adds the font spacing, and font 1 one
     * pixel less.
     */
    private static int glyphAdvanceOf(final int id, int ch) {
        if (ch <= -13) {
            ch &= 0xFF;
        }
        final int sel = (id == 1) ? 1 : 0;
        return ((ch < 0) ? glyphAdvance[id] : glyphWidths[id][ch]) + glyphSpacing[id] - sel;
    }
    
    /**
     * Draws one glyph with its top-left at x, y and returns the advance; negative codes draw
     * nothing but still advance.
     */
    private static final int drawGlyph(final int id, int ch, final int x, final int y) {
        if (ch <= -13) {
            ch &= 0xFF;
        }
        if (ch >= 0) {
            drawGraphics.drawRegion(fontImages[id], glyphSrcX[id][ch], glyphSrcY[id][ch], glyphWidths[id][ch], glyphHeights[id], 0, x, y, 20);
        }
        return glyphAdvanceOf(id, ch);
    }
    
    private static int textWidth(final int id, final byte[] text, final int from, final int to) {
        int width = 0;
        for (int i = from; i < to; ++i) {
            width += glyphAdvanceOf(id, text[i]);
        }
        return width;
    }
    
    /**
     * Width without the spacing after the last glyph, so aligned text is placed by its visible
     * pixels.
     */
    private static int textWidthNoSpace(final int id, final byte[] text, final int from, final int to) {
        return textWidth(id, text, from, to) - glyphSpacing[id];
    }
    
    private static int glyphHeight(final int id) {
        return glyphHeights[id];
    }
    
    private static void drawText(final int id, final int i, final int x, final int y, final int align) {
        drawText(id, textData, textOffsets[i], textOffsets[i + 1], x, y, align);
    }
    
    /**
     * Draws string i followed directly by the digits of value, measuring both together so the
     * alignment applies to the whole. Alignment codes work as in drawText.
     */
    private static void drawTextWithNumber(final int id, final int i, final int value, int x, int y, final int align) {
        final byte[] digits;
        final int length = digitsOf(digits = new byte[10], value);
        final int width = textWidthNoSpace(id, textData, textOffsets[i], textOffsets[i + 1]) + textWidthNoSpace(id, digits, 0, length);
        if ((align & 0x3) != 0x0) {
            x += shiftValue(align & 0x3, width);
        }
        if (align > 3) {
            y += shiftValue(align >>> 2, glyphHeight(id));
        }
        for (int j = textOffsets[i]; j < textOffsets[i + 1]; ++j) {
            x += drawGlyph(id, textData[j], x, y);
        }
        for (int j = 0; j < length; ++j) {
            x += drawGlyph(id, digits[j], x, y);
        }
    }
    
    /**
     * align packs horizontal alignment in bits 0 and 1 and vertical in bits 2 and 3, each 0 start,
     * 1 center, 2 end. So 5 centers on x and y, 8 puts the text's bottom-left at x, y, and 10 its
     * bottom-right, as the softkey labels use.
     */
    private static void drawText(final int id, final byte[] text, final int from, final int to, int x, int y, final int align) {
        if ((align & 0x3) != 0x0) {
            x += shiftValue(align & 0x3, textWidthNoSpace(id, text, from, to));
        }
        if (align > 3) {
            y += shiftValue(align >>> 2, glyphHeight(id));
        }
        for (int i = from; i < to; ++i) {
            x += drawGlyph(id, text[i], x, y);
        }
    }
    
    /**
     * Draws value as digits in a font, with the same alignment codes.
     */
    private static void drawNumberText(final int id, final int value, final int x, final int y, final int align) {
        final byte[] text = new byte[10];
        drawText(id, text, 0, digitsOf(text, value), x, y, align);
    }
    
    /**
     * Draws n with sprite 5, a strip of 8-pixel digit cells: each digit clips to an 8 by 10 box
     * and shifts the strip left by digit * 8, so digit 3 at x draws the strip at x - 24 and only
     * its fourth cell shows. Anchor 0 counts as top-left.
     */
    private static void drawNumber(final int n, final int x, final int y) {
        final String text = String.valueOf(n);
        int offset = 0;
        for (int i = 0; i < text.length(); ++i) {
            final int digit = Integer.parseInt(text.substring(i, i + 1));
            drawGraphics.setClip(x + offset, y, 8, 10);
            drawGraphics.drawImage(sprites[5], x - digit * 8 + offset, y, 0);
            offset += 8;
        }
        resetClip();
    }
    
    /**
     * Draws piece n of sprite 4, where cubeClips[n] holds the piece's x in the sprite and its
     * width; the clip is 19 px tall.
     */
    private static void drawCube(final int x, final int y, final int n) {
        drawGraphics.setClip(x, y, cubeClips[n][1], 19);
        drawGraphics.drawImage(sprites[4], x - cubeClips[n][0], y, 0);
        resetClip();
    }
    
    /**
     * Win banner: three cubes on each side of centered string 35, drawn over the scene.
     */
    private static void drawWinBanner() {
        drawCube(4, 39, 0);
        drawCube(24, 32, 1);
        drawCube(44, 41, 2);
        drawText(1, 35, 64, 64, 5);
        drawCube(106, 72, 0);
        drawCube(86, 80, 1);
        drawCube(68, 73, 2);
        resetClip();
    }
    
    /**
     * Same frame as the win banner, with string 36 followed by the level number.
     */
    private static void drawLevelBanner(final int value) {
        drawCube(4, 39, 0);
        drawCube(24, 32, 1);
        drawCube(44, 41, 2);
        drawTextWithNumber(1, 36, value, 64, 64, 5);
        drawCube(106, 72, 0);
        drawCube(86, 80, 1);
        drawCube(68, 73, 2);
        resetClip();
    }
    
    private static void resetClip() {
        drawGraphics.setClip(0, 0, 128, 128);
    }
    
    /**
     * Opens a resource located through this class.
     */
    private static DataInputStream openStream(final String path) {
        return new DataInputStream(instance.getClass().getResourceAsStream(path));
    }
    
    private static DataInputStream streamOf(final byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }
    
    private static byte[] readBytes(final DataInputStream in, final int i) throws Exception {
        final byte[] data = new byte[i];
        in.readFully(data);
        return data;
    }
    
    private static short[] readShorts(final DataInputStream in, final int i) throws Exception {
        final short[] values = new short[i];
        for (int j = 0; j < i; ++j) {
            values[j] = in.readShort();
        }
        return values;
    }
    
    /**
     * Reads record 1 of the named store into a stream; any failure, including a store that does
     * not exist yet, gives null.
     */
    private static DataInputStream readRecord(final String name) {
        try {
            final RecordStore store;
            final byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record));
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private static void writeRecord(final String name, final ByteArrayOutputStream bytes) {
        RecordStore store = null;
        try {
            // The record is replaced in place, so a store too full for the new one keeps the old.
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            else {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            // When opening failed store is still null, so this close fails and is ignored.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Removes the store; a missing store is ignored.
     */
    private static void deleteRecord(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Used by the boot thread: asks for a paint, then yields until paint sets painted, so the
     * loading picture is on screen before the next step.
     */
    private static void repaintAndWait() {
        painted = false;
        instance.repaint();
        instance.serviceRepaints();
        while (!painted) {
            Thread.yield();
        }
    }
    
    /**
     * Waits until run has taken the previous task, then hands over the task number and starts a
     * thread on this canvas.
     */
    private static void startThread(final int task) {
        while (pendingTask != 0) {
            Thread.yield();
        }
        pendingTask = task;
        new Thread(instance).start();
    }
    
    /**
     * Stops the current sound before destroyApp(false); failures are ignored.
     */
    private static void quit() {
        stopSound();
        try {
            M.instance.destroyApp(false);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Rows of a given height that fit between top and bottom with 6 px spare: (114 - 3 - 6) / 15 =
     * 7 without a title, (114 - 14 - 6) / 15 = 6 with one.
     */
    private static int rowCountFor(final int top, final int bottom, final int step) {
        return (bottom - top - 6) / step;
    }
    
    /**
     * Draws a menu's fixed frame into the back buffer: background, title centered at the top, left
     * softkey text bottom-left and right softkey text bottom-right.
     */
    private static void drawMenuBackground(final int title, final int left, final int right) {
        useBackBuffer();
        setColor(10053668);
        fillRect(0, 0, 128, 128);
        drawText(0, title, 64, 2, 1);
        drawText(0, left, 8, 126, 8);
        drawText(0, right, 120, 126, 10);
    }
    
    /**
     * Draws a panel from (x2, y2) to (x, y): fill, 1-pixel border, then corner frames 0 to 3 at
     * the four corners.
     */
    private static void drawBox(final int x2, final int y2, final int x, final int y) {
        int w;
        int h;
        setColor(11888930);
        fillRect(x2, y2, w = x - x2, h = y - y2);
        setColor(5120526);
        fillRect(x2, y2, w, 1);
        fillRect(x2, y - 1, w, 1);
        fillRect(x2, y2, 1, h);
        fillRect(x - 1, y2, 1, h);
        drawFrame(0, x2, y2);
        drawFrame(1, x, y2);
        drawFrame(2, x2, y);
        drawFrame(3, x, y);
    }
    
    /**
     * Turns a key code into the action whose bit goes into keyMask. Key '1' (49) gives 3, bit 8,
     * used for the bomb; -5 gives 8 like fire; -7 gives 21; -6 gives 20 in the game and quit
     * prompt and 8 elsewhere. Other keys use getGameAction, so up is 1, left 2, right 5, down 6,
     * fire 8 and unknown keys 0.
     */
    private static int mapKey(final int code) {
        switch (code) {
            case 49: {
                return 3;
            }
            case -6: {
                if (screenState != 101 && screenState != 103) {
                    return 8;
                }
                return 20;
            }
            case -5: {
                return 8;
            }
            case -7: {
                return 21;
            }
            default: {
                try {
                    return instance.getGameAction(code);
                }
                catch (Exception ex) {
                    return 0;
                }
            }
        }
    }
    
    /**
     * Boot sequence on the background thread. The main resource holds both fonts, the string table
     * and the sprite part table in that order, so those reads must stay in sequence. initLevels
     * sets the lane counts that loadBoards sizes the board with, and textures load before
     * loadBoards builds figures from them. Each tick advances the loading bar; at the end it waits
     * out the splash and asks for the main menu.
     */
    private static void boot() {
        showSplash();
        final DataInputStream in = openStream("");
        try {
            for (int i = 0; i < 2; ++i) {
                loadFont(in, i);
                tick();
            }
            loadTexts(in);
            tick();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        loadData(in);
        try {
            in.close();
        }
        catch (Exception ex) {}
        tick();
        loadSprite(2);
        tick();
        loadSounds();
        tick();
        initLevels();
        tick();
        loadTextures();
        tick();
        loadBoards();
        tick();
        loadSettings();
        tick();
        // A save exists when the save record can be opened.
        hasSave = (readRecord("XX_SAVE") != null);
        waitUntilSplash();
        nextState = 120;
    }
    
    /**
     * Shows splash sprite 0 by setting phase 0 and waiting for a paint, which also starts the
     * splash deadline, then frees it and loads the loading picture.
     */
    private static final void showSplash() {
        loadSprite(0);
        loadPhase = 0;
        repaintAndWait();
        clearSprite(0);
        loadSprite(1);
    }
    
    /**
     * Counts one loading step. Once the splash time is over, the next step switches to the loading
     * picture and notes the step it began at; from then on each step repaints to grow the bar. The
     * switch is not made on the 10th step.
     */
    private static void tick() {
        ++frameCounter;
        if (loadPhase == 1 && System.currentTimeMillis() > splashDeadline) {
            if (frameCounter == 10) {
                return;
            }
            loadPhase = 2;
            loadStartFrame = frameCounter;
            repaintAndWait();
        }
        else if (loadPhase == 3) {
            repaintAndWait();
        }
    }
    
    /**
     * Runs inside paint while loading; drawing goes straight to the screen.
     */
    private static void updateLoading() {
        final long now = System.currentTimeMillis();
        switch (loadPhase) {
            case 0: {
                loadPhase = 1;
                drawSprite(0, 0, 0, 20);
                splashDeadline = now + splashDelay;
                return;
            }
            // Phase 2 draws the loading picture and the bar's black frame, then falls through so
            // the first bar segment is drawn in the same paint.
            case 2: {
                loadPhase = 3;
                drawSprite(1, 0, 0, 20);
                setColor(0);
                fillRect(4, 110, 120, 17);
            }
            case 3: {
                setColor(39219);
                // Bar width grows with the steps since the bar appeared: begun at step 4 and now
                // at step 7, it is 118 * 3 / 6 = 59 px.
                fillRect(5, 111, 118 * (frameCounter - loadStartFrame) / (10 - loadStartFrame), 15);
                break;
            }
            default: {}
        }
    }
    
    /**
     * Keeps the splash visible for at least splashDelay ms after it was drawn.
     */
    private static final void waitUntilSplash() {
        while (System.currentTimeMillis() <= splashDeadline) {
            Thread.yield();
        }
    }
    
    /**
     * Builds the menu selected by nextState into the layout fields and draws its fixed parts into
     * the back buffer. It runs before screenState becomes the menu, since drawMenu and operateMenu
     * read these fields.
     */
    private static void constructMenu() {
        currentMenu = menuData[nextState - 120];
        final short row = currentMenu[0];
        scrollingRow = false;
        originX = 12;
        // Style 1 is a text list with a cursor, so it falls through to style 0 after setting
        // scrollingRow. Text lists hold item ids followed by action codes, so half of what follows
        // the six header shorts are items.
        switch (rowKind = menuDataSources[row]) {
            case 1: {
                scrollingRow = true;
                rowKind = 0;
            }
            case 0: {
                itemCount = currentMenu.length - 6 >> 1;
                break;
            }
            case 3: {
                itemCount = rankCount;
                break;
            }
            // Help text: the first item short names the string to wrap, and itemCount becomes the
            // number of wrapped lines.
            case 2: {
                final short start = currentMenu[6];
                rowSource = textData;
                rowStartOffset = textOffsets[start];
                rowEndOffset = textOffsets[start + 1];
                originX = 8;
                wrapText();
                break;
            }
        }
        if (pendingCursor >= 0) {
            currentMenu[4] = (short)pendingCursor;
            pendingCursor = -1;
        }
        // Moves the cursor forward past hidden items, wrapping to 0.
        while ((lockedMask & 1 << currentMenu[4]) != 0x0) {
            if (++currentMenu[4] >= itemCount) {
                currentMenu[4] = 0;
            }
        }
        // The main menu shows one item at a time along the bottom and is drawn each frame by
        // drawMenu, so no list is laid out; visibleCount and pressStartTime are reset for its
        // slide.
        if (nextState == 120) {
            visibleCount = 0;
            pressStartTime = 0L;
            return;
        }
        fontId = menuFonts[row];
        final int top;
        // Lists start at 14 below a title, or at 3 without one. Four 15 px rows under a title give
        // visibleCount 6 and listY (14 + 114 - 60) / 2 = 34, centering the rows in the box.
        visibleCount = rowCountFor(top = ((currentMenu[1] == 0) ? 3 : 14), 114, itemHeight = menuItemHeights[row]);
        // Cursor lists open scrolled so the cursor sits mid-view: 10 items, 6 visible and cursor 8
        // give min(4, 5) = 4.
        scrollOffset = (scrollingRow ? Math.max(0, Math.min(itemCount - visibleCount, currentMenu[4] - (visibleCount >> 1))) : 0);
        scrollable = (itemCount > visibleCount);
        final int min = Math.min(itemCount, visibleCount);
        listY = top + 114 - min * itemHeight >> 1;
        textAlign = menuAlignments[row];
        itemGapY = menuTextOffsets[row];
        rowWidth = 128 - originX;
        markWidth = 112;
        int listH = 125;
        // A scroll bar takes 4 px from the right of the box, the row and the highlight.
        if (scrollable) {
            markWidth -= 4;
            listH -= 4;
            rowWidth -= 4;
        }
        rowIndent = ((textAlign == 0) ? originX : (originX + rowWidth >> 1));
        drawMenuBackground(currentMenu[1], currentMenu[2], currentMenu[3]);
        drawBox(3, top, listH, 114);
        // Draws the first visible rows into their ring slots of the back buffer; on the score list
        // the rank just entered is marked.
        for (int i = scrollOffset; i < scrollOffset + min; ++i) {
            drawItem(i, true, false, rowKind == 3 && i == highlightIndex);
        }
        highlightIndex = -1;
    }
    
    /**
     * Scrolls one row up and draws the row coming into view into its back buffer slot, index
     * modulo visibleCount, clearing the slot first.
     */
    private static final void scrollUp() {
        if (scrollOffset > 0) {
            useBackBuffer();
            drawItem(--scrollOffset, true, true, false);
        }
    }
    
    /**
     * Scrolls one row down; the row entering at the bottom reuses the slot of the one that left at
     * the top.
     */
    private static final void scrollDown() {
        if (scrollOffset + visibleCount < itemCount) {
            useBackBuffer();
            drawItem(scrollOffset++ + visibleCount, true, true, false);
        }
    }
    
    /**
     * Key repeat gate: the first call passes and waits 400 ms, later calls pass every 160 ms;
     * drawMenu resets it when no scroll key is down.
     */
    private static final boolean canRepeat() {
        final long now;
        if ((now = System.currentTimeMillis()) < nextRepeatTime) {
            return false;
        }
        nextRepeatTime = ((nextRepeatTime == 0L) ? (now + 400L) : (nextRepeatTime + 160L));
        return true;
    }
    
    /**
     * Draws the current menu: the main menu's sliding label, or the list from the back buffer with
     * cursor, values, scroll bar and help pictures on top.
     */
    private static void drawMenu() {
        if (screenState == 120) {
            // Main menu: for 400 ms after a move the new label slides from rowIndent to center
            // while the old one, held in visibleCount, slides out with it. With rowIndent 92 at
            // 200 ms the shift is 46, so the new label is at x 110 and the old at 18. Pressed
            // arrow frames show for 300 ms.
            final long elapsed = System.currentTimeMillis() - pressStartTime;
            drawSpriteAt0(1);
            final boolean quick;
            drawFrame(((quick = (elapsed < 300L)) && rowIndent < 0) ? 8 : 7, 15, 118);
            drawFrame((quick && rowIndent > 0) ? 10 : 9, 113, 118);
            setClip(18, 0, 92, 128);
            final int shift = tweenValue(rowIndent, 0, 400, elapsed);
            drawText(0, currentMenu[currentMenu[4] + 6], 64 + shift, 118, 5);
            if (shift != 0) {
                drawText(0, currentMenu[visibleCount + 6], 64 + shift - rowIndent, 118, 5);
            }
            setClip(0, 0, 128, 128);
            return;
        }
        // Lists without a cursor scroll with up and down under the repeat gate; cursor lists
        // instead scroll until the cursor is in view.
        if (!scrollingRow) {
            if ((keyMask & 0x2) != 0x0) {
                if (!canRepeat()) {
                    return;
                }
                scrollUp();
            }
            else if ((keyMask & 0x40) != 0x0) {
                if (!canRepeat()) {
                    return;
                }
                scrollDown();
            }
            else {
                nextRepeatTime = 0L;
            }
        }
        else {
            while (currentMenu[4] < scrollOffset) {
                scrollUp();
            }
            while (currentMenu[4] >= scrollOffset + visibleCount) {
                scrollDown();
            }
        }
        useScreen();
        drawBackBuffer(0, 0);
        int offset;
        // The back buffer holds row i in slot i % visibleCount, so the list is a ring drawn in two
        // parts. With 6 rows of 15 px and scrollOffset 2, offset is 30: the top 60 px show slots 2
        // to 5 by drawing the buffer 30 px higher, and the last 30 px show slots 0 and 1 placed 60
        // px down.
        if (scrollable && (offset = scrollOffset % visibleCount * itemHeight) != 0) {
            final int h = visibleCount * itemHeight - offset;
            setClip(8, listY, markWidth, h);
            drawBackBuffer(0, -offset);
            setClip(8, listY + h, markWidth, offset);
            drawBackBuffer(0, h);
            setClip(0, 0, 128, 128);
        }
        if (scrollingRow) {
            drawItem(currentMenu[4], false, false, true);
        }
        drawSettings();
        if (scrollable) {
            final int h = visibleCount * itemHeight;
            if (scrollOffset > 0) {
                drawFrame(5, 122, listY);
            }
            if (scrollOffset + visibleCount < itemCount) {
                drawFrame(6, 122, listY + h);
            }
            setColor(11669534);
            fillRect(122, listY, 5, h);
            final int thumb = h >> 2;
            setColor(7808793);
            // The thumb is a quarter of the track and moves top to bottom as scrollOffset goes
            // from 0 to itemCount - visibleCount, which is positive whenever the bar is drawn.
            fillRect(122, listY + (h - thumb) * scrollOffset / (itemCount - visibleCount), 5, thumb);
        }
        // Help pictures are drawn at their line's position and clipped to the list, so
        // scrolled-out ones stay hidden.
        if (rowKind == 2) {
            setClip(0, listY, 128, visibleCount * itemHeight);
            for (int i = 0; i < pictureCount; ++i) {
                drawFrame(helpIllustrations[i], 12, listY + (pictureLines[i] - scrollOffset) * itemHeight);
            }
        }
    }
    
    /**
     * Handles one action on a menu. On the main menu left acts as up and right as down, and each
     * move starts the slide: rowIndent 92 moving forward, -92 moving back, with the old cursor
     * kept in visibleCount.
     */
    private static void operateMenu(int action) {
        if (screenState == 120) {
            visibleCount = currentMenu[4];
            pressStartTime = System.currentTimeMillis();
            switch (action) {
                case 5: {
                    action = 6;
                }
                case 6: {
                    rowIndent = 92;
                    break;
                }
                case 2: {
                    action = 1;
                }
                case 1: {
                    rowIndent = -92;
                    break;
                }
                default: {
                    pressStartTime = 0L;
                    break;
                }
            }
        }
        // Action 21 runs the menu's softkey action from slot 5.
        if (action == 21) {
            handleAction(currentMenu[5]);
        }
        // Cursor lists wrap up and down past hidden items; fire runs the action stored after the
        // item ids for the current row.
        if (scrollingRow) {
            switch (action) {
                case 1: {
                    do {
                        if (--currentMenu[4] < 0) {
                            currentMenu[4] = (short)(itemCount - 1);
                        }
                    } while ((lockedMask & 1 << currentMenu[4]) != 0x0);
                    return;
                }
                case 6: {
                    do {
                        if (++currentMenu[4] >= itemCount) {
                            currentMenu[4] = 0;
                        }
                    } while ((lockedMask & 1 << currentMenu[4]) != 0x0);
                    return;
                }
                case 8: {
                    handleAction(currentMenu[6 + itemCount + currentMenu[4]]);
                    break;
                }
            }
        }
    }
    
    /**
     * Draws list row index. inView puts it in its back buffer ring slot; otherwise it goes at its
     * screen place relative to scrollOffset. highlight clears the row first, hidden rows stay
     * blank, and mark draws a black selection bar.
     */
    private static final void drawItem(final int index, final boolean inView, final boolean highlight, final boolean mark) {
        final int y = listY + (inView ? index % visibleCount : (index - scrollOffset)) * itemHeight;
        if (highlight) {
            setColor(11888930);
            fillRect(8, y, 109, itemHeight);
        }
        if ((lockedMask & 1 << index) != 0x0) {
            return;
        }
        if (mark) {
            setColor(0);
            fillRect(8, y + 2, markWidth, 10);
        }
        final int iy = y + itemGapY;
        switch (rowKind) {
            case 0: {
                drawText(fontId, currentMenu[6 + index], rowIndent, iy, textAlign);
                return;
            }
            case 2: {
                // A wrapped help line ends one byte before the next line's start, dropping the
                // break byte.
                drawText(fontId, textData, lineStarts[index], lineStarts[index + 1] - 1, rowIndent, iy, textAlign);
                return;
            }
            case 3: {
                // Score rows show the name at the row indent and the score right-aligned at x 116.
                drawText(fontId, hiscoreNames[index], 0, hiscoreLengths[index], rowIndent, iy, textAlign);
                drawNumberText(fontId, hiscoreScores[index], 116, iy, 2);
                break;
            }
        }
    }
    
    /**
     * Writes one of two texts for a setting row by its flag; drawHideShow does the same with
     * another pair.
     */
    private static void drawOnOff(final int index, final boolean value) {
        drawValue(index, value ? 12 : 13);
    }
    
    private static void drawHideShow(final int index, final boolean value) {
        drawValue(index, value ? 29 : 28);
    }
    
    /**
     * Draws a setting's value right-aligned at the row's right edge, only for visible rows that
     * are not hidden.
     */
    private static void drawValue(final int index, final int text) {
        if ((lockedMask & 1 << index) != 0x0) {
            return;
        }
        if (index < scrollOffset || index >= scrollOffset + visibleCount) {
            return;
        }
        final int y = listY + (index - scrollOffset) % visibleCount * itemHeight + itemGapY;
        drawText(fontId, text, rowWidth, y, 2);
    }
    
    /**
     * Codes of 100 and above go through nextState: 100 to 199 switch screens and 200 and above run
     * later as deferred actions. Lower codes run now.
     */
    private static void handleAction(final int code) {
        if (code >= 100) {
            nextState = code;
            return;
        }
        runMenuAction(code);
    }
    
    /**
     * String 22 starts with the grid's column and row counts and string 23 is the letters;
     * itemCount is the last cell, which deletes instead of typing. With 8 columns and 4 rows,
     * columns are 112 / 8 = 14 px apart from (128 - 98) / 2 = 15, and rows 75 / 5 = 15 px apart
     * from (143 - 45) / 2 = 49.
     */
    private static void constructNameEntry() {
        final short start = textOffsets[22];
        visibleCount = textData[start];
        final byte rowsTall = textData[start + 1];
        itemCount = textLength(23) - 1;
        rowIndent     = 112 / visibleCount;
        itemHeight       = 75 / (rowsTall + 1);
        originX        = 128 - (visibleCount - 1) * rowIndent >> 1;
        listY        = 143 - (rowsTall - 1) * itemHeight >> 1;
        scrollOffset = 0;
        useBackBuffer();
        drawMenuBackground(26, 24, 25);
        drawBox(3, 14, 125, 35);
        drawBox(3, 39, 125, 114);
        final short data = textOffsets[23];
        for (int i = 0; i <= itemCount; ++i) {
            final int line = i / visibleCount;
            final int column = i % visibleCount;
            final int x = originX + column * rowIndent;
            final int y = listY + line * itemHeight;
            drawText(0, textData, data + i, data + i + 1, x, y, 1);
        }
    }
    
    // Letter grid input for the high score name.
    private static void nameEntryKeyPress(final int keyCode, final int action) {
        // Key code -6 deletes the last letter directly.
        if (keyCode == -6) {
            if (enteredLength > 0) {
                --enteredLength;
            }
            return;
        }
        // Up and down move a whole grid row, left and right one cell, clamped to the first and
        // last cell.
        switch (action) {
            case 1: {
                scrollOffset = Math.max(scrollOffset - visibleCount, 0);
                return;
            }
            case 2: {
                scrollOffset = Math.max(scrollOffset - 1, 0);
                return;
            }
            case 5: {
                scrollOffset = Math.min(scrollOffset + 1, itemCount);
                return;
            }
            case 6: {
                scrollOffset = Math.min(scrollOffset + visibleCount, itemCount);
                return;
            }
            // Fire types the letter under the cursor, or deletes when the cursor is on the last
            // cell. A letter that makes the name wider than 64 px is taken back.
            case 8: {
                if (scrollOffset == itemCount) {
                    if (enteredLength > 0) {
                        --enteredLength;
                    }
                    return;
                }
                enteredName[enteredLength++] = textData[textOffsets[23] + scrollOffset];
                if (textWidthNoSpace(0, enteredName, 0, enteredLength) > 64) {
                    --enteredLength;
                }
                return;
            }
            // Action 21 inserts the score: the bottom rank moves up while the rank above scores
            // lower, so ties stay above. With scores 50, 40, 30, 20, 10, 0 and a score of 35 it
            // stops at index 2. Name buffers are swapped, so the old bottom name's buffer takes
            // the new name; then action 203 saves.
            case 21: {
                highlightIndex = rankCount - 1;
                while (highlightIndex > 0 && hiscoreScores[highlightIndex - 1] < scoreTotal) {
                    final int from = highlightIndex--;
                    final byte[] name = hiscoreNames[from];
                    hiscoreNames[from] = hiscoreNames[highlightIndex];
                    hiscoreNames[highlightIndex] = name;
                    hiscoreLengths[from] = hiscoreLengths[highlightIndex];
                    hiscoreScores[from] = hiscoreScores[highlightIndex];
                }
                hiscoreLengths[highlightIndex] = (byte)enteredLength;
                System.arraycopy(enteredName, 0, hiscoreNames[highlightIndex], 0, enteredLength);
                hiscoreScores[highlightIndex] = scoreTotal;
                nextState = 203;
                break;
            }
        }
    }
    
    /**
     * Blits the grid, draws a black box at the cursor cell with its letter redrawn on top, and the
     * name so far centered in the upper panel.
     */
    private static void drawNameEntry() {
        drawBackBuffer(0, 0);
        final int column = scrollOffset % visibleCount;
        final int line = scrollOffset / visibleCount;
        final int x = originX + column * rowIndent;
        final int y = listY + line * itemHeight;
        setColor(0);
        fillRect(x - (rowIndent >> 1) + 4, y, 10, 10);
        final int at = textOffsets[23] + scrollOffset;
        drawText(0, textData, at, at + 1, x, y, 1);
        drawText(0, enteredName, 0, enteredLength, 64, 24, 5);
    }
    
    // Splits the source text into lines: -2 ends a line, -5 also marks a picture line, -1 is a breakable space.
    private static void wrapText() {
        // metric is the current line's width in pixels and lastSpace its width up to the last
        // space.
        int metric = 0;
        int lastSpace = 0;
        int breakPos = -1;
        itemCount = 0;
        pictureCount = 0;
        for (int i = lineStarts[0] = rowStartOffset; i < rowEndOffset; ++i) {
            final byte b;
            switch (b = rowSource[i]) {
                case -5: {
                    pictureLines[pictureCount++] = itemCount + 1;
                }
                case -2: {
                    lineStarts[++itemCount] = i + 1;
                    breakPos = -1;
                    metric = 0;
                    lastSpace = 0;
                    break;
                }
                case -1: {
                    breakPos = i;
                    lastSpace = (metric += glyphAdvanceOf(fontId, b));
                    break;
                }
                default: {
                    // Past 108 px the line breaks after the last space, and the width before it
                    // leaves the running total: a space at width 60 and overflow at 112 start the
                    // new line at 52 px.
                    if ((metric += glyphAdvanceOf(fontId, b)) > 108 && breakPos >= 0) {
                        lineStarts[++itemCount] = breakPos + 1;
                        breakPos = -1;
                        metric -= lastSpace;
                    }
                    break;
                }
            }
        }
        // A sentinel one past the end lets the last line end at rowEndOffset like the others.
        lineStarts[++itemCount] = rowEndOffset + 1;
    }
    
    /**
     * Linear step from from to to over duration ms, holding at to afterwards.
     */
    private static int tweenValue(final int from, final int to, final int duration, final long elapsed) {
        if (elapsed >= duration) {
            return to;
        }
        return (int)(from + (to - from) * elapsed / duration);
    }
    
    /**
     * Runs a deferred or immediate menu action.
     */
    private static void runMenuAction(final int code) {
        switch (code) {
            case 200: {
                nextState = 103;
                return;
            }
            case 203: {
                saveSettings();
                nextState = 123;
                return;
            }
            case 204: {
                loadSave();
                nextState = 101;
                return;
            }
            // Leaving a finished game: it can no longer be continued, and name entry opens only
            // for a score above the lowest rank.
            case 205: {
                resumeAvailable = false;
                savedResume = false;
                nextState = ((scoreTotal <= hiscoreScores[lastRank]) ? 123 : 102);
                return;
            }
            case 201: {
                quit();
                return;
            }
            case 202: {
                saveSettings();
                nextState = 120;
                return;
            }
            // Settings rows mark the settings changed so leaving saves them; difficulty cycles 0,
            // 1, 2.
            case 1: {
                settingsDirty = true;
                vibrateEnabled = !vibrateEnabled;
                return;
            }
            case 2: {
                settingsDirty = true;
                toggleSound();
                return;
            }
            case 3: {
                settingsDirty = true;
                difficulty = (difficulty + 1) % 3;
                return;
            }
            case 7: {
                settingsDirty = true;
                showNextFigure = !showNextFigure;
                return;
            }
            // Leaving settings goes through action 202, which saves, only when something changed.
            case 4: {
                handleAction(settingsDirty ? 202 : 120);
                return;
            }
            // Starts the tutorial: demoState 30 makes updateGame run scripted steps.
            case 8: {
                demoState = 30;
                nextState = 101;
                gameShowNextFigure = showNextFigure;
                speedTier = difficulty;
                resetGame();
                return;
            }
            // Continue: if a tutorial was running the real game comes back, from the snapshot when
            // there is no save record, else reset so 204 can load the save when the game is not
            // resumable. The first continue shows the level banner; later ones open paused.
            case 5: {
                if (demoState != 0) {
                    demoState = 0;
                    if (!hasSave) {
                        restoreSnapshot();
                    }
                    else {
                        resetGame();
                    }
                }
                nextState = (resumeAvailable ? 101 : 204);
                if (firstRun) {
                    firstRun = false;
                    introTimer = 30;
                }
                else {
                    paused = true;
                }
                spinInput = 0;
                break;
            }
            // New game: drops the save record, copies the settings into the game, resets and plays
            // sound 4.
            case 6: {
                firstRun = false;
                demoState = 0;
                deleteRecord("XX_SAVE");
                nextState = 101;
                speedTier = difficulty;
                gameShowNextFigure = showNextFigure;
                resetGame();
                stoneTypeCount = 3;
                levelCycle = 0;
                playSound(4);
                return;
            }
            default: {
            }
        }
    }
    
    /**
     * Draws the current values on settings menu 121: difficulty texts 14 to 16, then the flag
     * texts.
     */
    private static void drawSettings() {
        switch (screenState) {
            case 121: {
                drawValue(0, 14 + difficulty);
                drawOnOff(1, soundEnabled);
                drawOnOff(2, vibrateEnabled);
                drawHideShow(3, showNextFigure);
                break;
            }
        }
    }
    
    /**
     * Switches to nextState after screen-specific setup, builds the menu for states 120 and above,
     * and loads the 3D models the first time the game opens.
     */
    private static void changeState() {
        lockedMask = 0;
        switch (nextState) {
            // Entering the tutorial keeps the resume and save flags to restore when it ends;
            // entering a real game makes it resumable from the menu later.
            case 101: {
                if (demoState != 0) {
                    savedResume = resumeAvailable;
                    savedHasSave = hasSave;
                }
                else {
                    savedResume = true;
                    savedHasSave = false;
                }
                resumeAvailable = true;
                hasSave = false;
                stopSoundAt(0);
                introShown = false;
                break;
            }
            // Main menu item 0 is hidden when there is neither a game to resume nor a save; coming
            // back from the game puts the cursor on item 0; the menu sound plays once per visit
            // away from the game.
            case 120: {
                if (!hasSave && !resumeAvailable) {
                    lockedMask = 1;
                }
                if (screenState == 101) {
                    pendingCursor = 0;
                }
                if (!introShown && soundEnabled) {
                    playSound(0);
                    introShown = true;
                }
                break;
            }
            case 102: {
                constructNameEntry();
                break;
            }
            case 121: {
                settingsDirty = false;
                break;
            }
        }
        if (nextState >= 120) {
            constructMenu();
        }
        if (screenState != nextState && nextState == 101) {
            loadModels();
        }
        screenState = nextState;
        System.gc();
    }
    
    /**
     * Routes keys for screens that react at press time; game keys are read from keyMask during the
     * frame. Keys are ignored while a screen change or action is pending.
     */
    private static void onKeyEvent(final int key, final int action) {
        if (pendingAction != 0 || nextState != 0) {
            return;
        }
        switch (screenState) {
            case 101: {
                return;
            }
            case 102: {
                nameEntryKeyPress(key, action);
                return;
            }
            case 103: {
                if (action == 20) {
                    nextState = 201;
                    return;
                }
                if (action == 21) {
                    pendingCursor = 0;
                    nextState = 120;
                    return;
                }
                break;
            }
            default: {
                if (screenState >= 120) {
                    operateMenu(action);
                }
                break;
            }
        }
    }
    
    /**
     * One paint's work. A deferred action runs on the frame after it was requested, so the frame
     * before can show busy frame 4 over the last picture. Every transition also clears keyMask so
     * a key does not carry into the next screen.
     */
    private static void frame() {
        if (pendingAction != 0) {
            runMenuAction(pendingAction);
            pendingAction = 0;
            return;
        }
        if (nextState != 0) {
            if (nextState >= 200) {
                pendingAction = nextState;
                if (nextState != 103 && nextState != 201) {
                    drawFrame(4, 64, 64);
                }
            }
            else {
                changeState();
            }
            keyMask = (nextState = 0);
            return;
        }
        switch (screenState) {
            case 100: {
                updateLoading();
                return;
            }
            case 101: {
                updateGame();
                drawCurrentScene();
                handleGameInput();
                return;
            }
            case 102: {
                drawNameEntry();
                return;
            }
            // Quit prompt over the loading picture, with string 33 and softkey texts.
            case 103: {
                drawSpriteAt0(1);
                setColor(10053668);
                fillRect(6, 45, 115, 38);
                setColor(5120526);
                drawGraphics.drawRect(6, 45, 115, 38);
                drawBox(10, 49, 118, 79);
                drawText(0, 33, 64, 64, 5);
                drawText(0, 31, 8, 126, 8);
                drawText(0, 32, 120, 126, 10);
                return;
            }
            default: {
                drawMenu();
            }
        }
    }
    
    /**
     * Settings record layout: sound, vibration, difficulty byte, next-piece flag, the rank name
     * lengths, each rank's 31-byte name and int score, then the last typed name after its length
     * byte. loadSettings reads the same order.
     */
    private static void saveSettings() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrateEnabled);
            out.write(difficulty);
            out.writeBoolean(showNextFigure);
            out.write(hiscoreLengths);
            for (int i = 0; i < rankCount; ++i) {
                out.write(hiscoreNames[i]);
                out.writeInt(hiscoreScores[i]);
            }
            out.write(enteredLength);
            out.write(enteredName, 0, enteredLength);
            writeRecord("XX_SETTINGS", bytes);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads the settings record; if it is missing or short every rank gets string 20 as name and
     * score 0, keeping fields already read.
     */
    private static void loadSettings() {
        try {
            DataInputStream in;
            soundEnabled = (in = readRecord("XX_SETTINGS")).readBoolean();
            vibrateEnabled = in.readBoolean();
            difficulty = in.readByte();
            showNextFigure = in.readBoolean();
            in.read(hiscoreLengths);
            for (int i = 0; i < rankCount; ++i) {
                in.read(hiscoreNames[i]);
                hiscoreScores[i] = in.readInt();
            }
            enteredLength = in.read();
            in.read(enteredName, 0, enteredLength);
        }
        catch (Exception ignore) {
            for (int i = 0; i < rankCount; ++i) {
                hiscoreLengths[i] = (byte)copyText(20, hiscoreNames[i]);
                hiscoreScores[i] = 0;
            }
        }
    }
    
    /**
     * Called when the canvas is hidden: drops held keys and pauses a running game.
     */
    private static void clearKeys() {
        keyMask = 0;
        if (screenState == 101) {
            paused = true;
        }
    }
    
    /**
     * One simulation step of the game, driven by wall clock time while not paused.
     */
    private static void updateGame() {
        final long now = System.currentTimeMillis();
        // While paused the clock base follows now, so resuming adds none of the paused time.
        if (paused) {
            lastTick = now;
            return;
        }
        final int delta = (int)Math.max(0L, now - lastTick);
        gameTime += delta;
        lastTick = now;
        // Sounds queued by the tutorial play here, at most one per step.
        if (sfxPending) {
            sfxPending = false;
            clearPending = false;
            playSound(1);
        }
        else if (clearPending) {
            clearPending = false;
            playSound(2);
        }
        try {
            // Drop step, only when no clear, spin or rise runs and outside the tutorial. The piece
            // falls a row while the cell below is free; otherwise it lands, or with no piece the
            // board is checked and the wait is what scoreRows returns.
            if (gameTime > nextEventTime && pendingRows == 0 && spinTimer <= -15 && clearTimer == 0 && demoState == 0) {
                if (gameOver) {
                    nextState = 205;
                }
                else {
                    final int cx = cursorLane;
                    final int cy = cursorRow;
                    // Wait until the next step: 1000, 750 or 500 ms by speed tier, 1 ms when fast
                    // falling.
                    int wait = fastFall ? 1 : (1000 - speedTier * 250);
                    if (pendingRow != null && isFree(cx, cy - 1)) {
                        --cursorRow;
                    }
                    else {
                        fastFall = false;
                        if (pendingRow != null) {
                            if (lockedDrop) {
                                board[cx][cy] = 15;
                                ++columnHeights[cx];
                                lockOnDrop();
                            }
                            else {
                                // A normal piece lands as three stones stacked upward from its
                                // bottom cell; wait 0 makes the next step check matches at once.
                                for (int i = 0; i < 3; ++i) {
                                    board[cx][cy + i] = (short)pendingRow[i];
                                }
                                columnHeights[cx] += 3;
                                wait = 0;
                            }
                            pendingRow = null;
                        }
                        else {
                            final int score;
                            if ((score = scoreRows(resolveMatches())) != 0) {
                                wait = score;
                            }
                        }
                    }
                    nextEventTime = gameTime + wait;
                    updateLayoutAll();
                }
            }
            else if (gameOver) {
                // After game over the camera orbits until a drop step moves to the end action; the
                // step is 8192000 / 30 / 6000 = 45 angle units per frame at 30 fps.
                overTimer = 2;
                final int step = 8192000 / fps / 6000;
                angle += step;
                tiltAngle -= 0 / fps / 6000;
                updateCamera();
            }
            else if (pendingRows != 0) {
                // Clear animation: the counter grows 2 per step, 6 for the bomb piece. In the
                // tutorial the flash restarts up to four times before the stones go.
                pendingRows += 2;
                if (lockedDrop) {
                    pendingRows += 4;
                }
                if (demoState != 0 && pendingRows >= 10 && comboCount <= 3 && !lockedDrop && stageIndex != 8) {
                    ++comboCount;
                    pendingRows = 2;
                }
                // At 31 each flagged cell is removed by shifting the cells above it down and
                // emptying the top; lanes are scanned top down, so a shift never moves an
                // unvisited flagged cell. Then the tutorial or rise resumes, and a spin clear may
                // chain into more matches.
                if (pendingRows >= 31 && !lockedDrop) {
                    for (int i = 0; i < laneCount; ++i) {
                        for (int j = columnHeights[i] - 1; j >= 0; --j) {
                            if ((board[i][j] & 0xFF00) != 0x0) {
                                final byte len = columnHeights[i];
                                for (int k = j; k < len - 1; ++k) {
                                    board[i][k] = board[i][k + 1];
                                }
                                board[i][len - 1] = 255;
                                --columnHeights[i];
                            }
                        }
                    }
                    lastScore = 0;
                    demoState = ((demoState == -1) ? 30 : 0);
                    clearTimer = ((clearTimer == -1) ? 30 : 0);
                    pendingRows = 0;
                    fastFall = false;
                    // Puts back the drop time that was left before the animation.
                    nextEventTime = gameTime + dropOffset;
                    if (specialState == 200) {
                        specialState = 0;
                        final int[] array;
                        if ((array = resolveMatches())[0] != 0) {
                            scoreRows(array);
                        }
                        else {
                            lockedDrop = prevLocked;
                            prevLocked = false;
                        }
                    }
                }
                else if (pendingRows >= 31 && lockedDrop) {
                    // Bomb piece: removes the bottom stone of its lane; while stones remain the
                    // new bottom is flagged and the animation restarts at 10, so the lane empties
                    // one stone per round.
                    final byte len = columnHeights[cursorLane];
                    for (int i = 0; i < len - 1; ++i) {
                        board[cursorLane][i] = board[cursorLane][i + 1];
                    }
                    board[cursorLane][len - 1] = 255;
                    --columnHeights[cursorLane];
                    if (columnHeights[cursorLane] > 0) {
                        playSound(1);
                        pendingRows = 10;
                        board[cursorLane][0] |= 0x100;
                    }
                    else {
                        endDrop();
                    }
                }
            }
            else if (clearTimer > 0) {
                // Level end rise, one step every 800 ms. A marker drops two rows per step down the
                // current lane and a value-14 stone is put on the stack, then the next lane, until
                // the lane reaches riseRows. Once every lane is as tall as the tallest, the bottom
                // row is flagged and cleared and riseRows drops; with no stones left finishRise
                // starts the next level.
                if (columnHeights[cursorLane] < riseRows) {
                    pendingRow[2] = -1;
                    pendingRow[1] = -1;
                    pendingRow[0] = 0;
                    if (pendingRow != null && isFree(cursorLane, cursorRow)) {
                        cursorRow -= 2;
                        if (cursorRow < columnHeights[cursorLane]) {
                            cursorRow = columnHeights[cursorLane] - 1;
                        }
                    }
                    else {
                        ++columnHeights[cursorLane];
                        board[cursorLane][cursorRow + 1] = 14;
                        cursorRow = laneLength - 3 + 1;
                        moveLane(1);
                    }
                }
                else {
                    int full = 0;
                    for (int i = 0; i < laneCount; ++i) {
                        if (columnHeights[i] >= maxColumnCount) {
                            ++full;
                        }
                    }
                    if (full >= laneCount) {
                        if (maxColumnCount > 0) {
                            clearTimer = -1;
                            pendingRows += 2;
                            for (int i = 0; i < laneCount; ++i) {
                                if (board[i][0] != 255 && board[i][0] != 256) {
                                    board[i][0] |= 0x100;
                                }
                            }
                            --riseRows;
                            playSound(1);
                        }
                        else {
                            finishRise();
                        }
                    }
                    else {
                        moveLane(1);
                    }
                }
                nextEventTime = gameTime + 800L;
            }
            else if (demoState > 0) {
                // Tutorial script: every drop interval advanceBoard takes a step; between steps,
                // stageBounds entries start a rotation and stageEvents entries move the lane when
                // row and stage match, and a trigger jumps to the next step.
                if (gameTime > nextEventTime) {
                    comboCount = 0;
                    advanceBoard();
                    nextEventTime = gameTime + (1000 - speedTier * 250);
                }
                else if (boundIndex < stageBounds.length && cursorRow == stageBounds[boundIndex][0] && stageIndex == stageBounds[boundIndex][1]) {
                    ++boundIndex;
                    moveState = 2;
                    moveTime = 0;
                }
                else if (eventIndex < stageEvents.length && stageIndex == stageEvents[eventIndex][1] && cursorRow == stageEvents[eventIndex][0]) {
                    moveLane(stageEvents[eventIndex][2]);
                    ++eventIndex;
                }
                if (stageIndex == stageTriggers[stageIndex][1] && cursorRow <= stageTriggers[stageIndex][0]) {
                    gameTime = nextEventTime + 5L;
                }
            }
            // Animation frames advance 1966050 / fps per frame, 65535 at 30 fps, so they play at
            // the same pace at any frame rate; fps 1 is treated as 30 here.
            final int speed = (fps == 1) ? 30 : fps;
            if (specialActions != null) {
                specialFrame += 1966050 / speed;
                // The special figure loops after 8 * 65535.
                if (specialFrame >= 524280) {
                    specialFrame = 0;
                }
                specialFigure.setPosture(specialActions, 0, specialFrame);
            }
            if (mascotActions != null) {
                mascotFrame += 1966050 / speed;
                if (mascotFrame > mascotActions.getNumFrames(0)) {
                    mascotFrame = 0;
                }
                mascotFigure.setPosture(mascotActions, 0, mascotFrame);
            }
            // The spin figure animates every second frame while a spin runs.
            if (spinTimer > -15) {
                ++frameParity;
                if (frameParity % 2 == 0) {
                    frameParity = 0;
                    spinFrame += 1966050 / fps;
                    if (spinFrame > spinActions.getNumFrames(0)) {
                        spinFrame = 0;
                    }
                    spinFigure.setPosture(spinActions, 0, spinFrame);
                }
            }
            // Rotation ends after 7 * 65535, then the piece's stones shift to match: moveState 2
            // to the left, 1 to the right.
            if (moveState == 2) {
                moveTime += 1966050 / fps;
                if (moveTime > 458745) {
                    moveState = 0;
                    moveTime = 0;
                    if (pendingRow != null) {
                        rotateRowLeft();
                    }
                }
                pieceFigure.setPosture(activeActionA, 0, moveTime);
            }
            else if (moveState == 1) {
                moveTime += 1966050 / fps;
                if (moveTime > 458745) {
                    moveState = 0;
                    moveTime = 0;
                    if (pendingRow != null) {
                        rotateRowRight();
                    }
                }
                pieceFigure.setPosture(activeActionB, 0, moveTime);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    // One scripted step of the tutorial board.
    private static void advanceBoard() {
        // With no piece: score any matches, or go to the next stage. Stage 12 ends the tutorial,
        // stage 9 first runs a spin demonstration and repeats, and other stages take the preview
        // and script the next one.
        if (pendingRow == null) {
            final int[] matches;
            if ((matches = resolveMatches())[0] != 0) {
                copyBoard();
                scoreRows(matches);
            }
            else {
                ++stageIndex;
                if (stageIndex >= 12) {
                    --stageIndex;
                    demoState = 0;
                    tutorialEndTimer = 25;
                }
                else if (stageIndex == 9 && !warnedOnce) {
                    warnedOnce = true;
                    --stageIndex;
                    startSpin();
                }
                else {
                    clearStreak = 0;
                    lastScore = 0;
                    pendingRow = nextRow;
                    try {
                        nextRow = stageRow();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        nextRow = randomRow();
                    }
                    fixRowColors();
                }
            }
        }
        // Then the piece falls a row or lands; a landed normal piece resets the row, copies the
        // board for the flash colors and checks matches.
        if (pendingRow != null && isFree(cursorLane, cursorRow - 1)) {
            --cursorRow;
            return;
        }
        if (pendingRow != null) {
            if (lockedDrop) {
                board[cursorLane][cursorRow] = 15;
                ++columnHeights[cursorLane];
                lockOnDrop();
            }
            else {
                for (int i = 0; i < 3; ++i) {
                    board[cursorLane][cursorRow + i] = (short)pendingRow[i];
                }
                columnHeights[cursorLane] += 3;
                clearPending = true;
                cursorRow = laneLength - 3 + 1;
                copyBoard();
                final int[] matches;
                if ((matches = resolveMatches())[0] != 0) {
                    scoreRows(matches);
                }
            }
        }
        pendingRow = null;
    }
    
    /**
     * Moves the cursor delta lanes around the ring and turns the view the other way by laneStep
     * per lane: from angle 0, one lane gives (0 - 409 + 4096) & 0xFFF = 3687.
     */
    private static void moveLane(final int delta) {
        cursorLane = wrapLane(cursorLane + delta);
        prevAngle = angle;
        lastMoveTime = gameTime;
        angle -= laneStep * delta;
        angle = (angle + 4096 & 0xFFF);
    }
    
    /**
     * Starts a spin with travel 330, uses a bomb and sets any bomb piece aside until the spin
     * ends; in the tutorial demoState -1 holds the script.
     */
    private static void startSpin() {
        demoState = ((demoState > 0) ? -1 : 0);
        ++specialState;
        spinTimer = 330;
        prevLocked = lockedDrop;
        lockedDrop = false;
        --bombCount;
    }
    
    /**
     * A landed bomb flags the bottom cell of its lane and starts the clear animation, which then
     * digs the lane out.
     */
    private static void lockOnDrop() {
        demoState = ((demoState > 0) ? -1 : 0);
        playSound(1);
        board[cursorLane][0] |= 0x100;
        pendingRows += 2;
    }
    
    /**
     * Ends the bomb dig and, in the tutorial, restarts the script with the cursor back at the top.
     */
    private static void endDrop() {
        if (demoState == -1) {
            cursorRow = laneLength - 3 + 1;
            demoState = 30;
        }
        lockedDrop = false;
        pendingRows = 0;
    }
    
    /**
     * Scores a match result, or with none sets up the next piece. Returns the delay before the
     * next drop step: 0, or 6000 on game over.
     */
    private static int scoreRows(final int[] matches) {
        int result = 0;
        if (matches[0] != 0) {
            int points = 0;
            if (clearStreak == 0) {
                ++progress;
            }
            // Slot i counts runs of length i + 2, worth (i + 2) * 10, so 10 points per stone in a
            // run. The sum is multiplied by the chain position: a second clear with a run of 3 and
            // one of 4 scores (30 + 40) * 2 = 140.
            for (int i = 1; i < matches.length; ++i) {
                if (matches[i] != 0) {
                    for (int j = 0; j < matches[i]; ++j) {
                        points += (i + 2) * 10;
                    }
                }
            }
            lastScore = points * (clearStreak + 1);
            pendingScore += lastScore;
            scoreTotal += lastScore;
            // Shows the points in the first free popup slot; with all 10 busy none is shown.
            for (int i = 0; i < 10; ++i) {
                if (rowMeta[i][1] < 20) {
                    rowMeta[i][0] = lastScore;
                    rowMeta[i][1] = 64;
                    break;
                }
            }
            ++clearStreak;
            if (clearStreak > 1) {
                bonusTimer = 40;
                bonusLevel = clearStreak;
            }
            if (demoState == 0) {
                playSound(1);
            }
            else {
                sfxPending = true;
            }
            // Starts the clear animation and drops the saved fall time, since a new piece follows.
            pendingRows += 2;
            demoState = ((demoState > 0) ? -1 : 0);
            dropOffset = 0L;
            return result;
        }
        // No match: a lane taller than laneLength - 3, 9 of 12, has no room for a new piece and
        // ends the game.
        if (columnHeights[cursorLane] > laneLength - 3) {
            deleteRecord("XX_SAVE");
            playSound(3);
            gameOver = true;
            result = 6000;
            spinTimer = -15;
        }
        else {
            // A level ends when progress reaches the threshold for the stone count. Each level
            // adds a bomb, every third adds a stone type up to 9, and the cycle picks the special
            // first stone. Level 22 shows the win banner, others start the rise, and the compact
            // save is written.
            if (progress >= scoreThresholds[stoneTypeCount - 3]) {
                progress = 0;
                ++level;
                if (bombCount < 0) {
                    bombCount = 1;
                }
                else {
                    ++bombCount;
                }
                skipCounter = -1;
                ++levelCycle;
                if (levelCycle > 2) {
                    levelCycle = 0;
                    ++stoneTypeCount;
                }
                switch (levelCycle) {
                    case 0: {
                        patternA = true;
                        patternB = false;
                        break;
                    }
                    case 1: {
                        patternA = false;
                        patternB = false;
                        break;
                    }
                    case 2: {
                        patternA = false;
                        patternB = true;
                        break;
                    }
                }
                if (level == 22) {
                    warnTimer = 60;
                    introTimer = 0;
                    endTimer = 0;
                    overTimer = 0;
                }
                else {
                    clearTimer = 30;
                    riseRows = maxColumnCount;
                }
                if (stoneTypeCount > 9) {
                    --stoneTypeCount;
                }
                pendingRow = randomRow();
                writeSave();
            }
            else {
                // Otherwise the preview becomes the piece at the top and a new preview is rolled.
                pendingRow = nextRow;
                if (rolled && maxColumnCount != 0) {
                    playSound(2);
                }
            }
            clearStreak = 0;
            cursorRow = laneLength - 3;
            fixRowColors();
            nextRow = randomRow();
        }
        return result;
    }
    
    /**
     * Draws the game scene after updateGame: background, tower, each lane's column, animations,
     * piece and preview, then 2D overlays and the HUD.
     */
    private static void drawCurrentScene() {
        try {
            scrollBackground();
            if (!paused) {
                updateFps();
                ++animTick;
                // animTick runs 0 to 4095; colorPhase flips every 3 ticks and blinkOn every 6.
                animTick = animTick + 4096 & 0xFFF;
                if (animTick % 3 == 0) {
                    ++colorPhase;
                    colorPhase %= 2;
                }
                if (animTick % 6 == 0) {
                    blinkOn = !blinkOn;
                }
            }
            renderer.bind(drawGraphics);
            renderer.renderFigure(towerFigure, 0, 0, towerLayout, effectMain);
            renderer.flush();
            // Each lane is one stack figure drawn with per-slot textures and pattern bits. Slot 0
            // is the top stone and slot k uses pattern bit 1 + 2k or 2 + 2k; stone value v uses
            // texture v >> 1 and the second bit when v is odd, so value 5 takes texture 2 with bit
            // 2 + 2k.
            maxColumnCount = 0;
            for (int lane = 0; lane < laneCount; ++lane) {
                final byte height;
                if ((height = columnHeights[lane]) != 0) {
                    if (maxColumnCount < height) {
                        maxColumnCount = height;
                    }
                    int shards = 0;
                    int pattern = 0;
                    int slot = 0;
                    int cell = height - 1;
                    int bit = 1;
                    while (slot < height) {
                        // Wildcards use texture 5 and alternate shade with colorPhase.
                        if (board[lane][cell] == 10) {
                            columnTextures[slot] = stoneTextures[5];
                            pattern |= 1 << bit + colorPhase;
                        }
                        else if ((board[lane][cell] & 0xFF00) != 0) {
                            // Flagged stones flash until the counter reaches 10, then each is
                            // drawn as a shard moving 14 units further out per step while
                            // tumbling.
                            if (pendingRows < 10) {
                                // In the tutorial the flash texture shows for the first 6 counts,
                                // then the stone's own color from boardCopy; elsewhere the shade
                                // changes at 6.
                                if (demoState != 0 && stageIndex != 8) {
                                    if (pendingRows / 6 == 0) {
                                        columnTextures[slot] = stoneTextures[6];
                                        pattern |= 1 << bit;
                                    }
                                    else {
                                        columnTextures[slot] = stoneTextures[(boardCopy[lane][cell] & 0xFF) >> 1];
                                        pattern |= 1 << bit + ((boardCopy[lane][cell] & 0xFF) % 2 != 0 ? 1 : 0);
                                    }
                                }
                                else {
                                    columnTextures[slot] = stoneTextures[6];
                                    pattern |= 1 << bit + pendingRows / 6;
                                }
                            }
                            else {
                                ++shards;
                                final int spin = (pendingRows - 10) * 5 + (cell + 1) * 10;
                                final int distance = 41 + (pendingRows - 10) * 14;
                                shardFigure.setPattern(1 << colorPhase + 1);
                                renderer.renderFigure(shardFigure, 0, 0, trackLayout(lane, cell, distance, spin, shards), effectMain);
                            }
                        }
                        else if (board[lane][cell] == 15) {
                            specialFigure.setPattern(1 << colorPhase + 1);
                            renderer.renderFigure(specialFigure, 0, 0, previewLayout(cell, 1), effectSpecial);
                        }
                        else {
                            columnTextures[slot] = stoneTextures[(board[lane][cell] & 0xFF) >> 1];
                            pattern |= 1 << bit + ((board[lane][cell] & 0xFF) % 2 != 0 ? 1 : 0);
                        }
                        ++slot;
                        --cell;
                        bit += 2;
                    }
                    // Slots above the stack get texture 0.
                    for (int i = height; i < laneLength; ++i) {
                        columnTextures[i] = stoneTextures[0];
                    }
                    stackFigure.setPattern(pattern);
                    renderer.renderFigure(stackFigure, 0, 0, placeLayout(null, null, lane, 0), effectMain);
                }
            }
            if (spinTimer > -15) {
                drawSpin();
            }
            else if (pendingRows >= 10 && specialState == 200) {
                // A spin clear draws the bomb figure at its row, growing from scale 3413 by 227
                // per step.
                final int scale = 3413 + (pendingRows - 10) * 227;
                final int turn = pendingRows * 10;
                renderer.renderFigure(bombFigure, 0, 0, stoneLayout(scale, bombRow, turn), effectMain);
            }
            // The mascot grows with level progress, from 1024 at 0 to 6144 at the threshold, and
            // is drawn at 8192 while stones clear.
            if (mascotFigure != null) {
                final int grow = 1024 + 5120 * progress / scoreThresholds[stoneTypeCount - 3];
                final int scale = (pendingRows == 0) ? grow : 8192;
                renderer.renderFigure(mascotFigure, 0, 0, mascotLayout(scale), effectMain);
            }
            // Falling piece, hidden during banners; a special piece, 28 in the middle, is drawn as
            // the special figure.
            if (pendingRow != null && introTimer == 0 && endTimer == 0 && warnTimer == 0) {
                for (int i = 0; i < 3; ++i) {
                    if ((pendingRow[i] & 0xFF) == 10) {
                        pieceTextures[i] = stoneTextures[5];
                    }
                }
                if ((pendingRow[1] & 0xFF) == 255) {
                    pieceTextures[0] = stoneTextures[7];
                }
                if (pendingRow[1] == 28) {
                    specialFigure.setPattern(1 << colorPhase + 1);
                    renderer.renderFigure(specialFigure, 0, 0, previewLayout(-1, 1), effectSpecial);
                }
                else if ((pendingRow[1] & 0xFF) == 255) {
                    pieceFigure.setPattern(2);
                    renderer.renderFigure(pieceFigure, 0, 0, pieceLayout, effectMain);
                }
                else {
                    setPiecePattern(pendingRow, colorPhase);
                    renderer.renderFigure(pieceFigure, 0, 0, pieceLayout, effectMain);
                }
            }
            renderer.flush();
            // Preview: its stones fill column texture slots 2 to 0 in reverse order, reusing the
            // texture list the columns use.
            if (introTimer == 0 && gameShowNextFigure && endTimer == 0 && warnTimer == 0 && clearTimer == 0) {
                int i = 0;
                int slot = 2;
                while (i < 3) {
                    if (nextRow[i] == 10) {
                        columnTextures[slot] = stoneTextures[5];
                    }
                    else if (nextRow[i] != 28) {
                        columnTextures[slot] = stoneTextures[nextRow[i] >> 1];
                    }
                    ++i;
                    --slot;
                }
                if (nextRow[1] == 28) {
                    specialFigure.setPattern(1 << colorPhase + 1);
                    renderer.renderFigure(specialFigure, 0, 0, menuLayout(), effectMain);
                }
                else {
                    setNextPattern(nextRow, colorPhase);
                    renderer.renderFigure(stackFigure, 0, 0, nextLayout(animTick), effectMain);
                }
            }
            renderer.flush();
            renderer.release(drawGraphics);
            // Score popups, drawn after the 3D pass so they sit on top.
            for (int i = 0; i < 10; ++i) {
                if (rowMeta[i][1] >= 20) {
                    drawTextWithNumber(1, 38, rowMeta[i][0], 64, rowMeta[i][1], 5);
                    if (!paused) {
                        rowMeta[i][1] -= 3;
                    }
                }
            }
            if (bonusTimer > 0) {
                if (!paused) {
                    --bonusTimer;
                }
                drawTextWithNumber(1, 39, bonusLevel, 64, 64, 5);
            }
            // The backlight flashes every 30 ticks during the tutorial and the rise.
            if ((demoState != 0 || clearTimer != 0) && animTick % 30 == 0) {
                M.display.flashBacklight(100);
            }
            // Tutorial end: while counting the drop step is held off; at zero the menu returns
            // with the flags kept on entry.
            if (tutorialEndTimer > 0) {
                if (!paused) {
                    --tutorialEndTimer;
                    nextEventTime = gameTime + 500L;
                }
                if (tutorialEndTimer == 0) {
                    resumeAvailable = savedResume;
                    hasSave = savedHasSave;
                    nextState = 120;
                    demoState = 30;
                }
            }
            // Banners hold the next drop step off while counting down.
            if (introTimer > 0) {
                angle = 0;
                if (!paused) {
                    --introTimer;
                    nextEventTime = gameTime + 500L;
                }
                drawLevelBanner(level);
            }
            // When the level end text finishes the board is emptied and the level banner starts.
            if (endTimer > 0) {
                bonusTimer = 0;
                if (!paused) {
                    --endTimer;
                    nextEventTime = gameTime + 500L;
                }
                drawText(1, 37, 64, 54, 5);
                drawText(1, 40, 64, 74, 5);
                if (endTimer == 0) {
                    clearBoard();
                }
            }
            if (overTimer > 0) {
                if (!paused) {
                    --overTimer;
                }
                drawText(1, 34, 64, 54, 5);
                drawText(1, 41, 64, 74, 5);
            }
            if (warnTimer > 0) {
                if (!paused) {
                    --warnTimer;
                    nextEventTime = gameTime + 500L;
                }
                drawWinBanner();
                if (warnTimer == 0) {
                    nextState = 205;
                }
            }
            // The shown score climbs by 10 every fifth tick while points are pending.
            if (!paused) {
                if (animTick % 5 == 0 && pendingScore > 0) {
                    scoreShown += 10;
                    pendingScore -= 10;
                }
                updateLayoutAll();
            }
            drawNumber(scoreShown, 3, 3);
            final int remaining;
            // Progress left to the next level, shifted 7 px right for one digit, shown only in
            // normal play.
            if ((remaining = scoreThresholds[stoneTypeCount - 3] - progress) > 0 && introTimer == 0 && endTimer == 0 && clearTimer == 0 && warnTimer == 0 && demoState == 0 && tutorialEndTimer == 0) {
                drawNumber(remaining, 107 + (remaining < 10 ? 7 : 0), 3);
            }
            if (demoState != 0 && blinkOn || demoState != 0 && paused) {
                drawSprite(12, 41, 3, 0);
            }
            drawSprite(14, 1, hudY - hudHalfHeight, 0);
            drawSprite(7, hudX, hudY - hudHalfHeight, 0);
            setClip(0, 0, 128, 128);
            // Pause overlay: sprite 11 centered, and sprite 13 clipped in two 7 px windows as
            // arrows on each side.
            if (paused) {
                setColorRgb(0, 0, 0);
                final int x = 64 - (sprites[11].getWidth() >> 1);
                final int y = 64 - (sprites[11].getHeight() >> 1);
                drawSprite(11, x, y, 0);
                final int arrowY = y - 1;
                setClip(24, arrowY, 7, 16);
                drawSprite(13, 24, arrowY, 0);
                setClip(97, arrowY, 7, 16);
                drawSprite(13, 91, arrowY, 0);
                setClip(0, 0, 128, 128);
            }
            if (bombCount > 0 && introTimer == 0 && endTimer == 0 && clearTimer == 0 && warnTimer == 0) {
                drawSprite(10, 5, 17, 0);
                drawTextWithNumber(1, 39, bombCount, 22, 18, 0);
                setClip(0, 0, 128, 128);
            }
            updateCamera();
        }
        catch (Exception ex) {
            renderer.flush();
            renderer.release(drawGraphics);
            ex.printStackTrace();
        }
    }
    
    /**
     * Ends the rise: resets the cursor, rolls a piece and starts the level end text; the shown
     * score jumps to the total.
     */
    private static void finishRise() {
        clearTimer = 0;
        cursorLane = 0;
        cursorRow = laneLength - 3;
        endTimer = 30;
        pendingRow = randomRow();
        fixRowColors();
        pendingScore = 0;
        scoreShown = scoreTotal;
    }
    
    /**
     * Empties the board and starts the level banner with the view reset.
     */
    private static void clearBoard() {
        introTimer = 30;
        angle = 0;
        cursorRow = laneLength - 3 + 1;
        cursorLane = 0;
        for (int i = 0; i < laneCount; ++i) {
            for (int j = 0; j < laneLength; ++j) {
                board[i][j] = 255;
            }
            columnHeights[i] = 0;
        }
    }
    
    /**
     * Pattern bits for the preview, encoded as in the column drawing but with the top stone, index
     * 2, in the first slot.
     */
    private static void setNextPattern(final byte[] row, final int phase) {
        int pattern = 0;
        int i = 2;
        int bit = 1;
        while (i >= 0) {
            int shade;
            if (row[i] == 10) {
                shade = phase;
            }
            else {
                shade = (row[i] % 2 != 0) ? 1 : 0;
            }
            pattern |= 1 << bit + shade;
            --i;
            bit += 2;
        }
        stackFigure.setPattern(pattern);
    }
    
    /**
     * Pattern bits for the falling piece, same encoding with index 0 first; wildcards take
     * colorPhase as shade.
     */
    private static void setPiecePattern(final byte[] row, final int phase) {
        int pattern = 0;
        int i = 0;
        int bit = 1;
        while (i < 3) {
            int shade;
            if (row[i] == 10) {
                shade = phase;
            }
            else {
                shade = (row[i] % 2 != 0) ? 1 : 0;
            }
            pattern |= 1 << bit + shade;
            ++i;
            bit += 2;
        }
        pieceFigure.setPattern(pattern);
    }
    
    /**
     * Reads game keys from keyMask each frame. Bit 20 toggles pause, bit 21 leaves to the menu and
     * snapshots a real game, and while paused left and right orbit the view.
     */
    private static void handleGameInput() {
        if ((keyMask & 0x100000) != 0) {
            if (gameOver) {
                nextState = 205;
            }
            else {
                paused = !paused;
                keyMask &= ~0x100000;
            }
            spinInput = 0;
        }
        if ((keyMask & 0x200000) != 0) {
            paused = false;
            if (gameOver) {
                nextState = 205;
            }
            else {
                nextState = 120;
                resumeAvailable = savedResume;
                hasSave = savedHasSave;
                if (demoState == 0) {
                    saveSnapshot();
                }
            }
        }
        if (paused) {
            if ((keyMask & 4) != 0) {
                spinInput += turnSpeed;
            }
            if ((keyMask & 0x20) != 0) {
                spinInput -= turnSpeed;
            }
            return;
        }
        // During the rise only fire is handled, and the tutorial takes no game keys.
        if (clearTimer > 0 && (keyMask & 0x100) == 0 && !paused) {
            return;
        }
        if (demoState != 0) {
            return;
        }
        if (!paused && warnTimer == 0) {
            boolean moved = false;
            final int sinceMove = (int)(gameTime - lastMoveTime);
            final int sinceRotate = (int)(gameTime - lastRotateTime);
            // Moves repeat every 150 ms while a key auto-repeats and every 500 ms otherwise;
            // rotations every 250 or 500 ms.
            final boolean canMove = keyHeld && sinceMove >= 150 || !keyHeld && sinceMove >= 500;
            final boolean canRotate = keyHeld && sinceRotate >= 250 || !keyHeld && sinceRotate >= 500;
            // While stones clear only the camera updates.
            if (pendingRows != 0 && (clearTimer == 0 || (keyMask & 0x100) == 0)) {
                updateCamera();
                return;
            }
            // Up rotates the piece one way, down the other; the stones shift when the animation
            // ends in updateGame.
            if (canRotate && (keyMask & 2) != 0 && moveState == 0 && !lockedDrop) {
                moveState = 1;
                moveTime = 0;
                lastRotateTime = gameTime;
                moved = true;
            }
            if (canRotate && (keyMask & 0x40) != 0 && moveState == 0 && !lockedDrop) {
                moveState = 2;
                moveTime = 0;
                lastRotateTime = gameTime;
                moved = true;
            }
            // Right moves one lane around the ring and left the other, only into a lane whose
            // stack is below the piece; banners, the rise and a spin block moves.
            if ((keyMask & 0x20) != 0) {
                if (clearTimer != 0 || endTimer != 0 || introTimer != 0 || specialState != 0) {
                    return;
                }
                if (canMove && pendingRow != null) {
                    int lane = cursorLane;
                    ++lane;
                    final int target;
                    if ((target = wrapLane(lane)) != cursorLane && isFree(target, cursorRow)) {
                        prevAngle = angle;
                        lastMoveTime = gameTime;
                        angle -= laneStep;
                        angle = angle + 4096 & 0xFFF;
                        if (angle < 7) {
                            angle = 4095;
                        }
                        cursorLane = target;
                    }
                    moved = true;
                }
            }
            if ((keyMask & 4) != 0) {
                if (clearTimer != 0 || endTimer != 0 || introTimer != 0 || specialState != 0) {
                    return;
                }
                if (canMove && pendingRow != null) {
                    int lane = cursorLane;
                    --lane;
                    final int target;
                    if ((target = wrapLane(lane)) != cursorLane && isFree(target, cursorRow)) {
                        prevAngle = angle;
                        lastMoveTime = gameTime;
                        angle += laneStep;
                        if (angle > 4096) {
                            angle = laneStep;
                        }
                        angle &= 0xFFF;
                        cursorLane = target;
                    }
                    moved = true;
                }
            }
            // Fire skips the rise, the level end text or the level banner if one shows; otherwise
            // it drops the piece fast, and during a spin raises specialState so the spin can stop
            // at the stack.
            if ((keyMask & 0x100) != 0) {
                if (clearTimer != 0) {
                    clearTimer = 0;
                    finishRise();
                    keyMask = 0;
                    return;
                }
                if (endTimer != 0) {
                    endTimer = 0;
                    clearBoard();
                    keyMask = 0;
                    return;
                }
                if (introTimer != 0) {
                    angle = 0;
                    introTimer = 0;
                    keyMask = 0;
                    return;
                }
                fastFall = true;
                nextEventTime = gameTime;
                if (specialState > 0 && specialState < 200) {
                    ++specialState;
                }
            }
            // Key 1 starts a spin when there are stones and bombs; using the last bomb leaves
            // bombCount -1.
            if ((keyMask & 8) != 0 && !gameOver && maxColumnCount != 0 && bombCount > -1 && !lockedDrop) {
                if (clearTimer != 0 || endTimer != 0 || introTimer != 0 || specialState != 0) {
                    return;
                }
                startSpin();
                if (bombCount == 0) {
                    bombCount = -1;
                }
            }
            if (moved || viewAngle != angle) {
                updateCamera();
            }
            return;
        }
        if ((keyMask & 4) != 0) {
            spinInput += turnSpeed;
        }
        if ((keyMask & 0x20) != 0) {
            spinInput -= turnSpeed;
        }
    }
    
    /**
     * Reads the compact save in writeSave's order; the shown score starts at the saved total.
     */
    private static void loadSave() {
        final DataInputStream in = readRecord("XX_SAVE");
        try {
            speedTier = in.read();
            scoreTotal = in.readInt();
            scoreShown = scoreTotal;
            level = in.readInt();
            stoneTypeCount = in.readInt();
            levelCycle = in.readInt();
            patternA = in.readBoolean();
            patternB = in.readBoolean();
            bombCount = in.readInt();
            gameShowNextFigure = in.readBoolean();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Compact save written at each level up: speed tier, score, level, stone types, cycle, pattern
     * flags, bombs and the next-piece setting.
     */
    private static void writeSave() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(speedTier);
            out.writeInt(scoreTotal);
            out.writeInt(level);
            out.writeInt(stoneTypeCount);
            out.writeInt(levelCycle);
            out.writeBoolean(patternA);
            out.writeBoolean(patternB);
            out.writeInt(bombCount);
            out.writeBoolean(gameShowNextFigure);
            writeRecord("XX_SAVE", bytes);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Random number from 0 to bound - 1; clearing the sign bit keeps the remainder non-negative.
     */
    private static int randomInt(final int bound) {
        return (rng.nextInt() & Integer.MAX_VALUE) % bound;
    }
    
    /**
     * Eight textures, each as an int length followed by its bytes.
     */
    private static void loadTextures() {
        try {
            final DataInputStream in = openStream("/stones");
            for (int i = 0; i < 8; ++i) {
                final byte[] data = new byte[in.readInt()];
                in.readFully(data);
                stoneTextures[i] = new Texture(data, true);
            }
            in.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Wraps a lane index by one turn only, so inputs must lie in -laneCount to 2 * laneCount - 1;
     * -1 gives 9 with 10 lanes.
     */
    private static int wrapLane(final int index) {
        if (index < 0) {
            return index + laneCount;
        }
        if (index >= laneCount) {
            return index - laneCount;
        }
        return index;
    }
    
    /**
     * Wraps a row by the lane's stack height; the diagonal passes use it to mark cells.
     */
    private static int wrapRow(final int lane, final int index) {
        final byte count = columnHeights[lane];
        if (index < 0) {
            return index + count;
        }
        if (index >= count) {
            return index - count;
        }
        return index;
    }
    
    // 255 is an empty cell, 9 never matches, 10 matches any stone.
    private static boolean sameCell(final int a, final int b) {
        if (a == 255 || b == 255 || a == 9 || b == 9) {
            return false;
        }
        if (a == 10 || b == 10 || a == b) {
            return true;
        }
        return false;
    }
    
    /**
     * A cell is free when it is at or above the lane's stack height.
     */
    private static boolean isFree(final int lane, final int row) {
        if (row >= columnHeights[lane]) {
            return true;
        }
        return false;
    }
    
    /**
     * Moves the spin figure 15 units down per frame and lowers spinTimer by 15, from 330 to -15 in
     * 23 frames. Its row is (spinTimer + 15) * 11 / 345, 5 at spinTimer 165. After a fire press it
     * stops once at or below the stack's top row; otherwise specialState falls back to 1.
     */
    private static void drawSpin() {
        bombRow = 0;
        if (!paused) {
            tmpTrans.setIdentity();
            tmpTrans.m23 = -15;
            spinTrans.mul(tmpTrans);
            if (specialState > 1) {
                bombRow = (spinTimer + 15) * 11 / 345;
                if (bombRow <= maxColumnCount - 1) {
                    specialState = 0;
                    spinTimer = -15;
                }
                else {
                    specialState = 1;
                }
            }
            spinTimer -= 15;
        }
        // At the end every stone in that row is flagged in all lanes; if any, the clear starts
        // with specialState 200, else a tutorial step resumes. The figure is put back at its
        // start.
        if (spinTimer <= -15) {
            int marked = 0;
            for (int lane = 0; lane < 10; ++lane) {
                if (board[lane][bombRow] != 255 && board[lane][bombRow] != 256) {
                    board[lane][bombRow] |= 0x100;
                    ++marked;
                }
            }
            if (marked > 0) {
                specialState = 200;
                playSound(1);
                pendingRows += 2;
            }
            else {
                specialState = 0;
                if (demoState == -1) {
                    cursorRow = laneLength - 3 + 1;
                    demoState = 30;
                }
            }
            spinTrans.lookAt(new Vector3D(393, 0, 69), new Vector3D(-393, 0, -69), new Vector3D(0, 0, 1));
            spinLayout.setCenter(centerX, centerY);
            tmpTrans.setIdentity();
            tmpTrans.m23 = 330;
            spinTrans.mul(tmpTrans);
            spinTimer = -15;
            return;
        }
        renderer.renderFigure(spinFigure, 0, 0, spinLayout, effectMain);
    }
    
    /**
     * Builds the shard figure from the piece model bytes, reads the bomb figure from the model
     * stream, then releases the shared bytes.
     */
    private static void loadFigures(final DataInputStream in) {
        try {
            shardFigure = new Figure(figureBytes);
            shardFigure.setTexture(stoneTextures[6]);
            final byte[] data = new byte[in.readInt()];
            in.readFully(data);
            bombFigure = new Figure(data);
            bombFigure.setTexture(towerTexture);
            figureBytes = null;
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds or updates a layout for a figure at a lane and row: camera, lane turn, a move 41
     * units out from the axis, a lift of row * 24, a quarter turn, and a scale where 4096 is 1, so
     * 3413 is about 0.83 and x is 6826 * 10 / 15 = 4550 with 10 lanes. A null layout gets a new
     * one.
     */
    private static final FigureLayout placeLayout(FigureLayout layout, AffineTrans trans, final int lane, final int row) {
        try {
            if (trans == null) {
                trans = new AffineTrans();
            }
            if (layout == null) {
                (layout = new FigureLayout(trans, 1, 1, centerX, centerY)).setPerspective(1, 32767, 512);
            }
            else {
                layout.setCenter(centerX, centerY - 2);
            }
            trans.setIdentity();
            trans.lookAt(eyePos, targetPos, upVec);
            tmpTrans.setIdentity();
            if (paused) {
                tmpTrans.setRotationZ(lane * 4096 / laneCount);
            }
            else {
                // Only the piece is offset by the gap between the smoothed and target view angles,
                // so it moves with the camera tween.
                tmpTrans.setRotationZ(lane * 4096 / laneCount - ((layout == pieceLayout) ? (viewAngle - angle) : 0));
            }
            trans.mul(tmpTrans);
            // While a clear or spin runs the next drop time is pushed ahead by the time left,
            // holding the fall; dropOffset then records that time.
            if (pendingRows != 0 || spinTimer > -15) {
                nextEventTime = dropOffset + gameTime;
            }
            dropOffset = nextEventTime - gameTime;
            tmpTrans.setIdentity();
            tmpTrans.m03 = 41;
            // The piece is lifted by the part of a row still to fall: 375 ms left of a 750 ms step
            // adds 12. Columns are lowered 24 units for each free cell in their lane.
            tmpTrans.m23 = row * 24 - (pieceLayout.equals(layout) ? (-(int)(24L * dropOffset) / (1000 - speedTier * 250)) : ((laneLength - columnHeights[lane]) * 24));
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.setRotationZ(-1024);
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.m00 = 6826 * laneCount / 15;
            tmpTrans.m11 = 3413;
            tmpTrans.m22 = 3413;
            trans.mul(tmpTrans);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return layout;
    }
    
    /**
     * Shard layout: lane turn, distance k from the axis, height j * 24, a turn about y by angle
     * lanes, then tumbling about x, y and z by 2, -3 and 4 times l degrees.
     */
    private static final FigureLayout trackLayout(final int i, final int j, final int k, final int l, final int angle) {
        try {
            final AffineTrans trans = new AffineTrans();
            final FigureLayout layout;
            (layout = new FigureLayout(trans, 1, 1, centerX, centerY)).setPerspective(1, 32767, 512);
            trans.lookAt(eyePos, targetPos, upVec);
            tmpTrans.setIdentity();
            tmpTrans.setRotationZ(i * 4096 / laneCount);
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.m03 = k;
            tmpTrans.m23 = j * 24;
            if (angle > 1) {
                tmpTrans.setRotationY(angle * 4096 / laneCount);
            }
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.setRotationX(l * 2 * 4096 / 360);
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.setRotationY(-(l * 3) * 4096 / 360);
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.setRotationZ(l * 4 * 4096 / 360);
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.m00 = 6826 * laneCount / 15;
            tmpTrans.m11 = 3413;
            tmpTrans.m22 = 3413;
            trans.mul(tmpTrans);
            return layout;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Special figure shown in the preview corner, turning 5 degrees per tick at scale 13652, about
     * 3.3.
     */
    private static final FigureLayout menuLayout() {
        try {
            final AffineTrans trans = new AffineTrans();
            final FigureLayout layout;
            (layout = new FigureLayout(trans, 1, 1, 114, 65)).setPerspective(1, 32767, 512);
            trans.lookAt(new Vector3D(-318, 232, 69), new Vector3D(318, -232, -69), new Vector3D(0, 0, 1));
            tmpTrans.setIdentity();
            tmpTrans.setRotationZ(animTick * 5 * 4096 / 360);
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.m00 = 13652;
            tmpTrans.m11 = 13652;
            tmpTrans.m22 = 13652;
            trans.mul(tmpTrans);
            return layout;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Special figure at a row of the current lane, or at the piece's row for -1, with the piece's
     * fall offset; the scale is 13652 / j.
     */
    private static final FigureLayout previewLayout(final int i, final int j) {
        try {
            final AffineTrans trans = new AffineTrans();
            final FigureLayout layout;
            (layout = new FigureLayout(trans, 1, 1, centerX, centerY - 2)).setPerspective(1, 32767, 512);
            trans.lookAt(eyePos, targetPos, upVec);
            tmpTrans.setIdentity();
            if (paused) {
                tmpTrans.setRotationZ(cursorLane * 4096 / laneCount);
            }
            else {
                tmpTrans.setRotationZ(cursorLane * 4096 / laneCount - (viewAngle - angle));
            }
            trans.mul(tmpTrans);
            long drop = dropOffset;
            if (pendingRows != 0) {
                drop = 0L;
            }
            tmpTrans.setIdentity();
            tmpTrans.m03 = 51;
            tmpTrans.m23 = (((i == -1) ? cursorRow : i) * 24 + (int)(24L * drop) / (1000 - speedTier * 250));
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.setRotationZ(1024);
            trans.mul(tmpTrans);
            final int s = 13652 / j;
            tmpTrans.setIdentity();
            tmpTrans.m00 = s;
            tmpTrans.m11 = s;
            tmpTrans.m22 = s;
            trans.mul(tmpTrans);
            return layout;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Mascot on the tower axis at uniform scale i, reusing one transform.
     */
    private static final FigureLayout mascotLayout(final int i) {
        try {
            new AffineTrans();
            final AffineTrans spin = mascotTrans;
            final FigureLayout layout;
            (layout = new FigureLayout(spin, 1, 1, centerX, centerY - 6)).setPerspective(1, 32767, 512);
            spin.lookAt(eyePos, targetPos, upVec);
            tmpTrans.setIdentity();
            tmpTrans.setRotationZ(1024);
            spin.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.m00 = i;
            tmpTrans.m11 = i;
            tmpTrans.m22 = i;
            spin.mul(tmpTrans);
            return layout;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Bomb on the axis at height j * 24, turned k degrees and scaled by i.
     */
    private static final FigureLayout stoneLayout(final int i, final int j, final int k) {
        try {
            final AffineTrans trans = new AffineTrans();
            final FigureLayout layout;
            (layout = new FigureLayout(trans, 1, 1, centerX, centerY)).setPerspective(1, 32767, 512);
            trans.lookAt(eyePos, targetPos, upVec);
            tmpTrans.setIdentity();
            tmpTrans.m23 = j * 24;
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.setRotationZ(k * 4096 / 360);
            trans.mul(tmpTrans);
            tmpTrans.setIdentity();
            tmpTrans.m00 = i;
            tmpTrans.m11 = i;
            tmpTrans.m22 = i;
            trans.mul(tmpTrans);
            return layout;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Preview column at the lower right, turning 5 degrees per tick at scale 682, about a sixth.
     */
    private static final FigureLayout nextLayout(final int i) {
        final AffineTrans trans = new AffineTrans();
        final FigureLayout layout;
        (layout = new FigureLayout(trans, 1, 1, 114, 125)).setPerspective(1, 32767, 512);
        trans.lookAt(new Vector3D(-52, 59, 66), new Vector3D(52, -59, -66), new Vector3D(0, 0, 1));
        tmpTrans.setIdentity();
        tmpTrans.setRotationZ(i * 5 * 4096 / 360);
        trans.mul(tmpTrans);
        tmpTrans.setIdentity();
        tmpTrans.m00 = 682;
        tmpTrans.m11 = 682;
        tmpTrans.m22 = 682;
        trans.mul(tmpTrans);
        return layout;
    }
    
    /**
     * Picks a y in the 35 px band for background sprite 8 (axis 0) or 9 that avoids the other: if
     * the other lies lower than this sprite's height the choice is above it, else below it. With
     * heights 10 and 8 and the other at y 20, sprite 8 gets 0 to 9.
     */
    private static int randomSpot(final int axis) {
        final int h1 = sprites[8].getHeight();
        final int h2 = sprites[9].getHeight();
        if (axis == 0) {
            if (stoneSlotA != -1) {
                int before = 0;
                int room;
                if (stoneSlotB > h1) {
                    room = stoneSlotB - h1;
                }
                else {
                    before = stoneSlotB + h2;
                    room = 35 - before - h1;
                }
                return randomInt(room) + before;
            }
            return randomInt(35 - h1);
        }
        int before = 0;
        int room;
        if (stoneSlotA > h2) {
            room = stoneSlotA - h2;
        }
        else {
            before = stoneSlotA + h1;
            room = 35 - before - h2;
        }
        return randomInt(room) + before;
    }
    
    /**
     * Draws tiles of sprite 3, 370 px wide, so a full view turn moves 740 px. At viewAngle 0, pos
     * is 1024 * 740 / 4096 = 185 and one tile at x -185 covers the screen.
     */
    private static void scrollBackground() {
        lastCanvasPos = canvasPos;
        final int pos = (viewAngle + 1024 + 4096) % 4096 * 740 / 4096;
        int x = pos / 370 * 370 - pos;
        while (x < 128) {
            drawSprite(3, x, 0, 0);
            x += 370;
            setClip(0, 0, 128, 128);
        }
        // The change in tile position, corrected by 370 when it wraps, moves the drifting sprites
        // with the view; while running they also drift 1 px every other tick, and one leaving a
        // side returns on the other at a new height.
        canvasPos = x;
        shiftDelta = 0;
        if (canvasPos != lastCanvasPos) {
            shiftDelta = canvasPos - lastCanvasPos;
            if (shiftDelta < -100) {
                shiftDelta += 370;
            }
            if (shiftDelta > 100) {
                shiftDelta -= 370;
            }
        }
        if (!paused) {
            scrollDir = ((animTick % 2 == 0) ? 1 : 0);
        }
        else {
            scrollDir = 0;
        }
        stonesX += shiftDelta + scrollDir;
        stonesY += shiftDelta + scrollDir;
        if (stonesX > 128) {
            stonesX = -sprites[8].getWidth();
            stoneSlotA = randomSpot(0);
        }
        else if (stonesX + sprites[8].getWidth() < 0) {
            stonesX = 128;
            stoneSlotA = randomSpot(0);
        }
        if (stonesY > 128) {
            stonesY = -sprites[9].getWidth();
            stoneSlotB = randomSpot(1);
        }
        else if (stonesY + sprites[9].getWidth() < 0) {
            stonesY = 128;
            stoneSlotB = randomSpot(1);
        }
        drawSprite(8, stonesX, stoneSlotA, 0);
        drawSprite(9, stonesY, stoneSlotB, 0);
        setClip(0, 0, 128, 128);
    }
    
    /**
     * Sets the board size, loads the HUD and background sprites, places the HUD and scene center
     * from sprite 7's size, and sets up the effects and tower layout.
     */
    private static void initLevels() {
        System.gc();
        try {
            laneCount = 10;
            laneLength = 12;
            loadSprite(3);
            loadSprite(4);
            loadSprite(5);
            loadSprite(7);
            loadSprite(8);
            loadSprite(9);
            loadSprite(10);
            loadSprite(11);
            loadSprite(12);
            loadSprite(13);
            loadSprite(14);
            hudHalfHeight = sprites[7].getHeight() / 2;
            hudWidth = sprites[7].getWidth();
            hudX = 128 - hudWidth - 1;
            hudY = 128 - hudHalfHeight - 1;
            hudOffset = hudHalfHeight - 10;
            centerX = 64;
            centerY = 128 - hudOffset;
            effectSecondary.setLight(mainLight);
            effectSecondary.setShadingType(0);
            effectMain.setSemiTransparentEnabled(true);
            towerLayout.setPerspective(300, 32767, 512);
            towerLayout.setCenter(centerX, centerY);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Loads the 3D models the first time the game opens: tower figure and texture from model1,
     * then spin, bomb and shard, mascot and special figures from model3 in that order.
     */
    private static void loadModels() {
        if (modelsLoaded) {
            return;
        }
        try {
            DataInputStream in;
            final byte[] data = new byte[(in = openStream("/model1")).readInt()];
            in.readFully(data);
            towerFigure = new Figure(data);
            final byte[] texData = new byte[in.readInt()];
            in.readFully(texData);
            towerTexture = new Texture(texData, true);
            towerFigure.setTexture(towerTexture);
            updateCamera();
            DataInputStream in2;
            loadSpinFigure(in2 = openStream("/model3"));
            loadFigures(in2);
            loadMascotFigure(in2);
            loadSpecialFigure(in2);
            in.close();
            in2.close();
            modelsLoaded = true;
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies the board for the tutorial's flash colors.
     */
    private static void copyBoard() {
        for (int i = 0; i < laneCount; ++i) {
            for (int j = 0; j < laneLength; ++j) {
                boardCopy[i][j] = board[i][j];
            }
        }
    }
    
    /**
     * Allocates the board and snapshot arrays, builds the stack and piece figures and rotation
     * actions from model2, and resets the game; laneStep becomes 409 for 10 lanes and angle is
     * snapped to a lane.
     */
    private static void loadBoards() {
        try {
            final DataInputStream in = openStream("/model2");
            board = new short[laneCount][laneLength];
            columnHeights = new byte[laneCount];
            savedBoard = new short[laneCount][laneLength];
            savedColumns = new byte[laneCount];
            laneStep = 4096 / laneCount;
            angle = angle / laneStep * laneStep;
            final byte[] data = new byte[in.readInt()];
            in.readFully(data);
            stackFigure = new Figure(data);
            columnTextures = new Texture[laneLength];
            for (int i = 0; i < laneLength; ++i) {
                columnTextures[i] = stoneTextures[0];
            }
            stackFigure.setTexture(columnTextures);
            figureBytes = new byte[in.readInt()];
            in.readFully(figureBytes);
            pieceFigure = new Figure(figureBytes);
            pieceTrans = new AffineTrans();
            pieceLayout = new FigureLayout(pieceTrans, 1, 1, centerX, centerY);
            pieceLayout.setPerspective(1, 32767, 512);
            System.arraycopy(stoneTextures, 0, pieceTextures, 0, 3);
            pieceFigure.setTexture(pieceTextures);
            // resetGame reaches pieceLayout and pieceTextures through updateCamera and
            // fixRowColors, so it runs after they exist.
            resetGame();
            final byte[] data2 = new byte[in.readInt()];
            in.readFully(data2);
            activeActionA = new ActionTable(data2);
            final byte[] data3 = new byte[in.readInt()];
            in.readFully(data3);
            activeActionB = new ActionTable(data3);
            effectSpecial.setLight(new Light(new Vector3D(-1368, 500, 2892), 0, 4096));
            effectMain.setLight(new Light(new Vector3D(2884, 500, 1385), lightA, lightB));
            in.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Puts the game at level 1 with an empty board; the first drop comes after 1500 ms of game
     * time.
     */
    private static void resetGame() {
        try {
            System.gc();
            gameTime = 0L;
            animTick = 0;
            level = 1;
            stoneTypeCount = 3;
            levelCycle = 0;
            angle = 0;
            cursorLane = 0;
            cursorRow = laneLength - 3;
            nextEventTime = 1500L;
            for (int i = 0; i < laneCount; ++i) {
                for (int j = 0; j < laneLength; ++j) {
                    board[i][j] = 255;
                }
                columnHeights[i] = 0;
            }
            boardCopy = new short[laneCount][laneLength];
            copyBoard();
            introTimer = 0;
            endTimer = 0;
            warnTimer = 0;
            overTimer = 0;
            paused = false;
            // A lastTick ahead of now makes the first update add no time.
            lastTick = System.currentTimeMillis() + nextEventTime;
            fps = 30;
            stonesX = 0;
            stonesY = 0;
            stoneSlotA = -1;
            stoneSlotB = -1;
            lastCanvasPos = 0;
            canvasPos = 0;
            shiftDelta = 0;
            lastFpsTime = System.currentTimeMillis();
            dropOffset = 0L;
            stageIndex = 0;
            boundIndex = 0;
            eventIndex = 0;
            tutorialEndTimer = 0;
            warnedOnce = false;
            resetFlags();
            try {
                updateCamera();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Resets per-game counters and rolls the first pieces: random ones in a real game, or an empty
     * piece and a scripted preview in the tutorial. Also puts the spin figure back at its start.
     */
    private static void resetFlags() {
        sfxPending = false;
        clearPending = false;
        comboCount = 0;
        pendingRows = 0;
        spinTimer = -15;
        tmpTrans.setIdentity();
        tmpTrans.m23 = 330;
        if (spinTrans != null) {
            spinTrans.lookAt(new Vector3D(393, 0, 69), new Vector3D(-393, 0, -69), new Vector3D(0, 0, 1));
            spinLayout.setCenter(centerX, centerY);
            spinTrans.mul(tmpTrans);
        }
        bonusTimer = 0;
        // One bomb per level, so a new game starts with 1.
        bombCount = level;
        progress = 0;
        for (int i = 0; i < 10; ++i) {
            rowMeta[i][0] = 0;
            rowMeta[i][1] = 0;
        }
        lastScore = 0;
        scoreTotal = 0;
        scoreShown = 0;
        pendingScore = 0;
        tiltAngle = 910;
        patternA = true;
        patternB = false;
        gameOver = false;
        fastFall = false;
        if (demoState == 0) {
            firstRoll = 1;
            pendingRow = randomRow();
            nextRow = randomRow();
            firstRoll = 0;
        }
        else {
            pendingRow = emptyRow;
            nextRow = stageRow();
        }
        fixRowColors();
        lastMoveTime = 0L;
        lastRotateTime = 0L;
        viewAngle = angle;
        lockedDrop = false;
        frameParity = 0;
        moveTime = 0;
        spinFrame = 0;
        prevAngle = 0;
        clearStreak = 0;
        bonusLevel = 0;
        moveState = 0;
        bestRun = 0;
        frameCount = 1;
        colorPhase = 0;
        specialState = 0;
        maxColumnCount = 0;
        bombRow = 0;
        spareA = 0;
        mascotFrame = 0;
        comboStarted = false;
        keyHeld = false;
        prevLocked = false;
        skipCounter = 0;
        clearTimer = 0;
        riseRows = 0;
    }
    
    /**
     * Copies the running game into the saved fields when leaving it for the menu.
     */
    private static void saveSnapshot() {
        try {
            savedSpeedTier = speedTier;
            savedGameShowNextFigure = gameShowNextFigure;
            savedNextEvent = nextEventTime;
            savedGameTime = gameTime;
            savedLastTick = lastTick;
            savedLastMove = lastMoveTime;
            savedLastRotate = lastRotateTime;
            savedLevel = level;
            savedAngle = angle;
            savedCursorLane = cursorLane;
            savedCursorRow = cursorRow;
            for (int i = 0; i < laneCount; ++i) {
                for (int j = 0; j < laneLength; ++j) {
                    savedBoard[i][j] = board[i][j];
                }
                savedColumns[i] = columnHeights[i];
            }
            savedIntroTimer = introTimer;
            savedEndTimer = endTimer;
            savedWarnTimer = warnTimer;
            savedOverTimer = overTimer;
            savedDropOffset = dropOffset;
            savedPendingRows = pendingRows;
            savedSpinTimer = spinTimer;
            savedSpinLayout = spinLayout;
            savedBonusTimer = bonusTimer;
            savedBombCount = bombCount;
            savedProgress = progress;
            savedStoneTypeCount = stoneTypeCount;
            for (int i = 0; i < 10; ++i) {
                savedRowMeta[i][0] = rowMeta[i][0];
                savedRowMeta[i][1] = rowMeta[i][1];
            }
            savedLastScore = lastScore;
            savedScoreTotal = scoreTotal;
            savedScoreShown = scoreShown;
            savedPendingScore = pendingScore;
            savedPatternA = patternA;
            savedPatternB = patternB;
            savedPendingRow = pendingRow;
            savedNextRow = nextRow;
            savedViewAngle = viewAngle;
            savedLockedDrop = lockedDrop;
            savedFrameParity = frameParity;
            savedMoveTime = moveTime;
            savedSpinFrame = spinFrame;
            savedPrevAngle = prevAngle;
            savedClearStreak = clearStreak;
            savedBonusLevel = bonusLevel;
            savedMoveState = moveState;
            savedBestRun = bestRun;
            savedSpecialState = specialState;
            savedMaxColumn = maxColumnCount;
            savedBombRow = bombRow;
            savedSpare = spareA;
            savedMascotFrame = mascotFrame;
            savedComboStarted = comboStarted;
            savedKeyHeld = keyHeld;
            savedPrevLocked = prevLocked;
            savedRolled = rolled;
            savedSkipCounter = skipCounter;
            savedLevelCycle = levelCycle;
            savedClearTimer = clearTimer;
            savedRiseRows = riseRows;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Puts back what saveSnapshot stored, then refreshes the camera and piece textures.
     */
    private static void restoreSnapshot() {
        try {
            speedTier = savedSpeedTier;
            gameShowNextFigure = savedGameShowNextFigure;
            nextEventTime = savedNextEvent;
            gameTime = savedGameTime;
            lastTick = savedLastTick;
            lastMoveTime = savedLastMove;
            lastRotateTime = savedLastRotate;
            level = savedLevel;
            angle = savedAngle;
            cursorLane = savedCursorLane;
            cursorRow = savedCursorRow;
            for (int i = 0; i < laneCount; ++i) {
                for (int j = 0; j < laneLength; ++j) {
                    board[i][j] = savedBoard[i][j];
                }
                columnHeights[i] = savedColumns[i];
            }
            introTimer = savedIntroTimer;
            endTimer = savedEndTimer;
            warnTimer = savedWarnTimer;
            overTimer = savedOverTimer;
            dropOffset = savedDropOffset;
            pendingRows = savedPendingRows;
            spinTimer = savedSpinTimer;
            spinLayout = savedSpinLayout;
            bonusTimer = savedBonusTimer;
            bombCount = savedBombCount;
            progress = savedProgress;
            stoneTypeCount = savedStoneTypeCount;
            for (int i = 0; i < 10; ++i) {
                rowMeta[i][0] = savedRowMeta[i][0];
                rowMeta[i][1] = savedRowMeta[i][1];
            }
            lastScore = savedLastScore;
            scoreTotal = savedScoreTotal;
            scoreShown = savedScoreShown;
            pendingScore = savedPendingScore;
            patternA = savedPatternA;
            patternB = savedPatternB;
            pendingRow = savedPendingRow;
            nextRow = savedNextRow;
            viewAngle = savedViewAngle;
            lockedDrop = savedLockedDrop;
            frameParity = savedFrameParity;
            moveTime = savedMoveTime;
            spinFrame = savedSpinFrame;
            prevAngle = savedPrevAngle;
            clearStreak = savedClearStreak;
            bonusLevel = savedBonusLevel;
            moveState = savedMoveState;
            bestRun = savedBestRun;
            specialState = savedSpecialState;
            maxColumnCount = savedMaxColumn;
            bombRow = savedBombRow;
            spareA = savedSpare;
            mascotFrame = savedMascotFrame;
            comboStarted = savedComboStarted;
            keyHeld = savedKeyHeld;
            prevLocked = savedPrevLocked;
            rolled = savedRolled;
            skipCounter = savedSkipCounter;
            levelCycle = savedLevelCycle;
            clearTimer = savedClearTimer;
            riseRows = savedRiseRows;
            updateCamera();
            if (pendingRow != null) {
                fixRowColors();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Copy of the current stage's three scripted stones.
     */
    private static byte[] stageRow() {
        final byte[] row = new byte[3];
        for (int i = 0; i < 3; ++i) {
            row[i] = stagePatterns[stageIndex][i];
        }
        return row;
    }
    
    /**
     * Rolls three stones from 0 to stoneTypeCount - 1 and clears held input. After more than 5
     * pieces there is a 1 in 20 chance of the special piece {28, 28, 10}. Only the first stone may
     * become a 9 (1 in 10) or a wildcard 10 (1 in 15), by level cycle. A roll of three equal
     * stones is rolled again.
     */
    private static byte[] randomRow() {
        rolled = true;
        fastFall = false;
        moveTime = 0;
        keyHeld = false;
        keyMask = 0;
        final byte[] row = new byte[3];
        try {
            int first = 0;
            final int stage = stoneTypeCount;
            int dupes;
            do {
                dupes = 0;
                if (randomInt(20) == 19 && skipCounter > 5 && animTick != 0) {
                    row[0] = 28;
                    row[1] = 28;
                    row[2] = 10;
                    skipCounter = -1;
                }
                else {
                    for (int i = 0; i < 3; ++i) {
                        row[i] = (byte)randomInt(stage);
                        if (first == 0 && firstRoll == 0) {
                            ++first;
                            if (patternB) {
                                row[i] = (byte)((randomInt(10) == 9) ? 9 : randomInt(stage));
                            }
                            else if (patternA) {
                                row[i] = (byte)((randomInt(15) == 14) ? 10 : randomInt(stage));
                            }
                        }
                        if (i > 0 && row[i - 1] == row[i]) {
                            ++dupes;
                        }
                    }
                }
            } while (dupes > 1);
            ++skipCounter;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return row;
    }
    
    /**
     * A special piece is stored as {10, 28, 28} and marked as a bomb piece; other pieces set the
     * three piece textures from their stones.
     */
    private static void fixRowColors() {
        try {
            if (pendingRow[1] == 28) {
                pendingRow[0] = 10;
                pendingRow[1] = 28;
                pendingRow[2] = 28;
                lockedDrop = true;
            }
            else {
                for (int i = 0; i < 3; ++i) {
                    pieceTextures[i] = ((pendingRow[i] == 10) ? stoneTextures[5] : stoneTextures[pendingRow[i] >> 1]);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Clamps to lo to hi; anything at or below lo gives lo.
     */
    private static int clampInt(final int value, final int lo, final int hi) {
        if (value <= lo) {
            return lo;
        }
        if (value > hi) {
            return hi;
        }
        return value;
    }
    
    /**
     * Places the camera. For 175 ms after a lane move the view goes linearly from prevAngle to
     * angle the short way round: from 0 to 3687 the target becomes -409, and at 87 ms the view is
     * -409 * 87 / 175 = -203, wrapped to 3893. The eye sits at radius 400 and tiltAngle from the
     * axis, shaking after game over, and looks through the origin.
     */
    private static void updateCamera() {
        try {
            int clamped;
            final boolean moving = (clamped = clampInt((int)(gameTime - lastMoveTime), 0, 175)) < 175;
            int prev = prevAngle;
            int target;
            if (Math.abs((target = angle) - prev) > laneStep) {
                if (prev < target) {
                    target -= 4096;
                }
                else {
                    prev -= 4096;
                }
            }
            int view = moving ? (((prev * (175 - clamped) + target * clamped) / 175 + 4096) & 0xFFF) : angle;
            if (paused) {
                view = (view + spinInput & 0xFFF);
            }
            viewAngle = view;
            int radius;
            final int rx = (radius = orbitRadius + ((gameOver && !paused) ? randomInt(40) : 0)) * Util3D.sin(tiltAngle) >> 12;
            final int ry = radius * Util3D.sin(tiltAngle) >> 12;
            final int ex = rx * Util3D.sin(view + 1024) >> 12;
            final int ey = ry * Util3D.cos(view + 1024) >> 12;
            final int ez = radius * Util3D.cos(tiltAngle) >> 12;
            eyePos.set(ex, ey, ez);
            targetPos.set(-ex, -ey, -ez);
            // With the eye on the axis the up vector follows the view angle instead of z.
            if (ex == 0 && ey == 0) {
                final int ux = radius * Util3D.sin(angle) >> 12;
                final int uy = radius * Util3D.cos(angle) >> 12;
                upVec.set(-ux, -uy, 0);
            }
            else {
                upVec.set(0, 0, 1);
            }
            // Screen center y follows the tilt: 910 gives (85 * 114 + 113 * 910) / 1024 = 109,
            // minus hudOffset.
            centerY = (85 * (1024 - tiltAngle) + 113 * tiltAngle) / 1024;
            centerY -= hudOffset;
            updateLayoutAll();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Refreshes the tower's camera transform at scale 3413 and the falling piece's layout.
     */
    private static void updateLayoutAll() {
        towerTrans.lookAt(eyePos, targetPos, upVec);
        tmpTrans.setIdentity();
        tmpTrans.m00 = 3413;
        tmpTrans.m11 = 3413;
        tmpTrans.m22 = 3413;
        towerTrans.mul(tmpTrans);
        towerLayout.setAffineTrans(towerTrans);
        towerLayout.setCenter(centerX, centerY);
        placeLayout(pieceLayout, pieceTrans, cursorLane, cursorRow);
    }
    
    /**
     * Recounts frames each time more than a second has passed; fps never drops below 1, so the
     * divisions by fps stay valid.
     */
    private static void updateFps() {
        long now;
        final long elapsed = (now = System.currentTimeMillis()) - lastFpsTime;
        if (elapsed > 1000L) {
            fps = (int)(frameCount * 1000L / elapsed);
            fps = ((fps == 0) ? 1 : fps);
            frameCount = 1;
            lastFpsTime = now;
        }
        else {
            ++frameCount;
        }
    }
    
    /**
     * {a, b, c} becomes {c, a, b}.
     */
    private static void rotateRowLeft() {
        final byte last = pendingRow[2];
        for (int i = 2; i > 0; --i) {
            pendingRow[i] = pendingRow[i - 1];
        }
        pendingRow[0] = last;
        fixRowColors();
    }
    
    /**
     * {a, b, c} becomes {b, c, a}.
     */
    private static void rotateRowRight() {
        final byte first = pendingRow[0];
        for (int i = 0; i < 2; ++i) {
            pendingRow[i] = pendingRow[i + 1];
        }
        pendingRow[2] = first;
        fixRowColors();
    }
    
    // Marks runs of three or more: 0x100 around a ring, 0x200 in a column, 0x400 and 0x800 on the diagonals.
    // Slot 0 counts matched runs, slot 1 + (length - 3) counts runs of each length.
    private static int[] resolveMatches() {
        int[] matches;
        (matches = new int[1 + Math.max(laneCount, laneLength)])[0] = 0;
        // Clears all flags left from the last pass.
        for (int i = 0; i < laneLength; ++i) {
            for (int j = 0; j < laneCount; ++j) {
                board[j][i] &= 0xFF;
            }
        }
        // Ring pass per row. A run starting on a wildcard takes the next stone's color; passing
        // the last lane wraps and ends the row after that run. A run ending on a wildcard steps
        // back so it can start the next run: lanes 0 to 4 holding 4, 4, 10, 6, 6 with lane 5 empty
        // count both 4, 4, 10 and 10, 6, 6.
        for (int row = 0; row < laneLength; ++row) {
            int lane = 0;
            int wraps = 0;
            boolean more = true;
            comboStarted = false;
            bestRun = 0;
            while (more && lane < laneCount) {
                int cell;
                if ((cell = (board[lane][row] & 0xFF)) == 255) {
                    ++lane;
                    continue;
                }
                int count = 0;
                int next;
                do {
                    ++count;
                    ++lane;
                    if (lane == laneCount) {
                        lane = 0;
                        ++wraps;
                        more = false;
                    }
                    next = (board[wrapLane(lane)][row] & 0xFF);
                    if (cell == 10) {
                        cell = next;
                    }
                } while (sameCell(cell, next));
                // A wildcard in lane 9 beside a pair in lanes 0 and 1 that lane 8 does not
                // continue joins that pair across the wrap.
                if (board[9][row] == 10 && board[0][row] == board[1][row] && board[8][row] != board[0][row]) {
                    if (board[2][row] == board[1][row]) {
                        board[9][row] |= 0x100;
                        ++count;
                    }
                    else {
                        board[9][row] |= 0x100;
                        board[0][row] |= 0x100;
                        board[1][row] |= 0x100;
                        count = 3;
                    }
                }
                if (count >= 3) {
                    ++matches[0];
                    ++matches[1 + count - 3];
                    for (int k = 0; k < count; ++k) {
                        board[wrapLane(lane - k - 1)][row] |= 0x100;
                    }
                    // The first run reaching lane 0 is remembered; when a later run wraps past
                    // lane 9 one run of the remembered length is taken off the counts, while all
                    // cells stay flagged.
                    if (more && (board[0][row] & 0xFF00) != 0 && !comboStarted) {
                        comboStarted = true;
                        bestRun = 1 + count - 3;
                    }
                    if ((board[wrapLane(lane - 1)][row] & 0xFF) != 10 && !more && comboStarted) {
                        --matches[0];
                        --matches[bestRun];
                    }
                    while ((board[wrapLane(lane - 1)][row] & 0xFF) == 10 && board[wrapLane(lane)][row] != 255 && board[wrapLane(lane)][row] != 9) {
                        lane = wrapLane(lane - 1);
                        more = true;
                    }
                    // A scan that has wrapped twice ends the row.
                    if (wraps > 1) {
                        more = false;
                    }
                    continue;
                }
                if ((board[wrapLane(lane - 1)][row] & 0xFF) == 10 && board[wrapLane(lane)][row] != 255 && board[wrapLane(lane)][row] != 9) {
                    lane = wrapLane(lane - 1);
                }
            }
        }
        // Column pass from each lane's bottom up to its height, flagging runs with 0x200; a run
        // ending on a wildcard again lets the scan step back.
        for (int lane = 0; lane < laneCount; ++lane) {
            int row = 0;
            final byte height = columnHeights[lane];
            while (row < height) {
                int cell;
                if ((cell = (board[lane][row] & 0xFF)) == 255) {
                    ++row;
                    continue;
                }
                int count = 0;
                int next;
                do {
                    ++count;
                    if (++row == height) {
                        break;
                    }
                    next = (board[lane][row] & 0xFF);
                    if (cell == 10) {
                        cell = next;
                    }
                } while (sameCell(cell, next) && count < height);
                if (count >= 3) {
                    ++matches[0];
                    ++matches[1 + count - 3];
                    for (int k = 0; k < count; ++k) {
                        board[lane][row - k - 1] |= 0x200;
                    }
                    for (; (board[lane][row - 1] & 0xFF) == 10 && row > 0; --row) {
                        try {
                            if ((board[lane][row] & 0xFF) == 9) {
                                break;
                            }
                        }
                        catch (Exception ex) {
                            break;
                        }
                    }
                    continue;
                }
                if ((board[lane][row - 1] & 0xFF) == 10) {
                    try {
                        if (board[wrapLane(lane)][row] == 255 || (board[wrapLane(lane)][row] & 0xFF) == 9) {
                            break;
                        }
                    }
                    catch (Exception ex) {
                        break;
                    }
                    --row;
                    if (row + 1 == height) {
                        break;
                    }
                }
            }
        }
        // Diagonal passes start at each lane's bottom and step one lane and one row at a time,
        // wrapping lanes: this one toward higher lanes with 0x400, the next toward lower lanes
        // with 0x800.
        for (int start = 0; start < laneCount; ++start) {
            int lane = start;
            int row = 0;
            while (row < laneLength) {
                int cell;
                if ((cell = (board[lane][row] & 0xFF)) == 255) {
                    ++lane;
                    if (lane >= laneCount) {
                        lane = 0;
                    }
                    ++row;
                    continue;
                }
                int count = 0;
                int next;
                do {
                    ++count;
                    ++lane;
                    if (lane >= laneCount) {
                        lane = 0;
                    }
                    ++row;
                    if (row == laneLength) {
                        break;
                    }
                    next = (board[lane][row] & 0xFF);
                    if (cell == 10) {
                        cell = next;
                    }
                } while (sameCell(cell, next) && count < laneLength);
                if (count >= 3) {
                    ++matches[0];
                    ++matches[1 + count - 3];
                    for (int k = 0; k < count; ++k) {
                        final int at = wrapLane(lane - k - 1);
                        board[at][wrapRow(at, row - k - 1)] |= 0x400;
                    }
                    for (; (board[wrapLane(lane - 1)][row - 1] & 0xFF) == 10 && row > 0 && (board[wrapLane(lane)][row] & 0xFF) != 9
                            && (board[wrapLane(lane)][row] & 0xFF) != 255; --row, lane = wrapLane(lane - 1)) {}
                    continue;
                }
                if ((board[wrapLane(lane - 1)][row - 1] & 0xFF) == 10) {
                    try {
                        if (board[wrapLane(lane)][row] == 255 || (board[wrapLane(lane)][row] & 0xFF) == 9) {
                            break;
                        }
                    }
                    catch (Exception ex) {
                        break;
                    }
                    --row;
                    lane = wrapLane(lane - 1);
                }
            }
        }
        for (int start = 0; start < laneCount; ++start) {
            int lane = start;
            int row = 0;
            while (row < laneLength) {
                int cell;
                if ((cell = (board[lane][row] & 0xFF)) == 255) {
                    if (--lane < 0) {
                        lane = laneCount - 1;
                    }
                    ++row;
                    continue;
                }
                int count = 0;
                int next;
                do {
                    ++count;
                    if (--lane < 0) {
                        lane = laneCount - 1;
                    }
                    ++row;
                    if (row == laneLength) {
                        break;
                    }
                    next = (board[lane][row] & 0xFF);
                    if (cell == 10) {
                        cell = next;
                    }
                } while (sameCell(cell, next) && count < laneLength);
                if (count >= 3) {
                    ++matches[0];
                    ++matches[1 + count - 3];
                    for (int k = 0; k < count; ++k) {
                        final int at = wrapLane(lane + (k + 1));
                        board[at][wrapRow(at, row - (k + 1))] |= 0x800;
                    }
                    for (; (board[wrapLane(lane + 1)][row - 1] & 0xFF) == 10 && row > 0 && (board[wrapLane(lane)][row] & 0xFF) != 9
                            && (board[wrapLane(lane)][row] & 0xFF) != 255; --row, lane = wrapLane(lane + 1)) {}
                    continue;
                }
                if ((board[wrapLane(lane + 1)][row - 1] & 0xFF) == 10) {
                    try {
                        if (board[wrapLane(lane)][row] == 255 || (board[wrapLane(lane)][row] & 0xFF) == 9) {
                            break;
                        }
                    }
                    catch (Exception ex) {
                        break;
                    }
                    --row;
                    lane = wrapLane(lane + 1);
                }
            }
        }
        return matches;
    }
    
    /**
     * Special figure and its action table from the model stream, textured like the tower.
     */
    private static void loadSpecialFigure(final DataInputStream in) {
        try {
            final byte[] data = new byte[in.readInt()];
            in.readFully(data);
            specialFigure = new Figure(data);
            specialFigure.setTexture(towerTexture);
            final byte[] data2 = new byte[in.readInt()];
            in.readFully(data2);
            specialActions = new ActionTable(data2);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Mascot figure, action table and texture, in that order.
     */
    private static void loadMascotFigure(final DataInputStream in) {
        try {
            final byte[] data = new byte[in.readInt()];
            in.readFully(data);
            mascotFigure = new Figure(data);
            final byte[] data2 = new byte[in.readInt()];
            in.readFully(data2);
            mascotActions = new ActionTable(data2);
            final byte[] data3 = new byte[in.readInt()];
            in.readFully(data3);
            mascotTexture = new Texture(data3, true);
            mascotTrans.lookAt(eyePos, targetPos, upVec);
            mascotFigure.setTexture(mascotTexture);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Spin figure placed by a fixed camera and moved 330 up its axis, then its action table.
     */
    private static void loadSpinFigure(final DataInputStream in) {
        try {
            System.gc();
            final byte[] data = new byte[in.readInt()];
            in.readFully(data);
            spinFigure = new Figure(data);
            spinTrans = new AffineTrans();
            spinTrans.lookAt(new Vector3D(393, 0, 69), new Vector3D(-393, 0, -69), new Vector3D(0, 0, 1));
            tmpTrans.setIdentity();
            tmpTrans.m23 = 330;
            spinTrans.mul(tmpTrans);
            spinLayout = new FigureLayout(spinTrans, 1, 1, centerX, centerY);
            spinLayout.setPerspective(1, 32767, 512);
            final byte[] data2 = new byte[in.readInt()];
            in.readFully(data2);
            spinActions = new ActionTable(data2);
            spinFigure.setTexture(towerTexture);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Five AMR players, each read as an int length and data and realized during loading, each
     * advancing the bar; a failed one stays null.
     */
    private static void loadSounds() {
        final DataInputStream in = openStream("/sound");
        for (int i = 0; i < 5; ++i) {
            try {
                final byte[] data = new byte[in.readInt()];
                in.readFully(data);
                (sounds[i] = Manager.createPlayer(streamOf(data), "audio/amr")).realize();
                tick();
            }
            catch (Exception ex) {
                sounds[i] = null;
            }
        }
        try {
            in.close();
        }
        catch (Exception ex) {}
        System.gc();
    }
    
    /**
     * Toggling also stops what is playing.
     */
    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        stopSound();
    }
    
    /**
     * Plays sound index if sound is on, stopping the last one, and vibrates for vibrateMs[index]
     * ms if vibration is on and that is non-zero. Sound 1 also clears rolled.
     */
    private static void playSound(final int index) {
        if (index < 0) {
            return;
        }
        if (index == 1) {
            rolled = false;
        }
        if (soundEnabled) {
            stopSound();
            try {
                sounds[index].start();
            }
            catch (Exception ex) {}
            currentSound = index;
        }
        if (vibrateEnabled) {
            try {
                int ms;
                if ((ms = vibrateMs[index]) != 0) {
                    M.display.vibrate(ms);
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Stops and rewinds the last started sound; with none started yet it does nothing.
     */
    private static void stopSound() {
        try {
            sounds[currentSound].stop();
            sounds[currentSound].setMediaTime(0L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Stops and rewinds a given sound.
     */
    private static void stopSoundAt(final int index) {
        try {
            sounds[index].stop();
            sounds[index].setMediaTime(0L);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops keys not pressed or repeated for 450 ms, runs one frame into the given graphics, then
     * drops keys released since the last frame.
     */
    public final void paint(final Graphics graphics) {
        final long now = System.currentTimeMillis();
        for (int i = 1; i < 32; ++i) {
            if (now >= keyExpiry[i]) {
                keyMask &= ~(1 << i);
            }
        }
        screenGraphics = graphics;
        useScreen();
        frame();
        painted = true;
        keyMask &= ~releasedMask;
        releasedMask = 0;
    }
    
    /**
     * Task 1 boots, then requests and services repaints forever, so each frame is one paint call.
     */
    public final void run() {
        final int task = pendingTask;
        pendingTask = 0;
        switch (task) {
            case 1: {
                boot();
                while (true) {
                    synchronized (this) {
                        System.gc();
                        repaint();
                        serviceRepaints();
                    }
                }
            }
            default: {}
        }
    }
    
    /**
     * Records the action bit with a 450 ms expiry and routes menu keys at once.
     */
    public final void keyPressed(final int code) {
        final int action;
        keyMask |= 1 << (action = mapKey(code));
        keyExpiry[action] = System.currentTimeMillis() + 450L;
        onKeyEvent(code, action);
    }
    
    /**
     * Repeats act as new presses except for codes -6, -5 and 53, key '5'; a repeat marks the key
     * held for faster game moves.
     */
    public final void keyRepeated(final int code) {
        if (code != -6 && code != -5 && code != 53) {
            keyPressed(code);
            keyHeld = true;
        }
    }
    
    /**
     * The release takes effect after the next frame in paint.
     */
    public final void keyReleased(final int code) {
        releasedMask |= 1 << mapKey(code);
        keyHeld = false;
    }
    
    public final void hideNotify() {
        clearKeys();
    }
}
