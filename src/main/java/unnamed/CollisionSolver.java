/*
 * Runs a fixed-point 2D contact solver in which 1024 stands for 1.0, and each moving point keeps a
 * position and a lastPosition whose difference the friction code treats as its motion for the
 * step. Three kinds of objects live in gap-free slot arrays, each with its own SpatialBitIndex
 * keyed by slot: outline bodies (Cloth), polygon clusters (Shape) placed by an offset, and
 * circular trackers (Tracker) built around a single point. A tile map installed by setMap divides
 * space into square cells, and each filled cell names a shape path stored in cell-local
 * coordinates. A step builds the active lists once from the grids and the configured regions, and
 * every later phase of that step works on the same lists: forces, displacement, relaxation,
 * constraint solving, grid updates, pair resolution and tile or cluster contacts. Contacts move
 * points directly, may attach Constraint objects to bodies, and are reported to a GameSession
 * listener when one is set.
 */
package unnamed;

import java.util.Vector;

/**
 * The code requires this call order: initGrid first, since it creates the pending queues; add
 * calls at any time after that; setMap to allocate storage and drain the queues; then step once
 * per frame. reset drops the objects and map data, and reusing the solver needs initGrid and
 * setMap again.
 */
public class CollisionSolver
  {
  // --- Capacity limits ---
  private int clusterCapacity = 16;
  private int bodyCapacity = 32;
  private int circleCapacity = 32;
  /**
   * The pending queues hold objects added while initialized is false. initGrid creates them, and
   * setMap inserts their contents in order and then sets them to null.
   */
  private Vector pendingClusters;
  private Vector pendingBodies;

  private Vector pendingCircles;
  /**
   * Only setMap sets this to true, once the arrays and grids exist. The add methods queue objects
   * while it is false, and initGrid sets it back to false.
   */
  private boolean initialized;
  /**
   * Live objects fill slots 0..count-1 with no gaps, and each stores its own slot (Shape.slot,
   * Cloth.slot, Tracker.slot).
   */
  private Shape[] clusters;
  /**
   * Count of live clusters. addCluster and reset keep it in step with the clusters array. Clusters
   * have no removal path in this class, so their slots only grow until reset.
   */
  public int clusterCount;
  private Cloth[] bodies;
  public int bodyCount;
  private Tracker[] circles;
  public int circleCount;
  /**
   * Tile map indexed [x][y] in cells. Each byte indexes cellShapes, and -1 marks an empty cell
   * that every test skips.
   */
  private byte[][] cellMap;
  /**
   * Tile type per cell, in the same [x][y] layout as cellMap. detectContacts uses it only to index
   * solidFlags.
   */
  private byte[][] cellIndices;
  /**
   * Shape paths selected by cellMap values. Their vertices are relative to the cell's corner, and
   * null entries split a path into separate runs of vertices.
   */
  private IntVector2[][] cellShapes;
  /**
   * Indexed by tile type. A false entry makes the point pass project with friction 0 and add no
   * anchoring solver. When the array is null, every tile counts as solid.
   */
  private boolean[] solidFlags;
  /**
   * A cell is 1 << cellShift world units wide. With shift 10 a cell is 1024 units wide, so a
   * coordinate of 2500 falls in cell 2.
   */
  private int cellShift;

  /**
   * Size of the +y force that applyForces gives to every active body and tracker at each step.
   */
  private int gravityY;

  // --- External callback ---
  private GameSession listener;

  // --- Spatial indices (one per category) ---
  public SpatialBitIndex bodyGrid;
  /**
   * All three grids are keyed by slot index. setMap sizes each one to the whole map: the cellMap
   * dimensions shifted left by cellShift on each axis.
   */
  public SpatialBitIndex clusterGrid;
  public SpatialBitIndex circleGrid;

  // --- Scratch buffers ---
  private int[][] activeRegions;

  /**
   * Active lists. Entry [0] holds the count and entries 1..count hold slots. A null list means it
   * has not been built for this step yet.
   */
  private int[] activeBodies;
  private int[] activeCircles;
  /**
   * During detectContacts this holds the distinct tiles the current body has hit, as (x, y) cell
   * pairs. hitCellCount is the number of rows in use.
   */
  private int[][] hitCells;
  private int hitCellCount;

  // --- Lifecycle flag ---
  public boolean active = false;

  // -------------------------------------------------------------------------
  // Initialisation
  // -------------------------------------------------------------------------

  public void initGrid(int gravityStrength, int[][] activeRegions)
    {
    // initGrid must run before any add call, since the pending queues are made here. activeRegions
    // are the regions that select each step's active set.
    this.gravityY = gravityStrength;
    // Kept by reference and passed to queryMany each time the active lists are rebuilt, so changes
    // made by the caller to these regions take effect at the next step.
    this.activeRegions = activeRegions;
    this.pendingBodies = new Vector();
    this.pendingClusters = new Vector();
    this.pendingCircles = new Vector();
    // Sixteen rows, of which detectContacts fills at most fifteen per body.
    this.hitCells = new int[16][2];
    // Set back to false so that objects added after a repeated initGrid are queued until setMap
    // runs again.
    this.initialized = false;
    this.active = true;
    }

  /**
   * Installs the tile map and sizes storage. The capacities and the two byte maps are always
   * stored. The shapes, the solid flags and the shift are stored only when map is non-null, and in
   * that case three grids and three slot arrays are allocated and the queued objects are inserted:
   * bodies first, then clusters, then trackers, so their slots follow queue order within each
   * kind.
   */
  public void setMap(byte[][] map, byte[][] tileIds, IntVector2[][] shapes, boolean[] solidTiles, int gridShift, int maxBodies, int maxClusters, int maxTrackers)
    {
    this.bodyCapacity = maxBodies;
    this.clusterCapacity = maxClusters;
    this.circleCapacity = maxTrackers;
    this.cellMap = map;
    this.cellIndices = tileIds;
    // With no map, nothing is allocated, initialized keeps its value, and queued objects stay in
    // their queues for a later setMap.
    if (this.cellMap == null)
      {
      return;
      }
    this.cellShapes = shapes;
    this.solidFlags = solidTiles;
    this.cellShift = gridShift;
    // Grid extent in world units. A map 20 cells wide with shift 10 gives 20 << 10 = 20480.
    this.bodyGrid = new SpatialBitIndex((this.cellMap.length << this.cellShift), (this.cellMap[0].length << this.cellShift), this.bodyCapacity);
    this.circleGrid = new SpatialBitIndex((this.cellMap.length << this.cellShift), (this.cellMap[0].length << this.cellShift), this.circleCapacity);
    this.clusterGrid = new SpatialBitIndex((this.cellMap.length << this.cellShift), (this.cellMap[0].length << this.cellShift), this.clusterCapacity);
    // New arrays of exactly the capacity, with the counts reset. Calling setMap again therefore
    // discards the objects inserted so far.
    this.bodies = new Cloth[this.bodyCapacity];
    this.bodyCount = 0;
    this.clusters = new Shape[this.clusterCapacity];
    this.clusterCount = 0;
    this.circles = new Tracker[this.circleCapacity];
    this.circleCount = 0;
    this.initialized = true;
    // Insert any bodies / clusters / circles that were queued before map was set
    int count = this.pendingBodies.size();
    for (int i = 0; i < count; i++)
      {
      // initialized is already true at this point, so addBody takes its direct path: it assigns
      // the next slot and enters the body into bodyGrid.
      this.addBody((Cloth)this.pendingBodies.elementAt(i));
      }
    int clusterTotal = this.pendingClusters.size();
    for (int i = 0; i < clusterTotal; i++)
      {
      this.addCluster((Shape)this.pendingClusters.elementAt(i));
      }
    int trackerCount = this.pendingCircles.size();
    for (int i = 0; i < trackerCount; i++)
      {
      this.addCircle((Tracker)this.pendingCircles.elementAt(i));
      }
    // Clear pending buffers
    this.pendingBodies.removeAllElements();
    this.pendingClusters.removeAllElements();
    this.pendingCircles.removeAllElements();
    // With initialized true, the add methods no longer touch the queues, so the queues are
    // released here.
    this.pendingBodies = null;
    this.pendingClusters = null;
    this.pendingCircles = null;
    // Register already-inserted objects in the spatial index
    for (int i = 0; i < this.bodyCount; i++)
      {
      this.bodyGrid.add(i, this.bodies[i].getBounds());
      }
    for (int i = 0; i < this.clusterCount; i++)
      {
      this.clusterGrid.add(i, this.clusters[i].computeWorldBounds());
      }
    for (int i = 0; i < this.circleCount; i++)
      {
      this.circleGrid.add(i, this.circles[i].getBounds());
      }
    }

    /**
     * Drops every object, the grids and the map data, and clears active. initialized, the
     * listener, gravityY and the pending queues are left as they are.
     */
    public void reset() {
        active = false;
        // Each slot is nulled before its array is released. The null checks let reset run before
        // setMap has ever run, or run twice.
        if (clusters != null) {
            for (int i = 0; i < clusterCount; i++) {
                clusters[i] = null;
            }
            clusters = null;
            clusterCount = 0;
        }
        if (bodies != null) {
            for (int i = 0; i < bodyCount; i++) {
                bodies[i] = null;
            }
            bodies = null;
            bodyCount = 0;
        }
        if (circles != null) {
            for (int i = 0; i < circleCount; i++) {
                circles[i] = null;
            }
            circles = null;
            circleCount = 0;
        }
        hitCells = null;
        activeRegions = null;
        activeBodies = null;
        activeCircles = null;
        bodyGrid = null;
        clusterGrid = null;
        circleGrid = null;
        cellMap = null;
        cellIndices = null;
        cellShapes = null;
        solidFlags = null;
    }

    /**
     * The listener receives tile-hit, contact and break callbacks. Setting it to null turns all of
     * them off.
     */
    public void setListener(GameSession listener) {
        this.listener = listener;
    }

    /**
     * Before setMap the body is only queued. Its slot and its grid entry are assigned later, when
     * setMap drains the queue.
     */
    public void addBody(Cloth body) {
        if (!initialized) {
            pendingBodies.addElement(body);
            return;
        }
        // Bit 0x10 is the marker that updateActiveSets puts on listed bodies. Clearing it here
        // stops a re-added body from being treated as already listed.
        body.flags &= ~0x10;
        // The new body takes the first free slot, which equals the old count, so the slots stay
        // gap-free.
        body.slot = bodyCount;
        bodies[bodyCount++] = body;
        if (bodyGrid != null) {
            bodyGrid.add(bodyCount - 1, body.getBounds());
        }
    }

    /**
     * Like addBody: the cluster is queued before setMap and appended at slot clusterCount after
     * it. Its grid entry uses the world bounds computed at insertion.
     */
    public void addCluster(Shape cluster) {
        if (!initialized) {
            pendingClusters.addElement(cluster);
            return;
        }
        clusters[clusterCount++] = cluster;
        // Shape.slot holds the cluster's slot.
        cluster.slot = clusterCount - 1;
        if (clusterGrid != null) {
            clusterGrid.add(cluster.slot, cluster.computeWorldBounds());
        }
    }

    /**
     * Finds the body by identity and swap-removes it. Nothing happens if the body is not present.
     */
    public void removeBody(Cloth body) {
        for (int i = 0; i < bodyCount; i++) {
            if (bodies[i] == body) {
                removeBodyAt(i);
                break;
            }
        }
    }

    /**
     * Swap-remove: the last body moves into the freed slot. Every index held for it elsewhere
     * (grid entries keyed by slot, Cloth.slot, activeBodies) must be rewritten, so it is taken
     * out of the grid under its old slot and re-added under the new one.
     */
    public void removeBodyAt(int index) {
        bodyGrid.remove(index, bodies[index].getBounds());
        bodyCount--;
        // When the removed body is not the last one, the last body is first taken out of the grid
        // under its old slot, because it is about to move to index.
        if (index != bodyCount) {
            bodyGrid.remove(bodyCount, bodies[bodyCount].getBounds());
        }
        // Captured before the move. If the removed body was the last one, this is the removed body
        // itself, and its slot already equals index.
        Cloth last = bodies[bodyCount];
        if (bodyCount > index) {
            bodies[index] = bodies[bodyCount];
            bodies[index].slot = index;
            bodyGrid.add(index, bodies[index].getBounds());
        }
        // The vacated tail slot is cleared so the array keeps no stale reference beyond bodyCount.
        bodies[bodyCount] = null;
        // Example: the list is [3: 2, 5, 0], bodyCount is 6 and index is 2. bodyCount becomes 5,
        // the entry 5 is renamed to 2 (the moved body's new slot), and the entry 2 at position 1
        // is found and overwritten by the last entry 0, leaving [2: 0, 2].
        if (activeBodies != null) {
            int found = -1;
            // The found check runs before the rename in each iteration, so an entry renamed to
            // index is never mistaken for the removed body.
            for (int i = 1; i <= activeBodies[0]; i++) {
                if (activeBodies[i] == index) {
                    found = i;
                }
                if (activeBodies[i] == bodyCount) {
                    activeBodies[i] = last.slot;
                }
            }
            if (found != -1) {
                // The found entry is overwritten by the list's last entry and the count drops,
                // keeping the list gap-free. solveConstraints relies on this when it steps back
                // one place after a removal.
                if (found < activeBodies[0]) {
                    activeBodies[found] = activeBodies[activeBodies[0]];
                }
                activeBodies[0]--;
            }
        }
    }

    /**
     * Like addBody: the tracker is queued before setMap. Afterwards its slot is written onto the
     * tracker so that removeCircleAt can keep it current.
     */
    public void addCircle(Tracker circle) {
        if (!initialized) {
            pendingCircles.addElement(circle);
            return;
        }
        circles[circleCount++] = circle;
        // Tracker.slot holds the tracker's slot.
        circle.slot = circleCount - 1;
        if (circleGrid != null) {
            circleGrid.add(circleCount - 1, circle.getBounds());
        }
    }

    /**
     * Matches the tracker whose point equals the given one, using equals rather than identity, and
     * swap-removes only the first match.
     */
    public void removeCircle(MotionPredictor body) {
        for (int i = 0; i < circleCount; i++) {
            if (circles[i].body.equals(body)) {
                removeCircleAt(i);
                break;
            }
        }
    }

    /**
     * Same swap-remove as removeBodyAt. Tracker.slot is the tracker's slot and must follow it.
     */
    public void removeCircleAt(int index) {
        circleGrid.remove(index, circles[index].getBounds());
        circleCount--;
        // The last tracker is captured before the move. If index was the last slot, t is the
        // removed tracker and t.slot equals index.
        Tracker t = circles[circleCount];
        // The grid re-keying and the slot update for the moved tracker run only when that tracker
        // was not already last, in one branch.
        if (index < circleCount) {
            circleGrid.remove(circleCount, circles[circleCount].getBounds());
            circles[index] = circles[circleCount];
            circleGrid.add(index, circles[index].getBounds());
            circles[index].slot = index;
        }
        // Clears the vacated tail slot so the array keeps no stale reference beyond circleCount.
        circles[circleCount] = null;
        if (activeCircles != null) {
            int found = -1;
            // Entries naming the old last slot are renamed to t.slot. That is the moved tracker's
            // new slot, or the removed slot itself when the last tracker was removed.
            for (int i = 1; i <= activeCircles[0]; i++) {
                if (activeCircles[i] == index) {
                    found = i;
                }
                if (activeCircles[i] == circleCount) {
                    activeCircles[i] = t.slot;
                }
            }
            if (found != -1) {
                if (found < activeCircles[0]) {
                    activeCircles[found] = activeCircles[activeCircles[0]];
                }
                activeCircles[0]--;
            }
        }
    }

    /**
     * Drops both active lists so the next phase rebuilds them. Bit 0x10 is cleared on each listed
     * body first, because updateActiveSets adds neighbours only when they lack it.
     */
    public void clearActiveSets() {
        if (activeBodies != null) {
            int count = activeBodies[0];
            for (int i = 1; i <= count; i++) {
                bodies[activeBodies[i]].flags &= ~0x10;
            }
        }
        activeBodies = null;
        activeCircles = null;
    }

    /**
     * Both active lists are built once and kept until clearActiveSets, so every phase of one step
     * works on the same set. Layout: [0] is the count and entries 1..count are slot indices.
     */
    private void updateActiveSets() {
        // Bodies: the grid query over activeRegions gives the seed list. Each listed body is
        // marked 0x10, and then the list grows by following neighbour links.
        if (activeBodies == null) {
            activeBodies = bodyGrid.queryMany(-1, bodyCount, activeRegions);
            int count = activeBodies[0];
            for (int i = 1; i <= count; i++) {
                bodies[activeBodies[i]].flags |= 0x10;
            }
            // count grows as neighbours are appended, so the loop visits them too, and the list
            // ends up as the closure over neighbour links. For example, with seed A, A linked to B
            // and B linked to C, the list becomes A, B, C. A neighbour is added only if neither
            // 0x10 nor 0x20 is set on it, and it is marked 0x10 at once, so it is listed a single
            // time.
            for (int i = 1; i <= count; i++) {
                Cloth body = bodies[activeBodies[i]];
                if (body.neighbors == null) {
                    continue;
                }
                for (int j = 0; j < body.neighbors.length; j++) {
                    if ((body.neighbors[j].flags & 0x30) == 0) {
                        body.neighbors[j].flags |= 0x10;
                        activeBodies[++activeBodies[0]] = body.neighbors[j].slot;
                        count++;
                    }
                }
            }
        }
        // Trackers: a tracker's linked partner is appended when no other entry already names its
        // slot. Appended partners are scanned in turn as count grows.
        if (activeCircles == null) {
            activeCircles = circleGrid.queryMany(-1, circleCount, activeRegions);
            int count = activeCircles[0];
            for (int i = 1; i <= count; i++) {
                Tracker t = circles[activeCircles[i]];
                if (t.linked == null) {
                    continue;
                }
                boolean alreadyListed = false;
                // Partners get no marker bit. Duplicates are caught only by this scan over the
                // entries listed so far.
                for (int j = 1; j <= count; j++) {
                    if (i != j && activeCircles[j] == t.linked.slot) {
                        alreadyListed = true;
                        break;
                    }
                }
                if (!alreadyListed) {
                    activeCircles[++activeCircles[0]] = t.linked.slot;
                    count++;
                }
            }
        }
    }

    /**
     * Starts a new step. It drops and rebuilds the active lists, then adds gravity to every active
     * body and to the point of each active tracker.
     */
    public void applyForces() {
        // clearActiveSets drops the previous step's lists, so the active set is rebuilt here once
        // per step.
        clearActiveSets();
        updateActiveSets();
        // Gravity points along +y with magnitude gravityY, the value given to initGrid.
        IntVector2 gravity = new IntVector2(0, gravityY);
        int count = activeBodies[0];
        for (int i = 1; i <= count; i++) {
            Cloth body = bodies[activeBodies[i]];
            body.applyStiffness();
            // Every active body gets gravity through addForceAll after applyStiffness, and bodies
            // with pointRefs get it once more through addForceToNodes.
            body.addForceAll(gravity);
            if (body.pointRefs != null) {
                body.addForceToNodes(gravity);
            }
        }
        // Trackers appended as linked partners are in the list too, so they also receive gravity
        // this step.
        int trackerCount = activeCircles[0];
        for (int i = 1; i <= trackerCount; i++) {
            circles[activeCircles[i]].body.addForce(gravity);
        }
    }

    /**
     * tag selects the passes. 0 runs the tile test for body points plus the tracker pass, 1 tests
     * body edges against tiles, 2 tests body points against clusters, and 3 tests body edges
     * against clusters. -1 runs passes 0 to 3 for each body in that order, then the tracker pass.
     */
    public void detectContacts(int tag) {
        Cloth body = null;
        // Reuses the lists built by applyForces. When detectContacts is called on its own and the
        // lists are missing, it builds them.
        updateActiveSets();
        for (int i = 1; i <= activeBodies[0]; i++) {
            body = bodies[activeBodies[i]];
            int count = body.points.length;
            // These bounds are taken before this call moves any point. The cluster passes use them
            // both for the grid query and for the overlap filter.
            int[] aabb = body.getBounds();
            // hitCells collects the distinct tiles this body hit, for onTileHit. It is reset per
            // body and filled to at most 15 of its 16 rows, so later hits go unreported.
            hitCellCount = 0;
            if (tag == -1 || tag == 0) {
                for (int j = 0; j < count; j++) {
                    MotionPredictor pt = body.points[j];
                    // A point with mass Integer.MAX_VALUE is skipped by the tile test.
                    if (pt.mass == Integer.MAX_VALUE) {
                    } else {
                        // The arithmetic shift floors, so any negative coordinate gives a negative
                        // cell index and fails the range test below.
                        int cx = pt.position.vx >> cellShift;
                        int cy = pt.position.vy >> cellShift;
                        if (cx >= 0 && cy >= 0 && cx < cellMap.length && cy < cellMap[0].length) {
                            if (cellMap[cx][cy] != -1) {
                                IntVector2 n;
                                // Path coordinates are cell-local. If solidFlags marks the tile's
                                // type as not solid, friction 0 corrects the position but keeps
                                // the velocity. With no solidFlags, every tile counts as solid.
                                if ((n = projectOntoPath(pt, cellShapes[cellMap[cx][cy]], pt.position.vx - (cx << cellShift), pt.position.vy - (cy << cellShift), (solidFlags != null && !solidFlags[cellIndices[cx][cy]]) ? 0 : body.friction)) != null) {
                                    // The cell one normal length further along the push is
                                    // checked. If it differs and holds a shape, the point is
                                    // projected once more against it with full body friction.
                                    int ox = cx, oy = cy;
                                    cx = (pt.position.vx - n.vx) >> cellShift;
                                    cy = (pt.position.vy - n.vy) >> cellShift;
                                    if ((cx != ox || cy != oy) && cx >= 0 && cy >= 0 && cx < cellMap.length && cy < cellMap[0].length) {
                                        if (cellMap[cx][cy] != -1) {
                                            projectOntoPath(pt, cellShapes[cellMap[cx][cy]], body.points[j].position.vx - (cx << cellShift), body.points[j].position.vy - (cy << cellShift), body.friction);
                                        }
                                    }
                                    pt.flags |= 1 | 2;
                                    // An anchoring solver is added only for a solid tile, a body
                                    // with flag 1 and a point without flag 4. On success the point
                                    // gets flags 8 and 4, so later contacts add no second solver
                                    // while flag 4 stays set.
                                    if ((solidFlags == null || (solidFlags != null && solidFlags[cellIndices[ox][oy]])) && (solidFlags == null || (solidFlags != null && solidFlags[cellIndices[ox][oy]])) && (solidFlags == null || (solidFlags != null && solidFlags[cellIndices[ox][oy]])) && (body.flags & 1) != 0 && (pt.flags & 4) == 0) {
                                        Constraint solver = new Constraint(pt, new IntVector2(pt.position), 204, 10240, 0);
                                        if (body.tryAddSolver(solver)) {
                                            pt.flags |= 8 | 4;
                                        }
                                    }
                                    body.stateBits |= 1 | 2 | 4;
                                    // The tile is recorded by the first cell hit (ox, oy), not by
                                    // a second cell from the re-projection. Repeats are skipped by
                                    // a linear scan.
                                    if (hitCellCount != 15) {
                                        boolean known = false;
                                        for (int k = 0; k < hitCellCount; k++) {
                                            if (hitCells[k][0] == ox && hitCells[k][1] == oy) {
                                                known = true;
                                                break;
                                            }
                                        }
                                        if (!known) {
                                            hitCells[hitCellCount][0] = ox;
                                            hitCells[hitCellCount][1] = oy;
                                            hitCellCount++;
                                        }
                                    }
                                }
                            }
                        } else {
                            // A point outside the map is tested against entry 14 of cellShapes, in
                            // coordinates local to the out-of-range cell it falls in, with body
                            // friction. No flags, state bits or reports follow.
                            projectOntoPath(pt, cellShapes[14], body.points[j].position.vx - (cx << cellShift), body.points[j].position.vy - (cy << cellShift), body.friction);
                        }
                    }
                }
            }
            if (tag == -1 || tag == 1) {
                // prev starts at the last point, so the first segment closes the outline from the
                // last point back to the first.
                int prev = count - 1;
                for (int j = 0; j < count; j++) {
                    MotionPredictor p1 = body.points[j];
                    MotionPredictor p0 = body.points[prev];
                    int minx = 0, miny = 0, maxx = 0, maxy = 0;
                    // The segment's cell range is its bounding box in cells. With shift 10, ends
                    // at x 500 and 2100 and at y 100 and 900 cover cells x 0..2 and y 0..0.
                    minx = (p1.position.vx < p0.position.vx ? p1.position.vx : p0.position.vx) >> cellShift;
                    miny = (p1.position.vy < p0.position.vy ? p1.position.vy : p0.position.vy) >> cellShift;
                    maxx = (p1.position.vx > p0.position.vx ? p1.position.vx : p0.position.vx) >> cellShift;
                    maxy = (p1.position.vy > p0.position.vy ? p1.position.vy : p0.position.vy) >> cellShift;
                    for (int cx = minx; cx <= maxx; cx++) {
                        for (int cy = miny; cy <= maxy; cy++) {
                            if (cx >= 0 && cy >= 0 && cx < cellMap.length && cy < cellMap[0].length) {
                                if (cellMap[cx][cy] != -1) {
                                    // Both ends are made local to the cell. Body flag 2 selects
                                    // the tangent-only friction of clipSegment.
                                    if (clipSegment(p0, p1, cellShapes[cellMap[cx][cy]], p0.position.vx - (cx << cellShift), p0.position.vy - (cy << cellShift), p1.position.vx - (cx << cellShift), p1.position.vy - (cy << cellShift), body.friction, (body.flags & 2) != 0)) {
                                        p1.flags |= 1 | 2;
                                        p0.flags |= 1 | 2;
                                        body.stateBits |= 1 | 2 | 4;
                                        // Uses the same de-duplication as the point pass, so a
                                        // tile hit by both passes is reported only once.
                                        if (hitCellCount != 15) {
                                            boolean known = false;
                                            for (int k = 0; k < hitCellCount; k++) {
                                                if (hitCells[k][0] == cx && hitCells[k][1] == cy) {
                                                    known = true;
                                                    break;
                                                }
                                            }
                                            if (!known) {
                                                hitCells[hitCellCount][0] = cx;
                                                hitCells[hitCellCount][1] = cy;
                                                hitCellCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    prev = j;
                }
            }
            // Listener calls come after both tile passes and before the cluster passes. With tag 2
            // or 3, hitCellCount stays 0 and no calls are made.
            if (listener != null) {
                for (int j = 0; j < hitCellCount; j++) {
                    listener.onTileHit(body, hitCells[j][0], hitCells[j][1]);
                }
            }
            if (tag == -1 || tag == 2) {
                // candidates uses the same layout as the active lists: [0] is the count and the
                // slots start at entry 1.
                int[] candidates = clusterGrid.query(-1, clusterCount, aabb, false);
                for (int j = 0; j < candidates[0]; j++) {
                    Shape pathObj = clusters[candidates[1 + j]];
                    int[] worldAABB = pathObj.computeWorldBounds();
                    if (!Geometry.intersects(aabb, worldAABB)) {
                        continue;
                    }
                    for (int k = 0; k < count; k++) {
                        MotionPredictor pt = body.points[k];
                        // Only points inside the cluster's world bounds are projected. Points
                        // outside them skip the per-edge test.
                        if (!Geometry.containsPoint(worldAABB, pt.position)) {
                            continue;
                        }
                        // Cluster vertices are relative to offset, so the point is shifted into
                        // that frame. projectOntoPath applies only a delta to the position, so the
                        // world position is corrected directly.
                        if (projectOntoPath(pt, pathObj.vertices, pt.position.vx - pathObj.offset.vx, pt.position.vy - pathObj.offset.vy, body.friction) != null) {
                            // In this class, point bit 0x40 and body stateBits bit 8 are set only
                            // by contacts with clusters.
                            pt.flags |= 1 | 2 | 0x40;
                            body.stateBits |= 8 | 1 | 2;
                            if ((body.flags & 1) != 0) {
                                if ((pt.flags & 4) == 0) {
                                    // ref starts at the contact position and is passed to the
                                    // cluster through attachPoint along with the solver that anchors
                                    // to it.
                                    IntVector2 ref = new IntVector2(pt.position);
                                    Constraint solver = new Constraint(pt, ref, 512, 5120, 0);
                                    if (body.tryAddSolver(solver)) {
                                        pt.flags |= 8 | 4;
                                        pathObj.attachPoint(ref);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The edge pass against clusters moves points and sets the same marks as the point
            // pass, but it adds no solver and makes no listener call.
            if (tag == -1 || tag == 3) {
                int[] candidates = clusterGrid.query(-1, clusterCount, aabb, false);
                for (int j = 0; j < candidates[0]; j++) {
                    Shape pathObj = clusters[candidates[1 + j]];
                    int[] worldAABB = pathObj.computeWorldBounds();
                    if (!Geometry.intersects(aabb, worldAABB)) {
                        continue;
                    }
                    // As in the tile edge pass, the first segment joins the last point back to the
                    // first.
                    int prev = count - 1;
                    for (int k = 0; k < count; k++) {
                        MotionPredictor p1 = body.points[k];
                        MotionPredictor p0 = body.points[prev];
                        if (clipSegment(p0, p1, pathObj.vertices, p0.position.vx - pathObj.offset.vx, p0.position.vy - pathObj.offset.vy, p1.position.vx - pathObj.offset.vx, p1.position.vy - pathObj.offset.vy, body.friction, (body.flags & 2) != 0)) {
                            p1.flags |= 1 | 2 | 0x40;
                            p0.flags |= 1 | 2 | 0x40;
                            body.stateBits |= 8 | 1 | 2;
                        }
                        prev = k;
                    }
                }
            }
        }
        // The tracker pass runs once after all bodies, and only for tag 0 or -1.
        if (tag == -1 || tag == 0) {
            for (int i = 1; i <= activeCircles[0]; i++) {
                Tracker t = circles[activeCircles[i]];
                MotionPredictor point = t.body;
                // A tracker whose point has mass Integer.MAX_VALUE skips both the tile test and
                // the cluster test.
                if (point.mass == Integer.MAX_VALUE) {
                    continue;
                }
                // Cells overlapped by the tracker's square box. Radius 300 at (1000, 1000) with
                // shift 10 gives cells 0..1 on both axes.
                int minx = (point.position.vx - t.radius) >> cellShift;
                int miny = (point.position.vy - t.radius) >> cellShift;
                int maxx = (point.position.vx + t.radius) >> cellShift;
                int maxy = (point.position.vy + t.radius) >> cellShift;
                // t.phase is passed as the friction argument of projectOutsidePath, both here and
                // in the cluster loop below.
                for (int cx = minx; cx <= maxx; cx++) {
                    for (int cy = miny; cy <= maxy; cy++) {
                        // Every overlapping tile is reported, so one tracker can raise several
                        // onTrackerTileHit calls per pass.
                        if (cx >= 0 && cy >= 0 && cx < cellMap.length && cy < cellMap[0].length && cellMap[cx][cy] != -1 && projectOutsidePath(point, t.radius, cellShapes[cellMap[cx][cy]], point.position.vx - (cx << cellShift), point.position.vy - (cy << cellShift), t.phase) != null) {
                            point.flags |= 1 | 2;
                            if (listener != null) {
                                listener.onTrackerTileHit(t, cx, cy);
                            }
                        }
                    }
                }
                // Clusters are checked by a loop over all of them rather than through clusterGrid.
                // bb is [minX, minY, maxX, maxY], as the overlap test shows.
                for (int k = 0; k < clusterCount; k++) {
                    Shape pathObj = clusters[k];
                    int[] bb = pathObj.computeWorldBounds();
                    if (point.position.vx - t.radius <= bb[2] && point.position.vx + t.radius >= bb[0] && point.position.vy - t.radius <= bb[3] && point.position.vy + t.radius >= bb[1] && projectOutsidePath(point, t.radius, pathObj.vertices, point.position.vx - pathObj.offset.vx, point.position.vy - pathObj.offset.vy, t.phase) != null) {
                        // A cluster contact marks the tracker's point with 0x40 and 1 and makes no
                        // listener call.
                        point.flags |= 0x40 | 1;
                    }
                }
            }
        }
    }

    /**
     * Calls updateNodes on each active body and update on each active tracker's point, in list
     * order.
     */
    public void applyDisplacement() {
        updateActiveSets();
        for (int i = 1; i <= activeBodies[0]; i++) {
            bodies[activeBodies[i]].updateNodes();
        }
        for (int i = 1; i <= activeCircles[0]; i++) {
            circles[activeCircles[i]].body.update();
        }
    }

    /**
     * Only bodies whose stateBits bit 1 is set get clampSegments. The comment on step covers when
     * that bit is written.
     */
    public void clampContactBodies() {
        updateActiveSets();
        for (int i = 1; i <= activeBodies[0]; i++) {
            Cloth body = bodies[activeBodies[i]];
            if ((body.stateBits & 1) != 0) {
                body.clampSegments();
            }
        }
    }

    /**
     * Each active body goes through stretchToRest once per step, after displacement and before
     * clamping.
     */
    public void relaxBodies() {
        updateActiveSets();
        for (int i = 1; i <= activeBodies[0]; i++) {
            bodies[activeBodies[i]].stretchToRest();
        }
    }

    /**
     * First prunes finished constraints, then relaxes each active body. A body for which relax
     * returns true is broken: its solvers are cleared, the listener is told, and the body is
     * removed. Afterwards every cluster prunes its attached points.
     */
    public void solveConstraints() {
        updateActiveSets();
        // removeFinished runs only for bodies that have a constraints array.
        for (int i = 1; i <= activeBodies[0]; i++) {
            if (bodies[activeBodies[i]].constraints != null) {
                bodies[activeBodies[i]].removeFinished();
            }
        }
        // count is a local copy. It shrinks with each removal to match removeBodyAt's edit of
        // activeBodies[0].
        int count = activeBodies[0];
        for (int i = 1; i <= count; i++) {
            Cloth body = bodies[activeBodies[i]];
            if (body.relax()) {
                body.clearSolvers();
                if (listener != null) {
                    // The listener is called before removal, while the body still holds its slot
                    // and its grid entry.
                    listener.onBodyBroken(body);
                }
                // removeBodyAt overwrites list position i with the list's last entry, so i steps
                // back to examine that entry next. Example: the list is [3: 4, 1, 7] with 10
                // bodies and slot 4 breaks. The body in slot 9 moves to slot 4, the list becomes
                // [2: 7, 1], and position 1 is checked again.
                removeBodyAt(activeBodies[i]);
                i--;
                count--;
            } else if ((body.flags & 1) != 0) {
                // Bodies with flag 1 prune their solvers only when they survive relax.
                body.pruneSolvers();
            }
        }
        // Every cluster prunes its attached points, whether or not any active body touches it.
        for (int i = 0; i < clusterCount; i++) {
            clusters[i].pruneAttachedPoints();
        }
    }

    /**
     * Only active objects report their bounds again, so inactive ones keep their last grid
     * entries.
     */
    public void updateGrids() {
        updateActiveSets();
        for (int i = 1; i <= activeBodies[0]; i++) {
            Cloth body = bodies[activeBodies[i]];
            body.resetState();
            body.reportTo(bodyGrid);
        }
        int count = activeCircles[0];
        for (int i = 1; i <= count; i++) {
            Tracker t = circles[activeCircles[i]];
            t.clearBodyFlags();
            t.reportTo(circleGrid);
        }
    }

    /**
     * Each active body queries bodyGrid with its own bounds, passing its own slot where other
     * queries pass -1, and each candidate pair is resolved. Then active trackers that are not
     * passive are pushed apart from each other and out of bodies.
     */
    public void resolveBodyPairs() {
        updateActiveSets();
        for (int i = 1; i <= activeBodies[0]; i++) {
            Cloth body0 = bodies[activeBodies[i]];
            int[] aabb0 = body0.getBounds();
            int[] candidates = bodyGrid.query(activeBodies[i], bodyCount, aabb0, false);
            for (int j = 1; j <= candidates[0]; j++) {
                Cloth body1 = bodies[candidates[j]];
                boolean contact = false;
                // When both bodies have flag 2, the separating-axis resolver runs once. Otherwise
                // resolvePair runs in both directions, and each run pushes one body's points out
                // of the other.
                if ((body0.flags & 2) != 0 && (body1.flags & 2) != 0) {
                    if (Geometry.intersects(aabb0, body1.getBounds())) {
                        contact = resolveAlignedPair(body0, body1);
                    }
                } else {
                    if (Geometry.intersects(aabb0, body1.getBounds())) {
                        boolean c0 = resolvePair(body0, body1);
                        boolean c1 = resolvePair(body1, body0);
                        // Both calls finish before their results are combined, so neither
                        // direction is skipped when the first one finds contact.
                        contact = (c1 || c0) ? true : false;
                    }
                }
                // Any contact sets stateBits bit 1 on both bodies, which clampContactBodies reads
                // on the next step, and the pair is reported.
                if (contact) {
                    body0.stateBits |= 1;
                    body1.stateBits |= 1;
                    if (listener != null) {
                        listener.onBodyContact(body0, body1);
                    }
                }
            }
        }
        // One box array is reused for every tracker. It holds [minX, minY, maxX, maxY] around the
        // tracker's centre.
        int[] aabb = new int[4];
        for (int i = 1; i <= activeCircles[0]; i++) {
            Tracker t0 = circles[activeCircles[i]];
            if (t0.passive) {
                continue;
            }
            aabb[0] = t0.body.position.vx - t0.radius;
            aabb[1] = t0.body.position.vy - t0.radius;
            aabb[2] = t0.body.position.vx + t0.radius;
            aabb[3] = t0.body.position.vy + t0.radius;
            int[] candidates = circleGrid.query(activeCircles[i], circleCount, aabb, false);
            for (int j = 1; j <= candidates[0]; j++) {
                Tracker t1 = circles[candidates[j]];
                if (t1.passive) {
                    continue;
                }
                int dx = t0.body.position.vx - t1.body.position.vx;
                int dy = t0.body.position.vy - t1.body.position.vy;
                int combined = t0.radius + t1.radius;
                // The squares are shifted down by 10 to fit an int. dx 2048 and dy 0 give 4096,
                // and radii summing to 3000 give 8789, so that pair overlaps. distSq is 0 for any
                // separation under 32, and such pairs are skipped because no direction can be
                // formed.
                int distSq = (int)(((long)dx * dx + (long)dy * dy) >> 10);
                if (distSq != 0 && distSq < (int)(((long)combined * combined) >> 10)) {
                    int dist = Geometry.approxDistance(dx, dy);
                    // n is the unit direction from t1 to t0 in 1/1024. t0 moves along it and t1
                    // against it, so together they separate by about the overlap.
                    int nx = (int)(((long)dx << 10) / dist);
                    int ny = (int)(((long)dy << 10) / dist);
                    int overlap = combined - dist;
                    int push0, push1;
                    // Overlap is split in inverse ratio to mass.
                    // With masses 1 and 3 and overlap 100, push0 = 3·100/4 = 75 and push1 = 25.
                    if (t0.body.mass == t1.body.mass) {
                        push0 = push1 = overlap >> 1;
                    } else {
                        push0 = (int)(((long)t1.body.mass * overlap) / (t0.body.mass + t1.body.mass));
                        push1 = overlap - push0;
                    }
                    t0.body.position.vx += nx * push0 >> 10;
                    t0.body.position.vy += ny * push0 >> 10;
                    t1.body.position.vx -= nx * push1 >> 10;
                    t1.body.position.vy -= ny * push1 >> 10;
                    t0.body.flags |= 1;
                    t1.body.flags |= 1;
                }
            }
            // The tracker's box also queries bodyGrid. Each body whose bounds overlap the box is
            // tested against its outline points.
            int[] hits = bodyGrid.query(-1, bodyCount, aabb, false);
            for (int j = 1; j <= hits[0]; j++) {
                Cloth body = bodies[hits[j]];
                if (!Geometry.intersects(aabb, body.getBounds())) {
                    continue;
                }
                // t0.phase is the friction argument here as well. Only the tracker moves through
                // this call's first argument, and each tracker is tested once per body.
                if (pushFromEdges(t0.body, t0.radius, body.points, t0.phase)) {
                    t0.body.flags |= 1;
                    body.stateBits |= 1;
                    if (listener != null) {
                        listener.onTrackerContact(body, t0);
                    }
                }
            }
        }
    }

    /**
     * Order matters. applyForces rebuilds the active set the other phases share. updateGrids
     * re-reports bounds to the grids before resolveBodyPairs queries them. Within this class,
     * stateBits bit 1 is set only by resolveBodyPairs and detectContacts, both later than
     * clampContactBodies, which reads it.
     */
    public void step() {
        applyForces();
        applyDisplacement();
        relaxBodies();
        clampContactBodies();
        solveConstraints();
        updateGrids();
        resolveBodyPairs();
        // Tag -1 runs every tile, cluster and tracker contact pass after pair resolution.
        detectContacts(-1);
    }

    // -------------------------------------------------------------------------
    // Geometry helpers
    // -------------------------------------------------------------------------

    private static boolean clipSegment(MotionPredictor a, MotionPredictor b, IntVector2[] poly, int ax, int ay, int bx, int by, int friction, boolean tangentOnly) {
        // Moves segment a-b, given in path-local coordinates, so that no path vertex pokes through
        // it. r is (b − a) turned a quarter. For each vertex v1 with neighbours v0 and v2, rdot =
        // r·(v1 − a) measures how far v1 lies on r's side. A vertex counts only if a-b properly
        // crosses the spoke from v1 to the midpoint of v0 and v2. The crossing vertex with the
        // smallest rdot sets the push, and true is returned only if such a vertex exists.
        int rx = ay - by;
        int ry = bx - ax;
        int minDist = Integer.MAX_VALUE;
        // i is the vertex under test, j the one before it and i + 1 the one after it. For an open
        // path the first vertex has no previous vertex and is never tested.
        int i = 1;
        int j = 0;
        // A closed path repeats its first vertex at the end
        if (poly[0].vx == poly[poly.length - 1].vx && poly[0].vy == poly[poly.length - 1].vy) {
            i = 0;
            j = poly.length - 2;
        }
        // A null after vertex i ends a run. i then jumps to the first vertex of the next run,
        // which serves only as a previous vertex, so the vertices on either side of a null are not
        // tested.
        for (; i < poly.length - 1; i++) {
            if (poly[i + 1] == null) {
                j += 2;
                i += 2;
            } else {
                IntVector2 v0 = poly[j];
                IntVector2 v1 = poly[i];
                IntVector2 v2 = poly[i + 1];
                int rdot = (int)((long)rx * (v1.vx - ax) + (long)ry * (v1.vy - ay) >> 10);
                if (rdot < 0 || rdot >= minDist) {
                } else {
                    int hnx = (v0.vx + v2.vx) >> 1;
                    int hny = (v0.vy + v2.vy) >> 1;
                    // sideA and sideB give the sides of b and of a relative to the line through hn
                    // and v1. Different signs mean a and b lie on opposite sides of that line.
                    int sideA = (int)((long)(hnx - bx) * (v1.vy - by) - (long)(hny - by) * (v1.vx - bx) >> 10);
                    int sideB = (int)((long)(hnx - ax) * (v1.vy - ay) - (long)(hny - ay) * (v1.vx - ax) >> 10);
                    if ((sideA ^ sideB) >= 0) {
                    } else {
                        // sideC is the turn of a, b, hn, and sideC + sideB − sideA equals the turn
                        // of a, b, v1, because the three triangle areas around hn add up to it.
                        // Different signs therefore put hn and v1 on opposite sides of a-b.
                        int sideC = (int)((long)(ax - hnx) * (by - hny) - (long)(ay - hny) * (bx - hnx) >> 10);
                        if ((sideC ^ sideC + sideB - sideA) >= 0) {
                        } else {
                            minDist = rdot;
                        }
                    }
                }
            }
            j = i;
        }
        if (minDist == Integer.MAX_VALUE) {
            return false;
        }
        // pn = r · rdot / |r|², with both scaled by 1/1024. It is the projection of v1 − a onto r,
        // so after the shift the segment's line passes through the chosen vertex.
        long dot = (long)rx * rx + (long)ry * ry >> 10;
        int pnx = (int)((long)rx * minDist / dot);
        int pny = (int)((long)ry * minDist / dot);
        // An end with mass Integer.MAX_VALUE stays put while the other end still moves.
        if (a.mass != Integer.MAX_VALUE) {
            a.position.vx += pnx;
            a.position.vy += pny;
        }
        if (b.mass != Integer.MAX_VALUE) {
            b.position.vx += pnx;
            b.position.vy += pny;
        }
        // Friction 0 leaves the motion alone, and 1024 stops both ends. A value in between moves
        // lastPosition toward position by that fraction, so friction 256 turns a motion of 100
        // into 75.
        if (friction != 0) {
            // Tangent-only mode measures the midpoint's motion along the segment, scales it by
            // friction, and lowers each end's motion along the segment by half of that amount.
            // Motion along r is kept.
            if (tangentOnly) {
                int paxis = Geometry.approxDistance(rx, ry);
                int nhx = (int)(((long)rx << 10) / paxis);
                int nhy = (int)(((long)ry << 10) / paxis);
                int impulse = -nhy * ((a.position.vx + b.position.vx >> 1) - (a.lastPosition.vx + b.lastPosition.vx >> 1)) + nhx * ((a.position.vy + b.position.vy >> 1) - (a.lastPosition.vy + b.lastPosition.vy >> 1)) >> 10;
                if (friction != 1024) {
                    impulse = impulse * friction >> 10;
                }
                int jx = -nhy * impulse >> 10;
                int jy = nhx * impulse >> 10;
                a.lastPosition.vx += jx >> 1;
                a.lastPosition.vy += jy >> 1;
                b.lastPosition.vx += jx >> 1;
                b.lastPosition.vy += jy >> 1;
            } else if (friction == 1024) {
                a.lastPosition.vx = a.position.vx;
                a.lastPosition.vy = a.position.vy;
                b.lastPosition.vx = b.position.vx;
                b.lastPosition.vy = b.position.vy;
            } else {
                a.lastPosition.vx += (a.position.vx - a.lastPosition.vx) * friction >> 10;
                a.lastPosition.vy += (a.position.vy - a.lastPosition.vy) * friction >> 10;
                b.lastPosition.vx += (b.position.vx - b.lastPosition.vx) * friction >> 10;
                b.lastPosition.vy += (b.position.vy - b.lastPosition.vy) * friction >> 10;
            }
        }
        return true;
    }

    /**
     * Tests a point, in path-local coordinates, against a path whose edges are consecutive vertex
     * pairs. The last vertex is not joined to the first, and a null starts a new run. For each
     * edge, n = (−ey, ex) and the side where r·n ≥ 0 counts as inside. A negative value on any
     * edge returns null with nothing moved. Otherwise the edge with the smallest snapped distance
     * d wins, the point moves back along that normal by d, friction works as in clipSegment, and
     * the normal is returned. A path with fewer than two vertices moves nothing and returns a zero
     * vector.
     */
    private static IntVector2 projectOntoPath(MotionPredictor mp, IntVector2[] points, int px, int py, int friction) {
        int p2 = Integer.MAX_VALUE;
        int rnx = 0;
        int rny = 0;
        IntVector2 n = new IntVector2();
        int i = 0;
        for (int j = 1; j < points.length; j++) {
            if (points[j] == null) {
                j++;
                i = j;
                continue;
            }
            n.vx = points[i].vy - points[j].vy;
            n.vy = points[j].vx - points[i].vx;
            int rx = px - points[i].vx;
            int ry = py - points[i].vy;
            // The sign test uses the unsnapped normal in long arithmetic. The distance d below
            // uses the normal after snapDirection.
            long dotSq = (long)rx * n.vx + (long)ry * n.vy;
            if (dotSq < 0) {
                return null;
            }
            n.snapDirection();
            int d = (rx * n.vx + ry * n.vy) >> 10;
            if (d < p2) {
                p2 = d;
                rnx = n.vx;
                rny = n.vy;
            }
            i = j;
        }
        mp.position.vx -= (rnx * p2) >> 10;
        mp.position.vy -= (rny * p2) >> 10;
        if (friction != 0) {
            if (friction == 1024) {
                mp.lastPosition.vx = mp.position.vx;
                mp.lastPosition.vy = mp.position.vy;
            } else {
                mp.lastPosition.vx += (mp.position.vx - mp.lastPosition.vx) * friction >> 10;
                mp.lastPosition.vy += (mp.position.vy - mp.lastPosition.vy) * friction >> 10;
            }
        }
        n.vx = rnx;
        n.vy = rny;
        return n;
    }

    /**
     * Pushes a circle of the given radius out of a path given in path-local coordinates. Each edge
     * prev→i is handled by whichever part lies nearest the centre. Before the edge's start that is
     * the start vertex. Past its end it is the end vertex, which is tested only on the last edge
     * of a run. Otherwise it is the edge line, with the same inside normal as in projectOntoPath.
     * The smallest overlap wins, the centre moves out by it, and friction then works as in
     * clipSegment.
     */
    private static IntVector2 projectOutsidePath(MotionPredictor mp, int radius, IntVector2[] points, int px, int py, int friction) {
        int minOut = Integer.MAX_VALUE;
        int candidateX = 0;
        int candidateY = 0;
        IntVector2 normal = new IntVector2();
        int vertexCount = points.length;
        int prev = 0;
        for (int i = 1; i < vertexCount; i++) {
            if (points[i] == null) {
                i++;
                prev = i;
                continue;
            }
            IntVector2 cur = points[i];
            IntVector2 edgePrev = points[prev];
            int ex = cur.vx - edgePrev.vx;
            int ey = cur.vy - edgePrev.vy;
            int rx = px - edgePrev.vx;
            int ry = py - edgePrev.vy;
            int dot = (int)((long)ex * rx + (long)ey * ry >> 10);
            // A vertex becomes a candidate only when its distance is at most radius. The direction
            // −r/dist points from the centre to the vertex, so subtracting it moves the centre
            // away from the vertex.
            if (dot < 0) {
                int dist = Geometry.approxDistance(rx, ry);
                int outDist = radius - dist;
                if (outDist >= 0 && outDist < minOut) {
                    minOut = outDist;
                    candidateX = (int)(((long)-rx << 10) / dist);
                    candidateY = (int)(((long)-ry << 10) / dist);
                }
            } else {
                int len2 = (int)(((long)ex * ex + (long)ey * ey) >> 10);
                if (dot > len2) {
                    // Beyond the edge: only the last vertex of a run is tested
                    if (i == vertexCount - 1 || points[i + 1] == null) {
                        rx = px - cur.vx;
                        ry = py - cur.vy;
                        int dist = Geometry.approxDistance(rx, ry);
                        int overlap = radius - dist;
                        if (overlap >= 0 && overlap < minOut) {
                            minOut = overlap;
                            candidateX = (int)(((long)-rx << 10) / dist);
                            candidateY = (int)(((long)-ry << 10) / dist);
                        }
                    }
                } else {
                    normal.vx = -ey;
                    normal.vy = ex;
                    normal.snapDirection();
                    // overlap is the signed inside distance plus the radius, so radius 300 with
                    // n·r of −100 gives 200. Below zero the circle lies wholly outside this edge's
                    // line, and null is returned with nothing moved.
                    int overlap = normal.vx * rx + normal.vy * ry >> 10;
                    if ((overlap += radius) < 0) {
                        return null;
                    }
                    if (overlap < minOut) {
                        minOut = overlap;
                        candidateX = normal.vx;
                        candidateY = normal.vy;
                    }
                }
            }
            prev = i;
        }
        // With no candidate, minOut stays Integer.MAX_VALUE but the direction stays zero, so
        // nothing moves and a zero vector is returned.
        mp.position.vx -= (candidateX * minOut) >> 10;
        mp.position.vy -= (candidateY * minOut) >> 10;
        if (friction != 0) {
            if (friction == 1024) {
                mp.lastPosition.vx = mp.position.vx;
                mp.lastPosition.vy = mp.position.vy;
            } else {
                mp.lastPosition.vx += (mp.position.vx - mp.lastPosition.vx) * friction >> 10;
                mp.lastPosition.vy += (mp.position.vy - mp.lastPosition.vy) * friction >> 10;
            }
        }
        normal.vx = candidateX;
        normal.vy = candidateY;
        return normal;
    }

    /**
     * Pushes circle mp, of radius offset, off the closed outline. Each step handles vertex b0
     * first, then edge b0-b1 from the corrected position. Corrections are split by mass, and a
     * point with mass Integer.MAX_VALUE takes no share.
     */
    private static boolean pushFromEdges(MotionPredictor mp, int offset, MotionPredictor[] polygon, int friction) {
        boolean collided = false;
        // j trails i and starts at the last point, so edge j→i closes the outline.
        int j = polygon.length - 1;
        for (int i = 0; i < polygon.length; i++) {
            MotionPredictor b1 = polygon[i];
            MotionPredictor b0 = polygon[j];
            int cx = mp.position.vx - b0.position.vx;
            int cy = mp.position.vy - b0.position.vy;
            int distToB0 = Geometry.approxDistance(cx, cy);
            int penetration = offset - distToB0;
            if (penetration >= 0) {
                collided = true;
                // The push direction −c/dist points from mp toward b0. mp moves by selfShare ≤ 0
                // times it and b0 by otherShare ≥ 0 times it, so the two move apart.
                int pushX = (int)(((long)-cx << 10) / distToB0);
                int pushY = (int)(((long)-cy << 10) / distToB0);
                int otherShare, selfShare;
                // otherShare is the outline point's part in 1/1024, and selfShare = otherShare −
                // 1024 is mp's part, in the opposite direction. The fast cases match the general
                // formula: equal mass gives 512, mp at twice b0's gives 2048/3 = 682, and at
                // half gives 1024/3 = 341.
                if (mp.mass == Integer.MAX_VALUE) {
                    otherShare = 1024;
                } else if (b0.mass == Integer.MAX_VALUE) {
                    otherShare = 0;
                } else if (mp.mass == b0.mass) {
                    otherShare = 512;
                } else if (mp.mass == b0.mass << 1) {
                    otherShare = 682;
                } else if (mp.mass == b0.mass >> 1) {
                    otherShare = 341;
                } else {
                    otherShare = (int)(((long)mp.mass << 10) / (mp.mass + b0.mass));
                }
                selfShare = otherShare - 1024;
                // friction damps the relative tangential velocity the way it does in
                // clipSegment. 0 skips it.
                if ((pushX != 0 || pushY != 0) && friction != 0) {
                    int normal = -pushY * (mp.position.vx - mp.lastPosition.vx - b0.position.vx + b0.lastPosition.vx) + pushX * (mp.position.vy - mp.lastPosition.vy - b0.position.vy + b0.lastPosition.vy) >> 10;
                    if (friction != 1024) {
                        normal = normal * friction >> 10;
                    }
                    int ix = -pushY * normal >> 10;
                    int iy = pushX * normal >> 10;
                    mp.lastPosition.vx -= ix * selfShare >> 10;
                    mp.lastPosition.vy -= iy * selfShare >> 10;
                    b0.lastPosition.vx -= ix * otherShare >> 10;
                    b0.lastPosition.vy -= iy * otherShare >> 10;
                }
                int ix = pushX * penetration >> 10;
                int iy = pushY * penetration >> 10;
                mp.position.vx += ix * selfShare >> 10;
                mp.position.vy += iy * selfShare >> 10;
                b0.position.vx += ix * otherShare >> 10;
                b0.position.vy += iy * otherShare >> 10;
                mp.flags |= 1;
                b0.flags |= 1;
                // c is recomputed so that the edge test starts from the position the vertex test
                // has just corrected.
                cx = mp.position.vx - b0.position.vx;
                cy = mp.position.vy - b0.position.vy;
            }
            int segDx = b1.position.vx - b0.position.vx;
            int segDy = b1.position.vy - b0.position.vy;
            int segLen = Geometry.approxDistance(segDx, segDy);
            int segUx = (int)(((long)segDx << 10) / segLen);
            int segUy = (int)(((long)segDy << 10) / segLen);
            // t is mp's distance along the edge from b0. The edge test applies only when 0 ≤ t ≤
            // segLen.
            int t = segUx * cx + segUy * cy >> 10;
            if (t >= 0 && t <= segLen) {
                // closestSide is forced non-positive, so mp's side of the edge does not matter.
                // The push always uses the edge's left normal (−segUy, segUx), with mp moving
                // against it and the edge points moving along it.
                int closestSide = segUx * cy - segUy * cx >> 10;
                if (closestSide > 0) {
                    closestSide = -closestSide;
                }
                int depth = closestSide + offset;
                // A closestSide of exactly 0, with mp on the edge line, does not count as a
                // contact.
                if (depth >= 0 && closestSide < 0) {
                    collided = true;
                    int pushX = -segUy;
                    int pushY = segUx;
                    int otherShare, selfShare;
                    if (mp.mass == Integer.MAX_VALUE) {
                        otherShare = 1024;
                    } else if (b1.mass == Integer.MAX_VALUE || b0.mass == Integer.MAX_VALUE) {
                        otherShare = 0;
                    } else if (mp.mass == b0.mass && b0.mass == b1.mass) {
                        otherShare = 512;
                    } else if (mp.mass == b0.mass << 1 && b0.mass == b1.mass) {
                        otherShare = 682;
                    } else if (mp.mass == b0.mass >> 1 && b0.mass == b1.mass) {
                        otherShare = 341;
                    } else {
                        otherShare = (int)(((long)mp.mass << 10) / (mp.mass + (b1.mass + b0.mass >> 1)));
                    }
                    selfShare = otherShare - 1024;
                    // The edge's share is split by position: frac0 = t/segLen goes to b1 and the
                    // rest to b0. At a quarter of the way along, b0 takes 768/1024 and b1 takes
                    // 256/1024.
                    int frac0 = (int)(((long)t << 10) / segLen);
                    int frac1 = 1024 - frac0;
                    if ((pushX != 0 || pushY != 0) && friction != 0) {
                        int normal = -pushY * (mp.position.vx - mp.lastPosition.vx - (b0.position.vx + b1.position.vx >> 1) + (b0.lastPosition.vx + b1.lastPosition.vx >> 1)) + pushX * (mp.position.vy - mp.lastPosition.vy - (b0.position.vy + b1.position.vy >> 1) + (b0.lastPosition.vy + b1.lastPosition.vy >> 1)) >> 10;
                        if (friction != 1024) {
                            normal = normal * friction >> 10;
                        }
                        int ix = -pushY * normal >> 10;
                        int iy = pushX * normal >> 10;
                        mp.lastPosition.vx -= ix * selfShare >> 10;
                        mp.lastPosition.vy -= iy * selfShare >> 10;
                        ix = ix * otherShare >> 10;
                        iy = iy * otherShare >> 10;
                        b0.lastPosition.vx -= ix * frac1 >> 10;
                        b0.lastPosition.vy -= iy * frac1 >> 10;
                        b1.lastPosition.vx -= ix * frac0 >> 10;
                        b1.lastPosition.vy -= iy * frac0 >> 10;
                    }
                    int ix2 = pushX * depth >> 10;
                    int iy2 = pushY * depth >> 10;
                    mp.position.vx += ix2 * selfShare >> 10;
                    mp.position.vy += iy2 * selfShare >> 10;
                    ix2 = ix2 * otherShare >> 10;
                    iy2 = iy2 * otherShare >> 10;
                    b0.position.vx += ix2 * frac1 >> 10;
                    b0.position.vy += iy2 * frac1 >> 10;
                    b1.position.vx += ix2 * frac0 >> 10;
                    b1.position.vy += iy2 * frac0 >> 10;
                    mp.flags |= 1;
                    b0.flags |= 1;
                    b1.flags |= 1;
                }
            }
            j = i;
        }
        return collided;
    }

    // -------------------------------------------------------------------------
    // Cloth-cloth resolution
    // -------------------------------------------------------------------------

    private boolean resolvePair(Cloth c0, Cloth c1) {
        // Pushes each movable point of c0 that lies inside c1 to c1's nearest vertex or edge,
        // splitting the correction by mass. c0 needs at least two points, since prev starts at
        // n0 − 2. Returns whether any point was inside.
        boolean contact = false;
        int n0 = c0.points.length;
        int n1 = c1.points.length;
        int[] bb0 = c0.getBounds();
        int[] bb1 = c1.getBounds();
        // Best edge on the back side of the moving point and the alternative on its front side
        int start = 0;
        int end = 0;
        int lenSq = 0;
        int altStart = 0;
        int altEnd = 0;
        int altLenSq = 0;
        int axisX = 0;
        int axisY = 0;
        int altAxisX = 0;
        int altAxisY = 0;
        // cur walks the outline with prev and next as its neighbours. The chord prev→next turned a
        // quarter (edgeX, edgeY below) is used as c0's direction at cur.
        int cur = n0 - 1;
        int prev = n0 - 2;
        for (int next = 0; next < n0; next++) {
            MotionPredictor p0 = c0.points[cur];
            IntVector2 pv = p0.position;
            // Pinned points are never moved. The cheap bounds test runs before c1.containsPoint.
            if (p0.mass != Integer.MAX_VALUE
                && Geometry.containsPoint(bb1, pv)
                && c1.containsPoint(pv)) {
                contact = true;
                int edgeX = c0.points[prev].position.vy - c0.points[next].position.vy;
                int edgeY = c0.points[next].position.vx - c0.points[prev].position.vx;
                int dist = Integer.MAX_VALUE;
                int proj = -1;
                int altDist = Integer.MAX_VALUE;
                int altProj = -1;
                int cm1 = n1 - 1;
                for (int c = 0; c < n1; c++) {
                    MotionPredictor m0 = c1.points[c];
                    MotionPredictor m1 = c1.points[cm1];
                    // Only c1 edges whose bounding box overlaps c0's bounds are considered.
                    if ((m1.position.vx > m0.position.vx ? m1.position.vx : m0.position.vx) >= bb0[0]
                        && (m0.position.vx < m1.position.vx ? m0.position.vx : m1.position.vx) <= bb0[2] && (m1.position.vy > m0.position.vy ? m1.position.vy : m0.position.vy) >= bb0[1] && (m0.position.vy < m1.position.vy ? m0.position.vy : m1.position.vy) <= bb0[3]) {
                        int dx = m0.position.vx - m1.position.vx;
                        int dy = m0.position.vy - m1.position.vy;
                        // t is pv's projection onto the edge from m1 toward m0, scaled by the edge
                        // length and by 1/1024.
                        int t = (int)((long)dx * (pv.vx - m1.position.vx) + (long)dy * (pv.vy - m1.position.vy) >> 10);
                        // Before the edge's start the nearest feature is vertex m1, at the plain
                        // distance side. Each feature is filed by whether the edge normal agrees
                        // with c0's direction at cur: agreeing features go to the alternative slot
                        // and the rest to the main slot.
                        if (t < 0) {
                            int side = Geometry.approxDistance(pv.vx - m1.position.vx, pv.vy - m1.position.vy);
                            if ((int)((long)-dy * edgeX + (long)dx * edgeY >> 10) > 0) {
                                if (side < altDist) {
                                    altDist = side;
                                    altAxisX = pv.vx - m1.position.vx;
                                    altAxisY = pv.vy - m1.position.vy;
                                    altProj = -1;
                                    altStart = cm1;
                                }
                            } else if (side < dist) {
                                dist = side;
                                axisX = pv.vx - m1.position.vx;
                                axisY = pv.vy - m1.position.vy;
                                proj = -1;
                                start = cm1;
                            }
                        } else {
                            int len2 = (int)((long)dx * dx + (long)dy * dy >> 10);
                            // Nothing is recorded past m0. m0 is tried as the start vertex of the
                            // next edge.
                            if (t > len2) {
                            } else {
                                int len = Geometry.approxDistance(dx, dy);
                                int tx = (int)(((long)dx << 10) / len);
                                int ty = (int)(((long)dy << 10) / len);
                                // side is the signed perpendicular distance from the edge line in
                                // world units, since (tx, ty) has length 1024. The axis stored
                                // with it is the unit normal (−ty, tx).
                                int side = (int)((long)tx * (pv.vy - m1.position.vy) - (long)ty * (pv.vx - m1.position.vx) >> 10);
                                if ((int)((long)-ty * edgeX + (long)tx * edgeY >> 10) > 0) {
                                    if (side < altDist) {
                                        altDist = side;
                                        altAxisX = -ty;
                                        altAxisY = tx;
                                        altStart = cm1;
                                        altEnd = c;
                                        altProj = t;
                                        altLenSq = len2;
                                    }
                                } else if (side < dist) {
                                    dist = side;
                                    axisX = -ty;
                                    axisY = tx;
                                    start = cm1;
                                    end = c;
                                    proj = t;
                                    lenSq = len2;
                                }
                            }
                        }
                    }
                    cm1 = c;
                }
                // The alternative replaces the main feature when there is no main feature, or when
                // the alternative is under half as far. altDist 100 beats dist 300, but altDist
                // 200 does not.
                if (dist == Integer.MAX_VALUE || (altDist != Integer.MAX_VALUE && (altDist < 0 ? -altDist : altDist) < (dist < 0 ? -dist : dist) >> 1)) {
                    dist = altDist;
                    axisX = altAxisX;
                    axisY = altAxisY;
                    start = altStart;
                    end = altEnd;
                    proj = altProj;
                    lenSq = altLenSq;
                }
                if (proj == -1) {
                    // Nearest feature is a vertex
                    MotionPredictor m0 = c1.points[start];
                    int share;
                    // share is m0's share and normal = share − 1024 is p0's. Together they
                    // close the full gap, so with equal mass both meet half-way. The fast cases
                    // give the formula's values (512, 682, 341).
                    if (p0.mass == m0.mass) {
                        share = 512;
                    } else if (p0.mass == m0.mass << 1) {
                        share = 682;
                    } else if (p0.mass == m0.mass >> 1) {
                        share = 341;
                    } else {
                        share = (int)(((long)p0.mass << 10) / (p0.mass + m0.mass));
                    }
                    int normal = share - 1024;
                    // axis is the unscaled gap from m0 to p0, so the moves below close it exactly.
                    // Friction divides by |axis|² to get the relative motion along (−axisY,
                    // axisX).
                    if (axisX != 0 || axisY != 0) {
                        int friction = c0.friction + c1.friction >> 1;
                        if (friction != 0) {
                            long denom = ((long)axisX * axisX + (long)axisY * axisY);
                            long impulse = ((long)-axisY * (p0.position.vx - p0.lastPosition.vx - m0.position.vx + m0.lastPosition.vx) + (long)axisX * (p0.position.vy - p0.lastPosition.vy - m0.position.vy + m0.lastPosition.vy) << 10);
                            impulse = impulse / denom;
                            if (friction != 1024) {
                                impulse = impulse * friction >> 10;
                            }
                            int px = (int)(-axisY * impulse >> 10);
                            int py = (int)(axisX * impulse >> 10);
                            p0.lastPosition.vx -= px * normal >> 10;
                            p0.lastPosition.vy -= py * normal >> 10;
                            m0.lastPosition.vx -= px * share >> 10;
                            m0.lastPosition.vy -= py * share >> 10;
                        }
                    }
                    p0.position.vx += axisX * normal >> 10;
                    p0.position.vy += axisY * normal >> 10;
                    m0.position.vx += axisX * share >> 10;
                    m0.position.vy += axisY * share >> 10;
                    p0.flags |= 1;
                    m0.flags |= 1;
                    // A Constraint tying p0 to m0 goes on c0 if c0 has flag 1, and otherwise on
                    // c1. Flag 4 on both points blocks a second one for either point.
                    if ((c0.flags & 1) != 0 || (c1.flags & 1) != 0) {
                        if ((p0.flags & 4) == 0 && (m0.flags & 4) == 0) {
                            Constraint solver = new Constraint(p0, m0, 512, 10240, 0);
                            boolean applied = (c0.flags & 1) != 0 ? c0.tryAddSolver(solver) : c1.tryAddSolver(solver);
                            if (applied) {
                                p0.flags |= 4;
                                m0.flags |= 4;
                            }
                        }
                    }
                } else {
                    // Nearest feature is an edge
                    MotionPredictor m0 = c1.points[start];
                    MotionPredictor m1 = c1.points[end];
                    int v0, v1;
                    if (p0.mass == Integer.MAX_VALUE) {
                        v0 = 1024;
                    } else if (m0.mass == Integer.MAX_VALUE) {
                        v0 = 0;
                    } else if (p0.mass == m0.mass && m0.mass == m1.mass) {
                        v0 = 512;
                    } else if (p0.mass == m0.mass << 1 && m0.mass == m1.mass) {
                        v0 = 682;
                    } else if (p0.mass == m0.mass >> 1 && m0.mass == m1.mass) {
                        v0 = 341;
                    } else {
                        v0 = (int)(((long)p0.mass << 10) / (p0.mass + (m1.mass + m0.mass >> 1)));
                    }
                    v1 = v0 - 1024;
                    // t is the contact's fraction along the edge from m0, in 1/1024. m0 takes 1024
                    // − t of the edge's share and m1 takes t, so t 256 gives 768 and 256.
                    int t = 0;
                    if (lenSq != 0) {
                        t = (int)(((long)proj << 10) / lenSq);
                    }
                    int t2 = 1024 - t;
                    if (axisX != 0 || axisY != 0) {
                        int friction = c0.friction + c1.friction >> 1;
                        if (friction != 0) {
                            int normal = -axisY * (p0.position.vx - p0.lastPosition.vx - (m0.position.vx + m1.position.vx >> 1) + (m0.lastPosition.vx + m1.lastPosition.vx >> 1)) + axisX * (p0.position.vy - p0.lastPosition.vy - (m0.position.vy + m1.position.vy >> 1) + (m0.lastPosition.vy + m1.lastPosition.vy >> 1)) >> 10;
                            if (friction != 1024) {
                                normal = normal * friction >> 10;
                            }
                            int px = -axisY * normal >> 10;
                            int py = axisX * normal >> 10;
                            p0.lastPosition.vx -= px * v1 >> 10;
                            p0.lastPosition.vy -= py * v1 >> 10;
                            px = px * v0 >> 10;
                            py = py * v0 >> 10;
                            m0.lastPosition.vx -= px * t2 >> 10;
                            m0.lastPosition.vy -= py * t2 >> 10;
                            m1.lastPosition.vx -= px * t >> 10;
                            m1.lastPosition.vy -= py * t >> 10;
                        }
                    }
                    // The unit normal is scaled by the signed distance and then split: p0 moves by
                    // v1 ≤ 0 of it and the edge points by v0.
                    axisX = axisX * dist >> 10;
                    axisY = axisY * dist >> 10;
                    p0.position.vx += axisX * v1 >> 10;
                    p0.position.vy += axisY * v1 >> 10;
                    int sx = axisX * v0 >> 10;
                    int sy = axisY * v0 >> 10;
                    m0.position.vx += sx * t2 >> 10;
                    m0.position.vy += sy * t2 >> 10;
                    m1.position.vx += sx * t >> 10;
                    m1.position.vy += sy * t >> 10;
                    p0.flags |= 1;
                    m0.flags |= 1;
                    m1.flags |= 1;
                    if ((c0.flags & 1) != 0 || (c1.flags & 1) != 0) {
                        // Only p0 is checked and marked with flag 4 here. The solver ties p0 to an
                        // Edge of m0 and m1 at fraction t.
                        if ((p0.flags & 4) == 0) {
                            Constraint solver = new Constraint(p0, new Edge(m0, m1, t), 512, 10240, 0);
                            boolean applied = (c0.flags & 1) != 0 ? c0.tryAddSolver(solver) : c1.tryAddSolver(solver);
                            if (applied) {
                                p0.flags |= 4;
                            }
                        }
                    }
                }
            }
            prev = cur;
            cur = next;
        }
        return contact;
    }

    /**
     * Runs a separating-axis test over every edge normal of both outlines and returns false, with
     * nothing moved, when any axis separates them. Otherwise it takes the axis of least depth,
     * finds each side's touching vertex or edge, and splits the depth by mass across those
     * points.
     */
    private boolean resolveAlignedPair(Cloth c0, Cloth c1) {
        final int MAX_GEOM = 1024;
        // One candidate axis for each outline edge of either body. ortho holds each axis's overlap
        // depth, and separateAlongAxis fills it.
        int[][] axes = new int[c0.points.length + c1.points.length][2];
        int[] ortho = new int[axes.length];
        int axisCount = 0;
        int n0 = c0.points.length;
        int n1 = c1.points.length;
        int prev = n0 - 1;
        for (int i = 0; i < n0; i++) {
            // The axis is edge prev→i turned a quarter and not normalised. separateAlongAxis
            // returns false at the first axis with a gap, and both bodies are then left untouched.
            axes[axisCount][0] = c0.points[prev].position.vy - c0.points[i].position.vy;
            axes[axisCount][1] = c0.points[i].position.vx - c0.points[prev].position.vx;
            if (!separateAlongAxis(c0.points, c1.points, axes, ortho, axisCount)) {
                return false;
            }
            axisCount++;
            prev = i;
        }
        prev = n1 - 1;
        for (int i = 0; i < n1; i++) {
            IntVector2 m1 = c1.points[i].position;
            IntVector2 m0 = c1.points[prev].position;
            axes[axisCount][0] = m0.vy - m1.vy;
            axes[axisCount][1] = m1.vx - m0.vx;
            if (!separateAlongAxis(c0.points, c1.points, axes, ortho, axisCount)) {
                return false;
            }
            axisCount++;
            prev = i;
        }
        IntVector2 axis = new IntVector2();
        int[] c = new int[1];
        // findMinAxis picks the axis with the least depth per unit length and returns that axis's
        // length. c[0] receives the depth.
        int len = findMinAxis(axes, ortho, axisCount, axis, c);
        if (len != 0) {
            axis.divideToFixed(len);
        }
        MotionPredictor[] m0 = new MotionPredictor[2];
        MotionPredictor[] m1 = new MotionPredictor[2];
        // findExtremes gives each body's touching feature: one point for a vertex, or two points
        // for an edge.
        int numA = findExtremes(axis, c0.points, m0);
        int numB = findExtremes(axis.negate(), c1.points, m1);
        int massA = 0;
        int massB = 0;
        int lastX = 0;
        int lastY = 0;
        int lastXB = 0;
        int lastYB = 0;
        for (int i = 0; i < numA; i++) {
            // Mass and velocity are summed over the feature points and halved for two.
            // Integer.MAX_VALUE is left unhalved.
            massA = m0[i].mass == Integer.MAX_VALUE || massA == Integer.MAX_VALUE ? Integer.MAX_VALUE : massA + m0[i].mass;
            lastX += m0[i].position.vx - m0[i].lastPosition.vx;
            lastY += m0[i].position.vy - m0[i].lastPosition.vy;
        }
        if (numA == 2) {
            if (massA != Integer.MAX_VALUE) {
                massA >>= 1;
            }
            lastX >>= 1;
            lastY >>= 1;
        }
        for (int i = 0; i < numB; i++) {
            massB = m1[i].mass == Integer.MAX_VALUE || massB == Integer.MAX_VALUE ? Integer.MAX_VALUE : massB + m1[i].mass;
            lastXB += m1[i].position.vx - m1[i].lastPosition.vx;
            lastYB += m1[i].position.vy - m1[i].lastPosition.vy;
        }
        if (numB == 2) {
            if (massB != Integer.MAX_VALUE) {
                massB >>= 1;
            }
            lastXB >>= 1;
            lastYB >>= 1;
        }
        // shareB is c1's part of the correction in 1/1024, and c0 takes 1024 minus it. Equal
        // masses give 512 each, and a pinned side leaves it all to the other.
        int shareB;
        if (massA == Integer.MAX_VALUE) {
            shareB = 1024;
        } else if (massB == Integer.MAX_VALUE) {
            shareB = 0;
        } else {
            shareB = (int)(((long)massA << 10) / (massA + massB));
        }
        int sx = 0;
        int sy = 0;
        int lastX0 = 0;
        int lastY0 = 0;
        int friction = c0.friction + c1.friction >> 1;
        // Friction: lastSep is the relative motion of the two features along (−axis.vy, axis.vx).
        // Scaled by friction, it goes into c0's lastPosition by 1024 − shareB and into c1's by
        // −shareB.
        if (friction != 0) {
            int lastSep = -axis.vy * (lastX - lastXB) + axis.vx * (lastY - lastYB) >> 10;
            sx = -axis.vy * lastSep >> 10;
            sy = axis.vx * lastSep >> 10;
            if (friction != 1024) {
                sx = sx * friction >> 10;
                sy = sy * friction >> 10;
            }
            lastX0 = sx * (1024 - shareB) >> 10;
            lastY0 = sy * (1024 - shareB) >> 10;
            sx = sx * -shareB >> 10;
            sy = sy * -shareB >> 10;
        }
        // The axis is scaled by the depth c[0]. c0 moves by (1024 − shareB)/1024 of it, and c1 by
        // −shareB/1024 of it, in the opposite direction.
        axis.vx = axis.vx * c[0] >> 10;
        axis.vy = axis.vy * c[0] >> 10;
        int mx0 = axis.vx * (1024 - shareB) >> 10;
        int my0 = axis.vy * (1024 - shareB) >> 10;
        int mx1 = axis.vx * -shareB >> 10;
        int my1 = axis.vy * -shareB >> 10;
        // t0 and t1 split one side's move between its two points: m[0] gets t/1024 and m[1] gets
        // the rest. A single point keeps the full 1024.
        int t0 = 1024;
        int t1 = 1024;
        if (numA == 2 && numB == 2) {
            t0 = Integer.MIN_VALUE;
            int ax = m0[0].position.vx - m0[1].position.vx;
            int ay = m0[0].position.vy - m0[1].position.vy;
            int awdist = (int)((long)ax * ax + (long)ay * ay >> 10);
            if (awdist == 0) {
                t0 = 0;
            } else {
                // The other feature's points are projected onto the edge from m0[1] to m0[0], in
                // 1/1024. Both inside gives their midpoint. One inside and one past an end gives
                // the midpoint of the inside one and that end. Past opposite ends gives 512. With
                // t00 200 and t01 600, t0 is 400, so m0[0] takes 400/1024 and m0[1] 624/1024.
                // Both past the same end gives that end.
                int t00 = (int)(((long)ax * (m1[0].position.vx - m0[1].position.vx) + (long)ay * (m1[0].position.vy - m0[1].position.vy)) / awdist);
                int t01 = (int)(((long)ax * (m1[1].position.vx - m0[1].position.vx) + (long)ay * (m1[1].position.vy - m0[1].position.vy)) / awdist);
                if (t00 >= 0 && t00 <= MAX_GEOM && t01 >= 0 && t01 <= MAX_GEOM) {
                    t0 = t00 + t01 >> 1;
                } else if (t00 >= 0 && t00 <= MAX_GEOM && t01 < 0) {
                    t0 = t00 >> 1;
                } else if (t00 >= 0 && t00 <= MAX_GEOM && t01 > MAX_GEOM) {
                    t0 = t00 + MAX_GEOM >> 1;
                } else if (t01 >= 0 && t01 <= MAX_GEOM && t00 < 0) {
                    t0 = t01 >> 1;
                } else if (t01 >= 0 && t01 <= MAX_GEOM && t00 > MAX_GEOM) {
                    t0 = t01 + MAX_GEOM >> 1;
                } else if ((t00 < 0 && t01 > MAX_GEOM) || (t00 > MAX_GEOM && t01 < 0)) {
                    t0 = 512;
                } else {
                    t0 = t00 < 0 ? 0 : MAX_GEOM;
                }
            }
            // Same rule for c1's edge, with c0's points projected onto the edge from m1[1] to
            // m1[0].
            t1 = Integer.MIN_VALUE;
            int bx = m1[0].position.vx - m1[1].position.vx;
            int by = m1[0].position.vy - m1[1].position.vy;
            int bwdist = (int)((long)bx * bx + (long)by * by >> 10);
            if (bwdist == 0) {
                t1 = 0;
            } else {
                int t11 = (int)(((long)bx * (m0[0].position.vx - m1[1].position.vx) + (long)by * (m0[0].position.vy - m1[1].position.vy)) / bwdist);
                int t10 = (int)(((long)bx * (m0[1].position.vx - m1[1].position.vx) + (long)by * (m0[1].position.vy - m1[1].position.vy)) / bwdist);
                if (t11 >= 0 && t11 <= MAX_GEOM && t10 >= 0 && t10 <= MAX_GEOM) {
                    t1 = t11 + t10 >> 1;
                } else if (t11 >= 0 && t11 <= MAX_GEOM && t10 < 0) {
                    t1 = t11 >> 1;
                } else if (t11 >= 0 && t11 <= MAX_GEOM && t10 > MAX_GEOM) {
                    t1 = t11 + MAX_GEOM >> 1;
                } else if (t10 >= 0 && t10 <= MAX_GEOM && t11 < 0) {
                    t1 = t10 >> 1;
                } else if (t10 >= 0 && t10 <= MAX_GEOM && t11 > MAX_GEOM) {
                    t1 = t10 + MAX_GEOM >> 1;
                } else if ((t11 < 0 && t10 > MAX_GEOM) || (t11 > MAX_GEOM && t10 < 0)) {
                    t1 = 512;
                } else {
                    t1 = t11 < 0 ? 0 : MAX_GEOM;
                }
            }
        } else if (numA == 2 && numB == 1) {
            // A single c1 point splits c0's move by its clamped position along c0's edge, from
            // m0[1] at 0 to m0[0] at 1024, so the nearer end takes more.
            int ex = m0[0].position.vx - m0[1].position.vx;
            int ey = m0[0].position.vy - m0[1].position.vy;
            int t = (int)((long)ex * ex + (long)ey * ey >> 10);
            if (t == 0) {
                t0 = 0;
            } else {
                t0 = (int)(((long)ex * (m1[0].position.vx - m0[1].position.vx) + (long)ey * (m1[0].position.vy - m0[1].position.vy)) / t);
                if (t0 < 0) {
                    t0 = 0;
                }
                if (t0 > MAX_GEOM) {
                    t0 = MAX_GEOM;
                }
            }
        } else if (numA == 1 && numB == 2) {
            // The mirror of the case above, with c0's single point projected onto c1's edge and
            // clamped to 0..1024.
            int bx = m1[0].position.vx - m1[1].position.vx;
            int by = m1[0].position.vy - m1[1].position.vy;
            int t = (int)((long)bx * bx + (long)by * by >> 10);
            if (t == 0) {
                t1 = 0;
            } else {
                t1 = (int)(((long)bx * (m0[0].position.vx - m1[1].position.vx) + (long)by * (m0[0].position.vy - m1[1].position.vy)) / t);
                if (t1 < 0) {
                    t1 = 0;
                }
                if (t1 > MAX_GEOM) {
                    t1 = MAX_GEOM;
                }
            }
        }
        // A pinned point gets no share: a pinned m[0] sets t to 0, and a pinned m[1] sets it to
        // 1024.
        if (m0[0].mass == Integer.MAX_VALUE) {
            t0 = 0;
        } else if (numA == 2 && m0[1].mass == Integer.MAX_VALUE) {
            t0 = MAX_GEOM;
        }
        if (m1[0].mass == Integer.MAX_VALUE) {
            t1 = 0;
        } else if (numB == 2 && m1[1].mass == Integer.MAX_VALUE) {
            t1 = MAX_GEOM;
        }
        for (int i = 0; i < numA; i++) {
            if (i == 1) {
                m0[i].position.vx += mx0 * (1024 - t0) >> 10;
                m0[i].position.vy += my0 * (1024 - t0) >> 10;
            } else {
                m0[i].position.vx += mx0 * t0 >> 10;
                m0[i].position.vy += my0 * t0 >> 10;
            }
            if (friction != 0) {
                m0[i].lastPosition.vx += lastX0;
                m0[i].lastPosition.vy += lastY0;
            }
            m0[i].flags |= 1;
        }
        for (int i = 0; i < numB; i++) {
            if (i == 1) {
                m1[i].position.vx += mx1 * (1024 - t1) >> 10;
                m1[i].position.vy += my1 * (1024 - t1) >> 10;
            } else {
                m1[i].position.vx += mx1 * t1 >> 10;
                m1[i].position.vy += my1 * t1 >> 10;
            }
            if (friction != 0) {
                m1[i].lastPosition.vx += sx;
                m1[i].lastPosition.vy += sy;
            }
            m1[i].flags |= 1;
        }
        return true;
    }

    /**
     * Collects the points of pts that lie within 1024 of the smallest projection onto axis,
     * keeping at most two. The first two found are kept, and after that a point replaces one of
     * them when it extends the lowest or the highest perpendicular value. With projections 0, 500
     * and 2000, the first two qualify and the third does not. When pts is not empty the result is
     * 1 or 2, because the minimum point always qualifies; out must hold two entries.
     */
    private static int findExtremes(IntVector2 axis, MotionPredictor[] pts, MotionPredictor[] out) {
        int[] proj = new int[pts.length];
        int minProj = (int)(((long)pts[0].position.vx * axis.vx + (long)pts[0].position.vy * axis.vy) >> 10);
        proj[0] = minProj;
        for (int i = 1; i < pts.length; i++) {
            proj[i] = (int)(((long)pts[i].position.vx * axis.vx + (long)pts[i].position.vy * axis.vy) >> 10);
            if (proj[i] < minProj) {
                minProj = proj[i];
            }
        }
        int count = 0;
        int[] perp = new int[2];
        int maxIdx = 0;
        for (int i = 0; i < pts.length; i++) {
            if (proj[i] >= minProj + 1024) {
                continue;
            }
            int d = (int)(((long)pts[i].position.vx * -axis.vy + (long)pts[i].position.vy * axis.vx) >> 10);
            if (count < 2) {
                perp[count] = d;
                out[count] = pts[i];
                count++;
                if (count > 1) {
                    maxIdx = perp[1] > perp[0] ? 1 : 0;
                }
            } else {
                // lo and hi are the slots with the smaller and the larger perpendicular value. A
                // replacement only widens the pair, so maxIdx stays correct without being
                // recomputed.
                int lo = maxIdx == 0 ? 1 : 0;
                int hi = maxIdx == 0 ? 0 : 1;
                if (d < perp[lo]) {
                    perp[lo] = d;
                    out[lo] = pts[i];
                } else if (d > perp[hi]) {
                    perp[hi] = d;
                    out[hi] = pts[i];
                }
            }
        }
        return count;
    }

    /**
     * Projects both outlines onto axis i and returns false when the intervals do not overlap. Up
     * to rounding, depthA is c1's minimum minus c0's maximum, and depthB is c1's maximum minus
     * c0's minimum. The smaller overlap goes into ortho[i], and the axis is flipped when that is
     * the max0 − min1 side. Example: c0 at 0..1000 and c1 at 800..2000 give depthA −200 and depthB
     * 2000, so the axis flips and ortho[i] is 200.
     */
    private boolean separateAlongAxis(MotionPredictor[] p0, MotionPredictor[] p1, int[][] axes, int[] ortho, int i) {
        int halfExtent = 0;
        int center = 0;
        int depthA = 0;
        int depthB = 0;
        for (int j = 0; j < 2; j++) {
            IntVector2 v;
            int d;
            int max, min;
            MotionPredictor[] pts = j == 0 ? p0 : p1;
            v = pts[0].position;
            min = max = (int)((long)v.vx * axes[i][0] + (long)v.vy * axes[i][1] >> 10);
            int count = pts.length;
            // The else-if is enough here because min and max start out equal.
            for (int k = 1; k < count; k++) {
                v = pts[k].position;
                d = (int)((long)v.vx * axes[i][0] + (long)v.vy * axes[i][1] >> 10);
                if (d < min) {
                    min = d;
                } else if (d > max) {
                    max = d;
                }
            }
            if (j == 0) {
                halfExtent = max - min >> 1;
                center = max + min >> 1;
            } else {
                depthA = min - halfExtent - center;
                depthB = max + halfExtent - center;
            }
        }
        if (depthA > 0 || depthB < 0) {
            return false;
        }
        if ((depthA < 0 ? -depthA : depthA) < (depthB < 0 ? -depthB : depthB)) {
            axes[i][0] = -axes[i][0];
            axes[i][1] = -axes[i][1];
            ortho[i] = -depthA;
        } else {
            ortho[i] = depthB;
        }
        return true;
    }

    /**
     * Turns each ortho depth into world units by dividing it by its axis length, and picks the
     * smallest; zero-length axes get Integer.MAX_VALUE. An axis of length 2048 with ortho 200
     * gives 200 · 1024 / 2048 = 100. The chosen axis and depth are written to axis and c[0], and
     * the chosen axis's length is returned. With count 0 it returns 0 and writes nothing.
     */
    private static int findMinAxis(int[][] axes, int[] ortho, int count, IntVector2 axis, int[] c) {
        int index = -1;
        int minLen = 0;
        for (int i = 0; i < count; i++) {
            int len = Geometry.approxDistance(axes[i][0], axes[i][1]);
            if (len == 0) {
                ortho[i] = Integer.MAX_VALUE;
            } else {
                ortho[i] = (int)(((long)ortho[i] << 10) / len);
            }
            if (index == -1 || ortho[i] < c[0]) {
                index = i;
                minLen = len;
                c[0] = ortho[i];
                axis.vx = axes[i][0];
                axis.vy = axes[i][1];
            }
        }
        return minLen;
    }
  }
