/*
 * Lets a unit act on other pieces through a phase counter and animation states. In state 0,
 * updateBehavior alternately sends the nearest idle piece into phase 6 and locks onto the first
 * idle piece as a target, flagging both; once the state 3 animation finishes, handleAnimationEnd
 * turns that target into kind 11 and keeps the colour tally in step. advanceMarkedTargets pushes
 * one marked target a state further when a hit lands in state 1 or 2.
 */
package unnamed;

public abstract class UnitBehavior extends MoveController {
    protected abstract Animation getAnimation();
    protected abstract int getState2();
    protected abstract void setPhase(int phase);
    protected abstract int getTargetId();
    protected abstract void setTarget(int targetId);

    public final void handleAnimationEnd() {
        switch (getState2()) {
            case 1:
                if (this.getAnimation().finished) {
                    this.setPhase(0);
                    this.paused = false;
                }
                break;
            case 3:
                if (this.getAnimation().finished) {
                    this.setPhase(0);
                    this.paused = false;
                    // Clearing flags drops the 32 marker that was set while the target was held.
                    this.flags = 0;
                    if (this.getTargetId() != -1) {
                        Creature target = GameObject.game.getTile(this.getTargetId());
                        // The colour tally moves from the target's old kind to 11 so the counts
                        // follow the kind change.
                        GameObject.game.uncountColor(target.getKind());
                        target.flags = 0;
                        target.setKind(11);
                        target.setPhase(0);
                        GameObject.game.countColor(11);
                        this.setTarget(-1);
                    }
                } else {
                    // Until the animation ends, both marker flags are reapplied on each call.
                    if (this.getTargetId() != -1) {
                        GameObject.game.getTile(this.getTargetId()).setFlags(16);
                    }
                    this.setFlags(32);
                }
                break;
            default:
                break;
        }
    }

    public final void updateBehavior() {
        switch (this.getState2()) {
            case 0:
                if (this.phase > 0) {
                    // Trace: phase 1 is odd and, if a piece is found, becomes 2; phase 2 only
                    // counts on to 3; phase 4 picks a target. Phase 0 only counts.
                    if (this.phase % 2 == 1) {
                        this.setStateAt(1, 0);
                        // If no piece qualifies, the unit still stays paused in state 1 and the
                        // phase counts on below.
                        this.paused = true;
                        // pick the nearest idle piece
                        int nearest = -1;
                        int nearestDistance = Integer.MAX_VALUE;
                        Creature[] pieces = GameObject.game.getTiles();
                        for (int i = 0; i < pieces.length; i++) {
                            Creature piece = pieces[i];
                            if (piece.isActive() && piece.getStateKind() == 0 && piece.getState() == 0 && piece.getState2() != 6 && piece.getState2() != 5 && !piece.isDone()) {
                                // Squared screen distance ranks pieces without a square root; ties
                                // keep the earlier index.
                                int distance = (piece.getScreenX() - this.getScreenX()) * (piece.getScreenX() - this.getScreenX()) + (piece.getScreenY() - this.getScreenY()) * (piece.getScreenY() - this.getScreenY());
                                if (distance < nearestDistance) {
                                    nearest = i;
                                    nearestDistance = distance;
                                }
                            }
                        }
                        if (nearest != -1) {
                            pieces[nearest].setPhase(6);
                            ++this.phase;
                            return;
                        }
                    }
                    if (this.phase % 4 == 0) {
                        this.setStateAt(3, 0);
                        this.paused = true;
                        final Creature[] pieces = GameObject.game.getTiles();
                        for (int i = 0; i < pieces.length; ++i) {
                            Creature piece = pieces[i];
                            // Unlike the nearest search, this one does not skip pieces that report
                            // isDone, and it takes the first match rather than the nearest.
                            if (piece.isActive() && piece.getStateKind() == 0 && piece.getState() == 0 && piece.getState2() != 6 && piece.getState2() != 5) {
                                this.setTarget(i);
                                piece.setFlags(16);
                                this.setFlags(32);
                                ++this.phase;
                                return;
                            }
                        }
                    }
                }
                ++this.phase;
                break;
            default:
                break;
        }
    }

    public final void advanceMarkedTargets() {
        switch (this.getState2()) {
            case 1:
            case 2:
                GameObject.game.markTargetHit();
                for (int i = 0; i < GameObject.game.targetCount; i++) {
                    Creature piece = GameObject.game.getTile(GameObject.game.targetPieces[i]);
                    int state2 = piece.getState2();
                    if (state2 == 6 || state2 == 7 || state2 == 8 || state2 == 9 || state2 == 10 || state2 == 11) {
                        piece.setStateAt(state2 + 1, 0);
                        // only the first matching target advances
                        i = GameObject.game.targetCount;
                    }
                }
                break;
            default:
                break;
        }
    }
}
