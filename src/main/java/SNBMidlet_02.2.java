import java.io.IOException;

public final class SNBMidlet_02
extends GameBase {

	public static long elapsedTicks;

	public static long frameTicks;

	public static int nextState = -1;

	public static int mShootKeyCount;

	public static int stateParam;

	public static int currentState = -1;

	public static int[] levelData;

	public static int pendingState = -1;

	public static byte[] dataBytes;

	public static int levelIndex;

	public static short difficulty2;

	public static int bonusScore;

	public static boolean isDirty;

	public static int cameraLimit;

	public static boolean firstRun;

	public static int[] tileData;

	public static int cameraX;

	public static int cameraY;

	public static int viewRight;

	public static int viewBottom;

	public static int bonusCount;

	public static int hitDistance;

	public static final int[] damageTable;

	public static final int[] costTable;

	public static Sprite cachedImage;

	public static Animation[] actorTypes;

	public static boolean actionPending;

	private static int bonusCount2;

	public static int heldKeys;

	public static int modeTimer;

	private static int heldMask;

	public static int facing;

	public static int invulnTimer;

	public static int mapOriginX;

	public static int mapOriginY;

	public static int fireRange;

	public static int targetY;

	public static int gravityTimer;

	public static int accel;

	private static int prevKeys;

	private static int gravity;

	public static int activeSpriteSet;

	public static int animFrameDelay;

	private static int jumpPhase;

	private static int comboCount;

	private static int pickupLevel;

	public static int lastSelectedLevel;

	private static boolean inGame;

	private static int savedX;

	private static int savedY;

	private static int savedFacing;

	public static int ammo;

	public static int fillB;

	public static int curJump;

	public static int fillD;

	public static int bulletCount;

	public static int coinCount;

	public static int hitLeft;

	public static int hitRight;

	public static int hitTop;

	public static int hitBottom;

	private static int lastContactIndex;

	private static int cachedState;

	private static int contactY;

	private static int anchorX;

	private static int anchorY;

	private static int cursorY;

	private static int cursorMinX;

	private static int cursorMinY;

	public static int alarmTimer;

	public static boolean bonusActive;

	public static boolean airborne;

	public static int cursorX2;

	public static final int[] spriteIds;

	public static final int[] frameIds;

	public static int[] entityTable;

	private static Animation[] animations;

	private static Sprite[] fonts;

	public static int emptySlots;

	public static int[] collisionBoxes;

	public static int boxLeft;

	public static int boxRight;

	public static int boxTop;

	public static int boxBottom;

	public static Sprite alternatePalette;

	public static int pendingBossState;

	public static int bossPatrolIndex;

	public static int delay;

	public static int cheatFlags;

	public static int bannerY;

	private static void damage(int amount, int direction) {
		// Damage is ignored while invulnerable or in state 14. Dropping below zero clamps to 0 and
		// raises event 15 instead of knockback.
		if (invulnTimer <= 0 && heldKeys != 14) {
			ammo -= amount;
			if (ammo < 0) {
				ammo = 0;
				handleEvent(15, 0);
			} else {
				setTimer(300);
				if (direction < 0) {
					direction = -1;
				} else if (direction > 0) {
					direction = 1;
				}
				setMode(12);
				// Knockback sets horizontal speed to the sign of direction times 24.0 (1572864)
				// and vertical speed to -56.0, followed by 2000 ticks of invulnerability.
				gravityTimer = direction;
				gravityTimer *= 1572864;
				accel = -3670016;
				invulnTimer = 2000;
			}
		}
	}

	private static void updatePhysics() {
		bulletCount  -= frameStep;
		bulletCount   = bulletCount < 0 ? 0 : bulletCount;
		modeTimer    += frameStep;
		bulletCount  -= frameStep;
		bulletCount   = bulletCount < 0 ? 0 : bulletCount;
		prevKeys      = 0;
		gravity       = 17825792;
		
		animFrameDelay = actorTypes[activeSpriteSet].advance(animFrameDelay, frameStep);

		if (heldKeys == 14) {
			updateState();
		} else {
			// The meter gains 15 per tick (983040 >> 16) and is capped at fillD.
			curJump += (int)(frameTicks * 983040L >> 16);
			if (curJump > fillD) {
				curJump = fillD;
			}
			if (heldKeys < 15 || heldKeys > 17) {
				if (invulnTimer > 0) {
					invulnTimer -= frameStep;
				}
				readInput();
				updateState();
				// The previous pixel position is kept because the collision sweeps need the
				// direction and size of this frame's move.
				final int n2 = mapOriginX;
				final int n3 = mapOriginY;
				final int n4 = targetY;
				gravity = 17825792;
				long n5 = 50L;

				long n6;
				if (heldKeys == 4	|| (heldKeys == 7 && heldMask == 4)	|| (heldKeys == 8 && heldMask == 4)) {
					n6 = -589824L;
				} else if (heldKeys == 10) {
					gravity = 0;
					accel = 0;
					n6 = 0L;
					gravity = 0;
				} else {
					n6 = -6553L;
				}
				long frameTicks2 = frameTicks;

				// This drag is proportional to vertical speed. n6 is -9.0 in 16.16 in the dive
				// states and about -0.1 otherwise. State 10 zeroes gravity and vertical speed, so
				// it does not move vertically at all.
				gravity += (int)(n6 * accel >> 16);
				// integrate in steps of 50 ticks, the last step shortened to what is left
				while (frameTicks2 > 0L) {
					frameTicks2 -= n5;
					if (frameTicks2 < 0L) {
						n5 += frameTicks2;
					}
					// In each substep, velocities are updated before positions. For example,
					// frameTicks 120 gives steps of 50, 50 and 20.
					gravityTimer += (int)(n5 * prevKeys >> 16);
					accel        += (int)(n5 * gravity >> 16);
					fireRange    += (int)(n5 * gravityTimer >> 16);
					targetY      += (int)(n5 * accel >> 16);
				}
				
				// This caps the downward drop per frame at 15 pixels (983040 = 15 << 16) and sets
				// the vertical speed that covers exactly that distance in frameTicks. With
				// frameTicks 0 targetY is unchanged, so the division is never reached then.
				if (targetY - n4 > 983040) {
					targetY = n4 + 983040;
					accel   = (int)(64424509440L / frameTicks);
				}
				
				// Positions are 16.16 fixed point, and adding 32768 (0.5) rounds to the nearest
				// pixel.
				mapOriginX = fireRange + 32768 >> 16;
				mapOriginY = targetY   + 32768 >> 16;
				
				if (emptySlots > 0) {
					checkCollisions(n2, n3);
				}
				if (heldKeys != 13) {
					moveEntity(n2, n3);
				}
			} else {
				updateState();
			}
		}
	}

	private static void render() {
		boolean b = true;
		
		if (invulnTimer > 0) {
			// The sprite blinks while invulnerable and is shown only during even 200-tick periods.
			b = (invulnTimer / 200 % 2 == 0);
		} else if (heldKeys == 14 && bonusCount2 >= 2) {
			b = false;
		}
		if (b) {
			Sprite sprite = cachedImage;
			if (activeSpriteSet == 12) {
				sprite = alternatePalette;
			}
			actorTypes[activeSpriteSet].draw(
				animFrameDelay,
				sprite,
				mapOriginX - cameraX,
				mapOriginY - cameraY,
				(facing < 0) ? 4 : 0
			);
		}
		if (bulletCount > 0 && activeSpriteSet != 12) {
			drawAnimation();
		}
	}

	private static int getSlotBits(final int n) {
		int coins = 0;
		if (n >= 0) {
			// Each of the four slots has two bits, starting at bit 10. Slot 2 reads bits 14 and
			// 15. A negative slot gives 0.
			coins = (coinCount >>> 10 >>> n >>> n & 0x3);
		}
		return coins;
	}

	private static void resetScene() {
		findHitObject(alarmTimer);
		drawTilesOfLayer(alarmTimer);
		bonusActive = false;
	}

	private static void updateState() {
		if (bulletCount > 0) {
			advanceAnimation();
		}

		switch (heldKeys) {
		case 0:
		case 1:
		case 2: {
			break;
		}
		case 13: {
			// After 1500 ticks the player respawns with 2000 ticks of invulnerability if ammo is
			// left. Otherwise actionPending is set.
			if (modeTimer >= 1500) {
				if (ammo > 0) {
					bonusScore = 260;
					startStage();
					invulnTimer = 2000;
				} else {
					actionPending = true;
				}
				break;
			}
			break;
		}
		case 12: {
			// Low two bits of animFrameDelay being zero are treated as the animation having ended.
			if ((animFrameDelay & 0x3) == 0x0) {
				setMode(3);
				break;
			}
			break;
		}
		case 4: {
			// State 4 drains the meter at 75 per tick, and running out raises event 13.
			curJump -= (int)(frameTicks * 4915200L >> 16);
			if (curJump < 0) {
				curJump = 0;
				handleEvent(13, 0);
			}
			if ((activeSpriteSet == 4) && ((animFrameDelay & 0x3) == 0x0)) {
				activeSpriteSet = 5;
				animFrameDelay = 1;
				break;
			}
			break;
		}
		case 3:
		case 5: {
			if (accel >= 0) {
				setMode(2);
				break;
			}
			break;
		}
		case 6: {
			if ((animFrameDelay & 0x3) == 0x0) {
				setMode(0);
				gravityTimer = 0;
				break;
			}
			if (jumpPhase == 0) {
				final int n2 = animFrameDelay & 0xFFFF0000;
				// The upper 16 bits reaching 400 launch the jump. jumpPhase 1 then stops it from
				// repeating.
				if ((n2 >>> 16) >= 400) {
					gravityTimer = 4404016;
					gravityTimer *= facing;
					accel = 16 << 16;
					jumpPhase = 1;
				}
				break;
			}
			break;
		}
		case 9: {
			beginSelect();
			break;
		}
		case 10: {
			updateSelect();
			break;
		}
		case 11: {
			finishSequence();
			break;
		}
		case 14: {
			switch (bonusCount2) {
			case 0: {
				addEmitter(0, mapOriginX, mapOriginY - 9, 0);
				queueEffect(400);
				bonusCount2 = 1;
				break;
			}
			case 1: {
				if ((animFrameDelay & 0x3) == 0x0) {
					bonusCount2 = 2;
				}
				break;
			}
			case 2: {
				if (modeTimer > 1000) {
					actionPending = true;
				}
				break;
			}
			}
			break;
		}
		case 7: {
			if (heldMask == 4) {
				curJump -= (int)(frameTicks * 4915200L >> 16);
				if (curJump < 0) {
					curJump = 0;
					handleEvent(13, 0);
				}
			}
			if ((animFrameDelay & 0x3) == 0x0) {
				setMode(heldMask);
				break;
			}
			if (!inGame) {
				final int n2 = animFrameDelay & 0xFFFF0000;
				// The effect spawns once, at 200 in the upper half, and inGame blocks repeats. Its
				// kind is slot * 3 + level, giving 0..11.
				if (n2 >>> 16 >= 200) {
					spawnEffect(comboCount * 3 + pickupLevel, fireRange, targetY, facing);
					inGame = true;
					break;
				}
				break;
			}
			break;
		}
		case 15: {
			if (getEffectState(cursorMinX) == 0) {
				queueEffect(0);
				setMode(16);
				cursorX2 = 0;
				break;
			}
			break;
		}
		case 16: {
			cursorX2 += frameStep;
			final int n4 = interpolate((cachedState - anchorX) << 16, (cachedState - anchorX) >> 1 << 16, cursorX2, cursorY);
			fireRange = (anchorX << 16) + n4;
			mapOriginX = fireRange >> 16;
			final int n5 = interpolate((contactY - anchorY) << 16, (contactY - anchorY) >> 1 << 16, cursorX2, cursorY);
			targetY = (anchorY << 16) + n5;
			mapOriginY = targetY >> 16;
			if (cursorX2 >= cursorY) {
				airborne = true;
				gravityTimer = 0;
				cursorMinX = addEffect(16, mapOriginX, targetY >> 16, 2, bannerY, 1, 16777215, 7859967, 5623039, -1);
				setMode(17);
				break;
			}
			break;
		}
		case 17: {
			if (getEffectState(cursorMinX) == 0) {
				queueEffect(0);
				setMode(0);
				break;
			}
			break;
		}
		}
	}

	private static void readInput() {
		final int cheatFlags = SNBMidlet_02.cheatFlags;

		final int delay = SNBMidlet_02.delay;

		// Directions are skipped while bonusActive. The first matching branch wins, and a mask
		// such as 0xA000 needs both bits set.
		if (!bonusActive) {
			if ((cheatFlags & 0x2020) != 0x0) {
				handleEvent(0, -1);
				handleEvent(1, -1);
			} else if ((cheatFlags & 0x4080) != 0x0) {
				handleEvent(0, 1);
				handleEvent(1, 1);
			} else if ((cheatFlags & 0x4) != 0x0 || (cheatFlags & 0xA000) == 0xA000) {
				handleEvent(1, -1);
			} else if ((cheatFlags & 0x10) != 0x0 || (cheatFlags & 0xC000) == 0xC000) {
				handleEvent(1, 1);
			}
		}
		if (heldKeys == 1 && (cheatFlags & 0x60A0) == 0x0) {
			setMode(0);
			gravityTimer = 0;
		}
		if (((delay & 0x4) != 0x0 && (cheatFlags & 0x1E000) == 0x0) || (delay & 0xA000) == 0xA000) {
			handleEvent(5, -1);
			handleEvent(6, -1);
		} else if (((delay & 0x10) != 0x0 && (cheatFlags & 0x1E000) == 0x0) || (delay & 0xC000) == 0xC000) {
			handleEvent(5, 1);
			handleEvent(6, 1);
		} else if (((delay & 0x8) != 0x0 && (cheatFlags & 0x1E000) == 0x0) || (delay & 0x8000) != 0x0) {
			handleEvent(5, 0);
			handleEvent(6, 0);
		}
		if ((delay & 0x100) == 0x0 && (delay & 0x12000) != 0x12000) {
			if ((delay & 0x400) == 0x0 && (delay & 0x14000) != 0x14000) {
				if ((delay & 0x10200) != 0x0) {
					handleEvent(7, 0);
				}
			} else {
				handleEvent(7, 1);
				handleEvent(8, 1);
			}
		} else {
			handleEvent(7, -1);
			handleEvent(8, -1);
		}
		if ((delay & 0x20040) != 0x0) {
			handleEvent(9, 0);
		}
		if ((delay & 0x800) != 0x0) {
			cycleSlot(1);
		}
	}

	private static void checkCollisions(final int n2, final int n3) {
		setHitbox(2, mapOriginX, mapOriginY);
		final int tileRangeMask = tileRangeMask(hitLeft, hitRight, hitTop, hitBottom);
		int length = collisionBoxes.length;

		// Records are 11 ints long and are walked from the last one down: two ends of 5 ints each,
		// then a duration at offset 10. The array length is expected to be a multiple of 11.
		while ((length -= 11) >= 0) {
			int n4 = 0;
			
			while (n4 < 2) {
				// Offset 2 of an end holds a tile mask. Offset 3 is cleared whenever the end is
				// out of tile range or off screen.
				if ((tileRangeMask & collisionBoxes[length + (n4 * 5) + 2]) == 0x0) {
					collisionBoxes[length + (n4 * 5) + 3] = 0;
				} else {
					setHitBox(length, n4, 0);
					if (boxLeft <= viewRight && boxRight >= cameraX && boxTop <= viewBottom && boxBottom >= cameraY) {
						setHitBox(length, n4, 1);
						if (boxLeft <= hitRight && boxRight >= hitLeft && boxTop <= hitBottom && boxBottom >= hitTop
								&& heldKeys != 3
								&& (heldKeys != 2 || n3 <= boxTop)
								&& (heldKeys != 4 || n3 <= boxTop)
								&& (airborne || heldKeys == 2 || heldKeys == 4)) {
							// Horizontal overlap is re-tested at the previous X, so a contact
							// counts only if it already overlapped horizontally before this move.
							setHitbox(2, n2, mapOriginY);
							if (boxLeft <= hitRight && boxRight >= hitLeft) {
								setHitbox(2, mapOriginX, mapOriginY);
								airborne = true;
								accel = 0;
								handleEvent(2, 0);
								mapOriginY = (targetY = boxTop - 0 << 16) + 32768 >> 16;
								final int n5 = collisionBoxes[length + (n4 * 5) + 0];
								// lastContactIndex keeps the same record from triggering again
								// until a frame passes with no contact, which resets it below.
								if (length != lastContactIndex && ((airborne && (n5 - mapOriginX) * (n5 - n2) <= 0) || Math.abs(n5 - mapOriginX) <= 1)) {
									anchorX = mapOriginX;
									anchorY = hitBottom - 0;
									int n6 = (n4 == 0) ? 1 : 0;
									setHitBox(length, n6, 1);
									cachedState = collisionBoxes[length + (n6 * 5) + 0];
									contactY = boxTop + 2;
									lastContactIndex = length;
									setMode(15);
									cursorY = collisionBoxes[length + 10];
									cursorMinX = addEffect(16, n5, targetY >> 16, 2, bannerY, 1, 16777215, 7859967, 5623039, -1);
								}
								
								return;
							}
						}
					} else {
						collisionBoxes[length + (n4 * 5) + 3] = 0;
					}
				}
				++n4;
			}
		}
		// This is reached only when no box was contacted this frame.
		airborne = false;
		lastContactIndex = -1;
	}

	private static void moveEntity(final int n2, final int n3) {
		int n4;
		if ((n4 = mapOriginX - n2) != 0) {
			setHitbox(0, mapOriginX, n3);
			final int castColumn = castColumn((n4 > 0) ? hitRight : hitLeft, hitTop, hitBottom, n4, 37);
			if ((castColumn & 0x4) != 0x0) {
				damage(damageTable[difficulty2 - 1], 0);
			}
			if ((castColumn & 0x21) != 0x0) {
				mapOriginX += hitDistance;
				fireRange = mapOriginX << 16;
				handleEvent(10, facing);
			}
		}
		// While attached to a box, vertical tile collision is skipped.
		if (airborne) {
			return;
		}
		n4 = mapOriginY - n3;
		// With no vertical move, the probe goes one pixel lower so ground under a standing player
		// still registers.
		setHitbox(0, mapOriginX, (n4 == 0) ? (mapOriginY + 1) : mapOriginY);
		final int castRow = castRow((n4 >= 0) ? hitBottom : hitTop, hitLeft, hitRight, n4, 47);
		int n6 = 0;
		int n7 = 0;
		if ((castRow & 0x23) != 0x0) {
			int n8 = 1;
			// The one-pixel probe itself produces no correction.
			final int n9 = (n4 == 0) ? 0 : hitDistance;
			// Bit 0x2 blocks only when moving down and only if the previous position was clear of
			// it, so it can be passed from below.
			if ((castRow & 0x2) != 0x0) {
				n8 = 0;
				if (n4 >= 0) {
					setHitbox(0, mapOriginX, n3);
					final int castRow2 = castRow(hitBottom, hitLeft, hitRight, n4, 2);
					if (castRow2 == 0) {
						n8 = 1;
					}
				}
			}
			if (n8 != 0) {
				mapOriginY += n9;
				targetY = mapOriginY << 16;
				if (heldKeys != 5) {
					accel = 0;
				}
				if (n4 >= 0) {
					n7 = 1;
				}
			}
		}
		if ((castRow & 0x4) != 0x0) {
			damage(damageTable[difficulty2 - 1], 0);
			n6 = 1;
		}
		if (n4 >= 0) {
			if ((castRow & 0x23) == 0x0) {
				if ((castRow & 0x8) != 0x0) {
					handleEvent(11, 0);
				}
			}
		}
		// A landing reports event 2, or event 3 when the tile also hurt. Any other outcome reports
		// event 4.
		if (n7 != 0) {
			if (n6 != 0) {
				handleEvent(3, 0);
			} else {
				handleEvent(2, 0);
			}
		} else {
			handleEvent(4, 0);
		}
	}

	/**
	 * This steps through the four slots in direction n, wrapping 3 to 0 and 0 to 3, and stops at
	 * the first slot with non-zero bits. If all four are empty, the result is -1.
	 */
	private static void cycleSlot(final int n) {
		int i = 0;
		for (int j = 0; j < 4; ++j) {
			lastSelectedLevel += n;
			if (lastSelectedLevel > 3) {
				lastSelectedLevel = 0;
			} else if (lastSelectedLevel < 0) {
				lastSelectedLevel = 3;
			}
			if (getSlotBits(lastSelectedLevel) != 0x0) {
				i = 1;
				break;
			}
		}
		if (i == 0) {
			lastSelectedLevel = -1;
		}
	}

	private static void setupLevelScreen() {
		int n = 16777215;
		int n2 = 16772710;
		int n3 = 16763955;
		
		switch (alarmTimer) {
		case 0: {
			n = 16777215;
			n2 = 16746513;
			n3 = 15610624;
			break;
		}
		case 1: {
			n = 16777215;
			n2 = 7859967;
			n3 = 5623039;
			break;
		}
		case 2: {
			n = 16777215;
			n2 = 12320699;
			n3 = 6750054;
			break;
		}
		case 3: {
			n = 16777215;
			n2 = 16772710;
			n3 = 16763955;
			break;
		}
		}
		int randomRange = randomRange(cameraX, viewRight);

		castVertical(randomRange, viewBottom, cameraY, 3, 32, true);
		
		cursorMinX = addEffect(2, randomRange, hitDistance, 2, bannerY, 1, n, n2, n3, 3);
	}

	private static void beginSelect() {
		prevKeys = 0;
		if (accel >= 0) {
			cursorMinY = 0;
			setupLevelScreen();
			setMode(10);
		}
	}

	private static void updateSelect() {
		prevKeys = 0;
		if (getEffectState(cursorMinX) == 0) {
			queueEffect(0);
			// Six rounds run (cursorMinY 0 to 5) before mode 11.
			if (++cursorMinY < 6) {
				setupLevelScreen();
			} else {
				setMode(11);
			}
		}
	}

	private static void finishSequence() {
		prevKeys = 0;
		gravityTimer = 0;
		setMode(2);
	}
	
	private static void handleEvent(final int n, final int n2) {
		switch (n) {
		case 0: {
			if (heldKeys == 0) {
				if (facing == n2) {
					setMode(1);
					gravityTimer = n2 * 3040864;
					break;
				}
				facing = n2;
				break;
			} else if (heldKeys == 1) {
				facing = n2;
				gravityTimer = n2 * 3040864;
				break;
			}
			break;
		}
		case 1: {
			if (heldKeys != 3 && heldKeys != 2 && heldKeys != 4 && heldKeys != 5 && heldKeys != 9 && heldKeys != 10 && heldKeys != 11) {
				break;
			}
			// Air control adds acceleration only while the speed in that direction is below
			// 2411712.
			if (n2 > 0 && gravityTimer < 2411712) {
				prevKeys = 7864320;
				facing = 1;
				break;
			}
			if (n2 < 0 && gravityTimer > -2411712) {
				prevKeys = -7864320;
				facing = -1;
				break;
			}
			break;
		}
		// No break here: after saving position and facing, a landing falls through into case 3 so
		// the landing transition is applied too.
		case 2: {
			savedX = mapOriginX;
			savedY = mapOriginY;
			savedFacing = facing;
		}
		case 3: {
			if (heldKeys == 2 || heldKeys == 4) {
				setMode(0);
				gravityTimer = 0;
				break;
			}
			else if (heldKeys == 7) {
				gravityTimer = 0;
				break;
			}
			else if (heldKeys == 11) {
				switch (alarmTimer) {
				case 0:
				case 1:
				case 3:
					gravityTimer = 0;
					setMode(0);
					break;
				case 2:
					setMode(10);
					break;
				}
				break;
			}
			break;
		}
		case 4: {
			if (heldKeys != 1 && heldKeys != 0) {
				break;
			}
			setMode(2);
			break;
		}
		case 5: {
			if (heldKeys != 0 && heldKeys != 1) {
				break;
			}
			setMode(3);
			if (n2 == 0) {
				gravityTimer = 0;
			} else {
				facing = n2;
				gravityTimer = n2;
				gravityTimer *= 3565152;
			}
			accel = -9909040;
			break;
		}
		case 6: {
			if (heldKeys == 2) {
				setMode(4);
				if (n2 == 0) {
					gravityTimer = 0;
					break;
				}
				facing = n2;
				gravityTimer = n2;
				gravityTimer *= 3355440;
				break;
			}
			break;
		}
		case 7: {
			if (heldKeys == 4) {
				setMode(2);
				if (n2 == 0) {
					gravityTimer = 0;
					break;
				}
				facing = n2;
				gravityTimer = n2;
				gravityTimer *= 1992288;
				break;
			}
			break;
		}
		case 8: {
			if (heldKeys == 0) {
				setMode(6);
				facing = n2;
				gravityTimer = n2;
				gravityTimer *= 629136;
				accel = -2726288;
				jumpPhase = 0;
				break;
			}
			break;
		}
		case 9: {
			if (heldKeys != 0 && heldKeys != 2 && heldKeys != 3 && heldKeys != 4 && heldKeys != 5) {
				break;
			}
			if (lastSelectedLevel < 0) {
				break;
			}
			if (bulletCount > 0) {
				gravityTimer = 0;
				accel = -132 << 16;
				alarmTimer = lastSelectedLevel;
				setMode(9);
				bulletCount = 0;
				break;
			}
			int n3 = 0;
			final int slotBits = getSlotBits(lastSelectedLevel);
			// The cost depends on slot level: 40, 60 or 80 in 16.16. When bulletCount is active
			// the slot starts state 9 instead, and nothing is taken from the meter.
			if (slotBits == 1) {
				n3 = 2621440;
			} else if (slotBits == 2) {
				n3 = 3932160;
			} else if (slotBits == 3) {
				n3 = 5242880;
			}
			if (curJump >= n3) {
				setMode(7);
				inGame = false;
				comboCount = lastSelectedLevel;
				pickupLevel = slotBits - 1;
				curJump -= n3;
				break;
			}
			break;
		}
		case 10: {
			if (heldKeys == 6) {
				if (jumpPhase == 1) {
					// The bounce reverses the speed and keeps about 70% of it (-45875 / 65536).
					gravityTimer = (int)(gravityTimer * -45875L >> 16);
					jumpPhase = 2;
				} else {
					gravityTimer = 0;
				}
				break;
			}
			if (heldKeys == 4) {
				if (gravityTimer < -2411712 || gravityTimer > 2411712) {
					setMode(2);
				}
				gravityTimer = 0;
				break;
			}
			if (heldKeys == 1) {
				setMode(0);
				gravityTimer = 0;
				break;
			}
			gravityTimer = 0;
			break;
		}
		case 11: {
			if (heldKeys != 13) {
				setMode(13);
				// difficulty2 must be at least 1 and within costTable. The same holds for
				// damageTable.
				ammo -= costTable[difficulty2 - 1];
				if (ammo < 0) {
					ammo = 0;
				}
				accel = -48 << 16;
				break;
			}
			break;
		}
		case 12: {
			if (heldKeys != 5 && heldKeys != 7 && heldKeys != 13 && heldKeys != 14) {
				setMode(5);
			}
			if (heldKeys == 5 && accel >= -6291456) {
				gravity = -33554432;
				break;
			}
			break;
		}
		case 13: {
			if (heldKeys == 4) {
				setMode(2);
				break;
			}
			break;
		}
		case 14: {
			if (jumpPhase < 2) {
				// The speed is reversed and scaled by about 1.2 (-78643 / 65536), at most once per
				// jump.
				gravityTimer = (int)(gravityTimer * -78643L >> 16);
				jumpPhase = 2;
				addEmitter(2, (facing > 0) ? hitRight : hitLeft, mapOriginY - 11 + 4, 0);
				break;
			}
			break;
		}
		case 15: {
			if (heldKeys != 14) {
				setMode(14);
				bonusCount2 = 0;
			}
			setTimer(300);
			break;
		}
		case 16: {
			setMode(15);
			gravityTimer = 0;
			accel = 0;
			break;
		}
		}
	}

	private static void loadLevels() throws IOException {
		animations = new Animation[12];
		fonts = new Sprite[6];
		int n = 0;
		for (int i = 0; i < dataBytes.length; ++i) {
			final int n2;
			// Only type bytes 0..5 count. Each type loads its sprite and its two animations
			// (2*type and 2*type+1) once, while every occurrence adds 18 ints to entityTable.
			if ((n2 = dataBytes[i] - 0) >= 0) {
				if (n2 < 6) {
					++n;
					if (fonts[n2] == null) {
						fonts[n2] = loadSprite(spriteIds[n2], null, null, false, true);
						animations[(n2 << 1) + 0] = Animation.create(frameIds[(n2 << 1) + 0], 1);
						animations[(n2 << 1) + 1] = Animation.create(frameIds[(n2 << 1) + 1], 0);
					}
				}
			}
		}
		entityTable = new int[18 * n];
	}
}
