package unnamed;

/**
 * A ViewMapper that carries a boolean fixed at construction.
 */
public class FlaggedNode extends ViewMapper {
    private final boolean flagged;

    public FlaggedNode(ChannelHub owner, boolean flagged) {
        super(owner);
        this.flagged = flagged;
    }
}
