/*
 * Boots a server, constructs the mod, and builds one firing station in the overworld. The station
 * is a cannon mount wired by dust to a floor button, with a loaded big cannon on top. It then
 * places a villager and a zombie, switches on debug output, and ticks the server until the
 * villager presses the button or 300 ticks pass. Finally it prints which of the two happened and
 * runs the scan command. Every block, entity and command shares the one overworld level, and chat
 * lines from the commands go to standard output.
 */
package com.privavel.mannedcannons.example;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.privavel.mannedcannons.MannedCannons;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

import rbasamoyai.createbigcannons.CBCTags;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterialProperties;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.PowderChargeBlock;

/**
 * Does what the game would: starts a server, loads the mod, builds one
 * station with a zombie in its line of fire, and lets a villager work it.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws CommandSyntaxException {
        MinecraftServer server = new MinecraftServer();
        new MannedCannons(BusBuilder.builder().build(), new ModContainer());
        server.start();
        ServerLevel level = server.overworld();

        // A mount at 0,64,0 takes its firing input from the east; dust runs from there to a floor button.
        BlockPos mountPos = new BlockPos(0, 64, 0);
        BlockPos buttonPos = new BlockPos(3, 64, 0);
        // Flag 3 is the usual block-update-plus-client-notify combination, used for every
        // placement here; facing east puts the firing input on the x=1 side, where the dust
        // begins.
        level.setBlock(mountPos, new CannonMountBlock().defaultBlockState()
                .setValue(CannonMountBlock.HORIZONTAL_FACING, Direction.EAST), 3);
        level.setBlock(new BlockPos(1, 64, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(2, 64, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        // A floor button needs a solid block beneath it, so the stone goes in first.
        level.setBlock(buttonPos.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(buttonPos, Blocks.STONE_BUTTON.defaultBlockState()
                .setValue(ButtonBlock.FACE, AttachFace.FLOOR), 3);

        // The cannon on top points north: two powder charges, a solid shot, then three empty barrels.
        Block charge = new PowderChargeBlock(1.0f, 1.0f, 0.5f);
        EntityType shotType = new EntityType(ResourceLocation.parse("createbigcannons:solid_shot"), 0.2f, 0.2f);
        // The 1 is how many bore blocks the shot occupies; elsewhere a value of 2 with only one
        // block loaded is refused as an incompletely loaded projectile.
        Block shot = new ProjectileBlock<>(1, shotLevel ->
                new AbstractBigCannonProjectile(shotType, shotLevel, 0.02, 0.01, 1.0f));
        Block barrel = new Block(true, CBCTags.CBCBlockTags.REDUCES_SPREAD);
        MountedBigCannonContraption cannon = new MountedBigCannonContraption(Direction.NORTH, BlockPos.ZERO,
                new BigCannonMaterial("steel", new BigCannonMaterialProperties(0.3f, 0.1f)), 4, false);
        // Index i sits at local z = -i, so the charges fill z 0 and -1, the shot z -2, and air
        // fills z -3 to -5, ending at the muzzle on the north side.
        Block[] bore = {charge, charge, shot, Blocks.AIR, Blocks.AIR, Blocks.AIR};
        for (int i = 0; i < bore.length; i++) {
            BlockPos local = new BlockPos(0, 0, -i);
            // Every bore position gets a barrel block in the contraption's structure, while its
            // block entity records what is loaded at that spot, so the shell and the load are held
            // separately.
            cannon.getBlocks().put(local, new StructureBlockInfo(local, barrel.defaultBlockState(), null));
            cannon.presentBlockEntities.put(local,
                    new BigCannonBlockEntity(local, new StructureBlockInfo(local, bore[i].defaultBlockState(), null)));
        }
        PitchOrientedContraptionEntity mounted = new PitchOrientedContraptionEntity(level, cannon, 0.0f, 0.0f);
        // One block above the mount at y=64, where the cannon sits on top.
        mounted.setPos(0, 65, 0);
        level.setBlockEntity(new CannonMountBlockEntity(mountPos, mounted));

        // The villager stands a few blocks off; the zombie stands 20 blocks down the line of fire.
        Villager villager = new Villager(level);
        villager.setPos(8.5, 64, 3.5);
        level.addFreshEntity(villager);
        Zombie zombie = new Zombie(level);
        zombie.setPos(0.5, 64, -20.5);
        level.addFreshEntity(zombie);

        // Permission level 2 lets this source run scan, which refuses a level-0 source; each chat
        // line is echoed with a "[chat]" prefix.
        CommandSourceStack op = new CommandSourceStack(level, new Vec3(6, 64, 2), 2,
                line -> System.out.println("[chat] " + line.getString()));
        server.getDispatcher().execute("mannedcannons debug", op);

        // The loop stops on the first tick the button reads powered, so the game time printed
        // afterwards is the press tick, or 300 if it never came.
        for (int tick = 0; tick < 300 && !level.getBlockState(buttonPos).getValue(ButtonBlock.POWERED); tick++) {
            server.tick();
        }
        BlockState button = level.getBlockState(buttonPos);
        System.out.println("Tick " + level.getGameTime() + ": button " + buttonPos.toShortString()
                + (button.getValue(ButtonBlock.POWERED) ? " is pressed" : " was never pressed"));

        // Scan runs after the loop so it reports the station and the operator's verdict in their
        // final state.
        server.getDispatcher().execute("mannedcannons scan", op);
        server.stop();
    }
}
