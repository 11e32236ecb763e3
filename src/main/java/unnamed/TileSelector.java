/*
 * Manages a queue of shots: a current tile at the cursor (command 6, state 6) and one pending tile
 * parked at the spawn point (command 7, state 7), tracked by pendingIndex. count tracks queued
 * shots against maxCount. tryAdvance and select add to it, and step uses it up by promoting a tile
 * through takeNext and rolling the next one with rollNext. pickKind draws kinds from the pool.
 */
package unnamed;

import java.util.Random;

public abstract class TileSelector extends BoardBase {
	Random random;
	private int topMargin = 21;
	/**
	 * These are computed from the superclass size at construction. With width 240 and height 320,
	 * centerX is 151, bottomY is 298, and the spawn point is at 161, 308.
	 */
	private int centerX = super.width/2+topMargin+10;
	private int bottomY = super.height-topMargin-1;
	private int spawnX = centerX+10;
	private int spawnY = bottomY+10;
	int maxCount, count, currentKind, pendingIndex;

	protected abstract CannonAim getCursor();
	protected abstract Creature getTile(int index);
	protected abstract int getSelectedIndex();
	protected abstract void clearLastPiece(int unused);
	protected abstract void markLast(int index);
	protected abstract boolean isAllowed(int type);
	protected abstract boolean isBoardClear();
	protected abstract boolean canRoll();
	protected abstract boolean isFixedMode();
	protected abstract int findIndex(int kind, int x, int y, int command);
	protected abstract int[] getPool();
	protected abstract int getPoolSize();
	protected abstract GraphicalFont getGrid();
	public abstract Creature[] getTiles();
	abstract void onQueueFull();
	
	public final int getCount() {
		return count;
	}

	public final void place(Creature t) {
		Creature selTile;
		// Other shots in state 6 are dropped first, so only t is left at the cursor.
		if (getSelectedIndex() != -1 && (selTile = getTile(getSelectedIndex())).isActive() && selTile.getState() == 6 && selTile.getOwnIndex() != t.getOwnIndex())
			selTile.deactivate(false);

		for(int i=0; i<getTiles().length; i++) {
			Creature tr;
			if((tr=getTile(i)).isActive() &&
					tr.getState()==6&&
					i!=t.getOwnIndex()) {
				tr.deactivate(false);
			}
		}


		t.setTilePosition(getCursor().getScreenX(), getCursor().getScreenY());
		t.setCommand(6);
		markLast(t.getOwnIndex());
	}

	public final void rollNext() {
		currentKind = pickKind();
		pendingIndex = findIndex(currentKind, spawnX, spawnY, 7);
	}

	public final int takeNext() {
		Creature selTile = getTile(getSelectedIndex());
		// A finished shot still at the cursor is reused instead of fetching another.
		if (selTile.isActive() && selTile.isDone() && selTile.getState()==6) {
			return selTile.getOwnIndex();
		}

		int result;

		// With no queued shot or no pending tile, a fresh tile is fetched at the cursor. Otherwise
		// the pending tile moves there and pendingIndex is cleared.
		if (count == 0 || pendingIndex == -1) {
			result = findIndex(pickKind(), getCursor().getScreenX(), getCursor().getScreenY(), 6);
		} else {
			result = pendingIndex;

			Creature t = getTile(result);
			if (!isAllowed(t.getKind()))
				t.setKind(pickKind());
			t.setTilePosition(getCursor().getScreenX(), getCursor().getScreenY());
			t.setCommand(6);
			pendingIndex = -1;
		}
		return result;
	}

	public final boolean tryAdvance(Creature t) {
		int k = t.getStateKind();
		if (k != 0 && k != 4) return false;
		// A negative count refuses to queue, and at maxCount onQueueFull runs instead.
		if (count < 0) return false;
		
		if (count >= maxCount) {
			onQueueFull();
			return false;
		}

		// The first queued tile parks at the spawn point as the pending shot.
		if (count == 0) {
			t.clearMotion();
			t.setTilePosition(spawnX, spawnY);
			t.setCommand(7);
			pendingIndex = t.getOwnIndex();

			if (!isAllowed(t.getKind()) && canRoll())
				t.setKind(pickKind());
		}

		count++;
		return true;
	}

	public final void refreshMarks() {
		Creature st = getTile(getSelectedIndex());
		// A shot that popped keeps its kind, so its death animation plays out.
		if (st.getState() != 12 && !isAllowed(st.getKind()) && canRoll()) {
			// Kinds 9, 11 and 12 keep their kind even when it is not allowed.
			if(st.getKind()!=9&&st.getKind()!=11&&st.getKind()!=12)
			st.setKind(pickKind());
		}
		if (pendingIndex != -1) {
			Creature t = getTile(pendingIndex);
			if (!isAllowed(t.getKind()) && canRoll()) {
				if(t.getKind()!=9&&t.getKind()!=11&&t.getKind()!=12)
				t.setKind(pickKind());
			}
		}
	}

	private int pickKind() {
		if (isBoardClear()) {
			if (getTile(getSelectedIndex()).getState() == 6)
				return getTile(getSelectedIndex()).getKind();
			if (pendingIndex != -1 && getTile(pendingIndex).getState() == 7)
				return getTile(pendingIndex).getKind();
			// Math.abs of the remainder keeps the index in 0..poolSize-1, and a pool size of 0
			// throws.
			return getPool()[Math.abs(random.nextInt() % getPoolSize())];
		}
		if (isFixedMode() && !canRoll()) {
			int r = getPoolSize();
			int i = Math.abs(random.nextInt() % r);
			int k = getPool()[i];
			while(k==9) {
				i = Math.abs(random.nextInt() % r);
				k = getPool()[i];
			}
			return k;
		}

		int k;
		do {
			int r = getPoolSize();
			int i = Math.abs(random.nextInt() % r);
			k = getPool()[i];
		} while (k == -1 || !isAllowed(k));

		return k;
	}

	public final boolean step() {
		if (getTile(getSelectedIndex()).getState() == 6) return false;

		// Returns true only when count was 0, which refills it to maxCount. With a negative count,
		// a shot is taken and the next one rolled without changing count.
		if (count > 0) {
			markLast(takeNext());
			count--;
			if (count > 0) rollNext();
			return false;
		} else if (count == 0) {
			count = maxCount;
			markLast(takeNext());
			rollNext();
			return true;
		} else {
			markLast(takeNext());
			rollNext();
			return false;
		}
	}

	public final void select(Creature t) {
		Creature prev = getTile(getSelectedIndex());
		// t becomes pending only when a different, finished shot is at the cursor; otherwise t is
		// placed at the cursor.
		if (prev != t && prev.isDone() && prev.getState() == 6) {
			// A tile already pending (collectBonus selects a wild power-up twice) stays as it is and
			// is counted once.
			if (pendingIndex == t.getOwnIndex())
				return;
			Creature st = t;
			Creature pt;
			if (pendingIndex != -1 && (pt = getTile(pendingIndex)).isActive())
				pt.deactivate(false);
			for (int i=0; i<getTiles().length; i++) {
				Creature tr;
				if ((tr = getTile(i)).isActive()
						&&tr.getState() == 7
						&&i != st.getOwnIndex()) {
					tr.deactivate(false);
				}
			}
			currentKind = st.getKind();
			pendingIndex = st.getOwnIndex();
			st.setTilePosition(spawnX, spawnY);
			st.setCommand(7);
			count++;
		} else {
			place(t);
			clearLastPiece(-1);
		}
	}
}
