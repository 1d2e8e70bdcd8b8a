// Stand-in for Create Big Cannons' FixedCannonMountBlock: fires from the face behind its facing.
package rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class FixedCannonMountBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.FACING;

    public FixedCannonMountBlock() {
        super(true, List.of(FACING));
    }

    public Direction getFiringFace(BlockState state) {
        return state.getValue(FACING).getOpposite();
    }
}
