/*
 * Covers how StationFinder ties a button to a cannon mount. The cases are: the nearest wired
 * button adopted with particles, waiting after a failed scan until the operator moves, diode
 * direction, dust stepping one block up or down, skipped mounts, and a cached station whose mount
 * or button is gone. Tests that rebuild at the same button call forgetAll in between.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel.SentParticles;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class StationFinderTest {

    /**
     * Only the positions of the sent particles are compared.
     */
    private static List<Vec3> particles(TestWorld world) {
        return world.level.sentParticles().stream().map(SentParticles::position).toList();
    }

    @Test
    void theNearestWiredButtonIsAdoptedWithParticles() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            // A second station 4 blocks further off.
            world.mount(new BlockPos(0, 64, 6), Direction.EAST, TestWorld.bigCannon(4, false, TestWorld.CHARGE));
            // This button sits on the block east of the second mount, its firing face, so it is
            // wired without any dust.
            world.button(new BlockPos(1, 64, 6));
            world.villager(4.5, 64, 2.5);
            world.tick(12);
            // Worked: from the villager, the standard button's centre (3.5, 64.5, 0.5) is about
            // 2.3 blocks off and the second's (1.5, 64.5, 6.5) about 5. Only the nearer one is
            // marked, along with a point 0.9 above the villager.
            assertEquals(List.of(new Vec3(4.5, 64.9, 2.5), new Vec3(3.5, 64.5, 0.5)), particles(world));
        }
    }

    @Test
    void aFailedScanWaitsUnlessTheOperatorMoves() {
        try (TestWorld world = new TestWorld()) {
            Villager villager = world.villager(4.5, 64, 2.5);
            world.tick(12);
            world.loadedStation();
            // The station now exists, yet forty more ticks bring no scan while the villager stays
            // put.
            world.tick(40);
            assertTrue(particles(world).isEmpty());
            // The new spot is still beside the button, so the scan that the move allows succeeds
            // and marks both villager and button.
            villager.setPos(5.5, 64, -0.5);
            world.tick(13);
            assertEquals(2, particles(world).size());
        }
    }

    @Test
    void repeatersAndComparatorsConductOnlyFromBehind() {
        try (TestWorld world = new TestWorld()) {
            world.mount(TestWorld.MOUNT, Direction.EAST, TestWorld.bigCannon(4, false));
            world.place(new BlockPos(2, 64, 0), Blocks.REDSTONE_WIRE);
            world.button(TestWorld.BUTTON);
            BlockPos diode = new BlockPos(1, 64, 0);
            // A diode faces its input: east, toward the dust, is wired the right way.
            world.level.setBlock(diode, Blocks.REPEATER.defaultBlockState().setValue(DiodeBlock.FACING, Direction.EAST), 3);
            assertNotNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
            StationFinder.forgetAll();
            // Turned west, the comparator takes its input from the mount's side, so the dust to
            // its east cannot reach the mount through it.
            world.level.setBlock(diode, Blocks.COMPARATOR.defaultBlockState().setValue(DiodeBlock.FACING, Direction.WEST), 3);
            assertNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
        }
    }

    @Test
    void dustCarriesOneBlockUpOrDown() {
        try (TestWorld world = new TestWorld()) {
            for (int dy : new int[]{1, -1}) {
                // Worked for dy = 1: button (3, 64, 10), dust (2, 64, 10), dust (1, 65, 10) and
                // mount (0, 65, 10); the z offset keeps the two setups apart.
                BlockPos button = new BlockPos(3, 64, dy * 10);
                world.mount(new BlockPos(0, 64 + dy, dy * 10), Direction.EAST, TestWorld.bigCannon(4, false));
                world.place(new BlockPos(1, 64 + dy, dy * 10), Blocks.REDSTONE_WIRE);
                world.place(new BlockPos(2, 64, dy * 10), Blocks.REDSTONE_WIRE);
                world.button(button);
                assertEquals(new BlockPos(1, 64 + dy, dy * 10), StationFinder.resolve(world.level, button).fireInput());
            }
        }
    }

    @Test
    void mountsFacingElsewhereOrWithoutACannonArePassedOver() {
        try (TestWorld world = new TestWorld()) {
            world.station(TestWorld.bigCannon(4, false));
            world.mount(TestWorld.MOUNT, Direction.NORTH, TestWorld.bigCannon(4, false));
            assertNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
            StationFinder.forgetAll();
            // Passing null leaves the mount block entity holding no contraption entity.
            world.mount(TestWorld.MOUNT, Direction.EAST, null);
            assertNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
        }
    }

    @Test
    void aCachedStationIsTracedAgainOnceItsMountOrButtonIsGone() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            assertNotNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
            // Resolve has just succeeded for this button, yet with the mount gone it returns null
            // rather than the earlier station.
            world.place(TestWorld.MOUNT, Blocks.AIR);
            assertNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
            StationFinder.forgetAll();
            world.loadedStation();
            assertNotNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
            world.place(TestWorld.BUTTON, Blocks.AIR);
            assertNull(StationFinder.resolve(world.level, TestWorld.BUTTON));
        }
    }
}
