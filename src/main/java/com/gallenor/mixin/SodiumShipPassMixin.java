package com.gallenor.mixin;

import com.gallenor.client.hitcam.ClientHitcamPiP;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flags the Valkyrien Skies ship terrain pass inside VS's Sodium render-section mixin: the flag in
 * {@link ClientHitcamPiP} is set at the start of the render-layer lambda and cleared on return.
 * {@code require = 0}: if the lambda is not found, ships are simply not flagged.
 */
@Pseudo
@Mixin(targets = "org.valkyrienskies.mod.forge.mixin.compat.sodium.MixinRenderSectionManager",
       remap = false)
public abstract class SodiumShipPassMixin {

    /**
     * The trailing wildcard matches the lambda whatever its descriptor is, so neither hook depends
     * on the lambda's parameter list.
     */
    @Inject(
        method = "lambda$redirectRenderLayer$0*",
        at = @At("HEAD"),
        require = 0,
        cancellable = true
    )
    private void ctb$shipTerrainPassStart(CallbackInfo ci) {
        ClientHitcamPiP.setShipTerrainPass(true);
    }

    /**
     * Injected before every return in the lambda, so each returning path clears the flag set at
     * HEAD.
     */
    @Inject(
        method = "lambda$redirectRenderLayer$0*",
        at = @At("RETURN"),
        require = 0
    )
    private void ctb$shipTerrainPassEnd(CallbackInfo ci) {
        ClientHitcamPiP.setShipTerrainPass(false);
    }
}
