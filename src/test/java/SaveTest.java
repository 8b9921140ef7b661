import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The save pickup lets the next level's message save to a slot; Load game restores it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    static Object level() {
        return Phone.get("GameLevel", "instance");
    }

    static String[] slots() {
        Phone.await("the slot list", () -> {
            Object scene = Phone.scene();
            return scene != null && Phone.get(scene, "content") instanceof String[] && ((String[]) Phone.get(scene, "content")).length == 9;
        });
        Phone.sleep(300);
        return (String[]) Phone.get(Phone.scene(), "content");
    }

    @Test
    public void test1SavePickupThenSaveThenLoad() {
        Phone.openMainMenuItem(0);
        Phone.awaitMenu(Phone.text(12) + " 1");
        assertNull("no Save offered before the pickup", Phone.get(Phone.scene(), "rightText"));
        Phone.press(Phone.SOFT_LEFT);
        // the save pickup falls by the wall on the right: run right, jumping over the creatures
        Phone.display().keyPressed(Phone.RIGHT);
        Phone.await("the save pickup is taken", () -> {
            Phone.press(Phone.UP);
            return ((Integer) Phone.get(level(), "flags") & 2048) != 0;
        });
        Phone.display().keyReleased(Phone.RIGHT);
        // Shortcut: clearing level 1 and earning points take minutes of play, so the game's own
        // codes typed while paused set damage 45, score 1234 and end the level
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(17));
        Phone.type("4276#45#7687#1234#6398#");
        Phone.awaitMenu(Phone.text(12) + " 2");
        assertEquals(Phone.text(43), Phone.get(Phone.scene(), "rightText"));
        Phone.press(Phone.SOFT_RIGHT);
        slots();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitMenu(Phone.text(44));
        Phone.press(Phone.SOFT_LEFT);
        Phone.sleep(500);
        Phone.quitGame();

        Phone.openMainMenuItem(1);
        assertEquals("Lvl 2, " + Phone.text(39) + ", 1234 Pts", slots()[2]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitMenu(Phone.text(12) + " 2");
        assertEquals(2, ((Number) Phone.get(level(), "levelIndex")).intValue());
        assertEquals(1234, Phone.get(level(), "player.reward"));
        assertEquals((short) 45, Phone.get(level(), "player.health"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.sleep(500);
        Phone.quitGame();
    }

    // Options > Reset data deletes the saved games
    @Test
    public void test2ResetDeletesSaves() {
        Phone.openMainMenuItem(4);
        Phone.awaitMenu(Phone.text(16));
        // Reset is the third row: the emulated phone cannot vibrate, so the vibration row is hidden
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.awaitMenu(Phone.text(45));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(16));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.openMainMenuItem(1);
        String[] empty = new String[9];
        java.util.Arrays.fill(empty, "        -        ");
        assertArrayEquals(empty, slots());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(22));
    }
}
