/*
 * Loads the cape settings from a properties file in the given directory and writes the resolved
 * values back to it. The API base is taken from a system property, then an environment variable,
 * then the file entry, then a built-in default. Each numeric setting is clamped into a fixed
 * range. Unparseable values fall back to defaults instead of failing the load. The resulting
 * record also builds per-user cape URIs against the chosen base.
 */
package ru.quanodor.capes.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.Properties;

import ru.quanodor.capes.Constants;

public record CapeConfig(URI apiBaseUri, Duration refreshInterval, Duration negativeRefreshInterval,
                         Duration requestTimeout, int maximumDownloadBytes, Path cacheDirectory) {
    private static final String DEFAULT_API_BASE = "http://192.168.1.123:8000";
    private static final String FILE_NAME = "quanodor-capes.properties";

    /**
     * I/O problems do not throw here: a read failure is logged and loading continues with an empty
     * property set, so every value falls back to its default.
     */
    public static CapeConfig load(Path configDirectory) {
        Properties properties = new Properties();
        Path file = configDirectory.resolve(FILE_NAME);

        try {
            Files.createDirectories(configDirectory);
            if (Files.isRegularFile(file)) {
                try (InputStream input = Files.newInputStream(file)) {
                    properties.load(input);
                }
            }
        } catch (IOException exception) {
            Constants.LOGGER.log(System.Logger.Level.WARNING, "Could not read cape configuration.", exception);
        }

        // Blank candidates are skipped and the winner is trimmed, so an empty environment variable
        // does not hide the file entry.
        String configuredBase = firstNonBlank(
                System.getProperty("quanodor.capes.apiBase"),
                System.getenv("QUANODOR_CAPES_API"),
                properties.getProperty("apiBaseUrl"),
                DEFAULT_API_BASE
        );

        URI apiBase = normalizeHttpUri(configuredBase);
        // Example: refreshSeconds=10 clamps to 30, refreshSeconds=abc falls back to 120, and a
        // missing key also falls back to 120 because parsing null throws.
        int refreshSeconds = boundedInt(properties.getProperty("refreshSeconds"), 120, 30, 3600);
        int negativeRefreshSeconds = boundedInt(properties.getProperty("negativeRefreshSeconds"), 45, 15, 600);
        int timeoutSeconds = boundedInt(properties.getProperty("requestTimeoutSeconds"), 8, 2, 30);
        int maximumMegabytes = boundedInt(properties.getProperty("maximumDownloadMegabytes"), 16, 1, 64);
        Path cache = configDirectory.resolve("quanodor-capes-cache").toAbsolutePath().normalize();

        // The resolved values are written back, including a base taken from the system property or
        // environment. The file then reflects what is in effect and gains any missing keys.
        properties.setProperty("apiBaseUrl", apiBase.toString());
        properties.setProperty("refreshSeconds", Integer.toString(refreshSeconds));
        properties.setProperty("negativeRefreshSeconds", Integer.toString(negativeRefreshSeconds));
        properties.setProperty("requestTimeoutSeconds", Integer.toString(timeoutSeconds));
        properties.setProperty("maximumDownloadMegabytes", Integer.toString(maximumMegabytes));

        writeIfChanged(file, properties);
        // Megabytes become bytes here; the 64 MB ceiling gives 67,108,864, well inside int range.
        return new CapeConfig(
                apiBase,
                Duration.ofSeconds(refreshSeconds),
                Duration.ofSeconds(negativeRefreshSeconds),
                Duration.ofSeconds(timeoutSeconds),
                maximumMegabytes * 1024 * 1024,
                cache
        );
    }

    /**
     * The path starts with a slash, so resolve replaces any path on the base. A base of
     * host/prefix still yields host/api/cloaks/animated/name.
     */
    public URI animatedCapeUri(String encodedUsername) {
        return apiBaseUri.resolve("/api/cloaks/animated/" + encodedUsername);
    }

    private static URI normalizeHttpUri(String value) {
        String normalized = value == null ? DEFAULT_API_BASE : value.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        URI uri;
        try {
            uri = URI.create(normalized);
        } catch (IllegalArgumentException exception) {
            uri = URI.create(DEFAULT_API_BASE);
        }

        // A value without an http or https scheme, such as a bare host name, is replaced by the
        // default base.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return URI.create(DEFAULT_API_BASE);
        }
        return uri;
    }

    /**
     * Catching RuntimeException covers NumberFormatException, including the null case.
     * Out-of-range numbers are clamped rather than rejected.
     */
    private static int boundedInt(String raw, int fallback, int minimum, int maximum) {
        try {
            return Math.clamp(Integer.parseInt(raw), minimum, maximum);
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return DEFAULT_API_BASE;
    }

    /**
     * Parsed properties are compared rather than bytes. This avoids rewriting the file, and its
     * stored timestamp comment, on every load when nothing changed.
     */
    private static void writeIfChanged(Path file, Properties properties) {
        Properties existing = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream input = Files.newInputStream(file)) {
                existing.load(input);
            } catch (IOException ignored) {
                // Rewrite malformed files.
            }
        }
        if (existing.equals(properties)) {
            return;
        }

        // Writing to a sibling .tmp file and then moving it over the target keeps the old file
        // intact if writing fails. If an atomic move is refused, a plain replacing move is tried.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, Constants.MOD_NAME);
            }
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicMoveFailed) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            Constants.LOGGER.log(System.Logger.Level.WARNING, "Could not write cape configuration.", exception);
        }
    }
}
