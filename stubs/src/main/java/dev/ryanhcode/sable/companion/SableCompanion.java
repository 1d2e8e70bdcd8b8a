// Stand-in for Sable's SableCompanion: finds the vessels of a level by plot or by world box.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    private SableCompanion() {
    }

    /** The vessel whose plot holds the point, or null. */
    public SubLevelAccess getContaining(Level level, Vec3 point) {
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (subLevel instanceof ServerSubLevel vessel && !vessel.isRemoved()
                    && vessel.getPlot().box().contains(point.x, point.y, point.z)) {
                return vessel;
            }
        }
        return null;
    }

    /** The velocity, per second, of the vessel whose plot holds the point; zero outside every plot. */
    public Vector3d getVelocity(Level level, Vector3d plotPoint, Vector3d dest) {
        SubLevelAccess vessel = getContaining(level, new Vec3(plotPoint.x, plotPoint.y, plotPoint.z));
        return vessel instanceof ServerSubLevel server ? dest.set(server.latestLinearVelocity) : dest.zero();
    }

    public List<SubLevelAccess> getAllIntersecting(Level level, BoundingBox3d box) {
        List<SubLevelAccess> found = new ArrayList<>();
        for (SubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            if (subLevel instanceof ServerSubLevel vessel && !vessel.isRemoved() && box.intersects(vessel.boundingBox())) {
                found.add(vessel);
            }
        }
        return found;
    }
}
