/*
 * Boots the game and checks, in order, the loading frame, the language choice, the sound prompt
 * and a splash that moves on to the main menu by itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartupTest extends GameHarness {
    @Test
    public void bootPaintsTitleOnWhiteThenLanguageSoundPromptAndSplashThatMovesOnByItself() {
        // Job 1: while the loader runs, the loop's frames paint the title image on white.
        Image frame = Image.createImage(240, 320);
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s for screen 1 with loading under way, then paints one frame while
        // holding the game's lock so the paint cannot race the loop.
        while (true) {
            synchronized (game) {
                if (game.peek() == 1 && Preloader.progress() > 0) {
                    game.paint(frame.getGraphics());
                    break;
                }
            }
            assertTrue("boot screen", System.currentTimeMillis() < end);
            sleep(1);
        }
        // Samples a corner that must be white, ignoring alpha, plus the centre and a point on the
        // loading bar's row, which must both differ from it.
        int[] px = new int[3];
        frame.getRGB(px, 0, 1, 4, 4, 1, 1);
        frame.getRGB(px, 1, 1, 120, 160, 1, 1);
        frame.getRGB(px, 2, 1, 37, 260, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        assertTrue("title", px[1] != px[0]);
        assertTrue("loading bar", px[2] != px[0]);

        // Job 2: the language list, then the text in the chosen language.
        awaitScreen(31);
        // String 4 is read before and after the second language is chosen, and the text must
        // differ.
        String first = new String(TextResources.getString(4));
        press(DOWN);
        press(FIRE);
        awaitScreen(1);
        assertFalse(first.equals(new String(TextResources.getString(4))));
        await("focus on sound off", 5000, () -> ComponentTree.getFocusedNode() == 214);
        press(UP);
        settle();
        assertEquals(184, ComponentTree.getFocusedNode());
        press(FIRE);
        awaitScreen(3);
        assertTrue(game.isActive(1));
        await("focus on the blinking node", 5000, () -> ComponentTree.getFocusedNode() == 90);
        // Timing starts when focus reaches node 90; the splash must blink off and on and leave
        // only after more than 9 s.
        long shown = System.currentTimeMillis();
        await("blink off", 3000, () -> !ElementOps.isVisible(nodes(), 90));
        await("blink on", 3000, () -> ElementOps.isVisible(nodes(), 90));
        await("main menu after the splash", 30000, () -> ComponentTree.getLoadedId() == 4);
        assertTrue(System.currentTimeMillis() - shown > 9000);
    }
}
