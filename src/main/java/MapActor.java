/*
 * Runs one map actor on the main grid layer: a unit (actorKind 1 or 2), an object (actorKind 3) or
 * a short effect made by spawn. configure loads stats through applySpawnParams, attaches a sprite
 * and calls chooseAction; after that, updateLogic runs once per tick, switching on actionState and
 * calling the movement helpers selectDirection, moveHorizontal, moveTowards and applyGravity.
 * Positions, speeds and elevation are 8.8 fixed point, so a value shifted right by 8 gives whole
 * pixels. Stats come from the shared GameController tables, and the actor's footprint is marked in
 * the GameScreen occupancy grid. paint and drawShadow draw the actor, and they draw nothing unless
 * stateFlags bit 8 is set.
 */
import javax.microedition.lcdui.Graphics;

final class MapActor extends SpriteAnimator {
   /**
    * Index into GameController.spriteSlots that picks the sprite; spawn sets it to 2 in every
    * branch, and onClear drops frame data for values of 3 or more.
    */
   int typeId;
   /**
    * Row in unitStats (16 shorts per row) and spriteCols (4 per row) for units, or in objectStats
    * (5 per row) and objectFlagTable (2 per row) for objects; spawn sets it to -1.
    */
   int unitIndex;
   /**
    * -1 means the actor owns no spawn slot; any other value is passed on again when a flags3
    * 524288 unit turns into its follow-up unit.
    */
   int targetId;
   /**
    * Start of this unit's action slots in animTable; updateAnimation adds an action number from 0
    * to 6 to it.
    */
   int animBase;
   /**
    * Start of four per-direction flip bytes in animTable, indexed by getFacing().
    */
   int animOffset;
   /**
    * Direction 0 to 3: 0 toward smaller y, 1 toward larger x, 2 toward larger y and 3 toward
    * smaller x, which matches directionTo and the mode bit 1 << facing.
    */
   int facing;
   /**
    * Behaviour bits from spriteCols column 3 for units or objectFlagTable for objects; spawn
    * clears them to 0.
    */
   int flags3;
   /**
    * Second behaviour word, from spriteCols column 2 or objectFlagTable; spawn clears it to 0.
    */
   int flags2;
   /**
    * Tick count at which the blink states 13 and 18 end, compared against stateCounter.
    */
   int stateTimeout;
   /**
    * Countdown whose meaning depends on the state: remaining steps in states 12 and 19, and
    * remaining cell segments before a walker idles in state 2.
    */
   int actionTicks;
   /**
    * Ten times unitStats column 6 for actorKind 1; -1 for actorKind 2, which makes takeDamage
    * ignore every hit.
    */
   int maxHp;
   /**
    * Tick counter for the blink states; in normal play takeDamage compares it with unitStats
    * column 5 to decide on a stagger.
    */
   int stateCounter;
   /**
    * Ticks before an idle unit may try an action; it is reloaded as 16 times unitStats column 7.
    */
   int cooldown;
   /**
    * Horizontal push in 8.8 units; moveHorizontal clamps it to ±3072 and decays it toward zero.
    */
   int pushX;
   int pushY;
   /**
    * Spawn position in 8.8, which actionState 24 walks back to.
    */
   int homeX;
   int homeY;
   /**
    * 8.8 distance left before a walker snaps to the next cell; selectDirection loads one tile
    * height into it, and state 2 subtracts moveDX each tick.
    */
   int stepRemaining;
   /**
    * Draw-order key, normally the screen y of the anchor from layerScreenY; it is the constant
    * 1028 for pulled actors and for flags2 64 units.
    */
   int depth;
   /**
    * Bit d set means direction d is not free, as returned by getBlockedDirs; bit 4 stands for the
    * current cell.
    */
   int blockedDirBits;
   /**
    * 8.8 vertical velocity; applyGravity subtracts 128 per tick and subtracts the speed from
    * elevation, so a positive speed moves elevation further below zero, which is the airborne
    * side.
    */
   int verticalSpeed;
   /**
    * Multi-use countdown: positive values hold a stagger, a shake or a stopped walker, and
    * negative values count back up to zero while resuming the animation.
    */
   int delayTicks;

   /**
    * Stores only the sprite slot; configure or spawn fills in the rest of the state later.
    */
   MapActor(int spriteIndex) {
      this.spriteIndex = spriteIndex;
   }
   public final void onDestroy() {
      this.release();
   }

   /**
    * Stops the actor and resets the animator; frame data survives only for typeId 0 to 2, and only
    * when force is false.
    */
   public final void onClear(boolean force) {
      this.stopMoving();
      this.resetState(0);
      if(force || this.typeId >= 3) {
         this.frameData = null;
      }
   }

   /**
    * Also clears actorKind and both flag words, so a reused slot does not keep the previous unit's
    * behaviour bits.
    */
   public final void setDefaults() {
      super.setDefaults();
      this.actorKind = 0;
      this.flags3 = 0;
      this.flags2 = 0;
   }
   /**
    * Loads a unit or object from five spawn values and the stat tables; actorKind 1 and 2 read
    * unitStats and spriteCols, kind 3 reads objectStats, and any other kind gets only position,
    * flags, health and facing.
    */
   public final void applySpawnParams(int[] values) {
      // Expects at least five entries: x, y, actorKind, unit index and target id; homeX/homeY keep the
      // spawn point that actionState 24 walks back to.
      this.homeX = this.anchorX = values[0];
      this.homeY = this.anchorY = values[1];
      // The actorKind value is truncated to a byte before the actorKind checks below, so only its low
      // eight bits select the branch.
      this.actorKind = (byte)values[2];
      this.unitIndex = values[3];
      this.targetId = values[4];
      // 33554441 is 1 + 8 + 33554432: bit 8 gates updateLogic, paint and drawShadow, bit 1 is the
      // bit the blink states toggle, and bit 33554432 is read by chooseAction's state-14 override.
      this.stateFlags = 33554441;
      // A target id of -1 marks an actor with no tile slot; bit 512 makes retireSpawn and the
      // spawnFlags write in die() skip it.
      if(this.targetId == -1) {
         this.stateFlags |= 512;
         this.spawnSlot = -1;
      }

      this.flags3 = 0;
      this.flags2 = 0;
      this.screenOffsetX = 0;
      this.screenOffsetY = 0;
      if(this.actorKind == 3) {
         // objectStats rows are five shorts wide; column 0 is the type, column 1 the sequence index
         // used by chooseAction, column 2 the initial bits.
         this.typeId = GameController.objectStats[this.unitIndex * 5 + 0];
         this.flags3 = GameController.objectFlagTable[this.unitIndex * 2 + 0];
         this.flags2 = GameController.objectFlagTable[this.unitIndex * 2 + 1];
         setBits(this, 63, GameController.objectStats[this.unitIndex * 5 + 2]);
         this.animOffset = 0;
      } else if(this.actorKind == 1 || this.actorKind == 2) {
         this.typeId = GameController.unitStats[this.unitIndex * 16 + 0];
         // Example: column 7 holding 3 gives a cooldown of 48 ticks.
         this.cooldown = GameController.unitStats[this.unitIndex * 16 + 7] * 16;
         // Adds 9 because animTable keeps nine leading entries ahead of the per-unit sequences.
         this.animBase = GameController.unitStats[this.unitIndex * 16 + 1] + 9;
         this.flags3 = GameController.spriteCols[this.unitIndex * 4 + 3];
         this.flags2 = GameController.spriteCols[this.unitIndex * 4 + 2];
         // flags2 bit 524288 is copied to stateFlags bit 16777216, which state 24 clears on
         // arrival; the same flags2 bit also blocks the stagger in takeDamage and the state-14
         // overlay in paint.
         if((this.flags2 & 524288) != 0) {
            this.stateFlags |= 16777216;
         }

         setBits(this, 63, GameController.unitStats[this.unitIndex * 16 + 8]);
         int spriteType;
         // On level states 19 and 16, flags3 bit 536870912 is dropped; that bit lowers the summon
         // limit in tryStartAction and makes state 6 set stateFlags 65536, which stops further
         // summons.
         if(((spriteType = GameController.getLevelState(GameController.readStateValue(28))) == 19 || spriteType == 16) && (this.flags3 & 536870912) != 0) {
            this.flags3 &= -536870913;
         }

         if(this.actorKind == 2) {
            this.maxHp = -1;
         } else {
            // Example: column 6 holding 12 gives maxHp 120, and hitPoints starts there.
            this.maxHp = 10 * GameController.unitStats[this.unitIndex * 16 + 6];
         }

         // Clears stateFlags bit 4 for units; chooseAction and spawn also clear it before setting
         // a sequence.
         this.stateFlags &= -5;
      }

      // Flag 2097152 units clear bit 33554432, so the block in chooseAction that forces actionState 14
      // does not fire for them.
      if((this.flags2 & 2097152) != 0) {
         this.stateFlags &= -33554433;
      }

      // Starts health at full; hitPoints holds the current hit points compared with maxHp in takeDamage.
      this.hitPoints = this.maxHp;
      // Units and objects start facing direction 2, toward larger y.
      this.facing = 2;
      this.heading = 2;
   }
   /**
    * Clearing bit 8 makes updateLogic, paint and drawShadow skip the actor; actionState 0 has no
    * case in updateLogic.
    */
   public final void stopMoving() {
      this.stateFlags &= -9;
      this.actionState = 0;
      setBits(this, 63, 0);
   }

   /**
    * Frees the spawn slot, clears the footprint in the occupancy grid, may drop a kind-3 actor at
    * the same spot, and then either turns this object into an explosion effect or deactivates it.
    */
   public final void removeActor(boolean explode, boolean spawnDrop) {
      if((this.stateFlags & 512) == 0) {
         GameController.retireSpawn(this);
      }

      // bits 16 marks an actor that occupies cells; matrix[0..3] are the footprint's left, top,
      // right and bottom offsets from the anchor.
      if((this.bits & 16) != 0) {
         GameScreen.fillOccupancy(GameScreen.mainLayer, this.anchorX + this.matrix[0], this.anchorY + this.matrix[1], this.anchorX + this.matrix[2], this.anchorY + this.matrix[3], (byte)0);
      }

      // Bit 2 in either flag word suppresses the drop.
      if(spawnDrop && (this.flags3 & 2) == 0 && (this.flags2 & 2) == 0) {
         GameController.spawnActor(this.anchorX, this.anchorY, 3, -1, 0, -1, false);
      }

      if(explode) {
         // Four debris projectiles with direction indices 0 to 3, placed at the pixel position
         // (anchor + accumulator) >> 8.
         for(int i = 0; i < 4; ++i) {
            GameController.addProjectile(0, this.anchorX + this.accumX >> 8, this.anchorY + this.accumY >> 8, i, 0, 0, 3);
         }

         // spawn reuses this same object as the effect and overwrites its state, so the method
         // returns here instead of calling stopMoving.
         if((this.flags3 & 1048576) != 0) {
            this.spawn(14, this.anchorX, this.anchorY, -1, 0, 0);
            return;
         }

         this.spawn(7, this.anchorX, this.anchorY, -1, 0, 0);
         return;
      }

      this.stopMoving();
   }

   /**
    * Picks the next state from the actorKind and flags, then re-marks occupancy, so it must run after
    * the anchor has its final position.
    */
   public final void chooseAction() {
      // Resets the timer and the state and clears push bit 16 first, so a finished knock slide
      // does not carry into the new action.
      this.timer = 0;
      this.actionState = 0;
      this.stateFlags &= -17;
      if(this.actorKind == 3) {
         short sequenceIndex;
         // An object whose sequence index is -1 keeps its current animation.
         if((sequenceIndex = GameController.objectStats[this.unitIndex * 5 + 1]) != -1) {
            this.stateFlags &= -5;
            this.setSequence(GameController.animTable[sequenceIndex + 9]);
         }
      } else if(this.actorKind == 1 || this.actorKind == 2) {
         // Bit 131072 is set by die(); such units go through die() again instead of choosing a new
         // action.
         if((this.stateFlags & 131072) == 0) {
            // Bit 8192 is set by the stagger in takeDamage; after the stagger lands, the unit
            // spends one pass in state 14 and the bit is cleared here.
            if((this.stateFlags & 8192) != 0) {
               this.stateFlags &= -8193;
               this.actionState = 14;
               this.verticalSpeed = 0;
            } else if((this.flags3 & 4) != 0) {
               // grid-bound units only pick a new action once aligned to a cell
               if(this.anchorX == GameScreen.snapToTileX(GameScreen.mainLayer, this.anchorX) && this.anchorY == GameScreen.snapToTileY(GameScreen.mainLayer, this.anchorY)) {
                  if((this.stateFlags & 16384) == 0) {
                     this.actionState = 1;
                     // Idle: the timer is drawn by randomInRange(cooldown, cooldown + 16), and
                     // actionTicks is the number of cell segments the next walk may take.
                     this.timer = GameScreen.randomInRange(this.cooldown, this.cooldown + 16);
                     this.actionTicks = GameScreen.randomInRange(2, 6);
                  } else {
                     // Bit 16384 is set when the idle timer runs out while the player is not in
                     // attack range, so this pass starts a walk instead of idling again.
                     this.actionState = 2;
                     // One less than the speed column, in 8.8: speed 3 gives 512, and a chasing
                     // unit (bit 32) gets 768.
                     this.moveDX = this.moveDY = GameController.unitStats[this.unitIndex * 16 + 4] - 1 << 8;
                     if((this.stateFlags & 32) != 0) {
                        this.moveDX += 256;
                        this.moveDY += 256;
                     }

                     // The roll varies both the order row used and the start position inside it.
                     int roll = GameEngine.random.nextInt() & 255;
                     // roll % 4 * 4 picks one of four rows of four entries in directionOrders.
                     this.selectDirection(roll % 4 * 4, roll, this.facing);
                     this.stateFlags &= -16385;
                  }
               } else {
                  this.actionState = 19;
                  // Off-grid units walk back to the cell in four steps, each a quarter of the
                  // offset, which actionState 19 subtracts.
                  this.moveDX = this.anchorX - GameScreen.snapToTileX(GameScreen.mainLayer, this.anchorX) >> 2;
                  this.moveDY = this.anchorY - GameScreen.snapToTileY(GameScreen.mainLayer, this.anchorY) >> 2;
                  // Example: anchorX 0x1400 with a snapped x of 0x1000 gives moveDX 0x100, and
                  // four ticks of state 19 cover the 0x400 gap.
                  this.actionTicks = 4;
               }
            } else {
               this.actionState = 1;
               this.timer = GameScreen.randomInRange(this.cooldown, this.cooldown + 16);
               this.actionTicks = GameScreen.randomInRange(2, 6);
            }

            // Runs before the flags2 512 override below, so a forced state 14 keeps the sequence
            // chosen here.
            this.updateAnimation();
         } else {
            this.die();
         }

         // flags2 512 units stay in state 14 while bit 33554432 is set; state 24 sets that bit on
         // arrival, and any hit in takeDamage clears it.
         if((this.flags2 & 512) != 0 && (this.stateFlags & 33554432) != 0) {
            this.actionState = 14;
         }
      }

      // Marks the footprint as occupied (value 1) unless the actor is dying; removeActor and
      // knockBack write 0 to clear it.
      if((this.bits & 16) != 0 && (this.stateFlags & 131072) == 0) {
         GameScreen.fillOccupancy(GameScreen.mainLayer, this.anchorX + this.matrix[0], this.anchorY + this.matrix[1], this.anchorX + this.matrix[2], this.anchorY + this.matrix[3], (byte)1);
      }
   }

   /**
    * Reuses this actor as an effect; kind selects the actionState and sequence, and fixedDepth -1
    * derives depth from y.
    */
   public final void spawn(int kind, int x, int y, int fixedDepth, int frameIndex, int extra) {
      short sequence = 0;
      this.typeId = -1;
      this.anchorX = x;
      this.anchorY = y;
      this.unitIndex = -1;
      this.animBase = 0;
      // Keeps only bits 1 and 8, so flags such as 512 or 131072 from the actor's previous life are
      // dropped.
      this.stateFlags = 9;
      this.delayTicks = 0;
      this.flags3 = 0;
      this.flags2 = 0;
      byte flip;
      switch(kind) {
      // Kind 4 plays the animTable entry at 56 + frameIndex in actionState 7, which calls
      // stopMoving when the animation finishes.
      case 4:
         this.actionState = 7;
         this.typeId = 2;
         sequence = GameController.animTable[47 + frameIndex + 9];
         // Mirrors the effect horizontally when the player's heading is 3.
         flip = GameController.player.heading == 3?(byte)2:0;
         break;
      // Kind 14 plays sequence 167 in state 8; state 8 runs hit checks only for actorKind 14.
      case 14:
         this.actionState = 8;
         this.typeId = 2;
         sequence = 167;
         flip = 0;
         break;
      // Any other kind, such as the 7 from removeActor, gets bit 512 so its later removal skips
      // retireSpawn, and it keeps sequence 0.
      default:
         this.actionState = 8;
         this.stateFlags |= 512;
         this.typeId = 2;
         flip = 0;
      }

      GameController.assignSprite(kind, this.spriteIndex, GameController.spriteSlots[this.typeId]);
      setBits(this, 63, 0);
      this.resetState(0xFFFF0000);
      if((this.stateFlags & 2048) != 0) {
         this.updateAnimation();
      } else {
         // A flip value of 2 is paired with mode 8, and no flip with mode 0.
         if(flip == 0) {
            this.setModeAndFlip((byte)0, flip);
         } else {
            this.setModeAndFlip((byte)8, flip);
         }

         this.stateFlags &= -5;
         this.setSequence(sequence);
      }

      // Example: y 0x5000 takes its depth from layerScreenY for pixel row 80.
      if(fixedDepth == -1) {
         this.depth = GameScreen.layerScreenY(GameScreen.mainLayer, y >> 8);
      } else {
         this.depth = fixedDepth;
      }
   }

   /**
    * Passes arguments through the shared spawnParams, so it is not reentrant with other users of
    * that buffer; always returns true.
    */
   public final boolean configure(int x, int y, int layerId, int unit, int target) {
      // The layerId argument ends up in spawnParams[2], which applySpawnParams reads as actorKind;
      // the follow-up call in updateLogic passes 1 there.
      this.delayTicks = 0;
      GameController.spawnParams[0] = x;
      GameController.spawnParams[1] = y;
      GameController.spawnParams[2] = layerId;
      GameController.spawnParams[3] = unit;
      GameController.spawnParams[4] = target;
      this.applySpawnParams(GameController.spawnParams);
      // Must come after applySpawnParams, because typeId and actorKind pick the sprite, and before
      // chooseAction, which sets the sequence on that sprite.
      GameController.assignSprite(this.actorKind, this.spriteIndex, GameController.spriteSlots[this.typeId]);
      this.chooseAction();
      if((this.flags2 & 64) != 0) {
         // Flag 64 units get a constant depth of 1028, the same value actionState 10 sets.
         this.depth = 1028;
      } else {
         this.depth = GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY >> 8);
      }

      return true;
   }

   /**
    * Starts the death sequence; actionState 20 in updateLogic finishes it.
    */
   public final void die() {
      if((this.stateFlags & 512) == 0) {
         // spawnSlot is the spawnFlags index here; actors with bit 512 have spawnSlot -1, so the write is
         // skipped to avoid a negative index.
         GameController.spawnFlags[this.spawnSlot] |= 16;
      }

      // Adds 1280 (5.0 in 8.8) to the vertical speed, which applyGravity turns into a hop; from
      // rest, elevation returns to 0 on the 19th gravity call.
      this.verticalSpeed += 1280;
      setBits(this, 63, 0);
      // Pushed along the player's direction: +3072 when it is 1, otherwise -3072, which is the
      // limit moveHorizontal allows.
      this.pushX = GameController.player.direction == 1?3072:-3072;
      // The strongest unit so far, or any flag-2 unit, clears the tracked health record in
      // trackedUnitInfo.
      if(this.maxHp >= GameController.trackedUnitInfo[3] || (this.flags3 & 2) != 0) {
         GameController.stateFlags |= 2;
         GameController.trackedUnitInfo[3] = 0;
      }

      // For flags3 bit 2 the player is stopped and loses bit 256; varBytes[131] goes up once while
      // uiFlags bit 16384 stays set, except for unitIndex 8 or when varBytes[74] bit 0 is set.
      if((this.flags3 & 2) != 0) {
         GameController.player.moveDX = 0;
         GameController.player.moveDY = 0;
         GameController.player.stateFlags &= -257;
         if(this.unitIndex != 8 && (GameController.varBytes[74] & 1) == 0 && (GameController.uiFlags & 16384) == 0) {
            GameController.uiFlags |= 16384;
            ++GameController.varBytes[131];
         }
      }

      // -271361 clears bits 1024, 8192 and 262144 (262144 + 8192 + 1024 = 271360).
      this.stateFlags &= -271361;
      this.actionTicks = 0;
      // Sets a full-white flash (0xFFFFFF) and raises the global bit 0x4000000.
      GameController.flashColor = 16777215;
      GameController.stateFlags |= 0x4000000;
      this.stateFlags |= 131072;
      // State 20 then decides in updateLogic between a falling explosion, a short blink, or the
      // long blink of state 13.
      this.actionState = 20;
      this.updateAnimation();
   }
   /**
    * Returns false only for actors with maxHp -1; otherwise it returns true, whether the hit
    * staggered, pushed or killed the unit.
    */
   public final boolean takeDamage(int amount, boolean knock, int knockSpeed) {
      // Advances the shared random stream on every call, including ignored hits.
      GameEngine.nextRandom();
      if(this.maxHp == -1) {
         return false;
      } else {
         this.stateFlags &= -33554433;
         // One hit costs at most a quarter of maxHp: with maxHp 120 a hit of 50 removes only 30.
         if(amount > this.maxHp >> 2) {
            amount = this.maxHp >> 2;
         }

         // flags2 bit 4 keeps hit points unchanged, but the stagger and knock logic below still
         // runs.
         if((this.flags2 & 4) == 0) {
            this.hitPoints -= amount;
         }

         // Keeps hitPoints within 0..maxHp, so a negative amount heals no higher than full health.
         if(this.hitPoints < 0) {
            this.hitPoints = 0;
         } else if(this.hitPoints > this.maxHp) {
            this.hitPoints = this.maxHp;
         }

         // Records this unit into trackedUnitInfo as the tracked health target; the values are stored
         // as shorts.
         if((this.flags3 & 2) != 0 && (this.stateFlags & 1024) == 0 || this.maxHp >= GameController.trackedUnitInfo[3] && (this.flags2 & 4) == 0 && (GameController.stateFlags & 1024) == 0) {
            GameController.stateFlags |= 2;
            GameController.trackedUnitInfo[0] = (short)this.spriteIndex;
            GameController.trackedUnitInfo[1] = (short)this.animBase;
            GameController.trackedUnitInfo[2] = (short)this.hitPoints;
            GameController.trackedUnitInfo[3] = (short)this.maxHp;
         }

         // Survivors react instead of dying, and so does the player's current vehicle even at 0
         // hit points.
         if(this.hitPoints > 0 || this == GameController.player.vehicle) {
            // flags3 65536 units are knocked back unless actionState has bit 4 or 8 set, for
            // example in states 4, 6 or 12.
            if((this.flags3 & 65536) != 0) {
               if((this.actionState & 12) == 0) {
                  this.knockBack(GameController.player.heading);
               }
            } else if(this.stateCounter >= GameController.unitStats[this.unitIndex * 16 + 5] && (this.flags2 & 512) == 0 && (this.flags2 & 524288) == 0) {
               this.delayTicks = 48;
               this.actionState = 11;
               this.stateFlags |= 8192;
               this.stateFlags &= -1048577;
               this.updateAnimation();
               this.verticalSpeed = GameController.unitStats[this.unitIndex * 16 + 10] << 8;
               this.stateCounter = 0;
            } else if(knock && (this.flags3 & 8) != 0 && (this.stateFlags & 16) == 0) {
               this.stateFlags |= 16;
               if(GameController.player.direction == 1) {
                  this.pushX = knockSpeed;
               } else {
                  this.pushX = -knockSpeed;
               }
            }

            return true;
         } else {
            this.die();
            return true;
         }
      }
   }

   /**
    * When Player2.isTileBlocked returns true for the direction, the footprint is cleared and
    * marked again at anchor plus push, and state 12 then adds pushX for four ticks.
    */
   public final void knockBack(int direction) {
      this.pushX = this.pushY = 0;
      if(Player2.isTileBlocked(direction, this.anchorX, this.anchorY)) {
         GameScreen.fillOccupancy(GameScreen.mainLayer, this.anchorX + this.matrix[0], this.anchorY + this.matrix[1], this.anchorX + this.matrix[2], this.anchorY + this.matrix[3], (byte)0);
         GameScreen.fillOccupancy(GameScreen.mainLayer, this.anchorX + this.pushX + this.matrix[0], this.anchorY + this.pushY + this.matrix[1], this.anchorX + this.pushX + this.matrix[2], this.anchorY + this.pushY + this.matrix[3], (byte)1);
         this.actionState = 12;
         this.actionTicks = 4;
         this.pushX >>= 2;
         this.pushY >>= 2;
      }

      this.updateAnimation();
   }

   /**
    * State 10 adds 1024 to this speed each tick while moveTowards pulls the actor to the view
    * origin (layerInfo columns 10 and 11).
    */
   public final void startMoving() {
      setBits(this, 63, 0);
      this.moveDX = 1536;
      this.actionState = 10;
   }

   /**
    * Action states 3, 14 and 4 without bit 1024 make the unit hop upward; the listed moving states
    * only mark or clear the airborne bit.
    */
   public final void checkLanding() {
      if(this.actionState != 3 && this.actionState != 14 && (this.actionState != 4 || (this.stateFlags & 1024) != 0)) {
         if(this.actionState == 1 || this.actionState == 2 || this.actionState == 19 || this.actionState == 24 || this.actionState == 5) {
            // The low sixteen bits of packed point 1 are a signed y offset in pixels, shifted to
            // 8.8 to compare with elevation.
            if(this.elevation > (short)this.getPackedPoint(1) << 8) {
               // Bit 134217728 makes tryStartAction refuse at once; each tick lowers elevation by
               // half the speed column in 8.8, so speed 4 lowers it by 512.
               this.stateFlags |= 134217728;
               this.elevation -= GameController.unitStats[this.unitIndex * 16 + 4] >> 1 << 8;
            } else {
               this.stateFlags &= -134217729;
            }
         }

      } else {
         // Sets verticalSpeed to minus the speed column in 8.8 (3 gives -768) and applies one
         // gravity step right away.
         this.verticalSpeed = -GameController.unitStats[this.unitIndex * 16 + 4] << 8;
         this.applyGravity();
         this.stateFlags |= 134217728;
      }
   }
   /**
    * Runs one tick and returns 0 on every path; nothing happens unless bit 8 is set and bit 2 is
    * clear.
    */
   public final int updateLogic() {
      boolean reachedX = false;
      boolean reachedY = false;
      // One random byte per tick, shared by wander, tryStartAction and selectDirection below.
      int roll = GameEngine.random.nextInt() & 255;
      if((this.stateFlags & 8) != 0 && (this.stateFlags & 2) == 0) {
         if(this.actorKind == 1) {
            // When matrix[8] differs from matrix[10], matrix[8..11] is a second box, and
            // checkHitboxes uses it instead of the footprint.
            if((this.flags3 & 8388608) != 0 && this.matrix[8] != this.matrix[10]) {
               this.checkHitboxes(5);
            }

            // flags2 bit 1 units run no logic past this point; updateAnimation picks their slot
            // from state value 28.
            if((this.flags2 & 1) != 0) {
               return 0;
            }

            // particles[2..3] follow the point at matrix[12..13] from the anchor, and particles[4]
            // advances a phase by 8 modulo 256.
            if((this.flags2 & 16777216) != 0 && (GameController.stageFlags & 8192) != 0) {
               GameController.particles[2] = this.anchorX + this.matrix[12];
               GameController.particles[3] = this.anchorY + this.matrix[13];
               GameController.particles[4] = (GameController.particles[4] + 8) % 256;
               // Shakes the screen every sixteenth frame rather than every frame.
               if(GameController.frameCount % 16 == 0) {
                  GameController.shakeScreen(false, true, 5);
               }
            }

            // Shakes the screen when the animation is done, for flags2 8388608 or flags3 2 units,
            // but only while no delay is running.
            if(this.delayTicks == 0 && ((this.flags2 & 8388608) != 0 || (this.flags3 & 2) != 0) && isAnimationDone(this)) {
               GameController.shakeScreen(true, true, 4);
            }

            // flags2 268435456 limits the delay to one tick outside the stagger and recovery
            // states.
            if((this.flags2 & 268435456) != 0 && this.delayTicks > 1 && this.actionState != 11 && this.actionState != 14) {
               this.delayTicks = 1;
            }

            // When a flags3 524288 unit finishes its animation it becomes the unit in column 9
            // through configure, or a kind-14 effect, or it is removed.
            if((this.flags3 & 524288) != 0 && isFinished(this)) {
               this.delayTicks = 0;
               if(GameController.unitStats[this.unitIndex * 16 + 9] != -1) {
                  this.configure(this.anchorX, this.anchorY, 1, GameController.unitStats[this.unitIndex * 16 + 9], this.targetId);
               } else if((this.flags3 & 1048576) != 0) {
                  this.spawn(14, this.anchorX, this.anchorY, -1, 0, 0);
               } else {
                  this.removeActor(false, false);
               }
            }

            if((this.stateFlags & 131072) == 0) {
               // In game state 22 living units pause their animation and do nothing else this
               // tick.
               if(GameController.state == 22) {
                  pause(this);
                  return 0;
               }

               // Tracked units refresh trackedUnitInfo every tick with the same four values that
               // takeDamage writes.
               if((this.flags3 & 2) != 0) {
                  GameController.stateFlags |= 2;
                  GameController.trackedUnitInfo[0] = (short)this.spriteIndex;
                  GameController.trackedUnitInfo[1] = (short)this.animBase;
                  GameController.trackedUnitInfo[2] = (short)this.hitPoints;
                  GameController.trackedUnitInfo[3] = (short)this.maxHp;
               }

               // flags2 2048 units switch to the return-home state unless they are staggering,
               // recovering, re-aligning, already returning, or flagged as arrived by bit
               // 33554432.
               if((this.flags2 & 2048) != 0 && this.actionState != 11 && this.actionState != 14 && (this.stateFlags & 33554432) == 0 && this.actionState != 24 && this.actionState != 19) {
                  this.actionState = 24;
               }

               // flags2 2097152 units without 4096 advance along +x at their speed after any delay
               // and call player.respawn once they pass the player; with 4096 they are held at the
               // view's right edge (columns 10 + 12) minus half their width.
               if((this.flags2 & 2097152) != 0 && this.actionState != 24 && GameController.state != 22) {
                  if((this.flags2 & 4096) == 0) {
                     if(this.delayTicks > 0) {
                        --this.delayTicks;
                        return 0;
                     }

                     this.anchorX += GameController.unitStats[this.unitIndex * 16 + 4] << 8;
                     if(this.anchorX > GameController.player.anchorX && (GameController.player.stateFlags & 1048576) == 0) {
                        GameController.player.respawn();
                     }

                     return 0;
                  }

                  this.anchorX = (GameScreen.layerInfo[22 * GameScreen.mainLayer + 10] + GameScreen.layerInfo[22 * GameScreen.mainLayer + 12] - (this.boundsW >> 1) << 8);
               }

               // State 14 waits out delayTicks, then clears bit 8192 and picks a new action.
               if(this.actionState == 14) {
                  if(this.delayTicks > 0) {
                     --this.delayTicks;
                  } else {
                     this.stateFlags &= -8193;
                     this.chooseAction();
                  }
               } else if(this.actionState == 11) {
                  resume(this);
               } else if((this.flags3 & 65536) == 0 && this.actionState != 11) {
                  // Falling or bouncing units (bits 2097152 and 1048576) switch to state 3 when
                  // action slot 2 has a sequence.
                  if(((this.stateFlags & 2097152) != 0 || (this.stateFlags & 1048576) != 0) && GameController.animTable[this.animBase + 2] != -1 && this.actionState != 3) {
                     this.actionState = 3;
                     this.updateAnimation();
                     pause(this);
                  }

                  // Bit 2097152 means falling: on landing, hits are checked with type 6 and the
                  // speed reverses at a quarter (-1024 becomes 256), moving the unit into the
                  // bouncing bit 1048576.
                  if((this.stateFlags & 2097152) != 0) {
                     if(this.applyGravity()) {
                        this.checkHitboxes(6);
                        this.verticalSpeed = -this.verticalSpeed >> 2;
                        this.stateFlags |= 1048576;
                        this.stateFlags &= -2097153;
                     }
                  } else if((this.stateFlags & 1048576) == 0 && ((this.stateFlags & 67108864) == 0 || this.actionState == 20)) {
                     if(this.delayTicks > 0) {
                        // The delay is capped at 24 ticks, and each delayed tick shakes the unit
                        // through toggleFacing unless flags3 134217728 is set.
                        if(this.delayTicks > 24) {
                           this.delayTicks = 24;
                        }

                        if(GameController.animTable[this.animBase + 2] != -1 && this.actionState != 3 && this.actionState != 22) {
                           this.actionState = 3;
                           this.updateAnimation();
                        }

                        if((this.flags3 & 134217728) == 0) {
                           this.toggleFacing();
                           if((this.flags2 & 134217728) == 0) {
                              pause(this);
                           }
                        }

                        --this.delayTicks;
                     } else {
                        // The char constant is 0x8000 (bit 32768); flags2 units with it skip the
                        // tile blocking in isWalkable and getBlockedDirs and run checkLanding.
                        if((this.flags2 & '耀') != 0) {
                           this.checkLanding();
                        }

                        // Drops the sway offset that toggleFacing built up while delayed.
                        this.swayX = 0;
                        if(GameController.player.actionState != 15) {
                           this.stateCounter = 0;
                        }

                        // A negative delay counts up to zero and resumes the animation on each
                        // tick.
                        if(this.delayTicks < 0) {
                           ++this.delayTicks;
                           resume(this);
                        }
                     }
                  } else if(this.applyGravity()) {
                     this.stateFlags &= -1048577;
                  } else if((this.flags3 & 134217728) == 0) {
                     this.toggleFacing();
                     if((this.flags2 & 134217728) == 0) {
                        pause(this);
                     }
                  }

                  // Resumes the animation whenever no delay is pending, except in state 13.
                  if(this.actionState != 13 && this.delayTicks == 0) {
                     resume(this);
                  }

                  // A knocked unit (bit 16) slides until moveHorizontal reports that the push has
                  // decayed, then chooses again.
                  if((this.stateFlags & 16) != 0 && this.moveHorizontal()) {
                     this.chooseAction();
                  }
               }
            }
         }

         // The actionState is the actor's state: 1 idle, 2 walk, 3 hurt, 4 and 6 attacks, 7 and 8
         // effects, 10 pulled to the view, 11 stagger, 12 knockback, 13 and 18 death blink, 14
         // recover, 19 re-align, 20 dying, 21 wait, 24 return home.
         switch(this.actionState) {
         // The hurt states end once the delay is spent and no knock slide is active.
         case 3:
         case 22:
            if(this.delayTicks <= 0 && (this.stateFlags & 16) == 0) {
               this.chooseAction();
            }
            break;
         case 4:
            // Attack state 4 ends only when the animation is finished and the unit is back at
            // elevation 0.
            if(isFinished(this) && this.elevation == 0) {
               this.chooseAction();
            }
            break;
         // Summon state 6: when it finishes, the global bit 262144 follows flags3 bit 2; while
         // isAnimationDone holds but isFinished does not, wander spawns the summons, gated by the
         // delay.
         case 6:
            if(isFinished(this)) {
               if((this.flags3 & 2) != 0) {
                  GameController.stateFlags |= 262144;
               } else {
                  GameController.stateFlags &= -262145;
               }

               if((this.flags3 & 536870912) != 0) {
                  this.stateFlags |= 65536;
               }

               this.chooseAction();
            } else if(isAnimationDone(this) && (this.delayTicks == 0 || (this.flags3 & 134217728) != 0)) {
               this.wander(roll);
            }
            break;
         case 7:
            if(isFinished(this)) {
               this.stopMoving();
            }

            return 0;
         case 8:
            if(this.actorKind == 14) {
               // spawn(14, ...) sets actorKind 14 through assignSprite.
               this.checkHitboxes(4);
            }

            if(isFinished(this)) {
               this.removeActor(false, false);
            }
            break;
         // Accelerates by 1024 per tick toward the view origin; on arrival it clears the global
         // bit 8388608 and deactivates the actor.
         case 10: {
            int targetX = GameScreen.layerInfo[22 * GameScreen.mainLayer + 10] << 8;
            int targetY = GameScreen.layerInfo[22 * GameScreen.mainLayer + 11] << 8;
            this.moveDX += 1024;
            if(this.moveTowards(targetX, targetY, this.moveDX)) {
               GameController.stateFlags &= -8388609;
               this.stopMoving();
            }

            this.depth = 1028;
            return 0;
         }
         // Stagger: the unit slides horizontally until it lands, then recovers through state 14.
         case 11:
            if(this.applyGravity()) {
               this.actionState = 14;
               this.chooseAction();
            } else {
               this.moveHorizontal();
            }
            break;
         // Adds pushX each tick; after actionTicks ticks the push is cleared and a new action is
         // chosen.
         case 12:
            this.anchorX += this.pushX;
            --this.actionTicks;
            if(this.actionTicks <= 0) {
               this.actionTicks = 0;
               this.pushX = this.pushY = 0;
               this.chooseAction();
            }

            this.depth = GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY >> 8);
            return 0;
         case 13:
            // Action state 13 ends the level phase when its timeout runs out, returning the game to
            // state 1.
            if(this.stateCounter >= this.stateTimeout) {
               GameController.onSpriteKilled(-1, this);
               GameController.stateFlags &= -257;
               GameController.player.stateFlags &= -3;
               GameController.stateFlags |= 2048;
               GameController.state = 1;
               break;
            }
            // until the timeout, actionState 13 blinks and sweeps like actionState 18
         case 18:
            // Toggles bit 1 on every tick to make the blink.
            this.stateFlags ^= 1;
            // stateCounter starts at 1, so with timeout 6 there are five sweep ticks (counters 1
            // to 5) and removal happens on the sixth.
            if(this.stateCounter >= this.stateTimeout) {
               GameController.onSpriteKilled(-1, this);
               this.removeActor(false, false);
            } else {
               // Centres the hit effect on the footprint; the last argument is true only in state
               // 13.
               GameController.applyHitEffect(this.anchorX + (this.matrix[0] + this.matrix[2] >> 1), this.anchorY + (this.matrix[1] + this.matrix[3] >> 1), this.boundsW, this.boundsH, true, this.actionState == 13);
            }

            ++this.stateCounter;
            return 0;
         case 19:
            this.anchorX -= this.moveDX;
            this.anchorY -= this.moveDY;
            --this.actionTicks;
            if(this.actionTicks <= 0) {
               // The final snap lands exactly on the cell and absorbs any remainder lost by the >>
               // 2 in chooseAction.
               this.anchorX = GameScreen.snapToTileX(GameScreen.mainLayer, this.anchorX);
               this.anchorY = GameScreen.snapToTileY(GameScreen.mainLayer, this.anchorY);
               this.chooseAction();
            }
            break;
         case 20:
            // Uses the first four entries of animTable as mirror values per facing direction.
            this.mirror = (byte)GameController.animTable[0 + this.getFacing()];
            this.delayTicks = 0;
            this.stateFlags &= -7;
            // Tracked units: the player dismounts if mounted (bit 16384), and every other active
            // unit of kind 1, 10 or 11 among sprites 1 to 16 is killed, once, guarded by the
            // global bit 256; the unit then blinks in state 13.
            if((this.flags3 & 2) != 0) {
               if((GameController.player.stateFlags & 16384) != 0) {
                  GameController.player.dismountVehicle(true);
               }

               if((GameController.stateFlags & 256) == 0 && (this.flags3 & 2) != 0) {
                  for(int i = 0; i < 16; ++i) {
                     MapActor other;
                     if((other = (MapActor)GameController.sprites[1 + i]) != this && (other.stateFlags & 8) != 0 && (other.actorKind == 1 || other.actorKind == 10 || other.actorKind == 11)) {
                        GameController.onSpriteKilled(-1, (MapActor)null);
                        other.die();
                     }
                  }
               }

               GameController.stateFlags |= 256;
               GameController.player.stateFlags |= 2;
               setBits(this, 63, 0);
               this.actionState = 13;
               this.timer = 0;
               this.stateCounter = 1;
               // Blinks for 48 ticks before actionState 13 finishes; the ordinary death blink of
               // actionState 18 lasts 6.
               this.stateTimeout = 48;
               this.stateFlags |= 4;
            } else {
               // Other units that lack flags3 262144 and are not airborne fall with smoke every
               // other frame and slide, and on landing they explode through removeActor(true,
               // true).
               if((this.flags3 & 262144) == 0 && (this.stateFlags & 1048576) == 0 && (this.stateFlags & 2097152) == 0) {
                  if((GameController.frameCount & 1) == 0) {
                     GameController.addProjectile(0, this.anchorX + this.screenOffsetX >> 8, this.anchorY + this.screenOffsetY + this.elevation >> 8, 0, 0, 0, 3);
                  }

                  this.moveHorizontal();
                  this.pushY = 0;
                  GameController.onSpriteKilled(-1, this);
                  if(this.applyGravity()) {
                     this.removeActor(true, true);
                  }
                  break;
               }

               // Airborne or flags3 262144 units blink in state 18 instead, with a speed of 2816
               // (11.0 in 8.8).
               this.actionState = 18;
               this.timer = 0;
               this.stateCounter = 1;
               this.stateTimeout = 6;
               this.stateFlags |= 4;
               this.verticalSpeed = 2816;
            }
            break;
         case 21:
            // Once delayTicks is zero, the sway is cleared and the unit either tries an action
            // (flags2 32) or chooses again.
            if(this.delayTicks == 0) {
               this.swayX = 0;
               if((this.flags2 & 32) != 0) {
                  this.tryStartAction(roll);
               } else {
                  this.chooseAction();
               }
            }

            return 0;
         case 24: {
            this.depth = GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY >> 8);
            int dx;
            if((this.flags2 & 4096) != 0 && (GameController.stageFlags & 4096) != 0 && GameController.state != 22) {
               dx = (GameScreen.layerInfo[22 * GameScreen.mainLayer + 10] + GameScreen.layerInfo[22 * GameScreen.mainLayer + 12] - (this.boundsW >> 1) << 8) - this.anchorX;
            } else {
               dx = this.homeX - this.anchorX;
            }

            int dy = this.homeY - this.anchorY;
            // One step per tick: x moves by 2304 (9 px) when stage bit 4096 is set, otherwise 256
            // (1 px); y always moves 256. An axis counts as reached when less than a step remains,
            // e.g. dx 200 with step 256 snaps while dx 1000 moves 256.
            int step = (GameController.stageFlags & 4096) != 0?2304:256;
            if(dx / step == 0) {
               reachedX = true;
               if((this.flags2 & 4096) != 0) {
                  this.anchorX = (GameScreen.layerInfo[22 * GameScreen.mainLayer + 10] + GameScreen.layerInfo[22 * GameScreen.mainLayer + 12] - (this.boundsW >> 1) << 8);
               } else {
                  this.anchorX = this.homeX;
               }
            } else {
               this.anchorX += dx > 0?step:-step;
            }

            if(dy / 256 == 0) {
               reachedY = true;
               this.anchorY = this.homeY;
            } else {
               this.anchorY += dy > 0?256:-256;
            }

            // Arrival clears 16777216 and sets 33554432, which the state-14 override in
            // chooseAction reads.
            if(reachedX && reachedY) {
               this.stateFlags &= -16777217;
               this.stateFlags |= 33554432;
               if((this.flags2 & 512) != 0) {
                  this.actionState = 14;
               } else {
                  this.actionState = 1;
               }

               this.updateAnimation();
            }

            return 0;
         }
         default:
            break;
         }

         // Non-units only update depth here; units go on to facing, range and movement.
         if(this.actorKind != 1 && this.actorKind != 2) {
            this.depth = GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY >> 8);
            return 0;
         } else {
            // Outside the attack states the flip follows getFacing through animTable[animOffset +
            // direction].
            if(this.actionState != 6 && this.actionState != 4 && this.actionState != 5) {
               this.setModeAndFlip(this.mode, (byte)GameController.animTable[this.animOffset + this.getFacing()]);
            }

            // -4194689 clears bits 128, 256 and 4194304 (4194304 + 256 + 128 = 4194688) before
            // range is tested again.
            this.stateFlags &= -4194689;
            // Distances are in whole pixels: 30 and 40 give distSq 2500, inside a range column of
            // 60 (3600).
            int distX = Math.abs((this.anchorX >> 8) - (GameController.player.anchorX >> 8));
            int distY = Math.abs((this.anchorY >> 8) - (GameController.player.anchorY >> 8));
            int distSq = distX * distX + distY * distY;
            // Column 2 is the sight radius that sets bit 128; inside it, the box matrix[4..7]
            // overlapping the player's footprint, or column 3 as a second radius when that box is
            // empty, sets the in-range bits 256 and 4194304.
            short range = GameController.unitStats[this.unitIndex * 16 + 2];
            if(distSq < range * range) {
               this.stateFlags |= 128;
               if(this.matrix[4] != this.matrix[6]) {
                  if(GameController.player.anchorX + GameController.player.matrix[2] >= this.anchorX + this.matrix[4] && GameController.player.anchorY + GameController.player.matrix[3] >= this.anchorY + this.matrix[5] && GameController.player.anchorX + GameController.player.matrix[0] <= this.anchorX + this.matrix[6] && GameController.player.anchorY + GameController.player.matrix[1] <= this.anchorY + this.matrix[7]) {
                     this.stateFlags |= 4194304;
                     this.stateFlags |= 256;
                  }
               } else {
                  range = GameController.unitStats[this.unitIndex * 16 + 3];
                  if(distSq < range * range) {
                     this.stateFlags |= 4194304;
                     this.stateFlags |= 256;
                  }
               }
            }

            // First sight sets the chase bit 32, which getFacing and selectDirection read, and
            // refreshes the animation.
            if((this.stateFlags & 128) != 0 && (this.stateFlags & 32) == 0) {
               this.stateFlags |= 32;
               this.updateAnimation();
            }

            if(this.cooldown < 0) {
               this.cooldown = 0;
            }

            if(this.actionState != 1) {
               // Walking moves along the mode bit at the speed column in 8.8 (zero while delayed)
               // and keeps the anchor inside the layer size in columns 4 and 5.
               if(this.actionState == 2 && (this.stateFlags & 16) == 0) {
                  int stepY = 0;
                  int stepX = 0;
                  if(this.delayTicks > 0) {
                     this.moveDY = 0;
                     this.moveDX = 0;
                  } else {
                     this.moveDX = this.moveDY = GameController.unitStats[this.unitIndex * 16 + 4] << 8;
                  }

                  if((this.mode & 1) != 0) {
                     stepY = -this.moveDY;
                  } else if((this.mode & 4) != 0) {
                     stepY = this.moveDY;
                  }

                  if((this.mode & 8) != 0) {
                     stepX = -this.moveDX;
                  } else if((this.mode & 2) != 0) {
                     stepX = this.moveDX;
                  }

                  // Example: a 16-px tile gives 4096, and speed 2 moves 512 per tick, so the unit
                  // moves on eight ticks and snaps on the ninth.
                  this.stepRemaining -= this.moveDX;
                  if(this.stepRemaining >= 0) {
                     this.anchorX += stepX;
                     this.anchorY += stepY;
                     if(this.anchorX < 0) {
                        this.anchorX = 0;
                     } else if(this.anchorX > GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] << 8) {
                        this.anchorX = GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] << 8;
                     }

                     if(this.anchorY < 0) {
                        this.anchorY = 0;
                     } else if(this.anchorY > GameScreen.layerInfo[22 * GameScreen.mainLayer + 5] << 8) {
                        this.anchorY = GameScreen.layerInfo[22 * GameScreen.mainLayer + 5] << 8;
                     }
                  } else {
                     this.anchorX = GameScreen.snapToTileX(GameScreen.mainLayer, this.anchorX);
                     this.anchorY = GameScreen.snapToTileY(GameScreen.mainLayer, this.anchorY);
                     this.stepRemaining = 0;
                     if((this.stateFlags & 256) != 0 && this.tryStartAction(roll)) {
                        this.chooseAction();
                     }

                     if((this.stateFlags & 32) == 0) {
                        --this.actionTicks;
                        if(this.actionTicks <= 0) {
                           this.actionTicks = GameScreen.randomInRange(2, 6);
                           this.timer = GameScreen.randomInRange(0, 16);
                           this.actionState = 1;
                        }
                     }

                     if(this.actionState == 2) {
                        // facing * 4 selects the directionOrders row for the current facing.
                        this.selectDirection(this.facing * 4, roll, this.facing);
                     }
                  }

                  this.updateAnimation();
               }
            } else {
               // Idle: cooldown and timer both count down; when the timer ends the unit walks next
               // unless the player is in range, and an expired cooldown with the player in range
               // tries an action.
               --this.cooldown;
               --this.timer;
               if(this.timer <= 0) {
                  if((this.stateFlags & 4194304) == 0) {
                     this.stateFlags |= 16384;
                  }

                  this.chooseAction();
               } else if(this.cooldown <= 0 && (this.stateFlags & 256) != 0) {
                  this.tryStartAction(roll);
               }
            }

            this.depth = GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY >> 8);
            return 0;
         }
      } else {
         return 0;
      }
   }
   /**
    * Each byte of actions holds one candidate: 2 is a summon (flags3 16 or 32) and 1 an attack
    * (flags3 1024); with both, roll 7 gives 7 % 2 = 1, reading the second byte, the attack.
    */
   public final boolean tryStartAction(int roll) {
      boolean started = false;
      // The summon limit is 2 with global bit 1024 and flags3 536870912, otherwise 6; a flags3 16
      // unit with a count of 4 passes since 4 + 1 < 6.
      int summonLimit = (GameController.stateFlags & 1024) != 0 && (this.flags3 & 536870912) != 0?2:6;
      int actions = 0;
      int actionCount = 0;
      int shift = 0;
      // Returns false at once while bit 134217728 from checkLanding is set.
      if((this.stateFlags & 134217728) != 0) {
         return false;
      } else {
         boolean enemyAlive = GameController.hasLivingEnemy();
         if((this.flags3 & 48) != 0 && GameController.countDefeatedEnemies() + ((this.flags3 & 32) != 0?6:1) < summonLimit && enemyAlive && (this.stateFlags & 65536) == 0) {
            actions = 2;
            shift += 8;
            ++actionCount;
         }

         if((this.flags3 & 1024) != 0) {
            actions |= 1 << shift;
            ++actionCount;
         }

         if(actionCount > 0) {
            // one candidate action per byte, picked by the roll
            switch(actions >> (roll % actionCount << 3) & 255) {
            case 1:
               if(GameController.animTable[this.animBase + 5] != -1) {
                  this.actionState = 4;
                  started = true;
               }
               break;
            case 2:
               if(GameController.animTable[this.animBase + 6] != -1) {
                  // With global bit 1024 set, a summon is refused once countDefeatedEnemies()
                  // reaches 2.
                  if((GameController.stateFlags & 1024) != 0) {
                     if((GameController.stateFlags & 1024) == 0 || GameController.countDefeatedEnemies() >= 2) {
                        break;
                     }
                  }

                  this.actionState = 6;
                  started = true;
               }
            }
         }

         // Bit 8388608 makes updateAnimation restart the sequence even if it is unchanged.
         if(started) {
            this.stateFlags |= 8388608;
            this.updateAnimation();
            this.cooldown = 16 * GameController.unitStats[this.unitIndex * 16 + 7];
         }

         return started;
      }
   }
   /**
    * Spawns column-9 units near the actor, up to six; nothing spawns when countDefeatedEnemies()
    * is 6 or more, but the cooldown is reset either way.
    */
   public final void wander(int roll) {
      short shotType = GameController.unitStats[this.unitIndex * 16 + 9];
      if(GameController.countDefeatedEnemies() < 6) {
         int packed = this.getPackedPoint(1);
         // The high half of the packed point is the x offset in pixels and the low half the y
         // offset: 0x0010FFF8 gives 4096 and -2048 in 8.8.
         int offsetX = packed >> 16 << 8;
         int offsetY = (short)packed << 8;
         if(offsetX == offsetY && offsetX == 0) {
            offsetX = this.matrix[12];
            offsetY = this.matrix[13];
         }

         int targetX = offsetX + this.anchorX;
         int targetY = offsetY + this.anchorY;
         if(targetX < 0) {
            targetX = 0;
         } else if(targetX >= GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] << 8) {
            // The clamp stops one pixel inside the layer width.
            targetX = GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] - 1 << 8;
         }

         if(targetY < 0) {
            targetY = 0;
         } else if(targetY >= GameScreen.layerInfo[22 * GameScreen.mainLayer + 5] << 8) {
            targetY = GameScreen.layerInfo[22 * GameScreen.mainLayer + 5] - 1 << 8;
         }

         // up to six spawns, stopping on failure or after one when flag 16 is set
         for(int attempt = 0; attempt < 6; ++attempt) {
            if(GameController.spawnActor(targetX, targetY, 1, -1, shotType, -1, false) == -1 || (this.flags3 & 16) != 0) {
               break;
            }
         }
      }

      this.cooldown = 16 * GameController.unitStats[this.unitIndex * 16 + 7];
   }
   /**
    * Chasing units face the player; flags3 268435456 always faces 1; flags3 4096 and the dying
    * state keep the stored facing.
    */
   public final int getFacing() {
      int direction;
      if((this.stateFlags & 32) != 0 && (this.flags3 & 4096) == 0 && (this.flags3 & 268435456) == 0 && this.actionState != 20) {
         direction = this.directionTo(GameController.player.anchorX, GameController.player.anchorY);
      } else if((this.flags3 & 268435456) != 0) {
         direction = 1;
      } else {
         direction = this.facing;
      }

      return direction;
   }

   /**
    * Result of computeBonus from column 6 and spriteCols column 1, capped at a quarter of the
    * player's maxHitPoints (200 gives 50) unless flags3 128 or stateFlags 1024 is set.
    */
   public final int computeRange(int value) {
      int range = GameController.computeBonus(GameController.unitStats[this.unitIndex * 16 + 6], GameController.spriteCols[this.unitIndex * 4 + 1], value, -1, (this.flags3 & 2) != 0, 1);
      if((this.flags3 & 128) == 0 && range > GameController.player.maxHitPoints >> 2 && (this.stateFlags & 1024) == 0) {
         range = GameController.player.maxHitPoints >> 2;
      }

      return range;
   }

   /**
    * The larger axis wins and ties go to x: a target 5 px right and 5 px down gives equal sizes,
    * so 1 (larger x).
    */
   public final int directionTo(int x, int y) {
      int dx = this.anchorX - x;
      int dy = this.anchorY - y;
      if(Math.abs(dx) < Math.abs(dy)) {
         if(dy > 0) {
            return 0;
         } else {
            return 2;
         }
      } else if(dx > 0) {
         return 3;
      } else {
         return 1;
      }
   }

   /**
    * Maps the actionState to an action slot; a slot without a sequence falls back to slot 0, and the
    * sequence restarts only when it changes or bit 8388608 asks for it.
    */
   public final void updateAnimation() {
      int action;
      short sequence;
      if((this.flags2 & 1) != 0) {
         // flags2 1 units use state value 28 minus cellRecords[0] as their action slot.
         action = GameController.readStateValue(28) - GameController.cellRecords[0];
      } else {
         switch(this.actionState) {
         case 2:
         case 19:
         case 23:
         case 24:
            action = 1;
            break;
         case 3:
         case 12:
            action = 2;
            break;
         case 4:
            action = 5;
            break;
         case 6:
            action = 6;
            break;
         case 11:
            action = 4;
            break;
         case 14:
            action = 2;
            break;
         case 20:
            action = 2;
            break;
         default:
            action = 0;
         }
      }

      int direction = this.getFacing();
      // Example: animBase 20 in state 11 reads animTable[24]; if that is -1, animTable[20] is
      // used.
      if((sequence = GameController.animTable[this.animBase + action]) == -1) {
         sequence = GameController.animTable[this.animBase + 0];
      }

      // The sequence is set again only if it differs from what getFrameEnd reports, or if bit
      // 8388608 forces it.
      if(getFrameEnd(this) != sequence || (this.stateFlags & 8388608) != 0) {
         this.stateFlags &= -8388609;
         this.setModeAndFlip(this.mode, (byte)GameController.animTable[this.animOffset + direction]);
         this.setSequence(sequence);
      }
   }

   final boolean isWalkable(int x, int y) {
      int tile;
      // Tiles 3 and 4 block unless flags2 bit 32768 is set; a block sets bits 67108864 and 1048576
      // (68157440) and returns false.
      if((tile = GameScreen.getTileAt(GameScreen.mainLayer, x, y, false)) != 3 && tile != 4 || (this.flags2 & '耀') != 0) {
         return true;
      }

      this.stateFlags |= 68157440;
      return false;
   }

   /**
    * Starts with every bit set and clears bit 4 for the current cell and bits 0 to 3 for the cells
    * above, right, below and left when free: occupancy low bits zero and a tile value of 4 or
    * more.
    */
   public final int getBlockedDirs(int slot, int x, int y) {
      int blockedDirs = -1;
      int base = 22 * slot;
      int col = (x >> 8) / GameScreen.layerInfo[base + 6];
      int row = (y >> 8) / GameScreen.layerInfo[base + 7];
      if(col < GameScreen.layerInfo[base + 1] && row < GameScreen.layerInfo[base + 2]) {
         if((GameScreen.occupancy[row * GameScreen.layerInfo[base + 1] + col] & 3) == 0 && (GameScreen.getTileAt(GameScreen.mainLayer, col, row, true) >= 4 || (this.flags2 & '耀') != 0)) {
            blockedDirs = -17;
         }
      }

      // Row above the cell: bit 0.
      if(--row >= 0) {
         if((GameScreen.occupancy[row * GameScreen.layerInfo[base + 1] + col] & 3) == 0 && (GameScreen.getTileAt(GameScreen.mainLayer, col, row, true) >= 4 || (this.flags2 & '耀') != 0)) {
            blockedDirs &= -2;
         }
      }

      // row + 2 is the row below: bit 2.
      row += 2;
      if(row < GameScreen.layerInfo[base + 2]) {
         if((GameScreen.occupancy[row * GameScreen.layerInfo[base + 1] + col] & 3) == 0 && (GameScreen.getTileAt(GameScreen.mainLayer, col, row, true) >= 4 || (this.flags2 & '耀') != 0)) {
            blockedDirs &= -5;
         }
      }

      // Back to the middle row, one column right: bit 1.
      --row;
      ++col;
      if(row >= 0 && col < GameScreen.layerInfo[base + 1]) {
         if((GameScreen.occupancy[row * GameScreen.layerInfo[base + 1] + col] & 3) == 0 && (GameScreen.getTileAt(GameScreen.mainLayer, col, row, true) >= 4 || (this.flags2 & '耀') != 0)) {
            blockedDirs &= -3;
         }
      }

      // col - 2 is the column to the left: bit 3.
      col -= 2;
      if(row >= 0 && col >= 0 && col < GameScreen.layerInfo[base + 1]) {
         if((GameScreen.occupancy[row * GameScreen.layerInfo[base + 1] + col] & 3) == 0 && GameScreen.getTileAt(GameScreen.mainLayer, col, row, true) >= 4) {
            blockedDirs &= -9;
         }
      }

      return blockedDirs;
   }
   public final void selectDirection(int orderBase, int roll, int fallbackHeading) {
      this.blockedDirBits = this.getBlockedDirs(GameScreen.mainLayer, this.anchorX, this.anchorY);
      this.stateFlags &= -65;
      // Every step length is one tile height from layerInfo column 7, in 8.8.
      this.stepRemaining = GameScreen.layerInfo[22 * GameScreen.mainLayer + 7] << 8;
      byte direction;
      if((this.stateFlags & 32) == 0) {
         // Wandering takes the first free entry of the order row, starting at index 0, or at 1
         // when roll % 6 is 0; roll 12 tries entries 1, 2, 3 and then 0.
         int start = roll % 6 == 0?1:0;
         byte first = GameController.directionOrders[orderBase + (start + 0) % 4];
         byte second = GameController.directionOrders[orderBase + (start + 1) % 4];
         byte third = GameController.directionOrders[orderBase + (start + 2) % 4];
         byte fourth = GameController.directionOrders[orderBase + (start + 3) % 4];
         if((this.blockedDirBits & 1 << first) == 0) {
            direction = first;
         } else if((this.blockedDirBits & 1 << second) == 0) {
            direction = second;
         } else if((this.blockedDirBits & 1 << third) == 0) {
            direction = third;
         } else if((this.blockedDirBits & 1 << fourth) == 0) {
            direction = fourth;
         } else {
            direction = -1;
         }
      } else {
         // chase: head for the centre of the player's cell
         int targetX = (GameController.player.anchorX >> 8) / GameScreen.layerInfo[22 * GameScreen.mainLayer + 6] * GameScreen.layerInfo[22 * GameScreen.mainLayer + 6] + (GameScreen.layerInfo[22 * GameScreen.mainLayer + 6] >> 1) << 8;
         int targetY = (GameController.player.anchorY >> 8) / GameScreen.layerInfo[22 * GameScreen.mainLayer + 7] * GameScreen.layerInfo[22 * GameScreen.mainLayer + 7] + (GameScreen.layerInfo[22 * GameScreen.mainLayer + 7] >> 1) << 8;
         int distX = Math.abs(this.anchorX - targetX);
         int distY = Math.abs(this.anchorY - targetY);
         // Within one tile height of the target cell's centre on both axes, the chaser stops.
         if(distX < this.stepRemaining && distY < this.stepRemaining) {
            direction = -1;
         } else {
            int secondary;
            int tertiary;
            int primary;
            int last;
            // A mostly horizontal gap with an even roll tries the x direction toward the player
            // first, then the y directions, and stepping away last.
            if(distX > distY && (roll & 1) == 0) {
               if(this.anchorY < GameController.player.anchorY) {
                  secondary = 2;
                  tertiary = 0;
               } else {
                  secondary = 0;
                  tertiary = 2;
               }

               if(this.anchorX < GameController.player.anchorX) {
                  primary = 1;
                  last = 3;
               } else {
                  primary = 3;
                  last = 1;
               }
            } else {
               if(this.anchorX < GameController.player.anchorX) {
                  secondary = 1;
                  tertiary = 3;
               } else {
                  secondary = 3;
                  tertiary = 1;
               }

               if(this.anchorY < GameController.player.anchorY) {
                  primary = 2;
                  last = 0;
               } else {
                  primary = 0;
                  last = 2;
               }
            }

            if((this.blockedDirBits & 1 << primary) == 0) {
               direction = (byte)primary;
            } else if((this.blockedDirBits & 1 << secondary) == 0) {
               direction = (byte)secondary;
            } else if((this.blockedDirBits & 1 << tertiary) == 0) {
               direction = (byte)tertiary;
            } else if((this.blockedDirBits & 1 << last) == 0) {
               direction = (byte)last;
            } else {
               direction = -1;
            }
         }
      }

      // With no free direction the unit idles in state 1 for 10, 15 or 20 ticks and sets bit 64.
      if(direction == -1) {
         this.stateFlags |= 64;
         this.stepRemaining = 0;
         this.heading = fallbackHeading;
         this.actionState = 1;
         this.timer = 10 + 5 * (roll % 3);
      } else {
         this.facing = direction;
         // mode holds one direction bit (1, 2, 4 or 8), which state 2 turns into a step.
         this.mode = (byte)(1 << direction);
      }

      // Only the flags this call may set matter; its return value is unused.
      this.isWalkable(this.anchorX, this.anchorY);
   }
   /**
    * Returns true once the push has decayed to 32 or less and is zeroed; for example 300 becomes
    * 44, then 32, then 0.
    */
   public final boolean moveHorizontal() {
      boolean stopped = false;
      if(this.pushX >= 3072) {
         this.pushX = 3072;
      } else if(this.pushX <= -3072) {
         this.pushX = -3072;
      }

      int nextX = this.anchorX + this.pushX;
      // The push reverses when the next x is occupied or reaches the view's left (column 10) or
      // right (10 + 12) edge, unless flags3 134217728; the actor stays put this tick.
      if(GameScreen.getOccupancy(GameScreen.mainLayer, nextX, this.anchorY) != 0 || nextX >> 8 <= GameScreen.layerInfo[22 * GameScreen.mainLayer + 10] && (this.flags3 & 134217728) == 0 || nextX >> 8 >= GameScreen.layerInfo[22 * GameScreen.mainLayer + 10] + GameScreen.layerInfo[22 * GameScreen.mainLayer + 12] && (this.flags3 & 134217728) == 0) {
         nextX = this.anchorX;
         this.pushX = -this.pushX;
      }

      if(nextX < 0) {
         nextX = 0;
      } else if(nextX >= GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] << 8) {
         nextX = GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] - 1 << 8;
      }

      this.anchorX = nextX;
      // A blocking tile stops both pushes.
      if(!this.isWalkable(this.anchorX, this.anchorY)) {
         this.pushX = 0;
         this.pushY = 0;
      }

      if(this.pushX != 0) {
         if(Math.abs(this.pushX) <= 32) {
            stopped = true;
            this.pushX = 0;
         } else {
            this.checkHitboxes(6);
            if(Math.abs(this.pushX) - 256 < 32) {
               this.pushX = this.pushX > 0?32:-32;
            } else {
               this.pushX -= this.pushX > 0?256:-256;
            }
         }
      }

      return stopped;
   }

   /**
    * Returns true on reaching the target or any layer edge; when one axis is within 8 units (1/32
    * px), only the other axis moves, by up to half the speed.
    */
   final boolean moveTowards(int targetX, int targetY, int speed) {
      boolean arrived = false;
      int x = this.anchorX;
      int y = this.anchorY;
      int dx = targetX - x;
      int dy = targetY - y;
      int signX = dx < 0?-1:1;
      int signY = dy < 0?-1:1;
      int distX = Math.abs(dx);
      int distY = Math.abs(dy);
      if(distX == 0 && distY == 0) {
         arrived = true;
      } else if(distX < 8) {
         int step = Math.min(distY, speed >> 1);
         if(distY != 0) {
            y += step * signY;
         }
      } else if(distY < 8) {
         int step = Math.min(distX, speed >> 1);
         if(distX != 0) {
            x += step * signX;
         }
      } else {
         // Bresenham walk in whole-pixel steps, limited by the speed budget
         int walkX = this.anchorX;
         int walkY = this.anchorY;
         int stepX = x > targetX?-256:256;
         int stepY = y > targetY?-256:256;
         // Each whole-pixel axis step costs one unit of budget, and x and y keep the position from
         // before each step, so speed 1536 allows at most six axis steps and ends one step behind
         // the walker.
         int budget = speed >> 8;
         if(distX >= distY) {
            int errMinor = distY << 1;
            int errDiag = errMinor - (distX << 1);
            int err = errMinor - distX;

            while(distX >= 0 && budget > 0) {
               x = walkX;
               y = walkY;
               walkX += stepX;
               --budget;
               if(err > 0) {
                  walkY += stepY;
                  --budget;
                  err += errDiag;
               } else {
                  err += errMinor;
               }

               --distX;
            }

            // Arrival is judged on the major axis; once it reaches or passes the target, the minor
            // axis snaps to the target.
            if(stepX > 0) {
               if(x >= targetX) {
                  arrived = true;
                  y = targetY;
               }
            } else if(x <= targetX) {
               arrived = true;
               y = targetY;
            }
         } else {
            int errMinor = distX << 1;
            int errDiag = errMinor - (distY << 1);
            int err = errMinor - distY;

            while(distY >= 0 && budget > 0) {
               x = walkX;
               y = walkY;
               walkY += stepY;
               --budget;
               if(err > 0) {
                  walkX += stepX;
                  --budget;
                  err += errDiag;
               } else {
                  err += errMinor;
               }

               --distY;
            }

            if(stepY > 0) {
               if(y >= targetY) {
                  arrived = true;
                  x = targetX;
               }
            } else if(y <= targetY) {
               arrived = true;
               x = targetX;
            }
         }
      }

      // Any layer edge also counts as arrival, so callers stop pulling.
      if(x <= 0) {
         arrived = true;
      } else if(x >= GameScreen.layerInfo[22 * GameScreen.mainLayer + 4] << 8) {
         arrived = true;
      }

      if(y <= 0) {
         arrived = true;
      } else if(y >= GameScreen.layerInfo[22 * GameScreen.mainLayer + 5] << 8) {
         arrived = true;
      }

      this.anchorX = x;
      this.anchorY = y;
      this.depth = GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY >> 8);
      return arrived;
   }
   /**
    * Draws only for actorKind 2 or for a blinking flags3 131072 unit, and never while sinking
    * (67108864).
    */
   public final void drawShadow(Graphics g) {
      if((this.stateFlags & 8) == 0) {
         return;
      } else {
         boolean blinkShadow = (this.flags3 & 131072) != 0 && (this.stateFlags & 1) != 0;
         this.posX = GameScreen.layerScreenXFixed(GameScreen.mainLayer, this.anchorX);
         this.posY = GameScreen.layerScreenYFixed(GameScreen.mainLayer, this.anchorY);
         if((this.stateFlags & 67108864) == 0) {
            if(this.actorKind != 2 && !blinkShadow) {
               return;
            }

            // posX and posY are 8.8 screen positions; the image's top-left goes 8 px left of and 3
            // px above the anchor, with anchor 20 being Graphics.TOP | Graphics.LEFT.
            int drawX = GameScreen.viewOffsetX + (this.posX >> 8) - 8;
            int drawY = GameScreen.viewOffsetY + (this.posY >> 8) - 3;
            g.drawImage(GameController.hudImages[1].images[0], drawX + GameScreen.shakeX, drawY + GameScreen.shakeY, 20);
         }
      }
   }
   public final void paint(Graphics g) {
      if((this.stateFlags & 8) == 0) {
         return;
      } else {
         // Screen position is set before super.paint draws the sprite from it.
         this.posX = GameScreen.layerScreenXFixed(GameScreen.mainLayer, this.anchorX);
         this.posY = GameScreen.layerScreenYFixed(GameScreen.mainLayer, this.anchorY);
         super.paint(g);
         if(this.actorKind == 1) {
            if(this.actionState == 14 && (this.flags2 & 524288) == 0) {
               // In state 14, units without flags2 524288 get an overlay above the head whose
               // frame alternates with frameCount.
               GameScreen.drawSpriteFrame(g, GameScreen.layerScreenX(GameScreen.mainLayer, this.anchorX >> 8), GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY + this.elevation >> 8) - this.boundsH, 88, GameController.frameCount & 1, -1, true, 0, (byte[])GameScreen.cacheObjects[GameController.spriteSlots[1]]);
            }

            if((this.flags2 & 1024) != 0) {
               // flags2 1024 draws a filled bar as tall as the unit, from the view's left edge to
               // the unit's screen x, only when that width is positive.
               int barHeight = this.boundsH;
               int barY = GameScreen.layerScreenY(GameScreen.mainLayer, this.anchorY >> 8) - barHeight + GameScreen.viewOffsetY + 1;
               int barWidth;
               if((barWidth = GameScreen.layerScreenX(GameScreen.mainLayer, this.anchorX >> 8) + 1) > 0) {
                  g.setColor(19141);
                  g.fillRect(GameScreen.viewOffsetX, barY, barWidth, barHeight);
               }
            }
         }

      }
   }

   public final int getPower() {
      return GameController.spriteCols[this.unitIndex * 4 + 0];
   }

   public final void toggleFacing() {
      // Bit 32768 holds the current shake side; each toggle moves swayX by 768 so consecutive
      // calls cancel out.
      this.stateFlags ^= '耀';
      if((this.stateFlags & '耀') != 0) {
         this.swayX += 768;
      } else {
         this.swayX -= 768;
      }

   }
   /**
    * Uses matrix[8..11] when it is a real box, otherwise the footprint; a hit on a flags2 16777216
    * unit sets a 6-tick delay.
    */
   public final void checkHitboxes(int hitType) {
      int offset = 0;
      if(this.matrix[8] != this.matrix[10]) {
         offset = 8;
      }

      if(GameController.player.resolveCollisions(this.anchorX + this.matrix[offset + 0], this.anchorY + this.matrix[offset + 1], this.anchorX + this.matrix[offset + 2], this.anchorY + this.matrix[offset + 3], this, hitType) && (this.flags2 & 16777216) != 0) {
         this.delayTicks = 6;
      }

   }
   /**
    * elevation is 8.8, with 0 as the ground and negative values airborne; returns true when at or
    * below ground.
    */
   public final boolean applyGravity() {
      this.verticalSpeed -= 128;
      int topY;
      // Movement is held still while the player has bits 128 and 16777216, except for dying
      // actors.
      if((GameController.player.stateFlags & 128) == 0 || (GameController.player.stateFlags & 16777216) == 0 || (this.stateFlags & 131072) != 0) {
         topY = this.elevation - this.verticalSpeed - (this.boundsH << 8) + this.anchorY;
         // In state 11 or while bouncing, the sprite's top stops at the play area's top edge,
         // GameScreen.areaY.
         if((topY = GameScreen.layerScreenYFixed(GameScreen.mainLayer, topY) >> 8) < GameScreen.areaY && (this.actionState == 11 || (this.stateFlags & 1048576) != 0)) {
            this.elevation -= topY - GameScreen.areaY;
         } else {
            this.elevation -= this.verticalSpeed;
         }
      }

      if(this.elevation >= 0) {
         // Sinking actors keep their elevation and die once it passes their height in 8.8, unless
         // already dying or flags2 32768 is set.
         if((this.stateFlags & 67108864) != 0 && (this.flags2 & '耀') == 0) {
            if(this.elevation > this.boundsH << 8 && (this.stateFlags & 131072) == 0) {
               this.die();
               this.stateFlags &= -67108865;
               return false;
            }
         } else {
            this.elevation = 0;
         }

         return true;
      } else {
         return false;
      }
   }
}
