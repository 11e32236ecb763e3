package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeneralTest extends BoardHarness {
    @Test
    public void theGeneralsTurnsEndAndWhenTheLastColoursPopTheCannonStillLoads() throws Exception {
        playLevel(23);
        assertTrue(game.isTargetLevel());
        // The piece at cell (5,5) must be of kind 14, or nothing below tests the General.
        final Creature general = game.getTile(game.getCell(5, 5));
        assertEquals(14, general.getKind());
        // rests four turns, steps his order on, rests again; alone on his level nothing matches his order
        Thread turns = new Thread(() -> {
            for (int t = 0; t < 24; t++)
                general.tick();
        });
        turns.start();
        // The turns run on their own thread so that a tick that never returns fails the assertion
        // after a five second join instead of hanging the suite.
        turns.join(5000);
        assertFalse("a turn of the General never ends", turns.isAlive());
        assertEquals(0, general.getState2());

        // the last coloured pieces, two the General places under himself, pop: his level goes on with shots of any colour
        for (Creature p : game.getTiles())
            if (p.isActive() && p.getState() == 0 && p.getKind() < 9)
                takeOff(p);
        Creature left = game.getTile(game.spawnBlank(0, 5, 7)), right = game.getTile(game.spawnBlank(0, 6, 7));
        // Aimed at the middle of the two blanks, at their row, so the shot lands touching both.
        aimAt((left.getScreenX() + right.getScreenX()) / 2, left.getScreenY());
        code("#72680"); // the loaded piece red
        ((TileSelector) game).count = 0; // the last shot before the limit closes in: the next piece is loaded after the turn
        shoot(); // the turn ends
        assertFalse(game.canRoll());
        shoot();
        assertEquals(2, game.getState());
        assertEquals(6, loaded().getState());
    }
}
