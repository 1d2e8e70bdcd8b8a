/*
 * Exercises the operator behaviour that runs on server ticks. An operator walks to the station
 * button and looks along the barrel, and only one operator works a station at a time. Assessments
 * are reused, a per-tick evaluation budget spreads work across ticks, and the debug command
 * toggles logging. The scan command gives its report to operators only, and stations are forgotten
 * when a level unloads or the server stops. Each case builds its world in try-with-resources and
 * drives it only by ticking and commands.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MannedCannonsEventsTest {

    @Test
    void anOperatorWalksToAFarButtonThenLooksAlongTheBarrelButNotWhenSeated() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            Villager walker = world.villager(7.5, 64, 3.5);
            world.tick(12);
            // After 12 ticks the villager's navigation target is the station button at 3, 64, 0.
            assertEquals(TestWorld.BUTTON, walker.getNavigation().getTargetPos());
            world.tick(60);
            // The look target lies 16 blocks north of the villager, parallel to the barrel, which
            // points toward negative z.
            assertEquals(walker.position().add(0, 0, -16), new Vec3(walker.getLookControl().getWantedX(),
                    walker.getLookControl().getWantedY(), walker.getLookControl().getWantedZ()));
        }
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            Villager seated = world.villager(7.5, 64, 3.5);
            // Riding makes the operator seated, and he stays at his spawn point for all 60 ticks.
            seated.startRiding(new Zombie(world.level));
            world.tick(60);
            assertEquals(new Vec3(7.5, 64, 3.5), seated.position());
        }
    }

    @Test
    void oneOperatorHoldsTheStationWhileOthersWait() {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            world.villager(4.5, 64, 1.5);
            // Twelve ticks let the first villager claim the station before the second appears; the
            // second then never sets off.
            world.tick(12);
            Villager waiting = world.villager(7.5, 64, 3.5);
            world.tick(80);
            assertTrue(waiting.getNavigation().isDone());
            assertEquals(new Vec3(7.5, 64, 3.5), waiting.position());
        }
    }

    @Test
    void anAssessmentIsReusedForFiveTicks() {
        try (TestWorld world = new TestWorld()) {
            MannedCannonsConfig.EVALUATION_INTERVAL.set(1);
            world.loadedStation();
            world.villager(4.5, 64, 1.5);
            world.tick(1);
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 10));
            // The zombie is added after the first tick's hold, and the press cannot come before
            // game time 6, because that hold is reused for five ticks.
            assertTrue(world.level.getGameTime() >= 6);
        }
    }

    @Test
    void operatorsOverTheBudgetWaitForTheNextTick() {
        try (TestWorld world = new TestWorld()) {
            MannedCannonsConfig.EVALUATION_INTERVAL.set(1);
            // With a budget of one evaluation per tick, only one of the two operators is assessed
            // on the first tick, so exactly one button is pressed.
            MannedCannonsConfig.OPERATOR_EVALUATION_BUDGET.set(1);
            world.loadedStation();
            BlockPos second = new BlockPos(21, 64, 0);
            // A second station 20 blocks east, with its own button and zombie.
            world.mount(new BlockPos(20, 64, 0), Direction.EAST, TestWorld.loadedCannon());
            world.button(second);
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            world.add(new Zombie(world.level), 20.5, 64, -20.5);
            Villager first = world.villager(4.5, 64, 1.5);
            Villager other = world.villager(22.5, 64, 1.5);
            world.tick(1);
            assertNotEquals(world.pressed(TestWorld.BUTTON), world.pressed(second));
            // The one who pressed leaves, so he takes no share of the next tick's budget.
            (world.pressed(TestWorld.BUTTON) ? first : other).discard();
            world.tick(1);
            assertTrue(world.pressed(TestWorld.BUTTON) && world.pressed(second));
        }
    }

    @Test
    void debugTogglesAndLogsSummariesAtMostEveryFortyTicksAndEachDecision() throws Exception {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            Villager villager = world.villager(4.5, 64, 1.5);
            world.command("mannedcannons debug", Vec3.ZERO);
            world.tick(100);
            List<String> lines = world.logLines();
            // Over 100 ticks exactly three summaries are logged, and each HOLD decision line
            // embeds the assessment's detail string.
            assertEquals(3, lines.stream().filter(line -> line.startsWith("Manned Cannons tick summary")).count());
            assertTrue(lines.contains("station 3, 64, 0 (mount 0, 64, 0): HOLD [no hostile target in the cannon's"
                    + " firing corridor] target=none confidence=0.00 " + world.assess(villager).detail()));
            // The second command switches debug off: after the log is cleared, 100 more ticks log
            // nothing, and chat holds both toggle messages in order.
            world.command("mannedcannons debug", Vec3.ZERO);
            TestWorld.LOG.list.clear();
            world.tick(100);
            assertEquals(List.of("Manned Cannons debug enabled", "Manned Cannons debug disabled"), world.chat);
            assertTrue(world.logLines().isEmpty());
        }
    }

    @Test
    void scanReportsVesselsOperatorsStationReachAndVerdictToOpsOnly() throws Exception {
        try (TestWorld world = new TestWorld()) {
            world.loadedStation();
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            Villager villager = world.villager(5.5, 64, 1.5);
            // The inclusive bounds 1000..1003 and 0..1 give a 4x2x4 hull. The reported point (7,
            // 65, 42) matches the position plus half the hull on each axis, and from (5, 64, 1) it
            // is sqrt(4 + 1 + 1681), about 41 blocks away.
            ServerSubLevel raider = world.vessel(new BoundingBox3i(1000, 0, 1000, 1003, 1, 1003), new Vec3(5, 64, 40), 0);
            raider.setName("raider");
            // The ambush_action_id tag is what gets this vessel counted among the AMBUSH vessels.
            raider.getUserDataTag().putUUID("ambush_action_id", UUID.randomUUID());
            world.command("mannedcannons scan", new Vec3(5, 64, 1));
            assertEquals(List.of(
                    "Sable available: true, CBC internals resolved: true",
                    "You are in world space",
                    "AMBUSH vessels loaded: 1",
                    "  raider at (7, 65, 42), 41 blocks away, hull 4x2x4, speed 0.00 b/t",
                    "Operator " + villager.getUUID().toString().substring(0, 8) + " at 5, 64, 1 (world space)",
                    "  frames searched: [5, 64, 1]",
                    "  buttons in range: 1",
                    "  station: button 3, 64, 0 -> fire input 1, 64, 0 -> mount 0, 64, 0",
                    "  reach: 2.3 blocks (needs 4.5)",
                    "  " + world.assess(villager).summary()), world.chat);
            // The tenth line, the verdict summary, starts with FIRE because the zombie stands in
            // the line of fire.
            assertTrue(world.chat.get(9).startsWith("  FIRE [clear firing solution] target=zombie"));
            // A permission-level-0 source is refused with a syntax exception, so scan needs
            // operator rights.
            assertThrows(CommandSyntaxException.class, () -> world.server.getDispatcher().execute(
                    "mannedcannons scan", new CommandSourceStack(world.level, Vec3.ZERO, 0, line -> { })));
        }
    }

    @Test
    void unloadingForgetsTheLevelsStationsAndStoppingForgetsEverything() throws Exception {
        try (TestWorld world = new TestWorld()) {
            // A cooldown of 1000 ticks would block any later press if a station's state survived,
            // so each quick press below shows that the state was cleared.
            MannedCannonsConfig.STATION_COOLDOWN.set(1000);
            ResourceKey<Level> nether = new ResourceKey<>(ResourceLocation.parse("minecraft:the_nether"));
            // The nether is created and unloaded twice; the second load presses within 40 ticks
            // only because unloading forgot the first load's station.
            for (int load = 0; load < 2; load++) {
                world.level = world.server.createLevel(nether);
                world.loadedStation();
                world.add(new Zombie(world.level), 0.5, 64, -20.5);
                world.villager(4.5, 64, 1.5);
                assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 40));
                world.server.unloadLevel(world.level);
            }

            world.level = world.server.overworld();
            world.loadedStation();
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            world.villager(4.5, 64, 1.5);
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 40));
            world.command("mannedcannons debug", Vec3.ZERO);
            world.server.stop();
            // Stopping the server also switches debug off.
            assertFalse(DebugLog.enabled());
            world.server.start();
            world.tick(20);
            // After the restart, the overworld station presses again within 40 ticks despite the
            // 1000-tick cooldown, because stopping forgot every station.
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 40));
        }
    }
}
