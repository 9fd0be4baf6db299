/*
 * Keeps one State per lower-cased username and gives the render thread a ResourceLocation for the
 * current animation frame, while a two-thread daemon pool refreshes images. textureFor is the
 * entry point: it creates or reuses the entry, queues a refresh once nextRefresh has passed, and
 * uploads the chosen frame into a per-player DynamicTexture. refresh fetches over HTTP, falls back
 * to the on-disk cache on failure, decodes with CapeAnimation and sets the next refresh time.
 * Worker threads write only the volatile and atomic State fields; texture fields are changed only
 * through textureFor.
 */
package ru.quanodor.capes.legacy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.ResourceLocation;

/**
 * Asynchronously downloads and caches animated cape textures.
 */
final class CapeService {
    private static final Logger LOG = Logger.getLogger("QuanoDorCapes");
    private static final CapeService INSTANCE = new CapeService();
    /**
     * Checked after each insertion. Past this count, trimStates evicts the entry with the oldest
     * lastAccess.
     */
    private static final int MAX_PLAYERS = 128;
    /**
     * 16,777,216 bytes. This limits both downloaded bodies and cached files read back.
     */
    private static final int MAX_DOWNLOAD_BYTES = 16 * 1024 * 1024;

    private final Map<String, State> states = new ConcurrentHashMap<String, State>();
    private final ExecutorService workers;
    private final Path cacheDirectory;
    private final String apiBaseUrl;
    private final long refreshMillis;
    private final long negativeRefreshMillis;
    private final int timeoutMillis;

    /**
     * Runs once, when the class is first used. Read or write failures are only logged, and
     * defaults then apply.
     */
    private CapeService() {
        Path configDirectory = Minecraft.func_71410_x().field_71412_D.toPath().resolve("config");
        Path configFile = configDirectory.resolve("quanodor-capes.properties");
        cacheDirectory = configDirectory.resolve("quanodor-capes-cache");
        Properties properties = new Properties();
        try {
            Files.createDirectories(configDirectory);
            if (Files.isRegularFile(configFile)) {
                InputStream input = Files.newInputStream(configFile);
                try {
                    properties.load(input);
                } finally {
                    input.close();
                }
            }
        } catch (IOException exception) {
            LOG.log(Level.WARNING, "Could not read cape configuration.", exception);
        }

        ThreadFactory threadFactory = new ThreadFactory() {
            private int sequence;

            @Override
            public synchronized Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "QuanoDor-Cape-" + ++sequence);
                // Daemon threads do not keep the JVM alive on exit.
                thread.setDaemon(true);
                return thread;
            }
        };
        workers = Executors.newFixedThreadPool(2, threadFactory);

        // Precedence: system property, then environment variable, then properties file, then the
        // default. Values are trimmed.
        String base = firstNonEmpty(
                System.getProperty("quanodor.capes.apiBase"),
                System.getenv("QUANODOR_CAPES_API"),
                properties.getProperty("apiBaseUrl"),
                "https://capes.example");
        if (base.equals("http://192.168.1.123:8000")) {
            base = "https://capes.example";
        }
        // Any value without an http or https scheme falls back to the default.
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://capes.example";
        }
        // Trailing slashes are stripped because fetch appends a path that starts with its own
        // slash.
        apiBaseUrl = base.replaceAll("/+$", "");
        // "5" is raised to the minimum of 30 seconds, giving 30000 ms. A missing key makes
        // parseInt throw, so the 120 fallback applies.
        refreshMillis = boundedInt(properties.getProperty("refreshSeconds"), 120, 30, 3600) * 1000L;
        negativeRefreshMillis = boundedInt(properties.getProperty("negativeRefreshSeconds"), 45, 15, 600) * 1000L;
        timeoutMillis = boundedInt(properties.getProperty("requestTimeoutSeconds"), 8, 2, 30) * 1000;

        // The file is written only when absent, so an existing file is never overwritten.
        if (!Files.isRegularFile(configFile)) {
            properties.setProperty("apiBaseUrl", apiBaseUrl);
            properties.setProperty("refreshSeconds", Long.toString(refreshMillis / 1000L));
            properties.setProperty("negativeRefreshSeconds", Long.toString(negativeRefreshMillis / 1000L));
            properties.setProperty("requestTimeoutSeconds", Integer.toString(timeoutMillis / 1000));
            try {
                Files.createDirectories(configDirectory);
                OutputStream output = Files.newOutputStream(configFile);
                try {
                    properties.store(output, "QuanoDor Animated Capes for Minecraft 1.7.10");
                } finally {
                    output.close();
                }
            } catch (IOException exception) {
                LOG.log(Level.WARNING, "Could not create cape configuration.", exception);
            }
        }
        LOG.info("Animated cape API: " + apiBaseUrl);
    }

    static CapeService instance() {
        return INSTANCE;
    }

    /**
     * Never blocks on the network. It returns null for invalid names or while no animation is
     * loaded.
     */
    ResourceLocation textureFor(String username) {
        // Only 1–16 letters, digits or underscores are accepted. Any other name returns null
        // before any State is created.
        if (username == null || !username.matches("[A-Za-z0-9_]{1,16}")) {
            return null;
        }

        String key = username.toLowerCase(Locale.ROOT);
        State state = states.get(key);
        if (state == null) {
            State fresh = new State(username);
            // putIfAbsent makes concurrent first calls end up with the same State.
            State previous = states.putIfAbsent(key, fresh);
            state = previous == null ? fresh : previous;
        }
        state.lastAccess = System.currentTimeMillis();
        trimStates();

        // A new State has nextRefresh 0, so its first call always queues a refresh. compareAndSet
        // lets only one caller queue while one is pending.
        if (state.lastAccess >= state.nextRefresh && state.loading.compareAndSet(false, true)) {
            final State queued = state;
            // Long.MAX_VALUE keeps the time check false until refresh sets a real time.
            queued.nextRefresh = Long.MAX_VALUE;
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    refresh(queued);
                }
            });
        }

        CapeAnimation animation = state.animation;
        // Animation is null before the first load or after a 404. Any registered texture is
        // released so vanilla's cape shows.
        if (animation == null) {
            release(state);
            return null;
        }
        // The frame comes from the wall clock, so it advances with time, not with render calls.
        int frameIndex = animation.frameIndex(System.currentTimeMillis());
        // A re-upload happens only when the texture is missing, the animation was replaced, or the
        // frame changed.
        if (state.texture == null
                || state.uploadedAnimation != animation
                || state.uploadedFrame != frameIndex) {
            upload(state, animation, frameIndex);
        }
        return state.location;
    }

    /**
     * Runs on a worker thread. A 404 clears the animation and waits negativeRefreshMillis, and a
     * success waits refreshMillis. On an exception the old animation is kept and the retry also
     * uses negativeRefreshMillis.
     */
    private void refresh(State state) {
        try {
            byte[] image = fetch(state.username);
            state.animation = image == null ? null : CapeAnimation.decode(image);
            state.nextRefresh = System.currentTimeMillis()
                    + (image == null ? negativeRefreshMillis : refreshMillis);
        } catch (IOException | RuntimeException exception) {
            state.nextRefresh = System.currentTimeMillis() + negativeRefreshMillis;
            LOG.log(Level.WARNING, "Could not load cape for " + state.username
                    + ": " + exception.getMessage());
        } finally {
            // Resetting loading lets the next due call queue another refresh.
            state.loading.set(false);
        }
    }

    private byte[] fetch(String username) throws IOException {
        // The name already matches the regex, so encoding leaves it unchanged.
        URL url = new URL(apiBaseUrl + "/api/cloaks/animated/"
                + URLEncoder.encode(username, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        connection.setRequestProperty("Accept", "image/gif,image/*;q=0.8");
        connection.setRequestProperty("User-Agent", "QuanoDor-Animated-Capes/1.0.0 (Minecraft 1.7.10)");
        try {
            int status = connection.getResponseCode();
            // A 404 deletes any cached copy, so a removed cape is not served from disk later.
            if (status == 404) {
                Files.deleteIfExists(cachePath(username));
                return null;
            }
            if (status != 200) {
                return cachedOrThrow(username, new IOException("Cape API returned HTTP " + status));
            }
            InputStream input = connection.getInputStream();
            byte[] bytes;
            try {
                bytes = readLimited(input);
            } finally {
                input.close();
            }
            cache(username, bytes);
            return bytes;
        } catch (IOException exception) {
            // This also catches the size-limit error from readLimited and falls back to the cache.
            return cachedOrThrow(username, exception);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the cached bytes if a regular file within the size limit exists. Otherwise it
     * rethrows the failure it was given.
     */
    private byte[] cachedOrThrow(String username, IOException failure) throws IOException {
        Path path = cachePath(username);
        if (Files.isRegularFile(path) && Files.size(path) <= MAX_DOWNLOAD_BYTES) {
            return Files.readAllBytes(path);
        }
        throw failure;
    }

    /**
     * The total is checked before each write, so more than MAX_DOWNLOAD_BYTES is never buffered.
     */
    private static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int size;
        while ((size = input.read(buffer)) != -1) {
            total += size;
            if (total > MAX_DOWNLOAD_BYTES) {
                throw new IOException("Cape image exceeds 16 MB.");
            }
            output.write(buffer, 0, size);
        }
        return output.toByteArray();
    }

    /**
     * Writing a temporary file and then moving it replaces the target in one step rather than
     * writing in place. Failure is logged only, and the downloaded bytes are still used.
     */
    private void cache(String username, byte[] bytes) {
        Path target = cachePath(username);
        Path temporary = target.resolveSibling(target.getFileName().toString() + ".tmp");
        try {
            Files.createDirectories(cacheDirectory);
            Files.write(temporary, bytes);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            LOG.log(Level.FINE, "Could not cache cape image.", exception);
        }
    }

    /**
     * Lower-casing lets case variants share one file, named with 64 hex digits plus ".cape".
     */
    private Path cachePath(String username) {
        return cacheDirectory.resolve(sha256(username.toLowerCase(Locale.ROOT)) + ".cape");
    }

    /**
     * Each digest byte becomes two lowercase hex digits, high nibble first; byte 0x3C gives "3c".
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte part : bytes) {
                result.append(Character.forDigit((part >>> 4) & 15, 16));
                result.append(Character.forDigit(part & 15, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Clamps into [min, max]. Unparseable or null input returns the fallback, which is not
     * clamped.
     */
    private static int boundedInt(String raw, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(raw)));
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "https://capes.example";
    }

    /**
     * Recreates the texture if the animation size changed. It then copies width × height pixels of
     * the frame into the texture's array and calls func_110564_a.
     */
    private static void upload(State state, CapeAnimation animation, int frameIndex) {
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        if (state.texture != null
                && (state.width != animation.width || state.height != animation.height)) {
            release(state);
        }
        if (state.texture == null) {
            state.texture = new DynamicTexture(animation.width, animation.height);
            state.location = textures.func_110578_a("quanodor_cape_" + state.username,
                    state.texture);
            state.width = animation.width;
            state.height = animation.height;
        }
        System.arraycopy(animation.frames[frameIndex].pixels, 0,
                state.texture.func_110565_c(), 0, animation.width * animation.height);
        state.texture.func_110564_a();
        state.uploadedAnimation = animation;
        state.uploadedFrame = frameIndex;
    }

    /**
     * Deletes the registered texture if any and resets every upload field, so the next upload
     * registers afresh.
     */
    private static void release(State state) {
        if (state.location != null) {
            Minecraft.func_71410_x().func_110434_K().func_147645_c(state.location);
        }
        state.location = null;
        state.texture = null;
        state.width = 0;
        state.height = 0;
        state.uploadedAnimation = null;
        state.uploadedFrame = -1;
    }

    /**
     * Returns at once under the limit. Otherwise a linear scan finds the least recently accessed
     * entry. remove(key, value) evicts it only if that key still maps to the same State.
     */
    private void trimStates() {
        if (states.size() <= MAX_PLAYERS) {
            return;
        }
        String oldestKey = null;
        State oldest = null;
        for (Map.Entry<String, State> entry : states.entrySet()) {
            if (oldest == null || entry.getValue().lastAccess < oldest.lastAccess) {
                oldestKey = entry.getKey();
                oldest = entry.getValue();
            }
        }
        if (oldest != null && states.remove(oldestKey, oldest)) {
            release(oldest);
        }
    }

    /**
     * Shared by the render and worker threads: worker-written fields are volatile or atomic, and
     * texture fields are used only through textureFor.
     */
    private static final class State {
        final String username;
        /**
         * True while a refresh is queued or running.
         */
        final AtomicBoolean loading = new AtomicBoolean();
        volatile CapeAnimation animation;
        volatile long nextRefresh;
        volatile long lastAccess;
        DynamicTexture texture;
        ResourceLocation location;
        CapeAnimation uploadedAnimation;
        /**
         * -1 means no frame has been uploaded.
         */
        int uploadedFrame = -1;
        int width;
        int height;

        State(String username) {
            this.username = username;
        }
    }
}
