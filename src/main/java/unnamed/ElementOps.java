/*
 * Static helpers that read and write one UI element stored as a run of shorts in a shared short
 * array, addressed by the element's base index. Flags sit at base+2, geometry at +3 to +6 and
 * scroll state at +15 and +16. Label, hint and image are held as indices from
 * ComponentTree.registerObject and read back with getObjectAt. findFocus searches a container's
 * children depth-first through SpriteRenderer.getSlot, and reset writes the type, code, flags and
 * empty object indices that the other accessors start from.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ElementOps
{
	/**
	 * Splits a 32-bit value over shorts base+offset+9 (high half) and +10 (low half), so offset 0
	 * uses shorts 9 and 10 and offset 4 uses shorts 13 and 14.
	 */
	public static void setIntAt( short[] data, int curr_in, int value, int offset )
	{
		data[curr_in + offset + 9] = (short)( value >> 16 );
		data[curr_in + offset + 10] = (short)value;
	}

	public static int getIntAt( short[] data, int curr_in, int offset )
	{
		// The low half is masked so its sign does not spread: 0xFF00FF00 is stored as two 0xFF00
		// shorts, and the shifted high one gives 0xFF000000 while the masked low one gives 0xFF00.
		return ( data[curr_in + offset + 9] << 16 ) | ( data[curr_in + offset + 10] & 65535 );
	}

	public static final int MASK_SUB_DIR = 1;

	public static final int MASK_LET_US_CLICK_ON_THIS = MASK_SUB_DIR << 1;

	public static final int MASK_CW_BOX = MASK_LET_US_CLICK_ON_THIS << 2;

	public static final int MASK_SELECTED = MASK_CW_BOX << 1;

	public static boolean isVisible( short[] data, int idx )
	{
		boolean result;
		result = ( data[idx + 2] & MASK_SUB_DIR ) != 0;
		return result;
	}

	public static void setVisible( short[] data, int idx, boolean visible )
	{
		if (visible)
			data[idx + 2] |= MASK_SUB_DIR;
		else
			data[idx + 2] &= ~MASK_SUB_DIR;
	}

	public static boolean isEnabled( short[] data, int idx )
	{
		boolean result;
		result = ( data[idx + 2] & MASK_LET_US_CLICK_ON_THIS ) != 0;
		return result;
	}

	public static boolean isFocusable( short[] data, int idx )
	{
		boolean result;
		result = ( data[idx + 2] & MASK_CW_BOX ) != 0;
		return result;
	}

	public static void setSelected( short[] data, int idx, boolean selected )
	{
		if (selected)
			data[idx + 2] |= MASK_SELECTED;
		else
			data[idx + 2] &= ~MASK_SELECTED;
	}

	public static boolean isSelected( short[] data, int idx )
	{
		boolean result;
		result = ( data[idx + 2] & MASK_SELECTED ) != 0;
		return result;
	}

	public static final int WIDTH = 45;
	public static final int HEIGHT = 40;

	private static final int OFF_FLAGS = 2;

	private static final int OFF_X = OFF_FLAGS + 1;
	private static final int OFF_Y = OFF_X + 1;
	private static final int OFF_WIDTH = OFF_Y + 1;
	private static final int OFF_HEIGHT = OFF_WIDTH + 1;

	private static final int OFF_SCROLL_POS = 15;
	private static final int OFF_SCROLL_PAGE = OFF_SCROLL_POS + 1;

	private static final int OFF_ANCHOR = OFF_SCROLL_PAGE + 1;

	private static final int OFF_LABEL_IDX = OFF_ANCHOR + 1;
	private static final int OFF_LABEL_LEN = OFF_LABEL_IDX + 1;

	private static final int OFF_HINT_IDX = OFF_LABEL_LEN + 1;
	private static final int OFF_HINT_LEN = OFF_HINT_IDX + 1;

	private static final int OFF_RET_SRC = OFF_HINT_LEN + 1;
	private static final int OFF_FOCUSED = OFF_RET_SRC + 1;

	private static final int OFF_IMG_IDX = OFF_FOCUSED + 1;

	private static final int OFF_CHILD_COUNT = 26;

	/** Relative **/
	private static final int OFF_BKGROUND = 0;
	private static final int OFF_COLOR = 4;

	/**
	 * Half-open rectangle: with x 10 and width 20, points 10 to 29 hit and 30 does not.
	 */
	public static boolean contains( short[] data, int idx, int x, int y )
	{
		boolean pastLeft = x >= data[idx + OFF_X];
		boolean pastTop = y >= data[idx + OFF_Y];
		boolean beforeRight = x < ( data[idx + OFF_X] + data[idx + OFF_WIDTH] );
		boolean beforeBottom = y < ( data[idx + OFF_Y] + data[idx + OFF_HEIGHT] );

		return pastLeft && pastTop && beforeRight && beforeBottom;
	}

	public static void setOrigin( short[] data, int idx, int x, int y )
	{
		data[idx + OFF_X] = 0;
		data[idx + OFF_Y] = (short) y;
	}

	public static void setSize( short[] data, int idx, int width, int height )
	{
		data[idx + OFF_WIDTH] = (short) width;
		data[idx + OFF_HEIGHT] = (short) height;
	}

	public static void setAnchor( short[] data, int idx, int anchor )
	{
		data[idx + OFF_ANCHOR] = (short) anchor;
	}

	public static void setLabel( short[] data, int idx, char[] label, int labelLen )
	{
		// The stored index is passed back to registerObject and replaced by the index it returns.
		data[idx + OFF_LABEL_IDX] = ComponentTree.registerObject( label, data[idx + OFF_LABEL_IDX] );
		data[idx + OFF_LABEL_LEN] = (short) labelLen;
	}

	public static void setHint( short[] data, int idx, char[] hint, int hintLen )
	{
		data[idx + OFF_HINT_IDX] = ComponentTree.registerObject( hint, data[idx + OFF_HINT_IDX] );
		data[idx + OFF_HINT_LEN] = (short) hintLen;
	}

	public static final void setTag( short[] data, int idx, int tag )
	{
		data[idx + OFF_RET_SRC] = (short) tag;
	}

	public static SpriteFrames getImage( short[] data, int idx )
	{
		return (SpriteFrames) ComponentTree.getObjectAt( data[idx + OFF_IMG_IDX] );
	}

	// The first short holds values packed in 3-bit steps
	public static boolean hasFlag( short[] data, int curr_in, int bitmask )
	{
		// Each step compares the whole remaining value with bitmask: a first short of 17 is tested
		// as 17 and then 2, so bitmask 2 matches but 1 does not.
		int mod = bitmask;
		for (int temp = data[curr_in]; temp != 0; temp >>>= 3)
		{
			if (temp == mod)
			{
				return true;
			}
		}
		return false;
	}

	// bmSelf: low 16 bits are flags that must be set, high 16 bits flags that must be clear
	public static int findFocus( short[] data, int curr_in, int currFocus, int dir, int bmSelf )
	{
		int newFocus = -1;
		// Elements whose first short matches 2 are searched as containers; a hidden or disabled
		// one, or one with no children, returns -1 without testing itself.
		if (hasFlag( data, curr_in, MASK_LET_US_CLICK_ON_THIS ))
		{
			int maxIter = data[curr_in + OFF_CHILD_COUNT];
			if (maxIter == 0 || !isVisible( data, curr_in ) || !isEnabled( data, curr_in ))
			{
				return -1;
			}
			// With no focus the search starts at the first or last child; otherwise it starts one
			// step past currFocus, so 4 children, currFocus 1 and dir -1 try child 0 only.
			int first = (currFocus == -1) ? (dir == 1) ? 0 : maxIter - 1 : currFocus + dir;
			short end = (short) ((dir == 1) ? maxIter : -1);
			for (int i = first; i != end && newFocus == -1; i += dir)
			{
				newFocus = findFocus(data, SpriteRenderer.getSlot( data, curr_in, i ), -1, dir, bmSelf );
			}
		}
		if (newFocus == -1)
		{
			int val = data[curr_in + OFF_FLAGS];
			int required = bmSelf & 0xFFFF;
			// findFirst passes 3, so its target needs flag bits 1 and 2 and, with a zero high
			// half, no bit is forbidden.
			if (( val & required ) == required && ( val & ( bmSelf >>> 16 ) ) == 0)
			{
				newFocus = curr_in;
			}
		}
		return newFocus;

	}

	public static int findFirst( short[] data, int curr_in )
	{
		// The search always starts at index 0; curr_in is not read.
		int r = 0;
		return findFocus(
			data,
			r,
			-1,
			1,
			MASK_SUB_DIR | MASK_LET_US_CLICK_ON_THIS);
	}

	public static boolean onKey( short[] canvas, int curr_in, int key )
	{
		boolean spareSoftKey = true;
		// The result is true when the key is left unhandled. Only keys 16 and 17 are looked at:
		// tag 0 leaves the key unhandled, -1 runs the layout engine's opcode for this element, a
		// positive tag loads that id, and other negative tags consume it with no action.
		if (key == 16 || key == 17)
		{
			short keyTarget = canvas[curr_in + OFF_RET_SRC];
			if (keyTarget != 0)
			{
				spareSoftKey = false;
				if (keyTarget == -1)
				{
					ComponentTree.getLayoutEngine().handleOpcode( canvas, curr_in );
				}
				else if (keyTarget >= 1)
				{
					ComponentTree.loadById( keyTarget );
				}
			}
		}
		return spareSoftKey;
	}

	public static void paintBackground( short[] canvas, int curr_in, Graphics mg, int screenWidth, int screenHeight )
	{
		int color;
		// A colour counts only when its top byte is non-zero, so a stored 0 paints nothing.
		if (( ( color = getIntAt( canvas, curr_in, OFF_BKGROUND ) ) & 0xFF000000 ) != 0)
		{
			mg.setColor( color );
			mg.fillRect( 0, 0, screenWidth, screenHeight );
		}
		boolean isFocusable = isFocusable( canvas, curr_in );
		if (isFocusable && curr_in == ComponentTree.getFocusedNode())
		{
			if (( ( color = getIntAt( canvas, curr_in, OFF_COLOR ) ) & 0xFF000000 ) != 0 )
			{
				mg.setColor( color );
				mg.fillRect( 0, 0, screenWidth, screenHeight );
			}
		}
	}

	// Odd delta scrolls by delta pages, even delta by delta / 2 items
	public static boolean scroll( short[] canvas, int curr_in, int delta )
	{
		int value = canvas[curr_in + OFF_SCROLL_POS];
		int height = canvas[curr_in + OFF_SCROLL_PAGE];
		int viewHeight = canvas[curr_in + OFF_CHILD_COUNT];
		// With page size 5: delta 1 gives 5, delta -1 gives -5, delta 4 gives 2 and delta -2 gives
		// -1.
		int amount = ( delta & 0x01 ) != 0 ? height * delta : delta >> 1;
		boolean refresh = false;
		if (amount > 0)
		{
			// The total at base+26 caps forward moves: position 3, page 5, total 10 and delta 1
			// give min(8, 5) = 5; backward moves stop at 0.
			if (value + height < viewHeight)
			{
				refresh = true;
				value = Math.min( value + amount, viewHeight - height );
			}
		}
		else if (value > 0)
		{
			refresh = true;
			value = Math.max( value + amount, 0 );
		}
		setX( canvas, curr_in, value );
		return refresh;
	}

	public static void init( short[] canvas, int idx, int originX, int originY, int width, int height )
	{
		canvas[OFF_X] = (short) originX;
		canvas[OFF_Y] = (short) originY;
		canvas[OFF_WIDTH] = WIDTH;
		canvas[OFF_HEIGHT] = HEIGHT;
	}

	public static void setX( short[] canvas, int idx, int x )
	{
		canvas[idx + OFF_SCROLL_POS] = (short) x;
	}

	public static void setY( short[] canvas, int idx, int y )
	{
		canvas[idx + OFF_SCROLL_PAGE] = (short) y;
	}

	public static void reset( short[] canvas, int idx, int type, int code, int flags )
	{
		canvas[idx] = (short) type;
		canvas[idx + 1] = (short) code;
		// Object indices start at -1, the value they hold until something is registered.
		canvas[idx + OFF_IMG_IDX] = (short) -1;
		canvas[idx + OFF_FOCUSED] = (short) -1;
		canvas[idx + OFF_LABEL_IDX] = (short) -1;
		canvas[idx + OFF_HINT_IDX] = (short) -1;
		canvas[idx + OFF_FLAGS] = (short) flags;
	}
}
