/*
 * A ViewMapper over a ChannelHub source that also keeps a flag fixed at construction.
 */
package unnamed;

public class FlaggedNode extends ViewMapper {
    private final boolean flagged;

    public FlaggedNode(ChannelHub source, boolean flagged) {
        super(source);
        this.flagged = flagged;
    }
}
