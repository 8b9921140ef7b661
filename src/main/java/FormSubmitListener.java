/*
 * Collects a form's fields in itself, as a Vector, and submits them when its item command fires.
 * Each FormField element adds its name and value through MidletApp.appendParam, and other elements
 * are skipped. The owner's screen is then cleared to a wait message before the request is sent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitListener extends Vector implements
    ItemCommandListener {
	private final MidletApp owner;

	private final String actionUrl, method;

	public FormSubmitListener(MidletApp owner, String method, String actionUrl) {
		super();
		this.owner = owner;
		this.method = method;
		this.actionUrl = actionUrl;

	}

	public void commandAction(Command c, Item item) {
		Object obj;
		FormField iff;
		int i;
		StringBuffer pBuf = new StringBuffer();

		for (i = 0; i < size(); ++i)
			if ((obj = elementAt(i)) instanceof FormField) {
				iff = (FormField) obj;
				MidletApp.appendParam(pBuf, iff.getName(), iff
				    .getValue());
			}

		owner.deleteAll();
		owner.append("Please wait.");

		// The method is matched case-insensitively. A null or non-post method sends a GET with the
		// parameters appended after '?'.
		if ((method != null) && method.toLowerCase().equals("post")) {
			owner.postForm(actionUrl, pBuf.toString());
		}
		else
			owner.openUrl(actionUrl + '?' + pBuf.toString());

	}

}
