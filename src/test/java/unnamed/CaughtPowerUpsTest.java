package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CaughtPowerUpsTest extends BoardHarness {
    @Test
    public void twoLooseBombsCaughtInOneTurnOneLoadedAndTheWildOneWaitingNext() {
        playLevel(0);
        int top = game.getCell(5, 0);
        // Scans 11 columns by 16 rows, 176 cells, and takes off every piece but the top one.
        for (int i = 0; i < 11 * 16; i++) {
            int p = game.getCell(i % 11, i / 11);
            if (p != -1 && p != top)
                takeOff(game.getTile(p));
        }
        // under the one piece left: a wild bomb, and under that a bomb of another colour than the top one
        code("#7977");
        code("#7972");
        Creature wild = loaded();
        shoot();
        // Colour digit (kind + 1) % 3 never matches the top piece: kind 2 gives 0.
        code("#7268" + (kindAt(5, 0) + 1) % 3);
        code("#7972");
        shoot();
        // With the top piece gone, nothing holds the bombs up, so they fall loose on the next
        // shot.
        takeOff(game.getTile(top));
        int count = game.getCount();
        aim(40);
        press(FIRE); // the bombs fall loose and fly back, the lower one first into the cannon
        await("the wild bomb caught", 10000, () -> wild.getState() == 7);
        assertTrue(wild.isActive());
        assertEquals(wild.getOwnIndex(), game.pendingIndex);
        assertEquals("one shot taken, one caught to wait", count, game.getCount());
    }
}
