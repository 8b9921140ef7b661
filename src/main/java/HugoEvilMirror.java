/*
 * Runs the game's front end as a MIDlet: the first startApp starts a worker thread that plays the
 * intro, loads stored options and high scores, then loops on the main menu until the player quits
 * or the platform destroys the app. Later startApp calls only bring the engine canvas back.
 * destroyApp tears the engine, level and sound down, then waits for the worker to set finished
 * before exiting. The menu, its background level and its music are built lazily by getMenu and
 * dropped by playLevel, so each menu branch fetches the menu again. High scores live in one flat
 * array of name and score strings that is saved through ResourceStore.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HugoEvilMirror extends MIDlet implements Runnable {
    // name, score pairs, best score first
    private static final String[] defaultHighscores = {"AMBER", "900", "BRAMBLE", "800", "CEDAR", "700", "DUNE", "600", "EMBER",
            "500", "FROST", "400", "GROVE", "300", "HAZE", "200", "IVY", "100"};
    /**
     * Name at index 2*row, score string at 2*row+1; run replaces the shared default array with a
     * stored table or a private copy before any entry is written.
     */
    private String[] highscores;
    private String[] menuItems;
    private SelectMenu menu;
    private Thread thread;
    private boolean quitRequested;
    private volatile boolean finished;
    private volatile boolean destroying;
    /**
     * Menu row to act on; set to menuItems.length (6) when the menu is left through its other
     * command, which the switch handles as case 6, the quit confirmation.
     */
    private int selectedOption;
    /**
     * Row (not array index) of the most recent entry, or -1 for none; its name sits at
     * highscores[row << 1] and prefills the name input.
     */
    private int lastHighscoreIndex;
    private SoundPlayer soundPlayer;
    private static final MidletApp WRAPPER = new MidletApp();

    /**
     * highscores is pointed at the shared default array here, not a copy, so run must replace it
     * before playLevel writes into the table.
     */
    public final void resetFields() {
        this.highscores = defaultHighscores;
        this.menuItems = null;
        this.menu = null;
        this.quitRequested = false;
        this.finished = false;
        this.destroying = false;
        this.selectedOption = 0;
        this.lastHighscoreIndex = -1;
        this.soundPlayer = null;
    }

    /**
     * The guard makes teardown run once. The yield loop blocks until the worker sets finished, so
     * the worker itself may only call this after setting finished, as run does before
     * destroyApp(true).
     */
    public void destroyApp(boolean bl) {
        if (!this.destroying) {
            this.destroying = true;
            GameEngine.dispose();
            GameLevel.destroy();
            SoundPlayer.stopCurrent();
            while (!this.finished) {
                Thread.yield();
            }
            // With midlet cleared, startApp's null check would treat a later start as a fresh
            // launch.
            GameEngine.midlet = null;
            WRAPPER.exit(this);
            return;
        }
    }

    public void pauseApp() {
        BaseScreen widget;
        // Marks the current level with flag 16 unless it already carries flag 32; startApp repeats
        // the same step on resume.
        if ((widget = GameLevel.getInstance()) != null && !widget.hasFlags(32)) {
            widget.setFlag(16, true);
        }
        this.notifyPaused();
    }

    public void startApp() {
        // The first call only records this MIDlet and starts run on a new thread; every later call
        // is a resume.
        if (GameEngine.midlet == null) {
            GameEngine.midlet = this;
            this.thread = new Thread(this);
            this.thread.start();
            return;
        }
        BaseScreen widget;
        if ((widget = GameLevel.getInstance()) != null && !widget.hasFlags(32)) {
            widget.setFlag(16, true);
        }
        // Forces the whole canvas to repaint when it becomes current again.
        GameEngine.getInstance().needsFullRedraw = true;
        Display.getDisplay(this).setCurrent(GameEngine.getInstance());
    }

    /**
     * Quitting breaks out of the labelled block, and so does an exception after its error is
     * shown; both paths set finished and call destroyApp(true). When destroying is seen, finished
     * is set and run returns without calling destroyApp, because the platform's destroyApp is
     * already waiting.
     */
    public void run() {
        quit: {
            try {
                GameEngine gameEngine;
                (gameEngine = GameEngine.getInstance()).fadeOutText(0, null);
                SoundPlayer.releaseCurrent();
                // Six entries whose positions 0 to 5 match cases 0 to 5 of the switch below.
                this.menuItems = new String[]{ResourceStore.strings[22], ResourceStore.strings[42], ResourceStore.strings[10], ResourceStore.strings[48], ResourceStore.strings[16], ResourceStore.strings[1]};
                new SplashScreen().startIntro();
                // A destroy request can arrive during the intro, so it is checked before anything
                // else loads.
                if (this.destroying) {
                    this.finished = true;
                    return;
                }
                System.gc();
                if (ResourceStore.getOption(1) > 0) {
                    this.soundPlayer = new SoundPlayer();
                }
                ResourceStore.loadValues(false);
                String[] array;
                // A stored table is used only if it has the default length (18 strings, 9 rows);
                // otherwise the defaults are copied and no last entry is marked.
                if ((array = ResourceStore.getLines("Highscores")) != null && array.length == defaultHighscores.length) {
                    this.highscores = array;
                    this.lastHighscoreIndex = ResourceStore.getInt("LastHighscore", -1);
                }
                else {
                    // a copy, as a new high score is written into the table
                    this.highscores = new String[defaultHighscores.length];
                    System.arraycopy(defaultHighscores, 0, this.highscores, 0, defaultHighscores.length);
                    this.lastHighscoreIndex = -1;
                }
                // Builds the menu, its resources and music before the screen fades back in.
                this.getMenu();
                gameEngine.fadeInText(0, null);
                do {
                    if (this.quitRequested) {
                        break quit;
                    }
                    SelectMenu selectMenu;
                    (selectMenu = this.getMenu()).openChoice(null, this.menuItems, ResourceStore.strings[20], ResourceStore.strings[7], true);
                    selectMenu.setSelectedIndex(this.selectedOption);
                    // The result is compared by reference with strings[20], the label passed as
                    // the confirming command; any other result, such as strings[7], selects
                    // menuItems.length.
                    if (selectMenu.getResult() == ResourceStore.strings[20]) {
                        this.selectedOption = selectMenu.getSelectedIndex();
                    }
                    else {
                        this.selectedOption = this.menuItems.length;
                    }
                    // The menu call may return because of a destroy request, so this is checked
                    // before acting on the choice.
                    if (this.destroying) {
                        this.finished = true;
                        return;
                    }
                    switch (this.selectedOption) {
                        case 0: {
                            // playLevel returns false only when a destroy request came during the
                            // level.
                            if (!this.playLevel(0)) {
                                this.finished = true;
                                return;
                            }
                            break;
                        }
                        case 1: {
                            int level;
                            // Only a positive slot with an existing save is played; anything else
                            // returns to the menu.
                            if ((level = GameLevel.selectSlot(this.menu.subWidget, true)) > 0 && ResourceStore.saveExists(level) && !this.playLevel(level)) {
                                this.finished = true;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            this.showHighscores();
                            break;
                        }
                        case 3: {
                            SelectMenu selectMenu2;
                            int n = (selectMenu2 = this.getMenu()).innerWidth();
                            // 35 entries alternate text and sprite: even indexes hold the 18
                            // wrapped texts strings[49] to strings[66], and odd indexes 1 to 33
                            // hold the 17 sprites shown beside them.
                            Object[] array2 = new Object[35];
                            array2[0] = GameEngine.wrapText(ResourceStore.strings[49], 0, n);
                            array2[2] = GameEngine.wrapText(ResourceStore.strings[50], 0, n);
                            array2[4] = GameEngine.wrapText(ResourceStore.strings[51], 0, n);
                            array2[6] = GameEngine.wrapText(ResourceStore.strings[52], 0, n);
                            array2[8] = GameEngine.wrapText(ResourceStore.strings[53], 0, n);
                            array2[10] = GameEngine.wrapText(ResourceStore.strings[54], 0, n);
                            array2[12] = GameEngine.wrapText(ResourceStore.strings[55], 0, n);
                            array2[14] = GameEngine.wrapText(ResourceStore.strings[56], 0, n);
                            array2[16] = GameEngine.wrapText(ResourceStore.strings[57], 0, n);
                            array2[18] = GameEngine.wrapText(ResourceStore.strings[58], 0, n);
                            array2[20] = GameEngine.wrapText(ResourceStore.strings[59], 0, n);
                            array2[22] = GameEngine.wrapText(ResourceStore.strings[60], 0, n);
                            array2[24] = GameEngine.wrapText(ResourceStore.strings[61], 0, n);
                            array2[26] = GameEngine.wrapText(ResourceStore.strings[62], 0, n);
                            array2[28] = GameEngine.wrapText(ResourceStore.strings[63], 0, n);
                            array2[30] = GameEngine.wrapText(ResourceStore.strings[64], 0, n);
                            array2[32] = GameEngine.wrapText(ResourceStore.strings[65], 0, n);
                            array2[34] = GameEngine.wrapText(ResourceStore.strings[66], 0, n);
                            Sprite sprite;
                            (sprite = new Sprite(GameActor.sheetCache[1])).setSequenceById(1, true, false);
                            array2[1] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[0])).setSequenceById(0, true, false);
                            array2[3] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[3])).setSequenceById(3, true, false);
                            array2[5] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[2])).setSequenceById(2, true, false);
                            array2[7] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[15])).setSequenceById(15, true, false);
                            array2[9] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[7])).setSequenceById(7, true, false);
                            array2[11] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[8])).setSequenceById(8, true, false);
                            array2[13] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[5])).setSequenceById(5, true, false);
                            array2[15] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[6])).setSequenceById(6, true, false);
                            array2[17] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[11])).setSequenceById(11, true, false);
                            array2[19] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[12])).setSequenceById(12, true, false);
                            array2[21] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[9])).setSequenceById(9, true, false);
                            array2[23] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[10])).setSequenceById(10, true, false);
                            array2[25] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[13])).setSequenceById(13, true, false);
                            array2[27] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[14])).setSequenceById(14, true, false);
                            array2[29] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[4])).setSequenceById(4, true, false);
                            array2[31] = sprite;
                            (sprite = new Sprite(GameActor.sheetCache[33])).setSequenceData(null, 256, true);
                            array2[33] = sprite;
                            selectMenu2.openMixed(ResourceStore.strings[48], array2, null, ResourceStore.strings[3], true);
                            selectMenu2.getResult();
                            break;
                        }
                        case 4: {
                            SelectMenu selectMenu3;
                            (selectMenu3 = this.getMenu()).openSelector(ResourceStore.strings[16], ResourceStore.strings[3], true);
                            selectMenu3.getResult();
                            break;
                        }
                        case 5: {
                            SelectMenu selectMenu4 = this.getMenu();
                            // Joins strings[2] with the JAD properties Kiloo-version, Kiloo-src
                            // and MIDlet-Version, then a blank line and strings[33], wrapped to
                            // the menu width; StringBuffer appends an absent property as "null".
                            String[] lines = GameEngine.wrapText(new StringBuffer(String.valueOf(ResourceStore.strings[2])).append(this.getAppProperty("Kiloo-version")).append(" (").append(this.getAppProperty("Kiloo-src")).append(" build ").append(this.getAppProperty("MIDlet-Version")).append(")\n\n").append(ResourceStore.strings[33]).toString(), 0, selectMenu4.innerWidth());
                            selectMenu4.openList(ResourceStore.strings[1], lines, null, ResourceStore.strings[3], true);
                            selectMenu4.getResult();
                            break;
                        }
                        case 6: {
                            SelectMenu selectMenu5 = this.getMenu();
                            // The top icon is removed while the quit dialog is open and restored
                            // after it closes.
                            SpriteSheet topIcon = SelectMenu.topIcon;
                            SelectMenu.topIcon = null;
                            selectMenu5.openMessage(ResourceStore.strings[45], ResourceStore.strings[7], ResourceStore.strings[4], true);
                            if (selectMenu5.getResult() == ResourceStore.strings[7]) {
                                // On confirmation, quitRequested makes the next pass through the
                                // loop leave the labelled block, which ends in destroyApp(true).
                                gameEngine.fadeOutText(0, null);
                                this.quitRequested = true;
                            }
                            SelectMenu.topIcon = topIcon;
                            // The next menu opens on its first row whichever answer was given.
                            this.selectedOption = 0;
                            break;
                        }
                        default:
                            break;
                    }
                } while (!this.destroying);
                this.finished = true;
                return;
            }
            catch (Exception ex) {
                GameEngine.showError(ex.toString());
            }
        }
        this.finished = true;
        this.destroyApp(true);
    }

    /**
     * Level 0 starts a new game, any other n a save slot. Dropping the menu and top icon lets
     * getMenu reload Menu.pak afterwards. Returns false only when destroying is set once onShow
     * returns; otherwise it clears the level, plays the splash fade-out if the level has flag
     * 65536, and offers a high score entry.
     */
    private boolean playLevel(int n) throws IOException {
        this.menu = null;
        SelectMenu.topIcon = null;
        GameEngine gameEngine;
        (gameEngine = GameEngine.getInstance()).fadeOutText(0, null);
        GameEngine.getInstance().resetView();
        GameLevel instance = GameLevel.loadLevel(n);
        gameEngine.fadeInText(0, null);
        instance.onShow();
        if (this.destroying) {
            return false;
        }
        gameEngine.fadeOutText(0, ResourceStore.strings[18]);
        instance.clearLevel();
        if (instance.hasFlags(65536)) {
            new SplashScreen().startFadeOut();
        }
        gameEngine.fadeInText(0, ResourceStore.strings[18]);
        int score;
        // The score qualifies if it is at least the bottom row's score, so a tie with the lowest
        // entry still counts; with the defaults that bottom score is "100".
        if ((score = instance.getScore()) >= Integer.parseInt(this.highscores[this.highscores.length - 1])) {
            SelectMenu selectMenu = this.getMenu();
            String[] lines = GameEngine.wrapText(ResourceStore.strings[11], 0, selectMenu.innerWidth());
            // The name from the most recent entry, if there is one, prefills the input.
            String lastName = this.lastHighscoreIndex >= 0 ? this.highscores[this.lastHighscoreIndex << 1] : null;
            SpriteSheet topIcon = SelectMenu.topIcon;
            SelectMenu.topIcon = null;
            selectMenu.openTextInput(null, lines, lastName, true);
            // When the prompt does not fit in the input view, it is shown first as a scrolling
            // list and the input is then reopened without it.
            if (selectMenu.isScrollable()) {
                selectMenu.openList(null, lines, ResourceStore.strings[5], null, true);
                selectMenu.getResult();
                selectMenu.openTextInput(null, null, lastName, true);
            }
            selectMenu.getResult();
            SelectMenu.topIcon = topIcon;
            String name = selectMenu.getInputText();
            int length;
            int rank;
            // move up from the bottom while the entry above has a lower or equal score
            for (rank = (length = this.highscores.length / 2); rank > 0 && Integer.parseInt(this.highscores[(rank - 1 << 1) + 1]) <= score; --rank) {}
            if (rank < length) {
                // Shifts rows rank to length-2 down one, dropping the bottom row; going from the
                // bottom up copies each row before it is overwritten.
                for (int i = length - 1; i > rank; --i) {
                    this.highscores[i << 1] = this.highscores[i - 1 << 1];
                    this.highscores[(i << 1) + 1] = this.highscores[(i - 1 << 1) + 1];
                }
                this.highscores[rank << 1] = name;
                this.highscores[(rank << 1) + 1] = String.valueOf(score);
            }
            else {
                rank = -1;
            }
            this.lastHighscoreIndex = rank;
            this.saveHighscores();
            this.showHighscores();
        }
        return true;
    }

    /**
     * Option 0 equal to 0 means music on; soundPlayer must already be set, which getMenu does
     * before calling this.
     */
    private void playMusicIfEnabled() {
        if (ResourceStore.getOption(0) == 0 && !this.soundPlayer.isCurrent()) {
            this.soundPlayer.play(true);
        }
    }

    /**
     * On first use, loads /Menu.pak behind a progress display: entries 0 and 2 become the top icon
     * and scroll arrow, entry 1 is the data for the background Level, and entry 3 is the menu
     * music, looped with -1. On every call, it makes the engine follow that level if it is not the
     * current target, and starts the music.
     */
    private SelectMenu getMenu() throws IOException {
        GameEngine gameEngine = GameEngine.getInstance();
        if (this.menu == null) {
            gameEngine.showProgress(-1, 0, 3, ResourceStore.strings[18], true);
            ResourceStore resourceStore;
            (resourceStore = new ResourceStore()).loadResources("/Menu.pak", true);
            SpriteSheet sprite = resourceStore.getSprite(0);
            SpriteSheet sprite2 = resourceStore.getSprite(2);
            byte[] data = resourceStore.getData(1);
            this.soundPlayer = resourceStore.getSound(3);
            this.soundPlayer.setLoopForever(-1);
            gameEngine.flushFrame();
            GameActor.loadSheet((byte)0, resourceStore, true);
            gameEngine.flushFrame();
            Level.loadResources();
            Level level;
            (level = new Level(new ByteArrayInputStream(data), (byte)0)).clearFlags();
            (this.menu = new SelectMenu()).setFlag(4, true);
            this.menu.lineHeight = GameEngine.fontHeight(1);
            this.menu.subWidget = level;
            SelectMenu.topIcon = sprite;
            SelectMenu.scrollArrow = sprite2;
            gameEngine.showProgress(-1, 0, 1, null, true);
        }
        // After playLevel the engine follows the game level, so the menu's level is restored as
        // the target here.
        if (gameEngine.target != this.menu.subWidget) {
            gameEngine.setFollowTarget((Level)this.menu.subWidget);
        }
        this.playMusicIfEnabled();
        return this.menu;
    }

    /**
     * Splits the flat table into two columns, for example "1. AMBER" and "900" for the top default
     * row.
     */
    private void showHighscores() throws IOException {
        SelectMenu menu2 = this.getMenu();
        String[] names = new String[this.highscores.length / 2];
        String[] scores = new String[this.highscores.length / 2];
        for (int i = 0; i < scores.length; i++) {
            names[i] = new StringBuffer(String.valueOf(i + 1)).append(". ").append(this.highscores[i << 1]).toString();
            scores[i] = this.highscores[(i << 1) + 1];
        }
        menu2.openPairList(ResourceStore.strings[10], names, scores, null, ResourceStore.strings[3], true);
        menu2.getResult();
    }

    /**
     * Command 0 stops or starts music according to option 0, 1 reapplies volume, 2 does nothing,
     * and 3 asks for confirmation. On confirmation it deletes all stored values and reruns
     * commands 0, 1, 2 and 4 so sound matches the reset options; 4 falls to the default.
     */
    public final void handleCommand(int n) {
        switch (n) {
            case 0: {
                if (ResourceStore.getOption(0) != 0) {
                    SoundPlayer.stopCurrent();
                    return;
                }
                this.playMusicIfEnabled();
                return;
            }
            case 1: {
                SoundPlayer.applyVolume();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                SelectMenu selectMenu;
                (selectMenu = new SelectMenu()).openMessage(ResourceStore.strings[45], ResourceStore.strings[36], ResourceStore.strings[4], true);
                // The result is compared by reference with the confirming label strings[36].
                if (selectMenu.getResult() == ResourceStore.strings[36]) {
                    ResourceStore.deleteAll();
                    this.handleCommand(0);
                    this.handleCommand(1);
                    this.handleCommand(2);
                    this.handleCommand(4);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the table and the last entry row together. A failing save is ignored, so the table
     * then stays only in memory.
     */
    private void saveHighscores() {
        ResourceStore.putLines("Highscores", this.highscores);
        ResourceStore.putInt("LastHighscore", this.lastHighscoreIndex);
        try {
            ResourceStore.saveValues(false);
        }
        catch (Exception ex) {}
    }
}
