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
     * Must be assigned before the canvas is shown. onShow passes it to Display.getDisplay, and the
     * loop calls destroyApp on it when it ends.
     */
    static GloftSTTH midlet;
    static GameState instance;
    public static Renderer[] renderers;
    static Actor scratchActor = new Actor();
    static Renderer[] rendererPool = new Renderer[3];
    public static Renderer[] spriteSlots = new Renderer[56];
    static Renderer altRenderer;
    static Renderer hudRenderer;
    static Renderer overlayRenderer;
    static Renderer activeRenderer;
    static int stageLevel;
    public static Actor heroActor;
    public static Actor secondaryActor;
    public static Actor[] actorList;
    public static int actorCount;
    public static byte[] levelData;
    public static byte[] cellFlags = new byte[64];
    public static int[] slotValues = new int[8];
    public static int[] statValues = new int[12];
    static int[] inputBuffer = new int[8];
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
    static Actor[] pendingActors = new Actor[4];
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
     * Written by the system callbacks and read by the loop thread. While true, the loop runs no
     * ticks and no paints.
     */
    public static boolean paused;
    /**
     * Set by hideNotify together with pendingSoundId, and cleared by onShow once audio is enabled.
     */
    public static boolean resumePending = false;
    public static int pendingSoundId = -1;
    /**
     * Time of the previous loop pass or show, in milliseconds. Only its 83 ms slot matters to the
     * tick count.
     */
    static long lastFrameTime = 0L;
    static long elapsedMs;
    static int timerA;
    static int timerB;
    static int timerC;
    static int lastMenuKey = -1;
    static boolean soundOn;
    static boolean musicOn;
    static boolean[] visibleFlags = null;
    static byte[] saveBytes;
    static short[] shortBuf = new short[4];
    static int[] stageCounters = new int[8];
    static int[] actorCounters = new int[8];
    static int[] effectCounters = new int[8];
    static int cursorRow = -1;
    /**
     * Passed to every dispatch. It starts at -1, and the value 12 ends the game loop.
     */
    static int stage = -1;
    static int tickCounter;
    static Graphics paintGraphics;
    public static Renderer menuRenderer;
    public static Renderer cursorRenderer;
    public static Actor menuActor;
    public static Actor cursorActor;
    public static int xOffset;
    public static int yOffset;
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
    public static int[] buttonOffsets = {88, 94, 88, 94};
    public static int livesLeft;
    public static int timeLeft;
    public static Actor cursorSprite;
    public static boolean trackPlaying;
    public static int maxLevel = 9;
    public static int currentLevel = 0;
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
    static int[] effectTypes = new int[15];
    static Renderer[] effectRenderers = new Renderer[15];
    static int[] effectTimers = new int[15];
    static boolean queueFull;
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
    static int redrawFrames;
    static Actor bonusActor;
    static boolean cameraLocked;
    static boolean scrollLocked;
    static int scrollSpeed;
    public static int bonusTimer;
    static int comboTimer;
    public static int stageScore;
    static Actor[] actors;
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
    static int[][] boxLayouts = {{0, 0, 88, 203, 156, 31, 2, 16777219}, {0, 0, 88, 17, 156, 31, 3, 16777219},
            {0, 8, 108, 26, 128, 38, 3, 16777219}, {0, 8, 88, 185, 156, 31, 1, 16777233}};
    static int currentBox = -1;
    static int boxX;
    static int boxY;
    static int boxFrame = 0;
    static int boxWidth;
    static int boxHeight;
    static boolean boxVisible;
    static int boxTimer;
    static final int[][] menuLayouts = {{65604, -1, -1, -1}, {65605, -1, -1, -1}, {65606, 2, 2, 0, 65607, 1, 2, 22},
            {65608, 11, 2, 0, 65609, 12, 2, 1}, {65610, -1, -1, -1}};
    static boolean menuDirty;
    static int menuX;
    static int menuY;
    static int menuScroll;
    static int[] menuCursor = new int[2];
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
    static final int[] toggleValues = {0, 1};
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
    public static byte[][][] levelTiles;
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
    static int[] moveDeltas = {4, 4, 4, 4, 4, 2, 2, 2, 2, 0, 2, 2, 4, 4, 6, 6, 4, 4, 2};
    static String resourceName;
    static InputStream resourceStream;
    static int dataOffset;
    static short lastShort;
    static int[] chunkOffsets = new int[64];
    static short chunkCount;
    static short[] chunkIds = new short[16];
    static int chunkIndex;
    static byte[] readBuffer = new byte[256];
    static byte[][] layerData = new byte[3][];
    static byte[] compressedData;
    static short[][] layerShorts = new short[3][];
    static short[][] layerParams = new short[3][6];
    static int tileRow;
    static int tileCol;
    static int tileWidth;
    static int tileHeight;
    static boolean repaintPending;
    static short[] posTable = new short[128];
    static byte[] keyStates;
    static int tapCount;
    /**
     * keyPressMask, keyDownMask and keyMask are filled by keyPressed and stripped by keyReleased.
     */
    static int keyPressMask;
    static int keyDownMask;
    static int keyMask;
    static int prevMask;
    static int releaseMask;
    static int keyRepeatCount;
    static int[][] blockSizes;
    static int boostLevel;
    static int queueTail;
    static int activeSlot;
    static boolean audioEnabled;
    static int queueHead;
    static int[] resourceIds;
    static int currentClip;
    static AudioClip[] audioClips;
    static int clipCount;
    static int currentSound;
    static int[] audioInfo;
    public static final int[] actionCosts;
    public static final int[][] actionTable;
    static final int[] deltaTable;
    static final int[] jitter;
    static final int[] rangeTable;
    static byte[][] paletteIndexA;
    static byte[][] paletteIndexB;
    static short[][] routeTableA;
    static short[][] routeTableB;
    static short[] offsetX;
    static short[] offsetY;
    static final int[] depthOrder;
    static final int[] hitDims;
    static final int[] sizeA;
    static final int[] sizeB;
    static final int[] sizeC;
    static final short[] sizeD;
    static final int[] fallbackIds;
    static final int[] pairIds;
    static final int[] typeCodes;
    static final int[] typeFlags;
    static final int[] typeOffsets;
    static final int[] typeCounts;
    static int[] keyCodes;
    static int[] keyMap;
    static int[] itemIds;
    static int[] extraItemIds;
    static int[] indices;
    static int[] resultCodes;
    static int[] bonusIds;
    static int[] widgetIds;
    static final int[][] scriptTable;
    static final int[][] commandTable;
    static final int[] orderTable;
    static final int[] reverseTable;

    static {
        int[] curve = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
                4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923,
                9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
                12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598,
                14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026,
                16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
        blockSizes = new int[][]{{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
        queueTail = 0;
        activeSlot = -1;
        byte[] magic = {77, 82, 35, 73};
        String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
        resourceIds = new int[]{553648384, 268435713, 268435714, 268435715, -1, 268435717, 268435719, 268435720,
                268435721, 268435722, 268435723, 268435724, 268435725, 268435726, 268435727, 131583, 17305616,
                12583185, 393490, 4351, 3146004, 524565, 268435734, 268435735};
        currentClip = -1;
        audioInfo = new int[4];
        short[] easeCurve = {219, 190, 175, 150, 130, 110, 90, 80, 70, 60, 50, 40, 30, 20, 10, 9, 8, 7, 6, 5, 4, 3, 2,
                1, 0};
        actionCosts = new int[]{2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 11, 4, 13, 12, 4, -1, 13, 2, 1, 10, 2, 1, 9, 2, 1, 1};
        // Each row holds value pairs ending in a -1, -1 pair; rows made only of -1 hold no pairs.
        actionTable = new int[][]{{131072, 1, -1, -1}, {131073, 1, -1, -1}, {131075, 1, -1, -1}, {131076, 1, -1, -1},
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
        jitter = new int[]{-3, 3, -3, 3, -2, 2, 0};
        rangeTable = new int[]{0, 99, 0, 7, -10000, 10000, 0, 6, 0, 0, 0, 99, -10000, 10000, 0, 18};
        paletteIndexA = new byte[][]{{1, 2, 3, 4, 5}, {1, 2, 3, 4, 5}, {1, 6, 7, 8, 9}};
        paletteIndexB = new byte[][]{{3, 0, 1, 2, 3, 4}, {3, 0, 1, 2, 3, 4}, {3, 5, 6, 7, 8, 9}};
        byte[] modeFlags = {0, 0, 1};
        byte[] volumes = {50, 50, 25};
        byte[] channelCounts = {3, 4, 4};
        // Each row ends with -1.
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
        // Rows differ in length and each ends with -1.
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
        offsetX = new short[]{0, 0, 11, -8, -5, -41, -6, -3, 0, 4, 0, -2};
        offsetY = new short[]{0, 0, 6, -8, 3, -31, -6, -3, -3, 4, 0, -2};
        depthOrder = new int[]{1, 2, 4};
        hitDims = new int[]{2, 2, 2};
        (new int[1])[0] = 59;
        sizeA = new int[]{4};
        sizeB = new int[]{6};
        sizeC = new int[]{14};
        sizeD = new short[]{25};
        fallbackIds = new int[]{-1, -1};
        pairIds = new int[]{73, 218};
        typeCodes = new int[]{0, 15, 16, 46, 52};
        typeFlags = new int[]{4, 0, 2, 0, 4, 0, 2, 0, 1, 0, 4, 0, 0, 0, 5, 0, 0, 0, 5, 0, 6, 0, 3, 0, 6, 0, 3, 0, 6, 0,
                3, 0};
        typeOffsets = new int[]{0, 0, 1, 1, 1, 0, 0, 0};
        typeCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        int[] weights = {1, 16, 1, 16, 1, 1, 1, 1, 1, 16, 1, 16, 1, 1, 1, 1, 1, 16, 1, 16, 1, 1, 1, 1, 1, 16, 1, 16, 1,
                4, 1, 4, 1, 16, 1, 16, 1, 4, 1, 8, 1, 16, 1, 16, 1, 1, 1, 1, 1, 16, 1, 16, 1, 1, 1, 1, 1, 16, 1, 16, 1,
                1, 1, 1};
        keyCodes = new int[]{65538, 65537, 65539, 65540, 65541, 65542, 65543, 65544};
        keyMap = new int[]{2, 3, 65540, 65542, 65536, 65544};
        itemIds = new int[]{65565, 65566, 65567, 65569, 65570, 65573, 65574, 65575};
        extraItemIds = new int[]{65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561};
        indices = new int[]{0, 1, 2, 3, 4};
        resultCodes = new int[]{9, -1, 27, 8, -2, 27};
        bonusIds = new int[]{13, 16};
        widgetIds = new int[]{65551, 65552, 65553};
        scriptTable = new int[][]{{0, 3, 43, 88, 130, 13, 2, 28, 34, 120, 13, 2, 29, 142, 120, 13, 2, 32, 34, 88, 13,
                2, 33, 142, 88, 13, 2, 30, 88, 78},
                {0, 3, 44, 58, 130, 13, 2, 33, 58, 78, 0, 3, 45, 118, 130, 13, 2, 31, 118, 88},
                {0, 3, 46, 32, 130, 13, 2, 28, 32, 88, 0, 3, 47, 88, 130, 13, 2, 31, 88, 88, 0, 3, 48, 144, 130, 13, 2,
                        29, 144, 88}, {0, 3, 49, 88, 130, 13, 2, 34, 88, 78}, {0, 3, 50, 88, 130, 13, 2, 34, 88, 78},
                {0, 3, 50, 58, 130, 13, 2, 34, 58, 78, 0, 3, 51, 118, 130, 13, 2, 33, 118, 78},
                {0, 3, 44, 32, 130, 13, 2, 35, 88, 88},
                {1, 2, 4, 58, 65, 1, 2, 5, 118, 55, 1, 2, 6, 32, 130, 11, 2, 2, 144, 130}};
        commandTable = new int[][]{{65613, 88, 150}, {65614, 88, 150}, {65615, 88, 150}, {65616, 88, 150},
                {65617, 88, 150}, {65618, 88, 150}, {65619, 88, 150},
                {65620, 88, 90, 65621, 88, 150, 65622, 88, 125, 65623, 88, 55}};
        orderTable = new int[]{0, 6, 2, 4, 5, 1, 3, 7};
        reverseTable = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1};
    }

    /**
     * Order matters here. instance and paused are set before the thread starts, so the loop idles
     * until the first show clears paused. StateHandler.init runs before any dispatch can happen.
     */
    GameState() {
        instance = this;
        paused = true;
        // Full-screen mode is set before the first paint, so width and height reflect the whole
        // display.
        setFullScreenMode(true);
        Renderer.setMode(1);
        StateHandler.init(1);
        // The thread is started last, once all the setup above is done.
        new Thread(this).start();
    }

    /**
     * Runs the show logic even without a showNotify, then asks for a repaint.
     */
    public final void refreshScreen() {
        onShow();
        repaint();
    }

    /**
     * The pause code is dispatched only on a change from running to paused, so repeated calls
     * notify the state handler once.
     */
    public final void pauseGame() {
        if (!paused) {
            paused = true;
            StateHandler.dispatch(stage, 4);
        }
    }

    public final void releaseResources() {
        GameUtil.stopSound(-1);
    }

    /**
     * pauseGame must run first. It dispatches the pause code only while paused is still false, so
     * setting paused here beforehand would skip that dispatch.
     */
    protected final void hideNotify() {
        if (instance != null) {
            instance.pauseGame();
        }
        // Also covers the case where no instance exists yet.
        paused = true;
        try {
            // remember the sound to restart when the canvas is shown again
            if (stage == 3 || currentSound == 0) {
                resumePending = true;
                pendingSoundId = currentSound;
            }
            GameUtil.stopSound(-1);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    protected final void showNotify() {
        onShow();
    }

    /**
     * Shared by showNotify and refreshScreen. The resume work (display, Session, dispatch code 5)
     * runs only when leaving the paused state, so repeated calls do it once. GameUtil.onShow runs
     * on every call.
     */
    final void onShow() {
        lastFrameTime = System.currentTimeMillis();
        if (paused) {
            paused = false;
            selectedIndex = -1;
            Display.getDisplay(midlet).setCurrent(this);
            Session.resume();
            resumed = true;
            redrawFrames = 3;
            StateHandler.dispatch(stage, 5);
        }
        GameUtil.onShow();
        // A remembered sound is replayed only when its id is 0, and the pending flag is then
        // cleared either way. While audio is disabled the flag stays set, so a later show tries
        // again.
        if (audioEnabled && resumePending) {
            if (pendingSoundId == 0) {
                GameUtil.playSound(pendingSoundId);
            }
            resumePending = false;
        }
    }

    /**
     * The game loop runs on its own thread. It updates through dispatch code 0 and paints through
     * paint, which dispatches code 1.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        int frames = 0;
        // Stage 12 is the only exit from the loop, and reaching it destroys the midlet from this
        // thread.
        while (stage != 12) {
            // While paused the loop only yields and keeps spinning. onShow resets lastFrameTime
            // before clearing paused, so the hidden time does not feed the tick count.
            Thread.yield();
            if (paused) {
                continue;
            }
            long now = System.currentTimeMillis();
            // one game tick every 83 ms, at most one per frame
            long elapsedTicks;
            // Ticks are counted from whole 83 ms slots measured from the epoch, not from the gap
            // since the last pass. Because of that, a remainder shorter than a slot is never lost,
            // even though lastFrameTime moves on every pass. Example: last 1000 and now 1050 both
            // fall in slot 12, giving 0 ticks; now 1100 is slot 13, giving 1. However long a stall
            // lasts, at most one tick runs, so the game slows down instead of catching up. A clock
            // that steps back gives a negative count, and then nothing runs.
            long ticks = Math.min(elapsedTicks = Math.min(4L, now / 83L - lastFrameTime / 83L), 1L);
            if (getWidth() == 176) {
                getHeight();
            }
            lastFrameTime = now;
            // ticks is 0 or 1 at this point, so the update dispatch runs at most once per pass.
            for (int tick = 0; tick < ticks; tick++) {
                StateHandler.dispatch(stage, 0);
                tickCounter++;
            }
            // Paint follows only a pass that ran an update. serviceRepaints waits for the pending
            // paint to finish, so the next update never starts while paint is still drawing.
            if (ticks > 0L) {
                GameUtil.updateFrame();
                repaint();
                serviceRepaints();
            }
            // Advances by one slot on every unpaused pass, whether or not a tick ran.
            elapsedMs += (long) 83;
        }
        midlet.destroyApp(true);
    }

    /**
     * Graphics is published in the statics only for the length of the paint dispatch and cleared
     * afterwards. Drawing through Actor.graphics outside this call sees null.
     */
    public final void paint(Graphics graphics) {
        paintGraphics = graphics;
        Actor.graphics = graphics;
        StateHandler.dispatch(stage, 1);
        paintGraphics = null;
        Actor.graphics = null;
    }

    /**
     * Bits are only added here and stay set until the matching release. keyPressMask is folded
     * into both other masks on every press.
     */
    protected final void keyPressed(int keyCode) {
        keyPressMask |= GameUtil.getKeyMask(keyCode);
        keyMask |= keyPressMask;
        keyDownMask |= keyPressMask;
    }

    /**
     * releaseMask is only ever ORed here. Each release removes its bits from the other three
     * masks, so a key pressed and released between two ticks leaves no bit for the update to see.
     */
    protected final void keyReleased(int keyCode) {
        releaseMask |= GameUtil.getKeyMask(keyCode);
        keyDownMask &= ~releaseMask;
        keyMask &= ~releaseMask;
        keyPressMask &= ~releaseMask;
    }
}
