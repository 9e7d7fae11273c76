// Stand-in of another mod's API (Distant Horizons): a double vector.
package com.seibel.distanthorizons.core.util.math;

public class Vec3d {
    public double x;
    public double y;
    public double z;

    public Vec3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
