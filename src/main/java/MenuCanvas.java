/*
 * Full-screen canvas showing a centred image, a title bar and a numbered pop-up command menu, fed
 * through ContentHandler. loadContent acts only on image MIME types: it turns numbered attributes
 * into KeyedCommands kept in priority order, then decodes the image from the stream. Key presses
 * open, close and navigate the menu, and activating an entry calls the registered CommandListener
 * and closes the menu.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements ContentHandler {

	/**
	 * Holds only KeyedCommands, ascending by priority; element i is shown as item i + 1.
	 */
	private Vector commands = new Vector();

	private String title;

	private Image image;

	private boolean menuOpen;

	/**
	 * Up and down keep this within the list, but with no commands DOWN sets it to -1, which
	 * activateItem rejects.
	 */
	private int selected;

	private CommandListener commandListener;

	public MenuCanvas(MidletApp dispOwner) {
		setFullScreenMode(true);
	}

	/**
	 * Inserts before the first command with a strictly higher priority, so equal priorities keep
	 * arrival order: priorities 1, 3 plus a new 2 give 1, 2, 3. Other command types are ignored.
	 */
	public void addCommand(Command cmd) {
		if (cmd instanceof KeyedCommand) {
			KeyedCommand kcmd = (KeyedCommand) cmd;
			KeyedCommand kcmd2;
			for (int i = 0; i < commands.size(); ++i)
				if ((kcmd2 = (KeyedCommand) commands.elementAt(i)).getPriority() > kcmd
				    .getPriority()) {
					commands.insertElementAt(kcmd, i);
					return;
				}
			commands.addElement(kcmd);
		}
	}

	/**
	 * Acts only while the menu is open, a listener is set and the index is in range; afterwards
	 * the menu closes.
	 */
	private void activateItem(int index) {
		if (menuOpen && (commandListener != null) && (index >= 0)
		    && (index < commands.size())) {
			KeyedCommand cmd = (KeyedCommand) commands.elementAt(index);
			commandListener.commandAction(cmd, this);
			menuOpen = false;
			repaint();
		}
	}

	public void loadContent(Hashtable attrs, String mimeType, long length,
	    InputStream is) {
		String s1, s2;
		int cmdtype;

		if (mimeType.startsWith("image")) {
			// Reads Text0/Uri0, Text1/Uri1 and so on up to index 9, stopping at the first index
			// missing either value.
			for (int i = 0; i < 10; ++i) {
				s1 = (String) attrs.get("Text" + i);
				s2 = (String) attrs.get("Uri" + i);
				if ((s1 != null) && (s2 != null)) {
					cmdtype = MidletApp.parseInt(
					    (String) attrs.get("Type" + i), -1);
					// Missing, non-positive or out-of-range types become Command.ITEM; Priority
					// defaults to 0.
					if (cmdtype <= 0 || cmdtype > Command.ITEM)
						cmdtype = Command.ITEM;
					addCommand(new KeyedCommand(
					    null,
					    cmdtype,
					    MidletApp.parseInt(
					        (String) attrs.get("Priority" + i), 0), s2,
					    (String) attrs.get("Target" + i), s1));
				}
				else
					break;
			}

			setTitle((String) attrs.get("Title"));
			try {
				// A failed decode is swallowed and leaves the previous image in place.
				image = Image.createImage(is);
			}
			catch (Exception x) {
			}
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	protected void keyPressed(int keyCode) {
		if (menuOpen && (keyCode >= '1') && (keyCode <= '9')) {
			int i = keyCode - '1';
			if (i >= 0 && i < commands.size()) {
				activateItem(i);
				return;
			}
		}

		// Digits outside the list, and any key while the menu is closed, fall through to
		// game-action handling.
		switch (getGameAction(keyCode)) {
			case FIRE:
				activateItem(selected);
				break;
			case DOWN:
				if (++selected >= commands.size())
					selected = commands.size() - 1;
				repaint();
				break;
			case UP:
				if (--selected < 0)
					selected = 0;
				repaint();
				break;
			case LEFT:
			case RIGHT:
				break;
			default:
				// For keys with no handled game action, digits do nothing and any other key
				// toggles the menu.
				switch (keyCode) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						break;
					default:
						menuOpen = !menuOpen;
						repaint();
						break;
				}
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		Font font = g.getFont();
		int fh = font.getHeight();
		int th = fh + 6;
		g.setColor(0);
		g.fillRect(0, 0, w, h);

		if (image != null) {
			g.drawImage(image, (w - image.getWidth()) / 2,
			    (h - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}

		if (title != null) {
			g.setColor(3355443);
			g.fillRect(0, 0, w, th);

			int tw = font.stringWidth(title);
			g.setColor(16777215);
			g.drawString(title, (w - tw) / 2, 3, Graphics.LEFT | Graphics.TOP);
		}

		if (menuOpen) {
			int i, k, miw = 0;
			String s;
			KeyedCommand cmd;
			th = font.getHeight() + 6;

			for (i = 0; i < commands.size(); ++i) {
				cmd = (KeyedCommand) commands.elementAt(i);
				// The widest numbered label sets the width of every row.
				if ((k = font.stringWidth((i + 1) + ".  " + cmd.getLabel())) > miw)
					miw = k;
			}
			// Rows stack upward from the bottom: 3 commands with th = 20 start at h - 60.
			i = h - commands.size() * th;
			for (int j = 0; j < commands.size(); ++j) {

				cmd = (KeyedCommand) commands.elementAt(j);
				s = (j + 1) + ".  " + cmd.getLabel();
				if (selected == j)
					g.setColor(14540253);
				else
					g.setColor(16777215);
				g.fillRect(0, i, miw + 10, th);
				if (selected == j)
					g.setColor(16711680);
				else
					g.setColor(8947848);
				g.drawRect(0, i, miw + 10, th - 1);
				if (selected == j)
					g.setColor(-16777216);
				else
					g.setColor(0);
				g.drawString(s, 5, i + 3, Graphics.LEFT | Graphics.TOP);
				i += th;
			}
		}
		else {
			g.setColor(0);
			// A closed menu shows a "Menu" tab with a slanted edge at the bottom left.
			g.fillRect(0, h - th, w, th);
			int tw = font.stringWidth("Menu");
			g.setColor(3355443);
			g.fillRect(0, h - th, tw + 10, th);
			g.fillTriangle(tw + 10, h - th, tw + 10, h, tw + 30, h);
			g.setColor(16777215);
			g.drawString("Menu", 5, h - th + 3, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Kept so activateItem can call the listener directly.
	 */
	public void setCommandListener(CommandListener cl) {
		super.setCommandListener(cl);
		commandListener = cl;
	}

	/**
	 * The title is drawn by paint(), so the system title is cleared.
	 */
	public void setTitle(String title) {
		this.title = title;
		super.setTitle(null);
	}

}
