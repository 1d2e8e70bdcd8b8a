// Stand-in for Minecraft's PathNavigation: walks its mob straight at the target, no pathfinding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    /** Blocks a tick at a speed modifier of 1. */
    private static final double WALK_SPEED = 0.25;

    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        // Always true here, even for an unreachable point; Minecraft returns false when no path is
        // found.
        return true;
    }

    public boolean isDone() {
        return target == null;
    }

    public BlockPos getTargetPos() {
        return target == null ? null : BlockPos.containing(target);
    }

    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 remaining = target.subtract(mob.position());
        double step = speed * WALK_SPEED;
        if (remaining.length() <= step) {
            mob.setPos(target);
            target = null;
        } else {
            mob.setPos(mob.position().add(remaining.normalize().scale(step)));
        }
    }
}
