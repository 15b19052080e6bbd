/*
 * An entity whose label and readiness are pushed to one ValueListener. setListener replays the
 * current label and readiness at once, so a listener attached late misses nothing. Once ready the
 * owner moves on with takeNextState, or with takeCancelState if a cancel state was set. Each of
 * these detaches the listener and asks the session to switch from this entity to the chosen one.
 */
package unnamed;

public abstract class PendingValue extends Entity {
    private volatile String label;
    private volatile boolean ready;
    private Entity cancelState;
    private Entity nextState;
    private volatile ValueListener listener;

    PendingValue(DeviceSession session) {
        super(2, session);
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * The listener runs while this object's lock is held.
     */
    synchronized void labelChanged(String nextLabel) {
        this.label = nextLabel;
        if (null != this.listener) {
            this.listener.onValueChanged(this, nextLabel);
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Listeners hear only of becoming ready; setting false notifies no one.
     */
    synchronized final void setReady(boolean ready) {
        this.ready = ready;
        if (this.listener != null && ready) {
            this.listener.onReady(this);
        }
    }

    public boolean hasCancelState() {
        if (this.cancelState != null) {
            return true;
        }
        return false;
    }

    final void setCancelState(Entity cancelState) {
        this.cancelState = cancelState;
    }

    /**
     * Detaches the listener before handing cancelState to the owner. Throws if it was never set.
     */
    public synchronized Entity takeCancelState() {
        if (hasCancelState()) {
            setListener(null);
            return getSession().setState(this, this.cancelState);
        }
        throw new IllegalStateException();
    }

    final void setNextState(Entity nextState) {
        this.nextState = nextState;
    }

    /**
     * Needs readiness, not a cancel state. Unlike takeCancelState it is not synchronized.
     */
    public Entity takeNextState() {
        if (!isReady()) {
            throw new IllegalStateException();
        }
        setListener(null);
        return getSession().setState(this, this.nextState);
    }

    /**
     * A null listener just detaches; any other one gets the current label, and onReady if already
     * ready.
     */
    public synchronized void setListener(ValueListener listener) {
        this.listener = listener;
        if (null != listener) {
            listener.onValueChanged(this, this.label);
            if (this.ready) {
                listener.onReady(this);
            }
        }
    }
}
