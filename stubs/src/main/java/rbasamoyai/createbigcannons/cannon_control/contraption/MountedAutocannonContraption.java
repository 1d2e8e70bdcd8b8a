// Stand-in for Create Big Cannons' MountedAutocannonContraption: the blocks of a mounted autocannon.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterial;

public class MountedAutocannonContraption {
    /**
     * Starts empty here and is filled by callers, while the mod fills it during assembly.
     */
    public final Map<BlockPos, BlockEntity> presentBlockEntities = new HashMap<>();
    private final Direction orientation;
    private final BlockPos startPos;
    private final AutocannonMaterial cannonMaterial;

    public MountedAutocannonContraption(Direction orientation, BlockPos startPos, AutocannonMaterial cannonMaterial) {
        this.orientation = orientation;
        this.startPos = startPos;
        this.cannonMaterial = cannonMaterial;
    }

    public Direction initialOrientation() {
        return orientation;
    }

    public BlockPos getStartPos() {
        return startPos;
    }
}
