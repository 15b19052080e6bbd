/*
 * Runs the game's front-end menus. The byte `mode` picks the screen: setMode builds its content,
 * and handleSelect and handleBack move between modes. Each screen is in one of three phases: 0 is
 * a scrolling list built from menuTable/menuOptions or from runtime `items`, 1 is a text page, and
 * 2 is text input. Key handlers only set the queuedSelect and queuedBack flags, and update() later
 * turns them into transitions. pushCursor/restoreCursor keep a bounded stack of rows, so going
 * back lands on the row chosen before. Settings, high scores and downloaded levels are kept
 * through Main's record helpers, and link callbacks drive two-player starts.
 */
package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The link callbacks (onSearchDone, onPublished, onLinkReady, onConnected) and the button handlers
 * (onSelect, onDeselect) are the entry points from outside. The remaining logic runs from those,
 * from startSession, from update() or from paint(). The class shares its session, view and text
 * helpers with Main and does not own them.
 */
public class GameMenu implements FlagListener, SelectionListener {

    // =========================================================================
    // Fields
    // =========================================================================

    private Main main;
    private GameSession session;
    private Display gameView;
    private TextUtil text;

    // Menu state
    public byte mode;
    /**
     * mode selects the screen handled by the switches in setMode, handleSelect and handleBack.
     * phase selects how the screen is drawn and how keys are read. initMenu sets phase 0 (list),
     * showPage/showLines set 1 (page), and modes 26 and 64 set 2 (input).
     */
    public byte phase;

    // Menu stack for back-navigation
    private int historyLimit = 10;
    /**
     * Each element is a one-element int array holding a cursor value pushed by pushCursor.
     * historyLimit caps the depth, and the oldest entry is dropped when the cap is passed.
     */
    private Vector history;

    // Current menu parameters
    private int menuId;
    /**
     * menuId indexes menuTable and menuOptions. When its menuTable row is null, the rows come from
     * items instead. handleSelect and paint treat a cursor of -1 as no row selected.
     */
    public int cursor;
    /**
     * Set by initMenu to the text width passed in. Rows wider than this scroll sideways inside a
     * clip of this width centred on the screen.
     */
    private int maxWidth;
    /**
     * These three arrays hold per-row sideways scroll state. slideOffsets is the current shift in
     * pixels and slideLimits is the overflow (row width minus maxWidth). slideDirs is 1 while
     * moving out, -1 while moving back, and 0 for rows that fit.
     */
    private short[] slideOffsets;
    private short[] slideLimits;
    private byte[] slideDirs;
    /**
     * pageSize is how many rows fit, and scrollTop is the first row drawn. Cursor movement keeps
     * cursor between scrollTop and scrollTop + pageSize - 1.
     */
    public int pageSize;
    public int scrollTop;
    public int rowHeight;
    /**
     * One entry per static menu row. For rows with a numeric range it holds the number itself; for
     * rows with a text list it holds an index into that list. The array is null for built lists,
     * because initMenu only allocates it when the menuTable row exists.
     */
    private byte[] values;
    /**
     * Cleared by initMenu and set by applyValue. applyValues does nothing unless it is set.
     */
    private boolean valuesChanged;
    /**
     * Encoded text for each row of a menu whose menuTable row is null. It must be filled before
     * captureValues runs, because initMenu sizes the slide arrays from itemCount().
     */
    private byte[][] items;

    // Navigation arrow flags
    private boolean showBackArrow;
    /**
     * showBackArrow lets the back key act in phase 0. In phase 1, showLeftArrow gates select and
     * showRightArrow gates back. Each flag also decides whether its soft-key icon is painted.
     */
    private boolean showLeftArrow;
    private boolean showRightArrow;

    // Text input
    private boolean inputHasBack;

    // Cached icons
    private Image rightIcon;
    /**
     * The right icon marks the back soft key and the left icon marks select. saveIcon replaces the
     * left icon on the score screens (modes 28 and 29) and is loaded the first time one of them
     * opens.
     */
    private Image leftIcon;
    private Image saveIcon;

    // Input flags
    private boolean queuedSelect;
    /**
     * Set by handleKey and consumed by update(). Back is handled before select when both are set,
     * and both are cleared after the handler returns.
     */
    private boolean queuedBack;

    // Layout
    private boolean wideLayout = true;
    /**
     * These fields describe the box that holds menu or page content. computeLayout resets them to
     * the full area, and adjustLayout shrinks and centres them to the content. wideLayout records
     * whether the screen is tall enough for the top banner.
     */
    public int contentWidth;
    public int contentHeight;
    public int labelX;
    public int topY;
    /**
     * paintBackground clears this flag; setMode and cursor moves set it again.
     */
    public boolean needsRepaint = true;

    /**
     * Incremented once per paint call. drawArrows derives its bounce offset from it.
     */
    private int frameCount = 0;
    /**
     * Names from the last successful link search. Mode 7 builds its rows from this array, and
     * handleSelect passes the chosen index to connectTo.
     */
    private String[] serviceNames;

    /**
     * Bytes used by uploadScores to scramble the score fields. It is walked as a ring through
     * nextKeyIndex.
     */
    private byte[] keyBytes;
    /**
     * The menu mode that runTask restores once a script finishes and returns to the menu screen.
     */
    public byte savedMode;
    /**
     * While true, onSelect and onDeselect ignore every button. It is set when a branch label
     * matches resource string 4 and cleared in runTask's default case.
     */
    public boolean busy;

    /**
     * Animation state for the dots drawn in mode 38. dotCount advances once per second of paint
     * time.
     */
    private long lastDotTime;
    private int dotCount;
    /**
     * Created only when first needed, for a download or an upload. Mode 35 clears it so the next
     * use builds a new one.
     */
    private SaveManager saveStore;
    /**
     * The last level address typed in mode 64. saveSettings stores it, loadSettings restores it,
     * and mode 64 opens its input with it.
     */
    private String levelAddress = "";

    /**
     * Set when the text-123 row is chosen, and stopped and cleared by stopAudio.
     */
    public static AudioManager audio;

    // =========================================================================
    // Menu table: indices into game's text table
    // =========================================================================

    // A null row is a menu whose entries are built at runtime into items.
    public static final short[][] menuTable = {
        {13, 26, 60, 11, 10, 29, 5},
        {12, 6, 11, 10, 29, 30},
        {33, 105, 34, 82, 62, 17},
        null,
        {21, 20},
        null,
        {27, 28, 74, 88, 107},
        {106, 27, 28, 74, 88, 107},
        {12, 6, 46, 11, 10, 29, 30},
        {27, 43, 44, 45, 94, 74},
        {106, 27, 43, 44, 45, 94, 74},
        null,
        null,
        null,
        {12, 11, 10, 29, 30},
        null,
        null,
        null,
        null,
        {13, 26, 123, 60, 11, 10, 29, 5},
        null,
        null,
    };

    // Option values per menu row: a negative first entry means a numeric
    // range {-step, min, max}, otherwise the entries are text ids to cycle through.
    public static final short[][][] menuOptions = {
        null, null,
        {{-1, 0, 10}, {-1, 0, 10}, {8, 9}, {8, 9}, {64, 67, 63}, null, null},
        null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
    };

    // =========================================================================
    // Value capture / restore
    // =========================================================================

    private void captureValues(byte menu, boolean showBack, int width, int height) {
        // Resets the list for the given menu, then seeds values from the live settings. Only menu
        // 2 has values, in row order: sound, music, vibration, hints, effects. computeSlides runs
        // last because itemWidth measures the option text that each value selects.
        initMenu(menu, showBack, width, height);
        int index = 0;
        switch (menuId) {
            case 2:
                // A disabled channel shows as 0, so the slider reads zero whatever volume is
                // stored.
                if (!Main.soundEnabled) {
                    values[index++] = 0;
                } else {
                    values[index++] = (byte) Main.soundVolume;
                }
                if (!Main.musicEnabled) {
                    values[index++] = 0;
                } else {
                    values[index++] = (byte) Main.musicVolume;
                }
                // Toggle rows index the text pair {8, 9}, where 0 means on and 1 means off, so
                // each boolean is stored inverted.
                values[index++] = (byte) (main.vibrationEnabled ? 0 : 1);
                values[index++] = (byte) (session.mapView.hintsEnabled ? 0 : 1);
                // effectsDetail is used directly as an index into the three texts {64, 67, 63}, so
                // it must stay in 0..2 or paint and itemWidth index past the list.
                values[index++] = (byte) session.mapView.effectsDetail;
                break;
        }
        computeSlides();
    }

    /**
     * Applies a single row as soon as it changes, so adjusting a slider gives immediate sound or
     * vibration feedback. Rows 3 and 4 (hints, effects) match no test here and wait for
     * applyValues.
     */
    private void applyValue(int index) {
        valuesChanged = true;
        // counter is decremented at each test, so only the test at position index matches. For
        // index 1, the first test compares 1 with 0 and fails, leaving 0; the second then compares
        // 0 with 0 and runs.
        int counter = index;
        switch (menuId) {
            case 2:
                if (counter-- == 0) {
                    // A zero sound volume also turns sound off. A nonzero volume stops the looping
                    // sound 12 and plays sound 2 as a sample.
                    Main.soundVolume = values[index];
                    Main.soundEnabled = Main.soundVolume > 0;
                    if (Main.soundVolume > 0) {
                        main.stopSound(12);
                        main.playSound(2, false);
                    }
                }
                if (counter-- == 0) {
                    // Music stays flagged on even at volume 0. The zero volume only stops sound
                    // 12, and any other value reloads and loops it.
                    Main.musicEnabled = true;
                    Main.musicVolume = values[index];
                    if (Main.musicVolume == 0) {
                        main.stopSound(12);
                    } else {
                        main.loadSound(12);
                        main.playSound(12, true);
                    }
                }
                // The assignment inside the condition stores the new vibration flag. The 70
                // vibration plays only when the row was switched to on (value 0).
                if (counter-- == 0 && (main.vibrationEnabled = values[index] == 0)) {
                    main.vibrate(70);
                }
                break;
        }
    }

    /**
     * Copies every value row back into the live settings and applies them through
     * main.applySettings. It then writes the settings record while the loading indicator is on
     * screen.
     */
    private void applyValues() {
        // Nothing is written unless applyValue ran. Opening settings and leaving without a
        // change leaves the settings record as it is.
        if (!valuesChanged) {
            return;
        }
        int index = 0;
        switch (menuId) {
            case 2:
                Main.soundVolume = values[index++];
                Main.musicVolume = values[index++];
                main.vibrationEnabled = values[index++] == 0;
                session.mapView.hintsEnabled = values[index++] == 0;
                session.mapView.effectsDetail = values[index++];
                main.applySettings();
                // The indicator is raised and a redraw forced before saveSettings, so it shows
                // during the write, and it is lowered afterwards.
                gameView.showLoading = true;
                gameView.redraw();
                saveSettings();
                gameView.showLoading = false;
                break;
        }
    }

    // =========================================================================
    // Level I/O
    // =========================================================================

    public void writeLevel(String name, byte[] data) {
        try {
            // Record layout: UTF name, 16-bit length, raw bytes. The data must stay under 65536
            // bytes, because mode 61 reads the length back as an unsigned short.
            main.openAppend("lvl");
            main.recordOut.writeUTF(name);
            main.recordOut.writeShort(data.length);
            main.recordOut.write(data);
            main.closeRecord(true);
            // Mode 63 shows the success page and 62 the failure page. handleBack sends both back
            // to the level list in mode 61.
            setMode((byte) 63);
        } catch (Exception e) {
            setMode((byte) 62);
        }
    }

    // =========================================================================
    // Menu selection handler
    // =========================================================================

    private void handleSelect() {
        // A cursor of -1 means no row, so nothing is selected and no click sound plays.
        if (cursor == -1) {
            return;
        }
        if (!main.isPlaying(12)) {
            main.playSound(3, false);
        }

        // The outer switch is the current screen. The inner switches read the text id under the
        // cursor from menuTable, so an action follows the row's label, not its position. That lets
        // menus 0 and 19 share their actions even though 19 has an extra row.
        switch (mode) {
            case 0:
                switch (menuTable[menuId][cursor]) {
                    case 5:
                        // pushCursor before each forward move saves the row, so the matching
                        // restoreCursor in handleBack returns to it.
                        pushCursor();
                        setMode((byte) 49);
                        break;
                    case 10:
                        pushCursor();
                        setMode((byte) 2);
                        break;
                    case 11:
                        pushCursor();
                        setMode((byte) 3);
                        break;
                    case 13:
                    case 124:
                        pushCursor();
                        setMode((byte) 5);
                        break;
                    case 26:
                        pushCursor();
                        setMode((byte) 6);
                        break;
                    case 29:
                        pushCursor();
                        setMode((byte) 12);
                        break;
                    case 60:
                        pushCursor();
                        // Text 60 opens the score table (mode 28) only when a score record exists.
                        // Otherwise mode 32 shows a page, and back from it returns to mode 0.
                        if (main.hasRecord("score")) {
                            setMode((byte) 28);
                        } else {
                            setMode((byte) 32);
                        }
                        break;
                    case 123:
                        // Text 123 only exists in menu 19, which mode 0 uses when
                        // AudioManager.available. No cursor is pushed and the mode does not change
                        // here.
                        audio = new AudioManager();
                        audio.start();
                        break;
                }
                break;

            case 1:
                switch (menuTable[menuId][cursor]) {
                    case 6:
                        pushCursor();
                        // Session variants 4 and 5 get page 102 (mode 48) instead of the
                        // confirmation page of mode 13.
                        if (session.variant == 4 || session.variant == 5) {
                            setMode((byte) 48);
                        } else {
                            setMode((byte) 13);
                        }
                        break;
                    case 10:
                        pushCursor();
                        setMode((byte) 18);
                        break;
                    case 11:
                        pushCursor();
                        setMode((byte) 15);
                        break;
                    case 12:
                        // Text 12 in the in-game menu acts exactly like the back key.
                        handleBack();
                        break;
                    case 29:
                        pushCursor();
                        setMode((byte) 19);
                        break;
                    case 30:
                        pushCursor();
                        setMode((byte) 14);
                        break;
                    case 46:
                        pushCursor();
                        setMode((byte) 24);
                        break;
                }
                break;

            case 3:
            case 15:
                switch (menuTable[menuId][cursor]) {
                    case 17: {
                        // Settings are saved first, then the menu script becomes active.
                        // returnScreen and savedMode record where runTask's default case should
                        // come back to. A current node with id 0 is cancelled as a StepCommand;
                        // any exception there is swallowed so the script still runs.
                        applyValues();
                        main.activeScript = main.menuScript;
                        Entity node = main.activeScript.current();
                        main.returnScreen = main.screen;
                        savedMode = mode;
                        pushCursor();
                        try {
                            if (node.getId() == 0) {
                                ((StepCommand) node).cancel();
                            }
                        } catch (Exception ignored) {
                        }
                        runTask();
                        break;
                    }
                }
                break;

            case 4: {
                // List rows map to level numbers from 1, so cursor 0 loads level 1. The history is
                // emptied so that no stale row is restored after the level.
                session.levelId = cursor + 1;
                releaseArrays();
                history.removeAllElements();
                session.loadLevel((byte) 1, (byte) 1);
                break;
            }

            case 5:
                switch (menuTable[menuId][cursor]) {
                    case 27:
                        pushCursor();
                        if (main.hasRecord("save")) {
                            setMode((byte) 16);
                        } else {
                            mode = 16;
                            handleSelect();
                        }
                        break;
                    case 28:
                        pushCursor();
                        setMode((byte) 4);
                        break;
                    case 74:
                        pushCursor();
                        setMode((byte) 44);
                        break;
                    case 88:
                        pushCursor();
                        setMode((byte) 46);
                        break;
                    case 106: {
                        try {
                            // Save record layout: levelId, totalScore, totalTime, totalItems,
                            // shouldSave. A failed read is ignored and the level loads with
                            // whatever the session already holds.
                            main.openRead("save");
                            session.levelId = main.recordIn.readInt();
                            session.totalScore = main.recordIn.readInt();
                            session.totalTime = main.recordIn.readInt();
                            session.totalItems = main.recordIn.readInt();
                            session.shouldSave = main.recordIn.readBoolean();
                            main.closeRecord(false);
                        } catch (Exception ignored) {
                        }
                        session.loadLevel((byte) 1, (byte) 0);
                        break;
                    }
                    case 107:
                        pushCursor();
                        setMode((byte) 61);
                        break;
                }
                break;

            case 6:
                switch (menuTable[menuId][cursor]) {
                    case 20:
                        pushCursor();
                        setMode((byte) 8);
                        // Mode 8 is shown before advertising starts. Failure comes back through
                        // onPublished, and a joining peer through onLinkReady.
                        main.link.startAdvertising();
                        break;
                    case 21:
                        pushCursor();
                        setMode((byte) 9);
                        // The result arrives in onSearchDone, which stores serviceNames and picks
                        // mode 7, 10 or 11.
                        main.link.startSearching();
                        break;
                }
                break;

            case 7:
                gameView.showLoading = true;
                gameView.redraw();
                // The cursor indexes the serviceNames shown in mode 7.
                main.link.connectTo(cursor);
                break;

            case 13:
                // In session modes 2 and 4 a pending command 1 is queued. The menu then leaves for
                // screen 0 with the session's next phase set to 2.
                if (session.mode == 2 || session.mode == 4) {
                    session.pendingCommand = 1;
                }
                releaseArrays();
                session.nextPhase = 2;
                main.screen = 0;
                break;

            case 14:
            case 25:
                // Modes 14 and 25 both quit to the main menu. In session modes 2 and 4 the link is
                // closed before the level data is released.
                if (session.mode == 2 || session.mode == 4) {
                    main.link.close();
                }
                session.releaseLevelData();
                setMode((byte) 0);
                break;

            case 16: {
                // A new single-player game erases the save record, resets all totals, and loads
                // from level 0 with 0 as the second loadLevel argument.
                main.deleteRecord("save");
                session.levelId = 0;
                session.totalScore = 0;
                session.totalTime = 0;
                session.totalItems = 0;
                session.shouldSave = false;
                releaseArrays();
                history.removeAllElements();
                session.loadLevel((byte) 1, (byte) 0);
                break;
            }

            case 17:
                switch (menuTable[menuId][cursor]) {
                    case 27:
                        // Same skip-the-confirmation pattern as mode 5, using the msave record and
                        // mode 23.
                        pushCursor();
                        if (main.hasRecord("msave")) {
                            setMode((byte) 23);
                        } else {
                            mode = 23;
                            handleSelect();
                        }
                        break;
                    case 43:
                        pushCursor();
                        setMode((byte) 20);
                        break;
                    case 44:
                        pushCursor();
                        setMode((byte) 21);
                        break;
                    case 45:
                        pushCursor();
                        setMode((byte) 22);
                        break;
                    case 74:
                        pushCursor();
                        setMode((byte) 45);
                        break;
                    case 94:
                        pushCursor();
                        setMode((byte) 47);
                        break;
                    case 106:
                        try {
                            main.openRead("msave");
                            // The msave record has the same layout as the single-player save. A
                            // failed read is ignored, and the game starts on the peer with command
                            // 2 using whatever the session holds.
                            session.levelId = main.recordIn.readInt();
                            session.totalScore = main.recordIn.readInt();
                            session.totalTime = main.recordIn.readInt();
                            session.totalItems = main.recordIn.readInt();
                            session.shouldSave = main.recordIn.readBoolean();
                            main.closeRecord(false);
                        } catch (Exception ignored) {
                        }
                        sendCommand((byte) 2);
                        break;
                }
                break;

            case 20:
                // Each two-player list adds its cursor to its own base level: 41 here, 68 for mode
                // 21 and 78 for mode 22. For example, cursor 2 in mode 21 sends level 70 with
                // command 4.
                session.levelId = 41 + cursor;
                sendCommand((byte) 3);
                break;

            case 21:
                session.levelId = 68 + cursor;
                sendCommand((byte) 4);
                break;

            case 22:
                session.levelId = 78 + cursor;
                sendCommand((byte) 5);
                break;

            case 23:
                main.deleteRecord("msave");
                // A new two-player game clears msave and restarts at level 41, the same base mode
                // 20 uses.
                session.levelId = 41;
                session.totalScore = 0;
                session.totalTime = 0;
                session.totalItems = 0;
                session.shouldSave = false;
                sendCommand((byte) 2);
                break;

            case 24:
                setMode((byte) 17);
                break;

            case 26: {
                // An empty name is ignored and input stays open. Otherwise the scores are updated
                // with the typed name, the finished game's save (save or msave, chosen by variant)
                // is deleted, and mode 30 or 31 reports whether a record was set.
                if (gameView.inputText.length() == 0) {
                    break;
                }
                gameView.showLoading = true;
                gameView.redraw();
                boolean isHigh = updateHighScores();
                if (session.variant == 0) {
                    main.deleteRecord("save");
                } else {
                    main.deleteRecord("msave");
                }
                gameView.showLoading = false;
                history.removeAllElements();
                setMode(isHigh ? (byte) 30 : 31);
                break;
            }

            case 27:
                // The sending page is set before uploadScores runs, so it is the screen already in
                // place when the upload call returns.
                setMode((byte) 33);
                uploadScores();
                System.gc();
                break;

            case 28:
                setMode((byte) 27);
                break;

            case 37: {
                Branch branch = (Branch) main.activeScript.current();
                // Choosing the label equal to resource string 4 sets busy, so buttons are ignored
                // until runTask's default case clears the flag.
                if (branch.getLabels()[cursor].compareTo(ResourceStrings.getInstance().getString(4)) == 0) {
                    busy = true;
                }
                branch.childAt(cursor);
                runTask();
                break;
            }

            case 39: {
                main.activeScript = main.menuScript;
                Entity node = main.activeScript.current();
                // Mode 39 runs the menu script, cancelling a StepCommand at its head first. Unlike
                // mode 15 this cast is not wrapped in its own try.
                if (node.getId() == 0) {
                    ((StepCommand) node).cancel();
                }
                runTask();
                break;
            }

            case 40:
                // Saying yes to sound restores a default volume of 5 when none was set, then the
                // music prompt (mode 50) follows.
                Main.soundPrompted = true;
                Main.soundEnabled = true;
                if (Main.soundVolume == 0) {
                    Main.soundVolume = 5;
                }
                setMode((byte) 50);
                break;

            case 44: {
                // Bonus levels start at level 36. Mode 44 loads one locally; mode 45 sends the
                // same level to the peer with command 3.
                session.levelId = 36 + cursor;
                releaseArrays();
                history.removeAllElements();
                session.loadLevel((byte) 1, (byte) 1);
                break;
            }

            case 45:
                session.levelId = 36 + cursor;
                sendCommand((byte) 3);
                break;

            case 47:
                // Mode 47 lists normal levels from 1 and starts the chosen one on the peer with
                // command 3.
                session.levelId = 1 + cursor;
                sendCommand((byte) 3);
                break;

            case 49:
                main.exitRequested = true;
                break;

            case 50:
                Main.musicEnabled = true;
                // Saying yes to music restores a default volume of 3 when none was set.
                if (Main.musicVolume == 0) {
                    Main.musicVolume = 3;
                }
                setMode((byte) 0);
                break;

            case 61:
                // The last row is the extra text-110 entry, which opens address input (mode 64).
                // Any other row is a stored level picked by position.
                if (cursor == items.length - 1) {
                    pushCursor();
                    setMode((byte) 64);
                } else {
                    try {
                        RecordStore store = RecordStore.openRecordStore("gigolvl", false);
                        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                        // The enumeration is advanced cursor times to reach the cursor-th record.
                        // This relies on it giving the same order as the one setMode 61 used to
                        // list the names.
                        for (int i = 0; i < cursor; i++) {
                            enumeration.nextRecordId();
                        }
                        DataInputStream dataIn = new DataInputStream(
                                new ByteArrayInputStream(enumeration.nextRecord()));
                        session.saveName = dataIn.readUTF();
                        // Reads the layout written by writeLevel: a UTF name, an unsigned 16-bit
                        // length, then that many raw bytes. The bytes go into saveKey, and levelId
                        // -1 is set in place of a level number.
                        session.saveKey = new byte[dataIn.readUnsignedShort()];
                        dataIn.readFully(session.saveKey);
                        dataIn.close();
                        store.closeRecordStore();
                        session.levelId = -1;
                        // A successful load leaves the menu. On failure the level data and bytes
                        // are dropped, the menu screen comes back, and mode 68 shows page 120.
                        if (session.loadLevel((byte) 1, (byte) 1)) {
                            releaseArrays();
                            history.removeAllElements();
                        } else {
                            session.releaseLevelData();
                            session.saveKey = null;
                            main.screen = 1;
                            setMode((byte) 68);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;

            case 64: {
                if (gameView.inputText.length() == 0) {
                    break;
                }
                setMode((byte) 66);
                // The address is written to the settings record before the download starts, so it
                // is prefilled next time.
                levelAddress = gameView.inputText.toString();
                saveSettings();
                // The stored name is the text after the last '/'. For example, a/b/x gives x. With
                // no '/', lastIndexOf gives -1, so the whole address is used.
                String name = levelAddress.substring(levelAddress.lastIndexOf(47) + 1);
                boolean found = false;
                try {
                    RecordStore store = RecordStore.openRecordStore("gigolvl", false);
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    while (enumeration.hasNextElement()) {
                        DataInputStream dataIn = new DataInputStream(
                                new ByteArrayInputStream(enumeration.nextRecord()));
                        if (dataIn.readUTF().compareTo(name) == 0) {
                            found = true;
                        }
                        dataIn.close();
                    }
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
                // A name already in the store shows page 111 (mode 65) instead of downloading
                // again.
                if (found) {
                    setMode((byte) 65);
                } else {
                    try {
                        if (saveStore == null) {
                            saveStore = new SaveManager(main);
                        }
                        saveStore.download(levelAddress, (byte) 1);
                    } catch (Exception ignored) {
                    }
                    System.gc();
                }
                break;
            }

            case 67:
                try {
                    RecordStore store = RecordStore.openRecordStore("gigolvl", false);
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    // Deletes the record at the cursor's position, found the same way as in mode
                    // 61. The list is then rebuilt, and the cursor pushed by onDeleteKey is
                    // restored.
                    for (int i = 0; i < cursor; i++) {
                        enumeration.nextRecordId();
                    }
                    store.deleteRecord(enumeration.nextRecordId());
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
                setMode((byte) 61);
                restoreCursor();
                break;
        }
    }

    // =========================================================================
    // Game start
    // =========================================================================

    public void startSession() {
        // returnScreen 1 and savedMode tell runTask's default case to come back to the menu
        // screen. On first launch savedMode is 40, so the sound prompt follows the script.
        main.returnScreen = 1;
        savedMode = 0;
        if (Main.firstLaunch) {
            savedMode = 40;
        } else {
            Main.soundPrompted = true;
        }
        main.activeScript = main.menuScript;
        // With auto-connect, a StepCommand at the script head is advanced and the script runs at
        // once. Otherwise a first launch opens page 16 (mode 39), and a later launch goes straight
        // to the main menu.
        if (main.activeScript.isAutoConnectEnabled()) {
            Entity node = main.activeScript.current();
            if (node.getId() == 0) {
                ((StepCommand) node).advance();
            }
            runTask();
        } else if (Main.firstLaunch) {
            setMode((byte) 39);
        } else if (Main.firstLaunch) {
            setMode((byte) 40);
        } else {
            Main.soundPrompted = true;
            setMode((byte) 0);
        }
    }

    // =========================================================================
    // Back navigation
    // =========================================================================

    private void handleBack() {
        // Maps each mode to its parent. A parent calls restoreCursor exactly where the child was
        // entered after a pushCursor. The score-screen pairs (27 and 28, 29, 30, 31) move without
        // pushing, so they do not restore.
        switch (mode) {
            case 1:
                // Back from the in-game menu returns to the level screen and stops the looping
                // music.
                releaseArrays();
                session.mapView.reset();
                main.screen = 0;
                main.stopSound(12);
                break;
            case 3:
                applyValues();
                setMode((byte) 0);
                restoreCursor();
                break;
            case 4:
            case 16:
            case 44:
            case 46:
                setMode((byte) 5);
                restoreCursor();
                break;
            case 7:
                setMode((byte) 6);
                restoreCursor();
                break;
            case 9:
                // Leaving a search in progress cancels it and closes the link before returning to
                // the connection menu.
                main.link.cancelSearch();
                main.link.close();
                setMode((byte) 6);
                restoreCursor();
                break;
            case 2:
            case 5:
            case 6:
            case 12:
            case 49:
                setMode((byte) 0);
                restoreCursor();
                break;
            case 13:
            case 14:
            case 18:
            case 19:
            case 24:
            case 48:
                setMode((byte) 1);
                restoreCursor();
                break;
            case 10:
            case 11:
                setMode((byte) 6);
                restoreCursor();
                break;
            case 15:
                applyValues();
                main.stopSound(12);
                setMode((byte) 1);
                restoreCursor();
                break;
            case 17:
                // Back from the two-player menu asks for confirmation first (mode 25). That mode's
                // back returns here, and its select quits like mode 14.
                pushCursor();
                setMode((byte) 25);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 45:
            case 47:
                setMode((byte) 17);
                restoreCursor();
                break;
            case 27:
                setMode((byte) 28);
                break;
            case 28:
                setMode((byte) 0);
                restoreCursor();
                break;
            case 29:
                setMode((byte) 17);
                break;
            case 30:
                // session.mode 1 returns to the score table in mode 28; other modes go to 29.
                setMode(session.mode == 1 ? (byte) 28 : 29);
                break;
            case 31:
                setMode(session.mode == 1 ? (byte) 0 : 17);
                break;
            case 32:
                setMode((byte) 0);
                restoreCursor();
                break;
            case 33:
            case 34:
            case 35:
                setMode((byte) 28);
                break;
            case 36: {
                ((TimedWidget) main.activeScript.current()).resolve();
                runTask();
                break;
            }
            case 37: {
                ((Branch) main.activeScript.current()).resolveNext();
                runTask();
                break;
            }
            case 38: {
                ((PendingValue) main.activeScript.current()).takeCancelState();
                runTask();
                break;
            }
            case 39:
                // savedMode is 0 or 40 as set by startSession, so back from the first-launch page
                // may lead to the sound prompt.
                setMode(savedMode);
                break;
            case 40:
                // Declining sound zeroes its volume and still moves on to the music prompt.
                Main.soundPrompted = true;
                Main.soundEnabled = false;
                Main.soundVolume = 0;
                setMode((byte) 50);
                break;
            case 50:
                Main.musicEnabled = false;
                Main.musicVolume = 0;
                setMode((byte) 0);
                break;
            case 61:
                setMode((byte) 5);
                restoreCursor();
                break;
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
                // Every screen opened from the level list returns to it, and the list is rebuilt
                // from the store.
                setMode((byte) 61);
                restoreCursor();
                break;
        }
    }

    public void loadImages() {
        // The two soft-key icons are fetched together on the first call, and rightIcon being set
        // marks both as loaded. paint uses them unchecked in phase 2.
        if (rightIcon == null) {
            rightIcon = gameView.getImage(1);
            leftIcon = gameView.getImage(0);
        }
    }

    // =========================================================================
    // Mode setter
    // =========================================================================

    public void setMode(byte mode) {
        // Old arrays are released and the layout reset to full size first. Then the mode's content
        // is built, and adjustLayout shrinks the box to fit. Any exception, including a record
        // read failure, is swallowed: mode stays set, but adjustLayout and the repaint flag are
        // skipped.
        try {
            gameView.showLoading = false;
            releaseArrays();
            computeLayout();

            // Two pixels narrower than the content area. Passed to captureValues, where it becomes
            // maxWidth for sideways scrolling.
            int textWidth = contentWidth - 2;
            int textHeight = contentHeight;

            this.mode = mode;
            switch (this.mode) {
                case 0:
                    // The first time the main menu opens, settings are written and the flag
                    // cleared, so startSession does not repeat the first-launch prompts.
                    if (Main.firstLaunch) {
                        saveSettings();
                        Main.firstLaunch = false;
                    }
                    // Menu 19 is menu 0 with the extra text-123 row.
                    if (AudioManager.available) {
                        captureValues((byte) 19, false, textWidth, textHeight);
                    } else {
                        captureValues((byte) 0, false, textWidth, textHeight);
                    }
                    if (!main.musicStarted) {
                        main.playSound(12, true);
                    }
                    Main.menuShown = true;
                    break;

                case 1:
                    // session.mode 1 uses menu 1, session.mode 2 uses menu 8 (which adds entry 46),
                    // and any other mode uses menu 14.
                    captureValues(session.mode == 1 ? (byte) 1 : (session.mode == 2 ? (byte) 8 : (byte) 14),
                            true, textWidth, textHeight);
                    break;

                case 18:
                case 2: {
                    // Text 127 replaces text 1 when config.isAutoConnectEnabled() is set; text 2 is always
                    // appended.
                    byte[][] reqText = text.getLines(main.config.isAutoConnectEnabled() ? 127 : 1);
                    byte[][] connText = text.getLines(2);
                    byte[][] combined = new byte[reqText.length + connText.length][];
                    System.arraycopy(reqText, 0, combined, 0, reqText.length);
                    System.arraycopy(connText, 0, combined, reqText.length, connText.length);
                    showLines(combined, false, true);
                    break;
                }

                case 4: {
                    // The achi record starts with three ints. This list uses the first as its row
                    // count; mode 20 uses the second, and modes 21, 22, 44 and 45 use the third.
                    // Then come levelItemCounts[i] booleans per level, and after those one boolean
                    // per level.
                    gameView.showLoading = true;
                    gameView.redraw();
                    int achievements;
                    main.openRead("achi");
                    achievements = main.recordIn.readInt();
                    if (achievements == 0) {
                        main.closeRecord(false);
                        gameView.showLoading = false;
                        showPage(86, false, true);
                    } else {
                        byte[][] template = {null,
                                TextUtil.encode(0, " ("), null,
                                new byte[]{TextUtil.encodeChar(0, '/')}, null,
                                new byte[]{TextUtil.encodeChar(0, ')')}};
                        main.recordIn.readInt();
                        main.recordIn.readInt();
                        items = new byte[achievements][];
                        // For each listed level, that level's item booleans are read and the true
                        // ones counted. The first int must not exceed levelItemCounts.length. For
                        // example, 3 items with 2 found becomes the name followed by " (2/3)";
                        // levels with no items show only the name.
                        for (int i = 0; i < items.length; i++) {
                            int done = 0;
                            for (int j = 0; j < Main.levelItemCounts[i]; j++) {
                                if (main.recordIn.readBoolean()) {
                                    done++;
                                }
                            }
                            if (Main.levelItemCounts[i] == 0) {
                                items[i] = text.getLevelName(1 + i);
                            } else {
                                template[0] = text.getLevelName(1 + i);
                                template[2] = TextUtil.encodeNumber(0, done);
                                template[4] = TextUtil.encodeNumber(0, Main.levelItemCounts[i]);
                                items[i] = TextUtil.concat(template);
                            }
                        }
                        main.closeRecord(false);
                        gameView.showLoading = false;
                        captureValues((byte) 3, true, textWidth, textHeight);
                    }
                    if (!main.musicStarted) {
                        main.playSound(12, true);
                    }
                    Main.menuShown = true;
                    break;
                }

                case 15:
                case 3:
                    captureValues((byte) 2, true, textWidth, textHeight);
                    break;

                case 5:
                    // Menu 7 is menu 6 with a leading text-106 row, shown only when a save exists.
                    captureValues(main.hasRecord("save") ? (byte) 7 : 6, true, textWidth, textHeight);
                    break;

                case 6:
                    captureValues((byte) 4, true, textWidth, textHeight);
                    break;

                case 7:
                    // serviceNames is set by onSearchDone before this mode is entered.
                    items = new byte[serviceNames.length][];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = TextUtil.encode(0, serviceNames[i]);
                    }
                    captureValues((byte) 5, true, textWidth, textHeight);
                    break;

                case 8:
                    showPage(22, false, false);
                    break;

                case 9:
                    showPage(23, false, true);
                    break;

                case 10:
                    showPage(24, false, true);
                    break;

                case 11:
                    showPage(25, false, true);
                    break;

                case 12:
                case 19:
                    showPage(0, false, true);
                    break;

                case 13:
                    showPage(125, true, true);
                    break;

                case 14:
                    showPage(31, true, true);
                    break;

                case 16:
                    showPage(32, true, true);
                    break;

                case 17:
                    // Menu 10 adds text 106 to menu 9 when a two-player save exists.
                    captureValues(main.hasRecord("msave") ? (byte) 10 : 9, true, textWidth, textHeight);
                    break;

                case 20: {
                    gameView.showLoading = true;
                    gameView.redraw();
                    main.openRead("achi");
                    main.recordIn.readInt();
                    int achievements = main.recordIn.readInt();
                    main.closeRecord(false);
                    gameView.showLoading = false;
                    // The second achi int counts unlocked two-player levels, listed from level 41.
                    if (achievements == 0) {
                        showPage(95, false, true);
                    } else {
                        items = new byte[achievements][];
                        for (int i = 0; i < achievements; i++) {
                            items[i] = text.getLevelName(41 + i);
                        }
                        captureValues((byte) 13, true, textWidth, textHeight);
                    }
                    break;
                }

                case 21: {
                    gameView.showLoading = true;
                    gameView.redraw();
                    main.openRead("achi");
                    main.recordIn.readInt();
                    main.recordIn.readInt();
                    int count = main.recordIn.readInt();
                    main.closeRecord(false);
                    gameView.showLoading = false;
                    int n = 0;
                    // n becomes one more than the last threshold index the third int reaches; the
                    // loop does not stop early. Five rows are always open. With thresholds 100,
                    // 200, 300 and a count of 250, n is 2, so 7 rows list levels 68 to 74.
                    for (int i = 0; i < Main.multiUnlockScoresA.length; i++) {
                        if (count >= Main.multiUnlockScoresA[i]) {
                            n = i + 1;
                        }
                    }
                    n += 5;
                    items = new byte[n][];
                    for (int i = 0; i < n; i++) {
                        items[i] = text.getLevelName(68 + i);
                    }
                    captureValues((byte) 11, true, textWidth, textHeight);
                    break;
                }

                case 22: {
                    gameView.showLoading = true;
                    gameView.redraw();
                    main.openRead("achi");
                    main.recordIn.readInt();
                    main.recordIn.readInt();
                    int count = main.recordIn.readInt();
                    main.closeRecord(false);
                    gameView.showLoading = false;
                    int n = 0;
                    // Same unlock rule as mode 21, with its own thresholds and levels from 78.
                    for (int i = 0; i < Main.multiUnlockScoresB.length; i++) {
                        if (count >= Main.multiUnlockScoresB[i]) {
                            n = i + 1;
                        }
                    }
                    n += 5;
                    items = new byte[n][];
                    for (int i = 0; i < n; i++) {
                        items[i] = text.getLevelName(78 + i);
                    }
                    captureValues((byte) 12, true, textWidth, textHeight);
                    break;
                }

                case 23:
                    showPage(32, true, true);
                    break;

                case 24:
                    showPage(31, true, true);
                    break;

                case 25:
                    showPage(47, true, true);
                    break;

                case 26:
                    // The name input has no back icon. Prompt text 56 starts empty, and 11 is
                    // passed as the limit, against 256 for the address input in mode 64.
                    phase = 2;
                    inputHasBack = false;
                    gameView.startInput((short) 56, "", 11);
                    break;

                case 27:
                    showPage(53, true, true);
                    break;

                case 29:
                case 28: {
                    gameView.showLoading = true;
                    gameView.redraw();
                    byte[][] scoreText = buildScoreText();
                    // The content height is cut so the table ends above the save icon. For
                    // example, on a 320-pixel screen, topY 115 and contentHeight 170 with a
                    // 40-pixel icon gives 325 > 320, so contentHeight becomes 165.
                    if (saveIcon == null) {
                        saveIcon = gameView.loadImage(52);
                    }
                    if (topY + contentHeight + saveIcon.getHeight() > Display.height) {
                        contentHeight = Display.height - topY - saveIcon.getHeight();
                    }
                    gameView.showLoading = false;
                    // Only the table opened from the main menu (mode 28) offers select, which
                    // leads to the upload confirmation. Mode 29, reached after a game, only has
                    // back.
                    showLines(scoreText, mode == 28, true);
                    break;
                }

                case 30:
                    showPage(59, false, true);
                    break;

                case 31:
                    showPage(58, false, true);
                    break;

                case 32:
                    showPage(61, false, true);
                    break;

                case 33:
                    showPage(54, false, true);
                    break;

                case 34:
                    showPage(24, false, true);
                    break;

                case 35:
                    // Dropping saveStore makes the next download or upload create a new
                    // SaveManager.
                    saveStore = null;
                    showPage(55, false, true);
                    break;

                case 36: {
                    // Modes 36 to 38 show the current script node: a timed label, a branch's
                    // choices as a list, or a pending value with animated dots. Labels are wrapped
                    // to TextUtil.wrapWidth in font 0's font.
                    TimedWidget widget = (TimedWidget) main.activeScript.current();
                    byte font = text.fontOf(0);
                    showLines(TextUtil.wrap(font,
                            TextUtil.encode(font, widget.getLabel()),
                            TextUtil.wrapWidth()), false, true);
                    break;
                }

                case 37: {
                    Branch branch = (Branch) main.activeScript.current();
                    String[] labels = branch.getLabels();
                    items = new byte[labels.length][];
                    for (int i = 0; i < labels.length; i++) {
                        items[i] = TextUtil.encode(0, labels[i]);
                    }
                    captureValues((byte) 15, true, textWidth, textHeight);
                    break;
                }

                case 38: {
                    PendingValue pending = (PendingValue) main.activeScript.current();
                    byte font = text.fontOf(0);
                    showLines(TextUtil.wrap(font,
                            TextUtil.encode(font, pending.getLabel()),
                            TextUtil.wrapWidth()), false, pending.hasCancelState());
                    break;
                }

                case 39:
                    showPage(16, true, true);
                    break;

                case 40:
                    showPage(19, true, true);
                    break;

                case 45:
                case 44: {
                    gameView.showLoading = true;
                    gameView.redraw();
                    main.openRead("achi");
                    main.recordIn.readInt();
                    main.recordIn.readInt();
                    int count = main.recordIn.readInt();
                    main.closeRecord(false);
                    gameView.showLoading = false;
                    int n = 0;
                    for (int i = 0; i < Main.bonusUnlockScores.length; i++) {
                        if (count >= Main.bonusUnlockScores[i]) {
                            n = i + 1;
                        }
                    }
                    // With no bonus threshold reached, page 87 is shown instead of an empty list.
                    if (n == 0) {
                        showPage(87, false, true);
                    } else {
                        items = new byte[n][];
                        for (int i = 0; i < n; i++) {
                            items[i] = text.getLevelName(36 + i);
                        }
                        captureValues((byte) 17, true, textWidth, textHeight);
                    }
                    break;
                }

                case 46: {
                    gameView.showLoading = true;
                    gameView.redraw();
                    main.openRead("achi");
                    // Skips the three ints and every item boolean to reach the per-level flags.
                    // Each true flag adds that level's awardValues entry in font 3, listed under
                    // header text 89. With none set, page 96 is shown.
                    main.recordIn.readInt();
                    main.recordIn.readInt();
                    main.recordIn.readInt();
                    for (int i = 0; i < Main.levelItemCounts.length; i++) {
                        for (int j = 0; j < Main.levelItemCounts[i]; j++) {
                            main.recordIn.readBoolean();
                        }
                    }
                    byte[][] entries = new byte[Main.levelItemCounts.length][];
                    int found = 0;
                    for (int i = 0; i < Main.levelItemCounts.length; i++) {
                        if (main.recordIn.readBoolean()) {
                            entries[found++] = TextUtil.encodeNumber(3, Main.awardValues[i]);
                        }
                    }
                    main.closeRecord(false);
                    gameView.showLoading = false;
                    if (found == 0) {
                        showPage(96, false, true);
                    } else {
                        byte[][] header = text.getLines(89);
                        byte[][] fullList = new byte[header.length + found][];
                        System.arraycopy(header, 0, fullList, 0, header.length);
                        System.arraycopy(entries, 0, fullList, header.length, found);
                        showLines(fullList, false, true);
                    }
                    break;
                }

                case 47: {
                    gameView.showLoading = true;
                    gameView.redraw();
                    main.openRead("achi");
                    int achievements = main.recordIn.readInt();
                    main.closeRecord(false);
                    gameView.showLoading = false;
                    if (achievements == 0) {
                        showPage(86, false, true);
                    } else {
                        byte[][] tmp = new byte[achievements][];
                        int found = 0;
                        // found is raised on every pass, so it equals achievements and items is a
                        // copy of the first achievements level names.
                        for (int i = 0; i < achievements; i++) {
                            tmp[found++] = text.getLevelName(1 + i);
                        }
                        items = new byte[found][];
                        System.arraycopy(tmp, 0, items, 0, found);
                        tmp = null;
                        captureValues((byte) 18, true, textWidth, textHeight);
                    }
                    break;
                }

                case 48:
                    showPage(102, false, true);
                    break;

                case 49:
                    showPage(103, true, true);
                    break;

                case 50:
                    showPage(104, true, true);
                    break;

                case 61: {
                    if (main.hasRecord("lvl")) {
                        try {
                            RecordStore store = RecordStore.openRecordStore("gigolvl", false);
                            // One row per stored level plus one extra row. The last row is always
                            // text 110, which handleSelect treats as the add-level entry and
                            // onDeleteKey never deletes.
                            items = new byte[store.getNumRecords() + 1][];
                            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                            int i = 0;
                            while (enumeration.hasNextElement()) {
                                DataInputStream dataIn = new DataInputStream(
                                        new ByteArrayInputStream(enumeration.nextRecord()));
                                // Names are encoded in text 110's font so every row uses the same
                                // font.
                                items[i++] = TextUtil.encode(text.fontOf(110), dataIn.readUTF());
                                dataIn.close();
                            }
                            store.closeRecordStore();
                        } catch (Exception ignored) {
                        }
                    } else {
                        items = new byte[1][];
                    }
                    items[items.length - 1] = text.getText(110);
                    captureValues((byte) 21, true, textWidth, textHeight);
                    break;
                }

                case 62:
                    showPage(24, false, true);
                    break;

                case 63:
                    showPage(109, false, true);
                    break;

                case 64:
                    phase = 2;
                    // The address input offers back and starts with the last address used.
                    inputHasBack = true;
                    gameView.startInput((short) 108, levelAddress, 256);
                    break;

                case 65:
                    showPage(111, false, true);
                    break;

                case 66:
                    showPage(54, false, true);
                    break;

                case 68:
                    showPage(120, false, true);
                    break;

                case 67:
                    showPage(119, true, true);
                    break;
            }

            adjustLayout();
            needsRepaint = true;
        } catch (Exception ignored) {
        }
    }

    private void onDeleteKey() {
        // The delete key (-8) only acts on the level list, and never on the final add-level row.
        // The cursor is pushed so mode 67 can return to it.
        switch (mode) {
            case 61:
                if (cursor < itemCount() - 1) {
                    pushCursor();
                    setMode((byte) 67);
                }
                break;
        }
    }

    /**
     * Starts a two-player level and tells the peer which one. Any send failure or load exception
     * shows the link error page (mode 10). The loading indicator stays on across the blocking
     * steps.
     */
    private void sendCommand(byte command) {
        gameView.showLoading = true;
        gameView.redraw();
        // A level that is still loaded means a game is running. The session is stopped, the peer
        // gets the one-byte packet 2, the level data is released, and a 500 ms pause follows
        // before the new command.
        if (session.tileLayers != null) {
            session.stopped = true;
            main.link.sendPacket(new byte[]{2});
            session.releaseLevelData();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // A 3-byte packet: short levelId, then byte command. onLinkReady reads a received
            // packet in the same order.
            dos.writeShort(session.levelId);
            dos.writeByte(command);
        } catch (IOException e) {
            setMode((byte) 10);
            gameView.showLoading = false;
            return;
        }
        if (!main.link.sendPacket(baos.toByteArray())) {
            setMode((byte) 10);
        } else {
            try {
                releaseArrays();
                history.removeAllElements();
                // Both session counters are zeroed. The command byte sent to the peer is also
                // passed to loadLevel with side 2, while onLinkReady passes the received byte with
                // side 4.
                session.counters[1] = session.counters[0] = 0;
                session.loadLevel((byte) 2, command);
            } catch (RuntimeException e) {
                main.link.close();
                setMode((byte) 10);
            }
        }
        gameView.showLoading = false;
    }

    // =========================================================================
    // FlagListener implementation
    // =========================================================================

    public void onSearchDone(boolean failed) {
        // Called with the search result. An empty device list shows page 11; otherwise serviceNames
        // feeds the list built in mode 7.
        if (failed) {
            // A failed search shows the link error page. An empty result gets its own page in mode
            // 11.
            setMode((byte) 10);
        } else {
            serviceNames = main.link.getServiceNames();
            if (serviceNames.length == 0) {
                setMode((byte) 11);
            } else {
                setMode((byte) 7);
            }
        }
    }

    public void onPublished(boolean failed) {
        // Only failure needs handling here; success waits for onLinkReady.
        if (failed) {
            setMode((byte) 10);
        }
    }

    /**
     * On success this blocks, running update() and sleeping 1 ms per turn until the link has data.
     * Queued keys and script polling keep working during the wait.
     */
    public void onLinkReady(boolean failed) {
        if (failed) {
            setMode((byte) 10);
        } else {
            while (!main.link.hasPendingData()) {
                try {
                    update();
                    Thread.sleep(1L);
                } catch (InterruptedException ignored) {
                }
            }
            // A peer that closed the link returns to the connection menu instead of reading a
            // packet.
            if (main.link.remoteClosed) {
                setMode((byte) 6);
            } else {
                ByteArrayInputStream in = main.link.readPacket();
                if (in == null) {
                    setMode((byte) 10);
                } else {
                    try {
                        DataInputStream dataIn = new DataInputStream(in);
                        // Reads the packet that sendCommand writes on the other side, a short
                        // level id and a command byte. It loads that level with side 4 and the
                        // received byte.
                        session.levelId = dataIn.readShort();
                        byte stage = dataIn.readByte();
                        releaseArrays();
                        history.removeAllElements();
                        session.counters[1] = session.counters[0] = 0;
                        session.loadLevel((byte) 4, stage);
                    } catch (Exception e) {
                        main.link.close();
                        setMode((byte) 10);
                    }
                }
            }
        }
    }

    public void onConnected(boolean failed) {
        if (failed) {
            gameView.showLoading = false;
            setMode((byte) 10);
        } else {
            // A successful connection opens the two-player game menu.
            setMode((byte) 17);
        }
    }

    // =========================================================================
    // Page display helpers
    // =========================================================================

    private void showPage(int textId, boolean showLeft, boolean showRight) {
        // Puts the screen in phase 1. Text id textId is handed to gameView with margins 3 and 3, a
        // fixed colour and the current contentHeight. In handleKey, showLeft enables select and
        // showRight enables back.
        phase = 1;
        showLeftArrow = showLeft;
        showRightArrow = showRight;
        gameView.setText(text.getLines(textId), 3, 3, -11579569, contentHeight);
        gameView.repaint();
    }

    /**
     * Same as showPage for lines already built, such as score tables and wrapped script labels.
     */
    private void showLines(byte[][] lines, boolean showLeft, boolean showRight) {
        phase = 1;
        showLeftArrow = showLeft;
        showRightArrow = showRight;
        gameView.setText(lines, 3, 3, -11579569, contentHeight);
        gameView.repaint();
    }

    // =========================================================================
    // Menu templates
    // =========================================================================

    private void initMenu(byte menu, boolean showBack, int width, int height) {
        // Resets list state: cursor 0, scrollTop 0, and values allocated only for static menus.
        // rowHeight comes from the font of the first row's text, or font 0 for built lists, minus
        // 2. For example, a line height of 18 gives rowHeight 16, and a height of 170 gives
        // pageSize 10.
        phase = 0;
        menuId = menu;
        cursor = 0;
        showBackArrow = showBack;
        valuesChanged = false;
        if (menuTable[menuId] != null) {
            values = new byte[menuTable[menuId].length];
            rowHeight = TextUtil.lineHeight(text.fontOf(menuTable[menuId][0]));
        } else {
            rowHeight = TextUtil.lineHeight(0);
        }
        rowHeight -= 2;
        scrollTop = 0;
        pageSize = height / rowHeight;
        maxWidth = width;

        // items must already be set for built menus, since itemCount reads its length here.
        int count = itemCount();
        slideDirs = new byte[count];
        slideOffsets = new short[count];
        slideLimits = new short[count];
    }

    public int itemCount() {
        // Static menus count their menuTable row; built menus count items, which must not be null
        // at that point.
        return menuTable[menuId] != null ? menuTable[menuId].length : items.length;
    }

    /**
     * Returns a row's label width plus its option text width. A numeric option is measured as its
     * decimal string (value 7 measures "7"), and a text option as the text at its index.
     */
    private int itemWidth(int menu, int index) {
        int width = 0;
        if (menuTable[menu] != null) {
            byte font = text.fontOf(menuTable[menu][index]);
            width = text.textWidth(menuTable[menu][index]);
            if (menuOptions[menu] != null && menuOptions[menu][index] != null) {
                if (menuOptions[menu][index][0] < 0) {
                    width += TextUtil.measure(font, TextUtil.encode(font, String.valueOf(values[index])));
                } else {
                    width += TextUtil.measure(font, text.getText(menuOptions[menu][index][values[index]]));
                }
            }
        } else {
            width = TextUtil.measure(0, items[index]);
        }
        return width;
    }

    /**
     * A negative limit, for a row that fits, is stored too. Its direction is 0, so paint never
     * moves it.
     */
    private void computeSlides() {
        int count = slideOffsets.length;
        for (int i = 0; i < count; i++) {
            int w = itemWidth(menuId, i);
            if (w > maxWidth) {
                slideDirs[i] = 1;
            } else {
                slideDirs[i] = 0;
            }
            // For example, a 150-pixel row in a 120-pixel box gets limit 30. paint shifts it 2
            // pixels per frame out to 30, then back to 0.
            slideLimits[i] = (short) (w - maxWidth);
        }
    }

    /**
     * Pops the last pushed row and makes it current. A value below 0 or past the last row becomes
     * 0. scrollTop then moves just enough to show it: pageSize 5 with cursor 7 and scrollTop 0
     * gives scrollTop 3. An empty history leaves the cursor alone.
     */
    public void restoreCursor() {
        int index = history.size();
        if (index > 0) {
            cursor = ((int[]) history.elementAt(index - 1))[0];
            history.removeElementAt(index - 1);
            if (cursor < 0) {
                cursor = 0;
            }
            int count = itemCount();
            if (cursor > count - 1) {
                cursor = 0;
            }
            if (cursor < scrollTop) {
                scrollTop = cursor;
            } else if (cursor >= scrollTop + pageSize) {
                scrollTop = cursor - pageSize + 1;
            }
        }
    }

    /**
     * GameSession sets the row height of the list it returns to after a level.
     */
    public void setLineHeight(int lineHeight) {
        rowHeight = lineHeight;
    }

    /**
     * Once the cap of historyLimit entries is passed the oldest is dropped, so a very deep chain
     * of screens restores row 0 near its root.
     */
    private void pushCursor() {
        history.addElement(new int[]{cursor});
        if (history.size() > historyLimit) {
            history.removeElementAt(0);
        }
    }

    // =========================================================================
    // Constructor
    // =========================================================================

    public GameMenu(Main main) {
        this.main = main;
        session = this.main.session;
        gameView = this.main.gameView;
        text = this.main.textUtil;
        // mode -1 matches no case until startSession or a link callback calls setMode.
        mode = -1;
        history = new Vector(10);

        // Builds the upload key from the font-0 encoding of the literal, raising each byte by one.
        keyBytes = TextUtil.encode(0, "PLACEHOLDER_KEY");
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i]++;
        }

        AudioManager.init(this.main);
    }

    // =========================================================================
    // Layout
    // =========================================================================

    public void computeLayout() {
        // Leaves margins of 20 at left and right and 25 at top and bottom. Screens 300 pixels or
        // taller shift the box down 90 and cut 100 from its height, leaving room for the banner. A
        // 240x320 screen gives contentWidth 200, contentHeight 170, topY 115 and labelX 20.
        contentWidth = Display.width - 40;
        contentHeight = Display.height - 50;
        labelX = 20;
        topY = 25;
        if (Display.height >= 300) {
            wideLayout = true;
            topY += 90;
            contentHeight -= 100;
        } else {
            wideLayout = false;
        }
    }

    /**
     * Estimates the content's size for the current phase, then moves half of any surplus into
     * labelX and topY and shrinks the box to fit. It only shrinks. For example, a 4-row list at
     * rowHeight 16 needs 64 of 170, so topY gains 53. Width changes only in phase 0, where
     * newWidth is the widest row.
     */
    public void adjustLayout() {
        int newHeight = contentHeight;
        int newWidth = contentWidth;

        if (phase == 1) {
            newHeight = gameView.lines.length * (1 + TextUtil.lineHeight(text.fontOf(1)));
        } else if (phase == 0) {
            int count = itemCount();
            newHeight = (count < pageSize ? count : pageSize) * rowHeight;
            newWidth = 0;
            for (int i = 0; i < count; i++) {
                int w = itemWidth(menuId, i);
                if (w > newWidth) {
                    newWidth = w;
                }
            }
        } else if (phase == 2) {
            newHeight = 2 * (1 + TextUtil.lineHeight(0));
        }

        int dx = contentWidth - newWidth;
        if (dx > 0) {
            labelX += dx >> 1;
            contentWidth -= dx;
        }
        int dy = contentHeight - newHeight;
        if (dy > 0) {
            topY += dy >> 1;
            contentHeight -= dy;
        }
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    public void paintBackground(Graphics graphics) {
        // Each repaint fills the screen black. It then draws the scattered 242 and 243 images
        // unless the level screen is in session phase 7, the four corner images 238 to 241 always,
        // and the banner 244 on a wide layout when not on the level screen or when in phase 7.
        needsRepaint = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.width, Display.height);

        if (main.screen != 0 || session.phase != 7) {
            graphics.drawImage(gameView.getImage(242), 10, 50, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(gameView.getImage(242), 50, 100, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(gameView.getImage(242), Display.width - 40, 70, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(gameView.getImage(242), Display.width - 100, 130, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(gameView.getImage(242), Display.width - 20, Display.height - 40, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(gameView.getImage(242), 30, Display.height - 40, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(gameView.getImage(243), Display.width - 40, Display.height - 10, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(gameView.getImage(243), 70, 70, Graphics.RIGHT | Graphics.TOP);
        }

        graphics.drawImage(gameView.getImage(238), 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(gameView.getImage(239), Display.width, 0, Graphics.RIGHT | Graphics.TOP);
        graphics.drawImage(gameView.getImage(240), Display.width, Display.height, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(gameView.getImage(241), 0, Display.height, Graphics.BOTTOM | Graphics.LEFT);

        if (wideLayout && (main.screen != 0 || main.session.phase == 7)) {
            graphics.drawImage(gameView.getImage(244), Display.centerX, 20, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // =========================================================================
    // Update / input handling
    // =========================================================================

    public void releaseArrays() {
        // Every per-menu array is dropped. In phase 0, paint and itemCount must not run until
        // setMode has rebuilt them.
        values = null;
        items = null;
        slideDirs = null;
        slideOffsets = null;
        slideLimits = null;
    }

    /**
     * Runs one queued back or select per call and returns true after it. Otherwise it polls a
     * pending script node (id 2) and continues the script once the node is ready. The result is
     * false only in phase 1 outside mode 38; exceptions also return true.
     */
    public boolean update() {
        try {
            if (queuedBack) {
                handleBack();
            } else if (queuedSelect) {
                handleSelect();
            }
            // The flags are cleared only after the handler returns, so a handler that runs long
            // still sees them set.
            if (queuedBack || queuedSelect) {
                queuedSelect = false;
                queuedBack = false;
                return true;
            }

            Entity node;
            // A ready pending node moves to its next state and runTask shows whatever node
            // follows.
            if (main.activeScript != null && (node = main.activeScript.current()).getId() == 2) {
                if (((PendingValue) node).isReady()) {
                    ((PendingValue) node).takeNextState();
                    runTask();
                }
            }

            if (phase != 1) {
                return true;
            }

            // Page screens keep scrolling while an up or down key is held, until handleKeyRelease
            // stops it.
            gameView.updateScroll();
            return mode == 38;
        } catch (Exception e) {
            return true;
        }
    }

    // =========================================================================
    // Task runner
    // =========================================================================

    public void runTask() {
        // Chooses a screen from the current script node's id. Id 1 is a branch list (mode 37). Id
        // 2 is a pending value (mode 38), with scriptActive cleared and the dots reset. Id 3 is a
        // timed label. Any other id ends the script run and returns to returnScreen.
        Main.scriptActive = true;
        Entity node = main.activeScript.current();
        switch (node.getId()) {
            case 1:
                setMode((byte) 37);
                break;

            case 2:
                Main.scriptActive = false;
                dotCount = 1;
                lastDotTime = System.currentTimeMillis();
                setMode((byte) 38);
                break;

            case 3: {
                // The timed label pumps update() for up to 2000 ms. If the node has not moved on
                // by then, handleBack resolves it, which calls runTask again.
                setMode((byte) 36);
                gameView.redraw();
                long start = System.currentTimeMillis();
                while (main.activeScript.current() == node && System.currentTimeMillis() - start < 2000L) {
                    try {
                        update();
                        Thread.sleep(1L);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (main.activeScript.current() == node) {
                    handleBack();
                }
                break;
            }

            default:
                // Back on the menu screen, savedMode is rebuilt and the cursor pushed before the
                // script is restored. On the level screen in session phase 6, one redraw runs with
                // the phase briefly set to 0, then 6 is put back.
                busy = false;
                main.screen = main.returnScreen;
                if (main.screen == 1) {
                    setMode(savedMode);
                    restoreCursor();
                } else if (main.screen == 0 && session.phase == 6) {
                    session.phase = 0;
                    gameView.redraw();
                    session.phase = 6;
                }
                break;
        }
    }

    // =========================================================================
    // Score management
    // =========================================================================

    public boolean isHighScore() {
        // The score record holds four entries: a UTF name, an int score, an int time, an int extra
        // and a boolean. A missing record leaves every time at 0, which always counts as a record.
        // For example, with best score 500 and best time 90, a game with 400 points in 80 wins on
        // time.
        boolean result = false;
        try {
            int[] savedScores = {0, 0, 0, 0};
            int[] savedTimes = {0, 0, 0, 0};
            if (main.hasRecord("score")) {
                main.openRead("score");
                for (int i = 0; i < 4; i++) {
                    main.recordIn.readUTF();
                    savedScores[i] = main.recordIn.readInt();
                    savedTimes[i] = main.recordIn.readInt();
                    main.recordIn.readInt();
                    main.recordIn.readBoolean();
                }
                main.closeRecord(false);
            }
            // Entries 0 and 1 belong to session.mode 1; entries 2 and 3 to every other mode. The
            // even slot keeps the highest score, and the odd slot keeps the lowest time, where 0
            // means empty.
            int offset = 0;
            if (session.mode != 1) {
                offset = 2;
            }
            if (savedTimes[1 + offset] == 0
                    || session.totalScore > savedScores[0 + offset]
                    || session.totalTime < savedTimes[1 + offset]) {
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Applies the same two tests as isHighScore, filling any winning slot with the typed name and
     * the session totals. The first game with no record fills both slots. The whole record is
     * rewritten even when nothing changed. The result tells whether any slot was replaced; an
     * exception leaves the result as it was up to that point.
     */
    public boolean updateHighScores() {
        boolean changed = false;
        try {
            String[] names = {"", "", "", ""};
            int[] scores = {0, 0, 0, 0};
            int[] times = {0, 0, 0, 0};
            int[] extras = {0, 0, 0, 0};
            boolean[] flags = {false, false, false, false};
            if (main.hasRecord("score")) {
                main.openRead("score");
                for (int i = 0; i < 4; i++) {
                    names[i] = main.recordIn.readUTF();
                    scores[i] = main.recordIn.readInt();
                    times[i] = main.recordIn.readInt();
                    extras[i] = main.recordIn.readInt();
                    flags[i] = main.recordIn.readBoolean();
                }
                main.closeRecord(false);
            }

            int offset = 0;
            if (session.mode != 1) {
                offset = 2;
            }

            if (session.totalScore > scores[0 + offset]) {
                changed = true;
                names[0 + offset] = gameView.inputText.toString();
                scores[0 + offset] = session.totalScore;
                times[0 + offset] = session.totalTime;
                extras[0 + offset] = session.totalItems;
                flags[0 + offset] = session.shouldSave;
            }

            if (times[1 + offset] == 0 || session.totalTime < times[1 + offset]) {
                changed = true;
                names[1 + offset] = gameView.inputText.toString();
                scores[1 + offset] = session.totalScore;
                times[1 + offset] = session.totalTime;
                extras[1 + offset] = session.totalItems;
                flags[1 + offset] = session.shouldSave;
            }

            main.openWrite("score");
            for (int i = 0; i < 4; i++) {
                main.recordOut.writeUTF(names[i]);
                main.recordOut.writeInt(scores[i]);
                main.recordOut.writeInt(times[i]);
                main.recordOut.writeInt(extras[i]);
                main.recordOut.writeBoolean(flags[i]);
            }
            main.closeRecord(true);
        } catch (Exception ignored) {
        }
        return changed;
    }

    /**
     * Joins the four score entries into one string of font-3 parts, separated by the encoded '^'
     * and '~' marks, and wraps it at the screen width minus 10. Text 13 heads slots 0 and 1, and
     * text 26 heads slots 2 and 3.
     */
    private byte[][] buildScoreText() {
        byte[][] result = null;
        main.openRead("score");
        byte[] newline = TextUtil.encode(3, "^");
        byte[] divider = TextUtil.encode(3, "~");
        byte[] space = TextUtil.encode(3, " ");
        String[] names = new String[4];
        int[] scores = new int[4];
        int[] times = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                names[i] = main.recordIn.readUTF();
                scores[i] = main.recordIn.readInt();
                times[i] = main.recordIn.readInt();
                main.recordIn.readInt();
                main.recordIn.readBoolean();
            }
        } catch (Exception ignored) {
        }

        // The part list below fills exactly 36 entries, so adding or removing a part needs this
        // count changed to match.
        int partCount = 17;
        partCount += 19;
        byte[] empty = new byte[0];

        byte[][] parts = new byte[partCount][];
        int p = 0;
        parts[p++] = newline;
        parts[p++] = text.getText(13);
        parts[p++] = divider;
        parts[p++] = text.getText(57);
        // A slot with score 0, or time 0 for the time slots, shows no name and no value. An entry
        // left unread after a failed read has zeros, so its null name is never encoded.
        parts[p++] = scores[0] == 0 ? empty : TextUtil.encode(3, names[0]);
        parts[p++] = divider;
        parts[p++] = text.getText(37);
        parts[p++] = space;
        parts[p++] = scores[0] == 0 ? empty : TextUtil.encodeNumber(3, scores[0]);
        parts[p++] = divider;
        parts[p++] = divider;
        parts[p++] = text.getText(57);
        parts[p++] = times[1] == 0 ? empty : TextUtil.encode(3, names[1]);
        parts[p++] = divider;
        parts[p++] = text.getText(38);
        parts[p++] = space;
        parts[p++] = times[1] == 0 ? empty : NumberText.format(times[1]);
        parts[p++] = divider;
        parts[p++] = divider;
        parts[p++] = newline;
        parts[p++] = text.getText(26);
        parts[p++] = divider;
        parts[p++] = text.getText(57);
        parts[p++] = scores[2] == 0 ? empty : TextUtil.encode(3, names[2]);
        parts[p++] = divider;
        parts[p++] = text.getText(37);
        parts[p++] = space;
        parts[p++] = scores[2] == 0 ? empty : TextUtil.encodeNumber(3, scores[2]);
        parts[p++] = divider;
        parts[p++] = divider;
        parts[p++] = text.getText(57);
        parts[p++] = times[3] == 0 ? empty : TextUtil.encode(3, names[3]);
        parts[p++] = divider;
        parts[p++] = text.getText(38);
        parts[p++] = space;
        parts[p++] = times[3] == 0 ? empty : NumberText.format(times[3]);

        main.closeRecord(false);
        result = TextUtil.wrap(3, TextUtil.concat(parts), Display.width - 10);
        parts = null;
        System.gc();
        return result;
    }

    // Encodes every score entry with the key bytes, appends a checksum and uploads it
    void uploadScores() {
        // Builds the payload in this order: the platform name line, then for each entry its name
        // line, three scrambled ints (score, time, extra) and the flag as an int, then a keyed
        // checksum and a 0 byte. It is sent through SaveManager.upload with type 0. Any exception
        // stops the upload without reporting it.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int keyIndex = 0;
            int checksum = 0;
            main.openRead("score");
            String platform = System.getProperty("microedition.platform");
            dos.write(new StringBuffer().append(platform).append("\n").toString().getBytes());
            for (int i = 0; i < 4; i++) {
                String name = main.recordIn.readUTF();
                String line = new StringBuffer().append(name).append("\n").toString();
                // The checksum adds every char of the name line, the score, the time divided by
                // 1000 and the extra. For example, a time of 65400 adds 65.
                for (int j = 0; j < line.length(); j++) {
                    checksum += line.charAt(j);
                }
                dos.write(line.getBytes());
                int score = main.recordIn.readInt();
                checksum += score;
                int stat = main.recordIn.readInt();
                // The key index advances six places per entry through the ring, starting at index
                // 1. Each field is (value ± key byte) times the next key byte. With key bytes 3
                // and 5, a score of 100 becomes 103 × 5 = 515.
                int offsetB = nextKeyIndex(keyIndex);
                int offsetA = nextKeyIndex(offsetB);
                dos.writeInt((score + keyBytes[offsetB]) * keyBytes[offsetA]);
                int pb = main.recordIn.readInt();
                boolean flag = main.recordIn.readBoolean();
                int offsetC = nextKeyIndex(offsetA);
                int offsetD = nextKeyIndex(offsetC);
                dos.writeInt((stat - keyBytes[offsetC]) * keyBytes[offsetD]);
                int offsetE = nextKeyIndex(offsetD);
                keyIndex = nextKeyIndex(offsetE);
                dos.writeInt((pb + keyBytes[offsetE]) * keyBytes[keyIndex]);
                checksum += stat / 1000;
                dos.writeInt(flag ? 1 : 0);
                checksum += pb;
            }
            long check = (long) checksum;
            int offsetF = nextKeyIndex(keyIndex);
            int offsetG = nextKeyIndex(offsetF);
            int offsetH = nextKeyIndex(offsetG);
            int offsetI = nextKeyIndex(offsetH);
            int offsetJ = nextKeyIndex(offsetI);
            // The checksum is multiplied by one more key byte and reduced modulo the product of
            // the next four.
            int mod = keyBytes[offsetG] * keyBytes[offsetH] * keyBytes[offsetI] * keyBytes[offsetJ];
            dos.writeInt((int) ((check * keyBytes[offsetF]) % mod));
            dos.writeByte(0);
            main.closeRecord(false);
            if (saveStore == null) {
                saveStore = new SaveManager(main);
            }
            saveStore.upload(null, baos.toByteArray(), (byte) 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Steps through keyBytes as a ring. With four bytes, index 3 steps to 0.
     */
    private int nextKeyIndex(int i) {
        i++;
        if (i == keyBytes.length) {
            i = 0;
        }
        return i;
    }

    // =========================================================================
    // paint()
    // =========================================================================

    public void paint(Graphics g) {
        // The frame counter drives the arrow bounce, and each paint call also moves the
        // sideways-scrolling rows. Any exception ends the frame without drawing the rest.
        try {
            frameCount++;
            paintBackground(g);

            switch (phase) {
                case 0: {
                    int count = itemCount();
                    int visible = count < pageSize ? count : pageSize;
                    if (items != null) {
                        // Centres the visible rows in the box. For example, topY 115,
                        // contentHeight 64 and 4 rows of 16 give startY 115 + 1 + 32 − 32 = 116.
                        int startY = topY + 1 + (contentHeight >> 1)
                                - (visible * rowHeight >> 1);
                        for (int i = scrollTop; i < scrollTop + visible; i++) {
                            int y = startY + (i - scrollTop) * rowHeight;
                            int x = Display.centerX - (TextUtil.measure(0, items[i]) >> 1);
                            // Rows that fit are centred. Overflowing rows start at the left clip
                            // edge minus their offset, so they slide within the clip.
                            if (slideDirs[i] != 0) {
                                x = Display.centerX - (maxWidth >> 1) - slideOffsets[i];
                            }
                            int clipLeft = Display.centerX - (maxWidth >> 1);
                            int clipRight = Display.centerX + (maxWidth >> 1);
                            int alignment = 0;
                            // Tone 0 marks the cursor row and tone 2 every other row.
                            int tone = i == cursor ? 0 : 2;
                            text.drawClipped(g, tone, items[i], x, y, clipLeft, clipRight, alignment);
                        }
                    } else {
                        int startY = topY + 1 + (contentHeight >> 1)
                                - (visible * rowHeight >> 1);
                        for (int i = scrollTop; i < scrollTop + visible; i++) {
                            int y = startY + (i - scrollTop) * rowHeight;
                            byte font = text.fontOf(menuTable[menuId][i]);
                            int labelWidth = text.textWidth(menuTable[menuId][i]);
                            byte[] optionText = null;
                            if (menuOptions[menuId] != null && menuOptions[menuId][i] != null) {
                                if (menuOptions[menuId][i][0] < 0) {
                                    optionText = TextUtil.encode(font, String.valueOf(values[i]));
                                } else {
                                    optionText = text.getText(menuOptions[menuId][i][values[i]]);
                                }
                                labelWidth += TextUtil.measure(font, optionText);
                            }
                            // For static menus the label and option text are centred as one piece.
                            // The option is drawn right after the label with alignment 8.
                            int x = Display.centerX - (labelWidth >> 1);
                            if (slideDirs[i] != 0) {
                                x = Display.centerX - (maxWidth >> 1) - slideOffsets[i];
                            }
                            int clipLeft = Display.centerX - (maxWidth >> 1);
                            int clipRight = Display.centerX + (maxWidth >> 1);
                            int alignment = 0;
                            int tone = i == cursor ? 0 : 2;
                            text.drawClipped(g, tone, text.getText(menuTable[menuId][i]), x, y, clipLeft, clipRight, alignment);
                            if (optionText != null) {
                                text.drawClipped(g, tone, optionText, x + labelWidth, y, clipLeft, clipRight, 8);
                                if (i == cursor) {
                                    // Arrows follow the same limits as handleKey. A numeric row
                                    // shows left while above its minimum and right while below its
                                    // maximum. A text list shows left above index 0 and right
                                    // below its last index. Two-entry lists always show both,
                                    // since they wrap.
                                    boolean left = (menuOptions[menuId][i][0] < 0
                                            && values[cursor] > menuOptions[menuId][i][1])
                                            || (menuOptions[menuId][i][0] > 0
                                                    && (values[i] > 0 || menuOptions[menuId][i].length == 2));
                                    boolean right = (menuOptions[menuId][i][0] < 0
                                            && values[cursor] < menuOptions[menuId][i][2])
                                            || (menuOptions[menuId][i][0] > 0
                                                    && (values[i] < menuOptions[menuId][i].length - 1
                                                            || menuOptions[menuId][i].length == 2));
                                    drawArrows(g, left, right, y);
                                }
                            }
                        }
                    }

                    // Only visible rows move, 2 pixels per paint, bouncing between 0 and their
                    // limit.
                    for (int i = scrollTop; i < scrollTop + visible; i++) {
                        if (slideDirs[i] != 0) {
                            if (slideDirs[i] > 0) {
                                slideOffsets[i] = (short) (slideOffsets[i] + 2);
                                if (slideOffsets[i] > slideLimits[i]) {
                                    slideOffsets[i] = slideLimits[i];
                                    slideDirs[i] = -1;
                                }
                            } else {
                                slideOffsets[i] = (short) (slideOffsets[i] - 2);
                                if (slideOffsets[i] < 0) {
                                    slideOffsets[i] = 0;
                                    slideDirs[i] = 1;
                                }
                            }
                        }
                    }

                    // The select icon is hidden on rows with options, since those rows are changed
                    // with left and right.
                    if (cursor != -1
                            && (menuOptions[menuId] == null || menuOptions[menuId][cursor] == null)) {
                        g.drawImage(leftIcon, 0, Display.height, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    if (showBackArrow) {
                        g.drawImage(rightIcon, Display.width, Display.height, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    // Image 233 appears at the bottom centre whenever the list has more rows than
                    // fit on one page.
                    if (count > pageSize) {
                        g.drawImage(gameView.getImage(233), Display.centerX, Display.height,
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    break;
                }

                case 1:
                    gameView.drawText(g, labelX, topY, contentHeight, labelX + contentWidth - 2);

                    if (mode == 38) {
                        // The dots advance once per second through 1, 2, 3, 4, then 0 (runTask
                        // starts them at 1), and are drawn just below the page text.
                        if (System.currentTimeMillis() - lastDotTime >= 1000L) {
                            dotCount++;
                            if (dotCount > 4) {
                                dotCount = 0;
                            }
                            lastDotTime = System.currentTimeMillis();
                        }
                        String dots = "";
                        for (int i = 0; i < dotCount; i++) {
                            dots = new StringBuffer().append(dots).append('.').toString();
                        }
                        int x = labelX;
                        int y = topY + gameView.lines.length
                                * (3 + TextUtil.lineHeight(1));
                        text.drawString(g, 3, dots, x, y, 20);
                    }

                    if (showLeftArrow) {
                        // Score screens show the save icon in the select position instead of the
                        // usual left icon.
                        if (mode != 28 && mode != 29) {
                            g.drawImage(leftIcon, 0, Display.height, Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                            g.drawImage(saveIcon, 0, Display.height, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                    if (showRightArrow) {
                        g.drawImage(rightIcon, Display.width, Display.height, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    break;

                case 2:
                    // Input is drawn to the left of the back icon's width. The select icon is
                    // always shown, and the back icon only when inputHasBack is set.
                    gameView.drawInput(g, labelX + 1, topY, Display.width - rightIcon.getWidth(), -11579569, 0);
                    g.drawImage(leftIcon, 0, Display.height, Graphics.LEFT | Graphics.BOTTOM);
                    if (inputHasBack) {
                        g.drawImage(rightIcon, Display.width, Display.height, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The local phase shadows the field. frameCount modulo 6 is folded to 0, 1, 2, 3, 2, 1, which
     * nudges the arrows inward and back; for example, frame 10 gives 4 and then 2. Each arrow is
     * centred on the row's height.
     */
    private void drawArrows(Graphics g, boolean left, boolean right, int y) {
        if (left || right) {
            y++;
            int centerY = rowHeight >> 1;
            int offset = 0;
            int phase = frameCount % 6;
            if (phase > 3) {
                phase = 6 - phase;
            }
            if (left) {
                g.drawImage(gameView.getImage(231), 1 + phase, y + centerY,
                        Graphics.LEFT | Graphics.VCENTER);
            }
            if (right) {
                g.drawImage(gameView.getImage(232), Display.width - 1 - phase, y + centerY,
                        Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }

    // =========================================================================
    // Input
    // =========================================================================

    public void onSelect(ButtonEvent event) {
        // While busy, every button is ignored, even on the level screen.
        if (busy) {
            return;
        }
        // In a level the stick steers the blob (Main.onEvent), and buttons 5 and 8 are the
        // canvas's soft keys: they pause the game or close the item dialog.
        if (main.screen == 0) {
            if (event.getType() == 5 || event.getType() == 8) {
                gameView.keyPressed(event.getType() == 5 ? -6 : -7);
            }
            return;
        }
        // Buttons 1 to 4 become the device key codes from gameView.keyCode(0) to keyCode(3), so
        // they act like the real keys. Buttons 5 and 8 become -6 and -7, the codes that the level
        // screen's soft-key path also uses.
        switch (event.getType()) {
            case 1:
                handleKey(gameView.keyCode(0));
                break;
            case 2:
                handleKey(gameView.keyCode(1));
                break;
            case 3:
                handleKey(gameView.keyCode(2));
                break;
            case 4:
                handleKey(gameView.keyCode(3));
                break;
            case 5:
                handleKey(-6);
                break;
            case 8:
                handleKey(-7);
                break;
        }
    }

    /**
     * Only buttons 1 and 2 report a release, which handleKeyRelease uses to stop page scrolling.
     */
    public void onDeselect(ButtonEvent event) {
        if (busy) {
            return;
        }
        switch (event.getType()) {
            case 1:
                handleKeyRelease(gameView.keyCode(0));
                break;
            case 2:
                handleKeyRelease(gameView.keyCode(1));
                break;
        }
    }

    /**
     * Keys only set the queued flags or change list position. Transitions wait for update(). Any
     * exception is swallowed.
     */
    public void handleKey(int key) {
        try {
            switch (phase) {
                case 0:
                    if (Display.isBackKey(key)) {
                        if (showBackArrow) {
                            queuedBack = true;
                        }
                    } else if (!Display.isSelectKey(key) && gameView.gameAction(key) != 8) {
                        if (key == -8) {
                            onDeleteKey();
                        } else {
                            switch (gameView.gameAction(key)) {
                                case 0: {
                                    cursor--;
                                    if (cursor < 0) {
                                        int count = itemCount();
                                        cursor = count - 1;
                                        scrollTop = count - pageSize;
                                        if (scrollTop < 0) {
                                            scrollTop = 0;
                                        }
                                    } else if (cursor < scrollTop) {
                                        scrollTop = cursor;
                                    } else if (cursor - scrollTop >= pageSize) {
                                        scrollTop = cursor - pageSize + 1;
                                    }
                                    needsRepaint = true;
                                    break;
                                }
                                case 1: {
                                    cursor++;
                                    int count = itemCount();
                                    if (cursor > count - 1) {
                                        cursor = 0;
                                        scrollTop = 0;
                                    }
                                    if (cursor - scrollTop >= pageSize) {
                                        scrollTop = cursor - pageSize + 1;
                                    } else if (cursor < scrollTop) {
                                        scrollTop = cursor;
                                    }
                                    needsRepaint = true;
                                    break;
                                }
                                case 2:
                                case 3: {
                                    boolean left = gameView.gameAction(key) == 2;
                                    // Left and right change only static rows with options. Numeric
                                    // rows move by the negated first entry, clamped to the range:
                                    // with {-1, 0, 10}, left at 0 is ignored and right at 5 gives
                                    // 6. Every change is applied at once and the row widths
                                    // measured again.
                                    if (items == null && menuOptions[menuId] != null
                                            && menuOptions[menuId][cursor] != null) {
                                        if (menuOptions[menuId][cursor][0] < 0) {
                                            if (left && values[cursor] > menuOptions[menuId][cursor][1]) {
                                                values[cursor] = (byte) Math.max(
                                                        menuOptions[menuId][cursor][1],
                                                        values[cursor] + menuOptions[menuId][cursor][0]);
                                                applyValue(cursor);
                                                computeSlides();
                                            } else if (!left
                                                    && values[cursor] < menuOptions[menuId][cursor][2]) {
                                                values[cursor] = (byte) Math.min(
                                                        menuOptions[menuId][cursor][2],
                                                        values[cursor] - menuOptions[menuId][cursor][0]);
                                                applyValue(cursor);
                                                computeSlides();
                                            }
                                        } else if (left
                                                && (values[cursor] > 0 || menuOptions[menuId][cursor].length == 2)) {
                                            values[cursor] = (byte) (values[cursor] - 1);
                                            if (values[cursor] < 0) {
                                                values[cursor] = (byte) (menuOptions[menuId][cursor].length - 1);
                                            }
                                            applyValue(cursor);
                                            computeSlides();
                                        } else if (!left
                                                && (values[cursor] < menuOptions[menuId][cursor].length - 1
                                                        || menuOptions[menuId][cursor].length == 2)) {
                                            values[cursor] = (byte) (values[cursor] + 1);
                                            values[cursor] = (byte) (values[cursor] % menuOptions[menuId][cursor].length);
                                            applyValue(cursor);
                                            computeSlides();
                                        }
                                    }
                                    needsRepaint = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        queuedSelect = true;
                    }
                    break;

                case 1:
                    // On a page, back needs the right icon and select needs the left icon. Up and
                    // down start scrolling, which handleKeyRelease stops.
                    if (Display.isBackKey(key)) {
                        if (showRightArrow) {
                            queuedBack = true;
                        }
                    } else if (showLeftArrow
                            && (Display.isSelectKey(key) || gameView.gameAction(key) == 8)) {
                        queuedSelect = true;
                    } else {
                        switch (gameView.gameAction(key)) {
                            case 0:
                                gameView.scrollUp();
                                break;
                            case 1:
                                gameView.scrollDown();
                                break;
                        }
                    }
                    break;

                case 2:
                    // In input, back is queued even without a back icon. Mode 26 has no handleBack
                    // case, so back does nothing there. Select or fire submits, and any other key
                    // goes to the text field.
                    if (Display.isBackKey(key)) {
                        queuedBack = true;
                    } else if (Display.isSelectKey(key) || Display.isFireKey(key)) {
                        queuedSelect = true;
                    } else {
                        gameView.inputKey(key);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public void handleKeyRelease(int key) {
        // Releasing up or down stops a page scroll. In other phases, releases do nothing.
        switch (phase) {
            case 1:
                switch (gameView.gameAction(key)) {
                    case 0:
                    case 1:
                        gameView.stopScroll();
                        break;
                }
                break;
        }
    }

    // =========================================================================
    // Static callbacks
    // =========================================================================

    public static void showMenuScreen() {
        // Sets Main's screen to 6.
        Main.instance.screen = 6;
    }

    public static void stopAudio() {
        // Returns to the menu screen, then stops and clears the audio started by the text-123 row.
        // audio must not be null at that point.
        Main.instance.screen = 1;
        audio.stop();
        audio = null;
    }

    /**
     * Asks the platform to open the URL, ignoring ConnectionNotFoundException. When exit is true,
     * the application is destroyed afterwards.
     */
    public static void openUrl(String url, boolean exit) {
        try {
            Main.instance.platformRequest(url);
        } catch (ConnectionNotFoundException ignored) {
        }
        if (exit) {
            Main.instance.destroyApp(true);
        }
    }

    // =========================================================================
    // Settings persistence
    // =========================================================================

    public void saveSettings() {
        // Field order in the record: sound volume, vibration, effects detail, savedOption,
        // flagSetting, current font, hints, music volume, two false flags, level address, and a
        // true flag. loadSettings must read them back in the same order.
        try {
            main.openWrite("settings");
            main.recordOut.writeByte(Main.soundVolume);
            main.recordOut.writeBoolean(main.vibrationEnabled);
            main.recordOut.writeByte(session.mapView.effectsDetail);
            main.recordOut.writeByte(main.savedOption);
            main.recordOut.writeBoolean(session.mapView.flagSetting);
            main.recordOut.writeByte(TextUtil.currentFont);
            main.recordOut.writeBoolean(session.mapView.hintsEnabled);
            main.recordOut.writeByte(Main.musicVolume);
            main.recordOut.writeBoolean(false);
            main.recordOut.writeBoolean(false);
            main.recordOut.writeUTF(levelAddress);
            main.recordOut.writeBoolean(true);
            main.closeRecord(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the record in saveSettings' order, skipping the font and the three constant flags. A
     * read that fails part-way leaves the fields already read applied and the rest unchanged.
     */
    public void loadSettings() {
        try {
            main.openRead("settings");
            Main.soundVolume = main.recordIn.readByte();
            main.vibrationEnabled = main.recordIn.readBoolean();
            session.mapView.effectsDetail = main.recordIn.readByte();
            main.savedOption = main.recordIn.readByte();
            session.mapView.flagSetting = main.recordIn.readBoolean();
            main.recordIn.readByte();
            session.mapView.hintsEnabled = main.recordIn.readBoolean();
            Main.musicVolume = main.recordIn.readByte();
            main.recordIn.readBoolean();
            main.recordIn.readBoolean();
            levelAddress = main.recordIn.readUTF();
            main.recordIn.readBoolean();
            main.closeRecord(false);
        } catch (Exception ignored) {
        }
    }
}
