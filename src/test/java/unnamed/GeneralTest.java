package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeneralTest extends BoardHarness {
    @Test
    public void theGeneralsTurnsEndAndWithHisBoardClearedTheCannonStillLoads() throws Exception {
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

        // a shot lost off the board while every coloured piece goes: the General's level goes on
        aim(-40);
        game.keyPressed(FIRE);
        await("fired", 3000, () -> game.getLastKey() == 1);
        game.keyReleased(FIRE);
        for (Creature p : game.getTiles())
            if (p.isActive() && p.getStateKind() == 0 && p.getState() == 0) {
                game.removeFromGrid(p.getAnimFrame());
                p.deactivate(false);
            }
        await("turn over", 15000, () -> game.getLastKey() == 0);
        assertFalse(game.canRoll());
        shoot();
        assertEquals(2, game.getState());
        assertEquals(6, loaded().getState());
    }
}
