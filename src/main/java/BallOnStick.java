/*
 * Runs the game as a MIDlet: startApp builds the canvas and fonts and shows the splash, then start
 * launches a thread whose run loop loads the remaining images and saved scores once and ticks the
 * canvas. The loop and GameCanvas share the static gameState number, and the loop reacts to the
 * states the canvas sets. Those states cover score entry, the upload prompt, posting the score
 * over HTTP, opening a web page and an SMS form. Form commands come back through commandAction,
 * which sets gameState again. saveRecords and the load step in run read and write the same 73-byte
 * record.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class BallOnStick extends MIDlet implements Runnable, CommandListener {
	public static String gameId = "YOUR_GAME_ID";
	public static int screenWidth = 200, screenHeight = 200;
	
	/**
	 * Numeric state shared with GameCanvas; this class acts on 9, 13, 14, 15, 16, 19 and 20 and
	 * sets 1 or 5 when it hands control back.
	 */
	public static int gameState = 0;

	public static boolean hasContinue = false;
	
	
	public static String[] imagePaths = { "/res/gamesnax2wrsml.png",
			"/res/splashscreen.png", "/res/boxart.png" };
	
	/**
	 * Reset to 30 on every startApp, so the splash count restarts after a resume.
	 */
	public static int splashTicks = 30;
	
	public static int splashIndex = 0;
	
	public static String[] themeIds = { "bubbly", "chinese", "punk", "alien",
			"hell" }, themeTitles = { "Lala Land", "China", "Mosh Pit",
			"Uranus", "Hell" };

	public static Image titleImage, splashImage, gameOverImage, buttonImage,
			headImage, headLeftImage, headRightImage;

	public static String[] headNames = { "head1", "head2", "head3", "head4",
			"head5" };

	public static Image bgTileImage, fgLeftImage, fgRightImage, levelUpImage,
			skipImages[] = new Image[3], yesImage, noImage, hashImage,
			asterImage;
	
	
	public static BitmapFont largeFont;
	
	private Image largeFontImage;
	
	public static BitmapFont numFont;
	
	private Image numFontImage;
	
	private GameCanvas gameCanvas;

	public static Random random = null;
	
	/**
	 * Default table, overwritten by the stored record if one exists; commandAction keeps it in
	 * descending order by shifting entries down on insert.
	 */
	public static int[] highScores = { 500, 400, 300, 200, 100 };
	/**
	 * Each name is exactly 10 characters, space padded, to match the 10-byte name slots in the
	 * saved record.
	 */
	public static String[] highNames = { "Alex      ", "Playground",
			"Playground", "Playground", "Playground" };
	
	private RecordStore recordStore;
	public static int level = 1,

	pendingScore = 0;

	public static boolean exitRequested = false;
	
	
	private static Display display;
	/**
	 * State in effect when the app was paused; start puts it back when it finds state 16.
	 */
	public static int savedState = 0;
	private Thread gameThread;
	private boolean initialized, assetsLoaded;
	private int score, rank;
	
	public static boolean musicEnabled = false, vibrationEnabled = true;
	
	private Form tellFriendForm;
	private StringItem textItem;
	private TextField friendNumberField, messageField;
	private StringItem ourMessageItem;
	private Command exitCommand, sendCommand;

	private Form uploadForm;
	private Command yesCommand, noCommand;
	private ChoiceGroup uploadChoice;
	private Form topScoreForm;
	private StringItem topScoreTitle, positionItem, scoreItem;
	private TextField nameField;
	private Command okCommand;

	public BallOnStick() {
	}


	/**
	 * Clears instance fields so the next startApp reinitializes everything and start creates a
	 * fresh thread; static fields such as scores and gameState keep their values.
	 */
	public final void resetState() {
		
		
		gameThread = null;
		initialized = false;
		assetsLoaded = false;
		score = 0;
		rank = 0;
	}

	/**
	 * Builds the canvas and fonts only on the first call; later calls only reset the splash count,
	 * set full-screen mode and restart the thread.
	 */
	public void startApp() {
		if (!initialized) {
			random = new Random(System.currentTimeMillis());
			gameCanvas = new GameCanvas();
			screenWidth = gameCanvas.getWidth();
			screenHeight = gameCanvas.getHeight();
			try {
				splashImage = Image.createImage(imagePaths[0]);

				largeFont = new BitmapFont();

				// The 8x8 font is used only when both sides exceed 128 pixels; a 128x160 screen
				// gets the 6x8 font.
				if (screenWidth > 128 && screenHeight > 128) {
					largeFontImage = Image.createImage("/res/font3.png");
					
					largeFont
							.load(
									" !\"'\u00A3$#****+,-./0123456789:;(=)?ABCDEFGHIJKLMNOPQRSTUVWXYZ@",
									largeFontImage, 8, 8, true);
					// Spacing one pixel less than a glyph makes neighbouring glyphs overlap by one
					// column.
					largeFont.letterSpacing = largeFont.glyphWidth - 1;
				} else {
					largeFontImage = Image.createImage("/res/font1.png");
					
					largeFont.load(
							"_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!.,()#:-?@/+'*\u00A3$ ",
							largeFontImage, 6, 8, true);
					largeFont.letterSpacing = largeFont.glyphWidth - 1;
				}

				// Menu widths depend on the spacing, so this has to follow the font load.
				gameCanvas.updateMenuWidths(largeFont.letterSpacing);
				
				numFont = new BitmapFont();
				
				numFontImage = Image.createImage("/res/numfont.png");
				numFont.load("1234567890", numFontImage, 10, 10, true);
			} catch (IOException ioe) {
				System.out.println(ioe.toString());
			}

			// While the state is 9, the resize check in run is skipped.
			gameState = 9;

			initialized = true;
			// The splash is drawn into the back buffer before the canvas is shown, so the first
			// paint already has it.
			gameCanvas.backGraphics.setColor(0xFFFFFF);
			gameCanvas.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
			gameCanvas.backGraphics.drawImage(splashImage, screenWidth >> 1,
					screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			gameCanvas.detectSoftKeys();
			
			Display.getDisplay(this).setCurrent(gameCanvas);

			// Kept in a static field so the static vibrate method can reach it; vibrate needs
			// startApp to have run first.
			display = Display.getDisplay(this);

			
			gameCanvas.initSky();
		}

		splashTicks = 30;
		
		gameCanvas.setFullScreenMode(true);
		
		exitRequested = false;

		this.start();
	}

	public void pauseApp() {
		
		// Stopping first ends the run loop and the music before the state is swapped for 16.
		stop();

		
		savedState = gameState;
		
		gameState = 16;
		this.notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		stop();

		// Scores and settings are written on every destroy, whether or not they changed.
		saveRecords();

		System.gc();

		Display.getDisplay(this).setCurrent(null);
		
		
		// Hands the final exit to the wrapper, which either shows its form or calls
		// notifyDestroyed.
		WRAPPER.handleDestroy(this);
	}

	/**
	 * Synchronized with stop so that only one game thread exists; a resume from state 16 also
	 * restores the saved state and music.
	 */
	private synchronized void start() {
		if (gameThread == null) {
			gameThread = new Thread(this);

			gameThread.start();
		}

		if (gameState == 16) {
			gameState = savedState;
			gameCanvas.playMusic();
		}
	}

	private synchronized void stop() {
		// Clearing the field makes the running loop fail its identity check and return.
		gameThread = null;

		gameCanvas.stopMusic();

	}

	/**
	 * Loops only while this thread is still the current gameThread; stop or resetState clears that
	 * field to end it.
	 */
	public void run() {
		Thread currentThread = Thread.currentThread();

		while (currentThread == gameThread) {
			// The repaint and serviceRepaints calls put the splash on screen before the slow image
			// loads.
			if (!assetsLoaded) { // Load during splash screen if not loaded
				// yet.

				gameCanvas.repaint();
				gameCanvas.serviceRepaints();

				System.gc();
				try {

					/***************************************************************************
					 * "ICON/SPLASH SCREEN" GRAPHICS
					 */

					titleImage = Image.createImage("/res/title.png");

					/***************************************************************************
					 * CHARACTER GRAPHICS
					 */

					headImage = Image.createImage("/res/head1.png");

					headLeftImage = Image.createImage("/res/head1l.png");

					headRightImage = Image.createImage("/res/head1r.png");

					/***************************************************************************
					 * USER INTERFACE GRAPHICS
					 */

					gameOverImage = Image.createImage("/res/gameover.png");
					buttonImage = Image.createImage("/res/button.png");
					levelUpImage = Image.createImage("/res/levelup.png");

					/***************************************************************************
					 * MISC
					 */

					// Load the first background tile and the left/right
					// foreground starting images.

					bgTileImage = Image.createImage("/res/bubbly/bgtile1.png");
					fgLeftImage = Image.createImage("/res/bubbly/fgl.png");
					fgRightImage = Image.createImage("/res/bubbly/fgr.png");

					skipImages[0] = Image.createImage("/res/exitsk.png");
					skipImages[1] = Image.createImage("/res/backsk.png");
					skipImages[2] = Image.createImage("/res/pausesk.png");

					yesImage = Image.createImage("/res/yes.png");
					noImage = Image.createImage("/res/no.png");
					hashImage = Image.createImage("/res/hash.png");
					asterImage = Image.createImage("/res/aster.png");

				} catch (IOException ioe) {
					System.out.println(ioe.toString());
				}

				
				try {
					// Saved layout: five 4-byte scores, five 10-byte names, then a music byte and
					// a vibration byte; errors leave the defaults.
					recordStore = RecordStore
							.openRecordStore("headStick", true);
					if (recordStore.getNumRecords() != 0) {
						byte b[] = recordStore.getRecord(1);

						
						int highIndex = 0;
						// Big-endian decode: bytes 0, 0, 1, 0xF4 give 256 + 244 = 500; the mask
						// stops sign extension of the 0xF4 byte.
						for (int i = 0; i < 20; i += 4) {
							highScores[highIndex] = b[i] & 0xFF;
							highScores[highIndex] <<= 8;
							highScores[highIndex] |= b[i + 1] & 0xFF;
							highScores[highIndex] <<= 8;
							highScores[highIndex] |= b[i + 2] & 0xFF;
							highScores[highIndex] <<= 8;
							highScores[highIndex] |= b[i + 3] & 0xFF;

							++highIndex;
						}

						int highNameIndex = 0;
						for (int j = 20; j < 70; j += 10) {
							highNames[highNameIndex] = new String(b, j, 10);
							++highNameIndex;
						}

						// Any nonzero byte counts as enabled.
						if (b[70] == 0) {
							musicEnabled = false;
						} else {
							musicEnabled = true;
						}

						if (b[71] == 0) {
							vibrationEnabled = false;
						} else {
							vibrationEnabled = true;
						}

						gameCanvas.hasContinue = false;
					}
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}

				updateLayout();

				assetsLoaded = true;
			}

			
			// Only a taller canvas triggers this, for example once full-screen mode takes effect;
			// the back buffer and particles are rebuilt at the new size.
			if (gameCanvas.getHeight() > screenHeight
					&& gameState != 9) {
				screenWidth = gameCanvas.getWidth();
				screenHeight = gameCanvas.getHeight();
				gameCanvas.backBuffer = Image.createImage(gameCanvas
						.getWidth(), gameCanvas.getHeight());
				gameCanvas.backGraphics = gameCanvas.backBuffer.getGraphics();
				gameCanvas.initParticles();
			}

			
			
			// Evaluated on every pass, so showScoreScreen must move the state off 13; it sets 15.
			if (gameState == 13) { 
				showScoreScreen(pendingScore);
			}
			
			
			// The canvas is repainted first so its current frame is on screen during the blocking
			// network call.
			if (gameState == 14) {
				gameCanvas.repaint();
				gameCanvas.serviceRepaints();

				HttpConnection httpConn = null;
				OutputStream os = null;
				try {
					httpConn = (HttpConnection) Connector
							.open("http://scorenet.example/Phone/submitscore.asp");
					httpConn.setRequestMethod(HttpConnection.POST);
					os = httpConn.openOutputStream();
					// Body is form-encoded: subid from the local auth store, the game id and the
					// instance score set by showScoreScreen.
					os.write(("subid=" + readSubId()
							+ "&gameID="
							+ gameId + "&score="
							+ String.valueOf(score)).getBytes());
					os.flush(); 
					// The body is only sent once the response is asked for.
					httpConn.getResponseCode();
				} catch (Exception e) {
				} finally {
					try {
						if (os != null) {
							os.close();
						}
						if (httpConn != null) {
							httpConn.close();
						}
					} catch (Exception e) {
					}
				}
				// The state returns to 1 whether or not the post succeeded, so a failed upload is
				// silently dropped.
				gameState = 1;
			}

			
			gameCanvas.tick();

			
			// platformRequest returns true when the MIDlet must exit before the request can run,
			// so exit is flagged in that case.
			if (gameState == 20) { 
				try {
					if (platformRequest("http://scorenet.example/phone/index.asp?sub_id="
							+ readSubId()
							+ "&hash="
							+ readHash())) {
						exitRequested = true;
					}
					gameState = 1;
				} catch (Exception e) {
					gameState = 1;
				}
			}

			// The form and its items are created once and reused on later visits.
			if (gameState == 19) {
				Display display = Display.getDisplay(this);

				if (tellFriendForm == null) {

					tellFriendForm = new Form("Tell a Friend",
							new Item[] {
									textItem == null ? textItem = new StringItem(
											"Text a Friend :",
											"Send a text message telling a friend about this game. The text has a link for your friend to download the game + your custom message.  Standard network text message rates apply.")
											: textItem,
									friendNumberField == null ? friendNumberField = new TextField(
											"Friends mobile number :", null,
											120, TextField.PHONENUMBER)
											: friendNumberField,
									messageField == null ? messageField = new TextField(
											"Your message :", null, 95, TextField.ANY)
											: messageField,
									ourMessageItem == null ? ourMessageItem = new StringItem(
											"Our message :",
											"Get Head on a Stick from http://games.example/sms/hoas/")
											: ourMessageItem });

					tellFriendForm.addCommand(exitCommand != null ? exitCommand
							: (exitCommand = new Command("Exit", Command.EXIT,
									1)));
					tellFriendForm
							.addCommand(sendCommand != null ? sendCommand
									: (sendCommand = new Command("Send",
											Command.OK, 1)));
					tellFriendForm.setCommandListener(this);
				}
				// Set once: the host shows a form anew on every setCurrent, which loses its focus.
				if (display.getCurrent() != tellFriendForm) {
					display.setCurrent(tellFriendForm);
				}
			}

			// destroyApp runs on the game thread here and calls stop, which ends this loop.
			if (exitRequested) {
				destroyApp(true);
			}
		}
	}

	/**
	 * Called once after the assets load, because it needs titleImage's height.
	 */
	private void updateLayout() {
		if (gameState != 11
				&& gameState != 12
				&& gameState != 10) {
			// Selection is reset except in states 10, 11 and 12, starting at 0 without a continue
			// option and at -1 with one.
			if (!gameCanvas.hasContinue) {
				gameCanvas.selectedIndex = 0;
			} else {
				gameCanvas.selectedIndex = -1;
			}
		}

		gameCanvas.offsetX = gameCanvas.getWidth() >> 1;

		// With centerY 100 and a 40-pixel title, offsetY is 100 - 55 = 45; when there is no room
		// it falls back to 2.
		if (gameCanvas.centerY > titleImage.getHeight() + 15) {
			gameCanvas.offsetY = gameCanvas.centerY - (titleImage.getHeight() + 15);
		} else {
			gameCanvas.offsetY = 2;
		}

		// Center the main menu
		for (int mx = 0; mx < gameCanvas.menuX.length; mx++) {
			// A 176-pixel screen and an 80-pixel item give menuX = 48.
			gameCanvas.menuX[mx] = (gameCanvas.getWidth() - gameCanvas.menuWidths[mx]) / 2;
		}
	}

	public void commandAction(Command c, Displayable s) {
		// On the upload form, Yes moves to state 14, which the run loop uploads, and any other
		// command moves to state 1.
		if (s == uploadForm) {
			if (c == yesCommand) {
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameState = 14;
				gameCanvas.setPromptMode();
			} else {
				gameState = 1;
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameCanvas.setPromptMode();
			}
		}

		if (s == topScoreForm && c == okCommand) {
			if (rank < 4) {
				// Entries from rank down shift one slot, dropping the last; rank 2 moves 3 to 4
				// and 2 to 3.
				for (int i = 4; i > rank; i--) {
					highScores[i] = highScores[i - 1];
					highNames[i] = highNames[i - 1];
				}
			}
			highScores[rank] = score;

			String scoreName = nameField.getString();

			int nameLength = scoreName.length();

			// Names are cut to 10 characters, since a record slot holds only 10 bytes.
			if (nameLength > 10) {
				nameLength = 10;
			}

			byte[] storeName = scoreName.getBytes();
			// Start from ten spaces so short names stay padded to the fixed width.
			byte[] blankBytes = "          ".getBytes();

			for (int i = 0; i < nameLength; i++) {
				blankBytes[i] = storeName[i];
			}

			highNames[rank] = new String(blankBytes);

			saveRecords();

			// The upload box is checked by default, so state 14 uploads unless the player clears
			// it.
			if (!uploadChoice.isSelected(0)) {
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameState = 1;
				gameCanvas.setPromptMode();
			}

			if (uploadChoice.isSelected(0)) {
				Display.getDisplay(this).setCurrent(gameCanvas);
				gameState = 14;
			}
		}

		if (s == tellFriendForm) {
			if (c == sendCommand) {

				String address = "sms://"
						+ friendNumberField.getString();
				MessageConnection conn = null;
				try {
					conn = (MessageConnection) Connector
							.open(address);
					TextMessage msg = (TextMessage) conn.newMessage("text");
					msg.setPayloadText(messageField.getString() + " "
							+ ourMessageItem.getText());
					conn.send(msg);
				} catch (IOException e) {
				} finally {
					if (conn != null) {
						try {
							conn.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				// Any other command on this form sets state 5 and requests exit.
				gameState = 5;
				exitRequested = true;
			}
		}
	}

	/**
	 * rank becomes the first slot the new score beats, with 10 meaning no place: against 500, 400,
	 * 300, 200, 100 a score of 350 gets 2, and a tie gets no place.
	 */
	private void showScoreScreen(int newScore) {
		score = newScore;
		rank = 10;
		for (int i = 0; i < 5; i++) {
			if (newScore > highScores[i] && rank == 10) {
				rank = i;
			}
		}

		// Both branches set 15, which takes the loop off state 13; only a top-five score gets the
		// name form.
		if (rank < 10) {
			gameState = 15;
			Display.getDisplay(this).setCurrent(getTopScoreForm());
			// Focus goes to item 2, the name field.
			Display.getDisplay(this).setCurrentItem(
					getTopScoreForm().get(2));
		} else {
			gameState = 15;
			Display.getDisplay(this).setCurrent(getUploadForm());
		}
	}

	/**
	 * Needs startApp to have set the static display.
	 */
	public static void vibrate(int duration) {
		if (vibrationEnabled) {
			display.vibrate(duration);
		}
	}

	/**
	 * Writes the same layout the run loop reads; only 73 bytes of the buffer are stored, as record
	 * 1.
	 */
	private void saveRecords() {
		try {
			recordStore = RecordStore.openRecordStore("headStick", true);
			byte[] b = new byte[600];

			int highIndex = 0;
			for (int i = 0; i < 5; i++) {
				// Each score is four bytes, highest first.
				b[highIndex] = (byte) (highScores[i] >>> 24);
				b[highIndex + 1] = (byte) (highScores[i] >> 16);
				b[highIndex + 2] = (byte) (highScores[i] >> 8);
				b[highIndex + 3] = (byte) highScores[i];
				highIndex += 4;
			}

			for (int i = 0; i < 5; i++) {
				byte[] nameBytes = highNames[i].getBytes();
				System.arraycopy(nameBytes, 0, b, highIndex, 10);
				highIndex += 10;
			}

			if (!musicEnabled) {
				b[70] = 0;
			} else {
				b[70] = 1;
			}

			if (!vibrationEnabled) {
				b[71] = 0;
			} else {
				b[71] = 1;
			}

			b[72] = 0;

			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(b, 0, 73);
			} else {
				recordStore.setRecord(1, b, 0, 73);
			}
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The form is built once, and item 1 is replaced on every call because its text was fixed at
	 * construction.
	 */
	private Form getTopScoreForm() {
		if (topScoreForm == null) {
			topScoreForm = new Form("Top Score", new Item[] {
					topScoreTitle == null ? topScoreTitle = new StringItem(
							"Top Score! ", "Enter Your Name") : topScoreTitle,
					positionItem == null ? positionItem = new StringItem(
							"Position " + String.valueOf(rank + 1) + ": ",
							String.valueOf(score)) : positionItem,
					nameField == null ? nameField = new TextField("Name: ", "",
							10, TextField.ANY) : nameField,
					uploadChoice == null ? uploadChoice = new ChoiceGroup(
							"Upload score to ScoreNet?", ChoiceGroup.MULTIPLE,
							new String[] { "Yes..." }, new Image[] { null })
							: uploadChoice });
			uploadChoice.setSelectedFlags(new boolean[] { true });

			topScoreForm.addCommand(okCommand != null ? okCommand
					: (okCommand = new Command("Ok", Command.OK, 1)));
			topScoreForm.setCommandListener(this);
		}

		try {
			topScoreForm.set(1, new StringItem("Position "
					+ String.valueOf(rank + 1) + ": ", String.valueOf(score)));
		} catch (Exception e) {
		}
		return topScoreForm;
	}

	/**
	 * As with the top-score form, item 0 is replaced so the score shown is the current one.
	 */
	private Form getUploadForm() {
		if (uploadForm == null) {
			uploadForm = new Form("Upload to ScoreNet", new Item[] { scoreItem == null ? scoreItem = new StringItem(
					"Score: ", String.valueOf(score))
					: scoreItem });

			uploadForm.addCommand(yesCommand != null ? yesCommand
					: (yesCommand = new Command("Yes", Command.OK, 1)));
			uploadForm.addCommand(noCommand != null ? noCommand
					: (noCommand = new Command("No", Command.EXIT, 1)));
			uploadForm.setCommandListener(this);
		}

		try {
			uploadForm.set(0, new StringItem("Score: ", String.valueOf(score)));
		} catch (Exception e) {
		}
		return uploadForm;
	}

	/**
	 * Reads record 1 of the auth store as text and returns what comes before the first comma;
	 * returns null when there is no comma or the store cannot be opened.
	 */
	private static String readSubId() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("hovrauth", false);
			if (rs != null) {
				byte[] raw = rs.getRecord(1);
				String s = new String(raw);
				int pos = s.indexOf(',');
				if (pos < 0) {
					return null;
				}
				return s.substring(0, pos);
			}
		} catch (RecordStoreException ignored) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ignored) {
				}
			}
		}
		return null;
	}

	private static String readHash() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("hovrauth", false);
			if (rs != null) {
				byte[] raw = rs.getRecord(1);
				String s = new String(raw);
				int pos = s.indexOf(',');
				if (pos < 0) {
					return null;
				}
				// Returns the text starting two characters after the comma, skipping the comma and
				// the character that follows it.
				return s.substring(pos + 2, s.length());
			}
		} catch (RecordStoreException ignored) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ignored) {
				}
			}
		}
		return null;
	}

}
