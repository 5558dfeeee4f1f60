/*
 * Runs a falling-stone puzzle on a ring of COL_COUNT columns drawn in 3D with the micro3d library.
 * Three-stone figures drop into the column facing the camera; the player turns the tower left or
 * right and cycles the stones, and lines of three or more matching stones across rows, columns or
 * diagonals explode. All state is static and shared by three entry points: processKeyState turns
 * key bits into moves, update advances game time and the step machine, and render draws the scene
 * and HUD from the same fields while recomputing _iMaxHeight. init and loadTexture must run before
 * initSizeDependent, which must run before loadGameRes. Progress is saved through saveGame and
 * loadGame, and the live game is mirrored into the _clone fields around a demo.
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

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class G {

	/**
	 * Stones per figure. Also the minimum line length analize counts, and the offset that turns a
	 * stone type count into a NEXT_LEVEL_AFTER index.
	 */
	public static final int FIG_SIZE = 3;
	/**
	 * Number of floating bonus labels that can be on screen at once. Each _drawBonus slot holds
	 * {value, y}.
	 */
	public static final int MAX_BONUS = 10;
	public static final int LIGHT_START_ANGLE = 6564;
	/**
	 * Angles use 4096 units per full turn, the same scale as Util3D.sin and cos. Masking with
	 * DEG_360 - 1 wraps any angle into 0..4095.
	 */
	public static final int DEG_360 = 1 << 12;
	public static final int PERSPECTIVE = 512;
	/**
	 * Number of textures read from /stones. Stone type t is drawn with texture t >> 1, so two
	 * types share a texture and the low bit of t picks one of two pattern variants.
	 */
	public static final int BOX_TYPE_COUNT = 8;
	/**
	 * Unit scale in the fixed-point AffineTrans matrices, so a diagonal of 12288 scales by three.
	 */
	public static final int SCALE_ONE = 4096;
	/**
	 * Radial distance of a stone from the tower axis. Flying stones start here and move outward.
	 */
	public static final int CELL_X_SIZE = 50;
	/**
	 * Height of one stone row in model units: row r sits r * CELL_Z_SIZE above the base.
	 */
	public static final int CELL_Z_SIZE = 29;
	/**
	 * The ground fire grows from FLAME_SCALE_START to FLAME_SCALE_END as the level's chain count
	 * nears its target. It jumps to FLAME_SCALE_EXPL while anything explodes.
	 */
	public static final int FLAME_SCALE_START = 1024 * 1;
	public static final int FLAME_SCALE_EXPL = 1024 * 8;
	public static final int FLAME_SCALE_END = 1024 * 6;
	public static final int EFFECT_EXPLOSION_SPEED = 15;
	/**
	 * _iBallMove runs from BALL_UP_POINT down to BALL_DOWN_POINT. Any value above BALL_DOWN_POINT
	 * means a bomb is in flight, and several branches of update and render test for exactly that.
	 */
	public static final int BALL_UP_POINT = 330;
	public static final int BALL_DOWN_POINT = -15;
	public static final int START_BOX_COUNT = 3;
	/**
	 * Initial camera elevation angle in DEG_360 units, fed to Util3D.sin and cos in updateLook.
	 */
	public static final int ROT_START_HEIGHT = 910;
	/**
	 * Chance denominators: a special stone or a hammer appears only when random(n) returns n - 1,
	 * which is 1 in 15, 1 in 10 and 1 in 20.
	 */
	public static final int PROBABILITY_ANY_STONE = 15;
	public static final int PROBABILITY_STONE_NONE = 10;
	public static final int PROBABILITY_HAMMER = 20;
	/**
	 * A hammer may appear only after more than this many figures since the previous one, as
	 * counted by _iForHummerCount.
	 */
	public static final int HAMMER_CORRECTION = 5;
	/**
	 * Box type codes live in the low byte of _cells and in figure bytes. Plain stones are 0 to
	 * _iBoxTypeCount - 1. A byte of -1 reads as BOXTYPE_EMPTY after & 0xff.
	 */
	public static final int BOXTYPE_HAMMER_EMPTY = 28;
	public static final int BOXTYPE_EMPTY = 255;
	/**
	 * cmp_cells lets this type match any other non-empty stone.
	 */
	public static final int BOXTYPE_ANY = 10;
	public static final int BOXTYPE_END_LEVEL = 14;
	public static final int BOXTYPE_HUMMER = 15;
	/**
	 * This type matches nothing in cmp_cells, so it breaks lines.
	 */
	public static final int BOXTYPE_NONE = 9;
	/**
	 * Milliseconds of game time over which updateLook slides the camera from the old tower angle
	 * to the new one.
	 */
	private static final int TIME_ANIM_ROT = 175;
	/**
	 * Largest random extra distance added to the camera while the game is ending.
	 */
	private static final int DIST_EARTSTRIKE = 40;
	public static final int DEG_360_SHIFT = 12;
	public static final int _nHyperSpeed = 1;
	/**
	 * The step delay is SPEED_LOW - SPEED_INCREMENT * iSkill ms. Skill 0 gives 1000 ms per row and
	 * skill 2 gives 500 ms.
	 */
	private static final int SPEED_LOW = 1000;
	private static final int SPEED_INCREMENT = 250;
	/**
	 * Delay before the game-over scene, and the span over which the end camera spin is spread.
	 */
	public static final int TIME_GAME_END = 6000;
	// explosions needed to leave a level, indexed by (box type count - 3)
	private static final int[] NEXT_LEVEL_AFTER = {20, 35, 40, 45, 50, 55, 65};
	/**
	 * Level styles that _iForNextLevelCount cycles through: any stones possible, plain only, or
	 * none stones possible.
	 */
	private static final int LEVEL_ANY_STONE = 0;
	private static final int LEVEL_COMMON = 1;
	private static final int LEVEL_STONE_NONE = 2;
	public static final int TILE_SET_COUNT = 3;
	public static final int STONE_TYPE_COUNT = 9;
	public static final int BONUS_UP_BORDER = 20;
	public static final int BONUS_DEC = 40;
	/**
	 * Spin the camera makes during TIME_GAME_END; 8192 is two full turns.
	 */
	public static final int ROT_AROUND_GAME_END = 8192;
	public static final int ROT_HEIGHT_GAME_END = 0;
	public static final int DEF_FPS = 30;
	/**
	 * _iRotDirection values. While UP or DOWN, the turn animation plays, and the stones are cycled
	 * only when it finishes.
	 */
	public static final int ROT_UP = 1;
	public static final int ROT_DOWN = 2;
	public static final int ROT_NONE = 0;
	public static final int START_POINT_ANIMATION = 0;
	/**
	 * Posture frame past which a figure-turn animation counts as finished.
	 */
	public static final int END_POINT_ANIMATION = 458745;
	/**
	 * _iExplosureLoopAction value at which marked stones stop flashing in place and start flying
	 * away. The hammer loop restarts from here.
	 */
	private static final int WHEN_MOVE_START = 10;
	/**
	 * How many times the demo replays its explosion flash before the stones fly.
	 */
	private static final int DEMO_EXPL_SHOW = 3;
	/**
	 * Explosion flash steps per texture variant: the loop value divided by 6 picks the pattern
	 * bit.
	 */
	private static final int FIRST_EXPLOSION_FRAMES = 6;
	/**
	 * Once _iExplosureLoopAction reaches this, the marked stones are taken off the board.
	 */
	private static final int MAX_EXPLOSION_LOOP = 31;
	public static final int TILE_W = 480;
	public static final int PAN_TILE_COUNT = 2;
	/**
	 * Width of the scrolling background panorama: two tiles of 480 pixels.
	 */
	public static final int PAN_W = TILE_W * PAN_TILE_COUNT;
	public static final int ANIM_TICK_COUNT = 4096;
	/**
	 * Distance the bomb drops per unpaused rendered frame, in model units.
	 */
	private static final int BALL_FALL_INC = 15;
	/**
	 * Pixels a bonus label rises per unpaused frame.
	 */
	private static final int BONUS_STEP = 3;
	/**
	 * The shown score catches up by this many points every fifth rendered frame.
	 */
	private static final int SLOW_SCORES_INC = 10;
	/**
	 * Minimum ms between sideways turns and between up/down turns. The _FIRST_ values apply while
	 * _bFirstRot is false.
	 */
	private static final int TIME_MIN_ROT = 150;
	private static final int TIME_MIN_UP_DOWN_ROT = 250;
	private static final int TIME_MIN_FIRST_ROT = 500;
	private static final int TIME_MIN_UP_DOWN_FIRST_ROT = 500;
	/**
	 * Near clip plane for the arena only. Every other layout uses NEAR_CLIP_PLANE_FLY_STONE.
	 */
	private static final int NEAR_CLIP_PLANE = 300;
	private static final int FAR_CLIP_PLANE = 32767;
	private static final int NEAR_CLIP_PLANE_FLY_STONE = 1;
	/**
	 * Frame counts for the level banners and the win banner.
	 */
	public static final int BANNER_LEVEL = 30;
	public static final int BANNER_YOU_WIN = 60;
	/**
	 * A level change that reaches this level shows the win banner instead of starting the
	 * level-end effect.
	 */
	public static final int LAST_LEVEL = 22;
	/**
	 * Start point of the bomb's pose. Its lookAt uses this point and its negation.
	 */
	public static final int BALL_X = 393;
	public static final int BALL_Y = 0;
	public static final int BALL_Z = 69;
	public static final int COUNT_DOWN_X = 207;
	public static final int SCORES_X = 11;
	public static final int SCORES_Y = 3;
	public static final int IMAGE_NUMBER_SCORES = 7;
	public static final int IMAGE_NUMBER_EFFECTS = 8;
	public static final int BALL_FALL = 1;
	/**
	 * _iWhatActionForBall: 0 idle, 1 bomb launched, 2 fire pressed during the flight,
	 * BALL_NEED_UPDATE once a bomb row is marked. That last value asks for a new analysis when the
	 * explosion ends.
	 */
	public static final int BALL_NEED_UPDATE = 200;
	public static final int MAX_HUMMER_ACTION = 30;
	public static final int IMAGE_PAUSE_X = 3;
	/**
	 * Screen layout values, set once in init from the ground bar image.
	 */
	public static int IMAGE_PAUSE_MENU_Y;
	public static final int IMAGE_DEMO_X = 93;
	public static final int IMAGE_DEMO_Y = 3;
	public static int IMAGE_FLOUR_W;
	public static int IMAGE_FLOUR_H;
	public static int IMAGE_MENU_X;
	public static int SET_CENTER_CORRECTION;
	public static final int NEXT_FIGURE_X = 215;
	public static final int NEXT_FIGURE_Y = 190;
	public static final int NEXT_HUMMER_Y = 110;
	public static final int NEXT_FIGURE_ROTATION_SPEED = 5;
	public static final int CLOUDS_SPEED = 2;
	public static final int SKY_WIDTH = 100;
	public static final int TEX_EXPLOSION = 6;
	public static final int TEX_ANY_STONE = 5;
	public static final int TEX_STONE_NONE = 4;
	public static final int TEX_END_LEVEL = 7;
	/**
	 * Column indexes into the demo script tables.
	 */
	public static final int ROW = 0;
	public static final int COUNTER = 1;
	public static final int DIRECTION = 2;
	public static final int ROTATE_RIGHT = 1;
	public static final int ROTATE_LEFT = -1;
	/**
	 * Frames to wait after the demo script ends before returning to the main menu.
	 */
	public static final int DEMO_DELAY = 25;

	/**
	 * Each skill point takes SPEED_INCREMENT ms off the step delay.
	 */
	public static int iSkill;
	public static boolean bNextFigure;
	public static boolean bPaused;
	public static boolean bGameInProgress;
	/**
	 * Milliseconds of unpaused play, advanced in update. Every step and animation timer compares
	 * against this, never against wall time.
	 */
	public static long _lGameTime;
	public static long _lLastSystemCurrentMillis;
	/**
	 * Screen point the 3D scene is centred on. SCY follows the camera height in updateLook.
	 */
	public static int SCX;
	public static int SCY;
	/**
	 * Board size set in init. _cells is indexed [column][row], with row 0 at the bottom.
	 */
	public static int ROW_COUNT;
	/**
	 * Number of height bands the bomb's fall is split into when the player fires it early.
	 */
	public static final int ROW_FOR_BOMB = 11;
	public static int COL_COUNT;
	private static int _lightDir = 3730;
	private static int _lightAmbi = 1626;
	public static int _light_angle = 6564;
	private static int _distance = 400;
	/**
	 * Angle of one column. initSizeDependent sets it to DEG_360 / COL_COUNT, which is 409 for 10
	 * columns.
	 */
	public static int ROT_INCREMENT = 100;
	public static int ROT_WHEN_PAUSED_INCREMENT = 80;
	/**
	 * Target tower angle. _iVisualRotAround holds the angle actually drawn, which lags behind
	 * during the TIME_ANIM_ROT slide.
	 */
	public static int _rotAround;
	/**
	 * 0 when nothing explodes. Otherwise an animation counter that update raises by 2 per call (6
	 * with the hammer) until MAX_EXPLOSION_LOOP.
	 */
	public static int _iExplosureLoopAction;
	/**
	 * Bomb height. _iBalLMoveCount halves the rate of the bomb's posture updates.
	 */
	public static int _iBallMove;
	public static int _iBalLMoveCount;
	public static int _iLevel = 1;
	/**
	 * Explosion chains counted toward the current level. Only the first link of a chain counts.
	 */
	public static int _iExplosionForLevelCount;
	/**
	 * Cycles 0, 1, 2 through the level styles. Each wrap adds a stone type.
	 */
	public static int _iForNextLevelCount;
	/**
	 * Number of plain stone types in play, from START_BOX_COUNT up to STONE_TYPE_COUNT.
	 */
	public static int _iBoxTypeCount = START_BOX_COUNT;
	/**
	 * Real score. _iScoreToShow catches up with it while _iSlowScoresRest is positive.
	 */
	public static int iScore;
	public static int _iScoreToShow;
	/**
	 * Set to 1 while restoreVariables deals the first two figures, which keeps special stones out
	 * of them.
	 */
	public static int _iFirstGenerate;
	public static int _rotHeight = ROT_START_HEIGHT;
	/**
	 * Column under the camera, and the row of the falling figure's bottom stone.
	 */
	public static int _iCurCol;
	public static int _iCurRow;
	public static int _iFrameModel;
	public static int _iBombModel;
	private static int _iLastRotatedAngle;
	protected static int _iVisualRotAround;
	/**
	 * Position within the current chain of explosions. The bonus is multiplied by _iFastRotate +
	 * 1, and from 2 on the multiplier is shown.
	 */
	public static int _iFastRotate;
	public static int _iBonus;
	public static int _iSlowScoresRest;
	public static int _iBonusDec;
	public static int _iMultiplyScores;
	public static int _iFPS = DEF_FPS;
	public static int _iRotDirection = ROT_NONE;
	private static int _iForCollision;
	public static int _iFPSCounter;
	/**
	 * Rendered frame counter, wrapped to 0..4095. Drives blinking and the preview spin.
	 */
	private static int _iMain;
	/**
	 * Figures dealt since the last hammer. Set to -1 after a hammer or a level change.
	 */
	private static int _iForHummerCount;
	/**
	 * 0 or 1, toggled every third frame. Picks the texture variant that makes any stones and the
	 * hammer blink.
	 */
	private static int _iLoopAnyStone;
	public static int _iLevelBanner = 0;
	/**
	 * 0 in normal play and positive while the demo script runs. -1 holds the script during an
	 * explosion, a bomb or a hammer, and then becomes 30 again.
	 */
	public static int _iDemoDelay;
	/**
	 * 0 when off, positive while the board is filled and cleared at the end of a level, and -1
	 * while one of its row explosions runs.
	 */
	public static int _iLevelCompletedEffect;
	public static int _iDemo;
	public static int _iDemoExplosion;
	/**
	 * Height the level-end effect fills every column to. It drops by one for each row cleared.
	 */
	public static int _iMaxCurrentColHeight;
	public static int _iLevelCompleted = 0;
	public static int _iYouWin = 0;
	public static int _iGameOver = 0;
	public static int _iWhatActionForBall = 0;
	/**
	 * Tallest column, recomputed by render on each frame and read by update, processKeyState and
	 * renderFallingBall.
	 */
	public static int _iMaxHeight = 0;
	/**
	 * Board row the bomb clears. It is 0 unless fire is pressed during the fall.
	 */
	public static int _iWhichRowToExplore;
	public static int _iHummerAction;
	public static int _iFireModel;
	public static int _iHummerAnimFrame;
	public static int _cloudX1;
	public static int _cloudX2;
	/**
	 * A y of -1 means the cloud has not been placed yet, so getCloudY does not avoid it.
	 */
	public static int _cloudY1 = -1;
	public static int _cloudY2 = -1;
	public static int _cloudIncX;
	public static int prevCloudX;
	public static int curCloudX;
	/**
	 * Bombs left. -1 means none.
	 */
	public static int _iBombCount;
	private static int _iCloudsDifference;
	private static int _figureDemoCounter;
	private static int _demoRotationUDCounter;
	private static int _demoRotationLRCounter;
	public static boolean _bStoneFallSnd;
	private static long _lLastRotatedTime;
	private static long _lLastRotUpDownTime;
	public static long _lNextStepTime;
	public static long _lFPSTime = System.currentTimeMillis();
	public static long timeInterp;
	private static boolean _bLoopDemo;
	private static boolean demoBomb;
	private static boolean _bCollisionAccount;
	public static boolean _bBoxtypeAny;
	public static boolean _bBoxtypeNone;
	public static boolean _bEndGame = false;
	public static boolean _bHyperSpeed = false;
	public static boolean _bFirstRot = false;
	public static boolean _bHummerAction = false;
	public static boolean _bBallHummerAction = false;
	public static boolean _bDemoSNDExplosion;
	public static boolean _bDemoSNDStone;
	public static String _sFPS = "";
	/**
	 * Each slot is {bonus value, label y in pixels}. A slot is free once y falls below
	 * BONUS_UP_BORDER.
	 */
	public static int[][] _drawBonus = new int[MAX_BONUS][2];
	/**
	 * The low byte holds the box type. Bits 0x100, 0x200, 0x400 and 0x800 mark stones that analize
	 * found in a row, a column or either diagonal, and any high bit makes the stone explode.
	 */
	public static short[][] _cells;
	/**
	 * Copy of _cells taken during the demo. render draws its original stones between explosion
	 * flashes.
	 */
	public static short[][] _demoCells;
	/**
	 * Stones in each column. Every row below this value is filled.
	 */
	public static byte[] _colHeight;
	/**
	 * Falling stones, bottom first. null between landing and the next analysis step.
	 */
	public static byte[] _curFigure;
	public static byte[] _nextFigure;
	/**
	 * Model bytes kept from initSizeDependent until loadFlyFigure builds a second figure from them
	 * and drops them.
	 */
	public static byte[] _tripleStone;
	/**
	 * The demo's first figure. restoreVariables uses this array directly, not a copy.
	 */
	public static final byte[] firstDemo = new byte[]{1, 0, 1};
	/**
	 * Hammer figure as dealt. updateFallingFigureTextures reorders it to {ANY, HAMMER_EMPTY,
	 * HAMMER_EMPTY}. The demo script also refers to it.
	 */
	public static final byte[] hummerFigure = new byte[]{28, 28, 10};
	public static final int DEMO_FIGURE_COUNT = 12;
	public static final int DEMO_BOMB = 9;
	/**
	 * The demo's scripted figures, indexed by _figureDemoCounter.
	 */
	public static final byte[][] _demoNextFigure = new byte[][]{
			new byte[]{1, 2, 1},
			new byte[]{1, 2, 2},
			new byte[]{1, 2, 2},
			new byte[]{1, 2, 2},
			new byte[]{2, 0, 10},
			new byte[]{9, 1, 2},
			new byte[]{0, 2, 1},
			new byte[]{0, 2, 9},
			new byte[]{0, 2, 1},
			hummerFigure,
			new byte[]{2, 1, 1},
			new byte[]{2, 1, 0},
	};

	// {row, demo figure, direction}
	public static final byte[][] _demoRotationLRManager = new byte[][]{
			{5, 1, ROTATE_RIGHT},
			{4, 1, ROTATE_RIGHT},
			{6, 2, ROTATE_LEFT},
			{5, 2, ROTATE_LEFT},
			{4, 2, ROTATE_RIGHT},
			{6, 4, ROTATE_LEFT},
			{6, 5, ROTATE_RIGHT},
			{6, 6, ROTATE_RIGHT},
			{6, 8, ROTATE_RIGHT},
			{8, 9, ROTATE_LEFT},
			{7, 9, ROTATE_LEFT},
			{6, 9, ROTATE_LEFT},
			{8, 10, ROTATE_RIGHT},
			{7, 10, ROTATE_RIGHT},
			{6, 10, ROTATE_RIGHT},
			{7, 11, ROTATE_LEFT},
			{6, 11, ROTATE_LEFT},
			{0, 0, 0}
	};

	// {row, demo figure}
	public static final byte[][] _demoRotationUDManager = new byte[][]{
			{3, 1},
			{6, 3},
			{5, 3},
			{5, 5},
			{3, 11},
			{0, 0}
	};

	// {row, demo figure}
	public static final byte[][] _demoAccelerationManager = new byte[][]{
			{5, 0},
			{2, 1},
			{3, 2},
			{4, 3},
			{5, 4},
			{4, 5},
			{5, 6},
			{6, 7},
			{5, 8},
			{5, 9},
			{0, 10},
			{0, 11}
	};

	/**
	 * Used for most figures. The other two effects get their own lights in init and
	 * initSizeDependent.
	 */
	public static Effect3D _effect = new Effect3D();
	public static Effect3D _effectNextFig = new Effect3D();
	private static Effect3D _effectFallingFig = new Effect3D();
	public static Light backgroundLight = new Light(new Vector3D(-146, 293, 439), _lightDir, _lightAmbi);

	static public Figure _figArena;
	static public Figure _figAll;
	static public Figure _figFallingFigure;
	static public Figure _figFlyFigure;
	static public Figure _figBall;
	static public Figure _figExplosionEffect;
	static public Figure _figFire;
	static public Figure _figHummer;

	/**
	 * Texture list of _figAll. It is refilled for every column and again for the next-figure
	 * preview.
	 */
	public static Texture[] _texBox = new Texture[BOX_TYPE_COUNT];
	public static Texture[] _texCurCells;
	public static Texture[] _texFallingFigure = new Texture[FIG_SIZE];
	public static Texture[] _texNextFigure = new Texture[FIG_SIZE];
	public static Texture _texArena;
	public static Texture _texNoneStone;
	public static Texture[] _texExplosion;
	public static Texture _texFire;

	public static FigureLayout _layoutArena = new FigureLayout();
	public static FigureLayout _layFallingFigure;
	public static FigureLayout _layFlyFigure;
	public static FigureLayout _layBallFigure;

	public static AffineTrans _affFallingFigure;
	public static AffineTrans _affFlyFigure;
	private static AffineTrans _affFire = new AffineTrans();
	/**
	 * Shared scratch matrix. Every layout builder resets it with setIdentity before each use.
	 */
	public static AffineTrans _t = new AffineTrans();
	public static AffineTrans _affBallFigure;
	private static AffineTrans _affArena = new AffineTrans();

	public static ActionTable _actModelDown;
	public static ActionTable _actModelUp;
	public static ActionTable _actFire;
	public static ActionTable _actGroundFire;
	public static ActionTable _actHummer;

	// reused camera vectors
	private static Vector3D vPos = new Vector3D();
	private static Vector3D vDir = new Vector3D();
	private static Vector3D vUp = new Vector3D();
	/**
	 * A single Graphics3D bound to Dev.grActive for each frame.
	 */
	private static Graphics3D g3d = new Graphics3D();
	public static int iPauseRot = 0;

	/**
	 * Seeded from the clock, so each run deals different figures.
	 */
	private final static Random _rnd = new Random(System.currentTimeMillis());

	/**
	 * Guards loadGameRes so the arena and effect models load only once.
	 */
	public static boolean _bLoadedGameRes = false;

	// state kept while the demo runs
	public static long _lGameTime_clone;
	public static long _lNextStepTime_clone;
	public static long _lLastSystemCurrentMillis_clone;
	public static long timeInterp_clone;
	public static long _lLastRotatedTime_clone;
	public static long _lLastRotUpDownTime_clone;
	public static int _iLevel_clone;
	public static int _rotAround_clone;
	public static int _iCurCol_clone;
	public static int _iCurRow_clone;
	public static int _iLevelBanner_clone;
	public static int _iLevelCompleted_clone;
	public static int _iYouWin_clone;
	public static int _iGameOver_clone;
	public static int _iExplosureLoopAction_clone;
	public static int _iBallMove_clone;
	public static int _iBonusDec_clone;
	public static int _iBombCount_clone;
	public static int _iExplosionForLevelCount_clone;
	public static int _iBoxTypeCount_clone;
	public static int _iBonus_clone;
	public static int iScore_clone;
	public static int _iScoreToShow_clone;
	public static int _iSlowScoresRest_clone;
	public static int _iVisualRotAround_clone;
	public static int _iBalLMoveCount_clone;
	public static int _iFrameModel_clone;
	public static int _iBombModel_clone;
	public static int _iLastRotatedAngle_clone;
	public static int _iFastRotate_clone;
	public static int _iMultiplyScores_clone;
	public static int _iRotDirection_clone;
	public static int _iForCollision_clone;
	public static int _iWhatActionForBall_clone;
	public static int _iMaxHeight_clone;
	public static int _iWhichRowToExplore_clone;
	public static int _iHummerAction_clone;
	public static int _iFireModel_clone;
	public static int _iForHummerCount_clone;
	public static int _iForNextLevelCount_clone;
	public static int _iLevelCompletedEffect_clone;
	public static int _iMaxCurrentColHeight_clone;
	public static boolean _bBoxtypeAny_clone;
	public static boolean _bBoxtypeNone_clone;
	public static boolean _bHummerAction_clone;
	public static boolean _bCollisionAccount_clone;
	public static boolean _bFirstRot_clone;
	public static boolean _bBallHummerAction_clone;
	/**
	 * Flags put back whenever the game screen is left for the main menu.
	 */
	public static boolean bGameInProgress_real;
	public static boolean bSavePresent_real;
	public static boolean _bStoneFallSnd_clone;
	public static short[][] _cells_clone;
	public static byte[] _colHeight_clone;
	public static byte[] _curFigure_clone;
	public static byte[] _nextFigure_clone;
	public static int[][] _drawBonus_clone = new int[MAX_BONUS][2];
	public static FigureLayout _layBallFigure_clone;
	public static boolean bNextFigure_clone;
	public static int iSkill_clone;

	/**
	 * Advances game time by the wall-clock delta and runs one branch of the step machine. The
	 * branch is a due step (drop, land, analyse or deal), the end-game spin, the explosion or
	 * hammer loop, the level-end fill, or the demo script. Afterwards it advances the hammer,
	 * fire, bomb and figure-turn animations. While paused it only resyncs the clock, so paused
	 * time never reaches _lGameTime.
	 */
	public static final void update() {
		long l = System.currentTimeMillis();
		if (bPaused) {
			_lLastSystemCurrentMillis = l;
			return;
		}

		// A negative delta, such as the first call after game_new, is clamped to 0.
		int dt = (int) Math.max(0L, l - _lLastSystemCurrentMillis);
		_lGameTime += dt;
		_lLastSystemCurrentMillis = l;

		// The demo step queues its sounds as flags and they play here. An explosion wins over a
		// stone sound queued in the same step.
		if (_bDemoSNDExplosion) {
			_bDemoSNDExplosion = false;
			_bDemoSNDStone = false;
			Snd.sndPlay(D.SND_EXPLOSION);
		} else if (_bDemoSNDStone) {
			_bDemoSNDStone = false;
			Snd.sndPlay(D.SND_STONE);
		}

		try {
			// A step runs only when no explosion, bomb, level-end effect or demo is active.
			if ((_lGameTime > _lNextStepTime) && (_iExplosureLoopAction == 0) && (_iBallMove <= BALL_DOWN_POINT)
					&& _iLevelCompletedEffect == 0 && _iDemo == 0) {
				if (_bEndGame) {
					Man.iNextScene = Man.LAC_GAMEOVER;
				} else {
					int fromCol = _iCurCol;
					int fromRow = _iCurRow;
					// Example: iSkill 2 gives 1000 - 250 * 2 = 500 ms per row. A fire press sets
					// hyper speed, which gives 1 ms.
					int delay = _bHyperSpeed ? _nHyperSpeed : (SPEED_LOW - SPEED_INCREMENT * iSkill);

					// The figure stacks vertically, so only its bottom stone is tested against the
					// column height.
					if (_curFigure != null && canMoveTo(fromCol, fromRow - 1)) {
						_iCurRow--;
					} else {
						_bHyperSpeed = false;
						// the figure has landed
						if (_curFigure != null) {
							// A hammer fills a single cell and at once starts eating its column
							// from the bottom.
							if (_bHummerAction) {
								_cells[fromCol][fromRow] = BOXTYPE_HUMMER;
								_colHeight[fromCol]++;
								startHummerAction();
							} else {
								for (int row = 0; row < FIG_SIZE; row++) {
									_cells[fromCol][fromRow + row] = _curFigure[row];
								}
								_colHeight[fromCol] += FIG_SIZE;
								// A zero delay makes the very next update run the analysis step.
								delay = 0;
							}
							_curFigure = null;
						} else {
							// With no falling figure, this step analyses the board. gamePlay
							// starts explosions, ends the game, changes level or deals the next
							// figure, and it may return a longer delay.
							int iDelay = gamePlay(analize());
							if (iDelay != 0) {
								delay = iDelay;
							}
						}
					}

					_lNextStepTime = _lGameTime + delay;

					// Refreshes the arena and falling-figure transforms for the new row.
					updateLookUp();
				}

			} else if (_bEndGame) {
				_iGameOver = 2;
				// At 30 fps this adds 8192 * 1000 / 30 / 6000 = 45 per frame, about two full turns
				// over the 6000 ms.
				_rotAround += ROT_AROUND_GAME_END * 1000 / _iFPS / TIME_GAME_END;
				_rotHeight -= ROT_HEIGHT_GAME_END * 1000 / _iFPS / TIME_GAME_END;

				updateLook();

			} else if (_iExplosureLoopAction != 0) {
				// At 2 per update, stones flash for 5 updates before flying at 10 and reach 31
				// after 16 updates. The hammer's extra 4 makes the rate 6 per update.
				_iExplosureLoopAction += 2;
				if (_bHummerAction) {
					_iExplosureLoopAction += 4;
				}
				// In the demo the flash is replayed up to DEMO_EXPL_SHOW more times by dropping
				// the counter back to 2 each time it reaches WHEN_MOVE_START.
				if (_iDemo != 0 && _iExplosureLoopAction >= WHEN_MOVE_START && _iDemoExplosion <= DEMO_EXPL_SHOW
						&& !_bHummerAction && _figureDemoCounter != DEMO_BOMB - 1) {
					_iDemoExplosion++;
					_iExplosureLoopAction = 2;
				}
				if (_iExplosureLoopAction >= MAX_EXPLOSION_LOOP && !_bHummerAction) {
					// drop the exploded cells out of every column
					for (int i = 0; i < COL_COUNT; i++) {
						// Each column is scanned from the top down, so a removal only shifts cells
						// that were already checked.
						for (int r = _colHeight[i] - 1; r >= 0; r--) {
							if ((_cells[i][r] & 0xff00) != 0) {
								int len = _colHeight[i];
								for (int r2 = r; r2 < len - 1; r2++) {
									_cells[i][r2] = _cells[i][r2 + 1];
								}
								_cells[i][len - 1] = BOXTYPE_EMPTY;
								_colHeight[i]--;
							}
						}
					}

					_iBonus = 0;
					// -1 marks a demo or level-end effect held for this explosion. Both resume at
					// 30.
					_iDemo = (_iDemo == -1) ? 30 : 0;
					_iLevelCompletedEffect = (_iLevelCompletedEffect == -1) ? 30 : 0;
					_iExplosureLoopAction = 0;
					_bHyperSpeed = false;
					// Restores the falling progress that getBoxLayout kept frozen during the
					// explosion.
					_lNextStepTime = _lGameTime + timeInterp;

					// After a bomb the board is analysed again, so matches made by the collapse
					// explode too. With no match, the hammer state parked by startBombAction is
					// put back.
					if (_iWhatActionForBall == BALL_NEED_UPDATE) {
						_iWhatActionForBall = 0;
						int[] analyze = analize();
						if (analyze[0] != 0) {
							gamePlay(analyze);
						} else {
							_bHummerAction = _bBallHummerAction;
							_bBallHummerAction = false;
						}
					}

				} else if (_iExplosureLoopAction >= MAX_EXPLOSION_LOOP && _bHummerAction) {
					// The hammer removes the bottom stone and shifts the column down. While stones
					// remain, it marks the new bottom stone and restarts at WHEN_MOVE_START, so
					// each stone takes 4 updates (10, 16, 22, 28, 34).
					int len = _colHeight[_iCurCol];
					for (int r2 = 0; r2 < len - 1; r2++) {
						_cells[_iCurCol][r2] = _cells[_iCurCol][r2 + 1];
					}
					_cells[_iCurCol][len - 1] = BOXTYPE_EMPTY;
					_colHeight[_iCurCol]--;
					if (_colHeight[_iCurCol] > 0) {
						Snd.sndPlay(D.SND_EXPLOSION);
						_iExplosureLoopAction = WHEN_MOVE_START;
						_cells[_iCurCol][0] |= 0x100;
					} else {
						stopHummerAction();
					}
				}

			} else if (_iLevelCompletedEffect > 0) {
				// Level-end fill: one END_LEVEL stone drops two rows per action into the current
				// column and is placed on top. The tower then turns right to the next column,
				// until every column reaches _iMaxCurrentColHeight.
				if (_colHeight[_iCurCol] < _iMaxCurrentColHeight) {
					// Bytes of -1 read as BOXTYPE_EMPTY after & 0xff. render treats an empty
					// middle stone as the single END_LEVEL stone.
					_curFigure[2] = -1;
					_curFigure[1] = -1;
					_curFigure[0] = 0;

					if (_curFigure != null && canMoveTo(_iCurCol, _iCurRow)) {
						_iCurRow -= 2;
						// Clamps to the top of the column, so the stone stops on it instead of
						// passing through.
						if (_iCurRow < _colHeight[_iCurCol]) {
							_iCurRow = _colHeight[_iCurCol] - 1;
						}
					} else {
						_colHeight[_iCurCol]++;
						// The stone goes into the row just above where it stopped. The next stone
						// then starts again from the top of the next column.
						_cells[_iCurCol][_iCurRow + 1] = BOXTYPE_END_LEVEL;
						_iCurRow = ROW_COUNT - FIG_SIZE + 1;
						rotateWorld(ROTATE_RIGHT);
					}
				} else {
					// Once every column reaches the current height, the cells of the bottom row
					// are marked and exploded and the fill height drops by one. This repeats until
					// the board is empty and the level-completed text starts.
					int lenCount = 0;
					for (int i = 0; i < COL_COUNT; i++) {
						if (_colHeight[i] >= _iMaxHeight) {
							lenCount++;
						}
					}

					if (lenCount >= COL_COUNT) {
						if (_iMaxHeight > 0) {
							_iLevelCompletedEffect = -1;
							_iExplosureLoopAction += 2;
							for (int i = 0; i < COL_COUNT; i++) {
								if (_cells[i][0] != BOXTYPE_EMPTY && _cells[i][0] != 256) {
									_cells[i][0] |= 0x100;
								}
							}
							_iMaxCurrentColHeight--;
							Snd.sndPlay(D.SND_EXPLOSION);
						} else {
							switchToLevelCompleted();
						}
					} else {
						rotateWorld(ROTATE_RIGHT);
					}
				}
				// The level-end effect takes one action every 800 ms.
				_lNextStepTime = _lGameTime + 800L;
			} else if (_iDemo > 0) {
				// Demo: each due step plays the next scripted drop. Between steps, the tables
				// trigger scripted turns when both the figure counter and the row match.
				if (_lGameTime > _lNextStepTime) {
					_iDemoExplosion = 0;
					updateDemoGame();
					_lNextStepTime = _lGameTime + (SPEED_LOW - SPEED_INCREMENT * iSkill);
				} else if (_iCurRow == _demoRotationUDManager[_demoRotationUDCounter][ROW]
						&& _figureDemoCounter == _demoRotationUDManager[_demoRotationUDCounter][COUNTER]
						&& _demoRotationUDCounter < _demoRotationUDManager.length) {
					_demoRotationUDCounter++;
					_iRotDirection = ROT_DOWN;
					_iFrameModel = 0;
				} else if (_figureDemoCounter == _demoRotationLRManager[_demoRotationLRCounter][COUNTER]
						&& _iCurRow == _demoRotationLRManager[_demoRotationLRCounter][ROW]) {
					rotateWorld(_demoRotationLRManager[_demoRotationLRCounter][DIRECTION]);
					_demoRotationLRCounter++;
				}
				// The acceleration table's second column equals its index, so this compares the
				// current figure with its own entry. At or below the scripted row, game time jumps
				// past the next step and the figure drops at once.
				if (_figureDemoCounter == _demoAccelerationManager[_figureDemoCounter][COUNTER]
						&& _iCurRow <= _demoAccelerationManager[_figureDemoCounter][ROW]) {
					_lGameTime = _lNextStepTime + 5L;
				}
			}

			// _iFPS is 1 only when update_fps counted no frames, and in that case DEF_FPS is used
			// instead.
			int fps = (_iFPS == 1) ? DEF_FPS : _iFPS;

			if (_actHummer != null) {
				// Posture frames advance by 1966050 / fps per update. That is 65535 at 30 fps, so
				// at that rate the hammer loop of 524280 repeats every 8 updates.
				_iHummerAnimFrame += 1966050 / fps;
				if (_iHummerAnimFrame >= 524280) {
					_iHummerAnimFrame = 0;
				}
				_figHummer.setPosture(_actHummer, 0, _iHummerAnimFrame);
			}

			if (_actGroundFire != null) {
				_iFireModel += 1966050 / fps;
				if (_iFireModel > _actGroundFire.getNumFrames(0)) {
					_iFireModel = 0;
				}
				_figFire.setPosture(_actGroundFire, 0, _iFireModel);
			}
			if (_iBallMove > BALL_DOWN_POINT) {
				_iBalLMoveCount++;
				// The bomb's posture advances on every second update.
				if (_iBalLMoveCount % 2 == 0) {
					_iBalLMoveCount = 0;
					_iBombModel += 1966050 / _iFPS;
					if (_iBombModel > _actFire.getNumFrames(0)) {
						_iBombModel = 0;
					}
					_figBall.setPosture(_actFire, 0, _iBombModel);
				}
			}
			// The turn is shown first. Only when the posture passes END_POINT_ANIMATION (8 updates
			// at 30 fps) are the stones cycled and the posture reset to frame 0.
			if (_iRotDirection == ROT_DOWN) {
				_iFrameModel += 1966050 / _iFPS;
				if (_iFrameModel > END_POINT_ANIMATION) {
					_iRotDirection = ROT_NONE;
					_iFrameModel = 0;
					if (_curFigure != null) {
						rotateFigureDown();
					}
				}
				_figFallingFigure.setPosture(_actModelDown, 0, _iFrameModel);
			} else if (_iRotDirection == ROT_UP) {
				_iFrameModel += 1966050 / _iFPS;
				if (_iFrameModel > END_POINT_ANIMATION) {
					_iRotDirection = ROT_NONE;
					_iFrameModel = 0;
					if (_curFigure != null) {
						rotateFigureUp();
					}
				}
				_figFallingFigure.setPosture(_actModelUp, 0, _iFrameModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays one demo step. With no falling figure it either explodes matches or takes the next
	 * scripted figure. It then drops the figure one row, or lands it and analyses the board at
	 * once. The script ends after DEMO_FIGURE_COUNT figures, and figure DEMO_BOMB first fires a
	 * bomb.
	 */
	public static final void updateDemoGame() {
		if (_curFigure == null) {
			int[] iForBonus = analize();
			if (iForBonus[0] != 0) {
				// The copy lets render show the original stones between explosion flashes.
				updateDemoCells();
				gamePlay(iForBonus);
			} else {
				_figureDemoCounter++;
				if (_figureDemoCounter >= DEMO_FIGURE_COUNT) {
					_figureDemoCounter--;
					_iDemo = 0;
					_iDemoDelay = DEMO_DELAY;
				} else if (_figureDemoCounter == DEMO_BOMB && !demoBomb) {
					demoBomb = true;
					_figureDemoCounter--;
					startBombAction();
				} else {
					_iFastRotate = 0;
					_iBonus = 0;
					_curFigure = _nextFigure;
					try {
						// Any exception while reading the script falls back to a random figure.
						_nextFigure = generateDemoFigure();
					} catch (Exception e) {
						e.printStackTrace();
						_nextFigure = generateFigure();
					}
					updateFallingFigureTextures();
				}
			}
		}

		if (_curFigure != null && canMoveTo(_iCurCol, _iCurRow - 1)) {
			_iCurRow--;
		} else {
			// the figure has landed
			if (_curFigure != null) {
				if (_bHummerAction) {
					_cells[_iCurCol][_iCurRow] = BOXTYPE_HUMMER;
					_colHeight[_iCurCol]++;
					startHummerAction();
				} else {
					for (int row = 0; row < FIG_SIZE; row++) {
						_cells[_iCurCol][_iCurRow + row] = _curFigure[row];
					}
					_colHeight[_iCurCol] += FIG_SIZE;
					_bDemoSNDStone = true;
					// Demo figures restart one row higher than figures in normal play.
					_iCurRow = ROW_COUNT - FIG_SIZE + 1;
					updateDemoCells();

					int[] analyze = analize();
					if (analyze[0] != 0) {
						gamePlay(analyze);
					}
				}
			}
			_curFigure = null;
		}
	}

	/**
	 * Turns the tower one column in the given direction, +1 or -1, and records the old angle and
	 * the time so updateLook can slide the camera. Example with 10 columns: angle 0 and direction
	 * +1 give 0 - 409 = -409, then (-409 + 4096) & 4095 = 3687.
	 */
	public static final void rotateWorld(int direction) {
		_iCurCol = col(_iCurCol + direction);
		_iLastRotatedAngle = _rotAround;
		_lLastRotatedTime = _lGameTime;
		_rotAround -= ROT_INCREMENT * direction;
		_rotAround = (_rotAround + DEG_360) & (DEG_360 - 1);
	}

	/**
	 * Launches a bomb from BALL_UP_POINT, and render then drives its fall through
	 * renderFallingBall. A running demo is held at -1, and a pending hammer is parked in
	 * _bBallHummerAction until the bomb's explosion ends.
	 */
	public static final void startBombAction() {
		_iDemo = _iDemo > 0 ? -1 : 0;
		_iWhatActionForBall++;
		_iBallMove = BALL_UP_POINT;
		_bBallHummerAction = _bHummerAction;
		_bHummerAction = false;
		_iBombCount--;
	}

	/**
	 * Marks the bottom stone of the current column and starts the explosion loop. update's hammer
	 * branch then removes the stones one at a time.
	 */
	public static final void startHummerAction() {
		_iDemo = _iDemo > 0 ? -1 : 0;
		Snd.sndPlay(D.SND_EXPLOSION);
		_cells[_iCurCol][0] |= 0x100;
		_iExplosureLoopAction += 2;
	}

	/**
	 * Ends the hammer and resumes a held demo from the top row.
	 */
	public static final void stopHummerAction() {
		if (_iDemo == -1) {
			_iCurRow = ROW_COUNT - FIG_SIZE + 1;
			_iDemo = 30;
		}
		_bHummerAction = false;
		_iExplosureLoopAction = 0;
	}

	/**
	 * Acts on the counts from analize. With matches it scores and starts the explosion. With none,
	 * it ends the game if the current column has no room for a figure, moves to the next level
	 * once enough chains have exploded, or hands over the preview figure. Returns a step delay, or
	 * 0 to keep the caller's delay.
	 */
	public static final int gamePlay(int[] iForBonus) {
		int returnVar = 0;
		if (iForBonus[0] != 0) {
			int points = 0;
			// Only the first link of a chain counts toward the level target.
			if (_iFastRotate == 0) {
				_iExplosionForLevelCount++;
			}

			// Bucket i holds lines of length i + 2, worth (i + 2) * 10 each. Example: two lines of
			// three and one of four give 30 + 30 + 40 = 100. As the second link of a chain
			// (_iFastRotate 1), that doubles to 200.
			for (int i = 1; i < iForBonus.length; i++) {
				if (iForBonus[i] != 0) {
					for (int f = 0; f < iForBonus[i]; f++) {
						points += (i + 2) * 10;
					}
				}
			}

			_iBonus = points * (_iFastRotate + 1);
			_iSlowScoresRest += _iBonus;
			iScore += _iBonus;

			// find a free slot to draw the bonus
			for (int i = 0; i < MAX_BONUS; i++) {
				if (_drawBonus[i][1] < BONUS_UP_BORDER) {
					_drawBonus[i][0] = _iBonus;
					// A label starts at y 160 and rises BONUS_STEP per frame, so it is drawn about
					// 47 times before it passes BONUS_UP_BORDER.
					_drawBonus[i][1] = BONUS_UP_BORDER * 8;
					break;
				}
			}

			_iFastRotate++;

			// From the second link on, the multiplier is shown for BONUS_DEC frames.
			if (_iFastRotate > 1) {
				_iBonusDec = BONUS_DEC;
				_iMultiplyScores = _iFastRotate;
			}
			if (_iDemo == 0) {
				Snd.sndPlay(D.SND_EXPLOSION);
			} else {
				_bDemoSNDExplosion = true;
			}

			_iExplosureLoopAction += 2;
			_iDemo = _iDemo > 0 ? -1 : 0;
			// The fall interpolation starts from zero again once the explosion ends.
			timeInterp = 0L;

		} else if (_colHeight[_iCurCol] > ROW_COUNT - FIG_SIZE) {
			Dev.storeDelete(D.FILE_SAVEGAME);
			Snd.sndPlay(D.SND_GAME_OVER);
			_bEndGame = true;
			returnVar = TIME_GAME_END;
			_iBallMove = BALL_DOWN_POINT;
		} else {
			// Example: with 3 stone types, the first level needs NEXT_LEVEL_AFTER[0] = 20 chains.
			if (_iExplosionForLevelCount >= NEXT_LEVEL_AFTER[_iBoxTypeCount - FIG_SIZE]) {
				_iExplosionForLevelCount = 0;
				_iLevel++;

				// Each level adds one bomb, and from -1 (none) the count goes straight to 1.
				if (_iBombCount < 0) {
					_iBombCount = 1;
				} else {
					_iBombCount++;
				}
				_iForHummerCount = -1;
				// Every third level adds a stone type. Starting from style 0 at level 1, levels 2
				// and 3 get styles 1 and 2, and level 4 wraps to 0 with 4 types.
				_iForNextLevelCount++;
				if (_iForNextLevelCount > 2) {
					_iForNextLevelCount = 0;
					_iBoxTypeCount++;
				}
				switch (_iForNextLevelCount) {
					case LEVEL_ANY_STONE:
						_bBoxtypeAny = true;
						_bBoxtypeNone = false;
						break;
					case LEVEL_COMMON:
						_bBoxtypeAny = false;
						_bBoxtypeNone = false;
						break;
					case LEVEL_STONE_NONE:
						_bBoxtypeAny = false;
						_bBoxtypeNone = true;
						break;
					default:
						break;
				}
				if (_iLevel == LAST_LEVEL) {
					_iYouWin = BANNER_YOU_WIN;
					_iLevelBanner = 0;
					_iLevelCompleted = 0;
					_iGameOver = 0;
				} else {
					_iLevelCompletedEffect = BANNER_LEVEL;
					_iMaxCurrentColHeight = _iMaxHeight;
				}
				// Caps the type count at STONE_TYPE_COUNT, which also keeps the NEXT_LEVEL_AFTER
				// index within its 7 entries.
				if (_iBoxTypeCount > STONE_TYPE_COUNT) {
					_iBoxTypeCount--;
				}

				// The level's first figure is dealt fresh instead of taken from the preview, and
				// progress is saved at the start of the level.
				_curFigure = generateFigure();
				saveGame();
			} else {
				_curFigure = _nextFigure;
				// The stone sound plays only once the board holds stones.
				if (_bStoneFallSnd && _iMaxHeight != 0) {
					Snd.sndPlay(D.SND_STONE);
				}
			}
			_iFastRotate = 0;
			// Figures start with their bottom stone at ROW_COUNT - FIG_SIZE, so their top stone
			// fills the last row.
			_iCurRow = ROW_COUNT - FIG_SIZE;
			updateFallingFigureTextures();
			_nextFigure = generateFigure();
		}
		return returnVar;
	}

	/**
	 * Draws one frame: background, arena, each column as one _figAll with per-slot textures and
	 * pattern bits, flying and hammer stones, the bomb or its blast, the ground fire, the falling
	 * figure, the preview, then the 2D HUD. When not paused it also advances the frame-based
	 * counters (blinks, labels, banners, demo delay). It recomputes _iMaxHeight for the rest of
	 * the code.
	 */
	public static final void render() {
		try {
			renderBkg();

			if (!bPaused) {
				update_fps();
				_iMain++;
				// Wraps the frame counter into 0..4095.
				_iMain = (_iMain + DEG_360) & (DEG_360 - 1);

				if (_iMain % 3 == 0) {
					_iLoopAnyStone++;
					_iLoopAnyStone %= 2;
				}

				if (_iMain % 6 == 0) {
					_bLoopDemo = !_bLoopDemo;
				}
			}

			g3d.bind(Dev.grActive);

			g3d.renderFigure(_figArena, 0, 0, _layoutArena, _effect);
			g3d.flush();

			_iMaxHeight = 0;

			// Each column is drawn top stone first. Texture slot k holds the k-th stone from the
			// top, and its pattern bit is l = 2k + 1 for the first variant or l + 1 for the
			// second.
			for (int i = 0; i < COL_COUNT; i++) {
				int len = _colHeight[i];
				if (len == 0) {
					continue;
				}

				if (_iMaxHeight < len) {
					_iMaxHeight = len;
				}

				int m = 0;
				int pattern = 0;
				int k = 0;
				int j = len - 1;
				int l = 1;

				while (k < len) {
					if (_cells[i][j] == BOXTYPE_ANY) {
						_texCurCells[k] = _texBox[TEX_ANY_STONE];
						// Any stones blink by switching variant with _iLoopAnyStone.
						pattern |= 1 << (l + _iLoopAnyStone);
					} else if ((_cells[i][j] & 0xff00) != 0) {
						// Before WHEN_MOVE_START, marked stones flash in place with the explosion
						// texture, whose variant changes every FIRST_EXPLOSION_FRAMES. In the demo
						// they alternate with the original stone taken from _demoCells.
						if (_iExplosureLoopAction < WHEN_MOVE_START) {
							if (_iDemo != 0 && _figureDemoCounter != DEMO_BOMB - 1) {
								if (_iExplosureLoopAction / FIRST_EXPLOSION_FRAMES == 0) {
									_texCurCells[k] = _texBox[TEX_EXPLOSION];
									pattern |= 1 << l;
								} else {
									_texCurCells[k] = _texBox[(_demoCells[i][j] & 0xff) >> 1];
									pattern |= 1 << (l + ((_demoCells[i][j] & 0xff) % 2 != 0 ? 1 : 0));
								}
							} else {
								_texCurCells[k] = _texBox[TEX_EXPLOSION];
								pattern |= 1 << (l + _iExplosureLoopAction / FIRST_EXPLOSION_FRAMES);
							}
						} else {
							// exploded stone flying away
							m++;
							// Ay drives the stone's spin and grows by 5 per loop step plus 10 per
							// row. boxMoveX pushes the stone outward from CELL_X_SIZE by 14 per
							// step. Example: loop 20 and row 2 give Ay 50 + 30 = 80 and boxMoveX
							// 50 + 140 = 190. The slot gets no pattern bit, so _figAll leaves it
							// blank.
							int Ay = (_iExplosureLoopAction - WHEN_MOVE_START) * 5 + (j + 1) * 10;
							int boxMoveX = CELL_X_SIZE + (_iExplosureLoopAction - WHEN_MOVE_START) * 14;

							_figFlyFigure.setPattern(1 << (_iLoopAnyStone + 1));
							g3d.renderFigure(_figFlyFigure, 0, 0, getFlyBoxLayout(i, j, boxMoveX, Ay, m), _effect);
						}
					} else if (_cells[i][j] == BOXTYPE_HUMMER) {
						_figHummer.setPattern(1 << (_iLoopAnyStone + 1));
						g3d.renderFigure(_figHummer, 0, 0, getFlyingHummerLayout(j), _effectFallingFig);
					} else {
						// Example: type 5 uses texture 5 >> 1 = 2 and, being odd, pattern bit l +
						// 1.
						_texCurCells[k] = _texBox[(_cells[i][j] & 0xff) >> 1];
						pattern |= 1 << (l + ((_cells[i][j] & 0xff) % 2 != 0 ? 1 : 0));
					}
					k++;
					j--;
					l += 2;
				}
				// Slots above the stack get texture 0 and no pattern bit.
				for (int r = len; r < ROW_COUNT; r++) {
					_texCurCells[r] = _texBox[0];
				}
				_figAll.setPattern(pattern);
				g3d.renderFigure(_figAll, 0, 0, getBoxLayout(null, null, i, 0), _effect);
			}

			if (_iBallMove > BALL_DOWN_POINT) {
				renderFallingBall();
			} else if (_iExplosureLoopAction >= WHEN_MOVE_START && _iWhatActionForBall == BALL_NEED_UPDATE) {
				// bomb explosion wave
				int rMul = SCALE_ONE + (_iExplosureLoopAction - WHEN_MOVE_START) * 273;
				int rZ = _iExplosureLoopAction * 10;
				g3d.renderFigure(_figExplosionEffect, 0, 0, getExpWaveLayout(rMul, _iWhichRowToExplore, rZ), _effect);
			}

			if (_figFire != null) {
				// Example: 10 of 20 chains gives 1024 + 5120 * 10 / 20 = 3584.
				int progressScale = FLAME_SCALE_START + ((FLAME_SCALE_END - FLAME_SCALE_START) * _iExplosionForLevelCount)
						/ NEXT_LEVEL_AFTER[_iBoxTypeCount - FIG_SIZE];

				int flameScale = (_iExplosureLoopAction == 0) ? progressScale : FLAME_SCALE_EXPL;
				g3d.renderFigure(_figFire, 0, 0, getFlameLayout(flameScale), _effect);
			}

			if (_curFigure != null && _iLevelBanner == 0 && _iLevelCompleted == 0 && _iYouWin == 0) {
				for (int col = 0; col < FIG_SIZE; col++) {
					if ((_curFigure[col] & 0xff) == BOXTYPE_ANY) {
						_texFallingFigure[col] = _texBox[TEX_ANY_STONE];
					}
				}
				// A middle byte of -1 marks the level-end stone, which is drawn alone with pattern
				// 2.
				if ((_curFigure[1] & 0xff) == BOXTYPE_EMPTY) {
					_texFallingFigure[0] = _texBox[TEX_END_LEVEL];
				}
				if (_curFigure[1] == BOXTYPE_HAMMER_EMPTY) {
					_figHummer.setPattern(1 << (_iLoopAnyStone + 1));
					g3d.renderFigure(_figHummer, 0, 0, getFlyingHummerLayout(-1), _effectFallingFig);
				} else if ((_curFigure[1] & 0xff) == BOXTYPE_EMPTY) {
					_figFallingFigure.setPattern(2);
					g3d.renderFigure(_figFallingFigure, 0, 0, _layFallingFigure, _effect);
				} else {
					setFallingFigurePattern(_curFigure, _iLoopAnyStone);
					g3d.renderFigure(_figFallingFigure, 0, 0, _layFallingFigure, _effect);
				}
			}
			// Flushing here draws the columns before _texCurCells is refilled for the preview
			// below.
			g3d.flush();
			if (_iLevelBanner == 0 && bNextFigure && _iLevelCompleted == 0 && _iYouWin == 0
					&& _iLevelCompletedEffect == 0) {
				// As in the columns, slot 0 is the top stone of _figAll, so figure stone i goes to
				// slot 2 - i.
				int l = 2;
				for (int i = 0; i < FIG_SIZE; i++, l--) {
					if (_nextFigure[i] == BOXTYPE_ANY) {
						_texCurCells[l] = _texBox[TEX_ANY_STONE];
					} else if (_nextFigure[i] != BOXTYPE_HAMMER_EMPTY) {
						_texCurCells[l] = _texBox[_nextFigure[i] >> 1];
					}
				}

				if (_nextFigure[1] == BOXTYPE_HAMMER_EMPTY) {
					_figHummer.setPattern(1 << (_iLoopAnyStone + 1));
					g3d.renderFigure(_figHummer, 0, 0, getHummerNextLayout(), _effect);
				} else {
					setNextFigurePattern(_nextFigure, _iLoopAnyStone);
					g3d.renderFigure(_figAll, 0, 0, getNextFigureLayout(_iMain), _effect);
				}
			}
			g3d.flush();
			g3d.release(Dev.grActive);

			// Labels are drawn while paused but rise only while the game runs.
			for (int i = 0; i < MAX_BONUS; i++) {
				if (_drawBonus[i][1] >= BONUS_UP_BORDER) {
					Dev.drawTextWithNumbers(Fonts.FONT_BLACK, D.T_PLUS, _drawBonus[i][0], 120, _drawBonus[i][1], Dev.AA_CENTER);
					if (!bPaused) {
						_drawBonus[i][1] -= BONUS_STEP;
					}
				}
			}

			if (_iBonusDec > 0) {
				if (!bPaused) {
					_iBonusDec--;
				}
				Dev.drawTextWithNumbers(Fonts.FONT_BLACK, D.T_MUL, _iMultiplyScores, 120, 160, Dev.AA_CENTER);
			}

			// The backlight flash is requested on every 30th frame during the demo and the
			// level-end effect.
			if ((_iDemo != 0 || _iLevelCompletedEffect != 0) && _iMain % 30 == 0) {
				M.display.flashBacklight(100);
			}

			// Each countdown frame also pushes _lNextStepTime 500 ms ahead, so no game step runs
			// while a banner or the demo-end delay is up.
			if (_iDemoDelay > 0) {
				if (!bPaused) {
					_iDemoDelay--;
					_lNextStepTime = _lGameTime + 500L;
				}
				// When the delay runs out, the real progress flags come back and the main menu is
				// requested.
				if (_iDemoDelay == 0) {
					bGameInProgress = bGameInProgress_real;
					Man.bSavePresent = bSavePresent_real;
					Man.iNextScene = Man.SC_MENU_MAIN;
					_iDemo = 30;
				}
			}

			if (_iLevelBanner > 0) {
				_rotAround = 0;
				if (!bPaused) {
					_iLevelBanner--;
					_lNextStepTime = _lGameTime + 500L;
				}
				Dev.drawLevel(_iLevel);
			}

			if (_iLevelCompleted > 0) {
				_iBonusDec = 0;
				if (!bPaused) {
					_iLevelCompleted--;
					_lNextStepTime = _lGameTime + 500L;
				}
				Dev.drawText(Fonts.FONT_BLACK, D.T_LEVEL, 120, 160, Dev.AA_CENTER);
				if (_iLevelCompleted == 0) {
					switchToLevelBanner();
				}
			}
			if (_iGameOver > 0) {
				if (!bPaused) {
					_iGameOver--;
				}
				Dev.drawText(Fonts.FONT_BLACK, D.T_GAME_OVER, 120, 160, Dev.AA_CENTER);
			}
			if (_iYouWin > 0) {
				if (!bPaused) {
					_iYouWin--;
					_lNextStepTime = _lGameTime + 500L;
				}
				Dev.drawActionBanner();

				if (_iYouWin == 0) {
					Man.iNextScene = Man.LAC_GAMEOVER;
				}
			}
			if (!bPaused) {
				// Example: a 100-point bonus is counted up 10 points at a time, every fifth frame,
				// over 50 frames.
				if ((_iMain % 5) == 0 && _iSlowScoresRest > 0) {
					_iScoreToShow += SLOW_SCORES_INC;
					_iSlowScoresRest -= SLOW_SCORES_INC;
				}
				updateLookUp();
			}

			Dev.drawColorNumber(_iScoreToShow, SCORES_X, SCORES_Y);
			// Chains still needed this level. Single-digit counts are shifted 7 pixels right.
			int needToExp = NEXT_LEVEL_AFTER[_iBoxTypeCount - FIG_SIZE] - _iExplosionForLevelCount;
			if (needToExp > 0 && _iLevelBanner == 0 && _iLevelCompleted == 0 && _iLevelCompletedEffect == 0
					&& _iYouWin == 0 && _iDemo == 0 && _iDemoDelay == 0) {
				Dev.drawColorNumber(needToExp, COUNT_DOWN_X + (needToExp < 10 ? 7 : 0), SCORES_Y);
			}
			if ((_iDemo != 0 && _bLoopDemo) || (_iDemo != 0 && bPaused)) {
				Dev.drawImage(D.IMAGE_DEMO, IMAGE_DEMO_X, IMAGE_DEMO_Y, 0);
			}

			Dev.setColor(0, 0, 0);
			// IMAGE_GROUND_BAR holds two menu halves stacked, each IMAGE_FLOUR_H high. Each clip window
			// shows one half, and drawing IMAGE_FLOUR_H higher brings the other half into view.
			Dev.fillRect(0, IMAGE_PAUSE_MENU_Y - IMAGE_PAUSE_X, 240, IMAGE_FLOUR_H + 2 * IMAGE_PAUSE_X);
			Dev.setClip(IMAGE_PAUSE_X, IMAGE_PAUSE_MENU_Y, IMAGE_FLOUR_W, IMAGE_FLOUR_H);
			// menu, left-bottom
			Dev.drawImage(D.IMAGE_GROUND_BAR, IMAGE_PAUSE_X, IMAGE_PAUSE_MENU_Y, 0);

			Dev.setClip(IMAGE_MENU_X, IMAGE_PAUSE_MENU_Y, IMAGE_FLOUR_W, IMAGE_FLOUR_H + 1);
			// menu, right-top
			Dev.drawImage(D.IMAGE_GROUND_BAR, IMAGE_MENU_X, IMAGE_PAUSE_MENU_Y - IMAGE_FLOUR_H, 0);
			Dev.setClip(0, 0, 240, 320);

			if (bPaused) {
				Dev.setColor(0, 0, 0);

				// Centres the pause image, 5 pixels above the middle of the 240 x 320 screen.
				int x = 120 - (Dev.images[D.IMAGE_PAUSE].getWidth() >> 1);
				int y = 160 - (Dev.images[D.IMAGE_PAUSE].getHeight() >> 1) - 5;
				Dev.drawImage(D.IMAGE_PAUSE, x, y, 0);

				// Two 13 x 22 clip windows show different slices of the same arrows image. The
				// second draw starts 12 pixels left of its window, so a later slice shows through.
				Dev.setClip(60, y, 13, 22);
				Dev.drawImage(D.IMAGE_PAUSE_ARROWS, 60, y, 0);

				Dev.setClip(166, y, 13, 22);
				Dev.drawImage(D.IMAGE_PAUSE_ARROWS, 60 + 94, y, 0);

				Dev.setClip(0, 0, 240, 320);
			}

			// The bomb counter is hidden during banners and the level-end effect.
			if (_iBombCount > 0 && _iLevelBanner == 0 && _iLevelCompleted == 0 && _iLevelCompletedEffect == 0
					&& _iYouWin == 0) {
				Dev.drawImage(D.IMAGE_BOMB, 5, 28, 0);
				Dev.drawBombNumber(_iBombCount, 35, 43);
				Dev.setClip(0, 0, 240, 320);
			}

			updateLook();

		} catch (Exception e) {
			g3d.flush();
			g3d.release(Dev.grActive);
			e.printStackTrace();
		}
	}

	/**
	 * Ends the level-end effect. It resets the column and row, starts the BANNER_LEVEL countdown
	 * for the level text, deals a fresh figure, and snaps the shown score to the real one.
	 */
	public static void switchToLevelCompleted() {
		_iLevelCompletedEffect = 0;
		_iCurCol = 0;
		_iCurRow = ROW_COUNT - FIG_SIZE;
		_iLevelCompleted = BANNER_LEVEL;
		_curFigure = generateFigure();
		updateFallingFigureTextures();
		_iSlowScoresRest = 0;
		_iScoreToShow = iScore;
	}

	/**
	 * Empties the board and starts the level-number banner. render holds the camera at angle 0
	 * while the banner counts down.
	 */
	public static void switchToLevelBanner() {
		_iLevelBanner = BANNER_LEVEL;
		_rotAround = 0;
		_iCurRow = ROW_COUNT - FIG_SIZE + 1;
		_iCurCol = 0;

		for (int col = 0; col < COL_COUNT; col++) {
			for (int i = 0; i < ROW_COUNT; i++) {
				_cells[col][i] = BOXTYPE_EMPTY;
			}
			_colHeight[col] = 0;
		}
	}

	/**
	 * Builds the preview's pattern. Stones j = 2, 1, 0 get bits 1, 3, 5, or one bit higher for odd
	 * types, and any stones take the blink phase setFlipTex. Example: {0, 3, 4} gives bit 1 (stone
	 * 2, even), bit 4 (stone 1, odd) and bit 5 (stone 0, even), so the pattern is 2 + 16 + 32 =
	 * 50.
	 */
	public static void setNextFigurePattern(byte[] _nextFigure, int setFlipTex) {
		int pattern = 0;
		int l = 1;
		for (int j = FIG_SIZE - 1; j >= 0; --j) {
			// choose the flipped texture variant for odd stone types
			final int flipTex = (_nextFigure[j] == BOXTYPE_ANY) ? setFlipTex : (_nextFigure[j]) % 2 != 0 ? 1 : 0;
			pattern |= 1 << (l + flipTex);
			l += 2;
		}
		_figAll.setPattern(pattern);
	}

	/**
	 * Same rule as setNextFigurePattern but in figure order, with stone 0 taking bit 1 or 2. The
	 * falling model's texture slots follow _curFigure directly.
	 */
	public static void setFallingFigurePattern(byte[] _curFigure, int setFlipTex) {
		int pattern = 0;
		int l = 1;
		for (int j = 0; j < FIG_SIZE; ++j) {
			// choose the flipped texture variant for odd stone types
			final int flipTex = (_curFigure[j] == BOXTYPE_ANY) ? setFlipTex : (_curFigure[j]) % 2 != 0 ? 1 : 0;
			pattern |= 1 << (l + flipTex);
			l += 2;
		}
		_figFallingFigure.setPattern(pattern);
	}

	/**
	 * Cycles _iHummerAction through 0 to MAX_HUMMER_ACTION - 1.
	 */
	public static void processHummerEplAction() {
		_iHummerAction++;
		if (_iHummerAction >= MAX_HUMMER_ACTION) {
			_iHummerAction = 0;
		}
	}

	/**
	 * Handles the Man.iPressCommand bits. BIT_PAUSE toggles pause and BIT_MENU leaves to the main
	 * menu. BIT_UP and BIT_DOWN turn the figure, BIT_RIGHT and BIT_LEFT move the column, BIT_FIRE
	 * skips banners or drops the figure, and BIT_BOMB throws a bomb.
	 */
	public static void processKeyState() {
		// At game over the pause key leaves to the game-over scene. Otherwise it toggles pause,
		// consumes its bit and resets the paused view spin.
		if ((Man.iPressCommand & Keys.BIT_PAUSE) != 0) {
			if (_bEndGame) {
				Man.iNextScene = Man.LAC_GAMEOVER;
			} else {
				bPaused = !bPaused;
				Man.iPressCommand &= ~Keys.BIT_PAUSE;
			}
			iPauseRot = 0;
		}

		// Leaving for the menu restores the real progress flags and, outside the demo, copies the
		// game into the _clone fields so loadAfterDemo can put it back.
		if ((Man.iPressCommand & Keys.BIT_MENU) != 0) {
			bPaused = false;
			if (_bEndGame) {
				Man.iNextScene = Man.LAC_GAMEOVER;
			} else {
				Man.iNextScene = Man.SC_MENU_MAIN;
				bGameInProgress = bGameInProgress_real;
				Man.bSavePresent = bSavePresent_real;

				if (_iDemo == 0) {
					saveBeforeDemo();
				}
			}
		}

		// While paused, left and right only spin the view; updateLook adds iPauseRot on top of the
		// tower angle.
		if (bPaused) {
			if ((Man.iPressCommand & Keys.BIT_LEFT) != 0) {
				iPauseRot += ROT_WHEN_PAUSED_INCREMENT;
			}
			if ((Man.iPressCommand & Keys.BIT_RIGHT) != 0) {
				iPauseRot -= ROT_WHEN_PAUSED_INCREMENT;
			}
			return;
		}

		// During the level-end effect only a fire press gets through, and the demo ignores input
		// entirely.
		if ((_iLevelCompletedEffect > 0) && (Man.iPressCommand & Keys.BIT_FIRE) == 0 && !bPaused) {
			return;
		}

		if (_iDemo != 0) {
			return;
		}

		if (!bPaused && _iYouWin == 0) {

			boolean canRotate = false;

			long interpolatedTime = _lGameTime;

			// Time since the last sideways turn and the last up/down turn. Example: a sideways
			// turn at 1000 ms and now 1400 ms gives 400, below TIME_MIN_FIRST_ROT, so no move
			// happens while _bFirstRot is false.
			int fastMove = (int) (interpolatedTime - _lLastRotatedTime);
			int frameModel = (int) (interpolatedTime - _lLastRotUpDownTime);

			boolean canRotateSide = (_bFirstRot && (fastMove >= TIME_MIN_ROT)) || ((!_bFirstRot) && (fastMove >= TIME_MIN_FIRST_ROT));
			boolean canRotateUpDown = (_bFirstRot && (frameModel >= TIME_MIN_UP_DOWN_ROT)) || ((!_bFirstRot) && (frameModel >= TIME_MIN_UP_DOWN_FIRST_ROT));

			// Reads as "no explosion, or the level-complete effect with fire pressed", because &&
			// binds tighter than ||.
			if (_iExplosureLoopAction == 0 || (_iLevelCompletedEffect != 0) && (Man.iPressCommand & Keys.BIT_FIRE) != 0) {
				if (canRotateUpDown && (Man.iPressCommand & Keys.BIT_UP) != 0 && _iRotDirection == ROT_NONE && !_bHummerAction) {
					_iRotDirection = ROT_UP;
					_iFrameModel = 0;
					_lLastRotUpDownTime = _lGameTime;
					canRotate = true;
				}

				if (canRotateUpDown && (Man.iPressCommand & Keys.BIT_DOWN) != 0 && _iRotDirection == ROT_NONE && !_bHummerAction) {
					_iRotDirection = ROT_DOWN;
					_iFrameModel = 0;
					_lLastRotUpDownTime = _lGameTime;
					canRotate = true;
				}

				if ((Man.iPressCommand & Keys.BIT_RIGHT) != 0) {
					// Sideways moves are refused during banners, the level-end effect and any bomb
					// activity.
					if (_iLevelCompletedEffect != 0 || _iLevelCompleted != 0 || _iLevelBanner != 0 || _iWhatActionForBall != 0) {
						return;
					}
					if (canRotateSide && _curFigure != null) {
						int col = _iCurCol;

						// The move happens only if the neighbour column is low enough for the
						// figure's current row. col wraps 9 + 1 to 0.
						int newC = col(++col);
						if (newC != _iCurCol && canMoveTo(newC, _iCurRow)) {
							_iLastRotatedAngle = _rotAround;
							_lLastRotatedTime = _lGameTime;
							// The tower angle moves opposite to the column index: right lowers the
							// angle and left raises it, each by one column's increment.
							_rotAround -= ROT_INCREMENT;
							_rotAround = (_rotAround + DEG_360) & (DEG_360 - 1);

							if (_rotAround < 7) {
								_rotAround = DEG_360 - 1;
							}
							_iCurCol = newC;
						}
						canRotate = true;
					}
				}
				if ((Man.iPressCommand & Keys.BIT_LEFT) != 0) {
					if (_iLevelCompletedEffect != 0 || _iLevelCompleted != 0 || _iLevelBanner != 0 || _iWhatActionForBall != 0) {
						return;
					}
					if (canRotateSide && _curFigure != null) {
						int col = _iCurCol;

						int newC = col(--col);
						if (newC != _iCurCol && canMoveTo(newC, _iCurRow)) {
							_iLastRotatedAngle = _rotAround;
							_lLastRotatedTime = _lGameTime;
							_rotAround += ROT_INCREMENT;
							if (_rotAround > DEG_360) {
								_rotAround = ROT_INCREMENT;
							}
							_rotAround &= DEG_360 - 1;
							_iCurCol = newC;
						}
						canRotate = true;
					}
				}
				if ((Man.iPressCommand & Keys.BIT_FIRE) != 0) {

					// Fire first skips the level-end effect, the level-completed text and the
					// level banner, in that order. Each skip clears the whole press so no other
					// key acts on it.
					if (_iLevelCompletedEffect != 0) {
						_iLevelCompletedEffect = 0;
						switchToLevelCompleted();
						Man.iPressCommand = 0;
						return;
					}
					if (_iLevelCompleted != 0) {
						_iLevelCompleted = 0;
						switchToLevelBanner();
						Man.iPressCommand = 0;
						return;
					}
					if (_iLevelBanner != 0) {
						_rotAround = 0;
						_iLevelBanner = 0;
						Man.iPressCommand = 0;
						return;
					}
					// Otherwise fire drops the figure: hyper speed, with the next step due now.
					_bHyperSpeed = true;
					_lNextStepTime = _lGameTime;

					// Fire during a bomb's flight raises the state to 2, so renderFallingBall
					// explodes the row at the bomb's current height.
					if (_iWhatActionForBall > 0 && _iWhatActionForBall < BALL_NEED_UPDATE) {
						_iWhatActionForBall++;
					}
				}
				// A bomb needs stones on the board, bombs left and no hammer. Using the last bomb
				// leaves -1.
				if ((Man.iPressCommand & Keys.BIT_BOMB) != 0 && !_bEndGame && _iMaxHeight != 0 && _iBombCount > -1 && !_bHummerAction) {

					if (_iLevelCompletedEffect != 0 || _iLevelCompleted != 0 || _iLevelBanner != 0 || _iWhatActionForBall != 0) {
						return;
					}

					startBombAction();
					if (_iBombCount == 0) {
						_iBombCount = -1;
					}
				}
			} else {
				updateLook();
				return;
			}

			// The camera is rebuilt only after a move, or while the drawn angle still lags the
			// target.
			if (canRotate || _iVisualRotAround != _rotAround) {
				updateLook();
			}
		} else {
			if ((Man.iPressCommand & Keys.BIT_LEFT) != 0) {
				iPauseRot += ROT_WHEN_PAUSED_INCREMENT;
			}
			if ((Man.iPressCommand & Keys.BIT_RIGHT) != 0) {
				iPauseRot -= ROT_WHEN_PAUSED_INCREMENT;
			}
		}
	}

	/**
	 * Reads the progress record in the exact order saveGame writes it: skill byte, score, level,
	 * stone type count, level style index, any and none flags, bomb count and preview flag. A
	 * failed read ends loading, and fields not yet read keep their values.
	 */
	public static final void loadGame() {
		DataInputStream dis;
		dis = Dev.storeGet(D.FILE_SAVEGAME);

		try {
			iSkill = dis.read();
			iScore = dis.readInt();
			_iScoreToShow = iScore;
			_iLevel = dis.readInt();
			_iBoxTypeCount = dis.readInt();
			_iForNextLevelCount = dis.readInt();
			_bBoxtypeAny = dis.readBoolean();
			_bBoxtypeNone = dis.readBoolean();

			_iBombCount = dis.readInt();
			bNextFigure = dis.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the progress record that loadGame reads. The field order must stay the same in both
	 * methods.
	 */
	public static final void saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			// write stores only the low 8 bits of iSkill, which read() in loadGame returns.
			dos.write(iSkill);
			dos.writeInt(iScore);
			dos.writeInt(_iLevel);
			dos.writeInt(_iBoxTypeCount);
			dos.writeInt(_iForNextLevelCount);
			dos.writeBoolean(_bBoxtypeAny);
			dos.writeBoolean(_bBoxtypeNone);

			dos.writeInt(_iBombCount);
			dos.writeBoolean(bNextFigure);
			Dev.storeSet(D.FILE_SAVEGAME, baos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 to range - 1 by clearing the sign bit of a random int and taking the remainder, so
	 * range must be positive. Example: random(20) == 19 has a 1 in 20 chance.
	 */
	public static final int random(int range) {
		int x = _rnd.nextInt() & 0x7fffffff;
		return (x % range);
	}

	/**
	 * Reads BOX_TYPE_COUNT length-prefixed textures from /stones into _texBox. It must run before
	 * initSizeDependent, which copies the first three.
	 */
	public static final void loadTexture() {
		DataInputStream dis;
		try {
			dis = Dev.getFile("/stones");

			for (int t = 0; t < BOX_TYPE_COUNT; t++) {
				byte[] b = new byte[dis.readInt()];
				dis.readFully(b);
				_texBox[t] = new Texture(b, true);
			}
			dis.close();
			dis = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a column index by one lap only, so the input must lie in -COL_COUNT to 2 * COL_COUNT -
	 * 1. Example: col(-1) = 9 and col(10) = 0.
	 */
	public static final int col(int c) {
		return ((c < 0) ? c + COL_COUNT : (c >= COL_COUNT ? c - COL_COUNT : c));
	}

	/**
	 * Wraps a row into the given column's height the same way. Example: height 4 maps -1 to 3 and
	 * 4 to 0.
	 */
	public static final int row0(int col, int r) {
		int len = _colHeight[col];
		return ((r < 0) ? r + len : (r >= len ? r - len : r));
	}

	public static final boolean cmp_cells(int a, int b) {
		// cells match if neither is empty or a "none" stone and the types agree (the "any" stone matches all)
		return ((a != BOXTYPE_EMPTY && b != BOXTYPE_EMPTY && a != BOXTYPE_NONE && b != BOXTYPE_NONE) && (a == BOXTYPE_ANY || b == BOXTYPE_ANY || a == b));
	}

	/**
	 * A figure whose bottom stone is at row fits when that row is at or above the column height.
	 * Dropping, landing and sideways moves all use this test.
	 */
	public static final boolean canMoveTo(int col, int row) {
		return row >= _colHeight[col];
	}

	/**
	 * Moves the bomb down one BALL_FALL_INC per unpaused frame and draws it. At BALL_DOWN_POINT it
	 * marks every stone in the chosen row for explosion and resets the ball transform to its start
	 * pose.
	 */
	public static final void renderFallingBall() {
		// Without an early stop the bomb clears row 0.
		_iWhichRowToExplore = 0;
		if (!bPaused) {
			_t.setIdentity();
			_t.m23 = -BALL_FALL_INC;
			_affBallFigure.mul(_t);
			if (_iWhatActionForBall > 1) {
				// Fire was pressed, so the height picks a band. Example: _iBallMove 150 gives (150
				// + 15) * 11 / 345 = 5. If row 5 is inside the stack the bomb stops there;
				// otherwise it keeps falling and waits for another press.
				_iWhichRowToExplore = ((_iBallMove - BALL_DOWN_POINT) * ROW_FOR_BOMB / (BALL_UP_POINT - BALL_DOWN_POINT));

				if (_iWhichRowToExplore <= _iMaxHeight - 1) {
					_iWhatActionForBall = 0;
					_iBallMove = BALL_DOWN_POINT;
				} else {
					_iWhatActionForBall = 1;
				}
			}
			_iBallMove -= BALL_FALL_INC;
		}

		if (_iBallMove <= BALL_DOWN_POINT) {
			int cnt = 0;
			// Every non-empty cell of the row is marked.
			for (int i = 0; i < 10; i++) {
				if (_cells[i][_iWhichRowToExplore] != BOXTYPE_EMPTY && _cells[i][_iWhichRowToExplore] != 256) {
					_cells[i][_iWhichRowToExplore] |= 0x100;
					cnt++;
				}
			}
			// If no stone was hit the bomb is spent, and a held demo resumes from the top row.
			if (cnt > 0) {
				_iWhatActionForBall = BALL_NEED_UPDATE;
				Snd.sndPlay(D.SND_EXPLOSION);
				_iExplosureLoopAction += 2;
			} else {
				_iWhatActionForBall = 0;
				if (_iDemo == -1) {
					_iCurRow = ROW_COUNT - FIG_SIZE + 1;
					_iDemo = 30;
				}
			}

			// Puts the ball back at its start pose and top height for the next bomb.
			_affBallFigure.lookAt(new Vector3D(BALL_X, BALL_Y, BALL_Z), new Vector3D(-BALL_X, -BALL_Y, -BALL_Z), new Vector3D(0, 0, 1));
			_layBallFigure.setCenter(SCX, SCY);

			_t.setIdentity();
			_t.m23 = BALL_UP_POINT;
			_affBallFigure.mul(_t);

			_iBallMove = BALL_DOWN_POINT;
		} else {
			g3d.renderFigure(_figBall, 0, 0, _layBallFigure, _effect);
		}
	}

	/**
	 * Builds the flying-stone figure from the three-stone model bytes and reads the blast-wave
	 * model from the /model3 stream. _tripleStone is dropped afterwards, so this needs a fresh
	 * initSizeDependent before it can run again.
	 */
	private static void loadFlyFigure(DataInputStream dis) {
		try {
			_figFlyFigure = new Figure(_tripleStone);

			_figFlyFigure.setTexture(_texBox[TEX_EXPLOSION]);
			byte[] b = new byte[dis.readInt()];
			dis.readFully(b);
			_figExplosionEffect = new Figure(b);
			_figExplosionEffect.setTexture(_texArena);
			_tripleStone = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void unloadFlyFigure() {
		if (_figFlyFigure != null) {
			_figFlyFigure.dispose();
			_figFlyFigure = null;
		}
		if (_figExplosionEffect != null) {
			_figExplosionEffect.dispose();
			_figExplosionEffect = null;
		}
		System.gc();
	}

	/**
	 * Builds the transform for one column when l is null (a new layout and transform) or for the
	 * falling figure when l is _layFallingFigure. The chain is camera, turn to the column's angle,
	 * lift, quarter turn, then scale. As a side effect it keeps timeInterp, the ms left until the
	 * next step.
	 */
	private static final FigureLayout getBoxLayout(FigureLayout l, AffineTrans affineTrans, int rotationId, int rotationLevel) {
		try {
			if (affineTrans == null) {
				affineTrans = new AffineTrans();
			}
			if (l == null) {
				l = new FigureLayout(affineTrans, 1, 1, SCX, SCY);
				l.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);
			} else {
				l.setCenter(SCX, SCY - 4);
			}

			affineTrans.setIdentity();
			affineTrans.lookAt(vPos, vDir, vUp);
			_t.setIdentity();
			if (bPaused) {
				_t.setRotationZ(rotationId * DEG_360 / COL_COUNT);
			} else {
				// For the falling figure, the column angle is offset by the gap between the drawn
				// and the target tower angle.
				_t.setRotationZ(rotationId * DEG_360 / COL_COUNT - ((l == _layFallingFigure) ? _iVisualRotAround - _rotAround : 0));
			}
			affineTrans.mul(_t);
			// During an explosion or a bomb flight, _lNextStepTime is pushed forward on every
			// call, so timeInterp stays fixed and the figure hangs in place.
			if (_iExplosureLoopAction != 0 || _iBallMove > BALL_DOWN_POINT) {
				_lNextStepTime = timeInterp + _lGameTime;
			}

			timeInterp = _lNextStepTime - _lGameTime;

			_t.setIdentity();
			_t.m03 = CELL_X_SIZE;
			// Columns are lowered one row height per empty row; height 4 gives -(12 - 4) * 29 =
			// -232. The falling figure sits at its row plus a fraction of a row for the time left.
			// Example: row 5 with 250 of 500 ms left gives 145 + 29 * 250 / 500 = 159.
			_t.m23 = rotationLevel * CELL_Z_SIZE - ((_layFallingFigure.equals(l))
					? -(int) (CELL_Z_SIZE * timeInterp) / (SPEED_LOW - SPEED_INCREMENT * iSkill)
					: (ROW_COUNT - _colHeight[rotationId]) * CELL_Z_SIZE);

			affineTrans.mul(_t);

			_t.setIdentity();
			_t.setRotationZ(-DEG_360 / 4);
			affineTrans.mul(_t);

			_t.setIdentity();
			// x is scaled by 8192 * COL_COUNT / 15, which is 5461 for 10 columns; y and z keep
			// unit scale.
			_t.m00 = 8192 * COL_COUNT / 15;
			_t.m11 = SCALE_ONE;
			_t.m22 = SCALE_ONE;
			affineTrans.mul(_t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}

	/**
	 * Transform for one flying stone in column angleID at row rotationLevel, pushed out to
	 * BoxMoveX and spun about X, Y and Z by 2, -3 and 4 times Ay degrees. From the second flying
	 * stone of a column on, k adds a turn of k columns. Example: Ay 80 gives 160 degrees, which is
	 * 160 * 4096 / 360 = 1820 units.
	 */
	private static final FigureLayout getFlyBoxLayout(int angleID, int rotationLevel, int BoxMoveX, int Ay, int k) {
		try {
			AffineTrans affineTrans = new AffineTrans();
			FigureLayout l = new FigureLayout(affineTrans, 1, 1, SCX, SCY - 10);
			l.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);
			affineTrans.lookAt(vPos, vDir, vUp);
			_t.setIdentity();
			_t.setRotationZ(angleID * DEG_360 / COL_COUNT);
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.m03 = BoxMoveX;
			_t.m23 = rotationLevel * CELL_Z_SIZE;
			if (k > 1) {
				_t.setRotationY(k * DEG_360 / COL_COUNT);
			}
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.setRotationX(Ay * 2 * DEG_360 / 360);
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.setRotationY(-(Ay * 3) * DEG_360 / 360);
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.setRotationZ(Ay * 4 * DEG_360 / 360);
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.m00 = 8192 * COL_COUNT / 15;
			_t.m11 = SCALE_ONE;
			_t.m22 = SCALE_ONE;

			affineTrans.mul(_t);
			return l;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Preview transform for a coming hammer. It uses a fixed camera and screen point, spins 5
	 * degrees per frame and scales three times (12288 / 4096).
	 */
	private static final FigureLayout getHummerNextLayout() {
		try {
			AffineTrans affineTrans = new AffineTrans();
			FigureLayout l = new FigureLayout(affineTrans, 1, 1, NEXT_FIGURE_X, NEXT_HUMMER_Y);
			l.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);
			affineTrans.lookAt(new Vector3D(-318, 232, 69), new Vector3D(318, -232, -69), new Vector3D(0, 0, 1));

			_t.setIdentity();
			_t.setRotationZ(_iMain * NEXT_FIGURE_ROTATION_SPEED * DEG_360 / 360);
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.m00 = 12288;
			_t.m11 = 12288;
			_t.m22 = 12288;

			affineTrans.mul(_t);
			return l;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Transform for a hammer. -1 draws the falling one at _iCurRow with the step interpolation;
	 * any other value draws a landed one at that row. Rows 3 and up move the screen centre 3
	 * pixels up. During the explosion loop the interpolation is dropped, and the scale is four
	 * times (16384 / 4096).
	 */
	private static final FigureLayout getFlyingHummerLayout(int _hummerRot) {
		try {
			AffineTrans affineTrans = new AffineTrans();
			int addHummerY = (_hummerRot < 3) ? 0 : 3;
			FigureLayout l = new FigureLayout(affineTrans, 1, 1, SCX, SCY - addHummerY);
			l.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);
			affineTrans.lookAt(vPos, vDir, vUp);
			_t.setIdentity();
			if (bPaused) {
				_t.setRotationZ(_iCurCol * DEG_360 / COL_COUNT);
			} else {
				_t.setRotationZ(_iCurCol * DEG_360 / COL_COUNT - (_iVisualRotAround - _rotAround));
			}
			affineTrans.mul(_t);
			long alphaTime = timeInterp;
			if (_iExplosureLoopAction != 0) {
				alphaTime = 0L;
			}

			_t.setIdentity();
			_t.m03 = 60;
			_t.m23 = ((_hummerRot == -1) ? _iCurRow : _hummerRot) * CELL_Z_SIZE
					+ (int) (CELL_Z_SIZE * alphaTime) / (SPEED_LOW - SPEED_INCREMENT * iSkill);

			affineTrans.mul(_t);

			_t.setIdentity();
			_t.setRotationZ(DEG_360 / 4);
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.m00 = 16384;
			_t.m11 = 16384;
			_t.m22 = 16384;
			affineTrans.mul(_t);
			return l;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Ground-fire transform with uniform scale mul. It reuses _affFire, so each call replaces the
	 * previous result.
	 */
	private static final FigureLayout getFlameLayout(int mul) {
		try {
			AffineTrans affineTrans = _affFire;

			FigureLayout l = new FigureLayout(affineTrans, 1, 1, SCX, SCY - 6);

			l.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);
			affineTrans.lookAt(vPos, vDir, vUp);
			_t.setIdentity();
			_t.setRotationZ(DEG_360 / 4);

			affineTrans.mul(_t);

			_t.setIdentity();
			_t.m00 = mul;
			_t.m11 = mul;
			_t.m22 = mul;

			affineTrans.mul(_t);
			return l;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Bomb blast transform at row level, turned Rz degrees and scaled by mul.
	 */
	private static final FigureLayout getExpWaveLayout(int mul, int level, int Rz) {
		try {
			AffineTrans affineTrans = new AffineTrans();
			FigureLayout l = new FigureLayout(affineTrans, 1, 1, SCX, SCY - 14);

			l.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);
			affineTrans.lookAt(vPos, vDir, vUp);

			_t.setIdentity();
			_t.m23 = level * CELL_Z_SIZE;
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.setRotationZ(Rz * DEG_360 / 360);
			affineTrans.mul(_t);

			_t.setIdentity();
			_t.m00 = mul;
			_t.m11 = mul;
			_t.m22 = mul;
			affineTrans.mul(_t);
			return l;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Preview transform for a normal figure, spun NEXT_FIGURE_ROTATION_SPEED degrees per frame.
	 * Example: frame 18 gives 90 degrees, which is 1024 units.
	 */
	private static final FigureLayout getNextFigureLayout(int frame) {
		AffineTrans affineTrans = new AffineTrans();
		FigureLayout l = new FigureLayout(affineTrans, 1, 1, NEXT_FIGURE_X, NEXT_FIGURE_Y);

		l.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);
		affineTrans.lookAt(new Vector3D(-52, 59, 66), new Vector3D(52, -59, -66), new Vector3D(0, 0, 1));

		_t.setIdentity();
		_t.setRotationZ(frame * NEXT_FIGURE_ROTATION_SPEED * DEG_360 / 360);
		affineTrans.mul(_t);

		_t.setIdentity();
		_t.m00 = 585;
		_t.m11 = 585;
		_t.m22 = 585;
		affineTrans.mul(_t);

		return l;
	}

	/**
	 * Picks a y in the SKY_WIDTH band that keeps the cloud clear of the other cloud: above it when
	 * there is room, otherwise below it. Example for cloud 0 with heights 20 and 15 and the other
	 * cloud at y 10: 10 is not above 20, so off = 25 and len = 100 - 25 - 20 = 55, giving 25 to
	 * 79.
	 */
	public static final int getCloudY(int cloudNum) {
		int h1 = Dev.images[D.IMAGE_CLOUD_1].getHeight();
		int h2 = Dev.images[D.IMAGE_CLOUD_2].getHeight();
		int off;
		int len;

		if (cloudNum == 0) {
			if (_cloudY1 != -1) {
				len = off = 0;
				if (_cloudY2 > h1) {
					len = _cloudY2 - h1;
				} else {
					len = SKY_WIDTH - (off = _cloudY2 + h2) - h1;
				}

				return random(len) + off;
			} else {
				return random(SKY_WIDTH - h1);
			}
		}
		len = off = 0;
		if (_cloudY1 > h2) {
			len = _cloudY1 - h2;
		} else {
			len = SKY_WIDTH - (off = _cloudY1 + h1) - h2;
		}
		return random(len) + off;
	}

	/**
	 * Draws the sky, two drifting clouds and the panorama tiles. The panorama offset follows the
	 * drawn tower angle. Clouds move by the change in that offset plus a slow drift, and get a new
	 * height when they leave the 240-pixel screen.
	 */
	public static final void renderBkg() {
		int x;
		int tile = x = 0;

		prevCloudX = curCloudX;

		// Example: angle 0 gives x = 1024 * 960 / 4096 = 240 and tile = 0 - 240 = -240, so the
		// tiles start 240 pixels left of the screen.
		x = ((_iVisualRotAround + DEG_360 / 4 + DEG_360) % DEG_360) * (PAN_W) / DEG_360;
		tile = x / TILE_W;

		tile = tile * TILE_W - x;
		curCloudX = tile;
		_iCloudsDifference = 0;

		if (curCloudX != prevCloudX) {
			_iCloudsDifference = curCloudX - prevCloudX;
			// Crossing a tile boundary makes the offset jump by about one tile. Adding or
			// subtracting TILE_W turns the jump back into the small real step.
			if (_iCloudsDifference < -100) {
				_iCloudsDifference += TILE_W;
			}
			if (_iCloudsDifference > 100) {
				_iCloudsDifference -= TILE_W;
			}
		}

		if (!bPaused) {
			// Drift alternates between 1 and 0 pixels, half a pixel per frame on average.
			if (_iMain % 2 == 0) {
				_cloudIncX = CLOUDS_SPEED / 2;
			} else {
				_cloudIncX = CLOUDS_SPEED / 2 - 1;
			}
		} else {
			_cloudIncX = 0;
		}

		_cloudX1 = _cloudX1 + (_iCloudsDifference) + _cloudIncX;
		_cloudX2 = _cloudX2 + (_iCloudsDifference) + _cloudIncX;

		if (_cloudX1 > 240) {
			_cloudX1 = -Dev.images[D.IMAGE_CLOUD_1].getWidth();
			_cloudY1 = getCloudY(0);
		} else if (_cloudX1 + Dev.images[D.IMAGE_CLOUD_1].getWidth() < 0) {
			_cloudX1 = 240;
			_cloudY1 = getCloudY(0);
		}
		if (_cloudX2 > 240) {
			_cloudX2 = -Dev.images[D.IMAGE_CLOUD_2].getWidth();
			_cloudY2 = getCloudY(1);
		} else if (_cloudX2 + Dev.images[D.IMAGE_CLOUD_2].getWidth() < 0) {
			_cloudX2 = 240;
			_cloudY2 = getCloudY(1);
		}

		Dev.setColor(0x7b, 0x64, 0x34);
		Dev.fillRect(0, 0, 240, SKY_WIDTH);
		Dev.drawImage(D.IMAGE_CLOUD_1, _cloudX1, _cloudY1, 0);
		Dev.drawImage(D.IMAGE_CLOUD_2, _cloudX2, _cloudY2, 0);

		while (tile < 240) {
			Dev.drawImage(D.IMAGE_BKG_1, tile, SKY_WIDTH, 0);
			Dev.drawImage(D.IMAGE_BKG_3, tile, SKY_WIDTH + 121, 0);

			// A row of 12 pieces 42 pixels apart, with 9 more shifted 104 pixels on the row above.
			for (int j = 0; j < 12; j++) {
				if (j < 9) {
					Dev.drawImage(D.IMAGE_BKG_2, tile + 104 + j * 42, 160 + 61, 0);
				}
				Dev.drawImage(D.IMAGE_BKG_2, tile + j * 42, 160 + 101, 0);
			}
			tile += TILE_W;
			Dev.setClip(0, 0, 240, 320);
		}

		Dev.setClip(0, 0, 240, 320);
	}

	/**
	 * Fixes the board at 10 by 12, loads the HUD and background images, and derives the screen
	 * layout from the ground bar. Each half of the bar is IMAGE_FLOUR_H high, the menus sit
	 * IMAGE_PAUSE_X from the bottom corners, and the 3D centre sits IMAGE_FLOUR_H + 10 above the
	 * bottom edge.
	 */
	public static final void init() {
		System.gc();
		try {
			COL_COUNT = 10;
			ROW_COUNT = 12;

			Dev.loadImage(D.IMAGE_BKG_1);
			Dev.loadImage(D.IMAGE_BKG_2);
			Dev.loadImage(D.IMAGE_BKG_3);
			Dev.loadImage(D.IMAGE_CUBES);
			Dev.loadImage(D.IMAGE_COLOR_FONT);

			Dev.loadImage(D.IMAGE_GROUND_BAR);
			Dev.loadImage(D.IMAGE_CLOUD_1);
			Dev.loadImage(D.IMAGE_CLOUD_2);
			Dev.loadImage(D.IMAGE_BOMB);
			Dev.loadImage(D.IMAGE_BOMB_SHRIFT);

			Dev.loadImage(D.IMAGE_PAUSE);
			Dev.loadImage(D.IMAGE_DEMO);
			Dev.loadImage(D.IMAGE_PAUSE_ARROWS);

			IMAGE_FLOUR_H = Dev.images[D.IMAGE_GROUND_BAR].getHeight() / 2;

			IMAGE_FLOUR_W = Dev.images[D.IMAGE_GROUND_BAR].getWidth();
			IMAGE_MENU_X = 240 - IMAGE_FLOUR_W;
			IMAGE_PAUSE_MENU_Y = 320 - IMAGE_FLOUR_H - IMAGE_PAUSE_X;
			SET_CENTER_CORRECTION = IMAGE_FLOUR_H + 10;
			SCX = 120;
			// Example: a 40-pixel-high bar gives IMAGE_FLOUR_H 20 and SCY 320 - 30 = 290.
			// updateLook later recomputes SCY from the camera height.
			SCY = 320 - SET_CENTER_CORRECTION;
			_effectNextFig.setLight(backgroundLight);
			_effectNextFig.setShadingType(0);
			_effect.setSemiTransparentEnabled(true);
			_layoutArena.setPerspective(NEAR_CLIP_PLANE, FAR_CLIP_PLANE, PERSPECTIVE);

			_layoutArena.setCenter(SCX, SCY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the arena from /model1. From /model3 it loads, in stream order, the ball, the blast
	 * wave, the ground fire and the hammer. It needs _tripleStone and _texBox from earlier setup.
	 */
	public static final void loadGameRes() {
		if (_bLoadedGameRes) {
			return;
		}
		DataInputStream dis;
		try {
			dis = Dev.getFile("/model1");
			byte[] b = new byte[dis.readInt()];
			dis.readFully(b);
			_figArena = new Figure(b);

			b = new byte[dis.readInt()];
			dis.readFully(b);
			_texArena = new Texture(b, true);
			_figArena.setTexture(_texArena);
			// Sets the camera vectors that loadFlame later copies into _affFire.
			updateLook();
			dis.close();

			dis = Dev.getFile("/model3");
			loadBall(dis);
			loadFlyFigure(dis);
			loadFlame(dis);
			loadHummer(dis);
			_bLoadedGameRes = true;
			dis.close();
			dis = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the whole board, marks included, into the demo snapshot.
	 */
	public static final void updateDemoCells() {
		for (int col = 0; col < COL_COUNT; col++) {
			for (int row = 0; row < ROW_COUNT; row++) {
				_demoCells[col][row] = _cells[col][row];
			}
		}
	}

	/**
	 * Allocates the board and its copy for COL_COUNT by ROW_COUNT and sets the turn step. It reads
	 * /model2: the column model, the three-stone model, then the down and up turn animations.
	 * game_new runs after the falling-figure layout exists, because it ends in updateLook, which
	 * positions that layout.
	 */
	public static final void initSizeDependent() {
		DataInputStream dis;
		try {
			dis = Dev.getFile("/model2");

			_cells = new short[COL_COUNT][ROW_COUNT];
			_colHeight = new byte[COL_COUNT];

			_cells_clone = new short[COL_COUNT][ROW_COUNT];
			_colHeight_clone = new byte[COL_COUNT];

			ROT_INCREMENT = DEG_360 / COL_COUNT;
			// Snaps the angle down to a whole column. Example: 1000 becomes 1000 / 409 * 409 =
			// 818.
			_rotAround = _rotAround / ROT_INCREMENT * ROT_INCREMENT;
			byte[] bs = new byte[dis.readInt()];
			dis.readFully(bs);
			_figAll = new Figure(bs);
			_texCurCells = new Texture[ROW_COUNT];

			for (int i = 0; i < ROW_COUNT; i++) {
				_texCurCells[i] = _texBox[0];
			}

			_figAll.setTexture(_texCurCells);

			// falling three-stone figure
			_tripleStone = new byte[dis.readInt()];
			dis.readFully(_tripleStone);
			_figFallingFigure = new Figure(_tripleStone);

			_affFallingFigure = new AffineTrans();
			_layFallingFigure = new FigureLayout(_affFallingFigure, 1, 1, SCX, SCY);
			_layFallingFigure.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);

			// The falling figure starts with the first three stone textures until
			// updateFallingFigureTextures replaces them.
			System.arraycopy(_texBox, 0, _texFallingFigure, 0, FIG_SIZE);

			_figFallingFigure.setTexture(_texFallingFigure);
			game_new();

			bs = new byte[dis.readInt()];
			dis.readFully(bs);
			_actModelDown = new ActionTable(bs);
			bs = new byte[dis.readInt()];
			dis.readFully(bs);
			_actModelUp = new ActionTable(bs);
			_effectFallingFig.setLight(new Light(new Vector3D(-1368, 500, 2892), 0, 4096));

			_effect.setLight(new Light(new Vector3D(2884, 500, 1385), _lightDir, _lightAmbi));
			dis.close();
			dis = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the board, timers, clouds and demo counters for a new game or demo, then
	 * restoreVariables deals the figures. The first step is due at 1500 ms of game time.
	 */
	public static final void game_new() {
		try {
			System.gc();
			_lGameTime = 0L;
			_iMain = 0;
			_iLevel = 1;
			_iForNextLevelCount = 0;
			_iBoxTypeCount = START_BOX_COUNT;
			_rotAround = 0;
			_iCurCol = 0;
			_iCurRow = ROW_COUNT - FIG_SIZE;
			_lNextStepTime = 1500L;
			for (int col = 0; col < COL_COUNT; col++) {
				for (int i = 0; i < ROW_COUNT; i++) {
					_cells[col][i] = BOXTYPE_EMPTY;
				}
				_colHeight[col] = 0;
			}
			_demoCells = new short[COL_COUNT][ROW_COUNT];
			updateDemoCells();
			_iLevelBanner = 0;

			_iLevelCompleted = 0;
			_iYouWin = 0;
			_iGameOver = 0;
			bPaused = false;

			// The first update sees a negative delta, clamps it to 0, and from then on follows
			// real time.
			_lLastSystemCurrentMillis = System.currentTimeMillis() + _lNextStepTime;
			_iFPS = DEF_FPS;
			_cloudX1 = 0;
			_cloudX2 = 0;

			_cloudY1 = -1;
			_cloudY2 = -1;

			prevCloudX = curCloudX = 0;
			_iCloudsDifference = 0;
			_lFPSTime = System.currentTimeMillis();
			timeInterp = 0L;
			_figureDemoCounter = 0;
			_demoRotationUDCounter = 0;
			_demoRotationLRCounter = 0;
			_iDemoDelay = 0;
			demoBomb = false;

			restoreVariables();

			try {
				updateLook();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets score, bombs, labels, the bomb pose and every per-figure flag, with bombs starting
	 * equal to the level. Outside the demo, two random figures are dealt with special stones kept
	 * out. The demo starts from firstDemo and its script.
	 */
	public static void restoreVariables() {
		_bDemoSNDExplosion = false;
		_bDemoSNDStone = false;
		_iDemoExplosion = 0;
		_iExplosureLoopAction = 0;
		_iBallMove = BALL_DOWN_POINT;
		_t.setIdentity();
		_t.m23 = BALL_UP_POINT;
		if (_affBallFigure != null) {
			_affBallFigure.lookAt(new Vector3D(BALL_X, BALL_Y, BALL_Z), new Vector3D(-BALL_X, -BALL_Y, -BALL_Z), new Vector3D(0, 0, 1));
			_layBallFigure.setCenter(SCX, SCY);

			_affBallFigure.mul(_t);
		}

		_iBonusDec = 0;
		_iBombCount = _iLevel;
		_iExplosionForLevelCount = 0;
		for (int i = 0; i < MAX_BONUS; i++) {
			_drawBonus[i][0] = 0;
			_drawBonus[i][1] = 0;
		}

		_iBonus = 0;
		iScore = 0;
		_iScoreToShow = 0;
		_iSlowScoresRest = 0;
		_rotHeight = ROT_START_HEIGHT;
		_bBoxtypeAny = true;
		_bBoxtypeNone = false;
		_bEndGame = false;
		_bHyperSpeed = false;
		if (_iDemo == 0) {
			_iFirstGenerate = 1;
			_curFigure = generateFigure();
			_nextFigure = generateFigure();
			_iFirstGenerate = 0;
		} else {
			_curFigure = firstDemo;
			_nextFigure = generateDemoFigure();
		}
		updateFallingFigureTextures();

		_lLastRotatedTime = 0L;
		_lLastRotUpDownTime = 0L;
		_iVisualRotAround = _rotAround;
		_bHummerAction = false;
		_iBalLMoveCount = 0;
		_iFrameModel = 0;
		_iBombModel = 0;
		_iLastRotatedAngle = 0;
		_iFastRotate = 0;
		_iMultiplyScores = 0;
		_iRotDirection = ROT_NONE;
		_iForCollision = 0;
		_iFPSCounter = 1;
		_iLoopAnyStone = 0;
		_iWhatActionForBall = 0;
		_iMaxHeight = 0;
		_iWhichRowToExplore = 0;
		_iHummerAction = 0;
		_iFireModel = 0;
		_bCollisionAccount = false;

		_bFirstRot = false;

		_bBallHummerAction = false;

		_iForHummerCount = 0;
		_iLevelCompletedEffect = 0;
		_iMaxCurrentColHeight = 0;
	}

	/**
	 * Copies the game state into the _clone fields. Cells, heights and labels are copied element
	 * by element; the figure arrays and the ball layout are kept by reference.
	 */
	public static final void saveBeforeDemo() {
		try {
			iSkill_clone = iSkill;
			bNextFigure_clone = bNextFigure;
			_lNextStepTime_clone = _lNextStepTime;
			_lGameTime_clone = _lGameTime;
			_lLastSystemCurrentMillis_clone = _lLastSystemCurrentMillis;
			_lLastRotatedTime_clone = _lLastRotatedTime;
			_lLastRotUpDownTime_clone = _lLastRotUpDownTime;

			_iLevel_clone = _iLevel;
			_rotAround_clone = _rotAround;

			_iCurCol_clone = _iCurCol;
			_iCurRow_clone = _iCurRow;

			for (int col = 0; col < COL_COUNT; col++) {
				for (int i = 0; i < ROW_COUNT; i++) {
					_cells_clone[col][i] = _cells[col][i];
				}
				_colHeight_clone[col] = _colHeight[col];
			}
			_iLevelBanner_clone = _iLevelBanner;

			_iLevelCompleted_clone = _iLevelCompleted;
			_iYouWin_clone = _iYouWin;
			_iGameOver_clone = _iGameOver;
			timeInterp_clone = timeInterp;
			_iExplosureLoopAction_clone = _iExplosureLoopAction;
			_iBallMove_clone = _iBallMove;
			_layBallFigure_clone = _layBallFigure;
			_iBonusDec_clone = _iBonusDec;
			_iBombCount_clone = _iBombCount;
			_iExplosionForLevelCount_clone = _iExplosionForLevelCount;
			_iBoxTypeCount_clone = _iBoxTypeCount;

			for (int i = 0; i < MAX_BONUS; i++) {
				_drawBonus_clone[i][0] = _drawBonus[i][0];
				_drawBonus_clone[i][1] = _drawBonus[i][1];
			}

			_iBonus_clone = _iBonus;
			iScore_clone = iScore;
			_iScoreToShow_clone = _iScoreToShow;
			_iSlowScoresRest_clone = _iSlowScoresRest;
			_bBoxtypeAny_clone = _bBoxtypeAny;
			_bBoxtypeNone_clone = _bBoxtypeNone;
			_curFigure_clone = _curFigure;
			_nextFigure_clone = _nextFigure;

			_iVisualRotAround_clone = _iVisualRotAround;
			_bHummerAction_clone = _bHummerAction;
			_iBalLMoveCount_clone = _iBalLMoveCount;
			_iFrameModel_clone = _iFrameModel;
			_iBombModel_clone = _iBombModel;
			_iLastRotatedAngle_clone = _iLastRotatedAngle;
			_iFastRotate_clone = _iFastRotate;
			_iMultiplyScores_clone = _iMultiplyScores;
			_iRotDirection_clone = _iRotDirection;
			_iForCollision_clone = _iForCollision;
			_iWhatActionForBall_clone = _iWhatActionForBall;
			_iMaxHeight_clone = _iMaxHeight;

			_iWhichRowToExplore_clone = _iWhichRowToExplore;
			_iHummerAction_clone = _iHummerAction;
			_iFireModel_clone = _iFireModel;
			_bCollisionAccount_clone = _bCollisionAccount;

			_bFirstRot_clone = _bFirstRot;

			_bBallHummerAction_clone = _bBallHummerAction;

			_bStoneFallSnd_clone = _bStoneFallSnd;

			_iForHummerCount_clone = _iForHummerCount;
			_iForNextLevelCount_clone = _iForNextLevelCount;

			_iLevelCompletedEffect_clone = _iLevelCompletedEffect;
			_iMaxCurrentColHeight_clone = _iMaxCurrentColHeight;
		} catch (Exception e) {
		}
	}

	/**
	 * Restores what saveBeforeDemo stored, then rebuilds the camera and, if a figure is falling,
	 * its textures.
	 */
	public static final void loadAfterDemo() {
		try {
			iSkill = iSkill_clone;
			bNextFigure = bNextFigure_clone;
			_lNextStepTime = _lNextStepTime_clone;
			_lGameTime = _lGameTime_clone;
			_lLastSystemCurrentMillis = _lLastSystemCurrentMillis_clone;
			_lLastRotatedTime = _lLastRotatedTime_clone;
			_lLastRotUpDownTime = _lLastRotUpDownTime_clone;

			_iLevel = _iLevel_clone;

			_rotAround = _rotAround_clone;
			_iCurCol = _iCurCol_clone;
			_iCurRow = _iCurRow_clone;

			for (int col = 0; col < COL_COUNT; col++) {
				for (int i = 0; i < ROW_COUNT; i++) {
					_cells[col][i] = _cells_clone[col][i];
				}
				_colHeight[col] = _colHeight_clone[col];
			}
			_iLevelBanner = _iLevelBanner_clone;
			_iLevelCompleted = _iLevelCompleted_clone;
			_iYouWin = _iYouWin_clone;
			_iGameOver = _iGameOver_clone;
			timeInterp = timeInterp_clone;
			_iExplosureLoopAction = _iExplosureLoopAction_clone;
			_iBallMove = _iBallMove_clone;
			_layBallFigure = _layBallFigure_clone;
			_iBonusDec = _iBonusDec_clone;
			_iBombCount = _iBombCount_clone;
			_iExplosionForLevelCount = _iExplosionForLevelCount_clone;
			_iBoxTypeCount = _iBoxTypeCount_clone;

			for (int i = 0; i < MAX_BONUS; i++) {
				_drawBonus[i][0] = _drawBonus_clone[i][0];
				_drawBonus[i][1] = _drawBonus_clone[i][1];
			}
			_iBonus = _iBonus_clone;

			iScore = iScore_clone;
			_iScoreToShow = _iScoreToShow_clone;
			_iSlowScoresRest = _iSlowScoresRest_clone;

			_bBoxtypeAny = _bBoxtypeAny_clone;
			_bBoxtypeNone = _bBoxtypeNone_clone;

			_curFigure = _curFigure_clone;
			_nextFigure = _nextFigure_clone;

			_iVisualRotAround = _iVisualRotAround_clone;
			_bHummerAction = _bHummerAction_clone;
			_iBalLMoveCount = _iBalLMoveCount_clone;
			_iFrameModel = _iFrameModel_clone;
			_iBombModel = _iBombModel_clone;
			_iLastRotatedAngle = _iLastRotatedAngle_clone;
			_iFastRotate = _iFastRotate_clone;
			_iMultiplyScores = _iMultiplyScores_clone;
			_iRotDirection = _iRotDirection_clone;
			_iForCollision = _iForCollision_clone;
			_iWhatActionForBall = _iWhatActionForBall_clone;
			_iMaxHeight = _iMaxHeight_clone;
			_iWhichRowToExplore = _iWhichRowToExplore_clone;
			_iHummerAction = _iHummerAction_clone;
			_iFireModel = _iFireModel_clone;
			_bCollisionAccount = _bCollisionAccount_clone;

			_bFirstRot = _bFirstRot_clone;
			_bBallHummerAction = _bBallHummerAction_clone;

			_bStoneFallSnd = _bStoneFallSnd_clone;

			_iForHummerCount = _iForHummerCount_clone;
			_iForNextLevelCount = _iForNextLevelCount_clone;

			_iLevelCompletedEffect = _iLevelCompletedEffect_clone;
			_iMaxCurrentColHeight = _iMaxCurrentColHeight_clone;

			updateLook();
			if (_curFigure != null) {
				updateFallingFigureTextures();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Demo figures come from a fixed script instead of the random generator.
	 */
	public static byte[] generateDemoFigure() {
		// A fresh copy, so turning the figure leaves the script unchanged.
		final byte[] figure = new byte[FIG_SIZE];

		for (int i = 0; i < FIG_SIZE; i++) {
			figure[i] = _demoNextFigure[_figureDemoCounter][i];
		}

		return figure;
	}

	/**
	 * Deals a random figure and resets per-figure state: hyper speed, turn posture and pending key
	 * presses. About 1 in 20 figures is a hammer once enough figures have passed since the last
	 * one. Otherwise each stone is a random plain type, except the first stone of the call, which
	 * may become special by the level style. Figures with all three stones equal are rolled again.
	 */
	static public byte[] generateFigure() {
		_bStoneFallSnd = true;
		_bHyperSpeed = false;
		_iFrameModel = 0;
		_bFirstRot = false;

		Man.iPressCommand = 0;
		final byte[] figure = new byte[FIG_SIZE];
		try {
			// only the very first stone generated may become a special one
			int specialTried = 0;
			int LType = _iBoxTypeCount;
			int lSimNum;
			do {
				lSimNum = 0;

				if (random(PROBABILITY_HAMMER) == PROBABILITY_HAMMER - 1 && _iForHummerCount > HAMMER_CORRECTION && _iMain != 0) {
					figure[0] = BOXTYPE_HAMMER_EMPTY;
					figure[1] = BOXTYPE_HAMMER_EMPTY;
					figure[2] = BOXTYPE_ANY;
					_iForHummerCount = -1;
				} else {
					for (int i = 0; i < FIG_SIZE; i++) {
						figure[i] = (byte) random(LType);
						if (specialTried == 0 && _iFirstGenerate == 0) {
							specialTried++;
							if (_bBoxtypeNone) {
								figure[i] = (byte) (random(PROBABILITY_STONE_NONE) == PROBABILITY_STONE_NONE - 1 ? BOXTYPE_NONE : random(LType));
							} else if (_bBoxtypeAny) {
								figure[i] = (byte) (random(PROBABILITY_ANY_STONE) == PROBABILITY_ANY_STONE - 1 ? BOXTYPE_ANY : random(LType));
							}
						}

						// lSimNum counts equal neighbours: {2, 2, 1} gives 1 and is kept, while
						// {2, 2, 2} gives 2 and is rolled again.
						if (i > 0 && (figure[i - 1] == figure[i])) {
							lSimNum++;
						}
					}
				}
			} while (lSimNum > 1);
			// Every dealt figure, hammer or not, counts toward the next hammer.
			_iForHummerCount++;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return figure;
	}

	/**
	 * A hammer figure, with HAMMER_EMPTY in the middle, is reordered to {ANY, HAMMER_EMPTY,
	 * HAMMER_EMPTY} and sets _bHummerAction. Otherwise each falling-figure slot is pointed at its
	 * stone's texture.
	 */
	public static final void updateFallingFigureTextures() {
		try {
			if (_curFigure[1] == BOXTYPE_HAMMER_EMPTY) {
				_curFigure[0] = BOXTYPE_ANY;
				_curFigure[1] = BOXTYPE_HAMMER_EMPTY;
				_curFigure[2] = BOXTYPE_HAMMER_EMPTY;

				_bHummerAction = true;
			} else {
				for (int col = 0; col < FIG_SIZE; col++) {
					// Example: type 3 uses texture 3 >> 1 = 1.
					_texFallingFigure[col] = (_curFigure[col] == BOXTYPE_ANY) ? _texBox[TEX_ANY_STONE] : _texBox[_curFigure[col] >> 1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps value into min to max.
	 */
	public static final int ensureRange(int value, int min, int max) {
		return (value <= min) ? min : (value > max) ? max : value;
	}

	/**
	 * Computes the camera from the drawn tower angle and the height angle, then updates the arena
	 * and falling-figure transforms. After a turn, the drawn angle slides linearly from the old
	 * angle to the new one over TIME_ANIM_ROT ms of game time.
	 */
	public static final void updateLook() {
		try {
			final int dt = ensureRange((int) (_lGameTime - _lLastRotatedTime), 0, TIME_ANIM_ROT);

			final boolean interpolation = dt < TIME_ANIM_ROT;
			int a = _iLastRotatedAngle;
			int b = _rotAround;

			// interpolate across the 0/360 wrap the short way
			if (Math.abs(b - a) > ROT_INCREMENT) {
				if (a < b) {
					b -= DEG_360;
				} else {
					a -= DEG_360;
				}
			}

			int lookAroundAngle;
			if (interpolation) {
				// Example: going from 0 to 3687 makes b -409. At 87 ms this gives (0 * 88 - 409 *
				// 87) / 175 = -203, which wraps to 3893.
				lookAroundAngle = (a * (TIME_ANIM_ROT - dt) + b * dt) / TIME_ANIM_ROT;

				lookAroundAngle = (lookAroundAngle + DEG_360) & (DEG_360 - 1);
			} else {
				lookAroundAngle = _rotAround;
			}

			// The paused view spin is added on top without changing the game angle.
			if (bPaused) {
				lookAroundAngle = ((lookAroundAngle + iPauseRot) & (DEG_360 - 1));
			}
			_iVisualRotAround = lookAroundAngle;

			// camera shakes while the game is ending
			int FDist = _distance + ((_bEndGame && !bPaused) ? random(DIST_EARTSTRIKE) : 0);

			// FDist * sin(height) is the horizontal radius, split by the angle plus a quarter
			// turn, and FDist * cos(height) is the height. Util3D results are scaled by 4096,
			// hence the >> 12.
			final int xy = FDist * Util3D.sin(_rotHeight) >> DEG_360_SHIFT;
			final int x = xy * Util3D.sin((lookAroundAngle + (DEG_360 / 4))) >> DEG_360_SHIFT;
			final int y = xy * Util3D.cos((lookAroundAngle + (DEG_360 / 4))) >> DEG_360_SHIFT;
			final int _z = FDist * Util3D.cos(_rotHeight) >> DEG_360_SHIFT;

			vPos.set(x, y, _z);
			vDir.set(-x, -y, -_z);
			// Looking straight down, a fixed up vector would lie along the view, so up follows the
			// tower angle instead.
			if ((x == 0) && (y == 0)) {
				final int u = FDist * Util3D.sin(_rotAround) >> DEG_360_SHIFT;
				final int uY = FDist * Util3D.cos(_rotAround) >> DEG_360_SHIFT;
				vUp.set(-u, -uY, 0);
			} else {
				vUp.set(0, 0, 1);
			}

			// The screen centre moves from 213 at height 0 to 305 at height 1024. Example: the
			// start height 910 gives (213 * 114 + 305 * 910) / 1024 = 294.
			SCY = (213 * (1024 - _rotHeight) + 305 * _rotHeight) / 1024;
			SCY -= SET_CENTER_CORRECTION;

			updateLookUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the arena transform from the current camera vectors and repositions the falling
	 * figure, which also refreshes timeInterp through getBoxLayout.
	 */
	public static final void updateLookUp() {
		_affArena.lookAt(vPos, vDir, vUp);
		_t.setIdentity();
		_t.m00 = SCALE_ONE;
		_t.m11 = SCALE_ONE;
		_t.m22 = SCALE_ONE;
		_affArena.mul(_t);
		_layoutArena.setAffineTrans(_affArena);
		_layoutArena.setCenter(SCX, SCY);

		getBoxLayout(_layFallingFigure, _affFallingFigure, _iCurCol, _iCurRow);
	}

	/**
	 * Counts rendered frames. Once more than a second has passed, it stores the rate in _iFPS;
	 * example: 31 frames in 1020 ms give 30. A rate of 0 is stored as 1, so the divisions that use
	 * it stay valid.
	 */
	public static final void update_fps() {
		long now = System.currentTimeMillis();
		long dt = now - _lFPSTime;

		if (dt > 1000L) {
			_iFPS = ((int) (_iFPSCounter * 1000L / dt));
			_iFPS = (_iFPS == 0 ? 1 : _iFPS);
			_sFPS = "fps: " + _iFPS;
			_iFPSCounter = 1;
			_lFPSTime = now;
		} else {
			_iFPSCounter++;
		}
	}

	/**
	 * Moves each stone one place up the array and wraps the top one to the bottom, so {a, b, c}
	 * becomes {c, a, b}, then refreshes the textures.
	 */
	public static final void rotateFigureDown() {
		byte last = _curFigure[FIG_SIZE - 1];
		for (int j = FIG_SIZE - 1; j > 0; j--) {
			_curFigure[j] = _curFigure[j - 1];
		}
		_curFigure[0] = last;
		updateFallingFigureTextures();
	}

	/**
	 * Moves each stone one place down and wraps the bottom one to the top, so {a, b, c} becomes
	 * {b, c, a}.
	 */
	public static final void rotateFigureUp() {
		byte last = _curFigure[0];
		for (int j = 0; j < FIG_SIZE - 1; j++) {
			_curFigure[j] = _curFigure[j + 1];
		}
		_curFigure[FIG_SIZE - 1] = last;
		updateFallingFigureTextures();
	}

	/**
	 * Marks every line of at least three matching stones and returns the counts:
	 * [0] is the number of lines, [1 + length - 3] the number of lines of each length.
	 */
	public static int[] analize() {
		// Sized to the longer board side plus one, enough buckets for the longest line any scan
		// can find.
		int[] counter = new int[1 + Math.max(COL_COUNT, ROW_COUNT)];
		counter[0] = 0;

		// clear the explosion marks
		for (int a = 0; a < ROW_COUNT; a++) {
			for (int b = 0; b < COL_COUNT; b++) {
				_cells[b][a] &= 0xff;
			}
		}

		// row scan, wrapping around the tower
		for (int i = 0; i < ROW_COUNT; i++) {
			int j = 0;
			// iterations counts how often j wrapped past the last column. Once canDo is false, the
			// scan stops after the run that wrapped.
			int iterations = 0;
			boolean canDo = true;
			_bCollisionAccount = false;
			_iForCollision = 0;
			while (canDo && j < COL_COUNT) {
				// An any stone at the start of a run takes the type of the next cell, so {ANY, 2,
				// 2} counts as three 2s.
				int to_find = _cells[j][i] & 0xff;
				if (to_find == BOXTYPE_EMPTY) {
					j++;
					continue;
				}
				int accum = 0;
				int nc;
				do {
					accum++;
					j++;
					if (j == COL_COUNT) {
						j = 0;
						iterations++;
						canDo = false;
					}
					nc = _cells[col(j)][i] & 0xff;
					if (to_find == BOXTYPE_ANY) {
						to_find = nc;
					}
				} while (cmp_cells(to_find, nc));

				// Edge case: an any stone in column 9 next to a matching pair in columns 0 and 1
				// is joined to a run across the wrap.
				if (_cells[9][i] == BOXTYPE_ANY && cmp_cells(_cells[0][i], _cells[1][i]) && _cells[8][i] != _cells[0][i]) {
					if (_cells[2][i] == _cells[1][i]) {
						_cells[9][i] |= 0x100;
						accum++;
					} else {
						_cells[9][i] |= 0x100;
						_cells[0][i] |= 0x100;
						_cells[1][i] |= 0x100;
						accum = FIG_SIZE;
					}
				}

				if (accum >= FIG_SIZE) {
					counter[0]++;
					counter[1 + accum - FIG_SIZE]++;

					for (int k = 0; k < accum; k++) {
						_cells[col(j - k - 1)][i] |= 0x100;
					}
					// a line crossing the wrap point must not be counted twice
					if (canDo && (_cells[0][i] & 0xff00) != 0 && !_bCollisionAccount) {
						_bCollisionAccount = true;
						_iForCollision = 1 + accum - FIG_SIZE;
					}
					if ((_cells[col(j - 1)][i] & 0xff) != BOXTYPE_ANY && !canDo && _bCollisionAccount) {
						counter[0]--;
						counter[_iForCollision]--;
					}
					// Trailing any stones are stepped back over so they can also start the next
					// run. For example, 1, 1, ANY, 2, 2 gives two lines of three.
					while ((_cells[col(j - 1)][i] & 0xff) == BOXTYPE_ANY && _cells[col(j)][i] != BOXTYPE_EMPTY && _cells[col(j)][i] != BOXTYPE_NONE) {
						j = col(j - 1);
						canDo = true;
					}
					if (iterations > 1) {
						canDo = false;
					}
					continue;
				}
				if ((_cells[col(j - 1)][i] & 0xff) == BOXTYPE_ANY && _cells[col(j)][i] != BOXTYPE_EMPTY && _cells[col(j)][i] != BOXTYPE_NONE) {
					j = col(j - 1);
				}
			}
		}

		// column scan
		for (int i = 0; i < COL_COUNT; i++) {
			int j = 0;
			// Only the filled rows of the column are scanned.
			int _tr = _colHeight[i];
			while (j < _tr) {
				int to_find = _cells[i][j] & 0xff;
				if (to_find == BOXTYPE_EMPTY) {
					j++;
					continue;
				}
				int accum = 0;
				int nc;
				do {
					accum++;
					if (++j == _tr) {
						break;
					}
					nc = _cells[i][j] & 0xff;
					if (to_find == BOXTYPE_ANY) {
						to_find = nc;
					}
				} while (cmp_cells(to_find, nc) && (accum < _tr));

				if (accum >= FIG_SIZE) {
					counter[0]++;
					counter[1 + accum - FIG_SIZE]++;

					for (int k = 0; k < accum; k++) {
						// Column lines get the 0x200 mark.
						_cells[i][j - k - 1] |= 0x200;
					}
					// As in the row scan, trailing any stones are revisited as the start of the
					// next run.
					for (; (_cells[i][j - 1] & 0xff) == BOXTYPE_ANY && j > 0; j--) {
						try {
							if ((_cells[i][j] & 0xff) == BOXTYPE_NONE) {
								break;
							}
						} catch (Exception e) {
							break;
						}
					}
					continue;
				}
				// j can reach the column height here. Reading past the array ends this column's
				// scan through the catch.
				if ((_cells[i][j - 1] & 0xff) == BOXTYPE_ANY) {
					try {
						if (_cells[col(i)][j] == BOXTYPE_EMPTY || (_cells[col(i)][j] & 0xff) == BOXTYPE_NONE) {
							break;
						}
					} catch (Exception e) {
						break;
					}
					j--;
					if (j + 1 == _tr) {
						break;
					}
				}
			}
		}

		// diagonal scan, column increasing with the row
		for (int y = 0; y < COL_COUNT; y++) {
			// Each diagonal starts at row 0 of column y and climbs one row per column, wrapping
			// from the last column to the first. Empty cells are walked past.
			int i = y;
			int j = 0;

			while (j < ROW_COUNT) {
				int to_find = _cells[i][j] & 0xff;
				if (to_find == BOXTYPE_EMPTY) {
					i++;
					if (i >= COL_COUNT) {
						i = 0;
					}
					j++;
					continue;
				}
				int accum = 0;
				int nc;
				do {
					accum++;
					i++;
					if (i >= COL_COUNT) {
						i = 0;
					}
					j++;
					if (j == ROW_COUNT) {
						break;
					}
					nc = _cells[i][j] & 0xff;
					if (to_find == BOXTYPE_ANY) {
						to_find = nc;
					}
				} while (cmp_cells(to_find, nc) && accum < ROW_COUNT);

				if (accum >= FIG_SIZE) {
					counter[0]++;
					counter[1 + accum - FIG_SIZE]++;

					for (int k = 0; k < accum; k++) {
						int c = col(i - k - 1);
						// row0 keeps the marked row within the column's height.
						_cells[c][row0(c, j - k - 1)] |= 0x400;
					}
					for (; (_cells[col(i - 1)][j - 1] & 0xff) == BOXTYPE_ANY && j > 0 && j < ROW_COUNT
							&& (_cells[col(i)][j] & 0xff) != BOXTYPE_NONE
							&& (_cells[col(i)][j] & 0xff) != BOXTYPE_EMPTY; j--, i = col(i - 1)) {
					}
					continue;
				}
				if ((_cells[col(i - 1)][j - 1] & 0xff) == BOXTYPE_ANY) {
					try {
						if (_cells[col(i)][j] == BOXTYPE_EMPTY || (_cells[col(i)][j] & 0xff) == BOXTYPE_NONE) {
							break;
						}
					} catch (Exception e) {
						break;
					}
					j--;
					i = col(i - 1);
				}
			}
		}

		// diagonal scan, column decreasing with the row
		for (int y = 0; y < COL_COUNT; y++) {
			// Mirror of the previous scan: the column decreases as the row rises, and lines get
			// the 0x800 mark.
			int i = y;
			int j = 0;

			while (j < ROW_COUNT) {
				int to_find = _cells[i][j] & 0xff;
				if (to_find == BOXTYPE_EMPTY) {
					if (--i < 0) {
						i = COL_COUNT - 1;
					}
					j++;
					continue;
				}
				int accum = 0;
				int nc;
				do {
					accum++;
					if (--i < 0) {
						i = COL_COUNT - 1;
					}
					j++;
					if (j == ROW_COUNT) {
						break;
					}
					nc = _cells[i][j] & 0xff;
					if (to_find == BOXTYPE_ANY) {
						to_find = nc;
					}
				} while (cmp_cells(to_find, nc) && accum < ROW_COUNT);

				if (accum >= FIG_SIZE) {
					counter[0]++;
					counter[1 + accum - FIG_SIZE]++;

					for (int k = 0; k < accum; k++) {
						int c = col(i + (k + 1));
						_cells[c][row0(c, j - (k + 1))] |= 0x800;
					}
					for (; (_cells[col(i + 1)][j - 1] & 0xff) == BOXTYPE_ANY && j > 0 && j < ROW_COUNT
							&& (_cells[col(i)][j] & 0xff) != BOXTYPE_NONE
							&& (_cells[col(i)][j] & 0xff) != BOXTYPE_EMPTY; j--, i = col(i + 1)) {
					}
					continue;
				}
				if ((_cells[col(i + 1)][j - 1] & 0xff) == BOXTYPE_ANY) {
					try {
						if (_cells[col(i)][j] == BOXTYPE_EMPTY || (_cells[col(i)][j] & 0xff) == BOXTYPE_NONE) {
							break;
						}
					} catch (Exception e) {
						break;
					}
					j--;
					i = col(i + 1);
				}
			}
		}

		return counter;
	}

	/**
	 * Disposes every texture, figure and animation table and clears the references. The unload
	 * helpers cover the ball, the flying stone, the blast wave, the fire and the hammer.
	 */
	public static void clearResource() {
		try {
			clearTexture(_texBox);
			clearTexture(_texCurCells);
			clearTexture(_texFallingFigure);
			clearTexture(_texNextFigure);

			if (_texArena != null) {
				_texArena.dispose();
				_texArena = null;
			}

			if (_texNoneStone != null) {
				_texNoneStone.dispose();
				_texNoneStone = null;
			}

			if (_figAll != null) {
				_figAll.dispose();
				_figAll = null;
			}

			if (_figBall != null) {
				_figBall.dispose();
				_figBall = null;
			}
			if (_figFallingFigure != null) {
				_figFallingFigure.dispose();
				_figFallingFigure = null;
			}
			if (_figArena != null) {
				_figArena.dispose();
				_figArena = null;
			}
			if (_figFlyFigure != null) {
				_figFlyFigure.dispose();
				_figFlyFigure = null;
			}
			unloadBall();
			unloadFlyFigure();
			unloadFlame();
			unloadHummer();

			if (_actModelDown != null) {
				_actModelDown.dispose();
				_actModelDown = null;
			}
			if (_actModelUp != null) {
				_actModelUp.dispose();
				_actModelUp = null;
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes each non-null entry and nulls every slot, leaving the array itself in place.
	 */
	public static void clearTexture(Texture[] textures) {
		int length = textures.length;
		for (int i = 0; i < length; i++) {
			if (textures[i] != null) {
				textures[i].dispose();
			}
			textures[i] = null;
		}
	}

	/**
	 * Reads the hammer model and then its animation from the stream. The model uses _texArena, so
	 * loadGameRes sets that texture first.
	 */
	public static final void loadHummer(DataInputStream dis) {
		try {
			byte[] b = new byte[dis.readInt()];
			dis.readFully(b);
			_figHummer = new Figure(b);
			_figHummer.setTexture(_texArena);
			b = new byte[dis.readInt()];
			dis.readFully(b);
			_actHummer = new ActionTable(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the hammer model and animation and clears both references.
	 */
	public static final void unloadHummer() {
		if (_figHummer != null) {
			_figHummer.dispose();
			_figHummer = null;
		}
		if (_actHummer != null) {
			_actHummer.dispose();
			_actHummer = null;
		}
	}

	/**
	 * Reads the fire model, its animation and its texture, in that order, and aims _affFire with
	 * the current camera vectors.
	 */
	public static final void loadFlame(DataInputStream dis) {
		try {
			byte[] b = new byte[dis.readInt()];
			dis.readFully(b);
			_figFire = new Figure(b);
			b = new byte[dis.readInt()];
			dis.readFully(b);
			_actGroundFire = new ActionTable(b);
			b = new byte[dis.readInt()];
			dis.readFully(b);
			_texFire = new Texture(b, true);

			_affFire.lookAt(vPos, vDir, vUp);
			_figFire.setTexture(_texFire);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the fire model, animation and texture and clears the references.
	 */
	public static final void unloadFlame() {
		if (_figFire != null) {
			_figFire.dispose();
			_figFire = null;
		}
		if (_actGroundFire != null) {
			_actGroundFire.dispose();
			_actGroundFire = null;
		}
		if (_texFire != null) {
			_texFire.dispose();
			_texFire = null;
		}
		System.gc();
	}

	/**
	 * Reads the bomb model and then its animation. It places the bomb BALL_UP_POINT above its
	 * start pose, with its own layout centred on the scene.
	 */
	public static final void loadBall(DataInputStream dis) {
		try {
			System.gc();

			byte[] b = new byte[dis.readInt()];
			dis.readFully(b);
			_figBall = new Figure(b);

			_affBallFigure = new AffineTrans();
			_affBallFigure.lookAt(new Vector3D(BALL_X, BALL_Y, BALL_Z), new Vector3D(-BALL_X, -BALL_Y, -BALL_Z), new Vector3D(0, 0, 1));

			_t.setIdentity();
			_t.m23 = BALL_UP_POINT;
			_affBallFigure.mul(_t);

			_layBallFigure = new FigureLayout(_affBallFigure, 1, 1, SCX, SCY);
			_layBallFigure.setPerspective(NEAR_CLIP_PLANE_FLY_STONE, FAR_CLIP_PLANE, PERSPECTIVE);

			b = new byte[dis.readInt()];
			dis.readFully(b);
			_actFire = new ActionTable(b);

			_figBall.setTexture(_texArena);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disposes the bomb model and its animation and clears both references.
	 */
	public static final void unloadBall() {
		try {
			if (_figBall != null) {
				_figBall.dispose();
				_figBall = null;
			}
			if (_actFire != null) {
				_actFire.dispose();
				_actFire = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}
}
