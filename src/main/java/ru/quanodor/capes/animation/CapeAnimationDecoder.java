package ru.quanodor.capes.animation;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/** Decodes a downloaded cape into frames, each composed on the image's whole canvas. */
public final class CapeAnimationDecoder {
    public AnimatedCape decode(byte[] bytes, String contentType) throws IOException {
        List<CapeFrame> frames;
        if (contentType.equals("image/gif")) {
            frames = decodeGif(bytes);
        } else {
            BufferedImage still = ImageIO.read(new ByteArrayInputStream(bytes));
            if (still == null) throw new IOException("Unreadable cape image (" + contentType + ").");
            frames = compose(still.getWidth(), still.getHeight(), List.of(new Placement(still, 0, 0, 0, false, "none")));
        }
        return new AnimatedCape(frames, sha256(bytes));
    }

    private static List<CapeFrame> decodeGif(byte[] bytes) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(input);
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
        } finally {
            reader.dispose();
        }
    }

    /** Draws each frame at its offset on one canvas; disposal names follow GIF's (restoreToBackgroundColor, restoreToPrevious). */
    private static List<CapeFrame> compose(int width, int height, List<Placement> placements) {
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = canvas.createGraphics();
        List<CapeFrame> frames = new ArrayList<>();
        for (Placement placement : placements) {
            int[] previous = canvas.getRGB(0, 0, width, height, null, 0, width);
            graphics.setComposite(placement.blend() ? AlphaComposite.SrcOver : AlphaComposite.Src);
            graphics.drawImage(placement.image(), placement.x(), placement.y(), null);
            int[] pixels = canvas.getRGB(0, 0, width, height, null, 0, width);
            for (int index = 0; index < pixels.length; index++) {
                int argb = pixels[index];
                pixels[index] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
            frames.add(new CapeFrame(width, height, pixels, placement.durationMillis()));
            if (placement.disposal().equals("restoreToBackgroundColor")) {
                graphics.setComposite(AlphaComposite.Clear);
                graphics.fillRect(placement.x(), placement.y(), placement.image().getWidth(), placement.image().getHeight());
            } else if (placement.disposal().equals("restoreToPrevious")) {
                canvas.setRGB(0, 0, width, height, previous, 0, width);
            }
        }
        graphics.dispose();
        return frames;
    }

    private static IIOMetadataNode child(Object tree, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
    }

    private static int number(IIOMetadataNode node, String attribute) {
        return Integer.parseInt(node.getAttribute(attribute));
    }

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
