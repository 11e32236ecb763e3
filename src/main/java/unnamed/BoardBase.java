package unnamed;

/**
 * Board-level state shared by the screens above it: sprite sheets loaded by the canvas, the
 * score and play statistics, the hooks the pieces call on the board, and abstract declarations of
 * members implemented higher up (touch areas, fonts, message queue) for the classes below them.
 */
public abstract class BoardBase extends DataLoader
{
    /**
     * Static, so every board instance shares the one hint sheet.
     */
    public static SpriteFrames hintImage;
    public static SpriteFrames ribbonSheet;

    /** True while the pointer is down. */
    protected boolean pressed;

    /**
     * Package-private so the tests in this package read and compare it directly.
     */
    int score;

    int pieceBounces;
    int moveSerial;
    int chargeClears;
    int counterKills;

    abstract void onBounce();

    abstract void onPlace();

    abstract void refreshBoard();

    abstract void showPiece(Creature piece);

    /**
     * Areas are keyed by id, and removeArea and isPointInArea look an area up by the id given
     * here.
     */
    public abstract void addArea(int x, int y, int width, int height, int id);

    public abstract void removeArea(int id);

    public abstract boolean isPointInArea(int x, int y, int id);

    protected abstract GraphicalFont getMenuFont();

    protected abstract GraphicalFont getSmallFont();

    protected abstract GraphicalFont getSkFont();

    public abstract void push(char[] hints, char[] lines, SpriteFrames image, int flags, int type, int height);

    public abstract boolean getAutoAdvance();
}
