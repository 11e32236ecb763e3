/*
 * Drives a screen of UI elements stored in one flat short array. Each element is an offset into
 * that array, and its fields sit at fixed distances from it: type at 0, flag bits at 2, position
 * at 3 and 4, size at 5 and 6, parent at 7, index in parent at 8, and child offsets from 30. All
 * state is static, so only one tree is live at a time, and init must run before load or loadById
 * installs and measures a tree. Each frame, processInput sends keys from the focused element up
 * through its ancestors and syncs two bar text boxes, and paint draws the tree and then the boxes.
 * onPointer records a pendingState that later pointer events and processInput act on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ComponentTree {
    /**
     * The live tree, or null when nothing is loaded; every method that walks it reads element
     * fields at fixed offsets from an element's index.
     */
    private static short[] nodes;
    /**
     * Id passed to activate for the live tree, reset to 0 by unload; onPointer treats 0 as no tree
     * to hit-test.
     */
    private static int loadedId;
    /**
     * Maps the short handles kept in element fields, such as the labels at offsets 18 and 20, to
     * objects; a null entry is a free handle that registerObject can reuse.
     */
    private static Vector objectTable;
    private static TextScreenData host;
    private static BaseScreen2 layoutEngine;
    private static BaseScreen2 indicatorPainter;
    /**
     * Offset of the focused element, or -1 for none; activate sets -1 directly rather than calling
     * setFocus.
     */
    private static int focusedNode = 0;
    private static GraphicalFont resources;
    /**
     * Height of the bar font, reserved once per enabled bar when measuring a container whose flag
     * bit 32 is set.
     */
    private static int barHeight;
    /**
     * Bar layout bits as read by initLayout, measureNode and onPointer: 1 puts bars at the bottom,
     * 2 at the top, and 4 or 8 limit which of the two boxes a bar places.
     */
    private static int flags = 0;
    /**
     * Ticks left before an empty kind-114 element shows its asterisk again; it is shared by all
     * such elements because updateNode decrements it once per element per tick.
     */
    private static int repeatCountdown;
    /**
     * Last title array handed to titleBox; it is compared by reference, and null hides the box.
     */
    static char[] lastTitle;
    private static char[] lastSoftKeyText;
    /**
     * Standalone 30-short element arrays for the two bar boxes, each holding a single element at
     * offset 0.
     */
    private static short[] titleBox;
    private static short[] softKeyBox;
    /**
     * Pointer gesture in progress: 0 none, 1 press in a bar, 2 pointer-driven focus inside a
     * container, 3 drag scrolling.
     */
    private static int pendingState = 0;
    private static int dragStartY;
    private static int pointerX;
    private static int pointerY;
    private static int hitNode;
    /**
     * Bar command (0 or 2) released while no tree was loaded, kept until it is polled or consumed;
     * -1 means none.
     */
    private static int pendingCommand = -1;

    /**
     * Stores the collaborators, takes the bar height from the font and enables only the bottom
     * bar; initLayout runs last because it reads host size, resources and flags.
     */
    public static void init(TextScreenData textScreenData, BaseScreen2 screen, BaseScreen2 screen2, GraphicalFont g, int drillout) {
        host = textScreenData;
        layoutEngine = screen;
        indicatorPainter = screen2;
        resources = g;
        barHeight = g.getHeight();
        flags = 1;
        initLayout();
    }

    public static BaseScreen2 getLayoutEngine() {
        return layoutEngine;
    }

    public static BaseScreen2 getIndicatorPainter() {
        return indicatorPainter;
    }

    /**
     * Moves focus to val, or clears it with -1, and scrolls every selected ancestor's window so
     * the path to the focus stays in view, then refreshes the bar titles that depend on the focus.
     * The editor and script hooks see the new value before focusedNode changes.
     */
    public static void setFocus(int val) {
        TextEditor.handleFocus(nodes, val, focusedNode);
        layoutEngine.executeScriptOp(nodes, val);
        focusedNode = val;
        int node = val;
        if (val != -1) {
            final short[] array = nodes;
            int parent = 0;
            // An element that fails the hasFlag 2 check starts the walk at its parent and becomes
            // the child whose index must be shown; otherwise the walk starts at val itself with
            // parent left at 0.
            if (!ElementOps.hasFlag(array, node, 2)) {
                parent = node;
                node = array[node + 7];
            }
            // scroll every selectable ancestor so that the focused child stays in view
            for (; node != -1; node = array[node + 7]) {
                if (ElementOps.isSelected(array, node)) {
                    // Index of the child on the path to the focus. Offset 15 holds the window's
                    // first index, 26 the child count, and 16 the window length, which is 0 before
                    // any window has been set.
                    final int focusIndex = array[parent + 8];
                    int first = array[node + 15];
                    final int viewHeight = array[node + 6];
                    final int count = array[node + 26];
                    final int visible = array[node + 16];
                    int usedHeight = 0;
                    boolean apply = true;
                    int last;
                    scroll: {
                        if (visible == 0) {
                            // With no window yet, one is grown outward from the focused child,
                            // taking each neighbour whose span still fits viewHeight. Example with
                            // focusIndex 3 and count 5: max is 3, offsets run 1, -1, 2, -2, 3, -3
                            // and stop at 4, so indices 4, 2, 1 and 0 are tried while 5 and 6 fall
                            // outside the range.
                            final int max = Math.max(count - focusIndex, focusIndex);
                            int top = array[parent + 4];
                            int bottom = top + array[parent + 6];
                            int firstIndex = focusIndex;
                            int lastIndex = focusIndex;
                            // offsets alternate 1, -1, 2, -2, ... around the focused index
                            for (int offset = 1; offset <= max; offset = -offset + (offset >>> 31)) {
                                final int index = focusIndex + offset;
                                if (index >= 0 && index < count) {
                                    final int slot = SpriteRenderer.getSlot(array, node, index);
                                    final int slotTop = array[slot + 4];
                                    if (offset > 0) {
                                        final int slotHeight = array[slot + 6];
                                        // A later slot fits when its bottom minus the current top
                                        // stays within viewHeight; a slot that does not fit is
                                        // skipped but does not stop the loop.
                                        if (slotTop + slotHeight - top <= viewHeight) {
                                            lastIndex = index;
                                            bottom = slotTop + slotHeight;
                                        }
                                    } else if (bottom - slotTop <= viewHeight) {
                                        firstIndex = index;
                                        top = slotTop;
                                    }
                                }
                            }
                            usedHeight = bottom - top;
                            first = firstIndex;
                            last = lastIndex;
                        } else {
                            int firstVisible;
                            // With an existing window, first find the window's first visible slot,
                            // skipping hidden ones.
                            for (firstVisible = first; !ElementOps.isVisible(array, SpriteRenderer.getSlot(array, node, firstVisible)); firstVisible++) {
                            }
                            // When the focus is at or before the window start, first moves to the
                            // nearest visible slot before the focus (or 0). Slots are then added
                            // downward until the next one would overflow viewHeight, leaving last
                            // on the final slot that fit.
                            if (focusIndex <= firstVisible) {
                                for (; first > 0 && (first >= focusIndex || !ElementOps.isVisible(array, SpriteRenderer.getSlot(array, node, first))); first--) {
                                }
                                last = first;
                                while (true) {
                                    final int slotHeight = array[SpriteRenderer.getSlot(array, node, last) + 6];
                                    if (usedHeight + slotHeight > viewHeight) {
                                        last--;
                                        break scroll;
                                    }
                                    last++;
                                    usedHeight += slotHeight;
                                }
                            }
                            int lastVisible;
                            // The window end is first + visible - 1, stepped back over hidden
                            // slots to the last visible one.
                            for (lastVisible = last = first + visible - 1; !ElementOps.isVisible(array, SpriteRenderer.getSlot(array, node, lastVisible)); lastVisible--) {
                            }
                            // When the focus is at or past the window end, last moves to the
                            // nearest visible slot after the focus (or count - 1). Slots are then
                            // added upward until one overflows, leaving first on the topmost slot
                            // that fit.
                            if (focusIndex >= lastVisible) {
                                for (; last < count - 1 && (last <= focusIndex || !ElementOps.isVisible(array, SpriteRenderer.getSlot(array, node, last))); last++) {
                                }
                                first = last;
                                while (true) {
                                    final int slotHeight = array[SpriteRenderer.getSlot(array, node, first) + 6];
                                    if (usedHeight + slotHeight > viewHeight) {
                                        first++;
                                        break scroll;
                                    }
                                    first--;
                                    usedHeight += slotHeight;
                                }
                            }
                            // The focus already lies strictly inside the window, so nothing
                            // changes.
                            apply = false;
                        }
                    }
                    if (apply) {
                        // The pixel height stored at 29 is what findNodeAt uses to centre the
                        // window; the new start and length then go to ElementOps.
                        array[node + 29] = (short) usedHeight;
                        ElementOps.setX(array, node, first);
                        ElementOps.setY(array, node, last - first + 1);
                        ElementOps.setAnchor(array, node, count);
                    }
                }
                parent = node;
            }
        }
        refreshTitles();
    }

    /**
     * Publishes the labels of the nearest active commands on the focus path: slot 0 feeds the
     * title and slot 2 the soft key, both read later by updateTitleBoxes.
     */
    public static void refreshTitles() {
        host.textBuffer = findText(0);
        host.altTextBuffer = findText(2);
    }

    /**
     * Walks from the focused element to the root and returns the label at handle offset 18 + n of
     * the first element whose command at 19 + n is active. It returns null when focus is -1 or no
     * element qualifies.
     */
    private static char[] findText(int n) {
        int node = focusedNode;
        char[] text = null;
        final short[] array = nodes;
        for (; node != -1; node = array[node + 7]) {
            int command = array[node + (n + 19)];
            // A -5 command only counts while its element is selected and its window has not
            // reached the end: first (15) plus length (16) must stay below the total at 17, so 3 +
            // 4 against 7 disables it.
            if (command == -5) {
                if (ElementOps.isSelected(array, node)) {
                    if (array[node + 15] + array[node + 16] >= array[node + 17]) {
                        command = 0;
                    }
                } else {
                    command = 0;
                }
            }
            if (command != 0) {
                text = (char[]) getObjectAt(array[node + (n + 18)]);
                break;
            }
        }
        return text;
    }

    public static int getFocusedNode() {
        return focusedNode;
    }

    public static int getLoadedId() {
        return loadedId;
    }

    /**
     * Replaces the live tree with the given array, closing the current one first so its exit hook
     * runs before the new tree's hooks.
     */
    public static void load(int id, final short[] layout) {
        unload();
        activate(id, layout);
    }

    /**
     * Looks up stored layout data indexed from levelCount, so id levelCount + 2 reads entry 2. Id
     * 4 gets a fresh copy, so edits to that tree do not reach the stored array. Every other id
     * runs directly on the stored array, so its changes stay in LevelLoader.levelData across
     * loads.
     */
    public static void loadById(int n3) {
        unload();
        final short[] source = LevelLoader.levelData[n3 - LevelLoader.levelCount];
        short[] arr = new short[source.length];
        short[] layout;
        if (n3 != 4) {
            layout = source;
        } else {
            System.arraycopy(source, 0, arr, 0, source.length);
            layout = arr;
        }
        activate(n3, layout);
    }

    /**
     * Order matters: the engine hook runs before the tree is installed, text is refreshed through
     * the whole tree, focus is cleared, the root is measured against the host size, and only then
     * does selectAction see the finished tree.
     */
    private static void activate(int n, short[] layout) {
        layoutEngine.onPauseEvent(n);
        nodes = layout;
        loadedId = n;
        resetNode(layout, 0);
        focusedNode = -1;
        measureNode(layout, 0, host.width, host.height, host.height);
        layoutEngine.selectAction(n, layout);
    }

    /**
     * setFocus(-1) runs while nodes is still set, because it reads the tree and notifies the
     * editor of the old focus. The hook then receives the old id and array after the static state
     * has been cleared.
     */
    public static void unload() {
        if (nodes != null) {
            setFocus(-1);
            pendingState = 0;
            int id = loadedId;
            short[] tempNodes = nodes;
            loadedId = 0;
            nodes = null;
            layoutEngine.handleEvent(id, tempNodes);
        }
    }

    /**
     * Refreshes text depth-first; the children are the element offsets stored in the count (offset
     * 26) slots starting at n + 30.
     */
    private static void resetNode(short[] layout, int n) {
        layoutEngine.refreshText(layout, n);
        if (ElementOps.hasFlag(layout, n, 2)) {
            final int n2 = layout[n + 26] + (n + 30);
            for (int i = n + 30; i < n2; ++i) {
                resetNode(layout, (int) layout[i]);
            }
        }
    }

    /**
     * Per-frame tick of a subtree; a hidden element skips its whole subtree.
     */
    private static void updateNode(short[] array, int n) {
        if (!ElementOps.isVisible(array, n)) {
            return;
        }
        // Kind 114 blinks an asterisk into empty text: when the countdown has run out and the text
        // is empty, the text becomes "*" and the countdown resets to 5; on other ticks anything
        // from the first "*" onward is cut. Traced, the asterisk shows on one tick in five. Every
        // tick of such an element re-measures the whole tree from the root.
        if (array[n + 1] == 114) {
            boolean b = false;
            if (repeatCountdown <= 0 && TextWidget.getText(array, n).length == 0) {
                b = true;
                repeatCountdown = 5;
            }
            String value;
            if (b) {
                value = new String(TextWidget.getText(array, n)) + "*";
            } else {
                value = new String(TextWidget.getText(array, n));
                if (value.indexOf("*") != -1) {
                    value = value.substring(0, value.indexOf("*"));
                }
            }
            TextWidget.setText(array, n, value.toCharArray());
            measureNode(array, 0, host.width, host.height, host.height);
            --repeatCountdown;
        }
        // Flag bit 4 at offset 2 makes an element act each tick: elements passing the hasFlag 25
        // check advance their cursor, then the engine's action hook runs.
        if ((array[n + 2] & 4) != 0) {
            if (ElementOps.hasFlag(array, n, 25)) {
                TextEditor.tickCursor(array, n);
            }
            layoutEngine.handleAction(array, n);
        }
        if (ElementOps.hasFlag(array, n, 2)) {
            final int n2 = array[n + 26] + (n + 30);
            for (int i = n + 30; i < n2; ++i) {
                updateNode(array, array[i]);
            }
        }
    }

    /**
     * Sizes element n for width w and height h, with n5 the height still available, and returns
     * the height the type-specific measure reports; unknown types return 0.
     */
    public static int measureNode(short[] layout, int n, int w, int h, int n5) {
        switch (layout[n]) {
            case 2: {
                // A container with flag bit 32 gives up one barHeight per enabled bar, and a top
                // bar also moves its origin down. Example: host height 320, barHeight 20 and flags
                // 3 give n5 = 280 and origin y 20, and h is clamped to 280.
                if (flags != 0 && (layout[n + 2] & 32) != 0) {
                    final int n6 = barHeight;
                    int i = 0;
                    if ((flags & 1) != 0) {
                        n5 -= n6;
                    }
                    if ((flags & 2) != 0) {
                        i = n6 + 0;
                        n5 -= n6;
                    }
                    ElementOps.setOrigin(layout, n, 0, i);
                    if (n5 < h) {
                        h = n5;
                    }
                }
                final int measureScrollbar = layoutEngine.measureItem(layout, n, w, h, n5);
                // Records the first (27) and last (28) visible child index; when no child is
                // visible, both keep their old values.
                final short childCount = layout[n + 26];
                for (int i = 0; i < childCount; ++i) {
                    if (ElementOps.isVisible(layout, SpriteRenderer.getSlot(layout, n, i))) {
                        layout[n + 27] = (short) i;
                        break;
                    }
                }
                for (int i = childCount - 1; i >= 0; --i) {
                    if (ElementOps.isVisible(layout, SpriteRenderer.getSlot(layout, n, i))) {
                        layout[n + 28] = (short) i;
                        return measureScrollbar;
                    }
                }
                return measureScrollbar;
            }
            case 3:
                return TextWidget.measure(layout, n, w, h, n5);
            case 4: {
                ImageHolder imgHolder = ImageElement.getSprite(layout, n);
                int n3;
                if (imgHolder == null) {
                    n3 = 0;
                } else {
                    n3 = imgHolder.image.getHeight();
                }
                // An image element is at least h tall, taller if its sprite is, and exactly h when
                // it has no sprite.
                if (n3 < h) {
                    n3 = h;
                }
                ElementOps.setSize(layout, n, w, n3);
                return n3;
            }
            case 25:
                return TextEditor.measure(layout, n, w, h, n5);
            default:
                return 0;
        }
    }

    /**
     * Scrolls element n by amount n2 when it is selected and n2 is non-zero, and returns whether
     * it scrolled. A scroll refreshes the titles because -5 commands depend on the window
     * position.
     */
    public static boolean dispatchKey(short[] layout, int n, int n2) {
        boolean b;
        if (n2 != 0 && ElementOps.isSelected(layout, n)) {
            switch (layout[n]) {
                case 2:
                    System.out.println("ContainterComponentAttributes");
                    b = ElementOps.scroll(layout, n, n2);
                    break;
                case 3:
                    b = TextWidget.scroll(layout, n, n2);
                    break;
                case 4:
                    b = ElementOps.scroll(layout, n, n2);
                    break;
                default:
                    b = false;
                    break;
            }
            if (b) {
                refreshTitles();
            }
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Draws element n in its own coordinates by translating to its origin and clipping to its
     * size. Afterwards it restores the caller's clip and translation so painting of siblings is
     * unaffected.
     */
    static void paintNode(final short[] array, final int n, final Graphics graphics) {
        if (!ElementOps.isVisible(array, n)) {
            return;
        }
        final int n2 = array[n + 3];
        final int n3 = array[n + 4];
        graphics.translate(n2, n3);
        int n4 = array[n + 5];
        final int n5 = array[n + 6];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(0, 0, n4, n5);
        final int n6 = array[n + 1];
        // Kinds that are neither action codes nor typed get their indicator before the background,
        // centred in the width left after the scroll bar; n4 stays reduced for the background
        // drawn below.
        if (!BaseScreen2.isActionCode(n6) && !BaseScreen2.hasType(n6)) {
            n4 -= indicatorPainter.scrollBarWidth();
            graphics.translate(n4 / 2, 0);
            if (BaseScreen2.isOtherKey(n6)) {
                indicatorPainter.paintItem(array, n, graphics);
            }
            if (ElementOps.isSelected(array, n)) {
                indicatorPainter.paintRegion(array, n, graphics, array[n + 15], array[n + 16], array[n + 17], true);
            }
            graphics.translate(-n4 / 2, 0);
        }
        switch (array[n]) {
            case 2: {
                SpriteRenderer.paintBackground(array, n, graphics, n4, n5);
                // Typed containers, and action-code text elements below, draw their selection
                // region after the background, so the region is painted over it.
                if (BaseScreen2.hasType(n6) && ElementOps.isSelected(array, n)) {
                    final int n7 = n4 - indicatorPainter.scrollBarWidth();
                    graphics.translate(n7 / 2, 0);
                    indicatorPainter.paintRegion(array, n, graphics, array[n + 15], array[n + 16], array[n + 17], false);
                    graphics.translate(-n7 / 2, 0);
                }
                break;
            }
            case 3: {
                TextWidget.paintBackground(array, n, graphics, n4, n5);
                if (BaseScreen2.isActionCode(n6) && ElementOps.isSelected(array, n)) {
                    final int n7 = n4 - indicatorPainter.scrollBarWidth();
                    graphics.translate(n7 / 2, 0);
                    indicatorPainter.paintRegion(array, n, graphics, array[n + 15], array[n + 16], array[n + 17], false);
                    graphics.translate(-n7 / 2, 0);
                }
                break;
            }
            case 4: {
                ImageElement.paintBackground(array, n, graphics, n4, n5);
                break;
            }
            case 25: {
                TextWidget.paintBackground(array, n, graphics, n4, n5);
                break;
            }
            default:
                break;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.translate(-n2, -n3);
    }

    /**
     * -1 is the null handle; any other value must be a valid table index.
     */
    public static Object getObjectAt(final int n) {
        return (n == -1) ? null : objectTable.elementAt(n);
    }

    /**
     * Stores o under handle n and returns the handle, or -1 when o is null. With n = -1 a new
     * handle is allocated: the first free (null) slot, else a new slot at the end, so registering
     * C into [A, null, B] returns 1. Passing an existing handle with null frees that handle and
     * returns -1.
     */
    public static short registerObject(final Object o, short n) {
        if (n == -1) {
            if (o == null) {
                return -1;
            } else {
                n = (short) objectTable.indexOf(null);
                if (n == -1) {
                    n = (short) objectTable.size();
                    objectTable.addElement(o);
                    return n;
                }
            }
        }
        objectTable.setElementAt(o, n);
        return (o == null) ? -1 : n;
    }

    /**
     * Starts a fresh object table, which drops every registered handle, and rebuilds the two 45 by
     * 40 bar boxes placed according to flags. With flags 1 on a 240 by 320 host, the title sits at
     * (0, 280) and the soft key at (195, 280).
     */
    static void initLayout() {
        objectTable = new Vector();
        lastTitle = null;
        lastSoftKeyText = null;
        TextWidget.reset(titleBox = new short[30], 0, 3, 0, 3);
        TextWidget.setModel(titleBox, 0, resources);
        TextWidget.reset(softKeyBox = new short[30], 0, 3, 0, 3);
        TextWidget.setModel(softKeyBox, 0, resources);
        int u = host.height;
        int v = host.width;
        int titleX = 0;
        int titleY = 0;
        int softKeyX = 0;
        int softKeyY = 0;
        if ((flags & 1) != 0) {
            if ((flags & 4) != 0) {
                softKeyX = 0;
                softKeyY = u - 40;
            } else if ((flags & 8) != 0) {
                titleX = v - 45;
                titleY = u - 40;
            } else {
                titleX = 0;
                titleY = u - 40;
                softKeyX = v - 45;
                softKeyY = u - 40;
            }
        }
        if ((flags & 2) != 0) {
            if ((flags & 4) != 0) {
                titleX = 0;
                titleY = 0;
            } else if ((flags & 8) != 0) {
                softKeyX = 45;
                softKeyY = 0;
            } else {
                titleX = 0;
                titleY = 0;
                softKeyX = 45;
                softKeyY = 0;
            }
        }

        ElementOps.init(titleBox, 0, titleX, titleY, 45, 40);
        // A box at x 0 gets flag 4 and any other box gets flag 8, each combined with 32.
        TextWidget.setFlags(titleBox, 0, (titleX == 0 ? 4 : 8) | 32);
        ElementOps.init(softKeyBox, 0, softKeyX, softKeyY, 45, 40);
        TextWidget.setFlags(softKeyBox, 0, (softKeyX == 0 ? 4 : 8) | 32);
    }

    /**
     * Per-frame input step. Keys are offered in a fixed order, and each later key is tried only
     * while the earlier ones went unconsumed (b still true): digits 0 to 9, keys 10 and 11, then
     * confirm as 16, left 12, right 14, up 13, down 15, and finally the bar commands. Nothing is
     * offered when there is no focus.
     */
    public static void processInput() {
        if (nodes != null) {
            boolean b = true;
            if (focusedNode != -1) {
                for (int i = 0; b && i <= 9; ++i) {
                    if (((KeyHandler) host).isKeyPressed(i)) {
                        b = navigate(i);
                    }
                }
                if (b && ((KeyHandler) host).isKeyPressed(10)) {
                    b = navigate(10);
                }
                if (b && ((KeyHandler) host).isKeyPressed(11)) {
                    b = navigate(11);
                }
                if (b && ((StateMask) host).anyKeyPressed(StateMask.confirmKeys)) {
                    b = navigate(16);
                }
                if (b && ((StateMask) host).anyKeyPressed(StateMask.leftKeys)) {
                    b = navigate(12);
                }
                if (b && ((StateMask) host).anyKeyPressed(StateMask.rightKeys)) {
                    b = navigate(14);
                }
                if (b && ((StateMask) host).anyKeyPressed(StateMask.upKeys)) {
                    b = navigate(13);
                }
                if (b && ((StateMask) host).anyKeyPressed(StateMask.downKeys)) {
                    b = navigate(15);
                }
                if (b && ((KeyHandler) host).isKeyPressed(21)) {
                    b = runCommand(0);
                }
                if (b && ((KeyHandler) host).isKeyPressed(20)) {
                    b = runCommand(2);
                }
                // Key 19 runs command 2 and, only if no element took it, sends 17 up the focus
                // path; key 22 runs command 2 and ignores the result.
                if (b && ((KeyHandler) host).isKeyPressed(19) && (b = runCommand(2))) {
                    b = navigate(17);
                }
                if (b && ((KeyHandler) host).isKeyPressed(22)) {
                    runCommand(2);
                }
            }
        }
        if (nodes != null) {
            updateNode(nodes, 0);
        }
        // While a pointer-focus gesture is held, focus follows the element under the pointer, at
        // most once per 300 ms of timer 0.
        if (pendingState == 2) {
            final int node = findNodeAt(pointerX, pointerY, hitNode);
            if (focusedNode != node && GameTimer.elapsed(0) > 300L) {
                if (ElementOps.isFocusable(nodes, node)) {
                    setFocus(node);
                }
                GameTimer.start(0);
            }
        }
        updateTitleBoxes();
    }

    /**
     * Re-lays a bar box only when the host holds a different array object; changing the contents
     * of the same array goes unnoticed.
     */
    public static void updateTitleBoxes() {
        final char[] textBuffer = (char[]) host.textBuffer;
        if (textBuffer != lastTitle) {
            lastTitle = textBuffer;
            TextWidget.setLines(titleBox, 0, new char[][]{textBuffer});
        }
        final char[] altTextBuffer = (char[]) host.altTextBuffer;
        if (altTextBuffer != lastSoftKeyText) {
            lastSoftKeyText = altTextBuffer;
            TextWidget.setLines(softKeyBox, 0, new char[][]{altTextBuffer});
        }
    }

    /**
     * Walks from the focus up the parent chain, reading the command at 19 + n: 0 defers to the
     * parent, -3 stops the search, -2 sends confirm (16), -1 hands the element to the menu hook,
     * and any other value loads that id. Returns true when nothing took the command.
     */
    private static boolean runCommand(int n) {
        final short[] array = nodes;
        int node = focusedNode;
        boolean b = true;
        do {
            final int command = array[node + (n + 19)];
            switch (command) {
                // A -5 command first tries to scroll the node that holds it. If that scrolls, the
                // key is consumed; otherwise control falls into case 0 and the search moves to the
                // parent.
                case -5:
                    if (dispatchKey(array, node, 1)) {
                        refreshTitles();
                        b = false;
                        break;
                    }
                    // nothing left to scroll: continue with the parent
                case 0:
                    node = array[node + 7];
                    break;
                case -3:
                    node = -1;
                    break;
                case -2:
                    b = false;
                    navigate(16);
                    break;
                case -1: {
                    b = false;
                    char[] label;
                    if (n == 0) {
                        label = (char[]) getObjectAt(array[node + 18]);
                    } else {
                        label = (char[]) getObjectAt(array[node + 20]);
                    }
                    layoutEngine.handleMenuOp(array, node);
                    break;
                }
                default:
                    b = false;
                    // Loading replaces the live tree, so b is false here and the loop stops.
                    loadById(command);
                    break;
            }
        } while (node != -1 && b);
        return b;
    }

    /**
     * Offers key n to the focused element and then to each ancestor until one consumes it,
     * returning true when none did. Each element's type is tried in 3-bit steps: type 25 goes to
     * the editor and, if unconsumed, to the text widget as type 3 (25 >>> 3); types 2, 3 and 4
     * shift to 0 and stop.
     */
    public static boolean navigate(int n) {
        final short[] array = nodes;
        int node = focusedNode;
        int previous = -1;
        boolean b;
        do {
            int type = array[node];
            do {
                switch (type) {
                    case 2: {
                        boolean handled = ElementOps.onKey(array, node, n);
                        // Down (15) and up (13) on a container that left the key unconsumed;
                        // direction becomes +1 or -1.
                        if (handled && (n == 15 || n == 13)) {
                            final int direction = n - 14;
                            // A focusable, selected container scrolls its window by one visible
                            // slot. This happens only if the new start stays at or above 0 and the
                            // window still ends within the span of visible children, with indices
                            // counted from the first visible child at 27.
                            if (ElementOps.isFocusable(array, node)) {
                                if (ElementOps.isSelected(array, node)) {
                                    final int first = array[node + 15];
                                    final int visible = array[node + 16];
                                    final int firstVisible = array[node + 27];
                                    final int lastVisible = array[node + 28];
                                    final int span = lastVisible - firstVisible + 1;
                                    if (first + direction >= 0 && first + direction + visible <= span) {
                                        int start = first + firstVisible;
                                        int usedHeight = 0;
                                        final int viewHeight = array[node + 6];
                                        int newCount;
                                        if (direction == 1) {
                                            // Moving down finds the next visible slot past the
                                            // window end, then walks back from it while the span
                                            // up to that slot's bottom fits viewHeight. Example:
                                            // viewHeight 100 with slots 40 high, two slots fit
                                            // (80) and a third would make 120, so the new window
                                            // holds two.
                                            int end = start + visible - 1;
                                            int slot;
                                            do {
                                                end++;
                                            } while (!ElementOps.isVisible(array, slot = SpriteRenderer.getSlot(array, node, end)));
                                            final int bottom = array[slot + 4] + array[slot + 6];
                                            int index = end;
                                            while (true) {
                                                final int slotTop = array[SpriteRenderer.getSlot(array, node, index) + 4];
                                                if (bottom - slotTop > viewHeight) {
                                                    start = index + 1;
                                                    newCount = end - start + 1;
                                                    break;
                                                }
                                                usedHeight = bottom - slotTop;
                                                index--;
                                            }
                                        } else {
                                            // Moving up finds the previous visible slot, then
                                            // walks forward while the span down from its top fits
                                            // viewHeight.
                                            int slot;
                                            do {
                                                start--;
                                            } while (!ElementOps.isVisible(array, slot = SpriteRenderer.getSlot(array, node, start)));
                                            final int top = array[slot + 4];
                                            int index = start;
                                            while (true) {
                                                final int indexSlot = SpriteRenderer.getSlot(array, node, index);
                                                final int slotBottom = array[indexSlot + 4] + array[indexSlot + 6];
                                                if (slotBottom - top > viewHeight) {
                                                    newCount = index - start;
                                                    break;
                                                }
                                                usedHeight = slotBottom - top;
                                                index++;
                                            }
                                        }
                                        array[node + 29] = (short) usedHeight;
                                        ElementOps.setX(array, node, start - firstVisible);
                                        ElementOps.setY(array, node, newCount);
                                        handled = false;
                                    }
                                }
                            } else {
                                // Otherwise focus moves to the next focusable child in this
                                // direction, starting from the child the walk came up through;
                                // with flag bit 64, a failed search retries from index -1.
                                int nextFocus = ElementOps.findFocus(array, node, array[previous + 8], direction, 9);
                                if (nextFocus == -1 && (array[node + 2] & 64) != 0) {
                                    nextFocus = ElementOps.findFocus(array, node, -1, direction, 9);
                                }
                                if (nextFocus != -1) {
                                    setFocus(nextFocus);
                                    handled = false;
                                }
                            }
                        }
                        b = handled;
                        break;
                    }
                    case 3:
                        b = TextWidget.onKey(array, node, n);
                        break;
                    case 4:
                        b = ImageElement.onKey(array, node, n);
                        break;
                    case 25:
                        b = TextEditor.onKey(array, node, n);
                        break;
                    default:
                        b = false;
                        break;
                }
            } while ((type >>>= 3) != 0 && b);
            // Remembers this element so that the ancestor knows which child the key came from.
            previous = node;
            node = array[node + 7];
        } while (b && node != -1);
        return b;
    }

    public static void paint(final Graphics graphics) {
        paintNode(nodes, 0, graphics);
        paintBoxes(graphics);
    }

    public static void paintBoxes(final Graphics graphics) {
        if (lastTitle != null) {
            paintBox(graphics, titleBox);
        }
        if (lastSoftKeyText != null) {
            paintBox(graphics, softKeyBox);
        }
    }

    /**
     * Each box is painted at the position held in its own fields 3 and 4, with the size taken from
     * 5 and 6.
     */
    private static void paintBox(final Graphics graphics, final short[] array) {
        final int n = array[3];
        final int n2 = array[4];
        graphics.translate(n, n2);
        TextWidget.paintBackground(array, 0, graphics, array[5], array[6]);
        graphics.translate(-n, -n2);
    }

    /**
     * Returns the deepest element under screen point (n, n2), searching from element n3. The point
     * is first made local by subtracting the origins of n3 and all of its ancestors.
     */
    private static int findNodeAt(int n, int n2, int n3) {
        final short[] array = nodes;
        for (int n4 = n3; n4 != -1; n4 = array[n4 + 7]) {
            n -= array[n4 + 3];
            n2 -= array[n4 + 4];
        }
        int result = -1;
        do {
            if (ElementOps.hasFlag(array, n3, 2)) {
                final int viewHeight = array[n3 + 6];
                int firstIndex;
                int count;
                int offsetY;
                // A scrolled container tests only its window children, shifted so the window is
                // centred vertically. With viewHeight 100, usedHeight 80 and a first slot at y 40,
                // offsetY is 10 - 40 = -30, so a point at y 15 is tested at 45.
                if (ElementOps.isSelected(array, n3)) {
                    final int usedHeight = array[n3 + 29];
                    firstIndex = array[n3 + 15] + array[n3 + 27];
                    count = array[n3 + 16];
                    final int topMargin = (viewHeight - usedHeight) / 2;
                    offsetY = topMargin - array[SpriteRenderer.getSlot(array, n3, firstIndex) + 4];
                } else {
                    firstIndex = 0;
                    count = array[n3 + 26];
                    offsetY = 0;
                }
                final int localY = n2 - offsetY;
                int found = -1;
                // Children are tested last to first, so a later child wins where two overlap; a
                // point on no child resolves to the container itself.
                for (int index = firstIndex + count - 1; index >= firstIndex; --index) {
                    final int slot = SpriteRenderer.getSlot(array, n3, index);
                    if (ElementOps.contains(array, slot, n, localY)) {
                        found = slot;
                        break;
                    }
                }
                if (found == -1) {
                    result = n3;
                } else {
                    n3 = found;
                    n -= array[n3 + 3];
                    n2 -= array[n3 + 4];
                }
            } else {
                result = n3;
            }
        } while (result == -1);
        return result;
    }

    /**
     * Handles pointer press (n3 0), move (2) and release (1) at (x, n2), always saving the
     * position for processInput.
     */
    public static void onPointer(int x, final int n2, final short n3) {
        pointerX = x;
        pointerY = n2;
        if (n3 == 0) {
            boolean b;
            if (lastTitle == null && lastSoftKeyText == null) {
                b = false;
            } else {
                final int n4 = flags;
                final int n6 = host.height;
                // A press counts as a bar press when a bar shows text and the point lies in the
                // 40-pixel band at the bottom (flag 1) or the top (flag 2).
                b = ((n4 & 1) != 0 && n2 >= n6 - 40) || ((n4 & 2) != 0 && n2 < 40);
            }
            if (!b) {
                if (loadedId != 0) {
                    hitNode = findNodeAt(x, n2, 0);
                    // A press on a selected element that fails the hasFlag 2 check starts a drag.
                    // Otherwise the first ancestor passing that check decides: if it is not
                    // focusable, pointer focus (2) starts; if it is selected, a drag (3) starts.
                    // If no ancestor matches, the state is left unchanged.
                    if (ElementOps.isSelected(nodes, hitNode) && !ElementOps.hasFlag(nodes, hitNode, 2)) {
                        pendingState = 3;
                        dragStartY = n2;
                    } else {
                        do {
                            if (ElementOps.hasFlag(nodes, hitNode, 2)) {
                                if (!ElementOps.isFocusable(nodes, hitNode)) {
                                    pendingState = 2;
                                    break;
                                }
                                if (ElementOps.isSelected(nodes, hitNode)) {
                                    pendingState = 3;
                                    dragStartY = n2;
                                    break;
                                }
                            }
                        } while ((hitNode = nodes[hitNode + 7]) != -1);
                    }
                }
                return;
            }
            pendingState = 1;
        } else if (n3 == 2) {
            boolean b2;
            if (lastTitle == null && lastSoftKeyText == null) {
                b2 = false;
            } else {
                final int n8 = flags;
                final int n10 = host.height;
                b2 = ((n8 & 1) != 0 && n2 >= n10 - 40) || ((n8 & 2) != 0 && n2 < 40);
            }
            if (!b2 && loadedId != 0) {
                if (pendingState == 1) {
                    // While a bar press moves, the box under the pointer gets -1 and the other box
                    // gets 0 through setIntAt; release clears both.
                    ElementOps.setIntAt(titleBox, 0, ElementOps.contains(titleBox, 0, x, n2) ? -1 : 0, 0);
                    ElementOps.setIntAt(softKeyBox, 0, ElementOps.contains(softKeyBox, 0, x, n2) ? -1 : 0, 0);
                    return;
                }
                if (pendingState == 2) {
                    final int n11 = nodes[hitNode + 15];
                    final int node = findNodeAt(x, n2, hitNode);
                    if (focusedNode == node) {
                        return;
                    }
                    // Moving onto an element inside the window focuses it at once. The first and
                    // last window positions wait for the 300 ms timer, since focusing there can
                    // make setFocus scroll the window.
                    if (nodes[node + 8] != n11 + nodes[hitNode + 16] - 1 && nodes[node + 8] != n11) {
                        if (ElementOps.isFocusable(nodes, node)) {
                            setFocus(node);
                        }
                        return;
                    }
                    if (GameTimer.elapsed(0) <= 300L) {
                        return;
                    }
                    if (ElementOps.isFocusable(nodes, node)) {
                        setFocus(node);
                    }
                    GameTimer.start(0);
                } else if (pendingState == 3) {
                    // Each whole 10 pixels of vertical movement scrolls by 2, and the start resets
                    // to the current y, so leftovers are dropped. Moving 25 pixels sends 4 and
                    // discards 5; -25 sends -4, because Java division truncates toward zero.
                    final int n12 = n2 - dragStartY;
                    final int n13 = n12 / 10;
                    if (n13 != 0) {
                        dragStartY = n2;
                        dispatchKey(nodes, hitNode, n13 * 2);
                    }
                }
            }
        } else if (n3 == 1) {
            if (pendingState == 1) {
                ElementOps.setIntAt(titleBox, 0, 0, 0);
                ElementOps.setIntAt(softKeyBox, 0, 0, 0);
                int selectedCommand;
                // Release picks command 0 in the title box, 2 in the soft-key box, or nothing
                // elsewhere; without a loaded tree, the command is kept in pendingCommand.
                if (ElementOps.contains(titleBox, 0, x, n2)) {
                    selectedCommand = 0;
                } else if (ElementOps.contains(softKeyBox, 0, x, n2)) {
                    selectedCommand = 2;
                } else {
                    selectedCommand = -1;
                }
                if (selectedCommand != -1) {
                    if (loadedId != 0) {
                        runCommand(selectedCommand);
                    } else {
                        pendingCommand = selectedCommand;
                    }
                }
            } else if (pendingState == 2) {
                // Releasing on the element that already has focus confirms it, as key 16.
                final int node = findNodeAt(x, n2, hitNode);
                if (focusedNode == node) {
                    navigate(16);
                }
            }
            // Every release ends the gesture, whatever state it was in.
            pendingState = 0;
        }
    }

    /**
     * Returns the stored bar command, or -1 if there is none, and clears it.
     */
    public static int pollPendingCommand() {
        final int command = pendingCommand;
        pendingCommand = -1;
        return command;
    }

    /**
     * Clears the stored bar command only when it equals n, and reports whether it did.
     */
    public static boolean consumePendingCommand(final int n) {
        final int command = pendingCommand;
        if (n == command) {
            pendingCommand = -1;
        }
        return n == command;
    }
}
