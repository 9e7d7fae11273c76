// Stand-in of the host API (Mojang): render state holder; capability switches go to the real GL context,
// through a cache as the game's state manager keeps one.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;

/**
 * Every setter here takes effect at once on the calling thread, while the game's RenderSystem
 * records calls made off the render thread and runs them there later.
 */
public final class RenderSystem {
    private static final Tesselator RENDER_THREAD_TESSELATOR = new Tesselator();
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final int[] SHADER_TEXTURES = new int[12];
    private static ShaderInstance shader;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276450_;
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static float fogStart;
    private static float fogEnd = 1.0F;
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};
    private static FogShape fogShape = FogShape.SPHERE;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    /** Capabilities switched on here: as in the game, a switch to the state this holds is skipped. */
    private static final Set<Integer> ENABLED = new HashSet<>();

    private RenderSystem() {}

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static ShaderInstance getShader() { return shader; }

    /**
     * A unit outside 0 to 11 throws ArrayIndexOutOfBoundsException here, where the game's setter
     * ignores it.
     */
    public static void setShaderTexture(int unit, int texture) { SHADER_TEXTURES[unit] = texture; }
    public static int getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
    public static VertexSorting getVertexSorting() { return vertexSorting; }

    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static void applyModelViewMatrix() { modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK.m_85850_().m_252922_()); }
    public static Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public static void setShaderFogStart(float start) { fogStart = start; }
    public static float getShaderFogStart() { return fogStart; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogColor(float r, float g, float b, float a) { set(FOG_COLOR, r, g, b, a); }
    public static float[] getShaderFogColor() { return FOG_COLOR; }
    public static void setShaderFogShape(FogShape shape) { fogShape = shape; }
    public static FogShape getShaderFogShape() { return fogShape; }
    public static void setShaderColor(float r, float g, float b, float a) { set(SHADER_COLOR, r, g, b, a); }
    public static float[] getShaderColor() { return SHADER_COLOR; }

    private static void set(float[] into, float r, float g, float b, float a) {
        into[0] = r;
        into[1] = g;
        into[2] = b;
        into[3] = a;
    }

    public static Tesselator renderThreadTesselator() { return RENDER_THREAD_TESSELATOR; }

    private static void capability(int capability, boolean on) {
        if (on ? ENABLED.add(capability) : ENABLED.remove(capability)) {
            if (on) GL11.glEnable(capability);
            else GL11.glDisable(capability);
        }
    }

    public static void enableBlend() { capability(GL11.GL_BLEND, true); }
    public static void disableBlend() { capability(GL11.GL_BLEND, false); }
    /**
     * These reach GL on every call, where the game's state manager skips a blend function, depth
     * function, depth mask, active unit or texture binding equal to the one it last set.
     */
    public static void defaultBlendFunc() {
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
    }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
    public static void enableDepthTest() { capability(GL11.GL_DEPTH_TEST, true); }
    public static void disableDepthTest() { capability(GL11.GL_DEPTH_TEST, false); }
    public static void depthFunc(int func) { GL11.glDepthFunc(func); }
    public static void enableCull() { capability(GL11.GL_CULL_FACE, true); }
    public static void disableCull() { capability(GL11.GL_CULL_FACE, false); }
    public static void enablePolygonOffset() { capability(GL11.GL_POLYGON_OFFSET_FILL, true); }
    public static void disablePolygonOffset() { capability(GL11.GL_POLYGON_OFFSET_FILL, false); }
    public static void polygonOffset(float factor, float units) { GL11.glPolygonOffset(factor, units); }
    public static void enableScissor(int x, int y, int width, int height) {
        capability(GL11.GL_SCISSOR_TEST, true);
        GL11.glScissor(x, y, width, height);
    }
    public static void disableScissor() { capability(GL11.GL_SCISSOR_TEST, false); }
    public static void activeTexture(int texture) { GL13.glActiveTexture(texture); }
    public static void bindTexture(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }
    public static void depthMask(boolean flag) { GL11.glDepthMask(flag); }
    public static void clearColor(float r, float g, float b, float a) { GL11.glClearColor(r, g, b, a); }

    public static void clear(int mask, boolean checkError) {
        GL11.glClear(mask);
        if (checkError) GL11.glGetError();
    }
}
