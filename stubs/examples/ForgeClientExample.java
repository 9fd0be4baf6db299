// Example host for the Forge 1.7.10 mod on the stand-ins: makes the @Mod class and sends it the init event on
// the client side as FML does, then each frame posts RenderPlayerEvent.Specials.Pre for every player named.
// Run from a directory of its own: the mod writes config/ there.
package examples;

import cpw.mods.fml.common.event.FMLInitializationEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

import ru.quanodor.capes.legacy.QuanoDorCapes1710;

public final class ForgeClientExample {
    private ForgeClientExample() {
    }

    public static void main(String[] names) throws InterruptedException {
        new QuanoDorCapes1710().initialize(new FMLInitializationEvent());
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        RenderPlayer renderer = new RenderPlayer();
        Frames.show(names, name -> {
            RenderPlayerEvent.Specials.Pre event =
                    new RenderPlayerEvent.Specials.Pre(new AbstractClientPlayer(name), renderer, 0.0F);
            MinecraftForge.EVENT_BUS.post(event);
            return event.renderCape ? "vanilla cape" : "animated cape " + textures.bound + ", first pixel (ARGB) "
                    + Integer.toHexString(textures.getTexture(textures.bound).uploadedPixel(0));
        });
    }
}
