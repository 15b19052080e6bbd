package unnamed;

import java.util.Vector;

/**
 * <p>The <code>PadTracker</code> class turns horizontal and vertical
 * motion values into discrete press and release events for the
 * attached listeners.</p>
 *
 * <p>If instantiated normally, a threshold of 60% is applied, which
 * ignores motion with magnitudes smaller than 60%. To set a different
 * threshold, use the alternative constructor
 * <code>PadTracker(int threshold)</code>. Values less than 1 or
 * greater than 99 are invalid.</p>
 */
public final class PadTracker implements Listener {
    /** The list of event listeners for this tracker. */
    private Vector listeners = null;

    /**
     * Current direction code per axis. 0 means within the threshold.
     */
    private int xState = 0;
    private int yState = 0;

    /** The threshold drift away from origin before an event is fired. */
    private final int threshold;

    /**
     * <p>Creates a tracker with a default threshold of 60%.</p>
     */
    public PadTracker() {
        this(60);
    }

    /**
     * <p>Creates a tracker with the given threshold.</p>
     *
     * @param threshold the threshold in percentage points at which a
     * press event is fired. Values between 1 and 99 are valid.
     */
    public PadTracker(int threshold) {
        if (threshold < 1 || threshold > 99) {
            throw new IllegalArgumentException();
        }

        this.threshold = threshold;
    }

    /**
     * <p>Attaches a listener to the tracker. The tracker may safely be
     * used from multiple threads, including multiple simultaneous
     * attach operations.</p>
     *
     * @param l the listener callback to attach.
     */
    public final void addListener(SelectionListener l) {
        if (l == null) {
            throw new NullPointerException();
        }

        // The list is created on first attach.
        synchronized (this) {
            if (listeners == null) {
                listeners = new Vector(1);
            }
            listeners.addElement(l);
        }
    }

    /**
     * <p>Distributes a press event to all attached listeners.</p>
     *
     * @param e the event to pass on.
     */
    private void firePressed(ButtonEvent e) {
        // Listeners are called while holding the monitor, so addListener from another thread waits
        // until dispatch ends.
        synchronized (this) {
            if (listeners == null) {
                return;
            }

            for (int i = 0; i < listeners.size(); i++) {
                SelectionListener l = (SelectionListener) listeners.elementAt(i);
                l.onSelect(e);
            }
        }
    }

    /**
     * <p>Distributes a release event to all attached listeners.</p>
     *
     * @param e the event to pass on.
     */
    private void fireReleased(ButtonEvent e) {
        synchronized (this) {
            if (listeners == null) {
                return;
            }

            for (int i = 0; i < listeners.size(); i++) {
                SelectionListener l = (SelectionListener) listeners.elementAt(i);
                l.onDeselect(e);
            }
        }
    }

    /**
     * <p>Examines motion data to determine whether events need to be
     * fired.</p>
     */
    public final void onEvent(InputEvent event) {
        int direction;

        direction = 0;
        {
            // Values are scaled to -100..100, so the threshold reads as a percentage. The
            // comparison is strict: with 60, x=-75 gives 3 but x=60 gives 0.
            int x = event.getX(-100, 100);

            if (x < -threshold) {
                direction = 3;
            } else if (x > threshold) {
                direction = 4;
            }

            // A jump straight from one side to the other releases the old direction before
            // pressing the new one. The two axes fire independently, so a diagonal presses both.
            if (direction != xState) {
                if (xState != 0) {
                    fireReleased(new ButtonEvent(event.getSource(), -1, xState));
                }

                xState = direction;

                if (direction != 0) {
                    firePressed(new ButtonEvent(event.getSource(), -1, xState));
                }
            }
        }

        direction = 0;
        {
            int y = event.getY(-100, 100);

            if (y < -threshold) {
                direction = 1;
            } else if (y > threshold) {
                direction = 2;
            }

            if (direction != yState) {
                if (yState != 0) {
                    fireReleased(new ButtonEvent(event.getSource(), -1, yState));
                }

                yState = direction;

                if (direction != 0) {
                    firePressed(new ButtonEvent(event.getSource(), -1, yState));
                }
            }
        }
    }
}
