/*
 * Builds and runs a framed text box on the lcdui Graphics canvas, with optional choice rows,
 * scrolling or typewriter text, and open and close animations. setup stores the geometry, and
 * setText wraps the text and choices with wrapText and works out every row position. update
 * runs once per frame: it steps the open or close animation, handles scroll keys or reveals more
 * typed characters, and moves the frame markers. paint draws whatever state update left behind.
 * Text metrics and drawing go through the shared GameScreen.instance, and
 * selectFont must pick the font before any width or height is read.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    /**
     * Shared by every Dialog. Indices 0 to 6 are read here: sprites[1].height sets the border
     * size, sprites[3] is the choice bar in mode 0, sprites[5] and sprites[6] are the frame
     * markers, and sprites[0] is drawn for choice mode 1.
     */
    public static Sprite[] sprites;
    private String[] lines;
    public String[] choices;
    private short[] choiceX;
    private short[] arrowPos;
    private short choiceStartY;
    private byte choiceMode;
    private short lineGap;
    public short choiceHeight;
    public short x, y, width, height, borderSize, contentTop, contentHeight, textWidth;
    /**
     * Starting x of each wrapped line, filled by setText according to the alignment. It always
     * has the same length as lines.
     */
    private short[] charXs;
    private byte maxLines, visibleLines;
    public short textTop;
    public boolean scrollable;
    private short lineHeight;
    /**
     * In scroll mode 0 this is the index of the top visible line. In mode 1 it is the index of the
     * line being typed, which is the bottom visible line once the text has scrolled.
     */
    public short scrollOffset;
    private byte scrollMode;
    private byte alignment;
    private short scrollBarY, scrollBarHeight, scrollTrackHeight;
    /**
     * When true, text that overflows is wrapped 13 px narrower and gets a scroll bar. When false
     * it still scrolls but draws no bar.
     */
    public boolean autoScroll = true;
    private byte fontStyle;
    private short animWidth, animHeight;
    /**
     * Index 0 is the left x of the animated rectangle, index 1 its top y, and index 2 the y of the
     * lower border sprite.
     */
    private short[] animPos;
    public boolean opening, closing;
    private boolean animated;
    private boolean decorated;
    /**
     * How many characters of the line at scrollOffset paint draws in mode 1. It is stored as a
     * byte, so the value wraps past 127.
     */
    private byte charsShown;
    public boolean typing;
    private boolean lineDone;
    private byte charCount;
    private String title;
    private String hint;
    private boolean hasHint;
    /**
     * Indices 0 and 1 scroll up and indices 2 and 3 scroll down in update. setup loads one set and
     * setAltKeys loads the other.
     */
    private byte[] keyCodes;
    /**
     * Static, so this flag and the wrapped array are shared by all dialogs, and each wrapText call
     * reuses them.
     */
    private static boolean hasMarker;
    private static String[] wrapped;
    /**
     * One x,y pair per frame marker. decorStates holds the matching frame side (0 to 3) that each
     * marker is moving along.
     */
    private short[][] decorPoints;
    private byte[] decorStates;
    private short decorX, decorY, decorW, decorH;

    // Word-wraps text to maxWidth pixels in the given font. The first pass counts
    // the lines, the second fills them; a line wrapped out of an '@' line keeps
    // the '@' marker so it is drawn highlighted too.
    public static String[] wrapText(String text, int maxWidth, int font) {
        GameScreen.instance.selectFont(font);
        // lastSpace and lastNewline both start at 0. The width-break test needs lastNewline <
        // lastSpace, so a line that has no space since the last break is never split and may run
        // wider than maxWidth.
        int lineCount = 1, lineWidth = 0, lastSpace = 0, lastNewline = 0;
        hasMarker = false;
        for (int j = 0; j < text.length(); j++) {
            // The newline's own width is added before the reset below. Both passes do this, so the
            // line counts they produce agree.
            int charW = GameScreen.instance.charWidth(text.charAt(j));
            lineWidth += charW;
            if (text.charAt(j) == '\n') {
                lineCount++;
                lineWidth = 0;
                lastNewline = j;
            } else if (lineWidth >= maxWidth && lastNewline < lastSpace) {
                lineCount++;
                lineWidth = 0;
                // The loop's j++ resumes just after that space, so the word that overflowed is
                // measured again at the start of the new line.
                j = lastSpace;
                lastNewline = lastSpace;
            } else if (text.charAt(j) == ' ') {
                lastSpace = j;
            }
        }
        wrapped = new String[lineCount];
        String line = new String();
        lineWidth = 0;
        lastNewline = 0;
        lastSpace = 0;
        int outIdx = 0;
        for (int j = 0; j < text.length(); j++) {
            int charW = GameScreen.instance.charWidth(text.charAt(j));
            lineWidth += charW;
            if (text.charAt(j) == '@') hasMarker = true;
            if (text.charAt(j) == '\n') {
                lineWidth = 0;
                wrapped[outIdx++] = line;
                // The marker carries over to lines split by width wrapping. After a newline it
                // stays on only when the next source line also begins with '@'.
                if (j + 1 < text.length() && text.charAt(j + 1) != '@') hasMarker = false;
                line = "";
                lastNewline = j;
            } else if (lineWidth >= maxWidth && lastNewline < lastSpace) {
                lineWidth = 0;
                // Cuts the line back to the last space. Example: line "ab cd" when j=5 and
                // lastSpace=2 gives 5-(5-2)=2, so "ab" is kept, and j=2 makes the loop restart at
                // "cdef".
                int keepLength = line.length() - (j - lastSpace);
                j = lastSpace;
                lastNewline = lastSpace;
                line = line.substring(0, keepLength);
                wrapped[outIdx++] = line;
                // Continuation lines of an '@' line get their own '@' prefix, so paint and the
                // alignment code treat them as highlighted as well.
                line = hasMarker ? String.valueOf('@') : "";
            } else {
                if (text.charAt(j) == ' ') lastSpace = j;
                line = new StringBuffer().append(line).append(text.charAt(j)).toString();
            }
        }
        // The last line has no terminating newline, so it is stored here. That makes lineCount in
        // the first pass start at 1.
        wrapped[outIdx++] = line;
        return wrapped;
    }

    /**
     * Short form for plain text: no choices, centred alignment (1) and fontStyle 2. mode becomes
     * the scroll mode. chunk and fontOverride are not used.
     */
    public final void setup(int x, int y, int width, int height, String text, int chunk, int mode, byte lineSpacing, int fontOverride, boolean animated, boolean decorated) {
        setup(x, y, width, height, null, 0, text, 1, mode, lineSpacing, 2, animated, decorated);
    }

    public final void setup(int x, int y, int width, int height, String choiceText, int choiceMode, String text, int alignment, int scrollMode, byte lineSpacing, int fontStyle, boolean animated, boolean decorated) {
        // Chunk 2 is selected first so that getTextHeight below measures that font when lineHeight
        // is computed.
        GameScreen.instance.selectFont(2);
        this.x = (short)x;
        this.y = (short)y;
        this.height = (short)height;
        this.width = (short)width;
        // lineHeight is the row pitch paint uses between lines. It is the font height plus the
        // signed spacing.
        this.lineHeight = (short)(GameScreen.instance.getTextHeight() + lineSpacing);
        this.alignment = (byte)alignment;
        this.scrollMode = (byte)scrollMode;
        this.fontStyle = (byte)fontStyle;
        this.choiceMode = (byte)choiceMode;
        this.animHeight = 0;
        this.animWidth = 0;
        this.animPos = new short[3];
        this.decorated = decorated;
        this.animated = animated;
        this.opening = animated;
        this.closing = false;
        this.lineGap = (short)lineSpacing;
        this.keyCodes = new byte[4];
        this.keyCodes[0] = 1;
        this.keyCodes[1] = 18;
        this.keyCodes[2] = 6;
        this.keyCodes[3] = 24;
        // Must run after the fields above are set, because setText reads x, y, width, height
        // and animPos, and sets borderSize, which the decoration setup below depends on.
        this.setText(text, choiceText);
        if (decorated) {
            short left = this.x, top = this.y;
            int innerW = this.width - this.borderSize, innerH = this.height - this.borderSize;
            this.decorX = (short)left;
            this.decorY = (short)top;
            this.decorW = (short)innerW;
            this.decorH = (short)innerH;
            this.decorPoints = new short[2][2];
            // Marker 0 starts at the top-left corner moving right (state 0). Marker 1 starts at
            // the bottom-right corner moving left (state 2), so the two stay on opposite sides of
            // the frame.
            this.decorPoints[0][0] = this.decorX;
            this.decorPoints[0][1] = this.decorY;
            this.decorPoints[1][1] = (short)(this.decorY + this.decorH);
            this.decorPoints[1][0] = (short)(this.decorX + this.decorW - sprites[6].width);
            this.decorStates = new byte[2];
            this.decorStates[0] = 0;
            this.decorStates[1] = 2;
        }
    }

    public final void setAltKeys(boolean isAlt) {
        // Replaces all four codes that update checks for scrolling. The isAlt argument is not
        // read.
        this.keyCodes[0] = 2;
        this.keyCodes[1] = 20;
        this.keyCodes[2] = 5;
        this.keyCodes[3] = 22;
    }

    public final void setText(String text, String choiceText) {
        // Re-arms the opening animation from a zero-size box at the centre, so that calling
        // setText again to change the text also replays the opening.
        if (this.animated) {
            this.opening = true;
            this.closing = false;
            this.animWidth = 0;
            this.animHeight = 0;
            this.animPos[0] = (short)(this.x + (this.width >> 1));
            this.animPos[1] = (short)(this.y + (this.height >> 1));
        }
        if (this.decorated) {
            this.borderSize = sprites[1].height;
            // The text area loses a border on each side plus 2 px of padding.
            this.textWidth = (short)(this.width - (this.borderSize << 1) - 2);
        } else {
            this.contentHeight = this.height;
            this.textWidth = this.width;
            this.contentTop = 0;
            this.borderSize = 0;
        }
        if (choiceText != null) {
            this.choices = wrapText(choiceText, this.textWidth, 3);
            this.choiceX = new short[this.choices.length];
            for (int i = 0; i < this.choices.length; i++) {
                // Centres each choice line across the full dialog width, using the width of the
                // string in chunk 3, which wrapText selected.
                this.choiceX[i] = (short)(this.x + (this.width - GameScreen.instance.stringWidth(this.choices[i]) >> 1));
            }
        } else {
            this.choices = null;
            this.choiceHeight = 0;
        }
        // Body text is wrapped 2 px narrower than textWidth and always in chunk 2, whatever
        // fontStyle is drawn with later.
        this.lines = wrapText(text, this.textWidth - 2, 2);
        if (choiceText == null) {
            this.contentHeight = (short)(this.height - (this.borderSize << 1) - 2);
            this.contentTop = (short)(this.y + this.borderSize);
        } else {
            GameScreen.instance.selectFont(3);
            // Choice mode 0 puts one row the height of sprites[3] above the text, with the choice
            // text centred vertically in that row.
            if (this.choiceMode == 0) {
                this.choiceHeight = sprites[3].height;
                this.contentHeight = (short)(this.height - (this.borderSize << 1) - this.choiceHeight - 2);
                this.contentTop = (short)(this.y + this.borderSize + this.choiceHeight + 1);
                this.choiceStartY = (short)(this.y + this.borderSize + (this.choiceHeight >> 1) - (GameScreen.instance.getTextHeight() >> 1));
            } else if (this.choiceMode == 1) {
                if (this.choices.length > 1) {
                    // Choice mode 1 reserves one text row per choice plus 20 px, or a fixed 40 px
                    // for a single choice. The arrow sprite is centred horizontally at the bottom
                    // of that area.
                    this.choiceHeight = (short)(this.choices.length * GameScreen.instance.getTextHeight() + 20);
                } else {
                    this.choiceHeight = 40;
                }
                this.contentTop = (short)(this.y + this.borderSize + this.choiceHeight);
                this.contentHeight = (short)(this.height - (this.borderSize << 1) - this.choiceHeight);
                this.choiceStartY = (short)(this.y + (this.height - this.contentHeight >> 1) - (GameScreen.instance.getTextHeight() * this.choices.length >> 1));
                if (this.arrowPos == null) {
                    this.arrowPos = new short[2];
                }
                this.arrowPos[0] = (short)(this.x + (this.width >> 1) - (sprites[0].width >> 1));
                this.arrowPos[1] = (short)(this.y + this.height - this.contentHeight);
            }
        }
        // Counts how many body rows fit at the row pitch paint uses. Example: contentHeight 100,
        // text height 12 and gap 2 give 100/14 = 7 rows.
        this.maxLines = (byte)(this.contentHeight / this.lineHeight);
        GameScreen.instance.selectFont(fontStyle);
        this.textTop = 0;
        this.charsShown = 0;
        if (this.scrollMode == 1) {
            this.charCount = 0;
            this.typing = true;
            this.lineDone = false;
            this.scrollOffset = 0;
        }
        if (this.lines.length > this.maxLines) {
            this.scrollable = true;
            if (this.autoScroll) {
                // make room for the scroll bar and wrap again
                this.textWidth -= 13;
                this.lines = wrapText(text, this.textWidth - 2, 2);
                this.scrollTrackHeight = (short)(this.contentHeight - 2);
                // The bar length is the share of lines that are visible. Example: track 100 and 5
                // of 20 lines give (100-4)*5/20 = 24 px. The minimum is 5 px.
                this.scrollBarHeight = (short)((this.scrollTrackHeight - 4) * this.maxLines / this.lines.length);
                if (this.scrollBarHeight < 5) {
                    this.scrollBarHeight = 5;
                }
            }
            this.visibleLines = this.maxLines;
        } else {
            this.scrollable = false;
            this.visibleLines = (byte)this.lines.length;
        }
        // vertically centre the visible lines in the content area
        short rowHeight = this.lineHeight;
        short gap = this.lineGap;
        // The gap after the last row is left out of the block height. Example: contentHeight 100,
        // 4 rows of 14 and gap 2 give a 54 px block, so textTop = contentTop+23.
        this.textTop = (short)(this.contentTop + (this.contentHeight - (this.visibleLines * rowHeight - (gap < 0 ? 0 : gap)) >> 1));
        if (this.autoScroll && this.scrollable) {
            this.scrollBarY = (short)this.scrollBarPos(0, this.lines.length);
        }
        this.charXs = new short[this.lines.length];
        GameScreen.instance.selectFont(fontStyle);
        // Alignment 1 centres and 2 right-aligns within textWidth. Any other value left-aligns one
        // pixel inside the border. A leading '@' is left out of the measured width because paint
        // does not draw it.
        switch (this.alignment) {
        default:
            for (int i = 0; i < this.lines.length; i++) {
                this.charXs[i] = (short)(this.x + this.borderSize + 1);
            }
            break;
        case 1:
            for (int i = 0; i < this.lines.length; i++) {
                int markerOffset = 0;
                if (this.lines[i].length() > 0) markerOffset = this.lines[i].charAt(0) == '@' ? 1 : 0;
                this.charXs[i] = (short)(this.x + this.borderSize + (this.textWidth - GameScreen.instance.substringWidth(this.lines[i], markerOffset, this.lines[i].length() - markerOffset) >> 1));
            }
            break;
        case 2:
            for (int i = 0; i < this.lines.length; i++) {
                int markerOffset = 0;
                if (this.lines[i].length() > 0) markerOffset = this.lines[i].charAt(0) == '@' ? 1 : 0;
                this.charXs[i] = (short)(this.x + this.borderSize + this.textWidth - GameScreen.instance.substringWidth(this.lines[i], markerOffset, this.lines[i].length() - markerOffset));
            }
            break;
        }
    }

    /**
     * Returns true while the dialog should stay up. It returns false only on the frame that the
     * closing animation ends.
     */
    public final boolean update() {
        boolean result;
        if (this.opening) {
            // The game is held paused for every frame of the animation.
            GameScreen.instance.paused = true;
            // The box first widens by 30 px per frame as a 2 px strip through the middle, then
            // grows 30 px per frame in height. Example: width 200 reaches 210 on the seventh
            // frame, is clamped to 200, and from then on the height grows.
            this.animWidth += 30;
            if (this.animWidth < this.width) {
                this.animHeight = 2;
                this.animPos[0] = (short)(this.x + (this.width - this.animWidth >> 1));
                this.animPos[1] = (short)(this.y + (this.height >> 1));
                this.animPos[2] = (short)(this.y + (this.height >> 1) + this.borderSize);
            } else {
                this.animWidth = this.width;
                this.animHeight += 30;
                this.animPos[0] = this.x;
                this.animPos[1] = (short)(this.y + (this.height - this.animHeight >> 1));
                this.animPos[2] = (short)(this.y + this.height - (this.height - this.animHeight >> 1) - this.borderSize);
            }
            if (this.animHeight <= this.height) {
                result = true;
            } else {
                this.animHeight = this.height;
                this.animPos[1] = this.y;
                this.animPos[2] = (short)(this.y + this.height);
                GameScreen.instance.paused = false;
                // Clears any select or cancel press made during the animation so the dialog does
                // not act on it straight away.
                GameScreen.instance.confirmPressed = false;
                GameScreen.instance.backPressed = false;
                if (this.hasHint) {
                    this.hasHint = false;
                    // Captions stored by setButtons or showHint are applied once, as soon as the box
                    // has fully opened.
                    GameScreen.instance.setCaptions(this.title, null, this.hint, false);
                }
                result = false;
            }
            this.opening = result;
            // the dialog stays up once it has opened
            return true;
        }
        if (this.closing) {
            // When showHint started this close, its captions are shown on the first closing frame.
            // hasHint is cleared so this happens only once.
            if (this.hasHint) {
                this.hasHint = false;
                GameScreen.instance.setCaptions(this.title, null, this.hint, false);
            }
            GameScreen.instance.paused = true;
            // Closing runs the opening in reverse: the height shrinks to a 2 px strip, then the
            // width shrinks by 30 px until it drops below zero.
            if (this.animHeight > 2) {
                this.animWidth = this.width;
                this.animHeight -= 30;
                if (this.animHeight < 2) {
                    this.animHeight = 2;
                }
                this.animPos[0] = this.x;
                this.animPos[1] = (short)(this.y + (this.height - this.animHeight >> 1));
                this.animPos[2] = (short)(this.y + this.height - (this.height - this.animHeight >> 1) - this.borderSize);
            } else {
                this.animHeight = 2;
                this.animWidth -= 30;
                this.animPos[0] = (short)(this.x + (this.width - this.animWidth >> 1));
                this.animPos[1] = (short)(this.y + (this.height >> 1));
                this.animPos[2] = (short)(this.y + (this.height >> 1) + this.borderSize);
            }
            if (this.animWidth >= 0) {
                result = true;
            } else {
                this.animWidth = 0;
                GameScreen.instance.paused = false;
                GameScreen.instance.confirmPressed = false;
                GameScreen.instance.backPressed = false;
                if (this.hasHint) {
                    this.hasHint = false;
                    GameScreen.instance.setCaptions(this.title, null, this.hint, false);
                }
                result = false;
            }
            this.closing = result;
            return result;
        }
        switch (this.scrollMode) {
        case 0:
            if (this.scrollable) {
                if (GameScreen.instance.isKeyDown(this.keyCodes[2]) || GameScreen.instance.isKeyDown(this.keyCodes[3])) {
                    // The top line is kept between 0 and lines.length - maxLines, so a full page
                    // is always shown. clearKeys is called after each handled key.
                    if (this.scrollOffset < (short)(this.lines.length - this.maxLines)) {
                        this.scrollOffset += 1;
                    }
                    GameScreen.instance.clearKeys();
                } else if (GameScreen.instance.isKeyDown(this.keyCodes[0]) || GameScreen.instance.isKeyDown(this.keyCodes[1])) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset -= 1;
                    }
                    GameScreen.instance.clearKeys();
                }
                if (this.autoScroll && this.scrollable) {
                    this.scrollBarY = (short)this.scrollBarPos(this.scrollOffset, this.lines.length);
                }
            }
            break;
        case 1:
            if (this.typing) {
                // Either of these two codes skips the typing and shows all the text at once.
                if (GameScreen.instance.isKeyDown((byte)21) || GameScreen.instance.isKeyDown((byte)8)) {
                    this.showAll();
                } else if (this.lineDone) {
                    // A finished line is held for one frame. The next frame moves to the next
                    // line, and after the last line the index steps back so it stays on the final
                    // line.
                    this.scrollOffset++;
                    if (this.scrollOffset < this.lines.length) {
                        this.lineDone = this.advanceChars(this.lines[this.scrollOffset]);
                    } else {
                        this.typing = false;
                        this.scrollOffset--;
                    }
                } else {
                    this.lineDone = this.advanceChars(this.lines[this.scrollOffset]);
                }
                if (this.autoScroll && this.scrollable && this.scrollOffset >= this.maxLines) {
                    // The bar position is the top visible line, which is the typed line minus
                    // maxLines plus 1. It moves only once typing has gone past the first page.
                    this.scrollBarY = (short)this.scrollBarPos(this.scrollOffset - this.maxLines + 1, this.lines.length);
                }
            } else if (this.scrollable) {
                if (GameScreen.instance.isKeyDown(this.keyCodes[2]) || GameScreen.instance.isKeyDown(this.keyCodes[3])) {
                    // After typing, the bottom line can move between maxLines-1 and the last line.
                    // Each line it moves onto is shown in full.
                    if (this.scrollOffset < (byte)(this.lines.length - 1)) {
                        this.scrollOffset++;
                        this.charsShown = (byte)this.lines[this.scrollOffset].length();
                    }
                    GameScreen.instance.clearKeys();
                } else if (GameScreen.instance.isKeyDown(this.keyCodes[0]) || GameScreen.instance.isKeyDown(this.keyCodes[1])) {
                    if (this.scrollOffset > this.maxLines - 1) {
                        this.scrollOffset--;
                        this.charsShown = (byte)this.lines[this.scrollOffset].length();
                    }
                    GameScreen.instance.clearKeys();
                }
                if (this.autoScroll && this.scrollable) {
                    this.scrollBarY = (short)this.scrollBarPos(this.scrollOffset - this.maxLines + 1, this.lines.length);
                }
            }
            break;
        }
        if (this.decorated) {
            // two markers running clockwise around the frame
            for (int i = 0; i < this.decorStates.length; i++) {
                switch (this.decorStates[i]) {
                case 0:
                    this.decorPoints[i][0] = (short)(this.decorPoints[i][0] + 6);
                    // On reaching a corner the marker is snapped exactly onto it and moves to the
                    // next side. The next side is state+1, and state 3 wraps back to 0.
                    if (this.decorPoints[i][0] > this.decorX + this.decorW - sprites[6].width) {
                        this.decorPoints[i][0] = (short)(this.decorX + this.decorW);
                        this.decorStates[i]++;
                    }
                    break;
                case 1:
                    this.decorPoints[i][1] = (short)(this.decorPoints[i][1] + 6);
                    if (this.decorPoints[i][1] > this.decorY + this.decorH - sprites[5].height) {
                        this.decorPoints[i][1] = (short)(this.decorY + this.decorH);
                        this.decorPoints[i][0] = (short)(this.decorX + this.decorW - sprites[6].width);
                        this.decorStates[i]++;
                    }
                    break;
                case 2:
                    this.decorPoints[i][0] = (short)(this.decorPoints[i][0] - 6);
                    if (this.decorPoints[i][0] < this.decorX) {
                        this.decorPoints[i][1] = (short)(this.decorY + this.decorH - sprites[5].height);
                        this.decorPoints[i][0] = this.decorX;
                        this.decorStates[i]++;
                    }
                    break;
                case 3:
                    this.decorPoints[i][1] = (short)(this.decorPoints[i][1] - 6);
                    if (this.decorPoints[i][1] < this.decorY) {
                        this.decorPoints[i][1] = this.decorY;
                        this.decorStates[i] = 0;
                    }
                    break;
                }
            }
        }
        return true;
    }

    public final void showHint(String title, String hint) {
        // Only animated dialogs react: the captions are stored and the closing animation starts. A
        // non-animated dialog ignores the call.
        if (this.animated) {
            this.title = title;
            this.hint = hint;
            this.hasHint = true;
            this.closing = true;
        }
    }

    public final void paint(Graphics g) {
        // Drawing is clipped to the box, and the clip is reset to the full 240x320 area at the
        // end.
        g.setClip(this.x, this.y, this.width, this.height);
        if (!this.opening && !this.closing) {
            if (this.decorated) {
                g.setColor(71718);
                g.fillRect(this.x, this.y, this.width, this.height);
                // The clip is widened to full height so the border sprites can extend above and
                // below the box. They are centred on a 240 px width rather than on x.
                g.setClip(this.x, 0, this.width, 320);
                sprites[1].draw(g, 240 - sprites[1].width >> 1, this.y, 0);
                sprites[1].draw(g, 240 - sprites[1].width >> 1, this.y + this.height - this.borderSize, 0);
                g.setColor(12494652);
                g.fillRect(this.x, this.y + this.borderSize, this.borderSize, this.height - (this.borderSize << 1));
                g.setColor(8808488);
                g.fillRect(this.x + this.width - this.borderSize, this.y + this.borderSize, this.borderSize, this.height - (this.borderSize << 1));
                if (this.choices != null) {
                    GameScreen.instance.selectFont(3);
                    if (this.choiceMode == 1) {
                        sprites[0].draw(g, this.arrowPos[0], this.arrowPos[1] - 2, 0);
                    } else if (this.choiceMode == 0) {
                        g.setClip(this.x, this.y, this.width - this.borderSize, this.height);
                        sprites[3].draw(g, this.x + this.borderSize, this.y + this.borderSize, 0);
                        sprites[2].draw(g, this.x + this.borderSize, this.y + this.borderSize, 0);
                        sprites[4].draw(g, this.x + this.width - this.borderSize - 1, this.y + this.borderSize, 0);
                        g.setClip(this.x, this.y, this.width, this.height);
                    }
                    for (int i = 0; i < this.choices.length; i++) {
                        GameScreen.instance.drawString(g, this.choices[i], this.choiceX[i], i * GameScreen.instance.getTextHeight() + this.choiceStartY, 0);
                    }
                }
            }
            GameScreen.instance.selectFont(this.fontStyle);
            switch (this.scrollMode) {
            case 0:
                for (byte i = 0; i < this.visibleLines; i = (byte)(i + 1)) {
                    // scrollOffset is used as a running index while drawing and is moved back by
                    // visibleLines afterwards. Both steps must stay together, or the scroll
                    // position drifts each frame.
                    if (this.lines[this.scrollOffset].length() > 0 && this.lines[this.scrollOffset].charAt(0) == '@') {
                        // A line starting with '@' is drawn in chunk 3 without its marker
                        // character. Other lines are drawn in the dialog's fontStyle.
                        GameScreen.instance.selectFont(3);
                        GameScreen.instance.drawStringRange(g, this.lines[this.scrollOffset], 1, this.lines[this.scrollOffset].length() - 1, this.charXs[this.scrollOffset], i * this.lineHeight + this.textTop, 0);
                        this.scrollOffset++;
                    } else {
                        GameScreen.instance.selectFont(this.fontStyle);
                        GameScreen.instance.drawString(g, this.lines[this.scrollOffset], this.charXs[this.scrollOffset], i * this.lineHeight + this.textTop, 0);
                        this.scrollOffset++;
                    }
                }
                this.scrollOffset -= this.visibleLines;
                if (this.scrollable && this.autoScroll) {
                    g.setColor(13870592);
                    g.drawRect(this.x + this.width - 6 - this.borderSize - 3, this.contentTop + 1, 6, this.scrollTrackHeight);
                    g.setColor(13870592);
                    g.fillRect(this.x + this.width - 6 - 1 - this.borderSize, this.scrollBarY, 3, this.scrollBarHeight);
                }
                break;
            case 1:
                // Until typing moves past the first page, lines are drawn from the top and the
                // line being typed sits in its own row.
                if (this.scrollOffset < this.visibleLines && this.typing) {
                    for (byte i = 0; i < this.scrollOffset; i = (byte)(i + 1)) {
                        GameScreen.instance.drawString(g, this.lines[i], this.charXs[i], i * this.lineHeight + this.textTop, 0);
                    }
                    GameScreen.instance.drawStringRange(g, this.lines[this.scrollOffset], 0, this.charsShown, this.charXs[this.scrollOffset], this.scrollOffset * this.lineHeight + this.textTop, 0);
                } else {
                    // After that, the window is anchored to the bottom. The visibleLines-1 lines
                    // before scrollOffset fill the upper rows, and the current line is drawn
                    // partly in the last row.
                    for (byte i = 0; i < this.visibleLines - 1; i = (byte)(i + 1)) {
                        GameScreen.instance.drawString(g, this.lines[this.scrollOffset - this.visibleLines + i + 1], this.charXs[this.scrollOffset - this.visibleLines + i + 1], i * this.lineHeight + this.textTop, 0);
                    }
                    GameScreen.instance.drawStringRange(g, this.lines[this.scrollOffset], 0, this.charsShown, this.charXs[this.scrollOffset], (this.visibleLines - 1) * this.lineHeight + this.textTop, 0);
                }
                // In typewriter mode the scroll bar appears only after the text has started to
                // scroll, or once typing has finished.
                if (this.scrollable && this.autoScroll && (this.scrollOffset >= this.maxLines && this.typing || !this.typing)) {
                    g.setColor(13870592);
                    g.drawRect(this.x + this.width - 6 - this.borderSize - 3, this.contentTop + 1, 6, this.scrollTrackHeight);
                    g.setColor(13870592);
                    g.fillRect(this.x + this.width - 6 - 1 - this.borderSize, this.scrollBarY, 3, this.scrollBarHeight);
                }
                break;
            }
            if (this.decorated) {
                for (int i = 0; i < this.decorStates.length; i++) {
                    // Odd states are the right and left sides and use sprites[5]. Even states are
                    // the top and bottom and use sprites[6].
                    if (this.decorStates[i] % 2 != 0) {
                        sprites[5].draw(g, this.decorPoints[i][0], this.decorPoints[i][1], 0);
                    } else {
                        sprites[6].draw(g, this.decorPoints[i][0], this.decorPoints[i][1], 0);
                    }
                }
            }
        } else {
            // While opening or closing, only the growing frame is drawn, clipped to the current
            // rectangle in animPos. No text is drawn.
            g.setClip(this.animPos[0], this.animPos[1], this.animWidth, this.animHeight);
            g.setColor(71718);
            g.fillRect(this.animPos[0], this.animPos[1], this.animWidth, this.animHeight);
            g.setColor(12494652);
            g.fillRect(this.x, this.animPos[1], this.borderSize, this.animHeight);
            sprites[1].draw(g, this.x, this.animPos[1], 0);
            sprites[1].draw(g, this.x, this.animPos[2], 0);
            g.setColor(8808488);
            g.fillRect(this.x + this.width - this.borderSize, this.animPos[1], this.borderSize, this.animHeight);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Turns a top-line offset into a bar y. The offset is first made a whole percentage of the
     * scroll range. Example: offset 3, 20 lines and maxLines 5 give 20%, so a 100 px track with a
     * 24 px bar puts the bar at contentTop+3+73*20/100 = contentTop+17.
     */
    private int scrollBarPos(int offset, int total) {
        int pos = offset * 100 / (total - this.maxLines);
        return this.contentTop + 1 + 2 + (this.scrollTrackHeight - this.scrollBarHeight - 1 - 2) * pos / 100;
    }

    // Reveals three more characters of the line; true once the whole line is shown.
    private boolean advanceChars(String line) {
        // charCount carries over between frames. It is reset to 0 when a line completes, so the
        // next line starts empty, and charsShown is clamped to the line length.
        this.charCount = (byte)(this.charCount + 3);
        if (this.charCount >= line.length()) {
            this.charCount = (byte)line.length();
            this.charsShown = this.charCount;
            this.charCount = 0;
            return true;
        }
        this.charsShown = this.charCount;
        return false;
    }

    /**
     * Jumps to the end: the last line becomes the current line, shown in full. paint then draws
     * the bottom-anchored last page.
     */
    public final void showAll() {
        this.typing = false;
        this.scrollOffset = (byte)(this.lines.length - 1);
        this.charsShown = (byte)this.lines[this.lines.length - 1].length();
        GameScreen.instance.clearKeys();
    }

    public final void restartTyping() {
        if (this.scrollMode != 1) {
            return;
        }
        // Starting at -3 means the first advanceChars call shows 0 characters. The reveal then
        // goes 3, 6, and so on.
        this.charCount = -3;
        this.typing = true;
        this.lineDone = false;
        this.scrollOffset = 0;
        this.charsShown = 0;
    }

    /**
     * Stores captions without closing the dialog. update applies them once, either when opening
     * finishes or on the first closing frame.
     */
    public final void setButtons(String title, String hint) {
        this.title = title;
        this.hint = hint;
        this.hasHint = true;
    }
}
