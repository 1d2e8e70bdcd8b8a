// Stand-in for Create Big Cannons' QuickfiringBreechBlockEntity: how far its breech stands open.
package rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class QuickfiringBreechBlockEntity extends BlockEntity {
    private final float openProgress;

    public QuickfiringBreechBlockEntity(BlockPos pos, float openProgress) {
        super(pos);
        this.openProgress = openProgress;
    }

    public float getOpenProgress() {
        return openProgress;
    }
}
