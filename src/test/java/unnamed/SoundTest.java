package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameHarness {
    @Test
    public void soundOnPlaysMenuMusicAndEffectsAndSwitchingOffStopsThem() {
        // Language, then UP to "on" in the sound prompt, then the splash and the main menu, where
        // music 0 plays.
        awaitScreen(31);
        press(FIRE);
        awaitScreen(1);
        press(UP);
        press(FIRE);
        awaitScreen(3);
        press(FIRE);
        awaitScreen(4);
        assertEquals(Player.STARTED, game.players[0].getState());

        // an effect whose clip this host could not create must not stop the game
        game.play(5, 1);
        choose(link(10));
        awaitScreen(10);
        // Node 64 toggles sound: off stops the music, and on starts it again.
        choose(node(64));
        settle();
        assertTrue(game.players[0].getState() != Player.STARTED);
        choose(node(64));
        settle();
        assertEquals(Player.STARTED, game.players[0].getState());

        // the win jingle does not start over the music, and at a higher level it stops the music
        game.play(2, 0);
        // At level 0 the jingle does not start while the music plays.
        assertTrue(game.players[2].getState() != Player.STARTED);
        game.play(2, 1);
        assertEquals(Player.STARTED, game.players[2].getState());
        assertTrue(game.players[0].getState() != Player.STARTED);
    }
}
