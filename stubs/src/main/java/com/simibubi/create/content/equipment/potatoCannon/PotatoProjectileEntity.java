// Stand-in for Create's PotatoProjectileEntity: what a potato cannon fires.
package com.simibubi.create.content.equipment.potatoCannon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PotatoProjectileEntity extends Entity {
    private static final EntityType TYPE = new EntityType("create:potato_projectile", 0.25f, 0.25f);

    /**
     * Type fixed here; Create's constructor takes it.
     */
    public PotatoProjectileEntity(Level level) {
        super(TYPE, level);
    }
}
