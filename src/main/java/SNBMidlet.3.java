import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class SNBMidlet extends MidletBase {
    public static int nextState = -1;
    public static int currentScene = -1;
    public static int[] menuIds;
    public static int activeIndex = -1;
    public static short[] levelData;
    public static int levelIndex;
    public static int loopCount;
    public static boolean isActive;
    public static int screenWidth;
    public static int screenHeight;
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewOffsetX;
    public static Sprite font;
    public static int viewOffsetY;
    public static int targetX;
    public static int mapOriginY;
    public static int lastSelectedLevel;
    private static int waitTicks;
    public static int ammo;
    public static int fillB;
    public static int curJump;
    public static int fillD;
    private static Sprite[] spriteCache;
    public static int statusValue0;
    public static int statusValue1;
    public static int statusValue2;
    public static int statusValue3;
    public static int statusValue4;
    public static int statusValue5;
    public static int statusValue6;
    public static int statusValue7;
    public static int statusValue8;
    public static int statusValue9;
    public static int statusValue10;
    public static int statusValue11;
    public static int statusValue12;
    public static int statusValue13;
    public static int statusValue14;
    public static int statusValue15;
    public static int statusValue16;
    public static int statusValue17;
    public static int statusValue18;
    public static int statusValue19;
    public static int statusValue20;
    public static int statusValue21;
    public static int[] emitterSlots;
    public static int[] effectSlots2;
    public static Sprite fxImage;
    public static Sprite dialogLayer;
    private static Animation[] emitterSprites;
    private static Animation cursorSprite;
    private static int animFrame3;
    public static boolean needsRedraw;
    private static int lastFillC;
    private static int lastFillD;
    private static int lastFillA;
    private static int lastFillB;
    private static int lastLevel;
    private static int lastLevelIndex;
    private static int dirtyFlags;
    private static int barFlashing;
    private static int flashTicks;
    private static Sprite hudLayout;
    public static String[] menuItems;
    public static int exitCode;
    public static boolean wantsReload;
    public static boolean wantsMusic;
    public static String[][] textLines;
    public static String[] textSource;
    public static int[] textCommands;
    public static String[] wrappedLine;
    public static String[] leftLines;
    public static String[] rightLines;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static Sprite textFont;
    private static int[] pageLengths;
    private static int pageIndex;
    private static int commandOffset;
    private static int scrollable;
    private static int scrollTimer;
    private static int[] lineOffsets;
    private static int textAlign;
    private static int textValign;
    private static int textFlags;
    public static int lastLineWidth;
    public static int fontMode;
    public static boolean singleLine;
    public static boolean isExiting;
    public static boolean needsReload;
    public static int colorLight;
    public static int maxLevel;
    public static int highlightColor;
    public static int downKeyMask;
    public static int cursor;
    private static String[] menuLabels;
    private static int[] itemStates;
    private static int[] itemWidths;
    private static int menuWidth2;
    private static int maxWidth;
    public static int colorScheme;
    private static int menuTop;
    private static int menuX;
    private static int menuClearArg;
    private static String[][] itemLines;
    public static boolean firstRun2;
    public static int bossStage;
    public static int bossTimer;
    public static boolean menuVisible;
    public static int lineHeight;

    /**
     * emitterSlots holds five records of six ints, walked from the last: [0] active flag, [1]
     * sprite index, [2] frame, [3] x in 16.16 rounded to pixels, [5] y in pixels.
     */
    private static void drawSprites() { int idx = 30; while (true) { idx -= 6; if (idx < 0) return; if (emitterSlots[idx] == 0) continue; emitterSprites[emitterSlots[idx+1]].draw(emitterSlots[idx+2], fxImage, (emitterSlots[idx+3] + 0x8000 >> 16) - cameraX, emitterSlots[idx+5] - cameraY, 0); } }

    /**
     * effectSlots2 holds three pairs of state and countdown. The first free pair from the end
     * takes the request; when all three are busy it is dropped.
     */
    private static void queueEffect(int type) { int idx = 6; while (true) { idx -= 2; if (idx < 0) return; if (effectSlots2[idx] == 0) { effectSlots2[idx++] = 1; effectSlots2[idx] = type; return; } } }

    /**
     * State 1 counts its second value down by frameDelta and becomes 2 at zero or below; state 2
     * lasts one update, then the pair is free again.
     */
    private static void updateEffects2() { int idx = 6; while (true) { idx -= 2; if (idx < 0) return; int cur; if ((cur = effectSlots2[idx]) == 0) continue; if (cur == 1) { if ((effectSlots2[idx+1] -= frameDelta) <= 0) cur = 2; } else if (cur == 2) cur = 0; effectSlots2[idx] = cur; } }

    /**
     * Each pair in state 2 paints the view once, so a flash shows for exactly one frame.
     */
    private static void clearScreen() { setColor2(-1); int idx = 6; while (true) { idx -= 2; if (idx < 0) return; if (effectSlots2[idx] != 2) continue; GameScreen.graphics.fillRect(0, 0, viewWidth - 1, viewHeight - 1); } }

    private static void advanceAnimation() {
        animFrame3 = cursorSprite.update(animFrame3, frameDelta);
    }

    private static void drawAnimation() {
        cursorSprite.draw(animFrame3, dialogLayer, targetX - cameraX, mapOriginY - cameraY, 0);
    }

    private static void initHud() throws IOException {
        hudLayout = loadSprite(99, null, null, false, false);
        lastFillC = curJump;
        lastFillD = fillD;
        lastFillA = ammo;
        lastFillB = fillB;
        lastLevel = lastSelectedLevel;
        lastLevelIndex = getSlotBits(lastSelectedLevel) - 1;
        // Bits: 1 right bar pair, 2 left bar pair, 4 level icons, 8 background and frames. 15
        // forces a full first draw, and the snapshot above keeps updateHud from seeing a change on
        // its first call.
        dirtyFlags = 15;
        barFlashing = 0;
    }

    private static void releaseHud() {
        hudLayout = null;
    }

    private static void updateHud() {
        if (lastFillC != curJump || lastFillD != fillD) {
            lastFillC = curJump;
            lastFillD = fillD;
            dirtyFlags |= 1;
        }
        if (lastFillA != ammo || lastFillB != fillB) {
            // A drop in ammo starts a flash lasting 300 units of frameDelta; any rise cancels it.
            if (lastFillA > ammo) {
                barFlashing = 1;
                flashTicks = 300;
            } else {
                barFlashing = 0;
            }
            lastFillA = ammo;
            lastFillB = fillB;
            dirtyFlags |= 2;
        }
        if (barFlashing > 0) {
            flashTicks -= frameDelta;
            if (flashTicks <= 0) {
                barFlashing = 0;
                flashTicks = 0;
            }
        }
        int tierMax = getSlotBits(lastSelectedLevel) - 1;
        if (lastLevel != lastSelectedLevel || lastLevelIndex != tierMax) {
            lastLevel = lastSelectedLevel;
            lastLevelIndex = tierMax;
            dirtyFlags |= 4;
        }
    }

    private static void drawHud2() {
        setViewport(1);
        Graphics g;
        (g = GameScreen.graphics).setColor(255 << 24);
        g.fillRect(0, 0, screenWidth, 1);
        // needsRedraw forces every part to repaint; otherwise nothing past the top line is drawn
        // while no bit is set.
        if (needsRedraw) {
            dirtyFlags = 15;
            needsRedraw = false;
        } else if (dirtyFlags == 0) return;

        int leftWidth = hudLayout.frameWidth(1);
        int rightWidth = hudLayout.frameWidth(0);
        int barWidthFull = hudLayout.frameWidth(14);
        int barWidth = barWidthFull - 2;

        if ((dirtyFlags & 8) != 0) {
            g.setColor(255 << 24);
            g.fillRect(0, 1, screenWidth, screenHeight - 1);
            int pad = 0;
            drawSprite(hudLayout, 1, 1, 2, 0);
            drawSprite(hudLayout, 14, 1 + (leftWidth + 1), 2, 0);
            // Same formula as the right bar's barLeft below; screenWidth 176 gives 80.
            int labelX = 38 + (screenWidth - 92) / 2;
            drawSprite(hudLayout, 0, labelX, 2, 0);
            drawSprite(hudLayout, 14, labelX + (rightWidth + 1), 2, 0);
            dirtyFlags &= 0xFFFFFFF7;
        }

        if ((dirtyFlags & 2) != 0) {
            // Fill values are divided by 45875200 into a 16.16 ratio: a fill of 22937600 gives
            // 32768, one half, and on a 40-pixel bar (32768 * 40 + 32768) >> 16 = 20 pixels.
            int ratioA = (int) (((long) lastFillA << 16) / 45875200L);
            // Adding 32768 before the shift rounds to the nearest pixel.
            int widthA = ratioA * barWidth + 32768 >> 16;
            int ratioB = (int) (((long) lastFillB << 16) / 45875200L);
            int widthB = ratioB * barWidth + 32768 >> 16;
            int barLeft = leftWidth + 2 + 1;
            g.setColor(255 << 24);
            g.fillRect(barLeft, 3, barWidth, 3);
            g.setColor(-10072983);
            g.fillRect(barLeft, 3, widthB, 3);
            if (barFlashing == 0) g.setColor(-325045);
            else g.setColor(-1);
            g.fillRect(barLeft, 3, widthA, 3);
            g.setColor(-3471298);
            g.fillRect(barLeft, 3, widthA, 1);
            // While the bar flashes, bit 2 stays set, so the bar is redrawn every frame and gets
            // its normal colour on the first draw after the flash ends.
            if (barFlashing == 0) dirtyFlags &= 0xFFFFFFFD;
        }

        if ((dirtyFlags & 1) != 0) {
            int ratioO = (int) (((long) lastFillC << 16) / 45875200L);
            int widthO = ratioO * barWidth + 32768 >> 16;
            int ratioP = (int) (((long) lastFillD << 16) / 45875200L);
            int widthP = ratioP * barWidth + 32768 >> 16;
            int barLeft = 38 + (screenWidth - 92) / 2 + 2 + rightWidth;
            g.setColor(255 << 24);
            g.fillRect(barLeft, 3, barWidth, 3);
            g.setColor(-10072983);
            g.fillRect(barLeft, 3, widthP, 3);
            g.setColor(-8855464);
            g.fillRect(barLeft, 3, widthO, 3);
            g.setColor(-13070272);
            g.fillRect(barLeft, 3, widthO, 1);
            dirtyFlags &= 0xFFFFFFFE;
        }

        if ((dirtyFlags & 4) != 0) {
            g.setColor(255 << 24);
            g.fillRect(screenWidth - 16, 0, 16, 8);
            // Only levels 0 to 3 have a slot frame (2 to 5); bit 4 is cleared either way.
            if (lastLevel >= 0 && lastLevel < 4) {
                int slot = 2 + lastLevel;
                int slotWidth = hudLayout.frameWidth(slot);
                int slotX = screenWidth - 1 - slotWidth;
                drawSprite(hudLayout, slot, slotX, 1, 0);
                int afterSlotX = slotX - (hudLayout.frameWidth(10) + 1);
                drawSprite(hudLayout, 10, afterSlotX, screenHeight - 1, 32);
                int tierIndex = 11 + lastLevelIndex;
                int tierX = afterSlotX - (hudLayout.frameWidth(tierIndex) + 1);
                drawSprite(hudLayout, tierIndex, tierX, 2, 0);
            }
            dirtyFlags &= 0xFFFFFFFB;
        }
    }

    private static void showHelpMenu() throws IOException {
        Object placeholder = null;
        wantsReload = false;
        setViewport(0);
        exitCode = 3;
        int[] itemFlags;
        if (levelIndex < 1) {
            menuItems = new String[]{getString(30), getString(31), getString(32)};
            // Each item is preceded by command 10, so every entry gets a page of its own.
            itemFlags = new int[]{10,0,0,0, 10,0,0,1, 10,0,0,2};
        } else {
            menuItems = new String[]{getString(25), getString(26), getString(27), getString(28), getString(29)};
            itemFlags = new int[]{10,0,0,0, 10,0,0,1, 10,0,0,2, 10,0,0,3, 10,0,0,4};
        }
        layoutText(menuItems, itemFlags, null, 0, 0, screenWidth, screenHeight - 9, 1, -1, -15790321, -1, 0, 0, 3);
        openMenu(13);
        setPointer(menuIds[0], -1);
    }

    private static void updateMenuState() {
        if (!wantsReload) {
            // Latches once the last page is reached, so the soft key is shown only once.
            wantsReload = !hasMoreText();
            if (wantsReload) {
                GameScreen.resetInput();
                GameScreen.showSoftKey(0);
            }
        }
        if (GameScreen.lastAction == 3 || GameScreen.lastAction == 0 || (GameScreen.keyStates & 0x20040) != 0) {
            if (!hasMoreText()) {
                if (levelIndex < 1) { bossStage = exitCode; nextState = 6; bossTimer = 27; }
                else { bossStage = exitCode; bossTimer = 36; nextState = 6; }
                resetSave();
            } else advanceText();
        }
        if (GameScreen.lastAction == 4) { if (levelIndex < 1) nextState = 27; else nextState = 36; resetSave(); }
    }

    private static void resetScene2() { clearBackground(); drawText(); }

    /**
     * The version line is used only when both properties exist, though only the version is
     * printed. The menu opens only the first time this runs outside scene 19.
     */
    private static void showAboutMenu() { setViewport(0); String version = MidletBase.instance.getAppProperty("MIDlet-Version"); String vendor = MidletBase.instance.getAppProperty("MIDlet-Vendor"); String[] lines; int[] flags; if (version != null && vendor != null) { lines = new String[]{getString(0), getString(17), getString(18), getString(19), getString(20), getString(21), getString(22), new StringBuffer().append(getString(23)).append(" ").append(version).append('\n').toString(), getString(24)}; flags = new int[]{2,0,0,1, 0,2,0,3, 0,4,0,5, 0,6,0,7, 2,0,0,8}; } else { lines = new String[]{getString(0), getString(17), getString(18), getString(19), getString(20), getString(21), getString(22), getString(24)}; flags = new int[]{2,0,0,1, 0,2,0,3, 0,4,0,5, 0,6, 2,0}; } layoutText(lines, flags, null, 0, 0, screenWidth, screenHeight - font.frameHeight(0), 1, -1, -8926, -1, 0, 0, 3); if (currentScene == 19) { GameScreen.showSoftKey(3); GameScreen.showSoftKey(1); } if (currentScene != 19 && firstRun2) { openMenu(0); setPointer(menuIds[0], 1); firstRun2 = false; } wantsMusic = false; }

    private static void updateIntroState() { if (GameScreen.lastAction == 1) nextState = 19; if (!wantsMusic) { wantsMusic = !hasMoreText(); if (wantsMusic) { GameScreen.resetInput(); GameScreen.showSoftKey(0); } } if (GameScreen.lastAction == 3 || (GameScreen.keyStates & 0x20040) != 0 || GameScreen.lastAction == 0) { if (!hasMoreText()) nextState = 19; else advanceText(); } }

    private static void tickScene() { if (nextState < 0) { clearBackground(); drawText(); } }

    private static void releaseLayout() { clearText(); }

    /**
     * pageLengths[0] stays 0, so the advanceText call below lays out the first real page at
     * pageIndex 1, and at most 29 pages fit. With null commands every string becomes a plain
     * command 0 in order: three strings give {0,0, 0,1, 0,2}. lineOffsets holds three colours:
     * normal for command 0, selected for command 1, and the one used for the title.
     */
    private static void layoutText(String[] src, int[] commands, Sprite fnt, int x, int y, int w, int h, int loop, int normalColor, int selectedColor, int disabledColor, int halign, int valign, int style) { wrappedLine = null; lineOffsets = new int[3]; lineOffsets[0] = normalColor; lineOffsets[1] = selectedColor; lineOffsets[2] = disabledColor; textFlags = style; textAlign = halign; textValign = valign; commandOffset = 0; scrollTimer = 0; pageLengths = new int[30]; layoutX = x; layoutY = y; layoutWidth = w; layoutHeight = h; if (commands == null) { commands = new int[src.length * 2]; for (int index = 0; index < src.length; index++) { commands[index * 2] = 0; commands[index * 2 + 1] = index; } } textCommands = commands; textFont = fnt; textSource = src; textLines = new String[src.length][]; scrollable = loop; pageIndex = 0; advanceText(); }

    private static void drawText() {
        int scrY = 0;
        int useCustom = 0;
        int customColor = 0;
        int y = layoutY;
        int x = layoutX;
        if (wrappedLine != null) {
            setColor2(lineOffsets[2]);
            drawOptions(layoutY, wrappedLine, lineOffsets[2], 1, -10074949);
            y += menuHeight(wrappedLine);
        }
        setFontMode(fontMode);
        if ((textFlags & 1) != 0) x += layoutWidth >> 1;
        if ((textFlags & 8) != 0) x += layoutWidth;
        if ((textFlags & 2) != 0) y += layoutHeight - lastLineWidth >> 1;
        if ((textFlags & 32) != 0) y += layoutHeight - lastLineWidth;
        // Keeps bits 1, 4 and 8 and adds 16; vertical placement is done here by moving y, using
        // lastLineWidth, the page height measured by advanceText.
        int drawFlags = textFlags & 13 | 16;
        while (scrY < pageLengths[pageIndex]) {
            switch (textCommands[commandOffset + scrY]) {
                case 0: {
                    if (useCustom != 0) setColor2(customColor);
                    else setColor2(lineOffsets[0]);
                    int lineIndex = textCommands[commandOffset + scrY + 1];
                    drawTextLines(textLines[lineIndex], textAlign, textValign, x, y, drawFlags);
                    y += lineHeight * textLines[lineIndex].length;
                    break;
                }
                case 1: {
                    if (useCustom != 0) setColor2(customColor);
                    else setColor2(lineOffsets[1]);
                    int lineIndex = textCommands[commandOffset + scrY + 1];
                    drawTextLines(textLines[lineIndex], textAlign, textValign, x, y, drawFlags);
                    y += lineHeight * textLines[lineIndex].length;
                    break;
                }
                // A colour set by command 3 stays in force for the rest of the page.
                case 3:
                    useCustom = 1;
                    customColor = textCommands[commandOffset + scrY + 1];
                    break;
                case 7:
                    drawSprite(textFont, textCommands[commandOffset + scrY + 1], x, y, drawFlags);
                    y += textFont.frameHeight(textCommands[commandOffset + scrY + 1]);
                    break;
                case 11:
                case 12: {
                    if (useCustom != 0) setColor2(customColor);
                    else setColor2(lineOffsets[0]);
                    String[] toDraw = leftLines;
                    if (textCommands[commandOffset + scrY] == 12) toDraw = rightLines;
                    drawTextLines(toDraw, textAlign, textValign, x, y, drawFlags);
                    // Both halves advance by the left half's height; command 12 always ends its
                    // page, so nothing is drawn below it.
                    y += lineHeight * leftLines.length;
                }
                // commands 9, 11 and 12 occupy a single slot
                case 9:
                    --scrY;
                    break;
                default:
                    break;
            }
            scrY += 2;
        }
    }

    /**
     * With scrollable 0 the page advances by itself once scrollTimer passes 5000, and the result
     * says whether the current page still has commands; otherwise it says whether a later page
     * exists.
     */
    private static boolean hasMoreText() { scrollTimer += tickDelta; if (scrollable == 0) { if (scrollTimer > 5000) advanceText(); if (commandOffset < textCommands.length) return true; return false; } if (commandOffset + pageLengths[pageIndex] < textCommands.length) return true; return false; }

    private static void advanceText() {
        scrollTimer = 0;
        commandOffset += pageLengths[pageIndex];
        ++pageIndex;
        int offset = commandOffset;
        int nextEndOffset = commandOffset;
        int openSentence = 0;
        // A title kept from an earlier page is charged to this page's height, unless this page
        // opens with its own command 2, which replaces it.
        if (wrappedLine != null && offset < textCommands.length && textCommands[offset] != 2) {
            openSentence = 0 + menuHeight(wrappedLine);
        }
        int availableRemaining = layoutHeight - openSentence;
        boolean pageFull = false;
        int itemCount = 0;
        while (!pageFull && openSentence < layoutHeight && offset < textCommands.length) {
            boolean isEndPoint = true;
            switch (textCommands[offset]) {
                // Falls into case 0 for layout, but a page may not end right after a command-1
                // item unless it is the last command.
                case 1:
                    isEndPoint = false;
                case 0: {
                    int index = textCommands[offset + 1];
                    if (singleLine) {
                        textLines[index] = new String[1];
                        textLines[index][0] = textSource[index];
                    } else {
                        textLines[index] = wrapText(textSource[index], layoutWidth);
                    }
                    int itemHeight;
                    if ((itemHeight = lineHeight * textLines[index].length) >= availableRemaining) {
                        // too tall for the page: split the item into two halves shown as commands 11 and 12
                        textCommands[offset] = 11;
                        textCommands[offset + 1] = 12;
                        int half;
                        leftLines = new String[half = textLines[index].length / 2];
                        rightLines = new String[textLines[index].length - half];
                        for (int col = 0; col < textLines[index].length; col++) {
                            if (col < half) leftLines[col] = textLines[index][col];
                            else rightLines[col - half] = textLines[index][col];
                        }
                        // textCommands is rewritten in place, so a caller's command array is
                        // changed for good. Stepping back two slots makes the loop read the new 11
                        // at this position next. itemHeight is zeroed because cases 11 and 12
                        // count the two halves.
                        offset -= 2;
                        itemHeight = 0;
                    } else {
                        ++itemCount;
                    }
                    openSentence += itemHeight;
                    break;
                }
                // A second title ends the page; only a title at the page start is wrapped and kept
                // in wrappedLine.
                case 2:
                    if (offset != commandOffset) {
                        pageFull = true;
                    } else {
                        int titleIndex = textCommands[offset + 1];
                        wrappedLine = wrapText(textSource[titleIndex], layoutWidth);
                        openSentence += menuHeight(wrappedLine);
                        availableRemaining = layoutHeight - openSentence;
                    }
                    isEndPoint = false;
                    break;
                // Falls into default: a frame adds its height but is never a break point.
                case 7:
                    openSentence += textFont.frameHeight(textCommands[offset + 1]);
                default:
                    isEndPoint = false;
                    break;
                // Command 10 starts a new page unless it is already the first command of this one.
                case 10:
                    if (offset != commandOffset) {
                        pageFull = true;
                    }
                    isEndPoint = false;
                    break;
                // Commands 11 and 12 take one slot each: the decrement plus the later += 2 moves
                // on by one. Command 12 always closes the page, so the second half never shares a
                // page with later items.
                case 11:
                    openSentence += lineHeight * leftLines.length;
                    --offset;
                    ++itemCount;
                    break;
                case 12:
                    openSentence += lineHeight * rightLines.length;
                    --offset;
                    pageFull = true;
                    ++itemCount;
                    break;
            }
            offset += 2;
            // A 9 after a command is a one-slot marker that forbids a page break there, keeping
            // the item with what follows.
            if (offset < textCommands.length && textCommands[offset] == 9) {
                isEndPoint = false;
                ++offset;
            }
            if (offset == textCommands.length) isEndPoint = true;
            // A break point is taken if the content so far fits, or if it is the page's only item,
            // so a page always gets at least one item.
            if (isEndPoint && (openSentence < layoutHeight || itemCount == 1)) {
                nextEndOffset = offset;
                lastLineWidth = openSentence;
            }
        }
        // pageLengths counts command slots, not lines; drawText walks exactly this many.
        pageLengths[pageIndex] = nextEndOffset - commandOffset;
    }

    private static void clearText() { textLines = null; wrappedLine = null; textSource = null; textCommands = null; pageLengths = null; textFont = null; lineOffsets = null; singleLine = false; leftLines = null; rightLines = null; }

    private static void showMessage(String text, int msgId) {
        needsReload = false;
        setViewport(0);
        // screenWidth 176 leaves 147 pixels for text inside the 33-pixel box drawn by drawDialog.
        int textWidth = screenWidth - 3 - 18 + 1;
        textWidth -= 9;
        String[] lines;
        layoutText(lines = wrapText(text, textWidth), null, null, 13, screenHeight - 33 + 3, textWidth, 29, 1, -1, -15790321, -1, 1, -10074949, 20);
    }

    private static void pollText() {
        if (GameScreen.lastAction == 3 || (GameScreen.keyStates & 0x20040) != 0) {
            advanceText();
        }
        // needsReload becomes true once the last page is on screen.
        needsReload = !hasMoreText();
    }

    private static void drawDialog() {
        setViewport(0);
        if (isExiting) {
            int top = screenHeight - 33;
            setColor2(-7837987);
            GameScreen.graphics.fillRect(0, top, screenWidth, 33);
            setColor2(-16777216);
            GameScreen.graphics.drawLine(0, top, screenWidth, top);
            setColor2(-10083687);
            GameScreen.graphics.drawLine(0, top + 2, screenWidth, top + 2);
            setColor2(-8875);
            GameScreen.graphics.drawRect(0, top + 1, screenWidth - 1, 31);
            drawText();
        }
    }

    private static void resetAndClose() { clearText(); GameScreen.resetInput(); }

    private static void showMenu(String title, boolean leftAligned, String[] items, int[] itemFlags, int initialCursor, int colorScheme, int availWidth, int clearArg) {
        setViewport(clearArg);
        menuClearArg = clearArg;
        if (itemFlags != null) {
            itemStates = itemFlags;
        } else {
            itemStates = new int[items.length];
            int length = itemStates.length;
            while (--length >= 0) itemStates[length] = 0;
        }
        SNBMidlet.colorScheme = colorScheme;
        switch (SNBMidlet.colorScheme) { case 0: highlightColor = 66048; downKeyMask = 32776; break; case 1: highlightColor = 16512; downKeyMask = 8224; break; default: highlightColor = 0; downKeyMask = 0; break; }
        menuLabels = null; maxWidth = 0; menuWidth2 = 0;
        itemWidths = new int[items.length];
        // Leaves room for a maxLevel marker plus 2 pixels on each side: frame width 6 and
        // availWidth 176 leave 160.
        int textWidth = availWidth - (font.frameWidth(maxLevel) + 2) * 2;
        int titleHeight = 0;
        if (title != null) { menuLabels = wrapText(title, textWidth - 6); titleHeight = menuHeight(menuLabels); if (maxStringWidth(menuLabels) > maxWidth) maxWidth = maxStringWidth(menuLabels); }
        itemLines = new String[items.length][];
        for (int index = 0; index < items.length; index++) {
            // Items in state 2 are skipped: no lines, zero width and no height.
            if (itemStates[index] != 2) {
                itemLines[index] = wrapText(items[index], textWidth - (font.frameWidth(colorLight) + 2 << 1));
                itemWidths[index] = maxStringWidth(itemLines[index]);
                if (itemWidths[index] > maxWidth) maxWidth = itemWidths[index];
                // menuWidth2 accumulates the items' total height in pixels.
                menuWidth2 += itemLines[index].length * lineHeight;
            }
        }
        // + binds tighter than >>, so the whole sum is halved. With a title, titleHeight cancels
        // the title's own height: screenHeight 208 with 60 pixels of items gives menuTop 74.
        menuTop = titleHeight + (screenHeight - menuHeight(menuLabels) - menuWidth2) >> 1;
        if (leftAligned) menuX = 0;
        else { menuX = menuTop - titleHeight; menuWidth2 += titleHeight; }
        // Negative start positions become 0.
        cursor = initialCursor > 0 ? initialCursor : 0;
        maxWidth += (font.frameWidth(maxLevel) + 2) << 1;
        menuVisible = true;
    }
}
