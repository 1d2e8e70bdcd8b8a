// Stand-in for Sable's pose: maps a vessel's plot points to world points and back.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** A plot point at the rotation point lands on the position; others turn about it by the orientation. */
public class Pose3d {
    private final Vector3d position;
    private final Quaterniond orientation;
    private final Vector3d rotationPoint;

    public Pose3d(Vector3d position, Quaterniond orientation, Vector3d rotationPoint) {
        this.position = position;
        this.orientation = orientation;
        this.rotationPoint = rotationPoint;
    }

    public Vec3 transformPosition(Vec3 point) {
        Vector3d turned = orientation.transform(vector(point).sub(rotationPoint));
        return vec3(turned.add(position));
    }

    public Vec3 transformNormal(Vec3 normal) {
        return vec3(orientation.transform(vector(normal)));
    }

    public Vec3 transformPositionInverse(Vec3 point) {
        Vector3d local = orientation.transformInverse(vector(point).sub(position));
        return vec3(local.add(rotationPoint));
    }

    public Vec3 transformNormalInverse(Vec3 normal) {
        return vec3(orientation.transformInverse(vector(normal)));
    }

    private static Vector3d vector(Vec3 point) {
        return new Vector3d(point.x, point.y, point.z);
    }

    private static Vec3 vec3(Vector3d vector) {
        return new Vec3(vector.x, vector.y, vector.z);
    }
}
