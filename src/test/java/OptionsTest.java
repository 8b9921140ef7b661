import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Sound (menu music), volume 1-5, vibration, difficulty for new games, Reset
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    /**
     * Null while no sound plays, so the test can see the menu music stop and start again.
     */
    static Object music() {
        return Phone.get("SoundPlayer", "currentSound");
    }

    static int selected() {
        return (Integer) Phone.get(Phone.scene(), "selectedIndex");
    }

    static void openOptions() {
        Phone.openMainMenuItem(4);
        Phone.awaitMenu(Phone.text(16));
    }

    @Test
    public void test1SoundVolumeVibrationDifficulty() {
        openOptions();
        assertNotNull("menu music plays", music());
        // On the first row, Right sets option 0 to 1 (sound off), and Left sets it back to 0.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.option(0));
        assertNull("sound off stops the music", music());
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.option(0));
        assertNotNull("sound on starts the music", music());

        // Three Right presses on the volume row; the asserts show the value stays at 5 and the
        // row's text shows it.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // (MicroEmulator's MIDI volume control ignores levels, so only the option is seen)
        assertEquals("volume stops at 5", 5, Phone.option(1));
        assertEquals("< 5", Phone.get(Phone.scene(), "content").toString());

        // the emulated phone cannot vibrate: its row is hidden and skipped
        assertFalse(((boolean[]) Phone.get("ResourceStore", "optionEnabled"))[2]);
        // The vibration row is disabled, so one Down from row 1 lands on row 3 rather than 2.
        Phone.press(Phone.DOWN);
        assertEquals(3, selected());

        // Right on the difficulty row sets option 4 to 2; the new game's difficulty byte then
        // reads 2.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(2, Phone.option(4));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.openMainMenuItem(0);
        Phone.awaitMenu(Phone.text(12) + " 1");
        assertEquals("a new game plays at Hard", (byte) 2, Phone.get("GameLevel", "instance.difficulty"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.sleep(500);
        Phone.quitGame();
    }

    // Reset asks first: No keeps the options, Reset data restores the defaults
    @Test
    public void test2ResetAsksThenRestoresDefaults() {
        openOptions();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitMenu(Phone.text(45));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(16));
        // These are the first test's values, still there after No, so this test relies on test1
        // running first.
        assertArrayEquals(new byte[] {0, 5, 0, 0, 2}, (byte[]) Phone.get("ResourceStore", "options"));
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(Phone.text(45));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(16));
        assertArrayEquals(new byte[] {0, 3, 0, 0, 1}, (byte[]) Phone.get("ResourceStore", "options"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(22));
    }
}
