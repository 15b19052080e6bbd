package unnamed;

public class Shape
{
    public IntVector2[] vertices;
    public IntVector2 offset;
    
    private IntVector2[] children;
    public int childCount;
    
    public int[] bounds; // xmin, ymin, xmax, ymax
    
    private int[] worldBounds; // x1, y1, x2, y2
    
    private CollisionSolver world;
    
    // Id of this shape in the world's cluster grid.
    public int slot;
    
    /**
     * 
     * @param vertices Local space vertices. No offset required.
     * @param position Body-space offset.
     */
    public Shape(CollisionSolver worldController, IntVector2[] vertices, IntVector2 position)
    {
        world = worldController;
        this.vertices = vertices;
        offset = position;
        
        childCount = 0;
        bounds = new int[4];
        worldBounds = new int[4];
        
        // Start inverted so the first vertex sets both ends; with no vertices the box stays
        // inverted.
        bounds[1] = Integer.MAX_VALUE;
        bounds[0] = Integer.MAX_VALUE;
        
        bounds[3] = Integer.MIN_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        
        for (int i = 0; i < this.vertices.length; ++i)
        {
            if (this.vertices[i].vx < bounds[0])
                bounds[0] = this.vertices[i].vx;
            if (this.vertices[i].vx > bounds[2])
                bounds[2] = this.vertices[i].vx;
            
            if (this.vertices[i].vy < bounds[1])
                bounds[1] = this.vertices[i].vy;
            if (this.vertices[i].vy > bounds[3])
                bounds[3] = this.vertices[i].vy;
        }
    }
    
    /**
     * Returns the internal array, overwritten by the next call.
     */
    public int[] computeWorldBounds()
    {
        worldBounds[0] = bounds[0] + offset.vx;
        worldBounds[1] = bounds[1] + offset.vy;
        
        worldBounds[2] = bounds[2] + offset.vx;
        worldBounds[3] = bounds[3] + offset.vy;
        
        return worldBounds;
    }
    
    public void applyTransform(IntVector2 t)
    {
        // Children are shared points, moved in place along with the shape.
        for (int i = 0; i < childCount; ++i)
            children[i].add(t);
        
        // Copy the old offset before add mutates it in place, so the grid gets both the old and
        // the new box.
        IntVector2 aligned = new IntVector2(offset);
        
        offset.add(t);
        
        if (world.clusterGrid != null)
        {
            world.clusterGrid.move(slot,
                    bounds[0] + aligned.vx, bounds[1] + aligned.vy, bounds[2] + aligned.vx, bounds[3] + aligned.vy,
                    bounds[0] + offset.vx, bounds[1] + offset.vy, bounds[2] + offset.vx, bounds[3] + offset.vy);
        }
    }
    
    public void transformBy(IntVector2 v)
    {
        applyTransform(v.difference(offset));
    }
    
    public void addChild(IntVector2 v)
    {
        // Starts at 8 and doubles when full.
        if (children == null)
            children = new IntVector2[8];
        else if (childCount == children.length)
        {
            IntVector2[] temp = new IntVector2[childCount << 1];
            System.arraycopy(children, 0, temp, 0, childCount);
            
            children = temp;
        }
        
        children[childCount++] = v;
    }
    
    /**
     * Removes children marked by vx == Integer.MAX_VALUE by moving the last one into the gap;
     * order is not kept.
     */
    public void pruneChildren()
    {
        for (int i = 0; i < childCount; ++i)
        {
            if (children[i].vx == Integer.MAX_VALUE)
            {
                --childCount;
                children[i] = null;
                
                if (i != childCount)
                {
                    children[i] = children[childCount];
                    children[childCount] = null;
                }
                
                // Recheck this slot, which now holds the moved child.
                --i;
            }
        }
    }
}
