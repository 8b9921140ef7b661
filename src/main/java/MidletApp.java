/*
 * The portal wrapper's hub: when the game ends it shows the wrapper's menu (MenuScreen), and it
 * fetches the portal's pages into this form and its pictures into a MenuCanvas.
 *
 * The portal server's address is the app property Portal-Url (e.g. http://localhost:8099); a url
 * that starts with '/' is taken relative to it. The menu's cmd:help, cmd:login and cmd:community
 * fetch /help, /login and /community; cmd:back shows the menu again.
 *
 * A page is text (any type but image/*, charset from the Content-Type, UTF-8 by default), one
 * item a line; fields are separated by '|', the last field takes the rest of the line:
 *   link|url|data|label            a link; data, when not empty, is posted to url
 *   form|method|action             starts a form (method get or post)
 *   field|name|label|value         a text field of the form
 *   password|name|label|value      a password field of the form
 *   submit|label                   the button that sends the form's fields to its action
 *   user|name|key|server|host      the signed-in user, stored through RecordIo
 *   any other line                 text
 * A picture is an image/* answer whose attributes come as HTTP headers: Title, and for N = 0..9
 * TextN (label), UriN (a cmd: command or a link url), TargetN (the link's data), TypeN and
 * PriorityN (of the Command); MenuCanvas shows them as its numbered menu.
 * An answer other than 200 OK, or no answer, ends in showError.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MidletApp extends Form implements CommandListener {

	private HugoEvilMirror midlet;

	private MenuScreen menu;

	// What onTaskEnded shows: this form, or the MenuCanvas of a picture
	private Displayable content;

	// Headers of the last answer, the attributes of a picture
	private Hashtable headers;

	private final KeyedCommand back = new KeyedCommand("cmd:back", "Back", Command.BACK, 1);

	public MidletApp() {
		super(Helper.STR_APP_TITLE);
		setCommandListener(this);
	}

	// Called by the game's destroyApp: shows the wrapper's menu
	public void exit(HugoEvilMirror midlet) {
		this.midlet = midlet;
		menu = new MenuScreen(this, new KeyedCommand[] {
		    new KeyedCommand("cmd:start", "Start", Command.SCREEN, 1),
		    new KeyedCommand("cmd:login", "Login", Command.SCREEN, 2),
		    new KeyedCommand("cmd:help", "Help", Command.SCREEN, 3),
		    new KeyedCommand("cmd:community", "Community", Command.SCREEN, 4),
		    new KeyedCommand("cmd:exit", "Exit", Command.EXIT, 5) });
		Display.getDisplay(midlet).setCurrent(menu);
	}

	public MIDlet getMidlet() {
		return midlet;
	}

	public void commandAction(Command c, Displayable d) {
		onCommand((KeyedCommand) c);
	}

	public void onCommand(KeyedCommand cmd) {
		String s = cmd.getPrimaryText();

		if ("cmd:start".equals(s)) {
			midlet.resetFields();
			midlet.startApp();
		}
		else if ("cmd:exit".equals(s))
			midlet.notifyDestroyed();
		else if ("cmd:back".equals(s))
			Display.getDisplay(midlet).setCurrent(menu);
		else if (s.startsWith("cmd:"))
			openUrl('/' + s.substring(4));
		else
			openLink(s, cmd.getSecondaryText());
	}

	public void openUrl(String url) {
		openLink(url, null);
	}

	public void postForm(String url, String params) {
		openLink(url, params);
	}

	public void openLink(String url, String data) {
		if (url.startsWith("/"))
			url = midlet.getAppProperty("Portal-Url") + url;
		ResourceTask task = new ResourceTask(this, url, data);
		task.setListener(new ChainedCallback(this, new ScreenCommandBinding(this, back)));
		new Thread(task).start();
	}

	public void onTaskActivated() {
		content = this;
		deleteAll();
		append("Please wait.");
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void onTaskEnded() {
		Display.getDisplay(midlet).setCurrent(content);
	}

	public void showError(Exception ex) {
		String s = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
		deleteAll();
		append(s);
		addCommand(back);
		Alert alert = new Alert("Error", s, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// After the alert the current screen, this form, shows again
		Display.getDisplay(midlet).setCurrent(alert);
	}

	// Runs in the request's task: shows the answer in this form or in a MenuCanvas
	public void handleResponse(int code, String mimeType, String charset, InputStream is) {
		if (code != HttpConnection.HTTP_OK)
			throw new RuntimeException("HTTP " + code);

		if ((mimeType != null) && mimeType.startsWith("image")) {
			MenuCanvas canvas = new MenuCanvas(this);
			canvas.setCommandListener(this);
			canvas.loadContent(headers, mimeType, -1, is);
			content = canvas;
			return;
		}

		String page;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			page = new String(bos.toByteArray(), (charset != null) ? charset : "UTF-8");
		}
		catch (IOException x) {
			throw new RuntimeException(x.toString());
		}

		FormSubmitListener form = null;
		String[] f;
		deleteAll();
		int start = 0, end;
		while (start < page.length()) {
			if ((end = page.indexOf('\n', start)) < 0)
				end = page.length();
			String line = page.substring(start, end);
			start = end + 1;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);

			if (line.startsWith("link|")) {
				f = fields(line, 4);
				StringItem item = new StringItem(null, f[3], Item.HYPERLINK);
				item.setDefaultCommand(new Command(f[3], Command.ITEM, 1));
				item.setItemCommandListener(new LinkCommandListener(this, f[1], (f[2].length() > 0) ? f[2] : null));
				append(item);
			}
			else if (line.startsWith("form|")) {
				f = fields(line, 3);
				form = new FormSubmitListener(this, f[1], f[2]);
			}
			else if ((form != null) && (line.startsWith("field|") || line.startsWith("password|"))) {
				f = fields(line, 4);
				FormField field = new FormField(f[1], f[2], f[3], line.startsWith("field|") ? TextField.ANY : TextField.PASSWORD);
				form.addElement(field);
				append(field);
			}
			else if ((form != null) && line.startsWith("submit|")) {
				f = fields(line, 2);
				StringItem button = new StringItem(null, f[1], Item.BUTTON);
				button.setDefaultCommand(new Command(f[1], Command.ITEM, 1));
				button.setItemCommandListener(form);
				append(button);
			}
			else if (line.startsWith("user|")) {
				f = fields(line, 5);
				SaveRecordThread saver = new SaveRecordThread(RecordIo.STORE, midlet.getAppProperty("Portal-Url"), f[1], f[2], "1", f[3], f[4], null);
				saver.start();
				try {
					saver.join();
				}
				catch (InterruptedException x) {
				}
				if (saver.getError() != null)
					throw new RuntimeException(saver.getError().toString());
			}
			else
				append(line + "\n");
		}
	}

	// Splits a page line at '|' into n fields; the last takes the rest, missing ones are ""
	private static String[] fields(String line, int n) {
		String[] f = new String[n];
		int start = 0, end;
		for (int i = 0; i < n; ++i) {
			if ((i == n - 1) || ((end = line.indexOf('|', start)) < 0))
				end = line.length();
			f[i] = (start <= line.length()) ? line.substring(start, end) : "";
			start = end + 1;
		}
		return f;
	}

	// Runs in a ResourceTask: GET, or POST of params when given; a failure is thrown on
	public static void performRequest(MidletApp app, ResponseListener listener, String uri, String params) {
		HttpConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpConnection) Connector.open(uri);
			if (params != null) {
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.openOutputStream();
				os.write(params.getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();

			app.headers = new Hashtable();
			String key;
			for (int k = 0; (key = conn.getHeaderFieldKey(k)) != null; ++k)
				app.headers.put(key, conn.getHeaderField(k));

			String type = conn.getType(), charset = null;
			int i, j;
			if ((type != null) && ((i = type.indexOf(';')) >= 0)) {
				if ((j = type.indexOf("charset=", i)) >= 0)
					charset = type.substring(j + 8).trim();
				type = type.substring(0, i).trim();
			}

			// An error answer has no body to read
			if (code == HttpConnection.HTTP_OK)
				is = conn.openInputStream();
			listener.onResponse(code, type, charset, is);
		}
		catch (IOException x) {
			throw new RuntimeException(x.toString());
		}
		finally {
			try {
				if (is != null)
					is.close();
				if (conn != null)
					conn.close();
			}
			catch (IOException x) {
			}
		}
	}

	public static void appendParam(StringBuffer buf, String name, String value) {
		if (buf.length() > 0)
			buf.append('&');
		encode(buf, name);
		buf.append('=');
		encode(buf, value);
	}

	// application/x-www-form-urlencoded, of the UTF-8 bytes
	private static void encode(StringBuffer buf, String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException x) {
			b = s.getBytes();
		}
		for (int i = 0; i < b.length; ++i) {
			int c = b[i] & 0xFF;
			if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '-') || (c == '_') || (c == '.') || (c == '*'))
				buf.append((char) c);
			else if (c == ' ')
				buf.append('+');
			else
				buf.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		}
		catch (Exception x) {
			return def;
		}
	}

	public static boolean parseBoolean(String s, boolean def) {
		return (s != null) ? "true".equals(s.toLowerCase()) : def;
	}

	public static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			}
			catch (Exception x) {
			}
		}
	}
}
