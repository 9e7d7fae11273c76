package com.gallenor.debug;

import net.minecraft.world.entity.Entity;

/**
 * Debug slowdown for shells in flight: with a factor N above 1, a shell's tick runs only on
 * every N-th game tick, so its flight plays N times slower. Set by the slowdown debug command;
 * 1 (the default) turns it off.
 */
public final class TBProjectileSlowdown {
    private static volatile int factor = 1;

    /** Sets the slowdown factor; values below 1 count as 1 (off). */
    public static void setFactor(int newFactor) {
        factor = Math.max(1, newFactor);
    }

    public static int factor() {
        return factor;
    }

    /** Whether this tick of {@code projectile} is to be skipped; never while the factor is 1. */
    public static boolean shouldSkip(Entity projectile) {
        int f = factor;
        if (f <= 1) return false;
        // Game time keeps counting while the shell's own ticks are skipped, so every shell
        // runs on the same N-th ticks.
        return projectile.m_9236_().m_46467_() % f != 0;
    }

    private TBProjectileSlowdown() {}
}
