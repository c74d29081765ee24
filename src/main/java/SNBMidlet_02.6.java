import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class SNBMidlet_02 extends GameBase
{

    public static int currentMode = -1;
    public static int nextState = -1;
    public static int currentScene = -1;
    public static int pendingAction = -1;
    public static int[] menuIds;
    public static int currentState = -1;
    private static boolean flag;
    public static final int levelFlags[] = {1, 1, 1, 1, 2048};
    private static DataInputStream dataStream;
    public static byte boxFlags[];
    public static short blockOffsets[];
    public static byte blockData[];
    public static short mapTable[][];
    public static int levelIndex;
    public static int bestB;
    public static short difficulty;
    public static short difficulty2;
    public static int bonusScore;
    public static boolean hasFocus;
    public static boolean isDirty;
    public static String levelName;
    public static int cameraLimit;
    public static boolean firstRun;
    public static int levelMap[];
    public static int clipY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int cameraX;
    public static int viewRight;
    public static int viewBottom;
    public static Sprite font;
    public static int actionCode;
    public static int cursorX;
    public static int auxCounter;
    public static boolean isPaused;
    private static int mapHeightPx;
    private static int mapWidthCells;
    public static int hitDistance;
    private static int tileSizeX;
    private static int tileSizeY;
    private static int cursorSlot;
    private static int dragStartY;
    public static final int costTable[];
    public static Sprite cachedImage;
    private static int bonusCount2;
    public static int heldKeys;
    private static int heldMask;
    private static int prevKeys;
    private static int gravity;
    private static int jumpPhase;
    private static int comboCount;
    private static int pickupLevel;
    private static int savedX;
    private static int savedY;
    private static int savedFacing;
    private static int checkpointX;
    private static int bestScore2;
    private static int checkpointFacing;
    public static boolean isActive;
    private static int lastContactIndex;
    private static int cachedState;
    private static int contactY;
    private static int anchorX;
    private static int anchorY;
    private static int cursorY;
    private static Sprite[] fonts;
    private static int cursorMaxY;
    private static int holdCount;
    public static int[] doorTable;
    public static int bossY;
    public static int platTop;
    public static int loadFlag;
    public static int saveFlag;
    public static int restoreFlag;
    public static boolean needsRedraw;
    public static int exitCode;
    public static boolean isExiting;
    public static boolean isNewGame;
    public static int cursor;
    public static int lastMoveDir;
    public static int hiddenMask;
    public static boolean firstRun2;
    public static Sprite activeMenu;
    public static boolean hasContinue;
    public static boolean hasMusic;
    public static int pauseState;
    private static int menuVariant;
    private static Sprite dialog;
    public static boolean canContinue;
    public static int bossStage;
    private static int loadProgress;
    public static int bossTimer;
    public static Sprite levelImage;
    public static int resumeState;
    public static String pendingFileName;
    private static int splashStage;
    private static int splashColor;
    private static int splashTicks;
    private static Image splashImage;
    public static boolean needsReload;
    public static final int maskTable[][];
    public static final int charTable[];
    public static int delay;
    public static int cheatFlags;
    public static int savedIndex;
    public static String languageNames[];
    public static String languageLabels[];
    public static int langSelectIndex;
    public static int langCount;
    private static int languageIndex;
    private static int dataVariant;
    private static int itemCount;
    private static int itemIndex;
    private static String itemNames[];
    private static String itemPaths[];
    private static String itemTexts[][];
    private static String itemTextPages[][];
    private static int itemLinks[];
    private static int itemDelays[];
    public static int lineHeight;
    public static int fontBaseline;
    public static int mapHeight;
    public static int menuOriginY;
    public static int menuWidth;
    public static int bannerX;
    public static int bannerY;

    private static void setupKeypadMenu()
    {
        String s[] = null;
        int ai[] = null;

        switch(menuVariant) {
            case 0: // '\0'
                s = (new String[] {
                    getString(38), getString(48).replace('1', mapChar(1)).replace('2', mapChar(2)).replace('3', mapChar(3)), getString(49).replace('1', mapChar(1)).replace('2', mapChar(2)).replace('3', mapChar(3)), getString(50).replace('4', mapChar(4)).replace('6', mapChar(6)), getString(51).replace('7', mapChar(7)).replace('9', mapChar(9)), getString(52).replace('5', mapChar(5)), getString(53).replace('8', mapChar(8)), getString(54).replace('*', mapChar(11)), getString(55).replace('#', mapChar(10))
                });
                ai = (new int[] {
                    2, 0, 0, 1, 0, 2, 0, 3, 0, 4, 
                    0, 5, 0, 6, 0, 7, 0, 8
                });
                break;

            case 1: // '\001'
                s = (new String[] {
                    getString(57), getString(39), getString(40), getString(41), getString(42), getString(43), getString(44)
                });
                ai = (new int[] {
                    2, 0, 7, 2, 0, 1, 7, 4, 0, 2, 
                    7, 6, 0, 3, 7, 3, 0, 4, 7, 5, 
                    0, 5, 7, 7, 0, 6
                });
                break;

            case 2: // '\002'
                s = (new String[] {
                    getString(38), getString(46), "", getString(47)
                });
                ai = (new int[] {
                    2, 0, 0, 1, 0, 2, 0, 3
                });
                break;
        }
        layoutText(s, ai, dialog, 1, 0, screenWidth - 2, screenHeight - font.frameHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
    }

    private static void clearMenu()
    {
        dialog = null;
        clearText();
    }

    private static void initMenu()
    {
        int selected = 0;
        Object obj = null;
        String title = getString(34);
        int states[] = {
            0, 0, 0, 0
        };
        String labels[] = {
            getString(78), getString(78), getString(81), getString(77)
        };

        // When the game is not active, entry 0 is disabled and the cursor starts on entry 1.
        // Otherwise entry 1 is disabled.
        if(!isActive) {
            states[0] = 2;
            selected = 1;
        } else {
            states[1] = 2;
        }
        showMenu(title, false, labels, states, selected, 0, screenWidth, 0);
        GameEngine.clearSoftKeys();
        GameEngine.addSoftKey(0);
        needsReload = false;
        setStep(15);
        setPointer(menuIds[0], 1);
    }

    private static void handleResult2()
    {
        switch(getPressedIndex()) {
            case 0: // '\0'
                bonusScore = 4378;
                updatePlaying();
                bossTimer = 0;
                bossStage = 2;
                nextState = 6;
                resetSave();
                return;

            case 1: // '\001'
                bonusScore = 947993;
                updatePlaying();
                bossTimer = 0;
                bossStage = 2;
                nextState = 6;
                resetSave();
                return;

            case 2: // '\002'
                pauseState = 2;
                nextState = 5;
                resetSave();
                return;

            case 3: // '\003'
                pauseState = 3;
                nextState = 5;
                resetSave();
                // fall through

            default:
                return;
        }
    }

    private static void clearScreen3()
    {
        clearViewport(0, 0xff000000);
        updateScroll();
    }

    private static void setupOptions()
    {
        // This is cleared first, so entry 2 acts as the sound toggle only when it is set up again
        // below.
        canContinue = false;
        resetSave();
        int states[] = {
            0, 0, 0, 0, 0, 0
        };
        String labels[] = {
            getString(79), getString(80), getString(76), getString(38), getString(81), getString(77)
        };

        if(difficulty2 == 3) states[1] = 2;
        if(!firstRun) states[1] = 2;
        int i = 0;

        if(lastMoveDir != -2) i = lastMoveDir;

        // Entry 2 keeps its own label when hasMusic is true. Otherwise it becomes the sound toggle
        // if hasContinue is set, or is disabled (state 2) if not.
        if(!hasMusic)

            if(hasContinue) {
                labels[2] = getMenuLabel(0);
                canContinue = true;
                hiddenMask = 4;
            } else {

                states[2] = 2;
            }

        showMenu(null, true, labels, states, i, 0, screenWidth, 2);
        GameEngine.clearSoftKeys();
        GameEngine.addSoftKey(0);
    }

    private static void handleInput()
    {
        int i = getPressedIndex();

        // The cursor is remembered so that setupOptions can reopen the menu on the same entry. -2
        // means there is no remembered entry.
        lastMoveDir = cursor;
        switch(i) {
            case 0: // '\0'
                nextState = 0;
                setStep(getStepPattern(levelIndex));
                setPointer(menuIds[0], -1);
                break;

            case 1: // '\001'
                pauseState = 1;
                nextState = 5;
                break;

            case 2: // '\002'
                if(canContinue) toggleSound2();
                else nextState = 3;
                break;

            case 3: // '\003'
                nextState = 4;
                break;

            case 4: // '\004'
                pauseState = 2;
                nextState = 5;
                break;

            case 5: // '\005'
                pauseState = 3;
                nextState = 5;
                break;

            case 6: // '\006'
                pauseState = 3;
                nextState = 18;
                break;
        }
        // Besides selecting entry 2, these key bits on entry 2 also toggle sound while the sound
        // entry is active.
        if(canContinue && cursor == 2 && (GameEngine.keysPressed & 0x60a0) != 0) toggleSound2();
    }

    private static void toggleSound2()
    {
        isDirty = !isDirty;
        GameEngine.setSoundEnabled(isDirty);
        saveSettings();
        // The menu is rebuilt so that entry 2's label reflects the new sound state.
        setupOptions();
    }

    private static void handleBack()
    {
        // A pending action of 1 is consumed once, which triggers a single scene render.
        if(pendingAction == 1) {
            pendingAction = -1;
            renderScene();
        }
        updateScroll();
    }

    private static void loadLevelFile()
    {
        // -1 makes the next updateGame call run its one-time setup. On an IOException, levelImage
        // is left as it was.
        loadProgress = -1;
        try {
            GameEngine.openPack("/b.mbf");
            levelImage = loadSprite(90, null, null, false, false);
            GameEngine.closePack();
            return;
        }
        catch(IOException e) {
            return;
        }
    }

    private static boolean resolveState()
    {
        if(bossStage == 3) nextState = bossTimer;
        return false;
    }

    private static void updateGame()
    {
        if(bossStage == 2) {
            // This setup runs once per load: it clears keys and mapped key state and draws a
            // frame, then sets progress to 0.
            if(loadProgress == -1)
            {
                GameEngine.clearKeys();
                cheatFlags = 0;
                delay = 0;
                renderFrame();
                loadProgress = 0;
            }
            // Any key or soft key leaves for the state stored in bossTimer.
            if(GameEngine.keysPressed != 0 || GameEngine.softKeyPressed != -1)
            {
                nextState = bossTimer;
                setPointer(menuIds[0], -1);

                return;
            }
        } else
        {
            nextState = bossTimer;
        }
    }

    private static boolean isStateChanged()
    {
        // This returns false while stage 3 has made progress, or when nextState already equals the
        // target.
        if(bossStage == 3 && loadProgress > 0 || nextState == bossTimer) return false;
        else {
            return true;
        }
    }

    private static void drawLevelInfo()
    {
        if(bossStage == 2) {
            try {
                // A failure while rendering the scene is ignored, so the overlay below is still
                // drawn.
                renderScene();
            } catch(Exception e) {
            }
            if(loadProgress <= 0)
            {
                int count = countRemaining();
                // This centres the title row and the icon row vertically as one block.
                int j = (screenHeight - lineHeight - levelImage.frameHeight(7)) >> 1;

                int k = stringWidth(getString(35));

                int i;

                // A count of -1 (no typed doors) or 0 shows only the title row.
                if(count > 0)
                {
                    i = lineHeight + levelImage.frameHeight(7);

                    String s = new StringBuffer().append("x").append(count).toString();

                    int l = stringWidth(s) + (levelImage.frameWidth(7) + 2);
                    // The box width is the larger of the title width and the "x<count>" label plus
                    // icon and a 2 px gap. For example, a title of 60, a label of 12 and an icon
                    // of 10 give k = 60.
                    k = k < l ? l : k;
                } else
                {
                    i = lineHeight;
                }

                drawFrame((screenWidth - stringWidth(getString(35))) >> 1, j, k, i);
                setColor2(-1);
                drawTextAligned(getString(35), 1, -10074949, centerX, j, 17);

                if(count > 0)
                {
                    j += lineHeight;
                    String s1 = new StringBuffer().append("x").append(count).toString();

                    int i1 = (screenWidth - stringWidth(s1) - levelImage.frameWidth(7) - 2) >> 1;

                    drawSprite(levelImage, 7, i1, j + 2, 20);
                    drawTextAligned(s1, 1, -10074949, i1 + (levelImage.frameWidth(7) + 2), j + (((levelImage.frameHeight(7) - fontBaseline) >> 1) - 1 + 2), 20);
                }
            }
        }

        if(bossStage == 1) renderScene();
    }

    private static void clearLevelImage()
    {
        levelImage = null;
    }

    // Returns how many of the level's 3..8 typed doors are not yet linked to this level, or -1 if there are none at all
    private static int countRemaining()
    {
        int i = 0;
        int j = 0;

        if(doorTable != null)
        {
            for(int k = 0; k < 4; k++)
            {
                int l = 0;
                if((l = levelMap[levelIndex * 4 + k]) == -1 || doorTable[l + 1] < 3 || doorTable[l + 1] > 8) continue;

                i++;
            }

            // This walks the records from the last one down in steps of 5, and counts every door
            // whose type is in 3..8.
            for(int i1 = doorTable.length; (i1 -= 5) >= 0;)
                if(doorTable[i1 + 1] >= 3 && doorTable[i1 + 1] <= 8) j++;
        }

        if(j == 0) return -1;
        else
            return j - i;
    }

    private static void startGame()
    {
        showMessage(pendingFileName, 1);
        pendingFileName = null;
        GameEngine.clearSoftKeys();

        // A new game offers soft key 0 and anything else offers soft key 3, together with soft key
        // 1 in both cases. needsReload makes updateFrame draw the full scene once.
        if(isNewGame) GameEngine.addSoftKey(0);
        else
            GameEngine.addSoftKey(3);
        GameEngine.addSoftKey(1);

        needsReload = true;
        isExiting = true;
    }

    private static void updateTransition()
    {
        if(isExiting)
        {
            // Soft key 1 or key bit 0x2 always returns to resumeState.
            if(GameEngine.softKeyPressed == 1 || (GameEngine.keysPressed & 0x2) != 0)
            {
                isExiting = false;
                nextState = resumeState;
            }

            if(isNewGame)
            {
                if(GameEngine.softKeyPressed == 0 || (GameEngine.keysPressed & 0x20040) != 0)
                {
                    isExiting = false;
                    nextState = resumeState;
                }
            } else {
                // Until the text is finished, polling continues. Once isNewGame turns true, the
                // soft keys are reduced to key 0.
                pollText();

                if(isNewGame)
                {
                    GameEngine.clearSoftKeys();
                    GameEngine.addSoftKey(0);
                }
            }
        }
    }

    private static void updateFrame()
    {
        // The full scene is redrawn only once after startGame, and after that only the dialog is
        // drawn.
        if(needsReload)
        {
            needsRedraw = true;
            drawHud2();
            renderScene();
            needsReload = false;
        }
        drawDialog();
    }

    private static void tick()
    {
        resetAndClose();
    }

    private static void loadSplash(int i)
    {
        Image image = null;
        int j = 0;
        try {
            switch(i) {
                case 0: // '\0'
                    j = 0xffffff;
                    image = GameEngine.loadImage("logo0.png");
                    break;

                case 1: // '\001'
                    j = backgroundColorOf("d.png");
                    image = GameEngine.loadImage("d.png");
                    break;
            }
        } catch(Exception e) {
            image = null;
        }
        // Stage 2 matches no case above, so it gets colour 0 and no image, and drawSplash shows
        // the title text instead.
        splashStage = i;
        splashColor = j;
        splashTicks = 2000;
        splashImage = image;
    }

    private static void showLogo()
    {
        loadSplash(0);
        firstRun2 = true;
    }

    private static void clearSplash()
    {
        splashImage = null;
    }

    private static void updateSplash()
    {
        splashTicks -= frameTime;
        // Each splash lasts 2000 ms of frame time: stage 0 is the logo on white, stage 1 is d.png,
        // and stage 2 is text. Once stage 2 expires, the save is loaded.
        if(splashTicks <= 0) if(splashStage < 2)
            {
                loadSplash(splashStage + 1);
                // If d.png cannot be loaded, the splash goes straight to the text stage.
                if(splashStage == 1 && splashImage == null) loadSplash(2);
            } else
            {
                loadSave();
            }
    }

    private static void drawSplash()
    {
        clearViewport(0, splashColor);
        if(splashImage != null) GameEngine.graphics.drawImage(splashImage, centerX, centerY, 3);

        else
            if(splashStage == 2) {
                setColor2(-1);
                drawTextLines(wrapText("The Mighty Troglodytes", screenWidth), 0, 0, centerX, centerY, 3);
            }
    }

    private static void clearBackground()
    {
        clearViewport(0, -13430426);
    }

    // Draws a box with a three-colour border around the given area
    private static void drawFrame(int i, int j, int k, int l)
    {
        int colors[] = {
            -10083687, -8875, -16777216
        };
        for(int i1 = 0; i1 < colors.length; i1++) {
            setColor2(colors[i1]);
            GameEngine.graphics.drawRect((i - 3) - i1, (j - 3) - i1, (k + 6) + (i1 << 1), (l + 6) + (i1 << 1));
        }

        setColor2(-7837987);
        // The fill starts one pixel inside the innermost rectangle.
        GameEngine.graphics.fillRect((i - 3) + 1, (j - 3) + 1, k + 6, l + 6);
    }

    private static void drawOptions(int i, String as[], int j, int k, int l)
    {
        if(as != null) {
            setColor2(j);
            drawTextLines(as, k, l, centerX, i + 1, 17);
        }
    }

    private static int maxStringWidth(String as[])
    {
        int i = 0;
        // An empty array gives 0.
        for(int j = 0; j < as.length; j++)
            if(stringWidth(as[j]) > i) i = stringWidth(as[j]);

        return i;
    }

    private static int menuHeight(String as[])
    {
        if(as != null)
            return as.length * lineHeight + 2;
        else
            return 0;
    }

    private static void resetSelection()
    {
        GameEngine.addSoftKey(1);
        GameEngine.addSoftKey(0);
        savedIndex = cameraLimit;
    }

    private static void onSelect()
    {
        if(currentMode == 9) updateScroll();

        else

            redrawMenu(true);
    }

    private static void handleLanguageSelect()
    {
        int i = getPressedIndex();

        if(i != -1) {
            // Menu entry 0 gives -1, which selects the unmapped default layout. Entry n uses row
            // n-1 of maskTable.
            cameraLimit = i - 1;
            if(currentMode == 9) nextState = 10;
            else
                nextState = 26;
        }
        if(GameEngine.softKeyPressed == 1 || (GameEngine.keysPressed & 0x2) != 0)
            if(currentMode == 9) nextState = 3;
            else
                nextState = 12;
    }

    private static void updateKeys()
    {
        delay = mapKeys(GameEngine.keysPressed);
        cheatFlags = mapKeys(GameEngine.keysHeld);
    }

    // Translates raw key bits through the selected key layout
    private static int mapKeys(int i)
    {
        if(cameraLimit == -1) return i;
        int j = 0;
        for(int l = 0; l < maskTable[cameraLimit].length; l++)
            if((i >> l & 1) == 1) j |= maskTable[cameraLimit][l];

        return j;
    }

    // Returns the key character that the selected layout assigns to the given key
    private static char mapChar(int i)
    {
        if(cameraLimit == -1) return (char)charTable[i];
        i++;
        int j;
        // This searches the layout for the key whose mask is bit i+1 and returns the character one
        // position before it. For example, i = 4 looks for mask 32, and a match at position 6
        // returns charTable[5]. If nothing matches, the search stops at the table length, so the
        // last character is returned.
        for(j = 0; j < maskTable[cameraLimit].length && 1 << i != maskTable[cameraLimit][j]; j++);
        return (char)charTable[j - 1];
    }

    private static void drawLanguageMenu()
    {
        if(languageNames == null) loadLanguages();
        String s = null;
        if(currentScene != 29) s = getString(61);
        int i = 0;

        if(currentMode == 3) i = 2;
        showMenu(s, currentMode != 3, languageLabels, null, langSelectIndex, 0, screenWidth, i);
        if(currentScene != 29) {
            GameEngine.addSoftKey(0);
            GameEngine.addSoftKey(1);
        } else {
            prepareLanguageScreen();
            GameEngine.addSoftKey(0);
        }
    }

    private static void loadLanguages()
    {
        try {
            languageNames = readLanguageList();
            langCount = languageNames.length;
            langSelectIndex = 0;
            return;
        } catch(Exception e) {
            return;
        }
    }

    private static void selectLanguage()
    {
        int i = getPressedIndex();
        if(i != -1) {
            levelName = languageNames[i];
            saveSettings();
            langSelectIndex = i;
            try {
                unloadStrings();
                // A failed reload is ignored, and the settings have already been saved with the
                // new name.
                loadStrings((new StringBuffer()).append(levelName).append(".dat").toString());
            } catch(Exception e) {
            }
            showErrorMessage();
            if(currentScene != 29) nextState = 12;
            else
                if(loadGameData(1) > 0) nextState = 35;
                else
                    if(hasContinue || hasMusic) nextState = 13;
                    else
                        nextState = 19;
            activeMenu = null;
        }
        if(GameEngine.softKeyPressed == 1) nextState = 12;
    }

    // Reads the comma separated language list and each language's display label
    private static String[] readLanguageList()
        throws IOException
    {
        DataInputStream stream = GameEngine.openStream("lang.txt");
        StringBuffer buffer = new StringBuffer();
        Vector vector = new Vector();
        boolean reading = true;
        while(reading)
            try {
                char c = (char)stream.readByte();
                if(c == ',') {
                    vector.addElement(buffer.toString());
                    buffer.setLength(0);
                } else {
                    buffer.append(c);
                }
            } catch(EOFException e) {
                reading = false;
                vector.addElement(buffer.toString());
            }
        stream.close();
        String names[] = new String[vector.size()];
        languageLabels = new String[vector.size()];
        // Each language's strings are loaded in turn to read its label, string 62. The loop runs
        // backwards, so the first listed language's strings remain loaded afterwards, which
        // matches langSelectIndex = 0.
        for(int i = names.length; --i >= 0;) {
            names[i] = (String)vector.elementAt(i);
            unloadStrings();
            loadStrings((new StringBuffer()).append(names[i]).append(".dat").toString());
            languageLabels[i] = getString(62);
        }

        return names;
    }

    // Loads the item list for the given variant from "gmg2"; variant 0 uses the page entries, 1 and 2 the stored lists
    private static int loadGameData(int i)
    {
        try {
            DataInputStream stream = GameEngine.openStream("gmg2");
            dataVariant = i;
            stream.readByte();
            stream.readUTF();
            stream.readByte();
            stream.readBoolean();
            stream.readShort();
            stream.readShort();
            stream.readInt();
            byte textCount = stream.readByte();
            byte entryCapacity = stream.readByte();
            byte entryCount = stream.readByte();
            String names[] = new String[entryCapacity];
            String paths[] = new String[entryCapacity];
            String texts[][] = new String[entryCapacity][];
            for(int k = 0; k < entryCount; k++) {
                paths[k] = stream.readUTF();
                names[k] = stream.readUTF();
                // An empty string marks an absent path or name, so it is stored as null.
                if(paths[k].equals("")) paths[k] = null;
                if(names[k].equals("")) names[k] = null;
                texts[k] = new String[textCount];
                for(int l = 0; l < textCount; l++)
                    texts[k][l] = stream.readUTF();

            }

            byte extraCount = stream.readByte();
            // Extra entries follow the full ones in the same arrays. They hold only a path, so
            // their name and text rows stay null.
            for(int i1 = entryCount; i1 < entryCount + extraCount; i1++) {
                paths[i1] = stream.readUTF();
                if(paths[i1].equals("")) paths[i1] = null;
            }

            int pageCount = 0;
            String pageNames[] = new String[3];
            int pageRefs[] = new int[3];
            String pageTexts[][] = new String[3][];
            // Each page is preceded by a true flag, and at most 3 pages are read. A page with an
            // empty name borrows the entry at the following byte index.
            for(int l1 = 0; l1 < 3 && stream.readBoolean(); l1++) {
                pageNames[l1] = stream.readUTF();
                pageRefs[l1] = -1;
                if(pageNames[l1].equals("")) {
                    pageNames[l1] = null;
                    pageRefs[l1] = stream.readByte();
                }
                pageTexts[l1] = new String[textCount];
                for(int j2 = 0; j2 < textCount; j2++)
                    pageTexts[l1][j2] = stream.readUTF();

                pageCount++;
            }
            if(i == 0) {
                if(pageCount > 0) {
                    itemCount = pageCount;
                    itemNames = new String[pageCount];
                    itemPaths = new String[pageCount];
                    itemTexts = new String[pageCount][];
                    itemTextPages = new String[pageCount][];
                    for(int i2 = 0; i2 < pageCount; i2++) {
                        if(pageNames[i2] == null) {
                            int k2 = pageRefs[i2];
                            itemNames[i2] = names[k2];
                            itemPaths[i2] = paths[k2];
                            itemTexts[i2] = texts[k2];
                        } else
                        {
                            itemNames[i2] = pageNames[i2];
                        }
                        itemTextPages[i2] = pageTexts[i2];
                    }
                } else
                {
                    resetState();
                }
                stream.close();
                return pageCount;
            }
            // List 1 is always read, because list 2 comes after it in the stream. Only the list
            // whose number equals the variant is kept and returned.
            for(int list = 1; list <= 2; list++)
            {
                byte listSize = stream.readByte();
                int refs[] = new int[listSize];
                int links[] = new int[listSize];
                int delays[] = new int[listSize];
                for(int k2 = 0; k2 < listSize; k2++) {
                    refs[k2] = stream.readByte();
                    links[k2] = stream.readByte();
                    if(stream.readBoolean()) {
                        // Entries with text rows get a 1500 ms delay and entries without text,
                        // such as the extras, get 3500 ms. A false flag means no delay.
                        if(texts[refs[k2]] != null) delays[k2] = 1500;
                        else
                            delays[k2] = 3500;
                    } else
                    {
                        delays[k2] = 0;
                    }
                }

                if(list == i) {
                    if(listSize > 0) {
                        itemCount = listSize;
                        itemNames = new String[listSize];
                        itemPaths = new String[listSize];
                        itemTexts = new String[listSize][];
                        itemLinks = links;
                        itemDelays = delays;
                        for(int l2 = 0; l2 < listSize; l2++) {
                            int i3 = refs[l2];
                            itemNames[l2] = names[i3];
                            itemPaths[l2] = paths[i3];
                            itemTexts[l2] = texts[i3];
                        }

                    } else
                    {
                        resetState();
                    }
                    stream.close();
                    return listSize;
                }
            }
        }
        catch(Exception e) { }

        resetState();
        return 0;
    }

    private static String[] getLocalizedNames()
    {
        selectLanguageIndex();
        String names[] = new String[itemTextPages.length];
        // This needs every page to have more text rows than languageIndex.
        for(int i = 0; i < names.length; i++) names[i] = itemTextPages[i][languageIndex];

        return names;
    }

    private static void setVariant(int i)
    {
        itemIndex = i;
    }

    private static void selectLanguageIndex()
    {
        String s;
        if((s = getString(62)).equals("English")) languageIndex = 0;

        else
            if(s.equals("Fran\u00E7ais")) languageIndex = 1;
            else
                if(s.equals("Italiano")) languageIndex = 2;
                else
                    if(s.equals("Deutsch")) languageIndex = 3;
                    else
                        if(s.equals("Espa\u00F1ol")) languageIndex = 4;
                        else
                            languageIndex = langSelectIndex;
    }
}
