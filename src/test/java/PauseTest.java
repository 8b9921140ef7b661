import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The right soft key in a level, or the host pausing the MIDlet, shows "Game paused"; quit is
// asked twice, no (Resume) at either question returns to play, yes at both returns to the main menu
public class PauseTest {
    @Test
    public void pauseAsksTwiceNoPlaysOnYesQuitsToMenu() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(12) + " 1");
        Phone.press(Phone.SOFT_LEFT);
        awaitPlay();

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(17));
        Phone.press(Phone.SOFT_RIGHT);
        awaitPlay();

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(17));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(45));
        Phone.press(Phone.SOFT_RIGHT);
        awaitPlay();
        assertSame("the view follows the player again", Phone.get("GameLevel", "instance.player"),
                Phone.get("GameEngine", "instance.followTarget"));

        // the host pauses and resumes the MIDlet
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.awaitMenu(Phone.text(17));
        Phone.type("7687#500#"); // a score that would make the high scores: quitting drops it
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(45));
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(22));
        assertFalse("no name is asked after quitting", Phone.menuShows("End"));
    }

    // The level runs again: no dialog, its clock goes on
    static void awaitPlay() {
        Phone.await("play goes on", () -> Phone.scene() != null && Phone.scene().getClass().getName().equals("GameLevel"));
        assertEquals("no dialog", 0, flags() & 32);
        int frame = frameCounter();
        Phone.sleep(300);
        assertTrue("the level's clock runs", frameCounter() > frame);
    }

    static int flags() {
        return ((Number) Phone.get("GameLevel", "instance.flags")).intValue();
    }

    static int frameCounter() {
        return ((Number) Phone.get("GameLevel", "instance.frameCounter")).intValue();
    }
}
