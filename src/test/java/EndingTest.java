import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// Taking the mirror in level 21 ends the game: "You got the mirror!", the closing texts, then
// the high score entry
public class EndingTest {
    @Test
    public void mirrorInLevel21EndsTheGame() {
        Phone.startToMainMenu();
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(12) + " 1");
        Phone.type("585#21#");
        Phone.awaitMenu(Phone.text(12) + " 21");
        // Typed codes, as a player may: a score for the high scores (instead of playing 20 levels),
        // and no damage (the boss's moves are random; at Normal it can win before it falls)
        Phone.type("7687#500#4686#");
        Phone.press(Phone.SOFT_LEFT);

        // face the boss and beam it until it falls; then take the mirror it drops
        Phone.press(Phone.RIGHT);
        long end = System.currentTimeMillis() + 90000;
        while (!Phone.menuShows(Phone.text(8)) && System.currentTimeMillis() < end) {
            Object mirror = find(16);
            if (mirror != null && find(45) == null) {
                int px = Phone.num(Phone.get("GameLevel", "instance.player"), "x");
                Phone.hold(Phone.num(mirror, "x") < px ? Phone.LEFT : Phone.RIGHT, 100);
            } else {
                Phone.hold(Phone.FIRE, 500);
            }
        }
        Phone.awaitMenu(Phone.text(8));
        Phone.press(Phone.SOFT_LEFT);

        Phone.await("the closing texts", () -> Phone.scene() != null && Phone.scene().getClass().getName().equals("SplashScreen")
                && Phone.get(Phone.scene(), "items") != null && ((Object[]) Phone.get(Phone.scene(), "items"))[2] != null);
        Object[] items = (Object[]) Phone.get(Phone.scene(), "items");
        assertTrue("the first closing text", Phone.text(46).startsWith(((String[]) items[0])[0]));
        assertTrue("the second closing text", Phone.text(47).startsWith(((String[]) items[2])[0]));

        Phone.awaitMenu("End"); // the texts scroll by, then the name is asked
        Phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE); // A, then End
        Phone.awaitMenu(Phone.text(10));
        assertEquals("5. A", ((String[][]) Phone.get(Phone.scene(), "content"))[0][4]);
    }

    static Object find(int type) {
        for (Object a : (Vector<?>) Phone.get("GameEngine", "instance.target.sprites")) {
            if (Phone.num(a, "type") == type) {
                return a;
            }
        }
        return null;
    }
}
