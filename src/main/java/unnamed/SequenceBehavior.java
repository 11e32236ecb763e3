/*
 * Drives a piece through a timed cycle of states, using the phase field as a tick counter, while a
 * static cursor into the sequence {7, 3, 5}, shared by every instance, picks which target state is
 * spared each round. State 0 advances targets in states 3 to 8 that differ from the current entry,
 * state 2 moves the cursor to the next entry some target still matches, odd states 3, 5 and 7
 * spawn blank pieces beside the origin, and even states 4, 6 and 8 fall back to the odd state
 * below.
 */
package unnamed;

public abstract class SequenceBehavior extends GameObject
{
    /**
     * -1 means no entry had a matching target; the next state 2 round restarts the search at entry
     * 0.
     */
    private static int sequenceIndex;
    private static int[] sequence;
    
    protected abstract Animation getAnimation();
    protected abstract int getState2();
    protected abstract void setPhase(int phase);
    
    public final void handleSequenceAnimationEnd() {
        switch (this.getState2()) {
            case 1:
                if (this.getAnimation().finished) {
                    this.setPhase(0);
                }
                break;
            default:
                break;
        }
    }
    
    public final void updateSequence() {
        ++this.phase;
        // Position within an 18-tick cycle, used only by states 3 to 8.
        final int n = this.phase % 18;
        switch (this.getState2()) {
            case 0:
                if (this.phase >= 4) {
                    this.phase = 0;
                    this.setPhase(2);
                    if (SequenceBehavior.sequenceIndex != -1) {
                        for (int i = 0; i < GameObject.game.targetCount; i++) {
                            final Creature tile = GameObject.game.getTile(GameObject.game.targetPieces[i]);
                            final int state2 = tile.getState2();
                            // For example, with the current entry 7, targets in states 3, 4, 5, 6
                            // or 8 move up by one, while those in state 7 are left alone.
                            if ((state2 == 3 || state2 == 4 || state2 == 5 || state2 == 6 || state2 == 7 || state2 == 8)
                                    && state2 != SequenceBehavior.sequence[SequenceBehavior.sequenceIndex]) {
                                tile.setPhase(state2 + 1);
                            }
                        }
                    }
                    return;
                }
                break;
            case 2:
                if (this.phase >= 2) {
                    this.setPhase(0);
                    this.phase = 0;
                    // A target matches an entry if its state equals the entry or the entry plus
                    // one. The entry before advancing is checked last: from cursor 0 with no match
                    // anywhere, entries 1, 2 and then 0 are tried and the cursor becomes -1; with
                    // no targets it also ends at -1.
                    int startIndex = SequenceBehavior.sequenceIndex == -1 ? SequenceBehavior.sequence.length - 1 : SequenceBehavior.sequenceIndex;
                    if (++SequenceBehavior.sequenceIndex >= SequenceBehavior.sequence.length) {
                        SequenceBehavior.sequenceIndex = 0;
                    }
                    // move on to the next sequence entry that still has a matching target
                    int searching = 1;
                    int found = 0;
                    while (found == 0 && searching != 0 && SequenceBehavior.sequenceIndex != -1) {
                        for (int j = 0; j < GameObject.game.targetCount; ++j) {
                            final Creature tile = GameObject.game.getTile(GameObject.game.targetPieces[j]);
                            final int state2;
                            if ((state2 = tile.getState2()) == SequenceBehavior.sequence[SequenceBehavior.sequenceIndex] || state2 == SequenceBehavior.sequence[SequenceBehavior.sequenceIndex] + 1) {
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            if (SequenceBehavior.sequenceIndex == startIndex) {
                                searching = 0;
                                SequenceBehavior.sequenceIndex = -1;
                            }
                            else {
                                SequenceBehavior.sequenceIndex++;
                            }
                        }
                        if (SequenceBehavior.sequenceIndex >= SequenceBehavior.sequence.length) {
                            SequenceBehavior.sequenceIndex = 0;
                        }
                    }
                    return;
                }
                break;
            case 3:
            case 5:
            case 7:
                // n restarts every 18 ticks, so spawns can come at counts 4, 8, 12, 16, 18, 22 and
                // so on, and at most one blank is placed per tick.
                if (n % 4 == 0) {
                    // place a piece on the first free neighbouring cell
                    for (int k = 0; k < 6; ++k) {
                        // neighbour fills and returns the shared buffer; directions giving a -1
                        // coordinate are skipped.
                        GameObject.game.neighbourBuf = GameObject.game.neighbour(this.getOriginX(), this.getOriginY(), k, GameObject.game.neighbourBuf);
                        if (GameObject.game.neighbourBuf[0] != -1 && GameObject.game.neighbourBuf[1] != -1) {
                            final int cellX = GameObject.game.neighbourBuf[0];
                            final int cellY = GameObject.game.neighbourBuf[1];
                            if (GameObject.game.getCell(cellX, cellY) == -1) {
                                GameObject.game.spawnBlank(0, cellX, cellY);
                                return;
                            }
                        }
                    }
                }
                break;
            case 4:
            case 6:
            case 8:
                if (n % 6 == 0) {
                    // Reads the state2 field directly; from state 6 this returns to 5.
                    this.setPhase(this.state2 - 1);
                    return;
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * In odd states 3, 5 and 7 a hit wakes every target still in state 0 and counts the hit in
     * direction; once that count reaches 2 the piece goes to phase 9.
     */
    public final void resetIdleTargets() {
        switch (this.getState2()) {
            case 3:
            case 5:
            case 7:
                GameObject.game.markTargetHit();
                for (int i = 0; i < GameObject.game.targetCount; i++) {
                    final Creature tile = GameObject.game.getTile(GameObject.game.targetPieces[i]);
                    if (tile.getState2() == 0) {
                        tile.setStateAt(1, 0);
                    }
                }
                ++this.direction;
                if (this.direction >= 2) {
                    this.setPhase(9);
                }
                break;
            default:
                break;
        }
    }
    
    static {
        SequenceBehavior.sequenceIndex = 0;
        SequenceBehavior.sequence = new int[] { 7, 3, 5 };
    }
}
