package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdventureMapTest extends GameHarness {
    @Test
    public void continueShowsTheIntroOnceThenTheMapMovesByKeyAndTouchAndStartsOnlyUnlockedLevels() {
        toMap();
        assertTrue(game.done);

        press(RIGHT);
        press(FIRE); // level 2 is locked
        sleep(300);
        // Fire on a locked level leaves the map, state 12, showing.
        assertEquals(12, game.peek());
        tap(20, 20); // previous button
        tap(174, 20); // play button
        awaitState(7);
        assertEquals(0, game.level);

        await("tutorial", 5000, () -> game.getState() == 1);
        press(-98); // back from the level's tutorial to the map, this time without the intro
        awaitState(12);
        // Opens levels up to 44, so the held key can move well past the first few.
        game.bestLevel = 44;
        game.keyPressed(RIGHT); // held: repeats, faster and faster
        // About 1.6 s of auto-repeat must carry the cursor to level 3 or beyond.
        sleep(1600);
        game.keyReleased(RIGHT);
        press(FIRE);
        awaitState(7);
        assertTrue("level " + game.level, game.level >= 3);
        assertEquals(game.level, game.levelProgress);
    }
}
