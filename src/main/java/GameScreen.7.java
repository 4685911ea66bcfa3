import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements ScreenHandler {
	private int stepCounter;
	private int delayCounter;
	private static short[][] frameTable;
	private boolean initialized = false;
	private int cursor;
	public static Sprite[] navArrows;
	private int timerValue;
	private static int globalTick;
	private int pauseTicks;
	private int activeSide;
	private int frameTick;
	private static Sprite[] leftColumnFrames;
	private static Sprite[] rightColumnFrames;
	private byte[] columnIndexes;
	private static Sprite[] backgroundFrames;
	private static Sprite[] digitSprites;
	private static Sprite[] smallDigits;
	private static Sprite[] bonusSprites;
	private int answerMode;
	private int state;
	private int day;
	private int cycle;
	private int[] anchorOffsets;
	private int scaleWidth;
	private int scaleX;
	private int scaleY;
	private short targetScaleY;
	private int baseLine;
	private int minPos;
	private int maxPos;
	private int stepValue;
	private int labelSpacing;
	private int valueRange;
	private int bonusA;
	private int bonusB;
	private boolean animating;
	private int curveY;
	private int curveTargetY;
	private int leftMarkerX;
	private int leftX2;
	private int rightMarkerX;
	private int rightMarkerY;
	private boolean animating5;
	private int pointerX;
	private int pointerY;
	private int pointerX2;
	private int pointerY2;
	private int centerLeft;
	private int delta;
	private int barWidth;
	private int lastTarget;
	private int action;
	private int currentValue;
	private int secondValue;
	private int ability;
	private int columnY;
	private int leftColumnX;
	private int rightColumnX;
	private int baselineY;
	private boolean leftBlink;
	private boolean rightBlink;
	private boolean chartHidden;
	private TextPanel closeDialog;
	private TextPanel messageBox;
	private TextPanel helpPanel;
	private TextPanel confirmBox;
	private boolean inputLocked;
	private boolean fadeFlag;
	private int menuMode;
	private boolean[] keyStates;
	private static Sprite[] buttonSprites;
	private static Sprite[] scaleSprites;
	private static Sprite[] chipFrames;
	private static Sprite[] frameSprites;
	private static Sprite[] arrowFrames;
	private static Sprite[] barFrames;
	private static Sprite[] pointerSprites;
	private static Sprite[] footerSprites;
	private int lastAnswer;
	private int scrollStep;
	private boolean animating2;
	private boolean exitPending;
	private boolean centerLit;
	private String answerKey;
	private int leftButtonX;
	private int reelMax;
	private int bottomMargin;
	private int cycleLength;
	private int colorRow = 1;
	private int boardHeight;
	private int bonusCount;
	private int labelOffset;
	private MenuPanel exitPanel;
	private MenuPanel jackpotMenu;
	private short chartWidth;
	private short chartTop;
	private short chartHeight;
	private short[] barHeights;
	private short barWidth4;
	private short gapInterval;
	private short barY;
	private short barX;
	private byte barMode;
	private short barMin;
	private short barMax;
	private boolean[] dirty = new boolean[10];

	private void paintScreen(final Graphics l) {
		drawGradientBar(l, 0, 0, 240, 160, 0);
		for (int i = colorRow; i < 5; ++i) {
			drawGradientBar(l, 0, (backgroundFrames[5].height - (boardHeight * i)), 240, boardHeight, i);
		}
		drawDialog(l);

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
			if (!helpPanel.finished && !helpPanel.busy) {
				confirmBox.paint(l);
			}
			break;
		case 110:
			drawHud(l);
			l.setClip(0, 0, 240, 320);
			l.setColor(0);
			int sx = (240 - bonusSprites[0].width) >> 1;
			int sy = (320 - bonusSprites[0].height) >> 1;
			int sw = bonusSprites[0].width >> 1;
			int sh = bonusSprites[0].height >> 1;
			l.fillRect(-bonusA, -bonusB, 120, 160);
			l.fillRect(120 + bonusA, -bonusB, 120, 160);
			l.fillRect(-bonusA, 160 + bonusB, 120, 160);
			l.fillRect(120 + bonusA, 160 + bonusB, 120, 160);
			bonusSprites[0].paintRegion(l, sx - bonusA, sy - bonusB, 0, 0, 0, sw, sh);
			bonusSprites[0].paintRegion(l, sx + bonusA, sy - bonusB, 0, sw, 0, 0, sh);
			bonusSprites[0].paintRegion(l, sx + bonusA, sy + bonusB, 0, sw, sh, 0, 0);
			bonusSprites[0].paintRegion(l, sx - bonusA, sy + bonusB, 0, 0, sh, sw, 0);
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
			drawDialog(l);
			drawAnimation(l, frameSprites, 15, 0, baselineY, 0);
			paintBackdrop(l, true);
			messageBox.paint(l);
			if (messageBox.showArrows) {
				navArrows[2].paint(l, (leftButtonX - (navArrows[2].width << 2)), (bottomMargin + (navArrows[2].height >> 1)), 0);
				navArrows[3].paint(l, (reelMax + (navArrows[2].width << 2)), (bottomMargin + (navArrows[2].height >> 1)), 0);
			}
			helpPanel.paint(l);
			drawOverlay(l);
			break;
		case 111:
			drawHud(l);
			drawOverlay(l);
			switch (menuMode) {
			case 0:
				if (messageBox.waiting && day < 10) {
					drawMarker(l, anchorOffsets[2], centerLeft, delta, 2, true);
				}
				break;
			default:
				confirmBox.paint(l);
				break;
			case 4:
				confirmBox.paint(l);
				if (!confirmBox.busy && !confirmBox.finished) {
					barMin += 5;
					barMin = (short) (barMin > barHeights.length ? barHeights.length : barMin);
					int color = 9815798;
					int color2 = 11379276;
					int color3 = 8548419;
					int color4 = 14083470;
					int xOff = 0;
					l.setColor(4210752);
					selectChunk(3);
					for (int i = 0; i < 11; ++i) {
						l.drawLine((barX + ((chartWidth * (i * 10)) / 100)), chartTop + getTextHeight() + 2,
								(barX + (chartWidth * (i * 10)) / 100), ((chartTop + getTextHeight()) + chartHeight - 1));
						this.drawString(l, Integer.toString(minPos + i * stepValue),
								(barX + ((chartWidth * (i * 10)) / 100) - (findStringId(Integer.toString(i * stepValue)) >> 1)),
								chartTop, 0);
					}
					for (int i = 1; i < 4; ++i) {
						l.drawLine(barX, (barY - i * ((barY - (chartTop + getTextHeight())) >> 2)), (barX + chartWidth),
								(barY - i * ((barY - (chartTop + getTextHeight())) >> 2)));
					}
					l.drawLine(barX, chartTop + getTextHeight() + 1, barX + chartWidth, chartTop + getTextHeight() + 1);
					barMode = 0;
					l.setColor(11379276);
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
							arrowFrames[14].paint(l,
									(barX + ((barMax - 1 + xOff) * barWidth4)), (barY - barHeights[barMax - 1]) - 2, 0);
						}
					}
				}
				break;
			case 7:
				confirmBox.paint(l);
				if (!confirmBox.busy && !confirmBox.finished) {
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

		if (state == 21) {
			drawGrid(l);
			paintBackdrop(l, false);
			closeDialog.paint(l);
			if (closeDialog.finished) {
				dirty[0] = true;
			}
			if (!closeDialog.busy && !closeDialog.finished) {
				exitPanel.paint(l);
			}
		} else if (state == 12 || state == 0 || state == 36) {
			drawGrid(l);
			paintBackdrop(l, true);
			closeDialog.paint(l);
		}
	}
	
	private void advanceStep(boolean advanceDay) {
		if (advanceDay) {
			++day;
			++cycle;
		}
		cycle = cycle >= cycleLength ? 1 : cycle;
		fadeFlag = false;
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
		curveY = baseLine - positionToPixels(anchorOffsets[0]);
		curveTargetY = baseLine - positionToPixels(anchorOffsets[0] - barWidth);
		animating = true;
		lastTarget = barWidth;
		currentValue = anchorOffsets[0];
	}
	

	// Byte length of the line at start; a byte with the high bit set counts as a two-byte character.
	private int measureLine(final byte[] l, final int start) {
		int val = 0;
		while (start + val < l.length) {
			if (l[start + val] == 13 || l[start + val] == 13) {
				break;
			}
			val += (l[start + val] >> 7 & 1) != 0 ? 2 : 1;
		}
		return val;
	}
	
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

	private void reloadPage() {
		messageBox.setText(answerKey, null);
		messageBox.reset();
	}

	private void drawHud(final Graphics l) {
		drawColumn(l, leftColumnX, columnY, leftColumnFrames, columnIndexes[0], 0);
		pointerSprites[0].paint(l, pointerX, pointerY, 0);
		if (day <= 5) {
			drawColumn(l, rightColumnX, columnY, rightColumnFrames, columnIndexes[1], 1);
			pointerSprites[0].paint(l, pointerX2, pointerY2, 2);
			l.setColor(0);
			l.fillRect(0, baselineY, 240, spriteHeight(16, 0, 3));
			drawAnimation(l, footerSprites, 16, 0, baselineY - spriteHeight(16, 0, 3) + 3, 0);
			drawAnimation(l, footerSprites, 17, 0, baselineY - spriteHeight(16, 0, 3) + 3, 0);
		}
		if (!chartHidden) {
			l.setClip(0, 0, 240, 320);
			drawAnimation(l, scaleSprites, 14, scaleX, scaleY, 0);
			int frame = animating5 && (frameTick & 7) > 3 ? 3 : 0;
			animating = barWidth == 0 && action == 102 ? false : animating;
			if (animating) {
				int x = scaleX + (scaleWidth - chipFrames[0].width >> 1);
				int y = curveTargetY - chipFrames[0].height + 3;
				chipFrames[frame].paint(l, x, curveY + chipFrames[frame].height, 0);
				for (; y > curveY + chipFrames[frame].height; y -= chipFrames[frame].height) {
					chipFrames[frame].paint(l, x, y, 0);
				}
			}
			// scale labels, bottom to top; the lowest and highest carry a percent sign
			int labelY = scaleY + labelOffset;
			int value = minPos;
			while (value <= maxPos) {
				String label = new StringBuffer().append(Integer.toString(value))
						.append(value != minPos && value != maxPos ? "" : "%").toString();
				drawSpriteText(l, label, scaleX + (scaleWidth - spriteTextWidth(label, smallDigits) >> 1), labelY,
						smallDigits);
				value += stepValue;
				labelY -= labelSpacing;
			}
		}
		l.setClip(0, 0, 240, 320);
		drawAnimation(l, frameSprites, 15, 0, baselineY, 0);
		paintBackdrop(l, true);
		if (state != 12 && state != 0 && state != 21 && state != 32) {
			messageBox.paint(l);
			if (messageBox.showArrows) {
				navArrows[2].paint(l, (leftButtonX - (navArrows[2].width << 2)), (bottomMargin + (navArrows[2].height >> 1)), 0);
				navArrows[3].paint(l, (reelMax + (navArrows[2].width << 2)), (bottomMargin + (navArrows[2].height >> 1)), 0);
			}
		}
		if (targetScaleY == scaleY) {
			if (action == 102) {
				if (activeSide == 0) {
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
				switch (answerMode) {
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
					if (activeSide == 0) {
						drawMarker(l, anchorOffsets[0], leftMarkerX, leftX2, 0, true);
						break;
					}
					if (activeSide == 1) {
						drawMarker(l, anchorOffsets[1], rightMarkerX, rightMarkerY, 1, true);
					}
					break;
				default:
					break;
				}
			}
		}
		if ((frameTick & 7) <= 3 || !leftBlink) {
			if (keyStates[4]) {
				buttonSprites[2].paint(l, leftButtonX, bottomMargin, 0);
			} else {
				buttonSprites[3].paint(l, leftButtonX, bottomMargin, 0);
			}
		}
		if ((frameTick & 7) <= 3 || !rightBlink) {
			if (keyStates[6]) {
				buttonSprites[0].paint(l, reelMax, bottomMargin, 0);
				return;
			}
			buttonSprites[1].paint(l, reelMax, bottomMargin, 0);
		}
	}
	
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
		final int wd = mod < digitSprites.length - 1
				? digitSprites[mod].width
				: digitSprites[mod / 10].width + 1 + digitSprites[mod % 10].width;
		int wd2 = mod == 100 ? digitSprites[1].width + (digitSprites[0].width + 1 << 1) : wd;
		int sw1 = (w - (wd2) - (digitSprites[10].width) - 1) >> 1;
		sw1 = color + sw1;
		int sw2Y = drawY - (digitSprites[0].height >> 1);
		if (y == 0) {
			barFrames[0].paint(g, color, (drawY - h2), 0);
			if (animating2 && (frameTick & 7) > 3) {
				barFrames[1].paint(g, color, (drawY - h2), 0);
			}
			chipFrames[1].paint(g, (color + w),
					drawY - (chipFrames[1].height >> 1), 0);
			drawNumber(g, mod, sw1, sw2Y, active, y);
			drawDigitSlide(g, 10, sw1 + wd2 + 1, sw2Y, active, y);
			if (animating2) {
				drawAnimation(g, arrowFrames, 0, color + 2, drawY + 2 - h2, 0);
			}
		} else if (y == 1) {
			barFrames[0].paint(g, color, (drawY - h2), 0);
			if (exitPending && (frameTick & 7) > 3) {
				barFrames[1].paint(g, color, (drawY - h2), 0);
			}
			chipFrames[2].paint(g, color - chipFrames[2].width, drawY - (chipFrames[2].height >> 1), 0);
			drawNumber(g, mod, sw1, sw2Y, active, y);
			drawDigitSlide(g, 10, sw1 + wd2 + 1, sw2Y, active, y);
			if (exitPending) {
				drawAnimation(g, arrowFrames, 1, color + 2, drawY + 2 - h2, 0);
			}
		} else if (y == 2) {
			int h = barFrames[2].height >> 1;
			barFrames[2].paint(g, color, (drawY - h), 0);
			if (centerLit && (frameTick & 7) > 3) {
				barFrames[3].paint(g, color, (drawY - h), 0);
			}
			drawNumber(g, mod, sw1, sw2Y, active, y);
			drawDigitSlide(g, 10, sw1 + wd2 + 1, sw2Y, active, y);
			if (centerLit) {
				drawAnimation(g, arrowFrames, 2, color, drawY - h, 0);
			}
		}
	}
	
	private void drawNumber(final Graphics l, final int n, final int x, final int y, final boolean active, final int k) {
		int xx = 0;
		if (n == 100) {
			xx = n / 100;
			drawSlidingDigit(l, xx, x, y, active, true, k);
			int x2 = x + (digitSprites[xx].width + 1);
			int digit = n % 10;
			drawSlidingDigit(l, digit, x2, y, active, false, k);
			drawSlidingDigit(l, digit, x2 + (digitSprites[digit].width + 1), y, active, false, k);
		} else {
			if (n < 10) {
				drawSlidingDigit(l, n, x, y, active, false, k);
			} else {
				xx = n / 10;
				drawSlidingDigit(l, xx, x, y, active, true, k);
				drawSlidingDigit(l, n % 10, x + digitSprites[xx].width + 1, y, active, false, k);
			}
		}
	}
	
}
