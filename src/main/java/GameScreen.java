/*
 * Holds the game's shared screen state in static fields and provides the drawing, input, resource,
 * layout and text routines that work on it. Key values are folded into the keyState bitmask.
 * Sprites, tile layers and text are drawn relative to viewOffsetX and viewOffsetY, which
 * setViewSize centres on the screen. Resources go into a slot cache that initCache must create
 * first, and sprite data is rewritten in place so that its entries point at cache slots. Layouts
 * are read one chunk at a time into layerInfo (22 ints per layer), tileLayers, zones and
 * occupancy. The text box is a state machine driven by updateTextBox, handleTextInput and
 * drawTextBox over the shared text and lines arrays.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreen {
    /**
     * Full screen size in pixels. setViewSize centres the view inside it, and drawTiledRegion
     * resets the clip to it.
     */
    static int screenWidth,
               screenHeight;
    /**
     * View size and the screen position of its top-left corner. The draw routines here, except
     * drawGradientBar, add viewOffsetX and viewOffsetY to their coordinates. scrollX and scrollY
     * grow in advanceScroll and widen the margin bars of drawScrollArrows. In scrollFlags, bits
     * 0x10 to 0x80 mark which margins exist, and setViewSize clears the low four bits.
     */
    public static int            viewWidth, viewHeight,
                              viewOffsetX, viewOffsetY,
                              scrollX    , scrollY    ,
                              scrollFlags;
    /**
     * Screen box of the parts drawn by the last drawSpriteFrame call that reached its part loop:
     * the top-left corner, then the width and height.
     */
    public static int    boundsMinX, boundsMinY,
                         boundsWidth,
                        boundsHeight;
    /**
     * Held-key bitmask written by setKeyState. handleTextInput reads it to confirm, to pick a side
     * and to turn pages.
     */
    public static byte keyState;
    /**
     * Every press sets keyPending to true and stores the key value in lastKey. clearInputState
     * resets both, together with keyState.
     */
    public static boolean keyPending;
    /**
     * frameTick makes the text box's continue mark blink and makes the choice arrow sway.
     */
    public static int          lastKey, frameTick;
    /**
     * scrollSpeed is the step that advanceScroll adds on each call. It drops by 2 while it is
     * above 3 and is set to zero when the scroll finishes.
     */
    static int                 shakeX, shakeY, scrollSpeed;
    public static       int  animFrame     = 0;
    /**
     * Parallel cache arrays created by initCache. cacheIds[k] holds the key of cacheObjects[k],
     * and a slot counts as free only when its id is -1 and its object is null.
     */
    protected static int[]    cacheIds      = null;
    protected static Object[] cacheObjects  = null;
    /**
     * Number of layers in the loaded layout. layerInfo, tileLayers and imageSets are sized from
     * it.
     */
    static int layerCount;
    // 22 ints per layer
    static int layerInfo[];
    /**
     * One tile map per layer, indexed by layer number.
     */
    static TileLayer tileLayers[];
    /**
     * Two image sets per layer. Slot 2n is the layer's strip, recolored when a palette applies.
     * Slot 2n+1 is a second recolor, made when layer info flag 2 is set.
     */
    static ImageCache imageSets[];
    /**
     * Set from optional fields in the layout header when its flags ask for them; otherwise -1.
     */
    static int layoutEventId;
    static int layoutMusicId;
    /**
     * The whole layout resource while loadLayoutChunk is stepping through it. Null means the next
     * call starts again from the header.
     */
    static byte layoutData[];
    /**
     * Resume point of loadLayoutChunk: the layer index in the high 16 bits and the byte position
     * in the low 16 bits.
     */
    static int layoutCursor;
    /**
     * Area rectangle set by setMargins, relative to the view. Layer drawing, margin bars and the
     * screen conversions are placed from it.
     */
    static int areaX;
    static int areaY;
    static int areaWidth;
    static int areaHeight;
    /**
     * Zone records of five shorts each. The first is a word whose top three bits give the type and
     * whose low 13 bits give the code; then come x1, y1, x2 and y2 in pixels. zoneCount counts
     * records, not shorts.
     */
    static int zoneCount;
    static short zones[];
    /**
     * Results of countMatchingEntries; -1 means no zone of that kind overlapped.
     */
    static int overlapZone;
    static int overlapZoneCode;
    static int overlapZoneSecondary;
    /**
     * One byte per cell of a layer's grid. initOccupancy and fillOccupancy write it, and
     * getOccupancy reads it.
     */
    static byte occupancy[];
    /**
     * Layer indices chosen by arrangeLayers. backLayer is -1 when the layout has only one layer.
     */
    static int backLayer;
    static int mainLayer;
    /**
     * Text box state: 30 loads the text, 32 moves on to 34, 33 waits for pendingAction, 34 shows
     * pages and takes input, and 35 closes the box.
     */
    static int textBoxState;
    /**
     * Bit 1 marks the box as changed and is cleared when drawTextBox draws text. Bit 0x10 makes
     * new choices start on side 0. Bit 0x40 reports a colour change. Bit 0x80 is set while the two
     * options are shown.
     */
    static int textBoxFlags;
    static int textResourceId;
    static int textStartLine;
    /**
     * Packed choice state: bits 0-7 hold the choice count, bits 8-15 the current choice number and
     * bits 16-23 the selected side. Bit 24 is set while header or extra lines are shown, and it
     * makes drawTextLine ignore the choice header.
     */
    static int choiceState;
    /**
     * textPage is the page on screen, and textPageCount is the page count from the last counting
     * pass of drawTextLine.
     */
    static int textPage;
    static int textPageCount;
    /**
     * Colour codes taken from '@' letters by drawWrappedText: the letter's offset from 'a', or -1
     * for none.
     */
    static int currentColor;
    static int previousColor;
    /**
     * When non-zero, drawWrappedText skips every line whose bit is clear.
     */
    static int visibleLineMask;
    /**
     * updateTextBox reads this in state 33: 1 closes the box, 2 moves to the next choice, 3 shows
     * the header lines and 4 shows the extra lines.
     */
    static int pendingAction;
    static int dialogWidth;
    static int dialogHeight;
    static int lineHeight;
    static int fontIndex;
    static int arrowFontIndex;
    /**
     * Glyph limit for the type-out effect. 0 shows every glyph; otherwise drawTextBox raises it by
     * 2 per frame until drawWrappedText resets it to 0.
     */
    static int typeOutLimit;
    /**
     * The text box's own text and line index. They are put back into text and lines before each
     * use, because other routines replace those shared fields.
     */
    static char savedText[];
    static int savedLines[];
    /**
     * Digits written by drawNumber, least significant first. replaceMarkers reads them back.
     */
    public static char[] numberBuffer;
    public static ImageCache overlayImage;
    /**
     * Current text and its line index, shared by every text routine.
     */
    static char text[];
    // per line: length << 16 | start offset
    static int lines[];
    /**
     * Glyph counter and limit used by drawChars for the type-out effect. glyphLimitReached tells
     * the caller that a glyph was held back.
     */
    static int glyphCount;
    static int glyphLimit;
    static boolean glyphLimitReached;
    /**
     * setText loads text resource number fontBaseIndex * 33 + the text number.
     */
    static int fontBaseIndex;
    /**
     * For each font slot: its glyph image strip and its metrics bytes.
     */
    static ImageCache fontImages[];
    static Object fontData[];

    /**
     * Places the first image of imageCache inside the view. In alignFlags, bit 1 means top, bit 4
     * bottom, and both together centre vertically. Bit 8 means left, bit 2 right, and both
     * together centre horizontally. With no bit set for an axis, the image sits at 0 on that axis.
     */
    static final void drawAlignedImage(Graphics graphics, ImageCache imageCache, byte alignFlags)
    {
        int imageW = imageCache.images[0].getWidth();
        int imageH = imageCache.images[0].getHeight();
        int alignX = 0;
        int alignY = 0;
        // Subtraction binds tighter than the shift. With viewHeight 160 and an image 40 high,
        // alignY is (160 - 40) >> 1 = 60.
        if((alignFlags & 5) == 5)
            alignY = viewHeight - imageH >> 1;
        else
        if((alignFlags & 1) != 0)
            alignY = 0;
        else
        if((alignFlags & 4) != 0)
            alignY = viewHeight - imageH;
        // The horizontal case works the same way: with viewWidth 176 and an image 50 wide, both
        // bits give alignX = (176 - 50) >> 1 = 63.
        if((alignFlags & 10) == 10)
            alignX = viewWidth - imageW >> 1;
        else
        if((alignFlags & 8) != 0)
            alignX = 0;
        else
        if((alignFlags & 2) != 0)
            alignX = viewWidth - imageW;
        int imgX = alignX + viewOffsetX;
        int imgY = alignY + viewOffsetY;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (imgX, imgY) is the image's top-left
        // corner.
        graphics.drawImage(imageCache.images[0], imgX, imgY, 20);
    }

    /**
     * Fills the region with copies of the single tile in column tileColumn, row 0, of the strip.
     * It steps by the tile size from the region's top-left corner, and the clip trims the copies
     * at the right and bottom edges.
     */
    static final void drawTiledRegion(Graphics graphics, int regionX, int regionY, int regionW, int regionH, ImageCache imageCache, int tileColumn,
              int stripTileW, int stripTileH)
    {
        regionX += viewOffsetX;
        regionY += viewOffsetY;
        // tileColumn becomes the source x of that column in a strip of stripTileW-wide tiles.
        tileColumn *= stripTileW;
        graphics.clipRect(regionX, regionY, regionW, regionH);
        int regionBottom = regionY + regionH;
        int regionRight = regionX + regionW;
        for(int tileRowY = regionY; tileRowY < regionBottom; tileRowY += stripTileH)
        {
            for(int colX = regionX; colX < regionRight; colX += stripTileW)
                GameEngine.drawStripRegion(graphics, imageCache, colX, tileRowY, 20, tileColumn, 0, stripTileW, stripTileH, 0);

        }

        // The clip is reset to the whole screen, not to any clip the caller had set.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    public static final void clearInputState()
    {
        keyState = 0;
        lastKey = 0;
        keyPending = false;
    }

    /**
     * Maps a key value to keyState bits and sets or clears them. 8 and 53 give 1, 1 gives 2, 6
     * gives 4, 2 gives 8, 5 gives 16 and 48 gives 0x80. Any other value changes no bits, but a
     * press still records lastKey.
     */
    static final void setKeyState(int keyValue, boolean pressed)
    {
        byte oldKeyState = keyState;
        int keyBits = 0;
        // Keys 49, 51, 55 and 57 set two bits at once: 49 gives 2 | 8 = 10, 51 gives 2 | 16, 55
        // gives 4 | 8 and 57 gives 4 | 16. The byte cast turns -128 into the bit 0x80.
        if(keyValue == 8 || keyValue == 53)
            keyBits = 1;
        else
        if(keyValue == 1)
            keyBits = 2;
        else
        if(keyValue == 6)
            keyBits = 4;
        else
        if(keyValue == 2)
            keyBits = 8;
        else
        if(keyValue == 5)
            keyBits = 16;
        else
        if(keyValue == 49)
            keyBits = 10;
        else
        if(keyValue == 51)
            keyBits = 18;
        else
        if(keyValue == 55)
            keyBits = 12;
        else
        if(keyValue == 57)
            keyBits = 20;
        else
        if(keyValue == 48)
            keyBits = -128;
        byte newKeyState;
        if(pressed)
        {
            keyPending = true;
            lastKey = keyValue;
            newKeyState = (byte)(oldKeyState | keyBits);
        }
        else
        {
            // Releasing a key clears all of its bits. Releasing 49 clears bits 2 and 8 even while
            // key 1 or key 2 is still held.
            newKeyState = (byte)(oldKeyState & ~keyBits);
        }
        if(keyState != newKeyState)
            keyState = newKeyState;
    }

    /**
     * Example: min 3 and max 5 take a remainder modulo 3 and add 3, which gives 3, 4 or 5.
     */
    static final int randomInRange(int min, int max) {
        // inclusive
        return min + Math.abs(GameEngine.random.nextInt()) % (max - min + 1);
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel. blend is colorB's weight out of 256, clamped
     * to 0..256. Example: 0xff0000 and 0x0000ff at 128 give red 255 * 128 >> 8 = 127 and blue 127,
     * so the result is 0x7f007f. Alpha bits are not kept.
     */
    static final int blendColors(int colorA, int colorB, int blend) {
        if(blend < 0)
            blend = 0;
        else
        if(blend > 256)
            blend = 256;
        return ((colorA >> 16 & 255) * (256 - blend) >> 8) + ((colorB >> 16 & 255) * blend >> 8) << 16 | ((colorA >> 8 & 255) * (256 - blend) >> 8) + ((colorB >> 8 & 255) * blend >> 8) << 8 | ((colorA & 255) * (256 - blend) >> 8) + ((colorB & 255) * blend >> 8);
    }

    /**
     * A size of 0 or less means the full screen. The view is centred: a screen 240 wide with width
     * 176 gives viewOffsetX = (240 - 176) >> 1 = 32. The flag only controls whether the low four
     * bits of scrollFlags are cleared.
     */
    public static final void setViewSize(int width, int height, boolean centerAndClearFlags)
    {
        viewWidth = width > 0 ? width : screenWidth;
        viewHeight = height > 0 ? height : screenHeight;
        viewOffsetX = screenWidth - viewWidth >> 1;
        viewOffsetY = screenHeight - viewHeight >> 1;
        if(centerAndClearFlags)
            scrollFlags &= -16;
    }

    /**
     * -241 is ~0xF0, so the four margin bits are rebuilt from scratch. A margin bit is set only on
     * an axis where the area is smaller than the view: 0x80 left, 0x20 right, 0x10 top, 0x40
     * bottom. Example: viewWidth 176, areaWidth 120 and areaX 28 leave 28 pixels on each side, so
     * both 0x80 and 0x20 are set.
     */
    public static final void updateScrollFlags()
    {
        scrollFlags &= -241;
        if(areaWidth < viewWidth)
        {
            if(areaX > 0)
                scrollFlags |= 0x80;
            if(viewWidth - areaWidth - areaX > 0)
                scrollFlags |= 0x20;
        }
        if(areaHeight < viewHeight)
        {
            if(areaY > 0)
                scrollFlags |= 0x10;
            if(viewHeight - areaHeight - areaY > 0)
                scrollFlags |= 0x40;
        }
    }

    /**
     * Fills the margins around the area in the given colour, one bar for each margin bit in
     * scrollFlags. scrollX widens the left and right bars and scrollY widens the top and bottom
     * bars, so raising them closes in on the area from its edges.
     */
    public static final void drawScrollArrows(Graphics graphics, int color)
    {
        if((scrollFlags & 0xf0) == 0)
            return;
        graphics.setColor(color);
        if((scrollFlags & 0x80) != 0)
            graphics.fillRect(viewOffsetX, viewOffsetY, areaX + scrollX, viewHeight);
        if((scrollFlags & 0x20) != 0)
            graphics.fillRect(viewOffsetX + areaX + areaWidth - scrollX, viewOffsetY, viewWidth - areaWidth - areaX + scrollX, viewHeight);
        if((scrollFlags & 0x10) != 0)
            graphics.fillRect(viewOffsetX, viewOffsetY, viewWidth, areaY + scrollY);
        if((scrollFlags & 0x40) != 0)
            graphics.fillRect(viewOffsetX, viewOffsetY + areaHeight + areaY - scrollY, viewWidth, viewHeight - areaHeight - areaY + scrollY);
    }

    /**
     * Fills a rectangle in outerColor, then another in innerColor inset by borderWidth on every
     * side. A 20x10 rectangle with border 2 gets a 16x6 inner rectangle starting 2 pixels in from
     * the corner.
     */
    public static final void drawDoubleRect(Graphics graphics, int outerColor, int innerColor, int rectX, int rectY, int rectW,
                                            int rectH, int borderWidth)
    {
        rectX += viewOffsetX;
        rectY += viewOffsetY;
        graphics.setColor(outerColor);
        graphics.fillRect(rectX, rectY, rectW, rectH);
        graphics.setColor(innerColor);
        graphics.fillRect(rectX + borderWidth, rectY + borderWidth, rectW - (borderWidth << 1), rectH - (borderWidth << 1));
    }

    /**
     * Each call adds goalDirectionFlags to scrollFlags and steps scrollX and scrollY. Once
     * viewOffsetX + areaX + scrollX reaches half the view width, it sets scrollSpeed to zero and
     * returns false. Example: speed 9, viewHeight 160 and viewWidth 240 give a step of 9 * 160 /
     * 240 = 6, and the speed drops to 7 for the next call.
     */
    static final boolean advanceScroll(int goalDirectionFlags)
    {
        scrollFlags |= goalDirectionFlags;
        int leftEdge = viewOffsetX + areaX + scrollX;
        if(leftEdge >= viewWidth >> 1)
        {
            scrollSpeed = 0;
            return false;
        }
        scrollX += scrollSpeed * viewHeight / viewWidth;
        scrollY += scrollSpeed * viewHeight / viewWidth;
        if(scrollSpeed > 3)
            scrollSpeed -= 2;
        return true;
    }

    /**
     * Unlike drawGradientRect, gradX and gradY are not shifted by the view offset, and the bands
     * run from left to right.
     */
    static final void drawGradientBar(Graphics graphics, int gradX, int gradY, int gradW, int gradH, int colorFrom, int colorTo,
                                      int bandCount)
    {
        // Draws bandCount + 1 bands, each gradW / bandCount wide, and steps the blend by 255 / bandCount. bandCount must be
        // greater than 0.
        int bandW = gradW / bandCount;
        int blendStep = 255 / bandCount;
        int bandX = 0;
        int blendLevel = 0;
        for(int band = 0; band <= bandCount; band++)
        {
            graphics.setColor(blendColors(colorFrom, colorTo, blendLevel));
            graphics.fillRect(gradX + bandX, gradY, bandW, gradH);
            bandX += bandW;
            blendLevel += blendStep;
        }

    }

    /**
     * Each band is gradH / bandCount rows high, drawn from top to bottom, and the blend rises by
     * 255 / bandCount per band. Rows left over are filled as one strip at the next blend level.
     * Example: gradH 50 with 16 bands gives 3-row bands covering 48 rows at blends 0 to 225, then
     * 2 rows at 240.
     */
    static final void drawGradientRect(Graphics graphics, int gradX, int gradY, int gradW, int gradH, int colorFrom,
                                       int colorTo, int bandCount)
    {
        int bandH;
        // bandCount must be above 0. When gradH is smaller than bandCount, bandH is 0, the band
        // loop is skipped, and the whole height becomes one strip at blend 0.
        int bandedH = (bandH = gradH / bandCount) * bandCount;
        int blendStep = 255 / bandCount;
        gradX += viewOffsetX;
        gradY += viewOffsetY;
        int blendLevel = 0;
        for(int bandY = 0; bandY < bandedH; bandY += bandH)
        {
            graphics.setColor(blendColors(colorFrom, colorTo, blendLevel));
            graphics.fillRect(gradX, gradY + bandY, gradW, bandH);
            blendLevel += blendStep;
        }
        int restH = gradH - bandedH;
        // restH is 0 only when bandedH equals gradH, and in that case this loop does not start, so
        // it never steps by 0.
        for(int restY = bandedH; restY < gradH; restY += restH)
        {
            graphics.setColor(blendColors(colorFrom, colorTo, blendLevel));
            graphics.fillRect(gradX, gradY + restY, gradW, restH);
        }
    }

    static final boolean drawSpriteFrame(Graphics graphics, int frameX, int frameY, int seqIndex, int frameNum, int layerMask,
                                         boolean applyOffsets, int spriteTransform, byte spriteData[])
    {
        // Sprite data starts with a count byte and two bytes per image/data pair, followed by four
        // bytes per animation; seqIndex selects the animation and frameNum the frame within it.
        int animStart = 1 + ((spriteData[0] & 0xff) << 1) + (seqIndex << 2);
        // Holds the animation's frame count here and is reused below for the frame's part count.
        int frameOrPartCount = spriteData[animStart + 1] & 0xff;
        boolean lastFrame;
        // A frameNum past the end is clamped to the last frame, and the call reports it. With 5
        // frames, frameNum 7 draws frame 4 and returns true, while frameNum 3 returns false.
        if(frameNum >= frameOrPartCount - 1)
        {
            frameNum = frameOrPartCount - 1;
            lastFrame = true;
        } else
        {
            lastFrame = false;
        }
        int frameRef = animStart + 2 + (frameNum << 1);
        // Each frame entry is a 16-bit little-endian offset measured from animStart. It points at
        // a 4-byte frame header whose second byte is the part count, and 7-byte part records
        // follow the header.
        int pos = animStart + ((spriteData[frameRef + 1] & 0xff) << 8) + (spriteData[frameRef] & 0xff);
        frameOrPartCount = spriteData[pos + 1] & 0xff;
        pos += 4;
        // An empty frame returns before the bounds are reset, so the bounds fields keep the
        // previous call's values.
        if(frameOrPartCount == 0)
            return lastFrame;
        // These start values make the first drawn part set the box. During the loop, boundsWidth
        // and boundsHeight hold the right and bottom edges; they become sizes after the loop.
        boundsMinX = 0x7fffffff;
        boundsMinY = 0x7fffffff;
        boundsWidth = -1;
        boundsHeight = -1;
        frameX += viewOffsetX;
        frameY += viewOffsetY;
        for(int partIndex = 0; partIndex < frameOrPartCount; partIndex++)
        {
            // layerMask selects layers: a part is drawn only when the bit selected by its seventh byte
            // is set. Parts that are skipped still advance pos.
            if((layerMask & 1 << (spriteData[pos + 6] & 0xff)) != 0)
            {
                int imagePair = spriteData[pos + 0] & 0xff;
                int dataPair = spriteData[pos + 1] & 0xff;
                // Part bytes 0 and 1 are offsets into the pair table. loadResource type 3 has
                // already replaced the table's entries with cache slot numbers, so sprite bytes
                // must come from that loader. Byte 2 holds the flags, bytes 3 and 4 the offsets,
                // byte 5 the region index and byte 6 the layer.
                ImageCache imageCache = (ImageCache)cacheObjects[spriteData[1 + imagePair]];
                byte regionData[] = (byte[])cacheObjects[spriteData[1 + dataPair]];
                byte partFlags = spriteData[pos + 2];
                // frameNum is reused as the read position of the part's region record. Each region
                // takes 4 bytes, so region 3 starts at byte 12.
                frameNum = (spriteData[pos + 5] & 0xff) << 2;
                // Region values are stored halved; a stored 10 becomes 20 pixels.
                int partSrcX = (regionData[frameNum++] & 0xff) << 1;
                int partSrcY = (regionData[frameNum++] & 0xff) << 1;
                int partSrcW = (regionData[frameNum++] & 0xff) << 1;
                int partSrcH = (regionData[frameNum] & 0xff) << 1;
                int partTransform = 0;
                // Part flag 0x10 becomes transform bit 2 and 0x20 becomes bit 1. XOR with spriteTransform lets
                // a whole-sprite flip cancel or add to each part's own flip.
                if((partFlags & 0x10) != 0)
                    partTransform = 2;
                if((partFlags & 0x20) != 0)
                    partTransform |= 1;
                partTransform ^= spriteTransform;
                int partX = frameX;
                int partY = frameY;
                if(applyOffsets)
                {
                    // Offsets are unsigned bytes; flag bits 1 and 2 give them their sign.
                    int partOffX = spriteData[pos + 3] & 0xff;
                    int partOffY = spriteData[pos + 4] & 0xff;
                    if((partFlags & 1) != 0)
                        partOffX = -partOffX;
                    if((partFlags & 2) != 0)
                        partOffY = -partOffY;
                    // A horizontally flipped sprite places the part mirrored about frameX. An
                    // offset of 10 with a width of 20 puts the part's left edge at frameX - 30
                    // instead of frameX + 10.
                    if((spriteTransform & 2) != 0)
                        partX -= partOffX + partSrcW;
                    else
                        partX += partOffX;
                    if((spriteTransform & 1) != 0)
                        partY -= partOffY + partSrcH;
                    else
                        partY += partOffY;
                }
                // Anchor 20 is top-left, as in every strip draw in this class.
                GameEngine.drawStripRegion(graphics, imageCache, partX, partY, 20, partSrcX, partSrcY, partSrcW, partSrcH, partTransform);
                int mirrorDX = 0;
                int mirrorDY = 0;
                int partBoundsW = partSrcW;
                int partBoundsH = partSrcH;
                // Flag 0x40 draws a horizontally flipped copy beside the part and doubles the
                // width of its box. The copy goes to the right unless exactly one of the part's
                // own flip and the sprite's horizontal flip is set. Example: width 16 with neither
                // flip puts the copy at +16 and makes the box 32 wide.
                if((partFlags & 0x40) != 0)
                {
                    if((spriteTransform & 2) != 0)
                        mirrorDX = (partFlags & 0x10) == 0 ? -partSrcW : partSrcW;
                    else
                        mirrorDX = (partFlags & 0x10) == 0 ? partSrcW : -partSrcW;
                    partBoundsW <<= 1;
                    GameEngine.drawStripRegion(graphics, imageCache, partX + mirrorDX, partY, 20, partSrcX, partSrcY, partSrcW, partSrcH, partTransform ^ 2);
                }
                // Flag 0x80 does the same vertically, using flag 0x20 and the sprite's vertical
                // flip.
                if((partFlags & 0x80) != 0)
                {
                    if((spriteTransform & 1) != 0)
                        mirrorDY = (partFlags & 0x20) == 0 ? -partSrcH : partSrcH;
                    else
                        mirrorDY = (partFlags & 0x20) == 0 ? partSrcH : -partSrcH;
                    partBoundsH <<= 1;
                    GameEngine.drawStripRegion(graphics, imageCache, partX, partY + mirrorDY, 20, partSrcX, partSrcY, partSrcW, partSrcH, partTransform ^ 1);
                }
                // With both mirror flags set, a fourth copy fills the diagonal corner with both
                // flips toggled.
                if((partFlags & 0xc0) == 192)
                    GameEngine.drawStripRegion(graphics, imageCache, partX + mirrorDX, partY + mirrorDY, 20, partSrcX, partSrcY, partSrcW, partSrcH, partTransform ^ 3);
                // A copy placed to the left or above moves the box's corner so that the box covers
                // it too.
                if(mirrorDX < 0)
                    partX += mirrorDX;
                if(mirrorDY < 0)
                    partY += mirrorDY;
                if(partX < boundsMinX)
                    boundsMinX = partX;
                if(partY < boundsMinY)
                    boundsMinY = partY;
                if(partX + partBoundsW > boundsWidth)
                    boundsWidth = partX + partBoundsW;
                if(partY + partBoundsH > boundsHeight)
                    boundsHeight = partY + partBoundsH;
            }
            pos += 7;
        }

        boundsWidth -= boundsMinX;
        boundsHeight -= boundsMinY;
        return lastFrame;
    }

    /**
     * Reads the second byte of animation entryOffset, the byte drawSpriteFrame treats as the frame
     * count. It uses the same table layout.
     */
    public static final int readEntryByte(byte[] spriteBytes, int entryOffset)
    {
        int seqTable = 1 + (spriteBytes[0] << 1);
        return spriteBytes[seqTable + (entryOffset << 2) + 1] & 0xff;
    }

    /**
     * Little-endian: the bytes 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513.
     */
    static final int readIntLE(byte data[], int offset)
    {
        return ((data[offset + 3] & 0xff) << 24) + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8) + (data[offset + 0] & 0xff);
    }

    /**
     * The result is signed: the bytes 0xff, 0xff give -1.
     */
    static final short readShortLE(byte data[], int offset)
    {
        return (short)(((data[offset + 1] & 0xff) << 8) + (data[offset + 0] & 0xff));
    }

    /**
     * The inverse of readIntLE: the lowest byte goes first.
     */
    static final void writeIntLE(byte data[], int offset, int value)
    {
        data[offset + 3] = (byte)(value >> 24 & 0xff);
        data[offset + 2] = (byte)(value >> 16 & 0xff);
        data[offset + 1] = (byte)(value >>  8 & 0xff);
        data[offset + 0] = (byte)(value       & 0xff);
    }

    static final void writeShortLE(byte data[], int offset, short value)
    {
        data[offset + 1] = (byte)(value >> 8 & 0xff);
        data[offset + 0] = (byte)(value       & 0xff);
    }

    /**
     * Bits are numbered row by row, and the most significant bit of each byte comes first.
     * Example: row 1, col 2 with rowWidth 10 is bit 12, found in byte bytesOffset + 1 under the
     * mask 1 << 3 = 0x08.
     */
    static final boolean getBit(byte bits[], int row, int col, int rowWidth, int bytesOffset)
    {
        int bitIndex = row * rowWidth + col;
        if((bits[bytesOffset + (bitIndex >> 3)] & 1 << 7 - bitIndex % 8) != 0)
            return true;
        else
            return false;
    }

    /**
     * Sets the bit that getBit reads for the same arguments; nothing here ever clears a bit.
     */
    static final void setBit(byte[] bits, int row, int col, int rowWidth, int bytesOffset)
    {
        int bitIndex = row * rowWidth + col;
        bits[bytesOffset + (bitIndex >> 3)] |= 1 << 7 - bitIndex % 8;
    }

    /**
     * When inCells is false, tileCol and tileRow are 8.8 pixels on a 12-pixel grid; for example, 0x1800 (24 px)
     * gives cell 2. Only the upper end is clamped.
     */
    static final int getTileAt(int layerSlot, int tileCol, int tileRow, boolean inCells)
    {
        // Scales the index to the 22-int layerInfo record. Slots 1 and 2 hold the column and row
        // counts written by loadLayerFile.
        layerSlot *= 22;
        if(!inCells)
        {
            tileCol = tileCol / 12 >> 8;
            tileRow = tileRow / 12 >> 8;
        }
        if(tileCol >= layerInfo[layerSlot + 1])
            tileCol = layerInfo[layerSlot + 1] - 1;
        if(tileRow >= layerInfo[layerSlot + 2])
            tileRow = layerInfo[layerSlot + 2] - 1;
        // Dividing back restores the layer number, since tileLayers has one entry per layer.
        return GameEngine.getTile(tileLayers[layerSlot /= 22], tileCol, tileRow);
    }

    /**
     * Loads every chunk first. With two layers, layer 0 is the backdrop and layer 1 the main
     * layer; with one layer there is no backdrop.
     */
    static final void arrangeLayers(int layoutResId, int offsetX,
                                     int offsetY, boolean fixedBounds)
    {
        int width, height;
        // Each loadLayoutChunk call handles one chunk and returns false at the end of the layout
        // or on failure. This loop therefore reads the whole layout, with no palette override and
        // no recolor mode.
        for(; loadLayoutChunk(layoutResId, -1, -1, -1); )
            ;
        if(layerCount == 1)
        {
            backLayer = -1;
            mainLayer = 0;
        } else
        {
            backLayer = 0;
            mainLayer = 1;
        }
        // With fixedBounds the area is square: a 176x208 view gives min(108, 176 - 12) = 108
        // pixels each way.
        if(fixedBounds)
            width = height = Math.min(108, Math.min(viewHeight, viewWidth) - 12);
        else {
            width = viewWidth;
            height = viewHeight;
        }
        int available = height;
        // With two layers, the main layer keeps its full map height (slot 5), and the back layer
        // gets the rest of the height.
        if(layerCount > 1)
        {
            setLayerViewSize(backLayer, width, height - layerInfo[22 * mainLayer + 5], true);
            available = layerInfo[22 * mainLayer + 5];
        }
        setLayerViewSize(mainLayer, width, available, true);
        // The displayed width is the smaller of width and the main map's pixel width (slot 4). It
        // is centred horizontally and then shifted by offsetX.
        int display = width;
        if(layerInfo[22 * mainLayer + 4] < display) {
            display = layerInfo[22 * mainLayer + 4];
        }
        int posX = offsetX + (viewWidth - display >> 1);
        int posY;
        // A single layer is also centred vertically, on the height capped to its map height. With
        // two layers the area starts at the top and offsetY is not used.
        if(layerCount == 1) {
            if(layerInfo[22 * mainLayer + 5] < height) {
                height = layerInfo[22 * mainLayer + 5];
            }
            posY = offsetY + (viewHeight - height >> 1);
        } else posY = 0;
        setMargins(posX, posY, display, height);
    }

    /**
     * Every slot starts free, with id -1 and a null object.
     */
    public static final void initCache(int size)
    {
        cacheIds = new int[size];
        cacheObjects = new Object[size];
        for(int i = 0; i < size; i++)
        {
            cacheIds[i] = -1;
            cacheObjects[i] = null;
        }

    }

    
    /**
     * Drops every cached reference without calling the release routines on the images.
     */
    public static final void clearCache()
    {
        cacheIds = null;
        if(cacheObjects != null)
        {
            for(int i = 0; i < cacheObjects.length; i++)
                cacheObjects[i] = null;

        }
        cacheObjects = null;
    }

    /**
     * Looks up the same key that loadResource would use. Returns the slot, or -1 when no live
     * entry has that key.
     */
    public static final int findCached(int resId, int paletteResId)
    {
        int cacheKey;
        if(paletteResId < 0)
            cacheKey = resId & 0xffff;
        else
            cacheKey = (paletteResId << 16) + (resId & 0xffff);
        for(int k = 0; k < cacheIds.length; k++)
            if(cacheIds[k] == cacheKey && cacheObjects[k] != null)
                return k;

        return -1;
    }

    
    /**
     * Cache key = paletteResId << 16 | low 16 bits of resId. For example, resId 5 with paletteResId 2 gives 0x20005.
     * A negative paletteResId keys on resId alone, so a recolored image and a plain one with the same resId
     * never collide.
     */
    public static final int loadResource(int resId, int paletteResId, int type) {
//  type:   0 - image
//          1 - recolored image
//          3 - sprite data, with its images and data blocks loaded into the cache
//          4 - reader (ByteBuffer)
//          5 - palette
        int cacheKey;
        if(paletteResId < 0)
            cacheKey = resId & 0xffff;
        else
            cacheKey = (paletteResId << 16) + (resId & 0xffff);
        // The key does not include type, so asking for the same resId and palette under another
        // type returns the slot that is already loaded.
        for(int k = 0; k < cacheIds.length; k++)
            if(cacheIds[k] == cacheKey && cacheObjects[k] != null)
                return k;

        int index = findFreeCacheSlot();
        switch(type)
        {
        case 0:
            cacheObjects[index] = GameEngine.loadImages(resId, 0);
            break;

        case 1:
            ImageCache imageCache = GameEngine.loadImages(resId, 0);
            // The recolored copy is cached, and the plain strip is released at once.
            cacheObjects[index] = GameEngine.recolorStrip(imageCache, readPalette(paletteResId), -1);
            GameEngine.releaseStrip(imageCache);
            break;

        case 3:
            ByteBuffer reader;
            // The sprite bytes are stored with their key before the pairs are resolved. This keeps
            // findFreeCacheSlot from handing out this slot again for the images and data below.
            byte spriteBytes[] = GameEngine.readBytes(reader = GameEngine.openCursor(resId), GameEngine.blockLength(reader));
            // Dropping the reader's buffer right after the read frees the raw resource once its
            // bytes have been copied.
            reader.data = null;
            cacheObjects[index] = spriteBytes;
            cacheIds[index] = cacheKey;
            int pairCount = spriteBytes[0] & 0xff;
            for(int pairPos = 1; pairPos < 1 + pairCount * 2; pairPos += 2)
            {
                // Image resource id = 20 + low 7 bits of the entry. The high bit asks for a
                // recolor with the paletteResId palette and also makes paletteResId part of the lookup key.
                int imageId = 20 + (spriteBytes[pairPos] & 0x7f);
                int cachedSlot;
                if((spriteBytes[pairPos] & 0x80) != 0)
                    cachedSlot = findCached(imageId, paletteResId);
                else
                    cachedSlot = findCached(imageId, -1);
                if(cachedSlot == -1)
                {
                    int newSlot = findFreeCacheSlot();
                    ImageCache loadedImages = GameEngine.loadImages(imageId, 0);
                    // An entry with the high bit set but paletteResId -1 loads and caches the
                    // plain strip.
                    if((spriteBytes[pairPos] & 0x80) != 0 && paletteResId != -1)
                    {
                        cacheObjects[newSlot] = GameEngine.recolorStrip(loadedImages, readPalette(paletteResId), -1);
                        GameEngine.releaseStrip(loadedImages);
                    } else
                    {
                        cacheObjects[newSlot] = loadedImages;
                    }
                    // The key matches the lookup above, so a later sprite asking for this image
                    // with the same palette finds this slot.
                    cacheIds[newSlot] = (spriteBytes[pairPos] & 0x80) != 0 && paletteResId >= 0 ? (paletteResId << 16) + (imageId & 0xffff) : imageId & 0xffff;
                    // The entry is overwritten with the slot number, which drawSpriteFrame and
                    // releaseCached read from then on.
                    spriteBytes[pairPos] = (byte)newSlot;
                } else
                {
                    spriteBytes[pairPos] = (byte)cachedSlot;
                }
            }

            for(int pairPos = 1; pairPos < 1 + pairCount * 2; pairPos += 2)
            {
                // Data blocks use resource id 294 + the entry byte and are always keyed without
                // paletteResId, so one block is shared by every recolor.
                int dataId = 294 + (spriteBytes[pairPos + 1] & 0xff);
                int cachedSlot;
                if((cachedSlot = findCached(dataId, -1)) == -1)
                {
                    int newSlot = findFreeCacheSlot();
                    cacheObjects[newSlot] = readRawBytes(dataId);
                    cacheIds[newSlot] = dataId & 0xffff;
                    spriteBytes[pairPos + 1] = (byte)newSlot;
                } else
                {
                    spriteBytes[pairPos + 1] = (byte)cachedSlot;
                }
            }

            // Returns here because the key was already stored before the pairs were resolved.
            return index;

        case 5:
            cacheObjects[index] = readPalette(resId);
            break;

        case 4:
            cacheObjects[index] = GameEngine.openCursor(resId);
            break;

        // Any other type, including 2, returns -1 and leaves the slot free.
        default:
            return -1;
        }
        cacheIds[index] = cacheKey;
        return index;
    }

    
    /**
     * type must match how the slot was loaded, because it decides how the object is freed. For
     * sprite data, only the image and data slots numbered above id are freed with it;
     * lower-numbered slots stay cached.
     */
    public static final boolean releaseCached(int id, int type)
    {
        // A negative id, such as the -1 from a failed lookup, returns false and changes nothing.
        if(id < 0)
            return false;
        if(type == 0 || type == 1)
            GameEngine.releaseStrip((ImageCache)cacheObjects[id]);
        else
        if(type == 4)
            ((ByteBuffer)cacheObjects[id]).data = null;
        else
        if(type == 3)
        {
            byte spriteBytes[] = (byte[])cacheObjects[id];
            int pairEnd = 1 + (spriteBytes[0] & 0xff) * 2;
            for(int pairPos = 1; pairPos < pairEnd; pairPos += 2)
            {
                byte imageSlot = spriteBytes[pairPos];
                byte dataSlot = spriteBytes[pairPos + 1];
                if(imageSlot > id)
                {
                    GameEngine.releaseStrip((ImageCache)cacheObjects[imageSlot]);
                    cacheIds[imageSlot] = -1;
                    cacheObjects[imageSlot] = null;
                }
                if(dataSlot > id)
                {
                    cacheIds[dataSlot] = -1;
                    cacheObjects[dataSlot] = null;
                }
            }

        }
        cacheIds[id] = -1;
        cacheObjects[id] = null;
        return true;
    }

    
    /**
     * Returns the lowest free slot, or -1 when every slot is taken.
     */
    public static final int findFreeCacheSlot()
    {
        for(int i = 0; i < cacheIds.length; i++)
            if(cacheIds[i] == -1 && cacheObjects[i] == null)
                return i;

        return -1;
    }

    
    /**
     * After GameEngine.skipHeader, the resource holds a 4-byte little-endian count followed by
     * that many bytes.
     */
    public static final byte[] readByteArray(int res)
    {
        ByteBuffer reader = GameEngine.openCursor(res);
        GameEngine.skipHeader(reader);
        int length = (reader.data[reader.position++] & 0xff) +
                ((reader.data[reader.position++] & 0xff) << 8) +
                ((reader.data[reader.position++] & 0xff) << 16) +
                ((reader.data[reader.position++] & 0xff) << 24);
        byte arrayValues[] = GameEngine.readBytes(reader, length);
        reader.data = null;
        return arrayValues;
    }

    
    /**
     * Same layout as readByteArray, but the count gives 16-bit little-endian values. Values of
     * 0x8000 or more come back negative.
     */
    public static final short[] readShortArray(int resId)
    {
        ByteBuffer reader = GameEngine.openCursor(resId);
        GameEngine.skipHeader(reader);
        short arrayValues[] = new short[(reader.data[reader.position++] & 0xff) +
                ((reader.data[reader.position++] & 0xff) << 8) +
                ((reader.data[reader.position++] & 0xff) << 16) +
                ((reader.data[reader.position++] & 0xff) << 24)];
        for(int j = 0; j < arrayValues.length; j++)
        {
            arrayValues[j] = (short)(reader.data[reader.position++] & 0xff);
            arrayValues[j] += (short)((reader.data[reader.position++] & 0xff) << 8);
        }
        reader.data = null;
        return arrayValues;
    }

    
    /**
     * Same layout, with 32-bit little-endian values.
     */
    public static final int[] readIntArray(int resId)
    {
        ByteBuffer reader = GameEngine.openCursor(resId);
        GameEngine.skipHeader(reader);
        int[] arrayValues = new int[(reader.data[reader.position++] & 0xff) +
                ((reader.data[reader.position++] & 0xff) << 8) +
                ((reader.data[reader.position++] & 0xff) << 16) +
                ((reader.data[reader.position++] & 0xff) << 24)];
        for(int j = 0; j < arrayValues.length; j++)
        {
            arrayValues[j] = reader.data[reader.position++] & 0xff;
            arrayValues[j] += (reader.data[reader.position++] & 0xff) << 8;
            arrayValues[j] += (reader.data[reader.position++] & 0xff) << 16;
            arrayValues[j] += (reader.data[reader.position++] & 0xff) << 24;
        }
        reader.data = null;
        return arrayValues;
    }

    
    /**
     * Reads 16 RGB triples (48 bytes) and hands each one to GameEngine.writeMedium with its entry
     * index. Entry 0 is passed without the 0xff alpha byte that the other entries carry.
     */
    public static final byte[] readPalette(int resId)
    {
        ByteBuffer reader = GameEngine.openCursor(resId);
        GameEngine.skipHeader(reader);
        byte rgbBytes[] = GameEngine.readBytes(reader, 48);
        byte paletteBytes[] = new byte[48];
        int packedColor = 0xff000000 | (rgbBytes[0] & 0xff & 0xff) << 16 | (rgbBytes[1] & 0xff & 0xff) << 8 | rgbBytes[2] & 0xff & 0xff;
        GameEngine.writeMedium(paletteBytes, 0, packedColor & 0xffffff);
        for(int paletteEntry = 1; paletteEntry < 16; paletteEntry++)
        {
            packedColor = 0xff000000 | (rgbBytes[paletteEntry * 3] & 0xff & 0xff) << 16 | (rgbBytes[paletteEntry * 3 + 1] & 0xff & 0xff) << 8 | rgbBytes[paletteEntry * 3 + 2] & 0xff & 0xff;
            GameEngine.writeMedium(paletteBytes, paletteEntry, packedColor);
        }

        reader.data = null;
        return paletteBytes;
    }

    
    public static final byte[] readRawBytes(int resId)
    {
        ByteBuffer reader = GameEngine.openCursor(resId);
        // skip the 7-byte header
        for(int k = 0; k < 7; k++)
        {
            reader.position++;
        }

        // The data length is the whole block minus the 7 bytes skipped.
        byte rawBytes[] = GameEngine.readBytes(reader, GameEngine.blockLength(reader) - 7);
        reader.data = null;
        return rawBytes;
    }

    
    /**
     * Skips the first input byte, and each byte after it becomes one char. The output has
     * charCount + 1 slots, and the last two hold '\0', which indexLines treats as the end of the
     * text.
     */
    public static final char[] decodeChars(byte[] bytes, int charCount)
    {
        int srcPos = 0;
        srcPos++;
        char[] chars = new char[charCount + 1];
        for(int charPos = 0; charPos < charCount - 1; charPos++)
            chars[charPos] = (char)(bytes[srcPos++] & 0xff);

        chars[charCount] = '\0';
        return chars;
    }

    
    /**
     * Drops the layout references and resets the loader state and zone results without calling
     * GameEngine's release routines. releaseLayers is the routine that frees the strips and tile
     * maps.
     */
    public static final void resetLayout()
    {
        layerInfo = null;
        tileLayers = null;
        imageSets = null;
        layoutData = null;
        zones = null;
        occupancy = null;
        layerCount = 0;
        zoneCount = 0;
        layoutCursor = 0;
        overlapZone = -1;
        overlapZoneCode = -1;
        overlapZoneSecondary = -1;
        layoutEventId = -1;
        layoutMusicId = -1;
    }

    
    public static final void clearAllData()
    {
        releaseLayers();
    }

    
    /**
     * Releases both image sets of every layer and every tile map through GameEngine, then forgets
     * zones, occupancy and layer info.
     */
    public static final void releaseLayers()
    {
        zones = null;
        zoneCount = 0;
        layoutData = null;
        occupancy = null;
        if(imageSets != null)
        {
            for(int i = 0; i < imageSets.length; i += 2)
            {
                for(int j = 0; j < 2; j++)
                {
                    GameEngine.releaseStrip(imageSets[i + j]);
                    imageSets[i + j] = null;
                }

            }

            imageSets = null;
        }
        if(tileLayers != null)
        {
            for(int k = 0; k < tileLayers.length; k++)
            {
                if(tileLayers[k] != null)
                    GameEngine.releaseTileMap(tileLayers[k]);
                tileLayers[k] = null;
            }

            tileLayers = null;
        }
        layerInfo = null;
        layerCount = 0;
    }

    
    /**
     * Stores the area, then turns each layer's anchored offset (slots 19 and 20) into a top-left
     * offset. Anchor 2 measures x from the right, 5 measures y from the bottom, and 7 does both.
     * Example: areaWidth 176, offset 10 and a layer view 100 wide give x = 176 - 10 - 100 = 66.
     */
    public static final void setMargins(int left, int top, int width, int height)
    {
        areaX = left;
        areaY = top;
        areaWidth = width;
        areaHeight = height;
        int infoBase = 0;
        for(int layerIdx = 0; layerIdx < layerCount; layerIdx++)
        {
            int anchorMode;
            // The conversion rewrites the slots in place, so calling setMargins again on the same
            // layout converts the already converted values again.
            if((anchorMode = layerInfo[infoBase + 21]) == 5)
                layerInfo[infoBase + 20] = areaHeight - layerInfo[infoBase + 20] - layerInfo[infoBase + 13];
            else if(anchorMode == 7)
            {
                layerInfo[infoBase + 19] = areaWidth - layerInfo[infoBase + 19] - layerInfo[infoBase + 12];
                layerInfo[infoBase + 20] = areaHeight - layerInfo[infoBase + 20] - layerInfo[infoBase + 13];
            } else
            if(anchorMode == 2)
                layerInfo[infoBase + 19] = areaWidth - layerInfo[infoBase + 19] - layerInfo[infoBase + 12];
            infoBase += 22;
        }

        // The margin bits depend on the new area, so they are rebuilt last.
        updateScrollFlags();
    }

    
    /**
     * Visible size is capped to the map size when clampToMap is true. Slots 8 and 9 hold the largest
     * scroll position still showing a full view.
     */
    public static final void setLayerViewSize(int layerIdx, int width, int height, boolean clampToMap)
    {
        // Example: a map 240 wide shown 176 wide gives slot 8 = 240 - 176 = 64, the largest x
        // scroll. Without clampToMap, a view wider than the map makes that slot negative.
        int infoBase = 22 * layerIdx;
        if(clampToMap)
        {
            if(width > layerInfo[infoBase + 4])
                width = layerInfo[infoBase + 4];
            if(height > layerInfo[infoBase + 5])
                height = layerInfo[infoBase + 5];
        }
        layerInfo[infoBase + 12] = width;
        layerInfo[infoBase + 13] = height;
        layerInfo[infoBase + 8] = layerInfo[infoBase + 4] - layerInfo[infoBase + 12];
        layerInfo[infoBase + 9] = layerInfo[infoBase + 5] - layerInfo[infoBase + 13];
    }

    
    /**
     * When fromCorner is false, (viewPosX, viewPosY) is the view centre rather than its corner. When clampToEdges is true,
     * the result is clamped and the return value reports which edge was hit: 4 left, 8 right, 1
     * top, 2 bottom.
     */
    public static final int scrollLayerTo(int layerIdx, int viewPosX, int viewPosY, boolean fromCorner, boolean clampToEdges)
    {
        int infoBase = layerIdx * 22;
        int tileMapSlot = layerIdx * 1;
        int edgeBits = 0;
        layerInfo[infoBase + 10] = viewPosX;
        layerInfo[infoBase + 11] = viewPosY;
        // Centre mode subtracts half the view. A view 176 wide at x 50 starts at 50 - 88 = -38,
        // which clamping turns into 0 with edge bit 4.
        if(!fromCorner)
        {
            layerInfo[infoBase + 10] -= layerInfo[infoBase + 12] >> 1;
            layerInfo[infoBase + 11] -= layerInfo[infoBase + 13] >> 1;
        }
        // Without clampToEdges the position is used as given, and 0 is returned.
        if(clampToEdges)
        {
            if(layerInfo[infoBase + 10] < 0)
            {
                layerInfo[infoBase + 10] = 0;
                edgeBits = 4;
            }
            else if(layerInfo[infoBase + 10] > layerInfo[infoBase + 8])
            {
                layerInfo[infoBase + 10] = layerInfo[infoBase + 8];
                edgeBits = 8;
            }
            if(layerInfo[infoBase + 11] < 0)
            {
                layerInfo[infoBase + 11] = 0;
                edgeBits |= 1;
            } else if(layerInfo[infoBase + 11] > layerInfo[infoBase + 9])
            {
                layerInfo[infoBase + 11] = layerInfo[infoBase + 9];
                edgeBits |= 2;
            }
        }
        // The tile map receives the new top-left position and the view size.
        GameEngine.scrollTo(tileLayers[tileMapSlot], layerInfo[infoBase + 10], layerInfo[infoBase + 11], layerInfo[infoBase + 12], layerInfo[infoBase + 13]);
        return edgeBits;
    }

    
    /**
     * Movement past an edge wraps around by the map span minus wrapMarginX or wrapMarginY, using the same edge bits
     * as scrollLayerTo, and pins the layer on any wrap.
     */
    public static final int scrollLayerBy(int layerIdx, int deltaX, int deltaY, int wrapMarginX,
                                            int wrapMarginY)
    {
        int infoBase = layerIdx * 22;
        int tileMapSlot = layerIdx * 1;
        int edgeBits = 0;
        int wrappedX = layerInfo[infoBase + 10] + deltaX;
        int wrappedY = layerInfo[infoBase + 11] + deltaY;
        // The wrap span is the map size minus the margin. Example: map 240 wide, margin 0, x 230
        // moved by 20 gives 250, which wraps to 10 and returns edge bit 8. A position exactly
        // equal to the span does not wrap.
        if(wrappedX < 0)
        {
            wrappedX += layerInfo[infoBase + 4] - wrapMarginX;
            edgeBits = 4;
        }
        else if(wrappedX > layerInfo[infoBase + 4] - wrapMarginX)
        {
            wrappedX -= layerInfo[infoBase + 4] - wrapMarginX;
            edgeBits = 8;
        }
        if(wrappedY < 0)
        {
            wrappedY += layerInfo[infoBase + 5] - wrapMarginY;
            edgeBits |= 1;
        }
        else if(wrappedY > layerInfo[infoBase + 5] - wrapMarginY)
        {
            wrappedY -= layerInfo[infoBase + 5] - wrapMarginY;
            edgeBits |= 2;
        }
        layerInfo[infoBase + 10] = wrappedX;
        layerInfo[infoBase + 11] = wrappedY;
        // GameEngine.setPinned receives the raw deltas, and only when a wrap happened.
        if(edgeBits != 0)
            GameEngine.setPinned(tileLayers[tileMapSlot], deltaX, deltaY);
        GameEngine.scrollTo(tileLayers[tileMapSlot], layerInfo[infoBase + 10], layerInfo[infoBase + 11], layerInfo[infoBase + 12], layerInfo[infoBase + 13]);
        return edgeBits;
    }

    
    public static final void drawLayer(int layerIdx, Graphics graphics, int drawPosX, int drawPosY, boolean centred)
    {
        int infoBase = layerIdx * 22;
        // Centred mode places a view of width slot 12 in the middle of drawPosX. drawPosX 176 with
        // a view 100 wide gives (176 - 100) >> 1 = 38.
        if(centred)
        {
            drawPosX = drawPosX - layerInfo[infoBase + 12] >> 1;
            drawPosY = drawPosY - layerInfo[infoBase + 13] >> 1;
        }
        // The final position adds the view offset, the area corner and the layer's offset from
        // setMargins.
        drawPosX += viewOffsetX + areaX + layerInfo[infoBase + 19];
        drawPosY += viewOffsetY + areaY + layerInfo[infoBase + 20];
        GameEngine.drawTileMap(tileLayers[layerIdx * 1], graphics, drawPosX, drawPosY);
    }

    
    /**
     * Turns a map x into a view x: the area corner plus the layer offset minus the layer's scroll.
     * Example: areaX 10, offset 0, scroll 40 and map x 100 give 70.
     */
    static final int layerScreenX(int layerIdx, int mapPosX)
    {
        return areaX + layerInfo[layerIdx * 22 + 19] + mapPosX - layerInfo[layerIdx * 22 + 10];
    }

    static final int layerScreenY(int layerIdx, int mapPosY)
    {
        return areaY + layerInfo[layerIdx * 22 + 20] + mapPosY - layerInfo[layerIdx * 22 + 11];
    }

    /**
     * The fraction is dropped, and the shift applies to the whole sum. With the same values,
     * 0x6480 gives 70 << 8.
     */
    static final int layerScreenXFixed(int layerIdx, int fixedX)
    {
        return areaX + layerInfo[layerIdx * 22 + 19] + (fixedX >> 8) - layerInfo[layerIdx * 22 + 10] << 8;
    }

    static final int layerScreenYFixed(int layerIdx, int fixedY)
    {
        return areaY + layerInfo[layerIdx * 22 + 20] + (fixedY >> 8) - layerInfo[layerIdx * 22 + 11] << 8;
    }

    /**
     * Returns the centre of the tile that contains fixedX, in 8.8. With tiles 12 wide, x 29
     * (0x1D00) gives 2 * 12 + 6 = 30 (0x1E00).
     */
    static final int snapToTileX(int layerIdx, int fixedX)
    {
        int tileSize = layerInfo[22 * layerIdx + 6];
        return (fixedX >> 8) / tileSize * tileSize + (tileSize >> 1) << 8;
    }

    static final int snapToTileY(int layerIdx, int fixedY)
    {
        int tileSize = layerInfo[22 * layerIdx + 7];
        return (fixedY >> 8) / tileSize * tileSize + (tileSize >> 1) << 8;
    }

    /**
     * Uses 12-pixel cells from 8.8 coordinates, as getTileAt does, but clamps both ends to the
     * grid. Returns bits 8 and 9 of the value stored for that cell.
     */
    static final int getCellFlag(int layerIdx, int fixedX, int fixedY)
    {
        int infoBase = layerIdx * 22;
        int cellCol = fixedX / 12 >> 8;
        int cellRow = fixedY / 12 >> 8;
        if(cellCol < 0)
            cellCol = 0;
        else if(cellCol >= layerInfo[infoBase + 1])
            cellCol = layerInfo[infoBase + 1] - 1;
        if(cellRow < 0)
            cellRow = 0;
        else if(cellRow >= layerInfo[infoBase + 2])
            cellRow = layerInfo[infoBase + 2] - 1;
        return tileLayers[layerIdx * 1].tiles[cellRow * layerInfo[infoBase + 1] + cellCol] >> 8 & 3;
    }

    
    /**
     * Handles one chunk per call and keeps its place in layoutCursor. Returns true while chunks
     * remain, and false at the end marker or on any failure; after a false return layoutData is
     * null and the next call starts over.
     */
    public static final boolean loadLayoutChunk(int layoutResId, int extra, int paletteId, int recolorMode)
    {
        int layoutPos;
        int layerIdx;
        int recolored = 0;
        // On the first call it reads the whole resource, checks the header tag and allocates the
        // per-layer arrays.
        if(layoutData == null)
        {
            layoutEventId = -1;
            layoutMusicId = -1;
            ByteBuffer reader;
            if((reader = GameEngine.openCursor(layoutResId)) == null)
            {
                return false;
            }
            layoutData = GameEngine.readBytes(reader, GameEngine.blockLength(reader));
            reader.data = null;
            layerIdx = 0;
            layoutPos = 0;
            layoutCursor = 0;
            // Header: 4-byte tag, 4 skipped bytes, a flag byte, then the layer count. Flag bit 0
            // adds a 16-bit field and bit 1 adds a byte field.
            int layoutTag = readIntLE(layoutData, layoutPos);
            layoutPos += 4;
            layoutPos += 4;
            // A wrong tag, or a layout with no layers, stops loading before any per-layer array is
            // allocated.
            if(layoutTag != 1280920903)
            {
                layoutData = null;
                return false;
            }
            int headerFlags = layoutData[layoutPos++] & 0xff;
            layerCount = layoutData[layoutPos++] & 0xff;
            if((headerFlags & 1) != 0)
            {
                layoutEventId = readShortLE(layoutData, layoutPos);
                layoutPos += 2;
            }
            if((headerFlags & 2) != 0)
                layoutMusicId = layoutData[layoutPos++] & 0xff;
            if(layerCount == 0)
            {
                layoutData = null;
                return false;
            }
            tileLayers = new TileLayer[layerCount * 1];
            imageSets = new ImageCache[layerCount * 2];
            layerInfo = new int[layerCount * 22];
        } else
        {
            // Later calls resume at the stored position and layer.
            layoutPos = layoutCursor & 0xffff;
            layerIdx = layoutCursor >> 16;
        }
        int chunkTag;
        // The end tag clears layoutData and ends the loop in arrangeLayers.
        if((chunkTag = readIntLE(layoutData, layoutPos)) == 1162757152)
        {
            layoutData = null;
            return false;
        }
        if(chunkTag == 1279351122)
        {
            // Chunk length counts from the chunk's own tag, so chunkEnd is the absolute end of this
            // chunk.
            int chunkEnd = layoutPos + readIntLE(layoutData, layoutPos + 4);
            layoutPos += 8;
            byte palette[] = null;
            int layerFlags = layoutData[layoutPos++] & 0xff;
            short layerFileId = readShortLE(layoutData, layoutPos);
            layoutPos += 2;
            int imageResId = layoutData[layoutPos++] & 0xff;
            ImageCache imageCache = GameEngine.loadImages(imageResId, 0);
            // The layer's strip is recolored when its flag bit 1 is set or a paletteId is passed.
            // The argument takes priority over the chunk's own palette id, but the chunk's two id
            // bytes are still skipped when the bit is set.
            if((layerFlags & 1) == 0 && paletteId == -1)
            {
                imageSets[layerIdx * 2] = imageCache;
            } else
            {
                int layerPaletteId = paletteId != -1 ? paletteId : readShortLE(layoutData, layoutPos);
                if((layerFlags & 1) != 0)
                    layoutPos += 2;
                palette = readPalette(layerPaletteId);
                imageSets[layerIdx * 2] = GameEngine.recolorStrip(imageCache, palette, -1);
                recolored = 1;
            }
            // The offsets and anchor mode go into slots 19 to 21, where setMargins converts them.
            layerInfo[layerIdx * 22 + 19] = readShortLE(layoutData, layoutPos);
            layoutPos += 2;
            layerInfo[layerIdx * 22 + 20] = readShortLE(layoutData, layoutPos);
            layoutPos += 2;
            layerInfo[layerIdx * 22 + 21] = layoutData[layoutPos++] & 0xff;
            // A bad layer file releases every layer loaded so far.
            if(!loadLayerFile(layerIdx, layerFileId, imageSets[layerIdx * 2], extra))
            {
                releaseLayers();
                layoutData = null;
                return false;
            }
            // Layer info flag 2, which loadLayerFile sets from file flag 2, adds a second recolor
            // of the original strip using recolorMode. Without a palette, one comes from
            // GameEngine.extractEntry on the strip.
            if((layerInfo[layerIdx * 22 + 0] & 2) != 0)
            {
                if(palette == null)
                    palette = GameEngine.extractEntry(imageCache.lastIndex);
                imageSets[layerIdx * 2 + 1] = GameEngine.recolorStrip(imageCache, palette, recolorMode);
            }
            // The original strip is released only after the second recolor has used it, and only
            // when a recolored copy took its place.
            if(recolored != 0)
                GameEngine.releaseStrip(imageCache);
            layerInfo[layerIdx * 22 + 17] = imageResId;
            // Walks the sub-chunks up to chunkEnd. The entries chunk is parsed by loadEntries,
            // which returns the position after its records; every other sub-chunk is skipped by
            // its length.
            for(; layoutPos < chunkEnd;)
                if(readIntLE(layoutData, layoutPos) == 1515146821)
                    layoutPos = loadEntries(layerIdx, layoutData, layoutPos);
                else
                    if(readIntLE(layoutData, layoutPos) == 1346458696)
                        layoutPos += readIntLE(layoutData, layoutPos + 4);
                    else
                        layoutPos += readIntLE(layoutData, layoutPos + 4);

            layerIdx++;
        } else
        {
            // A chunk with any other tag is skipped whole, and the layer index does not advance.
            layoutPos += readIntLE(layoutData, layoutPos + 4);
        }
        // Only 16 bits of the position are kept, so resuming works for offsets up to 65535.
        layoutCursor = layerIdx << 16 | layoutPos & 0xffff;
        return true;
    }

    
    /**
     * Layer file: tag, 4 skipped bytes, then columns, rows, bits per cell, flags, tile width, tile
     * height, and one more byte. Then comes one tile byte per cell, followed by a bitstream with
     * bitsPerCell bits per cell.
     */
    private static boolean loadLayerFile(int layerIdx, int layerFileResId, ImageCache imageCache, int extra)
    {
        int infoBase = layerIdx * 22;
        int tileMapSlot = layerIdx * 1;
        ByteBuffer reader;
        byte fileBytes[] = GameEngine.readBytes(reader = GameEngine.openCursor(layerFileResId), GameEngine.blockLength(reader));
        reader.data = null;
        int filePos = 0;
        // A wrong tag returns false, which makes loadLayoutChunk release every layer.
        if(readIntLE(fileBytes, filePos) != 1347174745)
            return false;
        filePos += 8;
        int layerCols = fileBytes[filePos++] & 0xff;
        int layerRows = fileBytes[filePos++] & 0xff;
        byte bitsPerCell = fileBytes[filePos++];
        int fileFlags = fileBytes[filePos++] & 0xff;
        int cellWidth = fileBytes[filePos++] & 0xff;
        int cellHeight = fileBytes[filePos++] & 0xff;
        int extraByte = fileBytes[filePos++] & 0xff;
        layerInfo[infoBase + 18] = extraByte;
        // Flag 1 stores the cell sizes as powers of two: a byte of 4 means 16 pixels.
        if((fileFlags & 1) != 0)
        {
            cellWidth = 1 << cellWidth;
            cellHeight = 1 << cellHeight;
        }
        // Slots 1 to 7 get the columns, rows, cell count, map pixel width and height, and cell
        // width and height. Slot 14 gets the number of tiles per strip row. The scroll position
        // starts at 0.
        layerInfo[infoBase + 1] = layerCols;
        layerInfo[infoBase + 2] = layerRows;
        layerInfo[infoBase + 6] = cellWidth;
        layerInfo[infoBase + 7] = cellHeight;
        layerInfo[infoBase + 3] = layerCols * layerRows;
        layerInfo[infoBase + 4] = layerCols * cellWidth;
        layerInfo[infoBase + 5] = layerRows * cellHeight;
        layerInfo[infoBase + 14] = imageCache.images[0].getWidth() / cellWidth;
        layerInfo[infoBase + 16] = 0;
        layerInfo[infoBase + 10] = 0;
        layerInfo[infoBase + 11] = 0;
        tileLayers[tileMapSlot] = new TileLayer(layerCols, layerRows, imageCache, cellWidth, cellHeight);
        int markBit;
        int skipBit;
        // With flag 4, cell bits 1 and 2 carry flips, so the mark and skip bits move up to 4 and
        // 8.
        if((fileFlags & 4) != 0)
        {
            layerInfo[infoBase + 0] |= 4;
            markBit = 4;
            skipBit = 8;
        } else
        {
            markBit = 1;
            skipBit = 2;
        }
        // Flag 2 sets layer info flag 2. Without flag 2, the skip test uses bit 1, whatever flag 4
        // chose.
        if((fileFlags & 2) != 0)
            layerInfo[infoBase + 0] |= 2;
        else
            skipBit = 1;
        GameEngine.setBitBuffer(fileBytes);
        // Addition binds tighter than the shift, so this is (filePos + cells) * 8: the bitstream starts
        // right after the tile bytes.
        GameEngine.setBitPosition(filePos + layerCols * layerRows << 3);
        for(int layerRowIdx = 0; layerRowIdx < layerRows; layerRowIdx++)
        {
            for(int layerColIdx = 0; layerColIdx < layerCols; layerColIdx++)
            {
                // Tile bytes are stored one lower, so a stored 0 becomes tile 1. filePos advances
                // before any skip, which keeps the tile bytes in step with the bitstream.
                int tileNum = 1 + (fileBytes[filePos++] & 0xff);
                int cellFlagBits = 0;
                if(bitsPerCell != 0)
                {
                    int cellBits = GameEngine.readBits(bitsPerCell);
                    // With flag 8, a cell whose skip bit is set is not passed to setTile.
                    if((fileFlags & 8) != 0 && (cellBits & skipBit) != 0)
                        continue;
                    if((fileFlags & 4) != 0)
                    {
                        // Cell bit 1 becomes flag 2 and cell bit 2 becomes flag 1, the same swap
                        // drawSpriteFrame makes for part flips.
                        if((cellBits & 1) != 0)
                            cellFlagBits = 2;
                        if((cellBits & 2) != 0)
                            cellFlagBits |= 1;
                    }
                    // The mark bit becomes flag 8, but only when flag 2 is set.
                    if((fileFlags & 2) != 0 && (cellBits & markBit) != 0)
                        cellFlagBits |= 8;
                }
                GameEngine.setTile(tileLayers[tileMapSlot], layerColIdx, layerRowIdx, tileNum, cellFlagBits, false);
            }

        }

        // The shared bit buffer is released once the grid has been read.
        GameEngine.setBitBuffer(null);
        return true;
    }

    
    /**
     * Reads the zone records of one layer. zones and zoneCount are shared, so each entries chunk
     * replaces the zones of any earlier layer.
     */
    static final int loadEntries(int layerIdx, byte data[], int layoutPos)
    {
        if(readIntLE(data, layoutPos) != 1515146821)
            return layoutPos;
        layoutPos += 8;
        zoneCount = data[layoutPos++] & 0xff;
        if(zoneCount == 0)
            return layoutPos;
        // Layer info flag 1 marks a layer that has zones.
        layerInfo[layerIdx * 22 + 0] |= 1;
        zones = new short[zoneCount * 5];
        int zoneIdx = 0;
        int zoneBase = 0;
        for(; zoneIdx < zoneCount; zoneIdx++)
        {
            zones[zoneBase] = readShortLE(data, layoutPos);
            layoutPos += 2;
            // Coordinates are stored halved and are doubled here. The two size bytes are also
            // doubled and added to the start to give the end corner. Example: x 30 with width 8
            // becomes x1 60 and x2 76.
            zones[zoneBase + 1] = (short)(readShortLE(data, layoutPos) << 1);
            layoutPos += 2;
            zones[zoneBase + 2] = (short)(readShortLE(data, layoutPos) << 1);
            layoutPos += 2;
            zones[zoneBase + 3] = (short)(zones[zoneBase + 1] + ((data[layoutPos++] & 0xff) << 1));
            zones[zoneBase + 4] = (short)(zones[zoneBase + 2] + ((data[layoutPos++] & 0xff) << 1));
            zoneBase += 5;
        }

        return layoutPos;
    }

    
    /**
     * Arguments are an 8.8 fixed-point box: (boxX1, boxY1) is the top-left corner and (boxX2, boxY2) the
     * bottom-right. A zone matches when the two boxes overlap, edges included.
     */
    static final int countMatchingEntries(int boxX1, int boxY1, int boxX2, int boxY2)
    {
        int pxLeft = boxX1 >> 8;
        int pxRight = boxX2 >> 8;
        int pxTop = boxY1 >> 8;
        int pxBottom = boxY2 >> 8;
        int zonePos = 0;
        int zoneIdx = 0;
        overlapZone = -1;
        overlapZoneCode = -1;
        overlapZoneSecondary = -1;
        int matchCount = 0;
        for(; zoneIdx < zoneCount; zoneIdx++)
        {
            int zoneType;
            // Types 0x0000, 0x2000, 0x8000 and 0xE000 are skipped. 0xC000 zones are tested but
            // match no case, so they are never counted.
            if((zoneType = zones[zonePos] & 0xe000) == 0 || zoneType == 8192 || zoneType == 57344 || zoneType == 32768)
            {
                zonePos += 5;
            } else
            {
                int zoneCode = zones[zonePos++] & 0x1fff;
                short zoneX1 = zones[zonePos++];
                short zoneY1 = zones[zonePos++];
                short zoneX2 = zones[zonePos++];
                short zoneY2 = zones[zonePos++];
                if(pxRight >= zoneX1 && pxBottom >= zoneY1 && pxLeft <= zoneX2 && pxTop <= zoneY2)
                    switch(zoneType)
                    {
                    // Type 0x4000 counts only when code bit 0x1000 is clear. The result packs the
                    // index and the code, so zone 2 with code 0x15 gives 0x20015.
                    case 16384:
                        if(overlapZone == -1 && (zoneCode & 0x1000) == 0)
                        {
                            overlapZone = (zoneIdx & 0xffff) << 16 | (zoneCode & 0xffff) << 0;
                            matchCount++;
                        }
                        break;

                    // Each kind keeps its first overlapping zone, so the count is at most 3.
                    case 24576:
                        if(overlapZoneCode == -1)
                        {
                            overlapZoneCode = zoneCode;
                            matchCount++;
                        }
                        break;

                    case 40960:
                        if(overlapZoneSecondary == -1)
                        {
                            overlapZoneSecondary = zoneIdx << 16 | zoneCode & 0xffff;
                            matchCount++;
                        }
                        break;
                    }
            }
        }

        return matchCount;
    }

    
    /**
     * Builds the grid from the zones in four passes, and later passes overwrite earlier ones.
     * Every cell starts at 1. Type 0 zones write 0; type 0x2000 zones write 1, or 3 when bit 1 of
     * their word is set; type 0 zones with bit 0x1000 write 4; and type 0xC000 zones with bit
     * 0x1000 write 2.
     */
    static final boolean initOccupancy(int layerIdx)
    {
        layerIdx *= 22;
        occupancy = new byte[layerInfo[layerIdx + 3]];
        for(int k = 0; k < occupancy.length; k++)
            occupancy[k] = 1;

        int cellValue = 0;
        int zoneType = 0;
        for(int occPass = 0; occPass < 4; occPass++)
        {
            switch(occPass) {

            case 0:
                zoneType = 0;
                cellValue = 0;
                break;

            case 1:
                zoneType = 8192;
                cellValue = 1;
                break;

            case 2:
                zoneType = 0;
                cellValue = 4;
                break;

            case 3:
                zoneType = 49152;
                cellValue = 2;
                break;
            }

            int zonePos = 0;
            int cellIndex = 0;
            for(int zoneIdx = 0; zoneIdx < zoneCount; zoneIdx++)
            {
                if((zones[zonePos] & 0xe000) != zoneType)
                    zonePos += 5;
                else
                if(occPass == 2 && (zones[zonePos] & 0x1000) == 0 || occPass == 3 && (zones[zonePos] & 0x1000) == 0)
                    zonePos += 5;
                else
                {
                    if(occPass == 1)
                        if((zones[zonePos] & 1) == 0)
                            cellValue = 1;
                        else
                            cellValue = 3;
                    short zoneCode = zones[zonePos++];
                    zoneCode &= 0x1fff;
                    if(occPass == 3)
                        cellValue = (byte)((cellValue & 3) | ((zoneCode & 0xfc0) >> 6 << 2));
                    short startCol = zones[zonePos++];
                    short startRow = zones[zonePos++];
                    // Start cells round down and end cells round to the nearest cell. With
                    // 12-pixel cells, x 30 to 60 covers columns 2 to 4, since (60 + 6) / 12 = 5 is
                    // the exclusive end.
                    startCol /= layerInfo[layerIdx + 6];
                    startRow /= layerInfo[layerIdx + 7];
                    short endCol = (short)((zones[zonePos++] + (layerInfo[layerIdx + 6] >> 1)) / layerInfo[layerIdx + 6]);
                    short endRow = (short)((zones[zonePos++] + (layerInfo[layerIdx + 7] >> 1)) / layerInfo[layerIdx + 7]);
                    // Only the upper ends are clamped to the grid.
                    if(startCol > layerInfo[layerIdx + 1])
                        startCol = (short)layerInfo[layerIdx + 1];
                    if(endCol > layerInfo[layerIdx + 1])
                        endCol = (short)layerInfo[layerIdx + 1];
                    if(startRow > layerInfo[layerIdx + 2])
                        startRow = (short)layerInfo[layerIdx + 2];
                    if(endRow > layerInfo[layerIdx + 2])
                        endRow = (short)layerInfo[layerIdx + 2];
                    for(int occRow = startRow; occRow < endRow; occRow++)
                    {
                        int occRowBase = occRow * layerInfo[layerIdx + 1];
                        for(int occCol = startCol; occCol < endCol; occCol++)
                        {
                            cellIndex = occCol + occRowBase;
                            occupancy[cellIndex] = (byte)cellValue;
                        }

                    }

                }
            }

        }

        return true;
    }

    
    static final void fillOccupancy(int layerIdx, int leftFixed, int topFixed, int rightEdge, int bottomEdge, byte cellValue)
    {
        layerIdx *= 22;
        // startCol and startRow first hold the cell width and height, and only later the start
        // cells. Example with 12-pixel cells: left 30 and right 61 (in 8.8) give columns 2 to 5,
        // since (61 + 11) / 12 = 6 is the exclusive end.
        int startCol = layerInfo[layerIdx + 6];
        int startRow = layerInfo[layerIdx + 7];
        // rightEdge and bottomEdge become end cells by ceiling division, while the start cells use floor division.
        // Both are clamped to the grid, so the loops stay in range.
        rightEdge = ((rightEdge >> 8) + startCol - 1) / startCol;
        bottomEdge = ((bottomEdge >> 8) + startRow - 1) / startRow;
        startCol = (leftFixed >> 8) / startCol;
        startRow = (topFixed >> 8) / startRow;
        if(startCol < 0)
            startCol = 0;
        else if(startCol > layerInfo[layerIdx + 1])
            startCol = layerInfo[layerIdx + 1];
        if(rightEdge < 0)
            rightEdge = 0;
        else if(rightEdge > layerInfo[layerIdx + 1])
            rightEdge = layerInfo[layerIdx + 1];
        if(startRow < 0)
            startRow = 0;
        else if(startRow > layerInfo[layerIdx + 2])
            startRow = layerInfo[layerIdx + 2];
        if(bottomEdge < 0)
            bottomEdge = 0;
        else if(bottomEdge > layerInfo[layerIdx + 2])
            bottomEdge = layerInfo[layerIdx + 2];
        for(int occRow = startRow; occRow < bottomEdge; occRow++)
        {
            int occRowBase = occRow * layerInfo[layerIdx + 1];
            for(int occCol = startCol; occCol < rightEdge; occCol++)
                occupancy[occCol + occRowBase] = cellValue;

        }

    }

    
    static final int getOccupancy(int layerIdx, int atX, int atY)
    {
        layerIdx *= 22;
        atX = (atX >> 8) / layerInfo[layerIdx + 6];
        atY = (atY >> 8) / layerInfo[layerIdx + 7];
        // Positions outside the grid read as 1, the value initOccupancy gives to cells no zone
        // covers. Inside the grid only the low two bits are returned, so a stored 10 reads as 2.
        if(atX < 0 || atX >= layerInfo[layerIdx + 1] || atY < 0 || atY >= layerInfo[layerIdx + 2])
            return 1;
        else
            return occupancy[atY * layerInfo[layerIdx + 1] + atX] & 3;
    }

    
    static final void initTextBox(int textId, int startLine, int width, int fontIdx,
                                  int arrowFontIdx, int flags)
    {
        fontIndex = fontIdx;
        lineHeight = getFontHeight(fontIdx);
        dialogWidth = width;
        // Three rows of lineHeight + 1 plus 8 pixels of padding, rounded up to an even number:
        // lineHeight 10 gives 41, which is raised to 42.
        dialogHeight = 8 + (lineHeight + 1) * 3;
        if((dialogHeight & 1) != 0)
            dialogHeight++;
        textStartLine = startLine;
        textResourceId = textId;
        // State 30 makes the next updateTextBox call load the text. Clearing flag 0x40 and setting
        // typeOutLimit to 1 start a fresh type-out.
        textBoxState = 30;
        textBoxFlags = flags;
        textBoxFlags &= -65;
        previousColor = -1;
        currentColor = -1;
        pendingAction = 0;
        arrowFontIndex = arrowFontIdx;
        choiceState = 0;
        typeOutLimit = 1;
    }

    
    /**
     * Forgets the box's saved text as well as the shared text and lines arrays.
     */
    public static final void resetTextBox()
    {
        visibleLineMask = 0;
        savedText = null;
        savedLines = null;
        clearText();
    }

    
    /**
     * Acts only in state 34. With no choice active, a confirm (keyState bit 1 or 4 without 8 or
     * 16, or pressedKey -7) first reveals the whole page by setting typeOutLimit to zero; the next
     * confirm turns the page and restarts the type-out. pressedKey -6 jumps past the last page and
     * closes the box.
     */
    public static final void handleTextInput(int pressedKey)
    {
        if(textBoxState != 34)
            return;
        int choiceTotal = choiceState & 0xff;
        int choiceNum = choiceState >> 8 & 0xff;
        if(choiceState == 0 || choiceState == 0x1000000 || choiceTotal == 0 || choiceNum <= 0)
        {
            boolean confirmed;
            if((confirmed = (keyState & 5) != 0 && (keyState & 0x18) == 0) || pressedKey == -7)
            {
                if(typeOutLimit != 0)
                {
                    typeOutLimit = 0;
                } else
                {
                    typeOutLimit = 1;
                    textPage++;
                }
                textBoxFlags |= 1;
            } else
            if(pressedKey == -6)
            {
                textPage = textPageCount;
                textBoxState = 35;
            }
        } else
        if(keyState == 8)
        {
            // While a choice is shown, keyState exactly 8 selects side 0 and exactly 16 selects
            // side 1, stored in bits 16-23 of choiceState. Bit 1, or pressedKey -7, turns the
            // page.
            choiceState &= 0xffff;
            textBoxFlags |= 1;
        } else
        if(keyState == 16)
        {
            choiceState = 0x10000 | choiceState & 0xffff;
            textBoxFlags |= 1;
        } else
        if((keyState & 1) != 0 || pressedKey == -7)
        {
            textPage++;
            textBoxFlags |= 1;
        }
    }

    
    /**
     * Advances the text box by one step. Returns true only on the call that closes it.
     */
    public static final boolean updateTextBox()
    {
        // text and lines are shared, so the box's own arrays are put back first.
        setText(savedText, savedLines);
        switch(textBoxState) {

        default:
            break;

        case 30:
            setText(textResourceId);
            savedText = text;
            savedLines = lines;
            choiceState = 0;
            textPage = 0;
            // With no Graphics, drawTextLine returns the page count instead of drawing.
            textPageCount = drawTextLine(null, 0, 0, 0);
            textBoxFlags |= 1;
            textBoxState = 31;
            break;

        case 32:
            textBoxState = 34;
            break;

        case 33:
            if(pendingAction != 0)
            {
                int choiceTotal = choiceState & 0xff;
                int choiceNum = choiceState >> 8 & 0xff;
                // Header letters count from 'a', and | 0x20 folds case, so 'c' or 'C' means 2.
                int headerLines = (text[2] | 0x20) - 97;
                int extraLines = (text[3] | 0x20) - 97;
                // pendingAction 1, or a header with no header lines and no extra lines, closes the
                // box.
                if(pendingAction == 1 || headerLines == 0 && extraLines == 0)
                {
                    textBoxState = 35;
                    break;
                }
                if(pendingAction == 2)
                {
                    choiceNum++;
                    // New choices start on side 0 when flag 0x10 is set, and on side 1 otherwise.
                    choiceState = ((textBoxFlags & 0x10) != 0 ? 0 : 1) << 16 | (choiceNum & 0xff) << 8 | choiceTotal & 0xff;
                } else
                {
                    choiceState = 0x1000000;
                    if(pendingAction == 3 && headerLines > 0)
                        textStartLine = 3;
                    else if(pendingAction == 4 && extraLines > 0)
                        textStartLine = 3 + headerLines;
                    else
                    {
                        textBoxState = 35;
                        break;
                    }
                }
                textPageCount = drawTextLine(null, 0, 0, 0);
                textPage = 0;
                textBoxFlags |= 1;
                textBoxState = 34;
                pendingAction = 0;
            }
            break;

        case 34:
            // After the last page: with no choices, or once past the last choice, the box closes.
            // At choice 0 the first choice starts. Otherwise state 33 waits for pendingAction.
            if(textPage >= textPageCount)
            {
                int choiceTotal = choiceState & 0xff;
                int choiceNum;
                if(choiceTotal == 0 || (choiceNum = choiceState >> 8 & 0xff) > choiceTotal)
                    textBoxState = 35;
                else
                if(choiceNum == 0)
                {
                    choiceNum++;
                    choiceState = ((textBoxFlags & 0x10) != 0 ? 0 : 1) << 16 | (choiceNum & 0xff) << 8 | choiceTotal & 0xff;
                    textPageCount = drawTextLine(null, 0, 0, 0);
                    textPage = 0;
                    textBoxFlags |= 1;
                } else
                {
                    textBoxState = 33;
                }
            }
            break;

        case 35:
            resetTextBox();
            return true;
        }
        return false;
    }

    
    public static final boolean drawTextBox(Graphics graphics, int obj, int textBoxX, int textBoxY, int textLeft)
    {
        // Once the box is closed, nothing is drawn and false is returned. In every other state the
        // frame is drawn, but the text is drawn only in state 34.
        if(textBoxState == 35)
        {
            return false;
        } else
        {
            graphics.setColor(0x764b00);
            graphics.fillRect(viewOffsetX + textBoxX, viewOffsetY + textBoxY, viewWidth, dialogHeight);
            // The frame spans the full view width: a solid border colour, with a gradient of 16
            // bands inset by 2 pixels.
            drawGradientRect(graphics, textBoxX + 2, textBoxY + 2, viewWidth - 4, dialogHeight - 4, 0xffaa0f, 0xffffbb, 16);
            setText(savedText, savedLines);
            if(textBoxState != 34)
                return true;
            // -2 is ~1, so the changed flag is cleared once the text has been drawn.
            textBoxFlags &= -2;
            int shownPage = textPage;
            // A page index past the end shows the last page.
            if(shownPage >= textPageCount)
                shownPage = textPageCount - 1;
            drawTextLine(graphics, textLeft, textBoxY, shownPage);
            // While typing out, typeOutLimit grows by 2 each frame and serves as the glyph limit in
            // drawWrappedText, revealing two more glyphs per frame.
            if(typeOutLimit != 0)
                typeOutLimit += 2;
            // The continue mark is hidden on one frame in every 20, which makes it blink. Drawing
            // it with null Graphics first returns its advance, which is used to right-align it 2
            // pixels from the box edge.
            if(frameTick % 20 != 0)
            {
                int continueMarkX = textLeft + dialogWidth - drawChar(null, '\u00b0', 0, 0, fontIndex, -1) - 2;
                drawChar(graphics, '\u00b0', continueMarkX, textBoxY + dialogHeight - lineHeight, fontIndex, -1);
            }
            return true;
        } 
    }

    /**
     * Picks which source lines the box shows and draws them, or counts the pages when Graphics is
     * null. Returns drawWrappedText's result, moved down to the options row when options are
     * drawn, or -1 when the current choice is past the last.
     */
    static final int drawTextLine(Graphics graphics, int x, int y, int page)
    {
        int choiceCount = 0;
        int choice = 0;
        int side = 0;
        int count;
        int first;
        if((choiceState & 0x1000000) == 0 && (lines[0] >> 16) >= 7 && text[0] == '@' && (text[1] | 0x20) == 122)
        {
            int headerLines = (text[2] | 0x20) - 97;
            int extraLines = (text[3] | 0x20) - 97;
            count = (text[4] | 0x20) - 97;
            choiceCount = (text[5] | 0x20) - 97;
            choice = choiceState >> 8 & 0xff;
            side = choiceState >> 16 & 0xff;
            // With no question lines, choice 1 starts at once.
            if(choice == 0 && count == 0)
            {
                choice++;
                choiceState = ((textBoxFlags & 0x10) != 0 ? 0 : 1) << 16 | (choice & 0xff) << 8 | choiceCount & 0xff;
            }
            if(choice == 0)
            {
                first = 3 + headerLines + extraLines;
                choiceState = ((textBoxFlags & 0x10) != 0 ? 0 : 1) << 16 | choiceCount;
            } else
            {
                if(choice > choiceCount)
                    return -1;
                // Choice k starts k - 1 lines after the question lines. Its line count comes from
                // its header letter, or is 1 when the header line is too short to hold that
                // letter.
                first = 3 + count + headerLines + extraLines + (choice - 1);
                if(4 + choice >= lines[0] >> 16)
                    count = 1;
                else
                    count = (text[6 + choice] | 0x20) - 97;
            }
        } else
        if(textStartLine == -1)
        {
            // Without a header, textStartLine -1 draws every line, and any other value draws that
            // single line.
            first = 0;
            count = -1;
        } else
        {
            first = textStartLine;
            count = 1;
        }
        int lineY = drawWrappedText(graphics, x + 4, y + 4, page, dialogWidth - 8, first, count);
        // Options appear only on the last page of an active choice. The arrow marks the selected
        // side and sways with GameEngine.cosFixed of frameTick.
        if(graphics != null && choiceCount != 0 && choice > 0 && textPage >= textPageCount - 1)
        {
            int arrowWidth = drawChar(null, '\u00b1', 0, 0, arrowFontIndex, -1) * 2;
            int optionWidth = measureLine(fontIndex, 2);
            // Centres the options row between the end of the text and the bottom line of the box.
            lineY += y + dialogHeight - lineHeight - 1 - lineY >> 1;
            if(side == 0)
                drawChar(graphics, '\u00b1', x + 6 + (GameEngine.cosFixed(frameTick * 32) * 3 >> 16), lineY, arrowFontIndex, -1);
            drawChars(graphics, text, lines[1] & 0xffff, lines[1] >> 16, x - 6 + 6 + arrowWidth, lineY, fontIndex);
            if(side == 1)
                drawChar(graphics, '\u00b1', x + dialogWidth - optionWidth - arrowWidth - 6 + (GameEngine.cosFixed(frameTick * 32) * 3 >> 16), lineY, arrowFontIndex, -1);
            drawChars(graphics, text, lines[2] & 0xffff, lines[2] >> 16, x - 6 + dialogWidth - optionWidth - 6, lineY, fontIndex);
            textBoxFlags |= 0x80;
        } else
        {
            textBoxFlags &= -129;
        }
        return lineY;
    }

    
    /**
     * Word-wraps the lines from firstLine onward (every line when lineCount is -1) into rows
     * narrower than canvasWidth, three rows per page. With Graphics it draws only page page and
     * returns the y below its last row; with null Graphics it returns the number of pages.
     */
    public static final int drawWrappedText(Graphics graphics, int x, int y, int page, int canvasWidth,
                                            int firstLine, int lineCount)
    {
        int pageClosed = 0;
        int limitHit = 0;
        int line = firstLine;
        int lastLine = lineCount == -1 ? -1 : firstLine + lineCount - 1;
        if(graphics != null)
            previousColor = currentColor;
        byte fontBytes[] = (byte[])fontData[fontIndex];
        glyphCount = 0;
        glyphLimit = typeOutLimit;
        int pageCount = 0;
        int forcedBreak = 0;
        int rowInPage = 0;
        do
        {
            int length = lines[line] >> 16;
            int start = lines[line] & 0xffff;
            int from = 0;
            int to = 0;
            // visibleLineMask hides a line whose bit is clear by treating the line as already
            // drawn.
            if(visibleLineMask != 0 && (visibleLineMask & 1 << line) == 0)
                from = length;
            rows:
            while(from < length)
            {
                pageClosed = 0;
                int width = 0;
                int pos = from;
                while(true)
                {
                    if(pos < length)
                    {
                        // On a page's first row, an '@' and the letter after it set the colour. On
                        // a later row they end the page, and the row is retried from its start on
                        // the next page.
                        if(text[start + pos] == '@')
                        {
                            pos++;
                            if(width + 0 < canvasWidth)
                            {
                                width += 0;
                                if(rowInPage == 0)
                                {
                                    if(graphics != null)
                                        currentColor = (text[start + pos] | 0x20) - 97;
                                    pos++;
                                    continue;
                                }
                                forcedBreak = 1;
                            }
                        } else
                        {
                            // A space records the last break point. The row ends at the last space
                            // before the overflow, and the next row starts after that space.
                            if(text[start + pos] == ' ')
                                to = pos - 1;
                            // The advance is the font's stored value minus one, read from the byte
                            // after the glyph index.
                            int advance = (fontBytes[4 + ((text[start + pos] & 0xff) << 1) + 1] & 0xff) - 1;
                            if(width + advance < canvasWidth)
                            {
                                width += advance;
                                pos++;
                                continue;
                            }
                        }
                    }
                    if(pos >= length)
                        to = length - 1;
                    if(forcedBreak == 0)
                    {
                        if(graphics != null && pageCount == page)
                        {
                            drawChars(graphics, text, start + from, to - from + 1, x, y, fontIndex);
                            // drawChars sets glyphLimitReached when the type-out limit held back a
                            // glyph on this row.
                            if(glyphLimitReached)
                                limitHit = 1;
                            y += lineHeight + 1;
                        }
                        from = to + 2;
                    }
                    if(++rowInPage < 3 && forcedBreak == 0)
                        continue rows;
                    rowInPage = 0;
                    forcedBreak = 0;
                    pageCount++;
                    pageClosed = 1;
                    if(graphics != null && pageCount > page)
                        break;
                    continue rows;
                }
                break;
            }
            if(graphics != null && pageCount > page)
                break;
            line++;
        } while(lastLine == -1 && line < lines.length || lastLine != -1 && line <= lastLine);
        // When no glyph was held back the whole page is showing, so the type-out ends.
        if(graphics != null && limitHit == 0)
            typeOutLimit = 0;
        // A last page that did not fill three rows still counts as a page.
        if(pageClosed == 0)
            pageCount++;
        glyphCount = 0;
        glyphLimit = 0;
        // Flag 0x40 reports that the page ended in a different colour from the one it started
        // with.
        if(graphics != null && previousColor != -1 && previousColor != currentColor)
            textBoxFlags |= 0x40;
        if(graphics == null)
            return pageCount;
        else
            return y;
    }

    
    /**
     * Allocates the font slots and the 10-char digit buffer used by drawNumber.
     */
    static final void initFonts(int slotCount)
    {
        fontImages = new ImageCache[slotCount];
        fontData = new Object[slotCount];
        numberBuffer = new char[10];
        glyphLimit = 0;
        fontBaseIndex = 0;
    }

    
    static final void releaseFonts()
    {
        releaseFontSlot(-1);
        fontImages = null;
        fontData = null;
        numberBuffer = null;
        if(overlayImage != null)
        {
            GameEngine.releaseStrip(overlayImage);
            overlayImage = null;
        }
        clearText();
    }

    
    /**
     * Font bytes: byte 1 is the glyph width, byte 2 the glyph height and byte 3 the glyphs per
     * strip row. From offset 4 there are two bytes per char code: the glyph index, then the
     * advance plus one, where 0 means no glyph. The index resource starts with a 4-byte
     * little-endian length.
     */
    static final void loadFont(int fontSlot, int imageResId, int indexResId)
    {
        fontImages[fontSlot] = GameEngine.loadImages(imageResId, 0);
        ByteBuffer reader = GameEngine.openCursor(indexResId);
        int dataLength = (reader.data[reader.position++] & 0xff) +
                ((reader.data[reader.position++] & 0xff) << 8) +
                ((reader.data[reader.position++] & 0xff) << 16) +
                ((reader.data[reader.position++] & 0xff) << 24);
        fontData[fontSlot] = GameEngine.readBytes(reader, dataLength);
        reader.data = null;
        // Offsets 69 and 435 are the advance bytes of codes 32 and 215 (4 + code * 2 + 1); the
        // value 6 gives an advance of 5 pixels.
        byte fontBytes[] = (byte[])fontData[fontSlot];
        // space and the multiplication sign get a fixed advance
        fontBytes[69] = 6;
        fontBytes[435] = 6;
    }

    
    /**
     * -1 releases every slot; any other value releases only that slot. The shared text is dropped
     * as well.
     */
    static final void releaseFontSlot(int fontSlot)
    {
        for(int j = 0; j < fontImages.length; j++)
        {
            if(fontSlot != -1 && fontSlot != j)
                continue;
            if(fontImages[j] != null)
            {
                GameEngine.releaseStrip(fontImages[j]);
                fontImages[j] = null;
            }
            if(fontData[j] != null)
            {
                fontData[j] = null;
            }
        }

        clearText();
    }

    
    public static final void clearText()
    {
        text = null;
        lines = null;
    }

    
    public static final void setText(char chars[], int index[])
    {
        text = chars;
        lines = index;
    }

    
    /**
     * Loads text resource fontBaseIndex * 33 + textNum, so base 1 and text 4 read resource 37. It
     * then decodes the text, indexes its lines and returns the line count.
     */
    public static final int setText(int textNum)
    {
        ByteBuffer reader;
        byte textBytes[] = GameEngine.readBytes(reader = GameEngine.openCursor(fontBaseIndex * 33 + textNum), GameEngine.blockLength(reader));
        reader.data = null;
        text = decodeChars(textBytes, textBytes.length);
        return indexLines();
    }

    
    /**
     * First counts the lines, stopping at the first 0 char or the end of the array, then packs
     * length << 16 | start for each line. Example: 'a', 'b', newline, 'c', 'd', 0 gives 2 << 16 |
     * 0 and 2 << 16 | 3.
     */
    public static final int indexLines()
    {
        lines = null;
        if(text == null)
            return 0;
        int textLength = text.length;
        int scanPos = 0;
        int lineCount = 0;
        while(scanPos < textLength)
        {
            char c;
            if((c = text[scanPos++]) == 0 || scanPos >= textLength)
            {
                lineCount++;
                break;
            }
            if(c == '\n')
                lineCount++;
        }

        if(lineCount > 0)
        {
            lines = new int[lineCount];
            int lineIdx = 0;
            int charPos = 0;
            lines[0] = 0;
            while(charPos < textLength)
            {
                char endChar;
                if((endChar = text[charPos++]) != '\n' && endChar != 0 && charPos < textLength)
                    continue;
                // The shift applies to the whole difference. The length leaves out the newline or
                // 0 that ends the line.
                lines[lineIdx] |= charPos - lines[lineIdx] - 1 << 16;
                if(++lineIdx < lineCount)
                    lines[lineIdx] = charPos;
                if(endChar == 0)
                    return lineCount;
            }
            return lineCount;
        }
        return lineCount;
    }

    
    public static final int getFontHeight(int fontSlot)
    {
        byte fontBytes[] = (byte[])fontData[fontSlot];
        return fontBytes[2];
    }

    
    /**
     * Adds up the advances of one line. An '@' and its code letter add nothing, or -1 when
     * overlayImage is set. Returns 0 when there is no text or no such line.
     */
    public static final int measureLine(int fontIndex, int lineNum)
    {
        if(text != null && lineNum < lines.length)
        {
            int lineLength = lines[lineNum] >> 16;
            int lineStart = lines[lineNum] & 0xffff;
            byte fontBytes[] = (byte[])fontData[fontIndex];
            int lineWidth = 0;
            for(int l = 0; l < lineLength; l++)
            {
                int charCode;
                if((charCode = text[l + lineStart] & 0xff) == 64)
                {
                    l++;
                    if(overlayImage != null)
                        lineWidth--;
                } else
                {
                    byte advancePlusOne;
                    if((advancePlusOne = fontBytes[4 + charCode * 2 + 1]) != 0)
                        lineWidth += advancePlusOne - 1;
                }
            }

            return lineWidth;
        } else
        {
            return 0;
        }
    }

    /**
     * Writes a character to a specific position. If a width is given, the character will be centered within that width;
     * otherwise, writes the character at the specified left edge position.
     * @return Updated left edge where next character should be written
     */
    public static final int drawChar(Graphics graphics, char c, int charX, int charY,
                                     int fontIdx, int width)
    {
        int charCode = c & 0xff;
        byte fontBytes[] = (byte[])fontData[fontIdx];
        byte advancePlusOne;
        if((advancePlusOne = fontBytes[4 + charCode * 2 + 1]) > 0)
        {
            // Centring uses the advance plus one: width 10 with a stored 7 shifts the glyph by 1.
            if(width != -1)
                charX += width - advancePlusOne >> 1;
            // Spaces, '×' and '¶' only advance. With null Graphics nothing is drawn, so the call
            // only measures.
            if(c != ' ' && c != '\u00d7' && c != '\u00b6')
            {
                if(graphics != null)
                {
                    byte glyphW = fontBytes[1];
                    byte glyphH = fontBytes[2];
                    int glyphIndex;
                    // Glyphs sit in a grid with fontBytes[3] glyphs per row. With 10 per row,
                    // index 13 is row 1, column 3.
                    int glyphRow = (glyphIndex = fontBytes[4 + charCode * 2 + 0] & 0xff) / fontBytes[3];
                    int glyphCol = glyphIndex - glyphRow * fontBytes[3];
                    int glyphSrcX = glyphCol * glyphW;
                    int glyphSrcY = glyphRow * glyphH;
                    GameEngine.drawStripRegion(graphics, fontImages[fontIdx], viewOffsetX + charX, viewOffsetY + charY, 20, glyphSrcX, glyphSrcY, glyphW, glyphH, 0);
                }
            }
            charX += advancePlusOne - 1;
        }
        return charX;
    }

    
    /**
     * limits packs the maximum number of source lines (bits 24 and up), the maximum rows (bits
     * 16-23) and the wrap width (bits 0-15). align packs the mode in its low byte (11 centres on
     * x, 15 centres on x and y), extra row spacing in bits 8-15, and in bits 16-23 a request to
     * return the end x of the last row instead of the next y. Example: limits 0x02030078 draws at
     * most 2 lines in 3 rows of width 120.
     */
    public static final int drawFormattedText(Graphics graphics, int line, int x, int y,
                                              int align, int limits, int skipRows, int fontIdx)
    {
        int maxLines = limits >> 24;
        int maxRows = limits >> 16 & 0xff;
        int wrapWidth = limits & 0xffff;
        if(text == null)
            return 0;
        byte fontBytes[] = (byte[])fontData[fontIdx];
        int rowHeight = fontBytes[2] + 0;
        int endLine;
        // A maxLines of 0, or one larger than the number of lines left, runs to the last line.
        if(maxLines > 0 && line + maxLines <= lines.length)
            endLine = maxLines + line;
        else
            endLine = lines.length;
        byte spacing = (byte)(align >> 8 & 0xff);
        int length = lines[line] >> 16;
        int start = lines[line] & 0xffff;
        int rowCount = 0;
        int result;
        // A wrap width of 0 draws only line, without wrapping; with null Graphics that path
        // returns 0.
        if(wrapWidth != 0)
        {
            while(true)
            {
                int from = 0;
                result = x;
                // An empty source line still takes up a blank row.
                if(length == 0)
                {
                    if(graphics != null && (endLine == 0 || endLine != 0 && rowCount >= skipRows))
                    {
                        y += rowHeight + spacing;
                        if(endLine != 0 && maxRows != 0 && --maxRows <= 0)
                        {
                            if((align >> 16 & 0xff) == 0)
                                return y;
                            return result;
                        }
                    }
                    rowCount++;
                }
                while(from < length)
                {
                    int rowY = y;
                    int width = 0;
                    int rowWidth = 0;
                    result = 0;
                    int to = from;
                    int pos;
                    for(pos = from; pos < length; pos++)
                    {
                        char c;
                        // '§' and '~' take no width, '@' skips its code letter, and '¶' ends the
                        // row at once.
                        if((c = text[start + pos]) != '\u00a7' && c != '~')
                        {
                            if(c == '@')
                            {
                                pos++;
                                width += 0;
                            } else
                            {
                                if(c == '\u00b6')
                                {
                                    to = pos - 1;
                                    rowWidth = width;
                                    break;
                                }
                                if(c == ' ')
                                {
                                    rowWidth = width;
                                    to = pos - 1;
                                }
                                width += fontBytes[4 + ((c & 0xff) << 1) + 1] - 1;
                            }
                            if(width >= wrapWidth)
                                break;
                        }
                    }
                    // At the end of the line the row takes the rest of it. When no space was seen,
                    // the row is cut right after the overflow point instead of at a word break.
                    if(pos >= length)
                    {
                        to = length - 1;
                        rowWidth = width;
                    } else
                    if(to == from)
                    {
                        to = pos + 1;
                        rowWidth = width;
                    }
                    // Rows before skipRows are measured and counted but not drawn. maxRows stops
                    // drawing after that many rows.
                    if(graphics != null && (endLine == 0 || endLine != 0 && rowCount >= skipRows))
                    {
                        int count = to - from + 1;
                        int rowX = x;
                        switch(align & 0xff) {

                        case 11:
                            rowX = x - (rowWidth >> 1);
                            break;

                        case 15:
                            rowX = x - (rowWidth >> 1);
                            rowY = y - (rowHeight + spacing >> 1);
                            break;

                        default:
                            break;
                        }
                        result = drawChars(graphics, text, start + from, count, rowX, rowY, fontIdx);
                        y += rowHeight + spacing;
                        if(endLine != 0 && maxRows != 0 && --maxRows <= 0)
                        {
                            if((align >> 16 & 0xff) == 0)
                                return y;
                            return result;
                        }
                    }
                    // The next row starts after the break character.
                    from = to + 2;
                    rowCount++;
                }
                if(++line >= endLine)
                    break;
                length = lines[line] >> 16;
                start = lines[line] & 0xffff;
            }
        } else
        {
            result = x;
            int lineWidth = measureLine(fontIdx, line);
            switch(align & 0xff) {
            case 11:
                x -= lineWidth >> 1;
                break;

            case 15:
                x -= lineWidth >> 1;
                y -= rowHeight >> 1;
                break;

            default:
                break;
            }
            if(graphics != null)
                result = drawChars(graphics, text, start, length, x, y, fontIdx);
            y += rowHeight + spacing;
        }
        if(graphics != null)
        {
            if((align >> 16 & 0xff) == 0)
                return y;
            else
                return result;
        } else
        {
            return rowCount;
        }
    }

    
    /**
     * Draws a run of chars and returns the pen x relative to the view. '@' skips its code letter;
     * when overlayImage is set it also draws that image at the pen and steps back one pixel. '§',
     * '~' and chars with no glyph neither draw nor advance, while space and '×' only advance.
     */
    public static final int drawChars(Graphics graphics, char chars[], int startPos, int charCount, int penX, int penY,
                               int fontSlot)
    {
        penX += viewOffsetX;
        penY += viewOffsetY;
        int endPos = charCount + startPos;
        glyphLimitReached = false;
        byte fontBytes[] = (byte[])fontData[fontSlot];
        byte glyphW = fontBytes[1];
        byte glyphH = fontBytes[2];
        for(int charPos = startPos; charPos < endPos; charPos++)
        {
            int charCode;
            if((charCode = chars[charPos] & 0xff) == 64)
            {
                charPos++;
                int colorCode = chars[charPos] - 97;
                if(overlayImage != null)
                {
                    GameEngine.drawStripRegion(graphics, overlayImage, penX, penY, 20, colorCode * 0, 0, 0, 0, 0);
                    penX--;
                }
            } else
            {
                byte advancePlusOne;
                if(charCode != 167 && charCode != 126 && (advancePlusOne = fontBytes[4 + charCode * 2 + 1]) != 0)
                {
                    if(charCode != 32 && charCode != 215)
                    {
                        int glyphIndex;
                        int glyphRow = (glyphIndex = fontBytes[4 + charCode * 2 + 0] & 0xff) / fontBytes[3];
                        int glyphCol = glyphIndex - glyphRow * fontBytes[3];
                        int srcX = glyphCol * glyphW;
                        int srcY = glyphRow * glyphH;
                        // Past glyphLimit, glyphs are still counted and advanced over but not
                        // drawn, and glyphLimitReached is set. A limit of 0 draws every glyph.
                        if(glyphLimit != 0 && glyphCount >= glyphLimit)
                            glyphLimitReached = true;
                        else
                            GameEngine.drawStripRegion(graphics, fontImages[fontSlot], penX, penY, 20, srcX, srcY, glyphW, glyphH, 0);
                        glyphCount++;
                    }
                    penX += advancePlusOne - 1;
                }
            }
        }

        return penX - viewOffsetX;
    }

    /**
     * Draws a number with the given font; the digits are kept in numberBuffer, last digit first.
     * @param number Number to be written
     * @param left Left coord to be drawn at
     * @param top Top coord to be drawn at
     * @param minDigs Minimum digits to draw, pad with zeros
     * @param forceDrawOrReturn Unused
     * @param centerMode -2 only fills the buffer and returns the digit count, -1 draws from left,
     *                   any other value is the width to center the number in
     * @param fontIdx Font index
     * @return X after the last digit, relative to the view
     */
    public static final int drawNumber(Graphics graphics, int number, int left, int top,
                                       int minDigs, boolean forceDrawOrReturn, int centerMode, int fontIdx)
    {
        int digitCount = 0;
        int negative = 0;
        left += viewOffsetX;
        top += viewOffsetY;
        if(number < 0)
        {
            negative = 1;
            number = -number;
        }
        if(number != 0)
        {
            for(; number > 0; number /= 10)
                numberBuffer[digitCount++] = (char)(48 + number % 10);

        } else
        {
            numberBuffer[digitCount++] = '0';
        }
        // Padding counts the minus sign: -5 with minDigs 3 stores '5', '0', '-' and draws -05.
        if(minDigs > 0 && minDigs - digitCount - negative > 0)
        {
            for(int padIdx = 0; padIdx < Math.min(minDigs - digitCount - negative, 10); padIdx++)
                numberBuffer[digitCount++] = '0';

        }
        if(negative != 0)
        {
            numberBuffer[digitCount++] = '-';
        }
        if(centerMode == -2)
            return digitCount;
        byte fontBytes[] = (byte[])fontData[fontIdx];
        if(centerMode != -1)
        {
            int numberWidth = 0;
            for(int digitPos = digitCount; --digitPos >= 0;)
            {
                byte advancePlusOne;
                if((advancePlusOne = fontBytes[4 + numberBuffer[digitPos] * 2 + 1]) != 0)
                    numberWidth += advancePlusOne - 1;
            }

            // Centring shifts by half the spare width: a number 14 pixels wide in a width of 30
            // moves right by 8.
            left += centerMode - numberWidth >> 1;
        }
        // Digits are drawn from the end of the buffer, so the most significant comes first.
        for(; --digitCount >= 0;)
        {
            char c;
            byte advancePlusOne;
            if((advancePlusOne = fontBytes[4 + (c = numberBuffer[digitCount]) * 2 + 1]) == 0)
                continue;
            if(graphics != null)
            {
                byte glyphW = fontBytes[1];
                byte glyphH = fontBytes[2];
                int glyphIndex;
                int glyphRow = (glyphIndex = fontBytes[4 + c * 2 + 0] & 0xff) / fontBytes[3];
                int glyphCol = glyphIndex - glyphRow * fontBytes[3];
                int glyphSrcX = glyphCol * glyphW;
                int glyphSrcY = glyphRow * glyphH;
                GameEngine.drawStripRegion(graphics, fontImages[fontIdx], left, top, 20, glyphSrcX, glyphSrcY, glyphW, glyphH, 0);
            }
            left += advancePlusOne - 1;
        }

        return left - viewOffsetX;
    }

    /**
     * Fills the slot-th run of '~' placeholders, counted from firstLine, with the digits of number,
     * or with chars when chars is given; places left over are blanked with the skip character.
     */
    static final void replaceMarkers(int firstLine, int slot, int number, char[] chars, int offset, int length)
    {
        // Edits text in place, so the new characters stay in that array, including a text box's
        // saved copy when it is the same array.
        int filled = 0;
        int inRun = 0;
        int count;
        // With no chars given, count is the number of buffered characters. They are read back from
        // the end so that digits land most significant first: 42 in a run of four gives '4', '2',
        // '§', '§'.
        if(chars == null)
            count = drawNumber(null, number, 0, 0, 0, true, -2, 0);
        else
            count = 0;
        int run = 0;
        for(int lineNum = firstLine; lineNum < lines.length; lineNum++)
        {
            int lineLength = lines[lineNum] >> 16;
            int lineStart = lines[lineNum] & 0xffff;
            for(int charIdx = 0; charIdx < lineLength; charIdx++)
            {
                // Runs before the chosen one are counted when a non-'~' char ends them. Once a run
                // has been filled, the first non-'~' char ends the scan.
                if(text[lineStart + charIdx] == '~')
                {
                    if(run == slot)
                    {
                        filled = 1;
                        if(chars == null)
                        {
                            if(--count >= 0)
                                text[lineStart + charIdx] = numberBuffer[count];
                            else
                                text[lineStart + charIdx] = '\u00a7';
                        } else
                        if(count < length)
                            text[lineStart + charIdx] = chars[offset + count++];
                        else
                            text[lineStart + charIdx] = '\u00a7';
                    } else
                    if(inRun == 0)
                    {
                        inRun = 1;
                    }
                } else
                {
                    if(filled != 0)
                        break;
                    if(inRun != 0)
                    {
                        run++;
                        inRun = 0;
                    }
                }
            }

            if(filled != 0)
                return;
        }
    }
}
