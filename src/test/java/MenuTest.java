/*
 * Drives the main menu, reached with * at the sound prompt so that music starts on. The tests
 * share one canvas, so each leaves the menu as it found it. Moving with 2 and 8 wraps, 5 toggles
 * the Sound and Vibrate entries and their labels, Help and Credits return to the menu, and a level
 * gets a MIDI player that # stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void toMenu() throws Exception {
		canvas = Phone.toMenu(Phone.STAR);
	}

	static String[] items() throws Exception {
		return (String[]) Phone.get(canvas, "menuItems");
	}

	@Test
	public void movesWrapAndTogglesSwitchSettings() throws Exception {
		assertTrue(BallOnStick.musicEnabled);
		assertEquals("Sound: On", items()[4]);
		canvas.selectedIndex = 0;
		// 2 from entry 0 wraps to the last entry, 7, and 8 from there wraps back to 0.
		Phone.key('2');
		Phone.waitFor(() -> canvas.selectedIndex == 7);
		Phone.key('8');
		Phone.waitFor(() -> canvas.selectedIndex == 0);
		// Four steps down from 0 land on entry 4, Sound.
		for (int i = 0; i < 4; i++) {
			Phone.key('8');
		}
		Phone.waitFor(() -> canvas.selectedIndex == 4);
		Phone.key('5');
		Phone.waitFor(() -> !BallOnStick.musicEnabled && items()[4].equals("Sound: Off"));
		// Entry 5 is Vibrate; two presses turn it off and then on again.
		Phone.key('8');
		Phone.key('5');
		Phone.waitFor(() -> !BallOnStick.vibrationEnabled && items()[5].equals("Vibrate: Off"));
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.vibrationEnabled && items()[5].equals("Vibrate: On"));
		// Music goes back on for the tests that follow.
		canvas.selectedIndex = 4;
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.musicEnabled);
	}

	@Test
	public void helpHasSixPagesAndCreditsReturn() throws Exception {
		canvas.selectedIndex = 1;
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 11);
		// Each 5 turns a help page, so submenuIndex runs from 1 to 5; the sixth press returns to
		// the menu.
		for (int page = 1; page < 6; page++) {
			Phone.key('5');
			final int p = page;
			Phone.waitFor(() -> (Integer) Phone.get(canvas, "submenuIndex") == p);
		}
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 1);

		// Entry 3 opens the credits, state 12.
		canvas.selectedIndex = 3;
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 12);
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 1);
	}

	/** With sound on, a level loads its own track from /res/sounds. */
	@Test
	public void levelLoadsItsMusic() throws Exception {
		BallOnStick.musicEnabled = true;
		canvas.selectedIndex = 0;
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 2);
		Phone.key('1');
		// The player field stays null until the level's track is loaded.
		Phone.waitFor(() -> Phone.get(canvas, "player") != null);
		Player player = (Player) Phone.get(canvas, "player");
		assertEquals("audio/midi", player.getContentType());
		Phone.key(Phone.HASH);
		Phone.waitFor(() -> BallOnStick.gameState == 1);
		// Going back to the menu must leave the track not playing.
		assertFalse(player.getState() == Player.STARTED);
		// Leaving play adds Continue, so clearing it and the selection restores the menu.
		canvas.hasContinue = false;
		canvas.selectedIndex = 0;
	}
}
