/*
 * Extends the element helpers with a sprite, held through the ComponentTree object registry at
 * base+25, and an anchor word at base+26. paintBackground first paints the base colours. It then
 * places the sprite by the anchor's horizontal and vertical alignment and, when the tile bits are
 * set, repeats it to fill the area. reset defaults to no sprite, centred.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ImageElement extends ElementOps
{
	private static final int OFF_SPRITE_IDX = 25;

	private static final int OFF_ANCHOR = 26;

	// Anchor bits that repeat the image across the element
	private static final int TILE_HORIZONTAL = 0x100;

	private static final int TILE_VERTICAL = 0x200;

	public static ImageHolder getSprite( short[] data, int base )
	{
		return (ImageHolder) ComponentTree.getObjectAt( data[base + OFF_SPRITE_IDX] );
	}

	public static void setSprite( short[] data, int base, ImageHolder sprite )
	{
		data[base + OFF_SPRITE_IDX] = ComponentTree.registerObject( sprite, data[base + OFF_SPRITE_IDX] );
	}

	public static void paintBackground( short[] data, int base, Graphics g, int width, int height )
	{
		ElementOps.paintBackground( data, base, g, width, height );

		ImageHolder image = getSprite( data, base );
		int posX = 0;
		{
			int anc = data[base + OFF_ANCHOR];
			int hv = anc & ( Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT );
			if (hv != Graphics.LEFT)
			{
				// For width 100 and an image 40 wide, RIGHT gives 60 and HCENTER 30; any value
				// other than LEFT or HCENTER aligns to the right.
				posX += width - image.image.getWidth();
				if (hv == Graphics.HCENTER)
					posX /= 2;
			}
		}

		int posY = 0;
		{
			int anc = data[base + OFF_ANCHOR];
			int vv = anc & ( Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM );
			if (vv != Graphics.TOP)
			{
				posY += height - image.image.getHeight();
				if (vv == Graphics.VCENTER)
					posY /= 2;
			}
		}

		{
			int anc = data[base + OFF_ANCHOR];
			boolean tileX = ( anc & TILE_HORIZONTAL ) != 0;
			boolean tileY = ( anc & TILE_VERTICAL ) != 0;
			if (tileX)
			{
				// Tiling first steps the start back to 0 or less so tiles also cover the left
				// edge: a start of 30 with a 40-wide image becomes -10, giving tiles at -10, 30
				// and 70 for width 100.
				while (posX > 0)
				{
					posX -= image.image.getWidth();
				}
			}
			if (tileY)
			{
				while (posY > 0)
				{
					posY -= image.image.getHeight();
				}
			}
			do
			{
				int x = posX;
				do
				{
					g.drawImage( image.image, x, posY, Graphics.TOP | Graphics.LEFT );
					if (!tileX)
						break;
					x += image.image.getWidth();
				}
				while (x < width);
				if (!tileY)
					return;
				posY += image.image.getHeight();
			}
			while (posY < height);
		}
	}

	public static boolean onKey( short[] data, int base, int key )
	{
		boolean eaten;
		eaten = ElementOps.onKey( data, base, key );

		return eaten;
	}

	public static void reset( short[] data, int base, int type, int code, int flags )
	{
		ElementOps.reset( data, base, type, code, flags );

		data[base + OFF_SPRITE_IDX] = (short) -1;
		data[base + OFF_ANCHOR] = Graphics.HCENTER | Graphics.VCENTER;
	}
}
