import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SpriteGameCanvas implements Callbacks
{
	public static GameScreen instance;
	private int extraState;
	private int extraCounter;
	private static short[][] shapeTable;
	private static short[][] offsetTable;
	private boolean finished = false;
	private int extraIndex;
	private int extraLimit;
	private int extraOffset;
	private static int sharedCounter;
	public boolean cancelPressed;
	public boolean selectPressed;
	private int extraTimer;
	private int frameTick;
	private int keyCode;
	private byte[] sidesIni;
	private byte[] sidesSet;
	private boolean[] sideAnimDone;
	private boolean[] sidePending;
	private byte[] anim_last;
	private boolean[] sideRandomPlaying;
	private static Sprite[] uiSprites;
	private static Sprite[] digits;
	private int state;
	private int slideStep;
	private int[] anim;
	private int[] animini;
	private int x0;
	private int slideBaseY;
	private int minanim;
	private int maxanim;
	private int MOVE_SIZE;
	private boolean posini;
	private int slideY;
	private int slideOffsetY;
	private int x1;
	private int x2;
	private int x3;
	private int anims;
	private int action;
	private int currentValue;
	private int focusB;
	private int ability;
	private int anim_left;
	private int[] animindex;
	private int slideAccel;
	private int BACK_HEIGHT;
	private boolean paused2;
	private int lastTick;
	private int[] speed;
	private boolean slideConfirmed;
	private static Sprite[] sprites;
	private static Sprite[] markerSprites;
	private int positionShift;
	private int gradient_flash;
	private int gradient_scroll;
	private int cursorX;
	private int cursorY;
	private int keys;
	private boolean twinkle;
	private boolean tone0Started;
	private boolean tone1Started;
	private boolean tone2Started;
	private int overlayY;
	private int overlayX;
	private int digitSpacing;
	private static Image backBuffer;
	// row indices into the colors table
	private int RFROM = 1;
	private int GFROM = 2;
	private int BFROM = 3;
	private int RTO = 4;
	private int GTO = 5;
	private int BTO = 6;
	private int RSTEP = 7;
	private int GSTEP = 8;
	private int BSTEP = 9;
	private int FROMI = 10;
	private int TOI = 11;
	private int[][] colors = new int[12][6];
	private int t_activerow = 1;
	private int extraStep;
	private boolean searchDisabled;
	private boolean[] dirty = new boolean[10];

	private void drawSlidingDigit(Graphics g, int n, int x, int y, boolean draw_front, boolean draw_back, int cycles)
	{
		if(n < 0) n = 0;
		if(draw_front && animindex[cycles] != 0)
		{
			int prev = (n - 1) < 0 ? 9:(n - 1);
			int h = digits[0].height;
			if(anim[cycles] < animini[cycles])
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
	private void drawDigitSlide(Graphics g, int n, int x, int y, boolean draw_back, int cycles)
	{
		if(!draw_back)
		{
			digits[10].draw(g, x, y, 0x0);
		}
		else
		{
			int h = digits[0].height;
			if(anim[cycles] < animini[cycles])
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
	private void advanceSlide(boolean animate_again, int i)
	{
		if(animindex[i] != 0)
		{
			return;
		}
		slideStep = absValue((speed[i] >> 2) % 100);
		slideStep = slideStep <= 0 ? 1:slideStep;
		if(animate_again && anim[i] < maxanim)
		{
			animini[i] = anim[i];
			anim[i] += slideStep;
			anim[i] = anim[i] > maxanim ? maxanim:anim[i];
			animindex[i] = 1;
		}
		else if(!animate_again && anim[i] > minanim)
		{
			animini[i] = anim[i];
			anim[i] -= slideStep;
			anim[i] = anim[i] < minanim ? minanim:anim[i];
			animindex[i] = 1;
			if((state == 111 || state == 10) && (anim[i]-anims) < 0)
			{
				anim[i] = minanim + anims;
				animindex[i] = 0;
			}
		}
	}
	private void decaySlide(int i)
	{
		if(animindex[i] > 0)
		{
			animindex[i] += slideAccel;
		}
		animindex[i] = animindex[i] > digits[0].height ? 0:animindex[i];
	}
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
	private static int measureText(String what, Sprite[] font)
	{
		int n = 0;
		int v;
		if (what.length() == 1)
		{
			return font[(what.charAt(0)) - 48].width;
		}
		for (int i = 0; i < what.length(); i++)
		{
			v = what.charAt(i) == '%' ? 10 : ((what.charAt(i)) - 48);
			n += font[v].width + 1;
		}
		return n - 1;
	}
	private int positionToPixels(int pos)
	{
		if ((maxanim - minanim) == 10)
		{
			return (pos - minanim) * MOVE_SIZE;
		}
		int a = pos / 10;
		int b = (MOVE_SIZE << 8) / 10;
		return (a * MOVE_SIZE) + (((b * (pos % 10)) >> 8));
	}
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
	private Sprite[] buildSides(int id, int i)
	{
		return buildSidesFrom(packFrameHeader(id), i);
	}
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
			x[z] = p[z].x;
			y[z] = p[z].y;
		}
		p = assembleSprites(s[0], s[2], s[3], s[4], s[5], s[1], s[6]);
		for (int z = 0; z < p.length; z++)
		{
			p[z].x = x[z];
			p[z].y = y[z];
		}
		sidesIni[i] = s[0];
		return p;
	}
	private void drawSideSprites(Graphics g, int x, int y, Sprite[] p, byte which, int who)
	{
		g.setClip(0, 0, 240, BACK_HEIGHT);
		if (which == 0)
		{
			drawAnimation(g, p, who == 0 ? 4 : 6, x, y, 0x0);
		}
		else
		{
			drawAnimation(g, p, who == 0 ? 5 : 7, x, y, 0x0);
		}
	}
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
	private void startTone(int i)
	{
		switch (i)
		{
			case 0:
				startAnimation(0, 1024, 3);
				tone0Started = true;
				break;
				
			case 1:
				startAnimation(1, 1024, 3);
				tone1Started = true;
				break;
				
			case 2:
				startAnimation(2, 1024, 0x02);
				tone2Started = true;
				break;
				
			case 3:
				startAnimation(3, 1024, 0x01);
				break;
		}
	}
	private boolean isButtonDown(int k)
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
	private boolean handleSlideInput(int i)
	{
		if(cancelPressed)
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
				if(action == 102 && anims == 0)
				{
					speed[i] = 0;
					if(anim[i] == maxanim)
					{
						anim[i] = minanim;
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
					slideY = slideBaseY - positionToPixels(anim[i]);
					slideOffsetY = slideBaseY - positionToPixels(anim[i] - anims);
					posini = true;
				}
				return true;
			case 64:
			case 16777216:
				speed[i]--;
				speed[i] = (frameTick - lastTick) <= 1 && speed[i] <= 0 ? speed[i]:0;
				lastTick = frameTick;
				if(action == 102 && anims == 0)
				{
					speed[i] = 0;
					if(anim[i] == minanim)
					{
						anim[i] = maxanim;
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
					slideY = slideBaseY - positionToPixels(anim[i]);
					slideOffsetY = slideBaseY - positionToPixels(anim[i] - anims);
					posini = true;
				}
				return true;
			case 256:
			case 2097152:
				if (paused2)
				{
					loadAssets();
					return false;
				}
				loadAssets();
				slideConfirmed = true;
				slideStep = 1;
				break switches;
		}
		return false;
	}
	private void checkExit(boolean force_exit)
	{
		if(state == 21 || state == 36 || state == 35)
		{
			return;
		}
		if(!selectPressed && !force_exit)
		{
			return;
		}
		if(state != 0 && state != 12)
		{
			loadAssets();
			ability = state;
			drawScreen(21);
		}
	}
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
				colors[TOI][i] = (n << 16) | (m << 8) | (c);
				colors[0][i] = 1;
			}
		}
		else
		{
			gradient_scroll = gradient_flash = 0;
		}
	}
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
	private void drawOverlay(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		drawAnimation(g, sprites, 18, 0, 0, 0x0);
		if (state == 100)
		{
			return;
		}
		
		g.setClip(0, 0, 240, 320);
		if(action == 101 && anim_left > 0 && (currentValue == -1 || focusB == -1))
		{
			for(int i = 0; i < anim_left-1; i++)
			{
				markerSprites[0].draw(g, overlayX - (i * digitSpacing), overlayY, 0x0);
			}
			drawAnimation(g, markerSprites, 3, overlayX - ((anim_left - 1) * digitSpacing), overlayY, 0x0);
		}
	}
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
	private void shiftPositions(int first_position)
	{
		if(positionShift == first_position)
		{
			return;
		}
		positionShift = first_position;
		x1 += first_position;
		x2 += first_position;
		x3 += first_position;
		x0 += first_position;
	}
	private void setKeyState(int k, boolean m)
	{
		twinkle = m;
		if(keys != k)
		{
			keys = k;
			switch(k)
			{
				case 0:
					startAnimation(0x0D, 1025, 5);
					cursorX = (240 - getAnimParam(0x0D, 0x05, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x05, 3);
					break;
				case 10:
					startAnimation(0x0D, 1025, 4);
					cursorX = (240 - getAnimParam(0x0D, 0x04, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x04, 3);
					break;
				case 20:
					startAnimation(0x0D, 1025, 3);
					cursorX = (240 - getAnimParam(0x0D, 0x03, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x03, 3);
					break;
				case 30:
					startAnimation(0x0D, 1025, 0x02);
					cursorX = (240 - getAnimParam(0x0D, 0x02, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x02, 3);
					break;
				case 40:
					startAnimation(0x0D, 1025, 0x01);
					cursorX = (240 - getAnimParam(0x0D, 0x01, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x01, 3);
					break;
				case 100:
					startAnimation(0x0D, 1025, 6);
					cursorX = (240 - getAnimParam(0x0D, 0x06, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x06, 3);
					break;
				case 101:
					startAnimation(0x0D, 1025, 7);
					cursorX = (240 - getAnimParam(0x0D, 0x07, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x07, 3);
					break;
				default:
					startAnimation(0x0D, 1025, 0);
					cursorX = (240 - getAnimParam(0x0D, 0, 2)) >> 1;
					cursorY = uiSprites[4].y - getAnimParam(0x0D, 0x00, 3);
			}
		}
	}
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
}
