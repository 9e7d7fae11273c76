package com.gallenor.hitcam;

import com.gallenor.config.TBConfig;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side per-projectile trajectory buffer for hitcam replay. Buffers are weakly keyed by
 * entity and capped at the configured number of samples.
 */
public final class HitcamRecorder {

    /**
     * Weak keys let a buffer go once its entity is otherwise unreachable. WeakHashMap is
     * unsynchronized, so every call here must come from one thread.
     */
    private static final WeakHashMap<Entity, Deque<HitcamSample>> RECORDS = new WeakHashMap<>();
    /**
     * This strong reference keeps the latest projectile and its buffer alive until another is
     * recorded or clearAll runs.
     */
    private static Entity lastProjectile;

    /** Cached reflection handle for a projectile's {@code orientation} field. */
    private static Field orientationField;

    private HitcamRecorder() {}

    /**
     * Appends one trajectory sample for {@code projectile}.
     *
     * @return {@code true} if this is the first sample for the entity, {@code false} otherwise
     */
    public static boolean record(Entity projectile) {
        if (!TBConfig.HITCAM_ENABLED.get()) return false;
        if (projectile.m_213877_()) return false;

        Deque<HitcamSample> deque = RECORDS.computeIfAbsent(projectile, e -> new ArrayDeque<>());
        // Read before appending. With a configured maximum of 0 the buffer is emptied after every
        // append, so every call returns true.
        boolean first = deque.isEmpty();

        lastProjectile = projectile;

        Vec3 pos = projectile.m_20182_();
        Vec3 orient = orientationOf(projectile);
        deque.addLast(new HitcamSample(
            pos.f_82479_, pos.f_82480_, pos.f_82481_,
            (float) orient.f_82479_, (float) orient.f_82480_, (float) orient.f_82481_
        ));

        // Oldest samples go first: with a maximum of 3, a fourth sample evicts the earliest.
        int max = TBConfig.HITCAM_MAX_SAMPLES.get();
        while (deque.size() > max) deque.pollFirst();

        return first;
    }

    /**
     * Unit forward vector of the projectile: its {@code orientation} field (looked up by reflection
     * along the class hierarchy) if that holds a non-zero {@link Vec3}, otherwise the entity look
     * vector, otherwise {@code +Y}.
     */
    private static Vec3 orientationOf(Entity projectile) {
        try {
            if (orientationField == null) {
                // Resolved from the first projectile class seen and reused for every later
                // projectile; if no class in the hierarchy declares the field, the search repeats
                // on each call.
                Class<?> c = projectile.getClass();
                while (c != null && orientationField == null) {
                    try {
                        Field f = c.getDeclaredField("orientation");
                        f.setAccessible(true);
                        orientationField = f;
                    } catch (NoSuchFieldException ignored) {
                        c = c.getSuperclass();
                    }
                }
            }
            if (orientationField != null) {
                Object value = orientationField.get(projectile);
                // Near-zero values fall through to the look vector instead of being normalised.
                if (value instanceof Vec3 v && v.m_82556_() > 1.0E-6) {
                    return v.m_82541_();
                }
            }
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException ignored) {
            // falls through to the look vector; IllegalArgumentException is a projectile whose class
            // does not hold the cached field
        }
        Vec3 look = projectile.m_20154_();
        if (look.m_82556_() < 1.0E-6) return new Vec3(0, 1, 0);
        return look.m_82541_();
    }

    /** The most recently recorded projectile, or {@code null}. */
    public static Entity lastProjectile() { return lastProjectile; }

    /**
     * Copy of the last recorded projectile's trajectory. Empty list if no projectile has been
     * recorded yet.
     */
    public static List<HitcamSample> lastSamples() {
        if (lastProjectile == null) return List.of();
        return samplesOf(lastProjectile);
    }

    /**
     * Copy of the recorded samples for one projectile, or empty if it has no buffered samples.
     * The buffer itself is kept.
     */
    public static List<HitcamSample> samplesOf(Entity projectile) {
        if (projectile == null) return List.of();
        Deque<HitcamSample> deque = RECORDS.get(projectile);
        // A copy, so callers neither change the buffer nor see later samples.
        return deque == null ? List.of() : new ArrayList<>(deque);
    }

    /** Drops every buffered trajectory, {@link #lastProjectile} and the cached reflection handle. */
    public static void clearAll() {
        RECORDS.clear();
        lastProjectile = null;
        orientationField = null;
    }
}
