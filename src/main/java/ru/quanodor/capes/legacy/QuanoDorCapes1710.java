/*
 * Declares the Forge mod and, during initialization, registers the cape render handler on the
 * event bus only on the client.
 */
package ru.quanodor.capes.legacy;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import net.minecraftforge.common.MinecraftForge;

@Mod(
        modid = "quanodor_capes",
        name = "QuanoDor Animated Capes",
        version = "1.0.0",
        acceptedMinecraftVersions = "[1.7.10]"
)
public final class QuanoDorCapes1710 {
    @Mod.EventHandler
    public void initialize(FMLInitializationEvent event) {
        // The handler uses client-only classes such as Minecraft.
        if (FMLCommonHandler.instance().getSide().isClient()) {
            MinecraftForge.EVENT_BUS.register(new CapeRenderHandler());
        }
    }
}
