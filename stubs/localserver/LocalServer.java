/*
 * Stand-in for the remote servers the app's tracks name: a live-stream server with its one-line
 * status page, and a web host for remote audio files. It serves local data on this machine:
 *   GET /7.html          the status page, data/7.html
 *   GET /stream          a live stream: data/stream.wav sent over and over until the client leaves
 *   GET /files/NAME      the file data/files/NAME
 * Start it with: java stubs/localserver/LocalServer.java [port] [data folder]
 * (port 8000 and stubs/localserver/data by default); tests start it in-process.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LocalServer {
    public static final int DEFAULT_PORT = 8000;

    private final HttpServer server;
    private final File dataDir;

    public LocalServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, new File(dataDir, "7.html"), "text/html");
            } else if (path.equals("/stream")) {
                stream(exchange, new File(dataDir, "stream.wav"));
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                File file = new File(dataDir, path.substring(1));
                send(exchange, file, contentType(file.getName()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, File file, String contentType) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Sends the file again and again, with no length, as a live stream does; it ends when the
     * client closes the connection.
     */
    private static void stream(HttpExchange exchange, File file) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(body);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/localserver/data");
        new LocalServer(port, dataDir).start();
        System.out.println("Serving " + dataDir + " on http://localhost:" + port + "/");
    }
}
