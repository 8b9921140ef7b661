import javax.microedition.lcdui.TextField;

/**
 * A text field of a portal form: its name and value are sent when the form is submitted.
 */
final class FormField extends TextField {

	private final String name;

	public FormField(String name, String label, String value, int constraints) {
		super(label, value, 128, constraints);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return getString();
	}

}
