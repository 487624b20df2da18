import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The play rules, one tick at a time: the phone pauses the game, which stops its thread, and the
 * test ticks the canvas itself.
 */
public class RulesTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void pauseInPlay() throws Exception {
		canvas = Phone.toMenu(Phone.HASH);
		Phone.startGame(canvas, '1');
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitFor(() -> BallOnStick.gameState == 16);
		Thread.sleep(300);
		BallOnStick.gameState = 3;
		Phone.set(canvas, "paused", false);
	}

	static int field(String name) throws Exception {
		return (Integer) Phone.get(canvas, name);
	}

	@Test
	public void tiltIsClampedAndTheTurnEndsOnlyOnceTheHeadHasSunk() throws Exception {
		// Balanced past the limit: clamped, with the gap kept.
		Phone.set(canvas, "tilt", -212);
		Phone.set(canvas, "stickX", -53);
		canvas.tick();
		assertEquals(-200, field("tilt"));
		assertEquals(-50, field("stickX"));
		assertEquals(3, BallOnStick.gameState);

		// Far off balance at the limit, but the head is still high: the turn goes on.
		Phone.set(canvas, "tilt", 240);
		Phone.set(canvas, "stickX", 0);
		Phone.set(canvas, "headY", 0);
		canvas.tick();
		assertEquals(200, field("tilt"));
		assertEquals(3, BallOnStick.gameState);

		Phone.set(canvas, "stickX", 0);
		Phone.set(canvas, "headY", canvas.getHeight());
		canvas.tick();
		assertEquals(4, BallOnStick.gameState);
		BallOnStick.gameState = 3;
	}

	@Test
	public void levelFiveWrapsToOneAndRaisesLoopCount() throws Exception {
		BallOnStick.level = 5;
		Phone.set(canvas, "loopCount", 0);
		Phone.set(canvas, "timer", 150);
		Phone.set(canvas, "entering", false);
		Phone.set(canvas, "paused", false);
		canvas.tick();
		assertEquals(1, BallOnStick.level);
		assertEquals(1, field("loopCount"));
		assertEquals(0, field("timer"));
		assertEquals(true, Phone.get(canvas, "paused"));

		// The next loop plays faster.
		Phone.set(canvas, "entering", false);
		Phone.set(canvas, "paused", false);
		Phone.set(canvas, "tilt", 40);
		Phone.set(canvas, "stickX", 0);
		canvas.tick();
		// Speed is (gap 10 >> 2) x (level speed 1 + loopCount 1) + 1 = 5: the tilt moves 7.
		assertEquals(47, field("tilt"));
	}

	@Test
	public void parseScoresTakesCrlfLinesAndShortReplies() throws Exception {
		Method parse = GameCanvas.class.getDeclaredMethod("parseScores", byte[].class);
		parse.setAccessible(true);
		parse.invoke(canvas, (Object) "AAA\r\n120\r\nBBB\r\n".getBytes());
		String[] names = (String[]) Phone.get(canvas, "onlineNames");
		String[] scores = (String[]) Phone.get(canvas, "onlineScores");
		assertEquals("AAA", names[0]);
		assertEquals("120", scores[0]);
		assertEquals("BBB", names[1]);
		assertEquals("", scores[1]);
		assertEquals("", names[4]);
		assertEquals("", scores[4]);
	}
}
