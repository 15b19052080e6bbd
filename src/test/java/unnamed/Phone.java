package unnamed;

import com.hardwire.blob.Main;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.microemu.EmulatorContext;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: a phone running the real MIDlet com.hardwire.blob.Main in MicroEmulator's headless
 * device, in this JVM, with the app properties of src/jad/blob.jad and in-memory record stores that
 * outlive a restart. Main's own frame thread is put to sleep after its first frame; frame() runs
 * the frames (TickTask) on the test's thread, so a test is deterministic.
 */
public class Phone {
    /** Key codes of MicroEmulator's default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    /** The phone's record stores: kept by restart(). */
    public final RecordStoreManager rms = new MemoryRecordStoreManager();
    /** The JAD's properties; a test may change them before start(). */
    public final Properties jad = new Properties();
    public Main main;
    /** Set when the MIDlet told the emulator it has ended (notifyDestroyed). */
    public boolean destroyed;
    private Thread loop;

    /** The static fields of the MIDlet's classes as a fresh start finds them (a phone starts a MIDlet in a new VM). */
    private static final java.util.Map<java.lang.reflect.Field, Object> FRESH = new java.util.HashMap<java.lang.reflect.Field, Object>();

    static {
        Class<?>[] classes = {Main.class, GameMenu.class, TextUtil.class, AudioManager.class};
        for (Class<?> c : classes) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    try {
                        FRESH.put(f, f.get(null));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    public Phone() {
        try {
            InputStream in = new FileInputStream("src/jad/blob.jad");
            jad.load(in);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the MIDlet as the emulator does and waits until its frame thread sleeps. */
    public Phone start() {
        final EmulatorContext context = new EmulatorContext() {
            private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
            private final J2SEInputMethod inputMethod = new J2SEInputMethod();
            private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final J2SEFontManager fontManager = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return displayComponent; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return inputMethod; }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public org.microemu.device.FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context) {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public String getAppProperty(String key) {
                String value = Phone.this.jad.getProperty(key);
                return value != null ? value.trim() : super.getAppProperty(key);
            }
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
        };
        loop = null;
        List<String> params = new ArrayList<String>();
        params.add("--appclassloader");
        params.add("system");
        params.add("com.hardwire.blob.Main");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        for (java.util.Map.Entry<java.lang.reflect.Field, Object> e : FRESH.entrySet()) {
            try {
                e.getKey().set(null, e.getValue());
            } catch (IllegalAccessException x) {
                throw new RuntimeException(x);
            }
        }
        Main.frameInterval = 3600000L;
        java.util.Set<Thread> before = new java.util.HashSet<Thread>(Thread.getAllStackTraces().keySet());
        emulator.initMIDlet(true);
        destroyed = false; // initMIDlet has destroyed the MIDlet started before, if any
        // startApp runs on the emulator's own thread: wait for the frame thread it starts.
        for (int i = 0; i < 1000 && loop == null; i++) {
            sleep(10);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : before.contains(t) ? new StackTraceElement[0] : t.getStackTrace()) {
                    if (e.getClassName().equals(Main.class.getName()) && e.getMethodName().equals("run")) {
                        loop = t;
                    }
                }
            }
        }
        main = Main.instance;
        waitForLoop();
        return this;
    }

    /** Ends this MIDlet and starts a new one on the same record stores. */
    public Phone restart() {
        main.destroyApp(true);
        wakeLoop();
        return start();
    }

    /** Waits until Main's frame thread sleeps between frames (in Main.run itself) or has ended. */
    private void waitForLoop() {
        for (int i = 0; i < 500 && loop.isAlive(); i++) {
            StackTraceElement[] stack = loop.getStackTrace();
            if (loop.getState() == Thread.State.TIMED_WAITING && stack.length > 1
                    && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("run")
                    && stack[1].getClassName().equals(Main.class.getName())) {
                return;
            }
            sleep(10);
        }
    }

    /** Runs n frames of the game, as Main's frame loop does each frame. */
    public Phone frame(int n) {
        for (int i = 0; i < n; i++) {
            new TickTask(main.gameView, main).run();
        }
        return this;
    }

    /** Presses and lets go of a key on the canvas, then runs one frame. */
    public Phone key(int code) {
        main.gameView.keyPressed(code);
        main.gameView.keyReleased(code);
        return frame(1);
    }

    /** Paints the canvas as the phone would (Display.paint) into an image of the screen's size. */
    public javax.microedition.lcdui.Image shot() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Display.width, Display.height);
        main.gameView.paint(image.getGraphics());
        return image;
    }

    /** Wakes Main's own frame loop once (it checks exitRequested first) and waits until it sleeps or ends. */
    public Phone wakeLoop() {
        loop.interrupt();
        sleep(50);
        if (main.exitRequested) {
            try {
                loop.join(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        waitForLoop();
        return this;
    }

    public boolean loopEnded() {
        return !loop.isAlive();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
