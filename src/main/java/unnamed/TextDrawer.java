package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * <p>Utility for drawing wrapped lines of text with a graphical font.</p>
 */
public final class TextDrawer {
	
	/**
	 * draws lines startLine (inclusive) to endLine (exclusive), aligned vertically by mode
	 * 
	 * @param graphics
	 * @param chars
	 * @param startLine
	 * @param endLine
	 * @param font
	 * @param x
	 * @param y
	 * @param gap
	 * @param mode
	 * @return the height of the drawn block
	 */
	public final static int drawWrappedText(final Graphics graphics, final char[][] chars, final int startLine, final int endLine, final GraphicalFont font, int x, int y, final int gap, int mode) {
		final int yMask = Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER;
		// endLine is capped at the line count; startLine is used as given.
		final int endLine2 = endLine > chars.length ? chars.length : endLine;
		
		// set only y text alignment flags
		final int yAlign = mode & yMask;
		
		// remove y text alignment flags
		mode &= ~yMask;
		
		// y-axis alignment
		final int height = (endLine2 - startLine) * (font.getHeight() + gap) - gap;
		
		if(yAlign == Graphics.BOTTOM) {
			y -= height;
		} else if(yAlign == Graphics.VCENTER) {
			y -= height / 2;
		}
		
		// draw text lines
		for(int i = startLine; i < endLine2; i++) {
			// Vertical alignment has been applied to y already, so each line is drawn with TOP.
			font.drawChars(graphics, chars[i], 0, chars[i].length, x, y, mode | Graphics.TOP);
			y += font.getHeight() + gap;
		}
		
		return height;
	}
}
