// Stand-in for Minecraft's BlockHitResult: a trace that hit a block, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    /** A null position means the trace missed. */
    public BlockHitResult(Vec3 location, BlockPos blockPos) {
        super(location);
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public Type getType() {
        return blockPos == null ? Type.MISS : Type.BLOCK;
    }
}
