/*
 * Decodes the GIF, WebP and PNG fixtures into AnimatedCape and checks the frame count, three
 * sample pixels per frame, and which frame is due at chosen times. For the GIF it also checks the
 * content hash and the width. It also checks that input the decoder refuses fails with the right
 * exception. Pixels are ABGR ints, with alpha in the high byte and red in the low byte.
 */
package ru.quanodor.capes.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import ru.quanodor.capes.TestCapeApi;

class CapeAnimationDecoderTest {
    /**
     * In ABGR, 0xFF0000FF is opaque red and 0xFFFF0000 is opaque blue.
     */
    private static final int RED = 0xFF0000FF;
    private static final int BLUE = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int WHITE = 0xFFFFFFFF;

    private final CapeAnimationDecoder decoder = new CapeAnimationDecoder();

    @Test
    void gifFramesAreComposedWithOffsetsDisposalAndDelays() throws Exception {
        byte[] bytes = TestCapeApi.fixture("frames.gif");
        AnimatedCape cape = decoder.decode(bytes, "image/gif");

        // The content hash must be the lowercase hex of the SHA-256 of the raw bytes, since
        // HexFormat.of() formats in lowercase.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), cape.contentHash());
        assertEquals(4, cape.size());
        assertEquals(64, cape.width());
        assertPixels(cape.frame(0), RED, RED, RED);
        assertPixels(cape.frame(1), RED, BLUE, RED);
        assertPixels(cape.frame(2), RED, RED, GREEN);
        // 0 is fully transparent, so the composed fourth frame no longer keeps the green that
        // frame 2 had at (40, 20).
        assertPixels(cape.frame(3), WHITE, RED, 0);

        // The thresholds give frame durations of 100, 200, 50 and 100 ms, a cycle of 450 ms, so 99
        // is still frame 0.
        assertEquals(0, cape.frameIndexAt(99));
        assertEquals(1, cape.frameIndexAt(100));
        assertEquals(2, cape.frameIndexAt(300));
        assertEquals(3, cape.frameIndexAt(350));
        // 450 wraps back to frame 0 at the start of the next cycle.
        assertEquals(0, cape.frameIndexAt(450));
        // A negative time wraps from the end: -1 counts as 449, which falls in frame 3.
        assertEquals(3, cape.frameIndexAt(-1));
    }

    @Test
    void webpFramesArePlacedFromTheirAnmfHeaders() throws Exception {
        AnimatedCape cape = decoder.decode(TestCapeApi.fixture("frames.webp"), "image/webp");
        assertEquals(3, cape.size());
        assertPixels(cape.frame(0), RED, RED, RED);
        assertPixels(cape.frame(1), RED, BLUE, RED);
        assertPixels(cape.frame(2), RED, BLUE, 0);
        assertEquals(0, cape.frameIndexAt(99));
        // Frame 1 is still due at 349 and frame 2 starts at 350. Since 420 is back on frame 0, the
        // whole cycle is at most 420 ms.
        assertEquals(1, cape.frameIndexAt(349));
        assertEquals(2, cape.frameIndexAt(350));
        assertEquals(0, cape.frameIndexAt(420));
    }

    @Test
    void stillImageIsOneFrameAndBadImagesAreRefused() throws Exception {
        AnimatedCape still = decoder.decode(TestCapeApi.fixture("still.png"), "image/png");
        assertEquals(1, still.size());
        // The still PNG keeps its partial alpha 0x80 instead of being made opaque.
        assertEquals(0x80996633, still.frame(0).abgrPixels()[0]);
        // With one frame, any time maps to index 0.
        assertEquals(0, still.frameIndexAt(12_345));

        byte[] square = TestCapeApi.fixture("square.png");
        // An image that decodes but is refused is an IllegalArgumentException, while unreadable
        // bytes below give IOException.
        assertThrows(IllegalArgumentException.class, () -> decoder.decode(square, "image/png"));
        assertThrows(IOException.class, () -> decoder.decode(new byte[] {'G', 'I', 'F'}, "image/gif"));
        // Sixteen zero bytes are not a readable image.
        assertThrows(IOException.class, () -> decoder.decode(new byte[16], "image/png"));
    }

    /** Checks the pixels at (0, 0), (8, 4) and (40, 20): corners of the frames that the fixtures place there. */
    private static void assertPixels(CapeFrame frame, int corner, int first, int second) {
        int[] pixels = frame.abgrPixels();
        assertEquals(corner, pixels[0]);
        // Indices are y * 64 + x for 64-wide frames, so (8, 4) is 264 and (40, 20) is 1320.
        assertEquals(first, pixels[4 * 64 + 8]);
        assertEquals(second, pixels[20 * 64 + 40]);
    }
}
