// Stand-in for Minecraft 1.21's NativeImageBackedTexture (intermediary class_1043): upload copies the image's
// pixels to what the "GPU" shows, readable with uploadedPixel.
package net.minecraft;

public class class_1043 {
    private final class_1011 image;
    private int[] uploaded;

    public class_1043(class_1011 image) {
        this.image = image;
        method_4524();
    }

    public class_1011 method_4525() {
        return image;
    }

    public void method_4524() {
        uploaded = image.pixels.clone();
    }

    public int uploadedPixel(int x, int y) {
        return uploaded[y * image.width + x];
    }
}
