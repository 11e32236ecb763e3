package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialPiecesTest extends BoardHarness {
    /**
     * Snapshot of the kinds on the 11 x 16 grid, indexed row * 11 + column as the checks below
     * use.
     */
    static int[] kinds() {
        int[] k = new int[11 * 16];
        for (int i = 0; i < k.length; i++)
            k[i] = kindAt(i % 11, i / 11);
        return k;
    }

    @Test
    public void specialShotsActOnTheBoardAndLooseSpecialsComeBackToTheCannon() {
        playLevel(0);
        // a red bomb left hanging when the blue pair above it pops flies back as a coming shot
        code("#72680");
        code("#7972");
        // Index of the loaded bomb, followed as it moves.
        int bomb = game.getSelectedIndex();
        shoot();
        assertEquals(bomb, game.getCell(5, 4));
        code("#72683");
        aim(-8);
        shoot();
        // The bomb is either flying back (state 7) or already loaded again.
        await("the bomb is caught", 5000, () -> game.getTile(bomb).getState() == 7 || game.getSelectedIndex() == bomb);
        // Sub-state 9 is the bomb.
        assertEquals(9, game.getTile(bomb).getState2());
        assertEquals(-1, game.getCell(5, 4));

        // colour changer: its (green) neighbours take its colour and it is used up
        aim(30);
        code("#72680");
        code("#7978");
        Creature changer = loaded();
        int[] before = kinds();
        shoot();
        assertFalse(changer.isActive());
        int changed = 0;
        for (int i = 0; i < before.length; i++)
            if (before[i] != kindAt(i % 11, i / 11)) {
                changed++;
                assertEquals(changer.getKind(), kindAt(i % 11, i / 11));
            }
        assertTrue(changed > 0);

        // swapper: the piece it strikes comes back to the cannon
        aim(-30);
        code("#7974");
        before = kinds();
        shoot();
        Creature back = loaded();
        // The returned piece keeps the cell it came from. That cell is now empty and held the
        // piece's kind before the shot.
        assertTrue(back.getOriginX() >= 0);
        assertEquals(-1, game.getCell(back.getOriginX(), back.getOriginY()));
        assertEquals(back.getKind(), before[back.getOriginY() * 11 + back.getOriginX()]);

        // piercing shot: goes through to the top wall, knocking out what it passes
        aim(0);
        code("#7976");
        int score = game.score;
        shoot();
        // The cell under the top wall in the aimed column is empty after the shot.
        assertEquals(-1, game.getCell(5, 0));
        assertTrue(game.score > score + 20);

        // wild piece: matches the colours around it
        aim(20);
        code("#7977");
        Creature wild = loaded();
        score = game.score;
        shoot();
        assertFalse(wild.isActive());
        assertTrue(game.score > score);
    }
}
