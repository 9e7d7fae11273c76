// Stand-in of the host API (Mojang): builds one batch of vertices and keeps them as given.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private final List<float[]> vertices = new ArrayList<>();
    /** x, y, z (already transformed), r, g, b, a, u, v, normal x, y, z (transformed) of the vertex being built. */
    private float[] current;

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        this.mode = mode;
        this.format = format;
        vertices.clear();
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f p = matrix.transform(new Vector4f(x, y, z, 1f));
        current = new float[]{p.x, p.y, p.z, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f};
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float r, float g, float b, float a) {
        current[3] = r;
        current[4] = g;
        current[5] = b;
        current[6] = a;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        current[7] = u;
        current[8] = v;
        return this;
    }

    @Override
    public VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f n = matrix.transform(new Vector3f(x, y, z));
        current[9] = n.x;
        current[10] = n.y;
        current[11] = n.z;
        return this;
    }

    @Override
    public void m_5752_() {
        vertices.add(current);
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, List.copyOf(vertices));
    }

    /** A finished batch: each vertex is {x, y, z, r, g, b, a, u, v, nx, ny, nz}. */
    public record RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, List<float[]> vertices) {}
}
