package pl.sylafen.satview;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the image host on localhost:8642 (the port the config names), serving a temp
 * folder. A folder answers with a listing of links to its files, a file with its bytes.
 */
public class ImageHost implements AutoCloseable {
    public final File root;
    /**
     * Copy-on-write, because the server thread appends while the test thread reads and streams the
     * list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ImageHost() throws IOException {
        root = Files.createTempDirectory("imagehost").toFile();
        // Binds a fixed port, so while one instance is open a second create throws an IOException.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The request path is resolved against root, so "/eu/visual/" maps to root/eu/visual.
            File f = new File(root, exchange.getRequestURI().getPath());
            byte[] body;
            if (f.isDirectory()) {
                StringBuilder listing = new StringBuilder("<html><body><ul>\n");
                String[] names = f.list();
                // f.list has no defined order; sorting gives a stable, name-ordered listing.
                Arrays.sort(names);
                for (String name : names) listing.append("<li><a href=\"").append(name).append("\">").append(name).append("</a></li>\n");
                body = listing.append("</ul></body></html>\n").toString().getBytes();
            } else if (f.isFile()) {
                body = Files.readAllBytes(f.toPath());
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public File put(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        // Creates missing parent folders, so a nested path works in an empty root.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, freeing the port for the next test.
        server.stop(0);
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root.toPath())) {
            // Reverse path order visits children before their folders, so each folder is already
            // empty when it is deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
