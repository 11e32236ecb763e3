package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll bar whose arrow ends and middle track are drawn from the sprite frames returned by
 * scrollBarFrames(), and whose arrow ends are registered as touch areas 9 and 10.
 */
public abstract class ScrollBarBase extends Layout {
    public final int scrollBarWidth() {
        return 0;
    }
    
    public final void paintRegion(final short[] data, final int o, final Graphics g, final int barValue, final int barLength, final int barMax, final boolean scrollMode) {
        int height = data[o + 6];
        
        if(BaseScreen2.hasType(data[o + 1])) {
            // add upper and lower bar end heights to the total height
            height += 2 * scrollBarFrames().getHeight(6);
        }

        // Both ends scale by height / barMax, so barMax must be nonzero; e.g. value 20, length 30,
        // max 100, height 200 gives y1 40 and y2 100.
        int y1 = (barValue * height / barMax);
        int y2 = ((barValue + barLength) * height / barMax);
        // An arrow end is drawn only while the bar does not touch that end, unless scrollMode
        // forces both ends to show.
        if(y1 != 0 || scrollMode) {
            scrollBarFrames().render(g, 6, -1, 0, 0);
        }
        if(y2 != height || scrollMode) {
            scrollBarFrames().render(g, 7, -1, 0, height);
        }
        int px = g.getTranslateX();
        int py = g.getTranslateY();
        int tw = scrollBarFrames().getWidth(6);
        int th = scrollBarFrames().getHeight(6);
        // The areas are centred horizontally on the current translation, so they must be added
        // while the translation is set for this bar.
        addArea(px - tw / 2, py, tw, th, 9); // upper scrollbar arrow area
        addArea(px - tw / 2, py + height - th, tw, th, 10); // lower scrollbar arrow area
        pendingTap = true;
    }
    
    public final void paintItem(final short[] data, final int o, final Graphics g) {
        final int height = data[o + 6];

        final int w = scrollBarFrames().getWidth(7); // width of scrollbar items

        // ensure scrollbar items are next to each other
        final int hHalf = scrollBarFrames().getHeight(6) / 2;
        // Removes half an arrow height at each end, so the track starts and stops under the arrow
        // centres.
        final int height2 = height - hHalf * 2;
        
        // set render region to place where scrollbar items are drawn
        final int ox = g.getClipX();
        final int oy = g.getClipY();
        final int ow = g.getClipWidth();
        final int oh = g.getClipHeight();
        // The clip keeps repeated middle tiles from spilling past the track ends; the previous
        // clip is saved above and restored at the end.
        g.setClip(-w, hHalf, w * 2, height2);
        
        // draw repeating middle tiles
        for(int i = scrollBarFrames().getHeight(13); i < height2; i += scrollBarFrames().getHeight(12)) { 
            scrollBarFrames().render(g, 12, -1, 0, hHalf + i);
        }
        
        // draw upper and lower tiles
        scrollBarFrames().render(g, 13, -1, 0, hHalf);
        scrollBarFrames().render(g, 14, -1, 0, hHalf + height2);
        
        // reset render region
        g.setClip(ox, oy, ow, oh);
    }
}
