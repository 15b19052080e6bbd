package unnamed;

/**
 * Controller information as last reported by the controller (an info frame's payload, kept as
 * sent). The hub holds the latest one: {@link ChannelHub#getState()}.
 */
public final class TableInfo {
    private final byte[] data;

    TableInfo(byte[] data) {
        this.data = data;
    }
}
