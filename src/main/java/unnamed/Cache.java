package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Search for controllers nearby.
 */
public interface Cache {
    /**
     * Runs a search and returns when it has ended, telling the listener of its progress.
     */
    public void search(LabelListener listener) throws IOException;

    /**
     * The controllers the last search found, as Transports.
     */
    public Vector getFound();

    /**
     * Ends a running search early (the cancel task's call); isRunning turns false once it has
     * ended.
     */
    public void cancel() throws IOException;

    public boolean isRunning();
}
