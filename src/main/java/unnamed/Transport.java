/*
 * A byte connection that can be opened, read into a buffer, written, checked and closed, with a
 * Message listener and a name and address.
 */
package unnamed;

import java.io.IOException;

public interface Transport {

    public String getName();

    public String getAddress();

    public void open();

    public byte[] read(byte[] buffer) throws IOException;

    public void write(byte[] data) throws IOException;

    public boolean isConnected();

    public void close();

    public boolean isClosed();

    public void setListener(Message listener);
}
