package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The plain Canvas at the foot of the canvas chain; it adds no members of its own.
 */
public abstract class DisplayBase extends Canvas {}
