// Stand-in for Create Big Cannons' AbstractBigCannonProjectile: a shell with the least charge it needs.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public class AbstractBigCannonProjectile extends AbstractCannonProjectile {
    private final float minimumChargePower;

    public AbstractBigCannonProjectile(EntityType type, Level level, double gravity, double drag,
                                       float minimumChargePower) {
        super(type, level, gravity, drag);
        this.minimumChargePower = minimumChargePower;
    }

    public float addedChargePower() {
        return 0.0f;
    }

    public float minimumChargePower() {
        return minimumChargePower;
    }
}
