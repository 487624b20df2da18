import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TellFriendTest {
	@Test
	public void exitShowsTellAFriendWhichTextsAndEndsThroughHovr() throws Exception {
		GameCanvas canvas = Phone.toMenu(Phone.HASH);
		canvas.selectedIndex = 0;
		Phone.key('2');
		Phone.key('5');
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("Tell a Friend", form.getTitle());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			((TextField) form.get(1)).setString("5550100");
			((TextField) form.get(2)).setString("Try it!");
			Commands.fire(form, "Send");
			assertEquals("SMS to 5550100: Try it! Get Head on a Stick from "
					+ "http://games.example/sms/hoas/\n", out.toString());

			out.reset();
			((TextField) form.get(1)).setString("");
			Commands.fire(form, "Send");
			assertEquals("", out.toString());
			assertSame(form, Phone.current());
		} finally {
			System.setOut(console);
		}

		Commands.fire(form, "Exit");
		Phone.waitFor(() -> Phone.current() instanceof HovrForm && ((HovrForm) Phone.current()).size() > 0
				&& ((StringItem) ((HovrForm) Phone.current()).get(0)).getText().startsWith("Thank you"));
		Commands.fire(Phone.current(), "Exit");
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER));
	}
}
