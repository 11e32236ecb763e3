/*
 * Checks the frame-rate and memory codes by reading painted frames. The codes are typed on the
 * keypad, then on a touch keypad opened by taps at the top corners. Each overlay is found by its
 * magenta pixels in a 20-pixel strip at the left edge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CodesTest extends GameHarness {
    @Test
    public void keypadAndHiddenTouchKeypadEnterFrameRateAndMemoryCodes() {
        toMainMenu();
        int row = game.getMenuFont().getHeight() + 1;
        assertFalse(overlay(0, row));
        for (char c : "#7377".toCharArray())
            press(c);
        await("frame rate line", 3000, () -> overlay(0, row));
        assertFalse(overlay(2 * row, row));

        // Five taps alternating between (10,10) and (230,10) open the touch keypad, which the wait
        // detects by its blue at (60,60).
        for (int i = 0; i < 5; i++)
            tap(i % 2 == 0 ? 10 : 230, 10);
        await("touch keypad", 3000, () -> pixel(60, 60) == 0x8FBBFF);
        int[][] keys = {{125, 225}, {175, 75}, {75, 75}, {75, 75}, {75, 175}};
        for (int[] k : keys)
            tap(k[0], k[1]);
        await("memory lines", 3000, () -> overlay(row, 2 * row));
        // "#737", then a tap beside the keypad sends nothing: the frame-rate code is not completed
        int[][] code = {{125, 225}, {125, 175}, {75, 125}, {125, 175}, {225, 150}};
        for (int[] k : code)
            tap(k[0], k[1]);
        sleep(300);
        assertTrue(overlay(0, row));
        tap(175, 225);
        await("keypad closed", 3000, () -> pixel(60, 60) != 0x8FBBFF);
    }

    /**
     * Paints a fresh 240x320 frame on each call, so every read sees the current state.
     */
    static Image frame() {
        Image img = Image.createImage(240, 320);
        game.paint(img.getGraphics());
        return img;
    }

    static int pixel(int x, int y) {
        int[] px = new int[1];
        frame().getRGB(px, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return px[0] & 0xFFFFFF;
    }

    /** Whether the overlay's magenta background shows in rows y0 .. y0 + h - 1 at the left edge. */
    static boolean overlay(int y0, int h) {
        int[] px = new int[20 * h];
        frame().getRGB(px, 0, 20, 0, y0, 20, h);
        for (int p : px)
            if ((p & 0xFFFFFF) == 0xFF00FF)
                return true;
        return false;
    }
}
