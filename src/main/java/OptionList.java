/*
 * Lays out, scrolls and paints a vertically centered list of labels inside a rectangle, with a
 * highlight bar on the selected row and optional cursor and scroll arrows. configure must run
 * first. It fixes the row pitch from font 2, decides whether the list scrolls, and precomputes
 * each label's centered x and the first row's y. handleKey then moves selected and scrollOffset,
 * and paint draws the visible window of rows from those two values.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionList {
    private short areaX;
    private short areaY;
    private short areaWidth;
    private short areaHeight;
    /**
     * Holds each label's horizontally centered x position, not a y.
     */
    private short[] itemYs;
    private String[] items;
    private byte[] itemIds;
    public byte selected;
    public byte scrollOffset;
    private byte padding;
    /**
     * Y of the first visible row.
     */
    private short startX;
    private byte visibleCount;
    private boolean scrollable;
    /**
     * Font height plus padding, which is one row's vertical step.
     */
    private int itemPitch;
    private short[] arrowCoords;
    private short[] cursorCoords;
    private short cursorY;
    private boolean insetClip;
    private boolean showCursor;
    private boolean showArrows;

    public final void configure(int x, int y, int w, int h, String label, String[] labels, byte[] ids, int pad, boolean inset, boolean cursor) {
        areaX = (short) x;
        areaY = (short) y;
        areaWidth = (short) w;
        areaHeight = (short) h;
        items = labels;
        itemIds = ids;
        selected = 0;
        itemYs = new short[labels.length];
        scrollOffset = 0;
        padding = (byte) pad;
        GameScreen.instance.selectFont(2);
        itemPitch = ((BaseCanvas) GameScreen.instance).getFontHeight() + pad;
        insetClip = inset;
        showCursor = cursor;
        // Cursor coordinates exist only in cursor mode, and updateCursor runs only then.
        if (cursor) cursorCoords = new short[3];

        GameScreen.instance.selectFont(2);
        // totalHeight counts the rows that fit in the full height; when fewer rows fit than there
        // are labels, the list scrolls.
        int totalHeight = h / itemPitch;

        if (totalHeight < labels.length) {
            scrollable = true;
            // Room for the two arrows and 4 spare pixels is taken first. For example, h 80, arrow
            // height 5 and pitch 12 give (80-10-4)/12 = 5 rows.
            visibleCount = (byte) ((h - (GameScreen.menuArrows[0].height << 1) - 4) / itemPitch);
            showArrows = true;
            int listHeight = visibleCount * itemPitch - padding;
            // Centers the visible block. With pad 2 the block is 5*12-2 = 58 high, so in an
            // 80-high area it starts 11 below y.
            int centered = y + (h - listHeight >> 1);
            startX = (short) centered;
            arrowCoords = new short[3];
            arrowCoords[0] = (short) (x + (w >> 1));
            // Each arrow sits halfway into the gap above or below the block; with an 11-pixel gap
            // the top arrow is 5 below y.
            arrowCoords[1] = (short) (y + (centered - y >> 1));
            arrowCoords[2] = (short) (centered + (centered - y >> 1) + listHeight);
        } else {
            scrollable = false;
            visibleCount = (byte) labels.length;
            int totalHeightItems = visibleCount * itemPitch - padding;
            startX = (short) (y + (h - totalHeightItems >> 1));
        }

        for (int i = 0; i < labels.length; i++) {
            // For example, w 100 and a 40-wide label give x+29.
            itemYs[i] = (short) (x + (w - ((BaseCanvas) GameScreen.instance).getStringWidth(labels[i]) >> 1) - 1);
        }

        // Highlight top for row 0; with pad 2 this equals startX.
        cursorY = (short) (startX - (padding >> 1) - (((BaseCanvas) GameScreen.instance).getFontHeight() - itemPitch >> 1));
    }

    public final void setItem(int index, String text) {
        items[index] = text;
        // Widths depend on the font, so font 2 is selected before measuring.
        GameScreen.instance.selectFont(2);
        itemYs[index] = (short) (areaX + (areaWidth - ((BaseCanvas) GameScreen.instance).getStringWidth(items[index]) >> 1) - 1);
    }

    public final void handleKey() {
        switch (((BaseCanvas) GameScreen.instance).getKeyPressed()) {
            case 2:
            case 262144:
                if (selected > 0) {
                    selected--;
                    // Scroll only when the selection leaves the top of the window.
                    if (selected < scrollOffset) scrollOffset--;
                } else {
                    // Moving up from the first item wraps to the last and scrolls so the final
                    // page shows.
                    selected = (byte) (items.length - 1);
                    scrollOffset = (byte) (items.length - visibleCount);
                }
                ((BaseCanvas) GameScreen.instance).selectionChanged();
                break;
            case 64:
            case 16777216:
                if (selected + 1 < items.length) {
                    selected++;
                    // Clamps the window at its last page; in a non-scrolling list length minus
                    // visibleCount is 0, so the offset stays 0. With 6 items, 4 visible and offset
                    // 0, selecting item 4 exceeds 0+4-1, so the offset becomes 1.
                    if (scrollOffset + 1 > items.length - visibleCount) {
                        scrollOffset = (byte) (items.length - visibleCount);
                    } else if (selected > scrollOffset + visibleCount - 1) {
                        scrollOffset++;
                    }
                } else {
                    // Past the last item the selection wraps to the top.
                    selected = 0;
                    scrollOffset = 0;
                }
                ((BaseCanvas) GameScreen.instance).selectionChanged();
                break;
        }

        // Recomputed on every call, even when no listed key was pressed, from the row's place in
        // the window.
        cursorY = (short) (startX + (selected - scrollOffset) * itemPitch -
                (padding >> 1) - (((BaseCanvas) GameScreen.instance).getFontHeight() - itemPitch >> 1));

        if (showCursor) updateCursor();
    }

    /**
     * ids run parallel to the labels passed to configure.
     */
    public final int getSelectedId() {
        return itemIds[selected];
    }

    public final void paint(Graphics g) {
        GameScreen.instance.selectFont(2);

        // Inset mode trims 3 pixels from each side.
        if (insetClip) {
            g.setClip(areaX + 3, areaY, areaWidth - 6, areaHeight);
        } else {
            g.setClip(areaX, areaY, areaWidth, areaHeight);
        }

        // The bar is filled before the labels so the white text draws over it.
        g.setColor(0x273889);
        g.fillRect(areaX, cursorY, areaWidth, ((BaseCanvas) GameScreen.instance).getFontHeight());
        g.setColor(0xffffff);

        // Only visibleCount rows starting at scrollOffset are drawn.
        for (int i = 0; i < visibleCount; i++) {
            ((BaseCanvas) GameScreen.instance).drawString(g, items[scrollOffset + i], itemYs[scrollOffset + i], startX + i * itemPitch, 0);

            if (showCursor) {
                GameScreen.menuArrows[2].draw(g, cursorCoords[0], cursorCoords[2], 0);
                GameScreen.menuArrows[3].draw(g, cursorCoords[1], cursorCoords[2], 0);
            }
        }

        if (scrollable && showArrows) {
            // Each arrow shows only when more items lie past that edge.
            if (scrollOffset > 0) {
                GameScreen.menuArrows[0].draw(g, arrowCoords[0], arrowCoords[1], 0);
            }
            if (scrollOffset + visibleCount < items.length) {
                GameScreen.menuArrows[1].draw(g, arrowCoords[0], arrowCoords[2], 0);
            }
        }

        // Resets the clip to a fixed 128 by 128 area instead of restoring the previous one.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Places the left arrow its width plus 3 pixels left of the selected label and the right arrow
     * 1 pixel past the label's end. Both sit at the row top plus half the font height, less the
     * padding, plus 1.
     */
    private void updateCursor() {
        GameScreen.instance.selectFont(2);

        cursorCoords[0] = (short) (areaX + (areaWidth - ((BaseCanvas) GameScreen.instance).getStringWidth(items[selected]) >> 1) -
                GameScreen.menuArrows[2].width - 3);

        cursorCoords[1] = (short) (areaX + (areaWidth - ((BaseCanvas) GameScreen.instance).getStringWidth(items[selected]) >> 1) +
                ((BaseCanvas) GameScreen.instance).getStringWidth(items[selected]) + 1);

        cursorCoords[2] = (short) (startX + (selected - scrollOffset) * itemPitch +
                (((BaseCanvas) GameScreen.instance).getFontHeight() >> 1) -
                (itemPitch - ((BaseCanvas) GameScreen.instance).getFontHeight()) + 1);
    }
}
