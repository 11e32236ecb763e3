/*
 * Types the frame-rate code from a second thread while the game starts, holding the canvas's lock.
 * It then checks three things: the typed text was in place before the font renderer existed,
 * painting in that gap threw nothing, and the overlay shows once screen 31 is up.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The frame-rate code typed while the game boots, before its fonts are loaded. */
public class BootCodeTest extends GameHarness {
    static boolean typedBeforeFonts;
    static Throwable paintFailure;

    @BeforeClass
    public static void startGame() {
        Thread early = new Thread(() -> {
            // Polls every millisecond until the host, started by launch() on the test's thread,
            // has created the canvas.
            while (BaseMidlet.canvas == null)
                sleep(1);
            MainCanvas canvas = (MainCanvas) BaseMidlet.canvas;
            synchronized (canvas) { // the loop's first frame takes the code, then waits here before loading
                for (char c : "#7377".toCharArray())
                    canvas.keyPressed(c);
                try {
                    java.lang.reflect.Field texts = GameCanvasBase.class.getDeclaredField("texts");
                    java.lang.reflect.Field font = GameCanvasBase.class.getDeclaredField("renderer");
                    texts.setAccessible(true);
                    font.setAccessible(true);
                    // Waits up to 250 × 20 ms, that is 5 s, for the first text slot to fill; the
                    // fields are private, so they are read through reflection.
                    for (int i = 0; i < 250 && ((char[][]) texts.get(canvas))[0] == null; i++)
                        sleep(20);
                    typedBeforeFonts = ((char[][]) texts.get(canvas))[0] != null && font.get(canvas) == null;
                    canvas.paint(Image.createImage(240, 320).getGraphics());
                } catch (Throwable e) {
                    // Kept for the test thread to assert, since a throw here would end only this
                    // thread.
                    paintFailure = e;
                }
            }
        });
        early.start();
        launch();
        try {
            early.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void theFrameRateLineWaitsForTheFont() {
        assertTrue(typedBeforeFonts);
        assertNull(paintFailure);
        awaitScreen(31);
        assertTrue(CodesTest.overlay(0, game.getMenuFont().getHeight() + 1));
    }
}
