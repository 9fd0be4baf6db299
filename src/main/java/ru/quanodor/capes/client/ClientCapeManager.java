/*
 * Resolves a per-player animated cape texture on demand. Each capeTexture call finds or creates a
 * state keyed by lower-cased username and schedules a background fetch and decode once the refresh
 * time has passed. The call returns the registered texture identifier only after a frame has been
 * uploaded. Fetches run on a two-thread daemon pool, while replace, clear and upload work is
 * passed to execute on the class_310 instance from method_1551; a frame upload runs inline instead
 * when method_18854 returns true. initialize must run first, and until then every lookup returns
 * null.
 */
package ru.quanodor.capes.client;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import ru.quanodor.capes.Constants;
import ru.quanodor.capes.animation.AnimatedCape;
import ru.quanodor.capes.animation.CapeAnimationDecoder;
import ru.quanodor.capes.animation.CapeFrame;
import ru.quanodor.capes.config.CapeConfig;
import ru.quanodor.capes.net.CapeHttpClient;

public final class ClientCapeManager {
    private static final ClientCapeManager INSTANCE = new ClientCapeManager();
    /**
     * Soft cap on the state map: a lookup made while the map is over the cap evicts the least
     * recently accessed entry.
     */
    private static final int MAX_TRACKED_PLAYERS = 128;

    /**
     * Keyed by the trimmed, lower-cased username, so case variants of a name share one state.
     */
    private final Map<String, CapeState> states = new ConcurrentHashMap<>();
    private final CapeAnimationDecoder decoder = new CapeAnimationDecoder();
    private final AtomicBoolean initialized = new AtomicBoolean();
    private ExecutorService executor;
    private CapeConfig config;
    private CapeHttpClient httpClient;

    private ClientCapeManager() {
    }

    public static void initialize(Path configDirectory) {
        INSTANCE.initializeInternal(configDirectory);
    }

    public static class_2960 capeTexture(String username) {
        return INSTANCE.resolveTexture(username);
    }

    private void initializeInternal(Path configDirectory) {
        // Only the first call builds the config, HTTP client and pool; later calls return at once.
        if (!initialized.compareAndSet(false, true)) return;
        this.config = CapeConfig.load(configDirectory);
        this.httpClient = new CapeHttpClient(config);
        this.executor = Executors.newFixedThreadPool(2, daemonThreadFactory());
        Constants.LOGGER.log(System.Logger.Level.INFO, "Animated cape API: " + config.apiBaseUri());
    }

    private class_2960 resolveTexture(String rawUsername) {
        // Null, blank and pre-initialization lookups return null, which means no cape is shown.
        if (!initialized.get() || rawUsername == null || rawUsername.isBlank()) return null;
        String username = rawUsername.trim();
        String key = username.toLowerCase(Locale.ROOT);
        // Keys longer than 64 characters are rejected before any state is created for them.
        if (key.length() > 64) return null;

        // Evicts before inserting, so without concurrent callers the map grows to at most one
        // entry past MAX_TRACKED_PLAYERS.
        trimStateMap();
        CapeState state = states.computeIfAbsent(key, ignored -> new CapeState(username));
        state.lastAccessMillis = System.currentTimeMillis();
        // A new state has nextRefreshMillis 0, so its first lookup requests a fetch.
        if (state.shouldRefresh()) requestRefresh(state);

        AnimatedCape animation = state.animation;
        if (animation == null) return null;
        // The frame is chosen from the wall clock; a change only queues an upload, so the returned
        // texture may still hold the previous frame.
        int frameIndex = animation.frameIndexAt(System.currentTimeMillis());
        ensureFrameUploaded(state, animation, frameIndex);
        // textureReady stays false until the first uploadFrame finishes, so early lookups yield no
        // texture.
        return state.textureReady ? state.textureLocation : null;
    }

    private void requestRefresh(CapeState state) {
        // loading allows only one fetch per player at a time and is cleared in the finally block.
        if (!state.loading.compareAndSet(false, true)) return;
        // Pushed to the far future while the fetch is in flight so shouldRefresh stays false; each
        // caught outcome below sets a real time.
        state.nextRefreshMillis = Long.MAX_VALUE;
        executor.execute(() -> {
            try {
                CapeHttpClient.FetchResult fetched = httpClient.fetch(state.username);
                // A not-found result clears any shown cape and retries after the negative refresh
                // interval.
                if (!fetched.found()) {
                    class_310.method_1551().execute(() -> clearAnimation(state));
                    state.nextRefreshMillis = System.currentTimeMillis()
                            + config.negativeRefreshInterval().toMillis();
                    return;
                }
                AnimatedCape animation = decoder.decode(fetched.bytes(), fetched.contentType());
                // An unchanged content hash skips replacement, so refetching the same file causes
                // no re-upload.
                if (!Objects.equals(animation.contentHash(), state.contentHash)) {
                    class_310.method_1551().execute(() -> replaceAnimation(state, animation));
                }
                state.nextRefreshMillis = System.currentTimeMillis() + config.refreshInterval().toMillis();
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and retries after a fixed 30 seconds.
                Thread.currentThread().interrupt();
                state.nextRefreshMillis = System.currentTimeMillis() + Duration.ofSeconds(30).toMillis();
            } catch (IOException | RuntimeException exception) {
                // Network, decode and other runtime failures are logged rather than rethrown, and
                // back off for the negative interval.
                state.nextRefreshMillis = System.currentTimeMillis() + config.negativeRefreshInterval().toMillis();
                Constants.LOGGER.log(System.Logger.Level.WARNING,
                        "Could not load animated cape for " + state.username + ": " + exception.getMessage());
            } finally {
                state.loading.set(false);
            }
        });
    }

    private void replaceAnimation(CapeState state, AnimatedCape animation) {
        // A texture of a different size cannot be reused, so it is released here and uploadFrame
        // later creates a new one at the new size.
        if (state.texture != null && (state.textureWidth != animation.width()
                || state.textureHeight != animation.height())) {
            if (state.textureLocation != null) {
                class_310.method_1551().method_1531().method_4615(state.textureLocation);
            }
            state.texture = null;
            state.textureLocation = null;
            state.textureReady = false;
            state.textureWidth = 0;
            state.textureHeight = 0;
        }
        state.animation = animation;
        state.contentHash = animation.contentHash();
        // Resetting both markers lets the call below queue frame 0 for the new animation.
        state.uploadedFrame = -1;
        state.pendingFrame.set(-1);
        ensureFrameUploaded(state, animation, 0);
        Constants.LOGGER.log(System.Logger.Level.INFO,
                "Loaded " + animation.size() + " cape frame(s) at " + animation.width()
                        + "x" + animation.height() + " for " + state.username + ".");
        System.out.println("[QuanoDor Capes] Loaded and applied " + animation.size() + " frame(s) at "
                + animation.width() + "x" + animation.height() + " for " + state.username + ".");
    }

    /**
     * Drops the animation and releases the registered texture; used for not-found results,
     * evictions and a missing image in uploadFrame.
     */
    private void clearAnimation(CapeState state) {
        state.animation = null;
        state.contentHash = null;
        state.uploadedFrame = -1;
        state.pendingFrame.set(-1);
        state.textureReady = false;
        if (state.textureLocation != null) {
            class_310.method_1551().method_1531().method_4615(state.textureLocation);
        }
        state.texture = null;
        state.textureLocation = null;
        state.textureWidth = 0;
        state.textureHeight = 0;
    }

    private void ensureFrameUploaded(CapeState state, AnimatedCape animation, int frameIndex) {
        // At most one upload is queued at a time; requests made while one is pending are skipped.
        if (state.uploadedFrame == frameIndex || !state.pendingFrame.compareAndSet(-1, frameIndex)) return;
        class_310 minecraft = class_310.method_1551();
        Runnable upload = () -> {
            // getAndSet consumes the request so the next one can be queued.
            int requestedFrame = state.pendingFrame.getAndSet(-1);
            AnimatedCape current = state.animation;
            // Returns early when the animation was cleared or replaced after this task was queued,
            // so frames from an old animation are not written.
            if (current == null || current != animation || requestedFrame < 0) return;
            uploadFrame(state, current.frame(requestedFrame), requestedFrame);
        };
        // Runs inline when method_18854() returns true; otherwise the upload is deferred through
        // execute.
        if (minecraft.method_18854()) upload.run();
        else minecraft.execute(upload);
    }

    private void uploadFrame(CapeState state, CapeFrame frame, int frameIndex) {
        // The first upload creates, fills and registers the texture; later uploads overwrite its
        // pixels in place and call method_4524.
        if (state.texture == null) {
            class_1011 image = new class_1011(frame.width(), frame.height(), true);
            writePixels(image, frame);
            state.texture = new class_1043(image);
            // The path is the lower-cased username's hashCode in unsigned hex; for example, a hash
            // of -1 gives "ffffffff".
            state.textureLocation = class_2960.method_60655(Constants.MOD_ID,
                    "animated/" + Integer.toUnsignedString(
                            state.username.toLowerCase(Locale.ROOT).hashCode(), 16));
            class_310.method_1551().method_1531().method_4616(state.textureLocation, state.texture);
            state.textureReady = true;
            state.textureWidth = frame.width();
            state.textureHeight = frame.height();
        } else {
            class_1011 image = state.texture.method_4525();
            // Without an image the cape is cleared; because that nulls contentHash, the next
            // successful fetch replaces the animation and rebuilds the texture.
            if (image == null) {
                clearAnimation(state);
                return;
            }
            writePixels(image, frame);
            state.texture.method_4524();
        }
        // Recorded so ensureFrameUploaded skips requests for the frame that is already shown.
        state.uploadedFrame = frameIndex;
    }

    private static void writePixels(class_1011 image, CapeFrame frame) {
        // Pixels are row-major with a stride equal to the width, so (3, 2) in a 64-wide frame is
        // index 131.
        int[] pixels = frame.abgrPixels();
        for (int y = 0; y < frame.height(); y++) {
            for (int x = 0; x < frame.width(); x++) {
                image.method_4305(x, y, pixels[y * frame.width() + x]);
            }
        }
    }

    private void trimStateMap() {
        if (states.size() <= MAX_TRACKED_PLAYERS) return;
        // Linear scan for the state with the smallest lastAccessMillis.
        CapeState oldest = states.values().stream()
                .min((left, right) -> Long.compare(left.lastAccessMillis, right.lastAccessMillis))
                .orElse(null);
        // The two-argument remove succeeds only if the key still maps to this same state; the
        // texture is then released through execute.
        if (oldest != null && states.remove(oldest.username.toLowerCase(Locale.ROOT), oldest)) {
            class_310.method_1551().execute(() -> clearAnimation(oldest));
        }
    }

    /**
     * Creates daemon threads at minimum priority, named QuanoDor-Cape-1, QuanoDor-Cape-2 and so
     * on, so they do not keep the JVM alive.
     */
    private static ThreadFactory daemonThreadFactory() {
        AtomicInteger sequence = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, "QuanoDor-Cape-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        };
    }

    /**
     * Per-player state shared between pool threads and texture code; its fields are volatile or
     * atomic so writes from either side become visible to the other.
     */
    private static final class CapeState {
        private final String username;
        private final AtomicBoolean loading = new AtomicBoolean();
        /**
         * -1 means no upload is queued; any other value is the frame index waiting to be uploaded.
         */
        private final AtomicInteger pendingFrame = new AtomicInteger(-1);
        private volatile AnimatedCape animation;
        private volatile String contentHash;
        /**
         * 0 by default, so a new state is due at once, and Long.MAX_VALUE while a fetch is
         * running.
         */
        private volatile long nextRefreshMillis;
        private volatile long lastAccessMillis;
        private volatile class_1043 texture;
        private volatile class_2960 textureLocation;
        private volatile int textureWidth;
        private volatile int textureHeight;
        private volatile boolean textureReady;
        /**
         * -1 means no frame of the current animation has been uploaded yet.
         */
        private volatile int uploadedFrame = -1;

        private CapeState(String username) {
            this.username = username;
        }

        private boolean shouldRefresh() {
            return System.currentTimeMillis() >= nextRefreshMillis;
        }
    }
}
