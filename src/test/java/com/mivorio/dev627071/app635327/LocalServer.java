package com.mivorio.dev627071.app635327;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web that the tracks' addresses name, on 127.0.0.1:8627: files from src/test/www, else from
 * src/main/assets (the screens' sounds, as remote files).
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8627), 0);
        server.createContext("/", exchange -> {
            // getPath leaves out the query, so "/a.wav?x=1" is counted and looked up as "a.wav".
            String path = exchange.getRequestURI().getPath().substring(1);
            hits.merge(path, 1, Integer::sum);
            Path file = Paths.get("src/test/www", path);
            if (!Files.isRegularFile(file)) {
                file = Paths.get("src/main/assets", path);
            }
            // The root "/" gives an empty path and is answered 404 like a missing file.
            if (path.isEmpty() || !Files.isRegularFile(file)) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                String name = file.toString();
                // Any name that is neither .wav nor .m3u is labelled text/html, which is what the
                // cache test expects for 7.html.
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav"
                        : name.endsWith(".m3u") ? "audio/x-mpegurl" : "text/html");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** How often a path was asked for. */
    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once and releases the port.
        server.stop(0);
    }
}
