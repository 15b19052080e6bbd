/*
 * Callback that is handed each new label string.
 */
package unnamed;

public interface LabelListener {
    public abstract void labelChanged(String nextLabel);
}
