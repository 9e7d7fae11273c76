package com.gallenor.client.hitcam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.ClientFixture;
import com.gallenor.hitcam.HitcamSample;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A recorded replay played in the picture-in-picture: playhead, slow-mo end, hold, stop. */
class ClientHitcamReplayTest {

    private static double frame(float partialTick) {
        ClientFixture.frame(partialTick);
        return ClientHitcam.shellPos().f_82479_;
    }

    @Test
    void replayPlaysSlowsHoldsAndStops() {
        Minecraft mc = ClientFixture.start();
        List<HitcamSample> samples = new ArrayList<>();
        for (int x = 6; x <= 10; x++) samples.add(new HitcamSample(x, 70, 0, 1, 0, 0));
        ClientHitcam.start("gtest:render_shell", samples, "AP shell");

        // Each frame moves the playhead by the partial-tick step (0.5) times the speed.
        frame(0.5F);
        for (int i = 0; i < 6; i++) frame(i % 2 == 0 ? 0F : 0.5F);
        assertEquals(9.0, ClientHitcam.shellPos().f_82479_, 1e-6);
        assertEquals("AP shell  \u00b7  1.00x", ClientHitcam.statusLine());
        // The camera hovers 4.5 behind and 1.2 above the shell; the shell model is drawn at the shell.
        assertTrue(new Vec3(4.5, 71.2, 0).m_82554_(mc.f_91060_.passes.get(mc.f_91060_.passes.size() - 1).camera()) < 1e-6);
        List<Entity> drawn = mc.m_91290_().m_114382_((Entity) mc.f_91074_).rendered;
        assertEquals(9.0, drawn.get(drawn.size() - 1).m_20185_(), 1e-6);

        assertEquals(9.5, frame(0F), 1e-6);   // at 3/4 of the path: still full speed
        assertEquals(9.8, frame(0.5F), 1e-6); // 7/8: smoothstep halfway from 1.0 to 0.2
        assertEquals("AP shell  \u00b7  0.60x", ClientHitcam.statusLine());
        for (int i = 0; i < 6; i++) frame(i % 2 == 0 ? 0F : 0.5F);
        assertEquals(10.0, ClientHitcam.shellPos().f_82479_, 1e-6);
        assertEquals("AP shell  \u00b7  0.00x", ClientHitcam.statusLine());

        // The end holds for 40 ticks, then the view stops.
        for (int i = 0; i < 39; i++) mc.tick();
        assertTrue(ClientHitcam.active());
        mc.tick();
        assertFalse(ClientHitcam.active());
    }
}
