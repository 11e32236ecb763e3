/*
 * Wraps one image, given directly or loaded from a resource path through ResourceLoader.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder
{
	public Image image;

	public ImageHolder( String path )
	{
		this( ResourceLoader.loadImage( path ) );
	}

	public ImageHolder( Image img )
	{
		image = img;
	}
}
