import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * Game logic is a state machine keyed by currentMode: enterState enters a mode, tickState runs
 * it once per update, paintState draws it, and exitState tears it down after a paint.
 */
public final class SNBMidlet_02 extends GameLoop {
    private static String[] commandLabels;
    public static long elapsedTicks;
    public static long frameTicks;
    /**
     * Starts at -1, so the first transition records -1 as the previous scene.
     */
    public static int currentMode = -1;
    /**
     * -1 means no transition is pending; any value of 0 or more is taken up by the next update()
     * that is not interrupted.
     */
    public static int nextState = -1;
    /**
     * Holds the mode that was active before the latest transition.
     */
    public static int previousMode = -1;
    public static int modeTime;
    public static int modeClockTime;
    /**
     * Set to 1 when the game comes back from an interruption while in mode 2.
     */
    public static int resumeRedraw = -1;
    public static int[] soundIds;
    public static int musicTrack = -1;
    /**
     * While true, update() only waits for the display and render() only draws the loading screen;
     * pending transitions are held back until it clears.
     */
    private static boolean interrupted;
    private static boolean sessionActive;
    public static final int[] levelPackIds = { 83, 81, 80, 82, 79 };
    public static final int[] levelFlags = { 1, 1, 1, 1, 2048 };
    private static DataInputStream dataStream;
    public static int loadStepIndex;
    public static int stageIndex;
    public static short[] boxRects;
    public static int[] boxColors;
    public static byte[] boxFlags;
    public static short[] blockOffsets;
    public static byte[] blockData;
    public static short[][] pathPoints;
    public static byte[] mapFlags;
    public static int levelIndex;
    public static int levelCount;
    public static int worldIndex;
    public static short mapWidth;
    public static short activeDifficulty;
    public static int tileCount;
    public static boolean hasFocus;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static String languagePack;
    public static int score;
    public static boolean lookingDown;
    public static int effectCount;
    public static boolean levelComplete;
    public static int[] scoreTable;
    public static int[] levelScores;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int screenWidth;
    public static int screenHeight;
    public static int softKeyHeight;
    public static int hudHeight;
    public static int hudWidth;
    public static int fontHeight;
    public static int lineSpacing;
    public static SpriteAnimation playerSprite;
    public static boolean onGround;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerState;
    public static int playerFrame;
    public static boolean facingLeft;
    public static int animTimer;
    private static int riseTimer;
    private static int landTimer;
    public static int bonusTimer;
    private static byte[] tileData;
    public static int hitDistance;
    private static int tileSizeX;
    private static int tileSizeY;
    private static int cursorSlot;
    private static int dragStartY;
    public static final int[] damageTable;
    public static final int[] costTable;
    public static SpriteAnimation playerSheet;
    public static ScanMap[] playerAnimations;
    public static boolean gameOverPending;
    private static int comboTimer;
    public static int playerStateTime;
    public static int facing;
    public static int invulnTimer;
    public static int playerPixelX;
    public static int playerPixelY;
    public static int playerFixedX;
    public static int targetX;
    public static int playerFixedY;
    public static int playerVelX;
    private static int playerAccelX;
    private static int playerAccelY;
    public static int playerVelY;
    private static int kickPhase;
    private static int castSlot;
    private static int castLevel;
    public static int selectedMagicSlot;
    private static boolean castSpawned;
    private static int savedX;
    private static int savedY;
    private static int savedFacing;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointFacing;
    public static boolean isActive;
    public static int fuel;
    public static int lives;
    public static int powerUpTimer;
    public static int magicLevels;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    private static int lastContactIndex;
    private static int travelEndX;
    private static int contactX;
    private static int travelEndY;
    private static int contactWidth;
    private static int contactHeight;
    private static int contactType;
    private static int contactCount;
    public static int lightningSlot;
    public static boolean lightningFreeze;
    public static boolean onTravelPoint;
    public static int scrollX;
    public static final int[] objectSpriteIds;
    public static final int[] objectAnimationIds;
    public static final int[] lightningDamages;
    public static final int[] castDamages;
    public static int[] entityTable;
    private static ScanMap[] objectAnimations;
    private static SpriteAnimation[] enemySprites;
    private static int objectState;
    private static int objectStateTicks;
    private static int enemyFrame;
    private static int enemyIndex;
    private static int objectFacing;
    public static int objectFixedX;
    private static int objectFixedY;
    private static int objectIdleTicks;
    private static int objectPathIndex;
    private static int objectPathStep;
    public static int enemyCount;
    private static int objectTileMask;
    private static short[] objectPath;
    private static int objectPixelX;
    private static int objectPixelY;
    private static int nextEffectSlot;
    public static int objectLeft;
    public static int objectRight;
    public static int objectTop;
    public static int objectBottom;
    private static final int[] typeSpeeds;
    private static final byte[] typeFacings;
    private static final int[] typeStats;
    public static int[] effectData;
    public static int liveEffectCount;
    public static int effectX;
    public static int effectY;
    public static int effectLeft;
    public static int effectRight;
    public static int effectTop;
    public static int effectBottom;
    private static SpriteAnimation effectSprite;
    private static final byte[] effectRadii;
    private static ScanMap[] effectAnimations;
    private static int effectTimer;
    public static int[] doorData;
    public static int pickupBlockCount;
    public static int doorIndex;
    public static int pickupLeft;
    public static int pickupRight;
    public static int pickupTop;
    public static int pickupBottom;
    public static int pickupX;
    public static int pickupY;
    public static SpriteAnimation doorSprite;
    public static ScanMap[] doorAnimations;
    private static ScanMap openAnimation;
    private static ScanMap closeAnimation;
    public static int minorPickupTotal;
    public static int dashTimer;
    public static int travelPathCount;
    public static int[] boxData;
    public static int boxLeft;
    public static int boxRight;
    public static int boxTop;
    public static int boxBottom;
    private static ScanMap[] boxAnimations;
    public static int gateCount;
    public static int[] tileObjects;
    public static int gateLeft;
    public static int dropTimer;
    public static int spinAngle;
    public static int slideOffset;
    private static ScanMap[] travelPointAnimations;
    public static SpriteAnimation pickupSprite;
    public static int jumpTimer;
    public static int fallTimer;
    public static SpriteAnimation bossSprite;
    public static ScanMap[] bossAnimations;
    public static int bossAnimFrame;
    public static int bossHealth;
    public static int bossState;
    public static int pendingBossState;
    public static int bossPatrolIndex;
    public static int bonusPoints;
    public static int bossDefeated;
    public static int bossX;
    public static int bossY;
    public static int bossLeft;
    public static int bossRight;
    public static int bossTop;
    public static int bossBottom;
    public static int bossScrollSpeed;
    public static int[] effectSlots;
    public static int effectCursor;
    public static boolean pickupFlash;
    public static int switchCount;
    public static int[] platformData;
    public static int platformCount;
    public static int platRight;
    public static int platTop;
    public static int platLeft;
    public static int platBottom;
    public static int platformIndex;
    private static ScanMap[] platformAnimations;
    public static int[] switchData;
    public static int[] switchStates;
    public static SpriteAnimation switchSprite;
    public static SpriteAnimation hudSprite;
    private static ScanMap[] hudAnimations;
    private static ScanMap cursorAnimation;
    private static int cursorFrame;
    public static boolean needsRedraw;
    private static int menuScroll;
    private static int menuLeft;
    private static int menuTop;
    private static int menuRight;
    private static int menuBottom;
    private static int menuItemHeight;
    private static int menuVisibleItems;
    private static int menuFirstItem;
    private static int menuArrowTimer;
    private static SpriteAnimation menuSprite;
    public static String[] menuItems;
    public static int menuSelection;
    public static boolean menuWraps;
    public static boolean menuCentered;
    public static String[][] helpPages;
    public static String[] levelNames;
    public static int[] levelStates;
    public static String[] aboutLines;
    public static String[] creditLines;
    public static String[] optionLabels;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int textTop;
    private static SpriteAnimation arrowSprite;
    private static int[] optionValues;
    private static int optionCount;
    private static int optionIndex;
    private static int optionTop;
    private static int optionHeight;
    private static int[] slotOffsets;
    private static int slotCount;
    private static int slotIndex;
    private static int slotTop;
    public static int bestScore;
    public static int fontMode;
    public static boolean hasLevels;
    public static boolean hasSaveGame;
    public static boolean saveValid;
    public static boolean firstStart;
    public static boolean levelUnlocked;
    public static int unlockedLevels;
    public static int selectedLevel;
    public static int shownMagicSlot;
    private static String[] menuLabels;
    private static int[] slotX;
    private static int[] slotY;
    private static int itemDelay;
    private static int itemWidth;
    public static int titleY;
    private static int itemTop;
    private static int itemX;
    private static int itemSpacing;
    public static int pendingSelection;
    public static int selectionCount;
    private static String[][] itemLines;
    public static boolean levelsLoaded;
    public static boolean saveLoaded;
    public static int loadStep;
    public static boolean musicPending;
    public static SpriteAnimation titleImage;
    private static boolean sessionChecked;
    public static boolean soundSupported;
    public static boolean musicSupported;
    public static int musicVolume;
    public static int soundVolume;
    private static int volumeStep;
    private static boolean volumeChanged;
    private static SpriteAnimation dialogSprite;
    public static boolean pauseSoundToggle;
    public static int transitionKind;
    private static int transitionSetup;
    public static int returnState;
    public static SpriteAnimation levelImage;
    public static int resumeState;
    public static String pendingMessage;
    private static int splashStage;
    private static int splashColor;
    private static int splashTicks;
    private static Image splashImage;
    public static boolean needsReload;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static String[] languageNames;
    public static String[] languageLabels;
    public static int selectedLanguage;
    public static int langCount;
    private static int slideTextColumn;
    private static int loadedDataSet;
    private static int itemCount;
    private static int itemIndex;
    private static int itemColor;
    private static int scrollOffset;
    private static int textWidth;
    private static int scrollDelay;
    private static boolean isScrolling;
    private static int scrollTimer;
    private static boolean itemLoaded;
    private static Image itemImage;
    private static String[] itemUrls;
    private static String[] itemPaths;
    private static String[][] itemTexts;
    private static String[][] itemTextPages;
    private static int[] rowOffsets;
    private static int[] rowLengths;
    private static char[] charBuffer;
    private static int currentFontMode;
    public static int lineHeight;
    public static int fontBaseline;
    private static Font currentFont;
    public static int textColor;
    public static int shadowColor;
    public static SpriteAnimation[] tileSprites;
    private static ScanMap[] tileAnimations;
    private static int[] blockTypes;
    private static byte[] tileMapCodes;
    public static byte[] tileMap;
    public static int pointerPressX;
    public static int pointerPressY;
    public static int queuedSoundSlot;
    public static int queuedLoopCount;
    public static int pointerReleaseX;
    public static int pointerReleaseY;
    public static Random random;
    private static int currentColor;
    private static int soundQueueFlags;
    private static int pointerDragX;
    private static int pointerDragY;
    private static int timerFlags;
    private static int timerValue;
    private static String[] stringTable;

    static {
        // These locals are not kept in any field and are dropped once the initializer ends.
        int[] levelMask = { 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0,
                0, 1, 1, 0, 0 };
        byte[] stageCounts = { 1, 2, 3, 4, 4 };
        frameIndexTable = new byte[] { 0, 6, 5, 2, 1, 2 };
        damageTable = new int[] { 4915200, 32768000, 32768000 };
        costTable = new int[] { 6553600, 131072000, 131072000 };
        selectedMagicSlot = -1;
        contactCount = 0;
        lightningSlot = 0;
        lightningFreeze = false;
        onTravelPoint = false;
        scrollX = 0;
        objectSpriteIds = new int[] { 95, 93, 91, 92, 94, 96 };
        objectAnimationIds = new int[] { 35, 33, 27, 26, 21, 20, 25, 23, 31, 29, 39, 37 };
        lightningDamages = new int[] { 32768000, 19660800, 0, 0, 32768000, 19660800, 32768000, 19660800 };
        castDamages = new int[] { 6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600,
                9830400, 13107200 };
        typeBoxes = new short[] { -14, 27, -36, 2, -10, 13, -32, -1, -11, 14, -32, 0, -9, 9, -22, 2, -3, 6, -17, -1, -5, 7,
                -18, 0, -9, 9, -22, 2, -5, 8, -18, -3, -5, 7, -18, 0, -9, 9, -22, 2, -3, 6, -17, -1, -5, 7, -18, 0, -14,
                27, -36, 2, -10, 13, -32, -1, -11, 14, -32, 0, -9, 9, -22, 2, -3, 6, -17, -1, -5, 7, -18, 0 };
        typeSpeeds = new int[] { 629145, 1363148, 1153433, 1677721, 1153433, 734002 };
        typeFacings = new byte[] { -1, -1, -1, -1, -1, -1 };
        typeStats = new int[] { 7864320, 2, 1966080, 3276800, 6, 3276800, 6553600, 6, 6553600, 13107200, 2, 1966080, 16384000,
                14, 3276800, 3276800, 2, 1966080 };
        effectSpeeds = new int[] { 5767168, 6291456, 6815744, 6815744, 7340032, 7864320, 4718592, 5242880, 5767168, 7864320,
                8388608, 8912896 };
        effectFrameStarts = new int[] { 700, 750, 800, 450, 500, 550, 950, 1000, 1050, 300, 350, 400 };
        effectRadii = new byte[] { 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2 };
        bossWaypoints = new int[] { 29, 111, 123, 79, 226, 111, 126, 143 };
        keySequences = new int[][] { { 0, 512, 32, 512, 16, 256, 256, 1024, 256 } };
        pickupFlash = false;
        fontMode = 73;
        hasLevels = false;
        leftArrowFrame = 4;
        rightArrowFrame = 3;
        // Copies leftArrowFrame once at class load, so it is 4 and later changes to leftArrowFrame do not
        // affect it; leftArrowFrame must be assigned above this line.
        selectKeys = SNBMidlet_02.leftArrowFrame;
        firstStart = true;
        levelUnlocked = false;
        savedMenuSelection = -2;
        levelsLoaded = false;
        saveLoaded = false;
        // Two alternative key-bit layouts of 18 entries each, indexed in parallel.
        keyLayoutMasks = new int[][] { { 0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
                131072 }, { 0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072 } };
        // MIDP key codes for the digits 0 to 9, then '#' and '*'.
        keyChars = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42 };
        loadedDataSet = -1;
        charBuffer = new char[128];
        random = new Random();
        soundQueueFlags = 0;
    }

    /**
     * Runs once on entering currentMode, after update() has already swapped modes and zeroed the
     * frame counters.
     */
    private static void enterState() {
        switch (currentMode) {
        case 0:
            MainCanvas.runCommand(2);
            break;

        case 1:
            initGameOverMenu();
            break;

        case 2:
            initPauseMenu();
            break;

        case 3:
        case 13:
        case 12:
            initOptions();
            break;

        case 10:
        case 11:
        case 4:
        case 26:
        case 16:
            initInfoPages();
            break;

        case 18:
        case 5:
            initMessage();
            break;

        case 6:
            initLevelInfo();
            break;

        case 7:
        case 8:
            initMessageBox();
            break;

        case 9:
        case 25:
            initKeyLayoutMenu();
            break;

        case 14:
            showAboutMenu();
            break;

        case 15:
            initModeSelect();
            break;

        case 19:
            initMainMenu();
            break;

        case 23:
            initLevelSelect();
            break;

        case 24:
            initLanguageMenu();
            break;

        case 27:
            initLevelLoad();
            break;

        case 29:
            showLogo();
            break;

        case 32:
            initGoodbye();
            break;

        // A failed help load is ignored, and resources 3 and 4 are loaded either way.
        case 34:
            try {
                initStory();
            } catch (final IOException ie) {}
            MainCanvas.runCommand(3);
            MainCanvas.runCommand(4);
            break;

        case 35:
            initSlides();
            break;

        case 36:
            initEnding();
            break;
        }
        // Coming back from a mode above 11 into one of 11 or below resumes play, except when the
        // return state is 23, 27, 33, 34 or 36.
        if (previousMode > 11 && currentMode <= 11 && returnState != 27 && returnState != 23 && returnState != 36 && returnState != 33 && returnState != 34) restartPlay();
    }

    /**
     * Runs after a paint while currentMode is still the mode being left; nextState is the mode
     * about to be entered.
     */
    private static void exitState() {
        switch (currentMode) {
        case 1:
        case 2:
        case 3:
        case 25:
        case 9:
        case 13:
        case 12:
        case 23:
        case 15:
        case 24:
            clearMenuData();
            break;

        case 18:
        case 5:
            clearText();
            break;

        case 6:
            clearLevelImage();
            break;

        case 7:
        case 8:
            closeMessageBox();
            break;

        case 4:
        case 16:
        case 26:
        case 11:
        case 10:
            releaseHelpPage();
            break;

        case 19:
            exitMainMenu();
            break;

        case 29:
            clearSplash();
            break;

        case 35:
            releaseSlides();
            break;

        case 14:
            releaseAbout();
            break;

        case 36:
            releaseEnding();
            break;
        }
        // Any target of 11 or below forces a full redraw on its first paint.
        if (nextState <= 11) needsRedraw = true;
        // Leaving a mode of 11 or below for one above 11 resets the level, except for return
        // states 33 and 34. Only those two are excluded here, while the matching check in
        // enterState excludes three more.
        if (nextState > 11 && currentMode <= 11 && returnState != 33 && returnState != 34) releaseLevel();
        MainCanvas.resetCommandState();
    }

    /**
     * Runs the active mode once per update when no transition is pending.
     */
    private static void tickState() {
        switch (currentMode) {
        case 0:
            updatePlay();
            break;

        case 1:
            updateGameOverMenu();
            break;

        case 2:
            updatePauseMenu();
            break;

        case 3:
        case 13:
        case 12:
            updateOptions();
            break;

        case 10:
        case 11:
        case 4:
        case 26:
        case 16:
            updateInfoPages();
            break;

        case 18:
        case 5:
            updateMessage();
            break;

        case 6:
            updateLevelInfo();
            break;

        case 7:
        case 8:
            updateMessageBox();
            break;

        case 9:
        case 25:
            updateKeyLayoutMenu();
            break;

        case 14:
            updateAbout();
            break;

        case 15:
            updateModeSelect();
            break;

        case 19:
            updateMainMenu();
            break;

        case 23:
            updateLevelSelect();
            break;

        case 24:
            updateLanguageMenu();
            break;

        case 27:
            runLoadStep();
            break;

        case 29:
            updateSplash();
            break;

        case 32:
            updateGoodbye();
            break;

        case 34:
            updateStory();
            break;

        case 35:
            updateSlides();
            break;

        case 36:
            updateEnding();
            break;
        }
        // Cleared after every mode handler, so one-shot timer and release events stay visible for
        // exactly one tick.
        clearTimerFlags();
        playQueuedSound();
    }

    private static void paintState() {
        // Reset before each mode draws, so every mode starts from the same font whatever the
        // previous frame left set.
        setFontMode(73);
        switch (currentMode) {
        case 0:
            renderScene();
            break;

        case 1:
            drawGameOverMenu();
            break;

        case 2:
            drawPauseMenu();
            break;

        case 3:
        case 13:
        case 12:
            drawOptions();
            break;

        case 18:
        case 5:
        case 10:
        case 11:
        case 4:
        case 26:
        case 16:
            clearBackground();
            drawText();
            break;

        case 6:
            drawLevelInfo();
            break;

        case 7:
        case 8:
            drawMessageBox();
            break;

        case 9:
        case 25:
            drawKeyLayoutMenu();
            break;

        case 14:
            drawAbout();
            break;

        case 24:
        case 15:
            clearBackground();
            redrawMenu(true);
            break;

        case 19:
            drawMainMenu();
            break;

        case 23:
            drawLevelSelect();
            break;

        case 27:
            drawLevelTitle();
            break;

        case 29:
            drawSplash();
            break;

        case 32:
            drawGoodbye();
            break;

        case 34:
            drawStory();
            break;

        case 35:
            drawSlides();
            break;

        case 36:
            drawEnding();
            break;
        }
        // The goodbye screen of mode 32 is the only mode drawn without the soft-key labels.
        if (currentMode != 32) drawSoftKeyLabels();
    }

    public final void initGame() {
        initViewports();
        soundSupported = MainCanvas.isMidiSupported();
        musicSupported = MainCanvas.isMidiSupported();
        // This overrides the device query, so once start() ends music counts as unsupported.
        musicSupported = false;
        loadSettings();
        loadProgress();
        setFontMode(73);
        // Sound is applied only when the device supports it, using the setting just loaded.
        if (soundSupported) MainCanvas.setSoundEnabled(soundOn);
        clearQueuedSound();
        clearTimer();
        // The first update() enters mode 29 through enterState.
        nextState = 29;
        loadFontSprite();
    }

    public final void onPaused() {
        MainCanvas.setSoundEnabled(false);
        MainCanvas.setSoundEnabled(false);
        // Mode 29, and mode 24 reached from 29, are not marked as interrupted, so those screens
        // keep running after a pause.
        if (currentMode != 29 && (currentMode != 24 || previousMode != 29)) interrupted = true;
    }

    /**
     * Keys held across the suspension are dropped so they do not fire on return.
     */
    public final void onResumed() {
        MainCanvas.clearInputState();
        mappedKeysHeld = 0;
        mappedKeysPressed = 0;
    }

    public final void onExit() {
        MainCanvas.setSoundEnabled(false);
        stopAllSound();
    }

    public final void onShow() {
        initViewports();
    }

    /**
     * Only slot 0 of soundIds is used. Any track outside the table, including -1, leaves the slot
     * and musicTrack at -1. With a single entry only track 0 loads.
     */
    private static void setMusicTrack(final int track) {
        final String[] tracks = { "ms" };
        // Allocated on first use with -1 as the empty marker; later calls release the old sound
        // before loading the new one.
        if (soundIds == null) {
            soundIds = new int[1];
            soundIds[0] = -1;
        } else MainCanvas.releaseSound(soundIds[0]);
        if (track < tracks.length && track >= 0) {
            MainCanvas.setSoundEnabled(soundOn);
            soundIds[0] = MainCanvas.loadSound(tracks[track], false);
            SNBMidlet_02.musicTrack = track;
            return;
        }
        soundIds[0] = -1;
        SNBMidlet_02.musicTrack = -1;
    }

    private static void stopAllSound() {
        MainCanvas.setSoundEnabled(false);
        // The loop runs once and always touches slot 0.
        if (soundIds != null) for (int index = 0; index < 1; index++) {
            MainCanvas.releaseSound(soundIds[0]);
            soundIds[0] = -1;
        }
        clearQueuedSound();
        clearTimer();
    }

    public final void update() {
        // frame times as 16.16 fixed-point seconds
        elapsedTicks = ((long) elapsedMillis << 16) / 1000L;
        // For example, a frameTime of 40 gives 40 * 65536 / 1000 = 2621, with the fraction
        // truncated.
        frameTicks = ((long) frameTime << 16) / 1000L;

        if (!interrupted) {
            // modeTime collects frameTime and modeClockTime collects elapsedMillis, both counted from the
            // last mode entry.
            if (nextState < 0) {
                modeClockTime += elapsedMillis;
                modeTime += frameTime;
                tickState();
            } else {
                // The order matters: the previous mode is saved and counters are zeroed before the
                // enter handler runs, so it sees modeTime == 0.
                previousMode = currentMode;
                currentMode = nextState;
                nextState = -1;
                modeTime = 0;
                modeClockTime = 0;
                enterState();
            }
        } else handleTransition();
    }

    public final void render() {
        if (!interrupted) paintState();
        else drawPausedScreen();
    }

    public final void endFrame() {
        // Teardown runs only after a paint, so the outgoing mode still draws its last frame before
        // exitState clears it.
        if (!interrupted && nextState >= 0) exitState();
    }

    /**
     * Chooses the first screen after start-up: the language menu, a saved entry (35), or a menu
     * picked by audio support.
     */
    private static void chooseStartScreen() {
        loadLanguages();
        // With exactly one language installed it is picked without asking.
        if (langCount == 1) languagePack = languageNames[0];
        if (languagePack == "") {
            nextState = 24;
            return;
        }
        // A failed string load is ignored and start-up goes on.
        try {
            if (languagePack != "") loadStrings(languagePack + ".dat");
        } catch (final IOException e) {
        }
        loadSoftKeyCommands();
        // A positive result from loadSlideList takes priority over the audio routing below.
        if (loadSlideList(1) > 0) {
            nextState = 35;
            return;
        }
        // Mode 13 is used when any audio is available; otherwise mode 19.
        if (soundSupported || musicSupported) nextState = 13;
        else nextState = 19;
    }

    /**
     * Does nothing until the display is visible again, so update() keeps coming back here each
     * frame until then.
     */
    private static void handleTransition() {
        if (MainCanvas.instance.isShown()) {
            MainCanvas.setSoundEnabled(soundOn);
            // Music is restarted for every mode except 1.
            if (soundOn && currentMode != 1) {
                setMusicTrack(musicTrack);
                resumeQueuedSound();
            }

            needsRedraw = true;

            // Modes 7 and 8 reload their content after an interruption.
            if (currentMode == 8 || currentMode == 7) needsReload = true;
            interrupted = false;
            if (currentMode == 2) resumeRedraw = 1;
            MainCanvas.clearInputState();
            mappedKeysHeld = 0;
            mappedKeysPressed = 0;
        }
    }

    private static void drawPausedScreen() {
        clearViewport(0, -13430426);
        setDrawColor(-1);
        setFontMode(73);
        drawTextLines(wrapText(getString(83), screenWidth), 1, -10074949, centerX, centerY, 3);
    }

    private static void initGoodbye() {
        musicPending = false;
        loadTitleImage();
    }

    /**
     * modeTime counts frameTime, so this waits until 2000 of those units have passed since mode
     * 32 was entered.
     */
    private static void updateGoodbye() {
        if (modeTime < 2000) return;
        MainCanvas.setSoundEnabled(false);
        stopAllSound();
        // Sound is silenced and released before loading data set 2, so no track keeps playing into
        // the next screen.
        if (loadSlideList(2) > 0) {
            nextState = 35;
            return;
        }
        requestExit();
    }

    private static void drawGoodbye() {
        clearViewport(0, -16777216);
        drawTitle();
        setDrawColor(-1);
        // The text is centred at three quarters of the height; for example, a screenHeight of 320
        // gives 3 * 320 >>> 2 = 240.
        drawTextLines(wrapText(getString(33), screenWidth), 1, -10074949, centerX, 3 * screenHeight >>> 2, 3);
    }

    private static void initLevelLoad() {
        stopAllSound();
        loadStepIndex = 0;
        sessionActive = false;
    }

    /**
     * levelIndex must be 0 to 4, the length of levelFlags.
     */
    private static int currentLevelFlags() {
        return levelFlags[levelIndex];
    }


    public static int currentState = -1;
    private static boolean isReady;
    private static boolean loadStepRunning;

    // Resource index of each level's data block


    public static byte[] pathTypes;
    public static int unlockMask;
    public static int completedMask;
    public static short difficulty;
    public static int playStartFlags;
    public static int gameFinishState;
    public static boolean finalLevelBeaten;
    public static int keyLayout;
    public static boolean hasProgress;
    public static int[] collectedPickups;
    public static int[] viewportRects;
    public static int clipX;
    public static int clipY;
    public static int centerX;
    public static int centerY;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static int activeMask;
    public static SpriteAnimation font;
    public static int actionCode;
    public static int bonusCount;
    public static int cursorX;
    public static int ammoCount;
    public static int animFrame;
    public static int musicTimer;
    public static int animationTime;
    public static int gameDataState;
    public static int maxHealth;
    public static int maxPower;
    public static int settingSound;
    public static int menuCursor;
    private static SpriteAnimation[] statusBanners;
    public static int objectHealth;
    public static int targetLeft;
    public static int targetRight;
    public static int targetTop;
    public static int targetBottom;
    public static int[] pickupRecords;
    public static int ammoReserve;
    public static int bossHits;
    public static int poolWidth;
    public static int switchBoxLeft;
    public static boolean isEndless;
    public static int[] switchRecords;
    public static int switchLeft;
    public static int switchRight;
    public static int switchTop;
    public static int switchBottom;
    public static int textPageHeight;
    public static int pauseMenuCursor;
    public static boolean aboutMusicPending;
    public static int inputFlags;
    public static int tileMapColumns;
    public static int tileMapRows;
    public static int tileMapWidthPx;
    public static int tileMapHeightPx;

    // Runs one step of the level loading sequence per call
    private static void runLoadStep() {
        // One numbered step runs per call. loadStepIndex advances even when a case does nothing (7,
        // 9, 12 and anything past 18 hit default) or when an IOException is swallowed, so the
        // sequence never stalls on a bad resource.
        loadStep: {
            // loadStepRunning is set before the work and cleared after loadStepIndex moves on, so a
            // nested call during a step does no work of its own and only advances loadStepIndex.
            if (!loadStepRunning) {
                long startTime = System.currentTimeMillis();

                loadStepRunning = true;
                try {
                    switch (loadStepIndex) {
                        case 0:
                            MainCanvas.openResource("/" + "b" + ".mbf");
                            loadPlayerSprites();

                            gameDataState = 1;
                            break loadStep;

                        case 1:
                            dataStream = new DataInputStream(new ByteArrayInputStream(MainCanvas.getResource(
                                    levelPackIds[levelIndex])));
                            break loadStep;

                        case 2:
                            // Skips a fixed six-byte header that precedes the map data.
                            dataStream.skipBytes(6);
                            loadMap(dataStream);
                            break loadStep;

                        case 3:
                            byte flag;
                            // A zero flag byte means no map section is stored for this level.
                            if ((flag = dataStream.readByte()) != 0) {
                                loadMap(tileMapColumns, tileMapRows, dataStream);
                            }
                            break loadStep;

                        case 4:
                            int count;

                            // Each box is four shorts, an int colour and a flag byte, 13 bytes in
                            // all; the unsigned count limits a level to 255 boxes.
                            boxRects = new short[(count = dataStream.readUnsignedByte()) * 4];
                            boxColors = new int[count];
                            boxFlags = new byte[count];

                            int rectIndex = -1;
                            int colorIndex = -1;
                            int flagIndex = -1;

                            while (--count >= 0) {
                                boxRects[++rectIndex] = dataStream.readShort();
                                boxRects[++rectIndex] = dataStream.readShort();
                                boxRects[++rectIndex] = dataStream.readShort();
                                boxRects[++rectIndex] = dataStream.readShort();
                                // The top byte is masked off, so only the 24-bit RGB part of the
                                // stored colour is kept.
                                boxColors[++colorIndex] = dataStream.readInt() & 0xFFFFFF;
                                boxFlags[++flagIndex] = dataStream.readByte();
                            }
                            break loadStep;

                        case 5:
                            pickupBlockCount = 0;
                            travelPathCount = 0;
                            gateCount = 0;
                            switchCount = 0;

                            blockOffsets = new short[(count = dataStream.readUnsignedByte()) << 1];
                            blockData = new byte[count];

                            int index = -1;
                            int blockIndex = -1;

                            while (--count >= 0) {
                                blockOffsets[++index] = dataStream.readShort();
                                blockOffsets[++index] = dataStream.readShort();

                                byte type = dataStream.readByte();

                                blockData[++blockIndex] = type;

                                // The type is a signed byte, so only 0x3F to 0x7F are shifted down
                                // by 0x20 here; 0x5B to 0x5E are therefore counted as level
                                // objects just like 0x3B to 0x3E.
                                if ((type >= 0x11 && type <= 0x1C) || 0x0F == type) {
                                    pickupBlockCount++;
                                }

                                if (type == 1) {
                                    switchCount++;
                                }

                                int code = type;

                                if (type > 0x3E) {
                                    code -= 0x20;
                                }

                                if (code >= 0x3B && code <= 0x3E) {
                                    gateCount++;
                                }
                            }
                            break loadStep;

                        case 6:
                            int rows;

                            rows = count = dataStream.readUnsignedByte();
                            pathPoints = new short[count][];
                            pathTypes = new byte[count];

                            for (int row = 0; row < rows; row++) {
                                count = dataStream.readUnsignedByte();
                                pathPoints[row] = new short[count << 1];

                                int cell = -1;

                                while (--count >= 0) {
                                    short left = dataStream.readShort();
                                    // The right edge is stored one less than read, which makes
                                    // each span inclusive: a pair read as 10, 20 is stored as 10,
                                    // 19.
                                    short right = (short) (dataStream.readShort() - 1);

                                    pathPoints[row][++cell] = left;
                                    pathPoints[row][++cell] = right;
                                }

                                // One trailing byte follows each row's span pairs; rows whose byte
                                // is 0x20 are counted in travelPathCount.
                                pathTypes[row] = dataStream.readByte();

                                if (pathTypes[row] == 0x20) {
                                    travelPathCount++;
                                }
                            }
                            break loadStep;

                        case 8:
                            // All sections of the level stream are read by now; later steps must
                            // not touch dataStream.
                            dataStream.close();
                            dataStream = null;
                            loadObjectTypes();
                            break loadStep;

                        case 10:
                            loadParticleSprites();
                            initHud();

                            switch (currentLevelFlags()) {
                                case 0x800:
                                    loadBossSprites();
                                    break;
                            }
                            break;

                        case 11:
                            break;

                        case 13:
                            loadGates();
                            break loadStep;

                        case 14:
                            initPickups();
                            break loadStep;

                        case 15:
                            initEffects();
                            break loadStep;

                        case 16:
                            loadSwitches();
                            break loadStep;

                        case 17:
                            setMusicTrack(getLevelMusicTrack(levelIndex));

                            MainCanvas.closeResource();
                            break loadStep;

                        case 18:
                            transitionKind = 2;
                            returnState = 0;
                            nextState = 6;
                            break loadStep;

                        default:
                            break loadStep;
                    }

                    // Only cases 10 and 11 leave the switch with a plain break, so only they reach
                    // these two calls; every other case exits through break loadStep and skips
                    // them.
                    loadCastEffects();
                    initTravelPoints();
                } catch (IOException e) {

                }
            }
        }

        loadStepIndex++;
        loadStepRunning = false;

    }

    private static void drawLevelTitle() {
        setViewport(0);

        int height = SNBMidlet_02.screenHeight;
        String[] lines = wrapText(getString(0x3F) + " " + (levelIndex + 1), screenWidth);
        int totalHeight = lineHeight * lines.length;
        int lineY = height - totalHeight;

        height = lineY - lineHeight;

        height -= 8;

        // Title top is 14/32 of the space left above the hint. With screenHeight 320, lineHeight
        // 16 and one line: 320 - 16 - 16 - 8 = 280, and (280 * 14) >> 5 = 122.
        final int y = (height * 14) >> 5;

        clearViewport(0, 0xFF331166);

        int textWidth = maxStringWidth(lines);

        drawFrame((screenWidth - textWidth) >> 1, y, textWidth, lineHeight * lines.length);

        setDrawColor(0xFFFFFFFF);
        drawTextLines(lines, 1, 0xFF6644BB, centerX, y, 0x11);

        // Hint sits 17/32 of that space below the text; in the same example 122 + 16 + ((280 * 17)
        // >> 5) = 122 + 16 + 148 = 286.
        int textEnd = y + ((lineHeight * lines.length) + (((height * 17) >> 5)));

        drawTextAligned(getString(68), 0, 0, centerX, textEnd - 10, 0x11);
        setDrawColor(0xFFDD8899);
        // Progress is a 16.16 fraction of the 18 load steps: at loadStepIndex 9 it is 0x8000, half
        // the bar.
        drawScaledBar(0, SNBMidlet_02.screenHeight - 8, screenWidth, 2, (loadStepIndex << 16) / 18);
    }

    private static int getLevelMusicTrack(int levelIndex) {

        switch (levelIndex) {
            case 0:
                return 0x01;
            case 1:
                return 0x09;
            case 2:
                return 0x01;
            case 3:
                return 0x0B;
            case 4:
                return 0x06;
            case 5:
                return 0x09;
            case 6:
                return 0x02;
            case 7:
                return 0x0B;
            case 8:
                return 0x07;
            case 9:
                return 0x09;
            case 10:
                return 0x03;
            case 11:
                return 0x08;
            case 12:
                return 0x0B;
            case 13:
                return 0x04;
            case 14:
                return 0x09;
            case 15:
                return 0x0B;
            case 16:
                return 0x05;
            case 17:
                return 0x0A;
            case 18:
                return 0x04;
            default:
                // Only levels 0 to 18 have a track; any other index throws.
                throw new ArrayIndexOutOfBoundsException(levelIndex);
        }
    }

    private static void restartPlay() {
        pauseMenuCursor = -2;
        aboutMusicPending = true;

        clearEmitters();

        if ((activeDifficulty == 3 && hasFocus)) {
            hasFocus = false;
        }

        startStage();

        updateCamera(MainCanvas.screenWidth, MainCanvas.screenHeight - 8, tileMapWidthPx, tileMapHeightPx, false);

        if ((playStartFlags & 0x00004000) != 0) {
            initObjects();
        }

        if ((playStartFlags & 0x00080000) != 0) {
            resetGates();
        }

        if ((playStartFlags & 0x00000100) != 0) {
            clearCastEffects();
        }

        if ((playStartFlags & 0x00000200) != 0 && hasProgress) {
            // loadProgress overwrites selectedMagicSlot, so the value chosen before the load is
            // put back unless none was chosen (-1).
            int level = selectedMagicSlot;

            loadProgress();

            if (level != -1) {
                selectedMagicSlot = level;
            }
        }

        // Endless mode never resets or saves stored progress.
        if ((playStartFlags & 0x00000800) != 0 && !isEndless) {
            resetStats();
            hasProgress = false;
            saveProgress();
        }

        if ((playStartFlags & 0x00000400) != 0) {
            deactivateOtherSwitches(-1);
        }

        if ((playStartFlags & 0x00001000) != 0) {
            switch (currentLevelFlags()) {
                case 0x800:
                    resetBossState();
                    break;
            }
        }

        if ((playStartFlags & 0x00002000) != 0) {
            // levelFlags has one entry per resource in levelPackIds; a set 0x800 bit selects
            // particle mode 0, otherwise 1.
            resetPickups((levelFlags[levelIndex] & 0x00000800) != 0 ? 0 : 1);
        }

        // Levels 0 to 3 get upgrade levelIndex + 5 the first time their slot bits are empty, and
        // the result is saved at once so it is granted only once.
        if (levelIndex < 4 && getSlotBits(levelIndex) == 0) {
            applyUpgrade(levelIndex + 5);

            selectedMagicSlot = levelIndex;
            saveProgress();
        }
    }

    private static void releaseLevel() {
        stopAllSound();

        boxRects = null;
        boxColors = null;
        blockOffsets = null;
        blockData = null;
        pathPoints = null;
        pathTypes = null;

        releasePlayerSprites();
        clearMapData();
        releaseObjectData();
        releaseCastEffects();
        releasePickups();
        releaseEffects();
        releaseTravelPoints();
        releaseGates();
        releaseSwitches();
        releaseParticleSprites();
        releaseHud();

        switch (currentLevelFlags()) {
            case 0x800:
                releaseBossSprites();
                break;
        }

        releaseTileData();
    }

    /**
     * Later nextState writes win: the gameOverPending transition to state 6 overrides the canvas and
     * input transitions set first.
     */
    private static void updatePlay() {
        if (MainCanvas.lastEvent == 2) {
            nextState = 2;
        }

        if ((mappedKeysPressed & 0x00001000) != 0) {
            nextState = 11;
        }

        updateKeys();

        if (!gameOverPending) {
            updatePhysics();
        }

        updateEffects();

        updateFlashes();

        // While lightningFreeze is set and no game over is pending, the world is frozen after the overlay
        // update: no camera, objects or collisions.
        if (!gameOverPending && lightningFreeze) {
            return;
        }

        if (playerState != 13) {
            updateCamera(MainCanvas.screenWidth, MainCanvas.screenHeight - 8, tileMapWidthPx, tileMapHeightPx, true);
        }

        updateObjects();
        updatePickups();
        updateGates();
        updateTravelPoints();

        if (liveEffectCount > 0) {
            updateCastEffects();
            checkCastHits();
        }

        updateSwitches();
        updateEmitters();

        if (!gameOverPending && playerState != 13) {
            checkPickupCollisions();

            // playerState 15 to 17 skip switch, attack and object contact checks; 13 also skips
            // pickup checks and camera follow.
            if (playerState != 16 && playerState != 17 && playerState != 15) {
                checkSwitchCollisions();

                if (playerState == 6) {
                    checkPlayerAttack();
                }

                if (playerState != 12 && invulnTimer <= 0) {
                    checkObjectContacts();
                }
            }
        }

        updateHud();

        if (gameOverPending) {
            transitionKind = 3;
            returnState = 1;
            nextState = 6;
        }

        switch (currentLevelFlags()) {
            case 0x800:
                updateBoss();
                break;
        }
    }

    private static void checkObjectContacts() {
        if (playerState >= 15 && playerState <= 17) {
            return;
        }

        setPlayerHitbox(2, playerPixelX, playerPixelY);

        int type;

        int length = entityTable.length;
        // entityTable holds 18 ints per entity with the type first; it is walked from the last
        // entity down.
        while ((length -= 18) >= 0) {
            if ((type = entityTable[length]) != 1 && type != 4) {
                continue;
            }

            loadObjectState(length);

            // Overlap is inclusive on all four edges; the entity state is written back only when
            // it was hit.
            if (setObjectBounds(1) && hitLeft <= objectRight && hitRight >= objectLeft && hitTop <= objectBottom
                    && hitBottom >= objectTop) {

                damagePlayer(lookupObjectStat(3, 0), playerFixedX - objectFixedX);

                saveObjectState(length);
            }
        }
    }

    private static void checkPickupCollisions() {
        setPlayerHitbox(2, playerPixelX, playerPixelY);

        int mask = tileRangeMask(hitLeft, hitRight, hitTop, hitBottom);

        int length = pickupRecords.length;
        // pickupRecords holds 5 ints per pickup: state, upgrade id, and at offset 4 a tile mask
        // that rejects pickups outside the player's tiles before the box test.
        while ((length -= 5) >= 0) {
            if (pickupRecords[length] != 1 || (mask & pickupRecords[length + 4]) == 0) {
                continue;
            }

            setPickupBounds(length);

            if (pickupLeft <= hitRight && pickupRight >= hitLeft && pickupTop <= hitBottom && pickupBottom >= hitTop) {
                collectPickup(length);
                applyUpgrade(pickupRecords[length + 1]);
            }
        }
    }

    private static void checkSwitchCollisions() {
        setPlayerHitbox(2, playerPixelX, playerPixelY);

        int mask = tileRangeMask(hitLeft, hitRight, hitTop, hitBottom);

        int length = switchRecords.length;
        // switchRecords holds 4 ints per switch; only entries whose first int is 0 are tested, and
        // offset 3 is the tile mask used for early rejection.
        while ((length -= 4) >= 0) {
            if (switchRecords[length] != 0 || (mask & switchRecords[length + 3]) == 0) {
                continue;
            }

            setSwitchBounds(length);

            if (switchBoxLeft <= hitRight && switchRight >= hitLeft && switchTop <= hitBottom && switchBottom >= hitTop) {
                activateSwitch(length);
                setCheckpoint(length);
            }
        }
    }

    private static void checkPlayerAttack() {
        // With no valid hitbox there is nothing to overlap, so no entity is tested.
        if (!setPlayerHitbox(1, playerPixelX, playerPixelY)) {
            return;
        }

        int type;

        int length = entityTable.length;
        while ((length -= 18) >= 0) {
            if ((type = entityTable[length]) != 1 && type != 4) {
                continue;
            }

            loadObjectState(length);
            setObjectBounds(2);

            if (hitLeft <= objectRight && hitRight >= objectLeft && hitTop <= objectBottom && hitBottom >= objectTop) {

                int value;
                // Only a positive attack damage deals damage and raises event 0x0E; the entity
                // state is saved on any overlap.
                if ((value = lookupObjectStat(1, 0)) > 0) {
                    damageObject(objectFixedX - playerFixedX, value);

                    handlePlayerEvent(0x0E, 0);
                }

                saveObjectState(length);
            }
        }
    }

    private static void checkCastHits() {
        int type;

        int length = effectData.length;
        // effectData holds 8 ints per effect: type, a motion argument at offset 1 and an x
        // position at offset 2 used for the knockback direction.
        while ((length -= 8) >= 0) {
            if ((type = effectData[length]) != 1) {
                continue;
            }

            computeEffectBounds(length);

            int objectOffset = entityTable.length;
            while ((objectOffset -= 18) >= 0) {
                if ((type = entityTable[objectOffset]) != 1 && type != 4 && type != 2) {
                    continue;
                }

                loadObjectState(objectOffset);

                // Entities whose objectHealth has run out are not hit by effects.
                if (objectHealth <= 0) {
                    continue;
                }

                setObjectBounds(2);

                if (effectLeft <= objectRight && effectRight >= objectLeft && effectTop <= objectBottom
                        && effectBottom >= objectTop) {

                    int value;
                    if ((value = lookupObjectStat(2, effectData[length + 1])) > 0) {
                        damageObject(objectFixedX - effectData[length + 2], value);
                    }

                    saveObjectState(objectOffset);

                    // The effect is removed on any overlap; the flag tells whether damage was
                    // dealt.
                    removeEffect(length, value > 0);
                }
            }
        }
    }

    /**
     * Layers are drawn back to front, so this order is the visual stacking order; the player is
     * left out while an action is pending.
     */
    private static void renderScene() {
        drawPlayHud();

        setViewport(2);

        drawBoxes(0x00000003);
        drawMap(cameraX, cameraY, viewWidth, viewHeight);
        drawEffects(1);

        switch (currentLevelFlags()) {
            case 0x800:
                drawBoss();
                break;
        }

        drawPickups();
        drawTravelPoints();
        drawGates();
        drawSwitches();
        drawObjects();

        if (liveEffectCount > 0) {
            drawCastEffects();
        }

        drawEffects(2);

        if (!gameOverPending) {
            drawPlayer();
        }

        drawEmitters();
        drawFlashes();
    }

    // Fills the visible part of every box whose flags match
    private static void drawBoxes(int flag) {
        // boxRects holds x, y, width, height per box, so box b starts at index b * 4.
        int count = boxColors.length;
        for (int b = 0; b < count; b++) {
            if ((boxFlags[b] & flag) != 0) {
                int off = (b << 2);
                short boxX = boxRects[off++];
                int dy = boxRects[off++] - cameraY;
                int dx;

                // Boxes that start right of or below the view are skipped before any clipping.
                if ((dx = boxX - cameraX) < viewWidth && dy < viewHeight) {

                    int srcX = dx;
                    // endX and endY are inclusive. A box at x -10 with width 30 and cameraX 0
                    // gives endX 19, dx clamped to 0 and a fill width of 20.
                    int endX = dx + boxRects[off++] - 1;
                    int srcY = dy;
                    int endY = dy + boxRects[off] - 1;

                    // Boxes ending left of or above the view are skipped; only the visible part is
                    // filled.
                    if (endX >= 0 && endY >= 0) {
                        if (dx < 0) {
                            dx = 0;
                        }

                        if (endX >= viewWidth) {
                            endX = viewWidth - 1;
                        }

                        if (dy < 0) {
                            dy = 0;
                        }

                        if (endY >= viewHeight) {
                            endY = viewHeight - 1;
                        }

                        int w = endX - dx + 1;
                        int h = endY - dy + 1;

                        setDrawColor(boxColors[b]);
                        MainCanvas.g.fillRect(dx, dy, w, h);
                    }
                }
            }
        }
    }

    private static void loadSettings() {
        DataInputStream stream;

        try {
            byte[] data;

            if ((data = MainCanvas.loadRecord("p")) == null) {
                throw new IOException();
            }

            short version;
            // The record must start with the 0x2779 marker; a missing, short or mismatched record
            // falls through to the defaults below.
            if ((version = (stream = new DataInputStream(new ByteArrayInputStream(data))).readShort()) != 0x2779) {
                throw new Exception();
            }

            if (version >= 1) {
                soundOn = stream.readBoolean();
                vibrationOn = stream.readBoolean();
                // Fields are read in the order saveSettings writes them; both methods must change
                // together.
                languagePack = stream.readUTF();

                keyLayout = stream.readInt();
            }
        } catch (Exception e) {
            soundOn = false;
            vibrationOn = false;
            languagePack = "";
            keyLayout = -1;
        }
    }

    private static void saveSettings() {
        DataOutputStream out;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            (out = new DataOutputStream(bytes)).writeShort(0x2779);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeUTF(languagePack);

            out.writeInt(keyLayout);

            MainCanvas.saveRecord("p", bytes.toByteArray());
        } catch (Exception e) {
            // On any write failure the record is written with null data.
            MainCanvas.saveRecord("p", null);
        }
    }

    private static void loadProgress() {
        if (isEndless) {
            return;
        }

        DataInputStream stream;

        try {
            byte[] data;

            if ((data = MainCanvas.loadRecord("g")) == null) {
                throw new IOException();
            }

            short version;

            // Progress records start with 0x2777; any read failure resets every stored field to
            // its default.
            if ((version = (stream = new DataInputStream(new ByteArrayInputStream(data))).readShort()) != 0x2777) {
                throw new Exception();
            }

            if (version >= 1) {
                // levelIndex is stored as one byte, so only values 0 to 255 survive a save and
                // load.
                levelIndex = stream.read();
                magicLevels = stream.readInt();
                hasProgress = stream.readBoolean();
                difficulty = stream.readShort();
                activeDifficulty = difficulty;
                unlockMask = stream.readInt();
                completedMask = stream.readInt();
                gameFinishState = stream.readInt();
                finalLevelBeaten = stream.readBoolean();
                // Exactly 20 slots are read here and written by saveProgress; the two counts must
                // match.
                collectedPickups = new int[20];

                for (int slot = 0; slot < 20; slot++) {
                    collectedPickups[slot] = stream.readInt();
                }

                maxHealth = stream.readInt();
                maxPower = stream.readInt();
                selectedMagicSlot = stream.readInt();
            }
        } catch (Exception e) {
            levelIndex = 0;
            magicLevels = 0;
            hasProgress = false;
            difficulty = 1;
            activeDifficulty = difficulty;
            resetStats();
            gameFinishState = 0;
            finalLevelBeaten = false;
            maxHealth = 0x012C0000;
            maxPower = 0x012C0000;
            selectedMagicSlot = -1;
        }
    }

    private static void saveProgress() {
        if (isEndless) {
            return;
        }

        DataOutputStream out;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            (out = new DataOutputStream(bytes)).writeShort(0x2777);
            // Field order here must match loadProgress exactly.
            out.write(levelIndex);
            out.writeInt(magicLevels);
            out.writeBoolean(hasProgress);
            out.writeShort(difficulty);
            out.writeInt(unlockMask);
            out.writeInt(completedMask);
            out.writeInt(gameFinishState);
            out.writeBoolean(finalLevelBeaten);

            for (int slot = 0; slot < 20; slot++) {
                out.writeInt(collectedPickups[slot]);
            }

            out.writeInt(maxHealth);
            out.writeInt(maxPower);
            out.writeInt(selectedMagicSlot);

            MainCanvas.saveRecord("g", bytes.toByteArray());
        } catch (Exception e) {
            MainCanvas.saveRecord("g", null);
        }
    }

    private static void resetStats() {
        unlockMask = 0;
        completedMask = 0;
        // A slot value of -1 marks an empty slot.
        collectedPickups = new int[20];

        for (int slot = 0; slot < 20; slot++) {
            collectedPickups[slot] = -1;
        }

        levelIndex = 0;
    }

    private static void loadFontSprite() {
        // The archive and font are loaded once; later calls do nothing while font is set.
        if (font == null) {
            try {
                MainCanvas.openResource("/" + "b" + ".mbf");
                font = loadSprite(0x64, null, null, false, false);

                MainCanvas.closeResource();
            } catch (Exception e) {
                GameLoop.requestExit();
            }
        }
    }

    private static void setOkCommand() {
        byte[] data = { 0 };
        String[] lines = { "OK" };
        commandLabels = lines;

        MainCanvas.loadCommands(data);
    }

    private static void loadSoftKeyCommands() {
        // The six codes pair one to one with the six entries of lines below.
        byte[] data = {
                0x00,
                0x01,
                0x02,
                0x00,
                0x01,
                0x01
        };

        String[] lines = {
                getString(0x4A),
                getString(0x01),
                getString(0x46),
                getString(0x48),
                getString(0x04),
                ">>"
        };
        commandLabels = lines;

        MainCanvas.loadCommands(data);
    }

    private static void initViewports() {
        // Four viewports of four ints each (x, y, width, height): 0 is the full canvas, 1 the
        // 8-pixel strip at the bottom, 2 the area above that strip, 3 the full canvas again.
        if (viewportRects == null) {
            viewportRects = new int[0x10];
        }

        viewportRects[0x00] = 0;
        viewportRects[0x01] = 0;
        viewportRects[0x02] = MainCanvas.screenWidth;
        viewportRects[0x03] = MainCanvas.screenHeight;
        viewportRects[0x04] = 0;
        viewportRects[0x05] = MainCanvas.screenHeight - 8;
        viewportRects[0x06] = MainCanvas.screenWidth;
        viewportRects[0x07] = 8;
        viewportRects[0x08] = 0;
        viewportRects[0x09] = 0;
        viewportRects[0x0A] = MainCanvas.screenWidth;
        viewportRects[0x0B] = MainCanvas.screenHeight - 8;
        viewportRects[0x0C] = 0;
        viewportRects[0x0D] = 0;
        viewportRects[0x0E] = MainCanvas.screenWidth;
        viewportRects[0x0F] = MainCanvas.screenHeight - 0;
    }

    private static void setViewport(int index) {
        int viewIndex = index;
        // Valid indexes are 0 to 3; centerX and centerY are relative to the chosen viewport.
        int offset = index << 2;
        clipX = viewportRects[offset];
        clipY = viewportRects[++offset];
        screenWidth = viewportRects[++offset];
        screenHeight = viewportRects[++offset];

        MainCanvas.setViewport(clipX, clipY, screenWidth, screenHeight);

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    private static void clearViewport(int index, int color) {
        setViewport(index);
        setDrawColor(color);
        MainCanvas.g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawSoftKeyLabels() {
        // 0x24 and 0x28 equal the MIDP Graphics anchors BOTTOM|LEFT and BOTTOM|RIGHT.
        drawSoftKeyLabel(MainCanvas.getSoftKeyCommand(0), 1, screenHeight - 1, 0x24);
        drawSoftKeyLabel(MainCanvas.getSoftKeyCommand(1), screenWidth - 1, screenHeight - 1, 0x28);
    }

    // Per soft key (left, right): the command whose label it shows, and the label's bottom on the
    // canvas. A new label, or one in a new place, first clears the old one, which a screen that is
    // not repainted (the pause menu, drawn over the page before it) would still show.
    private static final int[] shownLabels = { -1, 0, -1, 0 };

    // Draws the label of the command bound to a soft key; -1 means no command is bound.
    private static void drawSoftKeyLabel(int command, int x, int y, int anchor) {
        Graphics g = MainCanvas.g;
        int side = (anchor & 8) >> 2;
        int shown = shownLabels[side];
        int bottom = y + g.getTranslateY();
        if (shown >= 0 && (shown != command || shownLabels[side + 1] != bottom)) {
            int width = stringWidth(commandLabels[shown]) + 1;
            int top = shownLabels[side + 1] - g.getTranslateY() - lineHeight;
            g.setClip(0, top, screenWidth, lineHeight + 2);
            setDrawColor(255 << 24);
            g.fillRect(side == 0 ? x : x + 1 - width, top, width, lineHeight + 2);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        shownLabels[side] = command;
        shownLabels[side + 1] = bottom;
        if (command < 0) return;
        setDrawColor(-1);
        drawTextAligned(commandLabels[command], 1, -10074949, x, y, anchor);
    }

    public static int activeIndex = -1;
    public static short[] levelData;
    public static int loopCount;
    public static int viewOffsetX;
    public static int viewOffsetY;
    private static int waitTicks;
    private static SpriteAnimation[] spriteCache;
    public static int statusValue0;
    public static int statusValue1;
    public static int statusValue2;
    public static int statusValue3;
    public static int statusValue4;
    public static int statusValue5;
    public static int statusValue6;
    public static int statusValue7;
    public static int statusValue8;
    public static int statusValue9;
    public static int statusValue10;
    public static int statusValue11;
    public static int statusValue12;
    public static int statusValue13;
    public static int statusValue14;
    public static int statusValue15;
    public static int statusValue16;
    public static int statusValue17;
    public static int statusValue18;
    public static int statusValue19;
    public static int statusValue20;
    public static int statusValue21;
    public static int[] emitterSlots;
    public static int[] flashSlots;
    public static SpriteAnimation emitterSheet;
    public static SpriteAnimation auraSheet;
    private static ScanMap[] emitterAnimations;
    private static ScanMap powerUpAnimation;
    private static int powerUpFrame;
    private static int shownPower;
    private static int shownMaxPower;
    private static int shownHealth;
    private static int shownMaxHealth;
    private static int shownMagicLevel;
    private static int dirtyFlags;
    private static int barFlashing;
    private static int flashTicks;
    private static SpriteAnimation hudSheet;
    public static int storyTransitionKind;
    public static boolean storyLastPageShown;
    public static boolean aboutLastPageShown;
    public static String[][] textLines;
    public static String[] textSource;
    public static int[] textCommands;
    public static String[] pageTitleLines;
    public static String[] firstHalfLines;
    public static String[] secondHalfLines;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static SpriteAnimation textFont;
    private static int[] pageLengths;
    private static int pageIndex;
    private static int commandOffset;
    private static int scrollable;
    private static int[] textColors;
    private static int textAlign;
    private static int textValign;
    private static int textFlags;
    public static boolean singleLine;
    public static boolean messageBoxOpen;
    public static int colorLight;
    public static int maxLevel;
    public static int nextKeyMask;
    public static int prevKeyMask;
    public static int cursor;
    private static int[] itemStates;
    private static int[] itemWidths;
    private static int menuBoxHeight;
    private static int maxWidth;
    public static int colorScheme;
    private static int menuX;
    private static int menuClearArg;
    public static boolean menuVisible;

    /**
     * emitterSlots holds five records of six ints, walked from the last: [0] active flag, [1]
     * sprite index, [2] frame, [3] x in 16.16 rounded to pixels, [5] y in pixels.
     */
    private static void drawEmitters() { int idx = 30; while (true) { idx -= 6; if (idx < 0) return; if (emitterSlots[idx] == 0) continue; emitterAnimations[emitterSlots[idx+1]].drawSegments(emitterSlots[idx+2], emitterSheet, (emitterSlots[idx+3] + 0x8000 >> 16) - cameraX, emitterSlots[idx+5] - cameraY, 0); } }

    /**
     * flashSlots holds three pairs of state and countdown. The first free pair from the end
     * takes the request; when all three are busy it is dropped.
     */
    private static void queueFlash(int delayMillis) { int idx = 6; while (true) { idx -= 2; if (idx < 0) return; if (flashSlots[idx] == 0) { flashSlots[idx++] = 1; flashSlots[idx] = delayMillis; return; } } }

    /**
     * State 1 counts its second value down by frameTime and becomes 2 at zero or below; state 2
     * lasts one update, then the pair is free again.
     */
    private static void updateFlashes() { int idx = 6; while (true) { idx -= 2; if (idx < 0) return; int cur; if ((cur = flashSlots[idx]) == 0) continue; if (cur == 1) { if ((flashSlots[idx+1] -= frameTime) <= 0) cur = 2; } else if (cur == 2) cur = 0; flashSlots[idx] = cur; } }

    /**
     * Each pair in state 2 paints the view once, so a flash shows for exactly one frame.
     */
    private static void drawFlashes() { setDrawColor(-1); int idx = 6; while (true) { idx -= 2; if (idx < 0) return; if (flashSlots[idx] != 2) continue; MainCanvas.g.fillRect(0, 0, viewWidth, viewHeight); } }

    private static void advancePowerUpAura() {
        powerUpFrame = powerUpAnimation.advance(powerUpFrame, frameTime);
    }

    private static void drawPowerUpAura() {
        powerUpAnimation.drawSegments(powerUpFrame, auraSheet, playerPixelX - cameraX, playerPixelY - cameraY, 0);
    }

    private static void initHud() throws IOException {
        hudSheet = loadSprite(99, null, null, false, false);
        shownPower = power;
        shownMaxPower = maxPower;
        shownHealth = health;
        shownMaxHealth = maxHealth;
        shownMagicSlot = selectedMagicSlot;
        shownMagicLevel = getSlotBits(selectedMagicSlot) - 1;
        // Bits: 1 right bar pair, 2 left bar pair, 4 level icons, 8 background and frames. 15
        // forces a full first draw, and the snapshot above keeps updateHud from seeing a change on
        // its first call.
        dirtyFlags = 15;
        barFlashing = 0;
    }

    private static void releaseHud() {
        hudSheet = null;
    }

    private static void updateHud() {
        if (shownPower != power || shownMaxPower != maxPower) {
            shownPower = power;
            shownMaxPower = maxPower;
            dirtyFlags |= 1;
        }
        if (shownHealth != health || shownMaxHealth != maxHealth) {
            // A drop in health starts a flash lasting 300 units of frameTime; any rise cancels it.
            if (shownHealth > health) {
                barFlashing = 1;
                flashTicks = 300;
            } else {
                barFlashing = 0;
            }
            shownHealth = health;
            shownMaxHealth = maxHealth;
            dirtyFlags |= 2;
        }
        if (barFlashing > 0) {
            flashTicks -= frameTime;
            if (flashTicks <= 0) {
                barFlashing = 0;
                flashTicks = 0;
            }
        }
        int magicLevel = getSlotBits(selectedMagicSlot) - 1;
        if (shownMagicSlot != selectedMagicSlot || shownMagicLevel != magicLevel) {
            shownMagicSlot = selectedMagicSlot;
            shownMagicLevel = magicLevel;
            dirtyFlags |= 4;
        }
    }

    private static void drawPlayHud() {
        setViewport(1);
        Graphics g;
        (g = MainCanvas.g).setColor(255 << 24);
        g.fillRect(0, 0, screenWidth, 1);
        // needsRedraw forces every part to repaint; otherwise nothing past the top line is drawn
        // while no bit is set.
        if (needsRedraw) {
            dirtyFlags = 15;
            needsRedraw = false;
        } else if (dirtyFlags == 0) return;

        int leftWidth = hudSheet.getWidth(1);
        int rightWidth = hudSheet.getWidth(0);
        int barWidthFull = hudSheet.getWidth(14);
        int barWidth = barWidthFull - 2;

        if ((dirtyFlags & 8) != 0) {
            g.setColor(255 << 24);
            g.fillRect(0, 1, screenWidth, screenHeight - 1);
            drawSprite(hudSheet, 1, 1, 2, 0);
            drawSprite(hudSheet, 14, 1 + (leftWidth + 1), 2, 0);
            // Same formula as the right bar's barLeft below; screenWidth 176 gives 80.
            int labelX = 38 + (screenWidth - 92) / 2;
            drawSprite(hudSheet, 0, labelX, 2, 0);
            drawSprite(hudSheet, 14, labelX + (rightWidth + 1), 2, 0);
            dirtyFlags &= 0xFFFFFFF7;
        }

        if ((dirtyFlags & 2) != 0) {
            // Fill values are divided by 45875200 into a 16.16 ratio: a fill of 22937600 gives
            // 32768, one half, and on a 40-pixel bar (32768 * 40 + 32768) >> 16 = 20 pixels.
            int healthRatio = (int) (((long) shownHealth << 16) / 45875200L);
            // Adding 32768 before the shift rounds to the nearest pixel.
            int healthWidth = healthRatio * barWidth + 32768 >> 16;
            int maxHealthRatio = (int) (((long) shownMaxHealth << 16) / 45875200L);
            int maxHealthWidth = maxHealthRatio * barWidth + 32768 >> 16;
            int barLeft = leftWidth + 2 + 1;
            g.setColor(255 << 24);
            g.fillRect(barLeft, 3, barWidth, 3);
            g.setColor(-10072983);
            g.fillRect(barLeft, 3, maxHealthWidth, 3);
            if (barFlashing == 0) g.setColor(-325045);
            else g.setColor(-1);
            g.fillRect(barLeft, 3, healthWidth, 3);
            g.setColor(-3471298);
            g.fillRect(barLeft, 3, healthWidth, 1);
            // While the bar flashes, bit 2 stays set, so the bar is redrawn every frame and gets
            // its normal colour on the first draw after the flash ends.
            if (barFlashing == 0) dirtyFlags &= 0xFFFFFFFD;
        }

        if ((dirtyFlags & 1) != 0) {
            int powerRatio = (int) (((long) shownPower << 16) / 45875200L);
            int powerWidth = powerRatio * barWidth + 32768 >> 16;
            int maxPowerRatio = (int) (((long) shownMaxPower << 16) / 45875200L);
            int maxPowerWidth = maxPowerRatio * barWidth + 32768 >> 16;
            int barLeft = 38 + (screenWidth - 92) / 2 + 2 + rightWidth;
            g.setColor(255 << 24);
            g.fillRect(barLeft, 3, barWidth, 3);
            g.setColor(-10072983);
            g.fillRect(barLeft, 3, maxPowerWidth, 3);
            g.setColor(-8855464);
            g.fillRect(barLeft, 3, powerWidth, 3);
            g.setColor(-13070272);
            g.fillRect(barLeft, 3, powerWidth, 1);
            dirtyFlags &= 0xFFFFFFFE;
        }

        if ((dirtyFlags & 4) != 0) {
            g.setColor(255 << 24);
            g.fillRect(screenWidth - 16, 0, 16, 8);
            // Only levels 0 to 3 have a slot frame (2 to 5); bit 4 is cleared either way.
            if (shownMagicSlot >= 0 && shownMagicSlot < 4) {
                int slot = 2 + shownMagicSlot;
                int slotWidth = hudSheet.getWidth(slot);
                int slotX = screenWidth - 1 - slotWidth;
                drawSprite(hudSheet, slot, slotX, 1, 0);
                int afterSlotX = slotX - (hudSheet.getWidth(10) + 1);
                drawSprite(hudSheet, 10, afterSlotX, screenHeight - 1, 32);
                int tierIndex = 11 + shownMagicLevel;
                int tierX = afterSlotX - (hudSheet.getWidth(tierIndex) + 1);
                drawSprite(hudSheet, tierIndex, tierX, 2, 0);
            }
            dirtyFlags &= 0xFFFFFFFB;
        }
    }

    private static void initStory() throws IOException {
        storyLastPageShown = false;
        setViewport(0);
        storyTransitionKind = 3;
        int[] itemFlags;
        if (levelIndex < 1) {
            menuItems = new String[]{getString(30), getString(31), getString(32)};
            // Each item is preceded by command 10, so every entry gets a page of its own.
            itemFlags = new int[]{10,0,0,0, 10,0,0,1, 10,0,0,2};
        } else {
            menuItems = new String[]{getString(25), getString(26), getString(27), getString(28), getString(29)};
            itemFlags = new int[]{10,0,0,0, 10,0,0,1, 10,0,0,2, 10,0,0,3, 10,0,0,4};
        }
        layoutText(menuItems, itemFlags, null, 0, 0, screenWidth, screenHeight - 9, 1, -1, -15790321, -1, 0, 0, 3);
        setMusicTrack(13);
        queueSound(soundIds[0], -1);
    }

    private static void updateStory() {
        if (!storyLastPageShown) {
            // Latches once the last page is reached, so the soft key is shown only once.
            storyLastPageShown = !hasMoreText();
            if (storyLastPageShown) {
                MainCanvas.resetCommandState();
                MainCanvas.runCommand(0);
            }
        }
        if (MainCanvas.lastEvent == 3 || MainCanvas.lastEvent == 0 || (MainCanvas.keysPressed & 0x20040) != 0) {
            if (!hasMoreText()) {
                if (levelIndex < 1) { transitionKind = storyTransitionKind; nextState = 6; returnState = 27; }
                else { transitionKind = storyTransitionKind; returnState = 36; nextState = 6; }
                stopAllSound();
            } else advanceText();
        }
        if (MainCanvas.lastEvent == 4) { if (levelIndex < 1) nextState = 27; else nextState = 36; stopAllSound(); }
    }

    private static void drawStory() { clearBackground(); drawText(); }

    /**
     * The version line is used only when both properties exist, though only the version is
     * printed. The menu opens only the first time this runs outside scene 19.
     */
    private static void showAboutMenu() { setViewport(0); String version = GameLoop.instance.getAppProperty("MIDlet-Version"); String vendor = GameLoop.instance.getAppProperty("MIDlet-Vendor"); String[] lines; int[] flags; if (version != null && vendor != null) { lines = new String[]{getString(0), getString(17), getString(18), getString(19), getString(20), getString(21), getString(22), new StringBuffer().append(getString(23)).append(" ").append(version).append('\n').toString(), getString(24)}; flags = new int[]{2,0,0,1, 0,2,0,3, 0,4,0,5, 0,6,0,7, 2,0,0,8}; } else { lines = new String[]{getString(0), getString(17), getString(18), getString(19), getString(20), getString(21), getString(22), getString(24)}; flags = new int[]{2,0,0,1, 0,2,0,3, 0,4,0,5, 0,6, 2,0, 0,7}; } layoutText(lines, flags, null, 0, 0, screenWidth, screenHeight - font.getHeight(0), 1, -1, -8926, -1, 0, 0, 3); if (previousMode == 19) { MainCanvas.runCommand(3); MainCanvas.runCommand(1); } if (previousMode != 19 && aboutMusicPending) { setMusicTrack(0); queueSound(soundIds[0], 1); aboutMusicPending = false; } aboutLastPageShown = false; }

    private static void updateAbout() { if (MainCanvas.lastEvent == 1) nextState = 19; if (!aboutLastPageShown) { aboutLastPageShown = !hasMoreText(); if (aboutLastPageShown) { MainCanvas.resetCommandState(); MainCanvas.runCommand(0); } } if (MainCanvas.lastEvent == 3 || (MainCanvas.keysPressed & 0x20040) != 0 || MainCanvas.lastEvent == 0) { if (!hasMoreText()) nextState = 19; else advanceText(); } }

    private static void drawAbout() { if (nextState < 0) { clearBackground(); drawText(); } }

    private static void releaseAbout() { clearText(); }

    /**
     * pageLengths[0] stays 0, so the advanceText call below lays out the first real page at
     * pageIndex 1, and at most 29 pages fit. With null commands every string becomes a plain
     * command 0 in order: three strings give {0,0, 0,1, 0,2}. textColors holds three colours:
     * normal for command 0, selected for command 1, and the one used for the title.
     */
    private static void layoutText(String[] src, int[] commands, SpriteAnimation fnt, int x, int y, int w, int h, int loop, int normalColor, int selectedColor, int disabledColor, int halign, int valign, int style) { pageTitleLines = null; textColors = new int[3]; textColors[0] = normalColor; textColors[1] = selectedColor; textColors[2] = disabledColor; textFlags = style; textAlign = halign; textValign = valign; commandOffset = 0; scrollTimer = 0; pageLengths = new int[30]; layoutX = x; layoutY = y; layoutWidth = w; layoutHeight = h; if (commands == null) { commands = new int[src.length * 2]; for (int index = 0; index < src.length; index++) { commands[index * 2] = 0; commands[index * 2 + 1] = index; } } textCommands = commands; textFont = fnt; textSource = src; textLines = new String[src.length][]; scrollable = loop; pageIndex = 0; advanceText(); }

    private static void drawText() {
        int scrY = 0;
        int useCustom = 0;
        int customColor = 0;
        int y = layoutY;
        int x = layoutX;
        if (pageTitleLines != null) {
            setDrawColor(textColors[2]);
            drawTitleLines(layoutY, pageTitleLines, textColors[2], 1, -10074949);
            y += titleBlockHeight(pageTitleLines);
        }
        setFontMode(fontMode);
        if ((textFlags & 1) != 0) x += layoutWidth >> 1;
        if ((textFlags & 8) != 0) x += layoutWidth;
        if ((textFlags & 2) != 0) y += layoutHeight - textPageHeight >> 1;
        if ((textFlags & 32) != 0) y += layoutHeight - textPageHeight;
        // Keeps bits 1, 4 and 8 and adds 16; vertical placement is done here by moving y, using
        // textPageHeight, the page height measured by advanceText.
        int drawFlags = textFlags & 13 | 16;
        while (scrY < pageLengths[pageIndex]) {
            switch (textCommands[commandOffset + scrY]) {
                case 0: {
                    if (useCustom != 0) setDrawColor(customColor);
                    else setDrawColor(textColors[0]);
                    int lineIndex = textCommands[commandOffset + scrY + 1];
                    drawTextLines(textLines[lineIndex], textAlign, textValign, x, y, drawFlags);
                    y += lineHeight * textLines[lineIndex].length;
                    break;
                }
                case 1: {
                    if (useCustom != 0) setDrawColor(customColor);
                    else setDrawColor(textColors[1]);
                    int lineIndex = textCommands[commandOffset + scrY + 1];
                    drawTextLines(textLines[lineIndex], textAlign, textValign, x, y, drawFlags);
                    y += lineHeight * textLines[lineIndex].length;
                    break;
                }
                // A colour set by command 3 stays in force for the rest of the page.
                case 3:
                    useCustom = 1;
                    customColor = textCommands[commandOffset + scrY + 1];
                    break;
                case 7:
                    drawSprite(textFont, textCommands[commandOffset + scrY + 1], x, y, drawFlags);
                    y += textFont.getHeight(textCommands[commandOffset + scrY + 1]);
                    break;
                case 11:
                case 12: {
                    if (useCustom != 0) setDrawColor(customColor);
                    else setDrawColor(textColors[0]);
                    String[] toDraw = firstHalfLines;
                    if (textCommands[commandOffset + scrY] == 12) toDraw = secondHalfLines;
                    drawTextLines(toDraw, textAlign, textValign, x, y, drawFlags);
                    // Both halves advance by the left half's height; command 12 always ends its
                    // page, so nothing is drawn below it.
                    y += lineHeight * firstHalfLines.length;
                }
                // commands 9, 11 and 12 occupy a single slot
                case 9:
                    --scrY;
                    break;
                default:
                    break;
            }
            scrY += 2;
        }
    }

    /**
     * With scrollable 0 the page advances by itself once scrollTimer passes 5000, and the result
     * says whether the current page still has commands; otherwise it says whether a later page
     * exists.
     */
    private static boolean hasMoreText() { scrollTimer += elapsedMillis; if (scrollable == 0) { if (scrollTimer > 5000) advanceText(); if (commandOffset < textCommands.length) return true; return false; } if (commandOffset + pageLengths[pageIndex] < textCommands.length) return true; return false; }

    private static void advanceText() {
        scrollTimer = 0;
        commandOffset += pageLengths[pageIndex];
        ++pageIndex;
        int offset = commandOffset;
        int nextEndOffset = commandOffset;
        int usedHeight = 0;
        // A title kept from an earlier page is charged to this page's height, unless this page
        // opens with its own command 2, which replaces it.
        if (pageTitleLines != null && offset < textCommands.length && textCommands[offset] != 2) {
            usedHeight = 0 + titleBlockHeight(pageTitleLines);
        }
        int availableRemaining = layoutHeight - usedHeight;
        boolean pageFull = false;
        int itemCount = 0;
        while (!pageFull && usedHeight < layoutHeight && offset < textCommands.length) {
            boolean isEndPoint = true;
            switch (textCommands[offset]) {
                // Falls into case 0 for layout, but a page may not end right after a command-1
                // item unless it is the last command.
                case 1:
                    isEndPoint = false;
                case 0: {
                    int index = textCommands[offset + 1];
                    if (singleLine) {
                        textLines[index] = new String[1];
                        textLines[index][0] = textSource[index];
                    } else {
                        textLines[index] = wrapText(textSource[index], layoutWidth);
                    }
                    int itemHeight;
                    if ((itemHeight = lineHeight * textLines[index].length) >= availableRemaining) {
                        // too tall for the page: split the item into two halves shown as commands 11 and 12
                        textCommands[offset] = 11;
                        textCommands[offset + 1] = 12;
                        int half;
                        firstHalfLines = new String[half = textLines[index].length / 2];
                        secondHalfLines = new String[textLines[index].length - half];
                        for (int col = 0; col < textLines[index].length; col++) {
                            if (col < half) firstHalfLines[col] = textLines[index][col];
                            else secondHalfLines[col - half] = textLines[index][col];
                        }
                        // textCommands is rewritten in place, so a caller's command array is
                        // changed for good. Stepping back two slots makes the loop read the new 11
                        // at this position next. itemHeight is zeroed because cases 11 and 12
                        // count the two halves.
                        offset -= 2;
                        itemHeight = 0;
                    } else {
                        ++itemCount;
                    }
                    usedHeight += itemHeight;
                    break;
                }
                // A second title ends the page; only a title at the page start is wrapped and kept
                // in pageTitleLines.
                case 2:
                    if (offset != commandOffset) {
                        pageFull = true;
                    } else {
                        int titleIndex = textCommands[offset + 1];
                        pageTitleLines = wrapText(textSource[titleIndex], layoutWidth);
                        usedHeight += titleBlockHeight(pageTitleLines);
                        availableRemaining = layoutHeight - usedHeight;
                    }
                    isEndPoint = false;
                    break;
                // Falls into default: a frame adds its height but is never a break point.
                case 7:
                    usedHeight += textFont.getHeight(textCommands[offset + 1]);
                default:
                    isEndPoint = false;
                    break;
                // Command 10 starts a new page unless it is already the first command of this one.
                case 10:
                    if (offset != commandOffset) {
                        pageFull = true;
                    }
                    isEndPoint = false;
                    break;
                // Commands 11 and 12 take one slot each: the decrement plus the later += 2 moves
                // on by one. Command 12 always closes the page, so the second half never shares a
                // page with later items.
                case 11:
                    usedHeight += lineHeight * firstHalfLines.length;
                    --offset;
                    ++itemCount;
                    break;
                case 12:
                    usedHeight += lineHeight * secondHalfLines.length;
                    --offset;
                    pageFull = true;
                    ++itemCount;
                    break;
            }
            offset += 2;
            // A 9 after a command is a one-slot marker that forbids a page break there, keeping
            // the item with what follows.
            if (offset < textCommands.length && textCommands[offset] == 9) {
                isEndPoint = false;
                ++offset;
            }
            if (offset == textCommands.length) isEndPoint = true;
            // A break point is taken if the content so far fits, or if it is the page's only item,
            // so a page always gets at least one item.
            if (isEndPoint && (usedHeight < layoutHeight || itemCount == 1)) {
                nextEndOffset = offset;
                textPageHeight = usedHeight;
            }
        }
        // pageLengths counts command slots, not lines; drawText walks exactly this many.
        pageLengths[pageIndex] = nextEndOffset - commandOffset;
    }

    private static void clearText() { textLines = null; pageTitleLines = null; textSource = null; textCommands = null; pageLengths = null; textFont = null; textColors = null; singleLine = false; firstHalfLines = null; secondHalfLines = null; }

    private static void showMessage(String text, int msgId) {
        needsReload = false;
        setViewport(0);
        // screenWidth 176 leaves 147 pixels for text inside the 33-pixel box drawn by drawDialog.
        int textWidth = screenWidth - 3 - 18 + 1;
        textWidth -= 9;
        String[] lines;
        layoutText(lines = wrapText(text, textWidth), null, null, 13, screenHeight - 33 + 3, textWidth, 29, 1, -1, -15790321, -1, 1, -10074949, 20);
    }

    private static void pollText() {
        if (MainCanvas.lastEvent == 3 || (MainCanvas.keysPressed & 0x20040) != 0) {
            advanceText();
        }
        // needsReload becomes true once the last page is on screen.
        needsReload = !hasMoreText();
    }

    private static void drawDialog() {
        setViewport(0);
        if (messageBoxOpen) {
            int top = screenHeight - 33;
            setDrawColor(-7837987);
            MainCanvas.g.fillRect(0, top, screenWidth, 33);
            setDrawColor(-16777216);
            MainCanvas.g.drawLine(0, top, screenWidth, top);
            setDrawColor(-10083687);
            MainCanvas.g.drawLine(0, top + 2, screenWidth, top + 2);
            setDrawColor(-8875);
            MainCanvas.g.drawRect(0, top + 1, screenWidth - 1, 31);
            drawText();
        }
    }

    private static void resetAndClose() { clearText(); MainCanvas.resetCommandState(); }

    private static void showMenu(String title, boolean leftAligned, String[] items, int[] itemFlags, int initialCursor, int colorScheme, int availWidth, int clearArg) {
        setViewport(clearArg);
        menuClearArg = clearArg;
        if (itemFlags != null) {
            itemStates = itemFlags;
        } else {
            itemStates = new int[items.length];
            int length = itemStates.length;
            while (--length >= 0) itemStates[length] = 0;
        }
        SNBMidlet_02.colorScheme = colorScheme;
        switch (SNBMidlet_02.colorScheme) { case 0: nextKeyMask = 66048; prevKeyMask = 32776; break; case 1: nextKeyMask = 16512; prevKeyMask = 8224; break; default: nextKeyMask = 0; prevKeyMask = 0; break; }
        menuLabels = null; maxWidth = 0; menuBoxHeight = 0;
        itemWidths = new int[items.length];
        // Leaves room for a maxLevel marker plus 2 pixels on each side: frame width 6 and
        // availWidth 176 leave 160.
        int textWidth = availWidth - (font.getWidth(maxLevel) + 2) * 2;
        int titleHeight = 0;
        if (title != null) { menuLabels = wrapText(title, textWidth - 6); titleHeight = titleBlockHeight(menuLabels); if (maxStringWidth(menuLabels) > maxWidth) maxWidth = maxStringWidth(menuLabels); }
        itemLines = new String[items.length][];
        for (int index = 0; index < items.length; index++) {
            // Items in state 2 are skipped: no lines, zero width and no height.
            if (itemStates[index] != 2) {
                itemLines[index] = wrapText(items[index], textWidth - (font.getWidth(colorLight) + 2 << 1));
                itemWidths[index] = maxStringWidth(itemLines[index]);
                if (itemWidths[index] > maxWidth) maxWidth = itemWidths[index];
                // menuBoxHeight accumulates the items' total height in pixels.
                menuBoxHeight += itemLines[index].length * lineHeight;
            }
        }
        // + binds tighter than >>, so the whole sum is halved. With a title, titleHeight cancels
        // the title's own height: screenHeight 208 with 60 pixels of items gives menuTop 74.
        menuTop = titleHeight + (screenHeight - titleBlockHeight(menuLabels) - menuBoxHeight) >> 1;
        if (leftAligned) menuX = 0;
        else { menuX = menuTop - titleHeight; menuBoxHeight += titleHeight; }
        // Negative start positions become 0.
        cursor = initialCursor > 0 ? initialCursor : 0;
        maxWidth += (font.getWidth(maxLevel) + 2) << 1;
        menuVisible = true;
    }

    public static long elapsedTime;
    public static int tickCount;
    public static int[] levelInfo;
    public static int flashTimer;
    public static int pulseTimer;
    public static int stageCount;
    public static int restartFlags;
    private static final byte frameIndexTable[];
    public static int cameraFocusX;
    public static int cameraFocusY;
    public static int cameraVelocity;
    public static int shakeTimer;
    public static int rumbleTimer;
    public static int shakeOffset;
    public static boolean mapLoaded;
    public static int mapWidthPx;
    private static int mapHeightPx;
    private static int mapWidthCells;
    public static int mapHeightCells;
    private static int regionWidth;
    private static int regionHeight;
    private static int regionCols;
    private static int regionRows;
    private static int previousPlayerState;
    public static int animationId;
    public static boolean checkpointSet;
    public static int health;
    public static int power;
    public static int boostTimer;
    public static int itemLevels;
    public static SpriteAnimation commonSprites;
    public static boolean keepItems;
    public static int mappedKeysHeld;

    private static void drawMeter(int meter, int x, int y, int mode) {
        // A negative meter draws nothing.
        if (meter >= 0) {
            int spriteY = 0;
            // the third icon bobs by one pixel every 300 ms
            if (meter == 2 && modeClockTime % 600 < 300) {
                spriteY = 1;
            }
            drawSprite(font, frameIndexTable[meter], x, y - spriteY, mode);
        }
    }

    /**
     * ratio is 16.16. The product is rounded to nearest and clamped to 0..maxWidth. maxWidth 40 at
     * ratio 32768 gives 20.
     */
    private static void drawScaledBar(int x, int y, int maxWidth, int height, int ratio) {
        int scaled = (int) ((((long) (maxWidth << 16) *
                     ((long) (ratio))) >> 16));
        int width;
        if ((width = scaled + 32768 >> 16) < 0) {
            width = 0;
        } else if (width > maxWidth) {
            width = maxWidth;
        }
        if (flashTimer > 0 || pulseTimer > 0) {
            setDrawColor(-2258791);
            MainCanvas.g.fillRect(x, y - 10, width, height);
        }
    }

    private static void updateCamera(int screenW, int screenH, int mapW, int mapH, boolean smooth) {
        // With 8 or DOWN held and the player in state 0, the view centre sits half a screen
        // below the player instead of a quarter above.
        lookingDown = (((mappedKeysHeld & 0x10200)) != 0) &&
                          (playerState == 0);
        int targetY = playerPixelY;
        int halfW = (screenW >> 1);
        int halfH = (screenH >> 1);
        // Look-ahead is a fifth of the screen toward the facing side, which is 48 px on a 240-wide
        // screen.
        int lookAhead = screenW / 5;
        int currentCenterX = cameraX + halfW;
        int destinationX = playerPixelX + ((facing < 0) ? -lookAhead : lookAhead);
        int finalX;
        if (smooth) {
            // The gap in pixels is turned into 16.16 and multiplied by 4. The focus closes that
            // share of the remaining distance per unit of elapsedTicks.
            cameraVelocity = (destinationX - currentCenterX << 16) << 2;
            long smoothDt = elapsedTicks;
            // The step is velocity times dt, shifted down 16. With dt capped at 16384 (a quarter
            // in 16.16), the step is 4 × 0.25 of the gap, which is exactly the whole gap, so a
            // long frame lands on the target instead of passing it.
            if (smoothDt > 16384L)
                smoothDt = 16384L;
            cameraFocusX += (int) ((((long) (cameraVelocity)) * smoothDt) >> 16);
            finalX = cameraFocusX >> 16;
        } else {
            finalX = destinationX;

            cameraFocusX = (destinationX << 16);
        }

        int currentCenterY = cameraY + halfH;
        int destinationY;
        if (lookingDown) {
            destinationY = targetY + halfH;
        } else {
            int verticalBias = (screenH / 4);
            destinationY = targetY - verticalBias;
        }

        int finalY;
        if (smooth) {
            // The vertical step has no dt cap. Downward speed is added so the camera leads a fall.
            cameraVelocity = (destinationY - currentCenterY << 16) << 2;

            long smoothDt = elapsedTicks;
            if (playerVelY > 0) {
                cameraVelocity += playerVelY;
            }
            cameraFocusY += (int) ((((long) (cameraVelocity)) * smoothDt) >> 16);
            finalY = cameraFocusY >> 16;
        } else {
            finalY = destinationY;


            cameraFocusY = (destinationY << 16);
        }

        viewWidth = screenW;
        viewHeight = screenH;
        if (shakeTimer > 0) {
            if (shakeTimer == 2000) {
                setTimer(300);
            }
            // The sign flips every frame and the size shrinks in proportion to the time left out
            // of 2000, so the shake fades out. An offset of 6 at 1000 left becomes -3.
            shakeOffset = ((-shakeOffset) * shakeTimer) / 2000;
            shakeTimer -= frameTime;
            finalY += shakeOffset;
        }

        if (rumbleTimer > 0) {
            if (rumbleTimer == 2000) {
                setTimer(300);
            }
            rumbleTimer -= frameTime;

            // Rumble flips the sign with no decay, so it keeps the same size until rumbleTimer
            // runs out.
            shakeOffset = -shakeOffset;
            finalY += shakeOffset;
        }

        cameraX = finalX - halfW;
        viewRight = cameraX + screenW;
        cameraY = finalY - halfH;
        viewBottom = cameraY + screenH;
        boolean boundaryHit = false;

        if (cameraX < 0) {
            cameraX = 0;
            viewRight = cameraX + screenW;
            boundaryHit = true;
        } else if (viewRight >= mapW) {
            // viewRight stays at most mapW - 1, so the view never reaches one pixel past the map.
            viewRight = mapW - 1;
            cameraX = viewRight - screenW;
            boundaryHit = true;
        }
        if (cameraY < 0) {
            cameraY = 0;
            viewBottom = cameraY + screenH;
            boundaryHit = true;
        } else if (viewBottom >= mapH) {
            viewBottom = mapH - 1;
            cameraY = viewBottom - screenH;
            boundaryHit = true;
        }
        // When the view is clamped, the smoothed focus is snapped to the clamped centre. Otherwise
        // it would keep drifting past the map edge and pull the camera back in late.
        if (boundaryHit) {
            cameraFocusX = (cameraX + halfW) << 16;
            cameraFocusY = (cameraY + halfH) << 16;
        }
        // Region bits are computed only while tile data exists.
        if (mapLoaded) {
            activeMask = tileRangeMask(cameraX, viewRight, cameraY, viewBottom);
        }
    }

    private static void loadMap(int mapWidth, int mapHeight, DataInputStream in)
    throws IOException {

        mapWidthPx = mapWidth * 16;
        mapHeightPx = mapHeight * 16;
        mapWidthCells = mapWidth;
        mapHeightCells = mapHeight;
        int tileCount = mapWidth * mapHeight;
        tileData = new byte[tileCount];
        in.readFully(tileData);
        mapLoaded = true;

        // the map is split into 8 x 4 regions, one bit each in the active mask
        regionCols = 8;
        regionRows = 4;
        // This is pixels divided by 8, rounded to nearest. A 100-tile map is 1600 px, giving
        // regions 200 px wide. The shift stays in int range only while the pixel size is below
        // 32768.
        regionWidth = ((mapWidthPx << 16) / regionCols + 32768) >> 16;
        regionHeight = ((mapHeightPx << 16) / regionRows + 32768) >> 16;
    }

    private static void clearMapData() {
        // After this, tile lookups and casts must not run until loadMap is called again.
        tileData = null;
        mapLoaded = false;
    }

    /**
     * Rows are clamped into the map, but columns outside it read as 1. This matches how the casts
     * treat off-map columns.
     */
    private static int tileAt(int col, int row) {
        if (row < 0) {
            row = 0;
        } else if (row >= mapHeightCells) {
            row = mapHeightCells - 1;
        }
        int cellFlags = 0;
        if (col >= 0 && col < mapWidthCells) {
            cellFlags = (tileData[(row * mapWidthCells + col)]) & 0xff;
        } else {
            cellFlags = 1;
        }
        return cellFlags;
    }

    /**
     * Unlike tileAt, this has no clamping, so col and row must already be inside the map.
     */
    private static void setTile(int col, int row, int value) {
        tileData[(row * mapWidthCells) + col] = (byte) value;
    }

    private static int pixelToCell(int pixelCoord) {
        int cell;
        if (pixelCoord >= 0) {
            cell = pixelCoord / 16;
        } else {
            // This is floor division, so negative pixels map to negative cells: -1 and -16 give
            // -1, and -17 gives -2. Plain / would round toward zero and merge cell -1 into cell 0.
            cell = -(((-pixelCoord - 1) / 16) + 1);
        }
        return cell;
    }

    /**
     * This clamps against the map height, so it is only meant for y coordinates. Out-of-range
     * values give the top or bottom row.
     */
    private static int clampPixelToCell(int pixelCoord) {
        int cell;
        if (pixelCoord >= 0 && pixelCoord < mapHeightPx) {
            cell = pixelCoord / 16;
        } else if (pixelCoord < 0) {
            cell = 0;
        } else {
            cell = (mapHeightPx - 1) / 16;
        }
        return cell;
    }

    // One bit per map region touched by the rectangle, rows packed from the high bits down.
    private static int tileRangeMask(int x1, int x2, int y1, int y2) {
        if (x1 < 0) {
            x1 = 0;
        } else if (x1 >= mapWidthPx) {
            x1 = mapWidthPx - 1;
        }
        if (x2 < 0) {
            x2 = 0;
        } else if (x2 >= mapWidthPx) {
            x2 = mapWidthPx - 1;
        }
        if (y1 < 0) {
            y1 = 0;
        } else if (y1 >= mapHeightPx) {
            y1 = mapHeightPx - 1;
        }

        if (y2 < 0) {
            y2 = 0;
        } else if (y2 >= mapHeightPx) {
            y2 = mapHeightPx - 1;
        }
        int firstCol = x1 / regionWidth;
        int firstRow = y1 / regionHeight;
        int lastCol = x2 / regionWidth;
        int lastRow = y2 / regionHeight;
        int columnMask = 0;
        for (int col = firstCol; col <= lastCol; col++) {
            columnMask |= (1 << (regionCols - 1)) >>> col;
        }
        int mask = 0;
        for (int row = 0; row < regionRows; row++) {
            mask <<= regionCols;
            if (row >= firstRow && row <= lastRow) {
                mask |= columnMask;
            }
        }
        return mask;
    }

    /**
     * This walks cells from fromX toward toX and stops at the first cell with a bit in selectMask.
     * Off-map columns count as bit 1. The return is the bits found, and 0 means no hit.
     */
    private static int castHorizontal(int y, int fromX, int toX, int selectMask, boolean computeDistance) {
        int row = clampPixelToCell(y);
        int fromCol = pixelToCell(fromX);
        int col = fromCol;
        int toCol = pixelToCell(toX);
        int colDir = 1;
        int span = toCol - col;
        if (toX < fromX) {
            colDir = -1;
            span = -span;
        }
        int foundMask = 0;
        int rowBase = row * mapWidthCells;
        while (span >= 0) {
            if (col < 0 || col >= mapWidthCells) {
                foundMask |= 1;
            } else {
                foundMask |= tileData[rowBase + col];
            }
            foundMask &= selectMask;
            if (foundMask != 0) {
                break;
            }
            col += colDir;
            span--;
        }
        if (foundMask != 0 && computeDistance) {
            hitDistance = 0;
            // The distance runs to the near edge of the hit cell. From x 20, a hit in column 3
            // going right gives 47 - 20 = 27. A hit in the start cell leaves it 0.
            if (col != fromCol) {
                if (colDir > 0) {
                    hitDistance = (col * 16 - 1) - fromX;
                } else {
                    hitDistance = ((col + 1) * 16) - fromX;
                }
            }
        }
        return foundMask;
    }

    private static int castVertical(int x, int fromY, int toY, int hitMask, int excludeMask, boolean computeDistance) {
        int fromRow = clampPixelToCell(fromY);
        int toRow = clampPixelToCell(toY);
        int rowDir;
        int rowCount;
        if (toY > fromY) {
            rowDir = 1;
            rowCount = toRow - fromRow;
            // Without a hit, hitDistance keeps the larger of the two y values.
            hitDistance = toY;
        } else {
            rowDir = -1;
            rowCount = toRow - fromRow;
            hitDistance = fromY;
        }
        int col = pixelToCell(x);
        int atRow = 0;
        int foundMask = 0;
        while (atRow != rowCount) {
            int row = fromRow + atRow;
            int index = (row * mapWidthCells) + col;
            int cell;
            if (index < 0 || index >= mapWidthCells * mapHeightCells) {
                cell = 1;
            } else {
                cell = tileData[index];
            }
            // A cell counts only when it has a hitMask bit and no excludeMask bit.
            if ((foundMask = cell & hitMask) != 0 &&
                (cell & excludeMask) == 0) {
                break;
            }
            foundMask = 0;
            atRow += rowDir;
        }
        if (foundMask != 0 && computeDistance) {
            hitDistance = (fromRow + atRow) * 16;
        }
        return foundMask;
    }

    /**
     * Every row from fromRow to toRow is ORed together with no early stop. A facing of 0 returns
     * the bits without touching hitDistance.
     */
    private static int castColumn(int x, int fromY, int toY, int facing, int selectMask) {
        int col = pixelToCell(x);
        int fromRow = clampPixelToCell(fromY);
        int toRow = clampPixelToCell(toY);
        int height = toRow - fromRow;
        int foundMask = 0;
        int index = fromRow * mapWidthCells;
        while (height >= 0) {
            if (col < 0 || col >= mapWidthCells) {
                foundMask |= 1;
            } else {
                foundMask |= tileData[index + col];
            }
            height--;
            index += mapWidthCells;
        }
        if ((foundMask &= selectMask) != 0 && facing != 0) {
            if (facing > 0) {
                hitDistance = (col * 16 - 1) - x;
            } else {
                hitDistance = ((col + 1) * 16) - x;
            }
        }
        return foundMask;
    }

    /**
     * Every cell from fromX to toX is ORed left to right with no early stop. Off-map columns add
     * bit 1.
     */
    private static int castRow(int y, int fromX, int toX, int facing, int selectMask) {
        int row = clampPixelToCell(y);
        int col = pixelToCell(fromX);
        int width = pixelToCell(toX) - col;
        int foundMask = 0;
        int index = row * mapWidthCells;
        while (width >= 0) {
            if (col < 0 || col >= mapWidthCells) {
                foundMask |= 1;
            } else {
                foundMask |= tileData[index + col];
            }
            col++;
            width--;
        }
        if ((foundMask &= selectMask) != 0 && facing != 0) {
            if (facing > 0) {
                hitDistance = (row * 16 - 1) - y;
            } else {
                hitDistance = ((row + 1) * 16) - y;
            }
        }
        return foundMask;
    }

    private static void loadPlayerSprites()
    throws IOException {
        playerSheet = loadSprite(104, null, null, false, true);
        // commonSprites is loaded once and kept across stages. playerSheet and playerAnimations are
        // rebuilt every call.
        if (commonSprites == null) {
            commonSprites = loadSprite(98, null, null, false, true);
        }
        playerAnimations = new ScanMap[13];
        playerAnimations[0] = ScanMap.load(71, 1);
        playerAnimations[1] = ScanMap.load(73, 1);
        playerAnimations[2] = ScanMap.load(63, 0);
        playerAnimations[3] = ScanMap.load(66, 0);
        playerAnimations[4] = ScanMap.load(67, 0);
        playerAnimations[5] = ScanMap.load(64, 1);
        playerAnimations[6] = ScanMap.load(68, 0);
        playerAnimations[7] = ScanMap.load(69, 0);
        playerAnimations[8] = ScanMap.load(61, 0);
        playerAnimations[9] = ScanMap.load(65, 0);
        playerAnimations[10] = ScanMap.load(62, 0);
        playerAnimations[11] = ScanMap.load(72, 1);
        playerAnimations[12] = ScanMap.load(48, 1);


        playerState = 0;
        playerStateTime = 0;
        previousPlayerState = 0;
        facing = 1;
        invulnTimer = 0;
        playerPixelX = 0;
        playerPixelY = 0;
        playerFixedX = 0;
        playerFixedY = 0;
        playerVelX = 0;
        playerVelY = 0;
        playerAccelX = 0;
        playerAccelY = 0;
        animationId = 0;
        animationTime = 0;
        kickPhase = 0;
        castSpawned = false;
        lightningFreeze = false;
        onTravelPoint = false;
    }

    private static void startStage() {
        setPlayerState(0);
        powerUpTimer = 0;
        playerVelX = 0;
        playerVelY = 0;
        gameOverPending = false;
        invulnTimer = 0;

        // Flag order matters. 0x20/0x40 reset the maxima to 300.0 in 16.16 (300 << 16) before
        // 8/0x10 refill, so a refill uses the new maximum. Spawn choice goes bit 1, then 2, then
        // 4.
        if ((playStartFlags & 0x20) != 0) {
            maxHealth = 19660800;
        }
        if ((playStartFlags & 0x40) != 0) {
            maxPower = 19660800;
        }
        if ((playStartFlags & 8) != 0) {
            health = maxHealth;
        }
        if ((playStartFlags & 0x10) != 0) {
            power = maxPower;
        }

        spawn: {
            if ((playStartFlags & 1) != 0) {
                facing = 1;
                int index = blockData.length;
                int offset;

                // find the last block entry of type 0
                do {
                    index--;
                    if (index < 0)
                        break spawn;
                } while (blockData[index] != 0);

                // blockOffsets holds an x,y pair per block entry. y - 1 puts the player one pixel
                // above the stored point. With no type-0 entry, the position is left unchanged.
                offset = index << 1;
                placePlayer(blockOffsets[offset], blockOffsets[offset + 1] - 1);
                checkpointSet = false;
            } else if ((playStartFlags & 2) != 0) {
                placePlayer(checkpointX, checkpointY);
                facing = checkpointFacing;
            } else if ((playStartFlags & 4) != 0) {
                placePlayer(savedX, savedY);
                facing = savedFacing;
            }
        }


        if ((playStartFlags & 0x80) != 0 && !keepItems) {
            magicLevels = 0;
        }

        // A slot of -1 or one with no bits moves to the next slot.
        if (getSlotBits(selectedMagicSlot) == 0 || selectedMagicSlot == -1) {
            cycleSlot(1);
        }

        lightningFreeze = false;
    }

    /**
     * commonSprites is kept so the next loadPlayerSprites can skip reloading it.
     */
    private static void releasePlayerSprites() {
        playerSheet = null;
        playerAnimations = null;
    }

    private static void placePlayer(int x, int y) {
        playerFixedX = (x << 16);
        playerFixedY = (y << 16);
        playerPixelX = x;
        playerPixelY = y;
    }

    private static boolean setPlayerHitbox(int action, int x, int y) {
        boolean active = false;
        int left = 0, right = 0, top = 0, bottom = 0;

        switch (action) {
            case 0:
                left = -5;
                right = 5;
                top = -18;
                bottom = 0;
                active = true;
                break;

            case 1:
                if (animationId == 8) {
                    // The high 16 bits of animationTime are compared. The hit box exists only from
                    // 300 to 700 of animation 8, and at no other time.
                    int frame = animationTime >>> 16;
                    if (frame >= 300 && frame <= 700) {
                        left = 5;
                        right = 18;
                        top = -11;
                        bottom = -2;
                        active = true;
                    }
                }
                break;

            case 2:
                left = -5;
                right = 5;
                top = -18;
                bottom = 0;
                active = true;
                break;
        }

        // The box is relative to x,y with y at the feet, and is mirrored for a left facing. When
        // inactive, the hit* fields keep their previous values.
        if (active) {
            if (facing < 0) {
                int temp = left;
                left = -right;
                right = -temp;
            }

            hitLeft = left + x;
            hitRight = right + x;
            hitTop = top + y;
            hitBottom = bottom + y;
        }

        return active;
    }

    private static void applyUpgrade(int group) {
        switch (group) {
            case 0:
                // Meters are 16.16. This adds 75, and case 1 adds 50. Maxima grow by 100 up to
                // 700.
                health = health + 4915200;
                if (health > maxHealth) {
                    health = maxHealth;
                }
                break;
            case 1:
                power = power + 3276800;
                if (power > maxPower) {
                    power = maxPower;
                }
                break;
            case 2:
                power = maxPower;
                health = maxHealth;
                break;
            case 3:
                maxHealth = maxHealth + 6553600;
                if (maxHealth > 45875200) {
                    maxHealth = 45875200;
                }
                health = maxHealth;
                break;
            case 4:
                maxPower = maxPower + 6553600;
                if (maxPower > 45875200) {
                    maxPower = 45875200;
                }
                power = maxPower;
                break;
            case 9:
                power = power + 655360;
                if (power > maxPower) {
                    power = maxPower;
                }
                powerUpTimer = 15000;
                break;

            // This ends the level and returns before any meter changes.
            case 11:
                finishLevel();

                return;
            default:
                // every other item refills both meters and raises its own 2-bit level
                health = maxHealth;
                power = maxPower;
                int shift = group << 1;
                int itemLevel = (magicLevels >>> shift) & 3;
                if (itemLevel <= 2) {
                    ++itemLevel;
                }
                magicLevels &= ~(3 << shift);
                magicLevels |= (itemLevel << shift);
                break;
        }
    }

    private static void finishLevel() {

        stopAllSound();

        transitionKind = 3;
        nextState = 6;
        returnState = 23;


        hasProgress = true;
        if (currentLevelFlags() == 2048) {
            // The first pass moves gameFinishState to 1. Any later pass sets 2.
            if (gameFinishState == 0) {
                gameFinishState = 1;
            } else {
                gameFinishState = 2;
            }
            finalLevelBeaten = true;
            returnState = 34;

        }
        // Setting the bit for levelIndex + 1 unlocks the next level. It is saved right after.
        unlockMask = unlockMask | (1 << (levelIndex + 1));
        completedMask = completedMask | (1 << levelIndex);

        saveProgress();
        saveSettings();
    }

    private static void setCheckpoint(int index) {

        checkpointFacing = facing;

        checkpointSet = true;
        // switchRecords[index + 2] names a block entry, whose x,y pair sits at twice that in
        // blockOffsets.
        int pos = switchRecords[index + 2] << 1;
        short px = blockOffsets[pos++];
        short py = blockOffsets[pos];
        int col = pixelToCell(px);
        int lowestRow;


        // drop the checkpoint onto the first solid tile below it
        for (lowestRow = clampPixelToCell(py); lowestRow <= mapHeightCells; lowestRow++) {
            if (tileAt(col, lowestRow) != 0) {
                break;
            }
        }

        checkpointY = lowestRow * 16 - 1;
        checkpointX = px;

    }

    private static void setPlayerState(int newState) {
        // The old state is recorded and playerStateTime restarts on every change, even when the state is
        // unchanged.
        previousPlayerState = playerState;
        playerState = newState;
        playerStateTime = 0;
        switch (newState) {
            case 0:
                animationId = 0;
                animationTime = 1;
                break;
            case 1:
                animationId = 1;
                animationTime = 1;
                break;
            case 2:
                animationId = 2;
                animationTime = 1;
                break;
            case 3:
                animationId = 3;
                animationTime = 1;
                break;
            case 4:
                animationId = 4;
                animationTime = 1;
                break;
            case 5:
                animationId = 3;
                animationTime = 1;
                break;
            case 6:
                animationId = 8;
                animationTime = 1;
                break;
            case 7:
                animationId = 6;
                animationTime = 1;
                break;
            case 8:
                animationId = 7;
                animationTime = 1;
                break;
            case 9:
                animationId = 11;
                animationTime = 1;
                // Only mode 9 raises lightningFreeze. Mode 10 shows the same animation without it.
                lightningFreeze = true;
                break;
            case 10:
                animationId = 11;
                animationTime = 1;
                break;
            case 11:
                // The scene is reset before the animation is set.
                applyLightning();
                animationId = 2;
                animationTime = 1;
                break;
            case 12:
                animationId = 9;
                animationTime = 1;
                break;
            case 13:
                animationId = 2;
                animationTime = 1;
                break;
            case 14:
                animationId = 10;
                animationTime = 1;
                break;
            case 15:
                animationId = 0;
                animationTime = 1;
                break;
            case 16:
                animationId = 12;
                animationTime = 1;
                break;
        }
    }

	public static int mShootKeyCount;

	public static int stateParam;



	public static int pendingState = -1;




















	private static int deathPhase;





































	private static int travelStartX;

	private static int travelStartY;

	private static int travelDuration;

	private static int activeEffectIndex;

	private static int strikeCount;




	public static int travelTime;





	private static SpriteAnimation[] objectSprites;


	public static int[] travelPoints;





	public static SpriteAnimation alternatePalette;



	public static int mappedKeysPressed;



	private static void damagePlayer(int amount, int direction) {
		// Damage is ignored while invulnerable or in state 14. Dropping below zero clamps to 0 and
		// raises event 15 instead of knockback.
		if (invulnTimer <= 0 && playerState != 14) {
			health -= amount;
			if (health < 0) {
				health = 0;
				handlePlayerEvent(15, 0);
			} else {
				setTimer(300);
				if (direction < 0) {
					direction = -1;
				} else if (direction > 0) {
					direction = 1;
				}
				setPlayerState(12);
				// Knockback sets horizontal speed to the sign of direction times 24.0 (1572864)
				// and vertical speed to -56.0, followed by 2000 ticks of invulnerability.
				playerVelX = direction;
				playerVelX *= 1572864;
				playerVelY = -3670016;
				invulnTimer = 2000;
			}
		}
	}

	private static void updatePhysics() {
		powerUpTimer  -= frameTime;
		powerUpTimer   = powerUpTimer < 0 ? 0 : powerUpTimer;
		playerStateTime    += frameTime;
		playerAccelX      = 0;
		playerAccelY       = 17825792;
		
		animationTime = playerAnimations[animationId].advance(animationTime, frameTime);

		if (playerState == 14) {
			updatePlayerState();
		} else {
			// The meter gains 15 per tick (983040 >> 16) and is capped at maxPower.
			power += (int)(frameTicks * 983040L >> 16);
			if (power > maxPower) {
				power = maxPower;
			}
			if (playerState < 15 || playerState > 17) {
				if (invulnTimer > 0) {
					invulnTimer -= frameTime;
				}
				readInput();
				updatePlayerState();
				// The previous pixel position is kept because the collision sweeps need the
				// direction and size of this frame's move.
				final int prevPixelX = playerPixelX;
				final int prevPixelY = playerPixelY;
				final int prevFixedY = playerFixedY;
				playerAccelY = 17825792;
				long stepTicks = 50L;

				long dragFactor;
				if (playerState == 4	|| (playerState == 7 && previousPlayerState == 4)	|| (playerState == 8 && previousPlayerState == 4)) {
					dragFactor = -589824L;
				} else if (playerState == 10) {
					playerAccelY = 0;
					playerVelY = 0;
					dragFactor = 0L;
					playerAccelY = 0;
				} else {
					dragFactor = -6553L;
				}
				long ticksLeft = frameTicks;

				// This drag is proportional to vertical speed. dragFactor is -9.0 in 16.16 in the dive
				// states and about -0.1 otherwise. State 10 zeroes playerAccelY and vertical speed, so
				// it does not move vertically at all.
				playerAccelY += (int)(dragFactor * playerVelY >> 16);
				// integrate in steps of 50 ticks, the last step shortened to what is left
				while (ticksLeft > 0L) {
					ticksLeft -= stepTicks;
					if (ticksLeft < 0L) {
						stepTicks += ticksLeft;
					}
					// In each substep, velocities are updated before positions. For example,
					// frameTicks 120 gives steps of 50, 50 and 20.
					playerVelX += (int)(stepTicks * playerAccelX >> 16);
					playerVelY        += (int)(stepTicks * playerAccelY >> 16);
					playerFixedX    += (int)(stepTicks * playerVelX >> 16);
					playerFixedY      += (int)(stepTicks * playerVelY >> 16);
				}
				
				// This caps the downward drop per frame at 15 pixels (983040 = 15 << 16) and sets
				// the vertical speed that covers exactly that distance in frameTicks. With
				// frameTicks 0 playerFixedY is unchanged, so the division is never reached then.
				if (playerFixedY - prevFixedY > 983040) {
					playerFixedY = prevFixedY + 983040;
					playerVelY   = (int)(64424509440L / frameTicks);
				}
				
				// Positions are 16.16 fixed point, and adding 32768 (0.5) rounds to the nearest
				// pixel.
				playerPixelX = playerFixedX + 32768 >> 16;
				playerPixelY = playerFixedY   + 32768 >> 16;
				
				if (travelPathCount > 0) {
					checkTravelPoints(prevPixelX, prevPixelY);
				}
				if (playerState != 13) {
					collidePlayerWithTiles(prevPixelX, prevPixelY);
				}
			} else {
				updatePlayerState();
			}
		}
	}

	private static void drawPlayer() {
		boolean b = true;
		
		if (invulnTimer > 0) {
			// The sprite blinks while invulnerable and is shown only during even 200-tick periods.
			b = (invulnTimer / 200 % 2 == 0);
		} else if (playerState == 14 && deathPhase >= 2) {
			b = false;
		}
		if (b) {
			SpriteAnimation sprite = playerSheet;
			if (animationId == 12) {
				sprite = alternatePalette;
			}
			playerAnimations[animationId].drawSegments(
				animationTime,
				sprite,
				playerPixelX - cameraX,
				playerPixelY - cameraY,
				(facing < 0) ? 4 : 0
			);
		}
		if (powerUpTimer > 0 && animationId != 12) {
			drawPowerUpAura();
		}
	}

	private static int getSlotBits(final int slot) {
		int slotLevel = 0;
		if (slot >= 0) {
			// Each of the four slots has two bits, starting at bit 10. Slot 2 reads bits 14 and
			// 15. A negative slot gives 0.
			slotLevel = (magicLevels >>> 10 >>> slot >>> slot & 0x3);
		}
		return slotLevel;
	}

	private static void applyLightning() {
		damageVisibleObjects(lightningSlot);
		openGatesOfKind(lightningSlot);
		lightningFreeze = false;
	}

	private static void updatePlayerState() {
		if (powerUpTimer > 0) {
			advancePowerUpAura();
		}

		switch (playerState) {
		case 0:
		case 1:
		case 2: {
			break;
		}
		case 13: {
			// After 1500 ticks the player respawns with 2000 ticks of invulnerability if health is
			// left. Otherwise gameOverPending is set.
			if (playerStateTime >= 1500) {
				if (health > 0) {
					playStartFlags = 260;
					startStage();
					invulnTimer = 2000;
				} else {
					gameOverPending = true;
				}
				break;
			}
			break;
		}
		case 12: {
			// Low two bits of animationTime being zero are treated as the animation having ended.
			if ((animationTime & 0x3) == 0x0) {
				setPlayerState(3);
				break;
			}
			break;
		}
		case 4: {
			// State 4 drains the meter at 75 per tick, and running out raises event 13.
			power -= (int)(frameTicks * 4915200L >> 16);
			if (power < 0) {
				power = 0;
				handlePlayerEvent(13, 0);
			}
			if ((animationId == 4) && ((animationTime & 0x3) == 0x0)) {
				animationId = 5;
				animationTime = 1;
				break;
			}
			break;
		}
		case 3:
		case 5: {
			if (playerVelY >= 0) {
				setPlayerState(2);
				break;
			}
			break;
		}
		case 6: {
			if ((animationTime & 0x3) == 0x0) {
				setPlayerState(0);
				playerVelX = 0;
				break;
			}
			if (kickPhase == 0) {
				final int animationOffset = animationTime & 0xFFFF0000;
				// The upper 16 bits reaching 400 launch the jump. kickPhase 1 then stops it from
				// repeating.
				if ((animationOffset >>> 16) >= 400) {
					playerVelX = 4404016;
					playerVelX *= facing;
					playerVelY = 16 << 16;
					kickPhase = 1;
				}
				break;
			}
			break;
		}
		case 9: {
			beginLightning();
			break;
		}
		case 10: {
			updateLightning();
			break;
		}
		case 11: {
			endLightning();
			break;
		}
		case 14: {
			switch (deathPhase) {
			case 0: {
				addEmitter(0, playerPixelX, playerPixelY - 9, 0);
				queueFlash(400);
				deathPhase = 1;
				break;
			}
			case 1: {
				if ((animationTime & 0x3) == 0x0) {
					deathPhase = 2;
				}
				break;
			}
			case 2: {
				if (playerStateTime > 1000) {
					gameOverPending = true;
				}
				break;
			}
			}
			break;
		}
		case 7: {
			if (previousPlayerState == 4) {
				power -= (int)(frameTicks * 4915200L >> 16);
				if (power < 0) {
					power = 0;
					handlePlayerEvent(13, 0);
				}
			}
			if ((animationTime & 0x3) == 0x0) {
				setPlayerState(previousPlayerState);
				break;
			}
			if (!castSpawned) {
				final int animationOffset = animationTime & 0xFFFF0000;
				// The effect spawns once, at 200 in the upper half, and castSpawned blocks repeats. Its
				// kind is slot * 3 + level, giving 0..11.
				if (animationOffset >>> 16 >= 200) {
					spawnEffect(castSlot * 3 + castLevel, playerFixedX, playerFixedY, facing);
					castSpawned = true;
					break;
				}
				break;
			}
			break;
		}
		case 15: {
			if (getEffectState(activeEffectIndex) == 0) {
				queueFlash(0);
				setPlayerState(16);
				travelTime = 0;
				break;
			}
			break;
		}
		case 16: {
			travelTime += frameTime;
			final int offsetX = interpolate((travelEndX - travelStartX) << 16, (travelEndX - travelStartX) >> 1 << 16, travelTime, travelDuration);
			playerFixedX = (travelStartX << 16) + offsetX;
			playerPixelX = playerFixedX >> 16;
			final int offsetY = interpolate((travelEndY - travelStartY) << 16, (travelEndY - travelStartY) >> 1 << 16, travelTime, travelDuration);
			playerFixedY = (travelStartY << 16) + offsetY;
			playerPixelY = playerFixedY >> 16;
			if (travelTime >= travelDuration) {
				onTravelPoint = true;
				playerVelX = 0;
				activeEffectIndex = addEffect(16, playerPixelX, playerFixedY >> 16, 2, tileMapHeightPx, 1, 16777215, 7859967, 5623039, -1);
				setPlayerState(17);
				break;
			}
			break;
		}
		case 17: {
			if (getEffectState(activeEffectIndex) == 0) {
				queueFlash(0);
				setPlayerState(0);
				break;
			}
			break;
		}
		}
	}

	private static void readInput() {
		final int mappedKeysHeld = SNBMidlet_02.mappedKeysHeld;

		final int mappedKeysPressed = SNBMidlet_02.mappedKeysPressed;

		// Directions are skipped while lightningFreeze is set. The first matching branch wins, and a mask
		// such as 0xA000 needs both bits set.
		if (!lightningFreeze) {
			if ((mappedKeysHeld & 0x2020) != 0x0) {
				handlePlayerEvent(0, -1);
				handlePlayerEvent(1, -1);
			} else if ((mappedKeysHeld & 0x4080) != 0x0) {
				handlePlayerEvent(0, 1);
				handlePlayerEvent(1, 1);
			} else if ((mappedKeysHeld & 0x4) != 0x0 || (mappedKeysHeld & 0xA000) == 0xA000) {
				handlePlayerEvent(1, -1);
			} else if ((mappedKeysHeld & 0x10) != 0x0 || (mappedKeysHeld & 0xC000) == 0xC000) {
				handlePlayerEvent(1, 1);
			}
		}
		if (playerState == 1 && (mappedKeysHeld & 0x60A0) == 0x0) {
			setPlayerState(0);
			playerVelX = 0;
		}
		if (((mappedKeysPressed & 0x4) != 0x0 && (mappedKeysHeld & 0x1E000) == 0x0) || (mappedKeysPressed & 0xA000) == 0xA000) {
			handlePlayerEvent(5, -1);
			handlePlayerEvent(6, -1);
		} else if (((mappedKeysPressed & 0x10) != 0x0 && (mappedKeysHeld & 0x1E000) == 0x0) || (mappedKeysPressed & 0xC000) == 0xC000) {
			handlePlayerEvent(5, 1);
			handlePlayerEvent(6, 1);
		} else if (((mappedKeysPressed & 0x8) != 0x0 && (mappedKeysHeld & 0x1E000) == 0x0) || (mappedKeysPressed & 0x8000) != 0x0) {
			handlePlayerEvent(5, 0);
			handlePlayerEvent(6, 0);
		}
		if ((mappedKeysPressed & 0x100) == 0x0 && (mappedKeysPressed & 0x12000) != 0x12000) {
			if ((mappedKeysPressed & 0x400) == 0x0 && (mappedKeysPressed & 0x14000) != 0x14000) {
				if ((mappedKeysPressed & 0x10200) != 0x0) {
					handlePlayerEvent(7, 0);
				}
			} else {
				handlePlayerEvent(7, 1);
				handlePlayerEvent(8, 1);
			}
		} else {
			handlePlayerEvent(7, -1);
			handlePlayerEvent(8, -1);
		}
		if ((mappedKeysPressed & 0x20040) != 0x0) {
			handlePlayerEvent(9, 0);
		}
		if ((mappedKeysPressed & 0x800) != 0x0) {
			cycleSlot(1);
		}
	}

	private static void checkTravelPoints(final int prevPixelX, final int prevPixelY) {
		setPlayerHitbox(2, playerPixelX, playerPixelY);
		final int tileRangeMask = tileRangeMask(hitLeft, hitRight, hitTop, hitBottom);
		int length = travelPoints.length;

		// Records are 11 ints long and are walked from the last one down: two ends of 5 ints each,
		// then a duration at offset 10. The array length is expected to be a multiple of 11.
		while ((length -= 11) >= 0) {
			int pointEnd = 0;
			
			while (pointEnd < 2) {
				// Offset 2 of an end holds a tile mask. Offset 3 is cleared whenever the end is
				// out of tile range or off screen.
				if ((tileRangeMask & travelPoints[length + (pointEnd * 5) + 2]) == 0x0) {
					travelPoints[length + (pointEnd * 5) + 3] = 0;
				} else {
					setTravelPointBox(length, pointEnd, 0);
					if (boxLeft <= viewRight && boxRight >= cameraX && boxTop <= viewBottom && boxBottom >= cameraY) {
						setTravelPointBox(length, pointEnd, 1);
						if (boxLeft <= hitRight && boxRight >= hitLeft && boxTop <= hitBottom && boxBottom >= hitTop
								&& playerState != 3
								&& (playerState != 2 || prevPixelY <= boxTop)
								&& (playerState != 4 || prevPixelY <= boxTop)
								&& (onTravelPoint || playerState == 2 || playerState == 4)) {
							// Horizontal overlap is re-tested at the previous X, so a contact
							// counts only if it already overlapped horizontally before this move.
							setPlayerHitbox(2, prevPixelX, playerPixelY);
							if (boxLeft <= hitRight && boxRight >= hitLeft) {
								setPlayerHitbox(2, playerPixelX, playerPixelY);
								onTravelPoint = true;
								playerVelY = 0;
								handlePlayerEvent(2, 0);
								playerPixelY = (playerFixedY = boxTop - 0 << 16) + 32768 >> 16;
								final int endPointX = travelPoints[length + (pointEnd * 5) + 0];
								// lastContactIndex keeps the same record from triggering again
								// until a frame passes with no contact, which resets it below.
								if (length != lastContactIndex && ((onTravelPoint && (endPointX - playerPixelX) * (endPointX - prevPixelX) <= 0) || Math.abs(endPointX - playerPixelX) <= 1)) {
									travelStartX = playerPixelX;
									travelStartY = hitBottom - 0;
									int oppositeEnd = (pointEnd == 0) ? 1 : 0;
									setTravelPointBox(length, oppositeEnd, 1);
									travelEndX = travelPoints[length + (oppositeEnd * 5) + 0];
									travelEndY = boxTop + 2;
									lastContactIndex = length;
									setPlayerState(15);
									travelDuration = travelPoints[length + 10];
									activeEffectIndex = addEffect(16, endPointX, playerFixedY >> 16, 2, tileMapHeightPx, 1, 16777215, 7859967, 5623039, -1);
								}
								
								return;
							}
						}
					} else {
						travelPoints[length + (pointEnd * 5) + 3] = 0;
					}
				}
				++pointEnd;
			}
		}
		// This is reached only when no box was contacted this frame.
		onTravelPoint = false;
		lastContactIndex = -1;
	}

	private static void collidePlayerWithTiles(final int prevPixelX, final int prevPixelY) {
		int moveDelta;
		if ((moveDelta = playerPixelX - prevPixelX) != 0) {
			setPlayerHitbox(0, playerPixelX, prevPixelY);
			final int castColumn = castColumn((moveDelta > 0) ? hitRight : hitLeft, hitTop, hitBottom, moveDelta, 37);
			if ((castColumn & 0x4) != 0x0) {
				damagePlayer(damageTable[activeDifficulty - 1], 0);
			}
			if ((castColumn & 0x21) != 0x0) {
				playerPixelX += hitDistance;
				playerFixedX = playerPixelX << 16;
				handlePlayerEvent(10, facing);
			}
		}
		// While attached to a box, vertical tile collision is skipped.
		if (onTravelPoint) {
			return;
		}
		moveDelta = playerPixelY - prevPixelY;
		// With no vertical move, the probe goes one pixel lower so ground under a standing player
		// still registers.
		setPlayerHitbox(0, playerPixelX, (moveDelta == 0) ? (playerPixelY + 1) : playerPixelY);
		final int castRow = castRow((moveDelta >= 0) ? hitBottom : hitTop, hitLeft, hitRight, moveDelta, 47);
		int hurtByTile = 0;
		int hasLanded = 0;
		if ((castRow & 0x23) != 0x0) {
			int canBlock = 1;
			// The one-pixel probe itself produces no correction.
			final int snapDistance = (moveDelta == 0) ? 0 : hitDistance;
			// Bit 0x2 blocks only when moving down and only if the previous position was clear of
			// it, so it can be passed from below.
			if ((castRow & 0x2) != 0x0) {
				canBlock = 0;
				if (moveDelta >= 0) {
					setPlayerHitbox(0, playerPixelX, prevPixelY);
					final int rowBelowHit = castRow(hitBottom, hitLeft, hitRight, moveDelta, 2);
					if (rowBelowHit == 0) {
						canBlock = 1;
					}
				}
			}
			if (canBlock != 0) {
				playerPixelY += snapDistance;
				playerFixedY = playerPixelY << 16;
				if (playerState != 5) {
					playerVelY = 0;
				}
				if (moveDelta >= 0) {
					hasLanded = 1;
				}
			}
		}
		if ((castRow & 0x4) != 0x0) {
			damagePlayer(damageTable[activeDifficulty - 1], 0);
			hurtByTile = 1;
		}
		if (moveDelta >= 0) {
			if ((castRow & 0x23) == 0x0) {
				if ((castRow & 0x8) != 0x0) {
					handlePlayerEvent(11, 0);
				}
			}
		}
		// A landing reports event 2, or event 3 when the tile also hurt. Any other outcome reports
		// event 4.
		if (hasLanded != 0) {
			if (hurtByTile != 0) {
				handlePlayerEvent(3, 0);
			} else {
				handlePlayerEvent(2, 0);
			}
		} else {
			handlePlayerEvent(4, 0);
		}
	}

	/**
	 * This steps through the four slots in direction slotStep, wrapping 3 to 0 and 0 to 3, and stops at
	 * the first slot with non-zero bits. If all four are empty, the result is -1.
	 */
	private static void cycleSlot(final int slotStep) {
		int found = 0;
		for (int j = 0; j < 4; ++j) {
			selectedMagicSlot += slotStep;
			if (selectedMagicSlot > 3) {
				selectedMagicSlot = 0;
			} else if (selectedMagicSlot < 0) {
				selectedMagicSlot = 3;
			}
			if (getSlotBits(selectedMagicSlot) != 0x0) {
				found = 1;
				break;
			}
		}
		if (found == 0) {
			selectedMagicSlot = -1;
		}
	}

	private static void strikeLightning() {
		int innerColor = 16777215;
		int edgeColor = 16772710;
		int outerColor = 16763955;
		
		switch (lightningSlot) {
		case 0: {
			innerColor = 16777215;
			edgeColor = 16746513;
			outerColor = 15610624;
			break;
		}
		case 1: {
			innerColor = 16777215;
			edgeColor = 7859967;
			outerColor = 5623039;
			break;
		}
		case 2: {
			innerColor = 16777215;
			edgeColor = 12320699;
			outerColor = 6750054;
			break;
		}
		case 3: {
			innerColor = 16777215;
			edgeColor = 16772710;
			outerColor = 16763955;
			break;
		}
		}
		int strikeX = randomRange(cameraX, viewRight);

		castVertical(strikeX, viewBottom, cameraY, 3, 32, true);
		
		activeEffectIndex = addEffect(2, strikeX, hitDistance, 2, tileMapHeightPx, 1, innerColor, edgeColor, outerColor, 3);
	}

	private static void beginLightning() {
		playerAccelX = 0;
		if (playerVelY >= 0) {
			strikeCount = 0;
			strikeLightning();
			setPlayerState(10);
		}
	}

	private static void updateLightning() {
		playerAccelX = 0;
		if (getEffectState(activeEffectIndex) == 0) {
			queueFlash(0);
			// Six rounds run (strikeCount 0 to 5) before mode 11.
			if (++strikeCount < 6) {
				strikeLightning();
			} else {
				setPlayerState(11);
			}
		}
	}

	private static void endLightning() {
		playerAccelX = 0;
		playerVelX = 0;
		setPlayerState(2);
	}
	
	private static void handlePlayerEvent(final int playerEvent, final int eventDirection) {
		switch (playerEvent) {
		case 0: {
			if (playerState == 0) {
				if (facing == eventDirection) {
					setPlayerState(1);
					playerVelX = eventDirection * 3040864;
					break;
				}
				facing = eventDirection;
				break;
			} else if (playerState == 1) {
				facing = eventDirection;
				playerVelX = eventDirection * 3040864;
				break;
			}
			break;
		}
		case 1: {
			if (playerState != 3 && playerState != 2 && playerState != 4 && playerState != 5 && playerState != 9 && playerState != 10 && playerState != 11) {
				break;
			}
			// Air control adds acceleration only while the speed in that direction is below
			// 2411712.
			if (eventDirection > 0 && playerVelX < 2411712) {
				playerAccelX = 7864320;
				facing = 1;
				break;
			}
			if (eventDirection < 0 && playerVelX > -2411712) {
				playerAccelX = -7864320;
				facing = -1;
				break;
			}
			break;
		}
		// No break here: after saving position and facing, a landing falls through into case 3 so
		// the landing transition is applied too.
		case 2: {
			savedX = playerPixelX;
			savedY = playerPixelY;
			savedFacing = facing;
		}
		case 3: {
			if (playerState == 2 || playerState == 4) {
				setPlayerState(0);
				playerVelX = 0;
				break;
			}
			else if (playerState == 7) {
				playerVelX = 0;
				break;
			}
			else if (playerState == 11) {
				switch (lightningSlot) {
				case 0:
				case 1:
				case 3:
					playerVelX = 0;
					setPlayerState(0);
					break;
				case 2:
					setPlayerState(10);
					break;
				}
				break;
			}
			break;
		}
		case 4: {
			if (playerState != 1 && playerState != 0) {
				break;
			}
			setPlayerState(2);
			break;
		}
		case 5: {
			if (playerState != 0 && playerState != 1) {
				break;
			}
			setPlayerState(3);
			if (eventDirection == 0) {
				playerVelX = 0;
			} else {
				facing = eventDirection;
				playerVelX = eventDirection;
				playerVelX *= 3565152;
			}
			playerVelY = -9909040;
			break;
		}
		case 6: {
			if (playerState == 2) {
				setPlayerState(4);
				if (eventDirection == 0) {
					playerVelX = 0;
					break;
				}
				facing = eventDirection;
				playerVelX = eventDirection;
				playerVelX *= 3355440;
				break;
			}
			break;
		}
		case 7: {
			if (playerState == 4) {
				setPlayerState(2);
				if (eventDirection == 0) {
					playerVelX = 0;
					break;
				}
				facing = eventDirection;
				playerVelX = eventDirection;
				playerVelX *= 1992288;
				break;
			}
			break;
		}
		case 8: {
			if (playerState == 0) {
				setPlayerState(6);
				facing = eventDirection;
				playerVelX = eventDirection;
				playerVelX *= 629136;
				playerVelY = -2726288;
				kickPhase = 0;
				break;
			}
			break;
		}
		case 9: {
			if (playerState != 0 && playerState != 2 && playerState != 3 && playerState != 4 && playerState != 5) {
				break;
			}
			if (selectedMagicSlot < 0) {
				break;
			}
			if (powerUpTimer > 0) {
				playerVelX = 0;
				playerVelY = -132 << 16;
				lightningSlot = selectedMagicSlot;
				setPlayerState(9);
				powerUpTimer = 0;
				break;
			}
			int castCost = 0;
			final int slotBits = getSlotBits(selectedMagicSlot);
			// The cost depends on slot level: 40, 60 or 80 in 16.16. When powerUpTimer is active
			// the slot starts state 9 instead, and nothing is taken from the meter.
			if (slotBits == 1) {
				castCost = 2621440;
			} else if (slotBits == 2) {
				castCost = 3932160;
			} else if (slotBits == 3) {
				castCost = 5242880;
			}
			if (power >= castCost) {
				setPlayerState(7);
				castSpawned = false;
				castSlot = selectedMagicSlot;
				castLevel = slotBits - 1;
				power -= castCost;
				break;
			}
			break;
		}
		case 10: {
			if (playerState == 6) {
				if (kickPhase == 1) {
					// The bounce reverses the speed and keeps about 70% of it (-45875 / 65536).
					playerVelX = (int)(playerVelX * -45875L >> 16);
					kickPhase = 2;
				} else {
					playerVelX = 0;
				}
				break;
			}
			if (playerState == 4) {
				if (playerVelX < -2411712 || playerVelX > 2411712) {
					setPlayerState(2);
				}
				playerVelX = 0;
				break;
			}
			if (playerState == 1) {
				setPlayerState(0);
				playerVelX = 0;
				break;
			}
			playerVelX = 0;
			break;
		}
		case 11: {
			if (playerState != 13) {
				setPlayerState(13);
				// activeDifficulty must be at least 1 and within costTable. The same holds for
				// damageTable.
				health -= costTable[activeDifficulty - 1];
				if (health < 0) {
					health = 0;
				}
				playerVelY = -48 << 16;
				break;
			}
			break;
		}
		case 12: {
			if (playerState != 5 && playerState != 7 && playerState != 13 && playerState != 14) {
				setPlayerState(5);
			}
			if (playerState == 5 && playerVelY >= -6291456) {
				playerAccelY = -33554432;
				break;
			}
			break;
		}
		case 13: {
			if (playerState == 4) {
				setPlayerState(2);
				break;
			}
			break;
		}
		case 14: {
			if (kickPhase < 2) {
				// The speed is reversed and scaled by about 1.2 (-78643 / 65536), at most once per
				// jump.
				playerVelX = (int)(playerVelX * -78643L >> 16);
				kickPhase = 2;
				addEmitter(2, (facing > 0) ? hitRight : hitLeft, playerPixelY - 11 + 4, 0);
				break;
			}
			break;
		}
		case 15: {
			if (playerState != 14) {
				setPlayerState(14);
				deathPhase = 0;
			}
			setTimer(300);
			break;
		}
		case 16: {
			setPlayerState(15);
			playerVelX = 0;
			playerVelY = 0;
			break;
		}
		}
	}

	private static void loadObjectTypes() throws IOException {
		objectAnimations = new ScanMap[12];
		objectSprites = new SpriteAnimation[6];
		int objectCount = 0;
		for (int i = 0; i < pathTypes.length; ++i) {
			final int type;
			// Only type bytes 0..5 count. Each type loads its sprite and its two animations
			// (2*type and 2*type+1) once, while every occurrence adds 18 ints to entityTable.
			if ((type = pathTypes[i] - 0) >= 0) {
				if (type < 6) {
					++objectCount;
					if (objectSprites[type] == null) {
						objectSprites[type] = loadSprite(objectSpriteIds[type], null, null, false, true);
						objectAnimations[(type << 1) + 0] = ScanMap.load(objectAnimationIds[(type << 1) + 0], 1);
						objectAnimations[(type << 1) + 1] = ScanMap.load(objectAnimationIds[(type << 1) + 1], 0);
					}
				}
			}
		}
		entityTable = new int[18 * objectCount];
	}

    public static int pulseRight;
    /** Object records, 18 ints per object. */
    /**
     * Working copy of one object record (fields 0..10, plus type, path and mask): loadObjectState
     * fills it and saveObjectState writes fields 0..10 back, so every change between the two calls
     * must go through these fields.
     */
    private static int objectFrame;
    private static int objectAnimation;
    private static int objectType;
    private static final short[] typeBoxes;
    /** Effect records, 8 ints per effect. */
    public static int effectPixelX;
    private static final int[] effectSpeeds;
    private static final int[] effectFrameStarts;
    /** Pickup records, 5 ints per pickup. */
    public static int minorPickupsTaken;
    public static SpriteAnimation itemSprite;
    public static ScanMap[] pickupAnimations;
    private static ScanMap sparkAnimation;
    private static ScanMap flashAnimation;
    private static void initObjects() {
        int entryIndex = 0;
        for(int col = 0; col < pathTypes.length; col++) {
            objectType = pathTypes[col] - 0;
            if(objectType >= 0 && objectType < 6) {
                short points[] = pathPoints[col];
                int length = points.length;
                length--;
                short lastY = points[length];
                length--;
                short sMinX = points[length];
                short sMaxX = sMinX;
                short sMinY = lastY;
                short sMaxY = lastY;
                // Points are stored as x, y pairs; find the path's bounds
                while(length > 0) {
                    length--;
                    short pointY = points[length];
                    length--;
                    short pointX = points[length];
                    if(pointX < sMinX)
                        sMinX = pointX;
                    else
                    if(pointX > sMaxX)
                        sMaxX = pointX;
                    if(pointY < sMinY) {
                        sMinY = pointY;
                        continue;
                    }
                    if(pointY > sMaxY)
                        sMaxY = pointY;
                }
                // typeBoxes holds 12 shorts per type, three boxes of left, right, top, bottom. Box
                // 0 widens the path bounds.
                int offset = objectType * 12;
                int tileLeft = sMinX + typeBoxes[offset++];
                int tileRight = sMaxX + typeBoxes[offset++];
                int tileTop = sMinY + typeBoxes[offset++];
                int tileBottom = sMaxY + typeBoxes[offset];
                // Record layout: state, state ticks, frame, animation, facing, x and y in 16.16,
                // idle ticks, path index, path step, health, type, path index into pathPoints, tile
                // mask, then the path bounds.
                entityTable[entryIndex++] = 0;
                entityTable[entryIndex++] = 0;
                entityTable[entryIndex++] = 0;
                entityTable[entryIndex++] = 0;
                // Starts facing along the first segment's x direction; a vertical first segment
                // faces left. Every path needs at least two points.
                entityTable[entryIndex++] = points[2] - points[0] <= 0 ? -1 : 1;
                entityTable[entryIndex++] = points[0] << 16;
                entityTable[entryIndex++] = points[1] << 16;
                entityTable[entryIndex++] = 0;
                entityTable[entryIndex++] = 0;
                // Steps one x,y pair at a time through the path.
                entityTable[entryIndex++] = 2;
                // Starting health: kind 0, doubled when activeDifficulty is 2.
                entityTable[entryIndex++] = lookupObjectStat(0, 0);
                entityTable[entryIndex++] = objectType;
                entityTable[entryIndex++] = col;
                entityTable[entryIndex++] = tileRangeMask(tileLeft, tileRight, tileTop, tileBottom);
                entityTable[entryIndex++] = tileLeft;
                entityTable[entryIndex++] = tileRight;
                entityTable[entryIndex++] = tileTop;
                entityTable[entryIndex++] = tileBottom;
            }
        }
    }
    private static void releaseObjectData() {
        entityTable = null;
        objectAnimations = null;
        objectSprites = null;
        objectPath = null;
    }
    private static boolean setObjectBounds(int index) {
        int offset = objectType * 12 + index * 4;
        int x1 = typeBoxes[offset++];
        int x2 = typeBoxes[offset++];
        short y1 = typeBoxes[offset++];
        short y2 = typeBoxes[offset];
        // Facing left mirrors the box about objectPixelX by negating and swapping the x offsets, e.g.
        // offsets -4..10 become -10..4. objectLeft/objectRight receive the x range and
        // objectTop/objectBottom the y range.
        if(objectFacing < 0) {
            int temp = x1;
            x1 = -x2;
            x2 = -temp;
        }
        objectLeft = x1 + objectPixelX;
        objectRight = x2 + objectPixelX;
        objectTop = y1 + objectPixelY;
        objectBottom = y2 + objectPixelY;
        return true;
    }
    private static void saveObjectState(int index) {
        entityTable[index++] = objectState;
        entityTable[index++] = objectStateTicks;
        entityTable[index++] = objectFrame;
        entityTable[index++] = objectAnimation;
        entityTable[index++] = objectFacing;
        entityTable[index++] = objectFixedX;
        entityTable[index++] = objectFixedY;
        entityTable[index++] = objectIdleTicks;
        entityTable[index++] = objectPathIndex;
        entityTable[index++] = objectPathStep;
        entityTable[index] = objectHealth;
    }
    private static void loadObjectState(int index) {
        objectState = entityTable[index++];
        objectStateTicks = entityTable[index++];
        objectFrame = entityTable[index++];
        objectAnimation = entityTable[index++];
        objectFacing = entityTable[index++];
        objectFixedX = entityTable[index++];
        objectFixedY = entityTable[index++];
        objectIdleTicks = entityTable[index++];
        objectPathIndex = entityTable[index++];
        objectPathStep = entityTable[index++];
        objectHealth = entityTable[index++];
        objectType = entityTable[index++];
        objectPath = pathPoints[entityTable[index++]];
        objectTileMask = entityTable[index];
        // Rounds 16.16 fixed point to the nearest pixel; + binds tighter than >>, so 0x58000 (5.5)
        // gives 6.
        objectPixelX = objectFixedX + 32768 >> 16;
        objectPixelY = objectFixedY + 32768 >> 16;
    }
    private static int lookupObjectStat(int kind, int arg) {
        int base = objectType * 3;
        int value = 0;
        int scaleMode = -1;
        switch(kind) {
        case 0: // '\0'
            value = typeStats[base];
            if(activeDifficulty == 2)
                value *= 2;
            break;

        case 1: // '\001'
            value = 50 * 65536;
            scaleMode = typeStats[base + 1] & 3;
            break;

        case 2: // '\002'
            int segment = arg / 3;
            scaleMode = typeStats[base + 1] >> 2;
            if(segment == scaleMode) {
                value = castDamages[arg];
                break;
            }
            value = 0;
            break;

        case 3: // '\003'
            if(objectState == 1)
                value = typeStats[base + 2];
            else
            if(objectState == 4)
                value = typeStats[base + 3];
            if(activeDifficulty == 2)
                value *= 2;
            break;

        case 4: // '\004'
            scaleMode = typeStats[base + 1] >> 2;
            // The upper bits of the second type stat pick which arg gets the first of its two damages.
            if(arg == scaleMode) {
                value = lightningDamages[arg >> 1];
                break;
            }
            value = lightningDamages[(arg >> 1) + 1];
            break;
        }
        // Kinds 0 and 3 leave scaleMode at -1, so only kind 1 is scaled. Low bits 0 give zero, 1 a
        // quarter, 2 a half and 3 the full value. Unknown kinds return 0.
        if(scaleMode >= 0 && 2 != kind && 4 != kind)
            switch(scaleMode) {
            case 0: // '\0'
                value = 0;
                break;

            case 1: // '\001'
                value /= 4;
                break;

            case 2: // '\002'
                value /= 2;
                break;
            }
        return value;
    }
    private static void setObjectState(int state) {
        objectState = state;
        objectStateTicks = 0;
        // Every state change restarts the state timer and animation; states other than 1 and 2
        // keep the current animation.
        objectFrame = 1;
        switch(state) {
        default:
            break;

        case 0: // '\0'
            break;

        case 1: // '\001'
            objectAnimation = objectType * 2;
            break;

        case 2: // '\002'
            objectAnimation = objectType * 2 + 1;
            break;
        }
    }
    private static void damageObject(int dir, int amount) {
        // Only states 1 and 4 take damage or react to the hit direction.
        if(amount > 0 && (objectState == 1 || objectState == 4)) {
            objectHealth -= amount;
            setObjectState(2);
            if(dir != 0) {
                // Only a hit from the side the object faces reverses its travel, and not when the
                // next point has the same x as the current one. After any sided hit it faces
                // against the sign of dir.
                if(dir * objectFacing > 0) {
                    int next = objectPathIndex + objectPathStep;
                    // Paths loop: stepping before the start wraps to the last pair, stepping past
                    // the end wraps to the first.
                    if(next < 0)
                        next = objectPath.length - 2;
                    else
                    if(next == objectPath.length)
                        next = 0;
                    if(objectPath[objectPathIndex] != objectPath[next]) {
                        objectPathIndex = next;
                        objectPathStep = -objectPathStep;
                    }
                }
                objectFacing = dir <= 0 ? 1 : -1;
            }
        }
        // Runs on every call while health is at or below zero, even with zero damage, and reads
        // the box left by the caller's last setObjectBounds.
        if(objectHealth <= 0) {
            addEmitter(0, objectLeft + (objectRight - objectLeft) / 2, objectTop + (objectBottom - objectTop) / 2, 0);
            queueFlash(400);
        }
    }
    private static void updateObjects() {
        // Walks records from the last down, 18 ints each; state 3 records are skipped and never
        // saved again.
        for(int length = entityTable.length; (length -= 18) >= 0;) {
            if(entityTable[length] == 3)
                continue;
            loadObjectState(length);
            int inView = 0;
            if((objectTileMask & activeMask) != 0) {
                int entLeft = entityTable[length + 14];
                int entRight = entityTable[length + 15];
                int entTop = entityTable[length + 16];
                int entBottom = entityTable[length + 17];
                // Uses the rectangle precomputed for the whole path, not the current box, so an
                // object wakes as soon as any part of its route enters the view.
                if(entLeft <= viewRight && entRight >= cameraX && entTop <= viewBottom && entBottom >= cameraY)
                    inView = 1;
            }
            if(inView == 0) {
                objectIdleTicks += frameTime;
            } else {
                objectIdleTicks = 0;
            }
            objectStateTicks += frameTime;
            switch(objectState) {
            default:
                break;

            case 0: // '\0'
                if(inView != 0)
                    setObjectState(1);
                break;

            case 1: // '\001'
                // After 2000 ticks unseen a moving object goes back to state 0, which neither
                // moves nor draws.
                if(inView == 0 && objectIdleTicks >= 2000) {
                    setObjectState(0);
                    break;
                }
                objectFrame = objectAnimations[objectAnimation].advance(objectFrame, frameTime);
                moveAlongPath();
                break;

            case 2: // '\002'
                objectFrame = objectAnimations[objectAnimation].advance(objectFrame, frameTime);
                if(objectHealth > 0) {
                    // A frame value whose low two bits are zero ends the hurt state; with no
                    // health left the object waits 400 ticks in state 2 before state 3.
                    if((objectFrame & 3) == 0)
                        setObjectState(1);
                } else
                if(objectStateTicks >= 400)
                    setObjectState(3);
                break;
            }
            saveObjectState(length);
        }
    }
    private static void moveAlongPath() {
        int next = objectPathIndex + objectPathStep;
        if(next < 0)
            next = objectPath.length - 2;
        else
        if(next == objectPath.length)
            next = 0;
        // 16.16 multiply through long so the product cannot overflow int, e.g. speed 2<<16 with
        // frameTicks 0x8000 gives 1<<16, one pixel.
        int speed = (int)((long)typeSpeeds[objectType] * frameTicks >> 16);
        int fromX = objectPath[objectPathIndex] << 16;
        int toX = objectPath[next] << 16;
        int diff = toX - fromX;
        // Segments are treated as axis-aligned: any x difference moves only in x, otherwise only
        // in y.
        if(diff != 0) {
            int dir = diff >= 0 ? 1 : -1;
            objectFixedX += dir * speed;
            // Overshooting clamps to the target point and moves on to the next one, so a step
            // never passes a corner.
            if(dir > 0 && objectFixedX > toX || dir < 0 && objectFixedX < toX) {
                objectFixedX = toX;
                objectPathIndex = next;
            }
            objectPixelX = objectFixedX + 32768 >> 16;
            objectFacing = dir;
            return;
        }
        int fromY = objectPath[objectPathIndex + 1] << 16;
        int toY = objectPath[next + 1] << 16;
        int diffY = toY - fromY;
        // A zero-length segment counts as downward, clamps at once and advances.
        int dirY = diffY >= 0 ? 1 : -1;
        objectFixedY += dirY * speed;
        if(dirY > 0 && objectFixedY > toY || dirY < 0 && objectFixedY < toY) {
            objectFixedY = toY;
            objectPathIndex = next;
            // On a two-point path the object flips facing at each end of a vertical run.
            if(objectPath.length == 4)
                objectFacing = -objectFacing;
        }
        objectPixelY = objectFixedY + 32768 >> 16;
    }
    private static void drawObjects() {
        for(int length = entityTable.length; (length -= 18) >= 0;) {
            int type = entityTable[length];
            if(type != 3 && type != 0) {
                loadObjectState(length);
                if((objectTileMask & activeMask) != 0) {
                    setObjectBounds(0);
                    if(objectLeft <= viewRight && objectRight >= cameraX && objectTop <= viewBottom && objectBottom >= cameraY) {
                        byte typeFacing = typeFacings[objectType];
                        // The sign of typeFacings gives each type's drawn facing; flag 4 is used
                        // when it disagrees with objectFacing.
                        int dir = typeFacing * objectFacing;
                        objectAnimations[objectAnimation].drawSegments(objectFrame, objectSprites[objectType], objectPixelX - cameraX, objectPixelY - cameraY, dir >= 0 ? 0 : 4);
                    }
                }
            }
        }
    }
    private static int damageVisibleObjects(int lightningKind) {
        for(int length = entityTable.length; (length -= 18) >= 0;) {
            int type = entityTable[length];
            if(type != 3 && type != 0) {
                loadObjectState(length);
                if((objectTileMask & activeMask) != 0) {
                    setObjectBounds(0);
                    if(objectLeft <= viewRight && objectRight >= cameraX && objectTop <= viewBottom && objectBottom >= cameraY) {
                        // Damages every visible object that is not idle or dead, then always
                        // returns -1.
                        int damage = lookupObjectStat(4, lightningKind);
                        damageObject(objectFixedX - playerFixedX, damage);
                        saveObjectState(length);
                    }
                }
            }
        }
        return -1;
    }
    private static void loadCastEffects()
        throws IOException {
        nextEffectSlot = 0;
        effectSprite = loadSprite(103, null, null, false, true);
        effectData = new int[80];
        liveEffectCount = 0;
        effectAnimations = new ScanMap[12];
        int flag = 1;
        effectAnimations[0] = ScanMap.load(55, flag);
        effectAnimations[1] = ScanMap.load(56, flag);
        effectAnimations[2] = ScanMap.load(57, flag);
        effectAnimations[3] = ScanMap.load(58, flag);
        effectAnimations[4] = ScanMap.load(59, flag);
        effectAnimations[5] = ScanMap.load(60, flag);
        effectAnimations[6] = ScanMap.load(49, flag);
        effectAnimations[7] = ScanMap.load(50, flag);
        effectAnimations[8] = ScanMap.load(51, flag);
        effectAnimations[9] = ScanMap.load(52, flag);
        effectAnimations[10] = ScanMap.load(53, flag);
        effectAnimations[11] = ScanMap.load(54, flag);
    }
    private static void releaseCastEffects() {
        effectSprite = null;
        effectData = null;
        effectAnimations = null;
    }
    private static void clearCastEffects() {
        int length = effectData.length;
        do {
            if((length -= 8) < 0)
                break;
            // Clears only the active flag; nextEffectSlot keeps its place in the cycle.
            effectData[length] = 0;
        } while(true);
        liveEffectCount = 0;
    }
    private static void computeEffectBounds(int index) {
        effectPixelX = (effectData[index + 2] + 32768) >> 16;
        effectY = effectData[index + 4];
        int type = effectData[index + 1];
        int radius = effectRadii[type] & 0xff;
        effectLeft = effectPixelX - radius;
        effectRight = effectPixelX + radius;
        effectTop = effectY - radius;
        effectBottom = effectY + radius;
        // Extends the box back over this frame's movement, so a fast effect cannot skip a target.
        // Radius 4 at x 100 moving +6 spans 90..104.
        int offset = (int)((long)effectData[index + 3] * frameTicks >> 16 >> 16);
        if(offset > 0)
            effectLeft -= offset;
        else
            effectRight -= offset;
    }
    private static void spawnEffect(int type, int x, int y, int scale) {
        int slot = nextEffectSlot * 8;
        // Slots are reused round-robin over the 10 records of effectData without checking whether
        // the slot is still active.
        nextEffectSlot = (nextEffectSlot + 1) % 10;
        int speed = effectSpeeds[type] * scale;
        effectData[slot++] = 1;
        effectData[slot++] = type;
        // x is 16.16; the effect starts 12 pixels plus half its frame width ahead, in the
        // direction of scale. Scale -1 with width 20 starts 22 pixels to the left.
        effectData[slot++] = ((12 + effectSprite.getWidth(type) / 2) * scale << 16) + x;
        effectData[slot++] = speed;
        // y arrives as 16.16 and is stored as whole pixels, 8 pixels higher (0x80000).
        effectData[slot++] = y - 0x80000 + 32768 >> 16;
        effectData[slot++] = effectFrameStarts[type];
        effectData[slot++] = scale;
        effectData[slot] = 1;
        liveEffectCount++;
    }
    private static void removeEffect(int index, boolean burst) {
        int x = ((effectData[index + 2] + 32768) >> 16);
        int y = effectData[index + 4];
        if(burst) {
            addEmitter(2, x, y, 0);
        } else {
            addEmitter(1, x, y, effectData[index + 3]);
        }
        effectData[index] = 0;
        liveEffectCount--;
    }
    private static void updateCastEffects() {
        for(int length = effectData.length; (length -= 8) >= 0;) {
            if(effectData[length] == 0)
                continue;
            // Field 5 is remaining life in ticks; expiry removes without a burst.
            if((effectData[length + 5] -= frameTime) <= 0) {
                removeEffect(length, false);
                continue;
            }
            int move = (int)((long)effectData[length + 3] * frameTicks >> 16);
            int pos = effectData[length + 2];
            int next = pos + move;
            int px = pos + 32768 >> 16;
            int y = effectData[length + 4];
            // Casts along row y from the current pixel to the next one. On a hit the effect stops
            // at px + hitDistance.
            int hit = castHorizontal(y, px, next + 32768 >> 16, 33, true);
            if(hit != 0) {
                int edge = px + hitDistance;
                next = edge << 16;
            }
            // Stored before removal because removeEffect places its emitter at the saved position.
            effectData[length + 2] = next;
            if(hit != 0) {
                removeEffect(length, false);
                continue;
            }
            int frame = effectData[length + 7];
            int newFrame = effectAnimations[effectData[length + 1]].advance(frame, frameTime);
            effectData[length + 7] = newFrame;
        }
    }
    private static void drawCastEffects() {
        for(int length = effectData.length; (length -= 8) >= 0;) {
            if(effectData[length] == 0)
                continue;
            int x = ((effectData[length + 2] + 32768) >> 16) - cameraX;
            int y = effectData[length + 4] - cameraY;
            // A negative scale means the effect travels left and is drawn flipped.
            int flip = effectData[length + 6] >= 0 ? 0 : 4;
            effectAnimations[effectData[length + 1]].drawSegments(effectData[length + 7], effectSprite, x, y, flip);
        }
    }
    private static void initPickups()
        throws IOException {
        itemSprite = loadSprite(90, null, null, false, false);
        minorPickupsTaken = 0;
        minorPickupTotal = 0;
        int frames[] = {
            11,
            10,
            9,
            17,
            15,
            14,
            16,
            12,
            13,
            18,
            18,
            19
        };
        pickupAnimations = new ScanMap[12];
        // 5 ints per pickup: kind (0 hidden, 1 shown, 2 spark, 3 flash), type, animation frame,
        // blockOffsets index, tile mask. pickupBlockCount must be at least the number of matching
        // blocks, or addPickups runs past the end.
        pickupRecords = new int[5 * pickupBlockCount];
        // Indexed by levelIndex. With bit 0x800 set every pickup starts in kind 0 and block 15
        // stays unused; otherwise all start in kind 1 and block 15 becomes type 11.
        addPickups(0, 17, frames, (levelFlags[levelIndex] & 0x800) == 0 ? 1 : 0);
        sparkAnimation = ScanMap.load(8, 0);
        flashAnimation = ScanMap.load(4, 0);
    }
    private static void resetPickups(int value) {
        minorPickupsTaken = 0;
        int length = pickupRecords.length;
        do {
            if((length -= 5) < 0)
                break;
            // With saved progress, pickups whose record offsets were stored in collectedPickups stay hidden
            // instead of reappearing.
            if(isPickupCollected(length)) {
                pickupRecords[length] = 0;
                continue;
            }
            // value becomes the kind; it must be 0..3, since other kinds reach anim.advance with
            // no animation.
            pickupRecords[length] = value;
            pickupRecords[length + 2] = 1;
        } while(true);
        for(int i = 5 * pickupBlockCount; i < pickupRecords.length; i += 5)
            pickupRecords[i + 0] = 0;
    }
    private static int addPickups(int index, int base, int frames[], int flag)
        throws IOException {
        for(int blockIndex = 0; blockIndex < blockData.length; blockIndex++) {
            // Types are block values from base to base+11; each gets its animation from
            // frames[type] on first use.
            int type = blockData[blockIndex] - base;
            if(15 == blockData[blockIndex] && flag == 1)
                type = 11;
            else
            if(type < 0 || type >= 12)
                continue;
            // minorPickupTotal counts pickups of types 0..2; collectPickup counts collected ones of those
            // types in minorPickupsTaken.
            if(type >= 0 && type <= 2)
                minorPickupTotal++;
            int recordStart = index;
            pickupRecords[index++] = flag;
            pickupRecords[index++] = type;
            pickupRecords[index++] = 1;
            // Two shorts per block in blockOffsets, an x then a y.
            pickupRecords[index++] = blockIndex << 1;
            setPickupBounds(recordStart);
            pickupRecords[index++] = tileRangeMask(pickupLeft, pickupRight, pickupTop, pickupBottom);
            if(pickupAnimations[type] == null)
                pickupAnimations[type] = ScanMap.load(frames[type], 1);
        }
        return index;
    }
    private static boolean isPickupCollected(int index) {
        // collectedPickups holds 4 record offsets per level, -1 meaning free; it must cover index
        // levelIndex*4+3.
        if(hasProgress)
            for(int slot = 0; slot < 4; slot++)
                if(index == collectedPickups[levelIndex * 4 + slot])
                    return true;
        return false;
    }
    private static void releasePickups() {
        pickupRecords = null;
        pickupAnimations = null;
        sparkAnimation = null;
        itemSprite = null;
        flashAnimation = null;
    }
    private static void setPickupBounds(int index) {
        int offset = pickupRecords[index + 3];
        pickupX = blockOffsets[offset++];
        pickupY = blockOffsets[offset];
        // 10 by 10 box centred on the point, e.g. a point at 40,60 gives 35..45 and 55..65. The
        // point is kept in pickupX/pickupY for drawing.
        pickupLeft = -5;
        pickupRight = 5;
        pickupTop = -5;
        pickupBottom = 5;
        pickupLeft += pickupX;
        pickupRight += pickupX;
        pickupTop += pickupY;
        pickupBottom += pickupY;
    }
    private static void collectPickup(int index) {
        pickupRecords[index] = 2;
        pickupRecords[index + 2] = 1;
        int slot = 0;
        if(pickupRecords[index + 1] >= 0 && pickupRecords[index + 1] <= 2)
            minorPickupsTaken++;
        // Types 3..8 are remembered in the level's first free slot; with all 4 taken nothing is
        // stored. The loop ends right after the write, because slotValue is then -1.
        if(pickupRecords[index + 1] >= 3 && pickupRecords[index + 1] <= 8) {
            int slotValue = 0;
            // Store the index in the first free (-1) slot of this level
            for(; slot < 4 && slotValue != -1; slot++) {
                int mapIndex = levelIndex * 4 + slot;
                slotValue = collectedPickups[mapIndex];
                if(slotValue == -1)
                    collectedPickups[mapIndex] = index;
            }
        }
    }
    private static void updatePickups() {
        int length = pickupRecords.length;
        do {
            if((length -= 5) < 0)
                break;
            int kind;
            if((kind = pickupRecords[length]) == 0) {
                // A hidden type 9 pickup appears through a flash once powerUpTimer reaches zero.
                if(pickupRecords[length + 1] == 9 && powerUpTimer == 0) {
                    pickupRecords[length] = 3;
                    pickupRecords[length + 2] = 1;
                }
            } else
            if(kind != 1 || (activeMask & pickupRecords[length + 4]) != 0) {
                int type = pickupRecords[length + 1];
                ScanMap anim = null;
                switch(kind) {
                default:
                    break;

                case 1: // '\001'
                    anim = pickupAnimations[type];
                    break;

                case 2: // '\002'
                    anim = sparkAnimation;
                    break;

                case 3: // '\003'
                    anim = flashAnimation;
                    break;
                }
                int frame = anim.advance(pickupRecords[length + 2], frameTime);
                pickupRecords[length + 2] = frame;
                // A finished spark leaves the slot hidden; a finished flash turns it into a shown
                // pickup from frame 1.
                if(kind == 2 && (frame & 3) == 0)
                    pickupRecords[length] = 0;
                else
                if(kind == 3 && (frame & 3) == 0) {
                    pickupRecords[length] = 1;
                    pickupRecords[length + 2] = 1;
                }
            }
        } while(true);
    }
    private static void drawPickups() {
        int length = pickupRecords.length;
        do {
            if((length -= 5) < 0)
                break;
            int kind;
            if((kind = pickupRecords[length]) != 0 && (activeMask & pickupRecords[length + 4]) != 0) {
                setPickupBounds(length);
                if(pickupLeft <= viewRight && pickupRight >= cameraX && pickupTop <= viewBottom && pickupBottom >= cameraY) {
                    int type = pickupRecords[length + 1];
                    ScanMap anim = null;
                    switch(kind) {
                    default:
                        break;

                    case 1: // '\001'
                        anim = pickupAnimations[type];
                        break;

                    case 2: // '\002'
                        anim = sparkAnimation;
                        break;

                    case 3: // '\003'
                        anim = flashAnimation;
                        break;
                    }
                    anim.drawSegments(pickupRecords[length + 2], itemSprite, pickupX - cameraX, pickupY - cameraY, 0);
                }
            }
        } while(true);
    }
    private static void recordScore(int score) {
        // Counts only scores above 2000.
        if(score > 2000)
            dashTimer++;
    }
    private static void initTravelPoints()
        throws IOException {
        // 11 ints per travel path: first end x, y, mask, 0, 1, then the same for the last end, then
        // the distance. travelPathCount must cover every path of type 32.
        travelPoints = new int[11 * travelPathCount];
        int index = 0;
        travelPointAnimations = new ScanMap[2];
        travelPointAnimations[0] = ScanMap.load(47, 1);
        // Loaded once and kept, since releaseTravelPoints does not clear it.
        if(alternatePalette == null)
            alternatePalette = loadSprite(98, null, null, false, true);
        for(int col = 0; col < pathTypes.length; col++)
            if(pathTypes[col] == 32) {
                short points[] = pathPoints[col];
                int recordStart = index;
                travelPoints[index++] = points[0];
                travelPoints[index++] = points[1];
                setTravelPointBox(recordStart, 0, 0);
                travelPoints[index++] = tileRangeMask(boxLeft, boxRight, boxTop, boxBottom);
                travelPoints[index++] = 0;
                travelPoints[index++] = 1;
                travelPoints[index++] = points[points.length - 2];
                travelPoints[index++] = points[points.length - 1];
                setTravelPointBox(recordStart, 1, 0);
                travelPoints[index++] = tileRangeMask(boxLeft, boxRight, boxTop, boxBottom);
                travelPoints[index++] = 0;
                travelPoints[index++] = 1;
                int dist = integerSqrt((points[0] - points[points.length - 2]) * (points[0] - points[points.length - 2]) + (points[1] - points[points.length - 1]) * (points[1] - points[points.length - 1]));
                // Scales the length so 109 pixels gives 1000; a zero length falls back to 500.
                dist = dist * 1000 / 109;
                if(dist == 0)
                    dist = 500;
                travelPoints[index++] = dist;
            }
    }
    private static void releaseTravelPoints() {
        travelPoints = null;
        travelPointAnimations = null;
    }

    public static int requestedState = -1;
    public static byte[] levelBytes;
    public static int currentLevel;
    public static int stageProgress;
    public static int pauseState;
    public static boolean allStagesOpen;
    public static boolean bonusUnlocked;
    public static int roundNumber;
    public static int stageTimer;
    public static int timeLeft;
    public static int waveIndex;
    public static int delayTimer;
    public static int heroState;
    public static int heroFrame;
    public static int heroLives;
    public static int heroPower;
    public static int bonusStage;
    public static int energy;
    public static int playerLeft;
    public static int playerRight;
    public static int playerTop;
    public static int playerBottom;
    public static int effectSpeedX;
    public static int effectSpeedY;
    public static int effectWidth;
    public static int effectHeight;
    public static int effectFrame;
    public static int effectType;
    public static int hudX;
    public static int hudY;
    public static int hudFrame;
    public static int[] gateRecords;
    public static int gateRight;
    public static int gateTop;
    public static int gateBottom;
    private static ScanMap[] gateAnimations;
    public static int gateX;
    public static int gateY;
    public static SpriteAnimation bossSheet;
    public static ScanMap[] bossStateAnimations;
    public static int bossFrame;
    public static int bossNextState;
    public static int bossSpawnPoint;
    public static int bossTimer;
    public static final int[] bossWaypoints;
    public static int bossContactDamage;
    private static final int[][] keySequences;
    public static boolean cheatActive;
    public static int switchX;
    public static int switchY;
    private static ScanMap[] switchAnimations;

    private static void setTravelPointBox(int slot, int side, int kind) {
        // Records are 11 ints holding two sides of 5: x, y, region mask, animation index and
        // frame. setTravelPointBox only reads them.
        int cx = travelPoints[slot + side * 5 + 0];
        int cy = travelPoints[slot + side * 5 + 1];
        if (kind == 0) {
            boxLeft = cx - 25;
            boxTop = cy - 14;
            boxRight = cx + 25;
            boxBottom = cy + 10;
        } else if (kind == 1) {
            boxLeft = cx - 16;
            boxTop = cy - 8;
            boxRight = cx + 16;
            boxBottom = cy + 4;
        }
    }

    private static void updateTravelPoints() {
        for (int slot = 0; slot < travelPoints.length; slot += 11) {
            for (int side = 0; side < 2; side++) {
                if ((activeMask & travelPoints[slot + side * 5 + 2]) != 0) {
                    setTravelPointBox(slot, side, 0);
                    // Animation advances only while the end overlaps the view, so off-screen
                    // ones keep their frame.
                    if (boxLeft <= viewRight && boxRight >= cameraX && boxTop <= viewBottom && boxBottom >= cameraY) {
                        travelPoints[slot + side * 5 + 4] = travelPointAnimations[travelPoints[slot + side * 5 + 3]].advance(travelPoints[slot + side * 5 + 4], frameTime);
                    }
                }
            }
        }
    }

    private static void drawTravelPoints() {
        for (int slot = 0; slot < travelPoints.length; slot += 11) {
            for (int side = 0; side < 2; side++) {
                if ((activeMask & travelPoints[slot + side * 5 + 2]) != 0) {
                    setTravelPointBox(slot, side, 0);
                    if (boxLeft <= viewRight && boxRight >= cameraX && boxTop <= viewBottom && boxBottom >= cameraY) {
                        travelPointAnimations[travelPoints[slot + side * 5 + 3]].drawSegments(travelPoints[slot + side * 5 + 4], alternatePalette, travelPoints[slot + side * 5 + 0] - cameraX,
                                travelPoints[slot + side * 5 + 1] - cameraY, 0);
                    }
                }
            }
        }
    }

    private static void loadGates() throws IOException {
        alternatePalette = loadSprite(98, null, null, false, true);
        gateAnimations = new ScanMap[4];
        gateAnimations[0] = ScanMap.load(45, 1);
        gateAnimations[1] = ScanMap.load(46, 1);
        gateAnimations[2] = ScanMap.load(43, 1);
        gateAnimations[3] = ScanMap.load(44, 1);
        // Each record has 7 ints: x, y, region mask, state (1 = opened), kind, anim frame, draw
        // flags. The array must fit every block byte that decodes to kind 0-3.
        gateRecords = new int[gateCount * 7];
        int index = 0;
        for (int i = 0; i < blockData.length; i++) {
            // Bytes 59-62 give kinds 0-3 with flags 0, and bytes 91-94 give the same kinds with
            // flags 4. For example, 93 gives 34, then kind 2 with flag 4. All other bytes,
            // including negative ones, are skipped.
            int kind = blockData[i] - 59;
            int active = 0;
            if (kind > 3) {
                kind -= 32;
                active = 4;
            }
            if (kind >= 0 && kind <= 3) {
                int sourceCol = blockOffsets[i << 1];
                int sourceRow = blockOffsets[(i << 1) + 1];
                int offset = index;
                int col = pixelToCell(sourceCol);
                int row = clampPixelToCell(sourceRow);
                // x is centred in a 16-pixel cell, and y is one pixel above the cell row.
                int x = col * 16 + 8;
                int y = row * 16 - 1;
                gateRecords[index++] = x;
                gateRecords[index++] = y;
                setGateBounds(offset, 0);
                gateRecords[index++] = tileRangeMask(gateLeft, gateRight, gateTop, gateBottom);
                gateRecords[index++] = 0;
                gateRecords[index++] = kind;
                gateRecords[index++] = 1;
                gateRecords[index++] = active;
                int top = pixelToCell(gateTop) + 1;
                int bottom = row;
                // Marks the cells from just below the gate's top down to its own row as solid.
                for (int r = top; r < bottom; r++) {
                    setTile(col, r, 1);
                }
            }
        }
    }

    private static void releaseGates() {
        alternatePalette = null;
        gateRecords = null;
        gateAnimations = null;
    }

    /**
     * Restores every gate to closed and refills its cells. This relies on gateRecords already being
     * loaded.
     */
    private static void resetGates() {
        for (int slot = 0; slot < gateRecords.length; slot += 7) {
            gateRecords[slot + 3] = 0;
            setGateBounds(slot, 0);
            int col = pixelToCell(gateRecords[slot + 0]);
            int top = clampPixelToCell(gateBottom);
            int bottom = clampPixelToCell(gateTop) + 1;
            for (int row = bottom; row <= top; row++) {
                setTile(col, row, 1);
            }
        }
    }

    /**
     * Opens every on-screen, unopened gate of the given kind. It clears its
     * cells, spawns an emitter and marks it opened. Kind 1 also adds a bar at the gate's bottom
     * centre.
     */
    private static void openGatesOfKind(int gateKind) {
        for (int slot = 0; slot < gateRecords.length; slot += 7) {
            // Opened gates are skipped, so each gate opens once.
            if (gateRecords[slot + 3] != 1) {
                setGateBounds(slot, 0);
                if (gateLeft <= viewRight && gateRight >= cameraX && gateBottom >= cameraY && gateTop <= viewBottom && (activeMask & gateRecords[slot + 2]) != 0 && gateRecords[slot + 4] == gateKind) {
                    int left = pixelToCell(gateX);
                    int top = clampPixelToCell(gateBottom);
                    int bottom = pixelToCell(gateTop);
                    openGate(bottom, top, left, slot);
                    if (gateKind == 1) {
                        addEffect(2, gateLeft + gateRight >> 1, gateBottom, 2, tileMapHeightPx, 1, 16777215, 7859967, 5623039, 1);
                    }
                }
            }
        }
    }

    /**
     * Flags 0 gives the gate body, 20 wide and 58 tall, above y. Any other flags value gives a box
     * enlarged by 36 on every side.
     */
    private static void setGateBounds(int slot, int flags) {
        gateX = gateRecords[slot + 0];
        gateY = gateRecords[slot + 1];
        if (flags == 0) {
            gateLeft = gateX - 10;
            gateRight = gateX + 10;
            gateTop = gateY - 58;
            gateBottom = gateY + 0;
        } else {
            gateLeft = gateX - 46;
            gateRight = gateX + 46;
            gateTop = gateY - 94;
            gateBottom = gateY + 36;
        }
    }

    private static void updateGates() {
        for (int slot = 0; slot < gateRecords.length; slot += 7) {
            if (gateRecords[slot + 3] != 1) {
                // Only closed gates in an active region animate.
                if (gateRecords[slot + 3] == 0 && (activeMask & gateRecords[slot + 2]) != 0) {
                    int animation = gateRecords[slot + 5];
                    gateRecords[slot + 5] = gateAnimations[gateRecords[slot + 4]].advance(animation, frameTime);
                }
            }
        }
    }

    private static void drawGates() {
        for (int slot = 0; slot < gateRecords.length; slot += 7) {
            if ((activeMask & gateRecords[slot + 2]) != 0) {
                setGateBounds(slot, 0);
                if (gateLeft <= viewRight && gateRight >= cameraX && gateBottom >= cameraY && gateRecords[slot + 3] != 1) {
                    int type = gateRecords[slot + 4];
                    gateAnimations[type].drawSegments(gateRecords[slot + 5], alternatePalette, gateRecords[slot + 0] - cameraX, gateRecords[slot + 1] - cameraY, gateRecords[slot + 6]);
                }
            }
        }
    }

    /**
     * Clears the cells strictly below bottomRow through topRow inclusive, then marks the record
     * opened so it is neither opened nor drawn again.
     */
    private static void openGate(int bottomRow, int topRow, int col, int slot) {
        addEmitter(0, gateRecords[slot + 0], gateRecords[slot + 1] - 29, 0);
        queueFlash(400);
        for (int row = bottomRow + 1; row <= topRow; row++) {
            setTile(col, row, 0);
        }
        gateRecords[slot + 3] = 1;
    }

    private static void resetBossState() {
        bossTimer = 0;
        bossDefeated = -1;
        bossNextState = -1;
        // Health and contact damage are 16.16 fixed point. 100 << 16 is 6553600.
        bossHealth = 100 << 16;
        bossSpawnPoint = randomRange(0, 3);
        bossState = 6;
        bossContactDamage = ((difficulty == 1) ? 100 : 300) << 16;
    }

    private static void loadBossSprites() throws IOException {
        // Seven slots, but only 0-5 are filled. State 6 is never drawn or advanced, so slot 6
        // stays empty.
        bossStateAnimations = new ScanMap[7];
        bossSheet = loadSprite(89, null, null, false, true);
        bossStateAnimations[0] = ScanMap.load(1, 0);
        bossStateAnimations[1] = ScanMap.load(3, 0);
        bossStateAnimations[2] = ScanMap.load(2, 0);
        bossStateAnimations[3] = ScanMap.load(0, 0);
        bossStateAnimations[4] = ScanMap.load(3, 0);
        bossStateAnimations[5] = ScanMap.load(3, 0);
    }

    /**
     * Every visible state draws the same frame twice, with flags 0 and 4. State 4 reuses animation 1.
     * State 5 is drawn only while bossDefeated is still -1.
     */
    private static void drawBoss() {
        if (bossState != 6) {
            switch (bossState) {
                case 0:
                    bossStateAnimations[0].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 0);
                    bossStateAnimations[0].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 1:
                    bossStateAnimations[1].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 0);
                    bossStateAnimations[1].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 2:
                    bossStateAnimations[2].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 0);
                    bossStateAnimations[2].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 3:
                    bossStateAnimations[3].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 0);
                    bossStateAnimations[3].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 4:
                    bossStateAnimations[1].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 0);
                    bossStateAnimations[1].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 5:
                    if (bossDefeated == -1) {
                        bossStateAnimations[3].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 0);
                        bossStateAnimations[3].drawSegments(bossFrame, bossSheet, bossX - cameraX, bossY - cameraY, 4);
                        break;
                    }
                    break;
            }
        }
    }

    private static void releaseBossSprites() {
        bossStateAnimations = null;
        bossSheet = null;
    }

    /**
     * A pending state is applied at the start of the tick with frame 1. Hits found by
     * checkBossHits only set the next state, so they take effect on the following tick.
     */
    private static void updateBoss() {
        if (bossNextState != -1) {
            bossState = bossNextState;
            bossNextState = -1;
            bossFrame = 1;
        }
        checkBossHits();
        // Slot 6 of bossStateAnimations is never loaded, and state 5 is frozen, so neither is advanced.
        if (bossState != 6 && bossState != 5) {
            bossFrame = bossStateAnimations[bossState].advance(bossFrame, frameTime);
        }
        bossTimer += frameTime;
        // Cycle: 6 waits 2000 at a spawn point, then 0 (3000), then 1 until its animation ends,
        // then 4 (1000), then 2 until its animation ends, with a new spawn chosen, then back to 6.
        // A hit in 1 or 4 goes to 3. From 3 the boss goes to 2, or to 5 once health is 0 or less.
        switch (bossState) {
            case 0:
                if (bossTimer > 3000) {
                    bossNextState = 1;
                    bossTimer = 0;
                }
                break;
            case 1:
                if (hitLeft <= bossRight && hitRight >= bossLeft && hitTop <= bossBottom && hitBottom >= bossTop) {
                    if (bossX - playerPixelX > 0) {
                        // The sign tells damage which side of the player the boss is on.
                        damagePlayer(bossContactDamage, 1);
                    } else {
                        damagePlayer(bossContactDamage, -1);
                    }
                }
                if (ScanMap.getState(bossFrame) == 0) {
                    bossNextState = 4;
                    bossTimer = 0;
                }
                break;
            case 2:
                if (ScanMap.getState(bossFrame) == 0) {
                    bossSpawnPoint = randomRange(0, 3);
                    bossNextState = 6;
                    bossTimer = 0;
                }
                break;
            case 3:
                if (bossHealth <= 0) {
                    bossNextState = 5;
                }
                // The check against 5 keeps a finishing animation from overriding the defeat just
                // set.
                if (ScanMap.getState(bossFrame) == 0 && bossNextState != 5) {
                    bossNextState = 2;
                    bossTimer = 0;
                }
                break;
            case 4:
                // Holds the frame at 0 for the whole state.
                bossFrame = 0;
                if (bossTimer > 1000) {
                    bossNextState = 2;
                    bossTimer = 0;
                }
                break;
            case 5:
                // Every tick in state 5 spawns an emitter within 36 pixels left or right and up to
                // 36 above the boss origin.
                addEmitter(2, bossX + randomRange(-36, 36), bossY + randomRange(-36, 0), 0);
                recordScore(bossTimer);
                if (bossTimer > 5000) {
                    bossDefeated = 1;
                    finishLevel();
                }
                break;
            case 6:
                setBossSpawn(bossSpawnPoint);
                if (bossTimer > 2000) {
                    bossNextState = 0;
                    bossTimer = 0;
                }
                break;
        }
    }

    private static void setBossSpawn(int point) {
        // Waypoints are stored as x,y pairs. The box is 72 wide, and it spans from 36 above bossY
        // down to bossY.
        bossX = bossWaypoints[point << 1];
        bossY = bossWaypoints[(point << 1) + 1];
        bossLeft = bossX - 36;
        bossTop = bossY - 36;
        bossBottom = bossY;
        bossRight = bossX + 36;
    }

    private static void checkBossHits() {
        // The boss only takes hits in states 1 and 4. Each overlapping live projectile (effectData
        // state 1) is removed and applies its damage, so several hits can land in one tick.
        if (bossState == 1 || bossState == 4) {
            for (int slot = effectData.length - 8; slot >= 0; slot -= 8) {
                int state = effectData[slot];
                if (state == 1) {
                    computeEffectBounds(slot);
                    if (effectLeft <= bossRight && effectRight >= bossLeft && effectTop <= bossBottom && effectBottom >= bossTop) {
                        int kindEffect = effectData[slot + 1];
                        removeEffect(slot, true);
                        if (difficulty == 1) {
                            // Damage by kind % 3 on difficulty 1 is 20, 25 or 35. Otherwise it is
                            // 10, 15 or 20, so five kind-2 hits bring 100 to 0.
                            switch (kindEffect % 3) {
                                case 0:
                                    bossHealth -= 20 << 16;
                                    break;
                                case 1:
                                    bossHealth -= 25 << 16;
                                    break;
                                case 2:
                                    bossHealth -= 35 << 16;
                                    break;
                            }
                        } else {
                            switch (kindEffect % 3) {
                                case 0:
                                    bossHealth -= 10 << 16;
                                    break;
                                case 1:
                                    bossHealth -= 15 << 16;
                                    break;
                                case 2:
                                    bossHealth -= 20 << 16;
                                    break;
                            }
                        }
                        bossTimer = 0;
                        bossNextState = 3;
                    }
                }
            }
        }
    }

    private static void initEffects() throws IOException {
        effectSlots = new int[16 * 8];
        effectCursor = -1;
    }

    private static void releaseEffects() {
        effectSlots = null;
    }

    /**
     * Ring buffer of 8 bar effects of 16 ints each. When all 8 are live, the oldest is
     * overwritten. The cursor starts at -1, so the first call uses slot 0. Layout: 0 live, 1 type
     * bits, 2/3 x, 4 bottom y, 5 current width, 6 base width, 7/8 height, 9 state, 10-12 colours,
     * 13 age, 14, 15 anchor.
     */
    private static int addEffect(int type, int x1, int y1, int x2, int y2, int state, int barEmptyColor, int barFullColor, int totalBarColor, int anchor) {
        effectCursor = (effectCursor + 1) % 8;
        int base = effectCursor * 16;
        effectSlots[base + 0] = 1;
        effectSlots[base + 1] = type;
        effectSlots[base + 2] = x1;
        effectSlots[base + 3] = x1;
        effectSlots[base + 4] = y1;
        effectSlots[base + 5] = x2;
        effectSlots[base + 6] = x2;
        effectSlots[base + 7] = y2;
        effectSlots[base + 8] = y2;
        effectSlots[base + 9] = state;
        effectSlots[base + 10] = barEmptyColor;
        effectSlots[base + 11] = barFullColor;
        effectSlots[base + 12] = totalBarColor;
        effectSlots[base + 13] = 0;
        effectSlots[base + 14] = 1;
        effectSlots[base + 15] = anchor;
        return effectCursor;
    }

    private static void drawEffects(int type) {
        int drawFlags = 0;
        // Type is matched as a bit mask. Pass 1 draws effects with bit 32, and any other pass
        // draws bits 2, 4, 8 and 16.
        if (type == 1) {
            drawFlags = 32;
        } else {
            drawFlags = 30;
        }
        for (int slot = 0; slot < 8; slot++) {
            int base = slot * 16;
            if (effectSlots[base + 0] != 0 && (drawFlags & effectSlots[base + 1]) != 0) {
                // the bar is split into outer, edge and middle bands, drawn symmetric around x
                int outerWidth = effectSlots[base + 5] / 10;
                int edge = effectSlots[base + 5] / 6;
                int middleWidth = effectSlots[base + 5] - (outerWidth + edge << 1);
                // The stored y is the bar's bottom edge, so the top is y minus the height.
                int totalTop = effectSlots[base + 4] - effectSlots[base + 7];
                int barHeight = effectSlots[base + 7];
                setDrawColor(effectSlots[base + 12]);
                MainCanvas.g.fillRect(effectSlots[base + 2] - (middleWidth >> 1) - outerWidth - edge - cameraX, totalTop - cameraY, outerWidth, barHeight);
                MainCanvas.g.fillRect(effectSlots[base + 2] + (middleWidth >> 1) + edge - cameraX, totalTop - cameraY, outerWidth, barHeight);
                setDrawColor(effectSlots[base + 11]);
                MainCanvas.g.fillRect(effectSlots[base + 2] - (middleWidth >> 1) - edge - cameraX, totalTop - cameraY, edge, barHeight);
                MainCanvas.g.fillRect(effectSlots[base + 2] + (middleWidth >> 1) - cameraX, totalTop - cameraY, edge, barHeight);
                setDrawColor(effectSlots[base + 10]);
                MainCanvas.g.fillRect(effectSlots[base + 2] - (middleWidth >> 1) - cameraX, totalTop - cameraY, middleWidth, barHeight);
            }
        }
    }

    private static void updateEffects() {
        for (int slot = 0; slot < 8; slot++) {
            int base = slot * 16;
            if (effectSlots[base + 0] != 0) {
                effectSlots[base + 13] += frameTime;
                // A bar lives 400 ticks of frameTime and is then freed.
                if (effectSlots[base + 13] >= 400) {
                    effectSlots[base + 0] = 0;
                } else {
                    // Width grows from the base in even steps, so both halves stay equal.
                    // (age*6/400)*2 reaches at most 10 at age 399.
                    effectSlots[base + 5] = effectSlots[base + 6] + (effectSlots[base + 13] * 6 / 400 << 1);
                }
            }
        }
    }

    private static int getEffectState(int idx) {
        return effectSlots[idx * 16 + 0];
    }

    private static void resetKeySequences() {
        for (int slot = 0; slot < keySequences.length; slot++) {
            keySequences[slot][0] = 0;
        }
    }

    // Each row holds its match progress in [0] followed by the key masks of a sequence;
    // a completed sequence triggers its event.
    private static void checkKeySequences() {
        if (MainCanvas.keysPressed == 0) {
            return;
        }
        for (int slot = 0; slot < keySequences.length; slot++) {
            int[] flags = keySequences[slot];
            // The read stays in bounds because progress is reset to 0 once it reaches the last
            // index.
            int progress = flags[0] + 1;
            int needed = flags[progress];
            if ((MainCanvas.keysPressed & needed) != 0) {
                flags[0] = progress;
                if (progress != flags.length - 1) {
                    continue;
                }
                // After the event fires, control falls through to the reset, so the sequence must
                // be entered again from the start.
                applyKeySequence(slot);
            }
            flags[0] = 0;
        }
    }

    private static void applyKeySequence(int index) {
        // While currentMode is 19, only event 0 is accepted.
        if (currentMode == 19 && index != 0) {
            return;
        }
        switch (index) {
            case 0:
                // Stats and progress are reloaded before the unlock fields are overwritten.
                // Settings and progress are both saved afterwards, so the overwritten values are
                // the ones stored.
                resetStats();
                loadProgress();
                unlockMask = 31;
                stageProgress = 0;
                bonusPoints = 0;
                bonusUnlocked = true;
                allStagesOpen = true;
                cheatActive = true;
                saveSettings();
                if (currentMode == 19) {
                    nextState = 19;
                }
                energy = 261120;
                saveProgress();
                break;
        }
        // Runs for every accepted event, whether or not it has a case.
        setTimer(300);
    }

    private static void loadSwitches() throws IOException {
        switchAnimations = new ScanMap[] { ScanMap.load(5, 1), ScanMap.load(7, 0), ScanMap.load(6, 1) };
        // Each record has 4 ints: sprite selector 0-2, frame, block index and region mask. The
        // array must fit every block byte equal to 1.
        switchRecords = new int[4 * switchCount];
        int index = 0;
        for (int i = 0; i < blockData.length; i++) {
            if (blockData[i] == 1) {
                int base = index;
                switchRecords[index++] = 0;
                switchRecords[index++] = 1;
                switchRecords[index++] = i;
                setSwitchBounds(base);
                switchRecords[index++] = tileRangeMask(switchBoxLeft, switchRight, switchTop, switchBottom);
            }
        }
    }

    private static void releaseSwitches() {
        switchRecords = null;
        switchAnimations = null;
    }

    private static void setSwitchBounds(int slot) {
        int pos = switchRecords[slot + 2] << 1;
        switchX = blockOffsets[pos++];
        switchY = blockOffsets[pos];
        // switchBoxLeft holds the left edge of the switch box, which is 14 wide and 32 tall around the
        // block position.
        switchBoxLeft = switchX - 7;
        switchRight = switchX + 7;
        switchTop = switchY - 16;
        switchBottom = switchY + 16;
    }

    /**
     * Only one switch is in selector 1 at a time. All others go back to selector 0 with frame 1.
     */
    private static void activateSwitch(int slot) {
        switchRecords[slot] = 1;
        switchRecords[slot + 1] = 1;
        deactivateOtherSwitches(slot);
    }

    private static void deactivateOtherSwitches(int keep) {
        for (int slot = switchRecords.length - 4; slot >= 0; slot -= 4) {
            if (slot != keep) {
                switchRecords[slot] = 0;
                switchRecords[slot + 1] = 1;
            }
        }
    }

    private static void updateSwitches() {
        for (int slot = switchRecords.length - 4; slot >= 0; slot -= 4) {
            // Selectors 0 and 2 animate only inside an active region, while selector 1 always
            // runs.
            if (switchRecords[slot] == 0 || switchRecords[slot] == 2) {
                if ((activeMask & switchRecords[slot + 3]) == 0) {
                    continue;
                }
            }
            int switchFrame = switchRecords[slot + 1];
            int anim = switchAnimations[switchRecords[slot]].advance(switchFrame, frameTime);
            // When selector 1's frame reaches low bits 0, it switches to selector 2 and restarts
            // at frame 1.
            if (switchRecords[slot] == 1 && (anim & 3) == 0) {
                switchRecords[slot] = 2;
                switchRecords[slot + 1] = 1;
            } else {
                switchRecords[slot + 1] = anim;
            }
        }
    }

    private static void drawSwitches() {
        for (int slot = switchRecords.length - 4; slot >= 0; slot -= 4) {
            if ((activeMask & switchRecords[slot + 3]) != 0) {
                setSwitchBounds(slot);
                if (switchBoxLeft <= viewRight && switchRight >= cameraX && switchTop <= viewBottom && switchBottom >= cameraY) {
                    switchAnimations[switchRecords[slot]].drawSegments(switchRecords[slot + 1], itemSprite, switchX - cameraX, switchY - cameraY, 0);
                }
            }
        }
    }

    private static void loadParticleSprites() throws IOException {
        emitterSheet = loadSprite(97, null, null, false, false);
        auraSheet = loadSprite(90, null, null, false, false);
        powerUpAnimation = ScanMap.load(4, 1);
        powerUpFrame = 1;
        emitterAnimations = new ScanMap[3];
        emitterAnimations[0] = ScanMap.load(40, 0);
        emitterAnimations[1] = ScanMap.load(42, 0);
        emitterAnimations[2] = ScanMap.load(41, 0);
        // Emitters use 5 slots of 6 ints, and flashSlots uses 3 pairs.
        emitterSlots = new int[30];
        flashSlots = new int[6];
    }

    private static void releaseParticleSprites() {
        emitterSheet = null;
        emitterSlots = null;
        emitterAnimations = null;
        flashSlots = null;
        auraSheet = null;
        powerUpAnimation = null;
    }

    private static void clearEmitters() {
        // Clearing only the live flag is enough, because addEmitter rewrites every field.
        for (int slot = emitterSlots.length - 6; slot >= 0; slot -= 6) {
            emitterSlots[slot] = 0;
        }
        for (int slot = flashSlots.length - 2; slot >= 0; slot -= 2) {
            flashSlots[slot] = 0;
        }
    }

    private static void addEmitter(int type, int x, int y, int speedX) {
        // Takes the highest-numbered free slot. When all 5 are busy, the emitter is dropped.
        for (int slot = emitterSlots.length - 6; slot >= 0; slot -= 6) {
            if (emitterSlots[slot] == 0) {
                emitterSlots[slot++] = 1;
                emitterSlots[slot++] = type;
                emitterSlots[slot++] = 1;
                // x is stored as 16.16 fixed point and y as plain pixels.
                emitterSlots[slot++] = x << 16;
                emitterSlots[slot++] = speedX;
                emitterSlots[slot++] = y;
                break;
            }
        }
    }

    private static void updateEmitters() {
        for (int slot = emitterSlots.length - 6; slot >= 0; slot -= 6) {
            if (emitterSlots[slot] != 0) {
                if (emitterSlots[slot + 4] != 0) {
                    // The long product avoids int overflow. For example, speedX 32768 with frameTicks
                    // 4 adds 2 to the fixed-point x.
                    emitterSlots[slot + 3] += (int) ((long) emitterSlots[slot + 4] * frameTicks >> 16);
                }
                int kind = emitterSlots[slot + 1];
                int anim = emitterSlots[slot + 2];
                int animNew = emitterAnimations[kind].advance(anim, frameTime);
                // A frame whose low two bits are 0 frees the slot.
                if ((animNew & 3) != 0) {
                    emitterSlots[slot + 0] = emitterSlots[slot + 0];
                } else {
                    emitterSlots[slot + 0] = 0;
                }
                emitterSlots[slot + 1] = kind;
                emitterSlots[slot + 2] = animNew;
            }
        }
    }

    public static int queuedAction = -1;
    private static boolean ready;
    public static short[] mapTiles;
    public static short[] objectTiles;
    public static byte[] objectFlags;
    public static int originX;
    public static int originY;
    public static SpriteAnimation arrows;
    public static int highScore;
    public static int combo;
    public static int bonus;
    public static int[] colorTable;
    public static SpriteAnimation menuImage;
    private static int animStep;
    public static int stageNumber;
    public static int trackIndex;
    private static int blinkTimer;
    private static int menuTimer;
    private static SpriteAnimation[] sprites;
    public static boolean levelCleared;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static boolean redraw;
    public static int upArrowFrame;
    public static int downArrowFrame;
    public static int blankFrame;
    public static int leftArrowFrame;
    public static int rightArrowFrame;
    public static final int selectKeys;
    // Per item: 0 normal, 2 hidden, 3 highlighted, 4 blinking; other values are shown disabled
    public static int savedMenuSelection;
    // Bit i set: the arrows of item i are drawn swapped
    public static int toggleItemsMask;
    public static boolean languageSelectable;
    public static boolean soundSelectable;
    public static int mainMenuChoice;
    private static boolean textPagesDone;
    public static boolean vibrationSupported;
    public static int lastOptionSelection;
    public static int messageType;
    private static int helpPageIndex;
    private static boolean infoPagesDone;
    private static SpriteAnimation helpIconSheet;
    public static boolean reloadMenu;
    public static int scrollMax;
    public static int scrollStep;
    public static int savedKeyLayout;
    public static int charSpacing;
    public static int textMargin;
    public static int textIndent;

    // Moves the cursor on up/down keys; returns the chosen item on fire, else -1
    private static int readMenuSelection() {
        // Down is tested before up and fire, so only one of them acts per frame. Moving returns -1
        // and only fire returns an item. The loops skip every state but 0 and 4, so at least one
        // such item must exist or they never end.
        int keys = MainCanvas.keysPressed;
        int chosen = -1;
        if ((keys & nextKeyMask) != 0) {
            do {
                cursor++;
                cursor %= itemLines.length;
            } while (itemStates[cursor] != 0 && itemStates[cursor] != 4);
            return chosen;
        }
        if ((keys & prevKeyMask) != 0) {
            do {
                cursor--;
                if (cursor < 0) {
                    cursor = itemLines.length - 1;
                }
            } while (itemStates[cursor] != 0 && itemStates[cursor] != 4);
            return chosen;
        }
        if ((keys & 0x20040) != 0 || MainCanvas.lastEvent == 0) {
            chosen = cursor;
        }
        return chosen;
    }

    private static void redrawMenu(boolean withBackground) {
        setViewport(menuClearArg);
        if (withBackground) {
            clearBackground();
        }
        drawMenuItems();
    }

    private static void drawSelectedItem(int y) {
        setDrawColor(-1);
        drawTextLines(itemLines[cursor], 0, 0, centerX, y, 3);
        drawArrows(y - (lineHeight >> 1), itemWidths[cursor], false);
    }

    private static void drawMenu() {
        setViewport(menuClearArg);
        // The reload runs before maxWidth and menuBoxHeight are read below, so the box is centred with
        // the refreshed layout.
        if (reloadMenu) {
            needsRedraw = true;
            drawPlayHud();
            renderScene();
            reloadMenu = false;
            setViewport(menuClearArg);
        }
        // The subtraction binds before the shift, so this is (screenHeight - menuBoxHeight) / 2 and
        // the box is centred.
        int top = screenHeight - menuBoxHeight >> 1;
        int left = screenWidth - maxWidth >> 1;
        drawFrame(left, top, maxWidth, menuBoxHeight);
        menuX = top;
        menuTop = top + titleBlockHeight(menuLabels);
        drawMenuItems();
    }

    private static void drawMenuItems() {
        int y = SNBMidlet_02.menuTop;
        drawTitleLines(menuX, menuLabels, -1, 1, -10074949);
        for (int i = 0; i < itemLines.length; i++) {
            // Hidden items take no vertical space, so the items below them move up.
            if (itemStates[i] != 2) {
                if (itemStates[i] != 0 && itemStates[i] != 4) {
                    if (itemStates[i] == 3) {
                        setDrawColor(-8926);
                    } else {
                        setDrawColor(-10074949);
                    }
                } else {
                    setDrawColor(-1);
                }
                // Blinking items are drawn only in even half-seconds: modeClockTime 0–499 shows
                // the item, 500–999 hides it.
                if (itemStates[i] != 4 || 0 == modeClockTime / 500 % 2) {
                    drawTextLines(itemLines[i], 0, 0, centerX, y, 17);
                }
                if (i == cursor) {
                    boolean normal = true;
                    if ((1 << i & toggleItemsMask) != 0) {
                        normal = false;
                    }
                    // Centres the arrows on a multi-line item: 3 lines at lineHeight 16 puts them
                    // 16 pixels below the first line.
                    drawArrows(y + ((itemLines[i].length - 1) * lineHeight >> 1), itemWidths[i], normal);
                }
                y += itemLines[i].length * lineHeight;
            }
        }
    }

    private static void drawArrows(int y, int width, boolean normal) {
        // Half the text width plus one arrow width plus a 2-pixel gap. Width 60 with a 7-pixel
        // arrow gives 39, or 40 during the first 200 ms of each 400, which makes the arrows pulse
        // by one pixel.
        int offset = (width >> 1) + font.getWidth(SNBMidlet_02.leftArrowFrame) + 2;
        if (modeTime % 400 < 200) {
            offset++;
        }
        int leftFrame = SNBMidlet_02.leftArrowFrame;
        int rightFrame = SNBMidlet_02.rightArrowFrame;
        if (!normal) {
            leftFrame = SNBMidlet_02.rightArrowFrame;
            rightFrame = SNBMidlet_02.leftArrowFrame;
        }
        // Lines the arrow up with the text: fontBaseline 15 and arrow height 8 give y + 10 - 4 - 1 =
        // y + 5.
        int arrowY = y + (2 * fontBaseline / 3 - (font.getHeight(SNBMidlet_02.leftArrowFrame) >> 1) - 1);
        // 20 and 24 are the MIDP Graphics TOP|LEFT and TOP|RIGHT anchor values, so each arrow sits
        // outside its side of the text.
        drawSprite(font, leftFrame, centerX - offset - 1, arrowY, 20);
        drawSprite(font, rightFrame, centerX + offset, arrowY, 24);
    }

    private static void clearMenuData() {
        itemStates = null;
        itemWidths = null;
        // The mask is cleared too, so swapped arrows from one menu never carry over into the next.
        toggleItemsMask = 0;
        menuLabels = null;
        itemLines = (String[][]) null;
    }

    private static void initMainMenu() {
        resetKeySequences();
        String[] entries = null;
        if (loadSlideList(0) > 0) {
            entries = getLocalizedNames();
        }
        setViewport(0);
        loadTitleImage();
        String[] labels = {getString(78), getString(71), "", "", "", getString(76), getString(38), getString(0), getString(77)};
        // Slots 2–4 hold entry titles and stay hidden when there are none. getEntryTitles must
        // return at most three titles, or the copy below runs past the arrays.
        int[] states = {2, 0, 2, 2, 2, 0, 0, 0, 0};
        if (!vibrationSupported && !soundSupported) {
            if (languageNames == null) {
                loadLanguages();
            }
            // If no file matches, slideTextColumn keeps its previous value.
            for (int i = 0; i < langCount; i++) {
                if (languagePack.equals(languageNames[i])) {
                    slideTextColumn = i;
                }
            }
            labels[5] = getOptionLabel(2);
            // Bit 5 swaps the arrows of the languagePack item in slot 5.
            toggleItemsMask = 32;
            languageSelectable = true;
        }
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                labels[i + 2] = entries[i];
                // Only the first entry blinks.
                states[i + 2] = i == 0 ? 4 : 0;
            }
        }
        if (hasProgress) {
            states[0] = 0;
            mainMenuChoice = 0;
        } else {
            mainMenuChoice = 1;
        }
        // -2 means no cursor is kept. updateMainMenu stores the cursor every frame, so
        // rebuilding the menu after a languagePack or sound change keeps the cursor in place.
        if (savedMenuSelection != -2) {
            mainMenuChoice = savedMenuSelection;
        }
        showMenu(null, false, labels, states, mainMenuChoice, 1, screenWidth, 0);
        MainCanvas.clearInputState();
        MainCanvas.resetCommandState();
        MainCanvas.runCommand(0);
    }

    private static void loadTitleImage() {
        // The image loads only while titleImage is null. Clearing it forces a reload, which picks
        // one of two sprites by the prefix of text 62 and so follows the languagePack.
        if (titleImage == null) {
            try {
                MainCanvas.openResource("/b.mbf");
                if (getString(62).startsWith("Espa")) {
                    titleImage = loadSprite(102, null, null, false, false);
                } else {
                    titleImage = loadSprite(101, null, null, false, false);
                }
                MainCanvas.closeResource();
                // Music starts only with the first title load after musicPending is set.
                if (musicPending) {
                    setMusicTrack(0);
                    queueSound(soundIds[0], 1);
                    musicPending = false;
                }
                return;
            } catch (Exception e) {
                GameLoop.requestExit();
                return;
            }
        }
    }

    private static void updateMainMenu() {
        checkKeySequences();
        mainMenuChoice = readMenuSelection();
        savedMenuSelection = cursor;
        switch (mainMenuChoice) {
            case 0:
                nextState = 23;
                return;
            case 1:
                // With saved progress, message 0 comes first; confirming it starts the game.
                if (hasProgress) {
                    levelIndex = 0;
                    messageType = 0;
                    nextState = 18;
                    return;
                }
                if (gameFinishState != 0) {
                    nextState = 15;
                    return;
                }
                nextState = 34;
                finalLevelBeaten = false;
                playStartFlags = 945657;
                saveProgress();
                levelIndex = 0;
                resetStats();
                stopAllSound();
                return;
            case 2:
            case 3:
            case 4:
                setSlideIndex(mainMenuChoice - 2);
                nextState = 35;
                return;
            case 5:
                // Slot 5 is the languagePack item when languageSelectable is set, a sound toggle when
                // soundSelectable is set, and otherwise leads to state 12.
                if (languageSelectable) {
                    cycleLanguage();
                    return;
                }
                if (soundSelectable) {
                    toggleSound();
                    return;
                }
                nextState = 12;
                return;
            case 6:
                nextState = 16;
                return;
            case 7:
                nextState = 14;
                return;
            case 8:
                messageType = 4;
                nextState = 18;
                break;
            default:
                break;
        }
    }

    private static void cycleLanguage() {
        // Keys in 0x2020 step back through the languages and any other key steps forward, wrapping
        // at both ends. Text load errors are ignored.
        if ((MainCanvas.keysPressed & 0x2020) != 0) {
            slideTextColumn--;
            if (slideTextColumn < 0) {
                slideTextColumn = langCount - 1;
            }
            languagePack = languageNames[slideTextColumn];
            saveSettings();
            try {
                unloadStrings();
                loadStrings(new StringBuffer().append(languagePack).append(".dat").toString());
            } catch (Exception e) {}
        } else {
            slideTextColumn++;
            if (slideTextColumn >= langCount) {
                slideTextColumn = 0;
            }
            languagePack = languageNames[slideTextColumn];
            saveSettings();
            try {
                unloadStrings();
                loadStrings(new StringBuffer().append(languagePack).append(".dat").toString());
            } catch (Exception e) {}
        }
        // Dropped so the title sprite is reloaded for the new languagePack; initMainMenu then rebuilds
        // the labels.
        titleImage = null;
        loadSoftKeyCommands();
        initMainMenu();
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        MainCanvas.setSoundEnabled(soundOn);
        if (soundOn) {
            setMusicTrack(0);
            queueSound(soundIds[0], 1);
        }
        saveSettings();
        // Rebuilds the menu so slot 5 shows the new sound label.
        initMainMenu();
    }

    private static void drawMainMenu() {
        drawTitle();
        // Puts the selected item halfway down the space under the title. With screenHeight 320 and
        // title height 100: 21 + 100 + (199 >> 1) = 220.
        drawSelectedItem(screenHeight / 15 + titleImage.getHeight(0) + (screenHeight - screenHeight / 15 - titleImage.getHeight(0) >> 1));
    }

    private static void drawTitle() {
        clearViewport(0, -16777216);
        int top = screenHeight / 15;
        // 33 is the MIDP HCENTER|BOTTOM anchor, so the title's top edge falls at screenHeight /
        // 15.
        drawSprite(titleImage, 0, centerX, top + titleImage.getHeight(0), 33);
    }

    private static void exitMainMenu() {
        clearMenuData();
        titleImage = null;
    }

    private static void initEnding() {
        textPagesDone = false;
        setupEndingPages();
        MainCanvas.runCommand(3);
        setMusicTrack(14);
        queueSound(soundIds[0], -1);
    }

    private static void setupEndingPages() {
        String[] pages;
        int[] layout;
        if (activeDifficulty == 1) {
            pages = new String[]{getString(37), getString(7), getString(8), getString(9), getString(10)};
            if (gameFinishState == 1) {
                layout = new int[]{10, 0, 0, 0, 10, 0, 0, 1, 0, 2, 10, 0, 0, 3, 0, 4};
            } else {
                layout = new int[]{10, 0, 0, 0, 10, 0, 0, 1, 0, 2, 10, 0, 0, 3, 0, 4};
            }
        } else {
            pages = new String[]{getString(7), getString(5), getString(6)};
            layout = new int[]{10, 0, 0, 0, 10, 0, 0, 1, 0, 2};
        }
        // The height excludes one arrow frame, which leaves a row free at the bottom for the
        // arrows.
        layoutText(pages, layout, null, 0, 0, screenWidth, screenHeight - font.getHeight(0), 1, -1, -8926, -1, 0, 0, 3);
    }

    private static void updateEnding() {
        // Once the last page shows, the soft keys are cut down to command 0.
        if (!textPagesDone) {
            textPagesDone = !hasMoreText();
            if (textPagesDone) {
                MainCanvas.resetCommandState();
                MainCanvas.runCommand(0);
            }
        }
        if (MainCanvas.lastEvent == 3 || (MainCanvas.keysPressed & 0x20040) != 0 || MainCanvas.lastEvent == 0) {
            // Confirming on the last page stops the music and leaves; on any other page it turns
            // the page.
            if (!hasMoreText()) {
                stopAllSound();
                nextState = 23;
                return;
            }
            advanceText();
        }
    }

    private static void drawEnding() {
        clearViewport(0, -16777216);
        drawText();
    }

    private static void releaseEnding() {
        clearText();
    }

    private static void initLevelSelect() {
        loadProgress();
        returnState = 27;
        transitionKind = 0;
        initLevelInfo();
        setViewport(0);
        String[] labels = {new StringBuffer().append(getString(63)).append(" 1").toString(),
                new StringBuffer().append(getString(63)).append(" 2").toString(),
                new StringBuffer().append(getString(63)).append(" 3").toString(),
                new StringBuffer().append(getString(63)).append(" 4").toString(),
                new StringBuffer().append(getString(63)).append(" 5").toString()};
        // Level 1 is always open; the others stay disabled until their bit in unlockMask is
        // set.
        int[] states = {0, 1, 1, 1, 1};
        int highlighted = SNBMidlet_02.levelIndex;
        // Preselect the next levelIndex once the current one is completed
        if (SNBMidlet_02.levelIndex < 4 && (completedMask & 1 << SNBMidlet_02.levelIndex) != 0) {
            highlighted++;
        }
        for (int i = 0; i < 5; i++) {
            if ((unlockMask & 1 << i) != 0) {
                states[i] = 0;
            }
        }
        showMenu(getString(60), true, labels, states, highlighted, 0, screenWidth, 0);
        MainCanvas.runCommand(0);
        MainCanvas.runCommand(1);
    }

    private static void updateLevelSelect() {
        // Input is ignored while loading is in progress.
        if (!resolveState()) {
            int chosen;
            if ((chosen = readMenuSelection()) != -1) {
                levelIndex = chosen;
                saveProgress();
                playStartFlags = 947993;
                returnState = 27;
                // The initial load starts at step 0; a chosen levelIndex resumes loading from step 3.
                transitionKind = 3;
                initLevelInfo();
            }
            if (MainCanvas.lastEvent == 1) {
                // Back returns to state 15 when that was the previous state. Otherwise it shows
                // message 5, which leads on to state 19.
                if (previousMode == 15) {
                    nextState = 15;
                    return;
                }
                messageType = 5;
                nextState = 18;
            }
        }
    }

    private static void drawLevelSelect() {
        if (isStateChanged()) {
            redrawMenu(true);
        }
        drawLevelInfo();
    }

    private static void initOptions() {
        if (languageNames == null) {
            loadLanguages();
        }
        for (int i = 0; i < langCount; i++) {
            if (languagePack.equals(languageNames[i])) {
                slideTextColumn = i;
            }
        }
        setViewport(0);
        buildOptionsMenu(0);
        // State 13 gets no back command.
        if (currentMode == 13) {
            MainCanvas.runCommand(0);
            return;
        }
        MainCanvas.runCommand(1);
        MainCanvas.runCommand(0);
    }

    private static void updateOptions() {
        int chosen = readMenuSelection();
        // The keys in 0x60a0 act on the highlighted item as if it were chosen. Fire itself never
        // reaches the switch below; it leaves the screen instead.
        if ((MainCanvas.keysPressed & 0x60a0) != 0) {
            chosen = cursor;
        }
        // A new cursor only rebuilds the soft keys and the layout, and nothing is toggled that
        // frame. buildOptionsMenu sets lastOptionSelection to -1, so this branch also uses up the
        // first frame after every rebuild.
        if (lastOptionSelection != cursor && currentMode != 13) {
            MainCanvas.resetCommandState();
            MainCanvas.runCommand(1);
            reloadMenu = true;
        } else if (currentMode == 13 && MainCanvas.lastEvent == 0) {
            nextState = 19;
        } else if (MainCanvas.lastEvent != 1 && (MainCanvas.keysPressed & 0x20040) == 0) {
            // Only runs when neither fire nor command 1 was given. A chosen value of -1 falls to
            // default and changes nothing.
            switch (chosen) {
                case 0:
                    soundOn = !soundOn;
                    MainCanvas.setSoundEnabled(soundOn);
                    if (soundOn && currentMode == 12) {
                        setMusicTrack(0);
                        queueSound(soundIds[0], 1);
                    }
                    buildOptionsMenu(0);
                    saveSettings();
                    break;
                case 1:
                    vibrationOn = !vibrationOn;
                    buildOptionsMenu(1);
                    saveSettings();
                    break;
                case 2:
                    // Same wrap-around stepping as cycleLanguage: keys in 0x2020 go back, any
                    // other key goes forward.
                    if ((MainCanvas.keysPressed & 0x2020) != 0) {
                        slideTextColumn--;
                        if (slideTextColumn < 0) {
                            slideTextColumn = langCount - 1;
                        }
                        languagePack = languageNames[slideTextColumn];
                        saveSettings();
                        try {
                            unloadStrings();
                            loadStrings(new StringBuffer().append(languagePack).append(".dat").toString());
                        } catch (Exception e) {}
                    } else {
                        slideTextColumn++;
                        if (slideTextColumn >= langCount) {
                            slideTextColumn = 0;
                        }
                        languagePack = languageNames[slideTextColumn];
                        saveSettings();
                        try {
                            unloadStrings();
                            loadStrings(new StringBuffer().append(languagePack).append(".dat").toString());
                        } catch (Exception e) {}
                    }
                    loadSoftKeyCommands();
                    buildOptionsMenu(2);
                    MainCanvas.resetCommandState();
                    MainCanvas.runCommand(1);
                    break;
                default:
                    break;
            }
        } else if (currentMode == 3) {
            nextState = 2;
        } else {
            nextState = 19;
        }
        lastOptionSelection = cursor;
    }

    private static void drawOptions() {
        if (currentMode == 3) {
            // A pending resumeRedraw of 1 is consumed here, and the layout refreshes before the
            // boxed menu is drawn.
            if (resumeRedraw == 1) {
                resumeRedraw = -1;
                renderScene();
            }
            drawMenu();
            return;
        }
        redrawMenu(true);
    }

    private static String getOptionLabel(int option) {
        switch (option) {
            case 0:
                if (soundOn) {
                    return new StringBuffer().append(getString(82)).append(' ').append(getString(75)).toString();
                }
                return new StringBuffer().append(getString(82)).append(' ').append(getString(73)).toString();
            case 1:
                if (vibrationOn) {
                    return new StringBuffer().append(getString(85)).append(' ').append(getString(75)).toString();
                }
                return new StringBuffer().append(getString(85)).append(' ').append(getString(73)).toString();
            case 2:
                return languageLabels[slideTextColumn];
            default:
                return "";
        }
    }

    private static void buildOptionsMenu(int selected) {
        String title = null;
        clearMenuData();
        String[] labels = {getOptionLabel(0), getOptionLabel(1), getOptionLabel(2)};
        int[] states = {0, 0, 0};
        // All three option items draw their arrows swapped.
        toggleItemsMask = 7;
        // An unsupported item is hidden, and a preselection on it moves to the next item.
        if (!soundSupported) {
            states[0] = 2;
            if (selected == 0) {
                selected++;
            }
        }
        if (!vibrationSupported) {
            states[1] = 2;
            if (selected == 1) {
                selected++;
            }
        }
        if (currentMode != 13) {
            title = getString(76);
        }
        // The languagePack item shows only in state 12, and only when more than one languagePack exists.
        if (currentMode != 12 || langCount == 1) {
            states[2] = 2;
        }
        int layoutType = currentMode == 3 ? 2 : 0;
        showMenu(title, currentMode != 3, labels, states, selected, 0, screenWidth, layoutType);
        lastOptionSelection = -1;
    }

    private static void initModeSelect() {
        setViewport(0);
        String[] labels = {getString(69), getString(36)};
        int[] states = {0, 0};
        showMenu(getString(71), true, labels, states, 0, 0, screenWidth, 0);
        MainCanvas.runCommand(1);
        MainCanvas.runCommand(0);
    }

    private static void updateModeSelect() {
        switch (readMenuSelection()) {
            case 0:
                levelCleared = false;
                levelIndex = 0;
                difficulty = 1;
                activeDifficulty = 1;
                playStartFlags = 945657;
                finalLevelBeaten = false;
                nextState = 34;
                saveProgress();
                stopAllSound();
                break;
            case 1:
                levelCleared = false;
                levelIndex = 0;
                trackIndex = -1;
                difficulty = 2;
                activeDifficulty = 2;
                playStartFlags = 945657;
                finalLevelBeaten = false;
                nextState = 34;
                saveProgress();
                stopAllSound();
                break;
            default:
                break;
        }
        // Checked after the switch, so back overrides a choice made in the same frame.
        if (MainCanvas.lastEvent == 1 || (MainCanvas.keysPressed & 2) != 0) {
            nextState = 19;
        }
    }

    private static void initMessage() {
        setViewport(0);
        String[] lines = null;
        int[] layout = {2, 0, 0, 1};
        switch (messageType) {
            case 0:
                lines = new String[]{getString(71), getString(12)};
                break;
            case 1:
                lines = new String[]{getString(80),
                        new StringBuffer().append(getString(11)).append("\n").append(getString(13)).toString()};
                break;
            case 2:
                lines = new String[]{getString(81),
                        new StringBuffer().append(getString(15)).append("\n").append(getString(13)).toString()};
                break;
            case 3:
                lines = new String[]{getString(77),
                        new StringBuffer().append(getString(14)).append("\n").append(getString(13)).toString()};
                break;
            case 4:
                lines = new String[]{getString(77), getString(14)};
                break;
            case 5:
                lines = new String[]{getString(81), getString(15)};
                break;
            default:
                break;
        }
        layoutText(lines, layout, null, 0, 0, screenWidth, screenHeight - font.getHeight(0), 1, -1, 0, -1, 0, 0, 3);
        MainCanvas.runCommand(0);
        MainCanvas.runCommand(4);
    }

    private static void updateMessage() {
        if (MainCanvas.lastEvent == 0 || (MainCanvas.keysPressed & 0x20040) != 0) {
            // -2 makes the main menu return to its default cursor.
            savedMenuSelection = -2;
            switch (messageType) {
                case 0:
                    if (gameFinishState != 0) {
                        nextState = 15;
                        break;
                    }
                    finalLevelBeaten = false;
                    playStartFlags = 945657;
                    hasProgress = false;
                    unlockMask = 0;
                    nextState = 34;
                    saveProgress();
                    break;
                case 1:
                    nextState = 23;
                    break;
                case 2:
                case 5:
                    nextState = 19;
                    break;
                case 3:
                case 4:
                    nextState = 32;
                    break;
                default:
                    break;
            }
        }
        // Checked last, so command 4 always returns to the previous state, even over a
        // confirmation.
        if (MainCanvas.lastEvent == 4) {
            nextState = previousMode;
        }
    }

    private static void initInfoPages() {
        setViewport(0);
        // State 11 opens directly on page 2, already finished, with only command 4.
        if (currentMode == 11) {
            helpPageIndex = 2;
            infoPagesDone = true;
            layoutHelpPage();
            MainCanvas.runCommand(4);
            return;
        }
        helpPageIndex = 0;
        infoPagesDone = false;
        layoutHelpPage();
        try {
            MainCanvas.openResource("/b.mbf");
            helpIconSheet = loadSprite(90, null, null, false, false);
            MainCanvas.closeResource();
        } catch (IOException e) {}
        MainCanvas.runCommand(3);
        MainCanvas.runCommand(1);
    }

    private static void updateInfoPages() {
        if ((currentMode == 10 || currentMode == 26) && infoPagesDone && (MainCanvas.lastEvent == 0 || (MainCanvas.keysPressed & 0x20040) != 0)) {
            // Confirming keeps the current keyLayout and saves it. Backing out restores
            // savedKeyLayout, which drops the change.
            savedKeyLayout = keyLayout;
            saveSettings();
            if (currentMode == 10) {
                nextState = 9;
            }
            if (currentMode == 26) {
                nextState = 25;
            }
        }
        if (!infoPagesDone && !hasMoreText()) {
            if (currentMode != 10 && currentMode != 26) {
                if (helpPageIndex == 2) {
                    MainCanvas.resetCommandState();
                    MainCanvas.runCommand(0);
                    infoPagesDone = true;
                }
            } else {
                MainCanvas.resetCommandState();
                MainCanvas.runCommand(4);
                MainCanvas.runCommand(0);
                infoPagesDone = true;
            }
        }
        if (MainCanvas.lastEvent == 3 || MainCanvas.lastEvent == 0 || (MainCanvas.keysPressed & 0x20040) != 0) {
            if (!hasMoreText()) {
                // Only states 16 and 4 move to further pages. After the third page (index 2), they
                // leave.
                if (currentMode == 16 || currentMode == 4) {
                    helpPageIndex++;
                    if (helpPageIndex == 3) {
                        if (currentMode == 4) {
                            nextState = 2;
                        } else if (currentMode == 11) {
                            nextState = 0;
                        } else {
                            nextState = 19;
                        }
                    } else {
                        layoutHelpPage();
                    }
                }
            } else {
                advanceText();
            }
        }
        if (MainCanvas.lastEvent == 1 || MainCanvas.lastEvent == 4) {
            switch (currentMode) {
                case 4:
                    nextState = 2;
                    return;
                case 10:
                    nextState = 9;
                    keyLayout = savedKeyLayout;
                    return;
                case 11:
                    nextState = 0;
                    return;
                case 26:
                    nextState = 25;
                    keyLayout = savedKeyLayout;
                    return;
                default:
                    nextState = 19;
                    break;
            }
        }
    }

    private static boolean flag;
    public static int auxCounter;
    public static boolean isPaused;
    private static int bestScore2;
    public static int loadFlag;
    public static int saveFlag;
    public static int restoreFlag;
    public static boolean isNewGame;
    public static int hiddenMask;
    public static SpriteAnimation activeMenu;
    public static boolean hasContinue;
    public static boolean hasMusic;
    public static final int keyLayoutMasks[][];
    public static final int keyChars[];
    public static int langSelectIndex;
    private static int slideListVariant;
    private static int itemLinks[];
    private static int itemDelays[];
    public static int tileWidth;
    public static int tileHeight;

    private static void layoutHelpPage()
    {
        String lines[] = null;
        int layout[] = null;

        switch(helpPageIndex) {
            case 0: // '\0'
                lines = (new String[] {
                    getString(38), getString(48).replace('1', mapChar(1)).replace('2', mapChar(2)).replace('3', mapChar(3)), getString(49).replace('1', mapChar(1)).replace('2', mapChar(2)).replace('3', mapChar(3)), getString(50).replace('4', mapChar(4)).replace('6', mapChar(6)), getString(51).replace('7', mapChar(7)).replace('9', mapChar(9)), getString(52).replace('5', mapChar(5)), getString(53).replace('8', mapChar(8)), getString(54).replace('*', mapChar(11)), getString(55).replace('#', mapChar(10))
                });
                layout = (new int[] {
                    2, 0, 0, 1, 0, 2, 0, 3, 0, 4, 
                    0, 5, 0, 6, 0, 7, 0, 8
                });
                break;

            case 1: // '\001'
                lines = (new String[] {
                    getString(57), getString(39), getString(40), getString(41), getString(42), getString(43), getString(44)
                });
                layout = (new int[] {
                    2, 0, 7, 2, 0, 1, 7, 4, 0, 2, 
                    7, 6, 0, 3, 7, 3, 0, 4, 7, 5, 
                    0, 5, 7, 7, 0, 6
                });
                break;

            case 2: // '\002'
                lines = (new String[] {
                    getString(38), getString(46), "", getString(47)
                });
                layout = (new int[] {
                    2, 0, 0, 1, 0, 2, 0, 3
                });
                break;
        }
        layoutText(lines, layout, helpIconSheet, 1, 0, screenWidth - 2, screenHeight - font.getHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
    }

    private static void releaseHelpPage()
    {
        helpIconSheet = null;
        clearText();
    }

    private static void initGameOverMenu()
    {
        int selected = 0;
        String title = getString(34);
        int states[] = {
            0, 0, 0, 0
        };
        String labels[] = {
            getString(78), getString(78), getString(81), getString(77)
        };

        // When the game is not active, entry 0 is disabled and the cursor starts on entry 1.
        // Otherwise entry 1 is disabled.
        if(!checkpointSet) {
            states[0] = 2;
            selected = 1;
        } else {
            states[1] = 2;
        }
        showMenu(title, false, labels, states, selected, 0, screenWidth, 0);
        MainCanvas.resetCommandState();
        MainCanvas.runCommand(0);
        needsReload = false;
        setMusicTrack(15);
        queueSound(soundIds[0], 1);
    }

    private static void updateGameOverMenu()
    {
        switch(readMenuSelection()) {
            case 0: // '\0'
                playStartFlags = 4378;
                restartPlay();
                returnState = 0;
                transitionKind = 2;
                nextState = 6;
                stopAllSound();
                return;

            case 1: // '\001'
                playStartFlags = 947993;
                restartPlay();
                returnState = 0;
                transitionKind = 2;
                nextState = 6;
                stopAllSound();
                return;

            case 2: // '\002'
                messageType = 2;
                nextState = 5;
                stopAllSound();
                return;

            case 3: // '\003'
                messageType = 3;
                nextState = 5;
                stopAllSound();
                // fall through

            default:
                return;
        }
    }

    private static void drawGameOverMenu()
    {
        clearViewport(0, 0xff000000);
        drawMenu();
    }

    private static void initPauseMenu()
    {
        // This is cleared first, so entry 2 acts as the sound toggle only when it is set up again
        // below.
        pauseSoundToggle = false;
        stopAllSound();
        int states[] = {
            0, 0, 0, 0, 0, 0
        };
        String labels[] = {
            getString(79), getString(80), getString(76), getString(38), getString(81), getString(77)
        };

        if(activeDifficulty == 3) states[1] = 2;
        if(!hasProgress) states[1] = 2;
        int selected = 0;

        if(pauseMenuCursor != -2) selected = pauseMenuCursor;

        // Entry 2 keeps its own label when musicSupported is true. Otherwise it becomes the sound toggle
        // if soundSupported is set, or is disabled (state 2) if not.
        if(!musicSupported)

            if(soundSupported) {
                labels[2] = getOptionLabel(0);
                pauseSoundToggle = true;
                hiddenMask = 4;
            } else {

                states[2] = 2;
            }

        showMenu(null, true, labels, states, selected, 0, screenWidth, 2);
        MainCanvas.resetCommandState();
        MainCanvas.runCommand(0);
    }

    private static void updatePauseMenu()
    {
        int choice = readMenuSelection();

        // The cursor is remembered so that initPauseMenu can reopen the menu on the same entry. -2
        // means there is no remembered entry.
        pauseMenuCursor = cursor;
        switch(choice) {
            case 0: // '\0'
                nextState = 0;
                setMusicTrack(getLevelMusicTrack(levelIndex));
                queueSound(soundIds[0], -1);
                break;

            case 1: // '\001'
                messageType = 1;
                nextState = 5;
                break;

            case 2: // '\002'
                if(pauseSoundToggle) togglePauseSound();
                else nextState = 3;
                break;

            case 3: // '\003'
                nextState = 4;
                break;

            case 4: // '\004'
                messageType = 2;
                nextState = 5;
                break;

            case 5: // '\005'
                messageType = 3;
                nextState = 5;
                break;

            case 6: // '\006'
                messageType = 3;
                nextState = 18;
                break;
        }
        // Besides selecting entry 2, these key bits on entry 2 also toggle sound while the sound
        // entry is active.
        if(pauseSoundToggle && cursor == 2 && (MainCanvas.keysPressed & 0x60a0) != 0) togglePauseSound();
    }

    private static void togglePauseSound()
    {
        soundOn = !soundOn;
        MainCanvas.setSoundEnabled(soundOn);
        saveSettings();
        // The menu is rebuilt so that entry 2's label reflects the new sound state.
        initPauseMenu();
    }

    private static void drawPauseMenu()
    {
        // A resumeRedraw of 1 is consumed once, which triggers a single scene render.
        if(resumeRedraw == 1) {
            resumeRedraw = -1;
            renderScene();
        }
        drawMenu();
    }

    private static void initLevelInfo()
    {
        // -1 makes the next updateLevelInfo call run its one-time setup. On an IOException, levelImage
        // is left as it was.
        transitionSetup = -1;
        try {
            MainCanvas.openResource("/b.mbf");
            levelImage = loadSprite(90, null, null, false, false);
            MainCanvas.closeResource();
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    private static boolean resolveState()
    {
        if(transitionKind == 3) nextState = returnState;
        return false;
    }

    private static void updateLevelInfo()
    {
        if(transitionKind == 2) {
            // This setup runs once per load: it clears keys and mapped key state and runs
            // one play update, then sets progress to 0.
            if(transitionSetup == -1)
            {
                MainCanvas.clearInputState();
                mappedKeysHeld = 0;
                mappedKeysPressed = 0;
                updatePlay();
                transitionSetup = 0;
            }
            // Any key or soft key leaves for the state stored in returnState.
            if(MainCanvas.keysPressed != 0 || MainCanvas.lastEvent != -1)
            {
                nextState = returnState;
                queueSound(soundIds[0], -1);

                return;
            }
        } else
        {
            nextState = returnState;
        }
    }

    private static boolean isStateChanged()
    {
        // This returns false while stage 3 has made progress, or when nextState already equals the
        // target.
        if(transitionKind == 3 && transitionSetup > 0 || nextState == returnState) return false;
        else {
            return true;
        }
    }

    private static void drawLevelInfo()
    {
        if(transitionKind == 2) {
            try {
                // A failure while rendering the scene is ignored, so the overlay below is still
                // drawn.
                renderScene();
            } catch(Exception e) {
            }
            if(transitionSetup <= 0)
            {
                int count = countRemaining();
                // This centres the title row and the icon row vertically as one block.
                int infoTop = (screenHeight - lineHeight - levelImage.getHeight(7)) >> 1;

                int infoWidth = stringWidth(getString(35));

                int infoHeight;

                // A count of -1 (no such pickups) or 0 shows only the title row.
                if(count > 0)
                {
                    infoHeight = lineHeight + levelImage.getHeight(7);

                    String countLabel = new StringBuffer().append("x").append(count).toString();

                    int labelWidth = stringWidth(countLabel) + (levelImage.getWidth(7) + 2);
                    // The box width is the larger of the title width and the "x<count>" label plus
                    // icon and a 2 px gap. For example, a title of 60, a label of 12 and an icon
                    // of 10 give infoWidth = 60.
                    infoWidth = infoWidth < labelWidth ? labelWidth : infoWidth;
                } else
                {
                    infoHeight = lineHeight;
                }

                drawFrame((screenWidth - infoWidth) >> 1, infoTop, infoWidth, infoHeight);
                setDrawColor(-1);
                drawTextAligned(getString(35), 1, -10074949, centerX, infoTop, 17);

                if(count > 0)
                {
                    infoTop += lineHeight;
                    String countText = new StringBuffer().append("x").append(count).toString();

                    int iconX = (screenWidth - stringWidth(countText) - levelImage.getWidth(7) - 2) >> 1;

                    drawSprite(levelImage, 7, iconX, infoTop + 2, 20);
                    drawTextAligned(countText, 1, -10074949, iconX + (levelImage.getWidth(7) + 2), infoTop + (((levelImage.getHeight(7) - fontBaseline) >> 1) - 1 + 2), 20);
                }
            }
        }

        if(transitionKind == 1) renderScene();
    }

    private static void clearLevelImage()
    {
        levelImage = null;
    }

    // Returns how many of the level's pickups of types 3..8 are not yet collected, or -1 if there are none at all
    private static int countRemaining()
    {
        int collected = 0;
        int total = 0;

        if(pickupRecords != null)
        {
            for(int k = 0; k < 4; k++)
            {
                int record = 0;
                if((record = collectedPickups[levelIndex * 4 + k]) == -1 || pickupRecords[record + 1] < 3 || pickupRecords[record + 1] > 8) continue;

                collected++;
            }

            // This walks the records from the last one down in steps of 5, and counts every pickup
            // whose type is in 3..8.
            for(int offset = pickupRecords.length; (offset -= 5) >= 0;)
                if(pickupRecords[offset + 1] >= 3 && pickupRecords[offset + 1] <= 8) total++;
        }

        if(total == 0) return -1;
        else
            return total - collected;
    }

    private static void initMessageBox()
    {
        showMessage(pendingMessage, 1);
        pendingMessage = null;
        MainCanvas.resetCommandState();

        // A new game offers soft key 0 and anything else offers soft key 3, together with soft key
        // 1 in both cases. needsReload makes drawMessageBox draw the full scene once.
        if(isNewGame) MainCanvas.runCommand(0);
        else
            MainCanvas.runCommand(3);
        MainCanvas.runCommand(1);

        needsReload = true;
        messageBoxOpen = true;
    }

    private static void updateMessageBox()
    {
        if(messageBoxOpen)
        {
            // Soft key 1 or key bit 0x2 always returns to resumeState.
            if(MainCanvas.lastEvent == 1 || (MainCanvas.keysPressed & 0x2) != 0)
            {
                messageBoxOpen = false;
                nextState = resumeState;
            }

            if(isNewGame)
            {
                if(MainCanvas.lastEvent == 0 || (MainCanvas.keysPressed & 0x20040) != 0)
                {
                    messageBoxOpen = false;
                    nextState = resumeState;
                }
            } else {
                // Until the text is finished, polling continues. Once isNewGame turns true, the
                // soft keys are reduced to key 0.
                pollText();

                if(isNewGame)
                {
                    MainCanvas.resetCommandState();
                    MainCanvas.runCommand(0);
                }
            }
        }
    }

    private static void drawMessageBox()
    {
        // The full scene is redrawn only once after initMessageBox, and after that only the dialog is
        // drawn.
        if(needsReload)
        {
            needsRedraw = true;
            drawPlayHud();
            renderScene();
            needsReload = false;
        }
        drawDialog();
    }

    private static void closeMessageBox()
    {
        resetAndClose();
    }

    private static void loadSplash(int stage)
    {
        Image image = null;
        int color = 0;
        try {
            switch(stage) {
                case 0: // '\0'
                    color = 0xffffff;
                    image = MainCanvas.loadImage("logo0.png");
                    break;

                case 1: // '\001'
                    color = readChunkValue("d.png");
                    image = MainCanvas.loadImage("d.png");
                    break;
            }
        } catch(Exception e) {
            image = null;
        }
        // Stage 2 matches no case above, so it gets colour 0 and no image, and drawSplash shows
        // the title text instead.
        splashStage = stage;
        splashColor = color;
        splashTicks = 2000;
        splashImage = image;
    }

    private static void showLogo()
    {
        loadSplash(0);
        aboutMusicPending = true;
    }

    private static void clearSplash()
    {
        splashImage = null;
    }

    private static void updateSplash()
    {
        splashTicks -= frameTime;
        // Each splash lasts 2000 ms of frame time: stage 0 is the logo on white, stage 1 is d.png,
        // and stage 2 is text. Once stage 2 expires, the save is loaded.
        if(splashTicks <= 0) if(splashStage < 2)
            {
                loadSplash(splashStage + 1);
                // If d.png cannot be loaded, the splash goes straight to the text stage.
                if(splashStage == 1 && splashImage == null) loadSplash(2);
            } else
            {
                chooseStartScreen();
            }
    }

    private static void drawSplash()
    {
        clearViewport(0, splashColor);
        if(splashImage != null) MainCanvas.g.drawImage(splashImage, centerX, centerY, 3);

        else
            if(splashStage == 2) {
                setDrawColor(-1);
                drawTextLines(wrapText("The Mighty Troglodytes", screenWidth), 0, 0, centerX, centerY, 3);
            }
    }

    private static void clearBackground()
    {
        clearViewport(0, -13430426);
    }

    // Draws a box with a three-colour border around the given area
    private static void drawFrame(int left, int top, int width, int height)
    {
        int colors[] = {
            -10083687, -8875, -16777216
        };
        for(int ring = 0; ring < colors.length; ring++) {
            setDrawColor(colors[ring]);
            MainCanvas.g.drawRect((left - 3) - ring, (top - 3) - ring, (width + 6) + (ring << 1), (height + 6) + (ring << 1));
        }

        setDrawColor(-7837987);
        // The fill starts one pixel inside the innermost rectangle.
        MainCanvas.g.fillRect((left - 3) + 1, (top - 3) + 1, width + 6, height + 6);
    }

    private static void drawTitleLines(int top, String lines[], int drawColor, int mode, int color)
    {
        if(lines != null) {
            setDrawColor(drawColor);
            drawTextLines(lines, mode, color, centerX, top + 1, 17);
        }
    }

    private static int maxStringWidth(String lines[])
    {
        int widest = 0;
        // An empty array gives 0.
        for(int j = 0; j < lines.length; j++)
            if(stringWidth(lines[j]) > widest) widest = stringWidth(lines[j]);

        return widest;
    }

    private static int titleBlockHeight(String lines[])
    {
        if(lines != null)
            return lines.length * lineHeight + 2;
        else
            return 0;
    }

    private static void initKeyLayoutMenu()
    {
        MainCanvas.runCommand(1);
        MainCanvas.runCommand(0);
        savedKeyLayout = keyLayout;
    }

    private static void drawKeyLayoutMenu()
    {
        if(currentMode == 9) drawMenu();

        else

            redrawMenu(true);
    }

    private static void updateKeyLayoutMenu()
    {
        int choice = readMenuSelection();

        if(choice != -1) {
            // Menu entry 0 gives -1, which selects the unmapped default layout. Entry n uses row
            // n-1 of keyLayoutMasks.
            keyLayout = choice - 1;
            if(currentMode == 9) nextState = 10;
            else
                nextState = 26;
        }
        if(MainCanvas.lastEvent == 1 || (MainCanvas.keysPressed & 0x2) != 0)
            if(currentMode == 9) nextState = 3;
            else
                nextState = 12;
    }

    private static void updateKeys()
    {
        mappedKeysPressed = mapKeys(MainCanvas.keysPressed);
        mappedKeysHeld = mapKeys(MainCanvas.keysHeld);
    }

    // Translates raw key bits through the selected key layout
    private static int mapKeys(int keys)
    {
        if(keyLayout == -1) return keys;
        int mapped = 0;
        for(int l = 0; l < keyLayoutMasks[keyLayout].length; l++)
            if((keys >> l & 1) == 1) mapped |= keyLayoutMasks[keyLayout][l];

        return mapped;
    }

    // Returns the key character that the selected layout assigns to the given key
    private static char mapChar(int keyIndex)
    {
        if(keyLayout == -1) return (char)keyChars[keyIndex];
        keyIndex++;
        int j;
        // This searches the layout for the key whose mask is bit keyIndex+1 and returns the character one
        // position before it. For example, keyIndex = 4 looks for mask 32, and a match at position 6
        // returns keyChars[5]. If nothing matches, the search stops at the table length, so the
        // last character is returned.
        for(j = 0; j < keyLayoutMasks[keyLayout].length && 1 << keyIndex != keyLayoutMasks[keyLayout][j]; j++);
        return (char)keyChars[j - 1];
    }

    private static void initLanguageMenu()
    {
        if(languageNames == null) loadLanguages();
        String title = null;
        if(previousMode != 29) title = getString(61);
        int viewport = 0;

        if(currentMode == 3) viewport = 2;
        showMenu(title, currentMode != 3, languageLabels, null, langSelectIndex, 0, screenWidth, viewport);
        if(previousMode != 29) {
            MainCanvas.runCommand(0);
            MainCanvas.runCommand(1);
        } else {
            setOkCommand();
            MainCanvas.runCommand(0);
        }
    }

    private static void loadLanguages()
    {
        try {
            languageNames = readLanguageList();
            langCount = languageNames.length;
            langSelectIndex = 0;
            return;
        } catch(Exception e) {
            return;
        }
    }

    private static void updateLanguageMenu()
    {
        int choice = readMenuSelection();
        if(choice != -1) {
            languagePack = languageNames[choice];
            saveSettings();
            langSelectIndex = choice;
            try {
                unloadStrings();
                // A failed reload is ignored, and the settings have already been saved with the
                // new name.
                loadStrings((new StringBuffer()).append(languagePack).append(".dat").toString());
            } catch(Exception e) {
            }
            loadSoftKeyCommands();
            if(previousMode != 29) nextState = 12;
            else
                if(loadSlideList(1) > 0) nextState = 35;
                else
                    if(soundSupported || musicSupported) nextState = 13;
                    else
                        nextState = 19;
            activeMenu = null;
        }
        if(MainCanvas.lastEvent == 1) nextState = 12;
    }

    // Reads the comma separated language list and each language's display label
    private static String[] readLanguageList()
        throws IOException
    {
        DataInputStream stream = MainCanvas.openStream("lang.txt");
        StringBuffer buffer = new StringBuffer();
        Vector vector = new Vector();
        boolean reading = true;
        while(reading)
            try {
                char c = (char)stream.readByte();
                if(c == ',') {
                    vector.addElement(buffer.toString());
                    buffer.setLength(0);
                } else {
                    buffer.append(c);
                }
            } catch(EOFException e) {
                reading = false;
                vector.addElement(buffer.toString());
            }
        stream.close();
        String names[] = new String[vector.size()];
        languageLabels = new String[vector.size()];
        // Each language's strings are loaded in turn to read its label, string 62. The loop runs
        // backwards, so the first listed language's strings remain loaded afterwards, which
        // matches langSelectIndex = 0.
        for(int i = names.length; --i >= 0;) {
            names[i] = (String)vector.elementAt(i);
            unloadStrings();
            loadStrings((new StringBuffer()).append(names[i]).append(".dat").toString());
            languageLabels[i] = getString(62);
        }

        return names;
    }

    // Loads the item list for the given variant from "gmg2"; variant 0 uses the page entries, 1 and 2 the stored lists
    private static int loadSlideList(int listVariant)
    {
        try {
            DataInputStream stream = MainCanvas.openStream("gmg2");
            slideListVariant = listVariant;
            stream.readByte();
            stream.readUTF();
            stream.readByte();
            stream.readBoolean();
            stream.readShort();
            stream.readShort();
            stream.readInt();
            byte textCount = stream.readByte();
            byte entryCapacity = stream.readByte();
            byte entryCount = stream.readByte();
            String urls[] = new String[entryCapacity];
            String paths[] = new String[entryCapacity];
            String texts[][] = new String[entryCapacity][];
            for(int k = 0; k < entryCount; k++) {
                paths[k] = stream.readUTF();
                urls[k] = stream.readUTF();
                // An empty string marks an absent path or link, so it is stored as null.
                if(paths[k].equals("")) paths[k] = null;
                if(urls[k].equals("")) urls[k] = null;
                texts[k] = new String[textCount];
                for(int l = 0; l < textCount; l++)
                    texts[k][l] = stream.readUTF();

            }

            byte extraCount = stream.readByte();
            // Extra entries follow the full ones in the same arrays. They hold only a path, so
            // their name and text rows stay null.
            for(int extraEntry = entryCount; extraEntry < entryCount + extraCount; extraEntry++) {
                paths[extraEntry] = stream.readUTF();
                if(paths[extraEntry].equals("")) paths[extraEntry] = null;
            }

            int pageCount = 0;
            String pageUrls[] = new String[3];
            int pageRefs[] = new int[3];
            String pageTexts[][] = new String[3][];
            // Each page is preceded by a true flag, and at most 3 pages are read. A page with an
            // empty link borrows the entry at the following byte index.
            for(int page = 0; page < 3 && stream.readBoolean(); page++) {
                pageUrls[page] = stream.readUTF();
                pageRefs[page] = -1;
                if(pageUrls[page].equals("")) {
                    pageUrls[page] = null;
                    pageRefs[page] = stream.readByte();
                }
                pageTexts[page] = new String[textCount];
                for(int textRow = 0; textRow < textCount; textRow++)
                    pageTexts[page][textRow] = stream.readUTF();

                pageCount++;
            }
            if(listVariant == 0) {
                if(pageCount > 0) {
                    itemCount = pageCount;
                    itemUrls = new String[pageCount];
                    itemPaths = new String[pageCount];
                    itemTexts = new String[pageCount][];
                    itemTextPages = new String[pageCount][];
                    for(int page = 0; page < pageCount; page++) {
                        if(pageUrls[page] == null) {
                            int entry = pageRefs[page];
                            itemUrls[page] = urls[entry];
                            itemPaths[page] = paths[entry];
                            itemTexts[page] = texts[entry];
                        } else
                        {
                            itemUrls[page] = pageUrls[page];
                        }
                        itemTextPages[page] = pageTexts[page];
                    }
                } else
                {
                    releaseSlides();
                }
                stream.close();
                return pageCount;
            }
            // List 1 is always read, because list 2 comes after it in the stream. Only the list
            // whose number equals the variant is kept and returned.
            for(int list = 1; list <= 2; list++)
            {
                byte listSize = stream.readByte();
                int refs[] = new int[listSize];
                int links[] = new int[listSize];
                int delays[] = new int[listSize];
                for(int entry = 0; entry < listSize; entry++) {
                    refs[entry] = stream.readByte();
                    links[entry] = stream.readByte();
                    if(stream.readBoolean()) {
                        // Entries with text rows get a 1500 ms delay and entries without text,
                        // such as the extras, get 3500 ms. A false flag means no delay.
                        if(texts[refs[entry]] != null) delays[entry] = 1500;
                        else
                            delays[entry] = 3500;
                    } else
                    {
                        delays[entry] = 0;
                    }
                }

                if(list == listVariant) {
                    if(listSize > 0) {
                        itemCount = listSize;
                        itemUrls = new String[listSize];
                        itemPaths = new String[listSize];
                        itemTexts = new String[listSize][];
                        itemLinks = links;
                        itemDelays = delays;
                        for(int entry = 0; entry < listSize; entry++) {
                            int ref = refs[entry];
                            itemUrls[entry] = urls[ref];
                            itemPaths[entry] = paths[ref];
                            itemTexts[entry] = texts[ref];
                        }

                    } else
                    {
                        releaseSlides();
                    }
                    stream.close();
                    return listSize;
                }
            }
        }
        catch(Exception e) { }

        releaseSlides();
        return 0;
    }

    private static String[] getLocalizedNames()
    {
        selectSlideTextColumn();
        String names[] = new String[itemTextPages.length];
        // This needs every page to have more text rows than slideTextColumn.
        for(int i = 0; i < names.length; i++) names[i] = itemTextPages[i][slideTextColumn];

        return names;
    }

    private static void setSlideIndex(int index)
    {
        itemIndex = index;
    }

    private static void selectSlideTextColumn()
    {
        String s;
        if((s = getString(62)).equals("English")) slideTextColumn = 0;

        else
            if(s.equals("Fran\u00E7ais")) slideTextColumn = 1;
            else
                if(s.equals("Italiano")) slideTextColumn = 2;
                else
                    if(s.equals("Deutsch")) slideTextColumn = 3;
                    else
                        if(s.equals("Espa\u00F1ol")) slideTextColumn = 4;
                        else
                            slideTextColumn = langSelectIndex;
    }

  /**
   * Duration of the current frame.  Scales the caption scrolling speed.
   */

  /**
   * The next game state.
   */











  /**
   * Screen width in pixels.
   */

  /**
   * Screen height in pixels.
   */

  /**
   * Horizontal centre of the screen.
   */

  /**
   * Vertical centre of the screen.
   */



























  /**
   * Column of the {@link #itemTexts itemTexts} rows that is shown.
   */

  /**
   * Kind of the current sequence.  Selects the transition made in
   * {@link #leaveSlides leaveSlides}.
   */

  /**
   * Number of entries in the sequence.
   */

  /**
   * The current entry.
   */

  /**
   * Background colour of the current entry, taken from its image palette.
   */

  /**
   * Horizontal caption position, 16.16 fixed point.
   */

  /**
   * Caption width including its margins.
   */

  /**
   * Pause left before the caption moves.
   */

  /**
   * Set when the caption is wider than the screen and scrolls.
   */

  /**
   * Time left before the next entry is shown.
   */

  /**
   * Set while the prompt screen is shown instead of an entry.
   */

  /**
   * Image of the current entry.
   */

  /**
   * Per-entry link passed to {@link GameLoop#openUrl}.
   */

  /**
   * Per-entry image paths.
   */

  /**
   * Per-entry captions, one per {@link #slideTextColumn slideTextColumn}.
   */


  /**
   * Per-entry offsets to the entry reached by command 5.
   */

  /**
   * Per-entry display time before the next entry.
   */

  /**
   * Buffer for drawing monospaced text character by character.
   */

  /**
   * Current font mode: face, style and size bits.
   */

  /**
   * Widest character of the current font.
   */
  public static int maxCharWidth;

  /**
   * Narrowest character of the current font.
   */
  public static int narrowestCharWidth;


  /**
   * Line height of the current font.
   */

  /**
   * Baseline position of the current font.
   */

  /**
   * Sprites used by the tile map.
   */

  /**
   * Animations used by the tile map.
   */

  /**
   * Current frame of every tile animation.
   */
  private static int[] tileFrames;

  /**
   * Pairs of bytes for every tile code: sprite and frame, or
   * (-sprite - 1) and animation.
   */

  /**
   * Tile codes of the map, row by row.
   */

  /**
   * Map width in tiles.
   */

  /**
   * Map height in tiles.
   */

  /**
   * Tile width in pixels.
   */

  /**
   * Tile height in pixels.
   */

  /**
   * \(\mathtt{tileMapWidthPx} = \mathtt{tileMapColumns} \times \mathtt{tileWidth}\).
   */

  /**
   * \(\mathtt{tileMapHeightPx} = \mathtt{tileMapRows} \times \mathtt{tileHeight}\).
   */

  /**
   * A random number generator.
   */

  /**
   * The current drawing colour.
   */






  /**
   * The loaded string table.
   */

  /**
   * Leaves the sequence according to its kind.
   */
  private static void leaveSlides() {
    // Kind 0 always goes to state 19. Kind 1 goes to 13 only with continue or music set. Kind 2
    // runs runStep and leaves nextState as it is.
    switch (slideListVariant) {
      case 0:
        SNBMidlet_02.nextState = 19;
        return;
      case 1:
        if (!SNBMidlet_02.soundSupported && !SNBMidlet_02.musicSupported) {
          SNBMidlet_02.nextState = 19;
          return;
        }
        SNBMidlet_02.nextState = 13;
        return;
      case 2:
        requestExit();
        break;
      default:
        break;
    }
  }

  /**
   * Switches to the prompt screen.
   */
  private static void showSlidePrompt() {
    MainCanvas.resetCommandState();
    MainCanvas.runCommand(0);
    MainCanvas.runCommand(1);
    SNBMidlet_02.itemLoaded = true;
  }

  private static void loadSlide(int indexEntry) {

    MainCanvas.resetCommandState();

    // The loaded image is reused only when the same entry is loaded again. itemIndex changes last,
    // so this compares against the previous entry.
    if (indexEntry != SNBMidlet_02.itemIndex)
      SNBMidlet_02.itemImage = null;

    if (SNBMidlet_02.itemImage == null) {
      try {
        // The colour is read before the image. If the image then fails, the colour stays and the
        // entry shows without an image.
        SNBMidlet_02.itemColor =
            readChunkValue(SNBMidlet_02.itemPaths[indexEntry]);

        SNBMidlet_02.itemImage =
            MainCanvas.loadImage(SNBMidlet_02.itemPaths[indexEntry]);
      } catch (Exception ignored) {
        SNBMidlet_02.itemImage = null;
      }
    }

    if (SNBMidlet_02.itemUrls[indexEntry] != null)
      MainCanvas.runCommand(0);

    if (
        SNBMidlet_02.itemLinks != null
            && SNBMidlet_02.itemLinks[indexEntry] != 0)
      MainCanvas.runCommand(5);

    if (SNBMidlet_02.slideListVariant == 0)
      MainCanvas.runCommand(1);

    if (SNBMidlet_02.itemTexts[indexEntry] != null) {
      // Caption width with a 5-pixel margin on each side.
      setViewport(0);
      setFontMode(73);

      // A 150-px caption gives 160.
      SNBMidlet_02.textWidth =
          5 + stringWidth(SNBMidlet_02.itemTexts[indexEntry][slideTextColumn]) + 5;

      // A narrow caption is centred: (screenWidth − textWidth + 10) << 15 is half of that sum in
      // 16.16. A 176-px screen and a textWidth of 100 put the text at x = 43, centring its 90 px.
      if (SNBMidlet_02.textWidth > SNBMidlet_02.screenWidth) {
        // A wide caption starts at x = 3 (3 << 16 in 16.16) and waits 1500 before moving.
        SNBMidlet_02.scrollOffset = 3 << 16;
        SNBMidlet_02.scrollDelay = 1500;
        SNBMidlet_02.isScrolling = true;

      } else {
        // Centred caption, 16.16 fixed point.
        SNBMidlet_02.scrollOffset =
            SNBMidlet_02.screenWidth - SNBMidlet_02.textWidth + 10 << 15;

        SNBMidlet_02.scrollDelay = 0;
        SNBMidlet_02.isScrolling = false;
      }
    }

    // Without itemDelays the entry never advances by time.
    SNBMidlet_02.itemDelay = 0;

    if (SNBMidlet_02.itemDelays != null) {
      SNBMidlet_02.itemDelay = SNBMidlet_02.itemDelays[indexEntry];
    }

    SNBMidlet_02.itemLoaded = false;
    SNBMidlet_02.itemIndex = indexEntry;
  }

  private static void initSlides() {

    selectSlideTextColumn();

    // Kind-0 entries without an image path show the prompt screen instead.
    if (
        SNBMidlet_02.slideListVariant == 0
            && SNBMidlet_02.itemPaths[SNBMidlet_02.itemIndex] == null
    ) {
      showSlidePrompt();

    } else {
      loadSlide(SNBMidlet_02.itemIndex);
    }
  }

  /**
   * Clears the sequence.
   */
  private static void releaseSlides() {

    // −1 matches no case in leaveSlides, so leaving a cleared sequence changes nothing.
    SNBMidlet_02.slideListVariant = -1;
    SNBMidlet_02.itemCount = 0;
    SNBMidlet_02.itemIndex = 0;

    SNBMidlet_02.itemLoaded = false;
    SNBMidlet_02.itemImage = null;

    SNBMidlet_02.itemUrls = null;
    SNBMidlet_02.itemPaths = null;

    SNBMidlet_02.itemTexts = null;
    SNBMidlet_02.itemTextPages = null;

    SNBMidlet_02.itemLinks = null;
    SNBMidlet_02.itemDelays = null;
  }

  private static void updateSlides() {

    // Prompt screen: command 1 returns to the entry, anything else shows its text.
    if (SNBMidlet_02.itemLoaded) {

      // Keys with the 0x20040 mask bits do not dismiss the prompt.
      if (
          MainCanvas.lastEvent != 0
              && (MainCanvas.keysPressed & 0x20040) == 0
      ) {
        if (MainCanvas.lastEvent == 1) {

          if (
              SNBMidlet_02.slideListVariant == 0
                  && SNBMidlet_02.itemPaths[SNBMidlet_02.itemIndex] == null
          ) {
            leaveSlides();
            return;
          }
          loadSlide(SNBMidlet_02.itemIndex);
        }
      } else {
        // Until a key arrives, the entry text is shown again on every call.
        GameLoop.openUrl(SNBMidlet_02.itemUrls[SNBMidlet_02.itemIndex]);
      }
      return;
    }

    // Entries with text switch to the prompt screen.
    if (
        SNBMidlet_02.itemUrls[SNBMidlet_02.itemIndex] != null
            && (MainCanvas.lastEvent == 0
                || (MainCanvas.keysPressed & 0x20040)
                != 0)
    ) {
      showSlidePrompt();

      return;
    }

    // Command 5 jumps by the entry's link offset.
    if (
        SNBMidlet_02.itemLinks != null
            && SNBMidlet_02.itemLinks[SNBMidlet_02.itemIndex] != 0
            && MainCanvas.lastEvent == 5
    ) {
      // A link that points past the last entry leaves the sequence.
      if (
          SNBMidlet_02.itemIndex + SNBMidlet_02.itemLinks[SNBMidlet_02.itemIndex]
              < SNBMidlet_02.itemCount
      ) {
        loadSlide(
            SNBMidlet_02.itemIndex
                + SNBMidlet_02.itemLinks[SNBMidlet_02.itemIndex]);
        return;
      }
      leaveSlides();
      return;
    }

    // Command 1 leaves the sequence.
    if (
        SNBMidlet_02.slideListVariant == 0
            && MainCanvas.lastEvent == 1
    ) {
      leaveSlides();

      return;
    }

    int scrollOffset = 0;

    boolean isInitial = false;

    // Scroll the caption.
    if (
        SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex] != null
            && SNBMidlet_02.isScrolling
    ) {
      SNBMidlet_02.scrollDelay -= SNBMidlet_02.frameTime;

      if (SNBMidlet_02.scrollDelay <= 0) {

        // 0x280000 is 40 << 16, so each tick moves the caption 40/65536 px. A frameTicks of 50
        // subtracts 2000.
        SNBMidlet_02.scrollOffset -=
            (int) (SNBMidlet_02.frameTicks * 0x280000L
                >> 16);

        // The caption has left the screen on the left: restart it.
        if (SNBMidlet_02.scrollOffset >> 16 < -SNBMidlet_02.textWidth) {
          scrollOffset = SNBMidlet_02.scrollOffset;

          SNBMidlet_02.scrollOffset = 3 << 16;
          SNBMidlet_02.scrollDelay = 1500;

          isInitial = true;
        }
      }
    }

    // Advance once the delay has run out and the caption has finished a pass.
    if (
        SNBMidlet_02.itemDelays != null
            && SNBMidlet_02.itemDelays[SNBMidlet_02.itemIndex] > 0
    ) {
      // Only entries with a positive delay count down and advance on their own; the others wait
      // for a command.
      SNBMidlet_02.itemDelay -= SNBMidlet_02.frameTime;

      // A scrolling caption holds the advance until it wraps, so each pass finishes.
      if (
          SNBMidlet_02.itemDelay <= 0
              && (SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex] == null
                  || !SNBMidlet_02.isScrolling
                  || isInitial)
      ) {
        if (SNBMidlet_02.itemIndex + 1 < SNBMidlet_02.itemCount) {
          loadSlide(SNBMidlet_02.itemIndex + 1);

        } else {
          leaveSlides();

          if (isInitial) {
            // After leaving on the last entry, the caption keeps the position it reached rather
            // than the restart at x = 3.
            SNBMidlet_02.scrollOffset = scrollOffset;
          }
        }
      }
    }
  }

  private static void drawSlides() {

    clearViewport(
        0,
        SNBMidlet_02.itemLoaded ? -13430426 : SNBMidlet_02.itemColor);

    setFontMode(73);

    if (SNBMidlet_02.itemLoaded) {
      setDrawColor(-1);

      // Taking 10 px off the screen width leaves 5 px on each side.
      final String[] lines =
          wrapText(
              getString(16),
              SNBMidlet_02.screenWidth - 10);

      // Anchor 3 centres the wrapped block on the screen centre.
      drawTextLines(
          lines,
          0,
          0,
          SNBMidlet_02.centerX,
          SNBMidlet_02.centerY,
          3
      );
      return;
    }

    // A 16-px line gives a 40-px strip.
    final int regionHeight =
        SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex] == null

            // No caption.
            ? 0

            // Two and a half lines.
            : SNBMidlet_02.lineHeight * 25 / 10;

    final int offsetY =
        SNBMidlet_02.screenHeight
            - regionHeight
            - SNBMidlet_02.font.getHeight(0) - 3;

    if (SNBMidlet_02.itemImage != null) {
      // Shift binds after the subtraction, so (offsetY − height) >> 1 centres the image above the
      // strip. An offsetY of 200 and a 120-px image give y = 40.
      MainCanvas.g.drawImage(
          SNBMidlet_02.itemImage,
          (SNBMidlet_02.screenWidth - SNBMidlet_02.itemImage.getWidth()) >> 1,
          offsetY - SNBMidlet_02.itemImage.getHeight() >> 1, 0);
    }

    if (regionHeight > 0) {
      // Caption strip with a double frame.
      setDrawColor(-10083687);
      MainCanvas.g.fillRect(0,
          offsetY, SNBMidlet_02.screenWidth, regionHeight);

      setDrawColor(-1);

      // The baseline sits at (regionHeight + fontBaseline) >> 1 below the strip's top: a 40-px
      // strip and a baseline of 13 give offsetY + 26.
      SNBMidlet_02.drawText(
          SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex][SNBMidlet_02.slideTextColumn],
          SNBMidlet_02.scrollOffset >> 16,
          offsetY + (regionHeight + SNBMidlet_02.fontBaseline >> 1),
          68);

      setDrawColor(-16777216);
      MainCanvas.g.drawRect(0,
          offsetY, SNBMidlet_02.screenWidth - 1, regionHeight - 1);

      setDrawColor(-8875);
      MainCanvas.g.drawRect(0,
          offsetY + 1, SNBMidlet_02.screenWidth - 2, regionHeight - 2);
    }
  }

  /**
   * Reports the break type of a character.
   *
   * Return
   * <ul>
   *
   * <li>\(-1\) A space before '<samp>!</samp>', '<samp>?</samp>' or
   * '<samp>:</samp>'; no break there.</li>
   *
   * <li>\( 1\) Line feed</li>
   *
   * <li>\( 2\) Space or control character</li>
   *
   * <li>\( 3\) Hyphen</li>
   *
   * <li>\( 4\) '<samp>|</samp>', a hidden hyphenation point</li>
   *
   * <li>\( 0\) Other characters</li>
   *
   * </ul>
   *
   * @param contents The text.
   * @param index    Index of the character.
   *
   * @return The break type.
   */
  private static int charType(char[] contents, int index) {

    char key = contents[index];

    // The last character has no following character to check.
    if (index < contents.length - 1) {
      char typeData = contents[index + 1];

      // A space before '!', '?' or ':' does not break.
      if (
          key == ' '
              && (typeData == '!' || typeData == '?' || typeData == ':')
      ) {
        return -1;
      }
    }

    // Новая строка.
    if (key == '\n') return 1;

    // Пробел.
    if (key <= ' ') return 2;

    // Перенос длинного слова.
    if (key == '-') return 3;

    // Невидимый символ компонентного переноса.
    if (key == '|') return 4;

    // Прочие символы.
    return 0;
  }

  /**
   * Wraps the text into lines no wider than
   * <code>maxLineLength</code> pixels.
   *
   * @param sourceText    A source row.
   * @param maxLineLength A maximum line width.
   *
   * @return A formatted text array.
   */
  private static String[] wrapText(
      String sourceText, int maxLineLength) {

    char[] contents = sourceText.toCharArray();

    int index = 0;

    int lineBreakIndex = 0;
    int lineBreakLength = 0;
    int breakType = 0;

    int prevBreakIndex = 0;
    int prevBreakLength = 0;
    int prevBreakType = 0;

    // Set once a break point has been seen in the current line.
    int hasBreak = 0;

    // The capacity assumes every character is as narrow as narrowestCharWidth, which only setFontMode
    // sets. Before the first setFontMode call it is 0 and this division throws.
    StringBuffer buffer = new StringBuffer(maxLineLength / SNBMidlet_02.narrowestCharWidth);

    Vector v = new Vector();

    while (index < contents.length) {

      char key = contents[index];

      int charKind;
      // A break character records the new break point and keeps the previous one as a fallback.
      // Type −1 is not a break, so that space stays inside the word.
      if ((charKind = charType(contents, index)) > 0) {
        prevBreakIndex = lineBreakIndex;
        prevBreakLength = lineBreakLength;
        prevBreakType = breakType;

        lineBreakIndex = index;
        lineBreakLength = buffer.length();
        breakType = charKind;

        // The first break of a line has no earlier one in it, so it is its own fallback.
        if (hasBreak == 0) {
          prevBreakIndex = lineBreakIndex;
          prevBreakLength = lineBreakLength;
          prevBreakType = breakType;
        }

        hasBreak = 1;

        // Обязательный перенос строки.
        if (breakType == 1) {
          v.addElement(buffer.toString());

          buffer.setLength(0);
          hasBreak = 0;

          ++index;

          continue;
        }
      }

      // '|' marks a hyphenation point but is never drawn.
      if (charKind != 4) {
        buffer.append(key);
      }

      if (hasBreak == 1) {
        if (stringWidth(buffer.toString()) >= maxLineLength) {

          // Fall back to the previous break point.
          if (
              charKind == 3
                  || (breakType == 4 && index - lineBreakIndex == 1)
          ) {
            // Reached when the overflowing character is itself a hyphen, or when a '|' point was
            // only one character back.
            lineBreakIndex = prevBreakIndex;
            lineBreakLength = prevBreakLength;
            breakType = prevBreakType;
          }

          // A hyphen break keeps the hyphen at the end of the line, while a space break drops the
          // space.
          if (breakType == 3) ++lineBreakLength;

          buffer.setLength(lineBreakLength);

          // A '|' shows as a hyphen only where the line actually splits there.
          if (breakType == 4)
            buffer.append('-');

          v.addElement(buffer.toString());

          buffer.setLength(0);

          // Continue after the break point.
          index = lineBreakIndex;
          hasBreak = 0;
        }
      }

      // After a wrap this steps one past the break character, so the characters after it are read
      // again for the next line.
      ++index;
    }

    // The rest is always added. Empty text yields one empty line, and a trailing line feed yields
    // an empty last line.
    v.addElement(buffer.toString());

    String[] lines = new String[v.size()];

    v.copyInto(lines);

    return lines;
  }

  /**
   * Sets the font mode used by all text operations and applies the font to
   * the graphics.  The font is only rebuilt when the mode changes.
   *
   * @param fontMode Face, style and size bits.
   *
   * @see #drawTextAligned
   * @see #stringWidth
   */
  private static void setFontMode(final int fontMode) {

    if (fontMode != SNBMidlet_02.currentFontMode) {
      // The bits split into the MIDP face (0x60), style (7) and size (0x18) constants. 73 is 64 +
      // 8 + 1, a proportional, small, bold font.
      SNBMidlet_02.currentFont =
          Font.getFont(
              fontMode & 0x60,
              fontMode & 7,
              fontMode & 0x18);

      SNBMidlet_02.currentFontMode = fontMode;

      SNBMidlet_02.lineHeight = SNBMidlet_02.currentFont.getHeight();

      SNBMidlet_02.fontBaseline = SNBMidlet_02.currentFont.getBaselinePosition();

      // Сброс счётчика.
      SNBMidlet_02.narrowestCharWidth = 0x7FFFFFFF;
      SNBMidlet_02.maxCharWidth = 0;

      // Measure the characters from ' ' to 'Z'.
      for (int i = 0x20; i <= 0x5A; i++) {

        // Only ' ' to 'Z' are measured, so lower-case letters never affect maxCharWidth or
        // narrowestCharWidth.
        int glyphWidth = SNBMidlet_02.currentFont.charWidth((char) i);

        if (glyphWidth < SNBMidlet_02.narrowestCharWidth)
          SNBMidlet_02.narrowestCharWidth = glyphWidth;

        if (glyphWidth > SNBMidlet_02.maxCharWidth)
          SNBMidlet_02.maxCharWidth = glyphWidth;
      }
    }

    // The font is applied on every call, even when the mode is unchanged.
    if (MainCanvas.g != null)
      MainCanvas.g.setFont(SNBMidlet_02.currentFont);
  }

  /**
   * Возвращает ширину текста в пикселях.  Monospaced fonts use the widest
   * character for every character.
   *
   * @param text Исследуемый текст.
   *
   * @return Ширина текста.
   *
   * @see #setFontMode
   */
  private static int stringWidth(final String text) {

    // 0x20 is the monospace face. Its width is length × maxCharWidth, so 5 characters at 7 px give
    // 35.
    return (SNBMidlet_02.currentFontMode & 0x20) == 0x00000000
        ? SNBMidlet_02.currentFont.stringWidth(text)
        : text.length() * SNBMidlet_02.maxCharWidth;
  }

  /**
   * Draws a text line at the given position with the given anchor.
   *
   * @param text     Отображаемый текст.
   * @param centerX  Anchor abscissa.
   * @param centerY  Anchor ordinate.
   * @param flags    Anchor flags.
   *
   * @see #drawTextAligned(java.lang.String, int, int, int, int, int)
   * @see #setFontMode(int)
   */
  private static void drawText(
      String text, int centerX, int centerY, final int flags) {

    // The anchor bits follow MIDP Graphics: 8 is right, 1 horizontal centre, 64 baseline and 32
    // bottom. The position is moved to the top-left corner and drawn with anchor 0.
    if ((flags & 0x00000008) != 0) {
      centerX -= SNBMidlet_02.stringWidth(text);

    } else if ((flags & 0x00000001) != 0) {
      centerX -= SNBMidlet_02.stringWidth(text) / 2;
    }

    if ((flags & 0x00000040) != 0) {
      centerY -= SNBMidlet_02.fontBaseline;

    } else if ((flags & 0x00000020) != 0) {
      centerY -= SNBMidlet_02.lineHeight;
    }

    if (
        (SNBMidlet_02.currentFontMode & 0x20)
            == 0x00000000
    ) {
      MainCanvas.g.drawString(text, centerX, centerY, 0x00000000);

    } else {
      final int length = text.length();

      // charBuffer must hold at least the text's length, or getChars throws.
      text.getChars(0, length, SNBMidlet_02.charBuffer, 0);

      for (int i = 0; i < length; ++i) {
        MainCanvas.g.drawChar(
            SNBMidlet_02.charBuffer[i], centerX, centerY, 0x00000000);

        centerX += SNBMidlet_02.maxCharWidth;
      }
    }
  }

  /**
   * Draws text plain or with a shadow, parameter-dependent.
   *
   * @param text    Displayed text.
   * @param mode    Text appearance mode: \(0\) the text is simply drawn in the
   * current colour, or \(1\) it gets a one-pixel shadow in the given colour.
   * @param color   Shadow color.
   * @param centerX Anchor abscissa.
   * @param centerY Anchor ordinate.
   * @param flags   Anchor flags.
   */
  private static void drawTextAligned(
      String text,
      final int mode,
      final int color,
      int centerX,
      int centerY,
      final int flags) {

    if (mode == 0x00000000) {

      drawText(text, centerX, centerY, flags);
      return;
    }

    if (mode == 0x00000001) {
      final int oldColor = getColor();

      setDrawColor(color);

      // The shadow is drawn first, one pixel down and right, then the text over it in the restored
      // colour. Modes other than 0 and 1 draw nothing.
      drawText(text, centerX + 1, centerY + 1, flags);

      setDrawColor(oldColor);

      drawText(text, centerX, centerY, flags);
    }
  }

  /**
   * Draws several text lines as one block anchored at the given position.
   *
   * @param text     Отображаемые строки текста.
   * @param mode     Appearance mode, see {@link #drawTextAligned}.
   * @param color    Shadow color.
   * @param centerX  Anchor abscissa.
   * @param centerY  Anchor ordinate.
   * @param flags    Anchor flags.
   *
   * @see #drawTextAligned(java.lang.String, int, int, int, int, int)
   * @see #setFontMode(int)
   */
  private static void drawTextLines(
      final String[] text,
      final int mode,
      final int color,
      final int centerX,
      int centerY,
      final int flags) {

    // A baseline anchor moves the start up so the last line's baseline falls on centerY. 2 centres
    // the block vertically, and 32 puts its bottom there.
    if ((flags & 0x00000040) != 0x00000000) {
      centerY -=
          SNBMidlet_02.fontBaseline + (text.length - 1) * SNBMidlet_02.lineHeight;

    } else if ((flags & 0x00000002) != 0) {
      centerY -= text.length * SNBMidlet_02.lineHeight / 2;

    } else if ((flags & 0x00000020) != 0) {
      centerY -= text.length * SNBMidlet_02.lineHeight;
    }

    // Keep only the horizontal anchor bits and the baseline bit.
    final int lines = flags & 0xd;

    for (int i = 0; i < text.length; ++i) {

      // centerY already holds each line's top, so only the horizontal bits 1, 4 and 8 are passed
      // on.
      SNBMidlet_02.drawTextAligned(
          text[i], mode, color, centerX,
          centerY, lines);

      centerY += SNBMidlet_02.lineHeight;
    }
  }

  /**
   * Инициализация тайлового рисунка для нового уровня.
   */
  private static void setTileData(
      SpriteAnimation[] setSprites,
      ScanMap[] setAnimations,
      byte[] setTileCodes,
      byte[] setMapData,
      int setColumns, int setRows,
      int setTileWidth, int setTileHeight) {

    SNBMidlet_02.tileSprites = setSprites;

    SNBMidlet_02.tileAnimations = setAnimations;

    // Every animation starts at frame 1.
    SNBMidlet_02.tileFrames = new int[setAnimations.length];
    for (int i = 0; i < SNBMidlet_02.tileFrames.length; ++i) {
      SNBMidlet_02.tileFrames[i] = 1;
    }

    SNBMidlet_02.tileMapCodes = setTileCodes;

    SNBMidlet_02.tileMap = setMapData;

    SNBMidlet_02.tileMapColumns = setColumns;
    SNBMidlet_02.tileMapRows = setRows;

    SNBMidlet_02.tileWidth = setTileWidth;
    SNBMidlet_02.tileHeight = setTileHeight;

    // Pixel size of the map: 20 tiles of 16 px give 320.
    SNBMidlet_02.tileMapWidthPx = setColumns * setTileWidth;
    SNBMidlet_02.tileMapHeightPx = setRows * setTileHeight;
  }

  /**
   * Удаляет тайловый рисунок, чтобы освободить память.
   */
  private static void releaseTileData() {

    SNBMidlet_02.tileSprites = null;
    SNBMidlet_02.tileAnimations = null;

    SNBMidlet_02.tileMapCodes = null;
    SNBMidlet_02.tileMap = null;

    SNBMidlet_02.tileFrames = null;
  }

  /**
   * Draws the tile map.
   *
   * @param drawLeft Map abscissa of the screen's left edge.
   * @param drawTop Map ordinate of the screen's top edge.
   * @param drawWidth Width of the drawn area.
   * @param drawHeight Height of the drawn area.
   */
  private static void drawMap(
      final int drawLeft, final int drawTop,
      final int drawWidth, final int drawHeight) {

    // The remainder follows the sign of the dividend. For drawTop = 37 with 16-px tiles, the first
    // row starts at −5 and rowBase points at map row 2.
    int rowPx = -drawTop % SNBMidlet_02.tileHeight;
    int rowBase = drawTop / SNBMidlet_02.tileHeight * SNBMidlet_02.tileMapColumns;

    int colPx = -drawLeft % SNBMidlet_02.tileWidth;
    final int colIndex = drawLeft / SNBMidlet_02.tileWidth;

    while (
        rowPx < drawHeight
            && rowPx < SNBMidlet_02.tileMapHeightPx
    ) {

      for (
          int px = colPx, idx = rowBase + colIndex;
          px < drawWidth;
          px += SNBMidlet_02.tileWidth
      ) {

        // Indices off the map are skipped but still counted, so the following columns stay in
        // step.
        if (idx < 0 || idx >= SNBMidlet_02.tileMap.length) {
          ++idx;
          continue;
        }

        final int code;
        // Each tile byte is doubled to index its pair in tileMapCodes. 255 becomes 0x1FE, and
        // nothing is drawn for it.
        if (
            // Code 255 is an empty tile.
            (code = (SNBMidlet_02.tileMap[idx++] & 255) << 1) != 0x000001FE
        ) {

          final byte _code;
          if ((_code = SNBMidlet_02.tileMapCodes[code]) >= 0) {

            SNBMidlet_02.tileSprites[_code].drawFrame(SNBMidlet_02.tileMapCodes[code + 1], px, rowPx);

          } else {
            // Negative entries refer to an animation of that sprite.
            final int spriteIdx = -_code - 1;

            // A first byte of −i − 1 names sprite i, so −3 is sprite 2. The second byte then
            // selects the animation, whose frame comes from tileFrames.
            final byte animIdx;
            SNBMidlet_02.tileAnimations[animIdx = SNBMidlet_02.tileMapCodes[code + 1]]
                .drawSegments(
                    SNBMidlet_02.tileFrames[animIdx],
                    SNBMidlet_02.tileSprites[spriteIdx],
                    px,
                    rowPx,
                    0x00000000);
          }
        }
      }
      rowPx += SNBMidlet_02.tileHeight;
      rowBase += SNBMidlet_02.tileMapColumns;
    }
  }

  /**
   * Loads the tile map of a level.
   *
   * @param stream Stream with the sprite descriptions, tile codes and map
   *               data.
   */
  private static void loadMap(DataInputStream stream) {
    try {
      // Header layout: width and height as unsigned shorts. Then come single bytes for
      // tileWidth, tileHeight, the tile code count, two unused bytes, the animation count and the
      // sprite count.
      final int mapWidth = stream.readUnsignedShort();
      final int mapHeight = stream.readUnsignedShort();

      final int tileWidth = stream.readUnsignedByte();
      final int tileHeight = stream.readUnsignedByte();

      // Number of tile codes.
      final int totalCodes = stream.readUnsignedByte();

      // Two unused bytes.
      stream.readUnsignedByte();
      stream.readUnsignedByte();

      // Количество анимационных комбинаций.
      final int totalAnimations = stream.readUnsignedByte();

      // Number of sprites.
      final int totalSprites;
      final SpriteAnimation[] setSprite = new SpriteAnimation[totalSprites = stream.readUnsignedByte()];

      final ScanMap[] setAnimations = new ScanMap[totalAnimations];

      int animIndex = 0;

      // Codes are numbered in read order: each sprite's frames, then its animations. totalCodes
      // must cover them all; otherwise the write goes out of range and the level is not set.
      final byte[] mapCodes =
          // Two bytes per tile code.
          new byte[totalCodes * 2];

      int mapCodeIdx = 0;

      for (int i = 0; i < totalSprites; ++i) {

        // Resource ID of the sprite.
        final int spriteId = stream.readUnsignedShort();

        final byte[] frameSlices = new byte[stream.readUnsignedByte()];
        final byte[] frameOrients = new byte[frameSlices.length];

        // Every frame of the sprite is a tile code.
        for (int j = 0; j < frameSlices.length; ++j) {

          // Each frame is a frame-index byte followed by an orientation byte.
          frameSlices[j] = stream.readByte();
          frameOrients[j] = stream.readByte();

          mapCodes[mapCodeIdx * 2] = (byte) i;
          mapCodes[mapCodeIdx * 2 + 1] = (byte) j;
          ++mapCodeIdx;
        }

        setSprite[i] =
            loadSprite(spriteId, frameSlices, frameOrients, false, false);

        // Animations of the sprite; each one is a tile code too.
        int animationCount = stream.readUnsignedByte();

        while (--animationCount >= 0) {

          int sequenceRecords = stream.readUnsignedByte();

          final ScanMap seq =
              new ScanMap(
                  sequenceRecords,
                  sequenceRecords,
                  1);

          for (int j = 0; j < sequenceRecords; ++j) {
            // Arguments are evaluated left to right, so each record is read as a byte followed by
            // an unsigned short.
            seq.addSegment(
                j,
                j,
                stream.readByte(),
                stream.readUnsignedShort(),
                0x00000000,
                0x00000000);
          }

          mapCodes[mapCodeIdx * 2] = (byte) (-i - 1);
          mapCodes[mapCodeIdx * 2 + 1] = (byte) animIndex;
          ++mapCodeIdx;

          setAnimations[animIndex] = seq;
          ++animIndex;
        }
      }

      // The map bytes follow row by row, width × height of them.
      final byte[] mapData = new byte[mapHeight * mapWidth];
      for (int i = 0; i < mapData.length; ++i) {
        mapData[i] = (byte) stream.readUnsignedByte();
      }

      // After any read error this is skipped, and the previous tile data stays in place.
      SNBMidlet_02.setTileData(
          setSprite, setAnimations, mapCodes, mapData, mapWidth, mapHeight,
          tileWidth, tileHeight);

    } catch (Exception e) {
    }
  }

  /**
   * Возвращает случайное число в пределах min—max.
   *
   * @param min  Нижний порог числа.
   * @param max  Верхний порог числа.
   *
   * @return Случайное целое.
   */
  private static int randomRange(final int min, final int max) {
    // The remainder takes the sign of nextInt(), and Math.abs folds it into 0..max − min. For min
    // = 3 and max = 5 the remainder is −2..2 and the result 3..5. With max = min − 1 the modulus
    // is zero and this throws ArithmeticException.
    return Math.abs(SNBMidlet_02.random.nextInt() % (max - min + 1)) + min;
  }

  /**
   * Integer square root.
   *
   * @param number The value.
   *
   * @return The integer part of its square root.
   */
  private static int integerSqrt(int number) {

    int result = 0;

    // Starts from the largest power of four the input can need: 4^15 for large values and 4^7
    // below 65536. Each pass fixes one result bit, so 10 gives 3, and a negative input gives 0.
    int bit = number >= 0x00010000 ? 0x40000000 : 0x00004000;

    do {
      int trial = result + bit;

      if (number >= trial) {
        number -= trial;
        result = trial + bit;
      }

      result >>>= 1;
    } while ((bit >>>= 2) != 0);

    return result;
  }

  /**
   * Loads a sprite from a resource.
   *
   * @param resourceID   Resource ID of the sprite description.
   * @param frameSlices  Frame indices, or <code>null</code> for one per slice.
   * @param frameOrients Frame orientations, or <code>null</code> for zeros.
   * @param pack         Unused.
   * @param addMirrored  Appends every frame again with the opposite
   *                     orientation.
   *
   * @return The sprite.
   */
  private static SpriteAnimation loadSprite(
      final int resourceID, byte[] frameSlices, byte[] frameOrients,

      final boolean pack,
      final boolean addMirrored

  ) throws IOException {

    final DataInputStream stream = MainCanvas.seekResource(resourceID);

    // Имя ресурс-файла с изображением слайсов спрайта.
    String imagePath = stream.readUTF();

    final int[] sliceRects = new int[stream.readUnsignedByte()];

    for (int i = 0; i < sliceRects.length; i++)
      sliceRects[i] = stream.readInt();

    if (frameSlices == null) {
      frameSlices = new byte[sliceRects.length];

      // By default, frame i uses slice i.
      for (int i = frameSlices.length - 1; i >= 0; i--)
        frameSlices[i] = (byte) i;
    }
    if (frameOrients == null) {
      frameOrients = new byte[sliceRects.length];
    }

    if (addMirrored) {
      final int length = frameSlices.length;

      final byte[] mirroredSlices =
          new byte[(length << 1)];

      final byte[] mirroredOrients =
          new byte[(length << 1)];

      for (int i = length - 1; i >= 0; i--) {
        mirroredSlices[i] = frameSlices[i];
        mirroredSlices[i + length] = frameSlices[i];

        mirroredOrients[i] = frameOrients[i];
        // The second half repeats every frame with its orientation turned by 4 of 8, so 1 becomes
        // 5 and 6 becomes 2.
        mirroredOrients[i + length] = (byte) ((frameOrients[i] + 4) % 8);
      }

      frameSlices = mirroredSlices;
      frameOrients = mirroredOrients;
    }

    return SpriteAnimation.load(imagePath, sliceRects, frameSlices, frameOrients);
  }

  /**
   * Draw sprite.
   *
   * @param sprite         The sprite to draw.
   * @param animationState The sprite's frame.
   * @param x              The X coordinate of the sprite's position.
   * @param y              The Y coordinate of the sprite's position.
   * @param anchor    Anchor flags.
   */
  private static void drawSprite(
      final SpriteAnimation sprite,
      final int animationState,
      int x, int y, final int anchor) {

    // 9 covers right (8) and horizontal centre (1), and 0x22 covers bottom (32) and vertical
    // centre (2). Centring uses width >>> 1, so a 15-px sprite shifts by 7.
    if ((anchor & 0x00000009) != 0x00000000) {
      final int width = sprite.getWidth(animationState);

      if ((anchor & 0x00000008) != 0) {
        x -= width;

      } else {
        x -= width >>> 1;
      }
    }

    if ((anchor & 0x00000022) != 0x00000000) {
      final int height = sprite.getHeight(animationState);

      if ((anchor & 0x00000020) != 0) {
        y -= height;

      } else {
        y -= height >>> 1;
      }
    }

    sprite.drawFrame(animationState, x, y);
  }

  /**
   * Sets the current color.
   *
   * @param color The new RGB color.
   */
  private static void setDrawColor(final int color) {
    // The colour is kept even without graphics, so getColor can still restore it.
    SNBMidlet_02.currentColor = color;

    if (MainCanvas.g != null)
      MainCanvas.g.setColor(color);
  }

  private static int getColor() {
    return SNBMidlet_02.currentColor;
  }

  /**
   * Reads the first palette colour of a PNG image.
   *
   * @param imagePath Image path.
   *
   * @return The colour as 0xRRGGBB, or 0 on failure.
   */
  private static int readChunkValue(String imagePath) {
    int value = 0;
    DataInputStream stream = null;
    try {
      stream = MainCanvas.openStream(imagePath);

      // Skip the signature and the IHDR chunk.
      stream.skipBytes(33);

      // The skip passes 33 bytes: the 8-byte PNG signature and the 25 bytes of IHDR (length, type,
      // 13 data bytes, CRC).
      boolean found = false;
      do {
        int dataLength = stream.readInt();

        // Read the chunk's type.
        final int dataType = stream.readInt();

        if (dataType != /* PLTE */ 0x504C5445) {
          // The extra 4 bytes skip the chunk's CRC.
          stream.skipBytes(dataLength + 4);

        } else {
          // A palette entry is 3 bytes, so the fourth byte read is shifted out: bytes 12 34 56 78
          // give 0x123456.
          value = stream.readInt() >>> 8;
          found = true;
        }

      } while (!found);

      // An image without PLTE reaches end of stream, which is caught, so 0 is returned.
      stream.close();
    } catch (Exception ignored) {
      try {
        if (stream != null) stream.close();
      } catch (Exception e) {
      }
    }
    return value;
  }

  /**
   * Interpolates from 0 to <code>b</code> over the interval
   * [0; <code>e</code>].
   *
   * @param b End value.
   * @param y Value at the turning point.
   * @param x Current position.
   * @param e Interval length.
   *
   * @return Interpolated value.
   */
  private static int interpolate(
      final int b, final int y, final int x, final int e) {

    // Past the interval.
    if (x >= e) {
      return b;
    }

    // An x of 0 or below, or a b of 0, gives 0.
    if (x > 0 && b != 0) {
      // k is 2·b/e in 16.16, and x1 is where the curve passes y. Before x1 the result is
      // x²·b/(e·x1), so with b = 100, e = 10 and y = 50, x1 is 5 and x = 2 gives 8.
      final long k = ((long) (b << 1) << 16) / e;
      final long x1 = (long) e * y / b;

      if (x < x1) {
        return
            (int)

                ((x * (k * x / x1 >> 1) >> 16));

      } else if (x == x1) {
        return y;

      } else {
        // After x1 the curve mirrors from the end: b − (e − x)²·b/(e·(e − x1)). With the numbers
        // above, x = 8 gives 100 − 8 = 92, and both halves give y at x1.
        final int _x = e - x;

        return
            (int)

                ((b - (_x * (k * _x / (e - x1) >> 1) >> 16)));
      }
    }

    return 0;
  }

  private static void clearQueuedSound() {
    SNBMidlet_02.soundQueueFlags = 0;

    SNBMidlet_02.queuedSoundSlot = -1;
    SNBMidlet_02.queuedLoopCount = 0;
  }

  /**
   * Queues a sound slot to be played with the given loop count.  A negative
   * <code>slot</code> is ignored.
   *
   * @param slot Sound slot.
   * @param loopTimes Loop count.
   */
  private static void queueSound(final int slot, final int loopTimes) {
    if (slot < 0) return;

    SNBMidlet_02.soundQueueFlags |= 0x00000002;

    SNBMidlet_02.queuedSoundSlot = slot;
    SNBMidlet_02.queuedLoopCount = loopTimes;
  }

  private static void playQueuedSound() {
    SNBMidlet_02.flushQueuedSound(0x00000002);
  }

  private static void resumeQueuedSound() {
    SNBMidlet_02.flushQueuedSound(0x00000004);
  }

  private static void flushQueuedSound(final int mask) {
    if ((SNBMidlet_02.soundQueueFlags & mask) != 0x00000000) {
      MainCanvas.queuePlayback(SNBMidlet_02.queuedSoundSlot, SNBMidlet_02.queuedLoopCount);

      // After any send only the resume bit remains, so resumeQueuedSound keeps sending the last
      // sound until clearQueuedSound.
      SNBMidlet_02.soundQueueFlags = 0x00000004;
    }
  }

  private static void clearTimer() {
    SNBMidlet_02.timerValue = 0;
  }

  private static void setTimer(final int timeOut) {
    SNBMidlet_02.timerValue = timeOut;

    // Timer flags accumulate; clearTimer resets only the value.
    SNBMidlet_02.timerFlags |= 0x00000001;
  }

  private static void clearTimerFlags() {
    SNBMidlet_02.timerFlags = 0x00000000;
  }

  private static void loadStrings(String path) throws IOException {
    DataInputStream stream =
        MainCanvas.openStream(path);

    // The leading int is not used.
    stream.readInt();

    // Size of the offset table, four bytes per string.
    int tableSize = stream.readInt();

    // Skip the offset table.
    stream.skipBytes(tableSize);
    // An unused int sits between the offset table and the records.
    stream.readInt();

    // Read the records.
    int total;
    // There is one string per 4-byte offset, so 40 bytes give 10. Records are read in file order
    // as modified UTF-8, and the offsets are not used.
    stringTable = new String[total = tableSize / 4];
    for (int i = 0; i < total; i++) {
      stringTable[i] = stream.readUTF();
    }
    stream.close();
  }

  private static void unloadStrings() throws IOException {

    SNBMidlet_02.stringTable = null;
  }

  private static String getString(final int index) {
    return SNBMidlet_02.stringTable[index];
  }
}
