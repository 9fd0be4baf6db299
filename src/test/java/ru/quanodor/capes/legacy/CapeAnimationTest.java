/*
 * Checks the 1.7.10 mod's decoder on the same frames.gif as the decoder test. Pixels here are
 * ARGB, so red is 0xFFFF0000 and 0xFF0000FF is blue, but frame timing and composition should match
 * the other decoder.
 */
package ru.quanodor.capes.legacy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import ru.quanodor.capes.TestCapeApi;

class CapeAnimationTest {
    @Test
    void gifFramesAreComposedInArgbWithTheirDelays() throws Exception {
        CapeAnimation animation = CapeAnimation.decode(TestCapeApi.fixture("frames.gif"));
        assertEquals(64, animation.width);
        assertEquals(32, animation.height);
        int red = 0xFFFF0000;
        // Each row gives the pixels at (0, 0), (8, 4) and (40, 20) for one frame, with rows = 64
        // wide.
        int[][] expected = {{red, red, red}, {red, 0xFF0000FF, red}, {red, red, 0xFF00FF00}, {0xFFFFFFFF, red, 0}};
        for (int frame = 0; frame < expected.length; frame++) {
            int[] pixels = animation.frames[frame].pixels;
            assertArrayEquals(expected[frame], new int[] {pixels[0], pixels[4 * 64 + 8], pixels[20 * 64 + 40]});
        }
        // Paired with the times below: 299 is still frame 1, and 450 wraps to frame 0 in a 450 ms
        // cycle.
        int[] due = {0, 1, 1, 2, 3, 0};
        long[] at = {99, 100, 299, 300, 350, 450};
        for (int index = 0; index < at.length; index++) {
            assertEquals(due[index], animation.frameIndex(at[index]));
        }
        // A bare "GIF" header with nothing after it fails to decode.
        assertThrows(IOException.class, () -> CapeAnimation.decode(new byte[] {'G', 'I', 'F'}));
    }
}
