// Stand-in for Sable's block box, inclusive at both ends.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
    public boolean contains(double x, double y, double z) {
        return Math.floor(x) >= minX && Math.floor(x) <= maxX && Math.floor(y) >= minY && Math.floor(y) <= maxY
                && Math.floor(z) >= minZ && Math.floor(z) <= maxZ;
    }
}
