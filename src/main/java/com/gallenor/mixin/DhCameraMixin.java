package com.gallenor.mixin;

import com.gallenor.client.hitcam.DistantHorizonsCompat;
import com.gallenor.config.TBConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Points Distant Horizons' render wrapper at the PiP camera while
 * {@link DistantHorizonsCompat#shouldPatchCamera()} is true: camera position, look vector and render
 * distance are overridden.
 *
 * <p>The target is a {@link Pseudo} mixin with {@code require = 0}, so a missing DH class or method is
 * skipped silently.
 */
@Pseudo
@Mixin(targets = "loaderCommon.forge.com.seibel.distanthorizons.common.wrappers.minecraft.MinecraftRenderWrapper")
public abstract class DhCameraMixin {

    /** PiP camera position, converted to DH's vector type; left alone if the conversion fails. */
    @Inject(method = "getCameraExactPosition", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctb$pipCameraPosition(CallbackInfoReturnable<Object> cir) {
        // Outside the patch window, DH reads its own camera.
        if (!DistantHorizonsCompat.shouldPatchCamera()) return;
        // If the conversion to DH's vector type yields null, DH keeps its own position and nothing
        // is counted.
        Object v = DistantHorizonsCompat.makeDhVec3d(DistantHorizonsCompat.pipCameraPosition());
        if (v != null) { DistantHorizonsCompat.countPatchRedirect(); cir.setReturnValue(v); }
    }

    /**
     * Same pattern for the look direction, converted to DH's float vector type.
     */
    @Inject(method = "getLookAtVector", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctb$pipLookVector(CallbackInfoReturnable<Object> cir) {
        if (!DistantHorizonsCompat.shouldPatchCamera()) return;
        Object v = DistantHorizonsCompat.makeDhVec3f(DistantHorizonsCompat.pipLookDirection());
        if (v != null) { DistantHorizonsCompat.countPatchRedirect(); cir.setReturnValue(v); }
    }

    /** DH chunk radius: one less than the terrain-stream radius when streaming is on, otherwise 0. */
    @Inject(method = "getRenderDistance", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void ctb$pipRenderDistance(CallbackInfoReturnable<Integer> cir) {
        // When not patching, DH computes its own render distance.
        if (!DistantHorizonsCompat.shouldPatchCamera()) return;
        // Example: stream radius 8 gives DH radius 7. Radius 1 or 0 gives 0 because of the max.
        // With streaming off, the result is always 0.
        cir.setReturnValue(TBConfig.HITCAM_TERRAIN_STREAM.get()
                ? Math.max(0, TBConfig.HITCAM_TERRAIN_STREAM_RADIUS.get() - 1) : 0);
    }
}
