/*
 * Stand-in for the Bluetooth game controller, a device no package registry serves (not a rebuild
 * of it): a plain program on BlueCove's emulated stack that publishes the btspp service the game's
 * ServiceLocator searches for (UUID 8e1f0cf7508f4875b62cfbb67fd34812) and, for each line typed on
 * its standard input, sends the frame that unnamed.Message reads:
 *   down N | up N      button N pressed / released (5 select, 8 back)
 *   stick X Y          stick position, -127..127 each (y < 0 is up)
 *   drop               the controller ends the link
 * Its address is fixed (ADDRESS), so the JAD's quick-connect entry and the name and class in
 * bluecove.emulator.properties (read by the EmuServer from the project folder) find it.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class ControllerStandIn implements Runnable {
    public static final String ADDRESS = "0B10000000C0";
    public static final String SERVICE = "btspp://localhost:8e1f0cf7508f4875b62cfbb67fd34812;name=Controller";

    private final StreamConnectionNotifier server;
    private StreamConnection link;
    private InputStream in;
    private OutputStream out;

    public ControllerStandIn(StreamConnectionNotifier server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("bluecove.stack") == null) {
            System.setProperty("bluecove.stack", "emulator");
        }
        if (System.getProperty("bluecove.deviceAddress") == null) {
            System.setProperty("bluecove.deviceAddress", ADDRESS);
        }
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        ControllerStandIn pad = new ControllerStandIn((StreamConnectionNotifier) Connector.open(SERVICE));
        System.out.println("controller " + local.getBluetoothAddress() + " waiting for the game");
        new Thread(pad).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            try {
                pad.command(line.trim());
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        System.exit(0);
    }

    /** Accepts the game's connection, and again after each link has ended. */
    public void run() {
        try {
            while (true) {
                StreamConnection c = this.server.acceptAndOpen();
                InputStream in = c.openInputStream();
                synchronized (this) {
                    this.link = c;
                    this.in = in;
                    this.out = c.openOutputStream();
                }
                System.out.println("connected");
                // The game sends nothing: the read ends when either side closes the link.
                try {
                    while (in.read() != -1) {
                    }
                } catch (IOException e) {
                }
                drop();
                System.out.println("link ended");
            }
        } catch (IOException e) {
            System.out.println("service closed: " + e);
        }
    }

    synchronized void command(String line) throws IOException {
        if (line.length() == 0) {
            return;
        }
        if (line.equals("drop")) {
            drop();
        } else if (this.out == null) {
            System.out.println("not connected");
        } else {
            this.out.write(frame(line));
            this.out.flush();
        }
    }

    /** Closes both streams too, or the game never sees the end of the stream. */
    private synchronized void drop() {
        try {
            if (this.out != null) {
                this.out.close();
                this.in.close();
                this.link.close();
            }
        } catch (IOException e) {
        }
        this.out = null;
    }

    /** The frame for one command: len:u8 type:u8 payload, ints big-endian. */
    public static byte[] frame(String line) throws IOException {
        String[] w = line.split("\\s+");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        if (w[0].equals("down") || w[0].equals("up")) {
            data.writeByte(5);
            data.writeByte(w[0].equals("down") ? 1 : 2);
            data.writeInt(Integer.parseInt(w[1]));
        } else if (w[0].equals("stick")) {
            data.writeByte(29);
            data.writeByte(3);
            int[] motion = {0, Integer.parseInt(w[1]), Integer.parseInt(w[2]), 0, 0, 0, (int) System.currentTimeMillis()};
            for (int i = 0; i < motion.length; i++) {
                data.writeInt(motion[i]);
            }
        } else {
            throw new IllegalArgumentException("down N, up N, stick X Y or drop: " + line);
        }
        return bytes.toByteArray();
    }
}
