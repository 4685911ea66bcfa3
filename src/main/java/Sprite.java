/*
 * Wraps one image with a drawing offset and size and draws it at an anchor point. It can mirror
 * the image through DirectUtils flip modes and trim its edges with a temporary clip. Mirroring
 * moves the offset to the opposite side of the anchor, so the flipped image covers the mirrored
 * area.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // DirectGraphics flip flags, indexed by flip bits (1 = vertical, 2 = horizontal)
    public static final short[] flipModes = {0, 16384, 8192, 24576};

    public Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short cropX;
    public short cropY;
    public short cropWidth;
    public short cropHeight;

    public Sprite(Image img){
        image = img;
    }

    /**
     * values holds ten numbers: offset x/y, anchor x/y, size, then crop x/y/width/height. The image
     * becomes a width by height copy of the old one shifted by the anchor, so a second call crops
     * the already cropped image.
     */
    public final void setFrameData(short[] values){
        offsetX = values[0];
        offsetY = values[1];
        short ax = values[2];
        short ay = values[3];
        width = values[4];
        height = values[5];
        cropX = values[6];
        cropY = values[7];
        cropWidth = values[8];
        cropHeight = values[9];

        Image old = image;
        image = DirectUtils.createImage(width, height, 16711935);
        image.getGraphics().drawImage(old, -ax, -ay, 20);
    }

    public final void draw(Graphics g, int x, int y, int flip){
        // With offsetX 2 and width 10, the image draws at x+2 unflipped and at x-12 when flipped
        // horizontally.
        x = x + (((flip & 2) != 0 ? -(offsetX + width) : offsetX));
        y = y + (((flip & 1) != 0 ? -(offsetY + height) : offsetY));

        // flip must be 0 to 3, since it indexes flipModes; 0 takes the plain drawImage path.
        if (flip == 0) {
            g.drawImage(image, x, y, 20);
        } else {
            DirectUtils.getDirectGraphics(g).drawImage(image, x, y, 20, flipModes[flip]);
        }
    }

    public final void drawClipped(Graphics g, int x, int y, int flip, int left, int top, int right, int bottom){
        // All-zero trims skip saving and restoring the clip.
        if (left != 0 || top != 0 || right != 0 || bottom != 0) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();

            // Under a horizontal flip the right trim lands on the screen's left edge, and under a
            // vertical flip the bottom trim lands on top. clipRect intersects with the current
            // clip, which is restored after drawing.
            g.clipRect(x + getFlippedX(flip) + ((flip & 2) != 0 ? right : left),
                    y + getFlippedY(flip) + ((flip & 1) != 0 ? bottom : top),
                    width - (left + right), height - (top + bottom));

            draw(g, x, y, flip);
            g.setClip(cx, cy, cw, ch);
            return;
        }
        draw(g, x, y, flip);
    }

    private int getFlippedX(int flip){
        return (flip & 2) == 0 ? offsetX : -(offsetX + width);
    }

    private int getFlippedY(int flip){
        return (flip & 1) == 0 ? offsetY : -(offsetY + height);
    }
}
