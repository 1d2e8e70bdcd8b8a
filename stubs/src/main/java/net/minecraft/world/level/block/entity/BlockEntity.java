// Stand-in for Minecraft's BlockEntity: per-position data that knows its level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    /**
     * Minecraft's constructor also takes a BlockEntityType and a BlockState.
     */
    public BlockEntity(BlockPos pos) {
        this.worldPosition = pos.immutable();
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }
}
