import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {
	public Image backBuffer;
	public Graphics backGraphics;
	private long nextFrameTime;
	private long frameStart;
	public int offsetX;
	public int offsetY;
	private int centerX;
	public int centerY;
	private String[] levelTracks;
	private String[] menuItems;
	public int[] menuWidths;
	public int[] menuX;
	private int[] menuY;
	private int menuTop;
	private String continueLabel;
	public int selectedIndex;
	public boolean hasContinue;
	private int [] levelTolerances;
	private int [] levelSpeeds;
	private int tilt;
	private int stickX;
	private int timer;
	private int countdown;
	private int loopCount;
	private int stillTicks;
	private int stillSteps;
	private boolean paused;
	private int wobble;
	private boolean entering;
	private int introY;
	private int introVelocity;
	private boolean leftHeld;
	private boolean rightHeld;
	private int playerCount;
	private int currentPlayer;
	private int[] playerScores;
	private int winnerIndex;
	private int bestScore;
	private int endDelay;
	private TextPopup popup;
	private boolean loading;
	private int headY;
	private int lastSpeed;
	/**
	 * Holds up to 121 RGB triples. initSky writes entries 1..100.
	 */
	private static int[] skyColors = new int[364];
	private int colorR;
	private int colorG;
	private int colorB;
	private int submenuIndex;
	private String[] onlineScores;
	private String[] onlineNames;
	private boolean onlineLoaded;
	private int promptMode;
	private Particle[] particles;
	private int particleCount;
	private static int softKeyLeft;
	private static int softKeyRight;
	private boolean musicReady;
	private Player player;

	public GameCanvas() {
		super();
		// Instantiated only for its constructor's side effects.
		new Bootstrap();
		
		// Initialise some member fields.
		nextFrameTime = 0;
		frameStart = 0;
		offsetX = 0;
		offsetY = 0;
		centerX = 0;
		centerY = 0;
		levelTracks = new String[] { "oldtime", "chnstick", "basicrock", "7am",
				"mendel1" };
		menuItems = new String[] { "Start Game", "Help", "Top Scores", "Credits",
				"Sound: Off", "Vibrate: Off", "Go To PLAYHUB", "Exit" };
		menuWidths = new int[] { 80, 32, 80, 56, 32, 32, 136, 32 };
		menuX = new int[menuWidths.length];
		menuY = new int[] { 0, 10, 20, 30, 40, 50, 60, 70 };
		menuTop = 42;
		continueLabel = "Continue";
		selectedIndex = 0;
		hasContinue = false;
		// One entry per level, indexed by level-1 (1..5), like levelSpeeds, levelTracks,
		// headNames and themeIds.
		levelTolerances = new int[]{60,50,40,30,20};
		levelSpeeds = new int[] { 1, 2, 3, 4, 5 };
		tilt = 0;
		stickX = 0;
		timer = 0;
		countdown = -1;
		loopCount = 0;
		stillTicks = 0;
		stillSteps = 0;
		paused = false;
		wobble = 0;
		entering = false;
		introY = 0;
		introVelocity = 1;
		leftHeld = false;
		rightHeld = false;
		playerCount = 0;
		currentPlayer = 0;
		playerScores = new int[4];
		winnerIndex = 0;
		bestScore = 0;
		endDelay = 0;
		loading = false;
		headY = 100;
		lastSpeed = 0;
		submenuIndex = 0;
		onlineScores = new String[5];
		onlineNames = new String[5];
		onlineLoaded = false;
		promptMode = 0;
		// A fixed ring of 240 particles, created once by initParticles and reused.
		particles = new Particle[240];
		particleCount = 0;
		
		// Initialise the back buffer.
		backBuffer = Image.createImage(getWidth(), getHeight());
		backGraphics = backBuffer.getGraphics();
		backGraphics.setColor(255, 255, 255);
		backGraphics.fillRect(0, 0, getWidth(), getHeight());
		
		// Do some other initialisations.
		initParticles();
		centerX = getWidth() >> 1;
		centerY = (getHeight() >> 1) - 30;
		popup = new TextPopup();
	}
	
	/**
	 * Set the width of each menu item from the character width.
	 * @param charWidth Width of a character in the font
	 */
	public final void updateMenuWidths(int charWidth) {
		for(int i=0;i<menuItems.length;i++) {
			// For example, charWidth 6 and "Start Game" (10 chars) gives 66. Widths must be
			// recomputed if a label changes length.
			menuWidths[i] = charWidth*menuItems[i].length() + 6;
		}
	}

	public final void hideNotify() {
		// Only live play (state 3) is suspended. State 16 marks it, and showNotify resumes it with
		// the level track restarted.
		if (BallOnStick.gameState == 3) {
			BallOnStick.gameState = 16;
			BallOnStick.savedState = 3;
			stopMusic();
		}
	}

	public final void showNotify() {
		if (BallOnStick.gameState == 16) {
			BallOnStick.gameState = 3;
			playMusic();
		}
	}

	private void startLevel() {
		loading = true;
						
		promptMode = 0;
		// Forces the "Loading..." overlay onto the screen before the blocking image loads below.
		this.repaint();
		this.serviceRepaints();
		Thread.yield();

		// Start from the first level.
		BallOnStick.level = 1;

		try {
			// Load the images for the head, image pointers.
			BallOnStick.headImage = Image.createImage("/res/"
					+ BallOnStick.headNames[BallOnStick.level - 1] + ".png");
			BallOnStick.headLeftImage = Image.createImage("/res/"
					+ BallOnStick.headNames[BallOnStick.level - 1] + "l.png");
			BallOnStick.headRightImage = Image.createImage("/res/"
					+ BallOnStick.headNames[BallOnStick.level - 1] + "r.png");

			// Load in the background.
			loadLevelImages();
		} catch (Exception ex) {
		}

		// Reset the game.
		tilt = 0;
		stickX = 0;
		timer = 0;
		countdown = -1;
		loopCount = 0;
		stillTicks = 0;
		stillSteps = 0;
		wobble = 0;
		BallOnStick.pendingScore = 0;
		headY = BallOnStick.screenHeight >> 1;
		entering = true;
		// Play waits for 5/fire, which keyPressed accepts only after the head has landed.
		paused = true;
		introY = 0;
		introVelocity = 1;
		lastSpeed = 0;
		leftHeld = false;
		rightHeld = false;
		loading = false;
		
		// Show the skip prompt.
		promptMode = 3;

		// Finally, play the game loop.
		BallOnStick.gameState = 3;
		playMusic();
	}

	/**
	 * Load the level specific images for a level.
	 */
	private static void loadLevelImages() {
		try {
			BallOnStick.bgTileImage = Image.createImage("/res/"
				+ BallOnStick.themeIds[BallOnStick.level - 1] + "/bgtile1.png");
			BallOnStick.fgLeftImage = Image.createImage("/res/"
				+ BallOnStick.themeIds[BallOnStick.level - 1] + "/fgl.png");
			BallOnStick.fgRightImage = Image.createImage("/res/"
				+ BallOnStick.themeIds[BallOnStick.level - 1] + "/fgr.png");
		}
		catch(Exception ex) {
		}
	}

	/**
	 * Clear the scores of all four players.
	 */
	private void resetScores() {
		playerScores[0] = 0;
		playerScores[1] = 0;
		playerScores[2] = 0;
		playerScores[3] = 0;
	}

	/**
	 * Ends the current player's turn. The score goes into that player's slot, and the winner is
	 * decided once currentPlayer passes playerCount.
	 */
	private void endTurn() {
		
		hasContinue = false;
		selectedIndex = 0;
		promptMode = 0;
		BallOnStick.gameState = 4;
		if (BallOnStick.musicEnabled) {
			stopMusic();
			loadMusic("/res/sounds/gameover");
			// isMusicLoaded returns true when loading failed, so this wait ends even without
			// music.
			while (!isMusicLoaded()) {
			}
			startMusic(1);
		}
		
		// Vibrate twice.
		BallOnStick.vibrate(250);
		BallOnStick.vibrate(500);

		// Store the current player's score.
		if (currentPlayer <= playerCount) {
			// currentPlayer is 1-based. The slot is filled before currentPlayer advances.
			playerScores[currentPlayer - 1] = BallOnStick.pendingScore;
		}
		
		// Determine the winner.
		currentPlayer++;
		if(currentPlayer > playerCount) {
			if (playerCount == 1) {
				bestScore = BallOnStick.pendingScore;
			}
			else {
				bestScore = playerScores[0];
			}

			winnerIndex = 1;
			if (playerCount > 1) {
				for (int p = 1; p < 4; p++) {
					// Uses >= so a tie goes to the later player. All four slots are checked, and
					// unused ones stay 0 from resetScores.
					if (playerScores[p] >= bestScore) {
						bestScore = playerScores[p];
						winnerIndex = p + 1;
					}
				}
			}
		}
		// endDelay counts ticks on the game-over screen. Keys are ignored until it reaches 20
		// (fire) or 30 (quick restart).
		endDelay = 0;
	}

	
	/**
	 * Draw the backdrop. The backdrop is the gradient sky plus tiled grass.
	 * @param g The graphics to use.
	 */
	private void drawBackdrop(Graphics g) {
		int index = 99;

		// Bands are 4 px apart, starting at the bottom. The bottom band uses gradient entry 99 and
		// each band above uses one entry lower, so the sky darkens upward. A 208-high screen has
		// 52 bands, with entry 48 at the top.
		for(int i=(BallOnStick.screenHeight >> 2);--i>=0;) {
			colorR = skyColors[index*3];
			colorG = skyColors[index*3 + 1];
			colorB = skyColors[index*3 + 2];

			if (BallOnStick.level == 1) {
				g.setColor(colorR, colorG, colorB);
			}
			if (BallOnStick.level == 4) {
				g.setColor(colorR >> 1, colorB, colorG);
			}
			if (BallOnStick.level == 2) {
				g.setColor(colorR + 50, colorG, colorB);
			}
			if (BallOnStick.level == 3) {
				g.setColor(colorB, colorG, colorR);
			}
			if (BallOnStick.level == 5) {
				g.setColor(colorB, colorG, colorR >> 1);
			}
			
			// Each 8 px band overlaps the one above it by 4 px, so there are no gaps between
			// steps.
			g.fillRect(0, i << 2, BallOnStick.screenWidth, 8);
			g.drawLine(0, (i << 2)+10, BallOnStick.screenWidth, (i << 2)+10);
			index--;
			// Entry 0 is never written by initSky and stays zero. It is reached only after 100
			// bands, i.e. on screens taller than 400 px.
			if (index < 0) {
				index = 0;
			}
		}
		
		// Fill the ground strip.
		g.setColor(0x000000);
		g.fillRect(0, BallOnStick.screenHeight - 15, BallOnStick.screenWidth, 15);

		// Draw foreground textures from tile.
		for(int i=0;i<BallOnStick.screenWidth;i+=BallOnStick.bgTileImage.getWidth()) {
			g.drawImage(BallOnStick.bgTileImage, i, BallOnStick.screenHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
		}

		// Draw the particles, which happen after we draw the ground tiles
		// but before we draw the edges over the particles.
		for (int slot = 0; slot < particles.length; slot++) {
			Particle p = particles[slot];
			if (p.frames > 0) {
				int size = p.frames + 1;
				// Type 4 is fire.
				if(p.type == 4) {
					if(p.frames > 6) {
						// Fire grows again once frames pass 6: frames 7 gives 18 px, drawn as an
						// outline.
						size = (p.frames << 1) + 4;
					}
					else {
						// Fire shrinks while young: frames 1 gives 16 px and frames 6 gives 6 px.
						size = 7 + 7 - (p.frames << 1) + 4;
					}
					
					int colorIndex = p.frames - 2;
					// Early frames (frames-2 < 0) and any index past the table use the last
					// colour.
					if(colorIndex < 0 || colorIndex > p.colors.length - 1) {
						colorIndex = p.colors.length - 1;
					}
					g.setColor(p.colors[colorIndex]);
				}
				else {
					g.setColor(p.color);
				}
				if ((p.type != 4) || ((p.type == 4) && (p.frames < 7))) {
					g.fillRoundRect(p.x, p.y, size, size, size, size);					
				}
				else {
					if ((p.type == 4) && (p.frames >= 7)) {
						g.drawRoundRect(p.x, p.y, size, size, size, size);
					}
				}
			}
		}

		// For good measure, draw ground textures.
		g.setColor(0x000000);
		g.fillRect(0, BallOnStick.screenHeight - 10, BallOnStick.screenWidth, 10);
		g.drawImage(BallOnStick.fgLeftImage, 0, BallOnStick.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(BallOnStick.fgRightImage, BallOnStick.screenWidth, BallOnStick.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Initialise the 100 colour entries of the backdrop gradient.
	 */
	public final void initSky() {
		colorR = 160;
		colorG = 100;
		colorB = 255;

		// Fills entries 100 down to 1 (array slots 3..302). Red falls 2 per step and green and
		// blue 1 per step, each floored at about 3. Entry 100 is (160,100,255) and entry 99 is
		// (158,99,254).
		for(int i=100;i>0;i--) {
			skyColors[i*3] = colorR;
			skyColors[i*3 + 1] = colorG;
			skyColors[i*3 + 2] = colorB;
			if(colorB > 3) {
				colorB--;
			}
			else {
				colorB = 3;
			}
	
			if(colorG > 3) {
				colorG--;
			}
			else {
				colorG = 3;
			}
	
			if(colorR > 3) {
				colorR-=2;
			}
			else {
				colorR = 3;
			}
		}
	}

	public final void paint(Graphics g) {
		this.setFullScreenMode(true);
		Graphics bg = backGraphics;
		bg.setClip(0, 0, BallOnStick.screenWidth, BallOnStick.screenHeight);

		// Check the state of the game and render appropriately.
		if (BallOnStick.gameState == 17) {
			drawBackdrop(bg);
			bg.drawImage(BallOnStick.titleImage, offsetX, offsetY, Graphics.TOP | Graphics.HCENTER);
			BallOnStick.largeFont.outline = true;

			BallOnStick.largeFont.drawText("Use Sound?", centerX, centerY + 10, bg);
			BallOnStick.largeFont.drawText("* - Yes", centerX, centerY + 25, bg);
			BallOnStick.largeFont.drawText("# - No", centerX, centerY + 35, bg);
			BallOnStick.largeFont.outline = false;

			bg.drawImage(BallOnStick.yesImage, 1 + BallOnStick.asterImage.getWidth(), BallOnStick.screenHeight - BallOnStick.yesImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
			bg.drawImage(BallOnStick.asterImage, 0, BallOnStick.screenHeight - BallOnStick.yesImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
			bg.drawImage(BallOnStick.noImage, BallOnStick.screenWidth - BallOnStick.noImage.getWidth() - 1 - BallOnStick.hashImage.getWidth(), BallOnStick.screenHeight - BallOnStick.noImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
			bg.drawImage(BallOnStick.hashImage, BallOnStick.screenWidth - BallOnStick.hashImage.getWidth(), BallOnStick.screenHeight - BallOnStick.noImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
		}
		
		// Paint the playing field with ball head and stick.
		if (BallOnStick.gameState == 3) {
			drawBackdrop(bg);
			int pX = (BallOnStick.screenWidth >> 1) + stickX;
			int sX = (BallOnStick.screenWidth >> 1) + (stickX / 2);
			int pY = headY + 7;
			if(entering) {
				pY = (getHeight() >> 1) + 7;
			}

			bg.setColor(0x888888);
			bg.drawLine(pX + 1, pY + 1, sX, BallOnStick.screenHeight);
			bg.setColor(0x444444);
			bg.drawLine(pX - 1, pY + 2, sX - 1, BallOnStick.screenHeight);
			bg.setColor(0x888888);
			bg.drawLine(pX, pY, sX, BallOnStick.screenHeight);
			bg.drawLine(pX + 1, pY + 1, sX, BallOnStick.screenHeight);
			bg.setColor(0x000000);
			bg.drawLine(pX + 1, pY + 2, sX + 1, BallOnStick.screenHeight);

			// Varies the height of the character in various situations.
			int drawX = (BallOnStick.screenWidth >> 1) + (tilt >> 2);

			// headY is rebuilt on every paint from the centre or introY plus the lean offsets. The
			// fall check in tick reads this painted value, so it lags one frame behind.
			if (!entering) {
				headY = BallOnStick.screenHeight >> 1;
			} else {
				headY = introY;
			}

			// Distance between the head's lean and the stick.
			int precarious = Math.abs((tilt >> 2) - stickX);

			// The direction of imbalance determines the direction of the head image.
			int direction = 0;

			// Calculate the direction and y offset of the head image.
			if (precarious < levelTolerances[BallOnStick.level - 1] / 2) {
				// The thresholds scale with the level tolerance. At level 1 (60), a gap of 30 or
				// more drops the head, 16..29 shows a leaning image, 4..15 shakes, and 0..3 stays
				// upright. At level 5 (20) the cut-offs are 10, 5 and 1.
				headY += Math.abs((tilt >> 2) - stickX) >> 2;
				if (wobble > 0) {
					wobble--;
					headY += wobble << 1;
				}
				
				if (precarious > levelTolerances[BallOnStick.level - 1] / 4) {
					if (stickX < tilt >> 2) {
						direction = 1;
					} else {
						direction = -1;
					}
				} else if (precarious > levelTolerances[BallOnStick.level - 1] / 16) {
					if (stickX < tilt >> 2) {
						direction = 2;
					} else {
						direction = -2;
					}
				}
			} else {
				headY += Math.abs((tilt >> 2) - stickX) >> 1;
				// wobble grows here in paint, not in tick, so it advances once per painted frame
				// while the head is past half the tolerance.
				wobble++;
				headY += wobble << 1;
				if (stickX < tilt >> 2) {
					direction = 1;
				} else {
					direction = -1;
				}
			}

			// Finally, draw the head.
			if (direction == 0) {
				bg.drawImage(BallOnStick.headImage, drawX, headY, Graphics.VCENTER | Graphics.HCENTER);
			}
			if (direction == -1) {
				bg.drawImage(BallOnStick.headLeftImage, drawX, headY, Graphics.VCENTER | Graphics.HCENTER);
			}
			if (direction == 1) {
				bg.drawImage(BallOnStick.headRightImage, drawX, headY, Graphics.VCENTER | Graphics.HCENTER);
			}
			// Draws four 1 px-offset copies through clips a half-tolerance square in size, so the
			// head appears to jitter.
			if (direction == 2) {
				// When the head is close to falling, draw it shaking.
				bg.setClip(
						drawX + 1 - (levelTolerances[BallOnStick.level - 1] >> 1),
						headY - (levelTolerances[BallOnStick.level - 1] >> 1),
						(levelTolerances[BallOnStick.level - 1] >> 1) + 1,
						(levelTolerances[BallOnStick.level - 1] >> 1) + 1);
				bg.drawImage(BallOnStick.headImage, drawX + 1, headY, Graphics.VCENTER | Graphics.HCENTER);
				bg.setClip(
						drawX + 1,
						headY + 1 - (levelTolerances[BallOnStick.level - 1] >> 1),
						levelTolerances[BallOnStick.level - 1] >> 1,
						levelTolerances[BallOnStick.level - 1] >> 1);
				bg.drawImage(BallOnStick.headImage, drawX + 1, headY + 1, Graphics.VCENTER | Graphics.HCENTER);

				bg.setClip(
						drawX - (levelTolerances[BallOnStick.level - 1] >> 1),
						headY,
						levelTolerances[BallOnStick.level - 1] >> 1,
						levelTolerances[BallOnStick.level - 1] >> 1);
				bg.drawImage(BallOnStick.headImage, drawX, headY, Graphics.VCENTER | Graphics.HCENTER);
				bg.setClip(
						drawX,
						headY + 1,
						levelTolerances[BallOnStick.level - 1] >> 1,
						levelTolerances[BallOnStick.level - 1] >> 1);
				bg.drawImage(BallOnStick.headImage, drawX, headY + 1, Graphics.VCENTER | Graphics.HCENTER);
			}
			if (direction == -2) {
				// Again, the other irritating shake direction.
				bg.setClip(
						drawX - 1 - (levelTolerances[BallOnStick.level - 1] >> 1),
						headY + 1 - (levelTolerances[BallOnStick.level - 1] >> 1),
						(levelTolerances[BallOnStick.level - 1] >> 1) + 1,
						(levelTolerances[BallOnStick.level - 1] >> 1) + 1);
				bg.drawImage(BallOnStick.headImage, drawX - 1, headY + 1, Graphics.VCENTER | Graphics.HCENTER);
				bg.setClip(
						drawX - 1,
						headY - (levelTolerances[BallOnStick.level - 1] >> 1),
						levelTolerances[BallOnStick.level - 1] >> 1,
						levelTolerances[BallOnStick.level - 1] >> 1);
				bg.drawImage(BallOnStick.headImage, drawX - 1, headY, Graphics.VCENTER | Graphics.HCENTER);

				bg.setClip(
						drawX - (levelTolerances[BallOnStick.level - 1] >> 1),
						headY + 1,
						levelTolerances[BallOnStick.level - 1] >> 1,
						levelTolerances[BallOnStick.level - 1] >> 1);
				bg.drawImage(BallOnStick.headImage, drawX, headY + 1, Graphics.VCENTER | Graphics.HCENTER);
				bg.setClip(
						drawX,
						headY,
						levelTolerances[BallOnStick.level - 1] >> 1,
						levelTolerances[BallOnStick.level - 1] >> 1);
				bg.drawImage(BallOnStick.headImage, drawX, headY, Graphics.VCENTER | Graphics.HCENTER);
			}

			// Reset clip rectangle.
			bg.setClip(0, 0, BallOnStick.screenWidth, BallOnStick.screenHeight);

			// Draw any text popups that are visible.
			popup.draw(bg);

			// Draw the start of level dialog if the game is paused.
			if (paused) {
				// Draw the level image, except for level 1 on the first loop.
				if (BallOnStick.level != 1 || (BallOnStick.level == 1 && loopCount > 0)) {
					// The level image is skipped only for level 1 on the first loop.
					bg.drawImage(BallOnStick.levelUpImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
				}

				BallOnStick.largeFont.outline = true;
				BallOnStick.largeFont.drawText(
						BallOnStick.themeTitles[BallOnStick.level - 1],
						centerX,
						BallOnStick.screenHeight - 35,
						bg);
				BallOnStick.largeFont.drawText("Press 5 to Start", centerX, BallOnStick.screenHeight - 20, bg);
				BallOnStick.largeFont.outline = false;						
			}
			
			// Draw score each time.
			BallOnStick.largeFont.drawText(String.valueOf(BallOnStick.pendingScore), 1, BallOnStick.screenHeight - 10, bg);

			// Draw the countdown each time.
			if (countdown >= 0) {
				BallOnStick.numFont.drawText(
						String.valueOf(countdown),
						BallOnStick.screenWidth - 10,
						BallOnStick.screenHeight - 20,
						bg);
			}

		} // Finished game loop.
		
		// If the menu is active, draw it.
		if (BallOnStick.gameState == 1 ||
		    BallOnStick.gameState == 2) {
			drawBackdrop(bg);
			bg.drawImage(BallOnStick.titleImage, offsetX, offsetY, Graphics.TOP | Graphics.HCENTER);

			// If and only if we are on the main menu, draw the menu.
			if(BallOnStick.gameState == 1) {
				// Draw the selection box
				BallOnStick.largeFont.outline = true;
				int midY = menuTop;

				if(BallOnStick.gameState == 1) {
					// The menu starts at centerY, but never above menuTop.
					if(centerY > menuTop) {
						midY = centerY;
					}
					else {
						midY = menuTop;
					}
				}

				// Index -1 is the Continue row drawn 10 px above midY, highlighted with a fixed 68
				// px box.
				if(selectedIndex != -1) {
					bg.setColor(0x212121);
					bg.fillRect(menuX[selectedIndex] - 2, menuY[selectedIndex] + midY - 2, menuWidths[selectedIndex] + 4, 11);
					bg.setColor(0xff9b64);
					bg.drawRect(menuX[selectedIndex] - 2, menuY[selectedIndex] + midY - 2, menuWidths[selectedIndex] + 4, 11);
				}
				else {
					bg.setColor(0x212121);
					bg.fillRect(centerX - 32 - 2, midY - 2 - 10, 68, 11);
					bg.setColor(0xff9b64);
					bg.drawRect(centerX - 32 - 2, midY - 2 - 10, 68, 11);
				}
				
				// Draw the menu according to the state.
				for(int mi=0;mi<menuItems.length;mi++) {
					BallOnStick.largeFont.drawText(menuItems[mi], centerX, menuY[mi] + midY, bg);
				}
	
				// If there is a current game which is paused, show a continue
				// option at the top of the menu.
				if (hasContinue && BallOnStick.gameState == 1) {
					BallOnStick.largeFont.drawText(continueLabel, centerX, midY - 10, bg);
				}
				BallOnStick.largeFont.outline = false;
			} // End of painting drawing the main menu.
			
			// Ask for the number of players.
			if (BallOnStick.gameState == 2 && !loading) {
				BallOnStick.largeFont.outline = true;
				
				// Draw up the menu according to the state.
				BallOnStick.largeFont.drawText(
						"Number of Players:",
						centerX,
						centerY + 10,
						bg);
				BallOnStick.largeFont.drawText("Press 1, 2, 3 or 4", centerX, centerY + 20, bg);

				BallOnStick.largeFont.outline = false;
			}
			
			// Press fire for any other key prompt.
			if (BallOnStick.gameState == 1) {
				if (BallOnStick.screenHeight >= 128) {
					bg.drawImage(BallOnStick.buttonImage, BallOnStick.screenWidth >> 1, BallOnStick.screenHeight - 12, Graphics.TOP | Graphics.HCENTER);
					BallOnStick.largeFont.outline = true;
					BallOnStick.largeFont.drawText("5", (BallOnStick.screenWidth >> 1) - 1, BallOnStick.screenHeight - 11, bg);
					BallOnStick.largeFont.outline = false;
				}
			}
		}

		// Draw the credits screen.
		if (BallOnStick.gameState == 12) {
			drawBackdrop(bg);

			BallOnStick.largeFont.outline = true;
			BallOnStick.largeFont.drawText("Design, Code:", centerX, centerY - 10, bg);
			BallOnStick.largeFont.drawText("Alex Morgan", centerX, centerY - 1, bg);
			BallOnStick.largeFont.drawText("Concept/GFX: Sam", centerX, centerY + 10, bg);
			BallOnStick.largeFont.drawText("Tiny Bites Logo: Sam", centerX, centerY + 21, bg);
			BallOnStick.largeFont.drawText("Music: NightOwl", centerX, centerY + 32, bg);
			BallOnStick.largeFont.drawText("Copyright 2006", centerX, centerY + 45, bg);
			BallOnStick.largeFont.drawText("www.tinybites.example", centerX, centerY + 55, bg);
			BallOnStick.largeFont.outline = false;
		}

		// The help menu is split onto several different screens.
		if (BallOnStick.gameState == 11) {
			drawBackdrop(bg);

			BallOnStick.largeFont.outline = true;
			// centerY is a shared field. This shift must be undone after the page, as it is at the
			// end of this block.
			centerY -= 10;
			switch (submenuIndex) {
				case 0:
					BallOnStick.largeFont.drawText("Head on a Stick", centerX, centerY, bg);
					BallOnStick.largeFont.drawText("The aim is to", centerX, centerY + 20, bg);
					BallOnStick.largeFont.drawText("balance the head as", centerX, centerY + 30, bg);
					BallOnStick.largeFont.drawText("long as you can!", centerX, centerY + 40, bg);
					break;

				case 1:
					BallOnStick.largeFont.drawText("When the head",  centerX, centerY, bg);
					BallOnStick.largeFont.drawText("wobbles, move the", centerX, centerY + 10, bg);
					BallOnStick.largeFont.drawText("stick to balance it!", centerX, centerY + 20, bg);
					BallOnStick.largeFont.drawText("Use 4 to move Left,", centerX, centerY + 40, bg);
					BallOnStick.largeFont.drawText("6 to move right.", centerX, centerY + 50, bg);
					BallOnStick.largeFont.drawText("Play with 2 thumbs!", centerX, centerY + 60, bg);
					break;

				case 2:
					BallOnStick.largeFont.drawText("Drop the head and", centerX, centerY, bg);
					BallOnStick.largeFont.drawText("its Game Over!", centerX, centerY + 10, bg);
					BallOnStick.largeFont.drawText("Online high-score", centerX, centerY + 30, bg);
					BallOnStick.largeFont.drawText("tables from", centerX, centerY + 40, bg);
					BallOnStick.largeFont.drawText("www.playhub.example", centerX, centerY + 50, bg);
					break;
					
				case 3:
					BallOnStick.largeFont.drawText("You get 15 seconds", centerX, centerY, bg);
					BallOnStick.largeFont.drawText("on each level.", centerX, centerY + 10, bg);
					BallOnStick.largeFont.drawText("Up to 4 players", centerX, centerY + 40, bg);
					BallOnStick.largeFont.drawText("can take turns in", centerX, centerY + 50, bg);
					BallOnStick.largeFont.drawText("a mini competition!", centerX, centerY + 60, bg);
					break;
				
				case 4:
					BallOnStick.largeFont.drawText("Based on original", centerX, centerY, bg);
					BallOnStick.largeFont.drawText("concept by", centerX, centerY + 10, bg);
					BallOnStick.largeFont.drawText("Sam Rivers.", centerX, centerY + 20, bg);
					BallOnStick.largeFont.drawText("Look out for more", centerX, centerY + 40, bg);
					BallOnStick.largeFont.drawText("Tiny Bites!", centerX, centerY + 50, bg);
					break;
				case 5:
					BallOnStick.largeFont.drawText("Version 1.3",
							centerX,
							centerY,
							bg);
					BallOnStick.largeFont.drawText("MIDP2 Generic build",
							centerX,
							centerY + 10,
							bg);
					BallOnStick.largeFont.drawText("For help, see",
							centerX,
							centerY + 35,
							bg);
					BallOnStick.largeFont.drawText("www.tinybites.example",
							centerX,
							centerY + 45,
							bg);
					BallOnStick.largeFont.drawText("Copyright 2006",
							centerX,
							centerY + 55,
							bg);
					break;
				default:
					break;
			}
			
			centerY += 10;
			BallOnStick.largeFont.drawText("Press Fire", centerX, centerY + 69, bg);
			BallOnStick.largeFont.outline = false;
		}

		// Draw the top scores screen.
		if (BallOnStick.gameState == 10) {
			drawBackdrop(bg);

			BallOnStick.largeFont.outline = true;
			// Page 0 shows the local scores, page 1 the online scores.
			centerY -= 5;
			if (submenuIndex == 0) {
				BallOnStick.largeFont.drawText("Top Scores", centerX, centerY - 5, bg);
				for (int x = 0; x < 5; x++) {
					BallOnStick.largeFont.drawText(
							BallOnStick.highNames[x] + "   " + String.valueOf(BallOnStick.highScores[x]),
							centerX,
							centerY + 10 + x * 10,
							bg);
				}
			} else {
				BallOnStick.largeFont.drawText("Online Scores", centerX, centerY - 5, bg);
				for (int x = 0; x < 5; x++) {
					BallOnStick.largeFont.drawText(
							onlineNames[x] + "   " + onlineScores[x],
							centerX,
							centerY + 10 + x * 10,
							bg);
				}
			}

			// Restores the 5 px shift made for the scores page.
			centerY += 5;
			BallOnStick.largeFont.drawText("Press Fire", centerX, centerY + 69, bg);
		}

		// When a turn finishes, the final score is displayed.
		if (BallOnStick.gameState == 4 && !loading) {
			drawBackdrop(bg);

			bg.drawImage(BallOnStick.gameOverImage, offsetX, offsetY, Graphics.TOP | Graphics.HCENTER);

			if (BallOnStick.screenHeight >= 128) {
				BallOnStick.largeFont.outline = true;
				BallOnStick.largeFont.drawText(
						"Final Score",
						centerX,
						centerY + 10,
						bg);

				// Draw up all of the players and the winner.
				BallOnStick.largeFont.drawText(
						String.valueOf(BallOnStick.pendingScore),
						centerX,
						centerY + 20,
						bg);
				if (currentPlayer <= playerCount && playerCount > 1) {
					BallOnStick.largeFont.drawText(
							"Player " + String.valueOf(currentPlayer) + " Next",
							centerX,
							centerY + 35,
							bg);
				}
				if (currentPlayer > playerCount && playerCount > 1) {
					BallOnStick.largeFont.drawText(
							"Player " + String.valueOf(winnerIndex) + " Wins!",
							centerX,
							centerY + 35,
							bg);
					for (int p = 0; p < playerCount; p++) {
						BallOnStick.largeFont.drawText("P" + String.valueOf(p + 1) + " : " + String.valueOf(playerScores[p]), centerX, centerY + 50 + p * 10, bg);
					}
				}
				// The restart hints show only once every player has played, or in single-player
				// games.
				if (currentPlayer > playerCount || playerCount == 1) {
					BallOnStick.largeFont.drawText(
							"0: Quick Restart",
							centerX,
							centerY + 95,
							bg);
					BallOnStick.largeFont.drawText(
							"5: Enter Hi-Score",
							centerX,
							centerY + 104,
							bg);
				}

				BallOnStick.largeFont.outline = false;
			}
			else {
				if(BallOnStick.screenHeight < 128) {
					int scoreY = offsetY + BallOnStick.gameOverImage.getHeight();
					BallOnStick.largeFont.outline = true;
					BallOnStick.largeFont.drawText(
							"Score " + String.valueOf(BallOnStick.pendingScore),
							centerX,
							scoreY,
							bg);
					
					if (currentPlayer <= playerCount && playerCount > 1) {
						BallOnStick.largeFont.drawText(
								"Player " + String.valueOf(currentPlayer) + " Next",
								centerX,
								scoreY + 7,
								bg);
					}
					if (currentPlayer > playerCount && playerCount > 1) {
						BallOnStick.largeFont.drawText(
								"Player " + String.valueOf(winnerIndex) + " Wins!",
								centerX,
								scoreY + 7,
								bg);
						for (int p = 0; p < playerCount; p++) {
							BallOnStick.largeFont.drawText(
									"P" + String.valueOf(p + 1) + " : " + String.valueOf(playerScores[p]), 
									centerX,
									scoreY + 16 + (p << 3),
									bg);
						}
					}

					if (currentPlayer > playerCount || playerCount == 1) {
						BallOnStick.largeFont.drawText(
								"0:Replay - 5:Hi Score",
								centerX,
								scoreY + 49,
								bg);
					}

					BallOnStick.largeFont.outline = false;
				}
			}
		} else if (BallOnStick.gameState == 4) {
			drawBackdrop(bg);
		}
		
		
		// Draw the upload notice.
		if (BallOnStick.gameState == 14) {
			drawBackdrop(bg);
			BallOnStick.largeFont.outline = true;
			BallOnStick.largeFont.drawText("Uploading...", centerX, centerY, bg);
			BallOnStick.largeFont.outline = false;
		}

		// Clear the area below the first two splash screens.
		if (BallOnStick.gameState == 9) {
			// Splash states draw only into the back buffer. Here the canvas area below
			// screenHeight is painted white directly.
			if (BallOnStick.splashIndex < 2) {
				if (getHeight() > BallOnStick.screenHeight) {
					g.setClip(0, BallOnStick.screenHeight - 1, getWidth(), getHeight() - BallOnStick.screenHeight + 1);
					g.setColor(255, 255, 255);
					g.fillRect(0, BallOnStick.screenHeight - 1, getWidth(), getHeight() - BallOnStick.screenHeight + 1);
					g.setClip(0, 0, getWidth(), getHeight());
				}
			}
		}
		
		// Draw skip menu.
		if (promptMode > 0) {
			// promptMode 1..3 picks skipImages[promptMode-1]; 0 draws no prompt.
			bg.drawImage(BallOnStick.skipImages[promptMode - 1],
					getWidth() - 1 - BallOnStick.skipImages[promptMode - 1].getWidth() - BallOnStick.hashImage.getWidth(),
					getHeight() - 1 - BallOnStick.skipImages[promptMode - 1].getHeight(),
					Graphics.TOP | Graphics.LEFT);
			bg.drawImage(BallOnStick.hashImage, getWidth() - BallOnStick.hashImage.getWidth(), getHeight()  - 1 - BallOnStick.hashImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		// Draw loading screen.
		if (loading) {
			BallOnStick.largeFont.outline = true;
			BallOnStick.largeFont.drawText("Loading...", centerX, centerY + 10, bg);
			BallOnStick.largeFont.outline = false;			
		}

		// Copy the back buffer to the screen.
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private void fetchTopScores() throws IOException {
		// Open a connection to the URL.
		HttpConnection hc = null;
		InputStream is = null;
		OutputStream os = null;
		
		try {
			hc = (HttpConnection) Connector.open("http://playhub.example/Phone/topscores.asp");
			// The body is the form field gameID, sent before the status is read.
			hc.setRequestMethod(HttpConnection.POST);

			os = hc.openOutputStream();
			String str = "gameID=" + BallOnStick.gameId;
			byte b[] = str.getBytes();
			os.write(b);
			os.flush();
		
			if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
				// Set as soon as the status is 200, before the body is read, so a failed or empty
				// body does not trigger another fetch.
				onlineLoaded = true;
				is = hc.openInputStream();
				int length = (int) hc.getLength();
				
				// Nothing is parsed when the server sends no Content-Length (-1) or an empty body.
				if(length > 0) {
					int actual = 0;
					int bytesread = 0;
					byte[] buffer = new byte[256];
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					
					// Reads at most the announced length, in chunks of up to 256 bytes, and stops
					// early at end of stream.
					while ((actual < length)
							&& ((bytesread = is.read(buffer, 0, Math.min(buffer.length, length - actual))) != -1)) {
						received.write(buffer, 0, bytesread);
						actual += bytesread;
					}

					parseScores(received.toByteArray());
				}
			}
			else {
				onlineLoaded = false;
			}
		}
		catch(Exception ex) {
			// Network errors are ignored.
		}
		finally {
			if(is != null) {
				is.close();
			}
			
			if(os != null) {
				os.close();
			}
					
			if(hc != null) {
				hc.close();
			}
		}				
	}
	
	/**
	 * Split up the response from the web server into names and scores.
	 */
	private void parseScores(byte[] data) {
		// Expects five name/score pairs, one value per line. Entries beyond the end of the data
		// become empty strings.
		int count = 0;
		StringBuffer sb = new StringBuffer();

		// Names and scores alternate, one per line.
		for(int i=0;i<5;i++) {
			boolean done = false;
	
			while(!done && count < data.length) {
				if(data[count] != '\n') {
					// Each byte becomes one char, so only single-byte text decodes as sent.
					sb.append((char)data[count]);
				}
				else {
					done = true;
				}
				count++;
			}
			
			// trim also strips the '\r' of CRLF lines, so "AAA\r\n120\r\n" gives name "AAA" and
			// score "120".
			onlineNames[i] = sb.toString().trim();
			sb.setLength(0);
	
			done = false;
			while(!done && count < data.length) {
				if(data[count] != '\n') {
					sb.append((char)data[count]);
				}
				else {
					done = true;
				}
				count++;
			}
			
			onlineScores[i] = sb.toString().trim();
			sb.setLength(0);
		}
	}
	
	public final void tick() {
		
		// Manage the display of the splash screens.
		if (BallOnStick.gameState == 9) {
			BallOnStick.splashTicks--;
			
			if (BallOnStick.splashTicks == 0) {
				BallOnStick.splashIndex++;
				
				if (BallOnStick.splashIndex == 2) {
					// The third splash is shown only on canvases of at least 176x208. Smaller ones
					// skip straight to the sound prompt.
					if ((getWidth() < 176) || (getHeight() < 208)) {
						BallOnStick.splashIndex++;
					}
					else {
						// Replaces the back buffer with a full-canvas one and adopts its size.
						// Before this, screenHeight can be less than the canvas, which is why
						// paint clears the strip below it in state 9.
						backBuffer = Image.createImage(getWidth(), getHeight());
						backGraphics = backBuffer.getGraphics();
						BallOnStick.screenHeight = getHeight();
						BallOnStick.screenWidth = getWidth();
					}
				}
				
				if (BallOnStick.splashIndex == 3) {
					BallOnStick.gameState = 17;
				}
				else {
					if (BallOnStick.splashIndex == 2) {
						// Splash 2 has a black fill for 50 ticks. Splash 1 has a white fill for 30
						// ticks.
						BallOnStick.splashTicks = 50;
						backGraphics.setColor(0x000000);
					}
					else {
						BallOnStick.splashTicks = 30;
						backGraphics.setColor(0xffffff);
					}
					
					try {
						BallOnStick.splashImage = Image.createImage(BallOnStick.imagePaths[BallOnStick.splashIndex]);
					}
					catch(Exception e) {	
					}			
						
					backGraphics.fillRect(0, 0, BallOnStick.screenWidth, BallOnStick.screenHeight);
					backGraphics.drawImage(BallOnStick.splashImage, BallOnStick.screenWidth >> 1, BallOnStick.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					// The splash is already drawn into the back buffer, so the image is dropped to
					// free it.
					BallOnStick.splashImage = null;
				}
			}
		}
		else {
			// Move the live particles; once none are alive, restart the
			// spawn index.
			if (particleCount > 0) {
				int aliveCount = 0;
				for (int index = 0; index < particles.length; index++) {
					Particle part = particles[index];
					boolean alive = false;
					if (part.frames > 0) {
						alive = true;
						// Type 1 falls under gravity and fades out.
						if (part.type == 1) {
							part.x += part.vx;
							// Only type 1 decrements frames each tick, and it uses vy as gravity.
							part.frames--;
							part.y += part.vy;
							part.vy++;
						}
						else {
							// Types 3 and 6 fall diagonally.
							if ((part.type == 3) || (part.type == 6)) {
								// Types 3 and 6 never count frames down. They live until they pass
								// limitX or limitY.
								part.x += 3;
								part.y += 5;
								if (part.x > part.limitX) {
									part.frames = 0;
								}
								if (part.y > part.limitY) {
									part.frames = 0;
								}
							}
							
							// Type 2 drifts from side to side.
							if (part.type == 2) {
								part.x += part.vx;
								part.vx += part.accel;
								// vx swings between -3 and 3 as accel flips, giving a side-to-side
								// drift while falling 2 px per tick.
								if (part.vx >= 3) {
									part.accel = -1;
								}
								if (part.vx <= -3) {
									part.accel = 1;
								}
								part.y += 2;
								if (part.y > part.limitY) {
									part.frames = 0;
								}
							}
							// Type 4 rises and grows through its colours.
							if (part.type == 4) {
								part.y -= 5;
								part.x--;
								if (part.frames > 0) {
									// Fire counts frames up rather than down. It dies once frames
									// exceeds colors.length+1, the last frame that still has its
									// own colour.
									part.frames++;
									if (part.frames - 2 > part.colors.length - 1) {
										part.frames = 0;
									}
								}								
							}
						}
					}
					if (alive) {
						aliveCount++;
					}
				}
				
				// Once every particle is dead, spawning restarts at slot 0.
				if (aliveCount == 0) {
					particleCount = 0;
				}
			}
	
			// Update any visible popups.
			popup.tick();
	
			// Do backdrop updates.
			switch (BallOnStick.level) {
			case 1:
				// With remainders from -9..9, "> 4" fires on about a quarter of ticks and "> 3" on
				// about 30 percent.
				if (BallOnStick.random.nextInt() % 10 > 4) {
					spawnParticle(3);
				}
				break;

			case 2:
				if (BallOnStick.random.nextInt() % 10 > 4) {
					spawnParticle(2);
				}
				break;

			case 3:
				if (BallOnStick.random.nextInt() % 10 > 3) {
					spawnParticle(3);
				}
				break;

			case 4:
				if (BallOnStick.random.nextInt() % 10 > 3) {
					spawnParticle(6);
				}
				break;

			case 5:
				// Level 5 spawns five fire particles every tick, which cycles the 240-slot ring
				// quickly.
				spawnParticle(4);
				spawnParticle(4);
				spawnParticle(4);
				spawnParticle(4);
				spawnParticle(4);
				break;
			default:
				break;
			}
		}

		if (BallOnStick.gameState == 3) {

			// Drop the head into the screen.
			if (entering) {
				// Accelerates the drop: introY after n ticks is n(n+1)/2. On a 320-high canvas the
				// head passes 160 on tick 18 (171) and snaps to 160.
				introY += introVelocity;
				introVelocity++;
				if (introY >= getHeight() >> 1) {
					entering = false;
					introY = getHeight() >> 1;

					// nextInt can be negative, so the remainder runs -9..9. Only 6..9 pass, which
					// nudges the tilt right about one time in five and left otherwise.
					if (BallOnStick.random.nextInt() % 10 > 5) {
						tilt += 4;
					} else {
						tilt -= 4;
					}
				}
			}
			// Do gameplay updates when not paused or in countdown.
			else if (!paused) {
				// Move the stick according to keys pressed.
				if (leftHeld) {
					stickX -= 5;
				}
				if (rightHeld) {
					stickX += 5;
				}

				// Update the tilt value.
				if ((tilt >> 2) != stickX) {
					// The speed at which the tilt varies is determined by the
					// amount of tilt plus the current level.
					int speed = ((Math.abs((tilt >> 2) - stickX) >> 2)
							* (levelSpeeds[BallOnStick.level - 1] + loopCount))
							+ 1;

					// Move dependent on direction, but move more quickly if the
					// stick is farther away.
					if ((tilt >> 2) < stickX) {
						// The tilt is kept in quarter units, so tilt>>2 is compared with stickX,
						// and each step pushes the tilt further from the stick. At level 1, loop
						// 0, tilt 40 and stickX 0: the gap is 10, speed is (10>>2)*(1+0)+1 = 3,
						// tilt becomes 40+(9>>1) = 44, and the score gains 3.
						tilt -= (speed * 3) >> 1;
					}
					if ((tilt >> 2) > stickX) {
						tilt += (speed * 3) >> 1;
					}

					// Increase the score with each speed update.
					BallOnStick.pendingScore += speed;

					// Set the tilt to not run past a max allowed value.
					if (tilt < -200 && lastSpeed == 1 && speed == 1) {
						// This applies only when both the last and the current step were the
						// minimum speed 1. It pins the stick under the head (50 = 200/4).
						tilt = -200;
						stickX = -50;
					}

					if (tilt > 200 && lastSpeed == 1 && speed == 1) {
						tilt = 200;
						stickX = 50;
					}

					// The balanced branch below adds lastSpeed to the score and grows it, so
					// standing still is worth more each tick.
					lastSpeed = speed;
					stillTicks = 0;
					stillSteps = 0;
				} else {
					// stickX equals tilt>>2 exactly here. A popup is spawned once per 10 such
					// ticks, with stillSteps counting the finished spans.
					stillTicks++;

					if (((stillTicks / 10) > stillSteps)) {
						stillSteps = stillTicks / 10;
						popup.spawn(stillSteps, (BallOnStick.screenWidth >> 1)
								+ (tilt >> 2), (BallOnStick.screenHeight >> 1)
								- 30, 0, -3, 10, 1, BallOnStick.numFont);
					}

					// Increase the score by the last speed, which keeps growing
					// while the head stays balanced.
					BallOnStick.pendingScore += lastSpeed;
					// lastSpeed stays 0 when the stick has never moved this level, so nothing
					// is added.
					if (lastSpeed > 0) {
						lastSpeed++;
					}
				}

				// The tilt is kept within -200 to 200.
				if (tilt < -200) {
					// Clamps tilt to -200 and moves stickX by a quarter of the overshoot, so the
					// gap between tilt>>2 and stickX is unchanged. For example, -212 gives over 12:
					// tilt becomes -200, tilt>>2 goes from -53 to -50, and stickX gains 3.
					int over = Math.abs(tilt) - 200;
					tilt += over;
					stickX += over >> 2;
					// The turn ends only when the tilt hits the limit, the gap exceeds half the
					// tolerance, and the painted head has sunk within 20 px of the canvas bottom.
					if ((Math.abs((tilt >> 2) - stickX) > (levelTolerances[BallOnStick.level - 1] >> 1))
							&& (headY > (getHeight() - 20))) {
						endTurn();
					}
				}

				if (tilt > 200) {
					int over = Math.abs(tilt) - 200;
					tilt -= over;
					stickX -= over >> 2;
					if ((Math.abs((tilt >> 2) - stickX) > (levelTolerances[BallOnStick.level - 1] >> 1))
							&& (headY > (getHeight() - 20))) {
						endTurn();
					}
				}
			}

			// Count the ticks of the level and show the final countdown.
			if (!paused) {
				// With ticks near 100 ms, 150 ticks is the 15 seconds the help page promises. The
				// countdown steps every 10 ticks, and the level ends on tick 151.
				timer++;
				if (timer == 119) {
					countdown = 3;
				}
				if (timer == 129) {
					countdown = 2;
				}
				if (timer == 139) {
					countdown = 1;
				}
				if (timer == 149) {
					countdown = 0;
				}

				// After 150 ticks, move on to the next level.
				if (timer > 150) {
					// Shows "Loading..." before the next level's images load, as startLevel does.
					loading = true;
					promptMode = 0;
					this.repaint();
					this.serviceRepaints();
					Thread.yield();

					// Advance to the next level.
					if (++BallOnStick.level > 5) {
						// Wrapping past level 5 raises loopCount, which adds to every level's
						// speed multiplier.
						loopCount++;
						BallOnStick.level = 1;
					}

					// Load the next level images.
					try {
						BallOnStick.headImage = Image.createImage("/res/"
								+ BallOnStick.headNames[BallOnStick.level - 1]
								+ ".png");
						BallOnStick.headLeftImage = Image
								.createImage("/res/"
										+ BallOnStick.headNames[BallOnStick.level - 1]
										+ "l.png");
						BallOnStick.headRightImage = Image
								.createImage("/res/"
										+ BallOnStick.headNames[BallOnStick.level - 1]
										+ "r.png");

						// Load in the background.
						loadLevelImages();
					} catch (Exception e) {
					}

					// Reset the game.
					tilt = 0;
					timer = 0;
					countdown = -1;
					stillTicks = 0;
					stillSteps = 0;
					wobble = 0;
					stickX = 0;
					headY = BallOnStick.screenHeight >> 1;
					leftHeld = false;
					rightHeld = false;
					paused = true;
					entering = true;
					introY = 0;
					introVelocity = 1;
					lastSpeed = 0;
					playMusic();
					loading = false;
					promptMode = 3;

					// Short vibration for the new level.
					BallOnStick.vibrate(50);
				}
			}
		}

		if (BallOnStick.gameState == 4) {
			endDelay++;
		}

		// Manage the loading of scores from the network.
		if (BallOnStick.gameState == 10) {
			// Retries the download on every tick in this state until a 200 response sets
			// onlineLoaded. Each attempt blocks the game thread.
			if (!onlineLoaded) {
				try {
					fetchTopScores();
				}
				catch(Exception e) {
				}
			}
		}

		this.repaint();
		frameStart = System.currentTimeMillis();

		// Attain constant game speed.
		long pauseTime = nextFrameTime - frameStart - 10;
		// Aims for a tick of about 100 ms. With 40 ms of work since the last sleep, the sleep is
		// 100-40-10 = 50 ms. It never sleeps less than 10 ms, including the first call, when
		// nextFrameTime is 0.
		if (pauseTime < 10) {
			pauseTime = 10;
		}
		try {
			Thread.sleep(pauseTime);
		} catch (Exception ex) {
		}
		nextFrameTime = System.currentTimeMillis() + 100;
		
		Thread.yield();
		this.serviceRepaints();
	}

	public final void setPromptMode() {
		promptMode = 1;
	}

	/**
	 * '2'/'8' move the menu, '4'/'6' move the stick, and '5' acts as fire.
	 */
	public final void keyPressed(int keyCode) {
		// The right soft key or # leaves the current screen.
		if (keyCode == softKeyRight || keyCode == Canvas.KEY_POUND) {
			// The sound prompt (state 17) is excluded here, so # answers "No" below instead of
			// leaving.
			if (promptMode != 0 && BallOnStick.gameState != 17) {

				if (BallOnStick.gameState == 1) {
					BallOnStick.exitRequested = true;
				}
				else {
					if (promptMode == 2 ||
						promptMode == 1) {
						BallOnStick.gameState = 1;
						promptMode = 1;
					}
				}

				// Sees the original promptMode, because the branch above only rewrites modes 1 and
				// 2. Leaving play keeps a Continue entry and selects it.
				if (promptMode == 3) {
					stopMusic();
					BallOnStick.gameState = 1;
					hasContinue = true;
					selectedIndex = -1;
					promptMode = 1;
				}
			}
		}

		if((keyCode == softKeyRight || keyCode == Canvas.KEY_POUND) && BallOnStick.gameState == 17) {
			BallOnStick.musicEnabled = false;
			if (BallOnStick.vibrationEnabled) {
				menuItems[5] = "Vibrate: On";
			}
			BallOnStick.gameState = 1;
			promptMode = 1;
		}
		else if((keyCode == softKeyLeft || keyCode == Canvas.KEY_STAR) && BallOnStick.gameState == 17) {
			BallOnStick.musicEnabled = true;
			menuItems[4] = "Sound: On";
			if (BallOnStick.vibrationEnabled) {
				menuItems[5] = "Vibrate: On";
			}
			BallOnStick.gameState = 1;
			promptMode = 1;
		}

		// Move up/down the menu based on arrow keys if at title or previous.
		if ((getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2)
				&& (BallOnStick.gameState == 1)) {
			// With a Continue entry the selection wraps over -1..length-1, and without one over
			// 0..length-1.
			selectedIndex--;
			if (!hasContinue) {
				if (selectedIndex < 0) {
					selectedIndex = menuItems.length - 1;
				}
			}
			else {
				if (selectedIndex < -1) {
					selectedIndex = menuItems.length - 1;
				}
			}
		}

		if ((getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
				&& (BallOnStick.gameState == 1)) {
			selectedIndex++;
			if (selectedIndex == menuItems.length) {
				if (!hasContinue) {
					selectedIndex = 0;
				}
				else {
					selectedIndex = -1;
				}
			}
		}

		// Move left/right the stick based on arrows if at game main.
		if ((getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
				&& BallOnStick.gameState == 3 && !paused) {
			// Moves one step at once. tick adds 5 per tick while the key is held, and keyReleased
			// clears the flag.
			leftHeld = true;
			stickX--;
		}
		if ((getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
				&& BallOnStick.gameState == 3 && !paused) {
			rightHeld = true;
			stickX++;
		}

		if (BallOnStick.gameState != 2
				&& (keyCode == Canvas.KEY_NUM5 || getGameAction(keyCode) == Canvas.FIRE)) {
			// If at the credits, go back to main menu.
			if (BallOnStick.gameState == 12) {
				BallOnStick.gameState = 1;
				promptMode = 1;
			}

			// Reset the selected menu index depending on which menu option was
			// clicked.
			else if (BallOnStick.gameState == 1) {
				// Indices follow the menuItems order: 0 start, 1 help, 2 scores, 3 credits, 4
				// sound, 5 vibrate, 6 state 20, 7 exit, and -1 continue.
				if (selectedIndex == 1) {
					BallOnStick.gameState = 11;
					submenuIndex = 0;
					promptMode = 2;
				}

				if (selectedIndex == 0) {
					BallOnStick.gameState = 2;
					promptMode = 2;
				} else if (selectedIndex == 6) {
					BallOnStick.gameState = 20;
					
				}

				// Exit leads out through Tell a Friend, whose own Exit ends the game.
				if (selectedIndex == 7) {
					BallOnStick.gameState = 19;
				}

				if (selectedIndex == 4) {
					if (BallOnStick.musicEnabled) {
						BallOnStick.musicEnabled = false;
						menuItems[4] = "Sound: Off";
					} else {
						BallOnStick.musicEnabled = true;
						menuItems[4] = "Sound: On";
					}
				}

				if (selectedIndex == 5) {
					if (BallOnStick.vibrationEnabled) {
						BallOnStick.vibrationEnabled = false;
						menuItems[5] = "Vibrate: Off";
					} else {
						BallOnStick.vibrationEnabled = true;
						menuItems[5] = "Vibrate: On";
					}
				}

				if (selectedIndex == 3) {
					BallOnStick.gameState = 12;
					promptMode = 2;
				}

				// Resuming restarts the current level's track from the beginning.
				if (selectedIndex == -1) {
					BallOnStick.gameState = 3;
					promptMode = 3;
					playMusic();
				}

				if (selectedIndex == 2) {
					submenuIndex = 0;
					BallOnStick.gameState = 10;
					promptMode = 2;
				}
			}

			// If in the game loop, start play once the head has landed.
			else if (BallOnStick.gameState == 3) {
				if (!entering) {
					paused = false;
				}
			}

			// If at game over, then restart game.
			else if (BallOnStick.gameState == 4
					&& endDelay >= 20) {
				// Players still waiting start the next turn. After the last one, the best score
				// goes on to state 13.
				if (currentPlayer <= playerCount) {
					startLevel();
				}
				else {
					BallOnStick.pendingScore = bestScore;
					BallOnStick.gameState = 13;
				}
			}
			
			// Check top scores menu, if we're on web tab, go back to previous menu.
			else if (BallOnStick.gameState == 10) {
				// Without online scores, fire leaves the scores screen at once. Otherwise it shows
				// the online page first.
				if (!onlineLoaded) {
					BallOnStick.gameState = 1;
					submenuIndex = 0;
					promptMode = 1;
					return;
				}
								
				// If we went from the current to the online tab, show the online tab.
				if (submenuIndex == 0) {
					submenuIndex = 1;
				}
				// Otherwise return to the previous menu.
				else {
					BallOnStick.gameState = 1;
					submenuIndex = 0;
					promptMode = 1;
				}
			}

			// Check help menu, if we're on the last page, go back to previous menu.
			else if (BallOnStick.gameState == 11) {
				// The help has pages 0..5, and fire on the last one returns to the menu.
				if (submenuIndex < 5) {
					submenuIndex++;
				}
				else {
					BallOnStick.gameState = 1;
					submenuIndex = 0;
					promptMode = 1;
				}
			}
		}
		// Check for the player count selection.
		else if (BallOnStick.gameState == 2) {
			// '1'..'4' choose the player count, while '5' and fire start a single-player game.
			switch (keyCode) {
			case Canvas.KEY_NUM1:
				playerCount = 1;
				currentPlayer = 1;
				resetScores();
				startLevel();
				break;
			case Canvas.KEY_NUM2:
				playerCount = 2;
				currentPlayer = 1;
				resetScores();
				startLevel();
				break;
			case Canvas.KEY_NUM3:
				playerCount = 3;
				currentPlayer = 1;
				resetScores();
				startLevel();
				break;
			case Canvas.KEY_NUM4:
				playerCount = 4;
				currentPlayer = 1;
				resetScores();
				startLevel();
				break;
			case Canvas.KEY_NUM5:
				playerCount = 1;
				currentPlayer = 1;
				resetScores();
				startLevel();
				break;
			default:
				break;
			}
			
			if(getGameAction(keyCode) == Canvas.FIRE) {
				playerCount = 1;
				currentPlayer = 1;
				resetScores();
				startLevel();			
			}
		}
		else if (BallOnStick.gameState == 4) {
			// Quick restart ('0') works only after every player has played, and only once endDelay
			// reaches 30.
			if (endDelay >= 30) {
				if (keyCode == Canvas.KEY_NUM0) {
					if (currentPlayer > playerCount) {
						currentPlayer = 1;
						resetScores();
						startLevel();
					}
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {
		
	}

	public final void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
			leftHeld = false;
		}
		if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
			rightHeld = false;
		}
	}

	public final void pointerPressed(int x, int y) {
		
	}

	public final void pointerReleased(int x, int y) {
		
	}

	public final void pointerDragged(int x, int y) {
		
	}

	/**
	 * Must run after particles is allocated. Every slot starts dead (frames 0) with the canvas
	 * size as its limits.
	 */
	public final void initParticles() {
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Particle();
			particles[i].limitX = getWidth();
			particles[i].limitY = getHeight();
		}
		particleCount = 0;
	}
	
	private void spawnParticle(int kind) {
		// Initialise the next particle.
		Particle p = particles[particleCount];
		// limitY follows the current screen height, while limitX keeps the canvas width set in
		// initParticles.
		p.limitY = BallOnStick.screenHeight;
		p.type = kind;

		// The % keeps the sign of nextInt, so x and y start anywhere from -limit+1 to limit-1.
		p.x = Particle.random.nextInt() % p.limitX;
		p.y = Particle.random.nextInt() % p.limitY;

		// Choose the start position by particle type.
		if (p.type == 2) {
			// Unary minus binds before %, so the result is -6..6, and after -5 it is -11..1, just
			// above the top edge.
			p.y = -Particle.random.nextInt() % 7;
			p.y -= 5;
		}
		else {
			if((p.type == 3) || (p.type == 6)) {
				// Only remainders 6..9 pass (about 20 percent): those start at the top edge, the
				// rest at the left edge.
				if(Particle.random.nextInt() % 10 > 5) {
					p.y = -5;
				}
				else {
					p.x = -5;
				}
			}
			else {
				if (p.type == 4) {
					// Starts within 10 px of the bottom (limitY-10..limitY).
					p.y = p.limitY - Particle.random.nextInt() % 6 - 5;
				}
			}
		}

		// Gives -2..2. vy is forced non-negative for every type but 1.
		p.vx = ((Particle.random.nextInt() & 0xf) % 5) - 2;
		p.accel = 1;
		p.vy = ((Particle.random.nextInt() & 0xf) % 5) - 2;

		if (p.type != 1) {
			p.vy = Math.abs(p.vy);
		}

		if (p.type != 4) {
			// Non-fire particles get 3..6 frames. Fire starts at 1 and counts up.
			p.frames = ((Particle.random.nextInt() & 0xff) % 4) + 3;
		}
		else {
			p.frames = 1;
		}

		if (p.type == 2) {
			p.color = 0xffffff;
		}

		if (p.type == 3) {
			// Type 3 has green 0..127 and blue 128..255. Type 6 has green 128..255 only. Type 1
			// keeps whatever colour the slot held.
			p.color = 0x000000 | (((Particle.random.nextInt() & 0xff) % 128) << 8)	| (((Particle.random.nextInt() & 0xff) % 128) + 128);
		}
		
		if (p.type == 6) {
			p.color = 0x000000 | (((Particle.random.nextInt() & 0xff) % 128 + 128) << 8);
		}

		// Wrap around if the particle index is past the end of array.
		if (particleCount < particles.length - 1) {
			// particleCount is the next slot to overwrite in the 240-entry ring, so the oldest
			// particle is reused when it is full.
			particleCount++;
		} else {
			particleCount = 0;
		}
	}
	
	/**
	 * Defaults are -6/-7 and are replaced by the first matching probe.
	 */
	public final void detectSoftKeys() {
		softKeyLeft = -6;
		softKeyRight = -7;
	
		// Check for specific device types.
		try {
			// The presence of a vendor class selects that vendor's fixed codes.
			Class.forName("com.siemens.mp.game.Light");
			softKeyLeft = -1;
			softKeyRight = -4;
			return;
		}
		catch (ClassNotFoundException nf) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				
				if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					softKeyLeft = -21;
					softKeyRight = -22;
					return;
				} else {
					softKeyLeft = 21;
					softKeyRight = 22;
					return;
				}
			}
			catch (ClassNotFoundException nfe) {
				try {
					if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
						softKeyLeft = 21;
						softKeyRight = 22;
					}
					if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
						softKeyLeft = -6;
						softKeyRight = -7;
					}
				} catch (Exception e) {
				}

				// Scans key names: a name containing SOFT and "1" sets the left key, and "2" sets
				// the right key. A later match overrides an earlier one.
				for (int code = -127; code < 127; code++) {
					try {
						if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
							if (getKeyName(code).indexOf("1") >= 0) {
								softKeyLeft = code;
							}

							if (getKeyName(code).indexOf("2") >= 0) {
								softKeyRight = code;
							}
						}
					} catch (Exception e) {
						// No key has this code. The keys found so far stay.
					}
				}
			}
		}		
	}

	public final void playMusic() {
		if (BallOnStick.musicEnabled) {
			stopMusic();
			loadMusic("/res/sounds/" + levelTracks[BallOnStick.level - 1]);
			while(!isMusicLoaded()) {}
			startMusic(1);
		}
	}
	
	/**
	 * Load up an audio asset to an empty MIDP player.
	 * @param fileName Path to MIDI file to load
	 */
	private void loadMusic(String fileName) {
		// Any previous player is stopped and closed before a new one is created.
		if (player != null) {
			stopMusic();
			
			if (player != null) {
				while(player.getState() == Player.STARTED) { }
				player.close();
				player = null;
			}
		}
		// musicReady stays false after a failed load, which turns the other music methods into
		// no-ops.
		musicReady = true;

		// Try to load the MIDI file specified.
		try {
			player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName + ".mid"), "audio/midi");
			player.realize();
			player.prefetch();
		}
		catch(Exception e) {
			// The music cannot be loaded on this device.
			musicReady = false;
		}
	}

	/**
	 * Verify if music requested is ready to start.
	 * @return True if music is prefetched and ready to play
	 */
	private boolean isMusicLoaded() {
		// Returns true when no player is pending, so callers' wait loops always end.
		if (musicReady && player != null) {
			if (player.getState() == Player.PREFETCHED) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Start playing the music which was loaded, once.
	 * @param loops Not used; the loop count is always 1.
	 */
	private void startMusic(int loops) {
		if (musicReady && player != null) {
			try {
				// Plays once, whatever loops is.
				player.setLoopCount(1);
				player.start();
			}
			catch(Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Stop a music which is playing.
	 */
	public final void stopMusic() {
		if (musicReady && player != null) {
			if (player.getState() == Player.STARTED) {
				try {
					player.stop();					
				}
				catch (Exception e) {
					System.out.println(e);
				}
			}
		}
	}
}
