/*
 * Draws and measures text either through a MIDP system Font (mode 0) or through glyphs cut from a
 * PNG sheet described by a '.be' metrics resource (modes 1 to 3). The resource constructor reads
 * the metrics into parallel per-glyph arrays, then loads the sheet: modes 1 and 3 keep the whole
 * sheet and cut glyphs at draw time, while mode 2 copies each glyph into its own RGB image up
 * front. drawChars and measureChars apply the same advance rule, so a measured width matches the
 * drawn one, and both rely on glyphIndex to map a character to its slot in the glyph arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

    /**
     * Colour set on the Graphics for the system-font path of drawChars, with the caller's colour
     * restored afterwards.
     */
    private int color;
    private int height;
    private int spacing;
    private int glyphCount;
    /**
     * codeMap and indexMap are filled together with glyphCount entries: codeMap holds character
     * codes in merged order, and indexMap holds baseIndex + 1 for a base glyph or -(aliasIndex +
     * 1) for an alias, so zero never occurs and the sign tells the two kinds apart.
     */
    private int codeMap[];
    private int indexMap[];
    /**
     * Per-base-glyph metrics indexed like chars: sheet position, size, vertical offset and the
     * further bytes of each glyph record.
     */
    private short glyphX[];
    private short glyphY[];
    private byte glyphWidth[];
    private byte glyphHeight[];
    private byte glyphKerning[];
    private byte glyphYOffset[];
    private byte glyphFlags[];
    private byte aliasBase[];
    private byte aliasCode[];
    /**
     * Base glyph characters in resource order; a character's position here is its index into the
     * glyph arrays.
     */
    public char[] chars;
    private Font systemFont;
    private Image sheet;
    private Image[] glyphImages;
    /**
     * 0 uses systemFont, 1 draws sheet regions, 2 draws pre-cut images, 3 draws the whole sheet
     * through a clip.
     */
    private int fontMode;

    public BitmapFont(Font font) {
        fontMode=0;
        systemFont=font;
    }

    public BitmapFont(int mode, String name, MIDlet midlet) {
        this(mode, name, midlet, null);
    }

    /**
     * As above, with palette (a PLTE payload and its CRC) put in place of the sheet's own PLTE
     * when it is not null.
     */
    public BitmapFont(int mode, String name, MIDlet midlet, byte[] palette) {
        fontMode=mode;
        try {
            DataInputStream in;
            in = new DataInputStream(midlet.getClass().getResourceAsStream((new StringBuffer()).append("/").append(name).append(".be").toString()));


            // The first five header bytes and the byte after spacing are read only to advance the
            // stream.
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            height = in.readUnsignedByte();
            spacing = in.readByte();
            in.readByte();
            int baseCount = in.readUnsignedShort();
            int aliasCount = in.readUnsignedShort();
            // Aliases get slots only in the merged maps; the metric arrays are sized for base
            // glyphs alone.
            glyphCount = baseCount + aliasCount;
            codeMap = new int[glyphCount];
            indexMap = new int[glyphCount];
            glyphX = new short[baseCount];
            glyphY = new short[baseCount];
            glyphWidth = new byte[baseCount];
            glyphHeight = new byte[baseCount];
            glyphKerning = new byte[baseCount];
            glyphYOffset = new byte[baseCount];
            glyphFlags = new byte[baseCount];
            aliasBase = new byte[aliasCount];
            aliasCode = new byte[aliasCount];
            // glyphIndex and the mode-2 loop index the baseCount-sized arrays by positions in this
            // string, which relies on its length matching baseCount.
            chars = in.readUTF().toCharArray();
            for (int n = 0; n < baseCount; n++) {
                glyphX[n] = in.readShort();
                glyphY[n] = in.readShort();
                glyphWidth[n] = (byte)in.readByte();
                glyphHeight[n] = (byte)in.readByte();
                glyphKerning[n] = in.readByte();
                glyphYOffset[n] = in.readByte();
                glyphFlags[n] = in.readByte();
                // The eighth byte of each 8-byte glyph record is skipped.
                in.readByte();
            }

            char aliasChars[] = in.readUTF().toCharArray();
            for (int n = 0; n < aliasCount; n++) {
                aliasBase[n] = (byte)in.readByte();
                aliasCode[n] = (byte)in.readByte();
            }

            // merge the base and alias characters into one sorted code table
            int baseIndex = 0;
            int slot = 0;
            int aliasIndex = 0;
            // Two-way merge: a base character is taken when aliases are used up or it sorts below
            // the next alias, so ties go to the alias, and the result is sorted only if both
            // strings are. Example: chars "AC" and aliases "B" give codeMap A, B, C and indexMap
            // 1, -1, 2.
            for (slot = 0; slot < glyphCount; slot++)
                if (aliasIndex == aliasCount || (baseIndex < baseCount) && chars[baseIndex] < aliasChars[aliasIndex]) {
                    indexMap[slot] = baseIndex + 1;
                    codeMap[slot] = chars[baseIndex++];
                } else {
                    indexMap[slot] = -aliasIndex - 1;
                    codeMap[slot] = aliasChars[aliasIndex++];
                }
            in.close();
        } catch (IOException e) {
        }
        // Read errors above are swallowed and the sheet is still loaded for bitmap modes; a
        // failure there leaves sheet or glyphImages null.
        if (mode == 1 || mode == 3)
            try {
                sheet = loadSheet(midlet, (new StringBuffer()).append("/").append(name).append(".png").toString(), palette);
            } catch (IOException e) {
            }
        else
        if (mode == 2)
            try {
                Image image = loadSheet(midlet, (new StringBuffer()).append("/").append(name).append(".png").toString(), palette);
                glyphImages = new Image[glyphCount];
                for (int n = 0; n < chars.length; n++) {
                        // Each glyph's pixels are copied out of the sheet with getRGB and wrapped
                        // in an alpha-enabled image, so mode 2 drawing needs no clip or region
                        // call.
                        int [] argb = new int [glyphWidth[n] * glyphHeight[n]];
                        image.getRGB( argb, 0, glyphWidth[n], glyphX[n], glyphY[n], glyphWidth[n], glyphHeight[n] );
                        glyphImages[ n ] = Image.createRGBImage( argb, glyphWidth[n], glyphHeight[n], true );
                }
            } catch (IOException e) {
            }
    }

    /**
     * Without a palette the PNG is loaded by name; otherwise the raw bytes are read, the PLTE
     * chunk data is overwritten in place and the image is decoded from the patched buffer.
     */
    private static Image loadSheet(MIDlet midlet, String name, byte[] palette) throws IOException {
        if (palette == null)
            return Image.createImage(name);
        DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(name));
        byte[] png = new byte[in.available()];
        in.readFully(png);
        in.close();
        // Walks the chunks after the 8-byte signature to the PLTE payload.
        for (int off = 8; off + 8 <= png.length; ) {
            // The chunk length is a big-endian 32-bit value and the chunk type follows at off + 4.
            int size = ((png[off] & 255) << 24) | ((png[off + 1] & 255) << 16) | ((png[off + 2] & 255) << 8) | (png[off + 3] & 255);
            if (png[off + 4] == 'P' && png[off + 5] == 'L' && png[off + 6] == 'T' && png[off + 7] == 'E') {
                // Copies at most size + 4 bytes, the payload plus its CRC, so a shorter palette
                // patches only the start and a longer one cannot spill into the next chunk.
                System.arraycopy(palette, 0, png, off + 8, Math.min(palette.length, size + 4));
                break;
            }
            // Each chunk spans its length plus 12 bytes for the length, type and CRC fields;
            // example: a 13-byte IHDR at offset 8 moves off to 33. If no PLTE is found, the bytes
            // are decoded unchanged.
            off += size + 12;
        }
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Draws text[start..end). In mode 0 the Graphics colour and font are swapped in and restored
     * afterwards, and anchor applies only there; bitmap modes place each glyph top-left at y plus
     * its yOffset.
     */
    public final void drawChars(Graphics g, char text[], int start, int end, int x, int y, int anchor) {
        if (fontMode==0) {
            int oldColor = g.getColor();
            Font oldFont = g.getFont();
            g.setColor(color);
            g.setFont(systemFont);
            g.drawChars(text, start, end - start, x, y, anchor);
            g.setColor(oldColor);
            g.setFont(oldFont);
            return;
        }
        for (int n = start; n < end; n++)
        if (text[n] == ' ') {
                // A space draws nothing and advances 2 pixels, the same amount measureChars
                // counts.
                x += 2;
        } else {
                int index = glyphIndex(text[n]);
                drawGlyph(g, text[n], x, y + glyphYOffset[index], 20);
                // The advance is glyph width plus spacing, and spacing was read as a signed byte,
                // so it can tighten the text.
                x += glyphWidth[index] + spacing;
            }
    }

    /**
     * Draws one glyph with its top-left at (px, py) using the strategy chosen by fontMode; the
     * anchor argument is used only in mode 0.
     */
    private void drawGlyph(Graphics g, char ch, int px, int py, int anchor) {
        if (fontMode == 0) {
            g.drawChar(ch, px, py, anchor);
            return;
        }
        if (fontMode == 2) {
            g.drawImage(glyphImages[glyphIndex(ch)], px, py, 20);
            return;
        }
        if (fontMode == 1) {
            int index = glyphIndex(ch);
            g.drawRegion(sheet, glyphX[index], glyphY[index], glyphWidth[index], glyphHeight[index], 0, px, py, 0);
            return;
        } else
        if (fontMode == 3) {
            int index = glyphIndex(ch);
            // Mode 3 saves the clip, narrows it to the glyph cell and draws the whole sheet
            // shifted so the glyph lands at (px, py); clipRect intersects, so a glyph outside the
            // old clip stays hidden, and the old clip is restored afterwards.
            int x=g.getClipX();
            int y=g.getClipY();
            int width=g.getClipWidth();
            int height=g.getClipHeight();
            g.clipRect(px, py, glyphWidth[index], glyphHeight[index]);
            g.drawImage(sheet, px-glyphX[index], py-glyphY[index], 0);
            g.setClip(x,y,width,height);
        }
    }

    /**
     * Linear search over chars; an unknown character falls back to glyph 0 instead of failing.
     */
    private int glyphIndex(char c) {
        for (int i = 0; i < chars.length; i++)
            if (c == chars[i])
                return i;

        return 0;
    }

    /**
     * Sums the same per-character advance as drawChars. Example: widths 5 and 6 for 'a' and 'b'
     * with spacing 1 make "a b" measure 6 + 2 + 7 = 15.
     */
    public final int measureChars(char text[], int start, int end) {
        if (fontMode==0) {
            return systemFont.charsWidth(text, start, end - start);
        }
        int total = 0;
        for (int n = start; n < end; n++){
        if (text[n] == ' ') {
            total+=2;
        } else
            total += glyphWidth[glyphIndex(text[n])] + spacing;
        }
        return total;
    }

    /**
     * Bitmap modes return the height byte from the resource header.
     */
    public final int getLineHeight() {
        if (fontMode==0)
            return systemFont.getHeight();
        else
            return height;
    }

}
