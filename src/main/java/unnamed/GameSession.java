/*
 * Runs one level session: it loads a level stream, advances phase changes once per frame, and
 * keeps two linked devices in step over a connection. In mode 2 the session simulates the level.
 * It reads the other side's input each frame and sends back a snapshot of players, visible
 * monsters, movers, gates, figures and queued tile edits. In mode 4 it sends only its own input
 * and viewport, then overwrites its world from each snapshot. CollisionSolver reports contacts
 * back through the listener set in the constructor, and those callbacks change tiles, gates,
 * scores and the edit queue that exchangeState flushes. A requested phase goes into nextPhase and
 * is applied by updatePhase only while no one-shot command is waiting to be sent.
 */
package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Owns every per-level array and the link protocol. Both the collision callbacks at the end and
 * the exchange methods read and write the same tile layers, unit arrays and counters, so they must
 * run on one thread in the frame order the caller sets.
 */
public class GameSession
{

    public static final int FORM_SCALE[] =
    {
        1024, 1024, 682, 341, 1024, 341
    };
    public static final int FORM_OFFSET[] =
    {
        -1, -1, -1536, -1, -1, -1536
    };
    public static final int FORM_LIMIT[] =
    {
        -1, -1, -1, -1, 32768, -1
    };
    /**
     * Indexed by a layer 1 tile id. It is handed to the solver in setMap, and onTileHit checks it
     * before edge handling, so every tile id in layer 1 must be below its length.
     */
    public static final boolean SOLID_TILES[] =
    {
        true, true, true, true, true, true, false, true, false, false, true, true,
        true, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
        true, true, true, false, false, true, true
    };
    /**
     * Indexed by a layer 1 tile id in onTileHit. A true entry lets a player moving fast enough, or
     * carrying power, remove that tile.
     */
    public static final boolean BREAKABLE_TILES[] =
    {
        false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, true, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false
    };
    public static final boolean SPECIAL_TILES[] =
    {
        true, true, true, false, false, false, false, false, false, true, false, true,
        false, true, false, true, true, false, false, false, false, true, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, true
    };
    /**
     * Indexed by tileShapeIds in onTileHit. Bits 2, 4, 8, 0x30 and 0xc0 are each tested against
     * where the player's centroid sits relative to the tile before being ORed into inputFlags. For
     * example, shape 1 gives 4, which can only set bit 4.
     */
    private static final short TILE_EDGES[] =
    {
        0, 4, 8, 2, 4, 12, 10, 2, 8, 6, 12, 14, 10, 0, 14, 32, 16, 128, 64, 0, 0, 0, 0,
        40, 24, 128, 64, 8, 0
    };


    public Display gameView;
    public TextUtil textUtil;
    public BluetoothLink connection;
    /**
     * Only 1, 2 and 4 are handled below. The mode & 3 test sets up the solver for 1 and 2, while 4
     * & 3 is 0, so mode 4 never calls initGrid or setMap and takes all motion from received
     * snapshots.
     */
    public byte mode;
    /**
     * Current phase as last applied by updatePhase. loadLevel shows 7 while reading and sets 0
     * once the level is ready.
     */
    public byte phase;
    /**
     * Requested phase. Packet handlers and updatePhase write it, and updatePhase copies it into
     * phase on a later frame.
     */
    public byte nextPhase;
    /**
     * -1 makes loadLevel read saveName with saveKey instead of a built-in level name.
     */
    public int levelId;
    public CollisionSolver physics;
    /**
     * One four-int rectangle per viewing side, two in mode 2 and one otherwise, passed to
     * physics.initGrid.
     */
    public int viewRects[][];
    /**
     * Index into units of the unit driven locally. Mode 4 swaps it with secondaryIndex, so each
     * device controls the other slot.
     */
    public int primaryIndex;
    public int secondaryIndex;
    /**
     * Written as the last field of a save slot by saveLevelSlot.
     */
    public boolean shouldSave;
    /**
     * fastForward, fastStep and fastCount form the countdown that tickFastForward advances. Mode 2
     * advances it, and packet type 4 copies all three to mode 4.
     */
    public int fastCount;
    public int fastTimer;
    public int fastForward;
    public int fastStep;
    public String saveName;
    public byte saveKey[];
    /**
     * Static and shared by all callers. Each findLiquidRow call resets it, so it only describes
     * the most recent call.
     */
    public static boolean inAcid;

    public Main     game;
    public NumberText mapView;
    /**
     * Byte-array tile edits queued during the frame in mode 2. exchangeState writes them into the
     * next snapshot and empties the queue.
     */
    public Vector   pendingEdits;
    /**
     * One-shot command byte, 0 when none. sendPendingCommand clears it before sending, and
     * updatePhase holds back phase changes while it is non-zero.
     */
    public byte     pendingCommand;
    /**
     * When set, both exchange methods return at once and pumpNetwork stops waiting.
     */
    public boolean  stopped;
    /**
     * The other side's viewport in mode 2, refreshed from each input packet. It decides which
     * monsters, movers, gates and figures go into a snapshot.
     */
    public int[]    viewBounds;
    public int      slot;
    public Figure[] figures;
    public Mover[]     movers;
    public Monster[]   monsters;
    public Gate[]  gates;
    public Player[]    units;
    public Constraint[]    joints;
    /**
     * Indexed [layer][column][row]. Layer 1 holds collision tiles, where -1 marks a removed tile,
     * and layer 2 is scanned for liquid ids 6, 7 and 36.
     */
    public byte        tileLayers[][][];
    public byte        tileShapeIds[][];
    public IntVector2  tileShapes[][];
    public boolean     gateRows[];
    public boolean     gateColumns[];
    public boolean     triggerRows[];
    public boolean     triggerColumns[];
    public short       triggers[][];
    public int         triggerCount;
    public int         mapWidth;
    public int         mapHeight;
    public byte        variant;
    /**
     * Per-unit score, indexed like units. It is carried in snapshots as 15 bits, and variants 4
     * and 5 end the series when either of the first two reaches 5.
     */
    public int[]   counters;
    public int[]   itemsFound;
    public int     totalScore;
    public int     totalTime;
    public int     totalItems;
    /**
     * Sent as the first field of each snapshot and overwritten from it in mode 4.
     */
    public int     turn;
    public int     pauseTicks;


    /**
     * -1 marks mode, phase, nextPhase and levelId as unset until loadLevel or a packet fills them.
     * gameView and textUtil are copied from game, so game must already hold them.
     */
    public GameSession(Main game)
    {
        this.mode              = -1;
        this.phase             = -1;
        this.nextPhase         = -1;
        this.levelId           = -1;
        this.counters           = new int[10];
        this.itemsFound       = new int[10];
        this.game              = game;
        this.gameView      = this.game.gameView;
        this.textUtil               = this.game.textUtil;
        this.physics                     = new CollisionSolver();
        // Registers the session as the solver's listener. This is how the onTileHit,
        // onTrackerTileHit and contact callbacks below get called.
        this.physics.setListener(this);
        this.mapView                 = new NumberText(this.game, this);
    }

    /**
     * Returns false when the stream is missing or any step throws. Phase is then left at its old
     * value or at 7. On success phase, nextPhase and mapView.elapsed are all 0 and
     * Main.gameStarted is false.
     */
    public boolean loadLevel(byte mode, byte variant)
    {
        DataInputStream stream;
        try
        {

            game.stopSound(12);
            // Releases the previous level before the new stream is read, so the old arrays can be
            // collected first. This also nulls pendingEdits, which lets the mode 2 block below
            // recreate it on every load.
            releaseLevelData();
            if (levelId == -1)
            {
                stream = game.openStream(saveName, saveKey);
            }
            else
            {
                stream = game.openStream(TextUtil.levelNames[levelId], null);
            }
            if (stream == null)
            {
                return false;
            }
            // Draws random backgrounds until one shares mapView.palette. At least one background
            // must use that palette or this loop does not end.
            do
            {
                mapView.backgroundIndex = Geometry.randomInRange(0, NumberText.backgrounds.length + -1);
            }
            while (NumberText.backgroundPalettes[mapView.backgroundIndex] != mapView.palette);
            // Forces one full repaint when there is no previous palette or it changed. Theme
            // reload at the next test needs a real previous palette that differs.
            if (mapView.previousPalette == -1 || mapView.previousPalette != mapView.palette)
            {
                gameView.fullRedraw = true;
                gameView.repaint();
                gameView.fullRedraw = false;
            }
            if (mapView.previousPalette != -1 && mapView.previousPalette != mapView.palette)
            {
                gameView.reloadTheme();
            }
            gameView.prepareLevel();
            gameView.resetView();
            game.gameView.fullRedraw = false;

            // Phase 7 with elapsed at the int maximum is what the repaint just below draws while
            // the level is read.
            phase     = 7;
            nextPhase                  = 7;
            mapView.elapsed     = 0x7fffffff;
            game.screen     = 0;
            gameView.repaint();
            // Start time for the minimum half-second load at the end.
            long currentTimeMillis = System.currentTimeMillis();

            this.variant        = variant;
            this.mode         = mode;
            connection = game.link;
            pendingCommand   = 0;
            stopped = false;
            // releaseLevelData nulled pendingEdits above, so in mode 2 this runs on every load and
            // also gives viewBounds a fresh zeroed array.
            if (this.mode == 2 && pendingEdits == null)
            {
                pendingEdits = new Vector();
                viewBounds = new int[4];
            }
            if (this.mode == 4)
            {
                primaryIndex = 1;
                secondaryIndex = 0;
            }
            else
            {
                primaryIndex = 0;
                secondaryIndex = 1;
            }
            // True for modes 1 and 2. Only these sides build a grid with one view rectangle per
            // side.
            if ((this.mode & 3) != 0)
            {
                int aint[][] = null;
                if (this.mode == 2)
                {
                    aint = new int[2][];
                } else
                {
                    aint = new int[1][];
                }
                for (int k1 = 0; k1 < aint.length; k1++)
                {
                    aint[k1] = new int[4];
                }

                viewRects = aint;
                physics.initGrid(200, viewRects);
            }
            System.gc();
            // readLevel and finishLoading must leave monsters, units, figures, movers and the tile
            // arrays set, because the sizes and setMap call below read them.
            game.readLevel(stream);
            System.gc();
            game.finishLoading();
            if ((this.mode & 3) != 0)
            {
                // Capacity passed as the last setMap argument. For example, 3 monsters and 2 units
                // give 2*3 + 18*2 + 16*2 = 74.
                int l1 = 2 * monsters.length + 18 * units.length + 16 * units.length;
                // The solver collides against layer 1 and the tile shapes, using SOLID_TILES. Its
                // body count is units, figures and monsters together.
                physics.setMap(tileShapeIds, tileLayers[1], tileShapes, SOLID_TILES, 15, units.length + figures.length + monsters.length, movers.length, l1);
            }
            turn = 0;
            // Variants 4 and 5 keep counters and itemsFound across reloads, since updatePhase
            // reloads the same level between rounds. All other variants start from zero.
            if (this.variant != 4 && this.variant != 5)
            {
                itemsFound[0] = itemsFound[1] = 0;
                counters[0] = counters[1] = 0;
            }
            fastTimer = 0;
            // -1 keeps tickFastForward and the command 5 path idle. Variants 4 and 5 start the
            // countdown at 1 with fastStep -1, waiting for mapView.elapsed.
            if (variant != 4 && variant != 5)
            {
                fastForward = -1;
            }
            else
            {
                fastForward = 1;
                fastStep = -1;
            }
            mapView.init();
            // Pads loading to at least 500 ms. A load taking 120 ms sleeps another 380 ms.
            long l2 = System.currentTimeMillis() - currentTimeMillis;
            if (l2 < 500L)
            {
                Thread.sleep(500L - l2);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return false;
        }
        System.gc();
        Main.gameStarted = false;
        phase = 0;
        nextPhase = 0;
        mapView.elapsed = 0;
        return true;
    }

    /**
     * Scans layer 2 over the tiles under the bounds (fixed point >> 15, 32-pixel tiles) row by row
     * from the top. Returns the first row holding tile 6, 7 or 36, or -1 if none. The static
     * inAcid is reset on each call and set only when that first hit is 36.
     */
    public int findLiquidRow(int bounds[])
    {
        // Each bounds value is fixed point, and a shift of 15 turns it into a tile index. For
        // example, 98304 >> 15 is tile 3.
        inAcid = false;
        int minCol = bounds[0] >> 15;
        int minRow = bounds[1] >> 15;
        int maxCol = bounds[2] >> 15;
        int maxRow = bounds[3] >> 15;
        // Clamping to the map lets a body partly off the map still be scanned. A box wholly
        // outside leaves min above max, and the method returns -1.
        if (minCol < 0)
        {
            minCol = 0;
        }
        if (minRow < 0)
        {
            minRow = 0;
        }
        if (maxCol >= mapWidth)
        {
            maxCol = mapWidth - 1;
        }
        if (maxRow >= mapHeight)
        {
            maxRow = mapHeight - 1;
        }
        for (int currentRow = minRow; currentRow <= maxRow; currentRow++)
        {
            for (int currentCol = minCol; currentCol <= maxCol; currentCol++)
            {
                // The first tile scanned decides the result. If 6 comes earlier than 36 in scan
                // order, inAcid stays false.
                switch (tileLayers[2][currentCol][currentRow])
                {
                    default:
                        break;

                    case 6: // '\006'
                    case 7: // '\007'
                        return currentRow;

                    case 36: // '$'
                        inAcid = true;
                        return currentRow;
                }
            }

        }

        return -1;
    }

    /**
     * Uses the same liquid ids as findLiquidRow but does no range check, so callers must pass a
     * column and row inside the map.
     */
    public boolean isLiquid(int col, int row)
    {
        switch (tileLayers[2][col][row])
        {
            default:
                return false;

            case 6: // '\006'
            case 7: // '\007'
            case 36: // '$'
                return true;
        }
    }

    /**
     * Turns a bad index read from a packet into IOException. The packet handlers catch that and
     * leave through returnToMenu rather than indexing out of range.
     */
    private static int checkIndex(int index, int length) throws IOException
    {
        if (index < 0 || index >= length)
        {
            throw new IOException();
        }
        return index;
    }

    /**
     * Checks the column against layer 1's width, then the row against that column's height, before
     * a packet edit writes the tile.
     */
    private void checkTile(int col, int row) throws IOException
    {
        checkIndex(col, tileLayers[1].length);
        checkIndex(row, tileLayers[1][col].length);
    }


    /**
     * Waits with no timeout until the link has data or stopped is set. It keeps the event loop
     * running meanwhile. After half a second it redraws at most once per Main.frameInterval,
     * showing either the menu or a loading screen. Otherwise it sleeps 1 ms per pass.
     */
    private void pumpNetwork()
    {
        long startTime;
        long lastTime;
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        while (!stopped && !connection.hasPendingData())
        {
            game.processEvents();
            long now = System.currentTimeMillis();
            if (now - startTime > 500L && now - lastTime > Main.frameInterval)
            {
                if (game.screen == 1)
                {
                    if (game.menu.needsRepaint)
                    {
                        gameView.repaint();
                    }
                } else
                {
                    mapView.loadingScreen = true;
                    gameView.repaint();
                    mapView.loadingScreen = false;
                }
                lastTime = System.currentTimeMillis();
            } else
            {
                try
                {
                    Thread.sleep(1L);
                }
                catch (InterruptedException _ex) { }
            }
        }
    }

    /**
     * Ends the session from any link failure. It drops level data, closes the link and shows menu
     * mode 10 on screen 1.
     */
    private void returnToMenu()
    {
        releaseLevelData();
        game.link.close();
        game.menu.setMode((byte)10);
        game.screen = 1;
    }

    /**
     * Reads the packet's first byte. Types 1 to 5 are commands handled here, and true tells the
     * caller the packet is fully used. Any other type, including 0 for input and snapshot packets,
     * returns false after the byte is consumed, so the caller reads the payload that follows.
     */
    private boolean handleCommand(DataInputStream stream) throws IOException
    {
        switch (stream.readByte())
        {
            case 1: // '\001'
                // A remote request to reload. updatePhase calls loadLevel once this phase is
                // applied.
                nextPhase = 2;
                stream.close();
                return true;

            case 2: // '\002'
                game.menu.onLinkReady(false);
                return true;

            case 3: // '\003'
                // Field order must match case 3 of sendPendingCommand, including the three totals
                // that only variant 2 sends. nextPhase 5 then runs the level-end handling.
                levelId = stream.readInt();
                slot = stream.readByte();
                counters[0] = stream.readInt();
                counters[1] = stream.readInt();
                itemsFound[0] = stream.readInt();
                itemsFound[1] = stream.readInt();
                if (variant == 2)
                {
                    totalScore = stream.readInt();
                    totalTime = stream.readInt();
                    totalItems = stream.readInt();
                }
                nextPhase = 5;
                return true;

            case 4: // '\004'
                // Copies the sender's countdown as-is, so the mode 4 side never runs
                // tickFastForward itself.
                fastForward = stream.readInt();
                fastStep = stream.readInt();
                fastCount = stream.readInt();
                return true;

            case 5: // '\005'
                // Starts the countdown only when none is running. fastStep 4 enters
                // tickFastForward past its opening wait and first steps.
                if (fastForward < 0)
                {
                    fastForward = 0;
                    fastStep = 4;
                }
                return true;
        }
        return false;
    }

    /**
     * Clears pendingCommand before sending, so each command is tried once. It returns true
     * whenever a command byte was present, whatever sendPacket reports, and callers then skip
     * their regular packet for that frame.
     */
    private boolean sendPendingCommand() throws IOException
    {
        byte cmd = pendingCommand;
        byte bytePacket[] = null;
        pendingCommand = 0;

        switch (cmd)
        {
            case 0: // '\0'
            default:
                return false;

            case 1: // '\001'
                bytePacket = (new byte[] {
                    1
                });
                connection.sendPacket(bytePacket);
                return true;

            case 2: // '\002'
                bytePacket = (new byte[] {
                    2
                });
                connection.sendPacket(bytePacket);
                return true;

            case 5: // '\005'
                bytePacket = (new byte[] {
                    5
                });
                connection.sendPacket(bytePacket);
                return true;

            case 3: // '\003'
                // Must stay in step with case 3 of handleCommand. The layout is type 3, levelId,
                // slot, two counters, two item counts, then three totals only for variant 2.
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeByte(3);
                dataoutputstream.writeInt(levelId);
                dataoutputstream.writeByte(slot);
                dataoutputstream.writeInt(counters[0]);
                dataoutputstream.writeInt(counters[1]);
                dataoutputstream.writeInt(itemsFound[0]);
                dataoutputstream.writeInt(itemsFound[1]);
                if (variant == 2)
                {
                    dataoutputstream.writeInt(totalScore);
                    dataoutputstream.writeInt(totalTime);
                    dataoutputstream.writeInt(totalItems);
                }
                bytePacket = bytearrayoutputstream.toByteArray();
                connection.sendPacket(bytePacket);
                return true;
        }
    }

    /**
     * Called once per frame. Mode 4 sends its input, and mode 2 blocks until the partner's input
     * arrives and copies it into the remote unit.
     */
    public void exchangeInput()
    {
        if (stopped)
        {
            return;
        }
        if (mode == 4)
        {
            try
            {
                // While the countdown runs, command 5 replaces any queued command. The sent
                // command then takes the place of this frame's input packet.
                if (fastForward >= 0 && fastTimer > 0)
                {
                    pendingCommand = 5;
                }
                if (sendPendingCommand())
                {
                    return;
                }
                // Input packet of 21 bytes: type 0, the four viewport ints, a flag byte, steerX,
                // steerY and pendingState. exchangeInput's mode 2 branch reads it in the same
                // order.
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeByte(0);
                dataoutputstream.writeInt(mapView.viewport[0]);
                dataoutputstream.writeInt(mapView.viewport[1]);
                dataoutputstream.writeInt(mapView.viewport[2]);
                dataoutputstream.writeInt(mapView.viewport[3]);
                // Up is 1, down 2, right 4, left 8 and shot 0x20. For example, up with right and a
                // ready shot gives 0x25, and bit 0x10 is never set.
                byte byte0 = 0;
                if (units[primaryIndex].wantsUp)
                {
                    byte0 = (byte)(byte0 | 1);
                }
                if (units[primaryIndex].wantsDown)
                {
                    byte0 = (byte)(byte0 | 2);
                }
                if (units[primaryIndex].wantsRight)
                {
                    byte0 = (byte)(byte0 | 4);
                }
                if (units[primaryIndex].wantsLeft)
                {
                    byte0 = (byte)(byte0 | 8);
                }
                if (units[primaryIndex].shotReady)
                {
                    byte0 = (byte)(byte0 | 0x20);
                }
                dataoutputstream.writeByte(byte0);
                dataoutputstream.writeByte(units[primaryIndex].steerX);
                dataoutputstream.writeByte(units[primaryIndex].steerY);
                dataoutputstream.writeByte(units[primaryIndex].pendingState);
                if (!connection.sendPacket(bytearrayoutputstream.toByteArray()))
                {
                    returnToMenu();
                }
                return;
            }
            catch (IOException ioexception)
            {
                returnToMenu();
                ioexception.printStackTrace();
            }
            return;
        }
        if (mode == 2)
        {
            // Empties the edit queue before the partner's input is read. Only edits queued after
            // this call and before exchangeState reach the next snapshot.
            pendingEdits.removeAllElements();
            pumpNetwork();
            if (stopped)
            {
                return;
            }
            ByteArrayInputStream packet;
            // A null packet after the wait means the link is gone, so the session ends.
            if ((packet = connection.readPacket()) != null)
                try
                {
                    DataInputStream datainputstream = new DataInputStream(packet);
                    if (!handleCommand(datainputstream))
                    {
                        // If handleCommand consumed a command packet, viewBounds keeps last
                        // frame's values and no input is applied this frame.
                        if (viewBounds == null)
                        {
                            viewBounds = new int[4];
                        }
                        viewBounds[0] = datainputstream.readInt();
                        viewBounds[1] = datainputstream.readInt();
                        viewBounds[2] = datainputstream.readInt();
                        viewBounds[3] = datainputstream.readInt();
                        byte byte1 = datainputstream.readByte();
                        // Unpacks the same bits the mode 4 sender packed, into the unit at
                        // secondaryIndex.
                        units[secondaryIndex].wantsUp = (byte1 & 1) != 0;
                        units[secondaryIndex].wantsDown = (byte1 & 2) != 0;
                        units[secondaryIndex].wantsRight = (byte1 & 4) != 0;
                        units[secondaryIndex].wantsLeft = (byte1 & 8) != 0;
                        units[secondaryIndex].shotReady = (byte1 & 0x20) != 0;
                        units[secondaryIndex].steerX = datainputstream.readByte();
                        units[secondaryIndex].steerY = datainputstream.readByte();
                        units[secondaryIndex].pendingState = datainputstream.readByte();
                        return;
                    }
                } catch (IOException ioexception1)
            {
                returnToMenu();
                ioexception1.printStackTrace();
                return;
            } else
            {
                returnToMenu();
                return;
            }
        }
    }

    /**
     * Runs only while fastForward is non-negative and fastTimer is positive. After fastStep -1
     * waits for mapView.elapsed to reach 4, each unit of fastForward takes 11 calls: fastCount 0
     * to 3 in three calls, fastStep 0 to 4 in four, fastCount 3 to 6 in three, then one call that
     * decrements fastForward and sets fastStep back to -1. Reaching -1 stops it.
     */
    public void tickFastForward()
    {
        if (fastForward >= 0 && fastTimer > 0)
        {
            if (fastStep == -1)
            {
                if (mapView.elapsed >= 4)
                {
                    fastStep = 0;
                    fastCount = 0;
                }
                return;
            }
            if (fastStep == 0 && fastCount < 3)
            {
                fastCount++;
                return;
            }
            if (fastStep < 4)
            {
                fastStep++;
                return;
            }
            if (fastCount < 6)
            {
                fastCount++;
                return;
            }
            fastForward--;
            fastStep = -1;
        }
    }

    /**
     * Second half of the frame exchange. Mode 4 blocks for a snapshot and applies it, while mode 2
     * sends a command, a countdown packet or a snapshot. Any exception outside the inner handlers
     * is dropped without a message.
     */
    public void exchangeState()
    {
        if (stopped)
        {
            return;
        }
        try
        {
            if (mode != 2)
            {
                if (mode != 4)
                {
                    return;
                }
                pumpNetwork();
                if (stopped)
                {
                    return;
                }
                ByteArrayInputStream packet;
                // A null packet after pumpNetwork means the link is gone.
                if ((packet = connection.readPacket()) == null)
                {
                    returnToMenu();
                    return;
                }
                try
                {
                    DataInputStream datainputstream = new DataInputStream(packet);
                    if (!handleCommand(datainputstream))
                    {
                        turn = datainputstream.readInt();
                        int l = units.length;
                        for (int l1 = 0; l1 < l; l1++)
                        {
                            Player player = units[l1];
                            int j2 = datainputstream.readByte();
                            // Marker count is validated against the array before any marker is
                            // touched. A bad count raises IOException and ends the session.
                            if (j2 < 0 || j2 > player.markers.length)
                            {
                                throw new IOException();
                            }
                            player.markerCount = (byte)j2;
                            for (int j3 = 0; j3 < j2; j3++)
                            {
                                if (player.markers[j3] == null)
                                {
                                    // Markers are created on demand the first time a snapshot
                                    // lists them.
                                    player.markers[j3] = new Tracker(new MotionPredictor(new IntVector2(), 2048), 5120);
                                }
                                MotionPredictor motionpredictor = player.markers[j3].body;
                                // Writes the same value to position and lastPosition, so the
                                // predictor sees no motion from the jump. Shorts are pixels scaled
                                // up by 10 bits: 100 becomes 102400.
                                motionpredictor.lastPosition.vx = motionpredictor.position.vx = datainputstream.readShort() << 10;
                                motionpredictor.lastPosition.vy = motionpredictor.position.vy = datainputstream.readShort() << 10;
                            }

                            for (int k3 = 0; k3 < player.body.points.length; k3++)
                            {
                                MotionPredictor motionpredictor1 = player.body.points[k3];
                                motionpredictor1.lastPosition.vx = motionpredictor1.position.vx = datainputstream.readShort() << 10;
                                motionpredictor1.lastPosition.vy = motionpredictor1.position.vy = datainputstream.readShort() << 10;
                                motionpredictor1.flags = datainputstream.readByte();
                            }

                            // Power comes as whole 1024 steps. A drop from the previous value
                            // starts phaseTimer at 2, and the vibration runs only for the unit
                            // driven on this device.
                            int i4 = datainputstream.readByte() << 10;
                            if (player.power > i4)
                            {
                                player.phaseTimer = 2;
                                if (player.team == primaryIndex)
                                {
                                    game.vibrate(Main.vibrateTime / Main.vibrateScale);
                                }
                            }
                            player.power = i4;
                            // Low bit is the liquid flag and the rest is the counter. For example,
                            // 0x00C9 gives counter 100 with the unit in liquid.
                            int j4 = datainputstream.readShort() & 0xffff;
                            counters[l1] = j4 >> 1;
                            boolean flag = (j4 & 1) != 0;
                            boolean flag1 = player.inLiquid;
                            player.inLiquid = flag;
                            // State is bits 0 to 1, phase bits 2 to 3, bit 4 nonzero power, and
                            // bits 5 up stateBits. The byte shift keeps the sign, so a set bit 7
                            // makes stateBits negative.
                            byte byte2 = datainputstream.readByte();
                            player.state = (byte)(byte2 & 3);
                            byte byte4 = (byte)(byte2 >> 2 & 3);
                            if (byte4 == 1 && player.phase != 1 && Geometry.intersects(mapView.viewport, player.body.getBounds()))
                            {
                                game.playSound(4, false);
                            }
                            player.phase = byte4;
                            // Bit 4 overrides the coarse power byte. A sender power of 500 sends 0
                            // with bit 4 set, and the receiver keeps 1 so the unit still counts as
                            // powered. A clear bit forces 0.
                            if ((byte2 >> 4 & 1) != 0)
                            {
                                if (player.power == 0)
                                {
                                    player.power = 1;
                                }
                            } else
                            {
                                player.power = 0;
                            }
                            player.body.stateBits = byte2 >> 5;
                            // Matches the sender, which writes phaseTimer only in phase 2.
                            if (byte4 == 2)
                            {
                                player.phaseTimer = datainputstream.readByte();
                            }
                            // The sender's squared mean movement, used below as the splash
                            // threshold.
                            player.speed = datainputstream.readInt();
                            // Bounds and centre must be rebuilt after the points move, or the
                            // viewport and liquid tests below use old positions.
                            player.body.invalidateBounds();
                            player.body.clearCaches();
                            // Splash and surface effects run only for units on screen that
                            // isMoving reports as false.
                            if (!player.isMoving() && Geometry.intersects(mapView.viewport, player.body.getBounds()))
                            {
                                int i6 = findLiquidRow(player.body.getBounds());
                                // A splash plays when the liquid flag turns on and speed is above
                                // 10240.
                                if (flag && !flag1 && player.speed > 10240)
                                {
                                    game.playSound(7, false);
                                    if (mapView.effectsDetail > 0)
                                    {
                                        player.spawnSplash(i6);
                                    }
                                }
                                // Particles go at the liquid's top edge in pixels (row << 5), only
                                // while the body's top lies above that row.
                                if (mapView.effectsDetail > 1 && player.body.getBounds()[1] >> 15 < i6)
                                {
                                    mapView.spawnParticles(player.body.getCentroid().vx >> 10, i6 << 5, 16, 1);
                                }
                            }
                        }

                        int i2 = 0;
                        do
                        {
                            // Lists end at -1. Indices arrive as signed bytes, so index 128 reads
                            // back as -128 and fails checkIndex. Each list therefore works only
                            // while it holds fewer than 128 entries.
                            i2 = datainputstream.readByte();
                            if (i2 == -1)
                            {
                                break;
                            }
                            Monster monster = monsters[checkIndex(i2, monsters.length)];
                            // Bodies are stopped before the copy, so the solver's velocity for
                            // them starts fresh at the received position.
                            monster.body.stop();
                            if (monster.partner != null)
                            {
                                monster.partner.stop();
                            }
                            monster.body.body.lastPosition.vx = monster.body.body.position.vx = datainputstream.readShort() << 10;
                            monster.body.body.lastPosition.vy = monster.body.body.position.vy = datainputstream.readShort() << 10;
                            // Partner coordinates are read only if this side's monster has a
                            // partner. Both sides must load the same level for the byte stream to
                            // line up.
                            if (monster.partner != null)
                            {
                                monster.partner.body.lastPosition.vx = monster.partner.body.position.vx = datainputstream.readShort() << 10;
                                monster.partner.body.lastPosition.vy = monster.partner.body.position.vy = datainputstream.readShort() << 10;
                            }
                            // Bits 0-2 are state, 3 flipped, 4 timed, 5 in water, 6-10
                            // frame (0..31) and 11-15 animation. The animation shift is arithmetic
                            // on a short, so bit 15 makes it negative.
                            short word0 = datainputstream.readShort();
                            i2 = (byte)(word0 & 7);
                            boolean flag2 = (word0 >> 4 & 1) != 0;
                            // A change to state 1 shows score and sound unless the timed bit is
                            // set or the monster was in state 2. A state 2 monster is never moved
                            // back to state 1 by a packet.
                            if (i2 != monster.state)
                            {
                                if (!flag2 && i2 == 1 && monster.state != 2)
                                {
                                    game.playSound(monster.type == 1 ? 8 : 4, false);
                                    IntVector2 intvector2 = monster.body.getPosition();
                                    mapView.showScore(intvector2.vx >> 10, intvector2.vy >> 10, 30, 30);
                                }
                                if (i2 != 1 || monster.state != 2)
                                {
                                    monster.setState((byte)i2);
                                }
                            }
                            monster.facingRight = (word0 >> 3 & 1) != 0;
                            // A set timed bit only zeroes lifeTimer, and a clear bit leaves it
                            // unchanged.
                            if ((word0 >> 4 & 1) != 0)
                            {
                                monster.lifeTimer = 0;
                            }
                            boolean flag3 = (word0 >> 5 & 1) != 0;
                            if (flag3 && !monster.inLiquid && mapView.effectsDetail > 0 && Geometry.intersects(mapView.viewport, monster.body.getBounds()))
                            {
                                mapView.spawnEffect(monster.body.getPosition().vx >> 10, findLiquidRow(monster.body.getBounds()) << 5, 2);
                            }
                            monster.inLiquid = flag3;
                            monster.frameIndex = (byte)(word0 >> 6 & 0x1f);
                            monster.tickCounter = (byte)(word0 >> 11);
                            monster.updated = true;
                        } while (true);

                        // objects missing from this packet are hidden until the next update
                        for (int k2 = 0; k2 < monsters.length; k2++)
                        {
                            // Clearing the flag readies the next packet. State 2 monsters are
                            // skipped because the sender never includes them.
                            if (monsters[k2].updated)
                            {
                                monsters[k2].updated = false;
                            } else
                            if (monsters[k2].state != 2)
                            {
                                int bounds[] = monsters[k2].body.getBounds();
                                bounds[3] = Integer.MIN_VALUE;
                                bounds[2] = Integer.MIN_VALUE;
                                bounds[1] = Integer.MIN_VALUE;
                                bounds[0] = Integer.MIN_VALUE;
                                if (monsters[k2].partner != null)
                                {
                                    int bounds1[] = monsters[k2].partner.getBounds();
                                    bounds1[3] = Integer.MIN_VALUE;
                                    bounds1[2] = Integer.MIN_VALUE;
                                    bounds1[1] = Integer.MIN_VALUE;
                                    bounds1[0] = Integer.MIN_VALUE;
                                }
                            }
                        }

                        do
                        {
                            i2 = datainputstream.readByte();
                            if (i2 == -1)
                            {
                                break;
                            }
                            // Only the offset is sent for movers. Everything else about them is
                            // computed locally.
                            Mover mover = movers[checkIndex(i2, movers.length)];
                            mover.body.offset.vx = datainputstream.readShort() << 10;
                            mover.body.offset.vy = datainputstream.readShort() << 10;
                            mover.updated = true;
                        } while (true);

                        for (int k2 = 0; k2 < movers.length; k2++)
                        {
                            // The updated flag works as for monsters: set while reading the list
                            // and cleared here for the next snapshot.
                            if (movers[k2].updated)
                            {
                                movers[k2].updated = false;
                            } else
                            {
                                // A mover missing from the packet is parked at 1073741823 on both
                                // axes, far outside any map, rather than left at a stale position.
                                movers[k2].body.offset.set(1073741823, 1073741823);
                            }
                        }

                        do
                        {
                            i2 = datainputstream.readByte();
                            if (i2 == -1)
                            {
                                break;
                            }
                            checkIndex(i2, gates.length);
                            byte byte3 = datainputstream.readByte();
                            boolean flag4 = (byte3 & 1) != 0;
                            // Bit 0 is open and bit 1 lever active. activate and deactivate run
                            // only when the open state actually changes.
                            gates[i2].mover.moving = (byte3 & 2) != 0;
                            // Opening a closed gate plays its sound only when the gate is inside
                            // the local viewport.
                            if (flag4 && !gates[i2].moving && Geometry.intersects(mapView.viewport, gates[i2].getBounds()))
                            {
                                game.playSound(5, false);
                            }
                            if (flag4 && !gates[i2].moving)
                            {
                                gates[i2].activate();
                            } else
                            if (!flag4 && gates[i2].moving)
                            {
                                gates[i2].deactivate();
                            }
                        } while (true);

                        do
                        {
                            i2 = datainputstream.readByte();
                            if (i2 == -1)
                            {
                                break;
                            }
                            Figure figure = figures[checkIndex(i2, figures.length)];
                            // Figure points, then pointRefs if present, then constraints if
                            // present, in the sender's order.
                            int j5 = figure.body.points.length;
                            for (int k6 = 0; k6 < j5; k6++)
                            {
                                MotionPredictor motionpredictor2 = figure.body.points[k6];
                                motionpredictor2.lastPosition.vx = motionpredictor2.position.vx = datainputstream.readShort() << 10;
                                motionpredictor2.lastPosition.vy = motionpredictor2.position.vy = datainputstream.readShort() << 10;
                            }

                            if (figure.body.pointRefs != null)
                            {
                                int l6 = figure.body.pointRefs.length;
                                for (int i7 = 0; i7 < l6; i7++)
                                {
                                    MotionPredictor motionpredictor3 = figure.body.pointRefs[i7];
                                    motionpredictor3.lastPosition.vx = motionpredictor3.position.vx = datainputstream.readShort() << 10;
                                    motionpredictor3.lastPosition.vy = motionpredictor3.position.vy = datainputstream.readShort() << 10;
                                }

                            }
                            if (figure.body.constraints != null)
                            {
                                int i6 = figure.body.constraints.length;
                                for (int j7 = 0; j7 < i6; j7++)
                                {
                                    Constraint constraint = figure.body.constraints[j7];
                                    int l2 = datainputstream.readShort();
                                    // 32767 means the sender no longer has this constraint, and it
                                    // is removed here too. -32768 means it joins two points and
                                    // carries no anchor. Any other value is the anchor x, followed
                                    // by a short for y.
                                    if (l2 == 32767)
                                    {
                                        figure.body.constraints[j7] = null;
                                    } else
                                    if (l2 != -32768)
                                    {
                                        constraint.anchor.vx = l2 << 10;
                                        constraint.anchor.vy = datainputstream.readShort() << 10;
                                    }
                                }

                            }
                            byte byte6 = datainputstream.readByte();
                            byte byte5 = (byte)(byte6 & 3);
                            // Entering state 2 calls kill once. As with monsters, state 2 never
                            // goes back to 1 from a packet.
                            if (figure.state != byte5)
                            {
                                if (byte5 == 2 && figure.state != 2)
                                {
                                    figure.kill();
                                }
                                if (byte5 != 1 || figure.state != 2)
                                {
                                    figure.state = byte5;
                                }
                            }
                            boolean flag5 = (byte6 >> 2 & 1) != 0;
                            // Bounds and centre are rebuilt from the new points so the viewport
                            // test and findLiquidRow see this packet's positions.
                            figure.body.invalidateBounds();
                            figure.body.clearCaches();
                            if (flag5 && !figure.inLiquid && mapView.effectsDetail > 0 && Geometry.intersects(mapView.viewport, figure.body.getBounds()))
                            {
                                mapView.spawnEffect(figure.body.getCentroid().vx >> 10, findLiquidRow(figure.body.getBounds()) << 5, 2);
                            }
                            figure.inLiquid = flag5;
                            figure.updated = true;
                        } while (true);

                        // Unlike monsters, every figure missing from the packet is hidden,
                        // whatever its state.
                        for (int k2 = 0; k2 < figures.length; k2++)
                        {
                            if (figures[k2].updated)
                            {
                                figures[k2].updated = false;
                            } else
                            {
                                int bounds[] = figures[k2].body.getBounds();
                                bounds[3] = Integer.MIN_VALUE;
                                bounds[2] = Integer.MIN_VALUE;
                                bounds[1] = Integer.MIN_VALUE;
                                bounds[0] = Integer.MIN_VALUE;
                            }
                        }

                        // Edit count, then each edit. The type is byte >> 1 and bit 0 means it is
                        // visible to this side. For example, the breakable-tile edit 6|1 = 7 gives
                        // type 3 with effects.
                        byte byte1 = datainputstream.readByte();
                        for (int j2 = 0; j2 < byte1; j2++)
                        {
                            byte byte7 = datainputstream.readByte();
                            // Types 0, 1 and 3 read two unsigned coordinate bytes, 2 reads a joint
                            // index, and 7 reads a hint id. Every other type reads no extra bytes,
                            // so a new type with a payload must be read here too.
                            switch (byte7 >> 1)
                            {
                            default:
                                break;

                            case 4: // '\004'
                                units[primaryIndex].pendingState = units[primaryIndex].state;
                                // fall through
                            case 5: // '\005'
                                game.playSound(0, false);
                                break;

                            case 6: // '\006'
                                if ((byte7 & 1) != 0)
                                {
                                    game.playSound(11, false);
                                } else
                                {
                                    game.playSound(10, false);
                                }
                                break;

                            case 0: // '\0'
                            {
                                // Coordinates are 0 to 255 after masking. checkTile rejects any
                                // outside layer 1 before the write.
                                int k4 = datainputstream.readByte() & 0xff;
                                int l5 = datainputstream.readByte() & 0xff;
                                checkTile(k4, l5);
                                if ((byte7 & 1) != 0)
                                {
                                    game.playSound(2, false);
                                    mapView.spawnEffect((k4 << 5) + 16, (l5 << 5) + 16, 4);
                                }
                                // -1 marks the layer 1 tile as gone, the same marker onTileHit
                                // uses on the simulating side.
                                tileLayers[1][k4][l5] = -1;
                                mapView.showScore((k4 << 5) + 16, (l5 << 5) + 16, 10, 10);
                                break;
                            }

                            case 1: // '\001'
                            {
                                int l4 = datainputstream.readByte() & 0xff;
                                int i6 = datainputstream.readByte() & 0xff;
                                checkTile(l4, i6);
                                if ((byte7 & 1) != 0)
                                {
                                    game.playSound(1, false);
                                    mapView.spawnEffect((l4 << 5) + 16, (i6 << 5) + 16, 5);
                                }
                                tileLayers[1][l4][i6] = -1;
                                break;
                            }

                            case 2: // '\002'
                                if ((byte7 & 1) != 0)
                                {
                                    game.playSound(9, false);
                                }
                                // Clears the joint slot. The index is checked like the
                                // coordinates.
                                joints[checkIndex(datainputstream.readByte() & 0xff, joints.length)] = null;
                                break;

                            case 3: // '\003'
                            {
                                int i5 = datainputstream.readByte() & 0xff;
                                int j6 = datainputstream.readByte() & 0xff;
                                checkTile(i5, j6);
                                if ((byte7 & 1) != 0)
                                {
                                    game.playSound(6, false);
                                    int k7 = (i5 << 5) + 16;
                                    int i8 = (j6 << 5) + 16;
                                    mapView.spawnEffect(k7, i8, 1);
                                    mapView.spawnParticles(k7, i8, 16, 0);
                                }
                                tileLayers[1][i5][j6] = -1;
                                break;
                            }

                            case 7: // '\007'
                                mapView.showHint(datainputstream.readByte() & 0xff);
                                break;
                            }
                        }
                    }
                } catch (IOException ioexception2)
            {
                returnToMenu();
                ioexception2.printStackTrace();
                return;
            }
                return;
            }
            try
            {
                // A pending command takes this frame's send slot, so no snapshot goes out.
                if (sendPendingCommand())
                {
                    return;
                }
                ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
                // While the countdown runs, this side advances it with tickFastForward and sends
                // its three values as type 4 in place of a snapshot.
                if (fastForward >= 0 && fastTimer > 0)
                {
                    tickFastForward();
                    dataoutputstream1.writeByte(4);
                    dataoutputstream1.writeInt(fastForward);
                    dataoutputstream1.writeInt(fastStep);
                    dataoutputstream1.writeInt(fastCount);
                    if (!connection.sendPacket(bytearrayoutputstream1.toByteArray()))
                    {
                        returnToMenu();
                    }
                    return;
                }
                // Widens the partner's viewport by 32768, one tile in fixed point, on every side
                // so objects just off screen are still sent. The widening is done in place, so if
                // no input packet refreshes viewBounds it grows by one more tile on each call.
                viewBounds[0] -= 32768;
                viewBounds[1] -= 32768;
                viewBounds[2] += 32768;
                viewBounds[3] += 32768;
                // State packet layout, which the mode 4 branch above parses field for field: type
                // byte 0, turn, one block per unit, then the monster, mover, gate and figure
                // lists, each ended by a -1 byte, then an edit count and the raw edit bytes. Any
                // field added here must be read at the same place there.
                dataoutputstream1.writeByte(0);
                dataoutputstream1.writeInt(turn);
                int i3 = units.length;
                for (int i4 = 0; i4 < i3; i4++)
                {
                    Player player1 = units[i4];
                    // Marker and point positions are sent as pixels (>> 10) in a short. For
                    // example, 102400 is sent as 100, so positions must stay within short range
                    // after the shift.
                    dataoutputstream1.writeByte(player1.markerCount);
                    int l4 = player1.markerCount;
                    for (int i6 = 0; i6 < l4; i6++)
                    {
                        IntVector2 intvector = player1.markers[i6].body.position;
                        dataoutputstream1.writeShort(intvector.vx >> 10);
                        dataoutputstream1.writeShort(intvector.vy >> 10);
                    }

                    for (int j6 = 0; j6 < player1.body.points.length; j6++)
                    {
                        MotionPredictor motionpredictor4 = player1.body.points[j6];
                        dataoutputstream1.writeShort(motionpredictor4.position.vx >> 10);
                        dataoutputstream1.writeShort(motionpredictor4.position.vy >> 10);
                        dataoutputstream1.writeByte(motionpredictor4.flags);
                    }

                    // Coarse power byte. The 0x10 bit below keeps small nonzero powers from
                    // reading as zero.
                    dataoutputstream1.writeByte(player1.power >> 10);
                    // Counter shifted left with the liquid flag in bit 0. Only 15 bits of the
                    // counter survive the short.
                    int k6 = counters[i4] << 1;
                    if (player1.inLiquid)
                    {
                        k6 |= 1;
                    }
                    dataoutputstream1.writeShort(k6);
                    // State in bits 0 to 1 and phase in bits 2 to 3, as the reader splits them.
                    int l6 = player1.state | player1.phase << 2;
                    if (player1.power > 0)
                    {
                        l6 |= 0x10;
                    }
                    dataoutputstream1.writeByte(l6 | player1.body.stateBits << 5);
                    if (player1.phase == 2)
                    {
                        dataoutputstream1.writeByte(player1.phaseTimer);
                    }
                    // Sent as speed. The reader compares it with 10240 for splashes.
                    dataoutputstream1.writeInt(player1.body.getMeanDelta().lengthSquared());
                }

                int j4 = monsters.length;
                for (int k4 = 0; k4 < j4; k4++)
                {
                    Monster monster1 = monsters[k4];
                    // Skips state 2 monsters and any outside the widened view. The reader then
                    // hides unlisted monsters until they come back.
                    if (monster1.state != 2 && Geometry.intersects(viewBounds, monster1.getBounds()))
                    {
                        dataoutputstream1.writeByte(k4);
                        dataoutputstream1.writeShort(monster1.body.body.position.vx >> 10);
                        dataoutputstream1.writeShort(monster1.body.body.position.vy >> 10);
                        if (monster1.partner != null)
                        {
                            dataoutputstream1.writeShort(monster1.partner.body.position.vx >> 10);
                            dataoutputstream1.writeShort(monster1.partner.body.position.vy >> 10);
                        }
                        // The bit layout must match the reader. The frame must fit in 5 bits, and
                        // the timed bit stands for lifeTimer != -1.
                        short word1 = (short)monster1.state;
                        if (monster1.facingRight)
                        {
                            word1 = (short)(word1 | 8);
                        }
                        if (monster1.lifeTimer != -1)
                        {
                            word1 = (short)(word1 | 0x10);
                        }
                        if (monster1.inLiquid)
                        {
                            word1 = (short)(word1 | 0x20);
                        }
                        word1 = (short)(word1 | monster1.frameIndex << 6);
                        word1 = (short)(word1 | monster1.tickCounter << 11);
                        dataoutputstream1.writeShort(word1);
                    }
                }

                dataoutputstream1.writeByte(-1);
                int l3 = movers.length;
                for (int l4 = 0; l4 < l3; l4++)
                {
                    Mover mover1 = movers[l4];
                    // Uses world bounds from computeWorldBounds, so a mover is sent whenever its
                    // moved shape overlaps the partner's view.
                    if (Geometry.intersects(viewBounds, mover1.body.computeWorldBounds()))
                    {
                        dataoutputstream1.writeByte(l4);
                        dataoutputstream1.writeShort(mover1.body.offset.vx >> 10);
                        dataoutputstream1.writeShort(mover1.body.offset.vy >> 10);
                    }
                }

                dataoutputstream1.writeByte(-1);
                int i5 = gates.length;
                for (int i6 = 0; i6 < i5; i6++)
                {
                    Gate gate = gates[i6];
                    if (Geometry.intersects(viewBounds, gate.getBounds()))
                    {
                        dataoutputstream1.writeByte(i6);
                        // Bit 0 is the gate's moving flag and bit 1 its mover's, matching the
                        // reader.
                        int j6 = gates[i6].moving ? 1 : 0;
                        if (gates[i6].mover.moving)
                        {
                            j6 |= 2;
                        }
                        dataoutputstream1.writeByte(j6);
                    }
                }

                dataoutputstream1.writeByte(-1);
                int i7 = figures.length;
                for (int j7 = 0; j7 < i7; j7++)
                {
                    Figure figure1 = figures[j7];
                    if (Geometry.intersects(viewBounds, figure1.body.getBounds()))
                    {
                        dataoutputstream1.writeByte(j7);
                        int j8 = figure1.body.points.length;
                        for (int k8 = 0; k8 < j8; k8++)
                        {
                            IntVector2 intvector1 = figure1.body.points[k8].position;
                            dataoutputstream1.writeShort(intvector1.vx >> 10);
                            dataoutputstream1.writeShort(intvector1.vy >> 10);
                        }

                        if (figure1.body.pointRefs != null)
                        {
                            int l8 = figure1.body.pointRefs.length;
                            for (int i9 = 0; i9 < l8; i9++)
                            {
                                IntVector2 intvector2 = figure1.body.pointRefs[i9].position;
                                dataoutputstream1.writeShort(intvector2.vx >> 10);
                                dataoutputstream1.writeShort(intvector2.vy >> 10);
                            }

                        }
                        if (figure1.body.constraints != null)
                        {
                            int i8 = figure1.body.constraints.length;
                            for (int j9 = 0; j9 < i8; j9++)
                            {
                                Constraint constraint1 = figure1.body.constraints[j9];
                                // Marker values as in the reader: 32767 for a removed constraint,
                                // -32768 for one between two points, otherwise anchor x then y.
                                if (constraint1 == null)
                                {
                                    dataoutputstream1.writeShort(32767);
                                } else
                                if (constraint1.pointB != null)
                                {
                                    dataoutputstream1.writeShort(-32768);
                                } else
                                if (constraint1.pointB == null)
                                {
                                    dataoutputstream1.writeShort(constraint1.anchor.vx >> 10);
                                    dataoutputstream1.writeShort(constraint1.anchor.vy >> 10);
                                }
                            }

                        }
                        int k9 = figure1.state;
                        if (figure1.inLiquid)
                        {
                            k9 |= 4;
                        }
                        dataoutputstream1.writeByte(k9);
                    }
                }

                dataoutputstream1.writeByte(-1);
                // The count is a single byte. The reader treats it as signed, so more than 127
                // queued edits would be read as a negative count.
                int j1 = pendingEdits.size();
                dataoutputstream1.writeByte(j1);
                for (int j3 = 0; j3 < j1; j3++)
                {
                    byte abyte1[] = (byte[])pendingEdits.elementAt(j3);
                    for (int k5 = 0; k5 < abyte1.length; k5++)
                    {
                        dataoutputstream1.writeByte(abyte1[k5]);
                    }

                }

                // Emptying after writing sends each edit once. Edits made later in this frame go
                // into the next snapshot.
                pendingEdits.removeAllElements();
                if (!connection.sendPacket(bytearrayoutputstream1.toByteArray()))
                {
                    returnToMenu();
                }
            }
            catch (IOException ioexception3)
            {
                returnToMenu();
                ioexception3.printStackTrace();
            }
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }



    /**
     * Called once per frame. It first updates the game view in phase 6, or the map view in phases
     * 0, 4 and 5, with errors printed. Then it applies nextPhase if it differs and no command is
     * waiting. Phase is set before the switch, so a nextPhase set inside a case takes effect on
     * the next call.
     */
    public void updatePhase()
    {
        try
        {
            switch (phase)
            {
                case 6: // '\006'
                    gameView.update();
                    break;

                case 4: // '\004'
                case 5: // '\005'
                case 0: // '\0'
                    mapView.update();
                    // Main.gameStarted becomes true once the map view's animation passes 10 ticks,
                    // and loadLevel clears it again.
                    if (mapView.animationTick > 10)
                    {
                        Main.gameStarted = true;
                    }
                    break;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            if (pendingCommand == 0 && nextPhase != phase)
            {
                phase = nextPhase;
                switch (nextPhase)
                {
                    case 2: // '\002'
                        // loadLevel resets phase and nextPhase to 0 on success. On failure phase
                        // stays at 2 or 7.
                        loadLevel(mode, variant);
                        break;

                    case 4: // '\004'
                        if (variant == 0 || variant == 2)
                        {
                            // Saves a slot pointing at the next level, "save" for variant 0 or
                            // "msave" for variant 2, and only when a next level exists.
                            int i = TextUtil.nextLevel(levelId);
                            if (i != -1)
                            {
                                saveLevelSlot(variant == 0 ? "save" : "msave", i);
                            }
                        }
                        break;

                    case 5: // '\005'
                        // Level 0 never goes through the usual level end. It saves level 1's
                        // successor slot and loads that level at once in mode 1, variant 0.
                        if (levelId == 0)
                        {
                            levelId = TextUtil.nextLevel(levelId);
                            saveLevelSlot("save", levelId);
                            loadLevel((byte)1, (byte)0);
                            break;
                        }
                        if (variant == 0 || variant == 2)
                        {
                            saveProgress();
                        }
                        // Resets the map view's animation count, so Main.gameStarted waits for it
                        // to pass 10 again.
                        mapView.animationTick = 0;
                        break;

                    case 8: // '\b'
                        // Level data is dropped first, and a new level is read only through the
                        // nextPhase 2 set in the branches below.
                        releaseLevelData();
                        if (variant == 0 || variant == 2)
                        {
                            // Level 35 in variant 0 and level 67 in variant 2 end the run. If the
                            // score doesn't qualify, the saved progress record is deleted.
                            if (variant == 0 && levelId == 35 || variant == 2 && levelId == 67)
                            {
                                if (mode == 2)
                                {
                                    game.screen = 1;
                                    if (game.menu.isHighScore())
                                    {
                                        game.menu.setMode((byte)26);
                                    } else
                                    {
                                        game.deleteRecord("msave");
                                        game.menu.setMode((byte)31);
                                    }
                                } else
                                if (mode == 4)
                                {
                                    game.menu.setMode((byte)9);
                                    game.screen = 1;
                                    gameView.repaint();
                                    game.menu.onLinkReady(false);
                                } else
                                {
                                    game.screen = 1;
                                    if (game.menu.isHighScore())
                                    {
                                        game.menu.setMode((byte)26);
                                    } else
                                    {
                                        game.deleteRecord("save");
                                        game.menu.setMode((byte)31);
                                    }
                                }
                            } else
                            {
                                // Any other level advances to the next one. The reload happens on
                                // the next updatePhase call through phase 2.
                                levelId = TextUtil.nextLevel(levelId);
                                nextPhase = 2;
                            }
                        } else
                        if (mode == 1)
                        {
                            game.screen = 1;
                            if (levelId == -1)
                            {
                                game.menu.setMode((byte)61);
                            } else
                            {
                                game.menu.setMode(TextUtil.isBonusLevel(levelId) ? (byte)44 : 4);
                                // Cursor is zero-based. A bonus level's cursor counts from level
                                // 36, so level 36 gives 0, while other levels use their
                                // single-level index minus one.
                                game.menu.cursor = (TextUtil.isBonusLevel(levelId) ? levelId - 35 : TextUtil.getSingleIndex(levelId)) - 1;
                                game.menu.setLineHeight(gameView.getLineHeight(1));
                            }
                        } else
                        if (variant == 4 || variant == 5)
                        {
                            // Either counter at 5 ends the series. Otherwise the same level
                            // reloads for another round, keeping counters because of the variant
                            // check in loadLevel.
                            if (counters[0] == 5 || counters[1] == 5)
                            {
                                if (mode == 2)
                                {
                                    game.screen = 1;
                                    game.menu.setMode((byte)17);
                                } else
                                {
                                    game.screen = 1;
                                    game.menu.setMode((byte)9);
                                    game.menu.onLinkReady(false);
                                }
                            } else
                            {
                                nextPhase = 2;
                            }
                        } else
                        if (mode == 4)
                        {
                            game.screen = 1;
                            game.menu.setMode((byte)9);
                            game.menu.onLinkReady(false);
                        } else
                        if (mode == 2)
                        {
                            game.screen = 1;
                            if (TextUtil.isMultiLevel(levelId))
                            {
                                game.menu.setMode((byte)20);
                                game.menu.cursor = TextUtil.getMultiIndex(levelId);
                            } else
                            {
                                game.menu.setMode((byte)47);
                                game.menu.cursor = TextUtil.getSingleIndex(levelId);
                            }
                            // Indices are one-based, so the cursor is shifted down and then
                            // clamped at 0 when the index was 0.
                            game.menu.cursor--;
                            game.menu.setLineHeight(gameView.getLineHeight(1));
                            if (game.menu.cursor == -1)
                            {
                                game.menu.cursor = 0;
                            }
                        }
                        break;
                }
            }
            return;
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    /**
     * Reads the "achi" record as two ints (best single index, best multi index), the achievements
     * int and up to 200 trailing bytes. It rewrites it only when this level improves a best,
     * copying the trailing bytes unchanged. Any error leaves the record as it was.
     */
    private void saveProgress()
    {
        try
        {
            game.openRead("achi");
            int i = game.recordIn.readInt();
            int j = game.recordIn.readInt();
            mapView.achievements = game.recordIn.readInt();
            byte abyte0[] = new byte[200];
            // read returns -1 at end of data, so max turns an empty tail into 0 bytes to copy
            // back.
            int k = Math.max(game.recordIn.read(abyte0), 0);
            game.closeRecord(false);
            boolean flag = false;
            if (variant == 0 && TextUtil.getSingleIndex(levelId) + 1 > i)
            {
                // A one-based single index is stored and capped at 35. For example, index 4 stores
                // 5 when the stored value is 3.
                i = Math.min(TextUtil.getSingleIndex(levelId) + 1, 35);
                flag = true;
            } else
            if (variant == 2 && TextUtil.getMultiIndex(levelId) + 1 > j)
            {
                j = TextUtil.getMultiIndex(levelId) + 1;
                flag = true;
            }
            if (flag)
            {
                game.openWrite("achi");
                game.recordOut.writeInt(i);
                game.recordOut.writeInt(j);
                game.recordOut.writeInt(mapView.achievements);
                game.recordOut.write(abyte0, 0, k);
                game.closeRecord(true);
            }
        }
        catch (Exception _ex) { }
    }

    /**
     * Slot layout is level id, total score, total time, total items, then shouldSave.
     * closeRecord(true) runs even when a write throws.
     */
    public void saveLevelSlot(String s, int i)
    {
        try
        {
            game.openWrite(s);
            game.recordOut.writeInt(i);
            game.recordOut.writeInt(totalScore);
            game.recordOut.writeInt(totalTime);
            game.recordOut.writeInt(totalItems);
            game.recordOut.writeBoolean(shouldSave);
        }
        catch (Exception _ex) { }
        game.closeRecord(true);
    }

    /**
     * Nulls every per-level array and resets the solver so nothing from the old level stays
     * reachable. Collision callbacks and exchange methods must not run until loadLevel fills the
     * arrays again.
     */
    public void releaseLevelData()
    {
        mapView.clear();
        tileLayers = null;
        gateColumns = null;
        gateRows = null;
        triggerColumns = null;
        triggerRows = null;
        triggers = null;
        tileShapeIds = null;
        tileShapes = null;
        figures = null;
        monsters = null;
        units = null;
        movers = null;
        gates = null;
        joints = null;
        if (physics != null)
        {
            physics.reset();
        }
        if (pendingEdits != null)
        {
            pendingEdits.removeAllElements();
        }
        pendingEdits = null;
        System.gc();
    }

    /**
     * Solver callback when a tracker enters layer 1 tile (i, j). It can open gates and can kill a
     * monster that touches one of the tiles 7, 10, 11 or 12.
     */
    public void onTrackerTileHit(Tracker tracker, int i, int j)
    {
        // gateColumns and gateRows only prefilter. Each gate is then matched by exact column and
        // row.
        if (gateColumns[i] && gateRows[j])
        {
            int k = gates.length;
            for (int l = 0; l < k; l++)
            {
                Gate gate = gates[l];
                // The tracker must be above the tile's top edge (j << 15) to open the gate.
                if (gate.column == i && gate.row == j && tracker.body.position.vy < j << 15)
                {
                    if (!gate.moving && Geometry.intersects(mapView.viewport, gate.getBounds()))
                    {
                        game.playSound(5, false);
                    }
                    gate.active = true;
                }
            }

        }
        if (tracker.type == 2 || tracker.type == 5)
        {
            byte byte0 = tileLayers[1][i][j];
            if (byte0 == 7 || byte0 == 10 || byte0 == 11 || byte0 == 12)
            {
                // Both tracker types 2 and 5 are treated as monsters here. A settled monster is
                // left alone, while any other is killed and each unit's counter gains 30.
                Monster monster = (Monster)tracker.owner;
                if (!monster.isSettled())
                {
                    monster.kill();
                    for (int i1 = 0; i1 < units.length; i1++)
                    {
                        counters[i1] += 30;
                    }

                    IntVector2 intvector = tracker.getPosition();
                    mapView.showScore(intvector.vx >> 10, intvector.vy >> 10, 30, 30);
                }
                return;
            }
        }
    }

    /**
     * Solver callback when a cloth body touches layer 1 tile (i, j). It opens gates and lets a
     * player break tiles, lose power on some tiles and grip tile edges.
     */
    public void onTileHit(Cloth bodysoft, int i, int j)
    {
        if (gateColumns[i] && gateRows[j])
        {
            int k = gates.length;
            for (int l = 0; l < k; l++)
            {
                Gate gate = gates[l];
                if (gate.column == i && gate.row == j)
                {
                    boolean flag = false;
                    for (int j1 = 0; j1 < bodysoft.points.length; j1++)
                    {
                        IntVector2 intvector = bodysoft.points[j1].position;
                        // A point counts when it lies within the tile's column span and above the
                        // top edge plus 0x1000. For row 3, that is below 98304 + 4096 = 102400.
                        if (intvector.vx < i << 15 || intvector.vx > (i + 1) << 15 || intvector.vy >= (j << 15) + 0x1000)
                        {
                            continue;
                        }
                        flag = true;
                        break;
                    }

                    if (flag)
                    {
                        if (!gate.moving && Geometry.intersects(mapView.viewport, gate.getBounds()))
                        {
                            game.playSound(5, false);
                        }
                        gate.active = true;
                    }
                }
            }

        }
        if (bodysoft.type == 1)
        {
            Player player = (Player)bodysoft.owner;
            byte byte0 = tileLayers[1][i][j];
            if (BREAKABLE_TILES[byte0])
            {
                long l1 = player.body.getMeanDelta().squaredLength();
                // 31457280 is the squared mean-movement threshold. A powered player breaks the
                // tile with any nonzero movement.
                if (l1 > 31457280L || player.power > 0 && l1 > 0L)
                {
                    if (Geometry.intersects(mapView.viewport, player.body.getBounds()))
                    {
                        game.playSound(6, false);
                        int k1 = (i << 5) + 16;
                        int i2 = (j << 5) + 16;
                        mapView.spawnEffect(k1, i2, 1);
                        mapView.spawnParticles(k1, i2, 16, 0);
                    }
                    if (mode == 2)
                    {
                        // Queues edit 6, with bit 0 set when the partner can see the player. The
                        // snapshot reader decodes it as type 3. Coordinates are stored as bytes
                        // and read back masked, so columns and rows up to 255 arrive intact.
                        pendingEdits.addElement(new byte[]
                        {
                            (byte)(6 | (Geometry.intersects(viewBounds, player.body.getBounds()) ? 1 : 0)), (byte)i, (byte)j
                        });
                    }
                    // The tile's box in fixed point, grown by 2048 on each side. Active
                    // constraints anchored inside it are reset so the player does not stay
                    // attached to a removed tile.
                    int j2 = (i << 15) - 2048;
                    int k2 = (j << 15) - 2048;
                    int l2 = (i + 1 << 15) + 2048;
                    int i3 = (j + 1 << 15) + 2048;
                    for (int j3 = 0; j3 < player.body.activeCount; j3++)
                    {
                        Constraint constraint = player.body.activeSolvers[j3];
                        if (constraint.anchor != null && constraint.anchor.vx >= j2 && constraint.anchor.vx <= l2 && constraint.anchor.vy >= k2 && constraint.anchor.vy <= i3)
                        {
                            constraint.reset();
                        }
                    }

                    // Both the tile and its shape are cleared, so the solver stops colliding with
                    // the spot.
                    tileLayers[1][i][j] = -1;
                    tileShapeIds[i][j] = -1;
                    int k3 = i - 1;
                    int l3 = j - 1;
                    int i4 = i + 1;
                    int j4 = j + 1;
                    for (int k4 = k3; k4 <= i4; k4++)
                    {
                        for (int l4 = l3; l4 <= j4; l4++)
                        {
                            // The test covers the whole 3x3 block, not each cell. For a tile on
                            // the map edge no neighbour is marked.
                            if (k3 >= 0 && l3 >= 0 && i4 < mapWidth && j4 < mapHeight)
                            {
                                game.markTile(k4, l4);
                            }
                        }

                    }

                    return;
                }
            }
            // These tile ids drain 1024 of the player's power on each contact.
            if (byte0 == 7 || byte0 == 10 || byte0 == 11 || byte0 == 12 || byte0 == 68 || byte0 == 71 || byte0 == 72)
            {
                player.drainPower(1024);
            }
            // Edge handling below applies only to a player of variant 0 in state 2 touching a
            // solid tile.
            if (player.variant != 0 || player.state != 2 || !SOLID_TILES[byte0])
            {
                return;
            }
            IntVector2 intvector1 = player.body.getCentroid();
            int l3 = intvector1.vx >> 15;
            int i4 = intvector1.vy >> 15;
            // Edge bits for this tile's shape. Each is ORed into inputFlags only when the centroid
            // tile is on the matching side and the player is not steering against it.
            short word0 = TILE_EDGES[tileShapeIds[i][j]];
            if (!player.wantsRight && player.steerX == 0 && l3 < i && (word0 & 2) != 0)
            {
                player.inputFlags |= 2;
            }
            // Bits 0x30 are copied only while up is pressed and bit 2 or 4 is already set, from an
            // earlier call or from the tests above.
            if ((player.wantsUp || player.steerY < 0) && (player.inputFlags & 6) != 0 && i4 <= j && (word0 & 0x30) != 0)
            {
                player.inputFlags |= word0 & 0x30;
            }
            if (!player.wantsLeft && player.steerX == 0 && l3 > i && (word0 & 4) != 0)
            {
                player.inputFlags |= 4;
            }
            if (!player.wantsDown && !player.wantsUp && player.steerY == 0 && i4 > j && (word0 & 8) != 0)
            {
                player.inputFlags |= 8;
            }
            if (!player.wantsDown && !player.wantsUp && player.steerY == 0 && i4 >= j && (word0 & 0xc0) != 0)
            {
                player.inputFlags |= 0xc0;
                return;
            }
        }
    }

    /**
     * Kills every figure whose body equals the broken cloth.
     */
    public void onBodyBroken(Cloth bodysoft)
    {
        int i = figures.length;
        for (int j = 0; j < i; j++)
        {
            if (figures[j].body.equals(bodysoft))
            {
                figures[j].kill();
            }
        }

    }

    /**
     * Both bodies of a contact are notified. A player touching a type 4 body counts as linked
     * (hitThisFrame) for its next movement step.
     */
    public void onBodyContact(Cloth bodysoft, Cloth bodysoft1)
    {
        // Each player side is told about the other body, so two touching players each get onTouch
        // with the other.
        if (bodysoft.type == 1)
        {
            ((Player)bodysoft.owner).onTouch(bodysoft1);
        }
        if (bodysoft1.type == 1)
        {
            ((Player)bodysoft1.owner).onTouch(bodysoft);
        }
        if (bodysoft.type == 1 && bodysoft1.type == 4)
        {
            ((Player)bodysoft.owner).hitThisFrame = true;
        } else
        if (bodysoft1.type == 1 && bodysoft.type == 4)
        {
            ((Player)bodysoft1.owner).hitThisFrame = true;
            return;
        }
    }

    /**
     * The branches are exclusive and checked in order, so a contact matching an earlier branch
     * never reaches the later ones.
     */
    public void onTrackerContact(Cloth bodysoft, Tracker tracker)
    {
        if (bodysoft.type == 1 && tracker.type == 2)
        {
            ((Player)bodysoft.owner).handleContact((Monster)tracker.owner);
        } else
        if (bodysoft.type == 3 && tracker.type == 2)
        {
            ((Figure)bodysoft.owner).handleContact((Monster)tracker.owner);
        } else
        if (levelId == 0 && bodysoft.type == 3 && tracker.type == 5 && mapView.hintCount <= 1)
        {
            mapView.hintCount++;
            mapView.showHint(10);
        } else
        if (variant != 4 && variant != 5 && bodysoft.type == 1 && (((Player)bodysoft.owner).state != 1 || ((Player)bodysoft.owner).variant == 0) && tracker.type == 6)
        {
            // Type 6 trackers are removed from the solver and flagged 0x10. This never happens in
            // variants 4 and 5. The player touching them must not be in state 1, unless it is
            // variant 0.
            physics.removeCircleAt(tracker.slot);
            tracker.body.flags |= 0x10;
            Player player = (Player)tracker.owner;
            player.ballCount--;
            // When the tracker's owner has none left, its body is dropped and rebuilt one tile
            // from the touching player's centroid. It tries above, left and right in that order
            // and otherwise goes below, using the first tile where getTile is non-zero.
            if (player.ballCount == 0)
            {
                player.body = null;
                IntVector2 intvector = ((Player)bodysoft.owner).body.getCentroid();
                int i = intvector.vx >> 15;
                int j = intvector.vy >> 15;
                // respawn on the first free neighbouring tile
                if (game.getTile(i, j - 1) != 0)
                {
                    player.resetAt(i << 5, j - 1 << 5);
                } else
                if (game.getTile(i - 1, j) != 0)
                {
                    player.resetAt(i - 1 << 5, j << 5);
                } else
                if (game.getTile(i + 1, j) != 0)
                {
                    player.resetAt(i + 1 << 5, j << 5);
                } else
                {
                    player.resetAt(i << 5, j + 1 << 5);
                }
                // The rebuilt player keeps a quarter of its power, so 4096 becomes 1024, and
                // starts in phase 2.
                player.power >>= 2;
                player.phase = 2;
            }
        }
    }





}
