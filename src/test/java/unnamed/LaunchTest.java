package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest extends GameHarness {
    @Test
    public void firstRunShowsLanguageListThenSoundPromptThenSplashThenMenu() {
        awaitScreen(31);
        press(FIRE);
        awaitScreen(1);
        press(FIRE);
        awaitScreen(3);
        press(FIRE);
        awaitScreen(4);
        assertEquals(4, game.peek());
    }
}
