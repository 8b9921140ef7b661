/*
 * Runs every on-screen actor as one sprite class: collectibles (types 0–16), the key-controlled
 * type 32, type 24 stacks, type 34 spawners, types 35–45 that stacks release, and their helper
 * sprites. The constructor uses the type number to pick a sprite sheet from sheetCache, a tuning
 * array and a payload whose shape depends on the type. Callers here always follow create with
 * clearFlags, which sets the flag mask and starting sequence, and then with register or
 * replaceWith to place the actor in the stage list. Each frame, update runs the type's behaviour
 * and usually ends in applyPhysics, which moves the actor and hands landing and wall handling to
 * the stage. Damage goes through takeHit into die or a swap into a type 24 stack. splitOff and
 * landOn move actors between stack and released form, and replaceWith keeps the sprite list and
 * the stage's blocker list in step.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameActor extends Sprite {

    /**
     * Indexed by actor type, not by pak. One loaded sheet can fill several slots; pak 0 puts
     * sprite 0 into slots 0–15. A slot stays null until loadSheet reads the pak that fills it.
     */
    public static final SpriteSheet[] sheetCache = new SpriteSheet[46];

    public int type = 0;
    /**
     * Per-type state, and its shape depends on type. Types 17, 32, 35, 38 and 40 hold an Object[];
     * type 19 holds int[6]; type 24 holds int[4] bounds; types 39, 41 and 45 hold one helper
     * GameActor; types 37 and 43 hold a GameActor[]. The casts throughout update rely on this
     * pairing.
     */
    private Object payload = null;
    /**
     * Tracks the last id given to setSequenceById. clearFlags sets it to -1, so the next sequence
     * request is never skipped as a repeat.
     */
    private byte animState = -1;

    /**
     * For most types this counts damage taken, rising toward tuning[8]. Type 24 uses it as a decay
     * budget that is reset to tuning[8] and counts down. For actors flagged 33554432 a positive
     * value is counted down as a stun in update.
     */
    public short health = 0;
    /**
     * Velocities use the same fixed-point units as x and y. applyPhysics damps them and adds them
     * to the position each frame.
     */
    public int velX = 0;
    public int velY = 0;
    /**
     * The platform rectangle the actor stands on, or null while airborne. Index 0 is the left
     * edge, 1 the top (landOn puts the feet there) and 2 the right edge; the ledge tests in update
     * read these three.
     */
    public int[] ground = null;
    /**
     * For types 36–45 this is the AI state: 1 and 2 walk, 3–6 jump or drop, 7 runs the special
     * move, and 10 and 11 turn in place before a jump or a drop. Collectibles using tuningFlat
     * store their horizontal direction here as +1 or -1.
     */
    private int phase = 0;
    /**
     * A countdown whose meaning depends on type. Type 34 instead stores an absolute frameCounter
     * deadline here.
     */
    private int timer = 0;
    /**
     * clearFlags points this at the level's player. Type 24 keeps the actor it will release here,
     * type 34 the actor it is spawning, and type 32 the actor its beam has locked.
     */
    public GameActor target = null;
    /**
     * The score value or drop budget an actor carries. On type 32 it accumulates the score
     * collected from type 15 pickups.
     */
    public int reward = 0;

    /**
     * Parameter array indexed as the code reads it: 0 ground push, 1 air push, 2 air damping out
     * of 256, 3 ground friction out of 256, 4 jump velocity, 5 bounce factor out of 256, 6
     * sideways kick on a jump, 7 gravity, 8 health limit, 9 contact damage, 10 bounce velocity
     * limit, 11 special-move chance out of 32767. Types 0–16, 33 and the unlisted default types
     * hold a static table itself rather than a copy, so a write reaches every actor sharing it.
     */
    public short[] tuning = null;

    /**
     * Records y near the top of a rise, when velY is crossing zero. splitOffStack uses y - lastY
     * as the distance fallen.
     */
    private int lastY = 0;

    private static final short[] tuningPlayer;
    private static final short[] tuningShot;
    private static final short[] tuningFloat;
    private static final short[] tuningWalk;
    private static final short[] tuningFlat;
    private static final short[] tuningJump;
    private static final short[] tuningSpring;
    private static final short[] tuningDash;
    private static final short[] tuningBoss;
    private static final short[] tuningHover;
    private static final short[] tuningCannon;
    private static final short[] tuningSwing;
    private static final short[] tuningRoll;
    private static final short[] tuningFall;
    private static final short[] tuningHeavy;
    private static final short[] tuningLight;
    public static final short[] tuningBig;
    private static final short[] tuningDrift;
    private static final short[] tuningSlow;
    private static final short[] tuningSpin;
    /**
     * Score for the type 15 collectibles spawned by pickups 13 and 14, indexed by the
     * collectible's sequenceIndex minus 2.
     */
    private static final short[] bonusPoints;
    /**
     * Longest fall, in tile rows, that a stack of n survives by splitting instead of dying,
     * indexed by n - 2. For example, a 4-stack may fall 8 rows.
     */
    private static final int[] splitFallRows;
    /**
     * Item types that can drop for each tier 0–3 chosen in die. die picks an entry at random from
     * the tier's row.
     */
    private static final int[][] dropTable;

    static {
        for (int i = 0; i < sheetCache.length; i++) {
            sheetCache[i] = null;
        }
        tuningPlayer = new short[]{
            400, 90, 235, 180, -3200,
            -160, 100, 300, 120, 1, 0, 0
        };
        tuningShot = new short[]{
            256, 256, 256, 256, 0,
            0, 0, 0, 60, 3, 0, 0
        };
        tuningFloat = new short[]{
            0, 0, 240, 256, 0,
            -200, 0, 300, 1000, 0, 0, 0
        };
        tuningWalk = new short[]{
            0, 40, 250, 140, 0,
            -160, 0, 190, 0, 0, -1000, 0
        };
        tuningFlat = new short[]{
            0, 80, 200, 0, 0,
            0, 0, 300, 0, 0, 0, 0
        };
        tuningJump = new short[]{
            250, 0, 240, 140, -2500,
            -160, 600, 190, 60, 3, 0, 0
        };
        tuningSpring = new short[]{
            0, 25, 225, 0, 0,
            0, 0, 0, 120, 6, 0, 0
        };
        tuningDash = new short[]{
            250, 0, 240, 140, -2500,
            -160, 600, 190, 180, 6, 0, 1000
        };
        tuningBoss = new short[]{
            250, 0, 240, 140, -2500,
            -160, 600, 190, 240, 9, 0, 6400
        };
        tuningHover = new short[]{
            0, 60, 225, 0, 0,
            0, 0, 0, 240, 12, 0, 0
        };
        tuningCannon = new short[]{
            400, 0, 240, 140, -3000,
            -160, 600, 190, 270, 12, 0, 3200
        };
        tuningSwing = new short[]{
            0, 25, 225, 0, 0,
            0, 0, 0, 420, 15, 0, 1600
        };
        tuningRoll = new short[]{
            250, 0, 240, 140, -2500,
            -160, 600, 190, 60, 3, 0, 3200
        };
        tuningFall = new short[]{
            250, 0, 240, 140, -2500,
            -160, 600, 190, 45, 3, 0, 3200
        };
        tuningHeavy = new short[]{
            240, 0, 240, 140, -2500,
            -160, 600, 190, 60, 3, 0, 6400
        };
        tuningLight = new short[]{
            220, 0, 240, 140, -2500,
            -160, 600, 190, 45, 3, 0, 400
        };
        tuningBig = new short[]{
            330, 90, 235, 150, -3200,
            -160, 100, 300, 480, 12, 0, 6400
        };
        tuningDrift = new short[]{
            0, 1000, 256, 0, 0,
            0, 0, 0, 0, 15, 0, 0
        };
        tuningSlow = new short[]{
            0, 40, 225, 0, 0,
            0, 0, 0, 150, 6, 0, 0
        };
        tuningSpin = new short[]{
            0, 0, 0, 0, 0,
            0, 0, 0, 90, 0, 0, 0
        };
        bonusPoints = new short[]{10, 20, 25, 50};
        splitFallRows = new int[]{7, 7, 8, 9, 11, 16};
        dropTable = new int[][]{
            {4, 5, 5, 11, 9, 10},
            {12, 5, 7},
            {13, 14, 6, 8},
            {0, 1, 2, 3}
        };
    }

    /**
     * Gives the actor its own array, so that growTuning and the writes in update never change the
     * shared static table.
     */
    private static short[] copyTuning(short[] src) {
        short[] dst = new short[src.length];
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    // Each difficulty step raises speed, damage, health and the special-move chance by half, capped at 32767.
    private void growTuning(int n) {
        if (tuning != null) {
            // Worked example with tuningDash at difficulty 2: tuning[0] goes 250 → 375 → 562,
            // tuning[9] goes 6 → 9 → 13, and tuning[11] goes 1000 → 1500 → 2250. Integer halving
            // floors, so an entry of 1 never grows and 0 stays 0.
            while (n > 0) {
                int v0 = tuning[0] + tuning[0] / 2;
                tuning[0] = (short) (v0 > 32767 ? 32767 : v0);
                int v1 = tuning[1] + tuning[1] / 2;
                tuning[1] = (short) (v1 > 32767 ? 32767 : v1);
                int v9 = tuning[9] + tuning[9] / 2;
                tuning[9] = (short) (v9 > 32767 ? 32767 : v9);
                int v8 = tuning[8] + tuning[8] / 2;
                tuning[8] = (short) (v8 > 32767 ? 32767 : v8);
                int v11 = tuning[11] + tuning[11] / 2;
                tuning[11] = (short) (v11 > 32767 ? 32767 : v11);
                n--;
            }
        }
    }

    /**
     * Only picks the sheet, tuning, payload and reward. Flags, timers and the first sequence are
     * set later by clearFlags, which the callers in this class run right after create.
     */
    private GameActor(int typeId) throws IOException {
        // The first actor of a type whose slot is empty triggers loading the whole pak that
        // sheetFor names. This fills the slots of every type served by that pak, then updates the
        // progress display.
        if (sheetCache[typeId] == null) {
            byte pak = sheetFor(typeId);
            GameActor.loadSheet(pak, new ResourceStore(), true);
            GameEngine.getInstance().showProgress(-1, 0, 1, null, false);
        }
        type = typeId;
        setSheet(sheetCache[typeId]);
        payload = null;
        // The default is the shared tuningJump table. Types missing from the switch, such as 18,
        // 20, 22 and 23, keep it unless the code that creates them replaces it.
        tuning = tuningJump;
        reward = 0;
        health = 0;
        GameLevel level = GameLevel.getInstance();
        // Falls back to difficulty 0 when no level instance exists yet, for example while actors
        // are made before a level starts.
        byte difficulty = level == null ? (byte) 0 : level.difficulty;
        switch (typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                tuning = tuningWalk;
                break;
            case 17:
                // The single int[2] is the steering vector that nudge fills and reuses between
                // re-aims.
                payload = new Object[]{new int[2]};
                tuning = GameActor.copyTuning(tuningSlow);
                break;
            case 19:
                payload = new int[6];
                // A y of Integer.MAX_VALUE puts the actor below worldBottom, so update leaves it
                // idle until the stage's spawnTimer calls placeOn.
                y = Integer.MAX_VALUE;
                break;
            case 21:
                tuning = GameActor.copyTuning(tuningDrift);
                growTuning(difficulty);
                break;
            case 24:
                payload = new int[4];
                tuning = GameActor.copyTuning(tuningFloat);
                growTuning(difficulty);
                break;
            case 27:
                tuning = GameActor.copyTuning(tuningShot);
                break;
            case 32:
                // beam sprite, landing effect, carried actor, beam reach, upgrade levels
                payload = new Object[]{new Sprite(sheetCache[25]), GameActor.create(23), null, new int[1], new byte[]{1, 1, 1, 1}, null};
                // A private copy is needed because update rewrites tuning[0] and tuning[1] every
                // frame from tuningPlayer and the speed upgrade.
                tuning = GameActor.copyTuning(tuningPlayer);
                break;
            case 33:
                tuning = tuningWalk;
                break;
            case 34:
                tuning = GameActor.copyTuning(tuningSpin);
                growTuning(difficulty);
                break;
            case 35:
                payload = new Object[]{new int[2]};
                tuning = GameActor.copyTuning(tuningSpring);
                growTuning(difficulty);
                reward = 4;
                break;
            case 36:
                reward = 6;
                tuning = GameActor.copyTuning(tuningDash);
                growTuning(difficulty);
                break;
            case 37: {
                reward = 8;
                tuning = GameActor.copyTuning(tuningBoss);
                growTuning(difficulty);
                // Four type 18 parts share the boss's tuning array, so their contact damage
                // follows the boss's growTuning. Their launch velocities scale with difficulty +
                // 1: at difficulty 0 the outer pair moves ±450 sideways and rises 200, and the
                // inner pair moves ±200 and rises 450, a fan that widens at higher difficulty.
                GameActor[] parts = new GameActor[4];
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = GameActor.create(18);
                    parts[i].clearFlags();
                    parts[i].setSequenceData(null, 0, false);
                    parts[i].sequenceIndex = (byte) (i + 1);
                    parts[i].tuning = tuning;
                }
                parts[0].velX = -450 * (difficulty + 1);
                parts[1].velX = -200 * (difficulty + 1);
                parts[2].velX = 200 * (difficulty + 1);
                parts[3].velX = 450 * (difficulty + 1);
                parts[0].velY = (parts[3].velY = -200 * (difficulty + 1));
                parts[1].velY = (parts[2].velY = -450 * (difficulty + 1));
                payload = parts;
                break;
            }
            case 38:
                payload = new Object[]{new int[2]};
                tuning = GameActor.copyTuning(tuningHover);
                growTuning(difficulty);
                reward = 10;
                break;
            case 39: {
                tuning = GameActor.copyTuning(tuningCannon);
                growTuning(difficulty);
                // The type 22 helper shares this tuning array, so it deals the same grown damage
                // as its owner.
                GameActor cannon = GameActor.create(22);
                cannon.tuning = tuning;
                payload = cannon;
                reward = 12;
                break;
            }
            case 40:
                // Slot 0 is the nudge steering vector, slot 1 a type 21 projectile reused for
                // every throw, and slot 2 an extra Sprite that drawFrame paints over this actor.
                payload = new Object[]{new int[2], GameActor.create(21), new Sprite(sheetCache[typeId])};
                tuning = GameActor.copyTuning(tuningSwing);
                growTuning(difficulty);
                reward = 14;
                break;
            case 41:
                payload = GameActor.create(20);
                tuning = GameActor.copyTuning(tuningRoll);
                growTuning(difficulty);
                reward = 2;
                break;
            case 42:
                tuning = GameActor.copyTuning(tuningFall);
                growTuning(difficulty);
                reward = 2;
                break;
            case 43: {
                tuning = GameActor.copyTuning(tuningHeavy);
                growTuning(difficulty);
                reward = 2;
                // Three type 27 helpers are created once and reused by the special move in update,
                // which releases the first one not already flagged 16777216.
                GameActor[] legs = new GameActor[3];
                for (int i = 0; i < legs.length; i++) {
                    legs[i] = GameActor.create(27);
                    legs[i].clearFlags();
                    legs[i].setSequenceById(0, false, true);
                }
                payload = legs;
                break;
            }
            case 44:
                tuning = GameActor.copyTuning(tuningLight);
                growTuning(difficulty);
                reward = 2;
                break;
            case 45:
                // A type 20 helper that the throw move in update reuses; type 41 holds the same
                // kind of helper.
                payload = GameActor.create(20);
                tuning = GameActor.copyTuning(tuningBig);
                growTuning(difficulty);
                break;
            default:
                break;
        }
    }

    /**
     * Turns an IOException from sheet loading into a null result instead of an exception.
     */
    public static GameActor create(int typeId) {
        try {
            return new GameActor(typeId);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns the drawing layer for the type. Type 24 moves from layer 1 to layer 2 while flag
     * 262144 is set, which detectTarget sets when the stack is picked up.
     */
    public final int getDepth() {
        switch (type) {
            default:
                return 11;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                return 6;
            case 17:
                return 8;
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 27:
                return 9;
            case 19:
                return 10;
            case 24:
                return hasFlags(262144) ? 2 : 1;
            case 25:
            case 32:
                return 3;
            case 33:
            case 34:
                return 0;
            case 35:
            case 38:
            case 40:
                return 7;
            case 36:
            case 37:
            case 39:
                return 5;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                return 4;
        }
    }

    /**
     * Maps an actor type to the pak that holds its sheet, and returns -1 for types not listed,
     * such as 28–31. The constructor passes the result to loadSheet.
     */
    public static byte sheetFor(int actorType) {
        switch (actorType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 19:
            case 33:
                return 0;
            case 16:
            case 45:
                return 21;
            case 17:
            case 18:
            case 23:
            case 24:
            case 25:
            case 26:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 42:
            case 44:
                return 1;
            case 20:
            case 38:
            case 41:
                return 2;
            case 21:
            case 40:
                return 13;
            case 22:
            case 39:
                return 7;
            case 27:
            case 43:
                return 3;
        }
        return -1;
    }

    /**
     * Tests one slot that loadSheet fills for each pak, so a true result means that pak was read.
     * Pak numbers not listed report true.
     */
    public static boolean isLoaded(byte pak) {
        switch (pak) {
            case 0:
                if (sheetCache[0] != null) {
                    return true;
                }
                return false;
            case 1:
                if (sheetCache[17] != null) {
                    return true;
                }
                return false;
            case 2:
                if (sheetCache[38] != null) {
                    return true;
                }
                return false;
            case 3:
                if (sheetCache[43] != null) {
                    return true;
                }
                return false;
            case 7:
                if (sheetCache[39] != null) {
                    return true;
                }
                return false;
            case 13:
                if (sheetCache[40] != null) {
                    return true;
                }
                return false;
            case 21:
                if (sheetCache[45] != null) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Reads "/<pak>.pak" through the ResourceStore, then copies sprites into the slots of every
     * type that pak serves. Pak 0 puts one sprite into slots 0–15, so all those collectible types
     * share a sheet.
     */
    public static void loadSheet(byte pak, ResourceStore res, boolean verify) throws IOException {
        res.loadResources(new StringBuffer().append("/").append(pak).append(".pak").toString(), true);
        switch (pak) {
            case 0:
                sheetCache[0] = res.getSprite(0);
                sheetCache[1] = sheetCache[0];
                sheetCache[2] = sheetCache[0];
                sheetCache[3] = sheetCache[0];
                sheetCache[4] = sheetCache[0];
                sheetCache[5] = sheetCache[0];
                sheetCache[6] = sheetCache[0];
                sheetCache[7] = sheetCache[0];
                sheetCache[8] = sheetCache[0];
                sheetCache[9] = sheetCache[0];
                sheetCache[10] = sheetCache[0];
                sheetCache[11] = sheetCache[0];
                sheetCache[12] = sheetCache[0];
                sheetCache[15] = sheetCache[0];
                sheetCache[13] = sheetCache[0];
                sheetCache[14] = sheetCache[0];
                sheetCache[33] = res.getSprite(33);
                sheetCache[19] = res.getSprite(19);
                break;
            case 1:
                sheetCache[17] = res.getSprite(17);
                sheetCache[32] = res.getSprite(32);
                sheetCache[23] = res.getSprite(23);
                sheetCache[25] = res.getSprite(25);
                sheetCache[26] = res.getSprite(26);
                sheetCache[24] = res.getSprite(24);
                sheetCache[35] = res.getSprite(35);
                sheetCache[36] = res.getSprite(36);
                sheetCache[37] = res.getSprite(37);
                sheetCache[18] = res.getSprite(18);
                sheetCache[44] = res.getSprite(44);
                sheetCache[42] = res.getSprite(42);
                sheetCache[34] = res.getSprite(34);
                break;
            case 2:
                sheetCache[20] = res.getSprite(20);
                sheetCache[41] = res.getSprite(41);
                sheetCache[38] = res.getSprite(38);
                break;
            case 3:
                sheetCache[43] = res.getSprite(43);
                sheetCache[27] = res.getSprite(27);
                break;
            case 7:
                sheetCache[39] = res.getSprite(39);
                sheetCache[22] = res.getSprite(22);
                break;
            case 13:
                sheetCache[40] = res.getSprite(40);
                sheetCache[21] = res.getSprite(21);
                break;
            case 21:
                sheetCache[45] = res.getSprite(45);
                sheetCache[16] = res.getSprite(16);
        }
    }

    /**
     * Resets motion, timers, phase, ground and animState, and points target at the level player.
     * It then applies the type's flag mask and first sequence. Reused helpers such as the type 43
     * helpers and type 41 projectile are run through this again before each launch.
     */
    @Override
    public final void clearFlags() {
        super.clearFlags();
        frameRate = 0;
        timer = 0;
        animState = -1;
        velX = 0;
        velY = 0;
        ground = null;
        phase = 0;
        GameLevel lvl = GameLevel.getInstance();
        target = lvl != null ? lvl.player : null;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                setFlag(69206017, true);
                setSequenceById(type, true, false);
                // Collectibles last 500 frames; update starts blinking them when fewer than 50
                // remain.
                timer = 500;
                break;
            case 13:
            case 14:
                setFlag(69206017, true);
                setSequenceById(type, true, false);
                frameRate = 0;
                timer = 500;
                break;
            case 15:
                setFlag(69206017, true);
                timer = 500;
                break;
            case 16:
                setFlag(69206017, true);
                setSequenceById(0, true, false);
                break;
            case 17:
                setFlag(687898625, true);
                setSequenceById(1, true, false);
                break;
            case 18:
                setFlag(32769, true);
                break;
            case 19:
                setFlag(32769, true);
                break;
            case 20:
                setFlag(1, true);
                setSequenceById(0, true, false);
                break;
            case 21:
                setFlag(32769, true);
                setSequenceById(0, false, false);
                break;
            case 22:
                setFlag(1, true);
                break;
            case 23:
                setFlag(1, true);
                break;
            case 24:
                setFlag(68681729, true);
                frameRate = 0;
                target = null;
                // A stack starts with its full decay budget, tuning[8], which update drains while
                // it sits on a platform.
                health = tuning[8];
                break;
            case 27:
                setFlag(32769, true);
                setSequenceById(0, true, false);
                break;
            case 32:
                ((Sprite) ((Object[]) payload)[0]).clearFlags();
                ((GameActor) ((Object[]) payload)[1]).clearFlags();
                ((Object[]) payload)[2] = null;
                ((int[]) ((Object[]) payload)[3])[0] = -1;
                // The lines above reset the beam sprite and the landing effect, empty the carried
                // slot and set the beam reach to -1; target stays null until seekTarget locks
                // something.
                target = null;
                setFlag(4194305, true);
                break;
            case 33:
                setFlag(67108864, true);
                break;
            case 34:
                setFlag(1081345, true);
                target = null;
                break;
            case 35:
                setFlag(152076289, true);
                setSequenceById(1, true, false);
                break;
            case 36:
                setFlag(152043521, true);
                setSequenceById(2, true, false);
                break;
            case 37:
                setFlag(164626433, true);
                setSequenceById(2, true, false);
                break;
            case 38:
                setFlag(152076289, true);
                setSequenceById(1, true, false);
                break;
            case 39:
                setFlag(164626433, true);
                setSequenceById(2, true, false);
                break;
            case 40:
                ((Sprite) ((Object[]) payload)[2]).setSequenceById(2, true, false);
                setFlag(152076289, true);
                setSequenceById(1, true, false);
                break;
            case 41:
                setFlag(189792257, true);
                break;
            case 42:
                setFlag(189792257, true);
                break;
            case 43:
                setFlag(198180865, true);
                break;
            case 44:
                setFlag(189792257, true);
                break;
            case 45:
                setFlag(164634625, true);
        }
    }

    @Override
    public final void update() {
        // Feet position taken from the frame shown before super.update advances the animation. It
        // is passed to applyPhysics as the reference for landing checks.
        short[] box = sheet.getSequenceRect(getCurrentFrame());
        int groundY = y + GameEngine.toFixed(box[1] + box[3]);
        super.update();
        switch (type) {
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                // splitOff gives a freshly released actor sequence 0 and a 15-frame timer. Until
                // that runs out it only falls and moves, and at zero this call undoes the flag
                // swap splitOff made.
                if (animState == 0 && timer > 0) {
                    --timer;
                    applyPhysics(groundY);
                    if (timer == 0) {
                        replaceFlags(16777216, 67108864);
                    }
                    return;
                }
                break;
            default:
                break;
        }
        GameEngine engine = GameEngine.getInstance();
        GameLevel lvl = GameLevel.getInstance();
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Compares by identity with the static table: only collectibles spawned by pickup
                // 13 use tuningFlat. They fall steadily while drifting in the direction stored in
                // phase.
                if (tuning == tuningFlat) {
                    velY += tuning[1];
                    velX += tuning[1] * phase;
                    applyPhysics(groundY);
                    if (y > engine.worldBottom) {
                        replaceWith(null);
                        return;
                    }
                    // The actor turns back at the world's left or right edge, or flips when its
                    // random timer expires. Either way a new timer of 30–200 frames starts.
                    boolean changePhase = false;
                    if (x < engine.worldLeft) {
                        phase = 1;
                        changePhase = true;
                    } else if (getRightEdge() > engine.worldRight) {
                        phase = -1;
                        changePhase = true;
                    } else if (timer > 0) {
                        --timer;
                        if (timer == 0) {
                            phase = phase == 1 ? -1 : 1;
                            changePhase = true;
                        }
                    }
                    if (changePhase) {
                        timer = GameEngine.randomRange(30, 200);
                        return;
                    }
                    break;
                }
                // Other collectibles settle under physics and expire. With the 500 frames from
                // clearFlags they blink once below 50 and are removed at 0; a timer already at 0
                // never expires.
                applyPhysics(groundY);
                if (timer > 0) {
                    --timer;
                    if (timer == 0) {
                        replaceWith(null);
                        return;
                    }
                    if (timer < 50) {
                        setFlag(16384, true);
                        return;
                    }
                }
                break;
            case 17:
            case 35:
            case 38:
                // While the stage's alertTimer runs, these types drift on their last velocity.
                // Otherwise they re-aim at their target's bounds every 5, 20 or 30 frames, and
                // between re-aims nudge adds the stored vector again.
                if (engine.target.alertTimer <= 0) {
                    int[] targetRect = null;
                    if (timer <= 0) {
                        targetRect = new int[4];
                        target.getScreenBounds(targetRect);
                        switch (type) {
                            case 17:
                                timer = 5;
                                break;
                            case 35:
                                timer = 20;
                                break;
                            case 38:
                                timer = 30;
                                break;
                        }
                    }
                    nudge(targetRect, (int[]) ((Object[]) payload)[0]);
                }
                applyPhysics(groundY);
                --timer;
                return;
            // Boss parts fly in a straight line with no gravity or collision.
            case 18:
                x += velX;
                y += velY;
                return;
            case 19:
                // A type 19 actor below the world waits until the stage's spawnTimer modulo 500
                // equals 1, then placeOn rerolls its parameters and position.
                if (y > engine.worldBottom && engine.target.spawnTimer % 500 == 1) {
                    placeOn(engine.target);
                }
                if (y <= engine.worldBottom) {
                    int[] params = (int[]) payload;
                    // Gives 0 for the first half of each period of params[3] frames, shifted by a
                    // quarter period, and 1 for the second half, so velX swings back and forth.
                    // With params[3] = 40, timer 0 gives (10 % 40) / 20 = 0 and timer 10 gives 20
                    // / 20 = 1.
                    int state = (timer + params[3] / 4) % params[3] / (params[3] / 2);
                    switch (state) {
                        case 0:
                            velX = velX - params[4];
                            break;
                        case 1:
                            velX = velX + params[4];
                    }
                    ++timer;
                    sequenceIndex = 5;
                    int threshold = -3 * params[0] / 2;
                    // Frames 1–4 follow velX against thresholds spaced params[0] apart, starting
                    // at -1.5·params[0]. With params[0] = 100 the limits are -150, -50, 50 and
                    // 150, so velX = 0 selects frame 3, and anything at or above 150 keeps frame
                    // 5.
                    for (int step = 1; step < 5; ++step) {
                        if (velX < threshold) {
                            sequenceIndex = (byte) step;
                            break;
                        }
                        threshold += params[0];
                    }
                    // Tilted frames 2 and 4 lose params[1] from the vertical keep factor, and
                    // frame 3 loses it twice through the fallthrough. placeOn keeps params[2] at
                    // least 3·params[1], so the factor stays positive.
                    int decay = params[2];
                    switch (sequenceIndex) {
                        case 3:
                            decay = decay - params[1];
                        case 2:
                        case 4:
                            decay = decay - params[1];
                    }
                    // Mirrors the frame choice, 1↔5 and 2↔4, when flag 4 is set.
                    if (hasFlags(4)) {
                        sequenceIndex = (byte) (6 - sequenceIndex);
                    }
                    velY += params[5];
                    // Adds params[5] downward each frame, then keeps decay/256 of the speed, so
                    // the vertical speed levels off at a small value.
                    velY = velY * decay >> 8;
                    x += velX;
                    y += velY;
                    return;
                }
                break;
            case 20:
                // Rolls until velX reaches zero, pauses 20 frames in sequence 1, then plays
                // sequence 2 with flag 16777216 set and leaves the list once flag 8 is set.
                applyPhysics(groundY);
                switch (animState) {
                    case 0:
                        if (velX == 0) {
                            setSequenceById(1, true, false);
                            timer = 20;
                        }
                        break;
                    case 1:
                        --timer;
                        if (timer <= 0) {
                            setSequenceById(2, false, false);
                            setFlag(16777216, true);
                        }
                        break;
                    case 2:
                        if (hasFlags(8)) {
                            setFlag(16777216, false);
                            replaceWith(null);
                        }
                }
                return;
            case 21:
                // The projectile is removed as soon as collidesBounds reports it outside the world
                // rectangle.
                if (animState == 0 && hasFlags(8)) {
                    setSequenceById(1, true, false);
                }
                applyPhysics(groundY);
                if (!engine.collidesBounds(x, y, getRightEdge(), getBottomEdge())) {
                    setFlag(16777216, false);
                    replaceWith(null);
                    return;
                }
                break;
            case 22:
                if (hasFlags(8)) {
                    setFlag(16777216, false);
                    replaceWith(null);
                }
                break;
            case 23:
                if (hasFlags(8)) {
                    setFlag(1, false);
                    return;
                }
                break;
            case 24:
                // Only a grounded stack decays, by (1 + difficulty)·3 per frame, so a carried
                // stack never does. A type 24 at difficulty 0 has tuning[8] = 1000 and lasts 334
                // frames; at difficulty 1 it has 1500 and loses 6 a frame, lasting 250.
                if (ground != null) {
                    health -= (1 + lvl.difficulty) * 3;
                }
                if (health <= 0) {
                    splitOff();
                    return;
                }
                applyPhysics(groundY);
                // payload keeps the current bounds so that getPlatform can offer the stack as
                // something to stand on.
                getScreenBounds((int[]) payload);
                return;
            case 27:
                // A helper lives for the frames in timer (type 43 sets 300) and leaves the list
                // when they run out.
                applyPhysics(groundY);
                --timer;
                if (timer <= 0) {
                    setFlag(16777216, false);
                    replaceWith(null);
                    return;
                }
                break;
            case 32: {
                Sprite beam = (Sprite) ((Object[]) payload)[0];
                GameActor linked = (GameActor) ((Object[]) payload)[2];
                byte[] stats = (byte[]) ((Object[]) payload)[4];
                setFlag(3840, false);
                int held = engine.heldSnapshot;
                int pressed = engine.pressedSnapshot;
                boolean firing = false;
                // animState 14 is the grab pose and ignores input. While flag 268435456 is set by
                // takeHit or die, input is also ignored: at health tuning[8] or more the sequences
                // 8 then 9 play and level flag 16384 is raised; otherwise the lock lifts once velX
                // reaches zero.
                if (animState != 14) {
                    if (hasFlags(268435456)) {
                        if (health >= tuning[8]) {
                            if (animState == 8 && hasFlags(8)) {
                                setSequenceById(9, true, false);
                            } else if (animState == 9 && hasFlags(8)) {
                                lvl.setFlag(16384, true);
                            }
                        } else if (velX == 0) {
                            setFlag(268435456, false);
                        }
                    } else {
                        // Held keys become the movement bits that applyControls reads: 1024 jump,
                        // 256 left, 512 right, 2048 down. A fresh down press toggles between
                        // picking up the stack underfoot and dropping the one carried.
                        setFlag(1024, (held & 10242) != 0);
                        setFlag(256, (held & 6148) != 0);
                        setFlag(512, (held & 24608) != 0);
                        setFlag(2048, (held & GameCanvas.DOWN_PRESSED) != 0);
                        if ((pressed & GameCanvas.DOWN_PRESSED) != 0) {
                            if (linked == null) {
                                linked = detectTarget();
                            } else {
                                detachLink();
                                linked = null;
                            }
                        }
                        firing = (held & GameCanvas.FIRE_PRESSED) != 0;
                    }
                }
                // Each speed upgrade adds a tenth of the base. Level 1 gives 400 + 40 = 440 ground
                // push; carrying a 4-stack with stats[2] = 1 costs 3 levels, giving 400 − 80 =
                // 320.
                int speedLevel = stats[0];
                if (linked != null && linked.type == 24) {
                    int visible = linked.getCurrentFrame();
                    speedLevel -= stats[2] >= visible ? 0 : visible - stats[2];
                }
                tuning[0] = (short) (tuningPlayer[0] + tuningPlayer[0] * speedLevel / 10);
                tuning[1] = (short) (tuningPlayer[1] + tuningPlayer[1] * speedLevel / 10);
                applyControls();
                applyPhysics(groundY);
                if (firing) {
                    seekTarget(engine.target.sprites);
                } else {
                    dropTarget();
                }
                int[] bounds = new int[4];
                int[] other = new int[4];
                // After a hit, flag 536870912 skips contact damage while timer (35 from takeHit)
                // counts down, and at zero it is cleared together with the blink flag.
                if (hasFlags(536870912)) {
                    if (timer > 0) {
                        --timer;
                        if (timer == 0) {
                            setFlag(536887296, false);
                        }
                    }
                } else {
                    // Touching an actor that matches these masks deals that actor's tuning[9]. The
                    // knock direction comes from comparing the two centres.
                    GameActor e = (GameActor) findOverlapping(engine.target.sprites.elements(), 16777217, -1879048192, bounds, other);
                    if (e != null) {
                        takeHit(e.tuning[9], (other[2] + other[0]) / 2 > (bounds[2] + bounds[0]) / 2);
                    }
                }
                // findOverlapping resumes the same enumeration on each call, so every overlapping
                // collectible this frame is handled once.
                if (!hasFlags(268435456)) {
                    Enumeration en = engine.target.sprites.elements();
                    GameActor e;
                    while ((e = (GameActor) findOverlapping(en, 270532608, 0, bounds, other)) != null) {
                        boolean destroy = true;
                        switch (e.type) {
                            case 0:
                                // Types 0–3 raise upgrade bytes: stats[1] adds beam damage in
                                // seekTarget, stats[0] speed, stats[3] damage reduction in
                                // takeHit, and stats[2] the stack size carried without slowing.
                                stats[1]++;
                                break;
                            case 1:
                                stats[0]++;
                                break;
                            case 2:
                                stats[3]++;
                                break;
                            case 3:
                                stats[2]++;
                                break;
                            case 4:
                                engine.target.hitCooldown = 100;
                                break;
                            case 5:
                                // Health counts damage, so lowering it heals. Above 30 the pickup
                                // removes 30; otherwise it falls through to the type 6 case and
                                // clears all damage.
                                if (health > 30) {
                                    health -= 30;
                                    break;
                                }
                            case 6:
                                health = 0;
                                break;
                            case 7:
                            case 8: {
                                lvl.setFlag(4096, true);
                                lvl.playSound(6);
                                // Type 7 defeats only type 34 spawners; type 8 also defeats every
                                // actor flagged 16777216 and every stack. The list is walked
                                // backwards because die removes entries.
                                boolean clearsAll = e.type == 8;
                                int k = engine.target.sprites.size();
                                while (--k >= 0) {
                                    GameActor s = (GameActor) engine.target.sprites.elementAt(k);
                                    if (s.type == 34 || clearsAll && (s.hasFlags(16777216) || s.type == 24)) {
                                        s.die(false);
                                    }
                                }
                                engine.vibrate(clearsAll ? 20 : 10);
                                destroy = false;
                                break;
                            }
                            case 9:
                                engine.target.setFlag(64, true);
                                break;
                            case 10:
                                lvl.setFlag(2048, true);
                                break;
                            case 11:
                                engine.target.alertTimer = 100;
                                break;
                            case 12:
                                engine.target.setFlag(32, true);
                                break;
                            case 13: {
                                int maxX = engine.worldRight - getScaledWidth();
                                // Thirty type 15 collectibles start at random heights up to twice
                                // the world height above the top and fall with tuningFlat. A timer
                                // of 1 makes them turn soon after they appear.
                                int minY = -engine.worldBottom << 1;
                                for (int k = 0; k < 30; ++k) {
                                    GameActor fx = GameActor.create(15);
                                    fx.clearFlags();
                                    fx.tuning = tuningFlat;
                                    fx.x = GameEngine.randomRange(0, maxX);
                                    fx.y = GameEngine.randomRange(minY, 0);
                                    fx.register();
                                    fx.setSequenceById(13, true, false);
                                    fx.frameRate = 0;
                                    fx.timer = 1;
                                    fx.sequenceIndex = (byte) GameEngine.randomRange(2, 5);
                                    fx.reward = bonusPoints[fx.sequenceIndex - 2];
                                    fx.setFlag(268468224, true);
                                }
                                destroy = false;
                                break;
                            }
                            case 14: {
                                int maxX = engine.worldRight - getScaledWidth();
                                // These thirty are placed within the world, kept clear of the
                                // bottom two tile rows, and expire on the usual 500-frame timer.
                                int maxY = engine.worldBottom - getScaledHeight() - GameEngine.toFixed(Level.tileHeight << 1);
                                for (int k = 0; k < 30; ++k) {
                                    GameActor fx = GameActor.create(15);
                                    fx.clearFlags();
                                    fx.x = GameEngine.randomRange(0, maxX);
                                    fx.y = GameEngine.randomRange(0, maxY);
                                    fx.register();
                                    fx.setSequenceById(14, true, false);
                                    fx.frameRate = 0;
                                    fx.sequenceIndex = (byte) GameEngine.randomRange(2, 5);
                                    fx.reward = bonusPoints[fx.sequenceIndex - 2];
                                }
                                destroy = false;
                                break;
                            }
                            case 15: {
                                // The coin's score doubles while stage flag 32 (pickup 12) is set.
                                // Each time the running total passes a multiple of 5000, tuning[8]
                                // rises by 30; for example, 4900 + 250 = 5150 crosses once.
                                e.replaceFlags(32768, 268435456);
                                e.velY = 0;
                                e.velX = 0;
                                if (engine.target.hasFlags(32)) {
                                    e.reward <<= 1;
                                }
                                int pre = reward / 5000;
                                reward += e.reward;
                                if (reward / 5000 > pre) {
                                    tuning[8] += 30;
                                }
                                short[] ebox = e.sheet.getSequenceRect(e.getCurrentFrame());
                                engine.target.spawnEffect(e.x + GameEngine.toFixed(ebox[0] + ebox[2]), e.y + GameEngine.toFixed(ebox[1]), e.reward);
                                destroy = false;
                                break;
                            }
                            case 16:
                                // Picking up type 16 drops any beam lock and carried stack, then
                                // carries the pickup. Setting e to null keeps it in the sprite
                                // list.
                                dropTarget();
                                detachLink();
                                replaceFlags(603979776, 0);
                                linked = e;
                                ((Object[]) payload)[2] = e;
                                linked.replaceFlags(262144, 0x200000);
                                linked.ground = null;
                                e = null;
                                setSequenceById(14, false, false);
                                lvl.setFlag(65536, true);
                                break;
                            default:
                                break;
                        }
                        if (e != null) {
                            e.replaceWith(null);
                            // Removed pickups with destroy set keep flying as screen-space effect
                            // sprites, converted to view coordinates, instead of vanishing.
                            if (destroy) {
                                e.replaceFlags(32768, 268435456);
                                e.velY = -200;
                                e.velX = 1500;
                                e.x = engine.toViewX(e.x);
                                e.y = engine.toViewY(e.y);
                                engine.target.effectSprites.addElement(e);
                            }
                            if (e.type != 8 && e.type != 7) {
                                lvl.playSound(0);
                            }
                        }
                    }
                    if (linked != null) {
                        if (animState != 14) {
                            if (ground == null) {
                                setSequenceById(12, true, false);
                            } else if (hasAnyFlag(768)) {
                                setSequenceById(10, true, false);
                                setFlag(131072, false);
                            } else if (hasFlags(131072)) {
                                if (animState != 13) {
                                    setSequenceById(13, false, false);
                                }
                            } else {
                                setSequenceById(11, false, false);
                            }
                        }
                        // The carried actor hangs from the first outline point of the current
                        // frame. The x offset is mirrored when facing left, and a negative frame
                        // index reverses the mirroring.
                        int frameIdx = getCurrentFrame();
                        boolean flipped = hasFlags(4);
                        if (frameIdx < 0) {
                            flipped = !flipped;
                        }
                        short[][] slots = sheet.getFrameOutline(frameIdx);
                        int ox = 0;
                        int oy = 0;
                        if (slots != null) {
                            ox = GameEngine.toFixed(slots[0][0]);
                            oy = GameEngine.toFixed(slots[0][1]);
                        }
                        if (flipped) {
                            ox = getScaledWidth() - ox;
                        }
                        linked.placeAt(x + ox, y + oy, Graphics.BOTTOM | Graphics.HCENTER, true);
                        return;
                    }
                    // Holding down while falling empty-handed with no beam starts sequence 7, the
                    // stomp that applyPhysics checks for.
                    if ((held & GameCanvas.DOWN_PRESSED) != 0 && linked == null && ground == null && velY > 0 && !beam.hasFlags(4096)) {
                        setSequenceById(7, false, false);
                        return;
                    }
                    pickAnimation();
                    return;
                }
                break;
            }
            case 33:
                // ground is cleared every frame, so type 33 falls and the stage re-lands it each
                // frame.
                if (ground != null) {
                    ground = null;
                }
                applyPhysics(groundY);
                return;
            case 34:
                if (hasFlags(1048576)) {
                    if (target == null) {
                        if (engine.target.extraCount > 0) {
                            // A spawner takes the oldest pending actor once its 100-frame cooldown
                            // has passed and the stage's extraCount is positive. It hides the
                            // actor behind flag 0x40000000 and plays sequence 8 at its own feet;
                            // with extraCount at zero it only pushes the deadline on.
                            if (timer < lvl.frameCounter && !engine.target.pendingSprites.isEmpty()) {
                                target = (GameActor) engine.target.pendingSprites.firstElement();
                                engine.target.pendingSprites.removeElementAt(0);
                                --engine.target.extraCount;
                                target.clearFlags();
                                target.setFlag(0x40000000, true);
                                target.setSequenceById(8, true, false);
                                target.alignTo(this, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER, true, true);
                                target.health = 0;
                                timer = lvl.frameCounter + 100;
                                lvl.playSound(3);
                                return;
                            }
                            break;
                        }
                        timer = lvl.frameCounter + 100;
                        return;
                    }
                    // The spawner animates the held actor itself and registers it in the stage
                    // list once flag 8 is set.
                    target.update();
                    if (target.hasFlags(8)) {
                        target.setFlag(0x40000000, false);
                        target.register();
                        target = null;
                        return;
                    }
                }
                break;
            case 36:
            case 37:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45: {
                // Actors held by a spawner skip all AI; the spawner drives them.
                if (hasFlags(0x40000000)) {
                    break;
                }
                int startX = x;
                int startPhase = phase;
                // A positive health with flag 33554432 is a stun countdown, and the actor only
                // drifts until it ends.
                if (health > 0 && hasFlags(33554432)) {
                    --health;
                    if (health == 0) {
                        setFlag(335544320, false);
                    }
                    applyPhysics(groundY);
                    return;
                }
                // While the sign-bit flag is set, the actor waits out timer, plays sequence 7 and
                // clears the mask once that sequence sets flag 8. takeHit clears the flag early.
                if (hasFlags(-2147483648)) {
                    if (timer > 0) {
                        --timer;
                    } else {
                        setSequenceById(7, false, true);
                        if (hasFlags(8)) {
                            setFlag(-2080243712, false);
                        }
                    }
                    applyPhysics(groundY);
                    return;
                }
                boolean collapse = engine.target.alertTimer > 0;
                // Each phase keeps one mix of the four movement bits (3840). Phase 1 keeps 256 for
                // left and 2 keeps 512 for right; 3 and 4 add jump bit 1024; 5 is a jump and 6
                // pairs 1024 with down bit 2048.
                switch (phase) {
                    case 0:
                    case 7:
                    case 10:
                    case 11:
                    case 12:
                        setFlag(3840, false);
                        break;
                    case 1:
                        replaceFlags(256, 3584);
                        break;
                    case 2:
                        replaceFlags(512, 3328);
                        break;
                    case 3:
                        replaceFlags(1280, 2560);
                        break;
                    case 4:
                        replaceFlags(1536, 2304);
                        break;
                    case 5:
                        replaceFlags(1024, 2816);
                        break;
                    case 6:
                        replaceFlags(2048, 1792);
                }
                applyControls();
                applyPhysics(groundY);
                pickAnimation();
                // An active alertTimer stops every special move and resets the phase each frame.
                if (collapse) {
                    phase = 0;
                    setFlag(-2147479552, false);
                } else if (type == 41 || type == 45) {
                    GameActor linked = (GameActor) payload;
                    if (hasFlags(4096)) {
                        if (hasFlags(8)) {
                            if (animState == 9) {
                                phase = 0;
                                setFlag(4096, false);
                            } else if (animState == 7) {
                                setSequenceById(9, false, false);
                                linked.clearFlags();
                                if (hasFlags(4)) {
                                    linked.setFlag(4, true);
                                    linked.velX = -3000;
                                    linked.alignTo(this, Graphics.BOTTOM | Graphics.RIGHT, Graphics.TOP | Graphics.LEFT, true, true);
                                } else {
                                    linked.setFlag(4, false);
                                    linked.velX = 3000;
                                    linked.alignTo(this, Graphics.BOTTOM | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, true, true);
                                }
                                linked.velY = -1000;
                                linked.timer = 300;
                                linked.register();
                            } else if ((animState != 3 || ground != null) && velX == 0) {
                                if (type == 41) {
                                    setSequenceById(7, false, false);
                                } else {
                                    if (timer > 0) {
                                        --timer;
                                    }
                                    // Type 45 may hop instead of throwing: 192/256 of the jump
                                    // velocity, so tuningBig's −3200 becomes −2400. A 10-frame
                                    // timer then blocks another hop. Landing with flag 4096
                                    // triggers the slam in landOn.
                                    if (GameEngine.randomRange(0, 256) > 128 && timer == 0) {
                                        setSequenceById(3, false, false);
                                        velY = tuning[4] * 192 >> 8;
                                        velX = 0;
                                        ground = null;
                                        timer = 10;
                                    } else {
                                        setSequenceById(7, false, false);
                                    }
                                }
                            }
                        }
                    } else if (ground != null && !linked.hasFlags(16777216) && (linked.animState > 1 || linked.animState < 0) && (phase == 1 || phase == 2) && GameEngine.randomRange(0, 32767) < tuning[11]) {
                        // The move is tried only on the ground while walking, when the helper is
                        // idle, with chance tuning[11]/32767. It fires if the target is inside a
                        // box 25600 units ahead and as tall again above the actor.
                        int[] detectRect = new int[4];
                        int[] playerRect = new int[4];
                        getScreenBounds(detectRect);
                        target.getScreenBounds(playerRect);
                        if (hasFlags(4)) {
                            detectRect[2] = detectRect[0];
                            detectRect[0] = detectRect[0] - 25600;
                        } else {
                            detectRect[0] = detectRect[2];
                            detectRect[2] = detectRect[2] + 25600;
                        }
                        detectRect[1] = detectRect[1] - (detectRect[3] - detectRect[1]);
                        if (GameEngine.rectsIntersect(detectRect, playerRect) && (type != 45 || timer == 0)) {
                            phase = 7;
                            setFlag(4096, true);
                            setSequenceById(2, false, false);
                        }
                    }
                } else if (type == 43) {
                    GameActor[] illusions = (GameActor[]) payload;
                    // Picks the first helper not already flagged 16777216; -1 means all three are
                    // out and no launch happens.
                    int slot = -1;
                    for (int k = 0; k < illusions.length; ++k) {
                        if (!illusions[k].hasFlags(16777216)) {
                            slot = k;
                            break;
                        }
                    }
                    if (hasFlags(4096)) {
                        if (hasFlags(8)) {
                            if (animState == 7) {
                                if (slot != -1) {
                                    illusions[slot].clearFlags();
                                    if (hasFlags(4)) {
                                        illusions[slot].setFlag(4, true);
                                        illusions[slot].velX = -1000;
                                        illusions[slot].alignTo(this, Graphics.VCENTER | Graphics.RIGHT, Graphics.VCENTER | Graphics.LEFT, true, true);
                                    } else {
                                        illusions[slot].setFlag(4, false);
                                        illusions[slot].velX = 1000;
                                        illusions[slot].alignTo(this, Graphics.VCENTER | Graphics.LEFT, Graphics.VCENTER | Graphics.RIGHT, true, true);
                                    }
                                    illusions[slot].velY = 0;
                                    illusions[slot].timer = 300;
                                    illusions[slot].setFlag(16777216, true);
                                    illusions[slot].setSequenceById(0, false, true);
                                    illusions[slot].register();
                                }
                                phase = 0;
                                setFlag(4096, false);
                            } else if (velX == 0) {
                                setSequenceById(7, false, false);
                            }
                        }
                    } else if (ground != null && slot != -1 && (phase == 1 || phase == 2) && GameEngine.randomRange(0, 32767) < tuning[11]) {
                        int[] detectRect = new int[4];
                        int[] playerRect = new int[4];
                        getScreenBounds(detectRect);
                        target.getScreenBounds(playerRect);
                        if (hasFlags(4)) {
                            detectRect[2] = detectRect[0];
                            detectRect[0] = detectRect[0] - 15360;
                        } else {
                            detectRect[0] = detectRect[2];
                            detectRect[2] = detectRect[2] + 15360;
                        }
                        detectRect[1] = detectRect[1] - (detectRect[3] - detectRect[1]);
                        if (GameEngine.rectsIntersect(detectRect, playerRect)) {
                            phase = 7;
                            setFlag(4096, true);
                            setSequenceById(2, false, false);
                        }
                    }
                } else if (type == 36) {
                    if (hasFlags(4096)) {
                        if (animState == 2) {
                            if (velX == 0) {
                                setSequenceById(7, false, true);
                                replaceFlags(32768, 0x1000000);
                            }
                        } else if (animState == 7 && hasFlags(8)) {
                            // While frameRate is negative the timer runs from 50/(1 + difficulty).
                            // At 20/(1 + difficulty) the actor snaps onto a grounded target's feet
                            // and facing; an airborne target holds the timer there. At difficulty
                            // 1 it starts at 25 and snaps at 10.
                            if (frameRate < 0) {
                                if (hasFlags(1)) {
                                    timer = 50 / (1 + lvl.difficulty);
                                    setFlag(1, false);
                                } else {
                                    --timer;
                                    if (timer <= 0) {
                                        setSequenceById(7, false, false);
                                        setFlag(1, true);
                                    } else if (timer == 20 / (1 + lvl.difficulty)) {
                                        if (target.ground != null) {
                                            alignTo(target, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER, true, true);
                                            setFlag(4, target.hasFlags(4));
                                            ground = target.ground;
                                        } else {
                                            ++timer;
                                        }
                                    }
                                }
                            } else {
                                replaceFlags(0x1000000, 36864);
                                phase = 0;
                            }
                        }
                    } else if (target.ground != null && (phase == 1 || phase == 2) && GameEngine.randomRange(0, 32767) < tuning[11] && (ground != target.ground || !isNear(target, 25600))) {
                        phase = 7;
                        setFlag(4096, true);
                        setSequenceById(2, false, false);
                    }
                } else if (type == 37) {
                    GameActor[] parts = (GameActor[]) payload;
                    if (hasFlags(4096)) {
                        // Parts in flight are checked each frame; once none is inside the world,
                        // all are removed and recovery sequence 9 plays.
                        if (parts[0].hasFlags(16777216)) {
                            boolean blocked = true;
                            for (int i = 0; i < parts.length; ++i) {
                                if (engine.collidesBounds(parts[i].x, parts[i].y, parts[i].getRightEdge(), parts[i].getBottomEdge())) {
                                    blocked = false;
                                    break;
                                }
                            }
                            if (blocked) {
                                for (int i = 0; i < parts.length; ++i) {
                                    parts[i].setFlag(16777216, false);
                                    parts[i].replaceWith(null);
                                }
                                setSequenceById(9, false, false);
                            }
                        } else if (hasFlags(8)) {
                            if (animState == 7) {
                                for (int i = 0; i < parts.length; ++i) {
                                    parts[i].register();
                                    parts[i].x = x;
                                    parts[i].y = y;
                                    parts[i].setFlag(16777216, true);
                                    setSequenceById(9, false, false);
                                    frameRate = 0;
                                }
                            } else {
                                setFlag(536875008, false);
                                phase = 0;
                            }
                        }
                    } else if ((phase == 1 || phase == 2) && ground != null && target.getBottomEdge() < y && GameEngine.randomRange(0, 32767) < tuning[11]) {
                        setSequenceById(7, false, false);
                        setFlag(536875008, true);
                        phase = 7;
                    }
                } else if (type == 39) {
                    GameActor linked = (GameActor) payload;
                    if (hasFlags(4096)) {
                        // The cannon waits for its marker to finish (flag 8) before it can walk
                        // again. The marker is registered at the target's feet only after the
                        // firing sequence ends.
                        if (linked.hasFlags(16777216)) {
                            if (linked.hasFlags(8)) {
                                setFlag(4096, false);
                                phase = 0;
                            }
                        } else if (hasFlags(8)) {
                            linked.register();
                            linked.setFlag(16777216, true);
                            linked.setSequenceById(0, false, false);
                        }
                    } else if (ground != null && target.ground != null && (phase == 1 || phase == 2) && GameEngine.randomRange(0, 32767) < tuning[11] && (ground != target.ground || !isNear(target, 25600))) {
                        linked.clearFlags();
                        linked.ground = target.ground;
                        setSequenceById(7, false, false);
                        linked.alignTo(target, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER, true, true);
                        setFlag(4096, true);
                        phase = 7;
                    }
                }
                // Navigation is chosen only when no special-move branch changed the phase this
                // frame.
                if (!collapse && phase == startPhase) {
                    int nextPhase;
                    decide:
                    if (ground != null && !hasFlags(131072) && (health <= 0 || !hasFlags(33554432))) {
                        int startXDelta = startX - x;
                        int[] detectRect2 = new int[4];
                        getScreenBounds(detectRect2);
                        // While the stage's hitCooldown runs, the actor heads away from the
                        // target: a target to the right gives phase 1, which pushes left.
                        if (engine.target.hitCooldown > 0) {
                            setFlag(-2147479552, false);
                            nextPhase = target.x > getRightEdge() ? 1 : 2;
                        } else if (hasFlags(4096)) {
                            nextPhase = 7;
                        } else if (hasFlags(-2147483648)) {
                            nextPhase = 12;
                        } else {
                            // Phase 10 spins in place for 20 frames, flipping facing every 10,
                            // then becomes jump phase 5.
                            if (hasFlags(4194304)) {
                                if (phase == 10) {
                                    if (timer > 0) {
                                        --timer;
                                        if (timer % 10 == 0) {
                                            setFlag(4, !hasFlags(4));
                                        }
                                        nextPhase = 10;
                                    } else {
                                        nextPhase = 5;
                                    }
                                    break decide;
                                }
                                if (GameEngine.randomRange(0, 32767) < tuning[11]) {
                                    int centerX = detectRect2[0] + (detectRect2[2] - detectRect2[0]) / 2;
                                    // Looks for a platform directly above, between the actor's
                                    // feet and the height jumpHeight can reach, and takes it only
                                    // when the target stands at or above that platform.
                                    int[] landing = engine.target.findPlatform(centerX, detectRect2[3] + jumpHeight() - 1, centerX, detectRect2[3] - 1);
                                    if (landing != null && target != null && target.getBottomEdge() <= landing[1]) {
                                        timer = 20;
                                        nextPhase = 10;
                                        break decide;
                                    }
                                }
                            }
                            // Phase 11 spins the same way, then becomes phase 6, which drops
                            // through the floor. It is chosen only when the target is below and
                            // another platform lies underneath.
                            if (hasFlags(0x800000)) {
                                if (phase == 11) {
                                    if (timer > 0) {
                                        --timer;
                                        if (timer % 10 == 0) {
                                            setFlag(4, !hasFlags(4));
                                        }
                                        nextPhase = 11;
                                    } else {
                                        nextPhase = 6;
                                    }
                                    break decide;
                                }
                                if (GameEngine.randomRange(0, 32767) < tuning[11] && target != null) {
                                    int[] playerRect2 = new int[4];
                                    target.getScreenBounds(playerRect2);
                                    if (playerRect2[1] > detectRect2[3] && detectRect2[0] <= playerRect2[2] && detectRect2[2] >= playerRect2[0] && engine.target.findPlatformBelow(ground, detectRect2[0], detectRect2[2]) != null) {
                                        timer = 20;
                                        nextPhase = 11;
                                        break decide;
                                    }
                                }
                            }
                            // Turn around at a ledge, or drop toward a target standing on another platform.
                            if (detectRect2[0] < ground[0] && detectRect2[0] + startXDelta >= ground[0]) {
                                if (hasFlags(4194304) && target != null && target.ground != ground) {
                                    if (target.x > ground[2]) {
                                        nextPhase = 2;
                                    } else if (target.getRightEdge() < ground[0]) {
                                        if (target.getBottomEdge() > ground[1]) {
                                            // Compares the gap to the target with the height to
                                            // drop: a smaller gap walks off toward it (phase 1),
                                            // otherwise it jumps (phase 3). The mirrored test
                                            // below picks phase 2 or 4.
                                            nextPhase = ground[0] - target.getRightEdge() < target.getBottomEdge() - ground[1] ? 1 : 3;
                                        } else {
                                            nextPhase = 3;
                                        }
                                    } else {
                                        nextPhase = target.getBottomEdge() > ground[1] ? 1 : 2;
                                    }
                                } else {
                                    nextPhase = 2;
                                }
                            } else if (detectRect2[2] > ground[2] && detectRect2[2] + startXDelta <= ground[2]) {
                                if (hasFlags(4194304) && target != null && target.ground != ground) {
                                    if (target.x > ground[2]) {
                                        if (target.getBottomEdge() > ground[1]) {
                                            nextPhase = target.x - ground[2] < target.getBottomEdge() - ground[1] ? 2 : 4;
                                        } else {
                                            nextPhase = 4;
                                        }
                                    } else if (target.getRightEdge() < ground[0]) {
                                        nextPhase = 1;
                                    } else {
                                        nextPhase = target.getBottomEdge() > ground[1] ? 2 : 1;
                                    }
                                } else {
                                    nextPhase = 1;
                                }
                            } else if (hasFlags(8192)) {
                                nextPhase = getCenterX() > target.getCenterX() ? 1 : 2;
                            } else {
                                nextPhase = hasFlags(4) ? 1 : 2;
                            }
                        }
                    } else {
                        // Airborne, landing-hard or stunned actors idle in phase 0 until grounded
                        // and free.
                        nextPhase = 0;
                    }
                    phase = nextPhase;
                    return;
                }
                break;
            }
            case 40: {
                GameActor swingBall = (GameActor) ((Object[]) payload)[1];
                Sprite knuckle = (Sprite) ((Object[]) payload)[2];
                if (engine.target.alertTimer <= 0) {
                    if (hasFlags(4096)) {
                        if (hasFlags(8)) {
                            if (animState == 7) {
                                setSequenceById(9, false, false);
                                swingBall.x = x;
                                swingBall.y = y;
                                swingBall.setFlag(16777216, true);
                                swingBall.register();
                            } else {
                                setFlag(4096, false);
                            }
                        }
                    } else {
                        boolean facingLeft = hasFlags(4);
                        int[] swingTarget = new int[4];
                        target.getScreenBounds(swingTarget);
                        // Throws only when the helper is idle and with chance tuning[11]/32767.
                        // The offset is the difference between the two rectangle centres.
                        if (!swingBall.hasFlags(16777216) && GameEngine.randomRange(0, 32767) < tuning[11]) {
                            swingBall.clearFlags();
                            swingBall.x = x;
                            swingBall.y = y;
                            swingBall.setFlag(4, facingLeft);
                            int[] ballRect = new int[4];
                            int[] offset = new int[2];
                            swingBall.getScreenBounds(ballRect);
                            offset[0] = (swingTarget[0] + swingTarget[2] - (ballRect[0] + ballRect[2])) / 2;
                            offset[1] = (swingTarget[1] + swingTarget[3] - (ballRect[1] + ballRect[3])) / 2;
                            // The throw goes ahead only if the target lies on the side the actor
                            // faces. The offset is then rescaled by the helper's tuning[1] and
                            // becomes its velocity.
                            if (facingLeft && offset[0] < 0 || !facingLeft && offset[0] > 0) {
                                setFlag(4096, true);
                                GameEngine.scaleVector(offset, swingBall.tuning[1]);
                                swingBall.velX = offset[0];
                                swingBall.velY = offset[1];
                                swingBall.setFlag(16777216, true);
                                setSequenceById(7, false, false);
                            }
                        }
                        // Between throws the actor steers toward the target, re-aiming every 10
                        // frames and reusing the vector in between.
                        if (!hasFlags(4096)) {
                            if (timer <= 0) {
                                nudge(swingTarget, (int[]) ((Object[]) payload)[0]);
                                timer = 10;
                            } else {
                                nudge(null, (int[]) ((Object[]) payload)[0]);
                                --timer;
                            }
                        }
                    }
                }
                applyPhysics(groundY);
                knuckle.update();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Adds up upward steps until the speed turns downward, giving a negative height. With
     * tuningJump the first step is (−2500 + 190)·240 >> 8 = −2166. Gravity-free actors get 0.
     */
    private int jumpHeight() {
        if (tuning == null || hasFlags(32768)) {
            return 0;
        }
        int result = 0;
        int decay = tuning[4];
        while (decay < 0) {
            decay = (decay + tuning[7]) * tuning[2] >> 8;
            result += decay;
        }
        return result;
    }

    /**
     * Skipped for carried actors (flag 262144). Air damping uses tuning[2]/256, so velX 1000
     * becomes 937 with 240.
     */
    private void applyPhysics(int overrideGroundY) {
        if (tuning != null && !hasFlags(262144)) {
            GameEngine engine = GameEngine.getInstance();
            velX = velX * tuning[2] >> 8;
            // Flag 128 drops through the current platform by moving the landing reference one unit
            // below its top and clearing ground.
            if (hasFlags(128)) {
                if (ground != null) {
                    overrideGroundY = ground[1] + 1;
                    ground = null;
                }
                setFlag(128, false);
            }
            if (ground == null) {
                if (!hasFlags(32768)) {
                    // Records lastY only on the frame velY passes from rising to falling, so lastY
                    // marks the top of the arc.
                    if (velY <= 0 && velY > -tuning[7]) {
                        lastY = y;
                    }
                    velY += tuning[7];
                }
                velY = velY * tuning[2] >> 8;
            } else {
                velY = 0;
                velX = velX * tuning[3] >> 8;
                // Ground friction uses tuning[3]/256, and any speed under 75 stops dead to prevent
                // endless creeping.
                if (Math.abs(velX) < 75) {
                    velX = 0;
                }
                short[] box = sheet.getSequenceRect(getCurrentFrame());
                y = ground[1] - GameEngine.toFixed(box[1] + box[3]);
            }
            x += velX;
            y += velY;
            GameActor other;
            // A finished stomp (sequence 7 with flag 8) landing on an actor flagged 524288 breaks
            // a stack or defeats anything else, then bounces: velY 1200 with tuning[5] = −160
            // becomes −750.
            if (type == 32 && animState == 7 && hasFlags(8) && (other = (GameActor) findOverlapping(engine.target.sprites.elements(), 524288, 0, null, null)) != null) {
                engine.vibrate(10);
                if (other.type == 24) {
                    other.splitOffStack();
                } else {
                    other.die(true);
                }
                velY = velY * tuning[5] >> 8;
            }
            // Gravity-free actors also skip the stage's landing and wall handling.
            if (!hasFlags(32768)) {
                engine.target.findLanding(this, overrideGroundY);
                engine.target.resolveCollision(this, engine.worldLeft, engine.worldTop, engine.worldRight, engine.worldBottom);
            }
        }
    }

    private void splitOffStack() {
        if (type != 24) {
            throw new IllegalStateException();
        }
        // The current frame index is the stack height. A 3-stack falling 7 tile rows or less
        // splits into its released actor; a longer fall, or a single stack, dies instead.
        int nStacked = getCurrentFrame();
        if (nStacked > 1 && y - lastY <= GameEngine.toFixed(splitFallRows[nStacked - 2] * Level.tileHeight)) {
            splitOff();
            int cx = getCenterX();
            int cy = getCenterY();
            GameEngine engine = GameEngine.getInstance();
            while (engine.target.spawnParticle(cx, cy, 7, 7)) {
            }
            GameLevel.getInstance().playSound(2);
        } else {
            die(true);
        }
    }

    public final void landOn(int[] aabb) {
        short[] box = sheet.getSequenceRect(getCurrentFrame());
        y = aabb[1] - GameEngine.toFixed(box[1] + box[3]);
        // A stack landing faster than 1800 is treated as a fall and may break.
        if (type == 24 && velY > 1800) {
            splitOffStack();
        } else {
            if (type == 24) {
                GameEngine engine = GameEngine.getInstance();
                int sc = engine.target.sprites.size();
                int[] rect = new int[4];
                getScreenBounds(rect);
                int cx = (rect[0] + rect[2]) / 2;
                for (int i = 0; i < sc; ++i) {
                    GameActor other = (GameActor) engine.target.sprites.elementAt(i);
                    // Merges with another stack on the same platform whose span holds this stack's
                    // centre. The new height must map to a type in spawnTypeFor, so 2–7; a height
                    // of 8 leaves both stacks apart.
                    if (other == this || other.ground != aabb || other.type != 24) {
                        continue;
                    }
                    other.getScreenBounds(rect);
                    if (cx <= rect[0] || cx >= rect[2]) {
                        continue;
                    }
                    int total = getCurrentFrame() + other.getCurrentFrame();
                    if (spawnTypeFor(total) <= 0) {
                        continue;
                    }
                    // Merge the two stacks into one.
                    if (target != null) {
                        // Any held actors go back to the stage's pending list, to come out later
                        // through a spawner.
                        engine.target.pendingSprites.addElement(target);
                        target = null;
                    }
                    if (other.target != null) {
                        engine.target.pendingSprites.addElement(other.target);
                    }
                    other.replaceWith(null);
                    reward += other.reward;
                    health = tuning[8];
                    sequenceIndex = (byte) total;
                    // When the merged height equals the stage's pickupCount, every type 33 actor
                    // gets a share of (levelIndex + 10)·2 points. Level 2 with 3 such actors gives
                    // 24/3 = 8 each.
                    if (total == engine.target.pickupCount) {
                        int count = 0;
                        int ec = engine.target.sprites.size();
                        for (int j = 0; j < ec; ++j) {
                            if (((GameActor) engine.target.sprites.elementAt(j)).type == 33) {
                                ++count;
                            }
                        }
                        if (count > 0) {
                            int share = (GameLevel.getInstance().levelIndex + 10 << 1) / count;
                            for (int j = 0; j < ec; ++j) {
                                GameActor walker = (GameActor) engine.target.sprites.elementAt(j);
                                if (walker.type == 33) {
                                    walker.setFlag(524289, true);
                                    walker.setSequenceData(null, 256, true);
                                    walker.reward = share;
                                }
                            }
                        }
                    }
                    GameLevel.getInstance().playSound(1);
                    break;
                }
            }
            if (tuning != null) {
                // Bouncy actors (flag 67108864) bounce by tuning[5]/256, but never slower than
                // tuning[10]. tuningWalk turns velY 400 into −250, which is then raised to −1000.
                if (hasFlags(67108864) && (velY > 300 || tuning[10] < 0)) {
                    velY = velY * tuning[5] >> 8;
                    ground = null;
                    if (velY > tuning[10]) {
                        velY = tuning[10];
                    }
                    if (hasFlags(0x200000)) {
                        setFlag(268435456, true);
                    }
                } else if (type == 20) {
                    velX = 0;
                    velY = 0;
                    replaceFlags(32768, 0x1000000);
                } else {
                    // Landing faster than gravity sets flag 131072, which pickAnimation plays as a
                    // one-off landing sequence 6, and resets the AI phase.
                    if (velY > tuning[7]) {
                        setFlag(131072, true);
                        phase = 0;
                    }
                    velY = 0;
                    ground = aabb;
                    // A type 45 landing from its hop shakes the screen, throws 8 particles and
                    // damages a grounded type 32 actor by tuning[9].
                    if (type == 45 && hasFlags(4096)) {
                        GameEngine engine = GameEngine.getInstance();
                        setFlag(4096, false);
                        engine.vibrate(20);
                        for (int j = 0; j < 8; ++j) {
                            GameEngine.getInstance().target.spawnParticle(x, y, GameEngine.randomRange(-100, 100), GameEngine.randomRange(-100, 100));
                        }
                        GameActor other;
                        if ((other = engine.target.findActor(32, null)) != null && other.ground != null) {
                            other.takeHit(tuning[9], x > other.x);
                        }
                    }
                }
            }
        }
        if (type == 32) {
            GameActor landEffect = (GameActor) ((Object[]) payload)[1];
            landEffect.clearFlags();
            landEffect.setSequenceById(0, false, false);
            landEffect.alignTo(this, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER, true, true);
            landEffect.register();
        }
    }

    /**
     * Maps a stack height to the type released from it; heights outside 2–7 give -1. die adds the
     * same 2–7 to extraCount for those types.
     */
    public static int spawnTypeFor(int nStacked) {
        switch (nStacked) {
            case 2:
                return 35;
            case 3:
                return 36;
            case 4:
                return 37;
            case 5:
                return 38;
            case 6:
                return 39;
            case 7:
                return 40;
        }
        return -1;
    }

    /**
     * Wall-push response. Type 20 rebounds at 75 % speed, so 800 becomes −600; type 27 vanishes.
     * Bouncy actors reflect away from the wall at tuning[5]/256, and others stop.
     */
    public final void push(int dx) {
        if (type == 20) {
            x += dx;
            velX = velX * 192 >> 8;
            velX = -velX;
            velY = 0;
        } else if (type == 27) {
            setFlag(16777217, false);
            replaceWith(null);
        } else if (dx != 0) {
            x += dx;
            if (hasFlags(67108864)) {
                velX = velX * tuning[5] >> 8;
                if (velX * dx < 0) {
                    velX = -velX;
                }
            } else {
                velX = 0;
            }
            // Flag 0x8000000 makes walkers turn around when pushed back, but not while hitCooldown
            // is running.
            if (hasFlags(0x8000000) && GameEngine.getInstance().target.hitCooldown <= 0) {
                if (dx > 0) {
                    if (phase == 1) {
                        phase = 2;
                    }
                } else if (dx < 0 && phase == 2) {
                    phase = 1;
                }
            }
        }
    }

    /**
     * Reads the movement bits that update or the phase switch set. Jumping needs ground and flag
     * 4194304. Up and down steer gravity-free actors with tuning[1], and down with 0x800000 on
     * ground requests a drop-through. Flag 4 records leftward facing.
     */
    private void applyControls() {
        if (tuning != null) {
            if (hasFlags(1024)) {
                if (ground != null) {
                    if (hasFlags(4194304)) {
                        velY = tuning[4];
                        if (hasFlags(256)) {
                            velX = velX - tuning[6];
                        }
                        if (hasFlags(512)) {
                            velX = velX + tuning[6];
                        }
                        ground = null;
                    }
                } else if (hasFlags(32768)) {
                    velY = velY - tuning[1];
                }
            }
            if (hasFlags(2048)) {
                if (ground != null) {
                    if (hasFlags(0x800000)) {
                        setFlag(128, true);
                    }
                } else if (hasFlags(32768)) {
                    velY = velY + tuning[1];
                }
            }
            if (hasFlags(256)) {
                velX = velX - tuning[ground == null ? 1 : 0];
                setFlag(4, true);
            }
            if (hasFlags(512)) {
                velX = velX + tuning[ground == null ? 1 : 0];
                setFlag(4, false);
            }
        }
    }

    /**
     * Without a new target the vector in scratch is reused. A new target sets scratch to the
     * offset between the two centres, reversed while hitCooldown runs, then rescaled by tuning[1].
     */
    private void nudge(int[] target, int[] scratch) {
        if (target != null) {
            int[] rect = new int[4];
            getScreenBounds(rect);
            scratch[0] = (target[0] + target[2] - (rect[0] + rect[2])) / 2;
            scratch[1] = (target[1] + target[3] - (rect[1] + rect[3])) / 2;
            if (GameEngine.getInstance().target.hitCooldown > 0) {
                scratch[0] = -scratch[0];
                scratch[1] = -scratch[1];
            }
            if (scratch[0] != 0 || scratch[1] != 0) {
                GameEngine.scaleVector(scratch, tuning[1]);
            }
        }
        velX = velX + scratch[0];
        velY = velY + scratch[1];
        boolean face = hasFlags(4);
        // Turns to face the direction of the push.
        if (face && scratch[0] > 0 || !face && scratch[0] < 0) {
            setFlag(4, !face);
        }
        setSequenceById(1, true, false);
    }

    /**
     * Stunned or sign-bit or 4096 states keep their own sequence. In the air, rising uses 3 and
     * falling uses 4 then loop 5; on ground, moving uses 1, a hard landing uses 6 once, and
     * standing uses 2.
     */
    private void pickAnimation() {
        if ((health > 0 && hasFlags(33554432)) || hasAnyFlag(-2147479552)) {
            return;
        }
        if (ground == null) {
            if (velY < 0) {
                setSequenceById(3, false, false);
            } else if (animState == 5 || (animState == 4 && hasFlags(8))) {
                setSequenceById(5, true, false);
            } else {
                setSequenceById(4, false, false);
            }
            return;
        }
        if (hasAnyFlag(768)) {
            setSequenceById(1, true, false);
            setFlag(131072, false);
        } else if (hasFlags(131072)) {
            if (animState != 6) {
                setSequenceById(6, false, false);
            } else if (hasFlags(8)) {
                setFlag(131072, false);
                setSequenceById(2, false, false);
            }
        } else {
            setSequenceById(2, false, false);
        }
    }

    /**
     * Picks the first type 24 on the same platform whose span holds this actor's centre. It marks
     * the stack carried, lifts it off the ground and stores it in payload slot 2.
     */
    private GameActor detectTarget() {
        if (type != 32) {
            throw new IllegalStateException();
        }
        if (ground != null) {
            GameEngine engine = GameEngine.getInstance();
            int[] rect = new int[4];
            int cx = getCenterX();
            int count = engine.target.sprites.size();
            for (int i = 0; i < count; ++i) {
                GameActor other = (GameActor) engine.target.sprites.elementAt(i);
                if (other.ground != ground || other.type != 24) {
                    continue;
                }
                other.getScreenBounds(rect);
                if (cx <= rect[0] || cx >= rect[2]) {
                    continue;
                }
                other.setFlag(262144, true);
                other.ground = null;
                ((Object[]) payload)[2] = other;
                return other;
            }
        }
        return null;
    }

    /**
     * Releases the carried actor with half of this actor's velocity, so a throw follows the
     * carrier's motion.
     */
    private void detachLink() {
        if (type != 32) {
            throw new IllegalStateException();
        }
        GameActor linked;
        if ((linked = (GameActor) ((Object[]) payload)[2]) != null) {
            linked.setFlag(262144, false);
            linked.velX = velX / 2;
            linked.velY = velY / 2;
            ((Object[]) payload)[2] = null;
        }
    }

    public final void drawFrame(Graphics g, int ox, int oy, int currentFrame, boolean mirrorX) {
        // Flag 16384 blinks the actor by skipping every other frame.
        if (hasFlags(16384) && GameLevel.getInstance().frameCounter % 2 != 0) {
            return;
        }
        GameEngine engine = GameEngine.getInstance();
        switch (type) {
            case 24:
                // A stack below 40 health jitters by a pixel, unless it is carried.
                if (health < 40 && !hasFlags(262144)) {
                    ox += GameEngine.randomRange(-1, 1);
                }
                super.drawFrame(g, ox, oy, currentFrame, mirrorX);
                break;
            case 32: {
                super.drawFrame(g, ox, oy, currentFrame, mirrorX);
                Sprite beam = (Sprite) ((Object[]) payload)[0];
                if (beam.hasFlags(4096)) {
                    // The beam is clipped between the actor's side and the reach seekTarget
                    // stored, so it appears to stop at whatever it hit. The caller's clip is
                    // restored afterwards.
                    int clipLeft = ((int[]) ((Object[]) payload)[3])[0];
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();
                    if (mirrorX) {
                        int beamWidth = beam.getFrameWidth();
                        int beamX = ox + this.getFrameWidth() - beamWidth;
                        g.clipRect(clipLeft, clipY, beamX + beamWidth - clipLeft, clipH);
                        beam.drawFrame(g, beamX, oy, beam.getCurrentFrame(), true);
                    } else {
                        g.clipRect(ox, clipY, clipLeft - ox, clipH);
                        beam.drawFrame(g, ox, oy, beam.getCurrentFrame(), false);
                    }
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                break;
            }
            case 34:
                // A spawner draws frame 1 behind any other frame, then draws the actor it is
                // spawning.
                if (currentFrame != 0) {
                    super.drawFrame(g, ox, oy, 1, mirrorX);
                }
                super.drawFrame(g, ox, oy, currentFrame, mirrorX);
                if (target != null) {
                    target.paintContent(g);
                }
                break;
            case 40:
                super.drawFrame(g, ox, oy, currentFrame, mirrorX);
                if (animState != 0) {
                    Sprite ball = (Sprite) ((Object[]) payload)[2];
                    ball.drawFrame(g, ox, oy, ball.getCurrentFrame(), mirrorX);
                }
                break;
            default:
                super.drawFrame(g, ox, oy, currentFrame, mirrorX);
        }
        SpriteSheet ss;
        byte frame;
        // During alertTimer, flagged actors show two frames of sheet 26, half a cycle apart,
        // advancing every 3 ticks. With 8 frames at tick 0 they show frames 1 and 6.
        if (engine.target.alertTimer > 0 && hasFlags(134217728)) {
            ox += sheetCache[26].frameSize[2] / 2;
            oy -= sheetCache[26].frameSize[3];
            frame = (byte) (GameLevel.getInstance().frameCounter % (sheetCache[26].frameCount * 3) / 3);
            ss = sheetCache[26];
            frame = (byte) (frame + 1);
            ss.paintFrame(g, ox, oy, frame, false);
            frame = (byte) (frame + sheetCache[26].frameCount / 2);
            ss = sheetCache[26];
            frame = (byte) (frame % sheetCache[26].frameCount);
            ss.paintFrame(g, ox, oy, frame = (byte) (frame + 1), false);
        }
    }

    /**
     * Valid only for type 32, whose payload slot 4 holds the four upgrade bytes.
     */
    public final byte[] getUpgrades() {
        return (byte[]) ((Object[]) payload)[4];
    }

    @Override
    public final void setSequenceById(int id, boolean force, boolean resume) {
        // A repeated id is skipped when resume differs from whether frameRate is positive, so a
        // playing sequence is not restarted.
        if (animState == id && resume != frameRate > 0) {
            return;
        }
        animState = (byte) id;
        super.setSequenceById(id, force, resume);
    }

    /**
     * Turns off the beam sprite and forgets the locked actor; type 32 only, because of the payload
     * cast.
     */
    private void dropTarget() {
        Sprite beam = (Sprite) ((Object[]) payload)[0];
        beam.setFlag(4096, false);
        target = null;
    }

    /**
     * Places the beam on the facing side. It keeps the previous lock while it still overlaps,
     * otherwise locks the nearest overlapping actor ahead, skipping the carried one. Each frame it
     * deals stats[1] + 3, so 4 at the start, and stores the contact edge as the beam's reach.
     */
    private void seekTarget(Vector enemies) {
        if (type != 32) {
            throw new IllegalStateException();
        }
        Sprite beam = (Sprite) ((Object[]) payload)[0];
        int[] beamReach = (int[]) ((Object[]) payload)[3];
        GameActor linked = (GameActor) ((Object[]) payload)[2];
        beam.update();
        beam.setFlag(4096, true);
        boolean facingLeft = hasFlags(4);
        beam.setFlag(4, facingLeft);
        beam.x = facingLeft ? x + getScaledWidth() - beam.getScaledWidth() : x;
        beam.y = y;
        int[] beamRect = new int[4];
        int[] targetRect = new int[4];
        beam.getScreenBounds(beamRect);
        int axis = facingLeft ? 2 : 0;
        int otherAxis = facingLeft ? 0 : 2;
        int bestDist = Integer.MAX_VALUE;
        int innerLimit = beamRect[otherAxis];
        GameActor bestTarget = target;
        target = null;
        if (bestTarget != null && bestTarget.hasFlags(1048577)) {
            bestTarget.getScreenBounds(targetRect);
            if (GameEngine.rectsIntersect(beamRect, targetRect)) {
                target = bestTarget;
                innerLimit = facingLeft
                        ? Math.min(targetRect[axis], beamRect[axis])
                        : Math.max(targetRect[axis], beamRect[axis]);
            }
        }
        if (target == null) {
            int count = enemies.size();
            for (int i = 0; i < count; ++i) {
                GameActor enemy;
                if ((enemy = (GameActor) enemies.elementAt(i)) == bestTarget || !enemy.hasFlags(1048577) || enemy == linked) {
                    continue;
                }
                enemy.getScreenBounds(targetRect);
                if (!GameEngine.rectsIntersect(beamRect, targetRect)) {
                    continue;
                }
                int d = facingLeft ? beamRect[axis] - targetRect[axis] : targetRect[axis] - beamRect[axis];
                if (d >= bestDist) {
                    continue;
                }
                target = enemy;
                bestDist = d;
                innerLimit = facingLeft
                        ? Math.min(targetRect[axis], beamRect[axis])
                        : Math.max(targetRect[axis], beamRect[axis]);
            }
        }
        if (target != null) {
            byte bs = ((byte[]) ((Object[]) payload)[4])[1];
            target.takeHit(bs + 3, facingLeft);
            GameEngine.getInstance().target.spawnParticle(innerLimit, beamRect[1] + (beamRect[3] - beamRect[1]) / 2, 1, 1);
        }
        beamReach[0] = GameEngine.fromFixed(innerLimit);
    }

    /**
     * Ignored while flag 0x20000000 is set or when the actor is not in the stage list. A stack
     * only refreshes its decay budget and is pushed 100.
     */
    private boolean takeHit(int dmg, boolean fromRight) {
        GameLevel lvl = GameLevel.getInstance();
        GameEngine engine = GameEngine.getInstance();
        boolean converted = false;
        if (hasFlags(0x20000000) || !engine.target.sprites.contains(this)) {
            return converted;
        }
        if (type == 24) {
            health = tuning[8];
            velX = velX + (fromRight ? -100 : 100);
        } else {
            if (type == 32) {
                byte[] stats = (byte[]) ((Object[]) payload)[4];
                // Each armour point removes a quarter: with stats[3] = 2, a hit of 6 deals 6 − 3 =
                // 3, and 4 points block all damage.
                if (stats[3] > 0) {
                    dmg -= dmg * stats[3] / 4;
                }
                if (fromRight) {
                    velX = -2000;
                    setFlag(4, false);
                } else {
                    velX = 2000;
                    setFlag(4, true);
                }
                if (((Object[]) payload)[2] != null) {
                    detachLink();
                }
                dropTarget();
                velY = -500;
                lvl.playSound(4);
                ground = null;
            }
            health += dmg;
            if (health >= tuning[8]) {
                // Reaching the limit with flag 33554432 swaps this actor for a type 24 stack that
                // holds it. The stack takes the full reward and the actor keeps half, for example
                // 6 and 3.
                if (hasFlags(33554432)) {
                    converted = true;
                    GameActor split;
                    (split = GameActor.create(24)).clearFlags();
                    split.target = this;
                    split.alignTo(this, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.HCENTER, true, true);
                    split.ground = ground;
                    split.getScreenBounds((int[]) split.payload);
                    split.reward = reward;
                    reward >>= 1;
                    replaceWith(split);
                    lvl.playSound(1);
                } else {
                    converted = die(true);
                }
            } else if (hasFlags(33554432)) {
                setSequenceById(0, false, false);
                setFlag(335544320, true);
            } else if (type == 32) {
                setSequenceById(0, false, false);
                setFlag(805322752, true);
                timer = 35;
            }
            setFlag(-2147483648, false);
        }
        return converted;
    }

    /**
     * Returns true only when the actor is removed. Type 32 and type 34 stay in the list with their
     * defeat sequence.
     */
    private boolean die(boolean playSound) {
        GameLevel lvl = GameLevel.getInstance();
        GameEngine engine = GameEngine.getInstance();
        switch (type) {
            case 24: {
                if (target != null) {
                    engine.target.pendingSprites.addElement(target);
                }
                Level level = engine.target;
                // A stack adds its height to extraCount and returns its held actor to the pending
                // list, so spawners can release them later. Types 35–40 add their own stack
                // heights.
                level.extraCount += getCurrentFrame();
                break;
            }
            case 32:
                setSequenceById(8, false, false);
                replaceFlags(805306368, 16384);
                timer = 0;
                return false;
            case 34:
                setSequenceById(0, false, false);
                setFlag(1048576, false);
                if (target != null) {
                    target.die(false);
                    target = null;
                }
                if (playSound) {
                    lvl.playSound(1);
                }
                return false;
            case 35:
                engine.target.extraCount += 2;
                break;
            case 36:
                engine.target.extraCount += 3;
                break;
            case 37:
                engine.target.extraCount += 4;
                break;
            case 38:
                engine.target.extraCount += 5;
                break;
            case 39:
                engine.target.extraCount += 6;
                break;
            case 40:
                engine.target.extraCount += 7;
        }
        replaceWith(null);
        int cx = getCenterX();
        int cy = getCenterY();
        while (engine.target.spawnParticle(cx, cy, 7, 7)) {
        }
        if (playSound) {
            lvl.playSound(2);
        }
        if (reward > 0) {
            GameLevel level = GameLevel.getInstance();
            // The reward grows by twice the difficulty. An item drop happens on the roll that the
            // first test does not catch, and reward / 2 picks the tier: reward 6 gives 3, tier 1
            // or 2.
            reward += level.difficulty << 1;
            int roll = GameEngine.randomRange(0, 2);
            int tier;
            if (reward >= 2 && type != 33 ? roll != 0 : roll == 0) {
                tier = -1;
            } else {
                int pick = GameEngine.randomRange(0, 2);
                switch (reward / 2) {
                    case 1:
                        tier = 0;
                        break;
                    case 2:
                        tier = pick != 0 ? 0 : 1;
                        break;
                    case 3:
                        tier = pick != 0 ? 1 : 2;
                        break;
                    case 4:
                        tier = pick == 0 ? 1 : 2;
                        break;
                    case 5:
                        tier = pick != 0 ? 2 : 3;
                        break;
                    case 6:
                        tier = pick == 0 ? 2 : 3;
                        break;
                    default:
                        tier = 3;
                        break;
                }
            }
            if (tier >= 0) {
                int itemIndex = dropTable[tier][GameEngine.randomRange(0, dropTable[tier].length - 1)];
                Level stage = GameEngine.getInstance().target;
                // Each item is refused under its own condition. 10, 12 and 9 are refused once
                // their effect flag is set, 5 and 6 when no damage is taken, and 7 without a type
                // 34 actor. 4, 11, 9, 12, 7 and 8 are refused once allUnitsDone. A refused item
                // becomes coins.
                if ((itemIndex != 4 && itemIndex != 11 && itemIndex != 9 && itemIndex != 12 && itemIndex != 7 && itemIndex != 8 || !GameLevel.allUnitsDone())
                        && (itemIndex != 10 || !level.hasFlags(2048)) && (itemIndex != 12 || !stage.hasFlags(32)) && (itemIndex != 9 || !stage.hasFlags(64))
                        && (itemIndex != 5 && itemIndex != 6 || level.player.health != 0) && (itemIndex != 7 || stage.findActor(34, null) != null)) {
                    spawnChild(itemIndex);
                } else {
                    tier = -1;
                }
            }
            if (tier < 0) {
                // Pays reward·50 in coins of 1000, 250, 100, 50 or 25, choosing larger ones at
                // random while enough remains. Reward 6 pays 300, such as one 250 coin plus two
                // 25s.
                int remaining = reward * 50;
                while (remaining > 0) {
                    int idx = 15;
                    GameActor burst = spawnChild(15);
                    int r = GameEngine.randomRange(0, remaining);
                    if (remaining >= 1000 && r > 500) {
                        idx += 4;
                        burst.reward = 1000;
                    } else if (remaining >= 250 && r > 125) {
                        idx += 3;
                        burst.reward = 250;
                    } else if (remaining >= 100 && r > 50) {
                        idx += 2;
                        burst.reward = 100;
                    } else if (remaining >= 50 && r > 25) {
                        ++idx;
                        burst.reward = 50;
                    } else {
                        burst.reward = 25;
                    }
                    remaining -= burst.reward;
                    burst.setSequenceById(idx, true, false);
                }
            }
            reward = 0;
        } else if (type == 45) {
            spawnChild(16);
        }
        return true;
    }

    /**
     * Creates and resets a child, centres it on this actor, flings it upward at random and adds it
     * to the list.
     */
    private GameActor spawnChild(int childType) {
        GameActor burst;
        (burst = GameActor.create(childType)).clearFlags();
        burst.alignTo(this, Graphics.VCENTER | Graphics.HCENTER, Graphics.VCENTER | Graphics.HCENTER, true, true);
        burst.velY = GameEngine.randomRange(-2000, -1000);
        burst.velX = GameEngine.randomRange(-750, 750);
        burst.register();
        return burst;
    }

    private GameActor splitOff() {
        if (type == 24) {
            // Releases the held actor, or else builds the type matching the stack height. A single
            // empty stack releases nothing and is removed.
            GameActor next = target;
            if (next == null) {
                int stack = getCurrentFrame();
                if (stack > 1) {
                    next = GameActor.create(GameActor.spawnTypeFor(stack));
                    next.clearFlags();
                }
            } else {
                target = null;
            }
            if (next != null) {
                if (!next.hasFlags(32768)) {
                    next.ground = null;
                }
                // Actors flagged 33554432 get one-time boosts of half to tuning 0, 1 and 9, with
                // flag 65536 preventing a second boost. Others start the 15-frame inert timer
                // checked at the top of update.
                if (next.hasFlags(33554432)) {
                    if (!next.hasFlags(65536)) {
                        next.setFlag(65536, true);
                        next.tuning[0] = (short) (next.tuning[0] + next.tuning[0] / 2);
                        next.tuning[1] = (short) (next.tuning[1] + next.tuning[1] / 2);
                        next.tuning[9] = (short) (next.tuning[9] + next.tuning[9] / 2);
                    }
                } else {
                    next.setSequenceById(0, false, false);
                    next.replaceFlags(67108864, 16777216);
                    next.timer = 15;
                }
                next.alignTo(this, Graphics.VCENTER | Graphics.HCENTER, Graphics.VCENTER | Graphics.HCENTER, true, true);
                // The released actor inherits the stack's reward plus 2.
                next.reward = reward;
                next.reward += 2;
                reward = 0;
            }
            replaceWith(next);
            return next;
        }
        return this;
    }

    public final int[] getPlatform() {
        // Only a stack doubles as a platform, using the bounds update keeps in its payload.
        return type == 24 ? (int[]) payload : null;
    }

    public final void replaceWith(GameActor next) {
        GameEngine engine = GameEngine.getInstance();
        if (type == 24) {
            engine.target.removeBlocker(this);
        }
        // With no replacement, or one already listed, this actor is simply removed. Otherwise the
        // replacement takes its slot, keeping draw order, and stacks are kept in the stage's
        // blocker list.
        if (next == null || engine.target.sprites.contains(next)) {
            engine.target.sprites.removeElement(this);
        } else {
            int idx = engine.target.sprites.indexOf(this);
            engine.target.sprites.setElementAt(next, idx);
            if (next.type == 24) {
                engine.target.addBlocker(next);
            }
        }
    }

    /**
     * Adds the actor only once; a stack is also added as a blocker.
     */
    public final void register() {
        GameEngine engine = GameEngine.getInstance();
        if (!engine.target.sprites.contains(this)) {
            if (type == 24) {
                engine.target.addBlocker(this);
            }
            engine.target.sprites.addElement(this);
        }
    }

    public final void placeOn(Level stage) {
        if (type == 19) {
            clearFlags();
            int[] params = (int[]) payload;
            // Rerolls the drift parameters for a type 19 actor. params[2] is drawn from at least
            // 3·params[1], which keeps the decay factor in update positive, and the position lands
            // in the stage's spawn area.
            params[0] = GameEngine.randomRange(80, 140);
            params[1] = GameEngine.randomRange(60, 85);
            params[2] = GameEngine.randomRange(params[1] * 3, 255);
            params[3] = GameEngine.randomRange(40, 80);
            params[4] = GameEngine.randomRange(30, 40);
            params[5] = GameEngine.randomRange(30, 40);
            setFlag(4, GameEngine.randomRange(0, 2) == 0);
            x = GameEngine.randomRange(stage.spawnArea[0], stage.spawnArea[0] + stage.spawnArea[2]);
            y = GameEngine.randomRange(stage.spawnArea[1], stage.spawnArea[1] + stage.spawnArea[3]);
        } else {
            if (!hasFlags(32768)) {
                int[] screenRect = new int[4];
                getScreenBounds(screenRect);
                // Other actors drop onto the first platform below their feet, keeping the same
                // feet offset; those not gravity-free and with no platform below stay where they
                // are.
                int feetOffset = screenRect[3] - y;
                screenRect[1] = screenRect[3];
                screenRect[3] = stage.getBottomEdge();
                ground = stage.findPlatform(screenRect[0], screenRect[1], screenRect[2], screenRect[3]);
                if (ground != null) {
                    y = ground[1] - feetOffset;
                }
                if (type == 32 || hasFlags(134217728)) {
                    setSequenceById(2, true, false);
                }
            }
        }
    }
}
