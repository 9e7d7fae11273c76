// Stand-in of another mod's API (Distant Horizons): a float vector.
package com.seibel.distanthorizons.core.util.math;

public class Vec3f {
    public float x;
    public float y;
    public float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
