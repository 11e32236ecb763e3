/*
 * Queues on-screen messages and shows them one at a time over the board, alongside a short-lived
 * floating "+N" label. push wraps the text to maxWidth and stores it in a shared static Block
 * queue. update drives the current entry's timers and keys once per tick and moves on through
 * nextEntry, while paintMessages draws that same entry, sizing framed boxes with measureEntry and
 * drawFrame. All queue state is static, so reset must run first, after config is assigned, and
 * every instance works on the one queue. Type 0 entries are transition banners timed by timer 3;
 * types 1 and 2 are framed boxes that also set the title text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MessageBox extends OptionMenu {

    /**
     * Board geometry that reset and showNumber read, so it must be assigned before either runs.
     */
    public static PuzzleBoard config;

    /**
     * True while the floating number in text is drawn; update clears it 1000 ms after showNumber
     * restarts timer 4.
     */
    private static boolean visible;
    private static char[] text;
    private static int textX, textY;

    /**
     * Reusable blocks: the entries from current up to count are pending, and the one at current is
     * the one shown. push overwrites blocks in place rather than allocating new ones.
     */
    private static Block[] entries;
    private static int current, count;

    /**
     * Per-banner flags indexed by flags - 7. They stop a type 0 entry from being queued again
     * while it is pending, and update clears the flag when that banner ends.
     */
    public static boolean[] shown;
    /**
     * Wrap width for entry text, fixed by reset.
     */
    private static int maxWidth;
    /**
     * False until nextEntry activates the entry at current; update calls nextEntry while it is
     * false so the first queued entry gets its timers and title.
     */
    private static boolean started = false;
    /**
     * Side that emits the next particles for a type 1 entry: 0 for left, 1 for right.
     */
    private static int blink;

    public abstract void emitParticles(final int effect, final int color, final int x, final int y);

    public abstract int getBoardState();

    /**
     * Empties the queue and the floating label and preallocates 10 blocks. maxWidth leaves room
     * for the left and right edge frames plus 20 pixels; for example, a board 176 wide with
     * 8-pixel edges gives 176 - 8 - 8 - 20 = 140.
     */
    public static void reset () {
        visible = false;
        text = null;
        current = 0;
        count = 0;
        entries = new Block[10];
        started = false;
        for (int i = 0; i < entries.length; ++i)
            entries[i] = new Block();
        maxWidth = config.boardWidth - sharedFrames.getWidth (6) - sharedFrames.getWidth (7) - 20;
    }

    /**
     * Draws the floating number first and then only the entry at current, so any box is painted
     * over the number.
     */
    public final void paintMessages (final Graphics g) {
        if (visible && text != null)
            getMenuFont().drawChars (g, text, 0, text.length, textX, textY, 0);
        if (count == 0)
            return;
        // The entry type: 0 is a transition banner, 1 a timed framed box
        // with a title, 2 a framed box that waits for a key.
        final Block current = entries [MessageBox.current];
        switch (current.type) {
        case 0:
            // Until the transition sequence started by nextEntry finishes, the animation is drawn
            // in place of the banner text.
            if (BaseScreen.transition.finished)
                TextDrawer.drawWrappedText (g, current.hints, 0, current.hints.length, getSmallFont(), width / 2, height / 2 - getSmallFont().getHeight() / 2, 0, Graphics.HCENTER);
            else
                BaseScreen.transition.draw (g, width / 2, height / 2);
            break;

        case 1:
            {
                final Block info = MessageBox.entries [MessageBox.current];
                final int margin2 = getMenuFont().getHeight() / 2;
                final int centerY2 = height / 2;
                // The frame height comes from measureEntry so it matches the stack drawn below it;
                // the width adds one left-edge frame width on each side of the wrap width.
                final int boxHeight = measureEntry (info);
                final int boxWidth = info.wrapWidth + 2 * sharedFrames.getWidth (6);

                drawFrame (g, width / 2, height / 2, boxWidth, boxHeight, Graphics.HCENTER | Graphics.VCENTER);
                // y starts at the box's top edge, because the frame is vertically centred on
                // centerY2.
                int y = centerY2 - boxHeight / 2;

                y += sharedFrames.getHeight (4);
                // This title row appears only for type 1, matching the extra small-font row that
                // measureEntry counts for this type.
                final char[] str = TextResources.getString (85);
                getSmallFont().drawChars (g, str, 0, str.length, width / 2, y, Graphics.HCENTER);
                y += getSmallFont().getHeight() + margin2;

                if (info.image != null) {
                    info.image.render (g, info.flags, -1, width / 2, y);
                    y += info.image.getHeight (info.flags) + margin2;
                }

                if (info.hints != null)
                    y += TextDrawer.drawWrappedText (g, info.hints, 0, info.hints.length, getMenuFont(), width / 2, y, 2, Graphics.HCENTER) + margin2;
                if (info.lines != null)
                    TextDrawer.drawWrappedText (g, info.lines, 0, info.lines.length, getSmallFont(), width / 2, y, 2, Graphics.HCENTER);
            }
            break;

        case 2:
            {
                final Block info = MessageBox.entries [MessageBox.current];
                final int margin2 = getMenuFont().getHeight() / 2;
                final int centerY2 = height / 2;
                final int boxHeight = measureEntry (info);
                final int boxWidth = info.wrapWidth + 2 * sharedFrames.getWidth (6);

                drawFrame (g, width / 2, height / 2, boxWidth, boxHeight, Graphics.HCENTER | Graphics.VCENTER);
                int y = centerY2 - boxHeight / 2;

                y += sharedFrames.getHeight (4);
                if (info.hints != null)
                    y += TextDrawer.drawWrappedText (g, info.hints, 0, info.hints.length, getMenuFont(), width / 2, y, 2, Graphics.HCENTER) + margin2;
                if (info.lines != null)
                    y += TextDrawer.drawWrappedText (g, info.lines, 0, info.lines.length, getSmallFont(), width / 2, y, 2, Graphics.HCENTER) + margin2;

                // the image is centred on the space below the text
                if (info.image != null) {
                    y += info.image.getHeight (info.flags);
                    info.image.render (g, info.flags, -1, width / 2, y - info.image.getHeight (info.flags) / 2);
                }
            }
            break;
        }
    }

    /**
     * Sums the heights of the parts that paintMessages stacks: a title row for type 1, the image,
     * and each wrapped hint row in the menu font with 2 pixels between rows. It adds each
     * small-font line with 2 pixels after it, half-menu-font gaps after the title, image and
     * hints, and the top and bottom frame heights. For example, with a 16-pixel menu font, two
     * hint rows add 2 * 18 - 2 + 8 = 42.
     */
    private int measureEntry (final Block info) {
        int height = 0;
        final int margin2 = getMenuFont().getHeight() / 2;
        if (info.type == 1)
            height += getSmallFont().getHeight() + margin2;
        if (info.image != null)
            height += info.image.getHeight (info.flags) + margin2;
        if (info.hints != null)
            height += info.hints.length * (getMenuFont().getHeight() + 2) - 2 + margin2;
        if (info.lines != null)
            height += info.lines.length * (getSmallFont().getHeight() + 2);
        return height + sharedFrames.getHeight (4) + sharedFrames.getHeight (5);
    }

    /**
     * Moves x and y to the top-left corner, then draws the corners, tiles the top, bottom and side
     * edges, and fills the interior with frame 8. Each tiled run is clipped so that its last tile
     * is cut off at the run's end. For example, HCENTER|VCENTER at (120, 160) with a 100 by 60 box
     * starts at (70, 130).
     */
    public final void drawFrame (final Graphics g, int x, int y, final int width, final int height, final int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        // corners
        sharedFrames.render (g, 0, -1, x, y);
        sharedFrames.render (g, 2, -1, x + width, y);
        sharedFrames.render (g, 1, -1, x, y + height);
        sharedFrames.render (g, 3, -1, x + width, y + height);
        // top and bottom edges
        int x2 = x + sharedFrames.getWidth (6);
        final int width2 = width - sharedFrames.getWidth (7) - sharedFrames.getWidth (6);
        final int clipX2 = x2;
        // Only the horizontal extent is limited here; the vertical extent uses the object's height
        // field, so the top and bottom edge rows both fit inside one clip.
        g.setClip (x2, 0, width2, this.height);
        while (x2 < clipX2 + width2) {
            sharedFrames.render (g, 4, -1, x2, y);
            sharedFrames.render (g, 5, -1, x2, y + height);
            x2 += sharedFrames.getWidth (4);
        }
        // left and right edges
        int y2 = y + sharedFrames.getHeight (4);
        final int height2 = height - sharedFrames.getHeight (4) - sharedFrames.getHeight (5);
        final int clipY2 = y2;
        g.setClip (0, y2, this.width, height2);
        while (y2 < clipY2 + height2) {
            sharedFrames.render (g, 6, -1, x, y2);
            sharedFrames.render (g, 7, -1, x + width, y2);
            y2 += sharedFrames.getHeight (6);
        }
        // tiled interior
        x2 = x + sharedFrames.getWidth (6);
        y2 = y + sharedFrames.getHeight (4);
        g.setClip (x2, y2, width2, height2);
        for (int clipY3 = y2; x2 < clipX2 + width2; x2 += sharedFrames.getWidth (8)) {
            for (y2 = clipY3; y2 < clipY3 + height2; y2 += sharedFrames.getHeight (8))
                sharedFrames.render (g, 8, -1, x2, y2);
        }
        // Restores a clip over the object's full width and height so that later drawing is not
        // confined to the interior.
        g.setClip (0, 0, this.width, this.height);
    }

    /**
     * Queues one entry, or nothing when hints is null. A type 0 entry is dropped when its shown
     * flag is already set, so flags must be at least 7 for that type. The text is wrapped once
     * here, so painting only lays out rows that are already wrapped.
     */
    public final void push (final char[] hints, final char[] lines, final SpriteFrames image, final int flags, final int type, final int slot) {
        if (hints == null)
            return;
        switch (type) {
        case 0:
            if (shown[flags - 7])
                return;
            shown[flags - 7] = true;
            break;
        }
        // entries starts with 10 blocks and grows by 10 when a push finds it full before the
        // queue drains.
        if (count == entries.length) {
            final Block[] grown = new Block[count + 10];
            System.arraycopy (entries, 0, grown, 0, count);
            for (int i = count; i < grown.length; ++i)
                grown[i] = new Block();
            entries = grown;
        }
        final Block block = entries[count];
        final GraphicalFont menuFont = getMenuFont();
        final GraphicalFont smallFont = getSmallFont();
        final int maxW = maxWidth;
        if (hints != null)
            block.hints = TextResources.wrapText (menuFont, hints, maxW);
        else
            block.hints = null;
        if (lines != null)
            block.lines = TextResources.wrapText (smallFont, lines, maxW);
        else
            block.lines = null;
        // paint later uses the wrap width as the inner box width.
        block.wrapWidth = maxW;
        block.type = type;
        block.slot = slot;
        block.image = image;
        block.flags = flags;
        // Timer 3 is restarted only when the queue is empty at push, which times the first entry;
        // nextEntry restarts it for later type 0 and type 1 entries.
        if (current == 0 && count == 0)
            GameTimer.start (3);
        // move the new entry ahead of pending entries with a higher type
        for (int i = count - 1; count > 0 && i >= current; --i) {
            if (type >= entries[i].type)
                continue;
            final Block block2 = entries[i];
            entries[i] = entries[i + 1];
            entries[i + 1] = block2;
        }
        // count is raised only after sorting, so the new block at index count takes part in the
        // swaps.
        ++count;
    }

    /**
     * Runs once per tick with the current key. It expires the floating number, activates the first
     * entry if needed, then handles the current entry by type. A banner ends 1000 ms after timer 3
     * started, a type 1 box ends after 3000 ms or key 21, and a type 2 box ends only on key 21.
     * Returns true when a type 1 or 2 entry was handled or has just become current, and false
     * otherwise.
     */
    public final boolean update (final int key) {
        if (visible && GameTimer.elapsed (4) > 1000L) {
            visible = false;
            text = null;
        }
        if (isEmpty())
            return false;
        if (!started)
            nextEntry();
        switch (entries [current].type) {
        case 0:
            if (!BaseScreen.transition.finished)
                BaseScreen.transition.advance (key);
            if (GameTimer.elapsed (3) > 1000L) {
                // Clears the banner's shown flag so that the same banner can be pushed again.
                shown[entries[current].flags - 7] = false;
                return nextEntry();
            }
            return false;

        case 1:
            // Every 500 ms emitParticles alternates between the left and right quarter positions.
            if (GameTimer.elapsed (6) > 500L) {
                if (blink == 0) {
                    emitParticles (0, 0, width / 4, height / 4);
                    blink = 1;
                }
                else {
                    emitParticles (0, 1, width - width / 4, height / 4);
                    blink = 0;
                }
                GameTimer.start (6);
            }
            if (GameTimer.elapsed (3) > 3000L || isKeyPressed (21))
                nextEntry();
            return true;

        case 2:
            if (isKeyPressed (21)) {
                // With the board in state 98 this dismisses without marking the entry's slot as
                // used.
                if (getBoardState() != 98)
                    slotUsed [entries [current].slot] = true;
                nextEntry();
            }
            return true;
        }
        return false;
    }

    /**
     * True after reset, where 0 == 0, and again once nextEntry has passed the last entry and
     * zeroed both indices.
     */
    public static boolean isEmpty() {
        return current == count;
    }

    public static boolean isVisible () {
        return visible;
    }

    /**
     * Places "+number" centred on x at height y and clamps it into the board horizontally. With
     * boardX 0, boardWidth 176, a text 30 pixels wide and x = 170, textX starts at 155, overruns
     * by 9 and ends at 146. Restarting timer 4 gives the label a fresh 1000 ms.
     */
    public final void showNumber (final int number, final int x, final int y) {
        text = ("+" + number).toCharArray();
        visible = true;
        final int width = getMenuFont().charsWidth (text, 0, text.length);
        textX = x - width / 2;

        // keep the text inside the board
        if (textX < config.boardX)
            textX = config.boardX;
        if (textX + width > config.boardX + config.boardWidth)
            textX -= textX + width - (config.boardX + config.boardWidth);
        GameTimer.start (4);
        textY = y;
    }

    /**
     * Reapplies string 7 as the title for a framed box, the same title nextEntry sets when such an
     * entry becomes current; banners leave the title unchanged.
     */
    public final void onConfirm() {
        if (isEmpty())
            return;
        switch (MessageBox.entries [MessageBox.current].type) {
        case 1:
            MessageBox.this.textBuffer = TextResources.getString (7);
            ComponentTree.updateTitleBoxes();
            break;

        case 2:
            MessageBox.this.textBuffer = TextResources.getString (7);
            ComponentTree.updateTitleBoxes();
            break;
        }
    }

    /**
     * Advances to the next entry; on the first call after an empty queue it only marks the entry
     * at current as started. Once the last entry has been passed, it empties the queue, switches
     * the title back to string 11 and returns false. Otherwise it prepares the new entry by type
     * and returns true only for types 1 and 2.
     */
    private boolean nextEntry() {
        if (started) {
            if (++current == count) {
                current = 0;
                count = 0;
                started = false;
                MessageBox.this.altTextBuffer = TextResources.getString (11);
                MessageBox.this.textBuffer = null;
                ComponentTree.updateTitleBoxes();
                return false;
            }
        }
        else
            started = true;
        switch (MessageBox.entries [MessageBox.current].type) {
        case 0:
            GameTimer.start (3);
            BaseScreen.transition.setSequence (0, 0, 0, true);
            return false;

        case 1:
            GameTimer.start (3);
            blink = 0;
            MessageBox.this.textBuffer = TextResources.getString (7);
            ComponentTree.updateTitleBoxes();
            return true;

        case 2:
            MessageBox.this.textBuffer = TextResources.getString (7);
            ComponentTree.updateTitleBoxes();
            return true;

        default:
            return false;
        }
    }

    public static void hide() {
        visible = false;
    }

    /**
     * Key 0 dismisses the current framed box the way key 21 does in update, including the slot
     * marking for type 2. Returns false for a banner, an empty queue or any other key, and true
     * when it acted.
     */
    public final boolean onKey(final short key) {
        switch (key) {
            case 0: {
                if (!isEmpty()) {
                    switch (MessageBox.entries[MessageBox.current].type) {
                        case 1: {
                            break;
                        }
                        case 2: {
                            if (getBoardState() != 98) {
                                MessageBox.this.slotUsed[MessageBox.entries[MessageBox.current].slot] = true;
                                break;
                            }
                            break;
                        }
                        default: {
                            return false;
                        }
                    }
                    nextEntry();
                    return true;
                }
            }
        }
        return false;
    }
}
