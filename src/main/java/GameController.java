/*
 * Runs the game's two halves and the data they share, all held in static fields: table-driven menu
 * screens (resetStageState, enterStage, updateStage, paintFrame, handleTransition) and the
 * in-level loop (runFrame, tickPlayer, paintScene). A menu screen is described by 18 bytes in
 * stageBytes, which are unpacked into stateInts, and it is left by writing GameCanvas2.nextState
 * and runFlags. During play, setGameState opens such a screen as an overlay over the paused level
 * and closes it again for state 21 or -1. Levels load over several frames in advanceLoadStep,
 * spawn map actors from zone records through the parallel spawn arrays, and change cells through
 * handleMoveEvent and level state 4. Progress lives in varBytes, which transferSlot packs into
 * headerBytes behind a 13-byte header with a checksum, so loadSaveData and loadStageTables must
 * run before the many methods that index varBytes or stateInts.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the menu screens and the level share one copy of this state and read
 * each other's flags directly.
 */
final class GameController {
    /**
     * Track id waiting to be started by startRequestedMusic; -1 means none.
     */
    static int requestedTrack = -1;
    /**
     * Track last started; resetting it to -1 makes the next request restart even a looping track.
     */
    private static int playingTrack = -1;
    /**
     * Bit 1 marks a pending music request that startRequestedMusic has not consumed yet.
     */
    private static int musicRequestFlags = 0;
    /**
     * Per-screen configuration, 18 bytes per screen, plus the item-list records that start at
     * offset 504 and are 15 bytes each.
     */
    static byte[] stageBytes;
    /**
     * Two ints per screen (background colour and screen flags), plus other tables read by index:
     * the key sequence at 128, and the 6-int card rows from 56 on.
     */
    static int[] stageInts;
    /**
     * Slot 0 borrows hudImages[0] for buttons and frame tiles; slot 1 is the screen's own image
     * and is released with the screen.
     */
    static ImageCache[] stageImages;
    /**
     * Working state of the active menu screen, 47 slots. Among others: 0 next screen on confirm, 1
     * on back, 2 screen flags, 3 soft-key mask, 4 font, 14 item count, 15 visible rows, 17 list
     * width, 19 list top, 20 selected row, 31 and 32 top and bottom margins.
     */
    static int[] stateInts;
    /**
     * One short per list row: the low byte is a text line index and the high byte a next screen or
     * an option value.
     */
    static short[] itemList;
    /**
     * Text of the active screen, kept here because GameScreen holds only one text selection and
     * the level HUD text replaces it.
     */
    static char[] currentText;
    static int[] currentLines;
    /**
     * Unfilled copy of the screen text, so markers can be filled again after a previous fill
     * replaced them.
     */
    static char[] textBackup;
    /**
     * Size of a menu panel drawn over the level, computed by listRows and reapplied by paintScene
     * through layoutPanel.
     */
    static int panelWidth;
    static int panelHeight;
    /**
     * Four ints per unit row; bit 1 of the fourth int selects spawn type code 2, and bit 2 flags
     * the level through stateFlags 0x400.
     */
    static int[] spriteCols;
    /**
     * Two ints per object row; rows with bit 0x2000 in the first int are never spawned.
     */
    static int[] objectFlagTable;
    /**
     * Pairs per sprite type (definition id, palette id); rows of 6 from offset 6 also hold
     * per-attack shake switches read by applyHitEffect.
     */
    static short[] spriteIds;
    static short[] animTable;
    /**
     * Sixteen shorts per unit row: field 0 sprite type, field 6 hit points in tens, field 9 a
     * linked row or -1.
     */
    static short[] unitStats;
    /**
     * Five shorts per object row; field 0 is the sprite type.
     */
    static short[] objectStats;
    static byte[] directionOrders;
    /**
     * Seven shorts per cell after the base id at index 0: field 1 kind, 2 a time value shown in
     * the hint box, 3 a limit or time budget, 5 stage effect flags, 6 a band height.
     */
    static short[] cellRecords;
    /**
     * Sixteen bytes per trade event 149 to 155: kind, source slot, target slot, target flag,
     * limit, price, needed step value, factor slot, then one pair of step values per answer.
     */
    static byte[] tradeRecords;
    /**
     * Load step counter used by advanceLoadStep; paintScene draws the loading bar as phase out of
     * 4.
     */
    static int phase;
    /**
     * Speaker names from text resource 133, drawn by paintDialog above the text box.
     */
    static char[] speakerChars;
    static int[] speakerLines;
    /**
     * Index 0 is the player and 1 to 16 are map actors; draw entries and spawn entries refer to
     * actors by this index.
     */
    static SpriteAnimator[] sprites;
    /**
     * Index 0 is the icon strip also used by menu screens; both entries stay loaded until
     * destroySprites.
     */
    static ImageCache[] hudImages;
    /**
     * Nineteen sprite resource handles, -1 when empty; 0 to 2 are permanent, 3 and up are loaded
     * per level by collectSpawns.
     */
    static int[] spriteSlots;
    /**
     * Scratch parameters handed to the player on spawn.
     */
    static int[] spawnParams;
    /**
     * Parallel spawn arrays, one entry per enemy or object zone in the current cell, sized by
     * initEnemyTables.
     */
    static short[] spawnPosX;
    static short[] spawnPosY;
    /**
     * Bits: 1 retired or unused, 2 live with an actor, 4 inside the active area this frame, 0x10
     * kept from spawning; bits 8 to 15 unit row, 16 to 23 actor index, 24 to 31 type code.
     */
    static int[] spawnFlags;
    static int[] spawnHitPoints;
    static int[] spawnData;
    /**
     * Effect ring: x in the high 16 bits and y in the low 16, -1 for a free slot.
     */
    static int[] projPos;
    /**
     * Low byte lifetime or frame, bits 8 to 12 direction, 13 to 15 type, 16 and up the absolute dx
     * value.
     */
    static int[] projMeta;
    /**
     * Ring position where the next free-slot search starts.
     */
    static int projCursor;
    /**
     * Live type-5 and other-type effects, capped at 3 and 12 by addProjectile.
     */
    static int specialCount;
    static int normalCount;
    /**
     * Level flags. Among others: 4 menu overlay open, 8 leave the cell, 0x10 timed pause, 0x20
     * player hidden by the pause, 0x80 dialog open, 0x200 clear to black before the next paint,
     * 0x100000 held exit may proceed.
     */
    static int stateFlags;
    /**
     * Level display flags. Among others: 0x800 loading bar, 0x1000 skip one paint, 0x200 failure
     * dialog already shown, 0x400 rating pending, 8 card frame drawn.
     */
    static int uiFlags;
    /**
     * Level state machine value: 0 loading, 10 and 18 play, 23 kind-23 cells, 11 rating, 12 card,
     * 13 stats, 22 pause menu, others transitions.
     */
    static int state;
    /**
     * Frames left in a timed pause; a negative value from setPaused never reaches 0 by counting
     * down.
     */
    static int pauseTimer;
    static Player2 player;
    /**
     * Packed draw entries rebuilt each frame by buildDrawOrder and sorted by paintDrawables.
     */
    static int[] drawOrder;
    static int drawCount;
    /**
     * Event code (128 and up) waiting to open a dialog, or -1.
     */
    static int pendingAction;
    /**
     * Frames before pendingAction may run.
     */
    static int actionDelay;
    /**
     * HUD text (resource 142), reselected after any other text was used.
     */
    static char[] hudChars;
    static int[] hudIndices;
    /**
     * Effect flags of the current cell, from field 5 of its record.
     */
    static int stageFlags;
    /**
     * Twelve records of 7 ints for weather-style effects and orbiting particles.
     */
    static int[] particles;
    /**
     * Cell to move to in bits 0 to 8 and a direction in bits 9 and 10.
     */
    static int exitTarget;
    /**
     * Colour of the one-frame flash set by applyHitEffect.
     */
    static int flashColor;
    /**
     * Time budget in ticks for timed cells; computeRating also overwrites it with the measured
     * value.
     */
    static int timeBudget;
    /**
     * Tracked unit shown on the status bar: 0 sprite index, 1 animation offset, 2 current points,
     * 3 maximum (0 hides the bar), 4 and 5 the numerator and divisor of the small bar.
     */
    static short[] trackedUnitInfo;
    /**
     * Running total of the answer values chosen in a trade dialog, compared with the record's
     * needed value.
     */
    static int eventStep;
    /**
     * Ticks used so far, counted by tickPlayer and compared with timeBudget.
     */
    static int timeUsed;
    static boolean showHint;
    static boolean showTimer;
    /**
     * Cell index relative to cellRecords[0] used by the card, hint and badges.
     */
    static int selectedSlot;
    /**
     * Tier from computeRating, -1 for none or failure.
     */
    static int ratingLevel;
    static int scrollOffset;
    static int selectedStat;
    /**
     * Points placed on each of the three stats in the stats dialog.
     */
    static int[] statValues;
    /**
     * Exit event held while the rating screen is shown.
     */
    static int pendingEvent;
    static ImageCache bgImage;
    static ImageCache frameImage;
    /**
     * Frames run since the cell was entered, used for animation phases.
     */
    static int frameCount;
    /**
     * Widths in pixels of the player bar (up to 21) and the small bar (up to 5).
     */
    static int playerHpBarWidth;
    static int targetHpBarWidth;
    /**
     * Full view size saved when a menu opens, restored around level painting.
     */
    static int savedViewWidth;
    static int savedViewHeight;
    /**
     * Position of the first '~' in hudChars, found once and reused.
     */
    static int markerStart;
    /**
     * Bit-packed layout description read by loadSaveData, isOneShotEvent and the save-bit lookups.
     */
    static byte[] saveDescriptor;
    /**
     * The game slot in memory: 132 fixed bytes followed by the object, event, enemy and cell bit
     * fields.
     */
    static byte[] varBytes;
    /**
     * Stored save data: the 13-byte header followed by one slot of varSize bytes.
     */
    static byte[] headerBytes;
    /**
     * Slot size in bytes; headerSize equals it.
     */
    static int varSize;
    static int headerSize;
    /**
     * Slot selected for transfers; only 0 is used, and headerBytes holds one slot.
     */
    static int saveSlot;
    /**
     * Byte offsets in varBytes where the event bits and the enemy bits start.
     */
    static int eventBitsOffset;
    static int enemyBitsOffset;
    /**
     * Counts read from the descriptor; together they size the save slot.
     */
    static int cellCount;
    static int eventBitCount;
    static int objectBitCount;
    static int enemyBitCount;
    /**
     * Option bits stored in header byte 3: bit 1 chooses the next screen of screen 2, bit 2
     * selects a list record on screen 4.
     */
    static int menuFlags;
    /**
     * Font setting 5 to 9, stored in header byte 4; fontBaseIndex is menuCursor minus 5.
     */
    static int menuCursor;
    /**
     * Link read from a resource by readAppUrl, or null when none is offered.
     */
    static String appUrl;
    /**
     * Start options from screen 16, applied by initNewGame.
     */
    static boolean hasItemBonus;
    static boolean hasExtraLife;
    static boolean hasMaxGold;
    static boolean hasSkipOption;
    static int menuSelection;
    /**
     * Resource path and the exact prefixes readAppUrl expects in that resource.
     */
    static String resourcePath = "/gmg";
    static String prefixTrue = "t\r\n";
    static String prefixFalse = "f\r\n";
    static String nullValue = "Null";

    /**
     * Records musicId as the next track and sets the pending bit; startRequestedMusic plays it
     * later. Flag 2 turns looping on or off, and flag 4 forgets the playing track so the same id
     * restarts even while looping. For -1 it changes nothing and returns false, which callers use
     * to tell whether a track was available: restartLevel clears caches only when no layout track
     * was requested.
     */
    static final boolean requestMusic(int musicId, int flags) {
        if (musicId != -1) {
            requestedTrack = musicId;
            musicRequestFlags |= 1;
            GameEngine.musicLoop = (flags & 2) != 0;
            if ((flags & 4) != 0) {
                playingTrack = -1;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the pending track at most once per request: it clears the pending bit, stops the
     * current music and plays the resource. Returns true only when playback was started.
     */
    static final boolean startRequestedMusic() {
        // While music looping is on, re-requesting the track that is already playing does not
        // restart it.
        if ((musicRequestFlags & 1) != 0 && requestedTrack != -1 && (!GameEngine.musicLoop || requestedTrack != playingTrack)) {
            musicRequestFlags &= ~1;
            playingTrack = requestedTrack;
            GameEngine.stopMusic();
            // The music resource name is "/m" followed by the track number, for example "/m12".
            StringBuffer buffer = new StringBuffer(4).append("/m").append(playingTrack);
            GameEngine.playMusic(GameCanvas2.app, buffer.toString());
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * Stops playback and clears the request, so startRequestedMusic does nothing until
     * requestMusic is called again.
     */
    static final void cancelMusic() {
        GameEngine.stopMusic();
        GameEngine.musicLoop = false;
        playingTrack = -1;
        requestedTrack = -1;
        musicRequestFlags &= ~1;
    }

    /**
     * Must run before resetStageState, which indexes all three arrays.
     */
    static final void loadStageTables() {
        stageBytes = GameScreen.readByteArray(303);
        stageInts = GameScreen.readIntArray(304);
        stateInts = new int[47];
        stageImages = new ImageCache[2];
    }

    /**
     * releaseSprites runs before stageImages is dropped so the owned screen image is freed.
     */
    static final void releaseStageTables() {
        stageBytes = null;
        stageInts = null;
        stateInts = null;
        releaseSprites();
        stageImages = null;
    }

    /**
     * Rebuilds stateInts for the screen in GameCanvas2.state and then enters it. Zeroing first
     * keeps values such as the selected row or scroll offset from leaking out of the previous
     * screen.
     */
    static final void resetStageState() {
        for (int idx = 0; idx < stateInts.length; idx++) {
            stateInts[idx] = 0;
        }
        // Each stage has 18 configuration bytes in stageBytes and two ints in stageInts. The bytes
        // are scattered into fixed stateInts positions.
        int stateBase = GameCanvas2.state * 18;
        stateInts[0] = stageBytes[stateBase + 0];
        stateInts[1] = stageBytes[stateBase + 1];
        stateInts[3] = stageBytes[stateBase + 2];
        stateInts[5] = stageBytes[stateBase + 3];
        stateInts[42] = stageBytes[stateBase + 4];
        stateInts[6] = stageBytes[stateBase + 5];
        stateInts[35] = stageBytes[stateBase + 6];
        // Only the countdown byte is read unsigned, giving 0 to 255 frames; the other bytes are
        // sign-extended, so 0xff reads as -1, which the code treats as "none" for the image,
        // title, text and list.
        stateInts[7] = stageBytes[stateBase + 7] & 0xff;
        stateInts[26] = stageBytes[stateBase + 8];
        stateInts[9] = stageBytes[stateBase + 9];
        stateInts[13] = stageBytes[stateBase + 10];
        stateInts[15] = stageBytes[stateBase + 11];
        stateInts[41] = stageBytes[stateBase + 12];
        stateInts[39] = stageBytes[stateBase + 13];
        stateInts[36] = stageBytes[stateBase + 14];
        stateInts[37] = stageBytes[stateBase + 15];
        stateInts[44] = stageBytes[stateBase + 16];
        stateInts[45] = stageBytes[stateBase + 17];
        int pairBase = GameCanvas2.state * 2;
        stateInts[8] = stageInts[pairBase + 0];
        stateInts[2] = stageInts[pairBase + 1];
        // Font is always 0 at entry, and slot 43 always starts at -1.
        stateInts[4] = 0;
        stateInts[43] = -1;
        // Flags 2 turn on looping, so a screen whose track is already playing does not restart it.
        requestMusic(stateInts[26], 2);
        enterStage();
    }

    /**
     * Tears down the current screen: reselects its text in GameScreen, drops the item list and the
     * screen image, then releases the text.
     */
    static final void clearScreen() {
        GameScreen.setText(currentText, currentLines);
        itemList = null;
        releaseSprites();
        releaseScreenText();
    }

    /**
     * Starts at 1 because slot 0 is borrowed from hudImages and is freed with the level's sprite
     * slots.
     */
    static final void releaseSprites() {
        if (stageImages != null) {
            for (int idx = 1; idx < stageImages.length; idx++) {
                GameEngine.releaseStrip(stageImages[idx]);
                stageImages[idx] = null;
            }
        }
    }

    /**
     * Prepares the screen built by resetStageState: button geometry, the screen image, its text,
     * the item list and list layout, then marks it active and in need of a full paint.
     */
    public static final void enterStage() {
        if (stateInts == null) {
            return;
        }
        // Flags 0x1000 or 0x200000 mean the screen draws its buttons and frame tiles from the HUD
        // strip.
        if ((stateInts[2] & 0x201000) != 0) {
            stageImages[0] = hudImages[0];
            if ((stateInts[2] & 0x200000) != 0) {
                // Soft-key icon positions: left at the view's left edge, right one 18-pixel tile
                // in from the right edge, baseline at the view's bottom. With viewOffsetX 0 and
                // viewWidth 176 the right icon sits at x 158.
                stateInts[34] = GameScreen.viewOffsetX + 0;
                stateInts[33] = GameScreen.viewOffsetX + GameScreen.viewWidth - 0 - 18;
                stateInts[38] = GameScreen.viewOffsetY + GameScreen.viewHeight;
            }
            // 0x1000 reserves an 18-pixel band at top and bottom, 0x2000 only at the bottom;
            // listRows subtracts both margins from the usable height.
            if ((stateInts[2] & 0x1000) != 0) {
                stateInts[31] = 18;
                stateInts[32] = 18;
            } else if ((stateInts[2] & 0x2000) != 0) {
                stateInts[32] = 18;
            }
        }
        // The screen image is either a PNG named by a single character code or an image set by id;
        // its height becomes the top margin.
        if ((stateInts[2] & 8) != 0 && stateInts[6] != -1) {
            if ((stateInts[2] & 0x2000000) != 0) {
                int glyph;
                // When the code is 121 and menuCursor is 9, code 122 is loaded instead.
                if ((glyph = stateInts[6] & 0xff) == 121 && menuCursor == 9) {
                    glyph = 122;
                }
                String path = new StringBuffer().append("/").append((char) glyph).append(".png").toString();
                stageImages[1] = (ImageCache) GameEngine.readResource(GameCanvas2.app, path, 2);
            } else {
                stageImages[1] = GameEngine.loadImages(stateInts[6] & 0xff, 0);
            }
            stateInts[31] = stageImages[1].images[0].getHeight();
            // Flag 0x80 stores a negative offset equal to the image height in slot 10.
            if ((stateInts[2] & 0x80) != 0) {
                stateInts[10] = -stateInts[31];
            }
        }
        loadScreenText();
        int slot;
        if ((slot = stateInts[39]) != -1) {
            // selectStageTarget runs the screen's entry logic and may replace the record number
            // before the record is read.
            int itemBase = 504 + selectStageTarget(slot & 0xff) * 15;
            byte count;
            // A record is a count byte, then count low bytes, then count high bytes: with count 3
            // at base 504 the low bytes are at 505 to 507 and the high bytes at 508 to 510. With
            // 15 bytes a record holds at most 7 rows.
            itemList = new short[count = stageBytes[itemBase + 0]];
            stateInts[14] = itemList.length;
            for (int idx = 0; idx < itemList.length; idx++) {
                itemList[idx] = (short) (stageBytes[itemBase + 1 + idx + count] << 8 | stageBytes[itemBase + 1 + idx]);
            }
        } else if ((stateInts[2] & 0x20000c00) != 0) {
            selectStageTarget(-1);
        }
        // Mode 0 of the list handlers measures and lays out the list before the first paint.
        if ((stateInts[2] & 0x4000) != 0) {
            handleListPanel(0, (Graphics) null);
        } else if ((stateInts[2] & 0x8000) != 0) {
            handleListMode(0, (Graphics) null);
        }
        // Sets bit 1 (active) plus 0x20 and 0x40; paintFrame draws only while 0x40 is set.
        stateInts[2] |= 0x61;
        GameScreen.clearInputState();
        // Clearing runFlags 0x40 makes updateStage wait until paintFrame has drawn this screen
        // once before acting on a confirm or back.
        GameCanvas2.runFlags &= ~0x40;
    }

    /**
     * Per-frame logic of the active screen. Returns true when screen driving should stop:
     * nextState is -1 or a screen handler asked to exit. A move to another screen is only
     * scheduled through nextState and runFlags, and then false is returned.
     */
    public static final boolean updateStage() {
        if (stateInts == null) {
            return false;
        }
        // runFlags 0x200000 forces a repaint and a music restart on the following steps.
        if ((GameCanvas2.runFlags & 0x200000) != 0) {
            stateInts[2] |= 0x60;
            GameCanvas2.runFlags |= 0x40000;
            GameScreen.clearInputState();
        }
        // Flags 6 (loop plus restart) resume the screen's track; runFlags 0x40000 stays set until
        // a track other than -1 is accepted.
        if ((GameCanvas2.runFlags & 0x40000) != 0 && requestMusic(stateInts[26], 6)) {
            GameCanvas2.runFlags &= ~0x40000;
        }
        GameScreen.setText(currentText, currentLines);
        // An inactive screen, for example one whose transition is already scheduled, does nothing
        // more.
        if ((stateInts[2] & 1) == 0) {
            return false;
        }
        if (handleTransition()) {
            clearScreen();
            GameCanvas2.runFlags |= 0x10a;
            return true;
        }
        // Countdown screens: slot 7 drops by one per update, and at zero flag 0x10 turns it into
        // an automatic confirm, so a countdown of 90 confirms after 90 updates.
        if ((stateInts[2] & 0x80000) != 0) {
            stateInts[7]--;
            if (stateInts[7] <= 0) {
                stateInts[7] = 0;
                if ((stateInts[2] & 0x10) != 0) {
                    stateInts[2] |= 2;
                }
            }
        }
        // A confirm (bit 2) or back (bit 4) is only taken once the screen has been painted;
        // confirm goes to slot 0 and back to slot 1.
        if ((GameCanvas2.runFlags & 0x40) != 0 && (stateInts[2] & 6) != 0) {
            // runFlags bit 2 is what runFrame tests before calling setGameState.
            GameCanvas2.runFlags |= 0xa;
            stateInts[2] &= ~1;
            if ((stateInts[2] & 2) != 0) {
                GameCanvas2.nextState = stateInts[0];
            } else {
                GameCanvas2.nextState = stateInts[1];
            }
            clearScreen();
            // nextState -1 additionally sets runFlags 0x100 and reports true.
            if (GameCanvas2.nextState == -1) {
                GameCanvas2.runFlags |= 0x100;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the active screen in layers: background and border, optional HUD before the content,
     * the screen image, the centred title, the list or scrolling text, optional HUD after, then
     * the soft-key icons. It draws only while repaint bit 0x40 is set, and clears that bit
     * afterwards unless flag 0x100 asks for a repaint every frame.
     */
    public static final void paintFrame(Graphics graphics) {
        if (stateInts == null || (stateInts[2] & 1) == 0) {
            return;
        }
        GameScreen.setText(currentText, currentLines);
        // Records that the screen has been drawn, which updateStage waits for before leaving.
        GameCanvas2.runFlags |= 0x40;
        if ((stateInts[2] & 0x40) != 0) {
            graphics.setColor(stateInts[8]);
            graphics.fillRect(GameScreen.viewOffsetX, GameScreen.viewOffsetY, GameScreen.viewWidth, GameScreen.viewHeight);
            // The inner fill is inset 2 pixels on each side, leaving a 2-pixel frame in the
            // background colour; button-style lists (0x800000) skip it.
            if ((stateInts[2] & 0x1000000) != 0 && (stateInts[2] & 0x800000) == 0) {
                graphics.setColor(8593490);
                graphics.fillRect(GameScreen.viewOffsetX + 2, GameScreen.viewOffsetY + 2, GameScreen.viewWidth - 4, GameScreen.viewHeight - 4);
            }
            if ((stateInts[2] & 0x200) == 0) {
                stateInts[2] &= ~0x20;
            }
        }
        if ((stateInts[2] & 0x40) == 0) {
            return;
        }
        if ((stateInts[2] & 0x400) != 0) {
            paintHud(graphics);
        }
        if ((stateInts[2] & 8) != 0 && stateInts[6] != -1) {
            GameScreen.drawAlignedImage(graphics, stageImages[1], (byte) stateInts[35]);
        }
        if (stateInts[5] != -1) {
            int textWidth = GameScreen.measureLine(stateInts[4], stateInts[5]);
            // Centres the title: in a 176-pixel view a 100-pixel line starts at x 38, always at y
            // 4.
            int x = GameScreen.viewWidth - textWidth >> 1;
            GameScreen.drawFormattedText(graphics, stateInts[5], x, 4, 0, 0, 0, stateInts[4]);
        }
        if ((stateInts[2] & 0x4000) != 0) {
            handleListPanel(2, graphics);
        } else if ((stateInts[2] & 0x8000) != 0) {
            handleListMode(2, graphics);
        }
        if ((stateInts[2] & 0x800) != 0) {
            paintHud(graphics);
        }
        // Icons need both 0x200000 and 0x400000. Mask bit 1 draws the right icon; bits 4 or 8 draw
        // one left icon, otherwise bit 2 draws another. Each is an 18-pixel cell from the HUD
        // strip at source x 54, 126 or 72.
        if ((stateInts[2] & 0x600000) == 6291456) {
            if ((stateInts[3] & 1) != 0) {
                GameEngine.drawStripRegion(graphics, stageImages[0], stateInts[33], stateInts[38] - 18 - 0, 20, 54, 0, 18, 18, 0);
            }
            if ((stateInts[3] & 0xc) != 0) {
                GameEngine.drawStripRegion(graphics, stageImages[0], stateInts[34], stateInts[38] - 18 - 0, 20, 126, 0, 18, 18, 0);
            } else if ((stateInts[3] & 2) != 0) {
                GameEngine.drawStripRegion(graphics, stageImages[0], stateInts[34], stateInts[38] - 18 - 0, 20, 72, 0, 18, 18, 0);
            }
        }
        if ((stateInts[2] & 0x100) == 0) {
            stateInts[2] &= ~0x40;
        }
        // 0x20000 turns the first paint into an automatic confirm.
        if ((stateInts[2] & 0x20000) != 0) {
            stateInts[2] |= 2;
        }
    }

    /**
     * Consumes one pending key for the active screen. A screen handler (flag 0x40000) sees the key
     * first and ends processing if it returns true; then the list handlers run; the default rules
     * apply only if neither claimed it. Returns true only when a screen handler claimed the key
     * and set nextState to -1.
     */
    public static final boolean handleTransition() {
        if (!GameScreen.keyPending) {
            return false;
        }
        GameScreen.keyPending = false;
        if (stateInts == null || (stateInts[2] & 1) == 0) {
            return false;
        }
        if ((stateInts[2] & 0x40000) != 0 && handleStageInput(GameScreen.lastKey, false, false)) {
            if (GameCanvas2.nextState == -1) {
                return true;
            }
            return false;
        }
        boolean handled = false;
        if ((stateInts[2] & 0x4000) != 0) {
            handled = handleListPanel(3, (Graphics) null);
        } else if ((stateInts[2] & 0x8000) != 0) {
            handled = handleListMode(3, (Graphics) null);
        }
        if (!handled) {
            // Key -6: a mask with bit 2 or 4 goes back; otherwise mask bit 8 confirms, taking the
            // selected row's high byte as the next screen.
            if (GameScreen.lastKey == -6) {
                if ((stateInts[3] & 6) != 0) {
                    stateInts[2] |= 4;
                } else if ((stateInts[3] & 8) != 0) {
                    if (itemList != null) {
                        // The cast through byte turns a high byte of 0xff into -1, which
                        // updateStage treats as quitting.
                        stateInts[0] = (byte) (itemList[stateInts[20]] >> 8);
                    }
                    stateInts[2] |= 2;
                }
            } else if (GameScreen.lastKey == -7 || GameScreen.lastKey == 8) {
                if ((stateInts[3] & 1) != 0) {
                    if (itemList != null) {
                        stateInts[0] = (byte) (itemList[stateInts[20]] >> 8);
                    }
                    stateInts[2] |= 2;
                }
            } else if (GameScreen.keyState == 2) {
                if ((stateInts[2] & 0x4000) != 0) {
                    stateInts[20]--;
                    if (stateInts[20] <= 0) {
                        stateInts[20] = 0;
                    }
                }
            } else if (GameScreen.keyState == 4 && (stateInts[2] & 0x4000) != 0) {
                stateInts[20]++;
                if (stateInts[20] >= stateInts[14]) {
                    stateInts[20] = stateInts[14] - 1;
                }
            }
        }
        // Any key requests a repaint.
        stateInts[2] |= 0x60;
        return false;
    }

    /**
     * Draws one button of 18-pixel tiles from the HUD strip: an end cap at source x 0, middle
     * tiles alternating between source x 18 and 36, and the cap again with transform 2. Width 80
     * rounds up to 5 tiles, so three middle tiles are drawn and the row spans 90 pixels.
     */
    static final void drawButtonRow(Graphics graphics, int x, int y, int width, int height, boolean leftAligned) {
        // x -1 centres the rounded width: in a 176-pixel view with width 80, x = (176 - 90) >> 1 =
        // 43.
        if (x == -1) {
            x = GameScreen.viewOffsetX + (GameScreen.viewWidth - (width + 18 - 1) / 18 * 18 >> 1);
        }
        int cursorX = x;
        // The selected row is shifted 4 pixels right unless exactly one row is visible.
        if (leftAligned && stateInts[15] != 1) {
            cursorX += 4;
        }
        int count = (width + 18 - 1) / 18 - 2;
        GameEngine.drawStripRegion(graphics, stageImages[0], cursorX, y, 20, 0, 0, 18, 18, 0);
        cursorX += 18;
        int step = 0;
        while (step < count) {
            GameEngine.drawStripRegion(graphics, stageImages[0], cursorX, y, 20, 18 + step % 2 * 18, 0, 18, 18, 0);
            step++;
            cursorX += 18;
        }
        GameEngine.drawStripRegion(graphics, stageImages[0], cursorX, y, 20, 0, 0, 18, 18, 2);
    }

    /**
     * Runs the entry logic of the screen in GameCanvas2.state and returns the item-list record to
     * load, which is target unless the screen picks its own. Besides choosing records it fills
     * text markers, sets next-screen slots and starts or loads games, so enterStage calls it once
     * per screen entry.
     */
    public static final int selectStageTarget(int target) {
        switch (GameCanvas2.state) {
            case 2:
                // menuFlags bit 1 chooses next screen 3 instead of 17.
                if ((menuFlags & 1) != 0) {
                    stateInts[0] = 3;
                    break;
                }
                stateInts[0] = 17;
                break;
            case 4:
                if ((menuFlags & 1) != 0) {
                    menuFlags &= ~1;
                }
                // Records 1 to 4 cover the combinations of a link and menuFlags bit 2: 1 neither,
                // 2 bit only, 3 link only, 4 both.
                if (appUrl != null) {
                    if ((menuFlags & 2) != 0) {
                        target = 4;
                    } else {
                        target = 3;
                    }
                } else if ((menuFlags & 2) != 0) {
                    target = 2;
                } else {
                    target = 1;
                }
                stateInts[11] = 2048;
                // Slot 40 points at the first key of the sequence matched by handleStageInput.
                stateInts[40] = 129;
                break;
            case 6:
                // Record 11, with the music and font lines filled through setStatusText kind 0,
                // which also saves the unfilled text for later refills.
                target = 11;
                setStatusText(5, 1, 0);
                break;
            case 7:
                // Shows the best total kept in the header at offset 9.
                GameScreen.replaceMarkers(0, 0, GameScreen.readIntLE(headerBytes, 9), null, 0, 0);
                break;
            // Screen 20 may switch its back target to 4 once (runFlags 0x4000), then falls into
            // screen 8's setup.
            case 20:
                if ((GameCanvas2.runFlags & 0x4000) != 0) {
                    stateInts[1] = 4;
                    GameCanvas2.runFlags &= ~0x4000;
                }
            case 8:
                {
                    // Fills three markers in order with the MIDlet-Name, MIDlet-Version and
                    // MIDlet-Vendor properties; slot 18 is the first line paintHud shows.
                    String appName = GameCanvas2.app.getAppProperty("MIDlet-Name");
                    GameScreen.replaceMarkers(0, 0, 0, appName.toCharArray(), 0, appName.length());
                    String appVersion = GameCanvas2.app.getAppProperty("MIDlet-Version");
                    GameScreen.replaceMarkers(0, 0, 0, appVersion.toCharArray(), 0, appVersion.length());
                    String appVendor = GameCanvas2.app.getAppProperty("MIDlet-Vendor");
                    GameScreen.replaceMarkers(0, 0, 0, appVendor.toCharArray(), 0, appVendor.length());
                    stateInts[18] = 0;
                    break;
                }
            case 14:
                // Bit 1 of the slot's first byte marks a stored game. Without it a fresh game is
                // built and written at once; otherwise the slot is read into varBytes.
                saveSlot = 0;
                if ((readSlotValue(saveSlot, 0, 8) & 1) == 0) {
                    menuFlags &= ~2;
                    initNewGame();
                    nextLevel();
                    break;
                }
                loadSlot();
                break;
            case 16:
                // Fills the options text with mode 0, saving the unfilled text first.
                setTitleText(0, 0);
                break;
            case 17:
                target = 23;
                break;
            case 18:
                // Shows the total stored in the slot at offset 5.
                GameScreen.replaceMarkers(0, 0, GameScreen.readIntLE(varBytes, 5), null, 0, 0);
                break;
            case 22:
                // Record 15 when the level is in state 23 or 12, record 14 otherwise; 0x10000000
                // makes listRows size the view to the panel.
                if (state != 23 && state != 12) {
                    target = 14;
                } else {
                    target = 15;
                }
                stateInts[2] |= 0x10000000;
                break;
            case 24:
                // Record 18 with only the music line filled (row 1).
                target = 18;
                setStatusText(1, 0, 0);
                stateInts[2] |= 0x10000000;
                break;
            default:
                if (GameCanvas2.state > 21) {
                    stateInts[2] |= 0x10000000;
                }
                break;
        }
        return target;
    }

    /**
     * Screen-specific key handling, called by handleTransition with the raw key and by
     * handleListPanel mode 3 with target 0 and both key tests already made. Returns true when it
     * consumed the key or scheduled an exit, in which case the default key rules are skipped.
     */
    public static final boolean handleStageInput(int target, boolean confirmKey, boolean leftSoftKey) {
        switch (GameCanvas2.state) {
            case 3:
                if (confirmKey) {
                    // The selected row becomes the font index and menuCursor (5 plus the index);
                    // assets are reloaded so the new font is used.
                    GameScreen.fontBaseIndex = stateInts[20];
                    menuCursor = 5 + GameScreen.fontBaseIndex;
                    GameCanvas2.releaseAssets();
                    GameCanvas2.loadMenuAssets();
                }
                break;
            case 4:
                {
                    if (target == 0) {
                        // A key sequence stored in stageInts from index 129 is matched step by
                        // step, and any wrong key restarts it. After stageInts[128] correct keys,
                        // screen 16 opens.
                        if (GameScreen.keyState != stageInts[stateInts[40]]) {
                            stateInts[40] = 129;
                        }
                        // Tested again after a reset, so a wrong key that equals the first key of
                        // the sequence starts a new attempt at once.
                        if (GameScreen.keyState == stageInts[stateInts[40]]) {
                            stateInts[40]++;
                            // With stageInts[128] = 4, the keys at 129 to 132 are needed: the
                            // fourth correct key moves slot 40 to 133, which exceeds 132, and
                            // opens screen 16.
                            if (stateInts[40] > 128 + stageInts[128]) {
                                stateInts[0] = 16;
                                stateInts[2] |= 2;
                                return true;
                            }
                        }
                    } else if ((target == -7 || target == 8) && appUrl != null && stateInts[20] == 1) {
                        GameCanvas2.nextState = -1;
                        openPlatformUrl(GameCanvas2.app, appUrl);
                        return true;
                    }
                    break;
                }
            case 6:
            case 24:
                {
                    int stepIdx;
                    int fromIdx;
                    int toIdx;
                    // Screen 6 works on rows 5 (music and font) in column 1; screen 24 on row 1
                    // (music only) in column 0.
                    if (GameCanvas2.state == 6) {
                        fromIdx = 0;
                        toIdx = 1;
                        stepIdx = 5;
                    } else {
                        fromIdx = 1;
                        toIdx = 0;
                        stepIdx = 1;
                    }
                    // The left key restores the unfilled text on screen 24 and saves menuFlags and
                    // menuCursor to the header.
                    if (leftSoftKey) {
                        if (fromIdx != 0) {
                            setStatusText(stepIdx, toIdx, 3);
                        }
                        writeHeader();
                        break;
                    }
                    // Only left or right (8, 0x10) without up or down (2, 4) change a setting.
                    if ((GameScreen.keyState & 0x18) != 0 && (GameScreen.keyState & 6) == 0) {
                        stateInts[2] |= 0x40;
                        int glyphCode = itemList[stateInts[20]] & 0xff;
                        int nextCode = toIdx + 2;
                        // nextCode starts at toIdx + 2 and is incremented by the compare, so on
                        // screen 6 row code 3 toggles music and code 4 cycles the font; on screen
                        // 24 code 2 toggles music.
                        if (glyphCode == nextCode++) {
                            boolean toggled = GameEngine.toggleMusic();
                            // When toggleMusic returns false on screen 6, the screen track is
                            // requested again with flags 6 so it restarts.
                            if (fromIdx == 0 && !toggled) {
                                requestMusic(stateInts[26], 6);
                            }
                            setStatusText(stepIdx, toIdx, 2);
                            // Mode 4 re-measures the list, since the filled text changed length.
                            handleListPanel(4, (Graphics) null);
                        }
                        if (fromIdx == 0 && glyphCode == nextCode) {
                            if ((GameScreen.keyState & 8) != 0) {
                                menuCursor--;
                                // menuCursor cycles through 5 to 9, and fontBaseIndex follows it as 0
                                // to 4.
                                if (menuCursor < 5) {
                                    menuCursor = 9;
                                }
                            } else {
                                menuCursor++;
                                if (menuCursor > 9) {
                                    menuCursor = 5;
                                }
                            }
                            // Changing the font needs the text released and reloaded around the
                            // asset reload; kind 0 then saves the freshly loaded text before
                            // filling its markers.
                            releaseScreenText();
                            GameScreen.fontBaseIndex = menuCursor - 5;
                            GameCanvas2.releaseAssets();
                            GameCanvas2.loadMenuAssets();
                            loadScreenText();
                            setStatusText(stepIdx, toIdx, 0);
                            handleListPanel(4, (Graphics) null);
                            GameCanvas2.runFlags |= 0x100000;
                        }
                        return true;
                    }
                    break;
                }
            case 9:
            case 17:
            case 25:
                if (confirmKey) {
                    // Confirm on screen 17 turns music off and asks for an audio restart, the left
                    // key there turns it on; confirm on screen 25 sets level state 2 with uiFlags
                    // 2, which makes runFrame leave to screen 15 instead of 4.
                    if (GameCanvas2.state == 17) {
                        GameEngine.setMusicEnabled(false);
                        GameCanvas2.requestAudioRestart(true);
                    } else if (GameCanvas2.state == 25) {
                        state = 2;
                        uiFlags |= 2;
                    }
                } else if (leftSoftKey && GameCanvas2.state == 17) {
                    GameEngine.setMusicEnabled(true);
                }
                break;
            case 10:
                // Confirm on row 1 clears the slot's used bit and writes it, so the next start
                // finds no stored game.
                if (confirmKey && stateInts[20] == 1) {
                    varBytes[0] &= ~1;
                    nextLevel();
                }
                break;
            case 16:
                // The left key applies the options: row 0's value v becomes selection v + 9 when v
                // is at least 1 (3 gives 12), and each of rows 1 to 4 is on when its high byte is
                // 1.
                if (leftSoftKey) {
                    int rowCount;
                    setMenuOptions(rowCount = stateInts[11] + (stateInts[11] >= 1 ? 9 : 0), (itemList[1] & 0xff00) >> 8 == 1, (itemList[2] & 0xff00) >> 8 == 1, (itemList[3] & 0xff00) >> 8 == 1, (itemList[4] & 0xff00) >> 8 == 1);
                } else if ((GameScreen.keyState & 0x18) != 0 && (GameScreen.keyState & 6) == 0) {
                    stateInts[2] |= 0x40;
                    int rowIdx;
                    if ((rowIdx = stateInts[20]) > 0) {
                        // On rows 1 to 4, left stores 0 and right stores 1 in the high byte while
                        // keeping the text line.
                        itemList[rowIdx] = (short) ((((GameScreen.keyState & 8) != 0 ? 0 : 1) << 8) + (itemList[rowIdx] & 0xff));
                        setTitleText(stateInts[11], 2);
                    } else {
                        // On row 0, left and right step the value within 0 to 21.
                        if ((GameScreen.keyState & 8) != 0) {
                            stateInts[11]--;
                            if (stateInts[11] < 0) {
                                stateInts[11] = 0;
                            }
                        } else {
                            stateInts[11]++;
                            if (stateInts[11] >= 22) {
                                stateInts[11] = 21;
                            }
                        }
                        setTitleText(stateInts[11], 2);
                    }
                }
                break;
            case 26:
                // Confirm sets level state 2 on screen 26 and 6 on screen 27; runFrame acts on
                // these after the menu has closed, since its state switch runs only without an
                // overlay.
                if (confirmKey) {
                    state = 2;
                }
                break;
            case 27:
                if (confirmKey) {
                    state = 6;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Screen-specific drawing, called before or after the list depending on flags 0x400 and 0x800.
     */
    public static final void paintHud(Graphics graphics) {
        int fontHeight = GameScreen.getFontHeight(stateInts[4]);
        switch (GameCanvas2.state) {
            case 4:
                // Screen 4 gets a gradient over the whole view in 16 steps.
                GameScreen.drawGradientRect(graphics, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight, 59135, 14589067, 16);
                break;
            case 8:
            case 20:
                {
                    int idx;
                    // Pages are runs of lines ended by a line beginning with '$'. The start line
                    // is clamped, and past the last line it stays on the last line and sets the
                    // back flag so the screen leaves.
                    if ((idx = stateInts[18]) < 0) {
                        idx = 0;
                    } else if (idx >= GameScreen.lines.length) {
                        idx = GameScreen.lines.length - 1;
                        stateInts[2] |= 4;
                    }
                    int startIdx = idx;
                    int lineLen = 0;
                    while (idx < GameScreen.lines.length && GameScreen.text[GameScreen.lines[idx] & 0xffff] != '$') {
                        idx++;
                        lineLen++;
                    }
                    if (GameScreen.frameTick != 0 && GameScreen.frameTick % 32 == 0) {
                        stateInts[18] = idx + 1;
                    }
                    // A measuring call with null graphics gives the value that, times the font
                    // height, is the page height; the second call centres the page vertically, so
                    // 4 rows of 10 pixels in a 208-pixel view start at y 84.
                    int lineWidth = GameScreen.drawFormattedText(null, startIdx, 0, 0, 11, lineLen << 24 | GameScreen.viewWidth, 0, 0);
                    GameScreen.drawFormattedText(graphics, startIdx, GameScreen.viewWidth >> 1, GameScreen.viewHeight - fontHeight * lineWidth >> 1, 11, lineLen << 24 | GameScreen.viewWidth, 0, 0);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Loads text resource 128 plus slot 9 and keeps its arrays so updateStage and paintFrame can
     * reselect it each frame.
     */
    static final void loadScreenText() {
        if (stateInts[9] == -1) {
            return;
        }
        GameScreen.setText((stateInts[9] & 0xff) + 128);
        currentText = GameScreen.text;
        currentLines = GameScreen.lines;
        // Flag 0x80000000 allocates a same-length buffer for swapText, needed by screens whose
        // markers are filled more than once.
        if ((stateInts[2] & 0x80000000) != 0) {
            textBackup = new char[GameScreen.text.length];
        }
    }

    static final void releaseScreenText() {
        GameScreen.clearText();
        currentText = null;
        currentLines = null;
        textBackup = null;
    }

    /**
     * Sets the view to the panel size and recomputes the soft-key positions against the full view
     * saved before the menu opened, so the icons stay at the screen's corners. With screen width
     * 240 and a saved width of 176 the left icon is at x 32 and the right at 190.
     */
    static final void layoutPanel(int viewW, int viewH, boolean centerAndClear) {
        GameScreen.setViewSize(viewW, viewH, centerAndClear);
        int offset = GameScreen.screenWidth - savedViewWidth >> 1;
        stateInts[34] = offset + 0;
        stateInts[33] = offset + savedViewWidth - 0 - 18;
        stateInts[38] = (GameScreen.screenHeight - savedViewHeight >> 1) + savedViewHeight;
    }

    /**
     * toBackup true copies the current GameScreen text into textBackup; false copies the backup
     * back over it.
     */
    static final void swapText(boolean toBackup) {
        char[] target;
        char[] source;
        if (toBackup) {
            target = textBackup;
            source = GameScreen.text;
        } else {
            target = GameScreen.text;
            source = textBackup;
        }
        // Both buffers are assumed to be as long as GameScreen.text. textBackup is allocated
        // to that length only in loadScreenText.
        for (int idx = 0; idx < GameScreen.text.length; idx++) {
            target[idx] = source[idx];
        }
    }

    /**
     * Fills the music and font markers of the current text. Kind 0 first saves the unfilled text,
     * any other kind restores it first, and kind 3 stops after restoring. Row bit 1 fills marker
     * col + 2 with line col when music is disabled or col + 1 when enabled; row bit 4 fills the
     * next marker with the font name at line menuCursor. Each lines entry holds the start offset
     * in its low 16 bits and the length in the high 16.
     */
    static final void setStatusText(int row, int col, int kind) {
        if (kind == 0) {
            swapText(true);
            if (kind == 1) {
                return;
            }
        } else {
            swapText(false);
            if (kind == 3) {
                return;
            }
        }
        int slot = col + 2;
        if ((row & 1) != 0) {
            int pick = !GameEngine.isMusicEnabled() ? col : col + 1;
            GameScreen.replaceMarkers(slot++, 0, 0, GameScreen.text, GameScreen.lines[pick] & 0xffff, GameScreen.lines[pick] >> 16);
        }
        if ((row & 4) != 0) {
            GameScreen.replaceMarkers(slot, 0, 0, GameScreen.text, GameScreen.lines[menuCursor] & 0xffff, GameScreen.lines[menuCursor] >> 16);
        }
    }

    static final void setTitleText(int value, int mode) {
        if (mode == 0) {
            swapText(true);
        } else {
            swapText(false);
        }
        int encoded = encodeRange(value);
        GameScreen.replaceMarkers(3, 0, encoded >> 16, null, 0, 0);
        GameScreen.replaceMarkers(3, 0, encoded & 0xffff, null, 0, 0);
        for (int row = 1; row < 5; row++) {
            int lineIdx;
            if (itemList != null) {
                lineIdx = (itemList[row] & 0xff00) >> 8 == 0 ? 1 : 2;
            } else {
                lineIdx = 1;
            }
            GameScreen.replaceMarkers(3 + row, 0, 0, GameScreen.text, GameScreen.lines[lineIdx] & 0xffff, GameScreen.lines[lineIdx] >> 16);
        }
    }

    /**
     * Scrolling text screens. Mode 0 measures the text in slot 13 wrapped to the view width minus
     * 18 and the side padding, and keeps the lines beyond one window as the scroll limit: 30 lines
     * with 10 fitting give 20. Mode 2 draws from scroll line slot 16 with markers when more text
     * lies above or below. Mode 3 scrolls one line per up or down key. It always returns false, so
     * the default key rules still run.
     */
    static final boolean handleListMode(int mode, Graphics graphics) {
        if (mode == 0) {
            stateInts[16] = 0;
            stateInts[17] = GameScreen.viewWidth - 18 - stateInts[36] * 2;
            int colorValue = 0xff000000 | stateInts[17];
            stateInts[14] = GameScreen.drawFormattedText(null, stateInts[13], 0, 0, 11, colorValue, 0, stateInts[4]);
            int rowsFit = listRows(0);
            stateInts[14] -= rowsFit;
            // This packs rows-that-fit into bits 16 to 23 and the width into the low bits, with
            // the top byte set as a flag for drawFormattedText.
            stateInts[11] = 0xff000000 | (rowsFit & 0xff) << 16 | stateInts[17];
        } else if (mode == 2) {
            GameScreen.drawFormattedText(graphics, stateInts[13], (GameScreen.viewWidth >> 1) - 1, stateInts[19], 11, stateInts[11], stateInts[16], stateInts[4]);
            if (stateInts[16] > 0) {
                GameScreen.drawChar(graphics, '\u00b2', GameScreen.viewWidth - stateInts[44] - GameScreen.drawChar(null, '\u00b2', 0, 0, stateInts[4], -1), 0 + stateInts[31] - 0 + stateInts[45], stateInts[4], -1);
            }
            if (stateInts[16] < stateInts[14]) {
                GameScreen.drawChar(graphics, '\u00b0', GameScreen.viewWidth - stateInts[44] - GameScreen.drawChar(null, '\u00b0', 0, 0, stateInts[4], -1), GameScreen.viewHeight - stateInts[32] - 2 - stateInts[45] - 6 - 1, stateInts[4], -1);
            }
        } else if (mode == 3) {
            if (GameScreen.keyState == 2) {
                if (stateInts[16] > 0) {
                    stateInts[16]--;
                }
            } else if (GameScreen.keyState == 4 && stateInts[16] < stateInts[14]) {
                stateInts[16]++;
            }
        }
        return false;
    }

    /**
     * Selectable lists. Mode 0 resets the selection and measures, mode 4 only re-measures after
     * the text changed, mode 2 draws, and mode 3 passes the key to handleStageInput. Slot 17 holds
     * the width, 15 the visible rows, 19 the top, 20 the selected row and 21 an extra gap between
     * rows.
     */
    static final boolean handleListPanel(int mode, Graphics graphics) {
        int lineHeight = 2 * stateInts[37] + GameScreen.getFontHeight(stateInts[4]);
        if (mode == 0 || mode == 4) {
            if (mode == 0) {
                // Button-style rows (0x800000) get a gap of -3, so consecutive 18-pixel buttons
                // overlap by 3 pixels.
                stateInts[21] = (stateInts[2] & 0x800000) != 0 ? -3 : 0;
                stateInts[20] = 0;
                stateInts[14] = itemList.length;
            }
            stateInts[17] = 0;
            for (int idx = 0; idx < itemList.length; idx++) {
                int textW;
                if ((textW = GameScreen.measureLine(stateInts[4], itemList[idx] & 0xff)) > stateInts[17]) {
                    stateInts[17] = textW;
                }
            }
            // The width is the widest row plus padding on both sides; plain lists are then capped
            // to the view width, button rows are not.
            stateInts[17] += 2 * stateInts[36];
            // 0x4000000 or 0x8000000 reserve 20 extra pixels for the selection markers.
            if ((stateInts[2] & 0xc000000) != 0) {
                stateInts[46] = 20;
            }
            int fitW;
            if ((stateInts[2] & 0x800000) == 0 && (fitW = GameScreen.viewWidth - 2 * stateInts[36]) < stateInts[17]) {
                stateInts[17] = fitW;
            }
            listRows(stateInts[37]);
            return false;
        }
        if (mode == 2) {
            int selY = 0;
            // firstRow keeps the selection in the last visible row once it passes the window: 10
            // rows, 4 visible, selection 6 gives firstRow 3, showing rows 3 to 6.
            int firstRow = stateInts[20] < stateInts[15] ? 0 : stateInts[20] - stateInts[15] + 1;
            int rowW;
            int rowX;
            int rowStep;
            if ((stateInts[2] & 0x800000) == 0) {
                rowW = stateInts[17] + stateInts[46];
                rowX = GameScreen.viewWidth - rowW >> 1;
                rowStep = lineHeight;
            } else {
                // Button width rounds up to whole 18-pixel tiles and each button row advances 18
                // pixels plus the gap.
                rowW = (stateInts[17] + stateInts[46] + 18 - 1) / 18 * 18;
                rowX = GameScreen.viewWidth - rowW >> 1;
                rowStep = 18;
                int startY = stateInts[19];
                if ((stateInts[2] & 0x800000) != 0) {
                    int scan = firstRow;
                    int shown = 0;
                    // Unselected buttons are drawn first and the selected one last at its
                    // remembered y, so it sits above its overlapping neighbours.
                    while (shown < stateInts[15] && scan < itemList.length) {
                        if (scan == stateInts[20]) {
                            selY = startY;
                        } else {
                            drawButtonRow(graphics, GameScreen.viewOffsetX + rowX, GameScreen.viewOffsetY + startY, rowW, 18, scan == stateInts[20]);
                        }
                        scan++;
                        shown++;
                        startY += 18 + stateInts[21];
                    }
                    drawButtonRow(graphics, GameScreen.viewOffsetX + rowX, GameScreen.viewOffsetY + selY, rowW, 18, true);
                }
            }
            int curY = stateInts[19];
            int scanIdx = firstRow;
            int shownRows = 0;
            while (shownRows < stateInts[15] && scanIdx < itemList.length) {
                // The selected label is skipped here and drawn after the highlight so the
                // highlight does not cover it.
                if (scanIdx == stateInts[20]) {
                    selY = curY;
                } else {
                    GameScreen.drawFormattedText(graphics, itemList[scanIdx] & 0xff, (GameScreen.viewWidth >> 1) - 1, curY + stateInts[37], 11, 0, 0, stateInts[4]);
                }
                scanIdx++;
                shownRows++;
                curY += rowStep + stateInts[21];
            }
            int markX;
            // Only multi-row button lists shift the selected label 4 pixels right, matching
            // drawButtonRow.
            if ((stateInts[2] & 0x800000) != 0 && stateInts[14] > 1) {
                markX = 4;
            } else {
                markX = 0;
            }
            // 0x4000000 draws one marker at the left, 0x8000000 two markers that move with
            // frameTick; otherwise a bar in the slot-8 colour highlights the row when there is
            // more than one row.
            if ((stateInts[2] & 0xc000000) != 0) {
                if ((stateInts[2] & 0x4000000) != 0) {
                    GameScreen.drawChar(graphics, '\u00b1', rowX + markX + 1, selY + stateInts[37], 0, -1);
                } else {
                    GameScreen.drawChar(graphics, '\u00b3', rowX + markX + (GameScreen.frameTick & 2), selY + stateInts[37], 0, -1);
                    GameScreen.drawChar(graphics, '\u00b1', rowX + markX + rowW - 10 - (GameScreen.frameTick & 2), selY + stateInts[37], 0, -1);
                }
            } else if (stateInts[14] > 1) {
                graphics.setColor(stateInts[8]);
                graphics.fillRect(GameScreen.viewOffsetX + 2, GameScreen.viewOffsetY + selY, GameScreen.viewWidth - 4, rowStep);
            }
            GameScreen.drawFormattedText(graphics, itemList[stateInts[20]] & 0xff, markX + (GameScreen.viewWidth >> 1) - 1, selY + stateInts[37], 11, 0, 0, stateInts[4]);
            // Scroll arrows appear only when not every row fits and are skipped one frame in 20 so
            // they blink: up while rows are hidden above, down while the selection is not the last
            // row.
            if (stateInts[15] != itemList.length && GameScreen.frameTick % 20 != 0) {
                if (firstRow > 0) {
                    GameScreen.drawChar(graphics, '\u00b2', 0, stateInts[19] - 0 - (6 + 2 * stateInts[45]), 0, GameScreen.viewWidth);
                }
                if (stateInts[20] < itemList.length - 1) {
                    GameScreen.drawChar(graphics, '\u00b0', 0, curY + stateInts[45] + 2, 0, GameScreen.viewWidth);
                }
            }
        } else if (mode == 3) {
            boolean moved;
            // -7 or 8 counts as confirm and -6 as the left key for handleStageInput.
            return moved = handleStageInput(0, GameScreen.lastKey == -7 || GameScreen.lastKey == 8, GameScreen.lastKey == -6);
        }
        return false;
    }

    /**
     * Works out how many rows fit and where the list starts (slot 19) for a given vertical padding
     * per row. A visible-row limit of 0 means all rows.
     */
    static final int listRows(int pad) {
        int rowH = 2 * pad + GameScreen.getFontHeight(stateInts[4]);
        stateInts[19] = 0;
        if (stateInts[15] == 0) {
            stateInts[15] = stateInts[14];
        }
        if ((stateInts[2] & 0x10000000) != 0) {
            // Screens with 0x10000000 first size the view to the panel; the width is rounded down
            // to even after adding 4, so a 93-pixel list gives (93 + 4) >> 1 << 1 = 96.
            panelWidth = stateInts[17] + stateInts[46] + 4 >> 1 << 1;
            panelHeight = stateInts[15] * rowH + 4;
            layoutPanel(panelWidth, panelHeight, false);
        }
        int rows = stateInts[15];
        int rowUnit = (stateInts[2] & 0x800000) != 0 ? 18 : rowH;
        // Gaps count only between rows: 5 rows of 12 with gap -3 give 5 * 9 + 3 = 48.
        int totalH = stateInts[14] * (rowUnit + stateInts[21]) - stateInts[21];
        int avail = GameScreen.viewHeight - stateInts[31] - stateInts[32];
        // When the list overflows or is limited, room for an arrow above and below (6 plus twice
        // slot 45 each) is reserved and the rows are cut to what fits: 120 pixels available,
        // 12-pixel rows and slot 45 at 0 give (120 - 12) / 12 = 9 rows.
        if (totalH > avail || stateInts[14] > stateInts[15]) {
            int padTotal;
            if (totalH > avail) {
                padTotal = 2 * (6 + 2 * stateInts[45]);
                if ((rows = (avail - padTotal) / (rowUnit + stateInts[21])) > stateInts[15]) {
                    rows = stateInts[15];
                }
            } else {
                padTotal = 2 * (6 + 2 * stateInts[45]);
                rows = stateInts[15];
            }
            stateInts[19] += 6 + 2 * stateInts[45];
            totalH = padTotal + ((rowUnit + stateInts[21]) * rows - stateInts[21]);
        }
        // Alignment code 14 anchors the list to the bottom margin; any other value centres it
        // between the margins.
        if (stateInts[41] == 14) {
            stateInts[19] += GameScreen.viewHeight - (stateInts[32] + totalH);
        } else {
            stateInts[19] += stateInts[31] + (avail - totalH) / 2 + pad;
        }
        return rows;
    }

    /**
     * Loads the level-wide tables and the speaker-name text, then creates the sprite objects and
     * the three permanent sprite resources; releaseGameTables undoes this.
     */
    static final void loadGameTables() {
        spriteCols = GameScreen.readIntArray(298);
        objectFlagTable = GameScreen.readIntArray(306);
        spriteIds = GameScreen.readShortArray(302);
        animTable = GameScreen.readShortArray(307);
        unitStats = GameScreen.readShortArray(297);
        objectStats = GameScreen.readShortArray(305);
        GameScreen.readByteArray(309);
        directionOrders = GameScreen.readByteArray(308);
        cellRecords = GameScreen.readShortArray(299);
        tradeRecords = GameScreen.readByteArray(296);
        GameScreen.setText(133);
        speakerChars = GameScreen.text;
        speakerLines = GameScreen.lines;
        createSprites();
        loadSpriteTables();
    }

    static final void releaseGameTables() {
        spriteCols = null;
        objectFlagTable = null;
        spriteIds = null;
        animTable = null;
        unitStats = null;
        objectStats = null;
        directionOrders = null;
        cellRecords = null;
        tradeRecords = null;
        speakerChars = null;
        speakerLines = null;
        destroySprites();
    }

    /**
     * sprites[0] is the player and 1 to 16 are map actors constructed with their own index; every
     * resource slot starts empty (-1).
     */
    static final void createSprites() {
        hudImages = new ImageCache[2];
        spriteSlots = new int[19];
        spawnParams = new int[12];
        sprites = new SpriteAnimator[17];
        sprites[0] = new Player2();
        for (int idx = 0; idx < 16; idx++) {
            sprites[1 + idx] = new MapActor(1 + idx);
        }
        for (int idx = 0; idx < spriteSlots.length; idx++) {
            spriteSlots[idx] = -1;
        }
        releaseSpriteSlots(true);
    }

    /**
     * Each sprite gets onDestroy before the arrays are dropped, after its resources were released.
     */
    static final void destroySprites() {
        releaseSpriteSlots(true);
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx] != null) {
                    sprites[idx].onDestroy();
                    sprites[idx] = null;
                }
            }
        }
        sprites = null;
        hudImages = null;
        spriteSlots = null;
        spawnParams = null;
    }

    /**
     * Loads a level over several frames, one step per call while state is 0: phase 0 the player
     * and effect pool, 1 the layout and spawn arrays, 2 sprite resources then spawn data, 3
     * timers, effects and the switch to a playing state. A cell change restarts at phase 1,
     * keeping the player object and effect pool.
     */
    static final void advanceLoadStep() {
        switch (phase) {
            case 0:
                releaseSpriteSlots(false);
                spawnPlayer();
                initProjectiles(15);
                break;
            case 1:
                enterLevel();
                initEnemyTables();
                break;
            case 2:
                // Mode 2 runs first to load the resources; mode 3 then fills the arrays sized in
                // phase 1.
                collectSpawns(2);
                collectSpawns(3);
                break;
            case 3:
                restartLevel();
                break;
            default:
                break;
        }
        phase++;
    }

    /**
     * all true frees everything; false keeps both HUD images and the three permanent sprite slots,
     * freeing only slots from 3 on.
     */
    static final void releaseSpriteSlots(boolean all) {
        if (hudImages != null) {
            for (int idx = all ? 0 : 2; idx < hudImages.length; idx++) {
                GameEngine.releaseStrip(hudImages[idx]);
                hudImages[idx] = null;
            }
        }
        if (spriteSlots != null) {
            for (int idx = all ? 0 : 3; idx < spriteSlots.length; idx++) {
                GameScreen.releaseCached(spriteSlots[idx], 3);
                spriteSlots[idx] = -1;
            }
        }
    }

    /**
     * Permanent resources: HUD image sets 27 and 45, and sprite slots 0 to 2 from the definition
     * ids at spriteIds 0, 2 and 4 with no palette.
     */
    static final void loadSpriteTables() {
        hudImages[0] = GameEngine.loadImages(27, 0);
        hudImages[1] = GameEngine.loadImages(45, 0);
        int idx = 0;
        for (int step = 0; step < 3; step++) {
            spriteSlots[step] = GameScreen.loadResource(spriteIds[idx + 0], -1, 3);
            idx += 2;
        }
    }

    /**
     * Sizes the parallel spawn arrays from the zone list of the layout just arranged, then resets
     * all 16 map actors.
     */
    static final void initEnemyTables() {
        int count = 0;
        int rec = 0;
        for (int idx = 0; idx < GameScreen.zoneCount; idx++) {
            int kind;
            // The count must match exactly the entries collectSpawns(3) writes: kind 0x8000
            // with a non-zero row, and kind 0xC000 with bit 0x1000 clear. Otherwise the arrays
            // overflow or leave trailing slots.
            if ((kind = GameScreen.zones[rec] & 0xe000) == 32768 && (GameScreen.zones[rec] & 0x1fe0) >> 5 != 0 || kind == 49152 && (GameScreen.zones[rec] & 0x1000) == 0) {
                count++;
            }
            rec += 5;
        }
        spawnFlags = new int[count];
        spawnHitPoints = new int[count];
        spawnData = new int[count];
        spawnPosX = new short[count];
        spawnPosY = new short[count];
        for (int idx = 0; idx < count; idx++) {
            // Every target starts with bit 1 set, which keeps it inactive until collectSpawns
            // or a later pass clears it.
            spawnFlags[idx] = 1;
        }
        for (int idx = 0; idx < 16; idx++) {
            MapActor actor;
            if ((actor = (MapActor) sprites[1 + idx]) != null) {
                actor.setDefaults();
            }
        }
    }

    /**
     * Frees the per-level sprite slots, lets each actor clear itself and drops the spawn arrays;
     * all also frees the permanent slots 0 to 2 and clears the player.
     */
    static final void clearSprites(boolean all) {
        for (int idx = 3; idx < spriteSlots.length; idx++) {
            GameScreen.releaseCached(spriteSlots[idx], 3);
            spriteSlots[idx] = -1;
        }
        int idx = 0;
        while (true) {
            if (idx >= 16) {
                if (all) {
                    for (int slot = 0; slot < 3; slot++) {
                        GameScreen.releaseCached(spriteSlots[slot], 3);
                        spriteSlots[slot] = -1;
                    }
                    for (int slot = 0; slot < 1; slot++) {
                        if (sprites[slot] != null) {
                            sprites[slot].onClear(all);
                        }
                    }
                }
                spawnFlags = null;
                spawnHitPoints = null;
                spawnData = null;
                spawnPosX = null;
                spawnPosY = null;
                return;
            }
            if (sprites[1 + idx] != null) {
                sprites[1 + idx].onClear(all);
            }
            idx++;
        }
    }

    /**
     * Walks the zone records (five shorts: kind and payload, then left, top, right, bottom) for
     * enemy (0x8000) and object (0xC000) entries not yet recorded as gone in the save bits. Mode 2
     * loads each needed sprite resource once; mode 3 writes the spawn arrays in zone order.
     */
    static final void collectSpawns(int mode) {
        int found = 0;
        int saveBit = -1;
        int rowIdx = -1;
        int typeCode = -1;
        short spriteType = -1;
        short paletteResId = -1;
        int startHitPoints = 0;
        int outIdx = 0;
        int rec = 0;
        int entryNum = 0;
        while (entryNum < GameScreen.zoneCount) {
            int payload = GameScreen.zones[rec] & 0x1fff;
            switch (GameScreen.zones[rec] & 0xe000) {
                case 32768:
                    // Enemies: bits 5 to 12 are the unit row (0 means none) and bits 0 to 4 the
                    // index within the cell's save bits.
                    if ((rowIdx = (payload & 0x1fe0) >> 5) == 0) {
                        break;
                    }
                    // Bit 1 of the row's fourth int selects type code 2 instead of 1; bit 2 sets
                    // stateFlags 0x400 and clears uiFlags 0x4000 for the level.
                    if ((spriteCols[rowIdx * 4 + 3] & 1) != 0) {
                        typeCode = 2;
                    } else {
                        typeCode = 1;
                    }
                    // The save bit is the cell's base from the descriptor plus the entry index;
                    // the cell index is the raw stored value of slot 28.
                    saveBit = enemySaveBit(readStateValue(28) - 80, (payload & 0x1f) >> 0);
                    if ((spriteCols[rowIdx * 4 + 3] & 2) != 0) {
                        stateFlags |= 0x400;
                        uiFlags &= ~0x4000;
                    }
                    // A set bit means the enemy is already recorded and is skipped; for a bit-2
                    // unit it also sets stateFlags 0x800.
                    if (GameScreen.getBit(varBytes, saveBit, 0, 1, enemyBitsOffset)) {
                        if ((stateFlags & 0x400) != 0) {
                            stateFlags |= 0x800;
                        }
                        break;
                    }
                    spriteType = unitStats[rowIdx * 16 + 0];
                    paletteResId = spriteIds[spriteType * 2 + 1];
                    // Starting hit points are ten times field 6: a value of 4 gives 40.
                    startHitPoints = unitStats[rowIdx * 16 + 6] * 10;
                    found = 1;
                    break;
                case 49152:
                    typeCode = 3;
                    // Objects: bits 6 to 11 are the row and bits 0 to 5 the save index; their save
                    // bits start at offset 132.
                    rowIdx = (payload & 0xfc0) >> 6;
                    if ((objectFlagTable[rowIdx * 2 + 0] & 0x2000) != 0) {
                        break;
                    }
                    saveBit = objectSaveBit(readStateValue(28) - 80, (payload & 0x3f) >> 0);
                    if (GameScreen.getBit(varBytes, saveBit, 0, 1, 132)) {
                        break;
                    }
                    spriteType = objectStats[rowIdx * 5 + 0];
                    paletteResId = spriteIds[spriteType * 2 + 1];
                    startHitPoints = 0;
                    found = 1;
                    break;
                default:
                    break;
            }
            if (found != 0) {
                found = 0;
                // A sprite type of -1 ends the whole scan, leaving later entries unwritten.
                if (spriteType == -1) {
                    return;
                }
                switch (mode) {
                    case 2:
                        if (spriteSlots[spriteType] == -1) {
                            short spriteDefId = spriteIds[spriteType * 2 + 0];
                            spriteSlots[spriteType] = GameScreen.loadResource(spriteDefId, paletteResId, 3);
                        }
                        // Type-1 rows may name a second unit row in field 9, whose sprite is
                        // loaded too.
                        if (typeCode == 1 && (rowIdx = unitStats[rowIdx * 16 + 9]) != -1) {
                            spriteType = unitStats[rowIdx * 16 + 0];
                            paletteResId = spriteIds[spriteType * 2 + 1];
                            short spriteDefId = spriteIds[spriteType * 2 + 0];
                            spriteSlots[spriteType] = GameScreen.loadResource(spriteDefId, paletteResId, 3);
                        }
                        break;
                    case 3:
                        {
                            // The spawn point is the horizontal middle and bottom row of the entry
                            // rectangle. Left 100 and right 140 give x 120, and bottom 60 gives y
                            // 59.
                            int midX = GameScreen.zones[rec + 1] + GameScreen.zones[rec + 3] >> 1;
                            int endY = GameScreen.zones[rec + 4] - 1;
                            spawnPosX[outIdx] = (short) midX;
                            spawnPosY[outIdx] = (short) endY;
                            // The packing puts the type in bits 24 to 31 and the row in bits 8 to
                            // 15. Bits 16 to 23 are later filled with the actor slot by
                            // updateSpawns.
                            spawnFlags[outIdx] = (typeCode & 0xff) << 24 | (rowIdx & 0xff) << 8 | 0;
                            spawnHitPoints[outIdx] = startHitPoints;
                            spawnData[outIdx] = saveBit;
                            outIdx++;
                            break;
                        }
                    default:
                        break;
                }
            }
            entryNum++;
            rec += 5;
        }
    }

    /**
     * Sets bit 1 so updateSpawns never brings the entry back; actors without an entry (-1) are
     * ignored.
     */
    static final void retireSpawn(MapActor actor) {
        if (actor.spawnSlot != -1) {
            spawnFlags[actor.spawnSlot] |= 1;
        }
    }

    /**
     * Each frame, brings spawn entries near the view to life and takes distant ones away, keeping
     * their state in the spawn arrays.
     */
    static final void updateSpawns() {
        // The active area is the main layer's view (layerInfo fields 10 to 13 read as x, y, width,
        // height) grown by 36 pixels on every side and by the player's negative elevation at the
        // bottom: x 100, y 50, width 176, height 208 span 64 to 312 and 14 to 294.
        int vx = 22 * GameScreen.mainLayer;
        int left = GameScreen.layerInfo[vx + 10] - 36;
        int top = GameScreen.layerInfo[vx + 11] - 36;
        int right = left + GameScreen.layerInfo[vx + 12] + 72;
        int bottom = top + GameScreen.layerInfo[vx + 13] - (player.elevation < 0 ? player.elevation : 0) + 72;
        // Bit 4 is rebuilt from scratch every frame below.
        for (int idx = 0; idx < spawnFlags.length; idx++) {
            spawnFlags[idx] &= ~4;
        }
        // Free actors (no spawn entry, no flag 0x400) outside the area are stopped; if one matches
        // the tracked unit, the status bar hides that unit's bar.
        for (int idx = 0; idx < 16; idx++) {
            MapActor actor;
            if ((actor = (MapActor) sprites[1 + idx]) != null && actor.spawnSlot == -1 && (actor.stateFlags & 0x400) == 0) {
                int actorX = actor.anchorX >> 8;
                int actorY = actor.anchorY >> 8;
                if (right < actorX || bottom < actorY || left > actorX || top > actorY) {
                    if (actor.maxHp >= trackedUnitInfo[3] && trackedUnitInfo[2] == actor.hitPoints) {
                        trackedUnitInfo[3] = 0;
                    }
                    actor.stopMoving();
                }
            }
        }
        int rec = 0;
        // Kind-0 zones are areas: entries inside an area overlapping the active area get bit 4,
        // unless they are retired (1) or live (2).
        for (int step = 0; step < GameScreen.zoneCount; step++) {
            int kind;
            if ((kind = GameScreen.zones[rec] & 0xe000) == 0) {
                rec++;
                short rectLeft = GameScreen.zones[rec++];
                short rectTop = GameScreen.zones[rec++];
                short rectRight = GameScreen.zones[rec++];
                short rectBottom = GameScreen.zones[rec++];
                if (right >= rectLeft && bottom >= rectTop && left <= rectRight && top <= rectBottom) {
                    for (int hit = 0; hit < spawnFlags.length; hit++) {
                        if ((spawnFlags[hit] & 5) == 0 && spawnPosX[hit] >= rectLeft && spawnPosX[hit] <= rectRight && spawnPosY[hit] >= rectTop && spawnPosY[hit] <= rectBottom) {
                            spawnFlags[hit] |= 4;
                        }
                    }
                }
            } else {
                rec += 5;
            }
        }
        // Live entries whose area left the active area are despawned: a pending push is applied,
        // then hit points and position (the home position with flag 0x200) are stored so the entry
        // comes back in the same state.
        for (int idx = 0; idx < spawnFlags.length; idx++) {
            if ((spawnFlags[idx] & 1) == 0 && (spawnFlags[idx] & 2) != 0 && (spawnFlags[idx] & 4) == 0) {
                int spriteIdx = spawnFlags[idx] >> 16 & 0xff;
                MapActor actor;
                if ((((actor = (MapActor) sprites[spriteIdx]).flags2 & 0x800) == 0 || (actor.stateFlags & 0x2000000) != 0) && (actor.stateFlags & 0x400) == 0 && (actor.flags3 & 0x40) == 0) {
                    if ((actor.actionState & 0xc) != 0) {
                        actor.anchorX += actor.actionTicks * actor.pushX;
                        actor.anchorY += actor.actionTicks * actor.pushY;
                    }
                    spawnHitPoints[idx] = actor.hitPoints;
                    if ((actor.flags2 & 0x200) != 0) {
                        spawnPosX[idx] = (short) (actor.homeX >> 8);
                        spawnPosY[idx] = (short) (actor.homeY >> 8);
                    } else {
                        spawnPosX[idx] = (short) (actor.anchorX >> 8);
                        spawnPosY[idx] = (short) (actor.anchorY >> 8);
                    }
                    actor.stopMoving();
                    onSpriteKilled(-1, (MapActor) null);
                    spawnFlags[idx] &= ~2;
                    if (actor.maxHp >= trackedUnitInfo[3] && trackedUnitInfo[2] == actor.hitPoints) {
                        trackedUnitInfo[3] = 0;
                    }
                    // Actors flagged 0x20000 are retired as they despawn.
                    if ((actor.stateFlags & 0x20000) != 0) {
                        retireSpawn(actor);
                    }
                }
            }
        }
        // Entries in view that are neither retired, live nor flagged 0x10 are spawned with their
        // stored hit points, and the actor index goes into bits 16 to 23. When all 16 actors are
        // busy the pass stops and the rest wait for a later frame.
        for (int idx = 0; idx < spawnFlags.length; idx++) {
            if ((spawnFlags[idx] & 0x11) == 0 && (spawnFlags[idx] & 2) == 0 && (spawnFlags[idx] & 4) != 0) {
                int typeId = spawnFlags[idx] >> 24 & 0xff;
                int spriteSel = spawnFlags[idx] >> 8 & 0xff;
                int spawnIdx;
                if ((spawnIdx = spawnActor(spawnPosX[idx] << 8, spawnPosY[idx] << 8, typeId, -1, spriteSel, spawnData[idx], false)) == -1) {
                    return;
                }
                MapActor actor;
                (actor = (MapActor) sprites[spawnIdx]).spawnSlot = (byte) idx;
                actor.targetId = spawnData[idx];
                actor.hitPoints = spawnHitPoints[idx];
                spawnFlags[idx] &= ~0xff0000;
                spawnFlags[idx] |= (spawnIdx & 0xff) << 16;
                spawnFlags[idx] |= 2;
            }
        }
    }

    /**
     * Binds a sprite object to a cached resource and resets its state; cacheIndex must be a loaded
     * slot.
     */
    static final void assignSprite(int actorKind, int index, int cacheIndex) {
        sprites[index].actorKind = actorKind;
        sprites[index].frameData = (byte[]) GameScreen.cacheObjects[cacheIndex];
        sprites[index].resetState(-65536);
    }

    /**
     * Returns true as soon as any of the 16 actors has stateFlags bit 8 clear, which spawnActor
     * treats as free, and false only when all 16 are in use.
     */
    public static final boolean hasLivingEnemy() {
        for (int idx = 0; idx < 16; idx++) {
            MapActor actor;
            if (((actor = (MapActor) sprites[1 + idx]).stateFlags & 8) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts actors with both stateFlags bits 8 and 0x200 set.
     */
    public static final int countDefeatedEnemies() {
        int count = 0;
        for (int idx = 0; idx < 16; idx++) {
            MapActor actor;
            if (((actor = (MapActor) sprites[1 + idx]).stateFlags & 0x208) == 520) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every slot starts free (-1), and the counters and cursor restart at 0.
     */
    static final void initProjectiles(int size) {
        projPos = new int[size];
        projMeta = new int[size];
        for (int idx = 0; idx < projPos.length; idx++) {
            projPos[idx] = -1;
        }
        projCursor = 0;
        specialCount = 0;
        normalCount = 0;
    }

    static final void releaseProjectiles() {
        projPos = null;
        projMeta = null;
    }

    /**
     * Adds an entry to the effect ring. Type 5 is capped at 3 live entries and then recycles a
     * type-5 slot found from the cursor; other types are dropped once 12 are live; otherwise the
     * cursor walks to the first free slot.
     */
    static final void addProjectile(int dx, int x, int y, int dir, int kind, int life, int type) {
        int scan = 0;
        if (type == 5 && specialCount >= 3) {
            // Once three type-5 entries exist, the cursor looks for an existing type-5 slot and
            // overwrites it instead of taking a free one. The type is stored at bits 13 to 15.
            for (; scan < projPos.length && (projMeta[projCursor] >> 13 & 7) != 5; scan++) {
                projCursor++;
                if (projCursor >= projPos.length) {
                    projCursor = 0;
                }
            }
            // A live entry that is replaced stops being counted.
            if (projPos[projCursor] != -1) {
                specialCount--;
            }
        } else {
            if (type != 5 && normalCount >= 12) {
                return;
            }
            for (; scan < projPos.length && projPos[projCursor] != -1; scan++) {
                projCursor++;
                if (projCursor >= projPos.length) {
                    projCursor = 0;
                }
            }
        }
        // Type 5 lives 10 frames; its x gets a random spread of about the kind argument around x
        // (x 50 with kind 10 lands near 45 to 55), and its y is raised by the life argument.
        if (type == 5) {
            projMeta[projCursor] = 10;
            int spread = GameScreen.randomInRange(0, kind) - (kind >> 1);
            projPos[projCursor] = x + spread << 16 | y - life & 0xffff;
            specialCount++;
        } else {
            // Other types store their starting frame in the low byte.
            projMeta[projCursor] = life & 0xff;
            projPos[projCursor] = x << 16 | y & 0xffff;
            normalCount++;
        }
        // Packs type into bits 13 to 15 and direction into 8 to 12; bits 16 and up hold the
        // absolute dx, which type 5 draws as a number.
        projMeta[projCursor] |= ((type & 7) << 5 | dir & 0x1f) << 8;
        projMeta[projCursor] |= (Math.abs(dx) & 0xffff) << 16;
    }

    static final void clearProjectiles() {
        projCursor = 0;
        specialCount = 0;
        normalCount = 0;
        for (int idx = 0; idx < projPos.length; idx++) {
            projPos[idx] = -1;
        }
    }

    /**
     * Draws and advances every live entry once per call, so effect speed follows the paint rate;
     * nothing is drawn while a menu overlay is open.
     */
    static final void paintProjectiles(Graphics graphics) {
        if ((stateFlags & 4) != 0) {
            return;
        }
        for (int idx = 0; idx < projPos.length; idx++) {
            if (projPos[idx] != -1) {
                int px = projPos[idx] >> 16;
                int py = projPos[idx] & 0xffff;
                int screenX = GameScreen.viewOffsetX + GameScreen.layerScreenX(GameScreen.mainLayer, px);
                int screenY = GameScreen.viewOffsetY + GameScreen.layerScreenY(GameScreen.mainLayer, py);
                int frameA = (projMeta[idx] & ~0xffff) >> 16;
                int kind = projMeta[idx] >> 13 & 7;
                int sub = projMeta[idx] >> 8 & 0x1f;
                if (kind == 5) {
                    int life = projMeta[idx] & 0xff;
                    // Type 5 draws its number, then a sprite from slot 1 after it, and rises 5
                    // pixels per frame until its 10 frames run out.
                    GameScreen.drawSpriteFrame(graphics, GameScreen.drawNumber(graphics, frameA, screenX + 0 - GameScreen.viewOffsetX, screenY - GameScreen.viewOffsetY, 0, false, -1, 0), screenY - GameScreen.viewOffsetY, 0, 0, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
                    if (--life <= 0) {
                        projPos[idx] = -1;
                        specialCount--;
                    } else {
                        py -= 5;
                        projPos[idx] = (projPos[idx] & ~0xffff) + (py & 0xffff);
                        projMeta[idx] = (projMeta[idx] & ~0xff) + (life & 0xff);
                    }
                } else {
                    int life = (byte) (projMeta[idx] & 0xff);
                    int dxPos = px;
                    int dyPos = py;
                    if (kind == 3) {
                        // Type 3 orbits its origin: the radius grows by 7 per frame and the angle
                        // turns by 2, starting at 32, 96, -32 or -96 by direction; at frame 4 the
                        // radius is 28 and direction 0's angle is 24.
                        int spanA = 9 * life - (life << 1);
                        int spanB = (life << 2) - (life << 1);
                        switch (sub) {
                            case 0:
                                dxPos = px + GameEngine.scaleSin(spanA, 32 - spanB);
                                dyPos = py + GameEngine.scaleCos(spanA, 32 - spanB);
                                break;
                            case 1:
                                dxPos = px + GameEngine.scaleSin(spanA, 96 - spanB);
                                dyPos = py + GameEngine.scaleCos(spanA, 96 - spanB);
                                break;
                            case 2:
                                dxPos = px + GameEngine.scaleSin(spanA, -32 - spanB);
                                dyPos = py + GameEngine.scaleCos(spanA, -32 - spanB);
                                break;
                            case 3:
                                dxPos = px + GameEngine.scaleSin(spanA, -96 - spanB);
                                dyPos = py + GameEngine.scaleCos(spanA, -96 - spanB);
                                break;
                            default:
                                break;
                        }
                    }
                    // The slot is freed once drawSpriteFrame returns true; directions other than 0
                    // use transform 2.
                    boolean gone = GameScreen.drawSpriteFrame(graphics, GameScreen.layerScreenX(GameScreen.mainLayer, dxPos), GameScreen.layerScreenY(GameScreen.mainLayer, dyPos), animTable[91 + kind], life, -1, true, sub == 0 ? 0 : 2, (byte[]) GameScreen.cacheObjects[spriteSlots[2]]);
                    life++;
                    if (gone) {
                        projPos[idx] = -1;
                        normalCount--;
                    } else {
                        projMeta[idx] = (projMeta[idx] & ~0xff) + (life & 0xff);
                        projPos[idx] = px << 16 | py & 0xffff;
                    }
                }
            }
        }
    }

    /**
     * 9 plus the first stat byte: a stat of 2 gives 11.
     */
    static final int playerMaxHitPoints() {
        return 9 + varBytes[30];
    }

    /**
     * Prepares per-level working state before loading: HUD text 142, working arrays and initial
     * flags. stateFlags starts as 0x203 and uiFlags as 0x800, so the loading bar shows until a
     * state is chosen.
     */
    static final void initPlayerState() {
        GameScreen.setText(142);
        hudChars = GameScreen.text;
        hudIndices = GameScreen.lines;
        trackedUnitInfo = new short[6];
        particles = new int[84];
        drawOrder = new int[20];
        pendingAction = -1;
        GameCanvas2.runFlags &= ~0x4000;
        // exitTarget starts as the stored previous cell.
        exitTarget = readStateValue(29);
        stateFlags = 515;
        uiFlags = 2048;
        state = 0;
        selectedStat = 0;
        statValues = new int[3];
        // statValues starts as a copy of the three stat bytes.
        for (int idx = 0; idx < statValues.length; idx++) {
            statValues[idx] = varBytes[30 + idx];
        }
        phase = 0;
        GameScreen.shakeY = 0;
        GameScreen.shakeX = 0;
        showHint = false;
        showTimer = false;
        selectedSlot = -1;
        scrollOffset = -1;
        targetHpBarWidth = 0;
        markerStart = -1;
        playerHpBarWidth = 0;
    }

    /**
     * Writes the slot through resetLevel, then frees what initPlayerState and the level allocated;
     * the sprite objects and permanent slots remain.
     */
    static final void leaveLevel() {
        resetLevel(false);
        releaseSpriteSlots(false);
        releaseProjectiles();
        player = null;
        GameScreen.clearText();
        hudChars = null;
        hudIndices = null;
        trackedUnitInfo = null;
        particles = null;
        drawOrder = null;
        statValues = null;
        state = 0;
        GameCanvas2.runFlags |= 0x100000;
    }

    /**
     * Frees layers, per-level sprites and stage images, requests a black clear (0x200), and writes
     * the slot through restoreLevel; it always returns true.
     */
    static final boolean resetLevel(boolean all) {
        GameScreen.releaseLayers();
        clearSprites(all);
        if (bgImage != null) {
            GameEngine.releaseStrip(bgImage);
            bgImage = null;
        }
        if (frameImage != null) {
            GameEngine.releaseStrip(frameImage);
            frameImage = null;
        }
        stateFlags |= 0x200;
        boolean restored;
        return restored = restoreLevel(false);
    }

    /**
     * fresh copies the stored return point (slots 26, 27) into the current and previous cell (28,
     * 29) first; in both cases the slot is then written and saved.
     */
    static final boolean restoreLevel(boolean fresh) {
        if (fresh) {
            writeStateValue(28, readStateValue(26));
            writeStateValue(29, readStateValue(27));
        }
        nextLevel();
        return true;
    }

    /**
     * Binds sprite 0 to slot 0, applies zeroed spawn parameters and caches it as player;
     * stateFlags 2 makes paintStatusBar recompute the player bar.
     */
    static final void spawnPlayer() {
        assignSprite(0, 0, spriteSlots[0]);
        sprites[0].setDefaults();
        spawnParams[0] = 0;
        spawnParams[1] = 0;
        sprites[0].applySpawnParams(spawnParams);
        player = (Player2) sprites[0];
        stateFlags |= 2;
    }

    /**
     * Arranges the layout for the current cell and resets per-cell counters; cell kinds 16, 18,
     * 22, 24 and 25 show the loading bar.
     */
    static final void enterLevel() {
        // Clears per-cell flags 0x40, 0x100, 0x400 and 0x4000; uiFlags keeps only 0x800.
        stateFlags &= ~0x4540;
        uiFlags &= 0x800;
        int startCell;
        int cellType;
        if ((cellType = getLevelState(startCell = readStateValue(28))) == 16 || cellType == 18 || cellType == 25 || cellType == 22 || cellType == 24) {
            uiFlags |= 0x800;
        }
        GameScreen.arrangeLayers(startCell, 0, 0, getLevelState(startCell) == 23);
        selectedSlot = startCell - cellRecords[0];
        // Kind-23 cells become the return point, and each 0x4000 zone (bit 0x1000 clear) leading
        // to a cell outside kinds 21 to 25 gets a tile for that cell's stored rating r, tile 19 -
        // r, so rating 3 gives tile 16 at the zone's 12-pixel tile.
        if (cellType == 23) {
            writeStateValue(26, readStateValue(28));
            writeStateValue(27, readStateValue(29));
            int scanIdx = 0;
            int rec = 0;
            while (rec < GameScreen.zoneCount) {
                int payload = GameScreen.zones[scanIdx] & 0x1fff;
                int kindBits;
                int cellId;
                int cellCode;
                if ((kindBits = GameScreen.zones[scanIdx] & 0xe000) == 16384 && (payload & 0x1000) == 0 && ((cellCode = getLevelState(cellId = payload & 0x1ff)) < 21 || cellCode > 25)) {
                    int coinIdx = cellId - cellRecords[0] - 10 + 75;
                    if (varBytes[coinIdx] > 0) {
                        int cellX = GameScreen.zones[scanIdx + 1] / 12;
                        int cellY = GameScreen.zones[scanIdx + 2] / 12;
                        GameEngine.setTile(GameScreen.tileLayers[GameScreen.mainLayer * 1], cellX, cellY, 18 - varBytes[coinIdx] + 1, 0, false);
                    }
                }
                rec++;
                scanIdx += 5;
            }
        }
        GameScreen.initOccupancy(GameScreen.mainLayer);
        actionDelay = 0;
        // Event codes start at 128, so layout event 5 becomes pending action 133.
        if (GameScreen.layoutEventId == -1) {
            pendingAction = -1;
        } else {
            pendingAction = GameScreen.layoutEventId + 128;
        }
        GameScreen.scrollSpeed = 0;
        GameScreen.scrollY = 0;
        GameScreen.scrollX = 0;
        timeUsed = 0;
        frameCount = 0;
        eventStep = 0;
        // Hides the tracked-unit bar.
        trackedUnitInfo[3] = 0;
    }

    static final int getLevelState(int cell) {
        // Each cell has a 7-short record in cellRecords, starting after the base id stored at
        // index 0. Field 1 is the cell kind.
        int idx = (cell - cellRecords[0]) * 7 + 1;
        // With base 117 and cell 120 the kind is read from index 22.
        return cellRecords[idx];
    }

    /**
     * Final load step: sets the time budget (field 3 for kinds 16 to 20, else 0) and the stage
     * effect flags (field 5), spawns the player, builds effects and the first draw list, and picks
     * the level state.
     */
    static final void restartLevel() {
        int startCell = readStateValue(28) - cellRecords[0];
        int cellKind;
        if ((cellKind = getLevelState(readStateValue(28))) >= 16 && cellKind <= 20) {
            timeBudget = cellRecords[startCell * 7 + 3];
        } else {
            timeBudget = 0;
        }
        drawCount = 0;
        stageFlags = cellRecords[startCell * 7 + 5];
        player.spawn();
        initStageEffects();
        clearProjectiles();
        selectLevelMode();
        // With no layout music and no pending event, caches are cleared and runFlags 0x100000 set.
        int notStarted = !requestMusic(GameScreen.layoutMusicId, 2) ? 1 : 0;
        if (pendingAction == -1 && notStarted != 0) {
            GameEngine.clearCache(2);
            GameCanvas2.runFlags |= 0x100000;
        }
        // -1 means no rating and no held exit yet.
        ratingLevel = -1;
        pendingEvent = -1;
        stateFlags |= 2;
        // Clears stateFlags 0x1, 0x4 and 0x40000000 and keeps every other bit.
        stateFlags &= 0xbffffffa;
        // Makes paintScene skip one frame after the restart.
        uiFlags |= 0x1000;
        GameScreen.clearInputState();
        menuFlags |= 2;
        buildDrawOrder(false);
    }

    /**
     * State 6 is left as is; otherwise kind-23 cells use state 23 with a 24-frame player action
     * timer, uiFlags 0x200 (set when a failure dialog opened) selects state 6, and everything else
     * plays in state 10.
     */
    static final void selectLevelMode() {
        if (state == 6) {
            return;
        }
        int startCell = readStateValue(28) - cellRecords[0];
        if (cellRecords[startCell * 7 + 1] == 23) {
            player.actionTimer = 24;
            state = 23;
        } else if ((uiFlags & 0x200) != 0) {
            state = 6;
        } else {
            state = 10;
        }
        stateFlags &= ~0x80000;
    }

    /**
     * Handles an exit event: bits 0 to 8 are the target cell, bits 9 and 10 a direction, bit 11
     * marks a guarded exit. Returns true while the exit is held, for example until a rating is
     * shown or time runs out, and false once exitTarget is set and stateFlags 8 tells tickPlayer
     * to leave.
     */
    static final boolean handleMoveEvent(int event) {
        int isBlocked = (event & 0x800) != 0 ? 1 : 0;
        int dirBits = event >> 9 & 3;
        int cellKind = getLevelState(readStateValue(28));
        int request = 0;
        // An unguarded exit on any kind but 18 is taken at once.
        if (isBlocked == 0 && cellKind != 18) {
            stateFlags &= ~0x40;
        } else {
            // Kinds 21 to 25 never compute a rating; they wait for stateFlags 0x100000.
            if (cellKind < 21 || cellKind > 25) {
                // Kind 16 rates once stateFlags 0x800 is set and the player lacks 0x1000000; kind
                // 19 when its time is up; kind 18 allows the exit when time is up or the exit is
                // unguarded; other kinds rate immediately.
                if (cellKind == 16) {
                    if ((stateFlags & 0x800) != 0 && (player.stateFlags & 0x1000000) == 0) {
                        request = 1;
                        stateFlags &= ~0x800;
                    }
                } else if (cellKind == 19) {
                    if (timeBudget - timeUsed <= 0) {
                        request = 1;
                    }
                } else if (cellKind == 18) {
                    if (timeBudget - timeUsed <= 0 || isBlocked == 0) {
                        stateFlags |= 0x100000;
                    }
                } else {
                    request = 1;
                }
                // A rating of -1 is a failure: kind 15 respawns the player and dialog 157 opens
                // once per cell through uiFlags 0x200. Otherwise uiFlags 0x400 sends runFrame to
                // state 11, which calls this again with the held event until the key press there
                // sets 0x100000.
                if (request != 0 && state != 11 && player.actionState != 6) {
                    ratingLevel = computeRating();
                    if (ratingLevel == -1) {
                        if (cellKind == 15) {
                            player.respawn();
                        }
                        if ((uiFlags & 0x200) == 0) {
                            uiFlags |= 0x200;
                            openDialog(157);
                        }
                    } else {
                        uiFlags |= 0x400;
                        pendingEvent = event;
                        // Clears the latch that paintMainMenu sets when its animation is done, so
                        // it plays again.
                        if ((stateFlags & 0x40000000) != 0) {
                            stateFlags &= 0xbfffffff;
                        }
                    }
                }
            }
            selectedSlot = (event & 0x1ff) - cellRecords[0];
            if ((stateFlags & 0x100000) == 0) {
                return true;
            }
            stateFlags |= 0x40;
        }
        // Event 0x0A83 keeps cell 131 and direction 1.
        exitTarget = event & 0x1ff;
        exitTarget |= (dirBits & 3) << 9;
        // Sets 0x8 (leave), 0x200 (black clear) and 0x10000, and clears 0x1000, 0x100000 and
        // 0x800000.
        stateFlags |= 0x10208;
        stateFlags &= ~0x901000;
        return false;
    }

    /**
     * Consumes one pending key for the level. With a dialog open the key goes only to the text
     * box; otherwise each state reads its own keys, with keyState bit 1 as the action key.
     */
    static final void processInput() {
        if (!GameScreen.keyPending) {
            return;
        }
        GameScreen.keyPending = false;
        if ((stateFlags & 0x80) != 0) {
            GameScreen.handleTextInput(GameScreen.lastKey);
            return;
        }
        switch (state) {
            case 10:
            case 18:
                {
                    // During animation frame 2 the soft key is ignored.
                    if (GameScreen.animFrame == 2) {
                        GameScreen.lastKey = 0;
                    }
                    if ((GameScreen.keyState & 1) != 0 && (player.stateFlags & 0x400000) == 0) {
                        // The action key over an overlapping zone queues its event (128 plus the
                        // zone's low 12 bits) with no delay, when stateFlags 0x400000 is set.
                        if (GameScreen.overlapZone != -1 && (stateFlags & 0x80) == 0 && (stateFlags & 0x400000) != 0) {
                            actionDelay = 0;
                            pendingAction = 128 + ((GameScreen.overlapZone & 0xffff) >> 0 & 0xfff);
                            return;
                        }
                        break;
                    }
                    // Key -7 opens the pause menu unless the player is in action state 6.
                    tryEnterMenu(GameScreen.lastKey == -7 && player.actionState != 6);
                    return;
                }
            case 11:
                if ((GameScreen.keyState & 1) != 0) {
                    // State 11: the action key stores the rating and lets the held exit proceed.
                    awardScore(ratingLevel);
                    stateFlags |= 0x100000;
                    return;
                }
                break;
            case 12:
                // Card state: -6, -7 or the action key closes it and returns to state 23; -7 or
                // the action key also allow the exit, while -6 queues the player's map event
                // instead.
                if (GameScreen.lastKey != -6 && GameScreen.lastKey != -7 && (GameScreen.keyState & 1) == 0) {
                    break;
                }
                showHint = false;
                state = 23;
                if (GameScreen.lastKey != -7 && (GameScreen.keyState & 1) == 0) {
                    if (GameScreen.lastKey == -6) {
                        stateFlags |= 0x20000000;
                    }
                } else {
                    stateFlags |= 0x100000;
                }
                // Clears uiFlags 0x4, 0x8 and 0x20 so the card is drawn again next time.
                uiFlags &= ~0x2c;
                return;
            case 13:
                {
                    // Exactly one point must be placed before confirming: up and down pick a stat,
                    // left removes a placed point, right adds one while none is placed and the
                    // stat stays below 5. With stat byte 4 one point gives 5.
                    int total = statValues[0] + statValues[1] + statValues[2];
                    if ((GameScreen.keyState & 1) == 0 && GameScreen.lastKey != -7 || total != 1) {
                        if ((GameScreen.keyState & 4) != 0) {
                            selectedStat = (selectedStat + 1) % 3;
                            return;
                        }
                        if ((GameScreen.keyState & 2) != 0) {
                            selectedStat--;
                            if (selectedStat < 0) {
                                selectedStat = 2;
                                return;
                            }
                            break;
                        }
                        if ((GameScreen.keyState & 8) != 0 && statValues[selectedStat] > 0) {
                            statValues[selectedStat]--;
                            return;
                        }
                        if ((GameScreen.keyState & 0x10) != 0 && total < 1 && statValues[selectedStat] + varBytes[30 + selectedStat] < 5) {
                            statValues[selectedStat]++;
                            return;
                        }
                        break;
                    }
                    // The confirm is applied by runFrame in state 13 through 0x80000000.
                    stateFlags |= 0x80000000;
                    return;
                }
            case 23:
                {
                    if (GameScreen.animFrame == 2) {
                        GameScreen.lastKey = 0;
                    }
                    // The action key on a shown hint opens the card (state 12).
                    if ((GameScreen.keyState & 1) != 0 && showHint) {
                        showHint = false;
                        stateFlags |= 2;
                        state = 12;
                        return;
                    }
                    tryEnterMenu(GameScreen.lastKey == -7 && player.actionState != 6);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Opens pause screen 22 when no menu is open and open is true: the full view size is saved for
     * layoutPanel and paintScene, the level is paused with no timeout and the player hidden, and
     * setGameState switches to the overlay.
     */
    static final boolean tryEnterMenu(boolean open) {
        if ((stateFlags & 4) == 0 && open) {
            savedViewWidth = GameScreen.viewWidth;
            savedViewHeight = GameScreen.viewHeight;
            setPaused(true, -1, true);
            setGameState(22);
            uiFlags &= ~0x20;
            return true;
        }
        return false;
    }

    /**
     * One level frame. With a menu overlay it only drives the menu; otherwise it updates music,
     * opens the pause menu on runFlags 0x400000, reads input, advances an open dialog, then steps
     * the level state machine. Returns true when the frame left the level or restarted loading.
     */
    static final boolean runFrame() {
        if (state != 0) {
            // Any state other than 0 turns off the loading bar.
            uiFlags &= ~0x800;
        }
        // While a menu overlay is open, the menu screen's updateStage drives the frame and level
        // ticking is skipped.
        if ((stateFlags & 4) != 0) {
            updateStage();
            // States 11 to 13 clear the card flag and request a level redraw for when the menu
            // closes.
            if (state == 12 || state == 11 || state == 13) {
                uiFlags &= ~8;
                uiFlags |= 0x10;
            }
            if ((GameCanvas2.runFlags & 2) != 0) {
                // A screen chose another screen; 21 or -1 returns to the level.
                setGameState(GameCanvas2.nextState);
            }
            // Reselects the HUD text that the menu's text replaced.
            GameScreen.setText(hudChars, hudIndices);
            return false;
        }
        frameCount++;
        if ((GameCanvas2.runFlags & 0x40000) != 0 && requestMusic(GameScreen.layoutMusicId, 6)) {
            GameCanvas2.runFlags &= ~0x40000;
        }
        // While the loading bar shows, the next paint first clears to black; from state 10 on the
        // pause menu opens, and if it did the frame ends.
        if ((GameCanvas2.runFlags & 0x400000) != 0) {
            if ((uiFlags & 0x800) != 0) {
                stateFlags |= 0x200;
            }
            GameScreen.clearInputState();
            if ((stateFlags & 0x80) == 0) {
                boolean movedOn = tryEnterMenu(state >= 10);
                if (state == 12) {
                    uiFlags &= ~8;
                }
                if (movedOn) {
                    return false;
                }
            }
        }
        processInput();
        if ((stateFlags & 0x80) != 0) {
            // updateTextBox returning true ends the dialog. Box state 31 fills the price marker
            // and moves to 34; state 33 applies the chosen answer: choice from bits 8 to 15, count
            // from bits 0 to 7, and allowed when bits 16 to 23 are 0.
            if (!GameScreen.updateTextBox()) {
                if (GameScreen.textBoxState == 31) {
                    applyPickup();
                    GameScreen.textBoxState = 34;
                } else if (GameScreen.textBoxState == 33) {
                    applyEvent(GameScreen.textResourceId, GameScreen.choiceState >> 8 & 0xff, GameScreen.choiceState & 0xff, (GameScreen.choiceState >> 16 & 0xff) == 0);
                }
            } else {
                closeDialog();
            }
            GameScreen.setText(hudChars, hudIndices);
        } else if ((stateFlags & 0x8000) != 0) {
            state = 13;
        } else if ((uiFlags & 0x400) != 0) {
            state = 11;
            uiFlags |= 0x10;
            uiFlags &= ~0x400;
        }
        // While a dialog is open, the state machine advances only once the dialog has drawn (bit 1
        // of textBoxFlags).
        if ((stateFlags & 0x80) == 0 || (stateFlags & 0x80) != 0 && (GameScreen.textBoxFlags & 1) != 0) {
            switch (state) {
                case 0:
                    advanceLoadStep();
                    return false;
                case 1:
                    // State 1 sets bit 1 of byte 74, stores cells 126 and 110 (as 46 and 30) as
                    // current and previous, and leaves for screen 18.
                    varBytes[74] |= 1;
                    writeStateValue(29, 110);
                    writeStateValue(28, 126);
                    GameCanvas2.nextState = 18;
                    GameCanvas2.runFlags |= 0x400a;
                    leaveLevel();
                    return true;
                case 2:
                    {
                        // State 2 returns to the stored return point, writes the slot and leaves
                        // to screen 4, or to 15 when uiFlags 2 is set.
                        restoreLevel(true);
                        GameCanvas2.runFlags |= 0xa;
                        if ((uiFlags & 2) != 0) {
                            uiFlags &= ~2;
                            GameCanvas2.nextState = 15;
                        } else {
                            GameCanvas2.nextState = 4;
                        }
                        leaveLevel();
                        return true;
                    }
                case 3:
                    // State 3 scrolls until advanceScroll(240) returns false and scrollSpeed,
                    // raised each frame, is no longer negative, then takes the exit below.
                    if (GameScreen.advanceScroll(240)) {
                        return false;
                    }
                    GameScreen.scrollSpeed++;
                    if (GameScreen.scrollSpeed < 0) {
                        return false;
                    }
                    break;
                case 4:
                    break;
                case 5:
                    {
                        // State 5 reloads the stored slot but keeps the current cell, then reloads
                        // the level from phase 1.
                        int savedCell = readStateValue(28);
                        loadSlot();
                        stateFlags |= 0x10000;
                        resetLevel(false);
                        writeStateValue(28, savedCell);
                        phase = 1;
                        state = 0;
                        stateFlags &= ~0x10;
                        return true;
                    }
                case 6:
                    {
                        // State 6 goes back to the return cell in slot 26, remembering the current
                        // cell as previous.
                        resetLevel(false);
                        writeStateValue(29, readStateValue(28));
                        writeStateValue(28, readStateValue(26));
                        phase = 1;
                        state = 0;
                        stateFlags &= ~0x10;
                        stateFlags &= ~0x8000;
                        return true;
                    }
                case 18:
                case 23:
                    // A map event queued from the card runs once at the player's position.
                    if ((stateFlags & 0x20000000) != 0) {
                        player.handleMapEvent(player.anchorX, player.anchorY, player.anchorX, player.anchorY);
                        stateFlags &= 0xdfffffff;
                    }
                case 10:
                    if (!tickPlayer()) {
                        return false;
                    }
                    return false;
                case 11:
                    {
                        // Checks the held exit again each frame; once it is allowed and the state
                        // is not 23, state 4 performs the move.
                        handleMoveEvent(pendingEvent);
                        if ((stateFlags & 8) != 0 && state != 23) {
                            state = 4;
                        }
                        return false;
                    }
                case 13:
                    // Adds the placed points to the stat bytes and clears 0x80000000 and 0x8000.
                    if ((stateFlags & 0x80000000) != 0) {
                        for (int idx = 0; idx < statValues.length; idx++) {
                            if (statValues[idx] > 0) {
                                varBytes[30 + idx] += (byte) statValues[idx];
                                statValues[idx] = 0;
                            }
                        }
                        stateFlags &= 0x7fff7fff;
                        state = 10;
                    }
                    stateFlags &= ~0x8000;
                    return false;
                default:
                    return false;
            }
            // States 3 and 4 fall out of the switch to this point, move to the cell recorded in
            // exitTarget, and restart loading at phase 1.
            boolean reset;
            // resetLevel also writes the slot.
            if (reset = resetLevel(false)) {
                GameCanvas2.runFlags |= 0x100000;
            }
            stateFlags &= ~8;
            writeStateValue(29, readStateValue(28));
            // The current cell becomes previous and the exit's cell current; phase 1 skips phase
            // 0, keeping the player object and effect pool.
            writeStateValue(28, exitTarget & 0x1ff);
            phase = 1;
            state = 0;
            return true;
        }
        return false;
    }

    /**
     * Level update for playing states: runs a queued event once actionDelay reaches 0 unless flags
     * 0x100 or 0x2 hold it, counts down a timed pause, updates the player, counts time, picks a
     * camera mode and rebuilds the draw list, which also updates the actors. Returns false while a
     * dialog is open.
     */
    static final boolean tickPlayer() {
        actionDelay--;
        if (actionDelay <= 0) {
            actionDelay = 0;
            if ((stateFlags & 0x102) == 0) {
                runPendingEvent();
            }
        }
        if ((stateFlags & 0x80) == 0) {
            if ((stateFlags & 0x10) != 0) {
                // A pause of -1 from tryEnterMenu or openDialog counts away from 0, so it only
                // ends through setPaused(false, ...).
                pauseTimer--;
                if (pauseTimer == 0) {
                    pauseTimer = 0;
                    setPaused(false, 0, false);
                }
            }
            player.updateState();
            // timeUsed stops at timeBudget and does not run in action states 6, 11 and 12 or while
            // stateFlags 0x100 or 0x800 is set.
            if (timeBudget - timeUsed > 0 && player.actionState != 12 && player.actionState != 6 && player.actionState != 11 && (stateFlags & 0x900) == 0) {
                timeUsed++;
            }
            int cellKind;
            // Only kind 17 respawns the player when time runs out.
            if ((cellKind = getLevelState(readStateValue(28))) >= 16 && cellKind <= 19 && cellKind == 17 && timeBudget - timeUsed <= 0 && player.actionState != 6) {
                player.respawn();
            }
            if ((player.stateFlags & 2) == 0) {
                // Stage flag 0x1000 uses scrollCamera with its second argument true; kinds 15 and
                // 20 use scrollCamera(false, false) unless the player has flag 0x100000; other
                // kinds follow the player with updateCamera.
                if ((stageFlags & 0x1000) != 0 && state != 22 && (stateFlags & 0x900) == 0) {
                    player.scrollCamera(false, true);
                } else if (cellKind != 15 && cellKind != 20 || (player.stateFlags & 0x100000) != 0) {
                    player.updateCamera(false);
                } else if (player.actionState != 11 && player.actionState != 12) {
                    player.scrollCamera(false, false);
                }
            }
        }
        buildDrawOrder(true);
        if ((stateFlags & 0x80) != 0) {
            return false;
        }
        // stateFlags 8 from handleMoveEvent: normal cells leave at once through state 4, kind-23
        // cells first scroll in state 3 at speed 20.
        if ((stateFlags & 8) != 0) {
            if (state != 23) {
                state = 4;
            } else {
                GameScreen.scrollSpeed = 20;
                GameScreen.scrollY = 0;
                GameScreen.scrollX = 0;
                state = 3;
            }
        }
        return true;
    }

    /**
     * Rebuilds the draw list and, on the way, updates every active actor. Entry layout: low 16
     * bits sort key, bits 16 to 23 kind (0 player, 1 actor), bits 24 to 31 actor index; actor 3 at
     * depth 200 gives 0x030100C8.
     */
    static final void buildDrawOrder(boolean unused) {
        drawCount = 0;
        drawOrder[drawCount++] = 0 | GameScreen.layerScreenY(GameScreen.mainLayer, player.anchorY >> 8) & 0xffff;
        for (int idx = 0; idx < 16; idx++) {
            MapActor actor;
            if (((actor = (MapActor) sprites[1 + idx]).stateFlags & 8) != 0 && (actor.stateFlags & 0x400) == 0) {
                actor.updateLogic();
                if ((actor.stateFlags & 8) != 0) {
                    // Actors of kinds 1 to 3 tied to a live spawn entry copy their position back
                    // each frame, so a later respawn starts where the actor was.
                    if ((actor.actorKind == 3 || actor.actorKind == 1 || actor.actorKind == 2) && actor.spawnSlot != -1 && actor.targetId != -1 && (spawnFlags[actor.spawnSlot] & 1) == 0) {
                        spawnPosX[actor.spawnSlot] = (short) (actor.anchorX >> 8);
                        spawnPosY[actor.spawnSlot] = (short) (actor.anchorY >> 8);
                    }
                    // Actors at depth 1024 or more stay out of the list; paintScene draws them
                    // above the sorted sprites.
                    if (actor.depth < 1024) {
                        drawOrder[drawCount++] = (1 + idx & 0xff) << 24 | 0x10000 | actor.depth & 0xffff;
                    }
                }
            }
        }
    }

    /**
     * Draws a level frame. While uiFlags 0x800 is set only the loading text and bar appear.
     * Otherwise, in play states, it draws the back and main layers, the flash, effect pass 1,
     * shadows, sorted sprites, effects, top actors, effect pass 2 and the HUD; then the card,
     * rating, stats and dialog, and last the menu overlay or the corner icons.
     */
    static final void paintScene(Graphics graphics) {
        if ((stateFlags & 0x200) != 0) {
            stateFlags &= ~0x200;
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        GameScreen.setText(hudChars, hudIndices);
        if ((uiFlags & 0x800) != 0) {
            graphics.setColor(16777215);
            GameScreen.drawFormattedText(graphics, 32, GameScreen.viewWidth / 2, GameScreen.viewHeight / 2, 15, 0, 0, 0);
            int barX = GameScreen.viewOffsetX + 10;
            int barY = GameScreen.viewOffsetY + GameScreen.viewHeight - 3 - 10;
            int barW = GameScreen.viewWidth - 20;
            graphics.setColor(16777215);
            graphics.drawRect(barX, barY, barW, 10);
            graphics.setColor(16759552);
            // With viewWidth 176 the bar is 156 wide, and at phase 2 the fill is (156 - 3) * 2 / 4
            // = 76 pixels.
            graphics.fillRect(barX + 2, barY + 2, (barW - 2 - 1) * phase / 4, 7);
            return;
        }
        if (state != 0 && (uiFlags & 0x1000) == 0) {
            // With a menu open the level is only redrawn when the menu requests a repaint or
            // runFlags 0x400000 is set, at the full size saved by tryEnterMenu.
            if ((stateFlags & 4) != 0) {
                if ((GameCanvas2.runFlags & 0x400000) == 0 && (stateInts[2] & 0x40) == 0) {
                    return;
                }
                GameScreen.setViewSize(savedViewWidth, savedViewHeight, false);
            }
            uiFlags &= ~0x80;
            if (state == 23 || state == 10 || state == 22 || state == 18 || state == 3 || (uiFlags & 0x10) != 0 || (GameCanvas2.runFlags & 0x400000) != 0) {
                // uiFlags 0x10 is a one-shot redraw request that turns into 0x20 once drawn.
                if ((uiFlags & 0x10) != 0) {
                    uiFlags |= 0x20;
                    uiFlags &= ~0x10;
                }
                // uiFlags 0x80 requests the corner icon at source x 90.
                if (state == 23 || state == 10 && player.actionState != 6) {
                    uiFlags |= 0x80;
                }
                if (GameScreen.layerCount > 1) {
                    GameScreen.drawLayer(GameScreen.backLayer, graphics, GameScreen.shakeX, GameScreen.shakeY, false);
                }
                GameScreen.drawLayer(GameScreen.mainLayer, graphics, GameScreen.shakeX, GameScreen.shakeY, false);
                // A flash from applyHitEffect covers the view for one frame.
                if ((stateFlags & 0x4000000) != 0) {
                    stateFlags &= 0xfbffffff;
                    graphics.setColor(flashColor);
                    graphics.fillRect(GameScreen.viewOffsetX, GameScreen.viewOffsetY, GameScreen.viewWidth, GameScreen.viewHeight);
                }
                if (player.actionState != 11 && player.actionState != 12) {
                    paintLayer(graphics, 1);
                }
                for (int idx = 0; idx < 16; idx++) {
                    MapActor actor;
                    if (((actor = (MapActor) sprites[1 + idx]).stateFlags & 8) != 0 && (actor.stateFlags & 0x400) == 0) {
                        actor.drawShadow(graphics);
                    }
                }
                player.paintShadow(graphics);
                paintDrawables(graphics);
                paintProjectiles(graphics);
                if (player.actionState != 11 && player.actionState != 12) {
                    for (int idx = 0; idx < 16; idx++) {
                        MapActor actor;
                        if (((actor = (MapActor) sprites[1 + idx]).stateFlags & 8) != 0 && actor.depth >= 1024 && (actor.stateFlags & 0x400) == 0) {
                            actor.paint(graphics);
                        }
                    }
                }
                if (player.actionState != 11 && player.actionState != 12) {
                    paintLayer(graphics, 2);
                }
                GameScreen.shakeY = 0;
                GameScreen.shakeX = 0;
                if (state != 23 && state != 12) {
                    GameScreen.drawScrollArrows(graphics, 0);
                }
                if ((stateFlags & 4) == 0 && (stateFlags & 0x80000) == 0) {
                    if (state == 23) {
                        paintTopBar(graphics);
                    } else if (state == 10) {
                        paintStatusBar(graphics, false);
                    }
                }
                stateFlags &= ~2;
                stateFlags &= 0xfeffffff;
                // The top box shows the card line for the selected cell's kind, with the cell
                // badge when that line is 6. For timers the 8 '~' markers are restored before the
                // cell's time field fills them, so they can be filled again each frame.
                if ((showTimer || showHint) && state != 12 && (stateFlags & 0x84) == 0) {
                    // The card row for a cell kind is at 56 + (kind - 14) * 6 in stageInts, 6 ints
                    // per kind.
                    int rowIdx = 56 + (cellRecords[selectedSlot * 7 + 1] - 14) * 6;
                    int cost = stageInts[rowIdx + 0];
                    paintMessageBox(graphics, 0, cost, cost == 6);
                    if (showTimer) {
                        if (markerStart == -1) {
                            for (int pos = 0; pos < hudChars.length; pos++) {
                                if (hudChars[pos] == '~') {
                                    markerStart = pos;
                                    break;
                                }
                            }
                        }
                        if (markerStart != -1) {
                            for (int pos = 0; pos < 8; pos++) {
                                hudChars[markerStart + pos] = '~';
                            }
                        }
                        GameScreen.replaceMarkers(1, 0, cellRecords[selectedSlot * 7 + 2], null, 0, 0);
                        paintMessageBox(graphics, 1, 1, false);
                    } else if (showHint) {
                        paintMessageBox(graphics, 1, 0, false);
                    }
                }
                // uiFlags 0x100 shows the bottom box for one frame.
                if ((uiFlags & 0x100) != 0) {
                    paintMessageBox(graphics, 1, 0, false);
                    uiFlags &= ~0x100;
                }
            }
            // The card is drawn once uiFlags 0x20 or runFlags 0x400000 allows it; before that it
            // only requests a level redraw.
            if (state == 12) {
                uiFlags |= 4;
                if ((uiFlags & 0x20) == 0 && (GameCanvas2.runFlags & 0x400000) == 0) {
                    uiFlags |= 0x10;
                } else {
                    paintStatsCard(graphics);
                }
            }
            if (state == 11) {
                paintMainMenu(graphics);
                paintStatusBar(graphics, true);
            } else if (state == 13) {
                uiFlags &= ~0x80;
                paintStatsDialog(graphics);
            }
            paintDialog(graphics);
            // The menu overlay is drawn last, in a view set to the panel size; then the full view
            // and HUD text are restored.
            if ((stateFlags & 4) != 0) {
                layoutPanel(panelWidth, panelHeight, false);
                paintFrame(graphics);
                GameScreen.setViewSize(savedViewWidth, savedViewHeight, false);
                GameScreen.setText(hudChars, hudIndices);
                return;
            }
            // Corner icons: source x 90 during play; source x 54, and 108 on the left unless
            // textBoxFlags has 0x80, for dialogs and the pause screen.
            if ((uiFlags & 0x80) != 0 && (stateFlags & 4) == 0 && state != 22 && state != 11) {
                int hx = GameScreen.viewOffsetX + GameScreen.viewWidth - 18;
                int hy = GameScreen.viewOffsetY + GameScreen.viewHeight - 18 - 0;
                GameEngine.drawStripRegion(graphics, hudImages[0], hx, hy, 20, 90, 0, 18, 18, 0);
            }
            if ((stateFlags & 0x80) != 0 || state == 22) {
                int hx = GameScreen.viewOffsetX + GameScreen.viewWidth - 18;
                int hy = GameScreen.viewOffsetY + GameScreen.viewHeight - 18 - 0;
                GameEngine.drawStripRegion(graphics, hudImages[0], hx, hy, 20, 54, 0, 18, 18, 0);
                if ((GameScreen.textBoxFlags & 0x80) == 0) {
                    int hxLeft = GameScreen.viewOffsetX;
                    GameEngine.drawStripRegion(graphics, hudImages[0], hxLeft, hy, 20, 108, 0, 18, 18, 0);
                }
            }
            return;
        }
        // The frame after restartLevel draws nothing and only clears the skip flag.
        if ((uiFlags & 0x1000) != 0) {
            uiFlags &= ~0x1000;
        }
    }

    static final void paintDrawables(Graphics graphics) {
        if (drawCount == 0) {
            return;
        }
        // Sort draw entries by their low 16 bits (screen Y).
        for (int idx = 0; idx < drawCount - 1; idx++) {
            // Exchange sort over at most 17 entries (player plus 16 actors); casting the key to
            // short lets negative screen Y sort first.
            for (int inner = idx + 1; inner < drawCount; inner++) {
                int first = drawOrder[idx];
                int second = drawOrder[inner];
                if ((short) (first & 0xffff) > (short) (second & 0xffff)) {
                    drawOrder[idx] = second;
                    drawOrder[inner] = first;
                }
            }
        }
        for (int idx = 0; idx < drawCount; idx++) {
            int packed;
            int kindCode = (packed = drawOrder[idx]) >> 16 & 0xff;
            int actorSlot = packed >> 24;
            switch (kindCode) {
                case 0:
                    // The player is not drawn on the pause screen (state 22).
                    if (state != 22) {
                        player.paint(graphics);
                    }
                    break;
                case 1:
                    // Actors are hidden during player action states 11 and 12.
                    if (player.actionState != 11 && player.actionState != 12) {
                        ((MapActor) sprites[actorSlot]).paint(graphics);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the first free actor (stateFlags bit 8 clear), clears its motion and offsets, and
     * configures it by type: 1 to 3 through configure, 4, 7, 11 and 14 through spawn, others not
     * at all. Positions are passed in 8.8 fixed point, as updateSpawns shifts them by 8. Returns
     * the sprites index 1 to 16, or -1 when all 16 are busy.
     */
    public static final int spawnActor(int x, int y, int typeId, int target, int sprite, int extra, boolean flag) {
        int slot = 0;
        MapActor actor;
        while (true) {
            if (slot >= 16) {
                return -1;
            }
            if (((actor = (MapActor) sprites[1 + slot]).stateFlags & 8) == 0) {
                break;
            }
            slot++;
        }
        actor.stateFlags &= ~0x100000;
        actor.stateFlags &= ~0x10;
        actor.screenOffsetY = 0;
        actor.screenOffsetX = 0;
        actor.swayX = 0;
        actor.elevation = 0;
        actor.verticalSpeed = 0;
        switch (typeId) {
            case 1:
            case 2:
            case 3:
                {
                    actor.configure(x, y, typeId, sprite, extra);
                    break;
                }
            case 4:
            case 7:
            case 11:
            case 14:
                actor.spawn(typeId, x, y, target, sprite, extra);
                break;
            default:
                break;
        }
        return 1 + slot;
    }

    /**
     * Only a non-null actor with flags3 bit 2 and a negative amount counts a kill in byte 4 and
     * sets stateFlags 0x800; the call with null from updateSpawns changes nothing.
     */
    static final void onSpriteKilled(int amount, MapActor actor) {
        if (actor != null && amount < 0 && (actor.flags3 & 2) != 0) {
            varBytes[4]++;
            stateFlags |= 0x800;
        }
    }

    /**
     * Switches the player to the animTable[19] sequence (unless in state 23, action state 6 or
     * flag 0x4000), pauses the level with no timeout and opens text box target. stateFlags 0x80
     * marks the dialog and 0x80000 hides the status bars.
     */
    static final void openDialog(int target) {
        if (player.actionState != 6 && state != 23 && (player.stateFlags & 0x4000) == 0) {
            player.resetMovement();
            player.setSequence(animTable[19]);
        }
        eventStep = 0;
        setPaused(true, -1, true);
        stateFlags |= 0x80080;
        GameScreen.initTextBox(target, -1, GameScreen.viewWidth - 0, 0, 0, 0);
    }

    /**
     * Undoes openDialog: resumes, picks the level state again, clears the dialog flags and
     * requests a black clear and cache reset.
     */
    static final void closeDialog() {
        setPaused(false, 0, false);
        selectLevelMode();
        stateFlags &= ~0x480080;
        stateFlags |= 0x200;
        GameScreen.clearInputState();
        GameEngine.clearCache(2);
        GameCanvas2.runFlags |= 0x100000;
        GameScreen.clearInputState();
    }

    static final void runPendingEvent() {
        if (pendingAction != -1) {
            startEvent(pendingAction);
            pendingAction = -1;
        }
    }

    /**
     * Opens the dialog for an event code (128 and up). One-shot events open only the first time
     * and set their save bit on that call.
     */
    static final void startEvent(int item) {
        int toUse = 1;
        if (isOneShotEvent(item)) {
            if (GameScreen.getBit(varBytes, item - 128, 0, 1, eventBitsOffset)) {
                toUse = 0;
            } else {
                GameScreen.setBit(varBytes, item - 128, 0, 1, eventBitsOffset);
            }
        }
        // Trade events 149 to 155 of kind 3 switch to event 158 when all three stats are already
        // 5, as long as the event's save bit is clear.
        if (!GameScreen.getBit(varBytes, item - 128, 0, 1, eventBitsOffset) && item >= 149 && item < 156) {
            byte kind = tradeRecords[0 + (item - 149) * 16];
            if (kind == 3 && varBytes[30] == 5 && varBytes[31] == 5 && varBytes[32] == 5) {
                item = 158;
            }
        }
        if (toUse != 0) {
            openDialog(item);
        }
    }

    /**
     * Before a trade dialog shows, fills marker 0 with the price: the amount byte times a factor
     * (1, or the byte in the factor slot), with kind 3 also scaled by the stat sum plus one, so
     * price 10 with stats 1, 1, 0 shows 30. Kind 6 also ORs its bit mask into the target byte at
     * once.
     */
    static final void applyPickup() {
        if (GameScreen.savedText == null) {
            return;
        }
        if (GameScreen.textResourceId >= 149 && GameScreen.textResourceId < 156) {
            int base = (GameScreen.textResourceId - 149) * 16;
            int tradeKind = tradeRecords[0 + base] & 0xff;
            int dstSlot = tradeRecords[2 + base] & 0xff;
            byte factorByte = tradeRecords[7 + base];
            int amount = tradeRecords[5 + base] & 0xff;
            if (tradeKind == 3) {
                amount *= varBytes[30] + varBytes[31] + varBytes[32] + 1;
            }
            int bitsMask = tradeRecords[3 + base] & 0xff;
            int mult;
            if (factorByte == -1) {
                mult = 1;
            } else {
                mult = varBytes[factorByte] & 0xff;
            }
            GameScreen.replaceMarkers(0, 0, amount * mult, null, 0, 0);
            if (tradeKind == 6) {
                varBytes[dstSlot] |= bitsMask;
            }
        }
    }

    /**
     * Draws the text box, then a speaker name bar when the box reports a valid name line; the HUD
     * text is reselected afterwards because the name comes from another text.
     */
    static final void paintDialog(Graphics graphics) {
        if ((stateFlags & 0x80) == 0) {
            return;
        }
        if (GameScreen.textBoxState == 30) {
            return;
        }
        uiFlags &= ~0x80;
        // Setting this bit tells runFrame the box has drawn.
        GameScreen.textBoxFlags |= 1;
        int boxH = GameScreen.getFontHeight(0) + 3;
        if (!GameScreen.drawTextBox(graphics, GameScreen.frameTick, 0, boxH, 0)) {
            return;
        }
        if (GameScreen.currentColor < 0) {
            return;
        }
        if (speakerLines != null && GameScreen.currentColor < speakerLines.length) {
            GameScreen.setText(speakerChars, speakerLines);
            int barH = GameScreen.getFontHeight(0) + 3;
            graphics.setColor(7752448);
            graphics.fillRect(GameScreen.viewOffsetX, GameScreen.viewOffsetY, GameScreen.viewWidth, barH);
            graphics.setColor(16755215);
            graphics.fillRect(GameScreen.viewOffsetX + 2, GameScreen.viewOffsetY + 2, GameScreen.viewWidth - 4, barH - 2);
            GameScreen.drawFormattedText(graphics, GameScreen.currentColor, 2, 2, 0, 0, 0, 0);
            GameScreen.setText(hudChars, hudIndices);
        }
    }

    /**
     * Applies an answer to a trade event. Each answer adds a per-choice value (byte 8 + 2(target -
     * 1) when allowed, 9 + 2(target - 1) otherwise) to eventStep. Once target reaches the count,
     * the trade succeeds only if the source holds the price, the target is below its limit and
     * eventStep equals the needed value.
     */
    static final void applyEvent(int tileCode, int target, int amountArg, boolean allowed) {
        int baseIdx = (tileCode - 149) * 16;
        byte kind = tradeRecords[0 + baseIdx];
        byte srcSlot;
        int srcVal;
        // Slot 22 is the 4-byte coin total; a source of -1 always reads 255.
        if ((srcSlot = tradeRecords[1 + baseIdx]) == 22) {
            srcVal = GameScreen.readIntLE(varBytes, srcSlot);
        } else if (srcSlot == -1) {
            srcVal = 255;
        } else {
            srcVal = varBytes[srcSlot];
        }
        byte dstSlot;
        int dstVal;
        if ((dstSlot = tradeRecords[2 + baseIdx]) == 22) {
            dstVal = GameScreen.readIntLE(varBytes, dstSlot);
        } else {
            dstVal = varBytes[dstSlot];
        }
        byte dstFlag = tradeRecords[3 + baseIdx];
        int limit = tradeRecords[4 + baseIdx] & 0xff;
        int amountLimit = tradeRecords[5 + baseIdx] & 0xff;
        // Kind 3 prices scale with the stat sum plus one, as in applyPickup.
        if (kind == 3) {
            amountLimit *= varBytes[30] + varBytes[31] + varBytes[32] + 1;
        }
        byte needCode = tradeRecords[6 + baseIdx];
        byte factorSlot;
        byte factor;
        if ((factorSlot = tradeRecords[7 + (GameScreen.textResourceId - 149) * 16]) == -1) {
            factor = 1;
        } else {
            factor = varBytes[factorSlot];
        }
        int cellIdx = (target - 1) * 2 + baseIdx;
        if (allowed) {
            eventStep += tradeRecords[8 + cellIdx];
        } else {
            eventStep += tradeRecords[9 + cellIdx];
        }
        if (target >= amountArg) {
            int ok;
            // Price 30 against 45 coins, target 2 below limit 3 and a matching step succeed and
            // leave 15 coins.
            if (srcVal >= amountLimit * factor && dstVal < limit && eventStep == needCode) {
                ok = 1;
                if (kind == 3) {
                    if (srcSlot == 22) {
                        addCoins(-amountLimit * factor);
                    } else {
                        varBytes[srcSlot] -= amountLimit * factor;
                    }
                    if (dstSlot == 22) {
                        // A coin target adds the flag byte as an amount, a flag of -1 raises the
                        // target by one, and otherwise the stats dialog opens through 0x8000 with
                        // no points placed.
                        addCoins(dstFlag);
                    } else if (dstFlag == -1) {
                        varBytes[dstSlot]++;
                    } else if (kind == 3) {
                        stateFlags |= 0x8000;
                        for (int idx = 0; idx < 3; idx++) {
                            statValues[idx] = 0;
                        }
                    } else {
                        varBytes[dstSlot] = varBytes[dstFlag];
                    }
                } else if (kind == 8) {
                    // Kind 8 only takes the price and lets a held exit proceed (0x100000).
                    stateFlags |= 0x100000;
                    if (srcSlot == 22) {
                        addCoins(-amountLimit * factor);
                    } else {
                        varBytes[srcSlot] -= amountLimit * factor;
                    }
                }
            } else {
                ok = 0;
            }
            // Kind 0 acts on the final step value: 0 sets 0x20000, 1 also writes the slot, 3
            // writes the slot.
            if (kind == 0) {
                switch (eventStep) {
                    case 0:
                        stateFlags |= 0x20000;
                        break;
                    case 1:
                        stateFlags |= 0x20000;
                        nextLevel();
                        break;
                    case 3:
                        nextLevel();
                        break;
                    default:
                        break;
                }
            }
            // GameScreen.pendingAction 3 reports success, 4 failure, 2 that more answers are
            // expected.
            if (ok != 0) {
                GameScreen.pendingAction = 3;
            } else {
                GameScreen.pendingAction = 4;
            }
            player.stopMoving();
            return;
        }
        GameScreen.pendingAction = 2;
    }

    /**
     * Caps the stored total at 99999: 99990 plus 20 stores 99999.
     */
    static final void addCoins(int amount) {
        int current;
        int total;
        if ((total = (current = GameScreen.readIntLE(varBytes, 22)) + amount) > 99999) {
            GameScreen.writeIntLE(varBytes, 22, 99999);
            return;
        }
        GameScreen.writeIntLE(varBytes, 22, current + amount);
    }

    /**
     * Computes 1 + base * (1 + factor / 10) / divisor in integer steps, with the divisor forced to
     * at least 1: base 20, factor 25, divisor 3 give 1 + 60 / 3 = 21.
     */
    public static final int computeBonus(int unusedA, int base, int divisor, int unusedB, boolean unusedC, int factor) {
        if (divisor <= 0) {
            divisor = 1;
        }
        int result;
        return result = 1 + base * (1 + factor / 10) / divisor;
    }

    /**
     * Rates the current cell into tiers 1 to 4 or -1. A measured value is compared with a limit
     * (field 3 unless changed below): at limit 100, 100 gives 4, 80 gives 3, 50 gives 2 and 40
     * gives 1, or -1 on kind 15. Every kind but 15 overwrites timeBudget with the measured value;
     * kinds without a case return -1.
     */
    static final int computeRating() {
        int startCell;
        int cellIdx = (startCell = readStateValue(28)) - cellRecords[0];
        int cellKind = getLevelState(startCell);
        int limit = cellRecords[cellIdx * 7 + 3];
        switch (cellKind) {
            case 14:
                timeBudget = player.landedCount;
                break;
            case 15:
                break;
            case 16:
            case 17:
                {
                    // Timed kinds compare the time left with half the budget: budget 800 with 300
                    // used gives limit 400 and 500 left, tier 4.
                    int half = timeBudget * 50 / 100;
                    limit = timeBudget - half;
                    timeBudget -= timeUsed;
                    break;
                }
            case 19:
            case 20:
                timeBudget = GameScreen.readShortLE(varBytes, 2);
                limit = player.maxHitPoints;
                break;
            default:
                timeBudget = -1;
                break;
        }
        int tier;
        if (timeBudget != -1) {
            if (timeBudget >= limit) {
                tier = 4;
            } else if (timeBudget >= limit * 3 / 4) {
                tier = 3;
            } else if (timeBudget >= limit * 1 / 2) {
                tier = 2;
            } else if (timeBudget < limit / 2 && cellKind == 15) {
                tier = -1;
            } else {
                tier = 1;
            }
        } else {
            tier = -1;
        }
        return tier;
    }

    /**
     * Keeps the better rating in the cell's byte at 65 plus the cell index (index 12 uses byte
     * 77), stores the sum of the 21 rating bytes at offset 5 and the best sum in the header at
     * offset 9, and sets stateFlags 0x10000. The player's counters reset either way.
     */
    static final boolean awardScore(int score) {
        boolean awarded = false;
        int startCell;
        int cellIdx;
        int slotIdx = (cellIdx = (startCell = readStateValue(28)) - cellRecords[0]) - 10 + 75;
        if (score != -1 && varBytes[slotIdx] < score) {
            varBytes[slotIdx] = (byte) score;
            int sum = 0;
            for (int idx = 0; idx < 21; idx++) {
                sum += varBytes[75 + idx];
            }
            GameScreen.writeIntLE(varBytes, 5, sum);
            if (sum > GameScreen.readIntLE(headerBytes, 9)) {
                GameScreen.writeIntLE(headerBytes, 9, sum);
            }
            stateFlags |= 0x10000;
            awarded = true;
        }
        player.hitPeak = 0;
        player.landedCount = 0;
        return awarded;
    }

    /**
     * Pauses or resumes every active actor. A count of 0 with paused is ignored; -1 pauses until
     * resumed, other counts are frames for tickPlayer. showBadge also hides the player and its
     * vehicle, recorded in 0x20 so resuming only unhides what the pause hid.
     */
    static final void setPaused(boolean paused, int count, boolean showBadge) {
        if (paused) {
            if (count == 0) {
                return;
            }
            pauseTimer = count;
            stateFlags |= 0x10;
            if (showBadge && (player.stateFlags & 2) == 0) {
                if (player.vehicle != null) {
                    player.vehicle.stateFlags |= 2;
                }
                stateFlags |= 0x20;
                player.stateFlags |= 2;
            }
        } else {
            if ((stateFlags & 0x20) != 0) {
                player.stateFlags &= ~2;
                if (player.vehicle != null) {
                    player.vehicle.stateFlags &= ~2;
                }
            }
            stateFlags &= ~0x30;
        }
        for (int idx = 0; idx < 16; idx++) {
            SpriteAnimator anim;
            if (((anim = (MapActor) sprites[1 + idx]).stateFlags & 8) != 0) {
                if (paused) {
                    anim.stateFlags |= 2;
                } else {
                    anim.stateFlags &= ~2;
                }
            }
        }
    }

    /**
     * Offsets alternate sign with frame parity: amount 4 gives +4 on odd frames and -4 on even
     * ones, and paintScene resets both after drawing.
     */
    static final void shakeScreen(boolean horizontal, boolean vertical, int amount) {
        if (horizontal) {
            if ((frameCount & 1) != 0) {
                GameScreen.shakeX = amount;
            } else {
                GameScreen.shakeX = -amount;
            }
        }
        if (vertical) {
            if ((frameCount & 1) != 0) {
                GameScreen.shakeY = amount;
                return;
            }
            GameScreen.shakeY = -amount;
        }
    }

    /**
     * Prepares the effect data chosen by stageFlags; particles holds 12 records of 7 ints.
     */
    static final void initStageEffects() {
        if (bgImage == null && (stageFlags & 0x800) != 0) {
            bgImage = GameEngine.loadImages(41, 0);
        }
        if (frameImage == null && (stageFlags & 0x40) != 0) {
            frameImage = GameEngine.loadImages(-1, 0);
        }
        // Flags 2 or 0x100: 12 particles start at random points over the main layer's area widened
        // 48 pixels each side. Fields 2 and 3 hold a direction pair, 4 and 5 the speed times each
        // direction >> 8, 6 the value 32; speed 128 with directions 4 and 36 gives 2 and 18.
        if ((stageFlags & 2) != 0 || (stageFlags & 0x100) != 0) {
            for (int idx = 0; idx < 84; idx += 7) {
                int vb = GameScreen.mainLayer * 22;
                particles[idx + 0] = GameScreen.randomInRange(GameScreen.areaX + GameScreen.layerInfo[vb + 10] - 48, GameScreen.areaX + GameScreen.layerInfo[vb + 10] + GameScreen.layerInfo[vb + 12] + 48);
                particles[idx + 1] = GameScreen.randomInRange(GameScreen.areaY + GameScreen.layerInfo[vb + 11], GameScreen.areaY + GameScreen.layerInfo[vb + 11] + GameScreen.layerInfo[vb + 13]);
                particles[idx + 2] = GameScreen.randomInRange(4, 5);
                int dirX;
                int dirY;
                // 0x100 uses a pair of 1 to 3 and that value plus 2; otherwise 4 to 5 and 32 to
                // 40.
                if ((stageFlags & 0x100) != 0) {
                    int randX = GameScreen.randomInRange(1, 3);
                    particles[idx + 2] = randX;
                    dirX = randX;
                    int dirYVal = dirX + 2;
                    particles[idx + 3] = dirYVal;
                    dirY = dirYVal;
                } else {
                    int randX = GameScreen.randomInRange(4, 5);
                    particles[idx + 2] = randX;
                    dirX = randX;
                    int randY = GameScreen.randomInRange(32, 40);
                    particles[idx + 3] = randY;
                    dirY = randY;
                }
                int speed = GameScreen.randomInRange(80, 200);
                particles[idx + 4] = speed * dirX >> 8;
                particles[idx + 5] = speed * dirY >> 8;
                particles[idx + 6] = 32;
            }
        }
        // 0x40: the first 8 records are placed anywhere in view with random frames.
        if ((stageFlags & 0x40) != 0) {
            for (int idx = 0; idx < 56; idx += 7) {
                placeParticle(idx, true);
                particles[idx + 6] = GameScreen.randomInRange(0, 18);
            }
        }
        // 0x2000: index 4, field 4 of the first record, is reused as the shared phase counter,
        // then the first 8 records are placed on their circle.
        if ((stageFlags & 0x2000) != 0) {
            particles[4] = 0;
            for (int idx = 0; idx < 56; idx += 7) {
                updateParticle(idx);
            }
        }
    }

    /**
     * Positions are 8.8 fixed point. first places anywhere in the view; otherwise 18 pixels (4608
     * / 256) plus up to half the view width left of it, with y between minus and plus the view
     * height. Velocity fields are 256 plus an even offset of at most 8, and 5 plus four times such
     * an offset.
     */
    static final void placeParticle(int idx, boolean first) {
        int particleY;
        if (first) {
            int rx = GameScreen.randomInRange(0, GameScreen.viewWidth << 8);
            particleY = GameScreen.randomInRange(0, GameScreen.viewHeight << 8);
            particles[idx + 0] = rx;
        } else {
            int rx = -GameScreen.randomInRange(0, (GameScreen.viewWidth << 8) / 2);
            int ry;
            particleY = (ry = GameScreen.randomInRange(0, GameScreen.viewHeight << 8)) * 2 - (GameScreen.viewHeight << 8);
            particles[idx + 0] = rx - 4608;
        }
        particles[idx + 1] = particleY;
        int rA;
        int dxA = (rA = GameScreen.randomInRange(0, 8)) * 2 - 8;
        int rB;
        int dyB = (rB = GameScreen.randomInRange(0, 8)) * 2 - 8;
        particles[idx + 2] = 256 + dxA;
        particles[idx + 3] = 5 + dyB * 4;
    }

    /**
     * Places a record on a circle: phase = (record number * 32 + counter) % 256 keeps the 8
     * records 32 apart, and frame = (phase + 8) / 16 & 15. Record 1 at counter 8 has phase 40 and
     * frame 3.
     */
    static final void updateParticle(int idx) {
        int phaseA = (idx / 7 * 32 + particles[4]) % 256;
        int sx = GameEngine.scaleSin(3584L, phaseA);
        int sy = GameEngine.scaleCos(3584L, phaseA);
        particles[idx + 0] = sx;
        particles[idx + 1] = sy;
        particles[idx + 6] = (phaseA + 8) / 16 & 0xf;
    }

    /**
     * Pass 1 draws behind the sprites, pass 2 above them.
     */
    static final void paintLayer(Graphics graphics, int pass) {
        if ((stageFlags & 0) != 0) {
            return;
        }
        // Stage flag 0x200 on pass 1: a band whose height is field 6 of a cell record bobs by
        // cos(frameCount * 4) times that height >> 16, with two rows of seven columns waving at
        // different rates.
        if ((stageFlags & 0x200) != 0 && pass == 1) {
            short barH = cellRecords[varBytes[28] * 7 + 6];
            scrollOffset = GameEngine.cosFixed(frameCount * 4) * barH >> 16;
            int baseY = GameScreen.layerInfo[22 * GameScreen.mainLayer + 5] - barH + scrollOffset;
            int rowY;
            int topY = (rowY = GameScreen.layerScreenY(GameScreen.mainLayer, baseY)) + GameScreen.shakeY;
            graphics.setColor(1084415);
            graphics.fillRect(GameScreen.viewOffsetX, topY + (barH >> 1), GameScreen.viewWidth, GameScreen.viewHeight - topY);
            for (int col = 0; col < 7; col++) {
                if (col <= 6) {
                    graphics.setColor(16777215);
                    int colY = topY - (GameEngine.cosFixed(GameScreen.areaX + (frameCount + col) * 8) * 3 >> 16);
                    graphics.fillRect(GameScreen.viewOffsetX + GameScreen.viewWidth / 6 * col, colY, GameScreen.viewWidth / 6 + 1, barH);
                }
                graphics.setColor(43775);
                int lowerColY = (barH >> 1) + topY - (GameEngine.cosFixed(GameScreen.areaX + (frameCount + col + 4) * 16) * 3 >> 16);
                graphics.fillRect(GameScreen.viewOffsetX + GameScreen.viewWidth / 6 * col, lowerColY, GameScreen.viewWidth / 6 + 1, barH);
            }
            scrollOffset -= barH;
        } else if ((stageFlags & 0x2000) != 0 && pass == 2) {
            for (int idx = 0; idx < 56; idx += 7) {
                if ((uiFlags & 4) == 0) {
                    updateParticle(idx);
                }
                // Particles are offset by fields 2 and 3 of the first record and drawn from sprite
                // slot 15.
                GameScreen.drawSpriteFrame(graphics, GameScreen.layerScreenXFixed(GameScreen.mainLayer, particles[2] + particles[idx + 0]) >> 8, GameScreen.layerScreenYFixed(GameScreen.mainLayer, particles[3] + particles[idx + 1]) >> 8, 13, particles[idx + 6], -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[15]]);
            }
        }
        // Stage flag 8 shakes 4 pixels both ways every frame.
        if ((stageFlags & 8) != 0) {
            shakeScreen(true, true, 4);
        }
        // 0x800: the area outside the play rectangle is tiled with 64-pixel tiles on four sides,
        // then a 2-pixel black outline is drawn around it.
        if ((stageFlags & 0x800) != 0 && pass == 2) {
            int leftW = GameScreen.areaX + GameScreen.areaWidth;
            int topH = GameScreen.areaY + GameScreen.areaHeight;
            GameScreen.drawTiledRegion(graphics, 0, 0, GameScreen.areaX, GameScreen.viewHeight, bgImage, 0, 64, 64);
            GameScreen.drawTiledRegion(graphics, leftW, 0, GameScreen.viewWidth - leftW, GameScreen.viewHeight, bgImage, 0, 64, 64);
            GameScreen.drawTiledRegion(graphics, 0, 0, GameScreen.viewWidth, GameScreen.areaY, bgImage, 0, 64, 64);
            GameScreen.drawTiledRegion(graphics, 0, topH, GameScreen.viewWidth, GameScreen.viewHeight - topH, bgImage, 0, 64, 64);
            graphics.setColor(0);
            graphics.drawRect(GameScreen.viewOffsetX + GameScreen.areaX - 2, GameScreen.viewOffsetY + GameScreen.areaY - 2, GameScreen.areaWidth + 3, GameScreen.areaHeight + 3);
            graphics.drawRect(GameScreen.viewOffsetX + GameScreen.areaX - 1, GameScreen.viewOffsetY + GameScreen.areaY - 1, GameScreen.areaWidth + 1, GameScreen.areaHeight + 1);
        }
    }

    /**
     * Shakes by the current attack's row in spriteIds (fields 4 and 5 switch each axis, amount
     * attackDelay / 8) and flashes one of two colours by frame parity. spawnSpark adds a type-4
     * effect at a random offset of up to half the spread around x and y, which are 8.8 inputs
     * stored as pixels.
     */
    static final void applyHitEffect(int x, int y, int spreadX, int spreadY, boolean spawnSpark, boolean shake) {
        if (shake) {
            shakeScreen(spriteIds[6 + 6 * player.attackMove + 4] != 0, spriteIds[6 + 6 * player.attackMove + 5] != 0, player.attackDelay >> 3);
            if ((frameCount & 1) != 0) {
                flashColor = 0;
                stateFlags |= 0x4000000;
            }
            if ((frameCount & 1) == 0) {
                flashColor = 16711680;
                stateFlags |= 0x4000000;
            }
        }
        if (spawnSpark) {
            addProjectile(0, x + (GameScreen.randomInRange(0, spreadX) - (spreadX >> 1) << 8) >> 8, y + (GameScreen.randomInRange(0, spreadY) - (spreadY >> 1) << 8) >> 8, 0, 0, 0, 4);
        }
    }

    /**
     * Draws value as optional hours, minutes, seconds and hundredths, removing each shown unit
     * before the next, so 3725 gives 1, 2 and 5.
     */
    public static final void paintTimer(Graphics graphics, int value, int x, int y, boolean showH, boolean showM, boolean showS, boolean showF) {
        if (showH) {
            x = GameScreen.drawNumber(graphics, value / 3600, x, y, 2, false, -1, 0);
            if (showM) {
                x = GameScreen.drawChar(graphics, 'h', x, y, 0, -1);
            }
            int hours;
            value -= (hours = value / 3600) * 3600;
        }
        if (showM) {
            x = GameScreen.drawNumber(graphics, value / 60, x, y, 2, false, -1, 0);
            if (showS) {
                x = GameScreen.drawChar(graphics, ':', x, y, 0, -1);
            }
            int minutes;
            value -= (minutes = value / 60) * 60;
        }
        if (showS) {
            x = GameScreen.drawNumber(graphics, value, x, y, 2, false, -1, 0);
            if (showF) {
                x = GameScreen.drawChar(graphics, ':', x, y, 0, -1);
            }
        }
        // Hundredths come from timeBudget - timeUsed at 16 ticks per second: 40 ticks left with
        // value 2 give (640 - 512) * 100 >> 8 = 50.
        if (showF) {
            int fraction;
            GameScreen.drawNumber(graphics, (fraction = (timeBudget - timeUsed << 8) / 16 - (value << 8)) * 100 >> 8, x, y, 2, false, -1, 0);
        }
    }

    /**
     * Draws the cell label: indices below 10 show 0 and the index, later ones 1 + (i - 10) / 5 and
     * 1 + (i - 10) % 5, so index 17 shows 2 and 3. firstRow uses the current cell, otherwise
     * selectedSlot.
     */
    static final void paintBadge(Graphics graphics, int x, int y, boolean firstRow) {
        int slotVal = firstRow ? readStateValue(28) - cellRecords[0] : selectedSlot;
        GameScreen.drawFormattedText(graphics, 9, x + 0, y + 0, 11, 0, 0, 0);
        GameScreen.drawNumber(graphics, slotVal < 10 ? 0 : 1 + (slotVal - 10) / 5, x - 11, y, 0, false, -1, 0);
        GameScreen.drawNumber(graphics, slotVal < 10 ? slotVal : 1 + (slotVal - 10) % 5, x + 6, y, 0, false, -1, 0);
    }

    /**
     * Draws a full-width box at the top (position 0) or bottom with text line item and returns its
     * height: 2 rows at font height 10 give 25, and anything under 18 becomes 18. centered places
     * the text 3/4 of its width left of the middle and the cell badge 3/4 of its width right of
     * it.
     */
    static final int paintMessageBox(Graphics graphics, int position, int item, boolean centered) {
        int textW;
        int boxH;
        if ((boxH = (textW = GameScreen.drawFormattedText(null, item, 0, 0, -501, 0x1000000 | GameScreen.viewWidth - 18, 0, 0)) * GameScreen.getFontHeight(0) + 5) < 18) {
            boxH = 18;
        }
        int boxY;
        if (position == 0) {
            boxY = 0;
        } else {
            boxY = GameScreen.viewHeight - boxH;
        }
        GameScreen.drawDoubleRect(graphics, 16777215, 0, 0, boxY, GameScreen.viewWidth, boxH, 1);
        if (centered) {
            int midX = 0 + GameScreen.viewWidth / 2;
            int itemW = GameScreen.measureLine(0, item);
            GameScreen.drawFormattedText(graphics, item, midX - itemW * 3 / 4, boxY + 2, 11, 0x1000000 | GameScreen.viewWidth - 18, 0, 0);
            paintBadge(graphics, midX + itemW * 3 / 4, boxY + 2, false);
        } else {
            GameScreen.drawFormattedText(graphics, item, GameScreen.viewWidth / 2, boxY + 2, 11, 0x1000000 | GameScreen.viewWidth - 18, 0, 0);
        }
        return boxH;
    }

    /**
     * A 126 by 34 box centred and raised by half the bottom message box: one row per stat with its
     * label and a gauge of base and placed points, markers on the selected row, and the confirm
     * icon only once exactly one point is placed.
     */
    static final void paintStatsDialog(Graphics graphics) {
        int left = (GameScreen.viewWidth - 126) / 2;
        int top = (GameScreen.viewHeight - 34) / 2;
        int rowStep;
        if ((rowStep = GameScreen.getFontHeight(0)) < 6) {
            rowStep = 6;
        }
        int boxY = top - paintMessageBox(graphics, 1, 29, false) / 2;
        GameScreen.drawDoubleRect(graphics, 16777215, 128, left, boxY, 126, 34, 1);
        for (int row = 0; row < 3; row++) {
            GameScreen.drawFormattedText(graphics, 3 + row, left + 37, boxY + 2 + rowStep * row, 11, 0, -1, 0);
            paintGauge(graphics, left + 77, boxY + 4 + rowStep * row, 30, 6, varBytes[30 + row], statValues[0 + row]);
        }
        GameScreen.drawChar(graphics, '\u00b1', left + 2, boxY + 4 + rowStep * selectedStat - 2, 0, -1);
        GameScreen.drawChar(graphics, '\u00b3', left + 63, boxY + 4 + rowStep * selectedStat - 2, 0, -1);
        GameScreen.drawChar(graphics, '\u00b1', left + 63 + 30 + 18, boxY + 4 + rowStep * selectedStat - 2, 0, -1);
        if (statValues[0] + statValues[1] + statValues[2] == 1 && (stateFlags & 4) == 0) {
            int hy = GameScreen.viewOffsetY + GameScreen.viewHeight - 18 - 0;
            int hx = GameScreen.viewOffsetX + GameScreen.viewWidth - 13;
            GameEngine.drawStripRegion(graphics, hudImages[0], hx, hy, 20, 54, 0, 18, 18, 0);
        }
    }

    /**
     * Draws the info card for the selected cell's kind from the 6-int row at stageInts 56 + (kind
     * - 14) * 6: title line, left line, icon frame, body line and two colours. The frame is drawn
     * once (uiFlags 8) while the icon and rating badge are redrawn each frame; the width is the
     * left line plus 6, at least 70.
     */
    static final void paintStatsCard(Graphics graphics) {
        int cardRowH = GameScreen.getFontHeight(0) - 2;
        int cellIdx = 56 + (cellRecords[selectedSlot * 7 + 1] - 14) * 6;
        int cardCost = stageInts[cellIdx + 0];
        int bodyLine = stageInts[cellIdx + 3];
        int cardB = stageInts[cellIdx + 4];
        int cardC = stageInts[cellIdx + 5];
        int cardW;
        if ((cardW = GameScreen.measureLine(0, stageInts[cellIdx + 1]) + 6) < 70) {
            cardW = 70;
        }
        int cardX = (GameScreen.viewWidth - cardW) / 2 + 2;
        int titleW = GameScreen.drawFormattedText(null, bodyLine, 0, 0, -501, 0x1000000 | cardW - 4, 0, 0);
        int minH = 18;
        if (18 < 2 * cardRowH) {
            minH = 2 * cardRowH;
        }
        int bodyH;
        int cardH;
        int cardY;
        // Short bodies with a small font use a fixed 58-pixel card; otherwise the height is the
        // header plus 10 plus the body plus 7.
        if ((bodyH = (titleW + 2) * cardRowH) < 26 && minH == 18) {
            bodyH = 26;
            cardH = 58;
            cardY = (GameScreen.viewHeight - 58) / 2;
        } else {
            cardH = minH + 10 + bodyH + 7;
            cardY = (GameScreen.viewHeight - cardH) / 2;
        }
        int innerY = cardY + 3;
        if ((uiFlags & 8) == 0) {
            GameScreen.drawDoubleRect(graphics, 0, cardB, (GameScreen.viewWidth - cardW) / 2, cardY, cardW, cardH, 2);
            GameScreen.drawDoubleRect(graphics, cardC, cardB, (GameScreen.viewWidth - cardW) / 2 + 2, cardY + 2, cardW - 16, minH, 1);
            cardY += 2;
            if (cardCost == 6) {
                paintBadge(graphics, cardX + (cardW - 16) / 2, cardY + cardRowH + 1, false);
            }
            GameScreen.drawFormattedText(graphics, cardCost, cardX + (cardW - 16) / 2, cardY, 11, 0x1000000 | cardW - 16, 0, 0);
            int titleLeft = stageInts[cellIdx + 1];
            GameScreen.drawDoubleRect(graphics, cardC, cardC, (GameScreen.viewWidth - cardW) / 2 + cardW - 10 - 2, cardY, 10, minH, 1);
            int bodyY = cardY + (minH + 1);
            GameScreen.drawDoubleRect(graphics, cardC, cardC, cardX, bodyY, cardW - 4, bodyH, 1);
            GameScreen.drawFormattedText(graphics, titleLeft, cardX + (cardW - 4) / 2, bodyY, 11, 0x1000000 | cardW - 4, 0, 0);
            GameScreen.drawFormattedText(graphics, bodyLine, cardX + (cardW - 4) / 2, bodyY + cardRowH + 1, -501, 0x1000000 | cardW - 4, 0, 0);
            int afterY = bodyY + (bodyH + 1);
            GameScreen.drawDoubleRect(graphics, cardC, cardB, cardX, afterY, cardW - 4, 10, 1);
            GameScreen.drawFormattedText(graphics, 7, cardX + (cardW - 4) / 2, afterY + (10 - cardRowH) / 2, 11, 0x1000000 | cardW - 4, 0, 0);
            if ((stateFlags & 4) == 0) {
                int buttonX = GameScreen.viewOffsetX + 0;
                int buttonY = GameScreen.viewOffsetY + GameScreen.viewHeight - 18 - 0;
                GameEngine.drawStripRegion(graphics, hudImages[0], buttonX, buttonY, 20, 72, 0, 18, 18, 0);
                int rightX = GameScreen.viewOffsetX + GameScreen.viewWidth - 18;
                GameEngine.drawStripRegion(graphics, hudImages[0], rightX, buttonY, 20, 54, 0, 18, 18, 0);
            }
            uiFlags |= 8;
        }
        int cursorSprite = stageInts[cellIdx + 2];
        // The icon shows the next frame for 9 of every 16 frames.
        if (frameCount % 16 <= 8) {
            cursorSprite++;
        }
        GameScreen.drawSpriteFrame(graphics, (GameScreen.viewWidth - cardW) / 2 + cardW - 10 - 2 + 5, innerY + minH / 2, 5, cursorSprite, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
        int badgeY;
        byte badgeVal;
        int badgeH;
        // A stored rating r at byte 65 + selectedSlot shows frame 18 - r, so 3 shows 15; a rating
        // of 0 shows none.
        if ((badgeH = (badgeVal = (badgeY = selectedSlot - 10 + 75) < 0 ? (byte) 0 : varBytes[badgeY]) == 0 ? 0 : 18 - badgeVal) > 0) {
            GameScreen.drawSpriteFrame(graphics, (GameScreen.viewWidth - cardW) / 2 + cardW - 10 - 2 + 5, innerY + minH / 2, 5, badgeH, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
        }
    }

    /**
     * Rating screen: a header with the cell badge, then for ratings 1 to 4 an animation chosen per
     * rating, played until its last frame. Once done, with no rating, or on cell 111 where only a
     * title sprite appears, stateFlags 0x40000000 latches and the bottom message box is shown.
     */
    static final void paintMainMenu(Graphics graphics) {
        int selIdx = -1;
        int isHidden = readStateValue(28) == 111 ? 1 : 0;
        int iconW = GameScreen.measureLine(0, 6);
        int headY = GameScreen.viewHeight - 18 >> 1;
        if (isHidden == 0) {
            GameScreen.drawGradientBar(graphics, GameScreen.viewOffsetX, headY + GameScreen.viewOffsetY, GameScreen.viewWidth, 18, 16777215, 128, 16);
            GameScreen.drawFormattedText(graphics, 6, 10 + iconW / 2, headY + 2, 11, 0x1000000 | GameScreen.viewWidth, 0, 0);
            paintBadge(graphics, GameScreen.viewWidth / 2, headY + 2, true);
            int rating;
            switch (rating = ratingLevel) {
                case 1:
                    selIdx = 222;
                    break;
                case 2:
                    selIdx = 185;
                    break;
                case 3:
                    selIdx = 96;
                    break;
                case 4:
                    selIdx = 259;
                    break;
                default:
                    selIdx = -1;
                    break;
            }
        }
        boolean ready;
        if (selIdx == -1 && isHidden == 0) {
            ready = true;
        } else {
            GameScreen.drawSpriteFrame(graphics, GameScreen.viewWidth / 2, 45, 296, 0 + GameScreen.fontBaseIndex, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
            if (isHidden == 0) {
                headY += 16;
                graphics.setColor(16777215);
                graphics.fillRect(GameScreen.viewOffsetX, headY + GameScreen.viewOffsetY, GameScreen.viewWidth, 15);
                graphics.setColor(128);
                graphics.fillRect(GameScreen.viewOffsetX, headY + 1 + GameScreen.viewOffsetY, GameScreen.viewWidth, 13);
                int lineW = GameScreen.measureLine(0, 2);
                GameScreen.drawDoubleRect(graphics, 16777215, 128, 10, headY + 2, lineW + 6, 11, 1);
                GameScreen.drawFormattedText(graphics, 2, 10 + lineW / 2 + 1, headY + 3, 11, 0x1000000 | lineW + 6, 0, 0);
                int rowTop = headY + GameScreen.getFontHeight(0);
                GameScreen.drawSpriteFrame(graphics, GameScreen.viewWidth / 2, rowTop, 296, 5, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
                int frames;
                // An entry with 0 frames counts as 1 for the modulo.
                if ((frames = GameScreen.readEntryByte((byte[]) GameScreen.cacheObjects[spriteSlots[1]], selIdx)) == 0) {
                    frames = 1;
                }
                int frameIdx = frameCount % frames;
                // After the latch the last frame is held.
                if ((stateFlags & 0x40000000) != 0) {
                    frameIdx = GameScreen.readEntryByte((byte[]) GameScreen.cacheObjects[spriteSlots[1]], selIdx) - 1;
                }
                ready = GameScreen.drawSpriteFrame(graphics, GameScreen.viewWidth / 2, rowTop, selIdx, frameIdx, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
            } else {
                ready = true;
            }
        }
        if (ready) {
            stateFlags |= 0x40000000;
            paintMessageBox(graphics, 1, 0, false);
        }
    }

    /**
     * Hub HUD: a sprite with the stored total at offset 5 and another with byte 130.
     */
    static final void paintTopBar(Graphics graphics) {
        GameScreen.drawSpriteFrame(graphics, 0, GameScreen.viewHeight - 22, 5, 3, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
        GameScreen.drawNumber(graphics, GameScreen.readShortLE(varBytes, 5), 27, GameScreen.viewHeight - 29, 0, false, -1, 0);
        GameScreen.drawSpriteFrame(graphics, 16, GameScreen.viewHeight - 35, 5, 18, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
        GameScreen.drawNumber(graphics, varBytes[130], 20, GameScreen.viewHeight - 35 - 3, 0, false, -1, 0);
    }

    /**
     * Play HUD. measureOnly, used on the rating screen, draws only the timer or limit counter. The
     * player bar is hp * 21 / max, recomputed only when stateFlags 2 is set: 6 of 12 gives 10
     * pixels.
     */
    static final void paintStatusBar(Graphics graphics, boolean measureOnly) {
        int hudX = GameScreen.viewOffsetX;
        int hudY = GameScreen.viewOffsetY;
        int curSlot = readStateValue(28) - cellRecords[0];
        short curState = cellRecords[curSlot * 7 + 1];
        if (!measureOnly) {
            if ((stateFlags & 2) != 0) {
                playerHpBarWidth = GameScreen.readShortLE(varBytes, 2) * 21 / player.maxHitPoints;
            }
            if ((stateFlags & 0x1000000) != 0) {
                // trackedUnitInfo[5] must not be zero here, because it is the divisor.
                targetHpBarWidth = trackedUnitInfo[4] * 5 / trackedUnitInfo[5];
            } else {
                targetHpBarWidth = 0;
            }
        }
        // Timed kinds 16 to 19 show the seconds left, (field 3 - timeUsed) / 16; kind 15 shows how
        // far timeBudget is from half of field 3, or another frame once it is reached.
        if (curState != 17 && curState != 19 && curState != 18 && curState != 16) {
            if (curState == 15) {
                if (measureOnly) {
                    return;
                }
                int remain;
                if ((remain = cellRecords[curSlot * 7 + 3] / 2 - timeBudget) > 0) {
                    GameScreen.drawSpriteFrame(graphics, GameScreen.viewWidth / 2, 5, 5, 20, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
                    GameScreen.drawNumber(graphics, remain, GameScreen.viewWidth / 2 - 6, 17, 0, false, -1, 0);
                } else {
                    GameScreen.drawSpriteFrame(graphics, GameScreen.viewWidth / 2, 5, 5, 21, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
                }
            }
        } else {
            GameScreen.drawSpriteFrame(graphics, GameScreen.viewWidth / 2, 5, 5, 22, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
            paintTimer(graphics, (cellRecords[curSlot * 7 + 3] - timeUsed) / 16, GameScreen.viewWidth / 2 - 6, 25, false, false, true, false);
        }
        if (measureOnly) {
            return;
        }
        GameScreen.drawDoubleRect(graphics, 0, 16777215, 0, 9, 34, 6, 1);
        GameScreen.drawDoubleRect(graphics, 12255232, 12255232, 11, 11, 21, 2, 1);
        graphics.setColor(16776960);
        graphics.fillRect(GameScreen.viewOffsetX + 11 + 0, GameScreen.viewOffsetY + 11 + 0, playerHpBarWidth, 2);
        GameScreen.drawSpriteFrame(graphics, 0, 5, 5, 0, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
        GameScreen.drawSpriteFrame(graphics, -1, 23, 5, 2, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
        GameScreen.drawNumber(graphics, GameScreen.readShortLE(varBytes, 22), 14, 19, 0, false, -1, 0);
        // Units with a maximum of at least 21 get a 21-pixel bar, full and colour-blended above
        // 21; smaller units get a bar as long as their maximum. It fills from the right.
        if (trackedUnitInfo[3] != 0) {
            int barColor = 16776960;
            int fillW;
            short fillLimit;
            short fillCount;
            if ((fillW = trackedUnitInfo[3] / 21) >= 1) {
                fillLimit = 21;
                if (trackedUnitInfo[2] > 21) {
                    fillCount = 21;
                    // 256 * x / 256 is simply x, so this blend weight is trackedUnitInfo[2] itself.
                    barColor = GameScreen.blendColors(16776960, 65535, 256 * trackedUnitInfo[2] / 256);
                } else {
                    fillCount = trackedUnitInfo[2];
                }
            } else {
                fillLimit = trackedUnitInfo[3];
                fillCount = trackedUnitInfo[2];
            }
            int barX = GameScreen.viewWidth - fillLimit - 11 + 2;
            GameScreen.drawDoubleRect(graphics, 0, 16777215, barX, 9, GameScreen.viewWidth - barX, 6, 1);
            GameScreen.drawDoubleRect(graphics, 12255232, 12255232, barX + 2, 11, fillLimit + 2, 2, 1);
            graphics.setColor(barColor);
            graphics.fillRect(barX + 2 + fillLimit - fillCount + hudX + 0, 11 + hudY + 0, fillCount, 2);
            if (animTable[trackedUnitInfo[1] + 3] != -1) {
                GameScreen.drawSpriteFrame(graphics, GameScreen.viewWidth - 1, 5, animTable[trackedUnitInfo[1] + 3], 0, -1, true, 0, sprites[trackedUnitInfo[0]].frameData);
            }
        }
        GameScreen.drawSpriteFrame(graphics, 8, 5, 5, 1, -1, true, 0, (byte[]) GameScreen.cacheObjects[spriteSlots[1]]);
        graphics.setColor(15881522);
        graphics.fillRect(GameScreen.viewOffsetX + 31, GameScreen.viewOffsetY + 3, 5, 3);
        graphics.setColor(65280);
        graphics.fillRect(GameScreen.viewOffsetX + 31, GameScreen.viewOffsetY + 3, targetHpBarWidth, 3);
    }

    /**
     * Five segments of width / 5: below filled the first colour, below filled + cap the second,
     * the rest the third. Filled 2 and cap 1 colour segments 0 and 1, then 2, then 3 and 4.
     */
    static final void paintGauge(Graphics graphics, int x, int y, int width, int height, int filled, int cap) {
        int segW = width / 5;
        for (int seg = 0; seg < 5; seg++) {
            int segColor;
            if (seg >= filled + cap) {
                segColor = 16711680;
            } else if (seg >= filled) {
                segColor = 65280;
            } else {
                segColor = 16776960;
            }
            GameScreen.drawDoubleRect(graphics, 0, segColor, x + seg * segW, y, segW, height, 1);
        }
    }

    /**
     * Switches the overlay screen. Any state but 21 or -1 opens or changes the menu (stateFlags
     * and uiFlags 4), rebuilds stateInts and stops music. 21 or -1 closes the menu, resumes the
     * level, releases the screen, restarts level music through runFlags 0x40000 unless state is 6
     * or 2, and closes a dialog left open in state 6.
     */
    static final void setGameState(int newState) {
        GameCanvas2.runFlags &= ~0xa;
        GameCanvas2.state = newState;
        if (newState != 21 && newState != -1) {
            stateFlags |= 4;
            uiFlags |= 4;
            resetStageState();
            cancelMusic();
            return;
        }
        stateFlags &= ~4;
        uiFlags &= ~4;
        uiFlags &= ~0x20;
        setPaused(false, 0, false);
        clearScreen();
        GameCanvas2.runFlags |= 0x100000;
        if (state != 6 && state != 2) {
            GameCanvas2.runFlags |= 0x40000;
        }
        if (state == 6 && (stateFlags & 0x80) != 0) {
            closeDialog();
        }
        GameScreen.clearInputState();
    }

    /**
     * Reads the descriptor (resource 19), derives the slot layout, allocates the buffers and reads
     * the stored data. The descriptor begins with 8-bit cell and event counts and 16-bit object
     * and enemy counts, 6 bytes in all, followed by the tables used by objectSaveBit, enemySaveBit
     * and isOneShotEvent. A failed check resets menuFlags and menuCursor to 5.
     */
    static final void loadSaveData() {
        ByteBuffer buffer;
        if ((buffer = GameEngine.openCursor(19)) != null) {
            saveDescriptor = GameEngine.readBytes(buffer, GameEngine.blockLength(buffer));
            buffer.data = null;
            GameEngine.setBitBuffer(saveDescriptor);
            cellCount = GameEngine.readBits(8);
            eventBitCount = GameEngine.readBits(8);
            objectBitCount = GameEngine.readBits(16);
            enemyBitCount = GameEngine.readBits(16);
        }
        // The save block is 132 fixed bytes followed by four bit fields, each rounded up to whole
        // bytes: (bits + 7) >> 3. With objectBitCount = 20, that field takes 3 bytes. eventBitsOffset and
        // enemyBitsOffset are recorded here as byte offsets, so later bit reads depend on this order of
        // additions.
        varSize = 132 + (1 * objectBitCount + 7 >> 3);
        eventBitsOffset = varSize;
        varSize += 1 * eventBitCount + 7 >> 3;
        enemyBitsOffset = varSize;
        varSize += 1 * enemyBitCount + 7 >> 3;
        varSize += 1 * cellCount + 7 >> 3;
        headerSize = 1 * varSize;
        // The 13 header bytes are 3 magic bytes, menuFlags, menuCursor, a 4-byte checksum and the
        // 4-byte best total at offset 9. With counts 20, 30, 40 and 12 cells the slot is 146 bytes
        // (event bits at 135, enemy bits at 139) and this buffer is 159.
        headerBytes = new byte[headerSize + 13];
        varBytes = new byte[varSize];
        GameEngine.readSave(headerBytes);
        if (!readHeaderCheck()) {
            menuFlags = 5;
            menuCursor = 5;
        }
        hasItemBonus = false;
        hasExtraLife = false;
        hasMaxGold = false;
        hasSkipOption = false;
        menuSelection = -1;
        appUrl = readAppUrl(GameCanvas2.app);
    }

    static final void releaseSaveData() {
        saveDescriptor = null;
        varBytes = null;
        headerBytes = null;
        appUrl = null;
    }

    /**
     * Reads the stored data again, then copies slot saveSlot into varBytes.
     */
    static final void loadSlot() {
        GameEngine.readSave(headerBytes);
        transferSlot(saveSlot, 0);
    }

    /**
     * Copies varBytes into the slot, then writes the header and checksum to storage.
     */
    static final void nextLevel() {
        transferSlot(saveSlot, 1);
        writeHeader();
    }

    /**
     * Mode 0 reads the slot into varBytes and mode 1 writes varBytes into it, byte by byte from
     * bit (13 + slot * varSize) * 8, which is bit 104 for slot 0.
     */
    private static void transferSlot(int slot, int mode) {
        GameEngine.setBitBuffer(headerBytes);
        GameEngine.bitPosition = 13 + slot * varSize << 3;
        if (mode == 0) {
            for (int idx = 0; idx < varSize; idx++) {
                varBytes[idx] = (byte) GameEngine.readBits(8);
            }
            return;
        }
        if (mode == 1) {
            for (int idx = 0; idx < varSize; idx++) {
                GameEngine.writeBits(varBytes[idx] & 0xff, 8);
            }
        }
    }

    /**
     * Reads bits straight from the stored slot without touching varBytes, so the used bit can be
     * checked before loading.
     */
    static final int readSlotValue(int slot, int offset, int bits) {
        GameEngine.setBitBuffer(headerBytes);
        GameEngine.bitPosition = 13 + slot * varSize + offset << 3;
        return GameEngine.readBits(bits);
    }

    /**
     * Valid only when the magic bytes are 6, 13 and 1 and the sum of bytes 9 to the end matches.
     * menuFlags and menuCursor are taken from the header even when the check fails; loadSaveData
     * then overrides them.
     */
    static final boolean readHeaderCheck() {
        GameEngine.setBitBuffer(headerBytes);
        GameEngine.bitPosition = 0;
        byte magicFirst = (byte) GameEngine.readBits(8);
        byte magicSecond = (byte) GameEngine.readBits(8);
        byte magicThird = (byte) GameEngine.readBits(8);
        menuFlags = (byte) GameEngine.readBits(8);
        menuCursor = (byte) GameEngine.readBits(8);
        int storedHigh;
        int storedSum = (storedHigh = GameEngine.readBits(16) << 16) + GameEngine.readBits(16);
        if (magicFirst == 6 && magicSecond == 13 && magicThird == 1) {
            int checkVal;
            if ((checkVal = sumHeader(9, headerSize + 4)) == storedSum) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Writes magic, options and the checksum over bytes 9 to the end, then saves; the slot must be
     * updated first so the checksum covers it.
     */
    static final void writeHeader() {
        GameEngine.setBitBuffer(headerBytes);
        GameEngine.bitPosition = 0;
        GameEngine.writeBits(6, 8);
        GameEngine.writeBits(13, 8);
        GameEngine.writeBits(1, 8);
        GameEngine.writeBits(menuFlags, 8);
        GameEngine.writeBits(menuCursor, 8);
        int checkSum;
        GameEngine.writeBits((checkSum = sumHeader(9, headerSize + 4)) >> 16, 16);
        GameEngine.writeBits(checkSum & 0xffff, 16);
        GameEngine.writeSave(headerBytes);
    }

    /**
     * Adds signed bytes, so 0xff counts as -1; readHeaderCheck and writeHeader use the same sum.
     */
    static final int sumHeader(int start, int length) {
        int total = 0;
        for (int idx = start; idx < start + length; idx++) {
            total += headerBytes[idx];
        }
        return total;
    }

    static final boolean isOneShotEvent(int bit) {
        GameEngine.setBitBuffer(saveDescriptor);
        // The bit table sits after 6 bytes plus cellCount*4 bytes of the packed data. Item codes
        // start at 128, so item 130 reads bit 2 of that table.
        GameEngine.bitPosition = (6 + cellCount * 4 << 3) + (bit - 128);
        if (GameEngine.readBits(1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns baseValue plus the 16-bit first bit for the cell from the table right after the
     * 6-byte descriptor start: index 3 reads bytes 12 and 13, bit 96.
     */
    static final int objectSaveBit(int index, int baseValue) {
        GameEngine.setBitBuffer(saveDescriptor);
        GameEngine.bitPosition = 6 + index * 2 << 3;
        return baseValue + GameEngine.readBits(16);
    }

    /**
     * Same lookup in the enemy table: with 12 cells, index 3 reads byte 36.
     */
    static final int enemySaveBit(int index, int baseValue) {
        GameEngine.setBitBuffer(saveDescriptor);
        // This second table follows the first one, which is cellCount two-byte entries long.
        GameEngine.bitPosition = 6 + cellCount * 2 + index * 2 << 3;
        return baseValue + GameEngine.readBits(16);
    }

    /**
     * Builds a fresh slot: all zero with the used bit set, cell 117 for all four positions unless
     * a start option was chosen, coins and offset 11 at zero, hit points at the maximum, and
     * option bonuses applied.
     */
    static final void initNewGame() {
        for (int idx = 0; idx < varBytes.length; idx++) {
            varBytes[idx] = 0;
        }
        varBytes[0] = 1;
        varBytes[1] = 0;
        if (menuSelection == -1) {
            writeStateValue(26, 117);
            writeStateValue(27, 117);
            writeStateValue(28, 117);
            writeStateValue(29, 117);
        } else {
            // Selection 12 gives code 92 and cell 118, and slot 29 stores the selection as is.
            writeStateValue(28, levelRowOf(80 + menuSelection));
            writeStateValue(29, menuSelection);
            varBytes[26] = varBytes[28];
            varBytes[27] = varBytes[29];
        }
        varBytes[15] = 1;
        varBytes[16] = 1;
        GameScreen.writeIntLE(varBytes, 22, 0);
        GameScreen.writeIntLE(varBytes, 11, 0);
        // Written after the stat bytes were zeroed, so this stores 9.
        GameScreen.writeShortLE(varBytes, 2, (short) playerMaxHitPoints());
        GameScreen.writeShortLE(varBytes, 5, (short) 0);
        varBytes[74] = 0;
        if (hasItemBonus) {
            varBytes[66] = 15;
        }
        if (hasExtraLife) {
            varBytes[131] = 99;
        }
        if (hasExtraLife) {
            varBytes[130] = 99;
        }
        if (hasMaxGold) {
            GameScreen.writeIntLE(varBytes, 22, 9999);
        }
    }

    /**
     * Stores the start options; initNewGame applies them when a new game is built.
     */
    static final void setMenuOptions(int selection, boolean itemBonus, boolean extraLife, boolean maxGold, boolean skipOption) {
        hasItemBonus = itemBonus;
        hasExtraLife = extraLife;
        hasMaxGold = maxGold;
        hasSkipOption = skipOption;
        menuSelection = selection;
    }

    /**
     * Splits a value into two numbers: 7 gives 2 and 2 (0x00020002), and 0 or less gives 0 and 1.
     */
    static final int encodeRange(int value) {
        int high;
        int low;
        if (value >= 1) {
            value--;
            high = value / 5 + 1;
            low = value % 5 + 1;
        } else {
            high = 0;
            low = 1;
        }
        return ((high & 0xffff) << 16) + (low & 0xffff);
    }

    /**
     * Codes of 90 and up map to rows from 118, two per five codes, with the fifth code of each
     * group one higher: 94 gives 119 and 95 gives 120; lower codes give 117.
     */
    static final int levelRowOf(int code) {
        int row;
        if (code >= 90) {
            row = 118 + (code - 90) / 5 * 2;
            if ((code - 90 + 1) % 5 == 0) {
                row++;
            }
        } else {
            row = 117;
        }
        return row;
    }

    // Level codes are stored in the save block offset by 80.
    static final int readStateValue(int index) {
        // A stored 37 reads as 117, and a negative byte reads as 79.
        return 80 + (varBytes[index] >= 0 ? varBytes[index] : (byte) -1);
    }

    /**
     * Values of 80 and above are stored minus 80, smaller ones as is: 117 stores 37.
     */
    static final void writeStateValue(int index, int value) {
        varBytes[index] = (byte) (value >= 80 ? value - 80 : value);
    }

    /**
     * The resource text must start with t or f followed by CR LF; only the t form returns the rest
     * of the text, and the rest "Null" there means no link.
     */
    public static final String readAppUrl(FakeMidlet midlet) {
        byte[] bytes = (byte[]) GameEngine.readResource(midlet, resourcePath, 4);
        String text;
        boolean startsWith;
        if ((startsWith = (text = new String(bytes)).startsWith(prefixTrue)) || text.startsWith(prefixFalse)) {
            String url = text.substring(prefixTrue.length(), text.length());
            if (startsWith && !url.equals(nullValue)) {
                return url;
            }
        }
        return null;
    }

    /**
     * Any exception from platformRequest is caught and reported as false.
     */
    public static final boolean openPlatformUrl(FakeMidlet midlet, String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
