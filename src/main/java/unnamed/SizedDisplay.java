/*
 * Caches the display width and height when constructed and keeps them current through sizeChanged.
 */
package unnamed;

public abstract class SizedDisplay extends DisplayBase
{
    public int width = this.getWidth();
    public int height = this.getHeight();
    
    public final void sizeChanged(int newWidth, int newHeight)
    {
        width = newWidth;
        height = newHeight;
    }
}
