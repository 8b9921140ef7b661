import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// Rules of play in one level-1 game: an enemy's touch costs the player health and leaves him
// blinking (not hurt again meanwhile); a block left alone runs out and the enemy inside comes out
// stronger; down lifts the block the player stands in and carries it
// (the beam passes it), down again drops it, and dropped into another block on the same floor the
// two make one stack. An enemy's cue "the player is far" holds at 100 px.
public class PlayRulesTest {
    @Test
    public void touchCostsHealthThenBlockIsLiftedCarriedAndStacked() throws Exception {
        PlayLevelTest.newGame();
        Object player = Phone.player();
        Map<Integer, short[]> tuning = new HashMap<>();
        for (Object a : PlayLevelTest.actors()) {
            tuning.put(Phone.num(a, "type"), ((short[]) Phone.get(a, "tuning")).clone());
        }
        Phone.await("an enemy walks into the player", () -> Phone.num(player, "health") > 0);
        assertTrue("the player blinks and can't be hurt", PlayLevelTest.has(player, 0x20004000));

        Phone.await("an enemy beamed into a block", () -> !blocks().isEmpty() || !PlayLevelTest.beamNearest(false));
        Object enemy = Phone.get(blocks().get(0), "target");
        Phone.await("the block runs out", () -> blocks().isEmpty());
        short[] before = tuning.get(Phone.num(enemy, "type")), after = (short[]) Phone.get(enemy, "tuning");
        assertArrayEquals("speed, damage and special move up by half", new short[] {(short) (before[0] * 3 / 2),
            (short) (before[1] * 3 / 2), (short) (before[9] * 3 / 2)}, new short[] {after[0], after[1], after[9]});

        boolean carried = false;
        long end = System.currentTimeMillis() + 90000;
        while (!(blocks().size() == 1 && Phone.num(blocks().get(0), "sequenceIndex") == 2)
                && System.currentTimeMillis() < end) {
            Object lifted = ((Object[]) Phone.get(player, "payload"))[2];
            carried |= lifted != null;
            List<Object> blocks = blocks();
            blocks.remove(lifted);
            if (lifted != null && !blocks.isEmpty()) {
                int d = PlayLevelTest.centre(blocks.get(0)) - PlayLevelTest.centre(lifted);
                Phone.hold(Math.abs(d) < 4 ? Phone.DOWN : d < 0 ? Phone.LEFT : Phone.RIGHT, 50);
            } else if (lifted == null && !blocks.isEmpty()
                    && Phone.get(blocks.get(0), "ground") == Phone.get(player, "ground")) {
                PlayLevelTest.walkTo(PlayLevelTest.centre(blocks.get(0)));
                Phone.press(Phone.DOWN);
            } else {
                PlayLevelTest.beamNearest(true);
            }
        }
        assertTrue("down lifted a block", carried);
        assertEquals("dropped into the other it makes one stack", 1, blocks().size());
        assertEquals("of two", 2, Phone.num(blocks().get(0), "sequenceIndex"));

        Class<?> sprite = Phone.gameClass("Sprite");
        Object near = sprite.getConstructor(Phone.gameClass("SpriteSheet")).newInstance(Phone.get(player, "sheet"));
        Object far = sprite.getConstructor(Phone.gameClass("SpriteSheet")).newInstance(Phone.get(player, "sheet"));
        Phone.set(far, "x", 100 << 9);
        assertFalse("100 px is not near", (Boolean) sprite.getMethod("isNear", sprite, int.class).invoke(near, far, 25600));
    }

    static List<Object> blocks() {
        List<Object> blocks = new ArrayList<>();
        for (Object a : PlayLevelTest.actors()) {
            if (Phone.num(a, "type") == 24) {
                blocks.add(a);
            }
        }
        return blocks;
    }
}
