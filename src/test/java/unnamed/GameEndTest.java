/*
 * Two ordered tests share one game. The first starts a level from screen 11 and types in-game
 * codes: the loaded shot becomes a bomb and then a wild piece, every flag gets set, a tip tour
 * cycles and bestLevel becomes 44. The second relies on that state: it quits to the menu, plays
 * level 44 and wins it by code, then follows results, ending and parade back to screen 4, with
 * level reset to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second test goes on from where the first stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest extends GameHarness {
    @Test
    public void a_inGameCodesChangeTheShotRevealTourTheTipsAndUnlockEveryLevel() {
        toMainMenu();
        choose(link(11));
        awaitScreen(11);
        press(FIRE);
        awaitState(7);
        await("tutorial", 5000, () -> game.getState() == 1);
        press(FIRE);
        await("play", 5000, () -> game.getState() == 2);
        closeTips();

        type("#7972");
        assertEquals(9, shot().getState2()); // bomb
        type("#7977");
        assertEquals(9, shot().getKind()); // wild piece
        type("#7267");
        for (int i = 0; i < game.flagsBool.length; i++)
            assertTrue(game.flagsBool[i]);
        type("#6679"); // every tip, one after the other: the soft key closes one, fire shows the next
        await("tour", 3000, () -> game.getBoardState() == 98);
        // In each of three rounds a tip shows, the left soft key empties the message box and fire
        // brings the next tip; one tip is still showing after the loop.
        for (int i = 0; i < 3; i++) {
            assertTrue(!MessageBox.isEmpty());
            press(SOFT_LEFT);
            assertTrue(MessageBox.isEmpty());
            press(FIRE);
        }
        assertTrue(!MessageBox.isEmpty());
        type("#6736");
        assertEquals(44, game.bestLevel);
    }

    @Test
    public void b_theLastLevelLeadsToTheEndingTheParadeAndTheMainMenu() {
        quitLevel();
        choose(link(11));
        awaitScreen(11);
        press(UP); // the list wraps to the last level
        press(FIRE);
        awaitState(7);
        assertEquals(44, game.level);
        await("tutorial", 5000, () -> game.getState() == 1);
        press(SOFT_RIGHT);
        await("play", 5000, () -> game.getState() == 2);
        closeTips();
        type("#9466");
        await("victory", 15000, () -> game.getState() == 3);
        press(SOFT_RIGHT); // no way back to the map after the last level
        assertEquals(3, game.getState());
        press(FIRE);
        await("results", 5000, () -> game.getState() == 5);
        press(FIRE);
        await("ending", 5000, () -> game.getState() == 1);
        // Presses fire at most ten times, stopping as soon as the state leaves 1.
        for (int i = 0; i < 10 && game.getState() == 1; i++)
            press(FIRE);
        assertEquals(6, game.getState()); // the parade
        assertEquals(0, game.level);
        press(FIRE);
        awaitScreen(4);
    }

    /**
     * The piece loaded in the cannon, found by the selected index.
     */
    static Creature shot() {
        return game.getTile(game.getSelectedIndex());
    }
}
