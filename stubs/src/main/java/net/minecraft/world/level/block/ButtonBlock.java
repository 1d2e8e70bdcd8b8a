// Stand-in for Minecraft's ButtonBlock: pressing powers it and its support for a press time.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class ButtonBlock extends Block {
    public static final Property<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final Property<Boolean> POWERED = BlockStateProperties.POWERED;
    /**
     * Fixed here; Minecraft takes the press time from the button's BlockSetType.
     */
    private static final int PRESS_TICKS = 20;

    public ButtonBlock() {
        super(false, List.of(FACE, FACING, POWERED));
    }

    public void press(BlockState state, Level level, BlockPos pos, Player player) {
        BlockState pressed = state.setValue(POWERED, true);
        level.setBlock(pos, pressed, 3);
        level.scheduleTick(pos, this, PRESS_TICKS);
        updateSupport(pressed, level, pos);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos) {
        if (state.getValue(POWERED)) {
            BlockState released = state.setValue(POWERED, false);
            level.setBlock(pos, released, 3);
            updateSupport(released, level, pos);
        }
    }

    private void updateSupport(BlockState state, Level level, BlockPos pos) {
        BlockPos support = switch (state.getValue(FACE)) {
            case FLOOR -> pos.below();
            case CEILING -> pos.above();
            case WALL -> pos.relative(state.getValue(FACING).getOpposite());
        };
        BlockState supportState = level.getBlockState(support);
        // Only the support hears of the change; Minecraft updates every neighbour of the button
        // and of the support.
        supportState.getBlock().neighborChanged(supportState, level, support, this, pos, false);
    }
}
