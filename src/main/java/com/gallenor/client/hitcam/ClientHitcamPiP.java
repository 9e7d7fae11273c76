package com.gallenor.client.hitcam;

import com.gallenor.config.TBConfig;
import com.gallenor.network.ClientboundTerminalBallisticsPacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Picture-in-picture view for the ballistics hitcam. While the hitcam is active, after each level
 * render this re-renders the scene from the hitcam camera into an offscreen buffer, then blits the
 * result as a picture-in-picture with a status line.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientHitcamPiP {
    private static RenderTarget target;
    private static RenderTarget backupTarget;
    /** Cached client-side shell entity used as the render model for replay and artillery views. */
    private static Entity ghostShell;
    private static String ghostShellKey = "";
    private static boolean ghostFailed;
    private static boolean shellRenderWarned;

    private static final int MAX_CRITICAL_ROWS = 5;
    private static final int COLOR_COMPONENT = 0xFFFFAA00;
    private static final int COLOR_CREW = 0xFFFF5555;
    private static final int COLOR_MORE = 0xFF999999;

    private static boolean shaderWarningShown;
    private static boolean failureLogged;
    private static Method irisApiShaderPackInUse;
    private static int farFrameCounter;
    private static boolean shipTerrainPass;
    private static boolean ghostGlApplied;
    private static int ghostEngageLogs;

    /** True while the hitcam PiP renders a nested view. */
    public static boolean isRenderingPip() {
        return PipRenderScope.depth() > 0;
    }

    /** True when all particles are hidden in the PiP (mode NONE). */
    public static boolean hideAllPipParticles() {
        return isRenderingPip() && "NONE".equals(TBConfig.HITCAM_PIP_PARTICLES.get());
    }

    /** Per-particle gate: outside ALL mode, smoke and plume particles are hidden in the PiP. */
    public static boolean shouldRenderPipParticle(Particle particle) {
        if (!isRenderingPip()) return true;
        String mode = TBConfig.HITCAM_PIP_PARTICLES.get();
        if ("ALL".equals(mode)) return true;
        if ("NONE".equals(mode)) return false;
        String name = particle.getClass().getName().toLowerCase(Locale.ROOT);
        return !name.contains("smoke") && !name.contains("plume");
    }

    /** Marks whether the ship terrain pass is currently rendering. */
    public static void setShipTerrainPass(boolean active) {
        shipTerrainPass = active;
    }

    /**
     * Whether terrain drawn during the ship terrain pass should be rendered translucent: only inside
     * the PiP while the terminal view is active and the configured alpha is below fully opaque.
     */
    private static boolean shouldGhostShipTerrain() {
        // Values at or above 0.999 count as opaque, so the ghost GL state is never engaged for
        // them.
        return shipTerrainPass && isRenderingPip() && ClientTerminalView.active()
                && TBConfig.HITCAM_PIP_TERRAIN_ALPHA.get() < 0.999;
    }

    /** Draw the ship terrain translucent via constant blend alpha, optionally with depth writes off (X-ray). */
    public static void applyShipGhostGl() {
        if (!shouldGhostShipTerrain()) return;
        float alpha = TBConfig.HITCAM_PIP_TERRAIN_ALPHA.get().floatValue();
        GL11.glEnable(GL11.GL_BLEND);
        // With constant-alpha blending the result is alpha*terrain + (1-alpha)*background. At
        // alpha 0.4, the ship shows at 40% over 60% of what lies behind it.
        GL14.glBlendColor(1f, 1f, 1f, alpha);
        GL11.glBlendFunc(GL14.GL_CONSTANT_ALPHA, GL14.GL_ONE_MINUS_CONSTANT_ALPHA);
        if (TBConfig.HITCAM_PIP_TERRAIN_XRAY.get()) {
            // With depth writes off, the ship does not hide anything drawn after it, even where
            // that geometry lies behind the ship.
            RenderSystem.depthMask(false);
        }
        // The flag pairs this call with clearShipGhostGl, which restores state only when this
        // method actually changed it.
        ghostGlApplied = true;
        if (ghostEngageLogs < 3) {
            ghostEngageLogs++;
            LogUtils.getLogger().info(
                    "[CTB-HITCAM] ship terrain ghost engaged (alpha={}, xray={})",
                    alpha, TBConfig.HITCAM_PIP_TERRAIN_XRAY.get());
        }
    }

    /** Restore the blend and depth-write state after the ship geometry. */
    public static void clearShipGhostGl() {
        if (!ghostGlApplied) return;
        ghostGlApplied = false;
        // This sets a fixed state (blend off, standard alpha blend function, depth writes on)
        // instead of the state that was there before the ship pass.
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL14.glBlendColor(0f, 0f, 0f, 0f);
        RenderSystem.depthMask(true);
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // A nested view fires this same event again from inside the PiP render. This guard keeps
        // that nested call from starting another PiP.
        if (isRenderingPip()) return;
        if (!ClientHitcam.active()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        boolean packInUse = shaderPackInUse();
        String mode = TBConfig.HITCAM_SHADER_MODE.get();
        if (packInUse && "SKIP".equals(mode)) {
            warnShadersOnce(mc, false);
            ClientHitcam.stop();
            return;
        }
        boolean fullScene = !packInUse || "ATTEMPT".equals(mode);
        if (packInUse && !fullScene) warnShadersOnce(mc, true);

        // The camera timeline advances even on frames that get skipped, so a skipped frame does
        // not slow the replay down.
        ClientHitcam.advance(event.getPartialTick());
        // Returning here leaves the PiP texture untouched, and renderGui keeps drawing the
        // previous image.
        if (shouldSkipFarFrame(mc)) return; // keep last frame on screen

        // try-with-resources closes the scope before the catch block runs, so the PiP depth is
        // already back to zero when the failure is handled, and stop() or the DH suppression runs
        // outside the nested view.
        try (PipRenderScope ignored = PipRenderScope.enter(mc, event, fullScene)) {
            renderPipScene(mc, event.getPartialTick(), fullScene, packInUse && !fullScene);
        } catch (Throwable t) {
            // With the Distant Horizons camera patch active, the first failure suppresses DH inside
            // the view; any other failure stops the hitcam.
            if (DistantHorizonsCompat.dhPresent() && !"SUPPRESS".equals(TBConfig.HITCAM_DH_MODE.get())
                    && DistantHorizonsCompat.markAttemptFailure()) {
                if (mc.f_91074_ != null)
                    mc.f_91074_.m_5661_(Component.m_237113_(
                            "CBCTB hitcam: Distant Horizons render failed in the view, suppressing DH LODs inside it for this session."), false);
                LogUtils.getLogger().warn(
                        "CBCTB hitcam: DH camera patch failed, suppressing DH LODs inside the hitcam view", t);
            } else {
                // failureLogged is shared with the blit warnings in renderFullScene, so only the
                // first of any of these failures is logged per session.
                if (!failureLogged) {
                    failureLogged = true;
                    LogUtils.getLogger().warn("CBCTB hitcam PiP render failed, replay stopped", t);
                    Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237113_(
                            "CBCTB hitcam PiP render failed, replay stopped: "
                                    + t.getClass().getSimpleName() + ": " + t.getMessage()), false);
                }
                ClientHitcam.stop();
            }
        }
    }

    /**
     * Renders only every Nth frame while the PiP camera sits in a different chunk than the main
     * camera. Terminal views are never skipped.
     */
    private static boolean shouldSkipFarFrame(Minecraft mc) {
        int interval = Mth.m_14045_(TBConfig.HITCAM_PIP_FAR_FRAME_INTERVAL.get(), 1, 10);
        if (interval <= 1) return false;
        if (ClientHitcam.isTerminal()) return false; // terminal view is never skipped
        ChunkPos pipChunk = new ChunkPos(BlockPos.m_274446_(ClientHitcam.cameraPos(0f)));
        if (pipChunk.equals(new ChunkPos(mc.f_91063_.m_109153_().m_90588_()))) return false;
        // This uses a post-increment. With interval 3, counter values 0, 3, 6 render and the rest
        // are skipped, so one frame in three is drawn. The counter only advances while the camera
        // is in another chunk.
        return farFrameCounter++ % interval != 0;
    }

    private static void renderPipScene(Minecraft mc, float pt, boolean fullScene, boolean minimal) {
        Camera camera = new Camera();
        Vec3 camPos = ClientHitcam.cameraPos(pt);
        Vec3 look = ClientHitcam.lookTarget(pt).m_82546_(camPos);
        double horiz = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // yaw is atan2(-x, z): looking toward +z gives 0 and toward -x gives 90. The pitch sign is
        // negative when looking up, so straight up gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        float pitch = (float) Math.toDegrees(-Math.atan2(look.f_82480_, horiz));

        // Let Distant Horizons follow the PiP camera for this frame.
        DistantHorizonsCompat.beginPipFrame(camPos,
                look.m_82556_() > 1.0e-8 ? look.m_82541_() : ClientHitcam.shellDir(pt));
        updateGhost(mc, pt);
        Entity camEntity = mc.f_91074_;
        if (ClientHitcam.isReplay() && ghostShell != null) {
            camEntity = ghostShell; // camera setup follows the replay shell, not the player
        } else if (ClientHitcam.isArtillery()) {
            // Follow the artillery target entity when one is present.
            Entity camTarget = ClientHitcam.artilleryTarget();
            if (camTarget != null) camEntity = camTarget;
        }
        // Setup places the camera from the chosen entity first. The two calls below then overwrite
        // position and rotation, so they must stay after it.
        camera.m_90575_(mc.f_91073_,
                camEntity, false, false, 1.0f);
        invokeSetPosition(camera, camPos);
        invokeSetRotation(camera, yaw, pitch);
        PoseStack viewPose = new PoseStack();
        // The view pose applies the same pitch and yaw given to the camera: pitch about X first,
        // then yaw plus 180 about Y.
        viewPose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        viewPose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));

        if (!fullScene) {
            renderMinimal(mc, camera, pt, viewPose);
            return;
        }
        renderFullScene(mc, camera, pt, viewPose);
    }

    /** Lightweight view used while a shader pack is active: only the shell and terminal overlay, no world. */
    private static void renderMinimal(Minecraft mc, Camera camera, float pt, PoseStack viewPose) {
        RenderTarget mainTarget = mc.m_91385_();
        ensureTarget(mainTarget.f_83915_, mainTarget.f_83916_);
        target.m_83947_(true);
        RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 0.0F);
        RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        RenderSystem.enableDepthTest();

        // The far plane is the option value times 16 plus 64, capped at 1024. A value of 12 gives
        // 256; a value of 63 gives 1072, which is capped to 1024.
        Matrix4f projection = new Matrix4f().perspective(
                (float) Math.toRadians(mc.f_91066_.m_231837_().m_231551_()),
                (float) target.f_83915_ / target.f_83916_,
                0.05F, Math.min(mc.f_91066_.m_231984_().m_231551_() * 16.0F + 64.0F, 1024.0F));
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);

        // Shell first, terminal overlay drawn over it.
        renderGhost(mc, camera, pt, viewPose);
        mc.m_91269_().m_110104_().m_109911_();
        ClientTerminalOverlay.render(mc, camera, pt, viewPose);
    }

    private static void renderFullScene(Minecraft mc, Camera camera, float pt, PoseStack viewPose) {
        RenderTarget mainTarget = mc.m_91385_();
        ensureTarget(mainTarget.f_83915_, mainTarget.f_83916_);

        // The backup must match the main size exactly for the full-rect blits. On a size change
        // the old one is destroyed and a new one is made.
        if (backupTarget == null
                || backupTarget.f_83915_ != mainTarget.f_83915_
                || backupTarget.f_83916_ != mainTarget.f_83916_) {
            if (backupTarget != null) backupTarget.m_83930_();
            backupTarget = new TextureTarget(mainTarget.f_83915_, mainTarget.f_83916_, true, Minecraft.f_91002_);
        }

        // Flush pending vanilla buffers and back up the main screen (color + depth) into our own target.
        mc.m_91269_().m_110104_().m_109911_();

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainTarget.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, backupTarget.f_83920_);
        // glGetError reports errors queued by earlier calls too. Draining first means the check
        // after the blit reports only the blit itself.
        drainGlErrors();
        GL30.glBlitFramebuffer(0, 0, mainTarget.f_83915_, mainTarget.f_83916_,
                0, 0, backupTarget.f_83915_, backupTarget.f_83916_, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        int backupError = GL11.glGetError();
        // A colour+depth blit fails as a whole when the depth formats of the two framebuffers
        // differ. The color-only retry keeps at least the screen image, and the main depth is then
        // rebuilt from this frame's clear and render.
        if (backupError != GL11.GL_NO_ERROR) {
            // Depth blit failed: back up color only.
            GL30.glBlitFramebuffer(0, 0, mainTarget.f_83915_, mainTarget.f_83916_,
                    0, 0, backupTarget.f_83915_, backupTarget.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // Discards any error left by the retry so it does not reach the next check.
            GL11.glGetError();
            if (!failureLogged) {
                failureLogged = true;
                LogUtils.getLogger().warn(
                        "CBCTB hitcam: main screen backup blit failed, GL error 0x{} (depth not backed up)",
                        Integer.toHexString(backupError));
            }
        }

        // The finally block restores the main screen even when the world render throws. The
        // exception then still reaches the catch in renderLevel.
        try {
            mainTarget.m_83947_(true);
            RenderSystem.clearColor(0.0F, 0.0F, 0.0F, 1.0F);
            RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, false);

            // Aspect ratio follows the configured PiP display size.
            int dispW = Mth.m_14045_(TBConfig.HITCAM_PIP_DISPLAY_WIDTH.get(), 80, 960);
            int dispH = Mth.m_14045_(TBConfig.HITCAM_PIP_DISPLAY_HEIGHT.get(), 50, 540);
            Matrix4f projection = new Matrix4f().perspective(
                    (float) Math.toRadians(mc.f_91066_.m_231837_().m_231551_()),
                    (float) dispW / dispH,
                    0.05F, Math.min(mc.f_91066_.m_231984_().m_231551_() * 16.0F + 64.0F, 1024.0F));
            RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);

            // Vanilla world render from the PiP camera.
            mc.f_91060_.m_253210_(viewPose, camera.m_90583_(), projection);
            mc.f_91063_.m_109154_().m_109896_();
            mc.f_91060_.m_109599_(viewPose, pt, System.nanoTime(), false,
                    camera, mc.f_91063_,
                    mc.f_91063_.m_109154_(), projection);
            mc.f_91063_.m_109154_().m_109891_();

            // Flush vanilla buffers before and after the ghost so draw order is kept.
            mc.m_91269_().m_110104_().m_109911_();
            renderGhost(mc, camera, pt, viewPose);
            mc.m_91269_().m_110104_().m_109911_();

            // Terminal overlay on top of the scene.
            ClientTerminalOverlay.render(mc, camera, pt, viewPose);

            // Copy the rendered view into the PiP texture.
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mainTarget.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.f_83920_);
            GL30.glBlitFramebuffer(0, 0, mainTarget.f_83915_, mainTarget.f_83916_,
                    0, 0, target.f_83915_, target.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        } finally {
            // Restore the main screen from the backup; if the depth blit fails, restore color and clear depth.
            drainGlErrors();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, backupTarget.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mainTarget.f_83920_);
            GL30.glBlitFramebuffer(0, 0, backupTarget.f_83915_, backupTarget.f_83916_,
                    0, 0, mainTarget.f_83915_, mainTarget.f_83916_, GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            int blitError = GL11.glGetError();
            if (blitError != GL11.GL_NO_ERROR) {
                GL30.glBlitFramebuffer(0, 0, backupTarget.f_83915_, backupTarget.f_83916_,
                        0, 0, mainTarget.f_83915_, mainTarget.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                GL11.glGetError();
                // After a color-only restore, the main depth buffer still holds the PiP scene's
                // depth. Clearing it stops that depth from hiding whatever is drawn on the main
                // screen after this.
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, false);
                if (!failureLogged) {
                    failureLogged = true;
                    LogUtils.getLogger().warn(
                            "CBCTB hitcam: main screen restore blit failed, GL error 0x{}"
                                    + " (depth cleared); read fbo status 0x{}, draw fbo status 0x{}",
                            Integer.toHexString(blitError),
                            Integer.toHexString(GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)),
                            Integer.toHexString(GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)));
                }
            }
            // Rebinds the main target for writing, because the blits above left other framebuffers
            // bound for reading and drawing.
            mainTarget.m_83947_(true);
        }
    }

    /** Clear up to 8 pending GL errors so the blit checks only see their own. */
    private static void drainGlErrors() {
        // The drain stops after 8 reads so it cannot loop forever. Errors beyond 8 would still be
        // pending.
        for (int i = 0; i < 8; i++) {
            if (GL11.glGetError() == GL11.GL_NO_ERROR) return;
        }
    }

    /** Iris API lookup via reflection (no compile dependency); false when Iris is absent or the call fails. */
    private static boolean shaderPackInUse() {
        try {
            // The method is cached after the first successful lookup, but the instance is fetched
            // again on every call. While Iris is absent, the lookup runs on every call and returns
            // false.
            if (irisApiShaderPackInUse == null) {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api.getMethod("getInstance").invoke(null);
                irisApiShaderPackInUse = api.getMethod("isShaderPackInUse");
                irisApiShaderPackInUse.setAccessible(true);
            }
            Object instance = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
            return (boolean) irisApiShaderPackInUse.invoke(instance);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Draw the shell ghost for the current camera mode, with a streak fallback and salvo ghosts. */
    private static void renderGhost(Minecraft mc, Camera camera, float pt, PoseStack viewPose) {
        if (ClientHitcam.isTerminal()) {
            Entity ghost = ClientTerminalView.ghost(pt);
            // Streak fallback only while the live flight is active.
            boolean rendered = ghost != null && renderEntity(mc, camera, ghost, pt, viewPose);
            if (!rendered && ClientTerminalView.liveFlightActive(pt))
                renderGhostStreak(mc, camera, pt, viewPose);
            renderSalvoGhosts(mc, camera, pt, viewPose);
            return;
        }
        if (ClientHitcam.isArtillery()) {
            Entity target = ClientHitcam.artilleryTarget();
            if (target == null) target = ghostShell; // fall back to the cached ghost model
            boolean rendered = target != null && renderEntity(mc, camera, target, pt, viewPose);
            if (!rendered) renderGhostStreak(mc, camera, pt, viewPose);
            renderSalvoGhosts(mc, camera, pt, viewPose);
            return;
        }
        if (!ClientHitcam.isReplay()) return;
        if (ghostShell == null || mc.f_91073_ == null) return;
        boolean rendered = renderEntity(mc, camera, ghostShell, pt, viewPose);
        if (!rendered) renderGhostStreak(mc, camera, pt, viewPose);
    }

    /**
     * Manually dispatch {@link EntityRenderer} for the ghost with an explicit camera-relative
     * translation, oriented along the replay shell direction. Returns false when rendering failed.
     */
    private static boolean renderEntity(Minecraft mc, Camera camera, Entity entity, float pt, PoseStack viewPose) {
        return renderEntity(mc, camera, entity, pt, viewPose, ClientHitcam.shellDir(), 1.0f);
    }

    /** Same, with an explicit orientation direction and a scale multiplier (used by salvo ghosts). */
    private static boolean renderEntity(Minecraft mc, Camera camera, Entity entity, float pt, PoseStack viewPose, Vec3 orientDir, float scaleMul) {
        if (mc.f_91073_ == null) return false;
        Vec3 cam = camera.m_90583_();
        Vec3 pos = ClientHitcam.lerpedPosition(entity, pt);
        // viewPose carries only rotation. The entity is therefore translated by its offset from
        // the camera position.
        final double rx = pos.f_82479_ - cam.f_82479_, ry = pos.f_82480_ - cam.f_82480_, rz = pos.f_82481_ - cam.f_82481_;
        try {
            EntityRenderer<? super Entity> renderer = mc.m_91290_().m_114382_(entity);
            if (renderer == null) return false;
            // Bind the PiP camera as the entity render camera.
            mc.m_91290_().m_114408_(mc.f_91073_, camera, null);

            // Scale the shell up by its bounding box size, clamped to 0.45..2.5.
            AABB bb = entity.m_20191_();
            double longest = Math.max(bb.m_82362_(), Math.max(bb.m_82376_(), bb.m_82385_()));
            // The scale is 0.55 over the longest box side, clamped to 0.45..2.5, then multiplied.
            // A longest side of 0.5 gives 1.1. A side of 2 gives 0.275, raised to 0.45. A side of
            // 0.01 uses the 0.05 floor, giving 11, lowered to 2.5. Salvo ghosts at 0.7 end up in
            // 0.315..1.75.
            float scale = (float) Mth.m_14008_(0.55 / Math.max(longest, 0.05), 0.45, 2.5) * scaleMul;

            PoseStack pose = new PoseStack();
            pose.m_252931_(viewPose.m_85850_().m_252922_()); // apply the view rotation
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

            // The orientation is set before rendering so the renderer reads the direction for this
            // ghost. Salvo ghosts share pooled models, which makes this needed.
            setGhostOrientation(entity, orientDir);
            pose.m_85836_();
            pose.m_85837_(rx, ry, rz);
            pose.m_85841_(scale, scale, scale);
            renderer.m_7392_(entity, entity.m_146908_(), pt, pose, buffers, 15728880);
            pose.m_85849_();
            buffers.m_109911_(); // flush before the overlay
            return true;
        } catch (Throwable t) {
            // Only the first failure is ever logged, whichever entity it came from.
            if (!shellRenderWarned) {
                shellRenderWarned = true;
                LogUtils.getLogger().warn(
                        "CBCTB hitcam: manual shell render failed for {}, streak fallback in effect",
                        entity.m_6095_(), t);
            }
            return false;
        }
    }

    /**
     * Draw salvo shells relayed by the server whose real entity is not present client-side,
     * extrapolated from their last relayed position and velocity.
     */
    private static void renderSalvoGhosts(Minecraft mc, Camera camera, float pt, PoseStack viewPose) {
        if (!TBConfig.HITCAM_PIP_SALVO_SHELLS.get()) return;
        Map<Integer, ClientHitcam.SalvoGhost> registry = ClientHitcam.salvoGhosts();
        if (registry.isEmpty() || mc.f_91073_ == null) return;
        for (Map.Entry<Integer, ClientHitcam.SalvoGhost> entry : registry.entrySet()) {
            ClientHitcam.SalvoGhost relay = entry.getValue();
            // Skip typeless relays and shells whose real entity renders itself.
            if (relay.typeKey.isEmpty() || mc.f_91073_.m_6815_(entry.getKey()) != null) continue;
            Entity model = pooledSalvoShell(mc, relay.typeKey);
            if (model == null) continue;
            // Extrapolation uses velocity per tick times elapsed ticks plus the partial tick. With
            // 2 ticks elapsed, pt 0.5 and velocity (0,0,4), the ghost sits 10 blocks further along
            // z. A negative elapsed time is clamped to 0.
            long elapsed = mc.f_91073_.m_46467_() - relay.updateGameTime;
            Vec3 pos = relay.pos.m_82549_(relay.vel.m_82490_(Math.max(0.0, elapsed + pt)));
            // With zero velocity there is no direction, so the model is parked pointing straight
            // up.
            Vec3 dir = relay.vel.m_82556_() > 1.0e-6 ? relay.vel.m_82541_() : null;
            parkGhost(mc, model, pos, dir);
            renderEntity(mc, camera, model, pt, viewPose, dir == null ? new Vec3(0.0, 1.0, 0.0) : dir, 0.7f);
        }
    }

    /** Per-type salvo model pool, at most 8 entries; entries from another level are replaced. */
    private static final Map<String, Entity> salvoShellPool = new LinkedHashMap<>();

    private static Entity pooledSalvoShell(Minecraft mc, String typeKey) {
        Entity existing = salvoShellPool.get(typeKey);
        if (existing != null && existing.m_9236_() == mc.f_91073_) return existing;
        Entity created = null;
        // An unknown key leaves the Optional empty, so get() throws and null is stored. A null
        // entry is never returned from the cache, so creation is retried on every call.
        Optional<EntityType<?>> type = EntityType.m_20632_(typeKey);
        if (mc.f_91073_ != null)
            try { created = type.get().m_20615_(mc.f_91073_); }
            catch (Throwable t) { created = null; }
        salvoShellPool.put(typeKey, created);
        // Cap the pool: evict the oldest entries.
        while (salvoShellPool.size() > 8) {
            Iterator<Entity> it = salvoShellPool.values().iterator();
            it.next();
            it.remove();
        }
        return created;
    }

    private static void parkGhost(Minecraft mc, Entity model, Vec3 pos, Vec3 dir) {
        // Place the model with matching previous-position fields so interpolation stays put.
        model.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        model.f_19790_ = model.f_19854_ = pos.f_82479_;
        model.f_19791_ = model.f_19855_ = pos.f_82480_;
        model.f_19792_ = model.f_19856_ = pos.f_82481_;
        Vec3 d = dir != null ? dir : new Vec3(0, 1, 0);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        // The y component is clamped so that rounding just past ±1 does not turn asin into NaN.
        float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(d.f_82480_, -1.0, 1.0)));
        model.m_146922_(yaw);
        model.m_146926_(pitch);
        // Previous rotation equals current so the model does not interpolate its rotation.
        model.f_19859_ = yaw;
        model.f_19860_ = pitch;
        setGhostOrientation(model, d);
    }

    /** Set the shell's {@code orientation} field, when it has one, to the given direction. */
    static void setGhostOrientation(Entity ghost, Vec3 dir) {
        try {
            Field f = findField(ghost.getClass(), "orientation");
            if (f != null) f.set(ghost, dir.m_82541_());
        } catch (ReflectiveOperationException ignored) {
            // shells without the field use the rotations set by the caller
        }
    }

    private static Field findField(Class<?> c, String name) {
        // The search walks superclasses, so the nearest declaring class wins. It returns null when
        // no class in the chain has the field.
        for (Class<?> cur = c; cur != null; cur = cur.getSuperclass()) {
            try {
                Field f = cur.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // keep walking up the class hierarchy
            }
        }
        return null;
    }

    /** Fallback streak along the shell direction when no ghost model could be rendered. */
    private static void renderGhostStreak(Minecraft mc, Camera camera, float pt, PoseStack viewPose) {
        Vec3 pos = ClientHitcam.shellPos(pt);
        Vec3 dir = ClientHitcam.shellDir(pt);
        // The tail is 1.6 times the direction vector behind the shell.
        Vec3 tail = pos.m_82546_(dir.m_82490_(1.6));

        ClientTerminalOverlay.Ctx ctx = ClientTerminalOverlay.Ctx.of(mc, camera, viewPose);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth testing off, the streak shows even when terrain lies in front of it.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        ClientTerminalOverlay.drawThickLine(buffer, ctx, tail, pos, 1.00f, 0.80f, 0.30f, 0.9f);
        tesselator.m_85914_();

        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** Position the ghost for the mode: replay shell, or cached artillery model without a live target. */
    private static void updateGhost(Minecraft mc, float pt) {
        if (ClientHitcam.isReplay()) {
            if (ensureGhostShell(mc, ClientHitcam.entityTypeKey())) {
                Vec3 pos = ClientHitcam.shellPos();
                ghostShell.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                // Rotation follows the replay direction; previous rotation equals current.
                Vec3 dir = ClientHitcam.shellDir();
                float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
                float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(dir.f_82480_, -1.0, 1.0)));
                ghostShell.m_146922_(yaw);
                ghostShell.m_146926_(pitch);
                ghostShell.f_19859_ = yaw;
                ghostShell.f_19860_ = pitch;
                ghostShell.f_19790_ = ghostShell.f_19854_ = pos.f_82479_;
                ghostShell.f_19791_ = ghostShell.f_19855_ = pos.f_82480_;
                ghostShell.f_19792_ = ghostShell.f_19856_ = pos.f_82481_;
                setGhostOrientation(ghostShell, dir);
            }
            return;
        }
        // Artillery without a live target: drive the cached model along the interpolated shell path.
        if (!ClientHitcam.isArtillery() || ClientHitcam.artilleryTarget() != null) return;
        if (!ensureGhostShell(mc, ClientHitcam.artilleryGhostTypeKey())) return;

        Vec3 pos = ClientHitcam.shellPos(pt);
        Vec3 dir = ClientHitcam.shellDir(pt);
        ghostShell.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        ghostShell.f_19790_ = ghostShell.f_19854_ = pos.f_82479_;
        ghostShell.f_19791_ = ghostShell.f_19855_ = pos.f_82480_;
        ghostShell.f_19792_ = ghostShell.f_19856_ = pos.f_82481_;
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        float pitch = (float) Math.toDegrees(-Math.asin(Mth.m_14008_(dir.f_82480_, -1.0, 1.0)));
        ghostShell.m_146922_(yaw);
        ghostShell.m_146926_(pitch);
        ghostShell.f_19859_ = yaw;
        ghostShell.f_19860_ = pitch;
        setGhostOrientation(ghostShell, dir);
    }

    private static boolean ensureGhostShell(Minecraft mc, String typeKey) {
        // A null or empty key never creates a model, so callers fall back to the streak.
        if (typeKey == null || typeKey.isEmpty()) return false;
        if (ghostShell != null && typeKey.equals(ghostShellKey)) return true;
        // A key that failed once is not retried while it is still the current key. Switching keys
        // allows a new attempt.
        if (ghostFailed && typeKey.equals(ghostShellKey)) return false;
        ghostShell = null;
        Optional<EntityType<?>> type = EntityType.m_20632_(typeKey);
        if (type.isPresent() && mc.f_91073_ != null) {
            try { ghostShell = type.get().m_20615_(mc.f_91073_); }
            catch (Throwable t) { ghostShell = null; } // fall through to streak
        }
        // The key is recorded even on failure so that the check above can match it next time.
        ghostShellKey = typeKey;
        if (ghostShell == null) ghostFailed = true; // don't retry this type key
        return ghostShell != null;
    }

    /**
     * The target follows the main framebuffer size: it is resized in place instead of being
     * recreated.
     */
    private static void ensureTarget(int width, int height) {
        if (target == null) {
            target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        } else if (target.f_83915_ != width || target.f_83916_ != height) {
            target.m_83941_(width, height, Minecraft.f_91002_);
        }
    }

    private static void warnShadersOnce(Minecraft mc, boolean fallback) {
        if (shaderWarningShown) return;
        shaderWarningShown = true;
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237113_(fallback
                    ? "CBCTB hitcam: shader pack active, using lightweight replay view (set hitcamShaderMode to change)."
                    : "CBCTB hitcam disabled: shader pack active (hitcamShaderMode=SKIP)."), false);
        }
    }

    @SubscribeEvent
    public static void renderGui(RenderGuiEvent.Post event) {
        if (!ClientHitcam.active() || target == null) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics gui = event.getGuiGraphics();
        int screenW = gui.m_280182_();
        int screenH = gui.m_280206_();
        // Clamping to screen size minus 4 leaves 2 pixels on each side for the position offset and
        // the 1-pixel border.
        int drawW = Mth.m_14045_(TBConfig.HITCAM_PIP_DISPLAY_WIDTH.get(), 80, screenW - 4);
        int drawH = Mth.m_14045_(TBConfig.HITCAM_PIP_DISPLAY_HEIGHT.get(), 50, screenH - 4);
        int x, y;
        switch (TBConfig.HITCAM_PIP_ANCHOR.get()) {
            case "BOTTOM_LEFT" -> { x = 2; y = screenH - drawH - 2; }
            case "TOP_LEFT" -> { x = 2; y = 2; }
            case "BOTTOM_RIGHT" -> { x = screenW - drawW - 2; y = screenH - drawH - 2; }
            // Any anchor value not listed falls back to top-right.
            default -> { x = screenW - drawW - 2; y = 2; }
        }

        // Dark border behind the PiP.
        gui.m_280509_(x - 1, y - 1, x + drawW + 1, y + drawH + 1, 0xFF202020);

        blitFramebuffer(gui.m_280168_().m_85850_().m_252922_(), x, y, drawW, drawH);

        // Status line along the bottom edge.
        gui.m_280056_(mc.f_91062_, ClientHitcam.statusLine(), x + 4,
                y + drawH - mc.f_91062_.f_92710_ - 3, 0xFFFFFF, true);

        if (ClientHitcam.isTerminal() && TBConfig.HITCAM_TERMINAL_CRITICALS.get())
            drawCriticalList(gui, mc, x, y, drawW);
    }

    /**
     * List the critical components hit so far, grouped by block name and most-hit first, with
     * crew losses after them, in a scaled box at the PiP's top-left corner.
     */
    private static void drawCriticalList(GuiGraphics gui, Minecraft mc, int x, int y, int drawW) {
        List<Component> lines = buildCriticalLines();
        if (lines.isEmpty()) return;
        final float scale = 0.75f;
        // With a font height of 9, backdrop rows are ceil(6.75)+1 = 8 pixels, while text rows are
        // (9+1)*0.75 = 7.5. The backdrop is therefore never shorter than the text.
        int lineHeight = (int) Math.ceil(mc.f_91062_.f_92710_ * scale) + 1;
        int maxLineW = 0;
        int[] widths = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            widths[i] = mc.f_91062_.m_92852_(lines.get(i));
            maxLineW = Math.max(maxLineW, widths[i]);
        }
        // Backdrop covers the scaled text with a small margin.
        int boxW = Math.min(drawW - 6, (int) Math.ceil(maxLineW * scale) + 6);
        int boxH = lines.size() * lineHeight + 4;
        PoseStack pose = gui.m_280168_();
        gui.m_280509_(x + 2, y + 2, x + 2 + boxW, y + 2 + boxH, 0x90101010);
        pose.m_85836_();
        pose.m_252880_(x + 5, y + 4, 0);
        pose.m_85841_(scale, scale, 1f);
        for (int i = 0; i < lines.size(); i++)
            gui.m_280614_(mc.f_91062_, lines.get(i), 0, i * (mc.f_91062_.f_92710_ + 1),
                    criticalLineColor(lines.get(i)), true);
        pose.m_85849_();
    }

    private static int criticalLineColor(Component line) {
        String s = line.getString();
        // The colour is chosen from the line's leading text, so these prefixes must match what
        // buildCriticalLines writes.
        if (s.startsWith("+ ")) return COLOR_MORE;
        if (s.startsWith("\u2620")) return COLOR_CREW;
        return COLOR_COMPONENT;
    }

    private static List<Component> buildCriticalLines() {
        List<ClientboundTerminalBallisticsPacket.CriticalEntry> criticals = ClientTerminalView.criticals();
        if (criticals.isEmpty()) return List.of();

        Map<String, int[]> blocks = new LinkedHashMap<>(); // name -> [criticalCount]
        int crew = 0;
        for (ClientboundTerminalBallisticsPacket.CriticalEntry entry : criticals) {
            if (entry.crew()) {
                crew++;
                continue;
            }
            // Entries are grouped by display name, so different ids with the same name share one
            // counter.
            blocks.computeIfAbsent(criticalBlockName(entry.blockId()), k -> new int[1])[0]++;
        }

        List<Map.Entry<String, int[]>> sorted = new ArrayList<>(blocks.entrySet());
        // The sort is by count descending, then by name ignoring case.
        sorted.sort((a, b) -> {
            int byCount = Integer.compare(b.getValue()[0], a.getValue()[0]);
            return byCount != 0 ? byCount : a.getKey().compareToIgnoreCase(b.getKey());
        });

        List<Component> lines = new ArrayList<>();
        for (Map.Entry<String, int[]> e : sorted) {
            if (lines.size() >= MAX_CRITICAL_ROWS) break;
            int count = e.getValue()[0];
            lines.add(Component.m_237113_("\u26A1 " + e.getKey() + (count > 1 ? " \u00D7" + count : "")));
        }
        // The crew line is added only if a row is free. The "more" count includes crew, so 7 block
        // names plus crew show 5 block lines and "+ 3 more", and 5 names plus crew show "+ 1
        // more".
        if (crew > 0 && lines.size() < MAX_CRITICAL_ROWS)
            lines.add(Component.m_237113_("\u2620 Crew killed \u00D7" + crew));
        int total = sorted.size() + (crew > 0 ? 1 : 0);
        if (total > MAX_CRITICAL_ROWS)
            lines.add(Component.m_237113_("+ " + (total - MAX_CRITICAL_ROWS) + " more"));
        return lines;
    }

    /** Block name from the registry, falling back to a title-cased id path. */
    private static String criticalBlockName(String blockId) {
        if (blockId == null || blockId.isEmpty()) return "Component";
        try {
            // An id with invalid characters throws here and falls through to the path fallback.
            ResourceLocation id = new ResourceLocation(blockId);
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            // The block registry answers an unknown id with air, so only a block registered under
            // this id gives the name.
            if (block != null && id.equals(BuiltInRegistries.f_256975_.m_7981_(block))) {
                String name = block.m_49954_().getString();
                if (name != null && !name.isBlank()) return name;
            }
        } catch (Exception ignored) {
        }
        String path = blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
        if (path.isEmpty()) return "Component";
        // For example, "a:fuel_tank" becomes "Fuel tank".
        return Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
    }

    private static void blitFramebuffer(Matrix4f matrix, int x, int y, int w, int h) {
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderTexture(0, target.m_83975_());
        BufferBuilder builder = RenderSystem.renderThreadTesselator().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Framebuffer textures start at the bottom-left, so the bottom screen edge gets v=0 and
        // the top gets v=1, which keeps the image upright.
        builder.m_252986_(matrix, x, y + h, 0.0f).m_7421_(0.0f, 0.0f).m_5752_();
        builder.m_252986_(matrix, x + w, y + h, 0.0f).m_7421_(1.0f, 0.0f).m_5752_();
        builder.m_252986_(matrix, x + w, y, 0.0f).m_7421_(1.0f, 1.0f).m_5752_();
        builder.m_252986_(matrix, x, y, 0.0f).m_7421_(0.0f, 1.0f).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        RenderSystem.disableBlend();
    }

    /**
     * Calls Camera's non-public position/rotation setters reflectively, trying both the mapped and
     * the SRG method name.
     */
    private static void invokeSetPosition(Camera camera, Vec3 pos) {
        // Only one of the two names exists at runtime. The other throws NoSuchMethodException,
        // which is ignored.
        callCamera(camera, "setPosition", new Class<?>[]{Vec3.class}, pos);
        callCamera(camera, "m_90581_", new Class<?>[]{Vec3.class}, pos);
    }

    private static void invokeSetRotation(Camera camera, float yaw, float pitch) {
        callCamera(camera, "setRotation", new Class<?>[]{float.class, float.class}, yaw, pitch);
        callCamera(camera, "m_90572_", new Class<?>[]{float.class, float.class}, yaw, pitch);
    }

    private static void callCamera(Camera camera, String name, Class<?>[] params, Object... args) {
        try {
            // The method is looked up again on every call rather than cached.
            Method m = Camera.class.getDeclaredMethod(name, params);
            m.setAccessible(true);
            m.invoke(camera, args);
        } catch (NoSuchMethodException ignored) {
            // Other mapping variant.
        } catch (ReflectiveOperationException ignored) {
            // Camera then keeps its setup() values.
        }
    }

    private ClientHitcamPiP() {}
}
