/*
 * Checks a decoded cape animation frame on construction: 2:1 dimensions, a pixel array sized to
 * match, and a display duration kept within fixed bounds.
 */
package ru.quanodor.capes.animation;

/** One fully decoded frame stored in the game's ABGR pixel layout. */
public record CapeFrame(int width, int height, int[] abgrPixels, int durationMillis) {
    public CapeFrame {
        // A 64x32 frame passes, while 64x64 fails.
        if (width <= 0 || height <= 0 || width != height * 2) {
            throw new IllegalArgumentException("A cape frame must use a 2:1 texture.");
        }
        if (abgrPixels.length != width * height) {
            throw new IllegalArgumentException("Cape frame pixel count does not match its dimensions.");
        }
        // Out-of-range durations are pulled into 20–2000 ms, so 5 becomes 20.
        durationMillis = Math.clamp(durationMillis, 20, 2_000);
    }
}
