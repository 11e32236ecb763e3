package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmpressTest extends BoardHarness {
    @Test
    public void theEmpressStaysFastOnTheBoardAsRowsComeInAndTheColoursAroundHerGo() {
        playLevel(44);
        assertEquals(2, game.mode);
        Creature empress = game.getTile(game.targetPieces[0]);
        assertEquals(16, empress.getKind());
        // a shot lost off the board as every coloured piece goes: the next row comes in at once
        aim(-40);
        int row = empress.getOriginY();
        shootAsTheColoursGo();
        // Her origin row moves down one with the new row.
        assertEquals(row + 1, empress.getOriginY());
        // The new row fills the top-left cell.
        assertTrue(game.getCell(0, 0) != -1);
        assertEquals("on her cell, held there", empress.getOwnIndex(), game.getCell(empress.getOriginX(), empress.getOriginY()));
    }
}
