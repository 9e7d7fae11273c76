// Stand-in of the host API (Mojang): draws a finished batch on the bound framebuffer and keeps it.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class BufferUploader {
    /** Every batch drawn, in order (stand-in: kept so a run can read what was drawn). */
    public static final List<Draw> DRAWN = new ArrayList<>();

    /** One batch: its vertices, the shader and texture 0 in use and the framebuffer drawn into. */
    public record Draw(VertexFormat.Mode mode, List<float[]> vertices,
                       ShaderInstance shader, int texture, int framebuffer) {}

    private BufferUploader() {}

    /**
     * Draws with the current RenderSystem projection, model-view, shader colour and texture 0.
     * The game's shaders are not here: the batch is rasterized by the context's fixed pipeline.
     */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        int texture = RenderSystem.getShaderTexture(0);
        DRAWN.add(new Draw(buffer.mode(), buffer.vertices(), RenderSystem.getShader(), texture,
                GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)));
        GL20.glUseProgram(0);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadMatrixf(RenderSystem.getProjectionMatrix().get(new float[16]));
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadMatrixf(RenderSystem.getModelViewMatrix().get(new float[16]));
        boolean textured = buffer.format().textured;
        if (textured) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
        }
        float[] c = RenderSystem.getShaderColor();
        GL11.glBegin(buffer.mode().glMode);
        for (float[] v : buffer.vertices()) {
            GL11.glColor4f(v[3] * c[0], v[4] * c[1], v[5] * c[2], v[6] * c[3]);
            if (textured) GL11.glTexCoord2f(v[7], v[8]);
            GL11.glVertex3f(v[0], v[1], v[2]);
        }
        GL11.glEnd();
        if (textured) GL11.glDisable(GL11.GL_TEXTURE_2D);
    }
}
