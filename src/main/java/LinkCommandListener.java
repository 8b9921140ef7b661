/*
 * Item command listener that, for any command, passes its stored url and data to the owner's
 * openLink.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener {

	private final MidletApp owner;

	private final String url, data;

	public LinkCommandListener(MidletApp owner, String url, String data) {
		super();
		this.owner = owner;
		this.url = url;
		this.data = data;

	}

	public void commandAction(Command c, Item item) {
		owner.openLink(url, data);
	}

}
