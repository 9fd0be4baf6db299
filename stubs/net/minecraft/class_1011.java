// Stand-in for Minecraft 1.21's NativeImage (intermediary class_1011): a width x height array of ABGR pixels.
package net.minecraft;

public class class_1011 {
    final int width;
    final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void method_4305(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }
}
