/*
 * Lays out, scrolls and paints a box of word-wrapped text drawn through the engine's fonts.
 * configure or configureFull stores geometry and style, then layout wraps header and body with
 * wrapText, sizes the content area, works out how many lines fit, and computes per-line x
 * positions and the scrollbar. Each frame, update handles keys and queued dialogs and paint draws
 * the current window. Mode 0 scrolls a page whose top line is currentLine, while mode 1 reveals
 * text a few characters per update and treats currentLine as the line being revealed or the bottom
 * row of the view.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {

    /**
     * Shared by all panels; set during wrapText's second pass while the text being split is inside
     * an '@' block.
     */
    private static boolean inMarkup;
    private short accentEnd;
    private byte alignment;
    /**
     * Start x and y of the accent line under a style-1 header; accentEnd holds its end x.
     */
    private short[] accentPoints;
    public boolean autoScroll = true;
    public boolean autoAdvance;
    public String[] lines;
    public short[] lineX;
    public short x;
    public short y;
    public short width;
    public short height;
    public short inset;
    public short textY;
    public short textWidth;
    public short headerHeight;
    public short contentHeight;
    private short headerBaseY;
    public short firstLineY;
    /**
     * Top visible line in mode 0; in mode 1 the line being revealed, or the bottom visible line
     * once revealing has ended.
     */
    public short currentLine;
    private short scrollThumbY;
    /**
     * Number of characters of lines[currentLine] drawn in mode 1; charOffset is the reveal counter
     * that feeds it in steps of 6.
     */
    private byte charIndex;
    private byte charOffset;
    /**
     * Rows paint draws: visibleLines when the text is scrollable, otherwise every line.
     */
    private byte lineCount;
    private byte visibleLines;
    private short thumbHeight;
    private byte fontIndex;
    private short trackHeight;
    private short margin;
    public boolean interactive;
    public boolean scrollable;
    /**
     * Holds the array returned by the latest wrapText call; each call allocates a new array, so
     * earlier results stay intact.
     */
    public static String[] wrappedLines;
    public boolean pendingClose;
    private boolean hasPending;
    public String[] headerLines;
    /**
     * Set when the current line has finished revealing, so the next update moves on to the
     * following line.
     */
    private boolean stepPending;
    private short[] headerX;
    private short lineHeight;
    private byte headerStyle;
    private byte mode;
    public boolean pendingReset;
    private String pendingTitle;
    /**
     * Back keys sit in slots 0 and 1, forward keys in slots 2 and 3.
     */
    private byte[] keyCodes;
    private String pendingText;
    private boolean framed;

    /**
     * Splits text into lines no wider than maxWidth in the given font, breaking at '\n' and at the
     * last space before the overflow; a word with no earlier space on its line is never broken, so
     * such a line can exceed maxWidth. The first pass only counts lines to size the array, so both
     * passes must keep the same break rule.
     */
    public static String[] wrapText(String text, int maxWidth, int font) {
        Engine.instance.setFont(font);
        int i = 0;
        int lastSpace = 0;
        int lineStart = 0;
        inMarkup = false;
        int lineTotal = 1;
        int lineIndex = 0;
        int lineWidth = 0;
        // first pass: count the wrapped lines
        for (i = 0; i < text.length(); i++) {
            lineWidth+=((Game) Engine.instance).width(text.charAt(i));
            if (text.charAt(i)=='\n') {
                lineTotal++;
                lineWidth=0;
                lineStart=i;
                continue;
            }
            // Overflow rewinds i to the last space and the loop's i++ resumes just after it, so
            // the space itself is dropped.
            if ((lineWidth>=maxWidth)&&(lineStart<lastSpace)) {
                lineTotal++;
                lineWidth=0;
                i=lastSpace;
                lineStart=lastSpace;
                continue;
            }
            if (text.charAt(i)==' ')
                    lastSpace=i;
        }
        wrappedLines=new String[lineTotal];

        String lastLine;
        lastLine=new String();

        i = 0;
        lineStart = 0;
        lastSpace = 0;
        int width = 0;
        // second pass: split the text; wrapped parts of an '@' line keep the '@' marker
        for (i = 0; i < text.length(); i++) {
            width += ((Game) Engine.instance).width(text.charAt(i));
            if (text.charAt(i)=='@') {
                inMarkup=true;
            }
            if (text.charAt(i)=='\n') {
                width = 0;
                wrappedLines[lineIndex]=lastLine;

                lineIndex++;
                // Markup ends at a newline unless the next line also begins with '@'.
                if ((i+1<text.length())&&(text.charAt(i+1)!='@'))
                    inMarkup=false;
                lastLine="";
                lineStart = i;
                continue;
            } else if ((width >= maxWidth) && (lineStart<lastSpace)) {
                width = 0;
                // Trims the characters from the last space up to i - 1 already appended. Example:
                // "ab cd" overflowing at i = 4 with the space at 2 turns "ab c" into "ab", and
                // scanning restarts at 'c'.
                lastLine=lastLine.substring(0, lastLine.length() - (i - lastSpace));
                i=lastSpace;
                lineStart=lastSpace;
                wrappedLines[lineIndex]=lastLine;
                lineIndex++;
                // A wrapped continuation of a markup line gets its own '@', so it is drawn in the
                // same style.
                if (inMarkup)
                    lastLine=String.valueOf( '@');
                else
                    lastLine=new String();
                continue;
            }
            if (text.charAt(i)==' ')
                lastSpace=i;
            lastLine=lastLine+text.charAt(i);
        }
        // The text after the final break is stored as the last line, even when it is empty.
        wrappedLines[lineIndex]=lastLine;
        return wrappedLines;
    }

    public final void configure(int x, int y, int width, int height, String text, int alignment, int mode, byte lineSpacing, int font, boolean interactive, boolean framed){
        configureFull(x, y, width, height, null, 0, text, alignment, mode, lineSpacing, font, interactive, framed);
    }

    /**
     * Stores geometry and style, then lays out the text. Line height comes from font 2 plus
     * lineSpacing whatever font is passed, and an interactive panel starts with pendingReset set,
     * so its first update runs the reset branch.
     */
    public final void configureFull(int x, int y, int width, int height, String header, int headerStyle, String text, int alignment, int mode, byte lineSpacing, int font, boolean interactive, boolean framed) {
        Engine.instance.setFont(2);
        this.x = (short)x;
        this.y = (short)y;
        this.height = (short)height;
        this.width = (short)width;
        lineHeight = (short)(((Game) Engine.instance).fontHeight() + lineSpacing);
        this.alignment = (byte)alignment;
        this.mode = (byte)mode;
        fontIndex = (byte)font;
        this.headerStyle = (byte)headerStyle;
        this.framed = framed;
        this.interactive = interactive;
        pendingReset = interactive;
        pendingClose = false;
        // margin is the spacing after the last row that the vertical centring in layout leaves
        // out.
        margin = lineSpacing;
        // keyCodes[0..1] scroll back, keyCodes[2..3] scroll forward
        keyCodes = new byte[4];
        keyCodes[0] = 1;
        keyCodes[1] = 18;
        keyCodes[2] = 6;
        keyCodes[3] = 24;
        layout(text, header);
    }

    /**
     * Switches the four scroll keys between the default set and a second set, keeping back keys in
     * slots 0 and 1 and forward keys in slots 2 and 3.
     */
    public final void useHorizontalKeys(boolean horizontal) {
        if (!horizontal) {
            keyCodes[0] = 1;
            keyCodes[1] = 18;
            keyCodes[2] = 6;
            keyCodes[3] = 24;
            return;
        }
        keyCodes[0] = 2;
        keyCodes[1] = 20;
        keyCodes[2] = 5;
        keyCodes[3] = 22;
    }

    /**
     * Recomputes everything derived from geometry for new text and an optional header; update and
     * paint only read these values. The order matters: textWidth must be known before wrapping,
     * contentHeight before visibleLines, and the final lines before lineX.
     */
    public final void layout(String text, String headerText) {
        if (interactive){
            pendingReset = true;
            pendingClose = false;
        }
        if (framed) {
            inset = 1;
            // A 1-pixel frame on each side plus 2 spare pixels: width 100 gives textWidth 96.
            textWidth = (short)(width - (inset << 1) - 2);
        } else {
            contentHeight = height;
            textWidth = (short)width;
            textY = 0;
            inset = 0;
        }
        if (headerText != null) {
            headerLines = wrapText(headerText, textWidth, 3);
            headerX = new short[headerLines.length];
            for (int i = 0; i < headerLines.length; i++)
                headerX[i] = (short)(x + (width - ((Game) Engine.instance).stringWidth(headerLines[i]) >> 1));

        } else {
            headerLines = null;
            headerHeight = 0;
        }
        // Body lines wrap 2 pixels narrower than textWidth.
        lines = wrapText(text, textWidth - 2, 2);

        if (headerText==null)
        {
            // Without a header these override the unframed values above, so an unframed panel also
            // loses 2 pixels of height.
            contentHeight=(short)(height-(inset<<1)-2);
            textY=(short)(y+inset);
        } else
        {
            Engine.instance.setFont(3);
            if (headerStyle==0)
            {
                // Style 0 uses a fixed 10-pixel band that paint fills; headerBaseY centres the
                // header font vertically in it.
                headerHeight=(short)(10);
                contentHeight=(short)(height-(inset<<1)-headerHeight-2);
                textY=(short)(y+inset+headerHeight+1);
                headerBaseY=(short)(y+inset+(headerHeight>>1)-(((Game) Engine.instance).fontHeight()>>1));
            } else if (headerStyle==1)
            {
                if (headerLines.length>1)
                {
                // Style 1 grows with the line count: 3 lines of a 9-pixel font give 34, and a
                // single line gets 15.
                headerHeight=(short)(((Game) Engine.instance).fontHeight()*headerLines.length+7);
                } else
                    headerHeight=(short)(15);
                textY=(short)(y+inset+headerHeight);
                contentHeight=(short)(height-(inset<<1)-headerHeight);
                headerBaseY=(short)(y+(height-contentHeight>>1)- ((((Game) Engine.instance).fontHeight()*headerLines.length)>>1));
                if (accentPoints==null)
                    accentPoints=new short[2];
                // The accent line spans the middle 80% of the width at y + height - contentHeight:
                // width 120 runs from x + 12 to x + 108.
                accentPoints[0]=(short)(x+width/10);
                accentEnd=(short)(x+width-width/10);
                accentPoints[1]=(short)(y+height-contentHeight);
            }
        }
        // Example: contentHeight 60 and lineHeight 11 give 5 visible lines.
        visibleLines = (byte)(contentHeight / lineHeight);
        Engine.instance.setFont(fontIndex);
        currentLine = 0;
        charIndex = 0;
        // Mode 1 starts revealing at the first line with the counter at 0, so the first update
        // shows 6 characters.
        if (mode == 1) {
            charOffset = 0;
            autoAdvance = true;
            stepPending = false;
            currentLine =  0;
        }
        if (lines.length > visibleLines) {
            scrollable = true;
            if (autoScroll) {
                // Makes room for the scrollbar: the text narrows by 5 and is rewrapped, which may
                // add lines.
                textWidth -= 5;
                lines = wrapText(text, textWidth - 2, 2);

                trackHeight = (short)(contentHeight - 2);
                // Thumb length is the visible share of the track less 4, with a 5-pixel minimum:
                // track 58 with 5 of 20 lines visible gives 54 * 5 / 20 = 13.
                thumbHeight = (short)(((trackHeight - 4) * visibleLines) / lines.length);
                if (thumbHeight < 5)
                    thumbHeight = 5;
            }
            lineCount = visibleLines;
        } else {
            scrollable = false;
            lineCount = (byte)lines.length;
        }
        // Centres the block of lineCount rows without the spacing after the last row. Example:
        // contentHeight 60, 3 rows of 11 and margin 2 give (60 - 31) >> 1 = 14 below textY.
        firstLineY = (short)(textY + (contentHeight - (lineCount * lineHeight - clampNonNegative(margin)) >> 1));
        if (autoScroll && scrollable)
            scrollThumbY = (short)scrollThumbPosition(0, lines.length);
        // lineX is built after any rewrap so that it matches the final lines.
        lineX = new short[lines.length];
        Engine.instance.setFont(fontIndex);
        switch (alignment) {
        case 1:
            for (int i = 0; i < lines.length; i++) {
                int i1=0;
                // Centred and right-aligned lines are measured without a leading '@', since mode 0
                // does not draw that marker.
                if (lines[i].length()>0)
                {
                if (lines[i].charAt(0)=='@')
                    i1++;
                }
                lineX[i] = (short)(x + inset + ((textWidth - ((Game) Engine.instance).substringWidth(lines[i], i1, lines[i].length()-i1)) >> 1));
            }
            break;

        case 2:
            for (int i = 0; i < lines.length; i++){
                int i1=0;
                if (lines[i].length()>0&&lines[i].charAt(0)=='@')
                    i1++;
                lineX[i] = (short)(x + inset + textWidth - ((Game) Engine.instance).substringWidth(lines[i], i1, lines[i].length()-i1));
            }
            break;

        default:
            for (int i = 0; i < lines.length; i++)
                lineX[i] = (short)(x + inset + 1);
        }
    }
    /**
     * A negative lineSpacing counts as 0 when centring.
     */
    private static int clampNonNegative(int value) {
        if (value<0)
            return 0;
        else
            return value;
    }

    /**
     * Runs once per frame and returns false only when a queued close is processed, which means the
     * panel is done. pendingReset is checked first, so a message queued before the first update is
     * shown by the reset branch and the close happens on the following update.
     */
    public final boolean update() {

        if (pendingReset)
        {
            Engine.instance.hidden=true;
            if (hasPending){
                hasPending=false;
                Engine.instance.showDialog(pendingTitle, null, pendingText, false);
            }
            Engine.instance.hidden=false;
            pendingReset=false;
        } else {
            if (pendingClose)
            {
                if (hasPending){
                    hasPending=false;
                    Engine.instance.showDialog(pendingTitle, null, pendingText, false);
                }
                Engine.instance.hidden=true;
                Engine.instance.hidden=false;
                pendingClose=false;
                return false;
            } else
                switch(mode) {
                case 1: // '\001'
                    if (autoAdvance) {
                        // Either of the two skip keys jumps straight to the fully revealed last
                        // line.
                        if (((Game) Engine.instance).isKeyPressed((byte)21) || ((Game) Engine.instance).isKeyPressed((byte)8)) {
                            showLastLine();
                            if (autoScroll && scrollable && currentLine >= visibleLines)
                                scrollThumbY = (short)scrollThumbPosition((currentLine - visibleLines) + 1, lines.length);
                            break;
                        }
                        // Each update grows the line by 6 characters; once it completes, the next
                        // update moves to the next line, and past the last line autoAdvance stops
                        // and currentLine steps back to the last index.
                        if (!stepPending)
                            stepPending = advanceCharReveal(lines[currentLine]);
                        else{
                            currentLine++;
                        if (currentLine < lines.length)
                            stepPending = advanceCharReveal(lines[currentLine]);
                        else {
                            autoAdvance = false;
                            currentLine--;
                        }
                        }
                        // The thumb starts following once the revealed line passes the first page,
                        // offset by currentLine - visibleLines + 1 lines.
                        if (autoScroll && scrollable && currentLine >= visibleLines)
                            scrollThumbY = (short)scrollThumbPosition((currentLine - visibleLines) + 1, lines.length);
                        break;
                    }
                    if (!scrollable)
                        break;
                    if (((Game) Engine.instance).isKeyPressed(keyCodes[2]) || ((Game) Engine.instance).isKeyPressed(keyCodes[3])) {
                        // After the reveal, currentLine is the bottom visible row, ranging from
                        // visibleLines - 1 to the last line, and each step shows the newly reached
                        // line in full.
                        if (currentLine < (byte)(lines.length - 1)) {
                            currentLine++;
                            charIndex = (byte)lines[currentLine].length();
                        }
                        ((Game) Engine.instance).clearKeys();
                    } else
                    if (((Game) Engine.instance).isKeyPressed(keyCodes[0]) || ((Game) Engine.instance).isKeyPressed(keyCodes[1])) {
                        if (currentLine > visibleLines - 1) {
                            currentLine--;
                            charIndex = (byte)lines[currentLine].length();
                        }
                        ((Game) Engine.instance).clearKeys();
                    }
                    if (autoScroll && scrollable)
                        scrollThumbY = (short)scrollThumbPosition((currentLine - visibleLines) + 1, lines.length);
                    break;
                case 0: // '\0'
                    if (!scrollable)
                      break;
                    if (((Game) Engine.instance).isKeyPressed(keyCodes[2]) || ((Game) Engine.instance).isKeyPressed(keyCodes[3])) {
                        // In mode 0 currentLine is the top row, capped at lines.length -
                        // visibleLines so the last page stays full.
                        if (currentLine < (short)(lines.length - visibleLines))
                            currentLine++;
                        ((Game) Engine.instance).clearKeys();
                    } else
                    if (((Game) Engine.instance).isKeyPressed(keyCodes[0])
                        || ((Game) Engine.instance).isKeyPressed(keyCodes[1])) {
                        if (currentLine > 0)
                        currentLine--;
                        ((Game) Engine.instance).clearKeys();
                    }
                    if (autoScroll && scrollable)
                        scrollThumbY = (short)scrollThumbPosition(currentLine, lines.length);
                    break;
                } // switch
        }
        return true;
    } // update

    /**
     * Only interactive panels queue a message; the next update shows it and closes the panel,
     * returning false.
     */
    public final void queueMessage(String title, String text){
        if (interactive){
            pendingTitle=title;
            pendingText=text;
            hasPending=true;
            pendingClose=true;
        }
    }

    /**
     * Everything is clipped to the panel, and at the end the clip is set to a fixed 128 by 128
     * area rather than the caller's previous clip.
     */
    public final void paint(Graphics g) {
        g.setClip(x, y, width, height);

        if (framed) {
            g.setColor(12494652);
            g.fillRect(x, y, width, height);
            g.setColor(71718);
            g.fillRect(x + inset, y + inset, width -(inset << 1), height -(inset << 1));
            g.setColor(6661040);
            if (headerLines != null)
            {
                if (headerLines!=null&&headerStyle==1)
                {
                    g.drawLine(accentPoints[0], accentPoints[1]-2, accentEnd, accentPoints[1]-2);
                } else
                if (headerLines!=null&&headerStyle==0)
                {
                    g.setColor(1593946);
                    g.fillRect(x + inset, y + inset, width -(inset << 1), 10);
                }
                Engine.instance.setFont(3);
                for (int i = 0; i < headerLines.length; i++) {
                    g.setColor(16765744);
                    ((Game) Engine.instance).drawString(g, headerLines[i], headerX[i], (i * ((Game) Engine.instance).fontHeight() + headerBaseY)-1, 0);
                }
            }
        }
        Engine.instance.setFont(fontIndex);
        byte i = 0;
        switch(mode) {
        case 1: // '\001'
            g.setColor(0xFFFFFF);
            if (currentLine < lineCount&&autoAdvance) {
                for (i = 0; i < currentLine; i++)
                    ((Game) Engine.instance).drawString(g, lines[i], lineX[i], i * lineHeight + firstLineY, 0);

                // Only the first charIndex characters of the line being revealed are drawn.
                Engine.instance.drawText(g, lines[currentLine], 0, charIndex, lineX[currentLine], (currentLine * lineHeight) + firstLineY, 0);
            } else {
                for (i = 0; i < lineCount - 1; i++) {
                    ((Game) Engine.instance).drawString(g, lines[currentLine - lineCount + i + 1], lineX[(currentLine - lineCount) + i + 1], (i * lineHeight + firstLineY), 0);
                }
                Engine.instance.drawText(g, lines[currentLine], 0, charIndex, lineX[currentLine], ((lineCount - 1) * lineHeight) + firstLineY, 0);
            }
            // The scrollbar appears once revealing has scrolled past the first page, or after it
            // has finished.
            if (scrollable && autoScroll && ((currentLine >= visibleLines&&autoAdvance)||(!autoAdvance))) {
                g.setColor(13870592);
                // The track rectangle starts 7 pixels left of the inner right edge, and the
                // 1-pixel thumb is drawn inside it at scrollThumbY.
                g.drawRect((x + width - 4) - inset - 3, textY + 1, 4, trackHeight);
                g.setColor(13870592);
                g.fillRect(x + width - 4 - 1 - inset, scrollThumbY, 1, thumbHeight);
            }
            break;

        case 0: // '\0'
            // currentLine serves as a cursor while the rows are drawn and is moved back by
            // lineCount afterwards, so it is unchanged once paint returns.
            for (byte b = 0; b < lineCount; b++) {
                // '@' lines are drawn in font 3 from their second character; other lines use the
                // panel font.
                if (lines[currentLine].length()>0&&lines[currentLine].charAt(0)=='@')
                {
                    Engine.instance.setFont(3);
                    g.setColor(16765744);
                    Engine.instance.drawText(g, lines[currentLine], 1, lines[currentLine].length()-1,lineX[currentLine], (b * lineHeight + firstLineY), 0);
                    currentLine++;
                } else {
                    Engine.instance.setFont(fontIndex);
                    g.setColor(16777215);
                    ((Game) Engine.instance).drawString(g, lines[currentLine], lineX[currentLine], (b * lineHeight + firstLineY), 0);
                    currentLine++;
                }
            }

            currentLine -= lineCount;
            if (scrollable && autoScroll) {
                g.setColor(13870592);
                g.drawRect(x + width - 4 - inset - 3, textY + 1, 4, trackHeight);
                g.setColor(13870592);
                g.fillRect(x + width - 4 - 1 - inset, scrollThumbY, 1, thumbHeight);
            }
            break;

        default:
            break;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Maps the first shown line to a thumb y: 0 gives textY + 3 and total - visibleLines gives
     * textY + trackHeight - thumbHeight; total must exceed visibleLines or the division fails.
     * Example: track 58, thumb 13, overflow 15 and first 5 give percent 33, so y = textY + 3 + 42
     * * 33 / 100 = textY + 16.
     */
    private int scrollThumbPosition(int first, int total) {
        int percent = (first * 100) / (total - visibleLines);
        if (mode==1)
        {
        }
        return textY + 1 + 2 + (((trackHeight - thumbHeight) - 1) - 2) * percent / 100;
    }

    /**
     * Adds 6 to the reveal counter and copies it to charIndex; once it reaches the line length,
     * charIndex becomes the full length, the counter resets and true reports the line done.
     * Example: a 14-character line gives 6, 12, then 14 with true.
     */
    private boolean advanceCharReveal(String s) {
charOffset+=6;
        if (charOffset >= s.length()) {
            charOffset = (byte)s.length();
            charIndex = charOffset;
            charOffset = 0;
            return true;
        } else {
            charIndex = charOffset;
            return false;
        }
    }

    /**
     * Ends the reveal: the last line becomes current and is fully shown, and paint then draws it
     * as the bottom row.
     */
    public final void showLastLine() {

        autoAdvance = false;
        currentLine = (byte)(lines.length - 1);
        charIndex = (byte)lines[lines.length - 1].length();
        ((Game) Engine.instance).clearKeys();
    }

    /**
     * Starting the counter at -6 makes the first advance show 0 characters, one update later than
     * after layout; outside mode 1 the call does nothing.
     */
    public final void restartReveal() {
        if (mode != 1)
            return;
        charOffset = -6;
        autoAdvance = true;
        stepPending = false;
        currentLine = 0;
        charIndex = 0;
    }

    /**
     * Shows a dialog at once and drops any queued message, leaving pendingClose as it was.
     */
    public final void showMessage(String title, String text){
        Engine.instance.showDialog(title, null, text, false);
        hasPending=false;
    }
}
