/*
 * Declares one overloaded visit callback for each of three node types.
 */
package unnamed;

public interface Visitor
{
    public void visit(ViewMapper mapper);
    public void visit(FlaggedNode node);
    public void visit(PlatformTile tile);
}
