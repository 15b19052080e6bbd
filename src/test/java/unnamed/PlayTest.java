package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Play in a level: the frame (TickTask through Main's physics step and the session's
 * phases), the level's end, New game / Continue, the pause menu, and the tile rules the blob
 * meets, on the real MIDlet (see Phone).
 */
public class PlayTest {
    private final Phone phone = new Phone();

    /** A phone past the first-launch prompts, on the main menu. */
    private GameSession launched() {
        phone.start().key(Phone.BACK).key(Phone.SELECT).key(Phone.SELECT);
        assertEquals(0, phone.main.menu.mode);
        return phone.main.session;
    }

    /**
     * Plays a small level given as rows ('#' ground, 'X' and 'Y' hurting (ids 7, 68), 'B'
     * breakable, '.' empty) with one blob at pixel (x, y) and, when plate is set, a gate plate on
     * the ground under the blob that drives one mover; loaded as a downloaded level is (levelId -1,
     * saveKey).
     */
    private GameSession play(String[] rows, int x, int y, boolean plate) throws IOException {
        GameSession s = phone.main == null ? launched() : phone.main.session;
        int w = rows[0].length(), h = rows.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(w);
        out.writeShort(h);
        String tiles = ".#XBY", ids = "\377\000\007\016\104";
        for (int l = 0; l < 4; l++) {
            for (int c = 0; c < w; c++) {
                for (int r = 0; r < h; r++) {
                    int t = tiles.indexOf(rows[r].charAt(c));
                    out.writeByte(l == 1 ? ids.charAt(t) : l == 3 && t > 0 ? 14 : -1);
                }
            }
        }
        out.write(new byte[] {1, 0, 0});
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(0);
        out.writeByte(plate ? 1 : 0);
        if (plate) {
            out.writeByte(0);
            out.writeShort(48);
            out.writeShort(16);
            out.writeShort(144);
            out.writeShort(16);
            out.writeShort(1);
        }
        out.writeByte(plate ? 1 : 0);
        if (plate) {
            out.write(new byte[] {2, 0});
            out.writeShort(x >> 5);
            out.writeShort(h - 2);
        }
        out.write(new byte[] {0, 0, 0, 0});
        s.saveKey = bytes.toByteArray();
        s.levelId = -1;
        assertTrue(s.loadLevel((byte) 1, (byte) 1));
        assertEquals(0, phone.main.screen);
        return s;
    }

    /** Runs frames until the session is in phase, at most n; returns the frames run. */
    private int until(int phase, int n) {
        int i = 0;
        while (i < n && phone.main.session.phase != phase) {
            phone.frame(1);
            i++;
        }
        assertEquals(phase, phone.main.session.phase);
        return i;
    }

    @Test
    public void newGamePlaysTrainingThenLevelOneWhoseWinSavesLevelTwo() throws IOException {
        GameSession s = launched();
        phone.key(Phone.SELECT);
        assertEquals(5, phone.main.menu.mode);
        phone.key(Phone.SELECT);
        assertEquals(0, phone.main.screen);
        assertEquals(0, s.levelId);
        for (int i = 0; i < 3000 && s.levelId == 0; i++) {
            phone.frame(1);
        }
        assertEquals(1, s.levelId);
        assertEquals(0, s.phase);
        int score = s.totalScore;

        // The blob is put on level 1's goal (column 27, row 8): the level ends, saves level 2 with
        // the stats, raises the single-player progress, and level 2 starts.
        s.counters[0] = 40;
        IntVector2 to = new IntVector2(27 << 15, 8 << 15).difference(s.units[0].body.getCentroid());
        for (int i = 0; i < s.units[0].body.points.length; i++) {
            s.units[0].body.points[i].position.add(to);
            s.units[0].body.points[i].lastPosition.add(to);
        }
        until(4, 2);
        assertEquals(score + 40, s.totalScore);
        phone.main.openRead("save");
        assertEquals(2, phone.main.recordIn.readInt());
        assertEquals(score + 40, phone.main.recordIn.readInt());
        phone.main.closeRecord(false);
        until(5, 2);
        phone.shot();
        phone.main.openRead("achi");
        assertEquals(2, phone.main.recordIn.readInt());
        phone.main.closeRecord(false);
        until(0, 100);
        assertEquals(2, s.levelId);

        // Continue after a restart: level 2 with the saved score.
        phone.restart().key(Phone.SELECT);
        s = phone.main.session;
        assertEquals(0, phone.main.menu.cursor);
        phone.key(Phone.SELECT);
        assertEquals(0, phone.main.screen);
        assertEquals(2, s.levelId);
        assertEquals(score + 40, s.totalScore);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() {
        GameSession s = launched();
        phone.key(Phone.SELECT).key(Phone.SELECT);
        phone.frame(40);
        int x = s.units[0].body.getCentroid().vx;
        phone.key(Phone.SELECT);
        assertEquals(1, phone.main.screen);
        assertEquals(1, phone.main.menu.mode);
        phone.frame(10);
        assertEquals(x, s.units[0].body.getCentroid().vx);
        phone.key(Phone.BACK);
        assertEquals(0, phone.main.screen);
        phone.frame(10);
        assertTrue(s.units[0].body.getCentroid().vx != x);

        phone.key(Phone.SELECT).key(Phone.DOWN).key(Phone.SELECT);
        assertEquals(13, phone.main.menu.mode);
        phone.key(Phone.SELECT).frame(1);
        assertEquals(0, phone.main.screen);
        assertEquals(80 << 10, s.units[0].body.getCentroid().vx, 1024);

        phone.key(Phone.SELECT);
        while (phone.main.menu.cursor != 5) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.SELECT);
        assertEquals(14, phone.main.menu.mode);
        phone.key(Phone.SELECT);
        assertEquals(0, phone.main.menu.mode);
        assertEquals(1, phone.main.screen);
        assertEquals(null, s.tileLayers);
    }

    /**
     * Training's script asks for hint 9 at column 7: the view draws its text over the level, with
     * Hints on as a first launch has them; with Hints off the level played again shows none.
     */
    @Test
    public void trainingDrawsItsFirstHintWhileHintsAreOn() {
        GameSession s = launched();
        phone.key(Phone.SELECT).key(Phone.SELECT);
        for (int i = 0; i < 300 && s.mapView.hint == -1; i++) {
            phone.frame(1);
        }
        assertEquals(9, s.mapView.hint);
        int[] shown = new int[176 * 220], hidden = new int[176 * 220];
        phone.shot().getRGB(shown, 0, 176, 0, 0, 176, 220);
        s.mapView.hint = -1;
        phone.shot().getRGB(hidden, 0, 176, 0, 0, 176, 220);
        assertTrue(!java.util.Arrays.equals(shown, hidden));

        s.mapView.hintsEnabled = false;
        phone.key(Phone.SELECT).key(Phone.DOWN).key(Phone.SELECT).key(Phone.SELECT);
        for (int i = 0; i < 300 && s.mapView.hint == -1; i++) {
            phone.frame(1);
        }
        assertEquals(-1, s.mapView.hint);
    }

    private static final String[] ROOM = {
        "........",
        "........",
        "........",
        "........",
        "........",
        "........",
        "###@####",
        "########",
    };

    private static String[] room(char under) {
        String[] rows = ROOM.clone();
        rows[6] = rows[6].replace('@', under);
        return rows;
    }

    @Test
    public void theBlobFallsAndRestsOnTheFloor() throws IOException {
        GameSession s = play(room('#'), 120, 96, false);
        Player blob = s.units[0];
        phone.frame(150);
        int bottom = blob.body.getBounds()[3] >> 10;
        assertTrue("bottom " + bottom, bottom >= 188 && bottom <= 194);
        int y = blob.body.getCentroid().vy;
        phone.frame(10);
        assertTrue(Math.abs(blob.body.getCentroid().vy - y) < 1024);
        assertEquals(0, s.phase);
    }

    @Test
    public void aHurtingTileDrainsPower() throws IOException {
        for (char tile : new char[] {'X', 'Y'}) {
            GameSession s = play(room(tile), 112, 96, false);
            phone.frame(60);
            assertTrue(s.units[0].power < 102400);
        }
    }

    @Test
    public void aBreakableTileBreaksUnderTheFallingBlob() throws IOException {
        GameSession s = play(room('B'), 112, 96, false);
        assertEquals(14, s.tileLayers[1][3][6]);
        phone.frame(60);
        assertEquals(-1, s.tileLayers[1][3][6]);
        assertEquals(-1, s.tileShapeIds[3][6]);
    }

    @Test
    public void theBlobOnAPlateOpensItsGate() throws IOException {
        GameSession s = play(room('#'), 112, 96, true);
        phone.frame(10);
        assertEquals(0, s.movers[0].cycleTick);
        phone.frame(60);
        assertTrue(s.gates[0].moving);
        assertTrue(s.movers[0].cycleTick > 0);
    }
}
