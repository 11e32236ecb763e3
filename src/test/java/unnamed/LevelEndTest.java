/*
 * Plays one level across tests run in name order, each starting from the state the previous one
 * left. The tests cover, in turn: the pause menu freezing timer 1, restarting and resuming; tips
 * shown once; a host pause shifting every running timer once; eleven queued messages; losing,
 * retrying and going to the map; and winning into the high-score table with the next level saved.
 * The restart helper goes through the pause menu's restart link and its confirmation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One level played on: each test goes on from where the one before stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest extends GameHarness {
    @Test
    public void a_pauseMenuStopsTheLevelTimerResumesAndRestarts() {
        toMainMenu();
        // The name set here is the one the win test later finds in the high-score entry.
        game.setText("BOB".toCharArray());
        choose(link(11));
        awaitScreen(11);
        press(FIRE);
        awaitState(7);
        await("tutorial", 5000, () -> game.getState() == 1);
        press(FIRE);
        await("play", 5000, () -> game.getState() == 2);
        press(SOFT_LEFT); // the first tip

        press(SOFT_RIGHT);
        awaitScreen(24);
        // Timer 1's elapsed time must not change in the 500 ms the pause menu is shown.
        long paused = GameTimer.elapsed(1);
        sleep(500);
        assertEquals(paused, GameTimer.elapsed(1));
        // Fire on the pause menu resumes through the loading state (7) back to play (2).
        press(FIRE);
        awaitState(7);
        assertEquals(2, game.getState());
        restart();
        assertEquals(2, game.getState());
    }

    @Test
    public void b_tipsShowOnceEach() {
        // the first level has two tips: the first came at the first start, the second now
        assertTrue(game.slotUsed[0]);
        assertFalse(MessageBox.isEmpty());
        press(SOFT_LEFT);
        assertTrue(MessageBox.isEmpty());
        assertTrue(game.slotUsed[27]);
        restart();
        assertTrue(MessageBox.isEmpty());
    }

    @Test
    public void bb_aHostPauseOfOverThreeSecondsMovesEveryRunningTimerOnce() throws Exception {
        // Clones keep the values from before the pause for the comparison below.
        long[] start = GameTimer.startTimes.clone(), end = GameTimer.endTimes.clone();
        long pausedAt = System.currentTimeMillis();
        MIDletBridge.getMIDletAccess().pauseApp();
        sleep(4500);
        MIDletBridge.getMIDletAccess().startApp();
        long pause = System.currentTimeMillis() - pausedAt;
        // Waits until timer 2 has moved by at least the measured pause, less 500 ms of slack.
        await("timers moved", 5000, () -> GameTimer.startTimes[2] - start[2] >= pause - 500);
        sleep(500); // the loop's next passes
        for (int i = 0; i < start.length; i++) {
            long moved = GameTimer.startTimes[i] - start[i];
            // Only timers that were started and were still running before and after are checked,
            // each moved once. For example, a 4600 ms pause allows shifts between 4100 and 5600
            // ms.
            if (start[i] != 0 && end[i] == 0 && GameTimer.endTimes[i] == 0)
                assertTrue("timer " + i + " moved " + moved + " by a pause of " + pause, moved > pause - 500 && moved < pause + 1000);
        }
        // The host pause leaves the pause menu (screen 24) showing, so fire resumes play.
        awaitScreen(24);
        press(FIRE);
        awaitState(7);
        await("play", 5000, () -> game.getState() == 2);
    }

    @Test
    public void bc_elevenMessagesQueuedAtOnceEachCloseOnTheSoftKey() {
        for (int i = 0; i < 11; i++)
            game.push(TextResources.getString(131255), null, null, -1, 1, -1);
        // At most eleven presses, stopping early once the queue is empty.
        for (int i = 0; i < 11 && !MessageBox.isEmpty(); i++)
            press(SOFT_LEFT);
        assertTrue(MessageBox.isEmpty());
        assertEquals(2, game.getState());
    }

    @Test
    public void c_loseTakesBackTheLevelsPointsConfirmRetriesTheSoftKeyGoesToTheMap() {
        int start = game.score;
        game.score += 500;
        type("#9400");
        await("game over", 15000, () -> game.getState() == 4);
        // The 500 points added during the level are taken back on losing.
        assertEquals(start, game.score);
        press(FIRE);
        await("retry", 5000, () -> game.getState() == 2);
        type("#9400");
        await("game over", 15000, () -> game.getState() == 4);
        press(SOFT_RIGHT);
        // The right soft key on game over passes through state 13 to the map, state 12.
        awaitState(13);
        press(FIRE);
        awaitState(12);
    }

    @Test
    public void d_winShowsResultsEntersTheHighScoreAndSavesTheNextLevel() {
        press(FIRE);
        awaitState(7);
        await("tutorial", 5000, () -> game.getState() == 1);
        press(FIRE);
        // Becomes the threshold of the new high-score entry checked below.
        game.score = 30000;
        type("#9466");
        await("victory", 15000, () -> game.getState() == 3);
        assertEquals(1, game.bestLevel);
        press(FIRE);
        await("results", 5000, () -> game.getState() == 5);
        // currentIndex is the slot of the new entry in both values and thresholds.
        assertEquals("BOB", new String(game.values[game.currentIndex]));
        assertEquals(30000, game.thresholds[game.currentIndex]);
        // Holds a touch while a DOWN press pages the results, then paints the page.
        game.pointerPressed(120, 160); // page keys while touching page the results
        press(DOWN);
        game.pointerReleased(120, 160);
        game.paint(Image.createImage(240, 320).getGraphics());
        game.bestLevel = 0;
        // bestLevel is cleared first, so reading it back as 1 shows it was saved.
        game.runLoadStep(10); // reads the game record back
        assertEquals(1, game.bestLevel);
        press(FIRE);
        awaitState(12);
        // Back on the map, the next level is recorded as progress.
        assertEquals(1, game.levelProgress);
    }

    /** Pause menu, restart, confirm: the level starts again, without its tutorial. */
    static void restart() {
        press(SOFT_RIGHT);
        awaitScreen(24);
        // Link 26 on the pause menu opens its confirmation screen, and the left soft key confirms.
        choose(link(26));
        awaitScreen(26);
        press(SOFT_LEFT);
        awaitState(7);
        await("play", 5000, () -> game.getState() == 2);
    }
}
