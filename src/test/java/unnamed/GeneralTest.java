package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeneralTest extends BoardHarness {
    @Test
    public void theGeneralsTurnsCycleAndEndEvenWithNoPieceLeftInHisOrder() throws Exception {
        playLevel(23);
        assertTrue(game.isTargetLevel());
        final Creature general = game.getTile(game.targetPieces[0]);
        assertEquals(14, general.getKind());
        // rests four turns, steps his order on, rests again; alone on his level nothing matches his order
        Thread turns = new Thread(() -> {
            for (int t = 0; t < 24; t++)
                general.tick();
        });
        turns.start();
        turns.join(5000);
        assertFalse("a turn of the General never ends", turns.isAlive());
        assertEquals(0, general.getState2());
    }
}
