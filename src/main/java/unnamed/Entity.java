/*
 * Abstract base storing an id and its owning DeviceSession, with a package-only name setter and an
 * empty onAttached hook for subclasses.
 */
package unnamed;

public abstract class Entity {
    private int id;
    private DeviceSession owner;
    private String name = null;

    protected Entity(int id, DeviceSession owner) {
        this.id = id;
        this.owner = owner;
    }

    public int getId() {
        return this.id;
    }

    protected DeviceSession getSession() {
        return this.owner;
    }

    protected void onAttached() {}

    final void setName(String name) {
        this.name = name;
    }
}
