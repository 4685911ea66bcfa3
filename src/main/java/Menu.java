/*
 * Lays out, steers and draws a vertically scrolling text menu whose selection moves in response to
 * key masks. setup must run first: it fixes the geometry, decides whether the list needs
 * scrolling, centres every item and places the highlight. handleKey then moves selected and
 * scrollOffset and recomputes the highlight and cursor positions. paint draws the highlight,
 * optional side markers, the visible window of items and the scroll arrows. Text measurements come
 * from the shared GameScreen.instance canvas after selectFont(2), and a selected item wider than
 * the menu slides back and forth using the static GameScreen.marqueeOffset and GameScreen.marqueeForward.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu
{
    private short left;
    private short top;
    private short width;
    private short height;
    private short[] itemXs;
    private String[] items;
    private byte[] itemCodes;
    public byte selected;
    /**
     * Index of the first visible item; paint draws items scrollOffset through scrollOffset +
     * visibleCount - 1.
     */
    private byte scrollOffset;
    private byte padding;
    /**
     * Y of the first visible row; every row sits lineHeight below the previous one.
     */
    private short itemTop;
    private byte visibleCount;
    private boolean scrollable;
    private int lineHeight;
    /**
     * Holds the arrows' shared x at [0], the up arrow's y at [1] and the down arrow's y at [2]; it
     * is only allocated when the list scrolls.
     */
    private short[] arrowXs;
    /**
     * Holds the left cursor x, the right cursor x and their shared y; it is only allocated when
     * marquee is set, so handleKey and paint read it only in that case.
     */
    private short[] cursorXs;
    private short highlightY;
    private boolean sideMarkers;
    private boolean marquee;
    private boolean showArrows;
    /**
     * Must be filled before setup, which reads icons[2].height; paint draws index 2 as the
     * highlight bar and indices 0 and 1 as side markers.
     */
    public static Sprite[] icons;

    public final void setup(final int left, final int top, final int width, final int height, final String title, final String[] items, final byte[] itemCodes, int visibleCount, boolean sideMarkers, final boolean marquee) {
        this.left = (short)left;
        this.top = (short)top;
        this.width = (short)width;
        this.height = (short)height;
        this.items = items;
        this.itemCodes = itemCodes;
        this.selected = 0;
        this.itemXs = new short[items.length];
        this.scrollOffset = 0;
        this.padding = 2;
        GameScreen.instance.selectFont(2);
        // Row pitch is the text height plus a 2-pixel gap.
        this.lineHeight = GameScreen.instance.getTextHeight() + 2;
        this.sideMarkers = sideMarkers;
        this.marquee = marquee;
        if (marquee) {
            this.cursorXs = new short[3];
        }
        GameScreen.instance.selectFont(2);
        // If fewer rows fit at full height than there are items, the menu switches to scrolling.
        visibleCount = height / this.lineHeight;
        if (visibleCount < items.length) {
            this.scrollable = true;
            // Room for two arrow glyphs plus 4 pixels is reserved; for example, height 100, arrow
            // height 8 and lineHeight 14 give (100 - 16 - 4) / 14 = 5 rows.
            this.visibleCount = (byte)((height - (GameScreen.menuArrows[0].height << 1) - 4) / this.lineHeight);
            this.showArrows = true;
            // The row block is centred vertically, and the trailing padding is dropped; top 20,
            // height 100, 5 rows of 14 and padding 2 give a block of 68 and itemTop 20 + 16 = 36.
            this.itemTop = (short)(top + (height - (this.visibleCount * this.lineHeight - this.padding) >> 1));
            this.arrowXs = new short[3];
            this.arrowXs[0] = (short)(left + (width >> 1));
            // The up arrow is centred in the gap above the rows, and the down arrow is placed the
            // same distance below them.
            this.arrowXs[1] = (short)(top + (this.itemTop - top >> 1));
            this.arrowXs[2] = (short)(this.itemTop + (this.itemTop - top >> 1) + (this.visibleCount * this.lineHeight - this.padding));
        }
        else {
            this.scrollable = false;
            this.visibleCount = (byte)items.length;
            this.itemTop = (short)(top + (height - (this.visibleCount * this.lineHeight - this.padding) >> 1));
        }
        // centre each item horizontally within the menu
        for (int i = 0; i < items.length; ++i) {
            // left 0, width 120 and a text 40 wide give x = 0 + 40 - 1 = 39.
            this.itemXs[i] = (short)(left + ((width - GameScreen.instance.stringWidth(items[i]) >> 1)) - 1);
        }
        // The bar starts where handleKey puts it for the selected first item.
        this.highlightY = (short)(this.itemTop - (this.padding >> 1) - ((icons[2].height - this.lineHeight) >> 1));
    }
    
    public final void setItem(final int index, final String text) {
        this.items[index] = text;
        GameScreen.instance.selectFont(2);
        this.itemXs[index] = (short)(this.left + (this.width - GameScreen.instance.stringWidth(this.items[index]) >> 1)-1);
    }
    
    public final void handleKey() {
        switch (GameScreen.instance.getKeyMask()) {
            case 64:
            case 16777216: {
                if (this.selected + 1 < this.items.length) {
                    ++this.selected;
                    // The window is pinned at its last valid offset; in a non-scrolling menu
                    // items.length - visibleCount is 0, so scrollOffset stays 0.
                    if (this.scrollOffset + 1 > this.items.length - this.visibleCount) {
                        this.scrollOffset = (byte)(this.items.length - this.visibleCount);
                    }
                    else if (this.selected > this.scrollOffset + this.visibleCount - 1) {
                        ++this.scrollOffset;
                    }   
                }                
                else {
                    // Moving past the last item wraps to the top.
                    this.selected = 0;
                    this.scrollOffset = 0;
                }
                GameScreen.instance.clearKeys();
                break;
            }
            case 2:
            case 262144: {
                if (this.selected > 0) {
                    --this.selected;
                    if (this.selected < this.scrollOffset) {
                        --this.scrollOffset;
                    }
                }                
                else {
                    // Moving above the first item wraps to the last one, with the window at its
                    // bottom offset.
                    this.selected = (byte)(this.items.length - 1);
                    this.scrollOffset = (byte)(this.items.length - this.visibleCount);
                }                
                GameScreen.instance.clearKeys();
                break;
            }
        }
        // shift the highlighter's position in the menu
        this.highlightY = (short)(this.itemTop + (this.selected - this.scrollOffset) * this.lineHeight - (this.padding >> 1) - ((icons[2].height - this.lineHeight) >> 1));
        if (this.marquee) {
            GameScreen.instance.selectFont(2);
            // The left cursor ends 3 pixels before the centred text starts, and the right cursor
            // begins 1 pixel after the text ends.
            this.cursorXs[0] = (short)(this.left + (this.width - GameScreen.instance.stringWidth(this.items[this.selected]) >> 1) - GameScreen.menuArrows[2].width - 3);
            this.cursorXs[1] = (short)(this.left + (this.width - GameScreen.instance.stringWidth(this.items[this.selected]) >> 1) + GameScreen.instance.stringWidth(this.items[this.selected]) + 1);
            this.cursorXs[2] = (short)(this.itemTop + (this.selected - this.scrollOffset) * this.lineHeight + (GameScreen.instance.getTextHeight() >> 1) - (this.lineHeight - GameScreen.instance.getTextHeight()) + 1);
        }
    }
    
    public final int getSelectedCode() {
        // itemCodes is indexed in parallel with items, so it needs at least items.length entries.
        return this.itemCodes[this.selected];
    }
    
    public final void paint(final Graphics graphics) {
        GameScreen.instance.selectFont(2);
        if (this.sideMarkers) {
            // With side markers the clip is narrowed by 3 pixels on each side, so the highlight
            // bar does not cover the markers drawn next.
            graphics.setClip(this.left + 3, this.top, this.width - 6, this.height);
        }
        else {
            graphics.setClip(this.left, this.top, this.width, this.height);
        }
        final short barWidth = icons[2].width;
        icons[2].draw(graphics, this.left + (this.width - barWidth >> 1), this.highlightY, 0);
        if (this.sideMarkers) {
            graphics.setClip(this.left, this.top, this.width, this.height);
            icons[0].draw(graphics, this.left, this.highlightY, 0);
            icons[1].draw(graphics, this.left + this.width - 1, this.highlightY, 0);
        }
        for (int j = 0; j < this.visibleCount; ++j) {
            // Rows are drawn normally except for a selected row whose text exceeds width - 25; the
            // branch below draws that one.
            if (j != this.selected - this.scrollOffset || GameScreen.instance.stringWidth(this.items[this.selected]) <= this.width - 25) {
                graphics.setClip(this.left + 3, this.top, this.width - 6, this.height);
                GameScreen.instance.drawString(graphics, this.items[this.scrollOffset + j], this.itemXs[this.scrollOffset + j], this.itemTop + j * this.lineHeight, 0);
                if (this.marquee && j == this.selected - this.scrollOffset) {
                    GameScreen.menuArrows[2].draw(graphics, this.cursorXs[0], this.cursorXs[2] + 2, 0);
                    GameScreen.menuArrows[3].draw(graphics, this.cursorXs[1], this.cursorXs[2] + 2, 0);
                }
            }
            // selected item too wide for the menu: scroll it back and forth
            if (GameScreen.instance.stringWidth(this.items[this.selected]) > this.width - 25 && j == this.selected - this.scrollOffset) {
                final int slideX = this.left + 10;
                final int rightCursorX = this.left + this.width - 11;
                final int slideWidth = this.width - 25;
                // The sliding text is clipped to a window width - 21 pixels wide starting 8 pixels
                // in from the left edge.
                graphics.setClip(slideX - 2, this.itemTop + (this.selected - this.scrollOffset) * this.lineHeight, slideWidth + 4, this.height);
                GameScreen.instance.drawString(graphics, this.items[this.selected], slideX - GameScreen.marqueeOffset, this.itemTop + (this.selected - this.scrollOffset) * this.lineHeight, 0);
                // The offset climbs while active until it reaches the hidden overflow, then falls
                // back to 0, and so on; text 130 wide in a 120-wide menu moves between 0 and 35.
                // It only steps on paints where currentTimeMillis() % 5 == 1, so the speed depends
                // on paint timing.
                if (GameScreen.marqueeForward && System.currentTimeMillis() % 5L == 1L) {
                    if (++GameScreen.marqueeOffset >= GameScreen.instance.stringWidth(this.items[this.selected]) - this.width + 25) {
                        GameScreen.marqueeOffset = GameScreen.instance.stringWidth(this.items[this.selected]) - this.width + 25;
                        GameScreen.marqueeForward = false;
                    }
                }
                else if (!GameScreen.marqueeForward && System.currentTimeMillis() % 5L == 1L && --GameScreen.marqueeOffset <= 0) {
                    GameScreen.marqueeOffset = 0;
                    GameScreen.marqueeForward = true;
                }
                if (this.marquee && j == this.selected - this.scrollOffset) {
                    graphics.setClip(this.left, this.top, this.width, this.height);
                    // For a sliding item the cursors stay fixed at the menu edges rather than
                    // following the text.
                    GameScreen.menuArrows[2].draw(graphics, this.left + 3, this.cursorXs[2], 0);
                    GameScreen.menuArrows[3].draw(graphics, rightCursorX, this.cursorXs[2], 0);
                }
            }
        }
        if (this.scrollable && this.showArrows) {
            // The up arrow shows only when items lie above the window, and the down arrow only
            // when items lie below it.
            if (this.scrollOffset > 0) {
                GameScreen.menuArrows[0].draw(graphics, this.arrowXs[0], this.arrowXs[1], 0);
            }
            if (this.scrollOffset + this.visibleCount < this.items.length) {
                GameScreen.menuArrows[1].draw(graphics, this.arrowXs[0], this.arrowXs[2], 0);
            }
        }
        // The clip is reset to a fixed 240 by 320 region for later drawing.
        graphics.setClip(0, 0, 240, 320);
    }
}
