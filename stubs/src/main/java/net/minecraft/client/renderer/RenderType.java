// Stand-in of the host API (Minecraft): a named batch kind with its primitive mode, format and shader.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType {
    private static final RenderType LINES = new RenderType("lines", VertexFormat.Mode.LINES,
            new VertexFormat("position_color_normal", false), new ShaderInstance("rendertype_lines"));

    private final String name;
    final VertexFormat.Mode mode;
    final VertexFormat format;
    final ShaderInstance shader;

    private RenderType(String name, VertexFormat.Mode mode, VertexFormat format, ShaderInstance shader) {
        this.name = name;
        this.mode = mode;
        this.format = format;
        this.shader = shader;
    }

    public static RenderType m_110504_() {
        return LINES;
    }

    @Override
    public String toString() {
        return name;
    }
}
