import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Game logic is a state machine keyed by currentMode: updateState2 enters a mode, tickState runs
 * it once per update, paintState draws it, and renderState tears it down after a paint.
 */
public final class SNBMidlet extends GameBase {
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
    public static int currentScene = -1;
    public static int frame;
    public static int frameTick;
    /**
     * Set to 1 when the game comes back from an interruption while in mode 2.
     */
    public static int resumeFlag = -1;
    public static int[] soundIds;
    public static int musicTrack = -1;
    /**
     * While true, update() only waits for the display and render() only draws the loading screen;
     * pending transitions are held back until it clears.
     */
    private static boolean interrupted;
    private static boolean sessionActive;
    public static final int[] fireKeyCodes = { 83, 81, 80, 82, 79 };
    public static final int[] levelFlags = { 1, 1, 1, 1, 2048 };
    private static DataInputStream dataStream;
    public static int frameIndex;
    public static int stageIndex;
    public static short[] boxRects;
    public static int[] boxColors;
    public static byte[] boxFlags;
    public static short[] blockOffsets;
    public static byte[] blockData;
    public static short[][] mapTable;
    public static byte[] mapFlags;
    public static int levelIndex;
    public static int levelCount;
    public static int worldIndex;
    public static short mapWidth;
    public static short mapHeight;
    public static int tileCount;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static String languagePack;
    public static int score;
    public static boolean wallSnapEnabled;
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
    public static Sprite playerSprite;
    private static final byte[] frameOffsets;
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
    public static Sprite cachedImage;
    public static Animation[] actorTypes;
    public static boolean actionPending;
    private static int comboTimer;
    public static int heldKeys;
    public static int modeTimer;
    private static int heldMask;
    public static int facing;
    public static int invulnTimer;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int fireRange;
    public static int targetX;
    public static int targetY;
    public static int gravityTimer;
    private static int prevKeys;
    private static int gravity;
    public static int accel;
    public static int activeSpriteSet;
    private static int jumpPhase;
    private static int comboCount;
    private static int pickupLevel;
    public static int lastSelectedLevel;
    private static boolean inGame;
    private static int savedX;
    private static int savedY;
    private static int savedFacing;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointFacing;
    public static boolean isActive;
    public static int ammo;
    public static int fuel;
    public static int curJump;
    public static int lives;
    public static int bulletCount;
    public static int coinCount;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    private static int lastContactIndex;
    private static int cachedState;
    private static int contactX;
    private static int contactY;
    private static int contactWidth;
    private static int contactHeight;
    private static int contactType;
    private static int contactCount;
    public static int alarmTimer;
    public static boolean bonusActive;
    public static boolean airborne;
    public static int scrollX;
    public static final int[] spriteIds;
    public static final int[] frameIds;
    public static final int[] halfTurnDelays;
    public static final int[] turnDelays;
    public static int[] entityTable;
    private static Animation[] animations;
    private static Sprite[] enemySprites;
    private static int cursorMaxX;
    private static int cursorMaxY;
    private static int enemyFrame;
    private static int enemyIndex;
    private static int cachedDepth;
    public static int scrollOriginX;
    private static int selectBottom;
    private static int idleTicks;
    private static int pathIndex;
    private static int holdX;
    public static int enemyCount;
    private static int holdCount;
    private static short[] pathPoints;
    private static int pixelX;
    private static int pixelY;
    private static int nextEffectSlot;
    public static int boxLeft2;
    public static int boxTop2;
    public static int boxRight2;
    public static int boxBottom2;
    private static final short[] enemyHitBoxes;
    private static final int[] typeSpeeds;
    private static final byte[] typeWidths;
    private static final int[] motionTable;
    public static int[] effectData;
    public static int animCount;
    public static int effectX;
    public static int effectY;
    public static int effectLeft;
    public static int effectRight;
    public static int effectTop;
    public static int effectBottom;
    private static Sprite effectSprite;
    private static final int[] frameDelays;
    private static final int[] moveSpeeds;
    private static final byte[] effectRadii;
    private static Animation[] effectAnimations;
    private static int effectTimer;
    public static int[] doorData;
    public static int activeEntities;
    public static int doorIndex;
    public static int doorLeft;
    public static int doorRight;
    public static int doorTop;
    public static int doorBottom;
    public static int flagCount;
    public static int flagTimer;
    public static Sprite doorSprite;
    public static Animation[] doorAnimations;
    private static Animation openAnimation;
    private static Animation closeAnimation;
    public static int flagMode;
    public static int dashTimer;
    public static int emptySlots;
    public static int[] boxData;
    public static int boxLeft;
    public static int boxRight;
    public static int boxTop;
    public static int boxBottom;
    private static Animation[] boxAnimations;
    public static int levelObjectCount;
    public static int[] tileObjects;
    public static int tileLeft;
    public static int dropTimer;
    public static int spinAngle;
    public static int slideOffset;
    private static Animation[] pickupAnimations;
    public static Sprite pickupSprite;
    public static int jumpTimer;
    public static int fallTimer;
    public static Sprite bossSprite;
    public static Animation[] bossAnimations;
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
    public static final int[] bossFrames;
    public static int bossScrollSpeed;
    public static int[] effectSlots;
    public static int effectCursor;
    private static final int[][] pickupTable;
    public static boolean pickupFlash;
    public static int pickupCount;
    public static int[] platformData;
    public static int platformCount;
    public static int platRight;
    public static int platTop;
    public static int platLeft;
    public static int platBottom;
    public static int platformIndex;
    private static Animation[] platformAnimations;
    public static int[] switchData;
    public static int[] switchStates;
    public static Sprite switchSprite;
    public static Sprite hudSprite;
    private static Animation[] hudAnimations;
    private static Animation cursorAnimation;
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
    private static Sprite menuSprite;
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
    private static Sprite arrowSprite;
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
    public static int maxLives;
    public static int startLives;
    public static final int livesLimit;
    public static boolean firstStart;
    public static boolean levelUnlocked;
    public static int unlockedLevels;
    public static int selectedLevel;
    public static int lastLevel;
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
    public static boolean firstRun;
    public static Sprite titleSprite;
    private static boolean sessionChecked;
    public static boolean soundSupported;
    public static boolean musicSupported;
    public static int musicVolume;
    public static int soundVolume;
    private static int volumeStep;
    private static boolean volumeChanged;
    private static Sprite dialogSprite;
    public static boolean canContinue;
    public static int dialogResult;
    private static int loadProgress;
    public static int returnState;
    public static Sprite levelImage;
    public static int levelImageIndex;
    public static String pendingFileName;
    private static int splashStage;
    private static int splashColor;
    private static int splashTicks;
    private static Image splashImage;
    public static boolean needsReload;
    public static final int[][] keyMasks;
    public static final int[] keyCodes;
    public static int keysPressed;
    public static int keysHeld;
    public static int keysReleased;
    public static String[] languageNames;
    public static String[] languageLabels;
    public static int selectedLanguage;
    public static int languageCount;
    private static int languageIndex;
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
    private static String[] itemNames;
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
    public static Sprite[] tileSprites;
    private static Animation[] tileAnimations;
    private static int[] blockTypes;
    private static byte[] tileMapCodes;
    public static byte[] tileMap;
    public static int pointerPressX;
    public static int pointerPressY;
    public static int pointerX;
    public static int pointerY;
    public static int pointerReleaseX;
    public static int pointerReleaseY;
    public static Random random;
    private static int currentColor;
    private static int pointerFlags;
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
        frameOffsets = new byte[] { 0, 6, 5, 2, 1, 2 };
        damageTable = new int[] { 4915200, 32768000, 32768000 };
        costTable = new int[] { 6553600, 131072000, 131072000 };
        lastSelectedLevel = -1;
        contactCount = 0;
        alarmTimer = 0;
        bonusActive = false;
        airborne = false;
        scrollX = 0;
        spriteIds = new int[] { 95, 93, 91, 92, 94, 96 };
        frameIds = new int[] { 35, 33, 27, 26, 21, 20, 25, 23, 31, 29, 39, 37 };
        halfTurnDelays = new int[] { 32768000, 19660800, 0, 0, 32768000, 19660800, 32768000, 19660800 };
        turnDelays = new int[] { 6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600,
                9830400, 13107200 };
        enemyHitBoxes = new short[] { -14, 27, -36, 2, -10, 13, -32, -1, -11, 14, -32, 0, -9, 9, -22, 2, -3, 6, -17, -1, -5, 7,
                -18, 0, -9, 9, -22, 2, -5, 8, -18, -3, -5, 7, -18, 0, -9, 9, -22, 2, -3, 6, -17, -1, -5, 7, -18, 0, -14,
                27, -36, 2, -10, 13, -32, -1, -11, 14, -32, 0, -9, 9, -22, 2, -3, 6, -17, -1, -5, 7, -18, 0 };
        typeSpeeds = new int[] { 629145, 1363148, 1153433, 1677721, 1153433, 734002 };
        typeWidths = new byte[] { -1, -1, -1, -1, -1, -1 };
        motionTable = new int[] { 7864320, 2, 1966080, 3276800, 6, 3276800, 6553600, 6, 6553600, 13107200, 2, 1966080, 16384000,
                14, 3276800, 3276800, 2, 1966080 };
        frameDelays = new int[] { 5767168, 6291456, 6815744, 6815744, 7340032, 7864320, 4718592, 5242880, 5767168, 7864320,
                8388608, 8912896 };
        moveSpeeds = new int[] { 700, 750, 800, 450, 500, 550, 950, 1000, 1050, 300, 350, 400 };
        effectRadii = new byte[] { 1, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2, 2 };
        bossFrames = new int[] { 29, 111, 123, 79, 226, 111, 126, 143 };
        pickupTable = new int[][] { { 0, 512, 32, 512, 16, 256, 256, 1024, 256 } };
        pickupFlash = false;
        fontMode = 73;
        hasLevels = false;
        maxLives = 4;
        startLives = 3;
        // Copies maxLives once at class load, so it is 4 and later changes to maxLives do not
        // affect it; maxLives must be assigned above this line.
        livesLimit = maxLives;
        firstStart = true;
        levelUnlocked = false;
        pendingSelection = -2;
        levelsLoaded = false;
        saveLoaded = false;
        // Two alternative key-bit layouts of 18 entries each, indexed in parallel.
        keyMasks = new int[][] { { 0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
                131072 }, { 0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072 } };
        // MIDP key codes for the digits 0 to 9, then '#' and '*'.
        keyCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42 };
        loadedDataSet = -1;
        charBuffer = new char[128];
        random = new Random();
        pointerFlags = 0;
    }

    /**
     * Runs once on entering currentMode, after update() has already swapped modes and zeroed the
     * frame counters.
     */
    private static void updateState2() {
        switch (currentMode) {
        case 0:
            Device.loadResources(2);
            break;

        case 1:
            initMenu();
            break;

        case 2:
            setupOptions();
            break;

        case 3:
        case 13:
        case 12:
            openLevelList();
            break;

        case 10:
        case 11:
        case 4:
        case 26:
        case 16:
            openLoadScreen();
            break;

        case 18:
        case 5:
            showMessageDialog();
            break;

        case 6:
            loadLevelFile();
            break;

        case 7:
        case 8:
            startGame();
            break;

        case 9:
        case 25:
            resetSelection();
            break;

        case 14:
            showAboutMenu();
            break;

        case 15:
            openAboutScreen();
            break;

        case 19:
            openMainMenu();
            break;

        case 23:
            openLevelSelect();
            break;

        case 24:
            drawLanguageMenu();
            break;

        case 27:
            resetAndClear();
            break;

        case 29:
            showLogo();
            break;

        case 32:
            finishIntro();
            break;

        // A failed help load is ignored, and resources 3 and 4 are loaded either way.
        case 34:
            try {
                showHelpMenu();
            } catch (final IOException ie) {}
            Device.loadResources(3);
            Device.loadResources(4);
            break;

        case 35:
            refreshEntry();
            break;

        case 36:
            openHelpScreen();
            break;
        }
        // Coming back from a mode above 11 into one of 11 or below resumes play, except when the
        // return state is 23, 27, 33, 34 or 36.
        if (currentScene > 11 && currentMode <= 11 && returnState != 27 && returnState != 23 && returnState != 36 && returnState != 33 && returnState != 34) updatePlaying();
    }

    /**
     * Runs after a paint while currentMode is still the mode being left; nextState is the mode
     * about to be entered.
     */
    private static void renderState() {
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
            handleBackKey2();
            break;

        case 7:
        case 8:
            clearLevelImage2();
            break;

        case 4:
        case 16:
        case 26:
        case 11:
        case 10:
            clearMenu();
            break;

        case 19:
            resetMenuState();
            break;

        case 29:
            clearSplash();
            break;

        case 35:
            resetState();
            break;

        case 14:
            releaseLayout();
            break;

        case 36:
            clearScreen3();
            break;
        }
        // Any target of 11 or below forces a full redraw on its first paint.
        if (nextState <= 11) needsRedraw = true;
        // Leaving a mode of 11 or below for one above 11 resets the level, except for return
        // states 33 and 34. Only those two are excluded here, while the matching check in
        // updateState2 excludes three more.
        if (nextState > 11 && currentMode <= 11 && returnState != 33 && returnState != 34) resetLevel();
        Device.stateChanged();
    }

    /**
     * Runs the active mode once per update when no transition is pending.
     */
    private static void tickState() {
        switch (currentMode) {
        case 0:
            updateBoot();
            break;

        case 1:
            drawTitle();
            break;

        case 2:
            updateSaveState();
            break;

        case 3:
        case 13:
        case 12:
            handleMenuInput();
            break;

        case 10:
        case 11:
        case 4:
        case 26:
        case 16:
            handleResult();
            break;

        case 18:
        case 5:
            handleBack();
            break;

        case 6:
            handleLanguageSelect();
            break;

        case 7:
        case 8:
            updateMenuState();
            break;

        case 9:
        case 25:
            resetScene2();
            break;

        case 14:
            updateIntroState();
            break;

        case 15:
            startNewGame();
            break;

        case 19:
            updateSession();
            break;

        case 23:
            handleLevelInput();
            break;

        case 24:
            advanceState();
            break;

        case 27:
            handleResult2();
            break;

        case 29:
            updateSplash();
            break;

        case 32:
            waitForTimer();
            break;

        case 34:
            checkResume();
            break;

        case 35:
            renderEntry();
            break;

        case 36:
            updateTimers();
            break;
        }
        // Cleared after every mode handler, so one-shot timer and release events stay visible for
        // exactly one tick.
        clearTimerFlags();
        flushRelease();
    }

    private static void paintState() {
        // Reset before each mode draws, so every mode starts from the same font whatever the
        // previous frame left set.
        setFontMode(73);
        switch (currentMode) {
        case 0:
            drawBootScreen();
            break;

        case 1:
            drawTitleBackground();
            break;

        case 2:
            handleInput();
            break;

        case 3:
        case 13:
        case 12:
            handleMenuChoice2();
            break;

        case 18:
        case 5:
        case 10:
        case 11:
        case 4:
        case 26:
        case 16:
            clearScreen2();
            drawText2();
            break;

        case 6:
            selectLanguage();
            break;

        case 7:
        case 8:
            drawSplash();
            break;

        case 9:
        case 25:
            onSelect();
            break;

        case 14:
            drawMenuItems();
            break;

        case 24:
        case 15:
            clearScreen2();
            redrawMenu(true);
            break;

        case 19:
            drawOptionsMenu();
            break;

        case 23:
            drawLevelInfo();
            break;

        case 27:
            drawHud2();
            break;

        case 29:
            clearBackground();
            break;

        case 32:
            drawProgressScreen();
            break;

        case 34:
            showProgress();
            break;

        case 35:
            clearScreen();
            break;

        case 36:
            drawDialog();
            break;
        }
        // The progress screen of mode 32 is the only mode drawn without the HUD.
        if (currentMode != 32) drawHud();
    }

    public final void start() {
        initViewports();
        soundSupported = Device.isSoundSupported();
        musicSupported = Device.isMusicSupported();
        // This overrides the device query, so once start() ends music counts as unsupported.
        musicSupported = false;
        loadSettings();
        loadProgress();
        setFontMode(73);
        // Sound is applied only when the device supports it, using the setting just loaded.
        if (soundSupported) Device.setSoundEnabled(soundOn);
        clearPointer();
        clearTimer();
        // The first update() enters mode 29 through updateState2.
        nextState = 29;
        loadSplashAsset();
    }

    public final void pause() {
        Device.setSoundEnabled(false);
        Device.setSoundEnabled(false);
        // Mode 29, and mode 24 reached from 29, are not marked as interrupted, so those screens
        // keep running after a pause.
        if (currentMode != 29 && (currentMode != 24 || currentScene != 29)) interrupted = true;
    }

    /**
     * Keys held across the suspension are dropped so they do not fire on return.
     */
    public final void resume() {
        Device.resetKeys();
        keysHeld = 0;
        keysPressed = 0;
    }

    public final void destroy() {
        Device.setSoundEnabled(false);
        resetSave();
    }

    public final void sizeChanged() {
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
        } else Device.releaseSound(soundIds[0]);
        if (track < tracks.length && track >= 0) {
            Device.setSoundEnabled(soundOn);
            soundIds[0] = Device.loadSound(tracks[track]);
            SNBMidlet.musicTrack = track;
            return;
        }
        soundIds[0] = -1;
        SNBMidlet.musicTrack = -1;
    }

    private static void resetSave() {
        Device.setSoundEnabled(false);
        // The loop runs once and always touches slot 0.
        if (soundIds != null) for (int index = 0; index < 1; index++) {
            Device.releaseSound(soundIds[0]);
            soundIds[0] = -1;
        }
        clearPointer();
        clearTimer();
    }

    public final void update() {
        // frame times as 16.16 fixed-point seconds
        elapsedTicks = ((long) frameTime << 16) / 1000L;
        // For example, a realFrameTime of 40 gives 40 * 65536 / 1000 = 2621, with the fraction
        // truncated.
        frameTicks = ((long) realFrameTime << 16) / 1000L;

        if (!interrupted) {
            // frame collects realFrameTime and frameTick collects frameTime, both counted from the
            // last mode entry.
            if (nextState < 0) {
                frameTick += frameTime;
                frame += realFrameTime;
                tickState();
            } else {
                // The order matters: the previous mode is saved and counters are zeroed before the
                // enter handler runs, so it sees frame == 0.
                currentScene = currentMode;
                currentMode = nextState;
                nextState = -1;
                frame = 0;
                frameTick = 0;
                updateState2();
            }
        } else handleTransition();
    }

    public final void render() {
        if (!interrupted) paintState();
        else drawLoadingScreen();
    }

    public final void afterPaint() {
        // Teardown runs only after a paint, so the outgoing mode still draws its last frame before
        // renderState clears it.
        if (!interrupted && nextState >= 0) renderState();
    }

    /**
     * Chooses the first screen after start-up: the language menu, a saved entry (35), or a menu
     * picked by audio support.
     */
    private static void loadSave() {
        resetAndClear2();
        // With exactly one language installed it is picked without asking.
        if (languageCount == 1) languagePack = languageNames[0];
        if (languagePack == "") {
            nextState = 24;
            return;
        }
        // A failed string load is ignored and start-up goes on.
        try {
            if (languagePack != "") loadStrings(languagePack + ".dat");
        } catch (final IOException e) {
        }
        showErrorMessage();
        // A positive result from loadGameData takes priority over the audio routing below.
        if (loadGameData(1) > 0) {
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
        if (Device.visible) {
            Device.setSoundEnabled(soundOn);
            // Music is restarted for every mode except 1.
            if (soundOn && currentMode != 1) {
                setMusicTrack(musicTrack);
                resetSelection2();
            }

            needsRedraw = true;

            // Modes 7 and 8 reload their content after an interruption.
            if (currentMode == 8 || currentMode == 7) needsReload = true;
            interrupted = false;
            if (currentMode == 2) resumeFlag = 1;
            Device.resetKeys();
            keysHeld = 0;
            keysPressed = 0;
        }
    }

    private static void drawLoadingScreen() {
        clearViewport(0, -13430426);
        setColor(-1);
        setFontMode(73);
        redrawMenuText(wrapText(getString(83), viewWidth), 1, -10074949, viewCenterX, viewCenterY, 3);
    }

    private static void finishIntro() {
        firstRun = false;
        loadBackground();
    }

    /**
     * frame counts realFrameTime, so this waits until 2000 of those units have passed since mode
     * 32 was entered.
     */
    private static void waitForTimer() {
        if (frame < 2000) return;
        Device.setSoundEnabled(false);
        resetSave();
        // Sound is silenced and released before loading data set 2, so no track keeps playing into
        // the next screen.
        if (loadGameData(2) > 0) {
            nextState = 35;
            return;
        }
        beginPlay();
    }

    private static void drawProgressScreen() {
        clearViewport(0, -16777216);
        drawBackground();
        setColor(-1);
        // The text is centred at three quarters of the height; for example, a viewHeight of 320
        // gives 3 * 320 >>> 2 = 240.
        redrawMenuText(wrapText(getString(33), viewWidth), 1, -10074949, viewCenterX, 3 * viewHeight >>> 2, 3);
    }

    private static void resetAndClear() {
        resetSave();
        frameIndex = 0;
        sessionActive = false;
    }

    /**
     * levelIndex must be 0 to 4, the length of levelFlags.
     */
    private static int currentSoundValue() {
        return levelFlags[levelIndex];
    }

}
