/*
 * Draws an animated cape in place of vanilla's during the pre-specials player render event, for
 * players that CapeService has an animation for. It clears renderCape, binds the service's
 * texture, and builds rotations from player fields blended by partialTick. It then calls the
 * renderer's model inside a pushed matrix. Players without an animation are left untouched, so
 * vanilla draws its usual cape.
 */
package ru.quanodor.capes.legacy;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;

import org.lwjgl.opengl.GL11;

/**
 * Replaces the static cape texture immediately before vanilla's cape layer is
 * rendered. The old static cape remains intact if the player has no animation.
 */
public final class CapeRenderHandler {
    /**
     * Runs for each rendered player every frame. textureFor returns null until an image has
     * loaded, and in that case the event is not changed.
     */
    @SubscribeEvent
    public void onPlayerSpecials(RenderPlayerEvent.Specials.Pre event) {
        if (!(event.entityPlayer instanceof AbstractClientPlayer)) {
            return;
        }

        AbstractClientPlayer player = (AbstractClientPlayer) event.entityPlayer;
        // If either player check returns true, nothing is drawn and the event keeps its defaults.
        if (player.func_82150_aj() || player.func_82238_cc()) {
            return;
        }

        ResourceLocation animatedCape = CapeService.instance().textureFor(player.func_70005_c_());
        if (animatedCape == null) {
            return;
        }

        // renderCape is cleared only after a texture is known to exist, so vanilla's cape is never
        // suppressed without a replacement.
        event.renderCape = false;
        Minecraft.func_71410_x().func_110434_K().func_110577_a(animatedCape);

        // try/finally makes glPopMatrix run even if drawing throws, which keeps the GL matrix
        // stack balanced.
        GL11.glPushMatrix();
        try {
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            GL11.glTranslatef(0.0F, 0.0F, 0.125F);

            float partialTick = event.partialRenderTick;
            double posX = interpolate(player.field_70169_q, player.field_70165_t, partialTick);
            double posY = interpolate(player.field_70167_r, player.field_70163_u, partialTick);
            double posZ = interpolate(player.field_70166_s, player.field_70161_v, partialTick);
            // Each cape offset is taken relative to the player position interpolated for the same
            // partialTick.
            double capeX = interpolate(player.field_71091_bM, player.field_71094_bP, partialTick) - posX;
            double capeY = interpolate(player.field_71096_bN, player.field_71095_bQ, partialTick) - posY;
            double capeZ = interpolate(player.field_71097_bO, player.field_71085_bR, partialTick) - posZ;
            float bodyYaw = (float) interpolate(player.field_70760_ar, player.field_70761_aq, partialTick);

            double yawRadians = Math.toRadians(bodyYaw);
            double sin = Math.sin(yawRadians);
            double cos = Math.cos(yawRadians);
            // Rotates the world-space offset by body yaw into body-relative axes.
            double bodyX = capeX * sin - capeZ * cos;
            double bodyZ = -capeX * cos - capeZ * sin;
            // capeY of -1 gives -10, which is clamped to -6. capeY of 5 gives 50, which is clamped
            // to 32.
            float pitch = MathHelper.func_76131_a((float) capeY * 10.0F, -6.0F, 32.0F);
            // Negative values are cut to 0, so tilt can only add forward rotation.
            float tilt = Math.max(0.0F, (float) (bodyX * 100.0));
            float sway = (float) (bodyZ * 100.0);
            float stride = player.field_70141_P + (player.field_70140_Q - player.field_70141_P) * partialTick;
            float horizontalSpeed = player.field_71107_bF + (player.field_71109_bG - player.field_71107_bF) * partialTick;
            // The sine of stride adds a swing of up to ±32 × horizontalSpeed degrees.
            pitch += MathHelper.func_76126_a(stride * 6.0F) * 32.0F * horizontalSpeed;
            if (player.func_70093_af()) {
                pitch += 25.0F;
            }

            // With tilt 10 and pitch 0, the X rotation is 6 + 5 + 0 = 11 degrees.
            GL11.glRotatef(6.0F + tilt * 0.5F + pitch, 1.0F, 0.0F, 0.0F);
            GL11.glRotatef(sway * 0.5F, 0.0F, 0.0F, 1.0F);
            GL11.glRotatef(-sway * 0.5F, 0.0F, 1.0F, 0.0F);
            GL11.glRotatef(180.0F, 0.0F, 1.0F, 0.0F);

            event.renderer.field_77109_a.func_78111_c(0.0625F);
        } finally {
            GL11.glPopMatrix();
        }
    }

    /**
     * Linear blend: partialTick 0 gives previous and 1 gives current. For example, 2 and 4 at 0.25
     * give 2.5.
     */
    private static double interpolate(double previous, double current, float partialTick) {
        return previous + (current - previous) * partialTick;
    }
}
