package com.gallenor.client.hitcam;

import com.gallenor.CBCTerminalBallistics;
import com.gallenor.config.TBConfig;
import com.mojang.logging.LogUtils;

import net.minecraft.world.phys.Vec3;

/**
 * Static per-session state for the hitcam's Distant Horizons handling. Only dhClassesWarned is
 * volatile; the other fields have no synchronization.
 */
public final class DistantHorizonsCompat {

    /**
     * Boxed so null means not probed yet. After the first call the result is cached for the
     * session.
     */
    private static Boolean dhPresent;
    /**
     * Set only by markAttemptFailure and never cleared, so after one failure every later frame
     * takes the suppress path.
     */
    private static boolean forceSuppress;

    /** True while a PiP frame is in flight (between beginPipFrame() and endPipFrame()). */
    private static boolean pipFrameActive;

    /** The PiP's camera position, valid during the active frame. */
    private static Vec3 pipCamPos;
    private static Vec3 pipLookDir;

    /** Latch so the reflection failure is warned about only once per session. */
    private static volatile boolean dhClassesWarned;

    // First-frame diagnostic state: on the first captured frame (pipFrameSinceProbe) we report
    // once whether DH actually consulted the PiP camera.
    private static int patchRedirects;
    private static boolean patchProbed;
    private static boolean pipFrameSinceProbe;

    private DistantHorizonsCompat() {}

    /** Reflection probe, run once. Never loads DH classes when DH is absent. */
    public static boolean dhPresent() {
        if (dhPresent == null) {
            try {
                Class.forName("com.seibel.distanthorizons.core.api.internal.ClientApi");
                dhPresent = Boolean.TRUE;
            } catch (ClassNotFoundException | LinkageError e) {
                // LinkageError too: a DH install whose classes fail to link is treated as absent
                // rather than a crash.
                dhPresent = Boolean.FALSE;
            }
        }
        return dhPresent;
    }

    /** Called at the start of a PiP frame. A null {@code renderCamPos} still arms the frame;
     *  {@link #shouldPatchCamera()} fails safe on the null pos. */
    public static void beginPipFrame(Vec3 renderCamPos, Vec3 renderLook) {
        pipFrameActive = true;
        pipCamPos = renderCamPos;
        pipLookDir = renderLook;
        // A frame with a null camera still sets pipFrameActive, so LOD suppression can apply, but
        // it does not count toward the one-shot probe.
        if (renderCamPos != null) {
            pipFrameSinceProbe = true; // a real captured frame: eligible for the one-shot probe
        }
    }

    public static void endPipFrame() {
        pipFrameActive = false;
        pipCamPos = null;
        pipLookDir = null;
        // The probe runs after the frame is torn down, so the redirect count for the first
        // captured frame is complete when it is logged.
        reportPatchProbeOnce();
    }

    /** Counts each time DH consults the PiP camera. A non-zero count on the first captured
     *  frame proves the patch is effective. */
    public static void countPatchRedirect() {
        patchRedirects++;
    }

    /** One-shot, fires on the first captured PiP frame: log how many DH camera redirects
     *  happened (or that none did). Latched so it is a single line, not per-frame. */
    private static void reportPatchProbeOnce() {
        if (patchProbed || !pipFrameSinceProbe) {
            return;
        }
        patchProbed = true;
        if (patchRedirects > 0) {
            CBCTerminalBallistics.LOGGER.info(
                    "[CTB-HITCAM] DH camera patch applied: DH consulted the PiP camera {}x during the first nested frame",
                    patchRedirects);
        } else {
            CBCTerminalBallistics.LOGGER.info(
                    "[CTB-HITCAM] DH camera patch NOT consulted during the first nested frame (mixin missing or DH not rendering LODs in the view)");
        }
    }

    public static Vec3 pipCameraPosition() {
        return pipCamPos;
    }

    public static Vec3 pipLookDirection() {
        return pipLookDir;
    }

    /** True when DH should use the PiP camera for this frame (mode not SUPPRESS, no fallback latched). */
    public static boolean shouldPatchCamera() {
        // The mode and fallback conditions here are the exact negation of those in
        // shouldSuppressLods, so at most one of the two is true. With a null camera and no
        // suppress condition, neither is.
        return pipFrameActive && pipCamPos != null && dhPresent()
                && !"SUPPRESS".equals(TBConfig.HITCAM_DH_MODE.get())
                && !forceSuppress;
    }

    /** True when DH LODs should be suppressed for this frame: SUPPRESS mode, or the one-shot
     *  fallback after a failure. */
    public static boolean shouldSuppressLods() {
        return pipFrameActive && dhPresent()
                && ("SUPPRESS".equals(TBConfig.HITCAM_DH_MODE.get()) || forceSuppress);
    }

    /** Latches failure to suppress-mode for the session. Returns true on the FIRST call only. */
    public static boolean markAttemptFailure() {
        // Later calls return false so the caller can react to the fallback only once.
        if (forceSuppress) {
            return false;
        }
        forceSuppress = true;
        return true;
    }

    /** Builds a Distant Horizons {@code Vec3d} via reflection. */
    public static Object makeDhVec3d(Vec3 v) {
        // The class is looked up on every call. Any Throwable gives null plus a single warning, so
        // callers must handle a null result.
        try {
            Class<?> cls = Class.forName("com.seibel.distanthorizons.core.util.math.Vec3d");
            return cls.getConstructor(double.class, double.class, double.class)
                    .newInstance(v.f_82479_, v.f_82480_, v.f_82481_);
        } catch (Throwable t) {
            warnOnce(t);
            return null;
        }
    }

    /** Builds a Distant Horizons {@code Vec3f} via reflection. */
    public static Object makeDhVec3f(Vec3 v) {
        try {
            Class<?> cls = Class.forName("com.seibel.distanthorizons.core.util.math.Vec3f");
            // Narrowing to float drops precision at large coordinates, for example 30000000.5
            // becomes 3.0E7.
            return cls.getConstructor(float.class, float.class, float.class)
                    .newInstance((float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
        } catch (Throwable t) {
            warnOnce(t);
            return null;
        }
    }

    private static void warnOnce(Throwable t) {
        if (!dhClassesWarned) {
            dhClassesWarned = true;
            LogUtils.getLogger().warn(
                    "CBCTB hitcam: could not build Distant Horizons math object, DH camera patch disabled", t);
        }
    }
}
