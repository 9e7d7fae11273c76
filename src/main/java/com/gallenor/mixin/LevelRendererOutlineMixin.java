package com.gallenor.mixin;

import com.gallenor.client.hitcam.ClientHitcamPiP;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns off vanilla's entity outline pass while the PiP is being rendered.
 *
 * <p>Both the SRG and the official method name are targeted, each with its own injector and
 * {@code require = 0}, so only the matching one applies and a miss does not fail.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererOutlineMixin {

    /**
     * Returning false at HEAD skips the vanilla check for the whole PiP pass. Outside the PiP, the
     * vanilla result stands.
     */
    @Inject(method = "m_109817_()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctb$pipDisableOutlinesSrg(CallbackInfoReturnable<Boolean> cir) {
        if (ClientHitcamPiP.isRenderingPip()) cir.setReturnValue(false);
    }

    /**
     * Official-name twin. Keep its condition identical to the SRG hook.
     */
    @Inject(method = "shouldRenderEntityOutlines()Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctb$pipDisableOutlinesOfficial(CallbackInfoReturnable<Boolean> cir) {
        if (ClientHitcamPiP.isRenderingPip()) cir.setReturnValue(false);
    }
}
