/*
 * Calls the form's openLink with the URL and label fixed at construction, whichever command or
 * item triggers it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkListener implements ItemCommandListener {
	private final String url, label;
	private final HovrForm form;
	
	public LinkListener(HovrForm f, String u, String l) {
		form = f;
		url = u;
		label = l;
	}
	
	public final void commandAction(Command c, Item item) {
		form.openLink(url, label);
	}
}
