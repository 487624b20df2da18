package javax.microedition.lcdui;

import org.microemu.MIDletBridge;

/**
 * Works a screen's commands and an item's default command the way the phone's keys do. It sits
 * in lcdui's package to reach the commands a screen holds.
 */
public final class Commands {
	public static void fire(Displayable d, String label) {
		for (int i = 0; i < d.getCommands().size(); i++) {
			Command c = (Command) d.getCommands().elementAt(i);
			if (c.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	public static void select(Item item) {
		item.getItemCommandListener().commandAction(item.defaultCommand, item);
	}
}
