import javax.microedition.lcdui.Graphics;

/**
 * Main game screen.
 */
public final class GameScreen extends SpriteGameCanvas implements Callbacks {

	// ===================================================================
	//  FIELDS
	// ===================================================================

	public static GameScreen instance;
	private int counterE;
	private int bonusMode;
	private int counterA;
	private static short[][] shapeTable;
	private boolean showShapes = false;
	private int backdropOffset;
	public static Sprite[] fonts;
	private boolean soundEnabled2;
	private int yPos;
	private int menuIndex;
	private static int nameHash;
	private boolean roundOver;
	private int lives;
	private int level;
	private int answerIndex;
	private int difficulty;
	private short baseX;
	private short baseY;
	private short[] labelX;
	private String[] labels2;
	private boolean confirmed2;
	private boolean hideBanner;
	private static Sprite[] hudRight;
	private byte[] focusRing;
	private static Sprite[] buttonSprites;
	private short[] buttonX;
	private short baseY2;
	private boolean hasBonus;
	private boolean confirmPending;
	private static int blinkCounter;
	static int debugCounter = 0;
	static boolean active = true;
	private static String cachedText;
	private static char[] charBuffer2;
	private byte[] cooldownA;
	private static Sprite[] barFrames;
	private static Sprite[] axisLabelSprites;
	private int hp;
	private int bonus;
	private int state;
	private int day;
	private int cycle;
	private int[] anchorOffsets;
	private int[] answerPositions;
	private int leftX;
	private int rowHeight;
	private int centerX;
	private int choiceCount;
	private short activeKey;
	private int baseLine;
	private int minPos;
	private int maxPos;
	private int stepValue;
	private int rowHeight2;
	private int valueRange;
	private boolean dirty2;
	private int curveTargetY;
	private int leftArrowX;
	private int leftX2;
	private int rightArrowX;
	private int markerX2;
	private int iconX;
	private int iconY;
	private int iconX2;
	private int cursorY2;
	private int frameX;
	private int delta;
	private int barWidth;
	private int action;
	private int currentValue;
	private int focusB;
	private int comboCount;
	private int[] answerState;
	private int cursorBottom;
	private int menuTop;
	private int menuBottom;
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
	private int[] answerErrors;
	private int idleCount;
	private long elapsedMs;
	private boolean answered;
	private boolean saveLoaded;
	private boolean[] buttonHeld;
	private int bonus2;
	private int correctCount;
	private int counterC;
	private int counterD;
	private static Sprite[] cornerSprites;
	private static Sprite[] arrowSprites;
	private static Sprite[] backgroundSprites2;
	private static Sprite[] hudIcons;
	private static Sprite[] arrowFrames;
	private static Sprite[] frameSprites;
	private static Sprite[] iconRowSprites;
	private int lastShift;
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
	private int halfHeight;
	private int buttonY;
	private int buttonHeight;
	private int cycleLength;
	private int curR = 1;
	private int curG = 2;
	private int curB = 3;
	private int rowNormalC = 4;
	private int rowNormalD = 5;
	private int rowBonusB = 6;
	private int colorFrom = 10;
	private int colorTo = 11;
	private int[][] colorTable = new int[12][6];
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



	private void drawMenu(Graphics g) {
		selectChunk(1);
		drawAnimation(g, buttonSprites, 8, baseX, baseY, 0);
		if (!confirmed2) {
			g.setClip(baseX + buttonSprites[0].areaX - 5, baseY + buttonSprites[0].areaY, buttonSprites[0].areaWidth + 6, buttonSprites[0].areaHeight);
			if (cachedText == null) {
				cachedText = getName(Settings.currentLabelId);
			}
			for (int i = 0; i < focusRing.length; i++) {
				if (labels2[focusRing[i]].equals(cachedText)) {
					if ((blinkCounter++) % 20 > 10) {
						drawString(g, labels2[focusRing[i]].toUpperCase(), labelX[focusRing[i]], buttonX[i] + baseY2, 0);
					}
					if (blinkCounter == 20) {
						blinkCounter = 0;
					}
				} else if (findStringId(labels2[focusRing[1]].toUpperCase()) > buttonSprites[0].areaWidth) {
					// A label wider than the area scrolls back and forth
					if (menuIndex == 1) {
						debugCounter = 0;
					}
					drawString(g, labels2[focusRing[1]].toUpperCase(), baseX + buttonSprites[0].areaX - debugCounter, buttonX[i] + baseY2, 0);
					if (active) {
						if (++debugCounter >= (findStringId(labels2[focusRing[1]].toUpperCase()) - buttonSprites[0].areaWidth)) {
							debugCounter = findStringId(labels2[focusRing[1]].toUpperCase()) - buttonSprites[0].areaWidth;
							active = false;
						}
					} else if (!active && --debugCounter <= 0) {
						debugCounter = 0;
						active = true;
					}
				} else {
					drawString(g, labels2[focusRing[i]].toUpperCase(), labelX[focusRing[i]], buttonX[i] + baseY2, 0);
				}
			}
			g.setClip(0, 0, 240, 320);
			if (!hideBanner) {
				final int x = baseX + (buttonSprites[0].width >> 1);
				final int y = baseY + (buttonSprites[0].height - buttonSprites[0].areaHeight >> 1);
				fonts[0].draw(g, x, y, 0);
				final int y2 = y + buttonSprites[0].areaHeight;
				fonts[1].draw(g, x, y2, 0);
			}
		}
		if (confirmPending) {
			drawAnimation(g, hudRight, 20, baseX, baseY, 0);
		}
		if (Settings.showHint && lives == 0) {
			selectChunk(3);
			if (charBuffer2 == null) {
				charBuffer2 = getName(Settings.hintTextId).toCharArray();
			}
			super.smallFont.drawChars(g, charBuffer2, 0, charBuffer2.length, 240 - super.smallFont.charsWidth(charBuffer2, 0, charBuffer2.length) >> 1, 168, 20);
		}
	}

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

	private void initLayout() {
		this.anchorOffsets[0] = 0;
		this.anchorOffsets[1] = 0;
		this.anchorOffsets[2] = 0;
		this.answerPositions[0] = 0;
		this.answerPositions[1] = 0;
		this.answerPositions[2] = 0;
		this.answerState[0] = 0;
		this.answerState[1] = 0;
		this.answerState[2] = 0;
		this.answerErrors[0] = 0;
		this.answerErrors[1] = 0;
		this.answerErrors[2] = 0;
		this.bonus2 = 0;
		this.correctCount = 0;
		this.counterC = 0;
		this.counterD = 0;
		for (int i = 0; i < this.colorTable[0].length; ++i) {
			this.colorTable[this.colorFrom][i] = 16777118;
			this.colorTable[this.colorTo][i] = 16777118;
			this.colorTable[this.curR][i] = '\uff00';
			this.colorTable[this.curG][i] = '\uff00';
			this.colorTable[this.curB][i] = '\u9e00';
			this.colorTable[this.rowNormalC][i] = '\uff00';
			this.colorTable[this.rowNormalD][i] = '\uff00';
			this.colorTable[this.rowBonusB][i] = '\u9e00';
		}
		if (this.cooldownA[0] == 0) {
			this.startAnimation(4, 13312, 0);
		} else {
			this.startAnimation(5, 13313, 0);
		}
		if (this.cooldownA[1] == 0) {
			this.startAnimation(6, 13312, 0);
		} else {
			this.startAnimation(7, 13313, 0);
		}
		this.buttonHeld = new boolean[13];
		this.cycle = randomBelow(this.cycleLength) + 1;
		this.day = 1;
		this.leftArrowX = 120 - GameScreen.frameSprites[1].width - GameScreen.arrowSprites[1].width + (GameScreen.arrowSprites[1].width >> 2);
		this.rightArrowX = 120 + GameScreen.arrowSprites[2].width - (GameScreen.arrowSprites[2].width >> 2);
		this.frameX = 240 - GameScreen.frameSprites[3].width >> 1;
		this.awaitingAnswer = false;
		this.leftX = this.readSpriteStat(14, 0, 2);
		final short height = GameScreen.axisLabelSprites[0].height;
		this.rowHeight = this.readSpriteStat(14, 0, 3) - (height << 2);
		this.labelOffset = this.rowHeight + height;
		this.choiceCount = GameScreen.backgroundSprites2[2].height;
		this.baseLine = this.choiceCount + this.rowHeight + height;
		this.centerX = 240 - this.leftX >> 1;
		this.activeKey = (short) this.choiceCount;
		this.menuTop = 60;
		this.menuBottom = 180;
		this.clipHeight = this.choiceCount + this.readSpriteStat(14, 0, 3);
		this.minPos = 0;
		this.maxPos = 100;
		this.valueRange = this.maxPos - this.minPos;
		this.stepValue = this.valueRange / 10;
		this.rowHeight2 = this.rowHeight / 10;
		this.iconX = 60 - (GameScreen.iconRowSprites[0].width >> 1);
		this.iconY = this.choiceCount + this.readSpriteStat(14, 0, 3) - GameScreen.iconRowSprites[0].height;
		this.iconX2 = 180 - (GameScreen.iconRowSprites[0].width >> 1) + GameScreen.iconRowSprites[0].width;
		this.cursorY2 = this.iconY;
		this.cursorBottom = this.iconY + 8;
		this.hudFlag = 0;
		this.baselineY = this.choiceCount + this.readSpriteStat(14, 0, 3) - GameScreen.hudIcons[1].height;
		this.screenRight = 320 - this.backdropOffset;
		this.buttonHeight = GameScreen.arrowFrames[0].width << 1;
		this.buttonY = 240 - 10 * this.buttonHeight >> 1;
		this.bottomMargin = 320 - (GameScreen.cornerSprites[2].height << 1);
		this.halfHeight = this.readSpriteStat(18, 0, 3) >> 1;
		this.buttonY = 240 - this.buttonHeight - 8;
		this.leftButtonX = 113 - GameScreen.cornerSprites[2].width;
		this.reelMax = 127;
		final int yPos = this.screenRight - (this.choiceCount + this.readSpriteStat(14, 0, 3));
		final int xPos = this.screenRight - yPos + 2;
		(this.messageBox = new Dialog()).setup(8, xPos, 224, yPos, getName(130), 1, 1, (byte) -1, 2, false, false);
		this.messageBox.setActive(true);
		final int centerY = this.centerY(48);
		(this.helpPanel = new Dialog()).setup(32, centerY, 176, 48, "PLAYER LEFT TURN", 1, 0, (byte) 0, 2, true, true);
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
		(this.exitPanel = new Menu()).setup(32 + this.closeDialog.border, 104 + this.closeDialog.border, 176 - (this.closeDialog.border << 1), 112 - (this.closeDialog.border << 1), null, array, array2, 2, false, false);
		this.confirmBox = new Dialog();
		this.jackpotMenu = new Menu();
		this.confirmBox.setupWithValue(30, 104, 180, 112, "Power Of 10", 1, "$1000", 0, 0, (byte) 0, 2, true, true);
		this.roundOver = false;
		this.animating = false;
		this.animating2 = false;
		this.exitPending = false;
		this.centerLit = false;
		this.dirty2 = false;
		this.answered = false;
		this.saveLoaded = false;
		this.chartHidden = false;
		this.choiceA = 0;
		this.choiceB = 0;
		this.lastShift = 0;
		this.curveTargetY = this.choiceCount + this.readSpriteStat(14, 0, 3);
		this.action = 101;
		this.barWidth = 0;
		this.currentValue = -1;
		this.focusB = -1;
		this.leftX2 = -100;
		this.markerX2 = -100;
		this.delta = -100;
		this.comboCount = 0;
		this.finished = false;
		this.choiceCount -= this.baseLine;
		this.lastTopY = 0;
		this.idleCount = 0;
		this.elapsedMs = 0L;
		this.choiceC = 0;
		this.lengthB = 0;
		this.bestScore = 0;
		this.pendingDir = 240 - GameScreen.barFrames[3].width - this.leftX - this.centerX;
		this.bonus = 10;
		this.forwardSound(2);
		this.setCaptions(null, null, null, false);
		this.setSideValue(0, 32);
		this.setSideValue(1, 36);
		this.startAnimation(18, 16384, 0);
		this.setKeyState(-1, false);
		final byte[] recordStore = SpriteGameCanvas.readRecordStore(1);
		this.savedCash = parseIntOr(Callbacks.STAT_CASH, decodeUtf8(recordStore, 0, 4) / 1000000);
		this.savedHighScore = parseIntOr(Callbacks.STAT_HIGH_SCORE, decodeUtf8(recordStore, 0, 4));
		this.savedDifficulty = parseIntOr(Callbacks.STAT_DIFFICULTY, decodeUtf8(recordStore, 4, 2));
		this.savedLevel = parseIntOr(Callbacks.STAT_LEVEL, decodeUtf8(recordStore, 20, 2));
		this.savedSpeed = parseIntOr(Callbacks.STAT_SPEED, decodeUtf8(recordStore, 22, 2));
		this.savedTime = parseIntOr(Callbacks.STAT_TIME, decodeUtf8(recordStore, 24, 4)) / 3600;
		// Restore a saved session, if one exists
		if (SpriteGameCanvas.readRecordStore(9) != null) {
			final byte[] recordStore2 = SpriteGameCanvas.readRecordStore(9);
			this.hp = recordStore2[0];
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
		this.startAnimation(16, 22528, 0 + this.choiceA);
		this.startAnimation(17, 22528, 4 + this.choiceB);
	}

}
