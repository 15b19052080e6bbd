package unnamed;

/**
 * A circle body of CollisionSolver: one MotionPredictor with a radius. Positions are 10-bit fixed
 * point (1024 = 1 pixel).
 */
public class Tracker
{
    public MotionPredictor body;
    // Radius; also the half-extent of the box.
    public int radius;
    // Slot in the solver, kept up to date by addCircle and removeCircleAt.
    public int slot;
    // Contact friction in 1024ths (0 keeps the velocity); Monster also uses it as a counter.
    public int phase;
    // A passive tracker neither pushes nor gets pushed by other trackers and bodies.
    public boolean passive;
    // Pulled into the solver's active set together with this one.
    public Tracker linked;
    // Kind tag: 2 monster, 5 lower half of a two-part monster, 6 player piece.
    public int type;
    // The owner (Monster or Player).
    public Object owner;

    private int[] bounds = new int[4];
    private boolean boundsDirty = true;

    public Tracker(MotionPredictor body, int radius)
    {
        this.body = body;
        this.radius = radius;
    }

    /**
     * Returns the shared array {minX, minY, maxX, maxY}. It is recomputed only after invalidate,
     * stop or reportTo.
     */
    public int[] getBounds()
    {
        if(boundsDirty)
        {
            bounds[0] = body.position.vx - radius;
            bounds[1] = body.position.vy - radius;
            bounds[2] = body.position.vx + radius;
            bounds[3] = body.position.vy + radius;
            boundsDirty = false;
        }
        return bounds;
    }

    public void invalidate()
    {
        boundsDirty = true;
    }

    /**
     * Recomputes the box and moves the entry in the index from the old box to the new one.
     */
    public void reportTo(SpatialBitIndex index)
    {
        int oldMinX = bounds[0];
        int oldMinY = bounds[1];
        int oldMaxX = bounds[2];
        int oldMaxY = bounds[3];
        boundsDirty = true;
        getBounds();
        index.move(slot, oldMinX, oldMinY, oldMaxX, oldMaxY, bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Clears the per-step contact bits 0x1, 0x2 and 0x40 and keeps the rest, as Cloth.resetState
     * does for its points.
     */
    public void clearBodyFlags()
    {
        body.flags &= -68;
    }

    // The live position: moving it moves the body.
    public IntVector2 getPosition()
    {
        return body.position;
    }

    // A walking push, added as a force like Cloth.addForceAll.
    public void push(IntVector2 force)
    {
        body.addForce(force);
    }

    /**
     * Buoyancy below the water line lineY, as Cloth.applyBuoyancy does for a whole outline: the
     * lift grows with the share of the box below the line, and the vertical speed shifted right
     * by shift is taken off as drag.
     */
    public void applyBuoyancy(int lineY, int strength, int shift)
    {
        int[] b = getBounds();
        int scale = (int)(((long)(b[3] - lineY) << 10) / (long)(b[3] - b[1]));
        if(scale > 1024)
            scale = 1024;
        if(scale > 0)
        {
            int fy = (int)((long)-strength * scale >> 9);
            fy -= body.position.vy - body.lastPosition.vy >> shift;
            body.addForce(new IntVector2(0, fy));
        }
    }

    /**
     * Halts the body where it is and marks the box for recomputing; used before the position is
     * overwritten.
     */
    public void stop()
    {
        body.lastPosition.copyFrom(body.position);
        boundsDirty = true;
    }
}
