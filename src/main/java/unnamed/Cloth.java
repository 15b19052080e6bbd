/*
 * Models a closed polygon of MotionPredictor points held together by Constraint objects, in 10-bit
 * fixed point where 1024 becomes one pixel when drawn. The add methods first collect points and
 * constraints in Vectors. finalizeArrays then moves them into the points and solvers arrays and,
 * depending on flag bits set in the constructor, records rest area and perimeter, sizes the
 * activeSolvers array, makes lagging copies for drawing and stores a target centroid. Anything
 * added after that is turned into the constraints, pointRefs and neighbors arrays by freezeLists,
 * which then sets the Vectors to null. Per-step methods update points, solve constraints, restore
 * area and apply forces; bounds and centroid caches must be invalidated after points move.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Cloth {

    private IntVector2 contactCenterCache;
    public MotionPredictor[] prevPoints;
    private IntVector2 targetCentroid;
    private boolean boundsDirty = true;
    public int restArea;
    public Cloth[] neighbors;
    /**
     * Bit set: 0x1 is set by setSticky and 0x2 by setRigid, 0x4 enables rest-area tracking, 0x8
     * the activeSolvers array, 0x40 lagging copies for drawing and 0x80 centroid targeting. relax
     * sets 0x20 when a solver reports true, and nothing here clears it.
     */
    public int flags;
    public int restPerimeter;
    /**
     * Axis-aligned box as minX, minY, maxX, maxY, refilled by getBounds only while boundsDirty is
     * set.
     */
    private int[] bounds = new int[4];
    public MotionPredictor[] pointRefs;
    /**
     * Read as bit 0x2 by getContactCenter and as bits 0x4 with 0x8 by relax; resetState zeroes it.
     */
    public int stateBits;
    public int bendStrength;
    /**
     * Staging list: points added before finalizeArrays become points, those added after it become
     * pointRefs through freezeLists; constraintList works the same way for solvers and
     * constraints.
     */
    public Vector pointBuffer = new Vector();
    public int friction;
    public MotionPredictor[] points;
    public Constraint[] solvers;
    public Constraint[] constraints;
    /**
     * Key this cloth passes to SpatialBitIndex.move from reportTo.
     */
    public int slot;
    public Constraint[] activeSolvers;
    public int type = 0;
    public Vector neighborList = new Vector();
    public int activeCount;
    public int iterations;
    public Vector constraintList = new Vector();
    public Object owner;
    private IntVector2 centroidCache;

    /**
     * Maps the booleans onto flags bits that finalizeArrays and stretchToRest read later; friction
     * starts at 1024, which is 1.0 in this fixed-point scale, and relax makes one pass by default.
     */
    public Cloth(int bendStrength, boolean trackRestArea, boolean hasActiveSolvers, boolean hasCentroidTarget, boolean hasPreviousPositions) {
        this.bendStrength = bendStrength;
        this.flags = 0;
        if (trackRestArea) {
            this.flags |= 0x4;
        }
        if (hasActiveSolvers) {
            this.flags |= 0x8;
        }
        if (hasPreviousPositions) {
            this.flags |= 0x40;
        }
        if (hasCentroidTarget) {
            this.flags |= 0x80;
        }
        this.friction = 1024;
        this.iterations = 1;
    }

    public void setRigid(boolean rigid) {
        if (rigid) {
            this.flags |= 0x2;
        } else {
            this.flags &= ~0x2;
        }
    }

    public void setSticky(boolean sticky) {
        if (sticky) {
            this.flags |= 0x1;
        } else {
            this.flags &= ~0x1;
        }
    }

    /**
     * Recomputes the box from points only when dirty, then returns the same shared array.
     * updateNodes does not set the dirty flag, so callers use invalidateBounds or reportTo after
     * points move. With no points the box stays at MAX_VALUE/MIN_VALUE.
     */
    public int[] getBounds() {
        if (this.boundsDirty) {
            this.bounds[0] = this.bounds[1] = Integer.MAX_VALUE;
            this.bounds[2] = this.bounds[3] = Integer.MIN_VALUE;
            int n = this.points.length;
            int i = 0;
            while (i < n) {
                IntVector2 p = this.points[i].position;
                if (p.vx < this.bounds[0]) {
                    this.bounds[0] = p.vx;
                }
                if (p.vx > this.bounds[2]) {
                    this.bounds[2] = p.vx;
                }
                if (p.vy < this.bounds[1]) {
                    this.bounds[1] = p.vy;
                }
                if (p.vy > this.bounds[3]) {
                    this.bounds[3] = p.vy;
                }
                i++;
            }
            this.boundsDirty = false;
        }
        return this.bounds;
    }

    /**
     * Each position gets its own MotionPredictor with the same mass, appended in order; the ring
     * and span builders pair points by this index order.
     */
    public void addPoints(IntVector2[] positions, int mass) {
        int i = 0;
        while (i < positions.length) {
            this.pointBuffer.addElement(new MotionPredictor(positions[i], mass));
            i++;
        }
    }

    /**
     * Before finalizeArrays the constraint ends up in solvers, after it in constraints via
     * freezeLists; addRelation does exactly the same.
     */
    public void addConstraint(Constraint constraint) {
        this.constraintList.addElement(constraint);
    }

    /**
     * Capacity equals the point count, fixed in finalizeArrays when flag 0x8 is set; returns false
     * once full instead of growing.
     */
    public boolean tryAddSolver(Constraint constraint) {
        if (this.activeCount == this.activeSolvers.length) {
            return false;
        }
        this.activeSolvers[this.activeCount++] = constraint;
        return true;
    }

    public void addRelation(Constraint relation) {
        this.constraintList.addElement(relation);
    }

    public void addPoint(MotionPredictor point) {
        // Stores the given instance itself, unlike addPoints, which creates new ones.
        this.pointBuffer.addElement(point);
    }

    public void addNeighbor(Cloth neighbor) {
        // Vector.contains compares with equals, so a neighbour is stored once; null is ignored.
        if (neighbor != null && !this.neighborList.contains(neighbor)) {
            this.neighborList.addElement(neighbor);
        }
    }

    public void resetState() {
        this.stateBits = 0;
        int i = 0;
        int n = this.points.length;
        while (i < n) {
            // -68 is ~0x43, so this clears bits 0x1, 0x2 and 0x40 on every point and keeps the
            // rest.
            this.points[i].flags &= -68;
            i++;
        }
    }

    /**
     * Treats the buffer as pairs (2i, 2i+1): spokes join each pair, and ring links join 2i+1 to
     * the next pair's first point, wrapping to 0. Six points give spokes 0-1, 2-3, 4-5 and ring
     * 1-2, 3-4, 5-0. Five points give spokes 0-1, 2-3 and ring 1-2, 3-4, and the odd tail adds 4-0
     * with the spoke settings.
     */
    public void addRingConstraints(int spokeStiffness, int ringStiffness, int spokeTension, int ringTension) {
        int n = this.pointBuffer.size();
        int half = n >> 1;
        int i = 0;
        while (i < half) {
            this.addConstraint(new Constraint((MotionPredictor) this.pointBuffer.elementAt(2 * i), (MotionPredictor) this.pointBuffer.elementAt(2 * i + 1), spokeStiffness, spokeTension, -1));
            i++;
        }
        i = 0;
        while (i < half) {
            int next = 2 * (i + 1);
            if (next >= n) {
                next = 0;
            }
            this.addConstraint(new Constraint((MotionPredictor) this.pointBuffer.elementAt(2 * i + 1), (MotionPredictor) this.pointBuffer.elementAt(next), ringStiffness, ringTension, -1));
            i++;
        }
        if ((n & 1) != 0) {
            this.addConstraint(new Constraint((MotionPredictor) this.pointBuffer.elementAt(n - 1), (MotionPredictor) this.pointBuffer.elementAt(0), spokeStiffness, spokeTension, -1));
        }
    }

    /**
     * Joins each point in the first half to the one half the list further on: six points give 0-3,
     * 1-4, 2-5, and with an odd count the last point stays unjoined.
     */
    public void addSpanConstraints(int stiffness, int tension) {
        int i = 0;
        int n = this.pointBuffer.size() >> 1;
        while (i < n) {
            this.addConstraint(new Constraint((MotionPredictor) this.pointBuffer.elementAt(i), (MotionPredictor) this.pointBuffer.elementAt(n + i), stiffness, tension, -1));
            i++;
        }
    }

    /**
     * Empties both staging lists, so it runs once all points and structural constraints are in;
     * the area, copy and centroid steps below need points already filled.
     */
    public void finalizeArrays() {
        this.points = new MotionPredictor[this.pointBuffer.size()];
        int i = 0;
        while (i < this.points.length) {
            this.points[i] = (MotionPredictor) this.pointBuffer.elementAt(i);
            i++;
        }
        this.pointBuffer.removeAllElements();
        this.solvers = new Constraint[this.constraintList.size()];
        i = 0;
        while (i < this.solvers.length) {
            this.solvers[i] = (Constraint) this.constraintList.elementAt(i);
            i++;
        }
        this.constraintList.removeAllElements();
        if ((this.flags & 0x4) != 0) {
            // Stored as a magnitude so winding order does not matter; stretchToRest compares it
            // against the absolute current area.
            this.restArea = this.signedArea();
            if (this.restArea < 0) {
                this.restArea = -this.restArea;
            }
            this.restPerimeter = this.perimeter();
        }
        if ((this.flags & 0x8) != 0) {
            // One slot per point bounds how many solvers tryAddSolver accepts.
            this.activeSolvers = new Constraint[this.points.length];
            this.activeCount = 0;
        }
        if ((this.flags & 0x40) != 0) {
            this.prevPoints = new MotionPredictor[this.points.length];
            int i2 = 0;
            while (i2 < this.prevPoints.length) {
                // A mass of Integer.MAX_VALUE marks these copies, and addVelocityAll skips such
                // points.
                this.prevPoints[i2] = new MotionPredictor(new IntVector2(this.points[i2].position), Integer.MAX_VALUE);
                i2++;
            }
        }
        if ((this.flags & 0x80) != 0) {
            // Mean of the starting positions; relax shifts the whole shape back to it whenever it
            // finishes without a solver reporting true.
            this.targetCentroid = new IntVector2();
            int i3 = 0;
            while (i3 < this.points.length) {
                this.targetCentroid.add(this.points[i3].position);
                i3++;
            }
            this.targetCentroid.divide(this.points.length);
        }
    }

    /**
     * Turns the staging lists into arrays and sets the lists to null, so the Vector-based add
     * methods must not be called afterwards. An empty list leaves its array null; updateNodes
     * checks pointRefs for that, while addForceToNodes and removeFinished expect their arrays to
     * be present.
     */
    public void freezeLists() {
        int i;
        int n = this.constraintList.size();
        if (n == 0) {
            this.constraints = null;
        } else {
            this.constraints = new Constraint[n];
            for (i = 0; i < n; ++i) {
                this.constraints[i] = (Constraint) this.constraintList.elementAt(i);
            }
            this.constraintList.removeAllElements();
        }
        this.constraintList = null;
        n = this.pointBuffer.size();
        if (n == 0) {
            this.pointRefs = null;
        } else {
            this.pointRefs = new MotionPredictor[n];
            for (i = 0; i < n; ++i) {
                this.pointRefs[i] = (MotionPredictor) this.pointBuffer.elementAt(i);
            }
            this.pointBuffer.removeAllElements();
        }
        this.pointBuffer = null;
        n = this.neighborList.size();
        if (n == 0) {
            this.neighbors = null;
        } else {
            this.neighbors = new Cloth[n];
            i = 0;
            while (i < n) {
                this.neighbors[i] = (Cloth) this.neighborList.elementAt(i);
                i += 1;
            }
            this.neighborList.removeAllElements();
        }
        this.neighborList = null;
    }

    /**
     * Draws from the lagging copies when they exist, so the outline only changes when
     * refreshPrevious catches up.
     */
    public MotionPredictor[] getRenderPoints() {
        if (this.prevPoints != null) {
            return this.prevPoints;
        }
        return this.points;
    }

    public void refreshPrevious() {
        int i;
        if (this.prevPoints == null) {
            return;
        }
        boolean dirty = false;
        i = 0;
        while (i < this.points.length) {
            // Compares whole-pixel coordinates (>>10). Copies are refreshed only when some point
            // is two or more pixels off on an axis: vx 5120 against 3072 gives dx 2 and triggers a
            // full copy, while a one-pixel difference leaves every copy as is.
            int dx = (this.points[i].position.vx >> 10) - (this.prevPoints[i].position.vx >> 10);
            int dy = (this.points[i].position.vy >> 10) - (this.prevPoints[i].position.vy >> 10);
            if (dx < -1 || dx > 1 || dy < -1 || dy > 1) {
                dirty = true;
                break;
            }
            ++i;
        }
        if (!dirty) {
            return;
        }
        // All points are copied, not only the one that moved, so every copy comes from the same
        // step.
        i = 0;
        while (i < this.points.length) {
            this.prevPoints[i].position.vx = this.points[i].position.vx;
            this.prevPoints[i].position.vy = this.points[i].position.vy;
            ++i;
        }
    }

    public boolean hasActiveSolvers() {
        return this.activeCount != 0;
    }

    public boolean hasLinkedSolver() {
        int i = 0;
        // Scans only the first activeCount slots and returns as soon as one solver has an anchor.
        while (i < this.activeCount) {
            if (this.activeSolvers[i].anchor != null) {
                return true;
            }
            ++i;
        }
        return false;
    }

    public void clearSolvers() {
        int i = 0;
        while (i < this.activeCount) {
            // Each solver is reset before its slot is cleared, and the count goes to zero so
            // tryAddSolver refills from the start.
            this.activeSolvers[i].reset();
            this.activeSolvers[i] = null;
            ++i;
        }
        this.activeCount = 0;
    }

    public void addForceToNodes(IntVector2 force) {
        int i = 0;
        while (i < this.pointRefs.length) {
            MotionPredictor point = this.pointRefs[i];
            // Entries nulled by updateNodes are skipped.
            if (point != null) {
                point.addForce(force);
            }
            ++i;
        }
    }

    public void updateNodes() {
        MotionPredictor[] points = this.points;
        if (this.pointRefs != null) {
            int n = 0;
            while (n < this.pointRefs.length) {
                if (this.pointRefs[n] != null) {
                    // Points carrying flag 0x10 are dropped from pointRefs for good instead of
                    // being updated; getCentroid ignores the same flag.
                    if ((this.pointRefs[n].flags & 0x10) != 0) {
                        this.pointRefs[n] = null;
                    } else {
                        this.pointRefs[n].update();
                    }
                }
                ++n;
            }
        }
        // Drops the centroid and contact caches so they are recomputed lazily from the new
        // positions; bounds are not touched here.
        this.clearCaches();
        int n = points.length;
        int i = 0;
        while (i < n) {
            points[i].update();
            ++i;
        }
    }

    public void removeFinished() {
        int i = 0;
        // Calls solve(true) on each remaining constraint; one that returns true is released and
        // its slot nulled, so later calls skip it.
        while (i < this.constraints.length) {
            if (this.constraints[i] != null && this.constraints[i].solve(true)) {
                this.constraints[i].release();
                this.constraints[i] = null;
            }
            ++i;
        }
    }

    public boolean relax() {
        // Solvers are passed true only when stateBits has both 0x4 and 0x8.
        boolean hardBoundary = (this.stateBits & 0x4) != 0 && (this.stateBits & 0x8) != 0;
        int pass = 0;
        // Runs iterations passes; the first solver that returns true sets flag 0x20 and ends the
        // call at once, skipping the remaining solvers and the centroid shift.
        while (pass < this.iterations) {
            int i = 0;
            int count = this.solvers.length;
            while (i < count) {
                if (this.solvers[i].solve(hardBoundary)) {
                    this.flags |= 0x20;
                    return true;
                }
                ++i;
            }
            ++pass;
        }
        // Translates every point by the difference between targetCentroid and the current mean:
        // target (10240, 0) with mean (9216, 0) moves each point by +1024 in x and leaves the
        // shape unchanged.
        if ((this.flags & 0x80) != 0) {
            int sumX = 0;
            int sumY = 0;
            int i = 0;
            int count = this.points.length;
            while (i < count) {
                sumX += this.points[i].position.vx;
                sumY += this.points[i].position.vy;
                ++i;
            }
            int dx = this.targetCentroid.vx - sumX / this.points.length;
            int dy = this.targetCentroid.vy - sumY / this.points.length;
            int i2 = 0;
            int count2 = this.points.length;
            while (i2 < count2) {
                this.points[i2].position.vx += dx;
                this.points[i2].position.vy += dy;
                ++i2;
            }
        }
        return false;
    }

    /**
     * Removes finished solvers by swapping the last one into the freed slot, so order is not kept.
     * With [A, B, C] and B finishing at i 1, C moves to slot 1, the count drops to 2, and i is
     * stepped back so C is solved next. The removed solver is reset and its pointA cleared.
     */
    public void pruneSolvers() {
        int i = 0;
        while (i < this.activeCount) {
            Constraint constraint = this.activeSolvers[i];
            if (constraint.solve(true)) {
                if (i < this.activeCount - 1) {
                    this.activeSolvers[i] = this.activeSolvers[this.activeCount - 1];
                }
                --this.activeCount;
                this.activeSolvers[this.activeCount] = null;
                --i;
                constraint.reset();
                constraint.pointA = null;
            }
            ++i;
        }
    }

    /**
     * Shoelace sum of x[k]*(y[k+1]-y[k-1]), each term in long and shifted by 10 so the result
     * stays in the same scale, then halved. Points (0,0), (1024,0), (1024,1024), (0,1024) give
     * terms 0, 1024, 1024, 0 and area 1024; the reverse order gives -1024. Needs at least two
     * points.
     */
    public int signedArea() {
        int area = 0;
        int count = this.points.length;
        int prevIndex = count - 1;
        int nextIndex = count - 2;
        int i = 0;
        while (i < count) {
            area = (int) ((long) area + ((long) this.points[prevIndex].position.vx * (long) (this.points[i].position.vy - this.points[nextIndex].position.vy) >> 10));
            nextIndex = prevIndex;
            prevIndex = i;
            ++i;
        }
        return area >> 1;
    }

    public int perimeter() {
        int sum = 0;
        int count = this.points.length;
        int prevIndex = count - 1;
        int i = 0;
        // Sums edge lengths including the closing edge from the last point back to the first.
        while (i < count) {
            sum += this.points[i].position.difference(this.points[prevIndex].position).length();
            prevIndex = i;
            ++i;
        }
        return sum;
    }

    /**
     * Each edge's perpendicular (ey, -ex) is scaled by bendStrength/area and added to the velocity
     * of both end points, so the same strength pushes harder on a smaller area.
     */
    private void applyBendForces() {
        if (this.bendStrength > 0) {
            int area = this.signedArea();
            if (area < 0) {
                area = -area;
            }
            // Area is floored at 32768 so a collapsed polygon cannot drive the division toward
            // huge values.
            if (area < 32768) {
                area = 32768;
            }
            int count = this.points.length;
            int prevIndex = count - 1;
            int i = 0;
            while (i < count) {
                MotionPredictor prev = this.points[prevIndex];
                MotionPredictor curr = this.points[i];
                int dx = curr.position.vy - prev.position.vy;
                int dy = prev.position.vx - curr.position.vx;
                // Edge (0,0) to (1024,0) gives (0, -1024); with bendStrength 32768 and area 32768,
                // both ends gain -1024 in vy.
                int fx = (int) ((long) dx * this.bendStrength / area);
                int fy = (int) ((long) dy * this.bendStrength / area);
                prev.velocity.vx += fx;
                prev.velocity.vy += fy;
                curr.velocity.vx += fx;
                curr.velocity.vy += fy;
                prevIndex = i;
                ++i;
            }
        }
    }

    // Pushes each point along the normal of its neighbours' chord to restore the rest area.
    public void stretchToRest() {
        if ((this.flags & 0x4) == 0) {
            return;
        }
        int area = this.signedArea();
        // Positive error means the shape is smaller than at rest; the step's sign is flipped for a
        // negative area so the push direction follows the winding.
        int error = this.restArea - (area < 0 ? -area : area);
        if (error == 0) {
            return;
        }
        // Spreads the area error over the perimeter. Error 2048 (2 square pixels) with
        // restPerimeter 4096 (4 pixels) gives 512, about half a pixel per point along the normal.
        long step = ((long) (area < 0 ? -error : error) << 10) / this.restPerimeter;
        int count = this.points.length;
        // Starting from the last point lets point 0 use its wrapped neighbours, and the first
        // point's saved position serves the last point's wrap.
        int prevX = this.points[count - 1].position.vx;
        int prevY = this.points[count - 1].position.vy;
        int firstX = this.points[0].position.vx;
        int firstY = this.points[0].position.vy;
        int i = 0;
        while (i < count) {
            int nextX;
            int nextY;
            if (i == count - 1) {
                nextX = firstX;
                nextY = firstY;
            } else {
                nextX = this.points[i + 1].position.vx;
                nextY = this.points[i + 1].position.vy;
            }
            // (edgeY, edgeX) is the chord from the previous to the next point turned a quarter
            // turn, so each point moves across its neighbours' chord by step scaled to unit
            // length.
            int edgeX = prevX - nextX;
            int edgeY = nextY - prevY;
            int edgeLen = Geometry.approxDistance(edgeY, edgeX);
            // Saved before this point moves, so the next point's chord uses this point's old
            // position.
            prevX = this.points[i].position.vx;
            prevY = this.points[i].position.vy;
            if (edgeLen != 0) {
                IntVector2 position = this.points[i].position;
                position.vx = (int)(position.vx + step * edgeY / edgeLen);
                position.vy = (int)(position.vy + step * edgeX / edgeLen);
            }
            ++i;
        }
    }

    public void applyStiffness() {
        // Only the area-scaled velocity push from applyBendForces is applied, and only for
        // positive bendStrength.
        if (this.bendStrength > 0) {
            this.applyBendForces();
        }
    }

    /**
     * Adds straight to the velocity of every point except those with mass Integer.MAX_VALUE.
     */
    public void addVelocityAll(IntVector2 offset) {
        int i = 0;
        while (i < this.points.length) {
            if (this.points[i].mass != Integer.MAX_VALUE) {
                this.points[i].velocity.vx += offset.vx;
                this.points[i].velocity.vy += offset.vy;
            }
            ++i;
        }
    }

    public void addVelocityUnpinned(IntVector2 offset) {
        int i = 0;
        while (i < this.points.length) {
            MotionPredictor point = this.points[i];
            // Skips points with flag 0x1 or 0x4, leaving them unaffected by this offset.
            if ((point.flags & 0x5) == 0) {
                point.addVelocity(offset);
            }
            ++i;
        }
    }

    public void addForceAll(IntVector2 offset) {
        int i = 0;
        while (i < this.points.length) {
            this.points[i].addForce(offset);
            ++i;
        }
    }

    // Even-odd ray casting test against the polygon outline.
    public boolean containsPoint(IntVector2 pos) {
        boolean inside = false;
        int j = this.points.length - 1;
    	int i = 0;
    
      while(i < this.points.length) {
         IntVector2 edgeStart = this.points[j].position;
         IntVector2 edgeEnd = this.points[i].position;
         // The half-open test on y counts each vertex crossing once. The cross-multiplied
         // comparison, flipped for downward edges, asks whether pos lies at or left of where the
         // edge meets its horizontal line without dividing, so the ray runs toward +x.
         if((edgeStart.vy <= pos.vy && edgeEnd.vy > pos.vy || edgeStart.vy > pos.vy && edgeEnd.vy <= pos.vy) && ((edgeEnd.vy >= edgeStart.vy && (int)((long)(edgeEnd.vx - edgeStart.vx) * (long)(pos.vy - edgeStart.vy) >> 10) >= (int)((long)(edgeEnd.vy - edgeStart.vy) * (long)(pos.vx - edgeStart.vx) >> 10) || edgeEnd.vy < edgeStart.vy && (int)((long)(edgeEnd.vx - edgeStart.vx) * (long)(pos.vy - edgeStart.vy) >> 10) <= (int)((long)(edgeEnd.vy - edgeStart.vy) * (long)(pos.vx - edgeStart.vx) >> 10)))) {
            inside = !inside;
         }
    
    	 // j trails i, so the first edge runs from the last point to point 0.
    	 j = i++;
      }
    
      return inside;
    }

    public void clearCaches() {
        this.centroidCache = null;
        this.contactCenterCache = null;
    }

    public void invalidateBounds() {
        this.boundsDirty = true;
    }

    /**
     * Keeps the old box before forcing a recompute, so the index can move this slot from the old
     * area to the new one.
     */
    public void reportTo(SpatialBitIndex index) {
        int oldMinX = this.bounds[0];
        int oldMinY = this.bounds[1];
        int oldMaxX = this.bounds[2];
        int oldMaxY = this.bounds[3];
        this.boundsDirty = true;
        this.getBounds();
        index.move(this.slot, oldMinX, oldMinY, oldMaxX, oldMaxY, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
    }

    /**
     * Limits each point's step since lastPosition: 67108864 is 8192 squared, so a longer step has
     * lastPosition reset to position minus the normalized direction times 8 (8192>>10), keeping
     * the heading.
     */
    public void clampSegments() {
        IntVector2 dir = new IntVector2();
        int count = this.points.length;
        int i = 0;
        while (i < count) {
            MotionPredictor point = this.points[i];
            dir.vx = point.position.vx - point.lastPosition.vx;
            dir.vy = point.position.vy - point.lastPosition.vy;
            if ((long) dir.vx * (long) dir.vx + (long) dir.vy * (long) dir.vy > 67108864L) {
                dir.normalize();
                point.lastPosition.vx = point.position.vx - (dir.vx * 8192 >> 10);
                point.lastPosition.vy = point.position.vy - (dir.vy * 8192 >> 10);
            }
            ++i;
        }
    }

    /**
     * Mean of points without flag 0x10, cached until clearCaches; if every point carries that
     * flag, valid is 0 and the integer division throws ArithmeticException.
     */
    public IntVector2 getCentroid() {
        if (this.centroidCache == null) {
            this.centroidCache = new IntVector2();
            int count = this.points.length;
            int valid = 0;
            int i = 0;
            while (i < count) {
                MotionPredictor point = this.points[i];
                if ((point.flags & 0x10) == 0) {
                    this.centroidCache.vx += point.position.vx;
                    this.centroidCache.vy += point.position.vy;
                    ++valid;
                }
                ++i;
            }
            this.centroidCache.vx /= valid;
            this.centroidCache.vy /= valid;
        }
        return this.centroidCache;
    }

    /**
     * Picks points flagged 0x2 when stateBits has 0x2, else points with 0x1 or 0x4, and returns
     * their mean minus getCentroid. If every point qualifies it returns the fixed (0, 1024)
     * instead, and if none does it stays (0, 0). Cached until clearCaches.
     */
    public IntVector2 getContactCenter() {
        int i;
        if (this.contactCenterCache == null) {
            this.contactCenterCache = new IntVector2();
            int valid = 0;
            if ((this.stateBits & 0x2) != 0) {
                i = 0;
                int count = this.points.length;
                while (i < count) {
                    if ((this.points[i].flags & 0x2) != 0) {
                        ++valid;
                        this.contactCenterCache.add(this.points[i].position);
                    }
                    ++i;
                }
            } else {
                i = 0;
                int count = this.points.length;
                while (i < count) {
                    if ((this.points[i].flags & 0x5) != 0) {
                        ++valid;
                        this.contactCenterCache.add(this.points[i].position);
                    }
                    ++i;
                }
            }
            if (valid == this.points.length) {
                this.contactCenterCache.vx = 0;
                this.contactCenterCache.vy = 1024;
            } else if (valid != 0) {
                this.contactCenterCache.divide(valid);
                this.contactCenterCache.subtract(this.getCentroid());
            }
        }
        return this.contactCenterCache;
    }

    /**
     * Average position change since lastPosition, built into a new vector on each call rather than
     * cached.
     */
    public IntVector2 getMeanDelta() {
        IntVector2 mean = new IntVector2();
        int n = this.points.length;
        int i = 0;
        while (i < n) {
            MotionPredictor point = this.points[i];
            mean.vx += point.position.vx - point.lastPosition.vx;
            mean.vy += point.position.vy - point.lastPosition.vy;
            ++i;
        }
        mean.divide(this.points.length);
        return mean;
    }

    /**
     * The cross product of each pair of consecutive edges must not be negative, and collinear
     * edges pass. The square that gives signedArea 1024 passes, while the same points in reverse
     * order fail, so only one winding counts as convex. Needs at least two points.
     */
    public boolean isConvex() {
        int n = this.points.length;
        IntVector2 curr = this.points[n - 1].position;
        IntVector2 prev = this.points[n - 2].position;
        int i = 0;
        while (i < n) {
            IntVector2 next = this.points[i].position;
            long e1x = curr.vx - prev.vx;
            long e1y = curr.vy - prev.vy;
            long e2x = next.vx - curr.vx;
            long e2y = next.vy - curr.vy;
            if ((int)((e1x * e2y - e1y * e2x) >> 10) < 0) {
                return false;
            }
            prev = curr;
            curr = next;
            ++i;
        }
        return true;
    }

    /**
     * Reads the cached bounds array directly, so getBounds or reportTo must have run after the
     * last move. Scale is the share of the height past lineY in 1024 units, capped at 1024: height
     * 10240 with the bottom 5120 past lineY gives 512, and fy becomes -strength, while full depth
     * gives -2*strength. Mean vertical motion shifted right by covariance is then subtracted. A
     * zero height throws ArithmeticException.
     */
    public void applyBuoyancy(int lineY, int strength, int covariance, boolean trackScale) {
        int depth = this.bounds[3] - lineY;
        int height = this.bounds[3] - this.bounds[1];
        int scale = (int)(((long) depth << 10) / height);
        if (scale > 1024) {
            scale = 1024;
        }
        if (scale > 0) {
            int fy = (int) ((long) -strength * scale >> 9);
            IntVector2 force = new IntVector2(0, fy -= this.getMeanDelta().vy >> covariance);
            // With trackScale every point gets the force; otherwise only points at or past lineY
            // do.
            if (trackScale) {
                this.addForceAll(force);
            } else {
                int i = 0;
                while (i < this.points.length) {
                    if (this.points[i].position.vy >= lineY) {
                        this.points[i].addForce(force);
                    }
                    ++i;
                }
            }
        }
    }

    /**
     * Starts from the last point so the first line drawn closes the outline; coordinates become
     * pixels by adding offset and shifting by 10, and the unparenthesised start coordinates shift
     * the same way since + binds before >>.
     */
    public void draw(Graphics g, IntVector2 offset, int color) {
        MotionPredictor[] source = this.getRenderPoints();
        int count = source.length;
        g.setColor(color);
        int lastX = source[count - 1].position.vx + offset.vx >> 10;
        int lastY = source[count - 1].position.vy + offset.vy >> 10;
        int i = 0;
        while (i < count) {
            int x = (source[i].position.vx + offset.vx) >> 10;
            int y = (source[i].position.vy + offset.vy) >> 10;
            g.drawLine(x, y, lastX, lastY);
            lastX = x;
            lastY = y;
            ++i;
        }
    }

    /**
     * Drops every derived array and cache; bounds and the staging lists are left as they are.
     */
    public void releaseArrays() {
        this.solvers = null;
        this.points = null;
        this.centroidCache = null;
        this.contactCenterCache = null;
        this.activeSolvers = null;
        this.pointRefs = null;
        this.constraints = null;
        this.neighbors = null;
        this.prevPoints = null;
        this.targetCentroid = null;
    }
}
