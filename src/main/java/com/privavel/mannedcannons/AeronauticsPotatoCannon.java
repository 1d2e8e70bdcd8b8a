/*
 * Decides whether a mob manning a mounted potato-cannon station should fire, by reading the mount
 * reflectively, simulating the projectile tick by tick, and testing that arc against hostile
 * targets and friendly bystanders. assess reads the mount through invoke and currentState and
 * moves barrel and aim into world space through ShipFrames. It then runs flyArc, which calls
 * obstruction on each step, boxes the arc into a corridor to gather targets and friends, and lets
 * evaluate choose the earliest hit using sweep and nearestFriend. Reflective lookups are cached
 * per class in two shared concurrent maps, and lookup or invocation failures become null, which
 * assess turns into a rejection. projectileVisible separately reports whether a projectile is
 * already flying near the barrel line.
 */
package com.privavel.mannedcannons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Reflect into Aeronautics' Potato Cannon and Create's projectile. */
final class AeronauticsPotatoCannon {
    /**
     * Exact runtime class names, compared with equals, so a subclass of any of these classes never
     * matches.
     */
    private static final String MOUNT_BLOCK =
        "dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon.MountedPotatoCannonBlock";
    private static final String MOUNT_ENTITY =
        "dev.eriksonn.aeronautics.content.blocks.mounted_potato_cannon.MountedPotatoCannonBlockEntity";
    private static final String PROJECTILE_ENTITY =
        "com.simibubi.create.content.equipment.potatoCannon.PotatoProjectileEntity";
    /**
     * The only mount state name that lets assess proceed; it is compared against an enum's name()
     * or another value's toString().
     */
    private static final String CHARGED = "CHARGED";

    /**
     * Added to every target and friend box, so a test of the projectile's centre line still counts
     * a pass this close to the box as a hit.
     */
    private static final double PROJECTILE_RADIUS = 0.25D;
    /**
     * Blocks added on every side of the arc's bounding box when searching for targets and friends.
     */
    private static final double CORRIDOR_MARGIN = 24.0D;

    /**
     * Misses are cached as empty Optionals, so a class lacking a method or field is searched only
     * once; computeIfAbsent on a ConcurrentHashMap runs the lookup at most once per key.
     */
    private static final Map<MethodKey, Optional<Method>> METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> STATE_FIELDS = new ConcurrentHashMap<>();

    private AeronauticsPotatoCannon() {
    }

    static boolean isMountBlock(final BlockState state) {
        return state != null && state.getBlock().getClass().getName().equals(MOUNT_BLOCK);
    }

    static boolean isMount(final Object blockEntity) {
        return blockEntity != null && blockEntity.getClass().getName().equals(MOUNT_ENTITY);
    }

    /**
     * Yields null both for non-mounts and for mounts whose state field cannot be read.
     */
    static String state(final Object blockEntity) {
        return isMount(blockEntity) ? currentState(blockEntity) : null;
    }

    /** The mount's own aiming vector, normalized. */
    static Vec3 aimDirection(final MannedCannonStation station) {
        // The vector is left in the mount's local frame, not rotated to world space; a squared
        // length under 1e-8 yields null because it has no usable direction.
        if (station == null || !station.aeronauticsPotato()) {
            return null;
        }

        final Vec3 local = asVec3(invoke(station.mount(), "getAimingVector"));
        if (local == null || local.lengthSqr() < 1.0E-8D) {
            return null;
        }

        return local.normalize();
    }

    static ShotAssessment assess(
        final ServerLevel level,
        final Mob operator,
        final MannedCannonStation station
    ) {
        // The block is re-read at the stored position, so a station whose cannon has been broken
        // or replaced is rejected before any reflection runs.
        final BlockState state = level.getBlockState(station.mountPos());
        if (!isMountBlock(state) || !isMount(station.mount())) {
            return ShotAssessment.reject("Aeronautics Potato Cannon mount is no longer present");
        }

        // Blocks without a POWERED property skip this check.
        if (state.hasProperty(BlockStateProperties.POWERED)
            && state.getValue(BlockStateProperties.POWERED)) {
            return ShotAssessment.reject("Potato Cannon is already powered");
        }

        final Object mount = station.mount();
        // Each invoke returns null for a null receiver, so one missing link such as the inventory
        // makes ammo and ammoType null too; the single null check below catches the whole chain.
        final Object inventory = invoke(mount, "getInventory");
        final Object ammo = invoke(inventory, "getAmmo");
        final Object ammoType = invoke(ammo, "type");
        final Vec3 barrel = asVec3(invoke(mount, "getBarrelPos"));
        final Vec3 localAim = asVec3(invoke(mount, "getAimingVector"));
        final Boolean blocked = asBoolean(invoke(mount, "isBlocked"));
        final Double kineticSpeed = asDouble(invoke(mount, "getSpeed"));
        final String mountState = currentState(mount);
        final Double velocityMultiplier = asDouble(invoke(ammoType, "velocityMultiplier"));
        final Double gravityMultiplier = asDouble(invoke(ammoType, "gravityMultiplier"));
        final Double drag = asDouble(invoke(ammoType, "drag"));

        if (inventory == null || ammo == null || ammoType == null || barrel == null
            || localAim == null || blocked == null || kineticSpeed == null
            || mountState == null || velocityMultiplier == null
            || gravityMultiplier == null || drag == null) {
            return ShotAssessment.reject("Aeronautics Potato Cannon readiness contract unavailable");
        }

        if (!CHARGED.equals(mountState)) {
            return ShotAssessment.reject(
                "Potato Cannon is charging or not ready",
                "state=" + mountState
            );
        }
        if (blocked) {
            return ShotAssessment.reject("Potato Cannon barrel is blocked");
        }
        // Only the magnitude is tested, so a negative rotation speed still counts as running.
        if (Math.abs(kineticSpeed) < 1.0E-6D) {
            return ShotAssessment.reject("Potato Cannon has no kinetic speed");
        }
        // Zero gravity is allowed and gives a straight flight; zero or negative drag would cancel
        // or reverse the velocity on the first tick.
        if (velocityMultiplier <= 0.0D || gravityMultiplier < 0.0D || drag <= 0.0D) {
            return ShotAssessment.reject("Potato Cannon projectile parameters are invalid");
        }

        // Barrel position and aim are in the vessel's local frame; toWorld maps the point while
        // rotateToWorld only turns the direction.
        final Vec3 muzzle = ShipFrames.toWorld(station.vessel(), barrel);
        final Vec3 unitAim = ShipFrames.rotateToWorld(station.vessel(), localAim);
        if (unitAim.lengthSqr() < 1.0E-8D) {
            return ShotAssessment.reject("Potato Cannon has no aiming direction");
        }
        final Vec3 aim = unitAim.normalize();
        // Launch speed is twice the velocity multiplier in blocks per tick, e.g. a multiplier of
        // 1.25 gives 2.5 blocks per tick along aim.
        final Vec3 launchVelocity = aim.scale(velocityMultiplier * 2.0D);

        // The arc is empty only when the tick ceiling is below one or the first step is shorter
        // than 1e-6.
        final List<Step> arc = flyArc(level, operator, muzzle, launchVelocity, gravityMultiplier, drag);
        if (arc.isEmpty()) {
            return ShotAssessment.reject("Potato Cannon trajectory could not be simulated");
        }

        final String firing = "Aeronautics Potato Cannon, muzzle " + format(muzzle)
            + ", aim " + format(aim)
            + ", ready=CHARGED, speed=" + "%.2f".formatted(kineticSpeed)
            + ", projectileSpeed=" + "%.2f".formatted(velocityMultiplier * 2.0D)
            + ", reach " + describeReach(arc);

        // Example: an arc spanning (0,60,0) to (40,64,2) becomes the box (-24,36,-24) to
        // (64,88,26).
        final AABB corridor = envelope(arc).inflate(CORRIDOR_MARGIN);
        final List<TargetProvider.Target> targets = TargetProvider.hostiles(
            level, operator, station.vessel(), corridor
        );
        if (targets.isEmpty()) {
            return ShotAssessment.reject("no hostile target in the Potato Cannon firing corridor", firing);
        }

        final List<Entity> friends = friendsIn(level, operator, corridor);
        final Solution solution = evaluate(arc, targets, friends);
        if (solution == null) {
            return ShotAssessment.reject("Potato Cannon is not pointing at any target", firing);
        }
        if (solution.blockedByFriend) {
            return ShotAssessment.reject("a friendly is in the line of fire", firing);
        }

        final String detail = firing
            + ", impact " + format(solution.impact)
            + " after " + solution.flightTicks + "t";
        // Confidence is fixed at 1.0, so this branch rejects only when the configured minimum is
        // above 1.0.
        final double confidence = 1.0D;
        if (confidence < MannedCannonsConfig.MINIMUM_CONFIDENCE.get()) {
            return new ShotAssessment(
                false,
                confidence,
                "hit confidence below threshold",
                solution.target.description(),
                detail
            );
        }

        return new ShotAssessment(
            true,
            confidence,
            "clear Aeronautics Potato Cannon firing solution",
            solution.target.description(),
            detail
        );
    }

    /** True while a Potato Cannon projectile is near the barrel's line of fire. */
    static boolean projectileVisible(final ServerLevel level, final MannedCannonStation station) {
        final Vec3 barrel = asVec3(invoke(station.mount(), "getBarrelPos"));
        final Vec3 localAim = asVec3(invoke(station.mount(), "getAimingVector"));
        if (barrel == null || localAim == null || localAim.lengthSqr() < 1.0E-8D) {
            return false;
        }

        final Vec3 origin = ShipFrames.toWorld(station.vessel(), barrel);
        final Vec3 aim = ShipFrames.rotateToWorld(station.vessel(), localAim).normalize();
        // A cube of 96 blocks on each side of the muzzle bounds the entity search.
        final double reach = 96.0D;
        final AABB bounds = new AABB(
            origin.x - reach, origin.y - reach, origin.z - reach,
            origin.x + reach, origin.y + reach, origin.z + reach
        );

        // A projectile counts when it lies between 2 blocks behind the muzzle and 96 ahead along
        // aim and within 3 blocks of that line; e.g. relative (10,2,0) with aim (1,0,0) gives
        // along 10, offset squared 4 ≤ 9, so visible.
        return !level.getEntitiesOfClass(Entity.class, bounds, entity -> {
            if (!PROJECTILE_ENTITY.equals(entity.getClass().getName())) {
                return false;
            }
            final Vec3 relative = ShipFrames.worldPosition(entity).subtract(origin);
            final double along = relative.dot(aim);
            if (along < -2.0D || along > reach) {
                return false;
            }
            return relative.subtract(aim.scale(along)).lengthSqr() <= 9.0D;
        }).isEmpty();
    }

    /**
     * Each tick applies gravity, then multiplies by drag, then moves; e.g. velocity (2,0,0),
     * gravity 1, drag 0.99 gives (1.98,-0.0495,0). Stops at the configured ceiling, at a near-zero
     * move, or at an obstruction, and the obstructed step is still recorded with blockedAt below
     * 1.
     */
    private static List<Step> flyArc(
        final ServerLevel level,
        final Entity source,
        final Vec3 origin,
        final Vec3 launchVelocity,
        final double gravity,
        final double drag
    ) {
        final List<Step> steps = new ArrayList<>();
        Vec3 from = origin;
        Vec3 velocity = launchVelocity;
        // Path length covered before the current step's start point.
        double travelled = 0.0D;
        final int ceiling = MannedCannonsConfig.SIMULATION_TICK_CEILING.get();

        for (int tick = 1; tick <= ceiling; tick++) {
            velocity = velocity.add(0.0D, -0.05D * gravity, 0.0D).scale(drag);
            final Vec3 to = from.add(velocity);
            final double segment = to.distanceTo(from);
            if (segment < 1.0E-6D) {
                break;
            }

            final double blockedAt = obstruction(level, source, from, to);
            steps.add(new Step(tick, from, to, segment, travelled, blockedAt));
            if (blockedAt < 1.0D) {
                break;
            }

            travelled += segment;
            from = to;
        }

        return steps;
    }

    private static double obstruction(
        final ServerLevel level,
        final Entity source,
        final Vec3 from,
        final Vec3 to
    ) {
        // Collider shapes are tested and fluids ignored, with the operator passed as the clip's
        // entity context.
        final BlockHitResult hit = level.clip(new ClipContext(
            from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source
        ));
        if (hit.getType() == HitResult.Type.MISS) {
            return 1.0D;
        }

        // The hit point goes through ShipFrames.toWorld before measuring, and the ratio is clamped
        // to [0,1]; e.g. from (0,0,0), to (2,0,0) and a hit at (0.5,0,0) give 0.25.
        final Vec3 world = ShipFrames.toWorld(level, hit.getLocation());
        final double fraction = world.distanceTo(from) / Math.max(1.0E-9D, to.distanceTo(from));
        return Math.max(0.0D, Math.min(1.0D, fraction));
    }

    /**
     * Steps are walked in flight order; a target hit counts only if it comes no later along the
     * step than both the block obstruction and the nearest friend. best keeps the smallest path
     * distance, so a later step can never displace a hit found in an earlier one.
     */
    private static Solution evaluate(
        final List<Step> arc,
        final List<TargetProvider.Target> targets,
        final List<Entity> friends
    ) {
        Solution best = null;

        for (final Step step : arc) {
            final double friendlyAt = nearestFriend(friends, step);

            for (final TargetProvider.Target target : targets) {
                final Impact impact = impact(target, step.from, step.to, step.tick);
                if (impact == null || impact.fraction > step.blockedAt || impact.fraction > friendlyAt) {
                    continue;
                }

                final Vec3 point = step.from.add(step.to.subtract(step.from).scale(impact.fraction));
                final double distance = step.travelled + step.segment * impact.fraction;
                if (best == null || distance < best.distance) {
                    best = new Solution(target, step.tick, point, distance, false);
                }
            }

            // If a friend is crossed in this step, no later than any obstruction, before any
            // target hit, the shot is reported as friend-blocked; e.g. friend at 0.4 and target at
            // 0.6 in one step skips the target and returns here.
            if (friendlyAt <= step.blockedAt && best == null && friendlyAt < 1.0D) {
                return new Solution(null, step.tick, step.from, step.travelled, true);
            }
        }

        return best;
    }

    private static Impact impact(
        final TargetProvider.Target target,
        final Vec3 from,
        final Vec3 to,
        final int tick
    ) {
        // For a target on a vessel with plot bounds, the segment is shifted back by the target's
        // velocity times the tick instead of moving the target, then mapped into plot coordinates
        // and swept against the plot box.
        if (target.vessel() != null) {
            final AABB plotBounds = ShipFrames.plotBounds(target.vessel());
            if (plotBounds != null) {
                final Vec3 lead = target.velocity().scale(tick);
                return sweep(
                    plotBounds.inflate(PROJECTILE_RADIUS),
                    ShipFrames.toPlot(target.vessel(), from.subtract(lead)),
                    ShipFrames.toPlot(target.vessel(), to.subtract(lead))
                );
            }
        }

        // Other targets use their own predicted box at this tick.
        return sweep(target.boxAt(tick).inflate(PROJECTILE_RADIUS), from, to);
    }

    private static List<Entity> friendsIn(final ServerLevel level, final Mob operator, final AABB corridor) {
        final List<Entity> friends = new ArrayList<>();
        // Keeps entities accepted by Operators::isFriendlyBystander, excluding the operator and
        // spectators.
        for (final Entity entity : level.getEntities(operator, corridor, Operators::isFriendlyBystander)) {
            if (entity != operator && !entity.isSpectator()) {
                friends.add(entity);
            }
        }
        return friends;
    }

    /**
     * Returns 1.0 when no friend is crossed; e.g. a 2-block step whose friend box is entered 0.6
     * blocks from its start gives 0.3.
     */
    private static double nearestFriend(final List<Entity> friends, final Step step) {
        double nearest = 1.0D;
        for (final Entity friend : friends) {
            final AABB box = ShipFrames.worldBoundingBox(friend).inflate(PROJECTILE_RADIUS);
            // A box holding the step's start is crossed at once; clip finds no entry from inside.
            final Optional<Vec3> hit = box.contains(step.from)
                ? Optional.of(step.from) : box.clip(step.from, step.to);
            if (hit.isEmpty()) {
                continue;
            }
            final double fraction = hit.get().distanceTo(step.from) / Math.max(1.0E-9D, step.segment);
            nearest = Math.min(nearest, fraction);
        }
        return nearest;
    }

    /** Slab sweep of segment from->to against box, as a fraction of the segment. */
    private static Impact sweep(final AABB box, final Vec3 from, final Vec3 to) {
        final Vec3 delta = to.subtract(from);
        final double length = delta.length();
        if (length < 1.0E-9D) {
            return null;
        }

        double enter = Double.NEGATIVE_INFINITY;
        double exit = Double.POSITIVE_INFINITY;
        final double[] origin = {from.x, from.y, from.z};
        final double[] direction = {delta.x, delta.y, delta.z};
        final double[] min = {box.minX, box.minY, box.minZ};
        final double[] max = {box.maxX, box.maxY, box.maxZ};

        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(direction[axis]) < 1.0E-9D) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return null;
                }
                continue;
            }

            final double first = (min[axis] - origin[axis]) / direction[axis];
            final double second = (max[axis] - origin[axis]) / direction[axis];
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (enter > exit) {
                return null;
            }
        }

        // Rejects boxes met only beyond the segment's end or before its start.
        if (enter > 1.0D || exit < 0.0D) {
            return null;
        }

        // A segment starting inside the box has a negative entry, clamped here to 0.
        return new Impact(Math.max(0.0D, enter));
    }

    /**
     * Requires a non-empty arc; the first step seeds the bounds and is harmlessly included again
     * by the loop.
     */
    private static AABB envelope(final List<Step> arc) {
        final Step first = arc.get(0);
        double minX = Math.min(first.from.x, first.to.x);
        double maxX = Math.max(first.from.x, first.to.x);
        double minY = Math.min(first.from.y, first.to.y);
        double maxY = Math.max(first.from.y, first.to.y);
        double minZ = Math.min(first.from.z, first.to.z);
        double maxZ = Math.max(first.from.z, first.to.z);

        for (final Step step : arc) {
            minX = Math.min(minX, Math.min(step.from.x, step.to.x));
            maxX = Math.max(maxX, Math.max(step.from.x, step.to.x));
            minY = Math.min(minY, Math.min(step.from.y, step.to.y));
            maxY = Math.max(maxY, Math.max(step.from.y, step.to.y));
            minZ = Math.min(minZ, Math.min(step.from.z, step.to.z));
            maxZ = Math.max(maxZ, Math.max(step.from.z, step.to.z));
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static String describeReach(final List<Step> arc) {
        final Step last = arc.get(arc.size() - 1);
        // Example: travelled 30, segment 2 and blockedAt 0.5 on tick 16 give "31b in 16t
        // (impact)".
        final double distance = last.travelled + last.segment * last.blockedAt;
        return "%.0fb in %dt%s".formatted(
            distance, last.tick, last.blockedAt < 1.0D ? " (impact)" : ""
        );
    }

    private static String format(final Vec3 vector) {
        return "(%.1f, %.1f, %.1f)".formatted(vector.x, vector.y, vector.z);
    }

    private static String currentState(final Object mount) {
        if (mount == null) {
            return null;
        }

        try {
            // The state field is located once per class, and a class without a readable field is
            // cached as empty.
            final Optional<Field> cached = STATE_FIELDS.computeIfAbsent(
                mount.getClass(), AeronauticsPotatoCannon::findStateField
            );
            if (cached.isEmpty()) {
                return null;
            }

            final Object state = cached.get().get(mount);
            // Enum states give their name(), so the comparison with CHARGED does not depend on
            // toString().
            return state instanceof Enum<?> enumeration
                ? enumeration.name()
                : state == null ? null : state.toString();
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static Object invoke(final Object receiver, final String name) {
        if (receiver == null) {
            return null;
        }

        try {
            // getMethod finds only public no-argument methods, inherited ones included; exceptions
            // thrown by the target method also become null.
            final Optional<Method> cached = METHODS.computeIfAbsent(
                new MethodKey(receiver.getClass(), name), AeronauticsPotatoCannon::findMethod
            );
            return cached.isEmpty() ? null : cached.get().invoke(receiver);
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static Optional<Field> findStateField(final Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            try {
                // The field is searched on the class and then each superclass in turn, stopping at
                // the first declaration found.
                final Field field = current.getDeclaredField("currentState");
                // If access cannot be granted, the empty result is cached for that class
                // permanently.
                return field.trySetAccessible() ? Optional.of(field) : Optional.empty();
            } catch (final NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (final RuntimeException | LinkageError ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static Optional<Method> findMethod(final MethodKey key) {
        try {
            return Optional.of(key.type().getMethod(key.name()));
        } catch (final NoSuchMethodException | SecurityException ignored) {
            return Optional.empty();
        }
    }

    private static Vec3 asVec3(final Object value) {
        return value instanceof Vec3 vec3 ? vec3 : null;
    }

    private static Boolean asBoolean(final Object value) {
        return value instanceof Boolean bool ? bool : null;
    }

    private static Double asDouble(final Object value) {
        // Any Number is accepted and widened, so Float or Integer results work as well as Double.
        return value instanceof Number number ? number.doubleValue() : null;
    }

    /**
     * segment is the step's length, travelled the path length before from, and blockedAt the
     * obstruction fraction along the step, 1.0 when clear.
     */
    private record Step(int tick, Vec3 from, Vec3 to, double segment, double travelled, double blockedAt) {
    }

    private record Impact(double fraction) {
    }

    /**
     * A friend-blocked solution carries a null target, the step's start point and its travelled
     * distance.
     */
    private record Solution(
        TargetProvider.Target target,
        int flightTicks,
        Vec3 impact,
        double distance,
        boolean blockedByFriend
    ) {
    }

    /**
     * Record equality on class and name makes this the cache key for METHODS.
     */
    private record MethodKey(Class<?> type, String name) {
    }
}
