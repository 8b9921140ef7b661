import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Exit asks, No stays in the menu, Quit ends the game and hands over to the wrapper's menu
public class ExitTest {
    @Test
    public void exitAsksThenHandsOverToTheWrapper() {
        Phone.startToMainMenu();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(45));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(22));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(45));
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the wrapper's menu shows", () -> Phone.display().getCurrent() != null
                && Phone.display().getCurrent().getClass().getName().equals("MenuScreen"));
        assertEquals(null, Phone.get("GameEngine", "midlet"));
    }
}
