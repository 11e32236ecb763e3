/*
 * Drives one board object through numbered states held by a subclass, reacting to creature
 * touches, per-frame actions and ticks. Touches step states 1 to 4 forward and turn 5 into 11.
 * Actions return 7 and 9 to 6 and 8 once their animation ends, and in 11 deactivate the target
 * tiles. Ticks act only when the game reports the level done, using the inherited phase counter to
 * refill nearby columns or spawn pieces.
 */
package unnamed;

public abstract class BoardController extends SequenceBehavior {
    protected abstract int getState2();
    protected abstract void setStateAt(int phase, int duration);
    protected abstract Animation getAnimation();
    protected abstract void setPhase(int phase);

    /**
     * In state 11 nothing happens until the object is active and its animation has finished; then
     * a hit is recorded and each of the first targetCount tiles in targetPieces is deactivated.
     */
    public final void onAction() {
        Animation anim;
        switch(getState2()) {
           case 7: case 9:
               anim = getAnimation();
               if(anim.finished) setPhase(getState2()-1);
               break;
           case 11:
               if(isActive()) {
                   anim = getAnimation();
                   if(anim.finished) {
                       GameObject.game.markTargetHit();
                       int a,tile;
                       for(a=0; a<GameObject.game.targetCount; a++) {
                           tile=GameObject.game.targetPieces[a];
                           GameObject.game.getTile(tile).deactivate(false);
                       }
                   }
               }
               break; 
        }
    }

    /**
     * State 5 jumps to 11, emits particles at this object's position and pauses it; states 1 to 4
     * record a hit, step one state on and emit particles at the creature. The creature gets
     * command 3 when the touch was handled and 16 otherwise, for example in state 0 or 6.
     */
    public final void onTouch(Creature creature) {
        boolean handled=false;
        int state = getState2();
        switch(state) {
            case 5:
                handled=true;
                setStateAt(11,0);
                GameObject.game.emitParticles(1,0,getScreenX(),getScreenY());
                paused = true;
                break;
            case 1: case 2: case 3: case 4:
                handled=true;
                GameObject.game.markTargetHit();
                setStateAt(state+1,0);
                GameObject.game.emitParticles(0,creature.getKind(),creature.getScreenX(),creature.getScreenY());
                break;
        }
        if(!handled) creature.setCommand(16);
        else creature.setCommand(3);
    }

    public final void onTick() {
        if (!GameObject.game.isLevelDone()) return;
        // Counts ticks since the last action: states 1 to 5 act on every third tick and states 6
        // and 8 on every second, each then resetting the counter to 0.
        phase += 1;
        int tx, ty;
        switch(getState2()) {
            case 0:
                setStateAt(1, 0);
                break;
            case 1:case 2:case 3:case 4:case 5:
                if(phase == 3) {
                    // Refills the columns two and three to the left and one and two to the right
                    // of the origin, skipping the origin column and the one just left of it; each
                    // column is passed the row originY+1, shifted down and topped with a random
                    // piece.
                    tx=getOriginY()+1;

                    GameObject.game.shiftColumnDown(getOriginX()-2,tx);
                    GameObject.game.spawnRandomPiece(getOriginX()-2,tx);
                    GameObject.game.shiftColumnDown(getOriginX()-3,tx);
                    GameObject.game.spawnRandomPiece(getOriginX()-3,tx);
                    GameObject.game.shiftColumnDown(getOriginX()+1,tx);
                    GameObject.game.spawnRandomPiece(getOriginX()+1,tx);
                    GameObject.game.shiftColumnDown(getOriginX()+2,tx);
                    GameObject.game.spawnRandomPiece(getOriginX()+2,tx);
                    phase=0;
                }
                break;
            case 8:
            case 6:
                if(phase==2) {
                    boolean check=false;
                    // Here tx holds the row and ty the column: state 6 checks the origin column,
                    // state 8 the next one to the right.
                    tx = getOriginY()+1;

                    if (getState2()==6) {
                        ty=getOriginX();
                    } else {
                        ty=getOriginX()+1;
                    }
                    // Only an empty cell (-1) gets a random piece; tx is reused for its returned
                    // tile index to put that tile in phase 8, and the state then steps to 7 or 9,
                    // where onAction waits for the animation.
                    if (GameObject.game.getCell(ty, tx)==-1) {
                        check=true;
                        tx=GameObject.game.spawnRandomPiece(ty,tx);
                        GameObject.game.getTile(tx).setPhase(8);
                    }

                    if (check) {
                        setStateAt(getState2()+1,0);
                    }
                    phase=0;
                }
                break;
        }
    }
}
