import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The sound question sets the sound option, the intro plays, then the main menu shows
public class StartTest {
    @Test
    public void soundQuestionThenIntroThenMainMenu() {
        Phone.startToMainMenu();
        assertEquals("yes to the sound question turns sound on", 0, Phone.option(0));
    }
}
