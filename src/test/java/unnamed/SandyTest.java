package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SandyTest extends BoardHarness {
    @Test
    public void sandyWakesOnceHerBoardIsClearAndIsBeatenByTheLobsHerPartsPutOut() {
        playLevel(12);
        game.random.setSeed(1); // the same colours every run
        game.getRandom().setSeed(1);
        Creature sandy = game.getTile(game.targetPieces[0]);
        assertEquals(13, sandy.getKind());
        // Sandy plus the two type-13 parts that the level data adds at (3,1) and (4,1).
        assertEquals("Sandy and her two parts", 3, game.targetCount);
        // shots lost off the top as every coloured piece goes: the waiting rows come in at once, then none are left
        aim(20);
        // At most 12 turns; the loop stops as soon as the board is clear.
        for (int turn = 0; turn < 12 && !game.isLevelDone(); turn++)
            shootAsTheColoursGo();
        assertTrue(game.isLevelDone());
        await("awake", 5000, () -> sandy.getState2() == 1);

        // her parts put lob power-ups under her: a shot of a power-up's colour knocks it out, and the lobs it gives
        // drop onto her; other shots go at the lowest piece of their colour, to pop what she pushes down
        int lobs = 0;
        // At most 60 turns, and only while the game state stays 2.
        for (int turn = 0; turn < 60 && game.getState() == 2; turn++) {
            Creature target = null;
            // Among active pieces of the loaded colour, a lob power-up (sub-state 8) wins;
            // otherwise the lowest one on screen does.
            for (Creature p : game.getTiles())
                if (p.isActive() && p.getState() == 0 && p.getKind() == loaded().getKind() && (target == null
                        || p.getState2() == 8 && target.getState2() != 8 || p.getScreenY() > target.getScreenY() && (p.getState2() == 8) == (target.getState2() == 8)))
                    target = p;
            // A negative pitch means a lob is loaded. Fired straight up, it lands on her.
            if (CannonAim.getPitch() < 0) {
                aim(0);
                lobs++;
            } else if (target != null)
                aimAt(target.getScreenX(), target.getScreenY());
            else
                aim(20);
            shoot();
        }
        await("victory", 15000, () -> game.getState() == 3);
        // Five lobs, because Sandy's hit limit in the type table is 5.
        assertEquals("every lob a hit", 5, lobs);
    }
}
