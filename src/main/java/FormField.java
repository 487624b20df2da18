import javax.microedition.lcdui.TextField;

/**
 * An input of a Hovr page. Its name and text become one request field. A hidden field is held by
 * its FormSubmitListener but not appended to the form.
 */
public final class FormField extends TextField {
	private final String name;

	public FormField(String name, String value) {
		super(name, value, Math.max(64, value.length()), TextField.ANY);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return getString();
	}
}
