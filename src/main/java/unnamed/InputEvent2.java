package unnamed;

/**
 * A press or release: a controller button (type = its code) or a stick direction made by
 * PadTracker (code -1; type 1 up, 2 down, 3 left, 4 right).
 */
public final class InputEvent2 extends ViewMapper {
    private final int code;
    private final int type;

    public InputEvent2(ChannelHub source, int code) {
        this(source, code, code);
    }

    public InputEvent2(ChannelHub source, int code, int type) {
        super(source);
        this.code = code;
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
