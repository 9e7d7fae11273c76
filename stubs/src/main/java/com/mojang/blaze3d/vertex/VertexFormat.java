// Stand-in of the host API (Mojang): a vertex layout and the primitive modes.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11;

public class VertexFormat {
    public enum Mode {
        LINES(GL11.GL_LINES), QUADS(GL11.GL_QUADS);

        final int glMode;

        Mode(int glMode) {
            this.glMode = glMode;
        }
    }

    private final String name;
    final boolean textured;

    public VertexFormat(String name, boolean textured) {
        this.name = name;
        this.textured = textured;
    }

    @Override
    public String toString() {
        return name;
    }
}
