/*
 * Fires fragment bursts through SpallBounce.simulate in a level with a stone floor and a wall, and
 * in one test a contraption snapshot in front of the wall. The checks cover the order and energy
 * of body strikes, the blocks the stop handler saw, the ricochet count, and the polyline, whose
 * points are flat xyz floats with a point count per ray. The handler field both logs each stop and
 * chooses the bounce, and AfterEach switches the fixture's mods off again so contraption lookups
 * do not leak between tests.
 */
package com.gallenor.ballistics;

import static com.gallenor.util.ContraptionFixture.PLATE;
import static com.gallenor.util.ContraptionFixture.STONE;
import static com.gallenor.util.ContraptionFixture.mods;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.gallenor.util.ContraptionCompat;
import com.gallenor.util.ContraptionFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Fragment rays clipped against a level with walls and a contraption snapshot. */
class SpallBounceTest {
    private static final Block WALL = BuiltInRegistries.f_256975_.register(new ResourceLocation("gtest", "spall_wall"), new Block());
    private static final EntityType<LivingEntity> BODY = new EntityType<>(0.6f, 1.8f);

    /** Block stops in order; only the stone floor lets a fragment bounce (multiplier 0 elsewhere). */
    private final List<BlockState> stops = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so the stops list starts empty every time.
     */
    private final SpallBounce.BlockStopHandler handler = (level, projectile, pos, state, hit, normal, energy) -> {
        stops.add(state);
        return state.m_60734_() == STONE ? 1 : 0;
    };

    @AfterEach
    void unload() {
        // Undoes the mods(true, false) the contraption test turns on.
        mods(false, false);
    }

    /** A stone floor (top at y=64) from x=0 to 24 and a wall at x=20, y 64..75. */
    private static ServerLevel walledLevel() {
        ServerLevel level = ContraptionFixture.level();
        for (int x = 0; x <= 24; x++) {
            // Floor and wall span z -8..8, so a ray at z=0.5 stays over floor and meets the wall.
            for (int z = -8; z <= 8; z++) {
                level.m_46597_(new BlockPos(x, 63, z), STONE.m_49966_());
                if (x == 20) for (int y = 64; y <= 75; y++) level.m_46597_(new BlockPos(x, y, z), WALL.m_49966_());
            }
        }
        return level;
    }

    private SpallBounce.Result fire(ServerLevel level, ContraptionCompat.ContraptionSnapshot snapshot, Vec3 origin,
                                    Vec3 dir, double coneCos, int fragments, List<LivingEntity> bodies, int maxSegments) {
        // Only origin, direction, cone, fragment count, bodies and segment budget vary; the other
        // arguments are fixed, and the random source is seeded with 1 so each burst repeats.
        return SpallBounce.simulate(level, null, snapshot, origin, dir, coneCos, fragments, 40, bodies, handler,
                3, 0.5, 0.3, 0.4, 0.8, 0.05, 0, maxSegments, 0, true, RandomSource.m_216335_(1));
    }

    @Test
    void fragmentStrikesBodiesInOrderThenSkimsTheFloorIntoTheWall() {
        ServerLevel level = walledLevel();
        LivingEntity far = new LivingEntity(BODY, level), near = new LivingEntity(BODY, level);
        far.m_6034_(6, 64, 0.5);
        near.m_6034_(3, 64, 0.5);

        // One fragment down at a 3 degree slope: through both bodies, skims the floor at x=10.5, climbs into the wall.
        SpallBounce.Result r = fire(level, null, new Vec3(0.5, 64.5, 0.5), new Vec3(1, -0.05, 0), 1.0, 1,
                List.of(far, near), 16);

        // Bodies are given far first, yet strikes follow the ray: near at x=3, then far at x=6.
        assertEquals(2, r.strikes.size());
        assertSame(near, r.strikes.get(0).entity());
        assertSame(far, r.strikes.get(1).entity());
        assertEquals(1.0, r.strikes.get(0).energy(), 1e-9);
        // The first strike keeps the full starting energy; the second sees 0.6 of it.
        assertEquals(0.6, r.strikes.get(1).energy(), 1e-9);

        // Stone returns multiplier 1, so one bounce; the wall returns 0 and ends the ray.
        assertEquals(1, r.ricochets);
        assertEquals(List.of(STONE.m_49966_(), WALL.m_49966_()), stops);
        // One ray, three points: origin, floor hit, wall hit.
        assertArrayEquals(new int[] {3}, r.polyline.rayPointCounts);
        float[] p = r.polyline.points;
        // Dropping 0.05 per block from y 64.5 reaches the floor top at 64 after 10 blocks, so x =
        // 0.5 + 10 = 10.5.
        assertArrayEquals(new float[] {0.5f, 64.5f, 0.5f, 10.5f, 64f, 0.5f}, Arrays.copyOf(p, 6), 1e-3f);
        // The wall block at x=20 spans 20..21, so the climbing fragment stops on its near face at
        // x=20.
        assertEquals(20f, p[6], 1e-3f);
    }

    @Test
    void contraptionCellStopsTheRayBeforeTheWallAndTheSegmentBudgetIsShared() {
        // Turns contraption support on so the snapshot's cells are hit.
        mods(true, false);
        ServerLevel level = walledLevel();
        ContraptionCompat.ContraptionSnapshot snapshot = ContraptionCompat.snapshot(
                ContraptionFixture.contraption(level, new Vec3(11, 66, 0), 0, 0, new BlockPos(0, 0, 0)));

        SpallBounce.Result r = fire(level, snapshot, new Vec3(0.5, 66.5, 0.5), new Vec3(1, 0, 0), 1.0, 1, null, 16);
        // The plate cell sits at x=11, ahead of the wall at x=20, and its multiplier 0 stops the
        // ray before the wall is reached.
        assertEquals(List.of(PLATE.m_49966_()), stops);
        assertArrayEquals(new float[] {0.5f, 66.5f, 0.5f, 11f, 66.5f, 0.5f}, r.polyline.points, 1e-3f);

        // One segment for the whole burst: the first ray spends it, the others keep only their origin.
        r = fire(level, snapshot, new Vec3(0.5, 66.5, 0.5), new Vec3(1, 0, 0), 0.98, 3, null, 1);
        assertArrayEquals(new int[] {2, 1, 1}, r.polyline.rayPointCounts);
        // Four points in all (2 + 1 + 1), at three floats each, gives 12.
        assertEquals(12, r.polyline.points.length);
    }
}
