package com.hardwire.blob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.BluetoothLink;
import unnamed.ChannelHub;
import unnamed.Cloth;
import unnamed.Constraint;
import unnamed.DeviceSession;
import unnamed.Display;
import unnamed.Figure;
import unnamed.GameMenu;
import unnamed.GameSession;
import unnamed.Gate;
import unnamed.InputEvent;
import unnamed.IntVector2;
import unnamed.ItemStore;
import unnamed.Listener;
import unnamed.MidletSettings;
import unnamed.Monster;
import unnamed.MotionPredictor;
import unnamed.Mover;
import unnamed.PadTracker;
import unnamed.TextUtil;
import unnamed.TickTask;

/**
 * The MIDlet. It owns the game's objects (the text table, the canvas, the session, the menus, the
 * Bluetooth link and the controller script), the record store helpers, sound and vibration, and
 * runs the frame loop on its own thread. Record names given to the helpers are stored as
 * "gigo" + name, e.g. "save" in the store "gigosave"; each store except "gigolvl" holds a single
 * record.
 */
public class Main extends MIDlet implements Runnable, Listener {

    /** The running MIDlet, for the static callbacks of GameMenu. */
    public static Main instance;

    // Flags of the start-up prompts and the menus
    /** True while no "settings" record exists yet. */
    public static boolean firstLaunch;
    public static boolean soundPrompted;
    public static boolean menuShown;
    public static boolean scriptActive;
    /** False while a level is loading and for its first ticks. */
    public static boolean gameStarted;

    /** Milliseconds per frame. */
    public static long frameInterval = 50L;

    // Sound settings: volumes 0..10
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static int soundVolume;
    public static int musicVolume;

    /** A hit buzzes vibrateTime / vibrateScale ms, as long as the settings preview (70 ms). */
    public static int vibrateTime = 140;
    public static int vibrateScale = 2;

    /** False while BluetoothLink is inside a blocking call of the Bluetooth stack. */
    public static boolean bluetoothIdle = true;

    /**
     * Per single-player level (index = level id - 1): the number of items to find. The "achi"
     * record keeps a flag per item and an award flag per level, levels 1..35 (the single-player
     * progress stops at 35). These are the item tiles (43) of the level files, as
     * src/main/levels/levels.py prints them.
     */
    public static int[] levelItemCounts = {2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3,
            1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3};
    /**
     * What each level's award (tile 70) adds to the "achi" score, shown on the awards page; a
     * found item adds 1. Later levels are worth more.
     */
    public static int[] awardValues = {10, 10, 10, 10, 10, 20, 20, 20, 20, 20, 30, 30, 30, 30, 30,
            40, 40, 40, 40, 40, 50, 50, 50, 50, 50, 60, 60, 60, 60, 60, 70, 70, 70, 70, 70};
    /** "achi" scores that unlock the bonus levels 36..40, one each, in rising order. */
    public static int[] bonusUnlockScores = {100, 250, 450, 700, 1000};
    /** The same for the versus levels 73..77 (list A, 68..72 always open) and 83..87 (list B). */
    public static int[] multiUnlockScoresA = {50, 150, 300, 500, 800};
    public static int[] multiUnlockScoresB = {75, 200, 375, 600, 900};
    /**
     * The name of each level's award item (tile 70), by TextUtil.itemForLevel; the last is the
     * award of a level outside the campaign (a downloaded one).
     */
    public static String[] itemNames = new String[36];

    static {
        for (int i = 0; i < itemNames.length; i++) {
            itemNames[i] = i < levelItemCounts.length ? "Trophy " + (i + 1) : "Trophy";
        }
    }

    // The game's objects
    public TextUtil textUtil;
    public Display gameView;
    public GameSession session;
    public GameMenu menu;
    public BluetoothLink link;
    /** The controller connection script, and the one being run (null until the menus start it). */
    public DeviceSession menuScript;
    public DeviceSession activeScript;
    /** The JAD settings of the controller. */
    public ItemStore config;

    /** 0 the game, 1 the menus, 6 the AudioManager screen. */
    public int screen = 1;
    /** The screen shown when the controller script ends. */
    public int returnScreen = 1;
    /** Set by the exit page; the frame loop then ends the MIDlet. */
    public boolean exitRequested;
    /** True while the frame loop runs. */
    public boolean running;
    /** Set by TickTask while it runs the physics (paused) and the rest of a frame (suspended). */
    public boolean paused;
    public boolean suspended;
    public boolean busy;
    private TickTask tick;

    // Settings kept in the "settings" record
    public boolean vibrationEnabled = true;
    public byte savedOption;

    /** Item cells of the level, {col, row} each. */
    public int[][] itemCells = new int[0][];

    // Record helpers
    public DataInputStream recordIn;
    public DataOutputStream recordOut;
    private ByteArrayOutputStream recordBuffer;
    private String recordName;
    private boolean recordAppend;

    // Sound: one player per sound id; 12 is the music
    private final Player[] sounds = new Player[13];
    public boolean musicStarted;

    private DataInputStream levelStream;

    public Main() {
        instance = this;
    }

    // =========================================================================
    // MIDlet life cycle
    // =========================================================================

    /**
     * The first start builds the game: text table, canvas, session, menus, Bluetooth link and
     * controller script, then reads the settings, makes the "achi" record on first launch and
     * opens the menus on the canvas. A later start (after pauseApp) shows the canvas again.
     */
    protected void startApp() {
        if (this.menu == null) {
            firstLaunch = !hasRecord("settings");
            this.textUtil = new TextUtil();
            this.gameView = new Display();
            this.session = new GameSession(this);
            this.menu = new GameMenu(this);
            this.link = new BluetoothLink(this.menu);
            this.config = MidletSettings.forMidlet(this);
            ChannelHub hub = new ChannelHub(1);
            hub.addButtonListener(this.menu);
            PadTracker pad = new PadTracker();
            pad.addListener(this.menu);
            hub.addMotionListener(pad);
            hub.addMotionListener(this);
            this.menuScript = DeviceSession.forHub(hub, this.config);
            if (!hasRecord("achi")) {
                writeAchievements();
            }
            this.menu.loadSettings();
            applySettings();
            this.menu.loadImages();
            this.menu.computeLayout();
            this.screen = 1;
            this.menu.startSession();
            this.tick = new TickTask(this.gameView, this);
            this.running = true;
            new Thread(this).start();
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.gameView);
    }

    protected void pauseApp() {
        stopSound(12);
    }

    /**
     * Public and without a throws clause, so GameMenu.openUrl can end the game. Stops the frame
     * loop, the sounds and the Bluetooth link.
     */
    public void destroyApp(boolean unconditional) {
        this.running = false;
        for (int i = 0; i < this.sounds.length; i++) {
            if (this.sounds[i] != null) {
                this.sounds[i].close();
                this.sounds[i] = null;
            }
        }
        if (this.link != null) {
            this.link.close();
        }
        notifyDestroyed();
    }

    /**
     * The frame loop: one TickTask per frame interval until the MIDlet ends or the exit page asks
     * for it.
     */
    public void run() {
        while (this.running) {
            if (this.exitRequested) {
                destroyApp(true);
                return;
            }
            long start = System.currentTimeMillis();
            this.tick.run();
            long rest = frameInterval - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1L ? rest : 1L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The start of a frame: the session's phase step while the game is shown.
     */
    public void prepareFrame() {
        if (this.screen == 0) {
            this.session.updatePhase();
        }
    }

    /**
     * The physics step of a frame, in the modes that run the physics, while a level is played:
     * the gates' plates are let go, the world steps (its contacts press the plates again), then
     * the gates drive their movers, the movers move, and the players, monsters and figures that
     * are still in the level act on what the step left.
     */
    public void updatePhysics() {
        GameSession s = this.session;
        if (this.screen == 0 && s.phase == 0 && s.tileLayers != null && (s.mode & 3) != 0) {
            for (int i = 0; i < s.gates.length; i++) {
                s.gates[i].active = false;
            }
            s.physics.step();
            for (int i = 0; i < s.gates.length; i++) {
                s.gates[i].tick();
            }
            for (int i = 0; i < s.movers.length; i++) {
                s.movers[i].step();
            }
            for (int i = 0; i < s.units.length; i++) {
                s.units[i].update();
            }
            for (int i = 0; i < s.monsters.length; i++) {
                s.monsters[i].update();
            }
            for (int i = 0; i < s.figures.length; i++) {
                if (s.figures[i].state != 2) {
                    s.figures[i].update();
                }
            }
        }
    }

    /**
     * The controller's stick while a level is shown: the player's blob steers by it, -127..127 on
     * each axis (0 when let go). The menus take the stick through the PadTracker.
     */
    public void onEvent(InputEvent event) {
        GameSession s = this.session;
        if (this.screen == 0 && s.units != null) {
            s.units[s.primaryIndex].steerX = event.getX(-127, 127);
            s.units[s.primaryIndex].steerY = event.getY(-127, 127);
        }
    }

    /**
     * Lets the menus act on queued keys while the session waits for the Bluetooth link.
     */
    public void processEvents() {
        if (this.screen == 1) {
            this.menu.update();
        }
    }

    // =========================================================================
    // Settings, sound and vibration
    // =========================================================================

    /**
     * Applies the volumes: a channel at volume 0 is off, the loaded players take the new levels,
     * and the music stops when it is off.
     */
    public void applySettings() {
        soundEnabled = soundVolume > 0;
        musicEnabled = musicVolume > 0;
        for (int i = 0; i < this.sounds.length; i++) {
            if (this.sounds[i] != null) {
                setVolume(i);
            }
        }
        if (!musicEnabled) {
            stopSound(12);
        }
    }

    /**
     * Loads sound id from the resource /unnamed/sound&lt;id&gt;.mid, once.
     */
    public void loadSound(int id) {
        if (this.sounds[id] != null) {
            return;
        }
        InputStream in = getClass().getResourceAsStream("/unnamed/sound" + id + ".mid");
        if (in == null) {
            return;
        }
        try {
            Player player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            this.sounds[id] = player;
        } catch (Exception e) {
        }
    }

    /**
     * Plays sound id from its start, looped or once. Sound 12 is the music and follows the music
     * setting; the others follow the sound setting.
     */
    public void playSound(int id, boolean loop) {
        if (id == 12 ? !musicEnabled || musicVolume == 0 : !soundEnabled || soundVolume == 0) {
            return;
        }
        loadSound(id);
        Player player = this.sounds[id];
        if (player == null) {
            return;
        }
        try {
            setVolume(id);
            player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            if (id == 12) {
                this.musicStarted = true;
            }
        } catch (MediaException e) {
        }
    }

    public void stopSound(int id) {
        if (id == 12) {
            this.musicStarted = false;
        }
        if (this.sounds[id] != null) {
            try {
                this.sounds[id].stop();
            } catch (MediaException e) {
            }
        }
    }

    public boolean isPlaying(int id) {
        return this.sounds[id] != null && this.sounds[id].getState() == Player.STARTED;
    }

    private void setVolume(int id) {
        VolumeControl volume = (VolumeControl) this.sounds[id].getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel((id == 12 ? musicVolume : soundVolume) * 10);
        }
    }

    public void vibrate(int millis) {
        if (this.vibrationEnabled) {
            javax.microedition.lcdui.Display.getDisplay(this).vibrate(millis);
        }
    }

    // =========================================================================
    // Record helpers
    // =========================================================================

    /**
     * Reads the record into recordIn. A missing record gives an empty stream, whose first read
     * throws EOFException.
     */
    public void openRead(String name) {
        byte[] data = new byte[0];
        try {
            RecordStore store = RecordStore.openRecordStore("gigo" + name, false);
            try {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                if (records.hasNextElement()) {
                    data = records.nextRecord();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        this.recordIn = new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Starts a record that closeRecord(true) writes in place of the stored one.
     */
    public void openWrite(String name) {
        openOutput(name, false);
    }

    /**
     * Starts a record that closeRecord(true) adds to the store.
     */
    public void openAppend(String name) {
        openOutput(name, true);
    }

    private void openOutput(String name, boolean append) {
        this.recordName = name;
        this.recordAppend = append;
        this.recordBuffer = new ByteArrayOutputStream();
        this.recordOut = new DataOutputStream(this.recordBuffer);
    }

    /**
     * Ends the record opened last. With write true, what was written to recordOut is stored (a
     * failing store is left as it was).
     */
    public void closeRecord(boolean write) {
        if (write && this.recordBuffer != null) {
            try {
                byte[] data = this.recordBuffer.toByteArray();
                RecordStore store = RecordStore.openRecordStore("gigo" + this.recordName, true);
                try {
                    RecordEnumeration records = store.enumerateRecords(null, null, false);
                    if (!this.recordAppend && records.hasNextElement()) {
                        store.setRecord(records.nextRecordId(), data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        this.recordBuffer = null;
        this.recordOut = null;
        this.recordIn = null;
    }

    public boolean hasRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore("gigo" + name, false);
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    public void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore("gigo" + name);
        } catch (Exception e) {
        }
    }

    /**
     * The first "achi" record: no progress, no score, no item found, no award.
     */
    private void writeAchievements() {
        try {
            openWrite("achi");
            this.recordOut.writeInt(0);
            this.recordOut.writeInt(0);
            this.recordOut.writeInt(0);
            for (int i = 0; i < levelItemCounts.length; i++) {
                for (int j = 0; j < levelItemCounts[i]; j++) {
                    this.recordOut.writeBoolean(false);
                }
            }
            for (int i = 0; i < levelItemCounts.length; i++) {
                this.recordOut.writeBoolean(false);
            }
        } catch (IOException e) {
        }
        closeRecord(true);
    }

    // =========================================================================
    // Levels
    // =========================================================================

    /**
     * The level's data: the given bytes (a downloaded level) or the built-in level resource
     * /unnamed/&lt;name&gt;; null when there is no such resource. Reads the theme byte that starts
     * a level file (the layout is in readLevel).
     */
    public DataInputStream openStream(String name, byte[] data) throws IOException {
        InputStream in = data != null ? new ByteArrayInputStream(data)
                : getClass().getResourceAsStream("/unnamed/" + name);
        this.levelStream = in != null ? new DataInputStream(in) : null;
        if (this.levelStream != null) {
            // The level's theme comes first: loadLevel picks the background before readLevel.
            this.session.mapView.palette = this.levelStream.readByte();
        }
        return this.levelStream;
    }

    /**
     * Reads the level into the session, after the theme byte (big-endian; positions in pixels):
     * short W, H; byte tile[3][W][H] (-1 empty); byte shape[W][H] (tileShapeIds, -1 none);
     * units {kind, variant, short x, y}; monster slots {type (-1 free), short x, y};
     * movers {kind, short sx, sy, ex, ey, speed}; gates {type, mover, short col, row};
     * figures {type, short col, row}; joints {figure, point, short ax, ay, stiffness, int maxLength};
     * short count of triggers {short col, row, type}. Each list but the last starts with a byte count.
     */
    public void readLevel(DataInputStream in) throws IOException {
        GameSession s = this.session;
        int w = s.mapWidth = in.readShort();
        int h = s.mapHeight = in.readShort();
        s.tileLayers = new byte[3][w][h];
        for (int l = 0; l < 3; l++) {
            for (int c = 0; c < w; c++) {
                in.readFully(s.tileLayers[l][c]);
            }
        }
        s.tileShapeIds = new byte[w][h];
        for (int c = 0; c < w; c++) {
            in.readFully(s.tileShapeIds[c]);
        }
        s.tileShapes = new IntVector2[15][];
        for (int i = 0; i < s.tileShapes.length; i++) {
            // Shapes 0..14 differ only in the faces TILE_EDGES lets a blob cling to: a full block.
            s.tileShapes[i] = new IntVector2[] {new IntVector2(0, 0), new IntVector2(32768, 0),
                    new IntVector2(32768, 32768), new IntVector2(0, 32768), new IntVector2(0, 0)};
        }
        this.itemCells = new int[0][];
        for (int c = 0; c < w; c++) {
            for (int r = 0; r < h; r++) {
                if (s.tileLayers[1][c][r] == 43) {
                    int[][] more = new int[this.itemCells.length + 1][];
                    System.arraycopy(this.itemCells, 0, more, 0, this.itemCells.length);
                    more[this.itemCells.length] = new int[] {c, r};
                    this.itemCells = more;
                }
            }
        }
        unnamed.Player[] units = new unnamed.Player[in.readByte()];
        int count = 0;
        boolean blob = false;
        for (int i = 0; i < units.length; i++) {
            byte kind = in.readByte();
            byte variant = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            // A second blob (kind 0) is the other phone's: single play (mode 1) leaves it out.
            if (kind != 0 || !blob || s.mode != 1) {
                units[count] = new unnamed.Player(s, kind, variant, x, y);
                units[count].team = count++;
                blob |= kind == 0;
            }
        }
        s.units = new unnamed.Player[count];
        System.arraycopy(units, 0, s.units, 0, count);
        s.monsters = new Monster[in.readByte()];
        for (int i = 0; i < s.monsters.length; i++) {
            s.monsters[i] = new Monster(s);
            byte type = in.readByte();
            IntVector2 at = new IntVector2(in.readShort() << 10, in.readShort() << 10);
            if (type != -1) {
                s.monsters[i].spawn(type, at, true);
            }
        }
        s.movers = new Mover[in.readByte()];
        for (int i = 0; i < s.movers.length; i++) {
            byte kind = in.readByte();
            IntVector2 start = new IntVector2(in.readShort() << 10, in.readShort() << 10);
            IntVector2 end = new IntVector2(in.readShort() << 10, in.readShort() << 10);
            s.movers[i] = new Mover(s, kind, start, end, in.readShort());
        }
        s.gateColumns = new boolean[w];
        s.gateRows = new boolean[h];
        s.gates = new Gate[in.readByte()];
        for (int i = 0; i < s.gates.length; i++) {
            s.gates[i] = new Gate(s, in.readByte(), s.movers[in.readByte()], in.readShort(), in.readShort());
            s.gateColumns[s.gates[i].column] = true;
            s.gateRows[s.gates[i].row] = true;
        }
        s.figures = new Figure[in.readByte()];
        for (int i = 0; i < s.figures.length; i++) {
            s.figures[i] = new Figure(s, in.readByte(), in.readShort(), in.readShort());
            s.figures[i].build();
        }
        s.joints = new Constraint[in.readByte()];
        for (int i = 0; i < s.joints.length; i++) {
            Cloth body = s.figures[in.readByte()].body;
            MotionPredictor point = body.points[in.readByte()];
            IntVector2 anchor = new IntVector2(in.readShort() << 10, in.readShort() << 10);
            s.joints[i] = new Constraint(point, anchor, in.readShort(), in.readInt(), -1);
            body.addConstraint(s.joints[i]);
        }
        for (int i = 0; i < s.figures.length; i++) {
            // Joints added above become the body's constraints, which the solver relaxes and breaks.
            s.figures[i].body.freezeLists();
        }
        s.triggerCount = in.readShort();
        s.triggers = new short[s.triggerCount][];
        s.triggerColumns = new boolean[w];
        s.triggerRows = new boolean[h];
        for (int i = 0; i < s.triggerCount; i++) {
            s.triggers[i] = new short[] {in.readShort(), in.readShort(), in.readShort()};
            s.triggerColumns[s.triggers[i][0]] = true;
            s.triggerRows[s.triggers[i][1]] = true;
        }
    }

    /**
     * Closes the level stream once the level is read.
     */
    public void finishLoading() {
        try {
            this.levelStream.close();
        } catch (IOException e) {
        }
        this.levelStream = null;
    }

    /**
     * The tile id of the main layer (layer 1) at the cell; -1 is an empty cell. Cells outside the
     * map read 0, a solid tile.
     */
    public int getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= this.session.mapWidth || row >= this.session.mapHeight) {
            return 0;
        }
        return this.session.tileLayers[1][col][row];
    }

    /**
     * Refreshes a cell after its main-layer tile changed: an emptied cell no longer collides.
     */
    public void markTile(int col, int row) {
        if (this.session.tileLayers[1][col][row] == -1) {
            this.session.tileShapeIds[col][row] = -1;
        }
    }

    /**
     * Records a find in "achi": item index of the single-player level (TextUtil.itemForLevel),
     * or with index -1 the level's award; a first find raises the "achi" score (an item by 1, an
     * award by its awardValues). Returns the level's item flags (1 found, 0 not). Levels outside
     * the single-player campaign keep no finds.
     */
    public int[] recordFind(int level, int index) {
        if (level < 0 || level >= levelItemCounts.length) {
            return new int[0];
        }
        int[] found = new int[levelItemCounts[level]];
        try {
            openRead("achi");
            int single = this.recordIn.readInt();
            int multi = this.recordIn.readInt();
            int score = this.recordIn.readInt();
            int items = 0;
            for (int i = 0; i < levelItemCounts.length; i++) {
                items += levelItemCounts[i];
            }
            boolean[] flags = new boolean[items + levelItemCounts.length];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = this.recordIn.readBoolean();
            }
            closeRecord(false);
            int first = 0;
            for (int i = 0; i < level; i++) {
                first += levelItemCounts[i];
            }
            int flag = index == -1 ? items + level : first + index;
            if (!flags[flag]) {
                flags[flag] = true;
                score += index == -1 ? awardValues[level] : 1;
            }
            for (int i = 0; i < found.length; i++) {
                found[i] = flags[first + i] ? 1 : 0;
            }
            openWrite("achi");
            this.recordOut.writeInt(single);
            this.recordOut.writeInt(multi);
            this.recordOut.writeInt(score);
            for (int i = 0; i < flags.length; i++) {
                this.recordOut.writeBoolean(flags[i]);
            }
            closeRecord(true);
        } catch (IOException e) {
            closeRecord(false);
        }
        return found;
    }
}
