package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class BoardSoundTest extends BoardHarness {
    /** Clears the marks play leaves in its slots (this host has no sound device to hear them by). */
    static void listen() {
        // Every slot is set to -1; a slot that play then sets to 0 counts as heard.
        Arrays.fill(game.levels, -1);
    }

    static void heard(String what, int slot) {
        // Waits up to 5 s for the slot that sound marks.
        await(what, 5000, () -> game.levels[slot] == 0);
    }

    @Test
    public void withSoundOnMatchesPowerUpsLosingAndWinningAreHeard() {
        playLevel(0);
        game.setActive(true); // the sound prompt's yes
        // Makes the loaded piece red, then turns it into a bomb.
        code("#72680");
        code("#7972");
        shoot(); // a red bomb under the blue pair
        code("#72683");
        aim(-8);
        listen();
        shoot(); // the blue pair pops, the bomb flies back to the cannon
        heard("match", 5);
        heard("power-up", 21);

        listen();
        type("#9400");
        await("game over", 15000, () -> game.getState() == 4);
        heard("lose", 3);
        // The win slot stays unmarked while the level is lost.
        assertEquals(-1, game.levels[2]);
        press(FIRE);
        await("retry", 5000, () -> game.getState() == 2);
        listen();
        type("#9466");
        await("won", 15000, () -> game.getState() == 3);
        heard("win", 2);
    }
}
