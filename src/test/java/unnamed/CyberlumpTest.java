package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CyberlumpTest extends BoardHarness {
    @Test
    public void cyberlumpFreezesAndPetrifiesPiecesAndHoldsOnAndLosesAHitForAShotBesideIt() {
        playLevel(35);
        // The cyberlump is expected on the centre cell (5, 5).
        Creature centre = game.getTile(game.getCell(5, 5));
        assertEquals(15, centre.getKind());
        int left = game.getRemainingTargets();
        shootAt(6, 6); // the lower of its parts that take hits
        // One shot beside it takes exactly one target off the count.
        assertEquals(left - 1, game.getRemainingTargets());
        int shown = 0;
        for (int i = 0; i < game.targetCount; i++)
            shown += game.getTile(game.targetPieces[i]).getState2() == 7 ? 1 : 0;
        assertEquals("a part that shows the hits moved on", 1, shown);

        // its turns: freezes the nearest piece, rests, freezes again, then turns a piece to stone
        for (int turn = 0; turn < 4; turn++) {
            // Ticked by hand, one tick per turn, so its four moves run without any shots.
            centre.tick();
            await("its move played", 5000, () -> centre.getState2() == 0);
        }
        int frozen = 0, stones = 0;
        for (Creature p : game.getTiles())
            if (p.isActive() && p.getState() == 0) {
                frozen += p.getKind() < 9 && p.getState2() == 6 ? 1 : 0;
                stones += p.getKind() == 11 ? 1 : 0;
            }
        assertTrue(frozen > 0);
        assertEquals(1, stones);

        shootAt(5, 6); // a turn after the stone: the board holds on to it
        // The stone keeps it in place, so its own index stays on (5, 5).
        assertEquals("still on its cell", centre.getOwnIndex(), game.getCell(5, 5));
    }

    static void shootAt(int col, int row) {
        Creature piece = game.getTile(game.getCell(col, row));
        aimAt(piece.getScreenX(), piece.getScreenY());
        shoot();
        // State 2 means the shot neither won nor lost the level.
        assertEquals(2, game.getState());
    }
}
