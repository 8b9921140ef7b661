/*
 * Drives the wrapper's menu while nothing answers on the portal's address: a page request must end
 * in an error alert, and Back must still reach the menu. Name-ascending order runs a_ before b_,
 * so Exit, which ends the game's MIDlet, comes last.
 */
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The wrapper with no portal server to answer (the stand-in is not started here), then its Exit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortalDownTest {
    @Test
    public void a_requestEndsInAnErrorAlertAndBackStillWorks() {
        // Row 2 is Help.
        PortalTest.choose(2);
        Phone.await("an error alert", () -> PortalTest.isShown("javax.microedition.lcdui.Alert"));
        PortalTest.softKey("OK");
        // After OK, the form's first item holds the refusal message.
        assertTrue(PortalTest.page().get(0).contains("Connection refused"));
        PortalTest.softKey("Back");
        assertTrue(PortalTest.isShown("MenuScreen"));
    }

    @Test
    public void b_exitEndsTheMidlet() {
        Object game = MIDletBridge.getCurrentMIDlet();
        // Row 4 is Exit.
        PortalTest.choose(4);
        Phone.await("the emulator's launcher", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("org.microemu"));
    }
}
