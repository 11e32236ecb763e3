package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AimAndShootTest extends BoardHarness {
    @Test
    public void keysAndTouchAimTheShotLandsOnTheGridAndMatchesPop() {
        playLevel(0);
        // left and right turn the cannon; fire sends the loaded piece up onto the grid
        press(LEFT);
        assertTrue(yaw() < 0);
        press(RIGHT);
        press(RIGHT);
        assertTrue(yaw() > 0);
        // Straight up, so the shot lands in column 5 right under the pair.
        aim(0);
        int shots = game.getCount();
        code("#72680"); // the loaded piece red
        int red = game.getSelectedIndex();
        shoot();
        assertEquals("straight up under the blue pair", red, game.getCell(5, 4));
        assertEquals("+n counts the shot", shots - 1, game.getCount());

        // touch: a drag on the board aims, a tap on the cannon fires; a blue under the blue group
        // pops it and the red left hanging falls
        code("#72683");
        aim(-8);
        CannonAim cannon = game.getCursor();
        // Ten pixels above the cannon's screen point is on the cannon, so the tap fires.
        tap(cannon.getScreenX(), cannon.getScreenY() - 10);
        // Board state 0 is the idle turn; 15 s leaves time for the pop and fall to play out.
        await("turn over", 15000, () -> game.getBoardState() == 0);
        int[][] popped = {{4, 3}, {5, 3}, {6, 2}, {7, 2}, {4, 4}, {5, 4}};
        for (int[] c : popped)
            assertEquals(c[0] + "," + c[1], -1, game.getCell(c[0], c[1]));
        assertEquals("five popped, a group of five, one fell", 50 + 20 + 10, game.score);
        assertEquals("its neighbours stay", 1, kindAt(3, 3));
        // The caught piece gives a shot back, so the counter returns to one below its start.
        await("the falling piece is caught for one more shot", 5000, () -> game.getCount() == shots - 1);

        // far left the shot bounces off the wall and lands at the right edge
        aim(-60);
        code("#72680");
        int bounced = game.getSelectedIndex();
        shoot();
        assertEquals(bounced, game.getCell(10, 4));
    }
}
