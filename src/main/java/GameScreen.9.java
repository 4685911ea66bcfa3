import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteGameCanvas implements Callbacks {
    private static final int PHASE_PROMPT     = 101;
    private static final int PHASE_INFO       = 102;

    private static final int IMG_SCRATCH_W = 240;    // Scratch image width
    private static final int IMG_SCRATCH_H = 320;    // Scratch image height

    private int counter;
    private int level;
    private static short[][] levelTable;
    private boolean paused = false;
    private int answerIndex;
    private boolean soundEnabled;
    private int scrollOffset;
    private int stepCount;
    private int stepLimit;
    private int difficulty;
    private int frameTick;
    private SoundPlayer sound;
    private static Sprite[] barFrames;
    private static Sprite[] bonusSprites;
    private int hp;
    private int bonus;
    private int state;
    private int targetPercent;
    private int day;
    private int cycle;
    private int[] anchorOffsets;
    private int baseLine;
    private int minPos;
    private int leftX2;
    private int markerX2;
    private int barWidth;
    private int action;
    private int ability;
    private int baselineY;
    private boolean animating;
    private Dialog messageBox;
    private Dialog confirmBox;
    private int menuMode;
    private boolean saveLoaded;
    private boolean[] buttonHeld;
    private int bonus2;
    private int correctCount;
    private int counterC;
    private int counterD;
    private static Sprite[] cardFrames;
    private static Sprite[] backgroundSprites2;
    private static Sprite[] labelSprites;
    private int cursorX;
    private int cursorY;
    private boolean blinkOn;
    private int choiceA;
    private int choiceB;
    private int choiceC;
    private static Image backBuffer;
    private int cycleLength;
    private byte[] header;
    private int recordCount;
    private int savedCash;
    private int savedHighScore;
    private int savedDifficulty;
    private int savedLevel;
    private int savedSpeed;
    private int savedTime;
    private boolean finished;
    private Menu jackpotMenu;
    private short chartWidth;
    private short chartTop;
    private short chartHeight;
    private short[] barHeights;
    private short barWidth4;
    private short gapInterval;
    private short menuWidth;
    private short barY;
    private short barX;
    private short barValue;
    private byte barMode;
    private short barMin;
    private short barMax;
    private boolean[] dirty = new boolean[10];

    private Sprite[] loadSprites2(int key) {
        Sprite[] sprites = null;
        switch (key) {
            case 18:
                loadBank(16384);
                startAnimation(18, 16384, 0);
                Sprite[] bgSprites = new Sprite[4];
                int idx = 0;
                Sprite[] tempBg0 = new Sprite[1];
                tempBg0[0] = loadSprites(23552)[0];
                System.arraycopy(tempBg0, 0, bgSprites, idx, tempBg0.length);
                idx += tempBg0.length;
                Sprite[] tempBg1 = loadSprites(16385);
                System.arraycopy(tempBg1, 0, bgSprites, idx, tempBg1.length);
                idx += tempBg1.length;
                Sprite[] tempBg2 = loadSprites(16386);
                System.arraycopy(tempBg2, 0, bgSprites, idx, tempBg2.length);
                idx += tempBg2.length;
                Sprite[] tempBg3 = loadSprites(16387);
                System.arraycopy(tempBg3, 0, bgSprites, idx, tempBg3.length);
                sprites = bgSprites;
                break;
            case 14:
                loadBank(14336);
                startAnimation(14, 14336, 0);
                Sprite[] fontSprites = new Sprite[3];
                idx = 0;
                Sprite[] tempF0 = loadSprites(14337);
                System.arraycopy(tempF0, 0, fontSprites, idx, tempF0.length);
                idx += tempF0.length;
                Sprite[] tempF1 = loadSprites(14338);
                System.arraycopy(tempF1, 0, fontSprites, idx, tempF1.length);
                sprites = fontSprites;
                break;
            case 15:
                loadBank(19456);
                startAnimation(15, 19456, 0);
                Sprite[] iconSprites = new Sprite[3];
                idx = 0;
                Sprite[] tempIcon0 = new Sprite[1];
                tempIcon0[0] = loadSprites(23552)[1];
                System.arraycopy(tempIcon0, 0, iconSprites, idx, tempIcon0.length);
                idx += tempIcon0.length;
                Sprite[] tempIcon1 = loadSprites(19457);
                System.arraycopy(tempIcon1, 0, iconSprites, idx, tempIcon1.length);
                idx += tempIcon1.length;
                Sprite[] tempIcon2 = loadSprites(19458);
                System.arraycopy(tempIcon2, 0, iconSprites, idx, tempIcon2.length);
                sprites = iconSprites;
                break;
            case 16:
                loadBank(22528);
                startAnimation(16, 22528, 0);
                startAnimation(17, 22528, 4);
                Sprite[] indSprites = new Sprite[16];
                idx = 0;
                Sprite[] tempInd0 = loadSprites(22529);
                System.arraycopy(tempInd0, 0, indSprites, idx, tempInd0.length);
                idx += tempInd0.length;
                Sprite[] tempInd1 = loadSprites(22530);
                System.arraycopy(tempInd1, 0, indSprites, idx, tempInd1.length);
                idx += tempInd1.length;
                Sprite[] tempInd2 = loadSprites(22531);
                System.arraycopy(tempInd2, 0, indSprites, idx, tempInd2.length);
                sprites = indSprites;
                break;
        }
        return sprites;
    }

    private int readSpriteStat(int key, int spriteIndex, int coordIndex) {
        int[] drawCoords = new int[4];

        switch (key) {
            case 18:
                computeBounds(backgroundSprites2, 16384, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            case 14:
                computeBounds(cardFrames, 14336, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            case 16:
                computeBounds(labelSprites, 22528, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            case 13:
                computeBounds(bonusSprites, 1025, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            default:
                return -1;
        }
    }

    private void updateStat(int var, int value) {
        if (saveLoaded)
            return;

        int valueInt;
        int idx, idx1;
        int startMax;

        idx = -1;
        idx1 = -1;

        // Lazily load the statistics record
        if (header == null) {
            header = readRecordStore(1);
        }

        switch (var) {
            case 0:
                valueInt = decodeUtf8(header, 0, 4) + value;
                writeBigEndian(header, 0, valueInt, 4);

                bonus2 = value;
                idx = valueInt / 1000000;
                idx = findIndexBelow(Callbacks.cashKey, idx);
                if (idx > savedCash) {
                    finished = true;
                }
                idx1 = findIndexBelow(Callbacks.scoreKey, valueInt);
                if (idx1 > savedHighScore) {
                    finished = true;
                }
                break;
            case 24:
                valueInt = decodeUtf8(header, 24, 4) + value;
                writeBigEndian(header, 24, valueInt, 4);
                int timeVal = findIndexBelow(Callbacks.timeKey, valueInt);
                if (timeVal / 3600 > savedTime) {
                    finished = true;
                }
                break;
            case 4:
                valueInt = decodeUtf8(header, 4, 2) + 1;
                writeBigEndian(header, 4, valueInt, 2);

                correctCount++;

                idx = findIndexBelow(Callbacks.levelKey, valueInt);
                if (idx > savedDifficulty) {
                    finished = true;
                }

                break;
            case 6:
                valueInt = decodeUtf8(header, 6, 2) + 1;
                writeBigEndian(header, 6, valueInt, 2);
                counterC++;
                break;
            case 8:
                valueInt = decodeUtf8(header, 8, 2) + 1;
                writeBigEndian(header, 8, valueInt, 2);
                break;
            case 10:
                valueInt = decodeUtf8(header, 10, 2) + 1;
                writeBigEndian(header, 10, valueInt, 2);
                break;
            case 12:
                writeBigEndian(header, 12, value, 4);
                // falls through: also keeps the maximum at offset 30
            case 30:
                valueInt = decodeUtf8(header, 30, 4);
                valueInt = value > valueInt ? value : valueInt;
                writeBigEndian(header, 30, valueInt, 4);
                break;
            case 20:
                valueInt = decodeUtf8(header, 20, 2);
                valueInt = value > valueInt ? value : valueInt;
                writeBigEndian(header, 20, valueInt, 2);

                idx = findIndexBelow(Callbacks.difficultyKey, valueInt);
                if (idx > savedLevel) {
                    finished = true;
                }
                break;
            case 16:
                valueInt = decodeUtf8(header, 16, 2);
                valueInt = 1 + valueInt;
                writeBigEndian(header, 16, valueInt, 2);
                break;
            case 18:
                valueInt = decodeUtf8(header, 18, 2);
                valueInt = 1 + valueInt;
                writeBigEndian(header, 18, valueInt, 2);
                break;
            case 28:
                valueInt = decodeUtf8(header, 28, 2);
                startMax = value < valueInt ? value : valueInt;
                writeBigEndian(header, 28, startMax, 2);
                break;
            case 22:
                valueInt = decodeUtf8(header, 22, 2);
                valueInt = value > valueInt ? value : valueInt;
                writeBigEndian(header, 22, valueInt, 2);

                idx = findIndexBelow(Callbacks.speedKey, valueInt);
                if (idx > savedSpeed) {
                    finished = true;
                }
                break;
            case 34:
                valueInt = decodeUtf8(header, 34, 4);
                valueInt = value > valueInt ? value : valueInt;
                writeBigEndian(header, 34, valueInt, 4);
                break;
        }

        boolean success = writeRecordStore(1, header);

        if (!success) {
            setMode(15);
            return;
        }
    }

    // Opens the dialog of the given screen; screens other than 0 open only while their flag is set
    private void setScreen2(int tileRef) {
        if (!buttonHeld[tileRef] && tileRef != 0)
            return;
        switch (tileRef) {
            case 7:
                int menuY = centerY(150);
                int menuImg = 3;
                if (buttonHeld[6]) {
                    menuImg++;
                }
                if (buttonHeld[4]) {
                    menuImg++;
                }
                String[] menu = new String[menuImg];
                byte[] menuIndexes = new byte[menuImg];
                int array_idx = 0;
                if (buttonHeld[4]) {
                    menu[0] = getName(128);
                    menuIndexes[0] = 103;
                    array_idx++;
                }
                if (buttonHeld[6]) {
                    menu[array_idx] = getName(177);
                    menuIndexes[array_idx] = 104;
                    array_idx++;
                }
                menu[array_idx] = getName(176);
                menuIndexes[array_idx] = 102;
                array_idx++;
                menu[array_idx] = getName(175);
                menuIndexes[array_idx] = 112;
                array_idx++;
                menu[array_idx] = getName(174);
                menuIndexes[array_idx] = 109;
                String[] activeMenu = menu;

                confirmBox.openBox(30, menuY, 180, 150, getName(127), 1, "", 1, 0, (byte) 0, 2, true, true);
                confirmBox.setCaption(getName(10), getName(16));
                jackpotMenu.openList(30 + confirmBox.padding, menuY + confirmBox.captionHeight + confirmBox.padding + 2, 180 - (confirmBox.padding << 1), 150 - confirmBox.captionHeight - (confirmBox.padding << 1) - 4, "", activeMenu, menuIndexes, 2, false,
                        false);
                break;
            case 8:
                menuY = centerY(128);
                confirmBox.openBox(12, menuY, 216, 128, getName(131), 1, getName(132), 1, 0, (byte) 0, 2, true, true);
                confirmBox.setCaption(getName(12), getName(16));
                break;
            case 0:
                leftX2 = baseLine - positionToPixels(anchorOffsets[0]);
                markerX2 = baseLine - positionToPixels(anchorOffsets[1]);
                int l = day - 5 - 1;
                l = day > 10 ? l - 1 : l;
                String localizedText = getName(145 + l);
                messageBox.show(localizedText, null);
                buttonHeld[6] = true;
                buttonHeld[7] = true;
                buttonHeld[4] = true;
                buttonHeld[12] = true;
                setCaptions(getName(15), null, getName(16), false);
                break;
            case 9:
                updateColors(true);
                updateColors(false);
                messageBox.show("", null);
                menuY = centerY(128);
                confirmBox.openBox(12, menuY, 216, 128, getName(135), 1, getName(136), 1, 0, (byte) 0, 2, true, true);
                confirmBox.setCaption(getName(12), getName(16));
                break;
            case 11:
                updateColors(true);
                updateColors(false);
                messageBox.show(getName(169), null);
                setCaptions(getName(15), null, getName(16), false);
                break;
            case 4: // chart: a random baseline of bar heights with five peaks raised on it
            {
                menuY = centerY(160);
                confirmBox.openBox(12, menuY, 216, 160, getName(128), 1, "", 1, 0, (byte) 0, 2, true, true);
                confirmBox.setCaption(getName(12), getName(16));
                int drawX = 12 + confirmBox.padding;
                int drawY = menuY + 40 + confirmBox.padding + 2;
                int drawW = 216 - (confirmBox.padding << 1);
                int drawH = 120 - (confirmBox.padding << 1) - 4;

                selectChunk(3);
                chartTop = (short) (drawY + 2);
                chartWidth = (short) (drawW - 4);
                chartWidth -= findStringId("100"); //reserve width of trailing caption
                menuWidth = chartWidth;
                chartHeight = (short) (drawH - 4 - getTextHeight());
                barMode = 0;

                barY = (short) (chartTop + drawH - 4);
                barX = (short) (drawX + 2 + ((drawW - 4 - chartWidth) >> 1));
                barWidth4 = (short) (chartWidth / menuWidth);
                gapInterval = (short) (chartWidth % menuWidth);
                if (gapInterval != 0)
                    gapInterval = (short) (menuWidth / (chartWidth % menuWidth));
                barValue = 100;
                barMin = 0;
                barMax = 0;

                int objects = 5;
                int[] objs = new int[objects];
                for (int i = 0; i < objs.length; i++) {
                    objs[i] = ((i + 5) * 5) + 5;
                }
                int random2 = 2;

                short barLength = menuWidth;
                int maxPos = chartHeight / 10;

                barHeights = new short[barLength];

                int direction = 1;
                int cntSteps = 0;
                int cntdirChange = -1;

                barHeights[0] = 0;
                for (int i = 1; i < barHeights.length; i++) {
                    barHeights[i] = (short) absValue(barHeights[i - 1] + direction + randomBelow(random2));

                    if (barHeights[i] > maxPos) {
                        direction = -1;
                    }

                    cntSteps++;
                    if (cntSteps > cntdirChange) {
                        cntdirChange = randomBelow(7);
                        int sod = findBank(10);
                        direction = (sod > 1 ? 1 : -1);
                        cntSteps = 0;
                    }
                }

                for (int iclusterm = 0; iclusterm < objs.length; iclusterm++) {
                    // peak position, retried until it lies inside the chart
                    short m0;
                    while ((m0 = (short) (targetPercent * menuWidth / 100 + findBank((barValue >> 1) * menuWidth / 100 >> 1))) < 0
                            || m0 >= menuWidth - 1) {
                    }
                    short peakRange = (short) (chartHeight - chartHeight / 5);
                    int clusterm = randomBelow(peakRange / 5);
                    int lenB = (short) ((menuWidth * (objs[iclusterm] >> 1)) / 100);
                    if (lenB < 3)
                        lenB = 3;

                    int riseLength = (short) (lenB / 10 + randomBelow(lenB - (lenB / 10)));
                    if (riseLength < 1)
                        riseLength = 1;

                    int fallLength = (short) (lenB - riseLength - 1);
                    if (fallLength < 1)
                        fallLength = 1;

                    short[] rising = new short[riseLength];
                    short[] falling = new short[fallLength];

                    for (int i = 0; i < riseLength; i++) {
                        rising[i] = (short) randomBelow(peakRange - clusterm);
                    }
                    for (int i = 0; i < fallLength; i++) {
                        falling[i] = (short) randomBelow(peakRange - clusterm);
                    }

                    rising = sortShorts(rising);
                    falling = sortShorts(falling);

                    short temp;
                    for (int i = 0; i < fallLength >> 1; i++) {
                        temp = falling[i];
                        falling[i] = falling[fallLength - 1 - i];
                        falling[fallLength - 1 - i] = temp;
                    }

                    short[] draw = new short[barLength];
                    int pi = 0;
                    int ri = m0 - riseLength;
                    for (int i = ri; i < m0; i++) {
                        if (i >= 0 && i < draw.length - 1)
                            draw[i] = rising[pi];
                        pi++;
                    }
                    pi = 0;
                    ri = m0 + 1;
                    for (int i = ri; i < m0 + fallLength; i++) {
                        if (i <= draw.length - 1 && i >= 0)
                            draw[i] = falling[pi];
                        pi++;
                    }

                    int top = peakRange - clusterm;

                    draw[m0] = (short) top;

                    for (int i = 0; i < barHeights.length; i++) {
                        int targetPosition = barHeights[i];
                        if (draw[i] > targetPosition) {
                            barHeights[i] = draw[i];
                        }
                    }
                }

                animating = true;
            }
            break;
            case 10:
                updateColors(true);
                updateColors(false);
                break;
            case 12:
                showMessage(PHASE_INFO);
                setCaptions(getName(12), null, getName(16), false);
                break;
            default:
                break;
        }
        buttonHeld[tileRef] = false;
        state = 111;
        menuMode = tileRef;
        frameTick = 0;
    }

    // Shows the message text for the given message id
    private void showMessage(int t) {
        switch (t) {
            case PHASE_PROMPT:
                if (choiceA == 0 && choiceB == 1)
                    messageBox.show(getName(137), null);

                if (choiceA == 0 && choiceB == 2)
                    messageBox.show(getName(138), null);

                if (choiceA == 1 && choiceB == 0)
                    messageBox.show(getName(139), null);

                if (choiceA == 1 && choiceB == 1)
                    messageBox.show(getName(140), null);

                if (choiceA == 1 && choiceB == 2)
                    messageBox.show(getName(141), null);

                if (choiceA == 2 && choiceB == 0)
                    messageBox.show(getName(142), null);

                if (choiceA == 2 && choiceB == 1)
                    messageBox.show(getName(143), null);

                if (choiceA == 2 && choiceB == 2)
                    messageBox.show(getName(144), null);
                break;
            case PHASE_INFO:
                int l = day - 5 - 1;
                String localizedText = getName(150 + l);
                messageBox.show(localizedText, null);
                return;
            case 105:
                messageBox.show(getName(168), null);
                return;
            case 106:
                if (day > 5) {
                    switch (day) {
                        case 6:
                            messageBox.show(getName(160), null);
                            break;
                        case 7:
                            messageBox.show(getName(161), null);
                            break;
                        case 8:
                            messageBox.show(getName(162), null);
                            break;
                        case 9:
                            messageBox.show(getName(163), null);
                            break;
                        case 10:
                            messageBox.show(getName(164), null);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                messageBox.show(getName(170 + choiceA), null);
                return;
            case 108:
                return;
            default:
                if (day == 6) {
                    messageBox.show("", null);
                }
                break;
        }
    }

    private void forwardSound(int soundId) {
        if (!soundEnabled)
            return;
        sound.play(soundId);
    }

    private void saveState() {
        byte[] buffer = new byte[24];
        if (day == 5 && action == 101 && choiceA == 3) {
            action = 102;
            day = 6;
            cycle++;
        }

        if (choiceA + choiceB == day)
            cycle++;

        cycle = cycle >= cycleLength ? 1 : cycle;
        day = day > 10 ? 10 : day;

        buffer[0] = (byte) hp;
        buffer[1] = (byte) action;
        buffer[2] = (byte) day;
        buffer[3] = (byte) cycle;
        buffer[4] = (byte) bonus;
        buffer[5] = (byte) choiceC;
        buffer[6] = (byte) ability;
        buffer[7] = (byte) choiceA;
        buffer[8] = (byte) choiceB;
        buffer[9] = (byte) difficulty;
        buffer[10] = (byte) (saveLoaded ? 1 : 0);
        buffer[11] = (byte) barWidth;
        buffer[12] = (byte) correctCount;
        buffer[13] = (byte) counterC;
        buffer[14] = (byte) counterD;
        buffer[15] = (byte) minPos;
        writeBigEndian(buffer, 16, bonus2, 4);
        buffer[20] = (byte) (cycle >>> 24);
        buffer[21] = (byte) (cycle >> 16);
        buffer[22] = (byte) (cycle >> 8);
        buffer[23] = (byte) (cycle);
        boolean success = writeRecordStore(9, buffer);

        if (!success) {
            setMode(15);
            return;
        }
    }

    private static void drawGrid(Graphics g) {
        final int pad = 2;

        g.setClip(0, 0, IMG_SCRATCH_W, IMG_SCRATCH_H);

        int color = 0;
        for (int i = 0; i < IMG_SCRATCH_H; i += pad, color = color == 0 ? 0x222222 : 0) {
            g.setColor(color);
            g.drawLine(0, i, IMG_SCRATCH_W, i);
        }
    }

    private void drawDialog(Graphics g) {
        g.setClip(0, 0, IMG_SCRATCH_W, IMG_SCRATCH_H);
        barFrames[0].paint(g, 0, 0, 0);
        barFrames[2].paint(g, 0, 0, 0);
        barFrames[4].paint(g, 0, 0, 0);
        if (dirty[0]) {
            barFrames[1].paint(g, 0, 0, 0);
            barFrames[3].paint(g, 0, 0, 0);
            dirty[0] = false;
        }
        if (dirty[1]) {
            Graphics imgg = backBuffer.getGraphics();
            barFrames[5].paint(imgg, 0, -(barFrames[5].offsetY), 0);
            dirty[1] = false;
        }
        int tempY1 = barFrames[0].height + barFrames[2].height + barFrames[4].height;

        g.drawImage(backBuffer, 0, tempY1, 0);
        // while blinking, the cursor is hidden for part of every 8 frames
        if (blinkOn && (frameTick & 7) < 3) {
            return;
        }
        drawAnimation(g, bonusSprites, 13, cursorX, cursorY, 0);
    }

    private void markAllDirty() {
        dirty[0] = true;
        dirty[1] = true;
    }

    private int centerY(int boxHeight) {
        return readSpriteStat(18, 0, 3) + (baselineY - readSpriteStat(18, 0, 3) - boxHeight >> 1);
    }
}
