package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.ui.EventDispatcher;

/**
 * Two-phone play over Bluetooth L2CAP: two real MIDlets (see Phone) in this JVM, each a
 * device of BlueCove's emulated stack, driven through their own menus.
 *
 * Two phones in one JVM share statics: Main.instance (Display.keyPressed acts on the phone started
 * last) and MicroEmulator's MIDletBridge (both phones use the second phone's record stores). So
 * keys go to each phone's GameMenu.handleKey, and frames run per phone (Phone.frame). BlueCove
 * keeps the device per thread and BluetoothLink starts a new thread for each operation, so the
 * test makes the acting phone's device the default one before it acts.
 */
public class MultiplayerTest {
    private Phone host;
    private Phone seeker;
    private Object hostDevice;
    private Object seekerDevice;

    @Before
    public void twoPhones() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        seekerDevice = BlueCoveImpl.getThreadBluetoothStackID();
        final Object[] id = new Object[1];
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    id[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                }
            }
        }).join();
        hostDevice = id[0];
        host = new Phone().start().key(Phone.BACK).key(Phone.SELECT).key(Phone.SELECT);
        seeker = new Phone().start().key(Phone.BACK).key(Phone.SELECT).key(Phone.SELECT);
        // Starting the second MIDlet made MicroEmulator end the first one (destroyApp): its frames
        // run again here, as its game objects are all still there.
        host.main.running = true;
    }

    @After
    public void stop() {
        host.main.destroyApp(true);
        seeker.main.destroyApp(true);
        EmulatorTestsHelper.stopInProcessServer();
    }

    /** Makes this phone's device the one this thread and the threads it starts use. */
    private void use(Object device) {
        BlueCoveImpl.setThreadBluetoothStackID(device);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(device);
    }

    /** A key on this phone's menus, which act on it as in a frame on the menu screen. */
    private void press(Phone phone, int key) {
        phone.main.menu.handleKey(key);
        phone.main.menu.handleKeyRelease(key);
        phone.main.menu.update();
    }

    /** Main menu → Multiplayer (row 1) → row (0 Join, 1 Host). */
    private void multiplayer(Phone phone, int row) {
        press(phone, Phone.DOWN);
        press(phone, Phone.SELECT);
        assertEquals(6, phone.main.menu.mode);
        if (row == 1) {
            press(phone, Phone.DOWN);
        }
        press(phone, Phone.SELECT);
    }

    /** True while some thread is inside the named method. */
    private static boolean running(String method) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Host on one phone, Join on the other: the list shows the host's name; picking it connects. */
    private void connect() throws Exception {
        use(hostDevice);
        String hostName = LocalDevice.getLocalDevice().getFriendlyName();
        multiplayer(host, 1);
        assertEquals(8, host.main.menu.mode);
        for (int i = 0; i < 500 && !running("acceptAndOpen"); i++) {
            Thread.sleep(10);
        }
        use(seekerDevice);
        multiplayer(seeker, 0);
        assertEquals(9, seeker.main.menu.mode);
        for (int i = 0; i < 600 && seeker.main.menu.mode == 9; i++) {
            Thread.sleep(50);
            seeker.frame(1);
        }
        assertEquals(7, seeker.main.menu.mode);
        assertArrayEquals(new String[] {hostName}, seeker.main.link.getServiceNames());
        assertEquals(1, seeker.main.menu.itemCount());
        press(seeker, Phone.SELECT);
        for (int i = 0; i < 200 && seeker.main.menu.mode == 7; i++) {
            Thread.sleep(10);
        }
        assertEquals(17, seeker.main.menu.mode);
        assertEquals(8, host.main.menu.mode);
    }

    /** The leader picks New game (no "msave"): level 41 starts on both, in modes 2 and 4. */
    private void newCoopGame() throws Exception {
        connect();
        press(seeker, Phone.SELECT);
        GameSession led = host.main.session;
        for (int i = 0; i < 300 && (led.mode != 4 || led.phase != 0); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * The led phone's frames (TickTask), on their own thread until the test ends: each sends its
     * input and waits for the leader's state. The led phone is the first MIDlet, whose display
     * thread MicroEmulator ended when the second one started: a new one serves its repaints.
     */
    private void ledFrames() throws Exception {
        Field current = Displayable.class.getDeclaredField("currentDisplay");
        current.setAccessible(true);
        Field dispatcher = javax.microedition.lcdui.Display.class.getDeclaredField("eventDispatcher");
        dispatcher.setAccessible(true);
        EventDispatcher events = new EventDispatcher();
        dispatcher.set(current.get(host.main.gameView), events);
        Thread display = new Thread(events);
        display.setDaemon(true);
        display.start();
        Thread frames = new Thread() {
            public void run() {
                while (host.main.running) {
                    host.frame(1);
                }
            }
        };
        frames.setDaemon(true);
        frames.start();
    }

    /**
     * Waits until the led phone has read the leader's last state: it has sent its next input and
     * waits for the next state. (After the leader paused, one more input stays queued: the leader
     * reads each input a frame late.)
     */
    private void ledWaits() throws Exception {
        for (int i = 0; i < 500 && !seeker.main.link.hasPendingData(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
    }

    @Test
    public void hostAndSearchFindEachOther() throws Exception {
        connect();
    }

    @Test
    public void levelCommandLoadsTheSameLevelOnBoth() throws Exception {
        newCoopGame();
        GameSession leader = seeker.main.session;
        GameSession led = host.main.session;
        assertEquals(2, leader.mode);
        assertEquals(4, led.mode);
        assertEquals(0, led.phase);
        assertEquals(41, leader.levelId);
        assertEquals(41, led.levelId);
        assertEquals(2, leader.variant);
        assertEquals(2, led.variant);
        assertEquals(0, host.main.screen);
        assertEquals(0, seeker.main.screen);
        assertEquals(leader.units.length, led.units.length);
        assertTrue(Arrays.deepEquals(leader.tileLayers, led.tileLayers));
    }

    @Test
    public void stateFromTheLeaderPutsTheLedBlobsWhereTheLeaderHasThem() throws Exception {
        newCoopGame();
        GameSession leader = seeker.main.session;
        GameSession led = host.main.session;
        int[] start = {led.units[0].body.points[0].position.vy, led.units[1].body.points[0].position.vx};
        led.units[led.primaryIndex].wantsRight = true;
        ledFrames();
        seeker.frame(20);
        ledWaits();
        assertTrue(leader.units[1].wantsRight);
        // The leader's blob fell and the led one went right, on both phones.
        assertTrue(led.units[0].body.points[0].position.vy > start[0]);
        assertTrue(led.units[1].body.points[0].position.vx > start[1]);
        for (int u = 0; u < leader.units.length; u++) {
            MotionPredictor[] points = leader.units[u].body.points;
            for (int k = 0; k < points.length; k++) {
                assertEquals(points[k].position.vx >> 10 << 10, led.units[u].body.points[k].position.vx);
                assertEquals(points[k].position.vy >> 10 << 10, led.units[u].body.points[k].position.vy);
            }
        }
    }

    @Test
    public void aVersusMatchEndsAtFivePointsWithTheLeaderOnItsMenuAndTheLedPhoneWaiting() throws Exception {
        connect();
        // Battle arenas → Arena: level 68 in variant 4 on both.
        press(seeker, Phone.DOWN);
        press(seeker, Phone.DOWN);
        press(seeker, Phone.SELECT);
        press(seeker, Phone.SELECT);
        GameSession leader = seeker.main.session;
        GameSession led = host.main.session;
        for (int i = 0; i < 300 && (led.mode != 4 || led.phase != 0); i++) {
            Thread.sleep(10);
        }
        assertEquals(4, led.variant);
        ledFrames();
        // Each round the leader's blob bursts: the point goes to the other slot and the round restarts.
        for (int round = 1; round <= 5; round++) {
            assertEquals(68, led.levelId);
            assertEquals(round - 1, led.counters[1]);
            while (leader.units[0].phase == 0) {
                leader.units[0].drainPower(2048);
            }
            for (int i = 0; i < 400 && seeker.main.screen == 0 && (leader.counters[1] != round
                    || leader.nextPhase != 0 || led.phase != 0); i++) {
                seeker.frame(1);
            }
        }
        assertEquals(0, leader.counters[0]);
        assertEquals(5, leader.counters[1]);
        assertEquals(1, seeker.main.screen);
        assertEquals(17, seeker.main.menu.mode);
        for (int i = 0; i < 300 && !running("onLinkReady"); i++) {
            Thread.sleep(10);
        }
        assertEquals(9, host.main.menu.mode);
        assertEquals(1, host.main.screen);
        // The led phone waits for the leader's next pick (New game): level 41 on both, counters at 0.
        press(seeker, Phone.SELECT);
        for (int i = 0; i < 300 && (host.main.screen != 0 || led.phase != 0); i++) {
            Thread.sleep(10);
        }
        assertEquals(41, led.levelId);
        assertEquals(0, led.counters[1]);
    }

    /**
     * Back during a search cancels it: Join again at once searches anew (no host: page 11), and a
     * search left with back leaves the player on the Multiplayer menu.
     */
    @Test
    public void joinAgainAfterBackSearchesAnewAndACancelledSearchReportsNothing() throws Exception {
        use(seekerDevice);
        multiplayer(seeker, 0);
        assertEquals(9, seeker.main.menu.mode);
        Thread.sleep(200); // a player's back comes after the search has started
        press(seeker, Phone.BACK);
        assertEquals(6, seeker.main.menu.mode);
        press(seeker, Phone.SELECT);
        for (int i = 0; i < 600 && seeker.main.menu.mode == 9; i++) {
            Thread.sleep(50);
        }
        assertEquals(11, seeker.main.menu.mode);

        press(seeker, Phone.BACK);
        press(seeker, Phone.SELECT);
        Thread.sleep(200);
        press(seeker, Phone.BACK);
        for (int i = 0; i < 600 && running("searchDevices"); i++) {
            Thread.sleep(50);
        }
        assertEquals(6, seeker.main.menu.mode);
    }

    @Test
    public void aWonCoopLevelGoesToTheNextOnBothAndContinueFromMsaveRestartsItOnBoth() throws Exception {
        newCoopGame();
        GameSession leader = seeker.main.session;
        GameSession led = host.main.session;
        ledFrames();
        // Both blobs are put on level 41's goal (tile 13 at columns 26-27, row 9) in the leader's world.
        for (int u = 0; u < 2; u++) {
            IntVector2 to = new IntVector2((26 + u << 15) + 16384, (9 << 15) + 16384)
                    .difference(leader.units[u].body.getCentroid());
            for (int i = 0; i < leader.units[u].body.points.length; i++) {
                leader.units[u].body.points[i].position.add(to);
                leader.units[u].body.points[i].lastPosition.add(to);
            }
        }
        for (int i = 0; i < 400 && (leader.phase != 0 || leader.levelId != 42 || led.phase != 0
                || led.levelId != 42); i++) {
            seeker.frame(1);
        }
        assertEquals(42, leader.levelId);
        assertEquals(42, led.levelId);
        assertEquals(0, leader.phase);
        assertEquals(0, led.phase);
        assertEquals(0, host.main.screen);
        seeker.main.openRead("msave");
        assertEquals(42, seeker.main.recordIn.readInt());
        seeker.main.closeRecord(false);

        // The leader leaves the running level (pause, Choose level, confirm) and picks Continue.
        seeker.key(Phone.BACK).key(Phone.DOWN).key(Phone.DOWN).key(Phone.SELECT).key(Phone.SELECT);
        assertEquals(17, seeker.main.menu.mode);
        assertEquals(7, seeker.main.menu.itemCount());
        seeker.key(Phone.SELECT);
        for (int i = 0; i < 300 && (led.phase != 0 || led.tileLayers == null); i++) {
            Thread.sleep(10);
        }
        int x = led.units[1].body.points[0].position.vx;
        led.units[1].wantsLeft = true;
        // Both play level 42 again, and the link carries input and state in the new level.
        seeker.frame(20);
        ledWaits();
        assertEquals(42, led.levelId);
        assertEquals(42, leader.levelId);
        assertEquals(0, seeker.main.screen);
        assertTrue(led.units[1].body.points[0].position.vx < x);
        assertEquals(leader.units[1].body.points[0].position.vx >> 10 << 10, led.units[1].body.points[0].position.vx);

        // New game while "msave" exists asks first (page 23); select there drops it and starts 41 on both.
        seeker.key(Phone.BACK).key(Phone.DOWN).key(Phone.DOWN).key(Phone.SELECT).key(Phone.SELECT);
        seeker.key(Phone.DOWN).key(Phone.SELECT);
        assertEquals(23, seeker.main.menu.mode);
        seeker.key(Phone.SELECT);
        for (int i = 0; i < 300 && (led.levelId != 41 || led.phase != 0); i++) {
            Thread.sleep(10);
        }
        assertEquals(41, leader.levelId);
        assertEquals(41, led.levelId);
        assertTrue(!seeker.main.hasRecord("msave"));
    }
}
