/*
 * Writes every data file the MIDlet reads into <outDir> (the jar/classpath root), in its plainest working form:
 *   java tools/ResourceGenerator.java <outDir> [<srcDir = tools/res>]
 * Only the JDK is used. Art is flat-colour placeholders; the glyph sheets and digit sprites are drawn from a
 * system font (DejaVu Sans). Formats follow SpriteGameCanvas (archives, sheets, banks, names), BitmapFont (.be)
 * and SoundPlayer (MIDI). Output is deterministic.
 *
 * Resource id = archive << 10 | record; archive files are named by the decimal archive number.
 * Ids the code does not give, chosen here (loader code must use the same):
 *   1027 arrowFrames, 15 sprites, for bank 1024 (anims 0 hidden, 1 timer blink, 2 answer lock,
 *        3 player lock; [0] timer icon 8x8, [14] chart pen head 5x5)
 *   1028 bonusSprites, 9 sprites, for bank 1025 ([0] 120x60 logo; pose/anim n = prize plaque [n+1])
 *   1029 board pieces (boardSprites), 6 sprites, [4].offsetY = prize baseline 32,
 *        [0]+[2]+[4] opaque, heights = 48, [5] blank 240x156 (backBuffer height, down to the bottom frame)
 *   1030 digits, 11 ([10] = '%');  1034 smallDigits, 11 ([10] = '%')
 *   1036 marker boxes (barFrames), 4;  1037 chipFrames, 4
 *   1038 in-game buttons (cornerSprites), 4 (24x10);  1040 iconRowSprites, 1
 *   2049 loadingBarSprites (loading bar for bank 2048: pose 0 frame, pose 1 fill 160x8);  2050 bannerSprite (1);
 *   2051 iconSprite (1);  3073..3077 MIDI tracks 1..5;  4096+t question text for names table 6144+t (all same)
 *   strings: 13 exit confirm (mode 12), 20 save failed (mode 15), 23 first-run text (mode 27)
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.zip.*;

/**
 * Every builder only calls put, which collects records in memory, and main writes the archive
 * files at the end. The static archives map is never cleared, so a second main call in the same
 * JVM would keep the earlier records.
 */
public class ResourceGenerator {
    /**
     * Set by main before any builder runs: texts reads its inputs from src, and the fonts, glu.png
     * and the archives are written under out.
     */
    static Path out, src;
    /**
     * Maps archive number to (record number to bytes). Both levels are TreeMaps, so archives are
     * written in ascending order and records are laid out by index, which keeps the output
     * deterministic.
     */
    static final TreeMap<Integer, TreeMap<Integer, byte[]>> archives = new TreeMap<>();

    public static void main(String[] a) throws Exception {
        // Headless mode lets font metrics and glyph drawing run without a display.
        System.setProperty("java.awt.headless", "true");
        out = Paths.get(a[0]);
        src = Paths.get(a.length > 1 ? a[1] : "tools/res");
        Files.createDirectories(out);
        fonts();
        texts();
        sounds();
        ui();
        game();
        // The two contestant kinds use disjoint ids throughout, so neither call overwrites the
        // other's records.
        for (int k = 0; k < 2; k++) contestant(k);
        // glu.png is written outside the archives as a flat grey 96x48 image whose palette holds
        // only the transparent entry and that grey.
        Files.write(out.resolve("glu.png"), png(rect(96, 48, 0xFF808080), new int[0]));
        // Archives are serialised only here, after every builder has run, so each file holds its
        // complete record set.
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> e : archives.entrySet())
            Files.write(out.resolve("" + e.getKey()), archive(e.getValue()));
    }

    // ---- archives (SpriteGameCanvas.loadChunkTables) ----
    static void put(int id, byte[] d) {
        // Splits an id into archive (the bits above ten) and record (the low ten bits): 3073 = 3
        // << 10 | 1 goes to archive 3, record 1. A second put with the same id replaces the first.
        archives.computeIfAbsent(id >> 10, k -> new TreeMap<>()).put(id & 1023, d);
    }

    static byte[] archive(TreeMap<Integer, byte[]> recs) throws IOException {
        // The record count is the highest index plus one, so gaps below it are listed with size 0:
        // records 0 and 3 give n = 4 and sizes s0, 0, 0, s3.
        int n = recs.lastKey() + 1, total = 0;
        boolean wide = false;
        for (byte[] r : recs.values()) { total += r.length; wide |= r.length > 65535; }
        Bin b = new Bin();
        // Sizes switch to 32 bits for the whole archive as soon as any one record exceeds 65535
        // bytes, and the leading flag byte tells the reader which width applies.
        b.w(wide ? 1 : 0).w16(n);
        for (int i = 0; i < n; i++) {
            int s = recs.containsKey(i) ? recs.get(i).length : 0;
            if (wide) b.w32(s); else b.w16(s);
        }
        // One zero byte per record follows the size table, ahead of the 32-bit total.
        for (int i = 0; i < n; i++) b.w(0);
        b.w32(total);
        // Record bodies are concatenated in index order with no separators, so each offset follows
        // from the sizes before it.
        for (int i = 0; i < n; i++) if (recs.containsKey(i)) b.write(recs.get(i));
        return b.toByteArray();
    }

    /**
     * A big-endian writer used for every binary format in this class; each method returns this so
     * that calls chain. write keeps only the low 8 bits, so w16(0x1234) writes 0x12 and then 0x34.
     */
    static final class Bin extends ByteArrayOutputStream {
        Bin w(int v) { write(v); return this; }
        Bin w16(int v) { return w(v >> 8).w(v); }
        Bin w32(int v) { return w16(v >> 16).w16(v); }
        /**
         * Values below 255 take one byte; anything else takes the escape 255 followed by 16 bits,
         * so 300 becomes FF 01 2C.
         */
        Bin u(int v) { return v < 255 ? w(v) : w(255).w16(v); }          // readUnsigned
        /**
         * Values from -127 to 127 take one two's-complement byte; others take the escape 0x80
         * followed by 16 bits, so -5 becomes FB and 200 becomes 80 00 C8. Because -128 is
         * excluded, 0x80 can only mean the escape.
         */
        Bin s(int v) { return v >= -127 && v <= 127 ? w(v) : w(0x80).w16(v); } // readSigned
        Bin bytes(byte[] d) { write(d, 0, d.length); return this; }
    }

    // ---- PNG, colour type 3 (palette; entry 0 transparent via tRNS) ----
    static byte[] png(BufferedImage im, int[] basePal) throws IOException {
        List<Integer> pal = new ArrayList<>();
        Map<Integer, Integer> idx = new HashMap<>();
        // Index 0 is reserved for the fully transparent value 0. The basePal colours follow in the
        // given order, so a caller can fix their indices, and a repeated colour still takes a slot
        // while pixels map to its first index.
        pal.add(0);
        idx.put(0, 0);
        for (int c : basePal) { idx.putIfAbsent(c, pal.size()); pal.add(c); }
        int w = im.getWidth(), h = im.getHeight();
        Bin raw = new Bin();
        for (int y = 0; y < h; y++) {
            // Each scanline opens with filter type 0, none.
            raw.w(0);
            for (int x = 0; x < w; x++) {
                int c = im.getRGB(x, y);
                // Any pixel with alpha 0 becomes 0 whatever its RGB, so every invisible pixel
                // shares index 0.
                if (c >>> 24 == 0) c = 0;
                Integer i = idx.get(c);
                if (i == null) { idx.put(c, i = pal.size()); pal.add(c); }
                raw.w(i);
            }
        }
        // Colour type 3 indexes pixels with one byte, so more than 256 distinct colours, entry 0
        // included, stops generation.
        if (pal.size() > 256) throw new IllegalStateException("too many colours");
        Bin p = new Bin(), t = new Bin();
        int lastAlpha = 0;
        for (int i = 0; i < pal.size(); i++) {
            int c = pal.get(i);
            p.w(c >> 16).w(c >> 8).w(c);
            t.w(c >>> 24);
            // lastAlpha ends one past the last entry that is not fully opaque, and tRNS is cut
            // there. Entry 0 has alpha 0, so tRNS always keeps at least that one entry.
            if (c >>> 24 != 255) lastAlpha = i + 1;
        }
        Deflater d = new Deflater(9);
        byte[] z = new byte[raw.size() + 1024];
        d.setInput(raw.toByteArray());
        d.finish();
        int zl = d.deflate(z);
        d.end();
        Bin o = new Bin();
        o.bytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // IHDR holds width, height, bit depth 8 and colour type 3 (indexed), followed by
        // compression, filter and interlace methods, all 0.
        chunk(o, "IHDR", new Bin().w32(w).w32(h).w(8).w(3).w(0).w(0).w(0).toByteArray());
        chunk(o, "PLTE", p.toByteArray());
        chunk(o, "tRNS", Arrays.copyOf(t.toByteArray(), lastAlpha));
        chunk(o, "IDAT", Arrays.copyOf(z, zl));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    /**
     * Chunk CRC-32 taken over the four type bytes and then the data; fonts() also uses it to give
     * the yellow palette file a matching PLTE CRC.
     */
    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    static void chunk(Bin o, String type, byte[] data) {
        o.w32(data.length).bytes(type.getBytes(StandardCharsets.US_ASCII)).bytes(data).w32(crc(type, data));
    }

    // ---- images ----
    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static BufferedImage rect(int w, int h, int argb) {
        BufferedImage i = img(w, h);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) i.setRGB(x, y, argb);
        return i;
    }

    /**
     * Fills a triangle in a w by h box with its apex on the side named by dir and its base on the
     * opposite edge; dir 0 gives the points (0,h), (w,h), (w/2,0).
     */
    static BufferedImage tri(int w, int h, int argb, int dir) { // 0 up, 1 down, 2 left, 3 right
        BufferedImage i = img(w, h);
        Graphics2D g = i.createGraphics();
        g.setColor(new Color(argb, true));
        int[] xs = dir < 2 ? new int[] {0, w, w / 2} : new int[] {dir == 2 ? w : 0, dir == 2 ? w : 0, dir == 2 ? 0 : w};
        int[] ys = dir < 2 ? new int[] {dir == 0 ? h : 0, dir == 0 ? h : 0, dir == 0 ? 0 : h} : new int[] {0, h, h / 2};
        g.fillPolygon(xs, ys, 3);
        g.dispose();
        return i;
    }

    /**
     * Leaves a 2-pixel border of the edge colour; a fill of 0 gives a hollow frame with a
     * transparent inside.
     */
    static BufferedImage framed(int w, int h, int fill, int edge) {
        BufferedImage i = rect(w, h, edge);
        for (int y = 2; y < h - 2; y++) for (int x = 2; x < w - 2; x++) i.setRGB(x, y, fill);
        return i;
    }

    // ---- sprite sheets (SpriteGameCanvas.parseSprites) ----
    static final class Sheet {
        final List<BufferedImage> im = new ArrayList<>();
        final List<int[]> v = new ArrayList<>(); // offsetX, offsetY, cropX, cropY, cropW, cropH
        /**
         * Colours placed first in the PNG palette, right after the transparent entry, in this
         * order.
         */
        int[] pal = new int[0];

        Sheet add(BufferedImage i, int ox, int oy) {
            // Without an explicit crop, the crop box starts at the offset and covers the whole
            // image: add(i, -82, 0) on a 164x12 image stores {-82, 0, -82, 0, 164, 12}.
            return add(i, ox, oy, ox, oy, i.getWidth(), i.getHeight());
        }

        Sheet add(BufferedImage i, int ox, int oy, int cx, int cy, int cw, int ch) {
            im.add(i);
            v.add(new int[] {ox, oy, cx, cy, cw, ch});
            return this;
        }

        Sheet pal(int... p) { pal = p; return this; }
    }

    /** Shelf-packs the images into rows at most maxW wide; pos receives each top-left corner. */
    static BufferedImage pack(List<BufferedImage> ims, int maxW, int[][] pos) {
        // W starts at 1 and the height is clamped to 1, so an empty list still yields a 1x1 image.
        int x = 0, y = 0, rowH = 0, W = 1;
        for (int i = 0; i < ims.size(); i++) {
            BufferedImage b = ims.get(i);
            // A new shelf starts only when the row already holds an image and this one would pass
            // maxW, so an image wider than maxW sits alone on its row. Widths 100, 100 and 100
            // with maxW 256 land at x 0 and 100, and the third goes to (0, first row height).
            if (x > 0 && x + b.getWidth() > maxW) { y += rowH; x = 0; rowH = 0; }
            pos[i] = new int[] {x, y};
            x += b.getWidth();
            W = Math.max(W, x);
            rowH = Math.max(rowH, b.getHeight());
        }
        BufferedImage all = img(W, Math.max(1, y + rowH));
        Graphics2D g = all.createGraphics();
        for (int i = 0; i < ims.size(); i++) g.drawImage(ims.get(i), pos[i][0], pos[i][1], null);
        g.dispose();
        return all;
    }

    /** Writes the sheet record at id and its PNG at imgId. */
    static void sheet(int id, int imgId, Sheet s) throws IOException {
        // The PNG is stored under imgId, and the record at id names it by that id, so the two ids
        // must stay paired.
        int n = s.im.size();
        int[][] pos = new int[n][];
        put(imgId, png(pack(s.im, 256, pos), s.pal));
        Bin b = new Bin();
        // The header holds the image id, a zero byte, the number of bytes that follow (two shorts
        // plus ten 2-byte columns per sprite, so 4 + 20n, which is 64 for 3 sprites), a zero short
        // and the sprite count.
        b.w16(imgId).w(0).w16(4 + 20 * n).w16(0).w16(n); // props1 0: all ten columns, 2 bytes each
        // The data is column-major, so column j of sprite i sits at byte 9 + 2(jn + i) of the
        // record.
        for (int j = 0; j < 10; j++)
            for (int i = 0; i < n; i++) {
                int[] v = s.v.get(i);
                BufferedImage im = s.im.get(i);
                // Columns in order: offset, packed position, image size, then the crop box.
                // Negative offsets are stored as 16-bit two's complement.
                int[] col = {v[0], v[1], pos[i][0], pos[i][1], im.getWidth(), im.getHeight(), v[2], v[3], v[4], v[5]};
                b.w16(col[j]);
            }
        put(id, b.toByteArray());
    }

    static Sheet one(BufferedImage i, int ox, int oy) { return new Sheet().add(i, ox, oy); }

    // ---- animation banks (SpriteGameCanvas.loadBank) ----
    static final class Bank {
        final List<int[]> anims = new ArrayList<>(); // {loops, dur0, pose0, dur1, pose1, ...}
        final List<int[]> poses = new ArrayList<>(); // {sprite, dx, dy, flip, ...}
        int[] durs = {100, 150, 200, 300, 400};

        /**
         * durPose needs an even length, because bytes() reads it as (duration, pose) pairs and
         * would index past the end of an odd one.
         */
        Bank anim(int loops, int... durPose) {
            int[] a = new int[durPose.length + 1];
            a[0] = loops;
            System.arraycopy(durPose, 0, a, 1, durPose.length);
            anims.add(a);
            return this;
        }

        /**
         * Each pose is a flat list of four-value parts (sprite, dx, dy, flip); only the low two
         * flip bits are stored.
         */
        Bank pose(int... parts) { poses.add(parts); return this; }

        /** n static one-frame animations, animation i showing pose i. */
        Bank statics(int n) { for (int i = 0; i < n; i++) anim(0, 0, i); return this; }

        /**
         * Bank layout: a zero byte, the animation count, then a frame count and a loop count for
         * each animation. Next come frame durations, poses and two zero signed columns; then pose
         * part counts, packed flips, sprites, dx, dy, a zero per pose, and the duration table.
         * Each field is written as its own column across all entries.
         */
        byte[] bytes() {
            Bin b = new Bin();
            b.w(0).w16(anims.size());
            List<int[]> fr = new ArrayList<>();
            // The frame count is (length - 1) / 2, so anim(1, 0, 1, 0, 0), stored as {1, 0, 1, 0,
            // 0}, gives 2 frames.
            for (int[] a : anims) b.u((a.length - 1) / 2);
            for (int[] a : anims) b.s(a[0]);
            for (int[] a : anims) for (int i = 1; i < a.length; i += 2) fr.add(new int[] {a[i], a[i + 1]});
            for (int[] f : fr) b.u(f[0]);
            for (int[] f : fr) b.u(f[1]);
            for (int[] f : fr) b.s(0);
            for (int[] f : fr) b.s(0);
            b.w16(poses.size());
            List<int[]> parts = new ArrayList<>();
            for (int[] p : poses) {
                b.u(p.length / 4);
                for (int i = 0; i < p.length; i += 4) parts.add(new int[] {p[i], p[i + 1], p[i + 2], p[i + 3]});
            }
            for (int i = 0; i < parts.size(); i += 4) {
                int v = 0;
                // Packs the flips of four parts into one byte, two bits each, with the first part
                // in the top bits; flips 1, 0, 3 give 0b01001100 = 76, and a missing fourth part
                // counts as 0.
                for (int k = 0; k < 4; k++) v |= (i + k < parts.size() ? parts.get(i + k)[3] & 3 : 0) << (6 - 2 * k);
                b.u(v);
            }
            for (int[] p : parts) b.u(p[0]);
            for (int[] p : parts) b.s(p[1]);
            for (int[] p : parts) b.s(p[2]);
            for (int[] p : poses) b.u(0);
            // The duration table is written as it stands; every bank in this class keeps the
            // default five values.
            b.w16(durs.length);
            for (int d : durs) b.u(d);
            return b.toByteArray();
        }
    }

    static void bank(int id, Bank b) { put(id, b.bytes()); }

    // ---- fonts (BitmapFont .be + sheet), digit sprites ----
    static final int[] FONT_PAL = new int[7];
    static {
        // Seven white entries whose alpha rises in sevenths of 255 (36, 72, 109, 145, 182, 218,
        // 255), which glyph uses as its anti-aliasing levels.
        for (int i = 1; i <= 7; i++) FONT_PAL[i - 1] = (i * 255 / 7) << 24 | 0xFFFFFF;
    }

    /** Draws s in white, alpha quantised to FONT_PAL, cropped to its ink columns; lh[0] receives the line height. */
    static BufferedImage glyph(String s, Font f, int[] lh) {
        BufferedImage probe = img(1, 1);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        // The width gets 8 spare pixels and drawing starts at x 4, so ink that reaches left of the
        // origin or past the advance is not clipped. The height is ascent plus descent, the same
        // for every glyph of one font.
        int w = fm.stringWidth(s) + 8, h = fm.getAscent() + fm.getDescent();
        lh[0] = h;
        BufferedImage i = img(w, h);
        Graphics2D g = i.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(Color.WHITE);
        g.drawString(s, 4, fm.getAscent());
        g.dispose();
        int l = w, r = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Rounds alpha to the nearest seventh: alpha 128 gives (896 + 127) / 255 = 4,
                // which is FONT_PAL[3], and any alpha below 19 becomes fully transparent.
                int q = ((i.getRGB(x, y) >>> 24) * 7 + 127) / 255;
                i.setRGB(x, y, q == 0 ? 0 : FONT_PAL[q - 1]);
                if (q > 0) { l = Math.min(l, x); r = Math.max(r, x); }
            }
        // A glyph with no ink keeps one blank column at x 0 instead of having zero width.
        if (r < 0) { l = 0; r = 0; }
        return i.getSubimage(l, 0, r - l + 1, h);
    }

    static void font(String name, Font f) throws IOException {
        StringBuilder cs = new StringBuilder();
        // Covers the 94 printable ASCII characters from '!' to '~'; space gets no glyph.
        for (char c = '!'; c <= '~'; c++) cs.append(c);
        List<BufferedImage> gl = new ArrayList<>();
        int[] lh = new int[1];
        for (int k = 0; k < cs.length(); k++) gl.add(glyph("" + cs.charAt(k), f, lh));
        int[][] pos = new int[gl.size()][];
        Files.write(out.resolve(name + ".png"), png(pack(gl, 128, pos), FONT_PAL));
        DataOutputStream d = new DataOutputStream(new FileOutputStream(out.resolve(name + ".be").toFile()));
        // The header holds five zero bytes, the line height, the spacing, a zero byte, the glyph
        // count and a zero short, then the character list as modified UTF-8.
        d.write(new byte[5]);
        d.write(lh[0]);
        d.write(1); // spacing after each glyph
        d.write(0);
        d.writeShort(gl.size());
        d.writeShort(0);
        d.writeUTF(cs.toString());
        for (int k = 0; k < gl.size(); k++) {
            d.writeShort(pos[k][0]);
            d.writeShort(pos[k][1]);
            // Glyph width and height are written as single bytes, so both must stay below 256.
            d.write(gl.get(k).getWidth());
            d.write(lh[0]);
            d.write(new byte[4]);
        }
        // An empty UTF string ends the file.
        d.writeUTF("");
        d.close();
    }

    static void fonts() throws IOException {
        font("whiteFont.gtf", new Font("DejaVu Sans", Font.PLAIN, 11));
        font("bigfont.gtf", new Font("DejaVu Sans", Font.BOLD, 13));
        // yellow PLTE payload for whiteFont.gtf.png (same entry count) followed by its chunk CRC
        Bin p = new Bin().w(0).w(0).w(0);
        // Entry 0 is black, then one yellow per FONT_PAL entry, 8 entries in all. This matches
        // whiteFont.gtf.png's PLTE, because its pixels are only 0 or FONT_PAL colours, which png()
        // places at indices 1 to 7.
        for (int i = 0; i < FONT_PAL.length; i++) p.w(255).w(208).w(32);
        byte[] pl = p.toByteArray();
        // The CRC covers "PLTE" and the payload alone and is then appended, so the file can stand
        // in for that image's PLTE data and CRC.
        Files.write(out.resolve("yellowpalette.pal"), p.w32(crc("PLTE", pl)).toByteArray());
    }

    /** Digits 0-9 and '%' as 11 sprites cropped to their common ink rows; coloured argb. */
    static Sheet digits(Font f, int argb) {
        BufferedImage[] g = new BufferedImage[11];
        int[] lh = new int[1];
        // top starts above any possible row so that the first inked row sets it; both bounds are
        // taken across all 11 glyphs.
        int top = 99, bot = 0;
        for (int k = 0; k < 11; k++) {
            g[k] = glyph(k == 10 ? "%" : "" + k, f, lh);
            for (int y = 0; y < lh[0]; y++)
                for (int x = 0; x < g[k].getWidth(); x++)
                    if (g[k].getRGB(x, y) != 0) { top = Math.min(top, y); bot = Math.max(bot, y); }
        }
        Sheet s = new Sheet();
        for (BufferedImage b : g) {
            // Every digit is cut to the same rows, top to bot, so all of them share one height and
            // one baseline.
            BufferedImage c = img(b.getWidth(), bot - top + 1);
            for (int y = top; y <= bot; y++)
                for (int x = 0; x < b.getWidth(); x++)
                    if (b.getRGB(x, y) != 0) c.setRGB(x, y - top, b.getRGB(x, y) & 0xFF000000 | argb & 0xFFFFFF);
            s.add(c, 0, 0);
        }
        return s;
    }

    // ---- texts: six name tables, questions ----
    static void texts() throws IOException {
        TreeMap<Integer, String> m = new TreeMap<>();
        for (String l : Files.readAllLines(src.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            int e = l.indexOf('=');
            // Each line is split at its first '='. The number before it is the index, and the rest
            // is kept untrimmed, with a literal \n turned into a newline. Lines with no '=' after
            // their first character are skipped.
            if (e > 0) m.put(Integer.parseInt(l.substring(0, e).trim()), l.substring(e + 1).replace("\\n", "\n"));
        }
        // The table has at least 198 entries, and indices with no line become empty strings. Each
        // entry is a 16-bit byte length followed by UTF-8 bytes.
        int n = Math.max(198, m.lastKey() + 1);
        Bin b = new Bin().w16(n);
        for (int i = 0; i < n; i++) {
            byte[] s = m.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
            b.w16(s.length).bytes(s);
        }
        List<String> q = new ArrayList<>();
        for (String l : Files.readAllLines(src.resolve("questions.txt"), StandardCharsets.UTF_8))
            if (l.indexOf('?') > 0) q.add(l.trim());
        // The question record starts with the UTF-8 byte order mark, and every line ends in CR LF.
        Bin qb = new Bin().w(0xEF).w(0xBB).w(0xBF);
        q.add(0, "count?" + q.size()); // entry 0 is never asked: it holds the number of questions
        for (String l : q) qb.bytes(l.getBytes(StandardCharsets.UTF_8)).w(13).w(10);
        // All six name tables get the same strings and all six question records the same
        // questions; 6144 + t lands in archive 6, record t, and 4096 + t in archive 4.
        for (int t = 0; t < 6; t++) {
            put(6144 + t, b.toByteArray());
            put(4096 + t, qb.toByteArray());
        }
    }

    // ---- MIDI (SoundPlayer: a Standard MIDI File per record) ----
    static byte[] midi(int program, int len, int... notes) {
        // Builds a format-0 file with one track: a set-tempo meta event, a program change on
        // channel 0, each note held in turn for len ticks with velocity 90 and released with
        // velocity 64, then end of track.
        Bin t = new Bin();
        t.w(0).w(0xFF).w(0x51).w(3).w(0x07).w(0xA1).w(0x20);
        t.w(0).w(0xC0).w(program);
        for (int n : notes) {
            // Each note-on has delta 0 and its note-off comes len ticks later, so notes play one
            // after another without overlapping.
            t.w(0).w(0x90).w(n).w(90);
            vlq(t, len);
            t.w(0x80).w(n).w(64);
        }
        t.w(0).w(0xFF).w(0x2F).w(0);
        byte[] tr = t.toByteArray();
        Bin b = new Bin();
        // The header gives length 6, format 0, one track and 96 ticks per quarter note.
        b.bytes("MThd".getBytes()).w32(6).w16(0).w16(1).w16(96);
        b.bytes("MTrk".getBytes()).w32(tr.length).bytes(tr);
        return b.toByteArray();
    }

    /**
     * Writes v as a MIDI variable-length quantity: one byte below 128, otherwise two bytes with
     * the continuation bit on the first, so 200 becomes 0x81, 0x48. The two-byte form holds values
     * below 16384; the callers here pass 24 to 96.
     */
    static void vlq(Bin b, int v) {
        if (v >= 128) b.w(0x80 | v >> 7);
        b.w(v & 127);
    }

    static void sounds() {
        // Records 0 to 5 of archive 3; the arguments are program, note length in ticks, then the
        // notes.
        put(3072, midi(0, 96, 60, 64, 67, 72, 67, 64, 62, 67, 65, 62, 59, 60));
        put(3073, midi(11, 48, 72, 79));
        put(3074, midi(56, 48, 60, 64, 67, 72, 72));
        put(3075, midi(11, 24, 84));
        put(3076, midi(56, 48, 67, 72, 76, 79, 84, 84));
        put(3077, midi(0, 72, 67, 63, 60, 55));
    }

    // ---- menu, dialogs, loading, splash ----
    static final int BG = 0xFF10284A, BAND = 0xFF1E4C80, BTN = 0xFF203C68, LIT = 0xFF5A86C8, GOLD = 0xFFD8B848,
            WHITE = 0xFFFFFFFF, DARK = 0xFF08101C, RED = 0xFFC83C3C, GREEN = 0xFF3CA050, GREY = 0xFF7C8490;

    static void ui() throws IOException {
        // loading bar, banner, icon (archive 2)
        sheet(2049, 2052, new Sheet().add(framed(164, 12, DARK, GOLD), -82, 0).add(rect(160, 8, LIT), -80, 2));
        // The loading-bar frame is offset -82 so that its 164-pixel width centres on the anchor.
        // The 160-pixel fill is offset -80, 2 so that it sits inside the frame's 2-pixel border.
        bank(2048, new Bank().anim(0, 0, 0).pose(0, 0, 0, 0).pose(1, 0, 0, 0));
        sheet(2050, 2053, one(rect(200, 80, BAND), 0, 0));
        sheet(2051, 2054, one(rect(64, 64, GREY), 0, 0));
        // shared lines: [0] into the top overlay, [1] into soft-key bar and bottom frame
        sheet(23552, 23553, new Sheet().add(rect(240, 2, GOLD), 0, 0).add(rect(240, 2, GOLD), 0, 0));
        // soft-key bar: backdropOffset = 2 + 18
        sheet(15361, 15363, one(rect(240, 2, GOLD), 0, 0));
        sheet(15362, 15364, one(rect(240, 18, DARK), 0, 2));
        bank(15360, new Bank().statics(1).pose(1, 0, 0, 0, 2, 0, 0, 0));
        // menu background
        put(18435, png(rect(240, 320, BG), new int[0]));
        sheet(18433, 18434, one(rect(240, 56, BAND), 0, 40));
        bank(18432, new Bank().statics(1).pose(0, 0, 0, 0));
        // menu button: text area (crop) 10,8 180x28
        sheet(20482, 20484, new Sheet().add(framed(200, 44, BTN, GOLD), 0, 0, 10, 8, 180, 28).add(framed(200, 44, 0, LIT), 0, 0));
        // Animation 0 plays pose 1 (parts 0 and 1) and then pose 0 with loop count 1; animation 1
        // holds pose 0.
        bank(20480, new Bank().anim(1, 0, 1, 0, 0).anim(0, 0, 0).pose(0, 0, 0, 0).pose(0, 0, 0, 0, 1, 0, 0, 0));
        sheet(20483, 20485, one(rect(200, 4, LIT), 0, 40));
        // Animation 0 shows pose 0 and then pose 1, the same part drawn 4 pixels higher.
        bank(20481, new Bank().anim(1, 0, 0, 0, 1, 0, 0).pose(0, 0, 0, 0).pose(0, 0, -4, 0));
        // 1026 arrows: up, down, left, right
        sheet(1026, 1041, new Sheet().add(tri(10, 6, GOLD, 0), -5, -7).add(tri(10, 6, GOLD, 1), -5, 1)
                .add(tri(6, 10, GOLD, 2), 0, 0).add(tri(6, 10, GOLD, 3), 0, 0));
        // 1031 award icons: none, bronze, silver, gold
        sheet(1031, 1042, new Sheet().add(rect(14, 14, GREY), 0, 0).add(rect(14, 14, 0xFFB07040), 0, 0)
                .add(rect(14, 14, 0xFFD0D0D8), 0, 0).add(rect(14, 14, GOLD), 0, 0));
        // 1032 dialog: [0] choice arrow, [1] border strip (border 4), [2..4] title bar, [5],[6] running markers
        sheet(1032, 1043, new Sheet().add(tri(10, 6, GOLD, 1), 0, 0).add(rect(240, 4, GOLD), 0, 0)
                .add(rect(4, 18, GOLD), 0, 0).add(rect(240, 18, BAND), 0, 0).add(rect(1, 18, GOLD), 0, 0)
                .add(rect(4, 8, WHITE), 0, 0).add(rect(8, 4, WHITE), 0, 0));
        sheet(1033, 1044, one(rect(60, 10, GREY), 0, 0));            // pedestal
        put(1039, png(rect(80, 120, BAND), new int[0]));            // portrait background
        // 1035 menu: side markers and the highlight bar (whiteFont line + 2)
        sheet(1035, 1045, new Sheet().add(rect(3, 16, GOLD), 0, 0).add(rect(3, 16, GOLD), -2, 0).add(rect(240, 16, LIT), 0, 0));
        // 15 values from t plus the 25 of o written twice make the 65 shorts; negative values are
        // stored in two's complement.
        Bin c = new Bin();                                            // 13314 colour table: 65 shorts
        int[] t = {0, 0, 0, 120, 0, 0, -120, 0, 0, 50, 20, 0, 0, -100, -20};
        int[] o = {0, 0, 0, 0, 0, 0, 0, -15, 0, 0, 0, 0, -35, 0, 0, 0, -20, -55, 0, 0, 0, 0, 20, 0, 0};
        for (int v : t) c.w16(v);
        for (int k = 0; k < 2; k++) for (int v : o) c.w16(v);
        put(13314, c.toByteArray());
    }

    // ---- in-game ----
    static void game() throws IOException {
        // bank 1024 with arrowFrames 1027: poses 0 [1], 1 timer [0], 2 [1], 3 [3], 4 blank, 5 [2]
        Sheet af = new Sheet().add(rect(8, 8, GOLD), 0, 0).add(tri(8, 8, GREEN, 3), 0, 0).add(tri(8, 8, LIT, 3), 0, 0)
                .add(tri(8, 8, RED, 3), 0, 0);
        // The ten 1x1 blanks fill indices 4 to 13, so the pen head added next lands at index 14.
        for (int i = 4; i < 14; i++) af.add(img(1, 1), 0, 0);
        // The -2, -2 offset centres the 5x5 pen head on its anchor.
        sheet(1027, 1046, af.add(rect(5, 5, WHITE), -2, -2));
        // Pose 4 draws blank sprite 4, so animation 0 shows nothing. Animation 1 alternates pose 1
        // with pose 4, animation 2 pose 3 with pose 4, and animation 3 pose 2 with pose 5, with
        // loop counts 2, 3 and 3.
        bank(1024, new Bank().anim(0, 0, 4).anim(2, 0, 1, 0, 4).anim(3, 0, 3, 0, 4).anim(3, 0, 2, 0, 5)
                .pose(1, 0, 0, 0).pose(0, 0, 0, 0).pose(1, 0, 0, 0).pose(3, 0, 0, 0).pose(4, 0, 0, 0).pose(2, 0, 0, 0));
        // bank 1025 with bonusSprites 1028: [0] logo, prize plaques [1..8]; pose n = plaque n+1, centred by code
        Sheet bs = new Sheet().add(rect(120, 60, BAND), 0, 0);
        Bank pb = new Bank().statics(8);
        for (int i = 0; i < 8; i++) {
            // Plaques widen by 16 pixels per prize, from 40 to 152, and pose i draws plaque i + 1.
            bs.add(framed(40 + 16 * i, 14, DARK, GOLD), 0, 0);
            pb.pose(i + 1, 0, 0, 0);
        }
        sheet(1028, 1047, bs);
        bank(1025, pb);
        // 1029 board: [0],[2],[4] stacked (0..48) and redrawn every frame, so opaque; [1],[3] lit overlays;
        // [5] backBuffer mask (blank 240x156): the board bands it holds reach from 48 to the bottom frame (202)
        sheet(1029, 1048, new Sheet().add(rect(240, 16, BTN), 0, 0).add(rect(240, 16, LIT), 0, 0)
                .add(rect(240, 16, BAND), 0, 16).add(rect(240, 2, GOLD), 0, 16).add(rect(240, 16, BTN), 0, 32).add(img(240, 156), 0, 48));
        sheet(1030, 1049, digits(new Font("DejaVu Sans", Font.BOLD, 14), WHITE));
        sheet(1034, 1050, digits(new Font("DejaVu Sans", Font.PLAIN, 9), GOLD));
        // 1036 marker boxes: [0] side, [1] side lit, [2] centre, [3] centre lit
        sheet(1036, 1051, new Sheet().add(framed(44, 18, DARK, GOLD), 0, 0).add(framed(44, 18, 0, WHITE), 0, 0)
                .add(framed(48, 20, DARK, LIT), 0, 0).add(framed(48, 20, 0, WHITE), 0, 0));
        // 1037 chips: [0] column chip, [1] right pointer, [2] left pointer, [3] chip lit
        sheet(1037, 1052, new Sheet().add(rect(28, 5, GREEN), 0, 0).add(tri(6, 10, GOLD, 2), 0, 0)
                .add(tri(6, 10, GOLD, 3), 0, 0).add(rect(28, 5, WHITE), 0, 0));
        // 1038 lifeline buttons: right lit/unlit, left lit/unlit
        sheet(1038, 1053, new Sheet().add(rect(24, 10, GOLD), 0, 0).add(rect(24, 10, GREY), 0, 0)
                .add(rect(24, 10, GOLD), 0, 0).add(rect(24, 10, GREY), 0, 0));
        sheet(1040, 1054, one(tri(12, 12, GOLD, 1), 0, 0));          // player pointer
        // 14336 scale (bone 14): composite [14337[0], 14337[1], 14338[0]]; pose 0 is 36x152
        sheet(14337, 14339, new Sheet().add(framed(36, 152, DARK, GOLD), 0, 0).add(rect(2, 120, GREY), 17, 16));
        sheet(14338, 14340, one(rect(36, 4, GOLD), 0, 0));
        bank(14336, new Bank().statics(1).pose(0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0));
        // 16384 top overlay (bone 18): composite [23552[0], 16385[0], 16386[0], 16387[0]]; 16386[0].height = 56
        sheet(16385, 16388, one(rect(240, 3, GOLD), 0, 0));
        sheet(16386, 16389, one(img(2, 56), 0, 0));
        sheet(16387, 16390, one(img(1, 1), 0, 0));
        bank(16384, new Bank().statics(1).pose(1, 0, 0, 0, 0, 0, 18, 0));
        // 19456 bottom frame (bone 15): composite [23552[1], 19457[0], 19458[0]]; 19457[0].height = 6; 19458[0] fills the message area below it
        sheet(19457, 19459, one(rect(240, 6, BTN), 0, 0));
        sheet(19458, 19460, one(rect(240, 112, BG), 0, 0));
        bank(19456, new Bank().statics(1).pose(2, 0, 6, 0, 1, 0, 0, 0, 0, 0, 0, 0));
        // 22528 score boards (bones 16/17): composite [board, light on, light off, marker]; anim/pose s and 4+s
        sheet(22529, 22532, one(rect(60, 14, DARK), 0, 0));
        sheet(22530, 22533, new Sheet().add(rect(10, 10, GOLD), 0, 0).add(rect(10, 10, GREY), 0, 0));
        sheet(22531, 22534, one(img(1, 1), 0, 0));
        // Eight static animations: pose s for player 0 and pose 4 + s for player 1, where s, from
        // 0 to 3, is the number of lit lights.
        Bank sb = new Bank().statics(8);
        for (int p = 0; p < 2; p++)
            for (int s = 0; s < 4; s++) {
                int x = p == 0 ? 4 : 176;
                int[] parts = new int[16];
                parts[0] = 0; parts[1] = x;
                for (int i = 0; i < 3; i++) {
                    // The first s of the three lights use part 1 and the rest part 2, at x + 8 +
                    // 16i and y 2; for player 1 with s = 2, lights at 184 and 200 get part 1 and
                    // the one at 216 gets part 2.
                    parts[4 + 4 * i] = i < s ? 1 : 2;
                    parts[5 + 4 * i] = x + 8 + 16 * i;
                    parts[6 + 4 * i] = 2;
                }
                sb.pose(parts);
            }
        bank(22528, sb);
    }

    // ---- contestants: kind 0 = 51 slots (bank 13312, offsets 13315), kind 1 = 48 (13313, 13316) ----
    static void contestant(int kind) throws IOException {
        boolean k1 = kind == 1;
        // Kind 1 has three fewer offset slots, starts its skin slots at 21 instead of 22, and has
        // a narrower torso and legs.
        int n = k1 ? 48 : 51, alt = k1 ? 21 : 22, tw = k1 ? 20 : 24, legs = k1 ? 16 : 18;
        int[][] off = new int[n][2];
        // Only slots 0 to 4, alt and alt + 1 get offsets; every other slot stays at 0, 0.
        off[0] = new int[] {-tw / 2, -62};
        off[1] = new int[] {-(tw + 12) / 2, -60};
        off[2] = new int[] {-12, -96};
        off[3] = new int[] {-13, -90};
        off[4] = new int[] {-legs / 2, -34};
        off[alt] = new int[] {-10, -88};
        off[alt + 1] = new int[] {-6, -80};
        int[] block = {0xFFC03030, 0xFF3060C0, 0xFF30A040, 0xFFC08020, 0xFF8040B0, 0xFF20A0A0, 0xFFC04080};
        for (int v = 0; v < 7; v++) {
            // Halves each channel for the shade: the 0xFEFEFE mask drops each channel's low bit so
            // that the shift moves no bit into the next channel, then alpha is restored, so
            // 0xFFC03030 gives 0xFF601818.
            int c = block[v], sh = (c & 0xFEFEFE) >> 1 | 0xFF000000;
            sheet((k1 ? 7168 : 8192) + v, (k1 ? 7175 : 8199) + v, new Sheet().pal(c, sh)
                    .add(rect(tw, 28, c), off[0][0], off[0][1]).add(rect(tw + 12, 6, sh), off[1][0], off[1][1]));
        }
        int[] hair = {0xFF402010, 0xFFE0C060, 0xFF202020};
        for (int v = 0; v < 3; v++) {
            Sheet s = new Sheet().add(rect(24, 8 + 2 * v, hair[v]), off[2][0], off[2][1])
                    .add(rect(26, 6, hair[v]), off[3][0], off[3][1]).add(rect(24, 10, GREY), off[2][0], off[2][1])
                    .add(rect(legs, 34, 0xFF303848), off[4][0], off[4][1]);
            // Hair sprite j from 4 on takes slot j + 1, so with sprites 0 to 3 on slots 2, 3, 2
            // and 4, the hair sheet reaches slot alt - 1, just below the skin slots.
            for (int j = 4; j < (k1 ? 20 : 21); j++) s.add(img(1, 1), off[j + 1][0], off[j + 1][1]);
            sheet((k1 ? 9216 : 10240) + v, (k1 ? 9219 : 10243) + v, s);
        }
        int[] skin = {0xFFF0C8A0, 0xFFE0A878, 0xFFC08858, 0xFF906040, 0xFFF8D8C0};
        for (int v = 0; v < 5; v++) {
            int[] pal = new int[19]; // entries 1..3 are recoloured, 4..19 stay (PLTE of 20 entries)
            pal[0] = skin[v];
            pal[1] = 0xFFD09070;
            pal[2] = 0xFFB06050;
            // Entries 3 to 18 form a grey ramp from 24 to 144 per channel.
            for (int i = 3; i < 19; i++) pal[i] = 0xFF000000 | (i * 8) * 0x010101;
            Sheet s = new Sheet().pal(pal).add(rect(18 + v % 3 * 2, 26, skin[v]), off[alt][0], off[alt][1])
                    .add(rect(12, 3, pal[3]), off[alt + 1][0], off[alt + 1][1]);
            // Skin sprite j sits on slot alt + j, up to n - 1: alt + 28 = 50 for kind 0 and alt +
            // 26 = 47 for kind 1.
            for (int j = 2; j < (k1 ? 27 : 29); j++) s.add(img(1, 1), off[alt + j][0], off[alt + j][1]);
            sheet((k1 ? 11264 : 12288) + v, (k1 ? 11269 : 12293) + v, s);
        }
        Sheet os = new Sheet();
        // One blank sprite per slot carries only that slot's offset, so this sheet lists all n
        // offsets.
        for (int i = 0; i < n; i++) os.add(img(1, 1), off[i][0], off[i][1]);
        sheet(k1 ? 13316 : 13315, 13317 + kind, os);
        // poses: 0 stand, 1 bob, 2 cheer (arms up), 3 slump
        int[] order = {4, 0, 1, alt, alt + 1, 3, 2};
        int[][] dy = {{0, 0, 0, 0, 0, 0, 0}, {0, -1, -1, -2, -2, -2, -2}, {0, 0, -14, 0, 0, 0, 0}, {0, 0, 3, 2, 2, 2, 2}};
        Bank b = new Bank();
        for (int[] d : dy) {
            int[] parts = new int[28];
            // Each pose has seven parts, taken in the order above and moved only vertically by the
            // matching dy value; in pose 2 the third part rises 14 pixels.
            for (int i = 0; i < 7; i++) { parts[4 * i] = order[i]; parts[4 * i + 2] = d[i]; }
            b.pose(parts);
        }
        b.anim(1, 4, 0);
        // Animations 1 to 30 cycle through three short patterns by a % 3; animation 1, for
        // example, shows pose 0, pose 1 and pose 0 with durations 3, 1 and 1.
        for (int a = 1; a <= 30; a++) {
            if (a % 3 == 0) b.anim(1, 2, 1, 2, 0);
            else if (a % 3 == 1) b.anim(1, 3, 0, 1, 1, 1, 0);
            else b.anim(1, 3, 3, 2, 0);
        }
        // Animations 31 to 36 alternate pose 2 and pose 0 with loop count 3.
        for (int a = 31; a <= 36; a++) b.anim(3, 1, 2, 1, 0);
        bank(k1 ? 13313 : 13312, b);
    }
}
