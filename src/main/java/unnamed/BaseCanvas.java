/*
 * Abstract base that adds no members of its own to KeyHandler.
 */
package unnamed;

public abstract class BaseCanvas extends KeyHandler
{
}
