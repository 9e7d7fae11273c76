/*
 * Provides a time-limited debug trace of shell hits that sends one packet per recorded event to a
 * single chosen player. toggle sets that player and a deadline, and record checks the deadline,
 * throttles per projectile per tick, then sends over TBNetwork. A separate one-shot flag is set by
 * markSubstituted and read-and-cleared by consumeSubstituted. outcomeOf turns an arbitrary impact
 * result into a text label through reflection.
 */
package com.gallenor.debug;

import com.gallenor.network.ClientboundShellHitDebugPacket;
import com.gallenor.network.TBNetwork;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShellHitDebug {

    private static final Logger LOG = LoggerFactory.getLogger("CBCTB/ShellHitDebug");

    /**
     * This is a wall-clock deadline in milliseconds, and its starting value of 0 keeps tracing off
     * until toggle is called.
     */
    private static volatile long activeUntilMillis = 0L;

    private static volatile ServerPlayer viewer = null;

    /**
     * Weak keys let entries disappear once a projectile entity is no longer referenced. The
     * one-element array holds the last recorded tick.
     */
    private static final WeakHashMap<Entity, long[]> LAST_TICK = new WeakHashMap<>();

    private static volatile boolean substitutedPending = false;

    public static void toggle(ServerPlayer player, int seconds) {
        viewer = player;
        // Multiplying by 1000L widens the value to long first, so large second counts do not
        // overflow int. For example, 30 gives now + 30000, while 0 or a negative value leaves
        // tracing inactive.
        activeUntilMillis = System.currentTimeMillis() + seconds * 1000L;
        // Clearing resets throttling, so the first event of each projectile is reported in the new
        // session.
        LAST_TICK.clear();
    }

    public static boolean active() {
        return System.currentTimeMillis() < activeUntilMillis;
    }

    public static void markSubstituted() { substitutedPending = true; }

    /**
     * Returns true once after markSubstituted, then false until the flag is set again.
     */
    public static boolean consumeSubstituted() {
        boolean v = substitutedPending; substitutedPending = false; return v;
    }

    public static void record(Entity projectile, String verdict, String detail, Vec3 hitPoint) {
        if (!active()) return;
        long tick = projectile.m_9236_().m_46467_();
        long[] last = LAST_TICK.get(projectile);

        // Only one record per projectile per tick, except outcome/jam verdicts
        boolean priority = verdict.startsWith("OUTCOME") || verdict.startsWith("JAM");
        if (last != null && last[0] == tick && !priority) return;
        // The tick is stored before the viewer check, so an event dropped by that check still uses
        // up the projectile's slot for this tick.
        LAST_TICK.put(projectile, new long[]{tick});

        ServerPlayer target = viewer;
        if (target == null || !target.m_6084_()) return;
        try {
            ClientboundShellHitDebugPacket pkt = new ClientboundShellHitDebugPacket(
                    hitPoint.f_82479_, hitPoint.f_82480_, hitPoint.f_82481_,
                    projectile.m_6095_().m_147048_(),
                    verdict, detail == null ? "" : detail);
            // Any failure while building or sending the packet is logged at debug level and
            // swallowed, so tracing does not interrupt the caller.
            TBNetwork.CHANNEL.sendTo(pkt, target.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        } catch (Throwable t) {
            LOG.debug("[ctb] shelldebug send failed: {}", t.getMessage());
        }
    }

    public static String outcomeOf(@Nullable Object impactResult) {
        if (impactResult == null) return "null";
        try {
            // The first choice is a public no-argument method whose name contains "outcome" and
            // that returns an enum. getMethods has no fixed order, so when several such methods
            // exist, which one is picked is unspecified.
            for (Method m : impactResult.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && m.getName().toLowerCase().contains("outcome")
                        && Enum.class.isAssignableFrom(m.getReturnType())) {
                    return ((Enum<?>) m.invoke(impactResult)).name();
                }
            }
            // The fallback is the first non-null enum-typed field declared on the result's own
            // class, read after setAccessible.
            for (Field f : impactResult.getClass().getDeclaredFields()) {
                if (Enum.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(impactResult);
                    if (v instanceof Enum<?> e) return e.name();
                }
            }
        } catch (Throwable ignored) { }
        // This is reached when nothing matched or reflection threw, including when the method
        // returned a null enum, so a string is always returned.
        return impactResult.getClass().getSimpleName();
    }

    private ShellHitDebug() {}
}
