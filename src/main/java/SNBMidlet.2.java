import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SNBMidlet extends GameBase {
    public static int nextState = -1;
    public static int facing;
    public static int frame;
    public static int[] menuIds;
    public static int currentState = -1;
    private static boolean isReady;
    private static boolean initialized;

    // Resource index of each level's data block
    public static final int[] fireKeyCodes = { 83, 81, 80, 82, 79 };

    public static final int[] levelFlags = { 0x00000001, 0x00000001, 0x00000001, 0x00000001, 0x00000800 };

    private static DataInputStream dataStream;
    public static int frameIndex;
    public static short[] boxRects;
    public static int[] boxColors;
    public static byte[] boxFlags;
    public static short[] blockOffsets;
    public static byte[] blockData;
    public static short[][] mapTable;
    public static byte[] dataBytes;
    public static int levelIndex;
    public static int unlockMask;
    public static int bestB;
    public static short difficulty;
    public static short difficulty2;
    public static int bonusScore;
    public static boolean hasFocus;
    public static boolean isDirty;
    public static boolean musicOn;
    public static String levelName;
    public static int bossPhase;
    public static boolean bossSpawned;
    public static int cameraLimit;
    public static boolean firstRun;
    public static int[] levelMap;
    public static int[] pathIndices;
    public static int clipX;
    public static int clipY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static int viewWidth;
    public static int viewHeight;
    public static int activeMask;
    public static Sprite font;
    public static int actionCode;
    public static int bonusCount;
    public static int cursorX;
    public static int ammoCount;
    public static int animFrame;
    public static int animTimer;
    public static int bonusTimer;
    public static int hitDistance;
    public static int modeTimer;
    public static boolean actionPending;
    public static int heldKeys;
    public static int musicTimer;
    public static int gravityTimer;
    public static int invulnTimer;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int fireRange;
    public static int accel;
    public static int animFrameDelay;
    public static int gameDataState;
    public static int lastSelectedLevel;
    public static int fillB;
    public static int fillD;
    public static int bulletCount;
    public static int coinCount;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    private static int alarmTimer;
    public static int settingSound;
    public static boolean bonusActive;
    public static int menuCursor;
    public static int[] entityTable;
    private static Sprite[] statusBanners;
    private static int cachedDepth;
    public static int scrollOriginX;
    public static int endTimer;
    public static int targetLeft;
    public static int targetRight;
    public static int targetTop;
    public static int targetBottom;
    public static int[] effectData;
    public static int effectCount;
    public static int animCount;
    public static int spinAngle;
    public static int effectLeft;
    public static int effectRight;
    public static int effectTop;
    public static int effectBottom;
    public static int[] doorTable;
    public static int activeEntities;
    public static int flagCount;
    public static int doorLeft;
    public static int doorRight;
    public static int doorTop;
    public static int doorBottom;
    public static int flagTimer;
    public static int dashTimer;
    public static int boxLeft;
    public static int emptySlots;
    public static int boxBottom;
    public static int tileLeft;
    public static int levelObjectCount;
    public static int dropTimer;
    public static int jumpTimer;
    public static int fallTimer;
    public static int bossAnimFrame;
    public static int ammoReserve;
    public static int bossState;
    public static int bonusPoints;
    public static int bossHits;
    public static int bossX;
    public static int bossY;
    public static int poolWidth;
    public static int platRight;
    public static int pageCount;
    public static boolean isEndless;
    public static int pickupCount;
    public static int[] pathOffsets;
    public static int switchLeft;
    public static int switchRight;
    public static int switchTop;
    public static int switchBottom;
    public static int lastLineWidth;
    public static int lastMoveDir;
    public static boolean firstRun2;
    public static int bossStage;
    public static int bossTimer;
    public static int inputFlags;
    public static int lineHeight;
    public static int lastRow;
    public static int mapHeight;
    public static int bannerX;
    public static int bannerY;

    // Runs one step of the level loading sequence per call
    private static void runLoadStep() {
        // One numbered step runs per call. frameIndex advances even when a case does nothing (7,
        // 9, 12 and anything past 18 hit default) or when an IOException is swallowed, so the
        // sequence never stalls on a bad resource.
        loadStep: {
            // initialized is set before the work and cleared after frameIndex moves on, so a
            // nested call during a step does no work of its own and only advances frameIndex.
            if (!initialized) {
                long startTime = System.currentTimeMillis();

                initialized = true;
                try {
                    switch (frameIndex) {
                        case 0:
                            GameCanvas.loadArchive("/" + "b" + ".mbf");
                            initGameData();

                            gameDataState = 1;
                            break loadStep;

                        case 1:
                            dataStream = new DataInputStream(new ByteArrayInputStream(GameCanvas.getResource(
                                    fireKeyCodes[levelIndex])));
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
                                loadMapSection(lastRow, mapHeight, dataStream);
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
                            activeEntities = 0;
                            emptySlots = 0;
                            levelObjectCount = 0;
                            pickupCount = 0;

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
                                    activeEntities++;
                                }

                                if (type == 1) {
                                    pickupCount++;
                                }

                                int code = type;

                                if (type > 0x3E) {
                                    code -= 0x20;
                                }

                                if (code >= 0x3B && code <= 0x3E) {
                                    levelObjectCount++;
                                }
                            }
                            break loadStep;

                        case 6:
                            int rows;

                            rows = count = dataStream.readUnsignedByte();
                            mapTable = new short[count][];
                            dataBytes = new byte[count];

                            for (int row = 0; row < rows; row++) {
                                count = dataStream.readUnsignedByte();
                                mapTable[row] = new short[count << 1];

                                int cell = -1;

                                while (--count >= 0) {
                                    short left = dataStream.readShort();
                                    // The right edge is stored one less than read, which makes
                                    // each span inclusive: a pair read as 10, 20 is stored as 10,
                                    // 19.
                                    short right = (short) (dataStream.readShort() - 1);

                                    mapTable[row][++cell] = left;
                                    mapTable[row][++cell] = right;
                                }

                                // One trailing byte follows each row's span pairs; rows whose byte
                                // is 0x20 are counted in emptySlots.
                                dataBytes[row] = dataStream.readByte();

                                if (dataBytes[row] == 0x20) {
                                    emptySlots++;
                                }
                            }
                            break loadStep;

                        case 8:
                            // All sections of the level stream are read by now; later steps must
                            // not touch dataStream.
                            dataStream.close();
                            dataStream = null;
                            loadLevels();
                            break loadStep;

                        case 10:
                            loadParticleSprites();
                            initHud();

                            switch (currentSoundValue()) {
                                case 0x800:
                                    loadBossSprites();
                                    break;
                            }
                            break;

                        case 11:
                            break;

                        case 13:
                            loadLevelTiles();
                            break loadStep;

                        case 14:
                            initParticles();
                            break loadStep;

                        case 15:
                            initEffects();
                            break loadStep;

                        case 16:
                            loadSwitches();
                            break loadStep;

                        case 17:
                            setStepPattern(getStepPattern(levelIndex));

                            GameCanvas.flush();
                            break loadStep;

                        case 18:
                            bossStage = 2;
                            bossTimer = 0;
                            nextState = 6;
                            break loadStep;

                        default:
                            break loadStep;
                    }

                    // Only cases 10 and 11 leave the switch with a plain break, so only they reach
                    // these two calls; every other case exits through break loadStep and skips
                    // them.
                    loadAnimations();
                    initPickups();
                } catch (IOException e) {

                }
            }
        }

        frameIndex++;
        initialized = false;

    }

    private static void drawLevelTitle() {
        setViewport(0);

        int height = SNBMidlet.screenHeight;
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

        setColor(0xFFFFFFFF);
        drawTextLines(lines, 1, 0xFF6644BB, centerX, y, 0x11);

        // Hint sits 17/32 of that space below the text; in the same example 122 + 16 + ((280 * 17)
        // >> 5) = 122 + 16 + 148 = 286.
        int textEnd = y + ((lineHeight * lines.length) + (((height * 17) >> 5)));

        drawTextAligned(getString(68), 0, 0, centerX, textEnd - 10, 0x11);
        setColor(0xFFDD8899);
        // Progress is a 16.16 fraction of the 18 load steps: at frameIndex 9 it is 0x8000, half
        // the bar.
        drawScaledBar(0, SNBMidlet.screenHeight - 8, screenWidth, 2, (frameIndex << 16) / 18);
    }

    private static int getStepPattern(int levelIndex) {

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
                // Only levels 0 to 18 have a pattern; any other index throws.
                throw new ArrayIndexOutOfBoundsException(levelIndex);
        }
    }

    private static void updatePlaying() {
        lastMoveDir = -2;
        firstRun2 = true;

        clearEmitters();

        if ((difficulty2 == 3 && hasFocus)) {
            hasFocus = false;
        }

        startStage();

        updateCamera(GameCanvas.canvasWidth, GameCanvas.canvasHeight - 8, bannerX, bannerY, false);

        if ((bonusScore & 0x00004000) != 0) {
            initTrackObjects();
        }

        if ((bonusScore & 0x00080000) != 0) {
            resetLevelTiles();
        }

        if ((bonusScore & 0x00000100) != 0) {
            clearEffects();
        }

        if ((bonusScore & 0x00000200) != 0 && firstRun) {
            // loadProgress overwrites lastSelectedLevel, so the value chosen before the load is
            // put back unless none was chosen (-1).
            int level = lastSelectedLevel;

            loadProgress();

            if (level != -1) {
                lastSelectedLevel = level;
            }
        }

        // Endless mode never resets or saves stored progress.
        if ((bonusScore & 0x00000800) != 0 && !isEndless) {
            resetStats();
            firstRun = false;
            saveProgress();
        }

        if ((bonusScore & 0x00000400) != 0) {
            deactivateOtherSwitches(-1);
        }

        if ((bonusScore & 0x00001000) != 0) {
            switch (currentSoundValue()) {
                case 0x800:
                    resetBossState();
                    break;
            }
        }

        if ((bonusScore & 0x00002000) != 0) {
            // levelFlags has one entry per resource in fireKeyCodes; a set 0x800 bit selects
            // particle mode 0, otherwise 1.
            resetParticles((levelFlags[levelIndex] & 0x00000800) != 0 ? 0 : 1);
        }

        // Levels 0 to 3 get upgrade levelIndex + 5 the first time their slot bits are empty, and
        // the result is saved at once so it is granted only once.
        if (levelIndex < 4 && getSlotBits(levelIndex) == 0) {
            applyUpgrade(levelIndex + 5);

            lastSelectedLevel = levelIndex;
            saveProgress();
        }
    }

    private static void resetLevel() {
        resetSave();

        boxRects = null;
        boxColors = null;
        blockOffsets = null;
        blockData = null;
        mapTable = null;
        dataBytes = null;

        releaseStageData();
        releaseGameData();
        releaseObjectData();
        releaseAnimations();
        releaseParticles();
        releaseEffects();
        releasePickups();
        clearLevelTiles();
        releaseSwitches();
        releaseParticleSprites();
        releaseHud();

        switch (currentSoundValue()) {
            case 0x800:
                releaseBossSprites();
                break;
        }

        releaseTileData();
    }

    /**
     * Later nextState writes win: the actionPending transition to state 6 overrides the canvas and
     * input transitions set first.
     */
    private static void renderFrame() {
        if (GameCanvas.canvasState == 2) {
            nextState = 2;
        }

        if ((inputFlags & 0x00001000) != 0) {
            nextState = 11;
        }

        updateKeys();

        if (!actionPending) {
            updatePhysics();
        }

        updateEffects();

        updateOverlay();

        // While bonusActive is set and no action is pending, the world is frozen after the overlay
        // update: no camera, objects or collisions.
        if (!actionPending && bonusActive) {
            return;
        }

        if (heldKeys != 13) {
            updateCamera(GameCanvas.canvasWidth, GameCanvas.canvasHeight - 8, bannerX, bannerY, true);
        }

        updateObjects();
        updateParticles();
        updateLevelObjects();
        updatePlatforms();

        if (effectCount > 0) {
            updateEffectObjects();
            updateTriggers();
        }

        updateSwitches();
        updateEmitters();

        if (!actionPending && heldKeys != 13) {
            checkDoorCollisions();

            // heldKeys 15 to 17 skip platform, pickup and sprite collisions; 13 also skips door
            // checks and camera follow.
            if (heldKeys != 16 && heldKeys != 17 && heldKeys != 15) {
                checkPlatformCollisions();

                if (heldKeys == 6) {
                    updatePickups();
                }

                if (heldKeys != 12 && invulnTimer <= 0) {
                    updateSprites();
                }
            }
        }

        updateHud();

        if (actionPending) {
            bossStage = 3;
            bossTimer = 1;
            nextState = 6;
        }

        switch (currentSoundValue()) {
            case 0x800:
                updateBoss();
                break;
        }
    }

    private static void updateSprites() {
        if (heldKeys >= 15 && heldKeys <= 17) {
            return;
        }

        setHitbox(2, mapOriginX, mapOriginY);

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
            if (computeBoundingBox(1) && hitLeft <= targetRight && hitRight >= targetLeft && hitTop <= targetBottom
                    && hitBottom >= targetTop) {

                damage(lookupMotionValue(3, 0), fireRange - scrollOriginX);

                saveObjectState(length);
            }
        }
    }

    private static void checkDoorCollisions() {
        setHitbox(2, mapOriginX, mapOriginY);

        int mask = tileRangeMask(hitLeft, hitRight, hitTop, hitBottom);

        int length = doorTable.length;
        // doorTable holds 5 ints per door: state, upgrade id, and at offset 4 a tile mask that
        // rejects doors outside the player's tiles before the box test.
        while ((length -= 5) >= 0) {
            if (doorTable[length] != 1 || (mask & doorTable[length + 4]) == 0) {
                continue;
            }

            computeSpriteBox(length);

            if (doorLeft <= hitRight && doorRight >= hitLeft && doorTop <= hitBottom && doorBottom >= hitTop) {
                claimSlot(length);
                applyUpgrade(doorTable[length + 1]);
            }
        }
    }

    private static void checkPlatformCollisions() {
        setHitbox(2, mapOriginX, mapOriginY);

        int mask = tileRangeMask(hitLeft, hitRight, hitTop, hitBottom);

        int length = pathOffsets.length;
        // pathOffsets holds 4 ints per switch; only entries whose first int is 0 are tested, and
        // offset 3 is the tile mask used for early rejection.
        while ((length -= 4) >= 0) {
            if (pathOffsets[length] != 0 || (mask & pathOffsets[length + 3]) == 0) {
                continue;
            }

            setSwitchBounds(length);

            if (switchLeft <= hitRight && switchRight >= hitLeft && switchTop <= hitBottom && switchBottom >= hitTop) {
                activateSwitch(length);
                prepareWarp(length);
            }
        }
    }

    private static void updatePickups() {
        // With no valid hitbox there is nothing to overlap, so no entity is tested.
        if (!setHitbox(1, mapOriginX, mapOriginY)) {
            return;
        }

        int type;

        int length = entityTable.length;
        while ((length -= 18) >= 0) {
            if ((type = entityTable[length]) != 1 && type != 4) {
                continue;
            }

            loadObjectState(length);
            computeBoundingBox(2);

            if (hitLeft <= targetRight && hitRight >= targetLeft && hitTop <= targetBottom && hitBottom >= targetTop) {

                int value;
                // Only a positive motion value deals damage and raises event 0x0E; the entity
                // state is saved on any overlap.
                if ((value = lookupMotionValue(1, 0)) > 0) {
                    damageObject(scrollOriginX - fireRange, value);

                    handleEvent(0x0E, 0);
                }

                saveObjectState(length);
            }
        }
    }

    private static void updateTriggers() {
        int type;

        int length = effectData.length;
        // effectData holds 8 ints per effect: type, a motion argument at offset 1 and an x
        // position at offset 2 used for the knockback direction.
        while ((length -= 8) >= 0) {
            if ((type = effectData[length]) != 1) {
                continue;
            }

            computeEffectBounds(length);

            int length1 = entityTable.length;
            while ((length1 -= 18) >= 0) {
                if ((type = entityTable[length1]) != 1 && type != 4 && type != 2) {
                    continue;
                }

                loadObjectState(length1);

                // Entities whose endTimer has run out are not hit by effects.
                if (endTimer <= 0) {
                    continue;
                }

                computeBoundingBox(2);

                if (effectLeft <= targetRight && effectRight >= targetLeft && effectTop <= targetBottom
                        && effectBottom >= targetTop) {

                    int value;
                    if ((value = lookupMotionValue(2, effectData[length + 1])) > 0) {
                        damageObject(scrollOriginX - effectData[length + 2], value);
                    }

                    saveObjectState(length1);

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
        renderHud();

        setViewport(2);

        drawBoxes(0x00000003);
        drawMap(cameraX, cameraY, viewWidth, viewHeight);
        drawEffects(1);

        switch (currentSoundValue()) {
            case 0x800:
                drawBoss();
                break;
        }

        drawParticles();
        drawPlatforms();
        drawLevelObjects();
        drawSwitches();
        drawObjects();

        if (effectCount > 0) {
            drawEffectObjects();
        }

        drawEffects(2);

        if (!actionPending) {
            render();
        }

        drawSprites();
        clearScreen();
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

                        setColor(boxColors[b]);
                        GameCanvas.graphics.fillRect(dx, dy, w, h);
                    }
                }
            }
        }
    }

    private static void loadSettings() {
        DataInputStream stream;

        try {
            byte[] data;

            if ((data = GameCanvas.readRecord("p")) == null) {
                throw new IOException();
            }

            short version;
            // The record must start with the 0x2779 marker; a missing, short or mismatched record
            // falls through to the defaults below.
            if ((version = (stream = new DataInputStream(new ByteArrayInputStream(data))).readShort()) != 0x2779) {
                throw new Exception();
            }

            if (version >= 1) {
                isDirty = stream.readBoolean();
                musicOn = stream.readBoolean();
                // Fields are read in the order saveSettings writes them; both methods must change
                // together.
                levelName = stream.readUTF();

                cameraLimit = stream.readInt();
            }
        } catch (Exception e) {
            isDirty = false;
            musicOn = false;
            levelName = "";
            cameraLimit = -1;
        }
    }

    private static void saveSettings() {
        DataOutputStream out;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            (out = new DataOutputStream(bytes)).writeShort(0x2779);
            out.writeBoolean(isDirty);
            out.writeBoolean(musicOn);
            out.writeUTF(levelName);

            out.writeInt(cameraLimit);

            GameCanvas.writeRecord("p", bytes.toByteArray());
        } catch (Exception e) {
            // On any write failure the record is written with null data.
            GameCanvas.writeRecord("p", null);
        }
    }

    private static void loadProgress() {
        if (isEndless) {
            return;
        }

        DataInputStream stream;

        try {
            byte[] data;

            if ((data = GameCanvas.readRecord("g")) == null) {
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
                coinCount = stream.readInt();
                firstRun = stream.readBoolean();
                difficulty = stream.readShort();
                difficulty2 = difficulty;
                unlockMask = stream.readInt();
                bestB = stream.readInt();
                bossPhase = stream.readInt();
                bossSpawned = stream.readBoolean();
                // Exactly 20 slots are read here and written by saveProgress; the two counts must
                // match.
                levelMap = new int[20];

                for (int slot = 0; slot < 20; slot++) {
                    levelMap[slot] = stream.readInt();
                }

                fillB = stream.readInt();
                fillD = stream.readInt();
                lastSelectedLevel = stream.readInt();
            }
        } catch (Exception e) {
            levelIndex = 0;
            coinCount = 0;
            firstRun = false;
            difficulty = 1;
            difficulty2 = difficulty;
            resetStats();
            bossPhase = 0;
            bossSpawned = false;
            fillB = 0x012C0000;
            fillD = 0x012C0000;
            lastSelectedLevel = -1;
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
            out.writeInt(coinCount);
            out.writeBoolean(firstRun);
            out.writeShort(difficulty);
            out.writeInt(unlockMask);
            out.writeInt(bestB);
            out.writeInt(bossPhase);
            out.writeBoolean(bossSpawned);

            for (int slot = 0; slot < 20; slot++) {
                out.writeInt(levelMap[slot]);
            }

            out.writeInt(fillB);
            out.writeInt(fillD);
            out.writeInt(lastSelectedLevel);

            GameCanvas.writeRecord("g", bytes.toByteArray());
        } catch (Exception e) {
            GameCanvas.writeRecord("g", null);
        }
    }

    private static void resetStats() {
        unlockMask = 0;
        bestB = 0;
        // A slot value of -1 marks an empty slot.
        levelMap = new int[20];

        for (int slot = 0; slot < 20; slot++) {
            levelMap[slot] = -1;
        }

        levelIndex = 0;
    }

    private static void loadSplashAsset() {
        // The archive and font are loaded once; later calls do nothing while font is set.
        if (font == null) {
            try {
                GameCanvas.loadArchive("/" + "b" + ".mbf");
                font = loadSprite(0x64, null, null, false, false);

                GameCanvas.flush();
            } catch (Exception e) {
                GameBase.reportError();
            }
        }
    }

    private static void showMessage() {
        byte[] data = { 0 };
        String[] lines = { "OK" };

        GameCanvas.setPalette(data);
    }

    private static void showErrorMessage() {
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

        GameCanvas.setPalette(data);
    }

    private static void initViewports() {
        // Four viewports of four ints each (x, y, width, height): 0 is the full canvas, 1 the
        // 8-pixel strip at the bottom, 2 the area above that strip, 3 the full canvas again.
        if (pathIndices == null) {
            pathIndices = new int[0x10];
        }

        pathIndices[0x00] = 0;
        pathIndices[0x01] = 0;
        pathIndices[0x02] = GameCanvas.canvasWidth;
        pathIndices[0x03] = GameCanvas.canvasHeight;
        pathIndices[0x04] = 0;
        pathIndices[0x05] = GameCanvas.canvasHeight - 8;
        pathIndices[0x06] = GameCanvas.canvasWidth;
        pathIndices[0x07] = 8;
        pathIndices[0x08] = 0;
        pathIndices[0x09] = 0;
        pathIndices[0x0A] = GameCanvas.canvasWidth;
        pathIndices[0x0B] = GameCanvas.canvasHeight - 8;
        pathIndices[0x0C] = 0;
        pathIndices[0x0D] = 0;
        pathIndices[0x0E] = GameCanvas.canvasWidth;
        pathIndices[0x0F] = GameCanvas.canvasHeight - 0;
    }

    private static void setViewport(int index) {
        int viewIndex = index;
        // Valid indexes are 0 to 3; centerX and centerY are relative to the chosen viewport.
        int offset = index << 2;
        clipX = pathIndices[offset];
        clipY = pathIndices[++offset];
        screenWidth = pathIndices[++offset];
        screenHeight = pathIndices[++offset];

        GameCanvas.setClip(clipX, clipY, screenWidth, screenHeight);

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    private static void clearViewport(int index, int color) {
        setViewport(index);
        setColor(color);
        GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawHud() {
        // 0x24 and 0x28 equal the MIDP Graphics anchors BOTTOM|LEFT and BOTTOM|RIGHT.
        drawSprite(GameCanvas.getSprite(0), 1, screenHeight - 1, 0x24);
        drawSprite(GameCanvas.getSprite(1), screenWidth - 1, screenHeight - 1, 0x28);
    }

}
