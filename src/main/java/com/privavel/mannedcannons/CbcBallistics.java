package com.privavel.mannedcannons;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.config.CBCConfigs;

/**
 * Decides whether a cannon is pointed at a hostile target and how likely the
 * shot is to hit.
 *
 * <p>The arc is simulated tick by tick using the forces {@link CbcReflection}
 * reads from Create Big Cannons, up to the projectile's lifetime (if it has
 * one) or {@link MannedCannonsConfig#SIMULATION_TICK_CEILING}, whichever is
 * lower.
 */
final class CbcBallistics {

    /** Standard deviation of Create Big Cannons' spread, as a fraction of range. */
    private static final double SPREAD_STDDEV = 0.0172275 / Math.sqrt(6.0);

    /** Fraction of the target's drift during flight treated as aim error. */
    private static final double DRIFT_FRACTION = 0.35;

    /**
     * Blocks added on every side of the arc's bounding box when collecting targets and friendlies,
     * so entities just off the arc are still tested against it.
     */
    private static final double CORRIDOR_MARGIN = 24.0;

    private CbcBallistics() {
    }

    /**
     * Evaluates the firing state of a station: whether a hostile target lies on
     * the simulated arc, whether a friendly is in the way, and how confident the
     * best shot is. A shot below the confidence threshold is still reported
     * with its confidence.
     */
    static ShotAssessment assess(ServerLevel level, Mob operator, MannedCannonStation station) {
        CannonProfile profile = CannonProfile.of(level, station.contraption());
        if (profile == null) {
            return ShotAssessment.reject(CannonProfile.lastRejection());
        }
        String shot = profile.description()
                + ", muzzle " + format(profile.muzzle()) + ", launch " + format(profile.velocity());
        List<Step> arc = flyArc(level, operator, profile);
        if (arc.isEmpty()) {
            return ShotAssessment.reject("trajectory could not be simulated", shot);
        }
        shot += ", reach " + describeReach(arc);
        // envelope reads arc.get(0), so it may only run after the empty check above.
        AABB corridor = envelope(arc).inflate(CORRIDOR_MARGIN);
        List<TargetProvider.Target> targets = TargetProvider.hostiles(level, operator, profile, corridor);
        if (targets.isEmpty()) {
            return ShotAssessment.reject("no hostile target in the cannon's firing corridor", shot);
        }
        // Friendlies come from the same corridor as targets, so any friendly the arc can cross is
        // tested by evaluate.
        List<Entity> friends = friendsIn(level, operator, corridor);
        Solution best = evaluate(profile, arc, targets, friends);
        if (best == null) {
            return ShotAssessment.reject("cannon is not pointing at any target", shot);
        }
        // A friendly crossed before any candidate impact gives no target and no confidence, so
        // this is checked before the threshold.
        if (best.blockedByFriend()) {
            return ShotAssessment.reject("a friendly is in the line of fire", shot);
        }
        String detail = shot + ", impact " + format(best.impact()) + " after " + best.flightTicks() + "t";
        // Compared with <, so a confidence exactly equal to the minimum fires. A shot below it
        // still reports its target and confidence.
        if (best.confidence() < MannedCannonsConfig.MINIMUM_CONFIDENCE.get()) {
            return new ShotAssessment(false, best.confidence(), "hit confidence below threshold",
                    best.target().description(), detail);
        }
        return new ShotAssessment(true, best.confidence(), "clear firing solution",
                best.target().description(), detail);
    }

    /**
     * Flies the projectile's trajectory, asking Create Big Cannons for its
     * acceleration at every step. Stops at the first block hit, at an
     * unloaded chunk when projectiles may not load chunks, or when the
     * projectile stops moving. Nothing is spawned.
     */
    private static List<Step> flyArc(ServerLevel level, Entity source, CannonProfile profile) {
        List<Step> steps = new ArrayList<>();
        Vec3 position = profile.muzzle();
        Vec3 velocity = profile.velocity();
        double travelled = 0;
        int ceiling = MannedCannonsConfig.SIMULATION_TICK_CEILING.get();
        // A lifetime of zero or less means none. For example, lifetime 40 with ceiling 300
        // simulates 40 ticks, and lifetime 0 simulates 300.
        int limit = profile.lifetimeTicks() > 0 ? Math.min(profile.lifetimeTicks(), ceiling) : ceiling;
        boolean chunkloads = projectilesForceLoadChunks();
        for (int tick = 1; tick <= limit; tick++) {
            // The projectile entity is moved to the simulated state before forces are read, so the
            // entity matches the position and velocity passed alongside it.
            profile.projectile().setPos(position);
            profile.projectile().setDeltaMovement(velocity);
            Vec3 accel = CbcReflection.forces(profile.projectile(), position, velocity);
            // Without an acceleration the arc ends with the steps gathered so far, possibly none.
            if (accel == null) {
                return steps;
            }
            // Constant-acceleration step over one tick, using the start-of-tick velocity. For
            // example, v=(0,0,2) and a=(0,-0.1,0) move the shell by (0,-0.05,2).
            Vec3 next = position.add(velocity).add(accel.scale(0.5));
            double segment = next.distanceTo(position);
            // Under a millionth of a block per tick counts as stopped. This keeps zero-length
            // steps out of the arc.
            if (segment < 1.0e-6) {
                return steps;
            }
            ChunkPos chunk = new ChunkPos(BlockPos.containing(next));
            // Only the step's end point is checked. An unloaded chunk ends the arc unless
            // projectiles may load chunks.
            if (!chunkloads && !level.hasChunk(chunk.x, chunk.z)) {
                return steps;
            }
            // A blocked step is still recorded with its hit fraction, so a target met before the
            // block on that step counts. The arc then ends.
            double blockedAt = obstruction(level, source, position, next, segment);
            steps.add(new Step(tick, position, next, segment, travelled, blockedAt));
            if (blockedAt < 1.0) {
                return steps;
            }
            // travelled grows before position advances, so each Step's travelled is the distance
            // flown to the start of that step.
            travelled += segment;
            velocity = velocity.add(accel);
            position = next;
        }
        return steps;
    }

    /**
     * Whether Create Big Cannons' {@code projectilesCanChunkload} is enabled;
     * assumed enabled if the config cannot be read.
     */
    private static boolean projectilesForceLoadChunks() {
        try {
            return CBCConfigs.server().munitions.projectilesCanChunkload.get();
        } catch (RuntimeException | LinkageError ignored) {
            // Treating chunkloading as enabled means unloaded chunks never cut the arc short.
            return true;
        }
    }

    /** Picks the candidate impact with the best hit probability. */
    private static Solution evaluate(CannonProfile profile, List<Step> arc,
            List<TargetProvider.Target> targets, List<Entity> friends) {
        Solution best = null;
        for (Step step : arc) {
            // 1.0 when no friendly is crossed on this step.
            double friendlyAt = nearestFriend(friends, step, profile.radius());
            for (TargetProvider.Target target : targets) {
                Impact impact = impact(target, step.from(), step.to(), step.tick(), profile.radius());
                if (impact == null) {
                    continue;
                }
                // Strict >, so an impact at exactly the block or friendly fraction still counts.
                if (impact.fraction() > step.blockedAt() || impact.fraction() > friendlyAt) {
                    continue;
                }
                // Interpolated along the step. For example, travelled 40, segment 5 and fraction
                // 0.4 give a distance of 42.
                Vec3 where = step.from().add(step.to().subtract(step.from()).scale(impact.fraction()));
                double distance = step.travelled() + step.segment() * impact.fraction();
                double confidence = confidence(profile, target, step.tick(), distance, impact);
                // Ties keep the earlier impact.
                if (best == null || confidence > best.confidence()) {
                    best = new Solution(target, confidence, step.tick(), where, false);
                }
            }
            // A friendly crossed on this step, not behind a block, ends the search. Targets further
            // along are never considered; with no candidate before the friendly, the shot is blocked.
            if (friendlyAt <= step.blockedAt() && friendlyAt < 1.0) {
                return best != null ? best : new Solution(null, 0.0, step.tick(), step.from(), true);
            }
        }
        return best;
    }

    /** Raycasts a step, returning 1.0 for a clear step and the hit fraction otherwise. */
    private static double obstruction(ServerLevel level, Entity source, Vec3 from, Vec3 to, double segment) {
        // Solid collider shapes only, fluids ignored, with the source entity passed as the clip
        // context's entity.
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        if (hit.getType() == HitResult.Type.MISS) {
            return 1.0;
        }
        Vec3 location = ShipFrames.toWorld(level, hit.getLocation());
        // Distance of the hit over the step length, clamped to [0, 1]. For example, 3 blocks into
        // a 4-block step gives 0.75. A hit exactly at the end gives 1.0 and counts as clear.
        return Math.max(0.0, Math.min(1.0, location.distanceTo(from) / Math.max(1.0e-9, segment)));
    }

    /**
     * Where the step meets the target, or null. The target is swept against the
     * whole step rather than sampled, so a fast shell cannot skip over it.
     */
    private static Impact impact(TargetProvider.Target target, Vec3 from, Vec3 to, int tick, double radius) {
        // Vessel targets are tested in plot frame against the hull. Without a hull the per-tick
        // box below is used.
        if (target.vessel() != null) {
            AABB hull = ShipFrames.plotBounds(target.vessel());
            if (hull != null) {
                // Shift the step back by the vessel's travel until this tick so
                // it can be tested against the hull at its current pose.
                Vec3 lead = target.velocity().scale(tick);
                Vec3 localFrom = ShipFrames.toPlot(target.vessel(), from.subtract(lead));
                Vec3 localTo = ShipFrames.toPlot(target.vessel(), to.subtract(lead));
                // The box is grown by the projectile radius so the shell can be swept as a point.
                return sweep(hull.inflate(radius), localFrom, localTo);
            }
        }
        // Otherwise the target's box for this tick, grown by the radius, is swept in world frame.
        return sweep(target.boxAt(tick).inflate(radius), from, to);
    }

    /** Slab test of a segment against a box, with the length of its path through it. */
    private static Impact sweep(AABB box, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // A zero-length segment has no direction to sweep.
        if (length < 1.0e-9) {
            return null;
        }
        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        double[] origin = {from.x, from.y, from.z};
        double[] direction = {delta.x, delta.y, delta.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            // Parallel to this axis: the segment is inside the slab for its whole length or never.
            if (Math.abs(direction[axis]) < 1.0e-9) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            // Fractions along the segment: 0 at from and 1 at to.
            double first = (min[axis] - origin[axis]) / direction[axis];
            double second = (max[axis] - origin[axis]) / direction[axis];
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (enter > exit) {
                return null;
            }
        }
        // The box lies wholly before or beyond the segment. An enter below 0 means the step starts
        // inside the box, and the fraction is then reported as 0.
        if (enter > 1.0 || exit < 0.0) {
            return null;
        }
        // Half of the box's smallest dimension: the aim error it tolerates.
        double halfSpan = Math.min(box.getXsize(), Math.min(box.getYsize(), box.getZsize())) * 0.5;
        // Length of the segment's path through the box.
        return new Impact(Math.max(0.0, enter), halfSpan, (exit - enter) * length);
    }

    /**
     * The estimated probability that this shell hits that target at this point.
     *
     * <p>The error combines the cannon's spread over the distance flown with
     * part of the target's motion during the flight. The chance is the
     * Rayleigh probability that the error stays within the target's half span,
     * weighted slightly by how centrally the path crosses the target and
     * reduced for long flights.
     */
    private static double confidence(CannonProfile profile, TargetProvider.Target target,
            int flightTicks, double distance, Impact impact) {
        double halfSpan = impact.halfSpan();
        // A box with no width cannot be hit.
        if (halfSpan <= 1.0e-6) {
            return 0.0;
        }
        // SPREAD_STDDEV is about 0.00703. With spread 1 over 100 blocks this gives a scatter of
        // about 0.70, and with no drift a half span of 1 gives a base of 1 - exp(-1/0.989), about
        // 0.636.
        double scatter = SPREAD_STDDEV * profile.spread() * distance;
        double drift = target.velocity().length() * flightTicks * DRIFT_FRACTION;
        double error = Math.hypot(scatter, drift);
        // No error means a certain hit before the centrality weighting.
        double base = error < 1.0e-6
                ? 1.0
                : 1.0 - Math.exp(-(halfSpan * halfSpan) / (2.0 * error * error));
        // Chord over the full width, capped at 1. It scales the base between 0.7 and 1.0.
        double centrality = Math.min(1.0, impact.chord() / (halfSpan * 2.0));
        // 0.001 per tick, reaching its 0.15 cap at 150 ticks.
        double flightPenalty = Math.min(0.15, flightTicks * 0.001);
        // The penalty can push the result below zero, so it is clamped to [0, 1].
        return clamp(base * (0.7 + 0.3 * centrality) - flightPenalty);
    }

    private static List<Entity> friendsIn(ServerLevel level, Mob operator, AABB corridor) {
        List<Entity> friends = new ArrayList<>();
        for (Entity entity : level.getEntities(operator, corridor, Operators::isFriendlyBystander)) {
            // Spectators are never counted as friendlies in the way.
            if (entity != operator && !entity.isSpectator()) {
                friends.add(entity);
            }
        }
        return friends;
    }

    /** Fraction along the step at which the first friendly is crossed. */
    private static double nearestFriend(List<Entity> friends, Step step, double radius) {
        double nearest = 1.0;
        for (Entity friend : friends) {
            // World-frame box, so an entity standing on a vessel is tested where it appears in the
            // world.
            AABB box = ShipFrames.worldBoundingBox(friend).inflate(radius);
            // A box holding the step's start is crossed at once; clip finds no entry from inside.
            Optional<Vec3> hit = box.contains(step.from())
                    ? Optional.of(step.from()) : box.clip(step.from(), step.to());
            if (hit.isEmpty()) {
                continue;
            }
            // For example, a box entered 2 blocks into an 8-block step gives 0.25.
            double fraction = hit.get().distanceTo(step.from()) / Math.max(1.0e-9, step.segment());
            if (fraction < nearest) {
                nearest = fraction;
            }
        }
        return nearest;
    }

    /**
     * Requires a non-empty arc. It is seeded from the first step.
     */
    private static AABB envelope(List<Step> arc) {
        Step first = arc.get(0);
        double minX = Math.min(first.from().x, first.to().x);
        double maxX = Math.max(first.from().x, first.to().x);
        double minY = Math.min(first.from().y, first.to().y);
        double maxY = Math.max(first.from().y, first.to().y);
        double minZ = Math.min(first.from().z, first.to().z);
        double maxZ = Math.max(first.from().z, first.to().z);
        for (Step step : arc) {
            minX = Math.min(minX, Math.min(step.from().x, step.to().x));
            maxX = Math.max(maxX, Math.max(step.from().x, step.to().x));
            minY = Math.min(minY, Math.min(step.from().y, step.to().y));
            maxY = Math.max(maxY, Math.max(step.from().y, step.to().y));
            minZ = Math.min(minZ, Math.min(step.from().z, step.to().z));
            maxZ = Math.max(maxZ, Math.max(step.from().z, step.to().z));
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static String describeReach(List<Step> arc) {
        Step last = arc.get(arc.size() - 1);
        // A clear last step has blockedAt 1.0 and counts in full. For example, travelled 120,
        // segment 4 and blockedAt 0.5 give 122.
        double reach = last.travelled() + last.segment() * last.blockedAt();
        return String.format("%.0fb in %dt%s", reach, last.tick(),
                last.blockedAt() < 1.0 ? " (impact)" : "");
    }

    /** One simulated projectile step, parameterised by tick and by distance. */
    private record Step(int tick, Vec3 from, Vec3 to, double segment, double travelled, double blockedAt) {
    }

    /** Where a straight segment meets a target box. */
    private record Impact(double fraction, double halfSpan, double chord) {
    }

    /** The best shot found on the arc. */
    private record Solution(TargetProvider.Target target, double confidence, int flightTicks,
            Vec3 impact, boolean blockedByFriend) {
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static String format(Vec3 vector) {
        return String.format("(%.1f, %.1f, %.1f)", vector.x, vector.y, vector.z);
    }
}
