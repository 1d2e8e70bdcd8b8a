/*
 * Exercises AeronauticsPotatoCannon against a potato cannon mount aimed north, with a floor button
 * directly on top of it. Each case builds a fresh TestWorld in try-with-resources. potatoStation
 * places the mount block, its block entity and the button, and reason() resolves the station from
 * the button and returns the assessment's refusal text. The cases cover three things: a full press
 * with its confirmation log lines, a press that fires nothing and is reported after ten ticks, and
 * each reason a mount can be held.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.equipment.potatoCannon.PotatoProjectileEntity;

import dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon.MountedPotatoCannonBlock;
import dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon.MountedPotatoCannonBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon.MountedPotatoCannonBlockEntity.Ammo;
import dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon.MountedPotatoCannonBlockEntity.ProjectileType;
import dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon.MountedPotatoCannonBlockEntity.State;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AeronauticsPotatoCannonTest {
    private static final MountedPotatoCannonBlock MOUNT_BLOCK = new MountedPotatoCannonBlock();
    /**
     * The log lines name the station by this button, 0, 65, 0, which puts the mount at 0, 64, 0.
     */
    private static final BlockPos BUTTON = TestWorld.MOUNT.above();

    /** A potato cannon mount aiming north with a floor button on top, a zombie in its path and an operator. */
    private static MountedPotatoCannonBlockEntity potatoStation(TestWorld world, float speed, double drag) {
        world.place(TestWorld.MOUNT, MOUNT_BLOCK);
        // The aim vector (0, 0, -1) points toward negative z, where the zombies at z -10.5 stand.
        MountedPotatoCannonBlockEntity mount = new MountedPotatoCannonBlockEntity(TestWorld.MOUNT, new Vec3(0, 0, -1),
                speed, new Ammo(new ProjectileType(1.0, 1.0, drag)));
        // Setting the block entity again replaces the earlier one, which lets a later
        // potatoStation call rebuild the mount with a different speed or drag.
        world.level.setBlockEntity(mount);
        world.level.setBlock(BUTTON, Blocks.STONE_BUTTON.defaultBlockState().setValue(ButtonBlock.FACE, AttachFace.FLOOR), 3);
        return mount;
    }

    private static String reason(TestWorld world, Villager operator) {
        return AeronauticsPotatoCannon.assess(world.level, operator, StationFinder.resolve(world.level, BUTTON)).reason();
    }

    @Test
    void aChargedTurningMountIsFiredAndItsShotConfirmed() throws Exception {
        try (TestWorld world = new TestWorld()) {
            MountedPotatoCannonBlockEntity mount = potatoStation(world, 16, 0.99);
            world.add(new Zombie(world.level), 0.5, 63, -10.5);
            world.villager(2.5, 64, 1.5);
            world.command("mannedcannons debug", Vec3.ZERO);
            assertTrue(world.tickUntilPressed(BUTTON, 20));
            // One tick after the press the mount must already be FIRING, and exactly one potato
            // projectile must be inside the 10-block box around it.
            world.tick(1);
            assertEquals(State.FIRING, mount.currentState);
            assertEquals(1, world.level.getEntitiesOfClass(PotatoProjectileEntity.class,
                    new AABB(-5, 60, -5, 5, 70, 5), entity -> true).size());
            assertTrue(world.logLines().containsAll(List.of(
                    "station 0, 65, 0 firing confirmed: Aeronautics mount state=FIRING",
                    "station 0, 65, 0 projectile confirmed: Create PotatoProjectileEntity visible")));
        }
    }

    @Test
    void aPressThatFiresNothingIsReportedAfterTenTicks() {
        try (TestWorld world = new TestWorld()) {
            MountedPotatoCannonBlockEntity mount = potatoStation(world, 16, 0.99);
            world.add(new Zombie(world.level), 0.5, 63, -10.5);
            world.villager(2.5, 64, 1.5);
            assertTrue(world.tickUntilPressed(BUTTON, 20));
            // Forcing CHARGING after the press means the press fires nothing; no line appears for
            // ten ticks, and the eleventh tick logs the incomplete path even though debug was
            // never switched on.
            mount.currentState = State.CHARGING;
            world.tick(10);
            assertTrue(world.logLines().isEmpty());
            world.tick(1);
            assertEquals(List.of(
                    "station 0, 65, 0 firing path incomplete (mountFiring=false, state=CHARGING, projectile=false)"),
                    world.logLines());
        }
    }

    @Test
    void aMountThatIsNotReadyIsHeld() {
        try (TestWorld world = new TestWorld()) {
            MountedPotatoCannonBlockEntity mount = potatoStation(world, 16, 0.99);
            world.add(new Zombie(world.level), 0.5, 63, -10.5);
            Villager operator = world.villager(2.5, 64, 1.5);
            // Each condition below is layered on the world left by the previous one, so the order
            // of assertions matters.
            assertEquals("clear Aeronautics Potato Cannon firing solution", reason(world, operator));
            // A friend standing over the muzzle.
            Villager friend = world.villager(0.5, 64, -0.5);
            assertEquals("a friendly is in the line of fire", reason(world, operator));
            friend.discard();
            mount.currentState = State.CHARGING;
            assertEquals("Potato Cannon is charging or not ready", reason(world, operator));
            mount.currentState = State.CHARGED;
            mount.blocked = true;
            assertEquals("Potato Cannon barrel is blocked", reason(world, operator));
            world.level.setBlock(TestWorld.MOUNT, MOUNT_BLOCK.defaultBlockState()
                    .setValue(BlockStateProperties.POWERED, true), 3);
            assertEquals("Potato Cannon is already powered", reason(world, operator));

            // Rebuilding the station swaps in a new block entity with zero speed, replacing the
            // blocked and charged one.
            potatoStation(world, 0, 0.99);
            assertEquals("Potato Cannon has no kinetic speed", reason(world, operator));
            // A negative speed with zero drag is reported as invalid projectile parameters, not as
            // missing speed.
            potatoStation(world, -16, 0);
            assertEquals("Potato Cannon projectile parameters are invalid", reason(world, operator));
        }
    }
}
