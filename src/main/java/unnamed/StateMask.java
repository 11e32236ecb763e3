/*
 * Groups two key codes per action (confirm, left, right, up, down). It tests whether any code in a
 * group is pressed now or has a qualifying state in prevKeyState.
 */
package unnamed;

public abstract class StateMask extends GameCanvasBase
{
	public static final int[] confirmKeys = { 14, 5 };
	public static final int[] leftKeys = { 17, 4 };
	public static final int[] rightKeys = { 18, 6 };
	public static final int[] upKeys = { 15, 2 };
	public static final int[] downKeys = { 16, 8 };

	public final boolean anyKeyPressed(int[] keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			if (isKeyPressed( keys[i] ))
			{
				return true;
			}
		}
		return false;
	}

	public final boolean anyFlagSet(int[] keys)
	{
		int i = 0;
		boolean f = false;
		for (; i < keys.length; i++)
		{
			int k2 = keys[i];
			// A state qualifies when it is not 7 and has bit 1 or bit 4 set: 5 qualifies, while 7
			// and 2 do not.
			if (f = ( prevKeyState[k2] != 7 && ( ( prevKeyState[k2] & 4 ) != 0 || ( prevKeyState[k2] & 1 ) != 0 ) ))
			{
				break;
			}
		}
		return f;
	}
}
