import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends SpriteGameCanvas implements Callbacks {

    // ==================== Fields ====================
    private int counter;
    private int bonusMode;
    private boolean paused2 = false;
    private int elapsed;
    private int backdropOffset;
    private int scrollOffset;
    private Dialog dialog;
    private boolean soundEnabled2;
    private int menuIndex;
    private boolean hasSave;
    public boolean paused;
    public boolean cancelPressed;
    public boolean selectPressed;
    private int state2;
    private int level;
    private int answerIndex;
    private int difficulty;
    private int frameTick;
    private static short[] baseValues;
    private static short[] baseFlags;
    private static short[] altValues;
    private static short[] altFlags;
    private boolean animating4;
    private byte animFrame;

    // ==================== Dials & Values ====================
    private byte[] dialValues;
    private byte[] lastDialValues;
    private byte[] dialLimits;
    private Menu cursor;
    private static Sprite[] dieSprites;
    private String[] labels;
    private byte activeDial;
    private static Image backgroundImage;
    private static Sprite cursorFrame;
    private byte[] actionTable;
    private byte cursorPos;
    private boolean cursorVisible;
    private boolean confirmed2;
    private static Sprite[] backgroundSprites;
    private static Image background;
    private Dialog detailDialog;
    private byte focusIndex;
    private int keyCode;
    private boolean backDisabled;
    private String[][] detailLabels;
    private String[][] altTextTable;
    private static Sprite[] barSprites;
    private int[] positions;
    private short[] columnWidths;
    private int[][] grid;

    // Layout metrics
    private short firstRow;
    private short columnCount;
    private short columnSpacing;
    private short[] columnOffsets;
    private boolean compact;
    private short barWidthLimit;
    private short rowHeight3;
    private short infoY;
    private SoundPlayer sound;
    private static Sprite[] buttonSprites;
    private boolean hasBonus;
    private byte initialTurn;
    private byte[] buffer;
    private int bonus;

    // ==================== Methods ====================

    /**
     * Opens a URL via platformRequest (MIDP 2.0).
     */
    private void openUrl(String url) {
        try {
            ((MIDlet) PowerOf10MIDlet.instance).platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onStateChanged(3);
    }

    private void update2() {
        if (!paused) {
            keyCode = getKeyMask();
            onKeyPressed(keyCode);
        }
        frameTick++;
        stepAnimation(12, getFrameDelta());

        switch (state2) {
            case 0:
                SpriteGameCanvas.playing = false;
                if (selectPressed && !backDisabled) {
                    loadAssets();
                    confirmed2 = false;
                    ensureCharBuffer(12);
                    return;
                }
                if (!handleInput()) {
                    switch (actionTable[cursorPos]) {
                        case 1:
                            setState(1);
                            return;
                        case 2:
                            if (Config.restricted) {
                                setState(35);
                                return;
                            }
                            buffer = SpriteGameCanvas.readRecordStore(9);
                            if (buffer == null) {
                                setState(2);
                                return;
                            }
                            buffer = null;
                            setState(29);
                            return;
                        case 4:
                            setState(4);
                            return;
                        case 5:
                            initialTurn = 1;
                            bonus = 5;
                            setState(6);
                            return;
                        case 8:
                            setState(8);
                            return;
                        case 12:
                            ensureCharBuffer(12);
                            break;
                        case 13:
                            setState(13);
                            return;
                        case 14:
                            setState(14);
                            return;
                        case 33:
                            openUrl(Config.linkUrl);
                            return;
                        case 34:
                            openUrl(Config.altLinkUrl);
                            return;
                        default:
                            break;
                    }
                }
                return;
            case 1:
                if (!handleInput()) {
                    if (confirmed2) {
                        confirmed2 = false;
                        cursorVisible = true;
                        setState(transitionFor(state2));
                        return;
                    }
                    switch (actionTable[cursorPos]) {
                        case 0:
                            if (!soundEnabled2) {
                                setSubScreen(0);
                                setLabel(0, getName(46));
                            } else {
                                sound.stop();
                                setLabel(0, getName(47));
                            }
                            soundEnabled2 = !soundEnabled2;
                            return;
                        case 3:
                            setState(3);
                            return;
                        case 17:
                            setState(17);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 2:
                if (!handleInput()) {
                    if (confirmed2) {
                        confirmed2 = false;
                        answerIndex = 2;
                        cursorVisible = true;
                        setState(0);
                        return;
                    }
                    switch (actionTable[cursorPos]) {
                        case 0:
                            bonusMode = 0;
                            if (hasSave) {
                                setState(13);
                                return;
                            }
                            sound.stop();
                            setCaptions(null, null, null, true);
                            rerollDice(true);
                            setState(10);
                            return;
                        case 3:
                            bonusMode = 3;
                            if (SpriteGameCanvas.readRecordStore(3) == null) {
                                setState(13);
                                return;
                            }
                            setState(8);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 3:
                if (!handleInput()) {
                    if (confirmed2) {
                        confirmed2 = false;
                        cursorVisible = true;
                        setState(transitionFor(state2));
                        return;
                    }

                    boolean update = false;
                    switch (actionTable[cursorPos]) {
                        case 0:
                        if (menuIndex != 0) {
                            loadNames(-1);
                            loadNames(6144);
                            menuIndex = 0;
                            update = true;
                        }
                            break;
                        case 1:
                        if (menuIndex != 1) {
                            loadNames(-1);
                            loadNames(6148);
                            menuIndex = 1;
                            update = true;
                        }
                            break;
                        case 2:
                        if (menuIndex != 2) {
                            loadNames(-1);
                            loadNames(6147);
                            menuIndex = 2;
                            update = true;
                        }
                            break;
                        case 3:
                        if (menuIndex != 3) {
                            loadNames(-1);
                            loadNames(6145);
                            menuIndex = 3;
                            update = true;
                        }
                            break;
                        case 4:
                        if (menuIndex != 4) {
                            loadNames(-1);
                            loadNames(6149);
                            menuIndex = 4;
                            update = true;
                        }
                            break;
                        case 5:
                        if (menuIndex != 5) {
                            loadNames(-1);
                            loadNames(6146);
                            menuIndex = 5;
                            update = true;
                        }
                    }
                    if (update) {
                        buffer = new byte[]{(byte) menuIndex};
                        if (!SpriteGameCanvas.writeRecordStore(10, buffer)) {
                            ensureCharBuffer(15);
                            return;
                        }
                        buffer = null;
                    }
                    if (level == 1) {
                        cursorVisible = true;
                        setState(transitionFor(state2));
                    } else {
                        ensureCharBuffer(27);
                    }
                }
                return;
            case 4:
                break;
            case 5:
                switch (keyCode) {
                    case 4:
                        //fall through
                    case 1048576:
                        loadAssets();
                        if (initialTurn > 1) {
                            initialTurn--;
                        } else {
                            initialTurn = 6;
                        }
                        bonus = 5;
                        setState(6);
                        return;
                    case 32:
                        //fall through
                    case 4194304:
                        loadAssets();
                        if (initialTurn < 6) {
                            initialTurn++;
                        } else {
                            initialTurn = 1;
                        }
                        bonus = 5;
                        setState(6);
                        return;
                    default:
                        break;
                }
                break;
            case 6:
                dialog.update();
                if (frameTick > 3) {
                    setState(bonus);
                }
                return;
            case 8: {
                dialog.update();
                cursor.update();
                boolean refreshed = false;
                activeDial = cursor.selectedIndex;
                if (isKeyDown((byte) 2) || isKeyDown((byte) 20)) {
                    if (dialValues[activeDial] > 0) {
                        dialValues[activeDial]--;
                    } else {
                        dialValues[activeDial] = (byte) (dialLimits[activeDial] - 1);
                    }
                    refreshed = true;
                    loadAssets();
                } else if (isKeyDown((byte) 8)
                        || isKeyDown((byte) 21)
                        || isKeyDown((byte) 5)
                        || isKeyDown((byte) 22)) {
                    if (dialValues[activeDial] < dialLimits[activeDial] - 1) {
                    	dialValues[activeDial]++;
                    } else {
                    	dialValues[activeDial] = 0;
                    }
                    refreshed = true;
                    loadAssets();
                }

                switch (activeDial) {
                    case 0:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            dieSprites = loadSprites(dialValues[0], dialValues[2], dialValues[3], dialValues[4], dialValues[5], dialValues[1], dialValues[6]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        animating4 = false;
                        animFrame = 0;
                        break;
                    case 1:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            drawSprites(dieSprites, dialValues[0], dialValues[1], dialValues[6]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 2:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            loadBlock(dieSprites, dialValues[0], dialValues[2], dialValues[3]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 3:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            loadBlock(dieSprites, dialValues[0], dialValues[2], dialValues[3]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 4:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            drawSpritesAlt(dieSprites, dialValues[0], dialValues[4], dialValues[5]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 5:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            drawSpritesAlt(dieSprites, dialValues[0], dialValues[4], dialValues[5]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 6:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            drawSprites(dieSprites, dialValues[0], dialValues[1], dialValues[6]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 7:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            rerollDice(false);
                            dieSprites = loadSprites(dialValues[0], dialValues[2], dialValues[3], dialValues[4],
                                    dialValues[5], dialValues[1], dialValues[6]);
                            for (int i = 0; i < dialValues.length; i++) {
                                lastDialValues[i] = dialValues[i];
                            }
                            animating4 = false;
                            animFrame = 0;
                        }
                        break;
                    default:
                        break;
                }

                if (refreshed) {
                    short[] values = dialValues[0] == 0 ? baseValues : altValues;
                    short[] flags = dialValues[0] == 0 ? baseFlags : altFlags;

                    for (int i = 0; i < dieSprites.length; i++) {
                        dieSprites[i].value = values[i];
                        dieSprites[i].flags = flags[i];
                    }
                }

                boolean oneTime;
                if (dialValues[0] == 0) {
                    if (!animating4) {
                        if (animFrame < 10) {
                            animFrame++;
                            startAnimation(4, 13312, 0);
                        } else {
                            startAnimation(4, 13312, randomBelow(31));
                            animFrame = 0;
                        }
                    }
                    oneTime = stepAnimation(4, 120);
                } else {
                    if (!animating4) {
                        animFrame++;
                        if (animFrame < 10) {
                            animFrame++;
                            startAnimation(5, 13313, 0);
                        } else {
                            startAnimation(5, 13313, randomBelow(31));
                            animFrame = 0;
                        }
                    }
                    oneTime = stepAnimation(5, 120);
                }
                animating4 = oneTime;

                if (keyCode != 256
                        && keyCode != 2097152 && cancelPressed) {
                    loadAssets();
                    if (bonusMode == 3 && level != 0) {
                        if (difficulty == 0) {
                            if (!checkRollPattern((byte) 3)) {
                                ensureCharBuffer(15);
                                return;
                            }
                            difficulty = 1;
                            setState(8);
                            return;
                        }
                        if (!checkRollPattern((byte) 4)) {
                            ensureCharBuffer(15);
                            return;
                        }
                        difficulty = 0;
                        sound.stop();
                        setCaptions(null, null, null, true);
                        setState(10);
                        return;
                    }
                    if (!checkRollPattern((byte) 2)) {
                        ensureCharBuffer(15);
                        return;
                    }
                    rerollDice(true);
                    hasSave = false;
                    hasBonus = true;
                    if (level == 0) {
                        setState(0);
                        return;
                    }
                    sound.stop();
                    setCaptions(null, null, null, true);
                    setState(10);
                    return;
                }
                if (selectPressed) {
                    loadAssets();
                    cursorVisible = true;
                    if (level == 0) {
                        setState(transitionFor(state2));
                        return;
                    }
                    if (bonusMode == 3 && level != 0) {
                        answerIndex = 3;
                        difficulty = 0;
                    } else {
                        answerIndex = 0;
                    }
                    setState(2);
                    return;
                }
                return;
            }
            case 10:
                // Release menu resources before leaving
                if (frameTick > 1) {
                    dieSprites = null;
                    cursor = null;
                    labels = null;
                    baseValues = null;
                    baseFlags = null;
                    altValues = null;
                    altFlags = null;
                    detailLabels = null;
                    altTextTable = null;
                    grid = null;
                    backgroundImage = null;
                    cursorFrame = null;
                    backgroundSprites = null;
                    barSprites = null;
                    buttonSprites = null;
                    background = null;
                    sound.reset(0);
                    ensureCharBuffer(10);
                }
                return;
            case 11: {
                dialog.update();
                boolean scrolled = false;
                if (selectPressed) {
                    detailLabels = null;
                    altTextTable = null;
                    columnWidths = null;
                    columnOffsets = null;
                    positions = null;
                    grid = null;
                    state2 = 0;
                    setCaptions(getName(10), null, getName(17), false);
                    loadAssets();
                } else {
                    switch (getKeyMask()) {
                        case 2:
                            //fall through
                        case 262144:
                            if (firstRow > 0) {
                                firstRow--;
                                columnCount = 6 - cursorPos - 1 >= columnSpacing ? columnSpacing : (short) (6 - cursorPos - 1);
                                if (compact) {
                                    scrolled = true;
                                }
                            }
                            endKeyFrame();
                            break;
                        case 4:
                            //fall through
                        case 32:
                            //fall through
                        case 1048576:
                            //fall through
                        case 4194304:
                            setState(14);
                            endKeyFrame();
                            break;
                        case 64:
                            //fall through
                        case 16777216:
                            if (firstRow + columnCount < 6) {
                                firstRow++;
                                columnCount = 6 - cursorPos - 1 >= columnSpacing ? columnSpacing : (short) (6 - cursorPos - 1);
                                if (compact) {
                                    scrolled = true;
                                }
                            }
                            endKeyFrame();
                            break;
                        default:
                            break;
                    }
                }

                if (scrolled) {
                    if (firstRow == 6 - columnCount) {
                        infoY = (short) (dialog.top + barWidthLimit - rowHeight3 - 1);
                        return;
                    }
                    if (firstRow == 0) {
                        infoY = (short) (dialog.top + 3);
                        return;
                    }
                    infoY = (short) (dialog.top + firstRow * rowHeight3);
                    return;
                }
                return;
            }
            case 13:
                if (cancelPressed) {
                    dialog.open(getName(11), getName(14));
                    loadAssets();
                }

                if (!dialog.update()) {
                    setState(8);
                    return;
                }
                return;
            case 14:
                if (selectPressed) {
                    loadAssets();
                    setCaptions(getName(10), null, getName(17), false);
                    detailLabels = null;
                    altTextTable = null;
                    columnWidths = null;
                    columnOffsets = null;
                    positions = null;
                    grid = null;
                    state2 = 0;
                } else {
                    switch (getKeyMask()) {
                        case 4:
                            //fall through
                        case 32:
                            //fall through
                        case 1048576:
                            //fall through
                        case 4194304:
                            setState(11);
                            endKeyFrame();
                            break;
                        default:
                            break;
                    }
                }
                dialog.update();
                detailDialog.update();
                detailDialog.offset = dialog.offset;
                return;
            case 17:
                if (cancelPressed) {
                    clearSaveSlot(2);
                    clearSaveSlot(9);
                    hasSave = true;
                    dialog.open(getName(10), getName(14));
                    loadAssets();
                    focusIndex = 0;
                } else if (selectPressed) {
                    loadAssets();
                    dialog.open(getName(10), getName(14));
                    focusIndex = 2;
                }
                if (!dialog.update()) {
                    switch (focusIndex) {
                        case 0:
                            clearSaveSlot(2);
                            resetState();
                            setCaptions(getName(10), null, null, false);
                            setState(0);
                            return;
                        case 2:
                            setCaptions(getName(10), null, getName(14), false);
                            state2 = 1;
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 27:
                return;
            case 29:
                if (!handleInput()) {
                    if (confirmed2) {
                        confirmed2 = false;
                        setState(0);
                        return;
                    }
                    switch (actionTable[cursorPos]) {
                        case 0:
                            sound.stop();
                            setCaptions(null, null, null, true);
                            setState(10);
                            return;
                        case 30:
                            setState(30);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 30:
                if (cancelPressed) {
                    focusIndex = 0;
                    clearSaveSlot(9);
                    loadAssets();
                    dialog.open(getName(10), getName(14));
                } else if (selectPressed) {
                    focusIndex = 2;
                    loadAssets();
                    dialog.open(getName(10), getName(14));
                }
                if (!dialog.update()) {
                    if (focusIndex == 0) {
                        setState(2);
                        return;
                    }
                    cursorVisible = true;
                    setState(transitionFor(state2));
                    return;
                }
                return;
            case 35:
                dialog.update();
                if (selectPressed) {
                    loadAssets();
                    setCaptions(getName(10), null, getName(17), false);
                    state2 = 0;
                    return;
                }

                if (cancelPressed) {
                    loadAssets();
                    bonusMode = 0;
                    if (hasSave) {
                        setState(13);
                        return;
                    }
                    sound.stop();
                    setCaptions(null, null, null, true);
                    rerollDice(true);
                    setState(10);
                    return;
                }
                return;
            default:
                return;
        }

        dialog.update();
        if (selectPressed) {
            loadAssets();
            setCaptions(getName(10), null, getName(17), false);
            state2 = 0;
            return;
        }
    }

}
