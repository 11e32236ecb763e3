/*
 * Plays level 0 and removes every red piece (kind 0) except the pair at (6,3) and (7,3). It then
 * loads a red piece and shoots between them: both cells must be empty (-1) afterwards, and the
 * game state stays 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastColourTest extends BoardHarness {
    @Test
    public void aShotThatPopsTheLastOfItsColourPlaysItsPopOutAndTheTurnEnds() {
        playLevel(0);
        // every red gone but the pair at the bottom right, (6,3) and (7,3)
        for (Creature p : game.getTiles())
            if (p.isActive() && p.getState() == 0 && p.getKind() == 0 && (p.getOriginY() < 3 || p.getOriginX() < 6))
                takeOff(p);
        Creature left = game.getTile(game.getCell(6, 3)), right = game.getTile(game.getCell(7, 3));
        assertEquals(0, left.getKind() + right.getKind());
        // Aims at the midpoint of the two pieces' screen x, on their row.
        aimAt((left.getScreenX() + right.getScreenX()) / 2, left.getScreenY());
        code("#72680"); // the loaded piece red
        shoot();
        assertEquals(-1, game.getCell(6, 3));
        assertEquals(-1, game.getCell(7, 3));
        assertEquals(2, game.getState());
    }
}
