/*
 * Follows the main menu's link to screen 18 and confirms with the left soft key. It then checks
 * that the loop thread ends, running is false, records "a" and "b" (absent before) both exist, and
 * the host's current MIDlet changes.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitFromTheMenuEndsTheLoopSavesAndDestroysTheMidlet() throws Exception {
        toMainMenu();
        assertNull(PersistentRecord.readRecord("b"));
        choose(link(18));
        awaitScreen(18);
        press(SOFT_LEFT);
        await("loop ended", 10000, () -> !game.worker.isAlive());
        assertFalse(game.running);
        assertTrue(PersistentRecord.readRecord("a") != null && PersistentRecord.readRecord("b") != null);
        await("MIDlet destroyed", 10000, () -> MIDletBridge.getCurrentMIDlet() != BaseMidlet.instance);
    }
}
