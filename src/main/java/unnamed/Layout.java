/*
 * Measures a container node in the shared short[] tree and positions its children, calling
 * ComponentTree.measureNode for each child and ElementOps.setOrigin to place it. One mode measures
 * every child against the full available size, two modes split the space between slots 0 and 1,
 * and every other mode lays the children out in a row through layoutRows. layoutRows may call
 * itself once with a narrower width.
 */
package unnamed;

public abstract class Layout extends BaseScreen2 {

    // Measures the children side by side and centres them; when they overflow,
    // measures again with the indicator width taken off.
    private int layoutRows(
        short[] tree, int baseOffset, int width, int zero, int maxSize, boolean shrinkMode
    ) {
        // The shrink flag is stored on the node through setSelected before the children are
        // measured.
        ElementOps.setSelected(tree, baseOffset, shrinkMode);
        int childCount = tree[baseOffset + 26];
        int totalTabWidth = 0;
        for (int i = 0; i < childCount; i++) {
            int childIdx = SpriteRenderer.getSlot(tree, baseOffset, i);
            // Each child is measured with 0 and maxSize as its limits, and the results are summed
            // to test for overflow.
            int r = ComponentTree.measureNode(tree, childIdx, width, 0, maxSize);
            totalTabWidth += r;
        }
        int border = 0;
        if (scrollBarFrames() != null) {
            border = scrollBarFrames().getHeight(6);
        }
        int advance;
        int avail = maxSize;
        // When hasType accepts the node's type, a border the height of scroll-bar frame 6 is
        // reserved on both sides; the border stays 0 when there are no scroll-bar frames.
        if (hasType(tree[baseOffset + 1])) {
            avail -= border * 2;
        }
        // On overflow the first pass retries once, narrower by the scroll-bar width, and takes
        // that call's width; a retry that still overflows returns maxSize less the borders. Either
        // way this pass then places the children from 0, overriding any centring the retry did.
        if (totalTabWidth > avail) {
            if (shrinkMode) {
                advance = 0;
                width = maxSize;
                if (hasType(tree[baseOffset + 1])) {
                    width -= border * 2;
                }
            } else {
                width -= ComponentTree.getIndicatorPainter().scrollBarWidth();
                width = layoutRows(tree, baseOffset, width, zero, maxSize, true);
                advance = 0;
            }
        } else {
            // Without overflow the row is centred in a width of at least zero: with zero 100 and
            // children totalling 60, the width is 100 and the first child starts at 20.
            width = Math.max(zero, totalTabWidth);
            advance = (width - totalTabWidth) / 2;
        }
        for (int i = 0; i < childCount; i++) {
            int childIdx = SpriteRenderer.getSlot(tree, baseOffset, i);
            ElementOps.setOrigin(tree, childIdx, 0, advance);
            // Children are placed one after another, each advancing by the value at its offset 6.
            advance += tree[childIdx + 6];
        }
        return width;
    }

    /**
     * Chooses the layout from the mode at offset 25 and records the final size on the node;
     * returns the height used.
     */
    public final int measureItem(
        short[] tree, int baseOffset, int cumulativeWidth, int cumulativeHeight, int availHeight
    ) {
        try {
            int maxWidth = 0;
            int tabIndex = 0;
            int childCount = 0;
            switch (tree[baseOffset + 25]) {
                case 1:
                    maxWidth = availHeight;
                    childCount = tree[baseOffset + 26];
                    for (int i = 0; i < childCount; i++) {
                        int childIdx = SpriteRenderer.getSlot(tree, baseOffset, i);
                        ComponentTree.measureNode(tree, childIdx, cumulativeWidth, maxWidth, maxWidth);
                    }
                    break;
                case 3:
                case 4:
                    // Modes 3 and 4 measure slot 0 or slot 1 first, and the other slot gets the
                    // rest of availHeight. Slot 1 is always the one placed: with 100 available and
                    // 30 measured, mode 3 puts slot 1 at 30, and mode 4 measures slot 1 as 30 and
                    // puts it at 70.
                    tabIndex = tree[baseOffset + 25] - 3;
                    maxWidth = availHeight;
                    childCount = cumulativeWidth;
                    int leftSlot = SpriteRenderer.getSlot(tree, baseOffset, tabIndex);
                    int leftWidth = ComponentTree.measureNode(tree, leftSlot, childCount, 0, maxWidth);
                    int rightSlot = SpriteRenderer.getSlot(tree, baseOffset, tabIndex ^ 1);
                    ComponentTree.measureNode(
                        tree, rightSlot, childCount, maxWidth - leftWidth, maxWidth - leftWidth);
                    ElementOps.setOrigin(
                        tree, (tabIndex == 0 ? rightSlot : leftSlot), 0, tabIndex == 0 ? leftWidth : maxWidth - leftWidth);
                    break;
                default:
                    maxWidth = availHeight;
                    // cumulativeHeight becomes layoutRows' minimum, and the width it returns is
                    // the node's size.
                    childCount = cumulativeHeight;
                    maxWidth = layoutRows(tree, baseOffset, cumulativeWidth, childCount, maxWidth, false);
                    break;
            }
            ElementOps.setSize(tree, baseOffset, cumulativeWidth, maxWidth);
            return maxWidth;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
