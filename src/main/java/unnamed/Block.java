package unnamed;

/**
 * One MessageBox entry: wrapped hint and line text, entry type, slot, wrap width,
 * image and its frame (flags).
 */
public final class Block
{
	public int type;

	public char[][] hints;

	public char[][] lines;

	public int slot;
	public int wrapWidth;

	public int flags;

	public SpriteFrames image;

}
