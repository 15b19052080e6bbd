package unnamed;

/**
 * Event raised by a {@link ChannelHub}; also provides integer range-mapping helpers.
 */
public class ViewMapper {
    protected final ChannelHub source;

    public ViewMapper(ChannelHub source) {
        super();
        this.source = source;
    }

    public ChannelHub getSource() {
        return this.source;
    }

    /**
     * Linear interpolate a value from one range to another with inexpensive clamping. 
     *
     * @param x the x value to interpolate
     * @param x0 the bottom of the source range
     * @param x1 the top of the source range
     * @param y0 the bottom of the destination range
     * @param y1 the top of the destination range
     * @return a new value in the destination range
     */
    protected static int clampMap(int x, int x0, int x1, int y0, int y1) {
        // clamp input range
        if (x < x0) x = x0;
        else if (x > x1) x = x1;
        // interpolate source range
        x = y0 + roundToInt(((float) (x - x0)) / (x1 - x0) * (y1 - y0));
        // clamp output range
        if (x < y0) x = y0;
        else if (x > y1) x = y1;

        // The result lies in [y0, y1] when y0 <= y1. For example, clampMap(5, 0, 10, 0, 100) is
        // 50, and 15 maps to 100. With x0 == x1 the float division is 0/0, which rounds to 0 and
        // yields y0.
        return x;
    }


    /**
     * Round to the nearest integer.
     *
     * @param v the floating point value
     * @return v rounded to nearest integer
     */
    protected static int roundToInt(float v) {
        // Halves round up: 2.5 gives 3 and -2.5 gives -2. The sum is computed in double.
        return (int) Math.floor(v + 0.5);
    }
}
