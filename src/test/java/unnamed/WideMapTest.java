package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

public class WideMapTest extends GameHarness {
    @BeforeClass
    public static void startGame() {
        launch("--resizableDevice", "690", "320"); // the 720-pixel map 30 pixels wider than the screen
    }

    @Test
    public void theMapSlidesInAndTheIntroEndsOnAScreenNearlyAsWideAsTheMap() {
        awaitScreen(31);
        press(FIRE);
        awaitScreen(1);
        press(FIRE);
        awaitScreen(3);
        game.setText("BOB".toCharArray()); // a player whose adventure has a name
        press(FIRE);
        awaitScreen(4);
        choose(node(24));
        awaitState(13);
        press(FIRE); // the notes card
        awaitState(12);
    }
}
