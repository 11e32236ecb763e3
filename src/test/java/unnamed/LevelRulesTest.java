/*
 * Reads the tables of all 45 levels through DataLoader and checks each piece's type, column and
 * row against the board's bounds. Rows above the board are allowed only in modes 2 and 4. A second
 * test fires straight up on level 0 until the level is lost, then requires at least one active
 * piece of kind 11 on the board.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelRulesTest extends GameHarness {
    @Test
    public void everyLevelTableReadsIntoPiecesOnTheBoard() {
        awaitScreen(31);
        // The second table's first entry holds the level count.
        assertEquals(45, DataLoader.secondTable[0]);
        for (int level = 0; level < 45; level++) {
            int mode = DataLoader.getSecondValue(level, 2);
            assertTrue("mode of level " + level, mode >= 0 && mode <= 4);
            DataLoader.loadFrameTable(level);
            assertTrue("pieces of level " + level, DataLoader.getFrameCount() > 0);
            for (int e = 0; e < DataLoader.getFrameCount(); e++) {
                int type = DataLoader.getFrameValue(e, 0), col = DataLoader.getFrameValue(e, 2), row = DataLoader.getFrameValue(e, 3);
                String at = "level " + level + " entry " + e;
                assertTrue(at, type >= 0 && type < 28);
                // Eleven columns and at most 16 rows, counted from 0.
                assertTrue(at, col >= 0 && col < 11 && row < 16);
                assertTrue(at, row >= 0 || mode == 2 || mode == 4);
            }
        }
    }

    @Test
    public void shotsPiledUpToTheDangerLineLoseTheLevel() {
        playLevel(0);
        for (int shots = 0; shots < 100; shots++) {
            // A shot is fired only while aiming (board state 0); leaving play ends the loop.
            await("aiming", 10000, () -> game.getBoardState() == 0 || game.getState() != 2);
            if (game.getState() != 2)
                break;
            press(FIRE); // straight up, always on the same column
        }
        await("game over", 15000, () -> game.getState() == 4);
        int shrouded = 0;
        for (int i = 0; i < game.getTiles().length; i++)
            if (game.getTile(i).isActive() && game.getTile(i).getKind() == 11)
                shrouded++;
        // A loss must leave some active piece of kind 11.
        assertTrue(shrouded > 0);
    }
}
