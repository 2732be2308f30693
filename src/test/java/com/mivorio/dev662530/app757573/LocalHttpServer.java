/*
 * Starts a JDK HttpServer on a free loopback port and answers every path with 4096 zero bytes,
 * labelled text/html for paths ending in .html and audio/mpeg otherwise. Under /slow/ the handler
 * flushes the first block, counts down halfSent, then waits on resume for up to 10 seconds before
 * sending a second block, so a test can act mid-download. Stopping releases resume before shutting
 * the server down.
 */
package com.mivorio.dev662530.app757573;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves audio/mpeg, or text/html for *.html; /slow/* sends half, then waits for {@link #resume}. */
final class LocalHttpServer {
    /**
     * Incremented once per request on the server's threads, hence atomic.
     */
    final AtomicInteger hits = new AtomicInteger();
    final CountDownLatch halfSent = new CountDownLatch(1);
    final CountDownLatch resume = new CountDownLatch(1);
    private final HttpServer server;

    LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the response chunked with no Content-Length, so the client
            // cannot know the size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
                if (path.startsWith("/slow/")) {
                    out.flush();
                    halfSent.countDown();
                    // The wait is bounded so the handler ends even if nothing counts down resume;
                    // an interrupt ends the response early through the catch below.
                    resume.await(10, TimeUnit.SECONDS);
                    out.write(new byte[4096]);
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Releasing resume first frees any slow handler still waiting, so the immediate stop does
        // not leave it blocked.
        resume.countDown();
        server.stop(0);
    }
}
