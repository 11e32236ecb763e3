/*
 * Plays level 32 and checks two board objects. A straight shot knocks out the mine and plays its
 * sound. A shot aimed at -46 degrees passes within 3 pixels of the other whirlpool before the turn
 * ends. Sounds are checked through BoardSoundTest's slots.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardObjectsTest extends BoardHarness {
    static Creature objectOfKind(int kind) {
        for (Creature p : game.getTiles())
            if (p.isActive() && p.getKind() == kind)
                return p;
        return null;
    }

    @Test
    public void aMineBlowsUpAtTheFirstHitAndAWhirlpoolSendsTheShotOutOfItsMate() {
        playLevel(32); // whirlpools at (1,10) and (9,10), a mine at (5,9)
        game.setActive(true);
        Creature mine = objectOfKind(23), out = objectOfKind(21);
        BoardSoundTest.listen();
        shoot(); // straight up into the mine
        assertFalse(mine.isActive());
        BoardSoundTest.heard("blow", 17);

        aim(-46);
        BoardSoundTest.listen();
        final Creature shot = loaded();
        press(FIRE);
        boolean outOfMate = false;
        // Polls every 5 ms, for up to 5 s or until the turn ends, and remembers any moment the
        // shot sits near the other whirlpool; a single check at the end would miss it, since the
        // shot moves on.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && game.getBoardState() != 0; sleep(5))
            outOfMate |= Math.abs(shot.getScreenX() - out.getScreenX()) < 3 && Math.abs(shot.getScreenY() - out.getScreenY()) < 3;
        assertTrue("the shot came out of the other whirlpool", outOfMate);
        BoardSoundTest.heard("whirlpool", 19);
    }
}
