/*
 * Queues pointer press, release and drag callbacks in eventBuffer under pointerLock, as three
 * shorts each: x, y and an action code of 0, 1 or 2. handlePointerEvent is left to subclasses.
 */
package unnamed;

public abstract class TouchCanvas extends SoundPlayer
{
	private static final short EV_PRESS = 0;
	private static final short EV_RELEASE = EV_PRESS + 1;
	private static final short EV_MOVE = EV_RELEASE + 1;

	private static final int EV_COUNT = 512;
	private static final int EV_SIZE = 3 * EV_COUNT;

	Object pointerLock;
	int eventCount = 0;

	short[] eventBuffer = new short[EV_SIZE];
	short[] spareBuffer = new short[EV_SIZE];

	public abstract void handlePointerEvent(int x, int y, short action);

	protected void pointerPressed(int x, int y)
	{
		enqueue(x, y, EV_PRESS);
	}

	protected void pointerReleased(int x, int y)
	{
		enqueue(x, y, EV_RELEASE);
	}

	protected void pointerDragged(int x, int y)
	{
		enqueue(x, y, EV_MOVE);
	}

	// Stores x, y and the action as three shorts; events are dropped once the buffer is full
	private void enqueue(int x, int y, short action)
	{
		synchronized (pointerLock)
		{
			// eventCount counts shorts, so the buffer holds 512 events (1536 shorts); pointerLock
			// must be assigned before the first event, since synchronizing on null throws.
			if (eventCount < EV_SIZE)
			{
				eventBuffer[eventCount] = (short) x;
				eventBuffer[eventCount + 1] = (short) y;
				eventBuffer[eventCount + 2] = action;
				eventCount += 3;
			}
		}
	}
}
