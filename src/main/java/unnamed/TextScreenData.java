/*
 * Adds two public character buffers, a main and an alternate text.
 */
package unnamed;

public abstract class TextScreenData extends CommandSource
{
    public char[] textBuffer;
    public char[] altTextBuffer;
}
