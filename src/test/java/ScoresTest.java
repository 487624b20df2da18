import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class ScoresTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void toMenu() throws Exception {
		canvas = Phone.toMenu(Phone.HASH);
	}

	/** Posts to one of the game's servers through the phone's proxy, and returns the reply. */
	static String post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(body.getBytes());
		os.close();
		InputStream is = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = is.read()) != -1;) {
			out.write(b);
		}
		return out.toString();
	}

	@Test
	public void topScoreGoesIntoTheTableAndTheRecord() throws Exception {
		int[] before = BallOnStick.highScores.clone();
		int score = Phone.gameOver(canvas, 150);
		int rank = 0;
		while (before[rank] >= score) {
			rank++;
		}
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("Top Score", form.getTitle());
		assertEquals("Position " + (rank + 1) + ": ", ((StringItem) form.get(1)).getLabel());
		assertEquals(String.valueOf(score), ((StringItem) form.get(1)).getText());
		((TextField) form.get(2)).setString("Ann");
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, false);
		Commands.fire(form, "Ok");
		Phone.waitFor(() -> BallOnStick.gameState == 1 && Phone.current() == canvas);
		assertEquals(score, BallOnStick.highScores[rank]);
		assertEquals(before[rank], BallOnStick.highScores[rank + 1]);
		assertEquals("Ann       ", BallOnStick.highNames[rank]);
		byte[] b = Phone.record("headStick");
		assertEquals(73, b.length);
		int at = rank * 4;
		assertEquals(score, ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16)
				| ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF));
		assertEquals("Ann       ", new String(b, 20 + rank * 10, 10));
	}

	@Test
	public void uploadFromTheTopScoreFormReachesScoreNet() throws Exception {
		int score = Phone.gameOver(canvas, 999);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
		Commands.fire(form, "Ok");
		Phone.waitFor(() -> BallOnStick.gameState == 1 && Phone.current() == canvas);
		String subid = new String(Phone.record("hovrauth")).split(",")[0];
		String top = post("http://playhub.example/Phone/topscores.asp", "gameID=" + BallOnStick.gameId);
		assertTrue(top, ("\n" + top).contains("\n" + subid + "\n" + score + "\n"));
	}

	@Test
	public void onlineTableComesFromPlayHub() throws Exception {
		post("http://scorenet.example/Phone/submitscore.asp",
				"subid=77&gameID=" + BallOnStick.gameId + "&score=123456789");
		canvas.selectedIndex = 2;
		Phone.key('5');
		Phone.waitFor(() -> (Boolean) Phone.get(canvas, "onlineLoaded"));
		Phone.key('5');
		Phone.waitFor(() -> (Integer) Phone.get(canvas, "submenuIndex") == 1);
		assertEquals("77", ((String[]) Phone.get(canvas, "onlineNames"))[0]);
		assertEquals("123456789", ((String[]) Phone.get(canvas, "onlineScores"))[0]);
		Phone.key('5');
		Phone.waitFor(() -> BallOnStick.gameState == 1);
	}

	@Test
	public void playHubRequestCarriesTheSubscriber() throws Exception {
		final String[] request = new String[1];
		Message.addListener((level, title, text, error) -> request[0] = text);
		canvas.selectedIndex = 6;
		Phone.key('5');
		Phone.waitFor(() -> request[0] != null && BallOnStick.gameState == 1);
		String[] auth = new String(Phone.record("hovrauth")).split(", ");
		assertTrue(request[0], request[0].endsWith(
				"http://scorenet.example/phone/index.asp?sub_id=" + auth[0] + "&hash=" + auth[1]));
	}

	/** A score must beat an entry to take its place; a tie goes below it. */
	@Test
	public void tiesDoNotBeatAnEntry() throws Exception {
		BallOnStick.pendingScore = BallOnStick.highScores[3];
		BallOnStick.gameState = 13;
		Phone.waitFor(() -> Phone.current() instanceof Form);
		assertEquals("Position 5: ", ((StringItem) ((Form) Phone.current()).get(1)).getLabel());
		Commands.fire(Phone.current(), "Ok");
		Phone.waitFor(() -> BallOnStick.gameState == 1 && Phone.current() == canvas);

		BallOnStick.pendingScore = BallOnStick.highScores[4];
		BallOnStick.gameState = 13;
		Phone.waitFor(() -> Phone.current() instanceof Form);
		assertEquals("Upload to ScoreNet", Phone.current().getTitle());
		Commands.fire(Phone.current(), "No");
		Phone.waitFor(() -> BallOnStick.gameState == 1 && Phone.current() == canvas);
	}
}
