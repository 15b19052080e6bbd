package unnamed;

/**
 * Receives presses and releases from a ChannelHub's buttons or a PadTracker.
 */
public interface SelectionListener {
    public void onSelect(InputEvent2 event);

    public void onDeselect(InputEvent2 event);
}
