/*
 * Turns the terrain stream config off before a client joins, ticks once, and checks that the
 * server keeps artillery off and terminal on for that player. The finally block turns the config
 * back on so later tests see it unchanged.
 */
package com.gallenor.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.ModHost;
import com.gallenor.config.TBConfig;
import com.gallenor.hitcam.StreamPreferences;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The client's stream preference, sent when it logs in, goes over its connection to the server. */
class NetworkJoinTest {

    @Test
    void preferenceSentAtLoginIsWhatTheServerAnswers() {
        ModHost.startWorld();
        TBConfig.HITCAM_TERRAIN_STREAM.set(false);
        try {
            ServerPlayer player = ModHost.join("gunner", new Vec3(0.5, 64, 0.5), true).player;
            // One tick lets the preference sent at login reach the server.
            ModHost.tick(1);
            assertFalse(StreamPreferences.wantsArtillery(player));
            assertTrue(StreamPreferences.wantsTerminal(player));
        } finally {
            TBConfig.HITCAM_TERRAIN_STREAM.set(true);
        }
    }
}
