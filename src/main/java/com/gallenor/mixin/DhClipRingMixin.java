package com.gallenor.mixin;

import com.gallenor.client.hitcam.DistantHorizonsCompat;
import com.gallenor.config.TBConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the {@code 16.0F} constant in DH's {@code DhTerrainShaderProgram.fillUniformData} with 0
 * while {@link DistantHorizonsCompat#shouldPatchCamera()} is true and terrain streaming is off.
 * Otherwise DH keeps its stock value. {@link Pseudo} plus {@code require = 0}: an absent DH or a
 * changed {@code fillUniformData} leaves the injection unapplied.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.render.renderer.DhTerrainShaderProgram")
public abstract class DhClipRingMixin {

    /**
     * Without an ordinal, this matches every 16.0F float literal in fillUniformData. Any other
     * 16.0F in that method is zeroed under the same condition.
     */
    @ModifyConstant(method = "fillUniformData", constant = @Constant(floatValue = 16.0F), remap = false, require = 0)
    private float ctb$pipClipMargin(float original) {
        // Drop the +16 clip margin only when the terrain stream config is off.
        return (DistantHorizonsCompat.shouldPatchCamera()
                && !TBConfig.HITCAM_TERRAIN_STREAM.get()) ? 0.0F : original;
    }
}
