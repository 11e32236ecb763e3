/*
 * Hides and shows the canvas, checking that screen 2 appears over the screens in progress, then
 * pauses the host through the emulator's bridge. Screen 2 must be loaded during the pause, and
 * timer 1's start time must move forward by at least 1500 ms afterwards, so its elapsed time stays
 * under that.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptionTest extends GameHarness {
    @Test
    public void pauseAndResumeShowScreenTwoOverPromptAndSplashAndShiftTheTimers() throws Exception {
        awaitScreen(31);
        press(FIRE);
        awaitScreen(1);
        game.hideNotify();
        sleep(500);
        game.showNotify();
        awaitScreen(2);
        press(FIRE);
        awaitScreen(1);
        press(FIRE);
        awaitScreen(3);

        // Kept so the shift caused by the two-second pause can be measured.
        long started = GameTimer.startTimes[1];
        MIDletBridge.getMIDletAccess().pauseApp();
        sleep(2000);
        assertEquals(2, ComponentTree.getLoadedId());
        MIDletBridge.getMIDletAccess().startApp();
        await("timers shifted by the pause", 5000, () -> GameTimer.startTimes[1] - started >= 1500);
        // Elapsed time is counted from the shifted start, so the pause itself is left out.
        assertTrue(GameTimer.elapsed(1) < 1500);
        press(FIRE);
        awaitScreen(3);
        // After resuming, focus must come back to node 90.
        await("focus on the blinking node", 5000, () -> ComponentTree.getFocusedNode() == 90);
    }
}
