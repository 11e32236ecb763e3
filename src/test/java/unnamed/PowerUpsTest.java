package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerUpsTest extends BoardHarness {
    @Test
    public void knockedOutPowerUpsGiveTheAimGuideAndTheLobWhichUpAndDownPitch() {
        playLevel(34); // a row of power-ups: aim guide at (1,5), lob at (3,5)
        // Sub-states 7 and 8 are what level 34's table puts at (1,5) and (3,5): the aim guide and
        // the lob.
        assertEquals(7, game.getTile(game.getCell(1, 5)).getState2());
        assertEquals(8, game.getTile(game.getCell(3, 5)).getState2());
        press(UP);
        assertEquals("no pitch without the lob", 0, CannonAim.getPitch());

        // a piercing shot through the aim guide: three shots with the full guide
        aim(-25);
        code("#7976");
        shoot();
        // Collecting the guide sets this timer to 3; the next shot, below, leaves it at 2.
        await("aim guide", 5000, () -> game.getFreezeTimer() == 3);
        assertEquals(-1, game.getCell(1, 5));

        // and through the lob: three lobbed shots, the cannon raised
        aim(-12);
        code("#7976");
        shoot();
        await("lob", 5000, () -> CannonAim.getPitch() < 0);
        assertEquals(2, game.getFreezeTimer());
        int pitch = CannonAim.getPitch();
        press(UP);
        // With a lob loaded, UP now lowers the pitch value, where the first press had no effect.
        assertTrue(CannonAim.getPitch() < pitch);
        press(DOWN);
        press(DOWN);
        // Two DOWN presses undo the one UP: the pitch is at least its old value again.
        assertTrue(CannonAim.getPitch() > pitch - 1);
        aim(0);
        press(FIRE);
        // The lob fired straight up ends in board state 2.
        await("thrown", 3000, () -> game.getBoardState() == 2);
    }
}
