/*
 * Runs the player's actor once per frame. updateState picks an actionState from the stateFlags
 * bits and probes the 16 unit slots of GameController.sprites through resolveCollisions. It then
 * lets updateMovement or snapToTile drive input, attacks and grid walking, while moveAndSlide
 * resolves motion against the occupancy grid and applyGravity handles jumps and falls. Positions,
 * speeds and elevation are fixed point with 8 fractional bits, so 256 is one pixel, and elevation
 * goes negative as the actor rises. Input comes from GameScreen.keyState: bit 1 is the action key,
 * and bits 2, 4, 8 and 16 move toward negative y, positive y, negative x and positive x. Health is
 * a little-endian short at offset 2 of GameController.varBytes, and the vehicle field mirrors a
 * ridden unit between mountVehicle and dismountVehicle.
 */
import javax.microedition.lcdui.Graphics;

final class Player2 extends SpriteAnimator
{
	/**
	 * Frame counter. updateMovement sets it to -5 when every key is released and clears the
	 * latched input bits when it counts back up to 0. While it is negative, applyInput uses the
	 * full 512 step.
	 */
	int	actionTimer;
	/**
	 * Current attack mode, 0 to 10. It indexes the 6-entry rows of GameController.spriteIds from
	 * index 38 and is added into the animation index in updateState.
	 */
	int	attackMove;
	int	maxHitPoints;
	int	attackStat;
	int	defenseStat;
	/**
	 * Frames any key has been held, reset on release. It feeds the hit bonus keyHeldFrames * 4 *
	 * attackMove, and reaching 8 allows the charged move in updateCollision.
	 */
	int	keyHeldFrames;
	int	verticalSpeed;
	/**
	 * Animation offset added to the sequence index: 11 at top speed or in the 1<<30 state,
	 * otherwise 0.
	 */
	int	pose;
	int	knockbackX;
	int	knockbackY;
	int	speed;
	/**
	 * Cap on each axis of moveDX and moveDY in moveAndSlide: 1536 on foot, and a unitStats-derived
	 * value while riding.
	 */
	int	leashDist;
	int	attackDelay;
	/**
	 * Facing: 0 moves toward negative y, 1 toward positive x, 2 toward positive y and 3 toward
	 * negative x, matching applyInput, setHeading and isTileBlocked.
	 */
	int	direction;
	/**
	 * Relative position inside the last exit zone, 0..255 across its width and height.
	 * handleMapEvent records it and spawn uses it to place the player on the matching edge of the
	 * entry zone.
	 */
	int	fractionX = 0;
	int	fractionY = 0;
	/**
	 * True while a grid step of snapToTile is in progress. handleMapEvent also sets it when the
	 * player moves outside any event zone.
	 */
	boolean	stalled;
	/**
	 * Frames left until the current grid step reaches the tile centre, recomputed by snapToTile
	 * from the remaining distance and the step.
	 */
	int	blockTimer;
	/**
	 * Hits landed since the last resetMovement. hitPeak keeps the highest value reached, and both
	 * go to addProjectile with each hit.
	 */
	int	hitSerial;
	int	hitPeak;
	int	landedCount;
	int	gauge;
	/**
	 * Facing bits as 1 << direction: bit 2 for positive x and bit 8 for negative x.
	 * updateCameraPan reads them to push lookX.
	 */
	int	moveBits;
	/**
	 * Camera look-ahead added to the anchor in updateCamera, moved by acceleration toward ±maxLook
	 * in updateCameraPan.
	 */
	int	lookX;
	int	lookY;
	/**
	 * Camera x the view eases toward: halved toward the target each frame in updateCamera, and
	 * advanced by acceleration in scrollCamera.
	 */
	int	targetX;
	/**
	 * Shared by the camera pan and the auto-scroll. Several paths reset it to 2048 on a facing
	 * change, and updateCameraPan then decays it toward its floor.
	 */
	int	acceleration;
	/**
	 * 1 while the player is below the visible area in stages with stageFlags 512. It is passed as
	 * the last argument of the addProjectile calls for dust.
	 */
	int	dangerFlag;
	/**
	 * Private copy of the ridden unit. mountVehicle fills it, updateState keeps it at the player's
	 * anchor, and dismountVehicle writes it back to the real slot.
	 */
	MapActor vehicle;

	/**
	 * Starts with the vehicle holder built from MapActor(-1) and heading 2, toward positive y.
	 */
	Player2()
	{
		spriteIndex = 0;
		vehicle = new MapActor( -1 );
		heading = 2;
	}

	/**
	 * Delegates to GameController.computeBonus with varBytes[1] read as unsigned, the attack stat
	 * passed in as x, the target's getPower() and the bonus.
	 */
	public final int computeHitPower( final MapActor actor, final int x, final int y, final int direction, final int bonus, final boolean fromWall )
	{
		return GameController.computeBonus( GameController.varBytes[1] & 255, x, actor.getPower(), 0, fromWall, bonus );
	}

	/**
	 * With null params the anchor is kept. stateFlags is overwritten with 9 rather than ORed, so
	 * every other bit is dropped.
	 */
	public final void applySpawnParams( final int[] params )
	{
		if ( params != null )
		{
			anchorX = params[0];
			anchorY = params[1];
		}
		stateFlags = 9;
		direction = 1;
	}

	/**
	 * The vehicle is released and set to null after the player, so a second call does not release
	 * it again.
	 */
	public final void onDestroy()
	{
		release();
		if ( vehicle != null )
		{
			vehicle.release();
			vehicle = null;
		}
	}

	/**
	 * Only clears data; unlike onDestroy, the vehicle reference is kept.
	 */
	public final void onClear( final boolean forceAlways )
	{
		clearData();
		if ( vehicle != null )
		{
			vehicle.clearData();
		}
	}

	/**
	 * Copies the unit into the vehicle holder. The caller in isWalkable sets the riding bit 16384
	 * afterwards, so updateLeash at the end still sees the on-foot state unless the player was
	 * already riding.
	 */
	public final void mountVehicle( final MapActor actor )
	{
		anchorX = actor.anchorX;
		anchorY = actor.anchorY;
		// GameController.spawnParams is shared scratch: the unit's anchor, a 1, its unitIndex and
		// -1 are written before it is handed to vehicle.applySpawnParams.
		GameController.spawnParams[0] = anchorX;
		GameController.spawnParams[1] = anchorY;
		GameController.spawnParams[2] = 1;
		GameController.spawnParams[3] = actor.unitIndex;
		GameController.spawnParams[4] = -1;
		// The mounted unit's maxHp is compared against trackedUnitInfo[3], which is reset when it is
		// reached.
		if ( actor.maxHp >= GameController.trackedUnitInfo[3] )
		{
			GameController.trackedUnitInfo[3] = 0;
		}
		vehicle.applySpawnParams( GameController.spawnParams );
		// spriteIndex is copied so dismountVehicle can find the real unit in
		// GameController.sprites again.
		vehicle.frameData = actor.frameData;
		vehicle.resetState( -65536 );
		vehicle.spriteIndex = actor.spriteIndex;
		// Bit 1024 on an actor removes it from resolveCollisions; isWalkable sets the same bit on
		// the real unit.
		vehicle.stateFlags |= 1024;
		vehicle.actionState = 1;
		vehicle.elevation = actor.elevation;
		vehicle.updateAnimation();
		vehicle.hitPoints = actor.hitPoints;
		// Ride budget in frames. updateRiding counts it down and dismounts at zero, and each hit
		// adds 32 back, capped at this 160.
		vehicle.delayTicks = 160;
		updateLeash();
	}

	/**
	 * Attack and defence are the sum of a base in spriteCols (index 1 and 0) and a bonus in
	 * varBytes[31] and [32].
	 */
	final void initStats()
	{
		maxHitPoints = GameController.playerMaxHitPoints();
		GameController.stateFlags |= 2;
		// GameController bit 2 is the same bit set whenever health or hit results change.
		attackStat = GameController.spriteCols[1] + GameController.varBytes[31];
		defenseStat = GameController.spriteCols[0] + GameController.varBytes[32];
	}

	/**
	 * Places the player on entering a cell: bits 30 and 256 are chosen from the cell type, flags
	 * and counters are reset, and health is filled. The anchor is then taken from a matching zone
	 * entry, and the camera is set for normal or auto-scrolling stages.
	 */
	public final void spawn()
	{
		// Side of the exit zone left last time, bits 9..10 of exitTarget. It is compared with the
		// same bits of the zone tag below.
		final int savedSide = GameController.exitTarget >> 9 & 3;
		final int previousCell = GameController.readStateValue( 29 );
		final int currentCell = GameController.readStateValue( 28 );
		// Level type 15 sets the 1<<30 state; types other than 20 whose cell record (7 shorts per
		// cell, field 5) lacks bit 4096 clear both 1<<30 and 256; the rest set 256.
		final int slotType = GameController.getLevelState( currentCell );
		final int cellOffset = currentCell - GameController.cellRecords[0];
		if ( slotType == 15 )
		{
			stateFlags |= 1073741824;
		}
		else if ( slotType != 20 && ( GameController.cellRecords[cellOffset * 7 + 5] & 4096 ) == 0 )
		{
			stateFlags &= -1073742081;
		}
		else
		{
			stateFlags |= 256;
		}
		// Mask 2127266573 clears bits 1, 4..7, 10..14, 18, 20, 21, 24 and 31, among them riding
		// 16384 and the jump bit 16777216, while keeping bits 30 and 8 chosen above.
		stateFlags &= 2127266573;
		stateFlags |= 1;
		timer = 0;
		swayX = elevation = offsetX = offsetY = actionState = 0;
		actionTimer = 32;
		keyHeldFrames = 0;
		swayX = 0;
		elevation = 0;
		landedCount = 0;
		stalled = false;
		blockTimer = 0;
		resetMovement();
		initStats();
		// Health starts at the full maximum just computed by initStats.
		GameScreen.writeShortLE( GameController.varBytes, 2, ( short )maxHitPoints );
		int useZoneCentre = 0;
		int ePos = 0;
		int bestIdx = -1;
		// Entries are 5 shorts each: a tag word, then x1, y1, x2, y2. A tagged entry whose low 9
		// bits match previousCell wins at once and the loop stops; otherwise the last untagged
		// fallback entry is kept.
		for ( int eIdx = 0; eIdx < GameScreen.zoneCount; ++eIdx, ePos += 5 )
		{
			// Low 13 bits are the code; bits 13..15 (mask 57344) give the entry type tested below.
			final int spawnZoneCode = GameScreen.zones[ePos] & 8191;
			int spawnZoneType;
			if ( ( spawnZoneType = GameScreen.zones[ePos] & 57344 ) == 16384 && ( spawnZoneCode & 4096 ) != 0 )
			{
				if ( ( spawnZoneCode & 511 ) == previousCell )
				{
					bestIdx = eIdx;
					useZoneCentre = 0;
					break;
				}
			}
			else if ( spawnZoneType == 32768 && ( spawnZoneCode & 8160 ) >> 5 == 0 )
			{
				bestIdx = eIdx;
				useZoneCentre = 1;
			}
		}
		// When no entry matches, the anchor keeps its old value and only the shift below is
		// applied.
		if ( bestIdx != -1 )
		{
			final int entryBase = bestIdx * 5;
			final int zoneSide = GameScreen.zones[entryBase] >> 9 & 3;
			final short zoneX1 = GameScreen.zones[entryBase + 1];
			final short zoneY1 = GameScreen.zones[entryBase + 2];
			final short zoneX2 = GameScreen.zones[entryBase + 3];
			final short zoneY2 = GameScreen.zones[entryBase + 4];
			if ( useZoneCentre != 0 )
			{
				// (d << 7 >> 8) is half the width, so this is the zone centre. Example: x1 = 100,
				// x2 = 140 gives 100 + 20 = 120.
				anchorX = zoneX1 + ( zoneX2 - zoneX1 << 7 >> 8 );
				anchorY = zoneY1 + ( zoneY2 - zoneY1 << 7 >> 8 );
			}
			else if ( zoneSide != savedSide )
			{
				// Entering by a different side than the one left puts the player at the zone
				// centre.
				anchorX = zoneX1 + ( zoneX2 - zoneX1 << 7 >> 8 );
				anchorY = zoneY1 + ( zoneY2 - zoneY1 << 7 >> 8 );
			}
			else if ( savedSide == 0 || savedSide == 2 )
			{
				// Same side on a horizontal edge: x keeps the fraction recorded on exit. Example:
				// x1 = 100, x2 = 140, fractionX = 128 gives 100 + (40 * 128 >> 8) = 120, while y
				// is centred.
				anchorX = zoneX1 + ( ( zoneX2 - zoneX1 ) * fractionX >> 8 );
				anchorY = zoneY1 + ( zoneY2 - zoneY1 << 7 >> 8 );
			}
			else
			{
				// Same side on a vertical edge: y keeps the recorded fraction and x is centred.
				anchorX = zoneX1 + ( zoneX2 - zoneX1 << 7 >> 8 );
				anchorY = zoneY1 + ( ( zoneY2 - zoneY1 ) * fractionY >> 8 );
			}
			direction = 1;
			heading = 1;
			// animTable[19] is the sequence index updateState computes for actionState, attackMove
			// and pose all 0.
			setModeAndFlip( ( byte )( 1 << heading ), ( byte )GameController.animTable[0 + heading] );
			setSequence( GameController.animTable[19] );
		}
		// Zone coordinates are whole pixels; shifting by 8 converts the anchor to the fixed point
		// used everywhere else.
		anchorX <<= 8;
		anchorY <<= 8;
		moveDX = moveDY = 0;
		// With direction 1 this is bit 2, so the camera pan starts looking toward positive x.
		moveBits = 1 << direction;
		// Fixed vertical look offset of 8 pixels toward negative y, added in updateCamera.
		lookY = -2048;
		// Auto-scrolling stages start with no look-ahead and let scrollCamera move the player and
		// view together; other stages look 16 pixels ahead and snap the camera with
		// ignoreThreshold true.
		if ( ( GameController.stageFlags & 4096 ) != 0 )
		{
			acceleration = lookX = 0;
			stateFlags |= 256;
			targetX = 0;
			scrollCamera( true, true );
		}
		else
		{
			lookX = 4096;
			acceleration = 0;
			targetX = anchorX + lookX;
			updateCamera( true );
		}
		// Recomputes leashDist, which is 1536 here because spawn clears the riding bit.
		updateLeash();
	}

	/**
	 * Sets bit 16, which lets attacks run and selects knockback over the heading nudge in
	 * takeDamage. It also clears the landed-hit bit 128 and enters actionState 15, which tryJump
	 * checks.
	 */
	public final void startBraking()
	{
		stateFlags |= 16;
		actionTimer = 32;
		stateFlags &= -129;
		actionState = 15;
	}

	public final void resetMovement()
	{
		hitSerial = attackMove = pose = 0;
		// -593 is ~592, so bits 512, 64 and 16 are cleared.
		stateFlags &= -593;
		// The idle branch runs when no direction key is held, or when neither moveDX nor moveDY is
		// exactly 1024; only a held direction at exactly 1024 reaches startFalling.
		if ( ( GameScreen.keyState & 2 ) == 0 && ( GameScreen.keyState & 4 ) == 0 && ( GameScreen.keyState & 8 ) == 0 && ( GameScreen.keyState & 16 ) == 0 || moveDX != 1024 && moveDY != 1024 )
		{
			// During the mount landing (2097152) the action state is left alone.
			if ( ( stateFlags & 2097152 ) == 0 )
			{
				stopMoving();
				if ( ( stateFlags & 1073741824 ) != 0 )
				{
					direction = 1;
					actionState = 4;
					return;
				}
				actionState = 0;
			}
			return;
		}
		// startFalling does nothing in GameController state 23 or in the 1<<30 and 256 states.
		startFalling();
	}

	/**
	 * Decides whether the current attack ends (true) or chains (false) from the input bit latched
	 * by readInputDirection. The action latch steps combos 2→3→4→5, a direction latch picks moves
	 * 6..9 gated by bits of varBytes[66], and being airborne or standing on a unit (131072) leads
	 * to attack 10.
	 */
	public final boolean checkTransition()
	{
		boolean resp = false;
		// When none of these attack states hold, the result is true at once.
		if ( attackMove == 2 && ( stateFlags & 128 ) == 0 || ( stateFlags & 128 ) != 0 || attackMove == 5 || ( stateFlags & 512 ) != 0 || ( stateFlags & 16777216 ) != 0 || ( stateFlags & 131072 ) != 0 || actionState == 14 )
		{
			if ( ( stateFlags & 33554432 ) != 0 )
			{
				// Bit 262144 makes updateState restart the sequence even if the index is
				// unchanged.
				stateFlags |= 262144;
				if ( ( stateFlags & 131072 ) != 0 )
				{
					// Standing on a unit turns the action key into the jump attack: launch speed
					// 2816 and mode 10.
					stateFlags |= 16777216;
					stateFlags &= -131073;
					verticalSpeed = 2816;
					attackMove = 10;
				}
				else if ( ( stateFlags & 16777216 ) != 0 )
				{
					attackMove = 5;
				}
				else if ( attackMove < 5 && attackMove >= 2 && ( stateFlags & 128 ) != 0 && ( SpriteAnimator.isFinished( this ) || SpriteAnimator.isAnimationDone( this ) && attackMove == 2 ) )
				{
					// A combo only advances once the current animation has ended, or, for mode 2,
					// once its frames are done.
					attackMove++;
				}
				else if ( attackMove != 5 )
				{
					// The action latch with no chain available ends the attack and drops the
					// pending restart.
					stateFlags &= -262145;
					return true;
				}
			}
			else if ( SpriteAnimator.isFinished( this ) && ( stateFlags & 128 ) != 0 || ( stateFlags & 512 ) != 0 || actionState == 14 || ( stateFlags & 16777216 ) != 0 && ( stateFlags & 65536 ) != 0 )
			{
				// Latch from key 2. Mode 6 needs bit 4 of varBytes[66] and fires once; on a unit
				// it becomes the jump attack instead. Bit mask 17039360 is 16777216 plus 262144.
				if ( ( stateFlags & 67108864 ) != 0 )
				{
					if ( ( stateFlags & 131072 ) == 0 )
					{
						if ( attackMove != 6 && ( GameController.varBytes[66] & 4 ) != 0 )
						{
							attackMove = 6;
						}
						else
						{
							resp = true;
						}
					}
					else
					{
						verticalSpeed = 2816;
						stateFlags |= 17039360;
						stateFlags &= -131073;
						attackMove = 10;
					}
				}
				else if ( ( stateFlags & 134217728 ) != 0 )
				{
					// Latch from key 4 chains mode 9 when bit 8 of varBytes[66] is set. A second
					// press ends it unless the player is airborne, where the sequence restarts
					// instead.
					if ( attackMove == 9 && ( stateFlags & 16777216 ) == 0 || ( GameController.varBytes[66] & 8 ) == 0 )
					{
						resp = true;
					}
					else
					{
						if ( ( stateFlags & 16777216 ) != 0 )
						{
							stateFlags |= 262144;
						}
						attackMove = 9;
					}
				}
				else if ( ( stateFlags & 268435456 ) != 0 )
				{
					// Latch from key 8: facing away from positive x gives mode 7 (bit 2 of
					// varBytes[66]), facing positive x gives mode 8 (bit 1).
					if ( direction != 1 && attackMove != 7 && ( GameController.varBytes[66] & 2 ) != 0 )
					{
						attackMove = 7;
					}
					else if ( direction == 1 && attackMove != 8 && ( GameController.varBytes[66] & 1 ) != 0 )
					{
						attackMove = 8;
					}
					else
					{
						resp = true;
					}
				}
				else if ( ( stateFlags & 536870912 ) != 0 )
				{
					// Latch from key 16 tests heading rather than direction: mode 8 when not
					// heading positive x, otherwise mode 7.
					if ( heading != 1 && attackMove != 8 && ( GameController.varBytes[66] & 1 ) != 0 )
					{
						attackMove = 8;
					}
					else if ( attackMove != 7 && attackMove != 8 && ( GameController.varBytes[66] & 2 ) != 0 )
					{
						attackMove = 7;
					}
					else
					{
						resp = true;
					}
				}
				else
				{
					resp = true;
				}
			}
			else
			{
				resp = true;
			}
		}
		else
		{
			resp = true;
		}
		return resp;
	}

	/**
	 * Any key counts unless the charged state 512 is active, which holds the count; releasing
	 * every key resets it.
	 */
	final void countKeyHold()
	{
		if ( GameScreen.keyState != 0 && ( stateFlags & 512 ) == 0 )
		{
			keyHeldFrames++;
		}
		if ( GameScreen.keyState == 0 )
		{
			keyHeldFrames = 0;
		}
	}

	/**
	 * Per-frame attack state machine, reached from updateMovement and tryJump. It steers mode 5
	 * toward a target, starts or chains attacks through checkTransition, and returns true only
	 * when the attack has ended and movement was reset.
	 */
	final boolean updateCollision()
	{
		boolean transitioned = false;
		MapActor bestTarget = null;
		if ( attackMove == 5 )
		{
			// steer towards the nearest eligible unit
			int bestDist = 16384;
			// Units occupy GameController.sprites[1..16]. Only live actorKind-1 units within 128 pixels
			// (128² = 16384 squared distance) qualify as targets.
			for ( int i = 0; i < 16; ++i )
			{
				final MapActor otherUnit;
				if ( ( ( otherUnit = ( MapActor )GameController.sprites[1 + i] ).stateFlags & 8 ) != 0 && ( otherUnit.stateFlags & 131072 ) == 0 && ( otherUnit.flags2 & 536870912 ) == 0 && otherUnit.actorKind == 1 && otherUnit.actionState != 24 )
				{
					final int unitX = otherUnit.anchorX >> 8;
					final int unitY = otherUnit.anchorY >> 8;
					final int selfX = anchorX >> 8;
					final int selfY = anchorY >> 8;
					final int dx = Math.abs( selfX - unitX );
					final int dy = Math.abs( selfY - unitY );
					int distSquared;
					if ( ( distSquared = dx * dx + dy * dy ) < 16384 && distSquared < bestDist )
					{
						bestDist = distSquared;
						bestTarget = otherUnit;
					}
				}
			}
			if ( bestTarget != null )
			{
				// Each frame covers a quarter of the remaining distance. Example: a target 40 px
				// further along x gives (40 << 8) >> 2 = 2560, which moveAndSlide then cuts to
				// leashDist.
				moveDX = -( anchorX - bestTarget.anchorX ) >> 2;
				moveDY = -( anchorY - bestTarget.anchorY ) >> 2;
			}
			else
			{
				moveDX = moveDY = 0;
			}
		}
		// Neither the attack-enable bit 16 nor an attack in progress (2048): enter the
		// attack-ready state first.
		if ( ( stateFlags & 16 ) == 0 && ( stateFlags & 2048 ) == 0 )
		{
			startBraking();
		}
		// Input is latched when nothing was pressed last frame (65536), or when no direction is
		// latched and the action key is up.
		if ( ( stateFlags & 65536 ) != 0 || ( stateFlags & 1006632960 ) == 0 && ( GameScreen.keyState & 1 ) == 0 )
		{
			readInputDirection();
		}
		countKeyHold();
		// An attack in progress (2048) is re-examined when its animation ends, when mode 2's
		// frames end while the action key is still down, or in the charged state 512.
		if ( ( stateFlags & 2048 ) != 0 && ( SpriteAnimator.isFinished( this ) || SpriteAnimator.isAnimationDone( this ) && attackMove == 2 && ( GameScreen.keyState & 1 ) != 0 || ( stateFlags & 512 ) != 0 ) )
		{
			// Clears the fast-move bit 8192 unless charged with 1024 also set.
			if ( ( stateFlags & 512 ) == 0 || ( stateFlags & 512 ) != 0 && ( stateFlags & 1024 ) == 0 )
			{
				stateFlags &= -8193;
			}
			if ( SpriteAnimator.isFinished( this ) || ( stateFlags & 65536 ) != 0 || ( stateFlags & 512 ) != 0 )
			{
				// true from checkTransition means no chain; the branches below may still restart
				// as a jump attack or a charged mode 1, and only otherwise is the attack ended.
				if ( transitioned = checkTransition() )
				{
					transitioned = false;
					if ( ( stateFlags & 16777216 ) != 0 )
					{
						stateFlags |= 262144;
						attackMove = 10;
					}
					else if ( SpriteAnimator.isFinished( this ) && ( GameScreen.keyState & 1 ) != 0 && ( stateFlags & 512 ) != 0 )
					{
						attackMove = 1;
						stateFlags |= 262144;
					}
					else if ( SpriteAnimator.isFinished( this ) || attackMove == 0 )
					{
						transitioned = true;
					}
				}
				else
				{
					stateFlags |= 262144;
				}
			}
		}
		// The landed-hit bit 128 lasts until the animation ends, so one attack counts as landed
		// only once.
		if ( SpriteAnimator.isFinished( this ) )
		{
			stateFlags &= -129;
		}
		// No attack running: choose the opening mode.
		if ( ( stateFlags & 2048 ) == 0 )
		{
			if ( ( stateFlags & 131072 ) != 0 && ( GameScreen.keyState & 1 ) != 0 )
			{
				transitioned = checkTransition();
			}
			else if ( ( stateFlags & 512 ) != 0 )
			{
				attackMove = 1;
			}
			else if ( ( GameScreen.keyState & 1 ) != 0 && ( stateFlags & 16777216 ) == 0 )
			{
				// Above a speed of 512 the opener is the dash mode 4, and -8257 clears bits 8192
				// and 64; otherwise the plain mode 2.
				if ( speed > 512 )
				{
					attackMove = 4;
					stateFlags &= -8257;
				}
				else
				{
					attackMove = 2;
				}
			}
			// Airborne always forces the jump attack, dropping any charge.
			if ( ( stateFlags & 16777216 ) != 0 )
			{
				attackMove = 10;
				stateFlags &= -513;
				verticalSpeed = 2816;
			}
		}
		else if ( ( GameScreen.keyState & 1 ) != 0 && ( stateFlags & 65536 ) == 0 && SpriteAnimator.isFinished( this ) && ( stateFlags & 16777216 ) == 0 )
		{
			// Holding the action key for 8 or more frames during a finished attack sets 262656
			// (restart plus charged bit 512) and switches to mode 1.
			transitioned = false;
			if ( keyHeldFrames >= 8 && actionState != 4 && ( stateFlags & 1073741824 ) == 0 )
			{
				stateFlags |= 262656;
				attackMove = 1;
			}
		}
		// Starting or restarting an attack: -1040187585 clears the five latched input bits plus
		// 128 and 64, the pose is chosen, and 2048 marks the attack running.
		if ( ( stateFlags & 2048 ) == 0 || !transitioned && ( stateFlags & 262144 ) != 0 )
		{
			stateFlags &= -1040187585;
			// Speed 1280 is the cap set in moveAndSlide, so pose 11 means full speed.
			if ( ( stateFlags & 1073741824 ) != 0 || speed >= 1280 )
			{
				pose = 11;
			}
			else
			{
				pose = 0;
			}
			if ( attackMove != 1 )
			{
				stateFlags &= -513;
			}
			keyHeldFrames = 0;
			stateFlags |= 2048;
		}
		// Effects run on the ground, and in the air only for mode 8.
		if ( ( stateFlags & 16777216 ) == 0 || attackMove == 8 )
		{
			updateEffects();
		}
		// -529 clears 512 and 16 before movement is reset.
		if ( transitioned )
		{
			stateFlags &= -529;
			stopMoving();
			resetMovement();
			return true;
		}
		return false;
	}

	/**
	 * Tests the box x1..y2 against unit slots 1..16 of GameController.sprites. hitDir 3 is the
	 * hurt-box probe that only sets contact bits. With a target, hits are dealt by that actor;
	 * otherwise the player's own body box strikes units or is struck by their attack boxes.
	 * Returns true when at least one hit was dealt.
	 */
	public final boolean resolveCollisions( final int x1, final int y1, final int x2, final int y2, final MapActor target, final int hitDir )
	{
		boolean success = false;
		// Once the current attack has landed (128), units are taken only through hitDir 3 or a
		// target, not through the player's own vertical overlap.
		boolean bottomCheckOnly = true;
		if ( ( stateFlags & 128 ) != 0 && hitDir != 3 )
		{
			bottomCheckOnly = false;
			// Pose 11, mode 5 and riding clear the landed bit so these moves keep hitting further
			// units.
			if ( pose == 11 || attackMove == 5 || ( stateFlags & 16384 ) != 0 )
			{
				stateFlags &= -129;
			}
		}
		for ( int i = 0; i < 16; ++i )
		{
			int normalBlock = 0;
			int collidesLtoR = 0;
			final MapActor otherUnit = ( MapActor )GameController.sprites[1 + i];
			// Skips the target itself, units in actionState 20 or 11, inactive units (bit 1 clear)
			// and ridden units (1024).
			if ( target != otherUnit && otherUnit.actionState != 20 && otherUnit.actionState != 11 && ( otherUnit.stateFlags & 1 ) != 0 && ( otherUnit.stateFlags & 1024 ) == 0 )
			{
				// Each vertical test compares spans [elevation - boundsH << 8, elevation] of two
				// actors; they overlap when each top is at or above the other's bottom.
				if ( ( otherUnit.stateFlags & 8 ) != 0 && ( otherUnit.actorKind == 1 || otherUnit.actorKind == 3 ) && ( hitDir == 3 || target != null && ( ( target.flags2 & 32768 ) == 0 && target.elevation - ( target.boundsH << 8 ) <= otherUnit.elevation && target.elevation >= otherUnit.elevation - ( otherUnit.boundsH << 8 ) || ( target.flags2 & 32768 ) != 0 && target.elevation < otherUnit.elevation - ( otherUnit.boundsH << 8 ) ) || bottomCheckOnly && actionState != 14 && ( elevation - ( boundsH << 8 ) <= otherUnit.elevation && elevation >= otherUnit.elevation - ( otherUnit.boundsH << 8 ) || ( vehicle.flags2 & 8192 ) != 0 && ( stateFlags & 16384 ) != 0 ) ) && x1 != x2 && ( ( otherUnit.bits & 8 ) != 0 || ( otherUnit.bits & 32 ) != 0 && ( otherUnit.flags & 4 ) != 0 ) )
				{
					int out = 0;
					// Units with bits 32 use the second box at matrix[8..11] instead of
					// matrix[0..3].
					if ( ( otherUnit.bits & 32 ) != 0 )
					{
						out = 8;
					}
					// A zero-width box never counts as a contact except in the hitDir 3 probe.
					if ( hitDir != 3 && otherUnit.anchorX + otherUnit.matrix[2 + out] == otherUnit.anchorX + otherUnit.matrix[0 + out] )
					{
						collidesLtoR = 0;
					}
					else if ( otherUnit.anchorX + otherUnit.matrix[2 + out] >= x1 && otherUnit.anchorY + otherUnit.matrix[3 + out] >= y1 && otherUnit.anchorX + otherUnit.matrix[0 + out] <= x2 && otherUnit.anchorY + otherUnit.matrix[1 + out] <= y2 )
					{
						collidesLtoR = 1;
					}
					// actorKind 3 without bits 4 is handled by onHitFlags and skipped.
					if ( collidesLtoR != 0 && hitDir != 3 && otherUnit.actorKind == 3 && ( otherUnit.bits & 4 ) == 0 )
					{
						onHitFlags( otherUnit, target );
						continue;
					}
					// In the probe, 4194304 records vertical overlap for updateRiding, and 131072
					// records standing on a unit for checkTransition.
					if ( hitDir == 3 && collidesLtoR != 0 )
					{
						if ( ( stateFlags & 16384 ) != 0 && elevation - ( boundsH << 8 ) <= otherUnit.elevation && elevation >= otherUnit.elevation - ( otherUnit.boundsH << 8 ) && ( vehicle.flags2 & 32768 ) != 0 || elevation - ( boundsH << 8 ) <= otherUnit.elevation && elevation >= otherUnit.elevation - ( otherUnit.boundsH << 8 ) )
						{
							// 8388608, which lets knockback run in moveAndSlide, is cleared by the
							// probe except in modes 7 and 8.
							stateFlags |= 4194304;
						}
						if ( attackMove != 8 && attackMove != 7 )
						{
							stateFlags &= -8388609;
						}
						if ( ( stateFlags & 16777216 ) == 0 && ( ( otherUnit.stateFlags & 1048576 ) != 0 && elevation - ( boundsH << 8 ) >= otherUnit.elevation || ( otherUnit.flags2 & 256 ) != 0 ) )
						{
							stateFlags |= 131072;
						}
						continue;
					}
					if ( hitDir == 3 )
					{
						continue;
					}
				}
				// From here, the unit's attack box may strike the player.
				if ( hitDir != 3 )
				{
					if ( ( elevation - ( boundsH << 8 ) <= otherUnit.elevation && elevation >= otherUnit.elevation - ( otherUnit.boundsH << 8 ) || ( otherUnit.flags2 & 8192 ) != 0 ) && target == null && ( ( otherUnit.flags2 & -2147483648 ) == 0 || elevation == 0 ) )
					{
						// The player's box is matrix[0..3], or the vehicle's box in ride state 10.
						int myX1 = anchorX + matrix[0];
						int myY1 = anchorY + matrix[1];
						int myX2 = anchorX + matrix[2];
						int myY2 = anchorY + matrix[3];
						// Only kinds 1, 11, 3 and 14 attack, with a non-empty box, or in
						// actionState 4 when flags3 1024 is set.
						if ( ( otherUnit.actorKind == 1 || otherUnit.actorKind == 11 || otherUnit.actorKind == 3 || otherUnit.actorKind == 14 ) && ( ( otherUnit.flags3 & 1024 ) == 0 && otherUnit.matrix[10] != otherUnit.matrix[8] || ( otherUnit.flags3 & 1024 ) != 0 && otherUnit.actionState == 4 ) )
						{
							if ( actionState == 10 )
							{
								myX1 = vehicle.anchorX + vehicle.matrix[0];
								myY1 = vehicle.anchorY + vehicle.matrix[1];
								myX2 = vehicle.anchorX + vehicle.matrix[2];
								myY2 = vehicle.anchorY + vehicle.matrix[3];
							}
							if ( otherUnit.anchorX + otherUnit.matrix[10] >= myX1 && otherUnit.anchorY + otherUnit.matrix[11] >= myY1 && otherUnit.anchorX + otherUnit.matrix[8] <= myX2 && otherUnit.anchorY + otherUnit.matrix[9] <= myY2 && ( otherUnit.stateFlags & 1048576 ) == 0 )
							{
								// A pickup (bits 4) is collected instead, unless GameController
								// bits 2304 are set.
								if ( ( otherUnit.bits & 4 ) != 0 && ( GameController.stateFlags & 2304 ) == 0 )
								{
									pickUp( otherUnit );
								}
								else if ( ( stateFlags & 32 ) == 0 && ( ( otherUnit.bits & 2 ) != 0 || otherUnit.actorKind == 14 ) )
								{
									// Struck while not in the hurt state 32: 1024 marks the player
									// as struck, and normalBlock selects the blocking branch
									// below.
									stateFlags |= 1024;
									normalBlock = 1;
									GameController.spawnActor( anchorX, anchorY + elevation, 4, 1027, 0, 0, false );
								}
							}
						}
					}
					// collidesLtoR means the player's box touched the unit; normalBlock means the
					// unit's attack touched the player.
					if ( collidesLtoR != 0 || normalBlock != 0 )
					{
						if ( target != null )
						{
							// Units with flags2 4 or 8 take no hits from a target.
							if ( ( otherUnit.flags2 & 4 ) == 0 && ( otherUnit.flags2 & 8 ) == 0 )
							{
								if ( ( otherUnit.stateFlags & 1048576 ) == 0 )
								{
									success = true;
									// hitDir 5 damages the vehicle or units with flags3 4194304,
									// and kills the rest; hitDir 4 always kills.
									if ( hitDir == 5 )
									{
										if ( ( otherUnit.flags3 & 4194304 ) != 0 || otherUnit == vehicle )
										{
											otherUnit.takeDamage( otherUnit.computeRange( 1 ), true, 768 );
										}
										else
										{
											otherUnit.die();
										}
									}
									else if ( hitDir == 4 )
									{
										otherUnit.die();
									}
									else
									{
										int power = computeHitPower( otherUnit, attackStat, gauge, hitDir, keyHeldFrames * 4 * attackMove, target != null );
										if ( ( otherUnit.flags3 & 4194304 ) != 0 )
										{
											power = 0;
										}
										otherUnit.stateCounter++;
										// hitPeak keeps the highest hitSerial reached.
										if ( ++hitSerial > hitPeak )
										{
											hitPeak = hitSerial;
										}
										// The effect sits at the unit's drawn position raised 32
										// pixels, with half its bounds as size.
										GameController.addProjectile( hitSerial, otherUnit.anchorX + otherUnit.swayX >> 8, otherUnit.anchorY + otherUnit.elevation - 8192 >> 8, 0, otherUnit.boundsW >> 1, otherUnit.boundsH >> 1, 5 );
										if ( ( otherUnit.flags3 & 65536 ) == 0 && otherUnit.actionState != 25 )
										{
											otherUnit.takeDamage( power, true, 768 );
											otherUnit.delayTicks += 2;
											// A target with flags2 128 launches the unit on even
											// frames only.
											if ( ( target.flags2 & 128 ) != 0 && ( otherUnit.stateFlags & 1048576 ) == 0 && ( GameScreen.frameTick & 1 ) == 0 && ( otherUnit.stateFlags & 1048576 ) == 0 )
											{
												otherUnit.stateFlags |= 1048576;
												otherUnit.stateFlags &= -2097153;
												otherUnit.verticalSpeed = 2816;
											}
											// Hits dealt while riding refill the ride budget by 32
											// frames, capped at 160.
											if ( target == vehicle )
											{
												if ( vehicle.delayTicks + 32 <= 160 )
												{
													vehicle.delayTicks += 32;
												}
												else
												{
													vehicle.delayTicks = 160;
												}
											}
											GameController.spawnActor( otherUnit.anchorX, otherUnit.anchorY + target.elevation, 4, 1028, 2, 0, false );
										}
									}
								}
								if ( ( otherUnit.stateFlags & 131072 ) != 0 )
								{
									landedCount++;
								}
							}
						}
						else
						{
							// The player strikes when only their box touched, or when both touched
							// and attackDelay is not above the unit's delayTicks.
							if ( otherUnit.actorKind != 14 && otherUnit.actorKind != 11 && ( collidesLtoR != 0 && normalBlock != 0 && attackDelay <= otherUnit.delayTicks || collidesLtoR != 0 && normalBlock == 0 ) )
							{
								// Equal delays against a flags3 1024 unit that is not yet in state
								// 22 are a clash, not a hit.
								if ( collidesLtoR != 0 && normalBlock != 0 && attackDelay == otherUnit.delayTicks && ( otherUnit.flags3 & 1024 ) != 0 && otherUnit.actionState != 22 && ( stateFlags & 16384 ) == 0 )
								{
									// Clashing attacks push both sides back by the per-mode delay
									// from spriteIds plus 16. Each mode has a 6-entry row
									// starting at index 38.
									final int push = GameController.spriteIds[38 + attackMove * 6 + 0] + 16;
									otherUnit.delayTicks += push;
									otherUnit.actionState = 22;
									if ( attackMove != 8 && attackMove != 7 )
									{
										attackDelay += push;
										actionState = 14;
									}
								}
								else
								{
									// Hit lands.
									success = true;
									// The pause is requested only for the first hit of an attack,
									// and not in mode 9 or with GameController bit 67108864.
									if ( ( stateFlags & 128 ) == 0 && ( GameController.stateFlags & 67108864 ) == 0 && attackMove != 9 )
									{
										GameController.setPaused( true, 1, true );
									}
									int damage;
									// Units protected by flags2 8 (on foot), flags2 4, flags3
									// 4194304 or flags2 16384 (while riding) take 0.
									if ( ( otherUnit.flags2 & 8 ) != 0 && ( stateFlags & 16384 ) == 0 || ( otherUnit.flags2 & 4 ) != 0 || ( otherUnit.flags3 & 4194304 ) != 0 || ( otherUnit.flags2 & 16384 ) != 0 && ( stateFlags & 16384 ) != 0 )
									{
										damage = 0;
									}
									else if ( ( stateFlags & 16384 ) != 0 )
									{
										// While riding, the ridden unit's spriteCols stat (4 per
										// unit, field 1) replaces attackStat.
										damage = computeHitPower( otherUnit, GameController.spriteCols[vehicle.unitIndex * 4 + 1], gauge, hitDir, keyHeldFrames * 4 * attackMove, target != null );
									}
									else if ( ( stateFlags & 1073741824 ) != 0 )
									{
										// In the 1<<30 state any hit deals the unit's full maxHp.
										damage = otherUnit.maxHp;
									}
									else
									{
										damage = computeHitPower( otherUnit, attackStat * 2, gauge, hitDir, keyHeldFrames * 4 * attackMove, target != null );
									}
									if ( ++hitSerial > hitPeak )
									{
										hitPeak = hitSerial;
									}
									GameController.addProjectile( hitSerial, otherUnit.anchorX + otherUnit.swayX >> 8, otherUnit.anchorY + otherUnit.elevation - 8192 >> 8, 0, otherUnit.boundsW >> 1, otherUnit.boundsH >> 1, 5 );
									if ( ( stateFlags & 1073741824 ) != 0 && ( stateFlags & 4096 ) == 0 )
									{
										// Each hit in the 1<<30 state raises acceleration by 143 *
										// ((damage << 8) + 1), capped at 1792. Example: damage 0
										// adds 143, while damage 1 adds 36751 and lands on the
										// cap.
										acceleration += 143 * ( ( damage << 8 ) + 1 );
										if ( acceleration > 1792 )
										{
											acceleration = 1792;
										}
									}
									otherUnit.stateCounter++;
									// A unit in actionState 14 picks a new action; others are
									// stunned by the mode's first spriteIds entry, at least 20
									// frames.
									if ( otherUnit.actionState == 14 )
									{
										otherUnit.chooseAction();
									}
									else
									{
										otherUnit.delayTicks += GameController.spriteIds[38 + attackMove * 6 + 0];
										if ( otherUnit.delayTicks < 20 )
										{
											otherUnit.delayTicks = 20;
										}
									}
									// Row fields 4 and 5 act as flags, and field 2 is the amount.
									GameController.shakeScreen( GameController.spriteIds[38 + 6 * attackMove + 4] != 0, GameController.spriteIds[38 + 6 * attackMove + 5] != 0, GameController.spriteIds[38 + 6 * attackMove + 2] );
									if ( ( otherUnit.flags2 & 512 ) == 0 && attackMove == 6 && ( otherUnit.stateFlags & 1048576 ) == 0 )
									{
										otherUnit.stateFlags |= 1048576;
										otherUnit.stateFlags &= -2097153;
										// Launch speed scales with varBytes[31]: 2816 * v << 8 / 1280
										// + 1536, then capped at 2816. Example: v = 0 gives 1536,
										// and v = 1 already passes the cap.
										otherUnit.verticalSpeed = ( 2816 * GameController.varBytes[31] << 8 ) / 1280 + 1536;
										// Example: varBytes[31] = 2 gives 5632 << 8 / 1280 = 1126
										// plus 1536 = 2662; a value of 3 gives 3225, clamped here
										// to 2816.
										if ( otherUnit.verticalSpeed > 2816 )
										{
											otherUnit.verticalSpeed = 2816;
										}
									}
									else if ( ( otherUnit.flags2 & 512 ) == 0 && ( attackMove == 9 || ( vehicle.flags2 & 32768 ) != 0 && ( stateFlags & 16384 ) != 0 ) && ( otherUnit.stateFlags & 2097152 ) == 0 )
									{
										// Mode 9, or riding a flags2 32768 vehicle, raises the
										// unit by 11 pixels and enters its 2097152 state.
										otherUnit.elevation -= 2816;
										otherUnit.verticalSpeed -= 2816;
										otherUnit.stateFlags &= -1048577;
										otherUnit.stateFlags |= 2097152;
									}
									// While airborne the player takes the unit's vertical speed so
									// both move together.
									if ( ( stateFlags & 16777216 ) != 0 )
									{
										verticalSpeed = otherUnit.verticalSpeed;
									}
									// A vehicle with flags3 2048 kills outright.
									if ( ( vehicle.flags3 & 2048 ) != 0 && ( stateFlags & 16384 ) != 0 )
									{
										otherUnit.die();
									}
									else
									{
										// Modes 3, 4, 5 and 7 pass true, and field 4 of the mode's
										// row, shifted by 8, is the strength.
										otherUnit.takeDamage( damage, attackMove == 3 || attackMove == 4 || attackMove == 5 || attackMove == 7, GameController.spriteIds[38 + attackMove * 6 + 4] << 8 );
									}
									if ( ( stateFlags & 16384 ) != 0 && ( otherUnit.stateFlags & 131072 ) != 0 )
									{
										landedCount++;
									}
									// Every landed hit refills the ride budget, whether riding or
									// not.
									if ( vehicle.delayTicks + 32 <= 160 )
									{
										vehicle.delayTicks += 32;
									}
									else
									{
										vehicle.delayTicks = 160;
									}
									// Marks the attack as landed and stops the player for the hit.
									stateFlags |= 128;
									moveDY = moveDX = 0;
								}
								if ( collidesLtoR != 0 )
								{
									// Effect at the unit's x but the player's drawn y.
									GameController.spawnActor( otherUnit.anchorX, anchorY + elevation, 4, 1028, 0, otherUnit.mirror, false );
								}
							}
							else if ( normalBlock != 0 )
							{
								int range;
								// Damage taken comes from the unit's computeRange with
								// defenseStat; kind 11 uses 1 and kind 14 uses 2.
								if ( otherUnit.actorKind != 14 && otherUnit.actorKind != 11 )
								{
									range = otherUnit.computeRange( defenseStat );
								}
								else
								{
									range = otherUnit.actorKind != 14 ? 1 : 2;
								}
								// Damage is taken unless the player is parrying from a standstill
								// while facing the other way. Riding, the 1<<30 state and actorKind 14
								// never parry.
								if ( actionState != 0 && ( stateFlags & 512 ) == 0 || mirror == otherUnit.mirror || ( stateFlags & 1073741824 ) != 0 || ( stateFlags & 16384 ) != 0 || ( otherUnit.flags3 & -2147483648 ) != 0 || otherUnit.actorKind == 14 )
								{
									if ( ( stateFlags & 512 ) != 0 )
									{
										stateFlags &= -513;
									}
									// attackDelay 6 then counts down in updateState, blinking the
									// highlight each frame.
									attackDelay = 6;
									if ( ( stateFlags & 16384 ) != 0 )
									{
										// While riding, the vehicle takes the hit (range * 4 for
										// kinds 11 and 14, else computeRange(1)) and the player is
										// thrown off; kind 14 leaves the vehicle alone.
										int vehicleDamage = range << 2;
										if ( otherUnit.actorKind != 14 && otherUnit.actorKind != 11 )
										{
											vehicleDamage = otherUnit.computeRange( 1 );
										}
										if ( otherUnit.actorKind != 14 )
										{
											vehicle.takeDamage( vehicleDamage, true, 768 );
											dismountVehicle( true );
										}
									}
									else
									{
										// Knockback is -512 when facing positive x and 512
										// otherwise, so the player is pushed backward.
										takeDamage( range, true, direction == 1 ? -512 : 512, 0 );
										// Being hit in the 1<<30 or 256 state stops the
										// auto-scroll speed.
										if ( ( stateFlags & 1073742080 ) != 0 )
										{
											acceleration = 0;
										}
									}
								}
								else
								{
									// parry: both sides are pushed back
									GameController.stateFlags |= 67108864;
									GameController.flashColor = 16777215;
									startBraking();
									stateFlags |= 512;
									// Negative attackDelay counts back up by one per frame in
									// updateState.
									attackDelay -= 6;
									otherUnit.delayTicks += 6;
									otherUnit.actionState = 22;
									GameController.spawnActor( anchorX, anchorY, 4, 1028, 5, otherUnit.mirror, false );
								}
								// A kind 11 unit is removed after touching the player either way.
								if ( otherUnit.actorKind == 11 )
								{
									otherUnit.removeActor( true, false );
								}
							}
							GameController.stateFlags |= 2;
						}
					}
				}
			}
		}
		return success;
	}

	/**
	 * Applies damage, or healing when amount is negative, then checks for death and sets
	 * knockback. Returns true only when health reached 0 and respawn ran, which also happens with
	 * amount 0 if health is already 0.
	 */
	public final boolean takeDamage( final int amount, final boolean onHitFlag, final int knockbackAngle, final int duration )
	{
		if ( amount != 0 )
		{
			if ( amount > 0 )
			{
				// Bit 32 is the hurt state; updateState turns it into actionState 5.
				stateFlags |= 32;
			}
			resetMovement();
			int hp;
			// Health is a little-endian short in GameController.varBytes at offset 2, clamped to
			// 0..maxHitPoints. A negative amount heals, but never past the maximum.
			if ( ( hp = GameScreen.readShortLE( GameController.varBytes, 2 ) - amount ) < 0 )
			{
				hp = 0;
			}
			else if ( hp > maxHitPoints )
			{
				hp = maxHitPoints;
			}
			GameScreen.writeShortLE( GameController.varBytes, 2, ( short )hp );
			GameController.stateFlags |= 2;
		}
		// Health at or below 0 respawns the player and skips knockback.
		if ( GameScreen.readShortLE( GameController.varBytes, 2 ) <= 0 )
		{
			respawn();
			return true;
		}
		if ( onHitFlag )
		{
			stateFlags |= 64;
			// Without bit 16 the player is nudged 512 along the current heading; with it, the
			// values become knockback that moveAndSlide applies and decays.
			if ( ( stateFlags & 16 ) == 0 )
			{
				if ( heading == 0 )
				{
					moveDY = -512;
				}
				else if ( heading == 2 )
				{
					moveDY = 512;
				}
				else if ( heading == 3 )
				{
					moveDX = -512;
				}
				else if ( heading == 1 )
				{
					moveDX = 512;
				}
			}
			else
			{
				knockbackX = knockbackAngle;
				knockbackY = duration;
			}
		}
		return false;
	}

	/**
	 * Reacts to touching unit a, with b as the striking actor or null. It applies the speed
	 * effects of flags3 256 and 512, removes collectable units (flags3 33554432), and lets the
	 * player open flags3 16384 units by pressing toward them.
	 */
	public final void onHitFlags( final MapActor a, final MapActor b )
	{
		int dir = 2;
		if ( a.anchorY < anchorY )
		{
			dir = 0;
		}
		if ( ( a.flags3 & 256 ) != 0 )
		{
			if ( ( stateFlags & 4096 ) == 0 )
			{
				acceleration = 1792;
			}
		}
		// flags3 512 slows the player and sets attackDelay 12. takeDamage with amount 0 only
		// re-checks death.
		if ( ( a.flags3 & 512 ) != 0 )
		{
			if ( ( stateFlags & 4096 ) == 0 )
			{
				acceleration = 512;
				attackDelay = 12;
				takeDamage( 0, false, direction == 1 ? -512 : 512, 0 );
			}
		}
		if ( ( a.flags3 & 33554432 ) != 0 )
		{
			if ( b != null )
			{
				// flags2 65536 restricts removal to a b whose unitIndex equals objectStats field 3
				// (5 fields per unit), or to a b with flags2 4194304.
				if ( ( a.flags2 & 65536 ) == 0 || ( a.flags2 & 65536 ) != 0 && ( ( GameController.objectStats[a.unitIndex * 5 + 3] == b.unitIndex ) || ( b.flags2 & 4194304 ) != 0 ) )
				{
					a.removeActor( true, true );
					landedCount++;
				}
			}
			else if ( ( a.flags2 & 65536 ) == 0 || ( a.flags2 & 65536 ) != 0 && ( ( GameController.objectStats[a.unitIndex * 5 + 3] == vehicle.unitIndex ) || ( ( vehicle.flags2 & 4194304 ) != 0 ) ) && ( stateFlags & 16384 ) != 0 )
			{
				// Without b the same rule is checked against the ridden unit, and it applies only
				// while riding when flags2 65536 is set.
				a.removeActor( true, true );
				if ( ( stateFlags & 16384 ) != 0 )
				{
					landedCount++;
				}
			}
		}
		if ( ( dir == 0 && ( GameScreen.keyState & 2 ) != 0 ) || ( dir == 2 && ( GameScreen.keyState & 4 ) != 0 ) )
		{
			if ( ( a.flags3 & 16384 ) != 0 )
			{
				// varBytes[130] is raised by pickUp for unitIndex 5 and spent here; the unit's
				// targetId bit is set in the bit set at offset 132.
				if ( GameController.varBytes[130] > 0 )
				{
					GameController.varBytes[130]--;
					a.removeActor( true, false );
					GameScreen.setBit( GameController.varBytes, a.targetId, 0, 1, 132 );
				}
				else if ( blockTimer == 0 )
				{
					stalled = false;
				}
			}
		}
	}

	/**
	 * Collects an item and always returns 0. Counter items raise the 32-bit count at varBytes
	 * offset 22, which respawn reduces, and other items set their targetId bit in the set at
	 * offset 132. The spawn is then retired.
	 */
	public final int pickUp( final MapActor item )
	{
		if ( ( item.flags3 & 67108864 ) != 0 )
		{
			final int count = GameScreen.readIntLE( GameController.varBytes, 22 ) + 1;
			GameScreen.writeIntLE( GameController.varBytes, 22, count );
			// In level type 15 a counter item also adds one to timeBudget.
			if ( GameController.getLevelState( GameController.readStateValue( 28 ) ) == 15 )
			{
				GameController.timeBudget++;
			}
		}
		else if ( item.targetId != -1 )
		{
			GameScreen.setBit( GameController.varBytes, item.targetId, 0, 1, 132 );
		}
		if ( item.unitIndex == 5 )
		{
			GameController.varBytes[130]++;
		}
		// Not counted while GameController bit 1024 is set.
		if ( ( item.flags3 & 1073741824 ) != 0 )
		{
			if ( ( GameController.stateFlags & 1024 ) == 0 )
			{
				GameController.varBytes[131]++;
			}
		}
		GameController.retireSpawn( item );
		item.startMoving();
		return 0;
	}

	/**
	 * Updates the surface bit and may start a jump at a tile edge.
	 */
	final void updateSurface( final int x, final int y )
	{
		int tile;
		// Tiles 3 and 4 set bit 4096, which applyGravity treats as a surface the player can drop
		// through.
		if ( ( tile = GameScreen.getTileAt( GameScreen.mainLayer, x, y, false ) ) <= 4 && tile >= 3 )
		{
			stateFlags |= 4096;
			return;
		}
		stateFlags &= -4097;
		final int cell = GameScreen.getCellFlag( GameScreen.mainLayer, x, y );
		// Only tiles 0..2 while on the ground go on to tryJump.
		if ( tile > 2 || elevation != 0 )
		{
			return;
		}
		if ( actionState == 10 && ( vehicle.flags3 & 2 ) != 0 )
		{
			return;
		}
		// Cell flags 0 and 1 ask for a jump while moving toward positive x; others ask for one
		// while moving toward negative x.
		tryJump( cell == 0 || cell == 1 );
	}

	/**
	 * Runs map zone events at the given box. It sets pending actions, hint and timer flags,
	 * records the exit position, and handles zone codes 2 and 10. Returns true when a zone code
	 * was handled.
	 */
	public final boolean handleMapEvent( final int x1, final int y1, final int x2, final int y2 )
	{
		// Both flags are cleared every call, so a hint shows only while the player stays in a
		// matching zone.
		GameController.showHint = false;
		GameController.showTimer = false;
		boolean resp = false;
		if ( GameScreen.countMatchingEntries( x1, y1, x2, y2 ) != 0 )
		{
			if ( GameScreen.overlapZone != -1 && ( GameController.stateFlags & 128 ) == 0 )
			{
				// Zones without bit 4096 only raise uiFlags 256 until the action key is pressed;
				// with it, or once pressed, the event is queued at once.
				if ( ( ( GameScreen.overlapZone & 65535 ) & 4096 ) == 0 && ( GameScreen.keyState & 1 ) == 0 )
				{
					GameController.uiFlags |= 256;
				}
				else
				{
					GameController.actionDelay = 0;
					GameController.pendingAction = ( ( GameScreen.overlapZone & 65535 ) & 4095 ) + 128;
					// The event's bit in varBytes at eventBitsOffset marks it as done, so a
					// finished event is dropped.
					if ( GameScreen.getBit( GameController.varBytes, GameController.pendingAction - 128, 0, 1, GameController.eventBitsOffset ) )
					{
						GameController.pendingAction = -1;
						resp = false;
					}
				}
			}
			short link;
			// The low half of overlapZoneSecondary is the link; 0xFFFF reads as -1 after the cast
			// and means none.
			if ( ( link = ( short )( GameScreen.overlapZoneSecondary & 65535 ) ) != -1 )
			{
				if ( GameController.handleMoveEvent( link ) )
				{
					if ( ( GameController.stateFlags & 8 ) == 0 )
					{
						if ( GameController.state == 23 && !stalled )
						{
							GameController.showHint = true;
						}
						if ( GameController.selectedSlot >= 0 )
						{
							// cellRecords rows are 7 shorts. Field 1 = 16 with a non-zero varBytes
							// flag and bit 1 of varBytes[74] clear hides the hint, and the short
							// at offset 5 below field 2 swaps hint for timer unless hasSkipOption.
							if ( GameController.cellRecords[GameController.selectedSlot * 7 + 1] == 16 && GameController.varBytes[GameController.selectedSlot - 10 + 75] != 0 && ( GameController.varBytes[74] & 1 ) == 0 )
							{
								GameController.showHint = false;
							}
							if ( !GameController.hasSkipOption && GameScreen.readShortLE( GameController.varBytes, 5 ) < GameController.cellRecords[GameController.selectedSlot * 7 + 2] )
							{
								GameController.showHint = false;
								GameController.showTimer = true;
							}
						}
					}
					if ( GameController.state == 23 )
					{
						stalled = false;
						moveDX = 0;
						moveDY = 0;
					}
					resp = false;
				}
				else
				{
					// A link that handleMoveEvent does not accept is an exit: the player dismounts
					// and the position is recorded.
					if ( ( stateFlags & 16384 ) != 0 )
					{
						dismountVehicle( false );
					}
					// remember where inside the exit zone the player stood
					final short entry = ( short )( GameScreen.overlapZoneSecondary >> 16 & 65535 );
					// The high half is the zone entry; the +1 skips the tag word of the 5-short
					// entry.
					int pos = entry * 5;
					pos++;
					final short ex1 = GameScreen.zones[pos++];
					final short ey1 = GameScreen.zones[pos++];
					final short ex2 = GameScreen.zones[pos++];
					final short ey2 = GameScreen.zones[pos];
					// Fraction of the zone's width and height, clamped to 0..255. Example: ex1 =
					// 100, ex2 = 140, x = 130 gives 30 * 256 / 40 = 192.
					fractionX = ( ( anchorX >> 8 ) - ex1 << 8 ) / ( ex2 - ex1 );
					fractionY = ( ( anchorY >> 8 ) - ey1 << 8 ) / ( ey2 - ey1 );
					if ( fractionY > 255 )
					{
						fractionY = 255;
					}
					if ( fractionY < 0 )
					{
						fractionY = 0;
					}
					if ( fractionX > 255 )
					{
						fractionX = 255;
					}
					if ( fractionX < 0 )
					{
						fractionX = 0;
					}
				}
			}
			if ( GameScreen.overlapZoneCode != -1 )
			{
				switch ( GameScreen.overlapZoneCode )
				{
				// Code 2 sets GameController 81920 (65536 plus 16384) once; 16384 blocks a repeat
				// until the player leaves every zone.
				case 2:
					if ( ( GameController.stateFlags & 16384 ) == 0 )
					{
						GameController.stateFlags |= 81920;
					}
					return false;
				// Code 10 ends any grid step.
				case 10:
					stalled = false;
					moveDX = 0;
					moveDY = 0;
					break;
				default:
					break;
				}
				resp = true;
			}
		}
		else
		{
			// Moving outside every zone counts as stalled, and 16384 is released so code 2 can
			// fire on the next entry.
			if ( moveDX != 0 || moveDY != 0 )
			{
				stalled = true;
			}
			GameController.stateFlags &= -16385;
			resp = false;
		}
		return resp;
	}

	/**
	 * Starts a jump when walking off an edge: forceJump needs motion toward positive x, unless in
	 * the 1<<30 or 256 state, and otherwise motion toward negative x is needed.
	 */
	final void tryJump( final boolean forceJump )
	{
		// No jump while already airborne or during the mount landing.
		if ( ( stateFlags & 16777216 ) != 0 )
		{
			return;
		}
		if ( ( stateFlags & 2097152 ) != 0 )
		{
			return;
		}
		if ( forceJump && moveDX <= 0 && ( stateFlags & 1073742080 ) == 0 )
		{
			return;
		}
		if ( ( !forceJump && moveDX >= 0 ) )
		{
			return;
		}
		if ( moveDX == 0 && ( stateFlags & 1073741824 | 256 ) == 0 )
		{
			return;
		}
		// -12289 clears the fast-move bit 8192 and the surface bit 4096.
		stateFlags &= -12289;
		if ( ( stateFlags & 16384 ) == 0 )
		{
			stateFlags |= 16777216;
			// On foot, updateCollision runs at once so the jump attack can start the same frame,
			// except in state 15 or when hurt.
			if ( actionState != 15 && ( stateFlags & 32 ) == 0 )
			{
				verticalSpeed = 2816;
				updateCollision();
				return;
			}
			verticalSpeed = 2816;
			return;
		}
		// Riding jumps faster (3072) and sets no jump bit.
		verticalSpeed = 3072;
	}

	/**
	 * Returns true and sets 65536 when none of keys 1..16 (mask 31) is held; updateCollision and
	 * updateMovement read this as no input.
	 */
	public final boolean checkGrounded()
	{
		if ( ( GameScreen.keyState & 31 ) == 0 )
		{
			stateFlags |= 65536;
			return true;
		}
		stateFlags &= -65537;
		return false;
	}

	/**
	 * -1040187393 clears the five latched input bits 33554432..536870912.
	 */
	public final void clearAirFlags()
	{
		stateFlags &= -1040187393;
	}

	/**
	 * Latches the first held key, in order action, 2, 4, 8, 16, as one bit of the five and clears
	 * the other four. With no key held the latch is kept.
	 */
	public final void readInputDirection()
	{
		if ( ( GameScreen.keyState & 1 ) != 0 )
		{
			stateFlags |= 33554432;
			stateFlags &= -1006632961;
		}
		else if ( ( GameScreen.keyState & 2 ) != 0 )
		{
			stateFlags |= 67108864;
			stateFlags &= -973078529;
		}
		else if ( ( GameScreen.keyState & 4 ) != 0 )
		{
			stateFlags |= 134217728;
			stateFlags &= -905969665;
		}
		else if ( ( GameScreen.keyState & 8 ) != 0 )
		{
			stateFlags |= 268435456;
			stateFlags &= -771751937;
		}
		else if ( ( GameScreen.keyState & 16 ) != 0 )
		{
			stateFlags |= 536870912;
			stateFlags &= -503316481;
		}
	}

	/**
	 * Outside GameController state 23 and the 1<<30 and 256 states, the input latch is dropped and
	 * actionTimer set to 16.
	 */
	public final void startFalling()
	{
		if ( GameController.state != 23 && ( stateFlags & 1073742080 ) == 0 )
		{
			actionTimer = 16;
			clearAirFlags();
		}
	}

	/**
	 * Adds one frame of key input to moveDX and moveDY and updates facing. Returns the new
	 * direction, or -1 when no direction key is held. Keys 2 and 4 exclude each other, as do 8 and
	 * 16; a horizontal key decides the returned direction.
	 */
	public final int applyInput( final boolean resetDirection )
	{
		int resp = -1;
		// Steps are 512, or 125 once that axis is already at 512 or more either way. Example:
		// moveDX 600 with key 16 becomes 725.
		int amountX = 512;
		int amountY = 512;
		if ( ( moveDX >= 512 || moveDX <= -512 ) )
		{
			amountX = 125;
		}
		if ( moveDY >= 512 || moveDY <= -512 )
		{
			amountY = 125;
		}
		// Without a horizontal key, key 2 sets facing bit 1, and a new facing resets acceleration
		// to 2048 outside the 1<<30 and 256 states.
		if ( ( GameScreen.keyState & 2 ) != 0 )
		{
			moveBits &= 4;
			if ( ( GameScreen.keyState & 24 ) == 0 )
			{
				if ( ( stateFlags & 1073742080 ) == 0 && ( moveBits & 1 ) == 0 )
				{
					acceleration = 2048;
				}
				moveBits &= -11;
				moveBits |= 1;
			}
			// resetDirection false keeps the old direction for vertical keys; snapToTile passes
			// true so grid steps can turn.
			if ( !resetDirection )
			{
				resp = direction;
			}
			else
			{
				resp = direction = 0;
			}
			// Pressing against the opposite latched direction clears the latch before moving.
			if ( ( stateFlags & 134217728 ) != 0 )
			{
				stopMoving();
				moveDY -= amountY;
			}
			else if ( actionTimer < 0 && actionState != 10 )
			{
				// During the release countdown (actionTimer < 0) on foot, the full 512 step is
				// used.
				moveDY -= 512;
			}
			else
			{
				moveDY -= amountY;
			}
		}
		else if ( ( GameScreen.keyState & 4 ) != 0 )
		{
			moveBits &= 1;
			if ( ( GameScreen.keyState & 24 ) == 0 )
			{
				if ( ( stateFlags & 1073742080 ) == 0 && ( moveBits & 4 ) == 0 )
				{
					acceleration = 2048;
				}
				moveBits &= -11;
				moveBits |= 4;
			}
			if ( !resetDirection )
			{
				resp = direction;
			}
			else
			{
				resp = direction = 2;
			}
			if ( ( stateFlags & 67108864 ) != 0 )
			{
				stopMoving();
				moveDY += amountY;
			}
			else if ( actionTimer < 0 && actionState != 10 )
			{
				moveDY += 512;
			}
			else
			{
				moveDY += amountY;
			}
		}
		// Key 8 sets facing bit 8 and direction 3, and key 16 sets facing bit 2 and direction 1,
		// whatever resetDirection is.
		if ( ( GameScreen.keyState & 8 ) != 0 )
		{
			if ( ( stateFlags & 1073742080 ) == 0 && ( moveBits & 8 ) == 0 )
			{
				acceleration = 2048;
			}
			moveBits |= 8;
			moveBits &= -3;
			resp = direction = 3;
			if ( ( stateFlags & 536870912 ) != 0 )
			{
				stopMoving();
				moveDX -= amountX;
			}
			else if ( actionTimer < 0 && actionState != 10 )
			{
				moveDX -= 512;
			}
			else
			{
				moveDX -= amountX;
			}
		}
		else if ( ( GameScreen.keyState & 16 ) != 0 )
		{
			if ( ( stateFlags & 1073742080 ) == 0 && ( moveBits & 2 ) == 0 )
			{
				acceleration = 2048;
			}
			moveBits |= 2;
			moveBits &= -9;
			resp = direction = 1;
			if ( ( stateFlags & 268435456 ) != 0 )
			{
				stopMoving();
				moveDX += amountX;
			}
			else if ( actionTimer < 0 && actionState != 10 )
			{
				moveDX += 512;
			}
			else
			{
				moveDX += amountX;
			}
		}
		return resp;
	}

	/**
	 * Drops the input latch and the fast-move bit 8192.
	 */
	public final void stopMoving()
	{
		clearAirFlags();
		stateFlags &= -8193;
	}

	/**
	 * Main per-frame update; always returns 0. It picks actionState from the respawn, mount
	 * landing and hurt bits, runs the hurt-box probe and delay countdown, and dispatches by state.
	 * It then sets the animation, resolves the body box and map events, moves, applies gravity,
	 * drags the vehicle along, and checks the danger zone.
	 */
	public final int updateState()
	{
		boolean doAnimation = true;
		boolean moveAndSlide = true;
		// Bit 2 freezes the player completely.
		if ( ( stateFlags & 2 ) != 0 )
		{
			return 0;
		}
		// The respawn state 1048576 holds actionState 6.
		if ( ( stateFlags & 1048576 ) != 0 )
		{
			resetMovement();
			actionState = 6;
		}
		else if ( ( stateFlags & 2097152 ) != 0 )
		{
			if ( actionState != 11 )
			{
				resetMovement();
				stateFlags &= -2241;
				// Upward speed from the vehicle's seat height: ((12 - matrix[13] / 256) << 8) >>
				// 2. Example: matrix[13] = -5120 gives 32 << 8 >> 2 = 2048.
				verticalSpeed = ( -( vehicle.matrix[13] >> 8 ) + 12 << 8 ) >> 2;
				moveDX = moveDY = 0;
			}
			actionState = 11;
		}
		else if ( ( stateFlags & 32 ) != 0 )
		{
			// Hurt bit 32 forces actionState 5.
			actionState = 5;
		}
		if ( actionState != 6 )
		{
			int hurtX1 = 0;
			int hurtY1 = 0;
			int hurtX2 = 0;
			int hurtY2 = 0;
			// The hurt box is matrix[4..7], or the vehicle's while riding.
			if ( actionState != 10 )
			{
				hurtX1 = anchorX + matrix[4];
				hurtY1 = anchorY + matrix[5];
				hurtX2 = anchorX + matrix[6];
				hurtY2 = anchorY + matrix[7];
			}
			else
			{
				hurtX1 = vehicle.anchorX + vehicle.matrix[4];
				hurtY1 = vehicle.anchorY + vehicle.matrix[5];
				hurtX2 = vehicle.anchorX + vehicle.matrix[6];
				hurtY2 = vehicle.anchorY + vehicle.matrix[7];
			}
			// 8388608 is set while the hurt box lies inside 0..layerInfo field 4 pixels; outside
			// it, bit 64 is cleared.
			if ( hurtX1 > 0 && hurtX2 <= GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] << 8 )
			{
				stateFlags |= 8388608;
			}
			else
			{
				stateFlags &= -65;
			}
			// -4325377 clears 4194304 and 131072 so the hitDir 3 probe rebuilds them each frame.
			stateFlags &= -4325377;
			resolveCollisions( hurtX1, hurtY1, hurtX2, hurtY2, null, 3 );
			// Positive attackDelay counts down, toggling the highlight (or holding it in the clash
			// state 14) and bobbing in states 14 and 5; otherwise the sprites resume.
			if ( attackDelay > 0 && actionState != 6 )
			{
				if ( attackDelay > 0 || actionState == 5 )
				{
					setHighlight( actionState == 14 );
					attackDelay--;
					if ( actionState == 14 || actionState == 5 )
					{
						toggleBob();
					}
				}
			}
			else
			{
				refreshSprites();
				if ( attackDelay == 0 )
				{
					swayX = 0;
				}
			}
			// Negative attackDelay, left by a parry, climbs back to 0.
			if ( attackDelay < 0 )
			{
				attackDelay++;
			}
		}
		else if ( ( GameController.stateFlags & 2048 ) != 0 )
		{
			GameController.stateFlags &= -2049;
		}
		boolean freeMove = false;
		switch ( actionState )
		{
		// Hurt: falls under gravity, and once landed with the delay over, -1057 clears 32 and 1024
		// and a pose is chosen.
		case 5:
			setFacingBits();
			updateEffects();
			stateFlags &= -129;
			stateFlags |= 16777216;
			if ( applyGravity( 0 ) && attackDelay <= 0 && ( stateFlags & 1048576 ) == 0 )
			{
				stateFlags &= -1057;
				selectPose();
			}
			doAnimation = false;
			break;
		// Respawn float: rises 2 pixels a frame with a cosine sway, then switches
		// GameController.state to 5 when the 64-frame timer from respawn ends.
		case 6:
			stateFlags &= -145;
			elevation -= 512;
			swayX = GameEngine.cosFixed( GameScreen.frameTick * 8 ) * 3072 >> 16;
			timer--;
			if ( timer <= 0 )
			{
				GameController.state = 5;
			}
			doAnimation = false;
			break;
		// Short pause state; on expiry it returns to 0 and leaves timer at 6.
		case 7:
			timer--;
			if ( timer <= 0 )
			{
				timer = 6;
				actionState = 0;
			}
			break;
		case 10:
			updateRiding();
			break;
		// Mount landing: falls onto the vehicle's seat height, pausing the game each frame until
		// landed.
		case 11:
			doAnimation = false;
			moveAndSlide = false;
			GameController.flashColor = 0;
			GameController.stateFlags |= 67108864;
			if ( !applyGravity( vehicle.elevation + vehicle.matrix[13] ) )
			{
				GameController.setPaused( true, 1, false );
				break;
			}
			actionState = 12;
			// fall through
		case 12:
			// The draw offset follows the vehicle's seat and elevation until the sequence ends;
			// then riding state 10 starts.
			offsetY = vehicle.matrix[13] >> 8;
			doAnimation = false;
			offsetY += vehicle.elevation >> 8;
			GameController.flashColor = 0;
			GameController.stateFlags |= 67108864;
			if ( !SpriteAnimator.isFinished( this ) || ( stateFlags & 2097152 ) != 0 )
			{
				moveAndSlide = false;
				stateFlags &= -2097153;
				GameController.setPaused( true, 1, false );
				break;
			}
			actionState = 10;
			updateRiding();
			break;
		// Clash recoil: a chained move 6 or above breaks out into free movement; otherwise
		// movement resets after landing with the delay at 0.
		case 14:
			readInputDirection();
			if ( !checkTransition() && attackMove >= 6 )
			{
				startBraking();
				attackDelay = 0;
				stateFlags &= -2049;
				freeMove = true;
			}
			else if ( applyGravity( 0 ) && attackDelay == 0 )
			{
				resetMovement();
			}
			break;
		default:
			freeMove = true;
			break;
		}
		if ( freeMove )
		{
			heading = direction;
			// GameController states 23 and 3 use grid movement instead of free movement.
			if ( GameController.state != 23 && GameController.state != 3 )
			{
				updateMovement();
			}
			else
			{
				snapToTile();
			}
		}
		// The sequence index is a plain sum of actionState, attackMove and pose. Different combinations
		// with the same sum therefore share an animation entry.
		final short nextSequence = GameController.animTable[10 + actionState + attackMove + pose + 9];
		// The sequence is looked up before setModeAndFlip; -1 means keep the current one.
		setModeAndFlip( ( byte )( 1 << direction ), ( byte )GameController.animTable[0 + direction] );
		if ( nextSequence != -1 )
		{
			// Restarts when the sequence changes or 262144 asks for it; that request is always
			// consumed below.
			if ( SpriteAnimator.getFrameEnd( this ) != nextSequence || ( stateFlags & 262144 ) != 0 )
			{
				setSequence( nextSequence );
			}
		}
		stateFlags &= -262145;
		// States 5, 6, 11 and 12 skip the body-box pass; state 13 also skips map events because
		// snapToTile runs them.
		if ( doAnimation )
		{
			int bodyX1 = 0;
			int bodyY1 = 0;
			int bodyX2 = 0;
			int bodyY2 = 0;
			if ( actionState == 10 )
			{
				bodyX1 = anchorX + vehicle.matrix[8];
				bodyY1 = anchorY + vehicle.matrix[9];
				bodyX2 = anchorX + vehicle.matrix[10];
				bodyY2 = anchorY + vehicle.matrix[11];
			}
			else
			{
				bodyX1 = anchorX + matrix[8];
				bodyY1 = anchorY + matrix[9];
				bodyX2 = anchorX + matrix[10];
				bodyY2 = anchorY + matrix[11];
			}
			resolveCollisions( bodyX1, bodyY1, bodyX2, bodyY2, null, 0 );
			if ( actionState != 13 )
			{
				handleMapEvent( anchorX, anchorY, anchorX, anchorY );
			}
		}
		// The respawn float and grid state 13 do their own movement.
		if ( moveAndSlide && actionState != 13 && actionState != 6 )
		{
			this.moveAndSlide( moveDX, moveDY, direction, true );
		}
		// Airborne or on a 4096 surface, gravity runs and landing clears the jump bit; the ride
		// and respawn states are excluded.
		if ( actionState != 11 && actionState != 12 && actionState != 10 && actionState != 6 && ( ( stateFlags & 16777216 ) != 0 && ( stateFlags & 32 ) == 0 || ( stateFlags & 4096 ) != 0 ) && applyGravity( 0 ) )
		{
			stateFlags &= -16777217;
		}
		// The vehicle holder always follows the player's anchor.
		vehicle.anchorX = anchorX;
		vehicle.anchorY = anchorY;
		if ( ( GameController.stageFlags & 512 ) != 0 )
		{
			// In stages with stageFlags 512, falling below the visible area sets the sign bit and
			// dangerFlag, spawning an effect every 4th frame.
			if ( GameScreen.layerScreenY( GameScreen.mainLayer, anchorY >> 8 ) >= GameScreen.areaY + GameScreen.areaHeight + GameController.scrollOffset && ( stateFlags & 16777216 ) == 0 )
			{
				stateFlags |= Integer.MIN_VALUE;
				dangerFlag = 1;
				if ( ( GameController.frameCount & 3 ) == 0 )
				{
					GameController.addProjectile( 0, anchorX >> 8, anchorY >> 8, 0, 0, 0, 2 );
				}
			}
			else
			{
				stateFlags &= 2147483647;
				dangerFlag = 0;
			}
		}
		else
		{
			dangerFlag = 0;
		}
		return 0;
	}

	/**
	 * One ride frame. The action key dismounts, and vehicles with flags2 512 auto-run in the else
	 * branch. Otherwise the vehicle's state follows motion and contact, the budget counts down,
	 * and the player's draw offsets follow the vehicle.
	 */
	final void updateRiding()
	{
		if ( ( GameScreen.keyState & 1 ) != 0 )
		{
			dismountVehicle( false );
			return;
		}
		if ( ( vehicle.flags2 & 512 ) == 0 )
		{
			// Without flags2 32768 the player falls and the vehicle copies the elevation; with it,
			// the vehicle lands itself below and the player copies its elevation.
			if ( ( vehicle.flags2 & 32768 ) == 0 )
			{
				applyGravity( 0 );
				if ( ( stateFlags & 1048576 ) != 0 )
				{
					return;
				}
				vehicle.elevation = elevation;
			}
			// flags2 262144 vehicles throw the player once sequence animBase+5 or +6 has finished.
			if ( ( vehicle.flags2 & 262144 ) != 0 )
			{
				if ( ( SpriteAnimator.getFrameEnd( vehicle ) == GameController.animTable[vehicle.animBase + 5] || SpriteAnimator.getFrameEnd( vehicle ) == GameController.animTable[vehicle.animBase + 6] ) && SpriteAnimator.isFinished( vehicle ) )
				{
					dismountVehicle( true );
					return;
				}
			}
			// The vehicle uses state 4 on contact or while a 4 or 6 animation plays, 1 when still,
			// and 2 when moving.
			if ( ( vehicle.flags2 & 33554432 ) == 0 && ( ( ( stateFlags & 4194304 ) != 0 || ( vehicle.actionState == 4 || vehicle.actionState == 6 ) && !SpriteAnimator.isFinished( vehicle ) ) ) )
			{
				vehicle.actionState = 4;
			}
			else if ( speed <= 0 && ( stateFlags & 256 ) == 0 )
			{
				vehicle.actionState = 1;
			}
			else
			{
				vehicle.actionState = 2;
			}
			vehicle.updateAnimation();
			// applyInput sits inside this condition, so ride input is read only for vehicles with
			// flags3 4 or flags2 1<<30.
			if ( ( ( vehicle.flags3 & 4 ) != 0 || ( vehicle.flags2 & 1073741824 ) != 0 ) && applyInput( false ) != -1 && ( vehicle.flags2 & 32768 ) == 0 && vehicle.actionState == 2 )
			{
				vehicle.checkHitboxes( 6 );
			}
			// The vehicle's 8388608 is set on animation end or on a facing change, unless flags2
			// 1048576 fixes its facing.
			if ( SpriteAnimator.isFinished( vehicle ) || 1 << direction != vehicle.mode && ( vehicle.flags2 & 1048576 ) == 0 )
			{
				vehicle.stateFlags |= 8388608;
			}
			if ( ( vehicle.flags2 & 32768 ) != 0 )
			{
				vehicle.checkLanding();
				elevation = vehicle.elevation;
			}
			// Each frame spends one tick of the budget and publishes it in trackedUnitInfo[4]; at
			// zero the player is thrown off with a jump.
			if ( vehicle.delayTicks > 0 )
			{
				vehicle.delayTicks--;
				GameController.stateFlags |= 16777216;
				GameController.trackedUnitInfo[4] = ( short )vehicle.delayTicks;
				if ( ( vehicle.flags2 & 1048576 ) != 0 )
				{
					direction = 1;
				}
				vehicle.setModeAndFlip( ( byte )( 1 << direction ), ( byte )GameController.animTable[0 + direction] );
				// The player's draw offsets come from the vehicle's matrix[12] and [13].
				offsetX = vehicle.matrix[12] >> 8;
				offsetY = vehicle.matrix[13] >> 8;
			}
			else
			{
				dismountVehicle( true );
			}
		}
		else
		{
			// Auto-run adds 300 toward positive x up to 2048, and continues only while no
			// direction key is held and isTileBlocked reports true one tile ahead.
			vehicle.checkHitboxes( 6 );
			if ( moveDX < 2048 )
			{
				moveDX += 300;
			}
			if ( applyInput( false ) == -1 && isTileBlocked( 1, anchorX + moveDX, anchorY ) == true )
			{
				direction = 1;
				moveBits = 2;
				return;
			}
			dismountVehicle( false );
		}
	}

	/**
	 * Free movement for one frame. Input and pose are applied when hurt, when idle, or when
	 * updateCollision reports the attack has ended; the no-input bit is then refreshed.
	 */
	final void updateMovement()
	{
		// updateCollision runs only when the earlier conditions fail, so it is skipped while hurt
		// or idle.
		if ( actionState == 5 || ( ( GameScreen.keyState & 1 ) == 0 && ( stateFlags & 512 ) == 0 && ( stateFlags & 16 ) == 0 ) || updateCollision() )
		{
			stateFlags &= -529;
			readInputDirection();
			// First frame with no key: actionTimer -5 then ++ gives -4, and the latch is cleared
			// when it reaches 0 four frames later.
			if ( ( GameScreen.keyState == 0 ) && ( stateFlags & 65536 ) == 0 && actionTimer >= 0 )
			{
				actionTimer = -5;
			}
			if ( ++actionTimer == 0 )
			{
				clearAirFlags();
			}
			applyInput( false );
			// Releasing the action key ends any running attack.
			if ( GameScreen.keyState != 1 && ( GameScreen.keyState & 1 ) == 0 )
			{
				stateFlags &= -2049;
				keyHeldFrames = 0;
			}
			if ( ( stateFlags & 64 ) == 0 )
			{
				stateFlags &= -1025;
			}
			selectPose();
		}
		checkGrounded();
	}

	/**
	 * Picks actionState from the 1<<30 and 256 states, then from held keys (mask 30) and speed.
	 */
	final void selectPose()
	{
		if ( ( stateFlags & 1073741824 ) != 0 )
		{
			direction = 1;
			actionState = 4;
			return;
		}
		if ( ( stateFlags & 256 ) != 0 )
		{
			direction = 1;
			actionState = 3;
			return;
		}
		if ( ( GameScreen.keyState & 30 ) != 0 )
		{
			// Walking animation picks actionState 2 or 3 from speed: 0..639 gives 2, 640..1279 gives
			// 3, and the maximum 1280 gives 4.
			actionState = 2 + ( speed * 2 ) / 1280;
			return;
		}
		// No key but faster than 1024 gives actionState 1, else 0.
		if ( speed > 1024 )
		{
			actionState = 1;
			return;
		}
		actionState = 0;
	}

	final void updateLeash()
	{
		// Riding: (unitStats field 4 + 1) << 8 of the ridden unit, 16 fields per unit. Example: 7
		// gives 2048. On foot the cap is 1536, 6 pixels a frame.
		leashDist = ( stateFlags & 16384 ) != 0 ? ( GameController.unitStats[vehicle.unitIndex * 16 + 4] + 1 << 8 ) : 1536;
	}

	/**
	 * Grid movement for GameController states 23 and 3. The player snaps to the tile centre, may
	 * start a 3-pixel-per-frame step when isTileBlocked reports true, and finishes it in the
	 * centre of the next tile.
	 */
	final void snapToTile()
	{
		// Centre of the current tile, recomputed each call. Example: 16-pixel tiles with the
		// player at 37 px give 32 + 8 = 40 px.
		int sx = GameScreen.layerInfo[22 * GameScreen.mainLayer + 6];
		sx = ( anchorX >> 8 ) / sx * sx + ( sx >> 1 ) << 8;
		int sy = GameScreen.layerInfo[22 * GameScreen.mainLayer + 7];
		sy = ( anchorY >> 8 ) / sy * sy + ( sy >> 1 ) << 8;
		resetMovement();
		actionState = 13;
		if ( !stalled )
		{
			anchorX = sx;
			anchorY = sy;
			// GameController bit 1048576 blocks starting a step; with no step, map events run on
			// the tile.
			if ( ( GameController.stateFlags & 1048576 ) == 0 && applyInput( true ) != -1 )
			{
				if ( isTileBlocked( direction, anchorX, anchorY ) == true )
				{
					setHeading( direction );
					stalled = true;
					GameController.showHint = false;
				}
				else
				{
					moveDX = moveDY = 0;
				}
			}
			else
			{
				handleMapEvent( anchorX, anchorY, anchorX, anchorY );
			}
		}
		// Continues the step. Example: from 37 px a 768 step lands on 40 px, so blockTimer is
		// (10240 - 10240) / 768 = 0 and the step ends on the centre.
		if ( stalled )
		{
			moveAndSlide( moveDX, moveDY, direction, true );
			blockTimer = 0;
			if ( direction == 0 || direction == 2 )
			{
				if ( moveDY != 0 )
				{
					blockTimer = ( sy - anchorY ) / moveDY;
				}
			}
			else if ( moveDX != 0 )
			{
				blockTimer = ( sx - anchorX ) / moveDX;
			}
			// At the end a tile where isTileBlocked is not true stops the player through
			// setHeading(-1).
			final int tileFree = isTileBlocked( direction, anchorX, anchorY ) != true ? 1 : 0;
			if ( blockTimer == 0 )
			{
				stalled = false;
				anchorX = sx;
				anchorY = sy;
				if ( tileFree != 0 )
				{
					setHeading( -1 );
				}
				handleMapEvent( anchorX, anchorY, anchorX, anchorY );
			}
		}
	}

	/**
	 * Sets a 768 (3 px) speed along the direction; any other value leaves the player stopped.
	 */
	public final void setHeading( final int direction )
	{
		moveDY = moveDX = 0;
		switch ( direction )
		{
		case 0:
			moveDY = -768;
			break;
		case 1:
			moveDX = 768;
			break;
		case 2:
			moveDY = 768;
			break;
		case 3:
			moveDX = -768;
			break;
		}
	}

	/**
	 * Checks the box against units. moveAndSlide commits a move only when this returns false.
	 * Returns true when a solid unit (bits 1) overlaps, or after mounting one.
	 */
	public final boolean isWalkable( final int x1, final int y1, final int x2, final int y2 )
	{
		for ( int i = 0; i < 16; ++i )
		{
			final MapActor otherUnit = ( MapActor )GameController.sprites[1 + i];
			// Only active, vertically overlapping units with flags 2 qualify; excluded are flags2
			// 524288, actionState 3 or 24, and stateFlags 132096 (131072 or 1024).
			if ( ( elevation - ( boundsH << 8 ) <= otherUnit.elevation && elevation >= otherUnit.elevation - ( otherUnit.boundsH << 8 ) ) && ( otherUnit.flags2 & 524288 ) == 0 && ( otherUnit.flags & 2 ) != 0 && ( otherUnit.stateFlags & 8 ) != 0 && otherUnit.actionState != 3 && ( otherUnit.stateFlags & 132096 ) == 0 && otherUnit.actionState != 24 && otherUnit.anchorX + otherUnit.matrix[2] >= x1 && otherUnit.anchorY + otherUnit.matrix[3] >= y1 && otherUnit.anchorX + otherUnit.matrix[0] <= x2 && otherUnit.anchorY + otherUnit.matrix[1] <= y2 )
			{
				// Mounting needs the player on foot in an ordinary state, and either a kind 1 unit
				// in actionState 14 touched while a key is held, or a falling jump attack 10
				// landing on it.
				if ( ( stateFlags & 16384 ) == 0 && actionState != 6 && ( stateFlags & 1073741824 ) == 0 && actionState != 5 && ( otherUnit.actionState == 14 && actionState < 5 && GameScreen.keyState != 0 || ( stateFlags & 16777216 ) != 0 && verticalSpeed < 0 && attackMove == 10 && otherUnit.actionState != 11 ) && ( otherUnit.stateFlags & 17956864 ) == 0 && otherUnit.actorKind == 1 )
				{
					// climb onto the unit and ride it
					resetMovement();
					mountVehicle( otherUnit );
					// 2113536 is riding 16384 plus the mount landing 2097152, which updateState
					// turns into states 11 and 12.
					stateFlags |= 2113536;
					// The real unit is hidden from collisions while ridden; dismountVehicle clears
					// this bit.
					otherUnit.stateFlags |= 1024;
					if ( otherUnit.spawnSlot != -1 )
					{
						GameController.spawnFlags[otherUnit.spawnSlot] |= 1;
					}
					// Both tracked values start at the ride budget of 160.
					GameController.trackedUnitInfo[4] = ( short )vehicle.delayTicks;
					GameController.trackedUnitInfo[5] = ( short )vehicle.delayTicks;
					return true;
				}
				if ( ( otherUnit.bits & 1 ) != 0 )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the mode's row of GameController.spriteIds: field 3 holds condition bits, and fields 4
	 * and 5 hold an impulse.
	 */
	public final void updateEffects()
	{
		final int base = 38 + attackMove * 6;
		// Dust on the ground in states 3, 4 and 5, or during an attack when field 3 asks for it (4
		// at animation end, 2 always, 8 with knockback active).
		if ( ( stateFlags & 16777216 ) == 0 && ( actionState == 5 || actionState == 3 || actionState == 4 || ( ( stateFlags & 16 ) != 0 && ( SpriteAnimator.isAnimationDone( this ) && ( GameController.spriteIds[base + 3] & 4 ) != 0 || ( GameController.spriteIds[base + 3] & 2 ) != 0 || ( GameController.spriteIds[base + 3] & 8 ) != 0 && ( stateFlags & 64 ) != 0 && ( stateFlags & 8388608 ) != 0 ) ) ) )
		{
			GameController.addProjectile( 0, anchorX >> 8, anchorY >> 8, GameController.player.heading == 3 ? 1 : 0, 0, 0, dangerFlag );
		}
		// Without knockback, field 3 bits 128, 16, 64 or 32 give the attack its impulse, mirrored
		// unless facing positive x; moveAndSlide applies and decays it.
		if ( ( stateFlags & 64 ) == 0 && ( stateFlags & 16 ) != 0 && ( ( GameController.spriteIds[base + 3] & 128 ) != 0 || SpriteAnimator.isAnimationDone( this ) && ( GameController.spriteIds[base + 3] & 16 ) != 0 || ( stateFlags & 1024 ) != 0 && ( GameController.spriteIds[base + 3] & 64 ) != 0 || ( stateFlags & 128 ) != 0 && ( GameController.spriteIds[base + 3] & 32 ) != 0 ) )
		{
			stateFlags &= -1025;
			knockbackX = GameController.spriteIds[base + 4] << 8;
			knockbackY = GameController.spriteIds[base + 5] << 8;
			if ( direction != 1 )
			{
				knockbackX = -knockbackX;
			}
		}
	}

	/**
	 * One gravity step: 225 per frame is taken from verticalSpeed, which is kept within ±3072 once
	 * on screen. Returns true on landing at boundsY (0 on the ground, the seat height during
	 * mounting).
	 */
	public final boolean applyGravity( final int boundsY )
	{
		// Probe point 32 pixels above the next position; no movement or clamping happens while it
		// lies above the visible area.
		final int probeY = elevation - verticalSpeed - 8192 + anchorY;
		final int probeScreenY = GameScreen.layerScreenYFixed( GameScreen.mainLayer, probeY ) >> 8;
		if ( probeScreenY >= GameScreen.areaY )
		{
			if ( verticalSpeed > 3072 )
			{
				verticalSpeed = 3072;
			}
			else if ( verticalSpeed < -3072 )
			{
				verticalSpeed = -3072;
			}
		}
		// While a hit holds the attack (128), the player hangs in the air.
		if ( ( stateFlags & 128 ) == 0 )
		{
			verticalSpeed -= 225;
			if ( probeScreenY >= GameScreen.areaY )
			{
				elevation -= verticalSpeed;
			}
		}
		// Example: a 2816 launch slows by 225 per frame and turns downward after 13 frames.
		if ( elevation >= boundsY && verticalSpeed <= 0 )
		{
			setFacingBits();
			if ( actionState == 6 )
			{
				return true;
			}
			// On a 4096 surface the player does not land but stops moving, and respawns after
			// sinking more than 32 pixels below ground.
			if ( ( stateFlags & 4096 ) == 0 || ( stateFlags & 2097152 ) != 0 )
			{
				elevation = 0;
				stateFlags &= -16777217;
				verticalSpeed = 0;
				updateLeash();
				return true;
			}
			moveDY = moveDX = 0;
			if ( elevation > 8192 && actionState != 6 )
			{
				respawn();
			}
		}
		return false;
	}

	/**
	 * Death and fall handling: dismounts, loses a quarter of the counter outside level type 21,
	 * and clears attack state. It then restores the level and enters the 64-frame respawn float.
	 */
	public final void respawn()
	{
		if ( ( stateFlags & 16384 ) != 0 )
		{
			dismountVehicle( false );
		}
		if ( GameController.getLevelState( GameController.readStateValue( 28 ) ) != 21 )
		{
			int count = GameScreen.readIntLE( GameController.varBytes, 22 );
			// Loses a quarter of the count stored at varBytes offset 22, rounding the loss down.
			// Example: 10 becomes 10 - 2 = 8. Skipped for level type 21.
			count -= count >> 2;
			GameScreen.writeIntLE( GameController.varBytes, 22, count );
		}
		setFacingBits();
		attackMove = pose = 0;
		// -3697 clears 2048, 1024, 512, 64, 32 and 16.
		stateFlags &= -3697;
		offsetX = 0;
		if ( ( GameController.stateFlags & 2048 ) != 0 )
		{
			GameController.stateFlags &= -2049;
		}
		GameController.stateFlags |= 65552;
		GameController.restoreLevel( false );
		// Counted down in updateState case 6; 1048576 holds the player in that state meanwhile.
		timer = 64;
		stateFlags |= 1048576;
		actionState = 6;
	}

	/**
	 * Returns true when the occupancy one tile away in the direction is 0; direction values
	 * outside 0..3 test the given point itself.
	 */
	public static final boolean isTileBlocked( final int direction, final int x, final int y )
	{
		int probeDX = 0;
		int probeDY = 0;
		if ( direction == 0 )
		{
			probeDY = -( GameScreen.layerInfo[22 * GameScreen.mainLayer + 7] << 8 );
		}
		else if ( direction == 2 )
		{
			probeDY = GameScreen.layerInfo[22 * GameScreen.mainLayer + 7] << 8;
		}
		else if ( direction == 3 )
		{
			probeDX = -( GameScreen.layerInfo[22 * GameScreen.mainLayer + 6] << 8 );
		}
		else if ( direction == 1 )
		{
			probeDX = GameScreen.layerInfo[22 * GameScreen.mainLayer + 6] << 8;
		}
		if ( GameScreen.getOccupancy( GameScreen.mainLayer, x + probeDX, y + probeDY ) == 0 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves by moveX and moveY plus knockback, applies friction and the leash, and computes speed.
	 * It keeps the box inside the map, pushes it out of blocked tiles corner by corner, and
	 * commits the position unless isWalkable objects. Returns false only when blocked on diagonal
	 * or full contact.
	 */
	public final boolean moveAndSlide( int moveX, int moveY, final int direction, final boolean snapFlag )
	{
		int maxSpd = 0;
		final int oldX1 = anchorX + matrix[0];
		final int oldX2 = anchorX + matrix[2];
		// Dust at running speed on the ground, flipped unless facing positive x.
		if ( SpriteAnimator.isAnimationDone( this ) && speed >= 1024 && ( stateFlags & 16777216 ) == 0 )
		{
			GameController.addProjectile( 0, anchorX >> 8, anchorY >> 8, ( this.direction == 1 ? 0 : 1 ), 0, 0, dangerFlag );
		}
		// Knockback of 1 pixel or less, or with no active source, is dropped and -1089 clears 1024
		// and 64.
		if ( Math.abs( knockbackY ) <= 256 && Math.abs( knockbackX ) <= 256 || ( stateFlags & 8388608 ) == 0 && actionState != 5 && attackMove != 8 && ( stateFlags & 1024 ) == 0 && ( stateFlags & 512 ) == 0 )
		{
			knockbackY = knockbackX = 0;
			stateFlags &= -1089;
		}
		else
		{
			moveX += knockbackX;
			moveY += knockbackY;
			// Knockback decays by 768 a frame, then snaps to ±256 for one frame. Example: 2000
			// gives 1232, 464, 256 and then 0.
			if ( Math.abs( knockbackX ) > 768 )
			{
				knockbackX = knockbackX - ( knockbackX > 0 ? 768 : -768 );
			}
			else if ( knockbackX != 0 )
			{
				knockbackX = knockbackX > 0 ? 256 : -256;
			}
			if ( Math.abs( knockbackY ) > 768 )
			{
				knockbackY = knockbackY - ( knockbackY > 0 ? 768 : -768 );
			}
			else if ( knockbackY != 0 )
			{
				knockbackY = knockbackY > 0 ? 256 : -256;
			}
		}
		moveDX = moveX;
		moveDY = moveY;
		int accel = 0;
		// Airborne, horizontal speed is kept (no friction; 12 in mode 5) but non-zero speeds rise
		// to at least 768. On the ground friction is 95 toward 0, e.g. 300 gives 205, 110, 15, 0.
		if ( ( stateFlags & 16777216 ) != 0 )
		{
			maxSpd = 768;
			if ( attackMove != 5 )
			{
				accel = 0;
			}
			else
			{
				accel = 12;
			}
		}
		else
		{
			accel = 95;
		}
		// Grid state 13 has no friction except in the 1<<30 state.
		if ( actionState != 13 || ( stateFlags & 1073741824 ) != 0 )
		{
			if ( moveDX - accel > maxSpd )
			{
				moveDX -= accel;
			}
			else if ( moveDX + accel < -maxSpd )
			{
				moveDX += accel;
			}
			else if ( moveDX > 0 )
			{
				moveDX = maxSpd;
			}
			else if ( moveDX < 0 )
			{
				moveDX = -maxSpd;
			}
			if ( moveDY - accel > maxSpd )
			{
				moveDY -= accel;
			}
			else if ( moveDY + accel < -maxSpd )
			{
				moveDY += accel;
			}
			else if ( moveDY > 0 )
			{
				moveDY = maxSpd;
			}
			else if ( moveDY < 0 )
			{
				moveDY = -maxSpd;
			}
		}
		if ( moveDX > leashDist )
		{
			moveDX = leashDist;
		}
		else if ( moveDX < -leashDist )
		{
			moveDX = -leashDist;
		}
		if ( moveDY > leashDist )
		{
			moveDY = leashDist;
		}
		else if ( moveDY < -leashDist )
		{
			moveDY = -leashDist;
		}
		final int xspd = Math.abs( moveDX );
		final int yspd = Math.abs( moveDY );
		// speed is the larger axis, capped at 1280; above 1024 the fast-move bit 8192 is set.
		if ( xspd >= yspd )
		{
			speed = xspd;
		}
		else
		{
			speed = yspd;
		}
		if ( speed > 1280 )
		{
			speed = 1280;
		}
		if ( speed > 1024 )
		{
			stateFlags |= 8192;
		}
		else
		{
			stateFlags &= -8193;
		}
		int newX = anchorX + moveDX;
		int newY = anchorY + moveDY;
		int left = newX + matrix[0];
		int top = newY + matrix[1];
		int right = newX + matrix[2];
		int bottom = newY + matrix[3];
		final int mapCols = GameScreen.layerInfo[22 * GameScreen.mainLayer + 1];
		final int mapRows = GameScreen.layerInfo[22 * GameScreen.mainLayer + 2];
		final int tileWidth = GameScreen.layerInfo[22 * GameScreen.mainLayer + 6];
		final int tileHeight = GameScreen.layerInfo[22 * GameScreen.mainLayer + 7];
		final int mapX2 = ( mapCols * tileWidth ) << 8;
		final int mapY2 = ( mapRows * tileHeight ) << 8;
		// The box is shifted back inside 0..map size on each axis before tile tests.
		if ( left < 0 )
		{
			final int dx = left - 0;
			newX -= dx;
			left -= dx;
			right -= dx;
		}
		else if ( right >= mapX2 )
		{
			final int dx = right - mapX2 + 1;
			newX -= dx;
			left -= dx;
			right -= dx;
		}
		if ( top < 0 )
		{
			final int dy = top - 0;
			newY -= dy;
			top -= dy;
			bottom -= dy;
		}
		else if ( bottom >= mapY2 )
		{
			final int dy = bottom - mapY2 + 1;
			newY -= dy;
			top -= dy;
			bottom -= dy;
		}
		// Tile tests run only when some motion was asked for, knockback included.
		if ( moveX != 0 || moveY != 0 )
		{
			// Tile row and column of each box corner; occupancy values 1 and 2 block.
			final int col1 = ( left >> 8 ) / tileWidth;
			final int row1 = ( top >> 8 ) / tileHeight;
			final int col2 = ( right >> 8 ) / tileWidth;
			final int row2 = ( bottom >> 8 ) / tileHeight;
			// one bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
			int hitFlags = 0;
			int tile;
			if ( ( tile = GameScreen.occupancy[row1 * mapCols + col1] & 3 ) == 1 || tile == 2 )
			{
				hitFlags = 1;
			}
			if ( ( tile = GameScreen.occupancy[row1 * mapCols + col2] & 3 ) == 1 || tile == 2 )
			{
				hitFlags |= 2;
			}
			if ( ( tile = GameScreen.occupancy[row2 * mapCols + col1] & 3 ) == 1 || tile == 2 )
			{
				hitFlags |= 4;
			}
			if ( ( tile = GameScreen.occupancy[row2 * mapCols + col2] & 3 ) == 1 || tile == 2 )
			{
				hitFlags |= 8;
			}
			int h = 0;
			int w = 0;
			if ( hitFlags != 0 )
			{
				// Single corner: if the box already overlapped the tile on x before this move, the
				// push is along y, else along x. A contact of 6 pixels or less adds a 2-pixel
				// sideways nudge, so the player slides around corners.
				if ( hitFlags == 8 )
				{
					final int tileX2 = col2 * tileWidth << 8;
					if ( oldX2 > tileX2 )
					{
						final int depth = right - tileX2;
						h = bottom - ( row2 * tileHeight - 1 << 8 );
						if ( depth >> 8 <= 6 )
						{
							w = 512;
						}
					}
					else
					{
						final int depth = bottom - ( row2 * tileHeight << 8 );
						w = right - ( col2 * tileWidth - 1 << 8 );
						if ( depth >> 8 <= 6 )
						{
							h = 512;
						}
					}
				}
				else if ( hitFlags == 4 )
				{
					// Bottom-left corner: same rule, mirrored.
					final int tileX2 = col1 * tileWidth + tileWidth - 1 << 8;
					if ( oldX1 < tileX2 )
					{
						final int depth = tileX2 - left;
						h = bottom - ( row2 * tileHeight - 1 << 8 );
						if ( depth >> 8 <= 6 )
						{
							w = -512;
						}
					}
					else
					{
						final int depth = top - ( row2 * tileHeight << 8 );
						w = left - ( col1 * tileWidth + tileWidth << 8 );
						if ( depth >> 8 <= 6 )
						{
							h = 512;
						}
					}
				}
				else if ( hitFlags == 2 )
				{
					final int tileX2 = col2 * tileWidth << 8;
					if ( oldX2 > tileX2 )
					{
						final int depth = right - tileX2;
						h = top - ( row1 * tileHeight + tileHeight << 8 );
						if ( depth >> 8 <= 6 )
						{
							w = 512;
						}
					}
					else
					{
						final int depth = ( row1 * tileHeight + tileHeight - 1 << 8 ) - bottom;
						w = right - ( col2 * tileWidth - 1 << 8 );
						if ( depth >> 8 <= 6 )
						{
							h = -512;
						}
					}
				}
				else if ( hitFlags == 1 )
				{
					final int tileX = col1 * tileWidth + tileWidth - 1 << 8;
					if ( oldX1 < tileX )
					{
						final int depth = tileX - left;
						h = top - ( row1 * tileHeight + tileHeight << 8 );
						if ( depth >> 8 <= 6 )
						{
							w = -512;
						}
					}
					else
					{
						final int depth = ( row1 * tileHeight + tileHeight - 1 << 8 ) - top;
						w = left - ( col1 * tileWidth + tileWidth << 8 );
						if ( depth >> 8 <= 6 )
						{
							h = -512;
						}
					}
				}
				else if ( hitFlags == 12 )
				{
					// Two corners on one side push along one axis; three corners (11, 13, 14 and
					// 7) push along both.
					h = bottom - ( row2 * tileHeight - 1 << 8 );
				}
				else if ( hitFlags == 10 )
				{
					w = right - ( col2 * tileWidth - 1 << 8 );
				}
				else if ( hitFlags == 5 )
				{
					w = left - ( col1 * tileWidth + tileWidth << 8 );
				}
				else if ( hitFlags == 3 )
				{
					h = top - ( row1 * tileHeight + tileHeight << 8 );
				}
				else if ( hitFlags == 11 )
				{
					h = top - ( row1 * tileHeight + tileHeight << 8 );
					w = right - ( col2 * tileWidth - 1 << 8 );
				}
				else if ( hitFlags == 14 )
				{
					h = bottom - ( row2 * tileHeight - 1 << 8 );
					w = right - ( col2 * tileWidth - 1 << 8 );
				}
				else if ( hitFlags == 13 )
				{
					h = bottom - ( row2 * tileHeight - 1 << 8 );
					w = left - ( col1 * tileWidth + tileWidth << 8 );
				}
				else
				{
					// Diagonal pairs (6, 9) and all four corners do not move the player and return
					// false.
					if ( hitFlags != 7 )
					{
						if ( actionState != 13 && ( ( stateFlags & 16384 ) != 0 && ( vehicle.flags2 & 32768 ) == 0 || ( stateFlags & 16384 ) == 0 ) )
						{
							updateSurface( anchorX, anchorY );
						}
						return false;
					}
					h = top - ( row1 * tileHeight + tileHeight << 8 );
					w = left - ( col1 * tileWidth + tileWidth << 8 );
				}
			}
			// Push amounts are removed from the new position.
			newY -= h;
			newX -= w;
		}
		// The position is committed only when no unit blocks it.
		if ( !isWalkable( newX + matrix[0], newY + matrix[1], newX + matrix[2], newY + matrix[3] ) )
		{
			anchorX = newX;
			anchorY = newY;
		}
		// The surface check is skipped in grid state 13 and while riding a flags2 32768 vehicle.
		if ( actionState != 13 && ( ( stateFlags & 16384 ) != 0 && ( vehicle.flags2 & 32768 ) == 0 || ( stateFlags & 16384 ) == 0 ) )
		{
			updateSurface( anchorX, anchorY );
		}
		return true;
	}

	/**
	 * Sets the facing bit, 2 for positive x and 8 otherwise, and resets acceleration to 2048
	 * outside the 1<<30 and 256 states.
	 */
	public final void setFacingBits()
	{
		if ( direction == 1 )
		{
			moveBits |= 2;
			moveBits &= -9;
		}
		else
		{
			moveBits |= 8;
			moveBits &= -3;
		}
		if ( ( stateFlags & ( 1073741824 | 256 ) ) == 0 )
		{
			acceleration = 2048;
		}
	}

	/**
	 * Moves the view in normal stages: targetX eases toward the player plus look-ahead, and the
	 * main layer scrolls there. A second layer follows at half the x, and updateCameraPan moves
	 * the look-ahead.
	 */
	public final void updateCamera( final boolean ignoreThreshold )
	{
		int playerX = 0;
		int playerY = 0;
		// In GameController states 23 and 3 the camera centres on the player without look offsets.
		if ( GameController.state != 23 && GameController.state != 3 )
		{
			playerX = anchorX + lookX;
			playerY = anchorY + lookY + elevation;
		}
		else
		{
			targetX = anchorX;
			playerX = anchorX;
			playerY = anchorY;
		}
		if ( moveBits != 0 )
		{
			int newTargetX = 0;
			if ( targetX != playerX )
			{
				// Halves the gap each frame and snaps within one pixel. Example: 0 toward 4096
				// gives 2048, then 3072.
				targetX -= targetX - ( newTargetX = playerX ) >> 1;
				if ( GameEngine.abs( targetX - newTargetX ) <= 256 )
				{
					targetX = newTargetX;
				}
				newTargetX = targetX >> 8;
			}
			else
			{
				newTargetX = playerX >> 8;
			}
			final int xLimit = GameScreen.layerInfo[22 * GameScreen.mainLayer + 10];
			final int moveResp = GameScreen.scrollLayerTo( GameScreen.mainLayer, newTargetX, playerY >> 8, false, true );
			// The back layer only follows when scrollLayerTo returned none of bits 4 and 8, unless
			// ignoreThreshold.
			if ( GameScreen.layerCount > 1 && ( ( moveResp & 12 ) == 0 || ignoreThreshold ) )
			{
				final int width = GameScreen.layerInfo[22 * GameScreen.backLayer + 5];
				final int scrollX = GameScreen.viewHeight - GameScreen.layerInfo[22 * GameScreen.mainLayer + 13];
				int newScrollX = width - scrollX;
				final int oldPlayerX = newTargetX;
				if ( ( GameController.stageFlags & 16384 ) != 0 && ignoreThreshold == false )
				{
					newScrollX = ( GameScreen.layerInfo[22 * GameScreen.mainLayer + 10] - xLimit ) >> 1;
					GameScreen.scrollLayerBy( GameScreen.backLayer, newScrollX, 0, 132, 0 );
				}
				else if ( ( GameController.stageFlags & 16384 ) != 0 )
				{
					GameScreen.scrollLayerTo( GameScreen.backLayer, 0, newScrollX, true, true );
				}
				else
				{
					// Normally the back layer scrolls at half the main x.
					GameScreen.scrollLayerTo( GameScreen.backLayer, oldPlayerX >> 1, newScrollX, true, true );
				}
			}
			// Look-ahead of up to 16 px; acceleration falls by 143 per call, floored at 256.
			updateCameraPan( 4096, -143, 256, 3072 );
		}
		GameController.updateSpawns();
	}

	/**
	 * Auto-scrolling camera: acceleration moves both the player and the view along x, and the
	 * player is clamped to the view. The main layer scrolls by that amount and, when it wraps, the
	 * player and flags2 4096 units are shifted back with it.
	 */
	public final void scrollCamera( final boolean applyInput, final boolean autoMove )
	{
		int inputOffset = 0;
		final int curScreen = 22 * GameScreen.mainLayer;
		int sideMargin = 0;
		// Auto-move adds 256 per call with no margin. Otherwise the 1<<30 state on the ground adds
		// 32 while below the screen (sign bit) or -192, with a 12-pixel margin.
		if ( autoMove )
		{
			inputOffset = 256;
			sideMargin = 0;
		}
		else
		{
			if ( ( stateFlags & ( 1073741824 ) ) != 0 && ( stateFlags & 16777216 ) == 0 )
			{
				if ( ( stateFlags & ( Integer.MIN_VALUE ) ) != 0 )
				{
					inputOffset = 32;
				}
				else
				{
					inputOffset = -192;
				}
			}
			sideMargin = 12;
		}
		acceleration += inputOffset;
		if ( acceleration > 2048 )
		{
			acceleration = 2048;
		}
		else if ( acceleration < 256 )
		{
			acceleration = 256;
		}
		// In the respawn state, or with positive elevation, the scroll stops.
		if ( ( stateFlags & 1048576 ) != 0 || elevation > 0 )
		{
			acceleration = 0;
		}
		else
		{
			targetX += acceleration;
		}
		// Player range along x is the view from layerInfo field 10 over width field 12, shrunk by
		// the margin.
		final int playerMinX = ( GameScreen.layerInfo[curScreen + 10] + sideMargin ) << 8;
		final int playerMaxX = ( GameScreen.layerInfo[curScreen + 10] + GameScreen.layerInfo[curScreen + 12] - sideMargin ) << 8;
		anchorX += acceleration;
		if ( anchorX < playerMinX )
		{
			anchorX = playerMinX;
		}
		else if ( anchorX >= playerMaxX )
		{
			anchorX = playerMaxX;
		}
		final int oldTargetX = targetX;
		final int playerY = anchorY;
		if ( autoMove )
		{
			// When the player is below layerInfo field 9, field 11 is set to it.
			if ( playerY >> 8 > GameScreen.layerInfo[curScreen + 9] )
			{
				GameScreen.layerInfo[curScreen + 11] = GameScreen.layerInfo[curScreen + 9];
			}
			final int moveResp = GameScreen.scrollLayerBy( GameScreen.mainLayer, acceleration >> 8, 0, 132, 0 );
			targetX = GameScreen.layerInfo[curScreen + 10] << 8;
			// Bit 8 from scrollLayerBy wraps the layer. The player and units flagged 4096 are
			// shifted back by the same amount, so they keep their place relative to it.
			if ( ( moveResp & 8 ) != 0 )
			{
				anchorX -= oldTargetX;
				for ( int i = 0; i < 16; ++i )
				{
					final MapActor otherUnit;
					if ( ( ( otherUnit = ( MapActor )GameController.sprites[1 + i] ).stateFlags & 8 ) != 0 && ( otherUnit.flags2 & 4096 ) != 0 )
					{
						otherUnit.anchorX -= oldTargetX;
					}
				}
			}
		}
		else
		{
			final int moveResp = GameScreen.scrollLayerTo( GameScreen.mainLayer, oldTargetX >> 8, playerY >> 8, autoMove, !autoMove );
			// The back layer follows at half x only when no bit 4 or 8 came back, or when
			// applyInput is true.
			if ( GameScreen.layerCount > 1 && ( ( moveResp & 12 ) == 0 || applyInput ) )
			{
				final int width = GameScreen.layerInfo[22 * GameScreen.backLayer + 5];
				final int scrollX = GameScreen.viewHeight - GameScreen.layerInfo[22 * GameScreen.mainLayer + 13];
				final int newScrollX = width - scrollX;
				final int newPlayerX = oldTargetX >> 1;
				GameScreen.scrollLayerTo( GameScreen.backLayer, newPlayerX, newScrollX, true, true );
			}
		}
		// The look-ahead pans only outside the 1<<30 and 256 states; the applied change is
		// -inputOffset.
		if ( ( stateFlags & ( 1073741824 | 256 ) ) == 0 )
		{
			updateCameraPan( 4096, -inputOffset, 256, 2048 );
		}
		GameController.updateSpawns();
	}

	/**
	 * Moves lookX by acceleration toward ±maxLook by facing bits 8 and 2, or back to 0 without
	 * either. It then adds accel to acceleration, clamped between accelThres and maxAccel, with
	 * maxAccel itself capped at 3072.
	 */
	public final void updateCameraPan( final int maxLook, final int accel, final int accelThres, final int maxAccel )
	{
		if ( ( moveBits & 8 ) != 0 )
		{
			if ( ( lookX -= acceleration ) < -maxLook )
			{
				lookX = -maxLook;
			}
		}
		else if ( ( moveBits & 2 ) != 0 )
		{
			if ( ( lookX += acceleration ) > maxLook )
			{
				lookX = maxLook;
			}
		}
		else if ( lookX > 0 )
		{
			if ( lookX - acceleration > 0 )
			{
				lookX -= acceleration;
			}
			else
			{
				lookX = 0;
			}
		}
		else if ( lookX < 0 )
		{
			if ( lookX + acceleration < 0 )
			{
				lookX += acceleration;
			}
			else
			{
				lookX = 0;
			}
		}
		// Example: from 2048 with accel -143, the floor of 256 is reached on the 13th call.
		acceleration += accel;
		if ( acceleration < accelThres )
		{
			acceleration = accelThres;
		}
		else
		{
			final int maxA = maxAccel > 3072 ? 3072 : maxAccel;
			if ( acceleration >= maxA )
			{
				acceleration = maxA;
			}
		}
	}

	/**
	 * The shadow uses anchorY without elevation, so it stays on the ground during jumps.
	 */
	public final void paintShadow( final Graphics g )
	{
		posX = GameScreen.layerScreenXFixed( GameScreen.mainLayer, anchorX );
		posY = GameScreen.layerScreenYFixed( GameScreen.mainLayer, anchorY );
		// No shadow in GameController states 23, 3 and 12, for inactive players or on a 4096
		// surface.
		if ( GameController.state != 23 && GameController.state != 3 && GameController.state != 12 )
		{
			if ( ( stateFlags & 1 ) != 0 )
			{
				if ( ( stateFlags & 4096 ) == 0 )
				{
					final int x = GameScreen.shakeX + GameScreen.viewOffsetX + ( posX >> 8 ) - 8;
					final int y = GameScreen.shakeY + GameScreen.viewOffsetY + ( posY >> 8 ) - 3;
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, drawn 8 pixels left of and 3
					// above the anchor's screen point.
					g.drawImage( GameController.hudImages[1].images[0], x, y, 20 );
				}
			}
		}
	}

	/**
	 * The vehicle is drawn first so the player appears over it.
	 */
	public final void paint( final Graphics g )
	{
		posX = GameScreen.layerScreenXFixed( GameScreen.mainLayer, anchorX );
		posY = GameScreen.layerScreenYFixed( GameScreen.mainLayer, anchorY );
		if ( ( stateFlags & 16384 ) != 0 )
		{
			vehicle.posX = GameScreen.layerScreenXFixed( GameScreen.mainLayer, vehicle.anchorX );
			vehicle.posY = GameScreen.layerScreenYFixed( GameScreen.mainLayer, vehicle.anchorY );
			vehicle.paint( g );
		}
		super.paint( g );
		// In the last 32 frames of the ride budget an extra frame from sprite cache slot
		// spriteSlots[2] is drawn above the player's head, switching with frameCount & 1.
		if ( ( vehicle.delayTicks < 32 ) && ( stateFlags & 16384 ) != 0 )
		{
			GameScreen.drawSpriteFrame( g, GameScreen.layerScreenX( GameScreen.mainLayer, offsetX + ( anchorX >> 8 ) ), GameScreen.layerScreenY( GameScreen.mainLayer, offsetY + ( anchorY + elevation ) >> 8 ) - boundsH, 95, GameController.frameCount & 1, -1, true, 0, ( byte[] )GameScreen.cacheObjects[GameController.spriteSlots[2]] );
		}
	}

	/**
	 * Bit 4 on the player and vehicle: cleared in mode 5, set when on, otherwise toggled. The XOR
	 * keeps both in step as long as they start equal.
	 */
	public final void setHighlight( final boolean on )
	{
		if ( attackMove == 5 )
		{
			vehicle.stateFlags &= -5;
			stateFlags &= -5;
			return;
		}
		if ( on )
		{
			vehicle.stateFlags |= 4;
			stateFlags |= 4;
			return;
		}
		vehicle.stateFlags ^= 4;
		stateFlags ^= 4;
	}

	public final void refreshSprites()
	{
		SpriteAnimator.resume( vehicle );
		SpriteAnimator.resume( this );
	}

	/**
	 * Alternates a 3-pixel sway each call through bit 32768; two calls cancel out.
	 */
	public final void toggleBob()
	{
		stateFlags ^= 32768;
		if ( ( stateFlags & 32768 ) != 0 )
		{
			swayX -= 768;
		}
		else
		{
			swayX += 768;
		}
	}

	/**
	 * Ends a ride: the vehicle's position, elevation and hit points go back to the real unit,
	 * which leaves the hidden state and is recorded in its spawn slot. The player returns to foot
	 * with a jump attack (10) or a small hop in mode 7.
	 */
	public final void dismountVehicle( final boolean hasWings )
	{
		// vehicle.spriteIndex holds the index of the real unit in GameController.sprites, copied in
		// mountVehicle. The ride state is written back to that unit.
		final MapActor otherUnit = ( MapActor )GameController.sprites[vehicle.spriteIndex];
		otherUnit.elevation = vehicle.elevation;
		otherUnit.anchorX = vehicle.anchorX;
		otherUnit.anchorY = vehicle.anchorY;
		otherUnit.hitPoints = vehicle.hitPoints;
		// -33555461 clears 33554432, the hidden bit 1024 and the highlight bit 4.
		otherUnit.stateFlags &= -33555461;
		otherUnit.stateFlags |= 1048576;
		otherUnit.actionState = 3;
		otherUnit.isWalkable( otherUnit.anchorX, otherUnit.anchorY );
		otherUnit.delayTicks = 4;
		// Clears the riding mark set in isWalkable, sets bits 4 and 8, and stores the unit's
		// position in whole pixels.
		if ( otherUnit.spawnSlot != -1 )
		{
			GameController.spawnFlags[otherUnit.spawnSlot] &= -2;
			GameController.spawnFlags[otherUnit.spawnSlot] |= 12;
			GameController.spawnPosX[otherUnit.spawnSlot] = ( short )( otherUnit.anchorX >> 8 );
			GameController.spawnPosY[otherUnit.spawnSlot] = ( short )( otherUnit.anchorY >> 8 );
		}
		// Leaving the riding state brings the leash back to 1536.
		stateFlags &= -16385;
		updateLeash();
		startBraking();
		stateFlags |= 2048;
		// hasWings without flags2 512 also throws the player 5 pixels a frame toward negative x.
		if ( ( vehicle.flags2 & 512 ) != 0 || hasWings )
		{
			attackMove = 10;
			verticalSpeed = 2816;
			if ( ( vehicle.flags2 & 512 ) == 0 )
			{
				moveDX = -1280;
			}
		}
		else
		{
			// Plain dismounts hop with only 256 upward speed.
			attackMove = 7;
			verticalSpeed = 256;
		}
		// A unit whose hitPoints dropped to zero or below while ridden dies on release.
		if ( otherUnit.hitPoints <= 0 )
		{
			otherUnit.die();
		}
		// The sequence is set at once from the new attack mode.
		setSequence( GameController.animTable[10 + actionState + attackMove + pose + 9] );
		stateFlags |= 16777216;
		// The player drops from the ride's height: its vertical offset is folded back into
		// elevation before the offsets are cleared.
		elevation = vehicle.elevation + ( offsetY << 8 );
		offsetX = 0;
		offsetY = 0;
	}
}
