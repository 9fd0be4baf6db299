/*
 * Writes a properties file with a non-HTTP base URL, out-of-range values and an unparsable value,
 * and loads it with the API override cleared. It then checks that each value falls back to its
 * default or is clamped, and that a clamped value is written back to the file.
 */
package ru.quanodor.capes.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.quanodor.capes.TestCapeApi;

class CapeConfigTest {
    private static final String OVERRIDE = "quanodor.capes.apiBase";

    @Test
    void badValuesFallBackOrAreClampedAndRewritten(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("quanodor-capes.properties");
        Files.writeString(file, "apiBaseUrl=ftp://capes\nrefreshSeconds=5\nnegativeRefreshSeconds=soon\n"
                + "requestTimeoutSeconds=99\nmaximumDownloadMegabytes=0\n");
        // Without the override, the base comes from the file. The finally block restores
        // TestCapeApi.BASE so that later tests in the same JVM still reach the local API.
        System.clearProperty(OVERRIDE);
        try {
            CapeConfig config = CapeConfig.load(directory);
            // The ftp scheme is rejected, so the default base is used.
            assertEquals("http://192.168.1.123:8000", config.apiBaseUri().toString());
            // 5 seconds is raised to the 30-second minimum.
            assertEquals(Duration.ofSeconds(30), config.refreshInterval());
            // "soon" does not parse, so the 45-second default applies.
            assertEquals(Duration.ofSeconds(45), config.negativeRefreshInterval());
            // 99 seconds is lowered to 30.
            assertEquals(Duration.ofSeconds(30), config.requestTimeout());
            // 0 megabytes is raised to 1, which is 1048576 bytes.
            assertEquals(1024 * 1024, config.maximumDownloadBytes());
            assertTrue(Files.readString(file).contains("refreshSeconds=30"));
        } finally {
            System.setProperty(OVERRIDE, TestCapeApi.BASE);
        }
    }
}
