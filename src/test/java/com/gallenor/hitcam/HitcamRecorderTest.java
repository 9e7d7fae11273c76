/*
 * Drives HitcamRecorder directly with plain entities on a bare server level. Each record call
 * samples position and a normalised heading. The list is capped by HITCAM_MAX_SAMPLES and keeps
 * the newest samples, and the recorder remembers the last projectile and its samples. The recorder
 * and both config values are reset before and after each test.
 */
package com.gallenor.hitcam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.config.TBConfig;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A shell's flight is sampled each tick, capped at the configured count. */
class HitcamRecorderTest {

    /** A shell as the cannon mods declare it: its heading in an {@code orientation} field. */
    static class Shell extends Entity {
        /**
         * Set by each test. A zero vector here makes the recorder fall back to the look vector, as
         * the second test shows.
         */
        Vec3 orientation;

        Shell(Level level) { super(new EntityType<>(0.2F, 0.2F), level); }
    }

    final Level level = new MinecraftServer().m_129783_();

    /**
     * Resetting on both sides keeps samples and config changes from another test class out of
     * these tests.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        HitcamRecorder.clearAll();
        TBConfig.HITCAM_MAX_SAMPLES.set(TBConfig.HITCAM_MAX_SAMPLES.getDefault());
        TBConfig.HITCAM_ENABLED.set(true);
    }

    @Test
    void samplesPositionAndHeadingKeepingTheNewest() {
        // A cap of 3 across five samples keeps x = 2, 3 and 4, and the heading (0, 0, 5) is stored
        // normalised as (0, 0, 1).
        TBConfig.HITCAM_MAX_SAMPLES.set(3);
        Shell shell = new Shell(level);
        shell.orientation = new Vec3(0, 0, 5);
        for (int i = 0; i < 5; i++) {
            shell.m_6034_(i, 64, 0);
            // record returns true only for a shell's first sample, not for the later ones.
            assertEquals(i == 0, HitcamRecorder.record(shell), "first sample only at " + i);
        }
        List<HitcamSample> samples = HitcamRecorder.samplesOf(shell);
        assertEquals(List.of(new HitcamSample(2, 64, 0, 0, 0, 1), new HitcamSample(3, 64, 0, 0, 0, 1),
                new HitcamSample(4, 64, 0, 0, 0, 1)), samples);
        assertSame(shell, HitcamRecorder.lastProjectile());
        assertEquals(samples, HitcamRecorder.lastSamples());
    }

    @Test
    void headingFallsBackToTheLookVector() {
        Shell shell = new Shell(level);
        shell.orientation = Vec3.f_82478_;
        shell.m_146926_(90F); // looking straight down
        HitcamRecorder.record(shell);
        HitcamSample s = HitcamRecorder.samplesOf(shell).get(0);
        // A pitch of 90 gives a look vector pointing straight down, so the heading's y is -1.
        assertEquals(-1F, s.oy(), 1e-6);

        // A projectile of a class without the shell's field, recorded after it.
        Entity other = new Entity(new EntityType<>(0.2F, 0.2F), level);
        other.m_146926_(90F);
        HitcamRecorder.record(other);
        assertEquals(-1F, HitcamRecorder.samplesOf(other).get(0).oy(), 1e-6);
    }

    @Test
    void nothingRecordedWhenOffOrRemoved() {
        Shell shell = new Shell(level);
        shell.orientation = new Vec3(1, 0, 0);
        TBConfig.HITCAM_ENABLED.set(false);
        // With the hitcam disabled, nothing is recorded.
        assertFalse(HitcamRecorder.record(shell));
        TBConfig.HITCAM_ENABLED.set(true);
        shell.m_146870_();
        // After m_146870_() nothing is recorded either, even with the hitcam enabled again.
        assertFalse(HitcamRecorder.record(shell));
        assertTrue(HitcamRecorder.samplesOf(shell).isEmpty());
        // Neither refused call set the recorder's last samples.
        assertTrue(HitcamRecorder.lastSamples().isEmpty());
    }
}
