// Stand-in of another mod's API (Distant Horizons): a float vector.
package com.seibel.distanthorizons.core.util.math;

public class Vec3f {
    public Vec3f(float x, float y, float z) {
    }
}
