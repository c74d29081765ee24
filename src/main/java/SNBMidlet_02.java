import java.io.DataInputStream;
import java.io.IOException;

public final class SNBMidlet_02 extends GameBase
{

    public static long elapsedTime;
    public static int nextState = -1;
    public static int tickCount;
    public static int frameTick;
    public static int pendingSelection = -1;
    public static int[] levelInfo;
    public static int flashTimer;
    public static int pulseTimer;
    public static short[] blockOffsets;
    public static byte[] blockData;
    public static int levelIndex;
    public static int unlockMask;
    public static int stageCount;
    public static int restartFlags;
    public static int bossPhase;
    public static boolean bossSpawned;
    public static boolean firstRun;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static int viewWidth;
    public static int viewHeight;
    public static int activeMask;
    public static SpriteSheet font;
    private static final byte frameIndexTable[];
    public static boolean wallSnapEnabled;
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
    private static byte[] tileData;
    public static int hitDistance;
    private static int regionWidth;
    private static int regionHeight;
    private static int regionCols;
    private static int regionRows;
    public static SpriteSheet cachedImage;
    public static Animation[] actorTypes;
    public static boolean actionPending;
    public static int playerState;
    public static int stateTimer;
    private static int previousPlayerState;
    public static int facing;
    public static int invulnTimer;
    public static int playerX;
    public static int playerY;
    public static int playerXFixed;
    public static int playerYFixed;
    public static int speedX;
    public static int speedY;
    private static int prevKeys;
    private static int gravity;
    public static int animationId;
    public static int animationTime;
    private static int jumpPhase;
    public static int selectedSlot;
    private static boolean inGame;
    private static int savedX;
    private static int savedY;
    private static int savedFacing;
    private static int checkpointX;
    private static int checkpointY;
    private static int checkpointFacing;
    public static boolean checkpointSet;
    public static int health;
    public static int maxHealth;
    public static int power;
    public static int maxPower;
    public static int boostTimer;
    public static int itemLevels;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    public static boolean bonusActive;
    public static boolean airborne;
    public static SpriteSheet commonSprites;
    public static boolean keepItems;
    public static int[] pathOffsets;
    public static int pendingScreen;
    public static int messageId;
    public static int cheatFlags;

    private static void drawMeter(int meter, int x, int y, int mode) {
        // A negative meter draws nothing.
        if (meter >= 0) {
            int spriteY = 0;
            // the third icon bobs by one pixel every 300 ms
            if (meter == 2 && frameTick % 600 < 300) {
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
            setColor(-2258791);
            GameScreen.graphics.fillRect(x, y - 10, width, height);
        }
    }

    private static void updateCamera(int screenW, int screenH, int mapW, int mapH, boolean smooth) {
        // With these cheat bits set and the player in state 0, the view centre sits half a screen
        // below the player instead of a quarter above.
        wallSnapEnabled = (((cheatFlags & 0x10200)) != 0) &&
                          (playerState == 0);
        int targetY = playerY;
        int halfW = (screenW >> 1);
        int halfH = (screenH >> 1);
        // Look-ahead is a fifth of the screen toward the facing side, which is 48 px on a 240-wide
        // screen.
        int lookAhead = screenW / 5;
        int currentCenterX = cameraX + halfW;
        int destinationX = playerX + ((facing < 0) ? -lookAhead : lookAhead);
        int finalX;
        if (smooth) {
            // The gap in pixels is turned into 16.16 and multiplied by 4. The focus closes that
            // share of the remaining distance per unit of elapsedTime.
            cameraVelocity = (destinationX - currentCenterX << 16) << 2;
            long smoothDt = elapsedTime;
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
        if (wallSnapEnabled) {
            destinationY = targetY + halfH;
        } else {
            int verticalBias = (screenH / 4);
            destinationY = targetY - verticalBias;
        }

        int finalY;
        if (smooth) {
            // The vertical step has no dt cap. Downward speed is added so the camera leads a fall.
            cameraVelocity = (destinationY - currentCenterY << 16) << 2;

            long smoothDt = elapsedTime;
            if (speedY > 0) {
                cameraVelocity += speedY;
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
            shakeTimer -= frameStep;
            finalY += shakeOffset;
        }

        if (rumbleTimer > 0) {
            if (shakeTimer == 2000) {
                setTimer(300);
            }
            rumbleTimer -= frameStep;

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

    private static int castVertical(int x, int fromY, int toY, int mask0, int mask1, boolean computeDistance) {
        int fromRow = clampPixelToCell(fromY);
        int toRow = clampPixelToCell(toY);
        int rowDir;
        int rowCount;
        if (toY > fromY) {
            rowDir = 1;
            rowCount = fromRow - toRow;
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
            // A cell counts only when it has a mask0 bit and no mask1 bit.
            if ((foundMask = cell & mask0) != 0 &&
                (cell & mask1) == 0) {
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

    private static void loadActors()
    throws IOException {
        cachedImage = loadSprite(104, null, null, false, true);
        // commonSprites is loaded once and kept across stages. cachedImage and actorTypes are
        // rebuilt every call.
        if (commonSprites == null) {
            commonSprites = loadSprite(98, null, null, false, true);
        }
        actorTypes = new Animation[13];
        actorTypes[0] = Animation.create(71, 1);
        actorTypes[1] = Animation.create(73, 1);
        actorTypes[2] = Animation.create(63, 0);
        actorTypes[3] = Animation.create(66, 0);
        actorTypes[4] = Animation.create(67, 0);
        actorTypes[5] = Animation.create(64, 1);
        actorTypes[6] = Animation.create(68, 0);
        actorTypes[7] = Animation.create(69, 0);
        actorTypes[8] = Animation.create(61, 0);
        actorTypes[9] = Animation.create(65, 0);
        actorTypes[10] = Animation.create(62, 0);
        actorTypes[11] = Animation.create(72, 1);
        actorTypes[12] = Animation.create(48, 1);


        playerState = 0;
        stateTimer = 0;
        previousPlayerState = 0;
        facing = 1;
        invulnTimer = 0;
        playerX = 0;
        playerY = 0;
        playerXFixed = 0;
        playerYFixed = 0;
        speedX = 0;
        speedY = 0;
        prevKeys = 0;
        gravity = 0;
        animationId = 0;
        animationTime = 0;
        jumpPhase = 0;
        inGame = false;
        bonusActive = false;
        airborne = false;
    }

    private static void startStage() {
        setMode(0);
        boostTimer = 0;
        speedX = 0;
        speedY = 0;
        actionPending = false;
        invulnTimer = 0;

        // Flag order matters. 0x20/0x40 reset the maxima to 300.0 in 16.16 (300 << 16) before
        // 8/0x10 refill, so a refill uses the new maximum. Spawn choice goes bit 1, then 2, then
        // 4.
        if ((restartFlags & 0x20) != 0) {
            maxHealth = 19660800;
        }
        if ((restartFlags & 0x40) != 0) {
            maxPower = 19660800;
        }
        if ((restartFlags & 8) != 0) {
            health = maxHealth;
        }
        if ((restartFlags & 0x10) != 0) {
            power = maxPower;
        }

        spawn: {
            if ((restartFlags & 1) != 0) {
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
                setTargetPosition(blockOffsets[offset], blockOffsets[offset + 1] - 1);
                checkpointSet = false;
            } else if ((restartFlags & 2) != 0) {
                setTargetPosition(checkpointX, checkpointY);
                facing = checkpointFacing;
            } else if ((restartFlags & 4) != 0) {
                setTargetPosition(savedX, savedY);
                facing = savedFacing;
            }
        }


        if ((restartFlags & 0x80) != 0 && !keepItems) {
            itemLevels = 0;
        }

        // A slot of -1 or one with no bits moves to the next slot.
        if (getSlotBits(selectedSlot) == 0 || selectedSlot == -1) {
            cycleSlot(1);
        }

        bonusActive = false;
    }

    /**
     * commonSprites is kept so the next loadActors can skip reloading it.
     */
    private static void releaseStageData() {
        cachedImage = null;
        actorTypes = null;
    }

    private static void setTargetPosition(int x, int y) {
        playerXFixed = (x << 16);
        playerYFixed = (y << 16);
        playerX = x;
        playerY = y;
    }

    private static boolean setHitbox(int action, int x, int y) {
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
                    int fd = animationTime;
                    // The high 16 bits of animationTime are compared. The hit box exists only from
                    // 300 to 700 of animation 8, and at no other time.
                    int frame = fd >>> 16;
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

            int hL = left + x;
            int hR = right + x;
            int hT = top + y;
            int hB = bottom + y;

            hitLeft = hL;
            hitRight = hR;
            hitTop = hT;
            hitBottom = hB;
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
                boostTimer = 15000;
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
                int itemLevel = (itemLevels >>> shift) & 3;
                if (itemLevel <= 2) {
                    ++itemLevel;
                }
                itemLevels &= ~(3 << shift);
                itemLevels |= (itemLevel << shift);
                break;
        }
    }

    private static void finishLevel() {

        resetSave();

        pendingScreen = 3;
        nextState = 6;
        messageId = 23;


        firstRun = true;
        if (getBonusFlags() == 2048) {
            // The first pass moves bossPhase to 1. Any later pass sets 2.
            if (bossPhase == 0) {
                bossPhase = 1;
            } else {
                bossPhase = 2;
            }
            bossSpawned = true;
            messageId = 34;

        }
        // Setting the bit for levelIndex + 1 unlocks the next level. It is saved right after.
        unlockMask = unlockMask | (1 << (levelIndex + 1));


        saveProgress();
        saveSettings();
    }

    private static void setCheckpoint(int index) {

        checkpointFacing = facing;

        checkpointSet = true;
        // pathOffsets[index + 2] names a block entry, whose x,y pair sits at twice that in
        // blockOffsets.
        int pos = pathOffsets[index + 2] << 1;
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

    private static void setMode(int mode) {
        // The old state is recorded and stateTimer restarts on every change, even when the mode is
        // unchanged.
        previousPlayerState = playerState;
        playerState = mode;
        stateTimer = 0;
        switch (mode) {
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
                // Only mode 9 raises bonusActive. Mode 10 shows the same animation without it.
                bonusActive = true;
                break;
            case 10:
                animationId = 11;
                animationTime = 1;
                break;
            case 11:
                // The scene is reset before the animation is set.
                resetScene();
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


}
