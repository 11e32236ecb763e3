/*
 * Plays level 8, loads a swapper, and sets the board's private speedBoost field to 3 by
 * reflection. It raises the aim with nine UP presses and fires, then tracks the lowest screen y of
 * any piece in state 17 until the board is back to aiming. That y must stay above the cannon's y
 * plus 16.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LobbedSwapTest extends BoardHarness {
    @Test
    public void thePieceALobbedSwapperStrikesFliesBackNoFurtherThanTheCannon() throws Exception {
        playLevel(8);
        code("#7974"); // the loaded piece a swapper
        // The field is private on PuzzleBoard, so it is reached by reflection.
        java.lang.reflect.Field lobs = PuzzleBoard.class.getDeclaredField("speedBoost");
        lobs.setAccessible(true);
        lobs.setInt(game, 3); // three lobbed shots, as the lob power-up gives
        for (int i = 0; i < 9; i++)
            press(UP);
        game.keyPressed(FIRE);
        int lowest = -1;
        // Polls every 2 ms for at most 5 seconds, until a state-17 piece has been seen and the
        // board is aiming again; a larger y is lower on screen.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && (lowest == -1 || game.getBoardState() != 0); sleep(2))
            for (Creature p : game.getTiles())
                if (p.isActive() && p.getState() == 17)
                    lowest = Math.max(lowest, p.getScreenY());
        game.keyReleased(FIRE);
        int cannon = game.getCursor().getScreenY();
        // 16 pixels of slack below the cannon are allowed.
        assertTrue("came back to " + lowest + ", the cannon at " + cannon, lowest != -1 && lowest < cannon + 16);
    }
}
