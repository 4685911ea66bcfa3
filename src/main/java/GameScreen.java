/*
 * Runs the app's 240x320 screen as a set of modes chosen by setMode: three splash images, a
 * loading bar that fills as resources load one step per frame, the menu (its screens built by
 * setState and run by updateMenu), the game (its states set up by drawScreen and run by
 * updateGame), and a shared dialog for the exit box, write failures and the welcome text. update()
 * advances the current mode once per frame and paintScene draws it, and both switch on the same
 * mode field, so a new mode needs matching cases in both. The figures' sprite sets are rebuilt
 * from resource chunks whose palettes are recoloured in HSL before parsing. Statistics live in
 * record store 1 and an unfinished game in record store 9, written by applyRecord and saveState; a
 * failed write opens mode 15.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Game screen: paint routines, sprite loaders with colour adjustment and a few small helpers.
public final class GameScreen extends SpriteGameCanvas implements Thresholds {

    /**
     * Top-level mode read by update() and paintScene(). Modes 33, 23 and 22 show the splash images
     * in that order, 20 and 19 the loading bar, 0 and 3 the menu (3 starts on the language list),
     * 10 the game, and 12, 15 and 27 the shared dialog box.
     */
    private int mode;
    /**
     * Loading step, from 0 to 10. The bar shows phase * 11 percent, and the loading modes move on
     * once it reaches 10.
     */
    private int phase;
    /**
     * Five rows of hue, saturation and lightness shifts used by loadBlock, decoded from the first
     * 30 bytes of chunk 13314.
     */
    private static short[][] shapeTable;
    /**
     * Ten rows of five values for loadShadedSprites, rows 0-4 for kind 0 and 5-9 for kind 1: three
     * HSL shifts, then the low and high ends of the level stretch.
     */
    private static short[][] offsetTable;
    private String leftCaption;
    private String centerCaption;
    private String rightCaption;
    /**
     * Mode to return to when a dialog box closes without acting; setMode keeps the old value when
     * the same mode is entered twice.
     */
    private int previousMode;
    /**
     * False until the first setCaptions call; paintBackdrop draws nothing before then.
     */
    private boolean captionsShown = false;
    private boolean dismissable;
    private int centerCaptionX;
    private int rightCaptionX;
    private int leftCaptionX;
    private int captionY;
    private static Sprite[] backdropFrames;
    /**
     * Combined height of the two backdrop strips at the bottom of the screen. Panels are placed at
     * 320 - backdropOffset - 3 - height, so they end 3 pixels above the strips.
     */
    private int backdropOffset;
    private Dialog dialog;
    private static Sprite bannerSprite;
    private Image logoImage;
    private static Sprite iconSprite;
    private static Sprite[] loadingBarSprites;
    /**
     * Width and height of the loading bar's fill frame, read from its bounds in the constructor
     * and used to size the fill clip.
     */
    private short loadingBarWidth;
    private short loadingBarHeight;
    private static Random random;
    private int counter2;
    private boolean frameDue;
    private boolean bannerShown;
    public boolean paused;
    /**
     * Which screen is redrawn under a closing box in mode 12: 1 is the menu screen via
     * drawCurrentScreen, 2 the game via paintScreen.
     */
    private static int screenUnderBox;
    public boolean confirmPressed;
    public boolean backPressed;
    /**
     * Menu screen built by setState and run by updateMenu; drawCurrentScreen switches on it too,
     * so both need a case for a new screen.
     */
    private int menuState;
    /**
     * Marquee scroll of over-wide menu labels, shared by every row of the list; clearInput resets
     * it to 0 and forward.
     */
    static int marqueeOffset = 0;
    static boolean marqueeForward = true;
    private int bitmask;
    public static Sprite[]      menuArrows;
    private boolean             soundEnabled2;
    /**
     * Chosen language as an index into LANGUAGE_TABLES, kept in record store 10. It is -1 until
     * the first choice, which makes start-up loading end on the language list.
     */
    private int                 menuIndex;
    /**
     * The menuState before the last setState call, so a screen knows where it was opened from; 1
     * means from the options list, 0 from the main menu.
     */
    private int                 level;
    /**
     * Command code whose entry setChoices preselects when cursorVisible is set; transitionFor sets
     * it when going back so the entry just left is highlighted.
     */
    private int                 answerIndex;
    /**
     * Frames since the last setState, drawScreen or setScreen2 call; several screens wait on it,
     * and the pause menu keeps it in savedState.
     */
    private int                 frameTick;
    /**
     * Request for setChoices to preselect answerIndex; setChoices clears it after one use.
     */
    private boolean             cursorVisible;
    private Dialog              detailDialog;
    /**
     * Which choice closed a confirm box: 0 confirm, 2 back, -1 none yet.
     */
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
    private int bonusMode;
    private int scrollOffset;
    private boolean hasSave;
    private int difficulty;
    private static short[] baseValues;
    private static short[] baseFlags;
    private static short[] altValues;
    private static short[] altFlags;
    private boolean animating4;
    private byte animFrame;

    /**
     * Eight editor values in order: kind (0 or 1), frame variant, block variant, block colour,
     * shaded variant, shaded colour, frame mode and an eighth value. checkRollPattern stores only
     * the first seven.
     */
    private byte[] dialValues;
    /**
     * Values the current dieSprites were built from, so a dial change triggers only one reload.
     */
    private byte[] lastDialValues;
    /**
     * Number of choices per dial, filled in initFields; values run 0 to limit - 1 and wrap at both
     * ends.
     */
    private byte[] dialLimits;
    private Menu cursor;
    private static Sprite[] dieSprites;
    private String[] labels;
    private byte activeDial;
    private static Image backgroundImage;
    private static Sprite cursorFrame;
    /**
     * Command byte of each list entry, in the same order as labels2; updateMenu switches on
     * actionTable[cursorPos].
     */
    private byte[] actionTable;
    private byte cursorPos;
    /**
     * Set by handleInput when back is accepted on a list; the list screen then goes to its parent
     * through transitionFor.
     */
    private boolean confirmed2;
    private static Sprite[] backgroundSprites;
    private static Image background;
    private int keyCode;
    /**
     * True while the list slides toward a new entry; handleInput ignores keys and drawMenu hides
     * the arrows meanwhile.
     */
    private boolean hideBanner;
    private static Sprite[] barSprites;
    private SoundPlayer sound;
    private boolean hasBonus;
    private int bonus;
    private int stage;
    private int subStage;
    private short countdown;
    private int[] portraitPos;
    private short baseX;
    private short baseY;
    private short[] labelX;
    private String[] labels2;
    /**
     * True from a confirm or back until the list's closing animation ends.
     */
    private boolean waiting;
    private boolean inputActive;
    private static Sprite[] menuSprites;
    private short barWidth3;
    private byte[] focusRing;
    private short[] buttonX;
    private byte direction;
    /**
     * Current vertical slide of the list labels in pixels; it runs to plus or minus 2 *
     * scrollStep2 and then resets to 0.
     */
    private short baseY2;
    /**
     * Distance between two label rows: a text height plus half the spare height inside the button.
     */
    private short scrollStep2;
    /**
     * Cleared after the first menu load, so the statistics check in loadStep runs once per launch.
     */
    private boolean firstFrame = true;
    private boolean confirmPending;

	public static GameScreen instance;
	private int counterE;
	private int counterA;
	private boolean showShapes = false;
	private int yPos;
	private static int nameHash;
	private boolean roundOver;
	private static int blinkCounter;
	private byte[] sidesIni;
	private static Sprite[] barFrames;
	private static Sprite[] smallDigits;
	private int gameType;
	/**
	 * Game state set by drawScreen and run by updateGame. The pause menu (21) and quit boxes (0,
	 * 12) keep the state they interrupted in ability.
	 */
	private int state;
	/**
	 * Question count: 1 to 5 in the qualifier, 6 to 9 the bonus rounds, 10 the final. advanceStep
	 * sets 11 on reaching the final and updateTarget brings it back to 10.
	 */
	private int day;
	/**
	 * Index of the current question entry in questions; advanceStep and saveState wrap it back to
	 * 1 at cycleLength.
	 */
	private int cycle;
	/**
	 * Values of the three markers: 0 the player's marker or the bracket top, 1 the second side's
	 * marker, 2 the answer marker during the reveal.
	 */
	private int[] anchorOffsets;
	/**
	 * Each marker's value before its current slide; comparing it with anchorOffsets tells the
	 * digit roll which way to turn.
	 */
	private int[] animini;
	private int leftX;
	private int rowHeight;
	private int scaleX;
	/**
	 * y of the scale's top. initLayout starts it above its place and state 100 slides it down to
	 * targetScaleY, 8 pixels a frame.
	 */
	private int choiceCount;
	private short targetScaleY;
	/**
	 * y of minPos on the scale; a value v sits at baseLine - positionToPixels(v).
	 */
	private int baseLine;
	/**
	 * Range of the scale: 0 to 100 normally, narrowed to a ten-wide span in the final round.
	 */
	private int minPos;
	private int maxPos;
	private int stepValue;
	private int stepHeight;
	private int valueRange;
	/**
	 * When set, drawHud draws the bracket's chips between curveY and curveTargetY.
	 */
	private boolean rectsDirty;
	private int curveTargetY;
	private int leftMarkerX;
	private int leftX2;
	private int rightMarkerX;
	private int rightMarkerY;
	private int pointerX;
	private int iconY;
	private int pointerX2;
	private int pointerY2;
	private int centerLeft;
	private int delta;
	private int barWidth;
	private int action;
	/**
	 * Locked value of the player's marker, or the bracket top in bonus rounds; -1 while unset.
	 */
	private int currentValue;
	private int secondValue;
	private int comboCount;
	/**
	 * Roll progress of each marker's digits in pixels, 0 when still; decaySlide grows it until it
	 * passes a digit's height.
	 */
	private int[] animindex;
	private int columnY;
	private int leftColumnX;
	private int rightColumnX;
	private int clipHeight;
	private int screenRight;
	private int hudFlag;
	private int baselineY;
	private boolean animating;
	private boolean chartHidden;
	private boolean awaitingAnswer;
	private Dialog closeDialog;
	private Dialog messageBox;
	private Dialog helpPanel;
	private Dialog confirmBox;
	/**
	 * Key-repeat speed per marker; a quarter of it, modulo 100, sets the step size in
	 * advanceSlide.
	 */
	private int[] speed;
	private int idleCount;
	private long elapsedMs;
	private boolean answered;
	private boolean saveLoaded;
	/**
	 * One-shot permissions for the bonus-round boxes, indexed by menuMode number; setScreen2
	 * clears a flag once its box opens.
	 */
	private boolean[] buttonHeld;
	private int bonus2;
	private int correctCount;
	private int counterC;
	private int counterD;
	private static Sprite[] cornerSprites;
	private static Sprite[] chipFrames;
	private static Sprite[] backgroundSprites2;
	private static Sprite[] frameSprites;
	private static Sprite[] arrowFrames;
	private static Sprite[] iconRowSprites;
	private int positionShift;
	private int lastTopY;
	private int choiceA;
	private int choiceB;
	private boolean animating2;
	private boolean exitPending;
	private boolean centerLit;
	private int choiceC;
	private int lengthB;
	private int bestScore;
	private int leftButtonX;
	private int reelMax;
	private int bottomMargin;
	private int overlayY;
	private int overlayX;
	private int buttonHeight;
	private int cycleLength;
	/**
	 * Row indices into colors: rows 1-3 and 4-6 hold the from and to RGB components in 8.8 fixed
	 * point, 7-9 the per-call steps, 10 and 11 the from and to colours as 0xRRGGBB, and row 0 a
	 * flag asking drawGradientBar to recompute the steps.
	 */
	private int RFROM = 1;
	private int GFROM = 2;
	private int BFROM = 3;
	private int RTO = 4;
	private int GTO = 5;
	private int BTO = 6;
	private int FROMI = 10;
	private int TOI = 11;
	/**
	 * Columns are the gradient bands 0 to 5; rows follow the index fields above.
	 */
	private int[][] colors = new int[12][6];
	private int accumulator;
	private int pendingDir;
	private int labelOffset;
	private int savedCash;
	private int savedHighScore;
	private int savedDifficulty;
	private int savedLevel;
	private int savedSpeed;
	private int savedTime;
	private boolean finished;
	private Menu exitPanel;
	private Menu jackpotMenu;
    private String	pendingName;
    private String	pendingMessage;
    private boolean	initialized = false;
    private int		playerLives;
    private int		idleFrames;
    private int		buttonPressed;
    private int		screenEnterDelay;
    /**
     * Marker digit sprites 0 to 9, with the percent sign at index 10.
     */
    private static Sprite[]	digits;
    private int		savedState;
    /**
     * Correct answer of the current question, parsed from the text after '?'.
     */
    private int		xPos;
    private int		progress;
    private int		elapsedMin;
    private int		elapsedSec;
    private int		timerStep;
    private int		curveY;
    private boolean	answerLocked;
    /**
     * Reused for three targets: the second side's value in the qualifier, the answer marker's
     * overshoot in the reveal, and the final y of the sliding hint box in state 104.
     */
    private int		enemyDir;
    private int		curTime;
    private int		secondsLeft;
    /**
     * Sum of frame deltas during play; resultStartTime is taken from it.
     */
    private long	frameTime;
    private long	idleSince;
    private int		markerOffset;
    private boolean	introShown;
    private boolean	gameFinished;
    private int		lastTick;
    private boolean	showDialog;
    /**
     * Start of play, set when the curtain starts; the play time credited at the end and the demo
     * limit both count from it.
     */
    private long	timerStart;
    private long	resultStartTime;
    private int		closeTime;
    private int		posY;
    private int		lastAnswer;
    private boolean	exitGameFlag;
    private boolean	skipRequested;
    private boolean	pauseRequested;
    private String	activeMessage;
    /**
     * Current run of won questions; applyRecord keeps its best value at offset 20.
     */
    private int		winStreak;
    private int		perfectStreak;
    private int		questionScore;
    /**
     * Raw question chunk for the chosen language; readEntry pulls one line out of it.
     */
    private byte[]	questions;
    private int		scrollDir;
    /**
     * In-memory copy of statistics record 1; applyRecord changes it and writes all of it back on
     * each call.
     */
    private byte[]	header;

    // slide-in animation of the result box (steps in *256 fixed point)
    private int		animX;
    private int		animY;
    private int		animW;
    private int		animH;
    private int		animStepX;
    private int		animStepY;
    private int		animStepW;
    private int		animStepH;
    private boolean	animating3;

    /**
     * Frames to wait before the answer marker moves; confirm skips the wait.
     */
    private int		revealDelay;
    private int		targetShift;
	private int stepCounter;
	private int delayCounter;
	private static short[][] frameTable;
	private int timerValue;
	private static int globalTick;
	private int pauseTicks;
	private static Sprite[] leftColumnFrames;
	private static Sprite[] rightColumnFrames;
	private static Sprite[] boardSprites;
	private static Sprite[] bonusSprites;
	private int bonusA;
	private int bonusB;
	private boolean animating5;
	private int lastTarget;
	/**
	 * Game state interrupted by the pause menu; resumeGame restores it and paintScreen draws it
	 * under the pause and quit boxes.
	 */
	private int ability;
	private boolean leftBlink;
	private boolean rightBlink;
	private boolean inputLocked;
	/**
	 * Which bonus-round box is open in state 111; 0 means the bracket is being placed.
	 */
	private int menuMode;
	private static Sprite[] scaleSprites;
	private static Sprite[] footerSprites;
	private int scrollStep;
	/**
	 * First gradient band that fades; paintScreen draws bands t_activerow to 4 into the back
	 * buffer.
	 */
	private int t_activerow = 1;
	private int boardHeight;
	private int bonusCount;
	private short chartWidth;
	private short chartTop;
	private short chartHeight;
	/**
	 * Chart bar heights in pixels, one per column; paintScreen reveals five more per frame through
	 * barMin and barMax.
	 */
	private short[] barHeights;
	private short barWidth4;
	private short gapInterval;
	private short barY;
	private short barX;
	private byte barMode;
	private short barMin;
	private short barMax;
	/**
	 * Repaint flags: [0] for the top gradient band, [1] for the back buffer holding the lower
	 * bands and board layer 5.
	 */
	private boolean[] dirty = new boolean[10];
	private int extraState;
	private int extraCounter;
	private int extraIndex;
	private int extraLimit;
	private int extraOffset;
	private static int sharedCounter;
	private int extraTimer;
	private byte[] sidesSet;
	/**
	 * Holds the last stepAnimation result for each side's figure; updateSides starts or counts a
	 * sequence only while it is false.
	 */
	private boolean[] sideAnimDone;
	private boolean[] sidePending;
	private byte[] anim_last;
	private boolean[] sideRandomPlaying;
	private int slideStep;
	/**
	 * Lowest row a figure may draw on, set to baselineY after initLayout.
	 */
	private int sideClipHeight;
	private int gradient_flash;
	private int gradient_scroll;
	private int cursorX;
	private int cursorY;
	private boolean twinkle;
	/**
	 * Image of the lower gradient bands with board layer 5 drawn over them; drawBoard places it
	 * under the first three layers.
	 */
	private static Image backBuffer;
	private int RSTEP = 7;
	private int GSTEP = 8;
	private int BSTEP = 9;
	private int extraStep;
	private boolean searchDisabled;
    /**
     * Message ids for showMessage: the qualifier score text and the round information.
     */
    private static final int PHASE_PROMPT     = 101;
    private static final int PHASE_INFO       = 102;

    private static final int IMG_SCRATCH_W = 240;    // Scratch image width
    private static final int IMG_SCRATCH_H = 320;
    private static short[][] levelTable;
    private int stepCount;
    private int stepLimit;
    private int recordCount;
    private short menuWidth;
    private short barValue;

    /**
     * Draws the current mode; while frameDue is set nothing is drawn. Modes 19 and 20 leave the
     * switch and draw the loading bar below it, while every other handled mode returns from inside
     * the switch.
     */
    public final void paintScene(Graphics graphics) {
        if(!this.frameDue) {
            switch(this.mode) {
                case 0:
                    this.drawCurrentScreen(graphics);
                    return;
                case 3:
                    this.menuState = 3;
                    this.drawBackground(graphics);
                    this.drawMenu(graphics);
                    this.paintBackdrop(graphics, false);
                    return;
                case 10:
                    this.paintScreen(graphics);
                    return;
                case 12:
                    // While the box closes, the screen under it is repainted first so it shows
                    // through the shrinking box; over a loading screen a plain black background is
                    // used instead.
                    if(this.dialog.closing) {
                        if(this.previousMode == 20 || this.previousMode == 19) {
                            graphics.setClip(0, 0, 240, 320);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            this.dialog.paint(graphics);
                            return;
                        }

                        if(screenUnderBox == 1) {
                            this.drawCurrentScreen(graphics);
                        } else if(screenUnderBox == 2) {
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
                    if(this.bannerShown) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        // Centred: shift binds looser than minus, so this is (240 - width) >> 1,
                        // and a 200-pixel-wide banner lands at x = 20.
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
                    graphics.fillRect(0, 0, 240, 320);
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
                            // Created on first use and kept; if creation throws, the screen stays
                            // black.
                            this.logoImage = Image.createImage("/glu.png");
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }

                    if(this.logoImage != null) {
                        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the point 120,
                        // 160.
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
            // Without a banner the bar sits just below the loading box's middle; with one, 4
            // pixels below the centred banner, so a 100-pixel banner puts it at 320 - 110 + 4 =
            // 214.
            int barY;
            if(bannerSprite == null) {
                barY = this.dialog.y + (this.dialog.height >> 1) + 2;
                this.dialog.paint(graphics);
            } else {
                barY = 320 - (320 - bannerSprite.height >> 1) + 4;
            }

            graphics.setClip(0, 0, 240, 320);
            // The empty bar is drawn whole, then the filled frame under a clip phase * 11 percent
            // wide: phase 5 on a 200-pixel bar shows 110 pixels. The clip starts at 120 - width /
            // 2, so both frames must be centred on x = 120.
            this.drawBank(graphics, loadingBarSprites, 2048, 0, 120, barY, 0);
            graphics.setClip(120 - (this.loadingBarWidth >> 1), barY, this.loadingBarWidth * (this.phase * 11) / 100, this.loadingBarHeight);
            this.drawBank(graphics, loadingBarSprites, 2048, 1, 120, barY, 0);
            graphics.setClip(0, 0, 240, 320);
        }

    }

    /**
     * Sets up the loading screen's box: mode 19 gets a taller box at y 192, mode 20 a shorter one
     * at y 135. The dialog object is created on first use and reused after.
     */
    private void enterScreen(int screen) {
        this.dialog = this.dialog == null?new Dialog():this.dialog;
        if(screen == 19) {
            this.dialog.setup(20, 192, 199, 80, this.getName(1), 1, 0, (byte)0, 2, false, true);
        } else if(screen == 20) {
            this.dialog.setup(24, 135, 192, 50, this.getName(1), 1, 0, (byte)0, 2, false, true);
        }

    }

    /**
     * Index 0 builds a new BitmapFont from the platform font on every call; 1, 2 and 3 pick the
     * big, white and yellow fonts the canvas already holds; any other index leaves the current
     * font.
     */
    public final void selectFont(int fontIndex) {
        switch(fontIndex) {
            case 0:
                super.currentFont = new BitmapFont(Font.getFont(0, 0, 8));
                return;
            case 1:
                super.currentFont = super.bigFont;
                return;
            case 2:
                super.currentFont = super.whiteFont;
            default:
                return;
            case 3:
                super.currentFont = super.yellowFont;
        }
    }

    /**
     * Each caption gets a fixed x: left at 6, centre centred, right ending 6 pixels from the edge,
     * so a 40-pixel right caption starts at x = 194. Widths are measured in font 3, the font
     * paintBackdrop draws with. A null caption becomes "" and keeps its old x.
     */
    public final void setCaptions(String leftText, String centerText, String rightText, boolean dismissable) {
        this.selectFont(3);
        if(leftText != null) {
            this.leftCaption = leftText;
            this.leftCaptionX = 6;
        } else {
            this.leftCaption = "";
        }

        if(centerText != null) {
            this.centerCaption = centerText;
            this.centerCaptionX = 240 - this.stringWidth(centerText) >> 1;
        } else {
            this.centerCaption = "";
        }
        if(rightText != null) {
            this.rightCaption = rightText;
            this.rightCaptionX = 240 - this.stringWidth(rightText) - 6;
        } else {
            this.rightCaption = "";
        }

        this.captionsShown = true;
        this.dismissable = dismissable;
        // All three captions share one baseline, 6 pixels above the bottom edge.
        this.captionY = 320 - this.getTextHeight() - 6;
    }

    /**
     * Turns the 11-byte record that checkRollPattern writes back into the eight dial values. Each
     * zero padding byte is added into its neighbour, so header[1] is dial 1, header[2] dial 2,
     * header[4] dial 4 and so on, with header[7] always 0. Returns null when the record is
     * missing.
     */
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

    /**
     * Fills every slot of a figure's sprite set from three sources: slots 0-1 from loadBlock, 2 to
     * 20 (or 21) from loadVariantSprites, and the rest from loadShadedSprites. Kind 1 has 48
     * slots, any other kind 51. Callers pass the dials in the order 0, 2, 3, 4, 5, 1, 6.
     */
    private Sprite[] assembleSprites(byte kind, byte blockVariant, byte blockColour, byte altVariant, byte altColour, byte frameVariant, int frameMode) {
        int count = kind == 1?48:51;
        Sprite[] frames = new Sprite[count];
        this.loadVariantSprites(frames, kind, frameVariant, frameMode);
        this.loadBlock(frames, kind, blockVariant, blockColour);
        this.loadShadedSprites(frames, kind, altVariant, altColour);
        return frames;
    }

    // Copies the elements from sourceStart into target[targetStart..targetEnd].
    private static void copyArray(Object[] source, int sourceStart, Object[] target, int targetStart, int targetEnd) {
        // targetEnd is inclusive, so a range of 4..20 copies 17 elements.
        System.arraycopy(source, sourceStart, target, targetStart, targetEnd - targetStart + 1);
    }

    /**
     * Sprites from index 3 of the loaded set fill slots 4 to lastSlot. Slots 2 and 3 get the set's
     * first two sprites in mode 1, otherwise two copies of its third sprite.
     */
    private void loadVariantSprites(Sprite[] frames, int kind, int variant, int mode) {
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

    /**
     * Recolours a palette chunk with the shapeTable row, parses the block's sprites from the
     * edited bytes and puts the first two in slots 0 and 1. The shift covers the RGB triples from
     * byte 3 to four bytes from the end; with low and high both 0 stretchLevels returns at once.
     * writeCrc32 runs over the edited bytes before parseSprites reads them, so keep that order.
     */
    private void loadBlock(Sprite[] frames, int kind, int variant, int colourIndex) {
        short[] colour = shapeTable[colourIndex];
        short hueShift = colour[0];
        short saturationShift = colour[1];
        short lightnessShift = colour[2];
        int spriteBase = kind == 1?7168:8192;
        byte[] data = this.readPalette((kind == 1?7175:8199) + variant);
        this.shiftHsl(data, 4, hueShift, saturationShift, lightnessShift);
        stretchLevels(data, 3, data.length - 4, 0, 0, 0);
        SpriteGameCanvas.writeCrc32(data);
        copyArray(this.parseSprites(spriteBase + variant, data), 0, frames, 0, 1);
    }

    /**
     * Same recolouring as loadBlock but with an offsetTable row, whose last two values also
     * stretch the byte levels, and with the last 55 bytes left out of the HSL shift. The parsed
     * sprites fill slots 21-47 for kind 1 and 22-50 otherwise.
     */
    private void loadShadedSprites(Sprite[] frames, int kind, int variant, int colourIndex) {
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
        byte[] data = this.readPalette(chunkId + variant);
        this.shiftHsl(data, 55, hueShift, saturationShift, lightnessShift);
        stretchLevels(data, 3, data.length - 55, rangeLow, rangeHigh, 0);
        SpriteGameCanvas.writeCrc32(data);
        copyArray(this.parseSprites(spriteBase + variant, data), 0, frames, firstSlot, lastSlot);
    }

    /**
     * Reads rows * columns signed 16-bit big-endian values row by row and returns the offset after
     * them, so a second table can follow: 5 x 3 values take 30 bytes, and offsetTable then starts
     * at offset 30.
     */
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
    private void shiftHsl(byte[] data, int endMargin, int hueShift, int saturationShift, int lightnessShift) {
        // Channels are scaled by 256 (0 to 65280) and the hue circle is 65536, so 10922 is a
        // sixth, 21845 a third and 43690 two thirds. Grey triples (max == min) get no HSL and stay
        // unchanged.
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
                    // Standard HSL saturation in 16-bit fixed point: (max - min) / 2L up to half
                    // lightness, (max - min) / (2 - 2L) above it. max != min keeps the divisor
                    // above 0.
                    saturation = (max - min << 16) / (lightness << 1);
                } else {
                    saturation = (max - min << 16) / (131072L - (lightness << 1));
                }

                hsl = new long[]{hue, saturation, lightness};
            }

            if(hsl != null) {
                // hueShift is in degrees: 90 becomes 16384, a quarter turn, and the result wraps
                // back into 0..65536.
                int hueStep = (hueShift << 16) / 360;
                hsl[0] += (long)hueStep;
                if(hsl[0] < 0L) {
                    hsl[0] += 65536L;
                } else if(hsl[0] > 65536L) {
                    hsl[0] -= 65536L;
                }

                // Shifts are percentages: a negative one scales toward 0, a positive one moves
                // that share of the way to full. Lightness 32768 with +50 becomes 32768 + 32768 *
                // 50 / 100 = 49152.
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
                // high and low are the usual q and p of HSL to RGB: q = L(1 + S) below half
                // lightness, L + S - LS above, and p = 2L - q.
                if((high = hsl[2]) < 32768L) {
                    high = high * (65536L + newSaturation) >> 16;
                } else {
                    high = high + newSaturation - (high * newSaturation >> 16);
                }

                long low = (131072L * hsl[2] >> 16) - high;
                long[] channels = new long[3];
                // Red, green and blue read the hue circle a third apart, wrapped back into range
                // below.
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
                    // Piecewise ramp, with 393216 being 6 in 16-bit fixed point: below a sixth p +
                    // (q - p) * 6t, up to a half q, up to two thirds p + (q - p) * 6(2/3 - t),
                    // otherwise p. The result is shifted back to an 8-bit channel.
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
    private static void stretchLevels(byte[] data, int offset, int end, int low, int high, int reserved) {
        // Maps low..high linearly onto 0..255: with low 50 and high 200, 125 becomes 75 * 255 /
        // 150 = 127. Values at or below low become 0, at or above high 255 (stored as -1). The
        // loop starts at byte 3 and stops before end; a zero span returns with no change.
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

    /**
     * Writes length bytes most significant first; length 2 keeps only the low 16 bits, so 0x12345
     * is stored as 23 45.
     */
    private static void writeBigEndian(byte[] data, int offset, int value, int length) {
        for(int index = length - 1; index >= 0; --index) {
            data[offset + index] = (byte)value;
            value >>= 8;
        }

    }

    /**
     * Reads length bytes as an unsigned big-endian number, the inverse of writeBigEndian; four
     * bytes with the top bit set come back negative.
     */
    private static int decodeUtf8(byte[] data, int offset, int length) {
        int value = 0;

        for(int index = 0; index < length; ++index) {
            value = value << 8 | data[offset + index] & 255;
        }

        return value;
    }

    /**
     * Returns 0 to bound - 1, or 0 when bound is 0; a negative bound gives 0 to -bound - 1 because
     * of the abs.
     */
    private static int randomBelow(int bound) {
        return bound == 0
                ? 0
                : Math.abs(random.nextInt() % bound);
    }

    /**
     * Returns a value from -(bound - 1) to bound - 1, with the sign of nextInt, or 0 for bound 0.
     */
    private static int randomSigned(int bound) {
        return bound == 0?0:random.nextInt() % bound;
    }

    /**
     * Creates the 38-byte statistics record with every field zero. Offsets as applyRecord uses
     * them: 0 total amount (4 bytes), 4, 6, 8 and 10 counters, 12 the last amount (4), 16 and 18
     * counters, 20 and 22 best streaks, 24 seconds played (4), 28 a kept minimum, 30 and 34 kept
     * maxima (4 each).
     */
    private void resetStats() {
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

    /**
     * Draws the bottom strip and, unless paused, the three captions in font 3. The animated form
     * plays animation slot 19, which loadStep starts; the still form draws frame 0 of bank 15360.
     */
    private void paintBackdrop(Graphics graphics, boolean animated) {
        if(this.captionsShown) {
            graphics.setClip(0, 0, 240, 320);
            if(animated) {
                this.drawAnimation(graphics, backdropFrames, 19, 0, 320 - this.backdropOffset, 0);
            } else {
                this.drawBank(graphics, backdropFrames, 15360, 0, 0, 320 - this.backdropOffset, 0);
            }

            if(!this.paused) {
                this.selectFont(3); // caption font

                this.drawString(graphics, this.leftCaption, this.leftCaptionX, this.captionY, 0);
                this.drawString(graphics, this.centerCaption, this.centerCaptionX, this.captionY, 0);
                this.drawString(graphics, this.rightCaption, this.rightCaptionX, this.captionY, 0);
            }
        }

    }

    /**
     * Compares the whole key mask, so only a single key matches: one value sets backPressed, three
     * others set confirmPressed, and any other mask changes nothing.
     */
    private void onKeyPressed(int key) {
        if(key == 536870912) {
            this.backPressed = true;
            return;
        }

        if(key != 134217728 && key != 256 && key != 2097152) {
            return;
        }

        this.confirmPressed = true;
    }

    /**
     * Also restarts the marquee, so a long label scrolls from its start again after any key.
     */
    private void clearInput() {
        this.confirmPressed = false;
        this.backPressed = false;
        this.clearKeys();
        marqueeForward = true;
        marqueeOffset = 0;
    }

    /**
     * Inserts a comma every three digits from the right: 1234567 becomes 1234,567 and then
     * 1,234,567; numbers under 1000 come back unchanged.
     */
    private static String formatThousands(int value) {
        String text = Integer.toString(value);
        int commas = 0;

        for(int digits = 3; digits < text.length() - commas; ++commas) {
            text = (new StringBuffer()).append(text.substring(0, text.length() - commas - digits)).append(',').append(text.substring(text.length() - commas - digits, text.length())).toString();
            digits += 3;
        }

        return text;
    }

    /**
     * Builds a menu screen and makes it current. The texts drawMenu caches are dropped so they are
     * read again, which matters after a language change, and level records the screen being left.
     */
    private void setState(int state)
    {
        cachedText = null;
        charBuffer2 = null;

        level = menuState;
        menuState = state;
        frameTick = 0;

        switch (state) {
        case 0:
            SpriteGameCanvas.backKeyBlocked = false;

            this.items = new Vector();

            // Labels and commands are added under the same conditions, so index i of each belongs
            // to the same entry; adding a label without its command shifts every later entry.
            if (AppConfig.demoEnabled) {
                this.items.addElement(getName(AppConfig.textBuy));
            }
            this.items.addElement(AppConfig.demoEnabled ? getName(AppConfig.textPlayDemo) : getName(21));
            if (AppConfig.upsellEnabled) {
                this.items.addElement(getName(AppConfig.textMoreGames));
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

            if (AppConfig.demoEnabled) {
                this.items.addElement(new Byte((byte) 34));
            }
            // Command bytes that updateMenu dispatches on: 34 opens demoUrl, 2 play, 33 opens
            // upsellUrl, 14 statistics, 8 figure editor, 1 options, 5 help pages, 4 version box,
            // 12 exit box.
            this.items.addElement(new Byte((byte) 2));
            if (AppConfig.upsellEnabled) {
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

            // Centres the button strip as (240 - width) >> 1. setChoices keeps its own reference
            // to the labels, so the temporary arrays are dropped right after.
            this.panelX = 240 - this.buttonSprites[0].width >> 1;
            this.panelY = 192;
            setChoices(this.panelX, this.panelY, this.menuLabels, this.menuCommands);
            this.menuLabels = null;
            this.menuCommands = null;
            setCaptions(getName(10), null, getName(17), false);
            return;

        case 1:
            this.items = new Vector();
            // The first label reflects the current sound setting; updateMenu swaps it with
            // setLabel when toggled.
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

        // Game type list: command 0 sets bonusMode 0, command 3 sets bonusMode 3, the type in
        // which two markers are set in turn by two players.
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

            // Opened from anywhere but the options list, as on the first run, there is no back
            // caption because back does nothing on this list then.
            if (this.level == 1) {
                this.setCaptions(this.getName(10), null, this.getName(14), false);
            } else {
                this.setCaptions(this.getName(10), null, null, false);
            }

            this.panelX = 240 - this.buttonSprites[0].width >> 1;
            this.panelY = 192;

            // Preselects the current language; with menuIndex -1 no command matches and the cursor
            // stays on the first entry.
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
            // A panel of height h sits 3 pixels above the backdrop strip; the same formula repeats
            // in the other panel states below.
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);
            appVersion = AppConfig.readProperty("MIDlet-Version");
            // The version comes from the MIDlet-Version property, with "1.0.0" used when it is
            // empty.
            this.message = "@" + this.getName(179) + '\n' + '@'
                    + (appVersion.equals("") ? "1.0.0" : appVersion) + '\n' + '@'
                    + this.getName(36);
            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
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

            // initialTurn is the page, 1 to 6; page n shows text 36 + n and a title of the form
            // "text n / 6".
            this.message = this.getName(37 + this.initialTurn - 1);

            String title = this.getName(56) + " "
                    + this.initialTurn + " / " + 6;

            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, title, 0, this.message, 1, 0, (byte) 0,
                    2, false, true);
            this.message = null;

            // Arrow positions on either side of the dialog's first choices string: the left one
            // twice an arrow width before it, the right one an arrow width after, both at the
            // middle of the top row.
            this.buttonPos[0] = (short) (this.panelX
                    + (this.panelWidth - this.stringWidth(this.dialog.choices[0]) >> 1) - (menuArrows[2].width << 1));
            this.buttonPos[1] = (short) (this.panelX
                    + (this.panelWidth + this.stringWidth(this.dialog.choices[0]) >> 1) + menuArrows[2].width);
            this.buttonPos[2] = (short) (this.dialog.y
                    + this.dialog.borderSize + (this.dialog.choiceHeight >> 1));

            this.setCaptions(null, null, this.getName(14), false);
            return;

        // A short transition box: updateMenu moves on to state bonus after four frames.
        case 6:
            this.setCaptions(null, null, null, false);

            this.panelX = 12;
            this.panelWidth = (short) (240 - (this.panelX << 1));
            this.panelHeight = 106;
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);
            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, getName(0), 1,
                    0, (byte) 0, 2, false, true);

            this.frameTick = 0;
            break;

        case 8:
            this.initEditor();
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

            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(93), 0,
                    "", 0, 0, (byte) 0, 2, false, true);
            this.dialog.textWidth -= 3;
            this.selectFont(3);

            this.buttonPos[0] = (short) (this.panelX
                    + (this.panelWidth - this.stringWidth(this.dialog.choices[0]) >> 1) - (menuArrows[2].width << 1));
            this.buttonPos[1] = (short) (this.panelX
                    + (this.panelWidth + this.stringWidth(this.dialog.choices[0]) >> 1) + menuArrows[2].width);
            this.buttonPos[2] = (short) (this.dialog.y
                    + this.dialog.borderSize + (this.dialog.choiceHeight >> 1));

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

            // buffer is the shared scratch field; it is set back to null once the rows are built.
            this.buffer = SpriteGameCanvas.readRecordStore(1);

            // Each position is the player's value in one statistic: the two streaks, whole
            // millions from the total, the answered count, whole hours from seconds, and the raw
            // total. setRow turns each into a bar and a badge.
            if (this.buffer != null) {
                // each value is capped at the top threshold of its range
                this.positions[0] = (short) this.decodeUtf8(this.buffer,
                        20, 2);
                if (this.positions[0] > Thresholds.winStreaks[2])
                    this.positions[0] = Thresholds.winStreaks[2];

                this.positions[1] = (short) this.decodeUtf8(this.buffer,
                        22, 2);
                if (this.positions[1] > Thresholds.perfectStreaks[2])
                    this.positions[1] = Thresholds.perfectStreaks[2];

                this.positions[2] = this.decodeUtf8(this.buffer,
                        0, 4)
                        / 1000000;
                if (this.positions[2] > Thresholds.millionsWon[2])
                    this.positions[2] = Thresholds.millionsWon[2];

                this.positions[3] = (short) this.decodeUtf8(this.buffer,
                        4, 2);
                if (this.positions[3] > Thresholds.questionsAnswered[2])
                    this.positions[3] = Thresholds.questionsAnswered[2];

                this.positions[4] = this.decodeUtf8(this.buffer,
                        24, 4) / 3600;
                if (this.positions[4] > Thresholds.hoursPlayed[2])
                    this.positions[4] = Thresholds.hoursPlayed[2];

                // The total is kept raw here; only its tier text and bar use it.
                this.positions[5] = this.decodeUtf8(this.buffer,
                        0, 4);

                if (this.positions[5] > Thresholds.totalWinnings[2])
                    this.positions[5] = Thresholds.totalWinnings[2];

            }

            this.grid[0] = Thresholds.winStreaks;
            this.grid[1] = Thresholds.perfectStreaks;
            this.grid[2] = Thresholds.millionsWon;
            this.grid[3] = Thresholds.questionsAnswered;
            this.grid[4] = Thresholds.hoursPlayed;
            this.grid[5] = Thresholds.totalWinnings;

            // Rows 0-4 read "value / top unit"; row 5 instead shows a tier text chosen by the
            // highest threshold the total reaches.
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

            // columnWidths holds each row's pixel height; the tallest plus 10 becomes the slot
            // every row is centred in.
            for (int i1 = 0; i1 < 6; i1++) {
                if (this.columnWidths[i1] > this.maxColumnWidth) {
                    this.maxColumnWidth = this.columnWidths[i1];
                }
            }

            this.maxColumnWidth += 10;

            // How many slots fit in the content height; gapWidth then spreads the leftover space
            // evenly. With content 200 and 50-pixel slots, 3 fit and the gap is (200 - 150) / 4 =
            // 12.
            this.columnSpacing = (short) (this.dialog.contentHeight / (this.maxColumnWidth + 1));

            this.columnCount = this.columnSpacing;

            for (int i1 = 0; i1 < 6; i1++) {
                this.columnOffsets[i1] = (short) (this.maxColumnWidth - this.columnWidths[i1] >> 1);
            }

            this.gapWidth = (short) ((this.dialog.contentHeight - this.columnCount
                    * this.maxColumnWidth) / (this.columnCount + 1));

            // too few columns fit: switch to the compact layout
            if (this.columnCount < 5) {
                // The scroll bar: a track one pixel short of the content height and a thumb of
                // track / (hidden rows + 1); with 3 rows visible the thumb is a quarter of the
                // track.
                this.compact = true;

                this.barWidthLimit = (short) (this.dialog.contentHeight - 1);

                this.infoY = (short) (this.dialog.contentTop + 3);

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
            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(32),
                    1, 0, (byte) 0, 2, true, true);

            this.dialog.setButtons(getName(12), null);
            return;

        case 14:
            this.setCaptions(null, null, this.getName(14), false);
            // Two boxes share the panel: dialog draws the labels, and detailDialog, inset by the
            // border, draws the values. updateMenu copies the scroll offset across so the lines
            // stay paired.
            this.detailDialog = new Dialog();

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
                // The rest is 100 minus the share, or 0 when the total is 0; a count of 7 out of
                // 20 gives 35 % and 65 %.
                int firstRest = (short) this.decodeUtf8(this.buffer, 4, 2) == 0 ? 0 : 100 - firstShare;
                vultimate += Integer.toString(firstRest) + " %\n";

                int secondShare = 0;
                // Same split for the counters at offsets 8 and 10, with offset 10 the total.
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

            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(53), 0,
                    vmessage, 0, 0, (byte) 0, 2, false, true);

            this.panelX += this.dialog.borderSize;
            this.panelY += this.dialog.borderSize;
            this.panelWidth -= (this.dialog.borderSize << 1);
            this.panelHeight -= (this.dialog.borderSize << 1);

            // autoScroll is on only while setup runs and is switched off again right after.
            this.detailDialog.autoScroll = true;
            this.detailDialog.setup(this.panelX, this.panelY, this.panelWidth-2,
                    this.panelHeight, this.getName(53), 0,
                    vultimate, 2, 0, (byte) 0, 2, false, false);
            this.detailDialog.autoScroll = false;

            this.buttonPos[0] = (short) (this.panelX
                    + (this.panelWidth - this.stringWidth(this.dialog.choices[0]) >> 1) - (menuArrows[2].width << 1));
            this.buttonPos[1] = (short) (this.panelX
                    + (this.panelWidth + this.stringWidth(this.dialog.choices[0]) >> 1) + menuArrows[2].width);
            this.buttonPos[2] = (short) (this.dialog.y
                    + this.dialog.borderSize + (this.dialog.choiceHeight >> 1));
            return;

        // Confirm box for clearing the saved figure, session and statistics, with confirm and back
        // choices.
        case 17:
            this.focusIndex = -1;
            this.panelX = 24;
            this.panelWidth = 192;
            this.panelHeight = 160;
            this.panelY = 320 - this.backdropOffset - 3 - this.panelHeight;
            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(51), 1, 0, (byte) 0,
                    2, true, true);
            this.dialog.setButtons(getName(34), getName(35));
            return;

        case 27:
            return;

        // Shown when a game session is saved: command 0 continues it, command 30 asks before
        // discarding it.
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
            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, getName(126), 1, 0,
                    (byte) 0, 2, true, true);
            this.setCaptions(getName(34), null, getName(35), false);
            return;

        case 35:
            this.panelWidth = 160;
            this.panelHeight = 100;
            this.panelX = (short) (240 - this.panelWidth >> 1);
            this.panelY = (short) (320 - this.backdropOffset - 3 - this.panelHeight);
            // The demo box states demoDuration in seconds.
            this.message = AppConfig.demoDuration + " seconds remaining.";
            this.dialog.setup(this.panelX, this.panelY, this.panelWidth,
                    this.panelHeight, this.getName(AppConfig.textDemoTimer), 0, this.message, 1, 0, (byte) 0, 2,
                    false, true);

            this.setCaptions(this.getName(12), null, this.getName(14), false);
            return;

        default:
            break;
        }
    }

    /**
     * Opens a URL via platformRequest (MIDP 2.0).
     */
    private void openUrl(String url) {
        // After the request, whether or not it threw, onStateChanged(3) runs as it does when the
        // exit box is confirmed.
        try {
            ((MIDlet) PowerOf10MIDlet.instance).platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onStateChanged(3);
    }

    /**
     * Runs one frame of the menu: reads keys unless paused, steps the background animation (slot
     * 12) and acts on menuState. Screens without their own exit, 4 and 5 when no page key is
     * pressed, fall through to the end, where back returns to the main menu.
     */
    private void updateMenu() {
        if (!paused) {
            keyCode = getKeyMask();
            onKeyPressed(keyCode);
        }
        frameTick++;
        stepAnimation(12, getFrameDelta());

        switch (menuState) {
            case 0:
                SpriteGameCanvas.backKeyBlocked = false;
                // Back opens the exit box, but not while the list is sliding.
                if (backPressed && !hideBanner) {
                    clearInput();
                    confirmed2 = false;
                    setMode(12);
                    return;
                }
                // handleInput returns false only on the frame a selection finishes animating, so
                // the command switch runs once per choice.
                if (!handleInput()) {
                    switch (actionTable[cursorPos]) {
                        case 1:
                            setState(1);
                            return;
                        case 2:
                            if (AppConfig.demoEnabled) {
                                setState(35);
                                return;
                            }
                            // An existing session in record 9 goes through the continue-or-new
                            // list; otherwise straight to the game type list.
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
                            // Help starts at page 1; bonus = 5 tells transition state 6 to go on
                            // to the help page state 5.
                            initialTurn = 1;
                            bonus = 5;
                            setState(6);
                            return;
                        case 8:
                            setState(8);
                            return;
                        case 12:
                            setMode(12);
                            break;
                        case 13:
                            setState(13);
                            return;
                        case 14:
                            setState(14);
                            return;
                        case 33:
                            openUrl(AppConfig.upsellUrl);
                            return;
                        case 34:
                            openUrl(AppConfig.demoUrl);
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
                        // transitionFor returns the parent screen and sets answerIndex so the
                        // entry just left is preselected there.
                        setState(transitionFor(menuState));
                        return;
                    }
                    switch (actionTable[cursorPos]) {
                        case 0:
                            if (!soundEnabled2) {
                                playMenuMusic(0);
                                setLabel(0, getName(46));
                            } else {
                                sound.stopPlayer();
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
                            // hasSave is set while record 2 is missing (by loadStep and the reset
                            // confirm), so the player is first shown the notice (state 13) and
                            // then sent to the editor.
                            if (hasSave) {
                                setState(13);
                                return;
                            }
                            sound.stopPlayer();
                            setCaptions(null, null, null, true);
                            rerollDice(true);
                            setState(10);
                            return;
                        case 3:
                            bonusMode = 3;
                            // The second game type needs record 3 before it starts; otherwise the
                            // same notice and then the editor.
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
                        setState(transitionFor(menuState));
                        return;
                    }

                    boolean update = false;
                    switch (actionTable[cursorPos]) {
                        case 0:
                        if (menuIndex != 0) {
                            // Every language change unloads the current names with loadNames(-1)
                            // before loading the new table.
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
                    // The new index is kept in record 10 as one byte; a failed write opens the
                    // error box and stops here.
                    if (update) {
                        buffer = new byte[]{(byte) menuIndex};
                        if (!SpriteGameCanvas.writeRecordStore(10, buffer)) {
                            setMode(15);
                            return;
                        }
                        buffer = null;
                    }
                    // Opened from the options list it returns there; on the first run it shows the
                    // welcome box (mode 27), which leads to the main menu.
                    if (level == 1) {
                        cursorVisible = true;
                        setState(transitionFor(menuState));
                    } else {
                        setMode(27);
                    }
                }
                return;
            case 4:
                break;
            case 5:
                // Page keys: the first pair of masks steps back, the second forward, wrapping
                // between 1 and 6, each time through transition state 6.
                switch (keyCode) {
                    case 4:
                        //fall through
                    case 1048576:
                        clearInput();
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
                        clearInput();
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
                    // Moves on after four frames to state bonus, which whoever opened state 6 set.
                    setState(bonus);
                }
                return;
            case 8: {
                dialog.update();
                cursor.handleKey();
                boolean refreshed = false;
                activeDial = cursor.selected;
                // Key codes 2 or 20 step the highlighted dial down, 8, 21, 5 or 22 step it up,
                // both wrapping within dialLimits.
                if (isKeyDown((byte) 2) || isKeyDown((byte) 20)) {
                    if (dialValues[activeDial] > 0) {
                        dialValues[activeDial]--;
                    } else {
                        dialValues[activeDial] = (byte) (dialLimits[activeDial] - 1);
                    }
                    refreshed = true;
                    clearInput();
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
                    clearInput();
                }

                // Only the sprites that depend on the changed dial are rebuilt: the kind changes
                // the slot count (48 or 51), so the whole set is rebuilt; dials 1 and 6 reload the
                // frame sprites, 2 and 3 the block, 4 and 5 the shaded part, and dial 7 rerolls
                // everything.
                switch (activeDial) {
                    case 0:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            dieSprites = assembleSprites(dialValues[0], dialValues[2], dialValues[3], dialValues[4], dialValues[5], dialValues[1], dialValues[6]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        animating4 = false;
                        animFrame = 0;
                        break;
                    case 1:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            loadVariantSprites(dieSprites, dialValues[0], dialValues[1], dialValues[6]);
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
                            loadShadedSprites(dieSprites, dialValues[0], dialValues[4], dialValues[5]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 5:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            loadShadedSprites(dieSprites, dialValues[0], dialValues[4], dialValues[5]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 6:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            loadVariantSprites(dieSprites, dialValues[0], dialValues[1], dialValues[6]);
                            lastDialValues[activeDial] = dialValues[activeDial];
                        }
                        break;
                    case 7:
                        if (dialValues[activeDial] != lastDialValues[activeDial]) {
                            rerollDice(false);
                            dieSprites = assembleSprites(dialValues[0], dialValues[2], dialValues[3], dialValues[4],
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

                // After any change the per-sprite offsets are put back from the tables saved in
                // loadStep, base for kind 0 and alt for kind 1, because rebuilt sprites do not
                // carry them.
                if (refreshed) {
                    short[] values = dialValues[0] == 0 ? baseValues : altValues;
                    short[] flags = dialValues[0] == 0 ? baseFlags : altFlags;

                    for (int i = 0; i < dieSprites.length; i++) {
                        dieSprites[i].offsetX = values[i];
                        dieSprites[i].offsetY = flags[i];
                    }
                }

                // Idle loop: sequence 0 is restarted ten times, then one random sequence of 0-30,
                // and again; slot 4 plays kind 0 and slot 5 kind 1.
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

                // Confirm saves the figure, unless the key mask is one of those two values.
                if (keyCode != 256
                        && keyCode != 2097152 && confirmPressed) {
                    clearInput();
                    // Second game type: player 1's figure goes to record 3 and the editor reopens
                    // for player 2 (difficulty 1), whose figure goes to record 4 before the game
                    // starts.
                    if (bonusMode == 3 && level != 0) {
                        if (difficulty == 0) {
                            if (!checkRollPattern((byte) 3)) {
                                setMode(15);
                                return;
                            }
                            difficulty = 1;
                            setState(8);
                            return;
                        }
                        if (!checkRollPattern((byte) 4)) {
                            setMode(15);
                            return;
                        }
                        difficulty = 0;
                        sound.stopPlayer();
                        setCaptions(null, null, null, true);
                        setState(10);
                        return;
                    }
                    // Otherwise the figure goes to record 2 and rerollDice(true) picks a different
                    // figure for the other side into record 5. From the main menu it then returns
                    // there; from the game type list the game starts.
                    if (!checkRollPattern((byte) 2)) {
                        setMode(15);
                        return;
                    }
                    rerollDice(true);
                    hasSave = false;
                    hasBonus = true;
                    if (level == 0) {
                        setState(0);
                        return;
                    }
                    sound.stopPlayer();
                    setCaptions(null, null, null, true);
                    setState(10);
                    return;
                }
                if (backPressed) {
                    clearInput();
                    cursorVisible = true;
                    if (level == 0) {
                        setState(transitionFor(menuState));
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
                    // Waits one more frame so the screen is drawn once more, then drops the menu's
                    // sprites and music and starts the game loading through setMode(10).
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
                    sound.unloadTrack(0);
                    setMode(10);
                }
                return;
            case 11: {
                dialog.update();
                boolean scrolled = false;
                if (backPressed) {
                    detailLabels = null;
                    altTextTable = null;
                    columnWidths = null;
                    columnOffsets = null;
                    positions = null;
                    grid = null;
                    // Setting menuState directly returns to the main menu list as it was left,
                    // without rebuilding it.
                    menuState = 0;
                    setCaptions(getName(10), null, getName(17), false);
                    clearInput();
                } else {
                    switch (getKeyMask()) {
                        case 2:
                            //fall through
                        case 262144:
                            // Each arrow key scrolls one row, keeping firstRow plus the visible
                            // rows within 6.
                            if (firstRow > 0) {
                                firstRow--;
                                columnCount = 6 - cursorPos - 1 >= columnSpacing ? columnSpacing : (short) (6 - cursorPos - 1);
                                if (compact) {
                                    scrolled = true;
                                }
                            }
                            clearKeys();
                            break;
                        case 4:
                            //fall through
                        case 32:
                            //fall through
                        case 1048576:
                            //fall through
                        case 4194304:
                            setState(14);
                            clearKeys();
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
                            clearKeys();
                            break;
                        default:
                            break;
                    }
                }

                // Thumb position: at the top or the bottom it sits at the track's ends, otherwise
                // firstRow * thumb height below the top.
                if (scrolled) {
                    if (firstRow == 6 - columnCount) {
                        infoY = (short) (dialog.contentTop + barWidthLimit - rowHeight3 - 1);
                        return;
                    }
                    if (firstRow == 0) {
                        infoY = (short) (dialog.contentTop + 3);
                        return;
                    }
                    infoY = (short) (dialog.contentTop + firstRow * rowHeight3);
                    return;
                }
                return;
            }
            case 13:
                if (confirmPressed) {
                    dialog.showHint(getName(11), getName(14));
                    clearInput();
                }

                if (!dialog.update()) {
                    setState(8);
                    return;
                }
                return;
            case 14:
                if (backPressed) {
                    clearInput();
                    setCaptions(getName(10), null, getName(17), false);
                    detailLabels = null;
                    altTextTable = null;
                    columnWidths = null;
                    columnOffsets = null;
                    positions = null;
                    grid = null;
                    menuState = 0;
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
                            clearKeys();
                            break;
                        default:
                            break;
                    }
                }
                dialog.update();
                detailDialog.update();
                // Keeps the values column scrolled in step with the labels column.
                detailDialog.scrollOffset = dialog.scrollOffset;
                return;
            case 17:
                // focusIndex records the choice; acting on it waits until dialog.update() reports
                // the box closed.
                if (confirmPressed) {
                    clearSaveSlot(2);
                    clearSaveSlot(9);
                    hasSave = true;
                    dialog.showHint(getName(10), getName(14));
                    clearInput();
                    focusIndex = 0;
                } else if (backPressed) {
                    clearInput();
                    dialog.showHint(getName(10), getName(14));
                    focusIndex = 2;
                }
                if (!dialog.update()) {
                    switch (focusIndex) {
                        // Confirmed: statistics are reset and the main menu is rebuilt; back
                        // returns to the options list as it was.
                        case 0:
                            clearSaveSlot(2);
                            resetStats();
                            setCaptions(getName(10), null, null, false);
                            setState(0);
                            return;
                        case 2:
                            setCaptions(getName(10), null, getName(14), false);
                            menuState = 1;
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
                            sound.stopPlayer();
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
                // Confirm discards the session and, once the box closes, opens the game type list;
                // back returns to the continue list.
                if (confirmPressed) {
                    focusIndex = 0;
                    clearSaveSlot(9);
                    clearInput();
                    dialog.showHint(getName(10), getName(14));
                } else if (backPressed) {
                    focusIndex = 2;
                    clearInput();
                    dialog.showHint(getName(10), getName(14));
                }
                if (!dialog.update()) {
                    if (focusIndex == 0) {
                        setState(2);
                        return;
                    }
                    cursorVisible = true;
                    setState(transitionFor(menuState));
                    return;
                }
                return;
            case 35:
                dialog.update();
                if (backPressed) {
                    clearInput();
                    setCaptions(getName(10), null, getName(17), false);
                    menuState = 0;
                    return;
                }

                // Confirm starts a game of the first type, going through the figure notice when
                // hasSave is set.
                if (confirmPressed) {
                    clearInput();
                    bonusMode = 0;
                    if (hasSave) {
                        setState(13);
                        return;
                    }
                    sound.stopPlayer();
                    setCaptions(null, null, null, true);
                    rerollDice(true);
                    setState(10);
                    return;
                }
                return;
            default:
                return;
        }

        // Shared end for states 4 and 5: back returns to the main menu as it was left.
        dialog.update();
        if (backPressed) {
            clearInput();
            setCaptions(getName(10), null, getName(17), false);
            menuState = 0;
            return;
        }
    }

    /**
     * Draws the menu screen for menuState, then the bottom strip and captions over it.
     */
    private void drawCurrentScreen(Graphics graphics) {
        switch (menuState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 29:
                drawBackground(graphics);
                drawMenu(graphics);
                break;
            // These states draw the background and fall into case 6, so state 6 shows only its box
            // over the frame drawn before.
            case 4:
            case 13:
            case 17:
            case 27:
            case 30:
            case 35:
                drawBackground(graphics);
            case 6:
                dialog.paint(graphics);
                break;
            case 5:
                drawBackground(graphics);
                dialog.paint(graphics);
                menuArrows[2].draw(graphics, buttonPos[0], buttonPos[2], 0);
                menuArrows[3].draw(graphics, buttonPos[1], buttonPos[2], 0);
                break;
            case 8:
                drawBackground(graphics);
                dialog.paint(graphics);
                // Portrait with the figure standing on it: the figure is anchored at the
                // portrait's horizontal centre, 10 pixels below the frame sprite's top.
                graphics.drawImage(backgroundImage, portraitPos[0], portraitPos[1], 0);
                int num1 = (portraitPos[0] + (backgroundImage.getWidth() >> 1));
                int num2 = ((portraitPos[1] + backgroundImage.getHeight()) - cursorFrame.height) + 10;
                if (dialValues[0] == 0) {
                    drawAnimation(graphics, dieSprites, 4, num1, num2, 0);
                } else {
                    drawAnimation(graphics, dieSprites, 5, num1, num2, 0);
                }
                cursorFrame.draw(graphics, (portraitPos[0] + (backgroundImage.getWidth() - cursorFrame.width >> 1)), ((portraitPos[1] + backgroundImage.getHeight()) - cursorFrame.height) - 2, 0);
                cursor.paint(graphics);
                break;
            case 11:
                drawBackground(graphics);
                dialog.paint(graphics);
                // Compact layout: a scroll track at the right edge of the text area and its thumb
                // at infoY.
                if (compact) {
                    graphics.setColor(13870592);
                    graphics.drawRect(((dialog.x + dialog.borderSize + dialog.textWidth) - 6) - 1, dialog.contentTop + 1, 6, barWidthLimit - 1);
                    graphics.setColor(13870592);
                    graphics.fillRect(((dialog.x + dialog.borderSize + dialog.textWidth) - 6) + 1, infoY, 3, rowHeight3);
                }
                // Each visible row: label lines in font 3, value lines in font 2, then a progress
                // bar filled to barFill, and the rating badge (barSprites 0 to 3) at the left of
                // the row's top.
                for (int i = 0; i < columnCount; i++) {
                    int col3 = i + firstRow;
                    int col1 = (dialog.x + dialog.borderSize);
                    int col2 = (dialog.contentTop + gapWidth + i * (gapWidth + maxColumnWidth));
                    selectFont(3);
                    int y = col2 + columnOffsets[col3];
                    for (int k = 0; k < detailLabels[col3].length; k++) {
                        drawString(graphics, detailLabels[col3][k], col1 + barSprites[1].width + 5, y, 0);
                        y += getTextHeight();
                    }

                    selectFont(2);
                    for (int k = 0; k < altTextTable[col3].length; k++) {
                        drawString(graphics, altTextTable[col3][k], col1 + barSprites[1].width + 5, y, 0);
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

                menuArrows[2].draw(graphics, buttonPos[0], buttonPos[2], 0);
                menuArrows[3].draw(graphics, buttonPos[1], buttonPos[2], 0);
                break;
            case 14:
                drawBackground(graphics);
                dialog.paint(graphics);
                detailDialog.paint(graphics);
                menuArrows[2].draw(graphics, buttonPos[0], buttonPos[2], 0);
                menuArrows[3].draw(graphics, buttonPos[1], buttonPos[2], 0);
                break;
        }

        paintBackdrop(graphics, false);
    }

    /**
     * Resets the dials to their defaults, builds the figure and lays out the editor: a 180-pixel
     * box above the backdrop, the portrait right-aligned to x = 223 and centred under the title
     * row, and the dial list in the space left of it.
     */
    private void initEditor() {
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
        dieSprites = assembleSprites(dialValues[0], dialValues[2], dialValues[3], dialValues[4], dialValues[5], dialValues[1], dialValues[6]);
        for (int i = 0; i < dieSprites.length; i++) {
            dieSprites[i].offsetX = values[i];
            dieSprites[i].offsetY = flags[i];
        }
        animating4 = false;
        animFrame = 0;
        startAnimation(4, 13312, 0);
        startAnimation(5, 13313, 0);
        short s = (short) (320 - backdropOffset - 180 - 3);
        dialog.setup(12, s, 216, 180, getName(58), 0, "", 0, 0, (byte) 0, 2, false, true);
        labels = new String[8];
        for (int i = 0; i < 8; i++) {
            labels[i] = getName(i + 2);
        }
        portraitPos[0] = 223 - backgroundImage.getWidth();
        portraitPos[1] = s + dialog.choiceHeight + (180 - dialog.choiceHeight - backgroundImage.getHeight() >> 1);
        int num2 = 12 + dialog.borderSize + 1;
        int num3 = s + dialog.borderSize + 1 + dialog.choiceHeight;
        int num4 = 180 - (dialog.borderSize + 1 << 1) - dialog.choiceHeight;
        int num5 = 206 - backgroundImage.getWidth();
        cursor.setup(num2, num3, num5, num4, getName(58), labels, null, 2, true, true);
        activeDial = 0;
        // In the second game type the box names whose figure is being made, with digit 1 or 2
        // between texts 81 and 80.
        if (bonusMode == 3 && level != 0) {
            if (difficulty == 0) {
                dialog.setText("", new StringBuffer().append(getName(81)).append(' ').append('1').append(getName(80)).toString());
            } else {
                dialog.setText("", new StringBuffer().append(getName(81)).append(' ').append('2').append(getName(80)).toString());
            }
        }
        // lastDialValues matches the new sprites, so the first frame rebuilds nothing.
        System.arraycopy(dialValues, 0, lastDialValues, 0, dialValues.length);
    }

    /**
     * Picks every dial at random within its limit. With save it rerolls while the result has the
     * same kind as record 2 and shares its block or shaded variant, then stores it in record 5.
     * Callers pass true only once record 2 exists, as packFrameHeader returns null otherwise.
     */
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
            setMode(15);
            return;
        }
    }

    /**
     * Writes dials 0-6 to the given record in an 11-byte layout with zero bytes at 2, 4, 7 and 10,
     * the layout packFrameHeader reads back; returns whether the write worked.
     */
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

    /**
     * Background image centred horizontally, its animation (slot 12) over it, and the clip reset
     * for later drawing.
     */
    private void drawBackground(Graphics graphics) {
        graphics.drawImage(background, 240 - background.getWidth() >> 1, 0, 0);
        drawAnimation(graphics, backgroundSprites, 12, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * One menu loading step per call, returning the next phase; 10 ends loading. Steps must run in
     * order: step 8 decodes the tables the editor's sprite building needs, and step 9 creates the
     * arrays initEditor fills.
     */
    private int loadStep(int phase) {
        switch (phase) {
            case 0:
                sound = new SoundPlayer(this, 1);
                sound.loadTrack(0, 3072, -1, 0);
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
                if (Menu.icons == null) {
                    Menu.icons = loadSprites(1035);
                }
                return 4;
            case 4:
                Dialog.sprites = loadSprites(1032);
                barSprites = loadSprites(1031);
                menuArrows = loadSprites(1026);
                return 5;
            case 5:
                if (firstFrame) {
                    // firstFrame makes the statistics check run only on the first load, not each
                    // time the menu is reloaded after a game.
                    initResources();
                    firstFrame = false;
                }
                return 6;
            case 6:
                loadBank(15360);
                startAnimation(19, 15360, 0);
                // The backdrop set: one shared sprite, then the two strips; backdropOffset becomes
                // the sum of the strips' heights.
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
                // Tables first, then the per-sprite offsets of both kinds' base sets, kept because
                // the recoloured sets the editor builds need them copied back by index.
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
                    baseValues[i] = dieSprites[i].offsetX;
                    baseFlags[i] = dieSprites[i].offsetY;
                }
                dieSprites = loadSprites(13316);
                for (int i = 0; i < dieSprites.length; i++) {
                    altValues[i] = dieSprites[i].offsetX;
                    altFlags[i] = dieSprites[i].offsetY;
                }
                // hasSave is true while no figure is stored in record 2.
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

    /**
     * Starting values for the editor; dialLimits gives how many choices each dial has.
     */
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

    /**
     * Wraps a row's label and value to the text width beside the badge, stores the lines and the
     * row's height (lines times text height, plus 10), counts the thresholds reached into ratings,
     * and sizes the bar fill.
     */
    private void setRow(int row, String s1, String s2, int lvl, int[] thresholds) {
        int wrapWidth = dialog.textWidth - 6 - barSprites[1].width - 5 - 2;
        barWidth3 = (short) (wrapWidth - barSprites[1].width);
        selectFont(3);
        String[] lines = Dialog.wrapText(s1, wrapWidth, 3);
        columnWidths[row] = (short) (getTextHeight() * lines.length);
        selectFont(2);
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
            // Rows 0-4 fill in proportion to the top threshold: a 100-pixel bar (97 usable) at 30
            // out of 100 fills 97 * 30 / 100 = 29.
            barFill[row] = (short) (int) ((barWidth3 - 3) * ((long) (lvl * 100) / thresholds[2]) / 100L);
        } else {
            // Row 5 fills a third per threshold reached plus the progress toward the next,
            // measured from 0: thresholds 1000, 10000, 100000 and a total of 5000 give b = 1,
            // percent 50, so a third plus half a third. The thresholds must be at least 100 so the
            // divisor is not zero.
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

    private void playMenuMusic(int num) {
        // Always requests track 0.
        sound.requestPlay(0);
    }

    /**
     * Sets up a sliding button list at (x, y): copies the command bytes, preselects the entry
     * whose command is answerIndex when cursorVisible asks for it, centres each upper-case label,
     * and places three label rows, the current one in the middle of the button, the next below and
     * the previous above, two steps apart.
     */
    private void setChoices(int x, int y, String[] actions, Byte[] choices) {
        selectFont(1);
        baseX = (short) x;
        baseY = (short) y;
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
            labelX[i] = (short) (x +
                (buttonSprites[0].width - stringWidth(actions[i].toUpperCase()) >> 1));
        }
        focusRing = new byte[3];
        updateFocusRing();

        buttonX = new short[3];
        // The gap is half the spare height inside the button's crop; one step is a text height
        // plus that gap.
        int num2 = buttonSprites[0].cropHeight - getTextHeight() >> 1;
        buttonX[1] = (short) (y + (buttonSprites[0].height - getTextHeight() >> 1));
        buttonX[0] = (short) (buttonX[1] + (getTextHeight() + num2 << 1));
        buttonX[2] = (short) (buttonX[1] - (getTextHeight() + num2 << 1));
        scrollStep2 = (short) (getTextHeight() + num2);
        startAnimation(8, 20480, 1);
    }

    /**
     * Runs one frame of a list. Returns false only once a confirm or back has finished animating
     * and nothing else moves, which is when the caller acts; otherwise it returns true after
     * handling keys, the confirm animation (slot 20) and the slide.
     */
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
                if (backPressed) {
                    clearInput();
                    // Back is ignored on the main menu and on the language list unless opened from
                    // options; elsewhere it plays the closing animation and sets confirmed2.
                    if (menuState != 0 && (menuState != 3 || level == 1)) {
                        clearKeys();
                        startAnimation(8, 20480, 0);
                        waiting = true;
                        confirmed2 = true;
                    }
                } else {
                    if (confirmPressed) {
                        clearInput();
                        startAnimation(20, 20481, 0);
                        confirmPending = true;
                        waiting = true;
                    } else {
                        // Key codes 1 or 18 move to the previous entry, 6 or 24 to the next,
                        // wrapping at both ends; direction sets which way the labels slide.
                        if (isKeyDown((byte) 1) || isKeyDown((byte) 18)) {
                            clearInput();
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
                                clearInput();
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
                // The labels move a quarter of one step per frame and the slide ends after two
                // steps: with a 20-pixel step, 5 pixels a frame for 8 frames. Then the focus ring
                // moves to the new entry.
                baseY2 = (short) (baseY2 + direction * num);
                if (absValue(baseY2) >= scrollStep2 << 1) {
                    baseY2 = 0;
                    hideBanner = false;
                    startAnimation(8, 20480, 1);
                    updateFocusRing();
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Replaces one label and recentres it in font 1, measured upper-case as drawMenu draws it.
     */
    private void setLabel(int i1, String newString) {
        labels2[i1] = newString;
        selectFont(1);
        labelX[i1] = (short) (baseX + (buttonSprites[0].width - stringWidth(labels2[i1].toUpperCase()) >> 1));
    }

    /**
     * Rows in drawing order: [0] next, [1] current, [2] previous, wrapping; with 3 labels and
     * cursor 0 this gives 1, 0, 2.
     */
    private void updateFocusRing() {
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



	/**
	 * Draws the list: the button animation, the three visible labels clipped to the button, the
	 * arrows when still, the confirm animation, and in the demo the version text.
	 */
	private void drawMenu(Graphics g) {
		selectFont(1);
		drawAnimation(g, buttonSprites, 8, baseX, baseY, 0);
		if (!confirmed2) {
			g.setClip(baseX + buttonSprites[0].cropX - 5, baseY + buttonSprites[0].cropY, buttonSprites[0].cropWidth + 6, buttonSprites[0].cropHeight);
			if (cachedText == null) {
				cachedText = getName(AppConfig.textBuy);
			}
			for (int i = 0; i < focusRing.length; i++) {
				// The label equal to the textBuy text blinks: it is shown when the shared counter
				// modulo 20 is above 10, and the counter wraps at 20.
				if (labels2[focusRing[i]].equals(cachedText)) {
					if ((blinkCounter++) % 20 > 10) {
						drawString(g, labels2[focusRing[i]].toUpperCase(), labelX[focusRing[i]], buttonX[i] + baseY2, 0);
					}
					if (blinkCounter == 20) {
						blinkCounter = 0;
					}
				} else if (stringWidth(labels2[focusRing[i]].toUpperCase()) > buttonSprites[0].cropWidth) {
					// A label wider than the area scrolls back and forth
					if (menuIndex == 1) {
						marqueeOffset = 0;
					}
					drawString(g, labels2[focusRing[i]].toUpperCase(), baseX + buttonSprites[0].cropX - marqueeOffset, buttonX[i] + baseY2, 0);
					// The offset moves one pixel a frame until the hidden part has scrolled in,
					// then back to 0; the marquee state is shared, so every over-wide row moves
					// together.
					if (marqueeForward) {
						if (++marqueeOffset >= (stringWidth(labels2[focusRing[i]].toUpperCase()) - buttonSprites[0].cropWidth)) {
							marqueeOffset = stringWidth(labels2[focusRing[i]].toUpperCase()) - buttonSprites[0].cropWidth;
							marqueeForward = false;
						}
					} else if (!marqueeForward && --marqueeOffset <= 0) {
						marqueeOffset = 0;
						marqueeForward = true;
					}
				} else {
					drawString(g, labels2[focusRing[i]].toUpperCase(), labelX[focusRing[i]], buttonX[i] + baseY2, 0);
				}
			}
			g.setClip(0, 0, 240, 320);
			if (!hideBanner) {
				// Arrows at the button's horizontal centre, above and below the visible crop.
				final int x = baseX + (buttonSprites[0].width >> 1);
				final int y = baseY + (buttonSprites[0].height - buttonSprites[0].cropHeight >> 1);
				menuArrows[0].draw(g, x, y, 0);
				final int y2 = y + buttonSprites[0].cropHeight;
				menuArrows[1].draw(g, x, y2, 0);
			}
		}
		if (confirmPending) {
			drawAnimation(g, menuSprites, 20, baseX, baseY, 0);
		}
		if (AppConfig.demoEnabled && menuState == 0) {
			selectFont(3);
			if (charBuffer2 == null) {
				charBuffer2 = getName(AppConfig.textDemoVersion).toCharArray();
			}
			// Anchor 20 is TOP | LEFT; x centres the text and y is fixed at 168.
			super.currentFont.drawChars(g, charBuffer2, 0, charBuffer2.length, 240 - super.currentFont.measureChars(charBuffer2, 0, charBuffer2.length) >> 1, 168, 20);
		}
	}

	/**
	 * Maps a screen to its parent for back, setting answerIndex to the entry to preselect there.
	 * The editor (8) returns to the main menu when opened from it, otherwise to the game type
	 * list, or to the notice screen when no figure is stored.
	 */
	private int transitionFor(final int n) {
		switch (n) {
		case 1:
			this.answerIndex = 1;
			return 0;
		case 2:
			this.answerIndex = 2;
			return 0;
		case 3:
			if (this.level == 1) {
				this.answerIndex = 3;
				return 1;
			}
			return -1;
		case 4:
			this.answerIndex = 4;
			return 0;
		case 5:
			this.answerIndex = 5;
			return 0;
		case 6:
			this.answerIndex = 0;
			return 0;
		case 8:
			if (this.level == 0) {
				this.answerIndex = 8;
				return 0;
			}
			if (this.bonusMode == 3 && this.level != 0) {
				this.answerIndex = 3;
				return 2;
			}
			if (this.hasBonus) {
				this.answerIndex = 8;
				return 2;
			}
			this.answerIndex = 8;
			return 13;
		case 11:
			this.answerIndex = 14;
			return 0;
		case 13:
			this.answerIndex = 13;
			return 2;
		case 14:
			this.answerIndex = 14;
			return 0;
		case 17:
			this.answerIndex = 17;
			return 1;
		case 29:
			this.answerIndex = 2;
			return 0;
		case 30:
			this.answerIndex = 30;
			return 29;
		default:
			return -2;
		}
	}

	/**
	 * Sets up a new game: clears the markers and colour fades, lays out the scale, markers and
	 * boxes from sprite sizes, reads the statistic levels reached so far, and restores the session
	 * from record 9 when there is one. Runs after game loading and again when the player plays on
	 * from the summary.
	 */
	private void initLayout() {
		this.anchorOffsets[0] = 0;
		this.anchorOffsets[1] = 0;
		this.anchorOffsets[2] = 0;
		this.animini[0] = 0;
		this.animini[1] = 0;
		this.animini[2] = 0;
		this.animindex[0] = 0;
		this.animindex[1] = 0;
		this.animindex[2] = 0;
		this.speed[0] = 0;
		this.speed[1] = 0;
		this.speed[2] = 0;
		this.bonus2 = 0;
		this.correctCount = 0;
		this.counterC = 0;
		this.counterD = 0;
		// Every band starts with from and to both 0xFFFF9E, so nothing fades until updateColors
		// picks a new target; the 8.8 components match it, 0xff00 being 255 and 0x9e00 158.
		for (int i = 0; i < this.colors[0].length; ++i) {
			this.colors[this.FROMI][i] = 16777118;
			this.colors[this.TOI][i] = 16777118;
			this.colors[this.RFROM][i] = '\uff00';
			this.colors[this.GFROM][i] = '\uff00';
			this.colors[this.BFROM][i] = '\u9e00';
			this.colors[this.RTO][i] = '\uff00';
			this.colors[this.GTO][i] = '\uff00';
			this.colors[this.BTO][i] = '\u9e00';
		}
		if (this.sidesIni[0] == 0) {
			this.startAnimation(4, 13312, 0);
		} else {
			this.startAnimation(5, 13313, 0);
		}
		if (this.sidesIni[1] == 0) {
			this.startAnimation(6, 13312, 0);
		} else {
			this.startAnimation(7, 13313, 0);
		}
		this.buttonHeld = new boolean[13];
		this.cycle = randomBelow(this.cycleLength) + 1;
		this.day = 1;
		// Marker x positions hug the scale: the left marker ends a quarter of a chip width past
		// the centre line x = 120, and the right one starts a quarter chip before it.
		this.leftMarkerX = 120 - GameScreen.barFrames[1].width - GameScreen.chipFrames[1].width + (GameScreen.chipFrames[1].width >> 2);
		this.rightMarkerX = 120 + GameScreen.chipFrames[2].width - (GameScreen.chipFrames[2].width >> 2);
		this.centerLeft = 240 - GameScreen.barFrames[3].width >> 1;
		this.awaitingAnswer = false;
		// Scale geometry from animation 14's bounds: leftX is its width, rowHeight its height less
		// four digit heights, and stepHeight later a tenth of that per 10 percent.
		this.leftX = this.readSpriteStat(14, 0, 2);
		final short height = GameScreen.smallDigits[0].height;
		this.rowHeight = this.readSpriteStat(14, 0, 3) - (height << 2);
		this.labelOffset = this.rowHeight + height;
		this.choiceCount = GameScreen.backgroundSprites2[2].height;
		this.baseLine = this.choiceCount + this.rowHeight + height;
		this.scaleX = 240 - this.leftX >> 1;
		this.targetScaleY = (short) this.choiceCount;
		this.leftColumnX = 60;
		this.rightColumnX = 180;
		this.clipHeight = this.choiceCount + this.readSpriteStat(14, 0, 3);
		this.minPos = 0;
		this.maxPos = 100;
		this.valueRange = this.maxPos - this.minPos;
		this.stepValue = this.valueRange / 10;
		this.stepHeight = this.rowHeight / 10;
		this.pointerX = 60 - (GameScreen.iconRowSprites[0].width >> 1);
		this.iconY = this.choiceCount + this.readSpriteStat(14, 0, 3) - GameScreen.iconRowSprites[0].height;
		this.pointerX2 = 180 - (GameScreen.iconRowSprites[0].width >> 1) + GameScreen.iconRowSprites[0].width;
		this.pointerY2 = this.iconY;
		this.columnY = this.iconY + 8;
		this.hudFlag = 0;
		this.baselineY = this.choiceCount + this.readSpriteStat(14, 0, 3) - GameScreen.frameSprites[1].height;
		this.screenRight = 320 - this.backdropOffset;
		this.buttonHeight = GameScreen.arrowFrames[0].width << 1;
		this.overlayX = 240 - 10 * this.buttonHeight >> 1;
		this.bottomMargin = 320 - (GameScreen.cornerSprites[2].height << 1);
		this.overlayY = this.readSpriteStat(18, 0, 3) >> 1;
		// This second assignment is the one used: the countdown icons run leftward from 8 pixels
		// inside the right edge.
		this.overlayX = 240 - this.buttonHeight - 8;
		this.leftButtonX = 113 - GameScreen.cornerSprites[2].width;
		this.reelMax = 127;
		// The message box fills the space from 2 pixels below the scale's bottom down to the
		// backdrop strip.
		final int yPos = this.screenRight - (this.choiceCount + this.readSpriteStat(14, 0, 3));
		final int xPos = this.screenRight - yPos + 2;
		(this.messageBox = new Dialog()).setup(8, xPos, 224, yPos, getName(130), 1, 1, (byte) -1, 2, false, false);
		this.messageBox.setAltKeys(true);
		final int centerY = this.centerY(48);
		(this.helpPanel = new Dialog()).setup(32, centerY, 176, 48, "PLAYER LEFT TURN", 1, 0, (byte) 0, 2, true, true);
		// Pause menu entries and their codes: 10 resume (as any code not handled), 1 sound toggle,
		// 0 quit to the menu, 12 exit; updateGame state 21 acts on them.
		final String[] array = new String[4];
		final byte[] array2 = new byte[4];
		array[0] = this.getName(28);
		array2[0] = 10;
		array[1] = this.getName(this.soundEnabled2 ? 46 : 47);
		array2[1] = 1;
		array[2] = this.getName(29);
		array2[2] = 0;
		array[3] = this.getName(27);
		array2[3] = 12;
		(this.closeDialog = new Dialog()).setup(32, 104, 176, 112, "", 1, 0, (byte) 0, 2, true, true);
		(this.exitPanel = new Menu()).setup(32 + this.closeDialog.borderSize, 104 + this.closeDialog.borderSize, 176 - (this.closeDialog.borderSize << 1), 112 - (this.closeDialog.borderSize << 1), null, array, array2, 2, false, false);
		this.confirmBox = new Dialog();
		this.jackpotMenu = new Menu();
		this.confirmBox.setup(30, 104, 180, 112, "Power Of 10", 1, "$1000", 0, 0, (byte) 0, 2, true, true);
		this.roundOver = false;
		this.animating = false;
		this.animating2 = false;
		this.exitPending = false;
		this.centerLit = false;
		this.rectsDirty = false;
		this.answered = false;
		this.saveLoaded = false;
		this.chartHidden = false;
		this.choiceA = 0;
		this.choiceB = 0;
		this.positionShift = 0;
		this.curveTargetY = this.choiceCount + this.readSpriteStat(14, 0, 3);
		this.action = 101;
		this.barWidth = 0;
		this.currentValue = -1;
		this.secondValue = -1;
		this.leftX2 = -100;
		this.rightMarkerY = -100;
		this.delta = -100;
		this.comboCount = 0;
		this.finished = false;
		// choiceCount now lies rowHeight plus a digit height above its target, so state 100 can
		// slide the scale down into place.
		this.choiceCount -= this.baseLine;
		this.lastTopY = 0;
		this.idleCount = 0;
		this.elapsedMs = 0L;
		this.choiceC = 0;
		this.lengthB = 0;
		this.bestScore = 0;
		// Shift that moves the scale and markers right for the bonus rounds, applied once by
		// shiftPositions.
		this.pendingDir = 240 - GameScreen.barFrames[3].width - this.leftX - this.scaleX;
		this.bonus = 10;
		this.forwardSound(2);
		this.setCaptions(null, null, null, false);
		this.setSideValue(0, 32);
		this.setSideValue(1, 36);
		this.startAnimation(18, 16384, 0);
		this.setKeyState(-1, false);
		final byte[] recordStore = SpriteGameCanvas.readRecordStore(1);
		// Level index per statistic at game start; applyRecord sets finished when an update pushes
		// an index past these.
		this.savedCash = findIndexBelow(Thresholds.millionsWon, decodeUtf8(recordStore, 0, 4) / 1000000);
		this.savedHighScore = findIndexBelow(Thresholds.totalWinnings, decodeUtf8(recordStore, 0, 4));
		this.savedDifficulty = findIndexBelow(Thresholds.questionsAnswered, decodeUtf8(recordStore, 4, 2));
		this.savedLevel = findIndexBelow(Thresholds.winStreaks, decodeUtf8(recordStore, 20, 2));
		this.savedSpeed = findIndexBelow(Thresholds.perfectStreaks, decodeUtf8(recordStore, 22, 2));
		this.savedTime = findIndexBelow(Thresholds.hoursPlayed, decodeUtf8(recordStore, 24, 4) / 3600);
		// Restore a saved session, if one exists
		if (SpriteGameCanvas.readRecordStore(9) != null) {
			final byte[] recordStore2 = SpriteGameCanvas.readRecordStore(9);
			// Bytes as saveState writes them; byte 6 holds the interrupted state, and bytes 20-23
			// hold the whole question index, replacing byte 3.
			this.gameType = recordStore2[0];
			this.action = recordStore2[1];
			this.day = recordStore2[2];
			this.cycle = recordStore2[3];
			this.bonus = recordStore2[4];
			this.choiceC = recordStore2[5];
			this.state = recordStore2[6];
			this.choiceA = recordStore2[7];
			this.choiceB = recordStore2[8];
			this.difficulty = recordStore2[9];
			this.saveLoaded = (recordStore2[10] == 1);
			this.barWidth = recordStore2[11];
			this.correctCount = recordStore2[12];
			this.counterC = recordStore2[13];
			this.counterD = recordStore2[14];
			this.cycle = ((recordStore2[20] & 0xFF) << 24 | (recordStore2[21] & 0xFF) << 16 | (recordStore2[22] & 0xFF) << 8 | (recordStore2[23] & 0xFF));
			// The final round restores its ten-wide range from byte 15 and the banked amount from
			// bytes 16-19, and moves cycle on by one to balance the decrement advanceStep makes
			// when the final starts.
			if (this.day == 10) {
				this.currentValue = recordStore2[15];
				this.minPos = this.currentValue;
				this.maxPos = this.currentValue + 10;
				this.valueRange = this.maxPos - this.minPos;
				this.stepValue = this.valueRange / 10;
				this.bonus2 = decodeUtf8(recordStore2, 16, 4);
				System.out.println(new StringBuffer().append("loadSesion: statsEarning = ").append(this.bonus2).toString());
				++this.cycle;
			}
			// answered makes the curtain (state 110) lead to state 100 instead of the intro box.
			this.answered = true;
			this.lastTopY = this.baseLine;
			this.advanceStep(false);
			this.setKeyState(-1, false);
			if (this.day > 5) {
				this.shiftPositions(this.pendingDir);
				this.setKeyState(this.barWidth, false);
			}
			System.out.println("->loadGameData - ok");
		}
		// Score indicators: slot 16 shows choiceA's wins from frame 0, slot 17 choiceB's from
		// frame 4.
		this.startAnimation(16, 22528, 0 + this.choiceA);
		this.startAnimation(17, 22528, 4 + this.choiceB);
	}

    /**
     * Switches to the given screen state and sets up its dialogs and counters.
     */
    private void drawScreen(int newState) {

	// Entering the pause menu (21) keeps frameTick so it can be saved into savedState below and
	// restored on resume.
	frameTick = newState != 21 ? 0 : frameTick;

	state = newState;

	clearInput();
	markAllDirty();
	switch(newState) {


	    case 7: {
		helpPanel.setup(24, centerY(112), 192, 112, getName(180), 1, 0, (byte)0, 2, false, true);
		setCaptions(getName(15), null, getName(16), false);
		break;
	    }

	    case 10:
        	    System.out.println("currentQuestion = "+day + "  ->>>id=" + cycle);
        	    // Starts a question: places both marker rows at the scale's 0 row, gives ten
        	    // seconds, counts the question in statistics and types the text into the message
        	    // box.
        	    String question = readEntry(questions, cycle);
        	    currentValue 		= -1;
        	    secondValue 		= -1;
        	    leftX2 		= baseLine - positionToPixels(0);
        	    rightMarkerY 	= baseLine - positionToPixels(0);
        	    secondsLeft 		= 10;
        	    questionScore 	= 0;
        	    idleSince 	= System.currentTimeMillis();
        	    awaitingAnswer = true;
        	    lastTick 	= frameTick;
        	    showDialog 	= false;
        	    answerLocked 		= false;
        	    startAnimation(1, 1024, 0);
        	    // entry text is "question?answer"
        	    int sepPos = question.indexOf('?');
        	    xPos = Integer.parseInt(question.substring(sepPos + 1));
        	    activeMessage = question.substring(0, sepPos + 1);
        	    System.out.println("answer is = "+xPos);
        	    messageBox.setText(activeMessage, null);
        	    applyRecord(4, 1);
        	    updateColors(true);
        	    updateColors(false);
        	    difficulty = 0;
        	    progress = 1;
        	    curTime = 50;
        	    // Half a digit height per frame, so each digit roll takes two to three frames.
        	    markerOffset = digits[0].height >> 1;
        	    showDialog = false;
        	    exitGameFlag = false;
        	    pauseRequested = false;
        	    skipRequested = false;
        	    setCaptions(null, null, getName(16), false);
        	    // Second game type goes straight to the turn box; difficulty -1 flips to 0 there,
        	    // so player 1 goes first.
        	    if (gameType == 3){
        		difficulty=-1;
        		drawScreen(107);
        	    }
        	    else if(action==102){
        		// A bonus round opens the bracket box; on day 6 or after a resume the bracket is
        		// sized first.
        		if((day==6)||(answered)){
        		    updateTarget();
        		}
        		setScreen2(0);
        	    }
        	    if(action==101){
        		rectsDirty=false;
        	    }
        	    forwardSound(1);
        	    answered = false;
        	    break;

	    case 19:
        	    phase=0;
        	    break;

	    case 21:
		// The captions are kept to restore on resume, and frameTick is saved with them.
		pendingName = leftCaption;
		pendingMessage = rightCaption;
		savedState = frameTick;
		closeDialog.setText("", null);
		closeDialog.setButtons(getName(10), getName(14));
		break;

	    case 32: {
		// Questions answered minus questions won.
		closeTime = correctCount - counterC;
		String msg = getName(119) + '\n';
		msg += getName(111) + '\n';
		msg += getName(120) + '\n';
		msg += getName(113) + '\n';
		msg += getName(114) + '\n';
		msg += getName(121) + '\n';
		msg += getName(112) + '\n';
		msg += getName(122);
		// Summary: helpPanel holds the labels and confirmBox, inside its border, the values;
		// paintScreen draws them together. In the demo there is a single button.
		helpPanel.setup(6, 80, 228, 160, getName(178), 0, msg, 0, 0, (byte)0, 2, true, true);
		if(AppConfig.demoEnabled){
		    helpPanel.setButtons(getName(12), null);
		} else{
		    helpPanel.setButtons(getName(18), getName(19));
		}
		if(header==null)
		    header = SpriteGameCanvas.readRecordStore(1);
		String msgtmp = null;
		msg = getName(124) + formatThousands(bonus2) + '\n';
		msgtmp = getName(124) + formatThousands(decodeUtf8(header, 0, 4));
		msg += msgtmp + '\n';
		msg += Integer.toString(correctCount) + '\n';
		msg += Integer.toString(counterC) + '\n';
		msg += Integer.toString(closeTime) + '\n';
		msg += Integer.toString(decodeUtf8(header, 10 , 2)) + '\n';
		msg += Integer.toString(decodeUtf8(header, 4 , 2)) + '\n';
		msgtmp = getName(124) + formatThousands(decodeUtf8(header, 34, 4));
		msg += msgtmp;
		setKeyState(lastAnswer, false);
		confirmBox.autoScroll = true;
		confirmBox.setup(6 + helpPanel.borderSize, 80 + helpPanel.borderSize,
			228 - (helpPanel.borderSize << 1) - 2, 160 - (helpPanel.borderSize << 1), "", 0, msg, 2, 0, (byte)0, 2, false, false);
		confirmBox.autoScroll = false;
		break;
	    }

	    case 36:
		closeDialog.setText(getName(AppConfig.textDemoOver)+ "\n\n" + getName(AppConfig.textDemoOverInfo) , null);
		closeDialog.setButtons(getName(AppConfig.textBuyCaption), getName(19));
		break;

	    // Shows the message for the state that follows (bonus) while the scale slides into place.
	    case 100:
		showMessage(bonus);
		secondsLeft = 0;
		posY = choiceCount > 0 ? baseLine : 0;
		scrollDir = 1;
		rectsDirty = false;
		updateColors(true);
		updateColors(false);
		break;

	    case 104: {
		introShown = true;
		// Hint value: starts from the bracket's centre and moves a random amount toward the
		// answer, so centre 60 and answer 40 give 41 to 60. If that leaves the range, a random
		// value in range is used instead.
		enemyDir = anchorOffsets[0] - (barWidth >> 1);
		int enemyDiff = enemyDir - xPos;
		if(enemyDiff > 0){
		    enemyDir -= randomBelow(enemyDiff);
		}else{
		    enemyDir += randomBelow(enemyDiff);
		}

		if(enemyDir < minPos || enemyDir > maxPos){
		    enemyDir = minPos + randomBelow(maxPos - minPos);
		}
		animW = 88;
		animH = 48;
		// The 88x48 box is centred, and each step in 8.8 fixed point covers its distance in 12
		// frames.
		animX = (240 - animW) >> 1;
		animY = (320 - animH) >> 1;
		animating3 = true;
		animStepY = (animY << 8) / 12;
		animStepX = (animX << 8) / 12;
		animStepW = (animW << 8) / 12;
		animStepH = (animH << 8) / 12;
		helpPanel.setup(animX, animY, animW, animH, Integer.toString(enemyDir) + "%", 1, 0, (byte)0, 2, false, true);
		// enemyDir keeps the box's final y while it slides in from -animH.
		enemyDir = helpPanel.y;
		// start the box above the screen so it slides in
		helpPanel.y = (short) -animH;
		setCaptions(getName(15), null, getName(16), false);
		break;
	    }

	    // Final round won: the top amount is credited, the counters and best streaks updated and
	    // the play time added.
	    case 105:
		helpPanel.setText("", null);
		setKeyState(0, true);
		setCaptions(getName(12), null, null, false);
		applyRecord(0, 10000000);
		applyRecord(16, 1);
		applyRecord(12, 10000000);
		applyRecord(20, winStreak);
		applyRecord(22, perfectStreak);
		applyRecord(34, 10000000);
		forwardSound(4);
		applyRecord(24, (int) ((System.currentTimeMillis() - timerStart) / 1000L));
		gameFinished = true;
		saveLoaded = true;
		updateColors(true);
		updateColors(false);
		roundOver = true;
		break;

	    // Bonus round lost: the amount credited depends on the day, from 10 on day 6 up to 100000
	    // on day 10; a qualifier loss credits nothing and hides both markers.
	    case 106:
		applyRecord(20, winStreak);
		applyRecord(22, perfectStreak);
		setCaptions(getName(12), null, null, false);
		switch (day) {
		    case 6:
			applyRecord(0, 10);
			applyRecord(12, 10);
			applyRecord(34, 10);
			helpPanel.setText("", null);
			setKeyState(101, true);
			bonus2 = 10;
			break;
		    case 7:
			applyRecord(0, 100);
			applyRecord(12, 100);
			applyRecord(34, 100);
			helpPanel.setText("", null);
			setKeyState(100, true);
			break;
		    case 8:
			applyRecord(0, 1000);
			applyRecord(12, 1000);
			applyRecord(34, 1000);
			helpPanel.setText("", null);
			setKeyState(40, true);
			break;
		    case 9:
			applyRecord(0, 10000);
			applyRecord(12, 10000);
			applyRecord(34, 10000);
			helpPanel.setText("", null);
			setKeyState(30, true);
			break;
		    case 10:
			applyRecord(0, 100000);
			applyRecord(12, 100000);
			applyRecord(34, 100000);
			helpPanel.setText("", null);
			setKeyState(20, true);
			break;
		    default:
			setKeyState(-1, false);
			leftX2 = -100;
			rightMarkerY = -100;
			setCaptions(getName(12), null, null, false);
			break;
		}
		forwardSound(5);
		applyRecord(24, (int) ((System.currentTimeMillis() - timerStart) / 1000L));
		gameFinished = true;
		saveLoaded = true;
		updateColors(true);
		updateColors(false);
		roundOver = true;
		break;

	    case 107: {
		// Hands over the turn: every marker and its roll reset, difficulty flips, and the box
		// names the player whose turn it is.
		messageBox.restartTyping();
		showDialog = false;
		anchorOffsets[0] = 0;
		anchorOffsets[1] = 0;
		anchorOffsets[2] = 0;
		animini[0] = 0;
		animini[1] = 0;
		animini[2] = 0;
		speed[0] = 0;
		speed[1] = 0;
		speed[2] = 0;
		animindex[0] = 0;
		animindex[1] = 0;
		animindex[2] = 0;
		secondsLeft = 0;
		// hand the turn to the other player
		difficulty = difficulty == 0 ? 1 : 0;
		String msg = difficulty == 1 ? getName(81) + " 2" : getName(81) + " 1";
		msg = msg + " " + getName(84);
		helpPanel.setText(msg, null);
		helpPanel.setButtons(getName(12), getName(16));
		setCaptions(getName(12), null, getName(16), false);
		startArrowAnimation(3);
		break;
	    }

	    // Second game type over: the box names the player with more wins.
	    case 108: {
		roundOver = true;
		String msg = choiceA > choiceB ? getName(81) + " 1" : getName(81) + " 2";
		msg = msg + " " + getName(83);
		helpPanel.setText(msg, null);
		forwardSound(4);
		updateColors(true);
		updateColors(false);
		leftX2 = -100;
		rightMarkerY = -100;
		messageBox.setText(getName(173), null);
		messageBox.setButtons(null, getName(19));
		break;
	    }

	    case 109: {
		// Reveal set-up: the answer marker starts at the bottom and rises to an overshoot 6 to 11
		// above the answer, 8 per step (speed 32), after a 100-frame pause that confirm skips.
		anchorOffsets[2] = minPos;
		delta = baseLine - positionToPixels(anchorOffsets[2]);
		markerOffset = digits[0].height >> 1;
		enemyDir = xPos + 6 + (randomBelow(12) >> 1);
		speed[0] = 0;
		speed[1] = 0;
		speed[2] = 32;
		revealDelay = 100;
		setCaptions(null, null, getName(16), false);
		updateColors(true);
		int playerWon = 0;
		// Qualifier scoring by distance to the answer: answer 42, player 45 and other side 50 give
		// 3 against 8, a point for the player. A tie takes day back one so it does not count.
		// Three wins end the qualifier by setting day to 5.
		if (action == 101) {
		    if (absValue(xPos - currentValue) == absValue(xPos - secondValue)) {
			day = day > 0 ? day - 1 : day;
			winStreak = 0;
		    } else if (absValue(xPos - currentValue) < absValue(xPos - secondValue)) {
			winStreak++;
			choiceA++;
			playerWon = 1;
		    } else {
			choiceB++;
			winStreak = 0;
		    }
		    if (choiceA == 3 || choiceB == 3) {
			day = 5;
		    }
		    curveY = baseLine - positionToPixels(anchorOffsets[2]);
		    rectsDirty = true;
		    bonus = 10;
		    // In the first type, a guess within 5 of the answer extends the perfect streak; at day
		    // 5 a loss ends the game (state 106) and a win is counted as a won qualifier.
		    switch (gameType) {
			case 0:
			    if (absValue(xPos - currentValue) <= 5) {
				perfectStreak++;
			    } else {
				perfectStreak = 0;
			    }
			    if (playerWon != 0) {
				applyRecord(6, 1);
				applyRecord(28, questionScore);
			    }
			    if (day == 5) {
				applyRecord(10, 1);
				if (choiceB > choiceA) {
				    bonus = 106;
				    break;
				}
				applyRecord(8, 1);
			    }
			    break;
			case 3:
			    winStreak = 0;
			    if (day == 5) {
				bonus = 108;
			    }
			    break;
			default:
			    break;
		    }
		} else if (action == 102) {
		    // In the final the overshoot is one below the range top, moved 5 from the answer when
		    // they coincide.
		    if (day == 10) {
			enemyDir = minPos + absValue(maxPos - minPos - 1);
			targetShift = 0;
			if (enemyDir == xPos) {
			    enemyDir = xPos - 5;
			    enemyDir = enemyDir < minPos ? enemyDir + 10 : enemyDir;
			}
			System.out.println("targetPos = " + enemyDir);
		    }
		    // A bonus round is won when the answer lies in the bracket [top - width, top]: top 70,
		    // width 40 and answer 42 wins; perfect means within 5 of the bracket's centre, 50
		    // here, so not perfect.
		    if (xPos <= currentValue && xPos >= currentValue - barWidth) {
			bonus = 10;
			winStreak++;
			if (absValue(xPos - (currentValue - (barWidth >> 1))) <= 5) {
			    perfectStreak++;
			} else {
			    perfectStreak = 0;
			}
			applyRecord(6, 1);
			if (day == 10) {
			    bonus = 105;
			}
		    } else {
			bonus = 106;
		    }
		}
		resultStartTime = frameTime;
		break;
	    }

	    // The curtain starts closed; timerStart marks the start of play time and of the demo
	    // limit.
	    case 110:
		bonusA = 0;
		bonusB = 0;
		timerStep = 1;
		timerStart = System.currentTimeMillis();
		showDialog = false;
		if (answered) {
		    messageBox.setText("", null);
		}
		break;

	    // Walking away: the amount for the current day is credited, from 100 on day 6 up to
	    // 1000000 on day 10, and the game ends.
	    case 112:
		applyRecord(20, winStreak);
		applyRecord(22, perfectStreak);
		applyRecord(18, 1);
		switch (day) {
		    case 6:
			messageBox.setText(getName(155), null);
			applyRecord(0, 100);
			applyRecord(12, 100);
			applyRecord(34, 100);
			helpPanel.setText("", null);
			setKeyState(100, true);
			break;
		    case 7:
			messageBox.setText(getName(156), null);
			applyRecord(0, 1000);
			applyRecord(12, 1000);
			applyRecord(34, 1000);
			helpPanel.setText("", null);
			setKeyState(40, true);
			break;
		    case 8:
			messageBox.setText(getName(157), null);
			applyRecord(0, 10000);
			applyRecord(12, 10000);
			applyRecord(34, 10000);
			helpPanel.setText("", null);
			setKeyState(30, true);
			break;
		    case 9:
			messageBox.setText(getName(158), null);
			applyRecord(0, 100000);
			applyRecord(12, 100000);
			applyRecord(34, 100000);
			helpPanel.setText("", null);
			setKeyState(20, true);
			break;
		    case 10:
			messageBox.setText(getName(159), null);
			applyRecord(0, 1000000);
			applyRecord(12, 1000000);
			applyRecord(34, 1000000);
			helpPanel.setText("", null);
			setKeyState(10, true);
			break;
		    default:
			setKeyState(-1, false);
			messageBox.setText("", null);
			break;
		}
		setSideValue(0, 32);
		setSideValue(1, 36);
		setCaptions(getName(12), null, null, false);
		forwardSound(4);
		applyRecord(24, (int) ((System.currentTimeMillis() - timerStart) / 1000L));
		gameFinished = true;
		saveLoaded = true;
		updateColors(true);
		updateColors(false);
		roundOver = true;
		break;

	    default:
		break;
	}
    }

	/**
	 * Draws the game: the gradient bands and board first, then the parts of the state, and for the
	 * pause and quit boxes those boxes over a striped shade.
	 */
	private void paintScreen(final Graphics l) {
		drawGradientBar(l, 0, 0, 240, 160, 0);
		for (int i = t_activerow; i < 5; ++i) {
			drawGradientBar(l, 0, (boardSprites[5].height - (boardHeight * i)), 240, boardHeight, i);
		}
		drawBoard(l);

		// States 21, 12 and 0 draw the interrupted state kept in ability.
		switch (state != 21 && state != 12 && state != 0 ? state : ability) {
		case 7:
			drawHud(l);
			helpPanel.paint(l);
			drawOverlay(l);
			break;
		case 10:
		case 100:
		case 104:
		case 105:
		case 106:
			drawHud(l);
			drawOverlay(l);
			break;
		case 107:
			drawHud(l);
			helpPanel.paint(l);
			drawOverlay(l);
			break;
		case 28:
			drawHud(l);
			if (ability == 109) {
				drawMarker(l, anchorOffsets[2], centerLeft, delta, 2, true);
			}
			drawOverlay(l);
			drawGrid(l);
			break;
		case 31:
			drawHud(l);
			drawOverlay(l);
			confirmBox.paint(l);
			break;
		case 32:
			drawHud(l);
			drawOverlay(l);
			helpPanel.paint(l);
			if (!helpPanel.closing && !helpPanel.opening) {
				confirmBox.paint(l);
			}
			break;
		case 110:
			drawHud(l);
			l.setClip(0, 0, 240, 320);
			l.setColor(0);
			// Curtain: four black 120x160 quarters move apart by bonusA and bonusB, and the
			// image's four pieces drawn with drawClipped move with them.
			int sx = (240 - bonusSprites[0].width) >> 1;
			int sy = (320 - bonusSprites[0].height) >> 1;
			int sw = bonusSprites[0].width >> 1;
			int sh = bonusSprites[0].height >> 1;
			l.fillRect(-bonusA, -bonusB, 120, 160);
			l.fillRect(120 + bonusA, -bonusB, 120, 160);
			l.fillRect(-bonusA, 160 + bonusB, 120, 160);
			l.fillRect(120 + bonusA, 160 + bonusB, 120, 160);
			bonusSprites[0].drawClipped(l, sx - bonusA, sy - bonusB, 0, 0, 0, sw, sh);
			bonusSprites[0].drawClipped(l, sx + bonusA, sy - bonusB, 0, sw, 0, 0, sh);
			bonusSprites[0].drawClipped(l, sx + bonusA, sy + bonusB, 0, sw, sh, 0, 0);
			bonusSprites[0].drawClipped(l, sx - bonusA, sy + bonusB, 0, 0, sh, sw, 0);
			drawOverlay(l);
			break;
		case 109:
			drawHud(l);
			drawMarker(l, anchorOffsets[2], centerLeft, delta, 2, true);
			drawOverlay(l);
			break;
		case 112:
			drawHud(l);
			drawOverlay(l);
			break;
		case 113:
			drawHud(l);
			drawMarker(l, anchorOffsets[2], centerLeft, delta, 2, true);
			drawOverlay(l);
			break;
		case 108:
			drawBoard(l);
			drawAnimation(l, frameSprites, 15, 0, baselineY, 0);
			paintBackdrop(l, true);
			messageBox.paint(l);
			if (messageBox.scrollable) {
				menuArrows[2].draw(l, (leftButtonX - (menuArrows[2].width << 2)), (bottomMargin + (menuArrows[2].height >> 1)), 0);
				menuArrows[3].draw(l, (reelMax + (menuArrows[2].width << 2)), (bottomMargin + (menuArrows[2].height >> 1)), 0);
			}
			helpPanel.paint(l);
			drawOverlay(l);
			break;
		case 111:
			drawHud(l);
			drawOverlay(l);
			switch (menuMode) {
			case 0:
				if (messageBox.typing && day < 10) {
					drawMarker(l, anchorOffsets[2], centerLeft, delta, 2, true);
				}
				break;
			default:
				confirmBox.paint(l);
				break;
			case 4:
				confirmBox.paint(l);
				if (!confirmBox.opening && !confirmBox.closing) {
					// The chart appears five bars per frame drawn; the line over the bars starts
					// once a quarter of them is shown.
					barMin += 5;
					barMin = (short) (barMin > barHeights.length ? barHeights.length : barMin);
					int color = 9815798;
					int color2 = 11379276;
					int color3 = 8548419;
					int color4 = 14083470;
					int xOff = 0;
					l.setColor(4210752);
					selectFont(3);
					// Eleven vertical grid lines at 10 percent spacing, each labelled minPos + i *
					// stepValue above the chart, then three horizontal lines at quarters of its
					// height.
					for (int i = 0; i < 11; ++i) {
						l.drawLine((barX + ((chartWidth * (i * 10)) / 100)), chartTop + getTextHeight() + 2,
								(barX + (chartWidth * (i * 10)) / 100), ((chartTop + getTextHeight()) + chartHeight - 1));
						this.drawString(l, Integer.toString(minPos + i * stepValue),
								(barX + ((chartWidth * (i * 10)) / 100) - (stringWidth(Integer.toString(minPos + i * stepValue)) >> 1)),
								chartTop, 0);
					}
					for (int i = 1; i < 4; ++i) {
						l.drawLine(barX, (barY - i * ((barY - (chartTop + getTextHeight())) >> 2)), (barX + chartWidth),
								(barY - i * ((barY - (chartTop + getTextHeight())) >> 2)));
					}
					l.drawLine(barX, chartTop + getTextHeight() + 1, barX + chartWidth, chartTop + getTextHeight() + 1);
					barMode = 0;
					l.setColor(11379276);
					// Bar colours cycle over three shades, changing every four bars.
					for (int i = 0; i < barMin; ++i) {
						if ((i % 4) == 0) {
							++barMode;
							barMode = (byte) (barMode % 3);
						}
						switch (barMode) {
						case 0:
							l.setColor(color2);
							break;
						case 1:
							l.setColor(color3);
							break;
						case 2:
							l.setColor(color4);
							break;
						}
						l.fillRect((barX + ((i + xOff) * barWidth4)),
								(barY - barHeights[i]), barWidth4, barHeights[i]);
						if (gapInterval != 0 && i % gapInterval == 0) {
							++xOff;
							l.fillRect((barX + ((i + xOff) * barWidth4)), barY - barHeights[i], barWidth4,
									barHeights[i]);
						}
					}
					if (barMin > (barHeights.length >> 2)) {
						barMax += 5;
						barMax = (short) (barMax > barHeights.length ? barHeights.length : barMax);
						xOff = 0;
						l.setColor(color);
						for (int i = 0; i < barMax; ++i) {
							// The line along the bar tops: each column gets a 2-pixel segment
							// stretched over the height difference to the next bar, and an arrow
							// marks its leading end until the chart is complete.
							int diff = i < barHeights.length - 1 ? barHeights[i] - barHeights[i + 1] : 2;
							if (diff > 0) {
								l.fillRect((barX + ((i + xOff) * barWidth4)),
										barY - barHeights[i] - 2, barWidth4,
										absValue(diff) + 2);
							} else {
								l.fillRect((barX + ((i + xOff) * barWidth4)),
										barY - barHeights[i + 1] - 2, barWidth4,
										absValue(diff) + 2);
							}

							if (gapInterval != 0 && i % gapInterval == 0) {
								++xOff;
								if (diff > 0) {
									l.fillRect((barX + ((i + xOff) * barWidth4)),
											barY - barHeights[i] - 2, barWidth4,
											absValue(diff) + 2);
								} else {
									l.fillRect((barX + ((i + xOff) * barWidth4)),
											barY - barHeights[i + 1] - 2, barWidth4,
											absValue(diff) + 2);
								}
							}
						}
						if (barMax < barHeights.length) {
							arrowFrames[14].draw(l,
									(barX + ((barMax - 1 + xOff) * barWidth4)), (barY - barHeights[barMax - 1]) - 2, 0);
						}
					}
				}
				break;
			case 7:
				confirmBox.paint(l);
				if (!confirmBox.opening && !confirmBox.closing) {
					jackpotMenu.paint(l);
				}
				break;
			case 8:
				confirmBox.paint(l);
				break;
			case 9:
				drawMarker(l, anchorOffsets[2], centerLeft, delta, 2, true);
				confirmBox.paint(l);
				break;
			case 12:
				break;
			case 11:
				drawMarker(l, anchorOffsets[2], centerLeft, delta, 2, true);
				break;
			}
			break;
		}

		// The pause menu draws its entries only once its box has finished opening, and a closing
		// box marks band 0 for repaint.
		if (state == 21) {
			drawGrid(l);
			paintBackdrop(l, false);
			closeDialog.paint(l);
			if (closeDialog.closing) {
				dirty[0] = true;
			}
			if (!closeDialog.opening && !closeDialog.closing) {
				exitPanel.paint(l);
			}
		} else if (state == 12 || state == 0 || state == 36) {
			drawGrid(l);
			paintBackdrop(l, true);
			closeDialog.paint(l);
		}
	}
	
	/**
	 * Moves to the next question when advanceDay is set and sets up its round. Days 6 to 9 are
	 * bonus rounds whose bracket width (scrollStep) shrinks 40, 30, 20, 10; the final marks itself
	 * with day 11 and steps cycle back one, so it reuses the previous question; any other day is a
	 * qualifier question.
	 */
	private void advanceStep(boolean advanceDay) {
		if (advanceDay) {
			++day;
			++cycle;
		}
		// Question indexes wrap back to 1 at cycleLength.
		cycle = cycle >= cycleLength ? 1 : cycle;
		showDialog = false;
		switch (day) {
		case 6:
			action = 102;
			barWidth = 40;
			anchorOffsets[0] = barWidth;
			new StringBuffer().append(getName(124)).append("1.000").toString();
			scrollStep = barWidth;
			break;
		case 7:
			action = 102;
			new StringBuffer().append(getName(124)).append("10.000").toString();
			scrollStep = 30;
			// The prize ladder highlights the amount banked so far, blinking.
			setKeyState(lastAnswer, true);
			break;
		case 8:
			action = 102;
			new StringBuffer().append(getName(124)).append("100.000").toString();
			scrollStep = 20;
			setKeyState(lastAnswer, true);
			break;
		case 9:
			action = 102;
			new StringBuffer().append(getName(124)).append("1.000.000").toString();
			scrollStep = 10;
			setKeyState(lastAnswer, true);
			break;
		case 10:
			day = 11;
			action = 102;
			--cycle;
			cycle = cycle <= 0 ? cycleLength - 1 : cycle;
			new StringBuffer().append(getName(124)).append("10.000.000").toString();
			scrollStep = 0;
			setKeyState(lastAnswer, true);
			break;
		default:
			action = 101;
			barWidth = 0;
			anchorOffsets[0] = 0;
			anchorOffsets[1] = 0;
			animating5 = false;
			setKeyState(-1, false);
			if (advanceDay) {
				showMessage(101);
			}
			break;
		}
	}

	/**
	 * Sizes the bracket: width scrollStep with its top at that width, so its bottom is at 0. For
	 * the final (day over 9) the scale narrows once to the last bracket, so a top of 70 and width
	 * 10 give a scale of 60 to 70 in steps of 1, where the final's width 0 makes the marker a
	 * single value.
	 */
	private void updateTarget() {
		if (day > 9) {
			day = 10;
			if (stepValue == 10) {
				minPos = currentValue - barWidth;
				maxPos = currentValue;
				valueRange = maxPos - minPos;
				stepValue = valueRange / 10;
			}
			anchorOffsets[0] = minPos;
			barWidth = scrollStep;
			leftX2 = baseLine - positionToPixels(anchorOffsets[0]);
		} else {
			barWidth = scrollStep;
			anchorOffsets[0] = barWidth;
		}
		// curveY and curveTargetY are the pixel rows of the bracket's top and bottom; drawHud
		// stacks chips between them.
		curveY = baseLine - positionToPixels(anchorOffsets[0]);
		curveTargetY = baseLine - positionToPixels(anchorOffsets[0] - barWidth);
		rectsDirty = true;
		lastTarget = barWidth;
		currentValue = anchorOffsets[0];
	}
	

	// Byte length of the line at start; a byte with the high bit set counts as a two-byte character.
	private int measureLine(final byte[] l, final int start) {
		// Stops at a CR byte or at the end of data, where it returns 0, which ends readEntry's
		// walk.
		int val = 0;
		while (start + val < l.length) {
			if (l[start + val] == 13 || l[start + val] == 13) {
				break;
			}
			val += (l[start + val] >> 7 & 1) != 0 ? 2 : 1;
		}
		return val;
	}
	
	/**
	 * Returns entry number target: entries start at byte 3 and each is followed by two separator
	 * bytes; a missing or empty entry gives "".
	 */
	private String readEntry(final byte[] l, final int target) {
		int start = 3;
		int val = 0;
		int len;
		for (len = measureLine(l, 3); len != 0; len = measureLine(l, start)) {
			if (target == val) {
				byte[] tmp = new byte[len];
				System.arraycopy(l, start, tmp, 0, len);
				return decodeString(tmp);
			}
			++val;
			start = start + len + 2;
		}
		return "";
	}

	/**
	 * Puts the question text back in the box and types it again.
	 */
	private void retypeQuestion() {
		messageBox.setText(activeMessage, null);
		messageBox.restartTyping();
	}

	/**
	 * Draws the play area: the left figure, and in the qualifier also the right figure and score
	 * footer; the scale with its bracket chips and labels; the frame, backdrop and message box;
	 * the markers for the round; and the two corner buttons.
	 */
	private void drawHud(final Graphics l) {
		drawSideSprites(l, leftColumnX, columnY, leftColumnFrames, sidesIni[0], 0);
		iconRowSprites[0].draw(l, pointerX, iconY, 0);
		if (day <= 5) {
			drawSideSprites(l, rightColumnX, columnY, rightColumnFrames, sidesIni[1], 1);
			iconRowSprites[0].draw(l, pointerX2, pointerY2, 2);
			l.setColor(0);
			l.fillRect(0, baselineY, 240, readSpriteStat(16, 0, 3));
			drawAnimation(l, footerSprites, 16, 0, baselineY - readSpriteStat(16, 0, 3) + 3, 0);
			drawAnimation(l, footerSprites, 17, 0, baselineY - readSpriteStat(16, 0, 3) + 3, 0);
		}
		if (!chartHidden) {
			l.setClip(0, 0, 240, 320);
			drawAnimation(l, scaleSprites, 14, scaleX, choiceCount, 0);
			int frame = animating5 && (frameTick & 7) > 3 ? 3 : 0;
			// A bracket of width 0 in a bonus round, as in the final, draws no chips.
			rectsDirty = barWidth == 0 && action == 102 ? false : rectsDirty;
			if (rectsDirty) {
				// Chips are stacked from the bracket's bottom row up to its top, one chip height
				// apart; while animating5 is set, frame 3 shows for half of every 8 frames.
				int x = scaleX + (leftX - chipFrames[0].width >> 1);
				int y = curveTargetY - chipFrames[0].height + 3;
				chipFrames[frame].draw(l, x, curveY + chipFrames[frame].height, 0);
				for (; y > curveY + chipFrames[frame].height; y -= chipFrames[frame].height) {
					chipFrames[frame].draw(l, x, y, 0);
				}
			}
			// scale labels, bottom to top; the lowest and highest carry a percent sign
			int labelY = choiceCount + labelOffset;
			int value = minPos;
			// From minPos to maxPos in stepValue steps, stepHeight pixels apart going up: 0 to 100
			// gives eleven labels, "0%" at the bottom and "100%" at the top.
			while (value <= maxPos) {
				String label = new StringBuffer().append(Integer.toString(value))
						.append(value != minPos && value != maxPos ? "" : "%").toString();
				drawText(l, label, scaleX + (leftX - measureText(label, smallDigits) >> 1), labelY,
						smallDigits);
				value += stepValue;
				labelY -= stepHeight;
			}
		}
		l.setClip(0, 0, 240, 320);
		drawAnimation(l, frameSprites, 15, 0, baselineY, 0);
		paintBackdrop(l, true);
		if (state != 12 && state != 0 && state != 21 && state != 32) {
			messageBox.paint(l);
			if (messageBox.scrollable) {
				menuArrows[2].draw(l, (leftButtonX - (menuArrows[2].width << 2)), (bottomMargin + (menuArrows[2].height >> 1)), 0);
				menuArrows[3].draw(l, (reelMax + (menuArrows[2].width << 2)), (bottomMargin + (menuArrows[2].height >> 1)), 0);
			}
		}
		// Markers show only once the scale has slid into place.
		if (targetScaleY == choiceCount) {
			if (action == 102) {
				if (difficulty == 0) {
					if (day != 10) {
						drawMarker(l, currentValue - lastTarget, leftMarkerX, leftX2 + positionToPixels(lastTarget), 0,
								!inputLocked);
					}
					drawMarker(l, currentValue, leftMarkerX, leftX2, 0, !inputLocked);
				}
				if (state == 104) {
					helpPanel.paint(l);
				}
			} else if (action == 101) {
				switch (gameType) {
				case 0:
					if (currentValue != -1) {
						drawMarker(l, currentValue, leftMarkerX, leftX2, 0, false);
					} else {
						drawMarker(l, anchorOffsets[0], leftMarkerX, leftX2, 0, true);
					}
					if (secondValue != -1) {
						drawMarker(l, secondValue, rightMarkerX, rightMarkerY, 1, false);
						break;
					}
					drawMarker(l, anchorOffsets[1], rightMarkerX, rightMarkerY, 1, true);
					break;
				case 3:
					if (currentValue != -1 && secondValue != -1) {
						drawMarker(l, currentValue, leftMarkerX, leftX2, 0, false);
						drawMarker(l, secondValue, rightMarkerX, rightMarkerY, 1, false);
						break;
					}
					if (difficulty == 0) {
						drawMarker(l, anchorOffsets[0], leftMarkerX, leftX2, 0, true);
						break;
					}
					if (difficulty == 1) {
						drawMarker(l, anchorOffsets[1], rightMarkerX, rightMarkerY, 1, true);
					}
					break;
				default:
					break;
				}
			}
		}
		// A blinking corner button hides for half of every 8 frames; buttonHeld picks its lit or
		// unlit sprite.
		if ((frameTick & 7) <= 3 || !leftBlink) {
			if (buttonHeld[4]) {
				cornerSprites[2].draw(l, leftButtonX, bottomMargin, 0);
			} else {
				cornerSprites[3].draw(l, leftButtonX, bottomMargin, 0);
			}
		}
		if ((frameTick & 7) <= 3 || !rightBlink) {
			if (buttonHeld[6]) {
				cornerSprites[0].draw(l, reelMax, bottomMargin, 0);
				return;
			}
			cornerSprites[1].draw(l, reelMax, bottomMargin, 0);
		}
	}
	
	/**
	 * Draws one marker, with the parameters used as given: color as the x position, x as the
	 * centre row (plus 2), y as the kind (0 left, 1 right, 2 answer), and value as the number
	 * shown with a percent sign. Kinds 0 and 1 add a chip pointing at the scale; each kind blinks
	 * and animates while its flag is set.
	 */
	private void drawMarker(final Graphics g, final int value, final int color, final int x, final int y,
			final boolean active) {
		final int drawY = x + 2;
		if (chartHidden) {
			return;
		}
		int mod = value;
		mod = absValue(mod);
		g.setClip(0, 0, 240, 320);
		final int w = barFrames[0].width;
		final int h2 = barFrames[0].height >> 1;
		// Number width: one digit below 10, two digits with a pixel between, three for 100; the
		// number and the '%' sprite are then centred in the marker's width.
		final int wd = mod < digits.length - 1
				? digits[mod].width
				: digits[mod / 10].width + 1 + digits[mod % 10].width;
		int wd2 = mod == 100 ? digits[1].width + (digits[0].width + 1 << 1) : wd;
		int sw1 = (w - (wd2) - (digits[10].width) - 1) >> 1;
		sw1 = color + sw1;
		int sw2Y = drawY - (digits[0].height >> 1);
		if (y == 0) {
			barFrames[0].draw(g, color, (drawY - h2), 0);
			if (animating2 && (frameTick & 7) > 3) {
				barFrames[1].draw(g, color, (drawY - h2), 0);
			}
			chipFrames[1].draw(g, (color + w),
					drawY - (chipFrames[1].height >> 1), 0);
			drawNumber(g, mod, sw1, sw2Y, active, y);
			drawDigitSlide(g, 10, sw1 + wd2 + 1, sw2Y, active, y);
			if (animating2) {
				drawAnimation(g, arrowFrames, 0, color + 2, drawY + 2 - h2, 0);
			}
		} else if (y == 1) {
			barFrames[0].draw(g, color, (drawY - h2), 0);
			if (exitPending && (frameTick & 7) > 3) {
				barFrames[1].draw(g, color, (drawY - h2), 0);
			}
			chipFrames[2].draw(g, color - chipFrames[2].width, drawY - (chipFrames[2].height >> 1), 0);
			drawNumber(g, mod, sw1, sw2Y, active, y);
			drawDigitSlide(g, 10, sw1 + wd2 + 1, sw2Y, active, y);
			if (exitPending) {
				drawAnimation(g, arrowFrames, 1, color + 2, drawY + 2 - h2, 0);
			}
		} else if (y == 2) {
			int h = barFrames[2].height >> 1;
			barFrames[2].draw(g, color, (drawY - h), 0);
			if (centerLit && (frameTick & 7) > 3) {
				barFrames[3].draw(g, color, (drawY - h), 0);
			}
			drawNumber(g, mod, sw1, sw2Y, active, y);
			drawDigitSlide(g, 10, sw1 + wd2 + 1, sw2Y, active, y);
			if (centerLit) {
				drawAnimation(g, arrowFrames, 2, color, drawY - h, 0);
			}
		}
	}
	
	/**
	 * Draws 0 to 100 with the roll effect; for the leading digits draw_back is true, which keeps
	 * them still while the last digit rolls. 100 is drawn as 1, 0, 0.
	 */
	private void drawNumber(final Graphics l, final int n, final int x, final int y, final boolean active, final int k) {
		int xx = 0;
		if (n == 100) {
			xx = n / 100;
			drawSlidingDigit(l, xx, x, y, active, true, k);
			int x2 = x + (digits[xx].width + 1);
			int digit = n % 10;
			drawSlidingDigit(l, digit, x2, y, active, false, k);
			drawSlidingDigit(l, digit, x2 + (digits[digit].width + 1), y, active, false, k);
		} else {
			if (n < 10) {
				drawSlidingDigit(l, n, x, y, active, false, k);
			} else {
				xx = n / 10;
				drawSlidingDigit(l, xx, x, y, active, true, k);
				drawSlidingDigit(l, n % 10, x + digits[xx].width + 1, y, active, false, k);
			}
		}
	}

	/**
	 * While animindex is set, two copies offset by animindex are drawn clipped, so one digit rolls
	 * out as the next rolls in; the direction comes from whether the value fell (anchorOffsets
	 * below animini) or rose. With draw_back the same digit fills both halves.
	 */
	private void drawSlidingDigit(Graphics g, int n, int x, int y, boolean draw_front, boolean draw_back, int cycles)
	{
		if(n < 0) n = 0;
		if(draw_front && animindex[cycles] != 0)
		{
			int prev = (n - 1) < 0 ? 9:(n - 1);
			int h = digits[0].height;
			if(anchorOffsets[cycles] < animini[cycles])
			{
				int next = draw_back ? n : (n == 9 ? 0:(n + 1));
				digits[n].drawClipped(g, x, (y - h) + animindex[cycles], 0x0, 0, h - animindex[cycles], 0, 0);
				digits[next].drawClipped(g, x, y + animindex[cycles], 0x0, 0, 0, 0, animindex[cycles]);
			}
			else
			{
				int next = draw_back ? n : prev;
				digits[next].drawClipped(g, x, y - animindex[cycles], 0x0, 0, animindex[cycles], 0, 0);
				digits[n].drawClipped(g, x, (y + h) - animindex[cycles], 0x0, 0, 0, 0, h - animindex[cycles]);
			}
		}
		else
		{
			digits[n].draw(g, x, y, 0x0);
		}
	}
	/**
	 * The percent sign follows the digits' roll with both halves the same sprite; an inactive
	 * marker draws it still.
	 */
	private void drawDigitSlide(Graphics g, int n, int x, int y, boolean draw_back, int cycles)
	{
		if(!draw_back)
		{
			digits[10].draw(g, x, y, 0x0);
		}
		else
		{
			int h = digits[0].height;
			if(anchorOffsets[cycles] < animini[cycles])
			{
				digits[10].drawClipped(g, x, (y - h) + animindex[cycles], 0x0, 0, h - animindex[cycles], 0, 0);
				digits[10].drawClipped(g, x, y + animindex[cycles], 0x0, 0, 0, 0, animindex[cycles]);
			}
			else
			{
				digits[10].drawClipped(g, x, y - animindex[cycles], 0x0, 0, animindex[cycles], 0, 0);
				digits[10].drawClipped(g, x, (y + h) - animindex[cycles], 0x0, 0, 0, 0, h - animindex[cycles]);
			}
		}
	}
	/**
	 * Starts a one-step move of marker i, only once its last roll has finished. The step is a
	 * quarter of speed modulo 100, at least 1, so speed 8 moves 2. The value is clamped to the
	 * range, and while a bracket is placed its bottom may not go below 0: it jumps to minPos +
	 * barWidth without a roll.
	 */
	private void advanceSlide(boolean animate_again, int i)
	{
		if(animindex[i] != 0)
		{
			return;
		}
		slideStep = absValue((speed[i] >> 2) % 100);
		slideStep = slideStep <= 0 ? 1:slideStep;
		if(animate_again && anchorOffsets[i] < maxPos)
		{
			animini[i] = anchorOffsets[i];
			anchorOffsets[i] += slideStep;
			anchorOffsets[i] = anchorOffsets[i] > maxPos ? maxPos:anchorOffsets[i];
			animindex[i] = 1;
		}
		else if(!animate_again && anchorOffsets[i] > minPos)
		{
			animini[i] = anchorOffsets[i];
			anchorOffsets[i] -= slideStep;
			anchorOffsets[i] = anchorOffsets[i] < minPos ? minPos:anchorOffsets[i];
			animindex[i] = 1;
			if((state == 111 || state == 10) && (anchorOffsets[i]-barWidth) < 0)
			{
				anchorOffsets[i] = minPos + barWidth;
				animindex[i] = 0;
			}
		}
	}
	/**
	 * Advances a running roll by markerOffset and ends it once it passes a digit's height: with
	 * 12-pixel digits and offset 6 it goes 1, 7, 13, then 0.
	 */
	private void decaySlide(int i)
	{
		if(animindex[i] > 0)
		{
			animindex[i] += markerOffset;
		}
		animindex[i] = animindex[i] > digits[0].height ? 0:animindex[i];
	}
	/**
	 * Draws a string from a sprite font indexed by character minus '0', with '%' as sprite 10 and
	 * one pixel between characters; only digits and '%' may appear.
	 */
	private static void drawText(Graphics g, String what, int x, int y, Sprite[] font)
	{
		int v;
		g.setClip(0, 0, 240, 320);
		for (int j = 0; j < what.length(); j++)
		{
			v = what.charAt(j) == '%' ? 10 : ((what.charAt(j)) - 48);
			int c = font[v].width;
			font[v].draw(g, x, y, 0x0);
			x += c + 1;
		}
	}
	/**
	 * Width of the same run: sprite widths plus one pixel between each, so "5%" is w5 + 1 + w%.
	 */
	private static int measureText(String what, Sprite[] font)
	{
		int n = 0;
		int v;
		if (what.length() == 1)
		{
			return font[what.charAt(0) == '%' ? 10 : (what.charAt(0)) - 48].width;
		}
		for (int i = 0; i < what.length(); i++)
		{
			v = what.charAt(i) == '%' ? 10 : ((what.charAt(i)) - 48);
			n += font[v].width + 1;
		}
		return n - 1;
	}
	/**
	 * Pixel height of a value above minPos. On a ten-wide scale each unit is stepHeight; otherwise
	 * stepHeight per 10 units with the remainder in 8.8 fixed point, so stepHeight 20 and value 45
	 * give 80 + (512 * 5 >> 8) = 90. The general case measures from 0.
	 */
	private int positionToPixels(int pos)
	{
		if ((maxPos - minPos) == 10)
		{
			return (pos - minPos) * stepHeight;
		}
		int a = pos / 10;
		int b = (stepHeight << 8) / 10;
		return (a * stepHeight) + (((b * (pos % 10)) >> 8));
	}
	/**
	 * A random figure for side 1 that differs from the one in record 2 in the same way as
	 * rerollDice(true); its kind stays 0 unless a reroll is needed.
	 */
	private Sprite[] buildRandomSides()
	{
		
		byte[] s = new byte[8];
		byte[] max = new byte[8];
		max[0] = 2;
		max[1] = 3;
		max[2] = 7;
		max[3] = 5;
		max[4] = 5;
		max[5] = 5;
		max[6] = 2;
		max[7] = 2;
		for (int i = 1; i < max.length; i++)
		{
			s[i] = (byte)randomBelow(max[i]);
		}
		// reroll until the result differs from the current set
		byte[] old = packFrameHeader(2);
		while (old[0] == s[0] && (old[2] == s[2] || old[4] == s[4]))
		{
			s[0] = (byte)randomBelow(2);
			for (int i = 1; i < max.length; i++)
			{
				s[i] = (byte)randomBelow(max[i]);
			}
		}
		
		return buildSidesFrom(s, 1);
	}
	/**
	 * Builds side i's figure from the dials stored in record id.
	 */
	private Sprite[] buildSides(int id, int i)
	{
		return buildSidesFrom(packFrameHeader(id), i);
	}
	/**
	 * Rebuilds a figure from dial values s: reloads the colour tables, takes the per-sprite
	 * offsets from the kind's base set, builds the recoloured set and copies those offsets onto it
	 * by index. Records the kind in sidesIni[i], which picks that side's animation slots.
	 */
	private Sprite[] buildSidesFrom(byte[] s, int i)
	{
		Sprite[] p = null;
		byte[] b = copyChunk(0x3402);
		int idx = decodeShorts(shapeTable, 5, 3, b, 0x0);
		idx = decodeShorts(offsetTable, 10, 5, b, idx);
		if (s[0] == 0)
		{
			p = loadSprites(0x3403);
		}
		else
		{
			p = loadSprites(0x3404);
		}
		short[] x = new short[p.length];
		short[] y = new short[p.length];
		for (int z = 0; z < p.length; z++)
		{
			x[z] = p[z].offsetX;
			y[z] = p[z].offsetY;
		}
		p = assembleSprites(s[0], s[2], s[3], s[4], s[5], s[1], s[6]);
		for (int z = 0; z < p.length; z++)
		{
			p[z].offsetX = x[z];
			p[z].offsetY = y[z];
		}
		sidesIni[i] = s[0];
		return p;
	}
	/**
	 * Clipped at sideClipHeight, the frame's top row, so the figure does not draw over the footer;
	 * slots 4 and 5 serve side 0 and slots 6 and 7 side 1, by kind.
	 */
	private void drawSideSprites(Graphics g, int x, int y, Sprite[] p, byte which, int who)
	{
		g.setClip(0, 0, 240, sideClipHeight);
		if (which == 0)
		{
			drawAnimation(g, p, who == 0 ? 4 : 6, x, y, 0x0);
		}
		else
		{
			drawAnimation(g, p, who == 0 ? 5 : 7, x, y, 0x0);
		}
	}
	/**
	 * Insertion sort, ascending and in place; returns the same array.
	 */
	private static short[] sortShorts(short[] a)
	{
		if (a.length == 1)
		{
			return a;
		}
		for (int j = 1; j < a.length; j++)
		{
			short key = a[j];
			short i = (short)(j - 1);
			while ((i >= 0) && (a[i] > key))
			{
				a[i + 1] = a[i];
				i = (short)(i - 1);
				a[i + 1] = key;
			}
		}
		return a;
	}
	/**
	 * Starts a marker's highlight animation and sets its flag: 0 left marker, 1 right, 2 answer, 3
	 * the countdown icon. updateGame clears each flag when its animation ends.
	 */
	private void startArrowAnimation(int i)
	{
		switch (i)
		{
			case 0:
				startAnimation(0, 1024, 3);
				animating2 = true;
				break;
				
			case 1:
				startAnimation(1, 1024, 3);
				exitPending = true;
				break;
				
			case 2:
				startAnimation(2, 1024, 0x02);
				centerLit = true;
				break;
				
			case 3:
				startAnimation(3, 1024, 0x01);
				break;
		}
	}
	/**
	 * Steps slot k's animation, by 25 for the markers and 200 for the countdown icon, and returns
	 * its result.
	 */
	private boolean stepArrowAnimation(int k)
	{
		switch(k)
		{
			case 0:
				return stepAnimation(0, 25);
			case 1:
				return stepAnimation(0x01, 25);
			case 2:
				return stepAnimation(0x02, 25);
			case 3:
				return stepAnimation(0x03, 200);
		}
		return false;
	}
	/**
	 * Moves marker i for this frame's keys and returns true when it moved. Holding a key on
	 * consecutive frames builds speed one per frame, and so larger steps; a gap or a change of
	 * direction resets it. Confirm takes the lock path, which sets showDialog unless input is
	 * locked.
	 */
	private boolean handleSlideInput(int i)
	{
		if(confirmPressed)
		{
			keyCode = 256;
		}
		switches:
		switch(keyCode)
		{
			case 2:
			case 262144:
				speed[i]++;
				speed[i] = (frameTick - lastTick) <= 1 && speed[i] >= 0 ? speed[i]:0;
				lastTick = frameTick;
				// In the final (bracket width 0) the marker wraps from one end of the scale to the
				// other.
				if(action == 102 && barWidth == 0)
				{
					speed[i] = 0;
					if(anchorOffsets[i] == maxPos)
					{
						anchorOffsets[i] = minPos;
						advanceSlide(false, i);
					}
					else
					{
						advanceSlide(true, i);
					}
				}
				else
				{
					advanceSlide(true, i);
				}
				if(action == 102)
				{
					curveY = baseLine - positionToPixels(anchorOffsets[i]);
					curveTargetY = baseLine - positionToPixels(anchorOffsets[i] - barWidth);
					rectsDirty = true;
				}
				return true;
			case 64:
			case 16777216:
				speed[i]--;
				speed[i] = (frameTick - lastTick) <= 1 && speed[i] <= 0 ? speed[i]:0;
				lastTick = frameTick;
				if(action == 102 && barWidth == 0)
				{
					speed[i] = 0;
					if(anchorOffsets[i] == minPos)
					{
						anchorOffsets[i] = maxPos;
						advanceSlide(true, i);
					}
					else
					{
						advanceSlide(false, i);
					}
				}
				else
				{
					advanceSlide(false, i);
				}
				if(action == 102)
				{
					curveY = baseLine - positionToPixels(anchorOffsets[i]);
					curveTargetY = baseLine - positionToPixels(anchorOffsets[i] - barWidth);
					rectsDirty = true;
				}
				return true;
			case 256:
			case 2097152:
				if (inputLocked)
				{
					clearInput();
					return false;
				}
				clearInput();
				showDialog = true;
				slideStep = 1;
				break switches;
		}
		return false;
	}
	/**
	 * Opens the pause menu (21), keeping the current state in ability; force_exit opens it without
	 * a back key. Does nothing while a pause, demo-over or quit box is already up.
	 */
	private void checkExit(boolean force_exit)
	{
		if(state == 21 || state == 36 || state == 35)
		{
			return;
		}
		if(!backPressed && !force_exit)
		{
			return;
		}
		if(state != 0 && state != 12)
		{
			clearInput();
			ability = state;
			drawScreen(21);
		}
	}
	/**
	 * With force_refresh, the active band's fade restarts from its current target toward the next
	 * colour in a cycle of three, and each band below fades toward that colour darkened per
	 * channel by 16, 48, 80 and so on, floored at 0, so 0x64A7FE gives 0x5497EE one band down.
	 * Without it, the top band's flash counters reset so it flashes again.
	 */
	private void updateColors(boolean force_refresh)
	{
		if(force_refresh)
		{
			colors[FROMI][t_activerow] = colors[TOI][t_activerow];
			if(colors[FROMI][t_activerow] == 0xFF565D)
			{
				colors[TOI][t_activerow] = 0x64A7FE;
			}
			else if(colors[FROMI][t_activerow] == 0x64A7FE)
			{
				colors[TOI][t_activerow] = 0x9D5CF2;
			}
			else
			{
				colors[TOI][t_activerow] = 0xFF565D;
			}
			colors[0][t_activerow] = 1;
			// following rows get darker shades of the active row's target colour
			int a = 0x10;
			int n = 0;
			int m = 0;
			int c = 0;
			for(int i = t_activerow + 1; i < colors[FROMI].length; a += 32, i++)
			{
				colors[FROMI][i] = colors[TOI][i];
				n = (colors[TOI][t_activerow] >> 16) & 0xFF;
				m = (colors[TOI][t_activerow] >>  8) & 0xFF;
				c = (colors[TOI][t_activerow]) & 0xFF;
				n -= a;
				m -= a;
				c -= a;
				colors[TOI][i] = (Math.max(n, 0) << 16) | (Math.max(m, 0) << 8) | Math.max(c, 0);
				colors[0][i] = 1;
			}
		}
		else
		{
			gradient_scroll = gradient_flash = 0;
		}
	}
	/**
	 * Moves band r one step along its fade and paints it: band 0 straight on the screen, the
	 * others into the back buffer. Each step is a sixtieth of a component's distance, so a fade
	 * takes about 60 calls and then clamps at the target.
	 */
	private void drawGradientBar(Graphics g, int x, int y, int w, int fulllength, int r)
	{
		// fade components are kept in 8.8 fixed point and move 1/60 of the way per call
		if(colors[0][r] == 1)
		{
			colors[RFROM][r] = (colors[FROMI][r] & 0xFF0000) >> 8;
			colors[GFROM][r] = (colors[FROMI][r] & 0x00FF00) >> 0;
			colors[BFROM][r] = (colors[FROMI][r] & 0x0000FF) << 8;
			
			colors[RTO][r] = (colors[TOI][r] & 0xFF0000) >> 8;
			colors[GTO][r] = (colors[TOI][r] & 0x00FF00) >> 0;
			colors[BTO][r] = (colors[TOI][r] & 0x0000FF) << 8;
			
			colors[RSTEP][r] = colors[RTO][r] - colors[RFROM][r];
			colors[GSTEP][r] = colors[GTO][r] - colors[GFROM][r];
			colors[BSTEP][r] = colors[BTO][r] - colors[BFROM][r];
			
			colors[RSTEP][r] /= 60;
			colors[GSTEP][r] /= 60;
			colors[BSTEP][r] /= 60;
			
			colors[0][r] = 0;
		}
		colors[RFROM][r] += colors[RSTEP][r];
		colors[GFROM][r] += colors[GSTEP][r];
		colors[BFROM][r] += colors[BSTEP][r];
		if(colors[RSTEP][r] > 0 && colors[RFROM][r] > colors[RTO][r])
		{
			colors[RFROM][r] = colors[RTO][r];
		}
		else if(colors[RSTEP][r] < 0 && colors[RFROM][r] < colors[RTO][r])
		{
			colors[RFROM][r] = colors[RTO][r];
		}
		if(colors[GSTEP][r] > 0 && colors[GFROM][r] > colors[GTO][r])
		{
			colors[GFROM][r] = colors[GTO][r];
		}
		else if(colors[GSTEP][r] < 0 && colors[GFROM][r] < colors[GTO][r])
		{
			colors[GFROM][r] = colors[GTO][r];
		}
		if(colors[BSTEP][r] > 0 && colors[BFROM][r] > colors[BTO][r])
		{
			colors[BFROM][r] = colors[BTO][r];
		}
		else if(colors[BSTEP][r] < 0 && colors[BFROM][r] < colors[BTO][r])
		{
			colors[BFROM][r] = colors[BTO][r];
		}
		// Band 0 flashes: every sixth call, up to ten times, its colour moves on through the same
		// three colours and it is marked for repaint.
		if(r == 0)
		{
			if(state != 21 && state != 12 && state != 0 && gradient_flash < 10 && gradient_scroll++ > 4)
			{
				gradient_scroll = 0;
				gradient_flash++;
				if(colors[FROMI][0] == 0xFF565D)
				{
					colors[FROMI][0] = 0x9D5CF2;
				}
				else if(colors[FROMI][0] == 0x64A7FE)
				{
					colors[FROMI][0] = 0xFF565D;
				}
				else
				{
					colors[FROMI][0] = 0x64A7FE;
				}
				dirty[0] = true;
			}
			if(dirty[0])
			{
				g.setColor(colors[FROMI][0]);
				g.setClip(0, y, 240, fulllength);
				g.fillRect(0, y, 240, fulllength);
			}
		}
		else
		{
			Graphics gd = backBuffer.getGraphics();
			// A band still fading marks the back buffer dirty, so it is repainted with the board
			// layer over it.
			if(colors[RFROM][r] != colors[RTO][r] || colors[GFROM][r] != colors[GTO][r] || colors[BFROM][r] != colors[BTO][r])
			{
				dirty[1] = true;
			}
			if(dirty[1])
			{
				gd.setColor(colors[RFROM][r] >> 8, colors[GFROM][r] >> 8, colors[BFROM][r] >> 8);
				gd.setClip(0, y, 240, fulllength);
				gd.fillRect(0, y, 240, fulllength);
			}
		}
	}
	/**
	 * Draws the top overlay animation (slot 18) and, while the qualifier waits for a marker, the
	 * seconds left as icons right to left from overlayX, the last one animated.
	 */
	private void drawOverlay(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		drawAnimation(g, backgroundSprites2, 18, 0, 0, 0x0);
		if (state == 100)
		{
			return;
		}
		
		g.setClip(0, 0, 240, 320);
		if(action == 101 && secondsLeft > 0 && (currentValue == -1 || secondValue == -1))
		{
			for(int i = 0; i < secondsLeft-1; i++)
			{
				arrowFrames[0].draw(g, overlayX - (i * buttonHeight), overlayY, 0x0);
			}
			drawAnimation(g, arrowFrames, 3, overlayX - ((secondsLeft - 1) * buttonHeight), overlayY, 0x0);
		}
	}
	/**
	 * Index of the first entry of a that is below y, or -1 when none is or searchDisabled is set.
	 */
	private int findIndexBelow(int[] a, int y)
	{
		if(searchDisabled)
		{
			return -1;
		}
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] >= y)
			{
				continue;
			}
			return i;
		}
		return -1;
	}
	/**
	 * Moves the markers and scale horizontally by first_position; a repeated call with the same
	 * value does nothing.
	 */
	private void shiftPositions(int first_position)
	{
		if(positionShift == first_position)
		{
			return;
		}
		positionShift = first_position;
		leftMarkerX += first_position;
		rightMarkerX += first_position;
		centerLeft += first_position;
		scaleX += first_position;
	}
	/**
	 * Highlights a prize on the ladder: each amount maps to a frame of animation 13 (0 to 5, 10 to
	 * 4, 20 to 3, 30 to 2, 40 to 1, 100 to 6, 101 to 7, anything else 0), centred horizontally and
	 * placed its own height above board layer 4's offsetY. The animation restarts only when k
	 * changes; m sets the blink.
	 */
	private void setKeyState(int k, boolean m)
	{
		twinkle = m;
		if(lastAnswer != k)
		{
			lastAnswer = k;
			switch(k)
			{
				case 0:
					startAnimation(0x0D, 1025, 5);
					cursorX = (240 - readSpriteStat(0x0D, 0x05, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x05, 3);
					break;
				case 10:
					startAnimation(0x0D, 1025, 4);
					cursorX = (240 - readSpriteStat(0x0D, 0x04, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x04, 3);
					break;
				case 20:
					startAnimation(0x0D, 1025, 3);
					cursorX = (240 - readSpriteStat(0x0D, 0x03, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x03, 3);
					break;
				case 30:
					startAnimation(0x0D, 1025, 0x02);
					cursorX = (240 - readSpriteStat(0x0D, 0x02, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x02, 3);
					break;
				case 40:
					startAnimation(0x0D, 1025, 0x01);
					cursorX = (240 - readSpriteStat(0x0D, 0x01, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x01, 3);
					break;
				case 100:
					startAnimation(0x0D, 1025, 6);
					cursorX = (240 - readSpriteStat(0x0D, 0x06, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x06, 3);
					break;
				case 101:
					startAnimation(0x0D, 1025, 7);
					cursorX = (240 - readSpriteStat(0x0D, 0x07, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x07, 3);
					break;
				default:
					startAnimation(0x0D, 1025, 0);
					cursorX = (240 - readSpriteStat(0x0D, 0, 2)) >> 1;
					cursorY = boardSprites[4].offsetY - readSpriteStat(0x0D, 0x00, 3);
			}
		}
	}
	/**
	 * Queues sequence value for a side's figure; updateSides starts it on its next call even if a
	 * sequence is running.
	 */
	private void setSideValue(int side, int value)
	{
		switch(side)
		{
			case 0:
				sidesSet[0] = (byte)value;
				sidePending[0] = true;
				sideRandomPlaying[0] = false;
				sideAnimDone[0] = false;
				return;
			case 1:
				sidesSet[1] = (byte)value;
				sidePending[1] = true;
				sideRandomPlaying[1] = false;
				sideAnimDone[1] = false;
				return;
		}
	}
	/**
	 * Per side: a queued sequence starts at once; after that, each time the slot is found not
	 * running, a counter advances, and once it passes 10 a random sequence of 0-30 starts and the
	 * counter restarts. The slot pair used depends on the side's kind.
	 */
	private void updateSides()
	{
		if(sideAnimDone[0] != true)
		{
			switch(sidesIni[0])
			{
				case 0:
					if(sidePending[0])
					{
						startAnimation(4, 13312, sidesSet[0]);
						anim_last[0] = 11;
					}
					else
					{
						if(anim_last[0] > 10)
						{
							startAnimation(4, 13312, randomBelow(31));
							anim_last[0] = 0;
							sideRandomPlaying[0] = true;
						}
						else
						{
							anim_last[0]++;
						}
					}
					break;
				case 1:
					if(sidePending[0])
					{
						startAnimation(5, 13313, sidesSet[0]);
						anim_last[0] = 11;
					}
					else
					{
						if(anim_last[0] > 10)
						{
							startAnimation(5, 13313, randomBelow(31));
							anim_last[0] = 0;
							sideRandomPlaying[0] = true;
						}
						else
						{
							anim_last[0]++;
						}
					}
					break;
			}
			sidePending[0] = false;
		}
		if(sideAnimDone[1] != true)
		{
			switch(sidesIni[1])
			{
				case 0:
					if(sidePending[1])
					{
						startAnimation(6, 13312, sidesSet[1]);
						anim_last[1] = 11;
					}
					else
					{
						if(anim_last[1] > 10)
						{
							startAnimation(6, 13312, randomBelow(31));
							anim_last[1] = 0;
							sideRandomPlaying[1] = true;
						}
						else
						{
							anim_last[1]++;
						}
					}
					break;
				case 1:
					if(sidePending[1])
					{
						startAnimation(7, 13313, sidesSet[1]);
						anim_last[1] = 11;
					}
					else
					{
						if(anim_last[1] > 10)
						{
							startAnimation(7, 13313, randomBelow(31));
							anim_last[1] = 0;
							sideRandomPlaying[1] = true;
						}
						else
						{
							anim_last[1]++;
						}
					}
					break;
			}
			sidePending[1] = false;
		}
		if(sidesIni[0] == 0)
		{
			sideAnimDone[0] = stepAnimation(4, getFrameDelta());
		}
		else
		{
			sideAnimDone[0] = stepAnimation(5, getFrameDelta());
		}
		if(sidesIni[1] == 0)
		{
			sideAnimDone[1] = stepAnimation(6, getFrameDelta());
		}
		else
		{
			sideAnimDone[1] = stepAnimation(7, getFrameDelta());
		}
	}

    /**
     * Builds the game's animated sprite sets, each from a shared sprite of set 23552 where used
     * plus the parts of its bank, and starts the matching animation slot: 18 the top overlay, 14
     * the scale, 15 the frame, 16 and 17 the score footer.
     */
    private Sprite[] loadAnimatedSprites(int key) {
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

    /**
     * Bounds of frame spriteIndex of a set's animation: coordIndex 2 is the width and 3 the
     * height, as the constructor reads them; an unknown key gives -1.
     */
    private int readSpriteStat(int key, int spriteIndex, int coordIndex) {
        int[] drawCoords = new int[4];

        switch (key) {
            case 18:
                computeBounds(backgroundSprites2, 16384, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            case 14:
                computeBounds(scaleSprites, 14336, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            case 16:
                computeBounds(footerSprites, 22528, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            case 13:
                computeBounds(bonusSprites, 1025, spriteIndex, 0, drawCoords);
                return drawCoords[coordIndex];
            default:
                return -1;
        }
    }

    /**
     * Adds one game event to the statistics record and writes the record at once; does nothing
     * once saveLoaded is set, as it is when a game ends. Most keys add, some keep a maximum or a
     * minimum, and a failed write opens the error box.
     */
    private void applyRecord(int var, int value) {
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
                // Total amount: 900000 plus 100000 crosses a million, so the millions level and
                // the total level are both checked against the start values.
                valueInt = decodeUtf8(header, 0, 4) + value;
                writeBigEndian(header, 0, valueInt, 4);

                bonus2 = value;
                idx = valueInt / 1000000;
                idx = findIndexBelow(Thresholds.millionsWon, idx);
                if (idx > savedCash) {
                    finished = true;
                }
                idx1 = findIndexBelow(Thresholds.totalWinnings, valueInt);
                if (idx1 > savedHighScore) {
                    finished = true;
                }
                break;
            case 24:
                valueInt = decodeUtf8(header, 24, 4) + value;
                writeBigEndian(header, 24, valueInt, 4);
                int timeVal = findIndexBelow(Thresholds.hoursPlayed, valueInt / 3600);
                if (timeVal > savedTime) {
                    finished = true;
                }
                break;
            case 4:
                valueInt = decodeUtf8(header, 4, 2) + 1;
                writeBigEndian(header, 4, valueInt, 2);

                correctCount++;

                idx = findIndexBelow(Thresholds.questionsAnswered, valueInt);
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

                idx = findIndexBelow(Thresholds.winStreaks, valueInt);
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
                // Keeps the smaller of the stored and new values.
                startMax = value < valueInt ? value : valueInt;
                writeBigEndian(header, 28, startMax, 2);
                break;
            case 22:
                valueInt = decodeUtf8(header, 22, 2);
                valueInt = value > valueInt ? value : valueInt;
                writeBigEndian(header, 22, valueInt, 2);

                idx = findIndexBelow(Thresholds.perfectStreaks, valueInt);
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
        // Opens a bonus-round box and moves to state 111 with menuMode tileRef. Boxes other than 0
        // open only while their buttonHeld flag is set, and the flag is cleared here, so each
        // opens once per permission.
        if (!buttonHeld[tileRef] && tileRef != 0)
            return;
        switch (tileRef) {
            case 7:
                // The in-round menu: chart (103) and hint (104) only while still available, then
                // round info (102), walk away (112) and lock in (109).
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

                confirmBox.setup(30, menuY, 180, 150, getName(127), 1, "", 1, 0, (byte) 0, 2, true, true);
                confirmBox.setButtons(getName(10), getName(16));
                jackpotMenu.setup(30 + confirmBox.borderSize, menuY + confirmBox.choiceHeight + confirmBox.borderSize + 2, 180 - (confirmBox.borderSize << 1), 150 - confirmBox.choiceHeight - (confirmBox.borderSize << 1) - 4, "", activeMenu, menuIndexes, 2, false,
                        false);
                break;
            case 8:
                menuY = centerY(128);
                confirmBox.setup(12, menuY, 216, 128, getName(131), 1, getName(132), 1, 0, (byte) 0, 2, true, true);
                confirmBox.setButtons(getName(12), getName(16));
                break;
            case 0:
                // Round start: markers placed, the round text shown (145 plus the round number,
                // one less past day 10), and the chart, hint, menu and info boxes made available.
                leftX2 = baseLine - positionToPixels(anchorOffsets[0]);
                rightMarkerY = baseLine - positionToPixels(anchorOffsets[1]);
                int l = day - 5 - 1;
                l = day > 10 ? l - 1 : l;
                String localizedText = getName(145 + l);
                messageBox.setText(localizedText, null);
                buttonHeld[6] = true;
                buttonHeld[7] = true;
                buttonHeld[4] = true;
                buttonHeld[12] = true;
                setCaptions(getName(15), null, getName(16), false);
                break;
            case 9:
                updateColors(true);
                updateColors(false);
                messageBox.setText("", null);
                menuY = centerY(128);
                confirmBox.setup(12, menuY, 216, 128, getName(135), 1, getName(136), 1, 0, (byte) 0, 2, true, true);
                confirmBox.setButtons(getName(12), getName(16));
                break;
            case 11:
                updateColors(true);
                updateColors(false);
                messageBox.setText(getName(169), null);
                setCaptions(getName(15), null, getName(16), false);
                break;
            case 4: // chart: a random baseline of bar heights with five peaks raised on it
            {
                menuY = centerY(160);
                confirmBox.setup(12, menuY, 216, 160, getName(128), 1, "", 1, 0, (byte) 0, 2, true, true);
                confirmBox.setButtons(getName(12), getName(16));
                // Chart area inside the box, below a 40-pixel header; chartWidth leaves room for a
                // "100" label.
                int drawX = 12 + confirmBox.borderSize;
                int drawY = menuY + 40 + confirmBox.borderSize + 2;
                int drawW = 216 - (confirmBox.borderSize << 1);
                int drawH = 120 - (confirmBox.borderSize << 1) - 4;

                selectFont(3);
                chartTop = (short) (drawY + 2);
                chartWidth = (short) (drawW - 4);
                chartWidth -= stringWidth("100"); //reserve width of trailing caption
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
                // Baseline: a random walk from 0 that steps by direction plus 0 or 1, turns down
                // above a tenth of the chart height, and every 0 to 6 steps draws a new direction,
                // up when randomSigned(10) is above 1.
                for (int i = 1; i < barHeights.length; i++) {
                    barHeights[i] = (short) absValue(barHeights[i - 1] + direction + randomBelow(random2));

                    if (barHeights[i] > maxPos) {
                        direction = -1;
                    }

                    cntSteps++;
                    if (cntSteps > cntdirChange) {
                        cntdirChange = randomBelow(7);
                        int sod = randomSigned(10);
                        direction = (sod > 1 ? 1 : -1);
                        cntSteps = 0;
                    }
                }

                // Five peaks, 15 to 25 percent of the width wide, centred near the answer: answer
                // 40 on a 150-wide chart centres at 60, moved by up to 36 either way. Heights
                // reach up to four fifths of the chart, less a random part.
                for (int iclusterm = 0; iclusterm < objs.length; iclusterm++) {
                    // peak position, retried until it lies inside the chart
                    short m0;
                    while ((m0 = (short) (xPos * menuWidth / 100 + randomSigned((barValue >> 1) * menuWidth / 100 >> 1))) < 0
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

                    // Sorted rises lead up to the peak and reversed sorted falls lead away; each
                    // peak is merged into the chart by taking the larger height per column.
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
        // The flag is cleared and state 111 entered even when the case did nothing.
        buttonHeld[tileRef] = false;
        state = 111;
        menuMode = tileRef;
        frameTick = 0;
    }

    // Shows the message text for the given message id
    private void showMessage(int t) {
        // Sets the message box text for id t. PHASE_PROMPT picks a text by the score pair, and a
        // pair not listed, such as 0 to 0, leaves the text as it was.
        switch (t) {
            case PHASE_PROMPT:
                if (choiceA == 0 && choiceB == 1)
                    messageBox.setText(getName(137), null);

                if (choiceA == 0 && choiceB == 2)
                    messageBox.setText(getName(138), null);

                if (choiceA == 1 && choiceB == 0)
                    messageBox.setText(getName(139), null);

                if (choiceA == 1 && choiceB == 1)
                    messageBox.setText(getName(140), null);

                if (choiceA == 1 && choiceB == 2)
                    messageBox.setText(getName(141), null);

                if (choiceA == 2 && choiceB == 0)
                    messageBox.setText(getName(142), null);

                if (choiceA == 2 && choiceB == 1)
                    messageBox.setText(getName(143), null);

                if (choiceA == 2 && choiceB == 2)
                    messageBox.setText(getName(144), null);
                break;
            case PHASE_INFO:
                int l = day - 5 - 1;
                // Round information for days 6 on: day 6 shows text 150.
                String localizedText = getName(150 + l);
                messageBox.setText(localizedText, null);
                return;
            case 105:
                messageBox.setText(getName(168), null);
                return;
            // A loss: in a bonus round the text depends on the day, in the qualifier on the
            // player's wins (170 plus choiceA).
            case 106:
                if (day > 5) {
                    switch (day) {
                        case 6:
                            messageBox.setText(getName(160), null);
                            break;
                        case 7:
                            messageBox.setText(getName(161), null);
                            break;
                        case 8:
                            messageBox.setText(getName(162), null);
                            break;
                        case 9:
                            messageBox.setText(getName(163), null);
                            break;
                        case 10:
                            messageBox.setText(getName(164), null);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                messageBox.setText(getName(170 + choiceA), null);
                return;
            case 108:
                return;
            default:
                if (day == 6) {
                    messageBox.setText("", null);
                }
                break;
        }
    }

    /**
     * Plays a sound only while sound is on.
     */
    private void forwardSound(int soundId) {
        if (!soundEnabled2)
            return;
        sound.requestPlay(soundId);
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

        buffer[0] = (byte) gameType;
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

    private void drawBoard(Graphics g) {
        g.setClip(0, 0, IMG_SCRATCH_W, IMG_SCRATCH_H);
        boardSprites[0].draw(g, 0, 0, 0);
        boardSprites[2].draw(g, 0, 0, 0);
        boardSprites[4].draw(g, 0, 0, 0);
        boardSprites[1].draw(g, 0, 0, 0);
        boardSprites[3].draw(g, 0, 0, 0);
        if (dirty[0]) {
            dirty[0] = false;
        }
        if (dirty[1]) {
            Graphics imgg = backBuffer.getGraphics();
            boardSprites[5].draw(imgg, 0, -(boardSprites[5].offsetY), 0);
            dirty[1] = false;
        }
        int tempY1 = boardSprites[0].height + boardSprites[2].height + boardSprites[4].height;

        g.drawImage(backBuffer, 0, tempY1, 0);
        // while blinking, the cursor is hidden for part of every 8 frames
        if (twinkle && (frameTick & 7) < 3) {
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
    // Resources and texts that no other code names.
    private static final short[] LANGUAGE_TABLES = {6144, 6148, 6147, 6145, 6149, 6146};
    private static final int LOADING_BAR_SPRITES = 2049;
    private static final int BANNER_SPRITES = 2050;
    private static final int ICON_SPRITES = 2051;
    private static final int TEXT_EXIT = 13;
    private static final int TEXT_WRITE_FAILED = 20;
    private static final int TEXT_WELCOME = 23;
    private static final int QUESTIONS = 4096;

    public GameScreen(MIDlet midlet) {
        super(midlet);
        instance = this;
        random = new Random();
        shapeTable = new short[5][3];
        offsetTable = new short[10][5];
        this.loadFonts();
        AppConfig.loadConfig();
        this.loadSettings(false);
        this.soundEnabled2 = this.soundEnabled;
        // The language chosen on the first run is kept in record store 10; without it the
        // language menu comes first.
        byte[] language = SpriteGameCanvas.readRecordStore(10);
        this.menuIndex = language == null ? -1 : language[0];
        this.loadNames(LANGUAGE_TABLES[language == null ? 0 : language[0]]);
        Dialog.sprites = this.loadSprites(1032);
        loadingBarSprites = this.loadSprites(LOADING_BAR_SPRITES);
        this.loadBank(2048);
        this.setEnabled(2048, true);
        int[] bounds = new int[4];
        this.computeBounds(loadingBarSprites, 2048, 1, 0, bounds);
        this.loadingBarWidth = (short)bounds[2];
        this.loadingBarHeight = (short)bounds[3];
        bannerSprite = this.loadSprites(BANNER_SPRITES)[0];
        iconSprite = this.loadSprites(ICON_SPRITES)[0];
        this.bannerShown = true;
        this.setMode(33);
    }

    public final void update() {
        this.beginKeyFrame();
        switch(this.mode) {
            case 0:
            case 3:
                this.updateMenu();
                return;
            case 10:
                this.updateGame();
                return;
            case 12:
            case 15:
            case 27:
                this.updateDialog();
                return;
            case 19:
            case 20:
                if(this.phase < 10) {
                    this.phase = this.mode == 19 && this.state != 19 ? this.loadGameStep(this.phase) : this.loadStep(this.phase);
                } else if(this.mode == 20) {
                    bannerSprite = null;
                    this.bannerShown = false;
                    this.setMode(this.menuIndex < 0 ? 3 : 0);
                } else if(this.state == 19) {
                    this.setMode(0);
                } else {
                    this.initLayout();
                    this.sideClipHeight = this.baselineY;
                    this.mode = 10;
                    this.drawScreen(110);
                }
                return;
            case 22:
            case 23:
            case 33:
                // Each splash stays about two seconds, or until a key is pressed.
                if(++this.counter2 > 60 || this.getKeyMask() != 0) {
                    this.clearKeys();
                    this.setMode(this.mode == 33 ? 23 : (this.mode == 23 ? 22 : 20));
                }
                return;
            default:
        }
    }

    private void setMode(int mode) {
        // A second error while its box is up keeps the screen to return to.
        this.previousMode = mode == this.mode ? this.previousMode : this.mode;
        this.mode = mode;
        this.counter2 = 0;
        switch(mode) {
            case 0:
            case 3:
                this.setState(mode);
                if(this.soundEnabled2) {
                    this.sound.requestPlay(0);
                }
                return;
            case 10:
                this.state = 0;
                this.setMode(19);
                return;
            case 12:
                screenUnderBox = 1;
                this.openDialog(TEXT_EXIT, 34, 35);
                return;
            case 15:
                this.openDialog(TEXT_WRITE_FAILED, 12, -1);
                return;
            case 19:
            case 20:
                this.enterScreen(mode);
                this.phase = 0;
                return;
            case 27:
                this.openDialog(TEXT_WELCOME, 12, -1);
                return;
            default:
        }
    }

    // The box of modes 12, 15 and 27, with captions for the two soft keys (-1 for none).
    private void openDialog(int textId, int leftCaption, int rightCaption) {
        this.dialog = this.dialog == null ? new Dialog() : this.dialog;
        this.dialog.setup(20, 100, 200, 120, this.getName(textId), 1, 0, (byte)0, 2, true, true);
        this.dialog.setButtons(this.getName(leftCaption), rightCaption < 0 ? null : this.getName(rightCaption));
        this.pendingName = this.leftCaption;
        this.pendingMessage = this.rightCaption;
        this.setCaptions(null, null, null, false);
    }

    private void updateDialog() {
        if(!this.paused) {
            this.keyCode = this.getKeyMask();
            this.onKeyPressed(this.keyCode);
        }
        if(this.dialog.update()) {
            if(this.confirmPressed || this.backPressed && this.mode == 12) {
                this.counter2 = this.confirmPressed ? 1 : 0;
                this.clearInput();
                this.dialog.showHint(null, null);
            }
            return;
        }
        if(this.mode == 12 && this.counter2 == 1) {
            this.onStateChanged(3);
        } else if(this.mode == 27) {
            this.setMode(0);
        } else {
            // Back to the screen that was under the box, as it was.
            this.mode = this.previousMode;
            this.setCaptions(this.pendingName, null, this.pendingMessage, false);
        }
    }

    // Hidden: the sound is stopped by run(), and a game in play pauses. Shown again: the menu music resumes.
    public void onStateChanged(int event) {
        super.onStateChanged(event);
        if(event == 1 && this.mode == 10) {
            this.checkExit(true);
        } else if(event == 5 && this.soundEnabled2 && this.sound != null && this.mode != 10) {
            this.sound.requestPlay(0);
        }
    }

    private void initResources() {
        if(SpriteGameCanvas.readRecordStore(1) == null) {
            this.resetStats();
        }
    }

    // One frame of the game (mode 10): keys and animations, then the state that drawScreen set up.
    private void updateGame() {
        if(!this.paused) {
            this.keyCode = this.getKeyMask();
            this.onKeyPressed(this.keyCode);
        }
        int delta = this.getFrameDelta();
        ++this.frameTick;
        this.frameTime += delta;
        for(int bone = 13; bone <= 19; ++bone) {
            this.stepAnimation(bone, delta);
        }
        this.updateSides();
        this.animating2 &= this.stepArrowAnimation(0);
        this.exitPending &= this.stepArrowAnimation(1);
        this.centerLit &= this.stepArrowAnimation(2);
        this.stepArrowAnimation(3);
        for(int marker = 0; marker < 3; ++marker) {
            this.decaySlide(marker);
        }
        if(this.state != 32 && this.state != 105 && this.state != 106 && this.state != 108 && this.state != 112
                && (this.state != 111 || this.menuMode != 8)) {
            this.checkExit(false);
        }
        if(AppConfig.demoEnabled && this.state != 21 && this.state != 12 && this.state != 0 && this.state != 36
                && System.currentTimeMillis() - this.timerStart >= AppConfig.demoDuration * 1000L) {
            this.drawScreen(36);
        }
        switch(this.state) {
            case 0:
            case 12:
                // Quit to the menu or exit the game, confirmed over the pause menu.
                if(this.closeDialog.update()) {
                    if(this.confirmPressed || this.backPressed) {
                        this.counter2 = this.confirmPressed ? 1 : 0;
                        this.clearInput();
                        this.closeDialog.showHint(null, null);
                    }
                } else if(this.counter2 == 0) {
                    this.closeDialog.setText("", null);
                    this.closeDialog.setButtons(this.getName(10), this.getName(14));
                    this.state = 21;
                } else {
                    this.saveState();
                    if(this.state == 12) {
                        this.onStateChanged(3);
                    } else {
                        this.leaveGame();
                    }
                }
                return;
            case 7:
                this.helpPanel.update();
                if(this.confirmPressed) {
                    this.drawScreen(100);
                }
                return;
            case 10:
                this.messageBox.update();
                this.updateQuestion();
                return;
            case 21:
                if(this.closeDialog.update() && !this.paused) {
                    this.exitPanel.handleKey();
                    if(this.backPressed) {
                        this.resumeGame();
                    } else if(this.confirmPressed) {
                        this.clearInput();
                        switch(this.exitPanel.getSelectedCode()) {
                            case 0:
                            case 12:
                                this.state = this.exitPanel.getSelectedCode();
                                this.closeDialog.setText(this.getName(TEXT_EXIT), null);
                                this.closeDialog.setButtons(this.getName(34), this.getName(35));
                                return;
                            case 1:
                                this.soundEnabled2 = !this.soundEnabled2;
                                this.exitPanel.setItem(1, this.getName(this.soundEnabled2 ? 46 : 47));
                                if(!this.soundEnabled2) {
                                    this.sound.stopPlayer();
                                }
                                return;
                            default:
                                this.resumeGame();
                        }
                    }
                }
                return;
            case 31:
                // The box that opens the bonus rounds; closing it moves the board aside.
                if(this.confirmBox.update()) {
                    if(this.confirmPressed) {
                        this.clearInput();
                        this.confirmBox.showHint(null, null);
                    }
                    return;
                }
                this.shiftPositions(this.pendingDir);
                this.setKeyState(this.barWidth, false);
                this.drawScreen(10);
                return;
            case 32:
                this.helpPanel.update();
                if(this.confirmPressed || this.backPressed) {
                    boolean again = this.confirmPressed && !AppConfig.demoEnabled;
                    this.clearInput();
                    this.clearSaveSlot(9);
                    if(again) {
                        this.header = null;
                        this.initLayout();
                        this.drawScreen(110);
                    } else {
                        this.leaveGame();
                    }
                }
                return;
            case 36:
                // The demo's time is up: buy, or back to the menu.
                if(this.closeDialog.update() && (this.confirmPressed || this.backPressed)) {
                    boolean buy = this.confirmPressed;
                    this.clearInput();
                    this.clearSaveSlot(9);
                    this.leaveGame();
                    if(buy) {
                        this.openUrl(AppConfig.demoUrl);
                    }
                }
                return;
            case 100:
                // The scale slides down into place while the message is shown.
                this.messageBox.update();
                this.choiceCount = Math.min(this.choiceCount + 8, this.targetScaleY);
                if(this.choiceCount == this.targetScaleY && (this.confirmPressed || this.frameTick > 90)) {
                    this.clearInput();
                    if(this.bonus == 10 && this.action == 102 && this.positionShift != this.pendingDir) {
                        this.drawScreen(31);
                    } else {
                        this.drawScreen(this.bonus);
                    }
                }
                return;
            case 104:
                // The hint box slides in from above.
                this.helpPanel.y = (short)Math.min(this.helpPanel.y + (this.animStepY >> 8), this.enemyDir);
                if(this.confirmPressed) {
                    this.clearInput();
                    this.retypeQuestion();
                    this.state = 111;
                    this.menuMode = 0;
                    this.setCaptions(this.getName(15), null, this.getName(16), false);
                }
                return;
            case 105:
            case 106:
            case 112:
                this.messageBox.update();
                if(this.confirmPressed) {
                    this.drawScreen(32);
                }
                return;
            case 107:
                this.helpPanel.update();
                if(this.confirmPressed) {
                    this.clearInput();
                    this.state = 10;
                    this.secondsLeft = 10;
                    this.progress = 1;
                }
                return;
            case 108:
                this.messageBox.update();
                if(this.confirmPressed || this.backPressed) {
                    this.clearInput();
                    this.clearSaveSlot(9);
                    this.leaveGame();
                }
                return;
            case 109:
                this.updateReveal();
                return;
            case 110:
                // The curtain opens.
                this.timerStep += 1;
                this.bonusA = Math.min(this.bonusA + this.timerStep, 120);
                this.bonusB = Math.min(this.bonusB + this.timerStep, 160);
                if(this.bonusB == 160) {
                    this.drawScreen(this.answered ? 100 : 7);
                }
                return;
            case 111:
                this.messageBox.update();
                this.updateBonusMenu();
                return;
            case 113:
                if(this.confirmPressed || this.frameTick > 45) {
                    this.clearInput();
                    if(this.bonus == 10) {
                        if(this.action == 102) {
                            // the level just won is banked
                            this.setKeyState(this.scrollStep, true);
                            this.answered = true;
                        }
                        this.advanceStep(true);
                        if(this.day > 10) {
                            this.updateTarget();
                        }
                    }
                    this.drawScreen(100);
                }
                return;
            default:
        }
    }

    // A question of the qualifier: the player sets a marker, the computer or the second player the other.
    private void updateQuestion() {
        this.progress += this.getFrameDelta();
        if(this.progress > 1000 && this.secondsLeft > 0) {
            this.progress -= 1000;
            --this.secondsLeft;
            this.startArrowAnimation(3);
        }
        int player = this.gameType == 3 ? this.difficulty : 0;
        boolean locked = player == 0 ? this.currentValue != -1 : this.secondValue != -1;
        if(!locked) {
            this.handleSlideInput(player);
            if(player == 0) {
                this.leftX2 = this.baseLine - this.positionToPixels(this.anchorOffsets[0]);
            } else {
                this.rightMarkerY = this.baseLine - this.positionToPixels(this.anchorOffsets[1]);
            }
            if(this.showDialog || this.secondsLeft == 0) {
                this.showDialog = false;
                this.startArrowAnimation(player);
                if(player == 0) {
                    this.currentValue = this.anchorOffsets[0];
                    this.questionScore = 10 - this.secondsLeft;
                } else {
                    this.secondValue = this.anchorOffsets[1];
                }
                if(this.gameType == 3) {
                    this.drawScreen(player == 0 ? 107 : 109);
                    return;
                }
            }
        }
        if(this.gameType != 3 && this.secondValue == -1) {
            // The computer thinks for a moment, then moves its marker to a guess near the answer.
            if(this.curTime == 50) {
                this.enemyDir = Math.max(this.minPos, Math.min(this.maxPos, this.xPos + randomBelow(31) - 15));
                this.speed[1] = 16;
            }
            if(--this.curTime < 0) {
                boolean up = this.anchorOffsets[1] < this.enemyDir;
                this.advanceSlide(up, 1);
                if(up ? this.anchorOffsets[1] >= this.enemyDir : this.anchorOffsets[1] <= this.enemyDir) {
                    this.anchorOffsets[1] = this.enemyDir;
                }
                this.rightMarkerY = this.baseLine - this.positionToPixels(this.anchorOffsets[1]);
                if(this.anchorOffsets[1] == this.enemyDir || this.secondsLeft == 0) {
                    this.secondValue = this.anchorOffsets[1];
                    this.startArrowAnimation(1);
                }
            }
        }
        if(this.currentValue != -1 && this.secondValue != -1) {
            this.drawScreen(109);
        }
    }

    // The answer marker rises past the answer, settles on it, and the result is kept for a moment.
    private void updateReveal() {
        if(this.revealDelay > 0) {
            this.revealDelay = this.confirmPressed ? 0 : this.revealDelay - 1;
            return;
        }
        int top = Math.min(this.enemyDir, this.maxPos);
        if(!this.answerLocked) {
            this.advanceSlide(true, 2);
            if(this.anchorOffsets[2] >= top) {
                this.anchorOffsets[2] = top;
                this.answerLocked = true;
            }
        } else {
            this.advanceSlide(false, 2);
            if(this.anchorOffsets[2] <= this.xPos) {
                this.anchorOffsets[2] = this.xPos;
                this.startArrowAnimation(2);
                this.startAnimation(16, 22528, this.choiceA);
                this.startAnimation(17, 22528, 4 + this.choiceB);
                this.resultStartTime = this.frameTime;
                this.drawScreen(113);
            }
        }
        this.delta = this.baseLine - this.positionToPixels(this.anchorOffsets[2]);
        if(this.action == 101) {
            this.curveY = this.delta;
        }
    }

    // A bonus round: the bracket is placed (menu mode 0), then the in-game menu (7), the chart (4) or the round info (12).
    private void updateBonusMenu() {
        if(this.menuMode == 0) {
            this.handleSlideInput(0);
            this.currentValue = this.anchorOffsets[0];
            this.leftX2 = this.baseLine - this.positionToPixels(this.anchorOffsets[0]);
            // the round text is shown for a few seconds, then the question again
            if(this.frameTick == 200) {
                this.retypeQuestion();
            }
            if(this.showDialog) {
                this.showDialog = false;
                this.buttonHeld[7] = true;
                this.setScreen2(7);
            }
            return;
        }
        if(!this.confirmBox.update() || this.paused || !this.confirmPressed && !(this.menuMode == 8 && this.backPressed)) {
            if(this.menuMode == 7 && !this.paused) {
                this.jackpotMenu.handleKey();
            }
            return;
        }
        // OK in the walk-away box (8) confirms it; its right key, like OK in the other boxes, goes back to the bracket
        int code = this.menuMode == 7 ? this.jackpotMenu.getSelectedCode() : (this.menuMode == 8 && this.confirmPressed ? 8 : 0);
        this.clearInput();
        this.menuMode = 0;
        this.setCaptions(this.getName(15), null, this.getName(16), false);
        switch(code) {
            case 102:
                this.setScreen2(12);
                return;
            case 103:
                this.setScreen2(4);
                return;
            case 104:
                this.buttonHeld[6] = false;
                this.drawScreen(104);
                return;
            case 109:
                this.currentValue = this.anchorOffsets[0];
                this.drawScreen(109);
                return;
            case 8:
                this.drawScreen(112);
                return;
            case 112:
                this.buttonHeld[8] = true;
                this.setScreen2(8);
                return;
            default:
                this.retypeQuestion();
        }
    }

    private void resumeGame() {
        this.clearInput();
        this.markAllDirty();
        this.state = this.ability;
        this.frameTick = this.savedState;
        this.setCaptions(this.pendingName, null, this.pendingMessage, false);
    }

    // Back to the menu through the loading screen.
    private void leaveGame() {
        this.sound.release();
        this.drawScreen(19);
        this.setMode(19);
    }

    // The game's resources, one step a frame while the loading bar fills (mode 19).
    private int loadGameStep(int phase) {
        switch(phase) {
            case 0:
                byte[] save = SpriteGameCanvas.readRecordStore(9);
                this.gameType = save == null ? this.bonusMode : save[0];
                this.sound.release();
                this.sound = new SoundPlayer(this, 6);
                for(int track = 1; track <= 5; ++track) {
                    this.sound.loadTrack(track, 3072 + track, 1, 0);
                }
                this.anchorOffsets = new int[3];
                this.animini = new int[3];
                this.animindex = new int[3];
                this.speed = new int[3];
                this.sidesIni = new byte[2];
                this.sidesSet = new byte[2];
                this.anim_last = new byte[2];
                this.sideAnimDone = new boolean[2];
                this.sidePending = new boolean[2];
                this.sideRandomPlaying = new boolean[2];
                return 1;
            case 1:
                backgroundSprites2 = this.loadAnimatedSprites(18);
                scaleSprites = this.loadAnimatedSprites(14);
                return 2;
            case 2:
                frameSprites = this.loadAnimatedSprites(15);
                footerSprites = this.loadAnimatedSprites(16);
                return 3;
            case 3:
                boardSprites = this.loadSprites(1029);
                this.backBuffer = Image.createImage(240, boardSprites[5].height);
                this.boardHeight = boardSprites[5].height >> 2;
                digits = this.loadSprites(1030);
                smallDigits = this.loadSprites(1034);
                return 4;
            case 4:
                barFrames = this.loadSprites(1036);
                chipFrames = this.loadSprites(1037);
                cornerSprites = this.loadSprites(1038);
                iconRowSprites = this.loadSprites(1040);
                return 5;
            case 5:
                this.loadBank(1024);
                arrowFrames = this.loadSprites(1027);
                this.loadBank(1025);
                bonusSprites = this.loadSprites(1028);
                return 6;
            case 6:
                leftColumnFrames = this.buildSides(this.gameType == 3 ? 3 : 2, 0);
                return 7;
            case 7:
                rightColumnFrames = this.buildSides(this.gameType == 3 ? 4 : 5, 1);
                return 8;
            case 8:
                // Questions "text?answer", one a line; the game asks entries 1..cycleLength.
                this.questions = this.copyChunk(QUESTIONS + LANGUAGE_TABLES[this.menuIndex] - LANGUAGE_TABLES[0]);
                for(this.cycleLength = 0; this.readEntry(this.questions, this.cycleLength + 1).length() > 0; ++this.cycleLength) {
                }
                return 9;
            case 9:
                this.header = null;
                return 10;
            default:
                return 10;
        }
    }
}
