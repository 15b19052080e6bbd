/*
 * Puts an in-memory MicroEmulator behind MIDletBridge, with a record store shared for one test and
 * app properties taken from a map. Settings written through one MidletSettings.forMidlet instance
 * are then read back by a second one. The tests check that the auto-connect flag and a stored
 * device survive, and that the app property sets the default only before anything is stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The controller settings (MidletSettings over SettingsStorage and Prefs) kept in RMS: what one
 * instance writes, a freshly loaded one reads back.
 */
public class SettingsStoreTest {
    /**
     * Stored and compared as an opaque string.
     */
    private static final String URL = "btspp://0B1000000001:1;authenticate=false;encrypt=false";

    /**
     * Tests fill this before calling forMidlet, and getAppProperty below reads it.
     */
    private final Map<String, String> appProperties = new HashMap<String, String>();

    /** A MIDlet of the same class each time, as after a restart. */
    public static class Game extends MIDlet {
        /**
         * The MIDlet is never started, only handed to forMidlet, so its lifecycle does nothing.
         */
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Before
    public void emulatorWithMemoryRms() {
        // One store per test: both instances in a test share it, and the next test starts empty.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return rms;
            }

            public String getAppProperty(String key) {
                return appProperties.get(key);
            }

            public Launcher getLauncher() {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return getClass().getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 1;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
    }

    @After
    public void clear() {
        // Leaves no emulator behind for the next test's setup.
        MIDletBridge.setMicroEmulator(null);
    }

    @Test
    public void autoConnectFlagAndLastDeviceSurviveReload() {
        ItemStore first = MidletSettings.forMidlet(new Game());
        // With no app property set, auto-connect starts on.
        assertTrue(first.isAutoConnectEnabled());
        first.setAutoConnectEnabled(false);
        first.setItem(1, CacheFactory.create("Pad", URL));

        ItemStore reloaded = MidletSettings.forMidlet(new Game());
        // A separate instance, so the values come back from the store rather than from a shared
        // object.
        assertNotSame(first, reloaded);
        assertFalse(reloaded.isAutoConnectEnabled());
        Transport device = reloaded.getItem(1);
        assertEquals("Pad", device.getName());
        assertEquals(URL, device.getAddress());
        // Only slot 1 was written, so slot 2 reads as null.
        assertNull(reloaded.getItem(2));
    }

    @Test
    public void autoConnectDefaultComesFromTheAppPropertyOnce() {
        appProperties.put("zc-ac-enabled", "false");
        assertFalse(MidletSettings.forMidlet(new Game()).isAutoConnectEnabled());

        appProperties.put("zc-ac-enabled", "true");
        // The stored false from the first load wins over the property's new value.
        assertFalse(MidletSettings.forMidlet(new Game()).isAutoConnectEnabled());
    }
}
