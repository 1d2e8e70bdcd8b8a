// Stand-in for Create Big Cannons' FixedCannonMountBlockEntity: holds the cannon on top, if any.
package rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class FixedCannonMountBlockEntity extends BlockEntity {
    /**
     * Set once here, while in the mod assembly and disassembly change it.
     */
    private final PitchOrientedContraptionEntity contraption;

    public FixedCannonMountBlockEntity(BlockPos pos, PitchOrientedContraptionEntity contraption) {
        super(pos);
        this.contraption = contraption;
    }

    public PitchOrientedContraptionEntity getContraption() {
        return contraption;
    }
}
