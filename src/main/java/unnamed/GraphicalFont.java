package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *<p>
 * This class represents a font that is rendered from an {@link Image}.
 * </p>
 *
 *<p>
 * The font data file has the extension ".font".<br>
 * The font image file is a PNG image and is the same name as the .font file, but with the extension ".png".
 *</p>
 *
 *<p>
 * The font data file format is as follows.
 * <table border="1">
 *   <tr><td>Contents</td><td>Data field</td>
 *   <tr><td>Unused</td><td>unsigned byte</td>
 *   <tr><td>Character image height</td><td>unsigned byte</td>
 *   <tr><td>Baseline height of the font</td><td>unsigned byte</td>
 *   <tr><td>The width of a space</td><td>unsigned byte</td>
 *   <tr><td>Spacing between each letter</td><td>byte</td>
 *   <tr><td>Supported characters</td><td>UTF</td>
 *   <tr><td>Width of each supported character</td><td>unsigned byte each</td>
 *</table>
 *</p>
 */
public final class GraphicalFont extends ObjectBuffer {	
	/** the list of registered fonts */
	private static Vector fonts;
	
	/**
	 * load a font and register it under the given ids
	 * 
	 * @param ids  the ids the font can be looked up with
	 * @param path  the path of the font files without extension
	 */
	public static void registerFont(final int[] ids, final String path) {
		if(fonts == null)
			fonts = new Vector();
		
		final Object[] f = loadFont(path);
		
		// Slot 3 holds the ids the constructor matches; a failed load leaves f null and throws
		// here.
		f[3] = ids;
		
		fonts.addElement(f);
	}
	
	/**
	 * create a font from the registered font with the given id
	 * 
	 * @param id
	 */
	public GraphicalFont(final int id) {
		super(1);
		
		final int length = fonts.size();
		Object[] f = null;
		
		for(int i = 0; i < length; i++) {
			f = (Object[])fonts.elementAt(i);
			
			final int[] h = (int[])f[3];
			
			for(int j = 0; j < h.length; j++) {
				if(h[j] == id) {
					elements[0] = f;
					
					return;
				}
			}
		}
		
		// Fonts are found by searching the registered lists; the first font that lists the id is
		// used.
		throw new IllegalArgumentException("No overloaded graphical font found with id = " + id);
	}
	
	/**
	 * load the font image and data
	 * 
	 * @param path  the path of the font files without extension
	 * @return the font data, or null if the data file could not be read
	 */
	private final static Object[] loadFont(final String path) {
		final String filePath = path + ".font";
		final String imagePath = path + ".png";
		
		Object[] font = null;
		
        System.gc();
		
		final Image image = ResourceLoader.loadImage(imagePath);
		
		try {
			final DataInputStream in = ResourceLoader.openStream(filePath);
			
			final int fontHeight;
			final int fontBaseline;
			final int spaceWidth;
			final byte fontSeparation;
			final String s;
			final short[] offsets;
			final short[] widths;
			
			try {
				in.readUnsignedByte(); // unused
			    fontHeight = in.readUnsignedByte();
			    fontBaseline = in.readUnsignedByte();
			    spaceWidth = in.readUnsignedByte();
			    fontSeparation = in.readByte();
				s = in.readUTF();
				
				offsets = new short[s.length() + 1]; //chars
				// One wrap padding entry per glyph row of the image.
				widths = new short[image.getHeight() / fontHeight];

				// read the character widths and store the character X offsets in the offsets array
				int vlw = image.getWidth(); // wrapped X of fontmap
				
				for(int i = 1; i < offsets.length; i++) {
					offsets[i] = (short)(offsets[i-1] + in.readUnsignedByte()); // letter width
					
					// a character crossing the image edge moves to the next row
					if(offsets[i] > vlw) {
						short diff = (short)(vlw - offsets[i - 1]);
						
						// The row index is (vlw - 1) / image width, the row that was just filled.
						widths[(vlw - 1) / image.getWidth()] = diff;
						vlw += image.getWidth();
						offsets[i] += diff;
						offsets[i - 1] += diff;
					}
				}
			}
			finally {
				in.close();
			}
			
			font = new Object[] { new int[] { fontHeight, fontBaseline, fontSeparation, spaceWidth }, s, offsets, null, image, widths };
		}
		catch(Exception ex) {
			// the font is left unloaded
		}
		
		return font;
	}
    
	/**
	 * check whether all characters are supported by the font
	 *
	 * @param chars  the characters to check
	 * @return true if every character is supported
	 */
	public final boolean canDisplay(final char[] chars) {
		final Object[] f = (Object[])elements[0];
		
		final String s = (String)f[1];
		
		for(int i = 0; i < chars.length; i++) {
			if(s.indexOf(chars[i]) == -1)
				return false;
		}
		
		return true;
		
	}
	
	public final int getHeight() {
		return ((int[])((Object[])elements[0])[0])[0];
	}

	public final int charsWidth(final char[] chars, final int offset, final int length) {
		return renderChars(null, chars, offset, length, 0, 0, 0);
	}
	
	public final int stringWidth(final String text, final int offset, final int length) {
		final char[] chars = new char[length];
		
		text.getChars(offset, offset + length, chars, 0);
		
		return charsWidth(chars, 0, length);
	}
	
	private int getBaseline() {
		return ((int[])((Object[])elements[0])[0])[1];
	}
	
	public final void drawString(final Graphics graphics, final String text, final int x, final int y, final int mode) {
		final char[] chars = text.toCharArray();
		drawChars(graphics, chars, 0, chars.length, x, y, mode);
	}
	
	/**
	 * @param graphics  the graphics object of the canvas to render on
	 * @param string  the characters to render
	 * @param x  the x position of the string on the canvas
	 * @param y  the y position of the string on the canvas
	 * @param mode  the anchor and decoration flags
	 */
	public final void drawChars(final Graphics graphics, final char[] string, final int offset, final int length, final int x, final int y, final int mode) {
		renderChars(graphics, string, offset, length, x, y, mode);
	}
	
	/**
	 * draws the characters if g is not null and returns the width of the text
	 * 
	 * @param g  the graphics object of the canvas to render on, or null to only measure
	 * @param string  the characters to render
	 * @param x  the x position of the string on the canvas
	 * @param y  the y position of the string on the canvas
	 * @param anchor  the anchor position, plus 0x80 underline, 0x100 underline shadow, 0x200 strike through
	 */
	private final int renderChars(final Graphics g, final char[] string, final int offset, final int length, int x, int y, final int anchor) {		
		final boolean hasUnderline = (anchor & 0x80) != 0;
		final boolean hasUnderlineShadow = (anchor & 0x100) != 0;
		final boolean hasStrikeStroke = (anchor & 0x200) != 0;
		
		// ensure that the additional flags aren't treated as anchor alignment flags
		final int align = anchor & ~0x380;
		
		final Object[] f = (Object[])elements[0];
		
		final int[] r = (int[])f[0];
		final int lp = r[2]; // letter padding
		final int sw = r[3]; // space width
		final String s = (String)f[1]; // string set
		final short[] offsets = (short[])f[2]; // offset points of string
		
		final Image font = (Image)f[4]; // font image
		final int fw = font.getWidth(); // font width
		
		int ox = 0; // original clip
		int oy = 0;
		int fontClipWidth = 0;
		int fontClipHeight = 0;
		int lh = 0; // letter height
		int dx = 0; // width drawn so far

		if(g != null) {
			ox = g.getClipX();
			oy = g.getClipY();
			fontClipWidth = g.getClipWidth();
			fontClipHeight = g.getClipHeight();
			
			lh = r[0];
			
			// y-axis alignment
			if((align & Graphics.BOTTOM) != 0)
				y -= lh;
			else if((align & Graphics.BASELINE) != 0)
				y -= getBaseline();
			
			// x-axis alignment
			final int hAlign = align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
			int stringWidth;
			
			// Only left alignment without underline skips the measuring pass.
			if(hAlign == Graphics.LEFT && !hasUnderline) {
				stringWidth = -1;
			}
			else {
				stringWidth = renderChars(null, string, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
			}
			
			if(hAlign == Graphics.HCENTER) {
				x -= stringWidth / 2;
			}
			else if(hAlign == Graphics.RIGHT) {
				x -= stringWidth;
			}
			
			// draw the underline, with an inverted shadow if requested
			if(hasUnderline) {
				final int color = g.getColor();
				final int underlineY = y + getBaseline() + 1;
				
				if(hasUnderlineShadow) {
					// The shadow uses the inverted colour, offset by one pixel right and down.
					g.setColor(color ^ 0xffffff);
					g.fillRect(x + 1, underlineY + 1, stringWidth, 1);
					g.setColor(color);
				}
				
				g.fillRect(x, underlineY, stringWidth, 1);
			}
		}
		
		final int sy = offset + length;
		for(int si = offset; si < sy; si++) {
			final int cp = s.indexOf(string[si], 0);
			int fw2;
			
			if(cp >= 0) { // ensure the char is supported
				int end = offsets[cp + 1];
				
				// a character ending on a row edge loses the padding added when it was wrapped
				if(end % fw == 0) {
					end -= ((short[])f[5])[(end - 1) / fw];
				}
				
				fw2 = (end - offsets[cp]) & 0xffff;
					
				if(g != null) {
					final int xo = x + dx;
					
					// Each glyph resets to the caller's clip and then narrows to its cell, so
					// clips from earlier glyphs do not add up.
					g.setClip(ox, oy, fontClipWidth, fontClipHeight);
					g.clipRect(xo, y, fw2, lh);
					// A linear offset maps to column offset % width and row offset / width in the
					// image.
					g.drawImage(font, xo - offsets[cp] % fw, y - offsets[cp] / fw * lh, Graphics.TOP | Graphics.LEFT);
				}	
			}
			else {
				// Characters missing from the font take the space width.
				fw2 = sw;
			}
				
			dx += fw2 + lp;
		}
		
		// The padding after the last character is removed; empty text measures 0.
		if(length > 0)
			dx -= lp;
		
        if(g != null) {
        	// restore original clip values
            g.setClip(ox, oy, fontClipWidth, fontClipHeight);
            
            // draw the text strike through line
            if(hasStrikeStroke) {
            	g.fillRect(x, y + getBaseline() / 2, dx, 1);
            }
		}
        
        return dx;
	}
}
