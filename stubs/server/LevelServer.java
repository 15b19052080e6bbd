/*
 * Stand-in for the game's level and score web server, which can't be had. It is not part of the
 * game: a small HTTP server (com.sun.net.httpserver, in the JDK) for trying downloaded levels and
 * the score upload on this machine.
 * - GET .../<name> answers the level file <name> from the level folder as it is (404 if missing).
 * - POST (any path) stores the body as sent, nothing decoded, as upload-<n>.bin in the upload
 *   folder and answers 200; an empty body is refused with 400.
 * Start (JDK 11+): java stubs/server/LevelServer.java [port] [level folder] [upload folder]
 * (defaults: 8080, src/main/resources/unnamed, <tmp>/blob-uploads).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LevelServer implements HttpHandler {
    private final HttpServer server;
    private final File levels;
    private final File uploads;
    private int count;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File levels = new File(args.length > 1 ? args[1] : "src/main/resources/unnamed");
        File uploads = args.length > 2 ? new File(args[2])
                : new File(System.getProperty("java.io.tmpdir"), "blob-uploads");
        LevelServer s = new LevelServer(port, levels, uploads);
        System.out.println("levels from " + levels + " on http://localhost:" + s.getPort()
                + "/<name>; score uploads to " + uploads);
    }

    /** Starts serving on the port (0: a free one). */
    public LevelServer(int port, File levels, File uploads) throws IOException {
        this.levels = levels;
        this.uploads = uploads;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        int status;
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = readAll(exchange.getRequestBody());
            status = body.length == 0 ? 400 : 200;
            if (status == 200) {
                uploads.mkdirs();
                File file;
                synchronized (this) {
                    file = new File(uploads, "upload-" + (++count) + ".bin");
                }
                OutputStream out = new FileOutputStream(file);
                out.write(body);
                out.close();
                System.out.println("stored " + body.length + " bytes in " + file);
            }
        } else {
            String path = exchange.getRequestURI().getPath();
            File file = new File(levels, path.substring(path.lastIndexOf('/') + 1));
            status = file.isFile() ? 200 : 404;
            if (status == 200) {
                answer = Files.readAllBytes(file.toPath());
            }
            System.out.println("GET " + path + " -> " + status);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            all.write(buffer, 0, n);
        }
        return all.toByteArray();
    }
}
