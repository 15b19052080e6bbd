package unnamed;

/**
 * The Bluetooth link's results, each given true when it failed: the device search, publishing
 * the host's service, the link ready for a level pick, and the connect to a host.
 */
public interface FlagListener {
    public abstract void onSearchDone(boolean failed);

    public abstract void onPublished(boolean failed);

    public abstract void onLinkReady(boolean failed);

    public abstract void onConnected(boolean failed);
}
