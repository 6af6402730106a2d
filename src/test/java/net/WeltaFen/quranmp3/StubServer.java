/*
 * Serves the files under stubs/media over HTTP on the loopback port, so feeds and downloads in the
 * tests use a real socket. start runs only once per JVM. Each request is mapped to a file, given a
 * content type by its extension, and sent in two halves with a wait on the gate latch between
 * them, so a test can hold a transfer midway.
 */
package net.WeltaFen.quranmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** Serves stubs/media on http://localhost:8765/, as stubs/serve.sh does, inside the test's JVM. */
final class StubServer {
    static final String BASE = "http://localhost:8765/";
    /** A test closes it to hold back the second half of each file, as a slow server does. */
    static volatile CountDownLatch gate = new CountDownLatch(0);
    private static HttpServer server;

    private StubServer() {
    }

    /** Starts the server once; if stubs/serve.sh already serves the port, that one is used. */
    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Resolved against the working directory the tests run in.
        final Path root = Paths.get("stubs", "media").toAbsolutePath();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        } catch (BindException alreadyServed) {
            // The port is already taken, so requests go to whatever listens there; server stays
            // null, so the next call tries to bind again.
            return;
        }
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            // normalize plus the startsWith check turns paths that lead out of root, such as
            // "../x", into a 404.
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                // -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : "audio/wav");
            byte[] body = Files.readAllBytes(file);
            // The full length is announced first, so a client expects the whole file even while
            // the second half is held back.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For a 1001-byte file this writes 500 bytes now and 501 after the gate opens.
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        });
        // A cached pool lets other requests go ahead while one waits on the gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }
}
