/*
 * Tests Sable vessel frames on a plot box holding the standard station, turned 90 degrees about
 * its corner (-2, 60, -8) and set at (100, 60, 100). One test fires the cannon with a villager on
 * the plot or at the matching world point; the other checks point, direction and velocity
 * conversions against hand-worked values.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ShipFramesTest {
    /** The plot holds the standard station; turned a quarter about its corner, it lies near (100, 60, 100). */
    private static final BoundingBox3i PLOT = new BoundingBox3i(-2, 60, -8, 8, 70, 4);
    private static final Vec3 CORNER_IN_WORLD = new Vec3(100, 60, 100);

    private static void assertNear(Vec3 expected, Vec3 actual) {
        assertTrue(expected.distanceTo(actual) < 1.0e-9, () -> expected + " != " + actual);
    }

    @Test
    void operatorsAboardOrBesideAVesselFireItsCannonThroughItsPose() {
        // (110.5, 64, 95.5) is where plot point (2.5, 64, 2.5) lands after the turn, so both
        // villagers stand near the button.
        for (Vec3 operator : new Vec3[]{new Vec3(4.5, 64, 1.5), new Vec3(110.5, 64, 95.5)}) {
            try (TestWorld world = new TestWorld()) {
                world.vessel(PLOT, CORNER_IN_WORLD, 90);
                world.loadedStation();
                // The barrel points north on the plot, so west in the world.
                world.add(new Zombie(world.level), 87.5, 64, 97.5);
                world.villager(operator.x, operator.y, operator.z);
                assertTrue(world.tickUntilPressed(TestWorld.BUTTON, 15));
            }
        }
    }

    @Test
    void plotPointsMapToTheWorldAndBackOnATurnedVessel() {
        try (TestWorld world = new TestWorld()) {
            ServerSubLevel vessel = world.vessel(PLOT, CORNER_IN_WORLD, 90);
            Vec3 button = TestWorld.BUTTON.getCenter();
            // Worked: the button centre (3.5, 64.5, 0.5) lies (5.5, 4.5, 8.5) from the corner; the
            // turn maps (x, z) to (z, -x), giving (8.5, 4.5, -5.5), then (100, 60, 100) is added.
            assertNear(new Vec3(108.5, 64.5, 94.5), ShipFrames.toWorld(vessel, button));
            assertNear(new Vec3(108.5, 64.5, 94.5), ShipFrames.toWorld(world.level, button));
            assertNear(button, ShipFrames.toPlot(vessel, ShipFrames.toWorld(vessel, button)));
            assertNear(new Vec3(-1, 0, 0), ShipFrames.rotateToWorld(vessel, new Vec3(0, 0, -1)));
            assertNear(new Vec3(0, 0, -1), ShipFrames.rotateToPlot(vessel, new Vec3(-1, 0, 0)));
            vessel.latestLinearVelocity.set(20, 0, 0);
            // The expected velocity is the set one divided by 20, and it is not turned even though
            // the vessel is.
            assertNear(new Vec3(1, 0, 0), ShipFrames.velocityAt(world.level, button));
            assertEquals(new Vec3(1, 0, 0), ShipFrames.linearVelocity(vessel));
        }
    }
}
