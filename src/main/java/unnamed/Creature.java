/*
 * Simulates one board piece, which serves both as the shot in flight and as a tile resting in the
 * hex grid. update runs each frame and acts on the state that setCommand stored. In straight
 * flight (states 1 and 10) the piece moves with advance, and moveAndCollide reacts to the hits
 * that findTarget and checkCollision report. In curve flight (states 8 and 17) it follows
 * applyGravity until placeInGrid or the board takes it. A settled piece is written into the grid,
 * refreshPath floods its matching group into PuzzleBoard.selectedIds, and changeNeighbors wakes
 * the pieces around it. The static fields (fall curve, hit queue, entry stack, direction flag,
 * last exit) are shared by every piece, tick runs once per turn for timed, counter and special
 * pieces, and paint draws what update left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A game piece: either a shot flying across the board or a tile sitting in the
 * hex grid. Handles flight, collisions, placement, matching and drawing.
 */
public final class Creature extends UnitBehavior {

    // Two colours per kind.
    public static final int[][] colorTable = {{10551296, 16711680}, {38400, 6544384}, {89857, 2328320}, {419314, 693750},
            {8289918, 16250871}, {4868682, 10790052}, {15220224, 16740864}, {9437277, 16711870}, {13807892, 15124266},
            {16760359, 13315782}, {0, 0}, {5125402, 11184235}, {5125402, 11184235}};

    // Colours of the spinning disc drawn while a piece falls.
    private static int[][] altColorTable = {{16716306, 16748688}, {53248, 65280}, {16722988, 1154560}, {37119, 62975},
            {11974326, 11492863}, {16777022, 9276813}, {16760340, 16740352}, {16720127, 16755967}, {16775183, 16775183},
            {16735743, 16736256}, {0, 0}, {6665051, 8088126}, {9555774, 15762944}};

    /**
     * Indexed by kind; getPairIndex reads column 0, and a kind at or past the table length falls
     * back to the last row.
     */
    private static int[][] pairIndexTable = {{0, 12}, {1, 13}, {2, 14}, {3, 15}, {4, 16}, {5, 17}, {7, 19}, {6, 18}, {8, 20},
            {9, 21}, {10, 22}, {10, 22}, {11, 23}};

    /**
     * Shared out-buffer for wall and sweep hits: slot 0 holds the hit code, slots 1 and 2 the hit
     * point in world units, and slot 3, written only by findTarget, the struck piece index. Being
     * static, it holds the result of whichever piece ran the last check.
     */
    private static int[] scratch = new int[4];
    /**
     * Column and row output of screenToCell and nearestFreeCell; several methods reuse it, so each
     * reads it right after the call that fills it.
     */
    private int[] tilePos = new int[2];
    /**
     * Screen-pixel centre output of cellToScreen, likewise overwritten by each call.
     */
    private int[] tileDst = new int[2];
    /**
     * Set after a portal jump. While it is true, update only polls GameTimer 9 and paint draws
     * nothing, until that timer reports more than 300 elapsed.
     */
    private boolean waiting;
    /**
     * Cleared by die so that later phase changes through playAnim and playAnimInternal leave the
     * death sequence alone; initSprite and reset set it again.
     */
    private boolean spriteReady;
    private Animation sprite;
    /**
     * Overlay drawn over the sprite; update drops it once sequence 0 or 2 has finished.
     */
    public Animation effect;
    /**
     * Velocity in world units, added to worldX and worldY by advance and applyGravity; dy is the
     * vertical part.
     */
    private int dx;
    private int dy;
    /**
     * Per-step change of fallFrames on the shared fall curve. setMotion sets it and applyGravity
     * lowers it by decel each step, so the curve rises, peaks and comes back down.
     */
    private static int gravity;
    /**
     * Height reached on the fall curve: 0 right after setMotion and -1 once applyGravity has
     * finished the curve. paint uses it to pick the size of the falling disc.
     */
    private static int fallFrames;
    private static int decel;
    /**
     * Added to dy after each advance step; the drop and arc states set it to 4096 or 8192.
     */
    private int accel;
    /**
     * Frames of random jitter left in paint; states 6 and 7 set it to 5.
     */
    public int shakeTimer;
    /**
     * Hex direction 0 to 5 of the ripple shake started by markReach, or -1 for none; paint turns
     * it into a pixel offset.
     */
    private int moveDir;
    /**
     * Ripple countdown: update decrements it each frame and clears the ripple once it passes zero,
     * and paint scales the offset by it.
     */
    private int phase2 = 3;
    private int shakeX;
    private int shakeY;
    /**
     * While selected is set and blocked is not, paint adds a one-pixel random wobble each frame.
     */
    public boolean selected;
    public boolean blocked;
    /**
     * Per-frame draw offset that paint builds from the wobble and shakeTimer and clears after
     * drawing the sprite.
     */
    private int jitterX;
    private int jitterY;
    /**
     * Remaining moves for retarget; setRetry sets it to 3.
     */
    private int retries;
    /**
     * Frames until the idle animation of a type-0 piece is replayed.
     */
    private int thinkTimer;
    /**
     * Read by onHit when the hit limit is reached: aimX is passed to game.findIndex and aimY
     * becomes the spawned piece's phase. The -1 that reset sets turns the spawn off.
     */
    private int aimX;
    private int aimY;
    /**
     * Index of the linked piece, or -1; hasLinked reports a link only when that piece is of type
     * 5.
     */
    private int linkedId;
    /**
     * Index of this piece's mate. A shot entering this piece leaves from the mate, and paired
     * counters copy hits and phases to it.
     */
    public int pairId;
    // Shots taken so far, compared with column 4 of the kind's data.
    private int hitCount;
    // Turns spent in the current open or closed phase (column-8 type-2 pieces).
    private int delayTimer;
    public int hitPoints;

    // Wall hits found by checkCollision: kind, x, y for each of the four walls.
    private static int[] wallHits = new int[12];
    // Pieces around the cell last swept by findTarget.
    private static int[] nearbyIds = new int[14];
    /**
     * Number of valid ids in nearbyIds for cachedCell.
     */
    private static int nearbyCount = 0;
    /**
     * Cell whose neighbourhood nearbyIds describes; a sweep point landing in the same cell reuses
     * the list instead of rebuilding it.
     */
    private static int[] cachedCell = new int[2];

    /**
     * Pieces struck by a phase-11 shot. Entries before queueHead were handled earlier and stay
     * only so that the duplicate scan in findTarget still finds them; queueHead up to queueSize is
     * the window that moveAndCollide processes.
     */
    private static int[] queued = new int[15];
    private static int queueSize = 0;
    private static int queueHead = 0;
    /**
     * Entry stack of up to three rows. Each row holds entry x, entry y, dx, dy and a curve value
     * that is 0 for a straight entry; stackDepth counts the used rows.
     */
    private static int[][] stackData = new int[3][5];
    public static int stackDepth = 0;
    /**
     * True on the outward leg (states 1 and 8) and false on the way back (states 10 and 17);
     * together with stackDepth it decides which paired pieces accept the shot.
     */
    public static boolean sideFlag = true;
    /**
     * Index of the piece the shot just came out of. findTarget and canSelect skip it so the shot
     * does not re-enter it at once, and any hit other than code 9 clears it.
     */
    public static int lastTargetId = -1;

    /**
     * Cycles 0 to 2 across paint calls to pick the frame within one size of the falling sprite,
     * while colorPhase cycles 0 to 3 to swap the disc's colours.
     */
    private int frameIndex = 0;
    private int colorPhase = 0;

    static {
        // Built but never read.
        int[] slotTable = {0, 1, 2, -1, 3, -1, 4, 5, 6, 7, 8, 9, 10, 11};
    }

    /**
     * Sets the board that every piece shares; nearly every method below goes through it, so it has
     * to be set before pieces are updated or drawn.
     */
    public static void setWorld(PuzzleBoard world) {
        game = world;
    }

    /** Resets every field to its default initial value. */
    public final void reset() {
        // super.reset runs first, so the values set below win over anything the base class resets.
        // sprite and waiting are not touched here.
        super.reset();
        clearMotion();
        dx = 0;
        dy = 0;
        accel = 0;
        moveDir = -1;
        phase2 = 3;
        shakeX = 0;
        shakeY = 0;
        selected = false;
        blocked = false;
        jitterX = 0;
        jitterY = 0;
        spriteReady = true;
        retries = 0;
        hitCount = 0;
        delayTimer = 0;
        state2 = 0;
        thinkTimer = 0;
        aimX = -1;
        aimY = -1;
        linkedId = -1;
    }

    /** Builds the {@link Animation} that matches the unit's current kind. */
    public final void initSprite() {
        // Column 2 of the kind's data selects the sheet. The new Animation starts at its default
        // sequence, so a caller that needs a phase shown must set it afterwards.
        int seqId = DataLoader.getDataValue(kind, 2);
        sprite = new Animation(BaseScreen.bgSheets[seqId], 0, true);
        spriteReady = true;
    }

    /** Zeroes out all transient motion fields. */
    public final void clearMotion() {
        dx = 0;
        dy = 0;
        accel = 0;
    }

    /** Updates the kind and (re)allocates the {@link Animation}. */
    public final void setKind(int kind) {
        // Because initSprite starts a fresh animation, the current phase is replayed on it; phase
        // 0 needs no replay.
        this.kind = kind;
        initSprite();
        if (state2 != 0 && sprite != null) {
            sprite.setSequence(state2, 0, 0, true);
        }
    }

    /** Switches the unit into {@code state} and applies side-effects. */
    public final void setCommand(int state) {
        // The previous state is read before the new one is stored, so that states 1 and 8 can tell
        // a fresh launch from a switch between the two.
        int cur = getState();
        this.state = state;
        switch (this.state) {
            case 0:
                return;

            case 1:
            case 8:
                // queueSize is cleared on each launch, while queueHead is cleared only when the
                // previous state was neither 1 nor 8.
                queueSize = 0;
                if (cur != 1 && cur != 8) {
                    queueHead = 0;
                }
                // Both launch states are the outward leg.
                sideFlag = true;
                return;

            case 2:
                // Drop off the board: straight down at 15 plus PuzzleBoard.nextInt(7) pixels, with
                // no horizontal motion. A linked type-5 piece drops with it.
                setOffset(0, FixedMath.toFixed(15 + PuzzleBoard.nextInt(7)));
                if (hasLinked()) {
                    Creature tLink = game.getTile(linkedId);
                    tLink.setCommand(2);
                    ((BoardBase) game).showPiece(tLink);
                }
                // Phases 1 to 4 and 6 return to the idle phase; phase 5 also loses its overlay
                // through die2.
                switch (state2) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        setPhase(0);
                        break;
                    case 5:
                        die2();
                        return;
                    default:
                        break;
                }
                return;

            case 6:
            case 7:
                // Pieces for which isDone is true keep their phase; the others go idle before the
                // five-frame shake.
                if (!isDone()) {
                    setPhase(0);
                }
                shakeTimer = 5;
                break;

            case 10:
            case 17:
                sideFlag = false;
                return;

            case 15:
                // Arc toward slotX2. The horizontal distance is split over 10 steps, so 50 pixels
                // to go gives 5 pixels per step; the piece starts 6 pixels upward and accel 4096
                // pulls it back down.
                setVelocity(FixedMath.toFixed(game.slotX2 - getScreenX()) / 10, -FixedMath.toFixed(6), 4096);
                return;

            case 16:
                // Same speed as the drop in state 2, but with acceleration.
                setVelocity(0, FixedMath.toFixed(15 + PuzzleBoard.nextInt(7)), 4096);
                return;

            default:
                break;
        }
    }

    /** Whether the unit is alive and in one of the active states. */
    public final boolean isActionable() {
        // A paused piece counts as actionable whatever its state.
        if (isActive()) {
            if (paused) {
                return true;
            }
            switch (getState()) {
                case 1:
                case 2:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /** Per-frame update: movement, collision, state changes and animation. */
    public final void update(int delta) {
        // Per-frame order: special behaviour, ripple countdown, portal wait, state step, idle
        // animation, sprite advance, counter frame and overlay.
        if (!isActive()) {
            return;
        }

        // Type-3 specials run their own per-frame handler, chosen by kind, before the state step.
        if (DataLoader.getDataValue(getKind(), 1) == 3) {
            switch (this.kind) {
                case 13:
                    onAction();
                    break;
                case 14:
                    handleSequenceAnimationEnd();
                    break;
                case 15:
                    handleAnimationEnd();
                    break;
                default:
                    break;
            }
        }

        // The test reads phase2 before decrementing it. markReach sets 2, so on the third update
        // the test meets 0 and clears the ripple, leaving phase2 at 3.
        if (moveDir != -1 && phase2-- == 0) {
            phase2 = 3;
            moveDir = -1;
            shakeX = 0;
            shakeY = 0;
        }

        // A piece that just came out of a portal holds still for the wait; nothing below runs, not
        // even its animation.
        if (waiting) {
            if (GameTimer.elapsed(9) > 300L) {
                waiting = false;
            }
            return;
        }

        switch (state) {
            // Outward flight: move one step, then sweep that step for hits.
            case 1:
                advance();
                moveAndCollide();
                break;

            // Dropped piece: it falls until its screen y passes hudY.
            case 2:
                advance();
                // Outside row mode, type-0 pieces left of slotX bounce along the hudY line (state
                // 14), those at or right of it arc into the slot (state 15), and other types are
                // removed.
                if (!game.isRowMode()) {
                    if (getScreenY() > PuzzleBoard.hudY) {
                        if (DataLoader.getDataValue(getKind(), 1) == 0) {
                            if (getScreenX() < game.slotX) {
                                setTilePosition(getScreenX(), PuzzleBoard.hudY);
                                // Bounce start: 7 pixels right per step, upward by 2 plus a random
                                // amount, and accel 8192, so it turns back twice as fast as with
                                // 4096.
                                setVelocity(FixedMath.toFixed(7), -FixedMath.toFixed(PuzzleBoard.nextInt(5) + 2), 8192);
                                setCommand(14);
                                break;
                            }
                            setCommand(15);
                            break;
                        }
                        setCommand(3);
                    }
                    break;
                }
                if (getScreenY() > PuzzleBoard.hudY) {
                    setCommand(3);
                }
                break;

            // Removal runs reset, deactivate and idle in that order, so the cleared piece ends in
            // state 0.
            case 3:
                reset();
                deactivate(false);
                setCommand(0);
                break;

            case 5:
                die();
                break;

            // Shot or piece on the fall curve.
            case 8: {
                // The selected piece carrying flag 4 ends here with state 12, the death animation
                // and one last move.
                if (getOwnIndex() == game.getSelectedIndex() && hasFlag(4)) {
                    setCommand(12);
                    die();
                    advance();
                    return;
                }
                applyGravity();
                // Walls are checked from the previous position over the step that applyGravity
                // just took, with counter as the margin.
                boolean hit = checkCollision(worldX - dx, worldY - dy, dx, dy,
                        FixedMath.toFixed(game.boardX), FixedMath.toFixed(game.boardY),
                        FixedMath.toFixed(game.boardWidth),
                        FixedMath.toFixed(game.boardHeight),
                        counter, scratch, true);
                if (hit) {
                    // A crossed wall leaves a code of 1 to 4 in scratch[0], and any of the four
                    // ends the piece.
                    switch (scratch[0]) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            break;
                        default:
                            hit = false;
                            break;
                    }
                }
                if (hit) {
                    setCommand(3);
                    break;
                }
                // The curve is over once fallFrames is no longer positive.
                if (fallFrames <= 0) {
                    fallFrames = 0;
                    // Ordinary pieces just settle; pieces for which isDone is true first act on
                    // their landing cell according to their phase.
                    if (!isDone()) {
                        placeInGrid(false);
                        break;
                    }

                    // tilePos becomes the landing cell and tileDst its centre.
                    game.screenToCell(getScreenX(), getScreenY(), tilePos);
                    game.cellToScreen(tilePos[0], tilePos[1], tileDst);
                    switch (state2) {
                        case 10: {
                            // Neighbours take this piece's kind.
                            int tmpX = tilePos[0];
                            int tmpY = tilePos[1];
                            int tmpDx = tileDst[0];
                            int tmpDy = tileDst[1];
                            // setOrigin comes first because findCell reads the origin cell.
                            setOrigin(tmpX, tmpY);
                            setTilePosition(tmpDx, tmpDy);
                            int[] neighbour = new int[2];
                            int cnt9 = 0;
                            // Each occupied neighbour that is not done, is of type 0 or 1 and
                            // differs in kind takes this piece's kind; cnt9 counts them.
                            for (int i = 0; i < 6; i++) {
                                findCell(i, neighbour);
                                int nCol = neighbour[0];
                                int nRow = neighbour[1];
                                int txId;
                                Creature txItem;
                                if (nCol != -1 && nRow != -1 && (txId = game.getCell(nCol, nRow)) != -1
                                        && !(txItem = game.getTiles()[txId]).isDone()) {
                                    int txType = DataLoader.getDataValue(txItem.getKind(), 1);
                                    if (txType != 0 && txType != 1) {
                                        continue;
                                    }
                                    if (txItem.getKind() != getKind()) {
                                        txItem.setKind(getKind());
                                        moveDir = -1;
                                        ((BoardBase) game).refreshBoard();
                                        cnt9++;
                                    }
                                }
                            }
                            int selfId;
                            Creature self;
                            // The piece already sitting in the landing cell is recoloured too, but
                            // it does not count toward cnt9.
                            if ((selfId = game.getCell(getOriginX(), getOriginY())) != -1
                                    && !(self = game.getTiles()[selfId]).isDone()) {
                                int selfType = DataLoader.getDataValue(self.getKind(), 1);
                                if ((selfType == 0 || selfType == 1) && self.getKind() != getKind()) {
                                    self.setKind(getKind());
                                    moveDir = -1;
                                    ((BoardBase) game).refreshBoard();
                                }
                            }
                            game.removeFromGrid(getOwnIndex());
                            // With at least one neighbour changed the shot is spent; otherwise it
                            // settles as an ordinary piece.
                            if (cnt9 > 0) {
                                setCommand(0);
                                deactivate(false);
                                break;
                            }
                            placeInGrid(false);
                            break;
                        }

                        case 11: {
                            // Knock out all neighbours and the piece in the landing cell.
                            int tmpX = tilePos[0];
                            int tmpY = tilePos[1];
                            int cnt = 0;
                            int[] neighbour = new int[2];
                            for (int i = 0; i < 6; i++) {
                                game.neighbour(tmpX, tmpY, i, neighbour);
                                int nCol = neighbour[0];
                                int nRow = neighbour[1];
                                int k;
                                if (nCol != -1 && nRow != -1 && (k = game.getCell(nCol, nRow)) != -1) {
                                    Creature t2 = game.getTiles()[k];
                                    if (t2.isDone()) {
                                        t2.launchTo(game.getCursor().getWorldX(), game.getCursor().getWorldY());
                                    } else {
                                        t2.die();
                                    }
                                    cnt++;
                                    game.removeFromGrid(t2.getOwnIndex());
                                }
                            }
                            int selfId;
                            if ((selfId = game.getCell(tmpX, tmpY)) != -1) {
                                Creature t2 = game.getTiles()[selfId];
                                if (t2.isDone()) {
                                    t2.launchTo(game.getCursor().getWorldX(), game.getCursor().getWorldY());
                                } else {
                                    t2.die();
                                }
                                game.removeFromGrid(t2.getOwnIndex());
                                cnt++;
                            }
                            if (cnt > 0) {
                                setCommand(0);
                                deactivate(false);
                                break;
                            }
                            placeInGrid(false);
                            break;
                        }

                        // An occupant of the landing cell is swapped out at once. Otherwise the
                        // nearest occupied neighbour whose centre lies within 42 pixels (squared
                        // distance under 1764) is swapped out.
                        case 12: {
                            int mateId;
                            if ((mateId = game.getCell(tilePos[0], tilePos[1])) != -1) {
                                swapWith(game.getTile(mateId));
                                break;
                            }
                            int bestT = -1;
                            int bestD = Integer.MAX_VALUE;
                            int cx = getScreenX();
                            int cy = getScreenY();
                            for (int i = 0; i < 6; i++) {
                                game.neighbourBuf = game.neighbour(tilePos[0], tilePos[1], i, game.neighbourBuf);
                                int r = game.neighbourBuf[0];
                                int q = game.neighbourBuf[1];
                                int pId = game.getCell(r, q);
                                if (r != -1 && q != -1 && pId != -1) {
                                    game.cellToScreen(r, q, tileDst);
                                    int t0 = (tileDst[0] - cx) * (tileDst[0] - cx);
                                    int t1v = (tileDst[1] - cy) * (tileDst[1] - cy);
                                    int distSq = t0 + t1v;

                                    // Example: a neighbour centre 30 pixels right and 20 down
                                    // gives 900 + 400 = 1300 and passes; 40 right and 20 down
                                    // gives 2000 and is too far.
                                    if (distSq < bestD && distSq < 1764) {
                                        bestD = distSq;
                                        bestT = pId;
                                    }
                                }
                            }
                            // bestD leaves its start value only when a neighbour passed both
                            // tests, and in that case bestT is set.
                            if (bestD != Integer.MAX_VALUE) {
                                swapWith(game.getTile(bestT));
                                break;
                            }
                            placeInGrid(false);
                            break;
                        }

                        // Other phases of done pieces settle like ordinary pieces.
                        default:
                            placeInGrid(false);
                            break;
                    }
                }
                break;
            }

            // launchTo arc: once x would pass the cursor's x, it is held there while y keeps
            // moving.
            case 9:
                if ((dx > 0 && getWorldX() + dx > game.getCursor().getWorldX())
                        || (dx < 0 && getWorldX() + dx < game.getCursor().getWorldX())) {
                    // setOffset(0, dy) zeroes the horizontal speed, so the piece falls straight
                    // from then on.
                    setPosition(game.getCursor().getWorldX(), getWorldY() + dy);
                    setOffset(0, dy);
                } else {
                    advance();
                }
                // Below hudY the piece stops and is handed to collectBonus.
                if (getScreenY() > PuzzleBoard.hudY) {
                    clearMotion();
                    game.collectBonus(this);
                }
                break;

            // Return flight after a portal or a knock-out; the piece is collected once its next
            // step would pass the cursor's y.
            case 10:
                advance();
                moveAndCollide();
                if (worldY + dy > game.getCursor().getWorldY()) {
                    game.collectBonus(this);
                }
                break;

            // Death animation; the piece is freed once it ends.
            case 12:
                if (sprite.finished) {
                    deactivate(false);
                    reset();
                }
                break;

            case 13: {
                // Glide half-way toward the linked piece each frame.
                Creature target = game.getTile(linkedId);
                // The shift by one halves the gap. Example: 40 pixels closes to 20, 10, 5 and then
                // 3, and at 3 the squared gap of 9 is under 25, so the piece snaps onto the target
                // and idles on the fourth frame.
                int stepX = target.getScreenX() - getScreenX() >> 1;
                int stepY = target.getScreenY() - getScreenY() >> 1;
                setTilePosition(getScreenX() + stepX, getScreenY() + stepY);
                int offX = target.getScreenX() - getScreenX();
                int offY = target.getScreenY() - getScreenY();
                if (offX * offX + offY * offY < 25) {
                    setTilePosition(target.getScreenX(), target.getScreenY());
                    setCommand(0);
                }
                break;
            }

            // Bounce along the hudY line: each time the piece dips below it, it is put back on the
            // line and sent up at 5 pixels, until it is right of slotX.
            case 14:
                advance();
                if (getScreenY() > PuzzleBoard.hudY) {
                    if (getScreenX() > game.slotX) {
                        setCommand(15);
                        break;
                    }
                    setTilePosition(getScreenX(), PuzzleBoard.hudY);
                    setVelocity(FixedMath.toFixed(7), -FixedMath.toFixed(5), 8192);
                }
                break;

            // Slot arc: x is clamped at slotX2 with no horizontal speed, and the piece is finished
            // once it is falling below slotY. setCommand(3) runs before tryAdvance, so the board
            // gets a piece already marked for removal.
            case 15:
                advance();
                if (getScreenX() > game.slotX2) {
                    setTilePosition(game.slotX2, getScreenY());
                    setOffset(0, dy);
                }
                if (getScreenY() > game.slotY && dy > 0) {
                    setCommand(3);
                    ((TileSelector) game).tryAdvance(this);
                }
                break;

            case 16:
                advance();
                if (getScreenY() > PuzzleBoard.hudY) {
                    setCommand(3);
                }
                break;

            // Curve flight after a portal or a knock-out. The piece keeps moving while the curve
            // lasts and it is not below the cursor.
            case 17:
                applyGravity();
                if (fallFrames > 0 && getScreenY() <= game.getCursor().getScreenY()) {
                    break;
                }
                // Leaving the curve early zeroes fallFrames; done pieces are collected and the
                // rest are placed by the board.
                fallFrames = 0;
                if (isDone()) {
                    game.collectBonus(this);
                    break;
                }
                ((TileSelector) game).place(this);
                break;

            default:
                break;
        }

        // Player pieces: idle animation replayed at random intervals.
        if (DataLoader.getDataValue(getKind(), 1) == 0) {
            // Phase 0 waits 40 plus PuzzleBoard.nextInt(100) frames and phase 1 waits 40 plus
            // nextInt(60). Other phases set the timer to 0, so the test runs again next frame.
            thinkTimer--;
            if (thinkTimer < 0) {
                thinkTimer = 40;
                switch (state2) {
                    case 0:
                        thinkTimer += PuzzleBoard.nextInt(100);
                        playAnimInternal(state2, 0);
                        break;
                    case 1:
                        thinkTimer += PuzzleBoard.nextInt(60);
                        playAnimInternal(state2, 0);
                        break;
                    default:
                        thinkTimer = 0;
                        break;
                }
            }
        }

        if (sprite != null) {
            sprite.advance(delta);
        }

        // Show the hit count as the frame of the current sequence.
        if (getState() != 12 && DataLoader.getDataValue(kind, 8) == 1 && !hasTimer()) {
            // Counters (column 8 value 1) without a mate show hitCount as the frame of the current
            // sequence, capped one below sprite.getFrame(). Example: 5 hits where getFrame() is 4
            // shows frame 3. This is skipped during the death animation.
            int t = hitCount;
            if (t >= sprite.getFrame()) {
                t = sprite.getFrame() - 1;
            }
            sprite.setSequence(sprite.getSequence(), 0, t, true);
        }

        // A finished overlay in sequence 0 or 2 is dropped, and the update ends there without
        // advancing it.
        if (effect != null) {
            if (effect.getSequence() == 0 && effect.finished) {
                effect = null;
                return;
            }
            if (effect.getSequence() == 2 && effect.finished) {
                effect = null;
                return;
            }
            effect.advance(delta);
        }
    }

    /**
     * Checks a move against the four walls of a rectangle. Returns whether any
     * wall was crossed and writes the nearest hit (wall code, x, y) to
     * {@code lastCell}.
     */
    public static boolean checkCollision(int entX, int entY, int vx, int vy,
                                         int tgtX, int tgtY, int tgtW, int tgtH,
                                         int screenBump,
                                         int[] lastCell, boolean trackMean) {
        // Wall slots: right at 0, left at 3, top at 6 and bottom at 9, each holding code, x and y.
        // Only the codes are cleared, so the coordinates are read only for slots whose code is
        // set.
        boolean anyBlock = false;
        for (int i = 0; i < 4; i++) {
            wallHits[i * 3] = 0;
        }

        // top
        if (entY + vy < tgtY + screenBump) {
            // Top wall, moved in by the margin; a purely vertical move keeps its x.
            anyBlock = true;
            wallHits[6] = 3;
            if (vx == 0) {
                wallHits[7] = entX;
                wallHits[8] = tgtY + screenBump;
            } else if (vx != 0 && vy != 0) {
                // rayX is where the line of travel crosses x = 0, its y-intercept b = y - x*vy/vx,
                // and ptX = (top - b)*vx/vy is where it meets the top wall. Example: start (10,
                // 10), velocity (2, -4), top 0: b = 30 and ptX = (0 - 30)*2/-4 = 15, matching 2.5
                // steps of (2, -4).
                int rayX = FixedMath.div(FixedMath.mul(entY, vx) - FixedMath.mul(entX, vy), vx);
                int ptX = FixedMath.div(FixedMath.mul(vx, tgtY + screenBump) - FixedMath.mul(vx, rayX), vy);
                wallHits[7] = ptX;
                wallHits[8] = tgtY + screenBump;
            }
        }

        // left
        if (entX + vx < tgtX + screenBump) {
            anyBlock = true;
            wallHits[3] = 2;
            if (vx != 0 && vy != 0) {
                int rayX = FixedMath.div(FixedMath.mul(entY, vx) - FixedMath.mul(entX, vy), vx);
                // rayY is the line's y at the wall's x, and ptX works back from it to that same x.
                // Example: start (4, 10), velocity (-8, -2), wall x 0: b = 9, rayY = 9 and ptX =
                // 0.
                int rayY = FixedMath.div(FixedMath.mul(vy, tgtX + screenBump) + FixedMath.mul(vx, rayX), vx);
                int ptX = FixedMath.div(FixedMath.mul(vx, rayY) - FixedMath.mul(vx, rayX), vy);
                wallHits[4] = ptX;
                wallHits[5] = rayY;
            }
        }

        // right
        if (entX + vx > tgtX + tgtW - screenBump) {
            anyBlock = true;
            wallHits[0] = 1;
            if (vx != 0 && vy != 0) {
                int rayX = FixedMath.div(FixedMath.mul(entY, vx) - FixedMath.mul(entX, vy), vx);
                // Same intersection as for the left wall, at the right edge less the margin.
                int rayY = FixedMath.div(FixedMath.mul(vy, tgtX + tgtW - screenBump) + FixedMath.mul(vx, rayX), vx);
                int ptX = FixedMath.div(FixedMath.mul(vx, rayY) - FixedMath.mul(vx, rayX), vy);
                wallHits[1] = ptX;
                wallHits[2] = rayY;
            }
        }

        // bottom
        if (entY + vy > tgtY + tgtH - screenBump) {
            anyBlock = true;
            wallHits[9] = 4;
            // The bottom keeps the start x and uses the board's full bottom edge, without the
            // margin.
            wallHits[10] = entX;
            wallHits[11] = tgtY + tgtH;
        }

        // Keep the hit closest to the start point.
        int dmin = Integer.MAX_VALUE;
        // Squared distances are taken after shifting right by 12, back to pixels. When two walls
        // are crossed in one step, the one nearer the start wins. lastCell is left as it was when
        // no wall was crossed.
        for (int i = 0; i < 4; i++) {
            if (wallHits[i * 3] != 0) {
                int delta1 = entX - wallHits[i * 3 + 1] >> 12;
                int delta2 = entY - wallHits[i * 3 + 2] >> 12;
                int norm = delta1 * delta1 + delta2 * delta2;
                if (norm < dmin) {
                    dmin = norm;
                    lastCell[0] = wallHits[i * 3];
                    lastCell[1] = wallHits[i * 3 + 1];
                    lastCell[2] = wallHits[i * 3 + 2];
                }
            }
        }
        return anyBlock;
    }

    /**
     * Sweeps the move in 16 steps against the walls and the pieces around the
     * path. {@code outBuf} receives the hit code, hit point and struck piece.
     */
    public final boolean findTarget(int posX, int posY, int velX, int velY,
                                    int radius, int tgtX, int tgtY, int tgtW, int tgtH,
                                    int[] outBuf) {
        // Defaults are no piece and no hit code; a wall hit found next can still be replaced by a
        // piece hit in the sweep.
        outBuf[3] = -1;
        outBuf[0] = 0;
        int fixedRadius = radius << 12;
        boolean hit = checkCollision(posX, posY, velX, velY, tgtX << 12, tgtY << 12,
                tgtW << 12, tgtH << 12, 1, outBuf, true);
        // Half the given radius, in pixels.
        int halfRadius = (fixedRadius >> 12) >> 1;
        Creature[] pieces = game.getTiles();

        // Queued entries of type 2 are moved up to queueHead and kept, so the duplicate scan below
        // still skips them, and the other entries are dropped. Afterwards queueHead equals
        // queueSize, and the window collects only this step's new hits.
        if (state2 == 11) {
            // Keep only the queued pieces of type 2.
            for (int i = queueHead; i < queueSize; i++) {
                Creature item = game.getTile(queued[i]);
                if (DataLoader.getDataValue(item.getKind(), 1) == 2) {
                    queued[queueHead] = queued[i];
                    queueHead++;
                }
            }
            queueSize = queueHead;
        }

        // Pieces are tested at 15 points along the step, each 1/16 of the velocity further on.
        // Example: a velocity of 32 pixels per step gives points 2 pixels apart.
        for (int step = 1; step < 16; step++) {
            int spanX = (velX >> 4) * step;
            int spanY = (velY >> 4) * step;
            int found = 0;
            game.screenToCell(posX + spanX >> 12, posY + spanY >> 12, tilePos);
            int count;
            if (cachedCell[0] == tilePos[0] && cachedCell[1] == tilePos[1]) {
                count = nearbyCount;
            } else {
                cachedCell[0] = tilePos[0];
                cachedCell[1] = tilePos[1];
                int cellId;
                // The list holds the cell's occupant, its occupied neighbours and every id in
                // PuzzleBoard's piece order. nearbyIds has room for 14, so beside a full
                // neighbourhood the order list can add at most 7.
                if (tilePos[0] != -1 && tilePos[1] != -1 && (cellId = game.getCell(tilePos[0], tilePos[1])) != -1) {
                    nearbyIds[0] = cellId;
                    found++;
                }
                for (int dir = 0; dir < 6; dir++) {
                    game.neighbourBuf = game.neighbour(tilePos[0], tilePos[1], dir, game.neighbourBuf);
                    if (game.neighbourBuf[0] != -1 && game.neighbourBuf[1] != -1) {
                        int nId;
                        if ((nId = game.getCell(game.neighbourBuf[0], game.neighbourBuf[1])) != -1) {
                            nearbyIds[found] = nId;
                            found++;
                        }
                    }
                }
                for (int e = 0; e < PuzzleBoard.getPieceOrderCount(); e++) {
                    nearbyIds[found] = PuzzleBoard.getPieceOrder()[e];
                    found++;
                }
                count = found;
            }
            nearbyCount = count;

            for (int n = 0; n < nearbyCount; n++) {
                int id = nearbyIds[n];
                Creature other;
                if (!(other = pieces[id]).isActive()) {
                    continue;
                }
                boolean passThrough;
                // Type-2 pieces with column 6 set let shots through while in phase 0.
                if (other.isActive() && DataLoader.getDataValue(other.kind, 6) == 1) {
                    passThrough = DataLoader.getDataValue(other.getKind(), 1) == 2 && other.state2 == 0;
                } else {
                    passThrough = false;
                }
                if (passThrough) {
                    continue;
                }
                boolean skipPortal;
                // Paired pieces are ignored when closed (phase 0), just left, passed on the
                // outward leg while stackDepth is 1 or more, or passed on the return leg while
                // stackDepth is 0 or less. Example: outward with stackDepth 0 the piece is tested;
                // outward with stackDepth 1 it is not.
                if (other.isActive() && other.hasTimer()) {
                    skipPortal = other.state2 == 0 || other.getOwnIndex() == lastTargetId
                            || sideFlag && stackDepth >= 1 || !sideFlag && stackDepth <= 0;
                } else {
                    skipPortal = false;
                }
                // Type-5 pieces are skipped as well.
                if (skipPortal || DataLoader.getDataValue(other.getKind(), 1) == 5) {
                    continue;
                }
                int otherState = other.getState();
                // Skips the shot itself and pieces that are flying, dropping, shaking or dying.
                if (id == ownIndex || otherState == 6 || otherState == 7 || otherState == 2
                        || otherState == 16 || otherState == 1 || otherState == 12) {
                    continue;
                }
                int ox = other.getWorldX();
                int oy = other.getWorldY();
                // Box half-size in pixels: half the shot's radius plus the other piece's counter,
                // or 1 plus counter for a blocker.
                int reach = halfRadius;
                if (other.blocksShots()) {
                    reach = 1;
                }
                if (Math.abs(posX + spanX - ox) < FixedMath.toFixed(reach + other.getCounter())
                        && Math.abs(posY + spanY - oy) < FixedMath.toFixed(reach + other.getCounter())) {
                    // Only a shot not in phase 11 can bounce off a blocker. When the selected
                    // piece is in phase 12 and the blocker is kind 12, the blocker is handled like
                    // any other piece.
                    if (state2 != 11) {
                        Creature selectedPiece = game.getTile(game.getSelectedIndex());
                        boolean bothKind12 = selectedPiece.state2 == 12 && other.getKind() == 12;
                        if (other.blocksShots() && !bothKind12) {
                            outBuf[0] = 11;
                            outBuf[3] = other.getOwnIndex();
                            // Step back until the point is outside the blocker.
                            while (Math.abs(posX + spanX - ox) < FixedMath.toFixed(reach + other.getCounter())
                                    && Math.abs(posY + spanY - oy) < FixedMath.toFixed(reach + other.getCounter())) {
                                spanX = (velX >> 4) * (step - 1);
                                spanY = (velY >> 4) * (step - 1);
                                step--;
                            }
                            // The reported hit point is the last sweep point outside the box.
                            outBuf[1] = posX + spanX;
                            outBuf[2] = posY + spanY;
                            // The bounce code depends on which axis separates the two centres more
                            // and on the direction of travel; codes 5 and 7 reverse dx, and 6 and
                            // 8 reverse dy. Example: a blocker 10 pixels right of and 2 below the
                            // hit point, with the shot moving right, gives 5.
                            int otherX = other.getScreenX();
                            int otherY = other.getScreenY();
                            int hitX = outBuf[1] >> 12;
                            int hitY = outBuf[2] >> 12;
                            int dirY = velY >> 12;
                            int dirX = velX >> 12;
                            int side;
                            if (Math.abs(otherX - hitX) > Math.abs(otherY - hitY)) {
                                if (otherX > hitX) {
                                    side = dirX > 0 ? 5 : dirY > 0 ? 6 : 8;
                                } else if (dirX >= 0) {
                                    side = dirY > 0 ? 6 : 8;
                                } else {
                                    side = 7;
                                }
                            } else if (otherY > hitY) {
                                side = dirY > 0 ? 8 : dirX > 0 ? 5 : 7;
                            } else if (dirY < 0) {
                                side = 6;
                            } else if (dirX > 0) {
                                side = 5;
                            } else {
                                side = 7;
                            }
                            outBuf[0] = side;
                            return true;
                        }
                    }
                    // Circle test in world units against (halfRadius + counter) squared. Example:
                    // halfRadius 4 and counter 8 need the centres closer than 12 pixels.
                    int offX = posX + spanX - ox;
                    int offY = posY + spanY - oy;
                    if (FixedMath.mul(offX, offX) + FixedMath.mul(offY, offY)
                            < FixedMath.toFixed((halfRadius + other.getCounter()) * (halfRadius + other.getCounter()))) {
                        outBuf[0] = 11;
                        outBuf[3] = other.getOwnIndex();
                        outBuf[1] = posX + spanX;
                        outBuf[2] = posY + spanY;
                        // A normal shot stops at the first piece it touches: code 9 if that piece
                        // is a portal that accepts it, otherwise 11 to stick.
                        if (state2 != 11) {
                            if (other.canSelect()) {
                                outBuf[0] = 9;
                            }
                            return true;
                        }
                        // A phase-11 shot keeps sweeping and queues, once each, every counter
                        // piece it touches (column 8 value 0, or 1 without a mate), so one step
                        // can strike several pieces.
                        int counterType = DataLoader.getDataValue(other.getKind(), 8);
                        if (counterType == 0 || counterType == 1 && !other.hasTimer()) {
                            int q = 0;
                            while (q < queueSize && queued[q] != other.getOwnIndex()) {
                                q++;
                            }
                            if (q >= queueSize) {
                                queued[queueSize] = other.getOwnIndex();
                                queueSize++;
                            }
                            hit = true;
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * A piece with column 6 set stops shots; a type-2 piece does so only while not in phase 0.
     */
    private boolean blocksShots() {
        if (isActive() && DataLoader.getDataValue(this.kind, 6) == 1) {
            if (DataLoader.getDataValue(getKind(), 1) == 2) {
                return state2 != 0;
            }
            return true;
        }
        return false;
    }

    /** True iff a shot hitting this piece may pass through it. */
    public final boolean canSelect() {
        // Rejects the piece the shot just left, and the same direction and depth cases that
        // findTarget skips.
        if (getOwnIndex() == lastTargetId) {
            return false;
        }

        // Side-restriction filter.
        if (!sideFlag && stackDepth <= 0) return false;
        if (sideFlag && stackDepth >= 1) return false;

        // Column 8 value 1: open in phase 13 until hitCount exceeds column 4. Value 2: open in
        // phase 13 while delayTimer is below column 4. Value 3: open whenever canRecruit allows.
        // Any other case refuses.
        if (isActive() && hasTimer()) {
            if (DataLoader.getDataValue(this.kind, 8) == 1) {
                int limit = DataLoader.getDataValue(this.kind, 4);
                if (hitCount > limit) {
                    return false;
                }
                return state2 == 13;
            }
            if (DataLoader.getDataValue(this.kind, 8) == 2) {
                int limit = DataLoader.getDataValue(this.kind, 4);
                if (delayTimer >= limit) {
                    return false;
                }
                return state2 == 13;
            }
            if (DataLoader.getDataValue(this.kind, 8) == 3 && canRecruit()) {
                return true;
            }
        }
        return false;
    }

    /** Checks the flight step for hits and reacts to walls and pieces. */
    private void moveAndCollide() {
        // advance has already moved the shot, so the sweep starts one step back to cover that
        // step.
        if (findTarget(worldX - dx, worldY - dy, dx, dy, counter,
                game.boardX, game.boardY, game.boardWidth, game.boardHeight, scratch)) {

            // Any hit except entering a portal makes the last exit usable again.
            if (scratch[0] != 9) {
                lastTargetId = -1;
            }

            // The board counts bounces off type-2 pieces.
            if (scratch[0] == 7 || scratch[0] == 5 || scratch[0] == 6 || scratch[0] == 8) {
                Creature struck = game.getTile(scratch[3]);
                if (DataLoader.getDataValue(struck.getKind(), 1) == 2) {
                    ((BoardBase) game).pieceBounces++;
                }
            }

            // A phase-11 shot on its outward leg (not state 10) ends at any wall instead of
            // bouncing.
            if (state2 == 11 && state != 10) {
                switch (scratch[0]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setCommand(3);
                        return;
                    default:
                        break;
                }
            }

            // Walls: the shot moves to the hit point and reverses the velocity component across
            // that wall. Side walls and the top also notify the board, while the bottom removes
            // the shot.
            switch (scratch[0]) {
                case 1:
                    // right
                    ((BoardBase) game).onBounce();
                    worldX = scratch[1];
                    worldY = scratch[2];
                    dx = -dx;
                    return;
                case 2:
                    // left
                    ((BoardBase) game).onBounce();
                    worldX = scratch[1];
                    worldY = scratch[2];
                    dx = -dx;
                    return;
                case 3:
                    // top
                    ((BoardBase) game).onBounce();
                    worldX = scratch[1];
                    worldY = scratch[2];
                    dy = -dy;
                    return;
                case 4:
                    // bottom
                    setCommand(3);
                    return;

                // Blocker sides: the struck piece registers the hit, then the shot bounces as it
                // would off a wall.
                case 5: {
                    Creature t25 = game.getTile(scratch[3]);
                    t25.onHit(this);
                    worldX = scratch[1];
                    worldY = scratch[2];
                    dx = -dx;
                    return;
                }

                case 6: {
                    Creature t26 = game.getTile(scratch[3]);
                    t26.onHit(this);
                    worldX = scratch[1];
                    worldY = scratch[2];
                    dy = -dy;
                    // A shot with no sideways speed is given 4096 of it, pointing away from its
                    // half of the board. Example: screen x 100 on a board 160 wide is past 80, so
                    // it goes left.
                    if (dx == 0) {
                        dx = 4096;
                        if (getScreenX() > game.boardWidth / 2) {
                            dx = -dx;
                        }
                    }
                    return;
                }

                case 7: {
                    Creature t27 = game.getTile(scratch[3]);
                    t27.onHit(this);
                    worldX = scratch[1];
                    worldY = scratch[2];
                    dx = -dx;
                    return;
                }

                case 8: {
                    Creature t28 = game.getTile(scratch[3]);
                    t28.onHit(this);
                    worldX = scratch[1];
                    worldY = scratch[2];
                    dy = -dy;
                    if (dx == 0) {
                        dx = 4096;
                        if (getScreenX() > game.boardWidth / 2) {
                            dx = -dx;
                        }
                    }
                    return;
                }

                case 9: {
                    // Passing through a paired piece: jump to its mate.
                    Creature paired = game.getTiles()[scratch[3]];
                    // A mate that is the last exit is ignored, so the shot does not jump straight
                    // back.
                    Creature mate = game.getTile(paired.pairId);
                    if (mate.getOwnIndex() == lastTargetId) {
                        return;
                    }
                    // Phase-11 shots pass portals without jumping.
                    switch (state2) {
                        case 11:
                            return;
                        default:
                            // Outward leg: the entry piece counts a hit, the shot appears at the
                            // mate, and its entry point and velocity are pushed for the way back.
                            if (getState() == 1) {
                                paired.onHit(this);
                                ((BoardBase) game).onPlace();
                                setTilePosition(mate.getScreenX(), mate.getScreenY());

                                // Remember where and how the piece entered.
                                stackData[stackDepth][0] = scratch[1];
                                stackData[stackDepth][1] = scratch[2];
                                stackData[stackDepth][2] = dx;
                                stackData[stackDepth][3] = dy;
                                // A zero in slot 4 marks a straight-line entry. A non-zero value
                                // is a pending curve rotation from placeInGrid, and popping it
                                // restarts the fall curve in state 17.
                                stackData[stackDepth][4] = 0;
                                stackDepth++;

                                // Mate kinds 20 and 21 play sound 19, and kinds 25 and 26 play
                                // sound 20, when ((ActiveObject) game).isActive(1) holds.
                                if (((ActiveObject) game).isActive(1)) {
                                    if (mate.getKind() == 21 || mate.getKind() == 20) {
                                        ((SoundPlayer) game).play(19, 0);
                                    }
                                    if (mate.getKind() == 26 || mate.getKind() == 25) {
                                        ((SoundPlayer) game).play(20, 0);
                                    }
                                }
                            } else if (getState() == 10) {
                                // Return leg: the latest entry is popped and the shot leaves from
                                // it with the opposite velocity. A positive curve value restarts
                                // the fall curve in state 17 instead of a straight flight.
                                paired.onHit(this);
                                if (stackDepth > 0) {
                                    stackDepth--;
                                    setPosition(stackData[stackDepth][0], stackData[stackDepth][1]);
                                    if (stackData[stackDepth][4] > 0) {
                                        setMotion(-stackData[stackDepth][2], -stackData[stackDepth][3],
                                                stackData[stackDepth][4], CannonAim.aimRange);
                                        setCommand(17);
                                    } else {
                                        setOffset(-stackData[stackDepth][2], -stackData[stackDepth][3]);
                                    }
                                }
                            }
                            // The shot pauses on arrival, and the mate becomes the exit to skip.
                            lastTargetId = mate.getOwnIndex();
                            waiting = true;
                            GameTimer.start(9);
                            return;
                    }
                }

                case 11: {
                    // Except in phases 11 and 12, the shot settles: it moves to the hit point,
                    // snaps to the nearest free cell and is written into the grid.
                    if (state2 != 11 && state2 != 12) {
                        worldX = scratch[1];
                        worldY = scratch[2];

                        game.nearestFreeCell(getScreenX(), getScreenY(), tilePos);
                        setOrigin(tilePos[0], tilePos[1]);
                        game.setCell(tilePos[0], tilePos[1], ownIndex);
                        game.cellToScreen(tilePos[0], tilePos[1], tileDst);
                        setTilePosition(tileDst[0], tileDst[1]);
                    }

                    Creature t33 = game.getTile(scratch[3]);
                    // Struck special: the shot settles in place, then its group and neighbours are
                    // updated. Kind 14 first resets its idle targets, and the board's moveSerial
                    // is reset.
                    if (DataLoader.getDataValue(t33.getKind(), 1) == 3) {
                        ((BoardBase) game).moveSerial = 0;
                        switch (t33.kind) {
                            case 14:
                                t33.resetIdleTargets();
                                break;
                            default:
                                break;
                        }
                        setCommand(0);
                        moveDir = -1;
                        refreshPath();
                        changeNeighbors();
                        return;
                    }

                    switch (state2) {
                        case 10:
                            // Neighbours take this piece's kind.
                            for (int i2 = 0; i2 < 6; i2++) {
                                game.neighbourBuf = findCell(i2, game.neighbourBuf);
                                int col = game.neighbourBuf[0];
                                int row = game.neighbourBuf[1];
                                int gid;
                                Creature t23;
                                if (col != -1 && row != -1 && (gid = game.getCell(col, row)) != -1
                                        && !(t23 = game.getTiles()[gid]).isDone()) {
                                    int t23Type = DataLoader.getDataValue(t23.getKind(), 1);
                                    if ((t23Type == 0 || t23Type == 1) && t23.getKind() != getKind()) {
                                        t23.setKind(getKind());
                                        t23.effect = new Animation(PuzzleBoard.getCellImages(), 2, true);
                                        t23.effect.setSequence(2, 0, 0, true);
                                        moveDir = -1;
                                        ((BoardBase) game).refreshBoard();
                                    }
                                }
                                // changeNeighbors runs inside the loop, once per direction, so the
                                // neighbours are notified after each recolour.
                                changeNeighbors();
                            }
                            // The shot then leaves the grid and is freed, even when no neighbour
                            // changed.
                            game.removeFromGrid(getOwnIndex());
                            setCommand(0);
                            deactivate(false);
                            return;

                        case 11:
                            // Processes this step's queue window. Type-2 pieces take a hit and
                            // stay on the board; others leave the grid, flying to the cursor if
                            // done or dropping off otherwise. The shot keeps flying.
                            for (int ac1 = queueHead; ac1 < queueSize; ac1++) {
                                Creature queuedPiece = game.getTile(queued[ac1]);
                                if (DataLoader.getDataValue(queuedPiece.getKind(), 1) == 2) {
                                    queuedPiece.onHit(this);
                                } else {
                                    if (queuedPiece.isDone()) {
                                        queuedPiece.launchTo(game.getCursor().getWorldX(),
                                                game.getCursor().getWorldY());
                                    } else {
                                        queuedPiece.setCommand(2);
                                        ((BoardBase) game).showPiece(queuedPiece);
                                    }
                                    game.removeFromGrid(queuedPiece.getOwnIndex());
                                }
                            }
                            return;

                        case 12:
                            // Knock the struck piece out along the pending trajectory.
                            worldX = scratch[1];
                            worldY = scratch[2];
                            // Flag 64 on the shot selects the board's pending curve (state 17);
                            // without it, the struck piece flies back straight with the shot's
                            // negated velocity (state 10). The flag is consumed.
                            game.removeFromGrid(t33.getOwnIndex());
                            t33.setTilePosition(FixedMath.toInt(worldX), FixedMath.toInt(worldY));
                            if (hasFlag(64)) {
                                t33.setMotion(-game.pendingX, -game.pendingY, game.pendingRot, CannonAim.aimRange);
                                clearFlags(64);
                                t33.setCommand(17);
                            } else {
                                t33.setOffset(-dx, -dy);
                                t33.setCommand(10);
                            }
                            // Same follow-up as swapWith: game.markLast gets the index, a linked
                            // piece moves its link, phase 5 ends and a non-done piece goes idle;
                            // then the shot is freed.
                            game.markLast(t33.getOwnIndex());
                            if (t33.hasLinked()) {
                                game.getTile(t33.linkedId).retarget();
                            }
                            if (t33.state2 == 5) {
                                t33.die2();
                            }
                            if (!t33.isDone()) {
                                t33.setPhase(0);
                            }
                            setCommand(0);
                            deactivate(false);
                            return;

                        // Ordinary stick: the shot becomes an idle grid piece and, unless it is
                        // type 3, shakes its neighbours along its direction of travel.
                        default:
                            setCommand(0);
                            if (DataLoader.getDataValue(getKind(), 1) != 3) {
                                // Shake the neighbours in the direction of travel.
                                int vx = FixedMath.toInt(dx);
                                int vy = FixedMath.toInt(dy);
                                // Directions: 0 left, 3 right, 1 and 2 up-left and up-right, 5 and
                                // 4 down-left and down-right. Horizontal wins when the x speed is
                                // more than twice the y speed. Example: vx 3 and vy -1 give 3 (3 >
                                // 2); vx 1 and vy -3 give 2 (1 < 6).
                                moveDir = vx <= 0
                                        ? (vy <= 0
                                                ? (-vx > (-2 * vy) ? 0 : 1)
                                                : (-vx > (2 * vy) ? 0 : 5))
                                        : (vy <= 0
                                                ? (vx > (-2 * vy) ? 3 : 2)
                                                : (vx > (2 * vy) ? 3 : 4));
                                markReach(1, moveDir);
                            }
                            // The group match runs before the neighbours are woken.
                            refreshPath();
                            changeNeighbors();
                            break;
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /** Moves by the current velocity and applies acceleration to dy. */
    public final void advance() {
        // dy gains accel after the move, so the first step uses the starting velocity unchanged.
        worldX += dx;
        worldY += dy;
        dy += accel;
    }

    /** Spreads flag 2 to all connected neighbours. */
    public final void propagateFlag() {
        // Recursive flood: each neighbour gets flag 2 before its own call, which stops the
        // recursion from revisiting it. Type-2 pieces keep the flag but do not pass it on. The
        // recursion depth grows with the size of the connected area.
        if (hasFlag(2)) {
            if (DataLoader.getDataValue(getKind(), 1) == 2) {
                return;
            }
            Creature[] pieces = game.getTiles();
            for (int i2 = 0; i2 < 6; i2++) {
                game.neighbourBuf = game.neighbour(getOriginX(), getOriginY(), i2, game.neighbourBuf);
                int gid;
                if ((gid = game.getCell(game.neighbourBuf[0], game.neighbourBuf[1])) != -1 && !pieces[gid].hasFlag(2)) {
                    pieces[gid].setFlags(2);
                    pieces[gid].propagateFlag();
                }
            }
        }
    }

    /** Collects the connected group of matching pieces; true if it has more than two. */
    private boolean refreshPath() {
        // Except for kind 12, the landing piece is selected first (state 4). For kind 9 the flood
        // runs once for each kind 0 to 8, with the kind set temporarily, so groups of several
        // kinds add up. A flood that added exactly one piece gives that piece back, so a pair does
        // not count as a group.
        PuzzleBoard.clearSelection();
        if (kind != 9 && kind != 12) {
            setCommand(4);
            PuzzleBoard.selectedIds[PuzzleBoard.selectedCount] = ownIndex;
            PuzzleBoard.selectedCount++;
            int ret = markReachable(kind);
            if (ret == 1) {
                game.getTile(PuzzleBoard.selectedIds[PuzzleBoard.selectedCount - 1]).setCommand(0);
                PuzzleBoard.selectedIds[PuzzleBoard.selectedCount - 1] = -1;
                PuzzleBoard.selectedCount--;
            }
        } else if (kind == 9) {
            setCommand(4);
            PuzzleBoard.selectedIds[PuzzleBoard.selectedCount] = ownIndex;
            PuzzleBoard.selectedCount++;
            for (int i = 0; i < 9; i++) {
                setKindOnly(i);
                int ret = markReachable(i);
                if (ret == 1) {
                    game.getTile(PuzzleBoard.selectedIds[PuzzleBoard.selectedCount - 1]).setCommand(0);
                    PuzzleBoard.selectedIds[PuzzleBoard.selectedCount - 1] = -1;
                    PuzzleBoard.selectedCount--;
                }
            }
            setKindOnly(9);
        }
        // More than two selected means a group of at least three. Example: piece plus one
        // neighbour gives ret 1, the neighbour is dropped, the count is 1 and the result false;
        // piece plus two neighbours gives a count of 3 and true.
        if (PuzzleBoard.selectedCount > 2) {
            return true;
        }
        return false;
    }

    /**
     * Visits the six neighbours and then the occupant of this piece's own origin cell.
     */
    private void changeNeighbors() {
        for (int i2 = 0; i2 < 6; i2++) {
            game.neighbourBuf = game.neighbour(getOriginX(), getOriginY(), i2, game.neighbourBuf);
            if (game.neighbourBuf[0] != -1 && game.neighbourBuf[1] != -1) {
                int a2 = game.neighbourBuf[0];
                int b2 = game.neighbourBuf[1];
                int gid;
                if ((gid = game.getCell(a2, b2)) != -1) {
                    changeNeighbor(gid);
                }
            }
        }
        int gid;
        if ((gid = game.getCell(getOriginX(), getOriginY())) != -1) {
            changeNeighbor(gid);
        }
    }

    private void changeNeighbor(int gid) {
        Creature nbr;
        // Only active, idle pieces react.
        if ((nbr = game.getTile(gid)).isActive() && nbr.getState() == 0) {
            int nbrKind = nbr.getKind();
            // Specials: kind 15 advances its marked targets and kind 16 ends its turn, and the
            // board's moveSerial is reset for every type-3 neighbour.
            if (DataLoader.getDataValue(nbr.getKind(), 1) == 3) {
                ((BoardBase) game).moveSerial = 0;
                switch (nbr.kind) {
                    case 15:
                        nbr.advanceMarkedTargets();
                        return;
                    case 16:
                        nbr.endTurn();
                        break;
                    default:
                        break;
                }
                return;
            }
            // Phase-2 and phase-6 pieces of the same kind go idle, or of any kind when this piece
            // is kind 9; a phase-2 one also adds to the board's chargeClears.
            if (nbrKind == kind || kind == 9) {
                if (nbr.state2 == 2) {
                    ((BoardBase) game).chargeClears++;
                    nbr.setPhase(0);
                    return;
                }
            }

            if (nbrKind == kind || kind == 9) {
                if (nbr.state2 == 6) {
                    nbr.setPhase(0);
                    return;
                }
            }

            // Phase-5 pieces go idle whatever their kind and restart their overlay at sequence 0.
            // That overlay comes from upgradeEffect, and this line relies on it being present.
            if (nbr.state2 == 5) {
                nbr.setPhase(0);
                nbr.effect.setSequence(0, 0, 0, true);
                return;
            }
            // Otherwise a linked piece moves its link on.
            if (nbr.hasLinked()) {
                game.getTile(nbr.linkedId).retarget();
            }
        }
    }

    /**
     * Depth-first flood over idle pieces of kindArg or kind 9, skipping phases 2 and 6 and linked
     * pieces. Each accepted piece is set to state 4 before recursing, which takes it out of the
     * idle test, so no piece is added twice. Returns how many pieces this call added, deeper
     * levels included: a chain of self, B and C returns 2.
     */
    private int markReachable(int kindArg) {
        int retmask = 0;
        Creature[] pieces = game.getTiles();
        for (int i2 = 0; i2 < 6; i2++) {
            game.neighbourBuf = game.neighbour(getOriginX(), getOriginY(), i2, game.neighbourBuf);
            if (game.neighbourBuf[0] != -1 && game.neighbourBuf[1] != -1) {
                int a2 = game.neighbourBuf[0];
                int b2 = game.neighbourBuf[1];
                int gid;
                Creature target;
                int kind;
                if ((gid = game.getCell(a2, b2)) != -1 && (target = pieces[gid]).isActive()
                        && target.getState() == 0
                        && ((kind = target.getKind()) == kindArg || kind == 9)) {
                    if (target.state2 != 2 && target.state2 != 6 && !target.hasLinked()) {
                        target.setCommand(4);
                        PuzzleBoard.selectedIds[PuzzleBoard.selectedCount] = gid;
                        PuzzleBoard.selectedCount++;
                        retmask += target.markReachable(kindArg) + 1;
                    }
                }
            }
        }
        return retmask;
    }

    /** Draws the piece, its effect, and connector lines for flagged pieces. */
    public final void paint(Graphics g) {
        // Hidden while inactive or during the portal wait.
        if (!isActive()) {
            return;
        }
        if (waiting) {
            return;
        }

        // Resting and flying pieces draw their sprite; the curve states 8 and 17 draw the falling
        // disc.
        if (state != 8 && state != 17) {
            if (moveDir != -1) {
                switch (moveDir) {
                    case 0:
                        // Ripple offset along the hex direction, phase2 * 2 pixels long. Diagonals
                        // use half of it in x and 86/100 of it in y, close to the cosine and sine
                        // of 60 degrees. Example: phase2 2 in direction 1 gives (-2, -3).
                        shakeX = -phase2 * 2;
                        shakeY = 0;
                        break;
                    case 1:
                        shakeX = -phase2 * 2 / 2;
                        shakeY = -phase2 * 2 * 86 / 100;
                        break;
                    case 2:
                        shakeX = phase2 * 2 / 2;
                        shakeY = -phase2 * 2 * 86 / 100;
                        break;
                    case 3:
                        shakeX = phase2 * 2;
                        shakeY = 0;
                        break;
                    case 4:
                        shakeX = phase2 * 2 / 2;
                        shakeY = phase2 * 2 * 86 / 100;
                        break;
                    case 5:
                        shakeX = -phase2 * 2 / 2;
                        shakeY = phase2 * 2 * 86 / 100;
                        break;
                    default:
                        break;
                }
            }

            if (selected && !blocked) {
                switch (PuzzleBoard.nextInt(6)) {
                    case 0: jitterX--;                                break;
                    case 1: jitterX--; jitterY--;                     break;
                    case 2: jitterX++; jitterY--;                     break;
                    case 3: jitterX++;                                break;
                    case 4: jitterX++; jitterY++;                     break;
                    case 5: jitterX--; jitterY++;                     break;
                    default:                                          break;
                }
            }
            // Shake replaces the wobble with nextInt(2 * shakeTimer) minus shakeTimer on each
            // axis, and the range shrinks by one each frame.
            if (shakeTimer > 0) {
                jitterX = PuzzleBoard.nextInt(2 * shakeTimer) - shakeTimer;
                jitterY = PuzzleBoard.nextInt(2 * shakeTimer) - shakeTimer;
                shakeTimer--;
            }

            if (sprite != null) {
                int x = getScreenX() + shakeX + jitterX;
                // The board's freeze timer lifts the sprite, as chosen by getHeightOffset; the
                // overlay gets the same lift but no shake.
                int y = getScreenY() + shakeY + jitterY - getHeightOffset();
                sprite.draw(g, x, y);
            }
            if (effect != null) {
                effect.draw(g, getScreenX(), getScreenY() - getHeightOffset());
            }
            jitterX = 0;
            jitterY = 0;
        } else {
            switch (state) {
                case 12:
                    if (sprite != null) {
                        int x = getScreenX() + shakeX + jitterX;
                        int y = getScreenY() + shakeY + jitterY - getHeightOffset();
                        sprite.draw(g, x, y);
                    }
                    break;
                default: {
                    // Falling piece: a spinning two-coloured disc under a frame that grows with the fall.
                    SpriteFrames f = BaseScreen.ballSheet;
                    // Size step 0 to 6 from fallFrames relative to CannonAim.height. Example: at
                    // half the height the value is 3.5 before conversion to an integer. fid picks
                    // one of three frames per size, and the larger side of the box that
                    // findSpriteEntry returns sets the disc's diameter.
                    int cell = FixedMath.toInt(FixedMath.div(fallFrames * 7, CannonAim.height));
                    cell = cell >= 6 ? 6 : cell;
                    cell = cell < 0 ? 0 : cell;
                    int fid = cell * 3 + frameIndex;
                    int[] hitBox = new int[4];
                    f.findSpriteEntry(hitBox, fid + 0, cell + 21);
                    int shadowX = hitBox[2];
                    int shadowY = hitBox[3];
                    int rad = shadowX >= shadowY ? shadowX / 2 : shadowY / 2;
                    int topCol = 0;
                    int bottomCol = 0;
                    // The four colour phases swap the top and bottom halves in turn, one phase per
                    // paint, so the disc appears to spin.
                    switch (colorPhase) {
                        case 0:
                            topCol = altColorTable[this.kind][0];
                            bottomCol = altColorTable[this.kind][1];
                            break;
                        case 1:
                            topCol = altColorTable[this.kind][1];
                            bottomCol = altColorTable[this.kind][1];
                            break;
                        case 2:
                            topCol = altColorTable[this.kind][1];
                            bottomCol = altColorTable[this.kind][0];
                            break;
                        case 3:
                            topCol = altColorTable[this.kind][0];
                            bottomCol = altColorTable[this.kind][0];
                            break;
                        default:
                            break;
                    }
                    g.setColor(topCol);
                    // MIDP arc angles run counter-clockwise from three o'clock, so 0 to 180 is the
                    // upper half and 180 to 360 the lower half.
                    g.fillArc(getScreenX() - rad, getScreenY() - rad, rad * 2, rad * 2, 0, 180);
                    g.setColor(bottomCol);
                    g.fillArc(getScreenX() - rad, getScreenY() - rad, rad * 2, rad * 2, 180, 180);
                    colorPhase++;
                    colorPhase %= 4;
                    f.render(g, fid, -1, getScreenX(), getScreenY());
                    jitterX = 0;
                    jitterY = 0;
                    frameIndex++;
                    frameIndex %= 3;
                    break;
                }
            }
        }

        // A flag-32 piece draws guide lines to every flag-16 piece.
        if (hasFlag(32)) {
            Creature[] others = game.getTiles();
            for (int i = 0; i < others.length; i++) {
                if (others[i].hasFlag(16)) {
                    PuzzleBoard.drawGuideLine(g,
                            getScreenX(), getScreenY(),
                            others[i].getScreenX(), others[i].getScreenY(),
                            43775, 255);
                }
            }
        }

        // The selected piece with flag 4 draws lines to every flag-8 piece.
        if (ownIndex == game.getSelectedIndex() && hasFlag(4)) {
            Creature[] pieces = game.getTiles();
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i].hasFlag(8)) {
                    g.setColor(16711680);
                    g.drawLine(getScreenX(), getScreenY(),
                            pieces[i].getScreenX(), pieces[i].getScreenY());
                }
            }
        }
    }

    private int getHeightOffset() {
        // Type-2 pieces and shaking pieces (states 6 and 7) ignore the freeze timer lift.
        if (DataLoader.getDataValue(getKind(), 1) != 2 && getState() != 6 && getState() != 7) {
            return game.getFreezeTimer();
        }
        return 0;
    }

    /** Sets the velocity. */
    public final void setOffset(int offX, int offY) {
        dx = offX;
        dy = offY;
    }

    /**
     * Velocity plus this piece's own acceleration for advance; unlike setMotion, it leaves the
     * shared curve alone.
     */
    private void setVelocity(int dxv, int dyv, int accelV) {
        setOffset(dxv, dyv);
        accel = accelV;
    }

    /** Velocity plus the shared fall curve used by {@link #applyGravity()}. */
    public final void setMotion(int dx, int dy, int aF, int gG) {
        // gravity and decel are static, so this call changes the curve for every piece that uses
        // applyGravity; fallFrames restarts at 0.
        this.dx = dx;
        this.dy = dy;
        gravity = aF;
        decel = gG;
        fallFrames = 0;
    }

    public final int getDx() {
        return dx;
    }

    public final int getDy() {
        return dy;
    }

    public static int getFallFrames() {
        return fallFrames;
    }

    // Sends the other piece flying along the pending trajectory and consumes this shot.
    private void swapWith(Creature other) {
        // The other piece leaves the grid first, then flies off on the negated pending trajectory
        // in state 17. This shot is freed afterwards and does not settle.
        int idx = other.getOwnIndex();
        game.removeFromGrid(idx);
        other.setMotion(-game.pendingX, -game.pendingY, game.pendingRot, CannonAim.aimRange);
        other.setCommand(17);
        game.markLast(idx);
        if (other.hasLinked()) {
            game.getTile(other.linkedId).retarget();
        }
        if (other.state2 == 5) {
            other.die2();
        }
        if (!other.isDone()) {
            other.setPhase(0);
        }
        setCommand(0);
        deactivate(false);
    }

    /** Moves along the fall curve; the last step is cut short at the curve's end. */
    public final void applyGravity() {
        // A full step is taken while fallFrames stays at or above zero. Otherwise only the
        // fraction fallFrames / -gravity of the step is taken, landing at the curve's end, and
        // fallFrames becomes -1. Example: fallFrames 2 and gravity -4 move half a step.
        if (fallFrames + gravity >= 0) {
            worldX += dx;
            worldY += dy;
            fallFrames += gravity;
            gravity -= decel;
            return;
        }
        int b = FixedMath.div(fallFrames, -gravity);
        worldX += FixedMath.mul(dx, b);
        worldY += FixedMath.mul(dy, b);
        fallFrames = -1;
    }

    /**
     * Places the piece into the grid at its current position (or the nearest
     * free neighbour cell). With {@code dontDie} the board is not changed.
     */
    public final boolean placeInGrid(boolean dontDie) {
        // Above the board top the piece falls away in state 16.
        if (getScreenY() < game.boardY) {
            if (!dontDie) {
                setCommand(16);
            }
            return false;
        }

        // Cell and centre under the piece; the portal test below measures from that centre.
        game.screenToCell(getScreenX(), getScreenY(), tilePos);
        int col = tilePos[0];
        int row = tilePos[1];
        game.cellToScreen(tilePos[0], tilePos[1], tileDst);
        int mateXTmp = tileDst[0];
        int mateYTmp = tileDst[1];
        for (int i2 = 0; i2 < game.getTiles().length; i2++) {
            Creature mateT = game.getTile(i2);
            // Open portals (type 2 in phase 13) near the landing cell's centre: the squared
            // distance is compared with the sum of the two squared counters. Example: counters 10
            // and 8 allow up to 164, about 12.8 pixels.
            if (DataLoader.getDataValue(mateT.getKind(), 1) == 2 && mateT.state2 == 13) {
                int rr = mateT.getCounter() * mateT.getCounter() + getCounter() * getCounter();
                int d2x = mateXTmp - mateT.getScreenX();
                int d2y = mateYTmp - mateT.getScreenY();
                if (d2x * d2x + d2y * d2y < rr) {
                    if (!dontDie) {
                        // An accepting portal pushes the entry with the board's pending
                        // trajectory, sends the piece out of the mate in state 1 and marks the
                        // mate as the last exit; a blocking one drops the piece instead. With
                        // dontDie the method only reports false.
                        if (mateT.canSelect()) {
                            // Save the entry point for the return trip.
                            stackData[stackDepth][0] = getWorldX();
                            stackData[stackDepth][1] = getWorldY();
                            stackData[stackDepth][2] = game.pendingX;
                            stackData[stackDepth][3] = game.pendingY;
                            stackData[stackDepth][4] = game.pendingRot;
                            stackDepth++;
                            ((BoardBase) game).onPlace();
                            Creature mateTTmp = game.getTile(mateT.pairId);
                            setTilePosition(mateTTmp.getScreenX(), mateTTmp.getScreenY());
                            lastTargetId = mateT.pairId;
                            setCommand(1);
                            mateT.onHit(this);
                            if (((ActiveObject) game).isActive(1)) {
                                if (mateTTmp.getKind() == 21 || mateTTmp.getKind() == 20) {
                                    ((SoundPlayer) game).play(19, 0);
                                }
                                if (mateTTmp.getKind() == 26 || mateTTmp.getKind() == 25) {
                                    ((SoundPlayer) game).play(20, 0);
                                }
                            }
                        } else if (mateT.blocksShots()) {
                            setCommand(16);
                            mateT.onHit(this);
                        }
                    }
                    return false;
                }
            }
            // A special within its counter of the piece stops placement; kind 13 reacts through
            // onTouch.
            if (!dontDie && DataLoader.getDataValue(mateT.getKind(), 1) == 3) {
                int d2x = getScreenX() - mateT.getScreenX();
                int d2y = getScreenY() - mateT.getScreenY();
                if (d2x * d2x + d2y * d2y < mateT.getCounter() * mateT.getCounter()) {
                    ((BoardBase) game).moveSerial = 0;
                    switch (mateT.kind) {
                        case 13:
                            mateT.onTouch(this);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            }
        }

        // Free cell: the piece snaps to it and, unless only probing, writes itself into the grid;
        // the group match runs in both cases.
        if (game.getCell(col, row) == -1) {
            setOrigin(col, row);
            setTilePosition(mateXTmp, mateYTmp);
            if (!dontDie) {
                game.setCell(col, row, ownIndex);
            }
            setCommand(0);
            refreshPath();
            if (!dontDie) {
                changeNeighbors();
            }
            return true;
        }

        // Cell taken: use the closest free neighbour cell.
        int foundx = 0;
        int foundy = 0;
        int bestSq = Integer.MAX_VALUE;
        int centerX = getScreenX();
        int centerY = getScreenY();
        int bestX = centerX;
        int bestY = centerY;
        for (int i2 = 0; i2 < 6; i2++) {
            game.neighbourBuf = game.neighbour(col, row, i2, game.neighbourBuf);
            int mateX = game.neighbourBuf[0];
            int mateY = game.neighbourBuf[1];
            if (mateX != -1 && mateY != -1 && game.getCell(mateX, mateY) == -1) {
                game.cellToScreen(mateX, mateY, tileDst);
                int mCX = tileDst[0];
                int mCY = tileDst[1];
                int distSq = (mCX - centerX) * (mCX - centerX) + (mCY - centerY) * (mCY - centerY);
                // Only neighbours whose centre lies within 20 pixels (squared 400) qualify.
                // Example: 12 across and 15 down gives 369 and is allowed; 16 and 16 gives 512 and
                // is not.
                if (distSq < bestSq && distSq < 400) {
                    bestSq = distSq;
                    foundx = mateX;
                    foundy = mateY;
                    bestX = mCX;
                    bestY = mCY;
                }
            }
        }

        // No free neighbour: the piece is tested for a group at the occupied cell's centre without
        // being written into the grid. Without a group, the occupant is notified and the piece
        // falls away; with one, only the occupant is notified. Either way the piece returns to
        // where it was drawn.
        if (bestSq == Integer.MAX_VALUE) {
            game.cellToScreen(col, row, tileDst);
            setTilePosition(tileDst[0], tileDst[1]);
            setOrigin(col, row);
            setCommand(0);
            if (!refreshPath()) {
                if (!dontDie) {
                    changeNeighbor(game.getCell(getOriginX(), getOriginY()));
                    setCommand(16);
                }
                setTilePosition(centerX, centerY);
                return false;
            }
            if (!dontDie) {
                changeNeighbor(game.getCell(getOriginX(), getOriginY()));
            }
            setTilePosition(centerX, centerY);
            return true;
        }

        // Nearest free neighbour found: snap, register unless probing, then run the group match
        // and neighbour update as for a free cell.
        setTilePosition(bestX, bestY);
        setOrigin(foundx, foundy);
        if (!dontDie) {
            game.setCell(foundx, foundy, ownIndex);
        }
        setCommand(0);
        refreshPath();
        if (!dontDie) {
            changeNeighbors();
        }
        return true;
    }

    /** Second colour of this piece's kind. */
    public final int getSecondColor() {
        // Kinds past the table use its last row.
        if (kind >= colorTable.length) {
            return colorTable[colorTable.length - 1][1];
        }
        return colorTable[kind][1];
    }

    /** First entry of this piece's kind in the pair index table. */
    public final int getPairIndex() {
        if (kind >= pairIndexTable.length) {
            return pairIndexTable[pairIndexTable.length - 1][0];
        }
        return pairIndexTable[kind][0];
    }

    /**
     * Neighbour in direction alt of this piece's origin cell, so the origin must already be
     * current.
     */
    private int[] findCell(int alt, int[] out) {
        return game.neighbour(originX, originY, alt, out);
    }

    // Starts the shake on neighbours, spreading outward {@code speed} rings.
    private void markReach(int speed, int dir) {
        // Each ring gets phase2 = speed + 1, so nearer rings shake longer. Pieces already shaking,
        // and types 2 and 3, are skipped, which also keeps the recursion from turning back.
        // moveAndCollide passes speed 1, which shakes one ring.
        if (speed == 0) {
            return;
        }

        for (int i = 0; i < 6; i++) {
            game.neighbourBuf = findCell(i, game.neighbourBuf);
            int gid;
            Creature nbr;
            if (game.neighbourBuf[0] != -1 && game.neighbourBuf[1] != -1
                    && (gid = game.getCell(game.neighbourBuf[0], game.neighbourBuf[1])) != -1
                    && (nbr = game.getTiles()[gid]).moveDir == -1) {
                if (DataLoader.getDataValue(nbr.getKind(), 1) != 2
                        && DataLoader.getDataValue(nbr.getKind(), 1) != 3) {
                    nbr.moveDir = dir;
                    nbr.phase2 = speed + 1;
                    nbr.markReach(speed - 1, dir);
                }
            }
        }
    }

    /** Tag as selected (no blocked). */
    public final void select() {
        selected = true;
        blocked = false;
    }

    /** Clear selected + blocked. */
    public final void deselect() {
        selected = false;
        blocked = false;
    }

    public final void setAim(int x, int y) {
        aimX = x;
        aimY = y;
    }

    public final int getState2() {
        return state2;
    }

    /**
     * Sets the phase and plays it through playAnim, without the extra pass that setPhase makes.
     */
    public final void setStateAt(int phase, int duration) {
        state2 = phase;
        playAnim(state2, 0);
    }

    /**
     * A paired piece entering phase 13 plays it with count 1. A sequence without frames falls back
     * to sequence 0. Nothing changes once die has cleared spriteReady.
     */
    private void playAnim(int seq, int count) {
        if (spriteReady) {
            if (hasTimer() && seq == 13) {
                count = 1;
            }
            sprite.setSequence(seq, count, 0, true);
            if (sprite.getFrame() <= 0) {
                sprite.setSequence(0, count, 0, true);
            }
        }
    }

    /**
     * The previous phase is passed on, but playAnimInternal replaces that count.
     */
    public final void setPhase(int phase) {
        int previous = state2;
        state2 = phase;
        playAnimInternal(state2, previous);
    }

    private void playAnimInternal(int seq, int count) {
        // When the sprite is ready, the sequence is set with count 1 and playAnim repeats it with
        // count 1; when it is not, both do nothing.
        count = 0;
        if (spriteReady) {
            count = 1;
            sprite.setSequence(seq, 1, 0, true);
            if (sprite.getFrame() <= 0) {
                sprite.setSequence(0, 1, 0, true);
            }
        }
        playAnim(seq, count);
    }

    /** Start death animation. */
    public final void die() {
        // Type-2 counters (column 8 value 1) add to the board's counterKills.
        if (DataLoader.getDataValue(getKind(), 1) == 2) {
            if (DataLoader.getDataValue(this.kind, 8) == 1) {
                ((BoardBase) game).counterKills++;
            }
            if (getKind() == 23) {
                // Takes nearby idle pieces with it.
                int r = getCounter() + 30;
                int rSq = r * r;
                Creature[] ts = game.getTiles();
                for (int i2 = 0; i2 < ts.length; i2++) {
                    Creature t = ts[i2];
                    int re = DataLoader.getDataValue(t.getKind(), 1);
                    int ddx = getScreenX() - t.getScreenX();
                    int ddy = getScreenY() - t.getScreenY();
                    // Idle pieces of types 0, 1 and 4 within counter + 30 pixels leave the grid
                    // and die too. Example: counter 10 reaches 40 pixels (squared 1600). This
                    // piece is type 2 and is not caught.
                    if (t.isActive() && (re == 0 || re == 4 || re == 1) && t.getState() == 0
                            && ddx * ddx + ddy * ddy < rSq) {
                        game.removeFromGrid(i2);
                        t.die();
                    }
                }
            }
            switch (this.kind) {
                case 17:
                case 22:
                case 23:
                case 24:
                    if (((ActiveObject) game).isActive(1)) {
                        ((SoundPlayer) game).play(17, 0);
                    }
                    break;
                default:
                    break;
            }
        }

        // A linked type-5 piece dies with this one; hasLinked is false for type-5 pieces, so the
        // chain stops there.
        if (hasLinked()) {
            game.getTile(linkedId).die();
        }
        // The death sheet comes from column 3, or the cell images are used when an overlay was
        // showing, and the overlay is dropped.
        if (effect == null) {
            int seq = DataLoader.getDataValue(this.kind, 3);
            sprite = new Animation(BaseScreen.bgSheets[seq], 0, true);
        } else {
            effect = null;
            sprite = new Animation(PuzzleBoard.getCellImages(), 0, true);
        }
        sprite.setSequence(0, 0, 0, true);
        // With spriteReady false, phase changes cannot replace the death sequence; state 12 frees
        // the piece once it finishes.
        spriteReady = false;
        game.emitParticles(0, this.kind, getScreenX(), getScreenY());
        setCommand(12);
    }

    /** Launch this unit toward the given world coordinates (death arc). */
    public final void launchTo(int wx, int wy) {
        // Starts 3 pixels per step upward with accel 4096. apex is the step count t that solves
        // t*t/2 - 3t = drop, that is t = 3 + sqrt(2*drop + 9), and vx covers the horizontal gap in
        // that many steps. Example: drop 40 and gap 50 give t = 3 + sqrt(89), about 12.4, and vx
        // about 4.
        int s = getWorldX() <= wx ? 1 : -1;
        int jy = -FixedMath.toFixed(3);
        int apex = -jy + FixedMath.sqrt(2 * (wy - getWorldY()) + FixedMath.mul(jy, jy));
        int vx = s * FixedMath.div(Math.abs(wx - getWorldX()), apex);
        setCommand(9);
        setVelocity(vx, jy, 4096);
    }

    /** Type column of this piece's kind. */
    public final int getStateKind() {
        return DataLoader.getDataValue(getKind(), 1);
    }

    /** True if this piece comes with a paired mate. */
    private boolean hasTimer() {
        // Column 7 value 1 also makes tick close the mate along with this piece.
        if (DataLoader.getDataValue(this.kind, 7) != 2 && DataLoader.getDataValue(this.kind, 7) != 1) {
            return false;
        }
        return true;
    }

    /**
     * Kind 9 counts as done; otherwise only type-0 pieces in phases 7 to 12 do. When knocked out,
     * done pieces are launched to the cursor rather than killed, and on landing they act on their
     * cell according to their phase.
     */
    public final boolean isDone() {
        switch (getKind()) {
            case 9:
                return true;
            default:
                if (getStateKind() != 0) {
                    return false;
                }
                switch (state2) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        return true;
                    default:
                        return false;
                }
        }
    }

    /** True if a kind is one of the special pieces. */
    public static boolean isSpecial(int kind) {
        if (kind != 16 && kind != 14 && kind != 13 && kind != 15) {
            return false;
        }
        return true;
    }

    /** Per-turn update of timed and special pieces. */
    public final void tick() {
        // Type-3 specials run their per-turn handler by kind and nothing else.
        if (isActive()) {
            if (getStateKind() == 3) {
                switch (this.kind) {
                    case 13:
                        onTick();
                        return;
                    case 14:
                        updateSequence();
                        break;
                    case 15:
                        updateBehavior();
                        return;
                    case 16:
                        updateTurn();
                        return;
                    default:
                        break;
                }
                return;
            }
            // Timed pieces (column 8 value 2) stay closed for column-5 turns, then open in phase
            // 13 if canRecruit allows, for column-4 turns. Example: column 4 = 3 and column 5 = 2
            // give two turns closed and three open. With column 5 at 0, column 9 value 1 kills the
            // piece and its mate, and value 2 closes it.
            if (DataLoader.getDataValue(this.kind, 8) == 2) {
                delayTimer++;
                int recruitDelay = DataLoader.getDataValue(this.kind, 4);
                int recoveryTime = DataLoader.getDataValue(this.kind, 5);
                if (state2 == 0 && delayTimer >= recoveryTime && canRecruit()) {
                    setPhase(13);
                    delayTimer = 0;
                } else if (state2 == 13 && delayTimer >= recruitDelay) {
                    if (recoveryTime > 0) {
                        setPhase(0);
                        if (DataLoader.getDataValue(this.kind, 7) == 1) {
                            game.getTile(pairId).setPhase(0);
                        }
                        delayTimer = 0;
                    } else if (DataLoader.getDataValue(this.kind, 9) == 1) {
                        die();
                        if (hasTimer()) {
                            game.getTile(pairId).die();
                        }
                    } else if (DataLoader.getDataValue(this.kind, 9) == 2) {
                        setPhase(0);
                    }
                }
            }
            // Every non-special active piece also runs the open or closed check in updateCooldown
            // each turn.
            updateCooldown();
        }
    }

    public final void updateCooldown() {
        // Only type-2 pieces are handled.
        if (getStateKind() != 2) {
            return;
        }

        // A paired piece opens only together with its mate, when both may. An unpaired counter
        // (column 8 value 1) opens while hitCount is below column 4.
        if (canRecruit()) {
            if (hasTimer()) {
                Creature t = game.getTile(pairId);
                if (t.canRecruit()) {
                    t.setPhase(13);
                    setPhase(13);
                }
                return;
            }
            if (state2 != 13 && DataLoader.getDataValue(this.kind, 8) == 1) {
                int recruitDelay = DataLoader.getDataValue(this.kind, 4);
                if (hitCount < recruitDelay) {
                    setPhase(13);
                }
            }
        } else {
            // When it may not open, it closes along with its mate; a timed piece (column 8 value
            // 2) also dies with its mate if column 9 is 1.
            setPhase(0);
            if (hasTimer()) {
                game.getTile(pairId).setPhase(0);
            }
            if (DataLoader.getDataValue(this.kind, 8) == 2) {
                if (DataLoader.getDataValue(this.kind, 9) == 1) {
                    die();
                    if (hasTimer()) {
                        game.getTile(pairId).die();
                    }
                } else if (DataLoader.getDataValue(this.kind, 9) == 2) {
                    setPhase(0);
                }
            }
        }
    }

    // Counts a hit by a shot; on reaching the limit may spawn a piece and end this one.
    private void onHit(Creature shot) {
        // Only counters (column 8 value 1) react. A paired counter counts only on the outward leg
        // and adds each hit to its mate as well, so both counts rise together.
        if (DataLoader.getDataValue(this.kind, 8) == 1) {
            int limit = DataLoader.getDataValue(this.kind, 4);
            if (hasTimer()) {
                if (sideFlag) {
                    hitCount++;
                    game.getTile(pairId).hitCount++;
                }
            } else {
                hitCount++;
            }
            // At the limit: an optional spawn launched to the cursor (hitCount restarts at 0), the
            // shot consumed if column 11 is 1, then column 9 decides, with 1 killing this piece
            // and its mate and 2 closing it. Example: with limit 3 and aimX set, the third hit
            // spawns and resets the count.
            if (hitCount >= limit) {
                if (aimX != -1) {
                    int spawnedId = game.findIndex(aimX, getScreenX(), getScreenY(), 0);
                    Creature spawned = game.getTile(spawnedId);
                    spawned.setPhase(aimY);
                    spawned.launchTo(game.getCursor().getWorldX(), game.getCursor().getWorldY());
                    hitCount = 0;
                }
                if (DataLoader.getDataValue(this.kind, 11) == 1) {
                    shot.deactivate(false);
                    shot.setCommand(0);
                }
                if (DataLoader.getDataValue(this.kind, 9) == 1) {
                    die();
                    if (hasTimer()) {
                        game.getTile(pairId).die();
                        return;
                    }
                } else if (DataLoader.getDataValue(this.kind, 9) == 2) {
                    setPhase(0);
                    return;
                }
            } else {
                // Below the limit, kinds 17, 22 and 24 play sound 18.
                switch (this.kind) {
                    case 17:
                    case 22:
                    case 24:
                        if (((ActiveObject) game).isActive(1)) {
                            ((SoundPlayer) game).play(18, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Moves the link to another random idle piece, or dies when out of retries.
    private void retarget() {
        // retries drops before the test, so after setRetry the link moves twice and the third call
        // kills this piece.
        retries--;
        if (retries > 0) {
            int t = -1;
            boolean anyCandidate = false;
            // The random loop below starts only after this scan has found a candidate, so it can
            // end.
            for (int i2 = 0; i2 < game.getTiles().length; i2++) {
                if (game.getTile(i2).isActive() && game.getTile(i2).getStateKind() == 0
                        && game.getTile(i2).getState() == 0 && !game.getTile(i2).hasLinked()
                        && i2 != ownIndex && i2 != linkedId) {
                    anyCandidate = true;
                    break;
                }
            }
            if (!anyCandidate) {
                return;
            }
            while (t == -1) {
                // The absolute value of the remainder keeps the index between 0 and length - 1.
                int i2 = Math.abs(game.getRandom().nextInt() % game.getTiles().length);
                if (game.getTile(i2).isActive() && game.getTile(i2).getStateKind() == 0
                        && game.getTile(i2).getState() == 0 && !game.getTile(i2).hasLinked()
                        && i2 != ownIndex && i2 != linkedId) {
                    t = i2;
                }
            }
            Creature newTarget = game.getTile(t);
            // The old target forgets the link, the new one points back, and this piece glides to
            // it in state 13.
            game.getTile(linkedId).linkedId = -1;
            linkedId = t;
            newTarget.linkedId = ownIndex;
            setCommand(13);
            return;
        }
        // Out of retries: the target forgets the link, the board unpins this piece and it dies.
        game.getTile(linkedId).linkedId = -1;
        game.unpinPiece(getOwnIndex());
        die();
    }

    /**
     * Only type 2 qualifies. Outside mode 1, the piece, and its mate if paired, must lie fully
     * below the board top. Its cell must be empty and every occupied neighbour must share its
     * kind; one neighbour of a different kind keeps it closed.
     */
    private boolean canRecruit() {
        if (getStateKind() != 2) {
            return false;
        }
        if (game.mode != 1) {
            if (getScreenY() - getCounter() < game.boardY) {
                return false;
            }
            Creature mate;
            if (hasTimer() && (mate = game.getTile(pairId)).getScreenY() - mate.getCounter() < game.boardY) {
                return false;
            }
        }
        int[] cc = new int[2];
        game.screenToCell(getScreenX(), getScreenY(), cc);
        if (game.getCell(cc[0], cc[1]) != -1) {
            return false;
        }
        for (int i2 = 0; i2 < 6; i2++) {
            game.neighbourBuf = findCell(i2, game.neighbourBuf);
            int gid;
            if (game.neighbourBuf[0] != -1 && game.neighbourBuf[1] != -1
                    && (gid = game.getCell(game.neighbourBuf[0], game.neighbourBuf[1])) != -1
                    && getKind() != game.getTile(gid).getKind()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as one of the six neighbour cells of the origin is occupied.
     */
    public final boolean hasNeighbor() {
        for (int i = 0; i < 6; i++) {
            game.neighbourBuf = findCell(i, game.neighbourBuf);
            if (game.getCell(game.neighbourBuf[0], game.neighbourBuf[1]) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Non-special phase-5 pieces get an overlay in sequence 1, created only when none exists.
     */
    public final void upgradeEffect() {
        if (getStateKind() != 3) {
            if (state2 == 5 && effect == null) {
                effect = new Animation(PuzzleBoard.getCellImages(), 1, true);
            }
        }
    }

    public final int getTargetId() {
        return linkedId;
    }

    public final void setTarget(int mid) {
        linkedId = mid;
    }

    /**
     * A type-5 piece never reports a link; others report one only when the linked piece is type 5.
     */
    public final boolean hasLinked() {
        if (getStateKind() == 5) {
            return false;
        }
        if (linkedId != -1) {
            if (game.getTile(linkedId).getStateKind() == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * retries starts at 3 whatever value is passed in.
     */
    public final void setRetry(int mid) {
        retries = 3;
    }

    /**
     * Ends phase 5 by going idle and dropping the overlay.
     */
    private void die2() {
        setPhase(0);
        effect = null;
    }

    public final Animation getAnimation() {
        return sprite;
    }
}
