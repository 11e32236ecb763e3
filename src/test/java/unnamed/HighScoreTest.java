/*
 * Opens the high-score screen (14) from the main menu and reads each row's text, comparing it with
 * text 65656 formatted with rank, name and score. After a score of 160000 is added through the
 * game, it must rank fourth, push the former ninth row down to tenth, and carry the highlight
 * value in its element.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest extends GameHarness {
    @Test
    public void tableShowsTenDefaultRowsThenARankingScoreHighlighted() {
        toMainMenu();
        choose(node(67));
        awaitScreen(14);
        String[] rows = rows();
        assertEquals(10, rows.length);
        assertEquals(row(1, "ACE", 250000), rows[0]);
        assertEquals(row(10, "SKYE", 25000), rows[9]);

        press(SOFT_RIGHT);
        awaitScreen(4);
        game.addHighScore("KIM".toCharArray(), 160000);
        choose(node(67));
        awaitScreen(14);
        rows = rows();
        assertEquals(row(4, "KIM", 160000), rows[3]);
        // The former ninth row, DAX with 30000, moves down to tenth, and SKYE with 25000 drops
        // out.
        assertEquals(row(10, "DAX", 30000), rows[9]);
        // Offset 7 gives the table under node 3, and its items start at offset 30, so index 3 is
        // the fourth row.
        int fourth = nodes()[nodes()[node(3) + 7] + 30 + 3];
        assertEquals(0xFFE5EFFF, ElementOps.getIntAt(nodes(), fourth, 0));
    }

    static String[] rows() {
        short[] a = nodes();
        int table = a[node(3) + 7];
        // Offset 26 of the table holds its row count.
        String[] rows = new String[a[table + 26]];
        for (int i = 0; i < rows.length; i++)
            rows[i] = new String(TextWidget.getText(a, a[table + 30 + i]));
        return rows;
    }

    static String row(int rank, String name, int score) {
        return new String(TextResources.formatArgs(TextResources.getString(65656),
                new char[][] {("" + rank).toCharArray(), name.toCharArray(), ("" + score).toCharArray()}));
    }
}
