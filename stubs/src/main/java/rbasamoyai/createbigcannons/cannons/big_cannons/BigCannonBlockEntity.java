// Stand-in for Create Big Cannons' big cannon block entity.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class BigCannonBlockEntity extends BlockEntity implements IBigCannonBlockEntity {
    private final BigCannonBehavior behavior;

    public BigCannonBlockEntity(BlockPos pos, StructureBlockInfo loaded) {
        super(pos);
        this.behavior = new BigCannonBehavior(loaded);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return behavior;
    }
}
