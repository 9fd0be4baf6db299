// Stand-in for Minecraft 1.7.10's TextureManager: keeps dynamic textures by location and the one bound last.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new ConcurrentHashMap<ResourceLocation, DynamicTexture>();
    private int dynamicCount;
    public ResourceLocation bound;

    public void func_110577_a(ResourceLocation location) {
        bound = location;
    }

    public ResourceLocation func_110578_a(String name, DynamicTexture texture) {
        // Counts across all names here; the game keeps a separate counter per name.
        ResourceLocation location = new ResourceLocation("dynamic/" + name + "_" + ++dynamicCount);
        textures.put(location, texture);
        return location;
    }

    public void func_147645_c(ResourceLocation location) {
        textures.remove(location);
    }

    public DynamicTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
