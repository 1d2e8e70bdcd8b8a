// Stand-in for Aeronautics' MountedPotatoCannonBlock: power arriving from a button fires the mount on its next tick.
package dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class MountedPotatoCannonBlock extends Block {
    public MountedPotatoCannonBlock() {
        super(true, List.of(BlockStateProperties.POWERED));
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos,
                                boolean moving) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered != state.getValue(BlockStateProperties.POWERED)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, powered), 3);
            if (powered) {
                level.scheduleTick(pos, this, 1);
            }
        }
    }

    /**
     * Minecraft's tick hook also takes a RandomSource; this stub's has none.
     */
    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MountedPotatoCannonBlockEntity mount) {
            mount.fire();
        }
    }
}
