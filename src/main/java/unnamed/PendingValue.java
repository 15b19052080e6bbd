package unnamed;

/**
 * Label and readiness can be set from another thread. The volatile fields allow unlocked reads,
 * and the setters notify under the lock.
 */
public abstract class PendingValue extends Entity {
    private volatile String label;
    private volatile boolean ready;
    private Entity first;
    private Entity second;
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

    synchronized final void setReady(boolean ready) {
        this.ready = ready;
        if (this.listener != null && ready) {
            this.listener.onReady(this);
        }
    }

    public boolean hasFirst() {
        if (this.first != null) {
            return true;
        }
        return false;
    }

    final void setFirst(Entity first) {
        this.first = first;
    }

    /**
     * Detaches the listener before handing first to the owner. Throws if first was never set.
     */
    public synchronized Entity takeFirst() {
        if (hasFirst()) {
            setListener((ValueListener) null);
            return getSession().setState(this, this.first);
        }
        throw new IllegalStateException();
    }

    final void setSecond(Entity second) {
        this.second = second;
    }

    /**
     * Needs readiness, not first. Unlike takeFirst it is not synchronized.
     */
    public Entity takeSecond() {
        if (!isReady()) {
            throw new IllegalStateException();
        }
        setListener((ValueListener) null);
        return getSession().setState(this, this.second);
    }

    /**
     * Replays the current label, and onReady if already ready, so a late listener misses neither.
     * Passing null only detaches.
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
