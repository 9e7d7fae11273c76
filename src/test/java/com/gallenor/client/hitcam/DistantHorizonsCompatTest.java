/*
 * Checks how the hitcam's nested picture-in-picture view answers Distant Horizons. A probe that
 * the fixture runs during the nested view calls the three DH mixins' handlers by reflection and
 * records the camera, render distance, clip margin and LOD cancel they return for each frame.
 * Between frames the test flips the DH mode and terrain-stream config. Throwing from the probe
 * then shows that a first failure under PATCH latches suppression for the session and keeps the
 * view open, while a second failure stops it. The config, the probe and the hitcam are all reset
 * after each test.
 */
package com.gallenor.client.hitcam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.ClientFixture;
import com.gallenor.config.TBConfig;
import com.gallenor.mixin.DhCameraMixin;
import com.gallenor.mixin.DhClipRingMixin;
import com.gallenor.mixin.DhLodSuppressMixin;
import com.seibel.distanthorizons.core.util.math.Vec3d;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Distant Horizons inside the picture-in-picture: its camera patched or its LODs suppressed, and the failure latch. */
class DistantHorizonsCompatTest {
    /**
     * One line per nested frame, appended by asDhAsks and compared in order against the expected
     * list.
     */
    private final List<String> seen = new ArrayList<>();

    @AfterEach
    void reset() {
        TBConfig.HITCAM_DH_MODE.set("PATCH");
        TBConfig.HITCAM_TERRAIN_STREAM.set(true);
        ClientFixture.nestedProbe = null;
        ClientHitcam.stop();
    }

    private static Object call(Object mixin, String name, Object arg) throws Exception {
        // The mixins are created as anonymous subclasses, so their handlers are declared on the
        // superclass. The first method with a matching name is taken, whatever its parameters.
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Opened for reflection so that private handlers can be invoked with the single
                // argument.
                m.setAccessible(true);
                return m.invoke(mixin, arg);
            }
        }
        // Thrown when no declared method has the name, which makes a renamed handler fail the
        // test.
        throw new NoSuchMethodException(name);
    }

    /** What DH gets when its render wrapper, terrain shader and LOD pass ask, as the mixins answer inside the nested view. */
    private void asDhAsks(RenderLevelStageEvent event) {
        // Only this stage records, so each frame adds exactly one line however many stages the
        // probe sees.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        try {
            // The callback starts with no return value, so a null read afterwards means the mixin
            // left DH's own camera in place.
            CallbackInfoReturnable<Object> pos = new CallbackInfoReturnable<>("getCameraExactPosition", true);
            // The callback starts at 12, so a line reading "distance 12" shows the handler did not
            // change it.
            CallbackInfoReturnable<Integer> distance = new CallbackInfoReturnable<>("getRenderDistance", true, 12);
            call(new DhCameraMixin() {}, "ctb$pipCameraPosition", pos);
            call(new DhCameraMixin() {}, "ctb$pipRenderDistance", distance);
            CallbackInfo lods = new CallbackInfo("renderLods", true);
            call(new DhLodSuppressMixin() {}, "ctb$suppressPipLods", lods);
            Vec3d v = (Vec3d) pos.getReturnValue();
            // The line reads "suppress" when the LOD callback was cancelled, then the camera or
            // "own camera", the distance, and the clip margin the handler returned for an input of
            // 16.
            seen.add((lods.isCancelled() ? "suppress " : "")
                    + (v == null ? "own camera" : String.format("camera %.1f %.1f %.1f", v.x, v.y, v.z))
                    + " distance " + distance.getReturnValue() + " clip " + call(new DhClipRingMixin() {}, "ctb$pipClipMargin", 16F));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void dhFollowsThePipCameraOrIsSuppressedAndAFailureLatches() {
        ClientFixture.start();
        Entity shell = ClientFixture.shell(new Vec3(20, 80, 4), new Vec3(1, 0, 0));
        ClientHitcam.startArtillery(shell.m_19879_(), true);
        ClientFixture.nestedProbe = this::asDhAsks;

        ClientFixture.frame(0F); // PATCH: the chase camera, 10.5 behind the shell; radius 3 streamed, so 2
        TBConfig.HITCAM_TERRAIN_STREAM.set(false);
        ClientFixture.frame(0F); // nothing streamed: no DH radius, no clip margin
        TBConfig.HITCAM_DH_MODE.set("SUPPRESS");
        ClientFixture.frame(0F);
        // x 9.5 is the shell's 20 minus the 10.5 chase offset along its +x heading. Under SUPPRESS
        // the LOD call is cancelled and the camera, distance 12 and clip 16 come back untouched.
        assertEquals(List.of("camera 9.5 83.5 6.5 distance 2 clip 16.0", "camera 9.5 83.5 6.5 distance 0 clip 0.0",
                "suppress own camera distance 12 clip 16.0"), seen);
        assertFalse(DistantHorizonsCompat.shouldPatchCamera() || DistantHorizonsCompat.shouldSuppressLods(), "only during the nested view");

        // A failure with the patch on suppresses DH for the session and keeps the view.
        TBConfig.HITCAM_DH_MODE.set("PATCH");
        // Throwing from the probe makes the nested view fail the way a DH render error inside it
        // would.
        ClientFixture.nestedProbe = e -> {
            throw new IllegalStateException("LOD render");
        };
        ClientFixture.frame(0F);
        // The view stays open, and the player's newest message reports the switch to suppression.
        assertTrue(ClientHitcam.active());
        assertEquals("CBCTB hitcam: Distant Horizons render failed in the view, suppressing DH LODs inside it for this session.",
                ClientFixture.player.shownMessages.get(ClientFixture.player.shownMessages.size() - 1).getString());
        seen.clear();
        ClientFixture.nestedProbe = this::asDhAsks;
        ClientFixture.frame(0F);
        // The mode is still set to PATCH, yet the frame suppresses, because the latch overrides
        // the config for the session.
        assertEquals(List.of("suppress own camera distance 12 clip 16.0"), seen);

        // The latch holds: the next failure stops the view.
        ClientFixture.nestedProbe = e -> {
            throw new IllegalStateException("LOD render");
        };
        ClientFixture.frame(0F);
        // The latch is already set, so this second failure stops the hitcam instead of switching
        // again.
        assertFalse(ClientHitcam.active());
    }
}
