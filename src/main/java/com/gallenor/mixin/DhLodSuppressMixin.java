package com.gallenor.mixin;

import com.gallenor.client.hitcam.DistantHorizonsCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Distant Horizons' LOD render pass while {@link DistantHorizonsCompat#shouldSuppressLods()} is
 * true: SUPPRESS mode, or the fallback latched after a failed view render. {@link Pseudo} plus
 * {@code require = 0}: an absent DH or a changed {@code renderLods} leaves the injection unapplied.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.api.internal.ClientApi")
public abstract class DhLodSuppressMixin {

    /** The arguments of renderLods differ between DH versions, so the handler takes only the callback. */
    @Inject(method = "renderLods", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctb$suppressPipLods(CallbackInfo ci) {
        if (DistantHorizonsCompat.shouldSuppressLods()) ci.cancel();
    }
}
