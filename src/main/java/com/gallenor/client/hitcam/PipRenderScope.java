/*
 * Snapshots OpenGL and RenderSystem state when a nested PiP draw starts and puts it back when the
 * scope closes, so the main view carries on with the state it had. The constructor reads
 * framebuffer bindings, viewport, scissor, blend, depth, cull and polygon-offset state, the bound
 * program and textures, matrices, fog and shader colour, and entity-dispatcher state. close() ends
 * the Distant Horizons PiP frame, restores all of these, then re-reads a few and logs a one-time
 * warning for each category that differs. A per-thread depth counter shows how many scopes are
 * open, and enter() pairs with close(), for example in try-with-resources.
 */
package com.gallenor.client.hitcam;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Restores the render state needed after a nested PiP draw returns to the main view. */
public final class PipRenderScope implements AutoCloseable {

    /**
     * Per-thread count of scopes entered but not yet closed. It rises at the end of the
     * constructor and falls in close()'s finally block, clamped at 0. The entry is removed at 0,
     * so an idle thread keeps no value.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * These flags are static, so each mismatch category is logged at most once per run, across
     * every scope.
     */
    private static boolean framebufferWarning;
    private static boolean projectionWarning;
    private static boolean modelViewWarning;
    private static boolean cameraWarning;
    private static boolean cullWarning;

    private final Minecraft minecraft;
    private final RenderLevelStageEvent event;
    /**
     * When true, close() also makes the f_91060_ call with the event's pose stack, the main
     * camera's m_90583_() and the event projection.
     */
    private final boolean fullScene;
    private final int readFramebuffer;
    private final int drawFramebuffer;
    /**
     * Both arrays hold x, y, width and height in the order GL returns them.
     */
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final boolean scissorEnabled;
    private final boolean blendEnabled;
    private final boolean depthEnabled;
    private final boolean cullEnabled;
    private final boolean polygonOffsetFill;
    private final boolean polygonOffsetLine;
    private final boolean polygonOffsetPoint;
    private final boolean depthMask;
    private final int depthFunction;
    private final int blendSrcRgb;
    private final int blendDstRgb;
    private final int blendSrcAlpha;
    private final int blendDstAlpha;
    private final int cullFace;
    private final float polygonOffsetFactor;
    private final float polygonOffsetUnits;
    private final float lineWidth;
    private final int activeTexture;
    private final int textureBinding;
    private final int currentProgram;
    /**
     * Only shader texture slots 0 to 3 are saved and restored; higher slots keep whatever the
     * nested draw left.
     */
    private final int[] shaderTextures = new int[4];
    private final ShaderInstance shader;
    /**
     * The projection and model-view matrices are copied into new Matrix4f objects, so the nested
     * draw's changes to RenderSystem's matrices cannot alter the snapshot that diagnose() compares
     * against.
     */
    private final Matrix4f projection;
    private final VertexSorting vertexSorting;
    private final Matrix4f modelView;
    /**
     * Null when the event had no pose stack; close() then skips restoring the event pose.
     */
    private final Matrix4f eventPose;
    private final Matrix3f eventNormal;
    private final float fogStart;
    private final float fogEnd;
    /**
     * Cloned, so later writes to the arrays RenderSystem returned cannot change the saved colour.
     */
    private final float[] fogColor;
    private final FogShape fogShape;
    private final float[] shaderColor;
    private final Camera mainCamera;
    private final Quaternionf mainCameraOrientation;
    private final Entity crosshairPickEntity;
    /**
     * Makes close() idempotent: a second call returns at once and does not decrement DEPTH again.
     */
    private boolean closed;

    /**
     * Every value is read before the nested draw changes anything. DEPTH is raised last, so if a
     * query here throws, no scope exists and the depth stays unchanged.
     */
    private PipRenderScope(Minecraft minecraft, RenderLevelStageEvent event, boolean fullScene) {
        this.minecraft = minecraft;
        this.event = event;
        this.fullScene = fullScene;

        this.readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        this.drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        this.scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        this.blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        this.depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        this.cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        this.polygonOffsetFill = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
        this.polygonOffsetLine = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_LINE);
        this.polygonOffsetPoint = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_POINT);
        this.depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        this.depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        this.blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        this.blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        this.blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        this.blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        this.cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        this.polygonOffsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
        this.polygonOffsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
        this.lineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
        this.activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        this.textureBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        this.currentProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        for (int i = 0; i < shaderTextures.length; i++) {
            shaderTextures[i] = RenderSystem.getShaderTexture(i);
        }

        this.shader = RenderSystem.getShader();
        this.projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        this.vertexSorting = RenderSystem.getVertexSorting();
        this.modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        PoseStack eventPoseStack = event.getPoseStack();
        this.eventPose = eventPoseStack == null ? null : new Matrix4f(eventPoseStack.m_85850_().m_252922_());
        this.eventNormal = eventPoseStack == null ? null : new Matrix3f(eventPoseStack.m_85850_().m_252943_());
        this.fogStart = RenderSystem.getShaderFogStart();
        this.fogEnd = RenderSystem.getShaderFogEnd();
        this.fogColor = RenderSystem.getShaderFogColor().clone();
        this.fogShape = RenderSystem.getShaderFogShape();
        this.shaderColor = RenderSystem.getShaderColor().clone();
        this.mainCamera = minecraft.f_91063_.m_109153_();
        this.mainCameraOrientation = new Quaternionf(minecraft.m_91290_().m_253208_());
        this.crosshairPickEntity = minecraft.m_91290_().f_114359_;

        DEPTH.set(DEPTH.get() + 1);
    }

    /**
     * Construct through this before the nested draw and close the result after it; each successful
     * enter raises depth() by one.
     */
    public static PipRenderScope enter(Minecraft minecraft, RenderLevelStageEvent event, boolean fullScene) {
        return new PipRenderScope(minecraft, event, fullScene);
    }

    /**
     * Returns 0 outside any scope; one open scope gives 1, and after its close() the count is 0
     * again.
     */
    public static int depth() {
        return DEPTH.get();
    }

    @Override
    public void close() {
        // The guard must come first so a repeated close() neither restores state twice nor lowers
        // DEPTH for a scope already counted down.
        if (closed) {
            return;
        }
        closed = true;
        // Any Throwable during restoration is logged and not rethrown, so rendering continues.
        // Steps after the failing one are then left unrestored, but the finally block still lowers
        // the depth.
        try {
            // Ending the DH frame first clears the PiP camera and clears the active flag, so
            // shouldPatchCamera() and shouldSuppressLods() return false for everything drawn after
            // this. It also lets the one-shot DH probe report.
            DistantHorizonsCompat.endPipFrame();
            ClientHitcamPiP.clearShipGhostGl();
            minecraft.f_91063_.m_109154_().m_109891_();

            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
            RenderSystem.setShaderFogShape(fogShape);
            RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);

            // The projection goes back together with the vertex sorting captured alongside it.
            RenderSystem.setProjectionMatrix(projection, vertexSorting);
            PoseStack poseStack = RenderSystem.getModelViewStack();
            // The top entry of the model-view stack is overwritten in place with the saved matrix
            // and its m_252943_() matrix is set to identity. applyModelViewMatrix() then makes
            // RenderSystem use it, and diagnose() later compares getModelViewMatrix() with the
            // snapshot.
            poseStack.m_85850_().m_252922_().set(modelView);
            poseStack.m_85850_().m_252943_().identity();
            RenderSystem.applyModelViewMatrix();
            // Restored only when a pose was captured and the event still has a pose stack, so a
            // null on either side is skipped rather than dereferenced.
            if (eventPose != null && event.getPoseStack() != null) {
                event.getPoseStack().m_85850_().m_252922_().set(eventPose);
                event.getPoseStack().m_85850_().m_252943_().set(eventNormal);
            }
            // If no shader was set at capture time, the shader the nested draw left stays in
            // place.
            if (shader != null) {
                RenderSystem.setShader(() -> shader);
            }
            for (int i = 0; i < shaderTextures.length; i++) {
                RenderSystem.setShaderTexture(i, shaderTextures[i]);
            }
            // GL state comes after the RenderSystem shader calls, so the final program, texture and
            // framebuffer bindings are the captured ones.
            restoreGlState();

            if (fullScene) {
                minecraft.f_91060_.m_253210_(event.getPoseStack(), mainCamera.m_90583_(),
                        event.getProjectionMatrix());
            }
            // The dispatcher gets back the level, the captured mainCamera and crosshairPickEntity,
            // and a copy of the saved orientation. diagnose() later checks its f_114358_ against
            // mainCamera.
            EntityRenderDispatcher dispatcher = minecraft.m_91290_();
            dispatcher.m_114408_(minecraft.f_91073_, mainCamera, crosshairPickEntity);
            dispatcher.m_252923_(mainCameraOrientation);

            diagnose();
        } catch (Throwable t) {
            LogUtils.getLogger().warn("CBCTB hitcam: render-state restoration failed", t);
        } finally {
            DEPTH.set(Math.max(0, DEPTH.get() - 1));
            if (DEPTH.get() == 0) {
                DEPTH.remove();
            }
        }
    }

    /**
     * The framebuffers are bound last, so none of the calls before them can change which
     * framebuffer is bound when this returns.
     */
    private void restoreGlState() {
        // State the render system caches goes back through its setters, so its cache stays in
        // step with GL and its later switches are not skipped; the rest is set on GL directly.
        if (blendEnabled) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
        RenderSystem.blendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
        if (depthEnabled) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.depthFunc(depthFunction);
        RenderSystem.depthMask(depthMask);
        if (cullEnabled) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
        GL11.glCullFace(cullFace);
        if (polygonOffsetFill) {
            RenderSystem.enablePolygonOffset();
        } else {
            RenderSystem.disablePolygonOffset();
        }
        setEnabled(GL11.GL_POLYGON_OFFSET_LINE, polygonOffsetLine);
        setEnabled(GL11.GL_POLYGON_OFFSET_POINT, polygonOffsetPoint);
        RenderSystem.polygonOffset(polygonOffsetFactor, polygonOffsetUnits);
        GL11.glLineWidth(lineWidth);
        if (scissorEnabled) {
            RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        } else {
            RenderSystem.disableScissor();
        }
        // The box is also set on GL when scissor was disabled, so a later enable that does not set
        // its own box uses the captured one.
        GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        RenderSystem.activeTexture(activeTexture);
        RenderSystem.bindTexture(textureBinding);
        // The program is set on GL directly, after setShader() above, so the final bound program
        // is the one captured.
        GL20.glUseProgram(currentProgram);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
    }

    /**
     * Used for the line and point polygon-offset capabilities, which are set on GL directly; fill
     * offset goes through RenderSystem.
     */
    private static void setEnabled(int capability, boolean enabled) {
        if (enabled) {
            GL11.glEnable(capability);
        } else {
            GL11.glDisable(capability);
        }
    }

    /**
     * Re-reads the framebuffer bindings, both matrices and the dispatcher camera after
     * restoration. Matrix4f.equals compares element values, so a restored copy counts as equal,
     * and each category logs once through its static flag.
     */
    private void diagnose() {
        if (!framebufferWarning && (GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING) != readFramebuffer
                || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != drawFramebuffer)) {
            framebufferWarning = true;
            log("framebuffer");
        }
        if (!projectionWarning && !projection.equals(RenderSystem.getProjectionMatrix())) {
            projectionWarning = true;
            log("projection");
        }
        if (!modelViewWarning && !modelView.equals(RenderSystem.getModelViewMatrix())) {
            modelViewWarning = true;
            log("model-view");
        }
        if (!cameraWarning && minecraft.m_91290_().f_114358_ != mainCamera) {
            cameraWarning = true;
            log("dispatcher camera");
        }
    }

    /**
     * One shared message for every category, so each mismatch produces a single warning line
     * naming what differed.
     */
    private static void log(String category) {
        LogUtils.getLogger().warn(
                "CBCTB hitcam: PiP {} state did not match its main-view snapshot after restore", category);
    }
}
