package unnamed;

/**
 * The suite's MIDlet: hands the game canvas to BaseMidlet.
 */
public final class GameMidlet extends BaseMidlet {
    public GameMidlet() {
        // BaseMidlet keeps this canvas, and the tests read it back as BaseMidlet.canvas.
        super(new MainCanvas());
    }
}
