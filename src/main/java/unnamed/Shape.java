package unnamed;

public class Shape
{
    public IntVector2[] vertices;
    public IntVector2 offset;
    
    private IntVector2[] attachedPoints;
    public int attachedCount;
    
    public int[] bounds; // xmin, ymin, xmax, ymax
    
    private int[] worldBounds; // x1, y1, x2, y2
    
    private CollisionSolver physics;
    
    // Id of this shape in the physics cluster grid.
    public int slot;
    
    /**
     * 
     * @param vertices Local space vertices. No offset required.
     * @param position Body-space offset.
     */
    public Shape(CollisionSolver physics, IntVector2[] vertices, IntVector2 position)
    {
        this.physics = physics;
        this.vertices = vertices;
        offset = position;
        
        attachedCount = 0;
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
    
    public void translate(IntVector2 t)
    {
        // Attached points are shared points, moved in place along with the shape.
        for (int i = 0; i < attachedCount; ++i)
            attachedPoints[i].add(t);
        
        // Copy the old offset before add mutates it in place, so the grid gets both the old and
        // the new box.
        IntVector2 oldOffset = new IntVector2(offset);
        
        offset.add(t);
        
        if (physics.clusterGrid != null)
        {
            physics.clusterGrid.move(slot,
                    bounds[0] + oldOffset.vx, bounds[1] + oldOffset.vy, bounds[2] + oldOffset.vx, bounds[3] + oldOffset.vy,
                    bounds[0] + offset.vx, bounds[1] + offset.vy, bounds[2] + offset.vx, bounds[3] + offset.vy);
        }
    }
    
    public void moveTo(IntVector2 v)
    {
        translate(v.difference(offset));
    }
    
    public void attachPoint(IntVector2 v)
    {
        // Starts at 8 and doubles when full.
        if (attachedPoints == null)
            attachedPoints = new IntVector2[8];
        else if (attachedCount == attachedPoints.length)
        {
            IntVector2[] temp = new IntVector2[attachedCount << 1];
            System.arraycopy(attachedPoints, 0, temp, 0, attachedCount);
            
            attachedPoints = temp;
        }
        
        attachedPoints[attachedCount++] = v;
    }
    
    /**
     * Removes attached points marked by vx == Integer.MAX_VALUE by moving the last one into the gap;
     * order is not kept.
     */
    public void pruneAttachedPoints()
    {
        for (int i = 0; i < attachedCount; ++i)
        {
            if (attachedPoints[i].vx == Integer.MAX_VALUE)
            {
                --attachedCount;
                attachedPoints[i] = null;
                
                if (i != attachedCount)
                {
                    attachedPoints[i] = attachedPoints[attachedCount];
                    attachedPoints[attachedCount] = null;
                }
                
                // Recheck this slot, which now holds the moved point.
                --i;
            }
        }
    }
}
