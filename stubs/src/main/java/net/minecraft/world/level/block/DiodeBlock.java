// Stand-in for Minecraft's DiodeBlock: the base of repeaters and comparators.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class DiodeBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected DiodeBlock() {
        super(false, List.of(FACING));
    }
}
