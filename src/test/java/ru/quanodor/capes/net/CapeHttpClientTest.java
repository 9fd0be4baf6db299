/*
 * Checks CapeHttpClient's local cache and its download limit against the local API. A first online
 * fetch stores the cape. Clients aimed at a closed port and at a server that always answers 503
 * must then get the cached bytes and content type. A later 404 from the live API must end that
 * cached copy. Each test loads its config from its own temporary directory.
 */
package ru.quanodor.capes.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.quanodor.capes.TestCapeApi;
import ru.quanodor.capes.config.CapeConfig;

class CapeHttpClientTest {
    @Test
    void cacheServesWhileTheApiFailsAndGoesOn404(@TempDir Path directory) throws Exception {
        Path served = TestCapeApi.serve("Cached", "frames.gif");
        CapeHttpClient online = new CapeHttpClient(CapeConfig.load(directory));
        // The first fetch comes from the API, not the cache.
        assertFalse(online.fetch("Cached").cached());

        int closedPort;
        // The port is bound and then released when the socket closes, so connecting to it
        // afterwards is expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // Every request gets 503 with no body, since -1 means no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            // Built from the same directory as online, whose cached copy these clients are
            // expected to read.
            CapeHttpClient unreachable = clientAt(directory, "http://127.0.0.1:" + closedPort);
            for (CapeHttpClient offline : new CapeHttpClient[] {unreachable,
                    clientAt(directory, "http://127.0.0.1:" + failing.getAddress().getPort())}) {
                CapeHttpClient.FetchResult cached = offline.fetch("Cached");
                assertTrue(cached.cached());
                assertEquals("image/gif", cached.contentType());
                // The cached bytes must equal the served file byte for byte.
                assertArrayEquals(Files.readAllBytes(served), cached.bytes());
            }

            Files.delete(served);
            // With the file gone, the API answers 404 and the result is not found.
            assertFalse(online.fetch("Cached").found());
            // After that 404, the unreachable client throws instead of serving the cape, so the
            // cached copy was dropped.
            assertThrows(IOException.class, () -> unreachable.fetch("Cached"));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void refusesDownloadsOverTheLimit(@TempDir Path directory) throws Exception {
        // A 1 MB limit, which is 1048576 bytes.
        Files.writeString(directory.resolve("quanodor-capes.properties"), "maximumDownloadMegabytes=1\n");
        // One byte over the limit, served under the name Huge.
        Files.write(TestCapeApi.FOLDER.resolve("Huge.png"), new byte[1024 * 1024 + 1]);
        CapeHttpClient client = new CapeHttpClient(CapeConfig.load(directory));
        assertThrows(IOException.class, () -> client.fetch("Huge"));
    }

    private static CapeHttpClient clientAt(Path directory, String apiBase) {
        // The override is read when the config loads, so it must be set before load. The finally
        // block restores the shared base for the other tests.
        System.setProperty("quanodor.capes.apiBase", apiBase);
        try {
            return new CapeHttpClient(CapeConfig.load(directory));
        } finally {
            System.setProperty("quanodor.capes.apiBase", TestCapeApi.BASE);
        }
    }
}
