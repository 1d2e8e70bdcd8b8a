/*
 * Gathers what a cannon operator may shoot at: hostile mobs, provoked neutrals that are fighting
 * the operator's side, and AMBUSH-marked vessels. All candidates must fall inside a search box.
 * Each candidate passes a friendliness test and an optional AMBUSH faction check. That check
 * allows everything when there is no server-side source vessel and denies when it throws. Vessels
 * come from a per-dimension snapshot that is rebuilt after a configured number of ticks and held
 * as weak references. Targets carry world-frame boxes and velocities, so callers can project where
 * a target will be.
 */
package com.privavel.mannedcannons;

import com.tiyunsol.ambush.AmbushFactions;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class TargetProvider {
    /**
     * A vessel counts as AMBUSH when its user data tag holds a UUID under this key and the
     * captured flag below is not true.
     */
    private static final String AMBUSH_MARKER = "ambush_action_id";
    private static final String AMBUSH_CAPTURED = "ambush_captured";
    /**
     * Keyed by dimension id string; clearCaches empties it along with both counters.
     */
    private static final Map<String, VesselSnapshot> VESSEL_SNAPSHOTS = new ConcurrentHashMap<>();
    private static long vesselSnapshotCacheHits;
    private static long vesselSnapshotRefreshes;

    private TargetProvider() {
    }

    /**
     * Targets built in this file set either the entity (vessel null) or the vessel (entity null),
     * never both.
     */
    record Target(AABB box, Vec3 velocity, SubLevelAccess vessel, Entity entity, String description) {
        /**
         * Linear projection: a velocity of (0.5, 0, 0) over 4 ticks shifts the box 2 blocks along
         * x.
         */
        AABB boxAt(double ticks) {
            return box.move(velocity.scale(ticks));
        }

        /**
         * The longest edge, e.g. a 0.6 × 1.95 × 0.6 box gives 1.95.
         */
        double size() {
            return Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
        }
    }

    /**
     * Only a server-side source vessel from the profile is kept; a null profile or another vessel
     * type becomes null, which lets every faction check pass.
     */
    static List<Target> hostiles(ServerLevel level, Mob operator, CannonProfile profile, AABB search) {
        return hostiles(level, operator, sourceVessel(profile), search);
    }

    /**
     * Scans live mobs in the search box. Monsters need only pass the friendly and faction tests.
     * Other mobs must also have a current target that is the operator or on its side. Vessel
     * targets are appended after all mob targets.
     */
    static List<Target> hostiles(ServerLevel level, Mob operator, SubLevelAccess sourceVessel, AABB search) {
        List<Target> targets = new ArrayList<>();
        for (Mob mob : level.getEntitiesOfClass(Mob.class, search, m -> !m.isRemoved() && m.isAlive())) {
            if (mob instanceof Enemy) {
                // Monsters are targets unless friendly or excluded by faction.
                AABB box = ShipFrames.worldBoundingBox(mob);
                if (!search.intersects(box) || friendly(operator, mob) || !factionAllows(level, sourceVessel, mob)) {
                    continue;
                }
                targets.add(new Target(box, ShipFrames.worldVelocity(mob), null, mob, mob.getType().toShortString()));
                continue;
            }

            // Reached only by mobs that do not implement Enemy.
            if (!isProvokedNeutral(mob)) {
                continue;
            }

            AABB box = ShipFrames.worldBoundingBox(mob);
            if (!search.intersects(box) || friendly(operator, mob) || !factionAllows(level, sourceVessel, mob)) {
                continue;
            }
            // Only engage a neutral that is actively fighting one of our own.
            if (!attackingAFriend(operator, mob)) {
                continue;
            }

            targets.add(new Target(box, ShipFrames.worldVelocity(mob), null, mob,
                    mob.getType().toShortString() + " (provoked)"));
        }
        targets.addAll(ambushVessels(level, sourceVessel, search));
        return targets;
    }

    static List<Target> ambushVessels(ServerLevel level, CannonProfile profile, AABB search) {
        return ambushVessels(level, sourceVessel(profile), search);
    }

    /**
     * The cheap checks on the snapshot entry (cleared reference, removed, own vessel, missing
     * marker) run before the faction call. Vessels without world bounds are skipped.
     */
    static List<Target> ambushVessels(ServerLevel level, SubLevelAccess sourceVessel, AABB search) {
        List<Target> targets = new ArrayList<>();

        for (WeakReference<ServerSubLevel> reference : vesselSnapshot(level)) {
            ServerSubLevel vessel = reference.get();
            if (vessel == null || vessel.isRemoved() || sameVessel(vessel, sourceVessel) || !isAmbushVessel(vessel)
                    || !factionAllows(level, sourceVessel, vessel)) {
                continue;
            }
            AABB worldBounds = ShipFrames.worldBounds(vessel);
            if (worldBounds == null || !search.intersects(worldBounds)) {
                continue;
            }

            targets.add(new Target(
                    worldBounds,
                    ShipFrames.linearVelocity(vessel),
                    vessel,
                    null,
                    "AMBUSH vessel " + shortName(vessel)
            ));
        }

        return targets;
    }

    private static boolean factionAllows(ServerLevel level, CannonProfile profile, ServerSubLevel candidate) {
        return factionAllows(level, sourceVessel(profile), candidate);
    }

    /**
     * Whether the operator's vessel may engage the candidate, under the optional
     * AMBUSH faction layer.
     *
     * <p>Allows when there is no server-side source vessel; denies if the check
     * itself fails.
     */
    private static boolean factionAllows(ServerLevel level, SubLevelAccess sourceVessel, ServerSubLevel candidate) {
        // A source vessel that is null or not server-side means there is no faction context, so
        // the target is allowed.
        ServerSubLevel source = sourceVessel(sourceVessel);
        if (source == null) {
            return true;
        }
        try {
            return AmbushFactions.mayTarget(level, source, candidate);
        } catch (RuntimeException | LinkageError unavailable) {
            // Fail closed if the optional AMBUSH layer is unavailable or faults.
            DebugLog.warn("AMBUSH faction vessel-target check failed closed: source={} target={}",
                    describe(source), describe(candidate), unavailable);
            return false;
        }
    }

    private static boolean factionAllows(ServerLevel level, CannonProfile profile, Entity candidate) {
        return factionAllows(level, sourceVessel(profile), candidate);
    }

    /** Entity form of {@link #factionAllows(ServerLevel, SubLevelAccess, ServerSubLevel)}. */
    private static boolean factionAllows(ServerLevel level, SubLevelAccess sourceVessel, Entity candidate) {
        // Same rule as the vessel form: a missing server-side source allows, and a failure denies.
        // The log line also copes with a null candidate.
        ServerSubLevel source = sourceVessel(sourceVessel);
        if (source == null) {
            return true;
        }
        try {
            return AmbushFactions.mayTargetEntity(level, source, candidate);
        } catch (RuntimeException | LinkageError unavailable) {
            DebugLog.warn("AMBUSH faction entity-target check failed closed: source={} target={}",
                    describe(source), candidate == null ? "null" : candidate.getUUID().toString(), unavailable);
            return false;
        }
    }

    private static ServerSubLevel sourceVessel(CannonProfile profile) {
        return profile != null && profile.sourceVessel() instanceof ServerSubLevel vessel ? vessel : null;
    }

    private static ServerSubLevel sourceVessel(SubLevelAccess vessel) {
        return vessel instanceof ServerSubLevel serverVessel ? serverVessel : null;
    }

    /**
     * A missing tag means the vessel is not AMBUSH. A missing captured key reads as false, which
     * counts as uncaptured.
     */
    static boolean isAmbushVessel(ServerSubLevel vessel) {
        CompoundTag data = vessel.getUserDataTag();
        return data != null && data.hasUUID(AMBUSH_MARKER) && !data.getBoolean(AMBUSH_CAPTURED);
    }

    /** All live AMBUSH vessels in the level, with no range limit. */
    static List<ServerSubLevel> allAmbushVessels(ServerLevel level) {
        // Uses the cached snapshot, so a vessel spawned after the last rebuild is missed until the
        // snapshot expires.
        List<ServerSubLevel> found = new ArrayList<>();
        for (WeakReference<ServerSubLevel> reference : vesselSnapshot(level)) {
            ServerSubLevel vessel = reference.get();
            if (vessel != null && !vessel.isRemoved() && isAmbushVessel(vessel)) {
                found.add(vessel);
            }
        }
        return found;
    }

    /**
     * The snapshot is reused only for the same level instance, when game time has not gone
     * backwards, and while it is younger than cacheTicks. For example, with 20 ticks a snapshot
     * taken at 100 serves ticks 100 to 119 and is rebuilt at 120. The config value is clamped to
     * at least 1, so reuse within the same tick always works.
     */
    private static List<WeakReference<ServerSubLevel>> vesselSnapshot(ServerLevel level) {
        String dimension = level.dimension().location().toString();
        long now = level.getGameTime();
        VesselSnapshot snapshot = VESSEL_SNAPSHOTS.get(dimension);
        int cacheTicks = Math.max(1, MannedCannonsConfig.VESSEL_SNAPSHOT_CACHE_TICKS.get());
        // The identity check forces a rebuild when a new ServerLevel appears under the same
        // dimension id.
        if (snapshot != null && snapshot.level().get() == level && now >= snapshot.gameTime()
                && now - snapshot.gameTime() < cacheTicks) {
            vesselSnapshotCacheHits++;
            return snapshot.vessels();
        }

        vesselSnapshotRefreshes++;
        List<WeakReference<ServerSubLevel>> vessels = new ArrayList<>();
        // If listing sub-levels throws, whatever was gathered so far is still cached. A failed
        // refresh therefore serves a partial or empty list until it expires.
        try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel instanceof ServerSubLevel vessel) {
                        vessels.add(new WeakReference<>(vessel));
                    }
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            DebugLog.warn("Unable to refresh Sable vessel snapshot for {}", dimension, failure);
        }

        // An unmodifiable copy is cached, so every caller shares it safely.
        List<WeakReference<ServerSubLevel>> result = List.copyOf(vessels);
        // Weak references stop this cache from keeping the level or removed vessels reachable.
        VESSEL_SNAPSHOTS.put(dimension, new VesselSnapshot(new WeakReference<>(level), now, result));
        return result;
    }

    static void clearCaches() {
        VESSEL_SNAPSHOTS.clear();
        vesselSnapshotCacheHits = 0;
        vesselSnapshotRefreshes = 0;
    }

    static long debugVesselSnapshotCacheHits() {
        return vesselSnapshotCacheHits;
    }

    static long debugVesselSnapshotRefreshes() {
        return vesselSnapshotRefreshes;
    }

    private record VesselSnapshot(WeakReference<ServerLevel> level, long gameTime,
            List<WeakReference<ServerSubLevel>> vessels) {
    }

    static String describe(ServerSubLevel vessel) {
        return shortName(vessel);
    }

    /**
     * Two nulls count as the same vessel; exactly one null does not. Distinct objects match only
     * when both report the same non-null unique id.
     */
    private static boolean sameVessel(SubLevelAccess a, SubLevelAccess b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a == b) {
            return true;
        }
        // Different instances with the same unique id are the same vessel.
        return a.getUniqueId() != null && a.getUniqueId().equals(b.getUniqueId());
    }

    /**
     * The mob is known to be live here, since the entity query already filtered for it; this
     * repeats the check for other callers.
     */
    private static boolean isProvokedNeutral(Mob mob) {
        // True for any mob currently locked onto a target. Whether that target is
        // one of our own is decided by attackingAFriend, below.
        return !mob.isRemoved() && mob.isAlive() && mob.getTarget() != null;
    }

    private static boolean attackingAFriend(Mob operator, Mob mob) {
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return false;
        }
        // Fighting the operator directly always counts; otherwise the target must
        // be on the operator's side.
        return target == operator || Operators.attackingOurSide(target);
    }

    // The operator itself, a friendly bystander, or on the operator's own or an allied team.
    static boolean friendly(Mob operator, Entity entity) {
        // The operator itself counts, as does a friendly bystander, an entity on the operator's
        // team, or one on an allied team. An operator with no team can only match the first two
        // tests.
        return entity == operator
                || Operators.isFriendlyBystander(entity)
                || (operator.getTeam() != null && operator.getTeam().isAlliedTo(entity.getTeam()))
                || (operator.getTeam() != null && operator.getTeam() == entity.getTeam());
    }

    /**
     * Uses the vessel's name when it is non-empty. Otherwise it uses the first 8 characters of the
     * unique id's string form, or "?" when there is no id.
     */
    private static String shortName(ServerSubLevel vessel) {
        String name = vessel.getName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return vessel.getUniqueId() == null ? "?" : vessel.getUniqueId().toString().substring(0, 8);
    }
}
