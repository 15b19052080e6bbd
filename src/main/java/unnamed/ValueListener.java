/*
 * Receives a PendingValue's label changes and its readiness.
 */
package unnamed;

public interface ValueListener {
    public abstract void onValueChanged(PendingValue source, String nextLabel);

    public abstract void onReady(PendingValue source);
}
