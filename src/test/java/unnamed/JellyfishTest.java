package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JellyfishTest extends BoardHarness {
    @Test
    public void aJellyfishWhosePieceIsHitMovesToTheOnlyOtherIdlePieceEvenInTheLastSlot() {
        playLevel(25); // jellyfish on (4,2) and (7,4)
        Creature carrier = game.getTile(game.getCell(4, 2));
        Creature jellyfish = game.getTile(carrier.getTargetId());
        assertEquals(27, jellyfish.getKind());
        // every idle piece off but the two carrying jellyfish; the pieces all taken up but the last, which
        // goes in the corner as the one piece a jellyfish can move to
        for (Creature p : game.getTiles())
            if (p.isActive() && p.getStateKind() == 0 && p.getState() == 0 && !p.hasLinked())
                takeOff(p);
        java.util.List<Creature> taken = new java.util.ArrayList<Creature>();
        int[] xy = new int[2];
        game.cellToScreen(0, 0, xy);
        // Pieces are drawn until the drawn index reaches the last two slots; the next draw must
        // then be the very last slot.
        for (int i; (i = game.findIndex(0, xy[0], xy[1], 7)) < game.getTiles().length - 2; )
            taken.add(game.getTile(i));
        int last = game.findIndex(1, xy[0], xy[1], 0);
        assertEquals(game.getTiles().length - 1, last);
        game.getTile(last).setOrigin(0, 0);
        // Both the piece's origin and the board cell are set, so that piece and board agree on the
        // corner.
        game.setCell(0, 0, last);
        // The pieces drawn only to reach the last slot are let go again, leaving the corner piece
        // as the one other idle piece.
        for (Creature p : taken)
            p.deactivate(false);

        aimAt(carrier.getScreenX(), carrier.getScreenY());
        shoot(); // lands beside the carrier: its jellyfish moves on
        assertEquals(last, jellyfish.getTargetId());
    }
}
