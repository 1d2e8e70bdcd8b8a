// Stand-in for Create Big Cannons' CannonMountBlock: its horizontal facing is its firing face.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class CannonMountBlock extends Block {
    public static final Property<Direction> HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;

    public CannonMountBlock() {
        super(true, List.of(HORIZONTAL_FACING));
    }
}
