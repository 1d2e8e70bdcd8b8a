// Stand-in for Create Big Cannons' autocannon barrel block entity.
package rbasamoyai.createbigcannons.cannons.autocannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import rbasamoyai.createbigcannons.cannons.ItemCannonBehavior;

public class AutocannonBarrelBlockEntity extends BlockEntity implements IAutocannonBlockEntity {
    private final ItemCannonBehavior behavior;

    /** An empty stack for a clear bore. */
    public AutocannonBarrelBlockEntity(BlockPos pos, ItemStack loaded) {
        super(pos);
        this.behavior = new ItemCannonBehavior(loaded);
    }

    @Override
    public ItemCannonBehavior cannonBehavior() {
        return behavior;
    }
}
