/*
 * Decodes a GIF into fully composed frames, each lasting 20 to 2000 ms, and maps elapsed time to
 * the frame to show. decode draws every frame onto one logical-screen canvas, applies GIF disposal
 * between frames and copies the canvas after each draw. The constructor sums the durations so that
 * frameIndex can loop the animation with a modulo.
 */
package ru.quanodor.capes.legacy;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * A decoded GIF cape: every frame composed on the logical screen, in the
 * ARGB layout that DynamicTexture holds.
 */
final class CapeAnimation {
    final int width;
    final int height;
    final Frame[] frames;
    private final long totalMillis;

    /**
     * Every duration is at least 20 ms and decode refuses zero frames, so totalMillis is positive
     * and the modulo in frameIndex never divides by zero.
     */
    private CapeAnimation(int width, int height, Frame[] frames) {
        this.width = width;
        this.height = height;
        this.frames = frames;
        long total = 0;
        for (Frame frame : frames) {
            total += frame.durationMillis;
        }
        this.totalMillis = total;
    }

    static CapeAnimation decode(byte[] bytes) throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(input);
            IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            int width = number(screen, "logicalScreenWidth");
            int height = number(screen, "logicalScreenHeight");
            int count = reader.getNumImages(true);
            if (count == 0) {
                throw new IOException("The cape image has no frames.");
            }
            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = canvas.createGraphics();
            Frame[] frames = new Frame[count];
            for (int index = 0; index < count; index++) {
                IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(index)
                        .getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
                IIOMetadataNode control = child(metadata, "GraphicControlExtension");
                BufferedImage image = reader.read(index);
                int x = number(descriptor, "imageLeftPosition");
                int y = number(descriptor, "imageTopPosition");
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
                // The snapshot is taken before drawing, so restoreToPrevious returns the canvas to
                // its state before this frame.
                int[] previous = disposal.equals("restoreToPrevious")
                        ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;
                graphics.drawImage(image, x, y, null);
                int delay = control == null ? 0 : number(control, "delayTime") * 10;
                // Delays are hundredths of a second: delayTime 0 becomes 20 ms, 5 becomes 50 ms,
                // and 300 is capped at 2000 ms.
                frames[index] = new Frame(canvas.getRGB(0, 0, width, height, null, 0, width),
                        Math.max(20, Math.min(2000, delay)));

                if (disposal.equals("restoreToBackgroundColor")) {
                    graphics.setComposite(AlphaComposite.Clear);
                    graphics.fillRect(x, y, image.getWidth(), image.getHeight());
                    // The canvas keeps one Graphics2D, so without restoring SrcOver every later
                    // frame would be drawn as Clear and erase its area.
                    graphics.setComposite(AlphaComposite.SrcOver);
                } else if (previous != null) {
                    canvas.setRGB(0, 0, width, height, previous, 0, width);
                }
            }
            graphics.dispose();
            return new CapeAnimation(width, height, frames);
        } finally {
            // Runs on failure too, releasing the reader and closing the stream.
            reader.dispose();
            input.close();
        }
    }

    /**
     * Subtracts durations until the position drops below zero. With durations 100, 50 and 100
     * (total 250), millis 380 gives position 130, then 30, then -20, so frame 1. Negative millis
     * give a negative remainder and thus frame 0.
     */
    int frameIndex(long millis) {
        long position = millis % totalMillis;
        for (int index = 0; index < frames.length; index++) {
            position -= frames[index].durationMillis;
            if (position < 0) {
                return index;
            }
        }
        return frames.length - 1;
    }

    private static IIOMetadataNode child(Object tree, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
    }

    private static int number(IIOMetadataNode node, String attribute) {
        return Integer.parseInt(node.getAttribute(attribute));
    }

    static final class Frame {
        final int[] pixels;
        final int durationMillis;

        Frame(int[] pixels, int durationMillis) {
            this.pixels = pixels;
            this.durationMillis = durationMillis;
        }
    }
}
