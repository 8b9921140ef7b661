import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the built MIDlet JAR in MicroEmulator's headless runner, in this JVM (failsafe
 * forks one JVM a test class), presses the phone's keys and reads the game's state, whose classes
 * live in the emulator's MIDlet class loader.
 */
final class Phone {
    // MicroEmulator's default device: arrows, select and the two soft keys
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    static void start() {
        Headless.main(new String[] {"--rms", "memory", System.getProperty("midlet.jar")});
        await("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Held for three 50 ms frames, so the game's once-a-frame poll sees the key
    static void press(int... keys) {
        for (int key : keys) {
            hold(key, 150);
            sleep(150);
        }
    }

    static void hold(int key, long ms) {
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
    }

    // Digits, '#' and '*' as the phone's number keys send them
    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            press(c);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Thread.getAllStackTraces().forEach((t, stack) -> System.err.println(t + " " + java.util.Arrays.toString(stack)));
                fail("timed out waiting until " + what);
            }
            sleep(50);
        }
    }

    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    // A field path from a game class's static field ("GameEngine", "instance.scene") or an object
    static Object get(Object from, String path) {
        Object value = from;
        Class<?> type = from instanceof String ? gameClass((String) from) : from.getClass();
        boolean isStatic = from instanceof String;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = read(type, isStatic ? null : value, name);
            type = value == null ? null : value.getClass();
            isStatic = false;
        }
        return value;
    }

    static void set(Object from, String name, Object value) {
        try {
            Class<?> type = from instanceof String ? gameClass((String) from) : from.getClass();
            field(type, name).set(from instanceof String ? null : from, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object read(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // A number field of a game object
    static int num(Object o, String field) {
        return ((Number) get(o, field)).intValue();
    }

    static Object player() {
        return get("GameLevel", "instance.player");
    }

    static String text(int index) {
        return ((String[]) get("ResourceStore", "strings"))[index];
    }

    static int option(int index) {
        return ((byte[]) get("ResourceStore", "options"))[index];
    }

    // The screen that GameEngine runs now
    static Object scene() {
        return get("GameEngine", "instance.scene");
    }

    // A SelectMenu on screen whose rows, title or soft keys hold the text
    static boolean menuShows(String text) {
        Object scene = scene();
        if (scene == null || !scene.getClass().getName().equals("SelectMenu")) {
            return false;
        }
        Object content = get(scene, "content");
        if (content instanceof Object[]) {
            for (Object row : (Object[]) content) {
                if (text.equals(row) || (row instanceof Object[] && java.util.Arrays.asList((Object[]) row).contains(text))) {
                    return true;
                }
            }
        }
        return text.equals(get(scene, "title")) || text.equals(get(scene, "leftText")) || text.equals(get(scene, "rightText"));
    }

    // Keys are wiped while a fade-in still opens the screen, so wait for it to end too
    static void awaitMenu(String text) {
        await("a menu shows '" + text + "'", () -> menuShows(text) && get("GameEngine", "instance.fadeRect") == null);
        sleep(300);
    }

    // Start: yes to the sound question, the intro skipped with fire, then the main menu (New game first)
    static void startToMainMenu() {
        start();
        toMainMenu();
    }

    static void toMainMenu() {
        await("the sound question", () -> scene() != null && scene().getClass().getName().equals("SplashScreen"));
        sleep(500);
        press(SOFT_LEFT);
        long end = System.currentTimeMillis() + 60000;
        while (!menuShows(text(22)) && System.currentTimeMillis() < end) {
            if (scene() != null && scene().getClass().getName().equals("SplashScreen")) {
                press(FIRE);
            }
            sleep(300);
        }
        awaitMenu(text(22));
    }

    // From the main menu: moves the selection down to the item and opens it
    static void openMainMenuItem(int index) {
        awaitMenu(text(22));
        for (int i = 0; i < 6 && ((Integer) get(scene(), "selectedIndex")) != index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // In a level: pause, quit, confirm, then back at the main menu
    static void quitGame() {
        press(SOFT_RIGHT);
        awaitMenu(text(17));
        press(SOFT_LEFT);
        awaitMenu(text(45));
        press(SOFT_LEFT);
        awaitMenu(text(22));
    }
}
