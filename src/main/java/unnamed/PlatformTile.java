/*
 * A ViewMapper for the given controller that also keeps the four edges of a rectangle, fixed at
 * construction.
 */
package unnamed;

public final class PlatformTile extends ViewMapper {
    private final int left, top;
    private final int right, bottom;

    public PlatformTile(ChannelHub controller,
            int left, int top, int right, int bottom) {
        super(controller);

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
