package unnamed;

/**
 * Joystick motion reported by a {@link ChannelHub}. The raw axes run from -127 to 127.
 */
public final class InputEvent extends ViewMapper {
    private static final int RAW_MIN = -127;
    private static final int RAW_MAX = 127;

    private final int code;
    private final int x, y;
    private final int dx, dy;
    private final int pressure;
    private final int timestamp;

    public InputEvent(ChannelHub source, int code, int x, int y, int dx, int dy, int pressure, int timestamp) {
        super(source);
        this.code = code;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.pressure = pressure;
        this.timestamp = timestamp;
    }

    /** The horizontal axis scaled into [min, max]. */
    public int getX(int min, int max) {
        return clampMap(this.x, RAW_MIN, RAW_MAX, min, max);
    }

    /** The vertical axis scaled into [min, max]. */
    public int getY(int min, int max) {
        return clampMap(this.y, RAW_MIN, RAW_MAX, min, max);
    }
}
