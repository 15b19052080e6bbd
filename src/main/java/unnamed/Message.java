package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Worker of one {@link ChannelHub} connection. It opens the Transport on its own thread, then
 * reads the controller's frames and fires them on the hub until the link ends.
 * <p>
 * Not a Thread subclass: {@link #join()} returns when the connect phase is over (the hub judges
 * the result with getError and isOk), and {@link #isAlive()} stays true while the link is up.
 * <p>
 * Frame, as read by the Transport: len:u8 type:u8 payload[len-1]; values are big-endian int32.
 * Type 1 button down (code), 2 button up (code), 3 motion (code, x, y, dx, dy, pressure,
 * timestamp; x and y from -127 to 127), 4 four ints, 5 controller info (opaque bytes). Other
 * types are skipped.
 */
final class Message implements Runnable {
    private final ChannelHub hub;
    private final Transport transport;
    private final Thread thread;

    private boolean connected = false;
    private volatile boolean running = false;
    private volatile boolean stopped = false;
    private volatile Throwable error = null;
    private volatile boolean ok = false;

    Message(ChannelHub hub, Transport transport) {
        this.hub = hub;
        this.transport = transport;
        this.thread = new Thread(this);
    }

    void start() {
        this.thread.start();
    }

    /**
     * Waits until the transport is open or has failed to open.
     */
    synchronized void join() throws InterruptedException {
        while (!this.connected)
            wait();
    }

    /**
     * Waits at most millis for the worker to end.
     */
    void join(long millis) throws InterruptedException {
        this.thread.join(millis);
    }

    /**
     * Ends the link: closing the transport unblocks a pending read.
     */
    void interrupt() {
        this.stopped = true;
        this.transport.close();
        this.thread.interrupt();
    }

    /**
     * True from a successful open until the link has ended.
     */
    boolean isAlive() {
        return this.running;
    }

    Throwable getError() {
        return this.error;
    }

    boolean isOk() {
        return this.ok;
    }

    public void run() {
        try {
            this.transport.open();
            this.transport.setListener(this);
            this.running = true;
            this.ok = true;
        } catch (Throwable t) {
            this.error = t;
        } finally {
            synchronized (this) {
                this.connected = true;
                notifyAll();
            }
        }
        if (!this.ok) {
            this.transport.close();
            return;
        }
        try {
            byte[] buffer = new byte[256];
            // Each read hands one frame to received(); null is the end of the stream.
            while (!this.stopped && this.transport.read(buffer) != null) {
            }
        } catch (IOException e) {
        } finally {
            this.transport.close();
            this.running = false;
            this.hub.fireFinished();
        }
    }

    /**
     * Called by the Transport with each frame it reads (length byte first, then the type).
     */
    void received(byte[] frame) throws IOException {
        int length = frame[0] & 0xff;
        if (length == 0)
            return;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, 2, length - 1));
        switch (frame[1]) {
            case 1:
                this.hub.fireButtonPressed(in.readInt());
                break;
            case 2:
                this.hub.fireButtonReleased(in.readInt());
                break;
            case 3:
                this.hub.fireMotion(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                        in.readInt(), in.readInt(), in.readInt());
                break;
            case 4:
                this.hub.fireGesture(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                break;
            case 5: {
                byte[] data = new byte[length - 1];
                System.arraycopy(frame, 2, data, 0, data.length);
                TableInfo info = new TableInfo(data);
                this.hub.setState(info);
                this.hub.fireStateChanged(info);
                break;
            }
        }
    }
}
