/*
 * Drives a MIDP game canvas on its own thread, reading assets from archive resources, saving byte
 * arrays in record stores, tracking keys per frame and playing sprite animations. showNotify
 * starts run(), which settles queued hide/show events, measures frameDelta, then calls the
 * subclass's update() and paintScene(). Asset ids hold an archive number above bit 10 and a chunk
 * index below it, and selectArchive loads that archive before any chunk is read. loadBank fills
 * parallel per-bank tables that the animation and draw methods index. Key events fill a buffer
 * that beginKeyFrame swaps in for reading.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply update() and paintScene(). The fields below are touched both by the game
 * thread in run() and by platform callbacks such as keyPressed and hideNotify, so some key methods
 * are synchronized and the event fields are volatile, letting the two threads see each other's
 * writes.
 */
public abstract class SpriteGameCanvas extends GameCanvas implements Runnable {
    protected BitmapFont yellowFont;
    protected BitmapFont whiteFont;
    protected BitmapFont bigFont;
    /**
     * Every text measuring and drawing method below calls into currentFont, so it must refer to a
     * loaded font before any of them runs.
     */
    protected BitmapFont currentFont;
    /**
     * While true, key presses and releases whose code equals keyMap[27] are dropped before they
     * reach the key state.
     */
    public static boolean backKeyBlocked = false;
    /**
     * Time stamp of the previous frame in milliseconds; run() subtracts it from the current time
     * to get frameDelta.
     */
    private long lastFrameTime;
    private MIDlet midlet;

    /**
     * The yellow font reuses the white glyph file with palette bytes read from /yellowpalette.pal.
     * If that read throws, yellowFont stays unset while the white and big fonts still load.
     */
    public final void loadFonts() {
        try {
            DataInputStream stream = new DataInputStream((midlet.getClass()).getResourceAsStream("/yellowpalette.pal"));
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            yellowFont = new BitmapFont(2, "whiteFont.gtf", midlet, buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        whiteFont = new BitmapFont(2, "whiteFont.gtf", midlet);
        bigFont = new BitmapFont(2, "bigfont.gtf", midlet);
    }

    /**
     * Receives Graphics already translated to the play area and clipped to its size.
     */
    public abstract void paintScene(Graphics g);

    /**
     * Called by run() once per shown frame, before painting; getFrameDelta gives the time step.
     */
    public abstract void update();

    /**
     * Returns the parsed value, or defaultValue when parsing throws for any reason, including null
     * or non-numeric text: "12" gives 12, "x" gives the default.
     */
    public static int parseIntOr(String text, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(text);
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    /**
     * Passing null makes writeRecordStore delete the slot's store without recreating it; the
     * result is also true when no such store existed.
     */
    public final boolean clearSaveSlot(int slot) {
        return writeRecordStore(slot, null);
    }

    /**
     * The store is named by the slot's decimal text, so slot -9 opens "-9". All records are joined
     * in id order into one exact-size array, undoing the split done by writeRecordStore. A missing
     * store (opened without create) or any read failure returns null, while an existing store with
     * no records returns an empty array.
     */
    public static byte[] readRecordStore(int slot) {
        RecordStore rs = null;

        byte[] buffer = null;
        try {
            String id = String.valueOf(slot);
            rs = RecordStore.openRecordStore(id, false);
            int n = rs.getNumRecords();
            int size = 0;
            // First pass sums the record sizes so the buffer is exactly large enough.
            for (int i = 1; i <= n; i++)
                size += rs.getRecordSize(i);
            buffer = new byte[size];
            int offset = 0;
            // getRecord returns the number of bytes copied, which advances the write offset for
            // the next record.
            for (int i = 1; i <= n; i++)
                offset += rs.getRecord(i, buffer, offset);
        } catch (Throwable t) {
            buffer = null;
        }
        // Closing has its own try so a failure there does not discard data already read.
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Throwable t) {
        }
        return buffer;
    }

    /**
     * Any existing store for the slot is deleted first, so a shorter write leaves no stale records
     * behind; the data is then split in order into records of at most MAX_RECORD_SIZE bytes.
     * Returns false if any step throws, in which case the old store may already be gone.
     */
    public static boolean writeRecordStore(int slot, byte[] data) {
        String id = String.valueOf(slot);
        RecordStore rs = null;


        boolean ok = true;
        try {
            // listRecordStores yields null when the suite has no stores, hence the check.
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (id.equals(names[i])) {
                        RecordStore.deleteRecordStore(id);
                        break;
                    }
                }
            }
            if (data != null) {
                rs = RecordStore.openRecordStore(id, true);
                final int MAX_RECORD_SIZE = 362496;
                // Ceiling division gives the record count: 362497 bytes make 2 records, the second
                // holding 1 byte. Empty data makes 0 records, leaving an empty store that
                // readRecordStore returns as a zero-length array.
                int num = (data.length + MAX_RECORD_SIZE - 1) / MAX_RECORD_SIZE;
                int pos = 0;
                for (int i = 1; i <= num; i++) {
                    int size = data.length - pos;
                    if (size > MAX_RECORD_SIZE)
                        size = MAX_RECORD_SIZE;
                    rs.addRecord(data, pos, size);
                    pos += size;
                }
            }
        } catch (Throwable t) {
            ok = false;
        }
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Throwable t) {
        }
        return ok;
    }

    // Reads the three settings flags from store -9, creating it with all flags set if missing or malformed.
    final synchronized void loadSettings(boolean reload) {
        // settingsLoaded makes the load happen once per instance; later calls return without
        // reading.
        if (!settingsLoaded) {
            settingsLoaded = true;
            byte[] flags = readRecordStore(-9);
            if (flags == null || flags.length != 3) {
                flags = new byte[]{-1, -1, -1};
                writeRecordStore(-9, flags);
            }
            // While the canvas is hidden, setPendingEvent has already muted soundEnabled and saved
            // the old value, so the stored flag goes into savedSound, which run() restores on
            // resume, instead of undoing the mute.
            if (wasHidden) {
                savedSound = flags[0] != 0;
            } else {
                soundEnabled = flags[0] != 0;
            }
            vibrateEnabled = flags[1] != 0;
            flashEnabled = flags[2] != 0;
        }
    }

    public final Sprite[] loadSprites(int id) {
        return parseSprites(id, null);
    }

    /**
     * Chunk layout: a char image id, one ignored byte, a short header length, a char field mask, a
     * char sprite count, then headerLen - 4 bytes of field data. Each sprite gets ten short values
     * passed to setFrameData, with absent fields as 0. Returns null if reading or decoding throws.
     */
    public final Sprite[] parseSprites(int id, byte[] palette) {
        Sprite[] sprites = null;
        try {
            DataInputStream stream = openChunk(id);
            char imageId = stream.readChar();
            stream.readByte();
            int headerLen = stream.readShort();
            // headerLen counts the mask and count chars, so 4 bytes are subtracted to get the
            // field data length.
            byte[] buf = new byte[headerLen - 4];
            char fieldMask = stream.readChar();
            char count = stream.readChar();
            stream.readFully(buf);
            // Scratch array kept across calls; only its first 16 entries are written here.
            if (bitFlags == null)
                bitFlags = new boolean[17];
            // Only the low 12 bits of the count are the sprite count.
            int spriteCount = count & 0xfff;
            {
                int mask = fieldMask;
                // A clear mask bit a sets bitFlags[a] to true.
                for (int a = 0; a < 16; a++, mask >>= 1)
                    bitFlags[a] = (mask & 1) == 0;
            }
            int n = 5;
            int k = 0;
            int[] fieldSizes = new int[10];
            // Ten fields in three groups of 2, 4 and 4. bitFlags[b] enables group b; each field of
            // an enabled group takes the next flag from index 5 on, true meaning 2 bytes and false
            // 1 byte. Disabled groups take no flags, so with group 1 off, group 0 uses flags 5 and
            // 6 and group 2 uses 7 to 10.
            for (int b = 0; b < 3; b++)
                for (int c = 0, d = b != 0 ? 4 : 2; c < d; c++)
                    fieldSizes[k++] = bitFlags[b] ? ((bitFlags[n++]) ? 2 : 1) : 0;
            // The image is decoded once and shared by every sprite of the chunk.
            Image image = decodeImage(imageId, palette);
            short[] values = new short[fieldSizes.length];
            int offset;
            sprites = new Sprite[spriteCount];
            // Field data is stored field by field: each present field holds the values of all
            // sprites in a row, width bytes each.
            for (int i = 0; i < spriteCount; i++) {
                sprites[i] = new Sprite(image);
                offset = 0;
                for (int j = 0; j < values.length; j++) {
                    int x = 0;
                    int shift = fieldSizes[j] - 1;
                    if (shift >= 0) {
                        // offset is the start of field j's run, so sprite i's value sits at offset
                        // + i * width, with shift 0 for one byte and 1 for two.
                        int off = offset + (i << shift);
                        if (shift == 0) {
                            x = buf[off];
                            // One-byte values keep their sign for fields 0, 1, 6 and 7 and are
                            // read unsigned for the rest.
                            if (j > 1 && j != 6 && j != 7)
                                x &= 255;
                        } else {
                            // Two-byte values are big-endian; the short cast below turns values of
                            // 32768 and up into negatives.
                            x = ((buf[off] & 255) << 8) | (buf[off + 1] & 255);
                        }
                        // Moves to the next field's run: off + (count - i) * width equals offset +
                        // count * width. With 3 sprites of width 2 and i = 1, off is offset + 2
                        // and the next run starts at offset + 6.
                        offset = off + ((spriteCount - i) << shift);
                    }
                    values[j] = (short) x;
                }
                sprites[i].setFrameData(values);
            }
        } catch (Exception e) {
            sprites = null;
        }
        return sprites;
    }

    public final Image loadImage(int id) {
        return decodeImage(id, null);
    }

    /**
     * swapPalette runs before and after createImage with the same arguments; because it exchanges
     * bytes, the second call restores both archiveData and the caller's palette array. A null
     * palette decodes the chunk unchanged.
     */
    private Image decodeImage(int id, byte[] palette) {
        Image image = null;
        selectArchive(id);
        // The low 10 bits index the chunk within the selected archive.
        int chunkID = id & 0x3ff;
        int off = chunkOffset(chunkID);
        swapPalette(archiveData, off, palette);
        image = Image.createImage(archiveData, off, chunkSizes[chunkID]);
        swapPalette(archiveData, off, palette);
        return image;
    }

    /**
     * Exchanges palette.length bytes starting at the palette data found by findPaletteLength,
     * which leaves paletteOffset relative to off. If locating throws, nothing is swapped.
     */
    private void swapPalette(byte[] buf, int off, byte[] palette) {
        if (palette != null) {
            // This stream over the rest of the buffer only walks the chunk headers; the swap
            // itself writes buf directly.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buf, off, buf.length - off));
            try {
                findPaletteLength(stream);
                int i = 0;
                off += paletteOffset;
                while (i < palette.length) {
                    byte tmp = buf[off];
                    buf[off++] = palette[i];
                    palette[i++] = tmp;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the palette data followed by its 4 CRC bytes, the layout writeCrc32 rewrites; null
     * if no palette entry is found or reading fails.
     */
    public final byte[] readPalette(int id) {
        byte[] buf = null;
        DataInputStream stream = openChunk(id);
        try {
            int length = findPaletteLength(stream);
            if (length >= 0) {
                // The stream already sits after the type field, so length + 4 bytes covers the
                // data and its CRC.
                buf = new byte[length + 4];
                stream.readFully(buf);
            }
        } catch (Exception e) {
        }
        return buf;
    }

    /**
     * Walks PNG-style chunks after an 8-byte signature, each with a 4-byte length, a 4-byte type,
     * data and a 4-byte CRC. Returns the length of the chunk typed PNG_CHUNK_PLTE, leaving the
     * stream at its data and paletteOffset equal to the bytes consumed; returns -1 on
     * PNG_CHUNK_IEND, and throws at end of data if neither appears.
     */
    private int findPaletteLength(DataInputStream stream) throws IOException {
        stream.skip(8L);
        paletteOffset = 8;
        final int PNG_CHUNK_PLTE = 1347179589;
        final int PNG_CHUNK_IEND = 1229278788;
        while (true) {
            int size = stream.readInt();
            int type = stream.readInt();
            paletteOffset += 8;
            if (PNG_CHUNK_PLTE == type) {
                return size;
            }
            if (PNG_CHUNK_IEND == type) {
                return -1;
            }
            // Skips the data plus CRC of a non-matching chunk and counts them in paletteOffset.
            stream.skip(size + 4);
            paletteOffset += size + 4;
        }
    }

    /**
     * Returns a fresh array, so callers may change it without touching archiveData.
     */
    public final byte[] copyChunk(int id) {
        selectArchive(id);
        int chunkID = id & 0x3ff;
        byte[] buf = new byte[chunkSizes[chunkID]];
        System.arraycopy(archiveData, chunkOffset(chunkID), buf, 0, buf.length);
        return buf;
    }

    /**
     * The stream is bounded to the chunk, so reads past its end throw EOFException.
     */
    private DataInputStream openChunk(int id) {
        selectArchive(id);
        int chunkID = id & 0x3ff;
        return new DataInputStream(new ByteArrayInputStream(archiveData, chunkOffset(chunkID), chunkSizes[chunkID]));
    }

    /**
     * Chunks lie back to back, so the offset is the sum of earlier sizes: sizes {10, 20, 5} give
     * chunk 2 an offset of 30. Cost grows with the index.
     */
    private int chunkOffset(int id) {
        int off = 0;
        while (--id >= 0)
            off += chunkSizes[id];
        return off;
    }

    /**
     * id >> 10 is the archive number; 0 keeps whatever archive is loaded, and a number equal to
     * currentArchive does nothing. A positive number loads the resource named by its decimal text,
     * so id 2051 selects archive 2, chunk 3. A negative number clears the tables.
     */
    private void selectArchive(int id) {
        if ((id = id >> 10) != 0 && id != currentArchive) {
            if (id > 0) {
                try {
                    DataInputStream stream = new DataInputStream((this.getClass()).getResourceAsStream(new StringBuffer().append("").append(id).toString()));
                    loadChunkTables(stream);
                    stream.close();
                } catch (Exception e) {
                }
            } else {
                loadChunkTables(null);
            }
            // currentArchive is recorded even if loading threw, so the same archive is not loaded
            // again on the next call.
            currentArchive = id;
        }
    }

    /**
     * Archive layout: one byte whose low bit picks 2- or 4-byte size entries, a char count, count
     * big-endian sizes, count flag bytes, an int data length, then that many bytes of chunk data.
     * Returns false on a null stream or any read failure, leaving the tables null or partly
     * filled.
     */
    private boolean loadChunkTables(DataInputStream stream) {
        chunkSizes = null;
        chunkFlags = null;
        archiveData = null;
        if (stream == null) {
            currentArchive = -1;
            return false;
        } else {
            currentArchive = 0;
            boolean ok = true;
            try {
                // Shift binds looser than addition, so this is (1 + bit) << 1: bit 0 gives 2 bytes
                // per size, bit 1 gives 4.
                int step = 1 + (stream.read() & 1) << 1;
                char count = stream.readChar();
                byte[] buf = new byte[step * count];
                stream.readFully(buf);
                chunkSizes = new int[count];
                int k = 0;
                int i = 0;
                while (i < count) {
                    // Builds each size big-endian; j << 3 turns the byte position into a bit
                    // shift, so with step 2 the first byte lands in bits 8-15.
                    for (int j = step - 1; j >= 0; j--)
                        chunkSizes[i] |= (255 & buf[k++]) << (j << 3);
                    i++;
                }
                chunkFlags = new byte[count];
                stream.readFully(chunkFlags);
                archiveData = new byte[stream.readInt()];
                stream.readFully(archiveData);
            } catch (Exception e) {
                ok = false;
            }
            return ok;
        }
    }

    public static String decodeString(byte[] buf) {
        return decodeUtf8(buf, 0, buf.length);
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars. The result array is sized to
     * length because the decoded text never has more chars than bytes.
     */
    private static String decodeUtf8(byte[] buf, int offset, int length) {
        char[] res = new char[length];
        int rl = 0;
        int i = 0;
        int c;
        // Fast path that copies leading bytes up to 127 until the first larger one.
        for (; i < length && (c = buf[offset + i] & 255) <= 127; res[rl++] = (char) c)
            i++;
        while (i < length) {
            switch ((c = buf[offset + i] & 255) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    i++;
                    res[rl++] = (char) c;
                    break;
                case 12:
                // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                case 13: {
                    i += 2;
                    int t1 = buf[offset + i - 1];
                    res[rl++] = (char) ((c & 31) << 6 | t1 & 63);
                    break;
                }
                // Three-byte form: 0xE2 0x82 0xAC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                case 14: {
                    i += 3;
                    int t1 = buf[offset + i - 2];
                    int t2 = buf[offset + i - 1];
                    res[rl++] = (char) ((c & 15) << 12 | (t1 & 63) << 6 | t2 & 63);
                }
            }
        }
        return new String(res, 0, rl);
    }

    /**
     * Concatenated chunk data of the selected archive; chunkSizes holds each chunk's size, which
     * chunkOffset sums.
     */
    private byte[] archiveData;
    /**
     * -1 means no archive has been loaded, so the first positive archive number always triggers a
     * load.
     */
    private int currentArchive = -1;
    private int[] chunkSizes;
    private byte[] chunkFlags;
    private boolean[] bitFlags;
    /**
     * Set by findPaletteLength to the palette data's position from the chunk start, then read by
     * swapPalette.
     */
    private int paletteOffset;

    /**
     * Looks up name id in the table filled by loadNames; nameOffsets has one more entry than there
     * are names, so entry id + 1 marks where name id ends. Returns null if decoding throws.
     */
    public final String getName(int id) {
        int off = nameOffsets[id];
        int len = nameOffsets[id + 1] - off;
        if (nameOffsets[0] != 0)
            len -= 2;
        String name = null;
        try {
            name = decodeUtf8(nameBytes, off, len);
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * Id -1 only clears the table. The chunk holds a short name count followed, for each name, by
     * a short byte length and that many UTF-8 bytes.
     */
    public final void loadNames(int id) {
        nameBytes = null;
        nameOffsets = null;
        if (id == -1)
            return;
        try {
            DataInputStream stream = openChunk(id);
            nameOffsets = new char[stream.readShort() + 1];
            int size = chunkSizes[id & 0x3ff];
            // The chunk size minus 2 bytes for the count and 2 per length field leaves exactly the
            // name bytes. Three names of 5, 0 and 4 bytes make a 17-byte chunk, a 9-byte nameBytes
            // and offsets 0, 5, 5, 9.
            nameBytes = new byte[size - (nameOffsets.length << 1)];
            char offset = 0;
            int i;
            for (i = 0; i < nameOffsets.length - 1; i++) {
                nameOffsets[i] = offset;
                short len = stream.readShort();
                if (len > 0)
                    stream.readFully(nameBytes, offset, len);
                offset += len;
            }
            nameOffsets[i] = offset;
        } catch (Exception e) {
        }
    }

    private byte[] nameBytes;
    private char[] nameOffsets;
    private char[] charBuffer;

    /**
     * Grows the shared scratch buffer only when too small; the width and drawing methods all reuse
     * it.
     */
    private void ensureCharBuffer(int len) {
        if (charBuffer == null || charBuffer.length < len)
            charBuffer = new char[len];
    }

    public final int stringWidth(String str) {
        return substringWidth(str, 0, str.length());
    }

    /**
     * Copies count chars from offset into the scratch buffer and measures them with the current
     * font.
     */
    public final int substringWidth(String str, int offset, int count) {
        ensureCharBuffer(count);
        for (int i = 0; i < count; i++)
            charBuffer[i] = str.charAt(offset + i);
        return charsWidth(charBuffer, 0, count);
    }

    public final int charWidth(char ch) {
        ensureCharBuffer(1);
        charBuffer[0] = ch;
        return charsWidth(charBuffer, 0, 1);
    }

    /**
     * Callers always fill the buffer from index 0, so measuring starts there.
     */
    private int charsWidth(char[] buf, int offset, int count) {
        return currentFont.measureChars(buf, 0, count);
    }

    public final int getTextHeight() {
        return currentFont.getLineHeight();
    }

    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        drawStringRange(g, str, 0, str.length(), x, y, anchor);
    }

    /**
     * Same copying as substringWidth, then the current font draws the chars at x, y with the given
     * anchor.
     */
    public final void drawStringRange(Graphics g, String str, int offset, int count, int x, int y, int anchor) {
        ensureCharBuffer(count);
        for (int i = 0; i < count; i++)
            charBuffer[i] = str.charAt(offset + i);
        currentFont.drawChars(g, charBuffer, 0, count, x, y, anchor);
    }

    public static Image createRgbImage(int[] rgb, int width, int height, boolean alpha) {
        return Image.createRGBImage(rgb, width, height, alpha);
    }

    private static int[] crcTable;

    // Rewrites the trailing four bytes with the CRC-32 of "PLTE" followed by the rest of the buffer.
    public static void writeCrc32(byte[] png) {
        // The table is built on first use and kept in a static field for later calls.
        if (crcTable == null) {
            crcTable = new int[256];
            // The standard CRC-32 table (reflected polynomial 0xEDB88320) that PNG chunks use.
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                crcTable[i] = c;
            }
        }
        // The register starts as all ones and is inverted after the loop.
        int crc = -1;
        // The last four bytes hold the CRC and are not part of the checksummed data.
        int len = png.length - 4;
        byte[] data = new byte[len + 4];
        data[0] = 'P';
        data[1] = 'L';
        data[2] = 'T';
        data[3] = 'E';
        // A PNG chunk CRC covers the type as well as the data, so the type bytes precede a copy of
        // the data.
        System.arraycopy(png, 0, data, 4, len);
        for (int i = 0; i < data.length; i++)
            crc = crcTable[(data[i + 0] ^ crc) & 255] ^ (crc >>> 8);
        crc = ~crc;
        // The checksum is stored big-endian in the trailing four bytes.
        png[len] = (byte) (crc >> 24);
        png[len + 1] = (byte) (crc >> 16);
        png[len + 2] = (byte) (crc >> 8);
        png[len + 3] = (byte) crc;
    }

    /**
     * Each loaded bank owns row i of every table below, with i its position here. An entry keeps
     * the chunk id in its low 15 bits and uses the sign bit as the enabled mark set by setEnabled
     * and tested by compact.
     */
    private short[] activeIds;
    /**
     * Per animation: first frame index in bits 16 and up, a signed 6-bit loop count in bits 10-15,
     * the frame count in bits 0-9.
     */
    private int[][] spanTable;
    /**
     * Per frame: low 6 bits index the bank's duration table in extraData, bits 6-7 hold a display
     * priority.
     */
    private byte[][] frameSteps;
    /**
     * Per frame: pose index in bits 22 and up, signed 10-bit x offset in bits 12-21, signed 10-bit
     * y offset in bits 2-11; nonzero bits 0-1 turn on interpolation in stepAnimation.
     */
    private int[][] frameVectors;
    /**
     * Per group: start index of its entries in positionData and deltaData.
     */
    private char[][] indexMap;
    /**
     * Per pose: first part index in bits 16 and up, a second count in bits 8-15, and the part
     * count in bits 0-7 that computeBounds and drawFrames iterate.
     */
    private int[][] groupRanges;
    /**
     * Per part: sprite index in bits 22 and up, signed x offset in bits 12-21, signed y offset in
     * bits 2-11, flip flags in bits 0-1.
     */
    private int[][] groupIndices;
    /**
     * Per entry: a signed value in bits 21-31, a second signed value cut to 11 bits in bits 10-20,
     * and an unsigned value ORed into the low bits.
     */
    private int[][] positionData;
    /**
     * Per entry: the first value shifted left by 6 with the second ORed below it.
     */
    private char[][] deltaData;
    private char[][] extraData;
    /**
     * Stream of the chunk being parsed by loadBank; readUnsigned, readSigned and readBitfields
     * read from it.
     */
    private DataInputStream reader;

    /**
     * Appends one bank parsed from chunk id; an id already present, enabled or not, returns at
     * once. Every table gains a new last row at bankIndex by copying the old row references into
     * an array one longer.
     */
    public final void loadBank(int id) {
        if (activeIds != null)
            for (int i = 0; i < activeIds.length; i++)
                if (id == (activeIds[i] & 32767))
                    return;
        short[] tmp0 = new short[activeIds != null ? activeIds.length + 1 : 1];
        if (activeIds != null)
            System.arraycopy(activeIds, 0, tmp0, 0, activeIds.length);
        tmp0[activeIds != null ? activeIds.length : 0] = (short) id;
        activeIds = tmp0;
        int bankIndex = activeIds.length - 1;
        int i, j = 0, k;
        char count;
        try {
            int n;
            reader = openChunk(id);
            // The first byte of the chunk is skipped.
            reader.read();

            count = reader.readChar();

            int[][] tmp1 = new int[spanTable != null ? spanTable.length + 1 : 1][];
            if (spanTable != null)
                System.arraycopy(spanTable, 0, tmp1, 0, spanTable.length);
            tmp1[spanTable != null ? spanTable.length : 0] = new int[count];
            spanTable = tmp1;
            n = 0;
            int[] spans = spanTable[bankIndex];
            i = 0;
            // The running total n gives each animation its first frame: frame counts 3 and 5 yield
            // spans 0 << 16 | 3 and 3 << 16 | 5, with n = 8 frames in all.
            while (i < spans.length) {
                j = readUnsigned();
                spans[i++] = (n << 16) | j;
                n += j;
            }
            i = 0;
            // Loop counts come in a second pass, masked to 6 bits and placed in bits 10-15.
            while (i < count)
                spans[i++] |= (readSigned() & 63) << 10;
            byte[][] tmp2 = new byte[frameSteps != null ? frameSteps.length + 1 : 1][];
            if (frameSteps != null)
                System.arraycopy(frameSteps, 0, tmp2, 0, frameSteps.length);
            tmp2[frameSteps != null ? frameSteps.length : 0] = new byte[n];
            frameSteps = tmp2;
            byte[] steps = frameSteps[bankIndex];
            int[][] tmp3 = new int[frameVectors != null ? frameVectors.length + 1 : 1][];
            if (frameVectors != null)
                System.arraycopy(frameVectors, 0, tmp3, 0, frameVectors.length);
            tmp3[frameVectors != null ? frameVectors.length : 0] = new int[n];
            frameVectors = tmp3;
            int[] vectors = frameVectors[bankIndex];
            i = 0;
            // The low 8 bits of each frame value go to frameSteps and the rest into the low bits
            // of frameVectors, before readBitfields adds pose and offsets.
            while (i < n) {
                k = readUnsigned();
                steps[i] = (byte) k;
                vectors[i++] = k >> 8;
            }
            readBitfields(vectors);
            int numGroups = reader.readChar();

            char[][] tmp4 = new char[indexMap != null ? indexMap.length + 1 : 1][];
            if (indexMap != null)
                System.arraycopy(indexMap, 0, tmp4, 0, indexMap.length);
            tmp4[indexMap != null ? indexMap.length : 0] = new char[numGroups];
            indexMap = tmp4;

            int[][] tmp5 = new int[groupRanges != null ? groupRanges.length + 1 : 1][];
            if (groupRanges != null)
                System.arraycopy(groupRanges, 0, tmp5, 0, groupRanges.length);
            tmp5[groupRanges != null ? groupRanges.length : 0] = new int[numGroups];
            groupRanges = tmp5;
            int[] members = groupRanges[bankIndex];
            n = 0;
            i = 0;
            while (i < members.length) {
                j = readUnsigned();
                members[i++] = (n << 16) | j;
                n += j;
            }
            int[][] tmp6 = new int[groupIndices != null ? groupIndices.length + 1 : 1][];
            if (groupIndices != null)
                System.arraycopy(groupIndices, 0, tmp6, 0, groupIndices.length);
            tmp6[groupIndices != null ? groupIndices.length : 0] = new int[n];
            groupIndices = tmp6;
            int[] group = groupIndices[bankIndex];
            k = 0;
            i = 0;
            // Part flags arrive four per value, most significant pair first: k steps through
            // shifts 6, 4, 2, 0, so 0b10010011 yields 2, 1, 0, 3.
            while (i < n) {
                if (k == 0) {
                    j = readUnsigned();
                    k = 8;
                }
                group[i++] = j >> (k -= 2) & 3;
            }
            readBitfields(group);
            n = 0;
            i = 0;
            // A second count per group goes into bits 8-15 of groupRanges, and the running total
            // of these counts becomes the group's start in positionData and deltaData.
            while (i < numGroups) {
                j = readUnsigned();
                groupRanges[bankIndex][i] |= j << 8;
                indexMap[bankIndex][i] = (char) n;
                n += j;
                i++;
            }
            int[][] tmp7 = new int[positionData != null ? positionData.length + 1 : 1][];
            if (positionData != null)
                System.arraycopy(positionData, 0, tmp7, 0, positionData.length);
            tmp7[positionData != null ? positionData.length : 0] = new int[n];
            positionData = tmp7;
            char[][] tmp8 = new char[deltaData != null ? deltaData.length + 1 : 1][];
            if (deltaData != null)
                System.arraycopy(deltaData, 0, tmp8, 0, deltaData.length);
            tmp8[deltaData != null ? deltaData.length : 0] = new char[n];
            deltaData = tmp8;
            int[] pos = positionData[bankIndex];
            char[] off = deltaData[bankIndex];
            i = 0;
            // positionData is filled in three passes, one field at a time for all entries.
            while (i < n)
                pos[i++] = readSigned() << 21;
            i = 0;
            while (i < n)
                pos[i++] |= (readSigned() << 21) >>> 11;
            i = 0;
            while (i < n)
                pos[i++] |= readUnsigned();
            i = 0;
            while (i < n)
                off[i++] = (char) (readUnsigned() << 6);
            i = 0;
            while (i < n)
                off[i++] |= (char) readUnsigned();
            // Size of the bank's duration table.
            count = reader.readChar();

            char[][] tmp9 = new char[extraData != null ? extraData.length + 1 : 1][];
            if (extraData != null)
                System.arraycopy(extraData, 0, tmp9, 0, extraData.length);
            tmp9[extraData != null ? extraData.length : 0] = new char[count];
            extraData = tmp9;
            i = 0;
            while (i < count)
                extraData[bankIndex][i++] = (char) readUnsigned();
        } catch (Exception e) {
        }
        reader = null;
    }

    /**
     * A byte 255 escapes to a following 16-bit unsigned value, so 0-254 take one byte and FF 01 2C
     * reads as 300. At end of data the first read yields -1 instead of throwing.
     */
    private int readUnsigned() throws IOException {
        int value = reader.read();
        if (value == 255)
            value = reader.readChar();
        return value;
    }

    /**
     * -128 escapes to a following signed 16-bit value, so -127 to 127 take one byte.
     */
    private int readSigned() throws IOException {
        byte value = reader.readByte();
        if (value == -128)
            return reader.readShort();
        return value;
    }

    /**
     * Adds three fields to each value, one pass over the array per field: an unsigned value into
     * bits 22 and up, then two signed values cut to 10 bits into bits 12-21 and 2-11. Reading back
     * with (v << 10) >> 22 and (v << 20) >> 22 restores the sign.
     */
    private void readBitfields(int[] values) throws IOException {
        int i = 0;
        while (i < values.length)
            values[i++] |= readUnsigned() << 22;
        i = 0;
        while (i < values.length)
            values[i++] |= (readSigned() << 22) >>> 10;
        i = 0;
        while (i < values.length)
            values[i++] |= (readSigned() << 22) >>> 20;
    }

    /**
     * Sets or clears the sign bit of the matching activeIds entry; an id that was never loaded
     * runs the search past the end and throws ArrayIndexOutOfBoundsException.
     */
    public final void setEnabled(int id, boolean enable) {
        int i = 0;
        while (id != (activeIds[i] & 32767))
            i++;
        activeIds[i] = (short) (enable ? activeIds[i] | 32768 : activeIds[i] & 32767);
    }

    /**
     * Rows are shared, not copied: dst[i] becomes the same array as src[map[i]].
     */
    private static void remapCharRows(char[][] src, char[] map, char[][] dst) {
        for (int i = 0; i < map.length; i++)
            dst[i] = src[map[i]];
    }

    private static void remapIntRows(int[][] src, char[] map, int[][] dst) {
        for (int i = 0; i < map.length; i++)
            dst[i] = src[map[i]];
    }

    /**
     * Keeps only banks whose activeIds entry is negative, in their old order, and rebuilds every
     * table from the kept rows so bank indices stay aligned across tables. With no enabled bank,
     * every table and animStates are dropped.
     */
    public final void compact() {
        int n = 0;
        if (activeIds != null)
            for (int i = 0; i < activeIds.length; i++)
                if (activeIds[i] < 0)
                    n++;
        if (n > 0) {
            char[] index = new char[n];
            short[] tmp0 = activeIds;
            activeIds = new short[n];
            int j = 0;
            // index[j] records the old position of the j-th kept bank and serves as the map for
            // every table.
            for (int i = 0; i < tmp0.length; i++)
                if (tmp0[i] < 0) {
                    index[j] = (char) i;
                    activeIds[j++] = tmp0[i];
                }
            int[][] tmp1 = spanTable;
            spanTable = new int[n][];
            remapIntRows(tmp1, index, spanTable);
            byte[][] tmp2 = frameSteps;
            frameSteps = new byte[n][];
            for (int i = 0; i < index.length; i++)
                frameSteps[i] = tmp2[index[i]];
            int[][] tmp3 = frameVectors;
            frameVectors = new int[n][];
            remapIntRows(tmp3, index, frameVectors);
            char[][] tmp4 = indexMap;
            indexMap = new char[n][];
            remapCharRows(tmp4, index, indexMap);
            int[][] tmp5 = groupRanges;
            groupRanges = new int[n][];
            remapIntRows(tmp5, index, groupRanges);
            int[][] tmp6 = groupIndices;
            groupIndices = new int[n][];
            remapIntRows(tmp6, index, groupIndices);
            int[][] tmp7 = positionData;
            positionData = new int[n][];
            remapIntRows(tmp7, index, positionData);
            char[][] tmp8 = deltaData;
            deltaData = new char[n][];
            remapCharRows(tmp8, index, deltaData);
            char[][] tmp9 = extraData;
            extraData = new char[n][];
            remapCharRows(tmp9, index, extraData);
        } else {
            activeIds = null;
            spanTable = null;
            frameSteps = null;
            frameVectors = null;
            indexMap = null;
            groupRanges = null;
            groupIndices = null;
            positionData = null;
            deltaData = null;
            extraData = null;
            animStates = null;
        }
    }

    /**
     * Bank index read by drawFrames, set by drawAnimation, drawBank and computeBounds just before
     * use.
     */
    private int currentBank;
    /**
     * Eight shorts per bone: bank index, animation index, current frame, loops left, time into the
     * frame, x and y offset, and the frame to display.
     */
    private short[] animStates;

    /**
     * Finds the bank whose chunk id is animID and resets the bone's eight slots to play animation
     * number bank of that bank from frame 0.
     */
    public final void startAnimation(int boneID, int animID, int bank) {
        int id, i, base;
        id = 0;
        // Throws if animID has not been loaded.
        while (animID != (activeIds[id] & 32767))
            id++;
        base = boneID << 3;
        short[] tmp0 = animStates;
        i = base + 8;
        short[] tmp1 = tmp0 == null ? new short[0] : tmp0;
        animStates = tmp1;
        // Grows animStates to fit the bone: boneID 2 uses slots 16 to 23, so at least 24 shorts.
        if (i > tmp1.length) {
            short[] tmp2 = new short[i];
            System.arraycopy(tmp1, 0, tmp2, 0, tmp1.length);
            tmp1 = tmp2;
            animStates = tmp1;
        }
        tmp1[base] = (short) id;
        tmp1[base + 1] = (short) bank;
        tmp1[base + 2] = 0;
        // Takes bits 10-15 of the span as a signed count: 3 plays three runs, while 63 reads as
        // -1, which stepAnimation never counts down, so it repeats.
        tmp1[base + 3] = (short) ((spanTable[id][bank] << 16) >> 26);
        tmp1[base + 4] = 0;
        tmp1[base + 5] = 0;
        tmp1[base + 6] = 0;
        tmp1[base + 7] = 0;
    }

    /**
     * Advances bone id by dt milliseconds and returns whether it still plays; a bone whose loop
     * count is already 0 returns false unchanged. It also picks the frame to display and the
     * offset to draw it at.
     */
    public final boolean stepAnimation(int id, int dt) {
        int bank, loops;
        int dx, dy;
        id <<= 3;
        if ((loops = animStates[id + 3]) == 0)
            return false;
        bank = animStates[id];
        int frame = animStates[id + 2];
        // The stored time is read back as unsigned 16 bits.
        int time = dt + (animStates[id + 4] & 65535);
        int span = spanTable[bank][animStates[id + 1]];
        int base = span >>> 16;
        int frameCount = span & 1023;
        char[] durations = extraData[bank];
        byte[] steps = frameSteps[bank];
        int shownFrame = frame;
        int shownPriority = 0;
        // When the current frame differs from the one displayed last step, its priority becomes
        // the bar for replacing it; otherwise the bar is 0.
        if (frame != animStates[id + 7]) {
            shownPriority = (steps[base + shownFrame] >> 6) & 3;
        }
        int priority;
        char duration;
        // Consumes whole frame durations; each frame entered with priority at least the bar
        // becomes the displayed frame, so a high-priority frame passed within one long step is
        // still shown.
        while (time >= (duration = durations[steps[base + frame] & 63])) {
            time -= duration;
            if (++frame == frameCount) {
                // Positive counts drop at each wrap; when the last run ends, the bone holds the
                // final frame with time equal to its duration.
                if (loops > 0 && --loops == 0) {
                    --frame;
                    time = duration;
                    break;
                }
                frame = 0;
            }
            priority = ((steps[base + frame] >> 6) & 3);
            if (priority >= shownPriority) {
                shownPriority = priority;
                shownFrame = frame;
            }
        }
        int[] vectors = frameVectors[bank];
        dx = (vectors[base + frame] << 10) >> 22;
        dy = (vectors[base + frame] << 20) >> 22;
        // Interpolates only when the frame's low 2 bits are set and it is not holding still at the
        // end of its last run.
        if ((vectors[base + frame] & 3) > 0 && loops != 0 && (frame + 1 != frameCount || loops != 1)) {
            int sx, sy, next;
            // On the final frame the target is frame 0's offset plus the final frame's offset, so
            // motion carries into the next run; otherwise the target is the next frame's offset.
            if (frame + 1 == frameCount) {
                sx = (vectors[base + frame] << 10) >> 22;
                sy = (vectors[base + frame] << 20) >> 22;
                next = 0;
            } else {
                sx = 0;
                sy = 0;
                next = frame + 1;
            }
            int targetX = sx + ((vectors[base + next] << 10) >> 22);
            int targetY = sy + ((vectors[base + next] << 20) >> 22);
            // Elapsed fraction of the frame in 1/4096 units: time 5 of duration 20 gives 1024,
            // moving dx from 0 toward 8 by (8 * 1024) >> 12 = 2.
            int fraction = (time << 12) / duration;
            dx += ((targetX - dx) * fraction) >> 12;
            dy += ((targetY - dy) * fraction) >> 12;
        }
        animStates[id + 2] = (short) frame;
        animStates[id + 3] = (short) loops;
        animStates[id + 4] = (short) time;
        animStates[id + 5] = (short) dx;
        animStates[id + 6] = (short) dy;
        animStates[id + 7] = (short) shownFrame;
        return loops != 0 ? true : false;
    }

    /**
     * Writes x, y, width and height of the box enclosing every part of pose in bank iid into
     * bounds, mirroring each part by its own flags; iid is then reused as the running minimum x.
     */
    public final void computeBounds(Sprite[] gfx, int iid, int pose, int sign, int[] bounds) {
        currentBank = findBank(iid);
        iid = groupRanges[currentBank][pose];
        int index = iid >>> 16;
        int[] entries = groupIndices[currentBank];
        int end = index + (iid & 255);
        iid = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        while (index < end) {
            int entry, top, left;
            entry = entries[index++];
            int flags = entry & 3;
            Sprite spr = gfx[entry >>> 22];
            left = spr.offsetX + ((entry << 10) >> 22);
            top = spr.offsetY + (entry << 20 >> 22);
            // Flag 2 mirrors across x = 0: a part at left 3 with width 10 ends up spanning -13 to
            // -3.
            if ((flags & 2) != 0)
                left = -(left + spr.width);
            // Flag 1 mirrors across y = 0 the same way.
            if ((flags & 1) != 0)
                top = -(top + spr.height);
            iid = Math.min(iid, left);
            minY = Math.min(minY, top);
            maxX = Math.max(maxX, left + spr.width);
            maxY = Math.max(maxY, top + spr.height);
        }
        bounds[0] = iid;
        bounds[1] = minY;
        bounds[2] = maxX - iid;
        bounds[3] = maxY - minY;
    }

    /**
     * Draws the bone's displayed frame, kept by startAnimation and stepAnimation, using the pose
     * index in bits 22 and up of that frame's vector.
     */
    public final void drawAnimation(Graphics g, Sprite[] gfx, int boneID, int x, int y, int sign) {
        boneID <<= 3;
        currentBank = animStates[boneID];
        short bank = animStates[boneID + 1];
        int frame = (spanTable[currentBank][bank] >>> 16) + animStates[boneID + 7];
        int pose = frameVectors[currentBank][frame] >>> 22;
        drawFrames(g, gfx, pose, x, y, sign);
    }

    /**
     * Returns -1 for an id that is not loaded, which makes the callers' table lookups throw.
     */
    private int findBank(int id) {
        int i = -1;
        for (int j = 0; j < activeIds.length; j++)
            if (id == (activeIds[j] & 32767)) {
                i = j;
                break;
            }
        return i;
    }

    /**
     * Draws one pose of bank iid directly, without animation state.
     */
    public final void drawBank(Graphics g, Sprite[] gfx, int iid, int pose, int x, int y, int sign) {
        currentBank = findBank(iid);
        drawFrames(g, gfx, pose, x, y, sign);
    }

    /**
     * Each part shifts its sprite's offset by the part's x and y, draws, then shifts back, so a
     * Sprite shared by several parts ends unchanged. XOR with sign flips the part's flip flags, so
     * one sign value mirrors the whole pose.
     */
    private void drawFrames(Graphics g, Sprite[] gfx, int pose, int x, int y, int sign) {
        int entry, index, end;
        entry = groupRanges[currentBank][pose];
        index = entry >>> 16;
        int[] entries = groupIndices[currentBank];
        end = index + (entry & 255);
        while (index < end) {
            int dx, dy;
            entry = entries[index++];
            dx = (entry << 10) >> 22;
            dy = entry << 20 >> 22;
            Sprite spr = gfx[entry >>> 22];
            spr.offsetX += dx;
            spr.offsetY += dy;
            spr.draw(g, x, y, (entry & 3) ^ sign);
            spr.offsetX -= dx;
            spr.offsetY -= dy;
        }
    }

    /**
     * Key bytes: bit 6 means held, the low 6 bits count presses up to 63, bit 7 marks a release.
     * setKeyState writes prevKeyState from the event thread while the game thread reads keyState.
     */
    private byte[] keyState;
    private byte[] prevKeyState;
    /**
     * Cached result of getKeyMask; 1 means not computed, which a real result never equals because
     * bit 0 is never set.
     */
    private int keyMask;

    /**
     * Swaps the buffers so the events gathered since the last call become this frame's keyState.
     * The new write buffer keeps only held bits, dropping counts and release marks.
     */
    public final synchronized void beginKeyFrame() {
        byte[] tmp = keyState;
        keyState = prevKeyState;
        prevKeyState = tmp;

        for (int i = 0; i < 64; i++) {
            prevKeyState[i] = (byte) (keyState[i] & 64);
            // A key with a nonzero press count reads as held this frame even if already released,
            // so a tap shorter than a frame is still seen once.
            if ((keyState[i] & 63) != 0)
                keyState[i] |= 64;
        }
        keysChanged = false;
        keyMask = 1;
    }

    /**
     * Reports every key as up: held keys get a release mark in the write buffer and the read
     * buffer is zeroed, so the next beginKeyFrame sees none held.
     */
    public final synchronized void clearKeys() {
        for (int i = 1; i < 64; i++) {
            if ((keyState[i] & 64) != 0) {
                prevKeyState[i] = -128;
            } else {
                prevKeyState[i] = 0;
            }
            keyState[i] = 0;
        }
        keysChanged = false;
        keyMask = 1;
    }

    /**
     * True when slot key, from 1 to 63, has its held bit in this frame's buffer; other values give
     * false.
     */
    public final boolean isKeyDown(byte key) {
        int b;
        if (key != 0 && key < 64 && key >= 0) {
            b = key;
            if (b < 0)
                b = 63 - b;
        } else {
            b = -1;
        }
        b = b >= 0 ? keyState[b] : 0;
        if ((b & 64) != 0)
            return true;
        return false;
    }

    /**
     * Maps each key slot to a platform key code; slots 16-25 hold 48-57, the values of
     * Canvas.KEY_NUM0 to KEY_NUM9. Unlisted slots stay 0, which setKeyState never matches since it
     * ignores code 0.
     */
    private static final int[] keyMap = new int[64];
    /**
     * Milliseconds the current frame covers, from 10 to 100 as set by run().
     */
    private int frameDelta;
    private boolean keysChanged;
    /**
     * Makes the next frame use a fixed 10 ms delta; set after pauses and state changes.
     */
    private boolean skipFrame;

    static {


        keyMap[1] = -1;
        keyMap[2] = -3;
        keyMap[3] = 35;
        keyMap[4] = -8;
        keyMap[5] = -4;
        keyMap[6] = -2;
        keyMap[8] = -5;
        keyMap[10] = 42;
        keyMap[15] = -11;

        for (int i = 0; i < 10; i++) {
            keyMap[16 + i] = 48 + i;
        }
        keyMap[27] = -6;
        keyMap[29] = -7;
    }

    /**
     * Code -8 and, while backKeyBlocked, keyMap[27]'s code are dropped before the key state and
     * the superclass see them; slot 4, mapped to -8, therefore never registers.
     */
    protected void keyPressed(int keyCode) {
        if (backKeyBlocked) {
            if (keyCode == keyMap[27]) {
                return;
            }
        }
        if (keyCode == -8) {
            return;
        }
        setKeyState(keyCode, true);
        super.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (backKeyBlocked) {
            if (keyCode == keyMap[27]) {
                return;
            }
        }
        if (keyCode == -8) {
            return;
        }
        setKeyState(keyCode, false);
        super.keyReleased(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    /**
     * Every slot mapped to keyCode is updated. A press raises the count, capped at 63, and sets
     * held; a release of a held key sets bit 7, clears held and keeps the count until
     * beginKeyFrame reads it.
     */
    private synchronized void setKeyState(int keyCode, boolean down) {
        if (keyCode == 0)
            return;
        if (down)
            keysChanged = true;
        for (int i = 1; i < keyMap.length; i++) {
            if (keyMap[i] == keyCode) {
                if (down)
                    keysChanged = true;
                byte t = (byte) (prevKeyState[i] & 63);
                if (down) {
                    if (t < 63)
                        t++;
                    prevKeyState[i] = (byte) (64 | t);
                } else if ((prevKeyState[i] & 64) != 0) {
                    prevKeyState[i] = (byte) (-128 | t);
                }
            }
        }
    }

    /**
     * Bit i is set for each held slot from 1 to 31, computed once and cached until beginKeyFrame
     * or clearKeys resets keyMask.
     */
    public final int getKeyMask() {
        if (keyMask != 1)
            return keyMask;
        int mask = 0;
        for (int i = 1; i < 32; i++)
            if ((keyState[i] & 64) != 0)
                mask |= 1 << i;
        keyMask = mask;
        return keyMask;
    }

    public final int getFrameDelta() {
        return frameDelta;
    }

    /**
     * State 3 destroys once: it releases the sound player and calls notifyDestroyed, and later
     * calls do nothing. States 0, 1 and 2 request a full repaint with borders, a fixed next delta
     * and cleared keys. Other states, such as 5 from run(), do nothing here.
     */
    public void onStateChanged(int state) {
        if (state == 3) {
            if (destroyed)
                return;
            destroyed = true;
            if (soundPlayer != null)
                soundPlayer.release();
            midlet.notifyDestroyed();
        }
        if (state == 0 || state == 1 || state == 2) {
            repaintRequested = true;
            skipFrame = true;
            clearKeys();
        }
    }

    public final void hideNotify() {
        setPendingEvent(1);
    }

    /**
     * Also starts the game thread on the first show; later shows only queue event 2.
     */
    public final void showNotify() {
        setPendingEvent(2);
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private volatile boolean repaintNeeded;
    private volatile boolean repaintRequested;
    boolean soundEnabled;
    private boolean vibrateEnabled;
    private boolean flashEnabled;
    private boolean settingsLoaded;
    private boolean savedSound;
    private boolean wasHidden;
    private long lastShownTime;
    private Thread gameThread;
    private volatile boolean running;
    private volatile boolean destroyed;
    private volatile long lastEventTime;
    private volatile int pendingEvent;

    /**
     * Event 3 acts at once; events 1 and 2 are queued only once run() has started, and the first
     * hide saves soundEnabled into savedSound and mutes. lastEventTime lets run() wait for events
     * to settle.
     */
    public final void setPendingEvent(int event) {
        if (destroyed)
            return;
        if (event == 3) {
            onStateChanged(event);
            return;
        }
        if (running && (event == 1 || event == 2)) {
            if (event == 1 && !wasHidden) {
                wasHidden = true;
                savedSound = soundEnabled;
                soundEnabled = false;
            }
            pendingEvent = event;
            lastEventTime = System.currentTimeMillis();
        }
    }

    private static final int FRAME_MS = 10;
    private static final int MAX_STEP_MS = 100;
    private static final int RESUME_DELAY_MS = 750;

    public final byte[] getChunk(int chunkId) {
        return copyChunk(chunkId);
    }

    /**
     * Size of the play area and its offset inside the 240x320 drawing surface.
     */
    private int screenWidth;
    private int screenHeight;
    private int offsetX;
    private int offsetY;
    SoundPlayer soundPlayer;
    /**
     * 1 while paused, 2 while running; starts at 2 so the first pending event pauses.
     */
    private int currentState = 2;
    private static final int RESUME_THRESHOLD_MS = 2000;

    /**
     * Each pass settles queued events, restores sound once a resume has lasted past
     * RESUME_THRESHOLD_MS, then runs one update and paint if shown, or idles 100 ms if not.
     */
    public final void run() {
        running = true;
        onStateChanged(0);
        while (!destroyed) {
            // A pending event first enters the paused state once, stopping sound and calling
            // onStateChanged(1); a hide event is then simply consumed.
            while (pendingEvent != -1) {
                if (currentState != 1) {
                    if (soundPlayer != null)
                        soundPlayer.stopPlayer();
                    onStateChanged(1);
                    currentState = 1;
                }
                if (pendingEvent == 1)
                    pendingEvent = -1;
                // A show event resumes only after RESUME_DELAY_MS without new events, polling
                // every 250 ms; each new event resets lastEventTime, so rapid hide and show
                // lengthen the wait.
                while (pendingEvent == 2 && isShown()) {
                    lastShownTime = System.currentTimeMillis();
                    if (((int) (System.currentTimeMillis() - this.lastEventTime)) < RESUME_DELAY_MS) {
                        try {
                            Thread.sleep(250L);
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    } else {
                        if (pendingEvent == 2) {
                            pendingEvent = -1;
                            if (soundPlayer != null)
                                soundPlayer.stopPlayer();
                            onStateChanged(2);
                            currentState = 2;
                        }
                    }
                }
            }
            // lastShownTime is set while waiting to resume, so sound returns about 2 s after the
            // resume and onStateChanged(5) announces it.
            if (wasHidden && currentState == 2 && System.currentTimeMillis() - lastShownTime > RESUME_THRESHOLD_MS) {
                wasHidden = false;
                soundEnabled = savedSound;
                onStateChanged(5);
            }
            if (this.isShown()) {
                long now = System.currentTimeMillis();
                if (skipFrame) {
                    skipFrame = false;
                    frameDelta = FRAME_MS;
                } else {
                    // Deltas over 100 ms, or negative after a clock change, are clamped to 100.
                    int dt = (int) (now - lastFrameTime);
                    if (dt > MAX_STEP_MS || dt < 0)
                        dt = MAX_STEP_MS;
                    frameDelta = dt;
                    // Short frames are padded: dt 4 gives a sleep of 6, raised to the 10 ms
                    // minimum, and frameDelta is reported as 10 with lastFrameTime moved ahead by
                    // 6.
                    if (frameDelta < FRAME_MS) {
                        int sleep = FRAME_MS - frameDelta;
                        if (sleep < 10)
                            sleep = 10;
                        int extra = FRAME_MS - frameDelta;
                        frameDelta += extra;
                        now += extra;
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception ignored) {
                        }
                    }
                }
                lastFrameTime = now;
                update();
                if (destroyed)
                    return;
                if (soundPlayer != null)
                    soundPlayer.run();
                try {
                    // Fixed 20 ms pause between update and paint.
                    Thread.sleep(20L);
                } catch (Exception ignored) {
                }
                if (destroyed)
                    return;
                if (isShown()) {
                    // Latches the repaint request for this paint; if no Graphics is available it
                    // is put back for the next frame.
                    repaintNeeded = repaintRequested;
                    repaintRequested = false;
                    Graphics g = getGraphics();
                    if (g == null) {
                        repaintRequested = true;
                    } else {
                        // When the play area is smaller than 240x320, black borders are drawn only
                        // on a requested repaint, then drawing is shifted into the area.
                        if (240 != screenWidth || 320 != screenHeight) {
                            if (repaintNeeded) {
                                // The bottom band is half the spare height rounded up, so height
                                // 300 gives 10 pixels; the top band uses offsetY.
                                int boxh = (320 - screenHeight + 1) >>> 1;
                                g.setColor(0xff000000);
                                if (boxh > 0) {
                                    if (offsetY > 0)
                                        g.fillRect(0, 0, 240, offsetY);
                                    g.fillRect(0, 320 - boxh, 240, boxh);
                                }
                                int boxw = (240 - screenWidth + 1) >>> 1;
                                if (boxw > 0) {
                                    if (offsetX > 0)
                                        g.fillRect(0, offsetY, offsetX, screenHeight);
                                    g.fillRect(240 - boxw, offsetY, boxw, screenHeight);
                                }
                            }
                            g.translate(offsetX, offsetY);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        paintScene(g);
                    }
                    flushGraphics();
                }
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {
                }
                // A hidden pass makes the next frame use the fixed delta instead of counting the
                // hidden time.
                skipFrame = true;
            }
            Thread.yield();
        }
    }

    /**
     * super(false) keeps key events on, so keyPressed and keyReleased are called. keyMask 1 marks
     * the mask uncomputed and pendingEvent -1 means no event queued.
     */
    public SpriteGameCanvas(MIDlet app) {
        super(false);
        Font.getFont(0, 0, 0);
        keyState = new byte[64];
        prevKeyState = new byte[64];
        keyMask = 1;
        frameDelta = 10;
        pendingEvent = -1;

        setFullScreenMode(true);
        midlet = app;
        repaintRequested = true;
        screenWidth = 240;
        screenHeight = 320;
        offsetX = 0;
        offsetY = 0;
        // Adding 1 before halving a negative offset rounds toward zero, so -3 becomes -1; the zero
        // offsets here stay 0.
        if (offsetX < 0)
            offsetX += 1;
        if (offsetY < 0)
            offsetY += 1;
        offsetX >>= 1;
        offsetY >>= 1;

    }
}
