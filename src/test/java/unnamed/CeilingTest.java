/*
 * Plays level 2, in mode 0, and shoots until the shot counter reaches zero, checking that the
 * top-left piece never moves. One more shot drops it 17 pixels, keeps it in cell (0,0) and refills
 * the counter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CeilingTest extends BoardHarness {
    @Test
    public void theCeilingComesDownARowAfterTheShotsOnTheCounter() {
        playLevel(2);
        assertEquals(0, game.mode);
        int corner = game.getCell(0, 0), top = game.getTile(corner).getScreenY();
        int shots = game.getCount();
        assertTrue(shots > 0);
        for (int i = 0; i < 3 * shots && game.getCount() > 0; i++) {
            shoot();
            assertEquals(top, game.getTile(corner).getScreenY());
        }
        assertEquals("+0: the last shot before the drop", 0, game.getCount());
        shoot();
        assertEquals("one row down", top + 17, game.getTile(corner).getScreenY());
        assertEquals(corner, game.getCell(0, 0));
        assertEquals(shots, game.getCount());
    }
}
