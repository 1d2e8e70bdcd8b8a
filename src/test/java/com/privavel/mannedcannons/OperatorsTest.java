/*
 * Checks which mobs may work a station and when they are found. A loaded station with a zombie in
 * its line of fire stays unpressed while its only villagers are a baby, a dead one and a discarded
 * one. Once the baby grows up and the server restarts, the station fires. isOperator is then
 * probed for adult and baby villagers, tagged ambush crew under both config settings, a discarded
 * mob, a guardvillagers guard, a pillager and a zombie.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;

class OperatorsTest {

    @Test
    void adultVillagersJoiningOrAlreadyLoadedOperateUntilTheyLeave() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            Villager baby = new Villager(world.level);
            baby.setBaby(true);
            world.add(baby, 5.5, 64, 1.5);
            Villager dead = world.villager(5.5, 64, 0.5);
            dead.setHealth(0);
            world.villager(6.5, 64, 1.5).discard();
            assertFalse(world.tickUntilPressed(TestWorld.BUTTON, 60));

            // Grown up before the first tick after a start: found by the start-up discovery.
            baby.setBaby(false);
            // Stopping clears what the mod kept, and the villager is not added again, so the
            // restart must find the now-adult villager already in the level.
            world.server.stop();
            world.server.start();
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 60));
        }
    }

    @Test
    void babiesRemovedMobsAndShipCrewAreNoOperatorsButGuardsAre() {
        try (TestWorld world = new TestWorld()) {
            Villager villager = world.villager(0, 64, 0);
            assertTrue(Operators.isOperator(villager));
            villager.setBaby(true);
            assertFalse(Operators.isOperator(villager));

            Villager crew = world.villager(0, 64, 0);
            crew.addTag("ambush_ship_crew");
            assertFalse(Operators.isOperator(crew));
            // This setting is not restored inside the test; TestWorld.close resets every spec
            // value to its default.
            MannedCannonsConfig.ALLOW_AMBUSH_SHIP_CREW_OPERATORS.set(true);
            assertTrue(Operators.isOperator(crew));
            crew.discard();
            assertFalse(Operators.isOperator(crew));

            assertTrue(Operators.isOperator(new Mob(new EntityType("guardvillagers:guard", 0.6f, 1.95f), world.level)));
            assertFalse(Operators.isOperator(new Mob(new EntityType("minecraft:pillager", 0.6f, 1.95f), world.level)));
            assertFalse(Operators.isOperator(new Zombie(world.level)));
        }
    }
}
