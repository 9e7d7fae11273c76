package com.gallenor.mixin;

import com.gallenor.debug.TBProjectileSlowdown;
import com.gallenor.hitcam.HitcamRecorder;
import com.gallenor.hitcam.TerminalBallisticsRecorder;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the head of the medium-cannon projectile tick ({@code tick} / {@code m_8119_}): records a
 * hitcam sample, announces the projectile on its first sample, and cancels the tick when
 * {@link TBProjectileSlowdown} says to skip it. If the target class is absent the Pseudo mixin
 * simply never applies.
 */
@Pseudo
@Mixin(targets = "riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile",
       remap = false)
public abstract class CBCMWMediumCannonProjectileTickMixin {

    /**
     * Both names are listed so the hook matches whichever one the target class has at runtime;
     * remap = false keeps them literal.
     */
    @Inject(method = { "tick", "m_8119_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void ctb$mediumCannonTick(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;

        // The first recorded sample marks the projectile as spawned.
        if (HitcamRecorder.record(self)) {
            TerminalBallisticsRecorder.onProjectileSpawned(self);
        }

        // Recording already happened above, so a cancelled tick still leaves a sample; cancelling
        // at HEAD skips the whole original tick body.
        if (TBProjectileSlowdown.shouldSkip(self)) {
            ci.cancel();
        }
    }
}
