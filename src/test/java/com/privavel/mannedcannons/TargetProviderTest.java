/*
 * Checks which targets a loaded standard station picks for a villager operator at (4.5, 64, 1.5).
 * Neutral mobs count while attacking the operator's side, while team mates and guards never do.
 * Vessels tagged with an ambush action are targets unless captured or of the asking vessel's
 * faction. assess gives a target name or a reason; ambushVessels and hostiles are also called
 * directly over a box taking in the whole scene.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.Test;

class TargetProviderTest {
    private static final String NO_TARGET = "no hostile target in the cannon's firing corridor";
    /**
     * Spans -100 to 100 in x and z and 0 to 200 in y, covering every mob and vessel placed in
     * these tests.
     */
    private static final AABB EVERYWHERE = new AABB(-100, 0, -100, 100, 200, 100);

    @Test
    void aNeutralMobIsShotOnlyOnceItAttacksTheOperator() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            Villager operator = world.villager(4.5, 64, 1.5);
            Mob wolf = world.add(new Mob(new EntityType("minecraft:wolf", 0.6f, 0.85f), world.level), 0.5, 64.5, -20.5);
            // The idle wolf stands in the line of fire, yet forty ticks pass without a press.
            assertFalse(world.tickUntilPressed(TestWorld.BUTTON, 40));
            wolf.setTarget(operator);
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 15));
        }
    }

    @Test
    void neutralsCountWhileAttackingHisSideAndTeamMatesAndGuardsNever() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            Villager operator = world.villager(4.5, 64, 1.5);
            Mob wolf = world.add(new Mob(new EntityType("minecraft:wolf", 0.6f, 0.85f), world.level), 0.5, 64.5, -20.5);
            // The wolf's target is another villager far from the station, and that alone makes it
            // a provoked target.
            wolf.setTarget(world.villager(30, 64, 30));
            assertEquals("wolf (provoked)", world.assess(operator).target());
            // A wolf fighting a zombie that attacks the operator is on his side.
            Zombie zombie = world.add(new Zombie(world.level), 30, 64, 30);
            zombie.setTarget(operator);
            wolf.setTarget(zombie);
            assertEquals(NO_TARGET, world.assess(operator).reason());

            zombie.setPos(0.5, 64, -20.5);
            // Back in the line of fire and still attacking the operator, the zombie is skipped
            // once both share a team.
            PlayerTeam team = new PlayerTeam();
            operator.setTeam(team);
            zombie.setTeam(team);
            assertEquals(NO_TARGET, world.assess(operator).reason());
            zombie.discard();

            Mob guard = world.add(new Mob(new EntityType("guardvillagers:guard", 0.6f, 1.95f), world.level), 0.5, 64, -20.5);
            guard.setTarget(operator);
            // With the zombie discarded, neither the wolf nor this guard attacking the operator is
            // taken.
            assertEquals(NO_TARGET, world.assess(operator).reason());
        }
    }

    @Test
    void ambushVesselsAreShotUnlessCapturedOrOwnAndTheFactionCheckFailsClosed() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            Villager operator = world.villager(4.5, 64, 1.5);
            // At yaw 0 the plot corner lands at (-1, 63, -24), putting the raider north of the
            // station, across the shot's line at x 0.5.
            ServerSubLevel raider = world.vessel(new BoundingBox3i(1000, 0, 1000, 1003, 3, 1003), new Vec3(-1, 63, -24), 0);
            raider.setName("raider");
            raider.getUserDataTag().putUUID("ambush_action_id", UUID.randomUUID());
            ServerSubLevel ownShip = world.vessel(new BoundingBox3i(2000, 0, 2000, 2003, 3, 2003), new Vec3(40, 63, 40), 0);
            ownShip.getUserDataTag().putString("ambush_faction", "red");
            ServerSubLevel broken = world.vessel(new BoundingBox3i(3000, 0, 3000, 3003, 3, 3003), new Vec3(60, 63, 60), 0);
            broken.setUserDataTag(null);

            assertEquals("AMBUSH vessel raider", world.assess(operator).target());
            // Asked from the raider itself, no vessel is found; asked from ownShip, the raider is.
            assertEquals(List.of(), TargetProvider.ambushVessels(world.level, raider, EVERYWHERE));
            assertEquals(1, TargetProvider.ambushVessels(world.level, ownShip, EVERYWHERE).size());
            raider.getUserDataTag().putString("ambush_faction", "red");
            assertEquals(List.of(), TargetProvider.ambushVessels(world.level, ownShip, EVERYWHERE));

            // With no user data on the asking vessel, both the vessel list and the mob list come
            // back empty, even with a zombie in range.
            assertEquals(List.of(), TargetProvider.ambushVessels(world.level, broken, EVERYWHERE));
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            assertEquals(List.of(), TargetProvider.hostiles(world.level, operator, broken, EVERYWHERE));
            assertEquals(1, TargetProvider.hostiles(world.level, operator, ownShip, EVERYWHERE).size());

            raider.getUserDataTag().putBoolean("ambush_captured", true);
            assertEquals("zombie", world.assess(operator).target());
        }
    }
}
