package unnamed;

/**
 * One MessageBox entry: wrapped hint and line text, entry type (widthValue), slot (heightValue),
 * image and its frame (flags).
 */
public final class Block
{
	public int widthValue;

	public char[][] hints;

	public char[][] lines;

	public int heightValue;
	public int id;

	public int flags;

	public SpriteFrames image;

}
