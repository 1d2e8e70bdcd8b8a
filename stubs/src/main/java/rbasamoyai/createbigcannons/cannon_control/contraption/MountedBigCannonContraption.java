// Stand-in for Create Big Cannons' MountedBigCannonContraption: the blocks of a mounted big cannon.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;

public class MountedBigCannonContraption {
    /**
     * Both maps start empty here; the mod fills them when it assembles the cannon.
     */
    public final Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
    private final Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();
    private final Direction orientation;
    private final BlockPos startPos;
    private final BigCannonMaterial cannonMaterial;
    private final int maxSafeCharges;
    private final boolean dropMortar;

    public MountedBigCannonContraption(Direction orientation, BlockPos startPos, BigCannonMaterial cannonMaterial,
                                       int maxSafeCharges, boolean dropMortar) {
        this.orientation = orientation;
        this.startPos = startPos;
        this.cannonMaterial = cannonMaterial;
        this.maxSafeCharges = maxSafeCharges;
        this.dropMortar = dropMortar;
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public Direction initialOrientation() {
        return orientation;
    }

    public BlockPos getStartPos() {
        return startPos;
    }

    public boolean isDropMortar() {
        return dropMortar;
    }

    public int getMaxSafeCharges() {
        return maxSafeCharges;
    }
}
