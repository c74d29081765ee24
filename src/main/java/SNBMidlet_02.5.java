import java.io.IOException;

public final class SNBMidlet_02 extends GameBase {
    public static int currentState = -1;
    public static int nextState = -1;
    public static int previousState = -1;
    public static int frameTimer;
    public static int elapsedMillis;
    public static int reloadRequest = -1;
    public static int[] soundPlayers;
    public static int queuedAction = -1;
    private static boolean ready;
    public static short[] mapTiles;
    public static byte[] mapFlags;
    public static short[] objectTiles;
    public static byte[] objectFlags;
    public static int level;
    public static int unlockedLevels;
    public static int completedLevels;
    public static short selectedMode;
    public static short playMode;
    public static int loadCode;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static String language;
    public static int savedProgress;
    public static boolean continuing;
    public static int viewPosition;
    public static boolean firstRun;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int originX;
    public static int originY;
    public static Sprite arrows;
    public static int score;
    public static int highScore;
    public static int lives;
    public static int combo;
    public static int timeLeft;
    public static int bonus;
    private static int waitTicks;
    public static final int[] colorTable;
    public static Sprite menuImage;
    private static int animStep;
    public static int stageNumber;
    public static int trackIndex;
    private static int blinkTimer;
    private static int menuTimer;
    private static Sprite[] sprites;
    private static int loadStep;
    public static int menuTop;
    public static int menuBottom;
    public static int menuLeft;
    public static boolean levelCleared;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static boolean redraw;
    public static int upArrowFrame;
    public static int downArrowFrame;
    public static int blankFrame;
    public static int leftArrowFrame;
    public static int rightArrowFrame;
    public static final int selectKeys;
    public static int downKeys;
    public static int upKeys;
    public static int selection;
    private static String[] titleLines;
    // Per item: 0 normal, 2 hidden, 3 highlighted, 4 blinking; other values are shown disabled
    private static int[] itemStates;
    private static int[] itemWidths;
    private static int boxHeight;
    private static int boxWidth;
    public static int menuFlags;
    private static int itemsTop;
    private static int boxTop;
    private static int backgroundColor;
    public static int savedMenuSelection;
    // Bit i set: the arrows of item i are drawn swapped
    public static int toggleItemsMask;
    private static String[][] menuItems;
    public static boolean languageSelectable;
    public static boolean soundSelectable;
    public static int mainMenuChoice;
    public static boolean musicPending;
    public static Sprite titleImage;
    private static boolean textPagesDone;
    public static boolean soundSupported;
    public static boolean vibrationSupported;
    public static int lastOptionSelection;
    public static int messageType;
    private static int infoPage;
    private static boolean infoPagesDone;
    private static Sprite infoImage;
    public static int loadingStep;
    public static int loadingTarget;
    public static int loadingProgress;
    public static boolean reloadMenu;
    public static int scrollMax;
    public static int scrollStep;
    public static int savedViewPosition;
    public static String[] languageFiles;
    public static String[] languageNames;
    public static int languageIndex;
    public static int languageCount;
    public static int fontBaseline;
    public static int charSpacing;
    public static int lineHeight;
    public static int fontHeight;
    public static int textMargin;
    public static int textIndent;

    // Moves the selection on up/down keys; returns the chosen item on fire, else -1
    private static int readMenuSelection() {
        // Down is tested before up and fire, so only one of them acts per frame. Moving returns -1
        // and only fire returns an item. The loops skip every state but 0 and 4, so at least one
        // such item must exist or they never end.
        int keys = MainCanvas.pressedKeys;
        int chosen = -1;
        if ((keys & downKeys) != 0) {
            do {
                selection++;
                selection %= menuItems.length;
            } while (itemStates[selection] != 0 && itemStates[selection] != 4);
            return chosen;
        }
        if ((keys & upKeys) != 0) {
            do {
                selection--;
                if (selection < 0) {
                    selection = menuItems.length - 1;
                }
            } while (itemStates[selection] != 0 && itemStates[selection] != 4);
            return chosen;
        }
        if ((keys & 0x20040) != 0 || MainCanvas.selectedCommand == 0) {
            chosen = selection;
        }
        return chosen;
    }

    private static void redrawMenu(boolean withBackground) {
        clearScreen(backgroundColor);
        if (withBackground) {
            drawMenuBackground();
        }
        drawMenuItems();
    }

    private static void drawSelectedItem(int y) {
        setColor(-1);
        drawLines(menuItems[selection], 0, 0, centerX, y, 3);
        drawArrows(y - (lineHeight >> 1), itemWidths[selection], false);
    }

    private static void drawMenu() {
        clearScreen(backgroundColor);
        // The reload runs before boxWidth and boxHeight are read below, so the box is centred with
        // the refreshed layout.
        if (reloadMenu) {
            redraw = true;
            refreshTexts();
            refreshLayout();
            reloadMenu = false;
            clearScreen(backgroundColor);
        }
        // The subtraction binds before the shift, so this is (screenHeight - boxHeight) / 2 and
        // the box is centred.
        int top = screenHeight - boxHeight >> 1;
        int left = screenWidth - boxWidth >> 1;
        drawBox(left, top, boxWidth, boxHeight);
        boxTop = top;
        itemsTop = top + getTextHeight(titleLines);
        drawMenuItems();
    }

    private static void drawMenuItems() {
        int y = SNBMidlet_02.itemsTop;
        drawTextBlock(boxTop, titleLines, -1, 1, -10074949);
        for (int i = 0; i < menuItems.length; i++) {
            // Hidden items take no vertical space, so the items below them move up.
            if (itemStates[i] != 2) {
                if (itemStates[i] != 0 && itemStates[i] != 4) {
                    if (itemStates[i] == 3) {
                        setColor(-8926);
                    } else {
                        setColor(-10074949);
                    }
                } else {
                    setColor(-1);
                }
                // Blinking items are drawn only in even half-seconds: elapsedMillis 0–499 shows
                // the item, 500–999 hides it.
                if (itemStates[i] != 4 || 0 == elapsedMillis / 500 % 2) {
                    drawLines(menuItems[i], 0, 0, centerX, y, 17);
                }
                if (i == selection) {
                    boolean normal = true;
                    if ((1 << i & toggleItemsMask) != 0) {
                        normal = false;
                    }
                    // Centres the arrows on a multi-line item: 3 lines at lineHeight 16 puts them
                    // 16 pixels below the first line.
                    drawArrows(y + ((menuItems[i].length - 1) * lineHeight >> 1), itemWidths[i], normal);
                }
                y += menuItems[i].length * lineHeight;
            }
        }
    }

    private static void drawArrows(int y, int width, boolean normal) {
        // Half the text width plus one arrow width plus a 2-pixel gap. Width 60 with a 7-pixel
        // arrow gives 39, or 40 during the first 200 ms of each 400, which makes the arrows pulse
        // by one pixel.
        int offset = (width >> 1) + arrows.getWidth(SNBMidlet_02.leftArrowFrame) + 2;
        if (frameTimer % 400 < 200) {
            offset++;
        }
        int leftFrame = SNBMidlet_02.leftArrowFrame;
        int rightFrame = SNBMidlet_02.rightArrowFrame;
        if (!normal) {
            leftFrame = SNBMidlet_02.rightArrowFrame;
            rightFrame = SNBMidlet_02.leftArrowFrame;
        }
        // Lines the arrow up with the text: fontHeight 15 and arrow height 8 give y + 10 - 4 - 1 =
        // y + 5.
        int arrowY = y + (2 * fontHeight / 3 - (arrows.getHeight(SNBMidlet_02.leftArrowFrame) >> 1) - 1);
        // 20 and 24 are the MIDP Graphics TOP|LEFT and TOP|RIGHT anchor values, so each arrow sits
        // outside its side of the text.
        drawFrame(arrows, leftFrame, centerX - offset - 1, arrowY, 20);
        drawFrame(arrows, rightFrame, centerX + offset, arrowY, 24);
    }

    private static void clearMenu() {
        itemStates = null;
        itemWidths = null;
        // The mask is cleared too, so swapped arrows from one menu never carry over into the next.
        toggleItemsMask = 0;
        titleLines = null;
        menuItems = (String[][]) null;
    }

    private static void initMainMenu() {
        resetScreen();
        String[] entries = null;
        if (countEntries(0) > 0) {
            entries = getEntryTitles();
        }
        clearScreen(0);
        loadTitleImage();
        String[] labels = {getText(78), getText(71), "", "", "", getText(76), getText(38), getText(0), getText(77)};
        // Slots 2–4 hold entry titles and stay hidden when there are none. getEntryTitles must
        // return at most three titles, or the copy below runs past the arrays.
        int[] states = {2, 0, 2, 2, 2, 0, 0, 0, 0};
        if (!vibrationSupported && !soundSupported) {
            if (languageFiles == null) {
                loadLanguageList();
            }
            // If no file matches, languageIndex keeps its previous value.
            for (int i = 0; i < languageCount; i++) {
                if (language.equals(languageFiles[i])) {
                    languageIndex = i;
                }
            }
            labels[5] = getOptionLabel(2);
            // Bit 5 swaps the arrows of the language item in slot 5.
            toggleItemsMask = 32;
            languageSelectable = true;
        }
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                labels[i + 2] = entries[i];
                // Only the first entry blinks.
                states[i + 2] = i == 0 ? 4 : 0;
            }
        }
        if (firstRun) {
            states[0] = 0;
            mainMenuChoice = 0;
        } else {
            mainMenuChoice = 1;
        }
        // -2 means no selection is kept. updateMainMenu stores the cursor every frame, so
        // rebuilding the menu after a language or sound change keeps the cursor in place.
        if (savedMenuSelection != -2) {
            mainMenuChoice = savedMenuSelection;
        }
        setupMenu(null, false, labels, states, mainMenuChoice, 1, screenWidth, 0);
        MainCanvas.resetKeys();
        MainCanvas.clearCommands();
        MainCanvas.addCommand(0);
    }

    private static void loadTitleImage() {
        // The image loads only while titleImage is null. Clearing it forces a reload, which picks
        // one of two sprites by the prefix of text 62 and so follows the language.
        if (titleImage == null) {
            try {
                MainCanvas.openArchive("/b.mbf");
                if (getText(62).startsWith("Espa")) {
                    titleImage = loadSprite(102, null, null, false, false);
                } else {
                    titleImage = loadSprite(101, null, null, false, false);
                }
                MainCanvas.closeArchive();
                // Music starts only with the first title load after musicPending is set.
                if (musicPending) {
                    loadMusic(0);
                    playSound(soundPlayers[0], 1);
                    musicPending = false;
                }
                return;
            } catch (Exception e) {
                GameBase.onLoadError();
                return;
            }
        }
    }

    private static void updateMainMenu() {
        pollInput();
        mainMenuChoice = readMenuSelection();
        savedMenuSelection = selection;
        switch (mainMenuChoice) {
            case 0:
                nextState = 23;
                return;
            case 1:
                // On a first run, message 0 is shown first, and its confirmation starts the game.
                if (firstRun) {
                    level = 0;
                    messageType = 0;
                    nextState = 18;
                    return;
                }
                if (savedProgress != 0) {
                    nextState = 15;
                    return;
                }
                nextState = 34;
                continuing = false;
                loadCode = 945657;
                prepareLevel();
                level = 0;
                resetGameState();
                stopMusic();
                return;
            case 2:
            case 3:
            case 4:
                openEntry(mainMenuChoice - 2);
                nextState = 35;
                return;
            case 5:
                // Slot 5 is the language item when languageSelectable is set, a sound toggle when
                // soundSelectable is set, and otherwise leads to state 12.
                if (languageSelectable) {
                    cycleLanguage();
                    return;
                }
                if (soundSelectable) {
                    toggleSound();
                    return;
                }
                nextState = 12;
                return;
            case 6:
                nextState = 16;
                return;
            case 7:
                nextState = 14;
                return;
            case 8:
                messageType = 4;
                nextState = 18;
                break;
            default:
                break;
        }
    }

    private static void cycleLanguage() {
        // Keys in 0x2020 step back through the languages and any other key steps forward, wrapping
        // at both ends. Text load errors are ignored.
        if ((MainCanvas.pressedKeys & 0x2020) != 0) {
            languageIndex--;
            if (languageIndex < 0) {
                languageIndex = languageCount - 1;
            }
            language = languageFiles[languageIndex];
            saveSettings();
            try {
                unloadTexts();
                loadTexts(new StringBuffer().append(language).append(".dat").toString());
            } catch (Exception e) {}
        } else {
            languageIndex++;
            if (languageIndex >= languageCount) {
                languageIndex = 0;
            }
            language = languageFiles[languageIndex];
            saveSettings();
            try {
                unloadTexts();
                loadTexts(new StringBuffer().append(language).append(".dat").toString());
            } catch (Exception e) {}
        }
        // Dropped so the title sprite is reloaded for the new language; initMainMenu then rebuilds
        // the labels.
        titleImage = null;
        applyLanguage();
        initMainMenu();
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        MainCanvas.setSoundEnabled(soundOn);
        if (soundOn) {
            loadMusic(0);
            playSound(soundPlayers[0], 1);
        }
        saveSettings();
        // Rebuilds the menu so slot 5 shows the new sound label.
        initMainMenu();
    }

    private static void drawMainMenu() {
        drawTitle();
        // Puts the selected item halfway down the space under the title. With screenHeight 320 and
        // title height 100: 21 + 100 + (199 >> 1) = 220.
        drawSelectedItem(screenHeight / 15 + titleImage.getHeight(0) + (screenHeight - screenHeight / 15 - titleImage.getHeight(0) >> 1));
    }

    private static void drawTitle() {
        fillLayer(0, -16777216);
        int top = screenHeight / 15;
        // 33 is the MIDP HCENTER|BOTTOM anchor, so the title's top edge falls at screenHeight /
        // 15.
        drawFrame(titleImage, 0, centerX, top + titleImage.getHeight(0), 33);
    }

    private static void exitMainMenu() {
        clearMenu();
        titleImage = null;
    }

    private static void initInstructions() {
        textPagesDone = false;
        setupInstructionPages();
        MainCanvas.addCommand(3);
        loadMusic(14);
        playSound(soundPlayers[0], -1);
    }

    private static void setupInstructionPages() {
        String[] pages;
        int[] layout;
        if (playMode == 1) {
            pages = new String[]{getText(37), getText(7), getText(8), getText(9), getText(10)};
            if (savedProgress == 1) {
                layout = new int[]{10, 0, 0, 0, 10, 0, 0, 1, 0, 2, 10, 0, 0, 3, 0, 4};
            } else {
                layout = new int[]{10, 0, 0, 0, 10, 0, 0, 1, 0, 2, 10, 0, 0, 3, 0, 4};
            }
        } else {
            pages = new String[]{getText(7), getText(5), getText(6)};
            layout = new int[]{10, 0, 0, 0, 10, 0, 0, 1, 0, 2};
        }
        // The height excludes one arrow frame, which leaves a row free at the bottom for the
        // arrows.
        setupTextPages(pages, layout, null, 0, 0, screenWidth, screenHeight - arrows.getHeight(0), 1, -1, -8926, -1, 0, 0, 3);
    }

    private static void updateInstructions() {
        // Once the last page shows, the soft keys are cut down to command 0.
        if (!textPagesDone) {
            textPagesDone = !hasMoreTextPages();
            if (textPagesDone) {
                MainCanvas.clearCommands();
                MainCanvas.addCommand(0);
            }
        }
        if (MainCanvas.selectedCommand == 3 || (MainCanvas.pressedKeys & 0x20040) != 0 || MainCanvas.selectedCommand == 0) {
            // Confirming on the last page stops the music and leaves; on any other page it turns
            // the page.
            if (!hasMoreTextPages()) {
                stopMusic();
                nextState = 23;
                return;
            }
            nextTextPage();
        }
    }

    private static void drawInstructions() {
        fillLayer(0, -16777216);
        drawTextPages();
    }

    private static void tickInstructions() {
        updateTextPages();
    }

    private static void initLevelSelect() {
        loadProgress();
        loadingTarget = 27;
        loadingStep = 0;
        startLoading();
        clearScreen(0);
        String[] labels = {new StringBuffer().append(getText(63)).append(" 1").toString(),
                new StringBuffer().append(getText(63)).append(" 2").toString(),
                new StringBuffer().append(getText(63)).append(" 3").toString(),
                new StringBuffer().append(getText(63)).append(" 4").toString(),
                new StringBuffer().append(getText(63)).append(" 5").toString()};
        // Level 1 is always open; the others stay disabled until their bit in unlockedLevels is
        // set.
        int[] states = {0, 1, 1, 1, 1};
        int highlighted = SNBMidlet_02.level;
        // Preselect the next level once the current one is completed
        if (SNBMidlet_02.level < 4 && (completedLevels & 1 << SNBMidlet_02.level) != 0) {
            highlighted++;
        }
        for (int i = 0; i < 5; i++) {
            if ((unlockedLevels & 1 << i) != 0) {
                states[i] = 0;
            }
        }
        setupMenu(getText(60), true, labels, states, highlighted, 0, screenWidth, 0);
        MainCanvas.addCommand(0);
        MainCanvas.addCommand(1);
    }

    private static void updateLevelSelect() {
        // Input is ignored while loading is in progress.
        if (!isLoading()) {
            int chosen;
            if ((chosen = readMenuSelection()) != -1) {
                level = chosen;
                prepareLevel();
                loadCode = 947993;
                loadingTarget = 27;
                // The initial load starts at step 0; a chosen level resumes loading from step 3.
                loadingStep = 3;
                startLoading();
            }
            if (MainCanvas.selectedCommand == 1) {
                // Back returns to state 15 when that was the previous state. Otherwise it shows
                // message 5, which leads on to state 19.
                if (previousState == 15) {
                    nextState = 15;
                    return;
                }
                messageType = 5;
                nextState = 18;
            }
        }
    }

    private static void paintMenu() {
        if (menuChanged()) {
            redrawMenu(true);
        }
        drawSoftKeys();
    }

    private static void initOptions() {
        if (languageFiles == null) {
            loadLanguageList();
        }
        for (int i = 0; i < languageCount; i++) {
            if (language.equals(languageFiles[i])) {
                languageIndex = i;
            }
        }
        clearScreen(0);
        buildOptionsMenu(0);
        // State 13 gets no back command.
        if (currentState == 13) {
            MainCanvas.addCommand(0);
            return;
        }
        MainCanvas.addCommand(1);
        MainCanvas.addCommand(0);
    }

    private static void updateOptions() {
        int chosen = readMenuSelection();
        // The keys in 0x60a0 act on the highlighted item as if it were chosen. Fire itself never
        // reaches the switch below; it leaves the screen instead.
        if ((MainCanvas.pressedKeys & 0x60a0) != 0) {
            chosen = selection;
        }
        // A new selection only rebuilds the soft keys and the layout, and nothing is toggled that
        // frame. buildOptionsMenu sets lastOptionSelection to -1, so this branch also uses up the
        // first frame after every rebuild.
        if (lastOptionSelection != selection && currentState != 13) {
            MainCanvas.clearCommands();
            MainCanvas.addCommand(1);
            reloadMenu = true;
        } else if (currentState == 13 && MainCanvas.selectedCommand == 0) {
            nextState = 19;
        } else if (MainCanvas.selectedCommand != 1 && (MainCanvas.pressedKeys & 0x20040) == 0) {
            // Only runs when neither fire nor command 1 was given. A chosen value of -1 falls to
            // default and changes nothing.
            switch (chosen) {
                case 0:
                    soundOn = !soundOn;
                    MainCanvas.setSoundEnabled(soundOn);
                    if (soundOn && currentState == 12) {
                        loadMusic(0);
                        playSound(soundPlayers[0], 1);
                    }
                    buildOptionsMenu(0);
                    saveSettings();
                    break;
                case 1:
                    vibrationOn = !vibrationOn;
                    buildOptionsMenu(1);
                    saveSettings();
                    break;
                case 2:
                    // Same wrap-around stepping as cycleLanguage: keys in 0x2020 go back, any
                    // other key goes forward.
                    if ((MainCanvas.pressedKeys & 0x2020) != 0) {
                        languageIndex--;
                        if (languageIndex < 0) {
                            languageIndex = languageCount - 1;
                        }
                        language = languageFiles[languageIndex];
                        saveSettings();
                        try {
                            unloadTexts();
                            loadTexts(new StringBuffer().append(language).append(".dat").toString());
                        } catch (Exception e) {}
                    } else {
                        languageIndex++;
                        if (languageIndex >= languageCount) {
                            languageIndex = 0;
                        }
                        language = languageFiles[languageIndex];
                        saveSettings();
                        try {
                            unloadTexts();
                            loadTexts(new StringBuffer().append(language).append(".dat").toString());
                        } catch (Exception e) {}
                    }
                    applyLanguage();
                    buildOptionsMenu(2);
                    MainCanvas.clearCommands();
                    MainCanvas.addCommand(1);
                    break;
                default:
                    break;
            }
        } else if (currentState == 3) {
            nextState = 2;
        } else {
            nextState = 19;
        }
        lastOptionSelection = selection;
    }

    private static void drawOptions() {
        if (currentState == 3) {
            // A pending reloadRequest of 1 is consumed here, and the layout refreshes before the
            // boxed menu is drawn.
            if (reloadRequest == 1) {
                reloadRequest = -1;
                refreshLayout();
            }
            drawMenu();
            return;
        }
        redrawMenu(true);
    }

    private static String getOptionLabel(int option) {
        switch (option) {
            case 0:
                if (soundOn) {
                    return new StringBuffer().append(getText(82)).append(' ').append(getText(75)).toString();
                }
                return new StringBuffer().append(getText(82)).append(' ').append(getText(73)).toString();
            case 1:
                if (vibrationOn) {
                    return new StringBuffer().append(getText(85)).append(' ').append(getText(75)).toString();
                }
                return new StringBuffer().append(getText(85)).append(' ').append(getText(73)).toString();
            case 2:
                return languageNames[languageIndex];
            default:
                return "";
        }
    }

    private static void buildOptionsMenu(int selected) {
        String title = null;
        clearMenu();
        String[] labels = {getOptionLabel(0), getOptionLabel(1), getOptionLabel(2)};
        int[] states = {0, 0, 0};
        // All three option items draw their arrows swapped.
        toggleItemsMask = 7;
        // An unsupported item is hidden, and a preselection on it moves to the next item.
        if (!soundSupported) {
            states[0] = 2;
            if (selected == 0) {
                selected++;
            }
        }
        if (!vibrationSupported) {
            states[1] = 2;
            if (selected == 1) {
                selected++;
            }
        }
        if (currentState != 13) {
            title = getText(76);
        }
        // The language item shows only in state 12, and only when more than one language exists.
        if (currentState != 12 || languageCount == 1) {
            states[2] = 2;
        }
        int layoutType = currentState == 3 ? 2 : 0;
        setupMenu(title, currentState != 3, labels, states, selected, 0, screenWidth, layoutType);
        lastOptionSelection = -1;
    }

    private static void initModeSelect() {
        clearScreen(0);
        String[] labels = {getText(69), getText(36)};
        int[] states = {0, 0};
        setupMenu(getText(71), true, labels, states, 0, 0, screenWidth, 0);
        MainCanvas.addCommand(1);
        MainCanvas.addCommand(0);
    }

    private static void updateModeSelect() {
        switch (readMenuSelection()) {
            case 0:
                levelCleared = false;
                level = 0;
                selectedMode = 1;
                playMode = 1;
                loadCode = 945657;
                continuing = false;
                nextState = 34;
                prepareLevel();
                stopMusic();
                break;
            case 1:
                levelCleared = false;
                level = 0;
                trackIndex = -1;
                selectedMode = 2;
                playMode = 2;
                loadCode = 945657;
                continuing = false;
                nextState = 34;
                prepareLevel();
                stopMusic();
                break;
            default:
                break;
        }
        // Checked after the switch, so back overrides a choice made in the same frame.
        if (MainCanvas.selectedCommand == 1 || (MainCanvas.pressedKeys & 2) != 0) {
            nextState = 19;
        }
    }

    private static void initMessage() {
        clearScreen(0);
        String[] lines = null;
        int[] layout = {2, 0, 0, 1};
        switch (messageType) {
            case 0:
                lines = new String[]{getText(71), getText(12)};
                break;
            case 1:
                lines = new String[]{getText(80),
                        new StringBuffer().append(getText(11)).append("\n").append(getText(13)).toString()};
                break;
            case 2:
                lines = new String[]{getText(81),
                        new StringBuffer().append(getText(15)).append("\n").append(getText(13)).toString()};
                break;
            case 3:
                lines = new String[]{getText(77),
                        new StringBuffer().append(getText(14)).append("\n").append(getText(13)).toString()};
                break;
            case 4:
                lines = new String[]{getText(77), getText(14)};
                break;
            case 5:
                lines = new String[]{getText(81), getText(15)};
                break;
            default:
                break;
        }
        setupTextPages(lines, layout, null, 0, 0, screenWidth, screenHeight - arrows.getHeight(0), 1, -1, 0, -1, 0, 0, 3);
        MainCanvas.addCommand(0);
        MainCanvas.addCommand(4);
    }

    private static void updateMessage() {
        if (MainCanvas.selectedCommand == 0 || (MainCanvas.pressedKeys & 0x20040) != 0) {
            // -2 makes the main menu return to its default selection.
            savedMenuSelection = -2;
            switch (messageType) {
                case 0:
                    if (savedProgress != 0) {
                        nextState = 15;
                        break;
                    }
                    continuing = false;
                    loadCode = 945657;
                    firstRun = false;
                    unlockedLevels = 0;
                    nextState = 34;
                    prepareLevel();
                    break;
                case 1:
                    nextState = 23;
                    break;
                case 2:
                case 5:
                    nextState = 19;
                    break;
                case 3:
                case 4:
                    nextState = 32;
                    break;
                default:
                    break;
            }
        }
        // Checked last, so command 4 always returns to the previous state, even over a
        // confirmation.
        if (MainCanvas.selectedCommand == 4) {
            nextState = previousState;
        }
    }

    private static void initInfoPages() {
        clearScreen(0);
        // State 11 opens directly on page 2, already finished, with only command 4.
        if (currentState == 11) {
            infoPage = 2;
            infoPagesDone = true;
            showInfoPage();
            MainCanvas.addCommand(4);
            return;
        }
        infoPage = 0;
        infoPagesDone = false;
        showInfoPage();
        try {
            MainCanvas.openArchive("/b.mbf");
            infoImage = loadSprite(90, null, null, false, false);
            MainCanvas.closeArchive();
        } catch (IOException e) {}
        MainCanvas.addCommand(3);
        MainCanvas.addCommand(1);
    }

    private static void updateInfoPages() {
        if ((currentState == 10 || currentState == 26) && infoPagesDone && (MainCanvas.selectedCommand == 0 || (MainCanvas.pressedKeys & 0x20040) != 0)) {
            // Confirming keeps the current viewPosition and saves it. Backing out restores
            // savedViewPosition, which drops the change.
            savedViewPosition = viewPosition;
            saveSettings();
            if (currentState == 10) {
                nextState = 9;
            }
            if (currentState == 26) {
                nextState = 25;
            }
        }
        if (!infoPagesDone && !hasMoreTextPages()) {
            if (currentState != 10 && currentState != 26) {
                if (infoPage == 2) {
                    MainCanvas.clearCommands();
                    MainCanvas.addCommand(0);
                    infoPagesDone = true;
                }
            } else {
                MainCanvas.clearCommands();
                MainCanvas.addCommand(4);
                MainCanvas.addCommand(0);
                infoPagesDone = true;
            }
        }
        if (MainCanvas.selectedCommand == 3 || MainCanvas.selectedCommand == 0 || (MainCanvas.pressedKeys & 0x20040) != 0) {
            if (!hasMoreTextPages()) {
                // Only states 16 and 4 move to further pages. After the third page (index 2), they
                // leave.
                if (currentState == 16 || currentState == 4) {
                    infoPage++;
                    if (infoPage == 3) {
                        if (currentState == 4) {
                            nextState = 2;
                        } else if (currentState == 11) {
                            nextState = 0;
                        } else {
                            nextState = 19;
                        }
                    } else {
                        showInfoPage();
                    }
                }
            } else {
                nextTextPage();
            }
        }
        if (MainCanvas.selectedCommand == 1 || MainCanvas.selectedCommand == 4) {
            switch (currentState) {
                case 4:
                    nextState = 2;
                    return;
                case 10:
                    nextState = 9;
                    viewPosition = savedViewPosition;
                    return;
                case 11:
                    nextState = 0;
                    return;
                case 26:
                    nextState = 25;
                    viewPosition = savedViewPosition;
                    return;
                default:
                    nextState = 19;
                    break;
            }
        }
    }
}
