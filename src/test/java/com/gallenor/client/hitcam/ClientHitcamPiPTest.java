/*
 * Exercises the hitcam picture-in-picture end to end on a live GL context. Each test starts a
 * fresh client through ClientFixture, feeds the hitcam a terminal report or a shell to follow, and
 * draws frames. It then checks the passes the level renderer recorded, the batches BufferUploader
 * captured and pixels read back from textures. The nested view is observed from inside through
 * ClientFixture.nestedProbe, which only fires while ClientHitcamPiP reports a PiP render. After
 * each test the changed config values go back to their defaults and the hitcam is stopped, so no
 * anchor, frame interval or running view leaks into the next test.
 */
package com.gallenor.client.hitcam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallenor.client.ClientFixture;
import com.gallenor.config.TBConfig;
import com.gallenor.mixin.LevelRendererOutlineMixin;
import com.gallenor.mixin.SodiumShipPassMixin;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.ForgeConfigSpec;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.ARBImaging;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The hitcam picture-in-picture, rendered offscreen and drawn on the HUD, on a real GL context. */
class ClientHitcamPiPTest {
    private Minecraft mc;

    @BeforeEach
    void client() {
        // Every test gets a new client and world, so pass lists and drawn batches start empty and
        // positions are relative to a freshly placed viewer.
        mc = ClientFixture.start();
    }

    @AfterEach
    void reset() {
        // Only the anchor and the far-frame interval are reset here; shaderPackModes resets
        // HITCAM_SHADER_MODE in its own finally block.
        for (ForgeConfigSpec.ConfigValue<?> v : List.of(TBConfig.HITCAM_PIP_ANCHOR, TBConfig.HITCAM_PIP_FAR_FRAME_INTERVAL)) reset(v);
        ClientHitcam.stop();
    }

    /**
     * Generic capture helper: on a ConfigValue<?> the call set(getDefault()) would not compile,
     * because the two wildcard captures differ, so the list's elements are passed through this
     * method.
     */
    private static <T> void reset(ForgeConfigSpec.ConfigValue<T> v) {
        v.set(v.getDefault());
    }

    /**
     * Asserts exactly two passes, so it is only valid after a single frame since the client
     * started or since passes was cleared; index 1 is then the nested view's pass.
     */
    private LevelRenderer.Pass pipPass() {
        List<LevelRenderer.Pass> passes = mc.f_91060_.passes;
        assertEquals(2, passes.size(), "the main view, then the nested view");
        return passes.get(1);
    }

    private static void assertNear(Vec3 expected, Vec3 actual) {
        // Compares by distance with a 1e-6 tolerance rather than equals, since camera positions
        // come out of floating-point arithmetic.
        assertTrue(expected.m_82554_(actual) < 1e-6, expected + " vs " + actual);
    }

    /** Calls a mixin's injected handler as the woven target would. */
    private static void hook(Object mixin, String name, CallbackInfo ci) {
        try {
            // Callers pass an anonymous subclass of the mixin, which declares no handler itself,
            // so the lookup goes to its superclass; the parameter type is the callback's runtime
            // class, so a CallbackInfoReturnable only matches a handler declared with that exact
            // type.
            Method m = mixin.getClass().getSuperclass().getDeclaredMethod(name, ci.getClass());
            m.setAccessible(true);
            m.invoke(mixin, ci);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test directly, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    void terminalFrameRendersIntoTheTargetAndTheHud() {
        ClientTerminalView.accept(ClientFixture.terminalPacket(1));
        ClientFixture.ticks(36);
        // Inside the nested view: the ship terrain pass draws see-through, vanilla outlines are off.
        List<Object> nested = new ArrayList<>();
        // The return value starts as true; inside the nested view the outline handler must replace
        // it with false.
        CallbackInfoReturnable<Boolean> outlines = new CallbackInfoReturnable<>("m_109817_", true, true);
        // Runs for every level stage of the nested render and brackets the ship ghost GL setup
        // between the ship pass start and end handlers; it appends three values on each call, so
        // only the first three are checked.
        ClientFixture.nestedProbe = e -> {
            hook(new SodiumShipPassMixin() {}, "ctb$shipTerrainPassStart", new CallbackInfo("lambda", true));
            ClientHitcamPiP.applyShipGhostGl();
            float[] blendColour = new float[4];
            GL11.glGetFloatv(ARBImaging.GL_BLEND_COLOR, blendColour);
            nested.addAll(List.of(GL11.glIsEnabled(GL11.GL_BLEND), blendColour[3], GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK)));
            hook(new SodiumShipPassMixin() {}, "ctb$shipTerrainPassEnd", new CallbackInfo("lambda", false));
            hook(new LevelRendererOutlineMixin() {}, "ctb$pipDisableOutlinesSrg", outlines);
        };
        ClientFixture.frame(0F);
        // Cleared so later frames in other tests do not run this probe.
        ClientFixture.nestedProbe = null;
        // Blending on, constant blend alpha 0.4 and depth writes off are the see-through settings
        // expected while inside the ship pass.
        assertEquals(List.of(true, 0.4F, false), nested.subList(0, 3));
        assertEquals(false, outlines.getReturnValue());

        // The nested pass must use exactly the hitcam's camera position for the same partial tick.
        assertNear(ClientHitcam.cameraPos(0F), pipPass().camera());
        BufferUploader.Draw blit = ClientFixture.lastDraw(GameRenderer.m_172817_());
        // lastDraw returns null when no batch used that shader, so a missing blit fails here
        // instead of later.
        assertNotNull(blit, "the picture is blitted onto the HUD");
        RenderTarget main = mc.m_91385_();
        assertEquals(main.f_83920_, blit.framebuffer());
        ByteBuffer pip = ClientFixture.pixels(blit.texture(), 640, 360);
        // lit counts pixels whose RGB sum exceeds 24, so more than 200 such pixels over the whole
        // 640x360 texture means the overlay was drawn into it.
        assertTrue(ClientFixture.lit(pip, 640, 0, 0, 640, 360) > 200, "the x-ray overlay is in the offscreen target");
        // On screen the picture sits top right (x 318..638, GUI y 2..182); the rest of the main view
        // got its own image back after the nested render.
        ByteBuffer screen = ClientFixture.pixels(main.m_83975_(), 640, 360);
        // The GUI rectangle y 2..182 becomes GL rows 178..358 because GL rows count from the
        // bottom: 360 - 182 = 178 and 360 - 2 = 358.
        assertTrue(ClientFixture.lit(screen, 640, 318, 178, 638, 358) > 50);
        // An exact zero rather than a threshold, so any lit pixel left of the picture fails.
        assertEquals(0, ClientFixture.lit(screen, 640, 0, 0, 316, 360));
        // Every scope entered during the frame must also have been closed.
        assertEquals(0, PipRenderScope.depth());
    }

    @Test
    void artilleryFrameFollowsTheShellAndSkipsFarFrames() {
        Entity shell = ClientFixture.shell(new Vec3(40, 80, 0), new Vec3(1, 0, 0));
        ClientHitcam.startArtillery(shell.m_19879_(), true);
        // An interval of 1 renders the nested view on every frame whatever the distance, so this
        // first frame always produces the PiP pass.
        TBConfig.HITCAM_PIP_FAR_FRAME_INTERVAL.set(1);
        ClientFixture.frame(0F);

        // 10.5 behind, 3.5 above and 2.5 beside the shell.
        assertNear(new Vec3(29.5, 83.5, 2.5), pipPass().camera());
        // The shell's renderer must have drawn that one entity exactly once.
        assertEquals(List.of(shell), mc.m_91290_().m_114382_(shell).rendered);
        BufferUploader.Draw blit = ClientFixture.lastDraw(GameRenderer.m_172817_());
        assertTrue(ClientFixture.lit(ClientFixture.pixels(blit.texture(), 640, 360), 640, 0, 0, 640, 360) > 0,
                "the shell is drawn in the offscreen target");

        // Three chunks off the main camera, one frame in three is rendered.
        TBConfig.HITCAM_PIP_FAR_FRAME_INTERVAL.set(3);
        // Cleared so the count covers only the next three frames.
        mc.f_91060_.passes.clear();
        for (int i = 0; i < 3; i++) ClientFixture.frame(0F);
        // Each frame adds one main pass and only one frame in three adds a nested pass: 3 + 1 = 4.
        assertEquals(4, mc.f_91060_.passes.size());
        // In the viewer's chunk every frame is rendered.
        shell.m_146884_(new Vec3(12, 80, 4));
        shell.m_8119_();
        mc.f_91060_.passes.clear();
        for (int i = 0; i < 3; i++) ClientFixture.frame(0F);
        // With the shell near the viewer every frame adds both passes: 3 x 2 = 6.
        assertEquals(6, mc.f_91060_.passes.size());
    }

    @Test
    void shaderPackModes() {
        ClientTerminalView.accept(ClientFixture.terminalPacket(4));
        ClientFixture.ticks(36);
        // Makes the PiP take its shader-pack path; the finally block turns it off again so other
        // tests render without a pack.
        IrisApi.getInstance().shaderPackInUse = true;
        try {
            // LIGHTWEIGHT: no world, the overlay straight into the offscreen target.
            ClientFixture.frame(0F);
            // Only the main pass is recorded, because the lightweight mode draws no nested world.
            assertEquals(1, mc.f_91060_.passes.size());
            BufferUploader.Draw blit = ClientFixture.lastDraw(GameRenderer.m_172817_());
            assertTrue(ClientFixture.lit(ClientFixture.pixels(blit.texture(), 640, 360), 640, 0, 0, 640, 360) > 200);
            TBConfig.HITCAM_SHADER_MODE.set("ATTEMPT");
            ClientFixture.frame(0F);
            // passes is not cleared between frames, so the one pass from before plus this frame's
            // main and nested passes gives 3.
            assertEquals(3, mc.f_91060_.passes.size(), "the full scene");
            TBConfig.HITCAM_SHADER_MODE.set("SKIP");
            ClientFixture.frame(0F);
            // In SKIP mode the frame ends the hitcam view altogether.
            assertFalse(ClientHitcam.active());
        } finally {
            IrisApi.getInstance().shaderPackInUse = false;
            reset(TBConfig.HITCAM_SHADER_MODE);
        }
    }

    /** Everything the scope saves, read back from GL and RenderSystem. */
    private static List<Object> state() {
        // Values are added in a fixed order so two snapshots compare with List.equals, and
        // matrices are copied so a later change to the returned instance cannot alter the
        // snapshot.
        List<Object> s = new ArrayList<>();
        for (int p : new int[]{GL30.GL_READ_FRAMEBUFFER_BINDING, GL30.GL_DRAW_FRAMEBUFFER_BINDING, GL11.GL_DEPTH_FUNC,
                GL14.GL_BLEND_SRC_RGB, GL14.GL_BLEND_DST_RGB, GL14.GL_BLEND_SRC_ALPHA, GL14.GL_BLEND_DST_ALPHA,
                GL11.GL_CULL_FACE_MODE, GL13.GL_ACTIVE_TEXTURE, GL11.GL_TEXTURE_BINDING_2D}) {
            s.add(GL11.glGetInteger(p));
        }
        for (int cap : new int[]{GL11.GL_SCISSOR_TEST, GL11.GL_BLEND, GL11.GL_DEPTH_TEST, GL11.GL_CULL_FACE,
                GL11.GL_POLYGON_OFFSET_FILL, GL11.GL_POLYGON_OFFSET_LINE}) {
            s.add(GL11.glIsEnabled(cap));
        }
        int[] box = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, box);
        // Boxed into a list right away because the same int array is reused for the scissor box.
        s.add(List.of(box[0], box[1], box[2], box[3]));
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        s.add(List.of(box[0], box[1], box[2], box[3]));
        s.add(GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK));
        s.add(GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS));
        s.add(new Matrix4f(RenderSystem.getProjectionMatrix()));
        s.add(new Matrix4f(RenderSystem.getModelViewMatrix()));
        // Only the green component is kept, since the test sets it to 0.5 and leaves the others at
        // 1.
        s.add(RenderSystem.getShaderColor().clone()[1]);
        s.add(RenderSystem.getShaderFogEnd());
        s.add(RenderSystem.getShaderTexture(1));
        return s;
    }

    @Test
    void scopeLeavesTheStateItFound() {
        ClientTerminalView.accept(ClientFixture.terminalPacket(2));
        ClientFixture.ticks(30);
        ClientFixture.frame(0F); // places the main camera
        RenderTarget main = mc.m_91385_();
        // A second target gives a framebuffer and texture different from main's, so the saved read
        // binding and texture unit 3 binding can be told apart from what the nested render uses.
        RenderTarget other = new TextureTarget(16, 16, true, false);
        main.m_83947_(true);
        // Main is cleared to a known colour whose green value, 0.4, is read back at the end to
        // prove the image was restored.
        GL11.glClearColor(0.2F, 0.4F, 0.6F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, other.f_83920_);
        // Each setting from here on is non-default, so a scope that reset state to defaults
        // instead of restoring what it found would fail the comparison.
        GL11.glViewport(1, 2, 300, 200);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(5, 6, 400, 300);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO, GL11.GL_ONE);
        GL11.glDepthFunc(GL11.GL_GEQUAL);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_FRONT);
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_LINE);
        GL11.glPolygonOffset(2F, 3F);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, other.m_83975_());
        RenderSystem.setShaderColor(1F, 0.5F, 1F, 1F);
        RenderSystem.setShaderFogEnd(96F);
        RenderSystem.setShaderTexture(1, 42);
        RenderSystem.setProjectionMatrix(new Matrix4f().ortho(0, 640, 360, 0, 1, 100), VertexSorting.f_276450_);
        RenderSystem.getModelViewStack().m_252880_(1F, 2F, 3F);
        RenderSystem.applyModelViewMatrix();
        PoseStack eventPose = new PoseStack();
        eventPose.m_252781_(Axis.f_252436_.m_252977_(30F));
        // A copy of the caller's pose is kept to prove the nested render leaves the event's pose
        // stack as it was.
        Matrix4f eventPoseBefore = new Matrix4f(eventPose.m_85850_().m_252922_());
        List<Object> before = state();

        ClientHitcamPiP.renderLevel(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL,
                eventPose, new Matrix4f().perspective(1F, 1.7F, 0.05F, 500F), 0F));

        assertEquals(2, mc.f_91060_.passes.size() - 1, "the nested view was rendered");
        // Every GL and RenderSystem value captured before the call must be back, in the same
        // order.
        assertEquals(before, state());
        assertEquals(eventPoseBefore, eventPose.m_85850_().m_252922_());
        assertSame(mc.f_91063_.m_109153_(), mc.m_91290_().f_114358_, "entity rendering is back on the main camera");
        assertNear(mc.f_91063_.m_109153_().m_90583_(), mc.f_91060_.cullCamera);
        float[] px = new float[4];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        // One pixel near the middle of main must again show the clear colour from earlier.
        GL11.glReadPixels(200, 150, 1, 1, GL11.GL_RGBA, GL11.GL_FLOAT, px);
        assertEquals(0.4F, px[1], 0.01F, "the main image was restored from its backup");
        // Back to the state the other tests draw in.
        RenderSystem.getModelViewStack().m_252880_(-1F, -2F, -3F);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        other.m_83930_();
        RenderSystem.disableScissor();
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_LINE);
        GL11.glDepthFunc(GL11.GL_LESS);
        GL11.glDepthMask(true);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    @Test
    void scopeRestoresThroughTheCachedSwitches() {
        // Enabling through RenderSystem also sets its cached flags, not only the GL capabilities.
        RenderSystem.enableBlend();
        RenderSystem.enableCull();
        PipRenderScope scope = PipRenderScope.enter(mc, new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL,
                new PoseStack(), new Matrix4f(), 0F), false);
        // The nested draw switches both off through the render system, and so does the main view after it.
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        scope.close();
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        // If close restored GL directly and left RenderSystem's cache saying off, the disable
        // calls after it would be skipped as no-ops and GL would still report blend and cull on.
        assertEquals(List.of(false, false), List.of(GL11.glIsEnabled(GL11.GL_BLEND), GL11.glIsEnabled(GL11.GL_CULL_FACE)));
    }

    @Test
    void hudPictureAtEachAnchorWithStatusAndCriticals() {
        ClientTerminalView.accept(ClientFixture.terminalPacket(3));
        ClientFixture.ticks(30);
        ClientFixture.frame(0F);
        // The picture is 320x180 on a 640x360 GUI, so the offsets 2 and 318, 2 and 178 leave a
        // two-pixel margin: 318 + 320 = 638 and 178 + 180 = 358.
        int[][] corners = {{2, 2}, {2, 178}, {318, 178}, {318, 2}};
        String[] anchors = {"TOP_LEFT", "BOTTOM_LEFT", "BOTTOM_RIGHT", "TOP_RIGHT"};
        for (int i = 0; i < anchors.length; i++) {
            TBConfig.HITCAM_PIP_ANCHOR.set(anchors[i]);
            int x = corners[i][0], y = corners[i][1];
            GuiGraphics gui = new GuiGraphics(640, 360);
            // Cleared so lastDraw finds the blit from this anchor's call rather than an earlier
            // one.
            BufferUploader.DRAWN.clear();
            ClientHitcamPiP.renderGui(new RenderGuiEvent.Post(gui));

            // Vertex 3 of the blit quad is its top-left corner and vertex 1 its bottom-right.
            float[] topLeft = ClientFixture.lastDraw(GameRenderer.m_172817_()).vertices().get(3);
            float[] bottomRight = ClientFixture.lastDraw(GameRenderer.m_172817_()).vertices().get(1);
            assertEquals(List.of((float) x, (float) y, x + 320F, y + 180F),
                    List.of(topLeft[0], topLeft[1], bottomRight[0], bottomRight[1]), anchors[i]);
            // The first fill is a one-pixel dark border drawn around the picture.
            assertEquals(new GuiGraphics.Fill(x - 1, y - 1, x + 321, y + 181, 0xFF202020), gui.fills.get(0));
            GuiGraphics.Text status = gui.texts.get(0);
            // The status line sits 4 pixels in from the left and 12 above the bottom edge (180 -
            // 168).
            assertEquals(List.of("X-RAY  \u00b7  CRITICAL HIT \u00b7 AP 1 plate", x + 4, y + 168),
                    List.of(status.text(), status.x(), status.y()));
            List<String> rows = new ArrayList<>();
            // Index 0 is the status line; the remaining texts are the critical rows, each paired
            // with its colour in hex.
            for (GuiGraphics.Text t : gui.texts.subList(1, gui.texts.size())) rows.add(t.text() + "|" + Integer.toHexString(t.color()));
            // The report's four critical entries collapse to three rows: the two fuel tank entries
            // become one row marked x2, the lone ammo rack has no count, and the entry with an
            // empty id and a true flag shows as a crew kill x1.
            assertEquals(List.of("\u26A1 Fuel tank \u00D72|ffffaa00", "\u26A1 Ammo rack|ffffaa00", "\u2620 Crew killed \u00D71|ffff5555"), rows);
            Matrix4f pose = gui.texts.get(1).pose();
            // The rows are drawn at 0.75 scale, starting 5 pixels right of and 4 below the
            // picture's top-left corner.
            assertEquals(List.of(0.75F, x + 5F, y + 4F), List.of(pose.m00(), pose.m30(), pose.m31()));
        }
    }
}
