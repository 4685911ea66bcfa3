import java.util.Vector;

public final class GameScreen extends SpriteGameCanvas
        implements Callbacks {

    private int                 state2;
    private int                 counter;
    private boolean             paused2 = false;
    private int                 phase;
    private int                 backdropOffset;
    private Dialog              dialog2;
    public static Sprite[]      fonts;
    private boolean             soundEnabled2;
    private int                 menuIndex;
    private int                 lives;
    private int                 level;
    private int                 answerIndex;
    private int                 frameTick;
    private boolean             cursorVisible;
    private Dialog              dialog3;
    private byte                focusIndex;

    private String[][]      detailLabels;
    private String[][]      altTextTable;
    private byte[]          ratings;
    private int[]           positions;
    private short[]         columnWidths;
    private int[][]         grid;
    private short           firstRow;
    private short           columnCount;
    private short           columnSpacing;
    private short[]         columnOffsets;
    private short           maxColumnWidth;
    private short           gapWidth;
    private short[]         buttonPos;
    private boolean         compact;
    private short           barWidthLimit;
    private short           rowHeight3;
    private short           infoY;
    private short[]         barFill;

    private static Sprite[] buttonSprites;

    private byte            initialTurn;
    private int             panelX;
    private int             panelY;
    private int             panelWidth;
    private int             panelHeight;
    private String          message;
    private String[]        menuLabels;
    private Byte[]          menuCommands;
    private byte[]          buffer;
    private Vector          items;
    private static String   cachedText;
    private static String   appVersion      = "";
    private static char[]   charBuffer2;

    private int bitmask;

    private void setState(int state)
    {
        cachedText = null;
        charBuffer2 = null;

        level = lives;
        lives = state;
        frameTick = 0;

        switch (state) {
        case 0:
            SpriteGameCanvas.backKeyBlocked = false;

            this.items = new Vector();

            if (AppConstants.FULL_VERSION) {
                this.items.addElement(getName(AppConstants.TEXT_HELP));
            }
            this.items.addElement(AppConstants.FULL_VERSION ? getName(AppConstants.TEXT_ABOUT) : getName(21));
            if (AppConstants.SOUND_SUPPORTED) {
                this.items.addElement(getName(AppConstants.TEXT_SOUND));
            }
            this.items.addElement(getName(22));
            this.items.addElement(getName(48));
            this.items.addElement(getName(24));
            this.items.addElement(getName(25));
            this.items.addElement(getName(26));
            this.items.addElement(getName(27));
            this.menuLabels = new String[this.items.size()];
            this.items.copyInto(this.menuLabels);
            this.items.removeAllElements();

            if (AppConstants.FULL_VERSION) {
                this.items.addElement(new Byte((byte) 34));
            }
            this.items.addElement(new Byte((byte) 2));
            if (AppConstants.SOUND_SUPPORTED) {
                this.items.addElement(new Byte((byte) 33));
            }
            this.items.addElement(new Byte((byte) 14));
            this.items.addElement(new Byte((byte) 8));
            this.items.addElement(new Byte((byte) 1));
            this.items.addElement(new Byte((byte) 5));
            this.items.addElement(new Byte((byte) 4));
            this.items.addElement(new Byte((byte) 12));

            this.menuCommands = new Byte[this.items.size()];
            this.items.copyInto(this.menuCommands);
            this.items.removeAllElements();

            this.panelX = 240 - this.buttonSprites[0].width >> 1;
            this.panelY = 192;
            setChoices(this.panelX, this.panelY, this.menuLabels, this.menuCommands);
            this.menuLabels = null;
            this.menuCommands = null;
            setCaptions(getName(10), null, getName(17), false);
            return;

        case 1:
            this.items = new Vector();
            this.items.addElement(soundEnabled2 ? this.getName(46) : this.getName(47));
            this.items.addElement(getName(50));
            this.items.addElement(getName(49));

            this.menuLabels = new String[this.items.size()];
            this.items.copyInto(this.menuLabels);
            this.items.removeAllElements();
            this.items.addElement(new Byte((byte) 0));
            this.items.addElement(new Byte((byte) 3));
            this.items.addElement(new Byte((byte) 17));
            this.menuCommands = new Byte[this.items.size()];
            this.items.copyInto(this.menuCommands);
            this.items.removeAllElements();

            this.setCaptions(this.getName(10), null, this.getName(14), false);
            this.panelX = 240 - this.buttonSprites[0].width >> 1;
            this.panelY = 192;
            setChoices(this.panelX, this.panelY, this.menuLabels,
                    this.menuCommands);
            this.menuLabels = null;
            this.menuCommands = null;
            return;

        case 2:
            this.items = new Vector();

            this.items.addElement(this.getName(43));
            this.items.addElement(this.getName(44));

            this.menuLabels = new String[this.items.size()];
            this.items.copyInto(this.menuLabels);
            this.items.removeAllElements();

            this.items.addElement(new Byte((byte) 0));
            this.items.addElement(new Byte((byte) 3));

            this.menuCommands = new Byte[this.items.size()];
            this.items.copyInto(this.menuCommands);
            this.items.removeAllElements();

            this.panelX = 240 - this.buttonSprites[0].width >> 1;
            this.panelY = 192;
            setChoices(this.panelX, this.panelY, this.menuLabels,
                    this.menuCommands);
            this.setCaptions(this.getName(10), null, this.getName(14), false);
            this.menuLabels = null;
            this.menuCommands = null;
            return;

        case 3:
            this.items = new Vector();

            this.items.addElement(this.getName(85));
            this.items.addElement(this.getName(88));
            this.items.addElement(this.getName(89));
            this.items.addElement(this.getName(86));
            this.items.addElement(this.getName(185));
            this.items.addElement(this.getName(87));

            this.menuLabels = new String[this.items.size()];
            this.items.copyInto(this.menuLabels);
            this.items.removeAllElements();

            this.items.addElement(new Byte((byte) 0));
            this.items.addElement(new Byte((byte) 1));
            this.items.addElement(new Byte((byte) 2));
            this.items.addElement(new Byte((byte) 3));
            this.items.addElement(new Byte((byte) 4));
            this.items.addElement(new Byte((byte) 5));

            this.menuCommands = new Byte[this.items.size()];
            this.items.copyInto(this.menuCommands);
            this.items.removeAllElements();

            if (this.level == 1) {
                this.setCaptions(this.getName(10), null, this.getName(14), false);
            } else {
                this.setCaptions(this.getName(10), null, null, false);
            }

            this.panelX = 240 - this.buttonSprites[0].width >> 1;
            this.panelY = 192;

            this.cursorVisible = true;
            this.answerIndex = this.menuIndex;

            setChoices(this.panelX, this.panelY, this.menuLabels,
                    this.menuCommands);
            this.menuLabels = null;
            this.menuCommands = null;
            return;

        case 4:
            SpriteGameCanvas.backKeyBlocked = true;
            this.focusIndex = -1;
            this.panelX = 12;
            this.panelWidth = (short) (240 - (this.panelX << 1));
            this.panelHeight = 160;
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);
            appVersion = AppConstants.getAppProperty("MIDlet-Version");
            this.message = "@" + this.getName(179) + '\n' + '@'
                    + (appVersion.equals("") ? "1.0.0" : appVersion) + '\n' + '@'
                    + this.getName(36);
            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(55), 0, this.message, 1, 0,
                    (byte) 0, 2, false, true);
            this.setCaptions(null, null, this.getName(14), false);
            return;

        case 5:
            SpriteGameCanvas.backKeyBlocked = true;
            this.focusIndex = -1;
            this.panelX = 12;
            this.panelWidth = (short) (240 - (this.panelX << 1));
            this.panelHeight = 160;
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);

            this.message = this.getName(37 + this.initialTurn - 1);

            String SCreenMessage = this.getName(56) + " "
                    + this.initialTurn + " / " + 6;

            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, SCreenMessage, 0, this.message, 1, 0, (byte) 0,
                    2, false, true);
            this.message = null;

            this.buttonPos[0] = (short) (this.panelX
                    + (this.panelWidth - this.findStringId(this.dialog2.lines[0]) >> 1) - (fonts[2].width << 1));
            this.buttonPos[1] = (short) (this.panelX
                    + (this.panelWidth + this.findStringId(this.dialog2.lines[0]) >> 1) + fonts[2].width);
            this.buttonPos[2] = (short) (this.dialog2.top
                    + this.dialog2.headerHeight + (this.dialog2.buttonHeight >> 1));

            this.setCaptions(null, null, this.getName(14), false);
            return;

        case 6:
            this.setCaptions(null, null, null, false);

            this.panelX = 12;
            this.panelWidth = (short) (240 - (this.panelX << 1));
            this.panelHeight = 106;
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);
            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, getName(0), 1,
                    0, (byte) 0, 2, false, true);

            this.frameTick = 0;
            break;

        case 8:
            this.initScreen();
            this.setCaptions(this.getName(11), null, this.getName(14), false);
            return;

        case 10:
            return;

        case 11:
            this.setCaptions(null, null, this.getName(14), false);

            this.panelX = 12;
            this.panelWidth = (short) (240 - (this.panelX << 1));
            this.panelHeight = 160;
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);

            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(93), 0,
                    "", 0, 0, (byte) 0, 2, false, true);
            this.dialog2.innerHeight -= 3;
            this.selectChunk(3);

            this.buttonPos[0] = (short) (this.panelX
                    + (this.panelWidth - this.findStringId(this.dialog2.lines[0]) >> 1) - (fonts[2].width << 1));
            this.buttonPos[1] = (short) (this.panelX
                    + (this.panelWidth + this.findStringId(this.dialog2.lines[0]) >> 1) + fonts[2].width);
            this.buttonPos[2] = (short) (this.dialog2.top
                    + this.dialog2.headerHeight + (this.dialog2.buttonHeight >> 1));

            this.firstRow = 0;
            this.compact = false;

            this.detailLabels = new String[6][];
            this.altTextTable = new String[6][];
            this.columnWidths = new short[6];
            this.positions = new int[6];
            this.columnOffsets = new short[6];
            this.grid = new int[6][];
            this.barFill = new short[6];
            this.ratings = new byte[6];

            this.buffer = SpriteGameCanvas.readRecordStore(1);

            if (this.buffer != null) {
                // each value is capped at the top threshold of its range
                this.positions[0] = (short) this.decodeUtf8(this.buffer,
                        20, 2);
                if (this.positions[0] > Callbacks.limitsA[2])
                    this.positions[0] = Callbacks.limitsA[2];

                this.positions[1] = (short) this.decodeUtf8(this.buffer,
                        22, 2);
                if (this.positions[1] > Callbacks.limitsB[2])
                    this.positions[1] = Callbacks.limitsB[2];

                this.positions[2] = this.decodeUtf8(this.buffer,
                        0, 4)
                        / 1000000;
                if (this.positions[2] > Callbacks.limitsC[2])
                    this.positions[2] = Callbacks.limitsC[2];

                this.positions[3] = (short) this.decodeUtf8(this.buffer,
                        4, 2);
                if (this.positions[3] > Callbacks.limitsD[2])
                    this.positions[3] = Callbacks.limitsD[2];

                this.positions[4] = this.decodeUtf8(this.buffer,
                        24, 4) / 3600;
                if (this.positions[4] > Callbacks.limitsE[2])
                    this.positions[4] = Callbacks.limitsE[2];

                this.positions[5] = this.decodeUtf8(this.buffer,
                        0, 4);

                if (this.positions[5] > Callbacks.limitsF[2])
                    this.positions[5] = Callbacks.limitsF[2];

            }

            this.grid[0] = Callbacks.limitsA;
            this.grid[1] = Callbacks.limitsB;
            this.grid[2] = Callbacks.limitsC;
            this.grid[3] = Callbacks.limitsD;
            this.grid[4] = Callbacks.limitsE;
            this.grid[5] = Callbacks.limitsF;

            String creditsStatus = this.positions[0]
                    + " / "
                    + this.grid[0][2] + " "
                    + this.getName(95);
            this.setRow(0,
                    this.getName(94),
                    creditsStatus, this.positions[0], this.grid[0]);

            creditsStatus = this.positions[1]
                    + " / "
                    + this.grid[1][2] + " "
                    + this.getName(97);
            this.setRow(1,
                    this.getName(96),
                    creditsStatus, this.positions[1], this.grid[1]);

            creditsStatus = this.positions[2]
                    + " / "
                    + this.grid[2][2] + " "
                    + this.getName(99);
            this.setRow(2,
                    this.getName(98),
                    creditsStatus, this.positions[2], this.grid[2]);

            creditsStatus = this.positions[3]
                    + " / "
                    + this.grid[3][2] + " "
                    + this.getName(101);
            this.setRow(3,
                    this.getName(100),
                    creditsStatus, this.positions[3], this.grid[3]);

            creditsStatus = this.positions[4]
                    + " / "
                    + this.grid[4][2] + " "
                    + this.getName(103);
            this.setRow(4,
                    this.getName(102),
                    creditsStatus, this.positions[4], this.grid[4]);

            String msg3;
            if (this.positions[5] >= this.grid[5][2]) {
                msg3 = this.getName(109);
            } else if (this.positions[5] >= this.grid[5][1]) {
                msg3 = this.getName(108);
            } else if (this.positions[5] >= this.grid[5][0]) {
                msg3 = this.getName(107);
            } else {
                msg3 = this.getName(110);
            }
            this.setRow(5,
                    this.getName(106), msg3,
                    this.positions[5], this.grid[5]);

            this.buffer = null;

            this.columnCount = 0;

            this.maxColumnWidth = 0;

            for (int i1 = 0; i1 < 6; i1++) {
                if (this.columnWidths[i1] > this.maxColumnWidth) {
                    this.maxColumnWidth = this.columnWidths[i1];
                }
            }

            this.maxColumnWidth += 10;

            this.columnSpacing = (short) (this.dialog2.width / (this.maxColumnWidth + 1));

            this.columnCount = this.columnSpacing;

            for (int i1 = 0; i1 < 6; i1++) {
                this.columnOffsets[i1] = (short) (this.maxColumnWidth - this.columnWidths[i1] >> 1);
            }

            this.gapWidth = (short) ((this.dialog2.width - this.columnCount
                    * this.maxColumnWidth) / (this.columnCount + 1));

            // too few columns fit: switch to the compact layout
            if (this.columnCount < 5) {
                this.compact = true;

                this.barWidthLimit = (short) (this.dialog2.width - 1);

                this.infoY = (short) (this.dialog2.contentY + 3);

                this.rowHeight3 = (short) (this.barWidthLimit / (6 - this.columnCount + 1));
                return;
            }
            break;

        case 13:
            this.focusIndex = -1;
            this.panelX = 24;
            this.panelWidth = 192;
            this.panelY = 80;
            this.panelHeight = 160;
            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(32),
                    1, 0, (byte) 0, 2, true, true);

            this.dialog2.setText(getName(12), null);
            return;

        case 14:
            this.setCaptions(null, null, this.getName(14), false);
            this.dialog3 = new Dialog();

            String vmessage = this.getName(111)
                    + '\n';
            vmessage += this.getName(112) + '\n';
            vmessage += this.getName(113) + '\n';
            vmessage += this.getName(114) + '\n';
            vmessage += this.getName(115) + '\n';
            vmessage += this.getName(116) + '\n';
            vmessage += this.getName(117) + '\n';
            vmessage += this.getName(118) + '\n';
            vmessage += this.getName(123);

            this.buffer = SpriteGameCanvas.readRecordStore(1);

            String vultimate = "";

            if (this.buffer != null) {
                vultimate = this.getName(124)
                        + formatThousands(this.decodeUtf8(this.buffer, 0, 4))
                        + '\n';
                vultimate += Integer.toString((short) this.decodeUtf8(this.buffer, 4, 2)) + '\n';

                // share of the first count in the total, in percent
                int firstShare = 0;
                if ((short) this.decodeUtf8(this.buffer, 4, 2) != 0) {
                    firstShare = (short) this.decodeUtf8(this.buffer, 6, 2) * 100
                            / (short) this.decodeUtf8(this.buffer, 4, 2);
                }
                vultimate += Integer.toString(firstShare) + " %\n";
                int firstRest = (short) this.decodeUtf8(this.buffer, 4, 2) == 0 ? 0 : 100 - firstShare;
                vultimate += Integer.toString(firstRest) + " %\n";

                int secondShare = 0;
                if ((short) this.decodeUtf8(this.buffer, 10, 2) != 0) {
                    secondShare = (short) this.decodeUtf8(this.buffer, 8, 2) * 100
                            / (short) this.decodeUtf8(this.buffer, 10, 2);
                }
                vultimate += Integer.toString(secondShare) + " %\n";
                int secondRest = (short) this.decodeUtf8(this.buffer, 10, 2) == 0 ? 0 : 100 - secondShare;
                vultimate += Integer.toString(secondRest) + " %\n";

                vultimate += this.getName(124)
                        + formatThousands(this.decodeUtf8(this.buffer, 12, 4)) + '\n';
                vultimate += Integer.toString((short) this.decodeUtf8(this.buffer, 16, 2)) + '\n';
                vultimate += Integer.toString((short) this.decodeUtf8(this.buffer, 18, 2));
            }
            this.buffer = null;

            this.panelX = 12;
            this.panelWidth = (short) (240 - (this.panelX << 1));
            this.panelHeight = 160;
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);

            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(53), 0,
                    vmessage, 0, 0, (byte) 0, 2, false, true);

            this.panelX += this.dialog2.headerHeight;
            this.panelY += this.dialog2.headerHeight;
            this.panelWidth -= (this.dialog2.headerHeight << 1);
            this.panelHeight -= (this.dialog2.headerHeight << 1);

            this.dialog3.textOnly = true;
            this.dialog3.show(this.panelX, this.panelY, this.panelWidth-2,
                    this.panelHeight, this.getName(53), 0,
                    vultimate, 2, 0, (byte) 0, 2, false, false);
            this.dialog3.textOnly = false;

            this.buttonPos[0] = (short) (this.panelX
                    + (this.panelWidth - this.findStringId(this.dialog2.lines[0]) >> 1) - (fonts[2].width << 1));
            this.buttonPos[1] = (short) (this.panelX
                    + (this.panelWidth + this.findStringId(this.dialog2.lines[0]) >> 1) + fonts[2].width);
            this.buttonPos[2] = (short) (this.dialog2.top
                    + this.dialog2.headerHeight + (this.dialog2.buttonHeight >> 1));
            return;

        case 17:
            this.focusIndex = -1;
            this.panelX = 24;
            this.panelWidth = 192;
            this.panelHeight = 160;
            this.panelY = 320 - this.backdropOffset - 3 - this.panelHeight;
            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(51), 1, 0, (byte) 0,
                    2, true, true);
            this.dialog2.setText(getName(34), getName(35));
            return;

        case 27:
            return;

        case 29:
            this.items = new Vector();
            this.items.addElement(getName(31));
            this.items.addElement(getName(30));
            this.menuLabels = new String[this.items.size()];
            this.items.copyInto(this.menuLabels);
            this.items.removeAllElements();

            this.items.addElement(new Byte((byte) 0));
            this.items.addElement(new Byte((byte) 30));
            this.menuCommands = new Byte[this.items.size()];
            this.items.copyInto(this.menuCommands);
            this.items.removeAllElements();

            this.panelX = 240 - this.buttonSprites[0].width >> 1;
            this.panelY = 192;
            setChoices(this.panelX, this.panelY, this.menuLabels,
                    this.menuCommands);
            this.setCaptions(getName(10), null,
                    getName(14), false);

            this.menuLabels = null;
            this.menuCommands = null;
            return;

        case 30:
            this.panelX = 24;
            this.panelWidth = 192;
            this.panelHeight = 64;
            this.panelY = 320 - this.backdropOffset - 3 - this.panelHeight;
            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, getName(126), 1, 0,
                    (byte) 0, 2, true, true);
            this.setCaptions(getName(34), null, getName(35), false);
            return;

        case 35:
            this.panelWidth = 160;
            this.panelHeight = 100;
            this.panelX = (short) (240 - this.panelWidth >> 1);
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);
            this.message = AppConstants.TIMER_SECONDS + " seconds remaining.";
            this.dialog2.show(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(AppConstants.TEXT_TIMER), 0, this.message, 1, 0, (byte) 0, 2,
                    false, true);

            this.setCaptions(this.getName(12), null, this.getName(14), false);
            return;

        default:
            break;
        }
    }

}
