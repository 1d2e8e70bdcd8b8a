/*
 * Builds the mod's server config spec once, in a static initializer, and exposes each option as a
 * typed handle that other classes read with get(). Every option sits in one "stations" section.
 * The push opens that section, and pop closes it before build, so SPEC is built only after all
 * values are defined. defineInRange takes the default, then the minimum, then the maximum; for
 * example, the evaluation interval defaults to 10 ticks and accepts 1 to 200.
 */
package com.privavel.mannedcannons;

import net.neoforged.neoforge.common.ModConfigSpec;

final class MannedCannonsConfig {

    static final ModConfigSpec SPEC;

    static final ModConfigSpec.IntValue EVALUATION_INTERVAL;
    static final ModConfigSpec.IntValue OPERATOR_EVALUATION_BUDGET;
    static final ModConfigSpec.IntValue VESSEL_SNAPSHOT_CACHE_TICKS;
    /**
     * Read by Operators.isOperator: while this is false, any mob tagged ambush_ship_crew is never
     * treated as an operator.
     */
    static final ModConfigSpec.BooleanValue ALLOW_AMBUSH_SHIP_CREW_OPERATORS;
    static final ModConfigSpec.IntValue STATION_COOLDOWN;
    static final ModConfigSpec.IntValue SEARCH_RADIUS;
    static final ModConfigSpec.IntValue SIMULATION_TICK_CEILING;
    /**
     * CbcBallistics.assess compares the best shot's confidence against this value; a shot below it
     * is still reported with its confidence, but it is not marked as ready to fire.
     */
    static final ModConfigSpec.DoubleValue MINIMUM_CONFIDENCE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Villager- and guard-operated Create Big Cannons firing stations.").push("stations");
        EVALUATION_INTERVAL = builder.comment("Ticks between firing-solution evaluations for each operator.")
                .defineInRange("evaluationIntervalTicks", 10, 1, 200);
        OPERATOR_EVALUATION_BUDGET = builder.comment("Maximum Manned Cannons operators allowed to perform a full station/ballistic evaluation in one server tick.")
                .defineInRange("operatorEvaluationBudgetPerTick", 8, 1, 128);
        VESSEL_SNAPSHOT_CACHE_TICKS = builder.comment("Ticks for which AMBUSH/Sable vessel discovery snapshots are reused.")
                .defineInRange("vesselSnapshotCacheTicks", 5, 1, 40);
        ALLOW_AMBUSH_SHIP_CREW_OPERATORS = builder.comment("Allow AMBUSH-owned ship crew to independently operate Manned Cannons stations. Disabled by default because AMBUSH already controls its ship weapons and large crew counts can cause excessive station scans.")
                .define("allowAmbushShipCrewOperators", false);
        STATION_COOLDOWN = builder.comment("Minimum ticks between two button presses at the same station.")
                .defineInRange("firingCooldownTicks", 60, 1, 1200);
        SEARCH_RADIUS = builder.comment("Horizontal radius, in blocks, searched around an operator for a firing button.")
                .defineInRange("buttonSearchRadius", 5, 1, 12);
        MINIMUM_CONFIDENCE = builder.comment("Estimated hit probability a solution must reach before the operator fires. This is a real",
                        "probability derived from Create Big Cannons' spread and the target's motion, not an",
                        "arbitrary score, so 0.6 means roughly 'take shots that land more often than not'.")
                .defineInRange("minimumHitConfidence", 0.6, 0.1, 1.0);
        // CbcBallistics.flyArc simulates at most this many ticks, or the projectile's lifetime if
        // that is positive and smaller; for example, a 40-tick lifetime with the default 300 stops
        // at tick 40.
        SIMULATION_TICK_CEILING = builder.comment("Hard ceiling on how many ticks of flight are simulated per evaluation. This is a cost",
                        "guard, not a range setting: a cannon's real reach comes from Create Big Cannons itself.",
                        "Big cannon rounds have no age limit and fly until they hit something, so their range is",
                        "wherever the arc lands; autocannon rounds expire on their material's projectile lifetime.",
                        "Only raise this if a very slow, very long-ranged shot is being cut off mid-flight.")
                .defineInRange("simulationTickCeiling", 300, 20, 1200);
        // Closes the "stations" section opened by push; it must come before build.
        builder.pop();
        SPEC = builder.build();
    }

    private MannedCannonsConfig() {
    }
}
