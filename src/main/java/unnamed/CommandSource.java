package unnamed;

/**
 * Named commands for the game's own screens, each given by a group of keys. The page commands
 * are also what the scroll-arrow touch areas send: area 9 presses '2' and area 10 presses '8'.
 */
public abstract class CommandSource extends StateMask
{
    /** Confirm: fire or '5'. */
    public static final int SELECT = 0;
    /** Next page: down or '8'. */
    public static final int NEXT_PAGE = 1;
    /** Previous page: up or '2'. */
    public static final int PREVIOUS_PAGE = 2;

    /**
     * Indexed by the command constants, so this order must stay SELECT, NEXT_PAGE, PREVIOUS_PAGE.
     */
    private static final int[][] commandKeys = { confirmKeys, downKeys, upKeys };

    /**
     * command must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
     */
    public final boolean isCommandActive(int command)
    {
        return anyKeyPressed(commandKeys[command]);
    }
}
