/*
 * Plays a rotating level and records where each placed piece sits, then fires one shot. Every
 * piece still on the grid must keep its hex distance from the centre (5,5), and all but the centre
 * piece must have moved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RotationTest extends BoardHarness {
    /** Steps from the centre cell (5,5) on the hex grid whose odd rows sit half a cell right. */
    static int steps(int col, int row) {
        // Converts offset coordinates to cube coordinates centred on (5,5); the distance is the
        // largest of |x|, |z| and |x+z|, e.g. (5,4) gives x=0, z=-1, so 1 step.
        int x = col - (row - (row & 1)) / 2 - 3, z = row - 5;
        return Math.max(Math.abs(x), Math.max(Math.abs(z), Math.abs(x + z)));
    }

    @Test
    public void afterEveryShotTheClusterTurnsASixthAboutItsCentre() {
        playLevel(8);
        assertEquals(1, game.mode);
        int centre = game.getCell(5, 5);
        int[][] before = new int[game.getTiles().length][];
        for (int i = 0; i < before.length; i++) {
            Creature p = game.getTile(i);
            // Only pieces the grid maps back to themselves at their origin count as placed.
            if (p.isActive() && game.getCell(p.getOriginX(), p.getOriginY()) == i)
                before[i] = new int[] {p.getOriginX(), p.getOriginY()};
        }
        shoot();
        assertEquals(centre, game.getCell(5, 5));
        int moved = 0, kept = 0;
        for (int i = 0; i < before.length; i++) {
            Creature p = game.getTile(i);
            if (before[i] == null || !p.isActive() || game.getCell(p.getOriginX(), p.getOriginY()) != i)
                continue;
            kept++;
            assertEquals("piece " + i, steps(before[i][0], before[i][1]), steps(p.getOriginX(), p.getOriginY()));
            if (p.getOriginX() != before[i][0] || p.getOriginY() != before[i][1])
                moved++;
        }
        assertTrue(kept > 10);
        assertEquals("all but the centre moved", kept - 1, moved);
    }
}
