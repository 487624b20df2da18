import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HovrPagesTest {
	static String text(HovrForm form, int i) {
		return ((StringItem) form.get(i)).getText();
	}

	@Test
	public void nicknameFormPostsAndLinkGets() throws Exception {
		Phone.start();
		HovrForm form = (HovrForm) Phone.current();
		// Typed keys reach the field only when it holds the focus; they follow its text, "1".
		Phone.type("Zed & Co");
		Commands.select(form.get(2));
		Phone.waitFor(() -> form.size() > 0 && text(form, 0).startsWith("Your nickname is now"));
		assertEquals("Your nickname is now 1Zed  Co.", text(form, 0));

		// The link's command is on the form too, where the emulator's soft keys reach it.
		Commands.fire(form, "Top scores");
		Phone.waitFor(() -> form.size() > 0 && text(form, 0).equals("Top scores"));
		assertEquals("Top scores", form.getTitle());
	}
}
