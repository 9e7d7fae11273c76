package com.gallenor.client.hitcam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.ClientFixture;
import com.gallenor.mixin.ClientChunkCacheMixin;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Far chunks kept while a shell is followed, served when the level has none, swept behind it. */
class ArtilleryChunkCacheTest {

    @AfterEach
    void reset() {
        ClientFixture.mc.f_91066_.m_231984_().m_231514_(12);
        ClientHitcam.stop();
    }

    /** The chunk-data hook's capture, as it runs for a column the packet describes. */
    private static LevelChunk capture(ClientLevel level, int cx, int cz) {
        if (!ArtilleryChunkCache.probeCaptureHook() || !ArtilleryChunkCache.outsideViewRange(cx, cz)) return null;
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
        ArtilleryChunkCache.put(chunk);
        return chunk;
    }

    /** The getChunk hook (the mixin's own code) on the level's answer for a column. */
    private static LevelChunk serve(ClientLevel level, int cx, int cz) throws Exception {
        CallbackInfoReturnable<LevelChunk> cir = new CallbackInfoReturnable<>("getChunk", true,
                level.m_7726_().m_7587_(cx, cz, new ChunkStatus(), true));
        Method hook = ClientChunkCacheMixin.class.getDeclaredMethod("ctb$serveFarChunkSrg",
                int.class, int.class, ChunkStatus.class, boolean.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        hook.invoke(new ClientChunkCacheMixin() {}, cx, cz, new ChunkStatus(), true, cir);
        return cir.getReturnValue();
    }

    /** One client tick with a fresh relay of the shell at {@code x}. */
    private static void tick(Minecraft mc, double x) {
        ClientHitcam.onArtilleryUpdate(500, "gtest:render_shell", new Vec3(x, 80, 8), new Vec3(1, 0, 0), false);
        ClientFixture.level.tick();
        mc.tick();
    }

    @Test
    void farChunksAreCapturedServedAndSwept() throws Exception {
        Minecraft mc = ClientFixture.start();
        ClientLevel level = ClientFixture.level;
        mc.f_91066_.m_231984_().m_231514_(2); // view range: 2 + 3 chunks around the viewer
        tick(mc, 8);
        assertTrue(ArtilleryChunkCache.capturing(), "following a relayed shell");

        assertNull(capture(level, 4, 0), "inside the view range the level keeps it");
        LevelChunk near = capture(level, 8, 0), far = capture(level, 30, 0);
        assertSame(near, serve(level, 8, 0));
        assertInstanceOf(EmptyLevelChunk.class, serve(level, 9, 0), "nothing kept there");

        // The sweep (every 20 ticks) keeps 3 + 8 chunks around the shell (x 27: chunk 1).
        for (int t = 2; t <= 20; t++) tick(mc, 8 + t);
        assertSame(near, ArtilleryChunkCache.get(8, 0));
        assertNull(ArtilleryChunkCache.get(30, 0));
        assertEquals(24, mc.f_91060_.dirtySections.stream().filter(s -> s[0] == 30).count(), "its sections rebuilt");

        ClientHitcam.stop();
        assertFalse(ArtilleryChunkCache.capturing());
        assertTrue(ArtilleryChunkCache.isEmpty());
        assertEquals(24, mc.f_91060_.dirtySections.stream().filter(s -> s[0] == 8).count());
        assertNull(capture(level, 30, 0), "no capture while off");
    }
}
