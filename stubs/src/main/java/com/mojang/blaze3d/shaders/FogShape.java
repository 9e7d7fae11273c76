// Stand-in of the host API (Mojang): the fog shape.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE
}
