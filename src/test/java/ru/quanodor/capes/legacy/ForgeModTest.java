/*
 * Starts the 1.7.10 mod as FML does, by invoking each public @Mod.EventHandler method with an init
 * event. It then posts RenderPlayerEvent.Specials.Pre for players to see when the mod takes over
 * the cape. renderCape left false means the mod drew the cape itself, binding its texture and
 * drawing through the model. true means vanilla draws it.
 */
package ru.quanodor.capes.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.quanodor.capes.TestCapeApi;

class ForgeModTest {
    /**
     * Shared by both tests, so its model's cloak count adds up across them.
     */
    private static final RenderPlayer RENDERER = new RenderPlayer();

    @BeforeAll
    static void startLikeFml() throws Exception {
        TestCapeApi.serve("Steve", "frames.gif");
        // Bad-Name has a cape file served, but is still expected to be left to vanilla.
        TestCapeApi.serve("Bad-Name", "frames.gif");
        Object mod = QuanoDorCapes1710.class.getConstructor().newInstance();
        // getMethods lists only public methods, so a handler must be public to be called here.
        for (Method method : QuanoDorCapes1710.class.getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class)) {
                // Each annotated method gets the init event, so a handler with another parameter
                // type would make invoke throw.
                method.invoke(mod, new FMLInitializationEvent());
            }
        }
    }

    @Test
    void animatedCapeReplacesTheVanillaCape() throws Exception {
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        Set<Integer> shown = new HashSet<Integer>();
        for (long end = System.currentTimeMillis() + 5_000; shown.size() < 2 && System.currentTimeMillis() < end; ) {
            // When the mod has taken the cape, the bound texture is its own, and its first
            // uploaded ARGB pixel is recorded.
            if (!render(new AbstractClientPlayer("Steve")).renderCape) {
                shown.add(textures.getTexture(textures.bound).uploadedPixel(0));
            }
            Thread.sleep(5);
        }
        // Opaque red and white in ARGB, the corner colours of the GIF's frames.
        assertEquals(Set.of(0xFFFF0000, 0xFFFFFFFF), shown);
        // At least two cloaks must have been drawn through the model, not merely cancelled.
        assertTrue(RENDERER.field_77109_a.cloaksRendered >= 2);
    }

    @Test
    void otherPlayersAreLeftToVanilla() throws Exception {
        // Rendering Bad-Name first lets the mod act on that name before the checks below.
        render(new AbstractClientPlayer("Bad-Name"));
        // Waits until Steve's cape is in use, so that the vanilla results below come from the
        // mod's choices and not from a download still in flight.
        for (long end = System.currentTimeMillis() + 5_000; render(new AbstractClientPlayer("Steve")).renderCape
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        AbstractClientPlayer invisible = new AbstractClientPlayer("Steve");
        invisible.invisible = true;
        AbstractClientPlayer hidingCape = new AbstractClientPlayer("Steve");
        hidingCape.hideCape = true;
        // Each of these players must keep the vanilla cape: invisible, hiding the cape, a plain
        // EntityPlayer rather than a client player, an unknown name, and Bad-Name. The name is the
        // failure message.
        for (EntityPlayer player : new EntityPlayer[] {invisible, hidingCape, new EntityPlayer("Steve"),
                new AbstractClientPlayer("Nobody"), new AbstractClientPlayer("Bad-Name")}) {
            assertTrue(render(player).renderCape, player.func_70005_c_());
        }
    }

    private static RenderPlayerEvent.Specials.Pre render(EntityPlayer player) {
        // 0.5F is the partial tick passed to the handler.
        RenderPlayerEvent.Specials.Pre event = new RenderPlayerEvent.Specials.Pre(player, RENDERER, 0.5F);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
