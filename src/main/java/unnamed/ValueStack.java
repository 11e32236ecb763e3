/*
 * Keeps a stack of ints in ten entries, with top starting at index 0, and reports each change
 * through the abstract hooks.
 */
package unnamed;

public abstract class ValueStack extends UpgradableBase {
	private int[] stack = new int[10];
	private int top = 0;

	public abstract void notifyTop(int newItem);
	public abstract void onStateExit(int prevItem, int newItem);
	public abstract void onStateCovered(int coveredItem);
	public abstract void onStateUncovered(int uncoveredItem);

	public final int peek() {
		return stack[top];
	}

	public final void replaceTop(int i) {
		int prev = stack[top];
		stack[top] = i;
		onStateExit(prev, i);
		notifyTop(i);
	}

	public final void pushItem(int i) {
		int prev = stack[top];
		top++;
		// Pushing beyond index 9, or popping at index 0, throws ArrayIndexOutOfBoundsException.
		stack[top] = 6;
		onStateCovered(prev);
		notifyTop(6);
	}

	public final int pop(boolean notifyRemoval) {
		int prev = stack[top];
		top--;
		int below = stack[top];
		// The hooks run after top has moved, and pop returns the newly exposed value.
		onStateExit(prev, below);
		if (notifyRemoval)
			onStateUncovered(below);
		return below;
	}
}
