import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteGameCanvas implements Callbacks {
    private int elapsed;
    private int bonusMode;
    private int counter;
    private static short[][] shapeTable;
    private static short[][] offsetTable;
    private boolean paused = false;
    private int stage;
    private int subStage;
    private static Sprite[] backdropFrames;
    private int backdropOffset;
    private Dialog dialog;
    public static Sprite[] fonts;
    private short countdown;
    private boolean hasSave;
    public boolean cancelPressed;
    public boolean selectPressed;
    private int lives;
    private int level;
    private int answerIndex;
    private int difficulty;
    private static short[] baseValues;
    private static short[] baseFlags;
    private static short[] altValues;
    private static short[] altFlags;
    private short lastAction;
    private byte animFrame;
    private byte[] dialValues;
    private byte[] lastDialValues;
    private byte[] dialLimits;
    private Menu cursor;
    private static Sprite[] dieSprites;
    private String[] labels;
    private byte activeDial;
    private static Image backgroundImage;
    private int[] portraitPos;
    private static Sprite cursorFrame;
    private short baseX;
    private short baseY;
    private short[] labelX;
    private String[] labels2;
    private byte[] actionTable;
    private byte cursorPos;
    private boolean cursorVisible;
    private boolean waiting;
    private boolean confirmed2;
    private static Sprite[] backgroundSprites;
    private boolean inputActive;
    private static Image background;
    private Dialog detailDialog;
    private boolean hideBanner;
    private String[][] detailLabels;
    private String[][] altTextTable;
    private static Sprite[] barSprites;
    private byte[] ratings;
    private static Sprite[] menuSprites;
    private short[] columnWidths;
    private short firstRow;
    private short columnCount;
    private short[] columnOffsets;
    private short maxColumnWidth;
    private short gapWidth;
    private short[] buttonPos;
    private boolean compact;
    private short barWidthLimit;
    private short rowHeight3;
    private short infoY;
    private short barWidth3;
    private short[] barFill;
    private SoundPlayer sound;
    private byte[] focusRing;
    private static Sprite[] buttonSprites;
    private short[] buttonX;
    private byte direction;
    private short baseY2;
    private short scrollStep2;
    private boolean hasBonus;
    private byte initialTurn;
    private byte[] buffer;
    private boolean firstFrame = true;
    private boolean confirmPending;
    private int bitmask;

    private void drawCurrentScreen(Graphics graphics) {
        switch (lives) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 29:
                drawBackground(graphics);
                drawMenu(graphics);
                break;
            case 4:
            case 13:
            case 17:
            case 27:
            case 30:
            case 35:
                drawBackground(graphics);
            case 6:
                dialog.draw(graphics);
                break;
            case 5:
                drawBackground(graphics);
                dialog.draw(graphics);
                fonts[2].draw(graphics, buttonPos[0], buttonPos[2], 0);
                fonts[3].draw(graphics, buttonPos[1], buttonPos[2], 0);
                break;
            case 8:
                drawBackground(graphics);
                dialog.draw(graphics);
                graphics.drawImage(backgroundImage, portraitPos[0], portraitPos[1], 0);
                int num1 = (portraitPos[0] + (backgroundImage.getWidth() >> 1));
                int num2 = ((portraitPos[1] + backgroundImage.getHeight()) - cursorFrame.height) + 10;
                if (dialValues[0] == 0) {
                    drawAnimation(graphics, dieSprites, 4, num1, num2, 0);
                } else {
                    drawAnimation(graphics, dieSprites, 5, num1, num2, 0);
                }
                cursorFrame.draw(graphics, (portraitPos[0] + (backgroundImage.getWidth() - cursorFrame.width >> 1)), ((portraitPos[1] + backgroundImage.getHeight()) - cursorFrame.height) - 2, 0);
                cursor.draw(graphics);
                break;
            case 11:
                drawBackground(graphics);
                dialog.draw(graphics);
                if (compact) {
                    graphics.setColor(13870592);
                    graphics.drawRect(((dialog.x + dialog.padding + dialog.width) - 6) - 1, dialog.y + 1, 6, barWidthLimit - 1);
                    graphics.setColor(13870592);
                    graphics.fillRect(((dialog.x + dialog.padding + dialog.width) - 6) + 1, infoY, 3, rowHeight3);
                }
                for (int i = 0; i < columnCount; i++) {
                    int col3 = i + firstRow;
                    int col1 = (dialog.x + dialog.padding);
                    int col2 = (dialog.y + gapWidth + i * (gapWidth + maxColumnWidth));
                    selectChunk(3);
                    int y = col2 + columnOffsets[col3];
                    for (int k = 0; k < detailLabels[col3].length; k++) {
                        drawText(graphics, detailLabels[col3][k], col1 + barSprites[1].width + 5, y, 0);
                        y += getTextHeight();
                    }

                    selectChunk(2);
                    for (int k = 0; k < altTextTable[col3].length; k++) {
                        drawText(graphics, altTextTable[col3][k], col1 + barSprites[1].width + 5, y, 0);
                        y += getTextHeight();
                    }

                    graphics.setColor(3779002);
                    graphics.drawRect(col1 + barSprites[1].width + 5, y + 4, barWidth3, 7);

                    graphics.setColor(0);
                    graphics.fillRect(col1 + barSprites[1].width + 5 + 1, y + 5, barWidth3 - 2, 5);

                    graphics.setColor(3779002);
                    graphics.fillRect(col1 + barSprites[1].width + 5 + 2, y + 6, barFill[col3], 4);

                    switch (ratings[col3]) {
                        case 0:
                            barSprites[0].draw(graphics, col1 + 4, col2 + columnOffsets[col3], 0);
                            break;
                        case 1:
                            barSprites[1].draw(graphics, col1 + 4, col2 + columnOffsets[col3], 0);
                            break;
                        case 2:
                            barSprites[2].draw(graphics, col1 + 4, col2 + columnOffsets[col3], 0);
                            break;
                        case 3:
                            barSprites[3].draw(graphics, col1 + 4, col2 + columnOffsets[col3], 0);
                    }
                }

                fonts[2].draw(graphics, buttonPos[0], buttonPos[2], 0);
                fonts[3].draw(graphics, buttonPos[1], buttonPos[2], 0);
                break;
            case 14:
                drawBackground(graphics);
                dialog.draw(graphics);
                detailDialog.draw(graphics);
                fonts[2].draw(graphics, buttonPos[0], buttonPos[2], 0);
                fonts[3].draw(graphics, buttonPos[1], buttonPos[2], 0);
                break;
        }

        paintBackdrop(graphics, false);
    }

    private void initScreen() {
        dialValues[0] = 0;
        dialValues[1] = 0;
        dialValues[2] = 0;
        dialValues[3] = 0;
        dialValues[4] = 2;
        dialValues[5] = 1;
        dialValues[6] = 0;
        dialValues[7] = 0;
        short[] values = dialValues[0] == 0 ? baseValues : altValues;
        short[] flags = dialValues[0] == 0 ? baseFlags : altFlags;
        dieSprites = buildDieSprites(dialValues[0], dialValues[2], dialValues[3], dialValues[4], dialValues[5], dialValues[1], dialValues[6]);
        for (int i = 0; i < dieSprites.length; i++) {
            dieSprites[i].value = values[i];
            dieSprites[i].flags = flags[i];
        }
        lastAction = 0;
        animFrame = 0;
        startAnimation(4, 13312, 0);
        startAnimation(5, 13313, 0);
        short s = (short) (320 - backdropOffset - 180 - 3);
        dialog.configure(12, s, 216, 180, getName(58), 0, "", 0, 0, (byte) 0, 2, false, true);
        labels = new String[8];
        for (int i = 0; i < 8; i++) {
            labels[i] = getName(i + 2);
        }
        portraitPos[0] = 223 - backgroundImage.getWidth();
        portraitPos[1] = s + dialog.height + (180 - dialog.height - backgroundImage.getHeight() >> 1);
        int num2 = 12 + dialog.padding + 1;
        int num3 = s + dialog.padding + 1 + dialog.height;
        int num4 = 180 - (dialog.padding + 1 << 1) - dialog.height;
        int num5 = 206 - backgroundImage.getWidth();
        cursor.configure(num2, num3, num5, num4, getName(58), labels, null, 2, true, true);
        activeDial = 0;
        if (bonusMode == 3 && level != 0) {
            if (difficulty == 0) {
                dialog.text = Dialog.wrapText(new StringBuffer().append(getName(81)).append(' ').append('1').append(getName(80)).toString(), dialog.width, 3);
            } else {
                dialog.text = Dialog.wrapText(new StringBuffer().append(getName(81)).append(' ').append('2').append(getName(80)).toString(), dialog.width, 3);
            }
        }
        System.arraycopy(dialValues, 0, lastDialValues, 0, dialValues.length);
    }

    private void rerollDice(boolean save) {
        dialValues[0] = (byte) randomBelow(2);
        for (int i = 1; i < 8; i++) {
            dialValues[i] = (byte) randomBelow(dialLimits[i]);
        }
        if (save) {
            // Reroll until the result differs from the stored one
            byte[] num4 = packFrameHeader(2);
            while (num4[0] == dialValues[0] && (num4[2] == dialValues[2] || num4[4] == dialValues[4])) {
                dialValues[0] = (byte) randomBelow(2);
                for (int i = 1; i < 8; i++) {
                    dialValues[i] = (byte) randomBelow(dialLimits[i]);
                }
            }
        }
        if (save && (!checkRollPattern((byte) 5))) {
            ensureCharBuffer(15);
            return;
        }
    }

    private boolean checkRollPattern(byte database) {
        buffer = new byte[11];
        buffer[0] = dialValues[0];
        buffer[1] = (byte) dialValues[1];
        buffer[2] = (byte) 0;
        buffer[3] = (byte) dialValues[2];
        buffer[4] = (byte) 0;
        buffer[5] = dialValues[3];
        buffer[6] = (byte) dialValues[4];
        buffer[7] = (byte) 0;
        buffer[8] = dialValues[5];
        buffer[9] = dialValues[6];
        boolean result = writeRecordStore(database, buffer);
        buffer = null;
        return result;
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(background, 240 - background.getWidth() >> 1, 0, 0);
        drawAnimation(graphics, backgroundSprites, 12, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private int loadStep(int phase) {
        switch (phase) {
            case 0:
                sound = new SoundPlayer(this, 1);
                sound.play(0, 3072, -1, 0);
                return 1;
            case 1:
                background = loadImage(18435);
                backgroundSprites = loadSprites(18433);
                loadBank(18432);
                startAnimation(12, 18432, 0);
                return 2;
            case 2:
                if (buttonSprites == null) {
                    buttonSprites = loadSprites(20482);
                }
                if (menuSprites == null) {
                    menuSprites = loadSprites(20483);
                }
                loadBank(20480);
                loadBank(20481);
                return 3;
            case 3:
                cursorFrame = loadSprites(1033)[0];
                backgroundImage = loadImage(1039);
                if (Menu.cursorFrames == null) {
                    Menu.cursorFrames = loadSprites(1035);
                }
                return 4;
            case 4:
                Dialog.borderSprites = loadSprites(1032);
                barSprites = loadSprites(1031);
                fonts = loadSprites(1026);
                return 5;
            case 5:
                if (firstFrame) {
                    initResources();
                    firstFrame = false;
                }
                return 6;
            case 6:
                loadBank(15360);
                startAnimation(19, 15360, 0);
                Sprite[] frames = new Sprite[3];
                Sprite[] frames1 = new Sprite[1];
                frames1[0] = loadSprites(23552)[1];
                System.arraycopy(frames1, 0, frames, 0, frames1.length);
                int pos3 = 0 + frames1.length;
                Sprite[] frames2 = loadSprites(15361);
                System.arraycopy(frames2, 0, frames, pos3, frames2.length);
                int pos4 = pos3 + frames2.length;
                backdropOffset = frames2[0].height;
                Sprite[] frames3 = loadSprites(15362);
                System.arraycopy(frames3, 0, frames, pos4, frames3.length);
                backdropOffset += frames3[0].height;
                backdropFrames = frames;
                return 7;
            case 7:
                return 8;
            case 8:
                byte[] bs = copyChunk(13314);
                int a1 = decodeShorts(shapeTable, 5, 3, bs, 0);
                decodeShorts(offsetTable, 10, 5, bs, a1);
                loadBank(13312);
                loadBank(13313);
                dieSprites = loadSprites(13315);
                baseValues = new short[dieSprites.length];
                altValues = new short[dieSprites.length];
                baseFlags = new short[dieSprites.length];
                altFlags = new short[dieSprites.length];
                for (int i = 0; i < dieSprites.length; i++) {
                    baseValues[i] = dieSprites[i].value;
                    baseFlags[i] = dieSprites[i].flags;
                }
                dieSprites = loadSprites(13316);
                for (int i = 0; i < dieSprites.length; i++) {
                    altValues[i] = dieSprites[i].value;
                    altFlags[i] = dieSprites[i].flags;
                }
                hasSave = packFrameHeader(2) == null;
                if (hasSave) {
                    activeDial = 3;
                }
                return 9;
            case 9:
                initFields();
                countdown = 45;
                return 10;
        }
        return 10;
    }

    private void initFields() {
        difficulty = 0;
        hideBanner = false;
        waiting = false;
        confirmed2 = false;
        buttonPos = new short[3];
        if (cursor == null) {
            cursor = new Menu();
        }
        dialValues = new byte[8];
        lastDialValues = new byte[8];
        dialLimits = new byte[8];
        dialLimits[0] = 2;
        dialLimits[1] = 3;
        dialLimits[2] = 7;
        dialLimits[3] = 5;
        dialLimits[4] = 5;
        dialLimits[5] = 5;
        dialLimits[6] = 2;
        dialLimits[7] = 2;
        initialTurn = 1;
        portraitPos = new int[2];
        hasBonus = readRecordStore(2) != null;
    }

    private void setRow(int row, String s1, String s2, int lvl, int[] thresholds) {
        int wrapWidth = dialog.width - 6 - barSprites[1].width - 5 - 2;
        barWidth3 = (short) (wrapWidth - barSprites[1].width);
        selectChunk(3);
        String[] lines = Dialog.wrapText(s1, wrapWidth, 3);
        columnWidths[row] = (short) (getTextHeight() * lines.length);
        selectChunk(2);
        String[] lines2 = Dialog.wrapText(s2, wrapWidth, 3);
        columnWidths[row] += (short) (getTextHeight() * lines2.length);
        detailLabels[row] = new String[lines.length];
        altTextTable[row] = new String[lines2.length];
        for (int k = 0; k < lines.length; k++) {
            detailLabels[row][k] = lines[k];
        }
        for (int k = 0; k < lines2.length; k++) {
            altTextTable[row][k] = lines2[k];
        }
        columnWidths[row] += 10;
        int i;
        for (ratings[row] = 0, i = 0; i < thresholds.length && lvl >= thresholds[i]; i++) {
            ratings[row]++;
        }
        if (row != 5) {
            barFill[row] = (short) (int) ((barWidth3 - 3) * ((long) (lvl * 100) / thresholds[2]) / 100L);
        } else {
            byte b = 0;
            for (i = 0; i < thresholds.length && lvl >= thresholds[i]; i++) {
                b++;
            }
            if (b < 3) {
                int percent = lvl / (thresholds[b] / 100);
                barFill[row] = (short) (int) ((barWidth3 - 3) * b / 3 + percent * ((barWidth3 - 3) / 3) / 100L);
            } else {
                barFill[row] = (short) (barWidth3 - 3);
            }
        }
    }

    private void setSubScreen(int num) {
        sound.stop(0);
    }

    private void setChoices(int buttonCouldBePressed, int i2, String[] actions, Byte[] choices) {
        selectChunk(1);
        baseX = (short) buttonCouldBePressed;
        baseY = (short) i2;
        labels2 = actions;
        actionTable = new byte[choices.length];
        for (int i = 0; i < choices.length; i++) {
            actionTable[i] = choices[i].byteValue();
        }
        baseY2 = 0;
        hideBanner = false;
        cursorPos = 0;
        if (cursorVisible == true && actionTable != null) {
            for (int i = 0; i < actionTable.length; i++) {
                if (answerIndex == actionTable[i]) {
                    cursorPos = (byte) i;
                    break;
                }
            }
            cursorVisible = false;
        }
        labelX = new short[actions.length];
        for (int i = 0; i < actions.length; i++) {
            labelX[i] = (short) (buttonCouldBePressed +
                (buttonSprites[0].width - findStringId(actions[i].toUpperCase()) >> 1));
        }
        focusRing = new byte[3];
        clearTransition();

        buttonX = new short[3];
        int num2 = buttonSprites[0].span - getTextHeight() >> 1;
        buttonX[1] = (short) (i2 + (buttonSprites[0].height - getTextHeight() >> 1));
        buttonX[0] = (short) (buttonX[1] + (getTextHeight() + num2 << 1));
        buttonX[2] = (short) (buttonX[1] - (getTextHeight() + num2 << 1));
        scrollStep2 = (short) (getTextHeight() + num2);
        startAnimation(8, 20480, 1);
    }

    private boolean handleInput() {
        boolean flag1 = false;
        inputActive = stepAnimation(8, getFrameDelta());
        if (confirmPending) {
            confirmPending = stepAnimation(20, 50);
        }
        if (!inputActive && hideBanner) {
            startAnimation(8, 20480, 0);
        }
        if (!inputActive && waiting && !hideBanner && (!confirmPending)) {
            waiting = false;
            startAnimation(8, 20480, 1);
            return false;
        }
        if (!waiting && !confirmPending) {
            if (!hideBanner) {
                if (selectPressed) {
                    loadAssets();
                    if (lives != 0 && (lives != 3 || level == 1)) {
                        endKeyFrame();
                        startAnimation(8, 20480, 0);
                        waiting = true;
                        confirmed2 = true;
                    }
                } else {
                    if (cancelPressed) {
                        loadAssets();
                        startAnimation(20, 20481, 0);
                        confirmPending = true;
                        waiting = true;
                    } else {
                        if (isKeyDown((byte) 1) || isKeyDown((byte) 18)) {
                            loadAssets();
                            if (cursorPos > 0) {
                                hideBanner = true;
                                cursorPos = (byte) (cursorPos - 1);
                            } else {
                                cursorPos = (byte) (labels2.length - 1);
                            }
                            flag1 = true;
                            direction = 1;
                        } else {
                            if (isKeyDown((byte) 6) || isKeyDown((byte) 24)) {
                                loadAssets();
                                if (cursorPos + 1 < labels2.length) {
                                    hideBanner = true;
                                    cursorPos = (byte) (cursorPos + 1);
                                } else {
                                    cursorPos = 0;
                                }
                                flag1 = true;
                                direction = -1;
                            } else {
                                direction = 0;
                            }
                        }
                    }
                }
            }
            if (flag1) {
                hideBanner = true;
                startAnimation(8, 20480, 0);
            }
            if (hideBanner) {
                // Scroll the choice list one step towards the new selection
                int num = (scrollStep2 << 1) / 8;
                baseY2 = (short) (baseY2 + direction * num);
                if (absValue(baseY2) >= scrollStep2 << 1) {
                    baseY2 = 0;
                    hideBanner = false;
                    startAnimation(8, 20480, 1);
                    clearTransition();
                }
            }
            return true;
        } else {
            return true;
        }
    }

    private void setLabel(int i1, String newString) {
        labels2[0] = newString;
        selectChunk(1);
        labelX[0] = (short) (baseX + (buttonSprites[0].width - findStringId(labels2[0].toUpperCase()) >> 1));
    }

    private void clearTransition() {
        int num = cursorPos - 1;
        if (num < 0) {
            num = labels2.length - 1;
        }
        focusRing[2] = (byte) num;
        focusRing[1] = cursorPos;
        num = cursorPos + 1;
        if (num >= labels2.length) {
            num = 0;
        }
        focusRing[0] = (byte) num;
    }
}
