// Stand-in of the host API (Mojang): how translucent quads are sorted (only carried along here).
package com.mojang.blaze3d.vertex;

public final class VertexSorting {
    public static final VertexSorting f_276450_ = new VertexSorting();

    private VertexSorting() {}
}
