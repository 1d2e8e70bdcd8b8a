// Stand-in for Aeronautics' MountedPotatoCannonBlockEntity: a charged, turning mount that fires potatoes along its aim.
package dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon;

import com.simibubi.create.content.equipment.potatoCannon.PotatoProjectileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class MountedPotatoCannonBlockEntity extends BlockEntity {
    public State currentState = State.CHARGED;
    public boolean blocked;
    private final Vec3 aim;
    private final float speed;
    private final Inventory inventory;

    public MountedPotatoCannonBlockEntity(BlockPos pos, Vec3 aim, float speed, Ammo ammo) {
        super(pos);
        this.aim = aim;
        this.speed = speed;
        this.inventory = new Inventory(ammo);
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Where a potato leaves: the block's centre, pushed out along the aim. */
    public Vec3 getBarrelPos() {
        return Vec3.atCenterOf(worldPosition).add(aim.normalize().scale(0.75));
    }

    public Vec3 getAimingVector() {
        return aim;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public float getSpeed() {
        return speed;
    }

    void fire() {
        if (currentState != State.CHARGED) {
            return;
        }
        currentState = State.FIRING;
        PotatoProjectileEntity potato = new PotatoProjectileEntity(level);
        potato.setPos(getBarrelPos());
        potato.setDeltaMovement(aim.normalize().scale(inventory.getAmmo().type().velocityMultiplier() * 2.0));
        level.addFreshEntity(potato);
    }

    public enum State {
        CHARGING, CHARGED, FIRING
    }

    public static final class Inventory {
        private final Ammo ammo;

        private Inventory(Ammo ammo) {
            this.ammo = ammo;
        }

        public Ammo getAmmo() {
            return ammo;
        }
    }

    public record Ammo(ProjectileType type) {
    }

    public record ProjectileType(double velocityMultiplier, double gravityMultiplier, double drag) {
    }
}
