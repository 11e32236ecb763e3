package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

public class WideMapTest extends GameHarness {
    /**
     * Launched once for the whole class, since the screen size is fixed when the game starts.
     */
    @BeforeClass
    public static void startGame() {
        launch("--resizableDevice", "690", "320"); // the 720-pixel map 30 pixels wider than the screen
    }

    @Test
    public void theMapSlidesInAndTheIntroEndsOnAScreenNearlyAsWideAsTheMap() {
        toMap();
    }
}
