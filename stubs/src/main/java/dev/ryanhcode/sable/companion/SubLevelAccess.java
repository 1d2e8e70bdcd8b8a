// Stand-in for Sable's SubLevelAccess: what any vessel offers.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

public interface SubLevelAccess {
    Pose3d logicalPose();

    BoundingBox3dc boundingBox();

    UUID getUniqueId();
}
