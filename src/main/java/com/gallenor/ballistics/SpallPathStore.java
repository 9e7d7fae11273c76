package com.gallenor.ballistics;

import com.gallenor.config.TBConfig;

import java.util.ArrayDeque;
import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side ring buffer of recent spall burst polylines. Bursts are only
 * recorded when {@code SPALL_PATH_RENDER_TICKS} is greater than zero.
 */
public final class SpallPathStore {

    /**
     * The arrays are copies taken at record time, so callers may reuse their buffers.
     */
    public record Record(ResourceKey<Level> dimension, Vec3 origin, int[] rayPointCounts, float[] points,
                         long gameTick) {
    }

    /**
     * Only the newest 8 bursts are kept, and the oldest is evicted first.
     */
    private static final int CAPACITY = 8;
    private static final long EXPIRY_TICKS = 200 * 60; // drop stale impacts after 10 min at 20 TPS

    /**
     * Shared across all levels. Every access synchronizes on this deque.
     */
    private static final ArrayDeque<Record> RECORDS = new ArrayDeque<>();

    private SpallPathStore() {
    }

    public static void record(ServerLevel level, Vec3 origin, float[] points, int[] rayPointCounts) {
        if (TBConfig.SPALL_PATH_RENDER_TICKS.get() <= 0) {
            return;
        }
        // need at least one ray with one segment = two points = 6 floats
        if (points == null || rayPointCounts == null || points.length < 6 || rayPointCounts.length == 0) {
            return;
        }
        synchronized (RECORDS) {
            RECORDS.addLast(new Record(level.m_46472_(), origin,
                    rayPointCounts.clone(), points.clone(), level.m_46467_()));
            while (RECORDS.size() > CAPACITY) {
                RECORDS.removeFirst();
            }
        }
    }

    /** Closest stored burst in this dimension within {@code maxDist}, else the
     *  newest in-dimension burst regardless of distance. Null when the
     *  buffer is empty or everything expired. */
    @Nullable
    public static Record nearest(ServerLevel level, Vec3 pos, double maxDist) {
        synchronized (RECORDS) {
            long now = level.m_46467_();
            Record best = null;
            // A maxDist of zero or less means no distance limit.
            double bestDistSqr = maxDist > 0 ? maxDist * maxDist : Double.MAX_VALUE;
            for (Record record : RECORDS) {
                // Expired records are skipped but stay in the deque until evicted by capacity or
                // clear().
                if (record.dimension() != level.m_46472_() || now - record.gameTick() > EXPIRY_TICKS) {
                    continue;
                }
                double distSqr = record.origin().m_82557_(pos);
                // Iteration runs oldest to newest, so "<=" lets the newer burst win a tie.
                if (distSqr <= bestDistSqr) {
                    bestDistSqr = distSqr;
                    best = record;
                }
            }
            if (best != null) {
                return best;
            }
            // Fallback: walks from newest to oldest and ignores distance.
            for (Iterator<Record> it = RECORDS.descendingIterator(); it.hasNext(); ) {
                Record record = it.next();
                if (record.dimension() == level.m_46472_() && now - record.gameTick() <= EXPIRY_TICKS) {
                    return record;
                }
            }
            return null;
        }
    }

    public static void clear() {
        synchronized (RECORDS) {
            RECORDS.clear();
        }
    }
}
