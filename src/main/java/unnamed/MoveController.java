/*
 * Runs a piece routine on each turn while a level is done and targets remain. updateTurn advances
 * phase and, by getState2, either remembers this piece's index or, on the second tick, refills two
 * columns beside the origin with random pieces. endTurn, for the listed states, advances the
 * remembered tile's state once per turn and marks a target hit. lastSavedIndex and moved are
 * static, so every instance shares them.
 */
package unnamed;

public abstract class MoveController extends BoardController {
	private static int lastSavedIndex;
	private static boolean moved;
	protected abstract Animation getAnimation();
	protected abstract int getState2();
	protected abstract void setPhase(int phase);
	public final void updateTurn() {
		// phase only advances while the level is done with targets remaining; states 11 and 12
		// act on the second tick, then reset it.
		if( game.isLevelDone() && game.getRemainingTargets() > 0 ) {
			phase++;
			switch(getState2()) {
			case 0:
				setStateAt(1, 0);
				lastSavedIndex = getOwnIndex();
				break;
			case 11:
				if( phase == 2 ) {
					// State 11 refills the two columns left of the origin (x-2 and x-1), and state
					// 12 below uses x+1 and x+2.
					int xr = getOriginX()-2;
					int yr = getOriginY();
					game.shiftColumnDown(xr, yr);
					int pr = game.spawnRandomPiece(xr, yr);
					Creature tl = game.getTile(pr);
					tl.setPhase(0);
					
					int xb = getOriginX()-1;
					int yb = getOriginY();
					game.shiftColumnDown(xb, yb);
					int pb = game.spawnRandomPiece(xb, yb);
					Creature bl = game.getTile(pb);
					bl.setPhase(0);
					phase=0;
				}
				break;
			case 12:
				if( phase == 2 ) {
					int xr = getOriginX()+1;
					int yr = getOriginY();
					game.shiftColumnDown(xr, yr);
					int pr = game.spawnRandomPiece(xr, yr);
					Creature tl = game.getTile(pr);
					tl.setPhase(0);
					
					int xb = getOriginX()+2;
					int yb = getOriginY();
					game.shiftColumnDown(xb, yb);
					int pb = game.spawnRandomPiece(xb, yb);
					Creature bl = game.getTile(pb);
					bl.setPhase(0);
					phase=0;
				}
				break;
			}
		}
		// This is cleared on every call, so endTurn can act once again after each updateTurn.
		moved = false;
	}
	

	public final void endTurn() {
		if( !game.isLevelDone() ) return;
		switch(getState2()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
			if( !moved  ) {
				{Creature oldTile = game.getTile(lastSavedIndex);
				oldTile.setStateAt(oldTile.getState2()+1, 0);}
				moved = true;
				game.markTargetHit();
			}
			break;
		}
	}
}
