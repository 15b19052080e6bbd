package unnamed;

/**
 * Script node that offers a list of labels (id 1). The chosen index is acted on by childAt;
 * resolveNext goes back to the node set with setNext.
 */
public abstract class Branch extends Entity {
    private String[] labels = null;
    private Entity next = null;

    Branch(DeviceSession session) {
        super(1, session);
    }

    /** Null until the first setLabels. */
    public String[] getLabels() {
        return this.labels;
    }

    final void setLabels(String[] labels) {
        this.labels = labels;
    }

    final void setNext(Entity next) {
        this.next = next;
    }

    public abstract Entity childAt(int idx);

    public Entity resolveNext() {
        return getSession().setState(this, this.next);
    }
}
