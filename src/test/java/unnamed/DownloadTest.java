/*
 * Drives the emulated phone through its menus to download levels over HTTP into the "gigolvl"
 * record store, play or delete them, and upload a stored score table. Before each test, serve
 * fills a temporary levels folder with three files (the bundled level1, a three-byte "broken" file
 * and a 40000-byte "big" copy) and starts a LevelServer that serves them and writes uploads to a
 * second folder. The download and upload helpers step frames while the menu stays in a busy mode
 * and return the mode it settles in, so each test asserts on that outcome.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.LevelServer;

/**
 * Downloaded levels and the score upload: the menus drive SaveManager against the web
 * server stand-in (stubs/server/LevelServer) on a free local port.
 */
public class DownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A new Phone per test instance; it is not started until a test calls start, after serve has
     * set the upload address on its JAD.
     */
    private final Phone phone = new Phone();
    private File uploads;
    private LevelServer server;
    private String address;
    private byte[] level1;

    @Before
    public void serve() throws Exception {
        // Levels are served from here; the server writes received uploads into the uploads folder
        // as upload-N.bin files.
        File levels = folder.newFolder("levels");
        uploads = folder.newFolder("uploads");
        InputStream in = getClass().getResourceAsStream("/unnamed/level1");
        Files.copy(in, new File(levels, "level1").toPath());
        in.close();
        // The file's bytes are kept so a test can compare them with the key of the session that
        // plays the downloaded level.
        level1 = Files.readAllBytes(new File(levels, "level1").toPath());
        FileOutputStream out = new FileOutputStream(new File(levels, "broken"));
        out.write(new byte[] {1, 2, 3});
        out.close();
        // Pads level1 with zero bytes to 40000, above 32767, so the "big" level cannot be sized by
        // a signed 16-bit count.
        Files.write(new File(levels, "big").toPath(), Arrays.copyOf(level1, 40000));
        server = new LevelServer(0, levels, uploads);
        // getPort gives the port the server actually bound, and every level address is built on
        // it.
        address = "http://localhost:" + server.getPort() + "/levels/";
        // Uploads go to the same server, so a test that stops it makes both downloads and uploads
        // fail.
        phone.jad.setProperty("score-upload-url", address + "scores");
    }

    @After
    public void stop() {
        // anUnreachableServerGivesTheFailedPages has already stopped the server, so stop runs a
        // second time there.
        server.stop();
    }

    /** Launches past the first-launch prompts and opens the downloaded-levels list (mode 61). */
    private void openLevelList() {
        // Back, then two selects, gets past the first-launch prompts; the second line opens the
        // downloaded-levels list.
        phone.start().key(Phone.BACK).key(Phone.SELECT).key(Phone.SELECT);
        phone.key(Phone.SELECT).key(Phone.UP).key(Phone.SELECT);
        assertEquals(61, phone.main.menu.mode);
    }

    /** On the list: the last row, the address typed, select; returns the mode the download ends in. */
    private int download(String url) {
        phone.key(Phone.UP).key(Phone.SELECT);
        assertEquals(64, phone.main.menu.mode);
        phone.main.gameView.inputText.append(url);
        phone.key(Phone.SELECT);
        // Mode 66 lasts while the download runs; the tests see 63 after a stored level, 62 when
        // the server is unreachable and 65 when the name is already stored.
        return waitWhile(66);
    }

    /**
     * On the main menu: stores a score table, opens it (mode 28), select, confirm (27); returns the
     * mode the upload ends in.
     */
    private int uploadScores() throws Exception {
        // Four entries, each a UTF name and three ints plus a boolean, are written as the "score"
        // record before the menu reads it.
        phone.main.openWrite("score");
        for (int i = 0; i < 4; i++) {
            phone.main.recordOut.writeUTF("ann");
            phone.main.recordOut.writeInt(100 + i);
            phone.main.recordOut.writeInt(60000);
            phone.main.recordOut.writeInt(2);
            phone.main.recordOut.writeBoolean(false);
        }
        phone.main.closeRecord(true);
        assertEquals(0, phone.main.menu.mode);
        while (phone.main.menu.cursor != 3) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.SELECT);
        assertEquals(28, phone.main.menu.mode);
        phone.key(Phone.SELECT);
        assertEquals(27, phone.main.menu.mode);
        phone.key(Phone.SELECT);
        // Mode 33 lasts while the upload runs; it ends in 35 on success and 34 when the server
        // can't be reached.
        return waitWhile(33);
    }

    private int waitWhile(int mode) {
        // At most 500 frames with a 10 ms sleep each; if the mode never changes, it is still
        // returned, so the caller's assert shows it.
        for (int i = 0; i < 500 && phone.main.menu.mode == mode; i++) {
            phone.frame(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return phone.main.menu.mode;
    }

    private int storedLevels() throws Exception {
        // Opening with create set means a store that was never written reads as zero records
        // instead of throwing.
        RecordStore store = RecordStore.openRecordStore("gigolvl", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    @Test
    public void downloadedLevelIsStoredListedAndPlayed() throws Exception {
        openLevelList();
        assertEquals(63, download(address + "level1"));
        assertEquals(1, storedLevels());
        phone.key(Phone.BACK);
        // One row for the stored level plus the entry that starts a download; after a delete only
        // that entry is left.
        assertEquals(2, phone.main.menu.itemCount());
        phone.key(Phone.SELECT);
        // A level id of -1, with the record's name and raw bytes in the session, marks play from a
        // downloaded level.
        assertEquals(-1, phone.main.session.levelId);
        assertEquals("level1", phone.main.session.saveName);
        assertArrayEquals(level1, phone.main.session.saveKey);
        assertEquals(0, phone.main.screen);
        assertEquals(0, phone.main.session.phase);

        // Rolling right, the blob takes the level's award (tile 70, column 24): its dialog shows
        // (phase 6) and select goes back to play.
        GameSession s = phone.main.session;
        s.units[0].wantsRight = true;
        for (int i = 0; i < 3000 && s.phase != 6; i++) {
            phone.frame(1);
        }
        assertEquals(6, s.phase);
        // The award cell in layer 1, column 24, row 9 reads -1 once the blob has taken it.
        assertEquals(-1, s.tileLayers[1][24][9]);
        phone.key(Phone.SELECT);
        assertEquals(0, s.phase);
    }

    @Test
    public void aLevelOf32768BytesOrMoreIsStoredAndPlayed() throws Exception {
        openLevelList();
        assertEquals(63, download(address + "big"));
        phone.key(Phone.BACK).key(Phone.SELECT);
        assertEquals(40000, phone.main.session.saveKey.length);
        assertEquals(0, phone.main.screen);
    }

    @Test
    public void aNameAlreadyStoredIsNotDownloadedAgain() throws Exception {
        openLevelList();
        assertEquals(63, download(address + "level1"));
        phone.key(Phone.BACK);
        // Only the name is compared, so the same name at another host is refused and the store
        // keeps one record.
        assertEquals(65, download("http://elsewhere/level1"));
        assertEquals(1, storedLevels());
    }

    @Test
    public void aLevelThatFailsToLoadIsReportedAndCanBeDeleted() throws Exception {
        openLevelList();
        assertEquals(63, download(address + "broken"));
        phone.key(Phone.BACK).key(Phone.SELECT);
        // A level that fails to load shows page 68 on screen 1; back returns to list 61, and key
        // -8 opens delete confirmation 67.
        assertEquals(68, phone.main.menu.mode);
        assertEquals(1, phone.main.screen);
        phone.key(Phone.BACK);
        assertEquals(61, phone.main.menu.mode);
        phone.key(-8);
        assertEquals(67, phone.main.menu.mode);
        phone.key(Phone.SELECT);
        assertEquals(61, phone.main.menu.mode);
        assertEquals(0, storedLevels());
        assertEquals(1, phone.main.menu.itemCount());
    }

    @Test
    public void scoreUploadReachesTheServer() throws Exception {
        phone.start().key(Phone.BACK).key(Phone.SELECT).key(Phone.SELECT);
        assertEquals(35, uploadScores());
        byte[] sent = Files.readAllBytes(new File(uploads, "upload-1.bin").toPath());
        String platform = System.getProperty("microedition.platform") + "\n";
        // Trace: the platform line, then per entry "ann\n" (4 bytes) plus 16, giving platform
        // length + 4 × 20 + 5 = platform length + 85 bytes.
        assertEquals(platform.length() + 4 * ("ann\n".length() + 16) + 5, sent.length);
        assertArrayEquals(platform.getBytes(), Arrays.copyOf(sent, platform.length()));
    }

    @Test
    public void anUnreachableServerGivesTheFailedPages() throws Exception {
        // Stopped before the menus open, so both the download and the later upload hit a closed
        // port.
        server.stop();
        openLevelList();
        assertEquals(62, download(address + "level1"));
        assertEquals(0, storedLevels());
        // Three backs leave the download pages for the main menu, which uploadScores expects in
        // mode 0.
        phone.key(Phone.BACK).key(Phone.BACK).key(Phone.BACK);
        assertEquals(34, uploadScores());
    }
}
