/*
 * Drives the menus with keys, soft keys and touch. UP/DOWN and '2'/'8' move focus; fire, '5' and
 * the left soft key select; the right soft key and the bottom-right label box go back. A long list
 * is scrolled by its arrow area and by dragging. The center and areaCentre helpers turn node
 * offsets and the game's own hit test into screen points for taps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness {
    @Test
    public void keysSoftKeysTouchAndScrollingWorkTheMenus() {
        toMainMenu();
        // Without a catalogue descriptor value, node 30 is absent; MoreGamesTest launches with one
        // and chooses that node.
        assertEquals(-1, node(30));
        int first = ComponentTree.getFocusedNode();
        press(DOWN);
        settle();
        int second = ComponentTree.getFocusedNode();
        // '8' moves focus down like DOWN, and '2' up like UP below.
        press('8');
        settle();
        int third = ComponentTree.getFocusedNode();
        assertTrue(first != second && second != third && third != first);
        press(UP);
        settle();
        assertEquals(second, ComponentTree.getFocusedNode());
        press('2');
        settle();
        assertEquals(first, ComponentTree.getFocusedNode());

        // fire, '5' and the left soft key select; the right soft key goes back
        choose(link(10));
        awaitScreen(10);
        press(SOFT_RIGHT);
        awaitScreen(4);
        while (ComponentTree.getFocusedNode() != link(10)) {
            press('8');
            settle();
        }
        press('5');
        awaitScreen(10);
        press(SOFT_RIGHT);
        awaitScreen(4);
        while (ComponentTree.getFocusedNode() != link(10)) {
            press(DOWN);
            settle();
        }
        press(SOFT_LEFT);
        awaitScreen(10);

        // touch: the bottom-right label box, then tapping an item focuses and selects it
        tap(230, 310);
        awaitScreen(4);
        int[] at = center(link(12));
        tap(at[0], at[1]);
        awaitScreen(12);
        tap(230, 310);
        awaitScreen(4);

        // a long list scrolls by its arrows and by dragging
        choose(link(11));
        awaitScreen(11);
        int row = ComponentTree.getFocusedNode(), list = nodes()[row + 7];
        // Touch area 10 is one of the list's scroll arrows.
        int[] arrow = areaCentre(10);
        tap(arrow[0], arrow[1]);
        // Offset 8 is a row's index in its list: the arrow must move focus one row down.
        await("arrow moved the focus", 5000, () -> nodes()[ComponentTree.getFocusedNode() + 8] == nodes()[row + 8] + 1);
        // Offset 15 is the list's first visible row, still 0, so the arrow moved focus without
        // scrolling.
        assertEquals(0, nodes()[list + 15]);
        at = center(ComponentTree.getFocusedNode());
        // The last visible row is at 30 plus the first visible index plus the visible count
        // (offset 16), minus 1.
        int[] bottom = center(nodes()[list + 30 + nodes()[list + 15] + nodes()[list + 16] - 1]);
        game.pointerPressed(at[0], at[1]);
        game.pointerDragged(at[0], (at[1] + bottom[1]) / 2);
        game.pointerDragged(bottom[0], bottom[1]);
        // Dragging is done once the first visible row is past index 2.
        await("list scrolled by dragging", 10000, () -> nodes()[list + 15] > 2);
        game.pointerReleased(120, 2);
    }

    /** Screen centre of node n, following the scrolled window of selected containers. */
    static int[] center(int n) {
        short[] a = nodes();
        // Starts at half the node's width and height, then adds each ancestor's x and y up the
        // parent chain, which ends at -1.
        int x = a[n + 5] / 2, y = a[n + 6] / 2;
        for (int k = n; k != -1; k = a[k + 7]) {
            x += a[k + 3];
            y += a[k + 4];
            int p = a[k + 7];
            // A parent with flag 16 is scrolled: y is adjusted by half the difference between
            // offsets 6 and 29, less the y of the item chosen by offsets 15 and 27.
            if (p != -1 && (a[p + 2] & 16) != 0)
                y += (a[p + 6] - a[p + 29]) / 2 - a[a[p + 30 + a[p + 15] + a[p + 27]] + 4];
        }
        return new int[] {x, y};
    }

    /** Centre of the game's touch area id, found through its own hit test. */
    static int[] areaCentre(int id) {
        // Samples every third pixel of the 240x320 screen and averages the hits; the assert guards
        // the division.
        int sx = 0, sy = 0, count = 0;
        for (int y = 0; y < 320; y += 3)
            for (int x = 0; x < 240; x += 3)
                if (game.isPointInArea(x, y, id)) {
                    sx += x;
                    sy += y;
                    count++;
                }
        assertTrue("touch area " + id, count > 0);
        return new int[] {sx / count, sy / count};
    }
}
