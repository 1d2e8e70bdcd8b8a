/*
 * Verifies that loading the mod registers its server config spec with exactly the eight stations
 * keys. It also checks that the debug command, run as an op through the server's dispatcher,
 * answers its caller in chat.
 */
package com.privavel.mannedcannons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class MannedCannonsTest {

    @Test
    void loadingRegistersTheServerConfigAndListensForCommands() throws Exception {
        // Touching TestWorld.CONTAINER runs TestWorld's static block, which constructs
        // MannedCannons, so the spec is registered before this check.
        assertSame(MannedCannonsConfig.SPEC, TestWorld.CONTAINER.getConfig(ModConfig.Type.SERVER));
        assertEquals(Set.of("stations.evaluationIntervalTicks", "stations.operatorEvaluationBudgetPerTick",
                "stations.vesselSnapshotCacheTicks", "stations.allowAmbushShipCrewOperators",
                "stations.firingCooldownTicks", "stations.buttonSearchRadius", "stations.minimumHitConfidence",
                "stations.simulationTickCeiling"), MannedCannonsConfig.SPEC.getValues().keySet());
        try (TestWorld world = new TestWorld()) {
            world.command("mannedcannons debug", Vec3.ZERO);
            assertEquals(List.of("Manned Cannons debug enabled"), world.chat);
        }
    }
}
