package com.gallenor.client;

import com.gallenor.util.VSCompat;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the Valkyrien Skies bridge: ship lookups in the client level and the ships'
 * render transform ({@code getRenderTransform()}, interpolated for the frame). Everything goes
 * through {@link VSCompat}'s reflection, so without VS the answers are null.
 */
public final class VSClientCompat {
    /** A reanchor candidate found by its world position must map the recorded shipyard point this
     *  close (squared blocks) to the recorded world point. */
    private static final double REANCHOR_MATCH_SQ = 4.0 * 4.0;

    @Nullable
    public static Object shipManaging(ClientLevel level, BlockPos pos) {
        return VSCompat.shipManaging(level, pos);
    }

    @Nullable
    public static Object shipMountedAt(ClientLevel level, Vec3 pos) {
        return VSCompat.shipMountedAt(level, pos);
    }

    /** Shipyard → world through the ship's render transform; null if it cannot be read. */
    @Nullable
    public static Vec3 shipRenderLocalToWorld(Object ship, Vec3 shipyardPos) {
        return VSCompat.transformPoint(ship, "getRenderTransform", true, shipyardPos);
    }

    /** World → shipyard through the ship's render transform; null if it cannot be read. */
    @Nullable
    public static Vec3 shipRenderWorldToLocal(Object ship, Vec3 worldPos) {
        return VSCompat.transformPoint(ship, "getRenderTransform", false, worldPos);
    }

    /** Shipyard → world through the ship's current transform; null if it cannot be read. */
    @Nullable
    public static Vec3 shipyardToWorld(Object ship, Vec3 shipyardPos) {
        return VSCompat.shipLocalToWorld(ship, shipyardPos);
    }

    /**
     * The ship a recorded VS anchor belongs to, without its id: the ship whose shipyard holds
     * {@code localRef}, else a ship at {@code worldRef} that maps {@code localRef} back near it.
     * Null if neither is found.
     */
    @Nullable
    public static Object shipForReanchor(ClientLevel level, Vec3 worldRef, Vec3 localRef) {
        Object ship = VSCompat.shipManaging(level, BlockPos.m_274446_(localRef));
        if (ship != null) return ship;
        ship = VSCompat.shipMountedAt(level, worldRef);
        Vec3 mapped = ship != null ? VSCompat.shipLocalToWorld(ship, localRef) : null;
        return mapped != null && mapped.m_82557_(worldRef) <= REANCHOR_MATCH_SQ ? ship : null;
    }

    private VSClientCompat() {}
}
