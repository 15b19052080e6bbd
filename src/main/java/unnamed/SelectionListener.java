package unnamed;

/**
 * Receives presses and releases from a ChannelHub's buttons or a PadTracker.
 */
public interface SelectionListener {
    public void onSelect(ButtonEvent event);

    public void onDeselect(ButtonEvent event);
}
