// Stand-in of a library the ships use (JOML primitives): an integer box, both corners inclusive blocks.
package org.joml.primitives;

public class AABBi {
    public int minX, minY, minZ, maxX, maxY, maxZ;

    public AABBi(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    public int minX() { return minX; }
    public int minY() { return minY; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxY() { return maxY; }
    public int maxZ() { return maxZ; }
}
