/*
 * Drives mob operators (any Mob that Operators.isOperator accepts) that walk to a cannon's button
 * and press it when a shot assessment says to fire. Operator state sits in OPERATORS, keyed by
 * entity UUID. Join and leave events fill and empty it, and a one-time pass on the first server
 * tick picks up mobs loaded earlier. Each post-tick evaluates at most a configured number of due
 * operators through operate: keep an adopted station or scan for one, respect the station cooldown
 * and lease, walk into reach, face the barrel, assess, press. Per-button state shared across
 * operators lives in STATIONS and is cleared on level unload and server stop. A permission-gated
 * command toggles debug logging and prints a diagnostic scan.
 */
package com.privavel.mannedcannons;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires everything together: discovers operators as they load, ticks them,
 * and owns the shared per-station state (cooldown, operator lease).
 */
final class MannedCannonsEvents {
    /**
     * Each entry holds one specific Mob instance, so the join and leave handlers compare by
     * identity, not just by UUID, before replacing or dropping state.
     */
    private static final Map<UUID, OperatorState> OPERATORS = new ConcurrentHashMap<>();
    /** Last press time per station, so several operators never spam one button. */
    private static final Map<StationKey, StationState> STATIONS = new ConcurrentHashMap<>();

    /** Within this many blocks of the button, the operator gives up walking and presses it. */
    private static final double REACH = 4.5;
    /**
     * Squared reach, 4.5 × 4.5 = 20.25, so distances can be compared with distanceToSqr and no
     * square root is needed.
     */
    private static final double REACH_SQR = REACH * REACH;
    /**
     * Set after the first tick's discovery pass and reset on server stop; since the field is
     * static, the next server start in the same process would otherwise skip discovery.
     */
    private static boolean startupDiscoveryDone;
    /**
     * Long.MIN_VALUE means no summary has been printed yet, so the first tick with debug enabled
     * prints one at once.
     */
    private static long debugSummaryAt = Long.MIN_VALUE;

    private MannedCannonsEvents() {
    }

    /**
     * Each addListener call adds another listener, so this must run once; a second call would make
     * every handler run twice per event.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(MannedCannonsEvents::onEntityJoin);
        NeoForge.EVENT_BUS.addListener(MannedCannonsEvents::onEntityLeave);
        NeoForge.EVENT_BUS.addListener(MannedCannonsEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(MannedCannonsEvents::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(MannedCannonsEvents::onServerStopped);
        NeoForge.EVENT_BUS.addListener(MannedCannonsEvents::onRegisterCommands);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server levels are tracked; client copies of the same entities are ignored.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (Operators.isOperator(event.getEntity()) && event.getEntity() instanceof Mob villager) {
            // If the map already holds state for this exact Mob instance it is kept; a different
            // instance under the same UUID gets fresh state, so it does not inherit an old
            // adoption, lease or schedule.
            OPERATORS.compute(villager.getUUID(), (id, existing) ->
                existing != null && existing.villager == villager ? existing : new OperatorState(villager));
        }
    }

    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Mob villager) || !Operators.isOperator(villager)) {
            return;
        }
        // Returning null from computeIfPresent deletes the entry, but only when the stored state
        // belongs to this very instance; a newer instance that has already registered under the
        // UUID keeps its state.
        OPERATORS.computeIfPresent(villager.getUUID(), (id, state) -> state.villager == villager ? null : state);
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        // Forgets the finder's cached data for the level and drops every station whose key carries
        // this dimension id, matching the string built in keyOf.
        if (event.getLevel() instanceof ServerLevel level) {
            StationFinder.forget(level);
            String dimension = level.dimension().location().toString();
            STATIONS.keySet().removeIf(key -> key.dimension.equals(dimension));
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // All of this is static and would outlive the server, so the next start in the same
        // process begins with no operators, no stations, debug state reset and empty caches.
        OPERATORS.clear();
        STATIONS.clear();
        startupDiscoveryDone = false;
        debugSummaryAt = Long.MIN_VALUE;
        DebugLog.reset();
        TargetProvider.clearCaches();
        StationFinder.forgetAll();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // The overworld's game time is used as one clock for every dimension, so the timestamps
        // stored in both maps stay comparable across levels.
        long now = event.getServer().overworld().getGameTime();
        if (!startupDiscoveryDone) {
            discoverLoadedOperators(event);
            startupDiscoveryDone = true;
        }

        // The budget caps full evaluations per tick. With a budget of 2 and five operators due,
        // two are evaluated and three are deferred; a deferred operator's schedule is not
        // advanced, so it stays due on the next tick.
        int budget = MannedCannonsConfig.OPERATOR_EVALUATION_BUDGET.get();
        int dueOperators = 0;
        int evaluatedOperators = 0;
        int deferredOperators = 0;
        int removedOperators = 0;
        // Stale keys are collected here and removed after the loop.
        List<UUID> remove = new ArrayList<>();
        for (Map.Entry<UUID, OperatorState> mapEntry : OPERATORS.entrySet()) {
            OperatorState state = mapEntry.getValue();
            Mob villager = state.villager;
            // Dead, removed or baby operators, and any whose level is not a server level, are
            // dropped from tracking; a baby that later grows up is not re-added by this loop.
            if (villager == null || villager.isRemoved() || !villager.isAlive() || villager.isBaby()
                || !(villager.level() instanceof ServerLevel level)) {
                remove.add(mapEntry.getKey());
                removedOperators++;
                continue;
            }
            try {
                // The first call lazily sets a staggered first evaluation time, so this may return
                // false for a newly tracked operator.
                boolean due = state.evaluationDue(now);
                if (due) {
                    dueOperators++;
                }
                if (!due || budget <= 0) {
                    if (due) {
                        deferredOperators++;
                    }
                    // Not evaluated this tick: still keep facing the adopted station when in reach.
                    state.faceActiveStation(level, villager, MannedCannonsConfig.SEARCH_RADIUS.get());
                    continue;
                }
                operate(level, villager, state, now);
                // Scheduled only after operate returns normally; operate's early returns still
                // count as an evaluation and use up one unit of budget.
                state.scheduleNextEvaluation(now);
                budget--;
                evaluatedOperators++;
            } catch (RuntimeException failure) {
                DebugLog.warn("Manned Cannons station evaluation failed for {}", villager.getUUID(), failure);
                state.scheduleNextEvaluation(now);
            }
        }
        // Removal uses the UUID key, so if a newer state has been stored under that key since, it
        // is removed as well.
        remove.forEach(OPERATORS::remove);
        // Runs for every station on every tick, independent of the operator budget, so the short
        // confirmation window after an Aeronautics press is checked tick by tick.
        STATIONS.values().forEach(station -> station.confirmAeronauticsFiring(now));
        if (DebugLog.enabled() && (debugSummaryAt == Long.MIN_VALUE || now >= debugSummaryAt)) {
            // The summary is rate-limited to once per 40 ticks.
            debugSummaryAt = now + 40;
            int activeLeases = 0;
            int pendingAeronautics = 0;
            long assessmentCacheHits = 0;
            long assessmentCacheMisses = 0;
            for (StationState station : STATIONS.values()) {
                // A lease counts as active only while unexpired; an expired holder id stays stored
                // until another operator claims the station.
                if (station.operatorId != null && now < station.operatorLeaseUntil) {
                    activeLeases++;
                }
                if (station.pendingAeronautics != null) {
                    pendingAeronautics++;
                }
                assessmentCacheHits += station.assessmentCacheHits;
                assessmentCacheMisses += station.assessmentCacheMisses;
            }
            DebugLog.trace("Manned Cannons tick summary: operators={} due={} evaluated={} deferred={} removed={} budget_remaining={} stations={} active_leases={} pending_aeronautics={} assessment_cache_hits={} assessment_cache_misses={} vessel_snapshot_cache_hits={} vessel_snapshot_refreshes={}",
                OPERATORS.size(), dueOperators, evaluatedOperators, deferredOperators, removedOperators, budget,
                STATIONS.size(), activeLeases, pendingAeronautics, assessmentCacheHits, assessmentCacheMisses,
                TargetProvider.debugVesselSnapshotCacheHits(), TargetProvider.debugVesselSnapshotRefreshes());
        }
    }

    /**
     * Picks up operators that were already loaded before the first server tick.
     * Runs once per server start.
     */
    private static void discoverLoadedOperators(ServerTickEvent.Post event) {
        // Uses the same identity-preserving compute as onEntityJoin, so an instance that a join
        // event has already registered keeps its state.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob operator && Operators.isOperator(operator)) {
                    OPERATORS.compute(operator.getUUID(), (id, existing) ->
                        existing != null && existing.villager == operator ? existing : new OperatorState(operator));
                }
            }
        }
    }

    private static void operate(ServerLevel level, Mob villager, OperatorState state, long now) {
        // The radius is read from config on each call, so a config change takes effect on the next
        // evaluation.
        int radius = MannedCannonsConfig.SEARCH_RADIUS.get();
        // Prefer the already adopted station; only scan when there is none.
        MannedCannonStation station = state.adoptedStation(level, villager, radius);
        if (station == null) {
            // The scan throttle holds only while no station is adopted; an adopted station is
            // revalidated on every evaluation without scanning.
            if (!state.shouldScan(villager, now)) {
                return;
            }
            station = StationFinder.find(level, villager, radius);
            if (station == null) {
                // Clears any adoption and arms the throttle from his current block position.
                state.noStationFound(villager, now);
                return;
            }
            // Resets the throttle, then adopts the station and shows particles.
            state.stationFound();
            state.showRecognition(level, villager, station);
        }
        // Shared state is created lazily per button and is removed only on level unload or server
        // stop.
        StationState shared = STATIONS.computeIfAbsent(keyOf(level, station.button()), key -> new StationState());
        // The cooldown is checked before the lease. While a station cools down nobody claims it,
        // walks toward it or faces it.
        if (now < shared.nextPressAt) {
            return;
        }
        // The lease holder renews on each evaluation, and any other operator returns here before
        // nudging, so only one mob walks to a given button.
        if (!shared.claimOperator(villager, now)) {
            // Another operator holds the lease on this station; a non-owner should not even move.
            return;
        }
        // The button may ride on a vessel, so distance is measured in world space.
        Vec3 buttonWorld = buttonCenter(level, station);
        Vec3 operatorWorld = ShipFrames.worldPosition(villager);
        // Out of reach: possibly start a path toward the button and stop; no press happens in the
        // same evaluation as walking.
        if (operatorWorld.distanceToSqr(buttonWorld) > REACH_SQR) {
            state.nudgeToward(villager, station, now);
            return;
        }
        // In reach, so the walking-recovery counters reset.
        state.arrived();
        faceCannonDirection(villager, level, station);

        // The button is read by its block position in this level; when the block there is no
        // longer a button, nothing further happens.
        BlockState buttonState = level.getBlockState(station.button());
        if (!(buttonState.getBlock() instanceof ButtonBlock button)) {
            return;
        }
        // A button that is still powered cannot be pressed again, so this waits for it to reset.
        if (buttonState.getValue(ButtonBlock.POWERED)) {
            // Already held from a previous press.
            return;
        }
        // The assessment may come from the station's short cache, filled by this or another
        // operator.
        ShotAssessment assessment = shared.assess(level, villager, station, now);
        if (!assessment.shouldFire()) {
            return;
        }

        // The ordinary button path remains the integration boundary: the cannon
        // fires exactly as if a player had pressed the button.
        button.press(buttonState, level, station.button(), null);
        villager.swing(InteractionHand.MAIN_HAND);
        // The cooldown starts from the press tick; a cooldown of 40, for example, blocks every
        // operator until now + 40.
        shared.nextPressAt = now + MannedCannonsConfig.STATION_COOLDOWN.get();
        // For Aeronautics stations this records a pending press that confirmAeronauticsFiring then
        // checks on later ticks.
        shared.buttonPressed(station, now);
        if (station.aeronauticsPotato()) {
            DebugLog.info("station {} button press issued; awaiting mount and projectile confirmation: {}",
                station.button().toShortString(), assessment.summary());
        } else {
            DebugLog.trace("station {} button pressed: {}", station.button().toShortString(),
                assessment.summary());
        }
    }

    private static StationKey keyOf(ServerLevel level, BlockPos button) {
        // The key is the dimension id plus BlockPos.asLong, so equal positions in different
        // dimensions never share state.
        return new StationKey(level.dimension().location().toString(), button.asLong());
    }

    /**
     * Record equality and hashCode over both components make it usable as a map key.
     */
    private record StationKey(String dimension, long button) {
    }

    /** Cross-operator safety state for one physical button/mount pair. */
    private static final class StationState {
        /**
         * A log line whose reason is unchanged is repeated at most once every 200 ticks.
         */
        private static final long REPEAT_LOG_TICKS = 200;

        /**
         * Zero by default, so a new station can be pressed at once.
         */
        private long nextPressAt;
        /**
         * Null means no lease has been taken yet; the id stays stored after the lease expires.
         */
        private UUID operatorId;
        private long operatorLeaseUntil;
        /**
         * Long.MIN_VALUE marks that no assessment has been made yet.
         */
        private long assessedAt = Long.MIN_VALUE;
        private ShotAssessment assessment;
        private long assessmentCacheHits;
        private long assessmentCacheMisses;
        private String lastLoggedReason;
        private long lastLoggedAt = Long.MIN_VALUE;
        /**
         * Set by an Aeronautics press and cleared on confirmation or timeout; a new press replaces
         * it.
         */
        private MannedCannonStation pendingAeronautics;
        private long pendingAeronauticsAt = Long.MIN_VALUE;
        private boolean aeronauticsFiringConfirmed;

        private ShotAssessment assess(ServerLevel level, Mob villager, MannedCannonStation station, long now) {
            // Several operators may assess the same station; a result is reused
            // for up to five ticks.
            if (assessment != null && assessedAt != Long.MIN_VALUE && now >= assessedAt
                && now - assessedAt < 5) {
                assessmentCacheHits++;
                return assessment;
            }
            assessmentCacheMisses++;
            assessedAt = now;
            // The assessment path depends on the station type; the same choice appears in scan.
            assessment = station.aeronauticsPotato()
                ? AeronauticsPotatoCannon.assess(level, villager, station)
                : CbcBallistics.assess(level, villager, station);
            // Logging happens only on a fresh assessment, never on a cache hit.
            log(station, now);
            return assessment;
        }

        private boolean claimOperator(Mob mob, long now) {
            UUID id = mob.getUUID();
            // The lease lasts 40 ticks. If A claims at tick 100, B is refused until 140; at 140 or
            // later B takes over. A request from the current holder always succeeds and renews the
            // lease.
            if (operatorId != null && !operatorId.equals(id) && now < operatorLeaseUntil) {
                return false;
            }
            operatorId = id;
            operatorLeaseUntil = now + 40;
            return true;
        }

        private void log(MannedCannonStation station, long now) {
            if (!DebugLog.enabled()) {
                return;
            }
            // The reason is compared by value; on the first call lastLoggedReason is null, so it
            // counts as changed and is logged.
            boolean changed = !assessment.reason().equals(lastLoggedReason);
            if (!changed && now - lastLoggedAt < REPEAT_LOG_TICKS) {
                return;
            }
            lastLoggedReason = assessment.reason();
            lastLoggedAt = now;
            DebugLog.trace("station {} (mount {}): {}", station.button().toShortString(),
                station.mountPos().toShortString(), assessment.summary());
        }

        private void buttonPressed(MannedCannonStation station, long now) {
            // Only Aeronautics presses need confirmation; other stations leave the pending fields
            // untouched.
            if (!station.aeronauticsPotato()) {
                return;
            }
            pendingAeronautics = station;
            pendingAeronauticsAt = now;
            // Each new press starts the confirmation from scratch, even if an earlier one was
            // still pending.
            aeronauticsFiringConfirmed = false;
        }

        private void confirmAeronauticsFiring(long now) {
            if (pendingAeronautics == null) {
                return;
            }
            String state = AeronauticsPotatoCannon.state(pendingAeronautics.mount());
            // Calling equals on the literal keeps a null state from throwing.
            boolean firing = "FIRING".equals(state);
            // If the mount state is unavailable, a visible projectile entity
            // still confirms that the launch went through.
            boolean projectile = (firing || state == null)
                && pendingAeronautics.mount().getLevel() instanceof ServerLevel level
                && AeronauticsPotatoCannon.projectileVisible(level, pendingAeronautics);
            // The FIRING message is logged once per pending press, guarded by the flag.
            if (firing && !aeronauticsFiringConfirmed) {
                DebugLog.info("station {} firing confirmed: Aeronautics mount state=FIRING",
                    pendingAeronautics.button().toShortString());
                aeronauticsFiringConfirmed = true;
            }
            // A seen projectile completes the press and clears all pending fields.
            if (projectile) {
                DebugLog.info("station {} projectile confirmed: Create PotatoProjectileEntity visible",
                    pendingAeronautics.button().toShortString());
                pendingAeronautics = null;
                pendingAeronauticsAt = Long.MIN_VALUE;
                aeronauticsFiringConfirmed = false;
                return;
            }
            // The window is more than 10 ticks: pressed at tick 500 with no projectile seen, the
            // warning fires at tick 511 and the pending press is dropped.
            if (now - pendingAeronauticsAt > 10) {
                DebugLog.warn("station {} firing path incomplete (mountFiring={}, state={}, projectile=false)",
                    pendingAeronautics.button().toShortString(), aeronauticsFiringConfirmed,
                    state == null ? "unavailable" : state);
                pendingAeronautics = null;
                pendingAeronauticsAt = Long.MIN_VALUE;
                aeronauticsFiringConfirmed = false;
            }
        }
    }

    /**
     * Where the button sits in world space. A button is a block on a ship like
     * any other, so it rides along when its ship is in motion — the operator
     * has to meet it wherever it has drifted to.
     */
    private static Vec3 buttonCenter(ServerLevel level, MannedCannonStation station) {
        // The button's block centre is mapped through its vessel's pose, so the result is a world
        // position comparable with ShipFrames.worldPosition of an operator.
        return ShipFrames.toWorld(station.vessel(), station.button().getCenter());
    }

    /** Aim the operator's head the way the barrel points. Cosmetic, but it makes them look like aimers. */
    private static void faceCannonDirection(Mob villager, ServerLevel level, MannedCannonStation station) {
        // Aeronautics mounts and other contraptions each supply their own aim vector; null means
        // the direction is unknown and the head is left alone.
        Vec3 aim = station.aeronauticsPotato()
            ? AeronauticsPotatoCannon.aimDirection(station)
            : CannonProfile.aimDirection(station.contraption());
        if (aim == null) {
            return;
        }
        // The aim is measured on the cannon's ship, so it has to be turned
        // through the cannon's ship's pose before it means anything in the world.
        Vec3 aimWorld = ShipFrames.rotateToWorld(station.vessel(), aim);
        // A near-zero vector (squared length under 1e-8) has no usable direction.
        if (aimWorld.lengthSqr() < 1.0e-8) {
            return;
        }
        // The look point is 16 blocks along the world aim from the operator's world position.
        Vec3 lookWorld = ShipFrames.worldPosition(villager).add(aimWorld.scale(16));
        // The look target is converted from world space into the operator's own frame.
        Vec3 lookLocal = ShipFrames.toPlot(ShipFrames.containing(level, villager), lookWorld);
        // setLookAt takes coordinates in the operator's own frame, hence the conversion above.
        villager.getLookControl().setLookAt(lookLocal.x, lookLocal.y, lookLocal.z);
    }

    // --- Diagnostics ----------------------------------------------------

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // Requires permission level 2 and offers two subcommands, debug and scan.
        event.getDispatcher().register(LiteralArgumentBuilder.<CommandSourceStack>literal("mannedcannons")
            .requires(source -> source.hasPermission(2))
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("debug").executes(context -> toggleDebug(context.getSource())))
            .then(LiteralArgumentBuilder.<CommandSourceStack>literal("scan").executes(context -> scan(context.getSource()))));
    }

    private static int toggleDebug(CommandSourceStack source) {
        // The toggled state is returned, and the reply is also broadcast to other operators
        // because the second argument is true.
        boolean enabled = DebugLog.toggle();
        source.sendSuccess(
            () -> Component.literal("Manned Cannons debug " + (enabled ? "enabled" : "disabled")),
            true);
        return 1;
    }

    /**
     * Reports the loaded target vessels, the operators nearby and, for each,
     * the buttons and station it would use, saying where the chain breaks.
     */
    private static int scan(CommandSourceStack source) {
        // Read-only diagnosis: it assesses directly, not through StationState, so it neither
        // presses, claims leases, fills the assessment cache nor moves counters.
        ServerLevel level = source.getLevel();
        Vec3 origin = source.getPosition();
        // Both the source's local position and its world-space position are used, because the
        // source may be standing on a vessel.
        Vec3 originWorld = ShipFrames.toWorld(level, origin);
        List<Component> lines = new ArrayList<>();
        lines.add(line("Sable available: " + ShipFrames.available()
            + ", CBC internals resolved: " + CbcReflection.intact(), ChatFormatting.GRAY));
        SubLevelAccess here = ShipFrames.containing(level, origin);
        lines.add(line("You are " + (here == null ? "in world space" : "aboard vessel " + here.getUniqueId()),
            ChatFormatting.GRAY));

        // 1. Is anything loaded for a cannon to shoot at at all?
        List<ServerSubLevel> vessels = TargetProvider.allAmbushVessels(level);
        if (vessels.isEmpty()) {
            lines.add(line("AMBUSH vessels loaded: none (nothing for a cannon to target)", ChatFormatting.YELLOW));
        } else {
            lines.add(line("AMBUSH vessels loaded: " + vessels.size(), ChatFormatting.GRAY));
            for (ServerSubLevel vessel : vessels) {
                AABB bounds = ShipFrames.worldBounds(vessel);
                if (bounds == null) {
                    lines.add(line("  " + TargetProvider.describe(vessel) + ": no world bounds yet",
                        ChatFormatting.YELLOW));
                    continue;
                }
                Vec3 centre = bounds.getCenter();
                lines.add(line(String.format("  %s at (%.0f, %.0f, %.0f), %.0f blocks away, hull %.0fx%.0fx%.0f, speed %.2f b/t",
                        TargetProvider.describe(vessel), centre.x, centre.y, centre.z,
                        originWorld.distanceTo(centre), bounds.getXsize(), bounds.getYsize(), bounds.getZsize(),
                        ShipFrames.linearVelocity(vessel).length()),
                    ChatFormatting.GRAY));
            }
        }

        // 2. The operators in range, and why each one is or is not working.
        List<Mob> nearby = new ArrayList<>();
        // Finds operators within 24 blocks of the local origin; babies are excluded, matching the
        // tick loop's removal rule.
        for (Mob villager : level.getEntitiesOfClass(Mob.class, new AABB(origin, origin).inflate(24.0), Operators::isOperator)) {
            if (!villager.isBaby()) {
                nearby.add(villager);
            }
        }
        // The source may be aboard a vessel, so search around its world-space
        // position as well.
        for (Mob villager : level.getEntitiesOfClass(Mob.class, new AABB(originWorld, originWorld).inflate(24.0), Operators::isOperator)) {
            // The contains check keeps a mob found by both searches from being listed twice.
            if (!villager.isBaby() && !nearby.contains(villager)) {
                nearby.add(villager);
            }
        }
        if (nearby.isEmpty()) {
            lines.add(line("No adult villager within 24 blocks.", ChatFormatting.RED));
        }
        for (Mob villager : nearby) {
            boolean aboard = ShipFrames.containing(level, villager) != null;
            // Only the first 8 characters of the UUID are shown, to keep the line short.
            lines.add(line("Operator " + villager.getUUID().toString().substring(0, 8)
                + " at " + villager.blockPosition().toShortString()
                + (aboard ? " (aboard a vessel)" : " (world space)")
                + (villager.isPassenger() ? " [seated]" : ""), ChatFormatting.WHITE));
            if (!aboard && here != null) {
                lines.add(line("  note: you are aboard a vessel but this villager is not. Sable kicks entities "
                        + "outside sable:retain_in_sub_level out of a plot, and villagers are not in that tag, "
                        + "so it cannot interact with the ship's own blocks (Create seats included).",
                    ChatFormatting.YELLOW));
            }
            // Every origin the station finder searches from for this villager.
            List<BlockPos> origins = StationFinder.originsFor(level, villager);
            lines.add(line("  frames searched: " + origins.stream().map(Vec3i::toShortString).toList(),
                ChatFormatting.GRAY));
            int radius = MannedCannonsConfig.SEARCH_RADIUS.get();
            int buttons = 0;
            MannedCannonStation station = null;
            // This repeats the finder's box for each origin: the configured radius horizontally
            // and 3 blocks up and down. Unloaded positions are skipped, and the first button that
            // resolves to a station is the one reported.
            for (BlockPos searchOrigin : origins) {
                for (BlockPos pos : BlockPos.betweenClosed(searchOrigin.offset(-radius, -3, -radius),
                    searchOrigin.offset(radius, 3, radius))) {
                    if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof ButtonBlock)) {
                        continue;
                    }
                    buttons++;
                    // betweenClosed hands out a reused mutable position, so it is copied before
                    // being passed on.
                    MannedCannonStation found = StationFinder.resolve(level, pos.immutable());
                    if (found != null && station == null) {
                        station = found;
                    }
                }
            }
            lines.add(line("  buttons in range: " + buttons,
                buttons == 0 ? ChatFormatting.RED : ChatFormatting.GRAY));
            if (station == null) {
                lines.add(line("  no button reaches an assembled cannon's firing input", ChatFormatting.RED));
                continue;
            }
            lines.add(line("  station: button " + station.button().toShortString()
                + " -> fire input " + station.fireInput().toShortString()
                + " -> mount " + station.mountPos().toShortString(), ChatFormatting.GREEN));
            Vec3 buttonWorld = buttonCenter(level, station);
            double distance = ShipFrames.worldPosition(villager).distanceTo(buttonWorld);
            // Uses the same REACH that operate checks, so green here means he would press rather
            // than walk.
            lines.add(line(String.format("  reach: %.1f blocks (needs %.1f)", distance, REACH),
                distance <= REACH ? ChatFormatting.GREEN : ChatFormatting.RED));
            // A fresh assessment every time, bypassing the five-tick station cache.
            ShotAssessment assessment = station.aeronauticsPotato()
                ? AeronauticsPotatoCannon.assess(level, villager, station)
                : CbcBallistics.assess(level, villager, station);
            lines.add(line("  " + assessment.summary(),
                assessment.shouldFire() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
        }

        for (Component component : lines) {
            // Sent with broadcast off, so only the command source sees the report.
            source.sendSuccess(() -> component, false);
        }
        return 1;
    }

    private static Component line(String text, ChatFormatting colour) {
        return Component.literal(text).withStyle(colour);
    }

    /** One operator's awareness of his known cannon and his walking-over errand. */
    private static final class OperatorState {
        /**
         * IDLE_RESCAN_TICKS waits 60 ticks before rescanning. RESCAN_MOVE_SQR of 4 means more than
         * 2 blocks: a 2-block step along x gives distSqr 4 and does not count, a 3-block step
         * gives 9 and does.
         */
        private static final long IDLE_RESCAN_TICKS = 60;
        private static final double RESCAN_MOVE_SQR = 4.0D;
        /**
         * Nudges are 40 ticks apart. After MAX_NUDGES failed ones the operator waits 400 ticks
         * before walking again.
         */
        private static final long NUDGE_INTERVAL_TICKS = 40;
        private static final long NUDGE_BACKOFF_TICKS = 400;
        private static final int MAX_NUDGES = 4;

        /**
         * Final and identity-compared by the join, leave and discovery handlers.
         */
        private final Mob villager;
        /** The station button he has adopted, if any. */
        private BlockPos adoptedButton;

        // Scan throttling: an operator with no station in reach does not scan
        // every evaluation, only again after a delay or once he has moved.
        private long nextScanAt;
        private BlockPos lastScanFrom;

        // Walking recovery: a penned villager otherwise stands still forever,
        // permanently outside reach of a button he can never get to.
        private long nextNudgeAt;
        private int nudgeAttempts;
        /**
         * Long.MIN_VALUE marks an operator that has never been scheduled.
         */
        private long nextEvaluationAt = Long.MIN_VALUE;

        private OperatorState(Mob villager) {
            this.villager = villager;
        }

        private boolean evaluationDue(long now) {
            if (nextEvaluationAt == Long.MIN_VALUE) {
                // The first evaluation is offset by UUID hash mod interval. With an interval of 20
                // and a hash residue of 7, he is first due at now + 7, which spreads new operators
                // across ticks; floorMod keeps the offset non-negative for negative hashes.
                long interval = Math.max(1, MannedCannonsConfig.EVALUATION_INTERVAL.get());
                long stagger = Math.floorMod(villager.getUUID().hashCode(), interval);
                nextEvaluationAt = now + stagger;
            }
            return now >= nextEvaluationAt;
        }

        private void scheduleNextEvaluation(long now) {
            long interval = Math.max(1, MannedCannonsConfig.EVALUATION_INTERVAL.get());
            // A fixed per-operator jitter of 0 to 2 ticks: with an interval of 20 and jitter 1,
            // the next evaluation is at now + 21.
            long jitter = Math.floorMod(villager.getUUID().hashCode(), 3);
            nextEvaluationAt = now + interval + jitter;
        }

        private boolean shouldScan(Mob villager, long now) {
            // A scan is allowed once the idle delay has passed, when there is no recorded scan
            // position, or when he has moved more than 2 blocks since the last empty scan.
            if (now >= nextScanAt) {
                return true;
            }
            return lastScanFrom == null
                || villager.blockPosition().distSqr(lastScanFrom) > RESCAN_MOVE_SQR;
        }

        private void noStationFound(Mob villager, long now) {
            adoptedButton = null;
            nextScanAt = now + IDLE_RESCAN_TICKS;
            lastScanFrom = villager.blockPosition();
        }

        /**
         * The adopted station, if it still resolves and he is still within the
         * search radius plus some slack of its button.
         */
        private MannedCannonStation adoptedStation(ServerLevel level, Mob villager, int radius) {
            // The adoption is checked on every call and may be cleared here as a side effect.
            if (adoptedButton == null) {
                return null;
            }
            // Resolving again each time means a station that no longer resolves loses its operator
            // on the next evaluation.
            MannedCannonStation station = StationFinder.resolve(level, adoptedButton);
            if (station == null) {
                adoptedButton = null; // the station is gone
                return null;
            }
            // With radius 8, the adoption holds within 12 blocks, compared squared as 144.
            double slack = radius + 4.0;
            // The button is world-space too: on a ship this position is from the
            // plot, and compared with the villager's world position it would be
            // thousands of blocks away, so the adoption would never hold.
            Vec3 button = ShipFrames.toWorld(station.vessel(), adoptedButton.getCenter());
            // The distance compared here is from the operator's world position to the button's
            // world position.
            if (ShipFrames.worldPosition(villager).distanceToSqr(button) > slack * slack) {
                adoptedButton = null; // he has walked too far off
                return null;
            }
            return station;
        }

        /** A station answered: reset the scan throttle. */
        private void stationFound() {
            // Zero lies in the past for any game time, so the next scan is due by time at once.
            nextScanAt = 0;
            lastScanFrom = null;
        }

        private void nudgeToward(Mob villager, MannedCannonStation station, long now) {
            // Returning before nudgeAttempts is touched, so seated and cross-frame operators never
            // reach the 400-tick backoff.
            if (villager.isPassenger()) {
                return; // a seated operator is not walked anywhere
            }
            if (now < nextNudgeAt) {
                return;
            }
            // True when the station is in world space (no vessel) or when the operator is inside
            // the station's own vessel.
            boolean sameFrame = station.vessel() == null
                || ShipFrames.containing(villager.level(), villager) == station.vessel();
            if (!sameFrame) {
                // Cross-frame walking has no plot target, so nudging cannot help.
                return;
            }
            // Attempts 1 to 4 each set a 40-tick gap; the fifth call resets the counter and backs
            // off for 400 ticks.
            if (++nudgeAttempts > MAX_NUDGES) {
                nudgeAttempts = 0;
                nextNudgeAt = now + NUDGE_BACKOFF_TICKS; // genuinely stuck: stop walking into walls
                return;
            }
            nextNudgeAt = now + NUDGE_INTERVAL_TICKS;
            // A new path starts only when navigation is idle, so a walk already under way is not
            // restarted every 40 ticks.
            if (villager.getNavigation().isDone()) {
                // The target is the button's raw block position, centred in x and z; only a
                // same-frame pair gets here, so the coordinates match the frame the operator
                // navigates in; speed 0.85.
                villager.getNavigation().moveTo(station.button().getX() + 0.5, station.button().getY(),
                    station.button().getZ() + 0.5, 0.85);
            }
        }

        private void arrived() {
            // Zero clears any backoff, so the next time he is out of reach a nudge happens at
            // once.
            nudgeAttempts = 0;
            nextNudgeAt = 0;
        }

        private void faceActiveStation(ServerLevel level, Mob villager, int radius) {
            // Used for operators skipped this tick; it does no scan, so an operator with nothing
            // adopted just stands.
            MannedCannonStation station = adoptedStation(level, villager, radius);
            if (station == null) {
                return;
            }
            Vec3 button = MannedCannonsEvents.buttonCenter(level, station);
            if (ShipFrames.worldPosition(villager).distanceToSqr(button) > REACH_SQR) {
                return; // still walking; do not invent a firing intention
            }
            MannedCannonsEvents.faceCannonDirection(villager, level, station);
        }

        /**
         * Adopts a newly found station and marks it with particles at the
         * operator and the button. Shown only the first time.
         */
        private void showRecognition(ServerLevel level, Mob villager, MannedCannonStation station) {
            // Already adopted on this button: no particles and no log.
            if (station.button().equals(adoptedButton)) {
                return;
            }
            // Stored as an immutable copy, so a later change to the station's position object
            // cannot shift the adoption.
            adoptedButton = station.button().immutable();
            // Anchored in world space to the operator and the button.
            Vec3 operator = ShipFrames.worldPosition(villager);
            Vec3 button = ShipFrames.toWorld(station.vessel(), station.button().getCenter());
            // Eight particles at each end, with small spread and speed; the operator's puff is
            // raised 0.9 above his position.
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, operator.x, operator.y + 0.9, operator.z,
                8, 0.25, 0.35, 0.25, 0.02);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, button.x, button.y, button.z,
                8, 0.25, 0.2, 0.25, 0.02);
            DebugLog.trace("operator {} adopted station {} (mount {})", villager.getUUID(),
                station.button().toShortString(), station.mountPos().toShortString());
        }
    }
}
