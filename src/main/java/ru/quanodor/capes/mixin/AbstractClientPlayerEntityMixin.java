/*
 * Hooks the return of method_52814 on class_742 and looks the player up in ClientCapeManager by
 * profile name. When a cape texture comes back, the returned class_8685 is replaced with a copy
 * whose third component is that texture. Every other component is carried over from the original.
 */
package ru.quanodor.capes.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.quanodor.capes.client.ClientCapeManager;

/** Gives the player's skin textures the animated cape, when the player has one. */
@Mixin(class_742.class)
public abstract class AbstractClientPlayerEntityMixin {
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void quanodor_capes$animatedCape(CallbackInfoReturnable<class_8685> info) {
        class_2960 cape = ClientCapeManager.capeTexture(((class_1657) (Object) this).method_7334().getName());
        // A null texture means no cape, and the original value is returned unchanged.
        if (cape == null) return;
        class_8685 skin = info.getReturnValue();
        info.setReturnValue(new class_8685(skin.comp_1626(), skin.comp_1911(), cape, skin.comp_1628(),
                skin.comp_1629(), skin.comp_1630()));
    }
}
