package com.gallenor.hitcam;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player opt-in for the artillery and terminal telemetry streams. A player without an entry
 * gets both streams.
 */
public final class StreamPreferences {

    /** playerUUID → { artillery, terminal } opt-ins. */
    private static final Map<UUID, boolean[]> PREFERENCES = new ConcurrentHashMap<>();

    public static void set(UUID playerId, boolean artillery, boolean terminal) {
        // A fresh array per call; stored arrays are never changed afterwards, so readers never see
        // a half-updated pair.
        PREFERENCES.put(playerId, new boolean[] { artillery, terminal });
    }

    public static void clear(UUID playerId) {
        PREFERENCES.remove(playerId);
    }

    public static boolean wantsArtillery(ServerPlayer player) {
        return prefs(player)[0];
    }

    public static boolean wantsTerminal(ServerPlayer player) {
        return prefs(player)[1];
    }

    private static boolean[] prefs(ServerPlayer player) {
        if (player == null) return new boolean[] { false, false }; // no player => send nothing
        // A player without an entry gets both streams; the default array is built per call, not
        // shared.
        return PREFERENCES.getOrDefault(player.m_20148_(), new boolean[] { true, true });
    }

    private StreamPreferences() {}
}
