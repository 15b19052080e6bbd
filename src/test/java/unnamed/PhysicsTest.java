package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * CollisionSolver's push between two figure bodies (flag 2, as Figure selects them): the split of
 * the correction between the two contact features.
 */
public class PhysicsTest {
    private static final int S = 32768;

    /** A four-point body, mass 2048, with point pin pinned (-1 for none). */
    private static Cloth body(int[][] points, int pin) {
        IntVector2[] outline = new IntVector2[points.length];
        for (int i = 0; i < points.length; i++) {
            outline[i] = new IntVector2(points[i][0], points[i][1]);
        }
        Cloth body = new Cloth(0, false, false, false, false);
        body.addPoints(outline, 2048);
        body.finalizeArrays();
        if (pin >= 0) {
            body.points[pin].mass = Integer.MAX_VALUE;
        }
        body.setRigid(true);
        return body;
    }

    /** Both bodies in an empty 8x8 map, pushed apart once. */
    private static void collide(Cloth a, Cloth b) {
        CollisionSolver solver = new CollisionSolver();
        solver.initGrid(0, new int[][] {{0, 0, 8 << 15, 8 << 15}});
        solver.setMap(new byte[8][8], new byte[8][8], null, null, 15, 2, 1, 1);
        solver.addBody(a);
        solver.addBody(b);
        solver.resolveBodyPairs();
    }

    private static int[] ys(Cloth body) {
        int[] ys = new int[body.points.length];
        for (int i = 0; i < ys.length; i++) {
            ys[i] = body.points[i].position.vy;
        }
        return ys;
    }

    /** A square resting 4 px into another from below: a pinned point in either feature holds its side still. */
    @Test
    public void aSideWithAPinnedPointStaysAndTheOtherIsPushedOut() {
        int[][] pins = {{3, -1}, {2, 1}};
        for (int[] pin : pins) {
            Cloth a = body(new int[][] {{S, S}, {2 * S, S}, {2 * S, 2 * S}, {S, 2 * S}}, pin[0]);
            Cloth b = body(new int[][] {{S, 2 * S - 4096}, {2 * S, 2 * S - 4096}, {2 * S, 3 * S}, {S, 3 * S}}, pin[1]);
            int[] aBefore = ys(a);
            int[] bBefore = ys(b);
            collide(a, b);
            for (int i = 0; i < 4; i++) {
                assertEquals("pins " + pin[0] + "," + pin[1], aBefore[i], a.points[i].position.vy);
                assertTrue("pins " + pin[0] + "," + pin[1], b.points[i].position.vy >= bBefore[i]);
            }
            assertTrue(b.points[0].position.vy > bBefore[0] || b.points[1].position.vy > bBefore[1]);
        }
    }

    /** Edge against edge where both points of one project past the same end of the other. */
    @Test
    public void edgesOverlappingPastOneEndMoveByLessThanTheOverlap() {
        Cloth a = body(new int[][] {{109853, 110755}, {103097, 112960}, {101792, 112964}, {101559, 112952}}, -1);
        Cloth b = body(new int[][] {{103750, 122165}, {100936, 128855}, {88875, 67584}, {105031, 68578}}, -1);
        Cloth[] bodies = {a, b};
        int[][] before = new int[8][];
        for (int i = 0; i < 8; i++) {
            before[i] = new int[] {bodies[i / 4].points[i % 4].position.vx, bodies[i / 4].points[i % 4].position.vy};
        }
        collide(a, b);
        for (int i = 0; i < 8; i++) {
            IntVector2 p = bodies[i / 4].points[i % 4].position;
            assertTrue("point " + i, Math.abs(p.vx - before[i][0]) < 64 << 10 && Math.abs(p.vy - before[i][1]) < 64 << 10);
        }
    }
}
