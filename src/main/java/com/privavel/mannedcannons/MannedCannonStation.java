package com.privavel.mannedcannons;

import dev.ryanhcode.sable.companion.SubLevelAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

/** A Create Big Cannons firing station and the cannon mount it controls. */
record MannedCannonStation(BlockPos button, BlockPos mountPos, BlockPos fireInput,
        BlockEntity mount, PitchOrientedContraptionEntity contraption, SubLevelAccess vessel,
        boolean aeronauticsPotato) {
}
