package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The Canvas at the foot of the canvas chain. The game draws its own soft-key labels and lays
 * itself out on the whole screen, so the canvas is full screen before SizedDisplay reads its size.
 */
public abstract class DisplayBase extends Canvas {
    protected DisplayBase() {
        // Set in the constructor, before any subclass asks the canvas for its size.
        setFullScreenMode(true);
    }
}
