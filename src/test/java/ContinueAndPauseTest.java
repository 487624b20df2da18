/*
 * Checks two things. First, that # leaves a running level for the menu with a Continue entry and
 * no selection, that the level's timer stands still there, and that 5 resumes it. Second, that
 * pauseApp, or a screen covering the canvas, moves the game to state 16, and that startApp, or
 * showing the canvas again, returns it to play. All tests share one canvas, which is set up once
 * at the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ContinueAndPauseTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void toMenu() throws Exception {
		// # at the sound prompt, so these tests run with music off.
		canvas = Phone.toMenu(Phone.HASH);
	}

	static int timer() throws Exception {
		return (Integer) Phone.get(canvas, "timer");
	}

	/** The threads inside BallOnStick.run: one, however often the phone pauses the game. */
	static long runLoops() {
		// A count above 1 would mean resuming began a second loop beside the old one.
		return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
				.anyMatch(f -> f.getClassName().equals("BallOnStick") && f.getMethodName().equals("run")))
				.count();
	}

	@Test
	public void hashLeavesPlayAndContinueResumesTheLevel() throws Exception {
		Phone.startGame(canvas, '1');
		Phone.key('5');
		Phone.waitFor(() -> timer() > 3);
		Phone.key(Phone.HASH);
		Phone.waitFor(() -> BallOnStick.gameState == 1);
		assertTrue(canvas.hasContinue);
		// -1 leaves no menu entry highlighted.
		assertEquals(-1, canvas.selectedIndex);
		int at = timer();
		Thread.sleep(300);
		// Over 300 ms in the menu, the level's timer must not move.
		assertEquals(at, timer());

		Phone.key('5');
		// 5 resumes the same level, so the timer goes on from where it stopped.
		Phone.waitFor(() -> BallOnStick.gameState == 3 && timer() > at);
		Phone.key(Phone.HASH);
		Phone.waitFor(() -> BallOnStick.gameState == 1);
	}

	@Test
	public void pauseAndHidingReturnToTheSameState() throws Exception {
		Phone.startGame(canvas, '1');
		Phone.key('5');
		Phone.waitFor(() -> timer() > 0);
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitFor(() -> BallOnStick.gameState == 16);
		// The state that was left, play, is kept for startApp to return to.
		assertEquals(3, BallOnStick.savedState);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor(() -> BallOnStick.gameState == 3);
		int at = timer();
		Phone.waitFor(() -> timer() > at + 1);
		assertEquals(1, runLoops());

		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Covering the canvas pauses it just as pauseApp does.
		display.setCurrent(new Form("Call"));
		Phone.waitFor(() -> BallOnStick.gameState == 16);
		display.setCurrent(canvas);
		Phone.waitFor(() -> BallOnStick.gameState == 3);
		Phone.key(Phone.HASH);
		Phone.waitFor(() -> BallOnStick.gameState == 1);
	}
}
