import java.io.DataInputStream;
import java.io.IOException;

public final class SNBMidlet_02 extends GameBase {
    public static long frameTicks;
    public static int frameTick;
    public static int currentState = -1;
    public static final int[] fireKeyCodes = {
        83,
        81,
        80,
        82,
        79
    };
    public static final int[] levelFlags = {
        1,
        1,
        1,
        1,
        0x800
    };
    private static DataInputStream dataStream;
    public static int frameIndex;
    public static int pulseRight;
    public static short[] blockOffsets;
    public static byte[] blockData;
    public static short[][] mapTable;
    public static byte[] dataBytes;
    public static int levelIndex;
    public static int unlockMask;
    public static int bestB;
    public static short difficulty2;
    public static int bonusScore;
    public static int bossPhase;
    public static boolean firstRun;
    public static int[] levelMap;
    public static int clipY;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int viewBottom;
    public static int activeMask;
    public static int hitDistance;
    public static int fireRange;
    public static boolean isActive;
    public static int bulletCount;
    public static int coinCount;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    public static int alarmTimer;
    public static int cursorX2;
    public static final int[] halfTurnDelays;
    public static final int[] turnDelays;
    /** Object records, 18 ints per object. */
    public static int[] entityTable;
    private static Animation[] animations;
    private static Sprite[] fonts;
    /**
     * Working copy of one object record (fields 0..10, plus type, path and mask): loadObjectState
     * fills it and saveObjectState writes fields 0..10 back, so every change between the two calls
     * must go through these fields.
     */
    private static int cursorMaxX;
    private static int cursorMaxY;
    private static int animFrame2;
    private static int animIndex;
    private static int cachedDepth;
    public static int scrollOriginX;
    private static int selectBottom;
    private static int idleTicks;
    private static int pathIndex;
    private static int holdX;
    public static int endTimer;
    private static int holdY;
    private static short[] pathPoints;
    private static int holdCount;
    private static int pixelX;
    private static int pixelY;
    public static int boxLeft2;
    public static int boxTop2;
    public static int boxRight2;
    public static int boxBottom2;
    private static final short[] typeBoxes;
    private static final int[] typeSpeeds;
    private static final byte[] typeWidths;
    private static final int[] motionTable;
    /** Effect records, 8 ints per effect. */
    public static int[] effectData;
    public static int animCount;
    public static int effectPixelX;
    public static int effectY;
    public static int effectLeft;
    public static int effectRight;
    public static int effectTop;
    public static int effectBottom;
    private static Sprite effectSprite;
    private static final int[] effectSpeeds;
    private static final int[] effectFrameStarts;
    private static final byte[] effectRadii;
    private static Animation[] effectAnimations;
    private static int nextEffectSlot;
    /** Pickup records, 5 ints per pickup. */
    public static int[] doorTable;
    public static int activeEntities;
    public static int hitBoxLeft;
    public static int doorLeft;
    public static int doorRight;
    public static int doorTop;
    public static int doorBottom;
    public static int flagCount;
    public static int flagTimer;
    public static Sprite particleSprite;
    public static Animation[] particleAnimations;
    private static Animation sparkAnimation;
    private static Animation flashAnimation;
    public static int flagMode;
    public static int dashTimer;
    public static int emptySlots;
    public static int[] collisionBoxes;
    public static int boxLeft;
    public static int boxRight;
    public static int boxTop;
    public static int boxBottom;
    private static Animation[] pickupAnimations;
    public static Sprite alternatePalette;
    private static void initTrackObjects() {
        int entryIndex = 0;
        for(int col = 0; col < dataBytes.length; col++) {
            holdY = dataBytes[col] - 0;
            if(holdY >= 0 && holdY < 6) {
                short points[] = mapTable[col];
                int length = points.length;
                length--;
                short lastY = points[length];
                length--;
                short sMinX = points[length];
                short sMaxX = sMinX;
                short sMinY2 = lastY;
                short sMaxY2 = lastY;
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
                    if(pointY < sMinY2) {
                        sMinY2 = pointY;
                        continue;
                    }
                    if(pointY > sMaxY2)
                        sMaxY2 = pointY;
                }
                // typeBoxes holds 12 shorts per type, three boxes of left, right, top, bottom. Box
                // 0 widens the path bounds.
                int offset = holdY * 12;
                int tileLeft = sMinX + typeBoxes[offset++];
                int tileRight = sMaxX + typeBoxes[offset++];
                int tileTop = sMinY2 + typeBoxes[offset++];
                int tileBottom = sMaxY2 + typeBoxes[offset];
                // Record layout: state, state ticks, frame, animation, facing, x and y in 16.16,
                // idle ticks, path index, path step, health, type, path index into mapTable, tile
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
                // Starting health: kind 0, doubled when difficulty2 is 2.
                entityTable[entryIndex++] = lookupMotionValue(0, 0);
                entityTable[entryIndex++] = holdY;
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
        animations = null;
        fonts = null;
        pathPoints = null;
    }
    private static boolean computeBoundingBox(int index) {
        int offset = holdY * 12 + index * 4;
        int x1 = typeBoxes[offset++];
        int x2 = typeBoxes[offset++];
        short y1 = typeBoxes[offset++];
        short y2 = typeBoxes[offset];
        // Facing left mirrors the box about pixelX by negating and swapping the x offsets, e.g.
        // offsets -4..10 become -10..4. boxLeft2/boxTop2 receive the x range and
        // boxRight2/boxBottom2 the y range, whatever the names suggest.
        if(cachedDepth < 0) {
            int temp = x1;
            x1 = -x2;
            x2 = -temp;
        }
        boxLeft2 = x1 + pixelX;
        boxTop2 = x2 + pixelX;
        boxRight2 = y1 + pixelY;
        boxBottom2 = y2 + pixelY;
        return true;
    }
    private static void saveObjectState(int index) {
        entityTable[index++] = cursorMaxX;
        entityTable[index++] = cursorMaxY;
        entityTable[index++] = animFrame2;
        entityTable[index++] = animIndex;
        entityTable[index++] = cachedDepth;
        entityTable[index++] = scrollOriginX;
        entityTable[index++] = selectBottom;
        entityTable[index++] = idleTicks;
        entityTable[index++] = pathIndex;
        entityTable[index++] = holdX;
        entityTable[index] = endTimer;
    }
    private static void loadObjectState(int index) {
        cursorMaxX = entityTable[index++];
        cursorMaxY = entityTable[index++];
        animFrame2 = entityTable[index++];
        animIndex = entityTable[index++];
        cachedDepth = entityTable[index++];
        scrollOriginX = entityTable[index++];
        selectBottom = entityTable[index++];
        idleTicks = entityTable[index++];
        pathIndex = entityTable[index++];
        holdX = entityTable[index++];
        endTimer = entityTable[index++];
        holdY = entityTable[index++];
        pathPoints = mapTable[entityTable[index++]];
        holdCount = entityTable[index];
        // Rounds 16.16 fixed point to the nearest pixel; + binds tighter than >>, so 0x58000 (5.5)
        // gives 6.
        pixelX = scrollOriginX + 32768 >> 16;
        pixelY = selectBottom + 32768 >> 16;
    }
    private static int lookupMotionValue(int kind, int arg) {
        int base = holdY * 3;
        int value = 0;
        int scaleMode = -1;
        switch(kind) {
        case 0: // '\0'
            value = motionTable[base];
            if(difficulty2 == 2)
                value *= 2;
            break;

        case 1: // '\001'
            value = 50 * 65536;
            scaleMode = motionTable[base + 1] & 3;
            break;

        case 2: // '\002'
            int segment = arg / 3;
            scaleMode = motionTable[base + 1] >> 2;
            if(segment == scaleMode) {
                value = turnDelays[arg];
                break;
            }
            value = 0;
            break;

        case 3: // '\003'
            if(cursorMaxX == 1)
                value = motionTable[base + 2];
            else
            if(cursorMaxX == 4)
                value = motionTable[base + 3];
            if(difficulty2 == 2)
                value *= 2;
            break;

        case 4: // '\004'
            scaleMode = motionTable[base + 1] >> 2;
            // The upper bits of the second motion value pick which arg gets the shorter delay.
            if(arg == scaleMode) {
                value = halfTurnDelays[arg >> 1];
                break;
            }
            value = halfTurnDelays[(arg >> 1) + 1];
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
        cursorMaxX = state;
        cursorMaxY = 0;
        // Every state change restarts the state timer and animation; states other than 1 and 2
        // keep the current animation.
        animFrame2 = 1;
        switch(state) {
        default:
            break;

        case 0: // '\0'
            break;

        case 1: // '\001'
            animIndex = holdY * 2;
            break;

        case 2: // '\002'
            animIndex = holdY * 2 + 1;
            break;
        }
    }
    private static void damageObject(int dir, int amount) {
        // Only states 1 and 4 take damage or react to the hit direction.
        if(amount > 0 && (cursorMaxX == 1 || cursorMaxX == 4)) {
            endTimer -= amount;
            setObjectState(2);
            if(dir != 0) {
                // Only a hit from the side the object faces reverses its travel, and not when the
                // next point has the same x as the current one. After any sided hit it faces
                // against the sign of dir.
                if(dir * cachedDepth > 0) {
                    int next = pathIndex + holdX;
                    // Paths loop: stepping before the start wraps to the last pair, stepping past
                    // the end wraps to the first.
                    if(next < 0)
                        next = pathPoints.length - 2;
                    else
                    if(next == pathPoints.length)
                        next = 0;
                    if(pathPoints[pathIndex] != pathPoints[next]) {
                        pathIndex = next;
                        holdX = -holdX;
                    }
                }
                cachedDepth = dir <= 0 ? 1 : -1;
            }
        }
        // Runs on every call while health is at or below zero, even with zero damage, and reads
        // the box left by the caller's last computeBoundingBox.
        if(endTimer <= 0) {
            addEmitter(0, boxLeft2 + (boxTop2 - boxLeft2) / 2, boxRight2 + (boxBottom2 - boxRight2) / 2, 0);
            queueEffect(400);
        }
    }
    private static void updateObjects() {
        // Walks records from the last down, 18 ints each; state 3 records are skipped and never
        // saved again.
        for(int length = entityTable.length; (length -= 18) >= 0;) {
            if(entityTable[length] == 3)
                continue;
            loadObjectState(length);
            int hit = 0;
            if((holdCount & activeMask) != 0) {
                int entLeft = entityTable[length + 14];
                int entRight = entityTable[length + 15];
                int entTop = entityTable[length + 16];
                int entBottom = entityTable[length + 17];
                // Uses the rectangle precomputed for the whole path, not the current box, so an
                // object wakes as soon as any part of its route enters the view.
                if(entLeft <= viewRight && entRight >= cameraX && entTop <= viewBottom && entBottom >= cameraY)
                    hit = 1;
            }
            if(hit == 0) {
                idleTicks += tickDelta;
            } else {
                idleTicks = 0;
            }
            cursorMaxY += tickDelta;
            switch(cursorMaxX) {
            default:
                break;

            case 0: // '\0'
                if(hit != 0)
                    setObjectState(1);
                break;

            case 1: // '\001'
                // After 2000 ticks unseen a moving object goes back to state 0, which neither
                // moves nor draws.
                if(hit == 0 && idleTicks >= 2000) {
                    setObjectState(0);
                    break;
                }
                animFrame2 = animations[animIndex].advance(animFrame2, tickDelta);
                moveAlongPath();
                break;

            case 2: // '\002'
                animFrame2 = animations[animIndex].advance(animFrame2, tickDelta);
                if(endTimer > 0) {
                    // A frame value whose low two bits are zero ends the hurt state; with no
                    // health left the object waits 400 ticks in state 2 before state 3.
                    if((animFrame2 & 3) == 0)
                        setObjectState(1);
                } else
                if(cursorMaxY >= 400)
                    setObjectState(3);
                break;
            }
            saveObjectState(length);
        }
    }
    private static void moveAlongPath() {
        int next = pathIndex + holdX;
        if(next < 0)
            next = pathPoints.length - 2;
        else
        if(next == pathPoints.length)
            next = 0;
        // 16.16 multiply through long so the product cannot overflow int, e.g. speed 2<<16 with
        // frameTicks 0x8000 gives 1<<16, one pixel.
        int speed = (int)((long)typeSpeeds[holdY] * frameTicks >> 16);
        int fromX = pathPoints[pathIndex] << 16;
        int toX = pathPoints[next] << 16;
        int diff = toX - fromX;
        // Segments are treated as axis-aligned: any x difference moves only in x, otherwise only
        // in y.
        if(diff != 0) {
            int dir = diff >= 0 ? 1 : -1;
            scrollOriginX += dir * speed;
            // Overshooting clamps to the target point and moves on to the next one, so a step
            // never passes a corner.
            if(dir > 0 && scrollOriginX > toX || dir < 0 && scrollOriginX < toX) {
                scrollOriginX = toX;
                pathIndex = next;
            }
            pixelX = scrollOriginX + 32768 >> 16;
            cachedDepth = dir;
            return;
        }
        int fromY = pathPoints[pathIndex + 1] << 16;
        int toY = pathPoints[next + 1] << 16;
        int diffY = toY - fromY;
        // A zero-length segment counts as downward, clamps at once and advances.
        int dirY = diffY >= 0 ? 1 : -1;
        selectBottom += dirY * speed;
        if(dirY > 0 && selectBottom > toY || dirY < 0 && selectBottom < toY) {
            selectBottom = toY;
            pathIndex = next;
            // On a two-point path the object flips facing at each end of a vertical run.
            if(pathPoints.length == 4)
                cachedDepth = -cachedDepth;
        }
        pixelY = selectBottom + 32768 >> 16;
    }
    private static void drawObjects() {
        for(int length = entityTable.length; (length -= 18) >= 0;) {
            int type = entityTable[length];
            if(type != 3 && type != 0) {
                loadObjectState(length);
                if((holdCount & activeMask) != 0) {
                    computeBoundingBox(0);
                    if(boxLeft2 <= viewRight && boxTop2 >= cameraX && boxRight2 <= viewBottom && boxBottom2 >= cameraY) {
                        byte width = typeWidths[holdY];
                        // The sign of typeWidths gives each type's drawn facing; flag 4 is used
                        // when it disagrees with cachedDepth.
                        int dir = width * cachedDepth;
                        animations[animIndex].draw(animFrame2, fonts[holdY], pixelX - cameraX, pixelY - cameraY, dir >= 0 ? 0 : 4);
                    }
                }
            }
        }
    }
    private static int findHitObject(int position) {
        for(int length = entityTable.length; (length -= 18) >= 0;) {
            int type = entityTable[length];
            if(type != 3 && type != 0) {
                loadObjectState(length);
                if((holdCount & activeMask) != 0) {
                    computeBoundingBox(0);
                    if(boxLeft2 <= viewRight && boxTop2 >= cameraX && boxRight2 <= viewBottom && boxBottom2 >= cameraY) {
                        // Damages every visible object that is not idle or dead, then always
                        // returns -1.
                        int damage = lookupMotionValue(4, position);
                        damageObject(scrollOriginX - fireRange, damage);
                        saveObjectState(length);
                    }
                }
            }
        }
        return -1;
    }
    private static void loadAnimations()
        throws IOException {
        nextEffectSlot = 0;
        boolean pack = false;
        boolean packAnim = true;
        effectSprite = loadSprite(103, null, null, pack, packAnim);
        effectData = new int[80];
        animCount = 0;
        effectAnimations = new Animation[12];
        int flag = 1;
        effectAnimations[0] = Animation.create(55, flag);
        effectAnimations[1] = Animation.create(56, flag);
        effectAnimations[2] = Animation.create(57, flag);
        effectAnimations[3] = Animation.create(58, flag);
        effectAnimations[4] = Animation.create(59, flag);
        effectAnimations[5] = Animation.create(60, flag);
        effectAnimations[6] = Animation.create(49, flag);
        effectAnimations[7] = Animation.create(50, flag);
        effectAnimations[8] = Animation.create(51, flag);
        effectAnimations[9] = Animation.create(52, flag);
        effectAnimations[10] = Animation.create(53, flag);
        effectAnimations[11] = Animation.create(54, flag);
    }
    private static void releaseAnimations() {
        effectSprite = null;
        effectData = null;
        effectAnimations = null;
    }
    private static void clearEffects() {
        int length = effectData.length;
        do {
            if((length -= 8) < 0)
                break;
            // Clears only the active flag; nextEffectSlot keeps its place in the cycle.
            effectData[length] = 0;
        } while(true);
        animCount = 0;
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
        effectData[slot++] = ((12 + effectSprite.getFrameWidth(type) / 2) * scale << 16) + x;
        effectData[slot++] = speed;
        // y arrives as 16.16 and is stored as whole pixels, 8 pixels higher (0x80000).
        effectData[slot++] = y - 0x80000 + 32768 >> 16;
        effectData[slot++] = effectFrameStarts[type];
        effectData[slot++] = scale;
        effectData[slot] = 1;
        animCount++;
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
        animCount--;
    }
    private static void updateEffects3() {
        for(int length = effectData.length; (length -= 8) >= 0;) {
            if(effectData[length] == 0)
                continue;
            // Field 5 is remaining life in ticks; expiry removes without a burst.
            if((effectData[length + 5] -= tickDelta) <= 0) {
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
            int newFrame = effectAnimations[effectData[length + 1]].advance(frame, tickDelta);
            effectData[length + 7] = newFrame;
        }
    }
    private static void drawEffects() {
        for(int length = effectData.length; (length -= 8) >= 0;) {
            if(effectData[length] == 0)
                continue;
            int x = ((effectData[length + 2] + 32768) >> 16) - cameraX;
            int y = effectData[length + 4] - cameraY;
            // A negative scale means the effect travels left and is drawn flipped.
            int flip = effectData[length + 6] >= 0 ? 0 : 4;
            Sprite sprite = effectSprite;
            effectAnimations[effectData[length + 1]].draw(effectData[length + 7], sprite, x, y, flip);
        }
    }
    private static void initParticles()
        throws IOException {
        particleSprite = loadSprite(90, null, null, false, false);
        hitBoxLeft = 0;
        flagMode = 0;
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
        particleAnimations = new Animation[12];
        // 5 ints per pickup: kind (0 hidden, 1 shown, 2 spark, 3 flash), type, animation frame,
        // blockOffsets index, tile mask. activeEntities must be at least the number of matching
        // blocks, or addParticles runs past the end.
        doorTable = new int[5 * activeEntities];
        // Indexed by levelIndex. With bit 0x800 set every pickup starts in kind 0 and block 15
        // stays unused; otherwise all start in kind 1 and block 15 becomes type 11.
        addParticles(0, 17, frames, (levelFlags[levelIndex] & 0x800) == 0 ? 1 : 0);
        sparkAnimation = Animation.create(8, 0);
        flashAnimation = Animation.create(4, 0);
    }
    private static void resetParticles(int value) {
        hitBoxLeft = 0;
        int length = doorTable.length;
        do {
            if((length -= 5) < 0)
                break;
            // On a first run, pickups whose record offsets were stored in levelMap stay hidden
            // instead of reappearing.
            if(isSlotTaken(length)) {
                doorTable[length] = 0;
                continue;
            }
            // value becomes the kind; it must be 0..3, since other kinds reach anim.advance with
            // no animation.
            doorTable[length] = value;
            doorTable[length + 2] = 1;
        } while(true);
        for(int i = 5 * activeEntities; i < doorTable.length; i += 5)
            doorTable[i + 0] = 0;
    }
    private static int addParticles(int index, int base, int frames[], int flag)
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
            // flagMode counts pickups of types 0..2; claimSlot counts collected ones of those
            // types in hitBoxLeft.
            if(type >= 0 && type <= 2)
                flagMode++;
            int i = index;
            doorTable[index++] = flag;
            doorTable[index++] = type;
            doorTable[index++] = 1;
            // Two shorts per block in blockOffsets, an x then a y.
            doorTable[index++] = blockIndex << 1;
            computeSpriteBox(i);
            doorTable[index++] = tileRangeMask(doorLeft, doorRight, doorTop, doorBottom);
            if(particleAnimations[type] == null)
                particleAnimations[type] = Animation.create(frames[type], 1);
        }
        return index;
    }
    private static boolean isSlotTaken(int index) {
        // levelMap holds 4 record offsets per level, -1 meaning free; it must cover index
        // levelIndex*4+3.
        if(firstRun)
            for(int slot = 0; slot < 4; slot++)
                if(index == levelMap[levelIndex * 4 + slot])
                    return true;
        return false;
    }
    private static void releaseParticles() {
        doorTable = null;
        particleAnimations = null;
        sparkAnimation = null;
        particleSprite = null;
        flashAnimation = null;
    }
    private static void computeSpriteBox(int index) {
        int offset = doorTable[index + 3];
        flagCount = blockOffsets[offset++];
        flagTimer = blockOffsets[offset];
        // 10 by 10 box centred on the point, e.g. a point at 40,60 gives 35..45 and 55..65. The
        // point is kept in flagCount/flagTimer for drawing.
        doorLeft = -5;
        doorRight = 5;
        doorTop = -5;
        doorBottom = 5;
        doorLeft += flagCount;
        doorRight += flagCount;
        doorTop += flagTimer;
        doorBottom += flagTimer;
    }
    private static void claimSlot(int index) {
        doorTable[index] = 2;
        doorTable[index + 2] = 1;
        int slot = 0;
        if(doorTable[index + 1] >= 0 && doorTable[index + 1] <= 2)
            hitBoxLeft++;
        // Types 3..8 are remembered in the level's first free slot; with all 4 taken nothing is
        // stored. The loop ends right after the write, because slotValue is then -1.
        if(doorTable[index + 1] >= 3 && doorTable[index + 1] <= 8) {
            int slotValue = 0;
            // Store the index in the first free (-1) slot of this level
            for(; slot < 4 && slotValue != -1; slot++) {
                int mapIndex = levelIndex * 4 + slot;
                slotValue = levelMap[mapIndex];
                if(slotValue == -1)
                    levelMap[mapIndex] = index;
            }
        }
    }
    private static void updateParticles() {
        int length = doorTable.length;
        do {
            if((length -= 5) < 0)
                break;
            int kind;
            if((kind = doorTable[length]) == 0) {
                // A hidden type 9 pickup appears through a flash once bulletCount reaches zero.
                if(doorTable[length + 1] == 9 && bulletCount == 0) {
                    doorTable[length] = 3;
                    doorTable[length + 2] = 1;
                }
            } else
            if(kind != 1 || (activeMask & doorTable[length + 4]) != 0) {
                int type = doorTable[length + 1];
                Animation anim = null;
                switch(kind) {
                default:
                    break;

                case 1: // '\001'
                    anim = particleAnimations[type];
                    break;

                case 2: // '\002'
                    anim = sparkAnimation;
                    break;

                case 3: // '\003'
                    anim = flashAnimation;
                    break;
                }
                int frame = anim.advance(doorTable[length + 2], tickDelta);
                doorTable[length + 2] = frame;
                // A finished spark leaves the slot hidden; a finished flash turns it into a shown
                // pickup from frame 1.
                if(kind == 2 && (frame & 3) == 0)
                    doorTable[length] = 0;
                else
                if(kind == 3 && (frame & 3) == 0) {
                    doorTable[length] = 1;
                    doorTable[length + 2] = 1;
                }
            }
        } while(true);
    }
    private static void drawParticles() {
        int length = doorTable.length;
        do {
            if((length -= 5) < 0)
                break;
            int kind;
            if((kind = doorTable[length]) != 0 && (activeMask & doorTable[length + 4]) != 0) {
                computeSpriteBox(length);
                if(doorLeft <= viewRight && doorRight >= cameraX && doorTop <= viewBottom && doorBottom >= cameraY) {
                    int type = doorTable[length + 1];
                    Animation anim = null;
                    switch(kind) {
                    default:
                        break;

                    case 1: // '\001'
                        anim = particleAnimations[type];
                        break;

                    case 2: // '\002'
                        anim = sparkAnimation;
                        break;

                    case 3: // '\003'
                        anim = flashAnimation;
                        break;
                    }
                    anim.draw(doorTable[length + 2], particleSprite, flagCount - cameraX, flagTimer - cameraY, 0);
                }
            }
        } while(true);
    }
    private static void recordScore(int score) {
        // Counts only scores above 2000.
        if(score > 2000)
            dashTimer++;
    }
    private static void initPickups()
        throws IOException {
        // 11 ints per pickup: first end x, y, mask, 0, 1, then the same for the last end, then the
        // distance. emptySlots must cover every block of value 32.
        collisionBoxes = new int[11 * emptySlots];
        int index = 0;
        pickupAnimations = new Animation[2];
        pickupAnimations[0] = Animation.create(47, 1);
        // Loaded once and kept, since releasePickups does not clear it.
        if(alternatePalette == null)
            alternatePalette = loadSprite(98, null, null, false, true);
        for(int col = 0; col < dataBytes.length; col++)
            if(dataBytes[col] == 32) {
                short points[] = mapTable[col];
                int i = index;
                collisionBoxes[index++] = points[0];
                collisionBoxes[index++] = points[1];
                setHitBox(i, 0, 0);
                collisionBoxes[index++] = tileRangeMask(boxLeft, boxRight, boxTop, boxBottom);
                collisionBoxes[index++] = 0;
                collisionBoxes[index++] = 1;
                collisionBoxes[index++] = points[points.length - 2];
                collisionBoxes[index++] = points[points.length - 1];
                setHitBox(i, 1, 0);
                collisionBoxes[index++] = tileRangeMask(boxLeft, boxRight, boxTop, boxBottom);
                collisionBoxes[index++] = 0;
                collisionBoxes[index++] = 1;
                int dist = integerSqrt((points[0] - points[points.length - 2]) * (points[0] - points[points.length - 2]) + (points[1] - points[points.length - 1]) * (points[1] - points[points.length - 1]));
                // Scales the length so 109 pixels gives 1000; a zero length falls back to 500.
                dist = dist * 1000 / 109;
                if(dist == 0)
                    dist = 500;
                collisionBoxes[index++] = dist;
            }
    }
    private static void releasePickups() {
        collisionBoxes = null;
        pickupAnimations = null;
    }
}
