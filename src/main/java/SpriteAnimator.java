import javax.microedition.lcdui.Graphics;

class SpriteAnimator {
   public byte[] frameData; // animation data
   public int flags; // animation flags bitmask
   public int mirror; // mirror bits: 2 horizontal, 1 vertical
   protected int frameOffset; // offset of the current sequence
   private int headerOffset; // frame header data offset
   public int frameFlags; // frame flags bitmask
   public int frameIndex; // current frame index
   protected int frameTick; // current frame tick
   protected int frameTiming; // packed frame timing: length, done tick, x step, y step
   protected int offsetX;
   protected int offsetY;
   protected int accumX; // frame movement offset x pixels
   protected int accumY; // frame movement offset y pixels
   private int partsOffset; // start of frame parts
   private int pointsOffset; // start of frame points
   private int extrasOffset; // start of frame extras
   private int hitOffset; // start of hitrect
   private int hurtOffset; // start of hurtrect
   public int[] matrix; // 8-bit fixed point: hitRect at 0, hurtRect at 4, point 0 at 8 (x1, y1, x2, y2), anchor xy at 12
   public int boundsX;
   public int boundsY;
   public int boundsW;
   public int boundsH;
   public int activeMask; // part mask bits to show/hide animation parts/layers
   public int anchorX;
   public int anchorY;
   public int swayX;
   public int elevation;
   public int screenOffsetX;
   public int screenOffsetY;
   public int heading;
   public int posX; // fixed point, 8 fraction bits
   public int posY; // fixed point, 8 fraction bits
   public int moveDX;
   public int moveDY;
   public byte mode; // transform mode
   public int stateFlags; // state bits: 1 visible, 4 paused
   public int bits; // custom data bitmask
   public int hitPoints;
   public int timer;
   public int actionState;
   public int actorKind;
   public int spriteIndex;
   public int spawnSlot;

   public SpriteAnimator() {
      this.clearData();
      this.matrix = new int[14];
      // mode 4 is overwritten by setDefaults with 2. matrix must exist before any updateMatrix
      // call.
      mode = 4;
      setDefaults();
   }

   public void applySpawnParams(int[] params) {
   }

   public void onDestroy() {
   }

   public void onClear(boolean force) {
   }

   public final void resetState(int keepFlags) {
      flags &= keepFlags;
      mirror = 0;
      frameOffset = -1;
      headerOffset = 0;
      frameFlags = 0;
      frameIndex = 0;
      frameTick = 1;
      activeMask = -1;
      // Default timing: length 1, done tick 0, no movement, so isAnimationDone stays false until
      // timing is loaded.
      frameTiming = 0x1000000;
      offsetY = 0;
      offsetX = 0;
      accumY = 0;
      accumX = 0;
      pointsOffset = 0;
      extrasOffset = 0;
      partsOffset = 0;
   }

   public final void release() {
      this.clearData();
      this.matrix = null;
   }

   public final void clearData() {
      this.frameData = null;
      resetState(0);
   }

   public static final boolean isAnimationDone(SpriteAnimator poseData) {
      // Done means frameTick equals the done-tick byte (bits 16-23), not the end of the frame.
      if ((poseData.frameTiming >> 16 & 0xff) == poseData.frameTick) return true;

      return false;
   }

   public static final int getFrameEnd(SpriteAnimator poseData) {
      // Inverse of setSequence: with base = 1 + frameData[0] * 2 and 4 bytes per sequence entry,
      // this returns (frameOffset - base) >> 2, the current sequence index. After resetState,
      // frameOffset is -1, so the result is negative.
      return poseData.frameOffset - (1 + (poseData.frameData[0] << 1)) >> 2;
   }

   public static final boolean isFinished(SpriteAnimator poseData) {
      if ((poseData.flags & 1) != 0) return true;

      return false;
   }

   public final void loadFrame(int frameIndex) {
      int frameCount = this.frameData[this.frameOffset + 1] & 0xff;
      int frameOffset = this.frameOffset + 2 + (frameIndex << 1);
      this.headerOffset = this.frameOffset + ((this.frameData[frameOffset + 1] & 0xff) << 8) + (this.frameData[frameOffset] & 0xff);
      this.frameFlags = this.frameData[this.headerOffset + 0];
      int partCount = this.frameData[this.headerOffset + 1] & 0xff;
      int pointCount = this.frameData[this.headerOffset + 2] & 0xff;
      int extraCount = this.frameData[this.headerOffset + 3] & 0xff;
      this.partsOffset = this.headerOffset + 4;
      this.pointsOffset = this.partsOffset + (partCount * 7 /* bytes size for body */);
      this.extrasOffset = this.pointsOffset + (pointCount * 5 /* bytes size for body */);
      if ((this.frameFlags & 2 /* movable frame bit */) != 0) {
         // The four timing bytes follow the extras. Byte 0 is the frame length in ticks, byte 1 is
         // the done tick, and bytes 2 and 3 are the signed x and y steps per tick. For bytes 3, 2,
         // 1, 0xFF the frame lasts 3 ticks, is done at tick 2, and moves +1 x and -1 y each tick.
         this.frameTiming = (this.frameData[this.extrasOffset + (extraCount * 3 /* bytes size for body */)] << 24) + (this.frameData[this.extrasOffset + (extraCount * 3 /* bytes size for body */) + 1] << 16) + ((this.frameData[this.extrasOffset + (extraCount * 3 /* bytes size for body */) + 2] & 255) << 8) + (this.frameData[this.extrasOffset + (extraCount * 3 /* bytes size for body */) + 3] & 0xff);
      } else {
         this.frameTiming = 0x1000000;
      }

      this.frameIndex = frameIndex;
      this.frameTick = 1;
      this.offsetY = 0;
      this.offsetX = 0;
      this.accumY = 0;
      this.accumX = 0;
      flags &= -2 /* clear animation done bit */;
      // frameIndex is reused as a pointer to the word after the frame offset table. That
      // little-endian word plus the pointer gives the rect block, and the +2 below skips the word
      // itself.
      int hitRectOffset = (frameIndex = this.frameOffset + 2 + (frameCount << 1)) + (((this.frameData[frameIndex + 1] & 0xff) << 8) + (this.frameData[frameIndex] & 0xff));
      hitRectOffset += 2;
      if ((this.frameData[this.frameOffset + 0] & 2 /* has hitRect bit */) != 0) {
         this.hitOffset = hitRectOffset;
         flags |= 2 /* has non-zero hitRect bit */;
         if ((this.frameData[hitRectOffset + 0] & 4 /* hitRect follows accumulated x bit */) != 0
                 || (this.frameData[hitRectOffset + 0] & 8 /* hitRect follows accumulated y bit */) != 0) {
            flags |= 8 /* hitRect needs update every tick */;
         }

         // Each rect takes 5 bytes (flags, x, y, half width, half height), so the hurt rect, when
         // present, starts right after the hit rect.
         hitRectOffset += 5;
      } else {
         // -11 clears flag bits 2 and 8 together, so a sequence without a hit rect never keeps the
         // per-tick update bit from an earlier one.
         flags &= -11 /* clear non-zero hitRect/moving hitRect bits*/;
      }

      if ((this.frameData[this.frameOffset + 0] & 4 /* has hurtRect bit */) != 0) {
         this.hurtOffset = hitRectOffset;
         flags |= 4 /* has non-zero hurtRect bit */;
         if ((this.frameData[hitRectOffset + 0] & 4 /* hurtRect follows accumulated x bit */) != 0
                 || (this.frameData[hitRectOffset + 0] & 8 /* hurtRect follows accumulated y bit */) != 0) {
            flags |= 16 /* hurtRect needs update every tick */;
         }
      } else {
         // -21 clears flag bits 4 and 16 for the same reason on the hurt rect side.
         flags &= -21 /* clear non-zero hurtRect/moving hurtRect bits*/;
      }

   }

   public final boolean setSequence(int frameIndex) {
      int base = 1 + (this.frameData[0] << 1);
      // Reselecting the current sequence restarts it only if it does not loop. A looping sequence
      // keeps playing from where it is.
      if (this.frameOffset == base + (frameIndex << 2)) {
         if ((this.frameData[this.frameOffset + 0] & 1 /* loop bit */) == 0) {
            this.loadFrame(0);
         }
      } else {
         this.frameOffset = base + (frameIndex << 2);
         loadFrame(0);
      }

      // Forced, because a new frame can change both rects even when flags 8 and 16 are clear.
      updateMatrix(true);
      if ((this.frameTiming >> 16 & 0xff) == this.frameTick) {
         return true;
      } else {
         return false;
      }
   }

   public final void paintFrame(Graphics graphics, int anchorX, int anchorY) {
      int partCount;
      // With no parts, the bounds fields keep their values from the last painted frame.
      if ((partCount = this.frameData[this.headerOffset + 1 /* get partCount */] & 0xff) == 0) {
         return;
      }

      // boundsW and boundsH collect the right and bottom edges here, then become sizes once all
      // parts are drawn.
      this.boundsX = Integer.MAX_VALUE;
      this.boundsY = Integer.MAX_VALUE;
      this.boundsW = -1;
      this.boundsH = -1;
      int baseX = anchorX + GameScreen.viewOffsetX;
      int baseY = anchorY + GameScreen.viewOffsetY;
      int ptr = this.partsOffset;
      int i = 0;

      while (i < partCount) {
         if ((this.activeMask & 1 << (this.frameData[ptr + 6] & 0xff)) != 0) {
            // Part layout, 7 bytes: image slot, region table slot, flags, x, y, region index,
            // layer bit. Both slots are looked up through the table at frameData[1...] before
            // indexing cacheObjects.
            ImageCache cache = (ImageCache) GameScreen.cacheObjects[this.frameData[1 + (this.frameData[ptr + 0] & 0xff)]];
            byte[] regionData = (byte[]) GameScreen.cacheObjects[this.frameData[1 + (this.frameData[ptr + 1] & 0xff)]];
            int region = (this.frameData[ptr + 5] & 0xff) << 2;
            // Region coordinates are stored halved, so a byte of 40 gives 80 pixels. The same
            // halving applies to the rect and point sizes.
            int srcX = (regionData[region] & 0xff) << 1;
            int srcY = (regionData[region + 1] & 0xff) << 1;
            int width = (regionData[region + 2] & 0xff) << 1;
            int height = (regionData[region + 3] & 0xff) << 1;
            int transform = 0;
            if ((this.frameData[ptr + 2] & 16 /* mirror x bit */) != 0) transform = 2;
            if ((this.frameData[ptr + 2] & 32 /* mirror y bit */) != 0) transform |= 1;
            // XOR makes a part flipped in data flip back again when the whole sprite is mirrored
            // the same way.
            int matrixTransform = transform ^ this.mirror;
            int partOffX = (this.frameData[ptr + 2] & 1 /* negative x bit */) != 0 ? -(this.frameData[ptr + 3] & 0xff) : this.frameData[ptr + 3] & 0xff;
            int partOffY = (this.frameData[ptr + 2] & 2 /* negative y bit */) != 0 ? -(this.frameData[ptr + 4] & 0xff) : this.frameData[ptr + 4] & 0xff;
            if ((this.frameData[ptr + 2] & 4 /* add offset x bit */) != 0) partOffX += this.offsetX;
            if ((this.frameData[ptr + 2] & 8 /* add offset y bit */) != 0) partOffY += this.offsetY;
            int drawX;
            if ((this.mirror & 2 /* global horizontal mirror */) != 0) {
               // Under horizontal mirror the part lands on the other side of the anchor: partOffX = 10
               // with width = 20 draws at anchor - 30.
               drawX = baseX - (partOffX + width);
            } else {
               drawX = baseX + partOffX;
            }

            int drawY;
            if ((this.mirror & 1 /* global vertical mirror */) != 0) {
               drawY = baseY - (partOffY + height);
            } else {
               drawY = baseY + partOffY;
            }

            // 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY are the part's top-left
            // corner.
            GameEngine.drawStripRegion(graphics, cache, drawX, drawY, 20, srcX, srcY, width, height, matrixTransform);
            int copyY = 0;
            int copyX = 0;
            int spanW = width;
            int spanH = height;
            if ((this.frameData[ptr + 2] & 64 /* horizontally mirrored copy bit */) != 0) {
               if ((this.mirror & 2) != 0) {
                  // The mirrored copy goes on the side facing away from the part's own flip, and
                  // that side swaps again under the global mirror.
                  copyX = (this.frameData[ptr + 2] & 16) != 0 ? width : -width;
               } else {
                  copyX = (this.frameData[ptr + 2] & 16) != 0 ? -width : width;
               }

               spanW <<= 1;
               GameEngine.drawStripRegion(graphics, cache, drawX + copyX, drawY, 20, srcX, srcY, width, height, matrixTransform ^ 2);
            }

            if ((this.frameData[ptr + 2] & 128 /* vertically mirrored copy bit */) != 0) {
               if ((this.mirror & 1) != 0) {
                  copyY = (this.frameData[ptr + 2] & 32) != 0 ? height : -height;
               } else {
                  copyY = (this.frameData[ptr + 2] & 32) != 0 ? -height : height;
               }

               spanH <<= 1;
               GameEngine.drawStripRegion(graphics, cache, drawX, drawY + copyY, 20, srcX, srcY, width, height, matrixTransform ^ 1);
            }

            // When both copy bits are set, the fourth quadrant is filled with a copy flipped both
            // ways, at the combined offset.
            if ((this.frameData[ptr + 2] & 192) == 192) {
               GameEngine.drawStripRegion(graphics, cache, drawX + copyX, drawY + copyY, 20, srcX, srcY, width, height, matrixTransform ^ 3);
            }

            // A copy placed to the left or above moves the bounding box origin, so spanW and spanH
            // cover both halves.
            if (copyX < 0) drawX += copyX;

            if (copyY < 0) drawY += copyY;

            if (drawX < this.boundsX) this.boundsX = drawX;

            if (drawY < this.boundsY) this.boundsY = drawY;

            if (drawX + spanW > this.boundsW) this.boundsW = drawX + spanW;

            if (drawY + spanH > this.boundsH) this.boundsH = drawY + spanH;
         }

         ++i;
         ptr += 7 /* body size */;
      }

      this.boundsW -= this.boundsX;
      this.boundsH -= this.boundsY;
   }

   public final void advanceFrame() {
      int frameCount = this.frameData[this.frameOffset + 1] & 0xff;
      int tick = this.frameTiming >> 24 & 0xff;
      ++this.frameTick;
      int ptr;
      // The frame ends once frameTick passes the length byte (bits 24-31).
      if (this.frameTick > tick /* frame end */) {
         if (this.frameIndex == frameCount - 1) {
            // last frame reached
            this.accumX = 0;
            this.accumY = 0;
            if ((this.frameData[this.frameOffset + 0] & 1) == 0) {
               this.flags |= 1;
               // A non-looping sequence sets done bit 1 and freezes at its last tick. The rects
               // are not recomputed here.
               this.frameTick = tick; // hold the last tick
               return;
            }

            this.frameIndex = 0;
            this.headerOffset = this.frameOffset + ((this.frameData[this.frameOffset + 2 + 1] & 0xff) << 8) + (this.frameData[this.frameOffset + 2] & 0xff);
            this.frameFlags = this.frameData[this.headerOffset + 0];
            this.partsOffset = this.headerOffset + 4;
            this.pointsOffset = this.partsOffset + (this.frameData[this.headerOffset + 1] & 0xff) * 7;
            this.extrasOffset = this.pointsOffset + (this.frameData[this.headerOffset + 2] & 0xff) * 5;
            // frameTiming briefly holds the byte offset of the timing block before being replaced
            // by the packed value.
            this.frameTiming = this.extrasOffset + (this.frameData[this.headerOffset + 3] & 0xff) * 3;
            if ((this.frameFlags & 2) != 0) {
               this.frameTiming = (this.frameData[this.frameTiming] << 24) + (this.frameData[this.frameTiming + 1] << 16) + ((this.frameData[this.frameTiming + 2] & 255) << 8) + (this.frameData[this.frameTiming + 3] & 0xff);
            } else {
               this.frameTiming = 0x1000000;
            }
         } else {
            ++this.frameIndex;
            ptr = this.frameOffset + 2 + (this.frameIndex << 1);
            this.headerOffset = this.frameOffset + ((this.frameData[ptr + 1] & 0xff) << 8) + (this.frameData[ptr] & 0xff);
            this.frameFlags = this.frameData[this.headerOffset + 0];
            this.partsOffset = this.headerOffset + 4;
            this.pointsOffset = this.partsOffset + (this.frameData[this.headerOffset + 1] & 0xff) * 7;
            this.extrasOffset = this.pointsOffset + (this.frameData[this.headerOffset + 2] & 0xff) * 5;
            this.frameTiming = this.extrasOffset + (this.frameData[this.headerOffset + 3] & 0xff) * 3;
            if ((this.frameFlags & 2 /* frame move bit */) != 0) {
               this.frameTiming = (this.frameData[this.frameTiming] << 24) + (this.frameData[this.frameTiming + 1] << 16) + ((this.frameData[this.frameTiming + 2] & 255) << 8) + (this.frameData[this.frameTiming + 3] & 0xff);
            } else {
               this.frameTiming = 0x1000000;
            }
         }

         this.frameTick = 1;
         this.offsetY = 0;
         this.offsetX = 0;
         updateMatrix(true);
      } else {
         if ((this.frameFlags & 2) != 0) {
            // The low two bytes are signed steps. offsetX and offsetY stay in unmirrored frame
            // space for part placement, while accumX and accumY are flipped to match the facing
            // for the rects.
            byte increX = (byte) (this.frameTiming >> 8);
            byte increY = (byte) this.frameTiming;
            this.offsetX += increX;
            this.offsetY += increY;
            this.accumX += (this.mirror & 2) != 0 ? -increX : increX;
            this.accumY += (this.mirror & 1) != 0 ? -increY : increY;
         }

         // Between frame changes the rects are rebuilt only if one follows movement (flags 8 or
         // 16). The point and anchor are always refreshed.
         updateMatrix((this.flags & 0x18) != 0);
      }
   }

   public final void updateMatrix(boolean forceUpdate) {
      // frameOffset is -1 until a sequence is set, so there is no frame to read.
      if (this.frameOffset == -1) return;

      if (forceUpdate) {
         for (int rect = 0; rect < 2; ++rect) {
            int dynY = 0;
            int dynX = 0;
            boolean doUpdate;
            int base;
            int ptr;
            if (rect == 0) {
               doUpdate = (this.flags & 2 /* has non-zero hitRect bit */) != 0;
               base = 0;
               ptr = this.hitOffset;
               if (doUpdate) {
                  if ((this.frameData[ptr + 0] & 4 /* hitRect follows accumulated x bit */) != 0) dynX = this.accumX;
                  if ((this.frameData[ptr + 0] & 8 /* hitRect follows accumulated y bit */) != 0) dynY = this.accumY;
               }
            } else {
               doUpdate = (this.flags & 4 /* has non-zero hurtRect bit */) != 0;
               base = 4;
               ptr = this.hurtOffset;
               if (doUpdate) {
                  if ((this.frameData[ptr + 0] & 4 /* hurtRect follows accumulated x bit */) != 0) dynX = this.accumX;
                  if ((this.frameData[ptr + 0] & 8 /* hurtRect follows accumulated y bit */) != 0) dynY = this.accumY;
               }
            }
            // accumX and accumY already face the sprite's way, and the mirroring below flips the
            // whole rect, so they are turned back to frame space first.
            if ((this.mirror & 2) != 0) dynX = -dynX;
            if ((this.mirror & 1) != 0) dynY = -dynY;

            int left;
            int top;
            int width;
            int height;
            if (doUpdate) {
               byte rectFlags = this.frameData[ptr++];
               left = ((rectFlags & 1 /* negative x bit */) != 0 ? -(this.frameData[ptr++] & 0xff) : this.frameData[ptr++] & 0xff) + dynX;
               top = ((rectFlags & 2 /* negative y bit */) != 0 ? -(this.frameData[ptr++] & 0xff) : this.frameData[ptr++] & 0xff) + dynY;
               width = (this.frameData[ptr++] & 0xff) << 1;
               height = (this.frameData[ptr] & 0xff) << 1;
            } else {
               height = 0;
               width = 0;
               top = 0;
               left = 0;
            }

            // 8-bit fixed point: left = 5 is stored as 1280. For an absent rect all four values
            // are 0.
            this.matrix[base] = left << 8;
            this.matrix[base + 1] = top << 8;
            this.matrix[base + 2] = left + width << 8;
            this.matrix[base + 3] = top + height << 8;
            // Mirroring negates and swaps the edges, so x1 stays less than or equal to x2. For
            // example, 2..10 becomes -10..-2.
            if ((this.mirror & 2) != 0) {
               int tmp = this.matrix[base + 2];
               this.matrix[base + 2] = -this.matrix[base];
               this.matrix[base] = -tmp;
            }

            if ((this.mirror & 1) != 0) {
               int tmp = this.matrix[base + 3];
               this.matrix[base + 3] = -this.matrix[base + 1];
               this.matrix[base + 1] = -tmp;
            }
         }
      }

      loadPoint(0, this.matrix, 8);
      int packedPoint = getPackedPoint(0);
      // Anchor from extra 0: x comes from the high half, y from the sign-extended low half, both
      // shifted into fixed point.
      this.matrix[12] = packedPoint >> 16 << 8;
      this.matrix[13] = (short) packedPoint << 8;
   }

   public final boolean loadPoint(int pointId, int[] matrix, int offset) {
      int xx;
      int ptr;
      if ((this.frameData[this.headerOffset + 0] & 4 /* frame points present bit */) != 0 && pointId < (this.frameData[this.headerOffset + 2] & 255 /* point count */)) {
         ptr = this.pointsOffset + (pointId * 5);
         byte pointFlags = this.frameData[ptr++];
         int baseOffX = (pointFlags & 4 /* add offset x bit */) != 0 ? this.offsetX : 0;
         xx = (pointFlags & 8 /* add offset y bit */) != 0 ? this.offsetY : 0;
         matrix[offset] = baseOffX + ((pointFlags & 1 /* negative x bit */) != 0 ? -(this.frameData[ptr++] & 0xff) : this.frameData[ptr++] & 0xff);
         matrix[offset + 1] = xx + ((pointFlags & 2 /* negative y bit */) != 0 ? -(this.frameData[ptr++] & 0xff) : this.frameData[ptr++] & 0xff);
         // Precedence makes this (x + 2 * width) << 8, taken before matrix[offset] itself is
         // shifted below.
         matrix[offset + 2] = matrix[offset] + ((this.frameData[ptr++] & 0xff) << 1) << 8;
         matrix[offset + 3] = matrix[offset + 1] + ((this.frameData[ptr] & 0xff) << 1) << 8;
         matrix[offset] <<= 8;
         matrix[offset + 1] <<= 8;
         if ((this.mirror & 2) != 0) {
            xx = matrix[offset + 2];
            matrix[offset + 2] = -matrix[offset];
            matrix[offset] = -xx;
         }

         if ((this.mirror & 1) != 0) {
            xx = matrix[offset + 3];
            matrix[offset + 3] = -matrix[offset + 1];
            matrix[offset + 1] = -xx;
         }

         return true;
      } else {
         ptr = 0;

         // A missing point zeroes its four slots, so callers never see stale values.
         for (xx = offset; xx < offset + 4; ++xx) {
            matrix[xx] = 0;
         }

         return false;
      }
   }

   public final int getPackedPoint(int index) {
      if ((this.frameData[this.headerOffset + 0] & 8 /* frame extras present bit */) != 0 && index < (this.frameData[this.headerOffset + 3] & 255 /* extra count */)) {
         int ptr = this.extrasOffset + index * 3;
         byte pointFlags = this.frameData[ptr++];
         int baseOffX = (pointFlags & 4 /* add offset x bit */) != 0 ? this.offsetX : 0;
         int baseOffY = (pointFlags & 8 /* add offset y bit */) != 0 ? this.offsetY : 0;
         // The cast to short keeps x within the 16 bits it gets in the packed result.
         int x = (short) (baseOffX + ((pointFlags & 1 /* negative x bit */) != 0 ? -(this.frameData[ptr++] & 0xff) : this.frameData[ptr++] & 0xff));
         int y = (short) (baseOffY + ((pointFlags & 2 /* negative y bit */) != 0 ? -(this.frameData[ptr] & 0xff) : this.frameData[ptr] & 0xff));
         if ((this.mirror & 2) != 0) {
            x = -x;
         }

         if ((this.mirror & 1) != 0) {
            y = -y;
         }

         // Masking y keeps a negative y from borrowing from x: x = 3, y = -1 packs to 0x0003FFFF.
         return (x << 16) + (y & 0xffff);
      } else {
         return 0;
      }
   }

   public void setDefaults() {
      this.elevation = 0;
      this.swayX = 0;
      this.heading = 1;
      this.moveDY = 0;
      this.moveDX = 0;
      this.mode = 2;
      this.stateFlags = 1; // visible bit
      this.bits = 0;
      this.hitPoints = 0;
      this.timer = 0;
      this.actionState = 0;
      // -65536 keeps only the upper 16 flag bits and clears the done, rect and update bits.
      this.resetState(-65536 /* keeps only the upper 16 flag bits */);
   }

   public static final void pause(SpriteAnimator obj) {
      obj.stateFlags |= 4 /* pause bit */;
   }

   public static final void resume(SpriteAnimator obj) {
      obj.stateFlags &= -5 /* pause bit */;
   }

   public static final void setBits(SpriteAnimator poseData, int clearFlags, int newFlags) {
      poseData.bits = poseData.bits & ~clearFlags | newFlags;
   }

   public final void setModeAndFlip(byte transformMode, byte flip) {
      this.mode = transformMode;
      this.mirror = flip;
      this.updateMatrix(true);
   }

   public void paint(Graphics gfx) {
      if ((stateFlags & 1 /* vis bit */) != 0) {
         // Positions carry 8 fraction bits, so posX = 0x280 plus swayX = 0 places the sprite
         // at pixel 2.
         paintFrame(gfx, screenOffsetX + GameScreen.shakeX + (posX + swayX >> 8), screenOffsetY + GameScreen.shakeY + (posY + elevation >> 8));
      }

      // Mask 6 also tests bit 2, so either that bit or pause bit 4 stops animation. Painting still
      // happens while paused.
      if ((stateFlags & 6 /* pause bits */) == 0) {
         advanceFrame();
      }
   }
}
