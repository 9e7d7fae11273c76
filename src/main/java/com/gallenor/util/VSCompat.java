package com.gallenor.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection-only bridge to Valkyrien Skies ships.
 *
 * <p>Compiles without VS on the classpath. Accessors used:
 * <ul>
 *   <li>{@code VSGameUtilsKt.getShipManagingPos(Level, BlockPos)} → the ship whose shipyard holds the block</li>
 *   <li>{@code VSGameUtilsKt.getShipsIntersecting(Level, AABB)} → ships whose world bounds meet the box</li>
 *   <li>{@code VSGameUtilsKt.getAllShips(Level)} → ship collection with {@code getById(long)}</li>
 *   <li>{@code VSGameUtilsKt.isBlockInShipyard(Level, double, double, double)} (a null level asks the
 *       shipyard region alone)</li>
 *   <li>ship {@code getId()}, {@code getShipAABB()} ({@code minX()/minY()/minZ()}),
 *       {@code getTransform()} → {@code getShipToWorld()} / {@code getWorldToShip()} (JOML matrices)</li>
 * </ul>
 *
 * <p>The static lookups are resolved once; when VS is not loaded or anything fails, the answers are
 * neutral: no ship (null), id -1, not a shipyard coordinate, points unchanged by
 * {@link #toWorldCoordinates}, null where a point cannot be converted.
 */
public final class VSCompat {
    private static final Logger LOG = LoggerFactory.getLogger("CBCTB/VSCompat");

    private static final String UTILS_CLASS = "org.valkyrienskies.mod.common.VSGameUtilsKt";

    /** null means not probed yet; the first answer is kept for the rest of the process. */
    private static Boolean available;
    private static Method managingPosMethod;
    private static Method intersectingMethod;
    private static Method allShipsMethod;
    private static Method inShipyardMethod;

    /** Instance accessors on ships, transforms and AABBs, per class and name; empty when missing. */
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    public static boolean available() {
        if (available == null) {
            try {
                if (!ModList.get().isLoaded("valkyrienskies")) {
                    available = false;
                } else {
                    Class<?> utils = Class.forName(UTILS_CLASS);
                    managingPosMethod = utils.getMethod("getShipManagingPos", Level.class, BlockPos.class);
                    intersectingMethod = utils.getMethod("getShipsIntersecting", Level.class, AABB.class);
                    allShipsMethod = utils.getMethod("getAllShips", Level.class);
                    inShipyardMethod = utils.getMethod("isBlockInShipyard",
                            Level.class, double.class, double.class, double.class);
                    available = true;
                }
            } catch (Throwable t) {
                LOG.debug("[ctb] Valkyrien Skies bridge unavailable: {}", t.toString());
                available = false;
            }
        }
        return available;
    }

    /** The ship whose shipyard holds {@code pos}, or null. */
    @Nullable
    public static Object shipManaging(Level level, BlockPos pos) {
        if (!available()) return null;
        try {
            return managingPosMethod.invoke(null, level, pos);
        } catch (Throwable t) {
            LOG.debug("[ctb] shipManaging failed: {}", t.getMessage());
            return null;
        }
    }

    /** The first ship whose world bounds hold the world point {@code pos} (half a block of slack), or null. */
    @Nullable
    public static Object shipMountedAt(Level level, Vec3 pos) {
        if (!available()) return null;
        try {
            Object ships = intersectingMethod.invoke(null, level, new AABB(pos, pos).m_82400_(0.5));
            if (ships instanceof Iterable<?> it) {
                for (Object ship : it) if (ship != null) return ship;
            }
            return null;
        } catch (Throwable t) {
            LOG.debug("[ctb] shipMountedAt failed: {}", t.getMessage());
            return null;
        }
    }

    /** The ship with this id in the level, or null. */
    @Nullable
    public static Object shipById(Level level, long id) {
        if (!available() || id < 0) return null;
        try {
            Object ships = allShipsMethod.invoke(null, level);
            if (ships == null) return null;
            return ships.getClass().getMethod("getById", long.class).invoke(ships, id);
        } catch (Throwable t) {
            LOG.debug("[ctb] shipById failed: {}", t.getMessage());
            return null;
        }
    }

    /** The ship's id, or -1 for no ship. */
    public static long shipId(@Nullable Object ship) {
        if (ship == null) return -1;
        try {
            return call(ship, "getId") instanceof Number n ? n.longValue() : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Minimum corner of the ship's shipyard block bounds, or null. */
    @Nullable
    public static Vec3 shipAABBMin(@Nullable Object ship) {
        if (ship == null) return null;
        try {
            Object aabb = call(ship, "getShipAABB");
            if (aabb == null) return null;
            return new Vec3(((Number) call(aabb, "minX")).doubleValue(),
                    ((Number) call(aabb, "minY")).doubleValue(),
                    ((Number) call(aabb, "minZ")).doubleValue());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether {@code pos} lies in the shipyard region (false without VS). */
    public static boolean isShipyardCoordinate(Vec3 pos) {
        if (!available()) return false;
        try {
            return Boolean.TRUE.equals(inShipyardMethod.invoke(null, null, pos.f_82479_, pos.f_82480_, pos.f_82481_));
        } catch (Throwable t) {
            return false;
        }
    }

    /** A shipyard point mapped to the world; any other point (or any failure) comes back unchanged. */
    public static Vec3 toWorldCoordinates(Level level, Vec3 pos) {
        Object ship = shipManaging(level, BlockPos.m_274446_(pos));
        if (ship == null) return pos;
        Vec3 world = shipLocalToWorld(ship, pos);
        return world != null ? world : pos;
    }

    /** A world point in the shipyard frame of the ship holding {@code shipyardPos}; null if there is none. */
    @Nullable
    public static Vec3 toShipCoordinates(Level level, BlockPos shipyardPos, Vec3 worldPos) {
        Object ship = shipManaging(level, shipyardPos);
        return ship == null ? null : toShipLocal(ship, worldPos);
    }

    /** World → shipyard through the ship's transform; null if it cannot be read. */
    @Nullable
    public static Vec3 toShipLocal(@Nullable Object ship, Vec3 worldPos) {
        return transformPoint(ship, "getTransform", false, worldPos);
    }

    /** Shipyard → world through the ship's transform; null if it cannot be read. */
    @Nullable
    public static Vec3 shipLocalToWorld(@Nullable Object ship, Vec3 shipyardPos) {
        return transformPoint(ship, "getTransform", true, shipyardPos);
    }

    /**
     * Maps {@code point} through the transform the ship returns from {@code transformGetter}
     * ({@code getTransform}, or {@code getRenderTransform} on the client): shipyard → world when
     * {@code toWorld}, else world → shipyard. Null if the ship is null or anything fails.
     */
    @Nullable
    public static Vec3 transformPoint(@Nullable Object ship, String transformGetter, boolean toWorld, Vec3 point) {
        if (ship == null) return null;
        try {
            Object transform = call(ship, transformGetter);
            if (transform == null) return null;
            Matrix4dc m = (Matrix4dc) call(transform, toWorld ? "getShipToWorld" : "getWorldToShip");
            Vector3d v = m.transformPosition(new Vector3d(point.f_82479_, point.f_82480_, point.f_82481_));
            return new Vec3(v.x, v.y, v.z);
        } catch (Throwable t) {
            LOG.debug("[ctb] ship transform failed: {}", t.getMessage());
            return null;
        }
    }

    /** Calls the public no-arg method {@code name} on {@code target}; the lookup is cached per class. */
    @Nullable
    private static Object call(Object target, String name) throws ReflectiveOperationException {
        Class<?> cls = target.getClass();
        Optional<Method> m = METHODS.computeIfAbsent(cls.getName() + '#' + name, k -> {
            try {
                return Optional.of(cls.getMethod(name));
            } catch (NoSuchMethodException e) {
                return Optional.empty();
            }
        });
        if (m.isEmpty()) throw new NoSuchMethodException(cls.getName() + "." + name);
        return m.get().invoke(target);
    }

    private VSCompat() {}
}
