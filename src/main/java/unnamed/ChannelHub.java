/*
 * Keeps three listener lists and fans connection events out to them, while a Message worker
 * started by start runs the link. listenerLock guards the lists and is held through each whole
 * dispatch, and stateLock serializes start and stop. stop and fireFinished share unexpectedEnd:
 * stop clears it, and fireFinished reports it and then sets it back to true. Listeners may be
 * added at any time, and every fire method does nothing while enabled is false or its list is
 * still null.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Connection endpoint that keeps listener lists and fans incoming events out
 * to them. The connection itself is run by a worker started from
 * {@link #start(Transport)}.
 * <p>
 * The {@code mode} passed to the constructor must be 1 or 2.
 */
public final class ChannelHub {
    /**
     * Java monitors are reentrant, so a listener that adds a listener during its callback does not
     * block, and because the loops re-read size() on each pass, the new listener is visited in the
     * same dispatch.
     */
    private final Object listenerLock = new Object();
    private final Object stateLock = new Object();

    /**
     * Each list stays null until its first add, and the fire methods return early on null.
     */
    private Vector eventListeners = null;
    private Vector buttonListeners = null;
    private Vector motionListeners = null;

    private volatile boolean enabled = true;
    private int mode;
    private TableInfo state;
    private Message worker = null;
    /**
     * Stays true unless stop clears it, so a finish that stop did not request is reported as
     * unexpected.
     */
    private boolean unexpectedEnd = true;

    public ChannelHub(int mode) {
        // Only 1 and 2 pass; for example, mode 0 or 3 throws before any field is set.
        if ((mode != 1) && (mode != 2))
            throw new IllegalArgumentException();
        this.mode = mode;
    }

    public final TableInfo getState() {
        return this.state;
    }

    protected final void setState(TableInfo st) {
        this.state = st;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void addEventListener(Visitor l) {
        // Null is rejected before locking, so the lists never hold null and the fire loops can
        // call each element without checking.
        if (l == null) throw new NullPointerException();
        synchronized (this.listenerLock) {
            if (this.eventListeners == null)
                this.eventListeners = new Vector(1);
            this.eventListeners.addElement(l);
        }
    }

    public final void addButtonListener(SelectionListener l) {
        if (l == null) throw new NullPointerException();
        synchronized (this.listenerLock) {
            if (this.buttonListeners == null)
                this.buttonListeners = new Vector(1);
            this.buttonListeners.addElement(l);
        }
    }

    public final void addMotionListener(Listener l) {
        if (l == null) throw new NullPointerException();
        synchronized (this.listenerLock) {
            if (this.motionListeners == null)
                this.motionListeners = new Vector(1);
            this.motionListeners.addElement(l);
        }
    }

    protected final void fireButtonPressed(int code) {
        synchronized (this.listenerLock) {
            if ((!this.enabled) || (this.buttonListeners == null)) return;
            // One event object is built and shared by every listener in this dispatch.
            ButtonEvent evt = new ButtonEvent(this, code);
            for (int i = 0; i < this.buttonListeners.size(); ++i) {
                SelectionListener l = (SelectionListener) this.buttonListeners.elementAt(i);
                l.onSelect(evt);
            }
        }
    }

    protected final void fireButtonReleased(int code) {
        synchronized (this.listenerLock) {
            if ((!this.enabled) || (this.buttonListeners == null)) return;
            ButtonEvent evt = new ButtonEvent(this, code);
            for (int i = 0; i < this.buttonListeners.size(); ++i) {
                SelectionListener l = (SelectionListener) this.buttonListeners.elementAt(i);
                l.onDeselect(evt);
            }
        }
    }

    protected final void fireMotion(int code, int x, int y, int dx, int dy, int pressure, int timestamp) {
        synchronized (this.listenerLock) {
            if ((!this.enabled) || (this.motionListeners == null)) return;
            InputEvent evt = new InputEvent(this, code, x, y, dx, dy, pressure, timestamp);
            for (int i = 0; i < this.motionListeners.size(); ++i) {
                Listener l = (Listener) this.motionListeners.elementAt(i);
                l.onEvent(evt);
            }
        }
    }

    protected final void fireGesture(int x, int y, int w, int h) {
        synchronized (this.listenerLock) {
            if ((!this.enabled) || (this.eventListeners == null)) return;
            PlatformTile evt = new PlatformTile(this, x, y, w, h);
            for (int i = 0; i < this.eventListeners.size(); ++i) {
                Visitor l = (Visitor) this.eventListeners.elementAt(i);
                l.visit(evt);
            }
        }
    }

    protected final void fireStateChanged(TableInfo st) {
        synchronized (this.listenerLock) {
            if ((!this.enabled) || (this.eventListeners == null)) return;
            ViewMapper evt = new ViewMapper(this);
            for (int i = 0; i < this.eventListeners.size(); ++i) {
                Visitor l = (Visitor) this.eventListeners.elementAt(i);
                l.visit(evt);
            }
        }
    }

    protected final void fireFinished() {
        synchronized (this.listenerLock) {
            if ((!this.enabled) || (this.eventListeners == null)) return;
            // The event carries unexpectedEnd, which stop() clears before interrupting the worker.
            FlaggedNode evt = new FlaggedNode(this, this.unexpectedEnd);
            for (int i = 0; i < this.eventListeners.size(); ++i) {
                Visitor l = (Visitor) this.eventListeners.elementAt(i);
                l.visit(evt);
            }
        }
        // This line runs only after a dispatch, because the early return above leaves the flag as
        // it was.
        this.unexpectedEnd = true; // reset flag for next run
    }

    public final boolean isRunning() {
        // The worker is read into a local once, so the null check and isAlive act on the same
        // object even if start replaces the field.
        Message w = this.worker;
        return ((w != null) && w.isAlive());
    }

    public final void start(Transport t) throws IOException {
        synchronized (this.stateLock) {
            // The running check comes before the null check, so a null transport on a running hub
            // gets IllegalStateException.
            if (this.isRunning()) throw new IllegalStateException();
            if (t == null) throw new NullPointerException();

            Message w = new Message(this, t);
            // The worker is stored before it starts, so isRunning and stop can see it as soon as
            // it is alive.
            this.worker = w;
            w.start();
            try {
                // Waits with no timeout until the worker has opened the transport or failed to, so
                // start returns while the link runs and stop can then take the lock. An interrupt
                // here is printed and the result is still checked.
                w.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only SecurityException and IOException are rethrown as they are; any other error
            // falls through to the isOk check below, which throws a plain IOException.
            Throwable err = w.getError();
            if (err != null) {
                if (err instanceof SecurityException)
                    throw (SecurityException) err;
                else if (err instanceof IOException)
                    throw (IOException) err;
            }
            if (!w.isOk()) throw new IOException();
        }
    }

    public final void stop() throws IOException {
        synchronized (this.stateLock) {
            // Stopping an idle hub returns at once and leaves unexpectedEnd untouched.
            if (!this.isRunning()) return;
            // The flag is cleared before the interrupt, so the worker cannot finish before the
            // flag shows a requested end.
            this.unexpectedEnd = false;
            Message w = this.worker;
            w.interrupt();
            try {
                // Waits at most 5000 ms. If the worker is still alive after that, stop returns
                // anyway and isRunning stays true, and an interrupt during the wait is swallowed.
                w.join(5000L);
            }
            catch (InterruptedException e) {
            }
            return;
        }
    }
}
