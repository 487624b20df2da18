import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** With the servers gone, each request fails and the game goes on. */
public class NetworkFailureTest {
	@Test
	public void failedRequestsLeaveTheGamePlayable() throws Exception {
		Phone.start();
		HovrForm form = (HovrForm) Phone.current();
		Phone.server.stop(0);
		form.openUrl("http://hovr.example/phone/start");
		Phone.waitFor(() -> form.size() == 1
				&& ((StringItem) form.get(0)).getText().indexOf("Exception") >= 0);

		// Play still starts the game.
		Commands.fire(form, "Play");
		Phone.waitFor(() -> BallOnStick.gameState == 17);
		Phone.key(Phone.HASH);
		Phone.waitFor(() -> BallOnStick.gameState == 1);
		GameCanvas canvas = (GameCanvas) Phone.current();

		// Without the online table, 5 leaves Top Scores at once.
		canvas.selectedIndex = 2;
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 10);
		Thread.sleep(500);
		assertFalse((Boolean) Phone.get(canvas, "onlineLoaded"));
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 1);
		assertEquals(0, Phone.get(canvas, "submenuIndex"));

		// A failed upload returns to the menu.
		BallOnStick.gameState = 14;
		Phone.waitFor(() -> BallOnStick.gameState == 1);
	}
}
