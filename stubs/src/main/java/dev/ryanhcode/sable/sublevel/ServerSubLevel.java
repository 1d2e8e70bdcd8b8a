// Stand-in for Sable's ServerSubLevel: a vessel with a plot, a pose, a velocity and user data.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    /** Blocks per second. */
    public final Vector3d latestLinearVelocity = new Vector3d();
    private final UUID uniqueId = UUID.randomUUID();
    private final ServerLevelPlot plot;
    private Pose3d pose;
    private CompoundTag userData = new CompoundTag();
    private String name;
    private boolean removed;

    /** Joins the level's vessel container. */
    public ServerSubLevel(ServerLevel level, BoundingBox3i plot, Pose3d pose) {
        this.plot = new ServerLevelPlot(plot);
        this.pose = pose;
        SubLevelContainer.getContainer(level).getAllSubLevels().add(this);
    }

    @Override
    public Pose3d logicalPose() {
        return pose;
    }

    public void setPose(Pose3d pose) {
        this.pose = pose;
    }

    /** The world box around the plot's eight corners under the pose. */
    @Override
    public BoundingBox3dc boundingBox() {
        BoundingBox3i box = plot.box();
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int corner = 0; corner < 8; corner++) {
            Vec3 world = pose.transformPosition(new Vec3(
                    (corner & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (corner & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1));
            double[] point = {world.x, world.y, world.z};
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], point[axis]);
                max[axis] = Math.max(max[axis], point[axis]);
            }
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public CompoundTag getUserDataTag() {
        return userData;
    }

    public void setUserDataTag(CompoundTag userData) {
        this.userData = userData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
    }
}
