public final class GameScreen extends SpriteGameCanvas implements Callbacks
{
    // fields

    public static GameScreen instance;

    private int		elapsed;
    private int		introPhase;
    private String	playerName;
    private String	footerText;
    private String	pendingName;
    private String	pendingMessage;
    private boolean	initialized = false;
    private int		menuIndex;
    private int		backdropOffset;
    private int		playerLives;
    private boolean	roundOver;
    private int		idleFrames;
    private int		buttonPressed;
    private int		screenEnterDelay;
    private int		currentPlayer;
    private int		frameTick;
    private static Sprite[]	digitSprites;
    private int		savedState;
    private int		movingRight;
    private int		bonus;
    private int		state;
    private int		xPos;
    private int		day;
    private int		cycle;
    private int		progress;
    private int[]	anchorOffsets;
    private int[]	anchorVelocities;
    private int		choiceCount;
    private int		baseLine;
    private int		minPos;
    private int		maxPos;
    private int		elapsedMin;
    private int		elapsedSec;
    private int		timerStep;
    private boolean	rectsDirty;
    private int		resultPixel;
    private int		focusedField;
    private int		curveY;
    private boolean	answerLocked;
    private int		targetPixel;
    private int		barWidth;
    private int		action;
    private int		lastSegJ;
    private int		lastTopY;
    private int		enemyDir;
    private int		curTime;
    private int		barOffset;
    private long	frameTime;
    private long	idleSince;
    private int[]	anchorTimers;
    private int		markerOffset;
    private boolean	introShown;
    private boolean	gameFinished;
    private boolean	awaitingAnswer;
    private Dialog	closeDialog;
    private Dialog	gameDialog;
    private Dialog	helpPanel;
    private Dialog	confirmBox;
    private int		lastTick;
    private int[]	anchorSpeeds;
    private boolean	showDialog;
    private long	timerStart;
    private long	resultStartTime;
    private boolean	answered;
    private boolean	resultShown;
    private int		bonus2;
    private int		correctCount;
    private int		counterC;
    private int		closeTime;
    private int		posY;
    private int		answerKey;
    private int		firstScore;
    private int		secondScore;
    private boolean	exitGameFlag;
    private boolean	skipRequested;
    private boolean	pauseRequested;
    private String	activeMessage;
    private int		winStreak;
    private int		perfectStreak;
    private int		questionScore;
    private byte[]	imageBytes;
    private int		scrollDir;
    private byte[]	readSaveFile;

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

    private int		revealDelay;
    private int		targetShift;

    /**
     * Switches to the given screen state and sets up its dialogs and counters.
     */
    private void drawScreen(int iState) {

	frameTick = iState != 21 ? 0 : frameTick;

	state = iState;

	loadAssets();
	markAllDirty();
	switch(iState) {


	    case 7: {
		helpPanel.open(24, centerY(112), 192, 112, getName(180), 1, 0, (byte)0, 2, false, true);
		setCaptions(getName(15), null, getName(16), false);
		break;
	    }

	    case 10:
        	    System.out.println("currentQuestion = "+day + "  ->>>id=" + cycle);
        	    String question = readEntry(imageBytes, cycle);
        	    lastSegJ 		= -1;
        	    lastTopY 		= -1;
        	    focusedField 		= baseLine - positionToPixels(0);
        	    curveY 	= baseLine - positionToPixels(0);
        	    barOffset 		= 10;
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
        	    gameDialog.setText(activeMessage, null);
        	    applyRecord(4, 1);
        	    updateColors(true);
        	    updateColors(false);
        	    currentPlayer = 0;
        	    progress = 1;
        	    curTime = 50;
        	    markerOffset = digitSprites[0].height >> 1;
        	    showDialog = false;
        	    exitGameFlag = false;
        	    pauseRequested = false;
        	    skipRequested = false;
        	    setCaptions(null, null, getName(16), false);
        	    if (movingRight == 3){
        		currentPlayer=-1;
        		drawScreen(107);
        	    }
        	    else if(action==102){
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
        	    introPhase=0;
        	    break;

	    case 21:
		pendingName = playerName;
		pendingMessage = footerText;
		savedState = frameTick;
		closeDialog.setText("", null);
		closeDialog.setButtons(getName(10), getName(14));
		break;

	    case 32: {
		closeTime = correctCount - counterC;
		String msg = getName(119) + '\n';
		msg += getName(111) + '\n';
		msg += getName(120) + '\n';
		msg += getName(113) + '\n';
		msg += getName(114) + '\n';
		msg += getName(121) + '\n';
		msg += getName(112) + '\n';
		msg += getName(122);
		helpPanel.open(6, 80, 228, 160, getName(178), 0, msg, 0, 0, (byte)0, 2, true, true);
		if(AppConstants.backKeyBlocked){
		    helpPanel.setButtons(getName(12), null);
		} else{
		    helpPanel.setButtons(getName(18), getName(19));
		}
		if(readSaveFile==null)
		    readSaveFile = SpriteGameCanvas.readRecordStore(1);
		String msgtmp = null;
		msg = getName(124) + formatPoint(bonus2) + '\n';
		msgtmp = getName(124) + formatPoint(decodeUtf8(readSaveFile, 0, 4));
		msg += msgtmp + '\n';
		msg += Integer.toString(correctCount) + '\n';
		msg += Integer.toString(counterC) + '\n';
		msg += Integer.toString(closeTime) + '\n';
		msg += Integer.toString(decodeUtf8(readSaveFile, 10 , 2)) + '\n';
		msg += Integer.toString(decodeUtf8(readSaveFile, 4 , 2)) + '\n';
		msgtmp = getName(124) + formatPoint(decodeUtf8(readSaveFile, 34, 4));
		msg += msgtmp;
		setKeyState(answerKey, false);
		confirmBox.layoutLocked = true;
		confirmBox.open(6 + helpPanel.border, 80 + helpPanel.border,
			228 - (helpPanel.border << 1) - 2, 160 - (helpPanel.border << 1), "", 0, msg, 2, 0, (byte)0, 2, false, false);
		confirmBox.layoutLocked = false;
		break;
	    }

	    case 36:
		closeDialog.setText(getName(AppConstants.introTitle)+ "\n\n" + getName(AppConstants.introBody) , null);
		closeDialog.setButtons(getName(AppConstants.okLabel), getName(AppConstants.cancelLabel));
		break;

	    case 100:
		showMessage(bonus);
		barOffset = 0;
		posY = choiceCount > 0 ? baseLine : 0;
		scrollDir = 1;
		rectsDirty = false;
		updateColors(true);
		updateColors(false);
		break;

	    case 104: {
		introShown = true;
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
		animX = (240 - animW) >> 1;
		animY = (320 - animH) >> 1;
		animating3 = true;
		animStepY = (animY << 8) / 12;
		animStepX = (animX << 8) / 12;
		animStepW = (animW << 8) / 12;
		animStepH = (animH << 8) / 12;
		helpPanel.open(animX, animY, animW, animH, Integer.toString(enemyDir) + "%", 1, 0, (byte)0, 2, false, true);
		helpPanel.marginLeft = 0;
		helpPanel.marginTop = 0;
		helpPanel.marginRight = 0;
		helpPanel.marginBottom = 0;
		enemyDir = helpPanel.slideOffset;
		// start the box above the screen so it slides in
		helpPanel.slideOffset = (short) -animH;
		setCaptions(getName(15), null, getName(16), false);
		break;
	    }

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
		gameFinished = true;
		resultShown = true;
		updateColors(true);
		updateColors(false);
		roundOver = true;
		break;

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
			focusedField = -100;
			curveY = -100;
			setCaptions(getName(12), null, null, false);
			break;
		}
		forwardSound(5);
		gameFinished = true;
		resultShown = true;
		updateColors(true);
		updateColors(false);
		roundOver = true;
		break;

	    case 107: {
		gameDialog.reset();
		showDialog = false;
		anchorOffsets[0] = 0;
		anchorOffsets[1] = 0;
		anchorOffsets[2] = 0;
		anchorVelocities[0] = 0;
		anchorVelocities[1] = 0;
		anchorVelocities[2] = 0;
		anchorSpeeds[0] = 0;
		anchorSpeeds[1] = 0;
		anchorSpeeds[2] = 0;
		anchorTimers[0] = 0;
		anchorTimers[1] = 0;
		anchorTimers[2] = 0;
		barOffset = 0;
		// hand the turn to the other player
		currentPlayer = currentPlayer == 0 ? 1 : 0;
		String msg = currentPlayer == 1 ? getName(81) + " 2" : getName(81) + " 1";
		msg = msg + " " + getName(84);
		helpPanel.setText(msg, null);
		helpPanel.setButtons(getName(12), getName(16));
		enterPhase(3);
		break;
	    }

	    case 108: {
		roundOver = true;
		String msg = firstScore > secondScore ? getName(81) + " 1" : getName(81) + " 2";
		msg = msg + " " + getName(83);
		helpPanel.setText(msg, null);
		forwardSound(4);
		updateColors(true);
		updateColors(false);
		focusedField = -100;
		curveY = -100;
		gameDialog.setText(getName(173), null);
		gameDialog.setButtons(null, getName(19));
		break;
	    }

	    case 109: {
		anchorOffsets[2] = minPos;
		targetPixel = baseLine - positionToPixels(anchorOffsets[2]);
		markerOffset = digitSprites[0].height >> 1;
		enemyDir = xPos + 6 + (randomBelow(12) >> 1);
		anchorSpeeds[0] = 0;
		anchorSpeeds[1] = 0;
		anchorSpeeds[2] = 32;
		revealDelay = 100;
		setCaptions(null, null, getName(16), false);
		updateColors(true);
		int playerWon = 0;
		if (action == 101) {
		    if (absValue(xPos - lastSegJ) == absValue(xPos - lastTopY)) {
			day = day > 0 ? day - 1 : day;
			winStreak = 0;
		    } else if (absValue(xPos - lastSegJ) < absValue(xPos - lastTopY)) {
			winStreak++;
			firstScore++;
			playerWon = 1;
		    } else {
			secondScore++;
			winStreak = 0;
		    }
		    if (firstScore == 3 || secondScore == 3) {
			day = 5;
		    }
		    resultPixel = baseLine - positionToPixels(anchorOffsets[2]);
		    rectsDirty = true;
		    bonus = 10;
		    switch (movingRight) {
			case 0:
			    if (absValue(xPos - lastSegJ) <= 5) {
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
				if (secondScore > firstScore) {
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
		    if (day == 10) {
			enemyDir = minPos + absValue(maxPos - minPos - 1);
			targetShift = 0;
			if (enemyDir == xPos) {
			    enemyDir = xPos - 5;
			    enemyDir = enemyDir < minPos ? enemyDir + 10 : enemyDir;
			}
			System.out.println("targetPos = " + enemyDir);
		    }
		    if (xPos <= lastSegJ && xPos >= lastSegJ - barWidth) {
			bonus = 10;
			winStreak++;
			if (absValue(xPos - (lastSegJ - (barWidth >> 1))) <= 5) {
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

	    case 110:
		elapsedMin = 0;
		elapsedSec = 0;
		timerStep = 1;
		timerStart = System.currentTimeMillis();
		showDialog = false;
		if (answered) {
		    gameDialog.setText("", null);
		}
		break;

	    case 112:
		applyRecord(20, winStreak);
		applyRecord(22, perfectStreak);
		applyRecord(18, 1);
		switch (day) {
		    case 6:
			gameDialog.setText(getName(155), null);
			applyRecord(0, 100);
			applyRecord(12, 100);
			applyRecord(34, 100);
			helpPanel.setText("", null);
			setKeyState(100, true);
			break;
		    case 7:
			gameDialog.setText(getName(156), null);
			applyRecord(0, 1000);
			applyRecord(12, 1000);
			applyRecord(34, 1000);
			helpPanel.setText("", null);
			setKeyState(40, true);
			break;
		    case 8:
			gameDialog.setText(getName(157), null);
			applyRecord(0, 10000);
			applyRecord(12, 10000);
			applyRecord(34, 10000);
			helpPanel.setText("", null);
			setKeyState(30, true);
			break;
		    case 9:
			gameDialog.setText(getName(158), null);
			applyRecord(0, 100000);
			applyRecord(12, 100000);
			applyRecord(34, 100000);
			helpPanel.setText("", null);
			setKeyState(20, true);
			break;
		    case 10:
			gameDialog.setText(getName(159), null);
			applyRecord(0, 1000000);
			applyRecord(12, 1000000);
			applyRecord(34, 1000000);
			helpPanel.setText("", null);
			setKeyState(10, true);
			break;
		    default:
			setKeyState(-1, false);
			gameDialog.setText("", null);
			break;
		}
		setKeyTarget(0, 32);
		setKeyTarget(1, 36);
		setCaptions(getName(12), null, null, false);
		forwardSound(4);
		gameFinished = true;
		resultShown = true;
		updateColors(true);
		updateColors(false);
		roundOver = true;
		break;

	    default:
		break;
	}
    }
}
