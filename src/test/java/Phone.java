import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.swing.JPanel;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in server and WRAPPER in the emulator inside the test's JVM (one per test
 * class), and presses the phone's keys.
 */
final class Phone {
	static final int STAR = 42, HASH = 35;
	static HttpServer server;

	static void start() throws Exception {
		server = StandInServer.start(0);
		// Replies take a network's time, so the phone shows what it shows before they come.
		StandInServer servers = new StandInServer();
		server.removeContext("/");
		server.createContext("/", exchange -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			servers.handle(exchange);
		});
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "WRAPPER" });
		waitFor(() -> current() instanceof HovrForm && ((HovrForm) current()).size() > 1);
	}

	/** From the first start to the main menu, with the splash screens hurried. */
	static GameCanvas toMenu(int soundKey) throws Exception {
		start();
		return play(soundKey);
	}

	/** Play on the Hovr form, then the splash screens and the sound prompt. */
	static GameCanvas play(int soundKey) throws Exception {
		javax.microedition.lcdui.Commands.fire(current(), "Play");
		waitFor(() -> {
			BallOnStick.splashTicks = 1;
			return BallOnStick.gameState == 17;
		});
		key(soundKey);
		waitFor(() -> BallOnStick.gameState == 1);
		return (GameCanvas) current();
	}

	/**
	 * From the menu, one player's game that has reached score when the head falls, then 5 on the
	 * game-over screen. Returns the final score.
	 */
	static int gameOver(GameCanvas canvas, int score) throws Exception {
		startGame(canvas, '5');
		dropHead(canvas, score);
		waitFor(() -> (Integer) get(canvas, "endDelay") >= 20);
		key('5');
		waitFor(() -> BallOnStick.gameState != 4);
		return BallOnStick.pendingScore;
	}

	/**
	 * From a landed head: 5 starts, then 6 is held, which pushes the stick away until the head
	 * falls and the turn ends. Meanwhile the score is kept at least at score (0 leaves it be).
	 */
	static void dropHead(GameCanvas canvas, int score) throws Exception {
		key('5');
		waitFor(() -> !(Boolean) get(canvas, "paused"));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('6');
		waitFor(() -> {
			if (BallOnStick.gameState == 4) {
				return true;
			}
			BallOnStick.pendingScore = Math.max(score, BallOnStick.pendingScore);
			return false;
		});
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('6');
	}

	/** From the menu, a game for the players that playersKey picks, until the head has landed. */
	static void startGame(GameCanvas canvas, int playersKey) throws Exception {
		waitFor(() -> current() == canvas);
		canvas.selectedIndex = 0;
		key('5');
		waitFor(() -> BallOnStick.gameState == 2);
		key(playersKey);
		waitFor(() -> BallOnStick.gameState == 3 && !(Boolean) get(canvas, "entering"));
	}

	static Object get(Object o, String field) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void key(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
	}

	/** Types text on the computer's keyboard, the way the emulator window hands it to the phone. */
	static void type(String text) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (char c : text.toCharArray()) {
			J2SEButton button = input.getButton(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0,
					KeyEvent.getExtendedKeyCodeForChar(c), c));
			input.buttonPressed(button, c);
			input.buttonReleased(button, c);
		}
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}
}
