package unnamed;

import com.hardwire.blob.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP requests of the menus, each on its own thread: downloading a level (type 1) and uploading
 * the score blob (type 0). The result is reported to the menu: a downloaded level goes to
 * GameMenu.writeLevel (page 63 or 62) or a failure to mode 62; an upload ends in mode 35 (sent) or
 * 34 (failed).
 */
public class SaveManager implements Runnable {
    /**
     * The JAD property holding the score upload address, used when upload is given no address.
     */
    private static final String UPLOAD_PROPERTY = "score-upload-url";

    private final Main main;
    private String address;
    private byte[] data;
    private byte type;

    public SaveManager(Main main) {
        this.main = main;
    }

    /**
     * Fetches the level at the address. Its name is the text after the last '/'.
     */
    public void download(String address, byte type) {
        this.address = address;
        this.data = null;
        this.type = type;
        new Thread(this).start();
    }

    /**
     * Posts data to the address, or to the JAD's score-upload-url when the address is null.
     */
    public void upload(String url, byte[] data, byte type) {
        this.address = url != null ? url : this.main.getAppProperty(UPLOAD_PROPERTY);
        this.data = data;
        this.type = type;
        new Thread(this).start();
    }

    public void run() {
        if (this.type == 1) {
            byte[] level = request(this.address, null);
            if (level == null) {
                this.main.menu.setMode((byte) 62);
            } else {
                this.main.menu.writeLevel(this.address.substring(this.address.lastIndexOf('/') + 1), level);
            }
        } else {
            this.main.menu.setMode(request(this.address, this.data) != null ? (byte) 35 : (byte) 34);
        }
    }

    /**
     * A GET without body, a POST with it. Returns the response body, or null when the address is
     * missing, the request fails or the server does not answer 200.
     */
    private byte[] request(String url, byte[] body) {
        if (url == null) {
            return null;
        }
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (body != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) != -1) {
                received.write(buffer, 0, n);
            }
            in.close();
            return received.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
