/*
 * Exercises SpallPathStore on a level of a new MinecraftServer: recording bursts of flat xyz
 * points with per-ray counts, nearest lookup by origin within a radius and per dimension, keeping
 * the eight newest, skipping bursts too short or recorded while the render ticks setting is 0, and
 * expiry by level ticks. AfterEach clears the static store and restores the config default, since
 * both outlive a single test.
 */
package com.gallenor.ballistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.gallenor.config.TBConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Bursts are recorded, found nearest within a radius, and expire. */
class SpallPathStoreTest {

    /**
     * Two points, one segment; COUNTS says one ray holds both.
     */
    static final float[] POINTS = { 0, 0, 0, 1, 1, 1 };
    static final int[] COUNTS = { 2 };

    final ServerLevel level = new MinecraftServer().m_129783_();

    @AfterEach
    void reset() {
        SpallPathStore.clear();
        TBConfig.SPALL_PATH_RENDER_TICKS.set(TBConfig.SPALL_PATH_RENDER_TICKS.getDefault());
    }

    /**
     * Expiry is counted in the level's own ticks, so time passes only through these calls.
     */
    static void ticks(ServerLevel level, int n) {
        for (int i = 0; i < n; i++) level.tick();
    }

    @Test
    void nearestWithinRadiusElseNewestInDimension() {
        SpallPathStore.record(level, new Vec3(0, 0, 0), POINTS, COUNTS);
        SpallPathStore.record(level, new Vec3(100, 0, 0), POINTS, COUNTS);
        SpallPathStore.record(level, new Vec3(200, 0, 0), POINTS, COUNTS);

        // The point at x=95 lies 5 blocks from the burst at 100, inside the radius of 10.
        assertEquals(new Vec3(100, 0, 0), SpallPathStore.nearest(level, new Vec3(95, 0, 0), 10).origin());
        // none within 10 blocks: the newest burst is answered
        assertEquals(new Vec3(200, 0, 0), SpallPathStore.nearest(level, new Vec3(50, 0, 0), 10).origin());

        ServerLevel nether = new ServerLevel(level.m_7654_(),
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether")));
        // Same server, other dimension key: the bursts in the overworld are not answered there.
        assertNull(SpallPathStore.nearest(nether, new Vec3(0, 0, 0), 10));
    }

    @Test
    void recordCopiesArraysAndKeepsEightNewest() {
        // Cloned so the mutation below cannot touch the shared POINTS.
        float[] points = POINTS.clone();
        SpallPathStore.record(level, new Vec3(0, 0, 0), points, COUNTS);
        points[0] = 42;
        // The stored burst still reads 0, so record kept its own copy.
        assertEquals(0f, SpallPathStore.nearest(level, Vec3.f_82478_, 1).points()[0]);

        // Nine bursts in all, so the first one, at origin 0, is dropped.
        for (int i = 1; i <= 8; i++) SpallPathStore.record(level, new Vec3(i * 10, 0, 0), POINTS, COUNTS);
        // the burst at 0 was evicted: the nearest to 0 is now the one at 10
        assertEquals(new Vec3(10, 0, 0), SpallPathStore.nearest(level, Vec3.f_82478_, 0).origin());
    }

    @Test
    void nothingRecordedWhenOffOrTooShort() {
        // Three floats make one point, too short to record.
        SpallPathStore.record(level, Vec3.f_82478_, new float[] { 0, 0, 0 }, COUNTS);
        // A render time of 0 turns recording off.
        TBConfig.SPALL_PATH_RENDER_TICKS.set(0);
        SpallPathStore.record(level, Vec3.f_82478_, POINTS, COUNTS);
        assertNull(SpallPathStore.nearest(level, Vec3.f_82478_, 0));
    }

    @Test
    void burstsExpireAfterTenMinutes() {
        SpallPathStore.record(level, Vec3.f_82478_, POINTS, COUNTS);
        // 12,000 ticks is ten minutes at 20 ticks a second; the burst is still kept at exactly
        // that age.
        ticks(level, 12_000);
        SpallPathStore.Record kept = SpallPathStore.nearest(level, Vec3.f_82478_, 0);
        // A far point with radius 1 finds nothing near and falls back to the same record object.
        assertSame(kept, SpallPathStore.nearest(level, new Vec3(500, 0, 0), 1), "still the fallback");
        // One tick past ten minutes the burst has expired.
        ticks(level, 1);
        assertNull(SpallPathStore.nearest(level, Vec3.f_82478_, 0));
    }
}
