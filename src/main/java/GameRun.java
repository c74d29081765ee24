/*
 * Runs a full-screen MIDP canvas that loads a bitmap font and a binary slide resource, lets the
 * user pick a language, shows a sequence of intro slides, then a two-entry menu, and starts one of
 * two game objects. When the game later sets exitGame, it shows the outro slides and destroys the
 * MIDlet. A thread started by the constructor repaints in a loop, and every paint runs
 * update(Graphics), so the screen state machine in `state` advances on paints while keyPressed
 * feeds DoAction. A second state machine in STATE and SUB_STATE steps through slides: set_state
 * picks a sequence, the static update() advances it and paintGMG draws it. Text is drawn glyph by
 * glyph from one font strip using widths from /font.bin, so fontInit must run before load_data and
 * before any string is measured.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so the canvas instance, its thread and the static helpers all
 * share one set of values, and a second GameRun would reuse and overwrite them.
 */
public class GameRun extends Canvas implements Runnable {
    
    public static long demoTimer = 120000L;
    public static long gameLaunchedTimer = 0L;
    public static boolean exitGame = false;
    
    /**
     * Holds the last key as an absolute value; RunGame sets it back to 0 before starting a game.
     */
    public static int keyCurrent;
    /**
     * Set by RunGame to the started game; it stays null until then.
     */
    public static FakeMidlet object = null;
    static Image font = null;
    /**
     * Ends the repaint loops in run(); RunGame, a finished outro and a followed link set it.
     */
    static boolean EXIT = false;
    /**
     * Decides what run() does once its first loop ends: destroy the MIDlet at once, or wait for
     * exitGame and play the outro.
     */
    static boolean bEnteredGame = false;
    
    /**
     * Screen state, one of the STATE_* values below; it is separate from the slide state held in
     * STATE.
     */
    static int state = 0;
    static final int STATE_INIT = 0;
    static final int STATE_LANG = 1;
    static final int STATE_GMG = 2;
    static final int STATE_MENU = 3;
    
    
    static long fTime;
    static int fpsLimit = 100;
    static int HEIGHT_TOLERANCE = 19;
    /**
     * Canvas height read in the constructor, compared against the configured height when
     * initialisation runs.
     */
    static int SCR_HEIGHT = 0;
    /**
     * Language list geometry, all computed by init_lang_menu from the screen size and the font
     * height.
     */
    static int LANG_SELECTOR_OFFSET = 0;
    static int LANG_SELECTOR_HALF_OFFSET = 0;
    static int LANG_SELECTOR_INC = 0;
    static int LANG_SELECTOR_H = 0;
    static int LANG_SELECTOR_W = 0;
    static int LANG_SELECTOR_X = 0;
    static int LANG_SELECTOR_Y = 0;
    static int LANG_SK_Y = 0;
    static String[] LANG_SK_STRS = null;
    static String[] LANG_STRS = null;
    /**
     * Three String[] label arrays indexed by language: element 0 is the menu title, elements 1 and
     * 2 are the selectable entries.
     */
    static Object[] OPTION_STRS = null;
    
    /**
     * Makes this canvas current and starts the thread that drives all painting. The height is read
     * after switching to full screen, so it is the full-screen height.
     */
    public GameRun() {
        MainMidlet.game_display.setCurrent(this);
        this.setFullScreenMode(true);
        SCR_HEIGHT = this.getHeight();
        
        new Thread(this).start();
    }
    
    /**
     * All drawing and every screen transition happens inside this call, through update(Graphics).
     */
    public void paint(Graphics g) {
        update(g);
    }
    
    /**
     * Needs menu_links holding at least two entries, and a loaded font. Example: on a 240x320
     * screen, (240+320)/50 is 11, which becomes 12; with a 14 px font the box is 26 px high, rows
     * are 32 px apart, and three languages start at (320-96)/2 = 112.
     */
    public void init_lang_menu() {
        LANG_STRS = menu_links[0].texts;
        LANG_SK_STRS = menu_links[1].texts;
        
        LANG = 0;
        LANG_SELECTOR_OFFSET = (CONST.SCREEN_WIDTH + CONST.SCREEN_HEIGHT) / 50;
        // An even offset makes the half offset exact, so the box frames the text evenly above and
        // below.
        if (LANG_SELECTOR_OFFSET % 2 == 1) {
            LANG_SELECTOR_OFFSET++;
        }
        
        LANG_SELECTOR_HALF_OFFSET = LANG_SELECTOR_OFFSET >> 1;
        LANG_SELECTOR_H = _font_height + LANG_SELECTOR_OFFSET;
        LANG_SELECTOR_INC = LANG_SELECTOR_H + LANG_SELECTOR_HALF_OFFSET;
        // Centres the whole list of rows vertically.
        LANG_SELECTOR_Y = ((CONST.SCREEN_HEIGHT - (LANG_SELECTOR_INC * LANG_STRS.length)) >> 1);
        // Soft-key label on the bottom text row, one pixel above the edge.
        LANG_SK_Y = CONST.SCREEN_HEIGHT - _font_height - 1;
        
        int d;
        for (int i = 0; i < LANG_STRS.length; i++) {
            // Null entries add no width, so they do not affect the box width.
            if (LANG_STRS[i] == null) {
                continue;
            }
            
            
            d = getStringDimension(LANG_STRS[i]);
            if (d > LANG_SELECTOR_W) {
                LANG_SELECTOR_W = d;
            }
        }
        // Widens the box to the longest label plus one offset of padding.
        LANG_SELECTOR_W += LANG_SELECTOR_OFFSET;
        LANG_SELECTOR_X = (CONST.SCREEN_WIDTH - LANG_SELECTOR_W) >> 1;
    }
    
    /**
     * Drives the screen state machine. INIT loads everything. LANG draws the language list. GMG
     * advances and draws slides. MENU draws the game choice.
     */
    public void update(Graphics g) {
        
        switch (state) {
            case STATE_INIT: {
                // Runs first because load_data sizes its layout from _font_height.
                fontInit();

                try {
                    // The height the device reports replaces the configured height only when it
                    // lies within HEIGHT_TOLERANCE (19) pixels of it. With a configured 320, a
                    // reported 305 is taken, but 290 keeps 320.
                    if (SCR_HEIGHT >= CONST.SCREEN_HEIGHT - HEIGHT_TOLERANCE && SCR_HEIGHT <= CONST.SCREEN_HEIGHT + HEIGHT_TOLERANCE) {
                        CONST.SCREEN_HEIGHT = SCR_HEIGHT;
                    }
                    load_data(CONST.SCREEN_WIDTH, CONST.SCREEN_HEIGHT);
                    init_lang_menu();
                } catch (Exception ex) {
                    // On failure the state stays INIT, so the next paint from run() tries the
                    // whole initialisation again.
                    break;
                }
                
                // A single-language resource skips the language screen and uses LANG 0.
                if (MULTI_LANGUAGE) {
                    state = STATE_LANG;
                } else {
                    // When there are no intro slides, set_state leaves STATE at ST_NULL and game 1
                    // starts at once.
                    set_state(ST_INTRO);
                    if (STATE == ST_NULL) {
                        RunGame((byte) 1);
                    } else {
                        // Loads the first slide before the first GMG paint.
                        update();
                        state = STATE_GMG;
                        init_option_menu();
                    }
                }
                break;
            }
            case STATE_LANG: {
                g.setColor(0);
                g.fillRect(0, 0, CONST.SCREEN_WIDTH, CONST.SCREEN_HEIGHT);
                int Y = LANG_SELECTOR_Y;
                // The counter is advanced inside the draw call, while Y moves by one row per
                // label.
                for (int i = 0; i < LANG_STRS.length; Y += LANG_SELECTOR_INC) {
                    draw_str(g, LANG_STRS[i++], HALF_SCREEN_WIDTH, Y, TOP_HCENTER);
                }
                draw_str(g, LANG_SK_STRS[LANG], 1, LANG_SK_Y, TOP_LEFT);
                g.setColor(0xFF0000);
                g.setClip(0, 0, CONST.SCREEN_WIDTH, CONST.SCREEN_HEIGHT);
                // The box starts half an offset above the text, so the text sits centred inside a
                // box that is one offset taller than the font.
                g.drawRect(LANG_SELECTOR_X, LANG_SELECTOR_Y + LANG * LANG_SELECTOR_INC - LANG_SELECTOR_HALF_OFFSET, LANG_SELECTOR_W, LANG_SELECTOR_H);
                break;
            }
            case STATE_GMG:
                // The sequence is remembered before update(), because update() may set STATE to
                // ST_NULL, and only the old value tells whether the finished sequence was the
                // intro.
                byte GMG_ST = STATE;
                update();
                
                if (STATE == ST_NULL) {
                    if (GMG_ST == ST_INTRO) {
                        // After the intro the menu is shown, with an immediate extra paint so the
                        // empty frame is not left on screen.
                        state = STATE_MENU;
                        repaint();
                        serviceRepaints();
                    } else {
                        // Any other finished sequence ends the run loop.
                        EXIT = true;
                    }
                } else {
                    paintGMG(g);
                }
                break;
            case STATE_MENU:
                g.setClip(0, 0, CONST.SCREEN_WIDTH, CONST.SCREEN_HEIGHT);
                g.setColor(iBackgroundColor);
                g.fillRect(0, 0, CONST.SCREEN_WIDTH, CONST.SCREEN_HEIGHT);
                
                try {
                    // The menu image is loaded once, from the first non-empty image name that
                    // load_data found.
                    if (optionsImage == null && strImagePath.compareTo("") != 0) {
                        optionsImage = Image.createImage("/" + strImagePath);
                    }
                    g.drawImage(optionsImage, HALF_SCREEN_WIDTH, IMG_INTO_OUTRO_Y, TOP_HCENTER);
                } catch (Exception ex) {
                }
                
                g.setColor(0);
                // Black band from a quarter font height above the first row down to the bottom
                // edge.
                g.fillRect(0, OPTION_SELECTOR_Y - _font_height / 4, CONST.SCREEN_WIDTH, CONST.SCREEN_HEIGHT - OPTION_SELECTOR_Y + _font_height / 4);
                
                int Y = OPTION_SELECTOR_Y;
                for (int i = 0; i < OPTION_STRS.length; Y += OPTION_SELECTOR_INC) {
                    // Adds a quarter font height of gap between the title and the first entry.
                    Y += (i == 1) ? _font_height / 4 : 0;
                    draw_str(g, ((String[]) OPTION_STRS[i++])[LANG], HALF_SCREEN_WIDTH, Y, TOP_HCENTER);
                }
                draw_str(g, LANG_SK_STRS[LANG], 1, LANG_SK_Y, TOP_LEFT);
                g.setColor(0xFF0000);
                g.setClip(0, 0, CONST.SCREEN_WIDTH, CONST.SCREEN_HEIGHT);
                // Uses the same quarter-height shift as the rows below the title, so the box lines
                // up with entries 1 and 2.
                g.drawRect(OPTION_SELECTOR_X, _font_height / 4 + OPTION_SELECTOR_Y + OPTION * OPTION_SELECTOR_INC - OPTION_SELECTOR_HALF_OFFSET, OPTION_SELECTOR_W, OPTION_SELECTOR_H);
                break;
        }
    }
    
    static String[] TITLE_STRS = null;
    static String[] OPTION_1_STRS = null;
    static String[] OPTION_2_STRS = null;
    /**
     * Selected menu entry; it only takes the values 1 and 2, so the title can never be selected.
     */
    public static byte OPTION = 0;
    private static int OPTION_SELECTOR_OFFSET = 0;
    private static int OPTION_SELECTOR_HALF_OFFSET = 0;
    private static int OPTION_SELECTOR_H = 0;
    private static int OPTION_SELECTOR_INC = 0;
    private static int OPTION_SELECTOR_Y = 0;
    private static int OPTION_SELECTOR_W = 0;
    private static int OPTION_SELECTOR_X = 0;
    private static int TEXT_HEIGHT = 0;
    private static int SPACE_FONT = 3;
    private static Image optionsImage = null;
    /**
     * Name of the first non-empty slide image, filled by load_data and used for the menu
     * background.
     */
    private static String strImagePath = "";
    

    /**
     * Builds the menu from the last three game slides. Example: screen height 320 and a 14 px font
     * give SPACE_FONT 10 and TEXT_HEIGHT 56+20+3 = 79. The offset is (79-72)/3 = 2, the box is 16
     * px high, rows are 24 px apart, and the block starts at 320-79-3 = 238.
     */
    public void init_option_menu() {
        // The title and both entry labels come from the texts of the last three game slides.
        TITLE_STRS = adverts[GAME_ADVERTS_NUM - 3].texts;
        OPTION_1_STRS = adverts[GAME_ADVERTS_NUM - 2].texts;
        OPTION_2_STRS = adverts[GAME_ADVERTS_NUM - 1].texts;
        
        OPTION_STRS = new Object[3];
        OPTION_STRS[0] = TITLE_STRS;
        OPTION_STRS[1] = OPTION_1_STRS;
        OPTION_STRS[2] = OPTION_2_STRS;
        OPTION = 1;

        // This SCREEN_HEIGHT is the private copy set by load_data, so load_data must already have
        // run.
        if (SCREEN_HEIGHT < 130) {
            SPACE_FONT = ((_font_height * 1) / 2);
        } else {
            SPACE_FONT = ((_font_height * 3) / 4);
        }
        TEXT_HEIGHT = 4 * _font_height + 2 * SPACE_FONT + (_font_height / 4);

        if (SCREEN_HEIGHT < 130) {
            // Small screens get no padding around the selected entry.
            OPTION_SELECTOR_OFFSET = 0;
        } else {
            OPTION_SELECTOR_OFFSET = TEXT_HEIGHT - 3 * (_font_height + SPACE_FONT);
            OPTION_SELECTOR_OFFSET /= 3;
        }
        
        if (OPTION_SELECTOR_OFFSET % 2 == 1) {
            OPTION_SELECTOR_OFFSET++;
        }

        OPTION_SELECTOR_HALF_OFFSET = OPTION_SELECTOR_OFFSET >> 1;
        OPTION_SELECTOR_H = _font_height + OPTION_SELECTOR_OFFSET;
        OPTION_SELECTOR_INC = _font_height + SPACE_FONT;
        // Places the block at the bottom of the screen, leaving a quarter font height below it.
        OPTION_SELECTOR_Y = CONST.SCREEN_HEIGHT - TEXT_HEIGHT - (_font_height / 4);

        int d;
        for (int i = 0; i < OPTION_STRS.length; i++) {
            // The title is not selectable, so its width does not set the box width.
            if (i == 0) {
                continue;
            }

            d = getStringDimension(((String[]) OPTION_STRS[i])[LANG]);
            if (d > OPTION_SELECTOR_W) {
                OPTION_SELECTOR_W = d;
            }
        }
        
        
        // The box is the longest entry plus three offsets wide, centred horizontally.
        OPTION_SELECTOR_W += 3 * OPTION_SELECTOR_OFFSET;
        OPTION_SELECTOR_X = (CONST.SCREEN_WIDTH - OPTION_SELECTOR_W) >> 1;
    }
    
    protected static boolean bCalledPlatformRequest = false;
    /**
     * The first loop repaints as fast as paints are serviced until EXIT. What follows depends on
     * whether a game was started.
     */
    public void run() {
        try {
            while (!EXIT) {
                repaint();
                serviceRepaints();
            }
            
            // When no game was started (language choice abandoned, link followed, or outro ended),
            // the MIDlet is destroyed at once.
            if (!bEnteredGame) {
                MainMidlet.game_midlet.destroyApp(true);
                return;
            }
            
            // Polls every 100 ms for the game to request an exit.
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                if (exitGame) {
                    // Takes the display back from the game so that the outro can be painted here.
                    Display.getDisplay(MainMidlet.game_midlet).setCurrent(MainMidlet.game_run);
                    EXIT = false;

                    // With outro slides available, the first one is loaded and painting resumes in
                    // GMG. Without them, the loop below is skipped.
                    if (set_state(ST_OUTRO)) {
                        update();
                        state = STATE_GMG;
                    } else {
                        EXIT = true;
                    }
                    
                    // This loop sleeps between paints, unlike the first one.
                    while (!EXIT) {
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                    
                    // Reached once the outro finishes, or at once when there is none.
                    MainMidlet.game_midlet.destroyApp(true);
                }
            }
            
        } catch (Exception e) {
        }
    }
    
    
    
    
    /**
     * Codes 1 and 2 are the only two that create a game; any other code leaves object unchanged.
     */
    public static void RunGame(byte iGame) {
        switch (iGame) {
            case 1:
                object = new MainApp_01();
                break;
            case 2:
                object = new SNBMidlet_02();
                break;
        }
        
        keyCurrent = 0;
        bEnteredGame = true;
        // Setting EXIT stops the first loop in run(). bEnteredGame makes run() wait for exitGame
        // instead of destroying the MIDlet.
        EXIT = true;
        object.startApp();
    }
    
    /**
     * Handles one key for the current screen. Key codes are compared as absolute values on both
     * sides, so the sign of a code does not matter.
     */
    public void DoAction(int keyCurrent) {
        switch (state) {
            case STATE_LANG:
                if (keyCurrent == Math.abs(CONST.KUP)) {
                    // Up on the first language wraps to the last one; down on the last wraps to 0.
                    if (LANG == 0) {
                        LANG = (byte) (LANG_STRS.length - 1);
                    } else {
                        LANG--;
                    }
                } else if (keyCurrent == Math.abs(CONST.KDOWN)) {
                    if (LANG == (byte) (LANG_STRS.length - 1)) {
                        LANG = 0;
                    } else {
                        LANG++;
                    }
                } else if ((keyCurrent == Math.abs(CONST.KVALID))||(keyCurrent == Math.abs(CONST.KVALID2))||(keyCurrent == Math.abs(CONST.KVALID3))) {
                    // Confirming starts the intro slides, or the game when there are none.
                    set_state(ST_INTRO);
                    if (STATE == ST_NULL) {
                        RunGame((byte) 1);
                    } else {
                        update();
                        state = STATE_GMG;
                        // The option menu is built once the language is known, because it
                        // reads the labels for LANG.
                        init_option_menu();
                    }
                }
                break;
            case STATE_GMG:
                // Cancel sets the skip flag and runs update() right away. The slide therefore
                // advances only if it allows skipping, and the flag is cleared within the same
                // call.
                if (keyCurrent == Math.abs(CONST.KCANCEL)) {
                    GameRun.go_next();
                    byte GMG_ST = STATE;
                    update();
                    if (STATE == ST_NULL) {
                        if (GMG_ST == ST_INTRO) {
                            RunGame((byte) 1);
                        } else {
                            EXIT = true;
                        }
                    }
                } else if (keyCurrent == Math.abs(CONST.KVALID)) {
                    // has_link must run first, because it copies the slide's URL into saved_url
                    // for open_link.
                    if (GameRun.has_link()) {
                        if (GameRun.open_link()) {
                            EXIT = true;
                        }
                    }
                }
                break;
            case STATE_MENU:
                if (keyCurrent == Math.abs(CONST.KUP)) {
                    // Selection wraps between 1 and 2, never reaching the title at index 0.
                    if (OPTION == 1) {
                        OPTION = (byte) (OPTION_STRS.length - 1);
                    } else {
                        OPTION--;
                    }
                } else if (keyCurrent == Math.abs(CONST.KDOWN)) {
                    if (OPTION == (byte) (OPTION_STRS.length - 1)) {
                        OPTION = 1;
                    } else {
                        OPTION++;
                    }
                } else if ((keyCurrent == Math.abs(CONST.KVALID))||(keyCurrent == Math.abs(CONST.KVALID2))||(keyCurrent == Math.abs(CONST.KVALID3))) {
                    // Entry 1 or 2 maps straight onto the two game codes RunGame accepts.
                    RunGame(OPTION);
                }
                break;
        }
    }
    
    public void keyPressed(int keycode) {
        // Stored without its sign, matching the Math.abs comparisons in DoAction.
        keyCurrent = Math.abs(keycode);
        DoAction(keyCurrent);
    }
    
    
    private static byte[] _font = null;
    /**
     * Start x of each glyph inside the font strip, built as a running sum of the widths.
     */
    private static short[] _font_offset = null;
    static int _font_height = 0;
    static int _char_space = 0;
    /**
     * Pen position shared by drawText and PrintChar while a string is drawn.
     */
    static int font_current_x = 0;
    /**
     * 20 is Graphics.TOP|Graphics.LEFT. TOP_RIGHT (24) is TOP|RIGHT. TOP_HCENTER (17) is
     * TOP|HCENTER.
     */
    public static final int TOP_LEFT = 20;
    public static final int TOP_RIGHT = (GameRun.TOP_LEFT + 4);
    public static final int TOP_HCENTER = 17;
    static int ASCII_SPACE = 32;
    
    /**
     * Loads the strip image unless LoadFontImage already set one. It then reads 223 width bytes,
     * one per glyph slot, and turns them into strip offsets.
     */
    public static void fontInit() {
        try {
            if (font == null) {
                font = Image.createImage("/font.png");
            }
        } catch (Exception e) {
        }
        
        _font_height = font.getHeight();
        InputStream is = "a".getClass().getResourceAsStream("/font.bin");
        _font = new byte[223];
        for (int j = 0; j < _font.length; j++) {
            try {
                _font[j] = (byte) is.read();
            } catch (Exception e) {
            }
        }
        try {
            is.close();
        } catch (Exception e) {
        }
        // The width stored at index 72 is used as the width of a space.
        _char_space = _font[72];
        
        _font_offset = new short[_font.length];
        // Running sum of widths: widths 5, 6, 4 give offsets 0, 5, 11.
        for (int i = 1; i < _font.length; i++) {
            _font_offset[i] = (short) (_font_offset[i - 1] + _font[i - 1]);
        }
    }
    
    /**
     * Only one strip image is ever held: whichever of this method and fontInit runs first sets it,
     * and the other keeps it.
     */
    public static void LoadFontImage() {
        try {
            if (font == null) {
                font = Image.createImage("/font_DEMO.png");
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Draws one glyph at the pen and returns the advanced pen. The x argument is the pen position
     * passed in by drawText.
     */
    private static int PrintChar(Graphics g, int c, int x, int y) {
        int x_size = getCharDimension(c);
        // Glyphs of zero width draw nothing and leave the pen where it was.
        if (x_size == 0) {
            return font_current_x;
        }
        if (x >= 0) {
            int offDispl = 0;
            // Trims the clip at the right edge. Example: pen 230, width 15 and screen width 240
            // give a clip 10 px wide.
            if (font_current_x + x_size - CONST.SCREEN_WIDTH > 0) {
                offDispl = font_current_x + x_size - CONST.SCREEN_WIDTH;
            }
            int off_char = getCharOffset(c);
            g.setClip(font_current_x, y, x_size - offDispl, _font_height);
            try {
                // Draws the whole strip, shifted left by the glyph's offset, so that only that
                // glyph shows inside the clip.
                g.drawImage(font, x - _font_offset[off_char], y, TOP_LEFT);
            } catch (Exception e) {
            }
        }
        font_current_x += x_size;
        return font_current_x;
    }
    
    /**
     * Stops once the pen passes the right edge, so overlong text is cut off rather than wrapped.
     */
    public static void drawText(String text, Graphics g, int x, int y) {
        char[] chars = text.toCharArray();
        font_current_x = x;
        for (int i = 0; i < chars.length; i++) {
            int chr = chars[i];
            if (font_current_x >= CONST.SCREEN_WIDTH) {
                return;
            }
            font_current_x = PrintChar(g, chr, font_current_x, y);
        }
    }
    
    public static int getStringDimension(String text) {
        int length = 0;
        // Lowercasing does not change widths, because getCharOffset maps upper and lower case to
        // the same slot.
        char[] chars = text.toLowerCase().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            length += getCharDimension(chars[i]);
        }
        return length;
    }
    
    /**
     * A space takes the width read from index 72. A slot beyond the 223-entry table has width 0,
     * so such characters are skipped.
     */
    public static int getCharDimension(int c) {
        if (c == ASCII_SPACE) {
            return _char_space;
        }
        if (getCharOffset(c) > _font.length - 1) {
            return 0;
        }
        return _font[getCharOffset(c)];
    }
    
    /**
     * Maps a character code to its slot in the width table. 'a' (97) gives 97-33 = 64, and 'A'
     * (65) gives 65-1 = 64, so both cases share one glyph; codes 192-221 and 224-253 pair up the
     * same way. Three codes have fixed slots.
     */
    public static int getCharOffset(int c) {
        if (((c >= 'a') && (c < 192))
                || (c < 'A') || (c > 221)) {
            if (c == 339) {
                return 107;
            }
            if (c == 230) {
                return 123;
            }
            if (c == 8482) {
                return 120;
            }
            return c - ASCII_SPACE - 1;
        } else {
            return c - 1;
        }
    }
    /**
     * One slide: an image resource name, an optional URL and one text per language. Later slides
     * in the data carry only an image.
     */
    public static class Advert {
        public String png = null;
        public String url = null;
        public String[] texts = null;
    }

    /**
     * A menu entry that either holds a URL or points to a slide, with one label per language.
     */
    public static class MenuLink {
        public String url = null;
        public Advert advert = null;
        public String[] texts = null;
    }
    /**
     * Chosen language, used as the index into every texts array.
     */
    public static byte LANG = 0;
    public static byte LANG_NUM;
    private static byte TOTAL_ADVERTS_NUM;
    private static byte GAME_ADVERTS_NUM;
    private static byte PROVIDER_ADVERTS_NUM;
    private static Advert[] adverts = null;
    public static MenuLink[] menu_links = null;
    public static byte MENU_LINKS_NUM;
    private static Image img_slide = null;
    private static Advert adv_slide = null;
    private static byte[] intro_adverts = null;
    private static boolean[] intro_adverts_skip = null;
    private static boolean[] intro_adverts_timer = null;
    public static byte INTRO_ADVERTS_NUM;
    private static byte[] outro_adverts = null;
    private static boolean[] outro_adverts_skip = null;
    private static boolean[] outro_adverts_timer = null;
    public static byte OUTRO_ADVERTS_NUM;
    /**
     * A gap between updates of at least TIMER_STOP ms does not count toward a timed slide.
     * TIMER_SET is each timed slide's display time.
     */
    private static final long TIMER_STOP = 200;
    private static final long TIMER_SET = 2000;
    private static final int COLOR_YELLOW = 0xFFDAC00C;
    private static final int COLOR_WHITE = 0xffffffff;
    private static final String STR_OK = "OK";
    private static final String STR_SKIP = ">>";
    private static String saved_url = null;
    private static long timer = 0;
    private static long last_updated = 0;
    private static final byte SCROLL_NONE = 0;
    private static final byte SCROLL_FW = 1;
    private static final byte SCROLL_BW = 2;
    private static final byte SCROLL_STAY = 16;
    /**
     * Horizontal scroll state for slide text wider than the screen, advanced by paintGMG.
     */
    private static byte scroll_text = 0;
    private static byte scroll_stay = 16;
    private static int scroll_off = 0;
    private static final byte SCROLL_INC = 3;
    private static int text_width;
    public static boolean READY = false;
    /**
     * Skip request that lasts for a single update() call, because update() clears it.
     */
    private static boolean go_next = false;
    public static final byte ST_NULL = 0;
    public static final byte ST_INTRO = 1;
    public static final byte ST_OUTRO = 2;
    public static final byte ST_MENU_ADV = 3;
    /**
     * Slide sequence in progress; ST_NULL means none.
     */
    public static byte STATE = ST_NULL;
    /**
     * Position within the intro or outro list.
     */
    private static byte SUB_STATE = 0;
    private static boolean MULTI_LANGUAGE;
    private static int IMG_HEIGHT;
    private static int IMG_INTO_OUTRO_Y;
    private static int IMG_MENU_ADVERT_Y;
    private static int TEXTBOX_HEIGHT;
    private static int TEXT_Y;
    private static int BUTTONS_BAR_Y;
    private static int BUTTONS_BAR_HEIGHT;
    private static final int BUTTON_OK_X = 2;
    private static int BUTTON_SKIP_X;
    private static int BUTTONS_Y;
    private static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;
    private static int HALF_SCREEN_WIDTH;
    private static int iBackgroundColor = 0xFF2A5995;
    
    public static int get_str_width(String s) {
        return getStringDimension(s);
    }
    
    /**
     * With an HCENTER or RIGHT anchor the x argument is ignored, and the text is centred on, or
     * aligned to, the full screen width.
     */
    public static void draw_str(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x = (CONST.SCREEN_WIDTH - getStringDimension(s)) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = CONST.SCREEN_WIDTH - getStringDimension(s);
        }
        drawText(s, g, x, y);
    }
    
    public static void go_next() {
        go_next = true;
    }
    
    /**
     * Returns true whenever a URL was saved, even if the platform request throws.
     */
    public static boolean open_link() {
        if (saved_url != null) {
            try {
                MainMidlet.game_midlet.platformRequest(saved_url);
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }
    
    private static void reset_keys() {
        go_next = false;
    }
    
    /**
     * Drops the current slide, its image, any saved URL and any pending skip, so the next update()
     * loads the slide at SUB_STATE.
     */
    private static void unload_slide() {
        adv_slide = null;
        img_slide = null;
        saved_url = null;
        go_next = false;
    }
    
    public static boolean has_link() {
        if (adv_slide != null && adv_slide.url != null && !adv_slide.url.equals("")) {
            saved_url = adv_slide.url;
            return true;
        }
        return false;
    }
    
    /**
     * With a slide, switches to ST_MENU_ADV and loads its image, returning false both on success
     * and on failure, so STATE shows which happened. With a bare URL, saves it for open_link and
     * returns true.
     */
    public static boolean goto_menulink(MenuLink ml) {
        if (ml.advert != null) {
            // set_state runs before adv_slide is assigned, because set_state clears the slide.
            set_state(ST_MENU_ADV);
            adv_slide = ml.advert;
            try {
                img_slide = Image.createImage("/" + adv_slide.png);
            } catch (IOException ex) {
                set_state(ST_NULL);
                return false;
            }
        } else if (ml.url != null && !ml.url.equals("")) {
            saved_url = ml.url;
            return true;
        }
        return false;
    }
    
    /**
     * Always resets SUB_STATE and drops the current slide. It refuses, leaving ST_NULL and
     * returning false, before load_data has run or when the requested list is empty.
     */
    public static boolean set_state(byte ST) {
        SUB_STATE = 0;
        unload_slide();
        if (!READY || (ST == ST_INTRO && INTRO_ADVERTS_NUM < 1) || (ST == ST_OUTRO && OUTRO_ADVERTS_NUM < 1)) {
            STATE = ST_NULL;
            return false;
        }
        STATE = ST;
        return true;
    }
    
    /**
     * Advances the slide sequence by one step: first the timer, then a skip, then loading the
     * slide at SUB_STATE when none is held. It returns false only when data is not loaded or an
     * image fails to load.
     */
    public static boolean update() {
        if (!READY) {
            return false;
        }
        
        switch (STATE) {
            case ST_INTRO:
                // A timed slide counts down by the real time since the previous update.
                if (adv_slide != null && intro_adverts_timer[SUB_STATE]) {
                    // a stalled frame skips the rest of this update
                    if (System.currentTimeMillis() - last_updated >= TIMER_STOP) {
                        break;
                    }
                    // Example: a countdown from 2000 ms with updates 50 ms apart expires on the
                    // 40th update, and the next slide follows.
                    timer -= (System.currentTimeMillis() - last_updated);
                    if (timer < 1) {
                        // Past the last slide the sequence ends with STATE at ST_NULL.
                        SUB_STATE++;
                        if (SUB_STATE >= INTRO_ADVERTS_NUM) {
                            set_state(ST_NULL);
                            break;
                        }
                        unload_slide();
                    }
                }
                // A skip request only acts on slides whose skip flag is set.
                if (adv_slide != null && go_next && intro_adverts_skip[SUB_STATE]) {
                    SUB_STATE++;
                    if (SUB_STATE >= INTRO_ADVERTS_NUM) {
                        set_state(ST_NULL);
                        break;
                    }
                    unload_slide();
                }
                if (adv_slide == null) {
                    adv_slide = adverts[intro_adverts[SUB_STATE]];
                    try {
                        img_slide = Image.createImage("/" + adv_slide.png);
                    } catch (IOException ex) {
                        unload_slide();
                        return false;
                    }
                    if (intro_adverts_timer[SUB_STATE]) {
                        timer = TIMER_SET;
                    }
                    // Text wider than the screen starts scrolling 3 px from the left and pauses
                    // before it moves.
                    if (adv_slide.texts != null && (text_width = get_str_width(adv_slide.texts[LANG])) > SCREEN_WIDTH) {
                        scroll_text = SCROLL_FW;
                        scroll_stay = SCROLL_STAY;
                        scroll_off = SCROLL_INC;
                    } else {
                        scroll_text = SCROLL_NONE;
                    }
                }
                break;
            // Same steps as the intro, using the outro lists.
            case ST_OUTRO:
                if (adv_slide != null && outro_adverts_timer[SUB_STATE]) {
                    // a stalled frame skips the rest of this update
                    if (System.currentTimeMillis() - last_updated >= TIMER_STOP) {
                        break;
                    }
                    timer -= (System.currentTimeMillis() - last_updated);
                    if (timer < 1) {
                        SUB_STATE++;
                        if (SUB_STATE >= OUTRO_ADVERTS_NUM) {
                            set_state(ST_NULL);
                            break;
                        }
                        unload_slide();
                    }
                }
                if (adv_slide != null && go_next && outro_adverts_skip[SUB_STATE]) {
                    SUB_STATE++;
                    if (SUB_STATE >= OUTRO_ADVERTS_NUM) {
                        set_state(ST_NULL);
                        break;
                    }
                    unload_slide();
                }
                if (adv_slide == null) {
                    adv_slide = adverts[outro_adverts[SUB_STATE]];
                    try {
                        img_slide = Image.createImage("/" + adv_slide.png);
                    } catch (IOException ex) {
                        unload_slide();
                        return false;
                    }
                    if (outro_adverts_timer[SUB_STATE]) {
                        timer = TIMER_SET;
                    }
                    if (adv_slide.texts != null && (text_width = get_str_width(adv_slide.texts[LANG])) > SCREEN_WIDTH) {
                        scroll_text = SCROLL_FW;
                        scroll_stay = SCROLL_STAY;
                        scroll_off = SCROLL_INC;
                    } else {
                        scroll_text = SCROLL_NONE;
                    }
                }
                break;
            case ST_MENU_ADV:
                // A menu slide stays until a skip request arrives.
                if (go_next) {
                    set_state(ST_NULL);
                }
                break;
        }
        // Clearing the flag here makes a skip act on one update only. The timestamp is also
        // updated after a stalled frame, so the frame after a pause counts again.
        reset_keys();
        last_updated = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Draws the current slide. Nothing is drawn while no sequence runs. Scrolling advances here,
     * so its speed follows the paint rate.
     */
    public static void paintGMG(Graphics g) {
        if (!(READY && STATE != ST_NULL)) {
            return;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(COLOR_WHITE);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (STATE) {
            case ST_INTRO:
            case ST_OUTRO:
                boolean has_url;
                boolean can_skip;
                if (STATE == ST_INTRO) {
                    g.setColor(iBackgroundColor);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                } else if (STATE == ST_OUTRO) {
                    g.setColor(iBackgroundColor);
                    g.fillRect(0, 0, SCREEN_WIDTH, TEXT_Y - _font_height);
                    g.setColor(0);
                    g.fillRect(0, TEXT_Y - _font_height, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                if (adv_slide != null) {
                    // Reads the skip flag of the current slide from the list of the sequence in
                    // progress.
                    can_skip = ((STATE == ST_INTRO) ? intro_adverts_skip : outro_adverts_skip)[SUB_STATE];
                    has_url = adv_slide.url != null && !adv_slide.url.equals("");
                    g.drawImage(img_slide, HALF_SCREEN_WIDTH, IMG_INTO_OUTRO_Y, TOP_HCENTER);
                    if (adv_slide.texts != null) {
                        if (scroll_text != SCROLL_NONE) {
                            draw_str(g, adv_slide.texts[LANG], scroll_off, TEXT_Y, TOP_LEFT);
                            // The text pauses for 17 paints (scroll_stay counts 16 down to -1) at
                            // each end.
                            if (scroll_stay >= 0) {
                                scroll_stay--;
                            } else {
                                // Moving forward, the text shifts 3 px left per paint until its
                                // end reaches the right edge. Example: 300 px of text on a 240 px
                                // screen turns back once the offset reaches -60.
                                if (scroll_text == SCROLL_FW) {
                                    scroll_off -= SCROLL_INC;
                                    if (scroll_off + text_width <= SCREEN_WIDTH) {
                                        scroll_text = SCROLL_BW;
                                        scroll_stay = SCROLL_STAY;
                                    }
                                } else {
                                    scroll_off += SCROLL_INC;
                                    if (scroll_off >= SCROLL_INC) {
                                        scroll_text = SCROLL_FW;
                                        scroll_stay = SCROLL_STAY;
                                    }
                                }
                            }
                        } else if (STATE == ST_OUTRO) {
                            draw_str(g, adv_slide.texts[LANG], HALF_SCREEN_WIDTH, TEXT_Y, TOP_HCENTER);
                        }
                    }
                    // The button bar appears only when there is a link to open or a skip to offer.
                    if (has_url || can_skip) {
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.setColor(COLOR_YELLOW);
                        g.fillRect(0, BUTTONS_BAR_Y, SCREEN_WIDTH, BUTTONS_BAR_HEIGHT);
                        if (has_url) {
                            draw_str(g, STR_OK, BUTTON_OK_X, BUTTONS_Y, TOP_LEFT);
                        }
                        if (can_skip) {
                            draw_str(g, STR_SKIP, BUTTON_SKIP_X, BUTTONS_Y, TOP_RIGHT);
                        }
                    }
                }
                break;
            // A menu slide always shows the skip label, since update() ends it on a skip request.
            case ST_MENU_ADV:
                if (img_slide != null) {
                    g.drawImage(img_slide, HALF_SCREEN_WIDTH, IMG_MENU_ADVERT_Y, TOP_HCENTER);
                }
                g.setColor(COLOR_YELLOW);
                g.fillRect(0, BUTTONS_BAR_Y, SCREEN_WIDTH, BUTTONS_BAR_HEIGHT);
                draw_str(g, STR_SKIP, BUTTON_SKIP_X, BUTTONS_Y, TOP_RIGHT);
                break;
        }
    }
    
    /**
     * Reads the slide resource once; later calls return at once until unload_data clears READY.
     * Field order: language flag, header, image height, language count, slide counts, game slides,
     * image-only slides, up to three menu links, intro list, outro list.
     */
    public static void load_data(int SCR_WIDTH, int SCR_HEIGHT) throws IOException {
        if (READY) {
            return;
        }
        Advert adv = null;
        MenuLink ml = null;
        MenuLink[] tmp_ml = null;
        DataInputStream dis = null;
        dis = new DataInputStream("a".getClass().getResourceAsStream("/gmg2_demo"));
        MULTI_LANGUAGE = (dis.readByte() == 1);
        // header fields that are not used here
        dis.readUTF();
        dis.readByte();
        dis.readBoolean();
        dis.readShort();
        // Height of the slide images, used below to centre them.
        IMG_HEIGHT = dis.readShort();
        dis.readInt();
        LANG_NUM = dis.readByte();
        
        TOTAL_ADVERTS_NUM = dis.readByte();
        GAME_ADVERTS_NUM = dis.readByte();
        // One array holds the game slides first and the image-only slides after them, so its total
        // count must cover both.
        adverts = new Advert[TOTAL_ADVERTS_NUM];
        // Runs before the rest is read. The counts it writes are overwritten further down.
        String strUrl = get_link();
        int i;
        for (i = 0; i < GAME_ADVERTS_NUM; i++) {
            adv = new Advert();
            adv.png = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            
            adv.url = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            adv.texts = new String[LANG_NUM];
            // Every slide that has a URL is given the link found by get_link instead; empty URLs
            // stay empty.
            if (adv.url.compareTo("") != 0) {
                adv.url = strUrl;
            }
            // Remembers the first non-empty image name, used as the menu background.
            if (strImagePath.compareTo("") == 0 && adv.png.compareTo("") != 0) {
                strImagePath = adv.png;
            }
            for (int j = 0; j < LANG_NUM; j++) {
                adv.texts[j] = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            }
            adverts[i] = adv;
        }
        
        PROVIDER_ADVERTS_NUM = dis.readByte();
        
        for (i = 0; i < PROVIDER_ADVERTS_NUM; i++) {
            adv = new Advert();
            adv.png = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            adverts[GAME_ADVERTS_NUM + i] = adv;
        }
        tmp_ml = new MenuLink[3];
        MENU_LINKS_NUM = 0;
        int j = 0;
        // Each entry is preceded by a true flag. A false flag or three entries end the list, and
        // after three entries no flag is read.
        while (j++ < 3 && dis.readBoolean()) {
            ml = new MenuLink();
            ml.url = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            // An entry with an empty URL is followed by the index of the slide it shows.
            if (ml.url == null || ml.url.equals("")) {
                ml.advert = adverts[dis.readByte()];
            }
            ml.texts = new String[LANG_NUM];
            for (i = 0; i < LANG_NUM; i++) {
                ml.texts[i] = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            }
            tmp_ml[MENU_LINKS_NUM] = ml;
            MENU_LINKS_NUM++;
        }
        // Copies the entries into an array of the exact size.
        menu_links = new MenuLink[MENU_LINKS_NUM];
        for (i = 0; i < MENU_LINKS_NUM; i++) {
            menu_links[i] = tmp_ml[i];
        }
        tmp_ml = null;
        
        INTRO_ADVERTS_NUM = dis.readByte();
        intro_adverts = new byte[INTRO_ADVERTS_NUM];
        intro_adverts_skip = new boolean[INTRO_ADVERTS_NUM];
        intro_adverts_timer = new boolean[INTRO_ADVERTS_NUM];
        for (i = 0; i < INTRO_ADVERTS_NUM; i++) {
            intro_adverts[i] = dis.readByte();
            intro_adverts_skip[i] = dis.readBoolean();
            intro_adverts_timer[i] = dis.readBoolean();
            // When no link was found, every intro slide index is increased by one.
            if (strUrl.compareTo("") == 0) {
                (intro_adverts[i])++;
            }
        }
        OUTRO_ADVERTS_NUM = dis.readByte();
        outro_adverts = new byte[OUTRO_ADVERTS_NUM];
        outro_adverts_skip = new boolean[OUTRO_ADVERTS_NUM];
        outro_adverts_timer = new boolean[OUTRO_ADVERTS_NUM];
        for (i = 0; i < OUTRO_ADVERTS_NUM; i++) {
            outro_adverts[i] = dis.readByte();
            outro_adverts_skip[i] = dis.readBoolean();
            outro_adverts_timer[i] = dis.readBoolean();
            if (strUrl.compareTo("") == 0) {
                (outro_adverts[i])++;
            }
        }
        dis.close();
        // Layout example for height 320, a 14 px font and 200 px images: bar 18 px, text box 36
        // px, intro and outro image at y 33, text at y 275, bar at y 302, buttons at y 304, skip
        // label anchored at x 237.
        SCREEN_WIDTH = SCR_WIDTH;
        SCREEN_HEIGHT = SCR_HEIGHT;
        HALF_SCREEN_WIDTH = SCREEN_WIDTH >> 1;
        BUTTONS_BAR_HEIGHT = _font_height + 4;
        TEXTBOX_HEIGHT = BUTTONS_BAR_HEIGHT << 1;
        IMG_INTO_OUTRO_Y = (SCREEN_HEIGHT - BUTTONS_BAR_HEIGHT - TEXTBOX_HEIGHT - IMG_HEIGHT) >> 1;
        IMG_MENU_ADVERT_Y = (SCREEN_HEIGHT - BUTTONS_BAR_HEIGHT - IMG_HEIGHT) >> 1;
        TEXT_Y = SCREEN_HEIGHT - (BUTTONS_BAR_HEIGHT << 1) - (BUTTONS_BAR_HEIGHT >> 1);
        BUTTONS_BAR_Y = SCREEN_HEIGHT - BUTTONS_BAR_HEIGHT;
        BUTTON_SKIP_X = SCREEN_WIDTH - BUTTON_OK_X - 1;
        BUTTONS_Y = BUTTONS_BAR_Y + BUTTON_OK_X;
        // The language is reset here, so a language chosen before load_data is not kept.
        LANG = 0;
        READY = true;
    }
    
    /**
     * Walks the same header layout as load_data and returns the first non-empty game slide URL. If
     * the first menu-link flag is true, that entry's URL is returned instead, empty or not.
     */
    public static String get_gmg2_link(InputStream is) throws IOException
    {
        DataInputStream dis = null;
        String strURL = "";
        String strTmp = "";
        dis = new DataInputStream(is);
        
        dis.readByte();
        dis.readUTF();
        dis.readByte();
        dis.readBoolean();
        dis.readShort();
        dis.readShort();
        dis.readInt();
        byte LANG_NUM_GMG2 = dis.readByte();
        dis.readByte();
        byte GAME_ADVERTS_NUM_GMG2 = dis.readByte();
        for (int i = 0; i < GAME_ADVERTS_NUM_GMG2; i++) {
            dis.readUTF();
            
            strTmp = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            if ((strTmp.compareTo("") != 0) && (strURL.compareTo("") == 0))
                strURL = strTmp;
            
            for (int j = 0; j < LANG_NUM_GMG2; j++) {
                dis.readUTF();
            }
        }
        // Writes the shared counters as a side effect; load_data reads them again after calling
        // this.
        PROVIDER_ADVERTS_NUM = dis.readByte();
        for (int i = 0; i < PROVIDER_ADVERTS_NUM; i++) {
            dis.readUTF();
        }
        
        MENU_LINKS_NUM = 0;
        
        if (dis.readBoolean()) {
            strURL = new String(dis.readUTF().getBytes("UTF-8"), "UTF-8");
            if (strURL == null || strURL.equals("")) {
                strURL = "";
            }
        }
        dis.close();
        return strURL;
    }
    
    /**
     * Parses a text resource: the first character is an on flag, the next two are skipped, and the
     * rest is the link. It returns the link only when the flag is 't' and the link is not "Null"
     * in any case; otherwise, and on any error, it returns "".
     */
    private static String get_gmg_link(InputStream is) throws IOException {
        String strLink_ = "";
        boolean bGetmoregames_ = false;
        try {
            DataInputStream dis = new DataInputStream(is);
            InputStreamReader isr = new InputStreamReader(dis);
            // When the size is known, exactly size-3 characters are read. A size of 1 to 3 yields
            // no link.
            int iSize = dis.available();
            int iActivated = isr.read();
            isr.skip(2L);
            if (iSize > 3) {
                char[] cBuf = new char[iSize - 3];
                int iTry = isr.read(cBuf, 0, iSize - 3);
                if (iTry != -1) {
                    strLink_ = new String(cBuf, 0, iSize - 3);
                    strLink_ = strLink_.trim();
                    if ((iActivated == 't') && (!strLink_.equalsIgnoreCase("Null"))) {
                        bGetmoregames_ = true;
                    }
                }
                cBuf = null;
            } else if (iSize == 0) {
                char[] cBuf = new char[256];
                int i = 0;
                // i ends one past the characters read, and trim() removes the extra zero character
                // this adds.
                while (isr.read(cBuf, i++, 1) != -1) {}
                if (i > 1) {
                    strLink_ = new String(cBuf, 0, i);
                    strLink_ = strLink_.trim();
                    if ((iActivated == 't') && (!strLink_.equalsIgnoreCase("Null"))) {
                        bGetmoregames_ = true;
                    }
                }
                cBuf = null;
            }
            dis.close();
            isr = null;
            dis = null;
        } catch (Exception e) {
        }
        if (!bGetmoregames_) {
            strLink_ = "";
        }
        return strLink_;
    }
    
    /**
     * Two link resources are checked. Exactly one must exist for its link to be used; when both or
     * neither exist, the result is "".
     */
    public static String get_link() throws IOException {
        InputStream is_gmg2 = "a".getClass().getResourceAsStream("/gmg2");
        InputStream is_gmg = "a".getClass().getResourceAsStream("/gmg");
        
        if (is_gmg != null && is_gmg2 != null) {
            is_gmg.close();
            is_gmg2.close();
            return "";
        }
        if (is_gmg != null) {
            return get_gmg_link(is_gmg);
        }
        if (is_gmg2 != null) {
            return get_gmg2_link(is_gmg2);
        }
        return "";
    }
    
    /**
     * Clears the slide tables and READY, so the next load_data reads the resource again.
     */
    public static void unload_data() {
        int i;
        for (i = 0; i < adverts.length; i++) {
            adverts[i] = null;
        }
        adverts = null;
        for (i = 0; i < menu_links.length; i++) {
            menu_links[i] = null;
        }
        menu_links = null;
        intro_adverts = null;
        intro_adverts_timer = null;
        outro_adverts = null;
        outro_adverts_timer = null;
        READY = false;
    }
}
