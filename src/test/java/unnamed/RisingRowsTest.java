/*
 * Plays a rising-rows level and checks that on the third shot the rows shift down one place and a
 * full new row fills the top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RisingRowsTest extends BoardHarness {
    @Test
    public void everyThirdTurnTheRowsMoveDownAndTheNextRowComesInOnTop() {
        playLevel(6);
        assertEquals(2, game.mode);
        int corner = game.getCell(0, 0);
        shoot();
        shoot();
        assertEquals(corner, game.getCell(0, 0));
        shoot();
        assertEquals(corner, game.getCell(0, 1));
        // Only columns 0-9 are checked, since incoming rows hold 10 cells.
        for (int col = 0; col < 10; col++)
            assertTrue("new row, column " + col, game.getCell(col, 0) != -1);
    }
}
