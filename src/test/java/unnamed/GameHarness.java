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
    protected static MainCanvas game;

    @BeforeClass
    public static void startGame() {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "unnamed.GameMidlet"});
            game = (MainCanvas) BaseMidlet.canvas;
        }
    }

    protected interface Condition {
        boolean holds();
    }

    /** Waits up to ms for the condition; fails the test with message if it never holds. */
    protected static void await(String message, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            assertTrue(message, System.currentTimeMillis() < end);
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
                return ComponentTree.getLoadedId() == id && game.peek() != 1;
            }
        });
    }

    /** Presses and releases a key, holding it for a few frames. */
    protected static void press(int keyCode) {
        game.keyPressed(keyCode);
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

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
