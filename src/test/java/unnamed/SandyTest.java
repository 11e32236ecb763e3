package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SandyTest extends BoardHarness {
    @Test
    public void sandyWakesOnceHerBoardIsClearAndTakesALobbedShot() {
        playLevel(12);
        Creature sandy = game.getTile(game.targetPieces[0]);
        assertEquals(13, sandy.getKind());
        // shots lost off the board as every coloured piece goes: the waiting rows come in at once, then none are left
        aim(-40);
        for (int turn = 0; turn < 12 && !game.isLevelDone(); turn++) {
            game.keyPressed(FIRE);
            await("fired", 3000, () -> game.getLastKey() == 1);
            game.keyReleased(FIRE);
            for (Creature p : game.getTiles())
                if (p.isActive() && p.getState() == 0 && p.getKind() < 13)
                    takeOff(p);
            await("turn over", 15000, () -> game.getLastKey() == 0);
        }
        assertTrue(game.isLevelDone());
        await("awake", 5000, () -> sandy.getState2() == 1);

        int left = game.getRemainingTargets();
        code("#7971"); // lobs: only a lobbed shot drops onto her
        aim(0);
        for (int i = 0; i < 10; i++)
            press(UP); // the cannon raised
        assertTrue(CannonAim.getPitch() < 0);
        shoot();
        assertEquals(left - 1, game.getRemainingTargets());
        assertEquals(2, sandy.getState2());
    }
}
