import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

// Jobs of the portal wrapper, against the portal stand-in (stubs/PortalStub.java) that this class starts
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalTest {
    private static Process stub;
    private static boolean quit;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/PortalStub.java", "8099")
                .redirectErrorStream(true).redirectOutput(new File("target/portal-stub.log")).start();
        Phone.await("the stand-in listens", () -> {
            try (Socket s = new Socket("localhost", 8099)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    @Test
    public void a_menuShowsWhenTheGameEnds() {
        wrapperMenu();
        assertTrue(isShown("MenuScreen"));
        List<String> labels = new ArrayList<>();
        for (Object c : (Object[]) Phone.get(current(), "menuItems")) {
            labels.add(((Command) c).getLabel());
        }
        assertEquals(List.of("Start", "Login", "Help", "Community", "Exit"), labels);
    }

    @Test
    public void b_helpShowsThePageAndALinkOpens() {
        choose(2);
        awaitPage("Start plays the game from its first level.");
        select(indexOf("More help"));
        awaitPage("Your name is kept on the phone once you have signed in.");
        softKey("Back");
        assertTrue(isShown("MenuScreen"));
    }

    @Test
    public void c_communityShowsTheImageAndItsMenuRunsACommand() {
        choose(3);
        Phone.await("the community picture", () -> isShown("MenuCanvas") && Phone.get(current(), "image") != null);
        assertEquals("Community picture 1", Phone.get(current(), "title"));
        Phone.press(Phone.SOFT_LEFT, '2'); // opens the numbered menu; 2 is Help (cmd:help)
        awaitPage("Start plays the game from its first level.");
        softKey("Back");
    }

    @Test
    public void d_loginGreetsTheUserAndAnEmptyFieldGetsTheFormsError() {
        choose(1);
        awaitPage("Sign in to the portal.");
        type(indexOf("Password"), "secret");
        select(indexOf("Sign in"));
        awaitPage("Please enter your name and your password.");
        type(indexOf("Name"), "Alice");
        type(indexOf("Password"), "secret");
        select(indexOf("Sign in"));
        awaitPage("Signed in as Alice.");
        softKey("Back");
        assertTrue(painted().contains("Welcome Alice"));
    }

    // Last: the game runs again from its sound question, and its main menu starts a level
    @Test
    public void e_startPlaysTheGameAgain() {
        choose(0);
        Phone.toMainMenu();
        Phone.openMainMenuItem(0); // New game
        Phone.await("a level", () -> Phone.get("GameLevel", "instance") != null && isShown("GameEngine"));
    }

    // The wrapper's menu, reached the player's way once: main menu, right soft key 'Quit', yes
    static void wrapperMenu() {
        if (!quit) {
            quit = true;
            Phone.startToMainMenu();
            Phone.press(Phone.SOFT_RIGHT);
            Phone.awaitMenu(Phone.text(45));
            Phone.press(Phone.SOFT_LEFT);
            Phone.await("the wrapper's menu", () -> isShown("MenuScreen"));
        }
    }

    // Picks row i of the wrapper's menu with the arrows and fire
    static void choose(int i) {
        wrapperMenu();
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        for (int k = 0; k < i; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static Displayable current() {
        return Phone.display().getCurrent();
    }

    static boolean isShown(String className) {
        return current() != null && current().getClass().getName().equals(className);
    }

    // The texts of the form on screen, one an item
    static List<String> page() {
        List<String> texts = new ArrayList<>();
        if (current() instanceof Form) {
            Form form = (Form) current();
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                texts.add(item instanceof StringItem ? ((StringItem) item).getText().trim() : item.getLabel());
            }
        }
        return texts;
    }

    static void awaitPage(String text) {
        Phone.await("the page shows '" + text + "'", () -> page().contains(text));
    }

    static int indexOf(String text) {
        int i = page().indexOf(text);
        assertTrue(text + " on " + page(), i >= 0);
        return i;
    }

    // A command of the screen on its soft keys, as the emulator runs it
    static void softKey(String label) {
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            Displayable d = current();
            for (Object c : (List<?>) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    Phone.display().commandAction((Command) c, d);
                    Phone.sleep(300);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no soft key " + label + " on " + current());
    }

    // MicroEmulator 2.0.4 never moves the focus onto a StringItem link or button, nor onto the fields
    // of a form shown before; so the focus is put on item i where a phone's arrows would put it
    static void focus(int i) {
        try {
            Form form = (Form) current();
            Method setFocus = Item.class.getDeclaredMethod("setFocus", boolean.class);
            setFocus.setAccessible(true);
            Field index = Form.class.getDeclaredField("focusItemIndex");
            index.setAccessible(true);
            if (index.getInt(form) >= 0 && index.getInt(form) < form.size()) {
                setFocus.invoke(form.get(index.getInt(form)), false);
            }
            setFocus.invoke(form.get(i), true);
            index.setInt(form, i);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // Fire on item i: its default command goes to its ItemCommandListener
    static void select(int i) {
        focus(i);
        Phone.press(Phone.FIRE);
    }

    // Text into field i through the emulator's input method
    static void type(int i, String text) {
        focus(i);
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
    }

    // The strings the screen on show draws
    static List<String> painted() {
        List<String> texts = new ArrayList<>();
        Phone.display().paint(new Graphics() {
            @Override
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }
        });
        return texts;
    }
}
