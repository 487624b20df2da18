/*
 * On a first start, the server issues an auth for subscriber 1 and greets it. Play then leads from
 * the splash (state 9) to the sound prompt (17), where # turns music off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class LaunchTest {
	@Test
	public void firstStartShowsHovrThenPlayReachesTheMenu() throws Exception {
		Phone.start();
		HovrForm form = (HovrForm) Phone.current();
		String auth = new String(Phone.record("hovrauth"));
		// Stored as "<subid>, <hash>".
		assertTrue(auth, auth.matches("1, [0-9a-f]+"));
		assertEquals("Welcome to Hovr, 1!", ((StringItem) form.get(0)).getText());
		assertTrue(form.get(1) instanceof FormField);

		Commands.fire(form, "Play");
		Phone.waitFor(() -> Phone.current() instanceof GameCanvas);
		assertEquals(9, BallOnStick.gameState);
		Phone.waitFor(() -> BallOnStick.gameState == 17);
		Phone.key(Phone.HASH);
		Phone.waitFor(() -> BallOnStick.gameState == 1);
		assertEquals(false, BallOnStick.musicEnabled);
	}
}
