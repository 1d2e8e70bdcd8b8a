// Stand-in for Create Big Cannons' AbstractAutocannonProjectile: a round that expires after its lifetime.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public class AbstractAutocannonProjectile extends AbstractCannonProjectile {
    private int lifetime;

    public AbstractAutocannonProjectile(EntityType type, Level level, double gravity, double drag) {
        super(type, level, gravity, drag);
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }
}
