package com.privavel.mannedcannons;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Conversions between Sable plot coordinates and world coordinates. Every
 * Sable call is guarded, so a missing or failing Sable leaves coordinates
 * unchanged.
 */
final class ShipFrames {

    /**
     * Sable velocities are per second. At 20 ticks a second, 10 blocks per second becomes 0.5 per
     * tick.
     */
    private static final double SECONDS_PER_TICK = 0.05;

    private ShipFrames() {
    }

    static boolean available() {
        try {
            // LinkageError is caught because a missing Sable fails at class loading, not with a
            // null.
            return SableCompanion.INSTANCE != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    static SubLevelAccess containing(Level level, Vec3 point) {
        try {
            // Null when the point lies in no vessel or Sable fails.
            return SableCompanion.INSTANCE.getContaining(level, point);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static SubLevelAccess containing(Level level, Entity entity) {
        return entity == null ? null : containing(level, entity.position());
    }

    static Vec3 toWorld(Level level, Vec3 point) {
        return toWorld(containing(level, point), point);
    }

    /** Maps a plot point of an already known vessel to world; unchanged without a vessel. */
    static Vec3 toWorld(SubLevelAccess vessel, Vec3 point) {
        return vessel == null ? point : vessel.logicalPose().transformPosition(point);
    }

    static Vec3 rotateToWorld(SubLevelAccess vessel, Vec3 normal) {
        return vessel == null ? normal : vessel.logicalPose().transformNormal(normal);
    }

    static Vec3 toPlot(SubLevelAccess vessel, Vec3 worldPoint) {
        return vessel == null ? worldPoint : vessel.logicalPose().transformPositionInverse(worldPoint);
    }

    static Vec3 rotateToPlot(SubLevelAccess vessel, Vec3 worldNormal) {
        return vessel == null ? worldNormal : vessel.logicalPose().transformNormalInverse(worldNormal);
    }

    static Vec3 worldPosition(Entity entity) {
        return toWorld(entity.level(), entity.position());
    }

    /** The entity's collision box in world coordinates, also when it stands on a vessel. */
    static AABB worldBoundingBox(Entity entity) {
        // The offset is zero off a vessel. The box is only moved, never rotated.
        Vec3 offset = worldPosition(entity).subtract(entity.position());
        return entity.getBoundingBox().move(offset);
    }

    /** World-frame velocity in blocks per tick. */
    static Vec3 worldVelocity(Entity entity) {
        SubLevelAccess vessel = containing(entity.level(), entity);
        if (vessel == null) {
            return entity.getDeltaMovement();
        }
        // The entity's own motion is in plot frame, so it is rotated without translation, then the
        // vessel's point velocity there is added.
        Vec3 carried = rotateToWorld(vessel, entity.getDeltaMovement());
        return carried.add(velocityAt(entity.level(), entity.position()));
    }

    /** The vessel's point velocity at a plot position, in blocks per tick. */
    static Vec3 velocityAt(Level level, Vec3 plotPoint) {
        try {
            Vector3d velocity = SableCompanion.INSTANCE.getVelocity(level,
                    new Vector3d(plotPoint.x, plotPoint.y, plotPoint.z), new Vector3d());
            // Converted from per second to per tick. On failure zero is returned, as for a still
            // vessel.
            return new Vec3(velocity.x, velocity.y, velocity.z).scale(SECONDS_PER_TICK);
        } catch (RuntimeException | LinkageError ignored) {
            return Vec3.ZERO;
        }
    }

    /** The vessel's linear velocity in blocks per tick; zero unless it is a server sublevel. */
    static Vec3 linearVelocity(SubLevelAccess vessel) {
        if (vessel instanceof ServerSubLevel server) {
            // latestLinearVelocity is per second, like the point velocity above.
            return new Vec3(server.latestLinearVelocity.x, server.latestLinearVelocity.y,
                    server.latestLinearVelocity.z).scale(SECONDS_PER_TICK);
        }
        return Vec3.ZERO;
    }

    /** The vessel's current world-space bounds, or null if it has none. */
    static AABB worldBounds(SubLevelAccess vessel) {
        BoundingBox3dc bounds = vessel.boundingBox();
        if (bounds == null) {
            return null;
        }
        return new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ());
    }

    /**
     * The vessel's bounds in plot frame, or null unless it is a server sublevel
     * with a plot.
     */
    static AABB plotBounds(SubLevelAccess vessel) {
        if (vessel instanceof ServerSubLevel server) {
            ServerLevelPlot plot = server.getPlot();
            if (plot == null) {
                return null;
            }
            BoundingBox3ic box = plot.getBoundingBox();
            if (box == null) {
                return null;
            }
            // Plot bounds are inclusive block coordinates, so +1 reaches the far faces. For
            // example, min 0 and max 3 span four blocks, 0 to 4.
            return new AABB(box.minX(), box.minY(), box.minZ(),
                    box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0);
        }
        return null;
    }

    /** Every vessel overlapping a small box around and below a world point. */
    static List<SubLevelAccess> vesselsCovering(Level level, Vec3 worldPoint) {
        List<SubLevelAccess> found = new ArrayList<>(2);
        try {
            // A probe 2 blocks wide, from 3 below the point to 1 above it, so a vessel just
            // underfoot is found.
            BoundingBox3d probe = new BoundingBox3d(worldPoint.x - 1.0, worldPoint.y - 3.0, worldPoint.z - 1.0,
                    worldPoint.x + 1.0, worldPoint.y + 1.0, worldPoint.z + 1.0);
            for (SubLevelAccess vessel : SableCompanion.INSTANCE.getAllIntersecting(level, probe)) {
                if (vessel != null) {
                    found.add(vessel);
                }
            }
            return found;
        } catch (RuntimeException | LinkageError ignored) {
            // On failure the vessels gathered so far are still returned.
            return found;
        }
    }
}
