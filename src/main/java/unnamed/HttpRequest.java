package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Transport over a stream connection to a controller, named by a btspp:// URL (not HTTP, despite
 * the name). Its address is that URL, so a stored one can be opened again.
 * <p>
 * read returns one frame as sent: a length byte, then that many bytes. The frame is also handed to
 * the listener.
 */
final class HttpRequest implements Transport {
    private final String name;
    private final String url;
    private boolean keepAlive = false;

    private StreamConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    private volatile boolean closed = false;
    private Message listener = null;

    HttpRequest(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * With keep-alive the link never times out while the controller is idle.
     */
    final void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public final String getName() {
        return this.name;
    }

    public final String getAddress() {
        return this.url;
    }

    public final void open() {
        try {
            this.connection = (StreamConnection) Connector.open(this.url, Connector.READ_WRITE, !this.keepAlive);
            this.input = new BufferedByteInput(this.connection.openInputStream());
            this.output = this.connection.openOutputStream();
            this.closed = false;
        } catch (IOException ex) {
            // The checked IOException is rethrown unwrapped and unchecked, as ServiceLocator does.
            throw HttpRequest.<RuntimeException>sneakyThrow(ex);
        }
    }

    /**
     * Returns the next frame, length byte first, or null at the end of the stream. The frame is
     * read into buffer when it fits, else into a new array.
     */
    public final byte[] read(byte[] buffer) throws IOException {
        int length = this.input.read();
        if (length < 0)
            return null;
        byte[] frame = (buffer != null && buffer.length > length) ? buffer : new byte[length + 1];
        frame[0] = (byte) length;
        for (int i = 1; i <= length; i++) {
            int b = this.input.read();
            if (b < 0)
                throw new EOFException();
            frame[i] = (byte) b;
        }
        if (this.listener != null)
            this.listener.received(frame);
        return frame;
    }

    public final void write(byte[] data) throws IOException {
        this.output.write(data);
        this.output.flush();
    }

    public final boolean isConnected() {
        return this.connection != null && !this.closed;
    }

    public final void close() {
        this.closed = true;
        try {
            if (this.input != null)
                this.input.close();
            if (this.output != null)
                this.output.close();
            if (this.connection != null)
                this.connection.close();
        } catch (IOException ex) {
        }
    }

    public final boolean isClosed() {
        return this.closed;
    }

    public final void setListener(Message listener) {
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
