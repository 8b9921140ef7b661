/*
 * A plain stand-in for the game portal server and its sign-in service, for running the wrapper
 * (MidletApp) on this machine. It is not the real server: it serves a help page, a community
 * picture with its attributes, the login form and the login answer, each computed from the
 * request. Run it with the JDK's source launcher:
 *
 *   java stubs/PortalStub.java [port]        (port 8099 by default, on the loopback address)
 *
 * and set the JAR manifest's Portal-Url to http://localhost:<port>.
 *
 * Pages (text/plain; charset=UTF-8) are one item a line, fields separated by '|', the last field
 * taking the rest of the line (the format MidletApp reads):
 *   link|url|data|label            a link; data, when not empty, is posted to url
 *   form|method|action             starts a form (method get or post)
 *   field|name|label|value         a text field of the form
 *   password|name|label|value      a password field of the form
 *   submit|label                   the button that sends the form's fields to its action
 *   user|name|key|server|host      the signed-in user
 *   any other line                 text
 * A picture is an image/png answer whose attributes are HTTP headers: Title, and for N = 0..9
 * TextN (label), UriN (a cmd: command or a link url), TargetN (the link's data), TypeN and
 * PriorityN (of the phone's Command).
 *
 * GET /help?page=N            help page N (1 or 2)
 * GET|POST /community  n=N     picture N, a PNG drawn here, with its menu attributes
 * GET /login                   the login form
 * POST /login name=..&password=..
 *                              the user's name when both are not empty, else the form again
 *                              with an error line
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PortalStub {

	static final String[] HELP = {
		"Help\n"
		+ "Start plays the game from its first level.\n"
		+ "Login signs you in to the portal; the menu then greets you by name.\n"
		+ "Community shows a picture of the community. Press a soft key to open its menu and "
		+ "a number key to pick an entry.\n"
		+ "Exit closes the game.\n",
		"Help: the portal\n"
		+ "Your name is kept on the phone once you have signed in.\n"
		+ "Back returns to the menu from every page.\n"
	};

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PortalStub::handle);
		server.start();
		System.out.println("Portal stand-in on http://localhost:" + port);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath();
			if (path.equals("/help")) {
				help(ex, p);
			} else if (path.equals("/community")) {
				community(ex, p);
			} else if (path.equals("/login")) {
				login(ex, p);
			} else {
				send(ex, 404, "text/plain; charset=UTF-8", ("No page " + path + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain; charset=UTF-8", (e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
			ex.close();
		}
	}

	// The query's parameters and, for a POST, the form-encoded body's
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parse(p, ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
			parse(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		return p;
	}

	static void parse(Map<String, String> p, String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String name = (i < 0) ? pair : pair.substring(0, i);
			String value = (i < 0) ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static void help(HttpExchange ex, Map<String, String> p) throws IOException {
		int page = Integer.parseInt(p.getOrDefault("page", "1"));
		if (page < 1 || page > HELP.length) {
			send(ex, 404, "text/plain; charset=UTF-8", ("No help page " + page + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder b = new StringBuilder(HELP[page - 1]);
		if (page < HELP.length) {
			b.append("link|/help|page=").append(page + 1).append("|More help\n");
		}
		if (page > 1) {
			b.append("link|/help|page=").append(page - 1).append("|Previous help page\n");
		}
		page(ex, b.toString());
	}

	// Picture n: a PNG of a colour and n squares drawn from n, with its menu as headers
	static void community(HttpExchange ex, Map<String, String> p) throws IOException {
		int n = Math.max(1, Integer.parseInt(p.getOrDefault("n", "1")));
		BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((n * 0.17f) % 1f, 0.6f, 0.8f));
		g.fillRect(0, 0, 96, 64);
		g.setColor(Color.WHITE);
		for (int i = 0; i < Math.min(n, 10); i++) {
			g.fillRect(4 + (i % 5) * 18, 12 + (i / 5) * 24, 14, 14);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);

		var h = ex.getResponseHeaders();
		h.set("Title", "Community picture " + n);
		h.set("Text0", "Next picture");
		h.set("Uri0", "/community");
		h.set("Target0", "n=" + (n + 1));
		h.set("Type0", "1");
		h.set("Priority0", "1");
		h.set("Text1", "Help");
		h.set("Uri1", "cmd:help");
		h.set("Type1", "5");
		h.set("Priority1", "2");
		h.set("Text2", "Back");
		h.set("Uri2", "cmd:back");
		h.set("Type2", "2");
		h.set("Priority2", "3");
		send(ex, 200, "image/png", png.toByteArray());
	}

	static void login(HttpExchange ex, Map<String, String> p) throws IOException {
		String name = clean(p.getOrDefault("name", "")).trim();
		String password = p.getOrDefault("password", "");
		if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
			page(ex, "Sign in to the portal.\n" + form(""));
		} else if (name.isEmpty() || password.isEmpty()) {
			page(ex, "Please enter your name and your password.\n" + form(name));
		} else {
			String key = Integer.toHexString((name + ':' + password + ':' + System.nanoTime()).hashCode());
			String host = clean(String.valueOf(ex.getRequestHeaders().getFirst("Host")));
			page(ex, "Signed in as " + name + ".\nuser|" + name + '|' + key + "|portal stand-in|" + host + '\n');
		}
	}

	static String form(String name) {
		return "form|post|/login\n"
			+ "field|name|Name|" + name + "\n"
			+ "password|password|Password|\n"
			+ "submit|Sign in\n";
	}

	// A value echoed into a page line must not start a new line or field
	static String clean(String s) {
		return s.replace('|', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	static void page(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
