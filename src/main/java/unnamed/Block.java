package unnamed;

/**
 * Holds wrapped text, its total height and alignment.
 */
public final class Block
{
	public int width;

	public char[][] text;

	public char[][] lines;

	public int totalHeight;
	public int id;

	public int alignment;

	public SpriteFrames image;

}
