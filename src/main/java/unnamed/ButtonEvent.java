package unnamed;

/**
 * A press or release: a controller button (type = its code) or a stick direction made by
 * PadTracker (code -1; type 1 up, 2 down, 3 left, 4 right).
 */
public final class ButtonEvent extends ViewMapper {
    private final int code;
    private final int type;

    public ButtonEvent(ChannelHub source, int code) {
        this(source, code, code);
    }

    public ButtonEvent(ChannelHub source, int code, int type) {
        super(source);
        this.code = code;
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
