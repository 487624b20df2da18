/*
 * Collects form items and, when its command fires, turns them into a request. Each FormField it
 * holds is encoded into one query string, and the form shows a wait message. The string is then
 * posted to the action URL when the method is "post" in any case, or otherwise appended to the URL
 * after "?" and opened. Elements that are not FormFields are skipped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitListener extends Vector implements ItemCommandListener {
    private final String method;
	private final String actionUrl;
	private final HovrForm form;
	
	public FormSubmitListener(HovrForm f, String m, String a) {
		form = f;
		method = m;
		actionUrl = a;
	}
	
	public final void commandAction(Command c, Item item) {
		StringBuffer url = new StringBuffer();
		
		for (int i=0; i<size(); i++) {
            Object o = elementAt(i);
            if (o instanceof FormField) {
                FormField field = (FormField)o;
                HovrForm.appendField(url, field.getName(), field.getValue());
            }
		}
		
		form.deleteAll();
		form.append("Please wait.");
        if (method != null && method.toLowerCase().equals("post")) {
            form.postData(actionUrl, url.toString());
        } else {
            form.openUrl(actionUrl + "?" + url.toString());
		}
	}
}
