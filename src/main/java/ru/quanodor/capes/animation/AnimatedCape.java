/*
 * Immutable, looping sequence of equally sized cape frames with per-frame durations. The
 * constructor checks the dimensions and precomputes cumulative end times, so frameIndexAt can map
 * any wall-clock time to the frame showing at that point in the cycle.
 */
package ru.quanodor.capes.animation;

import java.util.List;

public final class AnimatedCape {
    private final List<CapeFrame> frames;
    private final int width;
    private final int height;
    /**
     * frameEnds[i] is the running sum of durations through frame i; for example, durations 100, 50
     * and 200 give 100, 150 and 350.
     */
    private final long[] frameEnds;
    private final long totalDurationMillis;
    private final String contentHash;

    public AnimatedCape(List<CapeFrame> frames, String contentHash) {
        if (frames.isEmpty()) throw new IllegalArgumentException("An animated cape needs at least one frame.");
        this.frames = List.copyOf(frames);
        this.width = frames.getFirst().width();
        this.height = frames.getFirst().height();
        this.contentHash = contentHash;
        this.frameEnds = new long[frames.size()];
        long total = 0;
        for (int index = 0; index < frames.size(); index++) {
            CapeFrame frame = frames.get(index);
            if (frame.width() != width || frame.height() != height) {
                throw new IllegalArgumentException("All animated cape frames must have identical dimensions.");
            }
            total += frame.durationMillis();
            frameEnds[index] = total;
        }
        // Clamped to at least 1 so floorMod in frameIndexAt never divides by zero when every
        // duration is 0.
        this.totalDurationMillis = Math.max(1, total);
    }

    public String contentHash() { return contentHash; }
    public int size() { return frames.size(); }
    public int width() { return width; }
    public int height() { return height; }
    /**
     * Out-of-range indices are clamped to the first or last frame instead of throwing.
     */
    public CapeFrame frame(int index) { return frames.get(Math.clamp(index, 0, frames.size() - 1)); }

    public int frameIndexAt(long currentTimeMillis) {
        if (frames.size() == 1) return 0;
        // floorMod keeps position in [0, total) even for negative times; with ends 100, 150 and
        // 350, time 1200 gives position 150, which selects frame 2.
        long position = Math.floorMod(currentTimeMillis, totalDurationMillis);
        for (int index = 0; index < frameEnds.length; index++) {
            if (position < frameEnds[index]) return index;
        }
        // Reached when no end exceeds position, as when all durations are zero, so the last frame
        // is shown.
        return frameEnds.length - 1;
    }
}
