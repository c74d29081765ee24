import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class SNBMidlet_02
extends GameBase {

  /**
   * Duration of the current frame.  Scales the caption scrolling speed.
   */
  public static long frameTicks;

  /**
   * The next game state.
   */
  public static int nextState = -1;

  public static int frame;

  public static int currentState = -1;

  private static boolean initialized;

  private static DataInputStream dataStream;

  public static int[] boxColors;

  public static byte[] dataBytes;

  public static int levelIndex;

  public static boolean hasFocus;

  public static boolean isDirty;

  public static String levelName;

  /**
   * Screen width in pixels.
   */
  public static int screenWidth;

  /**
   * Screen height in pixels.
   */
  public static int screenHeight;

  /**
   * Horizontal centre of the screen.
   */
  public static int centerX;

  /**
   * Vertical centre of the screen.
   */
  public static int centerY;

  public static int activeMask;

  public static Sprite font;

  public static int effectCount;

  public static int actionCode;

  public static int bonusCount;

  public static Sprite cachedImage;

  public static boolean isActive;

  private static int cachedState;

  private static int cursorY;

  private static int cursorMinX;

  private static int cursorMinY;

  private static Sprite[] fonts;

  private static int cursorMaxX;

  private static int cursorMaxY;

  private static int animFrame2;

  private static int animIndex;

  private static int cachedDepth;

  private static int selectBottom;

  private static int idleTicks;

  private static int pathIndex;

  private static int holdX;

  private static int holdY;

  private static int holdCount;

  public static int lastLineWidth;

  public static boolean hasContinue;

  public static boolean hasMusic;

  /**
   * Column of the {@link #itemTexts itemTexts} rows that is shown.
   */
  private static int languageIndex;

  /**
   * Kind of the current sequence.  Selects the transition made in
   * {@link #advanceState advanceState}.
   */
  private static int dataVariant;

  /**
   * Number of entries in the sequence.
   */
  private static int itemCount;

  /**
   * The current entry.
   */
  private static int itemIndex;

  /**
   * Background colour of the current entry, taken from its image palette.
   */
  private static int itemColor;

  /**
   * Horizontal caption position, 16.16 fixed point.
   */
  private static int scrollOffset;

  /**
   * Caption width including its margins.
   */
  private static int textWidth;

  /**
   * Pause left before the caption moves.
   */
  private static int scrollDelay;

  /**
   * Set when the caption is wider than the screen and scrolls.
   */
  private static boolean isScrolling;

  /**
   * Time left before the next entry is shown.
   */
  private static int itemDelay;

  /**
   * Set while the prompt screen is shown instead of an entry.
   */
  private static boolean itemLoaded;

  /**
   * Image of the current entry.
   */
  private static Image itemImage;

  /**
   * Per-entry text passed to {@link GameBase#showItemText}.
   */
  private static String[] itemNames;

  /**
   * Per-entry image paths.
   */
  private static String[] itemPaths;

  /**
   * Per-entry captions, one per {@link #languageIndex languageIndex}.
   */
  private static String[][] itemTexts;

  private static String[][] itemTextPages;

  /**
   * Per-entry offsets to the entry reached by command 5.
   */
  private static int[] itemLinks;

  /**
   * Per-entry display time before the next entry.
   */
  private static int[] itemDelays;

  /**
   * Buffer for drawing monospaced text character by character.
   */
  private static char[] charBuffer;

  /**
   * Current font mode: face, style and size bits.
   */
  private static int currentFontMode;

  /**
   * Widest character of the current font.
   */
  public static int maxCharWidth;

  /**
   * Narrowest character of the current font.
   */
  public static int dialogChoice;

  private static Font currentFont;

  /**
   * Line height of the current font.
   */
  public static int lineHeight;

  /**
   * Baseline position of the current font.
   */
  public static int fontBaseline;

  /**
   * Sprites used by the tile map.
   */
  public static Sprite[] tileSprites;

  /**
   * Animations used by the tile map.
   */
  private static Animation[] tileAnimations;

  /**
   * Current frame of every tile animation.
   */
  private static int[] tileFrames;

  /**
   * Pairs of bytes for every tile code: sprite and frame, or
   * (-sprite - 1) and animation.
   */
  private static byte[] tileMapCodes;

  /**
   * Tile codes of the map, row by row.
   */
  public static byte[] tileMap;

  /**
   * Map width in tiles.
   */
  public static int lastRow;

  /**
   * Map height in tiles.
   */
  public static int mapHeight;

  /**
   * Tile width in pixels.
   */
  public static int menuOriginY;

  /**
   * Tile height in pixels.
   */
  public static int menuWidth;

  /**
   * \(\mathtt{bannerX} = \mathtt{lastRow} \times \mathtt{menuOriginY}\).
   */
  public static int bannerX;

  /**
   * \(\mathtt{bannerY} = \mathtt{mapHeight} \times \mathtt{menuWidth}\).
   */
  public static int bannerY;

  /**
   * A random number generator.
   */
  public static Random random;

  /**
   * The current drawing colour.
   */
  private static int currentColor;

  private static int pointerFlags;

  private static int pointerX;

  private static int pointerY;

  private static int timerFlags;

  private static int timerValue;

  /**
   * The loaded string table.
   */
  private static String[] stringTable;

  /**
   * Leaves the sequence according to its kind.
   */
  private static void advanceState() {
    // Kind 0 always goes to state 19. Kind 1 goes to 13 only with continue or music set. Kind 2
    // runs runStep and leaves nextState as it is.
    switch (dataVariant) {
      case 0:
        SNBMidlet_02.nextState = 19;
        return;
      case 1:
        if (!SNBMidlet_02.hasContinue && !SNBMidlet_02.hasMusic) {
          SNBMidlet_02.nextState = 19;
          return;
        }
        SNBMidlet_02.nextState = 13;
        return;
      case 2:
        runStep();
        break;
      default:
        break;
    }
  }

  /**
   * Switches to the prompt screen.
   */
  private static void prepareSelection() {
    GameCanvas.resetGraphics();
    GameCanvas.setResource(0);
    GameCanvas.setResource(1);
    SNBMidlet_02.itemLoaded = true;
  }

  private static void loadEntry(int indexEntry) {

    GameCanvas.resetGraphics();

    // The loaded image is reused only when the same entry is loaded again. itemIndex changes last,
    // so this compares against the previous entry.
    if (indexEntry != SNBMidlet_02.itemIndex)
      SNBMidlet_02.itemImage = null;

    if (SNBMidlet_02.itemImage == null) {
      try {
        // The colour is read before the image. If the image then fails, the colour stays and the
        // entry shows without an image.
        SNBMidlet_02.itemColor =
            readChunkValue(SNBMidlet_02.itemPaths[indexEntry]);

        SNBMidlet_02.itemImage =
            GameCanvas.loadImage(SNBMidlet_02.itemPaths[indexEntry]);
      } catch (Exception ignored) {
        SNBMidlet_02.itemImage = null;
      }
    }

    if (SNBMidlet_02.itemNames[indexEntry] != null)
      GameCanvas.setResource(0);

    if (
        SNBMidlet_02.itemLinks != null
            && SNBMidlet_02.itemLinks[indexEntry] != 0)
      GameCanvas.setResource(5);

    if (SNBMidlet_02.dataVariant == 0)
      GameCanvas.setResource(1);

    if (SNBMidlet_02.itemTexts[indexEntry] != null) {
      // Caption width with a 5-pixel margin on each side.
      setViewport(0);
      setFontMode(73);

      // A 150-px caption gives 160.
      SNBMidlet_02.textWidth =
          5 + stringWidth(SNBMidlet_02.itemTexts[indexEntry][languageIndex]) + 5;

      // A narrow caption is centred: (screenWidth − textWidth + 10) << 15 is half of that sum in
      // 16.16. A 176-px screen and a textWidth of 100 put the text at x = 43, centring its 90 px.
      if (SNBMidlet_02.textWidth > SNBMidlet_02.screenWidth) {
        // A wide caption starts at x = 3 (3 << 16 in 16.16) and waits 1500 before moving.
        SNBMidlet_02.scrollOffset = 3 << 16;
        SNBMidlet_02.scrollDelay = 1500;
        SNBMidlet_02.isScrolling = true;

      } else {
        // Centred caption, 16.16 fixed point.
        SNBMidlet_02.scrollOffset =
            SNBMidlet_02.screenWidth - SNBMidlet_02.textWidth + 10 << 15;

        SNBMidlet_02.scrollDelay = 0;
        SNBMidlet_02.isScrolling = false;
      }
    }

    // Without itemDelays the entry never advances by time.
    SNBMidlet_02.itemDelay = 0;

    if (SNBMidlet_02.itemDelays != null) {
      SNBMidlet_02.itemDelay = SNBMidlet_02.itemDelays[indexEntry];
    }

    SNBMidlet_02.itemLoaded = false;
    SNBMidlet_02.itemIndex = indexEntry;
  }

  private static void refreshEntry() {

    selectLanguageIndex();

    // Kind-0 entries without an image path show the prompt screen instead.
    if (
        SNBMidlet_02.dataVariant == 0
            && SNBMidlet_02.itemPaths[SNBMidlet_02.itemIndex] == null
    ) {
      prepareSelection();

    } else {
      loadEntry(SNBMidlet_02.itemIndex);
    }
  }

  /**
   * Clears the sequence.
   */
  private static void resetState() {

    // −1 matches no case in advanceState, so leaving a cleared sequence changes nothing.
    SNBMidlet_02.dataVariant = -1;
    SNBMidlet_02.itemCount = 0;
    SNBMidlet_02.itemIndex = 0;

    SNBMidlet_02.itemLoaded = false;
    SNBMidlet_02.itemImage = null;

    SNBMidlet_02.itemNames = null;
    SNBMidlet_02.itemPaths = null;

    SNBMidlet_02.itemTexts = null;
    SNBMidlet_02.itemTextPages = null;

    SNBMidlet_02.itemLinks = null;
    SNBMidlet_02.itemDelays = null;
  }

  private static void updateTimers() {

    // Prompt screen: command 1 returns to the entry, anything else shows its text.
    if (SNBMidlet_02.itemLoaded) {

      // Keys with the 0x20040 mask bits do not dismiss the prompt.
      if (
          GameCanvas.keyState != 0
              && (GameCanvas.keyMask & 0x20040) == 0
      ) {
        if (GameCanvas.keyState == 1) {

          if (
              SNBMidlet_02.dataVariant == 0
                  && SNBMidlet_02.itemPaths[SNBMidlet_02.itemIndex] == null
          ) {
            advanceState();
            return;
          }
          loadEntry(SNBMidlet_02.itemIndex);
        }
      } else {
        // Until a key arrives, the entry text is shown again on every call.
        GameBase.showItemText(SNBMidlet_02.itemNames[SNBMidlet_02.itemIndex]);
      }
      return;
    }

    // Entries with text switch to the prompt screen.
    if (
        SNBMidlet_02.itemNames[SNBMidlet_02.itemIndex] != null
            && (GameCanvas.keyState == 0
                || (GameCanvas.keyMask & 0x20040)
                != 0)
    ) {
      prepareSelection();

      return;
    }

    // Command 5 jumps by the entry's link offset.
    if (
        SNBMidlet_02.itemLinks != null
            && SNBMidlet_02.itemLinks[SNBMidlet_02.itemIndex] != 0
            && GameCanvas.keyState == 5
    ) {
      // A link that points past the last entry leaves the sequence.
      if (
          SNBMidlet_02.itemIndex + SNBMidlet_02.itemLinks[SNBMidlet_02.itemIndex]
              < SNBMidlet_02.itemCount
      ) {
        loadEntry(
            SNBMidlet_02.itemIndex
                + SNBMidlet_02.itemLinks[SNBMidlet_02.itemIndex]);
        return;
      }
      advanceState();
      return;
    }

    // Command 1 leaves the sequence.
    if (
        SNBMidlet_02.dataVariant == 0
            && GameCanvas.keyState == 1
    ) {
      advanceState();

      return;
    }

    int scrollOffset = 0;

    boolean isInitial = false;

    // Scroll the caption.
    if (
        SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex] != null
            && SNBMidlet_02.isScrolling
    ) {
      SNBMidlet_02.scrollDelay -= SNBMidlet_02.frameDelta;

      if (SNBMidlet_02.scrollDelay <= 0) {

        // 0x280000 is 40 << 16, so each tick moves the caption 40/65536 px. A frameTicks of 50
        // subtracts 2000.
        SNBMidlet_02.scrollOffset -=
            (int) (SNBMidlet_02.frameTicks * 0x280000L
                >> 16);

        // The caption has left the screen on the left: restart it.
        if (SNBMidlet_02.scrollOffset >> 16 < -SNBMidlet_02.textWidth) {
          scrollOffset = SNBMidlet_02.scrollOffset;

          SNBMidlet_02.scrollOffset = 3 << 16;
          SNBMidlet_02.scrollDelay = 1500;

          isInitial = true;
        }
      }
    }

    // Advance once the delay has run out and the caption has finished a pass.
    if (
        SNBMidlet_02.itemDelays != null
            && SNBMidlet_02.itemDelays[SNBMidlet_02.itemIndex] > 0
    ) {
      // Only entries with a positive delay count down and advance on their own; the others wait
      // for a command.
      SNBMidlet_02.itemDelay -= SNBMidlet_02.frameDelta;

      // A scrolling caption holds the advance until it wraps, so each pass finishes.
      if (
          SNBMidlet_02.itemDelay <= 0
              && (SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex] == null
                  || !SNBMidlet_02.isScrolling
                  || isInitial)
      ) {
        if (SNBMidlet_02.itemIndex + 1 < SNBMidlet_02.itemCount) {
          loadEntry(SNBMidlet_02.itemIndex + 1);

        } else {
          advanceState();

          if (isInitial) {
            // After leaving on the last entry, the caption keeps the position it reached rather
            // than the restart at x = 3.
            SNBMidlet_02.scrollOffset = scrollOffset;
          }
        }
      }
    }
  }

  private static void renderEntry() {

    clearViewport(
        0,
        SNBMidlet_02.itemLoaded ? -13430426 : SNBMidlet_02.itemColor);

    setFontMode(73);

    if (SNBMidlet_02.itemLoaded) {
      setColor2(-1);

      // Taking 10 px off the screen width leaves 5 px on each side.
      final String[] lines =
          wrapText(
              getString(16),
              SNBMidlet_02.screenWidth - 10);

      // Anchor 3 centres the wrapped block on the screen centre.
      drawTextLines(
          lines,
          0,
          0,
          SNBMidlet_02.centerX,
          SNBMidlet_02.centerY,
          3
      );
      return;
    }

    // A 16-px line gives a 40-px strip.
    final int regionHeight =
        SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex] == null

            // No caption.
            ? 0

            // Two and a half lines.
            : SNBMidlet_02.lineHeight * 25 / 10;

    final int offsetY =
        SNBMidlet_02.screenHeight
            - regionHeight
            - SNBMidlet_02.font.getHeight(0) - 3;

    if (SNBMidlet_02.itemImage != null) {
      // Shift binds after the subtraction, so (offsetY − height) >> 1 centres the image above the
      // strip. An offsetY of 200 and a 120-px image give y = 40.
      GameCanvas.graphics.drawImage(
          SNBMidlet_02.itemImage,
          (SNBMidlet_02.screenWidth - SNBMidlet_02.itemImage.getWidth()) >> 1,
          offsetY - SNBMidlet_02.itemImage.getHeight() >> 1, 0);
    }

    if (regionHeight > 0) {
      // Caption strip with a double frame.
      setColor2(-10083687);
      GameCanvas.graphics.fillRect(0,
          offsetY, SNBMidlet_02.screenWidth, regionHeight);

      setColor2(-1);

      // The baseline sits at (regionHeight + fontBaseline) >> 1 below the strip's top: a 40-px
      // strip and a baseline of 13 give offsetY + 26.
      SNBMidlet_02.drawText(
          SNBMidlet_02.itemTexts[SNBMidlet_02.itemIndex][SNBMidlet_02.languageIndex],
          SNBMidlet_02.scrollOffset >> 16,
          offsetY + (regionHeight + SNBMidlet_02.fontBaseline >> 1),
          68);

      setColor2(-16777216);
      GameCanvas.graphics.drawRect(0,
          offsetY, SNBMidlet_02.screenWidth - 1, regionHeight - 1);

      setColor2(-8875);
      GameCanvas.graphics.drawRect(0,
          offsetY + 1, SNBMidlet_02.screenWidth - 2, regionHeight - 2);
    }
  }

  /**
   * Reports the break type of a character.
   *
   * Return
   * <ul>
   *
   * <li>\(-1\) A space before '<samp>!</samp>', '<samp>?</samp>' or
   * '<samp>:</samp>'; no break there.</li>
   *
   * <li>\( 1\) Line feed</li>
   *
   * <li>\( 2\) Space or control character</li>
   *
   * <li>\( 3\) Hyphen</li>
   *
   * <li>\( 4\) '<samp>|</samp>', a hidden hyphenation point</li>
   *
   * <li>\( 0\) Other characters</li>
   *
   * </ul>
   *
   * @param contents The text.
   * @param index    Index of the character.
   *
   * @return The break type.
   */
  private static int charType(char[] contents, int index) {

    char key = contents[index];

    // The last character has no following character to check.
    if (index < contents.length - 1) {
      char typeData = contents[index + 1];

      // A space before '!', '?' or ':' does not break.
      if (
          key == ' '
              && (typeData == '!' || typeData == '?' || typeData == ':')
      ) {
        return -1;
      }
    }

    // Новая строка.
    if (key == '\n') return 1;

    // Пробел.
    if (key <= ' ') return 2;

    // Перенос длинного слова.
    if (key == '-') return 3;

    // Невидимый символ компонентного переноса.
    if (key == '|') return 4;

    // Прочие символы.
    return 0;
  }

  /**
   * Wraps the text into lines no wider than
   * <code>maxLineLength</code> pixels.
   *
   * @param sourceText    A source row.
   * @param maxLineLength A maximum line width.
   *
   * @return A formatted text array.
   */
  private static String[] wrapText(
      String sourceText, int maxLineLength) {

    char[] contents = sourceText.toCharArray();

    int index = 0;

    int lineBreakIndex = 0;
    int lineBreakLength = 0;
    int type = 0;

    int lineBreak_lineBreakIndex = 0;
    int lineBreak_lineBreakLength = 0;
    int lineBreaked_type = 0;

    // Set once a break point has been seen in the current line.
    int cWrapEnabled = 0;

    // The capacity assumes every character is as narrow as dialogChoice, which only setFontMode
    // sets. Before the first setFontMode call it is 0 and this division throws.
    StringBuffer buffer = new StringBuffer(maxLineLength / SNBMidlet_02.dialogChoice);

    Vector v = new Vector();

    while (index < contents.length) {

      char key = contents[index];

      int typeData;
      // A break character records the new break point and keeps the previous one as a fallback.
      // Type −1 is not a break, so that space stays inside the word.
      if ((typeData = charType(contents, index)) > 0) {
        lineBreak_lineBreakIndex = lineBreakIndex;
        lineBreak_lineBreakLength = lineBreakLength;
        lineBreaked_type = type;

        lineBreakIndex = index;
        lineBreakLength = buffer.length();
        type = typeData;

        cWrapEnabled = 1;

        // Обязательный перенос строки.
        if (type == 1) {
          v.addElement(buffer.toString());

          buffer.setLength(0);
          cWrapEnabled = 0;

          ++index;

          continue;
        }
      }

      // '|' marks a hyphenation point but is never drawn.
      if (typeData != 4) {
        buffer.append(key);
      }

      if (cWrapEnabled == 1) {
        if (stringWidth(buffer.toString()) >= maxLineLength) {

          // Fall back to the previous break point.
          if (
              typeData == 3
                  || (type == 4 && index - lineBreakIndex == 1)
          ) {
            // Reached when the overflowing character is itself a hyphen, or when a '|' point was
            // only one character back.
            lineBreakIndex = lineBreak_lineBreakIndex;
            lineBreakLength = lineBreak_lineBreakLength;
            type = lineBreaked_type;
          }

          // A hyphen break keeps the hyphen at the end of the line, while a space break drops the
          // space.
          if (type == 3) ++lineBreakLength;

          buffer.setLength(lineBreakLength);

          // A '|' shows as a hyphen only where the line actually splits there.
          if (type == 4)
            buffer.append('-');

          v.addElement(buffer.toString());

          buffer.setLength(0);

          // Continue after the break point.
          index = lineBreakIndex;
          cWrapEnabled = 0;
        }
      }

      // After a wrap this steps one past the break character, so the characters after it are read
      // again for the next line.
      ++index;
    }

    // The rest is always added. Empty text yields one empty line, and a trailing line feed yields
    // an empty last line.
    v.addElement(buffer.toString());

    String[] lines = new String[v.size()];

    v.copyInto(lines);

    return lines;
  }

  /**
   * Sets the font mode used by all text operations and applies the font to
   * the graphics.  The font is only rebuilt when the mode changes.
   *
   * @param fontMode Face, style and size bits.
   *
   * @see #drawTextAligned
   * @see #stringWidth
   */
  private static void setFontMode(final int fontMode) {

    if (fontMode != SNBMidlet_02.currentFontMode) {
      // The bits split into the MIDP face (0x60), style (7) and size (0x18) constants. 73 is 64 +
      // 8 + 1, a proportional, small, bold font.
      SNBMidlet_02.currentFont =
          Font.getFont(
              fontMode & 0x60,
              fontMode & 7,
              fontMode & 0x18);

      SNBMidlet_02.currentFontMode = fontMode;

      SNBMidlet_02.lineHeight = SNBMidlet_02.currentFont.getHeight();

      SNBMidlet_02.fontBaseline = SNBMidlet_02.currentFont.getBaselinePosition();

      // Сброс счётчика.
      SNBMidlet_02.dialogChoice = 0x7FFFFFFF;
      SNBMidlet_02.maxCharWidth = 0;

      // Measure the characters from ' ' to 'Z'.
      for (int i = 0x20; i <= 0x5A; i++) {

        // Only ' ' to 'Z' are measured, so lower-case letters never affect maxCharWidth or
        // dialogChoice.
        int key = SNBMidlet_02.currentFont.charWidth((char) i);

        if (key < SNBMidlet_02.dialogChoice)
          SNBMidlet_02.dialogChoice = key;

        if (key > SNBMidlet_02.maxCharWidth)
          SNBMidlet_02.maxCharWidth = key;
      }
    }

    // The font is applied on every call, even when the mode is unchanged.
    if (GameCanvas.graphics != null)
      GameCanvas.graphics.setFont(SNBMidlet_02.currentFont);
  }

  /**
   * Возвращает ширину текста в пикселях.  Monospaced fonts use the widest
   * character for every character.
   *
   * @param text Исследуемый текст.
   *
   * @return Ширина текста.
   *
   * @see #setFontMode
   */
  private static int stringWidth(final String text) {

    // 0x20 is the monospace face. Its width is length × maxCharWidth, so 5 characters at 7 px give
    // 35.
    return (SNBMidlet_02.currentFontMode & 0x20) == 0x00000000
        ? SNBMidlet_02.currentFont.stringWidth(text)
        : text.length() * SNBMidlet_02.maxCharWidth;
  }

  /**
   * Draws a text line at the given position with the given anchor.
   *
   * @param text     Отображаемый текст.
   * @param centerX  Anchor abscissa.
   * @param centerY  Anchor ordinate.
   * @param flags    Anchor flags.
   *
   * @see #drawTextAligned(java.lang.String, int, int, int, int, int)
   * @see #setFontMode(int)
   */
  private static void drawText(
      String text, int centerX, int centerY, final int flags) {

    // The anchor bits follow MIDP Graphics: 8 is right, 1 horizontal centre, 64 baseline and 32
    // bottom. The position is moved to the top-left corner and drawn with anchor 0.
    if ((flags & 0x00000008) != 0) {
      centerX -= SNBMidlet_02.stringWidth(text);

    } else if ((flags & 0x00000001) != 0) {
      centerX -= SNBMidlet_02.stringWidth(text) / 2;
    }

    if ((flags & 0x00000040) != 0) {
      centerY -= SNBMidlet_02.fontBaseline;

    } else if ((flags & 0x00000020) != 0) {
      centerY -= SNBMidlet_02.lineHeight;
    }

    if (
        (SNBMidlet_02.currentFontMode & 0x20)
            == 0x00000000
    ) {
      GameCanvas.graphics.drawString(text, centerX, centerY, 0x00000000);

    } else {
      final int length = text.length();

      // charBuffer must hold at least the text's length, or getChars throws.
      text.getChars(0, length, SNBMidlet_02.charBuffer, 0);

      for (int i = 0; i < length; ++i) {
        GameCanvas.graphics.drawChar(
            SNBMidlet_02.charBuffer[i], centerX, centerY, 0x00000000);

        centerX += SNBMidlet_02.maxCharWidth;
      }
    }
  }

  /**
   * Draws text plain or with a shadow, parameter-dependent.
   *
   * @param text    Displayed text.
   * @param mode    Text appearance mode: \(0\) the text is simply drawn in the
   * current colour, or \(1\) it gets a one-pixel shadow in the given colour.
   * @param color   Shadow color.
   * @param centerX Anchor abscissa.
   * @param centerY Anchor ordinate.
   * @param flags   Anchor flags.
   */
  private static void drawTextAligned(
      String text,
      final int mode,
      final int color,
      int centerX,
      int centerY,
      final int flags) {

    if (mode == 0x00000000) {

      drawText(text, centerX, centerY, flags);
      return;
    }

    if (mode == 0x00000001) {
      final int oldColor = getColor();

      setColor2(color);

      // The shadow is drawn first, one pixel down and right, then the text over it in the restored
      // colour. Modes other than 0 and 1 draw nothing.
      drawText(text, centerX + 1, centerY + 1, flags);

      setColor2(oldColor);

      drawText(text, centerX, centerY, flags);
    }
  }

  /**
   * Draws several text lines as one block anchored at the given position.
   *
   * @param text     Отображаемые строки текста.
   * @param mode     Appearance mode, see {@link #drawTextAligned}.
   * @param color    Shadow color.
   * @param centerX  Anchor abscissa.
   * @param centerY  Anchor ordinate.
   * @param flags    Anchor flags.
   *
   * @see #drawTextAligned(java.lang.String, int, int, int, int, int)
   * @see #setFontMode(int)
   */
  private static void drawTextLines(
      final String[] text,
      final int mode,
      final int color,
      final int centerX,
      int centerY,
      final int flags) {

    // A baseline anchor moves the start up so the last line's baseline falls on centerY. 2 centres
    // the block vertically, and 32 puts its bottom there.
    if ((flags & 0x00000040) != 0x00000000) {
      centerY -=
          SNBMidlet_02.fontBaseline + (text.length - 1) * SNBMidlet_02.lineHeight;

    } else if ((flags & 0x00000002) != 0) {
      centerY -= text.length * SNBMidlet_02.lineHeight / 2;

    } else if ((flags & 0x00000020) != 0) {
      centerY -= text.length * SNBMidlet_02.lineHeight;
    }

    // Keep only the horizontal anchor bits and the baseline bit.
    final int lines = flags & 0xd;

    for (int i = 0; i < text.length; ++i) {

      // centerY already holds each line's top, so only the horizontal bits 1, 4 and 8 are passed
      // on.
      SNBMidlet_02.drawTextAligned(
          text[i], mode, color, centerX,
          centerY, lines);

      centerY += SNBMidlet_02.lineHeight;
    }
  }

  /**
   * Инициализация тайлового рисунка для нового уровня.
   */
  private static void setTileData(
      Sprite[] setSprites,
      Animation[] setAnimations,
      byte[] setAttribute,
      byte[] setMapCodes,
      int setRow, int setRowCount,
      int set_menuOriginY, int set_menuWidth) {

    SNBMidlet_02.tileSprites = setSprites;

    SNBMidlet_02.tileAnimations = setAnimations;

    // Every animation starts at frame 1.
    SNBMidlet_02.tileFrames = new int[setAnimations.length];
    for (int i = 0; i < SNBMidlet_02.tileFrames.length; ++i) {
      SNBMidlet_02.tileFrames[i] = 1;
    }

    SNBMidlet_02.tileMapCodes = setAttribute;

    SNBMidlet_02.tileMap = setMapCodes;

    SNBMidlet_02.lastRow = setRow;
    SNBMidlet_02.mapHeight = setRowCount;

    SNBMidlet_02.menuOriginY = set_menuOriginY;
    SNBMidlet_02.menuWidth = set_menuWidth;

    // Pixel size of the map: 20 tiles of 16 px give 320.
    SNBMidlet_02.bannerX = setRow * set_menuOriginY;
    SNBMidlet_02.bannerY = setRowCount * set_menuWidth;
  }

  /**
   * Удаляет тайловый рисунок, чтобы освободить память.
   */
  private static void releaseTileData() {

    SNBMidlet_02.tileSprites = null;
    SNBMidlet_02.tileAnimations = null;

    SNBMidlet_02.tileMapCodes = null;
    SNBMidlet_02.tileMap = null;

    SNBMidlet_02.tileFrames = null;
  }

  /**
   * Draws the tile map.
   *
   * @param clipX1 Map abscissa of the screen's left edge.
   * @param clipY1 Map ordinate of the screen's top edge.
   * @param clipX2 Width of the drawn area.
   * @param clipY2 Height of the drawn area.
   */
  private static void drawMap(
      final int clipX1, final int clipY1,
      final int clipX2, final int clipY2) {

    // The remainder follows the sign of the dividend. For clipY1 = 37 with 16-px tiles, the first
    // row starts at −5 and rowBase points at map row 2.
    int rowPx = -clipY1 % SNBMidlet_02.menuWidth;
    int rowBase = clipY1 / SNBMidlet_02.menuWidth * SNBMidlet_02.lastRow;

    int colPx = -clipX1 % SNBMidlet_02.menuOriginY;
    final int colIndex = clipX1 / SNBMidlet_02.menuOriginY;

    while (
        rowPx < clipY2
            && rowPx < SNBMidlet_02.bannerY
    ) {

      for (
          int px = colPx, idx = rowBase + colIndex;
          px < clipX2;
          px += SNBMidlet_02.menuOriginY
      ) {

        // Indices off the map are skipped but still counted, so the following columns stay in
        // step.
        if (idx < 0 || idx >= SNBMidlet_02.tileMap.length) {
          ++idx;
          continue;
        }

        final int code;
        // Each tile byte is doubled to index its pair in tileMapCodes. 255 becomes 0x1FE, and
        // nothing is drawn for it.
        if (
            // Code 255 is an empty tile.
            (code = (SNBMidlet_02.tileMap[idx++] & 255) << 1) != 0x000001FE
        ) {

          final byte _code;
          if ((_code = SNBMidlet_02.tileMapCodes[code]) >= 0) {

            SNBMidlet_02.tileSprites[_code].paint(SNBMidlet_02.tileMapCodes[code + 1], px, rowPx);

          } else {
            // Negative entries refer to an animation of that sprite.
            final int spriteIdx = -_code - 1;

            // A first byte of −i − 1 names sprite i, so −3 is sprite 2. The second byte then
            // selects the animation, whose frame comes from tileFrames.
            final byte animIdx;
            SNBMidlet_02.tileAnimations[animIdx = SNBMidlet_02.tileMapCodes[code + 1]]
                .paint(
                    SNBMidlet_02.tileFrames[animIdx],
                    SNBMidlet_02.tileSprites[spriteIdx],
                    px,
                    rowPx,
                    0x00000000);
          }
        }
      }
      rowPx += SNBMidlet_02.menuWidth;
      rowBase += SNBMidlet_02.lastRow;
    }
  }

  /**
   * Loads the tile map of a level.
   *
   * @param stream Stream with the sprite descriptions, tile codes and map
   *               data.
   */
  private static void loadMap(DataInputStream stream) {
    try {
      // Header layout: width and height as unsigned shorts. Then come single bytes for
      // menuOriginY, menuWidth, the tile code count, two unused bytes, the animation count and the
      // sprite count.
      final int mapWidth = stream.readUnsignedShort();
      final int mapHeight = stream.readUnsignedShort();

      final int menuOriginY = stream.readUnsignedByte();
      final int menuWidth = stream.readUnsignedByte();

      // Number of tile codes.
      final int totalCodes = stream.readUnsignedByte();

      // Two unused bytes.
      stream.readUnsignedByte();
      stream.readUnsignedByte();

      // Количество анимационных комбинаций.
      final int totalAnimations = stream.readUnsignedByte();

      // Number of sprites.
      final int totalSprites;
      final Sprite[] setSprite = new Sprite[totalSprites = stream.readUnsignedByte()];

      final Animation[] setAnimations = new Animation[totalAnimations];

      int animIndex = 0;

      // Codes are numbered in read order: each sprite's frames, then its animations. totalCodes
      // must cover them all; otherwise the write goes out of range and the level is not set.
      final byte[] mapCodes =
          // Two bytes per tile code.
          new byte[totalCodes * 2];

      int mapCodeIdx = 0;

      for (int i = 0; i < totalSprites; ++i) {

        // Resource ID of the sprite.
        final int mapItems = stream.readUnsignedShort();

        final byte[] tileX = new byte[stream.readUnsignedByte()];
        final byte[] tileY = new byte[tileX.length];

        // Every frame of the sprite is a tile code.
        for (int j = 0; j < tileX.length; ++j) {

          // Each frame is a frame-index byte followed by an orientation byte.
          tileX[j] = stream.readByte();
          tileY[j] = stream.readByte();

          mapCodes[mapCodeIdx * 2] = (byte) i;
          mapCodes[mapCodeIdx * 2 + 1] = (byte) j;
          ++mapCodeIdx;
        }

        setSprite[i] =
            loadSprite(mapItems, tileX, tileY, false, false);

        // Animations of the sprite; each one is a tile code too.
        int k = stream.readUnsignedByte();

        while (--k >= 0) {

          int sequenceRecords = stream.readUnsignedByte();

          final Animation seq =
              new Animation(
                  sequenceRecords,
                  sequenceRecords,
                  1);

          for (int j = 0; j < sequenceRecords; ++j) {
            // Arguments are evaluated left to right, so each record is read as a byte followed by
            // an unsigned short.
            seq.setFrame(
                j,
                j,
                stream.readByte(),
                stream.readUnsignedShort(),
                0x00000000,
                0x00000000);
          }

          mapCodes[mapCodeIdx * 2] = (byte) (-i - 1);
          mapCodes[mapCodeIdx * 2 + 1] = (byte) animIndex;
          ++mapCodeIdx;

          setAnimations[animIndex] = seq;
          ++animIndex;
        }
      }

      // The map bytes follow row by row, width × height of them.
      final byte[] mapData = new byte[mapHeight * mapWidth];
      for (int i = 0; i < mapData.length; ++i) {
        mapData[i] = (byte) stream.readUnsignedByte();
      }

      // After any read error this is skipped, and the previous tile data stays in place.
      SNBMidlet_02.setTileData(
          setSprite, setAnimations, mapCodes, mapData, mapWidth, mapHeight,
          menuOriginY, menuWidth);

    } catch (Exception e) {
    }
  }

  /**
   * Возвращает случайное число в пределах min—max.
   *
   * @param min  Нижний порог числа.
   * @param max  Верхний порог числа.
   *
   * @return Случайное целое.
   */
  private static int randomRange(final int min, final int max) {
    // The remainder takes the sign of nextInt(), and Math.abs folds it into 0..max − min. For min
    // = 3 and max = 5 the remainder is −2..2 and the result 3..5. With max = min − 1 the modulus
    // is zero and this throws ArithmeticException.
    return Math.abs(SNBMidlet_02.random.nextInt() % (max - min + 1)) + min;
  }

  /**
   * Integer square root.
   *
   * @param number The value.
   *
   * @return The integer part of its square root.
   */
  private static int integerSqrt(int number) {

    int result = 0;

    // Starts from the largest power of four the input can need: 4^15 for large values and 4^7
    // below 65536. Each pass fixes one result bit, so 10 gives 3, and a negative input gives 0.
    int bit = number >= 0x00010000 ? 0x40000000 : 0x00004000;

    do {
      int trial = result + bit;

      if (number >= trial) {
        number -= trial;
        result = trial + bit;
      }

      result >>>= 1;
    } while ((bit >>>= 2) != 0);

    return result;
  }

  /**
   * Loads a sprite from a resource.
   *
   * @param resourceID Resource ID of the sprite description.
   * @param tileX      Frame indices, or <code>null</code> for one per slice.
   * @param tileY      Frame orientations, or <code>null</code> for zeros.
   * @param pack       Unused.
   * @param mask       Appends every frame again with the opposite
   *                   orientation.
   *
   * @return The sprite.
   */
  private static Sprite loadSprite(
      final int resourceID, byte[] tileX, byte[] tileY,

      final boolean pack,
      final boolean mask

  ) throws IOException {

    final DataInputStream stream = GameCanvas.openResource(resourceID);

    // Имя ресурс-файла с изображением слайсов спрайта.
    String imagePath = stream.readUTF();

    final int[] sliceTypes = new int[stream.readUnsignedByte()];

    for (int i = 0; i < sliceTypes.length; i++)
      sliceTypes[i] = stream.readInt();

    if (tileX == null) {
      tileX = new byte[sliceTypes.length];

      // By default, frame i uses slice i.
      for (int i = tileX.length - 1; i >= 0; i--)
        tileX[i] = (byte) i;
    }
    if (tileY == null) {
      tileY = new byte[sliceTypes.length];
    }

    if (mask) {
      final int length = tileX.length;

      final byte[] setTileX =
          new byte[(length << 1)];

      final byte[] setTileY =
          new byte[(length << 1)];

      for (int i = length - 1; i >= 0; i--) {
        setTileX[i] = tileX[i];
        setTileX[i + length] = tileX[i];

        setTileY[i] = tileY[i];
        // The second half repeats every frame with its orientation turned by 4 of 8, so 1 becomes
        // 5 and 6 becomes 2.
        setTileY[i + length] = (byte) ((tileY[i] + 4) % 8);
      }

      tileX = setTileX;
      tileY = setTileY;
    }

    return Sprite.create(imagePath, sliceTypes, tileX, tileY);
  }

  /**
   * Draw sprite.
   *
   * @param sprite         The sprite to draw.
   * @param animationState The sprite's frame.
   * @param x              The X coordinate of the sprite's position.
   * @param y              The Y coordinate of the sprite's position.
   * @param drawOptions    Anchor flags.
   */
  private static void drawSprite(
      final Sprite sprite,
      final int animationState,
      int x, int y, final int drawOptions) {

    // 9 covers right (8) and horizontal centre (1), and 0x22 covers bottom (32) and vertical
    // centre (2). Centring uses width >>> 1, so a 15-px sprite shifts by 7.
    if ((drawOptions & 0x00000009) != 0x00000000) {
      final int width = sprite.getWidth(animationState);

      if ((drawOptions & 0x00000008) != 0) {
        x -= width;

      } else {
        x -= width >>> 1;
      }
    }

    if ((drawOptions & 0x00000022) != 0x00000000) {
      final int height = sprite.getHeight(animationState);

      if ((drawOptions & 0x00000020) != 0) {
        y -= height;

      } else {
        y -= height >>> 1;
      }
    }

    sprite.paint(animationState, x, y);
  }

  /**
   * Sets the current color.
   *
   * @param color The new RGB color.
   */
  private static void setColor2(final int color) {
    // The colour is kept even without graphics, so getColor can still restore it.
    SNBMidlet_02.currentColor = color;

    if (GameCanvas.graphics != null)
      GameCanvas.graphics.setColor(color);
  }

  private static int getColor() {
    return SNBMidlet_02.currentColor;
  }

  /**
   * Reads the first palette colour of a PNG image.
   *
   * @param imagePath Image path.
   *
   * @return The colour as 0xRRGGBB, or 0 on failure.
   */
  private static int readChunkValue(String imagePath) {
    int value = 0;
    try {
      DataInputStream stream = GameCanvas.openResource(imagePath);

      // Skip the signature and the IHDR chunk.
      stream.skipBytes(33);

      // The skip passes 33 bytes: the 8-byte PNG signature and the 25 bytes of IHDR (length, type,
      // 13 data bytes, CRC).
      boolean found = false;
      do {
        int dataLength = stream.readInt();

        // Read the chunk's type.
        final int dataType = stream.readInt();

        if (dataType != /* PLTE */ 0x504C5445) {
          // The extra 4 bytes skip the chunk's CRC.
          stream.skipBytes(dataLength + 4);

        } else {
          // A palette entry is 3 bytes, so the fourth byte read is shifted out: bytes 12 34 56 78
          // give 0x123456.
          value = stream.readInt() >>> 8;
          found = true;
        }

      } while (!found);

      // An image without PLTE reaches end of stream, which is caught, so 0 is returned.
      stream.close();
    } catch (Exception ignored) {
    }
    return value;
  }

  /**
   * Interpolates from 0 to <code>b</code> over the interval
   * [0; <code>e</code>].
   *
   * @param b End value.
   * @param y Value at the turning point.
   * @param x Current position.
   * @param e Interval length.
   *
   * @return Interpolated value.
   */
  private static int interpolate(
      final int b, final int y, final int x, final int e) {

    // Past the interval.
    if (x >= e) {
      return b;
    }

    // An x of 0 or below, or a b of 0, gives 0.
    if (x > 0 && b != 0) {
      // k is 2·b/e in 16.16, and x1 is where the curve passes y. Before x1 the result is
      // x²·b/(e·x1), so with b = 100, e = 10 and y = 50, x1 is 5 and x = 2 gives 8.
      final long k = ((long) (b << 1) << 16) / e;
      final long x1 = (long) e * y / b;

      if (x < x1) {
        return
            (int)

                ((x * (k * x / x1 >> 1) >> 16));

      } else if (x == x1) {
        return y;

      } else {
        // After x1 the curve mirrors from the end: b − (e − x)²·b/(e·(e − x1)). With the numbers
        // above, x = 8 gives 100 − 8 = 92, and both halves give y at x1.
        final int _x = e - x;

        return
            (int)

                ((b - (_x * (k * _x / (e - x1) >> 1) >> 16)));
      }
    }

    return 0;
  }

  private static void clearPointer() {
    SNBMidlet_02.pointerFlags = 0;

    SNBMidlet_02.pointerX = -1;
    SNBMidlet_02.pointerY = 0;
  }

  /**
   * Queues a pointer event at the given position.  A negative
   * <code>x</code> is ignored.
   *
   * @param x Abscissa.
   * @param y Ordinate.
   */
  private static void setPointer(final int x, final int y) {
    if (x < 0) return;

    SNBMidlet_02.pointerFlags |= 0x00000002;

    SNBMidlet_02.pointerX = x;
    SNBMidlet_02.pointerY = y;
  }

  private static void flushPress() {
    SNBMidlet_02.flushPointer(0x00000002);
  }

  private static void flushRelease() {
    SNBMidlet_02.flushPointer(0x00000004);
  }

  private static void flushPointer(final int mask) {
    if ((SNBMidlet_02.pointerFlags & mask) != 0x00000000) {
      GameCanvas.sendPointer(SNBMidlet_02.pointerX, SNBMidlet_02.pointerY);

      // After any send only the release bit remains, so flushRelease keeps sending the last
      // position until clearPointer.
      SNBMidlet_02.pointerFlags = 0x00000004;
    }
  }

  private static void clearTimer() {
    SNBMidlet_02.timerValue = 0;
  }

  private static void setTimer(final int timeOut) {
    SNBMidlet_02.timerValue = timeOut;

    // Timer flags accumulate; clearTimer resets only the value.
    SNBMidlet_02.timerFlags |= 0x00000001;
  }

  private static void clearTimerFlags() {
    SNBMidlet_02.timerFlags = 0x00000000;
  }

  private static void loadStrings(String path) throws IOException {
    DataInputStream stream =
        GameCanvas.openResource(path);

    // The leading int is not used.
    stream.readInt();

    // Size of the offset table, four bytes per string.
    int tableSize = stream.readInt();

    // Skip the offset table.
    stream.skipBytes(tableSize);
    // An unused int sits between the offset table and the records.
    stream.readInt();

    // Read the records.
    int total;
    // There is one string per 4-byte offset, so 40 bytes give 10. Records are read in file order
    // as modified UTF-8, and the offsets are not used.
    stringTable = new String[total = tableSize / 4];
    for (int i = 0; i < total; i++) {
      stringTable[i] = stream.readUTF();
    }
    stream.close();
  }

  private static void unloadStrings() throws IOException {

    SNBMidlet_02.stringTable = null;
  }

  private static String getString(final int index) {
    return SNBMidlet_02.stringTable[index];
  }

}
