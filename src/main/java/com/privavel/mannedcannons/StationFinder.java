package com.privavel.mannedcannons;

import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.fixed_cannon_mount.FixedCannonMountBlockEntity;

/**
 * Finds the button that fires a cannon. Pure wiring walk: button -> redstone
 * network -> the mount's own firing face -> mount block entity -> contraption.
 * Every CBC mount is found the same way; no mount model's fields are read.
 */
final class StationFinder {
    /** Maximum redstone-network blocks walked per search. Bounds the cost of one find. */
    private static final int MAX_SIGNAL_NODES = 96;
    /** Maximum steps from the button along the signal path. */
    private static final int MAX_SIGNAL_DISTANCE = 24;
    /** How long a traced result is cached, in ticks. */
    private static final int CACHE_TICKS = 40;
    /** Cache size above which expired entries are evicted. */
    private static final int MAX_CACHED_STATIONS = 512;

    /**
     * Keyed by dimension id and packed button position; failed traces are cached as null too, so a
     * dead button is not re-walked until its entry expires.
     */
    private static final Map<CacheKey, CachedStation> CACHE = new ConcurrentHashMap<>();

    private StationFinder() {
    }

    /**
     * Drops only this dimension's traces; other dimensions keep theirs.
     */
    static void forget(ServerLevel level) {
        String dimension = level.dimension().location().toString();
        CACHE.keySet().removeIf(key -> key.dimension.equals(dimension));
    }

    static void forgetAll() {
        CACHE.clear();
    }

    /**
     * Where to search for buttons from: the operator's own block position, plus,
     * when it is not on a vessel, its position in the plot of every vessel whose
     * bounds (grown by two blocks) contain it.
     */
    static List<BlockPos> originsFor(ServerLevel level, Entity operator) {
        List<BlockPos> origins = new ArrayList<>(2);
        origins.add(operator.blockPosition());
        if (!ShipFrames.available()) {
            return origins;
        }
        // On a vessel, the operator's block position is already in that vessel's plot.
        if (ShipFrames.containing(level, operator) != null) {
            return origins;
        }
        // Otherwise also search from its position in the plot of each nearby vessel.
        Vec3 world = ShipFrames.worldPosition(operator);
        for (SubLevelAccess vessel : ShipFrames.vesselsCovering(level, world)) {
            AABB bounds = ShipFrames.worldBounds(vessel);
            // Bounds grown by two blocks also catch an operator standing just off a vessel's edge.
            if (bounds == null || !bounds.inflate(2.0).contains(world)) {
                continue;
            }
            BlockPos plot = BlockPos.containing(ShipFrames.toPlot(vessel, world));
            // The same plot position reached through two vessels is searched once.
            if (!origins.contains(plot)) {
                origins.add(plot);
            }
        }
        return origins;
    }

    /**
     * @param radius horizontal search radius around each origin, in blocks
     */
    static MannedCannonStation find(ServerLevel level, Entity operator, int radius) {
        MannedCannonStation best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos origin : originsFor(level, operator)) {
            // The station whose button is nearest its search origin wins.
            for (BlockPos button : buttonsAround(level, origin, radius)) {
                MannedCannonStation station = resolve(level, button);
                if (station == null) {
                    continue;
                }
                // Strict less-than keeps the first of equal distances, so the operator's own
                // position, listed first, wins ties over plot origins. Returns null when no button
                // resolves.
                double distance = button.distSqr(origin);
                if (distance < bestDistance) {
                    best = station;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Visits (2r+1)^2 * 7 positions per origin; a radius of 8 means 17 * 17 * 7 = 2023 block
     * lookups, and a radius of 0 scans only the seven-block column.
     */
    private static List<BlockPos> buttonsAround(ServerLevel level, BlockPos origin, int radius) {
        List<BlockPos> buttons = new ArrayList<>();
        // Vertical range is fixed at three blocks either way.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    // Skip unloaded positions.
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    if (level.getBlockState(cursor).getBlock() instanceof ButtonBlock) {
                        buttons.add(cursor.immutable());
                    }
                }
            }
        }
        return buttons;
    }

    /** Resolve the station a particular button fires, from cache when fresh. */
    static MannedCannonStation resolve(ServerLevel level, BlockPos button) {
        // The same button position in another dimension is a separate entry.
        CacheKey key = new CacheKey(level.dimension().location().toString(), button.asLong());
        CachedStation cached = CACHE.get(key);
        // An entry stored at tick 100 expires at 140 and is still used at 140. A cached null is
        // returned unchecked, so newly wired buttons can go unfound for up to 40 ticks; a cached
        // station that fails validation is traced again.
        if (cached != null && cached.expiresAt >= level.getGameTime()) {
            if (cached.station == null) {
                return null;
            }
            if (valid(level, cached.station)) {
                return cached.station;
            }
        }

        MannedCannonStation found = trace(level, button);
        // Only expired entries are removed, so the map can stay above 512 while all entries are
        // fresh.
        if (CACHE.size() > MAX_CACHED_STATIONS) {
            // Evict expired entries.
            long now = level.getGameTime();
            CACHE.values().removeIf(value -> value.expiresAt < now);
        }
        CACHE.put(key, new CachedStation(found, level.getGameTime() + CACHE_TICKS));
        return found;
    }

    private static MannedCannonStation trace(ServerLevel level, BlockPos button) {
        BlockState buttonState = level.getBlockState(button);
        // Also covers a cached position whose button has since been removed.
        if (!(buttonState.getBlock() instanceof ButtonBlock)) {
            return null;
        }

        // A position may be queued more than once; the add in the loop drops repeat visits.
        Set<BlockPos> reached = new HashSet<>();
        ArrayDeque<Node> queue = new ArrayDeque<>();
        queue.add(new Node(button, 0));

        // Also walk from the block the button is attached to.
        BlockPos support = supportOf(button, buttonState);
        if (support != null) {
            // An Aeronautics potato cannon mount the button sits on is a station directly.
            MannedCannonStation aeronautics = aeronauticsAttachedTo(level, button, support);
            if (aeronautics != null) {
                return aeronautics;
            }
            queue.add(new Node(support, 1));
        }

        // Breadth-first, so the mount nearest along the wire is found first. The walk stops after
        // 96 distinct positions even with nodes still queued.
        while (!queue.isEmpty() && reached.size() < MAX_SIGNAL_NODES) {
            Node node = queue.removeFirst();
            // Nodes beyond 24 steps are dropped when dequeued, not when queued.
            if (node.distance > MAX_SIGNAL_DISTANCE || !level.isLoaded(node.pos) || !reached.add(node.pos)) {
                continue;
            }

            // Does a neighbouring mount take its firing input from this block?
            MannedCannonStation station = mountFedBy(level, button, node.pos);
            if (station != null) {
                return station;
            }

            // Otherwise keep walking. Dust and diodes conduct; full blocks stop.
            for (Direction direction : Direction.values()) {
                BlockPos next = node.pos.relative(direction);
                if (reached.contains(next) || !level.isLoaded(next)) {
                    continue;
                }
                // Only conducting blocks are queued; the button and its support are the only other
                // blocks ever entered.
                if (conducts(level.getBlockState(next), node.pos, next)) {
                    queue.addLast(new Node(next, node.distance + 1));
                }
            }

            // Dust also connects to dust one block up or down diagonally.
            if (level.getBlockState(node.pos).getBlock() instanceof RedStoneWireBlock) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    for (BlockPos next : new BlockPos[]{
                            node.pos.relative(direction).above(),
                            node.pos.relative(direction).below()}) {
                        if (!reached.contains(next) && level.isLoaded(next)
                                && level.getBlockState(next).getBlock() instanceof RedStoneWireBlock) {
                            // Each diagonal hop counts as one step.
                            queue.addLast(new Node(next, node.distance + 1));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only dust and diodes conduct; every other block, solid or not, returns false.
     */
    private static boolean conducts(BlockState state, BlockPos from, BlockPos to) {
        Block block = state.getBlock();
        if (block instanceof RedStoneWireBlock) {
            return true;
        }
        // Repeaters and comparators are entered only from their input, the side they face.
        if (block instanceof RepeaterBlock || block instanceof ComparatorBlock) {
            // For a diode facing north, the step is taken only when from is the block to its
            // north.
            Direction facing = state.getValue(DiodeBlock.FACING);
            return to.relative(facing).equals(from);
        }
        return false;
    }

    /** A station whose mount's firing face touches this signal block. */
    private static MannedCannonStation mountFedBy(ServerLevel level, BlockPos button, BlockPos signalPos) {
        // All six neighbours are tried in Direction.values() order, and the first mount with a
        // contraption wins. A mount without one is passed over.
        for (Direction direction : Direction.values()) {
            BlockPos mountPos = signalPos.relative(direction);
            if (!level.isLoaded(mountPos)) {
                continue;
            }
            BlockState state = level.getBlockState(mountPos);
            Direction firingFace = firingFace(state);
            // The mount counts only when its firing face points back at the signal block.
            if (firingFace == null || !mountPos.relative(firingFace).equals(signalPos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(mountPos);
            PitchOrientedContraptionEntity contraption = contraptionOf(blockEntity);
            if (contraption != null) {
                // The signal block is recorded as the fire input; validation later requires the
                // firing face to still point at it.
                return new MannedCannonStation(button, mountPos, signalPos, blockEntity, contraption,
                        ShipFrames.containing(level, mountPos.getCenter()), false);
            }
        }
        return null;
    }

    /**
     * An Aeronautics potato cannon mount is reported wherever a button is attached to it.
     *
     * @param support the block the button sits on
     */
    private static MannedCannonStation aeronauticsAttachedTo(ServerLevel level, BlockPos button, BlockPos support) {
        if (!level.isLoaded(support)) {
            return null;
        }
        BlockState mountState = level.getBlockState(support);
        if (!AeronauticsPotatoCannon.isMountBlock(mountState)) {
            return null;
        }
        BlockEntity mount = level.getBlockEntity(support);
        if (!AeronauticsPotatoCannon.isMount(mount)) {
            return null;
        }
        // No contraption for this kind of station.
        return new MannedCannonStation(button, support, support, mount, null,
                ShipFrames.containing(level, support.getCenter()), true);
    }

    /** The face a mount fires from, read from its block state. */
    static Direction firingFace(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof CannonMountBlock) {
            return state.getValue(CannonMountBlock.HORIZONTAL_FACING);
        }
        if (block instanceof FixedCannonMountBlock fixed) {
            return fixed.getFiringFace(state);
        }
        return null;
    }

    /**
     * Null when the block entity is neither mount type or has no contraption.
     */
    static PitchOrientedContraptionEntity contraptionOf(BlockEntity blockEntity) {
        if (blockEntity instanceof CannonMountBlockEntity mount) {
            return mount.getContraption();
        }
        if (blockEntity instanceof FixedCannonMountBlockEntity fixedMount) {
            return fixedMount.getContraption();
        }
        return null;
    }

    /**
     * A wall button's FACING points away from its wall, so a button facing north sits on the block
     * to its south.
     */
    private static BlockPos supportOf(BlockPos button, BlockState state) {
        AttachFace face = state.getValue(ButtonBlock.FACE);
        Direction facing = state.getValue(ButtonBlock.FACING);
        return switch (face) {
            case FLOOR -> button.below();
            case CEILING -> button.above();
            case WALL -> button.relative(facing.getOpposite());
        };
    }

    /**
     * Only the end points are rechecked; the path between the button and the fire input is not
     * walked again while the entry lives.
     */
    private static boolean valid(ServerLevel level, MannedCannonStation station) {
        // A cached station holds while its button, mount and wiring are unchanged.
        if (!level.isLoaded(station.button()) || !level.isLoaded(station.mountPos())) {
            return false;
        }
        if (!(level.getBlockState(station.button()).getBlock() instanceof ButtonBlock)) {
            return false;
        }
        BlockEntity mount = level.getBlockEntity(station.mountPos());
        // Compared by identity, so a mount replaced at the same position, even one of the same
        // type, needs a new trace.
        if (mount != station.mount()) {
            return false;
        }
        if (station.aeronauticsPotato()) {
            BlockState state = level.getBlockState(station.mountPos());
            return AeronauticsPotatoCannon.isMountBlock(state) && AeronauticsPotatoCannon.isMount(mount)
                    && supportOf(station.button(), level.getBlockState(station.button())).equals(station.mountPos());
        }
        Direction firingFace = firingFace(level.getBlockState(station.mountPos()));
        // Turning the mount so its firing face no longer meets the recorded input ends the cached
        // station.
        if (firingFace == null || !station.mountPos().relative(firingFace).equals(station.fireInput())) {
            return false;
        }
        PitchOrientedContraptionEntity contraption = contraptionOf(mount);
        // The contraption must be the same instance that was traced and must not have been
        // removed.
        return contraption != null && contraption == station.contraption() && !contraption.isRemoved();
    }

    private record Node(BlockPos pos, int distance) {
    }

    private record CacheKey(String dimension, long button) {
    }

    private record CachedStation(MannedCannonStation station, long expiresAt) {
    }
}
