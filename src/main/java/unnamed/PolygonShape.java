package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

/**
 * Input positions are fixed point with 10 fractional bits. The >> 10 shifts convert them to
 * pixels.
 */
public class PolygonShape
{
    private byte shapeType;
    private int[] xPoints, yPoints;

    private int[] triangles;
    private boolean failed = false;

    private int[] order;

    public void fill(DirectGraphics g, int color) {
        g.fillPolygon(xPoints, 0, yPoints, 0, xPoints.length, color);
    }

    public PolygonShape(byte shapeType, int arraySize, Image image,
            IntVector2[] points)
    {
        this.shapeType = shapeType;

        // Only these types allocate point arrays. Other types, such as 1, leave them null, so fill
        // works only for these.
        if (shapeType == 2
                || shapeType == 3
                || shapeType == 6
                || shapeType == 4
                || shapeType == 5
                || shapeType == 8)
        {
            int arraySize2;

            // type 3 keeps one extra point for the source position
            arraySize2 = arraySize;
            if (shapeType == 3) {
                arraySize2++;
            }

            xPoints = new int[arraySize2];
            yPoints = new int[arraySize2];
        }
    }

    /**
     * points.length must not exceed the constructor's arraySize.
     */
    public void update(MotionPredictor[] points, IntVector2 source) {
        if (shapeType == 2
                || shapeType == 3
                || shapeType == 6
                || shapeType == 4
                || shapeType == 5
                || shapeType == 8)
        {
            final int arraySize = points.length;
            int i;

            for (i = 0; i < arraySize; i++) {
                final IntVector2 point;

                point = points[i].position;

                // An arithmetic shift floors: vx 5120 gives 5, and vx -1 gives -1.
                xPoints[i] = point.vx >> 10;
                yPoints[i] = point.vy >> 10;
            }

            if (shapeType == 3) {
                xPoints[points.length] = source.vx >> 10;
                yPoints[points.length] = source.vy >> 10;
            }
        }

        if (shapeType == 1
                || shapeType == 4)
        {
            triangulate(points);
        }
    }

    /**
     * Ear clipping over the point indices. The output holds n-2 index triples.
     */
    private void triangulate(MotionPredictor[] points) {
        // the cached triangulation is rebuilt only when one of its
        // triangles has a non-negative cross product
        {
            boolean cacheValid = true;

            // After a failed run there is no early exit, so a full rebuild is always attempted.
            if (triangles != null && !failed) {
                final int triangleCount = triangles.length / 3;

                // check for a valid triangle

                for (int i = 0; i < triangleCount; i++) {
                    IntVector2 a, b, c;
                    int dx1, dy1, dx2, dy2;
                    int cross;

                    a = points[triangles[i*3 + 0]].position;
                    b = points[triangles[i*3 + 1]].position;
                    c = points[triangles[i*3 + 2]].position;

                    dx1 = b.vx - a.vx;
                    dy1 = b.vy - a.vy;
                    dx2 = c.vx - a.vx;
                    dy2 = c.vy - a.vy;

                    // The product carries 20 fractional bits in a long. Shifting by 10 brings it
                    // back to 10 before the cast.
                    cross = (int)((((long)dx1 * dy2) - (long)dy1 * dx2) >> 10);

                    // Stored triangles are reversed from the order isEar accepts, so a valid one
                    // has a negative cross. A zero-area triangle forces a rebuild on every call.
                    if (cross >= 0) {
                        cacheValid = false;
                        break;
                    }
                }

                if (cacheValid) {
                    return;
                }
            }

            // allocate output
            {
                // Both arrays are sized from the first call's point count, so later calls must
                // pass the same count.
                if (triangles == null) triangles = new int[3 * (points.length - 2)];

                int index = 0;

                // create the work set
                int n = points.length;
                if (order == null) order = new int[n];
                for (int i = 0; i < n; i++) {
                    order[i] = i;
                }

                // track the number of potentially degenerate vertices
                // - we bail out if we get an invalid input and can't make any more cuts
                int runCount = n << 1;

                // - current target index
                int v = n - 1;

                while (n > 2) {
                    int v0, v1, v2;

                    // Gives up after 2n tries without a cut, and resets to 2n after each cut. On
                    // failure the output is left partly written.
                    if (runCount-- <= 0) {
                        // we've tried n*2 times without making a single additional cut. bail.
                        this.failed = true;
                        return;
                    }

                    // we've got three indices to examine - the target and its two surroundings
                    {
                        // Each try advances the window by one vertex, wrapping at the current
                        // work-set size.
                        v0 = v;
                        if (v0 >= n) v0 = 0;

                        v1 = v0 + 1;
                        if (v1 >= n) v1 = 0;

                        v2 = v1 + 1;
                        if (v2 >= n) v2 = 0;

                        v = v1;
                    }

                    // test v1 to see if it an ear

                    if (isEar(points, v0, v1, v2, order, n)) {
                        // emit the triangle
                        {
                            // Emitted in reverse order, which is the winding the cached check
                            // above relies on.
                            triangles[index++] = order[v2];
                            triangles[index++] = order[v1];
                            triangles[index++] = order[v0];
                        }

                        // remove v1 from the work set
                        {
                            int j = v1;
                            for (int i = v1 + 1; i < n; i++) {
                                order[j] = order[i];
                                j = i;
                            }

                            n--;

                            // v pointed at v1, which now holds the former v2. It wraps only when
                            // v1 was the last entry.
                            if (v >= n) {
                                v = 0;
                            }

                            runCount = n << 1;
                        }
                    }
                }

                failed = false;
            }
        }
    }
    private boolean isEar(MotionPredictor[] points,
            int v0, int v1, int v2,
            int[] order, int orderCount)
    {
        {
            IntVector2 a, b, c;
            int dx1, dy1, dx2, dy2;
            int cross;

            /*
             * construct the components of the corner cross product
             * - the cross product, we must obey CCW order
             */
            {
                a = points[order[v1]].position;
                b = points[order[v0]].position;
                c = points[order[v2]].position;

                dx1 = a.vx - b.vx;
                dy1 = a.vy - b.vy;
                dx2 = c.vx - b.vx;
                dy2 = c.vy - b.vy;
            }

            /*
             * compute the z component of the corner cross product
             */
            {
                // A zero cross, meaning collinear, is accepted as a left turn.
                cross = (int)((((long)dx1 * dy2) - (long)dy1 * dx2) >> 10);
            }

            /*
             * if the z component of the corner cross product is <0,
             * we are standing in a right (non-CCW) turn
             */
            if (cross < 0) {
                return false;
            }
        }

        // test to see that no other vertex is within the wedge
        {
            int i;

            // i is a position in order, not a point id, so only the three corner positions are
            // skipped.
            for (i = 0; i < orderCount; i++) {
                if (i == v0) {
                    continue;
                } else if (i == v1) {
                    continue;
                } else if (i == v2) {
                    continue;
                } else {
                    IntVector2 a, b, c, p;
                    int cross0, cross1, cross2;

                    // cache the four points

                    a = points[order[v1]].position;
                    b = points[order[v0]].position;
                    c = points[order[v2]].position;
                    p = points[order[i]].position;

                    // These signs match the orientation accepted above. Because the test uses >=,
                    // a point lying on an edge also rejects the ear.
                    cross0 = (int)((  ((long)(a.vx - b.vx) * (p.vy - b.vy))
                                    - ((long)(a.vy - b.vy) * (p.vx - b.vx))
                                ) >> 10);
                    cross1 = (int)((  ((long)(b.vx - c.vx) * (p.vy - c.vy))
                                    - ((long)(b.vy - c.vy) * (p.vx - c.vx))
                                ) >> 10);
                    cross2 = (int)((  ((long)(c.vx - a.vx) * (p.vy - a.vy))
                                    - ((long)(c.vy - a.vy) * (p.vx - a.vx))
                                ) >> 10);

                    // the point lies inside the triangle

                    if (cross0 >= 0 && cross1 >= 0 && cross2 >= 0) {
                        return false;
                    }
                }
            }
        }

        // the triangle is valid
        return true;
    }

}
