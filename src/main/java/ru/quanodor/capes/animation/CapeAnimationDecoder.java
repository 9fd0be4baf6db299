/*
 * Turns raw cape bytes into full-canvas frames plus a SHA-256 hex digest of the same bytes. decode
 * chooses the path by content type: GIF goes through ImageIO's GIF reader and its metadata, WebP
 * through the TwelveMonkeys reader plus a direct walk of the RIFF chunks, and anything else is
 * read as one still. Each path reduces its frames to Placements in display order and hands them to
 * compose.
 */
package ru.quanodor.capes.animation;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

/** Decodes a downloaded cape into frames, each composed on the image's whole canvas. */
public final class CapeAnimationDecoder {
    public AnimatedCape decode(byte[] bytes, String contentType) throws IOException {
        ImageReader reader = switch (contentType) {
            case "image/gif" -> ImageIO.getImageReadersByFormatName("gif").next();
            case "image/webp" -> new WebPImageReaderSpi().createReaderInstance();
            default -> null;
        };
        // Other types go through ImageIO.read; a null result becomes an IOException in still.
        if (reader == null) return new AnimatedCape(still(ImageIO.read(new ByteArrayInputStream(bytes))), sha256(bytes));
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(input);
            // The input must be set before any metadata or frame read; the finally disposes the
            // reader even when decoding throws.
            return new AnimatedCape(contentType.equals("image/gif") ? gifFrames(reader) : webpFrames(reader, bytes),
                    sha256(bytes));
        } finally {
            reader.dispose();
        }
    }

    private static List<CapeFrame> still(BufferedImage image) throws IOException {
        if (image == null) throw new IOException("Unreadable cape image.");
        return compose(image.getWidth(), image.getHeight(), List.of(new Placement(image, 0, 0, 0, false, "none")));
    }

    /**
     * GIF delays are hundredths of a second, so delayTime 7 becomes 70 ms. A frame without a
     * graphic control extension gets 0 ms and disposal none. GIF frames always blend.
     */
    private static List<CapeFrame> gifFrames(ImageReader reader) throws IOException {
        IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
        List<Placement> placements = new ArrayList<>();
        int count = reader.getNumImages(true);
        for (int index = 0; index < count; index++) {
            IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(index)
                    .getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
            IIOMetadataNode control = child(metadata, "GraphicControlExtension");
            placements.add(new Placement(reader.read(index),
                    number(descriptor, "imageLeftPosition"), number(descriptor, "imageTopPosition"),
                    control == null ? 0 : number(control, "delayTime") * 10, true,
                    control == null ? "none" : control.getAttribute("disposalMethod")));
        }
        return compose(number(screen, "logicalScreenWidth"), number(screen, "logicalScreenHeight"), placements);
    }

    /** The reader gives each animation frame alone; its place, duration, blending and disposal are in its ANMF chunk. */
    private static List<CapeFrame> webpFrames(ImageReader reader, byte[] bytes) throws IOException {
        ByteBuffer riff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int width = 0;
        int height = 0;
        List<Placement> placements = new ArrayList<>();
        // Chunks start after the 12-byte RIFF header. Each has a type, a 4-byte size and data
        // padded to even length, so size 13 advances 8 + 14 = 22 bytes. The walk stops when fewer
        // than 8 bytes remain or a size reads negative.
        for (int chunk = 12, size; chunk + 8 <= bytes.length && (size = riff.getInt(chunk + 4)) >= 0;
                chunk += 8 + (size + 1 & ~1)) {
            String type = new String(bytes, chunk, 4, StandardCharsets.US_ASCII);
            int data = chunk + 8;
            if (type.equals("VP8X")) {
                // Width and height are stored minus one after the flag and reserved bytes, so a
                // stored 63 means 64.
                width = 1 + uint24(bytes, data + 4);
                height = 1 + uint24(bytes, data + 7);
            } else if (type.equals("ANMF")) {
                // ANMF data holds X/2 and Y/2 at 0 and 3, the duration in milliseconds at 12 and
                // the flags at 15. Flag value 2 means no blending, and value 1 means the frame's
                // area is cleared afterwards. A stored X of 5 places the frame at 10.
                int flags = bytes[data + 15];
                // The nth ANMF chunk is paired with the reader's nth image, so both must follow
                // the same order.
                placements.add(new Placement(reader.read(placements.size()), 2 * uint24(bytes, data),
                        2 * uint24(bytes, data + 3), uint24(bytes, data + 12), (flags & 2) == 0,
                        (flags & 1) != 0 ? "restoreToBackgroundColor" : "none"));
            }
        }
        // No ANMF chunks means a still WebP. ANMF without VP8X leaves width and height at 0, which
        // BufferedImage rejects.
        return placements.isEmpty() ? still(reader.read(0)) : compose(width, height, placements);
    }

    /** Draws each frame at its offset on one canvas; disposal names follow GIF's (restoreToBackgroundColor, restoreToPrevious). */
    private static List<CapeFrame> compose(int width, int height, List<Placement> placements) {
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = canvas.createGraphics();
        List<CapeFrame> frames = new ArrayList<>();
        for (Placement placement : placements) {
            // The snapshot is taken before drawing, so restoreToPrevious brings back the canvas as
            // it was before this frame.
            int[] previous = placement.disposal().equals("restoreToPrevious")
                    ? canvas.getRGB(0, 0, width, height, null, 0, width) : null;
            // The composite is set on every frame, which also undoes the previous disposal's
            // Clear. Src replaces covered pixels, transparent ones included.
            graphics.setComposite(placement.blend() ? AlphaComposite.SrcOver : AlphaComposite.Src);
            graphics.drawImage(placement.image(), placement.x(), placement.y(), null);
            int[] pixels = canvas.getRGB(0, 0, width, height, null, 0, width);
            for (int index = 0; index < pixels.length; index++) {
                int argb = pixels[index];
                // Swaps red and blue: 0xFF112233 becomes 0xFF332211.
                pixels[index] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
            frames.add(new CapeFrame(width, height, pixels, placement.durationMillis()));
            // Disposal comes after the snapshot, so it affects only later frames.
            if (placement.disposal().equals("restoreToBackgroundColor")) {
                graphics.setComposite(AlphaComposite.Clear);
                graphics.fillRect(placement.x(), placement.y(), placement.image().getWidth(), placement.image().getHeight());
            } else if (previous != null) {
                canvas.setRGB(0, 0, width, height, previous, 0, width);
            }
        }
        graphics.dispose();
        return frames;
    }

    private static IIOMetadataNode child(Object tree, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
    }

    private static int uint24(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16;
    }

    private static int number(IIOMetadataNode node, String attribute) {
        return Integer.parseInt(node.getAttribute(attribute));
    }

    /**
     * Lowercase hex of 64 characters; every Java platform must provide SHA-256.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private record Placement(BufferedImage image, int x, int y, int durationMillis, boolean blend, String disposal) {
    }
}
