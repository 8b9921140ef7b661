import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Losing all health ends the game; a score at or above the lowest high score asks for a name
// on the letter grid (letters, Del, End), which is saved in the record store and shown in the high scores
public class GameOverTest {
    @Test
    public void gameOverNameEntrySavedAndShown() throws Exception {
        Phone.startToMainMenu();
        loseWithScore(450);
        // the grid starts on A: B, O, B, B, then Del takes the last B away
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE,
                Phone.UP, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE);
        assertEquals("BOBB", input());
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE); // B, A, (wraps to) End, Del
        assertEquals("BOB", input());
        Phone.press(Phone.RIGHT, Phone.FIRE); // End
        Phone.awaitMenu(Phone.text(10));
        assertEquals("6. BOB", names()[5]);
        assertEquals("450", scores()[5]);
        assertTrue("saved in the record store", savedHighscores().contains("BOB\n450\n"));

        // a score equal to the lowest (now 200) is asked for and enters; the last name is offered at End
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitMenu(Phone.text(22));
        loseWithScore(200);
        assertEquals("BOB", input());
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(Phone.text(10));
        assertEquals("9. BOB", names()[8]);
        assertEquals("200", scores()[8]);
    }

    // New game; in level 1's message the codes set the score and 117 of the 120 damage points (the
    // next touch by an enemy ends the game, instead of minutes of being hit); then play until game over
    static void loseWithScore(int score) {
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(12) + " 1");
        Phone.type("7687#" + score + "#4276#117#");
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("game over", () -> Phone.menuShows(Phone.text(9)));
        Phone.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu("End");
        Phone.sleep(300);
    }

    static String input() {
        return ((Object[]) Phone.get(Phone.scene(), "content"))[1].toString();
    }

    static String[] names() {
        return ((String[][]) Phone.get(Phone.scene(), "content"))[0];
    }

    static String[] scores() {
        return ((String[][]) Phone.get(Phone.scene(), "content"))[1];
    }

    static String savedHighscores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("values", false);
        try {
            for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
                String record = new String(e.nextRecord());
                if (record.startsWith("Highscores=")) {
                    return record;
                }
            }
            return "";
        } finally {
            store.closeRecordStore();
        }
    }
}
