/*
 * Drives three main-menu screens in turn and checks each one's content by reflection. It returns
 * to the main menu with the right soft key before opening the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

// High scores, Help (text with animated sprites) and About open from the main menu and go back
public class MenusTest {
    /**
     * Lists each Sprite item's sequenceIndex in content order; if two such lists differ, some
     * frame has moved on.
     */
    static List<Object> sprites() {
        List<Object> list = new ArrayList<>();
        for (Object item : (Object[]) Phone.get(Phone.scene(), "content")) {
            if (item != null && item.getClass().getName().equals("Sprite")) {
                list.add(Phone.get(item, "sequenceIndex"));
            }
        }
        return list;
    }

    /**
     * awaitMenu also waits for the fade-in to end, so the next openMainMenuItem's key presses are
     * not wiped.
     */
    static void back() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(22));
    }

    @Test
    public void highScoresHelpAboutOpenAndGoBack() throws Exception {
        Phone.startToMainMenu();
        Phone.openMainMenuItem(2);
        Phone.awaitMenu(Phone.text(10));
        String[][] table = (String[][]) Phone.get(Phone.scene(), "content");
        assertEquals("1. AMBER", table[0][0]);
        assertEquals("100", table[1][8]);
        back();

        Phone.openMainMenuItem(3);
        Phone.awaitMenu(Phone.text(48));
        List<Object> before = sprites();
        assertEquals(17, before.size());
        // Polls fresh lists against the snapshot; if no sprite ever changes frame, await fails
        // after 30 seconds.
        Phone.await("the help sprites animate", () -> !before.equals(sprites()));
        back();

        Phone.openMainMenuItem(5);
        Phone.awaitMenu(Phone.text(1));
        Attributes app;
        try (JarFile jar = new JarFile(System.getProperty("midlet.jar"))) {
            app = jar.getManifest().getMainAttributes();
        }
        // Built from three manifest attributes of the JAR the emulator runs, so the expected line
        // follows the build's values.
        String version = Phone.text(2) + app.getValue("Kiloo-version") + " (" + app.getValue("Kiloo-src") + " build "
                + app.getValue("MIDlet-Version") + ")";
        String[] lines = (String[]) Phone.get(Phone.scene(), "content");
        assertEquals(version, lines[0]);
        assertTrue(lines.length > 1);
        back();
    }
}
