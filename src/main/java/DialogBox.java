/*
 * Builds, animates and draws a text box on an lcdui Graphics: create or initialize stores the
 * geometry and calls setText, which wraps the body and any option lines through the static
 * wrapText and then works out the option area, page size, scroll bar and the x of each line. Each
 * frame, update first runs the slide-in, then either reveals text a few characters at a time (mode
 * 1) or scrolls it one line per key press (mode 0), and then moves two markers around the border;
 * paint draws that same state. queueText starts a slide-out, and update returns false on the frame
 * it ends; a pending title and body go to GameScreen.setPrompt when a slide finishes or closing
 * begins. wrapText, splitLines, hasAtPrefix and sprites are static, so all boxes share them, and
 * sprites must be filled before a bordered box is laid out.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    public short left;
    public short top;
    public short width;
    public short height;
    /**
     * 1 selects the typewriter reveal with a page anchored at the bottom; 0 shows a page from
     * currentLine downward; update and paint act on no other value.
     */
    private byte mode;
    public short borderWidth;
    /**
     * Copy of the extra line gap; setText subtracts it, clamped at zero, from the block height so
     * the gap after the last line does not shift vertical centering.
     */
    private short padding;

    /**
     * Width available to wrapped text; setText narrows it by 5 when a scroll bar is shown.
     */
    public short textWidth;
    /**
     * Top of the text area, below the border and, when options exist, below the option area.
     */
    public short textY;
    public String[] lines;    
    private short lineSpacing;
    /**
     * In mode 0 this is the top visible line; in mode 1 it is the line being typed, which is drawn
     * on the bottom row once the page is full.
     */
    public short currentLine;
    /**
     * 1 centers lines, 2 right-aligns them, and any other value left-aligns them one pixel inside
     * the border.
     */
    private byte alignment;

    /**
     * update passes these four values to isKeyPressed: indices 0 and 1 scroll up, and 2 and 3
     * scroll down.
     */
    private byte animFrames[];
    //clipping area for dialog box
    private short[] clipX2;

    public boolean sliding;
    public boolean closing;
    public boolean animated;

    private boolean hasBorder;
    /**
     * Current width of the rectangle shown while sliding, with hBorderH its height; each changes
     * by 60 per frame.
     */
    private short hBorderW;
    private short hBorderH;

    public short contentHeight;
    /**
     * Number of lines that fit in contentHeight; linesOnPage equals it when the text scrolls,
     * otherwise it is the actual line count.
     */
    private byte linesPerPage;
    public boolean scrollable;
    public boolean scrollEnabled = true;
    /**
     * Used in paint as the thumb's length, not its position; scrollDragOffset holds the thumb's y.
     */
    private short scrollBarY;
    private short scrollBarH;
    private short scrollDragOffset;
    private byte linesOnPage;
    public short textStartY;
    private byte fontType;
    public boolean typewriter;
    private boolean lineComplete;
    /**
     * Reveal counter stepped by advanceChars; charIndex is the number of characters of the current
     * line that get drawn.
     */
    private byte charCount;
    private byte charIndex;
    private String pendingTitle;
    private String pendingBody;
    /**
     * Set by setPending or queueText, and cleared once the prompt has been sent.
     */
    private boolean hasPendingTitle;

    /**
     * Rectangle the border markers run around, fixed by initAnim.
     */
    private short boxLeft;
    private short boxTop;
    private short boxWidth;
    private short boxHeight;
    /**
     * For each marker, the edge it is on: 0 top moving right, 1 right moving down, 2 bottom moving
     * left, 3 left moving up.
     */
    private byte animState[];
    private short animPos[][];

    /**
     * Height reserved above the text for the option lines; 0 when there are none.
     */
    public short optionAreaHeight;
    public String options[];
    /**
     * 0 draws the options over a header built from sprites 2 to 4; 1 draws them above an icon from
     * sprites[0].
     */
    private byte optionStyle;
    public short[] lineX;
    private short[] optionX;
    private short optionsY;
    private short[] iconXY;

    /**
     * Set once wrapText's second pass reads an '@', and cleared at a newline not followed by '@';
     * while it is set, each soft-wrapped line gets a leading '@'.
     */
    private static boolean hasAtPrefix;
    /**
     * Holds the array from the last wrapText call; each call allocates a new one, so arrays kept
     * elsewhere, such as options, stay intact.
     */
    public static String[] splitLines;
    public static Sprite[] sprites;

    // First pass counts the wrapped lines, second pass fills them in.
    // Lines following an '@' line keep the '@' marker when wrapped.
    public static String[] wrapText(String text, int maxWidth, int fontId) {
        // The font is selected first because every charWidth call below measures with it.
        GameScreen.instance.selectFont(fontId);
        // charW already includes the character just read, so the break test fires on the character
        // that reaches maxWidth.
        int charW = 0;
        int lastSpacePos = 0;
        int lastBreakPos = 0;
        hasAtPrefix = false;
        int lineCount = 1;
        int splitIdx = 0;

        for (int i = 0; i < text.length(); i++) {
            charW += ((BaseCanvas) GameScreen.instance).charWidth(text.charAt(i));
            if (text.charAt(i) == '\n') {
                lineCount++;
                charW = 0;
                lastBreakPos = i;
            } else if (charW >= maxWidth && lastBreakPos < lastSpacePos) {
                lineCount++;
                charW = 0;
                i = lastSpacePos;
                lastBreakPos = lastSpacePos;
            } else if (text.charAt(i) == ' ') {
                lastSpacePos = i;
            }
        }

        splitLines = new String[lineCount];
        String curLine = new String();
        charW = 0;
        lastSpacePos = 0;
        int lastBreakPos2 = 0;
        for (int i = 0; i < text.length(); i++) {
            charW += ((BaseCanvas) GameScreen.instance).charWidth(text.charAt(i));
            // An '@' anywhere, not only at a line start, turns on the marker for later soft wraps.
            if (text.charAt(i) == '@') {
                hasAtPrefix = true;
            }
            if (text.charAt(i) == '\n') {
                charW = 0;
                splitLines[splitIdx] = curLine;
                splitIdx++;
                // A newline keeps the marker on only when the next line also starts with '@'.
                if (i + 1 < text.length() && text.charAt(i + 1) != '@') {
                    hasAtPrefix = false;
                }
                curLine = "";
                lastBreakPos2 = i;
            } else if (charW >= maxWidth && lastBreakPos2 < lastSpacePos) {
                charW = 0;
                // curLine holds the characters up to i-1, and the last i - lastSpacePos of them
                // begin at the space; with "ab cd" at i 5 and the space at 2, this keeps "ab".
                String completed = curLine.substring(0, curLine.length() - (i - lastSpacePos));
                i = lastSpacePos;
                lastBreakPos2 = lastSpacePos;
                splitLines[splitIdx] = completed;
                splitIdx++;
                // The next line starts empty or with the '@' marker, and the loop re-reads from
                // just after the space.
                curLine = hasAtPrefix ? String.valueOf('@') : "";
            } else {
                if (text.charAt(i) == ' ') {
                    lastSpacePos = i;
                }
                curLine = curLine + text.charAt(i);
            }
        }
        // The last line has no terminator to flush it; empty text gives a single empty line.
        splitLines[splitIdx] = curLine;
        return splitLines;
    }

    /**
     * Lays out a box with no option lines by passing null options and style 0 to initialize.
     */
    public final void create(int x, int y, int w, int h, String text,
                                       int align, int mode, byte lineSpace, 
                                       int fontId, boolean hasAnim, boolean bordered) {
        initialize(x, y, w, h, null, 0, text, align, mode, lineSpace, fontId, hasAnim, bordered);
    }

    public final void initialize(int x, int y, int w, int h, 
        String options1, int optionStyleIn, String text, int align, int modeIn, 
        byte lineSpace,int fontId, boolean hasAnim, boolean bordered
    ) {
        // Line spacing comes from font 2's height plus the extra gap, whatever fontId is.
        GameScreen.instance.selectFont(2);
        left = (short) x;
        width = (short) w;
        height = (short) h;
        top = (short) y;
        lineSpacing = (short) (((BaseCanvas) GameScreen.instance).fontHeight() + lineSpace);
        alignment = (byte) align;
        mode = (byte) modeIn;
        fontType = (byte) fontId;
        optionStyle = (byte) optionStyleIn;
        hBorderH = 0;
        hBorderW = 0;
        // Index 0 holds the x of the sliding rectangle, 1 its top y, and 2 the y where the lower
        // edge sprite is drawn.
        clipX2 = new short[3];
        hasBorder = bordered;
        animated = hasAnim;
        sliding = hasAnim;
        closing = false;
        padding = lineSpace;
        // Same four values that setFastAnim(false) restores.
        animFrames = new byte[4];
        animFrames[0] = 1;
        animFrames[1] = 18;
        animFrames[2] = 6;
        animFrames[3] = 24;
        // setText must run before initAnim because it sets borderWidth from sprites[1], and that
        // value sizes the marker track.
        setText(text, options1);
        if (hasBorder) {
            initAnim(left, top, width - borderWidth, height - borderWidth);
        }
    }

    /**
     * Switches between two sets of the four values that update tests with isKeyPressed; the slide
     * speed stays a fixed 60.
     */
    public final void setFastAnim(boolean fast) {
        if (!fast) {
            animFrames[0] = 1;
            animFrames[1] = 18;
            animFrames[2] = 6;
            animFrames[3] = 24;
        } else {
            animFrames[0] = 2;
            animFrames[1] = 20;
            animFrames[2] = 5;
            animFrames[3] = 22;
        }
    }

    /**
     * Rewraps the text for the current geometry and recomputes every layout value; on an animated
     * box it also restarts the slide-in from the center.
     */
    public final void setText(String text, String optionText) {
        if (animated) {
            sliding = true;
            closing = false;
            hBorderW = 0;
            hBorderH = 0;
            clipX2[0] = (short) (left + (width >> 1));
            clipX2[1] = (short) (top + (height >> 1));
        }
        if (hasBorder) {
            // Border thickness is the height of the edge sprite; text width leaves that on both
            // sides plus 2 pixels.
            borderWidth = sprites[1].height;
            textWidth = (short) (width - (borderWidth << 1) - 2);
        } else {
            contentHeight = height;
            textWidth = width;
            borderWidth = textY = 0;
        }
        if (optionText != null) {
            // Options are wrapped in font 3, which wrapText leaves selected, so stringWidth
            // measures in the same font; each line is centered as (width - w) >> 1 because a shift
            // binds looser than a minus.
            options = wrapText(optionText, textWidth, 3);
            optionX = new short[options.length];
            for (int i = 0; i < options.length; i++) {
                optionX[i] = (short) (left +
                        (width - ((BaseCanvas) GameScreen.instance).stringWidth(options[i]) >> 1));
            }
        } else {
            options = null;
            optionAreaHeight = 0;
        }

        // Body text is wrapped in font 2, two pixels narrower than textWidth.
        lines = wrapText(text, textWidth - 2, 2);
        if (optionText == null) {
            contentHeight = (short) (height - (borderWidth << 1) - 2);
            textY = (short) (top + borderWidth);
        } else {
            GameScreen.instance.selectFont(3);
            // Style 0 reserves the header sprite's height at the top, starts the text one pixel
            // below it and centers the option font inside it.
            if (optionStyle == 0) {
                optionAreaHeight = sprites[3].height;
                contentHeight = (short) (height - (borderWidth << 1) - optionAreaHeight - 2);
                textY = (short) (top + borderWidth + (optionAreaHeight) + 1);
                optionsY = (short) (top + borderWidth + (optionAreaHeight >> 1) - 
                    (((BaseCanvas) GameScreen.instance).fontHeight() >> 1));
            } else if (optionStyle == 1) {
                // Style 1 example: height 100, border 4 and two options in a 10-pixel font give an
                // area of 27, contentHeight 65, textY top+31 and optionsY top+17-10 = top+7.
                if (options.length > 1) {
                    optionAreaHeight = (short) (options.length * ((BaseCanvas) GameScreen.instance).fontHeight() + 7);
                } else {
                    optionAreaHeight = 15;
                }
                textY =
                    (short) (top + borderWidth + optionAreaHeight);
                contentHeight = (short) (height - (borderWidth << 1) - optionAreaHeight);
                optionsY = (short) (top + (height - contentHeight >> 1) - 
                    (((BaseCanvas) GameScreen.instance).fontHeight() * options.length >> 1));

                // The array is reused across calls; the icon is centered on the box width.
                if (iconXY == null) {
                    iconXY = new short[2];
                }
                iconXY[0] =
                    (short) (left + (width >> 1) - (sprites[0].width >> 1));
                iconXY[1] =
                    (short) (top + height - contentHeight);
            }
        }

        // For example, contentHeight 65 with 12-pixel spacing fits 5 lines, since the division
        // truncates.
        linesPerPage = (byte) (contentHeight / lineSpacing);
        GameScreen.instance.selectFont(fontType);
        currentLine = 0;
        charIndex = 0;
        // Mode 1 restarts the reveal at the first line with nothing shown.
        if (mode == 1) {
            charCount = 0;
            typewriter = true;
            lineComplete = false;
            currentLine = 0;
        }
        if (lines.length > linesPerPage) {
            scrollable = true;
            if (scrollEnabled) {
                // make room for the scroll bar and wrap again
                textWidth -= 5;
                // Wrapping narrower can only add lines while linesPerPage stays the same, so the
                // text still needs scrolling.
                lines = wrapText(text, textWidth - 2, 2);
                scrollBarH = (short) (contentHeight - 2);
                // Thumb length is the visible share of the track less 4, with a minimum of 5: 5 of
                // 20 lines on a 63 track gives 59*5/20 = 14.
                scrollBarY = (short) ((scrollBarH - 4) * linesPerPage / lines.length);
                if (scrollBarY < 5) {
                    scrollBarY = 5;
                }
            }
            linesOnPage = linesPerPage;
        } else {
            scrollable = false;
            linesOnPage = (byte) lines.length;
        }

        // Centers the visible block without its trailing gap: 3 lines at 12 with padding 2 take
        // 34, so in 65 pixels the first line starts at textY + 15.
        textStartY = (short) (textY + ((contentHeight - (linesOnPage * lineSpacing - 
            DialogBox.clampZero(padding))) >> 1));
        if (scrollEnabled && scrollable) {
            // The thumb starts at the top of its track.
            scrollDragOffset = (short) calcScrollY(0, lines.length);
        }
        lineX = new short[lines.length];
        GameScreen.instance.selectFont(fontType);
        switch (alignment) {
            case 1:
                // Centered: half the spare width, measured without a leading '@', which mode 0
                // does not draw.
                for (int i = 0; i < lines.length; i++) {
                    int offset = 0;
                    if (lines[i].length() > 0) {
                        offset = lines[i].charAt(0) == '@' ? 1 : 0;
                    }
                    lineX[i] = (short) (left + borderWidth + 
                        ((textWidth - ((BaseCanvas) GameScreen.instance).substringWidth(lines[i], offset, lines[i].length() - offset)) >> 1));
                }
                break;

            case 2:
                // Right-aligned: each line ends at the right edge of the text width.
                for (int i = 0; i < lines.length; i++) {
                    int offset = 0;
                    if (lines[i].length() > 0) {
                        offset = lines[i].charAt(0) == '@' ? 1 : 0;
                    }
                    lineX[i] = 
                        (short) (left + borderWidth + textWidth - 
                        ((BaseCanvas) GameScreen.instance).substringWidth(lines[i], offset, lines[i].length() - offset));
                }
                break;

            default:
                for (int i = 0; i < lines.length; i++) {
                    lineX[i] = (short) (left + borderWidth + 1);
                }
                break;
        }
    }

    private static int clampZero(int v) {
        if (v < 0) {
            return 0;
        } else {
            return v;
        }
    }

    /**
     * Advances one frame and returns false only on the frame the slide-out ends; while sliding in
     * or out nothing else moves, and text and markers change only when the box is fully open.
     */
    public final boolean update() {
        if (sliding) {
            GameScreen.instance.initialized = true;
            sliding = slideIn();
        } else
        if (closing) {
            // Any pending prompt is sent on the first closing frame, before the box has shrunk.
            if (hasPendingTitle) {
                hasPendingTitle = false;
                GameScreen.instance.setPrompt(pendingTitle, null, 
                    pendingBody, false);
            }
            GameScreen.instance.initialized = true;
            return closing = slideOut();
        } else {
            switch(mode) {
                case 1:
                if (typewriter) {
                    // Either key shows the whole text at once.
                    if (((BaseCanvas) GameScreen.instance).isKeyPressed((byte)21) || 
                        ((BaseCanvas) GameScreen.instance).isKeyPressed((byte)8)) {
                        goToLastLine();
                    } else
                    if (!lineComplete) {
                        lineComplete = advanceChars(lines[currentLine]);
                    } else {
                        currentLine++;
                        if (currentLine < lines.length) {
                            lineComplete = advanceChars(lines[currentLine]);
                        } else {
                            typewriter = false;
                            currentLine--;
                        }
                    }
                    // Once typing passes the first page, the thumb follows the bottom row, whose
                    // page starts at line currentLine - linesPerPage + 1.
                    if (scrollEnabled && scrollable && currentLine >= linesPerPage) {
                        scrollDragOffset = (short) calcScrollY(currentLine - linesPerPage + 1, lines.length);
                    }
                } else {
                    if (scrollable) {
                        if (((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[2]) || 
                            ((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[3])
                            ) {
                            // After typing, currentLine still marks the bottom row, so it moves
                            // between linesPerPage - 1 and the last index; this keeps the drawn
                            // window inside the array, and each newly reached line is shown whole.
                            if (currentLine < (byte) (lines.length - 1)) {
                                currentLine++;
                                charIndex = (byte) lines[currentLine].length();
                            }
                            ((BaseCanvas) GameScreen.instance).clearKeys();
                        } else
                        if (((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[0]) || 
                            ((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[1])
                            ) {
                            if (currentLine > linesPerPage - 1) {
                                currentLine--;
                                charIndex = (byte) lines[currentLine].length();
                            }
                            ((BaseCanvas) GameScreen.instance).clearKeys();
                        }                        
                        if (scrollEnabled && scrollable) {
                            scrollDragOffset = (short) calcScrollY(currentLine - linesPerPage + 1, lines.length);
                        }
                    }
                }
                break;
                case 0:
                if (scrollable) {
                    if (((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[2]) || 
                        ((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[3])
                        ) {
                        // In mode 0 currentLine is the top row, kept between 0 and lines.length -
                        // linesPerPage so the page never runs past the last line.
                        if (currentLine < (short) (lines.length - linesPerPage)) {
                            currentLine++;
                        }
                        ((BaseCanvas) GameScreen.instance).clearKeys();
                    } else
                    if (((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[0]) || 
                        ((BaseCanvas) GameScreen.instance).isKeyPressed(animFrames[1])) {
                        if (currentLine > 0) {
                            currentLine--;
                        }
                        ((BaseCanvas) GameScreen.instance).clearKeys();
                    }
                    if (scrollEnabled && scrollable) {
                        scrollDragOffset = (short) calcScrollY(currentLine, lines.length);
                    }
                }
                break;
            }
            // Border markers move only while the box is fully open.
            if (hasBorder) {
                updateAnim();
            }
        }
        return true;
    }

    private int calcScrollY(int current, int total) {
        int percent = (current * 100) / (total - linesPerPage);
        if (mode == 1) {
        }
        return textY + 1 + 2 + 
                            ((scrollBarH - scrollBarY - 1 - 2) * percent / 100);
    }

    // Reveals six more characters of the line; true once the whole line is shown
    private boolean advanceChars(String text) {
        // A 14-character line shows 6, then 12, then all 14, and reports completion while
        // resetting the counter for the next line.
        charCount += 6;
        if (charCount >= text.length()) {
            charIndex = charCount = (byte)text.length();
            charCount = 0;
            return true;
        }
        charIndex = charCount;
        return false;
    }

    // Opens the box horizontally first, then vertically
    private boolean slideIn() {
        // With width 120 and height 100, frame one shows a 60 by 2 strip, frame two the full width
        // at height 62, and frame three passes 100 and finishes.
        hBorderW += 60;
        if (hBorderW < width) {
            // While opening sideways, the strip is 2 pixels high and centered on both axes.
            hBorderH = 2;
            clipX2[0] = (short) (left + (width - hBorderW >> 1));
            clipX2[1] = (short) (top + (height >> 1));
            clipX2[2] = (short) (top + (height >> 1) + borderWidth);
        } else {
            hBorderW = width;
            hBorderH += 60;
            clipX2[0] = left;
            clipX2[1] = (short) (top + (height - hBorderH >> 1));
            clipX2[2] = (short) (top + height - (height - hBorderH >> 1) - borderWidth);
        }
        // Finishing needs the height to be passed, so an exact match takes one more frame; the box
        // then clears GameScreen's flags and sends any pending prompt.
        if (hBorderH > height) {
            hBorderH = height;
            clipX2[1] = top;
            clipX2[2] = (short) (top + height);
            GameScreen.instance.initialized = false;
            GameScreen.instance.backPressed = false;
            GameScreen.instance.confirmPressed = false;
            if (hasPendingTitle) {
                hasPendingTitle = false;
                GameScreen.instance.setPrompt(pendingTitle, null, pendingBody, false);
            }
            return false;
        }
        return true;
    }

    // Closes the box vertically first, then horizontally
    private boolean slideOut() {
        // Shrinks the height by 60 down to a 2-pixel strip, then shrinks the width, and ends once
        // the width drops below zero.
        if (hBorderH > 2) {
            hBorderW = width;
            hBorderH -= 60;
            if (hBorderH < 2) {
                hBorderH = 2;
            }
            clipX2[0] = left;
            clipX2[1] = (short) (top + (height - hBorderH >> 1));
            clipX2[2] = (short) (top + height - (height - hBorderH >> 1) - borderWidth);
        } else {
            hBorderH = 2;
            hBorderW -= 60;
            clipX2[0] = (short) (left + (width - hBorderW >> 1));
            clipX2[1] = (short) (top + (height >> 1));
            clipX2[2] = (short) (top + (height >> 1) + borderWidth);
        }
        if (hBorderW < 0) {
            hBorderW = 0;
            GameScreen.instance.initialized = false;
            GameScreen.instance.backPressed = false;
            GameScreen.instance.confirmPressed = false;
            if (hasPendingTitle) {
                hasPendingTitle = false;
                GameScreen.instance.setPrompt(pendingTitle, null, pendingBody, false);
            }
            return false;
        }
        return true;
    }

    private void paintSlide(Graphics g) {
        // Draws only the part inside the current sliding rectangle: the background, the left and
        // right border strips, and the edge sprite at its top and at clipX2[2].
        g.setClip(clipX2[0], clipX2[1], hBorderW, hBorderH);
        g.setColor(71718);
        g.fillRect(clipX2[0], clipX2[1], hBorderW, hBorderH);
        g.setColor(12494652);
        g.fillRect(left, clipX2[1], borderWidth, hBorderH);
        sprites[1].draw(g,
            left,
            clipX2[1], 0);
        sprites[1].draw(g,
            left,
            clipX2[2], 0);
        g.setColor(8808488);
        g.fillRect(
            left + width - borderWidth, clipX2[1], borderWidth, hBorderH);
    }

    /**
     * Ends typing with the last line fully shown, so paint draws the last page.
     */
    public final void goToLastLine() {
        typewriter = false;
        currentLine = (byte)(lines.length - 1);
        charIndex = (byte)lines[lines.length - 1].length();
        ((BaseCanvas) GameScreen.instance).clearKeys();
    }

    /**
     * Only mode 1 boxes restart; charCount starts at -6, so for a non-empty line the first
     * advanceChars call reveals 0 characters and typing shows from the next frame.
     */
    public final void resetTyping() {
        if (mode != 1) {
            return;
        }
        charCount = -6;
        typewriter = true;
        lineComplete = false;
        currentLine = 0;
        charIndex = 0;
    }

    /**
     * Stores a prompt that goes to GameScreen.setPrompt when a slide reaches its pending check,
     * that is when it finishes or closing begins.
     */
    public final void setPending(String title, String body) {
        pendingTitle = title;
        pendingBody = body;
        hasPendingTitle = true;
    }

    /**
     * Starts closing and queues the prompt; a box without animation ignores the call entirely.
     */
    public final void queueText(String title, String body) {
        if (!animated) {
            return;
        }
        pendingTitle = title;
        pendingBody = body;
        hasPendingTitle = true;
        closing = true;
    }

    public final void paint(Graphics g) {
        g.setClip(left, top, width, height);
        if (sliding || closing) {
            paintSlide(g);
        } else {
            if (hasBorder) {
                g.setColor(71718);
                g.fillRect(left, top, width, height);
                // The edge sprites are centered within a 128-pixel width rather than on left.
                g.setClip(left, 0, width, 160);
                sprites[1].draw(g,
                    (128 - sprites[1].width >> 1), top, 0);
                sprites[1].draw(g, (128 - sprites[1].width >> 1), top +
                    height - borderWidth, 0);
                g.setColor(12494652);
                g.fillRect(left,
                    top + borderWidth, borderWidth,
                    height - (borderWidth << 1));
                g.setColor(8808488);
                g.fillRect(left + width -
                    borderWidth, top + borderWidth, borderWidth, height - (borderWidth << 1));
                // Options are drawn only on bordered boxes, in font 3, one font height apart.
                if (options != null) {
                    GameScreen.instance.selectFont(3);
                    if (optionStyle == 1) {
                        sprites[0].draw(g,
                            iconXY[0], iconXY[1] - 2, 0);
                    } else
                    if (optionStyle == 0) {
                        // The header is clipped so it stops before the right border strip.
                        g.setClip(left, top, width - borderWidth, height);
                        sprites[3].draw(g,
                            left + borderWidth, top +
                            borderWidth, 0);
                        sprites[2].draw(g,
                            left + borderWidth, top + borderWidth, 0);
                        sprites[4].draw(g,
                            (left + width - borderWidth) - 1, top + borderWidth, 0);
                        g.setClip(left, top, width, height);
                    }
                    for (int i = 0; i < options.length; i++) {
                        ((BaseCanvas) GameScreen.instance).drawString(g,
                            options[i],
                            optionX[i],
                            optionsY + i * ((BaseCanvas) GameScreen.instance).fontHeight(), 0);
                    }
                }
            }

            GameScreen.instance.selectFont(fontType);
            switch (mode) {
                case 1:
                if (!typewriter || currentLine >= linesOnPage) 
                {
                    for (byte row = 0; row < linesOnPage - 1; row++) {
                        ((BaseCanvas) GameScreen.instance).drawString(g, lines[
                            (currentLine - linesOnPage) + row + 1], 
                            lineX[
                                (currentLine - linesOnPage) + row + 1],
                            textStartY + row * lineSpacing,
                            0                            
                        );
                    }
                    ((BaseCanvas) GameScreen.instance).drawSubstring(g,
                        lines[currentLine],
                        0,
                        charIndex,
                        lineX[currentLine], (textStartY + (linesOnPage - 1) * lineSpacing), 0);
                } else {
                    // Still on the first page: earlier lines are drawn whole and the current one
                    // partly, each on its own row.
                    for (byte row = 0; row < currentLine; row++) {
                        ((BaseCanvas) GameScreen.instance).drawString(g, lines[row],
                            lineX[row], textStartY + row * (lineSpacing), 0);
                    }
                    ((BaseCanvas) GameScreen.instance).drawSubstring(g, lines[currentLine],
                        0, charIndex,
                        lineX[currentLine], textStartY + (currentLine * lineSpacing), 0);
                }
                if (scrollable && scrollEnabled) {
                    // In mode 1 the bar appears only after typing has passed the first page or has
                    // finished.
                    if (currentLine >= linesPerPage && typewriter ||
                        !typewriter) {
                        g.setColor(0xd3a600);
                        g.drawRect(left + width - 4 - borderWidth - 3, textY + 1, 4, scrollBarH);
                        g.setColor(0xd3a600); //13870592
                        g.fillRect((left + width - 4 - 1) - borderWidth,
                            scrollDragOffset, 1, scrollBarY);
                    }
                }
                break;
                
                case 0:
                // currentLine serves as a running index while drawing and is restored after the
                // loop, so it still names the top row.
                for (byte row = 0; row < linesOnPage; row++) {
                    // lines starting with '@' are drawn without the marker in font 3
                    if (lines[currentLine].length() > 0 && lines[currentLine].charAt(0) == '@') {
                    GameScreen.instance.selectFont(3);
                    ((BaseCanvas) GameScreen.instance).drawSubstring(g, 
                        lines[currentLine], 1, 
                        lines[currentLine].length() - 1,
                        (lineX[currentLine]),
                        row * lineSpacing + textStartY, 0);                        
                        currentLine++;
                    } else {
                        // The font is selected again for each plain line because an earlier '@'
                        // line switched to font 3.
                        GameScreen.instance.selectFont(fontType);
                        ((BaseCanvas) GameScreen.instance).drawString(g, 
                        lines[currentLine],
                        (lineX[currentLine]), row * lineSpacing + textStartY, 0);
                        currentLine++;
                    }
                }
                currentLine -= linesOnPage;
                if (scrollable && scrollEnabled) {
                    g.setColor(0xd3a600);
                    g.drawRect(left + width - 4 - borderWidth - 3, textY + 1, 4, scrollBarH);
                    g.setColor(0xd3a600);
                    g.fillRect((left + width - 4 - 1) - borderWidth,
                        scrollDragOffset, 1, scrollBarY);
                }
                break;
            }

            if (hasBorder) {
                // Markers are drawn last, over the text.
                paintAnim(g);
            }
        }
        // Leaves the clip covering a 128 by 160 area for whatever is drawn next.
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Starts marker 0 at the top-left corner heading right, and marker 1 at the right end of the
     * bottom edge heading left, so the two circle on opposite sides.
     */
    private void initAnim(int x, int y, int w, int h) {
        boxLeft = (short) x;
        boxTop = (short) y;
        boxWidth = (short) w;
        boxHeight = (short) h;
        animPos = new short[2][2];
        animPos[0][0] = boxLeft;
        animPos[0][1] = boxTop;
        animPos[1][1] = (short) (boxTop + boxHeight);
        animPos[1][0] = (short) (boxLeft + boxWidth - sprites[6].width);
        animState = new byte[2];
        animState[0] = 0;
        animState[1] = 2;
    }

    // Moves two markers clockwise around the border of the box
    private void updateAnim() {
        // Each marker moves 12 pixels per frame and, on passing a corner, snaps to it and moves on
        // to the next edge; the horizontal limits allow for sprite 6's width and the vertical ones
        // for sprite 5's height.
        for (int i = 0; i < animState.length; i++) {
            switch (animState[i]) {
            case 0:
                animPos[i][0] += 12;
                if (animPos[i][0] > (boxLeft + boxWidth - sprites[6].width)) {
                    animPos[i][0] = (short) (boxLeft + boxWidth);
                    animState[i]++;
                }
                break;

            case 1:
                animPos[i][1] += 12;
                if (animPos[i][1] > (boxTop + boxHeight - sprites[5].height)) {
                    animPos[i][1] = (short) (boxTop + boxHeight);
                    animPos[i][0] =
                        (short) (boxLeft + boxWidth - sprites[6].width);
                    animState[i]++;
                }
                break;
 
            case 2:
                animPos[i][0] -= 12;
                if (animPos[i][0] < boxLeft) {
                    animPos[i][1] =
                        (short) (boxTop + boxHeight - sprites[5].height);
                    animPos[i][0] = boxLeft;
                    animState[i]++;
                }
                break;

            case 3:
                animPos[i][1] -= 12;
                if (animPos[i][1] < boxTop) {
                    animPos[i][1] =
                        boxTop;
                    animState[i] = 0;
                }
                break;
            }
        }
    }

    /**
     * Even states, on the top and bottom edges, use sprite 6; odd states, on the sides, use sprite
     * 5.
     */
    private void paintAnim(Graphics g) {
        for (int i = 0; i < animState.length; i++) {
            if (animState[i] % 2 != 0) {
                sprites[5].draw(g,
                    animPos[i][0], animPos[i][1], 0);
            } else {
                sprites[6].draw(g,
                    animPos[i][0], animPos[i][1], 0);
            }
        }
    }
}
