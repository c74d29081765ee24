import java.io.IOException;

// Level objects, gates, the boss, effect bars, key-sequence cheats, switches and emitters.
public final class SNBMidlet_02 extends GameBase {
    public static long frameTicks;
    public static int midletState = -1;
    public static int nextState = -1;
    public static int previousState = -1;
    public static int requestedState = -1;
    public static short[] blockOffsets;
    public static byte[] blockData;
    public static byte[] levelBytes;
    public static int currentLevel;
    public static int unlockMask;
    public static int stageProgress;
    public static short difficulty;
    public static int pauseState;
    public static boolean allStagesOpen;
    public static int comboCount;
    public static boolean bonusUnlocked;
    public static int[] scoreTable;
    public static int roundNumber;
    public static int stageTimer;
    public static int timeLeft;
    public static int bonusCount;
    public static int scrollSpeed;
    public static int waveIndex;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static int activeMask;
    public static int enemyCount;
    public static int delayTimer;
    public static int heroState;
    public static int heroFrame;
    public static int heroLives;
    public static int heroPower;
    public static int playerX;
    public static int bonusStage;
    public static int bonusPoints;
    public static int energy;
    public static int playerLeft;
    public static int playerRight;
    public static int playerTop;
    public static int playerBottom;
    public static int[] effectData;
    public static int effectLeft;
    public static int effectRight;
    public static int effectTop;
    public static int effectBottom;
    public static int effectX;
    public static int effectY;
    public static int effectSpeedX;
    public static int effectSpeedY;
    public static int effectWidth;
    public static int effectHeight;
    public static int effectFrame;
    public static int effectType;
    public static Sprite particleSprite;
    public static int hudX;
    public static int hudY;
    public static int hudFrame;
    public static int[] collisionBoxes;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    private static Animation[] pickupAnimations;
    public static int levelObjectCount;
    public static int[] tiles;
    public static int tileLeft;
    public static int tileRight;
    public static int tileTop;
    public static int tileBottom;
    private static Animation[] tileSprites2;
    public static Sprite alternatePalette;
    public static int tileX;
    public static int tileY;
    public static Sprite bossLayer;
    public static Animation[] bossSprites;
    public static int bossFrame;
    public static int bossHealth;
    public static int bossState;
    public static int bossNextState;
    public static int bossSpawnPoint;
    public static int bossTimer;
    public static int bossDefeated;
    public static int bossX;
    public static int bossY;
    public static int bossLeft;
    public static int bossRight;
    public static int bossTop;
    public static int bossBottom;
    public static final int[] bossWaypoints;
    public static int bossContactDamage;
    public static int[] effectSlots;
    public static int effectCursor;
    private static final int[][] flagTable;
    public static boolean cheatActive;
    public static int pickupCount;
    public static int[] pathOffsets;
    public static int pageCount;
    public static int switchRight;
    public static int switchTop;
    public static int switchBottom;
    public static int switchX;
    public static int switchY;
    private static Animation[] switchSprites;
    public static int[] emitterSlots;
    public static int[] effectSlots2;
    public static Sprite fxImage;
    public static Sprite dialogLayer;
    private static Animation[] emitterSprites;
    private static Animation cursorSprite;
    private static int animFrame3;
    public static int bannerY;

    private static void setHitBox(int slot, int side, int kind) {
        // Records are 11 ints holding two sides of 5: x, y, region mask, animation index and
        // frame. setHitBox only reads them.
        int cx = collisionBoxes[slot + side * 5 + 0];
        int cy = collisionBoxes[slot + side * 5 + 1];
        if (kind == 0) {
            hitLeft = cx - 25;
            hitTop = cy - 14;
            hitRight = cx + 25;
            hitBottom = cy + 10;
        } else if (kind == 1) {
            hitLeft = cx - 16;
            hitTop = cy - 8;
            hitRight = cx + 16;
            hitBottom = cy + 4;
        }
    }

    private static void updatePlatforms() {
        for (int slot = 0; slot < collisionBoxes.length; slot += 11) {
            for (int side = 0; side < 2; side++) {
                if ((activeMask & collisionBoxes[slot + side * 5 + 2]) != 0) {
                    setHitBox(slot, side, 0);
                    // Animation advances only while the platform overlaps the view, so off-screen
                    // ones keep their frame.
                    if (hitLeft <= viewRight && hitRight >= cameraX && hitTop <= viewBottom && hitBottom >= cameraY) {
                        collisionBoxes[slot + side * 5 + 4] = pickupAnimations[collisionBoxes[slot + side * 5 + 3]].advance(collisionBoxes[slot + side * 5 + 4], frameTicks2);
                    }
                }
            }
        }
    }

    private static void drawPlatforms() {
        for (int slot = 0; slot < collisionBoxes.length; slot += 11) {
            for (int side = 0; side < 2; side++) {
                if ((activeMask & collisionBoxes[slot + side * 5 + 2]) != 0) {
                    setHitBox(slot, side, 0);
                    if (hitLeft <= viewRight && hitRight >= cameraX && hitTop <= viewBottom && hitBottom >= cameraY) {
                        pickupAnimations[collisionBoxes[slot + side * 5 + 3]].draw(collisionBoxes[slot + side * 5 + 4], alternatePalette, collisionBoxes[slot + side * 5 + 0] - cameraX,
                                collisionBoxes[slot + side * 5 + 1] - cameraY, 0);
                    }
                }
            }
        }
    }

    private static void loadLevelTiles() throws IOException {
        alternatePalette = loadSprite(98, null, null, false, true);
        tileSprites2 = new Animation[4];
        tileSprites2[0] = Animation.load(45, 1);
        tileSprites2[1] = Animation.load(46, 1);
        tileSprites2[2] = Animation.load(43, 1);
        tileSprites2[3] = Animation.load(44, 1);
        // Each record has 7 ints: x, y, region mask, state (1 = opened), kind, anim frame, draw
        // flags. The array must fit every block byte that decodes to kind 0-3.
        tiles = new int[levelObjectCount * 7];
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
                tiles[index++] = x;
                tiles[index++] = y;
                setTileBounds(offset, 0);
                tiles[index++] = tileRangeMask(tileLeft, tileRight, tileTop, tileBottom);
                tiles[index++] = 0;
                tiles[index++] = kind;
                tiles[index++] = 1;
                tiles[index++] = active;
                int top = pixelToCell(tileTop) + 1;
                int bottom = row;
                // Marks the cells from just below the gate's top down to its own row as solid.
                for (int r = top; r < bottom; r++) {
                    setTile(col, r, 1);
                }
            }
        }
    }

    private static void clearLevelTiles() {
        alternatePalette = null;
        tiles = null;
        tileSprites2 = null;
    }

    /**
     * Restores every gate to closed and refills its cells. This relies on tiles already being
     * loaded.
     */
    private static void resetLevelTiles() {
        for (int slot = 0; slot < tiles.length; slot += 7) {
            tiles[slot + 3] = 0;
            setTileBounds(slot, 0);
            int col = pixelToCell(tiles[slot + 0]);
            int top = clampPixelToCell(tileBottom);
            int bottom = clampPixelToCell(tileTop) + 1;
            for (int row = bottom; row < top; row++) {
                setTile(col, row, 1);
            }
        }
    }

    /**
     * Besides drawing, this opens every on-screen, unopened gate of the given kind. It clears its
     * cells, spawns an emitter and marks it opened. Kind 1 also adds a bar at the gate's bottom
     * centre.
     */
    private static void drawTilesOfLayer(int layer) {
        for (int slot = 0; slot < tiles.length; slot += 7) {
            // Opened gates are skipped, so each gate opens once.
            if (tiles[slot + 3] != 1) {
                setTileBounds(slot, 0);
                if (tileLeft <= viewRight && tileRight >= cameraX && tileBottom >= cameraY && tileTop <= viewBottom && (activeMask & tiles[slot + 2]) != 0 && tiles[slot + 4] == layer) {
                    int left = pixelToCell(tileX);
                    int top = clampPixelToCell(tileBottom);
                    int bottom = pixelToCell(tileTop);
                    drawTileRow(bottom, top, left, slot);
                    if (layer == 1) {
                        addEffect(2, tileLeft + tileRight >> 1, tileBottom, 2, bannerY, 1, 16777215, 7859967, 5623039, 1);
                    }
                }
            }
        }
    }

    /**
     * Flags 0 gives the gate body, 20 wide and 58 tall, above y. Any other flags value gives a box
     * enlarged by 36 on every side.
     */
    private static void setTileBounds(int slot, int flags) {
        tileX = tiles[slot + 0];
        tileY = tiles[slot + 1];
        if (flags == 0) {
            tileLeft = tileX - 10;
            tileRight = tileX + 10;
            tileTop = tileY - 58;
            tileBottom = tileY + 0;
        } else {
            tileLeft = tileX - 46;
            tileRight = tileX + 46;
            tileTop = tileY - 94;
            tileBottom = tileY + 36;
        }
    }

    private static void updateLevelObjects() {
        for (int slot = 0; slot < tiles.length; slot += 7) {
            if (tiles[slot + 3] != 1) {
                // Only closed gates in an active region animate.
                if (tiles[slot + 3] == 0 && (activeMask & tiles[slot + 2]) != 0) {
                    int animation = tiles[slot + 5];
                    tiles[slot + 5] = tileSprites2[tiles[slot + 4]].advance(animation, frameTicks2);
                }
            }
        }
    }

    private static void drawLevelObjects() {
        for (int slot = 0; slot < tiles.length; slot += 7) {
            if ((activeMask & tiles[slot + 2]) != 0) {
                setTileBounds(slot, 0);
                if (tileLeft <= viewRight && tileRight >= cameraX && tileBottom >= cameraY && tiles[slot + 3] != 1) {
                    int type = tiles[slot + 4];
                    tileSprites2[type].draw(tiles[slot + 5], alternatePalette, tiles[slot + 0] - cameraX, tiles[slot + 1] - cameraY, tiles[slot + 6]);
                }
            }
        }
    }

    /**
     * Clears the cells strictly below bottomRow through topRow inclusive, then marks the record
     * opened so it is neither opened nor drawn again.
     */
    private static void drawTileRow(int bottomRow, int topRow, int col, int slot) {
        addEmitter(0, tiles[slot + 0], tiles[slot + 1] - 29, 0);
        queueEffect(400);
        for (int row = bottomRow + 1; row <= topRow; row++) {
            setTile(col, row, 0);
        }
        tiles[slot + 3] = 1;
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
        bossSprites = new Animation[7];
        bossLayer = loadSprite(89, null, null, false, true);
        bossSprites[0] = Animation.load(1, 0);
        bossSprites[1] = Animation.load(3, 0);
        bossSprites[2] = Animation.load(2, 0);
        bossSprites[3] = Animation.load(0, 0);
        bossSprites[4] = Animation.load(3, 0);
        bossSprites[5] = Animation.load(3, 0);
    }

    /**
     * Every visible state draws the same frame twice, with flags 0 and 4. State 4 reuses sprite 1.
     * State 5 is drawn only while bossDefeated is still -1.
     */
    private static void drawBoss() {
        if (bossState != 6) {
            switch (bossState) {
                case 0:
                    bossSprites[0].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 0);
                    bossSprites[0].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 1:
                    bossSprites[1].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 0);
                    bossSprites[1].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 2:
                    bossSprites[2].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 0);
                    bossSprites[2].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 3:
                    bossSprites[3].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 0);
                    bossSprites[3].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 4:
                    bossSprites[1].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 0);
                    bossSprites[1].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 4);
                    break;
                case 5:
                    if (bossDefeated == -1) {
                        bossSprites[3].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 0);
                        bossSprites[3].draw(bossFrame, bossLayer, bossX - cameraX, bossY - cameraY, 4);
                        break;
                    }
                    break;
            }
        }
    }

    private static void releaseBossSprites() {
        bossSprites = null;
        bossLayer = null;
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
        // Slot 6 of bossSprites is never loaded, and state 5 is frozen, so neither is advanced.
        if (bossState != 6 && bossState != 5) {
            bossFrame = bossSprites[bossState].advance(bossFrame, frameTicks2);
        }
        bossTimer += frameTicks2;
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
                if (playerLeft <= bossRight && playerRight >= bossLeft && playerTop <= bossBottom && playerBottom >= bossTop) {
                    if (bossX - playerX > 0) {
                        // The sign tells damage which side of the player the boss is on.
                        damage(bossContactDamage, 1);
                    } else {
                        damage(bossContactDamage, -1);
                    }
                }
                if (Animation.getState(bossFrame) == 0) {
                    bossNextState = 4;
                    bossTimer = 0;
                }
                break;
            case 2:
                if (Animation.getState(bossFrame) == 0) {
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
                if (Animation.getState(bossFrame) == 0 && bossNextState != 5) {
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
                    initBonusRound();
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
                setColor2(effectSlots[base + 12]);
                GameCanvas.graphics.fillRect(effectSlots[base + 2] - (middleWidth >> 1) - outerWidth - edge - cameraX, totalTop - cameraY, outerWidth, barHeight);
                GameCanvas.graphics.fillRect(effectSlots[base + 2] + (middleWidth >> 1) + edge - cameraX, totalTop - cameraY, outerWidth, barHeight);
                setColor2(effectSlots[base + 11]);
                GameCanvas.graphics.fillRect(effectSlots[base + 2] - (middleWidth >> 1) - edge - cameraX, totalTop - cameraY, edge, barHeight);
                GameCanvas.graphics.fillRect(effectSlots[base + 2] + (middleWidth >> 1) - cameraX, totalTop - cameraY, edge, barHeight);
                setColor2(effectSlots[base + 10]);
                GameCanvas.graphics.fillRect(effectSlots[base + 2] - (middleWidth >> 1) - cameraX, totalTop - cameraY, middleWidth, barHeight);
            }
        }
    }

    private static void updateEffects() {
        for (int slot = 0; slot < 8; slot++) {
            int base = slot * 16;
            if (effectSlots[base + 0] != 0) {
                effectSlots[base + 13] += frameTicks2;
                // A bar lives 400 ticks of frameTicks2 and is then freed.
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

    private static void clearHitFlags() {
        for (int slot = 0; slot < flagTable.length; slot++) {
            flagTable[slot][0] = 0;
        }
    }

    // Each row holds its match progress in [0] followed by the key masks of a sequence;
    // a completed sequence triggers its event.
    private static void checkHitFlags() {
        if (GameCanvas.keyStates == 0) {
            return;
        }
        for (int slot = 0; slot < flagTable.length; slot++) {
            int[] flags = flagTable[slot];
            // The read stays in bounds because progress is reset to 0 once it reaches the last
            // index.
            int progress = flags[0] + 1;
            int needed = flags[progress];
            if ((GameCanvas.keyStates & needed) != 0) {
                flags[0] = progress;
                if (progress != flags.length - 1) {
                    continue;
                }
                // After the event fires, control falls through to the reset, so the sequence must
                // be entered again from the start.
                triggerEvent(slot);
            }
            flags[0] = 0;
        }
    }

    private static void triggerEvent(int index) {
        // While midletState is 19, only event 0 is accepted.
        if (midletState == 19 && index != 0) {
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
                if (midletState == 19) {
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
        switchSprites = new Animation[] { Animation.load(5, 1), Animation.load(7, 0), Animation.load(6, 1) };
        // Each record has 4 ints: sprite selector 0-2, frame, block index and region mask. The
        // array must fit every block byte equal to 1.
        pathOffsets = new int[4 * pickupCount];
        int index = 0;
        for (int i = 0; i < blockData.length; i++) {
            if (blockData[i] == 1) {
                int base = index;
                pathOffsets[index++] = 0;
                pathOffsets[index++] = 1;
                pathOffsets[index++] = i;
                setSwitchBounds(base);
                pathOffsets[index++] = tileRangeMask(pageCount, switchRight, switchTop, switchBottom);
            }
        }
    }

    private static void releaseSwitches() {
        pathOffsets = null;
        switchSprites = null;
    }

    private static void setSwitchBounds(int slot) {
        int pos = pathOffsets[slot + 2] << 1;
        switchX = blockOffsets[pos++];
        switchY = blockOffsets[pos];
        // pageCount holds the left edge of the switch box, which is 14 wide and 32 tall around the
        // block position.
        pageCount = switchX - 7;
        switchRight = switchX + 7;
        switchTop = switchY - 16;
        switchBottom = switchY + 16;
    }

    /**
     * Only one switch is in selector 1 at a time. All others go back to selector 0 with frame 1.
     */
    private static void activateSwitch(int slot) {
        pathOffsets[slot] = 1;
        pathOffsets[slot + 1] = 1;
        deactivateOtherSwitches(slot);
    }

    private static void deactivateOtherSwitches(int keep) {
        for (int slot = pathOffsets.length - 4; slot >= 0; slot -= 4) {
            if (slot != keep) {
                pathOffsets[slot] = 0;
                pathOffsets[slot + 1] = 1;
            }
        }
    }

    private static void updateSwitches() {
        for (int slot = pathOffsets.length - 4; slot >= 0; slot -= 4) {
            // Selectors 0 and 2 animate only inside an active region, while selector 1 always
            // runs.
            if (pathOffsets[slot] == 0 || pathOffsets[slot] == 2) {
                if ((activeMask & pathOffsets[slot + 3]) == 0) {
                    continue;
                }
            }
            int pathIndex = pathOffsets[slot + 1];
            int anim = switchSprites[pathOffsets[slot]].advance(pathIndex, frameTicks2);
            // When selector 1's frame reaches low bits 0, it switches to selector 2 and restarts
            // at frame 1.
            if (pathOffsets[slot] == 1 && (anim & 3) == 0) {
                pathOffsets[slot] = 2;
                pathOffsets[slot + 1] = 1;
            } else {
                pathOffsets[slot + 1] = anim;
            }
        }
    }

    private static void drawSwitches() {
        for (int slot = pathOffsets.length - 4; slot >= 0; slot -= 4) {
            if ((activeMask & pathOffsets[slot + 3]) != 0) {
                setSwitchBounds(slot);
                if (pageCount <= viewRight && switchRight >= cameraX && switchTop <= viewBottom && switchBottom >= cameraY) {
                    switchSprites[pathOffsets[slot]].draw(pathOffsets[slot + 1], particleSprite, switchX - cameraX, switchY - cameraY, 0);
                }
            }
        }
    }

    private static void loadParticleSprites() throws IOException {
        fxImage = loadSprite(97, null, null, false, false);
        dialogLayer = loadSprite(90, null, null, false, false);
        cursorSprite = Animation.load(4, 1);
        animFrame3 = 1;
        emitterSprites = new Animation[3];
        emitterSprites[0] = Animation.load(40, 0);
        emitterSprites[1] = Animation.load(42, 0);
        emitterSprites[2] = Animation.load(41, 0);
        // Emitters use 5 slots of 6 ints, and effectSlots2 uses 3 pairs.
        emitterSlots = new int[30];
        effectSlots2 = new int[6];
    }

    private static void releaseParticleSprites() {
        fxImage = null;
        emitterSlots = null;
        emitterSprites = null;
        effectSlots2 = null;
        dialogLayer = null;
        cursorSprite = null;
    }

    private static void clearEmitters() {
        // Clearing only the live flag is enough, because addEmitter rewrites every field.
        for (int slot = emitterSlots.length - 6; slot >= 0; slot -= 6) {
            emitterSlots[slot] = 0;
        }
        for (int slot = effectSlots2.length - 2; slot >= 0; slot -= 2) {
            effectSlots2[slot] = 0;
        }
    }

    private static void addEmitter(int type, int x, int y, int vy) {
        // Takes the highest-numbered free slot. When all 5 are busy, the emitter is dropped.
        for (int slot = emitterSlots.length - 6; slot >= 0; slot -= 6) {
            if (emitterSlots[slot] == 0) {
                emitterSlots[slot++] = 1;
                emitterSlots[slot++] = type;
                emitterSlots[slot++] = 1;
                // x is stored as 16.16 fixed point and y as plain pixels.
                emitterSlots[slot++] = x << 16;
                emitterSlots[slot++] = vy;
                emitterSlots[slot++] = y;
                break;
            }
        }
    }

    private static void updateEmitters() {
        for (int slot = emitterSlots.length - 6; slot >= 0; slot -= 6) {
            if (emitterSlots[slot] != 0) {
                if (emitterSlots[slot + 4] != 0) {
                    // The long product avoids int overflow. For example, vy 32768 with frameTicks
                    // 4 adds 2 to the fixed-point x.
                    emitterSlots[slot + 3] += (int) ((long) emitterSlots[slot + 4] * frameTicks >> 16);
                }
                int kind = emitterSlots[slot + 1];
                int anim = emitterSlots[slot + 2];
                int animNew = emitterSprites[kind].advance(anim, frameTicks2);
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
}
