package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each test goes on from where the one before stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelListTest extends GameHarness {
    @Test
    public void a_levelListStartsOnlyUnlockedLevelsLoadingThenPlay() {
        toMainMenu();
        game.bestLevel = 1; // levels 1 and 2 are open
        choose(link(11));
        awaitScreen(11);
        press(DOWN);
        press(DOWN);
        press(FIRE); // level 3 is locked
        // The screen must still be 11 after the wait, so nothing was loaded for the locked row.
        sleep(300);
        assertEquals(11, ComponentTree.getLoadedId());
        press(UP);
        press(FIRE);
        awaitState(7);
        // The second row starts level 1, so level numbers count from 0.
        assertEquals(1, game.level);
        assertTrue(BaseScreen.getScreenImage() != null); // the level's backdrop was loaded
    }

    @Test
    public void b_tutorialBubblesAdvanceByConfirmAndTouchAndTheSoftKeySkipsThem() {
        // level 2's tutorial: four bubbles; the soft key skips them, confirm and a tap on the board
        // advance them (the last one offers no skip)
        await("tutorial", 5000, () -> game.getState() == 1);
        press(SOFT_RIGHT);
        await("play", 5000, () -> game.getState() == 2);
        quitLevel();
        choose(link(11));
        awaitScreen(11);
        press(DOWN);
        press(FIRE);
        awaitState(7);
        await("tutorial", 5000, () -> game.getState() == 1);
        press(FIRE);
        // The tap advances the bubble just as confirm does.
        tap(120, 100);
        assertTrue(game.altTextBuffer != null);
        press(FIRE);
        assertEquals(null, game.altTextBuffer);
        assertEquals(1, game.getState());
        press(FIRE);
        await("play", 5000, () -> game.getState() == 2);
        quitLevel();
    }

    @Test
    public void c_quickPlayStartsAnOpenLevelOfTheTypeOrSaysThereIsNoneAndReturnsToItsScreen() {
        choose(link(5));
        awaitScreen(5);
        choose(node(39)); // no rotating level is open yet
        awaitScreen(6);
        press(FIRE);
        awaitScreen(5);
        choose(node(38));
        awaitState(7);
        assertTrue(game.getAutoAdvance());
        // The quick-play level has mode 0 in column 2 of its table.
        assertEquals(0, DataLoader.getSecondValue(game.level, 2));
        await("play", 5000, () -> game.getState() == 2);
        closeTips();
        type("#9400");
        await("game over", 15000, () -> game.getState() == 4);
        press(SOFT_RIGHT);
        // Leaving the lost level by the soft key goes back to the quick-play screen, not the map.
        awaitScreen(5);
        assertEquals(4, game.peek());
    }
}
