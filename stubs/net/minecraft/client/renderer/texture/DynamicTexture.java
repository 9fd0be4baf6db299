// Stand-in for Minecraft 1.7.10's DynamicTexture: ARGB pixel data; upload copies it to what is shown.
package net.minecraft.client.renderer.texture;

public class DynamicTexture {
    private final int[] data;
    private int[] uploaded;

    public DynamicTexture(int width, int height) {
        data = new int[width * height];
        uploaded = data.clone();
    }

    public int[] func_110565_c() {
        return data;
    }

    public void func_110564_a() {
        uploaded = data.clone();
    }

    public int uploadedPixel(int index) {
        return uploaded[index];
    }
}
