/*
 * Serves fixed HTTP answers on a free loopback port and records every request URI, in arrival
 * order, in requests. The handler chooses the Content-Type by path prefix, and every 200 answer
 * carries the same short body. The handler runs on the server's own threads while tests read
 * requests, which is why requests is a copy-on-write list.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The web's part for tests: a small HTTP server on the loopback address. /video answers as an MP4,
 * /hls as an HLS playlist, /redirect with a redirect to /moved.m3u8, anything else as a page. It
 * keeps the paths it was asked for.
 */
public class LocalServer implements AutoCloseable {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            requests.add(path);
            // The match is on the prefix only: "/video/a.mp4" and "/videox" both get video/mp4,
            // and "/hls/x" gets the HLS type. Every other path gets text/html.
            String type = path.startsWith("/video") ? "video/mp4" : path.startsWith("/hls") ? "application/vnd.apple.mpegurl" : "text/html";
            if (path.startsWith("/redirect")) {
                exchange.getResponseHeaders().add("Location", url("/moved.m3u8"));
                // A length of -1 tells HttpServer to send no body, so a client gets only the
                // status and the Location header.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // Every 200 answer has this body, whatever Content-Type it is labelled with.
                byte[] body = "#EXTM3U\n".getBytes();
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
