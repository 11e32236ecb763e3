/*
 * Launches the game once with a descriptor holding a name, a version and a vendor, then walks the
 * guide list, a creature page, the help page and the about page through the GameHarness helpers,
 * reading texts and sprites out of the component tree's short array by fixed offsets. The about
 * and back nodes are then given a long text, remeasured, focused and painted to check the frame
 * reserve and the focus bars. A second test checks that the menu font measures and draws a
 * character range taken from an offset exactly as the same characters taken from the start. The
 * drawn and pixel helpers read painted images back for these comparisons.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GuideHelpAboutTest extends GameHarness {
    @BeforeClass
    public static void startGame() {
        // Runs once before the class's tests, so the about page shows these three descriptor
        // fields.
        launch(jad("MIDlet-Name: Bubble Test", "MIDlet-Version: 1.2.3", "MIDlet-Vendor: Test Vendor"));
    }

    @Test
    public void creatureListAndPageHelpWithKeySymbolsAndAboutFromTheManifest() {
        toMainMenu();
        choose(link(12));
        awaitScreen(12);
        short[] a = nodes();
        // Offset 7 of a node holds its parent, offset 26 of a list its item count and offset 30
        // onward its items, so offset 32 is the third item.
        int list = a[node(2) + 7];
        assertEquals(15, a[list + 26]);
        // The list item shows text 40 followed by a space and a square mark; the page it opens
        // shows text 40 without the mark.
        assertEquals(new String(TextResources.getString(40)) + " \u25a0", new String(TextWidget.getText(a, a[list + 32])));
        choose(a[list + 32]);
        awaitScreen(9);
        assertEquals(new String(TextResources.getString(40)), new String(TextWidget.getText(nodes(), node(55))));
        assertEquals(new String(TextResources.getString(56)), new String(TextWidget.getText(nodes(), node(58))));
        assertTrue(node(-4) != -1);
        assertTrue(ImageElement.getSprite(nodes(), node(57)) != null);
        // Two right soft-key presses step back, first to the list (screen 12) and then to the main
        // menu (screen 4).
        press(SOFT_RIGHT);
        awaitScreen(12);
        press(SOFT_RIGHT);
        awaitScreen(4);

        choose(link(15));
        awaitScreen(15);
        String help = new String(TextWidget.getText(nodes(), node(98)));
        // The help text must keep no '$' and must show 4 and 5 as separate words.
        assertTrue(help, help.indexOf('$') == -1 && help.indexOf(" 4 ") != -1 && help.indexOf(" 5 ") != -1);
        choose(link(16));
        awaitScreen(16);
        // The about text is the descriptor's name, the word Version with the version, and the
        // vendor, one per line.
        assertEquals("Bubble Test\nVersion 1.2.3\nTest Vendor", new String(TextWidget.getText(nodes(), node(102))));

        // texts longer than the list, measured and focused as the game does after a text change: the
        // framed about text keeps 20 pixels for its frame, once; the focused item's bars stay on the
        // lines it shows
        a = nodes();
        int about = node(102), back = link(15);
        // Forty NUL characters, each replaced by the 24-character sentence, give a 960-character
        // text, far longer than the list.
        char[] text = new String(new char[40]).replace("\0", "Bubbles cover the land. ").toCharArray();
        TextWidget.setText(a, about, text);
        TextWidget.setText(a, back, text);
        // The tree is remeasured from the root, as after a text change, before the sizes below are
        // read.
        ComponentTree.measureNode(a, 0, 240, 320, 320);
        ComponentTree.setFocus(back);
        // Offset 6 is a node's height: the about node is exactly 20 pixels shorter than its
        // parent, so the frame is subtracted once.
        assertEquals(a[a[about + 7] + 6] - 20, a[about + 6]);
        // Offset 16 of the focused link must stay below the number of lines in the array
        // referenced by offset 25, so focus does not run past the lines it shows.
        assertTrue(a[back + 16] < ((char[][]) ComponentTree.getObjectAt(a[back + 25])).length);
        // The image is 640 pixels tall so the long item paints fully inside it.
        Image image = Image.createImage(240, 640);
        ComponentTree.paintNode(a, back, image.getGraphics());
        // Offset 3 is the node's x; 22 pixels plus the width of image frame 3 plus 1 gives a
        // column just right of the item's icon.
        int x = a[back + 3] + 22 + ElementOps.getImage(a, back).getWidth(3) + 1;
        assertEquals(0x2F6DB5, pixel(image, x, a[back + 4] + 5));
        // Five pixels below the top is the bar colour, and 20 pixels below the node's height is
        // white, so the bar ends with the node.
        assertEquals(0xFFFFFF, pixel(image, x, a[back + 4] + a[back + 6] + 20));
        press(SOFT_RIGHT);
        awaitScreen(15);
    }

    @Test
    public void gameFontMeasuresAndDrawsFromTheOffsetAndByTheAnchor() {
        // Fonts load in the background, so the test waits up to 15 seconds for them.
        await("fonts", 15000, () -> game.getMenuFont() != null);
        GraphicalFont font = game.getMenuFont();
        int width = font.charsWidth("WWW".toCharArray(), 0, 3);
        // Characters 3 to 5 of "iiiWWW" are "WWW", so both measuring calls must skip the leading
        // i's.
        assertEquals(width, font.charsWidth("iiiWWW".toCharArray(), 3, 3));
        assertEquals(width, font.stringWidth("iiiWWW", 3, 3));
        // The second anchor adds the 0x80 bit to the standard TOP and HCENTER flags.
        int left = Graphics.TOP | Graphics.LEFT, centredUnderlined = Graphics.TOP | Graphics.HCENTER | 0x80;
        assertArrayEquals(drawn(g -> font.drawChars(g, "WWW".toCharArray(), 0, 3, 60, 4, left)),
                drawn(g -> font.drawChars(g, "iiiWWW".toCharArray(), 3, 3, 60, 4, left)));
        assertArrayEquals(drawn(g -> font.drawChars(g, "WWW".toCharArray(), 0, 3, 60, 4, centredUnderlined)),
                drawn(g -> font.drawString(g, "WWW", 60, 4, centredUnderlined)));
    }

    /**
     * Lets each drawing call be passed as a lambda to drawn.
     */
    interface Painter {
        void paint(Graphics g);
    }

    /** The pixels of a black 120x24 image after the painter has drawn on it in red (the glyphs are white). */
    static int[] drawn(Painter painter) {
        Image image = Image.createImage(120, 24);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 120, 24);
        g.setColor(0xFF0000);
        painter.paint(g);
        // One int per pixel, row by row with a scan length of 120.
        int[] rgb = new int[120 * 24];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 24);
        return rgb;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare against plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }
}
