import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The portal form that WRAPPER shows before the game (start) and after it (show). Its pages come
 * from the Hovr server in a small HTML subset and replace the form's items. Each request runs on
 * its own thread; the form shows once the page or the failure's text is in place, and Play or Exit
 * works whatever the network does.
 */
public class HovrForm extends Form implements CommandListener {
	private static final String PORTAL_URL = "http://hovr.example/phone/";
	private final MIDlet midlet;
	private WRAPPER wrapper;
	private String gameId;
	private Command playCommand, exitCommand;
	/**
	 * The page's link and button commands, each with its listener and item. MicroEmulator lets no
	 * StringItem take focus, so these commands are offered on the form as well.
	 */
	private Hashtable pageCommands = new Hashtable();

	public HovrForm(MIDlet m) {
		super("Hovr");
		midlet = m;
		setCommandListener(this);
	}

	public void setGameId(String id) {
		gameId = id;
	}

	public void attachWrapper(WRAPPER w) {
		wrapper = w;
	}

	/**
	 * The start page, with Play leading into the game.
	 */
	public void start() {
		addCommand(playCommand = new Command("Play", Command.OK, 1));
		open("start");
	}

	/**
	 * The closing page, with Exit ending the MIDlet.
	 */
	public void show() {
		addCommand(exitCommand = new Command("Exit", Command.EXIT, 1));
		open("exit");
	}

	private void open(String page) {
		StringBuffer query = new StringBuffer();
		appendField(query, "gameID", gameId);
		String auth = readAuth();
		appendField(query, "auth", auth == null ? "" : auth);
		openUrl(PORTAL_URL + page + "?" + query.toString());
	}

	public void commandAction(Command c, Displayable d) {
		if (c == playCommand) {
			wrapper.restartApp();
		} else if (c == exitCommand) {
			wrapper.exitWrapper();
		} else if (pageCommands.containsKey(c)) {
			Object[] target = (Object[]) pageCommands.get(c);
			((ItemCommandListener) target[0]).commandAction(c, (Item) target[1]);
		}
	}

	/**
	 * Adds "&" when the buffer is not empty, then name=value, both URL-encoded.
	 */
	public static void appendField(StringBuffer sb, String name, String value) {
		if (sb.length() > 0) {
			sb.append('&');
		}
		encode(sb, name);
		sb.append('=');
		encode(sb, value);
	}

	private static void encode(StringBuffer sb, String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		for (int i = 0; i < b.length; i++) {
			char c = (char) (b[i] & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
				sb.append(c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
						.append("0123456789ABCDEF".charAt(c & 0xF));
			}
		}
	}

	public void openUrl(String url) {
		request(url, null);
	}

	public void postData(String url, String body) {
		request(url, body);
	}

	public void openLink(String url, String label) {
		setTitle(label);
		openUrl(url);
	}

	private void request(final String url, final String body) {
		new Thread(new Runnable() {
			public void run() {
				load(url, body);
			}
		}).start();
	}

	/**
	 * GET when body is null, else POST. The reply replaces the items; a failure shows its message.
	 */
	private void load(String url, String body) {
		HttpConnection hc = null;
		InputStream is = null;
		try {
			hc = (HttpConnection) Connector.open(url);
			if (body != null) {
				hc.setRequestMethod(HttpConnection.POST);
				hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = hc.openOutputStream();
				os.write(body.getBytes());
				os.flush();
				os.close();
			}
			hc.getResponseCode();

			// A new subscriber is issued as "<subid>, <hash>" and kept as record 1.
			String auth = hc.getHeaderField("x-hovr-auth");
			if (auth != null) {
				writeAuth(auth);
			}

			is = hc.openInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = is.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			showPage(new String(page.toByteArray(), "UTF-8"));
		} catch (Exception e) {
			deleteAll();
			append(e.toString());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (hc != null) {
					hc.close();
				}
			} catch (Exception e) {
			}
		}
		// Shown once the page is in place: the host gives an item the focus only when it shows the
		// form, and shows it anew, losing that focus, on each setCurrent.
		Display display = Display.getDisplay(midlet);
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	/**
	 * Text, links, forms and their inputs become items. Other tags are skipped.
	 */
	private void showPage(String html) {
		deleteAll();
		for (Enumeration e = pageCommands.keys(); e.hasMoreElements();) {
			removeCommand((Command) e.nextElement());
		}
		pageCommands.clear();
		FormSubmitListener form = null;
		int pos = 0;
		while (pos < html.length()) {
			int open = html.indexOf('<', pos);
			if (open < 0) {
				open = html.length();
			}
			String text = html.substring(pos, open).trim();
			if (open > pos && text.length() > 0) {
				add(new StringItem(null, text), form);
			}
			if (open == html.length()) {
				break;
			}
			int close = html.indexOf('>', open);
			if (close < 0) {
				break;
			}
			String tag = html.substring(open + 1, close);
			String name = tag.toLowerCase();
			pos = close + 1;

			if (name.startsWith("a ")) {
				int end = html.indexOf("</a>", pos);
				if (end < 0) {
					end = html.length();
				}
				String label = html.substring(pos, end).trim();
				StringItem link = new StringItem(null, label, Item.HYPERLINK);
				setItemCommand(link, label, new LinkListener(this, attribute(tag, "href"), label));
				add(link, form);
				pos = Math.min(end + 4, html.length());
			} else if (name.startsWith("form")) {
				form = new FormSubmitListener(this, attribute(tag, "method"), attribute(tag, "action"));
			} else if (name.equals("/form")) {
				form = null;
			} else if (name.startsWith("input")) {
				String type = attribute(tag, "type");
				String value = attribute(tag, "value");
				if (value == null) {
					value = "";
				}
				if ("submit".equals(type)) {
					StringItem button = new StringItem(null, value, Item.BUTTON);
					setItemCommand(button, value, form);
					add(button, form);
				} else {
					// A hidden field is held by its form but not shown.
					FormField field = new FormField(attribute(tag, "name"), value);
					if (!"hidden".equals(type)) {
						append(field);
					}
					if (form != null) {
						form.addElement(field);
					}
				}
			}
		}
	}

	private void setItemCommand(Item item, String label, ItemCommandListener listener) {
		Command c = new Command(label, Command.ITEM, 1);
		item.setDefaultCommand(c);
		item.setItemCommandListener(listener);
		addCommand(c);
		pageCommands.put(c, new Object[] { listener, item });
	}

	private void add(Item item, FormSubmitListener form) {
		append(item);
		if (form != null) {
			form.addElement(item);
		}
	}

	/**
	 * The quoted value of name in a tag, or null.
	 */
	private static String attribute(String tag, String name) {
		int start = tag.indexOf(" " + name + "=\"");
		if (start < 0) {
			return null;
		}
		start += name.length() + 3;
		int end = tag.indexOf('"', start);
		return tag.substring(start, end < 0 ? tag.length() : end);
	}

	private static String readAuth() {
		try {
			RecordStore rs = RecordStore.openRecordStore("hovrauth", false);
			try {
				return new String(rs.getRecord(1));
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static void writeAuth(String auth) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("hovrauth", true);
		byte[] b = auth.getBytes();
		if (rs.getNumRecords() == 0) {
			rs.addRecord(b, 0, b.length);
		} else {
			rs.setRecord(1, b, 0, b.length);
		}
		rs.closeRecordStore();
	}
}
