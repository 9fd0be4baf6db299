/*
 * Fetches a player's animated cape from the configured API and mirrors each successful download
 * into an on-disk cache keyed by a hash of the lower-cased username. fetch sends one GET request.
 * A transport failure, or a status that is neither 2xx nor 404, falls back to the cached copy when
 * one exists. A 404 deletes the cache entry and reports not found. A 2xx body is read up to the
 * size cap, typed from its header or magic bytes, cached and returned. Each cache entry is two
 * files, the image bytes and their content type, both written through temporary files.
 */
package ru.quanodor.capes.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;

import ru.quanodor.capes.Constants;
import ru.quanodor.capes.config.CapeConfig;

public final class CapeHttpClient {
    private final CapeConfig config;
    private final HttpClient client;

    public CapeHttpClient(CapeConfig config) {
        this.config = config;
        // The same timeout bounds both connecting and each whole request. NORMAL redirect handling
        // follows redirects except from https to http.
        this.client = HttpClient.newBuilder()
                .connectTimeout(config.requestTimeout())
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Throws only when the server cannot be used and no cached copy exists. An
     * InterruptedException from send propagates without any cache lookup.
     */
    public FetchResult fetch(String username) throws IOException, InterruptedException {
        // URLEncoder produces form encoding with + for spaces, and replacing it with %20 makes a
        // valid path segment. For example, "a b" becomes "a%20b".
        String encodedUsername = URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20");
        URI uri = config.animatedCapeUri(encodedUsername);

        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(config.requestTimeout())
                .header("Accept", "image/gif,image/webp,image/*;q=0.8")
                .header("User-Agent", "QuanoDor-Animated-Capes/" + Constants.VERSION)
                .GET()
                .build();

        HttpResponse<InputStream> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException exception) {
            Optional<FetchResult> cached = readCache(username);
            if (cached.isPresent()) {
                Constants.LOGGER.log(System.Logger.Level.WARNING, "Cape server is unavailable; using cached animation for " + username + ".");
                return cached.get();
            }
            throw exception;
        }

        // Try-with-resources closes the body on every branch, including the early 404 and error
        // returns.
        try (InputStream body = response.body()) {
            // A 404 is taken as final. The cache entry is removed so a cape deleted on the server
            // is not served later during an outage.
            if (response.statusCode() == 404) {
                removeCache(username);
                return FetchResult.notFound();
            }

            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                Optional<FetchResult> cached = readCache(username);
                if (cached.isPresent()) {
                    return cached.get();
                }
                throw new IOException("Cape API returned HTTP " + response.statusCode() + '.');
            }

            // An oversized body throws an IOException that is not caught here, so it does not fall
            // back to the cache.
            byte[] bytes = readLimited(body, config.maximumDownloadBytes());
            // Parameters are dropped and the type is lower-cased, so "Image/GIF; x=1" becomes
            // "image/gif". Byte sniffing is used only when the header is absent.
            String contentType = response.headers().firstValue("Content-Type")
                    .map(value -> value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))
                    .orElseGet(() -> detectContentType(bytes));
            FetchResult result = FetchResult.found(bytes, contentType, false);
            // Cache write failures are logged inside writeCache and do not change the returned
            // result.
            writeCache(username, result);
            return result;
        }
    }

    /**
     * The total is checked before each chunk is kept, so no more than maximumBytes are stored. The
     * initial buffer is capped at 64 KiB rather than the full limit. With a 1 MiB cap, a
     * 1,048,577-byte body fails on the chunk that crosses the limit.
     */
    private byte[] readLimited(InputStream input, int maximumBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximumBytes, 64 * 1024));
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > maximumBytes) {
                throw new IOException("Animated cape exceeds " + maximumBytes + " bytes.");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Empty or over-cap cached files are ignored rather than served. A missing .mime file falls
     * back to sniffing the bytes, and any read error yields empty.
     */
    private Optional<FetchResult> readCache(String username) {
        Path data = cacheDataPath(username);
        Path mime = cacheMimePath(username);
        if (!Files.isRegularFile(data)) {
            return Optional.empty();
        }

        try {
            byte[] bytes = Files.readAllBytes(data);
            if (bytes.length == 0 || bytes.length > config.maximumDownloadBytes()) {
                return Optional.empty();
            }
            String contentType = Files.isRegularFile(mime)
                    ? Files.readString(mime, StandardCharsets.UTF_8).trim()
                    : detectContentType(bytes);
            return Optional.of(FetchResult.found(bytes, contentType, true));
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    private void writeCache(String username, FetchResult result) {
        Path data = cacheDataPath(username);
        Path mime = cacheMimePath(username);
        Path temporaryData = data.resolveSibling(data.getFileName() + ".tmp");
        Path temporaryMime = mime.resolveSibling(mime.getFileName() + ".tmp");
        try {
            // Both files are fully written to temporaries before either is moved into place, data
            // first and then type.
            Files.createDirectories(config.cacheDirectory());
            Files.write(temporaryData, result.bytes());
            Files.writeString(temporaryMime, result.contentType(), StandardCharsets.UTF_8);
            moveReplacing(temporaryData, data);
            moveReplacing(temporaryMime, mime);
        } catch (IOException exception) {
            Constants.LOGGER.log(System.Logger.Level.WARNING, "Could not cache cape for " + username + '.', exception);
        }
    }

    private void removeCache(String username) {
        try {
            Files.deleteIfExists(cacheDataPath(username));
            Files.deleteIfExists(cacheMimePath(username));
        } catch (IOException exception) {
            Constants.LOGGER.log(System.Logger.Level.WARNING, "Could not clear cape cache for " + username + '.', exception);
        }
    }

    private Path cacheDataPath(String username) {
        return config.cacheDirectory().resolve(cacheKey(username) + ".cape");
    }

    private Path cacheMimePath(String username) {
        return config.cacheDirectory().resolve(cacheKey(username) + ".mime");
    }

    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailed) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Lower-casing before hashing makes "Steve" and "steve" share one entry. The hex SHA-256 gives
     * a 64-character file name with no path separators. The hashCode fallback runs only if SHA-256
     * is unavailable.
     */
    private static String cacheKey(String username) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(username.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            return Integer.toUnsignedString(username.toLowerCase(Locale.ROOT).hashCode(), 16);
        }
    }

    /**
     * Matches "GIF" at offset 0, or "RIFF" at 0 with "WEBP" at 8. Anything else is reported as a
     * generic binary type.
     */
    private static String detectContentType(byte[] bytes) {
        if (bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    /**
     * found is false only through notFound, which carries an empty array and an empty type. cached
     * marks results read from disk rather than the network.
     */
    public record FetchResult(boolean found, byte[] bytes, String contentType, boolean cached) {
        public static FetchResult found(byte[] bytes, String contentType, boolean cached) {
            return new FetchResult(true, bytes, contentType, cached);
        }

        public static FetchResult notFound() {
            return new FetchResult(false, new byte[0], "", false);
        }
    }
}
