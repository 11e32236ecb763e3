/*
 * Plays level 20 with both random sources seeded, firing at ten angles in turn until the level is
 * lost. The test samples the number of active pieces during every shot, and the peak must stay at
 * 100 or below.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PiecePoolTest extends BoardHarness {
    /**
     * Counts the active pieces in the game's tile pool.
     */
    static int inUse() {
        int n = 0;
        for (Creature p : game.getTiles())
            if (p.isActive())
                n++;
        return n;
    }

    @Test
    public void theDensestRisingRowsLevelPlayedBadlyIsLostWellBeforeThe120PiecesRunOut() {
        playLevel(20); // 43 pieces on the board, 30 in the rows waiting
        // Both random sources are seeded, so every run deals the same colours.
        game.random.setSeed(1); // the same colours every run
        game.getRandom().setSeed(1);
        int most = inUse();
        // shots spread over the board whatever their colour, until the level is lost
        int[] angles = {-60, 45, -30, 15, -50, 60, -15, 30, -45, 0};
        for (int shot = 0; game.getState() == 2; shot++) {
            // At most 100 shots before the level must be lost.
            assertTrue("lost by now", shot < 100);
            aim(angles[shot % angles.length]);
            game.keyPressed(FIRE);
            // Waits for the shot to fly (board state 1) before releasing fire.
            await("fired", 3000, () -> game.getBoardState() == 1 || game.getState() != 2);
            game.keyReleased(FIRE);
            long end = System.currentTimeMillis() + 15000;
            // Samples every 10 ms, for up to 15 seconds, while the shot is resolved.
            while (game.getBoardState() != 0 && game.getState() == 2 && System.currentTimeMillis() < end) {
                most = Math.max(most, inUse());
                sleep(10);
            }
            most = Math.max(most, inUse());
        }
        assertEquals("lost", 4, game.getState());
        // The peak count must stay at or below 100.
        assertTrue(most + " pieces in use", most <= 100);
    }
}
