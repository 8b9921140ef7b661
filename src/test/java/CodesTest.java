import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// While a level's message shows, the typed codes ('#' ends a number) act, and the arrow keys
// scroll the view
public class CodesTest {
    @Test
    public void codesActAndArrowsScrollWhileTheMessageShows() {
        Phone.startToMainMenu();
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(12) + " 1");

        Phone.type("585#3#"); // jump to a level
        Phone.awaitMenu(Phone.text(12) + " 3");
        Phone.type("6398#"); // next level
        Phone.awaitMenu(Phone.text(12) + " 4");
        Phone.type("7738#"); // level before
        Phone.awaitMenu(Phone.text(12) + " 3");

        Phone.type("7687#1234#4276#15#8463#99#"); // score, damage, level clock
        assertEquals(1234, Phone.num(Phone.player(), "reward"));
        assertEquals(15, Phone.num(Phone.player(), "health"));
        assertEquals(99, Phone.num(Phone.get("GameLevel", "instance"), "frameCounter"));

        Phone.type("4686#9577#"); // player: unhurt, flying
        assertEquals(0x20000000 | 0x8000, Phone.num(Phone.player(), "flags") & (0x20000000 | 0x8000));
        Phone.type("4686#9577#"); // toggled back
        assertEquals(0, Phone.num(Phone.player(), "flags") & (0x20000000 | 0x8000));

        int before = count(1) + count(24);
        Phone.type("6253#1#423#2#"); // an actor of type 1 drops in; a stack-of-2 block at the player
        assertEquals(before + 2, count(1) + count(24));

        // a code that is not known leaves nothing pending: the next code works
        Phone.type("1234#585#20#");
        Phone.awaitMenu(Phone.text(12) + " 20");

        // level 20 is larger than the screen; the view starts at the bottom left, by the player
        int x = view("viewX"), y = view("viewY");
        Phone.hold(Phone.RIGHT, 500);
        Phone.hold(Phone.UP, 500);
        assertTrue("right scrolls right", view("viewX") > x);
        assertTrue("up scrolls up", view("viewY") < y);
    }

    static int view(String field) {
        return Phone.num(Phone.get("GameEngine", "instance"), field);
    }

    static int count(int type) {
        int n = 0;
        for (Object a : (Vector<?>) Phone.get("GameEngine", "instance.target.sprites")) {
            n += Phone.num(a, "type") == type ? 1 : 0;
        }
        return n;
    }
}
