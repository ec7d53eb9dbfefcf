/*
 * Holds the game's shared state in static fields and runs the canvas that drives it. The
 * constructor registers the single instance, starts paused and launches a thread. That thread's
 * run loop turns wall-clock time into ticks, sends event code 0 to StateHandler for the current
 * screen on each tick, then repaints and waits for the paint, and paint forwards code 1.
 * Visibility callbacks switch between pause and resume: hideNotify sends code 4 through pauseGame
 * and stops sound, while onShow clears paused, sends code 5 and may restart a remembered sound.
 * Key callbacks only update bit masks for the tick code to read, and the loop ends once
 * currentScreen becomes 12.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameState — singleton Canvas+Runnable that drives the game loop
 * and forwards update, paint, pause and resume to the state handler.
 */
final class GameState extends Canvas implements Runnable {
    /**
     * Must be assigned before the canvas is first shown, because onShow passes it to
     * Display.getDisplay and run calls destroyApp on it when the loop ends.
     */
    static GloftSTTH midlet;
    /**
     * Set by the constructor before the game thread starts; hideNotify checks it for null before
     * calling pauseGame through it.
     */
    static GameState instance;
    public static Renderer[] renderers;
    static Actor mainActor = new Actor();
    static Renderer[] rendererPool = new Renderer[3];
    /**
     * Its length of 56 matches spriteDone, defaultPersistent, resourceUsed and resourceFlags, so
     * an index valid in one of these arrays is valid in all of them.
     */
    public static Renderer[] resources = new Renderer[56];
    static Renderer altRenderer;
    static Renderer hudRenderer;
    static Renderer overlayRenderer;
    static Renderer activeRenderer;
    static int stageLevel;
    public static Actor heroActor;
    public static Actor secondaryActor;
    public static Actor[] actorList;
    public static int actorCount;
    public static byte[] levelScript;
    public static byte[] cellFlags = new byte[64];
    public static int[] slotValues = new int[8];
    public static int[] statValues = new int[12];
    static int[] inputBuffer = new int[8];
    /**
     * Reset to -1 by onShow each time the canvas goes from paused to running.
     */
    public static int selectedIndex;
    public static int frameIndex = 0;
    static byte[][][] tileMap;
    static byte[] tileAttr = new byte[64];
    static int[] tileOffsets = new int[64];
    static byte tileBaseA;
    static byte tileBaseB;
    static int mapWidth;
    static int mapRows;
    static int lastRow = -1;
    static byte[] tileBytes;
    static short[][] shapeTable;
    static short[][] segmentTable;
    static short[][] quadTable;
    static int[] dirtyRows = new int[32];
    static int lastTileIndex = -1;
    static int scrollX;
    static int scrollY;
    static int cameraX;
    static int cameraY;
    static int[] pathData;
    static Actor[] hudActors = new Actor[4];
    static int pendingCount;
    static boolean levelLoaded;
    static int animTick;
    static int animSpeed;
    static int hitTimer;
    static int hitCount;
    static int[] hudValues = new int[12];
    static int menuIndex;
    static int menuCount;
    static int selectedSlot = 0;
    static int focusIndex = 0;
    static int optionIndex = 0;
    static boolean settingsDirty = false;
    /**
     * Written by the display callbacks (hideNotify, pauseGame, onShow) and read by the game thread
     * in run; volatile lets the loop see a change made on the other thread. While it is true, run
     * only yields and dispatches nothing.
     */
    public static volatile boolean paused;
    /**
     * Set together with pendingSoundId by hideNotify and consumed by onShow.
     */
    public static boolean resumePending = false;
    public static int pendingSoundId = -1;
    /**
     * Shared by run and onShow. The loop leaves it untouched while paused, so onShow stamps the
     * current time on resume; without that, the first slot difference after a long pause would be
     * large, although run still caps it at one tick.
     */
    static long lastFrameTime = 0L;
    /**
     * Sum of the 83 ms slots of the ticks that ran; one tick adds 83.
     */
    static long elapsed;
    static int timerA;
    static int timerB;
    static int timerC;
    static int lastMenuKey = -1;
    static boolean soundOn;
    static boolean musicOn;
    static boolean[] visibleFlags = null;
    static byte[] saveBytes;
    static short[] visibleRect = new short[4];
    static int[] stageCounters = new int[8];
    static int[] actorCounters = new int[8];
    static int[] effectCounters = new int[8];
    static int cursorRow = -1;
    /**
     * Selects the handler that StateHandler.dispatch runs. Starts at -1; run leaves its loop once
     * it reads 12, and hideNotify remembers the sound whenever it is 3.
     */
    static int currentScreen = -1;
    /**
     * Incremented once for each tick dispatched by run, after that tick's handler returns; nothing
     * in this class resets it.
     */
    static int screenTime;
    /**
     * Non-null only while paint is dispatching; paint clears it afterwards, so code running
     * outside a paint dispatch sees null.
     */
    static Graphics screen;
    public static Renderer menuRenderer;
    public static Renderer cursorRenderer;
    public static Actor menuActor;
    public static Actor cursor;
    public static int offsetX;
    public static int offsetY;
    static int fadeSteps = 0;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int cursorX;
    public static int progress;
    public static int lastProgress = -1;
    public static int scoreA;
    public static int scoreB;
    public static int[] resultImagePos = {88, 94, 88, 94};
    public static int livesLeft;
    public static int timeLeft;
    public static Actor cursorSprite;
    public static boolean trackPlaying;
    public static int maxLevel = 9;
    public static int currentLevel = 0;
    /**
     * bestTime, lastTime, moveInputX and moveInputY all start at the same value, 60001.
     */
    public static int bestTime = 60001;
    public static int lastTime = 60001;
    public static int maxCount = 99;
    static int[] cameraBounds = new int[4];
    static int cameraCenterX;
    static int prevPlayerX;
    static int cursorY;
    static long startTime;
    static int gravityVelocity;
    static int jumpAccumulator;
    static int pauseCount;
    static int resumeCount;
    static int comboCount;
    static int streakCount;
    static int checksum;
    static int retries;
    static int errorCode;
    static int sequence;
    static int lastSequence;
    static int readPos;
    static boolean needsRedraw;
    static boolean pendingSave;
    static boolean menuVisible;
    static boolean menuClosing;
    static int stageTimer;
    static int chargeCount;
    static int cursorSlot;
    static int pendingSlot;
    static int queueSize;
    static int queueMax;
    static int[] heroBounds;
    public static int bonusCount;
    static int bossCount;
    static int spawnCount;
    static int spawnTimer;
    static int waveIndex;
    static int waveTimer;
    static int enemyCount;
    static int killCount;
    static int bossHealth;
    /**
     * effectTypes, effectRenderers and effectTimers each have 15 entries.
     */
    static int[] effectTypes = new int[15];
    static Renderer[] effectRenderers = new Renderer[15];
    static int[] effectTimers = new int[15];
    static boolean queueFull;
    /**
     * onShow sets it to true on every resume; nothing in this class clears it.
     */
    static boolean resumed;
    static boolean inputPressed;
    static boolean exitRequested;
    static boolean debugMode;
    static Actor bossRef;
    static int bossX;
    static int bossY;
    static Actor hudActor;
    static int hudActorX;
    static int hudActorY;
    static Actor effectActor;
    static Actor shadowActor;
    /**
     * onShow sets it to 3 on every resume.
     */
    static int redrawFrames;
    static Actor bonusActor;
    static boolean cameraLocked;
    static boolean scrollLocked;
    static int scrollSpeed;
    public static int bonusTimer;
    static int comboTimer;
    public static int stageScore;
    static Actor[] actorPool;
    static int activeActorCount;
    public static boolean allowInput;
    static byte[] stageFlags;
    static int dialogIndex;
    static int dialogLine;
    static int dialogTimer;
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static int dialogHeight;
    static int dialogSpeaker;
    static boolean dialogActive;
    static int[][] textStyles = {{0, 0, 88, 203, 156, 31, 2, 16777219}, {0, 0, 88, 17, 156, 31, 3, 16777219},
            {0, 8, 108, 26, 128, 38, 3, 16777219}, {0, 8, 88, 185, 156, 31, 1, 16777233}};
    static int currentBox = -1;
    static int boxX;
    static int boxY;
    static int boxFrame = 0;
    static int boxWidth;
    static int boxHeight;
    static boolean boxVisible;
    static int boxTimer;
    /**
     * Rows hold either four or eight ints; each four-int row ends in three -1 entries, and rows 2
     * and 3 hold two groups of four.
     */
    static final int[][] pageLayouts = {{65604, -1, -1, -1}, {65605, -1, -1, -1}, {65606, 2, 2, 0, 65607, 1, 2, 22},
            {65608, 11, 2, 0, 65609, 12, 2, 1}, {65610, -1, -1, -1}};
    static boolean menuDirty;
    static int menuX;
    static int menuY;
    static int menuScroll;
    static int menuCursor;
    static int menuTimer;
    static int lastMenuItem = -1;
    static int lastMenuPage = -1;
    static boolean bufferReady = false;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    static boolean bufferDirty;
    static int bufferX;
    static int bufferY;
    static int bufferWidth;
    static int bufferHeight;
    static final int[] mapLayers = {0, 1};
    static short[][] routeData;
    static short[][] routeTimes;
    static boolean routeLoaded = false;
    static short[] soundIds;
    static short[] effectIds;
    static byte[] menuBytes;
    static short[] hitTable;
    static long[] timestamps;
    static Actor[] actorCache;
    static short[][] keyTable;
    static short[] posBuffer = new short[24];
    static byte[] iconBytes;
    static byte[] sceneBytes;
    static boolean[] spriteDone = new boolean[56];
    static short[] zeroBuffer = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] tileSheetData;
    public static short[][] levelTiles;
    public static short[] speedTable;
    public static short[] alignTable;
    public static int[][] rectTable;
    public static boolean tutorialActive;
    public static boolean bossActive;
    public static boolean menuOpen;
    public static boolean cameraMoving;
    public static int startLives = 5;
    public static int[][] layout;
    public static int lastSound = -1;
    public static int soundCount;
    public static boolean touchEnabled;
    static int tickCount;
    /**
     * Nineteen entries, each even and between 0 and 6.
     */
    static int[] opcodeArgs = {4, 4, 4, 4, 4, 2, 2, 2, 2, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2};
    static String resourcePath;
    static InputStream resourceStream;
    static int streamPos;
    static short totalSize;
    static int[] chunkOffsets = new int[64];
    static short chunkCount;
    static short[] chunkStarts = new short[16];
    static int chunkIndex;
    static byte[] skipBuffer = new byte[256];
    static byte[][] layerData = new byte[3][];
    static byte[] compressedData;
    static short[][] tileData = new short[3][];
    static short[][] spriteInfo = new short[3][6];
    static int tileRow;
    static int tileCol;
    static int tileWidth;
    static int tileHeight;
    static boolean repaintPending;
    static short[] slotTable = new short[128];
    static byte[] keyStates;
    static int tapCount;
    /**
     * pressedKeys, keyState and keyMask are filled by keyPressed and stripped by keyReleased.
     */
    static int pressedKeys;
    static int keyState;
    static int keyMask;
    static int heldKeys;
    static int releasedKeys;
    static int keyRepeatCount;
    static int[][] blockSizes;
    static int boostLevel;
    static int queueTail;
    static int activeSlot;
    static boolean audioEnabled;
    static int queueHead;
    static int[] soundTable;
    static int currentClip;
    static AudioClip[] audioClips;
    static int audioCount;
    static int currentSound;
    static int[] audioInfo;
    public static final int[] portraitTable;
    /**
     * Every row has an even length and ends with the pair -1, -1; rows made only of -1 appear
     * among the others.
     */
    public static final int[][] textSequences;
    /**
     * Fifteen strictly increasing values mirrored around the 0 at index 7, so entry 7 + k is the
     * negation of entry 7 - k; for example, index 9 is 768 and index 5 is -768.
     */
    static final int[] deltaTable;
    /**
     * Seven entries that alternate in sign, never grow in size and end at 0.
     */
    static final int[] shakeTable;
    /**
     * Sixteen entries; in each pair that starts at an even index, the first value is not above the
     * second, for example (-10000, 10000) at index 4.
     */
    static final int[] statLimits;
    /**
     * In both paletteIndexA and paletteIndexB, rows 0 and 1 are identical and only row 2 differs.
     */
    static byte[][] paletteIndexA;
    static byte[][] paletteIndexB;
    /**
     * routeTableA and routeTableB each have ten rows, and every row in both ends with a -1 entry.
     */
    static short[][] routeTableA;
    static short[][] routeTableB;
    /**
     * offsetTableX and offsetTableY have twelve entries each, and entries 0, 1 and 10 are zero in
     * both.
     */
    static short[] offsetTableX;
    static short[] offsetTableY;
    static final int[] bonusScale;
    static final int[] baseScale;
    static final int[] stageSprites1;
    static final int[] stageSprites2;
    static final int[] stageSprites3;
    static final short[] languageFiles;
    static final int[] fallbackIds;
    static final int[] resultOverlayPos;
    /**
     * Strictly rising values, all below the 56 slots of resources; the differences between
     * neighbours are 15, 1, 30 and 6.
     */
    static final int[] resourceGroupStarts;
    /**
     * Thirty-two entries, and every odd index holds 0.
     */
    static final int[] levelSpriteTable;
    static final int[] levelLayers;
    static final int[] levelFlags;
    static int[] mainMenuItems;
    static int[] pauseMenuItems;
    static int[] levelMenuItems;
    static int[] levelMenuItemsAlt;
    static int[] helpMenuItems;
    static int[] optionsItems;
    static int[] confirmItems;
    static int[] slotMenuItems;
    /**
     * introEntities and introTexts both have eight rows; each introEntities row has a length that
     * is a multiple of five, and each introTexts row a length that is a multiple of three.
     */
    static final int[][] introEntities;
    static final int[][] introTexts;
    /**
     * Holds each of 0 to 7 exactly once, the same range as the row indices of introEntities and
     * introTexts.
     */
    static final int[] introPool;
    /**
     * Eleven entries; only index 10 is not -1.
     */
    static final int[] levelIntroIds;

    // Fields the other classes share through GameState.
    static Actor arrowDown;
    static Actor arrowUp;
    static Actor boss;
    static Actor followTarget;
    static Actor leftArrowActor;
    static Actor leftSprite;
    static Actor menuShadowActor;
    static Actor player;
    static Actor rightArrowActor;
    static Actor rightSprite;
    static Actor transitionActor;
    static Actor[] spawnActors;
    static Actor[] visibleActors;
    static Renderer effectSprite;
    static Renderer fgSprite;
    static Renderer hudSprite;
    static Renderer itemSprite;
    static Renderer mainSprite;
    static Renderer narratorArrow;
    static Renderer narratorImage;
    static Renderer overlaySprite;
    static Renderer[] itemIcons = new Renderer[8];
    static Renderer[] loadedSprites = new Renderer[3];
    static Renderer[] sprites;
    static Image screenBuffer;
    static Image mapBuffer;
    static Graphics mapGraphics;
    static boolean createPlayer;
    static boolean cursorBusy;
    static boolean cursorMoved;
    static boolean fixedArrows;
    static boolean frameDirty;
    static boolean hasArrows;
    static boolean hasCursor;
    static boolean hasFrame;
    static boolean hasPanel;
    static boolean hasScroll;
    static boolean hasTitleBar;
    static boolean holdFlag;
    static boolean loadPending;
    static boolean menuHidden;
    static boolean mirrored;
    static boolean ownsPlayer;
    static boolean pendingRedraw;
    static boolean redrawing;
    static boolean running;
    static boolean showingMessage;
    static boolean skipLocked;
    static boolean skipRequested;
    static boolean skippable;
    static boolean skipping;
    static boolean slopeFlag;
    static boolean slotChanged;
    static boolean soundMuted;
    static boolean statusIcon;
    static boolean textDirty;
    static boolean trackStarted;
    static boolean transitionActive;
    static boolean transitionsEnabled;
    static boolean vibrateOn;
    static boolean fullRedraw;
    // ScriptEngine's pause (the canvas has its own paused)
    static boolean scriptPaused;
    static boolean[] defaultPersistent = new boolean[56];
    static boolean[] resourceUsed = new boolean[56];
    static int activeFrames;
    static int activeItem = -1;
    static int arrowAX;
    static int arrowAY;
    static int arrowBX;
    static int arrowBY;
    static int arrowBgColor;
    static int bannerTimer;
    static int barColorBottom;
    static int barColorTop;
    static int bonusState;
    static int cameraMode = 99;
    static int commandCount;
    static int commandIndex;
    static int controlFlags;
    static int counter;
    static int currentSoundSlot = -1;
    static int currentTextId = -1;
    static int difficulty;
    static int dirtyStats;
    static int drainDelay;
    static int drainIndex;
    static int effectTimer;
    static int effectType;
    static int flags;
    static int frameColumns;
    static int frameRows;
    static int gaugeDelta;
    static int gaugeValue;
    static int holdTicks;
    static int hudEvents;
    static int idleTicks;
    static int inputFlags;
    static int introIndex;
    static int introStage;
    static int introTicks;
    static int invincibleTimer;
    static int itemAnchor;
    static int itemColor;
    static int itemFont;
    static int itemsY;
    static int jumpCount;
    static int language;
    static int largeItemTotal;
    static int lastDx;
    static int lastDy;
    static int levelStart;
    static int levelTicks;
    static int loadStart;
    static int lookScale;
    static int mapHeight;
    // map size in pixels (mapWidth/mapHeight count collision cells)
    static int maxScrollX;
    static int maxScrollY;
    static int mediumItemTotal;
    static int menuDepth;
    static int menuLayout;
    static int menuPalette;
    static int menuTextStyle;
    static int menuTextWidth;
    static int menuType = -1;
    static int messageHeight;
    static int messageTextId;
    // GameController results repaint flag, and ScriptEngine wait mode (5 = idle)
    static int mode = 5;
    static int moveInputX = 60001;
    static int moveInputY = 60001;
    static int nextAction;
    static int nextLevel;
    static int overlayX;
    static int overlayY;
    static int pageColor;
    // GameLogic drawer height, eased toward panelTarget (the menu panel is windowHeight)
    static int panelHeight;
    static int panelTarget;
    static int panelWidth;
    static int panelX;
    static int panelY;
    static int pendingAnim = -1;
    static int pendingCommand;
    static int pendingEvents;
    static int pendingHalf;
    static int pendingIndex = -1;
    static int pendingKey;
    static int pendingSelect;
    static int pendingSound = -1;
    static int pendingX;
    static int pendingY;
    static int phase;
    static int pickupCount;
    static int playingId = -1;
    static int randomSeed;
    static int redrawFlags;
    static int savedTextStyle;
    static int savedX;
    static int savedY;
    static int sceneSlot;
    static int screenHeight = 220;
    static int screenWidth = 176;
    static int scriptCursor;
    static int scriptEvent = -1;
    static int scrollOffset;
    static int scrollPos;
    static int scrollStep;
    static int secretCount;
    static int secretFlags;
    static int selectedColor;
    static int selectedOption;
    static int seqPos;
    static int seqRow = -1;
    static int sequenceIndex;
    static int sequencePos;
    static int shakeOffset;
    static int shakeTimer;
    static int shiftX;
    static int shiftY;
    static int smallItemTotal;
    static int softkeyDirty;
    static int soundCue;
    // results screen: the row being counted (the screen id is currentScreen)
    static int stage = -1;
    static int stageIndex;
    static int stageTarget;
    static int stateMask;
    static int textCenterX;
    static int textDelay;
    static int textDelayReset;
    static int textId;
    static int textLineOffset;
    static int textLines;
    static int textLinesShown;
    static int textMode = -1;
    static int timerValue;
    static int titleBarHeight;
    static int titleBarWidth;
    static int titleBarX;
    static int titleBarY;
    static int titleColor;
    static int titleFont;
    static int titleY;
    static int totalScore;
    static int visibleCount;
    static int visibleItems;
    static int windowHeight;
    static int zeroCount;
    static int bufferLeft;
    static int bufferTop;
    static int bufferRight;
    static int bufferBottom;
    static long timerStart;
    static int[] commandArgs = new int[32];
    static int[] cursorStack = new int[8];
    static int[] digitBuffer;
    static int[] digitSource = {};
    static int[] itemIconFrames = new int[8];
    static int[] itemStates = new int[8];
    static int[] lights = new int[8];
    static int[] menuItems;
    static int[] menuTypeStack = new int[8];
    /**
     * Holds the same three values the static block puts into slotMenuItems, but as a separate
     * array, so writing one leaves the other unchanged.
     */
    static int[] newSlotMenuItems = {65551, 65552, 65553};
    static int[] resourceFlags = new int[56];
    static int[] savedCameraBounds = new int[4];
    static int[] savedStatValues = new int[8];
    static int[] savedStats = new int[12];
    static int[] scoreBox = new int[4];
    static int[] scores = new int[12];
    static int[] screenStack = new int[8];
    static int[] softkeyLabels = new int[2];
    static int[] stats = new int[8];
    static int[][] frameActors;
    static int[][] frameOffsets;
    // Cheat key sequences (key masks) of ScriptEngine.checkCombo, row r sets secretFlags bit r:
    // *,*,# / #,#,* / 0,0,3 / 1,3,0 / 3,1,0; keys the menus do not use
    static int[][] sequences = {{0x800, 0x800, 0x400}, {0x400, 0x400, 0x800}, {0x1, 0x1, 0x8},
            {0x2, 0x8, 0x1}, {0x8, 0x2, 0x1}};
    static long[] sectorMasks;
    static short[] actorIds;
    static short[] frameIds;
    static short[] frameTimers;
    static short[] scriptArgs = new short[8];
    static short[] sectorFlags;
    static short[] sectorOffsets;
    static short[][] blockClosedTiles;
    static short[][] blockOpenTiles;
    static short[][] blockRects;
    static short[][] levelSizes;
    static short[][] sectorBoxes;
    static byte[] blockStates;
    static byte[] charMap;
    static byte[] charMapCopy;
    static byte[] collisionMap;
    static byte[] commandTypes = new byte[32];
    static byte[] currentText;
    static byte[] globalStates = new byte[64];
    static byte[] levelStates;
    static byte[] saveData;
    static byte[] sectorCounts;
    static byte[][][] frameData;
    static byte[][][] textBanks;

    static {
        // Five rows of four ints each.
        blockSizes = new int[][]{{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
        queueTail = 0;
        activeSlot = -1;
        // Twenty-four entries, of which only index 4 is -1.
        soundTable = new int[]{553648384, 268435713, 268435714, 268435715, -1, 268435717, 268435719, 268435720,
                268435721, 268435722, 268435723, 268435724, 268435725, 268435726, 268435727, 131583, 17305616,
                12583185, 393490, 4351, 3146004, 524565, 268435734, 268435735};
        currentClip = -1;
        audioInfo = new int[4];
        portraitTable = new int[]{2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 11, 4, 13, 12, 4, -1, 13, 2, 1, 10, 2, 1, 9, 2, 1, 1};
        textSequences = new int[][]{{131072, 1, -1, -1}, {131073, 1, -1, -1}, {131075, 1, -1, -1}, {131076, 1, -1, -1},
                {131077, 1, -1, -1}, {196608, 1, -1, -1}, {131078, 1, -1, -1}, {131078, 0, -1, -1}, {458753, 0, -1, -1},
                {131079, 1, 131080, 0, 131081, 1, 131082, 0, -1, -1}, {196609, 1, -1, -1}, {196610, 1, -1, -1},
                {131083, 2, 131084, 0, -1, -1}, {393216, 1, -1, -1}, {393217, 2, -1, -1},
                {262144, 4, 262145, 0, 262146, 1, -1, -1}, {262147, 1, -1, -1}, {262148, 2, -1, -1},
                {262149, 4, -1, -1}, {262150, 1, -1, -1}, {262151, 0, 262152, 2, -1, -1},
                {262153, 4, 262154, 1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1},
                {786432, 3, 786433, 0, 786434, 3, -1, -1}, {786435, 0, 786436, 3, 786437, 0, 786438, 3, -1, -1},
                {655362, 1, -1, -1}, {131074, 1, -1, -1}, {-1, -1, -1, -1, -1, -1}, {393221, 1, 393222, 0, -1, -1},
                {393218, 2, -1, -1}, {393219, 2, -1, -1}, {393220, 2, -1, -1}, {131085, 8, -1, -1}, {131086, 1, -1, -1},
                {131087, 8, -1, -1}, {196611, 1, 196612, 0, -1, -1}, {262155, 8, -1, -1},
                {262155, 0, 262156, 1, 262157, 0, 262158, 2, -1, -1}, {393223, 8, -1, -1},
                {393224, 7, 393225, 0, -1, -1}, {655363, 1, 655364, 0, -1, -1}, {655365, 0, 655366, 1, -1, -1},
                {720896, 6, 720897, 0, 720898, 6, 720899, 0, -1, -1}, {786439, 1, 786440, 7, -1, -1},
                {131088, 6, -1, -1}, {262159, 6, 262160, 0, -1, -1}, {262161, 8, -1, -1}, {-1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
                {786441, 1, 786442, 0, -1, -1}, {786443, 7, -1, -1}, {786444, 2, -1, -1}, {786445, 8, -1, -1},
                {458754, 1, 458755, 7, 458756, 0, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1},
                {720900, 0, 720901, 2, -1, -1}, {-1, -1, -1, -1, -1, -1}, {458752, 1, -1, -1},
                {655360, 1, 655361, 2, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1}};
        deltaTable = new int[]{-6912, -4608, -3072, -2048, -1280, -768, -256, 0, 256, 768, 1280, 2048, 3072, 4608, 6912};
        shakeTable = new int[]{-3, 3, -3, 3, -2, 2, 0};
        statLimits = new int[]{0, 99, 0, 7, -10000, 10000, 0, 6, 0, 0, 0, 99, -10000, 10000, 0, 18};
        paletteIndexA = new byte[][]{{1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 6, 7, 8, 9}};
        paletteIndexB = new byte[][]{{3, 0, 1, 2, 3, 4}, {3, 0, 1, 2, 3, 4}, {3, 5, 6, 7, 8, 9}};
        routeTableA = new short[][]{{12, 132, 18, 154, 24, 44, 6, 88, 36, 176, 6, 154, 30, 44, 4, 88, 36, 154, 4, 132, -1},
                {12, 88, 1, 132, 24, 154, 1, 132, 24, 44, 1, 66, 1, 88, 18, 88, 1, 132, 1, 110, 24, 176, 1, 154, 1, 132,
                        18, 44, 1, 66, 1, 88, 1, 110, 12, 88, 0, 110, 0, 132, -1},
                {1, 132, 6, 88, 0, 44, 24, 154, 6, 88, 6, 22, -1}, {12, 154, 6, 110, 0, 88, 36, 22, 6, 88, 6, 110, -1},
                {12, 154, 10, 132, 6, 88, 24, 22, 12, 66, 6, 110, -1},
                {10, 132, 1, 44, 4, 66, 24, 154, 6, 132, 4, 88, -1},
                {1, 154, 10, 132, 6, 88, 6, 44, 24, 22, 12, 66, 6, 110, 4, 132, -1},
                {10, 176, 1, 22, 6, 132, 1, 0, 12, 44, 6, 88, 4, 154, 4, 110, -1},
                {10, 176, 10, 132, 6, 110, 6, 88, 24, 22, 6, 44, 6, 66, 4, 110, -1},
                {10, 132, 1, 22, 6, 88, 1, 176, 12, 176, 1, 110, 4, 44, 1, 154, -1}};
        routeTableB = new short[][]{{12, 0, 1280, 36, 2, 1536, 60, 0, 1792, -1},
                {12, 2, 1280, 36, 1, 1280, 2304, 72, 0, 1536, 96, 3, 1024, 2048, -1},
                {12, 2, 1536, 36, 1, 1280, 2048, 72, 0, 1792, 96, 1, 1280, 2560, 132, 2, 1792, 156, 3, 1280, 2048, -1},
                {12, 0, 1536, 36, 3, 1280, 2560, 60, 0, 1792, 84, 3, 1280, 2048, -1},
                {12, 0, 1536, 34, 3, 1024, 1792, 70, 2, 1536, 91, 3, 1280, 2048, 120, 0, 1792, 144, 3, 1280, 2560, -1},
                {12, 0, 1536, 30, 2, 1792, 48, 0, 2048, -1},
                {12, 0, 1536, 30, 1, 1280, 2048, 48, 0, 1792, 66, 3, 1536, 1792, -1},
                {12, 0, 1792, 24, 1, 1536, 2048, 48, 0, 2048, 66, 3, 1536, 2304, 90, 0, 2048, 114, 3, 1792, 1792, -1},
                {12, 0, 1792, 24, 1, 1536, 2304, 54, 0, 2048, 72, 3, 1536, 2048, -1},
                {12, 0, 1792, 24, 1, 1280, 2304, 48, 2, 1792, 66, 1, 1536, 2048, 84, 0, 1792, 108, 3, 1536, 2560, -1}};
        offsetTableX = new short[]{0, 0, 11, -8, -5, -41, -6, -3, 0, 4, 0, -2};
        offsetTableY = new short[]{0, 0, 6, -8, 3, -31, -6, -3, -3, 4, 0, -2};
        bonusScale = new int[]{1, 2, 4};
        baseScale = new int[]{2, 2, 2};
        stageSprites1 = new int[]{4};
        stageSprites2 = new int[]{6};
        stageSprites3 = new int[]{14};
        languageFiles = new short[]{25};
        fallbackIds = new int[]{-1, -1};
        resultOverlayPos = new int[]{73, 218};
        resourceGroupStarts = new int[]{0, 15, 16, 46, 52};
        levelSpriteTable = new int[]{4, 0, 2, 0, 4, 0, 2, 0, 1, 0, 4, 0, 0, 0, 5, 0, 0, 0, 5, 0, 6, 0, 3, 0, 6, 0, 3, 0, 6, 0,
                3, 0};
        levelLayers = new int[]{0, 0, 1, 1, 1, 0, 0, 0};
        levelFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        mainMenuItems = new int[]{65538, 65537, 65539, 65540, 65541, 65542, 65543, 65544};
        pauseMenuItems = new int[]{2, 3, 65540, 65542, 65536, 65544};
        levelMenuItems = new int[]{65565, 65566, 65567, 65569, 65570, 65573, 65574, 65575};
        levelMenuItemsAlt = new int[]{65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561};
        helpMenuItems = new int[]{0, 1, 2, 3, 4};
        optionsItems = new int[]{9, -1, 27, 8, -2, 27};
        confirmItems = new int[]{13, 16};
        slotMenuItems = new int[]{65551, 65552, 65553};
        introEntities = new int[][]{{0, 3, 43, 88, 130, 13, 2, 28, 34, 120, 13, 2, 29, 142, 120, 13, 2, 32, 34, 88, 13,
                2, 33, 142, 88, 13, 2, 30, 88, 78},
                {0, 3, 44, 58, 130, 13, 2, 33, 58, 78, 0, 3, 45, 118, 130, 13, 2, 31, 118, 88},
                {0, 3, 46, 32, 130, 13, 2, 28, 32, 88, 0, 3, 47, 88, 130, 13, 2, 31, 88, 88, 0, 3, 48, 144, 130, 13, 2,
                        29, 144, 88}, {0, 3, 49, 88, 130, 13, 2, 34, 88, 78}, {0, 3, 50, 88, 130, 13, 2, 34, 88, 78},
                {0, 3, 50, 58, 130, 13, 2, 34, 58, 78, 0, 3, 51, 118, 130, 13, 2, 33, 118, 78},
                {0, 3, 44, 32, 130, 13, 2, 35, 88, 88},
                {1, 2, 4, 58, 65, 1, 2, 5, 118, 55, 1, 2, 6, 32, 130, 11, 2, 2, 144, 130}};
        introTexts = new int[][]{{65613, 88, 150}, {65614, 88, 150}, {65615, 88, 150}, {65616, 88, 150},
                {65617, 88, 150}, {65618, 88, 150}, {65619, 88, 150},
                {65620, 88, 90, 65621, 88, 150, 65622, 88, 125, 65623, 88, 55}};
        introPool = new int[]{0, 6, 2, 4, 5, 1, 3, 7};
        levelIntroIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1};
    }

    /**
     * Order matters here: instance and paused are set before the thread starts, so the first pass
     * of run already sees a paused canvas and dispatches nothing until onShow clears paused.
     * Renderer.setMode and StateHandler.init run on the calling thread, so their work is done
     * before the loop can dispatch.
     */
    GameState() {
        instance = this;
        paused = true;
        setFullScreenMode(true);
        Renderer.setMode(1);
        StateHandler.init(1);
        new Thread(this).start();
    }

    /**
     * Goes through onShow, which does its resume work only if paused, and then queues a repaint
     * that the UI thread performs later.
     */
    public final void refreshScreen() {
        onShow();
        repaint();
    }

    /**
     * The paused check means the current screen's handler gets event 4 only once per pause,
     * however often this is called. paused is set before the dispatch, so the game loop starts no
     * new tick once it sees the flag.
     */
    public final void pauseGame() {
        if (!paused) {
            paused = true;
            StateHandler.dispatch(currentScreen, 4);
        }
    }

    /**
     * Passes -1 to GameUtil.stopSound, the same call that hideNotify makes.
     */
    public final void releaseResources() {
        GameUtil.stopSound(-1);
    }

    /**
     * Calling pauseGame first means the handler receives event 4 only if the game was running.
     * Setting paused again afterwards covers the case where instance is null.
     */
    protected final void hideNotify() {
        if (instance != null) {
            instance.pauseGame();
        }
        paused = true;
        // Any exception from the sound calls is swallowed, so hiding always completes with paused
        // already set.
        try {
            // remember the sound to restart when the canvas is shown again
            if (currentScreen == 3 || currentSound == 0) {
                resumePending = true;
                pendingSoundId = currentSound;
            }
            // Runs whether or not a sound was remembered above.
            GameUtil.stopSound(-1);
        } catch (Exception ex) {
        }
    }

    protected final void showNotify() {
        onShow();
    }

    /**
     * The Session.resume call, event 5, and the selection and redraw resets happen only on a
     * paused-to-running change. Calling this while running only restamps lastFrameTime, calls
     * GameUtil.onShow and runs the sound check.
     */
    final void onShow() {
        lastFrameTime = System.currentTimeMillis();
        if (paused) {
            paused = false;
            selectedIndex = -1;
            // Only when not current yet: MicroEmulator sends hideNotify for a repeated setCurrent.
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }
            Session.resume();
            resumed = true;
            redrawFrames = 3;
            StateHandler.dispatch(currentScreen, 5);
        }
        GameUtil.onShow();
        // Replays only sound id 0; any other remembered id is dropped. resumePending is cleared
        // only while audioEnabled is true, so a pending resume survives shows that happen with
        // audio off.
        if (audioEnabled && resumePending) {
            if (pendingSoundId == 0) {
                GameUtil.playSound(pendingSoundId);
            }
            resumePending = false;
        }
    }

    /**
     * Runs on the thread started by the constructor until currentScreen reads 12, then destroys
     * the MIDlet from that same thread. While paused it spins on Thread.yield without sleeping.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (currentScreen != 12) {
            Thread.yield();
            if (paused) {
                continue;
            }
            long now = System.currentTimeMillis();
            // one game tick every 83 ms, at most one per frame
            // Ticks are counted from whole 83 ms slots measured from the epoch, not from the gap
            // since the last pass. Because of that, a remainder shorter than a slot is never lost,
            // even though lastFrameTime moves on every pass. Example: last 1000 and now 1050 both
            // fall in slot 12, giving 0 ticks; now 1100 is slot 13, giving 1. However long a stall
            // lasts, at most one tick runs, so the game slows down instead of catching up. A clock
            // that steps back gives a negative count, and then nothing runs.
            long ticks = Math.min(Math.min(4L, now / 83L - lastFrameTime / 83L), 1L);
            lastFrameTime = now;
            // Because ticks is at most 1, this loop body runs once or not at all.
            for (int tick = 0; tick < ticks; tick++) {
                StateHandler.dispatch(currentScreen, 0);
                screenTime++;
            }
            // A redraw only follows a tick. serviceRepaints blocks until the queued paint has
            // finished, so this loop never starts the next tick while that paint is still running.
            if (ticks > 0L) {
                GameUtil.updateFrame();
                repaint();
                serviceRepaints();
            }
            // Advances by one slot for each tick that ran.
            elapsed += 83 * ticks;
        }
        midlet.destroyApp(true);
    }

    /**
     * The Graphics is published to screen and Actor.graphics only for the duration of the event 1
     * dispatch and reset to null afterwards, so handlers must not keep it for later use.
     */
    public final void paint(Graphics graphics) {
        screen = graphics;
        Actor.graphics = graphics;
        StateHandler.dispatch(currentScreen, 1);
        screen = null;
        Actor.graphics = null;
    }

    /**
     * Bits are only added here and stay set until the matching release. pressedKeys is folded
     * into both other masks on every press.
     */
    protected final void keyPressed(int keyCode) {
        // Example: with the key of mask 1 held, pressing the key of mask 2 raises pressedKeys to
        // 3, and keyMask and keyState gain both bits.
        pressedKeys |= GameUtil.getKeyMask(keyCode);
        keyMask |= pressedKeys;
        keyState |= pressedKeys;
    }

    /**
     * releasedKeys is ORed here (updateInput clears it). Each release removes its bits from the other three
     * masks, so a key pressed and released between two ticks leaves no bit for the update to see.
     */
    protected final void keyReleased(int keyCode) {
        // Example: with all three masks at 3 and releasedKeys at 0, releasing the key of mask 1
        // makes releasedKeys 1 and leaves pressedKeys, keyMask and keyState at 2.
        releasedKeys |= GameUtil.getKeyMask(keyCode);
        keyState &= ~releasedKeys;
        keyMask &= ~releasedKeys;
        pressedKeys &= ~releasedKeys;
    }
}
