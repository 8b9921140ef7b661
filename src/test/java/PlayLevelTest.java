import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// New game opens level 1 with its message; the player walks, fires the beam at the enemies
// until they turn into blocks, jumps and stomps the blocks, takes what they drop; with every enemy
// gone the level is complete and level 2 loads.
public class PlayLevelTest {
    @Test
    public void newGameThenBeatLevelOneByKeysThenLevelTwoLoads() {
        newGame();
        long end = System.currentTimeMillis() + 150000;
        while (!Phone.menuShows(Phone.text(13)) && System.currentTimeMillis() < end) {
            step();
        }
        assertTrue("level 1's enemies beaten: Level complete!", Phone.menuShows(Phone.text(13)));
        Phone.sleep(300);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(12) + " 2");
        assertEquals(2, Phone.num(Phone.get("GameLevel", "instance"), "levelIndex"));
    }

    // From the main menu: New game, then OK to level 1's message
    static void newGame() {
        Phone.startToMainMenu();
        Phone.sleep(500); // the menu's fade-in drops keys
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMenu(Phone.text(12) + " 1");
        assertEquals(1, Phone.num(Phone.get("GameLevel", "instance"), "levelIndex"));
        Phone.sleep(500);
        Phone.press(Phone.SOFT_LEFT);
    }

    // One move of a player who sees the screen: stomp a block, else beam the nearest enemy, else
    // walk to what lies on the floor
    static void step() {
        Object block = null, pickup = null;
        for (Object a : actors()) {
            int type = Phone.num(a, "type");
            if (type == 24) {
                block = a;
            } else if (type <= 16 && has(a, 0x10000000)) {
                pickup = a;
            }
        }
        if (block != null) {
            walkTo(centre(block));
            stomp();
        } else if (!beamNearest(false) && pickup != null) {
            Phone.hold(centre(pickup) < centre(Phone.player()) ? Phone.LEFT : Phone.RIGHT, 100);
        } else {
            Phone.sleep(100);
        }
    }

    // Walks to the nearest enemy (on the player's floor only, if asked) and beams it when near;
    // false when there is none
    static boolean beamNearest(boolean sameFloor) {
        Object player = Phone.player();
        int px = centre(player);
        Object enemy = null;
        for (Object a : actors()) {
            if (has(a, 33554432) && (!sameFloor || Phone.get(a, "ground") == Phone.get(player, "ground"))
                    && (enemy == null || Math.abs(centre(a) - px) < Math.abs(centre(enemy) - px))) {
                enemy = a;
            }
        }
        if (enemy != null) {
            int d = centre(enemy) - px;
            Phone.hold(d < 0 ? Phone.LEFT : Phone.RIGHT, 50);
            if (Math.abs(d) < 40) {
                Phone.hold(Phone.FIRE, 400);
            }
        }
        return enemy != null;
    }

    static void walkTo(int x) {
        long end = System.currentTimeMillis() + 10000;
        int d;
        while (Math.abs(d = x - centre(Phone.player())) > 3 && System.currentTimeMillis() < end) {
            Phone.hold(d < 0 ? Phone.LEFT : Phone.RIGHT, 50);
        }
    }

    // Jump, and hold down while falling: the stomp
    static void stomp() {
        Object player = Phone.player();
        Phone.display().keyPressed(Phone.UP);
        Phone.await("the jump", () -> Phone.get(player, "ground") == null);
        Phone.display().keyReleased(Phone.UP);
        Phone.await("the fall", () -> Phone.num(player, "velY") > 0);
        Phone.display().keyPressed(Phone.DOWN);
        Phone.await("the landing", () -> Phone.get(player, "ground") != null);
        Phone.display().keyReleased(Phone.DOWN);
    }

    static Object[] actors() {
        return ((Vector<?>) Phone.get("GameEngine", "instance.target.sprites")).toArray();
    }

    static boolean has(Object o, int flag) {
        return (Phone.num(o, "flags") & flag) == flag;
    }

    // Centre of the sprite's frame, in pixels
    static int centre(Object a) {
        return (Phone.num(a, "x") >> 9) + ((short[]) Phone.get(a, "sheet.frameSize"))[2] / 2;
    }
}
