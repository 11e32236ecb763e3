package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, in the test's own class loader, on a 240x320
 * device with an in-memory record store, and drives it by key and pointer events as a player
 * would. Each test class runs in a JVM of its own (see the pom), so each starts a fresh game.
 */
public abstract class GameHarness {
    /**
     * Set once by launch, so every test in the JVM drives this same canvas.
     */
    protected static MainCanvas game;

    @BeforeClass
    public static void startGame() {
        launch();
    }

    /** Starts the game once, with extra host arguments before the MIDlet class (see jad). */
    protected static void launch(String... extra) {
        // Only the first call starts the host; a later call keeps the running game and ignores its
        // arguments.
        if (game == null) {
            // --usesystemclassloader keeps the game in the test's class loader, so its static
            // fields are the ones the tests read.
            java.util.List<String> args = new java.util.ArrayList<String>(java.util.Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
            args.addAll(java.util.Arrays.asList(extra));
            // The MIDlet class name goes last, after any extra arguments.
            args.add("unnamed.GameMidlet");
            Headless.main(args.toArray(new String[0]));
            game = (MainCanvas) BaseMidlet.canvas;
        }
    }

    /** Host arguments supplying application properties ("Name: value" lines) through a JAD file. */
    protected static String[] jad(String... lines) {
        try {
            java.io.File f = java.io.File.createTempFile("game", ".jad");
            // Deleted at JVM exit, so the host can still read it while starting.
            f.deleteOnExit();
            java.io.PrintWriter w = new java.io.PrintWriter(f, "UTF-8");
            for (String line : lines)
                w.println(line);
            w.close();
            return new String[] {"--propertiesjad", f.getAbsolutePath()};
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }


    protected interface Condition {
        boolean holds();
    }

    /** Waits up to ms for the condition; fails the test with message if it never holds. */
    protected static void await(String message, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            // Fails only when the deadline has passed and the condition still does not hold.
            assertTrue(message, System.currentTimeMillis() < end);
            // Polls every 20 ms, so a condition that holds for a shorter time can be missed.
            sleep(20);
        }
    }

    protected static void awaitState(final int state) {
        await("state " + state + " (now " + game.peek() + ")", 15000, new Condition() {
            public boolean holds() {
                return game.peek() == state;
            }
        });
    }

    protected static void awaitScreen(final int id) {
        await("screen " + id + " (now " + ComponentTree.getLoadedId() + ")", 15000, new Condition() {
            public boolean holds() {
                // The id alone is not enough: while peek() is 1, the screen does not count as
                // reached.
                return ComponentTree.getLoadedId() == id && game.peek() != 1;
            }
        });
    }

    /** Presses and releases a key, holding it for a few frames. */
    protected static void press(int keyCode) {
        game.keyPressed(keyCode);
        // 150 ms on each side lets the game loop see the key go down and then come up.
        sleep(150);
        game.keyReleased(keyCode);
        sleep(150);
    }

    protected static void tap(int x, int y) {
        game.pointerPressed(x, y);
        sleep(150);
        game.pointerReleased(x, y);
        sleep(150);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** First run as a player does it: first language, sound prompt, splash, main menu. */
    protected static void toMainMenu() {
        awaitScreen(31);
        press(FIRE);
        awaitScreen(1);
        press(FIRE);
        awaitScreen(3);
        press(FIRE);
        awaitScreen(4);
    }

    /** First run to a new adventure's level map, through its intro, for a player named BOB. */
    protected static void toMap() {
        awaitScreen(31);
        press(FIRE);
        awaitScreen(1);
        press(FIRE);
        awaitScreen(3);
        // Fills the name field before fire confirms screen 3.
        game.setText("BOB".toCharArray()); // a player whose adventure has a name
        press(FIRE);
        awaitScreen(4);
        choose(node(24));
        awaitState(13);
        press(FIRE); // the notes card's only page
        awaitState(12);
    }

    /** The loaded screen's node array. */
    protected static short[] nodes() {
        try {
            java.lang.reflect.Field f = ComponentTree.class.getDeclaredField("nodes");
            f.setAccessible(true);
            // A static field, hence get(null).
            return (short[]) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Offset of the first visible node with this behaviour code on the loaded screen, or -1. */
    protected static int node(int code) {
        return find(nodes(), 0, 1, code);
    }

    /** Offset of the first visible node whose activation loads screen id, or -1. */
    protected static int link(int id) {
        return find(nodes(), 0, 22, id);
    }

    private static int find(short[] a, int n, int field, int value) {
        // A null array or an invisible node ends that branch of the search.
        if (a == null || !ElementOps.isVisible(a, n))
            return -1;
        // n > 0 skips the root at offset 0.
        if (a[n + field] == value && n > 0)
            return n;
        // Children are searched only when flag 2 is set; a[n + 26] bounds the loop, and a[n + 30 +
        // i] gives each child's offset.
        for (int i = 0; ElementOps.hasFlag(a, n, 2) && i < a[n + 26]; i++) {
            int found = find(a, a[n + 30 + i], field, value);
            if (found != -1)
                return found;
        }
        return -1;
    }

    /** Moves the focus down to node n and presses fire. */
    protected static void choose(int n) {
        // A node of -1 or 0 fails here, instead of fire being pressed on the wrong item.
        assertTrue("no such item on screen " + ComponentTree.getLoadedId() + " in state " + game.peek(), n > 0);
        // At most 50 downs; after that, fire is pressed wherever the focus is.
        for (int i = 0; i < 50 && ComponentTree.getFocusedNode() != n; i++) {
            press(DOWN);
            // Waits until the loop has taken each down press, so presses do not pile up.
            await("down handled", 5000, () -> game.keyState[16] == 0);
        }
        press(FIRE);
    }

    /** Waits until the game loop has taken every key pressed so far. */
    protected static void settle() {
        // Compares against 23 zero bytes, so keyState is expected to have 23 entries.
        await("keys handled", 5000, () -> java.util.Arrays.equals(game.keyState, new byte[23]));
    }

    /** Types keys one press each, such as an in-game code "#9466". */
    protected static void type(String keys) {
        for (char c : keys.toCharArray())
            press(c);
    }

    /** Closes the tips waiting for the left soft key, as a player does before playing on. */
    protected static void closeTips() {
        // At most ten presses, so a tip that never closes cannot hang the test.
        for (int i = 0; i < 10 && !MessageBox.isEmpty(); i++)
            press(SOFT_LEFT);
    }

    /** From the first run's main menu, tips off and every level open: plays level n of the level list. */
    protected static void playLevel(final int n) {
        toMainMenu();
        game.enabled = false;
        game.bestLevel = 44;
        choose(link(11));
        awaitScreen(11);
        // The list wraps, so levels below 23 are nearer going down and the rest going up; 45
        // presses cover all 45 levels.
        for (int i = 0; i < 45 && nodes()[ComponentTree.getFocusedNode() + 8] != n; i++)
            press(n < 23 ? DOWN : UP);
        press(FIRE);
        awaitState(7);
        await("play", 15000, () -> {
            if (game.getState() == 1)
                press(FIRE); // through the tutorial
            // Ready means play state 2 with board state 0, the idle turn.
            return game.getState() == 2 && game.getBoardState() == 0;
        });
    }

    /** From play: pause menu, quit, confirm; back on the main menu. */
    protected static void quitLevel() {
        press(SOFT_RIGHT);
        awaitScreen(24);
        choose(link(27));
        awaitScreen(27);
        press(SOFT_LEFT);
        awaitScreen(4);
    }

    /**
     * Negative codes for the device's game and soft keys; press() also takes plain characters such
     * as '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
