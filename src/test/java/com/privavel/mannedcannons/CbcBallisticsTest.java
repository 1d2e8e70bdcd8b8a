/*
 * Exercises the flight part of a shot assessment. Blocks and friendlies on the simulated arc hold
 * a shot, and a target crossing the arc lowers hit confidence. A configured minimum confidence
 * holds an otherwise clear shot while still reporting the target and its confidence. An autocannon
 * round's lifetime limits how far its arc reaches.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterialProperties;

class CbcBallisticsTest {

    @Test
    void aBlockOrAFriendBeforeTheTargetHoldsTheShot() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            world.add(new Zombie(world.level), 0.5, 64, -21.2);
            Villager operator = world.villager(4.5, 64, 1.5);
            assertTrue(world.assess(operator).shouldFire());

            // Each stands before the zombie on the step of the arc that reaches it, z -19.9 to -21.7.
            world.place(new BlockPos(0, 64, -21), Blocks.STONE);
            assertEquals("cannon is not pointing at any target", world.assess(operator).reason());
            world.place(new BlockPos(0, 64, -21), Blocks.AIR);
            Villager friend = world.villager(0.5, 64, -20.3);
            assertEquals("a friendly is in the line of fire", world.assess(operator).reason());
            // One standing over the muzzle is crossed from the arc's first point.
            friend.setPos(0.5, 64, -4.5);
            assertEquals("a friendly is in the line of fire", world.assess(operator).reason());

            // A zombie darting across the third step is a poor shot, and the friend behind it keeps
            // the better one beyond from being taken.
            friend.setPos(0.5, 64, -15);
            world.add(new Zombie(world.level), -0.7, 64, -9.5).setDeltaMovement(new Vec3(0.4, 0, 0));
            assertEquals("hit confidence below threshold", world.assess(operator).reason());
        }
    }

    @Test
    void aShotBelowTheConfidenceThresholdIsHeldWithItsConfidence() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            Villager operator = world.villager(4.5, 64, 1.5);
            // A clear shot at this range scores above 0.9 but below 1.0, so a minimum of 1.0 holds
            // it.
            MannedCannonsConfig.MINIMUM_CONFIDENCE.set(1.0);
            ShotAssessment held = world.assess(operator);
            assertEquals("hit confidence below threshold", held.reason());
            assertEquals("zombie", held.target());
            assertFalse(held.shouldFire());
            assertTrue(held.confidence() > 0.9 && held.confidence() < 1.0);
        }
    }

    @Test
    void anAutocannonRoundsLifetimeCutsItsArc() {
        try (TestWorld world = new TestWorld()) {
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            Villager operator = world.villager(4.5, 64, 1.5);
            // Each pass replaces the station with a new autocannon that differs only in round
            // lifetime; only the lifetime of 40 reaches the zombie 20.5 blocks north.
            for (int lifetime : new int[]{5, 40}) {
                world.station(TestWorld.autocannon(new AutocannonMaterialProperties(1.5f, 1.0f, 2, 0.25f, 0.3f, 3,
                        lifetime), CannonProfileTest.breech(TestWorld.round("ap_round", true)), ItemStack.EMPTY));
                // Forgetting cached stations makes the assessment resolve the replaced station
                // instead of reusing the previous pass's entry.
                StationFinder.forgetAll();
                assertEquals(lifetime == 40, world.assess(operator).shouldFire());
            }
        }
    }
}
