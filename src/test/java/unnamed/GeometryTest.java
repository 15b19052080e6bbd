/*
 * Checks the Geometry helpers that the physics code depends on: randomInRange must include both
 * bounds, approxDistance must be symmetric, nonzero for any nonzero vector and close enough to
 * Euclidean that dividing by it gives unit vectors of about 1024, and makeCircle, makeRect and
 * makeSquare must wind their points as Cloth.isConvex expects. The outline helper builds a
 * one-outline Cloth from generated points so that isConvex and getCentroid can be run on it.
 * Reversing a point list flips its winding, and the tests use that as the case isConvex must
 * reject.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Geometry rules the physics relies on: inclusive random ranges, a symmetric distance that
 * makes usable unit vectors, and outlines wound the way Cloth.isConvex accepts.
 */
public class GeometryTest {

    // --- randomInRange: both ends inclusive ---

    @Test
    public void randomInRangeReachesBothEndsAndNothingOutside() {
        // Ranges of two values, negative ranges and one crossing zero; with 2000 draws, an end of
        // a ten-value range is missed with chance 0.9^2000, far below any flakiness.
        int[][] ranges = {{0, 1}, {-3072, -3070}, {-8, 1}, {1, 2}};
        for (int r = 0; r < ranges.length; r++) {
            int min = ranges[r][0];
            int max = ranges[r][1];
            boolean sawMin = false;
            boolean sawMax = false;
            for (int i = 0; i < 2000; i++) {
                int v = Geometry.randomInRange(min, max);
                assertTrue(v + " outside " + min + ".." + max, v >= min && v <= max);
                sawMin |= v == min;
                sawMax |= v == max;
            }
            assertTrue("never returned min " + min, sawMin);
            assertTrue("never returned max " + max, sawMax);
        }
    }

    @Test
    public void randomInRangeOfOneValueReturnsIt() {
        assertEquals(7, Geometry.randomInRange(7, 7));
    }

    // --- approxDistance: symmetric, sign-blind, exact enough for unit vectors ---

    @Test
    public void approxDistanceIsSymmetricAndIgnoresSigns() {
        // Covers a 3-4-5 triple, a unit axis, mixed signs, a component past 32767 and an exact
        // diagonal.
        int[][] vectors = {{3072, 4096}, {1, 0}, {12345, -678}, {-40000, 999}, {724, 724}};
        for (int i = 0; i < vectors.length; i++) {
            int dx = vectors[i][0];
            int dy = vectors[i][1];
            int d = Geometry.approxDistance(dx, dy);
            assertEquals(d, Geometry.approxDistance(dy, dx));
            assertEquals(d, Geometry.approxDistance(-dx, dy));
            assertEquals(d, Geometry.approxDistance(dx, -dy));
            assertEquals(d, Geometry.approxDistance(-dx, -dy));
        }
    }

    @Test
    public void approxDistanceIsZeroOnlyForTheZeroVector() {
        assertEquals(0, Geometry.approxDistance(0, 0));
        // The shortest nonzero vectors measure 1, not 0, so callers can divide by the result.
        assertEquals(1, Geometry.approxDistance(1, 0));
        assertEquals(1, Geometry.approxDistance(0, -1));
    }

    @Test
    public void approxDistanceMeasuresExactTrianglesAndMapSizedVectors() {
        // The 3-4-5 triangle scaled by 1024: 3072 and 4096 give exactly 5120.
        assertEquals(5120, Geometry.approxDistance(3072, 4096));
        // A whole map in fixed point: the squares would overflow an int.
        assertEquals(5 << 21, Geometry.approxDistance(3 << 21, 4 << 21));
    }

    @Test
    public void dividingByApproxDistanceGivesUnitVectors() {
        // Callers treat v * 1024 / len as a unit vector, e.g. CollisionSolver's push normals.
        for (int dx = -5000; dx <= 5000; dx += 371) {
            for (int dy = -5000; dy <= 5000; dy += 433) {
                if (dx == 0 && dy == 0) {
                    continue;
                }
                int len = Geometry.approxDistance(dx, dy);
                // Shifting as long keeps dx × 1024 from overflowing; the allowed 1021..1025 is
                // about 0.3 % either side of 1024.
                int nx = (int) (((long) dx << 10) / len);
                int ny = (int) (((long) dy << 10) / len);
                int unit = Geometry.approxDistance(nx, ny);
                assertTrue("(" + dx + "," + dy + ") gave length " + unit, unit >= 1021 && unit <= 1025);
            }
        }
    }

    // --- makeCircle / makeRect: winding that Cloth.isConvex accepts ---

    private static Cloth outline(IntVector2[] points) {
        // Points are added, then finalizeArrays is called, and the returned Cloth is only queried
        // with isConvex and getCentroid.
        Cloth cloth = new Cloth(0, true, false, false, false);
        cloth.addPoints(points, 1024);
        cloth.finalizeArrays();
        return cloth;
    }

    private static IntVector2[] reversed(IntVector2[] points) {
        IntVector2[] r = new IntVector2[points.length];
        for (int i = 0; i < points.length; i++) {
            r[i] = points[points.length - 1 - i];
        }
        return r;
    }

    @Test
    public void circlesAreWoundAsIsConvexRequires() {
        // The point counts Player and Figure use.
        int[][] circles = {{24, 18}, {20, 14}, {30, 18}, {16, 10}};
        for (int i = 0; i < circles.length; i++) {
            // Each radius and point-count pair must come out convex in the winding the generator
            // produces.
            assertTrue(outline(Geometry.makeCircle(circles[i][0], circles[i][1])).isConvex());
        }
        assertFalse(outline(reversed(Geometry.makeCircle(24, 18))).isConvex());
    }

    @Test
    public void rectanglesAreWoundAsIsConvexRequires() {
        assertTrue(outline(Geometry.makeRect(96, 32, false)).isConvex());
        assertTrue(outline(Geometry.makeRect(32, 288, false)).isConvex());
        assertTrue(outline(Geometry.makeSquare(32)).isConvex());
        assertFalse(outline(reversed(Geometry.makeRect(96, 32, false))).isConvex());
    }

    @Test
    public void circleIsCentredOnTheOriginInFixedPoint() {
        // Player.resetAt adds the old centroid to these points, so they must sit around (0, 0).
        IntVector2[] points = Geometry.makeCircle(24, 18);
        IntVector2 centre = outline(points).getCentroid();
        // A centroid within 16 units (1/64 pixel) of the origin counts as centred after rounding.
        assertTrue(Math.abs(centre.vx) <= 16 && Math.abs(centre.vy) <= 16);
        // Point 0 lies on the positive x axis at radius 24 × 1024 = 24576, allowing 32 units of
        // rounding.
        assertEquals(24 << 10, points[0].vx, 32);
        assertEquals(0, points[0].vy);
    }

    @Test
    public void closedRectangleRepeatsTheOriginAsASeparateVector() {
        // Mover trims corner 0 and the closing copy independently.
        IntVector2[] rect = Geometry.makeRect(96, 32, true);
        // Four corners plus a closing copy of corner 0; index 2 is the far corner at (96 × 1024,
        // 32 × 1024).
        assertEquals(5, rect.length);
        // Distinct objects, so moving corner 0 leaves the closing point where it was.
        assertNotSame(rect[0], rect[4]);
        assertEquals(96 << 10, rect[2].vx);
        assertEquals(32 << 10, rect[2].vy);
    }
}
