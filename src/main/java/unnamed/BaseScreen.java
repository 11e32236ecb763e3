/*
 * Runs one puzzle level as a state machine kept in state2: onTick enters a state and prepares its
 * soft-key labels and data, tickGame advances it each frame, paintState draws it, and
 * handlePointer turns touches into keys or board input. The states lead from level start through
 * an optional tutorial or paged text into play, then to the level-end screens, a results page and
 * a scrolling icon overlay, or out again through ValueStack calls. The code casts this to
 * PuzzleBoard, OptionMenu, ValueStack, TextScreenData, MessageBox, SoundPlayer and SizedDisplay,
 * so the concrete object must be all of them. Resources come in through loadGameStep and
 * loadAssets and go out through unloadAssets, while stopTimers and startTimers pause and resume
 * the level's play timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends PageSelector {
    /**
     * Current state, changed only by onTick: 0 starts the level, 1 shows tutorial steps or paged
     * text, 2 is play, 3 and 4 are the level-end screens drawn by drawLevelEnd with true and
     * false, 5 is results, 6 is the scrolling overlay. tickGame, paintState and handlePointer all
     * dispatch on it.
     */
    private int state2;
    /**
     * Tutorial steps indexed by level, each step {iconSheet frame, text id, corner 0 to 3 where
     * icon and bubble sit}. A null row means the level has no tutorial; row 0 is empty because
     * levels 0 and 45 show paged text instead. Rows reach index 44, so level 45 always fails the
     * length test in tickGame.
     */
    private static int[][][] layoutTable = {new int[0][], {{3, 131261, 0}, {6, 131262, 3}, {3, 131263, 0}, {1, 131264, 2}}, {{6, 131265, 3}, {3, 131266, 0}, {6, 131267, 3}}, null, {{7, 131268, 0}, {2, 131269, 3}, {4, 131270, 2}}, {{6, 131271, 0}, {3, 131272, 3}}, {{3, 131273, 0}, {6, 131274, 3}}, null, {{1, 131275, 0}, {6, 131276, 3}}, {{3, 131277, 0}, {6, 131278, 3}, {1, 131279, 3}}, {{6, 131280, 0}, {1, 131281, 3}, {3, 131282, 3}}, null, {{2, 131283, 0}, {7, 131284, 3}, {4, 131285, 2}}, {{2, 131286, 0}, {8, 131287, 3}}, {{6, 131288, 0}, {3, 131289, 3}}, null, {{6, 131290, 0}, {3, 131291, 3}, {1, 131292, 2}, {6, 131293, 0}}, {{6, 131294, 0}, {4, 131295, 3}, {3, 131296, 2}, {1, 131297, 0}, {4, 131298, 3}}, {{6, 131299, 0}, {3, 131300, 3}}, {{2, 131301, 0}, {4, 131302, 3}}, null, null, null, {{2, 131303, 0}, {4, 131304, 3}, {7, 131305, 2}}, null, {{4, 131306, 0}, {6, 131307, 3}, {3, 131308, 2}}, null, null, {{4, 131309, 0}}, {{0, 131310, 0}, {3, 131311, 3}, {6, 131312, 2}, {0, 131313, 0}}, {{3, 131314, 0}, {7, 131315, 3}, {2, 131316, 2}}, null, null, null, null, {{6, 131317, 0}}, null, {{3, 131318, 0}, {8, 131319, 3}}, null, {{4, 131320, 0}, {8, 131321, 3}}, null, null, null, {{7, 131322, 0}, {3, 131323, 3}}, {{7, 131324, 0}, {3, 131325, 3}, {6, 131326, 2}}};
    /**
     * In state 1, the current step (row index into the level's layoutTable row) or, for levels 0
     * and 45, the current text page; onTick(1) resets it to 0.
     */
    private int stepIndex;
    /**
     * Frames are indexed by layoutTable column 0 in the tutorial, by pageIndex2 in the overlay,
     * and 0, 1, 9 and 10 on the level-end box; drawLevelEnd also works when it is null.
     */
    public static SpriteFrames iconSheet;
    public static SpriteFrames backdropSheet;
    public static SpriteFrames tileSheet;
    /**
     * Played at the start of the level-end and overlay screens; until it has finished it is drawn
     * in place of the message box or caption.
     */
    public static Animation transition;
    /**
     * Speech bubble pieces as drawn in paintState: frames 2 to 5 pointers, 6 to 9 corners, 10 and
     * 11 top and bottom edges, 12 and 13 sides, 14 fill.
     */
    public static SpriteFrames hudSheet;
    /**
     * Wrapped lines of the current tutorial step, or of the whole paged text, rebuilt whenever the
     * step changes.
     */
    private char[][] textLines;
    /**
     * onTick(1) stores width-20 and wraps at textWidth-20, tickTutorial stores width-40 and wraps
     * at it, so every step wraps at the screen width minus 40.
     */
    private int textWidth;
    /**
     * Frame of the paged text box for levels 0 and 45, set in onTick(1): 10 px side margins, top
     * lowered by half of hudSheet frame 10, height leaving 20 plus 30 px.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Lines per page: the box's inner height (box minus 10 px padding top and bottom) divided by a
     * line pitch of font height plus 2.
     */
    private int linesPerPage2;
    /**
     * Index of the last page, not the number of pages: 23 lines at 10 per page give (23-1)/10 = 2,
     * so pages 0, 1 and 2.
     */
    private int pageCount2;
    /**
     * Set just before replaceTop(2) whenever a level is left while autoAdvance is on.
     */
    public boolean exitRequested;
    /**
     * Armed by drawControls on each paint while a paging arrow is visible and cleared by
     * handleMenuPointer after one pointer event, so touches are taken only after the arrow areas
     * were registered.
     */
    public boolean pendingTap;
    public static SpriteFrames[] bgSheets;
    private static Image screenImage;                // level background, rendered once
    public static SpriteFrames ballSheet;
    public static SpriteFrames reticuleSheet;            // target reticule
    /**
     * Set through onPageChanged; when true the tutorial is not shown, leaving a level sets
     * exitRequested and uses replaceTop(2) instead of replaceTop(11), and state 5 records no high
     * score.
     */
    private boolean autoAdvance;
    /**
     * Set through onSelect; a level's tutorial is shown only while this is true and autoAdvance is
     * false.
     */
    private boolean forceRetry;
    /**
     * Screen-sized pixel buffer holding one repeated ARGB value, built on first use by
     * drawLevelEnd and reused on later frames.
     */
    private int[] dimBuffer;
    /**
     * Overlay phase: 0 the icon hops in from the left, 1 it rests at the center for a timed pause,
     * 2 it hops off to the right.
     */
    private int animPhase;
    /**
     * Overlay icon index, cycling 0 to 8; it also selects the caption text 131345 + pageIndex2.
     */
    private int pageIndex2;
    /**
     * Horizontal pixels per overlay tick, set to 4 by resetScroll.
     */
    private int scrollSpeed;
    private int scrollX;
    /**
     * Vertical velocity of the hop; updateScroll adds it to scrollOffset2.
     */
    private int scrollAccel;
    /**
     * Height of the hop above the base line; the icon is drawn at y = 175 - scrollOffset2.
     */
    private int scrollOffset2;
    /**
     * Results page on screen, clamped to 0..resultPages by the two paging methods.
     */
    private int resultPage;
    /**
     * Index of the last results page, recomputed by drawContent on every paint.
     */
    private int resultPages;
    /**
     * Rows per results page, at least 1; drawControls also uses it to place the lower arrow.
     */
    private int resultRows;

    public static Image getScreenImage() {
        return screenImage;
    }

    /**
     * Loads one step of the level's resources; ids 6 and 7 are handled here and any other id
     * returns false so the caller treats it. Text table 2 and the levels loaded here are released
     * again by unloadAssets.
     */
    protected final boolean loadGameStep(int id) {
        boolean handled = true;
        switch (id) {
            case 6: {
                TextResources.loadTable(2, (String) "/text_.utf8");
                String text = new String(TextResources.getString((int) 131200));
                TextResources.wrapText(getMenuFont(), text.toCharArray(), ((SizedDisplay) this).width);
                break;
            }
            case 7: {
                LevelLoader.loadLevels("/PauseMenuGraph.twe");
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Advances the current state once per frame. Every state change goes through onTick, so labels
     * and per-state data are ready before the next frame; delta is passed on only to the level-end
     * and overlay ticks.
     */
    protected final void tickGame(int delta) {
        switch (state2) {
            case 0: {
                beginLevel();
                // The tutorial runs only for a level with a layoutTable row, with autoAdvance off
                // and forceRetry on; otherwise play starts at once, after
                // OptionMenu.checkAndSelect when the menu is enabled.
                if (((PuzzleBoard) this).level < layoutTable.length && layoutTable[((PuzzleBoard) this).level] != null && !autoAdvance && forceRetry) {
                    onTick(1);
                    return;
                }
                if (((OptionMenu) this).enabled) {
                    ((OptionMenu) this).checkAndSelect(((PuzzleBoard) this).level);
                }
                onTick(2);
                return;
            }
            case 1: {
                tickTutorial();
                return;
            }
            case 2: {
                // By precedence this reads (no leave input) || boardState == 6, so while the board
                // reports state 6 it keeps updating even with a leave key down. The board always
                // steps by a fixed 50, not by delta; any other case calls pushItem(6).
                if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19) && ComponentTree.pollPendingCommand() != 2 || ((PuzzleBoard) this).getBoardState() == 6) {
                    ((PuzzleBoard) this).updateGame(50);
                    return;
                }
                ((ValueStack) this).pushItem(6);
                return;
            }
            case 3: {
                tickVictory(delta);
                return;
            }
            case 4: {
                tickGameOver(delta);
                return;
            }
            case 5: {
                // Confirm: with autoAdvance the level is left; level 45 goes back to its paged
                // text (state 1) unless key 19 is held, which leaves with replaceTop(2); other
                // levels call replaceTop(11).
                if (isKeyPressed(21) || isCommandActive(CommandSource.SELECT) || isKeyPressed(19) || ComponentTree.pollPendingCommand() == 0) {
                    if (autoAdvance) {
                        exitRequested = true;
                        ((ValueStack) this).replaceTop(2);
                    } else if (((PuzzleBoard) this).level == 45) {
                        if (isKeyPressed(19)) {
                            ((ValueStack) this).replaceTop(2);
                        } else {
                            onTick(1);
                        }
                    } else {
                        ((ValueStack) this).replaceTop(11);
                    }
                }
                // Paging uses the inherited pressed flag and the page commands; the upper bound is
                // resultPages as last computed by drawContent.
                if (pressed) {
                    if (isCommandActive(CommandSource.NEXT_PAGE)) {
                        superNextPage();
                    } else if (isCommandActive(CommandSource.PREVIOUS_PAGE)) {
                        superPreviousPage();
                    }
                }
                return;
            }
            case 6: {
                tickOverlay(delta);
            }
        }
    }

    /**
     * Handles input in state 1. Confirm advances one step or page, and past the last one play
     * starts (level 45 goes to the overlay instead). The skip input jumps to the same end from any
     * step but the last, and key 19 on its own calls replaceTop(11).
     */
    private void tickTutorial() {
        if (isKeyPressed(21) || isCommandActive(CommandSource.SELECT) || ComponentTree.consumePendingCommand(0)) {
            // Levels other than 0 and 45 step through their layoutTable row; those two page
            // through textLines.
            if (((PuzzleBoard) this).level != 0 && ((PuzzleBoard) this).level != 45) {
                if (stepIndex < layoutTable[((PuzzleBoard) this).level].length - 1) {
                    ++stepIndex;
                    // Reaching the last step removes the second soft-key label, matching
                    // onTick(1), which sets it only while steps remain.
                    if (stepIndex == layoutTable[((PuzzleBoard) this).level].length - 1) {
                        char[] text = TextResources.getString((int) 7);
                        ((TextScreenData) this).textBuffer = text;
                        ((TextScreenData) this).altTextBuffer = null;
                        ComponentTree.updateTitleBoxes();
                    }
                    textWidth = ((SizedDisplay) this).width - 20 - 20;
                    char[] text = TextResources.getString((int) layoutTable[((PuzzleBoard) this).level][stepIndex][1]);
                    // Each step's text is rewrapped from the text id in column 1 of its row.
                    textLines = TextResources.wrapText(getSmallFont(), text, textWidth);
                } else {
                    stepIndex = 0;
                    if (((OptionMenu) this).enabled) {
                        ((OptionMenu) this).checkAndSelect(((PuzzleBoard) this).level);
                    }
                    onTick(2);
                }
            } else if (stepIndex < pageCount2) {
                ++stepIndex;
                if (stepIndex == pageCount2) {
                    char[] text = TextResources.getString((int) 7);
                    ((TextScreenData) this).textBuffer = text;
                    ((TextScreenData) this).altTextBuffer = null;
                    ComponentTree.updateTitleBoxes();
                }
            } else {
                stepIndex = 0;
                if (((PuzzleBoard) this).level == 0) {
                    if (((OptionMenu) this).enabled) {
                        ((OptionMenu) this).checkAndSelect(((PuzzleBoard) this).level);
                    }
                    onTick(2);
                } else {
                    ((PuzzleBoard) this).level = ((PuzzleBoard) this).level < DataLoader.secondTable[0] ? ((PuzzleBoard) this).level : 0;
                    onTick(6);
                }
            }
        }
        // Runs after the confirm handling of the same tick; the skip acts only when not on the
        // last step, where confirm itself finishes.
        if (!isKeyPressed(22) && !isKeyPressed(20) && !ComponentTree.consumePendingCommand(2)) {
            if (isKeyPressed(19)) {
                ((ValueStack) this).replaceTop(11);
            }
        } else if (stepIndex != (((PuzzleBoard) this).level != 0 && ((PuzzleBoard) this).level != 45 ? layoutTable[((PuzzleBoard) this).level].length - 1 : pageCount2)) {
            // skip the remaining pages
            stepIndex = 0;
            // Level 45 skips to the overlay; every other level skips into play.
            if (((PuzzleBoard) this).level == 45) {
                ((PuzzleBoard) this).level = ((PuzzleBoard) this).level < DataLoader.secondTable[0] ? ((PuzzleBoard) this).level : 0;
                onTick(6);
                return;
            }
            if (((OptionMenu) this).enabled) {
                ((OptionMenu) this).checkAndSelect(((PuzzleBoard) this).level);
            }
            onTick(2);
        }
    }

    /**
     * Animates fireworks, particles and the transition every frame, and confirm opens the results
     * (state 5). The leave input calls onStateChanged and leaves the level, but at level 45 and
     * above only key 19 leaves, matching onTick(3), which shows no second label there.
     */
    private void tickVictory(int delta) {
        ((PuzzleBoard) this).fireworks();
        if (((PuzzleBoard) this).particles != null) {
            ((PuzzleBoard) this).particles.update();
        }
        transition.advance(delta);
        if (!isKeyPressed(21) && !isCommandActive(CommandSource.SELECT) && !ComponentTree.consumePendingCommand(0)) {
            if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19) && !ComponentTree.consumePendingCommand(2)) {
                return;
            }
            ((SoundPlayer) this).onStateChanged();
            if (((PuzzleBoard) this).level < 45) {
                if (autoAdvance) {
                    exitRequested = true;
                    ((ValueStack) this).replaceTop(2);
                    return;
                }
                ((ValueStack) this).replaceTop(11);
                return;
            }
            if (isKeyPressed(19)) {
                if (autoAdvance) {
                    exitRequested = true;
                    ((ValueStack) this).replaceTop(2);
                    return;
                }
                ((ValueStack) this).replaceTop(11);
            }
        } else {
            onTick(5);
        }
    }

    /**
     * Confirm restarts the level in place: beginLevel resets the timers and board and play resumes
     * in state 2; the leave input exits as on the victory screen.
     */
    private void tickGameOver(int delta) {
        transition.advance(delta);
        if (!isKeyPressed(21) && !isCommandActive(CommandSource.SELECT) && !ComponentTree.consumePendingCommand(0)) {
            if (!isKeyPressed(22) && !isKeyPressed(20) && !isKeyPressed(19) && !ComponentTree.consumePendingCommand(2)) {
                return;
            }
            ((SoundPlayer) this).onStateChanged();
            if (autoAdvance) {
                exitRequested = true;
                ((ValueStack) this).replaceTop(2);
                return;
            }
            ((ValueStack) this).replaceTop(11);
        } else {
            beginLevel();
            onTick(2);
        }
    }

    /**
     * Cycles icons across the screen. Phase 0 hops in until the center, where x is clamped and the
     * transition and GameTimer 7 start; phase 1 waits until that timer reports more than 2000,
     * then restarts the transition with another sequence; phase 2 hops out to the right, after
     * which the next icon enters from the left. Confirm, key 19 or pending command 0 calls
     * replaceTop(2).
     */
    private void tickOverlay(int delta) {
        switch (animPhase) {
            case 0:
                updateScroll();
                if (scrollX > (((SizedDisplay) this).width / 2)) {
                    scrollX = ((SizedDisplay) this).width / 2;
                    scrollOffset2 = 0;
                    animPhase = 1;
                    if (transition != null) {
                        transition.setSequence((int) 0, (int) 0, (int) 0, (boolean) true);
                    }
                    GameTimer.start(7);
                }
                break;
            case 1:
                long elapsed = GameTimer.elapsed(7);
                if (elapsed > 2000L) {
                    animPhase = 2;
                    if (transition != null) {
                        transition.setSequence((int) 0, (int) 3, (int) (transition.getFrame() - 1), (boolean) false);
                    }
                }
                break;
            case 2:
                updateScroll();
                // The icon leaves once x passes width minus its x origin; pageIndex2 wraps from 8
                // back to 0, so nine icons take turns.
                if (scrollX > ((SizedDisplay) this).width - iconSheet.getOriginX(pageIndex2)) {
                    if (pageIndex2 < 8) {
                        pageIndex2 += 1;
                    } else {
                        pageIndex2 = 0;
                    }
                    animPhase = 0;
                    resetScroll();
                }
                break;
        }
        transition.advance(delta);
        if (isKeyPressed(21) || isCommandActive(CommandSource.SELECT) || isKeyPressed(19) || ComponentTree.pollPendingCommand() == 0) {
            ((ValueStack) this).replaceTop(2);
        }
    }

    /**
     * Draws the current state; state 0 draws nothing. ComponentTree's boxes are painted last in
     * each drawing state so they stay on top.
     */
    protected final void paintState(Graphics g2) {
        switch (state2) {
            case 0: {
                return;
            }
            case 1: {
                PuzzleBoard.paintBackground(g2);
                if (((PuzzleBoard) this).level == 0) {
                    drawPagedText(g2);
                } else if (((PuzzleBoard) this).level == 45) {
                    drawPagedText(g2);
                } else {
                    // Tutorial bubble: the icon goes to the corner named by column 2 of the step,
                    // with 10 px side and 20 px top margins, or 30 plus 20 px above the bottom;
                    // the bubble then sits below a top icon or above a bottom one.
                    int iconX = 0;
                    int iconY = 0;
                    int icon = layoutTable[((PuzzleBoard) this).level][stepIndex][0];
                    int originX = iconSheet.getOriginX(icon);
                    int originY = iconSheet.getOriginY(icon);
                    int iconWidth = iconSheet.getWidth(icon);
                    int iconHeight = iconSheet.getHeight(icon);
                    int corner;
                    switch (corner = layoutTable[((PuzzleBoard) this).level][stepIndex][2]) {
                        case 0: {
                            iconX = 10 - originX;
                            iconY = 20 - originY;
                            break;
                        }
                        case 1: {
                            iconX = ((SizedDisplay) this).width - 10 - iconWidth / 2;
                            iconY = 20 - originY;
                            break;
                        }
                        case 2: {
                            iconX = 10 - originX;
                            iconY = ((SizedDisplay) this).height - 30 - 20 - iconHeight / 2;
                            break;
                        }
                        case 3: {
                            iconX = ((SizedDisplay) this).width - 10 - iconWidth / 2;
                            iconY = ((SizedDisplay) this).height - 30 - 20 - iconHeight / 2;
                        }
                    }
                    // Lines are spaced by font height plus 2 with no gap after the last: 3 lines
                    // of a 12 px font give 3*14-2 = 40.
                    int textHeight = (getSmallFont().getHeight() + 2) * textLines.length - 2;
                    // Corners 0 and 1 are top corners, so the text starts under the icon; for 2
                    // and 3 it ends above the icon, lifted by the icon height once more.
                    int textY = corner != 1 && corner != 0 ? iconY - iconHeight - textHeight : iconY + iconHeight;
                    int innerWidth = ((SizedDisplay) this).width - 20;
                    // speech bubble: corners, top and bottom edges, pointer, side edges, then the fill
                    int bubbleHeight = hudSheet.getHeight(10) + textHeight;
                    // The bubble reaches half a top edge above the text, and since the bottom
                    // pieces are drawn at bubbleTop + bubbleHeight, half an edge below it.
                    int bubbleTop = textY - hudSheet.getHeight(10) / 2;
                    // Corner frames 6 to 9 go at x 10 and x width-10 (innerWidth + 10), on the top
                    // and bottom lines.
                    hudSheet.render(g2, 6, -1, 10, bubbleTop);
                    hudSheet.render(g2, 7, -1, innerWidth + 10, bubbleTop);
                    hudSheet.render(g2, 8, -1, 10, bubbleTop + bubbleHeight);
                    hudSheet.render(g2, 9, -1, innerWidth + 10, bubbleTop + bubbleHeight);
                    int edgeLeft = 10 + hudSheet.getWidth(12);
                    int edgeWidth = innerWidth - hudSheet.getWidth(13) - hudSheet.getWidth(12);
                    // Clipping to the run between the side pieces keeps the last tile of the top
                    // and bottom edges from overhanging the corners.
                    g2.setClip(edgeLeft, 0, edgeWidth, ((SizedDisplay) this).height);
                    for (int x = edgeLeft; x < edgeLeft + edgeWidth; x += hudSheet.getWidth(10)) {
                        hudSheet.render(g2, 10, -1, x, bubbleTop);
                        hudSheet.render(g2, 11, -1, x, bubbleTop + bubbleHeight);
                    }
                    // The pointer frame sits on the edge facing the icon and on its side, at twice
                    // edgeLeft in from the left or in from the right corner.
                    switch (corner) {
                        case 0: {
                            hudSheet.render(g2, 2, -1, edgeLeft << 1, bubbleTop);
                            break;
                        }
                        case 1: {
                            hudSheet.render(g2, 3, -1, innerWidth + 10 - edgeLeft * 2, bubbleTop);
                            break;
                        }
                        case 2: {
                            hudSheet.render(g2, 5, -1, edgeLeft << 1, bubbleTop + bubbleHeight);
                            break;
                        }
                        case 3: {
                            hudSheet.render(g2, 4, -1, innerWidth + 10 - edgeLeft * 2, bubbleTop + bubbleHeight);
                        }
                    }
                    // Side frames 12 and 13 tile the rows between the top and bottom edges, then
                    // frame 14 fills the interior in a grid, each pass clipped to its own area.
                    int bodyTop = bubbleTop + hudSheet.getHeight(10);
                    int bodyHeight = bubbleHeight - hudSheet.getHeight(10) - hudSheet.getHeight(11);
                    g2.setClip(0, bodyTop, ((SizedDisplay) this).width, bodyHeight);
                    for (int y = bodyTop; y < bodyTop + bodyHeight; y += hudSheet.getHeight(12)) {
                        hudSheet.render(g2, 12, -1, 10, y);
                        hudSheet.render(g2, 13, -1, innerWidth + 10, y);
                    }
                    g2.setClip(edgeLeft, bodyTop, edgeWidth, bodyHeight);
                    for (int x = edgeLeft; x < edgeLeft + edgeWidth; x += hudSheet.getWidth(14)) {
                        for (int y = bodyTop; y < bodyTop + bodyHeight; y += hudSheet.getHeight(14)) {
                            hudSheet.render(g2, 14, -1, x, y);
                        }
                    }
                    // The clip must return to the full screen here, or the icon, the text and the
                    // touch boxes would be cut to the bubble interior.
                    g2.setClip(0, 0, ((SizedDisplay) this).width, ((SizedDisplay) this).height);
                    iconSheet.render(g2, icon, -1, iconX, iconY);
                    TextDrawer.drawWrappedText(g2, textLines, 0, textLines.length, getSmallFont(), ((SizedDisplay) this).width / 2, textY, 2, Graphics.HCENTER);
                }
                ComponentTree.paintBoxes(g2);
                return;
            }
            case 2: {
                ((PuzzleBoard) this).paintBoard(g2);
                ComponentTree.paintBoxes(g2);
                break;
            }
            case 3: {
                drawLevelEnd(g2, true);
                break;
            }
            case 4: {
                drawLevelEnd(g2, false);
                break;
            }
            case 5: {
                PuzzleBoard.paintBackground(g2);
                drawContent(g2);
                drawControls(g2);
                ComponentTree.paintBoxes(g2);
                break;
            }
            case 6: {
                g2.setColor((int) 0);
                g2.fillRect((int) 0, (int) 0, (int) ((SizedDisplay) this).width, (int) ((SizedDisplay) this).height);
                backdropSheet.render(g2, 1, -1, scrollX, (int) 0);
                // Backdrop frame 1 is drawn at the top and frame 0 under the icon's base line,
                // both moving with scrollX; only the icon hops.
                backdropSheet.render(g2, 0, -1, scrollX, (int) 175 + iconSheet.getHeight(pageIndex2) + iconSheet.getOriginY(pageIndex2));
                iconSheet.render(g2, pageIndex2, -1, scrollX, (int) 175 - scrollOffset2);
                int captionY = (175 + ((SizedDisplay) this).height) / 2 + backdropSheet.getHeight(0) / 2;
                // While the transition plays it takes the caption's place; the caption text shows
                // only during the pause of phase 1.
                if (!transition.finished) {
                    transition.draw(g2, ((SizedDisplay) this).width / 2, captionY);
                } else if (animPhase == 1) {
                    char[] text = TextResources.getString((int) (131345 + pageIndex2));
                    getMenuFont().drawChars(g2, text, 0, text.length, ((SizedDisplay) this).width / 2, captionY - getMenuFont().getHeight() / 2, Graphics.HCENTER);
                }
                ComponentTree.paintBoxes(g2);
            }
        }
    }

    /**
     * Draws the board dimmed and, over it, the transition until it finishes, then a message box
     * with text 131343 when showWin is true or 131344 otherwise, with two iconSheet frames at its
     * bottom corners. On a 240x320 screen boxLeft is 34, the box limit 172 wide, and centerY 106 +
     * 40 = 146.
     */
    private void drawLevelEnd(Graphics g, boolean showWin) {
        ((PuzzleBoard) this).paintBoard(g);
        // Allocated once per instance at the screen size of that moment; every pixel holds the
        // same ARGB value, and drawRGB blends it over the board because processAlpha is true.
        if (dimBuffer == null) {
            dimBuffer = new int[((SizedDisplay) this).width * ((SizedDisplay) this).height];
            for (int i = 0; i < dimBuffer.length; ++i) {
                dimBuffer[i] = -1442840576;
            }
        }
        g.drawRGB(dimBuffer, 0, ((SizedDisplay) this).width, 0, 0, ((SizedDisplay) this).width, ((SizedDisplay) this).height, true);
        int boxLeft = ((SizedDisplay) this).width / 7;
        int boxWidth = ((SizedDisplay) this).width - boxLeft * 2;
        int centerY = ((SizedDisplay) this).height / 3 + ((SizedDisplay) this).width / 3 / 2;
        if (!transition.finished) {
            transition.draw(g, boxLeft + boxWidth / 2, centerY);
        } else {
            int nText = showWin ? 131343 : 131344;
            char[] message = TextResources.getString(nText);
            // The box hugs the text with 10 px padding per side, capped at the width minus half of
            // iconSheet frame 1, or at the 5/7-wide box when iconSheet is absent; the text is then
            // wrapped to that width less the padding.
            int w = iconSheet != null ? Math.min(((SizedDisplay) this).width - iconSheet.getWidth(1) / 2, getMenuFont().charsWidth(message, 0, message.length) + 20) : Math.min(boxWidth, getMenuFont().charsWidth(message, 0, message.length) + 20);
            char[][] lines = TextResources.wrapText(getMenuFont(), message, w - 20);
            int x = (((SizedDisplay) this).width - w) / 2;
            // The height adds 20 px above and below the lines: one line of a 14 px font gives 14 +
            // 40 = 54.
            int height = lines.length * (getMenuFont().getHeight() + 2) - 2 + 20 + 20;
            int y = (((SizedDisplay) this).height - height) / 2;
            // render background frame
            ((MessageBox) this).drawFrame(g, x, y, w, height, 0);
            // render message text
            TextDrawer.drawWrappedText(g, lines, 0, lines.length, getMenuFont(), ((SizedDisplay) this).width / 2, centerY + 20, 2, Graphics.HCENTER | Graphics.VCENTER);
            if (iconSheet != null) {
                // render left and right icons
                if (showWin) {
                    // Icons are anchored at the box's lower left and lower right corners: frames 0
                    // and 1 when showWin is true, 9 and 10 otherwise.
                    iconSheet.render(g, 0, -1, x, y + height);
                    iconSheet.render(g, 1, -1, x + w, y + height);
                } else {
                    iconSheet.render(g, 9, -1, x, y + height);
                    iconSheet.render(g, 10, -1, x + w, y + height);
                }
            }
        }
        ((PuzzleBoard) this).particles.draw(g);
        ComponentTree.paintBoxes(g);
    }

    /**
     * Drops the level's sheets and images so they can be collected, and unloads the levels and
     * text table 2 taken by loadGameStep. ribbonSheet is reloaded rather than cleared, so it is
     * present after unload and loadAssets reuses it.
     */
    protected final void unloadAssets() {
        PuzzleBoard.releasePieces(null);
        bgSheets = null;
        reticuleSheet = null;
        ballSheet = null;
        PuzzleBoard.ceilingSheet = null;
        PuzzleBoard.fieldImage = null;
        PuzzleBoard.hudFrames = null;
        PuzzleBoard.cannonAnim = null;
        PuzzleBoard.cellImages = null;
        hudSheet = null;
        PuzzleBoard.tileImages = null;
        screenImage = null;
        BoardBase.ribbonSheet = SpriteFrames.loadFrames("/ribbon.uspac", "/ribbon.png", null, 0, null);
        LevelLoader.unloadLevels();
        TextResources.unload((int) 2);
        ((SoundPlayer) this).onStateChanged();
    }

    /**
     * Reallocates 11 GameTimer slots and starts timer 1, the play timer that stopTimers and
     * startTimers pause and resume, before the board starts the level.
     */
    private void beginLevel() {
        GameTimer.allocate(11);
        GameTimer.start(1);
        ((PuzzleBoard) this).startLevel();
    }

    /**
     * Pauses the level: during play it restores the play-state labels and hides the message box,
     * then folds the running time of timer 1 into endTimes[1] and marks it stopped with a start of
     * 0.
     */
    protected final void stopTimers() {
        switch (state2) {
            case 2: {
                char[] text = null;
                ((TextScreenData) this).textBuffer = text;
                text = TextResources.getString((int) 11);
                ((TextScreenData) this).altTextBuffer = text;
                ComponentTree.updateTitleBoxes();
                ((MessageBox) this).hide();
            }
        }
        ((SoundPlayer) this).onStateChanged();
        // A zero start means the timer is not running, so a second stop adds nothing: started at
        // 1000 and stopped at 4000, endTimes[1] grows by 3000 once.
        if (GameTimer.startTimes != null && GameTimer.startTimes[1] != 0) {
            long curTime = GameTimer.currentTime() - GameTimer.startTimes[1];
            GameTimer.endTimes[1] += curTime;
            GameTimer.startTimes[1] = 0;
        }
    }

    /**
     * Enters a state and prepares it: sets the two soft-key labels on TextScreenData, refreshes
     * the title boxes and resets the per-state data that the ticks and paints rely on. Every state
     * change in this class goes through here.
     */
    public final void onTick(int stateIn) {
        state2 = stateIn;
        switch (state2) {
            case 0: {
                return;
            }
            case 1: {
                stepIndex = 0;
                // Tutorial steps wrap their first text at width minus 40; levels 0 and 45 wrap
                // their whole text to the box with 10 px padding per side and split it into pages.
                if (((PuzzleBoard) this).level != 0 && ((PuzzleBoard) this).level != 45) {
                    textWidth = ((SizedDisplay) this).width - 20;
                    char[] text = TextResources.getString((int) layoutTable[((PuzzleBoard) this).level][stepIndex][1]);
                    textLines = TextResources.wrapText(getSmallFont(), text, textWidth - 20);
                } else {
                    boxX = 10;
                    boxY = 10 + hudSheet.getHeight(10) / 2;
                    boxWidth = ((SizedDisplay) this).width - 10 - 10;
                    boxHeight = ((SizedDisplay) this).height - 20 - 30;
                    int textAreaHeight = boxHeight - 10 - 10;
                    char[] text = null;
                    if (((PuzzleBoard) this).level == 0) {
                        text = TextResources.getString((int) 131260);
                    } else if (((PuzzleBoard) this).level == 45) {
                        text = TextResources.getString((int) 131327);
                    }
                    textLines = TextResources.wrapText(getSmallFont(), text, boxWidth - 10 - 10);
                    linesPerPage2 = textAreaHeight / (getSmallFont().getHeight() + 2);
                    pageCount2 = (textLines.length - 1) / linesPerPage2;
                }
                char[] text = TextResources.getString((int) 7);
                ((TextScreenData) this).textBuffer = text;
                // The second label (text 20) is offered only when there is more than one step or
                // page, that is when the last index is not 0; a one-step row such as level 28's
                // gets none.
                if (0 == (((PuzzleBoard) this).level != 0 && ((PuzzleBoard) this).level != 45 ? layoutTable[((PuzzleBoard) this).level].length - 1 : pageCount2)) {
                    text = null;
                    ((TextScreenData) this).altTextBuffer = text;
                } else {
                    text = TextResources.getString((int) 20);
                    ((TextScreenData) this).altTextBuffer = text;
                }
                ComponentTree.updateTitleBoxes();
                return;
            }
            case 2: {
                char[] text = null;
                ((TextScreenData) this).textBuffer = text;
                text = TextResources.getString((int) 11);
                ((TextScreenData) this).altTextBuffer = text;
                ComponentTree.updateTitleBoxes();
                return;
            }
            case 3: {
                transition.setSequence((int) 0, (int) 0, (int) 0, (boolean) true);
                char[] text = TextResources.getString((int) 7);
                ((TextScreenData) this).textBuffer = text;
                // Level 45 and above get no second label on the victory screen, since tickVictory
                // leaves there only on key 19.
                if (((PuzzleBoard) this).level < 45) {
                    text = TextResources.getString((int) 16);
                    ((TextScreenData) this).altTextBuffer = text;
                } else {
                    text = null;
                    ((TextScreenData) this).altTextBuffer = text;
                }
                ComponentTree.updateTitleBoxes();
                return;
            }
            case 4: {
                transition.setSequence((int) 0, (int) 0, (int) 0, (boolean) true);
                char[] text = TextResources.getString((int) 7);
                ((TextScreenData) this).textBuffer = text;
                text = TextResources.getString((int) 16);
                ((TextScreenData) this).altTextBuffer = text;
                ComponentTree.updateTitleBoxes();
                return;
            }
            case 5: {
                char[] text = TextResources.getString((int) 7);
                ((TextScreenData) this).textBuffer = text;
                text = null;
                ((TextScreenData) this).altTextBuffer = text;
                ComponentTree.updateTitleBoxes();
                // Results start on page 0; with autoAdvance off the score is recorded through
                // addHighScore together with the text from updateSelection.
                resultPage = 0;
                if (autoAdvance) {
                    return;
                }
                addHighScore(updateSelection(), score);
                return;
            }
            case 6: {
                char[] text = TextResources.getString((int) 7);
                ((TextScreenData) this).textBuffer = text;
                text = null;
                ((TextScreenData) this).altTextBuffer = text;
                ComponentTree.updateTitleBoxes();
                // The overlay starts with icon 0 entering from the left, hop reset.
                animPhase = 0;
                pageIndex2 = 0;
                resetScroll();
            }
        }
    }

    protected final int getState() {
        return state2;
    }

    /**
     * Resumes timer 1 only when GameTimer slots exist and it is not already running, so repeated
     * calls keep the first start time.
     */
    protected final void startTimers() {
        ((SoundPlayer) this).onStateChanged();
        if (GameTimer.startTimes == null) return;
        if (GameTimer.startTimes[1] != 0) return;
        GameTimer.startTimes[1] = GameTimer.currentTime();
    }


    /**
     * Loads the level's graphics: the sheets from the parallel name lists that usedTypes flags,
     * the level backdrop pre-rendered into screenImage, and the shared board and HUD sheets. It
     * must run while PuzzleBoard.level names the level, since the backdrop comes from that level's
     * DataLoader row.
     */
    public final void loadAssets() {
        bgSheets = new SpriteFrames[31];
        int start = 0;
        int nameStart = 0;
        // The two strings are parallel lists split at '-' (char 45), one entry per slot of
        // bgSheets; an image entry may name several comma-separated images and is passed whole to
        // SpriteFrames.load. Each entry, the last included, ends with '-', so indexOf always finds
        // its end.
        for (int index = 0; index < bgSheets.length; ++index) {
            int end = "/borbred.uspac-/borbgreen.uspac-/borbdarkgreen.uspac-/borbblue.uspac-/borbwhite.uspac-/borbgray.uspac-/borbfire.uspac-/borbpink.uspac-/borbbrainy.uspac-/borbwild.uspac-/bosssandy.uspac-/bossgeneral.uspac-/bosscyberlump.uspac-/bossempress.uspac-/lump.uspac-/rubberlubber.uspac-/chest.uspac-/cavein.uspac-/caveout.uspac-/whirlpool.uspac-/jellyfish.uspac-/woodencrate.uspac-/mine.uspac-/satellite.uspac-/wormhole.uspac-/pop.uspac-/explosionland.uspac-/explosion.uspac-/bgland.uspac-/bgwater.uspac-/bgspace.uspac-"
                    .indexOf(45, start);
            String name = "/borbred.uspac-/borbgreen.uspac-/borbdarkgreen.uspac-/borbblue.uspac-/borbwhite.uspac-/borbgray.uspac-/borbfire.uspac-/borbpink.uspac-/borbbrainy.uspac-/borbwild.uspac-/bosssandy.uspac-/bossgeneral.uspac-/bosscyberlump.uspac-/bossempress.uspac-/lump.uspac-/rubberlubber.uspac-/chest.uspac-/cavein.uspac-/caveout.uspac-/whirlpool.uspac-/jellyfish.uspac-/woodencrate.uspac-/mine.uspac-/satellite.uspac-/wormhole.uspac-/pop.uspac-/explosionland.uspac-/explosion.uspac-/bgland.uspac-/bgwater.uspac-/bgspace.uspac-"
                    .substring(start, end);
            start = end + 1;
            int imageEnd = "/borbred.png-/borbgreen.png-/borbdarkgreen.png-/borbblue.png-/borbwhite.png-/borbgray.png-/borbfire.png-/borbpink.png-/borbbrainy.png-/borbwild.png-/bosssandy.png-/bossgeneral.png-/bosscyberlump.png-/bossempress.png-/lump.png-/rubberlubber.png-/chest.png-/cave.png-/cave.png-/whirlpool.png,/whirlpoolmask.png-/jellyfish.png,/jellyfishmask.png-/woodencrate.png-/mine.png-/satellite.png-/wormhole.png,/wormholemask.png-/pop.png-/explosionland.png,/explosionmask.png-/explosion.png,/explosionmask.png-/bgland.png-/bgwater.png-/bgspace.png-"
                    .indexOf(45, nameStart);
            String image = "/borbred.png-/borbgreen.png-/borbdarkgreen.png-/borbblue.png-/borbwhite.png-/borbgray.png-/borbfire.png-/borbpink.png-/borbbrainy.png-/borbwild.png-/bosssandy.png-/bossgeneral.png-/bosscyberlump.png-/bossempress.png-/lump.png-/rubberlubber.png-/chest.png-/cave.png-/cave.png-/whirlpool.png,/whirlpoolmask.png-/jellyfish.png,/jellyfishmask.png-/woodencrate.png-/mine.png-/satellite.png-/wormhole.png,/wormholemask.png-/pop.png-/explosionland.png,/explosionmask.png-/explosion.png,/explosionmask.png-/bgland.png-/bgwater.png-/bgspace.png-"
                    .substring(nameStart, imageEnd);
            nameStart = imageEnd + 1;
            // The test comes after both cursors have advanced, so the lists stay in step; moving
            // it above the parsing would pair later names with the wrong images.
            if (!usedTypes[index]) continue;
            bgSheets[index] = SpriteFrames.load(name, image, null);
            System.gc();
        }
        // The backdrop sheet (column 5 of the level's DataLoader row) is drawn once with the frame
        // from column 6 into a screen-sized image, then dropped; that index must be flagged in
        // usedTypes, or bgSheets[backdrop] is null here.
        screenImage = Image.createImage((int) ((SizedDisplay) this).width, (int) ((SizedDisplay) this).height);
        Graphics img = screenImage.getGraphics();
        int backdrop = DataLoader.getSecondValue((int) ((PuzzleBoard) this).level, (int) 5);
        int frame = DataLoader.getSecondValue((int) ((PuzzleBoard) this).level, (int) 6);
        bgSheets[backdrop].render(img, frame, -1, 0, 0);
        bgSheets[backdrop] = null;
        reticuleSheet = SpriteFrames.loadFrames("/reticule.uspac", "/reticule.png,/reticuleshadows.png", null, 0, null);
        PuzzleBoard.fieldImage = SpriteFrames.loadFrames("/dangerzone.uspac", "/dangerzone.png,/dangerzonehexagon.png", null, 0, null);
        PuzzleBoard.ceilingSheet = SpriteFrames.loadFrames("/divebar.uspac", "/divebar.png", null, 0, null);
        PuzzleBoard.tileImages = SpriteFrames.loadFrames("/borders.uspac", "/borders.png,/bordersmask.png", null, 0, null);
        PuzzleBoard.hudFrames = SpriteFrames.loadFrames("/hud.uspac", "/hud.png", null, 0, null);
        // The cannon animation is built on hudFrames, so it must follow that load.
        PuzzleBoard.cannonAnim = new Animation(PuzzleBoard.hudFrames, (int) 0, (boolean) true);
        PuzzleBoard.cellImages = SpriteFrames.loadFrames("/shroud.uspac", "/shroud.png", null, 0, null);
        // The box and ribbon sheets are kept across levels and loaded only when missing.
        if (OptionMenu.sharedFrames == null) {
            OptionMenu.sharedFrames = SpriteFrames.loadFrames("/box.uspac", "/box.png,/boxmask.png", null, 0, null);
        }
        BoardBase.hintImage = SpriteFrames.loadFrames("/arrows.uspac", "/arrows.png", null, 0, null);
        if (BoardBase.ribbonSheet == null) {
            BoardBase.ribbonSheet = SpriteFrames.loadFrames("/ribbon.uspac", "/ribbon.png", null, 0, null);
        }
    }

    /**
     * Loads the ball sheet separately from loadAssets; unloadAssets clears it with the level
     * sheets.
     */
    public static void loadBallSheet() {
        ballSheet = SpriteFrames.loadFrames("/ballrolling.uspac", "/ballrolling.png,/ballrollingmask.png", null, 0, null);
    }

    protected abstract void addHighScore(char[] text, int value);

    protected abstract char[] updateSelection();

    public abstract SpriteFrames scrollBarFrames();

    protected abstract SpriteFrames setupSlots();

    protected abstract void setSheet(SpriteFrames sheet);

    private void drawPagedText(Graphics _gfx) {
        ((MessageBox) this).drawFrame(_gfx, boxX, boxY, boxWidth, boxHeight, 0);
        TextDrawer.drawWrappedText(_gfx, textLines, stepIndex * linesPerPage2, stepIndex * linesPerPage2 + Math.min(linesPerPage2, textLines.length - stepIndex * linesPerPage2), getSmallFont(), width / 2, boxY + boxHeight / 2, 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final boolean getAutoAdvance() {
        return autoAdvance;
    }

    public final void onPageChanged(boolean _state) {
        autoAdvance = _state;
    }

    public final void onSelect(boolean _state) {
        forceRetry = _state;
    }

    /**
     * Routes a pointer event by state: in states 0 and 1 a touch on area 1 acts as key code 53,
     * pressed on event 0 and released on event 1; results go to handleMenuPointer and play to the
     * board. Other states ignore the event.
     */
    public final void handlePointer(int _x, int _y, short _evt) {
        switch (state2) {
            case 0:
            case 1: {
                if (isPointInArea(_x, _y, 1)) {
                    if (_evt == 0) {
                        keyPressed((int) 53);
                        return;
                    }
                    if (_evt != 1) return;
                    keyReleased((int) 53);
                    return;
                }
                break;
            }
            case 5: {
                handleMenuPointer(_x, _y, _evt);
                break;
            }
            case 2: {
                ((PuzzleBoard) this).pointerEvent(_x, _y, _evt);
            }
        }
    }

    /**
     * Maps touches on the arrow areas 9 and 10 to keys 50 and 56 only while pendingTap is armed,
     * then disarms it, so the next event waits for drawControls to arm it again.
     */
    public final void handleMenuPointer(int _x, int _y, short _evt) {
        if (pendingTap) {
            if (isPointInArea(_x, _y, 9)) {
                if (_evt == 0) {
                    keyPressed((int) 50);
                } else if (_evt == 1) {
                    keyReleased((int) 50);
                }
            }
            if (isPointInArea(_x, _y, 10)) {
                if (_evt == 0) {
                    keyPressed((int) 56);
                } else if (_evt == 1) {
                    keyReleased((int) 56);
                }
            }
            pendingTap = false;
        }
    }

    /**
     * Moves right by scrollSpeed and steps the hop: from offset 0 and velocity 30 the offsets run
     * 30, 45, 45, 30, 0, and at 0 the velocity is set back to 30, so the hop repeats every five
     * ticks.
     */
    private void updateScroll() {
        this.scrollX += this.scrollSpeed;
        this.scrollOffset2 += this.scrollAccel;
        if (this.scrollOffset2 > 0) {
            this.scrollAccel -= 15;
        } else {
            this.scrollAccel = 30;
        }
    }

    private void resetScroll() {
        // Starts the current icon at minus its width plus x origin, with speed 4 and a fresh hop.
        this.scrollX = 0 - (iconSheet.getWidth(this.pageIndex2) + iconSheet.getOriginX(this.pageIndex2));
        this.scrollOffset2 = 0;
        this.scrollSpeed = 4;
        this.scrollAccel = 30;
    }

    /**
     * Clamped to resultPages, which drawContent sets, so paging before the first paint stays on
     * page 0.
     */
    private void superNextPage() {
        resultPage = Math.min(resultPage + 1, resultPages);
    }

    private void superPreviousPage() {
        resultPage = Math.max(resultPage - 1, 0);
    }

    /**
     * Results page: the title (text 131328) on a ribbon, then the player's score and the level's
     * play statistics, one row each (texts 131329 to 131332 with the number as $0), as many rows
     * as fit the screen at a time.
     */
    private void drawContent(Graphics g) {
        // The four rows are the score and the three play counters, each number formatted into its
        // own template.
        int[] values = {score, pieceBounces, chargeClears, counterKills};
        char[][] rows = new char[values.length][];
        for (int i = 0; i < values.length; ++i) {
            rows[i] = TextResources.formatArgs(TextResources.getString(131329 + i), new char[][] {Integer.toString(values[i]).toCharArray()});
        }
        int rowHeight = getSmallFont().getHeight() + 2;
        // The rows sit between the ribbon and the arrow of the next page, above the soft-key bar.
        int top = 40 + BoardBase.ribbonSheet.getHeight(2) + BoardBase.hintImage.getHeight(0);
        // Available height is the screen minus the top, a 40 px bottom margin and the lower arrow:
        // 320 high with top 70, lower arrow 10 and 14 px rows give (320-70-40-10)/14 = 14 rows,
        // one page; with 3 rows per page, (4-1)/3 = 1 gives two pages.
        resultRows = Math.max(1, (height - top - 40 - BoardBase.hintImage.getHeight(1)) / rowHeight);
        resultPages = (rows.length - 1) / resultRows;
        BoardBase.ribbonSheet.render(g, 2, -1, width / 2, 40);
        char[] title = TextResources.getString(131328);
        getMenuFont().drawChars(g, title, 0, title.length, width / 2, 40 - getMenuFont().getHeight() / 2, Graphics.HCENTER);
        TextDrawer.drawWrappedText(g, rows, resultPage * resultRows, resultPage * resultRows + resultRows, getSmallFont(), width / 2, top, 2, Graphics.HCENTER);
    }

    /**
     * Arrows above and below the rows while there is a page before or after; touching one pages
     * the results as the keys '2' and '8' do (areas 9 and 10, see handleMenuPointer).
     */
    private void drawControls(Graphics g) {
        int x = width / 2;
        int upY = 40 + BoardBase.ribbonSheet.getHeight(2);
        // The lower arrow sits below a full block of resultRows rows, even on a short last page.
        int downY = upY + BoardBase.hintImage.getHeight(0) + resultRows * (getSmallFont().getHeight() + 2);
        if (resultPage > 0) {
            BoardBase.hintImage.render(g, 0, -1, x, upY);
            // Touch areas are added again on each paint, only for the arrows that are visible.
            addArea(x - 20, upY - 20, 40, 40, 9);
        }
        if (resultPage < resultPages) {
            BoardBase.hintImage.render(g, 1, -1, x, downY);
            addArea(x - 20, downY - 20, 40, 40, 10);
        }
        pendingTap = resultPage > 0 || resultPage < resultPages;
    }
}
