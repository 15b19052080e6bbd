package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;

import org.junit.Test;

/**
 * The level files: each built-in level is read by Main from its resource through
 * GameSession.loadLevel, the program's own path (see Phone). The files are written by
 * src/main/levels/levels.py.
 */
public class LevelTest {
    private final Phone phone = new Phone();

    private GameSession load(int id, int mode) {
        GameSession s = phone.main.session;
        s.levelId = id;
        assertTrue("level " + id, s.loadLevel((byte) mode, (byte) 0));
        return s;
    }

    /** Level 20 holds each object section, level 35 the triggers; every section is read and joined. */
    @Test
    public void levelSectionsAreRead() {
        phone.start();
        GameSession s = load(20, 1);
        assertEquals(1, s.mapView.palette);
        assertEquals(30, s.mapWidth);
        assertEquals(12, s.mapHeight);
        assertEquals(13, s.tileLayers[1][27][9]);
        assertEquals(30, s.tileLayers[0][20][4]);
        assertEquals(14, s.tileShapeIds[0][11]);
        assertEquals(-1, s.tileShapeIds[27][9]);
        assertEquals(15, s.tileShapes.length);
        assertEquals(1, s.units.length);
        assertEquals(0, s.units[0].team);
        assertEquals(144, s.units[0].body.getCentroid().vx >> 10);
        assertEquals(1, s.monsters.length);
        assertEquals(4, s.monsters[0].type);
        assertEquals(0, s.monsters[0].state);
        assertEquals(1, s.movers.length);
        assertEquals(1, s.gates.length);
        assertSame(s.movers[0], s.gates[0].mover);
        assertEquals(8, s.gates[0].column);
        assertTrue(s.gateColumns[8] && s.gateRows[10]);
        assertFalse(s.gateColumns[7]);
        assertEquals(2, s.figures.length);
        assertEquals(7, s.figures[1].type);
        assertEquals(1, s.joints.length);
        assertSame(s.figures[1].body.points[0], s.joints[0].pointA);
        assertSame(s.joints[0], s.figures[1].body.constraints[0]);
        assertEquals(64 << 10, s.joints[0].restLength);
        assertEquals(0, s.triggerCount);
        // The item cells (tile 43), in column order, are Main.itemCells.
        assertEquals(Main.levelItemCounts[19], phone.main.itemCells.length);
        assertEquals(13, phone.main.itemCells[0][0]);
        assertEquals(9, phone.main.itemCells[0][1]);

        s = load(35, 1);
        assertEquals(2, s.triggerCount);
        assertEquals(131, s.triggers[1][2]);
        assertTrue(s.triggerColumns[14] && s.triggerRows[9]);
        assertFalse(s.triggerColumns[12]);
    }

    /**
     * Every level the menus reach loads, with the units its mode needs, the item count
     * Main.levelItemCounts gives, and a goal the blob can roll to from its start.
     */
    @Test
    public void everyLevelLoadsAndHasAReachableGoal() {
        phone.start();
        for (int id = 0; id < TextUtil.levelNames.length; id++) {
            GameSession s = load(id, id >= 41 ? 2 : 1);
            assertTrue("level " + id, s.units.length >= (id >= 41 ? 2 : 1));
            int items = 0;
            for (int c = 0; c < s.mapWidth; c++) {
                for (int r = 0; r < s.mapHeight; r++) {
                    items += s.tileLayers[1][c][r] == 43 ? 1 : 0;
                }
            }
            assertEquals("level " + id, id >= 1 && id <= 35 ? Main.levelItemCounts[id - 1] : 0, items);
            IntVector2 at = s.units[0].body.getCentroid();
            assertTrue("level " + id, reachesGoal(s, new boolean[s.mapWidth][s.mapHeight], at.vx >> 15, at.vy >> 15));
            // The level's own code (scripts by id, objects) runs for a second without failing.
            phone.frame(20);
            assertEquals("level " + id, 0, s.phase);
        }
        for (int i = 0; i < Main.itemNames.length; i++) {
            assertNotNull(Main.itemNames[i]);
        }
    }

    /** Flood fill over the cells without a collision shape, from (c, r) to a goal tile (13). */
    private static boolean reachesGoal(GameSession s, boolean[][] seen, int c, int r) {
        if (c < 0 || r < 0 || c >= s.mapWidth || r >= s.mapHeight || seen[c][r] || s.tileShapeIds[c][r] != -1) {
            return false;
        }
        seen[c][r] = true;
        return s.tileLayers[1][c][r] == 13 || reachesGoal(s, seen, c + 1, r) || reachesGoal(s, seen, c - 1, r)
                || reachesGoal(s, seen, c, r + 1) || reachesGoal(s, seen, c, r - 1);
    }
}
