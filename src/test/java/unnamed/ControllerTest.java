package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The Bluetooth controller as GameMenu drives its script, with the controller on a second device
 * of BlueCove's emulated stack in this JVM (written here: the btspp service ServiceLocator looks
 * for, at the address of the JAD's quick-connect entry).
 */
public class ControllerTest {
    private Phone phone;
    /** The controller's side: its name, and the link once the game has connected. */
    private volatile String padName;
    private volatile StreamConnection pad;
    private volatile StreamConnectionNotifier service;

    @Before
    public void bluetoothWithController() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Every thread of the game (emulator, script tasks, worker) uses this test thread's device.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Thread controller = new Thread() {
            public void run() {
                try {
                    EmulatorTestsHelper.useThreadLocalEmulator(null, "0B10000000C0");
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    padName = LocalDevice.getLocalDevice().getFriendlyName();
                    service = (StreamConnectionNotifier) Connector.open(
                            "btspp://localhost:8e1f0cf7508f4875b62cfbb67fd34812;name=Controller");
                    while (true) {
                        pad = service.acceptAndOpen();
                    }
                } catch (IOException e) {
                }
            }
        };
        controller.start();
        while (service == null && controller.isAlive()) {
            Thread.sleep(10);
        }
        phone = new Phone().start();
    }

    @After
    public void stop() throws Exception {
        phone.main.destroyApp(true);
        if (pad != null) {
            pad.close();
        }
        service.close();
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Runs frames until the menu leaves mode 38 (a script task running). */
    private void waitForTask() throws InterruptedException {
        for (int i = 0; i < 600 && phone.main.menu.mode == 38; i++) {
            phone.frame(1);
            Thread.sleep(50);
        }
    }

    /** The controller's end of the link, once it has accepted the game's connection. */
    private StreamConnection pad() throws InterruptedException {
        for (int i = 0; i < 500 && pad == null; i++) {
            Thread.sleep(10);
        }
        return pad;
    }

    private String[] labels() {
        return ((Branch) phone.main.activeScript.current()).getLabels();
    }

    /** From the first-launch page into the controller menu, then the row with this text. */
    private void choose(int text) throws InterruptedException {
        if (phone.main.menu.mode == 39) {
            phone.key(Phone.SELECT);
        }
        String label = ResourceStrings.getInstance().getString(text);
        while (!labels()[phone.main.menu.cursor].equals(label)) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.SELECT);
        waitForTask();
    }

    /** Quick-connect: the JAD's entry is listed and picking it connects. */
    private void connect() throws InterruptedException {
        choose(2);
        assertArrayEquals(new String[] {"Blob Pad"}, labels());
        phone.key(Phone.SELECT);
        waitForTask();
    }

    /** In a menu page, the row showing this text. */
    private void row(int text) throws Exception {
        java.lang.reflect.Field menuId = GameMenu.class.getDeclaredField("menuId");
        menuId.setAccessible(true);
        while (GameMenu.menuTable[menuId.getInt(phone.main.menu)][phone.main.menu.cursor] != text) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.SELECT);
    }

    /** Message reads each frame type into the hub's events (stick through PadTracker), and the end of the stream. */
    @Test
    public void frames() throws Exception {
        final StringBuffer events = new StringBuffer();
        class Recorder implements SelectionListener, Visitor {
            public void onSelect(ButtonEvent e) { events.append("press " + e.getType() + ","); }
            public void onDeselect(ButtonEvent e) { events.append("release " + e.getType() + ","); }
            public void visit(ViewMapper m) { events.append("info,"); }
            public void visit(FlaggedNode n) { events.append("end,"); }
            public void visit(PlatformTile t) { events.append("four,"); }
        }
        Recorder recorder = new Recorder();
        ChannelHub hub = new ChannelHub(2);
        PadTracker tracker = new PadTracker();
        tracker.addListener(recorder);
        hub.addButtonListener(recorder);
        hub.addMotionListener(tracker);
        hub.addEventListener(recorder);
        hub.start(CacheFactory.create("pad", "btspp://0B10000000C0:1;authenticate=false;encrypt=false"));
        DataOutputStream out = pad().openDataOutputStream();
        out.write(new byte[] {5, 1, 0, 0, 0, 8, 5, 2, 0, 0, 0, 8});  // button 8 down, up
        out.write(new byte[] {29, 3, 0, 0, 0, 0, 0, 0, 0, 127, -1, -1, -1, -127});  // stick right and up
        out.write(new byte[20]);                                     // ... its dx, dy, pressure, time
        out.write(new byte[] {17, 4, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4});  // four ints
        out.write(new byte[] {3, 5, 42, 43, 3, 9, 1, 2});            // info bytes; type 9 is skipped
        out.write(new byte[] {5, 2, 0, 0, 0, 5});                    // button 5 up
        out.close();
        pad.close();
        for (int i = 0; i < 200 && hub.isRunning(); i++) {
            Thread.sleep(10);
        }
        assertFalse(hub.isRunning());
        assertEquals("press 8,release 8,press 4,press 1,four,info,release 5,end,", events.toString());
    }

    @Test
    public void searchListsTheController() throws Exception {
        assertEquals(39, phone.main.menu.mode);
        choose(3);
        assertEquals(37, phone.main.menu.mode);
        assertArrayEquals(new String[] {padName}, labels());
    }

    @Test
    public void connectThenButton5ReachesGameMenuAsSelect() throws Exception {
        connect();
        assertTrue(phone.main.menuScript.getHub().isRunning());
        assertEquals(40, phone.main.menu.mode);  // the script has ended on the sound prompt
        DataOutputStream out = pad().openDataOutputStream();
        out.write(new byte[] {5, 1, 0, 0, 0, 5});
        out.flush();
        for (int i = 0; i < 100 && phone.main.menu.mode == 40; i++) {
            Thread.sleep(20);
            phone.frame(1);
        }
        assertEquals(50, phone.main.menu.mode);
    }

    /** The controller's stick as the pad sends it: x and y (-127..127), then dx, dy, pressure, time. */
    private void stick(DataOutputStream out, int x, int y) throws IOException {
        out.write(new byte[] {29, 3, 0, 0, 0, 0});
        out.writeInt(x);
        out.writeInt(y);
        out.write(new byte[16]);
        out.flush();
    }

    /** In a level the stick steers the player's blob, and button 5 pauses as the soft key does. */
    @Test
    public void inALevelTheStickSteersTheBlobAndButton5Pauses() throws Exception {
        connect();
        GameSession s = phone.main.session;
        s.levelId = 1;
        assertTrue(s.loadLevel((byte) 1, (byte) 0));
        Player blob = s.units[s.primaryIndex];
        phone.frame(40);
        int x = blob.body.getCentroid().vx;
        DataOutputStream out = pad().openDataOutputStream();
        stick(out, -127, 0);
        for (int i = 0; i < 100 && blob.steerX == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(-127, blob.steerX);
        phone.frame(30);
        assertTrue(blob.body.getCentroid().vx < x - (16 << 10));
        stick(out, 0, 0);
        for (int i = 0; i < 100 && blob.steerX != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, blob.steerX);

        out.write(new byte[] {5, 1, 0, 0, 0, 5, 5, 2, 0, 0, 0, 5});
        out.flush();
        for (int i = 0; i < 100 && phone.main.screen == 0; i++) {
            Thread.sleep(20);
        }
        phone.frame(5);
        assertEquals(1, phone.main.screen);
        assertEquals(1, phone.main.menu.mode);
    }

    /**
     * Connected by search, then disconnected; the JAD's known entry is the same controller, so
     * connecting through it leaves auto-connect off.
     */
    @Test
    public void disconnectEndsTheWorker() throws Exception {
        choose(3);
        phone.key(Phone.SELECT);
        waitForTask();
        assertTrue(phone.main.menuScript.getHub().isRunning());
        phone.key(Phone.SELECT).key(Phone.SELECT);  // sound and music prompts, then Settings, Controller
        row(11);
        row(17);
        choose(4);
        assertFalse(phone.main.menuScript.getHub().isRunning());
        assertEquals(-1, pad.openInputStream().read());
        assertArrayEquals(new String[] {"Connect last controller", "Known controllers", "Search for controllers",
                "Turn auto-connect off"}, labels());
        // Auto-connect off, then the JAD's entry for the same controller: it stays off.
        choose(20);
        choose(2);
        phone.key(Phone.SELECT);
        waitForTask();
        assertTrue(phone.main.menuScript.getHub().isRunning());
        assertFalse(phone.main.config.isAutoConnectEnabled());
    }
}
