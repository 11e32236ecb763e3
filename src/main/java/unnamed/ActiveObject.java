/*
 * Keeps an active flag in bit 0 of flags; setActive sets or clears it, then calls the subclass's
 * onStateChanged.
 */
package unnamed;

public abstract class ActiveObject extends GameThread {

    private int flags = 0;

    public final boolean isActive(int type) {
        return (flags & 1) > 0;
    }

    public final void setActive(boolean active) {
        if (active) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
        onStateChanged();
    }

    public abstract void resumeSounds();

    public abstract void pauseSounds();

    public abstract void onStateChanged();
}
