package com.gallenor.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection-based bridge to Create: Interactive
 * (org.valkyrienskies.create_interactive). There is no hard dependency on its internals — every access
 * is via Class.forName + Method lookup wrapped in try/catch(Throwable): if CI is missing, changes or
 * fails, the bridge returns null and the caller falls back to its own transform.
 */
public final class CreateInteractiveBridge {
    private static final Logger LOG = LoggerFactory.getLogger("CBCTB/CreateInteractiveBridge");
    private static final String UTIL_CLASS = "org.valkyrienskies.create_interactive.CreateInteractiveUtil";
    private static final String CONTRAPTION_ENTITY =
            "com.simibubi.create.content.contraptions.AbstractContraptionEntity";

    /**
     * Null means not probed yet. Once set, true or false, it is never probed again, so a failed
     * probe stays failed.
     */
    private static Boolean available;
    /**
     * Receiver for every reflective invoke. It is set only when the probe succeeds.
     */
    private static Object utilInstance;

    // Lookups are resolved once and cached; the failed flags stop a missing method from being
    // looked up again on every call.
    private static Method posRotTickMethod;
    private static Method posRotRenderMethod;
    private static boolean tickLookupFailed, renderLookupFailed;

    public static boolean available() {
        if (available == null) {
            try {
                Class<?> utilClass = Class.forName(UTIL_CLASS);
                Field instance = utilClass.getDeclaredField("INSTANCE");
                instance.setAccessible(true);
                utilInstance = instance.get(null);
                // A null INSTANCE counts as unavailable, just like a missing class.
                available = (utilInstance != null);
            } catch (Throwable t) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Per-tick position/rotation for this contraption, or null if C-I isn't
     * loaded/can't be resolved. Layout: {@code [x, y, z, qx, qy, qz, qw, scale]}.
     */
    @Nullable
    public static double[] posRotTick(Entity target) {
        if (!available()) return null;
        try {
            // The lookup runs at most once. A miss sets the flag, so later calls return null
            // without reflecting again.
            if (posRotTickMethod == null && !tickLookupFailed) {
                posRotTickMethod = findPosRotMethod("getContraptionPosRot");
                if (posRotTickMethod == null) tickLookupFailed = true;
            }
            if (posRotTickMethod == null) return null;
            // If target is not a contraption entity, invoke throws IllegalArgumentException, which
            // is caught below and turned into null.
            return extract(posRotTickMethod.invoke(utilInstance, target));
        } catch (Throwable t) {
            LOG.debug("[ctb] CI posRotTick failed: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Render-time equivalent of {@link #posRotTick}, interpolated to {@code partialTick}. The
     * double-argument overload is looked up first, the float-argument one as fallback. Returns null
     * if neither shape exists or the call throws.
     */
    @Nullable
    public static double[] posRotRender(Entity target, float partialTick) {
        if (!available()) return null;
        try {
            if (posRotRenderMethod == null && !renderLookupFailed) {
                posRotRenderMethod = findRenderPosRotMethod();
                if (posRotRenderMethod == null) renderLookupFailed = true;
            }
            if (posRotRenderMethod == null) return null;
            // Reflection will not narrow a Double to a float parameter, so this call throws when
            // the float overload was resolved. The catch then retries with a float.
            return extract(posRotRenderMethod.invoke(utilInstance, target, (double) partialTick));
        } catch (Throwable t) {
            // The resolved method may be the float overload — one retry with a float argument.
            if (posRotRenderMethod != null && posRotRenderMethod.getParameterTypes()[1] == float.class) {
                try {
                    return extract(posRotRenderMethod.invoke(utilInstance, target, partialTick));
                } catch (Throwable ignored) { /* fall through to the single log below */ }
            }
            // Logs the first failure; a failed float retry is not logged separately.
            LOG.debug("[ctb] CI posRotRender failed: {}", t.getMessage());
            return null;
        }
    }

    @Nullable
    private static Method findPosRotMethod(String name) {
        try {
            Class<?> utilClass = Class.forName(UTIL_CLASS);
            Class<?> contraptionClass = Class.forName(CONTRAPTION_ENTITY);
            // getMethod finds only public methods with this exact parameter type. An overload
            // declared with Entity would not match.
            return utilClass.getMethod(name, contraptionClass);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static Method findRenderPosRotMethod() {
        try {
            Class<?> utilClass = Class.forName(UTIL_CLASS);
            Class<?> contraptionClass = Class.forName(CONTRAPTION_ENTITY);
            try {
                // The double overload takes priority when both exist.
                return utilClass.getMethod("getContraptionPosRotForRender", contraptionClass, double.class);
            } catch (NoSuchMethodException ignored) {
                // fall through to the float variant
            }
            try {
                return utilClass.getMethod("getContraptionPosRotForRender", contraptionClass, float.class);
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        } catch (Throwable t) {
            // A missing class here also ends as null, which permanently marks render lookup as
            // failed.
            return null;
        }
    }

    @Nullable
    private static double[] extract(Object posRot) {
        if (posRot == null) return null;
        try {
            // A missing vec/quat counts as a failed bridge call.
            Vector3d p = getVec(posRot, "getPos", "pos");
            Quaterniond q = getQuat(posRot, "getRot", "rot");
            if (p == null || q == null) return null;
            // Scale falls back to 1.0 when neither accessor exists or returns a number.
            double s = getDouble(posRot, "getScale", "scale", 1.0);
            // Reject NaN/Infinity/zero scale so a bad read fails the whole call instead of
            // returning silently-wrong data.
            if (!Double.isFinite(p.x) || !Double.isFinite(p.y) || !Double.isFinite(p.z)
                    || !Double.isFinite(q.x) || !Double.isFinite(q.y) || !Double.isFinite(q.z) || !Double.isFinite(q.w)
                    || !Double.isFinite(s) || s == 0.0) {
                return null;
            }
            // Position (1, 2, 3), identity rotation and scale 1 give [1, 2, 3, 0, 0, 0, 1, 1].
            return new double[] { p.x, p.y, p.z, q.x, q.y, q.z, q.w, s };
        } catch (Throwable t) {
            LOG.debug("[ctb] CI posRot extract failed: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Tries each public no-arg method in {@code names} in order and returns the first
     * {@link Vector3d}/{@link Vector3dc} result, or null if none matches.
     */
    @Nullable
    private static Vector3d getVec(Object o, String... names) throws Exception {
        for (String n : names) {
            try {
                // A name that resolves but returns another type falls through to the next name.
                // Exceptions thrown by the getter propagate to extract.
                Method m = o.getClass().getMethod(n); // public-only
                Object r = m.invoke(o);
                // The Vector3d is returned as-is, not copied; extract only reads its components.
                if (r instanceof Vector3d v) return v;
                // A read-only view is copied into a new mutable Vector3d.
                if (r instanceof Vector3dc vc) return new Vector3d(vc.x(), vc.y(), vc.z());
            } catch (NoSuchMethodException ignored) { /* try next name */ }
        }
        return null;
    }

    @Nullable
    private static Quaterniond getQuat(Object o, String... names) throws Exception {
        for (String n : names) {
            try {
                Method m = o.getClass().getMethod(n); // public-only
                Object r = m.invoke(o);
                if (r instanceof Quaterniond q) return q;
                if (r instanceof Quaterniondc qc) return new Quaterniond(qc.x(), qc.y(), qc.z(), qc.w());
            } catch (NoSuchMethodException ignored) { /* try next name */ }
        }
        return null;
    }

    /** Getter first, then a plain accessor method, defaulting to {@code fallback} — same tolerance
     *  strategy as the vector/quaternion lookups above. */
    private static double getDouble(Object o, String getterName, String accessorName, double fallback) {
        try {
            Method m = o.getClass().getMethod(getterName); // public-only
            Object r = m.invoke(o);
            if (r instanceof Number n) return n.doubleValue();
        } catch (NoSuchMethodException ignored) {
            // fall through
        } catch (Throwable ignored) {
            // fall through — getter exists but threw; try the accessor
        }
        try {
            Method m = o.getClass().getMethod(accessorName); // public-only
            Object r = m.invoke(o);
            // The second name is also called as a no-arg method, not read as a field.
            return (r instanceof Number n) ? n.doubleValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private CreateInteractiveBridge() {}
}
