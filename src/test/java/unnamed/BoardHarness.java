package unnamed;

/** Playing on the board as a player does: aiming by dragging on the board, shooting, reading the cells. */
public abstract class BoardHarness extends GameHarness {
    /** The cannon's turn in whole degrees, left negative. */
    static int yaw() {
        // Offset times 4/285 gives degrees: an offset of 2850 reads as 40.
        return Math.round(CannonAim.yawOffset() * 4 / 285f);
    }

    /** Turns the cannon to deg by a drag across the board (one degree a pixel; rightwards the first pixel only starts it). */
    static void aim(int deg) {
        int d = deg - yaw();
        if (d == 0)
            return;
        // Dragging right costs one extra pixel to start the turn: aim(5) from 0 drags 6 pixels.
        if (d > 0)
            d++;
        game.pointerPressed(120, 200);
        sleep(50);
        // One pixel a step from x = 120, so the drag never jumps.
        for (int x = 0; x != d; x += Integer.signum(d)) {
            game.pointerDragged(120 + x + Integer.signum(d), 200);
            sleep(10);
        }
        game.pointerReleased(120 + d, 200);
        // The turn follows the drag over later frames, so this waits for it instead of reading it
        // at once.
        await("aimed at " + deg + " (now " + yaw() + ")", 3000, () -> yaw() == deg);
    }

    /** Turns the cannon towards a point on the screen. */
    static void aimAt(int x, int y) {
        Creature shot = loaded();
        // atan2(right, up) gives degrees from straight up with right positive: 10 right and 10 up
        // gives 45.
        aim((int) Math.round(Math.toDegrees(Math.atan2(x - shot.getScreenX(), shot.getScreenY() - y))));
    }

    /** Takes a piece off the board, as if it had never been there. */
    static void takeOff(Creature piece) {
        game.removeFromGrid(piece.getOwnIndex());
        piece.deactivate(false);
    }

    /** Fires, and takes every coloured piece off the board while the shot flies; waits until the turn is over. */
    static void shootAsTheColoursGo() {
        game.keyPressed(FIRE);
        await("fired", 3000, () -> game.getBoardState() == 1);
        // Released only after the flight has started, so the loop cannot miss the press.
        game.keyReleased(FIRE);
        for (Creature p : game.getTiles())
            if (p.isActive() && p.getStateKind() == 0 && p.getState() == 0)
                takeOff(p);
        await("turn over", 15000, () -> game.getBoardState() == 0);
    }

    /** Fires and waits until the turn is over and the cannon is ready again. */
    static void shoot() {
        press(FIRE);
        // A state other than 2, the play state, also ends the wait, since a shot can win or lose
        // the level.
        await("turn over", 15000, () -> game.getBoardState() == 0 || game.getState() != 2);
    }

    /** Types an in-game code, then turns the cannon back where it was (the digits 4 and 6 turn it). */
    static void code(String keys) {
        int deg = yaw();
        type(keys);
        aim(deg);
    }

    /** Kind of the piece in the cell, or -1 when it is empty. */
    static int kindAt(int col, int row) {
        int i = game.getCell(col, row);
        return i == -1 ? -1 : game.getTile(i).getKind();
    }

    static Creature loaded() {
        return game.getTile(game.getSelectedIndex());
    }
}
