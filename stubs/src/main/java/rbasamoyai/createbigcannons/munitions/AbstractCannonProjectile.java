// Stand-in for Create Big Cannons' AbstractCannonProjectile: a shot under its own gravity and drag.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractCannonProjectile extends Entity {
    private final double gravity;
    private final double drag;
    private float chargePower;

    protected AbstractCannonProjectile(EntityType type, Level level, double gravity, double drag) {
        super(type, level);
        this.gravity = gravity;
        this.drag = drag;
    }

    public void setChargePower(float chargePower) {
        this.chargePower = chargePower;
    }

    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        setDeltaMovement(new Vec3(x, y, z).normalize().scale(speed));
    }

    /** One tick's acceleration: gravity down and drag against the motion. */
    protected Vec3 getForces(Vec3 position, Vec3 velocity) {
        return new Vec3(0, -gravity, 0).add(velocity.scale(-drag));
    }
}
