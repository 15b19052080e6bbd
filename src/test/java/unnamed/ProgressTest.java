/*
 * Simulates play by starting a phone, walking the menus with keys and setting GameSession fields
 * directly, then running one phase step to stand in for a level's end. The checks read the menu's
 * mode, cursor and phase, the rows of its private items array, and the "achi", "save" and "score"
 * records. mainMenu and singlePlayerRow move between screens, and endLevel finishes a level. Each
 * test builds on whatever the previous calls left in the shared phone.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hardwire.blob.Main;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * What play writes to "achi" and "score" shows in the single-player lists and the
 * high-score table, through GameSession's level end and GameMenu's keys.
 */
public class ProgressTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started phone, and
     * session and menu are read from that phone after start.
     */
    private Phone phone = new Phone().start();
    private GameSession session = phone.main.session;
    private GameMenu menu = phone.main.menu;

    /** From the main menu to the single-player menu (mode 5), then down to row n and select. */
    private void singlePlayerRow(int n) {
        // Starting from the top of the main menu makes n count rows from the first single-player
        // row, whatever screen the last step left.
        mainMenu();
        phone.key(Phone.SELECT);
        assertEquals(5, menu.mode);
        for (int i = 0; i < n; i++) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.SELECT);
    }

    private void mainMenu() {
        while (menu.mode != 0) {
            phone.key(Phone.BACK);
        }
        while (menu.cursor != 0) {
            phone.key(Phone.UP);
        }
    }

    /** A level of this id and variant was won (play's phases 4, 5, 8); this runs the step to the given phase. */
    private void endLevel(int levelId, int variant, int phase) {
        // The starting phase follows the target: a target of 8 starts from 5, while 4 or 5 starts
        // from 4. For example, endLevel(2, 1, 8) runs updatePhase once from phase 5 toward 8.
        session.phase = (byte) (phase == 8 ? 5 : 4);
        session.levelId = levelId;
        session.mode = 1;
        session.variant = (byte) variant;
        session.nextPhase = (byte) phase;
        session.updatePhase();
    }

    private byte[][] rows() throws Exception {
        // items is private in GameMenu, so it is read by reflection.
        Field items = GameMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        return (byte[][]) items.get(menu);
    }

    private byte[] row(int levelId, String counts) {
        // A list row is the level name followed by its found/total count, for example " (1/" +
        // levelItemCounts[0] + ")".
        return TextUtil.concat(new byte[][] {phone.main.textUtil.getLevelName(levelId), TextUtil.encode(0, counts)});
    }

    @Test
    public void wonLevelUnlocksTheNextRowAndAChosenLevelReturnsToTheList() throws Exception {
        singlePlayerRow(1);
        assertEquals("no progress: page 86", 1, menu.phase);
        // Winning level 1 stores progress, and recordFind marks one of its items found so its row
        // shows 1. Setting screen to 1 brings the menu back before walking it again.
        endLevel(1, 0, 5);
        phone.main.recordFind(TextUtil.itemForLevel(1), 0);
        phone.main.screen = 1;
        singlePlayerRow(1);
        assertEquals(4, menu.mode);
        assertEquals(2, rows().length);
        assertArrayEquals(row(1, " (1/" + Main.levelItemCounts[0] + ")"), rows()[0]);
        assertArrayEquals(row(2, " (0/" + Main.levelItemCounts[1] + ")"), rows()[1]);
        phone.key(Phone.DOWN).key(Phone.SELECT);
        assertEquals(2, session.levelId);
        // Variant 1 ending in phase 8 goes back to the level list with the cursor on the row just
        // played.
        endLevel(2, 1, 8);
        assertEquals(1, phone.main.screen);
        assertEquals(4, menu.mode);
        assertEquals(1, menu.cursor);
        endLevel(35, 0, 5);
        singlePlayerRow(1);
        assertEquals("the last level unlocks no 36th row", 35, rows().length);
    }

    @Test
    public void progressIsSavedIntoARecordWithNothingAfterTheScore() throws Exception {
        // Seeds "achi" with three zero ints as an empty progress record, so the level end rewrites
        // it.
        phone.main.openWrite("achi");
        for (int i = 0; i < 3; i++) {
            phone.main.recordOut.writeInt(0);
        }
        phone.main.closeRecord(true);
        endLevel(1, 0, 5);
        phone.main.openRead("achi");
        assertEquals("rows of levels 1 and 2", 2, phone.main.recordIn.readInt());
        phone.main.closeRecord(false);
    }

    @Test
    public void awardsAddTheirValueOnceAndUnlockBonusLevels() throws Exception {
        singlePlayerRow(3);
        assertEquals("no awards: page 96", 1, menu.phase);
        phone.key(Phone.BACK).key(Phone.UP).key(Phone.SELECT);
        assertEquals(44, menu.mode);
        assertEquals("no bonus level: page 87", 1, menu.phase);
        int score = 0;
        // Each item is reported twice but its value is counted once, and the loop stops when the
        // total reaches the first bonus threshold.
        for (int level = 0; score < Main.bonusUnlockScores[0]; level++) {
            phone.main.recordFind(level, -1);
            phone.main.recordFind(level, -1);
            score += Main.awardValues[level];
        }
        phone.key(Phone.BACK).key(Phone.SELECT);
        assertArrayEquals(new byte[][] {phone.main.textUtil.getLevelName(36)}, rows());
        phone.key(Phone.SELECT);
        assertEquals(36, session.levelId);
        endLevel(36, 1, 8);
        assertEquals("back to the bonus list", 44, menu.mode);
        assertEquals(0, menu.cursor);
        // The third int of "achi" holds the award total.
        phone.main.openRead("achi");
        phone.main.recordIn.readInt();
        phone.main.recordIn.readInt();
        assertEquals(score, phone.main.recordIn.readInt());
        phone.main.closeRecord(false);
    }

    /** Ends the campaign (level 35) with this score and time and types the name if asked. */
    private void finishCampaign(int score, int millis, String name) {
        session.totalScore = score;
        session.totalTime = millis;
        // Saving a slot at level 35 makes row 0 of single-player continue into level 35.
        session.saveLevelSlot("save", 35);
        singlePlayerRow(0);
        assertEquals(35, session.levelId);
        endLevel(35, 0, 8);
        for (int i = 0; i < name.length(); i++) {
            // phone.key takes a character to type it into the name entry.
            phone.key(name.charAt(i));
        }
        phone.key(Phone.SELECT);
        assertFalse(phone.main.hasRecord("save"));
    }

    @Test
    public void highScoresEnterTheTableInOrder() throws Exception {
        mainMenu();
        // The fourth main-menu row opens the high-score table.
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN).key(Phone.SELECT);
        assertEquals("no scores: page 32", 32, menu.mode);
        finishCampaign(500, 90000, "ANN");
        assertEquals(30, menu.mode);
        phone.key(Phone.BACK);
        assertEquals(28, menu.mode);
        finishCampaign(800, 120000, "BOB");
        assertEquals(30, menu.mode);
        // A score of 100 gets no name entry and leaves the table unchanged.
        finishCampaign(100, 150000, "");
        assertEquals("no record: no name entry, page 31", 31, menu.mode);
        phone.main.openRead("score");
        String[] names = {"BOB", "ANN", "", ""};
        int[] scores = {800, 500, 0, 0};
        int[] times = {120000, 90000, 0, 0};
        // Each of the four entries is a UTF name, a score, a time, then an int and a boolean that
        // go unchecked. Empty slots read as an empty name and zeros.
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], phone.main.recordIn.readUTF());
            assertEquals(scores[i], phone.main.recordIn.readInt());
            assertEquals(times[i], phone.main.recordIn.readInt());
            phone.main.recordIn.readInt();
            phone.main.recordIn.readBoolean();
        }
        phone.main.closeRecord(false);
    }

    @Test
    public void anEmptyNameIsRefused() {
        session.totalScore = 500;
        session.totalTime = 90000;
        endLevel(35, 0, 8);
        assertEquals(26, menu.mode);
        // SELECT with no letters typed keeps name entry open and writes no "score" record.
        phone.key(Phone.SELECT);
        assertEquals(26, menu.mode);
        assertFalse(phone.main.hasRecord("score"));
        phone.key('A').key(Phone.SELECT);
        assertEquals(30, menu.mode);
        assertTrue(phone.main.hasRecord("score"));
    }
}
