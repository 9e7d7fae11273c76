// Stand-in of the host API (Mojang): the vertex formats the files name.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color", false);
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex", true);

    private DefaultVertexFormat() {}
}
