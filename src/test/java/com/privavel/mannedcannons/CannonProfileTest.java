/*
 * Exercises CannonProfile, which inspects a mounted contraption and either describes the round it
 * would fire or records why it refuses. verdict() builds a profile only for that side effect and
 * then reads the last recorded rejection, which is "ready" when the profile was accepted. The
 * cases cover big-cannon loads (missing parts, squib, propellant stress, open breech, stray
 * blocks, drop mortars) and autocannon barrels and rounds. They also check the order in which a
 * round is drawn, and a full station that fires and then waits out its cooldown.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.material.AutocannonMaterialProperties;
import rbasamoyai.createbigcannons.cannons.big_cannons.breeches.quickfiring_breech.QuickfiringBreechBlockEntity;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;

class CannonProfileTest {
    static final AutocannonMaterialProperties AUTOCANNON =
            new AutocannonMaterialProperties(1.5f, 1.0f, 2, 0.25f, 0.3f, 3, 40);
    private static final Block AIR = Blocks.AIR;
    private static final Block CHARGE = TestWorld.CHARGE;
    private static final Block SHOT = TestWorld.SHOT;

    /** Why the profile of this contraption was refused, or "ready". */
    private static String verdict(TestWorld world, Object contraption) {
        // The profile is discarded; lastRejection is read straight after because it keeps only the
        // most recent call's outcome.
        CannonProfile.of(world.level, new PitchOrientedContraptionEntity(world.level, contraption, 0, 0));
        return CannonProfile.lastRejection();
    }

    /**
     * With no arguments the breech's input buffer stays empty, which is how the no-round case is
     * built.
     */
    static AbstractAutocannonBreechBlockEntity breech(ItemStack... buffered) {
        AbstractAutocannonBreechBlockEntity breech = new AbstractAutocannonBreechBlockEntity(BlockPos.ZERO);
        for (ItemStack round : buffered) {
            breech.getInputBuffer().add(round);
        }
        return breech;
    }

    @Test
    void aLoadedBigCannonFiresAtAHostileThenRestsItsCooldown() {
        try (TestWorld world = new TestWorld()) {
            MannedCannonsConfig.STATION_COOLDOWN.set(100);
            world.loadedStation();
            Villager villager = world.villager(4.5, 64, 1.5);
            // With no hostile present, 40 ticks pass without a press.
            assertFalse(world.tickUntilPressed(TestWorld.BUTTON, 40));
            assertEquals("no hostile target in the cannon's firing corridor", world.assess(villager).reason());

            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 15));
            long firstPress = world.level.getGameTime();
            // Twenty ticks after the first press, up to 100 more are allowed, and the second press
            // must land at least 100 ticks after the first, matching the cooldown set above.
            world.tick(20);
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 100));
            assertTrue(world.level.getGameTime() - firstPress >= 100);
        }
    }

    @Test
    void anAutocannonFiresItsChamberedRound() {
        try (TestWorld world = new TestWorld()) {
            world.station(TestWorld.autocannon(AUTOCANNON, breech(TestWorld.round("ap_round", true)),
                    ItemStack.EMPTY, ItemStack.EMPTY));
            world.add(new Zombie(world.level), 0.5, 64, -20.5);
            world.villager(4.5, 64, 1.5);
            assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 15));
        }
    }

    @Test
    void bigCannonLoadsThatCannotFireSafelyAreRefused() {
        try (TestWorld world = new TestWorld()) {
            assertEquals("ready", verdict(world, TestWorld.loadedCannon()));
            assertEquals("no projectile loaded", verdict(world, TestWorld.bigCannon(4, false, CHARGE, AIR)));
            assertEquals("no propellant loaded", verdict(world, TestWorld.bigCannon(4, false, SHOT, AIR)));
            // This shot spans two blocks but only one is loaded, so it is refused as incomplete.
            Block twoPartShot = new ProjectileBlock<>(2, level -> new AbstractBigCannonProjectile(
                    new EntityType("createbigcannons:he_shell", 0.2f, 0.2f), level, 0.02, 0.01, 1.0f));
            assertEquals("projectile is incompletely loaded",
                    verdict(world, TestWorld.bigCannon(4, false, CHARGE, twoPartShot, AIR)));
            // This is the example's solid shot with 3.0f in place of 1.0f, and with two charges
            // behind it the profile is refused as a squib.
            Block heavyShot = new ProjectileBlock<>(1, level -> new AbstractBigCannonProjectile(
                    new EntityType("createbigcannons:heavy_shot", 0.2f, 0.2f), level, 0.02, 0.01, 3.0f));
            MountedBigCannonContraption squib = TestWorld.bigCannon(4, false, CHARGE, CHARGE, heavyShot);
            assertEquals("charge below the projectile's minimum; would squib", verdict(world, squib));
            // With a first argument of 1 the message names a limit of 1, while the same two
            // charges come to a stress of 2.00.
            MountedBigCannonContraption overstressed = TestWorld.bigCannon(1, false, CHARGE, CHARGE, SHOT);
            assertEquals("propellant stress 2.00 exceeds the safe limit of 1", verdict(world, overstressed));
            // Turning off all failure in CBC's server config clears both the stress and squib
            // refusals, so both loads become ready.
            CBCConfigs.server().failure.disableAllFailure.set(true);
            assertEquals("ready", verdict(world, overstressed));
            assertEquals("ready", verdict(world, squib));

            MountedBigCannonContraption open = TestWorld.loadedCannon();
            // A quickfiring breech added at local z=1, behind the bore, is enough to refuse an
            // otherwise ready cannon.
            open.presentBlockEntities.put(new BlockPos(0, 0, 1), new QuickfiringBreechBlockEntity(BlockPos.ZERO, 0.1f));
            assertEquals("quickfiring breech is open", verdict(world, open));
            assertEquals("unrecognised block in the bore",
                    verdict(world, TestWorld.bigCannon(4, false, CHARGE, Blocks.STONE, SHOT)));
            // The second bigCannon argument set to true makes it a drop mortar, which is refused
            // whatever it holds.
            assertEquals("drop mortars fire on their own delayed path",
                    verdict(world, TestWorld.bigCannon(4, true, CHARGE, SHOT)));
        }
    }

    @Test
    void autocannonsWithoutARoundOrAClearSafeBarrelAreRefused() {
        try (TestWorld world = new TestWorld()) {
            ItemStack round = TestWorld.round("ap_round", true);
            assertEquals("no autocannon round available",
                    verdict(world, TestWorld.autocannon(AUTOCANNON, breech(), ItemStack.EMPTY)));
            // A round sitting in a barrel slot counts as an obstruction.
            assertEquals("autocannon barrel is obstructed",
                    verdict(world, TestWorld.autocannon(AUTOCANNON, breech(round), ItemStack.EMPTY, round)));
            // Four empty barrels are refused as over length for a round flagged true but accepted
            // for the same round flagged false.
            assertEquals("autocannon barrel is over length; would squib", verdict(world, TestWorld.autocannon(
                    AUTOCANNON, breech(round), ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY)));
            assertEquals("ready", verdict(world, TestWorld.autocannon(AUTOCANNON, breech(TestWorld.round("ap_round",
                    false)), ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY)));
            // A breech with a round but no barrel items at all is refused outright.
            assertEquals("autocannon has no barrel", verdict(world, TestWorld.autocannon(AUTOCANNON, breech(round))));
        }
    }

    @Test
    void theRoundIsTakenFromTheInputBufferThenTheMagazinesMainThenItsTracer() {
        try (TestWorld world = new TestWorld()) {
            AbstractAutocannonBreechBlockEntity breech = breech(TestWorld.round("buffered_round", true));
            breech.setMagazine(new ItemStack(new AutocannonAmmoContainerItem(TestWorld.round("main_round", true),
                    TestWorld.round("tracer_round", true)), 1));
            Object cannon = TestWorld.autocannon(AUTOCANNON, breech, ItemStack.EMPTY);
            PitchOrientedContraptionEntity entity = new PitchOrientedContraptionEntity(world.level, cannon, 0, 0);
            assertTrue(CannonProfile.of(world.level, entity).description().startsWith("autocannon, buffered_round"));
            // The same entity is profiled again after each change, so every call re-reads the
            // breech. Clearing the buffer falls through to the magazine's main round, and emptying
            // the main round falls through to the tracer.
            breech.getInputBuffer().clear();
            assertTrue(CannonProfile.of(world.level, entity).description().startsWith("autocannon, main_round"));
            breech.setMagazine(new ItemStack(new AutocannonAmmoContainerItem(ItemStack.EMPTY,
                    TestWorld.round("tracer_round", true)), 1));
            assertTrue(CannonProfile.of(world.level, entity).description().startsWith("autocannon, tracer_round"));
        }
    }
}
