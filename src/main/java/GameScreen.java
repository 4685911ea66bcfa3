import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: paint routines, sprite loaders with colour adjustment and a few small helpers.
public final class GameScreen extends SpriteGameCanvas implements Callbacks {

    private int state2;
    private int phase;
    private static short[][] shapeTable;
    private static short[][] offsetTable;
    private String playerName;
    private String hintText;
    private String footerText;
    private int lastState;
    private boolean paused2 = false;
    private boolean dismissable;
    private int hintX;
    private int footerX;
    private int counter;
    private int elapsed;
    private static Sprite[] backdropFrames;
    private int backdropOffset;
    private Dialog dialog;
    private static Sprite bannerSprite;
    private Image logoImage;
    private static Sprite iconSprite;
    private static Sprite[] animFrames;
    private short barWidth2;
    private short barHeight;
    private static Random random;
    private int counter2;
    private boolean frameDue;
    private boolean gameOver;
    public boolean paused;
    private static int frameCounter;
    public boolean cancelPressed;
    public boolean selectPressed;
    private int lives;
    static int debugCounter = 0;
    static boolean active = true;
    private int bitmask;

    public final void paintScene(Graphics graphics) {
        if(!this.frameDue) {
            switch(this.state2) {
                case 0:
                    this.drawCurrentScreen(graphics);
                    return;
                case 3:
                    this.lives = 3;
                    this.drawBackground(graphics);
                    this.drawMenu(graphics);
                    this.paintBackdrop(graphics, false);
                    return;
                case 10:
                    this.paintScreen(graphics);
                    return;
                case 12:
                    if(this.dialog.overlay) {
                        if(this.lastState == 20 || this.lastState == 19) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            this.dialog.paint(graphics);
                            return;
                        }

                        if(frameCounter == 1) {
                            this.drawCurrentScreen(graphics);
                        } else if(frameCounter == 2) {
                            this.paintScreen(graphics);
                        }
                    }

                    this.dialog.paint(graphics);
                    this.paintBackdrop(graphics, false);
                    return;
                case 15:
                    this.paintBackdrop(graphics, false);
                    this.dialog.paint(graphics);
                    return;
                case 19:
                    break;
                case 20:
                    if(this.gameOver) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        bannerSprite.draw(graphics, 240 - bannerSprite.width >> 1, 320 - bannerSprite.height >> 1, 0);
                    }

                    break;
                case 22:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    bannerSprite.draw(graphics, 240 - bannerSprite.width >> 1, 320 - bannerSprite.height >> 1, 0);
                    return;
                case 23:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    iconSprite.draw(graphics, 240 - iconSprite.width >> 1, 320 - iconSprite.height >> 1, 0);
                    return;
                case 24:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawRect(0, 0, 240, 320);
                    return;
                case 27:
                    this.drawBackground(graphics);
                    this.dialog.paint(graphics);
                    this.paintBackdrop(graphics, false);
                    return;
                case 33:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if(this.logoImage == null) {
                        try {
                            this.logoImage = Image.createImage("/glu.png");
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }

                    if(this.logoImage != null) {
                        graphics.drawImage(this.logoImage, 120, 160, 3);
                    }

                    return;
                case 34:
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    return;
                default:
                    return;
            }

            // states 19 and 20 draw the loading progress bar
            System.out.println((new StringBuffer()).append("loading res: ").append(this.phase).toString());
            int barY;
            if(bannerSprite == null) {
                barY = this.dialog.y + (this.dialog.height >> 1) + 2;
                this.dialog.paint(graphics);
            } else {
                barY = 320 - (320 - bannerSprite.height >> 1) + 4;
            }

            graphics.setClip(0, 0, 240, 320);
            this.drawBank(graphics, animFrames, 2048, 0, 120, barY, 0);
            graphics.setClip(120 - (this.barWidth2 >> 1), barY, this.barWidth2 * (this.phase * 11) / 100, this.barHeight);
            this.drawBank(graphics, animFrames, 2048, 1, 120, barY, 0);
            graphics.setClip(0, 0, 240, 320);
        }

    }

    private void enterScreen(int screen) {
        this.dialog = this.dialog == null?new Dialog():this.dialog;
        if(screen == 19) {
            this.dialog.show(20, 192, 199, 80, this.getName(1), 1, 0, (byte)0, 2, false, true);
        } else if(screen == 20) {
            this.dialog.show(24, 135, 192, 50, this.getName(1), 1, 0, (byte)0, 2, false, true);
        }

    }

    public final void selectChunk(int fontIndex) {
        switch(fontIndex) {
            case 0:
                super.smallFont = new BitmapFont(Font.getFont(0, 0, 8));
                return;
            case 1:
                super.smallFont = super.bigFont;
                return;
            case 2:
                super.smallFont = super.whiteFont;
            default:
                return;
            case 3:
                super.smallFont = super.paletteFont;
        }
    }

    public final void setCaptions(String leftText, String centerText, String rightText, boolean dismissable) {
        this.selectChunk(3);
        if(leftText != null) {
            this.playerName = leftText;
            this.counter = 6;
        } else {
            this.playerName = "";
        }

        this.hintText = "";
        if(rightText != null) {
            this.footerText = rightText;
            this.footerX = 240 - this.findStringId(rightText) - 6;
        } else {
            this.footerText = "";
        }

        this.paused2 = true;
        this.dismissable = dismissable;
        this.elapsed = 320 - this.getTextHeight() - 6;
    }

    private byte[] packFrameHeader(int recordId) {
        byte[] header = new byte[8];
        byte[] record;
        if((record = SpriteGameCanvas.readRecordStore(recordId)) == null) {
            return null;
        } else {
            header[0] = record[0];
            header[1] = (byte)(record[1] + record[2]);
            header[2] = (byte)(record[3] + record[4]);
            header[3] = record[5];
            header[4] = (byte)(record[6] + record[7]);
            header[5] = record[8];
            header[6] = record[9];
            header[7] = 0;
            return header;
        }
    }

    private Sprite[] assembleSprites(byte kind, byte blockVariant, byte blockColour, byte altVariant, byte altColour, byte frameVariant, int frameMode) {
        int count = kind == 1?48:51;
        Sprite[] frames = new Sprite[count];
        this.drawSprites(frames, kind, frameVariant, frameMode);
        this.loadBlock(frames, kind, blockVariant, blockColour);
        this.drawSpritesAlt(frames, kind, altVariant, altColour);
        return frames;
    }

    // Copies the elements from sourceStart into target[targetStart..targetEnd].
    private static void copyArray(Object[] source, int sourceStart, Object[] target, int targetStart, int targetEnd) {
        System.arraycopy(source, sourceStart, target, targetStart, targetEnd - targetStart + 1);
    }

    private void drawSprites(Sprite[] frames, int kind, int variant, int mode) {
        int spriteBase;
        int lastSlot;
        if(kind == 1) {
            spriteBase = 9216;
            lastSlot = 20;
        } else {
            spriteBase = 10240;
            lastSlot = 21;
        }

        Sprite[] loaded;
        copyArray(loaded = this.loadSprites(spriteBase + variant), 3, frames, 4, lastSlot);
        if(mode == 1) {
            copyArray(loaded, 0, frames, 2, 3);
        } else {
            for(int slot = 2; slot <= 3; ++slot) {
                frames[slot] = loaded[2];
            }
        }

    }

    private void loadBlock(Sprite[] frames, int kind, int variant, int colourIndex) {
        short[] colour = shapeTable[colourIndex];
        short hueShift = colour[0];
        short saturationShift = colour[1];
        short lightnessShift = colour[2];
        int spriteBase = kind == 1?7168:8192;
        byte[] data = this.readChunk((kind == 1?7175:8199) + variant);
        this.decodeBytes(data, 4, hueShift, saturationShift, lightnessShift);
        decodeBytesRange(data, 3, data.length - 4, 0, 0, 0);
        SpriteGameCanvas.writeCrc32(data);
        copyArray(this.parseSprites(spriteBase + variant, data), 0, frames, 0, 1);
    }

    private void drawSpritesAlt(Sprite[] frames, int kind, int variant, int colourIndex) {
        int firstSlot;
        int lastSlot;
        if(kind == 1) {
            firstSlot = 21;
            lastSlot = 47;
        } else {
            firstSlot = 22;
            lastSlot = 50;
        }

        short[] colour = offsetTable[kind * 5 + colourIndex];
        short hueShift = colour[0];
        short saturationShift = colour[1];
        short lightnessShift = colour[2];
        short rangeLow = colour[3];
        short rangeHigh = colour[4];
        int chunkId = kind == 1?11269:12293;
        int spriteBase = kind == 1?11264:12288;
        byte[] data = this.readChunk(chunkId + variant);
        this.decodeBytes(data, 55, hueShift, saturationShift, lightnessShift);
        decodeBytesRange(data, 3, data.length - 55, rangeLow, rangeHigh, 0);
        SpriteGameCanvas.writeCrc32(data);
        copyArray(this.parseSprites(spriteBase + variant, data), 0, frames, firstSlot, lastSlot);
    }

    private int decodeShorts(short[][] table, int rows, int columns, byte[] data, int offset) {
        for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
                table[row][column] = (short)decodeUtf8(data, offset, 2);
                offset += 2;
            }
        }

        return offset;
    }

    // Shifts hue, saturation and lightness of each RGB triple, using 16-bit fixed point HSL.
    private void decodeBytes(byte[] data, int endMargin, int hueShift, int saturationShift, int lightnessShift) {
        for(int pos = 3; pos <= data.length - endMargin; pos += 3) {
            byte[] rgb = new byte[]{data[pos], data[pos + 1], data[pos + 2]};
            long[] hsl = null;
            long red = (long)((rgb[0] & 255) << 8);
            long green = (long)((rgb[1] & 255) << 8);
            long blue = (long)((rgb[2] & 255) << 8);
            long max = Math.max(red, Math.max(green, blue));
            long min = Math.min(red, Math.min(green, blue));
            if(max != min) {
                long hue;
                if(max == red) {
                    if(green >= blue) {
                        hue = (green - blue) * 10922L / (max - min);
                    } else {
                        hue = (green - blue) * 10922L / (max - min) + 65536L;
                    }
                } else if(max == green) {
                    hue = (blue - red) * 10922L / (max - min) + 21845L;
                } else {
                    hue = (red - green) * 10922L / (max - min) + 43690L;
                }

                long lightness;
                long saturation;
                if((lightness = max + min >> 1) <= 32768L) {
                    saturation = (max - min << 16) / (lightness << 1);
                } else {
                    saturation = (max - min << 16) / (131072L - (lightness << 1));
                }

                hsl = new long[]{hue, saturation, lightness};
            }

            if(hsl != null) {
                int hueStep = (hueShift << 16) / 360;
                hsl[0] += (long)hueStep;
                if(hsl[0] < 0L) {
                    hsl[0] += 65536L;
                } else if(hsl[0] > 65536L) {
                    hsl[0] -= 65536L;
                }

                if(saturationShift < 0) {
                    hsl[1] = hsl[1] * (long)(saturationShift + 100) / 100L;
                } else {
                    hsl[1] += (65536L - hsl[1]) * (long)saturationShift / 100L;
                }

                if(lightnessShift < 0) {
                    hsl[2] = hsl[2] * (long)(lightnessShift + 100) / 100L;
                } else {
                    hsl[2] += (65536L - hsl[2]) * (long)lightnessShift / 100L;
                }

                long newHue = hsl[0];
                long newSaturation = hsl[1];
                long high;
                if((high = hsl[2]) < 32768L) {
                    high = high * (65536L + newSaturation) >> 16;
                } else {
                    high = high + newSaturation - (high * newSaturation >> 16);
                }

                long low = (131072L * hsl[2] >> 16) - high;
                long[] channels = new long[3];
                channels[0] = newHue + 21845L;
                channels[1] = newHue;
                channels[2] = newHue - 21845L;

                for(int channel = 0; channel < 3; ++channel) {
                    if(channels[channel] < 0L) {
                        channels[channel] += 65536L;
                    } else if(channels[channel] > 65536L) {
                        channels[channel] -= 65536L;
                    }
                }

                byte[] result = new byte[3];

                for(int channel = 0; channel < 3; ++channel) {
                    if(channels[channel] < 10922L) {
                        channels[channel] = low + ((high - low) * (393216L * channels[channel] >> 16) >> 16);
                    } else if(channels[channel] < 32768L) {
                        channels[channel] = high;
                    } else if(channels[channel] < 43690L) {
                        channels[channel] = low + ((high - low) * (393216L * (43690L - channels[channel]) >> 16) >> 16);
                    } else {
                        channels[channel] = low;
                    }

                    result[channel] = (byte)((int)(channels[channel] >> 8));
                }

                data[pos] = result[0];
                data[pos + 1] = result[1];
                data[pos + 2] = result[2];
            }
        }

    }

    // Stretches the byte values between low and high to the full 0..255 range.
    private static void decodeBytesRange(byte[] data, int offset, int end, int low, int high, int reserved) {
        int span;
        if((span = high - low) == 0) {
            return;
        } else {
            for(int index = 3; index < end; ++index) {
                int value;
                if((value = data[index] & 255) <= low) {
                    data[index] = 0;
                } else if(value >= high) {
                    data[index] = -1;
                } else {
                    data[index] = (byte)((value - low) * 255 / span);
                }
            }

        }
    }

    private static void writeBigEndian(byte[] data, int offset, int value, int length) {
        for(int index = length - 1; index >= 0; --index) {
            data[offset + index] = (byte)value;
            value >>= 8;
        }

    }

    private static int decodeUtf8(byte[] data, int offset, int length) {
        int value = 0;

        for(int index = 0; index < length; ++index) {
            value = value << 8 | data[offset + index] & 255;
        }

        return value;
    }

    private static int randomBelow(int bound) {
        return bound == 0
                ? 0
                : Math.abs(random.nextInt() % bound);
    }

    private static int findBank(int bound) {
        return bound == 0?0:random.nextInt() % bound;
    }

    private void resetState() {
        byte[] record = new byte[38];
        writeBigEndian(record, 0, 0, 4);
        writeBigEndian(record, 4, 0, 2);
        writeBigEndian(record, 6, 0, 2);
        writeBigEndian(record, 8, 0, 2);
        writeBigEndian(record, 10, 0, 2);
        writeBigEndian(record, 12, 0, 2);
        writeBigEndian(record, 16, 0, 2);
        writeBigEndian(record, 18, 0, 2);
        writeBigEndian(record, 20, 0, 2);
        writeBigEndian(record, 22, 0, 2);
        writeBigEndian(record, 24, 0, 4);
        writeBigEndian(record, 28, 0, 2);
        writeBigEndian(record, 30, 0, 4);
        writeBigEndian(record, 34, 0, 4);

        SpriteGameCanvas.writeRecordStore(1, record);
    }

    private static int absValue(int value) {
        return value > 0?value:-value;
    }

    private void paintBackdrop(Graphics graphics, boolean animated) {
        if(this.paused2) {
            graphics.setClip(0, 0, 240, 320);
            if(animated) {
                this.drawAnimation(graphics, backdropFrames, 19, 0, 320 - this.backdropOffset, 0);
            } else {
                this.drawBank(graphics, backdropFrames, 15360, 0, 0, 320 - this.backdropOffset, 0);
            }

            if(!this.paused) {
                this.selectChunk(3); // caption font

                this.drawString(graphics, this.playerName, this.counter, this.elapsed, 0);
                this.drawString(graphics, this.hintText, this.hintX, this.elapsed, 0);
                this.drawString(graphics, this.footerText, this.footerX, this.elapsed, 0);
            }
        }

    }

    private void onKeyPressed(int key) {
        if(key == 536870912) {
            this.selectPressed = true;
            return;
        }

        if(key != 134217728 && key != 256 && key != 2097152) {
            return;
        }

        this.cancelPressed = true;
    }

    private void loadAssets() {
        this.cancelPressed = false;
        this.selectPressed = false;
        this.endKeyFrame();
        active = true;
        debugCounter = 0;
    }

    private static String formatThousands(int value) {
        String text = Integer.toString(value);
        int commas = 0;

        for(int digits = 3; digits < text.length() - commas; ++commas) {
            text = (new StringBuffer()).append(text.substring(0, text.length() - commas - digits)).append(',').append(text.substring(text.length() - commas - digits, text.length())).toString();
            digits += 3;
        }

        return text;
    }
}
