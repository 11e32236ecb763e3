/*
 * Launches with the demo-mode property supplied through a JAD. The first run must leave record "a"
 * unsaved and node 67 absent from the main menu. A pass from screen 10 through screen 32 and back
 * must reset bestLevel from 5 to 0 and still save nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class DemoModeTest extends GameHarness {
    @BeforeClass
    public static void startGame() {
        launch(jad("UNITYDEMOMODE: yes"));
    }

    @Test
    public void demoSavesNothingShowsItsNoticeAndResetsProgressOnReturnToTheMenu() {
        awaitScreen(31);
        press(FIRE);
        awaitScreen(1);
        press(FIRE);
        awaitScreen(23);
        press(FIRE);
        awaitScreen(3);
        press(FIRE);
        awaitScreen(4);
        assertEquals(-1, node(67));
        assertNull(PersistentRecord.readRecord("a"));

        game.bestLevel = 5;
        choose(link(10));
        awaitScreen(10);
        choose(node(63));
        awaitScreen(32);
        press(FIRE);
        awaitScreen(10);
        assertEquals(0, game.bestLevel);
        assertNull(PersistentRecord.readRecord("a"));
    }
}
