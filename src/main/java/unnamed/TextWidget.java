/*
 * Static helpers for a text widget stored at an offset in a short[] array. Its font, text and
 * wrapped lines are objects registered with ComponentTree and referred to by the indexes at
 * offsets 29, 26 and 25. layoutText wraps the text, computes the height from the line count, the
 * spacing at offset 28 and a line height chosen by state, and on overflow retries once, narrower
 * and in scroll mode. paintBackground draws highlight bars or a frame, an optional box frame, then
 * the lines from offsets 15 and 16 or all of them; scroll moves the first shown line.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextWidget extends ElementOps {

   public static void setModel(short[] widgetData, int base, GraphicalFont model) {
        // The index returned by registerObject replaces the stored one; reset puts -1 in this slot
        // and the ones for lines and text.
        widgetData[base+29]=ComponentTree.registerObject(model,widgetData[base+29]);
    }

   private static GraphicalFont getModel(short[] widgetData, int base) {
        return (GraphicalFont)(ComponentTree.getObjectAt(widgetData[base+29]));
    }

   private static char[][] getLines(short[] widgetData, int base) {
        return (char[][])(ComponentTree.getObjectAt(widgetData[base+25]));
    }

   protected static void setLines(short[] widgetData, int base, char[][] lines) {
        widgetData[base+25]=ComponentTree.registerObject(lines,widgetData[base+25]);
    }

   public static char[] getText(short[] widgetData, int base) {
        return (char[])(ComponentTree.getObjectAt(widgetData[base+26]));
    }

   public static void setText(short[] widgetData, int base, char[] text) {
        widgetData[base+26]=ComponentTree.registerObject(text,widgetData[base+26]);
    }

   public static int measure(short[] widgetData, int base, int width, int minHeight, int maxHeight) {
        // Measures without scroll mode, using the stored text, and reorders width, minimum and
        // maximum into layoutText's order.
        return layoutText(widgetData, base, minHeight, maxHeight,
        width, false, getText(widgetData, base));
    }

   protected static int layoutText(short[] widgetData, int base, int minHeight, int maxHeight, int width, boolean scroll, char[] text) {
        int nReal,imageHeight;
        int wrapWidth, tHeight = 0;
        int t=0;
        char[][] lines;
        int state=widgetData[base+1];

        // The scroll flag and setX(0) are written before any measuring, so the retry starts from
        // the same values.
        ElementOps.setSelected(widgetData, base, scroll);
        ElementOps.setX(widgetData, base, 0);

        if(ElementOps.isVisible(widgetData, base)) {
            nReal=0;
            // Action-code and code-58 states wrap 20 narrower than the given width.
            if(!BaseScreen2.isActionCode(state) && !BaseScreen2.isCode58(state)) {
                wrapWidth=width;
            } else {
                wrapWidth = width - 20;
            }
            lines = TextResources.wrapText(getModel(widgetData, base),
            text, wrapWidth);
            setLines(widgetData, base, lines);
            tHeight = 0;
            t = widgetData[base+28];

            // The line height is frame 11 of the image by default and the font height for action
            // codes; code 58 then uses half of frame 11, and addType uses the font height, each
            // later test overriding the earlier ones.
            if (!BaseScreen2.isActionCode(state)) {
                imageHeight = ElementOps.getImage(widgetData, base).getHeight(11);
            } else {
                imageHeight = getModel(widgetData, base).getHeight();
            }
            if (BaseScreen2.isCode58(state)) {
                imageHeight = ElementOps.getImage(widgetData, base).getHeight(11)/2;
            }
            if (BaseScreen2.addType(state)) {
                imageHeight = getModel(widgetData, base).getHeight();
            }
            // Spacing only goes between lines: 3 lines of height 10 with spacing 2 give 34.
            tHeight += (imageHeight + t) * lines.length - t;
            // The retry below is passed the limit already reduced here.
            if (BaseScreen2.isActionCode(state) && !scroll) {
                maxHeight -= 20;
            }
            // on overflow either measure again narrower or switch to line mode
            if (tHeight > maxHeight) {
                nReal = 1;
            }
            if (nReal != 0) {
                if (!scroll) {
                // The retry wraps again without the scroll-bar width, and since scroll is now true
                // it does not subtract the 20 again. If it still overflows, it stores
                // (maxHeight+spacing)/(fontHeight+spacing) as the visible count along with the
                // line total, then clamps to maxHeight: maxHeight 50, spacing 2 and font 10 show 4
                // lines.
                tHeight = layoutText(widgetData, base, minHeight, maxHeight, width-ComponentTree.getIndicatorPainter().scrollBarWidth(), true, text);
                } else {
                ElementOps.setY(widgetData, base, (maxHeight + t) / (getModel(widgetData, base).getHeight() + t));
                ElementOps.setAnchor(widgetData, base, lines.length);
                tHeight = maxHeight;
                }
            }
            // The minimum is applied after the overflow handling, so it can raise even the clamped
            // height.
            if (tHeight < minHeight) tHeight = minHeight;
            ElementOps.setSize(widgetData, base, width, tHeight);
            // Flag 128 or state 166 replaces the value at offset 6 with frame 10's height, after
            // setSize has run.
            if(((widgetData[base+27] & 128) != 0) || (state==166)) {
                widgetData[base+6] = (short) ElementOps.getImage(widgetData, base).getHeight(10);
            }
            if (ElementOps.isEnabled(widgetData, base)) {
                ElementOps.getImage(widgetData, base);
            }
        }
        return tHeight;
    }

   public static void setFlags(short[] widgetData, int base, int flags) {
        // Cast to short; the bits under masks 0x0D and 0x32 set the anchors in paintBackground,
        // and bit 128 selects the top frame.
        widgetData[base+27]=(short)flags;
    }

   public static void paintBackground(short[] widgetData, int base, Graphics g, int paintWidth, int paintHeight) {
    int x, y, n, first, count, spacing, scrolled;
    char[][] lines;
    int state = widgetData[base+1];
    int flags = widgetData[base+27];
    x = 0;
    // Value 4 under mask 0x0D keeps x at 0, 1 centres it at half the width, and anything else uses
    // the full width; reset's flags of 3 give 1.
    n = flags & 0x0D;
    if (n != 4) {
        x = paintWidth;
        if (n == 1) x /= 2;
    }
    y = 0;
    // Under mask 0x32, 16 keeps y at 0, 2 halves the height, and anything else uses the full
    // height; flags of 3 give 2, so the default anchor is the centre.
    n = flags & 0x32;
    if (n != 16) {
        y = paintHeight;
        if (n == 2) y /= 2;
    }
    g.setColor(ElementOps.getIntAt(widgetData, base, 2));
    GraphicalFont font = getModel(widgetData, base);
    spacing = widgetData[base+28];
    lines = getLines(widgetData, base);
    // In scroll mode only the window starting at offset 15, with the length at offset 16, is
    // drawn; otherwise it is every line.
    if (ElementOps.isSelected(widgetData, base)) {
        first = widgetData[base+15];
        count = widgetData[base+16];
    } else {
        first = 0;
        count = lines.length;
    }
    scrolled = (flags & 128) != 0 ? 1 : 0;
    if (ElementOps.isFocusable(widgetData, base)) {
        boolean focused = (base==ComponentTree.getFocusedNode());
        SpriteFrames frames = ElementOps.getImage(widgetData, base);
        if (lines != null && frames != null) {
            // a highlight bar behind every shown line
            int tileWidth = frames.getWidth(4);
            int rowHeight = frames.getHeight(4) + spacing;
            // The bars are shifted up by the whole block for vertical anchor 32, or by half of it
            // for 2, so they line up with the text drawn with the same flags.
            int blockHeight = count * rowHeight - spacing;
            int lineY = y;
            int valign = flags & 0x32;
            if (valign == 32) {
                lineY -= blockHeight;
            } else if (valign == 2) {
                lineY -= blockHeight / 2;
            }
            for (int line = 0; line < count; line++) {
                // Each bar starts at 22 plus the width of frame 3: a left cap of frame 3 or 0,
                // tiles of frame 4 or 5 clipped to barWidth, and a right cap of frame 1 or 2,
                // where the focused node takes the first of each pair.
                int barWidth = widgetData[base+5] - 22 - 10 - frames.getWidth(3) - frames.getWidth(1);
                frames.render(g, focused ? 3 : 0, -1, 22 + frames.getWidth(3), lineY);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(22 + frames.getWidth(3), lineY, barWidth, blockHeight);
                for (int offset = 0; offset < barWidth; offset += tileWidth) {
                    frames.render(g, focused ? 4 : 5, -1, 22 + frames.getWidth(3) + offset, lineY);
                }
                // The clip is restored before the right cap, which sits just past barWidth and
                // would otherwise be cut off.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                frames.render(g, focused ? 1 : 2, -1, 22 + frames.getWidth(3) + barWidth, lineY);
                lineY += rowHeight;
            }
        }
    } else if ((scrolled != 0) || (state == 166)) {
        // Clears bits 128, 256 and 512 (-897 is ~896) in the local flags passed to the text
        // drawer, then draws frame 10 centred at the top.
        flags &= -897;
        ElementOps.getImage(widgetData, base).render(g, 10, -1, paintWidth / 2, 0);
    }
    if (BaseScreen2.isActionCode(state)) {
        paintBoxFrame(widgetData, base, g, paintWidth, paintHeight);
    }
    TextDrawer.drawWrappedText(g, lines, first, first + count, font, x, y, spacing, flags);
    }

   public static void paintBoxFrame(short[] widgetData, int base, Graphics g, int width, int height) {
        // The incoming clip is saved because each edge below narrows it; it is restored at the
        // end.
        int xref = g.getClipX(), yref = g.getClipY(),
        widthref = g.getClipWidth(), heightref = g.getClipHeight();
        int left, right, xlimit, n, rowStep, midTile, top, bottom;
        int i, y;

        SpriteFrames sprites;

        if (BaseScreen2.hasType(widgetData[base+1])
        && ElementOps.isSelected(widgetData, base)) {
            // extend the restored clip by twice the border height
            heightref += 2*ElementOps.getImage(widgetData, base).getHeight(6);
        }

        // The frame sprites come from the object at offset 23, not from getImage: frames 0 to 3
        // are drawn at the four corners, 4 and 5 tiled along the top and bottom, 6 and 7 at the
        // sides, and 8 as fill.
        sprites = (SpriteFrames)ComponentTree.getObjectAt(widgetData[base+23]);

        left = sprites.getWidth(0);
        right = sprites.getWidth(2);
        xlimit = width - left - right;

        // top edge
        sprites.render(g, 0, -1, 0, 0);
        sprites.render(g, 2, -1, width, 0);
        n = sprites.getWidth(4);
        // Tiles are clipped between the corner widths, so a last partial tile cannot cover the
        // right corner.
        g.setClip(left, 0, xlimit, height);
        for (i = 0; i < xlimit; i+=n) {
            sprites.render(g, 4, -1, i + left, 0);
        }
        // middle rows
        rowStep = sprites.getHeight(8);
        midTile = sprites.getWidth(8);
        top = sprites.getHeight(0);
        bottom = sprites.getHeight(1);
        // Rows step by frame 8's height, from below the top-left corner to above the bottom-left
        // corner, each drawing both sides and then the fill.
        for (y = top; y < height - bottom; y+=rowStep) {
            g.setClip(0, top, width, height - top - bottom);
            sprites.render(g, 6, -1, 0, y);
            sprites.render(g, 7, -1, width, y);
            g.setClip(left, top, xlimit, height - top - bottom);
            for (i = 0; i < xlimit; i+=midTile) {
                sprites.render(g, 8, -1, i + left, y);
            }
        }

        // bottom edge
        g.setClip(0, 0, width, height);
        sprites.render(g, 1, -1, 0, height);
        sprites.render(g, 3, -1, width, height);
        g.setClip(left, 0, xlimit, height);
        for (i = 0; i < xlimit; i+=n) {
            sprites.render(g, 5, -1, i + left, height);
        }
    
        // This restores the saved clip, including any extra height added above.
        g.setClip(xref,yref,widthref,heightref);
    }

   public static boolean onKey(short[] widgetData, int i, int code) {
        boolean eventConsumed;
        // Only when the base handler consumed code 15 or 13 is the key dispatched, as
        // (code-14)<<1, which is 2 for 15 and -2 for 13; the dispatch result is then inverted.
        if ((eventConsumed=ElementOps.onKey(widgetData, i, code)) && ((code == 15) || (code == 13))) {
            eventConsumed = !ComponentTree.dispatchKey(widgetData, i, (code - 14) << 1);
        }
        return eventConsumed;
    }

   public static boolean scroll(short[] widgetData, int base, int delta) {
        int state,visible,count,step;
        boolean t = false;
        state=widgetData[base+15];
        visible=widgetData[base+16];
        count=getLines(widgetData, base).length;
        // An odd delta moves by whole pages (visible times delta) and an even one by delta/2
        // lines, so onKey's 2 and -2 move one line. With first 3, visible 4, 10 lines and delta 1,
        // the step is 4 and the result min(7, 6) = 6.
        if ((delta & 1) != 0) {
            step=visible*delta;
        } else {
            step=delta >> 1;
        }
        if (step > 0) {
            // Forward moves stop with the last page full and backward moves stop at 0; true is
            // returned only when the first line was not already at that limit.
            if ((state + visible) < count) {
                t = true;
                state = Math.min(state+step, count-visible);
            }
        } else {
            if (state > 0) {
                t = true;
                state = Math.max(state+step, 0);
            }
        }
        ElementOps.setX(widgetData, base, state);
        return t;
    }

   public static void reset(short[] widgetData, int base, int type, int code, int flags) {
        // After the base reset, the lines, text and font slots are set to -1 and the flags to 3,
        // which centres the text both ways in paintBackground.
        ElementOps.reset(widgetData, base, type, code, flags);
        widgetData[base+25]=-1;
        widgetData[base+26]=-1;
        widgetData[base+27]=3;
        widgetData[base+29]=-1;
    }
}
